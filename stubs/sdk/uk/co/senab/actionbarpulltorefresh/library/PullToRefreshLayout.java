package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.Collections;
import java.util.Map;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate;

/**
 * Replacement for the ActionBar-PullToRefresh library's layout (not served by any registry).
 * When a touch lands on a pullable child whose ViewDelegate says it is ready for pull (a child
 * without a delegate is ready when it cannot scroll up), a downward drag is taken from the child.
 * Once the drag covers a quarter of this layout's height the listener's onRefreshStarted runs;
 * the refresh lasts until setRefreshComplete. A bar along the top edge shows the pull progress and
 * stays full while refreshing.
 */
public class PullToRefreshLayout extends FrameLayout {

    private static final int BAR_COLOR = Color.rgb(0, 160, 220);

    private boolean _allChildrenArePullable = false;
    private Map<Class<?>, ViewDelegate> _viewDelegates = Collections.emptyMap();
    private OnRefreshListener _listener;

    private final int _touchSlop;
    private final Paint _barPaint = new Paint();
    private final float _barHeight;

    private View _pulledView;
    private float _initialX;
    private float _initialY;
    private boolean _isBeingDragged = false;
    private boolean _isRefreshing = false;
    private float _pullProgress = 0f;

    public PullToRefreshLayout(Context context) {
        super(context);
        _touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        _barHeight = 4 * context.getResources().getDisplayMetrics().density;
        _barPaint.setColor(BAR_COLOR);
        setWillNotDraw(false);
    }

    void setup(boolean allChildrenArePullable, Map<Class<?>, ViewDelegate> viewDelegates, OnRefreshListener listener) {
        _allChildrenArePullable = allChildrenArePullable;
        _viewDelegates = viewDelegates;
        _listener = listener;
    }

    public void setRefreshComplete() {
        _isRefreshing = false;
        resetPull();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        trackTouch(ev);
        return _isBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackTouch(ev);
        return _pulledView != null;
    }

    private void trackTouch(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                resetPull();
                if (_listener != null && !_isRefreshing) {
                    _initialX = ev.getX();
                    _initialY = ev.getY();
                    _pulledView = readyChildAt(ev.getX(), ev.getY());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (_pulledView == null) {
                    break;
                }
                float dy = ev.getY() - _initialY;
                if (!_isBeingDragged) {
                    // Only a mostly vertical downward drag beyond the touch slop becomes a pull.
                    if (dy > _touchSlop && dy > Math.abs(ev.getX() - _initialX)) {
                        _isBeingDragged = true;
                        _initialY = ev.getY();
                    }
                } else if (getHeight() > 0) {
                    _pullProgress = Math.max(0f, Math.min(1f, dy / (getHeight() / 4f)));
                    invalidate();
                    if (_pullProgress >= 1f) {
                        startRefresh();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                resetPull();
                break;
        }
    }

    private void startRefresh() {
        View view = _pulledView;
        _isRefreshing = true;
        resetPull();
        _listener.onRefreshStarted(view);
    }

    private void resetPull() {
        _pulledView = null;
        _isBeingDragged = false;
        _pullProgress = 0f;
        invalidate();
    }

    /**
     * The visible child under (x, y) that may be pulled and is ready for it, or null.
     */
    private View readyChildAt(float x, float y) {
        if (!_allChildrenArePullable) {
            return null;
        }
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() != VISIBLE || x < child.getLeft() || x >= child.getRight() || y < child.getTop() || y >= child.getBottom()) {
                continue;
            }
            ViewDelegate delegate = null;
            for (Map.Entry<Class<?>, ViewDelegate> entry : _viewDelegates.entrySet()) {
                if (entry.getKey().isInstance(child)) {
                    delegate = entry.getValue();
                    break;
                }
            }
            float childX = x - child.getLeft();
            float childY = y - child.getTop();
            boolean ready = delegate != null ? delegate.isReadyForPull(child, childX, childY) : !child.canScrollVertically(-1);
            return ready ? child : null;
        }
        return null;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float progress = _isRefreshing ? 1f : _pullProgress;
        if (progress > 0f) {
            canvas.drawRect(0, 0, getWidth() * progress, _barHeight, _barPaint);
        }
    }
}
