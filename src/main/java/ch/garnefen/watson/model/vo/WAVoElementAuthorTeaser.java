/*
 * Parses an author teaser JSON object into a flat value object. jsonToVo reads the id, follow
 * flag, text fields, a photo URL resolved through DDUtils.createUrlRelativeToBaseUrl, and two
 * colours converted by DDUtils.hexStringToUiColor. It returns null for a null input and otherwise
 * always returns a new instance.
 */
package ch.garnefen.watson.model.vo;

import ch.garnefen.watson.util.DDUtils;

import java.net.URL;

import org.json.JSONObject;

public class WAVoElementAuthorTeaser {
	public int authorId;
	public URL photoUrl;
	public String name;
	public String function;
	public int backgroundColor;
	public int textColor;
	public String biography;
	public String email;
	public String twitter;
	public boolean isUserFollowing;
	
	public static WAVoElementAuthorTeaser jsonToVo(JSONObject jsonObject) {
        if (null == jsonObject) return null;
        WAVoElementAuthorTeaser vo = new WAVoElementAuthorTeaser();
        // optInt yields 0 when "id" is missing or not numeric, so 0 can mean either no id or a
        // real id of 0.
        vo.authorId = jsonObject.optInt("id");
		vo.isUserFollowing = DDUtils.getBooleanValue(jsonObject, "followed");
		vo.name = DDUtils.getStringParam(jsonObject, "name");
		vo.email = DDUtils.getStringParam(jsonObject, "email");
		vo.twitter = DDUtils.getStringParam(jsonObject, "twitter");
		vo.function = DDUtils.getStringParam(jsonObject, "function");
		vo.biography = DDUtils.getStringParam(jsonObject, "biography");
		// The raw "photo" string goes through DDUtils.createUrlRelativeToBaseUrl, so a relative
		// path in the JSON becomes a URL built against the base URL.
		vo.photoUrl = DDUtils.createUrlRelativeToBaseUrl(DDUtils.getStringParam(jsonObject, "photo"));
		// Both colours pass -1.0f and 0x00 as the extra arguments, while the other element parsers
		// pass 1.0f or a transparency value read from the JSON.
		vo.backgroundColor = DDUtils.hexStringToUiColor(DDUtils.getStringParam(jsonObject, "background_color"), -1.0f, 0x00);
		vo.textColor = DDUtils.hexStringToUiColor(DDUtils.getStringParam(jsonObject, "text_color"), -1.0f, 0x00);
        return vo;
	}
}
