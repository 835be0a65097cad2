// Stand-in: base activity of the compat library, under the obfuscated name the app uses.
package unnamed;

import android.app.Activity;

public class ah extends Activity {
}
