package com.velrolia.android.sdk.cache;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.velrolia.android.sdk.Constants;
import com.velrolia.android.sdk.HTTPConnection;
import com.velrolia.android.sdk.dao.AdDAO;
import com.velrolia.android.sdk.dao.FileDAO;
import com.velrolia.android.sdk.database.DatabaseManager;
import com.velrolia.android.sdk.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.Adler32;

/**
 * This class is responsible for caching files. Files are named by an
 * Adler32 checksum of their URL and written to the internal or external memory. 
 * Further more the CacheManager also manage the calls to the
 * ad server.
 * 
 */
public class CacheManager {
  /**
   * Size in bytes of both the copy buffer and the output stream buffer in write; files are copied
   * in chunks of this size.
   */
  private static final int BUFFER_LEN = 1024;

  /**
   * Single shared instance, created on first use by getInstance.
   */
  private static CacheManager instance;

  private Context context;
  private SharedPreferences prefs;
  private final int httpdPort; 

  /* use forceInternalStorage whenever you just want to write data to the internal storage */
  private boolean forceInternalStorage = false;

  /**
   * Private constructor for initialization
   * 
   * @param context
   */
  private CacheManager(Context context) {
    // Keeps the application context so the long-lived singleton does not hold on to the context
    // passed in by the caller.
    this.context = context.getApplicationContext();
    // The same preferences file holds the server port and the checksum-to-URL entries written by
    // getSync(String).
    prefs = this.context.getSharedPreferences("adition.sdk.prefs", Context.MODE_PRIVATE);
    // Port of the local HTTP server that serves the cached files; 54321 when no port has been
    // stored.
    this.httpdPort = prefs.getInt("ADSDK_PORT", Constants.LOCAL_SERVER_PORT);
  }

  /**
   * If there is no instance of the CacheManager, it will create one.
   * 
   * @param context
   * @return
   */
  public static CacheManager getInstance(Context context) {
    // Only the context from the first call is used; later calls return the same instance whatever
    // context they pass.
    if (instance == null) {
      instance = new CacheManager(context);
    }

    return instance;
  }

  /**
   * Rewrites each file's url in place to the local address plus its checksum name. Entries named
   * "video" keep their remote url and are neither downloaded nor cached.
   */
  public void getSync(ArrayList<FileDAO> files) {
    String address = getAddressForStorage();
    for (FileDAO file : files) {
      if (!file.name.equals("video")) {
        file.url = address + getSync(file.url);
      }
    }
  }
  
  /**
   * This function returns the Adressformat of the Ad, 
   * which is used to show the ad on WebView via localhost:port
   * It checks if the app is able to write on external storage and 
   * uses the appropriate path.
   * 
   */
  public String getAddressForStorage() {		
		// The path segment must match the storage that writeToCache picks, since both depend on
		// hasPermissionToWriteToExternalStorage.
		String address = String.format("http://2130706433:%s/cache_internal/", this.httpdPort);
		if (hasPermissionToWriteToExternalStorage()) {
		address = String.format("http://2130706433:%s/cache_external/", this.httpdPort);
		}	
		return address;
	}
  
  /**
   * Wrapping function to make synchronous calls to the ad server with this
   * CacheManager and store everything into a table.
   * 
   * @param contentUnitID
   * @param networkID
   * @param keyword
   * @param maxWidth
   * @param maxHeight
   * @param trackingGroupName
   * @param humanLanguage
   * @param profileFilter
   * @param userAgentString
   * @return
   */
  public AdDAO getSyncAd(String contentUnitID, String networkID, String keyword, int maxWidth, int maxHeight, String trackingGroupName, String humanLanguage, String profileFilter, String userAgentString) {
    AdDAO ad = new AdDAO();
    
    // Online, the ad comes from the server, and only a non-empty ad is stored. Offline, whatever
    // fetchCreative returns for the same parameters is returned as is.
    if (HTTPConnection.isOnline(context)) {
    	ad = HTTPConnection.getInstance().adRequest(context, contentUnitID, networkID, keyword, maxWidth, maxHeight, trackingGroupName, humanLanguage, profileFilter, userAgentString);
      
      if (!ad.empty) {
        DatabaseManager.getInstance(context).storeCreative(ad, contentUnitID, networkID, keyword, maxWidth, maxHeight, trackingGroupName, humanLanguage);
      }
    } else {
      ad = DatabaseManager.getInstance(context).fetchCreative(contentUnitID, networkID, keyword, trackingGroupName, humanLanguage, maxWidth, maxHeight);
    }

    return ad;
  }

