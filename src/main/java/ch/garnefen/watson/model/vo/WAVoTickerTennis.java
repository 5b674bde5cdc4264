/*
 * Tennis ticker with no fields; jsonToVo yields an empty instance for non-null JSON and null for
 * null.
 */
package ch.garnefen.watson.model.vo;

import org.json.JSONObject;

public class WAVoTickerTennis {

	public static WAVoTickerTennis jsonToVo(JSONObject jsonObject) {
		return jsonObject == null ? null : new WAVoTickerTennis();
	}
}
