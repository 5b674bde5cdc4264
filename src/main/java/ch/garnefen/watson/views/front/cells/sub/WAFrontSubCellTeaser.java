/*
 * Renders one front-page teaser as a stack of overlaid views: a background image, shading layers,
 * text blocks, icon bubbles, badges and an optional pointer arrow. The constructor builds the
 * whole view tree once. setData stores the teaser and the touch delegate and marks the cell dirty.
 * setVoClusterCell applies the size and calls populateView, which rebuilds only while _needsUpdate
 * is set. Remote images, the border image and the live ticker arrive through callbacks that hold
 * weak references and drop any result whose teaser no longer matches the one the cell shows. Taps
 * go through a gesture detector to the delegate's gotoStory.
 */
package ch.garnefen.watson.views.front.cells.sub;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.garnefen.watson.L;
import ch.garnefen.watson.R;
import ch.garnefen.watson.controller.Skin;
import ch.garnefen.watson.controller.WAControllerCompletionBlock;
import ch.garnefen.watson.controller.WAControllerFront;
import ch.garnefen.watson.model.vo.WAVoClusterCell;
import ch.garnefen.watson.model.vo.WAVoCommentHighlighted;
import ch.garnefen.watson.model.vo.WAVoElementTeaser;
import ch.garnefen.watson.model.vo.WAVoTicker;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.SmartImageLoader;
import ch.garnefen.watson.util.SmartImageLoaderHandler;
import ch.garnefen.watson.util.Translate;
import ch.garnefen.watson.views.customViews.WAArrow;
import ch.garnefen.watson.views.customViews.WABadge;
import ch.garnefen.watson.views.customViews.WABadgeList;
import ch.garnefen.watson.views.customViews.WAGradientDrawable;
import ch.garnefen.watson.views.customViews.WARoundedImageView;
import ch.garnefen.watson.views.customViews.WATextView;
import ch.garnefen.watson.views.customViews.WATitleTextView;
import ch.garnefen.watson.views.front.cells.WACellTouchDelegate;
import ch.garnefen.watson.views.front.cells.WAFrontCell;
import ch.garnefen.watson.views.front.cells.sub.comments.WAFrontCommentsList;
import ch.garnefen.watson.views.front.cells.sub.teaser.WAViewTeaserBubbles;
import ch.garnefen.watson.views.front.cells.sub.ticker.WAFrontTicker;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Only a Context-taking constructor exists, so the view cannot be inflated from XML; the
 * annotation silences the lint warning about the missing standard constructors.
 */
@SuppressLint("ViewConstructor")
public class WAFrontSubCellTeaser extends RelativeLayout implements WAFrontCell.WAICell{





	/**
	 * Held weakly so the cell does not keep the delegate alive. It is null until the first
	 * setData, and get() returns null once the delegate is collected, so every use goes through
	 * getDelegate with a null check.
	 */
	private WeakReference<WACellTouchDelegate> weakDelegate;

	/**
	 * Compared by identity in setData to decide whether a redraw is needed. unsetData clears it.
	 * The async image handlers compare fields of the teaser they captured against this field to
	 * detect that the cell has moved on.
	 */
	private WAVoElementTeaser _vo;
	/**
	 * Only read in setVoClusterCell, to detect that a different cluster cell was passed.
	 */
	private WAVoClusterCell _cell;
	/**
	 * Parent of every content view except _arrow and _bgBorder. Its margins, set in populateView,
	 * open a frame around the content in which this view's own background colour shows as a
	 * border.
	 */
	private RelativeLayout _contentHolder;

	private SmartImageLoader smartImageLoader;
	/**
	 * _bgBorder is created lazily and only for WBridge elements. It is inserted at index 0 of this
	 * view so it draws behind _contentHolder, and it is removed again for other teasers.
	 */
	private ImageView _bg, _bgBorder;
	private ImageView _innerShadowView;
	private View _gradientView;
	private View _solidColorView;
    private ImageView _slipperArrow;
	private WAFrontCommentsList _highlightedComments;
	private WAFrontTicker _ticker;
	private TextView _lead, _author;
	private WATitleTextView _title, _upperTitle;
	private RelativeLayout _iconHolder;
	private ImageView _teaserIcon;
	private WAViewTeaserBubbles _teaserStateIcons;
	private WATextView _sharesBubble;
	private ImageView _sharesBubbleIcon;
	private ImageView _commentsBubbleIcon;
	private WATextView _commentsBubble;
	private WABadgeList _badgeContainer;

	/**
	 * Added to this view rather than to _contentHolder so translations can push it past the cell's
	 * edge; setClipChildren(false) keeps it from being clipped.
	 */
	private WAArrow _arrow;
	/**
	 * Pixel values are converted from dp once per instance at field initialisation.
	 */
	private final int leadPaddingHorizontal = DDUtils.dpToPxRounded(15);
	private final int paddingHorizontal = DDUtils.dpToPxRounded(10);
	private final int paddingVertical = DDUtils.dpToPxRounded(10);
	private final int shadowRadius = DDUtils.dpToPxRounded(9);
	/**
	 * Frame width used for WBridge ad elements; borderWithPromotion below is the narrower frame
	 * for framed teasers.
	 */
	private final int borderWithWBridge = DDUtils.dpToPxRounded(14);
	private final int borderWithPromotion = DDUtils.dpToPxRounded(8);

	/**
	 * Half the arrow's side length: the arrow is a size*2 square, and the translation maths in
	 * setArrowToTop and setArrowToLeft use size to centre it.
	 */
	private final int size = DDUtils.dpToPxRounded(30);

	/**
	 * Last width and height given to setVoClusterCell. They are used both to detect a size change
	 * and to centre the arrow along the cell's edge.
	 */
	private int _width = 0;
	private int _height = 0;
	private WARoundedImageView _authorImage;
	private ImageView _topCornerBadge;

	/**
	 * Starts true so the first populateView always builds the content.
	 */
	private boolean _needsUpdate = true;
	/**
	 * Copied from the delegate in populateView and stays null if no delegate was ever available.
	 * In that case doMeasuring's comparison with MOBILE fails and the arrow takes the left-side
	 * branch.
	 */
	private DDUtils.WA_DISPLAY_MODE _displayMode;

	/**
	 * Tighter line-spacing multiplier applied to titles of theme clusters; other teasers use 1.2.
	 */
	private static final float LINE_HEIGHT_FACTOR = 0.8f;
	private static final int lineHeight = 5;


	private TextView _wBridgeLabel;

