/*
 * Presents a password-reset form with a title, an e-mail field and a send button, built in code
 * and centred at a width bounded by the screen. Sending hides the keyboard and passes the typed
 * address to the controller's passwordForgot, together with a completion block owned by a retained
 * fragment that has no view. Because that fragment survives configuration changes, a result that
 * arrives after a rotation goes to whichever activity the fragment is then attached to. That
 * activity records an analytics event and shows an alert, and the screen closes only after the
 * user confirms a successful result.
 */
package ch.garnefen.watson.views.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ch.garnefen.watson.Environment;
import ch.garnefen.watson.R;
import ch.garnefen.watson.WASettings;
import ch.garnefen.watson.controller.Skin;
import ch.garnefen.watson.controller.WAController;
import ch.garnefen.watson.controller.WAControllerCompletionBlock;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.DDViewController;
import ch.garnefen.watson.util.Translate;

import com.dudagroup.collector.Collector;

import java.util.HashMap;

public class WAViewControllerPasswordForgot extends DDViewController {

	public WAController controller;
	private EditText _inputMail;

	/**
	 * Looked up by tag in onCreate rather than always created, so a recreated activity reuses the
	 * retained fragment and its pending completion block.
	 */
	private WAViewControllerPasswordForgotFragment fragment;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		FragmentManager fm = getFragmentManager();
		fragment = (WAViewControllerPasswordForgotFragment) fm.findFragmentByTag(WAViewControllerPasswordForgotFragment.class.getSimpleName());

		// Added only when absent; adding it on every create would stack duplicate fragments after
		// each rotation. commit runs asynchronously, but the field is assigned directly, so
		// completionBlock can be used at once.
		if (fragment == null) {
			fragment = new WAViewControllerPasswordForgotFragment();
			fm.beginTransaction().add(fragment, WAViewControllerPasswordForgotFragment.class.getSimpleName()).commit();
		}

