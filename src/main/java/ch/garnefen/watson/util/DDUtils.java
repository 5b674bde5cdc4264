package ch.garnefen.watson.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import ch.garnefen.watson.L;
import ch.garnefen.watson.R;
import ch.garnefen.watson.RemoteEnvironment;
import ch.garnefen.watson.WASettings;
import ch.garnefen.watson.views.front.cells.WACellTouchDelegate;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidParameterException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Central place (kind of singleton) where all helper methods 
 * used all over the app live
 * At least all general one
 */

public class DDUtils {

    private final static int BUFFER_SIZE = 1024 * 2;
	public static final int WA_MAX_WIDTH_MOBILE = 480;
	public static final int WA_MAX_WIDTH_TABLET = 1000;
	public static final int WA_MAX_WIDTH_DESKTOP = 1000000;
	private static String appVersionName = "";
	private static int appVersion = 0;
	private static String headerFieldXApp;
	private static String userAgent;
	private static int density;
	private static float ydpi;
	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

	public static enum WA_DISPLAY_MODE{
		WA_DISPLAY_MODE_DESKTOP,
		WA_DISPLAY_MODE_TABLET,
		WA_DISPLAY_MODE_MOBILE
	}

	/**
	 * Returns the user agent string used for all http calls.
	 */
	public static String getUserAgent(){
		return userAgent;
	}

	/**
	 * Returns the value for the X-App header field.
	 */
	public static String getHeaderFieldXApp() {
		return headerFieldXApp;
	}

	public static String getAppVersionName(){
		return appVersionName;
	}
	public static int getAppVersion(){
		return appVersion;
	}

