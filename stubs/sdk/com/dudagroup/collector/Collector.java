package com.dudagroup.collector;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the Duda Collector event analytics SDK (com.dudagroup.collector.Collector). It
 * sends nothing anywhere: collect asks the delegate for extra properties, keeps the event with
 * its properties in memory and tells the delegate it collected it.
 */
public class Collector {

    /** Told about each event; adds properties to every event. */
    public interface Delegate {
        HashMap<String, Object> collectorAppendPropertiesForEvent(Collector collector, String event);

        void collectorWillCollectEvent(Collector collector, String event);

        void collectorDidCollectEvent(Collector collector, String event);

        void collectorDidFailToCollectEvent(Collector collector, String event, Error error);
    }

    /** One collected event: its name and the merged properties. */
    public static class Event {
        public final String name;
        public final HashMap<String, Object> properties;

        Event(String name, HashMap<String, Object> properties) {
            this.name = name;
            this.properties = properties;
        }
    }

    private static Collector _sharedCollector;

    private final URL _baseUrl;
    private final String _apiKey;
    private Delegate _delegate;
    private HashMap<String, Object> _defaultProperties = new HashMap<String, Object>();
    private final List<Event> _events = new ArrayList<Event>();

    public Collector(URL baseUrl, String apiKey) {
        _baseUrl = baseUrl;
        _apiKey = apiKey;
    }

    public static Collector getSharedCollector() {
        return _sharedCollector;
    }

    public static void setSharedCollector(Collector collector) {
        _sharedCollector = collector;
    }

    public URL getBaseUrl() {
        return _baseUrl;
    }

    public String getApiKey() {
        return _apiKey;
    }

    public void setDelegate(Delegate delegate) {
        _delegate = delegate;
    }

    /** The delegate that is set, else the one given. */
    public Delegate getDelegate(Delegate delegate) {
        return _delegate != null ? _delegate : delegate;
    }

    public HashMap<String, Object> getDefaultProperties() {
        return _defaultProperties;
    }

    public void setDefaultProperties(HashMap<String, Object> properties) {
        _defaultProperties = properties != null ? properties : new HashMap<String, Object>();
    }

    /**
     * Merges the default properties, the delegate's and the given ones (later win) and keeps
     * the event.
     */
    public void collect(String event, HashMap<String, Object> properties) {
        Delegate delegate = _delegate;
        if (delegate != null) {
            delegate.collectorWillCollectEvent(this, event);
        }
        HashMap<String, Object> merged = new HashMap<String, Object>(_defaultProperties);
        if (delegate != null) {
            HashMap<String, Object> appended = delegate.collectorAppendPropertiesForEvent(this, event);
            if (appended != null) {
                merged.putAll(appended);
            }
        }
        if (properties != null) {
            merged.putAll(properties);
        }
        synchronized (_events) {
            _events.add(new Event(event, merged));
        }
        if (delegate != null) {
            delegate.collectorDidCollectEvent(this, event);
        }
    }

    /** The events collected so far, oldest first. */
    public List<Event> getCollectedEvents() {
        synchronized (_events) {
            return new ArrayList<Event>(_events);
        }
    }
}
