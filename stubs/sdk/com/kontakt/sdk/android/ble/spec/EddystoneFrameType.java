// Stand-in for the Kontakt.io SDK Eddystone frame types (BLE beacon device SDK).
package com.kontakt.sdk.android.ble.spec;

public enum EddystoneFrameType {
    UID,
    URL,
    TLM
}
