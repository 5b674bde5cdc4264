/*
 * Wraps the system LocationManager for a single provider and forwards its callbacks to an
 * AditionView: a new fix goes to successLocationChanged, while a disabled or out-of-service
 * provider goes to failLocationChanged. startTracking and stopTracking share a counter, so updates
 * are registered on the first start and removed only when the last matching stop arrives. toJSON
 * reports the provider, the enabled state of every provider and the counter.
 */
package com.velrolia.android.sdk;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for location updates of a provider and forwards them to an AditionView.
 */
public class LocListener implements LocationListener {

    private LocationManager mLocMan;

    private String mProvider;

    /**
     * Number of startTracking calls not yet matched by stopTracking; it never goes below zero.
     */
    private int countListeners = 0;

    private AditionView aditionView ;

    /**
     * Instantiates a new loc listener.
     *
     * @param c the c
     * @param interval not used
     * @param aditionView to get callback if location is changed
     * @param provider of location
     */
    public LocListener(Context c, int interval, AditionView aditionView, String provider) {

        this.aditionView = aditionView;
        this.mLocMan = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        this.mProvider = provider;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.location.LocationListener#onProviderDisabled(java.lang.String)
     */
    public void onProviderDisabled(String provider) {
        // The disabled provider's name is not compared with mProvider, so any provider this
        // listener hears about counts as a failure.
        this.aditionView.failLocationChanged();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.location.LocationListener#onStatusChanged(java.lang.String,
     * int, android.os.Bundle)
     */
    public void onStatusChanged(String provider, int status, Bundle extras) {

        // Only OUT_OF_SERVICE is reported; TEMPORARILY_UNAVAILABLE and AVAILABLE leave the view
        // untouched.
        if (status == LocationProvider.OUT_OF_SERVICE) {

            this.aditionView.failLocationChanged();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.location.LocationListener#onLocationChanged(android.location.Location
     * )
     */
    public void onLocationChanged(Location location) {

        this.aditionView.successLocationChanged(location);

    }

    /*
     * (non-Javadoc)
     *
     * @see android.location.LocationListener#onProviderEnabled(java.lang.String)
     */
    public void onProviderEnabled(String provider) {
    }

    /**
     * Stop.
     */
    private void stop() {
        this.mLocMan.removeUpdates(this);
    }

    /**
     * Start.
     */
    private void start() {
        // A minimum time and distance of zero ask for every update the provider delivers; the
        // constructor's interval argument plays no part.
        this.mLocMan.requestLocationUpdates(mProvider, 0, 0, this);
    }

    /**
     * Start tracking.
     */
    public void startTracking() {

        // Only the 0 to 1 step registers updates: two calls give a count of 2 and one
        // registration.
        countListeners += 1;
        if (countListeners == 1) {
            start();
        }
    }

    /**
     * Stop tracking.
     */
    public void stopTracking() {

        // Surplus stops are ignored; from a count of 2, the second stop reaches 0 and removes the
        // updates.
        if (countListeners > 0) {
            countListeners -= 1;
            if (countListeners == 0) {
                stop();
            }
        }
    }

    public String toString() {
        return toJSON().toString();
    }

    public JSONObject toJSON() {

        // Get the list of all location provider
        List<String> locationProvider = this.mLocMan.getAllProviders();
        Iterator<String> it = locationProvider.iterator();
        JSONObject provider = new JSONObject();

        while (it.hasNext()) {
            String current = it.next();
            // The per-provider try means a provider whose state cannot be read is logged and left
            // out, while the rest are still listed.
            try {
                provider.put(current, mLocMan.isProviderEnabled(current));

            } catch (Exception e) {
                Log.e("AdSDK", e.getMessage(), e);
            }
        }

        JSONObject ret = new JSONObject();
        try {
            ret.put("currentProvider", mProvider);
            ret.put("locationProviders", provider);
            ret.put("countListeners", countListeners);

        } catch (JSONException e) {
            Log.e("AdSDK", e.getMessage(), e);
        }

        return ret;
    }

}
