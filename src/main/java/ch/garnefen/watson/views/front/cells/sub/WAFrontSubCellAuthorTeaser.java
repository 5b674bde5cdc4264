/*
 * Builds a front-page cell in code that shows an author teaser: a biography, a rounded photo with
 * a shadow, the name, the function, a follow toggle, and Twitter and email buttons. setData binds
 * a value object, colours the views and starts an async photo load. setVoClusterCell records the
 * cell and its size. Both paths funnel into populateView, which works only while _needsUpdate is
 * set and refreshes the follow button, the contact visibility and every layout parameter. Because
 * populateView reads _vo and the flag starts true, setData must bind a value object before
 * setVoClusterCell first runs. Clicks are routed by view id, and following flips the flag before
 * the controller request and reconciles it in the completion block.
 */
package ch.garnefen.watson.views.front.cells.sub;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.garnefen.watson.L;
import ch.garnefen.watson.R;
import ch.garnefen.watson.controller.Skin;
import ch.garnefen.watson.controller.WAController;
import ch.garnefen.watson.controller.WAControllerCompletionBlock;
import ch.garnefen.watson.model.vo.WAVoClusterCell;
import ch.garnefen.watson.model.vo.WAVoElementAuthorTeaser;
import ch.garnefen.watson.model.vo.WAVoValidateResult;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.DDViewController;
import ch.garnefen.watson.util.SmartImageLoader;
import ch.garnefen.watson.util.SmartImageLoaderHandler;
import ch.garnefen.watson.util.Translate;
import ch.garnefen.watson.util.WAGoogleAnalytics;
import ch.garnefen.watson.views.customViews.WARoundedImageView;
import ch.garnefen.watson.views.front.cells.WACellTouchDelegate;
import ch.garnefen.watson.views.front.cells.WAFrontCell;

import java.lang.ref.WeakReference;

public class WAFrontSubCellAuthorTeaser extends RelativeLayout implements WAFrontCell.WAICell, View.OnClickListener {
   
    /**
     * Weak so the cell does not keep its delegate alive. It is replaced on every setData call,
     * even when the data is then rejected, because the assignment comes before the early return.
     */
    private WeakReference<WACellTouchDelegate>  weakDelegate;
    private WAVoElementAuthorTeaser             _vo;
    private WAVoClusterCell                     _cell;
    /**
     * Dirty flag that gates populateView. It starts true so the first populate runs, and it is
     * raised by a new value object, a cell or size change, a photo arriving or a successful follow
     * result.
     */
    private boolean                             _needsUpdate = true;
    /**
     * The width and height are only compared in setVoClusterCell to detect a change. The layout
     * code never reads them.
     */
    private int                                 _width       = 0;
    private int                                 _height      = 0;
    
    private Activity                            _activity;
    private WAController                        _controller;
    
    private SmartImageLoader                    imageLoader;
    
    private RelativeLayout                      _contentHolder;  
    private TextView                            _authorBiography;
    private WARoundedImageView                  _authorImageView;
    private TextView                            _authorName;
    private TextView                            _authorFunction;
    private LinearLayout                        _authorFollow;
    private ImageView                           _authorFollowImage;
    private TextView                            _authorFollowText;    
    private LinearLayout                        _contactHolder;
    private ImageButton                         _authorTwitter;
    private ImageButton                         _authorEmail;
    
