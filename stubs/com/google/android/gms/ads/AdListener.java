package com.google.android.gms.ads;

/**
 * Stand-in for the ad SDK's listener type that AdView.setAdListener takes.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
