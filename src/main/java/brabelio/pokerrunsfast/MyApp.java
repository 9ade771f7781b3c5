/*
 * Drives the card table screen: onCreate fills the localized combination names, and onStart
 * measures the screen, scales the card bitmaps, and writes table edges and sixteen touch
 * rectangles into the shared static fields of Screen, AppState and GameUi before starting sound,
 * speech and a startup task. onTouchEvent only records presses, drags, double taps and the first
 * hit rectangle in that shared state for other code to read. The popup menus ask the native engine
 * what the local player can play, send picks and sort choices back through native calls, then
 * re-sort the hand and play an effect. The native methods need the library loaded in the static
 * initializer. Saved state travels under eight string keys, written in onSaveInstanceState and
 * read back in onResume.
 */
package brabelio.pokerrunsfast;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import b.i.b.b_2;

import core.state.AppState;
import core.state.Screen;

import com.amazon.device.ads.AdLayout;
import com.google.android.gms.ads.AdView;

import app.game.BannerAdListener;
import app.game.GameUi;
import app.game.LayoutListener;
import app.game.StartupTask;

import e.a.a.a.X;
import e.a.a.a.Y;
import e.b.b.a.a.c_2;
import e.b.b.a.f.a.FF;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Locale;

/**
 * Main activity of the card game: lays out the table, handles touches and
 * popup menus, plays music, sound effects and speech, shows banner ads and
 * calls the native game engine.<br>
 */
public class MyApp extends AppCompatActivity {
    /**
     * Indexed by the combination type codes 0 to 9 that the pick menu positions and GetPickItem
     * use; describeHeldCards reads it for types that have no count list.
     */
    public String[] typeNames = new String[10];
    /**
     * Count-labelled entries: entry i is the list label followed by i plus a base count (5 for
     * chains, 2 for pairs, trios and boats, 4 for bombs), the same base later passed as level to
     * showListMenu.
     */
    public String[] chainNames = new String[9];
    public String[] pairNames = new String[12];
    public String[] trioNames = new String[8];
    public String[] boatNames = new String[4];
    public String[] bombNames = new String[5];
    /**
     * Anchors for the popups; the hold and sort menus both attach to sortButton.
     */
    public Button sortButton, pickButton;

    public AdLayout adLayout;
    /**
     * Static, so the static helpers below and every lifecycle call reach the same ad view, music
     * player and speech engine.
     */
    public static AdView adView;
    public static MediaPlayer mediaPlayer;
    public static TextToSpeech textToSpeech;

    /**
     * Loads native runtime library into Java-VM.<br>
     */
    static {
        // Runs once when the class is initialized, before any native method can be called; without
        // the library every native call fails with UnsatisfiedLinkError.
        System.loadLibrary("brabelio");
    }

