/*
 * Creates a beacon scan manager after setting up the Kontakt SDK with an API key and with debug
 * logging switched off.
 */
package ch.dordario.apgconnect.beacons;

import android.content.Context;
import android.os.Looper;

import ch.dordario.apgconnect.BaseServiceManager;

import com.kontakt.sdk.android.common.KontaktSDK;
import com.kontakt.sdk.android.common.log.LogLevel;

public final class BeaconScannerFactory extends BaseServiceManager {

    protected BeaconScannerFactory() {
        super(null, null);
    }

    public static BeaconScanManager createScanner(Context context, Looper looper) {
        // SDK setup runs on every call and always before the manager, whose constructor creates
        // the ProximityManager.
        KontaktSDK.initialize("YOUR_KONTAKT_API_KEY").setDebugLoggingEnabled(false)
                .setLogLevelEnabled(LogLevel.DEBUG, false);
        return new BeaconScanManager(context, looper);
    }

    @Override
    public void onInitialize() {

    }

    @Override
    public void onForeground() {

    }

    @Override
    public void onBackground() {

    }
}
