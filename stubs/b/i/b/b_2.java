package b.i.b;

import b.i.a.a_2;

/**
 * Stand-in for the emoji compatibility library (obfuscated names kept): init, instance and
 * process; process returns the text as given, since the host's own fonts draw the emoji.
 */
public class b_2 {
    private static b_2 instance;

    public static b_2 a(a_2 config) {
        instance = new b_2();
        return instance;
    }

    /**
     * Gives null until the one-argument a has run; EmojiCompat.get throws IllegalStateException
     * instead.
     */
    public static b_2 a() {
        return instance;
    }

    public CharSequence a(CharSequence text) {
        return text;
    }
}
