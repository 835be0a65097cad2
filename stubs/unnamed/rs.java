// Stand-in: the compat library's notification manager, handing on to Android's NotificationManager.
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class rs {
  private final NotificationManager gestionnaire;

  public rs(Context contexte) {
    gestionnaire = contexte.getSystemService(NotificationManager.class);
  }

  public void a(int identifiant, Notification notification) {
    gestionnaire.notify(identifiant, notification);
  }
}
