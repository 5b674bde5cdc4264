package com.velrolia.android.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Environment;

import com.velrolia.android.sdk.cookie.PersistentCookieStore;
import com.velrolia.android.sdk.dao.AdDAO;
import com.velrolia.android.sdk.util.Log;
import com.velrolia.android.sdk.util.RequestHelper;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class HTTPConnection.
 */
@SuppressLint("NewApi")
public class HTTPConnection{
	
	/** The instance. */
	private static HTTPConnection instance = null;
	
	/** The url. */
	private String url = "banner.host.example";
	
	/** The http response. */
	private HttpResponse httpResponse = null;
	
	/** The Constant MAJOR_VERSION_NUMBER. */
	private final static int MAJOR_VERSION_NUMBER = 4;
	
	/** The Constant MINOR_VERSION_NUMBER. */
	private final static int MINOR_VERSION_NUMBER = 16;
	
	/** The cookies. */
	public List<Cookie> cookies = new ArrayList<Cookie>();
	
	/**
	 * Instantiates a new hTTP connection.
	 */
	private HTTPConnection() {
		
	}
	
	/**
	 * Gets the single instance of HTTPConnection.
	 *
	 * @return single instance of HTTPConnection
	 */
	public static HTTPConnection getInstance() {
		if (instance == null) {
			instance = new HTTPConnection();
			// The host is set only when the instance is first created, so a later setUrl call
			// stays in effect for every caller that shares this instance.
			instance.setUrl("banner.host.example");
		}
		
		return instance;
	}
	
	/**
	 * Sets the url.
	 *
	 * @param url the new url
	 */
	public void setUrl(String url) {
		this.url = url;
	}
	
	/**
	 * Gets the last response.
	 *
	 * @return the last response
	 */
	public HttpResponse getLastResponse() {
		return httpResponse;
	}
	
	/**
	 * Ad request.
	 *
	 * @param context the context
	 * @param contentUnitID the content unit id
	 * @param networkID the network id
	 * @param keyword the keyword
	 * @param maxWidth the max width
	 * @param maxHeight the max height
	 * @param trackingGroupName the tracking group name
	 * @param humanLanguage the human language
	 * @param profileFilter the profile filter
	 * @param userAgentString the user agent string
	 * @return the ad dao
	 */
	public AdDAO adRequest(Context context, String contentUnitID, String networkID, String keyword, int maxWidth, int maxHeight, String trackingGroupName, String humanLanguage, String profileFilter, String userAgentString) {
        
		// url is used as the URI authority, so it must be a bare host (optionally with a port)
		// with no scheme. The path becomes "<networkID>/banner".
		Uri.Builder UriBuilder = new Uri.Builder()
		        .scheme("http")
		        .authority(url)
		        .path(networkID + "/banner");
		
		UriBuilder.appendQueryParameter("sid", contentUnitID);
		UriBuilder.appendQueryParameter("wpt", "X");

		// keyword and profileFilter must be non-null. A null throws NullPointerException here,
		// before the try block, so it reaches the caller.
		if (!keyword.equals("")) {
			UriBuilder.appendQueryParameter("keyword", keyword);
		}

		// The device and publisher values (max size, tracking group, language) as RequestHelper packs them.
		UriBuilder.appendQueryParameter("mp", RequestHelper.getMP(context, maxWidth, maxHeight, trackingGroupName, humanLanguage));

		if (!profileFilter.equals("")) {
			// The filter is sent as a key like "p[sports]" with an empty value. Uri.Builder
			// percent-encodes the brackets.
			UriBuilder.appendQueryParameter("p[" + profileFilter + "]", "");
		}
		
		Uri uri = UriBuilder.build();
		
		Log.d("RequestURL: " + uri.toString());
		
		InputStream inputStream = null;
		
		// This empty AdDAO is returned whenever the request, status, body or JSON step fails, so
		// this method never returns null.
		AdDAO ad = new AdDAO();
		
		HttpClient httpClient = new DefaultHttpClient();
		
		try {			
			HttpGet getRequest = new HttpGet(new URI(uri.toString()));
			
			HttpContext httpContext = new BasicHttpContext();
			 
			// The cookies kept in memory are added on top of the persistent store, so cookies
			// picked up by getRequest are also sent with ad requests.
			CookieStore cookieStore = new PersistentCookieStore(context);
			
			httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
			
			for (Cookie c : cookies) {
				cookieStore.addCookie(c);
			}
			
			// The SDK version is appended, e.g. "MyAgent" becomes "MyAgent 4.16".
			getRequest.setHeader("User-Agent", userAgentString + " " + Integer.toString(MAJOR_VERSION_NUMBER) + "." + MINOR_VERSION_NUMBER);
			getRequest.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			getRequest.addHeader("Accept", "application/json");
			
			Header[] headers = getRequest.getAllHeaders();
			
			for (Header h : headers) {
				Log.d("RequestHeader: " + h.getName() + "=" + h.getValue());
			}
			
			HttpResponse response = httpClient.execute(getRequest, httpContext);
			
			// The shared list is replaced with everything the store now holds, including cookies
			// set by this response. This happens only when execute did not throw.
			cookies = cookieStore.getCookies();
						
			Log.d("ResponseStatus: " + response.getStatusLine().toString());
			
			headers = response.getAllHeaders();
			
			for (Header h : headers) {
				Log.d("ResponseHeader: " + h.getName() + "=" + h.getValue());
			}
			
			int responseCode = response.getStatusLine().getStatusCode();
			HttpEntity httpEntity = response.getEntity();
			
			// A non-200 status or a response without a body leaves the empty AdDAO in place.
			if (responseCode == HttpStatus.SC_OK && httpEntity != null) {
				inputStream = httpEntity.getContent();
				String resultString = inputStreamToString(inputStream);				
								
				if (!resultString.equals("")) {
					try {
						JSONObject jsonObject = new JSONObject(resultString);
						ad = new AdDAO(jsonObject);
					} catch (JSONException exc) {
						// The parse error text is stored in the default ad's body instead of being
						// thrown.
						ad.options.body = exc.getMessage();
					}
				}
			}
			
		} catch (Exception e) {
			Log.e(e);
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception stie) {
				Log.e(stie);
			}
			httpClient.getConnectionManager().shutdown();
		}

