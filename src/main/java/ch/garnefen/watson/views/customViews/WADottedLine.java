/*
 * Draws a dashed horizontal line across the full width at mid-height, as thick as the view is
 * tall. init makes a white stroke paint with 4px dashes and 4px gaps. onSizeChanged rebuilds the
 * path and stroke width for each size, and onDraw strokes that path.
 */
package ch.garnefen.watson.views.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.view.View;

public class WADottedLine extends View{

	private Paint paint;
	private Path path;
	 
	public WADottedLine(Context context) {
		super(context);
		init();
	}
 
	public WADottedLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
 
	public WADottedLine(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    init();
	}

	public void setLineColor(int lineColor){
		paint.setColor(lineColor);
	    invalidate();
	}
	
	private void init(){
		// Clears the will-not-draw flag so onDraw is called for this view.
		setWillNotDraw(false);
		paint = new Paint();
		paint.setColor(0xFFFFFFFF);
		paint.setStyle(Paint.Style.STROKE);
		path = new Path();
		
		PathEffect effects = new DashPathEffect(new float[]{4,4}, 0);
		paint.setPathEffect(effects);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	    float posY = h * 0.5f;
	    // The stroke is as wide as the height and centered on y = h/2, so a 6px-tall view gets
	    // dashes covering all 6 rows.
	    paint.setStrokeWidth( h );
	 
	    path.reset();
	    path.moveTo(0, posY);
	    path.lineTo(w  , posY);
	 
	    super.onSizeChanged(w, h, oldw, oldh);
	}
	
	@Override
    protected void onDraw(Canvas canvas)
    {
        canvas.drawPath(path, paint);
    }
	
}
