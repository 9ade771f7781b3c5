package core.state;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.appcompat.widget.PopupMenu;

import java.text.DateFormat;

/**
 * Holds the activity's shared state as static fields: resources, preferences, the saved
 * instance state, times, ad flags and the touch and drag state of the table.
 */
public class AppState {
    /**
     * Filled by Screen.loadState; null until it runs.
     */
    public static Resources resources;
    public static SharedPreferences prefs;
    /**
     * Null when the activity starts without saved state.
     */
    public static Bundle savedState;
    public static DateFormat dateFormat;
    public static String version;
    // A negative start time means the app has not started a session yet.
    public static long startTime = -1L;
    public static long totalTime = 0L;
    // Output sample rate and frames per buffer for the native sound
    public static int sampleRate, framesPerBuffer;
    // Set when an ad failed to load, so it is not requested again
    public static boolean noAdView, noAdLayout;
    // Play edges and the bands of the two rows of my hand
    public static int leftEdge, rightEdge, topEdge, bottomEdge, zoneBottomY, zoneMidY;
    // Touch state: down point, drag distance, cursor and the two row sliders
    public static float downX, downY, deltaX, deltaY, lowerX, midX;
    public static int cursorX, cursorY, sliderX, slider2X;
    public static long firstTapMs, secondTapMs;
    public static int tapCount;
    /**
     * The loop clears doubleTap after playing; flipped turns the whole table drawing by 180
     * degrees.
     */
    public static boolean dragging, moved, doubleTap, flipped;

    public static void show(Activity activity, PopupMenu popupMenu) {
        popupMenu.show();
    }

    public static void exit(Activity activity) {
        activity.finish();
    }
}
