/*
 * Maps the three scan-mode codes to the preference key and the configuration class used to store
 * and parse each setting.
 */
package ch.dordario.apgconnect.storage;

import ch.dordario.apgconnect.config.LocationConfig;
import ch.dordario.apgconnect.config.ScanModeSource;
import ch.dordario.apgconnect.beacons.BeaconScanConfig;
import ch.dordario.apgconnect.beacons.EddystoneConfig;

public final class ValueTypes {
    final static int GPS = 0;
    final static int IBEACON = 1;
    final static int EDDYSTONE = 2;

    /**
     * Unknown codes yield null, so the caller gets no key rather than an exception.
     */
    static String nameOf(int type) {
        String result = null;
        switch (type) {
            case GPS:
                result = "gps";
                break;
            case IBEACON:
                result = "ibeacon";
                break;
            case EDDYSTONE:
                result = "eddystone";
                break;
        }
        return result;
    }

    /**
     * Unlike nameOf, an unknown code throws, so building a PreferenceValue for an unsupported mode
     * fails at once.
     */
    static <T extends ScanModeSource> Class<T> classOf(int type) {
        // The raw type lets each concrete class be returned as Class<T> through an unchecked
        // conversion.
        Class result = null;
        switch (type) {
            case GPS:
                result = LocationConfig.class;
                break;
            case IBEACON:
                result = BeaconScanConfig.class;
                break;
            case EDDYSTONE:
                result = EddystoneConfig.class;
                break;
            default:
                throw new RuntimeException();
        }
        return result;
    }
}
