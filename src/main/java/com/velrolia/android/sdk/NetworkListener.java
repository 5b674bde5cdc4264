package com.velrolia.android.sdk;

import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers a broadcast receiver for connectivity changes and forwards them to an AditionView.
 */
public class NetworkListener {

    private IntentFilter              filter;
    private NetworkBroadcastReceiver  broadCastReceiver;
    private Context context;
    private AditionView aditionView;
    private int networkListenerCount = 0;

    /**
     * Instantiates a new network listener.
     *
     * @param ctx the ctx
     * @param aditionView to get callback if connection status is changed
     */
    NetworkListener (Context ctx, AditionView aditionView) {

        this.aditionView  = aditionView;
        context = ctx;

    }

    /**
     * Start the network listener.
     */
    public void startNetworkListener() {
        if(this.networkListenerCount == 0){
            this.broadCastReceiver =  new NetworkBroadcastReceiver(this.aditionView);
            filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            context.registerReceiver(this.broadCastReceiver, filter );
        }
        this.networkListenerCount = this.networkListenerCount + 1;
    }

    /**
     * Stop the network listener if activated.
     */
    public void stopNetworkListener() {

        if (this.networkListenerCount <= 0) {
            return;
        }
        this.networkListenerCount = this.networkListenerCount - 1;
        if(this.networkListenerCount == 0){
            context.unregisterReceiver(this.broadCastReceiver);
            this.broadCastReceiver = null;
            this.filter            = null;
        }
    }

    /**
     * Stop all network listeners.
     */
    public void stopAllNetworkListeners() {

        if (this.networkListenerCount > 0) {
            this.networkListenerCount = 0;
            context.unregisterReceiver(this.broadCastReceiver);
            this.broadCastReceiver = null;
            this.filter            = null;
        }
    }

    public String toString() {
        return toJSON().toString();
    }

    public JSONObject toJSON() {
        JSONObject ret = new JSONObject();
        try {
            ret.put("countListeners", this.networkListenerCount);
        }catch (JSONException e) {
            Log.e("AdSDK", e.getMessage(), e);
        }
        return ret;
    }
}
