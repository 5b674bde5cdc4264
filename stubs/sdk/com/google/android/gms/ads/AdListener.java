package com.google.android.gms.ads;

/**
 * Plain stand-in for Google Play services ads' AdListener (an ad service is not rebuilt): told by
 * the stand-in PublisherAdView whether its ad loaded.
 */
public abstract class AdListener {

    public abstract void onAdLoaded();

    public abstract void onAdFailedToLoad(int errorCode);
}
