/*
 * Holds the display options of an ad, read from the options object of the ad server response:
 * close image and expanded sizes, a custom close flag, and styling and timing values kept as
 * strings. The no-argument constructor sets every string to empty and every number to 0. The JSON
 * constructor reads each key with the DAO helpers, which return those same defaults for missing
 * keys.
 */
package com.velrolia.android.sdk.dao;

import com.velrolia.android.sdk.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AdOptionDAO extends DAO {
  
  public int closeImageSizeHeight;
  public int closeImageSizeWidth;
  
  public int expandsToHeight;
  public int expandsToWidth;
  
  public String cornerRadius;
  public String borderWidth;
  public String closeImagePlace;
  public boolean usesCustomClose;
  public String delayTime;
  public String animationTime;
  public String backgroundColor;
  public String foregroundColor;
  public String buttonText;
  public String buttonColor;
  public String buttonTextColor;
  public String closesAfter;
  public String expandsAfter;
  public String collapsesAfter;
  public String body;

  public AdOptionDAO() {
    this.closeImageSizeHeight = 0;
    this.closeImageSizeWidth = 0;
    this.expandsToHeight = 0;
    this.expandsToWidth = 0;
    this.cornerRadius = "";
    this.borderWidth = "";
    this.closeImagePlace = "";
    this.usesCustomClose = false;
    this.delayTime = "";
    this.animationTime = "";
    this.backgroundColor = "";
    this.foregroundColor = "";
    this.buttonText = "";
    this.buttonColor = "";
    this.buttonTextColor = "";
    this.closesAfter = "";
    this.expandsAfter = "";
    this.collapsesAfter = "";
    this.body = "";
  }

  public AdOptionDAO(JSONObject json) {
    try {
      // Sizes come from nested objects. A missing close_image_size or expands_to yields an empty
      // object, so a response without expands_to gives expandsToHeight and expandsToWidth of 0.
      JSONObject size = getJSONObject(json, "close_image_size");
      this.closeImageSizeHeight = getInt(size, "height");
      this.closeImageSizeWidth = getInt(size, "width");

      JSONObject expands = getJSONObject(json, "expands_to");
      this.expandsToHeight = getInt(expands, "height");
      this.expandsToWidth = getInt(expands, "width");

      this.cornerRadius = getString(json, "corner_radius");
      this.borderWidth = getString(json, "border_width");
      this.closeImagePlace = getString(json, "close_image_place");
      this.usesCustomClose = getBoolean(json, "uses_custom_close");
      this.delayTime = getString(json, "delay_time");
      this.animationTime = getString(json, "animation_time");
      this.backgroundColor = getString(json, "background_color");
      this.foregroundColor = getString(json, "foreground_color");
      this.buttonText = getString(json, "button_text");
      this.buttonColor = getString(json, "button_color");
      this.buttonTextColor = getString(json, "button_text_color");
      this.closesAfter = getString(json, "closes_after");
      this.expandsAfter = getString(json, "expands_after");
      this.collapsesAfter = getString(json, "collapses_after");
      this.body = getString(json, "body");
    } catch (JSONException e) {
      // A value of the wrong type stops parsing here. The fields not yet read keep Java defaults,
      // which is null for strings rather than empty, so readers should not assume non-null values.
      Log.e(e);
    }
  }
}
