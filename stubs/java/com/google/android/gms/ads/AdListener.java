// Stand-in for the Google Mobile Ads client library (play-services-ads): no ad network is reachable here.
package com.google.android.gms.ads;

/**
 * Told what happened to an ad view's request and clicks. Every method does nothing unless overridden.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