    public static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Log.e("CRAP", e.getMessage(), e);
            }
        }
    }
	/**
	 * @return true if the delegate reports the tablet display mode
	 */
	public static boolean isMobileInLandscape(WeakReference<WACellTouchDelegate> delegate){
		// A null reference yields false. A non-null one is dereferenced directly.
		return delegate != null ? delegate.get().getDisplayMode() == DDUtils.WA_DISPLAY_MODE.WA_DISPLAY_MODE_TABLET : false;
	}

	private static boolean _isTablet = false;

    /**Inits app env*/
    public static void init(Context context) {
        if (context != null) {
            // Sizes LARGE and XLARGE both count as tablet. This must be set before
            // createUserAgentString runs, because the X-App header reads isPad() to pick "Tablet"
            // or "Phone".
            _isTablet = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >=
                    Configuration.SCREENLAYOUT_SIZE_LARGE;
            // Runs after _isTablet is assigned, so the header suffix matches the detected screen
            // size.
            createUserAgentString(context);
        }
    }

	/**
	 * Reads the display metrics of the activity and sets up analytics.
	 */
	public static void initActivity(Activity activity){
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay()
                .getMetrics(metrics);
        // Every dp/px conversion divides this by 160 and stays 0 until initActivity has run.
        // Before that, dpToPx returns 0 and pxToDp divides by zero, giving Infinity, or NaN for 0
        // px.
        density = metrics.densityDpi;
        ydpi = metrics.ydpi;
        //setup google analytics
        WAGoogleAnalytics.initGoogleAnalytics(activity);
	}

    /** convert dp to pixels */
	public static Float dpToPx(float dp) {
		// At 480 dpi the factor is 3, so 16dp becomes 48px.
		return (density / 160f) * dp;
	}

    public static int dpToPxRounded(float dp) {
        // Rounds up, so 10.2px becomes 11.
        return (int) Math.ceil(dpToPx(dp));
    }

	public static Float pxToDp(int pixelX) {
		return pixelX / (density / 160f);
	}

    public static Float pxToDp(float pixelX) {
        return pixelX / (density / 160f);
    }

    public static int pxToDpRounded(int pixelX) {
        return (int) Math.ceil((pixelX / (density / 160f)));
    }

    public static DDUtils.WA_DISPLAY_MODE getDisplayMode(float screenWidthPixels) {
		WA_DISPLAY_MODE mode;
		// The width is truncated to an int before converting. At 480 dpi, 1080px is 360dp, which
		// is mobile. At 320 dpi, 2560px is 1280dp, which is desktop. Exactly 480dp is still
		// mobile, and exactly 1000dp is still tablet.
		float screenWidthDp = pxToDp((int)screenWidthPixels);
		if (screenWidthDp > WA_MAX_WIDTH_TABLET) {
			mode = WA_DISPLAY_MODE.WA_DISPLAY_MODE_DESKTOP;
		} else if (screenWidthDp > WA_MAX_WIDTH_MOBILE) {
			mode = WA_DISPLAY_MODE.WA_DISPLAY_MODE_TABLET;
		} else {
			mode = WA_DISPLAY_MODE.WA_DISPLAY_MODE_MOBILE;
		}
		return mode;
	}

	/**
	 * Converts degrees to radians
	 * 
	 * @param deg
	 *            The degrees to transform in radians
	 * @return The radians of the degrees
	 */
	public static float DegreesToRadians(float deg) {
		return (float) ((deg * Math.PI) / 180.0);
	}

	/**
	 * Converts radians to degrees
	 * 
	 * @param rad
	 *            The radians to transform in degrees
	 * @return The degrees of the radians
	 */
	public static float RadiansToDegrees(float rad) {
		return (float) ((180.0F * rad) / Math.PI);
	}

	public static boolean isPad() {
		return _isTablet;
	}

	/**
	 * The cluster-cell aspect ratio, different for tablets and phones.
	 */
	public static float getClusterAspectRatio() {
		return isPad() ? 0.68f : 0.575f;
	}

	/** Returns the font size that fits best to the users device
	 * Provide both parameters, iPad and iPhone retina
	 */
	public static float getFontSize(float fontSizeiPad, float fontSizePhone) {
		if (isPad()){
			return 1.0f * fontSizeiPad;
		}
		else{
			return 1.0f * fontSizePhone;
		}
	}

    /** Returns the right font size for buttons
     */
    public static float getButtonFontSize(){
        return DDUtils.getFontSize(22.0f, 18.0f);
    }

    /** Returns the right button height for buttons
     * Its a bit bigger on tablets
     */
    public static int getButtonHeight(){
        // 48dp on tablets and 40dp on phones, rounded up to whole pixels.
        return isPad() ? dpToPxRounded(48.0f) : dpToPxRounded(40.0f);
    }

	/** Push notification state is not evaluated.
	 * @return always false
	 */
	public static Boolean userHasEnabledPushNotification(){
		return false;
	}

	/**
	 * Accepts a 6 or 8 character hex string and tries to parse it to an int
	 * representing a single 32bit color value.
	 *
	 * @param opacity optional parameter to define the opacity of the color (1.0 completely visible, 0.0 completely transparent). If set to -1 opacity will be ignored
	 * @param defaultColor returned if the hex string is null, not hex, or has neither 6 nor 8 characters
	 */
	public static int hexStringToUiColor (String hex, float opacity, int defaultColor) {
		// set opcacity
		int opacityInt = 255;
		// An opacity outside 0..1, such as -1, keeps 255 (fully opaque). For example, 0.5 gives
		// round(127.5) = 128, so "FF0000" becomes 0x80FF0000.
		if (opacity >= 0  && opacity <= 1) {
			float realOpacity = (float) Math.max(Math.min(opacity, 1.0), 0.0);
			opacityInt = Math.round(opacityInt * realOpacity);
		}

		int hexColor = defaultColor;
		String hexString;

		if (hex != null) {
            // remove # and 0x and uppercase
			hexString = hex.replace("#", "").toUpperCase().replace("0X", "").toUpperCase();
			// parsed as long so that 8 character values with a high alpha byte fit
			int hexInteger;
			try {
				hexInteger = (int) Long.parseLong(hexString, 16);
			} catch (NumberFormatException e) {
				return defaultColor;
			}

			// check for 6 chracters
			if (hexString.length() == 6) {
				// Six characters carry no alpha, so the alpha byte comes from opacityInt.
				hexColor = hexInteger | opacityInt << 24;

				// check for 8 characters
			} else if (hexString.length() == 8) {
				// Eight characters are taken as ARGB and the opacity argument is ignored. For
				// example, "80FF0000" keeps alpha 0x80. The cast to int keeps the bit pattern even
				// though the result is negative.
				hexColor = hexInteger;

				// use default color for all other cases
			} else {
				hexColor = defaultColor;
			}
		}

		return hexColor;
	}

	/**
	 * Hex string with -1 (opaque white) as default
	 */
	public static int hexStringToUiColor(String hex) {
		return hexStringToUiColor(hex, -1, -1);
	}

	/** Creates a round bitmap from a rectangular one.
	 */
	public static Bitmap createRoundedBitmap(Bitmap srcBitmap, Context context) {
		if (context == null)
			throw new InvalidParameterException();
		
		final int w = srcBitmap.getWidth();
		final int h = srcBitmap.getHeight();

		// thickness of the profile image circle line
		final float lineThickness = context.getResources().getDimension(R.dimen.comment_line_thickness);
		
		Bitmap output = null;
		Canvas canvas = null;
		try {
			output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(output);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			// Callers get null when memory is short and must handle it.
			return null;
		} catch (Exception ex) {
			L.v(ex.toString());
			return null;
		}

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());
		final Rect insetRect = new Rect((int)lineThickness, (int)lineThickness, srcBitmap.getWidth() - (int)lineThickness, srcBitmap.getHeight() - (int)lineThickness);

		paint.setAntiAlias(true);
		// Clears to fully transparent so that pixels outside the circle stay empty under SRC_IN.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);

		// size of the border has to be subtracted from size of circle, because stroke width gets drawn outside of the set circles size    
		canvas.drawCircle(srcBitmap.getWidth() / 2, srcBitmap.getHeight() / 2, (srcBitmap.getWidth() / 2) - (lineThickness / 2), paint);
		// SRC_IN keeps the source image only where the circle was painted, which crops it round.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// The image is scaled into a rect inset by the line thickness on every side. Circle pixels
		// outside that rect keep the 0xff424242 fill, which shows as the border.
		canvas.drawBitmap(srcBitmap, rect, insetRect, paint);
		return output;
	}


	public static String FormatTime(double dduration) {
		String time = "";
		// Fractions of a second are truncated. 5 gives "0:05", 42 gives "0:42", and 75.4 gives
		// "1:15".
		int duration = (int) dduration;

		if (dduration < 10) {
			time = "0";
		}

		if (duration < 60) {
			time = "0:" + time
					+ duration;

		} else {
			// Minutes are not capped, so 3725 seconds reads as "62:05".
			int minutes = (int) Math.floor(duration / 60);
			int restSeconds = duration - minutes * 60;

			time = minutes + ":" + ((restSeconds < 10) ? "0" : "");
			time += restSeconds;
			return time;
		}

		return time;
	}



	/**
	 * Key and value are appended exactly as given, so callers must encode them. For example,
	 * "a?x=1" becomes "a?x=1&k=v", and "a" becomes "a?k=v".
	 */
	public static String appendQueryParameterToUrlString(String urlString, String key, String value) {
		// a & needs to be appended if the url already contains a ? sign
		String siteUrlString = urlString;
		if (siteUrlString == null)
			return null;
		if (siteUrlString.contains("?"))
			siteUrlString += ("&" + key + "=" + value);
		else
			siteUrlString += ("?" + key + "=" + value);

		return siteUrlString;
	}

	public static URL createUrlRelativeToBaseUrl(String url) {

		return createUrlRelativeToBaseUrl(url, false);
	}

    /**
     * Closing the buffered wrappers also closes the caller's streams, so they cannot be reused
     * afterwards. Returns the number of bytes copied.
     */
    public static int copy(InputStream input, OutputStream output) throws Exception, IOException {
        byte[] buffer = new byte[BUFFER_SIZE];

        BufferedInputStream in = new BufferedInputStream(input, BUFFER_SIZE);
        BufferedOutputStream out = new BufferedOutputStream(output, BUFFER_SIZE);
        int count = 0, n = 0;
        try {
            while ((n = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
                out.write(buffer, 0, n);
                count += n;
            }
            // Flushes before close so buffered bytes reach the output even if close fails and is
            // only logged.
            out.flush();
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                Log.e("CRAP", e.getMessage(), e);
            }
            try {
                in.close();
            } catch (IOException e) {
                Log.e("CRAP", e.getMessage(), e);
            }
        }
        return count;
    }
	public static URL createUrlRelativeToBaseUrl(String url, boolean https) {
		URL nsUrl = null;
		if (!hasContent(url))
			return nsUrl;

		// A leading "/" is resolved against the base URL. Anything else must be a complete URL,
		// and a malformed one yields null.
		if (url.startsWith("/")) {
			if (https) {
				try {
					nsUrl =  new URL(WASettings.WA_BASE_URL_HTTPS, url);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}	
			} else {
				try {
					nsUrl =  new URL(WASettings.WA_BASE_URL, url);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
		} else {
			try {
				nsUrl =  new URL(url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}

		return nsUrl;
	}

	public static URL createUrlRelativeToApiUrl(String url) { 
		return createUrlRelativeToApiUrl(url, false);
	}

	public static URL createUrlRelativeToApiUrl(String url, boolean https) {
		URL nsUrl = null;
		if (!hasContent(url))
			return nsUrl;

		if (url.startsWith("/")) {
			if (https) {
				try {
					// "/items" resolves to base host plus "/api/1.0/items". Because the path is
					// absolute, it replaces any path in the base URL.
					nsUrl =  new URL(WASettings.WA_BASE_URL_HTTPS, "/api/1.0"+url);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			} else {
				try {
					nsUrl =  new URL(WASettings.WA_BASE_URL, "/api/1.0"+url);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
		} else { 
			try {
				nsUrl =  new URL(url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}

		return nsUrl;
	}

	/** 
	 * Parses the font size in point from the given JSON object.
	 * <p>
	 * @param jsonObject
	 * 		   JSON representation of the parameter container to be parsed.	
	 * @param fontKey
	 * 		   key of the font size value.
	 * @param defaultSize
	 * 		   fallback size.
	 * @return The font size.
	 */
	public static float convertWatsonFontSizeToPoint(JSONObject jsonObject, String fontKey, float defaultSize) {
		// Evaluate the passed font size.
		String fontSize = jsonObject.optString(fontKey, null);
		if(hasContent(fontSize))
		{
			// Convert from relative units to point size.
			if(fontSize.contains("em"))
				return convertEmToPoint(Float.valueOf(fontSize.replace("em", "")), defaultSize);
			else if(fontSize.contains("px"))
				return convertPxToPoint(Float.valueOf(fontSize.replace("px", "")), defaultSize);
			else if(fontSize.contains("pt"))
				return convertPtToPoint(Float.valueOf(fontSize.replace("pt", "")), defaultSize);
		}

		// Values without a unit, such as 14 or "14", go through optDouble. A missing or
		// non-numeric value becomes 0, which falls back to defaultSize.
		return convertPtToPoint(jsonObject.optDouble(fontKey, 0), defaultSize);
	}
	
	/**
	 * Converts the given size in em to point size
	 * <p>
	 * @param size
	 * 		   relative font size according to current style in em units.       
	 * @return point font size
	 */
	private static float convertEmToPoint(float size, float defaultSize) {
		// Translate relative size according to current template. Fall back to
		// standard value if the size is invalid.
		float result;

		// One em is taken as 12pt.
		result = size * 12f;
		// The negated comparison also sends NaN to the fallback, not only zero or negative values.
		if (!(result > 0.0f)) {
			result = defaultSize;
		}

		return result;
	}
	
	/**
	 * Converts the given size in pixels to point size and
	 * returns the given fallback if the result is not positive.
	 * <p>
	 * @param pxSize
	 * 		   size in pixels
	 * @param defaultSize
	 * 		   default fallback if the input is not valid
	 * @return point font size
	 */
	private static float convertPxToPoint(float pxSize, float defaultSize) {
		// Translate relative size according to current template. Fall back to
		// standard value if the size is invalid.
		float result;
		// 0.75 is 72/96, one CSS pixel in points.
		result = pxSize * 0.75f;
		if (!(result > 0.0f)) {
			result = defaultSize;
		}
		
		return result;
	}

	/**
	 * Returns the given size in point and
	 * returns the given fallback if it is not positive.
	 * <p>
	 * @param pxSize
	 * 		   size in point
	 * @param defaultSize
	 * 		   default fallback if the input is not valid
	 * @return point font size
	 */
	private static float convertPtToPoint(double pxSize, float defaultSize) {

		float result = defaultSize;
		// no conversion needed
		if (pxSize > 0) {
			result = (float) pxSize;
		}

		return result;
	}

	public static String getStringParam(JSONObject jsonObject, String key) {
		return getStringParam(jsonObject, key, null);
	}

	public static String getStringParam(JSONObject jsonObject, String key, String defaultValue) {
		// Evaluate the passed parameters.
		if(jsonObject != null && !(key == null) && !jsonObject.isNull(key))
		{
			Object obj = null;
			try {
				obj = jsonObject.get(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Boolean values are not returned as strings.
			if(obj instanceof Boolean)
			{
				return defaultValue;
			}
			else
			{
				return jsonObject.optString(key, defaultValue);
			}
		}
		else 
			return defaultValue;
	}

	public static boolean getBooleanValue(JSONObject jsonObject, String key) {
		// True for boolean true, any number above 0, or a string beginning with a lowercase "t".
		return jsonObject.optBoolean(key) || jsonObject.optInt(key) > 0 || jsonObject.optString(key).startsWith("t");
	}

	public static String naturalTime(Calendar calendar) {
		String time = "";
		if (calendar != null) {
			// Z writes the offset without a colon, for example +0100.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
			time = dateFormat.format(calendar.getTime());
		}
		return time;
	}
	
	public static String formattedStringWatson(Calendar calendar) {
		String time = "";
		if (calendar != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("HH':'mm' | 'dd'.'MM'.'yyyy");
			time = dateFormat.format(calendar.getTime());
		}
		return time;
	}

	/**
	 * Humanize Time Difference
	 * @return String representing the difference between two dates
	 */
	public static String humanizeTimeDifference(Calendar date1, Calendar date2)
	{
		long timeDifInMilliSec = getTimeDifferenceInMillis(date1, date2);
		// 60000 ms is one minute. For example, 5,400,000 ms gives 90 minutes and 1 hour.
		long timeDifMinutes = timeDifInMilliSec / (60000);
		long timeDifHours = timeDifInMilliSec / (60000*60);
		long timeDifDays = timeDifInMilliSec / (60000*60*24);
		long timeDifWeek = timeDifInMilliSec / (60000*60*24*7);
		String formatedTime = "";

		if (timeDifWeek>=2)
		{
			formatedTime = Translate.translate("time_weeks_ago");
			formatedTime=formatedTime.replace("###number###", String.valueOf((int)Math.floor(timeDifWeek)));
		}
		else if (timeDifWeek>=1)
		{
			formatedTime = Translate.translate("time_week_ago");
			formatedTime=formatedTime.replace("###number###", String.valueOf((int)Math.floor(timeDifWeek)));
		}

		if (timeDifDays >=2)
		{
			formatedTime = Translate.translate("time_days_ago");
			formatedTime=formatedTime.replace("###number###", String.valueOf((int)Math.floor(timeDifDays)));
		}
		else if (timeDifDays >=1)
		{
			formatedTime = Translate.translate("time_day_ago");
			formatedTime=formatedTime.replace("###number###", String.valueOf((int)Math.floor(timeDifDays)));
		}
		else if (timeDifHours>=2)
		{
			formatedTime = Translate.translate("time_hours_ago");
			formatedTime=formatedTime.replace("###number###", String.valueOf((int)Math.floor(timeDifHours)));
		}
		else if (timeDifHours>=1)
		{
			formatedTime = Translate.translate("time_hour_ago");
			formatedTime=formatedTime.replace("###number###", String.valueOf((int)Math.floor(timeDifHours)));
		}	
		else if (timeDifMinutes>=2)
		{
			formatedTime = Translate.translate("time_minutes_ago");
			formatedTime=formatedTime.replace("###number###", String.valueOf((int)Math.floor(timeDifMinutes)));
		}	
		else if (timeDifMinutes>=1)
		{
			formatedTime = Translate.translate("time_minute_ago");
			formatedTime=formatedTime.replace("###number###", String.valueOf((int)Math.floor(timeDifMinutes)));
		}	
		else if (timeDifMinutes < 1)
		{
			formatedTime = Translate.translate("time_minute_ago");
			formatedTime=formatedTime.replace("###number###", "1");
		}	

		return formatedTime;
	}


	/**
	 * Humanize Time Difference
	 * @return String representing the difference between two dates - Important is the HHMMSS tag
	 */
	public static String humanizeTimeDifferenceHHMMSS(Calendar date1, Calendar date2)
	{
		long timeDifInMilliSec = getTimeDifferenceInMillis(date1, date2);
		long timeDifMinutes = timeDifInMilliSec / (60000);
		long timeDifHours = timeDifInMilliSec / (60000*60);
		long timeDifDays = timeDifInMilliSec / (60000*60*24);

		String formatedTime = "";

		// The largest unit is tested first, so 50 hours reads as "2 days", not hours.
		if (timeDifDays >=2)
		{
			formatedTime = Translate.translate("###number### days ago");
			formatedTime=formatedTime.replace("###number###", String.valueOf((int)Math.floor(timeDifDays)));
		}
		else if (timeDifDays >=1)
		{
			formatedTime = Translate.translate("###number### day ago");
			formatedTime=formatedTime.replace("###number###", String.valueOf((int)Math.floor(timeDifDays)));
		}
		else if (timeDifHours>=2)
		{
			formatedTime = Translate.translate("###number### hours ago");
			formatedTime=formatedTime.replace("###number###", String.valueOf((int)Math.floor(timeDifHours)));
		}
		else if (timeDifHours>=1)
		{
			formatedTime = Translate.translate("###number### hour ago");
			formatedTime=formatedTime.replace("###number###", String.valueOf((int)Math.floor(timeDifHours)));
		}	
		else if (timeDifMinutes>=2)
		{
			formatedTime = Translate.translate("###number### minutes ago");
			formatedTime=formatedTime.replace("###number###", String.valueOf((int)Math.floor(timeDifMinutes)));
		}	
		else if (timeDifMinutes>=1)
		{
			formatedTime = Translate.translate("###number### minute ago");
			formatedTime=formatedTime.replace("###number###", String.valueOf((int)Math.floor(timeDifMinutes)));
		}	
		else if (timeDifMinutes < 1)

		{
			formatedTime = Translate.translate("###number### minute ago");
			formatedTime=formatedTime.replace("###number###", "1");
		}	
		return formatedTime;
	}

	//TODO make this work
	/** Meant to return the MD5 hash of a string; currently always returns an empty string.
	 */
	public static String MD5HexDigest(String stringToHash) {
		return "";
	}

	/**
	 * Most used formatter
	 * yyyy-MM-dd HH:mm:ss
	 */
	public static Calendar StringToDate(String stringToParse) {
		if(!DDUtils.hasContent(stringToParse)) {
			return null;
		}

		// A new formatter is created on each call because SimpleDateFormat instances are not
		// thread-safe. Parsing uses the default time zone, and unparsable text yields null.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar date = GregorianCalendar.getInstance();
		Date d;
		try {
			d = dateFormat.parse(stringToParse);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		date.setTime(d);
		return date;
	}

	public static String DateToString(Calendar nsCalendarDate) {
		return ISO8601.fromCalendar(nsCalendarDate);
	}


	/**
	 * Reports the message and the exception text as an error to analytics
	 */
	public static void sendExceptionToErrorLogger(String message, Exception e) {
		String exceptionMessage = null;
        if (e != null) {
            exceptionMessage = e.getMessage();
            if (!hasContent(exceptionMessage)) {
                exceptionMessage = e.toString();
            }
        }

        if (exceptionMessage == null) exceptionMessage = "";
        // For example, "Load failed" with an IOException("timeout") gives "Load failed timeout".
        // Without a message, only the exception text is sent.
        if (hasContent(message)) {
            exceptionMessage = message + " " + exceptionMessage;
        }

		WAGoogleAnalytics.trackError(exceptionMessage);
	}

	public static String getMessage(int statusCode, String message) {
		String msg = message;
		// status code for a missing internet connection
		if (statusCode == AMServiceRequest2.WA_STATUS_NO_INTERNET_CONNECTION) {
            msg = Translate.translate("not_connected_to_internet");
        }
		if (!DDUtils.hasContent(msg)){
			msg = Translate.translate("An unknown error occured");
		}
		return msg;
	}

	public static String getAuthString() {
		byte[] auth = new byte[0];
		try {
			auth = (RemoteEnvironment.HTTP_AUTH_USER + ":" + RemoteEnvironment.HTTP_AUTH_PASSWORD).getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String authEncoded = Base64.encodeToString(auth, Base64.DEFAULT);
		return "Basic " + authEncoded;
	}

	public static void handleError(final Activity currentActivity, int statusCode, String message) {
		DDUtils.makeAlert(currentActivity, DDUtils.getMessage(statusCode, message));
	}

	public static void makeAlert(final Activity currentActivity, String message) {
		makeAlert(currentActivity, message, null);
	}
	public static void makeAlert(final Activity currentActivity, String message,
		final DialogInterface.OnClickListener okListener) {
		makeAlert(currentActivity,null, message, okListener);
	}

	public static void makeAlert(final Activity currentActivity, String title, String message,
		final DialogInterface.OnClickListener okListener) {
		makeAlert(currentActivity, title, message, okListener, true);
	}
	
	public static void makeAlert(final Activity currentActivity, final String title, final String message,
		final DialogInterface.OnClickListener okListener, final boolean cancelable) {
		// Checked before posting, but the activity can still finish before the posted runnable
		// runs.
		if (currentActivity == null || currentActivity.isFinishing()) {
			return;
		}

		Runnable runnable = new Runnable() {

			@Override
			public void run() {

				String tit = title;
				if (!hasContent(title)) {
					tit = Translate.translate("alert_title");
				}

				String msg = message;
				if (!hasContent(message)) {
					msg = Translate.translate("there was an error");
				}

                DialogInterface.OnClickListener listener = okListener;
                // Without a listener, OK just dismisses the dialog.
                if (okListener == null) {
                    listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    };
                }

				AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
				builder.setTitle(tit);
				builder.setMessage(msg);
				builder.setCancelable(cancelable);
				builder.setPositiveButton(Translate.translate("ok"), listener);

				// show() can throw if the activity's window is gone by the time the runnable runs.
				// The catch then drops the dialog silently.
				try {
					AlertDialog alert = builder.create();
					alert.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		DDUtils.runOnUiThread(runnable);


	}

	public static void runOnUiThread(Runnable runnable) {
		// On the main thread the runnable runs synchronously before this returns. From any other
		// thread it is only queued, so the caller cannot assume it has finished.
		if(Thread.currentThread() != Looper.getMainLooper().getThread()){
			Handler uiHandler = new Handler(Looper.getMainLooper());
			uiHandler.post(runnable);
		}
		else{
			runnable.run();
		}
	}

	public static void runOnUiThreadDelayed(Runnable runnable, long delay) {
		// Always queued, even when already on the main thread, with the delay in milliseconds.
		new Handler(Looper.getMainLooper()).postDelayed(runnable, delay);
	}

	/**
	 * Removes <p> tags and parses the HTML
	 */
	public static Spanned cleanContent(String htmlString) {
		String cleanedContent = htmlString.replaceAll("<p>", "");
		return Html.fromHtml(cleanedContent);
	}

	public static long getTimeDifferenceInMillis(Calendar earlyTime, Calendar lastTime) {
		// A null argument yields 0, which the humanize methods render as "1 minute".
		if (!isValidArgument(earlyTime, lastTime)) {
			return 0;
		}
		long firstTime = earlyTime.getTimeInMillis();
		long latestTime = lastTime.getTimeInMillis();
		// The absolute value makes the argument order irrelevant.
		long timeDifference = Math.abs(firstTime - latestTime);
		return timeDifference;
	}

	public static Spanned removeAllHtmlTags(String htmlContent){
		String cleanedString = cleanString(htmlContent);
		return Html.fromHtml(cleanedString);
	}

	/**
	 * Very simple HTML-tag-cleaner
	 */
	public static String cleanString(String htmlString){
        // Only one-character tags whose character is not a digit are removed, such as <b>, </i> or
        // <p>. Longer tags like <br> remain.
        return htmlString.replaceAll("<\\D>|</\\D>", "");
	}

	public static Boolean hasContent(String str) {
		return	str != null && str.length() > 0;
	}

    /**
     * Replace " " with Unicode Nonbreaking Spaces (&nbsp;)
     */
    public static String stringWithNonBreakingSpaces(String str) {
        // Only ordinary spaces (U+0020) are replaced; tabs and line breaks stay.
        return str.replace(" ", "\u00A0");
    }

	public static <T> Boolean hasContent(List<T> list) {
		return	list != null && list.size() > 0;
	}

    public static Boolean hasContent(JSONArray list) {
        return	list != null && list.length() > 0;
    }
	
	public static String getUniqueId() {
		return UUID.randomUUID().toString();
	}

    /**
     * Formats the number without the E notation java uses for very large or small numbers
     */
    public static String numberToStringWithout_E_Notation(double number){
        // Shows up to six decimals, rounded. 1.0E10 becomes "10000000000", and 0.5 becomes ".5"
        // because no integer digit is required. The default locale decides the decimal separator.
        DecimalFormat df = new DecimalFormat("#.######");
        return df.format(number);
    }

    public static String numberToStringWithout_E_Notation(long number){
        DecimalFormat df = new DecimalFormat("#");
        return df.format(number);
    }

    public static String readFile(File file) {
        String s = "";
        if(file != null && file.isFile()) {
            try {
                FileInputStream fis = new FileInputStream(file);
                BufferedInputStream bis = new BufferedInputStream(fis);
                DataInputStream dis = new DataInputStream(bis);
                // Lines are joined without separators, so line breaks are lost.
                while (dis.available() != 0) {
                    s += dis.readLine();
                }
                fis.close();
                bis.close();
                dis.close();
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        return s;
    }


	public static boolean isValidArgument(Object... container) {
		boolean returnValue = true;
		// String values are checked by the String overload, and any other value only has to be
		// non-null. The loop stops at the first failure, and an empty argument list yields true.
		for (Object value : container) {
			if (value instanceof String) {
				returnValue = isValidArgument((String) value);
			} else {
				returnValue = value != null;
			}
			if (returnValue == false) {
				break;
			}
		}
		return returnValue;
	}

	public static Spanned convertHTMLString(String htmlString) {
		// Maps the custom <cyan> and <white> tags to font colors that Html.fromHtml understands.
		String cyanReplaced = htmlString.replace("<cyan>", "<font color=\"#5fbcf8\">").replace("</cyan>", "</font>");
		String whiteReplaced = cyanReplaced.replace("<white>", "<font color=\"#ffffff\">").replace("</white>", "</font>");
		return Html.fromHtml(whiteReplaced);
	}

	private static void createUserAgentString(Context context) {
		if (context == null) {
			return;
		}
		
		String userAgent = null;
		// From API 17 the default agent is read statically. Older versions have to build a WebView
		// for it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			userAgent = WebSettings.getDefaultUserAgent(context);
		} else {
			userAgent = new WebView(context).getSettings().getUserAgentString();
		}

		DDUtils.userAgent = userAgent;

		PackageManager manager = context.getPackageManager();
		if (manager != null) {
			try {
				PackageInfo info = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
				appVersionName = info.versionName;
				appVersion = info.versionCode;
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (DDUtils.isPad()) {
			// For example, version code 312 on a tablet gives "312 Android Tablet". A failed
			// package lookup leaves the code at 0.
			headerFieldXApp = appVersion+" Android Tablet";
		} else {
			headerFieldXApp = appVersion+" Android Phone";
		}
	}
	
	public static String readAssetFile(Context context, String fileName) {
		String body = null;
		if (context == null) {
			return body;
		}
		
		InputStream stream;
		try {
			stream = context.getAssets().open(fileName);
			body = readInputStream(stream);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return body;
	}

	public static String readInputStream(InputStream inputStream) {
		String everything = null;
		if (inputStream == null) {
			return everything;
		}
		
		BufferedReader br = null;
		try {
			// Reads with the platform default charset.
			br = new BufferedReader(new InputStreamReader(inputStream));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
			    // Every line, including the last, ends with "\n". On an I/O error or
			    // OutOfMemoryError the result is null.
			    sb.append(line).append("\n");
			}
			everything = sb.toString();

		} catch (OutOfMemoryError e) {
			everything = null;
		} catch (Exception ex) {
			everything = null;
			ex.printStackTrace();
		}
		if (br != null) {
			try {
				br.close();
			} catch (Exception ex1) {
				ex1.printStackTrace();
			}
		}
		// The caller's stream is always closed here, even after a failure.
		try {
			inputStream.close();
		} catch (Exception ex2) {
			ex2.printStackTrace();
		}
		return everything;
	}

	public static String removeAllHTMLContentFromString(String stringWithHTML) {
		// The match is greedy: everything from the first "<" to the last ">" is removed, including
		// text between tags, unless a "*" lies in between.
		return stringWithHTML.replaceAll("<[^*]*>", "");
	}

	public static AttributeSet getWhiteCursor(Context context) {
		return getCursor(context, "white_cursor_edittext");
	}

	public static AttributeSet getBlackCursor(Context context) {
		return getCursor(context, "black_cursor_edittext");
	}

	private static AttributeSet getCursor(Context context, String filename) {
		AttributeSet result = null;
		
		int layout_id = context.getResources().getIdentifier(filename, "layout", context.getPackageName());
		XmlPullParser parser = context.getResources().getXml(layout_id);
		int event_type = 0;
		do{
			try {
				event_type = parser.next();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Returns the attributes of the first EditText tag in the layout, or null when there
			// is none.
			if((event_type == XmlPullParser.START_TAG)&&(parser.getName().equals("EditText"))){
				result = Xml.asAttributeSet(parser);
				break;
			}
		}while(event_type != XmlPullParser.END_DOCUMENT);
		return result;
	}

	public static boolean isAppInstalled(Activity currentActivity, String packageName) {
		boolean isInstalled;
		PackageManager packageManager = currentActivity.getPackageManager();
		try {
			packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			isInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			isInstalled = false;
		}

		return isInstalled;
	}

	/**
	 * Generate a value suitable for use in {@link View#setId(int)}.
	 * This value will not collide with ID values generated at build time by aapt for R.id.
	 *
	 * @return a generated ID value
	 */
	public static int generateViewId() {
		if (Build.VERSION.SDK_INT >= 17) {
			return View.generateViewId();
		} else {
			// Lock-free retry: if another thread moves the counter between get and compareAndSet,
			// the loop reads again. Each caller therefore gets a distinct value until the counter
			// wraps back to 1.
			for (;;) {
				final int result = sNextGeneratedId.get();
				// aapt-generated IDs have the high byte nonzero; clamp to the range under that.
				int newValue = result + 1;
				if (newValue > 0x00FFFFFF) newValue = 1;
				if (sNextGeneratedId.compareAndSet(result, newValue)) {
					// Returns the value read before the increment, so the first ID handed out is
					// 1.
					return result;
				}
			}
		}
	}

	/**
	 * Returns the private shared preferences of the app
	 */
	public static SharedPreferences getSharedPreferences(Activity context) {
		return context.getSharedPreferences("WatsonSharedPreferences", Context.MODE_PRIVATE);
	}

    public static int getWAVersionCode(Activity context) {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            L.i("[DDUtils] Failed to get current version code.");
            e.printStackTrace();
        }

        return versionCode;
    }
}
