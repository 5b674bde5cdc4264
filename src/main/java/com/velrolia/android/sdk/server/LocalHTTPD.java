/*
 * Serves files over HTTP on a local port. A request whose second-to-last path segment is
 * cache_internal or cache_external streams the named file from CacheManager. Any other request
 * returns the asset text that FileUtil gives for the last path segment, or a 404 when that text is
 * empty. The content type is chosen from the URI's ending alone, and text/html is the default.
 */
package com.velrolia.android.sdk.server;

import android.content.Context;

import com.velrolia.android.sdk.Constants;
import com.velrolia.android.sdk.cache.CacheManager;
import com.velrolia.android.sdk.util.FileUtil;
import com.velrolia.android.sdk.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A simple web server implementation using NanoHTTPD, listening on the given port.
 */
public class LocalHTTPD extends NanoHTTPD {

	Context context;

	/**
	 * @throws IOException
	 */
	public LocalHTTPD(Context c, int port) throws IOException {
		super(port, null);
		context = c;
	}

	@Override
	public Response serve(String uri, String method, Properties header, Properties parms, Properties files) {
		Log.d("AdSDK", "requestedURL:" + uri);
		String resultContent = "";
		String requestedFile;

		String mimeMethod = "text/html";
		
		//mime method assignment for image and script
		if(uri.endsWith("png")){
			mimeMethod="image/png";
		} else if (uri.endsWith("js")){
			mimeMethod="text/javascript";			
		} else if(uri.endsWith("jpg")){
			mimeMethod="image/jpg";			
		} else if(uri.endsWith("mp4")){
			mimeMethod="video/mp4";			
		}

		//return cached assets (images, videos, etc)
		String[] splittedPathQuery = uri.split("/");
		// "/cache_internal/ad.png" splits into "", "cache_internal" and "ad.png", so requestedFile
		// is "ad.png". A bare "/" splits into an empty array, which leaves requestedFile as "".
		requestedFile = splittedPathQuery.length > 0 ? splittedPathQuery[splittedPathQuery.length-1] : "";
		if(splittedPathQuery.length>= 2){
			String storageIntentionString = splittedPathQuery[splittedPathQuery.length-2];
			if(storageIntentionString.equals("cache_internal") || storageIntentionString.equals("cache_external")){
				InputStream s = CacheManager.getInstance(context).getFromCache(requestedFile);
				// The CacheManager stream is returned as is, with no check for a missing file.
				return new Response("200 OK", mimeMethod ,s);
			}
		}

		//else return asset
		resultContent = FileUtil.getBase64Asset(requestedFile);

		//use the raw resource for adsdk.js if configured
		if (requestedFile.equals("adsdk.js") && Constants.USE_RESOURCE_ASSETS) {
			resultContent = FileUtil.readFileFromRawResources("adsdk", context);
		}
		// Empty content is treated as not found, so an asset that legitimately has no content also
		// yields a 404.
		if (!resultContent.equals("")) {
			return new Response("200 OK", mimeMethod, resultContent);
		}
		return new Response("404 Not Found", mimeMethod, "");
	}

	@Override
	public String toString() {
		// Describes the listening socket, which includes its bound port.
		return myServerSocket.toString();
	}
}
