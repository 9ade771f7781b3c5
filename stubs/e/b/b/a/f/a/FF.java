package e.b.b.a.f.a;

import android.content.Context;

/**
 * Stand-in for the ad SDK's start-up entry (obfuscated names kept): keeps the app id it is
 * given and reaches no ad network.
 */
public class FF {
    private static final FF instance = new FF();
    public String appId;

    public static FF a() {
        return instance;
    }

    public void a(Context context, String appId, Object settings) {
        this.appId = appId;
    }
}
