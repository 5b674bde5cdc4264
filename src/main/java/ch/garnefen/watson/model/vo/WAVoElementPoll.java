/*
 * Holds a poll's question, state, colours and voting flags parsed from JSON. copy() makes a
 * partial duplicate. answers is not filled by jsonToVo.
 */
package ch.garnefen.watson.model.vo;

import ch.garnefen.watson.util.DDUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class WAVoElementPoll implements Cloneable {
	public int status;
	public String question;
	public ArrayList<WAVoElementPollAnswer> answers;
	public Boolean userHasVoted;
	public int pollId;
	public int backgroundColor;
	public int textColor;
	public int textColorSelected;
	public Boolean requiresUserLogin;
	
    public static WAVoElementPoll jsonToVo(JSONObject jsonObject) {
        if (null == jsonObject) { return null; }
        WAVoElementPoll vo = new WAVoElementPoll();
		
		vo.userHasVoted = DDUtils.getBooleanValue(jsonObject, "answered");
		vo.pollId = jsonObject.optInt("poll_id");
		vo.question = DDUtils.getStringParam(jsonObject, "question");
		vo.status = jsonObject.optInt("status");
        vo.backgroundColor = DDUtils.hexStringToUiColor(DDUtils.getStringParam(jsonObject, "background_color"), 1.0f, 0xff999999);
        vo.textColor = DDUtils.hexStringToUiColor(DDUtils.getStringParam(jsonObject, "text_color"), 1.0f, 0xff000000);
        // The selected text colour is fixed and not read from the JSON.
        vo.textColorSelected = 0xffffffff;
		// The login requirement is the negation of "is_public", so a poll marked public needs no
		// login.
		vo.requiresUserLogin = !DDUtils.getBooleanValue(jsonObject, "is_public");
        return vo;
	}
	
    public float fontSize() { return 36f; }
    
    /**
     * Only the listed fields are carried over, so the copy has answers and requiresUserLogin as
     * null.
     */
    public WAVoElementPoll copy() {
    	WAVoElementPoll vo = new WAVoElementPoll();
    	vo.pollId = pollId;
    	vo.question = question;
    	vo.status = status;
        vo.backgroundColor = backgroundColor;
        vo.textColor = textColor;
        vo.textColorSelected = textColorSelected;
    	vo.userHasVoted = userHasVoted;
    	return vo;
    }

}
