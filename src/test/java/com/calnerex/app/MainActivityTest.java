package com.calnerex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static MainActivity lancer(String page) {
    Application appli = RuntimeEnvironment.getApplication();
    Intent lancement = appli.getPackageManager().getLaunchIntentForPackage(appli.getPackageName());
    if (page != null) lancement.putExtra("com.calnerex.app.PAGE", page);
    return Robolectric.buildActivity(MainActivity.class, lancement).setup().get();
  }

  @Test
  public void demarrageNettoieLesPhotosCreeLesCanauxEtRetientLaPage() throws Exception {
    File dossier = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photos");
    dossier.mkdirs();
    File ancienne = new File(dossier, "photo-1.jpg");
    File recente = new File(dossier, "photo-2.jpg");
    ancienne.createNewFile();
    recente.createNewFile();
    ancienne.setLastModified(System.currentTimeMillis() - 25L * 60L * 60L * 1000L);

    MainActivity activite = lancer("/gestion?ouvrir=abonnement");
    assertFalse(ancienne.exists());
    assertTrue(recente.exists());
    NotificationManager gestionnaire = activite.getSystemService(NotificationManager.class);
    assertNotNull(gestionnaire.getNotificationChannel("alertes_boutique"));
    assertNotNull(gestionnaire.getNotificationChannel("offres_stockflow"));
    assertEquals("/gestion?ouvrir=abonnement", activite.pendingPage);

    assertNull(lancer("/gestion?ouvrir=autre").pendingPage);
  }

  @Test
  public void enregistreDansTelechargementsSousUnNomNettoye() throws Exception {
    MainActivity activite = lancer(null);
    activite.saveBase64File("Ym9uam91cg==", "text/plain", " a/b:c.txt ");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Enregistré dans Téléchargements / Magazo", ShadowToast.getTextOfLatestToast());
    assertEquals("a_b_c.txt", shadowOf(activite.getContentResolver()).getInsertStatements().get(0)
        .getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME));
    Intent ouverture = shadowOf(activite).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, ouverture.getAction());
    try (InputStream entree = activite.getContentResolver().openInputStream(ouverture.getData())) {
      assertArrayEquals("bonjour".getBytes("UTF-8"), entree.readAllBytes());
    }

    activite.saveBase64File("texte", "text/plain", "x.txt");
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

    activite.openExternalLink("intent://scan/#Intent;scheme=zxing;component=com.autre/.Cible;end");
    Intent intention = shadowOf(activite).getNextStartedActivity();
    assertNull(intention.getComponent());
    assertTrue(intention.hasCategory(Intent.CATEGORY_BROWSABLE));
  }

  @Test
  public void reglesDesAdressesEtDeLaMargeCss() {
    assertTrue(MainActivity.isAppUrl(Uri.parse("https://inventaire.example/stock")));
    assertTrue(MainActivity.isAppUrl(Uri.parse("http://boutique.Inventaire.example")));
    assertFalse(MainActivity.isAppUrl(Uri.parse("ftp://inventaire.example")));
    assertFalse(MainActivity.isAppUrl(Uri.parse("https://inventaire.example.ailleurs.com")));
    assertFalse(MainActivity.isAppUrl(Uri.parse("https://faux-inventaire.example")));
    assertFalse(MainActivity.isAppUrl(Uri.parse("inventaire.example")));
    assertFalse(MainActivity.isAppUrl(null));

    assertTrue(MainActivity.CSS_PAGE_MARGIN_PATTERN.matcher("@page { size: A4; MARGIN: 0 }").find());
    assertTrue(MainActivity.CSS_PAGE_MARGIN_PATTERN.matcher("@page{margin:0mm}").find());
    assertFalse(MainActivity.CSS_PAGE_MARGIN_PATTERN.matcher("@page { margin: 0.5cm }").find());
    assertFalse(MainActivity.CSS_PAGE_MARGIN_PATTERN.matcher("@page { margin: 10mm }").find());
    assertFalse(MainActivity.CSS_PAGE_MARGIN_PATTERN.matcher("body { margin: 0 }").find());
  }
}
