/*
 * Exercises the native engine through MyApp's static calls, without taps or dialogs. deal resets a
 * game and draws all 108 cards round the four seats, ranks counts a hand by rank, and hold flips
 * matching cards into the held set. The tests play a full auto-picked game and check its
 * bookkeeping, walk every pick size the hand allows, check which plays beat which, check play
 * names and history, and check sort orders and their save to preferences. Some values recur
 * throughout: table slot 4 is the latest play and slot 5 the one before it; a player plan is a
 * bitmask of held card indices; a pick order keeps the rank in its low four bits, where 15 means
 * no play.
 */
package brabelio.pokerrunsfast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.game.GameUi;
import core.state.AppState;

/** The native engine through MyApp's calls, on dealt hands; the loop is left standing. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    // A new game dealt as the loop deals it, every hand sorted by rank
    static void deal(int me) {
        // The argument is the seat treated as mine.
        MyApp.ResetGameData(me);
        for (int s = 0; s < 4; s++) MyApp.SetSortMode(s, 0);
        // Card n goes to seat n % 4. DrawOneCard is expected to return true only for the last
        // card, n = 107, which leaves 27 cards in each hand.
        for (int n = 0; n < 108; n++) assertEquals(n == 107, MyApp.DrawOneCard(n % 4, n));
    }

    static int[] ranks(int slot) {
        // Ranks run from 0 to 14. Ranks 13 and 14 are the two counted by HasNukeType.
        int[] c = new int[15];
        for (int j = 0; j < MyApp.GetHandSize(slot); j++) c[MyApp.GetCardRank(slot, j)]++;
        return c;
    }

    // Holds the cards of one rank and suit, count of them, or of one rank with suit -1
    static void hold(int seat, int rank, int suit, int count) {
        // FlipHeldSort toggles a card's held state, as flipping card 26 twice below shows. The
        // loop stops once count cards are held.
        for (int j = 0; j < MyApp.GetHandSize(seat) && count > 0; j++)
            if (MyApp.GetCardRank(seat, j) == rank && (suit < 0 || MyApp.GetCardSuit(seat, j) == suit)) {
                MyApp.FlipHeldSort(seat, j);
                count--;
            }
    }

    @Test
    public void playsAWholeGameThroughTheCalls() {
        Play.start();
        deal(0);
        assertEquals(27, MyApp.GetHandSize(3));
        assertEquals(-1, MyApp.GetLastPlayer());
        // seat turns in order 0 to 3. passes counts passes since the last play, played totals the
        // cards laid down, and last is the seat that played last, or -1 before the first play.
        int seat = 0, passes = 0, played = 0, last = -1;
        for (int turn = 0; !MyApp.IsGameOver(); turn++, seat = (seat + 1) % 4) {
            // Guards against an engine that never ends the game.
            assertTrue(turn < 1000);
            // Three passes give the lead back to the seat that played last
            boolean leads = last < 0 || passes == 3;
            // A seat is the last player only when the lead comes back to it after three passes,
            // never at the game's first lead.
            assertEquals(last >= 0 && leads, MyApp.IsLastPlayer(seat));
            MyApp.AutoPickCards(seat);
            // The auto pick is checked as ready straight after the call here.
            assertTrue(MyApp.IsAutoReady(seat));
            int held = MyApp.GetHeldSize(seat), size = MyApp.GetHandSize(seat);
            if (held > 0) assertTrue(MyApp.CanPlayBeat(seat));
            // Playing with nothing held is a pass: the hand stays the same size, and a leading
            // seat may never pass.
            MyApp.PlayHeldSort(seat, 0);
            if (held == 0) {
                assertFalse(leads);
                assertEquals(size, MyApp.GetHandSize(seat));
                passes++;
                continue;
            }
            assertEquals(size - held, MyApp.GetHandSize(seat));
            // The play is the latest slot, the one before it moved up
            assertEquals(seat, MyApp.GetPlayerId(4));
            assertEquals(held, MyApp.GetHeldSize(4));
            assertEquals(leads, MyApp.IsNewRound(4));
            // The previous play moves from slot 4 to slot 5.
            if (last >= 0) assertEquals(last, MyApp.GetPlayerId(5));
            assertEquals(seat, MyApp.GetLastPlayer());
            assertEquals(played += held, MyApp.GetPlayedCards());
            last = seat;
            passes = 0;
        }
        // The loop ends when the last player's hand is empty.
        assertEquals(0, MyApp.GetHandSize(last));
        int left = 0;
        for (int s = 0; s < 4; s++) left += MyApp.GetHandSize(s);
        // Every one of the 108 cards is either still in a hand or has been played.
        assertEquals(108, left + played);
    }

    @Test
    public void picksThePlaysTheHandOffers() {
        Play.start();
        deal(0);
        int[] c = ranks(0);
        int bomb = 0;
        // The biggest bomb is the largest count held of any one rank.
        for (int n : c) bomb = Math.max(bomb, n);
        assertEquals(bomb, MyApp.GetMaxBomb(0));
        // A nuke needs at least two cards of each of ranks 13 and 14.
        assertEquals(c[13] > 1 && c[14] > 1, MyApp.HasNukeType(0));
        // Each size up to the menu's maximum picks that play, one more finds none
        int[][] lists = {{1, MyApp.GetMaxChain(0), 5}, {3, MyApp.GetMaxPairs(0), 2},
                {5, MyApp.GetMaxTrios(0), 2}, {7, MyApp.GetMaxBoats(0), 2}, {8, bomb, 4}};
        for (int[] list : lists)
            for (int n = list[2]; n <= list[1] + 1; n++) pick(list[0], n, n - list[2], n <= list[1]);
        pick(0, 0, 0, true);
        pick(2, 0, 0, MyApp.GetMaxPairs(0) > 0);
        pick(4, 0, 0, MyApp.GetMaxTrios(0) > 0);
        pick(6, 0, 0, MyApp.GetMaxBoats(0) > 0);
        pick(9, 0, 0, MyApp.HasNukeType(0));
        // The lowest and the highest card make no play
        MyApp.HoldAllCards(0, false);
        MyApp.FlipHeldSort(0, 0);
        MyApp.FlipHeldSort(0, 26);
        assertEquals(1 | 1 << 26, MyApp.GetPlayerPlan(0));
        // Type 10 marks held cards that form no play; a single card left alone is type 0.
        assertEquals(10, MyApp.GetHeldType(0));
        assertFalse(MyApp.CanPlayBeat(0));
        MyApp.FlipHeldSort(0, 26);
        assertEquals(0, MyApp.GetHeldType(0));
        assertTrue(MyApp.CanPlayBeat(0));
    }

    static void pick(int type, int n, int item, boolean has) {
        int order = MyApp.GetPickItem(type, n);
        // The order fits in 16 bits, and its low four bits give the rank, with 15 meaning nothing
        // was found.
        assertTrue(order >= 0 && order < 65536);
        assertEquals(has, (order & 15) < 15);
        MyApp.PickPlayerCards(0, order);
        // When there is no play, PickPlayerCards holds nothing.
        if (!has) {
            assertEquals(0, MyApp.GetHeldSize(0));
            return;
        }
        assertEquals(type, MyApp.GetHeldType(0));
        assertEquals(item, MyApp.GetHeldItem(0));
        assertEquals(order & 15, MyApp.GetHeldRank(0));
        assertTrue(MyApp.CanPlayBeat(0));
    }

    @Test
    public void beatsByTheRules() {
        Play.start();
        // Seat 0 with four of a rank, me at seat 1 with five of a lower and four of a higher one
        int a, lo, hi;
        // Ranks are scanned upward. lo is a rank where seat 1 holds at least five; a is the first
        // later rank where seat 0 holds four or more; hi is a rank after a where seat 1 holds at
        // least four. This gives lo < a < hi, and the deal repeats until all three exist.
        do {
            deal(1);
            int[] c0 = ranks(0), c1 = ranks(1);
            a = lo = hi = -1;
            for (int r = 0; r < 13; r++)
                if (a < 0 && lo >= 0 && c0[r] >= 4) a = r;
                else if (a < 0 && c1[r] >= 5) lo = r;
                else if (a >= 0 && c1[r] >= 4) hi = r;
        } while (hi < 0);
        // In seat 1's rank-sorted hand, index 0 is its lowest rank and index 26 its highest.
        int low = MyApp.GetCardRank(1, 0), high = MyApp.GetCardRank(1, 26), solo = -1;
        // Takes the last card of seat 0 that ranks strictly between seat 1's lowest and highest
        // and is not rank a. Seat 1 can then beat it with some card, but not with its lowest, and
        // seat 0's four of rank a stay whole.
        for (int j = 0; j < 27; j++)
            if (MyApp.GetCardRank(0, j) > low && MyApp.GetCardRank(0, j) < high && MyApp.GetCardRank(0, j) != a) solo = j;
        int rank = MyApp.GetCardRank(0, solo);
        MyApp.FlipHeldSort(0, solo);
        MyApp.PlayHeldSort(0, 0);
        assertFalse(MyApp.IsLastPlayer(1));
        // The same type, higher and lower
        MyApp.PickPlayerCards(1, MyApp.GetPickItem(0, 0));
        assertTrue(MyApp.GetHeldRank(1) > rank && MyApp.CanPlayBeat(1));
        MyApp.HoldAllCards(1, false);
        MyApp.FlipHeldSort(1, 0);
        assertFalse(MyApp.CanPlayBeat(1));
        // No pair follows a solo; any bomb does
        assertEquals(15, MyApp.GetPickItem(2, 0) & 15);
        // Type 8 of size 4 holds a bomb of four.
        MyApp.PickPlayerCards(1, MyApp.GetPickItem(8, 4));
        assertTrue(MyApp.CanPlayBeat(1));
        // Against seat 0's bomb of four, as many cards go by rank, more win
        hold(0, a, -1, 4);
        MyApp.PlayHeldSort(0, 0);
        assertEquals(8, MyApp.GetHeldType(4));
        // Each row is a rank, a count and whether it should beat. Four of hi beats four of a by
        // rank; four of lo loses; five of lo wins by count.
        int[][] bombs = {{hi, 4, 1}, {lo, 4, 0}, {lo, 5, 1}};
        for (int[] bomb : bombs) {
            MyApp.HoldAllCards(1, false);
            hold(1, bomb[0], -1, bomb[1]);
            assertEquals(bomb[2] == 1, MyApp.CanPlayBeat(1));
        }
    }

    @Test
    public void namesPlaysAndHistory() {
        MyApp app = Play.start();
        deal(0);
        // Before any play, slot 4 describes itself as an empty hand.
        assertEquals(app.getString(R.string.empty_hand), app.describeHeldCards(4, false, true));
        // Deals until a seat holds a chain of five of one suit
        for (int tries = 0; ; tries++) {
            assertTrue(tries < 200);
            deal(0);
            for (int s = 0; s < 4; s++)
                for (int suit = 0; suit < 4; suit++)
                    for (int top = 4; top < 12; top++) {
                        // r climbs from top - 4 for as long as the seat holds that card. Getting
                        // past top means all five ranks, top - 4 to top, are present in the suit.
                        int r = top - 4;
                        while (r <= top && hasCard(s, r, suit)) r++;
                        if (r <= top) continue;
                        for (r = top - 4; r <= top; r++) hold(s, r, suit, 1);
                        // The plain form is the chain label, the count 5 and an HTML magenta tag
                        // for a straight flush. With the first argument true, the tag takes the
                        // ^#ff00ff form checked next.
                        String name = app.getString(R.string.list_chain) + 5 + " <font color='#FF00FF'>("
                                + app.getString(R.string.straight_flush) + ")</font>";
                        assertEquals(name, app.describeHeldCards(s, false, true));
                        assertTrue(app.describeHeldCards(s, true, true).endsWith(" ^#ff00ff("
                                + app.getString(R.string.straight_flush) + ")"));
                        MyApp.PlayHeldSort(s, 0);
                        assertEquals(name, app.describeHeldCards(4, false, true));
                        assertTrue(app.describeRankLabel(4, false).contains(app.getString(R.string.max_rank)));
                        assertEquals(GameUi.rankLabels[top], app.describeHeldRank(4, false));
                        // With nothing held, a hand names the last player
                        assertEquals(app.getString(R.string.last_player) + ": "
                                        + GameUi.playerNames[GameUi.getFaceIndex(s)],
                                app.describeHeldCards((s + 1) % 4, false, true));
                        return;
                    }
        }
    }

    static boolean hasCard(int seat, int rank, int suit) {
        for (int j = 0; j < MyApp.GetHandSize(seat); j++)
            if (MyApp.GetCardRank(seat, j) == rank && MyApp.GetCardSuit(seat, j) == suit) return true;
        return false;
    }

    @Test
    public void sortsByEachIndexAndKeepsTheMode() {
        MyApp app = Play.start();
        deal(0);
        // Card 0 is held so the test can check that the held bit follows it through each sort.
        MyApp.FlipHeldSort(0, 0);
        int heldRank = MyApp.GetCardRank(0, 0), heldSuit = MyApp.GetCardSuit(0, 0);
        int[] c = ranks(0);
        for (int index = 0; index < 4; index++) {
            MyApp.SetSortIndex(0, index);
            assertEquals(27, MyApp.SortPlayerCards(0));
            int[] keys = new int[27];
            for (int j = 0; j < 27; j++) {
                int rank = MyApp.GetCardRank(0, j), suit = MyApp.GetCardSuit(0, j);
                // Index 0 sorts by rank, index 2 by count of the rank with the most-held ranks
                // first (hence the negation), and index 3 by suit. Index 1 gets no key and is
                // checked only after the loop.
                keys[j] = index == 0 ? rank : index == 2 ? -c[rank] : index == 3 ? suit : 0;
                if (j > 0) assertTrue(keys[j - 1] <= keys[j]);
                // The held flag travels with its card
                if ((MyApp.GetPlayerPlan(0) >> j & 1) != 0)
                    assertTrue(rank == heldRank && suit == heldSuit);
            }
            // The flip reverses the order
            MyApp.SetSortIndex(0, 4);
            MyApp.SortPlayerCards(0);
            assertTrue(MyApp.IsFlipSort(0));
            for (int j = 0; j < 27; j++)
                if (index != 1) assertEquals(keys[26 - j], index == 0 ? MyApp.GetCardRank(0, j)
                        : index == 2 ? -c[MyApp.GetCardRank(0, j)] : MyApp.GetCardSuit(0, j));
            MyApp.SetSortIndex(0, 4);
        }
        // The type order starts with the strongest kind
        MyApp.SetSortIndex(0, 1);
        MyApp.SortPlayerCards(0);
        int first = MyApp.GetCardRank(0, 0);
        // The type order puts nuke ranks (above 12) first when the hand has a nuke, and otherwise
        // a rank held four or more times.
        assertTrue(MyApp.HasNukeType(0) ? first > 12 : c[first] == MyApp.GetMaxBomb(0) || c[first] > 3);
        // The sort mode goes through the preferences, in my flag bits 3 to 5
        MyApp.SetSortIndex(0, 4);
        GameUi.savePreferences(app, AppState.prefs);
        // Index 1 with the flip on is stored as mode 5, so the flip adds 4 to the index.
        assertEquals(5, (GameUi.playerFlags[0] & GameUi.PLAYER_SORT_MASK) >> GameUi.PLAYER_SORT_SHIFT);
        // Clearing the mode means the values checked below can only have come from
        // loadPreferences.
        MyApp.SetSortMode(0, 0);
        GameUi.loadPreferences(AppState.prefs);
        assertEquals(1, MyApp.GetSortIndex(0));
        assertTrue(MyApp.IsFlipSort(0));
        assertEquals(5, MyApp.GetSortMode(0));
    }
}
