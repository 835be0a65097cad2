/*
 * Holds the page's file-chooser callback and gives it the chosen addresses, parsed from strings
 * into Uri values; an empty list gives an empty array.
 */
package com.calnerex.app;

import android.net.Uri;
import android.webkit.ValueCallback;

import java.util.List;

/** Garde le rappel du sélecteur de fichiers de la page. */
public final class FileChooserCallback {
  private final ValueCallback<Uri[]> rappel;

  public FileChooserCallback(ValueCallback<Uri[]> rappel) {
    this.rappel = rappel;
  }

  /** Remet les adresses choisies à la page ; une liste vide libère son champ. */
  public void deliver(List<String> adresses) {
    Uri[] choix = new Uri[adresses.size()];
    for (int i = 0; i < choix.length; i++) choix[i] = Uri.parse(adresses.get(i));
    rappel.onReceiveValue(choix);
  }
}
