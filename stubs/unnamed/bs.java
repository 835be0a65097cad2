// Stand-in: the compat library's big-text notification style; b is the text.
package unnamed;

public class bs {
  public CharSequence b;
}
