/*
 * Eddystone scan configuration whose region entries become SDK namespaces for the scan manager;
 * its scan mode is the fixed value 2.
 */
package ch.dordario.apgconnect.beacons;

import com.kontakt.sdk.android.common.profile.IEddystoneNamespace;

import java.util.Collection;

import ch.dordario.apgconnect.util.mapping.Mapper;
import ch.dordario.apgconnect.util.mapping.SetMapper;

public class EddystoneConfig extends BeaconConfigBase<EddystoneRegionEntry> {
    public Collection<IEddystoneNamespace> getEddystoneNamespaces() {
        // Maps every entry through toEddystoneNamespace into a set, which is returned as a
        // Collection.
        return SetMapper.map(getRegions(), new Mapper<EddystoneRegionEntry, IEddystoneNamespace>() {
            @Override
            public IEddystoneNamespace apply(EddystoneRegionEntry element) {
                return element.toEddystoneNamespace();
            }
        });
    }

    @Override
    public int getScanMode() {
        return 2;
    }
}
