// Stand-in for the Kontakt.io SDK connection callback (BLE beacon device SDK).
package com.kontakt.sdk.android.ble.connection;

public interface OnServiceReadyListener {
    void onServiceReady();
}
