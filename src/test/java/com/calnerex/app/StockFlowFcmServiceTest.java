/*
 * Robolectric tests of StockFlowFcmService, driven through the stub messaging service. Each call
 * builds an intent from key/value pairs and starts the service once, and the stub routes it to
 * onMessageReceived or onNewToken. The shown notifications are then read back from the
 * notification manager's shadow, and the token from shared preferences.
 */
package com.calnerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StockFlowFcmServiceTest {
  private static void demarrer(String action, String... cles) {
    Intent intention = new Intent(action);
    // cles alternates keys and values, so it needs an even length; i steps by 2 over the pairs.
    for (int i = 0; i < cles.length; i += 2) intention.putExtra(cles[i], cles[i + 1]);
    // create() followed by startCommand runs onStartCommand once with start id 1, and the stub
    // then stops that id.
    Robolectric.buildService(StockFlowFcmService.class, intention).create().startCommand(0, 1);
  }

  private static void recevoir(String... cles) {
    demarrer("com.google.android.c2dm.intent.RECEIVE", cles);
  }

  private static List<Notification> affichees() {
    Context appli = RuntimeEnvironment.getApplication();
    return shadowOf(appli.getSystemService(NotificationManager.class)).getAllNotifications();
  }

  @Test
  public void afficheAlertesEtPromotions() {
    // A data message with a title, a body and a shop: the shop text is trimmed into the subtext,
    // and the relative url travels as the PAGE extra of the tap intent.
    recevoir("title", "Stock bas", "body", "Plus que 2 cartons", "boutique", " Lyon ",
        "cible", "42", "url", "/gestion?ouvrir=abonnement", "google.message_id", "m1");
    Notification alerte = affichees().get(0);
    assertEquals("alertes_boutique", alerte.getChannelId());
    assertEquals("Stock bas", alerte.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Plus que 2 cartons", alerte.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals("Lyon", alerte.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
    assertEquals("/gestion?ouvrir=abonnement",
        shadowOf(alerte.contentIntent).getSavedIntent().getStringExtra("com.calnerex.app.PAGE"));

    // An absolute url to another site adds no PAGE extra.
    recevoir("title", "Commande", "cible", "43", "url", "https://ailleurs.example");
    // Type promo sends the message to the offers channel instead of the alerts channel.
    recevoir("type", "promo", "title", "Soldes", "tag", "hiver");
    // All three notifications stay shown, so these messages do not replace one another.
    assertEquals(3, affichees().size());
    for (Notification n : affichees()) {
      String titre = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
      if (titre.equals("Commande")) {
        assertFalse(shadowOf(n.contentIntent).getSavedIntent().hasExtra("com.calnerex.app.PAGE"));
      }
      if (titre.equals("Soldes")) assertEquals("offres_stockflow", n.getChannelId());
    }
  }

  @Test
  public void reprendLeBlocNotificationEtIgnoreUnMessageVide() {
    // A message with neither a title nor a body shows nothing.
    recevoir("type", "stock");
    assertTrue(affichees().isEmpty());
    // When the data has no title or body, the gcm.n notification keys supply them.
    recevoir("gcm.n.title", "Inventaire", "gcm.n.body", "Terminé");
    Notification n = affichees().get(0);
    assertEquals("Inventaire", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Terminé", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
  }

  @Test
  public void gardeLeJetonNonVide() {
    // An empty token is not stored; a non-empty one is saved as fcm_token in the stockflow
    // preferences.
    demarrer("com.google.firebase.messaging.NEW_TOKEN", "token", "");
    Context appli = RuntimeEnvironment.getApplication();
    assertNull(appli.getSharedPreferences("stockflow", Context.MODE_PRIVATE).getString("fcm_token", null));
    demarrer("com.google.firebase.messaging.NEW_TOKEN", "token", "jeton-1");
    assertEquals("jeton-1",
        appli.getSharedPreferences("stockflow", Context.MODE_PRIVATE).getString("fcm_token", null));
  }
}
