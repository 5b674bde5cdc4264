/*
 * Parses a tag follow teaser from JSON: the tag id (0 when absent), the tag name and whether the
 * user follows the tag. Null JSON yields null.
 */
package ch.garnefen.watson.model.vo;

import ch.garnefen.watson.util.DDUtils;

import org.json.JSONObject;

public class WAVoElementAboTeaser
{
	public boolean	isUserFollowing;
	public int		tagId;
	public String	tagName;

	public static WAVoElementAboTeaser jsonToVo(JSONObject json)
	{
		WAVoElementAboTeaser vo = null;
		if (json != null)
		{
			vo = new WAVoElementAboTeaser();
			vo.tagId = json.optInt("tag_id");
			vo.isUserFollowing = DDUtils.getBooleanValue(json, "followed");
			vo.tagName = DDUtils.getStringParam(json, "name");
		}
		return vo;
	}

}
