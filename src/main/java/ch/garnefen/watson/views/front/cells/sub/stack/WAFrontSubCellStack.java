/*
 * A front-page cell that shows an element stack as a swipeable deck of teaser cards through
 * WAStack, with WAStackControls behind it for a reset button and a more-cards button, over a grey
 * background wider than the cell. setData binds a WAVoElementStack only when a different object
 * arrives, builds an adapter over its pages and restores the saved card index. Each card change
 * writes the index back to the element, sends tracking and starts a one-time API load of the
 * cards. unsetData drops the element, delegate and adapter so the cell can be rebound.
 */
package ch.garnefen.watson.views.front.cells.sub.stack;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import ch.garnefen.watson.WASettings;
import ch.garnefen.watson.controller.WAControllerTeaserApi;
import ch.garnefen.watson.model.vo.WAVoClusterCell;
import ch.garnefen.watson.model.vo.WAVoElementStack;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.WAGoogleAnalytics;
import ch.garnefen.watson.util.WATrackerWEMF;
import ch.garnefen.watson.views.front.cells.WACellTouchDelegate;
import ch.garnefen.watson.views.front.cells.WAFrontCell;

public class WAFrontSubCellStack extends RelativeLayout implements WAFrontCell.WAICell {

  // Cards per stack
  private static final int CARDS_PER_STACK = 10;
  private static final int CARD_ROTATION = 2;

  // The card aspect ratio
  private static final float CARD_ASPECT_RATIO = 1f;
  private static final int ANIMATION_DURATION = 250;

  private WAVoElementStack _elementStack;
  private WAStack _stack;
  private WACellTouchDelegate _delegate;
  private WAStackControls _controls;
  private View _backGround;

  public WAFrontSubCellStack(Context context) {
    super(context);

    // Needed so _backGround, laid out past the cell's edges in onLayout, is not clipped.
    setClipChildren(false);

    _backGround = new View(context);
    _backGround.setBackgroundColor(WASettings.WA_COLOR_GREY_2);
    addView(_backGround);
    LayoutParams params;

    params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    _stack = new WAStack(context);
    _stack.setLayoutParams(params);
    _stack.setAspectRatio(CARD_ASPECT_RATIO);
    _stack.setCoverRotation(CARD_ROTATION);
    _stack.setCardsPerStack(CARDS_PER_STACK);
    _stack.setAnimationDuration(ANIMATION_DURATION);
    _stack.setListener(new WAStack.Listener() {

      @Override
      public void onCardIndexChanged(int cardIndex) {
        // Stored on the element so a later setData with it restores this position.
        _elementStack.currentCardIndex = cardIndex;

        loadCardsFromApiIfNeeded();

        // tracking
        WATrackerWEMF.trackWemf();
        WAGoogleAnalytics.sendEvent("stack", "swipe", "");
      }

      @Override
      public void onEndOfStack(int stacksLeft) {
      }

      @Override
      public void onRecycleView(View view) {
        // Recycled teaser cells drop their data before the stack reuses them.
        if (view instanceof WAStackTeaserCell) {
          ((WAStackTeaserCell) view).unsetData();
        }
      }

    });
    _stack.setPadding(DDUtils.dpToPxRounded(12), DDUtils.dpToPxRounded(12), DDUtils.dpToPxRounded(12), DDUtils.dpToPxRounded(12));
    params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    params.addRule(RelativeLayout.CENTER_IN_PARENT);
    _controls = new WAStackControls(context);
    _controls.setLayoutParams(params);
    _controls.setListener(new WAStackControls.Listener() {

      @Override
      public void onResetButtonClick() {
        // reset stack
        _stack.setCardIndex(0);
        // After jumping back to the first card, button visibility is recomputed from the stacks
        // left.
        resetControls(_stack.getStacksLeft());
      }

      @Override
      public void onMoreCardsButtonClick() {
        _stack.advanceToNextStack();
        resetControls(_stack.getStacksLeft());
      }
    });
    // Added before the stack, so the stack draws over the controls.
    addView(_controls);
    addView(_stack);
  }

