/*
 * A Button that paints its own rounded rectangle before the normal button content. It draws an
 * optional fill, set through setBackgroundColor, and an optional outline, set through
 * setOutlineColor and setStrokeWidth, both with cornerRadius.
 */
package ch.garnefen.watson.views.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.Button;

public class WAButton extends Button {

	private RectF rectF;
	private Paint paintFill;
	private Paint paintOutline;
	private float cornerRadius = 0.0f;

	public WAButton(Context context) {
		super(context);
		init();
	}

	public WAButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WAButton(Context context, AttributeSet attrs, int defStyle) {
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

	public void setCornerRadius(int radius) {
		cornerRadius = radius;
	}

	@Override
	public void setBackgroundColor(int color) {
		if (paintFill == null) {
			paintFill = new Paint();
			paintFill.setAntiAlias(true);
			paintFill.setStyle(Paint.Style.FILL);
		}

		paintFill.setColor(color);
	}
	
	/**
	 * paintOutline exists only after setOutlineColor, so that call must come first.
	 */
	public void setStrokeWidth(float width) {
		paintOutline.setStrokeWidth(width);
	}
	
	public void removeMinSizeAndPadding() {
		setMinHeight(0);
		setMinimumHeight(0);
		setMinWidth(0);
		setMinimumWidth(0);
		setPadding(0, 0, 0, 0);
	}

	private void init() {
		// The view has not been measured during construction, so the rect starts empty;
		// onSizeChanged later sets its right and bottom edges.
		rectF = new RectF(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight());

		//Transparent background, the fill is drawn in onDraw.
		super.setBackgroundColor(0xFFFFFF);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		rectF.right = this.getMeasuredWidth();
		rectF.bottom = this.getMeasuredHeight();

		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The fill is drawn before the outline so the stroke stays on top, and both are drawn
		// before super.onDraw so the text is painted over them.
		if (paintFill != null) {
			canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paintFill);
		}

		if (paintOutline != null) {
			canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paintOutline);
		}

		super.onDraw(canvas);
	}
}
