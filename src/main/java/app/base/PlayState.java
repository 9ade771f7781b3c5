package app.base;

/**
 * The state of the current turn: when it started, whether its play has started, and how many
 * steps it has taken.
 */
public class PlayState {
    /**
     * The loop sets turnStarted on a turn's first tick so the pick starts once; act adds one to
     * turnSteps per play or pass.
     */
    public static long turnStartTime = 0L;
    public static boolean turnStarted = false;
    public static int turnSteps = 0;
}
