// Stand-in: a received push message of the push library; the service fills d and e.
package unnamed;

import android.os.Bundle;

import androidx.collection.ArrayMap;

public class dx {
  public Bundle c;
  public ArrayMap<String, String> d;
  public cf e;

  public dx(Bundle bloc) {
    c = bloc;
  }
}
