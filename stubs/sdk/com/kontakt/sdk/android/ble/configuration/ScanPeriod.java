// Stand-in for the Kontakt.io SDK scan periods (BLE beacon device SDK).
package com.kontakt.sdk.android.ble.configuration;

public enum ScanPeriod {
    MONITORING,
    RANGING
}
