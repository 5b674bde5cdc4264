package ch.garnefen.watson.views.customViews;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.garnefen.watson.L;
import ch.garnefen.watson.R;
import ch.garnefen.watson.WASettings;
import ch.garnefen.watson.controller.Skin;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.SmartImageLoader;
import ch.garnefen.watson.util.SmartImageLoaderHandler;

import java.lang.ref.WeakReference;
import java.net.URL;

/**
 * Black header bar with a centered title, a 44 dp tag cloud button at the right and, on the front
 * page, the watson logo with an optional secondary logo to its right. The delegate is held weakly,
 * so taps do nothing once it has been collected.
 */
public class WANavigationBar extends RelativeLayout {
	private TextView _headerTitle;
	private WALogo _watsonLogo;
	private WeakReference<WANavigationBarDelegate> _delegate;
	/**
	 * Static, and reassigned by every constructor to the shared loader for that context.
	 */
	private static SmartImageLoader imageLoader;
	private final int logoWidth = DDUtils.dpToPxRounded(90);
	private ImageView _secondaryLogo;

	public WANavigationBar(Context context, WANavigationBarDelegate delegate) {
		super(context);

		_delegate = new WeakReference<WANavigationBarDelegate>(delegate);
		imageLoader = SmartImageLoader.getSharedInstance(context);

		this.setId(DDUtils.generateViewId());

		// set background color
		this.setBackgroundColor(Color.BLACK);

		// swallow touch events
		this.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// do not propagate touch events
			}
		});

		/** setup header title **/

		// define layout param
		RelativeLayout.LayoutParams headerTitleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Centered in the whole bar, so a long title can run under the logo or the tag cloud
		// button.
		headerTitleParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		// init header title with layout param
		_headerTitle = new TextView(getContext());
		_headerTitle.setId(DDUtils.generateViewId());
		_headerTitle.setLayoutParams(headerTitleParams);
		_headerTitle.setTypeface(Skin.FontGudeaBold());
		_headerTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);

		// add title to view
		this.addView(_headerTitle);


		/** init tag cloud button **/

		// define layout param
		RelativeLayout.LayoutParams tclParams = new RelativeLayout.LayoutParams(DDUtils.dpToPxRounded(44), DDUtils.dpToPxRounded(44));
		tclParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		// init button with layout param and image resource
		ImageButton tclButton = new ImageButton(getContext());
		tclButton.setId(R.id.front_btn_tag_cloud);
		tclButton.setLayoutParams(tclParams);
		tclButton.setBackgroundColor(Color.TRANSPARENT);
		tclButton.setImageResource(R.drawable.icon_tag_cloud);

		// add button to view
		this.addView(tclButton);

		// add listener to button
		tclButton.setOnClickListener(new ImageView.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The delegate may already be gone, so every callback resolves the weak reference
				// and skips the call on null.
				WANavigationBarDelegate tempDelegate = _delegate.get();
				if (tempDelegate!=null) {
					tempDelegate.didTouchTagCloudButton();
				}
			}
		});


	}

	/**
	 * Height of the bar in pixels. It is also used as the logo height, so it matches the 44 dp tag
	 * cloud button.
	 */
	public static int headerHeight() {
		return DDUtils.dpToPxRounded(44);
	}

	/**
	 * removes the watson logo
	 */
	public void hideLogo() {

		if (_watsonLogo != null) {
			this.removeView(_watsonLogo);
			_watsonLogo = null;
		}
		if (_secondaryLogo != null) {
			this.removeView(_secondaryLogo);
			_secondaryLogo = null;
		}
	}

	/**
	 * shows the primary "watson logo" and clears the header title
	 */
	public void showFront() {

		// The logo is created only once, so repeated calls just clear the title. The title color
		// is left as set by showTagFront.
		if (_watsonLogo == null) {
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(logoWidth, headerHeight());
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			layoutParams.leftMargin = DDUtils.dpToPxRounded(12);

			_watsonLogo = new WALogo(getContext(), Color.WHITE, WASettings.WA_COLOR_MAGENTA);
			_watsonLogo.setId(R.id.front_watson_logo);
			_watsonLogo.setLayoutParams(layoutParams);
			_watsonLogo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					// call delegate method
					WANavigationBarDelegate tempDelegate = _delegate.get();
					if (tempDelegate != null) {
						tempDelegate.didTouchWatsonLogo();
					}
				}
			});

			this.addView(_watsonLogo);
		}

		// reset header title
		_headerTitle.setText("");

	}

	/**
	 * Removes the primary logo and shows tagName as the title in the given color.
	 */
	public void showTagFront(String tagName, int color) {
		if (_watsonLogo != null) {
			this.removeView(_watsonLogo);
			_watsonLogo = null;
		}
		if (_secondaryLogo != null) {
			this.removeView(_secondaryLogo);
			_secondaryLogo = null;
		}

		// show tag name as header title
		_headerTitle.setText(tagName);
		_headerTitle.setTextColor(color);

	}

	/**
	 * loads and displays the secondary logo next to the watson logo
	 * @param secondaryLogoUrl the secondary logo asset url
	 */
	public void setSecondaryLogo(URL secondaryLogoUrl) {

		// Ignored unless the primary logo is shown, because the secondary logo is laid out to the
		// right of the primary logo's id.
		if (_watsonLogo != null) {

			L.d("Loading secondary logo " + secondaryLogoUrl);

			// The existing view is reused and only its image is reloaded.
			if (_secondaryLogo != null) {
				loadSecondaryLogo(secondaryLogoUrl);
			} else {
				//setup secondary logo view
				_secondaryLogo = new ImageView(getContext());

				// define layout param
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(logoWidth, headerHeight());
				layoutParams.addRule(RelativeLayout.RIGHT_OF, _watsonLogo.getId());
				_secondaryLogo.setLayoutParams(layoutParams);

				// add tap listener
				_secondaryLogo.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						// call delegate method
						WANavigationBarDelegate tempDelegate = _delegate.get();
						if (tempDelegate != null) {
							tempDelegate.didTouchSecondaryLogo();
						}
					}
				});

				// load secondary logo
				loadSecondaryLogo(secondaryLogoUrl);

				// add view
				this.addView(_secondaryLogo);
			}

		}
	}

	/**
	 * method for loading and displaying secondary logos from url
	 * @param secondaryLogoUrl the secondary logo asset url
	 */
	private void loadSecondaryLogo(URL secondaryLogoUrl) {

		// create weak secondary logo for Handler
		final WeakReference<ImageView> tempLogo = new WeakReference<>(_secondaryLogo);

		// load image here
		imageLoader.getImageBitmapWithCompletionHandler(secondaryLogoUrl, null, new SmartImageLoaderHandler() {
			@Override
			public void run() {

				// validate bitmap
				if (bitmap != null) {

					// The handler holds the view only weakly, so a pending load does not keep it
					// alive. A null bitmap leaves the previous image in place.
					ImageView tempLogo2 = tempLogo.get();
					if (tempLogo2 != null) {
						tempLogo2.setImageBitmap(bitmap);
					}
				}
			}
		});
	}

}
