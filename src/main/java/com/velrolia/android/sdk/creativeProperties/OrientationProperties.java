package com.velrolia.android.sdk.creativeProperties;

import com.velrolia.android.sdk.util.ReflectedParcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulates orientation properties of mraid creatives
 */
public class OrientationProperties extends ReflectedParcelable {

	private static final String ALLOW_ORIENTATION_CHANGE = "allowOrientationChange";
	private static final String FORCE_ORIENTATION = "forceOrientation";
	
	/**
	 * Set only by the string constructor, so toJSON returns null for objects built from values.
	 * The setters do not update it.
	 */
	private JSONObject jsonObject;
	private boolean allowOrientationChange;
	private String forceOrientation;

	/**
	 * After getting the orientation properties as a JSONObject from javascript
	 * the constructor will read its values.
	 * 
	 * @param orientationPropertiesObject
	 * @throws JSONException
	 */
	public OrientationProperties(String orientationPropertiesObject) throws JSONException {

		this.jsonObject = new JSONObject(orientationPropertiesObject);

		// Missing keys leave allowOrientationChange false and forceOrientation null.
		if (jsonObject.has(ALLOW_ORIENTATION_CHANGE)) {
			this.allowOrientationChange = jsonObject.getBoolean(ALLOW_ORIENTATION_CHANGE);
		}

		if (jsonObject.has(FORCE_ORIENTATION)) {
			this.forceOrientation = jsonObject.getString(FORCE_ORIENTATION);
		}

	}

	/**
	 * Creates an orientation properties object. Use this constructor for
	 * internal (SDK) purposes only.
	 * 
	 * @param allowOrientationChange
	 * @param forceOrientation
	 */
	public OrientationProperties(boolean allowOrientationChange, String forceOrientation) {
		this.allowOrientationChange = allowOrientationChange;
		this.forceOrientation = forceOrientation;
	}

	public boolean isAllowOrientationChange() {
		return allowOrientationChange;
	}

	public void setAllowOrientationChange(boolean allowOrientationChange) {
		this.allowOrientationChange = allowOrientationChange;
	}

	public String getForceOrientation() {
		return forceOrientation;
	}

	public void setForceOrientation(String forceOrientation) {
		this.forceOrientation = forceOrientation;
	}

	// Accessing method
	public JSONObject toJSON() {
		// Returns the JSON as it was received, not the current field values.
		return this.jsonObject;
	}

}
