/*
 * Loads bitmaps from remote URLs, local files or app resources on one low-priority background
 * thread, scales and center-crops them to a requested size, and keeps the results in an in-memory
 * cache keyed by source and size. Each public getImageBitmap call checks the memory cache first
 * and otherwise queues a PhotoToLoad. Requests with the same key are merged, so one load serves
 * all their handlers. The loader thread waits on the queue's monitor, decodes or downloads the
 * oldest entry, caches it and removes it, then delivers it on the main thread to each handler and
 * to Observable observers. URL images are first looked up in, and downloaded into, a file from
 * FileCache before decoding.
 */
package ch.garnefen.watson.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;

import ch.garnefen.watson.L;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Stack;

public class SmartImageLoader extends Observable {

    /**
     * Created lazily by getSharedInstance; the Context passed on the first call is the one kept
     * for resources, the main looper and network info.
     */
    private static SmartImageLoader sharedInstance = null;

    private Context context;
    private PhotosLoader photoLoaderThread;

    /**
     * Every cache method branches on this to use either the LruCache or the SoftReference map;
     * with LRU the map stays empty.
     */
    private final CACHE_TYPE cacheType = CACHE_TYPE.LRU;
    private final LruCache<String, Bitmap> lruCache;
    private final HashMap<String, SoftReference<Bitmap>> cache;
    private FileCache fileCache;
    private PhotosQueue photosQueue = new PhotosQueue();

    private SmartImageLoader(Context c) {
        fileCache = FileCache.getInstance(c);
        context = c;

        // maxMemory is in bytes, so this is the heap limit in KB; with a 256 MB heap it is 262144,
        // and the cache gets 65536 KB.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Use 1/4th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 4;
        lruCache = new LruCache<String, Bitmap>(cacheSize) {

            // Sizes are in KB to match the limit, so a 3,000,000-byte bitmap counts as 2929 after
            // integer division.
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // The cache size will be measured in kilobytes rather than number of items.
                return value.getByteCount() / 1024;
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
            }
        };

