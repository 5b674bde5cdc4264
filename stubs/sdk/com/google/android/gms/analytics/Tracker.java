package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Google Analytics tracker (com.google.android.gms.analytics.Tracker): each hit
 * sent is merged with the values set on the tracker and kept in memory; nothing leaves the app.
 */
public class Tracker {
    private final Map<String, String> _params = new HashMap<String, String>();
    private final List<Map<String, String>> _hits = new ArrayList<Map<String, String>>();
    private long _sessionTimeout;
    private boolean _autoActivityTracking;

    Tracker(String trackingId) {
        _params.put("&tid", trackingId);
    }

    public void setSessionTimeout(long seconds) {
        _sessionTimeout = seconds;
    }

    public void enableAutoActivityTracking(boolean enabled) {
        _autoActivityTracking = enabled;
    }

    public void setClientId(String clientId) {
        set("&cid", clientId);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void set(String key, String value) {
        synchronized (_params) {
            _params.put(key, value);
        }
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent;
        synchronized (_params) {
            sent = new HashMap<String, String>(_params);
        }
        sent.putAll(hit);
        synchronized (_hits) {
            _hits.add(sent);
        }
    }

    /** The hits sent so far, oldest first. */
    public List<Map<String, String>> getHits() {
        synchronized (_hits) {
            return new ArrayList<Map<String, String>>(_hits);
        }
    }
}
