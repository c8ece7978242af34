// Stand-in for the Google Analytics client library (play-services-analytics): no analytics back end is reachable here.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends hits for one tracking id. Each hit carries the tracker's id, app name and current screen.
 */
public class Tracker {

    private final String trackingId;
    private String appName;
    private String screenName;
    private long sessionTimeout;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** Seconds without hits after which the next hit opens a new session. */
    public void setSessionTimeout(long sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("tid", trackingId);
        hit.put("an", appName);
        if (screenName != null) {
            hit.put("cd", screenName);
        }
        GoogleAnalytics.registrar(hit);
    }
}
