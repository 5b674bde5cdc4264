/*
 * Reads a multi-teaser block's colours and tag from JSON. The stories list is not filled by
 * jsonToVo.
 */
package ch.garnefen.watson.model.vo;

import ch.garnefen.watson.util.DDUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class WAVoElementMultiTeaser {
	public int backgroundColor;
	public ArrayList<WAVoElementMultiTeaserStory> stories;
	public String tag;
	public int tagFontColor;
	public int textColor;
	
    public static WAVoElementMultiTeaser jsonToVo(JSONObject jsonObject) {
        if (null == jsonObject) { return null; }
        WAVoElementMultiTeaser vo = new WAVoElementMultiTeaser();
        // Each of the three colours passes 1.0f and its own fallback value to
        // DDUtils.hexStringToUiColor.
        vo.backgroundColor = DDUtils.hexStringToUiColor(DDUtils.getStringParam(jsonObject, "background_color"), 1.0f, 0xff999999);
        vo.textColor = DDUtils.hexStringToUiColor(DDUtils.getStringParam(jsonObject, "text_color"), 1.0f, 0xff000000);
        vo.tag = DDUtils.getStringParam(jsonObject, "tag");
        vo.tagFontColor = DDUtils.hexStringToUiColor(DDUtils.getStringParam(jsonObject, "tag_font_color"), 1.0f, 0xffffffff);
        return vo;
    }
}
