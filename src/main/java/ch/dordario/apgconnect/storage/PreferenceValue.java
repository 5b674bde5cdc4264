/*
 * Watches one stored scan configuration and reports its new value to a single listener. create
 * builds the handle and runs init, which derives the key and value class from the scan mode and
 * registers a preferences callback. Each change to that key rereads the value through
 * PreferenceStore.read and passes it on.
 */
package ch.dordario.apgconnect.storage;

import android.content.SharedPreferences;

import ch.dordario.apgconnect.config.ScanModeSource;

public class PreferenceValue<T extends ScanModeSource> {
    private final PreferenceStore store;
    private String key;
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
    private Class<T> valueClass;
    private ValueListener<T> listener;

    private PreferenceValue(PreferenceStore store) {
        this.store = store;
    }

    public T get() {
        return store.read(key, valueClass);
    }

    private void init(int scanMode) {
        // For example, scan mode 2 gives the key "eddystone" and the class EddystoneConfig.
        key = ValueTypes.nameOf(scanMode);
        valueClass = ValueTypes.classOf(scanMode);
        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
                if (key.equals(PreferenceValue.this.key)) {
                    // Changes that arrive before setListener is called are dropped.
                    if (listener != null) {
                        listener.onChanged(get());
                    }
                }
            }
        };
        store.registerListener(prefsListener);
    }

    static <T extends ScanModeSource> PreferenceValue<T> create(PreferenceStore store, int scanMode) {
        PreferenceValue<T> self = new PreferenceValue<>(store);
        self.init(scanMode);
        return self;
    }

    public void setListener(ValueListener<T> listener) {
        this.listener = listener;
    }
}
