// Stand-in: the push library's reader of notification keys (gcm.n.*) in a raw push bundle.
package com.google.firebase.messaging;

import android.os.Bundle;

public class NotificationParams {
  public final Bundle data;

  public NotificationParams(Bundle bloc) {
    data = bloc;
  }

  public static boolean isNotification(Bundle bloc) {
    // Checks for title or body keys; the library checks the gcm.n.e flag.
    return bloc.getString("gcm.n.title") != null || bloc.getString("gcm.n.body") != null;
  }
}
