package e.a.a.a;

/**
 * Stand-in for the second ad SDK's registration entry (obfuscated names kept): holds its one
 * settings object.
 */
public class X {
    public static final Y b = new Y();
}
