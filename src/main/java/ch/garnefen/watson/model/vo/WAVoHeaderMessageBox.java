/*
 * Settings for a message box in the header, with defaults set in the constructor and partly
 * overridden from JSON.
 */
package ch.garnefen.watson.model.vo;

import android.graphics.Color;

import ch.garnefen.watson.util.DDUtils;

import org.json.JSONObject;

public class WAVoHeaderMessageBox {

	public int backgroundColor;
	public int textColor;
	public float backgroundAlpha;
	public String message;
	public boolean hidesAutomatically;
	
	/**
	 * Defaults: black background at 0.9 alpha, white text, and hiding on its own.
	 */
	public WAVoHeaderMessageBox(){
		backgroundColor = Color.BLACK;
		textColor = Color.WHITE;
		backgroundAlpha = 0.9f;
		hidesAutomatically = true;
	}
	
	public static WAVoHeaderMessageBox jsonToVo(JSONObject jsonObject){
		WAVoHeaderMessageBox vo = null;
		
		if(jsonObject != null){
			
			vo = new WAVoHeaderMessageBox();
			vo.textColor = DDUtils.hexStringToUiColor(DDUtils.getStringParam(jsonObject, "color"), 1, Color.WHITE);
			// A box that asks for an OK button does not hide by itself, so "ok_button" true gives
			// false here; background colour and alpha keep their defaults.
			vo.hidesAutomatically = !DDUtils.getBooleanValue(jsonObject, "ok_button");
			vo.message = DDUtils.getStringParam(jsonObject, "msg");
		}
		
		return vo;
	}
	
}
