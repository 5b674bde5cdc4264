/*
 * Builds a highlighted comment from JSON, reading the username and avatar from the "User" object
 * and the text from the "Comment" object. The avatar path is resolved against the base URL.
 */
package ch.garnefen.watson.model.vo;

import ch.garnefen.watson.util.DDUtils;

import java.net.URL;

import org.json.JSONObject;

public class WAVoCommentHighlighted
{

	public String	username;
	public URL		avatarUrl;
	public String	commentText;

	public static WAVoCommentHighlighted jsonToVo(JSONObject jso)
	{
		WAVoCommentHighlighted vo = new WAVoCommentHighlighted();
		JSONObject user = jso.optJSONObject("User");
		vo.username 	= DDUtils.getStringParam(user, "username");
		vo.avatarUrl 	= DDUtils.createUrlRelativeToBaseUrl(DDUtils.getStringParam(user, "avatar"));

		JSONObject comment = jso.optJSONObject("Comment");
		vo.commentText 	= DDUtils.getStringParam(comment, "comment");

		return vo;
	}

}
