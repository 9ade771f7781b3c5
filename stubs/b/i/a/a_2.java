package b.i.a;

import android.content.Context;

/**
 * Stand-in for the bundled emoji configuration, whose package is not served: the host's own
 * fonts draw the emoji.
 */
public class a_2 {
    public a_2(Context context) {
    }
}