    public WAFrontSubCellAuthorTeaser(Activity activity) {
        super(activity);
        _activity = activity;
        if (activity instanceof DDViewController) {
            _controller = ((DDViewController)activity).getController();
        }
        // Every cell uses the shared loader instance rather than creating its own.
        imageLoader = SmartImageLoader.getSharedInstance(activity);
        
        // layout for whole content
        _contentHolder = new RelativeLayout(activity);
        // Every child gets a generated id because the RelativeLayout BELOW rules in doMeasuring
        // and the dispatch in onClick both look views up by id.
        _contentHolder.setId(DDUtils.generateViewId());
        this.addView(_contentHolder);
        
        // author biography
        _authorBiography = new TextView(activity);
        _authorBiography.setId(DDUtils.generateViewId());
        _authorBiography.setTypeface(Skin.FontOpenSansBoldItalic());
        _authorBiography.setTextSize(20);
        _authorBiography.setGravity(Gravity.CENTER);
        _contentHolder.addView(_authorBiography);
        
        // author image
        _authorImageView = new WARoundedImageView(activity); 
        _authorImageView.setId(DDUtils.generateViewId());
        _authorImageView.setShadow(DDUtils.dpToPx(9), DDUtils.dpToPx(2), DDUtils.dpToPx(2), 0x33000000);
        _contentHolder.addView(_authorImageView);
        
        // author name
        _authorName = new TextView(activity);
        _authorName.setId(DDUtils.generateViewId());
        _authorName.setTypeface(Skin.FontOpenSansBold());
        _authorName.setTextSize(25);
        _authorName.setGravity(Gravity.CENTER);
        _contentHolder.addView(_authorName);
        
        // author function
        _authorFunction = new TextView(activity);
        _authorFunction.setId(DDUtils.generateViewId());
        _authorFunction.setTypeface(Skin.FontOpenSans());
        _authorFunction.setGravity(Gravity.CENTER);
        _contentHolder.addView(_authorFunction);
            
        // author follow
        float topCornerRadius =  DDUtils.dpToPx(4);
        float bottomCornerRadius = DDUtils.dpToPx(4);                                                                    
        
        _authorFollow = new LinearLayout(activity);
        _authorFollow.setId(DDUtils.generateViewId());
        _authorFollow.setGravity(Gravity.CENTER);
        // RoundRectShape takes eight outer radii, an x/y pair for each corner going clockwise from
        // top-left, so all corners get 4dp. The null inset and null inner radii give a filled
        // rounded rectangle, and updateFollowButton later recolours its paint.
        _authorFollow.setBackgroundDrawable(new ShapeDrawable(new RoundRectShape(new float[] { topCornerRadius,topCornerRadius,topCornerRadius,topCornerRadius,bottomCornerRadius,bottomCornerRadius,bottomCornerRadius,bottomCornerRadius }, null, null)));
        _authorFollow.setOnClickListener(this);
        _authorFollow.setGravity(Gravity.CENTER);
        _contentHolder.addView(_authorFollow);
            
        _authorFollowImage = new ImageView(activity);
        _authorFollowImage.setId(DDUtils.generateViewId());
        _authorFollow.addView(_authorFollowImage);
            
        _authorFollowText = new TextView(activity);
        _authorFollowText.setId(DDUtils.generateViewId());
        // This starting text is overwritten by updateFollowButton whenever a value object is
        // bound.
        _authorFollowText.setText(Translate.translate("author_teaser_follow"));
        _authorFollowText.setTypeface(Skin.FontOpenSans());
        _authorFollow.addView(_authorFollowText);
            
        // -- email + twitter --
        _contactHolder = new LinearLayout(activity);
        _contactHolder.setId(DDUtils.generateViewId());
        _contactHolder.setGravity(Gravity.CENTER);
        _contentHolder.addView(_contactHolder);
            
        _authorTwitter = new ImageButton(activity);
        _authorTwitter.setId(DDUtils.generateViewId());
        _authorTwitter.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.twitter));
        // Clearing the button background leaves only the bitmap visible, which setData later tints
        // with SRC_IN.
        _authorTwitter.setBackgroundDrawable(null);
        _authorTwitter.setOnClickListener(this);
        _authorTwitter.setAdjustViewBounds(true);
        _authorTwitter.setPadding(0, 0, 0, 0);
        _contactHolder.addView(_authorTwitter);
            
        _authorEmail = new ImageButton(activity);
        _authorEmail.setId(DDUtils.generateViewId());
        _authorEmail.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.btn_email));
        _authorEmail.setBackgroundDrawable(null);
        _authorEmail.setAdjustViewBounds(true);
        _authorEmail.setOnClickListener(this);
        _authorEmail.setPadding(0, 0, 0, 0);
        _contactHolder.addView(_authorEmail);
    }
    
    @Override
    public void setData(Object data, WACellTouchDelegate delegate) {
        weakDelegate = new WeakReference<WACellTouchDelegate>(delegate);
        
        // Rebinding the same instance (compared by identity) is skipped entirely, so changes made
        // in place on a bound object are not reapplied through this path.
        if (data == null || false == data instanceof WAVoElementAuthorTeaser || data == _vo) return;
        
        _needsUpdate = true;
        _vo = (WAVoElementAuthorTeaser)data;
        
        setBackgroundColor(_vo.backgroundColor);
        
       _authorBiography.setText(_vo.biography);
       _authorBiography.setTextColor(_vo.textColor);
        
        // author image
        _authorImageView.setImageBitmap(null);
        // requestVo records which author the request was made for. If the cell is rebound or unset
        // before the photo arrives, _vo no longer matches and the late bitmap is dropped instead
        // of showing the wrong author.
        final WAVoElementAuthorTeaser requestVo = _vo;
        imageLoader.getImageBitmap(_vo.photoUrl, null, new SmartImageLoaderHandler() {
            @Override public void run() {
                if (bitmap != null && requestVo == _vo) {
                    _authorImageView.setImageBitmap(bitmap);
                    // The photo's arrival reopens the dirty flag so that populateView runs
                    // doMeasuring again for the loaded image.
                    _needsUpdate = true;
                    populateView();
                }
            }
        });
        
        // author name
        _authorName.setText(_vo.name);
        _authorName.setTextColor(_vo.textColor);
        
        // author function
        _authorFunction.setText(_vo.function);
        _authorFunction.setTextColor(_vo.textColor);
        
        // email and twitter
        _authorTwitter.setColorFilter(_vo.textColor, PorterDuff.Mode.SRC_IN);
        // SRC_IN keeps each icon's alpha shape and replaces its colour, so both buttons take the
        // author's text colour.
        _authorEmail.setColorFilter(_vo.textColor, PorterDuff.Mode.SRC_IN);
        
        updateFollowButton();
        populateView();        
    }

    @Override
    public void unsetData() {
        // Clearing _vo makes pending photo and follow callbacks see a mismatch. The biography text
        // and the colours stay until the next setData.
        _vo = null;
        _authorImageView.setImageBitmap(null);
        _authorName.setText("");
        _authorFunction.setText("");
    }

    @Override
    public void setVoClusterCell(WAVoClusterCell cell, int width, int height) {
        // The cell is compared by identity. populateView is called even when nothing changed, but
        // it then returns immediately unless some other path marked the view dirty.
        if (cell != _cell || width != _width || height != _height) {
            _needsUpdate = true;
            _cell = cell;
            _width = width;
            _height = height;
        }
        populateView();
    }
    
    private void populateView() {
        if (!_needsUpdate) return;

        // The flag is cleared before the work runs, so a refresh triggered during it would need to
        // set the flag again.
        _needsUpdate = false;
        
        updateFollowButton();
        updateVisibility();
        doMeasuring();
    }
     
    /**
     * Rebuilds the layout parameters of every child from the display mode. Mobile uses 10/15/15dp
     * margins, 14sp function text and 17dp contact icons, and collapses the biography. Tablet and
     * desktop use 20/20/25dp, 18sp and 22dp, and show the biography. An unknown mode is logged and
     * leaves all of these at zero.
     */
    private void doMeasuring() {
        RelativeLayout.LayoutParams params;
        int topBottomBorderMargin = 0;
        int containerMargin = 0;
        int moduleMargin = 0;
        float authorFunctionTextSize = 0;
        int socialMediaBtnHeight = 0;
        
        // -- Module + Box margin
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        // The side margins are 50dp converted to pixels, while the top and bottom use 10 raw
        // pixels without conversion.
        params.setMargins(DDUtils.dpToPxRounded(50), 10, DDUtils.dpToPxRounded(50), 10);
        _contentHolder.setLayoutParams(params);
        
        DDUtils.WA_DISPLAY_MODE displayMode = getDisplayMode();
        switch (displayMode) {
            case WA_DISPLAY_MODE_MOBILE:
                topBottomBorderMargin = DDUtils.dpToPxRounded(10);
                containerMargin = DDUtils.dpToPxRounded(15);
                moduleMargin = DDUtils.dpToPxRounded(15);
                authorFunctionTextSize = 14;
                socialMediaBtnHeight = DDUtils.dpToPxRounded(17);
                
                // Author biography (hidden on mobile)
                 params = new RelativeLayout.LayoutParams(0,0);
                 // The biography stays in the layout at 0x0 and INVISIBLE, not GONE, so the
                 // image's BELOW rule still has an anchor at the top of the holder.
                 params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                 _authorBiography.setLayoutParams(params);
                 _authorBiography.setVisibility(View.INVISIBLE);
                break;
            case WA_DISPLAY_MODE_TABLET:
            case WA_DISPLAY_MODE_DESKTOP:
                topBottomBorderMargin = DDUtils.dpToPxRounded(20);
                containerMargin = DDUtils.dpToPxRounded(20);
                moduleMargin = DDUtils.dpToPxRounded(25);
                authorFunctionTextSize = 18;
                socialMediaBtnHeight = DDUtils.dpToPxRounded(22);
                
                // Author biography
                params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                // Subtracting the shadow radius offsets the extra space the shadow adds to the
                // image view's bounds (see the image size below).
                params.setMargins(0, 0, 0, moduleMargin - (int)_authorImageView.getShadowRadius());
                _authorBiography.setLayoutParams(params);
                _authorBiography.setVisibility(View.VISIBLE);
                break;
            default:
                // On this path every margin and size stays 0, so the function text and contact
                // icons are laid out at zero size.
                L.e(String.format("ERROR: unsupported display mode: %s", displayMode));   
                break;
        }
        
        // --- Image ---
        int _authorImageSize = getAuthorImageSize();
        int shadowRadius = (int)_authorImageView.getShadowRadius();
        
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.BELOW, _authorBiography.getId());
        params.setMargins(0, 0, 0, moduleMargin - shadowRadius);
        // The view is enlarged by the shadow radius so the shadow fits beside the photo. On
        // mobile, for example, that is 70dp converted to pixels plus the radius.
        params.width = _authorImageSize + shadowRadius;
        params.height = _authorImageSize + shadowRadius;
        _authorImageView.setLayoutParams(params);
        _authorImageView.requestLayout();
        
        // --- Name ---
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.BELOW, _authorImageView.getId());
        _authorName.setLayoutParams(params);

        // --- Function ---
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.BELOW, _authorName.getId());
        params.setMargins(0, 0, 0, containerMargin);
        _authorFunction.setLayoutParams(params);
        _authorFunction.setTextSize(authorFunctionTextSize);

        // --- Follow ---
        params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.BELOW, _authorFunction.getId());
        params.setMargins(0, 0, 0, topBottomBorderMargin);
        _authorFollow.setLayoutParams(params);
        // The vertical padding is a quarter of the function text size, in dp: 3.5dp on mobile
        // (14/4) and 4.5dp on tablet (18/4).
        _authorFollow.setPadding(0, DDUtils.dpToPxRounded(authorFunctionTextSize/4), 0, DDUtils.dpToPxRounded(authorFunctionTextSize/4));

        float ratio = 3 * authorFunctionTextSize / 4;
        // The icon is three quarters of the text size high (10.5dp for 14) and its width keeps the
        // drawable's aspect ratio. A 20x20 drawable gives 10.5x10.5dp. This relies on
        // updateFollowButton having set the drawable, which populateView does before calling
        // doMeasuring.
        float ratio_x = 1 / (float) _authorFollowImage.getDrawable().getIntrinsicHeight() * ratio;
        float followImageWidth = _authorFollowImage.getDrawable().getIntrinsicWidth() * ratio_x;
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(DDUtils.dpToPxRounded(followImageWidth), DDUtils.dpToPxRounded(ratio));
        params2.setMargins(0, 0, DDUtils.dpToPxRounded(authorFunctionTextSize/4), 0);
        _authorFollowImage.setLayoutParams(params2);
        
        params2.setMargins(0, 0, DDUtils.dpToPxRounded(authorFunctionTextSize/4), 0);
        _authorFollowText.setTextSize(authorFunctionTextSize);
        
        // Twitter
        ratio_x = 1 / (float) _authorTwitter.getDrawable().getIntrinsicHeight() * socialMediaBtnHeight;
        // The width is scaled from the drawable's aspect ratio to the pixel height and truncated
        // to an int. For a 40x32 drawable at a height of 44 px, the scale is 44/32 = 1.375, giving
        // a width of 55 px.
        int twitterWidth = (int) (_authorTwitter.getDrawable().getIntrinsicWidth() * ratio_x);
        params2 = new LinearLayout.LayoutParams(twitterWidth, socialMediaBtnHeight);
        // A 15dp gap separates Twitter from email. The email button gets no margin because it is
        // last in the row.
        params2.setMargins(0, 0, DDUtils.dpToPxRounded(15), 0);
        _authorTwitter.setLayoutParams(params2);
        
        // Email
        ratio_x = 1 / (float) _authorEmail.getDrawable().getIntrinsicHeight() * socialMediaBtnHeight;
        int emailWidth = (int) (_authorEmail.getDrawable().getIntrinsicWidth() * ratio_x);
        params2 = new LinearLayout.LayoutParams(emailWidth, socialMediaBtnHeight);
        _authorEmail.setLayoutParams(params2);
        
        // --- ContactHolder ---
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The contact row sits below the follow button and is centred, so a hidden button lets the
        // other one centre alone.
        params.addRule(RelativeLayout.BELOW, _authorFollow.getId());
        params.setMargins(0, 0, 0, 0); 
        _contactHolder.setLayoutParams(params);

    }
  
    /**
     * Uses inverted colours: the button fill takes the author's text colour and the label and icon
     * take the background colour. A tick icon with "unfollow" shows while following, and a star
     * with "follow" otherwise. _vo must be non-null.
     */
    private void updateFollowButton() {
        if(_vo.isUserFollowing) {
            _authorFollowText.setText( Translate.translate("author_teaser_unfollow"));
            _authorFollowImage.setImageDrawable(getResources().getDrawable(R.drawable.abo_tick_light));
            _authorFollowImage.setColorFilter(_vo.backgroundColor, PorterDuff.Mode.SRC_IN);
        }
        else {
            _authorFollowText.setText(Translate.translate("author_teaser_follow"));
            _authorFollowImage.setImageDrawable(getResources().getDrawable(R.drawable.abo_star_light));
            _authorFollowImage.setColorFilter(_vo.backgroundColor, PorterDuff.Mode.SRC_IN);
        }
        _authorFollowText.setTextColor(_vo.backgroundColor);
        // The cast relies on the ShapeDrawable set in the constructor. Changing its paint colour
        // recolours the rounded fill.
        ShapeDrawable background = (ShapeDrawable)_authorFollow.getBackground();
        background.getPaint().setColor(_vo.textColor);
    }
    
    private void updateVisibility() {
        // An empty handle or address removes the button with GONE, so it takes no space in the
        // row.
        _authorTwitter.setVisibility(_vo.twitter.length() > 0 ? View.VISIBLE : View.GONE);
        _authorEmail.setVisibility(_vo.email.length() > 0 ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Returns 70dp on mobile and 144dp on tablet or desktop, converted to pixels. The 100dp
     * default survives only for an unrecognised mode, which is also logged.
     */
    private int getAuthorImageSize() {
        int _authorImageSize = DDUtils.dpToPxRounded(100);
        DDUtils.WA_DISPLAY_MODE displayMode = getDisplayMode();
        switch (displayMode) {
            case WA_DISPLAY_MODE_MOBILE:
                _authorImageSize = DDUtils.dpToPxRounded(70);
                break;
            case WA_DISPLAY_MODE_TABLET:
            case WA_DISPLAY_MODE_DESKTOP:
                _authorImageSize = DDUtils.dpToPxRounded(144);
                break;
            default:
                L.e(String.format("ERROR: unsupported display mode: %s", displayMode));   
                break;
        }
        
        return _authorImageSize;
    }    

    
    /**
     * Falls back to mobile when no delegate was given or it has been garbage-collected.
     */
    private DDUtils.WA_DISPLAY_MODE getDisplayMode() {
        WACellTouchDelegate delegate = getDelegate();
        DDUtils.WA_DISPLAY_MODE displayMode = DDUtils.WA_DISPLAY_MODE.WA_DISPLAY_MODE_MOBILE;
        if (delegate != null) displayMode = delegate.getDisplayMode();
        return displayMode;
    }
    
    private WACellTouchDelegate getDelegate() {
        return (weakDelegate != null ? weakDelegate.get() : null);
    }
    
    // -- Events --
    private void onFollow() {
        
        // Without a controller, which happens when the activity is not a DDViewController, tapping
        // follow does nothing.
        if (_controller != null) {
            // Try-out users only get an alert, and logged-out users get the dashboard with a
            // follow prompt. In both cases no request is made.
            if (_controller.isTryOutUser()) {
                DDUtils.makeAlert(_activity, Translate.translate("tryout phase alert"));
            }
            else if (!_controller.isLoggedIn()) {
                WACellTouchDelegate delegate = weakDelegate.get();
                if (delegate != null) {
                    delegate.openDashBoard(Translate.translate("session_fallback_txt_follow"));
                }
            }
            else {
                // The completion block holds the cell only weakly, so a slow request does not keep
                // a recycled view alive.
                final WeakReference<WAFrontSubCellAuthorTeaser> weakSelf = new WeakReference<WAFrontSubCellAuthorTeaser>(this);
                
                final WAVoElementAuthorTeaser followVo = _vo;
                // The flag is flipped before the request, and its new value is what the controller
                // is asked to apply. followVo keeps the toggled object so the callback can revert
                // the same author even if the cell has been rebound since.
                _vo.isUserFollowing = !_vo.isUserFollowing;
                _controller.followAuthor(_vo.isUserFollowing, _vo.authorId, new WAControllerCompletionBlock() {
                    @Override
                    public void run() {
                        // Only a not-authenticated result reverts the flag. Any other outcome
                        // keeps the toggled state.
                        if (customData instanceof WAVoValidateResult && ((WAVoValidateResult)customData).errorCode == WAController.WA_ERROR_CODE_NOT_AUTHENTICATED) {
                            followVo.isUserFollowing = !followVo.isUserFollowing;
                        }
                        WAFrontSubCellAuthorTeaser waFrontSubCellAuthorTeaser = weakSelf.get();
                        
                        // If the cell has been collected, the revert above has still happened.
                        // Only the UI follow-up is skipped.
                        if (waFrontSubCellAuthorTeaser == null) return;
                        
                        // Any other result type, or none, leaves the UI unrefreshed. A cell unset or
                        // rebound meanwhile only tracks the author it followed.
                        if (customData != null && customData instanceof WAVoValidateResult) {
                            WAVoValidateResult result = (WAVoValidateResult)customData;
                            // A not-authenticated result bypasses the identity check, so the login
                            // prompt opens even when the cell now shows another author.
                            if (waFrontSubCellAuthorTeaser._vo == followVo || result.errorCode == WAController.WA_ERROR_CODE_NOT_AUTHENTICATED) {
                                waFrontSubCellAuthorTeaser.onFollowResult(result);
                            } else {
                                WAGoogleAnalytics.trackTagSubscription(followVo.isUserFollowing, followVo.name);
                            }
                        }
                    }
                });
            }
        }
    }
    
    /**
     * Opens the dashboard on an authentication failure. Otherwise it records the subscription
     * change and forces a redraw so the button switches between tick and star.
     */
    private void onFollowResult(WAVoValidateResult validateResult) {
        if (validateResult.errorCode == WAController.WA_ERROR_CODE_NOT_AUTHENTICATED) {
            WACellTouchDelegate delegate = weakDelegate.get();
            if (delegate != null) {
                delegate.openDashBoard(Translate.translate("session_fallback_txt_follow"));
            }
        }
        else {
            WAGoogleAnalytics.trackTagSubscription(_vo.isUserFollowing, _vo.name);
         
            // Without raising the flag, populateView would return at once and the button would
            // keep its old icon and text.
            _needsUpdate = true;
            populateView();   
        }
    }
   
    private void onEmailAuthor() {
        // The address becomes the scheme-specific part of a mailto URI. The chooser uses a
        // translated title so the user can pick a mail app.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts( "mailto", _vo.email, null));
        _activity.startActivity(Intent.createChooser(emailIntent, Translate.translate("share_email")));
    }
    
    
    private void onTwitter() {
        // open the author's twitter profile in the browser
    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("http://twitter.com/%s", _vo.twitter)));
    	// The handle from the value object is formatted into the URL path as it is, without
    	// encoding.
    	getContext().startActivity(browserIntent);
    }
    
    // -- Delegates --
    @Override
    public void onClick(View v) {
        // Dispatches by comparing the clicked view's id with the ids generated in the constructor.
        // Ids that match none of them are ignored.
        int id = v.getId();
        if (id == _authorFollow.getId()) {
            onFollow();
        }
        else if (id == _authorTwitter.getId()) {
            onTwitter();
        }
        else if (id == _authorEmail.getId()) {
            onEmailAuthor();
        }
    }    
}
