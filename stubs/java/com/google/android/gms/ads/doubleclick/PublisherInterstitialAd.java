// Stand-in for the Google Mobile Ads client library (play-services-ads): no ad network is reachable here.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

/**
 * A full-screen Ad Manager ad. The app only creates it and gives it its unit id.
 */
public final class PublisherInterstitialAd {

    private String adUnitId;

    public PublisherInterstitialAd(Context contexto) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }
}
