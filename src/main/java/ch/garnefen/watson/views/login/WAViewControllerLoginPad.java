/*
 * Builds the email login screen entirely in code inside a white ScrollView and wires its buttons
 * to email login, sign-up, password reset and social login. Tapping login swaps the content view
 * to a progress view, waits two seconds, then calls the controller with a completion block owned
 * by a retained headless fragment. That block hands the result to whichever activity instance is
 * attached at that moment, so the result still lands after a configuration change recreates the
 * activity. Social login runs in a separate activity for result, and both paths either close the
 * screen or restore the form.
 */
package ch.garnefen.watson.views.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ch.garnefen.watson.Environment;
import ch.garnefen.watson.R;
import ch.garnefen.watson.WASettings;
import ch.garnefen.watson.controller.Skin;
import ch.garnefen.watson.controller.WAControllerCompletionBlock;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.DDViewController;
import ch.garnefen.watson.util.Translate;
import ch.garnefen.watson.util.WAGoogleAnalytics;
import ch.garnefen.watson.util.WAWebView;
import ch.garnefen.watson.views.customViews.WAButton;
import ch.garnefen.watson.views.customViews.WALogo;
import ch.garnefen.watson.views.login.subViews.WAViewLoginProgress;
import ch.garnefen.watson.views.signup.WAViewControllerSignUp;

import com.dudagroup.collector.Collector;

import java.util.HashMap;

/**
 * Login activity that lays out one of two arrangements: pad in landscape, or everything else. The
 * views are created once in onCreate, and the layout method called there sets their layout params.
 */
public class WAViewControllerLoginPad extends DDViewController {

	/**
	 * Intent extra key read in onCreate. When the extra is true, a successful login finishes this
	 * activity with RESULT_OK instead of opening the front screen.
	 */
	public static final String RETURN = "SIGNUP_RETURN";
	/**
	 * Fragment tag used both to find the retained fragment after recreation and to add it the
	 * first time, so both places must use the same string.
	 */
	public static final String WA_VIEW_CONTROLLER_LOGIN_PAD_FRAGMENT = "WAViewControllerLoginPadFragment";

	/**
	 * Copied from the RETURN extra once in onCreate. Only closeActivity reads it.
	 */
	private boolean goBack;

	/**
	 * Request code passed to startActivityForResult. onActivityResult does not compare it, so the
	 * result code alone drives what happens.
	 */
	private static final int SOCIAL_LOGIN_ACTIVITY = 0;

	private EditText _inputMail;
	private EditText _inputPassword;
	/**
	 * Created lazily by getLoginProgress and kept for the activity's lifetime. While it is the
	 * content view, the form in _scrollView is detached until a result handler puts it back.
	 */
	private WAViewLoginProgress _loginProgress;
	/**
	 * Root of the form. It is kept so result handlers can restore it as the content view after the
	 * progress view was shown.
	 */
	private ScrollView _scrollView;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		Intent returnIntent = getIntent();
		this.goBack = returnIntent.getBooleanExtra(RETURN, false);

		// A retained fragment survives activity recreation, so looking it up first reuses the same
		// completion blocks. Any login request still in flight can then report to the new
		// activity.
		FragmentManager fm = getFragmentManager();
		// Check to see if we have retained the fragment
		fragment = (WAViewControllerLoginPadFragment) fm.findFragmentByTag(WAViewControllerLoginPad.WA_VIEW_CONTROLLER_LOGIN_PAD_FRAGMENT);

		// If not retained (or first time running), create a new one
		if (fragment == null) {
			fragment = new WAViewControllerLoginPadFragment();
			// The fragment is added with a tag only and has no container or view. It exists only
			// to hold the completion blocks.
			fm.beginTransaction().add(fragment,	WAViewControllerLoginPad.WA_VIEW_CONTROLLER_LOGIN_PAD_FRAGMENT).commit();
		}

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();

		display.getSize(size);

