package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics (com.google.android.gms.analytics.GoogleAnalytics): hands out
 * trackers that keep the hits they are sent and send nothing anywhere.
 */
public class GoogleAnalytics {

    /** Keeps the log level it is given. */
    public static class Logger {
        private int _logLevel;

        public void setLogLevel(int logLevel) {
            _logLevel = logLevel;
        }
    }

    private static GoogleAnalytics _instance;

    private final Logger _logger = new Logger();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (_instance == null) {
            _instance = new GoogleAnalytics();
        }
        return _instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    public Logger getLogger() {
        return _logger;
    }
}
