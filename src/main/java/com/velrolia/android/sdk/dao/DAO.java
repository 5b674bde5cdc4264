/*
 * Base class for the ad data objects, supplying lookups on a JSONObject that return a default when
 * the key is absent.
 */
package com.velrolia.android.sdk.dao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DAO {
  /**
   * This helper and each one below returns its default ("", false, 0, or a new empty array or
   * object) only when the key is missing. A present key with a value of the wrong type still
   * throws JSONException from org.json.
   */
  protected String getString(JSONObject json, String name) throws JSONException {
    String out = "";
    if (json.has(name)) {
      out = json.getString(name);
    }
    return out;
  }

  protected boolean getBoolean(JSONObject json, String name) throws JSONException {
    boolean out = false;
    if (json.has(name)) {
      out = json.getBoolean(name);
    }
    return out;
  }

  protected int getInt(JSONObject json, String name) throws JSONException {
    int out = 0;
    if (json.has(name)) {
      out = json.getInt(name);
    }
    return out;
  }

  protected JSONArray getJSONArray(JSONObject json, String name) throws JSONException {
    JSONArray out = new JSONArray();
    if (json.has(name)) {
      out = json.getJSONArray(name);
    }
    return out;
  }

  protected JSONObject getJSONObject(JSONObject json, String name) throws JSONException {
    JSONObject out = new JSONObject();
    if (json.has(name)) {
      out = json.getJSONObject(name);
    }
    return out;
  }

}
