/*
 * Draws a logo image tinted with one color, with a bar of a second color over its bottom-right
 * corner, sized to keep the image's aspect ratio. The bitmap and its size are cached in static
 * fields shared by all instances. A logo built while the cache is empty starts an asynchronous
 * load that fills the cache and updates that logo if it still exists. Measuring returns 0 by 0
 * until the size is known. After that, onSizeChanged places both children by hand, since onLayout
 * does nothing.
 */
package ch.garnefen.watson.views.customViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ch.garnefen.watson.R;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.SmartImageLoader;
import ch.garnefen.watson.util.SmartImageLoaderHandler;

import java.lang.ref.WeakReference;

@SuppressLint("ViewConstructor")
public class WALogo extends RelativeLayout {

    private ImageView _imageView;
    private RelativeLayout _bar;
    private final float _width = 100;

    private static Bitmap _image = null;
    private static int _imageWidth = 0;
    private static int _imageHeight = 0;

    public WALogo(Context context,int colorLogo,int colorBar) {
        super(context);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        _imageView = new ImageView(context);
        _imageView.setId(DDUtils.generateViewId());
        _imageView.setLayoutParams(lp);
        // SRC_ATOP paints the color over the image's opaque pixels only, so the logo takes
        // colorLogo in its own shape.
        _imageView.setColorFilter(colorLogo, PorterDuff.Mode.SRC_ATOP);

        addView(_imageView);
        if (WALogo._image == null) {

            // The pending load holds only a weak reference, so it does not keep this view alive;
            // if the view is gone, the cache is still filled.
            final WeakReference<WALogo> weakReference = new WeakReference<WALogo>(
                    this);
            SmartImageLoader smartImageLoader = SmartImageLoader
                    .getSharedInstance(context);
            smartImageLoader.getImageBitmap(R.drawable.logo_watson_big, null,
                    new SmartImageLoaderHandler() {
                        @Override
                        public void run() {
                            if (bitmap != null) {
                                WALogo._image = bitmap;
                                WALogo._imageWidth = bitmap.getWidth();
                                WALogo._imageHeight = bitmap.getHeight();

                                WALogo weakLogo = weakReference.get();
                                if (weakLogo != null) {
                                    weakLogo._imageView.setImageBitmap(bitmap);
                                    weakLogo.invalidate();
                                }
                            }
                        }
                    });
        } else {
            _imageView.setImageBitmap(WALogo._image);
        }

        //BAR
        _bar = new RelativeLayout(context);
        _bar.setId(DDUtils.generateViewId());
        _bar.setBackgroundColor(colorBar);

        addView(_bar);
    }


    private boolean imageLogoIsLoaded() {
        return WALogo._imageWidth > 0 && WALogo._imageHeight > 0;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        return (int) _width;
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        // This is the height for the 100px minimum width at the image's aspect ratio, so a 400x100
        // image gives 100/400*100 = 25.
        return !imageLogoIsLoaded() ? 0 : (int) ((_width / WALogo._imageWidth) * WALogo._imageHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!imageLogoIsLoaded()) {
            setMeasuredDimension(0, 0);
        } else {
            int minw = getPaddingLeft() + getPaddingRight()
                    + getSuggestedMinimumWidth();
            // The width is the larger of the minimum plus padding and the offered size, and the
            // height follows the aspect ratio. With no padding, 300 offered and a 400x100 image
            // give factor 0.75 and a height of 75.
            int w = Math.max(minw, View.MeasureSpec.getSize(widthMeasureSpec));
            int minh = w - (getPaddingLeft() + getPaddingRight());
            float factor = (float) minh / WALogo._imageWidth;
            minh = (int) (WALogo._imageHeight * factor);
            minh += getPaddingTop() + getPaddingBottom();
            int h = minh;

            setMeasuredDimension(w, h);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        if (imageLogoIsLoaded()) {
            _imageView.layout(getPaddingLeft(), getPaddingTop(),
                    w - getPaddingRight(), h - getPaddingBottom());

            // Scales from image pixels to view pixels, read after the layout call above has set
            // the image view's width.
            float factor = (float) _imageView.getWidth()
                    / WALogo._imageWidth;

            //Bar x,y with substraction
            int xRightSide = w - getPaddingRight();
            int yBottomSide = h - getPaddingBottom();

            // The bar is 188 by 20 image pixels, scaled and anchored at the bottom-right inner
            // corner, so factor 0.75 gives 141 by 15.
            _bar.layout(xRightSide - Math.round((188.0f * factor)),
                    yBottomSide - Math.round(20 * factor),
                    xRightSide,
                    yBottomSide);

        }
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
