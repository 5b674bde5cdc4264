/*
 * Shows a full-screen offline notice made of a sleep image, a translated message and a reload
 * button, with colours picked by the TYPE given at construction and a layout for tablet or phone
 * and the current orientation. The view starts invisible. open() fades it in over 500 ms, and
 * close() fades it out and releases the image. A call that arrives while a fade is running is
 * stored in _openLater or _closeLater and replayed when that fade ends, so two fades never run at
 * once.
 */
package ch.garnefen.watson.views.customViews;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.garnefen.watson.R;
import ch.garnefen.watson.WASettings;
import ch.garnefen.watson.controller.Skin;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.Translate;

public class WAOfflineScreen extends RelativeLayout
{
	/**
	 * Public so the owner can attach the reload action; this class sets no click listener on it.
	 */
	public WAButton btnReload;
	private TextView _text;
	private ImageView _sleepImage;
	/**
	 * Holds the requested state and is flipped at the start of open() and close() even while a
	 * fade is running; _animationIsRunning stops a second fade from starting.
	 */
	private boolean _isOpen;
	private boolean _animationIsRunning;
	/**
	 * Deferred requests, each one consumed by the end callback of the opposite fade.
	 */
	private boolean _openLater;
	private boolean _closeLater;
	private TYPE _type = TYPE.SIMPLE;


	public WAOfflineScreen(Context context, TYPE type)
	{
		super(context);

		// Load the layout
		initView(context, type);
	}

	/**
	 * The inflation constructors always use SIMPLE, because no attribute selects a type.
	 */
	public WAOfflineScreen(Context context) {
		super(context);

		// Load the layout
		initView(context, TYPE.SIMPLE);
	}

	public WAOfflineScreen(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Load the layout
		initView(context, TYPE.SIMPLE);
	}

	public WAOfflineScreen(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Load the layout
		initView(context, TYPE.SIMPLE);
	}

	/**
	 * Each call adds a new image, label and button, so it runs once per instance, from the
	 * constructors.
	 */
	public void initView(Context context, TYPE type)
	{
		_type = type;

		// Starts hidden so the first open() finds a non-visible view and fades it in.
		this.setVisibility(View.INVISIBLE);

		int fontSize;
		if(DDUtils.isPad()) {
			fontSize = 30;
		}
		else {
			fontSize = 22;
		}

		_sleepImage = new ImageView(context);
		_sleepImage.setId(DDUtils.generateViewId());
		// Stops the framework from saving and restoring the state of these generated-id children.
		_sleepImage.setSaveEnabled(false);
		addView(_sleepImage);

		// FRONT and SIMPLE both get black, and only STORY gets white.
		if (type == TYPE.FRONT) {
			this.setBackgroundColor(Color.BLACK);
		}
		else if (type == TYPE.STORY) {
			this.setBackgroundColor(Color.WHITE);
		}
		else {
			this.setBackgroundColor(Color.BLACK);
		}

		_text = new TextView(context);
		_text.setId(DDUtils.generateViewId());
		_text.setSaveEnabled(false);
		_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		_text.setTypeface(Skin.FontGudea());
		_text.setText(Translate.translate("no_internet_connection"));
		_text.setTextColor(WASettings.WA_COLOR_TEXT);
		_text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		addView(_text);

		btnReload = new WAButton(context);
		btnReload.setId(DDUtils.generateViewId());
		btnReload.setSaveEnabled(false);
		btnReload.setTypeface(Skin.FontGudea());
		btnReload.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		btnReload.setText(Translate.translate("reload"));
		// STORY pairs the white background with magenta; every other type uses cyan for both text
		// and outline.
		if (type == TYPE.STORY) {
			btnReload.setTextColor(WASettings.WA_COLOR_MAGENTA);
			btnReload.setOutlineColor(WASettings.WA_COLOR_MAGENTA);
		}
		else {
			btnReload.setTextColor(WASettings.WA_COLOR_CYAN);
			btnReload.setOutlineColor(WASettings.WA_COLOR_CYAN);
		}
		addView(btnReload);

		// Sets the first layout params; the text's ABOVE rule depends on btnReload already having
		// its id.
		this.onConfigurationChanged();
	}

