package e.b.b.a.a;

/**
 * Stand-in for the ad SDK's ad request and its builder (obfuscated names kept).
 */
public class c_2 {
    public c_2(Builder builder, Object extras) {
    }

    public static class Builder {
    }
}
