package ch.garnefen.watson.views.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * A filled triangle in the given colour that fills its bounds and points up: the base runs along
 * the bottom edge, the tip is at the top centre. Callers rotate the view for other directions.
 */
public class WAArrow extends View {

	private Paint _paint;
	private Path _path;

	public WAArrow(Context context) {
		super(context);
		_paint = new Paint();
		_paint.setAntiAlias(true);
		_paint.setStyle(Paint.Style.FILL);
		_path = new Path();
	}

	public void setColor(int color) {
		_paint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float width = getWidth();
		float height = getHeight();
		_path.reset();
		_path.moveTo(0, height);
		_path.lineTo(width, height);
		_path.lineTo(width * 0.5f, 0);
		_path.close();
		canvas.drawPath(_path, _paint);
	}
}
