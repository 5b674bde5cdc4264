/*
 * iBeacon scan configuration whose region entries are turned into SDK regions for the scan
 * manager; its scan mode is the fixed value 1.
 */
package ch.dordario.apgconnect.beacons;

import com.kontakt.sdk.android.common.profile.IBeaconRegion;

import java.util.Set;

import ch.dordario.apgconnect.util.mapping.Mapper;
import ch.dordario.apgconnect.util.mapping.SetMapper;

public class BeaconScanConfig extends BeaconConfigBase<BeaconRegionEntry> {

    Set<IBeaconRegion> getBeaconRegions() {
        // Maps every entry through toBeaconRegion into a set.
        return SetMapper.map(getRegions(), new Mapper<BeaconRegionEntry, IBeaconRegion>() {
            public IBeaconRegion apply(BeaconRegionEntry element) {
                return element.toBeaconRegion();
            }
        });
    }

    @Override
    public int getScanMode() {
        return 1;
    }
}
