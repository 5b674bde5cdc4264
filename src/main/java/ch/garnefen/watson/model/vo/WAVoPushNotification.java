/*
 * Turns an incoming push payload into a notification with message, badge, sound, a target type
 * with its value, and an id. jsonToVo returns null when the payload is null, has no "aps" object
 * or lacks aps.alert.body; otherwise the whole payload is kept in jsonNotification.
 */
package ch.garnefen.watson.model.vo;

import ch.garnefen.watson.util.DDUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WAVoPushNotification {

	public static enum PushType {
		UNDEFINED,
		FRONT,
		TAGFRONT,
		STORY,
		URL
	}

	public JSONObject jsonNotification;
	public String message; 
	public int badge;
	public String sound;
	public PushType type;
	public String value;
	public int id ;

	
	public static WAVoPushNotification jsonToVo(JSONObject jsonObject){
		WAVoPushNotification vo = null;

		if(jsonObject == null){
			
		}else{
			JSONObject aps = jsonObject.optJSONObject("aps");
			if(aps == null){
				
			}else{
				
				vo = new WAVoPushNotification();
				vo.jsonNotification = jsonObject;

				try {
					vo.message = aps.getJSONObject("alert").getString("body");
				} catch (JSONException e) {
					e.printStackTrace();
					return null; // notifications without an alert body are dropped
				}
				
				// A missing badge gives 0 and a missing sound an empty string.
				vo.badge = aps.optInt("bagde");
				vo.sound = aps.optString("sound");
				
				// "v" picks the target. Unknown or empty values leave type UNDEFINED, and "p" is read
				// only for story, tag and url.
				vo.type = PushType.UNDEFINED;
				String type = jsonObject.optString("v");
				if(DDUtils.hasContent(type)){
                    if (type.equals("front")) {
                        vo.type = PushType.FRONT;
                    } else if (type.equals("story")) {
                        vo.type = PushType.STORY;
                        vo.value = jsonObject.optString("p");
                    } else if (type.equals("tag")) {
                        vo.type = PushType.TAGFRONT;
                        vo.value = jsonObject.optString("p");
                    }else if (type.equals("url")) {
                        vo.type = PushType.URL;
                        vo.value = jsonObject.optString("p");
                    }
				}
				
				// Without a usable "id" key, the id falls back to the hash of the payload's JSON
				// text, so identical payloads share an id while differing ones usually get
				// different ids.
				int optionalId = jsonObject.toString().hashCode();
				vo.id = jsonObject.optInt("id", optionalId);
			}
			
		}
		
		return vo;
	}
	
}
