package ch.dordario.apgconnect.networking.json.beacon;

import ch.dordario.apgconnect.networking.beacon.IBeaconReading;
import ch.dordario.apgconnect.util.DateFormatter;

import com.kontakt.sdk.android.common.profile.IBeaconDevice;

/**
 * Copies what a scan saw of an iBeacon into the reading sent to the server, stamped with the time
 * of the copy.
 */
public class IBeaconJsonAdapter {

  public IBeaconReading toJson(IBeaconDevice device) {
    return new IBeaconReading(DateFormatter.format(System.currentTimeMillis()),
        device.getProximityUUID().toString(), device.getMajor(), device.getMinor(), device.getAddress(),
        device.getRssi(), device.getTxPower(), device.getDistance());
  }
}
