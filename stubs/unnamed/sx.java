// Stand-in: the push library's reader of notification keys (gcm.n.*) in a raw push bundle.
package unnamed;

import android.os.Bundle;

public class sx {
  public final Bundle a;

  public sx(Bundle bloc) {
    a = bloc;
  }

  public static boolean B(Bundle bloc) {
    return bloc.getString("gcm.n.title") != null || bloc.getString("gcm.n.body") != null;
  }
}
