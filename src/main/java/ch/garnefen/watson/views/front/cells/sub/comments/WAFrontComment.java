/*
 * Builds one comment row: a shadowed rounded avatar on the left, the username followed by a fixed
 * translated label on the top line, and the comment text beneath, all placed with RelativeLayout
 * rules that refer to generated view ids. The constructor creates and positions the four children.
 * setData must then be called to fill the texts, start the asynchronous avatar load and size fonts
 * and avatar for the delegate's display mode. The delegate is held only weakly, so once it is gone
 * the sizing falls back to mobile values.
 */
package ch.garnefen.watson.views.front.cells.sub.comments;

import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.garnefen.watson.L;
import ch.garnefen.watson.controller.Skin;
import ch.garnefen.watson.model.vo.WAVoCommentHighlighted;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.SmartImageLoader;
import ch.garnefen.watson.util.SmartImageLoaderHandler;
import ch.garnefen.watson.util.Translate;
import ch.garnefen.watson.views.customViews.WARoundedImageView;
import ch.garnefen.watson.views.front.cells.WACellTouchDelegate;

import java.lang.ref.WeakReference;

public class WAFrontComment extends RelativeLayout {
  
  /**
   * A 2 dp gap, used as the top margin of the three text views and as the space between username
   * and label.
   */
  private final int _padding = DDUtils.dpToPxRounded(2);

  private SmartImageLoader _imageLoader;

  /**
   * Kept in px so layoutSubviews can grow the avatar box by the shadow on each side.
   */
  private int _shadowRadius;
  
  private WARoundedImageView _authorAvatar;
  
  private TextView _username;
  
  private TextView _speaks;
  
  private TextView _commentText;
  
  /**
   * Weak so this row does not keep the delegate alive; stays null until setData runs.
   */
  private WeakReference<WACellTouchDelegate> weakDelegate;

