/*
 * Plays the game under Robolectric through Play's helpers and the static fields of GameUi and
 * AppState. start resets those shared statics and builds a fresh activity; until idles the main
 * looper until the game loop reaches a given stage; tap and tapCard send single taps at touch
 * areas or card positions. The four tests play a whole auto-picked game to its scores, try an
 * invalid pair and then a hinted play on my turn, open what each touch area and button offers, and
 * check music and card sounds against their switches. Statics keep their values between tests, so
 * every test calls start before anything else.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.view.MenuItem;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.base.Globals;
import brabelio.pokerrunsfast.MyApp;
import brabelio.pokerrunsfast.Play;
import brabelio.pokerrunsfast.R;
import core.state.AppState;
import core.state.Screen;

@RunWith(RobolectricTestRunner.class)
public class StartupTaskTest {
    // A new game with me first to play, options as given
    static MyApp start(boolean autoPick) {
        AppState.startTime = 0;
        // These statics keep their values from the previous test, so they are set before
        // Play.start builds the new activity.
        GameUi.firstPlayer = GameUi.mePlayer;
        GameUi.autoPick = GameUi.autoPickPrev = autoPick;
        GameUi.autoPicking = false;
        // The fastest pace
        GameUi.playerFlags[GameUi.mePlayer] |= GameUi.PLAYER_RANK_MASK;
        // The last test's player never ends: its looper is gone
        MyApp.releaseMusic();
        return Play.start();
    }

    static void until(int stage) throws Exception {
        // At most 4000 rounds of 50 ms, which is 200 s of looper time. If the stage never comes,
        // the assert below fails instead of the test hanging.
        for (int i = 0; i < 4000 && GameUi.activeState != stage; i++) Play.idle(50);
        assertEquals(stage, GameUi.activeState);
    }

    // A single tap: no double tap with the one before
    static void tap(float x, float y) throws Exception {
        AppState.tapCount = 0;
        Play.run("tap", String.valueOf(x), String.valueOf(y));
    }

    static void tap(int area) throws Exception {
        // Taps the centre of the area's rectangle. For example, a Rect from x 0 to 100 gives
        // centerX 50.
        Rect r = Screen.touchAreas[area];
        tap(r.centerX(), r.centerY());
    }

    // Taps card j of my hand's first row at its top, above areas 13 and 14
    static void tapCard(int j) throws Exception {
        // The x value starts from leftEdge plus the midpoint of the two edges, moves back by the
        // slider offset, then adds j columns and half a card to reach the card's middle. With
        // leftEdge 10, rightEdge 90, sliderX 0, columnWidth 20 and cardWidth 30, this gives 10 +
        // 50 + 20j + 15, so card 2 is tapped at x 115.
        tap(AppState.leftEdge + (AppState.leftEdge + AppState.rightEdge) / 2 - AppState.sliderX
                + j * Screen.columnWidth + Screen.cardWidth / 2, AppState.zoneBottomY + 2);
    }

    static String bubble(int seat) {
        View view = GameUi.statusViews[seat];
        // A hidden bubble reads as "", so callers can compare it against an expected string either
        // way.
        return view.getVisibility() == View.VISIBLE ? GameUi.statusViews[seat].getText().toString() : "";
    }

    @Test
    public void playsAWholeGameToTheScores() throws Exception {
        // With auto-pick on, the game reaches stage 5 by idling alone, without any taps.
        start(true);
        until(5);
        int winner = GameUi.currentPlayer, sum = 0;
        assertEquals(0, MyApp.GetHandSize(winner));
        for (int i = 0; i < 4; i++) {
            sum += GameUi.pendingScores[i];
            if (i != winner) assertEquals(String.format("%+d", GameUi.pendingScores[i]), bubble(i));
        }
        // Scores are zero-sum: what the winner gains, the other seats lose.
        assertEquals(0, sum);
        assertTrue(GameUi.pendingScores[winner] > 0);
        // The computers' statuses were spoken
        assertFalse(shadowOf(MyApp.textToSpeech).getSpokenTextList().isEmpty());
        // Area 13 deals the next game, led by the winner
        tap(13);
        // 108 cards dealt over four seats gives 27 each.
        assertEquals(27, MyApp.GetHandSize(GameUi.mePlayer));
        assertEquals(winner, GameUi.currentPlayer);
    }

    @Test
    public void refusesAndPlaysOnMyTurn() throws Exception {
        MyApp app = start(false);
        int me = GameUi.mePlayer;
        until(4);
        // Two cards of different ranks form no play
        tapCard(0);
        tapCard(13);
        // The plan is a bitmask of held card indices. Cards 0 and 13 give 1 | 8192 = 8193.
        assertEquals(1 | 1 << 13, MyApp.GetPlayerPlan(me));
        tap(11);
        assertEquals(app.getString(R.string.invalid_type), bubble(me));
        assertEquals(27, MyApp.GetHandSize(me));
        assertEquals(4, GameUi.activeState);
        // The hint picks a play, area 11 plays it
        tap(12);
        // The hint is picked in the background. The loop waits up to 500 × 2 ms of real time for
        // it, then idles so the screen catches up.
        for (int i = 0; i < 500 && !MyApp.IsAutoReady(me); i++) Thread.sleep(2);
        Play.idle(50);
        int held = MyApp.GetHeldSize(me);
        assertTrue(held > 0);
        tap(11);
        // Slot 4 holds the latest play on the table.
        assertEquals(me, MyApp.GetPlayerId(4));
        assertEquals(27 - held, MyApp.GetHandSize(me));
        assertNotEquals(4, GameUi.activeState);
    }

    @Test
    public void eachAreaOpensItsDialogOrMenu() throws Exception {
        MyApp app = start(false);
        until(4);
        // One entry per area 0 to 6. A 0 means only the dialog itself is checked.
        int[] views = {R.id.value_name, R.id.value_name, R.id.value_name, R.id.value_name,
                0, R.id.table_history, R.id.check_talks};
        for (int i = 0; i < 7; i++) {
            tap(i);
            assertNotNull(Play.dialog());
            if (views[i] != 0) assertNotNull(Play.dialog().findViewById(views[i]));
            // Areas 0 to 3 also select the seat of the same number.
            if (i < 4) assertEquals(i, Globals.selectedPlayer);
            Play.dialog().dismiss();
        }
        // Areas 7 to 9, then the sort and pick buttons
        int[] firsts = {R.id.all_down, R.id.menu_rank, R.id.menu_solo, R.id.menu_rank, R.id.menu_solo};
        for (int i = 0; i < 5; i++) {
            // Passes 0 to 2 tap areas 7 to 9; pass 3 clicks the sort button and pass 4 the pick
            // button.
            if (i < 3) tap(7 + i);
            else (i == 3 ? app.sortButton : app.pickButton).performClick();
            Play.idle(50);
            assertEquals(firsts[i], ((MenuItem) Play.popupList().getItemAtPosition(0)).getItemId());
            // Clicks item 0 of the popup before the next pass.
            Play.run("menu", "0");
        }
    }

    @Test
    public void musicAndSoundFollowTheirSwitches() throws Exception {
        start(false);
        GameUi.musicEffect = true;
        until(4);
        assertTrue(MyApp.isMusicPlaying());
        // A song of 4 s ends, the next one plays
        int song = StartupTask.songIndex;
        // Each song is registered as 4000 ms long, so 4500 ms passes its end. songIndex then moves
        // on modulo the song count, wrapping to 0 after the last song.
        Play.idle(4500);
        assertEquals((song + 1) % GameUi.songResIds.length, StartupTask.songIndex);
        assertTrue(MyApp.isMusicPlaying());
        GameUi.musicEffect = false;
        Play.idle(100);
        assertFalse(MyApp.isMusicPlaying());
        GameUi.musicEffect = true;
        Play.idle(100);
        assertTrue(MyApp.isMusicPlaying());
        // A flipped card sounds only with sound effects on
        GameUi.soundEffect = false;
        // Waits up to 200 × 5 ms for IsNotPlaying(8), so that an earlier sound cannot hide the
        // result of the tap that follows.
        for (int i = 0; i < 200 && !MyApp.IsNotPlaying(8); i++) Thread.sleep(5);
        tapCard(1);
        assertTrue(MyApp.IsNotPlaying(8));
        GameUi.soundEffect = true;
        tapCard(1);
        assertFalse(MyApp.IsNotPlaying(8));
    }
}
