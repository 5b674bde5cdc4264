/*
 * Shows one badge image inside a RelativeLayout whose background can carry a shadow frame. setData
 * stores the cell delegate weakly. For a new value object it starts an asynchronous bitmap load
 * through the shared SmartImageLoader, then sets the image's size limits from the delegate's
 * display mode and picks the background from the badge's border flag.
 */
package ch.garnefen.watson.views.customViews;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ch.garnefen.watson.R;
import ch.garnefen.watson.model.vo.WAVoBadge;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.SmartImageLoader;
import ch.garnefen.watson.util.SmartImageLoaderHandler;
import ch.garnefen.watson.views.front.cells.WACellTouchDelegate;

import java.lang.ref.WeakReference;

public class WABadge extends RelativeLayout {

	/**
	 * Shadow size in pixels, read by WABadgeList to pad itself so the frame around a badge is not
	 * clipped.
	 */
	static public final int SHADOW_RADIUS = DDUtils.dpToPxRounded(9.0F);
	
	private Context _context;
	private ImageView _imageView;
	private WAVoBadge _vo;
	private WeakReference<WACellTouchDelegate> weakDelegate;
	
	public WABadge(Context context) {
		super(context);
		
		_context = context;
		
		//--------------------------------------
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		//Create the image view to display the badge.
        _imageView = new ImageView(context);
        _imageView.setId(DDUtils.generateViewId());
        _imageView.setLayoutParams(lp);
        _imageView.setAdjustViewBounds(true);
        addView(_imageView);
	}

	public void setData(WAVoBadge vo, WACellTouchDelegate delegate) {
		weakDelegate = new WeakReference<WACellTouchDelegate>(delegate);

		// A null vo, or the very same object compared by reference, leaves the view as it is; only
		// the delegate reference is replaced.
		if( vo != null && vo != _vo ) {
			_vo = vo;
			
            // The handler holds the view only weakly, so a pending load does not keep a discarded
            // badge alive. A load that finishes after the view is gone, or brings no bitmap,
            // changes nothing.
            final WeakReference<WABadge> weakThis = new WeakReference<WABadge>(this);
            
            //Load the badge.
            SmartImageLoader imageLoader = SmartImageLoader.getSharedInstance(_context);
            imageLoader.getImageBitmapWithCompletionHandler(vo.imageUrl, null, new SmartImageLoaderHandler() {
                @Override
                public void run() {
                    if( bitmap != null ) {
                    	WABadge myThis = weakThis.get();
                        if( myThis != null ) {
                            myThis._imageView.setImageBitmap(bitmap);
                        }
                    }
                }
            });
			
            // Runs straight away, before the bitmap arrives, so the size limits and background are
            // already in place when the image is set.
            layoutSubviews();
		}
	}

	private void layoutSubviews() {
		// Without a delegate the mobile box of 63 by 49 dp applies; every other display mode gets
		// 81 by 63 dp.
		DDUtils.WA_DISPLAY_MODE displayMode = DDUtils.WA_DISPLAY_MODE.WA_DISPLAY_MODE_MOBILE;
		
		WACellTouchDelegate delegate = getDelegate();
		if( delegate != null ) {
			displayMode = delegate.getDisplayMode();
		}
		
		//The max width/height of the badge.
		float maxBadgeWidth;
		float maxBadgeHeight;
		switch (displayMode) {
			case WA_DISPLAY_MODE_MOBILE:
				maxBadgeWidth = DDUtils.dpToPx(63.0F);
				maxBadgeHeight = DDUtils.dpToPx(49.0F);
				break;
	
			default:
				maxBadgeWidth = DDUtils.dpToPx(81.0F);
				maxBadgeHeight = DDUtils.dpToPx(63.0F);
				break;
		}

		//Apply the max sizes for the badge imageView.
		_imageView.setMaxWidth(Math.round(maxBadgeWidth));
		_imageView.setMaxHeight(Math.round(maxBadgeHeight));
		
		//If the badge has a border add the default shadow frame around the badge.
		if( hasBorder() ) {
			setBackgroundResource(R.drawable.badge_shadow);
		} else {
			setBackgroundResource(0);
		}
		
		//Make sure the imageView is displayed correctly.
		_imageView.invalidate();
	}
	
	private boolean hasBorder() {
		if( _vo != null ) {
			return _vo.hasBorder;
		}
		
		return false;
	}
	
	private WACellTouchDelegate getDelegate() {
        if( weakDelegate != null ) {
        	return weakDelegate.get();
        }
        return null;
	}
}
