/*
 * Shows a tag teaser cell on a front page: a background image loaded asynchronously and
 * center-cropped, a gradient over it, and a centered block with the upper-cased tag name above a
 * subscribe toggle. setData binds a WAVoElementTagTeaser, starts the image load and sets the
 * texts, while setVoClusterCell records the cluster cell and size; both end in populateView, which
 * only re-lays out when _needsUpdate is set. Sizes and paddings follow the display mode reported
 * by the weakly held delegate. A tap on the tag asks the delegate to open that tag's front. A tap
 * on subscribe shows an alert, opens the dashboard, or flips the follow flag and sends it through
 * the controller, undoing the flip when the reply is missing or not authenticated.
 */
package ch.garnefen.watson.views.front.cells.sub;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ch.garnefen.watson.L;
import ch.garnefen.watson.R;
import ch.garnefen.watson.controller.Skin;
import ch.garnefen.watson.controller.WAController;
import ch.garnefen.watson.controller.WAControllerCompletionBlock;
import ch.garnefen.watson.model.vo.WAVoClusterCell;
import ch.garnefen.watson.model.vo.WAVoElementTagTeaser;
import ch.garnefen.watson.model.vo.WAVoValidateResult;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.DDViewController;
import ch.garnefen.watson.util.SmartImageLoader;
import ch.garnefen.watson.util.SmartImageLoaderHandler;
import ch.garnefen.watson.util.Translate;
import ch.garnefen.watson.util.WAGoogleAnalytics;
import ch.garnefen.watson.views.customViews.WAButton;
import ch.garnefen.watson.views.customViews.WAGradientDrawable;
import ch.garnefen.watson.views.front.cells.WACellTouchDelegate;
import ch.garnefen.watson.views.front.cells.WAFrontCell;

import java.lang.ref.WeakReference;

public class WAFrontSubCellTagTeaser extends RelativeLayout implements WAFrontCell.WAICell, View.OnClickListener {
  
  private WAVoElementTagTeaser _vo;
  private WAVoClusterCell _cell;
  
  /**
   * Starts true so the first populateView call lays out the children; set again whenever the bound
   * vo, cell or size changes or a follow request succeeds.
   */
  private boolean _needsUpdate = true;
  /**
   * Only compared in setVoClusterCell to detect a change; the layout below uses rules, not these
   * values.
   */
  private int _width = 0;
  private int _height = 0;
  
  private Activity _activity;
  private WAController _controller;
  /**
   * Held weakly so the cell does not keep its host alive; replaced on each setData call, so every
   * read must allow for a cleared reference.
   */
  private WeakReference<WACellTouchDelegate> weakDelegate;
  private SmartImageLoader imageLoader;
  private ImageView _backgroundImage;
  private View _gradientView;
  private RelativeLayout _contentHolder;
  private WAButton _tagButton;
  private WAButton _subscribeButton;
  
  private int _textColor;
  private int _highlightColor;
  
  public WAFrontSubCellTagTeaser(Activity activity) {
    super(activity);
    
    _activity = activity;
    // If the activity is not a DDViewController, _controller stays null and subscribe taps do
    // nothing.
    if ( activity instanceof DDViewController ) {
      _controller = ( (DDViewController)activity ).getController();
    }
    _textColor = Color.WHITE;
    _highlightColor = 0xff0fb4f4;
    int backgroundColor = 0xff222222;
    imageLoader = SmartImageLoader.getSharedInstance(activity);
    
    setBackgroundColor(backgroundColor);
    
    _backgroundImage = new ImageView(activity);
    _backgroundImage.setId(DDUtils.generateViewId());
    _backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
    // Children are added back to front (image, gradient, content holder), so the buttons draw over
    // the picture.
    addView(_backgroundImage);
    
    _gradientView = new View(activity);
    _gradientView.setId(DDUtils.generateViewId());
    WAGradientDrawable gradientDrawable = new WAGradientDrawable();
    gradientDrawable.setLinearGradient(new int[] {0x00000000, 0x4c000000}, new float[] {0.5f, 0.875f});
    _gradientView.setBackgroundDrawable(gradientDrawable);
    addView(_gradientView);
    
    _contentHolder = new RelativeLayout(activity);
    _contentHolder.setId(DDUtils.generateViewId());
    addView(_contentHolder);
    
    _tagButton = new WAButton(activity);
    _tagButton.setId(DDUtils.generateViewId());
    _tagButton.setTextColor(_highlightColor);
    _tagButton.setTypeface(Skin.FontOpenSansBold());
    _tagButton.setBackgroundColor(0xff222222);
    _tagButton.removeMinSizeAndPadding();
    _tagButton.setOnClickListener(this);
    _contentHolder.addView(_tagButton);
    
    _subscribeButton = new WAButton(activity);
    _subscribeButton.setId(DDUtils.generateViewId());
    _subscribeButton.setTypeface(Skin.FontOpenSans());
    _subscribeButton.removeMinSizeAndPadding();
    _subscribeButton.setOnClickListener(this);
    _subscribeButton.setCornerRadius(DDUtils.dpToPxRounded(1));
    _subscribeButton.setCompoundDrawablePadding(15);
    _contentHolder.addView(_subscribeButton);
  }
  
