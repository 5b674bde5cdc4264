/*
 * Maps iBeacon devices to IBeaconReading models by casting the raw input and delegating to one
 * IBeaconJsonAdapter kept for the adapter's lifetime.
 */
package ch.dordario.apgconnect.beacon.adapter;

import com.kontakt.sdk.android.common.profile.IBeaconDevice;

import ch.dordario.apgconnect.networking.json.beacon.IBeaconJsonAdapter;
import ch.dordario.apgconnect.networking.beacon.IBeaconReading;

public class IBeaconAdapter extends DeviceAdapter {

    private IBeaconJsonAdapter serializer = new IBeaconJsonAdapter();

    @Override
    protected BackgroundSettable toJsonModel(Object device) {
        // Any input that is not an IBeaconDevice fails here with a ClassCastException.
        return toBeaconModel((IBeaconDevice) device);
    }

    protected IBeaconReading toBeaconModel(IBeaconDevice iBeaconDevice) {
        return serializer.toJson(iBeaconDevice);
    }
}
