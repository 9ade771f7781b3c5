package app.game;

import android.view.View;

import com.google.android.gms.ads.AdListener;

import brabelio.pokerrunsfast.MyApp;
import brabelio.pokerrunsfast.R;
import core.state.AppState;

/**
 * Shows the banner view when an ad has loaded; hides it for good when none could be loaded.
 */
public class BannerAdListener extends AdListener {
    private final MyApp app;

    public BannerAdListener(MyApp app) {
        this.app = app;
    }

    @Override
    public void onAdLoaded() {
        app.findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        // Nothing here shows it again, and noAdView keeps the banner from being requested again.
        app.findViewById(R.id.ad_view).setVisibility(View.GONE);
        AppState.noAdView = true;
    }
}
