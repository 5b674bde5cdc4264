/*
 * Shows a full-screen white overlay holding a large image with a logo above its right edge, fading
 * it in and out around a wait. The constructor builds both children once, sizing them from the
 * screen with one shared scale factor, and leaves the overlay invisible with no image set. open
 * makes it visible, loads the drawable and fades it in; close fades it out, then hides it and
 * clears the image.
 */
package ch.garnefen.watson.views.signup.subViews;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import ch.garnefen.watson.R;
import ch.garnefen.watson.WASettings;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.views.customViews.WALogo;

/**
 * Screen shown, when the signup data is sent to the server. Displays the Robi Image and the logo
 */
public class WAViewSignUpProgress extends RelativeLayout {

	/**
	 * progress indicator
	 */
	ProgressBar _indicatorView;

	/**
	 * Robi image
	 */
	ImageView _robi;

	/**
	 * Logo placed above the image, sized with the image's scale factor.
	 */
	WALogo _logo;





	/**
	 * Constructor
	 * @param context HAS TO BE AN ACTIVITY
	 */
	public WAViewSignUpProgress(final Activity context) {
		super(context);

		setBackgroundColor(Color.WHITE);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		this.setLayoutParams(params);
		// Stays invisible until open is called.
		this.setVisibility(View.INVISIBLE);


		// Reference size of the image; only its aspect ratio and the scale factor below matter.
		float origImageWidth = 351;
		float origImageHeight = 504;

		int imgWidth;
		int imgHeight;

		int availableSpace;
		// Margin taken off both screen width and height: 300dp on a pad, 20dp otherwise.
		if(DDUtils.isPad()){
			availableSpace = DDUtils.dpToPxRounded(300);
		} else {
			availableSpace = DDUtils.dpToPxRounded(20);
		}

		Display display = context.getWindowManager().getDefaultDisplay();
		Point displaySize = new Point();
		display.getSize(displaySize);
		float maxWidth = displaySize.x - availableSpace;
		float maxHeight = displaySize.y - availableSpace;

		float w = maxWidth / origImageWidth;
		float h = maxHeight / origImageHeight;
		// The smaller ratio makes both sides fit. Example: 1080x1920 screen, 60px margin gives
		// 1020/351≈2.906 and 1860/504≈3.690, so factor 2.906 and image 1020x1465.
		float imgFactor = Math.min(w, h);

		imgWidth = Math.round(origImageWidth * imgFactor);
		imgHeight = Math.round(origImageHeight * imgFactor);

		RelativeLayout.LayoutParams roboParam = new RelativeLayout.LayoutParams(imgWidth, imgHeight);
		roboParam.addRule(RelativeLayout.CENTER_IN_PARENT);

		_robi = new ImageView(context);
		// An id is needed so the logo's layout rules can point at this view.
		_robi.setId(DDUtils.generateViewId());
		_robi.setLayoutParams(roboParam);
		// FIT_CENTER draws the image inside the 30dp top padding, pushing it slightly down within
		// its bounds.
		_robi.setPadding(0, DDUtils.dpToPxRounded(30), 0, 0);
		_robi.setScaleType(ImageView.ScaleType.FIT_CENTER);
		this.addView(_robi);






		// logo view
		float origLogoWidth = 150;

		// With factor 2.906 the logo is 150*2.906≈436px wide.
		int logoWidth = Math.round(origLogoWidth * imgFactor);

		RelativeLayout.LayoutParams logoParam = new RelativeLayout.LayoutParams(logoWidth, ViewGroup.LayoutParams.WRAP_CONTENT);


		int verticalMargin = Math.round(10*imgFactor);
		int horizontalMargin = Math.round(0*imgFactor);

		logoParam.setMargins(0, 0, horizontalMargin, verticalMargin);

		// The bottom margin keeps a gap above the image; right edges line up.
		logoParam.addRule(RelativeLayout.ABOVE, _robi.getId());
		logoParam.addRule(RelativeLayout.ALIGN_RIGHT, _robi.getId());

		_logo = new WALogo(context, Color.BLACK, WASettings.WA_COLOR_MAGENTA);

		_logo.setId(DDUtils.generateViewId());
		_logo.setLayoutParams(logoParam);
		this.addView(_logo);

	}





	/**
	 * Animates the visibility to "true" and shows the Robi Image
	 */
	public void open(){

		this.setVisibility(View.VISIBLE);
		this.invalidate();

		_robi.invalidate();
		// The drawable is loaded only here, and close releases it.
		_robi.setImageResource(R.drawable.robo_pinky);

		// 500 ms linear fade-in from fully transparent.
		Animation anima = new AlphaAnimation(0.0f, 1.0f);
		anima.setInterpolator(new LinearInterpolator());
		anima.setDuration(500);

		//start the animation
		this.startAnimation(anima);
	}





	/**
	 * Animates the visibility to "false" and hides the Robi Image
	 */
	public void close(){

		Animation anima = new AlphaAnimation(1.0f, 0.0f);
		anima.setInterpolator(new LinearInterpolator());
		anima.setDuration(500);


		//hide the view and release the image once faded out
		anima.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Hiding waits until the fade ends, since hiding at once would cut the fade-out
				// short.
				setVisibility(View.INVISIBLE);
				_robi.setImageResource(0);
			}
		});

		//start the animation
		this.startAnimation(anima);
	}

}
