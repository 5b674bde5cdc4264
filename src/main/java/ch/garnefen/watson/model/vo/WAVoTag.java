/*
 * Describes a tag parsed from JSON: name, description, id, colour, font sizes per device, link,
 * and whether it is subscribed or the default front. Helpers format the colour as "#RRGGBB", keep
 * the name on one line and pick the font size for the current device.
 */
package ch.garnefen.watson.model.vo;

import android.graphics.Color;

import ch.garnefen.watson.util.DDUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class WAVoTag implements Serializable {

	private static final long serialVersionUID = 0L;
	public String tag;
	public boolean subscribed;
    public boolean isFront;
    public int tagId;
    public String tagDescription;
    public int color;
    public String formatedTag;
    public float fontSizePhone;
    public float fontSizeTablet;
    public float fontSizeDesktop;
    public String link;

    public WAVoTag(){
    	subscribed =  false;
    }
	
	public static WAVoTag jsonToVo(JSONObject jsonObject){
		WAVoTag vo = null;
		
		if(jsonObject == null){
			
		}else{
			vo = new WAVoTag();
			
			// "preselected" sets the starting subscription, false when absent.
			vo.subscribed = jsonObject.optBoolean("preselected", false);
			
			vo.tagId = jsonObject.optInt("id"); 
			vo.tag = DDUtils.getStringParam(jsonObject, "name");
			vo.tagDescription = DDUtils.getStringParam(jsonObject, "description"); 
			vo.color = DDUtils.hexStringToUiColor(DDUtils.getStringParam(jsonObject, "font_color"), 1, Color.WHITE);
			// The last argument, 24, 26 or 28, is passed per device class to
			// convertWatsonFontSizeToPoint.
			vo.fontSizePhone = DDUtils.convertWatsonFontSizeToPoint(jsonObject, "font_size_phone", 24);
			vo.fontSizeTablet = DDUtils.convertWatsonFontSizeToPoint(jsonObject, "font_size_tablet", 26);
			vo.fontSizeDesktop = DDUtils.convertWatsonFontSizeToPoint(jsonObject, "font_size_desktop", 28);
			vo.isFront = jsonObject.optBoolean("is_default");
			vo.link = DDUtils.getStringParam(jsonObject, "link");
			
		}
		
		return vo;
	}

    public String getColorString(){
        // toHexString of an opaque colour gives eight digits with the alpha first; dropping the
        // first two leaves RGB, so 0xFF1A2B3C becomes "#1A2B3C".
        String tagFontColorWithAlpha = Integer.toHexString(color);
        tagFontColorWithAlpha = "#" + tagFontColorWithAlpha.toUpperCase().substring(2);
        return tagFontColorWithAlpha;
    }
	    
    public String getTagWithNonBreakingSpaces(){
    	// The non-breaking space U+00A0 keeps a multi-word tag from breaking across lines.
    	return this.tag.replace(" ", "\u00a0");
    }
    
    public int getFontSize() {
        // The float size is truncated to int; tablets use the tablet size and every other device
        // the phone size, and the desktop size is not used here.
        return (int) (DDUtils.isPad() ? fontSizeTablet : fontSizePhone);
    }
}
