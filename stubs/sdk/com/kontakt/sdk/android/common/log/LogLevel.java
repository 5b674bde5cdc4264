// Stand-in for the Kontakt.io SDK log levels (BLE beacon device SDK).
package com.kontakt.sdk.android.common.log;

public enum LogLevel {
    DEBUG
}