  public WAFrontComment(Context context) {
    super(context);
    
    _imageLoader = SmartImageLoader.getSharedInstance(context);
    
    setBackgroundColor(Color.TRANSPARENT);
    
    final int iShadowRadius = DDUtils.dpToPxRounded(9);
    _shadowRadius = iShadowRadius;
    final int iMarginX = DDUtils.dpToPxRounded(13);
    final int iMarginMiddle = DDUtils.dpToPxRounded(10);

    // avatar
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    // The shadow reaches iShadowRadius past the image, so negative margins of that size pull the
    // box out on each side. The left edge still leaves iMarginX minus the shadow, for example 13
    // dp − 9 dp = 4 dp, from the parent.
    params.setMargins(iMarginX - iShadowRadius, -iShadowRadius, -iShadowRadius, -iShadowRadius);
    _authorAvatar = new WARoundedImageView(context);
    // Generated ids are needed because the text views refer to the avatar and username through
    // RIGHT_OF and BELOW rules.
    _authorAvatar.setId(DDUtils.generateViewId());
    _authorAvatar.setLayoutParams(params);
    _authorAvatar.setBackgroundColor(0xFF999999);
    // apply shadow
    _authorAvatar.setShadow(iShadowRadius, DDUtils.dpToPx(2), DDUtils.dpToPx(2), 0x33000000);
    addView(_authorAvatar);
    
    // username
    params = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    params.addRule(RelativeLayout.RIGHT_OF, _authorAvatar.getId());
    params.setMargins(iMarginMiddle, _padding, 0, 0);
    _username = new TextView(context);
    _username.setId(DDUtils.generateViewId());
    _username.setLayoutParams(params);
    _username.setTextColor(0xff222222);
    _username.setTypeface(Skin.FontOpenSansBold());
    _username.setBackgroundColor(Color.TRANSPARENT);
    _username.setPadding(0, 0, 0, 0);
    addView(_username);

    // speaks
    params = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    params.addRule(RelativeLayout.RIGHT_OF, _username.getId());
    params.setMargins(_padding, _padding, 0, 0);
    _speaks = new TextView(context);
    _speaks.setId(DDUtils.generateViewId());
    _speaks.setLayoutParams(params);
    _speaks.setText(Translate.translate("front_comment_speaks"));
    _speaks.setTextColor(0xff222222);
    _speaks.setTypeface(Skin.FontOpenSans());
    _speaks.setBackgroundColor(Color.TRANSPARENT);
    _speaks.setPadding(0, 0, 0, 0);
    addView(_speaks);

    // commenttext
    params = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.RIGHT_OF, _authorAvatar.getId());
    // Anchored below the username alone, since username and label share the top line.
    params.addRule(RelativeLayout.BELOW, _username.getId());
    // The right margin matches iMarginX on the avatar side, so long text wraps before the right
    // edge.
    params.setMargins(iMarginMiddle, _padding, iMarginX, 0);
    _commentText = new TextView(context);
    _commentText.setId(DDUtils.generateViewId());
    _commentText.setLayoutParams(params);
    _commentText.setTextColor(0xff222222);
    _commentText.setTypeface(Skin.FontOpenSans());
    _commentText.setBackgroundColor(Color.TRANSPARENT);
    _commentText.setPadding(0, 0, 0, 0);
    addView(_commentText);
  }
  
  /**
   * Chooses sizes from the delegate's display mode: mobile gets 12 sp text and a 42 dp image,
   * while tablet and desktop get 16 sp and 54 dp. The avatar box is the image plus the shadow
   * radius on both sides, for example 42 dp + 2 × 9 dp ≈ 60 dp in px.
   */
  private void layoutSubviews() {
    DDUtils.WA_DISPLAY_MODE displayMode = DDUtils.WA_DISPLAY_MODE.WA_DISPLAY_MODE_MOBILE;
    WACellTouchDelegate delegate = getDelegate();
    if (delegate != null) {
      displayMode = delegate.getDisplayMode();
    }
    int fontSize;
    int imageSize;
    switch (displayMode) {
      case WA_DISPLAY_MODE_MOBILE:
        fontSize = 12;
        imageSize = DDUtils.dpToPxRounded(42);
        break;
      case WA_DISPLAY_MODE_TABLET:
      case WA_DISPLAY_MODE_DESKTOP:
        fontSize = 16;
        imageSize = DDUtils.dpToPxRounded(54);
        break;
      // Any other mode is logged and gets the larger tablet sizing.
      default:
        L.e(String.format("ERROR: unsupported display mode: %s", displayMode));
        fontSize = 16;
        imageSize = DDUtils.dpToPxRounded(54);
        break;
    }
    // Edits the avatar's existing layout params in place rather than replacing them.
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) _authorAvatar.getLayoutParams();
    params.width = _shadowRadius*2+imageSize;
    params.height = _shadowRadius*2+imageSize;
    
    // The int overload of setTextSize takes the value in sp.
    _username.setTextSize(fontSize);
    _speaks.setTextSize(fontSize);
    _commentText.setTextSize(fontSize);
  }
  
  public void setData(WAVoCommentHighlighted data, WACellTouchDelegate delegate) {
    // Replaced on every call and stored before layoutSubviews, which reads it through getDelegate.
    weakDelegate = new WeakReference<WACellTouchDelegate>(delegate);
    _username.setText(data.username);
    _commentText.setText(data.commentText);
    // The avatar comes from the shared loader's callback; a null bitmap leaves the grey background
    // visible.
    _imageLoader.getImageBitmap(data.avatarUrl, null, new SmartImageLoaderHandler() {
      
      @Override
      public void run() {
        if (bitmap != null) {
          _authorAvatar.setImageBitmap(bitmap);
        }
      }
    });
    layoutSubviews();
  }
  
  /**
   * Returns null before setData has run or once the referenced delegate has been collected.
   */
  private WACellTouchDelegate getDelegate() {
    WACellTouchDelegate delegate = null;
    if (weakDelegate != null) {
      delegate = weakDelegate.get();
    }
    return delegate;
  }
  
}
