/*
 * Hosts MyApp for scripts and tests. start resets the stage, registers every song as a 4000 ms
 * media file, builds the activity and keeps it in the statics controller and app, then reports the
 * speech engine ready. The other helpers work on that latest app, so start has to come first. run
 * turns one command into touch events, clicks, popup picks, dialog buttons, back presses or a PNG,
 * and afterwards idles the looper 100 ms, except for wait and shot. screen reads engine calls,
 * views, speech and any popup into text, and play prints that text after each script line.
 */
package brabelio.pokerrunsfast;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.game.GameUi;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The host's part, and no more: starts MyApp on a landscape screen under Robolectric, lets
 * MediaPlayer know each song, then runs the commands of the script named by -Dplay.script and
 * prints what a person would see after each. The tests drive the screen through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
    /**
     * Kept so tests can drive the activity's lifecycle later, as in pausing and restarting it.
     */
    public static ActivityController<MyApp> controller;
    public static MyApp app;

    @Test
    public void play() throws Exception {
        String script = System.getProperty("play.script", "");
        // Without the property, the test returns at once, so ordinary test runs pass it.
        if (script.isEmpty()) return;
        start();
        System.out.println(screen());
        for (String line : Files.readAllLines(Paths.get(script))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // Lines are trimmed and split on runs of whitespace, so "tap  100 200" becomes tap,
            // 100 and 200.
            run(line.trim().split("\\s+"));
            System.out.println(screen());
        }
    }

    /** Starts a new game's activity, as a new process would. */
    public static MyApp start() {
        // The stage is static and survives the previous test, so it is reset here.
        GameUi.activeState = 0;
        // MediaInfo(4000, 0) gives each song a 4000 ms duration with no preparation delay. Without
        // a registered entry, ShadowMediaPlayer does not know the source.
        for (int song : GameUi.songResIds)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                    + "brabelio.pokerrunsfast/" + song), new ShadowMediaPlayer.MediaInfo(4000, 0));
        // setup() takes the activity through create, start, resume and becoming visible.
        controller = Robolectric.buildActivity(MyApp.class).setup();
        app = controller.get();
        // The host's speech engine reports that it is ready
        shadowOf(MyApp.textToSpeech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return app;
    }

    /** Runs the main looper for ms of the app's time, giving the background picks a moment. */
    public static void idle(long ms) throws InterruptedException {
        // Steps of 50 ms round the time up, so 120 ms runs three steps, 150 ms in all.
        for (long t = 0; t < ms; t += 50) {
            shadowMainLooper().idleFor(Duration.ofMillis(50));
            // A short real sleep lets background threads move on, since idling the looper alone
            // does not run them.
            Thread.sleep(1);
        }
    }

    public static void run(String... cmd) throws Exception {
        switch (cmd[0]) {
            case "wait":
                idle(Long.parseLong(cmd[1]));
                // Taps with a wait between them are single taps, as a person's are
                Thread.sleep(Math.min(Long.parseLong(cmd[1]), 400));
                // Returns instead of breaking, because the waiting is already done.
                return;
            case "tap":
                touch(MotionEvent.ACTION_DOWN, cmd[1], cmd[2]);
                touch(MotionEvent.ACTION_UP, cmd[1], cmd[2]);
                break;
            case "drag":
                touch(MotionEvent.ACTION_DOWN, cmd[1], cmd[2]);
                touch(MotionEvent.ACTION_MOVE, cmd[3], cmd[4]);
                touch(MotionEvent.ACTION_UP, cmd[3], cmd[4]);
                break;
            case "click":
                find(cmd[1]).performClick();
                break;
            case "menu":
                ListView list = popupList();
                // Clicks by position, with no view and an id of 0.
                list.performItemClick(null, Integer.parseInt(cmd[1]), 0);
                break;
            case "button":
                ((AlertDialog) dialog()).getButton(cmd[1].equals("positive")
                        ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                break;
            case "back":
                // A shown dialog gets the back press ahead of the activity.
                if (dialog() != null) dialog().onBackPressed();
                else app.onBackPressed();
                break;
            case "shot":
                shot(cmd[1]);
                return;
            default:
                throw new IllegalArgumentException("unknown command: " + cmd[0]);
        }
        // Every input command is followed by 100 ms of looper time so the app can react.
        idle(100);
    }

    static void touch(int action, String x, String y) {
        long now = SystemClock.uptimeMillis();
        // The down time and event time are the same, and the meta state is 0.
        app.dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                Float.parseFloat(x), Float.parseFloat(y), 0));
    }

    /** A view of the shown dialog or of the activity, by its id name. */
    public static View find(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        // getIdentifier returns 0 when a name is missing, so the framework's own ids are tried
        // second.
        if (id == 0) id = app.getResources().getIdentifier(name, "id", "android");
        // Looks in a shown dialog first, then in the activity.
        View view = dialog() != null ? dialog().findViewById(id) : null;
        return view != null ? view : app.findViewById(id);
    }

    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The list of the shown popup menu, found among the window manager's root views. */
    public static ListView popupList() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        // Popup menus sit in their own windows, outside the activity's view tree, so every root
        // view is searched.
        for (String name : windows.getViewRootNames()) {
            View list = findList(windows.getRootView(name));
            if (list != null) return (ListView) list;
        }
        return null;
    }

    static View findList(View view) {
        // A list counts as the popup only when it is non-empty and its first item is a MenuItem.
        if (view instanceof ListView && ((ListView) view).getCount() > 0
                && ((ListView) view).getItemAtPosition(0) instanceof MenuItem) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /** Writes a PNG of the screen with the shown dialog on it. */
    static void shot(String file) throws Exception {
        // Runs pending work so the views are laid out before they are drawn.
        shadowMainLooper().idle();
        View root = app.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog() != null) {
            View view = dialog().getWindow().getDecorView();
            // Dims the screen with half-transparent black, then centres the dialog's window over
            // it.
            canvas.drawColor(0x80000000);
            canvas.translate((root.getWidth() - view.getWidth()) / 2f,
                    (root.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file);
    }

    /** What a person would see: stage, seat to play, hand, table, bubbles, speech, dialog, menu. */
    public static String screen() {
        StringBuilder s = new StringBuilder();
        s.append("stage ").append(GameUi.activeState).append(", seat to play ")
                .append(GameUi.currentPlayer).append(", me ").append(GameUi.mePlayer)
                .append(app.isFinishing() ? ", app finished" : "").append("\nhand:");
        int me = GameUi.mePlayer, plan = MyApp.GetPlayerPlan(me);
        for (int j = 0; j < MyApp.GetHandSize(me); j++)
            s.append((plan >> j & 1) != 0 ? " [" : " ").append(card(me, j))
                    .append((plan >> j & 1) != 0 ? "]" : "");
        s.append("\ntable: ").append(text(app.describeHeldCards(4, false, true)));
        for (int j = 0; j < MyApp.GetHeldSize(4); j++) s.append(' ').append(card(4, j));
        for (int i = 0; i < 4; i++)
            if (GameUi.statusViews[i].getVisibility() == View.VISIBLE)
                s.append("\nbubble ").append(i).append(": ").append(GameUi.statusViews[i].getText());
        s.append("\nspoken: ").append(shadowOf(MyApp.textToSpeech).getLastSpokenText());
        if (dialog() != null) {
            s.append("\ndialog:");
            texts(dialog().getWindow().getDecorView(), s);
        }
        ListView list = popupList();
        if (list != null) {
            s.append("\nmenu:");
            for (int i = 0; i < list.getCount(); i++) {
                MenuItem item = (MenuItem) list.getItemAtPosition(i);
                s.append("\n  ").append(i).append(' ').append(item.getTitle())
                        .append(item.isEnabled() ? "" : " (off)").append(item.isChecked() ? " (checked)" : "");
            }
        }
        return s.toString();
    }

    static String card(int slot, int j) {
        int rank = MyApp.GetCardRank(slot, j);
        // Ranks 13 and 14 carry no suit symbol.
        return GameUi.rankLabels[rank] + (rank < 13 ? GameUi.suitSymbols[MyApp.GetCardSuit(slot, j)] : "");
    }

    static String text(String html) {
        // Turns the description's HTML, such as its font tags, into plain text.
        return Html.fromHtml(html).toString();
    }

    static void texts(View view, StringBuilder s) {
        // A hidden view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // A check mark or a bar's progress out of its maximum comes before any text.
        if (view instanceof CompoundButton)
            s.append("\n  ").append(((CompoundButton) view).isChecked() ? "[x] " : "[ ] ");
        else if (view instanceof SeekBar)
            s.append("\n  bar ").append(((SeekBar) view).getProgress()).append('/').append(((SeekBar) view).getMax());
        // A CompoundButton's text follows its mark on the same line, while other texts each start
        // a new line.
        if (view instanceof TextView && ((TextView) view).length() > 0)
            s.append(view instanceof CompoundButton ? "" : "\n  ").append(((TextView) view).getText())
                    .append(view.isEnabled() ? "" : " (off)");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), s);
    }
}
