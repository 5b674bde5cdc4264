package com.google.android.gms.ads;

/**
 * Plain stand-in for Google Play services ads' AdSize (an ad service is not rebuilt): a banner
 * size in dp.
 */
public final class AdSize {

    private final int _width;
    private final int _height;

    public AdSize(int width, int height) {
        _width = width;
        _height = height;
    }

    public int getWidth() {
        return _width;
    }

    public int getHeight() {
        return _height;
    }
}
