/*
 * Connects the page and the activity in both directions: notifyPage dispatches a DOM event into
 * the page, and the page calls saveFile and takePendingPage through the JavaScript interface.
 */
package com.calnerex.app;

import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONObject;

/** Pont entre la page du service web et l'application. */
public final class PageBridge {
  private final MainActivity activite;
  private final WebView vue;

  public PageBridge(MainActivity activite, WebView vue) {
    this.activite = activite;
    this.vue = vue;
  }

  /** Envoie à la page un événement DOM « magazo » portant son nom et son détail. */
  public void notifyPage(String evenement, String detail, final ValueCallback<String> retour) {
    // JSONObject.quote turns each value into an escaped JavaScript string literal; a null detail
    // becomes the bare literal null.
    final String script = "window.dispatchEvent(new CustomEvent('magazo', {detail: {evenement: "
        + JSONObject.quote(evenement) + ", detail: "
        + (detail == null ? "null" : JSONObject.quote(detail)) + "}}));";
    // Posting to the view runs the script on the view's thread, which WebView calls require.
    vue.post(new Runnable() {
      @Override
      public void run() {
        vue.evaluateJavascript(script, retour);
      }
    });
  }

  /** Appelé par la page : enregistre un fichier en base64. */
  @JavascriptInterface
  public void saveFile(String base64, String typeMime, String nom) {
    activite.saveBase64File(base64, typeMime, nom);
  }

  /** Appelé par la page : rend la page demandée, une seule fois. */
  @JavascriptInterface
  public String takePendingPage() {
    // The page is read and then cleared, so a second call returns null until the activity sets a
    // new page.
    String page = activite.pendingPage;
    activite.pendingPage = null;
    return page;
  }
}
