/*
 * Holds one file of an ad (its URL, name and options), read from a JSON object in which missing
 * keys give empty strings.
 */
package com.velrolia.android.sdk.dao;

import com.velrolia.android.sdk.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class FileDAO extends DAO {
  public String url;
  public String name;
  public FileOptionDAO options;

  public FileDAO() {
    this.url = "";
    this.name = "";
    this.options = new FileOptionDAO();
  }

  public FileDAO(JSONObject json) {
    try {
      this.url = getString(json, "url");
      this.name = getString(json, "name");
      this.options = new FileOptionDAO(getJSONObject(json, "options"));
    } catch (JSONException e) {
      // On a wrong-typed value, the fields not yet read, such as options, stay null.
      Log.e(e);
    }
  }
}
