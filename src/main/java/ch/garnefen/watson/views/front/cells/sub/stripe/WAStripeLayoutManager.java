package ch.garnefen.watson.views.front.cells.sub.stripe;

import android.graphics.PointF;
import android.graphics.Rect;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import ch.garnefen.watson.views.front.cells.WAFrontCell;

/**
 * Lays out equal-sized items in one horizontal row. Positions are computed from a pixel scroll
 * offset, not from the children. _childViews maps adapter positions to attached views.
 */
public class WAStripeLayoutManager extends RecyclerView.LayoutManager {

    private static final String TAG = WAStripeLayoutManager.class.getSimpleName();
    private static final int NO_POSITION = -1;

    private SparseArray<View> _childViews;
    private int _numItemsToPreload;
    private int _itemInset;
    private float _itemWidthToHeightRatio;
    private int _itemSpacing;

    // The left-most point we've stored when scrolling.
    // -> Offset between it and the left side of the current view defines at which pixel current view is shown.
    private int _scrollOffset;

    // The position that's set via scrollToPosition. Otherwise NO_POSITION.
    private int _scrollPosition;

    // The position of the view whose left edge is currently closest to the scroll offset.
    private int _centerPosition;

    private Rect _reuseRect;


    public WAStripeLayoutManager() {
        _childViews = new SparseArray<View>();
        _numItemsToPreload = 1;
        _itemInset = 0;
        _itemWidthToHeightRatio = 1.f;
        _itemSpacing = 0;
        _scrollOffset = 0;
        _scrollPosition = NO_POSITION;
        _centerPosition = 0;
        _reuseRect = new Rect();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        // Old positions no longer apply to a new adapter, so the map and all views are dropped.
        // The next fill rebuilds them.
        _childViews.clear();
        removeAllViews();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (state.isPreLayout()) {
            // Removed views that were already removed from the adapter.
            for (int i = getChildCount() - 1; i >= 0; --i) {
                View v = getChildAt(i);
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) v.getLayoutParams();
                if (lp.isItemRemoved() || lp.isItemChanged() || lp.isViewInvalid()) {

                    // Views are soft removed at first. Then they're maybe recycled.
                    removeView(v);
                    recycler.recycleView(v);

                    _childViews.remove(lp.getViewLayoutPosition());
                }
            }

            // Recycle everything that's currently detached - we'll catch up.
            recycler.clear();
        }

        final LayoutInfo layoutInfo = new LayoutInfo(state);

        // If we've set a position to scroll to, we'll simply set the scrollOffset to the item's left edge.
        // Following that, centerPosition is given the scrollPosition. ScrollPosition is reset to NO_POSITION afterwards.
        if (_scrollPosition != NO_POSITION) {
            // Example: position 3, width 200, spacing 10, inset 15 gives left 630 and offset 615.
            // The item then appears at x = 15, the same distance as the inset.
            Rect childRect = getItemRectForPosition(_scrollPosition, layoutInfo, _reuseRect);
            _scrollOffset = childRect.left - _itemInset;
            _centerPosition = _scrollPosition;
            _scrollPosition = NO_POSITION;
        }

        fill(recycler, state, layoutInfo);
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // LayoutInfo is rebuilt on each scroll because the height and item count can change
        // between calls.
        final LayoutInfo layoutInfo = new LayoutInfo(state);

        int consumed = dx;
        int sendDx = dx;
        final int minScrollOffset = layoutInfo.minScrollOffset;
        final int maxScrollOffset = layoutInfo.maxScrollOffset;

        // Clamp the scroll offset to the minimum when scrolling left, to the maximum when scrolling right.
        if (dx < 0) {
            if (_scrollOffset == minScrollOffset) {
                sendDx = 0;
                consumed = 0;
            } else if (_scrollOffset + dx < minScrollOffset) {
                // Example: offset 50, min -10, dx -100. The move is cut to -60 and the offset
                // stops at -10.
                consumed = sendDx = -(_scrollOffset - minScrollOffset);

                // Modifying the scroll offset.
                _scrollOffset = minScrollOffset;
            } else {
                _scrollOffset += dx;
            }
        } else {
            if (_scrollOffset == maxScrollOffset) {
                sendDx = 0;
                consumed = 0;
            } else if (_scrollOffset + dx > maxScrollOffset) {
                consumed = sendDx = -(_scrollOffset - maxScrollOffset);
                _scrollOffset = maxScrollOffset;
            } else {
                _scrollOffset += dx;
            }
        }

        // Attached children are shifted by the applied distance. fill then re-lays them from the
        // new offset and attaches or detaches items at the edges.
        offsetChildrenHorizontal(-sendDx);
        fill(recycler, state, layoutInfo);

