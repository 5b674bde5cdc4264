/*
 * Maps Eddystone devices to EddystoneReading models by casting the raw input and delegating to one
 * EddystoneJsonAdapter kept for the adapter's lifetime.
 */
package ch.dordario.apgconnect.beacon.adapter;

import com.kontakt.sdk.android.common.profile.IEddystoneDevice;

import ch.dordario.apgconnect.networking.json.beacon.EddystoneJsonAdapter;
import ch.dordario.apgconnect.networking.beacon.EddystoneReading;

public class EddystoneAdapter extends DeviceAdapter {

    private EddystoneJsonAdapter serializer = new EddystoneJsonAdapter();

    @Override
    protected BackgroundSettable toJsonModel(Object device) {
        // Any input that is not an IEddystoneDevice fails here with a ClassCastException.
        return toEddystoneModel((IEddystoneDevice) device);
    }

    protected EddystoneReading toEddystoneModel(IEddystoneDevice iBeaconDevice) {
        return serializer.toJson(iBeaconDevice);
    }
}
