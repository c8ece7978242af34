// Stand-in for the Google Mobile Ads client library (play-services-ads): no ad network is reachable here.
package com.google.android.gms.ads;

/**
 * Size of an ad in dp.
 */
public final class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);

    private final int ancho;
    private final int alto;

    public AdSize(int ancho, int alto) {
        this.ancho = ancho;
        this.alto = alto;
    }

    public int getWidth() {
        return ancho;
    }

    public int getHeight() {
        return alto;
    }
}
