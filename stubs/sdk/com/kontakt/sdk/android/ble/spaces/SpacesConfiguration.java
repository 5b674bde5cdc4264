// Stand-in for the Kontakt.io SDK spaces configuration (BLE beacon device SDK): keeps the iBeacon
// regions and Eddystone namespaces a ProximityManager reports devices for.
package com.kontakt.sdk.android.ble.spaces;

import com.kontakt.sdk.android.common.profile.IBeaconRegion;
import com.kontakt.sdk.android.common.profile.IEddystoneNamespace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SpacesConfiguration {

    private List<IBeaconRegion> iBeaconRegions = new ArrayList<>();
    private List<IEddystoneNamespace> eddystoneNamespaces = new ArrayList<>();

    public SpacesConfiguration iBeaconRegions(Collection<IBeaconRegion> regions) {
        iBeaconRegions = new ArrayList<>(regions);
        return this;
    }

    public SpacesConfiguration eddystoneNamespaces(Collection<IEddystoneNamespace> namespaces) {
        eddystoneNamespaces = new ArrayList<>(namespaces);
        return this;
    }

    public List<IBeaconRegion> getIBeaconRegions() {
        return iBeaconRegions;
    }

    public List<IEddystoneNamespace> getEddystoneNamespaces() {
        return eddystoneNamespaces;
    }
}