  /**
   * This method should not be used manually. It computes an Adler32 checksum
   * of the url string, saves the checksum to url mapping in the preferences and
   * caches the url file. If the file is not cached yet and there is an internet
   * connection, this method downloads the content from the url and caches it.
   * 
   * @param url
   *        Which should be cached.
   * 
   * @return An filename for the url which should be used to show the contetn in
   *         a webview.
   */
  private String getSync(String url) {
    String fname;
    
    // calculate checksum from url
    Adler32 digest = new Adler32();
    // The name depends only on the URL, so the same URL always maps to the same file. getBytes
    // uses the platform default charset.
    digest.update(url.getBytes());
    // The Adler32 value is an unsigned 32-bit number held in a long, so the name is a decimal
    // string of at most ten digits and never negative.
    fname = String.valueOf(digest.getValue());

    // save checksum to url mapping for later retrieval
    prefs.edit().putString(fname, url).commit();

    // getFromCache already tries to download from the URL just stored under fname. The download
    // below runs only if that attempt returned nothing.
    InputStream cached = getFromCache(fname);
    if (cached == null) {
      if (HTTPConnection.isOnline(context)) {
        try {
          InputStream is;

          is = HTTPConnection.getInstance().getRequest(context, Uri.parse(url)).getContent();
          writeToCache(fname, is);
          closeQuietly(is);

        } catch (FileNotFoundException e) {
          Log.e(e);
        } catch (IOException e) {
          Log.e(e);
        }
      }
    }
    closeQuietly(cached);
    // The checksum name is returned even when the file could not be fetched.
    return fname;
  }
  
  /**
   * This method saves the 'content' as file named fname in the cached memory.
   * If there is no external storage available, it stores the things in the
   * internal storage of the device.
   * 
   * @param fname
   * @param content
   */
  private void writeToCache(String fname, InputStream content) {
    // This is the same check used for reading and for getAddressForStorage, so a file is written
    // where it will later be looked up.
    if (hasPermissionToWriteToExternalStorage()) {
      writeToExternalStorage(fname, content);
    } else {
      writeToInternalStorage(fname, content);
    }
  }

  /**
   * Gets the file with the given name from the cached memory.
   * 
   * @param fname
   * @return
   */
  public InputStream getFromCache(String fname) {
    return getFromCache(fname, true);
  }

  /**
   * With sync false, only the cache is read and null means the file is not cached. With sync true,
   * a miss is downloaded again when a URL is stored under fname and the device is online.
   */
  public InputStream getFromCache(String fname, boolean sync) {
    InputStream is = null;

    if (hasPermissionToWriteToExternalStorage()) {
      is = getFromExternalStorage(fname);
    } else {
      is = getFromInternalStorage(fname);
    }

    // not cached: download it from the stored url and cache it
    if (sync && is == null && HTTPConnection.isOnline(context)) {
      // An empty default means no URL was recorded for this name, as for templates cached by
      // cacheAdTemplate; then nothing is downloaded.
      String url = prefs.getString(fname, "");
      if (url.length() > 0) {
        try {
          is = HTTPConnection.getInstance().getRequest(context, Uri.parse(url)).getContent();
          writeToCache(fname, is);
          closeQuietly(is);
          // writeToCache consumed the download, so the cached copy is returned
          is = getFromCache(fname, false);

        } catch (Exception e) {
          Log.e(e);
        }
      }
    }

    return is;
  }

  /**
   * Caches the AdTemplate in the mase way like the sync made files.
   * 
   * @param adTemplate
   * @param creativeId
   */
  public void cacheAdTemplate(String adTemplate, String creativeId) {
    // Stored under the creative id rather than a checksum, and no URL is recorded, so getFromCache
    // cannot download it again.
    InputStream is = new ByteArrayInputStream(adTemplate.getBytes());
    writeToCache(creativeId, is);
  }

  /**
   * It gets the filename and looks for it in the external storage.
   * If it found the file, the method returns its content as a file input stream,
   * of it returns null. 
   * 
   * @param filename : the URL/ fielname of the file
   * @return
   */
  private InputStream getFromExternalStorage(String filename) {
    // Returns null when permission is missing or the file is absent. It reads internal storage
    // when the external directory is unavailable, matching writeToExternalStorage.
    FileInputStream fis = null;
    boolean permission = hasPermissionToWriteToExternalStorage();

    try {
      if (permission) {
        File f = getExternalCacheDir();
        if (f != null) {
          File sf = new File(f, filename);
          fis = new FileInputStream(sf);
        }else{
        	// The cast holds because openFileInput returns a FileInputStream, and a null result
        	// stays null.
        	fis = (FileInputStream) getFromInternalStorage(filename);
        }
      }
    } catch (FileNotFoundException e) {
    }

    return fis;
  }
  