		int textColor = WASettings.WA_COLOR_TEXT;
		int cyanColor = WASettings.WA_COLOR_CYAN;

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int screenWidth = size.x;
		int desiredWith = DDUtils.dpToPxRounded(326);
		int minPadding = DDUtils.dpToPxRounded(33);
		// The form is 326dp wide, capped so that at least 33dp stays free on each side, and the
		// rest is split into equal side margins. At 1080px wide and 3px per dp the cap is 1080 -
		// 198 = 882 against 978, so width is 882 and marginH is 99; at 1440px the 978 fits and
		// marginH is 231.
		int width = Math.min(desiredWith, screenWidth - minPadding * 2);
		int marginH = (int) ((screenWidth - width) * 0.5f);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT
		);
		lp.setMargins(0, 0, 0, 0);
		ScrollView _scrollView = new ScrollView(this);
		_scrollView.setId(R.id.pwd_forgot_scroll_view);
		_scrollView.setBackgroundColor(Color.WHITE);
		_scrollView.setLayoutParams(lp);
		_scrollView.setPadding(0, 0, 0, 0);
		setContentView(_scrollView);

		FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(
				width,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		slp.setMargins(marginH, 0, marginH, 0); // l, t, r, b
		RelativeLayout _holder = new RelativeLayout(this);
		_holder.setId(DDUtils.generateViewId());
		_holder.setLayoutParams(slp);
		_holder.setPadding(0, 0, 0, DDUtils.dpToPxRounded(20)); // l, t, r, b
		_scrollView.addView(_holder);

		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp1.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		lp1.setMargins(0, DDUtils.dpToPxRounded(100), 0, 0);
		TextView _subTitle = new TextView(this);
		_subTitle.setId(R.id.pwd_forgot_sub_title);
		_subTitle.setLayoutParams(lp1);
		_subTitle.setTypeface(Skin.FontGudea());
		_subTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
		_subTitle.setEllipsize(TextUtils.TruncateAt.END);
		_subTitle.setTextColor(0xffdddddd);
		_subTitle.setText(Translate.translate("password forgot"));
		_holder.addView(_subTitle);

		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp2.setMargins(0, DDUtils.dpToPxRounded(40), 0, 0);
		lp2.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		// Each view is placed BELOW the previous one by id, so these ids must be unique within the
		// holder.
		lp2.addRule(RelativeLayout.BELOW, _subTitle.getId());
		_inputMail = new EditText(this, DDUtils.getBlackCursor(this));
		_inputMail.setId(R.id.pwd_forgot_input_mail);
		_inputMail.setLayoutParams(lp2);
		_inputMail.setTextColor(textColor);
		_inputMail.setTypeface(Skin.FontInputField());
		_inputMail.setHint(Translate.translate("e-mail address"));
		_inputMail.setHintTextColor(textColor);

		// debugging
		if (Environment.TYPE == Environment.Type.DEBUG) {
			_inputMail.setText("");
		}

		_holder.addView(_inputMail);

		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp3.setMargins(0, DDUtils.dpToPxRounded(40), 0, 0);
		lp3.addRule(RelativeLayout.BELOW, _inputMail.getId());
		Button _btnSend = new Button(this);
		_btnSend.setId(R.id.pwd_forgot_btn_send);
		_btnSend.setLayoutParams(lp3);
		_btnSend.setTypeface(Skin.FontButtons());
		_btnSend.setText(Translate.translate("dispatch"));
		_btnSend.setTextColor(WASettings.WA_DEFAULT_BUTTON);
		_btnSend.setBackgroundColor(cyanColor);
		_btnSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onPasswordForgot();
			}
		});
		_holder.addView(_btnSend);

		createStatusBar();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Sent on every start, including returns from the background, not only on first creation.
		Collector.getSharedCollector().collect("user.forgot_password.view", null);
	}

	private void onPasswordForgot() {
		// hide keyboard
		InputMethodManager inputManager = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		View focus = getCurrentFocus();
		// getCurrentFocus is null when no view holds focus, and then no keyboard is hidden.
		if (focus != null) {
			inputManager.hideSoftInputFromWindow(focus.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}

		// The address is sent as typed, with no trimming or format check here.
		final String mail = _inputMail.getText().toString();
		// The block belongs to the retained fragment, not to this activity, so the callback still
		// has a live target if the activity is recreated before the reply arrives.
		getController().passwordForgot(mail, fragment.completionBlock);
	}

	/**
	 * Receives the fragment's completion block itself and reads success and message from it.
	 */
	private void onPasswordForgotResult(WAControllerCompletionBlock block) {
		if (block.success) {
			Collector.getSharedCollector().collect(
				"user.forgot_password.success", null
			);
		} else {
			// The failure payload nests as {error: {type: forgot_password_failed, info: {message:
			// block.message}}}; HashMap stores a null message as it is.
			HashMap<String, Object> collectionData = new HashMap<String, Object>();
			HashMap<String, Object> error = new HashMap<String, Object>();
			HashMap<String, Object> info = new HashMap<String, Object>();
			info.put("message", block.message);
			error.put("type", "forgot_password_failed");
			error.put("info", info);
			collectionData.put("error", error);
			Collector.getSharedCollector().collect(
				"user.forgot_password.failure", collectionData);
		}

		// The alert shows block.message for both outcomes.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(Translate.translate("alert_title"));
		alert.setMessage(block.message);
		alert.setPositiveButton(Translate.translate("ok"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				if (block.success) {
					finish();
				}
			}
		});
		alert.show();
	}

	/**
	 * Added with only a tag and no container, it exists to carry the completion block across
	 * activity recreation.
	 */
	public static class WAViewControllerPasswordForgotFragment extends Fragment {
		/**
		 * Callback for communication between Activity and Fragment. This callback is used if the user choose to send the password.
		 */
		private final WAControllerCompletionBlock completionBlock = new WAControllerCompletionBlock() {

			@Override
			public void run() {
				// getActivity is null while the fragment sits detached between activity instances;
				// a result that arrives then is dropped, with no event and no alert.
				if (getActivity() != null) {
					// A failure is recorded and shown as an alert, and the screen stays open.
					((WAViewControllerPasswordForgot) getActivity()).onPasswordForgotResult(this);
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
			setRetainInstance(true); // keep across configuration changes
		}

		@Override
		public void onDetach() {
			super.onDetach();
		}
	}
}
