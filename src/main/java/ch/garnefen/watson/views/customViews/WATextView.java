/*
 * A TextView that can paint a filled rounded rectangle, an outlined one, or both behind its text,
 * covering the whole measured view. The fill and outline Paints are created on first use by their
 * setters, and onDraw skips either one while it is null. It then lets TextView draw the text on
 * top.
 */
package ch.garnefen.watson.views.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

public class WATextView extends TextView {
    private RectF rectF;
    private Paint paintFill;
    private Paint paintOutline;
    private float cornerRadius = 0;

    public WATextView(Context context) {
        super(context);
        init();
    }

    public WATextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WATextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setOutlineColor(int outlineColor) {
        if (paintOutline == null) {
            paintOutline = new Paint();
            paintOutline.setAntiAlias(true);
            paintOutline.setStyle(Paint.Style.STROKE);
        }
        paintOutline.setColor(outlineColor);
    }

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public void setBackgroundColor(int fillBackgroundColor) {
        if (paintFill == null) {
            paintFill = new Paint();
            paintFill.setAntiAlias(true);
            paintFill.setStyle(Paint.Style.FILL);
        }
        paintFill.setColor(fillBackgroundColor);
    }

    /**
     * Needs a prior setOutlineColor, because paintOutline exists only after that call.
     */
    public void setStrokeWidth(float strokeWidth) {
        paintOutline.setStrokeWidth(strokeWidth);
    }

    private void init() {
        rectF = new RectF(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight());
        // 0xffffff has zero alpha, so the platform background is transparent. setBackgroundColor
        // is overridden to set paintFill instead.
        super.setBackgroundColor(0xffffff);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Keeps the rectangle at the view's size; until the first size change it is the 0x0 rect
        // built in init.
        rectF.right = this.getMeasuredWidth();
        rectF.bottom = this.getMeasuredHeight();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (paintFill != null) {
            canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paintFill);
        }

        if (paintOutline != null) {
            canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paintOutline);
        }
        // Text is drawn last, so it sits over the fill and the outline.
        super.onDraw(canvas);
    }

}
