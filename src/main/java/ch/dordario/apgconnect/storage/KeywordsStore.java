/*
 * Keeps a set of keyword strings in a private SharedPreferences file and reports changes to one
 * keyword listener. getKeywords reads the stored set or an empty one, and setKeywords writes
 * asynchronously through apply. setKeywordsListener registers a preferences callback that,
 * whenever the keywords key changes, rereads the set and hands it to the listener if that listener
 * is still reachable.
 */
package ch.dordario.apgconnect.storage;

import android.content.Context;
import android.content.SharedPreferences;

import ch.dordario.apgconnect.ad.IKeywordsListener;
import ch.dordario.apgconnect.util.SdkLog;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

public class KeywordsStore {
    private final SharedPreferences prefs;
    private WeakReference<IKeywordsListener> listenerRef;
    /**
     * Held as a field because SharedPreferences keeps registered listeners only weakly; without
     * this reference the callback could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener listener;

    public KeywordsStore(Context context) {
        prefs = context.getSharedPreferences("ch.apgsda.settings.keywords", Context.MODE_PRIVATE);
    }

    public Set<String> getKeywords() {
        Set<String> keywords = new HashSet<>();
        if (prefs.contains("apg_keywords")) {
            // The stored set itself is returned, and callers should not modify it.
            Set<String> set = prefs.getStringSet("apg_keywords", null);
            if (set != null) {
                keywords = set;
            }
        }
        return keywords;
    }

    public void setKeywords(Set<String> set) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("apg_keywords", set);
        editor.apply();
    }

    public void setKeywordsListener(IKeywordsListener delegate) {
        listenerRef = new WeakReference<>(delegate);
        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                if (key.equals("apg_keywords")) {
                    SdkLog.debug(SdkLog.LogCategory.STORAGE, "didUpdateKeywords");
                    // The listener is weakly referenced, so once it has been collected the change
                    // is only logged.
                    IKeywordsListener current = listenerRef.get();
                    if (current != null) {
                        current.didUpdateKeywords(getKeywords());
                    }
                    else {
                        SdkLog.debug(SdkLog.LogCategory.STORAGE, "mKeywordDelegate was null");
                    }
                }
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }
}
