/*
 * Hockey ticker with no fields: jsonToVo returns a new empty instance for any non-null JSON and
 * null otherwise.
 */
package ch.garnefen.watson.model.vo;

import org.json.JSONObject;

public class WAVoTickerHockey {

    public static WAVoTickerHockey jsonToVo(JSONObject jsonObject){
        return jsonObject == null ? null : new WAVoTickerHockey();
    }
}