    @Override
    public void onStart() {
        super.onStart();

        // Everything below reads Screen.screenSize and Screen.density, so both must be set before
        // onStart runs.
        GameUi.statusViews[0] = findViewById(R.id.talk_player0);
        GameUi.statusViews[1] = findViewById(R.id.talk_player1);
        GameUi.statusViews[2] = findViewById(R.id.talk_player2);
        GameUi.statusViews[3] = findViewById(R.id.talk_player3);
        //limit talk texts to 40% of screen horizontally
        final int emojiWidth = Screen.screenSize.x * 2 / 5;
        // For a 1920-pixel-wide screen each talk view is capped at 1920 * 2 / 5 = 768 pixels.
        GameUi.statusViews[0].setMaxWidth(emojiWidth);
        GameUi.statusViews[1].setMaxWidth(emojiWidth);
        GameUi.statusViews[2].setMaxWidth(emojiWidth);
        GameUi.statusViews[3].setMaxWidth(emojiWidth);
        //prepare variables for animation
        Screen.cardImages = new Bitmap[GameUi.totalImageCount];
        // Sixteen rectangles: 0 to 3 are the seats, 4 to 15 the fixed table areas that
        // onTouchEvent hit-tests.
        Screen.touchAreas = new Rect[16];
        //prepare all variables needed for drawing after knowing the maximum dimensions of available drawing area
        Screen.emojiFont = Typeface.createFromAsset(getAssets(), "NotoColorEmojiCompat.ttf");
        // The logo size is fixed in density-independent units, so at density 2.0 it is 972 by 164
        // pixels.
        Screen.logoWidth = Math.round(Screen.density * 486.0f);
        Screen.logoHeight = Math.round(Screen.density * 82.0f);
        // Fits a 1540 by 924 design without stretching; for 1920 by 1080, 1920/1540 is about 1.247
        // and 1080/924 about 1.169, so 1.169 is used and the height sets the limit.
        Screen.scale = Math.min(Screen.screenSize.x / 1540.0f, Screen.screenSize.y / 924.0f);
        for (int img = 0; img < GameUi.totalImageCount; img++)
            try {
                // Indices from cardImageCount upward wrap to the start of the file list, so those
                // files are decoded a second time at another size.
                InputStream inputStream =
                        getAssets().open(GameUi.cardImageFiles[img % GameUi.cardImageCount]);
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                // Indices below 32 get 0.90625, the rest below cardImageCount get 2.5, and wrapped
                // indices get 1.75, each times the screen scale; an IOException leaves that slot
                // null.
                final float factor = img < 32 ? 0.90625f :
                        img < GameUi.cardImageCount ? 2.5f : 1.75f;
                Screen.cardImages[img] = Bitmap.createScaledBitmap(bitmap,
                        Math.round(Screen.scale * factor * bitmap.getWidth()),
                        Math.round(Screen.scale * factor * bitmap.getHeight()), true);
                // The decoded original is not needed once the scaled copy exists, so its pixels
                // are freed before the next image is read.
                bitmap.recycle();
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        // Card metrics come from image 3, so every layout value below depends on that asset having
        // loaded.
        Screen.cardWidth = Screen.cardImages[3].getWidth();
        Screen.cardHeight = Screen.cardImages[3].getHeight();
        final int space = Math.round(Screen.scale * 6.0f);
        // Vertical gap between card rows; with a 1080-pixel screen, cards 200 high and space 7,
        // gap is (1080 - 400 - 14) / 3 = 222 and stride 229, which spaces the left-margin areas
        // below.
        final int gap = (Screen.screenSize.y - Screen.cardHeight * 2 - space * 2) / 3, stride = gap + space;
        // Half the height of the middle right-margin area 11; areas 10 and 12 sit one space away
        // from it.
        final int inset = (int) (Screen.cardWidth * 0.7124183f / 2.0f + 0.5f);
        // These edges bound the cursor and both sliders in onTouchEvent; the bottom edge reaches
        // one space past the screen.
        AppState.leftEdge = Screen.cardWidth;
        AppState.rightEdge = Screen.screenSize.x - Screen.cardWidth;
        AppState.topEdge = Screen.logoHeight;
        AppState.bottomEdge = Screen.screenSize.y + space;
        // zoneBottomY is where the bottom card row starts and zoneMidY where the middle zone
        // starts; together they route drags to sliderX or slider2X. With logo height 164 and
        // zoneBottomY 1080 - 200 + 7 = 887, zoneMidY is (164 + 887) * 17 / 40 = 446 in integer
        // arithmetic.
        AppState.zoneBottomY = Screen.screenSize.y - Screen.cardHeight + space;
        AppState.zoneMidY = (AppState.topEdge + AppState.zoneBottomY) * 17 / 40;
        // Thirteen columns share the width left after three card widths; with a 1920 screen and
        // 140-wide cards that is (1920 - 420) / 13 = 115, which makes seatIndex 23.
        Screen.columnWidth = (AppState.rightEdge - AppState.leftEdge - Screen.cardWidth) / 13;
        GameUi.seatIndex = Screen.columnWidth / 5;
        // With the example zones this is (887 - 446) / 7 = 63.
        GameUi.retryCount = (AppState.zoneBottomY - AppState.zoneMidY) / 7;
        Screen.logoX = (Screen.screenSize.x - Screen.logoWidth) / 2;
        //touchable areas of the four seats, counted from the current player
        Screen.touchAreas[GameUi.mePlayer++ % 4] = new Rect(-space,
                AppState.zoneBottomY, Screen.cardWidth - space, AppState.bottomEdge);
        // Each seat rectangle goes to the index after the previous one, so the bottom-left corner
        // belongs to mePlayer and the others follow around the table; with mePlayer 2,
        // bottom-left, bottom-right, top-right and top-left become areas 2, 3, 0 and 1.
        Screen.touchAreas[GameUi.mePlayer++ % 4] = new Rect(
                AppState.rightEdge + space, AppState.zoneBottomY,
                Screen.screenSize.x + space, AppState.bottomEdge);
        Screen.touchAreas[GameUi.mePlayer++ % 4] = new Rect(
                AppState.rightEdge + space, -space,
                Screen.screenSize.x + space, Screen.cardHeight - space);
        Screen.touchAreas[GameUi.mePlayer++ % 4] = new Rect(-space,
                -space, Screen.cardWidth - space,
                Screen.cardHeight - space);
        // The four increments left mePlayer four higher; the modulo brings it back, for example 6
        // back to 2, as long as it started in 0 to 3.
        GameUi.mePlayer %= 4;//wrap player index
        // Areas 4 to 6 split the top strip into the logo itself and the parts to its left and
        // right, within the table edges.
        Screen.touchAreas[4] = new Rect(Screen.logoX, 0,
                Screen.screenSize.x - Screen.logoX, Screen.logoHeight);
        Screen.touchAreas[5] = new Rect(AppState.leftEdge, 0,
                Screen.logoX + space, Screen.logoHeight);
        Screen.touchAreas[6] = new Rect(
                Screen.screenSize.x - Screen.logoX - space, 0,
                AppState.rightEdge, Screen.logoHeight);
        // Areas 7 to 9 are three gap-high strips in the left margin, one stride apart; the lowest
        // ends one space above zoneBottomY.
        Screen.touchAreas[7] = new Rect(0,
                AppState.zoneBottomY - stride * 3,
                AppState.leftEdge - space, AppState.zoneBottomY - stride *
                3 + gap);
        Screen.touchAreas[8] = new Rect(0,
                AppState.zoneBottomY - stride * 2,
                AppState.leftEdge - space, AppState.zoneBottomY - stride *
                2 + gap);
        Screen.touchAreas[9] = new Rect(0,
                AppState.zoneBottomY - stride,
                AppState.leftEdge - space, AppState.zoneBottomY - stride + gap);
        // Areas 10 to 12 stack in the right margin above, across and below a band of 2 * inset
        // around the vertical centre.
        Screen.touchAreas[10] = new Rect(
                AppState.rightEdge + space, Screen.cardHeight,
                Screen.screenSize.x, Screen.screenSize.y / 2 - inset - space);
        Screen.touchAreas[11] = new Rect(
                AppState.rightEdge + space, Screen.screenSize.y / 2 - inset,
                Screen.screenSize.x + space, Screen.screenSize.y / 2 + inset);
        Screen.touchAreas[12] = new Rect(
                AppState.rightEdge + space, Screen.screenSize.y / 2 + inset +
                space, Screen.screenSize.x, AppState.zoneBottomY - space);
        // Area 13 is three quarters of the logo width wide and one logo height tall, at the bottom
        // centre.
        Screen.touchAreas[13] = new Rect(
                Screen.screenSize.x / 2 - Screen.logoWidth * 9 / 24,
                Screen.screenSize.y - Screen.logoHeight,
                Screen.screenSize.x / 2 + Screen.logoWidth * 9 / 24, Screen.screenSize.y);
        // Area 14 lies wholly inside area 13, with half its width and height and the same bottom
        // centre. onTouchEvent keeps the lowest matching index, so a touch here reports 13 except
        // in game stage 4, where 13 is skipped.
        Screen.touchAreas[14] = new Rect(
                Screen.screenSize.x / 2 - Screen.logoWidth * 9 / 48,
                Screen.screenSize.y - Screen.logoHeight / 2, Screen.screenSize.x / 2 +
                Screen.logoWidth * 9 / 48, Screen.screenSize.y);
        // Image index cardImageCount wraps to file 0, so this is the first file in cardImageFiles
        // at its second size.
        final int increaseWidth = Screen.cardImages[GameUi.cardImageCount].getWidth() / 2;
        final int increaseHeight = Screen.cardImages[GameUi.cardImageCount].getHeight() / 2;
        //centered area with width and height swapped
        Screen.touchAreas[15] = new Rect(Screen.screenSize.x / 2 -
                increaseHeight, Screen.screenSize.y / 2 - increaseWidth,
                Screen.screenSize.x / 2 + increaseHeight, Screen.screenSize.y / 2 + increaseWidth);
        // AppState.resources must already be set here, since every lookup goes through it.
        GameUi.faceNames = AppState.resources.getStringArray(R.array.array_face);
        GameUi.playerNames = AppState.resources.getStringArray(R.array.array_name);
        GameUi.playerAges = AppState.resources.getStringArray(R.array.array_age);
        GameUi.playerIntros = AppState.resources.getStringArray(R.array.array_intro);
        GameUi.levelTitles = AppState.resources.getStringArray(R.array.array_title);
        GameUi.levelThresholds = AppState.resources.getIntArray(R.array.array_score);
        //init native sound
        InitSound(AppState.sampleRate, AppState.framesPerBuffer);
        LoadSounds(AppState.resources.getAssets());//load sound effects
        //start Android Text-To-Speech and queue a blank text
        if (textToSpeech != null) textToSpeech.shutdown();//turn the previous start's TTS engine off
        // The listener runs once the engine has finished initializing; only then is the default
        // locale applied, and on ERROR the engine keeps its own language.
        textToSpeech = new TextToSpeech(this, status -> {
            if (status != TextToSpeech.ERROR) textToSpeech.setLanguage(Locale.getDefault());
        });
        // This runs before loadPreferences below, so it follows the text2Speech value GameUi
        // already holds; speak does nothing when speech is off.
        speak(" ", TextToSpeech.QUEUE_ADD);
        sortButton = findViewById(R.id.button_sort);
        pickButton = findViewById(R.id.button_pick);
        GameUi.loadPreferences(AppState.prefs);
        //first start: take the start time and derive a value from the clock
        if (AppState.startTime < 0) {
            // elapsedRealtime is never negative, so firstPlayer lands in 0 to 3; at 123457 ms it
            // is 1. After startTime is set, later starts skip this block.
            AppState.startTime = SystemClock.elapsedRealtime();
            GameUi.firstPlayer = (int) (AppState.startTime % 4L);
        }
        GameUi.resetTurnState(true);
        ImageView imageView = findViewById(R.id.image_view);
        // A Handler made on the main thread posts to that thread's queue, so even with zero delay
        // StartupTask runs only after onStart returns; the task also receives the handler.
        Handler handler = new Handler();
        handler.postDelayed(new StartupTask(this, imageView, handler), 0);

        X.b.c.a(false);
        Y amazonConfig = X.b;
        amazonConfig.b.d("testingEnabled", false);
        amazonConfig.c.a("Test mode", false);
        // An IllegalArgumentException from this block is logged, and startup continues with the ad
        // view lookups.
        try {
            String appKey = getString(R.string.app_key);
            X.b.a.d.a(appKey);
        } catch (IllegalArgumentException e) {
            Log.e("poker_log", "IllegalArgumentException thrown: " + e.toString());
        }
        adLayout = findViewById(R.id.ad_layout);
        String adId = getString(R.string.app_id);
        FF.a().a(this, adId, null);
        adView = findViewById(R.id.ad_view);
    }

    @Override
    public void onStop() {
        // Speech and music are static and would outlive the hidden screen; clearing mediaPlayer
        // lets playMusic create a new player later.
        stopSpeech();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        adLayout.d();
        adView.a();
        super.onStop();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent motionEvent) {
        final float motionX = motionEvent.getX();
        final float motionY = motionEvent.getY();
        switch (motionEvent.getActionMasked()) {
            // A release at least 10 pixels from the press on either axis counts as a drag; a
            // shorter one clears moved.
            case MotionEvent.ACTION_UP:
                AppState.dragging = false;
                // Deltas are press minus release, so the cursor moves opposite to the finger: a
                // press at x 500 and a release at 380 give deltaX 120 and move cursorX 120 to the
                // right.
                AppState.deltaX = AppState.downX - motionX;
                AppState.deltaY = AppState.downY - motionY;
                if (Math.abs(AppState.deltaX) >= 10.0f || Math.abs(AppState.deltaY) >= 10.0f) {
                    // moved is set only when the release point lies strictly inside the table
                    // edges; otherwise it stays false from ACTION_DOWN.
                    if (AppState.leftEdge < motionX && AppState.topEdge < motionY &&
                            motionX < AppState.rightEdge && motionY < AppState.bottomEdge)
                        AppState.moved = true;
                    AppState.cursorX += AppState.deltaX;
                    AppState.cursorY += AppState.deltaY;
                    if (AppState.cursorX < AppState.leftEdge) AppState.cursorX = AppState.leftEdge;
                    if (AppState.cursorX > AppState.rightEdge)
                        AppState.cursorX = AppState.rightEdge;
                    if (AppState.cursorY < AppState.topEdge) AppState.cursorY = AppState.topEdge;
                    if (AppState.cursorY > AppState.bottomEdge)
                        AppState.cursorY = AppState.bottomEdge;
                    // The release row decides which slider moves. lowerX and midX are refreshed
                    // only by a press in the matching zone, so a drag that began in another zone
                    // measures from an earlier value. With lowerX 500, a release at 380 and
                    // sliderX 600, sliderX becomes 720 unless rightEdge is smaller.
                    if (motionY > AppState.zoneBottomY) {
                        AppState.sliderX += AppState.lowerX - motionX;
                        if (AppState.sliderX < AppState.leftEdge)
                            AppState.sliderX = AppState.leftEdge;
                        if (AppState.sliderX > AppState.rightEdge)
                            AppState.sliderX = AppState.rightEdge;
                        AppState.lowerX = motionX;
                    } else
                        if (motionY > AppState.zoneMidY) {
                        AppState.slider2X += AppState.midX - motionX;
                        if (AppState.slider2X < AppState.leftEdge)
                            AppState.slider2X = AppState.leftEdge;
                        if (AppState.slider2X > AppState.rightEdge)
                            AppState.slider2X = AppState.rightEdge;
                        AppState.midX = motionX;
                    }
                } else AppState.moved = false;
                break;
            case MotionEvent.ACTION_DOWN:
                // Presses alternate between filling firstTapMs and secondTapMs; tapCount goes 0,
                // 1, then wraps from 2 back to 0, so each pair of presses is compared.
                if (AppState.tapCount == 0) AppState.firstTapMs = System.currentTimeMillis();
                if (AppState.tapCount == 1) AppState.secondTapMs = System.currentTimeMillis();
                AppState.tapCount++;
                if (AppState.tapCount > 1) AppState.tapCount = 0;//don't count triple taps
                AppState.dragging = true;
                AppState.moved = false;
                AppState.downX = motionX;
                AppState.downY = motionY;
                // Stores the press x for the slider of this zone, which ACTION_UP reads.
                if (motionY > AppState.zoneBottomY) AppState.lowerX = motionX;
                else if (motionY > AppState.zoneMidY) AppState.midX = motionX;
                //double tap
                if (Math.abs(AppState.secondTapMs - AppState.firstTapMs) < 400L) {
                    AppState.dragging = false;
                    AppState.doubleTap = true;
                    if (AppState.leftEdge < motionX && AppState.topEdge < motionY &&
                            motionX < AppState.rightEdge && motionY < AppState.bottomEdge) {
                        AppState.flipped = !AppState.flipped;
                        AppState.doubleTap = false;
                    }
                    // The cursor jumps to the tap point, and in the lower or middle zone the
                    // matching slider follows it.
                    AppState.cursorX = Math.round(motionX);
                    AppState.cursorY = Math.round(motionY);
                    if (AppState.cursorY > AppState.zoneBottomY) AppState.sliderX = AppState.cursorX;
                    else
                        if (AppState.cursorY > AppState.zoneMidY) AppState.slider2X = AppState.cursorX;
                    AppState.secondTapMs = 0;
                    AppState.firstTapMs = 0;
                    AppState.tapCount = 0;
                }
                // touchedArea equal to the number of areas, 16, means no area was hit. Otherwise it
                // holds the lowest matching index, and the bounds are exclusive on all sides.
                GameUi.touchedArea = Screen.touchAreas.length;//not touched
                for (int i = 0; i < Screen.touchAreas.length; i++)//identify the first touched area
                {//area 13 is ignored in game stage 4
                    if ((Screen.touchAreas[i].left < motionX && Screen.touchAreas[i].top < motionY &&
                                    motionX < Screen.touchAreas[i].right &&
                                    motionY < Screen.touchAreas[i].bottom) &&
                            (GameUi.activeState != 4 || i != 13)) {
                        GameUi.touchedArea = i;
                        break;
                    }
                }
                break;
        }
        // Every event is reported as handled; moves and cancels pass through the switch without
        // changing state.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Preferences load first, so the bundle values below, when present, are applied last.
        GameUi.loadPreferences(AppState.prefs);//restore values
        // Reads the same keys onSaveInstanceState writes; when savedState is null, only
        // preferences are restored.
        if (null != AppState.savedState) {
            AppState.startTime = AppState.savedState.getLong("STATE_START_TIME");
            AppState.totalTime = AppState.savedState.getLong("STATE_TOTAL_TIME");
            Screen.shownCard = AppState.savedState.getInt("STATE_CARD_SHOWN");
            GameUi.activeState = AppState.savedState.getInt("STATE_GAME_STAGE");
            GameUi.roundState = AppState.savedState.getInt("STATE_LAST_ACTION");
            GameUi.mePlayer = AppState.savedState.getInt("STATE_THIS_PLAYER");
            GameUi.currentPlayer = AppState.savedState.getInt("STATE_NEXT_PLAYER");
            GameUi.firstPlayer = AppState.savedState.getInt("STATE_LAST_PLAYER");
        }
    }

    @Override
    public void onPause() {
        GameUi.savePreferences(this, AppState.prefs);//save preferences
        if (adView != null) adView.b();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Key strings must match onResume exactly; a mismatched key makes getLong or getInt return
        // its default of zero.
        outState.putLong("STATE_START_TIME", AppState.startTime);
        outState.putLong("STATE_TOTAL_TIME", AppState.totalTime);
        outState.putInt("STATE_CARD_SHOWN", Screen.shownCard);
        outState.putInt("STATE_GAME_STAGE", GameUi.activeState);
        outState.putInt("STATE_LAST_ACTION", GameUi.roundState);
        outState.putInt("STATE_THIS_PLAYER", GameUi.mePlayer);
        outState.putInt("STATE_NEXT_PLAYER", GameUi.currentPlayer);
        outState.putInt("STATE_LAST_PLAYER", GameUi.firstPlayer);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // super is not called; after effect 11 plays and preferences are saved, AppState.exit
        // handles leaving.
        playSoundEffect(11);
        GameUi.savePreferences(this, AppState.prefs);
        AppState.exit(this);
    }

    @Override
    public void onDestroy() {
        // onStart also shuts down a leftover engine, so each start replaces the engine rather than
        // adding one.
        if (textToSpeech != null) textToSpeech.shutdown();//turn TTS engine off
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        b_2.a(new b.i.a.a_2(this));
        // Runs before the name arrays are filled; savedInstanceState is null on a fresh launch.
        Screen.loadState(this, savedInstanceState);
        AppState.version = "V1.0.4 " + AppState.dateFormat.format(new Date(1545139049139L));
        typeNames[0] = getString(R.string.menu_solo);//specify poker types
        typeNames[1] = getString(R.string.menu_chain);
        typeNames[2] = getString(R.string.menu_pair);
        typeNames[3] = getString(R.string.menu_pairs);
        typeNames[4] = getString(R.string.menu_trio);
        typeNames[5] = getString(R.string.menu_trios);
        typeNames[6] = getString(R.string.menu_boat);
        typeNames[7] = getString(R.string.menu_boats);
        typeNames[8] = getString(R.string.menu_bomb);
        typeNames[9] = getString(R.string.menu_nuke);
        // With base 5, chainNames[0] ends in 5 and chainNames[8] ends in 13.
        for (int i = 0; i < chainNames.length; i++)//specify chain items
            chainNames[i] = getString(R.string.list_chain) + (i + 5);
        for (int i = 0; i < pairNames.length; i++)//specify pair items
            pairNames[i] = getString(R.string.list_pair) + (i + 2);
        for (int i = 0; i < trioNames.length; i++)//specify trio items
            trioNames[i] = getString(R.string.list_trio) + (i + 2);
        for (int i = 0; i < boatNames.length; i++)//specify boat items
            boatNames[i] = getString(R.string.list_boat) + (i + 2);
        // Bomb entries run from 4 to 8, matching level 4 for the bomb list in showPickMenu.
        for (int i = 0; i < bombNames.length; i++)//specify bomb items
            bombNames[i] = getString(R.string.list_bomb) + (i + 4);
    }

    public void showHoldMenu() {
        // All three popup builders call resetRound(false) before building their menu.
        GameUi.resetRound(false);
        PopupMenu popupMenu = new PopupMenu(this, sortButton);
        popupMenu.inflate(R.menu.menu_hold);
        popupMenu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.all_down:
                    HoldAllCards(GameUi.mePlayer, false);
                    break;
                case R.id.all_up:
                    HoldAllCards(GameUi.mePlayer, true);
                    break;
                case R.id.auto_pick:
                    GameUi.startAutoPick(GameUi.mePlayer);
                    break;
                // Rank minus and plus do nothing of their own, but still fall through to re-sort
                // the hand and play effect 13.
                case R.id.rank_minus:
                case R.id.rank_plus:
                    break;
                default:
                    return false;
            }
            SortPlayerCards(GameUi.mePlayer);
            playSoundEffect(13);
            return true;
        });
        AppState.show(this, popupMenu);
    }

    public void showPickMenu() {
        GameUi.resetRound(false);
        PopupMenu popupMenu = new PopupMenu(this, pickButton);
        popupMenu.inflate(R.menu.menu_pick);
        Menu menu = popupMenu.getMenu();
        // Items are read by position, so menu_pick must keep its ten entries in typeNames order.
        // Each entry is enabled only when the hand can form its smallest instance: one card, a
        // chain of 5, one or two pairs, trios or boats, a bomb of 4, or the nuke type.
        MenuItem solo = menu.getItem(0);
        solo.setEnabled(GetHandSize(GameUi.mePlayer) >= 1);
        // The maxima are read once when the menu opens; the listener captures them and passes them
        // to showListMenu as maxCount.
        int max_chain = GetMaxChain(GameUi.mePlayer);
        MenuItem chain = menu.getItem(1);
        chain.setEnabled(max_chain >= 5);
        int max_pairs = GetMaxPairs(GameUi.mePlayer);
        MenuItem pair = menu.getItem(2);
        pair.setEnabled(max_pairs >= 1);
        MenuItem pairs = menu.getItem(3);
        pairs.setEnabled(max_pairs >= 2);
        int max_trios = GetMaxTrios(GameUi.mePlayer);
        MenuItem trio = menu.getItem(4);
        trio.setEnabled(max_trios >= 1);
        MenuItem trios = menu.getItem(5);
        trios.setEnabled(max_trios >= 2);
        int max_boats = GetMaxBoats(GameUi.mePlayer);
        MenuItem boat = menu.getItem(6);
        boat.setEnabled(max_boats >= 1);
        MenuItem boats = menu.getItem(7);
        boats.setEnabled(max_boats >= 2);
        int max_bomb = GetMaxBomb(GameUi.mePlayer);
        MenuItem bomb = menu.getItem(8);
        bomb.setEnabled(max_bomb >= 4);
        MenuItem nuke = menu.getItem(9);
        nuke.setEnabled(HasNukeType(GameUi.mePlayer));
        // Single-size types pick at once with GetPickItem(type, 0). Multi-size types open a second
        // list and return early, so sorting and effect 15 follow only direct picks, while list
        // picks sort and play effect 1 in onPickMenuItem.
        popupMenu.setOnMenuItemClickListener(item -> {
            popupMenu.dismiss();
            int suggestion;
            switch (item.getItemId()) {
                case R.id.menu_solo:
                    suggestion = GetPickItem(0, 0);
                    PickPlayerCards(GameUi.mePlayer, suggestion);
                    break;
                case R.id.menu_chain:
                    // Passes the type index from typeNames and the smallest count, which is also
                    // the base used in the list names.
                    showListMenu(chainNames, R.drawable.ic_pick_chain1,
                            max_chain, 1, 5);
                    return true;
                case R.id.menu_pair:
                    suggestion = GetPickItem(2, 0);
                    PickPlayerCards(GameUi.mePlayer, suggestion);
                    break;
                case R.id.menu_pairs:
                    showListMenu(pairNames, R.drawable.ic_pick_pair1,
                            max_pairs, 3, 2);
                    return true;
                case R.id.menu_trio:
                    suggestion = GetPickItem(4, 0);
                    PickPlayerCards(GameUi.mePlayer, suggestion);
                    break;
                case R.id.menu_trios:
                    showListMenu(trioNames, R.drawable.ic_pick_trio1,
                            max_trios, 5, 2);
                    return true;
                case R.id.menu_boat:
                    suggestion = GetPickItem(6, 0);
                    PickPlayerCards(GameUi.mePlayer, suggestion);
                    break;
                case R.id.menu_boats:
                    showListMenu(boatNames, R.drawable.ic_pick_boat1,
                            max_boats, 7, 2);
                    return true;
                case R.id.menu_bomb:
                    showListMenu(bombNames, R.drawable.ic_pick_bomb1,
                            max_bomb, 8, 4);
                    return true;
                case R.id.menu_nuke:
                    suggestion = GetPickItem(9, 0);
                    PickPlayerCards(GameUi.mePlayer, suggestion);
                    break;
                default:
                    return false;
            }
            SortPlayerCards(GameUi.mePlayer);

            playSoundEffect(15);
            return true;
        });
        AppState.show(this, popupMenu);
    }

    public void showSortMenu() {
        GameUi.resetRound(false);
        PopupMenu popupMenu = new PopupMenu(this, sortButton);
        popupMenu.inflate(R.menu.menu_sort);
        // The native sort index chooses which of the first four items is checked; item 4 reflects
        // IsFlipSort on its own.
        popupMenu.getMenu().getItem(GetSortIndex(GameUi.mePlayer)).setChecked(true);
        popupMenu.getMenu().getItem(4).setChecked(IsFlipSort(GameUi.mePlayer));
        popupMenu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.menu_type:
                    // The type entry maps to index 1 and the rank entry to index 0, the same as
                    // their positions in menu_sort.
                    SetSortIndex(GameUi.mePlayer, 1);
                    break;
                case R.id.menu_rank:
                    SetSortIndex(GameUi.mePlayer, 0);
                    break;
                case R.id.menu_freq:
                    SetSortIndex(GameUi.mePlayer, 2);
                    break;
                case R.id.menu_suit:
                    SetSortIndex(GameUi.mePlayer, 3);
                    break;
                case R.id.menu_flip:
                    // The flip item sends index 4 to the same setter as the four sort orders.
                    SetSortIndex(GameUi.mePlayer, 4);
                    break;

                default:
                    return false;
            }
            SortPlayerCards(GameUi.mePlayer);
            playSoundEffect(7);
            return true;
        });
        AppState.show(this, popupMenu);
    }

    /**
     * Hides the given view.<br>
     *
     * @param view the view to hide
     */
    public void hideTextView(
            final View view) {

        view.setVisibility(View.INVISIBLE);
    }

    /**
     * With set true the label gets the ^#ffff00 colour code in front; with set false it is
     * returned plain. GetHeldRank must yield a valid index into rankLabels.
     */
    public String describeHeldRank(final int player, final boolean set) {
        return (set ? "^#ffff00" : "") +
                GameUi.rankLabels[GetHeldRank(player)];
    }

    /**
     * @return name of the held combination, or the player who played last
     */
    public String describeHeldCards(
            final int player,
            final boolean set,
            final boolean full) {

        // With full false or nothing held, the text names the last player instead. Types 1, 3, 5,
        // 7 and 8 use the count lists indexed by GetHeldItem; for example type 3 with item 1 gives
        // pairNames[1], the pair label with 3. Other types below 10 use typeNames, and larger ones
        // the invalid-type text.
        final int heldSize = GetHeldSize(player);
        String result = "";
        if (heldSize > 0 && full) {
            final int type = GetHeldType(player);
            final int item = GetHeldItem(player);
            if (type == 1) {
                result = chainNames[item];
            } else if (type == 3) {
                result = pairNames[item];
            } else if (type == 5) {
                result = trioNames[item];
            } else if (type == 7) {
                result = boatNames[item];
            } else if (type == 8) {
                result = bombNames[item];
            } else
                if (type < 10) {
                result = typeNames[type];
            } else result = getString(R.string.invalid_type);
            if (IsPureChain(player)) {
                // set selects the markup: caret colour codes when true, HTML font tags when false,
                // both in magenta here.
                result += set ? " ^#ff00ff(" : " <font color='#FF00FF'>(";
                result += getString(R.string.straight_flush)
                        + (set ? ")" : ")</font>");
            }
        } else {
            final int last = GetLastPlayer();
            // A negative last player means nobody has played yet, giving the empty-hand text;
            // otherwise the name is found through the player's face index.
            if (last < 0)
                result = getString(R.string.empty_hand);
            else {
                int pos = GameUi.getFaceIndex(last);
                result = getString(R.string.last_player)
                        + (set ? " ^#00ff00" : ": ")
                        + GameUi.playerNames[pos];
            }
        }
        return result;
    }

    /**
     * @return rank label for the held combination
     */
    public String describeRankLabel(
            final int player,
            final boolean set) {

        final int heldType = GetHeldType(player);
        //solo, pair, trio, bomb and nuke use the rank label, the other types the maximum rank label
        final int labelIndex = heldType == 0 ||
                heldType == 2 || heldType == 4 ||
                heldType == 8 || heldType == 9 ?
                1 : 0;
        // Without set, the label is wrapped in a green font tag and padded with spaces; with set,
        // it is preceded by a white colour code.
        String label = (set ? "" : "<font color='#228B22'>")
                + getString(labelIndex != 0 ? R.string.menu_rank : R.string.max_rank);
        return (set ? " ^#ffffff" : " ") + label + (!set ? "</font> " : " ");
    }

    /**
     * maxCount is the largest available count and level is the count of the first entry. Entry i
     * covers i + level, and it is enabled while i <= maxCount - level. For example, a chain of at
     * most 7 with level 5 enables entries 0 to 2, which are 5, 6 and 7.
     */
    public final void showListMenu(
            final String[] names,
            final int icon,
            final int maxCount,
            final int type,
            final int level) {
        PopupMenu listMenu = new PopupMenu(this, pickButton);
        Menu menu = listMenu.getMenu();
        // divider counts the entries after the first that are available. With maxCount 6 and level
        // 4 it is 2, enabling 4, 5 and 6 and disabling 7 and 8; a maxCount below level makes it
        // negative and disables every entry.
        int divider = maxCount - level;
        for (int i = 0; i < names.length; i++) {
            // Every item shares group and id 0; the GetPickItem value is stored as the item's
            // order, which onPickMenuItem reads back with getOrder to know what to pick.
            menu.add(0, 0, GetPickItem(type, i + level), names[i]).
                    setIcon(icon).
                    setEnabled(i <= divider);

        }
        listMenu.setOnMenuItemClickListener(item -> onPickMenuItem(listMenu, item));
        AppState.show(this, listMenu);
    }

    /**
     * The native declarations below have no Java body; each call goes to the library loaded in the
     * static initializer and fails if that library has no matching function.
     */
    public static native boolean CanPlayBeat(int player);

    public static native void FlipHeldSort(int player, int card);

    public static native void InitPokerGame(int player);

    public static native void ResetGameData(int player);

    public static native void SetAutoReady(int player, boolean ready);

    public static native void SetSortIndex(int player, int index);

    public static native void SetSortMode(int player, int mode);

    public static native int GetSortMode(int player);

    public static native void AutoPickCards(int player);

    public static native int GetHandSize(int player);

    public static native int GetHeldSize(int slot);

    public static native int GetHeldItem(int slot);

    public static native int GetSortIndex(int player);

    public static native int SortPlayerCards(int player);

    public static native boolean IsFlipSort(int player);

    public static native int GetLastPlayer();

    public static native boolean IsLastPlayer(int player);

    public static native boolean IsNewRound(int slot);

    public static native int GetHeldRank(int slot);

    public static native int GetHeldType(int slot);

    public static native void PlaySound(int sound, int loop);

    public static native void PlayHeldSort(int player, int sortIndex);

    public static native int GetPlayerId(int slot);

    public static native int GetCardRank(int slot, int card);

    public static native int GetCardSuit(int slot, int card);

    public static native boolean DrawOneCard(int player, int card);

    public static native boolean IsAutoReady(int player);

    public static native boolean IsPureChain(int slot);

    public static native void PickPlayerCards(int player, int item);

    public static native int GetPickItem(int type, int count);

    public static native void HoldAllCards(int player, boolean up);

    public static native int GetPlayerPlan(int player);

    public static native boolean IsGameOver();

    public static native int GetMaxChain(int player);

    public static native int GetMaxPairs(int player);

    public static native int GetMaxTrios(int player);

    public static native int GetMaxBoats(int player);

    public static native int GetMaxBomb(int player);

    public static native boolean HasNukeType(int player);

    public static native int GetMaxHistory();

    public static native int GetPlayedCards();

    public static native void InitSound(int sampleRate, int framesPerBuffer);

    public static native void LoadSounds(AssetManager manager);

    public static void loadBanners(MyApp app) {
        // Lets code holding only a MyApp reference trigger the instance method.
        app.loadBannerAds();
    }


    /**
     * Loads and shows the banner ads once the game stage allows it.<br>
     */
    public final void loadBannerAds() {
        // Nothing loads before game stage 2. Each ad view loads only when it exists and its
        // AppState opt-out flag is false, and any exception is logged rather than passed to the
        // caller.
        if (GameUi.activeState < 2) return;
        try {
            if (adView != null && !AppState.noAdView) {
                c_2.Builder builder = new c_2.Builder();
                c_2 request = new c_2(builder, null);
                adView.a(request);
                adView.setAdListener(new BannerAdListener(this));
                adView.setVisibility(View.VISIBLE);
            }
            if (adLayout != null && !AppState.noAdLayout) {
                adLayout.q();
                adLayout.setListener(new LayoutListener(this));
                adLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception exc) {
            Log.e("poker_log", "Failed to load banner ad", exc);
        }
    }

    /**
     * Stops speaking if speech is running.<br>
     */
    public static void stopSpeech() {
        // isSpeaking is checked so that stop is sent only while speech is running.
        if (textToSpeech != null && textToSpeech.isSpeaking()) textToSpeech.stop();
    }

    public static boolean isMusicPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public static void releaseMusic() {
        // Releasing and clearing the static reference lets playMusic start fresh; a repeated call
        // returns early.
        if (mediaPlayer == null) return;
        mediaPlayer.release();
        mediaPlayer = null;
    }

    public static void playMusic(MyApp app, int musicSong) {
        // A new player is made only when nothing is playing, so a call during playback keeps the
        // current song even if musicSong differs. A stopped or finished player is released first,
        // and the null check covers a failed create.
        if (GameUi.musicEffect) {
            if (!isMusicPlaying()) {
                releaseMusic();
                mediaPlayer = MediaPlayer.create(app, musicSong);
                if (mediaPlayer != null) mediaPlayer.start();
            }
        } else stopMusic();
    }

    /**
     * Keeps the stopped instance; the next playMusic releases it before creating a new one.
     */
    public static void stopMusic() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.stop();
    }

    public static AdLayout getAdLayout(MyApp app) {
        return app.adLayout;
    }

    /**
     * Speaks the given text if speech is enabled.<br>
     *
     * @param text  written speech
     * @param queue text queuing
     */
    public static void speak(String text, int queue) {
        if (GameUi.text2Speech && textToSpeech != null) {
            // The four-argument speak with a Bundle and utterance id exists from Lollipop on;
            // older versions use the map overload, with the same queue mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                textToSpeech.speak(text, queue, null, null);
            else textToSpeech.speak(text, queue, null);
        }
    }

    /**
     * Picks the cards of the chosen list item.<br>
     */
    public static boolean onPickMenuItem(PopupMenu popupMenu, MenuItem menuItem) {
        popupMenu.dismiss();
        // showListMenu set the order to the GetPickItem value, so it identifies the exact
        // combination size that was chosen.
        PickPlayerCards(GameUi.mePlayer, menuItem.getOrder());
        SortPlayerCards(GameUi.mePlayer);
        playSoundEffect(1);
        return true;
    }

    /**
     * Plays the given sound effect if effects are on and it is not
     * already playing.<br>
     *
     * @param sound sound index
     */
    public static void playSoundEffect(int sound) {
        // IsNotPlaying keeps an effect that is still sounding from being started again.
        if (GameUi.soundEffect && IsNotPlaying(sound))
            PlaySound(sound, 0);
    }

    public static native boolean IsNotPlaying(int sound);

}
