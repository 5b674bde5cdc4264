package com.velrolia.android.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.velrolia.android.sdk.Assets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the SDK's embedded assets (images, adsdk.js and the ad templates, kept base64 encoded in
 * Assets) and its optional raw resources.
 */
public class FileUtil {

	/**
	 * Decodes an embedded image such as Assets.getClose2xpng().
	 */
	public static Bitmap stringToBitmap(String base64) {
		byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/**
	 * The text of the embedded asset with the given name, or "" if there is none. A file name
	 * ("adsdk.js") and a getter name ("Nobannerhtml", "bannerhtml") find the same asset: letters and
	 * digits are kept, the first one upper case, and Assets.get&lt;Name&gt;() is read.
	 */
	public static String getBase64Asset(String name) {
		String key = name.replaceAll("[^A-Za-z0-9]", "");
		if (key.length() == 0) {
			return "";
		}
		try {
			String base64 = (String) Assets.class.getMethod("get" + key.substring(0, 1).toUpperCase() + key.substring(1)).invoke(null);
			return new String(Base64.decode(base64, Base64.DEFAULT), StandardCharsets.UTF_8);
		} catch (NoSuchMethodException e) {
			Log.d("no asset " + name);
		} catch (Exception e) {
			Log.e(e);
		}
		return "";
	}

	/**
	 * The text of res/raw/&lt;name&gt; of the host app, or "" if there is none.
	 */
	public static String readFileFromRawResources(String name, Context context) {
		int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
		if (id == 0) {
			return "";
		}
		try (InputStream is = context.getResources().openRawResource(id)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int len; (len = is.read(buf)) != -1;) {
				out.write(buf, 0, len);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			Log.e(e);
			return "";
		}
	}
}
