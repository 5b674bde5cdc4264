/*
 * Caches a user ID stored under the key userID and keeps that cache in step with the preferences.
 * The constructor loads the ID and registers a callback that reloads it on every change to that
 * key and then notifies the listener.
 */
package ch.dordario.apgconnect.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

public class UserIdStore {
    private String userId;
    private UserIdListener listener;
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
    private SharedStore store;

    public UserIdStore(Context context) {
        store = new SharedStore(context, true);
        loadUserId();
        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences shared, String key) {
                if (key.equals("userID")) {
                    loadUserId();
                    if (listener != null) {
                        listener.newUserID(userId);
                    }
                }
            }
        };
        store.addListener(prefsListener);
    }

    public void setListener(UserIdListener listener) {
        this.listener = listener;
    }

    public void setUserId(String newUserId) {
        // Skips the write when the cached ID already matches; the cache itself is updated only by
        // the callback after the write.
        if (userId == null || !userId.contentEquals(newUserId)) {
            store.putString("userID", newUserId);
        }
    }

    @Nullable
    public String getUserId() {
        // A null cache, for example when no ID is stored yet, triggers another read on each call.
        if (userId == null) {
            loadUserId();
        }
        return userId;
    }

    private void loadUserId() {
        userId = store.getString("userID");
    }
}
