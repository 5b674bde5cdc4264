/*
 * Holds one ad returned by the ad server: identifiers, size, type, click URL, display options and
 * the list of files. The JSON constructor reads each field through the DAO helpers, so missing
 * keys become empty strings or 0. Only a fully parsed object clears the empty flag. The
 * no-argument constructor gives an empty ad whose strings are all empty and whose file list has no
 * entries.
 */
package com.velrolia.android.sdk.dao;

import com.velrolia.android.sdk.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdDAO extends DAO {
  
  public boolean empty = true;
  public boolean error = false;

  public String networkId;
  public String campaignId;
  public String bannerId;
  public String contentunitId;
  public String logId;
  public int width;
  public int height;
  public String adType;
  public String clickUrl;
  
  public AdOptionDAO options;
  public ArrayList<FileDAO> files;
  
  public JSONObject json;
  
  public AdDAO() {
    this.networkId = "";
    this.campaignId = "";
    this.bannerId = "";
    this.contentunitId = "";
    this.logId = "";
    this.width = 0;
    this.height = 0;
    this.adType = "";
    this.clickUrl = "";
    this.options = new AdOptionDAO();
    this.files = new ArrayList<FileDAO>();
  }

  /**
   * Keeps the raw JSON in json, which the no-argument constructor leaves null.
   */
  public AdDAO(JSONObject json) {
    this.json = json;
    
    try {
      this.networkId = getString(json, "network_id");
      this.campaignId = getString(json, "campaign_id");
      this.bannerId = getString(json, "banner_id");
      this.contentunitId = getString(json, "contentunit_id");
      this.logId = getString(json, "log_id");
      this.width = getInt(json, "width");
      this.height = getInt(json, "height");
      this.adType = getString(json, "ad_type");
      this.clickUrl = getString(json, "click_url");
      this.options = new AdOptionDAO(getJSONObject(json, "options"));

      this.files = new ArrayList<FileDAO>();
      JSONArray files = getJSONArray(json, "files");
      
      for (int i = 0; i < files.length(); i++) {
        this.files.add(new FileDAO(files.getJSONObject(i)));
      }
      
      this.empty = false;
      
    } catch (JSONException e) {
      // On a JSONException, empty stays true and the fields not yet assigned keep their Java
      // defaults, such as null for files.
      Log.e(e);
    }
  }
}
