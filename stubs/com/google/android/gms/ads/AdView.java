package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import e.b.b.a.a.c_2;

/**
 * Stand-in for the ad SDK's banner view (obfuscated method names kept): no ad network is
 * reached, and each load reports "no ad" (error code 3) to the listener.
 */
public class AdView extends FrameLayout {
    private AdListener listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Loads an ad for the request: reports the failure once the caller has set its listener. */
    public void a(c_2 request) {
        // The request is never read, unlike the SDK's loadAd.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onAdFailedToLoad(3);
        });
    }

    /** Destroys the view. */
    public void a() {
        listener = null;
    }

    /** Pauses the view. */
    public void b() {
    }
}
