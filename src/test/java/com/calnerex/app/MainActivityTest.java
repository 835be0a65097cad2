/*
 * Robolectric tests of MainActivity: startup cleanup, channel creation and page loading, alerts
 * sent to a running activity, link routing, the file chooser with camera capture, saving downloads
 * from the page, and the URL and CSS rules. The tests start the activity through its launch intent
 * and find its WebView. They then drive the WebView's clients and the Magazo JavaScript interface
 * directly, idling the main looper wherever work is posted.
 */
package com.calnerex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Starts the activity through the package launch intent, which may carry a page path in
   * com.calnerex.app.PAGE; setup() takes it through create, start and resume.
   */
  private static MainActivity lancer(String page) {
    Application appli = RuntimeEnvironment.getApplication();
    Intent lancement = appli.getPackageManager().getLaunchIntentForPackage(appli.getPackageName());
    if (page != null) lancement.putExtra("com.calnerex.app.PAGE", page);
    return Robolectric.buildActivity(MainActivity.class, lancement).setup().get();
  }

  private static WebView vue(MainActivity activite) {
    return (WebView) activite.webViews.iterator().next();
  }

  @Test
  public void demarrageNettoieLesPhotosCreeLesCanauxEtChargeLaPage() throws Exception {
    File dossier = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photos");
    dossier.mkdirs();
    File ancienne = new File(dossier, "photo-1.jpg");
    File recente = new File(dossier, "photo-2.jpg");
    ancienne.createNewFile();
    recente.createNewFile();
    // One file is dated 25 hours back and the other is left fresh, so startup must delete the
    // first and keep the second.
    ancienne.setLastModified(System.currentTimeMillis() - 25L * 60L * 60L * 1000L);

    MainActivity activite = lancer("/gestion?ouvrir=abonnement");
    assertFalse(ancienne.exists());
    assertTrue(recente.exists());
    NotificationManager gestionnaire = activite.getSystemService(NotificationManager.class);
    assertNotNull(gestionnaire.getNotificationChannel("alertes_boutique"));
    assertNotNull(gestionnaire.getNotificationChannel("offres_stockflow"));
    assertEquals("https://inventaire.example/gestion?ouvrir=abonnement", shadowOf(vue(activite)).getLastLoadedUrl());
    assertNull(activite.pendingPage);

    // The path /gestion?ouvrir=autre is not accepted, so a fresh launch falls back to the site
    // root.
    assertEquals("https://inventaire.example/", shadowOf(vue(lancer("/gestion?ouvrir=autre"))).getLastLoadedUrl());
  }

  @Test
  public void uneAlerteEnvoieLaPageUneFoisEtLaFinDetruitLeNavigateur() {
    ActivityController<MainActivity> controleur = Robolectric.buildActivity(MainActivity.class).setup();
    // A new intent sent to an activity that is already running does not reload the page; the
    // activity keeps the path as the pending page and dispatches an alerte event to the page.
    controleur.newIntent(new Intent().putExtra("com.calnerex.app.PAGE", "/gestion?ouvrir=abonnement"));
    // Idling runs the Runnable that notifyPage posts, and that is when the script is evaluated.
    shadowOf(Looper.getMainLooper()).idle();
    WebView vue = vue(controleur.get());
    assertTrue(shadowOf(vue).getLastEvaluatedJavascript().contains("\"alerte\""));
    PageBridge pont = (PageBridge) shadowOf(vue).getJavascriptInterface("Magazo");
    assertEquals("/gestion?ouvrir=abonnement", pont.takePendingPage());
    // The page gets the path once; a second request returns null.
    assertNull(pont.takePendingPage());

    controleur.destroy();
    assertTrue(shadowOf(vue).wasDestroyCalled());
  }

  @Test
  public void lesLiensExterieursSortentDuNavigateur() {
    MainActivity activite = lancer(null);
    WebViewClient client = shadowOf(vue(activite)).getWebViewClient();
    // A host outside the app is taken out of the WebView: the client returns true and starts a
    // view activity for that address. An app host stays in the WebView: the client returns false
    // and starts no activity.
    assertTrue(client.shouldOverrideUrlLoading(vue(activite), "https://ailleurs.example/"));
    assertEquals(Uri.parse("https://ailleurs.example/"), shadowOf(activite).getNextStartedActivity().getData());
    assertFalse(client.shouldOverrideUrlLoading(vue(activite), "https://inventaire.example/stock"));
    assertNull(shadowOf(activite).getNextStartedActivity());
  }

  /** Sélecteur de fichiers minimal d'une page. */
  private static final class Parametres extends WebChromeClient.FileChooserParams {
    @Override public int getMode() { return MODE_OPEN; }
    @Override public String[] getAcceptTypes() { return new String[] { "*/*" }; }
    @Override public boolean isCaptureEnabled() { return false; }
    @Override public CharSequence getTitle() { return null; }
    @Override public String getFilenameHint() { return null; }
    @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
  }

  /** La page ouvre son sélecteur ; rend le choix lancé avec le code 41. */
  private static Intent ouvrirSelecteur(MainActivity activite, Uri[][] recu) {
    // The lambda stores what the page would receive in recu[0]; a one-slot array is needed because
    // a lambda cannot assign a local variable.
    shadowOf(vue(activite)).getWebChromeClient()
        .onShowFileChooser(vue(activite), valeur -> recu[0] = valeur, new Parametres());
    ShadowActivity.IntentForResult demande = shadowOf(activite).getNextStartedActivityForResult();
    assertEquals(41, demande.requestCode);
    return demande.intent;
  }

  @Test
  public void leSelecteurRendFichierOuPhotoALaPage() throws Exception {
    MainActivity activite = lancer(null);
    Uri[][] recu = new Uri[1][];
    Uri choisi = Uri.parse("content://ailleurs/doc.pdf");
    Intent choix = ouvrirSelecteur(activite, recu);
    // A picked file comes through a chooser whose EXTRA_INTENT is the page's own GET_CONTENT
    // request.
    assertEquals(Intent.ACTION_GET_CONTENT, choix.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getAction());
    shadowOf(activite).receiveResult(choix, Activity.RESULT_OK, new Intent().setData(choisi));
    assertArrayEquals(new Uri[] { choisi }, recu[0]);

    // Each pass simulates a camera capture: the first extra initial intent carries an EXTRA_OUTPUT
    // address, the test writes bytes there, and the result carries no data. An empty photo gives
    // an empty array, and a one-byte photo gives that address.
    for (byte[] octets : new byte[][] { {}, { 9 } }) {
      choix = ouvrirSelecteur(activite, recu);
      Intent photo = (Intent) choix.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
      Uri adresse = photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
      try (OutputStream sortie = activite.getContentResolver().openOutputStream(adresse)) {
        sortie.write(octets);
      }
      shadowOf(activite).receiveResult(choix, Activity.RESULT_OK, null);
      assertArrayEquals(octets.length == 0 ? new Uri[0] : new Uri[] { adresse }, recu[0]);
    }

    // Cancelling still calls back, with an empty array rather than null.
    shadowOf(activite).receiveResult(ouvrirSelecteur(activite, recu), Activity.RESULT_CANCELED, null);
    assertEquals(0, recu[0].length);
  }

  @Test
  public void laPageEnregistreDansTelechargementsSousUnNomNettoye() throws Exception {
    MainActivity activite = lancer(null);
    PageBridge pont = (PageBridge) shadowOf(vue(activite)).getJavascriptInterface("Magazo");
    // The name is trimmed and its / and : are turned into underscores, so " a/b:c.txt " is stored
    // as a_b_c.txt.
    pont.saveFile("Ym9uam91cg==", "text/plain", " a/b:c.txt ");
    // The outcome is reported on the main thread, so the looper must be idled before the toast is
    // checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Enregistré dans Téléchargements / Magazo", ShadowToast.getTextOfLatestToast());
    assertEquals("a_b_c.txt", shadowOf(activite.getContentResolver()).getInsertStatements().get(0)
        .getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME));
    Intent ouverture = shadowOf(activite).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, ouverture.getAction());
    try (InputStream entree = activite.getContentResolver().openInputStream(ouverture.getData())) {
      // The opened file must hold the decoded payload, "bonjour".
      assertArrayEquals("bonjour".getBytes("UTF-8"), entree.readAllBytes());
    }

    // This payload makes the save fail: the failure toast shows and no activity is started.
    pont.saveFile("texte", "text/plain", "x.txt");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("L’enregistrement a échoué.", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(activite).getNextStartedActivity());
  }

  @Test
  public void ouvreLesLiensExternesAilleurs() throws Exception {
    MainActivity activite = lancer(null);
    activite.openExternalLink("https://ailleurs.example/page");
    Intent vue = shadowOf(activite).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, vue.getAction());
    assertEquals(Uri.parse("https://ailleurs.example/page"), vue.getData());
    assertTrue(vue.hasCategory(Intent.CATEGORY_BROWSABLE));

    // An intent: link is parsed, but its component is cleared and BROWSABLE is added, so it cannot
    // target a named component.
    activite.openExternalLink("intent://scan/#Intent;scheme=zxing;component=com.autre/.Cible;end");
    Intent intention = shadowOf(activite).getNextStartedActivity();
    assertNull(intention.getComponent());
    assertTrue(intention.hasCategory(Intent.CATEGORY_BROWSABLE));
  }

  @Test
  public void reglesDesAdressesEtDeLaMargeCss() {
    // isAppUrl accepts only http and https addresses whose host is inventaire.example or a
    // subdomain of it, ignoring case. A host that merely starts or ends with that name, a missing
    // scheme, or null all fail.
    assertTrue(MainActivity.isAppUrl(Uri.parse("https://inventaire.example/stock")));
    assertTrue(MainActivity.isAppUrl(Uri.parse("http://boutique.Inventaire.example")));
    assertFalse(MainActivity.isAppUrl(Uri.parse("ftp://inventaire.example")));
    assertFalse(MainActivity.isAppUrl(Uri.parse("https://inventaire.example.ailleurs.com")));
    assertFalse(MainActivity.isAppUrl(Uri.parse("https://faux-inventaire.example")));
    assertFalse(MainActivity.isAppUrl(Uri.parse("inventaire.example")));
    assertFalse(MainActivity.isAppUrl(null));

    // The pattern finds an @page rule whose margin is zero, with or without a unit and in any
    // case. A nonzero margin, or a margin outside @page, is not found.
    assertTrue(MainActivity.CSS_PAGE_MARGIN_PATTERN.matcher("@page { size: A4; MARGIN: 0 }").find());
    assertTrue(MainActivity.CSS_PAGE_MARGIN_PATTERN.matcher("@page{margin:0mm}").find());
    assertFalse(MainActivity.CSS_PAGE_MARGIN_PATTERN.matcher("@page { margin: 0.5cm }").find());
    assertFalse(MainActivity.CSS_PAGE_MARGIN_PATTERN.matcher("@page { margin: 10mm }").find());
    assertFalse(MainActivity.CSS_PAGE_MARGIN_PATTERN.matcher("body { margin: 0 }").find());
  }
}
