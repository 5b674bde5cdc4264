/*
 * A TextView that can paint a solid colour band behind each line of its text. Turning the
 * highlight on widens the padding by 5 dp on left and right and 2 dp at the bottom, so the bands
 * fit inside the view. _paddingAdded records that this extra is in place, so disableHighlighting
 * can take it off again. draw paints the bands before calling super.draw, so the text lies over
 * them.
 */
package ch.garnefen.watson.views.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.widget.TextView;

import ch.garnefen.watson.util.DDUtils;

public class WATitleTextView extends TextView
{
    private int _highlightColor;
    private int _paddingHorizontal = DDUtils.dpToPxRounded(5f);
    private int _paddingVertical = DDUtils.dpToPxRounded(2f);

    private boolean _newPadding = true;
    private float _addLineSpacing;
    private float _multiplyLineSpacing;
    private boolean _highlightEnabled;
    private boolean _paddingAdded;

    public WATitleTextView(Context context)
    {
        super(context);
        _highlightEnabled = false;
        _paddingAdded = false;
    }


    /**
     * While highlighting is on, each call adds the extra to whatever values are passed, including
     * values read back from getPadding.
     */
    @Override
    public void setPadding(int left, int top, int right, int bottom)
    {
        if(_highlightEnabled)
        {
            left += _paddingHorizontal; right += _paddingHorizontal; bottom += _paddingVertical;
            _paddingAdded = true;
        }
        _newPadding = true;
        super.setPadding(left, top, right, bottom);
    }

    @Override
    public void setLineSpacing(float add, float mult)
    {
        _addLineSpacing = add;
        _multiplyLineSpacing = mult;
        super.setLineSpacing(add, mult);
    }

    @Override
    public void setHighlightColor(int color)
    {
        _highlightColor = color;
        _highlightEnabled = true;

        // Pads only once; _paddingAdded then stays true until disableHighlighting removes the
        // extra.
        if(_newPadding && !_paddingAdded)
        {
            setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
            _newPadding = false;
        }
    }

    /**
     * Extra pixels per line from the spacing settings, truncated. For example, multiplier 1.2,
     * text size 20 and add 4 give 0.2*20+4 = 8. Before setLineSpacing both fields are 0, which
     * gives -textSize.
     */
    public int getLineSpacing()
    {
        return (int) (((_multiplyLineSpacing -1) * getTextSize()) + _addLineSpacing);
    }

    public void disableHighlighting()
    {
        _highlightEnabled  = false;
        if(_paddingAdded) {
            setPadding(getPaddingLeft() - _paddingHorizontal, getPaddingTop(), getPaddingRight() - _paddingHorizontal, getPaddingBottom() - _paddingVertical);
            _paddingAdded = false;
        }
    }

    @Override
    public void draw(Canvas canvas)
    {
        if(_highlightEnabled) {
            Layout layout = getLayout();
            if (layout != null) {
                int lineCount = layout.getLineCount();

                Rect rect = new Rect();
                Paint paint = new Paint();
                paint.setColor(_highlightColor);

                for (int i = 0; i < lineCount; i++) {
                    rect.top = getPaddingTop() + layout.getLineTop(i);
                    // The rectangle extends _paddingHorizontal beyond the line on the left and
                    // on the right.
                    rect.left = getPaddingLeft() - _paddingHorizontal + (int) layout.getLineLeft(i);
                    rect.right = getPaddingLeft() + _paddingHorizontal + (int) layout.getLineRight(i);
                    // Only the last line's band reaches _paddingVertical below the text, into the
                    // added bottom padding.
                    if (i + 1 == lineCount)
                        rect.bottom = getPaddingTop() + layout.getLineBottom(i) + _paddingVertical;
                    else {
                        // Inner bands have their bottom raised by (multiplier - 1.1) of the line
                        // height, truncated. A 50 px line at 1.3 loses 10 px and leaves a gap
                        // before the next band. Below 1.1 the value is negative, so the band grows
                        // downward instead.
                        int diff = (layout.getLineBottom(i) - layout.getLineTop(i));
                        int annoyance =(int) ((diff * (layout.getSpacingMultiplier() - 1.1)));
                        rect.bottom = getPaddingTop() + layout.getLineBottom(i) - annoyance;
                    }

                    canvas.drawRect(rect, paint);
                }
            }
        }

        super.draw(canvas);
    }
}
