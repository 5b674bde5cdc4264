/*
 * Value holder for a validation outcome: an error code, a message and a JSON payload.
 */
package ch.garnefen.watson.model.vo;

import org.json.JSONObject;

public class WAVoValidateResult {

    public int errorCode;
    public String message;
    public JSONObject jsonObject;
}
