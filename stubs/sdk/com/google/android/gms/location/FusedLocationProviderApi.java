// Stand-in for Google Play services' fused location API (device service). It hands on to
// android.location.LocationManager: the last location is the newest fix any provider knows, and a
// request listens to the provider that fits its priority (GPS for high accuracy, the network for
// balanced and low power, passive for no power) until it had its number of updates or expires.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("MissingPermission")
public class FusedLocationProviderApi {

    private final Map<LocationListener, Forwarder> requests = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        if (!client.isConnected()) {
            return null;
        }
        LocationManager manager = locationManager(client);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        // Play services throws an IllegalStateException when updates are requested on a client
        // that is not connected yet; this stub never checks the connection.
        removeLocationUpdates(client, listener);
        final Forwarder forwarder = new Forwarder(locationManager(client), request, listener);
        synchronized (requests) {
            requests.put(listener, forwarder);
        }
        // Only the interval and the smallest displacement reach LocationManager. The request's
        // fastest interval is ignored here, unlike Play services, which can deliver updates as
        // often as that fastest interval.
        forwarder.manager.requestLocationUpdates(provider(request.getPriority()), request.getInterval(),
                request.getSmallestDisplacement(), forwarder, Looper.getMainLooper());
        if (request.getExpirationDuration() != Long.MAX_VALUE) {
            handler.postDelayed(forwarder.expiry, request.getExpirationDuration());
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Forwarder forwarder;
        synchronized (requests) {
            forwarder = requests.remove(listener);
        }
        if (forwarder != null) {
            forwarder.stop();
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private static String provider(int priority) {
        switch (priority) {
            case LocationRequest.PRIORITY_HIGH_ACCURACY:
                return LocationManager.GPS_PROVIDER;
            case LocationRequest.PRIORITY_NO_POWER:
                return LocationManager.PASSIVE_PROVIDER;
            default:
                return LocationManager.NETWORK_PROVIDER;
        }
    }

    private class Forwarder implements android.location.LocationListener {
        private final LocationManager manager;
        private final LocationListener listener;
        private int updatesLeft;
        private final Runnable expiry = new Runnable() {
            @Override
            public void run() {
                end();
            }
        };

        Forwarder(LocationManager manager, LocationRequest request, LocationListener listener) {
            this.manager = manager;
            this.listener = listener;
            this.updatesLeft = request.getNumUpdates();
        }

        @Override
        public void onLocationChanged(Location location) {
            if (updatesLeft <= 0) {
                return;
            }
            updatesLeft--;
            listener.onLocationChanged(location);
            if (updatesLeft == 0) {
                end();
            }
        }

        private void end() {
            synchronized (requests) {
                if (requests.get(listener) == this) {
                    requests.remove(listener);
                }
            }
            stop();
        }

        private void stop() {
            handler.removeCallbacks(expiry);
            manager.removeUpdates(this);
        }
    }
}
