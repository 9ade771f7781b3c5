package app.game;

import static app.game.StartupTaskTest.start;
import static app.game.StartupTaskTest.tap;
import static app.game.StartupTaskTest.tapCard;
import static app.game.StartupTaskTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import brabelio.pokerrunsfast.MyApp;
import brabelio.pokerrunsfast.Play;
import core.state.AppState;

@RunWith(RobolectricTestRunner.class)
public class GameUiTest {
    // The options, flags and my sort as the other tests expect them
    @After
    public void restore() {
        // Each test changes shared statics; this puts back the values the others start from.
        GameUi.naggingBots = GameUi.soundEffect = GameUi.musicEffect = GameUi.autoPicking = true;
        GameUi.autoPick = GameUi.autoPickPrev = false;
        // A new array, so no seat's rank, gender or sort bits carry over.
        GameUi.playerFlags = new int[]{960, 965, 966, 963};
        GameUi.playerStats[0] = 0;
        MyApp.SetSortMode(GameUi.mePlayer, 0);
    }

    // A new game on my turn, nothing picked for me
    static int myTurn() throws Exception {
        start(false);
        // Off before waiting, so no pick is started for me when my turn comes.
        GameUi.autoPicking = false;
        until(4);
        return GameUi.mePlayer;
    }

    static String text(Object view) {
        // Takes a view, or the id name of a view to find.
        return ((TextView) (view instanceof View ? view : Play.find((String) view))).getText().toString();
    }

    static boolean on(ListView list, int i) {
        return ((MenuItem) list.getItemAtPosition(i)).isEnabled();
    }

    @Test
    public void historyHasARowForEachPlay() throws Exception {
        int me = myTurn();
        // Nothing played yet: a look does no harm
        tap(5);
        assertEquals("History (none)", text("game_history"));
        Play.run("button", "positive");
        // My solo, then the others' plays until my turn comes again
        tap(9);
        Play.run("menu", "0");
        tap(11);
        until(4);
        int n = 0;
        while (MyApp.GetHeldSize(4 + n) > 0) n++;
        tap(5);
        assertEquals("History (latest " + n + ")", text("game_history"));
        // Under the title a row a play, the latest first: who, what, the cards
        ViewGroup table = (ViewGroup) Play.find("table_history");
        // One title row plus a row for each play.
        assertEquals(n + 1, table.getChildCount());
        TableRow mine = (TableRow) table.getChildAt(n);
        assertTrue(text(mine.getChildAt(0)).startsWith(GameUi.playerNames[GameUi.getFaceIndex(me)]));
        // Type 0 is the solo.
        assertTrue(text(mine.getChildAt(0)).contains(Play.app.typeNames[0]));
        int rank = MyApp.GetCardRank(3 + n, 0), suit = MyApp.GetCardSuit(3 + n, 0);
        assertEquals(GameUi.rankLabels[rank] + (rank < 13 ? GameUi.suitSymbols[suit] : ""),
                text(mine.getChildAt(1)).trim());
    }

