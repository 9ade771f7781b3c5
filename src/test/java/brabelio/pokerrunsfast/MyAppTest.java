package brabelio.pokerrunsfast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.speech.tts.TextToSpeech;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.game.GameUi;
import core.state.Screen;

@RunWith(RobolectricTestRunner.class)
public class MyAppTest {
    @Test
    public void startsAndShowsTheTable() throws Exception {
        MyApp app = Play.start();
        // 500 ms of looper time lets the loop leave stage 0 and draw.
        Play.idle(500);
        // The loop has left the start stage and drawn the table, cards included, on the image view
        assertTrue(GameUi.activeState >= 1);
        Bitmap table = ((BitmapDrawable) ((ImageView) app.findViewById(R.id.image_view))
                .getDrawable()).getBitmap();
        assertEquals(Screen.screenSize.x, table.getWidth());
        assertEquals(Screen.screenSize.y, table.getHeight());
        // The centre pixel differs from the corner pixel only if something was drawn over the
        // background.
        assertNotEquals(table.getPixel(1, 1), table.getPixel(Screen.screenSize.x / 2, Screen.screenSize.y / 2));
    }

    @Test
    public void aNewStartShutsTheOldSpeechEngineDown() throws Exception {
        Play.start();
        TextToSpeech first = MyApp.textToSpeech;
        // To the background and back: onStart makes a new engine, and the old one is let go
        Play.controller.pause().stop().restart().resume();
        assertNotEquals(first, MyApp.textToSpeech);
        // The shadow records the shutdown of the engine that was replaced.
        assertTrue(shadowOf(first).isShutdown());
        assertFalse(shadowOf(MyApp.textToSpeech).isShutdown());
    }
}