  @Override
  public void setData(Object data, WACellTouchDelegate delegate) {
    // Binding the same object again skips the image reload and relayout, so repeated binds are
    // cheap; the delegate is still refreshed below.
    if ( data != null && data instanceof WAVoElementTagTeaser && data != _vo ) {
      _needsUpdate = true;
      _vo = (WAVoElementTagTeaser)data;
      // Captures which vo started this load; if the cell has been rebound or unset before the
      // bitmap arrives, the handler drops it instead of showing a stale image.
      final WAVoElementTagTeaser loadingVo = _vo;
      // Clears the old picture so a reused cell does not show the previous tag's image while the
      // new one loads.
      _backgroundImage.setImageDrawable(null);
      imageLoader.getImageBitmap(_vo.imageUrl, null, new SmartImageLoaderHandler() {
        @Override
        public void run() {
          if ( bitmap != null && loadingVo == _vo ) {
            _backgroundImage.setImageBitmap(bitmap);
          }
        }
      });
      _tagButton.setText(_vo.tagName.toUpperCase());
      
      updateSubscribeButton();
      
      _needsUpdate = true;
      populateView();
    }
    // Runs even when the data did not change, so the latest delegate always wins.
    weakDelegate = new WeakReference<WACellTouchDelegate>(delegate);
  }
  
  /**
   * A null vo or one not followed gets the subscribe look (white text and star on the highlight
   * color); a followed one gets the unsubscribe look (highlight text and tick on a light
   * background).
   */
  private void updateSubscribeButton() {
    if ( _vo != null && _vo.isUserFollowing ) {
      _subscribeButton.setText(Translate.translate("tag_teaser_unsubscribe"));
      _subscribeButton.setTextColor(_highlightColor);
      _subscribeButton.setBackgroundColor(0xfff0f0f0);
      Drawable aboTick = getResources().getDrawable(R.drawable.abo_tick);
      // The icon is 3/4 of the text height and its width keeps the drawable's aspect ratio: text
      // size 40 px and an icon of 24 x 32 give a height of 30 and a width of 30 * 24 / 32 = 22.5,
      // cast to 22.
      float imageHeight = _subscribeButton.getTextSize() * 3/4f;
      float imageWidth = ( 1f/aboTick.getIntrinsicHeight() * imageHeight * aboTick.getIntrinsicWidth() );
      aboTick.setBounds(0, 0, (int)imageWidth, (int)imageHeight);
      // SRC_IN keeps the icon's shape and paints its visible pixels in the given color.
      aboTick.setColorFilter(_highlightColor, PorterDuff.Mode.SRC_IN);
      // The bounds set above decide the drawn size, since this call does not apply intrinsic
      // bounds.
      _subscribeButton.setCompoundDrawables(aboTick, null, null, null);
    } else {
      _subscribeButton.setText(Translate.translate("tag_teaser_subscribe"));
      _subscribeButton.setTextColor(_textColor);
      _subscribeButton.setBackgroundColor(_highlightColor);
      Drawable aboStar = getResources().getDrawable(R.drawable.abo_star_light);
      float imageHeight = _subscribeButton.getTextSize() * 3/4f;
      float imageWidth = ( 1f/aboStar.getIntrinsicHeight() * imageHeight * aboStar.getIntrinsicWidth() );
      aboStar.setBounds(0, 0, (int)imageWidth, (int)imageHeight);
      aboStar.setColorFilter(_textColor, PorterDuff.Mode.SRC_IN);
      _subscribeButton.setCompoundDrawables(aboStar, null, null, null);
    }
  }
  
