/*
 * A teaser with no fields of its own; all parsing happens in the WAVoElementTeaser constructor.
 * The static factory differs from calling the constructor only in returning null for a null JSON
 * object.
 */
package ch.garnefen.watson.model.vo;

import org.json.JSONObject;

public class WAVoElementSimpleTeaser extends WAVoElementTeaser {

	public static WAVoElementSimpleTeaser jsonToVo(JSONObject jsonObject, int elementIndex, WAVoCluster voCluster) {
		if (null == jsonObject) { return null; }
		return new WAVoElementSimpleTeaser(jsonObject, elementIndex, voCluster);
	}

	public WAVoElementSimpleTeaser(JSONObject jsonObject, int _elementIndex, WAVoCluster _voCluster) {
		super(jsonObject, _elementIndex, _voCluster);
	}
	
	
}
