// Stand-in: the notification block of a push message: d is the title, e the body.
package unnamed;

public class cf {
  public final String d;
  public final String e;

  public cf(sx cles) {
    d = cles.a.getString("gcm.n.title");
    e = cles.a.getString("gcm.n.body");
  }
}
