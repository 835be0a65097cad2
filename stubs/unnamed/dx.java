// Stand-in: a received push message of the push library; the service fills d and e.
package unnamed;

import android.os.Bundle;

public class dx {
  public Bundle c;
  public y1 d;
  public cf e;

  public dx(Bundle bloc) {
    c = bloc;
  }
}
