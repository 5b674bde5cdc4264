package ch.garnefen.watson.views.front.cells.sub.stripe;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

/**
 * RecyclerView that moves at most one item per fling, snaps to an item on release and reports page
 * changes. Paging only works with a WAStripeLayoutManager.
 */
public class WAPagingRecyclerView extends RecyclerView {

    // if flinging faster than 2 inches per second horizontally, go to the next/previous page.
    private final int MIN_FLING_INCH_VELOCITY = 2;

    // Pixel values for onFling.
    private final int MIN_FLING_PIXEL_VELOCITY;

    private PagingListener _pagingListener;

    // The page we're currently viewing.
    private int _currentPagePosition = 0;


    public WAPagingRecyclerView(Context context) {
        super(context);
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        // Two inches in px
        MIN_FLING_PIXEL_VELOCITY = displayMetrics.densityDpi * MIN_FLING_INCH_VELOCITY;

    }

    /**
     * Always returns true, so the default fling never runs. Without a WAStripeLayoutManager a
     * fling does nothing.
     */
    @Override
    public boolean fling(int velocityX, int velocityY) {
        int targetPosition;
        final Adapter adapter = getAdapter();
        LayoutManager layoutManager = getLayoutManager();

        // We need a paging layout manager for this to work.
        if (layoutManager instanceof WAStripeLayoutManager) {
            WAStripeLayoutManager pagedLayoutManager = (WAStripeLayoutManager) layoutManager;

            final int centerPosition = pagedLayoutManager.getCenterPosition();

            // this happens if viewPosition and currentPosition don't match -> After we return from a paused state for instance
            if (centerPosition != _currentPagePosition) {
                targetPosition = centerPosition;
            }

            // Swiping right (fast enough). Step by one, bound to the last page.
            else if (velocityX > MIN_FLING_PIXEL_VELOCITY) {
                // The upper bound is the last item. The outer max keeps 0 when the adapter is
                // empty and itemCount - 1 is -1.
                targetPosition = Math.max(0, Math.min(_currentPagePosition + 1, adapter.getItemCount() - 1));
            }

            // Swiping left (fast enough). Step by one, bound to the first page.
            else if (velocityX < -MIN_FLING_PIXEL_VELOCITY) {
                targetPosition = Math.max(_currentPagePosition - 1, 0);
            }

            // Else (velocity not big enough) we stay where we are.
            else {
                targetPosition = centerPosition;
            }

            // We've got our target -> Scroll there.
            smoothScrollToPosition(targetPosition);

            // Handle the case when the position changes on fling
            if (_currentPagePosition != targetPosition) {
                _currentPagePosition = targetPosition;
                invokePageChangedCallack();
            }
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        LayoutManager layoutManager = getLayoutManager();
        // super runs first, so the scroll state checked below already reflects any fling started
        // by this event.
        boolean ret = super.onTouchEvent(e);

        // We need a paging layout manager for this to work.
        if (layoutManager instanceof WAStripeLayoutManager) {
            WAStripeLayoutManager pagedLayoutManager = (WAStripeLayoutManager) layoutManager;
            int action = MotionEventCompat.getActionMasked(e);

            // If we don't fling, we have ACTION_UP here. -> scroll to the page.
            if (action == MotionEvent.ACTION_UP && getScrollState() == SCROLL_STATE_IDLE) {
                int centerPosition = pagedLayoutManager.getCenterPosition();
                smoothScrollToPosition(centerPosition);
                if (_currentPagePosition != centerPosition) {
                    _currentPagePosition = centerPosition;
                    invokePageChangedCallack();
                }
            }
        }
        return ret;
    }

    /**
     * The listener is optional; without one, page changes are only stored.
     */
    private void invokePageChangedCallack() {
        if (_pagingListener != null) {
            _pagingListener.onPageChanged(_currentPagePosition);
        }
    }

    /**
     * @param pagingListener Paging listener to be notified when the page changes.
     */
    public void setPagingListener(PagingListener pagingListener) {
        this._pagingListener = pagingListener;
    }

    public PagingListener getPagingListener() {
        return _pagingListener;
    }

    /**
     * A listener which must be extended to be notified of page changes
     */
    public static abstract class PagingListener {
        public abstract void onPageChanged(int pagePosition);
    }
}
