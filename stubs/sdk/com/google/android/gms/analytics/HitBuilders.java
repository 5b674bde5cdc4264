package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Analytics hit builders (com.google.android.gms.analytics.HitBuilders):
 * each builds the map of hit parameters that Tracker.send keeps.
 */
public class HitBuilders {

    private static class HitBuilder {
        protected final Map<String, String> _hit = new HashMap<String, String>();

        HitBuilder(String type) {
            _hit.put("&t", type);
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(_hit);
        }
    }

    public static class EventBuilder extends HitBuilder {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            _hit.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            _hit.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            _hit.put("&el", label);
            return this;
        }
    }

    public static class ScreenViewBuilder extends HitBuilder {
        public ScreenViewBuilder() {
            super("screenview");
        }
    }

    public static class ExceptionBuilder extends HitBuilder {
        public ExceptionBuilder() {
            super("exception");
        }

        public ExceptionBuilder setDescription(String description) {
            _hit.put("&exd", description);
            return this;
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            _hit.put("&exf", fatal ? "1" : "0");
            return this;
        }
    }
}
