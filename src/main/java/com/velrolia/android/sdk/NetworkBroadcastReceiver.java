package com.velrolia.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the connectivity changes that NetworkListener registers for and tells the AditionView.
 */
public class NetworkBroadcastReceiver extends BroadcastReceiver {

    private AditionView aditionView;

    public NetworkBroadcastReceiver(AditionView aditionView) {
        this.aditionView = aditionView;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.aditionView.onConnectionChanged();
    }
}