		int width = size.x;
		int defaultTextColor = WASettings.WA_COLOR_TEXT;
		int defaultButtonTextColor = WASettings.WA_COLOR_MAGENTA;
		int designRefWidth = DDUtils.dpToPxRounded(326);
		int designRefPadding = DDUtils.dpToPxRounded(33);
		// This is the column width, capped by the design width and by the screen minus padding on
		// both sides. For example, a 1080-pixel-wide display with designRefWidth 978 and padding
		// 99 gives min(978, 1080 − 198) = 882.
		int infoWidth = Math.min(designRefWidth, width - designRefPadding * 2);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		_scrollView = new ScrollView(this);
		_scrollView.setId(R.id.login_scroll_view);
		_scrollView.setBackgroundColor(Color.WHITE);
		_scrollView.setLayoutParams(lp);

		// The ScrollView is the first content view. getLoginProgress later replaces it, and the
		// result handlers set it back.
		setContentView(_scrollView);

		RelativeLayout holder = new RelativeLayout(this);
		holder.setId(R.id.login_holder);
		holder.setPadding(0, 0, 0, DDUtils.dpToPxRounded(20));
		// The holder is the ScrollView's single child. Every control except the social-login group
		// is added to it directly.
		_scrollView.addView((View) holder);

		// sm-holder

		RelativeLayout smHolder = new RelativeLayout(this);
		// Groups the social-login text and the three icon buttons. The layout methods can then
		// place the group as one block and anchor the sign-up button or its margins to it.
		smHolder.setId(R.id.login_sm_holder);
		holder.addView((View) smHolder);

		// sub title