  @Override
  public void unsetData() {
    // Clearing _vo makes pending image loads and follow replies for the old teaser skip this cell;
    // the image, subscribe button and delegate are left as they are.
    _vo = null;
    _tagButton.setText("");
  }
  
  
  
  @Override
  public void setVoClusterCell(WAVoClusterCell cell, int width, int height) {
    // Only a changed cell or size marks the view dirty; otherwise populateView returns at once.
    if ( cell != _cell || width != _width || height != _height ) {
      _needsUpdate = true;
      _cell = cell;
      _width = width;
      _height = height;
    }
    populateView();
  }
  
  private void clickedTag() {
    if ( _vo != null && getDelegate() != null ) {
      getDelegate().openTagFrontByTagNameCell(_vo.tagName);
    }
  }
  
  private void clickedSubscribe() {
    if ( _controller == null ) {
      return;
    }
    
    if ( _controller.isTryOutUser() ) {
      DDUtils.makeAlert(_activity, Translate.translate("tryout phase alert"));
      
    } else if ( ! _controller.isLoggedIn() ) {
      WACellTouchDelegate delegate = weakDelegate.get();
      if ( delegate != null ) {
        delegate.openDashBoard(Translate.translate("session_fallback_txt_follow"));
      }
      
    } else {
      // The request keeps only a weak reference so a slow reply does not hold the cell.
      final WeakReference<WAFrontSubCellTagTeaser> weakSelf = new WeakReference<WAFrontSubCellTagTeaser>(this); // avoid leak
      final WAVoElementTagTeaser vo = _vo;
      // Flipped before the request so the new state is what gets sent; the local vo is used
      // because the cell may be rebound before the reply. The button is not redrawn here, only
      // after a successful reply.
      vo.isUserFollowing = ! vo.isUserFollowing;
      _controller.followTag(vo.isUserFollowing, vo.tagId, new WAControllerCompletionBlock() {
        @Override
        public void run() {
          WAFrontSubCellTagTeaser waFrontSubCellTagTeaser = weakSelf.get();
          // A missing reply, a reply of another type or a not-authenticated error undoes the flip;
          // any other error code keeps it.
          if ( customData == null || ! ( customData instanceof WAVoValidateResult ) || ( (WAVoValidateResult)customData ).errorCode == WAController.WA_ERROR_CODE_NOT_AUTHENTICATED ) {
            vo.isUserFollowing = ! vo.isUserFollowing;
          }
          if ( waFrontSubCellTagTeaser != null && customData != null && customData instanceof WAVoValidateResult ) {
            WAVoValidateResult result = (WAVoValidateResult)customData;
            // The result reaches the cell only while it still shows the same vo, or for a
            // not-authenticated error so the dashboard still opens; otherwise the change is only
            // tracked because the cell now shows another teaser.
            if ( waFrontSubCellTagTeaser._vo == vo || result.errorCode == WAController.WA_ERROR_CODE_NOT_AUTHENTICATED ) {
              waFrontSubCellTagTeaser.onSubscribeResult(result);
            } else {
              WAGoogleAnalytics.trackTagSubscription(vo.isUserFollowing, vo.tagName);
            }
          }
        }
      });
    }
  }
  
  private void onSubscribeResult(WAVoValidateResult validateResult) {
    // Not authenticated sends the user to the dashboard with the follow prompt; otherwise the
    // change is tracked and the relayout reruns updateSubscribeButton, which shows the new state.
    if ( validateResult.errorCode == WAController.WA_ERROR_CODE_NOT_AUTHENTICATED ) {
      WACellTouchDelegate delegate = weakDelegate.get();
      if ( delegate != null ) {
        delegate.openDashBoard(Translate.translate("session_fallback_txt_follow"));
      }
    } else {
      WAGoogleAnalytics.trackTagSubscription(_vo.isUserFollowing, _vo.tagName);
      _needsUpdate = true;
      populateView();
    }
  }
  
