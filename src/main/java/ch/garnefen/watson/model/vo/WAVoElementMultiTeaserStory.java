/*
 * Maps one story of a multi-teaser block from JSON, including share data and a publish date.
 * textColor is not read from the JSON and keeps its default.
 */
package ch.garnefen.watson.model.vo;

import ch.garnefen.watson.util.DDUtils;

import java.util.Calendar;

import org.json.JSONObject;

public class WAVoElementMultiTeaserStory {
	public int storyId;
	public String title;
	public String author;
	public String upperTitle;
	public String link;
	public Calendar publishDate;
	public int textColor;
	public String shareLink;
	public String shareText;
	
    public static WAVoElementMultiTeaserStory jsonToVo(JSONObject jsonObject) {
        if (null == jsonObject) { return null; }
        WAVoElementMultiTeaserStory vo = new WAVoElementMultiTeaserStory();
        // optInt gives 0 when "story_id" is absent or not numeric.
        vo.storyId = jsonObject.optInt("story_id");
        vo.title = DDUtils.getStringParam(jsonObject, "title");
        vo.author = DDUtils.getStringParam(jsonObject, "author");
        vo.upperTitle = DDUtils.getStringParam(jsonObject, "upper_title");
        vo.link = DDUtils.getStringParam(jsonObject, "link");
        // The "published_at" string is turned into a Calendar by DDUtils.StringToDate.
        vo.publishDate = DDUtils.StringToDate(DDUtils.getStringParam(jsonObject, "published_at"));
        vo.shareLink = DDUtils.getStringParam(jsonObject, "share_link");
        vo.shareText = DDUtils.getStringParam(jsonObject, "share_text");
        return vo;
	}
}
