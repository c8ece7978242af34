// Stand-in for the Google Analytics client library (play-services-analytics): no analytics back end is reachable here.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Hands out trackers. The hits they send are kept here in memory, in order, and logged, so a run can
 * read what the app reported.
 */
public final class GoogleAnalytics {

    static final String TAG = "GoogleAnalytics";

    private static GoogleAnalytics instancia;
    private static final List<Map<String, String>> hitsEnviados =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instancia == null) {
            instancia = new GoogleAnalytics();
        }
        return instancia;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    public void reportActivityStart(Activity activity) {
        Log.i(TAG, "inicio de " + activity.getClass().getSimpleName());
    }

    public void reportActivityStop(Activity activity) {
        Log.i(TAG, "fin de " + activity.getClass().getSimpleName());
    }

    static void registrar(Map<String, String> hit) {
        hitsEnviados.add(hit);
        Log.i(TAG, "hit " + hit);
    }

    /** Every hit sent so far, oldest first. */
    public static List<Map<String, String>> getHitsEnviados() {
        synchronized (hitsEnviados) {
            return new ArrayList<Map<String, String>>(hitsEnviados);
        }
    }
}
