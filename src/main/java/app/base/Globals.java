package app.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.game.GameUi;
import brabelio.pokerrunsfast.R;

import java.util.Locale;

/**
 * Values shared by the game's classes: resources, locale, version, the loop's clock, the
 * selected player and pending input flags, and the calls that open the store page.
 */
public class Globals {
    /**
     * Filled by Screen.loadState from the activity; null until it runs.
     */
    public static Resources resources;
    public static Locale locale = Locale.getDefault();
    public static String versionName = "";
    // Time of the current loop tick, from SystemClock.uptimeMillis
    public static long nowMillis = 0L;
    // Seat whose player dialog is shown
    public static int selectedPlayer = 0;
    public static boolean tapPending, dragPending, menuPending, holdPending;

    public static int getColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }

    /**
     * Opens the app's page in the store.
     */
    public static void rateApp(Activity activity) {
        // The market scheme hands the page to the store app; the id is this package's name.
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName())));
    }

    /**
     * Asks once for a rating: marks the prompt as done in the editor and offers the store page.
     */
    public static void starToRate(Activity activity, SharedPreferences.Editor editor, String appName) {
        // The flag is only put into the editor; it is stored once the caller commits or applies
        // it, whichever button is pressed.
        editor.putBoolean(GameUi.KEY_RATING_READY, true);
        // Rate opens the store page; Close only dismisses.
        new AlertDialog.Builder(activity)
                .setTitle(appName)
                .setPositiveButton(R.string.button_rate, (dialog, id) -> rateApp(activity))
                .setNegativeButton(R.string.button_close, (dialog, id) -> dialog.dismiss())
                .show();
    }
}
