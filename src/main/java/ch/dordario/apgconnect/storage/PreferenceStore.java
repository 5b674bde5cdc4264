/*
 * Reads scan configurations stored as JSON strings and hands out PreferenceValue handles for the
 * GPS, iBeacon and Eddystone entries. read looks up the raw string under a key and parses it with
 * a shared Moshi instance. When the entry is absent or cannot be parsed, it falls back to a
 * default-constructed instance, so callers get either a non-null value or an exception. Listener
 * registration is forwarded to the underlying SharedStore.
 */
package ch.dordario.apgconnect.storage;

import android.content.Context;
import android.content.SharedPreferences;

import ch.dordario.apgconnect.config.LocationConfig;
import ch.dordario.apgconnect.config.ScanModeSource;
import ch.dordario.apgconnect.beacons.BeaconScanConfig;
import ch.dordario.apgconnect.beacons.EddystoneConfig;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;

import java.io.IOException;

public class PreferenceStore {
    private final SharedStore store;
    /**
     * Created lazily on first use and also used by SettingsSyncer, so values are written and read
     * back with the same adapters.
     */
    private static Moshi moshi;

    public PreferenceStore(Context context) {
        store = new SharedStore(context, true);
    }

    public PreferenceValue<BeaconScanConfig> ibeaconValue() {
        return PreferenceValue.create(this, ValueTypes.IBEACON);
    }

    public PreferenceValue<EddystoneConfig> eddystoneValue() {
        return PreferenceValue.create(this, ValueTypes.EDDYSTONE);
    }

    public PreferenceValue<LocationConfig> gpsValue() {
        return PreferenceValue.create(this, ValueTypes.GPS);
    }

    static Moshi getMoshi() {
        if (moshi == null) {
            moshi = new Moshi.Builder().build();
        }
        return moshi;
    }

    <T extends ScanModeSource> T read(String key, Class<T> clazz) {
        T result = null;
        String rawJSON = store.getString(key);
        if (rawJSON != null) {
            Moshi jsonEncoder = getMoshi();
            JsonAdapter<T> adapter = jsonEncoder.adapter(clazz);
            try {
                result = adapter.fromJson(rawJSON);
            }
            catch (IOException | JsonDataException e) {
                // A malformed entry is only logged; result stays null and the default instance
                // below is used instead.
                e.printStackTrace();
            }
        }
        try {
            if (result == null) {
                // Needs an accessible no-argument constructor; otherwise the failure is rethrown
                // as an unchecked exception.
                result = clazz.newInstance();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException();
        }
        return result;
    }

    void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getStore().addListener(listener);
    }

    SharedStore getStore() {
        return store;
    }
}
