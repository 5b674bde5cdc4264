/*
 * Shows a bitmap clipped to a circle, or to a plain rectangle when rounding is off, with an
 * optional border and a drop shadow underneath. Two child views fill the layout and are stacked:
 * WAShadowView paints the shadow shape, and WAImageView paints the background, image and outline
 * on top of it. Both inner views read the outer fields imageSize, borderWith, shadowRadius and
 * drawRounded, so neither draws anything until a non-null bitmap has set imageSize. Border width
 * and shadow radius only reach the circle radius and the shader matrix when setMatrix runs, which
 * happens on the next bitmap set or size change.
 */
package ch.garnefen.watson.views.customViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import ch.garnefen.watson.util.DDUtils;

public class WARoundedImageView extends RelativeLayout
{
    private WAImageView imageView;
    private WAShadowView shadowView;
    private Bitmap bitmap;
    /**
     * Border width in px, shared with WAImageView; it shrinks the circle and insets the image on
     * every side.
     */
    private int borderWith;
    /**
     * Shadow radius in px, shared by both inner views; it insets every drawn shape, so a larger
     * shadow gives a smaller circle.
     */
    private float shadowRadius;
    /**
     * Pixel size of the current bitmap, or null when there is none; null stops all drawing in both
     * inner views.
     */
    private Point imageSize;
    /**
     * Chooses circle or rectangle in both inner views; setting it does not invalidate, so the
     * change shows on the next redraw.
     */
    private boolean drawRounded = true;

    public WARoundedImageView(Context context)
    {
        super(context);
        init();
    }

    public WARoundedImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public WARoundedImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    public void setImageBitmap(Bitmap bitmap)
    {
        this.bitmap = bitmap;
        imageView.setImageBitmap(bitmap);
        super.invalidate();
    }

    public Bitmap getBitmap()
    {
        return bitmap;
    }

    public void setBackgroundColor(int backgroundColor)
    {
        imageView.setBackgroundColor(backgroundColor);
    }

    /**
     * Stores the width for the radius and matrix maths and passes it on as the outline stroke
     * width; an already laid-out image keeps its old inset until setMatrix runs again.
     */
    public void setBorderWidth(int borderWith)
    {
        this.borderWith = borderWith;
        imageView.setBorderWidth(borderWith);
    }

    public void setBorderColor(int borderColor)
    {
        imageView.setBorderColor(borderColor);
    }

    /**
     * The shadow view is added first, so it draws below the image view; both fill this layout and
     * share one size and centre.
     */
    private void init()
    {
        RelativeLayout.LayoutParams shadowParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        shadowView = new WAShadowView(getContext());
        shadowView.setLayoutParams(shadowParams);
        addView(shadowView);

        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        imageView = new WAImageView(getContext());
        imageView.setLayoutParams(imageParams);
        imageView.bringToFront();
        addView(imageView);
    }

    public void setShadow(float radius, float dx, float dy, int shadowColor)
    {
        this.shadowRadius = radius;
        shadowView.setShadow(radius, dx, dy, shadowColor);
    }

    public void removeShadow()
    {
        shadowRadius = 0;
        shadowView.removeShadow();
    }

    public float getShadowRadius()
    {
        return shadowRadius;
    }

    public void setDrawRounded(boolean shouldDraw) {
        drawRounded = shouldDraw;
    }


    /**
     * Draws the bitmap through a BitmapShader whose matrix fits the image inside border and
     * shadow, so drawing a circle with that paint clips the image to the circle.
     */
    private class WAImageView extends View
    {
        private Paint paintImage;
        private Paint paintOutline;
        private Paint paintBackground;
        private Shader shader;
        private float radius;
        private float halfWidth;
        private float halfHeight;

        public WAImageView(Context context)
        {
            super(context);
            init();
        }

        /**
         * A null bitmap clears the shader and imageSize, which stops drawing. Before the view is
         * measured, width and height are 0, the matrix is skipped and onSizeChanged sets it later.
         */
        public void setImageBitmap(Bitmap bitmap)
        {
            if(bitmap != null) {
                imageSize = new Point(bitmap.getWidth(), bitmap.getHeight());
                paintImage = new Paint(Paint.ANTI_ALIAS_FLAG);
                shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                setMatrix(getWidth(), getHeight());
                paintImage.setShader(shader);
            }
            else
            {
                imageSize = null;
                paintImage = null;
                shader = null;
            }
            super.invalidate();
        }

        public void setBackgroundColor(int backgroundColor)
        {
            paintBackground.setColor(backgroundColor);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh)
        {
            super.onSizeChanged(w, h, oldw, oldh);
            setMatrix(w, h);
        }

