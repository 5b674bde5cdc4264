// Stand-in for the Kontakt.io SDK iBeacon listener base class (BLE beacon device SDK); subclasses
// implement the callbacks.
package com.kontakt.sdk.android.ble.manager.listeners.simple;

import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;

public abstract class SimpleIBeaconListener implements IBeaconListener {
}
