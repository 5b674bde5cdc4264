/*
 * Wraps a teaser sub-cell in a frame that draws a shadow and, optionally, a light grey border
 * around it, and passes data and cluster settings through to the wrapped cell. Padding reserves
 * room for the shadow and the stroke. onMeasure hands the inner size to the teaser as a one-by-one
 * grid cell, dispatchDraw strokes the border over the children, and draw paints the shadow
 * drawable across the clip bounds.
 */
package ch.garnefen.watson.views.front.cells.sub.stack;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;

import ch.garnefen.watson.R;
import ch.garnefen.watson.model.vo.WAVoClusterCell;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.views.front.cells.WACellTouchDelegate;
import ch.garnefen.watson.views.front.cells.WAFrontCell;
import ch.garnefen.watson.views.front.cells.sub.WAFrontSubCellTeaser;

public class WAStackTeaserCell extends FrameLayout implements WAFrontCell.WAICell {

    /**
     * Sizes in dp: with a border each side is padded by 4 + 5 = 9 dp, without one by 5 dp.
     */
    public static final int STROKE_WIDTH = 4;
    public static final int SHADOW_PADDING = 5;

    private WAFrontSubCellTeaser _teaserCell;
    /**
     * A 1 by 1 grid cell, used on every measuring pass.
     */
    private WAVoClusterCell _clusterDefinition = new WAVoClusterCell();
    private boolean _hasBorder = false;
    private Paint _borderPaint = new Paint();
    private Rect _reusableRect = new Rect();

    public WAStackTeaserCell(Context activity, boolean hasBorder) {
        super(activity);

        _teaserCell = new WAFrontSubCellTeaser(activity);

        _borderPaint.setStyle(Paint.Style.STROKE);
        _borderPaint.setStrokeWidth(DDUtils.dpToPxRounded(STROKE_WIDTH));
        _borderPaint.setColor(Color.parseColor("#EEEEEE"));

        _clusterDefinition.gridUnitSizeX = 1.0f;
        _clusterDefinition.gridUnitSizeY = 1.0f;

        _hasBorder = hasBorder;

        setBackgroundResource(R.drawable.shadow);
        if (hasBorder) {
            setPadding(DDUtils.dpToPxRounded((STROKE_WIDTH + SHADOW_PADDING)), DDUtils.dpToPxRounded((STROKE_WIDTH + SHADOW_PADDING)), DDUtils.dpToPxRounded((STROKE_WIDTH + SHADOW_PADDING)), DDUtils.dpToPxRounded((STROKE_WIDTH + SHADOW_PADDING)));
        } else {
            setPadding(DDUtils.dpToPxRounded((SHADOW_PADDING)), DDUtils.dpToPxRounded((SHADOW_PADDING)), DDUtils.dpToPxRounded((SHADOW_PADDING)), DDUtils.dpToPxRounded((SHADOW_PADDING)));
        }
        addView(_teaserCell);
        setWillNotDraw(false);
    }

    @Override
    protected void onMeasure(int squareMeasureSpec, int heightMeasureSpec) {

        int squareMeasureMode = MeasureSpec.getMode(squareMeasureSpec);
        int heightMeasureMode = MeasureSpec.getMode(heightMeasureSpec);
        int squareMeasureSize = MeasureSpec.getSize(squareMeasureSpec);
        int heightMeasureSize = MeasureSpec.getSize(heightMeasureSpec);

        // The teaser is updated only when both dimensions are constrained, and it gets the size
        // minus the padding: 300 px wide with 18 px of padding on each side gives 264.
        if (squareMeasureMode != MeasureSpec.UNSPECIFIED && heightMeasureMode != MeasureSpec.UNSPECIFIED) {
            int treadmarksWidth = squareMeasureSize - (getPaddingLeft() + getPaddingRight());
            int treadmarksHeight = heightMeasureSize - (getPaddingTop() + getPaddingBottom());
            _teaserCell.setVoClusterCell(_clusterDefinition, treadmarksWidth, treadmarksHeight);
        }

        super.onMeasure(squareMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (_hasBorder) {
            canvas.getClipBounds(_reusableRect);
            // Insetting by 9 - 2 = 7 dp puts the centre of the 4 dp stroke 7 dp inside the edge,
            // so the stroke covers 5 to 9 dp, the band between the shadow padding and the content.
            _reusableRect.inset(DDUtils.dpToPxRounded((STROKE_WIDTH + SHADOW_PADDING) - (STROKE_WIDTH / 2)), DDUtils.dpToPxRounded((STROKE_WIDTH + SHADOW_PADDING) - (STROKE_WIDTH / 2))); // offset half the size of the stroke
            canvas.drawRect(_reusableRect, _borderPaint);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The shadow is painted after the view and its children, so it lies on top of them within
        // the clip bounds.
        super.draw(canvas);
        
        Drawable shadowImage = null;

        // The drawable is loaded on every draw; if memory runs out, the error is printed and the
        // shadow is skipped for that frame.
        try {
            shadowImage = getResources().getDrawable(R.drawable.shadow);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        if (shadowImage != null) {
            canvas.getClipBounds(_reusableRect);
            shadowImage.setBounds(_reusableRect);
            shadowImage.draw(canvas);
        }
    }

    /**
     * Data, clearing and cluster calls go straight to the wrapped teaser.
     */
    @Override
    public void setData(Object data, WACellTouchDelegate cellTouchDelegate) {
        _teaserCell.setData(data, cellTouchDelegate);
    }

    @Override
    public void unsetData() {
        _teaserCell.unsetData();
    }

    @Override
    public void setVoClusterCell(WAVoClusterCell voClusterCell, int pWidth, int pHeight) {
        _teaserCell.setVoClusterCell(voClusterCell, pWidth, pHeight);
    }
}
