/*
 * A RelativeLayout page that holds its delegate only through a weak reference, so the page never
 * keeps the delegate alive by itself; getDelegate hands it back and may return null once the
 * delegate has been collected.
 */
package ch.garnefen.watson.views.gallery.imagePage;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

public class WAViewControllerPage extends RelativeLayout {
	private WeakReference<WAViewControllerPageDelegate> _weakDelegate;
	
	public WAViewControllerPage(Context context) {
		super(context);
	}
	
	public WAViewControllerPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public WAViewControllerPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setDelegate(WAViewControllerPageDelegate delegate) {
		// A null delegate clears the reference instead of wrapping null.
		if (delegate != null) {
			_weakDelegate = new WeakReference<WAViewControllerPageDelegate>(delegate);	
		} else {
			_weakDelegate = null;
		}
	}
	
	public WAViewControllerPageDelegate getDelegate() {
		return _weakDelegate != null ? _weakDelegate.get() : null;
	}
}
