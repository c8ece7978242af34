// Stand-in for the Google Mobile Ads client library (play-services-ads): no ad network is reachable here.
package com.google.android.gms.ads.doubleclick;

/**
 * An Ad Manager ad request. It carries nothing: the stand-in ad view answers every request alike.
 */
public final class PublisherAdRequest {

    private PublisherAdRequest() {
    }

    public static final class Builder {

        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
