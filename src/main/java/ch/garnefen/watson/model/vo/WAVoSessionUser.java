/*
 * Holds the logged-in user's profile and session state, built from API JSON or restored from a
 * Gson string. getSessionState lets tryOutPhase override the stored state, and jsonToVo marks
 * parsed users VALID.
 */
package ch.garnefen.watson.model.vo;

import ch.garnefen.watson.util.DDUtils;

import com.google.gson.Gson;

import org.json.JSONObject;

public class WAVoSessionUser {
    public static enum SESSION_STATE{
        UNKNOWN,
        VALID,
        INVALID
    };

    public boolean tryOutPhase = false;

    public String username;
    public String email;
    public String avatar;
    public int userId;
    private SESSION_STATE _sessionState;
    public String mobilePhone;

    public WAVoSessionUser() {

    }


    /**
     * A user in the try-out phase always reads as INVALID; otherwise the stored state is returned,
     * which is null until setSessionState runs.
     */
    public SESSION_STATE getSessionState() {
        if(tryOutPhase){
            return SESSION_STATE.INVALID;
        }

        return _sessionState;
    }


    /**
     * Gson writes every non-transient field, including the private session state and tryOutPhase,
     * so gsonToVo restores both.
     */
    public String voToGson( ) {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static WAVoSessionUser gsonToVo(String vo){
        Gson gson = new Gson();
        return gson.fromJson(vo, WAVoSessionUser.class);
    }


    public void setSessionState(SESSION_STATE sessionState) {
        this._sessionState = sessionState;
    }

    public static WAVoSessionUser jsonToVo(JSONObject jsonObject) {
        WAVoSessionUser vo = null;

        if(jsonObject != null){
            vo = new WAVoSessionUser();
            vo.userId = jsonObject.optInt("id");
            // A missing username becomes an empty string, the other strings are read without a
            // default, and a missing id gives 0.
            vo.username = DDUtils.getStringParam(jsonObject, "username", "");
            vo.avatar = DDUtils.getStringParam(jsonObject, "photo");
            vo.mobilePhone = DDUtils.getStringParam(jsonObject, "mobilephone");
            vo.email = DDUtils.getStringParam(jsonObject, "email");
            vo.setSessionState(SESSION_STATE.VALID);
        }

        return vo;
    }

}
