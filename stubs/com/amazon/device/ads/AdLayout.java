package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the ad SDK's banner layout (obfuscated method names kept): no ad network is
 * reached, and each load reports "no ad" to the listener.
 */
public class AdLayout extends FrameLayout {
    private AdListener listener;

    public AdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    /** Loads an ad: reports the failure once the caller has set its listener. */
    public void q() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onAdFailedToLoad();
        });
    }

    /** Destroys the layout. */
    public void d() {
        listener = null;
    }
}