  /**
   * It gets the filename and looks for it in the internal storage.
   * If it founds the file, the method returns its content as a file input stream,
   * of it returns null. 
   * 
   * @param filename : the URL/ fielname of the file
   * @return
   */
  private InputStream getFromInternalStorage(String filename) {
    FileInputStream fis = null;

    try {
      // Reads from the same directory as getFilesDir, where writeToInternalStorage writes. Any
      // failure, including a missing file, gives null.
      fis = this.context.openFileInput(filename);
    
    } catch (Exception e) {
    }
    return fis;
  }

  
  /** 
   * This method checks 2 requirements in order that the caching system can be able
   * to store data.
   * Return true if everything is ok.
   * 1. If the writing PERMISSION is given.
   * 2. If the external storage is available for read and write. (Usually unlocked sd card.)
   * 
   * @return
   */
  private boolean hasPermissionToWriteToExternalStorage() {
    // Setting forceInternalStorage makes this false, which sends all reads, writes and addresses
    // to internal storage.
    return (context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && !forceInternalStorage;
  }

  
  /**
   * This method gets the file that should be written to the internal storage, its name 
   * and the inputstream to the content that should be written. The content 
   * of the inputstream is written to the file append to the internal storage.  
   * 
   * @param fname : filename 
   * @param content
   */
  private void writeToInternalStorage(String fname, InputStream content) {
    File f = new File(this.context.getFilesDir(), fname);
    if (f != null) {
      write(f, content);
    }
  }

  /**
   * This method writes a file to the external storage.
   * It gets the filename and the content (in an inputstream) of the file.
   * If there is write permission by the app and if there are external files,
   *  the content is written in the file. Otherwise the file is stored 
   *  in the internal storage.
   * 
   * @param fname
   * @param content
   */
  private void writeToExternalStorage(String fname, InputStream content) {
    // Writes nothing if permission was lost after writeToCache checked it.
    if (hasPermissionToWriteToExternalStorage()) {
      File f = getExternalCacheDir();

      if (f != null) {
        File sf = new File(f, fname);
        if (sf != null) {
          write(sf, content);
        }

      } else {
        // if getExternalCacheDir failed for some reason, fall back to
        // internal storage
        writeToInternalStorage(fname, content);
      }
    }
  }

  /**
   * This method gets the file and its content in the Inputstream.
   * It writes the content into the file presented by the File object.
   * 
   * @param f
   * @param content
   */
  private void write(File f, InputStream content) {
    OutputStream bos = null;
    try {
      // FileOutputStream truncates an existing file, so a new download replaces the old content.
      // The content stream is not closed here.
      bos = new BufferedOutputStream(new FileOutputStream(f), BUFFER_LEN);

      byte[] buf = new byte[BUFFER_LEN];
      for (int len; (len = content.read(buf)) != -1;) {
        bos.write(buf, 0, len);
      }

      if (bos != null) {
        bos.close();
      }

    } catch (FileNotFoundException e) {
      Log.e(e);
    } catch (IOException e) {
      Log.e(e);
      closeQuietly(bos);
      f.delete();
    }
  }

  private static void closeQuietly(Closeable c) {
    if (c != null) {
      try {
        c.close();
      } catch (IOException e) {
      }
    }
  }

  /**
   * This method gets the external cash dir and returns it as a file object.
   * If it is not available, it returns a null.
   * 
   * @return
   */
  private File getExternalCacheDir() {
    File sdDir = null;
    String path;

    // From FROYO on, the platform provides the app's external files directory. Before that, the
    // path is built by hand and created if it is missing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
      sdDir = context.getExternalFilesDir(null);
    } else {
      File emu = Environment.getExternalStorageDirectory();

      if (emu.exists()) {
        // example:
        // path = /mnt/sdcard/Android/data/<package name>/cache
        path = "Android" + File.separator + "data" + File.separator + this.context.getApplicationContext().getPackageName() + File.separator + "cache" + File.separator;
        sdDir = new File(emu, path);

        // Null here makes writers and readers fall back to internal storage.
        if (!sdDir.exists() && !sdDir.mkdirs()) {
          sdDir = null;
        }
      }
    }

    return sdDir;
  }
}
