package e.a.a.a;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the second ad SDK's settings (obfuscated names kept): keeps the app key, the
 * logging switch and the named options that MyApp sets, and reaches no ad network.
 */
public class Y {
    public final Registration a = new Registration();
    public final Options b = new Options();
    public final Options c = new Options();

    public static class Registration {
        public final Key d = new Key();
    }

    public static class Key {
        public String appKey;

        public void a(String appKey) {
            this.appKey = appKey;
        }
    }

    public static class Options {
        public final Map<String, Object> values = new HashMap<>();
        public boolean logging;

        public void a(boolean logging) {
            this.logging = logging;
        }

        public void a(String name, Object value) {
            values.put(name, value);
        }

        public void d(String name, boolean value) {
            values.put(name, value);
        }
    }
}