	/**
	 * Takes no Configuration argument, so it is not the View callback; it runs from initView and
	 * from explicit calls only.
	 */
	public void onConfigurationChanged()
	{
		RelativeLayout.LayoutParams imageParams;
		RelativeLayout.LayoutParams textParams;
		RelativeLayout.LayoutParams btnParams;

		if(DDUtils.isPad())
		{
			float ratio = 0.5f;

			// Tablet image is 0.5 × 1010 = 505 dp wide and 0.5 × 592 = 296 dp high, which keeps
			// the 1010:592 aspect.
			imageParams = new RelativeLayout.LayoutParams(DDUtils.dpToPxRounded(ratio * 1010),
					DDUtils.dpToPxRounded(ratio * 592));
			imageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			textParams = new RelativeLayout.LayoutParams(DDUtils.dpToPxRounded(380), RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The text stacks directly above the button, and the button is pinned to the bottom,
			// so the button's bottom margin moves the whole block vertically.
			textParams.addRule(RelativeLayout.ABOVE, btnReload.getId());
			textParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			textParams.bottomMargin = DDUtils.dpToPxRounded(20);

			btnParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, DDUtils.getButtonHeight());
			btnParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			btnParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			// Landscape has less height, so it uses a smaller image top margin and a smaller
			// button bottom margin.
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				imageParams.topMargin = DDUtils.dpToPxRounded(100);
				btnParams.bottomMargin = DDUtils.dpToPxRounded(205);
			}
			else
			{
				imageParams.topMargin = DDUtils.dpToPxRounded(250);
				btnParams.bottomMargin = DDUtils.dpToPxRounded(240);
			}
		}
		else
		{
			// Phone image is 0.268 × 1010 = 270.68 dp by 0.268 × 592 = 158.656 dp before rounding,
			// close to the 270 dp text width.
			float ratio = 0.268f;

			imageParams = new RelativeLayout.LayoutParams(DDUtils.dpToPxRounded(ratio * 1010),
					DDUtils.dpToPxRounded(ratio * 592));
			imageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			textParams = new RelativeLayout.LayoutParams(DDUtils.dpToPxRounded(270), RelativeLayout.LayoutParams.WRAP_CONTENT);
			textParams.addRule(RelativeLayout.ABOVE, btnReload.getId());
			textParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			textParams.bottomMargin = DDUtils.dpToPxRounded(20);

			btnParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, DDUtils.getButtonHeight());
			btnParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			btnParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				imageParams.topMargin = DDUtils.dpToPxRounded(24);
				btnParams.bottomMargin = DDUtils.dpToPxRounded(50);
			}
			else
			{
				imageParams.topMargin = DDUtils.dpToPxRounded(125);
				btnParams.bottomMargin = DDUtils.dpToPxRounded(150);
			}
		}
		if (_sleepImage != null) {
			_sleepImage.setLayoutParams(imageParams);
		}
		_text.setLayoutParams(textParams);
		btnReload.setLayoutParams(btnParams);
	}

	public void open()
	{
		if(_isOpen)
			return;
		_isOpen = true;

		// _isOpen is already true here, so a repeated open() returns at the guard while this
		// request waits for the running fade to end.
		if(_animationIsRunning)
		{
			_openLater = true;
			return;
		}

		// Skips the fade when the view is already visible.
		if(this.getVisibility() != View.VISIBLE)
		{
			// Decoding the drawable can throw OutOfMemoryError; it is caught so the screen still
			// fades in, possibly with no image.
			try
			{
				if (_type == TYPE.FRONT) {
					_sleepImage.setImageResource(R.drawable.sleeep_well);
				}
				else if (_type == TYPE.STORY) {
					_sleepImage.setImageResource(R.drawable.sleeep_well_white_www);
				}
				else {
					// SIMPLE shows no picture; resource id 0 clears the image.
					_sleepImage.setImageResource(0);
				}
			}
			catch(OutOfMemoryError e)
			{
				e.printStackTrace();
			}
			this.setVisibility(View.VISIBLE);

			// Set before the animation starts so any open() or close() during the fade is
			// deferred.
			_animationIsRunning = true;
			Animation a = new AlphaAnimation(0, 1);
			a.setInterpolator(new LinearInterpolator());
			a.setDuration(500);
			a.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					_animationIsRunning = false;
					// A close() during the fade flipped _isOpen to false; setting it back lets the
					// replayed close() pass its guard instead of returning early.
					_isOpen = true;

					if (_closeLater) {
						_closeLater = false;
						close();
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
			startAnimation(a);
		}
	}

	public void close()
	{
		if(!_isOpen)
			return;
		_isOpen = false;

		if(_animationIsRunning)
		{
			_closeLater = true;
			return;
		}

		// Fades out only a view that is not already invisible.
		if(this.getVisibility() != View.INVISIBLE)
		{
			_animationIsRunning = true;

			Animation a = new AlphaAnimation(1, 0);
			a.setInterpolator(new LinearInterpolator());
			a.setDuration(500);
			a.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					_animationIsRunning = false;
					// Restored to false so a replayed open() passes its guard.
					_isOpen = false;

					setVisibility(View.INVISIBLE);
					// Releases the image until the next open() sets it again.
					_sleepImage.setImageResource(0);

					if (_openLater) {
						_openLater = false;
						open();
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
			startAnimation(a);
		}
	}

	public static enum TYPE {SIMPLE, FRONT, STORY}

}