        return consumed;
    }

    public void setItemSpacing(int itemSpacing) {
        this._itemSpacing = itemSpacing;
        requestLayout();
    }

    public int getItemSpacing() {
        return this._itemSpacing;
    }

    public void setItemWidthToHeightRatio(float itemRatio) {
        this._itemWidthToHeightRatio = itemRatio;
        requestLayout();
    }

    public float getItemWidthToHeightRatio() {
        return _itemWidthToHeightRatio;
    }

    public void setItemInset(int itemInset) {
        this._itemInset = itemInset;
        requestLayout();
    }

    public int getItemInset() {
        return this._itemInset;
    }

    public int getCenterPosition() {
        return _centerPosition;
    }

    public int getNumItemsToPreload() {
        return _numItemsToPreload;
    }

    public void setNumItemsToPreload(int numItemsToPreload) {
        this._numItemsToPreload = numItemsToPreload;
    }

    private void fill(RecyclerView.Recycler recycler, RecyclerView.State state, LayoutInfo layoutInfo) {

        final int width = getWidth();
        final int height = getHeight();
        int minChildLeft = Integer.MAX_VALUE;
        Rect itemRect = _reuseRect;

        // Create a temp rectangle for checking scroller intersection.
        Rect scrollRect = new Rect(_scrollOffset - _numItemsToPreload * layoutInfo.itemWidth,
                0, _scrollOffset + width + _numItemsToPreload * layoutInfo.itemWidth, height);

        // MAIN FILLING LOOP
        // Iterates over all front cells and handles adding/removing them as they enter scrollRect.
        for (int i = 0; i < state.getItemCount(); ++i) {
            itemRect = getItemRectForPosition(i, layoutInfo, itemRect);
            View child = _childViews.get(i);

            // rect does not intersect with scrollrect -> Remove view.
            if (!Rect.intersects(scrollRect, itemRect)) {
                if (child != null) {
                    removeView(child);
                    recycler.recycleView(child);
                    _childViews.remove(i);
                    if (child instanceof WAFrontCell.WAICell) {
                        WAFrontCell.WAICell cellView = (WAFrontCell.WAICell) child;
                        // The cell's data is released once it leaves the preload window.
                        cellView.unsetData();
                    }
                }

                // rect does intersect with scrollrect but no view: Create and attach view, save to childView list.
            } else if (child == null) {
                child = recycler.getViewForPosition(i);
                addView(child);
                int wSpec = View.MeasureSpec.makeMeasureSpec(layoutInfo.itemWidth, View.MeasureSpec.EXACTLY);
                int hSpec = View.MeasureSpec.makeMeasureSpec(layoutInfo.itemHeight, View.MeasureSpec.EXACTLY);
                child.measure(wSpec, hSpec);

                // Item rects are in strip coordinates. Subtracting the offset turns them into
                // coordinates of the list view.
                int left = itemRect.left - _scrollOffset;
                int right = itemRect.right - _scrollOffset;

                layoutDecorated(child, left, itemRect.top, right, itemRect.bottom);

                // Save current view to array of childViews.
                _childViews.append(i, child);

                // rect does intersect with scrollrect and view already exists. Update its layout.
            } else {
                int left = itemRect.left - _scrollOffset;
                int right = itemRect.right - _scrollOffset;

                layoutDecorated(child, left, itemRect.top, right, itemRect.bottom);
            }

            recycler.clear();

            // Items are compared by their left edge against the scroll offset. With <= a tie goes
            // to the later position.
            final int childCenter = _scrollOffset;
            int currentChildDelta = Math.abs(childCenter - itemRect.left);

            // Track the item whose left edge is nearest to the scroll offset.
            if (currentChildDelta <= minChildLeft) {
                minChildLeft = currentChildDelta;
                _centerPosition = i;
            }
        }
    }


    @Override
    public void scrollToPosition(int position) {
        // Applied and reset to NO_POSITION in the next onLayoutChildren.
        _scrollPosition = position;
        requestLayout();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        final LayoutInfo layoutInfo = new LayoutInfo(state);
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            protected final DecelerateInterpolator _interpolator = new DecelerateInterpolator();

            @Override
            protected void onTargetFound(View targetView, RecyclerView.State state, Action action) {

                RecyclerView.LayoutManager layoutManager = getLayoutManager();
                int left = layoutManager.getDecoratedLeft(targetView);

                // Scrolls until the target's left edge sits at _itemInset, taking 250 ms and
                // slowing down toward the end.
                action.update(left - _itemInset, 0, 250, _interpolator);
            }

            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                Rect childRect = getItemRectForPosition(targetPosition, layoutInfo, _reuseRect);
                // Only the sign matters here. x is positive when the target lies to the right of
                // the current offset.
                return new PointF(childRect.left - _scrollOffset, 0);
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    /* Compute the layout position of this view. Creates rect if passed rect is null. */
    private Rect getItemRectForPosition(int position, LayoutInfo layoutInfo, Rect rect) {
        int viewWidth = layoutInfo.itemWidth;
        int viewHeight = layoutInfo.itemHeight;
        int paddingTop = _itemInset;
        // Position n starts at n*(width+spacing). With width 200 and spacing 10, item 2 spans
        // 420..620. Every item's top is at the inset.
        int left = position * (_itemSpacing + viewWidth);
        int right = left + viewWidth;
        int top = paddingTop;
        int bottom = paddingTop + viewHeight;

        if (rect == null) {
            rect = new Rect();
        }

        rect.left = left;
        rect.top = top;
        rect.right = right;
        rect.bottom = bottom;

        return rect;
    }


    /* Information about the stripes' layout. */
    private class LayoutInfo {
        public final int itemHeight;
        public final int itemWidth;
        public final int minScrollOffset;
        public final int maxScrollOffset;

        LayoutInfo(RecyclerView.State state) {
            int recyclerViewHeight = getHeight();

            // View height is calculated by recyclerview height minus the item inset at top and bottom.
            this.itemHeight = recyclerViewHeight - _itemInset * 2;

            // ItemWidth is simply derived from the itemHeight and the wished itemWidthToHeightRatio.
            this.itemWidth = Math.round(this.itemHeight * _itemWidthToHeightRatio);
            // An offset of -spacing places item 0 at x = spacing.
            this.minScrollOffset = -_itemSpacing;

            // Maximum scroll offset: left edge of the last item minus the item spacing.
            this.maxScrollOffset = (itemWidth + _itemSpacing) * (state.getItemCount() - 1) - _itemSpacing;
        }
    }

}
