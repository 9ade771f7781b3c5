package core.state;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;

import app.base.Globals;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Holds the drawing state of the table: screen size and scale, card images and sizes, touch
 * areas, and the number of cards shown while dealing.
 */
public class Screen {
    public static float density, scale;
    public static Point screenSize = new Point();
    /**
     * Index 0 and 1 are jokers, 8 to 11 plain faces, 32 to 35 the logo frames, cardImageCount + 2
     * the card back.
     */
    public static Bitmap[] cardImages;
    /**
     * 0 to 3 are the seats, 4 the logo, 5 to 14 the boxes, 15 the felt.
     */
    public static Rect[] touchAreas;
    public static Typeface emojiFont;
    public static int logoWidth, logoHeight, logoX;
    public static int cardWidth, cardHeight, columnWidth;
    /**
     * Cards dealt so far, 0 to 108.
     */
    public static int shownCard;

    /**
     * Fills the shared state that onStart reads: resources, preferences, locale, display size
     * and density, the saved instance state, the date format, version and sound parameters.
     */
    @SuppressWarnings("deprecation")
    public static void loadState(Activity activity, Bundle savedInstanceState) {
        AppState.resources = Globals.resources = activity.getResources();
        // The preferences file of this activity alone.
        AppState.prefs = activity.getPreferences(Context.MODE_PRIVATE);
        AppState.savedState = savedInstanceState;
        // Read again on each load, so a changed device locale takes effect.
        Globals.locale = Locale.getDefault();
        AppState.dateFormat = new SimpleDateFormat("yyyy-MM-dd", Globals.locale);
        density = AppState.resources.getDisplayMetrics().density;
        // The real size includes the system bars; the call is deprecated, hence the warning
        // suppression.
        activity.getWindowManager().getDefaultDisplay().getRealSize(screenSize);
        try {
            Globals.versionName = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty version keeps later string use from meeting null.
            Globals.versionName = "";
        }
        // The output's sample rate and buffer size, with common values when the device has none
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Both properties come back as decimal strings, or null where the device reports none.
        String rate = audio.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        String frames = audio.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        AppState.sampleRate = rate != null ? Integer.parseInt(rate) : 44100;
        AppState.framesPerBuffer = frames != null ? Integer.parseInt(frames) : 256;
    }
}
