/*
 * Maps one poll answer's id, text and score from JSON.
 */
package ch.garnefen.watson.model.vo;

import ch.garnefen.watson.util.DDUtils;

import org.json.JSONObject;

public class WAVoElementPollAnswer {
	public int answerId;
	public String answer;
	public float score;
	/**
	 * Not set by jsonToVo.
	 */
	public int calculatedPercent;
	
    public static WAVoElementPollAnswer jsonToVo(JSONObject jsonObject) {
        if (null == jsonObject) { return null; }
        WAVoElementPollAnswer vo = new WAVoElementPollAnswer();
		vo.answerId = jsonObject.optInt("id");
		vo.answer = DDUtils.getStringParam(jsonObject, "answer");
        // optLong gives 0 when "score" is missing, and the long is widened to float.
        vo.score = jsonObject.optLong("score");
		return vo;
	}
}
