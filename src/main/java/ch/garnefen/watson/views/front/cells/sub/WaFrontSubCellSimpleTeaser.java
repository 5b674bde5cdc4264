package ch.garnefen.watson.views.front.cells.sub;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.garnefen.watson.L;
import ch.garnefen.watson.R;
import ch.garnefen.watson.controller.Skin;
import ch.garnefen.watson.model.vo.WAVoClusterCell;
import ch.garnefen.watson.model.vo.WAVoElementSimpleTeaser;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.SmartImageLoader;
import ch.garnefen.watson.util.SmartImageLoaderHandler;
import ch.garnefen.watson.views.customViews.WATextView;
import ch.garnefen.watson.views.front.cells.WACellTouchDelegate;
import ch.garnefen.watson.views.front.cells.WAFrontCell;

import java.lang.ref.WeakReference;

/***
 * Cell is used to display a very simple story stub: a square image
 * on the left, a title and optional shares / comments bubbles.
 */
@SuppressLint("ViewConstructor")
public class WaFrontSubCellSimpleTeaser
	extends
		RelativeLayout
	implements
		WAFrontCell.WAICell,
		View.OnClickListener
{
	/**
	 * Weak reference to parent gesture delegate
	 */
	private WeakReference<WACellTouchDelegate> weakDelegate;

	/**
	 * Cluster cell this view is placed in
	 */
	private WAVoClusterCell _cell;
	
	/**
	 * VO element for Cell. Packs data to display
	 */
	private WAVoElementSimpleTeaser _vo;
	
	/**
	 * Set when the displayed data or size changed and the view
	 * needs to be populated again
	 */
	private boolean _needsUpdate = true;

	/**
	 * External width of cell
	 */
	private int _width = 0;

	/**
	 * External height of cell
	 */
	private int _height = 0;
	
	/**
	 * Padding used to position the bubbles and icons in the cell
	 */
	private final int paddingVertical = DDUtils.dpToPxRounded(10);

	/**
	 * Object, used to convert urls of images to local bitmaps
	 */
	private SmartImageLoader smartImageLoader;

	/**
	 * UI elements:
	 * 
	 * 	* _image 			image of Cell
	 * 	* _title			title of this Cell
	 * 	* _sharesBubble		Bubble, containing social network share count
	 *  * _sharesBubbleIcon icon on _sharesBubble
	 *  * _commentsBubble	Bubble with count of comments
	 *  * _commentsBubbleIcon tip icon below _commentsBubble
	 * 
	 */
	private ImageView _image;
	private TextView _title;
	private WATextView _sharesBubble;
	private ImageView _sharesBubbleIcon;
	private ImageView _commentsBubbleIcon;
	private WATextView _commentsBubble;

		
	/***
	 * @param activity Activity, where this cell was loaded
	 */
	public WaFrontSubCellSimpleTeaser(Activity activity)	
	{
		super(activity);
		
		/**
		 * Shared loader for the asynchronously loaded background image
		 */
		smartImageLoader = SmartImageLoader.getSharedInstance(activity);
	
		/***
		 * Global wrapper RelativeLayout attributes
		 * 
		 *  * children are clipped to the bounds of the cell
		 *  * white background
		 */
		this.setClipChildren(true);
		this.setBackgroundColor(Color.WHITE);
	
		RelativeLayout.LayoutParams lp = null;
				
		/***
		 * Image layout params: fixed width and MATCH_PARENT as height, 
		 * taking the leftmost side of all available area of parent layout object.
		 */
		lp = new RelativeLayout.LayoutParams(DDUtils.dpToPxRounded(20), LayoutParams.MATCH_PARENT);
		
		_image = new ImageView(activity);
		// Generated ids are needed by the RIGHT_OF, ALIGN and ABOVE rules that refer to these
		// views.
		_image.setId(DDUtils.generateViewId());
    	_image.setLayoutParams(lp);
    	_image.setScaleType(ImageView.ScaleType.CENTER_CROP);
    	this.addView(_image);
    	
		/***
		 * Title params: align right to _image layout context
		 */    	
    	lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    	lp.setMargins(DDUtils.dpToPxRounded(9), 0, DDUtils.dpToPxRounded(9), 0);
    	// The MATCH_PARENT width fills the space right of the image, minus the 9 dp margins.
    	lp.addRule(RelativeLayout.RIGHT_OF, _image.getId());
    	
    	_title = new TextView(activity);
    	_title.setId(DDUtils.generateViewId());
    	_title.setLayoutParams(lp);
    	_title.setTypeface(ch.garnefen.watson.controller.Skin.FontHelveticaBold());
    	_title.setEllipsize(TextUtils.TruncateAt.END);
    	_title.setGravity(Gravity.CENTER_VERTICAL);
    	_title.setTextColor(0xff222222);
    	
    	this.addView(_title);

		/***
		 * Shares counter bubble params: align to the bottom of the cell
		 */    	
    	lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, DDUtils.dpToPxRounded(20));
    	lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    	lp.leftMargin = paddingVertical;

    	_sharesBubble = new WATextView(activity);
    	_sharesBubble.setId(DDUtils.generateViewId());
    	_sharesBubble.setLayoutParams(lp);
    	// ARGB value: black with 0xcc alpha, so slightly translucent.
    	_sharesBubble.setBackgroundColor(0xcc000000);
    	_sharesBubble.setCornerRadius(DDUtils.dpToPxRounded(2));
    	_sharesBubble.setLines(1);
    	_sharesBubble.setTextColor(Color.WHITE);
    	_sharesBubble.setTypeface(ch.garnefen.watson.controller.Skin.FontOpenSansBold());
    	_sharesBubble.setGravity(Gravity.CENTER);
		// The 20 dp right padding leaves room for the 20 dp share icon that is aligned to this
		// bubble's right edge.
		_sharesBubble.setPadding(DDUtils.dpToPxRounded(8), 0, DDUtils.dpToPxRounded(20), 0);
		_sharesBubble.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
    	
    	this.addView(_sharesBubble);
    	
		lp = new RelativeLayout.LayoutParams(DDUtils.dpToPxRounded(20), DDUtils.dpToPxRounded(20));
		// Overlays the icon on the bubble's right padding, matching its top and right edges.
		lp.addRule(RelativeLayout.ALIGN_RIGHT, _sharesBubble.getId());
		lp.addRule(RelativeLayout.ALIGN_TOP, _sharesBubble.getId());
		
		_sharesBubbleIcon = new ImageView(activity);
		_sharesBubbleIcon.setId(DDUtils.generateViewId());
		_sharesBubbleIcon.setLayoutParams(lp);
		_sharesBubbleIcon.setPadding(DDUtils.dpToPxRounded(4),  DDUtils.dpToPxRounded(4),  DDUtils.dpToPxRounded(4),  DDUtils.dpToPxRounded(4));
		_sharesBubbleIcon.setImageResource(R.drawable.icon_shares_tiny);

    	this.addView(_sharesBubbleIcon);
    	
		/***
		 * Comment bubble: tip icon above _sharesBubble, bubble above the tip
		 */
		lp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);

		// The tip sits directly above the shares bubble, and the comments bubble stacks above the
		// tip.
		lp.addRule(RelativeLayout.ABOVE, _sharesBubble.getId());
		_commentsBubbleIcon = new ImageView(activity);
		_commentsBubbleIcon.setId(DDUtils.generateViewId());
		_commentsBubbleIcon.setLayoutParams(lp);
		_commentsBubbleIcon.setImageResource(R.drawable.bubble_spickel);
		addView(_commentsBubbleIcon);
		
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, DDUtils.dpToPxRounded(20));
		lp.addRule(RelativeLayout.ABOVE, _commentsBubbleIcon.getId());
		lp.leftMargin = paddingVertical;
		
		_commentsBubble = new WATextView(activity);
		_commentsBubble.setId(DDUtils.generateViewId());
		_commentsBubble.setLayoutParams(lp);
		_commentsBubble.setBackgroundColor(0xcc000000);
		_commentsBubble.setCornerRadius(DDUtils.dpToPxRounded(7));
		_commentsBubble.setTextColor(Color.WHITE);
		_commentsBubble.setTypeface(ch.garnefen.watson.controller.Skin.FontOpenSansBold());
		_commentsBubble.setGravity(Gravity.CENTER);
		_commentsBubble.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

		this.addView(_commentsBubble);	
    	
		/***
		 * Binding onClick handler to view
		 */
    	this.setOnClickListener(this);   
	}

	/***
	 * Returns VO for this object
	 * @return WAVoElementSimpleTeaser
	 */
	public WAVoElementSimpleTeaser getVo() 
	{
		return _vo;
	}
	
	/***
	 * Opens the story of this cell on click
	 */
    @Override
    public void onClick(View v) 
    {    	
        gotoStory();
    }

    /***
     * Setting data to display in Cell	
     * 
     * @param data WAVoElementSimpleTeaser that will be displayed
     */
	@Override
	public void setData(Object data, WACellTouchDelegate delegate) 
	{
		// reset UI data before showing new content
		unsetData();
		
		if (data != null && data instanceof WAVoElementSimpleTeaser)
		{
			// After unsetData, _needsUpdate is already true, so this only replaces _vo. Null or
			// other data types keep the previous teaser.
			if (data != _vo)
			{
				_needsUpdate = true;
				_vo = (WAVoElementSimpleTeaser)data;
			}
		}
		
		// delegate can change during lifecycle of same view
		this.weakDelegate = new WeakReference<WACellTouchDelegate>(delegate);
		
		populateView();
	}

	@Override
	public void unsetData() 
	{
		// by setting the flag the view will be populated again
		// on the next populateView call
		_needsUpdate = true;
		
		if (_image != null)
		{
			// Clears the old picture so a reused view shows no stale image while the new one
			// loads.
			_image.setImageBitmap(null);
		}
	}
	
	/***
	 * Set cluster cell and the size of this view
	 */
	@Override
	public void setVoClusterCell(WAVoClusterCell cell, int width, int height) 
	{
		// Only a changed cell or size marks the view dirty. populateView is called either way and
		// returns early when nothing changed.
		if (cell != _cell || width != _width || height != _height)
		{
			_needsUpdate = true;
			
			_cell = cell;
			_width = width;
			_height = height;
		}

		populateView();
	}

	/***
	 * Updating view data depending on _vo object, which is storing
	 * Cell data and apply it to UI elements.
	 * 
	 * Uses current display mode information to select appropriate
	 * layout settings for dynamic UI elements
	 */
	private void populateView() 
	{
		/***
		 * Current display mode info is taken from the delegate;
		 * nothing is done while there is none
		 */
		DDUtils.WA_DISPLAY_MODE _displayMode = null;
		WACellTouchDelegate delegate = this.getDelegate();
		if (delegate != null)
		{
			_displayMode = delegate.getDisplayMode();
		}
		
		// Returning early leaves _needsUpdate set, so a later setData or setVoClusterCell call
		// repopulates once a teaser and a display mode are both available.
		if (_needsUpdate == false 
			|| _vo == null 
			|| _displayMode == null)
		{
			return;
		}		
		_needsUpdate = false;
		
		/***
		 * Square image with the height of the cell
		 */
		_image.getLayoutParams().width = _height;
		_image.getLayoutParams().height = _height;
		_image.requestLayout();
		
		/***
		 * Set new title size based on display mode
		 */
		_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, _vo.getTitleFontSize(_displayMode));
		_title.setText(_vo.title);
		// Must run after setTextSize, since the line height depends on the text size. The result
		// is truncated: a 120 px cell with 34 px lines gives 3.53, so at most 3 lines.
		_title.setMaxLines(
				(int)((float)_height / (float)_title.getLineHeight()));
		
		/***
		 * Load background image
		 */
		
		/**
		 * Weak references, so a view destroyed before the download
		 * is ready is not kept alive by the handler.
		 */
		final WeakReference<WaFrontSubCellSimpleTeaser> weakReference = new WeakReference<WaFrontSubCellSimpleTeaser>(this);
		// Captures the teaser at request time so the callback can compare its background with
		// whatever _vo holds when the download finishes.
		final WeakReference<WAVoElementSimpleTeaser> weakVo = new WeakReference<WAVoElementSimpleTeaser>(_vo);
		
		if (DDUtils.hasContent(_vo.background))
		{
			smartImageLoader.getImageBitmap(
					DDUtils.createUrlRelativeToBaseUrl(_vo.background),
					null, 
					new SmartImageLoaderHandler()
			{					
					@Override
					public void run()
					{
						// set the image only if the cell still shows the same background
						final WaFrontSubCellSimpleTeaser subCellTeaser = weakReference.get();
						final WAVoElementSimpleTeaser voElementTeaser = weakVo.get();
						
						try
						{
							// A reference cleared by the collector returns null, so the
							// dereference throws and the catch drops the result. Views are reused,
							// so the bitmap is only applied while the cell still shows the
							// background it was requested for.
							if (subCellTeaser._vo.background.equals(voElementTeaser.background))
							{
								subCellTeaser.setImage(this.bitmap);
							}
						}
						catch (Exception e)
						{
							// ignored, e.g. when a reference was already cleared
						}
				
					}
			});
		}
		
		/***
		 * Update shares counter bubble
		 */
		LayoutParams lp = (LayoutParams)_sharesBubble.getLayoutParams();
		
		// shares bubble only for small teasers with visible social media bubble
		if (_vo.isSmallSimpleTeaser() && _vo.frontSocialMediaBubbleIsVisible())
		{
			lp.height = DDUtils.dpToPxRounded(20);
			lp.width = LayoutParams.WRAP_CONTENT;
			lp.bottomMargin = paddingVertical;
			
			// Converted to a String because TextView.setText(int) would treat the number as a
			// string resource id.
			_sharesBubble.setText(String.valueOf(_vo.getTotalSocialShares()));
			
			_sharesBubble.setVisibility(View.VISIBLE);
			_sharesBubbleIcon.setVisibility(View.VISIBLE);
		}
		else
		{
			// don't display bubble at all
			lp.height = 0;
			lp.width = 0;
			lp.bottomMargin = 0;
			
			_sharesBubble.setVisibility(View.INVISIBLE);
			_sharesBubbleIcon.setVisibility(View.INVISIBLE);
		}
		
		/***
		 *  Position Shape of comment bubble
		 */
		lp = (LayoutParams)_commentsBubble.getLayoutParams();
		LayoutParams lpShape = (LayoutParams)_commentsBubbleIcon.getLayoutParams();
		
		if (_vo.isSmallSimpleTeaser() && _vo.frontCommentsBubbleIsVisible())
		{
			lp.height = DDUtils.dpToPxRounded(20);
			// The width depends on the display mode: 36 dp on desktop and tablet, 28 dp on mobile.
			lp.width = getLeftIconsMinWidth();

			lpShape.width = DDUtils.dpToPxRounded(12.5f);
			lpShape.height = DDUtils.dpToPxRounded(7.5f);
			// The left margin of 10 dp plus 8 dp places the tip under the bubble. The bottom
			// margin uses integer division, so 10 dp in pixels becomes half, rounded down.
			lpShape.setMargins(
					 paddingVertical + DDUtils.dpToPxRounded(8),
					 0, 
					 0,
					 paddingVertical / 2);
			
			_commentsBubble.setText(_vo.getCommentsCount());
			
			_commentsBubble.setVisibility(View.VISIBLE);
			_commentsBubbleIcon.setVisibility(View.VISIBLE);
		}
		else
		{
			lp.height = 0;
			lp.width = 0;

			lpShape.setMargins(0, 0, 0, 0);
			lpShape.width = 0;
			lpShape.height = 0;

			_commentsBubble.setVisibility(View.INVISIBLE);
			_commentsBubbleIcon.setVisibility(View.INVISIBLE);
		}
		
		this.invalidate();
	}

	/***
	 * Sets the displayed picture and fades it in
	 * @param image Bitmap - to set UI to layout
	 */
	private void setImage(Bitmap image)
	{
		_image.setImageBitmap(image);

		// simple fade-in transition
		Animation animation = new AlphaAnimation(0f, 1f);
	    // Linear fade from transparent to opaque over 500 ms.
	    animation.setInterpolator(new LinearInterpolator());
	    animation.setDuration(500);
	    _image.startAnimation(animation);
	}
	
	/***
	 * Returns the display mode of the delegate, mobile if there is none
	 */
	private DDUtils.WA_DISPLAY_MODE getDisplayMode()
	{
		WACellTouchDelegate delegate = getDelegate();
		
		// Falls back to mobile when there is no delegate or it was collected.
		DDUtils.WA_DISPLAY_MODE _displayMode = DDUtils.WA_DISPLAY_MODE.WA_DISPLAY_MODE_MOBILE;
		
		if (delegate != null)
		{
			_displayMode = delegate.getDisplayMode();
		}
		
		return _displayMode;
	}

	/***
	 * Returns the delegate, or null if it is not set or was collected
	 */
	private WACellTouchDelegate getDelegate()
	{
		WACellTouchDelegate delegate = null;
		
		if (weakDelegate != null)
		{
			delegate = weakDelegate.get();
		}
		
		return delegate;			
	}
		
	/***
	 * Opens the story of this cell
	 */
	private void gotoStory()
	{
		WACellTouchDelegate delegate = getDelegate();
		
		if (delegate != null)
		{
			// _vo is still null here if no teaser was ever set.
			delegate.gotoStory(_vo);
		}
	}

	/**
	 * Width of the comments bubble for the current display mode
	 */
	private int getLeftIconsMinWidth()
	{
		int 						result = 0;
		DDUtils.WA_DISPLAY_MODE 	displayMode = getDisplayMode();
		
		switch (displayMode)
		{
			case WA_DISPLAY_MODE_DESKTOP:
			case WA_DISPLAY_MODE_TABLET:
				result = DDUtils.dpToPxRounded(36);
				break;
			
			case WA_DISPLAY_MODE_MOBILE:
				result = DDUtils.dpToPxRounded(28);
				break;

			default:
				// Any other mode is logged and falls back to the desktop and tablet width.
				L.e(String.format(
						"ERROR: unsupported display mode: %s", displayMode));
				result = DDUtils.dpToPxRounded(36);
				break;
		}
		
		return result;
	}
}
