package app.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;

import androidx.lifecycle.Lifecycle;

import brabelio.pokerrunsfast.MyApp;
import brabelio.pokerrunsfast.R;

import app.base.Globals;
import app.base.PlayState;
import core.state.AppState;
import core.state.Screen;

/**
 * The game loop: re-posted on its handler while the activity is started, it answers touches,
 * steps the game through its stages and draws the table into one bitmap on the image view.
 */
public class StartupTask implements Runnable {
    // Each onStart makes a new task; only the newest one keeps looping
    public static int generation = 0;
    // The song that plays, from songResIds
    public static int songIndex = 0;
    // Words of the boxes of areas 5 to 14
    public static final int[] boxWords = {
            R.string.game_history, R.string.text_settings, R.string.text_hold, R.string.button_sort,
            R.string.button_pick, R.string.talk_a002, R.string.text_play, R.string.auto_pick,
            R.string.text_next, R.string.text_play
    };
    private final MyApp app;
    private final ImageView imageView;
    private final Handler handler;
    /**
     * Taking the next number makes every older task stale; its next run returns without
     * re-posting.
     */
    private final int myGeneration = ++generation;
    private final Canvas canvas;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // My held cards as last seen, so a note shows only when they change
    private int lastPlan = -1;
    // The touch hit an area that acted, so it does not also flip a card
    private boolean areaTouched, bannersLoaded;