    @Test
    public void settingsSetOptionsAndRank() throws Exception {
        start(false);
        GameUi.musicEffect = GameUi.autoPicking = true;
        int me = GameUi.mePlayer;
        until(4);
        // Waits up to about a second for the pick to finish.
        for (int i = 0; i < 500 && !MyApp.IsAutoReady(me); i++) Thread.sleep(2);
        Play.idle(50);
        assertTrue(MyApp.GetHeldSize(me) > 0 && MyApp.isMusicPlaying());
        // Seat 2's dialog selects it
        tap(2);
        Play.run("button", "positive");
        // Music off stops the song; auto pick off puts my picked cards down
        tap(6);
        Play.run("click", "check_music");
        Play.run("click", "check_picks");
        assertFalse(GameUi.musicEffect || MyApp.isMusicPlaying() || GameUi.autoPicking);
        assertEquals(0, MyApp.GetHeldSize(me));
        ((SeekBar) Play.find("seek_bar")).setProgress(10);
        assertEquals(10, GameUi.getMyRank());
        assertTrue(text("date_info").startsWith("Card Game 1.0.4 ("));
        // Close opens the selected player's dialog, Rate the store page
        Play.run("button", "positive");
        assertEquals(GameUi.playerNames[GameUi.getFaceIndex(2)], text("value_name"));
        Play.run("button", "positive");
        tap(6);
        Play.run("button", "negative");
        Intent intent = shadowOf(Play.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=brabelio.pokerrunsfast", intent.getDataString());
    }

    @Test
    public void playerDialogSwitchesFaceAndAutoPlay() throws Exception {
        int me = myTurn(), face = GameUi.getFaceIndex(me);
        // A hint waits ready; then all down and two cards that make no play
        tap(12);
        for (int i = 0; i < 500 && !MyApp.IsAutoReady(me); i++) Thread.sleep(2);
        tap(7);
        Play.run("menu", "0");
        // The first card of each row.
        tapCard(0);
        tapCard(13);
        tap(me);
        assertEquals(GameUi.faceNames[face], text("player_face"));
        assertEquals(GameUi.playerNames[face], text("value_name"));
        // Female sets flag bit 2 and shows her face; male takes it back
        Play.run("click", "player_female");
        // The gender bit is set while female is chosen.
        assertEquals(GameUi.PLAYER_GENDER_MASK, GameUi.playerFlags[me] & GameUi.PLAYER_GENDER_MASK);
        assertEquals(GameUi.faceNames[face | GameUi.PLAYER_GENDER_MASK], text("player_face"));
        Play.run("click", "player_male");
        assertEquals(GameUi.faceNames[face], text("player_face"));
        // Auto play on my turn, closed: my cards go down and the loop plays a pick of its own
        assertTrue(Play.find("value_auto").isEnabled());
        Play.run("click", "value_auto");
        // Nothing is played while the dialog is open
        Play.idle(2000);
        assertEquals(27, MyApp.GetHandSize(me));
        Play.run("button", "positive");
        until(3);
        // Slot 4, the latest play, is mine.
        assertEquals(me, MyApp.GetPlayerId(4));
        assertTrue(MyApp.GetHeldType(4) < 10);
        // Not my turn: no switch
        tap(me);
        assertFalse(Play.find("value_auto").isEnabled());
    }

    @Test
    public void menusPickHoldAndSortMyHand() throws Exception {
        int me = myTurn();
        // Pick entry t is play type t, on when the hand's most of it reaches least[t]
        int[] most = {MyApp.GetHandSize(me), MyApp.GetMaxChain(me), MyApp.GetMaxPairs(me),
                MyApp.GetMaxPairs(me), MyApp.GetMaxTrios(me), MyApp.GetMaxTrios(me), MyApp.GetMaxBoats(me),
                MyApp.GetMaxBoats(me), MyApp.GetMaxBomb(me), MyApp.HasNukeType(me) ? 1 : 0};
        // A chain needs at least 5 cards, a bomb 4; the second entry of a kind starts at 2.
        int[] least = {1, 5, 1, 2, 1, 2, 1, 2, 4, 1};
        tap(9);
        for (int t = 0; t < 10; t++) assertEquals(most[t] >= least[t], on(Play.popupList(), t));
        Play.run("menu", "0");
        assertEquals(1, MyApp.GetHeldSize(me));
        // A kind of sizes lists them, on up to the most; the largest picks that play
        int t = 0;
        // t ends as the last fitting kind in this order, so 1 wins over 3, 5, 7 and 8; 0 if none
        // fits.
        for (int k : new int[]{8, 7, 5, 3, 1}) if (most[k] >= least[k]) t = k;
        tap(9);
        Play.run("menu", String.valueOf(t));
        ListView list = Play.popupList();
        for (int i = 0; i < list.getCount(); i++) assertEquals(least[t] + i <= most[t], on(list, i));
        // The last size entry is the largest.
        Play.run("menu", String.valueOf(most[t] - least[t]));
        assertEquals(t, MyApp.GetHeldType(me));
        assertEquals(most[t] - least[t], MyApp.GetHeldItem(me));
        // All up, all down
        tap(7);
        Play.run("menu", "1");
        assertEquals(27, MyApp.GetHeldSize(me));
        tap(7);
        Play.run("menu", "0");
        assertEquals(0, MyApp.GetHeldSize(me));
        // The checked sort is the hand's; another sorts by suit, or back by rank
        for (int index : new int[]{3, 0}) {
            tap(8);
            assertTrue(((MenuItem) Play.popupList().getItemAtPosition(MyApp.GetSortIndex(me))).isChecked());
            Play.run("menu", String.valueOf(index));
            assertEquals(index, MyApp.GetSortIndex(me));
            for (int j = 1; j < 27; j++)
                assertTrue(index == 3 ? MyApp.GetCardSuit(me, j - 1) <= MyApp.GetCardSuit(me, j)
                        : MyApp.GetCardRank(me, j - 1) <= MyApp.GetCardRank(me, j));
        }
    }

    @Test
    public void pauseAndBackSaveAndSixteenGamesAskForARating() throws Exception {
        start(false);
        int me = GameUi.mePlayer;
        Play.idle(200);
        tap(6);
        Play.run("click", "check_talks");
        Play.dialog().dismiss();
        tap(8);
        Play.run("menu", "3");
        // Talks off and the suit sort are kept; my face has played 16 games
        GameUi.playerStats[GameUi.getFaceIndex(me)] = 16;
        // Pause saves options and my sort to the preferences.
        Play.controller.pause();
        assertFalse(AppState.prefs.getBoolean(GameUi.KEY_NAGGING_BOTS, true));
        assertEquals(3 << GameUi.PLAYER_SORT_SHIFT, AppState.prefs.getInt(GameUi.stateKeys[me], 0)
                & GameUi.PLAYER_SORT_MASK);
        // The rating prompt
        assertTrue(AppState.prefs.getBoolean(GameUi.KEY_RATING_READY, false));
        assertEquals("Card Game", text("alertTitle"));
        Play.run("button", "negative");
        Play.controller.resume();
        // Back saves, with no second prompt, and ends the app
        GameUi.soundEffect = false;
        Play.run("back");
        // No dialog is left open and the activity is ending.
        assertTrue(Play.dialog() == null && Play.app.isFinishing());
        assertFalse(AppState.prefs.getBoolean(GameUi.KEY_SOUND_EFFECT, true));
        // A new start reads them back over the statics
        GameUi.naggingBots = GameUi.soundEffect = true;
        // Cleared so the restart must read them back from the preferences.
        GameUi.playerFlags[me] &= ~GameUi.PLAYER_SORT_MASK;
        MyApp.SetSortMode(me, 0);
        Play.start();
        assertFalse(GameUi.naggingBots || GameUi.soundEffect);
        assertEquals(3, MyApp.GetSortIndex(me));
    }

    @Test
    public void stageAndSeatsComeBackFromASavedState() throws Exception {
        int me = myTurn();
        Bundle saved = new Bundle();
        Play.controller.saveInstanceState(saved);
        // Changes after the save must not survive the rebuild.
        GameUi.activeState = 3;
        GameUi.currentPlayer = (me + 1) % 4;
        Play.controller = Robolectric.buildActivity(MyApp.class).setup(saved);
        // The saved stage and seat come back.
        assertEquals(4, GameUi.activeState);
        assertEquals(me, GameUi.currentPlayer);
    }
}
