// Stand-in: a received push message of the push library; the service fills data and notification.
package com.google.firebase.messaging;

import android.os.Bundle;

import androidx.collection.ArrayMap;

public class RemoteMessage {
  public Bundle bundle;
  public ArrayMap<String, String> data;
  public Notification notification;

  public RemoteMessage(Bundle bloc) {
    // Data and notification stay null here; the library derives them from the bundle.
    bundle = bloc;
  }

  /** The notification block of the message. */
  public static class Notification {
    public final String title;
    public final String body;

    public Notification(NotificationParams cles) {
      title = cles.data.getString("gcm.n.title");
      body = cles.data.getString("gcm.n.body");
    }
  }
}
