/*
 * A Runnable that reports the outcome of a save: it shows the message as a toast and, when a file
 * address exists, asks another app to open that file.
 */
package com.calnerex.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** Résultat d'un enregistrement : affiche le message et ouvre le fichier enregistré. */
public final class SaveResult implements Runnable {
  private final MainActivity activite;
  private final String message;
  private final Uri adresse;
  private final String typeMime;

  public SaveResult(MainActivity activite, String message, Uri adresse, String typeMime) {
    this.activite = activite;
    this.message = message;
    this.adresse = adresse;
    this.typeMime = typeMime;
  }

  @Override
  public void run() {
    Toast.makeText(activite, message, Toast.LENGTH_SHORT).show();
    // A null address means nothing was saved, so only the message is shown.
    if (adresse == null) return;
    Intent ouverture = new Intent(Intent.ACTION_VIEW)
        .setDataAndType(adresse, typeMime)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    try {
      activite.startActivity(ouverture);
    } catch (ActivityNotFoundException aucuneAppli) {
      // Aucune application pour ce type : le message suffit.
    }
  }
}
