/*
 * Builds, in code, a form for writing either a discussion comment or a user report, and sends it
 * through getController().commentAdd. _userReporter is set once in onCreate and picks the menu,
 * titles, analytics, image rules and send path. Images come from the camera, the gallery, a share
 * from another app or an in-app selector. Each is resolved to a file path by getImagePath, decoded
 * through ImageHelper.decodeFile with 600 by 600 limits, and stored in parallel file and bitmap
 * lists that drive the preview strip. A retained headless fragment holds the completion block and
 * a sending flag, so a request started before recreation still hides the spinner and shows its
 * result.
 */
package ch.garnefen.watson.views.userInputForm;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ch.garnefen.watson.R;
import ch.garnefen.watson.WASettings;
import ch.garnefen.watson.controller.Skin;
import ch.garnefen.watson.controller.WAControllerCompletionBlock;
import ch.garnefen.watson.model.vo.WAVoImageParcelable;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.DDViewController;
import ch.garnefen.watson.util.FileCache;
import ch.garnefen.watson.util.ImageHelper;
import ch.garnefen.watson.util.Translate;
import ch.garnefen.watson.util.WAGoogleAnalytics;

import com.dudagroup.collector.Collector;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class WAViewControllerUserInputForm extends DDViewController {
	/**
	 * Tag used by onCreate to find the retained fragment again after the activity is recreated.
	 */
	public static final String WA_VIEW_CONTROLLER_USER_INPUT_FORM_FRAGMENT = "WAViewControllerUserInputFormFragment";
	/**
	 * Intent extras read in onCreate; the discussion and reply ids default to 0 when absent and
	 * are read only in comments mode.
	 */
	public static final String DISCUSSION_ID = "DISCUSSION_ID_EXTRA";
	public static final String REPLY_ID = "REPLY_ID";
	public static final String IS_USER_REPORTER = "IS_USER_REPORTER";
	/**
	 * Checked in afterTextChanged; any longer text disables the send button.
	 */
	private static final int COMMENTS_MAX_CHARACTERS = 600;

	/**
	 * Boxed so that null can mean the anonymity question has not been answered yet; in reporter
	 * mode sendComment asks it while this is null.
	 */
	protected Boolean _stayAnonymous;
	/**
	 * Set when sendComment had to ask about anonymity first; either dialog answer clears it and
	 * resumes sending.
	 */
	protected boolean _autoSendComment;

	/**
	 * Index i here matches index i of _imageList; addImage and removeImageAtIndex change both
	 * together, and this list is what gets uploaded.
	 */
	private ArrayList<File> _fileList;
	private ArrayList<Bitmap> _imageList;
	/**
	 * MediaStore row created by takePhoto as the camera's output target.
	 */
	private Uri imageUri;

	private EditText _inputMessage;
	private TextView _characterCount;
	private HorizontalScrollView _imagePreviews;
	private Button _btnComment;
	private EditText _name;
	/**
	 * Read from the controller in onCreate and passed along only on a report send.
	 */
	private String _phoneNumber;
	private String _nameString;
	private int _discussionId;
	private int _replyId;
	private boolean _userReporter;
	private WAViewControllerUserInputFormFragment fragment;
	/**
	 * Created lazily by showProgress and set back to null by hideProgress.
	 */
	private ProgressDialog _progress;
	/**
	 * Per-activity guard against double sends; fragment.sending outlives recreation and restores
	 * it in onCreate.
	 */
	private boolean isSending = false;

	/**
	 * MIME type string passed to the ACTION_GET_CONTENT picker.
	 */
	public static final String IMAGES = "image/* video/*";

	/**
	 * Request codes let onActivityResult and onRequestPermissionsResult tell their results apart.
	 */
	private static final int REQ_CODE_PICK_IMAGE = 24;
	private static final int REQ_CODE_PICK_IMAGE_MULTI = 48;
	private static final int REQ_CODE_TAKE_PHOTO = 96;
	private static final int ACCESS_REQ_CODE_CAMERA = 1;

	private void showProgress() {
		this.showProgress("uploading");
	}

	/**
	 * The message is set only when the dialog is created, so a call while a dialog already exists
	 * reuses it with its earlier message.
	 */
	private void showProgress(String translationKey) {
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
		// Any exception from dismiss, including the one thrown when no dialog exists, is printed
		// and ignored; the field is cleared either way.
		try {
			_progress.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
		_progress = null;
	}

	private boolean isCommentsView() {
		return !_userReporter;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Reporter mode inflates its own action menu.
		if (_userReporter) {
			inflater.inflate(R.menu.activity_actions_userreporter, menu);
		} else {
			inflater.inflate(R.menu.activity_actions, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		// The action_search item opens the image chooser and action_settings opens the anonymity
		// dialog.
		case R.id.action_search:
			addImage();
			break;
		case R.id.action_settings:
			showOptions();
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	private void addImage() {
		// Two-button chooser: the positive button takes a photo, the negative one opens the
		// gallery picker.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(null);
		builder.setMessage(null);
		builder.setCancelable(true);
		builder.setPositiveButton(Translate.translate("take_photo"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Both permissions are needed because takePhoto inserts into external MediaStore
				// storage; otherwise they are requested and onRequestPermissionsResult resumes
				// with takePhoto.
				if (ContextCompat.checkSelfPermission(WAViewControllerUserInputForm.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(WAViewControllerUserInputForm.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
					takePhoto();
				} else {
					ActivityCompat.requestPermissions(WAViewControllerUserInputForm.this, new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE }, ACCESS_REQ_CODE_CAMERA);
				}
			}
		});

		String title = Translate.translate("choose_photo");
		if (_userReporter) {
			title = Translate.translate("choose_photos");
		}
		builder.setNegativeButton(title, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_GET_CONTENT);
				intent.setType(IMAGES);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					// Multiple selection is allowed only in reporter mode; before Jelly Bean the
					// extra is not set.
					intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, !isCommentsView());
				}
				// The request code tells onActivityResult whether to expect one image or several.
				WAViewControllerUserInputForm.this.startActivityForResult(intent, isCommentsView() ? REQ_CODE_PICK_IMAGE : REQ_CODE_PICK_IMAGE_MULTI);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void takePhoto() {
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// Every call inserts a new MediaStore row with this same title.
		String fileName = "checkin_picture.jpg";
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, fileName);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

		// imageUri is kept so onActivityResult can fall back to it when the
		// camera returns no data
		imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		i.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		this.startActivityForResult(i, REQ_CODE_TAKE_PHOTO);
	}

	private void showOptions() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Answering sets _stayAnonymous to true or false; dismissing with back leaves it and
		// _autoSendComment as they were.
		builder.setTitle(Translate.translate("stay_anonymous"));
		builder.setMessage(null);
		builder.setCancelable(true);
		builder.setPositiveButton(Translate.translate("yes"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				_stayAnonymous = true;
				// The flag is cleared first so that a later answer given from the menu does not
				// send again.
				if (_autoSendComment) {
					_autoSendComment = false;
					sendComment();
				}
			}
		});
		builder.setNegativeButton(Translate.translate("no"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				_stayAnonymous = false;
				if (_autoSendComment) {
					_autoSendComment = false;
					sendComment();
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * This fragment is headless, and setRetainInstance keeps it alive across activity recreation.
	 * A pending upload's completionBlock therefore still reaches the current activity through
	 * getActivity(). While detached it only clears sending.
	 */
	public static class WAViewControllerUserInputFormFragment extends Fragment {

		/**
		 * True from the moment sendComment starts a request until the completion block runs; read
		 * by onCreate after recreation.
		 */
		boolean sending;

		/**
		 * Clears both sending flags, reports analytics, hides the spinner and shows the result.
		 * success and message are not declared in this fragment; they come from the block's own
		 * type.
		 */
		protected final WAControllerCompletionBlock completionBlock = new WAControllerCompletionBlock() {

			@Override
			public void run() {
				sending = false;
				if (getActivity() != null) {
					((WAViewControllerUserInputForm) getActivity()).isSending = false;
					// Reports are tracked with one event whatever the outcome; comments are
					// tracked as success or failure with the discussion id.
					if (((WAViewControllerUserInputForm) getActivity())._userReporter) {
						Collector.getSharedCollector().collect("user.input_submit", null);
					} else {
						HashMap<String, Object> properties = new HashMap<String, Object>();
						HashMap<String, Object> pageProperties = new HashMap<String, Object>();
						pageProperties.put("discussion_id", ((WAViewControllerUserInputForm) getActivity())._discussionId);
						properties.put("page", pageProperties);

						if (success) {
							Collector.getSharedCollector().collect("user.comment.success", properties);
						} else {
							Collector.getSharedCollector().collect("user.comment.failure", properties);
						}
					}

					((WAViewControllerUserInputForm) getActivity()).hideProgress();
					// On success the alert's button finishes the activity; on failure the alert
					// only shows the message and the form stays open.
					if (success) {

						DDUtils.makeAlert(getActivity(), Translate.translate("thank_you"), message, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int i) {
								getActivity().finish();
							}
						}, false);

					} else {
						DDUtils.makeAlert(getActivity(), message);
					}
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
			setRetainInstance(true);
		}

		@Override
		public void onDetach() {
			super.onDetach();
		}

	}

	@Override
	public void onCreate(Bundle icicle) {
		// The fragment is looked up first so that the fragment.sending check at the end of this
		// method sees a request still running from before recreation.
		super.onCreate(icicle);

		// Use the Fragment Manager and Fragment Class
		FragmentManager fm = getFragmentManager();

		// A retained fragment found here still holds the completion block of any upload in flight.
		fragment = (WAViewControllerUserInputFormFragment) fm.findFragmentByTag(WA_VIEW_CONTROLLER_USER_INPUT_FORM_FRAGMENT);

		if (fragment == null) {
			fragment = new WAViewControllerUserInputFormFragment();
			fm.beginTransaction().add(fragment, WA_VIEW_CONTROLLER_USER_INPUT_FORM_FRAGMENT).commit();
		}


		_phoneNumber = getController().getUserFormPhoneNumber();
		_nameString = getController().getUserFormName();

		this._autoSendComment = false;

		_imageList = new ArrayList<Bitmap>();
		_fileList = new ArrayList<File>();
		// Reporter mode is chosen when the activity was opened by a share from another app or when
		// the extra is set.
		this._userReporter = WASharedDataReceiver.isOpenedFromOtherApp(this.getIntent()) || this.getIntent().getBooleanExtra(IS_USER_REPORTER, false);

		if (!_userReporter) {
			_discussionId = getIntent().getIntExtra(DISCUSSION_ID, 0);
			_replyId = getIntent().getIntExtra(REPLY_ID, 0);
		}

		// Set up the action bar.
		final ActionBar actionBar = this.getActionBar();

		actionBar.setDisplayHomeAsUpEnabled(false);
		if (_userReporter) {
			actionBar.setTitle(Translate.translate("user_input"));
		} else {
			actionBar.setTitle(Translate.translate("comments_write"));
		}

		// Layout: a white root holds a scroll view (name field and preview strip) stacked above an
		// input holder pinned to the bottom.
		RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		RelativeLayout _content = new RelativeLayout(this);
		_content.setId(R.id.userinput_contentholder);
		_content.setBackgroundColor(Color.WHITE);
		_content.setLayoutParams(contentParams);
		this.setContentView(_content);

		this.createStatusBar();

		RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The ABOVE rule refers to the input holder before it is added; RelativeLayout resolves
		// rules at layout time, so this order works.
		scrollParams.addRule(RelativeLayout.ABOVE, R.id.userinput_input_holder);

		ScrollView _scrollView = new ScrollView(this);
		_scrollView.setId(R.id.userinput_scrollview);
		_scrollView.setLayoutParams(scrollParams);
		_content.addView(_scrollView);

		RelativeLayout.LayoutParams holderParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		RelativeLayout _holder = new RelativeLayout(this);
		_holder.setId(R.id.userinput_holder);
		_holder.setLayoutParams(holderParams);
		_holder.setBackgroundColor(Color.WHITE);
		_scrollView.addView(_holder);

		RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		nameParams.leftMargin = DDUtils.dpToPxRounded(20);
		nameParams.rightMargin = DDUtils.dpToPxRounded(20);

		_name = new EditText(this, DDUtils.getBlackCursor(this));
		_name.setId(R.id.userinput_name);
		_name.setLayoutParams(nameParams);
		_name.setTypeface(Skin.FontGudea());
		_name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		_name.setTextColor(Color.BLACK);
		// Display only; onStart fills it with the session username or the stored name.
		_name.setEnabled(false);
		_holder.addView(_name);

		// 230dp fits one 190dp preview row plus its 20dp top margin.
		RelativeLayout.LayoutParams previewsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DDUtils.dpToPxRounded(230));
		previewsParams.addRule(RelativeLayout.BELOW, _name.getId());

		_imagePreviews = new HorizontalScrollView(this);
		_imagePreviews.setId(R.id.userinput_img_previews);
		_imagePreviews.setLayoutParams(previewsParams);
		_holder.addView(_imagePreviews);

		RelativeLayout.LayoutParams inputHolderParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		inputHolderParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		RelativeLayout _inputHolder = new RelativeLayout(this);
		_inputHolder.setId(R.id.userinput_input_holder);
		_inputHolder.setLayoutParams(inputHolderParams);
		_inputHolder.setBackgroundColor(Color.WHITE);
		_content.addView(_inputHolder);

		RelativeLayout.LayoutParams borderParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DDUtils.dpToPxRounded(1));
		RelativeLayout border = new RelativeLayout(this);
		border.setLayoutParams(borderParams);
		border.setId(R.id.userinput_border);
		border.setBackgroundColor(WASettings.WA_COLOR_GREY);
		_inputHolder.addView(border);

		RelativeLayout.LayoutParams messageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		messageParams.leftMargin = DDUtils.dpToPxRounded(10);
		// The 60dp right margin leaves room for the 40dp send button and its 10dp margins on each
		// side.
		messageParams.rightMargin = DDUtils.dpToPxRounded(60);
		messageParams.bottomMargin = DDUtils.dpToPxRounded(20);
		messageParams.addRule(RelativeLayout.BELOW, border.getId());
		_inputMessage = new EditText(this, DDUtils.getBlackCursor(this));
		_inputMessage.setGravity(Gravity.TOP);
		_inputMessage.setId(R.id.userinput_input_message);
		_inputMessage.setLayoutParams(messageParams);
		_inputMessage.setTextColor(WASettings.WA_COLOR_GREY);
		_inputMessage.setTypeface(Skin.FontGudea());
		_inputMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		_inputMessage.setMaxLines(5);
		_inputMessage.setHint(Translate.translate("user_input_form_text_placeholder"));
		_inputMessage.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Above the limit the counter shows how far over the text is, as a negative number
				// in pink: 650 characters show -50 and disable the button. Back at or under 600 it
				// shows the plain count in grey, and an empty field hides it.
				int characterCount = s.length();
				if (characterCount > COMMENTS_MAX_CHARACTERS) {
					characterCount = COMMENTS_MAX_CHARACTERS - characterCount;
					_characterCount.setTextColor(DDUtils.hexStringToUiColor("#f40f97"));
					_btnComment.setEnabled(false);
					_btnComment.setAlpha(0.5f);
				} else {
					_characterCount.setTextColor(DDUtils.hexStringToUiColor("#888888"));
					_btnComment.setEnabled(true);
					_btnComment.setAlpha(1.0f);
				}
				_characterCount.setText("" + characterCount);
				_characterCount.setVisibility(characterCount == 0 ? View.INVISIBLE : View.VISIBLE);
			}

		});
		_inputHolder.addView(_inputMessage);

		RelativeLayout.LayoutParams commentParams = new RelativeLayout.LayoutParams(DDUtils.dpToPxRounded(40), DDUtils.dpToPxRounded(40));
		commentParams.topMargin = DDUtils.dpToPxRounded(5);
		commentParams.rightMargin = DDUtils.dpToPxRounded(10);
		commentParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		commentParams.leftMargin = DDUtils.dpToPxRounded(10);
		commentParams.addRule(RelativeLayout.BELOW, _name.getId());

		_btnComment = new Button(this);
		_btnComment.setLayoutParams(commentParams);
		_btnComment.setId(R.id.userinput_btn_comment);
		_btnComment.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		_btnComment.setBackgroundResource(android.R.drawable.ic_menu_send);
		// Sending from here is blocked only while the button is disabled for overlong text.
		_btnComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendComment();
			}
		});

		_inputHolder.addView(_btnComment);

		RelativeLayout.LayoutParams countParams = new RelativeLayout.LayoutParams(DDUtils.dpToPxRounded(40), DDUtils.dpToPxRounded(40));
		// The counter sits under the send button, left-aligned with it.
		countParams.addRule(RelativeLayout.BELOW, _btnComment.getId());
		countParams.addRule(RelativeLayout.ALIGN_LEFT, _btnComment.getId());

		_characterCount = new TextView(this);
		_characterCount.setId(DDUtils.generateViewId());
		_characterCount.setLayoutParams(countParams);
		_characterCount.setTextSize(16);
		_characterCount.setTypeface(Skin.FontGudeaItalic());
		_characterCount.setText("0");
		_characterCount.setVisibility(View.INVISIBLE);
		_characterCount.setGravity(Gravity.RIGHT);
		_inputHolder.addView(_characterCount);

		// The keyboard is forced visible only if the message field actually took focus.
		if (_inputMessage.requestFocus()) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}

		// Must run after _inputMessage exists, since shared text is written into it and shared
		// images are added to the previews.
		this.handleDataSharedFromOtherApps(getIntent());

		WAGoogleAnalytics.sendEvent("Mein watson", "Feedback", this.getController().isLoggedIn() ? "Eingeloggt" : "Anonym");

		// A request started before recreation is still running
		if (fragment.sending) {
			isSending = true;
			showProgress();
		}
	}

	@Override
	protected void onDestroy() {
		// Dismisses any open spinner before the window goes away.
		if (_progress != null) {
			hideProgress();
		}
		super.onDestroy();
	}

	private void handleDataSharedFromOtherApps(Intent intent) {
		WASharedDataReceiver receiver = new WASharedDataReceiver(intent);
		// Shared text replaces the message; each shared image URI is resolved, and paths that
		// cannot be resolved are dropped by addImage(String).
		if (receiver.getSharedText() != null) {
			this._inputMessage.setText(receiver.getSharedText());
		}
		for (Uri imageUri : receiver.getSharedImagePaths()) {
			this.addImage(this.getImagePath(imageUri));
		}
	}

	@Override
	protected void onStart() {
		// Runs on every start, so the name field is re-filled from the current login state each
		// time the form returns to the foreground.
		super.onStart();

		if (_userReporter) {
			WAGoogleAnalytics.trackView("UserInputFormUserReport");
		} else {
			WAGoogleAnalytics.trackView("UserInputFormComments");
		}

		if (!_userReporter) {
			HashMap<String, Object> properties = new HashMap<String, Object>();
			HashMap<String, Object> pageProperties = new HashMap<String, Object>();
			pageProperties.put("discussion_id", _discussionId);
			properties.put("page", pageProperties);
			Collector.getSharedCollector().collect("user.comment.view", properties);
		}

		if (this.getController().isLoggedIn()) {
			_name.setText(this.getController().getSessionUser().username);
		} else {
			_name.setText(_nameString);
		}

	}

	private void sendComment() {
		// A length of 1 or less is treated as empty: "a" is rejected, "ok" passes. Reporter mode
		// then asks about anonymity if unanswered and runs the phone check before sending;
		// comments mode sends right away with the first file or none.
		int textLength = _inputMessage.getText().toString().length();
		if (textLength <= 1) {
			DDUtils.makeAlert(this, Translate.translate("write_something"));
		} else {

			if (_stayAnonymous == null && _userReporter) {
				_autoSendComment = true;
				showOptions();
			} else {

				if (_userReporter) {

					// openPhoneForcer returns false after launching the phone screen; an OK result
					// from that screen finishes this activity instead of sending here.
					if (openPhoneForcer()) {
						if (!isSending) {
							// Both flags are set before the request starts, so taps during the
							// upload and a recreated activity both see it as running.
							isSending = true;
							fragment.sending = true;
							getController().commentAdd(_inputMessage.getText().toString(), "", _nameString, _phoneNumber, _stayAnonymous, _fileList, fragment.completionBlock);
							showProgress();
						}
					}

				} else {
					if (!isSending) {
						isSending = true;
						fragment.sending = true;
						// In comments mode addImage keeps at most one file, so the first entry is
						// the only one.
						if (_fileList.size() > 0) {
							getController().commentAdd(_inputMessage.getText().toString(), _discussionId, _replyId, _fileList.get(0), fragment.completionBlock);
						} else {
							getController().commentAdd(_inputMessage.getText().toString(), _discussionId, _replyId, null, fragment.completionBlock);
						}
						showProgress();
					}
				}

			}
		}
	}

    /**
     * Runs on the background thread during a multi-pick. URIs without a usable path or with an
     * undecodable image are skipped; the map is keyed by File, whose equality compares paths, so
     * the same file picked twice appears once.
     */
    private void addImageUriToSelectedImages(final Uri imageUri, final Map<File, Bitmap> output) {
        String imagePath = this.getImagePath(imageUri);
        if (imagePath != null) {
            final File file = new File(imagePath);
            final Bitmap bmpScaled = ImageHelper.decodeFile(file, 600, 600);
            if (bmpScaled != null) {
                output.put(file, bmpScaled);
            }
        }
    }


    private boolean openPhoneForcer() {

		// Passes only when the user is logged in, a phone number is stored and the preference
		// shows the phone screen was already seen; otherwise the phone screen gets the files, the
		// text and the anonymity choice.
		boolean hasSeenThePhoneForcer = this.getController().getSharedPreferences().getBoolean("WA_HAS_SEEN_THE_PHONE_FORCER", false);
		if (this.getController().isLoggedIn() && DDUtils.hasContent(_phoneNumber) && hasSeenThePhoneForcer) {
			return true;
		} else {

			Intent intent = new Intent(this, WAViewControllerInputPhone.class);
			intent.putExtra("WA_INPUT_PHONE_FILE_LIST", _fileList);
			intent.putExtra("WA_INPUT_PHONE_TEXT", _inputMessage.getText().toString());
			intent.putExtra("WA_INPUT_PHONE_STAY_ANONYMOUS", _stayAnonymous);
			startActivityForResult(intent, WAViewControllerInputPhone.WA_INPUT_PHONE_ACTIVITY);
		}

		return false;

	}

	/**
	 * Tries three ways in turn: the MediaStore DATA column, a file URI's own path, and finally
	 * copying the content stream into the file cache. Returns null when all of them fail.
	 */
	private String getImagePath(Uri uri) {
		String selectedImagePath = null;

		String[] projection = { MediaColumns.DATA };

		try {
			Cursor cursor = managedQuery(uri, projection, null, null, null);
			if (cursor != null) {
				int column_index = cursor.getColumnIndexOrThrow(MediaColumns.DATA);

				cursor.moveToFirst();

				selectedImagePath = cursor.getString(column_index);
			}
		} catch (IllegalArgumentException iae) {
			Log.e("CRAP", iae.getMessage(), iae);
		}

		// A path inside the app's own data directory is not used as is; the URI then goes through
		// the fallback below.
		if (selectedImagePath != null && isInsideAppDataDir(new File(selectedImagePath))) {
			selectedImagePath = null;
		}

		if (selectedImagePath == null) {
			if ("file".equals(uri.getScheme())) {
				File sharedFile = new File(uri.getPath());
				// A file URI that points inside the app's data directory yields null.
				if (!isInsideAppDataDir(sharedFile)) {
					selectedImagePath = sharedFile.getAbsolutePath();
				}
			} else {
				// No file path available: copy the content into the file cache
				FileInputStream in = null;
				FileOutputStream out = null;
				try {
					// From KitKat the content is opened through a file descriptor; earlier
					// versions cast the resolver's stream, and a stream of another type fails the
					// cast and ends in the generic catch, returning null.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						ParcelFileDescriptor parcelFileDescriptor = getApplicationContext().getContentResolver().openFileDescriptor(uri, "r");
						FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
						in = new FileInputStream(fileDescriptor);
					} else {
						in = (FileInputStream) getApplicationContext().getContentResolver().openInputStream(uri);
					}
					// FileCache picks the cache file from the URI string; ".jpg" is appended
					// whatever the content type.
					File file = FileCache.getInstance(WAViewControllerUserInputForm.this).getFile(uri.toString());
					File outFile = new File(file.getParent(), file.getName() + ".jpg");
					out = new FileOutputStream(outFile);
					DDUtils.copy(in, out);
					out.close();
					selectedImagePath = outFile.getAbsolutePath();
				} catch (FileNotFoundException fnfe) {
					Log.e("CRAP", fnfe.getMessage(), fnfe);
				} catch (IOException ioe) {
					Log.e("CRAP", ioe.getMessage(), ioe);
				} catch (Exception ex) {
					Log.e("CRAP", ex.getMessage(), ex);
				} finally {
					// Both streams are closed here whether the copy succeeded or not.
					DDUtils.closeStream(out);
					DDUtils.closeStream(in);
				}

			}
		}

		return selectedImagePath;
	}

	/**
	 * Canonical paths resolve "." , ".." and links before comparing. Requiring the separator after
	 * the prefix keeps a data dir ending in "pkg" from matching "pkg2/file". If either path cannot
	 * be resolved, the file counts as inside and is rejected.
	 */
	private boolean isInsideAppDataDir(File file) {
		try {
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case ACCESS_REQ_CODE_CAMERA : {
			// takePhoto runs only when both requested permissions, CAMERA and WRITE_EXTERNAL_STORAGE, are granted.
			if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
				takePhoto();
			}
			break;
		}
		default :
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		switch (requestCode) {
		case REQ_CODE_PICK_IMAGE:
		// The camera may return no intent or no data; getSelectedImage then falls back to the URI
		// made by takePhoto.
		case REQ_CODE_TAKE_PHOTO:
			if (resultCode == RESULT_OK) {
				final Uri selectedImage = this.getSelectedImage(imageReturnedIntent);
				String filePath = getImagePath(selectedImage);
				this.addImage(filePath);
			}
			break;
		case REQ_CODE_PICK_IMAGE_MULTI:
			if (resultCode == RESULT_OK) {
				// Several images are decoded off the main thread behind a spinner; the result is
				// added on the main thread in onPostExecute.
				this.showProgress("Loading");
				AsyncTask<Void, Void, Map<File, Bitmap>> transferPhotos = new AsyncTask<Void, Void, Map<File, Bitmap>>() {
					protected Map<File, Bitmap> doInBackground(Void... arg0) {
						final HashMap<File, Bitmap> result = new HashMap<File, Bitmap>();
						// Three sources are merged into one map: ClipData items, images from the
						// in-app selector, and a single data URI. Previews are added in HashMap
						// order, not in selection order.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							final ClipData multipleImages = imageReturnedIntent.getClipData();
							if (multipleImages != null) {
								for (int i = 0; i < multipleImages.getItemCount(); i++) {
									addImageUriToSelectedImages(multipleImages.getItemAt(i).getUri(), result);
								}
							}
						}
						// images chosen in the in-app picker WAViewControllerImageSelector
						ArrayList<WAVoImageParcelable> pickedImages = imageReturnedIntent.getParcelableArrayListExtra(WAViewControllerImageSelector.SELECTED_IMAGES_LIST);
						for (int i = 0; pickedImages != null && i < pickedImages.size(); i++) {
							addImageUriToSelectedImages(Uri.fromFile(new File(pickedImages.get(i).imagePath)), result);
						}
						// in case API version < 16 or no ClipData received
						final Uri singleImage = imageReturnedIntent.getData();
						if (singleImage != null) {
							addImageUriToSelectedImages(singleImage, result);
						}
						return result;
					}

					protected void onPostExecute(Map<File, Bitmap> result) {
						super.onPostExecute(result);
						// Each decoded image goes through addImage, which re-renders the strip
						// once per entry.
						for (Map.Entry<File, Bitmap> entry : result.entrySet()) {
							addImage(entry.getValue(), entry.getKey());
						}
						hideProgress();
					};

				};

				// Runs on a newly built pool rather than AsyncTask's default serial executor.
				transferPhotos.executeOnExecutor(this.getForceExecutor());

			}
			break;
		case WAViewControllerInputPhone.WA_INPUT_PHONE_ACTIVITY:
			// The phone screen returning OK ends this form as well.
			if (resultCode == RESULT_OK) {
				this.finish();
			}
			break;
		}
	}

	/**
	 * Prefers the URI in the returned intent and falls back to the camera's target URI when there
	 * is none.
	 */
	private Uri getSelectedImage(Intent imageReturnedIntent) {
		Uri selectedImage;
		if (imageReturnedIntent != null && imageReturnedIntent.getData() != null) {
			selectedImage = imageReturnedIntent.getData();
		} else {
			selectedImage = this.imageUri;
		}
		return selectedImage;
	}

	private void addImage(String filePath) {
		// A null path adds nothing; a bitmap that fails to decode is still added with its file,
		// and renderImagePreviews skips null bitmaps.
		if (filePath == null) {
			return;
		}
		File file = new File(filePath);
		Bitmap bmpScaled = ImageHelper.decodeFile(file, 600, 600);
		this.addImage(bmpScaled, file);
	}

	private Executor getForceExecutor() {
		// Each call builds a new pool: tasks get new threads up to 60, then queue up to 80, then
		// grow to 80 threads; past that the pool rejects them. With core timeout on, idle threads
		// die after 10 seconds, so an unused pool shuts itself down.
		int core = 60;
		int max = 80;
		int keepAlive = 10;
		BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(max);
		ThreadPoolExecutor executor = new ThreadPoolExecutor(core, max, keepAlive, TimeUnit.SECONDS, workQueue);
		executor.allowCoreThreadTimeOut(true);
		return executor;
	}

	private void addImage(Bitmap resBmp, File file) {

		// Comments mode keeps one image only, so a new one replaces the old; reporter mode
		// appends.
		if (!_userReporter) {
			_imagePreviews.removeAllViews();
			_imageList = new ArrayList<Bitmap>();
			_fileList = new ArrayList<File>();
		}

		_imageList.add(resBmp);
		_fileList.add(file);
		this.renderImagePreviews();

	}

	private void renderImagePreviews() {
		// The whole strip is rebuilt from _imageList on every change.
		_imagePreviews.removeAllViews();

		RelativeLayout.LayoutParams previewHolderParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		previewHolderParams.leftMargin = DDUtils.dpToPxRounded(20);
		previewHolderParams.rightMargin = DDUtils.dpToPxRounded(20);

		RelativeLayout _imagePreviewHolder = new RelativeLayout(this);
		_imagePreviewHolder.setId(DDUtils.generateViewId());
		_imagePreviewHolder.setPadding(DDUtils.dpToPxRounded(20), 0, DDUtils.dpToPxRounded(20), 0);
		_imagePreviewHolder.setLayoutParams(previewHolderParams);
		_imagePreviews.addView(_imagePreviewHolder);

		int margin = 15;
		for (int i = 0; i < _imageList.size(); i++) {
			Bitmap bmp = _imageList.get(i);
			if (bmp != null) {
				float height = 190;
				// Every preview is 190dp high with its aspect ratio kept: a 600x400 bitmap gives
				// scale 0.475 and a width of 285dp.
				float scale = height / bmp.getHeight();
				float width = scale * bmp.getWidth();

				RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(DDUtils.dpToPxRounded(width), DDUtils.dpToPxRounded(height));
				layout.topMargin = DDUtils.dpToPxRounded(20);
				// The first preview has no left margin; later ones get 15dp on each side.
				layout.leftMargin = DDUtils.dpToPxRounded(i == 0 ? 0 : margin);
				layout.rightMargin = DDUtils.dpToPxRounded(margin);

				if (_imagePreviewHolder.getChildCount() > 0) {
					// The last child is the previous image's remove button, so each new image is
					// placed to the right of that button.
					layout.addRule(RelativeLayout.RIGHT_OF, _imagePreviewHolder.getChildAt(_imagePreviewHolder.getChildCount() - 1).getId());
				}

				ImageView image = new ImageView(this, null);
				image.setId(DDUtils.generateViewId());
				image.setBackgroundColor(0xFFFF9900);
				image.setLayoutParams(layout);
				image.setImageBitmap(bmp);
				image.setScaleType(ScaleType.CENTER_INSIDE);
				_imagePreviewHolder.addView(image);

				RelativeLayout.LayoutParams removeParams = new RelativeLayout.LayoutParams(DDUtils.dpToPxRounded(27), DDUtils.dpToPxRounded(27));
				// The negative margins push the 27dp button 13dp past the image's top-right corner
				// so that it sits over the corner.
				removeParams.addRule(RelativeLayout.ALIGN_RIGHT, image.getId());
				removeParams.addRule(RelativeLayout.ALIGN_TOP, image.getId());
				removeParams.rightMargin = DDUtils.dpToPxRounded(-13);
				removeParams.topMargin = DDUtils.dpToPxRounded(-13);

				Button button = new Button(this);
				button.setId(DDUtils.generateViewId());
				// The tag holds the list index at render time; it stays valid because the strip is
				// rebuilt after each removal.
				button.setTag(Integer.valueOf(i));
				button.setLayoutParams(removeParams);
				button.setBackgroundResource(R.drawable.icon_image_remove);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int index = ((Integer) v.getTag()).intValue();
						removeImageAtIndex(index);
					}
				});
				_imagePreviewHolder.addView(button);

			}
		}

	}

	public void removeImageAtIndex(int index) {

		// Removes the file and bitmap at the same index so the lists stay aligned. recycle frees
		// the bitmap's pixel memory, and the re-render that follows drops the view still showing
		// it and renumbers the remaining tags.
		_fileList.remove(index);
		Bitmap bmp = _imageList.get(index);
		bmp.recycle();
		_imageList.remove(index);
		this.renderImagePreviews();
	}
}
