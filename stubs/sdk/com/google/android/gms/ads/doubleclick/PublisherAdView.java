package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

/**
 * Plain stand-in for Google Play services ads' DFP PublisherAdView (an ad service is not rebuilt).
 * loadAd keeps the request and its custom targeting, takes the first of the requested sizes and
 * tells the listener on the main thread that the ad loaded; the view then measures to that size
 * and draws a plain grey placeholder marked "Ad". Without an ad unit id or a size the load fails.
 * A paused view tells its listener on resume; a destroyed one never.
 */
public class PublisherAdView extends View {

    /** The code the listener gets for a request without ad unit id or size. */
    private static final int ERROR_CODE_INVALID_REQUEST = 1;

    private AdListener _adListener;
    private String _adUnitId;
    private AdSize[] _adSizes = new AdSize[0];
    private PublisherAdRequest _adRequest;
    private AdSize _loadedSize;
    private boolean _isPaused = false;
    private boolean _isDestroyed = false;
    private Runnable _pendingResult;

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final Paint _fillPaint = new Paint();
    private final Paint _textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PublisherAdView(Context context) {
        super(context);
        _fillPaint.setColor(Color.rgb(220, 220, 220));
        _textPaint.setColor(Color.rgb(90, 90, 90));
        _textPaint.setTextAlign(Paint.Align.CENTER);
        _textPaint.setTextSize(14 * context.getResources().getDisplayMetrics().density);
    }

    public void setAdListener(AdListener adListener) {
        _adListener = adListener;
    }

    public void setAdUnitId(String adUnitId) {
        _adUnitId = adUnitId;
    }

    public void setAdSizes(AdSize... adSizes) {
        _adSizes = adSizes;
    }

    /** The last request given to loadAd, or null. */
    public PublisherAdRequest getAdRequest() {
        return _adRequest;
    }

    public void loadAd(PublisherAdRequest adRequest) {
        if (_isDestroyed) {
            return;
        }
        _adRequest = adRequest;
        final boolean valid = _adUnitId != null && _adUnitId.length() > 0 && _adSizes.length > 0;
        final AdSize size = valid ? _adSizes[0] : null;
        final Runnable result = new Runnable() {
            @Override
            public void run() {
                if (_isDestroyed) {
                    return;
                }
                if (_isPaused) {
                    _pendingResult = this;
                    return;
                }
                _loadedSize = size;
                requestLayout();
                invalidate();
                if (_adListener != null) {
                    if (size != null) {
                        _adListener.onAdLoaded();
                    } else {
                        _adListener.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
                    }
                }
            }
        };
        _handler.post(result);
    }

    public void pause() {
        _isPaused = true;
    }

    public void resume() {
        _isPaused = false;
        if (_pendingResult != null) {
            Runnable result = _pendingResult;
            _pendingResult = null;
            _handler.post(result);
        }
    }

    public void destroy() {
        _isDestroyed = true;
        _pendingResult = null;
        _loadedSize = null;
        _adListener = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = _loadedSize != null ? Math.round(_loadedSize.getWidth() * density) : 0;
        int height = _loadedSize != null ? Math.round(_loadedSize.getHeight() * density) : 0;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (_loadedSize == null) {
            return;
        }
        canvas.drawRect(0, 0, getWidth(), getHeight(), _fillPaint);
        float textY = getHeight() / 2f - (_textPaint.descent() + _textPaint.ascent()) / 2f;
        canvas.drawText("Ad", getWidth() / 2f, textY, _textPaint);
    }
}
