// Stand-in for the Google Analytics client library (play-services-analytics): no analytics back end is reachable here.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders of the hit parameters a Tracker sends, keyed by the Measurement Protocol names.
 */
public class HitBuilders {

    public static class EventBuilder {

        private final Map<String, String> params = new HashMap<String, String>();

        public EventBuilder() {
            // The real library's builders prefix every parameter key with "&", as in "&t" and
            // "&ec"; the keys in this stub have no prefix.
            params.put("t", "event");
        }

        public EventBuilder setCategory(String category) {
            params.put("ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            params.put("ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            params.put("el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            params.put("ev", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(params);
        }
    }

    public static class AppViewBuilder {

        private final Map<String, String> params = new HashMap<String, String>();

        public AppViewBuilder() {
            params.put("t", "screenview");
        }

        public AppViewBuilder setCustomDimension(int index, String dimension) {
            params.put("cd" + index, dimension);
            return this;
        }

        public AppViewBuilder setNewSession() {
            params.put("sc", "start");
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(params);
        }
    }
}
