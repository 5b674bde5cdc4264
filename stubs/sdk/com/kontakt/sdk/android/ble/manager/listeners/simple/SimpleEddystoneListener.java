// Stand-in for the Kontakt.io SDK Eddystone listener base class (BLE beacon device SDK); subclasses
// implement the callbacks.
package com.kontakt.sdk.android.ble.manager.listeners.simple;

import com.kontakt.sdk.android.ble.manager.listeners.EddystoneListener;

public abstract class SimpleEddystoneListener implements EddystoneListener {
}
