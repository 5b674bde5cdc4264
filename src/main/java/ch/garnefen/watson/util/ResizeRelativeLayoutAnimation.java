/*
 * Resizes a view by rewriting its layout width and height on every animation frame and requesting
 * a new layout. The start size is taken once, when the animation is built.
 */
package ch.garnefen.watson.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's layout size from its current width and height to the given ones. The view
 * keeps the final size after the animation.
 */
public class ResizeRelativeLayoutAnimation extends Animation {

    private final View _view;
    private final int _fromWidth;
    private final int _fromHeight;
    private final int _toWidth;
    private final int _toHeight;

    public ResizeRelativeLayoutAnimation(View view, int toWidth, int toHeight) {
        _view = view;
        // Read at construction, so the animation should be built after the view has been laid out;
        // before layout getWidth and getHeight return 0, and the resize would start from zero.
        _fromWidth = view.getWidth();
        _fromHeight = view.getHeight();
        _toWidth = toWidth;
        _toHeight = toHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams layoutParams = _view.getLayoutParams();
        if (layoutParams != null) {
            // Straight interpolation: going from 100 to 300 wide, an interpolatedTime of 0.25
            // gives round(100 + 200 * 0.25) = 150.
            layoutParams.width = Math.round(_fromWidth + (_toWidth - _fromWidth) * interpolatedTime);
            layoutParams.height = Math.round(_fromHeight + (_toHeight - _fromHeight) * interpolatedTime);
            _view.requestLayout();
        }
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
