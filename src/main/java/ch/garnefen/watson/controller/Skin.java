/*
 * Holds the app's skin as static state: typefaces loaded once from assets, and a map from style
 * key to a color, text value or media descriptor. The map starts with built-in colors, and setSkin
 * replaces it with those defaults merged with the entries of a chapter's skin_android/skin.json.
 * The typed getters cast the stored object to the requested kind, or return a new empty object for
 * unknown keys. getMediaWithDensity picks the image variant for the screen density and loads it
 * from the chapter's skin folder. It keeps loaded images in a soft-reference cache that setSkin
 * clears. Font getters return null until init has run.
 */
package ch.garnefen.watson.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;

import ch.garnefen.watson.L;
import ch.garnefen.watson.R;
import ch.garnefen.watson.model.vo.VoSkinColor;
import ch.garnefen.watson.model.vo.VoSkinMedia;
import ch.garnefen.watson.model.vo.VoSkinValue;
import ch.garnefen.watson.util.DDUtils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Skin {
	
	/**
	 * Set only by a setSkin call whose directory exists; getDrawable resolves every image path
	 * against it.
	 */
	private static File _chapterDir;	
	private static final String SKIN_FILE_FOLDER = "skin_android";
	
	/**
	 * Type ids compared with each entry's modultyp_id in skin.json; the color branch compares with
	 * the literal 0, which equals this value.
	 */
	public static final int SKIN_COLOR = 0;
	public static final int SKIN_VALUE = 1;
	public static final int SKIN_MEDIA = 2;
	
	/**
	 * Values are VoSkinColor, VoSkinValue or VoSkinMedia objects; the getters cast blindly, so
	 * asking for the wrong kind of a stored key throws ClassCastException.
	 */
	private static HashMap<String, Object> _skins = new HashMap<String, Object>();	
	/**
	 * Soft references let the VM drop bitmaps under memory pressure; a cleared entry is simply
	 * reloaded from disk on the next request.
	 */
	private static HashMap<String, SoftReference<BitmapDrawable>> cache = new HashMap<String, SoftReference<BitmapDrawable>>();
	
	//Static Farb Keys
	public static final String COLOR_LIGHT_GREY = "light_grey";
	public static final String COLOR_DARK_BLUE = "dark_blue";
	public static final String COLOR_TEXT = "color_text";
	public static final String COLOR_BUTTON_TEXT = "color_button_text";
	public static final String CATEGORY_CELL_BG = "category_cell_bg";
	
	private static HashMap<String, Typeface> fonts = new HashMap<String, Typeface>();
	
	public static void init(Context context){
		fonts.put("FONT_GUDEA_BOLD", Typeface.createFromAsset(context.getAssets(), "Gudea-Bold.ttf"));
		fonts.put("FONT_GUDEA_ITALIC", Typeface.createFromAsset(context.getAssets(), "Gudea-Italic.ttf"));
		fonts.put("FONT_GUDEA", Typeface.createFromAsset(context.getAssets(), "Gudea-Regular.ttf"));
		
		fonts.put("FONT_ITALIC", Typeface.createFromAsset(context.getAssets(), "Merriweather-Italic.ttf"));
		fonts.put("FONT_BOLD_ITALIC", Typeface.createFromAsset(context.getAssets(), "Merriweather-HeavyItalic.ttf"));
		
		fonts.put("FONT_OPEN_SANS", Typeface.createFromAsset(context.getAssets(), "OpenSans-Regular.ttf"));
		fonts.put("FONT_OPEN_SANS_BOLD", Typeface.createFromAsset(context.getAssets(), "OpenSans-Bold.ttf"));
		fonts.put("FONT_OPEN_SANS_BOLD_ITALIC", Typeface.createFromAsset(context.getAssets(), "OpenSans-BoldItalic.ttf"));
	}
	
	public static Typeface getFont(String fontName){
		return fonts.get(fontName);
	}
	
	public static Typeface FontButtons(){return getFont("FONT_GUDEA");}	
	public static Typeface FontInputField(){return getFont("FONT_GUDEA");}
	public static Typeface FontItalic(){return getFont("FONT_ITALIC");}
	public static Typeface FontBoldItalic(){return getFont("FONT_BOLD_ITALIC");}
	public static Typeface FontHelveticaBold(){return getFont("FONT_GUDEA_BOLD");}	
	public static Typeface FontHelvetica(){return getFont("FONT_GUDEA");}
	public static Typeface FontGudea(){return getFont("FONT_GUDEA");}
	public static Typeface FontGudeaItalic(){return getFont("FONT_GUDEA_ITALIC");}
	public static Typeface FontGudeaBold(){return getFont("FONT_GUDEA_BOLD");}
	public static Typeface FontOpenSans(){return getFont("FONT_OPEN_SANS");}
	public static Typeface FontOpenSansBold(){return getFont("FONT_OPEN_SANS_BOLD");}
	public static Typeface FontOpenSansBoldItalic(){return getFont("FONT_OPEN_SANS_BOLD_ITALIC");}
	
	
	/**
	 * Standardwerte fuer die General Farben
	 */
	public static HashMap<String, Object> getStaticSkinValues() {
		// A new map on every call, so setSkin can add to it without touching the map currently in
		// use.
		HashMap<String, Object> skinsArray = new HashMap<String, Object>();

		VoSkinColor vo = new VoSkinColor();
		vo.color = "aaaaaa";
		vo.alpha = (short) 255;
		skinsArray.put(COLOR_LIGHT_GREY, vo);

		VoSkinColor vo2 = new VoSkinColor();
		vo2.color = "001155";
		vo2.alpha = (short) 255;
		skinsArray.put(COLOR_DARK_BLUE, vo2);

		VoSkinColor vo3 = new VoSkinColor();
		vo3.color = "666666";
		vo3.alpha = (short) 255;
		skinsArray.put(COLOR_TEXT, vo3);

		VoSkinColor vo4 = new VoSkinColor();
		vo4.color = "333333";
		vo4.alpha = (short) 255;
		skinsArray.put(COLOR_BUTTON_TEXT, vo4);

		VoSkinColor cat = new VoSkinColor();
		cat.color = "eeeeee";
		cat.alpha = (short) 255;
		skinsArray.put(CATEGORY_CELL_BG, cat);
		return skinsArray;
	}

	static {
		// Gives the getters the default colors before any chapter skin is set.
		_skins = getStaticSkinValues();
	}

	public static void setSkin(File chapterDir) {
		// Cached bitmaps come from the previous chapter's folder, so the cache is emptied first. A
		// null or missing directory returns after this step and keeps the current map and
		// directory.
		clear();
		HashMap<String, Object> skinsArray = getStaticSkinValues();

		if (chapterDir == null || !chapterDir.exists()) {
			return;
		}

		_chapterDir = chapterDir;

		File skinFile = new File(_chapterDir, SKIN_FILE_FOLDER + "/" + "skin.json");
		String content = DDUtils.readFile(skinFile);

		try {
			JSONArray skins = new JSONArray(content);
			for (int i = 0; i < skins.length(); i++) {
				JSONObject obj = skins.getJSONObject(i);
				int modulTypeId = obj.getInt("modultyp_id");
				
				if (modulTypeId == 0) {
					VoSkinColor vo = new VoSkinColor();
					vo.color = obj.getString("value");
					// Alpha arrives as a fraction and is scaled to 0..255, e.g. 0.5 * 255 = 127.5,
					// which rounds to 128.
					vo.alpha = (short) Math.round(obj.getDouble("alpha") * 255);
					skinsArray.put(obj.getString("key"), vo);
				}
				else if (modulTypeId == SKIN_VALUE){
					VoSkinValue vo = new VoSkinValue();
					vo.value = obj.getString("value");
					// Empty strings are not stored, so getValue then returns an empty VoSkinValue
					// for that key.
					if (!vo.value.equals("")){					
						skinsArray.put(obj.getString("key"), vo);
					}
				}
				else if (modulTypeId == SKIN_MEDIA){
					VoSkinMedia vo = new VoSkinMedia();
					vo.mdpi = obj.getString("mdpi");
					vo.ldpi = obj.getString("ldpi");
					vo.hdpi = obj.getString("hdpi");
					
					// A duplicate key is only logged; the later entry overwrites the earlier one.
					if (skinsArray.containsKey(obj.getString("key")))
						L.v("ACHTUNG !!!! dieser Style Key exisitert schon");
					
					skinsArray.put(obj.getString("key"), vo);
				}
			}
		} catch (Exception ex) {
			// A malformed entry or unreadable file ends the loop here; entries read before it stay
			// in the map along with the defaults.
			L.v(ex.toString());
		}
		
		// The map is swapped in only once it is complete, so getters never see a half-filled map.
		_skins = skinsArray;
	}
	
	public static VoSkinColor getColor(String key) {
		if (_skins.containsKey(key)) {			
			return (VoSkinColor) _skins.get(key);
		}
		else {			
			return new VoSkinColor();
		}
	}
	
	public static VoSkinValue getValue(String key) {		
		if (_skins.containsKey(key)) {			
			return (VoSkinValue) _skins.get(key);
		}
		else {			
			return new VoSkinValue();
		}
	}
	
	public static VoSkinMedia getMedia(String key) {
		if (_skins.containsKey(key)) {			
			return (VoSkinMedia) _skins.get(key);
		}
		else {			
			return new VoSkinMedia();
		}
	}
	
	/**
	 * Returns null for a null or empty key. A bitmap that fails to load gets the broken
	 * placeholder, which is not cached, so loading is retried on every call.
	 */
	public static BitmapDrawable getMediaWithDensity(String key, Activity context){
		if (key != null && !key.equals("")){
			if (cache.containsKey(key)){
				SoftReference<BitmapDrawable> ref = cache.get(key);
				BitmapDrawable bmp = ref.get();
				if (bmp != null){
					return bmp;
				}
			}
			
			DisplayMetrics metrics = new DisplayMetrics();
			context.getWindowManager().getDefaultDisplay().getMetrics(metrics);

			BitmapDrawable bmp = null;
			
			// Only low, high and extra-high densities have branches; all others, medium included,
			// use the mdpi file below.
			switch (metrics.densityDpi) {
				case DisplayMetrics.DENSITY_LOW:
					L.v("getMediaName = DENSITY_LOW");
					bmp = getDrawable(getMedia(key).ldpi, DisplayMetrics.DENSITY_LOW);
					break;
				case DisplayMetrics.DENSITY_HIGH:
					L.v("getMediaName = DENSITY_HIGH");
					bmp = getDrawable(getMedia(key).hdpi, DisplayMetrics.DENSITY_HIGH);
					break;
				case DisplayMetrics.DENSITY_XHIGH:
					L.v("getMediaName = DENSITY_X");
					bmp = getDrawable(getMedia(key).xdpi, DisplayMetrics.DENSITY_XHIGH);
					if (bmp == null) {
						// With no xdpi file, the hdpi file is used but with target density 426
						// instead of DENSITY_XHIGH.
						bmp = getDrawable(getMedia(key).hdpi, 426);
					}
					break;
				default:
					break;
			}
			
			// Fallback auf mdpi, falls fuer die Dichte kein Bild geladen werden konnte
			L.v("getMediaName = DENSITY_MEDIUM");
			// Also reached when a density-specific file is missing or cannot be decoded.
			if (bmp == null){
				bmp = getDrawable(getMedia(key).mdpi, DisplayMetrics.DENSITY_MEDIUM);
			}
			
			if (bmp != null){			
				cache.put(key, new SoftReference<BitmapDrawable>(bmp));
			}
			else{				
				bmp = (BitmapDrawable) context.getResources().getDrawable(R.drawable.broken);
			}			
			return bmp;
		}
		else{
			return null;
		}		
	}
	
	/**
	 * Returns null on any failure: a file that cannot be decoded makes createFromPath return null,
	 * and the following call then throws, which the catch below absorbs.
	 */
	private static BitmapDrawable getDrawable(String filename, int density){		
		BitmapDrawable bmp = null;
		try{
			bmp =(BitmapDrawable) BitmapDrawable.createFromPath(_chapterDir.getAbsolutePath() + "/" + SKIN_FILE_FOLDER + "/" + filename);
			// Sets the density the bitmap is scaled for when drawn.
			bmp.setTargetDensity(density);
		}
		catch (Exception e) {
			L.v(e.toString());
		}
		
		return bmp;
	}
	
	/**
	 * Empties only the image cache; the skin map is left unchanged.
	 */
	public static void clear(){
		cache.clear();
	}
}