        cache = new HashMap<String, SoftReference<Bitmap>>();
    }

    /**
     * Double-checked creation under the class lock, so concurrent first calls build only one
     * loader; Contexts passed on later calls are ignored.
     */
    public static SmartImageLoader getSharedInstance(Context c) {
        if (sharedInstance == null) {
            synchronized (SmartImageLoader.class) {
                if (sharedInstance == null) {
                    sharedInstance = new SmartImageLoader(c);
                }
            }
        }
        return sharedInstance;
    }

    /**
     * Keeps the first bitmap stored for a key and never replaces it; the result is true in every
     * case.
     */
    private boolean addBitmapToMemoryCache(String url, Bitmap bitmap) {
        if (getBitmapFromMemCache(url) == null) {
            if (cacheType == CACHE_TYPE.LRU) {
                synchronized (lruCache) {
                    lruCache.put(url, bitmap);
                }
            } else {
                synchronized (cache) {
                    cache.put(url, new SoftReference<Bitmap>(bitmap));
                }
            }

        }
        return true;
    }

    /**
     * Returns null on a miss or, in SoftReference mode, when the referenced bitmap has been
     * collected.
     */
    private Bitmap getBitmapFromMemCache(String url) {
        Bitmap bitmap = null;

        if (cacheType == CACHE_TYPE.LRU) {
            synchronized (lruCache) {
                bitmap = lruCache.get(url);
            }
        } else {
            if (cache.containsKey(url)) {
                SoftReference<Bitmap> ref = cache.get(url);
                bitmap = ref.get();
            }
        }
        return bitmap;
    }

    /**
     * In SoftReference mode only entries whose bitmap was collected are dropped; in LRU mode the
     * whole cache is emptied. The decoders call this on OutOfMemoryError before they retry.
     */
    public void clearMemoryCache() {
        if (cacheType != CACHE_TYPE.LRU) {
            synchronized (cache) {
                Iterator<Map.Entry<String, SoftReference<Bitmap>>> iterator = cache.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, SoftReference<Bitmap>> pairs = iterator.next();
                    SoftReference<Bitmap> value = pairs.getValue();
                    if (value.get() == null) {
                        iterator.remove();
                    }
                }
            }
        } else {
            int size = lruCache.size();
            // trimToSize evicts until the total is at most the given size, so -1 evicts every
            // entry.
            lruCache.trimToSize(-1);
            int sizeAfterCleanup = lruCache.size();
            L.v("cleanup lru cache -> size=" + size + " sizeAfterCleanup=" + sizeAfterCleanup);
        }
    }

    /*
     * Public interface and helper methods
     */
    public void getImageBitmap(URL url, Point desiredBitmapSize, SmartImageLoaderHandler completionHandler) {

        // A null URL just reports null to the handler. A cache hit is delivered at once. On a miss
        // the handler first gets null, and because it is also attached to the queued request, it
        // gets the loaded bitmap (or null on failure) a second time later. On the main thread
        // these calls run before this method returns.
        if (url == null) {
            runRunnable(completionHandler, null);
        } else {

            PhotoToLoad photoToLoad = new PhotoToLoad(url, desiredBitmapSize, false);
            photoToLoad.addCompletionHandler(completionHandler);

            Bitmap bitmap = getBitmapFromMemCache(photoToLoad.getKey());
            if (bitmap != null) {
                runRunnable(completionHandler, bitmap);
            } else {
                runRunnable(completionHandler, null);
                queuePhoto(photoToLoad);
            }
        }
    }

    /**
     * Same as the URL variant of getImageBitmap, except that on a miss the handler is not told
     * null first and runs only once, after the load.
     */
    public void getImageBitmapWithCompletionHandler(URL url, Point desiredBitmapSize, SmartImageLoaderHandler completionHandler) {

        if (url == null) {
            runRunnable(completionHandler, null);
        } else {

            PhotoToLoad photoToLoad = new PhotoToLoad(url, desiredBitmapSize, false);
            photoToLoad.addCompletionHandler(completionHandler);

            Bitmap bitmap = getBitmapFromMemCache(photoToLoad.getKey());
            if (bitmap != null) {
                runRunnable(completionHandler, bitmap);
            } else {
                queuePhoto(photoToLoad);
            }
        }
    }

    /**
     * Drops a pending request whose key matches this URL and size. A request the loader has
     * already taken still finishes and notifies, because the loader holds its own reference to it.
     */
    public void removeImageBitmapFromQueue(URL url, Point desiredBitmapSize) {
        if (url != null) {
            PhotoToLoad photoToLoad = new PhotoToLoad(url, desiredBitmapSize, false);
            synchronized (photosQueue.photosToLoad) {
                photosQueue.removeElementFromQueue(photoToLoad);
                photosQueue.photosToLoad.notifyAll();
            }
        }
    }


    public void getImageBitmap(File file, Point desiredBitmapSize, SmartImageLoaderHandler completionHandler) {

        if (file == null) {
            runRunnable(completionHandler, null);
        } else {
            PhotoToLoad photoToLoad = new PhotoToLoad(file, desiredBitmapSize, false);
            photoToLoad.addCompletionHandler(completionHandler);
            Bitmap bitmap = getBitmapFromMemCache(photoToLoad.getKey());
            if (bitmap != null) {
                runRunnable(completionHandler, bitmap);
            } else {
                runRunnable(completionHandler, null);
                queuePhoto(photoToLoad);
            }
        }
    }

    public void removeImageBitmapFromQueue(File file, Point desiredBitmapSize) {
        if (file != null) {
            PhotoToLoad photoToLoad = new PhotoToLoad(file, desiredBitmapSize, false);
            synchronized (photosQueue.photosToLoad) {
                photosQueue.removeElementFromQueue(photoToLoad);
                photosQueue.photosToLoad.notifyAll();
            }
        }
    }

    /**
     * Unlike the URL and file variants, there is no check for empty input here.
     */
    public void getImageBitmap(int resourceId, Point desiredBitmapSize, SmartImageLoaderHandler completionHandler) {
        PhotoToLoad photoToLoad = new PhotoToLoad(resourceId, desiredBitmapSize, false);
        photoToLoad.addCompletionHandler(completionHandler);
        Bitmap bitmap = getBitmapFromMemCache(photoToLoad.getKey());
        if (bitmap != null) {
            runRunnable(completionHandler, bitmap);
        } else {
            runRunnable(completionHandler, null);
            queuePhoto(photoToLoad);
        }
    }

    private void queuePhoto(PhotoToLoad photoToLoad) {
        queuePhoto(photoToLoad, false);
    }

    /**
     * Under the queue lock, a request whose key is already queued only adds its handlers to that
     * entry, so each key is loaded once. This includes the entry being loaded, since the loader
     * removes entries only after delivery. The loader thread is created and started on the first
     * queued request; a thread that has already ended is not started again.
     */
    private void queuePhoto(PhotoToLoad photoToLoad, boolean highPriority) {
        synchronized (photosQueue.photosToLoad) {
            PhotoToLoad photoToLoadFromQueue = photosQueue.getPhotoToLoadIfExistsInQueue(photoToLoad);

            if (photoToLoadFromQueue != null) {
                photoToLoadFromQueue.addCompletionHandlers(photoToLoad.completionHandlers);
                return;
            }

            if (highPriority) {
                photosQueue.photosToLoad.push(photoToLoad);
            } else {
                photosQueue.photosToLoad.add(photoToLoad);
            }
            // Wakes the loader if it is waiting on an empty queue.
            photosQueue.photosToLoad.notifyAll();
        }

        if (photoLoaderThread == null) {
            photoLoaderThread = new PhotosLoader();
        }

        if (photoLoaderThread.getState() == Thread.State.NEW) {
            photoLoaderThread.start();
        }
    }

    /*
     * Task for the queue
     */
    private class PhotoToLoad {
        /**
         * One load request; its fields are written by the caller and then read and written by the
         * loader thread.
         */
        public URL url;
        public Bitmap bmp;
        /**
         * The caller's Point is stored by reference, so decodeFile's aspect-ratio step would write
         * into it; every caller here passes false for maintainAspectRatio.
         */
        public Point size = new Point(0, 0);
        public boolean isLoading = false;
        public boolean maintainAspectRatio = false;
        public File file;
        public int resourceId;
        /**
         * Stays null until a non-null handler is added; null handlers are skipped.
         */
        public ArrayList<SmartImageLoaderHandler> completionHandlers;

        public PhotoToLoad(File f, Point s, boolean ma) {
            file = f;
            maintainAspectRatio = ma;
            if (s != null) size = s;
        }

        public PhotoToLoad(URL u, Point s, boolean ma) {
            url = u;
            maintainAspectRatio = ma;
            if (s != null) size = s;
        }

        public PhotoToLoad(int r, Point s, boolean ma) {
            resourceId = r;
            maintainAspectRatio = ma;
            if (s != null) size = s;
        }

        public void addCompletionHandler(SmartImageLoaderHandler completionHandler) {
            if (completionHandler != null) {
                if (completionHandlers == null) {
                    completionHandlers = new ArrayList<SmartImageLoaderHandler>();
                }
                completionHandlers.add(completionHandler);
            }
        }

        public void addCompletionHandlers(ArrayList<SmartImageLoaderHandler> addCompletionHandlers) {
            if (addCompletionHandlers != null && addCompletionHandlers.size() > 0) {
                if (completionHandlers == null) {
                    completionHandlers = new ArrayList<SmartImageLoaderHandler>();
                }
                completionHandlers.addAll(addCompletionHandlers);
            }
        }

        /**
         * The key joins source kind, aspect flag, size and source, so the same image requested at
         * 100x100 and at 200x200 is cached and queued separately. The URL is checked before the
         * file, so assigning a file to a URL request during download leaves its key unchanged. A
         * resource id of 0 counts as no resource.
         */
        public String getKey() {
            if (url != null) {
                return "URL_" + maintainAspectRatio + "_" + size.x + "x" + size.y + "_" + url.toString();
            } else if (file != null) {
                return "FILE_" + maintainAspectRatio + "_" + size.x + "x" + size.y + "_" + file.toString();
            } else if (resourceId != 0) {
                return "RESOURCE_ID_" + maintainAspectRatio + "_" + size.x + "x" + size.y + "_" + resourceId;
            }
            return "";
        }
    }

    private enum CACHE_TYPE {
        LRU,
        SOFT_REF
    }

	/*
	 * Photos queue
	 */
    class PhotosQueue {
        /**
         * A Stack used as a list: push and add both append at the end, and the loader takes index
         * 0, the oldest entry. Its own monitor is also the lock the loader waits on.
         */
        private final Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();

        /**
         * Removes every entry with an equal key, not only the first; callers hold the queue
         * monitor.
         */
        public void removeElementFromQueue(PhotoToLoad newPhoto) {
            Iterator<PhotoToLoad> iterator = photosToLoad.iterator();
            while (iterator.hasNext()) {
                PhotoToLoad value = iterator.next();
                if (value.getKey().equals(newPhoto.getKey())) {
                    iterator.remove();
                }
            }
        }

        /**
         * Returns the first entry with an equal key, or null.
         */
        public PhotoToLoad getPhotoToLoadIfExistsInQueue(PhotoToLoad newPhoto) {
            Iterator<PhotoToLoad> iterator = photosToLoad.iterator();
            while (iterator.hasNext()) {
                PhotoToLoad value = iterator.next();
                if (value.getKey().equals(newPhoto.getKey())) {
                    return value;
                }
            }
            return null;
        }
    }

	/*
	 * Photos loader thread
	 */
    class PhotosLoader extends Thread {

        public PhotosLoader() {
            super("PhotosLoader");
            setPriority(MIN_PRIORITY);
        }

        @Override
        public void run() {

            try {
                while (true) {
                    // thread waits until there are photos in the
                    // queue to be retrieved
                    synchronized (photosQueue.photosToLoad) {
                        // Blocks while the queue is empty until queuePhoto or a removal calls
                        // notifyAll; wait releases the monitor in the meantime.
                        if (photosQueue.photosToLoad.size() <= 0) {
                            photosQueue.photosToLoad.wait();
                        }
                    }

                    // when we have photos to be loaded
                    if (photosQueue.photosToLoad.size() > 0) {
                        PhotoToLoad photoToLoad;

                        // to prevent race condition we take the
                        // first element
                        // from the queue inside a syncronized block
                        // also we set isLoading to true while we hold
                        // the monitor
                        synchronized (photosQueue.photosToLoad) {
                            // The entry is read but left in the queue, so queuePhoto can still
                            // merge new handlers into it while it loads.
                            photoToLoad = photosQueue.photosToLoad.firstElement();
                            photoToLoad.isLoading = true;
                        }

                        // we download it outside the syncronized block
                        // so that other threads can access the queue
                        photoToLoad.bmp = getBitmap(photoToLoad);

                        // we add it to the cache if succesfully
                        // downloaded
                        if (photoToLoad.bmp != null) {
                            // Failed loads are not cached, so a later request for the same key
                            // tries again.
                            addBitmapToMemoryCache(photoToLoad.getKey(), photoToLoad.bmp);
                        }

                        // Removal and delivery happen under the same lock as queuePhoto's merge,
                        // so a new handler is either merged before the removal and notified here,
                        // or queued afresh afterwards.
                        synchronized (photosQueue.photosToLoad) {
                            // we remove it from the queue if
                            // succesfully downloaded or not
                            photosQueue.removeElementFromQueue(photoToLoad);

                            // we send the notification while holding
                            // the monitor to prevent a race condition
                            sendNotification(photoToLoad);
                        }
                    }

                    // always have the ability to interrupt the
                    // thread
                    if (Thread.interrupted()) {
                        // Thread.interrupted clears the flag. An interrupt during wait arrives as
                        // InterruptedException instead; either way the thread ends.
                        break;
                    }
                }

            } catch (InterruptedException e) {
                // allow thread to exit
            }
        }
    }

    /*
     * Get bitmap including download if needed
     */
    private Bitmap getBitmap(PhotoToLoad photoToLoad) {

        // Resource ids take priority, then an explicit file; anything else is treated as a URL
        // whose download is kept on disk.
        Bitmap bmp;
        if (photoToLoad.resourceId != 0) {
            // The resource's bitmap is returned as it is, without the scaling or cropping applied
            // to files.
            BitmapDrawable source = (BitmapDrawable) context.getResources().getDrawable(photoToLoad.resourceId);
            bmp = source.getBitmap();
        } else if (photoToLoad.file != null) {
            bmp = decodeFile(photoToLoad);
        } else {


            // from SD cache
            photoToLoad.file = fileCache.getFile(photoToLoad.getKey());
            bmp = decodeFile(photoToLoad);
            // A decodable file left by an earlier download skips the network.
            if (bmp != null) {
                return bmp;
            }

            // from web - download image
            InputStream is = null;
            OutputStream os = null;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) photoToLoad.url.openConnection();

                conn.setRequestProperty("User-Agent", DDUtils.getUserAgent());
                conn.setRequestProperty("X-App", DDUtils.getHeaderFieldXApp());
                // The value reflects the current network type, as computed by WAConnectivtyInfo.
                conn.setRequestProperty("X-App-Imgq", WAConnectivtyInfo.getImgqHeaderValue(context));
                conn.setRequestProperty("Accept", "image/webp, */*;q=0.8");
                // Connect and read timeouts of 10 seconds each, given in milliseconds.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);


                is = conn.getInputStream();
                os = new FileOutputStream(photoToLoad.file, false);

                copyStream(is, os);

            } catch (Exception ex) {
                L.e(ex, "Loading Image from Web failed: %s", photoToLoad);
                // Deleting the partly written file stops a broken download from being decoded from
                // disk on a later request.
                photoToLoad.file.delete();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }

            // Decodes whatever reached the file; after a failure the file was deleted, so this
            // returns null.
            return decodeFile(photoToLoad);
        }

        return bmp;
    }

    private Bitmap decodeFile(PhotoToLoad photoToLoad) {

        // A null, missing or non-regular file gives null.
        if (photoToLoad.file == null || !photoToLoad.file.exists() || !photoToLoad.file.isFile()) {
            return null;
        } else {
            Bitmap tmpBmp;

            if (photoToLoad.file == null) {
                // no image :/
                tmpBmp = null;
            } else if (photoToLoad.size == null || photoToLoad.size.x <= 0 || photoToLoad.size.y <= 0) {
                // full image needed :O
                tmpBmp = decodeStream(photoToLoad.file, null);
            } else {

                // pre-decode file
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // The first pass reads only the dimensions into outWidth and outHeight without
                // allocating pixels; decodeStream returns null for it.
                opts.inJustDecodeBounds = true;
                decodeStream(photoToLoad.file, opts);


                int widthTmp = opts.outWidth;
                int heightTmp = opts.outHeight;

                // The height follows the source ratio; for example, width 300 on a 1200x800 image
                // gives 200.
                if (photoToLoad.maintainAspectRatio) {
                    photoToLoad.size.y = (int) (((float) photoToLoad.size.x / (float) widthTmp) * (float) heightTmp);
                }

                // Find the correct scale value. It should be the power of 2.
                opts.inSampleSize = calculateInSampleSize(opts, photoToLoad.size.x, photoToLoad.size.y);
                // Example: a 4000x3000 file requested at 500x500 gets inSampleSize 4 and decodes
                // to 1000x750.
                opts.inJustDecodeBounds = false;
                Bitmap bmp = decodeStream(photoToLoad.file, opts);

                // cut off parts longer than desired size.
                if (bmp == null) {
                    tmpBmp = null;
                } else {

                    // crop middle
                    int x = (int) ((bmp.getWidth() - photoToLoad.size.x) * 0.5);
                    // Centers the crop: for a 1000x750 bitmap and a 500x500 target, the offsets
                    // are 250 and 125, which keeps the middle 500x500.
                    int y = (int) ((bmp.getHeight() - photoToLoad.size.y) * 0.5);

                    // prevent negative values if bitmap is smaller than desired
                    // size
                    tmpBmp = null;
                    // A bitmap smaller than requested gives negative offsets, which are clamped to
                    // 0, and the min() calls keep the crop inside the bitmap, so the result can be
                    // smaller than requested.
                    x = Math.max(0, x);
                    y = Math.max(0, y);
                    try {
                        tmpBmp = Bitmap.createBitmap(bmp, x, y, Math.min(photoToLoad.size.x, bmp.getWidth()), Math.min(photoToLoad.size.y, bmp.getHeight()), new Matrix(), true);
                    } catch (OutOfMemoryError e) {
                        L.v(e.toString());
                        // On OutOfMemoryError the memory cache is emptied and the crop is tried
                        // once more; if that also fails, the result is null.
                        clearMemoryCache();
                        try {
                            tmpBmp = Bitmap.createBitmap(bmp, x, y, Math.min(photoToLoad.size.x, bmp.getWidth()), Math.min(photoToLoad.size.y, bmp.getHeight()), new Matrix(), true);
                        } catch (OutOfMemoryError ee) {
                            L.v(e.toString());
                        }
                    } catch (Exception e) {
                        L.v(e.toString());
                    }
                    // When nothing was cut, createBitmap can return the source bitmap itself, so
                    // the source is recycled only when the result has a different size.
                    if (tmpBmp != null && (bmp.getWidth() != tmpBmp.getWidth() || bmp.getHeight() != tmpBmp.getHeight())) {
                        bmp.recycle();
                    }
                }

            }

            return tmpBmp;
        }
    }

    /**
     * Doubles the sample size while halving both sides still leaves at least the requested size.
     * For 4000x3000 and a 500x500 request it goes to 2000x1500, then 1000x750, then stops because
     * 375 < 500, and returns 4.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        int widthTmp = width;
        int heightTmp = height;
        while ((widthTmp / 2) >= reqWidth && (heightTmp / 2) >= reqHeight) {
            widthTmp /= 2;
            heightTmp /= 2;
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * Returns null when the file cannot be opened or decoded, and also whenever inJustDecodeBounds
     * is set.
     */
    private Bitmap decodeStream(File file, BitmapFactory.Options opts) {
        Bitmap bmp = null;
        if (DDUtils.isValidArgument(file)) {
            FileInputStream stream;
            try {
                stream = new FileInputStream(file);
            } catch (FileNotFoundException fe) {
                L.v("File not Available: " + file.toString());
                return bmp;
            }

            try {
                try {
                    bmp = BitmapFactory.decodeStream(stream, null, opts);
                } catch (OutOfMemoryError e) {
                    L.v(e.toString());
                    clearMemoryCache();
                    try {
                        stream.close();
                        // The failed decode has partly consumed the first stream, so the file is
                        // reopened before the retry that follows clearing the cache.
                        stream = new FileInputStream(file);
                        bmp = BitmapFactory.decodeStream(stream, null, opts);
                    } catch (OutOfMemoryError ee) {
                        L.v(e.toString());
                    } catch (IOException ioe) {
                        L.v(ioe.toString());
                    }
                }
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bmp;
    }

    /**
     * Stores the bitmap on the handler before posting it. A posted handler reads the field only
     * when it runs, so a later delivery to the same handler can overwrite it first.
     */
    private void runRunnable(SmartImageLoaderHandler completionHandler, Bitmap bitmap) {
        if (completionHandler != null) {
            completionHandler.bitmap = bitmap;
            runOnUiThread(completionHandler);
        }
    }

    private void sendNotification(final PhotoToLoad photoToLoad) {

        if (photoToLoad != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    setChanged();
                    // Observers receive the request key on the main thread, whether or not the
                    // load succeeded.
                    notifyObservers(photoToLoad.getKey());
                }
            };
            runOnUiThread(runnable);


            if (photoToLoad.completionHandlers != null) {

                // Every handler merged into this request gets the same bitmap, or null on failure.
                for (SmartImageLoaderHandler completionHandlerHandler : photoToLoad.completionHandlers) {
                    runRunnable(completionHandlerHandler, photoToLoad.bmp);
                }
            }

        }
    }

    private void runOnUiThread(Runnable r) {

        // On the main thread the runnable runs immediately; from any other thread it is posted to
        // the main looper.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            Handler handler = new Handler(context.getMainLooper());
            handler.post(r);
        } else {
            r.run();
        }
    }

    /*
     * Helpers
     */
    private static void copyStream(InputStream is, OutputStream os) throws IOException {
        // Copies 1 KB at a time until read returns -1. Errors are logged and thrown on, so the
        // caller deletes the partly written file.
        try {
            final int buffer_size = 1024;
            byte[] bytes = new byte[buffer_size];
            for (; ; ) {
                int count = is.read(bytes, 0, buffer_size);
                if (count == -1) break;
                os.write(bytes, 0, count);
            }
        } catch (Exception ex) {
            L.e(ex, "CopyStream failed, this is big, I could also crash now!");
            throw ex;
        }
    }


}
