package ch.dordario.apgconnect.beacons;

/**
 * Internal helper that should be used in all beacon config nodes,
 * since it's required by the {@link BeaconConfigBase#getForegroundRangingTime()}
 * and {@link BeaconConfigBase#getBackgroundRangingTime()} implementations.
 */
interface RangingConfig {
    /**
     * In seconds; the scan manager turns the maximum into milliseconds for its timer.
     */
    int getForegroundRangingTime();
    int getBackgroundRangingTime();
}