        private void setMatrix(int width, int height)
        {
            halfWidth = width * 0.5f;
            halfHeight = height * 0.5f;

            // Uses the smaller half-size, so on a non-square view the circle fits the shorter
            // side. A 100x100 view with border 2 and shadow 4 gives radius 44.
            radius = Math.min(halfWidth, halfHeight) - borderWith - shadowRadius;

            if(shader != null && imageSize != null)
            {
                if (width > 0 && height > 0)
                {
                    Matrix matrix = new Matrix();
                    // Example: a 100x100 view with border 2, shadow 4 and a 200x200 bitmap gives
                    // scale (100-4-8)/200 = 0.44 and offset 6, so the image spans 6 to 94, the
                    // same as the radius-44 circle centred at 50. X and y are scaled separately,
                    // so a non-square bitmap is stretched, not cropped.
                    float scaleX = (width - (borderWith*2) - (2*shadowRadius)) / (float) imageSize.x;
                    float scaleY = (height - (borderWith*2) - (2*shadowRadius)) / (float) imageSize.y;
                    matrix.setScale(scaleX, scaleY);
                    matrix.postTranslate(borderWith + shadowRadius, borderWith + shadowRadius);
                    shader.setLocalMatrix(matrix);
                }
            }
        }

        public void setBorderWidth(int borderWith)
        {
            paintOutline.setStrokeWidth(borderWith);
        }

        public void setBorderColor(int borderColor)
        {
            paintOutline.setColor(borderColor);
        }

        private void init()
        {
            setWillNotDraw(false);
            paintOutline = new Paint();
            paintOutline.setAntiAlias(true);
            paintOutline.setStyle(Paint.Style.STROKE);
            paintOutline.setColor(Color.TRANSPARENT);

            paintBackground = new Paint();
            paintBackground.setAntiAlias(true);
            paintBackground.setStyle(Paint.Style.FILL);
        }

        @Override
        public void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);

            if(imageSize != null) {
                if (drawRounded) {
                    // The background circle is 1.5 dp smaller than the image circle, so its edge
                    // lies inside the image.
                    canvas.drawCircle(halfWidth, halfHeight, radius - DDUtils.dpToPx(1.5f), paintBackground);
                    if (paintImage != null) {
                        canvas.drawCircle(halfWidth, halfHeight, radius, paintImage);
                    }
                    // The stroke is centred on the radius, so half the border width lies outside
                    // the image circle, in the space that borderWith reserves.
                    canvas.drawCircle(halfWidth, halfHeight, radius, paintOutline);
                }
                else{
                    // Rectangle mode insets only by shadowRadius, not by the border, and draws no
                    // outline.
                    canvas.drawRect(shadowRadius,shadowRadius,getWidth()-shadowRadius,getHeight()-shadowRadius,paintBackground);
                    canvas.drawRect(shadowRadius,shadowRadius,getWidth()-shadowRadius,getHeight()-shadowRadius,paintImage);
                }
            }
        }
    }

    /**
     * Paints a filled circle or rectangle with a shadow layer on its Paint, so the blur spreads
     * out around the shape that the image view then covers.
     */
    private class WAShadowView extends View
    {
        private Paint paintShadow;
        private boolean drawShadow;

        public WAShadowView(Context context)
        {
            super(context);
            setWillNotDraw(false);
            paintShadow = new Paint();
            paintShadow.setAntiAlias(true);
            paintShadow.setStyle(Paint.Style.FILL);
            // needed to render shadows!
            setLayerType(View.LAYER_TYPE_SOFTWARE, paintShadow);
        }

        public void setShadow(float radius, float dx, float dy, int shadowColor)
        {
            drawShadow = true;
            // Also writes the outer shadowRadius, so the image view's insets use the same value.
            shadowRadius = radius;
            paintShadow.setShadowLayer(shadowRadius, dx, dy, shadowColor);
        }

        public void removeShadow()
        {
            drawShadow = false;
            paintShadow.reset();
        }

        @Override
        public void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);
            if(drawShadow && imageSize != null)
            {
                if(drawRounded) {
                    // Uses integer halves, and the radius is based on the shorter side, like the
                    // image circle. It is 2 dp smaller than the shadow-inset half-size.
                    canvas.drawCircle(getWidth() / 2, getHeight() / 2, (Math.min(getWidth(), getHeight()) / 2) - shadowRadius - DDUtils.dpToPx(2f), paintShadow);
                }
                else{
                    canvas.drawRect(shadowRadius,shadowRadius,getWidth()-shadowRadius,getHeight()-shadowRadius,paintShadow);
                }
            }
        }
    }
}
