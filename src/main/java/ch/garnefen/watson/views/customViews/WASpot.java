/*
 * Draws a filled, anti-aliased circle centred in the view, with its opacity set apart from its
 * colour. The radius is half the measured width, so a view wider than it is tall shows the circle
 * clipped at top and bottom.
 */
package ch.garnefen.watson.views.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class WASpot extends View
{
    private Paint paint;

    public WASpot(Context context)
    {
        super(context);
        init();
    }

    public WASpot(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public WASpot(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    public void setSpotColor(int spotColor)
    {
        paint.setColor(spotColor);
    }

    /**
     * Clamps to 0..1 and maps that to alpha 0..255, for example 0.5 gives round(127.5) = 128.
     * setSpotColor replaces the alpha with the colour's own, so this must follow it.
     */
    public void setPercent(float percent)
    {
        float _percent = Math.max(Math.min(percent, 1), 0);
        paint.setAlpha(Math.round(_percent * 255));
    }

    private void init()
    {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        float centerX = getMeasuredWidth() * 0.5f;
        float centerY = getMeasuredHeight() * 0.5f;
        canvas.drawCircle(centerX, centerY, centerX, paint);
    }
}
