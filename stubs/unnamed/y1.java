// Stand-in: the compat library's string map (data of a push message); Android's ArrayMap is
// final, so a HashMap holds the pairs.
package unnamed;

import java.util.HashMap;

public class y1 extends HashMap<String, String> {
  public y1(int capacite) {
    super(capacite);
  }
}
