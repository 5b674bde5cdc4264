// Stand-in for the Kontakt.io SDK entry point (BLE beacon device SDK, not served by a registry):
// keeps the API key and the log switches it is given.
package com.kontakt.sdk.android.common;

import com.kontakt.sdk.android.common.log.LogLevel;

import java.util.EnumSet;

public final class KontaktSDK {

    private static KontaktSDK instance;

    private final String apiKey;
    private boolean debugLoggingEnabled = true;
    private final EnumSet<LogLevel> enabledLogLevels = EnumSet.allOf(LogLevel.class);

    private KontaktSDK(String apiKey) {
        this.apiKey = apiKey;
    }

    public static synchronized KontaktSDK initialize(String apiKey) {
        instance = new KontaktSDK(apiKey);
        return instance;
    }

    public KontaktSDK setDebugLoggingEnabled(boolean enabled) {
        debugLoggingEnabled = enabled;
        return this;
    }

    public KontaktSDK setLogLevelEnabled(LogLevel level, boolean enabled) {
        if (enabled) {
            enabledLogLevels.add(level);
        }
        else {
            enabledLogLevels.remove(level);
        }
        return this;
    }
}
