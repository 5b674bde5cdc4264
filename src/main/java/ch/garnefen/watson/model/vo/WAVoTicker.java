/*
 * Builds a live ticker summary from a response holding "Liveticker", "Entries" and "Eventtype"
 * objects. Match data such as names, images, goals, score and finished state come from
 * "Liveticker", at most two headline entries come from "Entries", and the type comes from
 * Eventtype's "class". formattedResult then renders either the goal counts or the score string.
 */
package ch.garnefen.watson.model.vo;

import ch.garnefen.watson.util.DDUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WAVoTicker {

    public int tickerId;
    public String name;
    public int status;
    public String protagonistLeft;
    public String protagonistLeftImage;
    public String protagonistRight;
    public String protagonistRightImage;
    public boolean gameFinished;
    public String resultText;
    public String score;
    public String hockeyResultText;
    public int protagonistLeftGoals;
    public int protagonistRightGoals;
    /**
     * hasProtagonists and hasGoals record whether both keys of a pair were present, which optInt's
     * 0 for a missing key cannot show.
     */
    public boolean hasProtagonists = false;
    public boolean hasGoals;
    public boolean showProtagonistFrame;
    public String type;
    public List<TickerEntry> entries;
	
	public static WAVoTicker jsonToVo(JSONObject jsonObject) {
		WAVoTicker vo = null;
        if(jsonObject == null){

        }else{
            JSONObject liveTicker = jsonObject.optJSONObject("Liveticker");
            // Missing sections are replaced by empty JSON, so fields fall back to their
            // missing-key values instead of failing, and vo is non-null for any non-null input.
            if (liveTicker == null) liveTicker = new JSONObject();
            JSONArray jsonEntries = jsonObject.optJSONArray("Entries");
            if (jsonEntries == null) jsonEntries = new JSONArray();

            vo = new WAVoTicker();
                vo.tickerId = liveTicker.optInt("id");
                vo.name =  DDUtils.getStringParam(liveTicker, "name");
                vo.status =  liveTicker.optInt("status");
                vo.protagonistLeft =  DDUtils.getStringParam(liveTicker, "protagonist1");
                vo.protagonistRight =  DDUtils.getStringParam(liveTicker, "protagonist2");
                vo.protagonistLeftImage =  DDUtils.getStringParam(liveTicker, "protagonist1_img");
                vo.protagonistRightImage =  DDUtils.getStringParam(liveTicker, "protagonist2_img");
                vo.gameFinished =  DDUtils.getBooleanValue(liveTicker, "finished");
                vo.resultText =  DDUtils.getStringParam(liveTicker, "result_text");
                vo.score =  DDUtils.getStringParam(liveTicker, "score");
                vo.hockeyResultText =  DDUtils.getStringParam(liveTicker, "hockey_result_text");
                vo.protagonistLeftGoals =  liveTicker.optInt("protagonist1_goals");
                vo.protagonistRightGoals =  liveTicker.optInt("protagonist2_goals");
                vo.hasProtagonists = liveTicker.has("protagonist1") && liveTicker.has("protagonist2");
                vo.hasGoals = liveTicker.has("protagonist1_goals") && liveTicker.has("protagonist2_goals");
                vo.type = DDUtils.getStringParam(jsonObject.optJSONObject("Eventtype"), "class");
                vo.entries = new ArrayList<TickerEntry>();
                final int max_items = 2;
                // The limit counts positions, not accepted entries: with entries [no title, "A",
                // "B"], only the first two are read, the first is skipped, and the list ends as
                // ["A"].
                for(int i = 0; i < jsonEntries.length() && i < max_items; i++){
                    String title = null;
                    String text = null;
                    try{
                        // If "text" is missing after "title" was read, the exception leaves title
                        // set and text null, so the entry is still added with a null text.
                        title = jsonEntries.getJSONObject(i).getString("title");
                        text = jsonEntries.getJSONObject(i).getString("text");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if(DDUtils.hasContent(title)) {
                        vo.entries.add(new TickerEntry(title, text));
                    }
                }
                vo.showProtagonistFrame =  liveTicker.optBoolean("protagonist_img_frame", false);
        }
		return vo;
	}

    /**
     * Example: goals 2 and 1 give "2 : 1"; without both goal keys the raw score string is
     * returned, which may be null.
     */
    public String formattedResult(){
        return hasGoals ? protagonistLeftGoals + " : " + protagonistRightGoals : score;
    }

    public static class TickerEntry {
        public String title;
        public String text;
        public TickerEntry(String title, String text){this.title=title;this.text=text;}
    }
}
