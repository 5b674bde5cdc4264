/*
 * Maps flipper JSON to its HTML, base URL and URL strings.
 */
package ch.garnefen.watson.model.vo;

import ch.garnefen.watson.util.DDUtils;

import org.json.JSONObject;

public class WAVoElementFlipper {
	/**
	 * Not set by jsonToVo; it stays null unless assigned elsewhere.
	 */
	public WAVoElementTeaser teaser;
	public String flipperHtml;
	public String flipperBaseURL;
	public String flipperUrl;
	
	public static WAVoElementFlipper jsonToVo(JSONObject jsonObject) {
		if (null == jsonObject) { return null; }
		WAVoElementFlipper vo = new WAVoElementFlipper();
		vo.flipperHtml = DDUtils.getStringParam(jsonObject, "flipper_html");
		vo.flipperBaseURL = DDUtils.getStringParam(jsonObject, "flipper_base_url");
		vo.flipperUrl = DDUtils.getStringParam(jsonObject, "flipper_url");
		return vo;
	}
}