    public StartupTask(MyApp app, ImageView imageView, Handler handler) {
        this.app = app;
        this.imageView = imageView;
        this.handler = handler;
        // One bitmap of the real screen size, drawn into on every tick; the image view shows it.
        final Bitmap bitmap = Bitmap.createBitmap(Screen.screenSize.x, Screen.screenSize.y, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        imageView.setImageBitmap(bitmap);
        // Three is the stroke width the turn marker restores after pulsing.
        paint.setStrokeWidth(3.0f);
        // Both rows start centred; a drag moves the slider away from the middle
        if (AppState.sliderX == 0)
            AppState.sliderX = AppState.slider2X = (AppState.leftEdge + AppState.rightEdge) / 2;
        // The two buttons are the menus' anchors and open them too
        app.sortButton.setOnClickListener(view -> app.showSortMenu());
        app.pickButton.setOnClickListener(view -> app.showPickMenu());
    }

    @Override
    public void run() {
        // A newer task or a stopped activity ends this loop
        if (myGeneration != generation
                || !app.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) return;
        // Every timing read in this tick uses this one value.
        Globals.nowMillis = SystemClock.uptimeMillis();
        handleTouches();
        step();
        draw();
        // About 20 ticks a second. The delay counts from the end of the work, so a slow tick
        // stretches the period.
        handler.postDelayed(this, 50L);
    }

    private void handleTouches() {
        // 16 means no area is pending; areas run 0 to 15.
        final int area = GameUi.touchedArea;
        if (area < 16) {
            GameUi.touchedArea = 16;
            // Kept until the finger lifts, so the same touch does not also flip a card.
            areaTouched = touchArea(area);
        }
        // A double tap outside the play edges plays, like area 11
        if (AppState.doubleTap) {
            AppState.doubleTap = false;
            touchArea(11);
        }
        // The finger is up: a tap that hit no area flips the card of my hand under it
        if (AppState.downX >= 0 && !AppState.dragging) {
            // Only a lift that did not move and hit no acting area flips a card.
            if (!AppState.moved && !areaTouched) flipCard(AppState.downX, AppState.downY);
            areaTouched = false;
            // -1 marks no pending lift, so this runs once per touch.
            AppState.downX = -1;
        }
    }

    // Answers a touch of an area; returns whether it acted
    private boolean touchArea(int area) {
        final int me = GameUi.mePlayer;
        switch (area) {
            case 0:
            case 1:
            case 2:
            case 3:
                Globals.selectedPlayer = area;
                GameUi.showPlayerDialog(app, area);
                return true;
            case 4:
                GameUi.showPageInfoDialog(app);
                return true;
            case 5:
                GameUi.showHistoryDialog(app);
                return true;
            case 6:
                GameUi.showSettingsDialog(app);
                return true;
            case 7:
                app.showHoldMenu();
                return true;
            case 8:
                app.showSortMenu();
                return true;
            case 9:
                app.showPickMenu();
                return true;
            case 13:
                // The next game starts only from stage 5, after a game is over.
                if (GameUi.activeState != 5) return false;
                // The next game: a new deck, dealt again
                GameUi.resetGame();
                GameUi.hideStatus(-1);
                GameUi.roundState = 0;
                Screen.shownCard = 0;
                // Dealing starts again from card 0.
                GameUi.activeState = 1;
                return true;
            case 15:
                // The felt never acts, so a tap on it can flip a card.
                return false;
        }
        // Areas 10, 11, 12 and 14 act on my turn only
        if (GameUi.activeState != 4) return false;
        if (area == 12) GameUi.startAutoPick(me);
        else if (area == 10) {
            // I may pass unless I lead freely
            if (MyApp.GetLastPlayer() >= 0 && !MyApp.IsLastPlayer(me)) {
                MyApp.HoldAllCards(me, false);
                act(me);
            }
        } else if (MyApp.CanPlayBeat(me)) act(me);
        else {
            GameUi.showStatus(me, app.getString(R.string.invalid_type), false);
            MyApp.playSoundEffect(6);
        }
        // A refused play still counts as acting, so the tap flips no card.
        return true;
    }

    // Left end of a row of my hand: the slider moves it away from the play edges' middle
    private static int rowX(int row) {
        // With edges 100 and 900 the middle is 500: a slider at 500 puts the row at x 100, one at
        // 420 at x 180.
        return AppState.leftEdge + (AppState.leftEdge + AppState.rightEdge) / 2
                - (row == 0 ? AppState.sliderX : AppState.slider2X);
    }

    // Top of a row: the first in the band below zoneBottomY, the second just above the first's
    // raised cards
    private static int rowY(int row) {
        // With cardHeight 160 the second row starts 200 above zoneBottomY, clear of the first
        // row's cards raised by 40.
        return row == 0 ? AppState.zoneBottomY : AppState.zoneBottomY - Screen.cardHeight * 5 / 4;
    }

    private void flipCard(float x, float y) {
        final int me = GameUi.mePlayer;
        // Below zoneBottomY is row 0; above it, down to a quarter card above row 1 (its raised
        // cards), is row 1; anything higher is no row.
        final int row = y > AppState.zoneBottomY ? 0 : y > rowY(1) - Screen.cardHeight / 4 ? 1 : -1;
        final float dx = x - rowX(row);
        // The card on top at x is the last one that starts left of it
        final int col = (int) (dx / Screen.columnWidth), j = row * 14 + col;
        if (row >= 0 && dx >= 0 && col < 14 && dx - col * Screen.columnWidth < Screen.cardWidth
                && j < MyApp.GetHandSize(me)) {
            MyApp.FlipHeldSort(me, j);
            MyApp.playSoundEffect(8);
        }
    }

    private void step() {
        final int me = GameUi.mePlayer, seat = GameUi.currentPlayer;
        switch (GameUi.activeState) {
            case 0:
                MyApp.InitPokerGame(me);
                Screen.shownCard = 0;
                GameUi.activeState = 1;
                break;
            case 1:
                // One card a tick, or the whole deck at once; the first to play gets the first
                do {
                    // shownCard counts dealt cards; seats take turns from firstPlayer, so it gets
                    // cards 0, 4, 8 and so on.
                    final int n = Screen.shownCard++;
                    // A true result ends the deal and hands the first turn to firstPlayer.
                    if (MyApp.DrawOneCard((GameUi.firstPlayer + n) % 4, n)) {
                        GameUi.currentPlayer = GameUi.firstPlayer;
                        GameUi.activeState = 2;
                    }
                } while (GameUi.fastDealing && GameUi.activeState == 1);
                // One sound a tick, even when the whole deck is dealt at once.
                MyApp.playSoundEffect(0);
                break;
            case 2:
                // Stage 2 lasts one tick: the turn is reset, then stage 4 for my seat and 3 for
                // the others.
                GameUi.resetTurnState(false);
                GameUi.activeState = seat == me ? 4 : 3;
                break;
            case 3:
            case 4:
                // Also drives the pulse of the turn marker in draw.
                GameUi.turnCounter++;
                final boolean mine = seat == me;
                // A turn (also one reset by a dialog) starts its pick once
                if (!PlayState.turnStarted) {
                    PlayState.turnStarted = true;
                    GameUi.hideStatus(seat);
                    lastPlan = -1;
                    // The computer seats always pick; my seat picks only while auto picking is on
                    // or kept.
                    if (!mine || GameUi.autoPicking || GameUi.autoPickPrev) GameUi.startAutoPick(seat);
                }
                // My auto play is in force once the player dialog's Close has kept it (autoPickPrev);
                // the bar sets the pace: a higher rank pauses less between actions
                if ((!mine || GameUi.autoPickPrev) && MyApp.IsAutoReady(seat) && Globals.nowMillis
                        - GameUi.lastActionTime >= 40L * (31 - GameUi.getMyRank()) + 200L)
                    act(seat);
                else if (mine && MyApp.GetPlayerPlan(me) != lastPlan) {
                    // The plan is the bit mask of my held cards; lastPlan of -1 forces a note on
                    // the turn's first tick.
                    lastPlan = MyApp.GetPlayerPlan(me);
                    // What my held cards form, or whose play is to beat
                    if (GameUi.promptNotes) GameUi.showStatus(me, plain(me), false);
                }
                break;
        }
        // Stages 0 and 1 have no banners or music.
        if (GameUi.activeState < 2) return;
        // Banners once a start, from stage 2 on
        if (!bannersLoaded) {
            bannersLoaded = true;
            // Once for each task, so once for each start of the activity.
            MyApp.loadBanners(app);
        }
        // A player that is there but silent has ended its song: go on with the next
        if (GameUi.musicEffect && MyApp.mediaPlayer != null && !MyApp.isMusicPlaying())
            songIndex = (songIndex + 1) % GameUi.songResIds.length;
        // Called on every tick from stage 2 on with the current song.
        MyApp.playMusic(app, GameUi.songResIds[songIndex]);
    }

    // The name and rank of the slot's play without markup, as the bubbles and speech want it
    private String plain(int slot) {
        return Html.fromHtml(app.describeHeldCards(slot, false, true)).toString()
                + (MyApp.GetHeldType(slot) < 10 ? " " + app.describeHeldRank(slot, false) : "");
    }

    // Plays the seat's held cards, or passes when none are held, then hands the turn on
    private void act(int seat) {
        // Read before PlayHeldSort, which plays the held cards.
        final boolean pass = MyApp.GetHeldSize(seat) == 0;
        final int next = (seat + 1) % 4;
        // The play lands in slot 4, the latest play that draw shows in the middle.
        MyApp.PlayHeldSort(seat, MyApp.GetSortIndex(seat));
        PlayState.turnSteps++;
        // The pass that leaves the table to the last player starts a new round
        GameUi.roundState = pass && MyApp.IsLastPlayer(next) ? 1 : 0;
        // plain(4) names the play just made; a pass shows the round label instead.
        GameUi.showStatus(seat, pass ? GameUi.getRoundLabel() : plain(4),
                GameUi.naggingBots && seat != GameUi.mePlayer);
        MyApp.playSoundEffect(pass ? 2 : 3);
        if (!MyApp.IsGameOver()) {
            GameUi.currentPlayer = next;
            GameUi.activeState = 2;
            return;
        }
        // The seat that played out wins and leads the next game
        GameUi.hideStatus(-1);
        // Scores are settled before the loop below shows pendingScores.
        GameUi.settleScores();
        // A winner's level-up message stays; every other bubble shows the seat's score
        for (int i = 0; i < 4; i++)
            if (GameUi.statusViews[i].getVisibility() != View.VISIBLE)
                GameUi.showStatus(i, String.format(Globals.locale, "%+d", GameUi.pendingScores[i]), false);
        // The winner leads the next game.
        GameUi.firstPlayer = seat;
        GameUi.activeState = 5;
        MyApp.playSoundEffect(9);
    }

    private void draw() {
        final int me = GameUi.mePlayer, w = Screen.screenSize.x, h = Screen.screenSize.y;
        final float small = Screen.cardHeight / 7.0f;
        canvas.drawColor(0xff0b5d1e);
        canvas.save();
        // Everything down to the matching restore is turned 180 degrees about the centre.
        if (AppState.flipped) canvas.rotate(180.0f, w / 2.0f, h / 2.0f);
        // The logo's frames take turns
        canvas.drawBitmap(Screen.cardImages[32 + (int) (Globals.nowMillis / 250L % 4L)], null,
                Screen.touchAreas[4], null);
        // The felt where the plays land
        paint.setColor(0xff084a17);
        canvas.drawRect(Screen.touchAreas[15], paint);
        // My hand in two rows of 14, held cards raised
        paint.setTextAlign(Paint.Align.LEFT);
        final int plan = MyApp.GetPlayerPlan(me);
        // A set plan bit raises that card by a quarter card height.
        for (int j = 0, n = MyApp.GetHandSize(me); j < n; j++)
            drawCard(me, j, rowX(j / 14) + j % 14 * Screen.columnWidth,
                    rowY(j / 14) - ((plan >> j & 1) != 0 ? Screen.cardHeight / 4 : 0));
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < 4; i++) {
            final Rect r = Screen.touchAreas[i];
            final int face = GameUi.getFaceIndex(i);
            paint.setTypeface(Screen.emojiFont);
            paint.setTextSize(Screen.cardHeight / 3.0f);
            // The face index picks both the emoji and the name.
            canvas.drawText(GameUi.faceNames[face], r.centerX(), r.top + Screen.cardHeight * 0.42f, paint);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(small);
            outlined(GameUi.playerNames[face], r.centerX(), r.top + Screen.cardHeight * 0.64f, Color.WHITE);
            outlined(String.valueOf(MyApp.GetHandSize(i)), r.centerX(), r.top + Screen.cardHeight * 0.84f,
                    Color.YELLOW);
        }
        // The turn marker pulses round the seat to play
        if (GameUi.activeState == 3 || GameUi.activeState == 4) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.YELLOW);
            // turnCounter % 10 / 2 runs 0 to 4, so the stroke pulses from 2 to 6 every ten ticks.
            paint.setStrokeWidth(2 + GameUi.turnCounter % 10 / 2);
            canvas.drawRect(Screen.touchAreas[GameUi.currentPlayer], paint);
            paint.setStrokeWidth(3.0f);
        }
        // A word in each box that acts now
        for (int i = 5; i < 15; i++) {
            // && binds tighter than ||: area 13 shows only in stage 5, area 14 only on my turn.
            if (i == 13 && GameUi.activeState != 5 || i == 14 && GameUi.activeState != 4) continue;
            final Rect r = Screen.touchAreas[i];
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0x80ffffff);
            canvas.drawRect(r, paint);
            paint.setStyle(Paint.Style.FILL);
            // Areas 10 to 12 are greyed out while it is not my turn.
            outlined(app.getString(boxWords[i - 5]), r.centerX(), r.centerY() + small / 3, i > 9 && i < 13
                    && GameUi.activeState != 4 ? Color.GRAY : Color.WHITE);
        }
        // The deck lies turned in the middle while it is dealt
        if (GameUi.activeState == 1) {
            // The card back follows the face images.
            final Bitmap deck = Screen.cardImages[GameUi.cardImageCount + 2];
            canvas.save();
            canvas.rotate(90.0f, w / 2.0f, h / 2.0f);
            canvas.drawBitmap(deck, (w - deck.getWidth()) / 2.0f, (h - deck.getHeight()) / 2.0f, null);
            canvas.restore();
            // 108 cards, 27 a seat; the number counts the cards still to deal.
            outlined(String.valueOf(108 - Screen.shownCard), w / 2.0f, h / 2.0f, Color.WHITE);
        }
        // The latest play in the middle, its name above it
        final int k = MyApp.GetHeldSize(4);
        // With play edges 800 apart, cardWidth 100 and 10 cards: 700 / 10 = 70, capped at 60.
        // Max(k, 1) keeps an empty play from dividing by zero.
        final float step = Math.min(Screen.cardWidth * 0.6f,
                (AppState.rightEdge - AppState.leftEdge - Screen.cardWidth) / (float) Math.max(k, 1));
        // The fan is cardWidth + step × (k - 1) wide and centred; with k 0 nothing is drawn.
        final float left = (w - Screen.cardWidth - step * (k - 1)) / 2.0f, top = (h - Screen.cardHeight) / 2.0f;
        paint.setTextAlign(Paint.Align.LEFT);
        for (int j = 0; j < k; j++) drawCard(4, j, left + step * j, top);
        paint.setTextSize(small * 1.4f);
        // The rank label and rank are added only while a play lies on the table.
        caretText(app.describeHeldCards(4, true, true) + (k > 0 ? app.describeRankLabel(4, true)
                + app.describeHeldRank(4, true) : ""), w / 2.0f, top - small);
        // Matches the save before the flip, so each tick starts unrotated.
        canvas.restore();
        // The bitmap changed in place, so the view must redraw.
        imageView.invalidate();
    }

    // Draws a card with its rank label and suit symbol in the suit's colour
    private void drawCard(int slot, int j, float x, float y) {
        final int rank = MyApp.GetCardRank(slot, j), suit = MyApp.GetCardSuit(slot, j);
        // Image index: jokers 0 and 1, plain faces 8..11, then four images a rank from J up
        canvas.drawBitmap(Screen.cardImages[rank > 12 ? rank - 13 : rank < 8 ? 8 + suit : rank * 4 - 20 + suit],
                x, y, null);
        // Jokers take the emoji font and no suit symbol.
        paint.setTypeface(rank > 12 ? Screen.emojiFont : Typeface.DEFAULT_BOLD);
        paint.setTextSize(Screen.cardHeight / 5.0f);
        outlined(GameUi.rankLabels[rank] + (rank < 13 ? GameUi.suitSymbols[suit] : ""), x + 3,
                y + Screen.cardHeight / 5.0f, GameUi.suitColors[suit]);
    }

    // Text with a dark outline, so it reads on light cards and on the table
    private void outlined(String s, float x, float y, int color) {
        // The stroke pass under the fill gives the outline; its width is the paint's current
        // stroke width.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xff202020);
        canvas.drawText(s, x, y, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawText(s, x, y, paint);
    }

    // Text centred at x in caret colour form: ^#rrggbb switches the colour of what follows
    private void caretText(String text, float x, float y) {
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setColor(Color.WHITE);
        // The width is measured without the markers, so the visible text is centred.
        x -= paint.measureText(text.replaceAll("\\^#\\w{6}", "")) / 2;
        // The lookahead keeps each ^# marker at the start of its part.
        for (String part : text.split("(?=\\^#)")) {
            if (part.startsWith("^#")) {
                // Characters 1 to 7 are #rrggbb; the rest is the text in that colour.
                paint.setColor(Color.parseColor(part.substring(1, 8)));
                part = part.substring(8);
            }
            canvas.drawText(part, x, y, paint);
            x += paint.measureText(part);
        }
    }
}
