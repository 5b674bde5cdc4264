/*
 * Process-wide singleton mapping URLs to files in the app cache directory; the first getInstance
 * call sets the directory and empties it, so files left from earlier runs are removed.
 */
package ch.garnefen.watson.util;

import android.content.Context;

import ch.garnefen.watson.L;

import java.io.File;

public class FileCache {
    
    private File cacheDir;
	private static FileCache instance = null;
    
    public File getFile(String url){
        // files are identified by the hash code of their URL
        String filename=String.valueOf(url.hashCode());
        return new File(cacheDir, filename);
    }
    
    public void clear() {
        File[] files = cacheDir.listFiles();
        L.v("Clearing cache files");
        for(File f : files) {
            f.delete();
        }
    }

	synchronized public static FileCache getInstance(Context context) {
		if(instance == null) {
			instance = new FileCache();
	        instance.cacheDir = context.getCacheDir();
	        instance.clear();
		}
		return instance;
	}

	private FileCache(){}
}
