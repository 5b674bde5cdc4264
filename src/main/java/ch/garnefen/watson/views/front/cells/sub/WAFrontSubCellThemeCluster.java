/*
 * Lays out and binds one front-page teaser cell as a layered RelativeLayout: a cropped background
 * image under an inner shadow, a darkening gradient and solid band behind a bottom-aligned title,
 * an arrow, a left column of stacked icons and counter bubbles, an author photo beside it, and a
 * badge list at the top right. The constructor creates and positions every child once. setData
 * then binds a WAVoElementTeaser, sizing or collapsing each element from the teaser's visibility
 * flags and starting asynchronous image loads whose callbacks apply a bitmap only while the cell
 * still shows a matching teaser. doMeasuring runs after each bind and on every resize to apply
 * display-mode font sizes and width-proportional paddings, and a tap forwards the bound teaser to
 * the weakly held delegate.
 */
package ch.garnefen.watson.views.front.cells.sub;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ch.garnefen.watson.L;
import ch.garnefen.watson.R;
import ch.garnefen.watson.controller.Skin;
import ch.garnefen.watson.model.vo.WAVoClusterCell;
import ch.garnefen.watson.model.vo.WAVoElementTeaser;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.SmartImageLoader;
import ch.garnefen.watson.util.SmartImageLoaderHandler;
import ch.garnefen.watson.views.customViews.WAArrow;
import ch.garnefen.watson.views.customViews.WABadge;
import ch.garnefen.watson.views.customViews.WABadgeList;
import ch.garnefen.watson.views.customViews.WAGradientDrawable;
import ch.garnefen.watson.views.customViews.WARoundedImageView;
import ch.garnefen.watson.views.customViews.WATextView;
import ch.garnefen.watson.views.customViews.WATitleTextView;
import ch.garnefen.watson.views.front.cells.WACellTouchDelegate;
import ch.garnefen.watson.views.front.cells.WAFrontCell;
import ch.garnefen.watson.views.front.cells.sub.teaser.WAViewTeaserBubbles;

import java.lang.ref.WeakReference;

@SuppressLint("ViewConstructor")
public class WAFrontSubCellThemeCluster extends RelativeLayout implements WAFrontCell.WAICell, View.OnClickListener {

	/**
	 * Teaser currently bound, or null after unsetData. setData compares it by reference to skip
	 * rebinding the same object, and the image callbacks compare its paths with those of the
	 * teaser they were started for.
	 */
	private WAVoElementTeaser _vo;
	/**
	 * Held weakly so the cell does not keep the delegate alive; getDelegate yields null before the
	 * first setData or once the delegate is collected, and the display mode then falls back to
	 * mobile.
	 */
	private WeakReference<WACellTouchDelegate> weakDelegate;
	/**
	 * Shadow drawn around the author photo; the photo's box is enlarged by twice this value and
	 * offset by negative margins of the same size so the image itself keeps its place.
	 */
	private final int shadowRadius = DDUtils.dpToPxRounded(9);
	private final int paddingHorizontal = DDUtils.dpToPxRounded(10);
	private final int paddingVertical = DDUtils.dpToPxRounded(10);
	private SmartImageLoader smartImageLoader;
	private ImageView _bg;
	private ImageView _innerShadowView;
	private View _gradientView;
	private View _solidColorView;
	private WATitleTextView _title;
	private WAArrow _arrow;
	private RelativeLayout _iconHolder;
	private ImageView _teaserIcon;
	private WAViewTeaserBubbles _teaserStateIcons;
	private WATextView _sharesBubble;
	private ImageView _sharesBubbleIcon;
	private ImageView _commentsBubbleIcon;
	private WATextView _commentsBubble;
	private WARoundedImageView _authorImage;
	private WABadgeList _badgeContainer;


