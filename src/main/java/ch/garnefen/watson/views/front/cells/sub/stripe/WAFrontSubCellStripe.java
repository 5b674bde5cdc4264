/*
 * Shows a teaser slider as a horizontally paged strip of cards inside a front cell. The
 * constructor wires a WAPagingRecyclerView to a WAStripeLayoutManager, whose width-to-height ratio
 * of 1 makes the cards square, and places a grey background view behind it. setData binds the
 * slider value object through a WAStripeAdapter and scrolls to its saved card index, which the
 * paging listener keeps current on each page change. Cards are fetched from the API lazily, on
 * binding a slider with two or fewer entries or on a touch, and a loaded flag on the slider object
 * blocks repeat requests until a load fails.
 */
package ch.garnefen.watson.views.front.cells.sub.stripe;

import android.app.Activity;
import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import ch.garnefen.watson.WASettings;
import ch.garnefen.watson.controller.WAControllerTeaserApi;
import ch.garnefen.watson.model.vo.WAVoClusterCell;
import ch.garnefen.watson.model.vo.WAVoElementTeaserSlider;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.WAGoogleAnalytics;
import ch.garnefen.watson.util.WATrackerWEMF;
import ch.garnefen.watson.views.front.cells.WACellTouchDelegate;
import ch.garnefen.watson.views.front.cells.WAFrontCell;

public class WAFrontSubCellStripe extends RelativeLayout implements WAFrontCell.WAICell {

    public static final float WIDTH_TO_HEIGHT_RATIO = 1;

    /**
     * Static but recomputed by every constructor, so all instances share the values from the last
     * one built.
     */
    public static int ITEM_SPACING;
    public static int ITEM_INSET;
    private View _backGround;
    private WAPagingRecyclerView _horizontalListView;
    private WAVoElementTeaserSlider _sliderVo;

    public WAFrontSubCellStripe(Activity context) {
        super(context);

        // Spacing and inset are the front gap less 10 dp and 5 dp; with a 30 px gap and 10 dp
        // rounding to 20 px, spacing is 10 px.
        ITEM_SPACING = WASettings.WA_FRONT_GAP_PX() - DDUtils.dpToPxRounded(10);
        ITEM_INSET = WASettings.WA_FRONT_GAP_PX() - DDUtils.dpToPxRounded(5);

        setBackgroundColor(WASettings.WA_COLOR_GREY_2);

        final WAStripeLayoutManager layoutManager = new WAStripeLayoutManager();
        layoutManager.setItemWidthToHeightRatio(WIDTH_TO_HEIGHT_RATIO);
        layoutManager.setItemSpacing(ITEM_SPACING);
        layoutManager.setItemInset(ITEM_INSET);

        _backGround = new View(context);
        _backGround.setBackgroundColor(WASettings.WA_COLOR_GREY_2);
        addView(_backGround);

        _horizontalListView = new WAPagingRecyclerView(context);
        _horizontalListView.setLayoutManager(layoutManager);
        _horizontalListView.setOverScrollMode(ViewCompat.OVER_SCROLL_NEVER);

        addView(_horizontalListView);

        _horizontalListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the RecyclerView still handle the touch and scroll.
                loadCardsFromApi();
                return false;
            }
        });



        _horizontalListView.setPagingListener(new WAPagingRecyclerView.PagingListener() {
            @Override
            public void onPageChanged(int pagePosition) {
                WATrackerWEMF.trackWemf();
                WAGoogleAnalytics.sendEvent("stripe", "swipe", "");
                // Saving the page on the value object lets a later rebind of the same object
                // restore it.
                _sliderVo.currentCardIndex = pagePosition;
            }
        });
    }

    @Override
    public void setData(Object data, WACellTouchDelegate delegate) {

        // Null data keeps the current binding.
        if (data == null) return;

        // if this is the same object as existing adapter: Just update the data for the existing adapter.
        if (_sliderVo == data) {
            // Setting the same adapter again makes the RecyclerView rebind every item without
            // replacing the adapter.
            _horizontalListView.setAdapter(_horizontalListView.getAdapter());
            _horizontalListView.scrollToPosition(_sliderVo.currentCardIndex);
        } else if (data instanceof WAVoElementTeaserSlider) {
            _sliderVo = (WAVoElementTeaserSlider) data;

            // With two or fewer entries there is little to swipe, so cards are requested now
            // instead of waiting for a touch.
            if (_sliderVo.countIndices() <= 2) loadCardsFromApi();

            // setAdapter destroys old adapter, if was initialized before.
            // -> Meaning, that we don't have to care about freeing old adapter.
            _horizontalListView.setAdapter(new WAStripeAdapter(_sliderVo, delegate));
            _horizontalListView.scrollToPosition(_sliderVo.currentCardIndex);
        }
    }

    @Override
    public void unsetData() {
        // Only cells currently attached to the strip are released.
        for (int i = 0; i < _horizontalListView.getChildCount(); i++) {
            View childView = _horizontalListView.getChildAt(i);
            if (childView instanceof WAFrontCell.WAICell) {
                ((WAFrontCell.WAICell) childView).unsetData();
            }
        }
    }

    @Override
    public void setVoClusterCell(WAVoClusterCell cellVo, int cellPositionX, int cellPositionY) {
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int gap = WASettings.WA_FRONT_GAP_PX();
        int widht = r - l;
        int heigt = b - t;
        // Both views extend one gap past the left edge and two gaps past the right; for a width of
        // 300 and a gap of 20 they span -20 to 360.
        _backGround.layout(-gap, 0, gap * 2 + widht, heigt);
        _horizontalListView.layout(-gap, 0, gap * 2 + widht, heigt);
    }

    private void loadCardsFromApi() {
        if (!_sliderVo.areCardsLoadedFromApi) {
            // Captured so that the failure callback resets the slider that started the load, even
            // if setData has since swapped _sliderVo.
            final WAVoElementTeaserSlider sliderVo = _sliderVo;
            WAControllerTeaserApi.loadTeasersFromApi(getContext(), _sliderVo, new Runnable() {
                @Override
                public void run() {
                    // Refreshes whichever adapter is set when the load finishes.
                    _horizontalListView.getAdapter().notifyDataSetChanged();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    sliderVo.areCardsLoadedFromApi = false;    // If loading failed, we reset the load flag. -> Reload at next touch.
                    WAGoogleAnalytics.trackError("WAFrontSubCellSlider.loadCardsFromApi");
                }
            });
            // Set once the request has started, so later touches skip loading; only the failure
            // callback clears it.
            _sliderVo.areCardsLoadedFromApi = true;
        }
    }
}