		return ad;
	}
	
	/**
	 * Gets the request.
	 *
	 * @param c the c
	 * @param uri the uri
	 * @return the request
	 */
	public HttpEntity getRequest(Context c, Uri uri){
		return getRequest(c, uri, new HashMap<String, String>());
	}
	
	/**
	 * Gets the request.
	 *
	 * @param c the c
	 * @param uri the uri
	 * @param headParameters the head parameters
	 * @return the request
	 */
	public HttpEntity getRequest(Context c, Uri uri, HashMap<String,String> headParameters){
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpContext httpContext = new BasicHttpContext();
		 
	    // This method uses a fresh in-memory store, so the persistent store is not read here.
	    // Cookies carry over only through the shared list.
	    CookieStore cookieStore = new BasicCookieStore();
	    
	    httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
	    
	    for (Cookie c2 : cookies) {
	    	cookieStore.addCookie(c2);
		}
	    
		try{
			
			HttpGet getRequest = new HttpGet(new URI(uri.toString()));
			for (String parameterName : headParameters.keySet()){
				getRequest.addHeader(parameterName, headParameters.get(parameterName));
			}
			HttpResponse response = httpClient.execute(getRequest, httpContext);
			
			// The response is stored for any status, before the status check. If execute throws,
			// the previous response stays in place.
			httpResponse = response;
			
			cookies = cookieStore.getCookies();
			
			int responseCode = response.getStatusLine().getStatusCode();
			HttpEntity httpEntity = response.getEntity();
			
			if (responseCode == HttpStatus.SC_OK && httpEntity != null) {
				// The entity is returned unread, so the caller must consume or close its content.
				// The method returns null for a non-200 status, a missing body or any exception.
				return httpEntity;
			}
		} catch (Exception e){
			Log.e(e);
		}
		httpClient.getConnectionManager().shutdown();
		return null;
	}
	
	/**
	 * Input stream to string.
	 *
	 * @param inputStream the input stream
	 * @return the string
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static String inputStreamToString(InputStream inputStream) throws IOException{ 
		// readLine strips line terminators, so a multi-line body comes back joined without
		// newlines.
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream), 1024); 
		String line = null; 
		StringBuilder stringBuilder = new StringBuilder(); 
		while ((line = bufferedReader.readLine()) != null){ 
			stringBuilder.append(line); 
		} 
		bufferedReader.close(); 
		return stringBuilder.toString(); 
	}
	
	/**
	 * Checks if is online.
	 *
	 * @param c the c
	 * @return true, if is online
	 */
	public static boolean isOnline(Context c) {
	    // Without ACCESS_NETWORK_STATE this reports offline instead of throwing.
	    if (c.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
	    	ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
	    	
	    	// A network that is still connecting counts as online.
	    	if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
	    		return true;
	    	}
	    }
	    return false;
	}
	
	/**
	 * Clear cookies.
	 */
	public void clearCookies() {
		// Only the in-memory list is reset here. The PersistentCookieStore is not touched.
		cookies = new ArrayList<Cookie>();
	}
	    
    /**
     * Download a {@link Bitmap} from a URL and decode it.
     *
     * @param url
     *            The URL to fetch the Bitmap from
     * @return The decoded {@link Bitmap}, or null if an error occurred.
     */
    static Bitmap downloadBitmap(String url) {
        // A new client is created on every call and closed in the finally block.
        final AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
        final HttpGet getRequest = new HttpGet(url);
        Bitmap bitmap = null;
 
        try {
            HttpResponse response = client.execute(getRequest);
            final int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                Log.d("Error " + statusCode + " while retrieving bitmap from " + url);
                return null;
            }
 
            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream inputStream = null;
                try {
                    inputStream = entity.getContent();
                    // decodeStream returns null for undecodable data, and that null is returned as
                    // the result.
                    bitmap = BitmapFactory.decodeStream(inputStream);
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    // consumeContent releases the connection after the stream is closed.
                    entity.consumeContent();
                }
            }
            return bitmap;
        } catch (Exception e) {
            // The request is aborted so a half-read connection is not reused.
            getRequest.abort();
            Log.d("Error while retrieving bitmap from " + url, e.toString());
            return null;
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }
    
    /**
     * Download an image from a URL and store it in the external "Pictures" directory.
     *
     * @param url
     *            The URL to fetch the image from
     * @return The stored {@link File}, or null if nothing was stored.
     */
    static File downloadAndStoreImage(String url) {
        final AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
        final HttpGet getRequest = new HttpGet(url);
        File file = null;
 
        try {
            HttpResponse response = client.execute(getRequest);
            final int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                Log.d("Error " + statusCode + " while retrieving bitmap from " + url);
                return null;
            }
 
            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream inputStream = null;
                try {
                    inputStream = entity.getContent();
                    String fileName = url.substring(url.lastIndexOf("/"), url.length());
                    file = writeFileToPicturesDir(fileName, inputStream);
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    entity.consumeContent();
                }
            }
            return file;
        } catch (Exception e) {
            getRequest.abort();
            Log.d("Error while retrieving bitmap from " + url, e.toString());
            // This returns whatever file was assigned before the failure, which is null if the
            // failure came before writeFileToPicturesDir.
            return file;
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }
	
	private static File writeFileToPicturesDir(String fileName, InputStream is) {
    	File path = Environment.getExternalStorageDirectory();
    	File directory = new File(path, "Pictures");
    	if(!directory.exists()){
    		// mkdir creates only this one level, and its result is ignored.
    		directory.mkdir();
    	}
    	File file = new File(directory, fileName);
    	if (file != null) {
    		write(file, is);
    	}
        return file.exists() ? file : null;
	}
 
	/**
	 * Write an {@link InputStream} to a file.
	 * 
	 * @param file
	 *            The File to write to.
	 * @param is
	 *            The InputStream to write from.
	 */
	private static void write(File file, InputStream is) {
		OutputStream os = null;
		try {
			os = new BufferedOutputStream(new FileOutputStream(
					file), 1024);
			byte data[] = new byte[1024];
			int count;
			// The stream is copied in chunks of up to 1024 bytes until read returns -1.
			while ((count = is.read(data)) != -1) {
				os.write(data, 0, count);
			}
			if (os != null) {
				os.close();
			}
		} catch (FileNotFoundException e) {
			Log.e(e);
		} catch (IOException e) {
			Log.e(e);
			file.delete();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					Log.e(e);
				}
			}
		}
    }
	
}
