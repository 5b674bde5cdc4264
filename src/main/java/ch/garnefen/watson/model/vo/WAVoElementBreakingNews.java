/*
 * Builds a breaking-news banner from JSON, with text, two colours and one font size per display
 * mode. getTitleFontSize later picks one of the three sizes for the current WA_DISPLAY_MODE.
 */
package ch.garnefen.watson.model.vo;

import ch.garnefen.watson.util.DDUtils;

import org.json.JSONObject;

public class WAVoElementBreakingNews {
	public String text;
	public int fontColor;
	public int backgroundColor;
	public int paddingTop;
	public float fontSizePhone;
	public float fontSizeTablet;
	public float fontSizeDesktop;
	
	public static WAVoElementBreakingNews jsonToVo(JSONObject jsonObject) {
		if (null == jsonObject) { return null; }
		WAVoElementBreakingNews vo = new WAVoElementBreakingNews();
		// The top padding does not come from the JSON; it is always the result of
		// DDUtils.dpToPxRounded(0.0f).
		vo.paddingTop = DDUtils.dpToPxRounded(0.0f);
		// Each device class gets its own key and its own value (24, 28, 32) passed to
		// convertWatsonFontSizeToPoint along with that key.
		vo.fontSizePhone = DDUtils.convertWatsonFontSizeToPoint(jsonObject, "font_size_phone", 24.0f);
		vo.fontSizeTablet = DDUtils.convertWatsonFontSizeToPoint(jsonObject, "font_size_tablet", 28.0f);
		vo.fontSizeDesktop = DDUtils.convertWatsonFontSizeToPoint(jsonObject, "font_size_desktop", 32.0f);
		vo.text = DDUtils.getStringParam(jsonObject, "text");
		// The second argument comes from "font_color_transparent" through optLong, which gives 0
		// when the key is absent; the background colour below passes a fixed 1.0f instead.
		vo.fontColor = DDUtils.hexStringToUiColor(DDUtils.getStringParam(jsonObject, "font_color"), jsonObject.optLong("font_color_transparent"), 0xff999999);
		vo.backgroundColor = DDUtils.hexStringToUiColor(DDUtils.getStringParam(jsonObject, "background_color"), 1.0f, 0xff000000);
		return vo;
	}

	/**
	 * Desktop and tablet are matched explicitly, and every other mode, including null, falls
	 * through to the phone size.
	 */
	public float getTitleFontSize(DDUtils.WA_DISPLAY_MODE displayMode) {
		return (displayMode == DDUtils.WA_DISPLAY_MODE.WA_DISPLAY_MODE_DESKTOP ? fontSizeDesktop : (displayMode == DDUtils.WA_DISPLAY_MODE.WA_DISPLAY_MODE_TABLET ? fontSizeTablet : fontSizePhone));
	}
}
