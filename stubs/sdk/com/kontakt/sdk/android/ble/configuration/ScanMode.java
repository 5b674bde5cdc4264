// Stand-in for the Kontakt.io SDK scan modes (BLE beacon device SDK).
package com.kontakt.sdk.android.ble.configuration;

public enum ScanMode {
    LOW_POWER,
    BALANCED
}
