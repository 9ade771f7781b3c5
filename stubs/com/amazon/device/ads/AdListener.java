package com.amazon.device.ads;

/**
 * Stand-in for the ad SDK's listener type that AdLayout.setListener takes.
 */
public interface AdListener {
    void onAdLoaded();

    void onAdFailedToLoad();
}
