/*
 * Parses a tag teaser from JSON, with its id, name, title, follow flag and an image URL resolved
 * relative to the base URL.
 */
package ch.garnefen.watson.model.vo;

import ch.garnefen.watson.util.DDUtils;

import java.net.URL;

import org.json.JSONObject;

public class WAVoElementTagTeaser {
	public int tagId;
	public String tagName;
	public String title;
	public URL imageUrl;
	public boolean isUserFollowing;
	
	public static WAVoElementTagTeaser jsonToVo(JSONObject jsonObject) {
        if (null == jsonObject) return null;
        WAVoElementTagTeaser vo = new WAVoElementTagTeaser();
        // The id comes from "tag_id", not "id" as in the author teaser, and it is 0 when missing.
        vo.tagId = jsonObject.optInt("tag_id");
		vo.isUserFollowing = DDUtils.getBooleanValue(jsonObject, "followed");
		vo.tagName = DDUtils.getStringParam(jsonObject, "name");
		vo.imageUrl = DDUtils.createUrlRelativeToBaseUrl(DDUtils.getStringParam(jsonObject, "teaser_image"));
		vo.title = DDUtils.getStringParam(jsonObject, "title");
        return vo;
	}
}
