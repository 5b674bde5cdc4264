/*
 * Describes a front page section header, with its colours, title, link, sticky flag and image,
 * parsed from JSON or built empty. jsonToVo never returns null: null input yields emptySection's
 * black background and white text, with every string left null and sticky false.
 */
package ch.garnefen.watson.model.vo;

import android.graphics.Color;

import ch.garnefen.watson.util.DDUtils;

import org.json.JSONObject;

public class WAVoFrontSection {

	public int backgroundColor; 
	public int textColor; 
	public String title; 
	public String link; 
	public boolean sticky; 
	public String image; 
	public String imageLink; 
	
	//only for non-json
	public int headerId;
    
    public static WAVoFrontSection emptySection() {
        WAVoFrontSection vo = new WAVoFrontSection();
        vo.backgroundColor = Color.BLACK;
        vo.textColor = Color.WHITE;
        return vo;
    }
    
    public static WAVoFrontSection jsonToVo(JSONObject jsonObject){
    	WAVoFrontSection vo = null;
    	
    	if(jsonObject == null){
    		vo = emptySection();
    	}else{
    	
        	vo = new WAVoFrontSection();
        	// Background colour is read with alpha 0.95 and 242 as the last argument, where the
        	// text colour passes full alpha and Color.WHITE.
        	vo.backgroundColor =  DDUtils.hexStringToUiColor(DDUtils.getStringParam(jsonObject, "background_color"), 0.95f, 242); 
        	vo.textColor =  DDUtils.hexStringToUiColor(DDUtils.getStringParam(jsonObject, "text_color"), 1f, Color.WHITE); 
        	vo.title = DDUtils.getStringParam(jsonObject, "title"); 
        	vo.link = DDUtils.getStringParam(jsonObject, "link"); 
        	vo.sticky = DDUtils.getBooleanValue(jsonObject, "sticky"); 
        	vo.image = DDUtils.getStringParam(jsonObject, "image");  
        	vo.imageLink = DDUtils.getStringParam(jsonObject, "image_link");  
    	}
    	
    	return vo;
    }
}
