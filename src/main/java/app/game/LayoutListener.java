package app.game;

import android.view.View;

import com.amazon.device.ads.AdListener;

import brabelio.pokerrunsfast.MyApp;
import core.state.AppState;

/**
 * Shows the ad layout when an ad has loaded; hides it for good when none could be loaded.
 */
public class LayoutListener implements AdListener {
    private final MyApp app;

    public LayoutListener(MyApp app) {
        this.app = app;
    }

    @Override
    public void onAdLoaded() {
        MyApp.getAdLayout(app).setVisibility(View.VISIBLE);
    }

    @Override
    public void onAdFailedToLoad() {
        // Nothing here shows it again; noAdLayout keeps the layout's ad from being requested
        // again.
        MyApp.getAdLayout(app).setVisibility(View.GONE);
        AppState.noAdLayout = true;
    }
}
