/*
 * Shared helpers: a check for blank text, and the setup of the two notification channels,
 * including the vibration pattern that the high-importance channel uses.
 */
package com.calnerex.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/** Outils communs : canaux de notification et texte vide. */
public final class Outils {
  /** Vibration des alertes de boutique. */
  public static final long[] VIBRATION = { 0L, 300L, 200L, 300L };

  private Outils() {
  }

  /** Vrai pour un texte absent ou blanc. */
  public static boolean isEmptyText(String texte) {
    // trim() makes whitespace-only text count as empty, so "  " gives true, just as null does.
    return texte == null || texte.trim().isEmpty();
  }

  /** Crée les deux canaux de notification ; sans effet s'ils existent déjà. */
  public static void ensureChannels(Context contexte) {
    NotificationManager gestionnaire = contexte.getSystemService(NotificationManager.class);
    NotificationChannel alertes = new NotificationChannel(
        "alertes_boutique", "Alertes de la boutique", NotificationManager.IMPORTANCE_HIGH);
    alertes.enableVibration(true);
    // Android reads the pattern as alternating off and on times in milliseconds: wait 0, vibrate
    // 300, pause 200, vibrate 300.
    alertes.setVibrationPattern(VIBRATION);
    alertes.enableLights(true);
    gestionnaire.createNotificationChannel(alertes);
    gestionnaire.createNotificationChannel(new NotificationChannel(
        "offres_stockflow", "Offres et promotions", NotificationManager.IMPORTANCE_DEFAULT));
  }
}
