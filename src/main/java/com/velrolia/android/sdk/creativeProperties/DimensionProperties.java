package com.velrolia.android.sdk.creativeProperties;

import com.velrolia.android.sdk.util.Log;
import com.velrolia.android.sdk.util.ReflectedParcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Width and height (in dp) of MRAID creatives, shared by the expand and resize properties
 */
public class DimensionProperties extends ReflectedParcelable {

	private static final String WIDTH = "width";
	private static final String HEIGHT = "height";

	private int width;
	private int height;

	/**
	 * Reads width and height from the JSON that javascript sent; both are required.
	 */
	public DimensionProperties(String dimensionPropertiesString) throws JSONException {
		JSONObject jsonObject = new JSONObject(dimensionPropertiesString);
		this.width = jsonObject.getInt(WIDTH);
		this.height = jsonObject.getInt(HEIGHT);
	}

	public DimensionProperties(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public JSONObject toJSON() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(WIDTH, width);
			jsonObject.put(HEIGHT, height);
		} catch (JSONException e) {
			Log.e(e);
		}
		return jsonObject;
	}

}
