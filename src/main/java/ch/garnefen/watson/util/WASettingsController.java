/*
 * Loads two JSON asset files into one settings object and answers typed lookups on it. The
 * constructor parses the settings file and then copies every top-level entry of the styles file
 * into it, so all getters read the merged object. A value can also be an object keyed by
 * "debug"/"release" and/or by environment names; stringForKey picks the entry for the current
 * build type and remote environment. intForKey and hexForKey go through stringForKey, so they only
 * see values stored as JSON strings.
 */
package ch.garnefen.watson.util;

import android.content.Context;

import ch.garnefen.watson.Environment;
import ch.garnefen.watson.RemoteEnvironment;

import org.json.JSONException;
import org.json.JSONObject;

public class WASettingsController {

    private static WASettingsController _sharedInstance = null;

    private JSONObject _settings = null;

    public WASettingsController(Context context) {
        _settings = loadFromAssetsFolder("settings_watson.json", context);
        JSONObject styles = loadFromAssetsFolder("styles_watson.json", context);
        // Styles are merged after the settings are parsed, so a style key that also exists in the
        // settings file replaces that setting.
        mergeStylesWithSettings(styles);
    }

    private void mergeStylesWithSettings(JSONObject styles) {
        for (int i = 0; i < styles.names().length(); i++) {
            try {
                String styleKey = styles.names().getString(i);
                _settings.put(styleKey, styles.get(styleKey));
            } catch (JSONException ignore) {
            }
        }
    }

    /**
     * Creates the instance on first use; only the first caller's context is used, and later
     * contexts are ignored.
     */
    public static WASettingsController sharedInstance(Context context) {
        if (_sharedInstance == null) {
            _sharedInstance = new WASettingsController(context);
        }

        return _sharedInstance;
    }

    public String stringForKey(String key) {
        if (_settings == null) {
            return "";
        }

        Object value = null;

        try {
            // JSONObject.get throws when the key is absent, and that case returns an empty string.
            value = _settings.get(key);
        } catch (JSONException ignore) {
            return "";
        }

        if (value == null) {
            value = "";
        } else if (value instanceof JSONObject) {
            // debug/release values, or values per environment
            boolean isDebugging = Environment.TYPE == Environment.Type.DEBUG;

            JSONObject json = (JSONObject) value;

            Object debugValues = null;
            try {
                debugValues = json.get("debug");
            } catch (JSONException ignore) {
            }

            Object releaseValues = null;
            try {
                releaseValues = json.get("release");
            } catch (JSONException ignore) {
            }

            // When neither build-type key is present, the object itself is read as a
            // per-environment map.
            if (debugValues == null && releaseValues == null) {
                value = getEnvironmentValue(json);
            } else {
                // Release is the default, and debug builds take the debug entry only if it exists.
                // Example: {"debug":"a","release":"b"} gives "a" when debugging and "b" otherwise,
                // while {"debug":"a"} in a release build leaves null and ends as "".
                value = releaseValues;
                if (isDebugging && debugValues != null) {
                    value = debugValues;
                }

                // The chosen build-type value may itself be an environment map, such as
                // {"release":{"staging":"s","store":"t"}}.
                if (value instanceof JSONObject) {
                    value = getEnvironmentValue((JSONObject) value);
                }
            }

        }

        // Numbers and booleans come back from get as boxed types rather than strings, so they also
        // yield "".
        return (value instanceof String) ? (String) value : "";
    }

    public int intForKey(String key) {
        String strValue = this.stringForKey(key);
        // An empty or non-numeric string, including the "" returned for a missing key, makes
        // parseInt throw NumberFormatException to the caller.
        int intValue = Integer.parseInt(strValue);
        return intValue;
    }

    public JSONObject jsonObjectForKey(String key) {
        JSONObject json = null;
        try {
            json = _settings.getJSONObject(key);
        } catch (JSONException ignore) {
        }
        return json;
    }

    public int hexForKey(String key) {
        int intValue = 0;
        try {
            String longString = this.stringForKey(key);
            longString = longString.replace("0x", "").replace("#", "");
            // The string is parsed as a long because eight hex digits such as FF336699 exceed the
            // int range. The cast keeps the low 32 bits, so a full-alpha ARGB color becomes a
            // negative int. Input that cannot be parsed leaves 0.
            intValue = (int) Long.parseLong(longString, 16);
        } catch (NumberFormatException ignore) {
        }

        return intValue;
    }

    private Object getEnvironmentValue(JSONObject json) {
        Object value = "";

        try {
            // falls through to the next environment until a value is found
            switch (RemoteEnvironment.ENVIRONMENT) {
                case ENV_DEVELOPMENT:
                    value = json.has("development") ? json.get("development") : null;
                    if (value != null) return value;
                case ENV_STAGING:
                    value = json.has("staging") ? json.get("staging") : null;
                    if (value != null) return value;
                case ENV_ALPHA:
                    value = json.has("alpha") ? json.get("alpha") : null;
                    if (value != null) return value;
                case ENV_BETA:
                    value = json.has("beta") ? json.get("beta") : null;
                    if (value != null) return value;
                case ENV_STORE:
                    value = json.has("store") ? json.get("store") : null;
                    if (value != null) return value;
            }
            value = "";
        } catch (JSONException ignore) {
            value = "";
        }

        return value;
    }

    private JSONObject loadFromAssetsFolder(String filename, Context context) {
        String configContent = DDUtils.readAssetFile(context, filename);
        JSONObject json = null;
        try {
            // A missing or malformed file prints its stack trace and yields null.
            json = new JSONObject(configContent);
        } catch (JSONException ignore) {
            ignore.printStackTrace();
        }
        return json;
    }
}
