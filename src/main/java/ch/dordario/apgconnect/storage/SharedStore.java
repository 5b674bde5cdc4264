package ch.dordario.apgconnect.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings file. Every instance works on the same preferences file, so a value written
 * through one instance reaches the listeners added through any other.
 */
public class SharedStore {
    private static final String PREFERENCES_NAME = "ch.apgsda.settings";

    private final SharedPreferences prefs;
    private final boolean synchronous;

    /**
     * With synchronous true, putString writes to disk before it returns; otherwise the write is
     * applied in the background.
     */
    public SharedStore(Context context, boolean synchronous) {
        prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        this.synchronous = synchronous;
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit().putString(key, value);
        if (synchronous) {
            editor.commit();
        }
        else {
            editor.apply();
        }
    }

    /**
     * The preferences hold listeners only weakly, so the caller keeps its own reference.
     */
    public void addListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }
}
