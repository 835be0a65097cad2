/*
 * Hosts the web service in one WebView and links it to device features. onCreate clears day-old
 * photos, builds the WebView with a JavaScript bridge, and keeps in the app only the URLs that
 * isAppUrl accepts. It then loads the start page, or the subscription page when a launch extra
 * asks for it. A page file chooser starts request 41 with an added camera option that writes to a
 * FichiersPhotos URI, and onActivityResult turns the answer into URI strings for
 * filePickerCallback. saveBase64File writes downloads and reports the outcome on the main thread,
 * while openExternalLink hands other links to outside apps.
 */
package com.calnerex.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Pattern;

public class MainActivity extends Activity {
  /** Détecte une règle CSS @page qui impose une marge nulle. */
  public static final Pattern CSS_PAGE_MARGIN_PATTERN =
      Pattern.compile("@page\\s*\\{[^}]*margin\\s*:\\s*0(?![.\\d])", Pattern.CASE_INSENSITIVE);

  public static boolean isAppUrl(Uri uri) {
    if (uri == null || uri.getHost() == null) return false;
    String schema = uri.getScheme();
    if (!"https".equals(schema) && !"http".equals(schema)) return false;
    String hote = uri.getHost().toLowerCase();
    return hote.equals("inventaire.example") || hote.endsWith(".inventaire.example");
  }

