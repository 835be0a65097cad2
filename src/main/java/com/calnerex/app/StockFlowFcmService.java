package com.calnerex.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.collection.ArrayMap;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.NotificationParams;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

/**
 * Service Firebase : affiche les notifications reçues (alertes de boutique
 * et offres promotionnelles) et garde le jeton FCM.
 */
public class StockFlowFcmService extends FirebaseMessagingService {

  @Override
  public final void onMessageReceived(RemoteMessage message) {
    Bundle raw = message.bundle;
    // Reconstruit le bloc "data" à partir du Bundle brut s'il n'est pas encore rempli.
    if (message.data == null) {
      ArrayMap<String, String> dataFromNotification = new ArrayMap<>(0);
      for (String key : raw.keySet()) {
        Object value = raw.get(key);
        // Only String values are copied; other types are dropped.
        if (value instanceof String) {
          String s = (String) value;
          // Exclut les clés techniques ajoutées par Firebase.
          if (!key.startsWith("google.") && !key.startsWith("gcm.") &&
              !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
            dataFromNotification.put(key, s);
          }
        }
      }
      message.data = dataFromNotification;
    }
    // Works on a copy, so later reads do not change the message.
    HashMap data = new HashMap(message.data);

    String titre = (String) data.get("title");
    String texte = (String) data.get("body");
    // Titre et texte manquants : repli sur le bloc "notification".
    if (message.notification == null && NotificationParams.isNotification(raw)) {
      message.notification = new RemoteMessage.Notification(new NotificationParams(raw));
    }
    RemoteMessage.Notification notificationRecue = message.notification;
    if (notificationRecue != null) {
      if (titre == null) titre = notificationRecue.title;
      if (texte == null) texte = notificationRecue.body;
    }
    // A message with neither title nor text shows nothing.
    if ((titre == null || titre.trim().isEmpty()) && (texte == null || texte.trim().isEmpty())) {
      return;
    }

    String type = (String) data.get("type");
    String cible = (String) data.get("cible");
    String boutique = (String) data.get("boutique");
    String groupement = (String) data.get("tag");
    String page = (String) data.get("url");

    Outils.ensureChannels(this);

    boolean promotion = "promo".equals(type);

    if (Outils.isEmptyText(titre)) titre = "Magazo";
    if (Outils.isEmptyText(texte)) texte = "";

    // Identifiant de notification : le tag, sinon le type et la cible,
    // sinon l'heure courante.
    int identifiant;
    if (!Outils.isEmptyText(groupement)) {
      // The mask keeps the identifier between 0 and 1,073,741,823. The same tag replaces the
      // earlier notification.
      identifiant = groupement.hashCode() & 0x3fffffff;
    } else if (Outils.isEmptyText(cible)) {
      // 2^30 ms is about 12.4 days, after which time-based identifiers start to repeat.
      identifiant = (int) (System.currentTimeMillis() & 0x3fffffffL);
    } else {
      // A missing type still gives a key, for example ":42", so equal targets share one
      // notification.
      identifiant = ((Outils.isEmptyText(type) ? "" : type) + ":" + cible).hashCode() & 0x3fffffff;
    }

    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, promotion ? "offres_stockflow" : "alertes_boutique");
    builder.setSmallIcon(R.drawable.ic_notification);
    builder.setColor(0xFFF28C18);

    builder.setContentTitle(titre);
    builder.setContentText(texte);
    // Texte complet affiché quand la notification est dépliée.
    NotificationCompat.BigTextStyle texteLong = new NotificationCompat.BigTextStyle();
    texteLong.bigText(texte);
    builder.setStyle(texteLong);

    builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
    builder.setShowWhen(true);
    builder.setAutoCancel(true);

    // Nom de la boutique en sous-texte.
    if (!Outils.isEmptyText(boutique)) {
      builder.setSubText(boutique.trim());
    }

    // Only this exact page is passed on to the app; any other "url" is dropped.
    String pageUrl = "/gestion?ouvrir=abonnement".equals(page) ? "/gestion?ouvrir=abonnement" : null;

    // Ouvre l’application quand l'utilisateur touche la notification.
    Intent application = getPackageManager().getLaunchIntentForPackage(getPackageName());
    if (application == null) {
      application = new Intent(this, MainActivity.class);
    }
    application.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    if (pageUrl != null) application.putExtra("com.calnerex.app.PAGE", pageUrl);
    // The identifier is also the request code. With FLAG_UPDATE_CURRENT, a repeated identifier
    // replaces the extras of the earlier intent. Android 12 and later require FLAG_IMMUTABLE or
    // FLAG_MUTABLE.
    builder.setContentIntent(PendingIntent.getActivity(
      this,
      identifiant,
      application,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

    if (promotion) {
      // Priorité normale pour les promotions ; haute, avec vibration, pour les alertes.
      builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
      builder.setCategory(NotificationCompat.CATEGORY_PROMO);
    } else {
      builder.setPriority(NotificationCompat.PRIORITY_HIGH);
      builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
      builder.setVibrate(Outils.VIBRATION);
    }

    Notification notification = builder.build();

    try {
      NotificationManagerCompat.from(this).notify(identifiant, notification);
    } catch (SecurityException permissionRefusee) {
      // Autorisation de notifier refusée : la notification n'est pas affichée.
    }
  }

  @Override
  public final void onNewToken(String token) {
    // Garde le jeton FCM dans les préférences.
    if (token == null || token.isEmpty()) return;
    SharedPreferences prefs = getSharedPreferences("stockflow", MODE_PRIVATE);
    prefs.edit().putString("fcm_token", token).apply();
  }
}
