/*
 * Holds the resize properties of a creative: offsets, whether it may extend offscreen, and the
 * custom close position, on top of the width and height the superclass keeps. The string
 * constructor passes the same JSON text to the superclass and then parses it again here for its
 * own four keys. The other constructor takes every value directly.
 */
package com.velrolia.android.sdk.creativeProperties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulates the resize properties of MRAID creatives
 * 
 */
public class ResizeProperties extends DimensionProperties {

	private static final String ALLOW_OFFSCREEN = "allowOffscreen";
	private static final String OFFSET_Y = "offsetY";
	private static final String OFFSET_X = "offsetX";
	private static final String CUSTOM_CLOSE_POSITION = "customClosePosition";
	
	private int offsetX;
	private int offsetY;
	private boolean allowOffscreen;
	private String customClosePosition;
	
	/**
	 * Throws JSONException if the text is not a JSON object or if a present key holds a value of
	 * the wrong type.
	 */
	public ResizeProperties(String resizePropertiesString) throws JSONException {

		super(resizePropertiesString);
		JSONObject resizePropertiesObject = new JSONObject(resizePropertiesString);
		
		// Each key is optional. When one is absent, the offsets stay 0, allowOffscreen stays false
		// and customClosePosition stays null, so callers must handle a null position.
		if (resizePropertiesObject.has(CUSTOM_CLOSE_POSITION)) {
			this.customClosePosition = resizePropertiesObject.getString(CUSTOM_CLOSE_POSITION);
		}
		if (resizePropertiesObject.has(OFFSET_X)) {
			this.offsetX = resizePropertiesObject.getInt(OFFSET_X);
		}
		if (resizePropertiesObject.has(OFFSET_Y)) {
			this.offsetY = resizePropertiesObject.getInt(OFFSET_Y);
		}
		if (resizePropertiesObject.has(ALLOW_OFFSCREEN)) {
			this.allowOffscreen = resizePropertiesObject.getBoolean(ALLOW_OFFSCREEN);
		}
	}

	public ResizeProperties(int width, int height, int offsetX, int offsetY,
			boolean allowOffscreen, String customClosePosition) {
		super(width, height);
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.allowOffscreen = allowOffscreen;
		this.customClosePosition = customClosePosition;
	}

	public boolean isAllowOffscreen() {
		return allowOffscreen;
	}

	public void setAllowOffscreen(boolean allowOffscreen) {
		this.allowOffscreen = allowOffscreen;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
	}

	public String getCustomClosePosition() {
		return customClosePosition;
	}

	public void setCustomClosePosition(String customClosePosition) {
		this.customClosePosition = customClosePosition;
	}

}
