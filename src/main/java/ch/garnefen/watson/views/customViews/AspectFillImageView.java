package ch.garnefen.watson.views.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that always scales its drawable to cover the view, centered and cropped, through
 * its own matrix.
 */
public class AspectFillImageView extends ImageView {
	
	private Matrix _matrix;
	
	private int _cachedIntrinsicWidth = 0;
	private int _cachedIntrinsicHeight = 0;
	private int _cachedWidth = 0;
	private int _cachedHeight = 0;

	public AspectFillImageView(Context context) {
		super(context);
		// The own override throws, so the superclass setter is the only way to fix MATRIX, and
		// every constructor must call it.
		super.setScaleType(ScaleType.MATRIX);
		_matrix = new Matrix();
	}

	public AspectFillImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setScaleType(ScaleType.MATRIX);
		_matrix = new Matrix();
	}

	public AspectFillImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		super.setScaleType(ScaleType.MATRIX);
		_matrix = new Matrix();
	}
	
	//The scale type is fixed to MATRIX, do not allow it to be changed from outside.
	@Override
	public void setScaleType(ScaleType scaleType) {
		throw new UnsupportedOperationException("This method gets used internally don't call it manually.");
	}
	
	//Do not allow this method to be called from outside.
	@Override
	public void setImageMatrix(Matrix matrix) {
		throw new UnsupportedOperationException("This method gets used internally don't call it manually.");
	}
	
	/**
	 * Override onDraw to make sure the image got centered correctly on rotations for example even
	 * if this method is called only if the image changes or visibilty changes.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		
		if( drawable != null ) {
			int intrinsicWidth = drawable.getIntrinsicWidth();
			int intrinsicHeight = drawable.getIntrinsicHeight();
			int width = getWidth();
			int height = getHeight();

			if( intrinsicWidth > 0 && intrinsicHeight > 0 && width > 0 && height > 0 ) {
				// The matrix is rebuilt only when the drawable or view size changed, so redraws of
				// an unchanged layout reuse it.
				if( _cachedIntrinsicWidth != intrinsicWidth ||
					_cachedIntrinsicHeight != intrinsicHeight ||
					_cachedWidth != width ||
					_cachedHeight != height ) {

					// Fills the whole view while keeping the aspect ratio, and crops the overflow.
					// Example: a 400x200 drawable (ratio 2.0) in a 300x300 view (ratio 1.0) is not
					// narrower, so scale = 300/200 = 1.5, giving 600x300 with 150 px cut off on
					// each side.
					float ratioWidth = (float)intrinsicWidth / intrinsicHeight;
					float ratioHeight = (float)width / height;
					
					//Set the center of the image.
					_matrix.setTranslate(
						width / 2.0f - intrinsicWidth / 2.0f, 
						height / 2.0f - intrinsicHeight / 2.0f
					);
	
					//Scale the image depending if its landscape or portraid.
					if( ratioWidth < ratioHeight ) {
						// The scale is applied about the drawable's center after the translate, so
						// that center stays on the view's center.
						float scale = width / (float)intrinsicWidth;
						_matrix.preScale(scale, scale, intrinsicWidth / 2.0f, intrinsicHeight / 2.0f);
					} else {
						float scale = height / (float)intrinsicHeight;
						_matrix.preScale(scale, scale, intrinsicWidth / 2.0f, intrinsicHeight / 2.0f);
					}
					
					//Use the original setter to set the matrix on the ImageView.
					super.setImageMatrix(_matrix);
					
					_cachedIntrinsicWidth = intrinsicWidth;
					_cachedIntrinsicHeight = intrinsicHeight;
					_cachedWidth = width;
					_cachedHeight = height;
				}
			} else {
				//Some images might be empty, just reset the matrix then.
				_matrix.reset();
				super.setImageMatrix(_matrix);
				
				// Unusable sizes are cached too, so a later valid size always differs from the
				// cache and forces a rebuild.
				_cachedIntrinsicWidth = intrinsicWidth;
				_cachedIntrinsicHeight = intrinsicHeight;
				_cachedWidth = width;
				_cachedHeight = height;
			}
		}
		
		//Let the ImageView do the drawing.
		super.onDraw(canvas);
	}
}