	/**
	 * Children are created in an order where each layout rule names only views whose ids already
	 * exist, which is why the gradient gets its rule against the title only after the title is
	 * added.
	 */
	public WAFrontSubCellThemeCluster(Activity activity) {
		super(activity);
		smartImageLoader = SmartImageLoader.getSharedInstance(activity);

		LayoutParams lp;

		lp = new LayoutParams(	LayoutParams.MATCH_PARENT,
								LayoutParams.MATCH_PARENT);
		_bg = new ImageView(activity);
		final WeakReference<WAVoElementTeaser> weakVo = new WeakReference<WAVoElementTeaser>(_vo);
		_bg.setId(DDUtils.generateViewId());
		_bg.setLayoutParams(lp);
		_bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(_bg);

		lp = new LayoutParams(	LayoutParams.MATCH_PARENT,
								LayoutParams.MATCH_PARENT);
		_innerShadowView = new ImageView(activity);
		_innerShadowView.setId(DDUtils.generateViewId());
		_innerShadowView.setImageResource(R.drawable.front_innershadow);
		_innerShadowView.setLayoutParams(lp);
		_innerShadowView.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(_innerShadowView);

		// A 45dp strip that fades from transparent to the same 0x4C black as the solid band, so
		// together they read as one shade rising behind the title.
		lp = new LayoutParams(	LayoutParams.MATCH_PARENT,
								DDUtils.dpToPxRounded(45));
		_gradientView = new View(activity);
		_gradientView.setId(DDUtils.generateViewId());
		_gradientView.setLayoutParams(lp);
		WAGradientDrawable gradientDrawable = new WAGradientDrawable();
		gradientDrawable.setLinearGradient(new int[] {0x00000000, 0x4C000000}, new float[] {0.0f, 1.0f});
		_gradientView.setBackgroundDrawable(gradientDrawable);
		addView(_gradientView);

		// Stretches from the gradient's bottom edge to the parent's bottom, filling the area
		// behind the title.
		lp = new LayoutParams(	LayoutParams.MATCH_PARENT,
								LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(RelativeLayout.BELOW, _gradientView.getId());
		_solidColorView = new View(activity);
		_solidColorView.setId(DDUtils.generateViewId());
		_solidColorView.setLayoutParams(lp);
		_solidColorView.setBackgroundColor(0x4C000000);
		addView(_solidColorView);

		lp = new LayoutParams(	LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		_title = new WATitleTextView(activity);
		_title.setId(DDUtils.generateViewId());
		_title.setLayoutParams(lp);
		addView(_title);

		// getLayoutParams returns the params object set earlier, so adding the ABOVE rule to it in
		// place takes effect at the next layout without calling setLayoutParams again.
		lp  = (LayoutParams) _gradientView.getLayoutParams();
		lp.addRule(RelativeLayout.ABOVE, _title.getId());

		// A 60dp square placed BELOW the title with a -60dp top margin, so it overlaps the title's
		// bottom 60dp, which doMeasuring reserves as the title's bottom padding; doMeasuring also
		// hides it on mobile.
		int arrowHeight = DDUtils.dpToPxRounded(60);
		lp = new LayoutParams(	arrowHeight,
								arrowHeight);
		lp.setMargins(	0,
						-DDUtils.dpToPxRounded(60),
						0,
						0);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.addRule(RelativeLayout.BELOW, _title.getId());
		_arrow = new WAArrow(activity);
		_arrow.setId(DDUtils.generateViewId());
		_arrow.setLayoutParams(lp);
		_arrow.setRotation(180.0f);
		addView(_arrow);

		// Left column above the title whose children stack bottom-up: teaser icon, state bubbles,
		// shares bubble, comments pointer, comments bubble. Collapsing any of them to 0x0 lets the
		// ones above drop down.
		lp = new LayoutParams(	LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ABOVE, _title.getId());
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		_iconHolder = new RelativeLayout(activity);
		_iconHolder.setId(DDUtils.generateViewId());
		_iconHolder.setLayoutParams(lp);
		addView(_iconHolder);

		lp = new LayoutParams(	LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// Starts invisible; setData either sizes it for an icon that the load callback later
		// shows, or collapses it to 0x0.
		_teaserIcon = new ImageView(activity);
		_teaserIcon.setId(DDUtils.generateViewId());
		_teaserIcon.setLayoutParams(lp);
		_teaserIcon.setVisibility(INVISIBLE);
		_teaserIcon.setPadding(0, 0, 0, paddingVertical);
		_iconHolder.addView(_teaserIcon);

		lp = new LayoutParams(	LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ABOVE, _teaserIcon.getId());
		_teaserStateIcons = new WAViewTeaserBubbles(activity, paddingHorizontal);
		_teaserStateIcons.setId(DDUtils.generateViewId());
		_teaserStateIcons.setLayoutParams(lp);
		_teaserStateIcons.setHidden(true);
		_iconHolder.addView(_teaserStateIcons);

		lp = new LayoutParams(	LayoutParams.WRAP_CONTENT,
								DDUtils.dpToPxRounded(20));
		lp.setMargins(0, 0, 0, paddingHorizontal);
		lp.addRule(RelativeLayout.ABOVE, _teaserStateIcons.getId());
		_sharesBubble = new WATextView(activity);
		_sharesBubble.setId(DDUtils.generateViewId());
		_sharesBubble.setLayoutParams(lp);
		_sharesBubble.setBackgroundColor(0xCC000000);
		_sharesBubble.setCornerRadius(DDUtils.dpToPxRounded(2));
		_sharesBubble.setLines(1);
		_sharesBubble.setTextColor(0xFFFFFFFF);
		_sharesBubble.setTypeface(Skin.FontOpenSansBold());
		_sharesBubble.setGravity(Gravity.CENTER);
		// The 20dp right padding leaves room for the 20dp shares icon that is laid over the
		// bubble's right end.
		_sharesBubble.setPadding(	DDUtils.dpToPxRounded(8),
									0,
									DDUtils.dpToPxRounded(20),
									0);
		_sharesBubble.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		_iconHolder.addView(_sharesBubble);

		// Shares the bubble's top and right edges, so it sits inside the reserved right padding;
		// 4dp padding on a 20dp box leaves 12dp for the icon itself.
		lp = new LayoutParams(	DDUtils.dpToPxRounded(20),
								DDUtils.dpToPxRounded(20));
		lp.addRule(RelativeLayout.ALIGN_RIGHT, _sharesBubble.getId());
		lp.addRule(RelativeLayout.ALIGN_TOP, _sharesBubble.getId());
		_sharesBubbleIcon = new ImageView(activity);
		_sharesBubbleIcon.setId(DDUtils.generateViewId());
		_sharesBubbleIcon.setLayoutParams(lp);
		_sharesBubbleIcon.setPadding(	DDUtils.dpToPxRounded(4),
										DDUtils.dpToPxRounded(4),
										DDUtils.dpToPxRounded(4),
										DDUtils.dpToPxRounded(4));
		_sharesBubbleIcon.setImageResource(R.drawable.icon_shares_tiny);
		_iconHolder.addView(_sharesBubbleIcon);

		lp = new LayoutParams(	LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ABOVE, _sharesBubble.getId());
		// Pointer graphic between the comments bubble and the shares bubble; setData gives it a
		// fixed size or collapses it.
		_commentsBubbleIcon = new ImageView(activity);
		_commentsBubbleIcon.setId(DDUtils.generateViewId());
		_commentsBubbleIcon.setLayoutParams(lp);
		_commentsBubbleIcon.setImageResource(R.drawable.bubble_spickel);
		_iconHolder.addView(_commentsBubbleIcon);

		lp = new LayoutParams(	LayoutParams.WRAP_CONTENT,
								DDUtils.dpToPxRounded(20));
		lp.addRule(RelativeLayout.ABOVE, _commentsBubbleIcon.getId());
		_commentsBubble = new WATextView(activity);
		_commentsBubble.setId(DDUtils.generateViewId());
		_commentsBubble.setLayoutParams(lp);
		_commentsBubble.setBackgroundColor(0xCC000000);
		_commentsBubble.setCornerRadius(DDUtils.dpToPxRounded(7));
		_commentsBubble.setTextColor(0xFFFFFFFF);
		_commentsBubble.setTypeface(Skin.FontOpenSansBold());
		_commentsBubble.setGravity(Gravity.CENTER);
		_commentsBubble.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		_iconHolder.addView(_commentsBubble);

		// Negative margins equal to the shadow radius let the shadow spill outside the photo's
		// slot. Example: with a 9dp radius and 10dp padding, the margins are -9dp left, top and
		// right and 1dp bottom, leaving a visible 10dp gap above the title.
		lp = new LayoutParams(	LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);
		lp.setMargins(	-shadowRadius,
						-shadowRadius,
						-shadowRadius,
						paddingVertical - shadowRadius);
		lp.addRule(RelativeLayout.ABOVE, _title.getId());
		lp.addRule(RelativeLayout.RIGHT_OF, _iconHolder.getId());
		_authorImage = new WARoundedImageView(activity);
		_authorImage.setId(DDUtils.generateViewId());
		_authorImage.setLayoutParams(lp);
		_authorImage.setBackgroundColor(0xFF999999);
		_authorImage.setShadow(	shadowRadius,
								DDUtils.dpToPx(2),
								DDUtils.dpToPx(2),
								0x33000000);
		addView(_authorImage);

		// Same shadow compensation for the badges, so the visible gap is paddingVertical at the
		// top and paddingHorizontal at the right.
		lp = new LayoutParams(	LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);
		lp.setMargins(	-WABadge.SHADOW_RADIUS,
						paddingVertical - WABadge.SHADOW_RADIUS,
						paddingHorizontal - WABadge.SHADOW_RADIUS,
						-WABadge.SHADOW_RADIUS);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		_badgeContainer = new WABadgeList(activity);
		_badgeContainer.setId(DDUtils.generateViewId());
		_badgeContainer.setLayoutParams(lp);
		addView(_badgeContainer);

		setOnClickListener(this);

	}

	/**
	 * Does nothing once the delegate is gone; after unsetData the teaser passed on is null.
	 */
	private void gotoStory() {
		WACellTouchDelegate delegate = getDelegate();
		if (delegate != null) {
			delegate.gotoStory(_vo);
		}
	}

	@Override
	public void setData(Object data, WACellTouchDelegate delegate) {
		// Refreshed on every call, even when the teaser is unchanged, and before the sizes below
		// read the display mode.
		weakDelegate = new WeakReference<WACellTouchDelegate>(delegate);

		// Clears the background and any running fade whenever the bound object changes, including
		// to null, so a reused cell does not keep the previous teaser's image while the new one
		// loads.
		if (data != _vo) {
			_bg.clearAnimation();
			_bg.setImageBitmap(null);
		}

		// The instanceof test also rules out null. Binding the same teaser reference again skips
		// this whole block and only refreshes the delegate and the measurements.
		if ((data != null) && (data instanceof WAVoElementTeaser) && (data != _vo)) {
			_vo = (WAVoElementTeaser) data;

			// Weak references let the loader callbacks arrive after the cell or teaser has been
			// collected without keeping either alive.
			final WeakReference<WAFrontSubCellThemeCluster> weakReference = new WeakReference<WAFrontSubCellThemeCluster>(this);
			final WeakReference<WAVoElementTeaser> weakVo = new WeakReference<WAVoElementTeaser>(_vo);

			setBackgroundColor(_vo.backgroundColor);
			_arrow.setColor(_vo.titleBackgroundColor);
			_title.setTextColor(_vo.titleColor);
			_title.setHighlightColor(_vo.titleBackgroundColor);
			_title.setLineSpacing(0.0f, 1.2f);
			_title.setText(_vo.title);

			// check if a authorPhoto should be visible
			_authorImage.setVisibility(INVISIBLE);
			if (_vo.frontAuthorPhotoIsVisible()) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) _authorImage.getLayoutParams();
				// Example on mobile: a 47dp image plus two 9dp shadow margins gives a 65dp square
				// box.
				int dp = getAuthorImageSize();
				lp.width = dp + shadowRadius * 2;
				lp.height = dp + shadowRadius * 2;

				smartImageLoader.getImageBitmap(DDUtils.createUrlRelativeToBaseUrl(_vo.authorPhoto),
												null,
												new SmartImageLoaderHandler() {

													@Override
													public void run() {
														WAFrontSubCellThemeCluster subCellTeaser;
														WAVoElementTeaser voElementTeaser;
														subCellTeaser = weakReference.get();
														voElementTeaser = weakVo.get();
														// If either weak reference was cleared, or the cell
														// was unbound, the dereference throws and the empty
														// catch turns the callback into a no-op. The path
														// comparison drops a bitmap that arrives after the
														// cell was rebound to a teaser with a different
														// photo.
														try {
															if (voElementTeaser.authorPhoto.equals(subCellTeaser._vo.authorPhoto)) {
																subCellTeaser._authorImage.setImageBitmap(bitmap);
																subCellTeaser._authorImage.requestLayout();
																subCellTeaser._authorImage.setVisibility(VISIBLE);
															}
														} catch (Exception e) {}
													}
												});
			}

			// setting teaserIcon if there is one (except for theme clusters)
			int minWidth = getLeftIconsMinWidth();
			_teaserIcon.setVisibility(INVISIBLE);
			RelativeLayout.LayoutParams teaserIconLp = (RelativeLayout.LayoutParams) _teaserIcon.getLayoutParams();
			if (DDUtils.hasContent(_vo.teaserIconPath) && !_vo.isThemeCluster()) {
				// The height adds paddingVertical because the constructor gave the icon that much
				// bottom padding. Example on tablet: 36dp wide and 46dp tall.
				teaserIconLp.height = paddingVertical + minWidth;
				teaserIconLp.width = minWidth;

				smartImageLoader.getImageBitmap(DDUtils.createUrlRelativeToBaseUrl(_vo.teaserIconPath),
												null,
												new SmartImageLoaderHandler() {

													@Override
													public void run() {
														WAFrontSubCellThemeCluster subCellTeaser;
														WAVoElementTeaser voElementTeaser;
														subCellTeaser = weakReference.get();
														voElementTeaser = weakVo.get();
														try {
															if (voElementTeaser.teaserIconPath.equals(subCellTeaser._vo.teaserIconPath)) {
																subCellTeaser._teaserIcon.setImageBitmap(bitmap);
																subCellTeaser._teaserIcon.requestLayout();
																subCellTeaser._teaserIcon.setVisibility(VISIBLE);
															}
														} catch (Exception e) {}
													}
												});
			}
			else {
				// Collapsing to 0x0 with no margins lets the views stacked above fall to the
				// bottom of the column.
				_teaserIcon.setVisibility(INVISIBLE);
				teaserIconLp.height = 0;
				teaserIconLp.width = 0;
				teaserIconLp.setMargins(0, 0, 0, 0);
			}
			// Needed because the params were changed in place rather than set anew.
			_teaserIcon.requestLayout();

			_teaserStateIcons.setBubbles(_vo.teaserIcons);
			// The animation is started only when the bubbles are shown; unsetData stops it.
			_teaserStateIcons.setHidden(!_vo.frontBubblesIsVisible());
			if (_vo.frontBubblesIsVisible()) {
				_teaserStateIcons.startAnimation();
			}

			// check if the socialMediaBubble should be visible
			RelativeLayout.LayoutParams lp;
			lp = (RelativeLayout.LayoutParams) _sharesBubble.getLayoutParams();
			// When hidden, zero size and zero bottom margin collapse the bubble so the comments
			// views above move down; its overlaid icon hides with it.
			if (_vo.frontSocialMediaBubbleIsVisible()) {
				lp.height = DDUtils.dpToPxRounded(20);
				lp.width = LayoutParams.WRAP_CONTENT;
				lp.bottomMargin = paddingVertical;
				_sharesBubble.setText(String.valueOf(_vo.getTotalSocialShares()));
				_sharesBubble.setVisibility(VISIBLE);
				_sharesBubbleIcon.setVisibility(VISIBLE);
			}
			else {
				lp.height = 0;
				lp.width = 0;
				lp.bottomMargin = 0;
				_sharesBubble.setVisibility(INVISIBLE);
				_sharesBubbleIcon.setVisibility(INVISIBLE);
			}

			// check if the commentsBubble should be visible
			lp = (RelativeLayout.LayoutParams) _commentsBubble.getLayoutParams();
			RelativeLayout.LayoutParams spickelIconLp = (RelativeLayout.LayoutParams) _commentsBubbleIcon.getLayoutParams();
			if (_vo.frontCommentsBubbleIsVisible()) {
				lp.height = DDUtils.dpToPxRounded(20);
				// Fixed to minWidth, unlike the shares bubble, which wraps its text.
				lp.width = minWidth;
				spickelIconLp.width = DDUtils.dpToPxRounded(12.5f);
				spickelIconLp.height = DDUtils.dpToPxRounded(7.5f);
				// The 8dp left margin moves the pointer in from the column's left edge; the bottom
				// margin of half the vertical padding (5dp) separates it from the shares bubble.
				spickelIconLp.setMargins(	DDUtils.dpToPxRounded(8),
											0,
											0,
											paddingVertical / 2);
				_commentsBubble.setText(_vo.getCommentsCount());
				_commentsBubble.setVisibility(VISIBLE);
				_commentsBubbleIcon.setVisibility(VISIBLE);
			}
			else {
				lp.height = 0;
				lp.width = 0;
				spickelIconLp.setMargins(0, 0, 0, 0);
				spickelIconLp.width = 0;
				spickelIconLp.height = 0;
				_commentsBubble.setVisibility(INVISIBLE);
				_commentsBubbleIcon.setVisibility(INVISIBLE);
			}

			// Only the right margin is decided here; doMeasuring sets the left margin and keeps
			// this right value.
			lp = (RelativeLayout.LayoutParams) _iconHolder.getLayoutParams();

			// add margin only if something (icon or bubble) appears / align the other views
			if (	(_teaserIcon.getVisibility() == INVISIBLE)
					&& (_teaserStateIcons.getVisibility() == INVISIBLE)
					&& (_sharesBubble.getVisibility() == INVISIBLE)
					&& (_commentsBubble.getVisibility() == INVISIBLE)) {
				lp.rightMargin = 0;
			}
			else {
				lp.rightMargin = paddingHorizontal / 2;
			}

			// check if badge should be visible
			if (_vo.frontBadgeIsVisible()) {
				_badgeContainer.addBadges(_vo.badges, this, delegate);
				_badgeContainer.setVisibility(VISIBLE);
			}
			else {
				_badgeContainer.addBadges(null, null, null);
				_badgeContainer.setVisibility(GONE);
			}

			// check if the backgroundImg should be visible
			final String background = _vo.background;
			if (_vo.frontBackgroundImageIsVisible()) {
				smartImageLoader.getImageBitmap(DDUtils.createUrlRelativeToBaseUrl(_vo.background),
												null,
												new SmartImageLoaderHandler() {

													@Override
													public void run() {
														// Only this callback checks the cell for null
														// itself; setImage then compares the background
														// paths.
														WAFrontSubCellThemeCluster subCellTeaser = weakReference.get();
														if (subCellTeaser != null) {
															subCellTeaser.setImage(bitmap, background);
														}
													}
												});
			}
		}

		// Runs on every call, including when the teaser is unchanged, so a new delegate's display
		// mode is applied.
		doMeasuring();

	}

	@Override
	public void unsetData() {
		if (_bg != null) _bg.setImageBitmap(null);
		if (_badgeContainer != null) _badgeContainer.removeAllViews();
		if (_authorImage != null) _authorImage.setImageBitmap(null);
		if (_teaserStateIcons != null) _teaserStateIcons.stopAnimation();
		if (_teaserIcon != null) _teaserIcon.setImageBitmap(null);
		_vo = null;
	}

	@Override
	public void setVoClusterCell(WAVoClusterCell voCluster, int width, int height) {}

	/**
	 * Applies the bitmap only if it is non-null and the path still equals the bound teaser's
	 * background, then fades it in linearly over 500 ms.
	 */
	private void setImage(Bitmap image, String background) {
		if ((image != null) && (background != null) && (_vo != null)
				&& _vo.background != null && _vo.background.equals(background)) {
			_bg.setImageBitmap(image);
			Animation fadeIn = new AlphaAnimation(0, 1);
			fadeIn.setInterpolator(new LinearInterpolator());
			fadeIn.setDuration(500);
			_bg.startAnimation(fadeIn);
		}
	}

	/**
	 * Typeface, font size and arrow visibility need both a delegate and a teaser, but the paddings
	 * are always set. Before the first layout getWidth is 0, so the side paddings stay 0 until
	 * onSizeChanged runs this again.
	 */
	private void doMeasuring() {

		WACellTouchDelegate delegate = getDelegate();

		if (delegate != null && _vo != null) {
			DDUtils.WA_DISPLAY_MODE displayMode = delegate.getDisplayMode();

			// scale fontsize
			float size = _vo.getTitleFontSize(displayMode);
			if (_vo.isItalic()) {
				_title.setTypeface(Skin.FontOpenSansBoldItalic());
			}
			else {
				_title.setTypeface(Skin.FontOpenSansBold());
			}
			_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
			// The arrow is gone on mobile and visible in every other mode.
			_arrow.setVisibility((displayMode == DDUtils.WA_DISPLAY_MODE.WA_DISPLAY_MODE_MOBILE) ?	GONE : VISIBLE);
		}

		// Side padding is 10% of the cell width, rounded up; for example, a 720px width gives 72px
		// on each side. The 60dp bottom padding is the space the arrow overlaps.
		_title.setPadding(	(int) Math.ceil(getWidth() * 0.1),
							0,
							(int) Math.ceil(getWidth() * 0.1),
							DDUtils.dpToPxRounded(60));
		_title.requestLayout();

		// Aligns the icon column's left edge with the title text at 10% of the width, keeping the
		// right margin chosen in setData.
		LayoutParams lp = (LayoutParams) _iconHolder.getLayoutParams();
		lp.setMargins(	(int) Math.ceil(getWidth() * 0.1),
						0,
						lp.rightMargin,
						0);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Recomputes the width-dependent paddings after every resize.
		doMeasuring();
	}

	private WACellTouchDelegate getDelegate() {
		return ((weakDelegate != null) ? weakDelegate.get() : null);
	}

	/**
	 * Any mode other than mobile, tablet or desktop is logged and gets the 36dp size.
	 */
	private int getLeftIconsMinWidth() {
		int size;

		DDUtils.WA_DISPLAY_MODE displayMode = getDisplayMode();

		switch (displayMode) {
			case WA_DISPLAY_MODE_MOBILE:
				size = DDUtils.dpToPxRounded(28);
				break;
			case WA_DISPLAY_MODE_TABLET:
			case WA_DISPLAY_MODE_DESKTOP:
				size = DDUtils.dpToPxRounded(36);
				break;
			default:
				L.e(String.format(	"ERROR: unsupported display mode: %s",
									displayMode));
				size = DDUtils.dpToPxRounded(36);
				break;
		}
		return size;
	}

	/**
	 * The 47dp or 59dp image size excludes the shadow; setData adds twice the shadow radius to get
	 * the box size.
	 */
	private int getAuthorImageSize() {
		int size;

		DDUtils.WA_DISPLAY_MODE displayMode = getDisplayMode();

		switch (displayMode) {
			case WA_DISPLAY_MODE_MOBILE:
				size = DDUtils.dpToPxRounded(47);
				break;
			case WA_DISPLAY_MODE_TABLET:
			case WA_DISPLAY_MODE_DESKTOP:
				size = DDUtils.dpToPxRounded(59);
				break;
			default:
				L.e(String.format(	"ERROR: unsupported display mode: %s",
									displayMode));
				size = DDUtils.dpToPxRounded(59);
				break;
		}
		return size;
	}

	private DDUtils.WA_DISPLAY_MODE getDisplayMode() {
		WACellTouchDelegate delegate = getDelegate();
		// Without a delegate the cell is sized as on mobile.
		DDUtils.WA_DISPLAY_MODE displayMode = DDUtils.WA_DISPLAY_MODE.WA_DISPLAY_MODE_MOBILE;
		if (delegate != null) {
			displayMode = delegate.getDisplayMode();
		}
		return displayMode;
	}

	@Override
	public void onClick(View v) {
		// The whole cell is its own click listener, so any tap outside children with their own
		// handlers opens the story.
		gotoStory();
	}
}
