// Stand-in for the Google Mobile Ads client library (play-services-ads): no ad network is reachable here.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

/**
 * An Ad Manager banner. loadAd answers on the main looper through the listener set by then: a
 * request without a unit id fails with the "invalid request" code, any other loads. A loaded view
 * shows one solid rectangle at the ad size with the unit id written on it; a click on it opens and
 * closes the ad.
 */
public class PublisherAdView extends View {

    private static final int ERROR_CODE_INVALID_REQUEST = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint pintura = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private boolean cargado;
    private boolean destruido;

    public PublisherAdView(Context context) {
        super(context);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cargado && adListener != null) {
                    adListener.onAdOpened();
                    adListener.onAdClosed();
                }
            }
        });
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSizes(AdSize... adSizes) {
        adSize = adSizes[0];
        requestLayout();
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(PublisherAdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destruido) {
                    return;
                }
                if (TextUtils.isEmpty(adUnitId)) {
                    if (adListener != null) {
                        adListener.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
                    }
                    return;
                }
                cargado = true;
                invalidate();
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    /** A placeholder has nothing to refresh. */
    public void resume() {
    }

    /** A placeholder has nothing to refresh. */
    public void pause() {
    }

    public void destroy() {
        destruido = true;
        cargado = false;
        handler.removeCallbacksAndMessages(null);
    }

    private int dp(int valor) {
        return Math.round(valor * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int ancho = adSize == null ? 0 : dp(adSize.getWidth());
        int alto = adSize == null ? 0 : dp(adSize.getHeight());
        setMeasuredDimension(resolveSize(ancho, widthMeasureSpec), resolveSize(alto, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!cargado || adSize == null) {
            return;
        }
        float ancho = Math.min(dp(adSize.getWidth()), getWidth());
        float alto = Math.min(dp(adSize.getHeight()), getHeight());
        float izquierda = (getWidth() - ancho) / 2;
        float arriba = (getHeight() - alto) / 2;
        pintura.setColor(Color.rgb(0xFF, 0xB3, 0x00));
        canvas.drawRect(izquierda, arriba, izquierda + ancho, arriba + alto, pintura);
        pintura.setColor(Color.rgb(0x21, 0x21, 0x21));
        pintura.setTextAlign(Paint.Align.CENTER);
        pintura.setTextSize(Math.min(dp(14), alto / 2));
        canvas.drawText(adUnitId, getWidth() / 2f, arriba + alto / 2 + pintura.getTextSize() / 3, pintura);
    }
}
