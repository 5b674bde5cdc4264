/*
 * Keeps the ad server's cookies across launches by wrapping an in-memory BasicCookieStore and
 * mirroring it as a JSON array in private shared preferences. The constructor loads the array
 * once. Each addCookie, clear, or clearExpired that removed something rewrites the whole array
 * through save. Only cookies with an expiry date are written, so session cookies last only as long
 * as this object.
 */
package com.velrolia.android.sdk.cookie;

import android.content.Context;
import android.content.SharedPreferences;

import com.velrolia.android.sdk.util.Log;

import java.util.Date;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A cookie store that keeps the ad server's cookies across launches: the cookies are held in
 * memory and written to the shared preferences "adition.sdk.cookies" on every change.
 */
public class PersistentCookieStore implements CookieStore {

	private static final String PREFS = "adition.sdk.cookies";
	private static final String COOKIES = "cookies";

	private final BasicCookieStore store = new BasicCookieStore();
	private final SharedPreferences prefs;

	public PersistentCookieStore(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		try {
			// A missing entry reads as "[]", so a first launch starts empty. A malformed entry
			// stops the loop there, and the cookies already added stay.
			JSONArray cookies = new JSONArray(prefs.getString(COOKIES, "[]"));
			for (int i = 0; i < cookies.length(); i++) {
				JSONObject json = cookies.getJSONObject(i);
				BasicClientCookie cookie = new BasicClientCookie(json.getString("name"), json.getString("value"));
				// A null domain or path is saved without its key, so the null default of optString
				// gives the cookie null again.
				cookie.setDomain(json.optString("domain", null));
				cookie.setPath(json.optString("path", null));
				cookie.setSecure(json.optBoolean("secure"));
				cookie.setVersion(json.optInt("version"));
				if (json.has("expiry")) {
					cookie.setExpiryDate(new Date(json.getLong("expiry")));
				}
				store.addCookie(cookie);
			}
		} catch (JSONException e) {
			Log.e(e);
		}
	}

	@Override
	public void addCookie(Cookie cookie) {
		store.addCookie(cookie);
		save();
	}

	@Override
	public List<Cookie> getCookies() {
		return store.getCookies();
	}

	@Override
	public boolean clearExpired(Date date) {
		// Saves only when something was removed, sparing a preferences write on each check.
		boolean removed = store.clearExpired(date);
		if (removed) {
			save();
		}
		return removed;
	}

	@Override
	public void clear() {
		store.clear();
		save();
	}

	private void save() {
		JSONArray cookies = new JSONArray();
		try {
			for (Cookie cookie : store.getCookies()) {
				if (!cookie.isPersistent()) {
					continue;
				}
				JSONObject json = new JSONObject();
				json.put("name", cookie.getName());
				json.put("value", cookie.getValue());
				json.put("domain", cookie.getDomain());
				json.put("path", cookie.getPath());
				json.put("secure", cookie.isSecure());
				json.put("version", cookie.getVersion());
				// Stored as epoch milliseconds, which the constructor turns back into a Date. For
				// a BasicClientCookie, persistent means an expiry date is set.
				json.put("expiry", cookie.getExpiryDate().getTime());
				cookies.put(json);
			}
		} catch (JSONException e) {
			Log.e(e);
		}
		// apply updates the preferences at once and writes to disk in the background, so cookie
		// changes do not block the caller.
		prefs.edit().putString(COOKIES, cookies.toString()).apply();
	}
}
