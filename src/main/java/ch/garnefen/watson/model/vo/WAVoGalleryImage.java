package ch.garnefen.watson.model.vo;

import android.text.Spanned;

import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.Translate;

import java.io.Serializable;

import org.json.JSONObject;

public class WAVoGalleryImage extends WAVoGalleryItem implements Serializable {

	private static final long serialVersionUID = 0L;
	public WAVoElementGallery gallery;
	public String thmbImageUrl;
    public String imageUrl;
    public String title;
    public String text;
    public String source;
    public String textShort;
    public int width;
    public int height;

    /**
     * Link targets placed in the caption's "more" and "less" anchors.
     */
    public static final String WA_URL_GALLERY_TEXT_SHOW_LONG = "watson://internal/gallery/show_long_text";
    public static final String WA_URL_GALLERY_TEXT_SHOW_SHORT = "watson://internal/gallery/show_short_text";


    public static WAVoGalleryImage jsonToVo(JSONObject jsonObject, int index, WAVoElementGallery gallery){
    	WAVoGalleryImage vo = null;
    	
    	if(jsonObject != null){
    		vo = new WAVoGalleryImage();
    		// Text fields fall back to empty strings, while both image URLs are read without a
    		// default.
    		vo.title = DDUtils.getStringParam(jsonObject, "title", "");
    		vo.text = DDUtils.getStringParam(jsonObject, "text", ""); 
    		vo.textShort = DDUtils.getStringParam(jsonObject, "short_text", ""); 
    		vo.source = DDUtils.getStringParam(jsonObject, "credit", ""); 
    		vo.imageUrl = DDUtils.getStringParam(jsonObject, "imgdb_url"); 
    		vo.thmbImageUrl = DDUtils.getStringParam(jsonObject, "imgdb_url_small"); 
    		// A missing width or height becomes 0.
    		vo.width = jsonObject.optInt("width"); 
    		vo.height = jsonObject.optInt("height"); 
    		vo.index = index;
    		vo.gallery = gallery;
    	}
    	
    	return vo;
    }


    public Spanned getText( ){
        return createThumbnailTextShort(false);
    }

    public Spanned getTextShort( ){
        return createThumbnailTextShort(true);
    }

    private Spanned createThumbnailTextShort(boolean shortText) {
        String txt = "";
        String moreOrLess = "";

        // Example: textShort "Bern" and text "Bern at night" give "Bern ...more" in short mode and
        // "Bern at night ...less" in long mode; if the short text is empty or equals text, both
        // modes show text alone with no link.
        if (hasShortTextFromApi()) {
            if (shortText) {
                txt = textShort;
                moreOrLess = " <font color=\"#009ccc\"><a href=\"" + WAVoGalleryImage.WA_URL_GALLERY_TEXT_SHOW_LONG + "\" >..." + Translate.translate("more") + "</a></font>";
            }else if (DDUtils.hasContent(text)) {
                txt = text;
                moreOrLess = " <font color=\"#009ccc\"><a href=\"" + WAVoGalleryImage.WA_URL_GALLERY_TEXT_SHOW_SHORT + "\" >..." + Translate.translate("less") + "</a></font>";
            }

        } else if (DDUtils.hasContent(text)) {
            txt = text;
        }

        String txtSource = "";
        if (DDUtils.hasContent(source)) {
            txtSource = "  <font color=\"#999999\" face=\"Gudea\"><small><i>" + Translate.translate("source") + " " + source + "</i></small></font>";
        }

        // The assembled HTML goes through DDUtils.cleanContent, which produces the Spanned
        // returned to callers.
        return DDUtils.cleanContent(txt + moreOrLess + txtSource);
    }



    /**
     * True only when the short text is non-empty and differs from text; a null text simply makes
     * equals return false.
     */
    public boolean hasShortTextFromApi() {
        return DDUtils.hasContent(textShort) && !textShort.equals(text);
    }
}
