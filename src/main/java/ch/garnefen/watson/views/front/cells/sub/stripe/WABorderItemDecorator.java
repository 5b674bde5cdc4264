/*
 * Paints a white rectangle behind each visible child of the RecyclerView, grown by borderWidth on
 * every side, so the strip around each child shows as a white border.
 */
package ch.garnefen.watson.views.front.cells.sub.stripe;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class WABorderItemDecorator extends RecyclerView.ItemDecoration {

    public int borderWidth = 0;

    WABorderItemDecorator(int borderWidth) {
        super();
        this.borderWidth = borderWidth;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);

        int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            // A child spanning 100..300 across and 0..200 down, with borderWidth 4, gives the rect
            // (96, -4, 304, 204); item decorations draw in onDraw before the children, so only
            // this 4 px margin stays visible.
            Rect rect = new Rect(child.getLeft() - this.borderWidth, child.getTop() - this.borderWidth, child.getRight() + this.borderWidth, child.getBottom() + this.borderWidth);
            c.drawRect(rect, paint);
        }
    }

}