  /**
   * Adapter over one element stack: the count comes from countIndices, items come from pages() by
   * position, and the id is the position itself.
   */
  private class WATeaserStackAdapter extends WAStack.Adapter {

    private WAVoElementStack _elementStack;

    public WATeaserStackAdapter(WAVoElementStack teaserStack) {
      _elementStack = teaserStack;
    }

    @Override
    public int getCount() {
      return _elementStack.countIndices();
    }

    @Override
    public Object getItem(int i) {
      return _elementStack.pages().get(i);
    }

    @Override
    public long getItemId(int i) {
      return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // convertView must be null or a WAStackTeaserCell, or the cast throws.
      WAStackTeaserCell teaserCell = (WAStackTeaserCell) convertView;
      if (teaserCell == null) {
        teaserCell = new WAStackTeaserCell(WAFrontSubCellStack.this.getContext(), true);
      }
      teaserCell.setData(getItem(position), _delegate);
      return teaserCell;
    }
  }


  @Override
  public void setData(Object data, WACellTouchDelegate delegate) {
    if (data instanceof WAVoElementStack) {
      // Identity check, so rebinding the same object keeps the current adapter, index and
      // delegate, even if a different delegate is passed.
      if (_elementStack != data) {
        _elementStack = (WAVoElementStack) data;
        _delegate = delegate;
        _stack.setAdapter(new WATeaserStackAdapter(_elementStack));
        _stack.setCardIndex(_elementStack.currentCardIndex);
        resetControls(_stack.getStacksLeft());
      }
    }
  }
  
  /**
   * Only exactly zero stacks left hides the more-cards button; any other value shows it.
   */
  private void resetControls(int stacksLeft) {
    if (stacksLeft == 0) {
      _controls.showMoreCardsButton(false);
    } else {
      _controls.showMoreCardsButton(true);
    }
  }

  @Override
  public void setVoClusterCell(WAVoClusterCell voClusterCell, int widthInPx, int heightInPx) {
    //do nothing
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    
    int gap = WASettings.WA_FRONT_GAP_PX();
    int widht = r - l;
    int heigt = b - t;
    
    // Spans from −gap to width + 2 × gap. For example, a width of 300 and a gap of 10 cover −10 to
    // 320.
    _backGround.layout(-gap, 0, widht + 2*gap, heigt);
  }
  
  @Override
  public void unsetData() {
    _elementStack = null;
    _delegate = null;
    _stack.setAdapter(null);
  } 

  /**
   * Loads an element's cards at most once while a request is running or has succeeded. A success
   * refreshes the adapter and controls; a failure clears the flag so a later swipe tries again.
   */
  private void loadCardsFromApiIfNeeded() {
    if (_elementStack != null) {
      if (!_elementStack.areCardsLoadedFromApi) {
        // Captured so the failure handler clears the flag on the stack that made the request, not
        // on whatever is bound then.
        final WAVoElementStack elementStack = _elementStack;
        WAControllerTeaserApi.loadTeasersFromApi(getContext(), _elementStack, new Runnable() {

          @Override
          public void run() {
            // Checked because the cell may have been unset while the request was running; its
            // next setData builds a new adapter over the loaded cards.
            if (_elementStack != null) {
              _stack.getAdapter().notifyDataSetChanged();
              resetControls(_stack.getStacksLeft());
            }
          }
        }, new Runnable() {

          @Override
          public void run() {
            // Cleared on the stack that started the request, even if the cell was unset or rebound
            // while the request was running.
            elementStack.areCardsLoadedFromApi = false;
            WAGoogleAnalytics.trackError("WAFrontSubCellStack.loadCardFromApi");
          }
        });
        // Set right after the request starts, so further swipes while it runs don't start another.
        _elementStack.areCardsLoadedFromApi = true;
      }
    }
  }
}
