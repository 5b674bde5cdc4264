/*
 * Parses a most-read entry with link, title and story id from JSON; jsonToVo returns null for null
 * input, and story_id is 0 when the key is missing or not numeric.
 */
package ch.garnefen.watson.model.vo;

import ch.garnefen.watson.util.DDUtils;

import org.json.JSONObject;

public class WAVoMostRead {

    public String link;
    public String title;
    public int story_id;


    public static WAVoMostRead jsonToVo(JSONObject jsonObject){
        WAVoMostRead vo = null;

        if(jsonObject != null){
            vo = new WAVoMostRead();
            vo.link = DDUtils.getStringParam(jsonObject, "link");
            vo.title = DDUtils.getStringParam(jsonObject, "title");
            vo.story_id = jsonObject.optInt("story_id");
        }

        return vo;
    }
}