		TextView txtSubTitle = new TextView(this);
		txtSubTitle.setId(R.id.login_subtitle);
		txtSubTitle.setTypeface(Skin.FontGudea());
		txtSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);
		txtSubTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		txtSubTitle.setText(Translate.translate("welcome by"));

		holder.addView((View) txtSubTitle);

		// logo
		WALogo logo;

		// The pad and phone variants draw the logo in different colors.
		if ( DDUtils.isPad() ) {
			logo = new WALogo(this, defaultButtonTextColor, defaultButtonTextColor);
		} else {
			logo = new WALogo(this, WASettings.WA_COLOR_CYAN, WASettings.WA_COLOR_CYAN);
		}

		logo.setId(R.id.login_logo);

		holder.addView((View) logo);

		// input-e-mail

		_inputMail = new EditText(this, DDUtils.getBlackCursor(this));
		_inputMail.setId(R.id.login_input_mail);
		_inputMail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		_inputMail.setTextColor(defaultTextColor);
		_inputMail.setTypeface(Skin.FontInputField());
		_inputMail.setHint(Translate.translate("e-mail address"));
		_inputMail.setHintTextColor(defaultTextColor);

		if ( Environment.TYPE == Environment.Type.DEBUG ) {
			_inputMail.setText("");
		}

		holder.addView((View) _inputMail);

		// input-password

		_inputPassword = new EditText(this, DDUtils.getBlackCursor(this));
		_inputPassword.setId(R.id.login_input_pwd);
		_inputPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		_inputPassword.setTextColor(defaultTextColor);
		_inputPassword.setTypeface(Skin.FontInputField());
		_inputPassword.setHint(Translate.translate("password"));
		_inputPassword.setHintTextColor(defaultTextColor);

		if ( Environment.TYPE == Environment.Type.DEBUG ) {
			_inputPassword.setText("");
		}

		holder.addView((View) _inputPassword);

		// btn-login

		WAButton btnLogin = new WAButton(this);
		btnLogin.setContentDescription("Login");
		btnLogin.setId(R.id.login_btn_login);
		btnLogin.setTypeface(Skin.FontButtons());
		btnLogin.setText(Translate.translate("login"));
		btnLogin.setTextColor(WASettings.WA_DEFAULT_BUTTON);
		btnLogin.setBackgroundColor(WASettings.WA_CYAN_BUTTON_BG);
		btnLogin.setOutlineColor(WASettings.WA_CYAN_BUTTON_OUTLINE);
		btnLogin.setStrokeWidth(DDUtils.dpToPxRounded(2));
		btnLogin.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The tap handler only forwards to onLogin. Hiding the keyboard, showing progress
				// and the delayed request all happen there.
				onLogin();
			}
		});

		holder.addView((View) btnLogin);

		// btn-signup

		lp.setMargins(0, DDUtils.dpToPxRounded(44), 0, 0);
		lp.addRule(RelativeLayout.BELOW, btnLogin.getId());

		WAButton btnSignUp = new WAButton(this);
		btnSignUp.setId(R.id.login_btn_signup);
		btnSignUp.setTypeface(Skin.FontButtons());
		btnSignUp.setText(Translate.translate("register"));
		btnSignUp.setTextColor(WASettings.WA_DEFAULT_BUTTON);
		btnSignUp.setBackgroundColor(WASettings.WA_GRAY_BUTTON_BG);
		btnSignUp.setOutlineColor(WASettings.WA_GRAY_BUTTON_OUTLINE);
		btnSignUp.setStrokeWidth(DDUtils.dpToPxRounded(2));
		btnSignUp.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onSignUp();
			}
		});

		holder.addView((View) btnSignUp);

		// txt-signup-with

		TextView txtOrSignUpWith = new TextView(this);
		txtOrSignUpWith.setId(R.id.login_txt_socialmedia_signup);
		txtOrSignUpWith.setTypeface(Skin.FontGudea());
		txtOrSignUpWith.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);
		txtOrSignUpWith.setBackgroundColor(Color.TRANSPARENT);
		txtOrSignUpWith.setText(Translate.translate("login_or_signup_with"));
		txtOrSignUpWith.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		txtOrSignUpWith.setTextColor(defaultTextColor);

		// The caption and the social icons go into smHolder rather than holder. Their BELOW rules
		// therefore refer to siblings inside that group.
		smHolder.addView((View) txtOrSignUpWith);

		// btn-facebook

		ImageButton btnFacebook = new ImageButton(this);
		btnFacebook.setId(R.id.login_btn_facebook);
		btnFacebook.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				openSocialLogin("facebook");
			}
		});

		smHolder.addView((View) btnFacebook);

		// btn-google

		ImageButton btnGooglePlus = new ImageButton(this);
		btnGooglePlus.setId(R.id.login_btn_google_plus);
		btnGooglePlus.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				openSocialLogin("google");
			}
		});

		smHolder.addView((View) btnGooglePlus);

		// btn-twitter

		ImageButton btnTwitter = new ImageButton(this);
		btnTwitter.setId(R.id.login_btn_twitter);
		btnTwitter.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				openSocialLogin("twitter");
			}
		});

		smHolder.addView((View) btnTwitter);

		int sdkVersion = android.os.Build.VERSION.SDK_INT;

		StateListDrawable states = new StateListDrawable();
	    // StateListDrawable picks the first entry whose states match. The -state_pressed entry
	    // matches whenever the button is not pressed, so the pressed case falls through to the
	    // "_over" image.
	    states.addState(new int[] {-android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.icon_facebook));
	    states.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.icon_facebook_over));

	    // setBackground only exists from API 16 (Jelly Bean), so older devices use the deprecated
	    // setBackgroundDrawable. The same check repeats for each icon.
	    if (sdkVersion < android.os.Build.VERSION_CODES.JELLY_BEAN) {
		    btnFacebook.setBackgroundDrawable(states);
	    } else {
		    btnFacebook.setBackground(states);
	    }

		states = new StateListDrawable();
		states.addState(new int[] {-android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.icon_google_plus));
		states.addState(	new int[] {android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.icon_google_plus_over));

		if (sdkVersion < android.os.Build.VERSION_CODES.JELLY_BEAN) {
		    btnGooglePlus.setBackgroundDrawable(states);
		} else {
		    btnGooglePlus.setBackground(states);
		}

		states = new StateListDrawable();
		states.addState(new int[] {-android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.icon_twitter));
		states.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.icon_twitter_over));

		if (sdkVersion < android.os.Build.VERSION_CODES.JELLY_BEAN) {
		    btnTwitter.setBackgroundDrawable(states);
		} else {
		    btnTwitter.setBackground(states);
		}

		// btn-pwd-forgot

		WAButton _btnPwdForgot = new WAButton(this);
		_btnPwdForgot.setId(R.id.login_btn_pwd_forgot);
		_btnPwdForgot.setTypeface(Skin.FontButtons());
		_btnPwdForgot.setText(Translate.translate("password forgot"));
		_btnPwdForgot.setTextColor(WASettings.WA_DEFAULT_BUTTON);
		_btnPwdForgot.setBackgroundColor(WASettings.WA_GRAY_BUTTON_BG);
		_btnPwdForgot.setOutlineColor(WASettings.WA_GRAY_BUTTON_OUTLINE);
		_btnPwdForgot.setStrokeWidth(DDUtils.dpToPxRounded(2));
		_btnPwdForgot.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onPasswordForgot();
			}

		});

		// Only a pad in landscape gets the two-column layout. Phones in any orientation and pads
		// in portrait get the single column.
		if ( ( DDUtils.isPad() ) && ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ) {

			layoutLandscape(width, infoWidth, smHolder, txtSubTitle, logo,
					btnLogin, btnSignUp, txtOrSignUpWith, btnFacebook,
					btnGooglePlus, btnTwitter);

		} else {

			layoutPortrait(width, infoWidth, holder, smHolder, txtSubTitle,
					logo, btnLogin, btnSignUp, txtOrSignUpWith, btnFacebook,
					btnGooglePlus, btnTwitter, _btnPwdForgot);

		}

		// This inherited call runs after the layout is chosen, so the status bar is set up over
		// the finished view tree.
		createStatusBar();

		// INVISIBLE, unlike GONE, keeps the views' space. The social block and the sign-up button
		// placed relative to it stay in the same position whether or not social login is enabled.
		int visibility = WASocialLoginActivity.isSocialLoginEnabled() ? View.VISIBLE : View.INVISIBLE;

		btnFacebook.setVisibility(visibility);
		btnGooglePlus.setVisibility(visibility);
		btnTwitter.setVisibility(visibility);
		txtOrSignUpWith.setVisibility(visibility);
	}

	private void layoutPortrait(int width, int infoWidth, RelativeLayout holder,
			RelativeLayout smHolder, TextView txtSubTitle, WALogo logo,
			WAButton btnLogin, WAButton btnSignUp, TextView txtOrSignUpWith,
			ImageButton btnFacebook, ImageButton btnGooglePlus,
			ImageButton btnTwitter, WAButton _btnPwdForgot) {
		FrameLayout.LayoutParams slp;
		RelativeLayout.LayoutParams lp;
		// Centers the column by splitting the leftover width evenly. With width 1080 and infoWidth
		// 882, each side gets (1080 − 882) × 0.5 = 99.
		int marginWith = (int)((width - infoWidth)*0.5f);
		int gapTop = 0;
		int gapLogo = 0;
		int gapSocialMedia = 0;

		// On a phone the three extra gaps stay 0. Only a pad in portrait spreads the sections
		// apart.
		if ( DDUtils.isPad() ) {
			gapTop = DDUtils.dpToPxRounded(70);
			gapLogo = DDUtils.dpToPxRounded(30);
			gapSocialMedia = DDUtils.dpToPxRounded(60);
		}

		// ScrollView extends FrameLayout, so its child needs FrameLayout params. Fixing the holder
		// to infoWidth with equal side margins is what centers the column.
		slp = new FrameLayout.LayoutParams(
				infoWidth, FrameLayout.LayoutParams.WRAP_CONTENT);

		slp.setMargins(marginWith, 0, marginWith, 0);
		holder.setLayoutParams(slp);

		// sub-title

		lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.setMargins(0,  gapTop + DDUtils.dpToPxRounded(10), 0, 0);
		txtSubTitle.setLayoutParams(lp);

		// logo

		lp = new RelativeLayout.LayoutParams(DDUtils.dpToPxRounded(280),
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.addRule(RelativeLayout.BELOW, txtSubTitle.getId());

		lp.setMargins(0, DDUtils.dpToPxRounded(10), 0, 0);
		logo.setLayoutParams(lp);

		// mail

		lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, DDUtils.dpToPxRounded(40) + gapLogo, 0, 0);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.addRule(RelativeLayout.BELOW, logo.getId());

		_inputMail.setLayoutParams(lp);

		// password

		lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, DDUtils.dpToPxRounded(20), 0, 0);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.addRule(RelativeLayout.BELOW, _inputMail.getId());

		_inputPassword.setLayoutParams(lp);

		// button-login

		lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				DDUtils.dpToPxRounded(50));
		lp.setMargins(0, DDUtils.dpToPxRounded(20), 0, 0);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.addRule(RelativeLayout.BELOW, _inputPassword.getId());

		btnLogin.setLayoutParams(lp);

		// btn-pwd-forgot

		lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, DDUtils.dpToPxRounded(10), 0, 0);
		lp.addRule(RelativeLayout.BELOW, btnLogin.getId());
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

		_btnPwdForgot.setLayoutParams(lp);
		// The password-reset button is added here rather than in onCreate. Its BELOW rule on
		// btnLogin, and smHolder's rule on it, only resolve in this arrangement.
		holder.addView((View)_btnPwdForgot);

		// sm-holder

		lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, DDUtils.dpToPxRounded(40) + gapSocialMedia, 0, 0);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The social group hangs below the password-reset button. The sign-up button is then
		// placed below the group, so the vertical order is form, reset, social, sign-up.
		lp.addRule(RelativeLayout.BELOW, _btnPwdForgot.getId());

		smHolder.setLayoutParams(lp);

		// sm - txt-signup-with

		lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, 0, DDUtils.dpToPxRounded(10));

		txtOrSignUpWith.setLayoutParams(lp);

		// sm - btn-facebook

		lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The negative left margin pulls the Facebook icon 7 dp past the group's left edge.
		lp.setMargins(-DDUtils.dpToPxRounded(7), 0, 0, 0);
		lp.addRule(RelativeLayout.BELOW, txtOrSignUpWith.getId());

		btnFacebook.setLayoutParams(lp);

		// sm - btn-google
		lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		lp.addRule(RelativeLayout.BELOW, txtOrSignUpWith.getId());
		// Together with Facebook at the left and Twitter aligned right, the three icons end up at
		// the left, center and right of the column-wide group.
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

		btnGooglePlus.setLayoutParams(lp);

		// sm - btn-twitter
		lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		lp.addRule(RelativeLayout.BELOW, txtOrSignUpWith.getId());
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		btnTwitter.setLayoutParams(lp);

		// button-signup

		lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				DDUtils.dpToPxRounded(50));
		lp.setMargins(0, DDUtils.dpToPxRounded(20), 0, 0);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The sign-up button is anchored to the whole social group rather than to an individual
		// icon.
		lp.addRule(RelativeLayout.BELOW, smHolder.getId());

		btnSignUp.setLayoutParams(lp);
	}

	private void layoutLandscape(int width, int infoWidth,
			RelativeLayout smHolder, TextView txtSubTitle, WALogo logo,
			WAButton btnLogin, WAButton btnSignUp, TextView txtOrSignUpWith,
			ImageButton btnFacebook, ImageButton btnGooglePlus,
			ImageButton btnTwitter) {
		RelativeLayout.LayoutParams lp;

		// INVISIBLE keeps the subtitle's measured space, but none of the landscape rules place
		// anything relative to it.
		txtSubTitle.setVisibility(View.INVISIBLE);

		// Two infoWidth columns share the screen, and a quarter of the leftover width serves as
		// the outer margin of each. For example, width 2048 with infoWidth 978 gives (2048 − 1956)
		// × 0.25 = 23.
		int marginWith = (int)((width - infoWidth*2)*0.25f);

		// logo

				lp = new RelativeLayout.LayoutParams(
						DDUtils.dpToPxRounded(270),
						RelativeLayout.LayoutParams.WRAP_CONTENT);

				// The logo gets no alignment rule, so it sits at the top-left. The margins push it
				// into the left column 150 dp down.
				lp.setMargins(DDUtils.dpToPxRounded(25) + marginWith, DDUtils.dpToPxRounded(150), 0, 0);
				logo.setLayoutParams(lp);

		// input-mail

				lp = new RelativeLayout.LayoutParams(
						infoWidth,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(0, DDUtils.dpToPxRounded(150), marginWith, 0);
				// The email, password and login controls are right-aligned with the same right
				// margin, forming the right column.
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

				_inputMail.setLayoutParams(lp);

		// input-password

				lp = new RelativeLayout.LayoutParams(
						infoWidth,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(0, DDUtils.dpToPxRounded(44), marginWith, 0);
				lp.addRule(RelativeLayout.BELOW, _inputMail.getId());
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

				_inputPassword.setLayoutParams(lp);

		// btn-login

				lp = new RelativeLayout.LayoutParams(
						infoWidth,
						DDUtils.dpToPxRounded(50));
				lp.setMargins(0, DDUtils.dpToPxRounded(26), marginWith, 0);
				lp.addRule(RelativeLayout.BELOW, _inputPassword.getId());
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

				btnLogin.setLayoutParams(lp);

		// btn-signup

				lp = new RelativeLayout.LayoutParams(
						infoWidth,
						DDUtils.dpToPxRounded(50));
				// This rule matches the login button's BELOW rule but uses a left margin instead
				// of right alignment. Sign-up therefore sits in the left column on the same row as
				// login.
				lp.setMargins(marginWith, DDUtils.dpToPxRounded(26), 0, 0);
				lp.addRule(RelativeLayout.BELOW, _inputPassword.getId());

				btnSignUp.setLayoutParams(lp);

		// sm-holder

				lp = new RelativeLayout.LayoutParams(
						infoWidth,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				// The large top margin drops the social group well below the two button columns,
				// centered across the screen.
				lp.setMargins(0, DDUtils.dpToPxRounded(197), 0, DDUtils.dpToPxRounded(10));
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				lp.addRule(RelativeLayout.BELOW, btnSignUp.getId());

				smHolder.setLayoutParams(lp);

		// sm - txt-signup-with

				lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				txtOrSignUpWith.setLayoutParams(lp);

		// sm - btn-facebook

				lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.BELOW, txtOrSignUpWith.getId());

				btnFacebook.setLayoutParams(lp);

		// sm - btn-google
				lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);

				lp.addRule(RelativeLayout.BELOW, txtOrSignUpWith.getId());
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

				btnGooglePlus.setLayoutParams(lp);

		// sm - btn-twitter
				lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);

				lp.addRule(RelativeLayout.BELOW, txtOrSignUpWith.getId());
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

				btnTwitter.setLayoutParams(lp);
	}

	@Override
	protected void onStart() {
		super.onStart();

		if ( DDUtils.isPad() ) {
			// Pad and phone report under different screen names, decided by device type rather
			// than orientation.
			WAGoogleAnalytics.trackView("LoginPad");
		} else {
			WAGoogleAnalytics.trackView("LoginPhone");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every resume, including the return from the social-login activity.
		WAWebView.waResumeTimers();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Result code 2 closes this screen the same way a successful email login does. Result code
		// 1 is reported as a failed login with the returned message.
		if ( resultCode == 2 ) {
			closeActivity();
		
		} else if ( resultCode == 1 ) {
		    
		    HashMap<String, Object> properties = new HashMap<String, Object>();
	        HashMap<String, Object> errorProperties = new HashMap<String, Object>();
	        HashMap<String, Object> errorInfo = new HashMap<String, Object>();
	        
	        // The event is nested as {"error": {"type": "login_failed", "info": {"message": …}}},
	        // which is the same shape onLoginResult sends.
	        errorInfo.put("message", data.getStringExtra("message"));
	        
	        errorProperties.put("type", "login_failed");
	        errorProperties.put("info", errorInfo);
	        properties.put("error", errorProperties);
	        Collector.getSharedCollector().collect("user.login_failed", properties);
			DDUtils.makeAlert(this, data.getStringExtra("message"));
		}

		// This runs for every result code, including after closeActivity. The progress view only
		// exists if a login was started, and putting the form back cancels the swap made in
		// openSocialLogin.
		if ( _loginProgress != null) {

			_loginProgress.close();
			setContentView(_scrollView);
		}
	}

	private void openSocialLogin(String socialName) {

		// The progress view is shown before the social activity starts. onActivityResult is the
		// only place that puts the form back for this path.
		getLoginProgress().open();

		Intent intent = new Intent(this, WASocialLoginActivity.class);
		intent.putExtra("socialName", socialName);
		startActivityForResult(intent, SOCIAL_LOGIN_ACTIVITY);

		WAGoogleAnalytics.sendEvent(
		//       mCategory
		        "Mein watson",
		//       mAction
		        "Social Login",
		//       mLabel
		        null
		);
	}

	/**
	 * Builds the progress view once and reuses it on later calls. Every call also makes it the
	 * content view, so calling this is what hides the form; callers then open() it.
	 */
	private WAViewLoginProgress getLoginProgress() {

		if (_loginProgress == null) {

			_loginProgress = new WAViewLoginProgress(this);
			_loginProgress.setId(DDUtils.generateViewId());
		}

		setContentView(_loginProgress);
		return _loginProgress;
	}

	private void onLogin() {

	    WAGoogleAnalytics.sendEvent(
	    //       mCategory
	            "Mein watson",
	    //       mAction
	            "Einloggen",
	    //       mLabel
	            null
	    );

	    // The keyboard is hidden only when a view has focus, since it needs that view's window
	    // token.
	    InputMethodManager inputManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
	    View focus = this.getCurrentFocus();

	    if ( focus != null ) {
	        inputManager.hideSoftInputFromWindow(focus.getWindowToken() , InputMethodManager.HIDE_NOT_ALWAYS);
	    }

		getLoginProgress().open();

		// The handler runs the request on the thread that created it after a 2000 ms delay, with
		// the progress view already showing. The field text is read when the request runs, not
		// when the button was tapped.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() { 	
				onLoginLater();
			}

		}, 2000);
	}

	private void onLoginLater() {
		// The fragment's block is passed rather than a callback bound to this instance. The
		// retained fragment then forwards the result to whichever activity is attached when it
		// completes.
		getController().loginWithEmail(_inputMail.getText().toString(),	_inputPassword.getText().toString(),
										fragment.completionBlockLogin);
	}

	private void onPasswordForgot() {

	    WAGoogleAnalytics.sendEvent(
	    //       mCategory
	            "Mein watson",
	    //       mAction
	            "Passwort vergessen",
	    //       mLabel
	            null
	    );

		// A pad asks for the address in an inline dialog. A phone opens a separate password-reset
		// activity, whose result is not observed here.
		if (DDUtils.isPad()) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(Translate.translate("password forgot?"));

			final EditText input = new EditText(this, DDUtils.getBlackCursor(this));
			input.setId(DDUtils.generateViewId());
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			input.setHint(Translate.translate("e-mail address"));

			if ( Environment.TYPE == Environment.Type.DEBUG ) {
				input.setText("");
			}

			alert.setView(input);

			alert.setPositiveButton(Translate.translate("send"), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {

					// The fragment's completionBlock routes the controller's answer to
					// onPasswordForgotResult on the attached activity.
					getController().passwordForgot(input.getText().toString(), fragment.completionBlock);

					dialog.dismiss();
				}

			});

			alert.setNegativeButton(Translate.translate("cancel"), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {

					dialog.dismiss();
				}
			});

			alert.show();

		} else {
			Intent intent = new Intent(this, WAViewControllerPasswordForgot.class);
			startActivity(intent);
		}

	}

	/**
	 * Shows the controller's message for a password-reset request as-is, whether it reports
	 * success or failure.
	 */
	private void onPasswordForgotResult(WAControllerCompletionBlock block) {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(Translate.translate("alert_title"));
		alert.setMessage(block.message);
		alert.setPositiveButton(Translate.translate("ok"), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		alert.show();
	}

	private void closeActivity() {

		// When the launcher asked for a return, this activity finishes with RESULT_OK and an empty
		// intent. Otherwise the controller opens the front screen.
		if ( goBack ) {
			// User wants to go back
			Intent returnIntent = new Intent();			
			setResult(RESULT_OK, returnIntent);
			finish();

		} else {
			getController().openFront(this, true);
		}
	}

	private void onSignUp() {

		// The sign-up activity is started without a result, so nothing here reacts to its outcome.
		Intent intent = new Intent(this, WAViewControllerSignUp.class);
		startActivity(intent);
	}

	// Login result callback
	public void onLoginResult(WAControllerCompletionBlock block) {
		// Success goes through closeActivity and leaves the progress view showing. A failure sends
		// the analytics event, alerts the message and restores the form if the progress view
		// exists.
		if ( block.success ) {
			closeActivity();
		} else {
		    
		    HashMap<String, Object> properties = new HashMap<String, Object>();
	        HashMap<String, Object> errorProperties = new HashMap<String, Object>();
	        HashMap<String, Object> errorInfo = new HashMap<String, Object>();
	        
	        errorInfo.put("message", block.message);
	        
	        errorProperties.put("type", "login_failed");
	        errorProperties.put("info", errorInfo);
	        properties.put("error", errorProperties);
	        Collector.getSharedCollector().collect("user.login_failed", properties);
			DDUtils.makeAlert(this, block.message);

			if ( _loginProgress != null) {
				_loginProgress.close();
				setContentView(_scrollView);
			}
		}
	}

	/**
	 * A no-argument Handler binds to the looper of the thread running the field initializer, which
	 * is the thread constructing the activity. Delayed runnables therefore come back to that
	 * thread.
	 */
	final Handler handler = new Handler();

	/**
	 * Assigned in onCreate, either to the retained instance or to a new one. It is read when a
	 * login or password-reset request is sent.
	 */
	private WAViewControllerLoginPadFragment fragment;

	/**
	 * A headless fragment with no view that holds the two completion blocks. Because it is
	 * retained, the same block objects outlive activity recreation. Each block looks up
	 * getActivity() when it runs, so results reach the current activity instance.
	 */
	public static class WAViewControllerLoginPadFragment extends Fragment {

		private final WAControllerCompletionBlock completionBlock = new WAControllerCompletionBlock() {

			public void run() {

				// If no activity is attached when the controller finishes, the result is silently
				// dropped.
				if ( getActivity() != null ) {
					((WAViewControllerLoginPad) getActivity()).onPasswordForgotResult(this);
				}
			}
		};

		private final WAControllerCompletionBlock completionBlockLogin = new WAControllerCompletionBlock() {

			public void run() {

				// The same null check applies here, and the activity is cast to this class because
				// only it adds this fragment.
				if ( getActivity() != null ) {
					((WAViewControllerLoginPad) getActivity()).onLoginResult(this);
				}
			}

		};

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);

		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Retaining the instance is what lets onCreate find the same fragment by tag after a
			// configuration change, instead of losing the pending blocks.
			setRetainInstance(true);
		}

		@Override
		public void onDetach() {
			super.onDetach();
		}

	}

}
