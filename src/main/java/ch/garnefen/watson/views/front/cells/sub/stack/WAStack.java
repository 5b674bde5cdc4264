/*
 * Shows an adapter's items as a swipeable pile of cards, grouped into stacks of _cardsPerStack
 * cards, with at most three card views attached at once. fillStack takes views from the adapter,
 * reusing pooled ones, and inserts each new card behind the others, so the last attached child
 * that is not sliding out is the card on top. Touches pass through onInterceptTouchEvent and
 * onTouchEvent into either the fling detector or the drag methods, which move the top card and,
 * past a threshold, call advanceStack. advanceStack slides the card off and moves _cardIndex on,
 * then either refills the pile or, on entering the next stack, reports the end of the stack and
 * leaves the pile empty until advanceToNextStack or a reload. An adapter must be set before any
 * card can be advanced.
 */
package ch.garnefen.watson.views.front.cells.sub.stack;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class WAStack extends ViewGroup {

    private static final String TAG = WAStack.class.getSimpleName();

    private enum AnimationDirection {
        None,
        Left,
        Right
    }

    /**
     * Adapter position of the card on top; earlier positions have been swiped away. Its stack
     * number is _cardIndex / _cardsPerStack.
     */
    private int _cardIndex = 0;
    /**
     * Degrees each card is tilted: cards at even adapter positions get the positive value and odd
     * ones the negative, so neighbouring cards fan out.
     */
    private int _coverRotation = 0;
    private int _animationDuration = 250;
    private float _aspectRatio = 1.0f;
    /**
     * Number of cards per stack; it must be positive because getStackIndex divides by it.
     */
    private int _cardsPerStack = 10;
    /**
     * Scratch objects reused by measuring, layout and animation so no new objects are made per
     * call; each result must be read before the next call overwrites it.
     */
    private Rect _reusableRect = new Rect();
    private Point _reusableSize = new Point();
    /**
     * Detached card views waiting for reuse; fillStack takes them from the front and passes them
     * to the adapter as the view to convert.
     */
    private List<View> _recyclePool = new ArrayList<View>();
    private DecelerateInterpolator _decelerateInterpolator = new DecelerateInterpolator();
    private Adapter _adapter;
    private Listener _listener;

    /**
     * Becomes true once the current gesture has moved horizontally beyond the touch slop;
     * startDrag resets it on each ACTION_DOWN.
     */
    private boolean _isDragging;
    private float _dragOriginX;
    private float _dragOriginY;
    private final int _touchSlop;
    private final float _maxFlingVelocity;

    private GestureDetector _gestureDetector;

    public WAStack(Context context) {
        super(context);

        _touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        _maxFlingVelocity = ViewConfiguration.get(getContext()).getScaledMaximumFlingVelocity();
        _gestureDetector = new GestureDetector(context, new GestureListener());

        // Cards are rotated and translated past the view's bounds while dragged or sliding out, so
        // neither the padding nor the child bounds may clip them.
        setClipToPadding(false);
        setClipChildren(false);
    }

    @Override
    protected void onMeasure(int squareMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure sets this view's own measured size from the specs; the code below only
        // sizes the children.
        super.onMeasure(squareMeasureSpec, heightMeasureSpec);

        int widthMeasureMode = MeasureSpec.getMode(squareMeasureSpec);
        int heightMeasureMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthMeasureSize = MeasureSpec.getSize(squareMeasureSpec);
        int heightMeasureSize = MeasureSpec.getSize(heightMeasureSpec);

        // With no constraint the size counts as zero, so the children are measured at 0 by 0.
        if (widthMeasureMode == MeasureSpec.UNSPECIFIED)
            widthMeasureSize = 0;
        if (heightMeasureMode == MeasureSpec.UNSPECIFIED)
            heightMeasureSize = 0;

        Point childSize = getChildSize(_reusableSize, widthMeasureSize, heightMeasureSize);
        int childWidth = childSize.x;
        int childHeight = childSize.y;

        // Every card gets the same exact size from getChildSize.
        int squareChildMeasureSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
        int heightChildMeasureSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(squareChildMeasureSpec, heightChildMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Point childSize = getChildSize(_reusableSize);
        int childCount = getChildCount();
        int childWidth = childSize.x;
        int childHeight = childSize.y;
        // Cards are centred: in a view 600 wide, cards 300 wide all get their left edge at 150.
        int horizontalRemainder = getWidth() / 2 - childWidth / 2;
        int verticalRemainder = getHeight() / 2 - childHeight / 2;

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();
            // Rotation is applied again on every layout, so a change to _coverRotation, which
            // requests a layout, reaches every card.
            child.setRotation(layoutParams.getStackIndex() % 2 == 0 ? _coverRotation : -_coverRotation);
            child.layout(horizontalRemainder, verticalRemainder, horizontalRemainder + childWidth, verticalRemainder + childHeight);
        }
    }

    /**
     * Returns the top card to its resting place, either at once for a cancelled gesture or with a
     * decelerating slide from wherever the drag left it.
     */
    private void resetCard(boolean animate) {
        final View child = getTopChild();
        if (!animate) {
            child.setTranslationX(0);
        }
        else {
            ObjectAnimator animator = ObjectAnimator.ofFloat(child,
                    "translationX",
                    child.getTranslationX(),
                    0);

            animator.setInterpolator(_decelerateInterpolator);
            animator.setDuration(_animationDuration);
            animator.start();
        }
    }

    /**
     * Removes the top card and moves _cardIndex forward by one. With None the card is dropped and
     * pooled at once; otherwise it first slides off toward the given side. Needs a top card and an
     * adapter.
     */
    private void advanceStack(final AnimationDirection animationDirection) {
        final View child = getTopChild();
        Rect rect = _reusableRect;
        final int horizontalRemainder = getWidth() / 2;

        if (animationDirection == AnimationDirection.None) {
            child.setTranslationX(0);
            removeView(child);
            _recyclePool.add(child);
        }
        else {
            child.getDrawingRect(rect);
            // Half the view width plus the card width always takes a centred card fully outside:
            // with a view 600 wide and a card 400 wide the target is ±700, so the card's left edge
            // moves from 100 to 800 on the right, past 600.
            float distance = animationDirection == AnimationDirection.Left ? -horizontalRemainder - rect.width() : horizontalRemainder + rect.width();

            ObjectAnimator animator = ObjectAnimator.ofFloat(child,
                    "translationX",
                    child.getTranslationX(),
                    distance);

            animator.setInterpolator(_decelerateInterpolator);
            animator.setDuration(_animationDuration);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    // Marking the card as animating out makes getTopChild skip it at once, so the
                    // next card can be dragged while this one is still sliding, and reloadStack
                    // leaves it attached.
                    LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();
                    layoutParams.setAnimatingOut(true);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Translation is cleared before pooling so the view starts centred when it is
                    // reused.
                    child.setTranslationX(0);
                    removeView(child);
                    _recyclePool.add(child);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });

            animator.start();
        }

        int prevStackIndex = getStackIndex(_cardIndex);
        _cardIndex++;
        int nextStackIndex = getStackIndex(_cardIndex);

        // Entering the next stack or passing the last item stops the refill: with 10 cards per
        // stack, moving from 9 to 10 changes the stack from 0 to 1 and only reports onEndOfStack,
        // and the pile stays empty until advanceToNextStack or a reload.
        if (prevStackIndex != nextStackIndex || _cardIndex >= _adapter.getCount()) {
            if (_listener != null) {
                _listener.onCardIndexChanged(_cardIndex);
                _listener.onEndOfStack(getStacksLeft());
            }
        }
        else {
            // Within the same stack the pile is topped up to three cards again; cards already
            // attached are found by position and kept.
            fillStack();
            if (_listener != null) {
                _listener.onCardIndexChanged(_cardIndex);
            }
        }
    }

    /**
     * Attached views go back to the pool, except cards still sliding out, which return when their
     * animation ends. Then the pile is rebuilt from _cardIndex.
     * onRecycleView is reported only here, not for swiped cards.
     */
    private void reloadStack() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (((LayoutParams) child.getLayoutParams()).isAnimatingOut()) {
                continue;
            }
            if (_listener != null) {
                _listener.onRecycleView(child);
            }
            _recyclePool.add(child);
        }
        removeAllViews();
        fillStack();
    }

    /**
     * Attaches the cards from _cardIndex on, stopping at the adapter's end, at the last position
     * of the current stack, or after three positions. Positions already attached are skipped but
     * still count toward the three. With 10 cards per stack and _cardIndex 8, only positions 8 and
     * 9 are considered.
     */
    private void fillStack() {
        if (_adapter == null) {
            return;
        }

        // One more than the current stack number, so _cardsPerStack * stackIndex is the first
        // position of the next stack.
        int stackIndex = getStackIndex(_cardIndex) + 1;

        int viewsAdded = 0;
        for (int i = _cardIndex; i < _adapter.getCount() && i < _cardsPerStack * stackIndex && viewsAdded < 3; i++, viewsAdded++) {
            View child = getChildWithStackIndex(i);
            if (child == null) {
                View recycleView = null;
                if (!_recyclePool.isEmpty()) {
                    recycleView = _recyclePool.remove(0);
                }

                child = _adapter.getView(i, recycleView, this);

                // The adapter may return a view that still has a parent; it has to be detached
                // first, because addView refuses a view that already has a parent.
                if (child.getParent() != null) {
                    ((ViewGroup) child.getParent()).removeView(child);
                }

                // New params record the adapter position and clear any animating-out flag left on
                // a reused view.
                child.setLayoutParams(new LayoutParams(i));
                // A hardware layer keeps rotating and translating the cards cheap while they move.
                child.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                // Index 0 places the new, deeper card behind the cards already attached.
                addView(child, 0);
            }
        }
    }

    /**
     * Fills the pile from _cardIndex, which after onEndOfStack already points into the next stack.
     */
    public void advanceToNextStack() {
        fillStack();
    }

    /**
     * Watches touches headed for the cards and takes over the gesture once it is a fling or a
     * horizontal drag beyond the touch slop; until then the children keep receiving events.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When no card is on top, because the pile is empty or every card is sliding out, touches
        // are left alone.
        if (getTopChild() == null) {
            return false;
        }
        boolean handled = false;
        if (_gestureDetector.onTouchEvent(ev)) {
            handled = true;
        }
        else {
            float x = ev.getX();
            float y = ev.getY();

            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startDrag(x, y);
                    break;

                case MotionEvent.ACTION_MOVE:
                    handled = drag(x, y);
                    break;
            }
        }

        return handled;
    }

    /**
     * Handles the gesture after interception or when no child took it. It claims every event while
     * a card is on top, so it also receives the later moves and the final ACTION_UP that decides
     * the swipe.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getTopChild() == null) {
            return false;
        }
        boolean handled = true;
        if (_gestureDetector.onTouchEvent(event)) {
            handled = true;
        }
        else {
            float x = event.getX();
            float y = event.getY();

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startDrag(x, y);
                    break;

                case MotionEvent.ACTION_UP:
                    endDrag(x);
                    break;

                case MotionEvent.ACTION_MOVE:
                    drag(x, y);
                    break;

                case MotionEvent.ACTION_CANCEL:
                    cancelDrag();
                    break;
            }

            requestLayout();
        }

        return handled;
    }

    private void startDrag(float x, float y) {
        _isDragging = false;
        _dragOriginX = x;
        _dragOriginY = y;
    }

    /**
     * Returns whether the event belongs to a horizontal drag. xOffset is the origin minus the
     * current x, so the card's translation equals the finger's horizontal travel: from origin 100
     * to 160 gives a translation of 60 to the right.
     */
    private boolean drag(float x, float y) {
        boolean handled = true;
        final float xOffset = _dragOriginX - x;
        final float yOffset = _dragOriginY - y;

        // A drag starts only when horizontal travel exceeds the slop and is larger than vertical
        // travel; once started it lasts until the next ACTION_DOWN.
        if (Math.abs(xOffset) > _touchSlop && Math.abs(xOffset) > Math.abs(yOffset)) {
            // Keeps ancestors such as a vertical scroller from taking over the rest of the
            // gesture.
            getParent().requestDisallowInterceptTouchEvent(true);
            _isDragging = true;
        }

        if (_isDragging) {
            View child = getTopChild();
            child.setTranslationX((int) -xOffset);
        }
        else {
            // not a horizontal drag (yet), so the event is not consumed
            handled = false;
        }

        return handled;
    }

    /**
     * A card released more than half its width away is swiped off; otherwise it springs back. A
     * card 300 wide needs more than 150 px of travel, and a negative offset means the finger moved
     * right.
     */
    private void endDrag(float x) {
        float dragOffsetX = _dragOriginX - x;
        int horizontalRemainder = getChildSize(_reusableSize).x / 2;

        if (Math.abs(dragOffsetX) > horizontalRemainder) {
            advanceStack(dragOffsetX < 0 ? AnimationDirection.Right : AnimationDirection.Left);
        }
        else {
            resetCard(true);
        }
    }

    private void cancelDrag() {
        resetCard(false);
    }

    private Point getChildSize(Point reusableSize) {
        return getChildSize(reusableSize, getWidth(), getHeight());
    }

    /**
     * Fits a card whose height is its width times _aspectRatio into the area inside the padding.
     * For 400 by 300, ratio 0.5 gives 400 by 200, while ratio 1 gives 300 by 300 because the
     * height is the limit. Negative results, from padding larger than the area, become zero.
     * Writes into the given Point and returns it.
     */
    private Point getChildSize(Point reusableSize, int measureSpecWidth, int measureSpecHeight) {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        int widthMinusDragMargin = measureSpecWidth - horizontalPadding;
        int heightMinusDragMargin = measureSpecHeight - verticalPadding;

        if (widthMinusDragMargin * _aspectRatio <= heightMinusDragMargin) {
            heightMinusDragMargin = (int) (widthMinusDragMargin * _aspectRatio);
        }
        else {
            widthMinusDragMargin = (int) (heightMinusDragMargin / _aspectRatio);
        }

        if (widthMinusDragMargin < 0) {
            widthMinusDragMargin = 0;
        }
        if (heightMinusDragMargin < 0) {
            heightMinusDragMargin = 0;
        }

        reusableSize.set(widthMinusDragMargin, heightMinusDragMargin);
        return reusableSize;
    }

    private int getStackIndex(int index) {
        return index / _cardsPerStack;
    }

    /**
     * Counts the stacks after the one that holds _cardIndex: 25 items at 10 per stack make 3
     * stacks, so at position 10 (stack 1) one stack is left. Returns zero when there is no
     * adapter.
     */
    public int getStacksLeft() {
        if (_adapter == null) {
            return 0;
        }

        int stackIndex = getStackIndex(_cardIndex);
        return (int) (Math.ceil(_adapter.getCount() / (float) _cardsPerStack) - stackIndex) - 1;
    }

    /**
     * Walks back from the last attached child, which is drawn on top, and returns the first one
     * that is not sliding out, or null.
     */
    private View getTopChild() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();
            if (!layoutParams.isAnimatingOut()) {
                return child;
            }
        }

        return null;
    }

    /**
     * Finds the attached card created for the given adapter position, or returns null.
     */
    private View getChildWithStackIndex(int index) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();
            if (layoutParams.getStackIndex() == index) {
                return child;
            }
        }

        return null;
    }

    public Listener getListener() {
        return _listener;
    }

    public void setListener(Listener listener) {
        _listener = listener;
    }

    public int getCardsPerStack() {
        return _cardsPerStack;
    }

    /**
     * Changing the grouping rebuilds the pile, since the end of the current stack moves.
     */
    public void setCardsPerStack(int cardsPerStack) {
        _cardsPerStack = cardsPerStack;
        reloadStack();
    }

    public int getCardIndex() {
        return _cardIndex;
    }

    /**
     * Jumps to any position and rebuilds the pile from there; no listener callback is sent.
     */
    public void setCardIndex(int cardIndex) {
        _cardIndex = cardIndex;
        reloadStack();
    }

    public int getAnimationDuration() {
        return _animationDuration;
    }

    /**
     * Affects only animations started after the change.
     */
    public void setAnimationDuration(int animationDuration) {
        _animationDuration = animationDuration;
    }

    public Adapter getAdapter() {
        return _adapter;
    }

    /**
     * Only a different adapter resets the position to 0 and rebuilds the pile; passing the same
     * adapter again does nothing.
     */
    public void setAdapter(Adapter adapter) {
        if (_adapter != adapter) {
            _cardIndex = 0;
            _adapter = adapter;
            reloadStack();
        }
    }

    public float getAspectRatio() {
        return _aspectRatio;
    }

    public void setAspectRatio(float aspectRatio) {
        _aspectRatio = aspectRatio;
        requestLayout();
    }

    public int getCoverRotation() {
        return _coverRotation;
    }

    public void setCoverRotation(int coverRotation) {
        _coverRotation = coverRotation;
        requestLayout();
    }

    /**
     * List Adapter that supports custom WAStack view recycling
     */
    public static abstract class Adapter extends BaseAdapter {

        /**
         * Made final so subclasses keep BaseAdapter's single view type, because the shared pool
         * may hand any pooled view to getView for any position.
         */
        @Override
        public final int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        @Override
        public final int getViewTypeCount() {
            return super.getViewTypeCount();
        }
    }

    /**
     * Listener for WAStack events
     */
    public static abstract class Listener {

        /**
         * Called when the position of the current card changes
         *
         * @param position The current card position
         */
        public abstract void onCardIndexChanged(int position);

        /**
         * Called when the end of the current stack is reached, with the
         * number of stacks left after the one at the current card position
         *
         * @param stacksLeft The number of stacks still available
         */
        public abstract void onEndOfStack(int stacksLeft);

        /**
         * Called when a view is moved to the recycle pool on reload.
         *
         * @param view The view being recycled
         */
        public abstract void onRecycleView(View view);

    }

    /**
     * Card stack layout params
     */
    private class LayoutParams extends ViewGroup.LayoutParams {

        /**
         * Adapter position the card was created for; fillStack matches on it and onLayout uses
         * whether it is even or odd for the rotation.
         */
        private final int _stackIndex;
        /**
         * Set when the card's slide-off starts; a reused view gets new params, which clears it.
         */
        private boolean _isAnimatingOut;

        public LayoutParams(int stackIndex) {
            // Width and height are ignored, since onMeasure gives every card its exact size.
            super(0, 0);
            _stackIndex = stackIndex;
        }

        public int getStackIndex() {
            return _stackIndex;
        }

        public boolean isAnimatingOut() {
            return _isAnimatingOut;
        }

        public void setAnimatingOut(boolean animatingOut) {
            _isAnimatingOut = animatingOut;
        }
    }

    /**
     * Advances the stack on horizontal flings
     */
    private class GestureListener implements GestureDetector.OnGestureListener {
        /**
         * Not claiming ACTION_DOWN lets the touch methods fall through to startDrag, which records
         * the drag origin.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean isFling;

            // Speed is taken as a fraction of the platform's maximum fling speed, and more than a
            // tenth either way counts as a swipe: with a maximum of 8000 px/s, more than 800 px/s
            // to the right advances to the right.
            float velocity = velocityX / _maxFlingVelocity;
            if (velocity > 0.1) {
                advanceStack(AnimationDirection.Right);
                isFling = true;
            }
            else if (velocity < -0.1) {
                advanceStack(AnimationDirection.Left);
                isFling = true;
            }
            else {
                isFling = false;
            }

            return isFling;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        /**
         * Scrolling is left to drag, which follows the moves itself.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }
    }
}
