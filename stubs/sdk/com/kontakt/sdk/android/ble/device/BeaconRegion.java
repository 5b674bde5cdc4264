// Stand-in for the Kontakt.io SDK iBeacon region (BLE beacon device SDK): the region a scan reports
// iBeacons for, made with builder().
package com.kontakt.sdk.android.ble.device;

import com.kontakt.sdk.android.common.profile.IBeaconRegion;

import java.util.UUID;

public class BeaconRegion implements IBeaconRegion {

    private final String identifier;
    private final UUID proximity;
    private final UUID secureProximity;
    private final int major;
    private final int minor;

    private BeaconRegion(Builder builder) {
        identifier = builder.identifier;
        proximity = builder.proximity;
        secureProximity = builder.secureProximity;
        major = builder.major;
        minor = builder.minor;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public UUID getProximity() {
        return proximity;
    }

    @Override
    public UUID getSecureProximity() {
        return secureProximity;
    }

    @Override
    public int getMajor() {
        return major;
    }

    @Override
    public int getMinor() {
        return minor;
    }

    @Override
    public String toString() {
        return "BeaconRegion{" + identifier + "}";
    }

    public static class Builder {
        private String identifier;
        private UUID proximity;
        private UUID secureProximity;
        private int major = -1;
        private int minor = -1;

        public Builder identifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder proximity(UUID proximity) {
            this.proximity = proximity;
            return this;
        }

        public Builder secureProximity(UUID secureProximity) {
            this.secureProximity = secureProximity;
            return this;
        }

        public Builder major(int major) {
            this.major = major;
            return this;
        }

        public Builder minor(int minor) {
            this.minor = minor;
            return this;
        }

        public BeaconRegion build() {
            return new BeaconRegion(this);
        }
    }
}
