// Stand-in for the Kontakt.io SDK iBeacon region type (BLE beacon device SDK). A major or minor of -1
// matches any value.
package com.kontakt.sdk.android.common.profile;

import java.util.UUID;

public interface IBeaconRegion {
    String getIdentifier();
    UUID getProximity();
    UUID getSecureProximity();
    int getMajor();
    int getMinor();
}
