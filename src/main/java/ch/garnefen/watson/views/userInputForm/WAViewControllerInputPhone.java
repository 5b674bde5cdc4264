/*
 * Form that collects an optional name (only when no user is logged in) and phone number, then
 * sends them as a comment together with text, files and an anonymity flag from the starting
 * intent. A retained, view-less fragment owns the sending flag and the completion block, so a
 * request begun before a configuration change reports to the recreated activity. onCreate
 * reattaches to that fragment and shows the progress dialog again if a send is still running.
 * onClick blocks repeat taps, saves the entered data, starts commentAdd and shows progress. The
 * completion block clears both flags, hides progress and shows an alert, and on success finishes
 * with RESULT_OK once the alert is confirmed.
 */
package ch.garnefen.watson.views.userInputForm;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ch.garnefen.watson.R;
import ch.garnefen.watson.WASettings;
import ch.garnefen.watson.controller.Skin;
import ch.garnefen.watson.controller.WAControllerCompletionBlock;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.DDViewController;
import ch.garnefen.watson.util.SmartImageLoader;
import ch.garnefen.watson.util.Translate;
import ch.garnefen.watson.views.customViews.WAButton;

import com.dudagroup.collector.Collector;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class WAViewControllerInputPhone extends DDViewController implements View.OnClickListener {
	public static final int WA_INPUT_PHONE_ACTIVITY = 333;
	/**
	 * Intent extras read in onCreate: file list, comment text and anonymity flag.
	 */
	public static final String WA_INPUT_PHONE_FILE_LIST = "WA_INPUT_PHONE_FILE_LIST";
	public static final String WA_INPUT_PHONE_TEXT = "WA_INPUT_PHONE_TEXT";
	public static final String WA_INPUT_PHONE_STAY_ANONYMOUS = "WA_INPUT_PHONE_STAY_ANONYMOUS";
	private ArrayList<File> _fileList;
	String _inputMessage;
	private boolean _stayAnonymous;
	/**
	 * Per-activity guard against double submission. It is set by onClick or by onCreate when the
	 * fragment is still sending, and cleared by the fragment's completion block.
	 */
	private Boolean isSending = false;
	/**
	 * Null whenever no dialog is showing; showProgress creates it and hideProgress dismisses it
	 * and resets it to null.
	 */
	private ProgressDialog _progress;

	/**
	 * Preference key set to true on every onCreate of this form.
	 */
	public static final String WA_HAS_SEEN_THE_PHONE_FORCER = "WA_HAS_SEEN_THE_PHONE_FORCER";

	EditText _nameInput;
	EditText _phoneInput;

	TextView _title;
	TextView _subtitle;
	TextView _text;
	TextView _subtext;
	WAButton _btnSave;
	RelativeLayout _contentHolder;
	ScrollView _scrollView;

	protected SmartImageLoader smartImageLoader;

	private WAViewControllerUserInputFormFragment fragment;
	public static final String WA_VIEW_CONTROLLER_USER_INPUT_FORM_FRAGMENT = "WAViewControllerUserInputFormFragment";

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		FragmentManager fm = getFragmentManager();
		// Looks the fragment up by tag so a recreated activity reuses the retained instance, and
		// adds one only when none exists.
		fragment = (WAViewControllerUserInputFormFragment) fm.findFragmentByTag(WA_VIEW_CONTROLLER_USER_INPUT_FORM_FRAGMENT);
		if (fragment == null) {
			fragment = new WAViewControllerUserInputFormFragment();
			fm.beginTransaction().add(fragment, WA_VIEW_CONTROLLER_USER_INPUT_FORM_FRAGMENT).commit();
		}

		// Mark set seen phoneforcer
		SharedPreferences.Editor editor = getController().getSharedPreferences().edit();
		editor.putBoolean(WA_HAS_SEEN_THE_PHONE_FORCER, true);
		// apply writes the preference asynchronously.
		editor.apply();

		smartImageLoader = SmartImageLoader.getSharedInstance(this);

		int padding = DDUtils.dpToPxRounded(12);
		if (DDUtils.isPad()) {
			// get the width of the screen
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int screenWidth = size.x;

			// calculate the needed padding
			padding = Math.round((float) (screenWidth - DDUtils.dpToPxRounded(400)) * 0.5f);
		}

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);

		// Create a scrollview
		_scrollView = new ScrollView(this);
		_scrollView.setId(R.id.userinput_phone_scrollview);
		_scrollView.setLayoutParams(params);
		_scrollView.setBackgroundColor(Color.WHITE);
		setContentView(_scrollView);

		// This is the content holder for the scrollview
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		_contentHolder = new RelativeLayout(this);
		_contentHolder.setId(R.id.userinput_phone_contentholder);
		_contentHolder.setLayoutParams(params);
		_contentHolder.setPadding(padding, 0, padding, DDUtils.dpToPxRounded(20));
		_scrollView.addView(_contentHolder);
		
		// The name field exists only when not logged in, so _nameInput stays null otherwise. Each
		// branch prepares the params the phone field uses: below the name field, or at the top
		// with the name field's 35dp margin.
		if(!getController().isLoggedIn()) {
			/*****************
			 * Name
			 *****************/
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.topMargin = DDUtils.dpToPxRounded(35);
	
			_nameInput = new EditText(this, DDUtils.getBlackCursor(this));
			_nameInput.setId(R.id.userinput_phone_firstname);
			_nameInput.setLayoutParams(layoutParams);
			_nameInput.setTypeface(Skin.FontInputField());
			_nameInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, DDUtils.getFontSize(19, 19));
			_nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
			_nameInput.setTextColor(Color.BLACK);
			_nameInput.setHint(Translate.translate("name_optional"));
			_contentHolder.addView(_nameInput);
	
			// Set the current saved name
			_nameInput.setText(getController().getUserFormName());
			
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.topMargin = DDUtils.dpToPxRounded(12);
			params.addRule(RelativeLayout.BELOW, _nameInput.getId());
		} else {
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.topMargin = DDUtils.dpToPxRounded(35);
		}

		/*****************
		 * Phone
		 *****************/
		_phoneInput = new EditText(this,DDUtils.getBlackCursor(this));
		_phoneInput.setId(R.id.userinput_phone_phone);
		_phoneInput.setLayoutParams(params);
		_phoneInput.setTypeface(Skin.FontInputField());
		_phoneInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, DDUtils.getFontSize(19, 19));
		_phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
		_phoneInput.setTextColor(Color.BLACK);
		_phoneInput.setHint(Translate.translate("phone_optional"));
		_contentHolder.addView(_phoneInput);

		/*****************
		 * Text
		 *****************/
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW, _phoneInput.getId());
		params.topMargin = DDUtils.dpToPxRounded(5);

		_subtitle = new TextView(this);
		_subtitle.setId(R.id.userinput_phone_txt_title2);
		_subtitle.setLayoutParams(params);
		_subtitle.setTypeface(Skin.FontGudeaBold());
		_subtitle.setTextColor(WASettings.WA_COLOR_GREY_2);
		_subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, DDUtils.getFontSize(15, 13));
		_subtitle.setText(Translate.translate("phone_title_2"));
		_contentHolder.addView(_subtitle);

		// Create the Text box
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW, _subtitle.getId());

		_subtext = new TextView(this);
		_subtext.setId(R.id.userinput_phone_txt_text2);
		_subtext.setLayoutParams(params);
		_subtext.setTypeface(Skin.FontGudea());
		_subtext.setTextColor(WASettings.WA_COLOR_GREY_2);
		_subtext.setTextSize(TypedValue.COMPLEX_UNIT_SP, DDUtils.getFontSize(15, 12));
		_subtext.setText(Translate.translate("phone_info_text_2"));
		_contentHolder.addView(_subtext);

		/*****************
		 * Save Button - Top
		 *****************/
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DDUtils.getButtonHeight());
		// Tablets get a larger gap above the button than phones.
		params.topMargin = DDUtils.isPad() ? DDUtils.dpToPxRounded(80) : DDUtils.dpToPxRounded(24);
		params.addRule(RelativeLayout.BELOW, _subtext.getId());

		_btnSave = new WAButton(this);
		_btnSave.setId(R.id.userinput_phone_btn_next);
		_btnSave.setLayoutParams(params);
		_btnSave.setTypeface(Skin.FontButtons());
		_btnSave.setText(Translate.translate("send"));
		_btnSave.setTextColor(Color.WHITE);
		_btnSave.setOutlineColor(WASettings.WA_COLOR_CYAN);
		_btnSave.setStrokeWidth(DDUtils.dpToPxRounded(2));
		_btnSave.setBackgroundColor(WASettings.WA_COLOR_CYAN);
		_btnSave.setOnClickListener(this);
		_contentHolder.addView(_btnSave);

		// Create the custom textbox title
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW, _btnSave.getId());
		params.topMargin = DDUtils.isPad() ? DDUtils.dpToPxRounded(80) : DDUtils.dpToPxRounded(24);

		_title = new TextView(this);
		_title.setId(R.id.userinput_phone_txt_title);
		_title.setLayoutParams(params);
		_title.setTypeface(Skin.FontGudeaBold());
		_title.setTextColor(WASettings.WA_COLOR_GREY_2);
		_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, DDUtils.getFontSize(18, 15));
		_title.setText(Translate.translate("phone_title_1"));
		_contentHolder.addView(_title);

		// Create the Text box
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW, _title.getId());

		_text = new TextView(this);
		_text.setId(R.id.userinput_phone_txt_text);
		_text.setLayoutParams(params);
		_text.setTypeface(Skin.FontGudea());
		_text.setTextColor(WASettings.WA_COLOR_GREY_2);
		_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, DDUtils.getFontSize(18, 15));
		_text.setText(Translate.translate("phone_info_text_1"));
		_contentHolder.addView(_text);

		Serializable serializable = getIntent().getSerializableExtra(WA_INPUT_PHONE_FILE_LIST);
		// Without this extra _fileList stays null and is passed to commentAdd as null.
		if (serializable != null) {
			_fileList = (ArrayList<File>) serializable;
		}

		_inputMessage = getIntent().getStringExtra(WA_INPUT_PHONE_TEXT);
		_stayAnonymous = getIntent().getBooleanExtra(WA_INPUT_PHONE_STAY_ANONYMOUS, false);

		// Set the current saved phone
		_phoneInput.setText(getController().getUserFormPhoneNumber());

		// Create the status bar
		createStatusBar();

		// A request started before recreation is still running
		if (fragment.sending) {
			// Restoring the flag from the fragment keeps new taps blocked and brings back the
			// dialog the old activity dismissed in onDestroy.
			isSending = true;
			showProgress();
		}
	}

	// Called when a button is clicked
	public void onClick(View v) {
		// We are not currently sending
		if (!isSending) {
			// Set before any work, so a second tap while the request runs is ignored.
			isSending = true;

			// These stay null when a field is absent or has no text, and are passed on as null.
			String _nameTxt = null, _phoneTxt = null;

			/*********
			 * Retrieve the name
			 *********/
			if (_nameInput != null) {
				Editable txt = _nameInput.getText();
				if (txt != null) {
					_nameTxt = txt.toString();
				}
			}

			/*********
			 * Retrieve the Phone
			 *********/
			if (_phoneInput != null) {
				Editable txt = _phoneInput.getText();
				if (txt != null) {
					_phoneTxt = txt.toString();
				}
			}

			/*********
			 * Save the info and add the comment
			 *********/

			// this saves the userdata permanently
			getController().saveUserFormData(_nameTxt, _phoneTxt);

			// add the comment
			fragment.sending = true;
			// The callback is the fragment's block rather than one tied to this activity, so it
			// still has a live target after recreation.
			getController().commentAdd(_inputMessage, "", _nameTxt, _phoneTxt, _stayAnonymous, _fileList, fragment.completionBlock);

			showProgress();
		}
	}

	/**
	 * This is a fragment to handle the API Requests and the persistence while life cycle changes
	 * 
	 */
	public static class WAViewControllerUserInputFormFragment extends Fragment {
		public WAViewControllerUserInputFormFragment() {
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Retaining the instance keeps sending and completionBlock across configuration
			// changes, which is what lets a running request outlive the activity.
			setRetainInstance(true);
		}

		@Override
		public void onDetach() {
			super.onDetach();
		}

		/**
		 * True from onClick until the completion block runs; onCreate reads it to restore the
		 * sending state.
		 */
		boolean sending;

		protected final WAControllerCompletionBlock completionBlock = new WAControllerCompletionBlock() {
			public void run() {
				// Cleared first, so even a result that arrives with no activity attached unblocks
				// the next recreated form.
				sending = false;
				// With no activity attached, the result is dropped and neither the activity's flag
				// nor the dialog is touched.
				if (getActivity() != null) {
					((WAViewControllerInputPhone) getActivity()).isSending = false;
					
					// Collect the action
					Collector.getSharedCollector().collect("user.input_submit", null);

					((WAViewControllerInputPhone) getActivity()).hideProgress();
					// success and message come from the completion block itself and are filled in
					// before run is called.
					if (this.success) {
						// Thank the user and close the form once the alert is confirmed
						DDUtils.makeAlert(getActivity(), Translate.translate("thank_you"), this.message, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface diag, int whichButton) {
								// The result intent carries no extras; RESULT_OK alone reports the
								// send.
								Intent returnIntent = new Intent();
								getActivity().setResult(Activity.RESULT_OK, returnIntent);
								getActivity().finish();
							}
						});
					} else {
						// On failure the form stays open, and isSending is already false, so the
						// user can send again.
						DDUtils.makeAlert(getActivity(), message);
					}
				}
			}
		};
	}

	@Override
	protected void onDestroy() {
		// Dismisses the dialog before the window goes away; if a send is still running, the next
		// onCreate shows a new one.
		if (_progress != null) {
			hideProgress();
		}
		super.onDestroy();
	}

	private void showProgress() {
		showProgress("uploading");
	}

	private void showProgress(String translationKey) {
		// Created lazily and reused by repeat calls. It cannot be cancelled, so only hideProgress
		// can close it.
		if (_progress == null) {
			_progress = new ProgressDialog(this);
			_progress.setIndeterminate(true);
			_progress.setMax(100);
			_progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			_progress.setCancelable(false);
			_progress.setMessage(Translate.translate(translationKey));
		}
		_progress.show();
	}

	private void hideProgress() {
		// Any exception from dismiss is caught, including the NullPointerException when _progress
		// is null, so the field is always reset afterwards.
		try {
			_progress.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}

		_progress = null;
	}
}