  public PageBridge notificationBridge;
  public FileChooserCallback filePickerCallback;
  public Uri pendingPhotoUri;
  public boolean pendingFlag;
  /**
   * Relative path appended to the service address on load; only the subscription path is ever
   * stored here.
   */
  public String pendingPage;
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Every WebView created by the activity is kept here, so onDestroy can destroy all of them.
   */
  public final HashSet webViews = new HashSet();

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    // Page demandée au lancement ; ignorée après une restauration ou une
    // relance depuis l'historique des applications récentes.
    Intent lancement = getIntent();
    if (savedInstanceState == null
        && lancement != null
        && (lancement.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
      String page = null;
      try { // getStringExtra peut lever une RuntimeException sur un extra illisible.
        // Only this exact value is accepted; any other extra leaves the default start page.
        if ("/gestion?ouvrir=abonnement".equals(lancement.getStringExtra("com.calnerex.app.PAGE"))) {
          page = "/gestion?ouvrir=abonnement";
        }
      } catch (RuntimeException extraNonLisible) {
        // Le démarrage continue sans page demandée.
      }
      pendingPage = page;
    }
    super.onCreate(savedInstanceState);

    // Efface les photos temporaires de plus d'un jour.
    File dossier = new File(getCacheDir(), "photos");
    if (!dossier.exists()) dossier.mkdirs();
    File[] anciens = dossier.listFiles();
    if (anciens != null) {
      // 24 × 60 × 60 × 1000 = 86,400,000 ms, so files last modified more than a day ago are
      // deleted.
      long seuil = System.currentTimeMillis() - 24L * 60L * 60L * 1000L;
      for (File fichier : anciens) {
        if (fichier.lastModified() < seuil) fichier.delete();
      }
    }

    Outils.ensureChannels(this);

    // Écran : le service web dans un navigateur, avec son pont vers l'application.
    WebView vue = new WebView(this);
    webViews.add(vue);
    vue.getSettings().setJavaScriptEnabled(true);
    notificationBridge = new PageBridge(this, vue);
    // The bridge is added before loadUrl, so the first page loaded already sees the object.
    vue.addJavascriptInterface(notificationBridge, "Magazo");
    vue.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView navigateur, String adresse) {
        // Les adresses du service restent dans l'application ; les autres s'ouvrent ailleurs.
        if (isAppUrl(Uri.parse(adresse))) return false;
        openExternalLink(adresse);
        return true;
      }
    });
    vue.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onShowFileChooser(WebView navigateur, ValueCallback<Uri[]> rappel, FileChooserParams parametres) {
        // Sélecteur de la page, avec en plus la prise d'une photo dans FichiersPhotos.
        filePickerCallback = new FileChooserCallback(rappel);
        // The current time in milliseconds gives a 13-digit name such as photo-1700000000000.jpg,
        // which fits the 1 to 20 digit rule in FichiersPhotos.getPhotoFile. The URI is kept so
        // onActivityResult can find the photo.
        pendingPhotoUri = Uri.parse("content://com.calnerex.app.photos/photo-" + System.currentTimeMillis() + ".jpg");
        Intent photo = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, pendingPhotoUri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // L'autorisation d'écrire ne suit que l'adresse des données ou du ClipData.
        photo.setClipData(ClipData.newRawUri(null, pendingPhotoUri));
        // The page's own picker intent goes into a system chooser, with the camera intent added as
        // an extra choice. 41 is the request code that onActivityResult checks.
        Intent choix = Intent.createChooser(parametres.createIntent(), null)
            .putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { photo });
        startActivityForResult(choix, 41);
        return true;
      }
    });
    setContentView(vue);
    vue.loadUrl("https://inventaire.example" + (pendingPage != null ? pendingPage : "/"));
    // Cleared once used so the path is not applied again.
    pendingPage = null;
  }

  @Override
  public final void onDestroy() {
    // Annule les tâches en attente sur la boucle principale avant de détruire
    // les navigateurs.
    mainHandler.removeCallbacksAndMessages(null);
    // Iterates over a copy, so clearing the set afterwards cannot disturb the loop.
    for (Object navigateur : new ArrayList(webViews)) ((WebView) navigateur).destroy();
    webViews.clear();
    super.onDestroy();
  }

  /** L'alerte qui ouvre déjà l'application peut demander la page Abonnement. */
  @Override
  public final void onNewIntent(Intent lancement) {
    super.onNewIntent(lancement);
    String page = null;
    if (lancement != null) {
      try {
        String demande = lancement.getStringExtra("com.calnerex.app.PAGE");
        if ("/gestion?ouvrir=abonnement".equals(demande)) page = "/gestion?ouvrir=abonnement";
      } catch (RuntimeException extraNonLisible) {
        // Extra illisible : aucune page demandée.
      }
    }
    if (page != null) {
      pendingPage = page;
      // The stored path is not loaded here; notifyPage is only called with "alerte" and two nulls.
      if (notificationBridge != null) notificationBridge.notifyPage("alerte", null, null);
    }
  }

  @Override
  public final void onPause() {
    // Écrit les cookies sur l'appareil avant la mise en pause.
    CookieManager.getInstance().flush();
    super.onPause();
  }

  /** Enregistre un téléchargement issu du service web et prévient la page. */
  public final void saveBase64File(final String base64, final String mimeType, String nomDemande) {
    String nom;
    if (nomDemande != null && !nomDemande.trim().isEmpty()) {
      // Replaces \ / : * ? " < > | and control characters with "_", so "a/b:c.pdf" becomes
      // "a_b_c.pdf".
      nom = nomDemande.trim().replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
    } else {
      nom = "fichier";
    }
    // Garde la fin du nom, extension comprise.
    if (nom.length() > 100) {
      // For example, a 130-character name loses its first 30 characters.
      nom = nom.substring(nom.length() - 100);
    }
    String typeMime = mimeType == null || mimeType.isEmpty() ? "application/octet-stream" : mimeType;
    boolean enregistre = false;
    Uri adresse = null;
    try {
      // Malformed Base64 throws here and ends in the failure message, as does any write error
      // below.
      byte[] octets = Base64.decode(base64, Base64.DEFAULT);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ContentValues valeurs = new ContentValues();
        valeurs.put(MediaStore.Downloads.DISPLAY_NAME, nom);
        valeurs.put(MediaStore.Downloads.MIME_TYPE, typeMime);
        // On Android 10 and later the file goes through MediaStore into a subfolder of the public
        // Downloads, and its content URI is kept for SaveResult.
        valeurs.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Magazo");
        Uri insere = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, valeurs);
        if (insere != null) {
          try (OutputStream sortie = getContentResolver().openOutputStream(insere)) {
            if (sortie != null) {
              sortie.write(octets);
              adresse = insere;
              enregistre = true;
            }
          }
        }
      } else {
        // Earlier versions write to the app's own external Downloads folder, and adresse stays
        // null in that case.
        File dossier = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dossier != null && (dossier.exists() || dossier.mkdirs())) {
          try (OutputStream sortie = new FileOutputStream(new File(dossier, nom))) {
            sortie.write(octets);
            enregistre = true;
          }
        }
      }
    } catch (Exception ex) {
      // L'échec éventuel est signalé par le message ci-dessous.
    }
    final String message = enregistre
        ? "Enregistré dans Téléchargements / Magazo"
        : "L’enregistrement a échoué.";
    // Posting to mainHandler runs SaveResult on the main thread, whatever thread called this
    // method.
    mainHandler.post(new SaveResult(this, message, adresse, typeMime));
  }

  /** Ouvre un lien dans une application externe. */
  public final void openExternalLink(String valeur) {
    if (valeur == null) return;
    try {
      Intent action;
      if (valeur.startsWith("intent:")) {
        action = Intent.parseUri(valeur, Intent.URI_INTENT_SCHEME)
            .addCategory(Intent.CATEGORY_BROWSABLE);
        // Clearing the component and selector, together with the BROWSABLE category, leaves only
        // activities that accept browser links able to handle an intent: URI.
        action.setComponent(null);
        action.setSelector(null);
      } else {
        action = new Intent(Intent.ACTION_VIEW, Uri.parse(valeur))
            .addCategory(Intent.CATEGORY_BROWSABLE);
      }
      startActivity(action);
    } catch (Exception pasDappliCompatible) {
      Toast.makeText(this, "Aucune application ne sait ouvrir ce lien.", Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public final void onActivityResult(int demande, int resultat, Intent data) {
    super.onActivityResult(demande, resultat, data);
    // Other request codes, and results that arrive with no waiting callback, are ignored.
    if (demande != 41 || filePickerCallback == null) return;
    ArrayList<String> choix = new ArrayList<String>();
    if (resultat == RESULT_OK) {
      ClipData clip = data != null ? data.getClipData() : null;
      // Choices are tried in this order. A single data URI comes first. Next come all ClipData
      // items, unless the first is the camera URI that onShowFileChooser set as ClipData.
      // Otherwise the camera file is used.
      if (data != null && data.getData() != null) {
        choix.add(data.getData().toString());
      } else if (clip != null && clip.getItemCount() > 0
          && (pendingPhotoUri == null || !pendingPhotoUri.equals(clip.getItemAt(0).getUri()))) {
        for (int i = 0; i < clip.getItemCount(); i++) {
          choix.add(clip.getItemAt(i).getUri().toString());
        }
      } else if (pendingPhotoUri != null) {
        // Photo prise par l'appareil : retenue seulement si le fichier n'est pas vide.
        long taille = 0L;
        try { taille = FichiersPhotos.getPhotoFile(this, pendingPhotoUri).length(); }
        catch (FileNotFoundException fichierAbsent) {}
        if (taille > 0L) choix.add(pendingPhotoUri.toString());
      }
    }
    // A cancelled result or an empty photo gives an empty list. Clearing the callback and photo
    // URI afterwards keeps a later result from reusing them.
    filePickerCallback.deliver(choix);
    filePickerCallback = null;
    pendingPhotoUri = null;
  }
}
