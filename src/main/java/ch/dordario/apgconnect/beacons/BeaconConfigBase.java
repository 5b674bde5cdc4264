/*
 * Shared base for the iBeacon and Eddystone configs: it holds the enabled flag and region set read
 * from JSON, and reports its own ranging times as the maximum over its regions.
 */
package ch.dordario.apgconnect.beacons;

import com.squareup.moshi.Json;

import java.util.Collections;
import java.util.Set;

import ch.dordario.apgconnect.config.ScanModeSource;

abstract class BeaconConfigBase<T extends RangingConfig> implements ScanModeSource, RangingConfig {

    @Json(name = "enabled")
    private boolean enabled = false;

    @Json(name = "regions")
    private Set<T> regions = Collections.emptySet();

    public boolean isEnabled() {
        return enabled;
    }

    public Set<T> getRegions() {
        return regions;
    }

    @Override
    public int getForegroundRangingTime() {
        return BeaconComparators.maxForegroundRangingTime(this);
    }

    @Override
    public int getBackgroundRangingTime() {
        return BeaconComparators.maxBackgroundRangingTime(this);
    }
}
