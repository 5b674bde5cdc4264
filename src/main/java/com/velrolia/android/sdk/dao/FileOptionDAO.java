/*
 * Holds a file's click URL, which is empty when the key is absent or when the no-argument
 * constructor is used; a wrong-typed value leaves it null.
 */
package com.velrolia.android.sdk.dao;

import com.velrolia.android.sdk.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class FileOptionDAO extends DAO {
  public String clickUrl;

  public FileOptionDAO() {
    this.clickUrl = "";
  }

  public FileOptionDAO(JSONObject json) {
    try {
      this.clickUrl = getString(json, "click_url");
    } catch (JSONException e) {
      Log.e(e);
    }
  }
}
