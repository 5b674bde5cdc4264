package ch.dordario.apgconnect.networking.json.beacon;

import ch.dordario.apgconnect.networking.beacon.EddystoneReading;
import ch.dordario.apgconnect.util.DateFormatter;

import com.kontakt.sdk.android.common.profile.IEddystoneDevice;

/**
 * Copies what a scan saw of an Eddystone into the reading sent to the server, stamped with the time
 * of the copy.
 */
public class EddystoneJsonAdapter {

  public EddystoneReading toJson(IEddystoneDevice device) {
    return new EddystoneReading(DateFormatter.format(System.currentTimeMillis()),
        device.getNamespace(), device.getInstanceId(), device.getUrl(), device.getAddress(),
        device.getRssi(), device.getTxPower(), device.getDistance());
  }
}
