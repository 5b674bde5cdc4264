/*
 * Callback base: the loader sets bitmap, then runs it on the main thread.
 */
package ch.garnefen.watson.util;

import android.graphics.Bitmap;

public abstract class SmartImageLoaderHandler implements Runnable {

    public Bitmap bitmap;

    public SmartImageLoaderHandler() {
    }
}
