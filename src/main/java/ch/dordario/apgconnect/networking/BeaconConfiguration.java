package ch.dordario.apgconnect.networking;

import ch.dordario.apgconnect.beacons.BeaconScanConfig;
import ch.dordario.apgconnect.beacons.EddystoneConfig;
import ch.dordario.apgconnect.config.LocationConfig;
import ch.dordario.apgconnect.config.ScanModeSource;
import ch.dordario.apgconnect.util.NonNullList;

/**
 * The scan configs of a server reply. A config the reply leaves out is not handed on.
 */
@SuppressWarnings("unused")
public class BeaconConfiguration implements ProguardVisible {

  private LocationConfig gps;
  private BeaconScanConfig ibeacon;
  private EddystoneConfig eddystone;

  public Iterable<ScanModeSource> getBeaconConfigs() {
    NonNullList<ScanModeSource> configs = new NonNullList<>();
    configs.add(gps);
    configs.add(ibeacon);
    configs.add(eddystone);
    return configs;
  }
}
