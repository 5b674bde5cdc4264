/*
 * Holds the expand properties of a creative, read from a JSON string or given directly, adding the
 * custom close flag to the width and height the superclass keeps. Both constructors set modal to
 * true, and nothing else changes it.
 */
package com.velrolia.android.sdk.creativeProperties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulates expand properties of MRAID creatives
 * 
 */
public class ExpandProperties extends DimensionProperties {

	private static final String USE_CUSTOM_CLOSE = "useCustomClose";
	private boolean useCustomClose;
	private final boolean isModal;

	public ExpandProperties(String expandPropertiesString) throws JSONException {
		super(expandPropertiesString);
		JSONObject jsonObject = new JSONObject(expandPropertiesString);
		
		// useCustomClose stays false when the key is absent, and a present but non-boolean value
		// throws JSONException.
		if (jsonObject.has(USE_CUSTOM_CLOSE)) {
			this.useCustomClose = jsonObject.getBoolean(USE_CUSTOM_CLOSE);
		}
		this.isModal = true;
	
	}

	public ExpandProperties(int width, int height, boolean useCustomClose) {
		super(width, height);
		this.useCustomClose = useCustomClose;
		this.isModal = true;
	}

	public boolean isUseCustomClose() {
		return useCustomClose;
	}

	public void setUseCustomClose(boolean useCustomClose) {
		this.useCustomClose = useCustomClose;
	}

	public boolean isModal() {
		return isModal;
	}

}