  private void populateView() {
    // Clearing the flag before measuring means repeated calls without a change cost nothing.
    if ( _needsUpdate == false ) {
      return;
    }
    _needsUpdate = false;
    
    doMeasuring();
  }
  
  private void doMeasuring() {
    // Falls back to mobile sizes when no delegate is set or it has been cleared.
    DDUtils.WA_DISPLAY_MODE displayMode = getDisplayMode(getDelegate());
    switch (displayMode) {
      case WA_DISPLAY_MODE_MOBILE:
        _tagButton.setTextSize(17);
        _tagButton.setPadding(DDUtils.dpToPxRounded(4), DDUtils.dpToPxRounded(3), DDUtils.dpToPxRounded(4), DDUtils.dpToPxRounded(3));
        _subscribeButton.setTextSize(14);
        _subscribeButton.setPadding(DDUtils.dpToPxRounded(8), DDUtils.dpToPxRounded(5), DDUtils.dpToPxRounded(8), DDUtils.dpToPxRounded(5));
        break;
        
      case WA_DISPLAY_MODE_TABLET:
      case WA_DISPLAY_MODE_DESKTOP:
        _tagButton.setTextSize(18);
        _tagButton.setPadding(DDUtils.dpToPxRounded(5), DDUtils.dpToPxRounded(3), DDUtils.dpToPxRounded(5), DDUtils.dpToPxRounded(3));
        _subscribeButton.setTextSize(18);
        _subscribeButton.setPadding(DDUtils.dpToPxRounded(9), DDUtils.dpToPxRounded(3), DDUtils.dpToPxRounded(9), DDUtils.dpToPxRounded(3));
        break;
        
      // An unknown mode is logged and gets the large text size but keeps whatever paddings the
      // buttons already had.
      default:
        L.e(String.format("ERROR: unsupported display mode: %s", displayMode));
        _tagButton.setTextSize(18);
        _subscribeButton.setTextSize(18);
        break;
    }
    
    // Must follow the text size change, because the icon size is derived from the button's current
    // text size.
    updateSubscribeButton();
    
    // The holder wraps its two buttons and sits centered in the cell: tag on top with a 7 dp gap,
    // subscribe button below it, both centered horizontally.
    RelativeLayout.LayoutParams contentParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    contentParams.addRule(CENTER_IN_PARENT);
    _contentHolder.setLayoutParams(contentParams);
    
    RelativeLayout.LayoutParams tagParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    tagParams.addRule(ALIGN_PARENT_TOP);
    tagParams.addRule(CENTER_HORIZONTAL);
    tagParams.setMargins(0, 0, 0, DDUtils.dpToPxRounded(7));
    _tagButton.setLayoutParams(tagParams);
    
    RelativeLayout.LayoutParams subscribeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    subscribeParams.addRule(BELOW, _tagButton.getId());
    subscribeParams.addRule(CENTER_HORIZONTAL);
    _subscribeButton.setLayoutParams(subscribeParams);
    
    // The gradient and the image both fill the whole cell behind the content.
    RelativeLayout.LayoutParams gradientParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    _gradientView.setLayoutParams(gradientParams);
    
    RelativeLayout.LayoutParams imageParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    imageParams.addRule(ALIGN_PARENT_TOP);
    imageParams.addRule(ALIGN_PARENT_LEFT);
    _backgroundImage.setLayoutParams(imageParams);
    
  }
  
  private DDUtils.WA_DISPLAY_MODE getDisplayMode(WACellTouchDelegate delegate) {
    DDUtils.WA_DISPLAY_MODE displayMode = DDUtils.WA_DISPLAY_MODE.WA_DISPLAY_MODE_MOBILE;
    if ( delegate != null ) {
      displayMode = delegate.getDisplayMode();
    }
    return displayMode;
  }
  
  private WACellTouchDelegate getDelegate() {
    WACellTouchDelegate delegate = null;
    // Null until the first setData call, so callers get null rather than an exception.
    if ( weakDelegate != null ) {
      delegate = weakDelegate.get();
    }
    return delegate;
  }
  
  @Override
  public void onClick(View view) {
    // Matched by the ids generated in the constructor, which keeps the two buttons apart.
    if ( view.getId() == _tagButton.getId() ) {
      clickedTag();
    } else if ( view.getId() == _subscribeButton.getId() ) {
      clickedSubscribe();
    }
  }
  
}