	private GestureDetectorCompat mDetector;

    public WAVoElementTeaser getVo()
	{
		return _vo;
	}

	/**
	 * The cast selects the Context overload, so both constructors build the same tree.
	 */
	public WAFrontSubCellTeaser(Activity activity) {
		this((Context) activity);
	}


    /**
     * Builds the tree in drawing order, so each later addView draws above the earlier ones. Text
     * and icon views are chained bottom-up through ABOVE rules: slipper arrow, comments, ticker,
     * lead, author, title, upper title, icon holder. Every view gets a generated id because those
     * RelativeLayout rules refer to sibling ids.
     */
    public WAFrontSubCellTeaser(final Context activity) {
		super(activity);

        smartImageLoader = SmartImageLoader.getSharedInstance(activity);

		LayoutParams lp;

		{
			lp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);

			_contentHolder = new RelativeLayout(activity);
            _contentHolder.setId(DDUtils.generateViewId());
			_contentHolder.setLayoutParams(lp);
			addView(_contentHolder);
		}
		{
			lp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);

			_bg = new ImageView(activity);
            _bg.setId(DDUtils.generateViewId());
			_bg.setLayoutParams(lp);
			// CENTER_CROP fills the whole cell with the background image, cutting off whatever
			// overflows instead of letting it leave empty bands.
			_bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
			_contentHolder.addView(_bg);
		}

		{
			lp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);

			_innerShadowView = new ImageView(activity);
            _innerShadowView.setId(DDUtils.generateViewId());
			_innerShadowView.setImageResource(R.drawable.front_innershadow);
			_innerShadowView.setLayoutParams(lp);
			// FIT_XY stretches the shadow drawable to the cell's exact size regardless of its
			// aspect ratio.
			_innerShadowView.setScaleType(ImageView.ScaleType.FIT_XY);
			_contentHolder.addView(_innerShadowView);
		}

		{
			// gradient view
			int height = DDUtils.dpToPxRounded(45);
			lp = new LayoutParams(LayoutParams.MATCH_PARENT,height);
			_gradientView = new View(activity);
            _gradientView.setId(DDUtils.generateViewId());
			_gradientView.setLayoutParams(lp);
			WAGradientDrawable gradientDrawable = new WAGradientDrawable();
			gradientDrawable.setLinearGradient(new int[]{0x00000000,0x4C000000},new float[]{0,1});
			_gradientView.setBackgroundDrawable(gradientDrawable);

			_contentHolder.addView(_gradientView);

			// solid color view
			lp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
			// With MATCH_PARENT height plus BELOW and ALIGN_PARENT_BOTTOM, the solid view fills
			// exactly the space between the gradient's bottom edge and the cell's bottom.
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.addRule(RelativeLayout.BELOW,_gradientView.getId());

			_solidColorView = new View(activity);
            _solidColorView.setId(DDUtils.generateViewId());
			_solidColorView.setLayoutParams(lp);
			_solidColorView.setBackgroundColor(0x4C000000);

			_contentHolder.addView(_solidColorView);
		}

		{
			int height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,height);
            params.setMargins(0, 0, 0, 0);
			// Bottom anchor of the whole ABOVE chain; setDataOnSlipper collapses it to zero height
			// when no flipper arrow is shown.
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			_slipperArrow = new ImageView(activity);
            _slipperArrow.setId(DDUtils.generateViewId());
            _slipperArrow.setPadding(0, 0, 0, DDUtils.dpToPxRounded(4));
            _contentHolder.addView(_slipperArrow, params);
		}

		{
			lp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ABOVE,_slipperArrow.getId());

			_highlightedComments = new WAFrontCommentsList(activity);
            _highlightedComments.setId(DDUtils.generateViewId());
			_highlightedComments.setLayoutParams(lp);
			_highlightedComments.setBackgroundColor(Color.TRANSPARENT);
			_contentHolder.addView(_highlightedComments);
		}

		{
			lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ABOVE, _highlightedComments.getId());

			_ticker = new WAFrontTicker(activity);
            _ticker.setId(DDUtils.generateViewId());
			_ticker.setLayoutParams(lp);
			_contentHolder.addView(_ticker);
		}

		// lead
		{
			lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ABOVE, _ticker.getId());

			_lead = new TextView(activity);
            _lead.setId(DDUtils.generateViewId());
			_lead.setLayoutParams(lp);
			_lead.setLineSpacing(0, 1.1f);
			_lead.setBackgroundColor(Color.TRANSPARENT);
			_lead.setTypeface(Skin.FontOpenSans());
			// Lead has wider side padding than the other texts and a double bottom padding, which
			// is 20dp, below it.
			_lead.setPadding(leadPaddingHorizontal, 0, leadPaddingHorizontal, paddingVertical* 2);

			_contentHolder.addView(_lead);
		}

		{
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// WRAP_CONTENT width together with ALIGN_PARENT_LEFT keeps the author line only as
			// wide as its text, pinned to the left.
			lp.addRule(RelativeLayout.ABOVE, _lead.getId());
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

			_author = new TextView(activity);
            _author.setId(DDUtils.generateViewId());
			_author.setLayoutParams(lp);
			_author.setBackgroundColor(Color.TRANSPARENT);
			_author.setTextColor(Color.WHITE);
			_author.setTypeface(Skin.FontOpenSansBold());

			_author.setPadding(paddingHorizontal, 0, paddingHorizontal, paddingVertical);

			_contentHolder.addView(_author);
		}

		{
			lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ABOVE, _author.getId());

			_title = new WATitleTextView(activity);
            _title.setId(DDUtils.generateViewId());
			_title.setLayoutParams(lp);
			_contentHolder.addView(_title);
		}

		{
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ABOVE,_title.getId());
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

			_upperTitle = new WATitleTextView(activity);
			_upperTitle.setId(DDUtils.generateViewId());
			_upperTitle.setLayoutParams(lp);
			_upperTitle.setTypeface(Skin.FontOpenSansBold());


			_contentHolder.addView(_upperTitle);
		}

		{
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Icon column sits above the upper title with a left margin. The author image later
			// uses RIGHT_OF on it, so its width shifts the photo sideways.
			lp.setMargins(paddingHorizontal, 0, 0, 0);
			lp.addRule(RelativeLayout.ABOVE,_upperTitle.getId());
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

			_iconHolder = new RelativeLayout(activity);
			_iconHolder.setId(DDUtils.generateViewId());

			_iconHolder.setLayoutParams(lp);

			_contentHolder.addView(_iconHolder);
		}

		// _teaserIcon
		{
			// Inside the icon holder the items stack upward from the bottom: teaser icon, state
			// icons, shares bubble, comments icon, comments bubble.
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			_teaserIcon = new ImageView(activity);
            _teaserIcon.setId(DDUtils.generateViewId());
			_teaserIcon.setLayoutParams(lp);
			_teaserIcon.setVisibility(View.INVISIBLE);
			_teaserIcon.setPadding(0, 0, 0, paddingVertical);

			_iconHolder.addView(_teaserIcon);
		}

		// teaser state icons
		{
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ABOVE, _teaserIcon.getId());


			_teaserStateIcons = new WAViewTeaserBubbles(activity, paddingHorizontal);
            _teaserStateIcons.setId(DDUtils.generateViewId());
			_teaserStateIcons.setLayoutParams(lp);
			_teaserStateIcons.setHidden(true);
			_iconHolder.addView(_teaserStateIcons);
		}

		int badgeHeight = DDUtils.dpToPxRounded(20);
		{
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, badgeHeight);
			lp.setMargins(0, 0, 0, paddingHorizontal);
			lp.addRule(RelativeLayout.ABOVE, _teaserStateIcons.getId());

			_sharesBubble = new WATextView(activity);
            _sharesBubble.setId(DDUtils.generateViewId());
			_sharesBubble.setLayoutParams(lp);
			_sharesBubble.setBackgroundColor(0xCC000000);
			_sharesBubble.setCornerRadius(DDUtils.dpToPxRounded(2));
			_sharesBubble.setLines(1);
			_sharesBubble.setTextColor(Color.WHITE);
			_sharesBubble.setTypeface(Skin.FontOpenSansBold());
			_sharesBubble.setGravity(Gravity.CENTER);
			// The 20dp right padding leaves room inside the bubble for _sharesBubbleIcon, which is
			// 20dp square and aligned to the bubble's right and top edges so it overlays that
			// padding.
			_sharesBubble.setPadding(DDUtils.dpToPxRounded(8), 0, DDUtils.dpToPxRounded(20), 0);
			_sharesBubble.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);

			_iconHolder.addView(_sharesBubble);
		}

		{
			lp = new LayoutParams(DDUtils.dpToPxRounded(20), DDUtils.dpToPxRounded(20));
            lp.addRule(RelativeLayout.ALIGN_RIGHT, _sharesBubble.getId());
            lp.addRule(RelativeLayout.ALIGN_TOP, _sharesBubble.getId());

			_sharesBubbleIcon = new ImageView(activity);
            _sharesBubbleIcon.setId(DDUtils.generateViewId());
			_sharesBubbleIcon.setLayoutParams(lp);
			_sharesBubbleIcon.setPadding(DDUtils.dpToPxRounded(4), DDUtils.dpToPxRounded(4), DDUtils.dpToPxRounded(4), DDUtils.dpToPxRounded(4));
			_sharesBubbleIcon.setImageResource(R.drawable.icon_shares_tiny);
			_iconHolder.addView(_sharesBubbleIcon);
		}

		{
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ABOVE, _sharesBubble.getId());

			_commentsBubbleIcon = new ImageView(activity);
            _commentsBubbleIcon.setId(DDUtils.generateViewId());
			_commentsBubbleIcon.setLayoutParams(lp);
			// Placed between the shares bubble and the comments bubble, so it draws directly under
			// the comments bubble.
			_commentsBubbleIcon.setImageResource(R.drawable.bubble_spickel);
			_iconHolder.addView(_commentsBubbleIcon);
		}

		{
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, badgeHeight);
			lp.addRule(RelativeLayout.ABOVE, _commentsBubbleIcon.getId());

			_commentsBubble = new WATextView(activity);
            _commentsBubble.setId(DDUtils.generateViewId());
			_commentsBubble.setLayoutParams(lp);
			_commentsBubble.setBackgroundColor(0xCC000000);
			_commentsBubble.setCornerRadius(DDUtils.dpToPxRounded(7));
			_commentsBubble.setTextColor(Color.WHITE);
			_commentsBubble.setTypeface(Skin.FontOpenSansBold());
			_commentsBubble.setGravity(Gravity.CENTER);
			_commentsBubble.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);

			_iconHolder.addView(_commentsBubble);
		}

		// badge container
		{
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Each margin is reduced by WABadge.SHADOW_RADIUS so badge shadows can extend past the
			// visible edge while the badge body still lands paddingVertical from the top and
			// paddingHorizontal from the right.
			lp.setMargins(-WABadge.SHADOW_RADIUS, paddingVertical -WABadge.SHADOW_RADIUS, paddingHorizontal -WABadge.SHADOW_RADIUS, -WABadge.SHADOW_RADIUS);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			_badgeContainer = new WABadgeList(activity);
            _badgeContainer.setId(DDUtils.generateViewId());
			_badgeContainer.setLayoutParams(lp);

			_contentHolder.addView(_badgeContainer);
		}

		{
			// The square is size*2 on each side, which is 60dp. It has no layout rules; its
			// position comes entirely from translation in doMeasuring.
			lp = new LayoutParams(size * 2, size * 2);
			_arrow = new WAArrow(activity);
            _arrow.setId(DDUtils.generateViewId());
			_arrow.setLayoutParams(lp);
			addView(_arrow);
		}

		{
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Negative margins of shadowRadius let the shadow spill outside the slot. The bottom
			// margin paddingVertical - shadowRadius leaves the visible photo paddingVertical above
			// the upper title.
			lp.setMargins(-shadowRadius,-shadowRadius,-shadowRadius,paddingVertical -shadowRadius);
			lp.addRule(RelativeLayout.ABOVE, _upperTitle.getId());
			lp.addRule(RelativeLayout.RIGHT_OF, _iconHolder.getId());
			_authorImage = new WARoundedImageView(activity);
            _authorImage.setId(DDUtils.generateViewId());
			_authorImage.setLayoutParams(lp);
			_authorImage.setBackgroundColor(0xFF999999);
			_authorImage.setShadow(shadowRadius, DDUtils.dpToPx(2), DDUtils.dpToPx(2), 0x33000000);
			_contentHolder.addView(_authorImage);
		}
		{
			// This local size shadows the field of the same name. The badge is a 120dp square with
			// no rules, so it sits at the content holder's top-left corner, and FIT_START keeps
			// the image at that corner.
			int size = DDUtils.dpToPxRounded(120);
			lp = new LayoutParams(size, size);
			_topCornerBadge = new ImageView(activity);
            _topCornerBadge.setId(DDUtils.generateViewId());
			_topCornerBadge.setLayoutParams(lp);
            _topCornerBadge.setScaleType(ImageView.ScaleType.FIT_START);
            _contentHolder.addView(_topCornerBadge);
		}
		// Lets the arrow draw after it has been translated outside this view's bounds instead of
		// being cut off.
		setClipChildren(false);

		// onDown returns true so the detector claims the gesture and keeps receiving the rest of
		// the touch stream. Without that, onSingleTapConfirmed would never fire. That callback
		// waits until a double tap has been ruled out before opening the story.
		mDetector = new GestureDetectorCompat(activity, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				gotoStory();
				return true;
			}
			@Override
			public boolean onDown(MotionEvent event) {
				return true;
			}
		});
	}

	/**
	 * Passes the current teaser, which is null after unsetData. The call is skipped when the
	 * delegate is gone.
	 */
	public void gotoStory() {
		WACellTouchDelegate delegate = getDelegate();
		if (delegate != null) {
			delegate.gotoStory(this._vo);
		}
	}

	/**
	 * Null or non-teaser data leaves _vo unchanged, but the delegate is still replaced. A
	 * different teaser object marks the cell dirty and clears the old background so it does not
	 * show while the new one loads. Nothing is redrawn here; the rebuild happens on the next
	 * setVoClusterCell.
	 */
	@Override
    public void setData(Object data, WACellTouchDelegate ntouchDelegate) {
		if((data != null) && ((data instanceof WAVoElementTeaser))){
			if (data != _vo) {
				_vo = (WAVoElementTeaser) data;
				this._needsUpdate = true;
                _bg.setImageBitmap(null);
            }
		}
        weakDelegate = new WeakReference<WACellTouchDelegate>(ntouchDelegate);
	}

	@Override
    public boolean onTouchEvent(MotionEvent event) {
		// Every touch goes to the gesture detector, and its result tells the framework whether the
		// event was consumed.
		return mDetector.onTouchEvent(event);
	}
	/**
	 * Frees bitmaps and badges and stops the bubble animation. Because _vo becomes null, the next
	 * setData with any teaser, even the same object as before, counts as a change and triggers a
	 * full rebuild.
	 */
	@Override
    public void unsetData(){
        this._vo = null;
        if (_bg != null) {
            _bg.setImageBitmap(null);
        }
        if (_bgBorder != null) {
            _bgBorder.setImageBitmap(null);
        }
        if (_badgeContainer != null) {
            _badgeContainer.removeAllViews();
        }
        if (_authorImage != null) {
            _authorImage.setImageBitmap(null);
        }
        if (_topCornerBadge != null) {
            _topCornerBadge.setImageBitmap(null);
        }
        if (_teaserStateIcons != null) {
            _teaserStateIcons.stopAnimation();
        }
        if (_teaserIcon != null) {
            _teaserIcon.setImageBitmap(null);
        }
    }
    /**
     * Shows the bitmap with a 500ms linear fade-in from fully transparent.
     */
    private void setImage(Bitmap image){
        _bg.setImageBitmap(image);
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(500);
        _bg.startAnimation(anim);

    }

    /**
     * Shows the list, but only passes the comments on when there is at least one; an empty list
     * leaves the comments view's content untouched.
     */
    private void setHighlightedComments(List<WAVoCommentHighlighted> comments) {
		_highlightedComments.setVisibility(View.VISIBLE);
		if(comments.size()>0){
			_highlightedComments.setComments(comments, getDelegate());
		}
	}

	/**
	 * Writes the size into the existing layout params, so the view must already have layout params
	 * at this point. populateView is always called but only does work when dirty. For example, the
	 * same cell at the same 320x200 size rebuilds only if setData marked a new teaser.
	 */
	@Override
    public void setVoClusterCell(WAVoClusterCell data, int width, int height){
        getLayoutParams().width = width;
        getLayoutParams().height = height;
        if ((data != _cell) || (width != this._width) || (height != this._height)) {
            _needsUpdate = true;
            _cell = data;

            _width = width;
            _height = height;
        }
        this.populateView();
    }

    /**
     * The flag is cleared before the work starts, so a later call with nothing changed returns
     * immediately.
     */
    private void populateView() {
        if (_needsUpdate) {
            _needsUpdate = false;
            WACellTouchDelegate delegate = getDelegate();

            if (delegate != null) {
                _displayMode = delegate.getDisplayMode();
            }
            // Stopped first so the bubbles never animate with stale data; it is restarted near the
            // end only when the bubbles are visible.
            _teaserStateIcons.stopAnimation();
            if (this._vo != null) {
                // The image and ticker callbacks capture only these weak references, so a pending
                // load does not keep the cell or the teaser alive. Each handler checks that the
                // captured teaser's URL still equals the current teaser's URL before applying a
                // result, so results for an earlier teaser are dropped. The catch blocks absorb
                // the exceptions raised when a reference has been cleared or _vo is null.
                final WeakReference<WAFrontSubCellTeaser> weakReference = new WeakReference<>(this);
                final WeakReference<WAVoElementTeaser> weakVo = new WeakReference<>(this._vo);
                Context context = this.getContext();
                assert context != null;
                // Margins are changed in place on this object and applied again with
                // setLayoutParams further down.
                LayoutParams lpch = (LayoutParams) _contentHolder.getLayoutParams();
                assert lpch != null;
                // WBridge ads get a 14dp frame coloured with borderColor, a visible arrow in the
                // same colour, an optional border image behind the content, and a text label. The
                // label has no layout rules, so it sits at the content holder's top-left.
                if (_vo.isWBridgeAdElement()) {
                    lpch.setMargins(borderWithWBridge, borderWithWBridge, borderWithWBridge, borderWithWBridge);
                    setBackgroundColor(this._vo.borderColor);
                    _arrow.setColor(this._vo.borderColor);
                    _arrow.setVisibility(View.VISIBLE);

                    if (_bgBorder == null) {
                        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

                        _bgBorder = new ImageView(context);
                        _bgBorder.setId(DDUtils.generateViewId());
                        _bgBorder.setLayoutParams(lp);
                        _bgBorder.setScaleType(ImageView.ScaleType.FIT_XY);
                        addView(_bgBorder, 0);
                    }
                    if (_wBridgeLabel == null) {
                        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

                        _wBridgeLabel = new TextView(context);
                        _wBridgeLabel.setId(DDUtils.generateViewId());
                        _wBridgeLabel.setLayoutParams(lp);
                        _wBridgeLabel.setLines(1);
                        _wBridgeLabel.setPadding(DDUtils.dpToPxRounded(10), DDUtils.dpToPxRounded(5),
                                DDUtils.dpToPxRounded(10), DDUtils.dpToPxRounded(5));
                        _wBridgeLabel.setTypeface(Skin.FontGudea());
                        _wBridgeLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
                        _wBridgeLabel.setTextColor(Color.WHITE);
                        _wBridgeLabel.setBackgroundColor(0xCC222222);

                        _contentHolder.addView(_wBridgeLabel);
                    }

                    _wBridgeLabel.setText(this._vo.borderText);


                    // Kept hidden until the border image has loaded, so the frame shows only the
                    // plain colour in the meantime.
                    _bgBorder.setVisibility(View.INVISIBLE);
                    if (DDUtils.hasContent(this._vo.borderPng)) {
                        SmartImageLoader sil = smartImageLoader;
                        sil.getImageBitmap(DDUtils.createUrlRelativeToBaseUrl(this._vo.borderPng), null, new SmartImageLoaderHandler() {
                            public void run() {
                                WAFrontSubCellTeaser subCellTeaser = weakReference.get();
                                WAVoElementTeaser voElementTeaser = weakVo.get();
                                try {
                                    if (voElementTeaser.borderPng.equals(subCellTeaser._vo.borderPng)) {
                                        subCellTeaser._bgBorder.setImageBitmap(bitmap);
                                        subCellTeaser._bgBorder.requestLayout();
                                        subCellTeaser._bgBorder.setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception e) {
                                }
                            }
                        });
                    }
                } else {
                    // Framed teasers get an 8dp frame in the title background colour. Unframed
                    // teasers get no frame, and this view takes the teaser's background colour.
                    if (_vo.framed) {
                        lpch.setMargins(borderWithPromotion, borderWithPromotion, borderWithPromotion, borderWithPromotion);
                        setBackgroundColor(this._vo.titleBackgroundColor);
                    } else {
                        lpch.setMargins(0, 0, 0, 0);
                        setBackgroundColor(this._vo.backgroundColor);
                    }
                    _arrow.setColor(this._vo.backgroundColor);


                    if (_vo.isThemeClusterWithArrow()) {
                        _arrow.setVisibility(View.VISIBLE);
                    } else {
                        _arrow.setVisibility(View.INVISIBLE);
                    }
                    // The WBridge-only views are removed and set to null when the cell switches to
                    // another kind of teaser, so they are built fresh if a WBridge element
                    // returns.
                    if (_bgBorder != null) {
                        removeView(_bgBorder);
                        _bgBorder = null;
                    }
                    if (_wBridgeLabel != null) {
                        _contentHolder.removeView(_wBridgeLabel);
                        _wBridgeLabel = null;
                    }
                }
                _contentHolder.setLayoutParams(lpch);


                // Unused sections are collapsed to height 0 instead of being removed, so the next
                // view's ABOVE rule still has its anchor and simply moves down.
                int hcHeight;
                _highlightedComments.setVisibility(View.INVISIBLE);
                if (_vo.frontHighlightedCommentsVisible(_displayMode)) {
                    setHighlightedComments(_vo.highlightedComments);
                    hcHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    _highlightedComments.setVisibility(View.INVISIBLE);
                    hcHeight = 0;
                }

                LayoutParams hcLp = (LayoutParams) _highlightedComments.getLayoutParams();
                hcLp.height = hcHeight;
                _highlightedComments.requestLayout();

                int tickerHeight;
                _ticker.setVisibility(View.INVISIBLE);
                // A ticker already held by the teaser is shown at once. Otherwise a positive id
                // triggers a fetch, and the callback applies the result only if the block's
                // customData is still the cell's current teaser. The height becomes WRAP_CONTENT
                // even while the fetch is pending, but the ticker stays invisible until
                // populateTicker shows it.
                if (_vo.frontLiveTickerIsVisibleForDisplayMode(_displayMode)) {
                    if (_vo.liveTickerVo != null) {
                        populateTicker(_vo.liveTickerVo);
                    } else if (_vo.liveTickerId > 0) {
                        WAControllerFront.getLiveTickerById(_vo.liveTickerId, _vo, new WAControllerCompletionBlock() {
                            public void run() {
                                WAFrontSubCellTeaser subCellTeaser = weakReference.get();
                                if ((subCellTeaser != null) && (customData == subCellTeaser.getVo())) {
                                    if (result instanceof WAVoTicker) {
                                        populateTicker((WAVoTicker) result);
                                    }
                                }
                            }
                        });
                    }
                    tickerHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    tickerHeight = 0;
                }
                LayoutParams ltp = (LayoutParams) _ticker.getLayoutParams();
                ltp.height = tickerHeight;
                _ticker.requestLayout();

                // set lead text size
                _lead.setTextSize(TypedValue.COMPLEX_UNIT_DIP, _vo.getLeadFontSize(_displayMode) * 1.0f);

                // set author text size
                _author.setTextSize(TypedValue.COMPLEX_UNIT_DIP, _vo.getAuthorFontSize(_displayMode) * 1.0f);

                // set title text size
                float titleFontSize = _vo.getTitleFontSize(_displayMode) * 1.0f;
                if (_vo.isItalic()) {
                    _title.setTypeface(Skin.FontOpenSansBoldItalic());
                } else {
                    _title.setTypeface(Skin.FontOpenSansBold());
                }

                _title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleFontSize);

                // lead
                int textHeight;
                if (_vo.frontLeadIsVisible()) {
                    _lead.setVisibility(View.VISIBLE);
                    _lead.setTextColor(_vo.leadColor);
                    _lead.setBackgroundColor(Color.TRANSPARENT);
                    _lead.setText(DDUtils.cleanContent(_vo.lead));
                    textHeight = LayoutParams.WRAP_CONTENT;
                } else {
                    _lead.setVisibility(View.INVISIBLE);
                    textHeight = 0;
                }
                LayoutParams lp = (LayoutParams) _lead.getLayoutParams();
                lp.height = textHeight;
                _lead.requestLayout();

                // author
                int leadVisible;
                int titlePaddingBottom;
                // With the author shown, the title's bottom padding is derived from 15% of the
                // author text size; otherwise it is the fixed paddingVertical.
                if (_vo.frontAuthorIsVisible()) {
                    _author.setVisibility(View.VISIBLE);
                    leadVisible = RelativeLayout.LayoutParams.WRAP_CONTENT;
                    titlePaddingBottom = DDUtils.dpToPxRounded(_author.getTextSize() * 0.15f);
                } else {
                    _author.setVisibility(View.INVISIBLE);
                    leadVisible = 0;
                    titlePaddingBottom = paddingVertical;
                }
                LayoutParams autLp = (LayoutParams) _author.getLayoutParams();
                autLp.height = leadVisible;
                // The text is built even when the author line is hidden, so the teaser's author
                // field must not be null.
                _author.setText(DDUtils.cleanContent( Translate.translate("written_by") + " " + _vo.author.toLowerCase()));
                _author.requestLayout();

                LayoutParams lpt = (LayoutParams) _title.getLayoutParams();

                _title.setTextColor(_vo.titleColor);
                _title.setText(_vo.title);
                // Tiny 6er clusters let the title fill the remaining height and cut it after three
                // lines with an ellipsis. Other teasers get unlimited lines and a wrapped height.
                if (_vo.isTiny6erCluster()) {
                    _title.setPadding(paddingHorizontal, 0, paddingHorizontal, 0);
                    _title.setEllipsize(TextUtils.TruncateAt.END);
                    _title.setMaxLines(3);

                    lpt.rightMargin = 0;
                    lpt.height = LayoutParams.MATCH_PARENT;
                } else {
                    _title.setPadding(paddingHorizontal, 0, paddingHorizontal, titlePaddingBottom);
                    _title.setEllipsize(null);
                    _title.setMaxLines(Integer.MAX_VALUE);
                    lpt.height = LayoutParams.WRAP_CONTENT;
                    lpt.rightMargin = 0;
                }


                LayoutParams gradientLayout = (LayoutParams) _gradientView.getLayoutParams();
                // Puts the gradient strip just above the title. The solid view, anchored below the
                // strip, then darkens the area from the title down to the bottom.
                gradientLayout.addRule(RelativeLayout.ABOVE, _title.getId());
                if (_vo.frontUpperTitleIsVisible()) {
                    LayoutParams lpUpperTitle = (LayoutParams) _upperTitle.getLayoutParams();
                    lpUpperTitle.width = LayoutParams.WRAP_CONTENT;
                    lpUpperTitle.height = LayoutParams.WRAP_CONTENT;
                    lpUpperTitle.rightMargin = 0;
                    _upperTitle.setLayoutParams(lpUpperTitle);

                    _upperTitle.setTextColor(_vo.upperTitleColor);
                    _upperTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, _vo.getUpperTitleFontSize(_displayMode) * 1.0f);
                    // A hidden upper title is collapsed to height 0 so the icon holder and author
                    // image, which are anchored above it, move down to the title.
                    _upperTitle.setText(_vo.upperTitle.toUpperCase());
                    _upperTitle.setVisibility(View.VISIBLE);

                } else {
                    LayoutParams lpUpperTitle = (LayoutParams) _upperTitle.getLayoutParams();
                    lpUpperTitle.width = LayoutParams.WRAP_CONTENT;
                    lpUpperTitle.height = 0;
                    _upperTitle.setLayoutParams(lpUpperTitle);
                    _upperTitle.setVisibility(View.INVISIBLE);
                }
                // Theme clusters drop all shading layers and highlighting and use the tighter line
                // factor. Their upper-title bottom padding is 20% of the title text size, so a
                // 20px title gives 4px.
                if (_vo.isThemeCluster()) {
                    _gradientView.setVisibility(View.INVISIBLE);
                    _solidColorView.setVisibility(View.INVISIBLE);
                    _innerShadowView.setVisibility(View.INVISIBLE);

                    _title.disableHighlighting();
                    _title.setLineSpacing(0, LINE_HEIGHT_FACTOR);

                    if (_upperTitle.getVisibility() == View.VISIBLE) {
                        _upperTitle.disableHighlighting();
                        _upperTitle.setPadding(paddingHorizontal, 0, paddingHorizontal, (int) (_title.getTextSize() * 0.2f));
                    }
                } else {
                    _gradientView.setVisibility(View.VISIBLE);
                    _solidColorView.setVisibility(View.VISIBLE);
                    _innerShadowView.setVisibility(View.VISIBLE);
                    _title.setHighlightColor(_vo.titleBackgroundColor);
                    _title.setLineSpacing(0, 1.2f);

                    if (_upperTitle.getVisibility() == View.VISIBLE) {
                        _upperTitle.setHighlightColor(_vo.upperTitleBackgroundColor);
                        _upperTitle.setPadding(paddingHorizontal, 0, paddingHorizontal, _title.getLineSpacing());
                    }
                }


                _upperTitle.requestLayout();
                _title.requestLayout();


                // author image
                _contentHolder.setBackgroundColor(_vo.backgroundColor);
                _authorImage.setVisibility(View.INVISIBLE);
                // The slot is the photo size plus the shadow on both sides. On mobile that is 47dp
                // + 2 * 9dp = 65dp, and 59dp + 18dp = 77dp on tablet or desktop. The photo stays
                // invisible until its bitmap arrives.
                if (_vo.frontAuthorPhotoIsVisible()) {
                    LayoutParams authorLp = (LayoutParams) this._authorImage.getLayoutParams();
                    int authorImageSize = getAuthorImageSize();
                    authorLp.width = shadowRadius * 2 + authorImageSize;
                    authorLp.height = shadowRadius * 2 + authorImageSize;

                    SmartImageLoader sil = smartImageLoader;
                    sil.getImageBitmap(DDUtils.createUrlRelativeToBaseUrl(_vo.authorPhoto), null, new SmartImageLoaderHandler() {
                        public void run() {
                            WAFrontSubCellTeaser subCellTeaser = weakReference.get();
                            WAVoElementTeaser voElementTeaser = weakVo.get();
                            try {
                                if (voElementTeaser.authorPhoto.equals(subCellTeaser._vo.authorPhoto)) {
                                    subCellTeaser._authorImage.setImageBitmap(bitmap);
                                    subCellTeaser._authorImage.requestLayout();
                                    subCellTeaser._authorImage.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                }

                // icons
                int iconSize = getLeftIconsMinWidth();
                _teaserIcon.setVisibility(View.INVISIBLE);
                LayoutParams teaserIconLp = (LayoutParams) _teaserIcon.getLayoutParams();
                if (DDUtils.hasContent(_vo.teaserIconPath) && !_vo.isThemeCluster()) {
                    teaserIconLp.height = paddingVertical + iconSize;
                    teaserIconLp.width = iconSize;

                    SmartImageLoader sil = smartImageLoader;
                    sil.getImageBitmap(DDUtils.createUrlRelativeToBaseUrl(_vo.teaserIconPath), null, new SmartImageLoaderHandler() {
                        public void run() {
                            WAFrontSubCellTeaser subCellTeaser = weakReference.get();
                            WAVoElementTeaser voElementTeaser = weakVo.get();
                            try {
                                if (voElementTeaser.teaserIconPath.equals(subCellTeaser._vo.teaserIconPath)) {
                                    subCellTeaser._teaserIcon.setImageBitmap(bitmap);
                                    subCellTeaser._teaserIcon.requestLayout();
                                    subCellTeaser._teaserIcon.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                } else {
                    // Collapsed to zero size with no margins so the icons above it drop to the
                    // bottom of the holder.
                    _teaserIcon.setVisibility(View.INVISIBLE);
                    teaserIconLp.height = 0;
                    teaserIconLp.width = 0;
                    teaserIconLp.setMargins(0, 0, 0, 0);
                }
                _teaserIcon.requestLayout();

                // top corner badge
                _topCornerBadge.setVisibility(View.INVISIBLE);
                // No layout change is needed because the badge has a fixed 120dp slot; only its
                // visibility waits for the download.
                if (DDUtils.hasContent(_vo.topCornerBadge)) {
                    SmartImageLoader sil = smartImageLoader;
                    sil.getImageBitmap(DDUtils.createUrlRelativeToBaseUrl(_vo.topCornerBadge), null, new SmartImageLoaderHandler() {
                        public void run() {
                            WAFrontSubCellTeaser subCellTeaser = weakReference.get();
                            WAVoElementTeaser voElementTeaser = weakVo.get();
                            try {
                                if (subCellTeaser._vo.topCornerBadge.equals(voElementTeaser.topCornerBadge)) {
                                    subCellTeaser._topCornerBadge.setImageBitmap(bitmap);
                                    subCellTeaser._topCornerBadge.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                }

                // teaser state icons
                _teaserStateIcons.setBubbles(_vo.teaserIcons);
                // Hidden bubbles are never animated; unsetData and the next populateView stop the
                // animation again.
                _teaserStateIcons.setHidden(!_vo.frontBubblesIsVisible());
                if (_vo.frontBubblesIsVisible()) {
                    _teaserStateIcons.startAnimation();
                }

                LayoutParams sharesBubbleLayoutParams = (LayoutParams) _sharesBubble.getLayoutParams();
                // Shares bubble is 20dp high with paddingVertical below it and shows the total
                // share count; when unused it collapses to 0x0 and hides together with its icon.
                if (_vo.frontSocialMediaBubbleIsVisible()) {
                    sharesBubbleLayoutParams.height = DDUtils.dpToPxRounded(20);
                    sharesBubbleLayoutParams.width = LayoutParams.WRAP_CONTENT;
                    sharesBubbleLayoutParams.bottomMargin = paddingVertical;
                    _sharesBubble.setText(String.valueOf(_vo.getTotalSocialShares()));
                    _sharesBubble.setVisibility(View.VISIBLE);
                    _sharesBubbleIcon.setVisibility(View.VISIBLE);
                } else {
                    sharesBubbleLayoutParams.height = 0;
                    sharesBubbleLayoutParams.width = 0;
                    sharesBubbleLayoutParams.bottomMargin = 0;
                    _sharesBubble.setVisibility(View.INVISIBLE);
                    _sharesBubbleIcon.setVisibility(View.INVISIBLE);
                }

                LayoutParams commentsBubbleLayoutParams = (LayoutParams) _commentsBubble.getLayoutParams();
                LayoutParams commentsIconLayoutParams = (LayoutParams) _commentsBubbleIcon.getLayoutParams();
                // The comments bubble takes the icon column width so it lines up with the teaser
                // icon. The 12.5 x 7.5dp icon beneath it is offset 8dp from the left with half the
                // vertical padding below it.
                if (_vo.frontCommentsBubbleIsVisible()) {
                    commentsBubbleLayoutParams.height = DDUtils.dpToPxRounded(20);
                    commentsBubbleLayoutParams.width = iconSize;

                    commentsIconLayoutParams.width = DDUtils.dpToPxRounded(12.5f);
                    commentsIconLayoutParams.height = DDUtils.dpToPxRounded(7.5f);
                    commentsIconLayoutParams.setMargins(DDUtils.dpToPxRounded(8), 0, 0, paddingVertical / 2);

                    _commentsBubble.setText(_vo.getCommentsCount());
                    _commentsBubble.setVisibility(View.VISIBLE);
                    _commentsBubbleIcon.setVisibility(View.VISIBLE);
                } else {
                    commentsBubbleLayoutParams.height = 0;
                    commentsBubbleLayoutParams.width = 0;
                    commentsIconLayoutParams.setMargins(0, 0, 0, 0);
                    commentsIconLayoutParams.width = 0;
                    commentsIconLayoutParams.height = 0;
                    _commentsBubble.setVisibility(View.INVISIBLE);
                    _commentsBubbleIcon.setVisibility(View.INVISIBLE);
                }

                LayoutParams iconLp = (LayoutParams) _iconHolder.getLayoutParams();
                // The icon column gets a right margin of half the horizontal padding only if one
                // of its four items is not INVISIBLE; otherwise the margin is 0, so the author
                // image starts at the column's left edge.
                if (_teaserIcon.getVisibility() == View.INVISIBLE &&
                        _teaserStateIcons.getVisibility() == View.INVISIBLE &&
                        _sharesBubble.getVisibility() == View.INVISIBLE &&
                        _commentsBubble.getVisibility() == View.INVISIBLE) {
                    iconLp.rightMargin = 0;
                } else {
                    iconLp.rightMargin = paddingHorizontal / 2;
                }

                // badges
                if (_vo.frontBadgeIsVisible()) {
                    _badgeContainer.addBadges(_vo.badges, this, delegate);
                    _badgeContainer.setVisibility(VISIBLE);
                }else{
                   // Passing nulls hands the badge list empty input before it is hidden with GONE.
                   _badgeContainer.addBadges(null,null,null);
                    _badgeContainer.setVisibility(GONE);
                }
                // The background is applied through setImage, so it fades in once loaded, and only
                // if the teaser's background URL still matches.
                if (_vo.frontBackgroundImageIsVisible()) {
                    SmartImageLoader sil = smartImageLoader;
                    sil.getImageBitmap(DDUtils.createUrlRelativeToBaseUrl(_vo.background), null, new SmartImageLoaderHandler() {
                        public void run() {
                            WAFrontSubCellTeaser subCellTeaser = weakReference.get();
                            WAVoElementTeaser voElementTeaser = weakVo.get();
                            try {
                                if (subCellTeaser._vo.background.equals(voElementTeaser.background)) {
                                    subCellTeaser.setImage(bitmap);
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                }
                // Called only while _vo is non-null, because setDataOnSlipper reads the teaser
                // without a check.
                setDataOnSlipper();
            }else{
                // Without a teaser, only the three texts are cleared; all other views keep their
                // last state.
                _upperTitle.setText("");
                _title.setText("");
                _author.setText("");
            }
            // Runs after the content update because the arrow position depends on the _width and
            // _height stored by setVoClusterCell.
            doMeasuring();

        }
    }

    /**
     * Builds new layout params on every call. The flipper arrow shows only on non-pad devices when
     * the teaser is a flipper, tinted with the title colour; otherwise it collapses to zero height
     * with no padding.
     */
    private void setDataOnSlipper(){
        if (_slipperArrow != null) {
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            if(!DDUtils.isPad() && _vo.isFlipper){
                _slipperArrow.setImageDrawable(getResources().getDrawable(R.drawable.flipper_arrow));
                _slipperArrow.setColorFilter(_vo.titleColor);
                _slipperArrow.setBackgroundColor(Color.TRANSPARENT);
                _slipperArrow.setVisibility(View.VISIBLE);
                lp.height = LayoutParams.WRAP_CONTENT;
            }else{
                _slipperArrow.setVisibility(View.INVISIBLE);
                _slipperArrow.setPadding(0,0,0,0);
                lp.height = 0;
            }
            _slipperArrow.setLayoutParams(lp);
        }
    }

    /**
     * A null ticker sets the teaser's liveTickerId to 0, so a later populateView does not fetch it
     * again. A non-null ticker makes the view visible and hands it the data and the delegate.
     */
    private void populateTicker(WAVoTicker tickerData) {
		if (tickerData == null) {
			_vo.liveTickerId = 0;
		} else {
			_ticker.setHasProtagonists(tickerData.hasProtagonists);
			_ticker.setVisibility(View.VISIBLE);
			_ticker.invalidate();
			_ticker.setData(tickerData, getDelegate());
		}
	}


	/**
	 * The arrow is positioned only for WBridge elements and for theme clusters with an arrow.
	 * Mobile places it above the cell; any other mode, including a null mode, places it on the
	 * left. Other teasers keep the arrow invisible at its last position.
	 */
	private void doMeasuring() {
		if (this._vo != null) {
            if(_vo.isWBridgeAdElement()){
                if (_displayMode == DDUtils.WA_DISPLAY_MODE.WA_DISPLAY_MODE_MOBILE) {
                    this.setArrowToTop();
                } else {
                    setArrowToLeft();
                }
            }else if(_vo.isThemeClusterWithArrow()) {
                if (_displayMode == DDUtils.WA_DISPLAY_MODE.WA_DISPLAY_MODE_MOBILE) {
                    this.setArrowToTop();
                } else {
                    setArrowToLeft();
                }
            }
		}
	}

	/**
	 * Centres the arrow horizontally and lifts it by its full height so it sits just above the
	 * cell. With a width of 1000px and size 90px, translationX = 500 - 90 = 410, so the arrow
	 * covers 410..590, centred at 500, and translationY is -180.
	 */
	private void setArrowToTop(){
		_arrow.setRotation(0);
        _arrow.setTranslationX(_width*0.5f - size);
		_arrow.setTranslationY(-size*2);
	}

	/**
	 * Rotating by -90 points the arrow left. It is shifted left by its full width and centred
	 * vertically: a height of 600px and size 90px give translationY = 300 - 90 = 210.
	 */
	private void setArrowToLeft(){
		_arrow.setRotation(-90);
		_arrow.setTranslationX(-size*2);
		_arrow.setTranslationY(_height*0.5f - size);
	}

	/**
	 * Desktop and tablet share the 36dp width through the fall-through, and mobile uses 28dp. Any
	 * other mode reaches the default branch and still returns 36dp.
	 */
	private int getLeftIconsMinWidth() {
		DDUtils.WA_DISPLAY_MODE displayMode = getDisplayMode();
		switch (displayMode) {
			case WA_DISPLAY_MODE_DESKTOP:
				// fall through
			case WA_DISPLAY_MODE_TABLET:
				return DDUtils.dpToPxRounded(36);
			case WA_DISPLAY_MODE_MOBILE:
				return DDUtils.dpToPxRounded(28);
			default:
				L.e(String.format("ERROR: unsupported display mode: %s", displayMode));
				return DDUtils.dpToPxRounded(36);
		}
	}

	/**
	 * Returns the photo size without its shadow: 59dp for desktop and tablet and 47dp for mobile,
	 * with 59dp for any other mode.
	 */
	private int getAuthorImageSize() {
		DDUtils.WA_DISPLAY_MODE displayMode = getDisplayMode();
		switch (displayMode) {
			case WA_DISPLAY_MODE_DESKTOP:
				// fall through
			case WA_DISPLAY_MODE_TABLET:
				return DDUtils.dpToPxRounded(59);
			case WA_DISPLAY_MODE_MOBILE:
				return DDUtils.dpToPxRounded(47);
			default:
				L.e(String.format("ERROR: unsupported display mode: %s", displayMode));
				return DDUtils.dpToPxRounded(59);
		}
	}

	/**
	 * Falls back to MOBILE when there is no delegate, unlike the _displayMode field, which stays
	 * null in that case.
	 */
	private DDUtils.WA_DISPLAY_MODE getDisplayMode() {
		WACellTouchDelegate delegate = getDelegate();
		DDUtils.WA_DISPLAY_MODE displayMode = DDUtils.WA_DISPLAY_MODE.WA_DISPLAY_MODE_MOBILE;
		if (delegate != null) {
			displayMode = delegate.getDisplayMode();
		}
		return displayMode;
	}
	/**
	 * Returns null both before the first setData and after the weakly held delegate has been
	 * collected.
	 */
	private WACellTouchDelegate getDelegate() {
		return weakDelegate != null ? weakDelegate.get() : null;
	}
}
