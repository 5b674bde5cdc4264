/*
 * Writes each scan configuration from a BeaconConfiguration into the shared store as JSON, under
 * the key named for its scan mode.
 */
package ch.dordario.apgconnect.storage;

import android.content.Context;

import ch.dordario.apgconnect.config.ScanModeSource;
import ch.dordario.apgconnect.networking.BeaconConfiguration;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

public class SettingsSyncer {
    private PreferenceStore store;

    public SettingsSyncer(Context context) {
        store = new PreferenceStore(context);
    }

    public void sync(BeaconConfiguration config) {
        SharedStore store = this.store.getStore();
        for (ScanModeSource beaconConfig : config.getBeaconConfigs()) {
            Moshi moshi = PreferenceStore.getMoshi();
            // Uses the runtime class so each configuration type serializes with its own fields,
            // matching the class PreferenceStore.read later parses back into.
            JsonAdapter adapter = moshi.adapter(beaconConfig.getClass());
            String json = adapter.toJson(beaconConfig);
            String key = ValueTypes.nameOf(beaconConfig.getScanMode());
            String old = store.getString(key);
            // An identical configuration leaves the stored string untouched; only new or differing
            // JSON is written.
            if (old == null || !old.equals(json)) {
                store.putString(key, json);
            }
        }
    }
}
