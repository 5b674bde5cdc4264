/*
 * Shows one story in a WebView, with a black header that slides away on scroll and a
 * tag-cloud/dashboard menu over it. The story comes either as a parcelled teaser or is fetched by
 * id from the API and parsed into a teaser. Its link is then loaded with optional tracking and
 * ad-testing query parameters. A static history list shared by all instances limits live web
 * views: each resume destroys all but the newest, and a story whose view was destroyed recreates
 * and reloads it in onStart. Scroll position and orientation saved on stop are reapplied once the
 * page finishes, and load failures bring up an offline screen whose reload button calls showStory
 * again.
 */
package ch.garnefen.watson.views.story;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.garnefen.watson.R;
import ch.garnefen.watson.RemoteEnvironment;
import ch.garnefen.watson.controller.Skin;
import ch.garnefen.watson.controller.WAControllerTagCloudMenu;
import ch.garnefen.watson.model.vo.WAVoElementDoubleClick;
import ch.garnefen.watson.model.vo.WAVoElementTeaser;
import ch.garnefen.watson.model.vo.WAVoWebViewHistory;
import ch.garnefen.watson.util.AMServiceRequest2;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.WAFileUploadWebChromeClient;
import ch.garnefen.watson.util.WAGoogleAnalytics;
import ch.garnefen.watson.util.WALinkHandler;
import ch.garnefen.watson.util.WAResultBlock2;
import ch.garnefen.watson.util.WASharing;
import ch.garnefen.watson.util.WASharingActivity;
import ch.garnefen.watson.util.WAWebView;
import ch.garnefen.watson.util.WAWebViewClient;
import ch.garnefen.watson.views.customViews.WAActivityIndicatorView;
import ch.garnefen.watson.views.customViews.WAGestureViewGroup;
import ch.garnefen.watson.views.customViews.WAOfflineScreen;
import ch.garnefen.watson.views.menu.WADashboardOpener;
import ch.garnefen.watson.views.menu.WAViewControllerMenu;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WAViewControllerStory extends WASharingActivity implements WAWebView.OnScrollChangedCallback, WADashboardOpener {

	public static final String STORY_ORIENTATION = "STORY_ORIENTATION";
	public static final String STORY_SCROLL_POSITION = "STORY_SCROLL_POSITION";
	public static final String VO_ELEMENT_TEASER = "VO_ELEMENT_TEASER";
	public static final String TAG_NAME = "TAG_NAME";
	public static final String STORY_ID = "STORY_ID";
	public static final String TAG_COLOR = "TAG_COLOR";
	public static final String STORY_LINK = "STORY_LINK";
	public static final String STORY_UTM_SOURCE = "STORY_UTM_SOURCE";

	// use a static array list for history
	private static final ArrayList<WAVoWebViewHistory> webViewHistory = new ArrayList<>();
	private static final String AD_TARGET_KEY = "_adspreview";

	private WAGestureViewGroup _contentView;
	private RelativeLayout _header;
	private RelativeLayout _webViewHolder;
	private WAWebView _webView;
	private WAViewControllerMenu _menu;
	private WAActivityIndicatorView _indicatorView;
	private TextView _headerTitle;
	private WAOfflineScreen _offlineScreen;

	//Init VO
	private String _tagName;
	private int _tagColor;
	private WAVoElementTeaser _voTeaser;
	private int _storyId;
	private String _link;
	private String _utmSourceValue;

	//ScrollPosition if resumed
	private int _orientation;
	/**
	 * Zero means there is no scroll position to restore after the next page load.
	 */
	private int _scrollPosition = 0;

	private boolean _contentLoaded;

	//flag to indicate if activity is active
	private boolean _activityIsActive;
	private WAFileUploadWebChromeClient _fileUploadWebChromeClinet;
	/**
	 * Set on a host-lookup error so the onPageFinished that fires for the replacement page does
	 * not mark content as loaded; populateView clears it before each new load.
	 */
	private boolean webViewReceivedError = false;

	// keep only the most recent web view alive and drop entries whose activity is gone
	private static void cleanupWebviews() {
		// The count starts at 1 and only rises for live entries, so the first live entry (the
		// newest) is kept and every later one loses its web view. For example, with live entries
		// [C, B, A], B and A are destroyed and C stays.
		int count = 1;
		// The loop walks a copy because destroyWebView and the null branch both remove entries
		// from the real list while iterating.
		Iterator<WAVoWebViewHistory> iterator = new ArrayList<>(webViewHistory).iterator();
		while (iterator.hasNext()) {
			WAVoWebViewHistory vo = iterator.next();
			WAViewControllerStory viewControllerStory = vo.getWAViewControllerStory();
			if (viewControllerStory != null) {
				if (count >= 2) {
					viewControllerStory.destroyWebView();
				}
				count++;
			}
			else {
				// Entries whose activity lookup returns null are dropped from the shared list.
				webViewHistory.remove(vo);
			}
		}
	}

	private static void removeFromWebViewHistory(WAViewControllerStory searchViewControllerStory) {
		// remove the entries of the given activity
		Iterator<WAVoWebViewHistory> iterator = webViewHistory.iterator();
		while (iterator.hasNext()) {
			WAVoWebViewHistory vo = iterator.next();
			WAViewControllerStory viewControllerStory = vo.getWAViewControllerStory();
			if (viewControllerStory != null) {
				if (searchViewControllerStory == viewControllerStory) {
					// The iterator's own remove is used so the live list can be changed during the
					// walk.
					iterator.remove();
				}
			}
		}
	}

	@Override
	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		DDUtils.dpToPxRounded(44);
		RelativeLayout.LayoutParams lp;

		// A saved bundle restores the whole state, including scroll and orientation; a fresh start
		// reads the intent and begins at the top.
		if (icicle != null) {
			_voTeaser = icicle.getParcelable(VO_ELEMENT_TEASER);
			_tagName = icicle.getString(TAG_NAME);
			_tagColor = icicle.getInt(TAG_COLOR, Color.WHITE);
			_storyId = icicle.getInt(STORY_ID, 0);
			_link = icicle.getString(STORY_LINK);
			_scrollPosition = icicle.getInt(STORY_SCROLL_POSITION, 0);
			_orientation = icicle.getInt(STORY_ORIENTATION, 0);
			_utmSourceValue = icicle.getString(STORY_UTM_SOURCE);
		}
		else {
			Intent intent = getIntent();
			_voTeaser = intent.getParcelableExtra(VO_ELEMENT_TEASER);
			// get tag name
			_tagName = intent.getStringExtra(WAViewControllerStory.TAG_NAME);
			// A missing tag name becomes an empty string, so the header title is never set to
			// null.
			if (!DDUtils.hasContent(_tagName)) {
				_tagName = "";
			}
			_tagColor = intent.getIntExtra(WAViewControllerStory.TAG_COLOR, 0);
			// Zero counts as "no color" here, so a black header never gets black title text by
			// default.
			if (_tagColor == 0) {
				_tagColor = Color.WHITE;
			}
			_storyId = intent.getIntExtra(WAViewControllerStory.STORY_ID, 0);
			_link = intent.getStringExtra(WAViewControllerStory.STORY_LINK);

			_scrollPosition = 0;
			_orientation = 0;

			_utmSourceValue = intent.getStringExtra(WAViewControllerStory.STORY_UTM_SOURCE);
		}

		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		_contentView = new WAGestureViewGroup(this);
		_contentView.setId(R.id.story_content);

		_contentView.setLayoutParams(lp);
		_contentView.setBackgroundColor(Color.WHITE);


		_contentView.setOnGestureListener(new WAGestureViewGroup.OnGestureListener() {
			@Override
			public boolean onGesture(WAGestureViewGroup.DETECTED_GESTURE detectedGesture, MotionEvent ev) {
				boolean consume = false;
				// A swipe-in opens the tag cloud and a swipe-out closes it; any other gesture
				// returns false and the event goes on to the children.
				if (_menu != null && detectedGesture == WAGestureViewGroup.DETECTED_GESTURE.MENU_SWIPE_IN) {
					_menu.openTagCloudMenu();
					consume = true;
				}
				else
					if (_menu != null && detectedGesture == WAGestureViewGroup.DETECTED_GESTURE.MENU_SWIPE_OUT) {
						_menu.closeTagCloudMenuAndBackground(true, null);
						consume = true;
					}
				return consume;
			}
		});
		setContentView(_contentView);

		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);

		_indicatorView = new WAActivityIndicatorView(this);
		_indicatorView.setId(R.id.storyIndicatorView);
		_indicatorView.setVisibility(View.INVISIBLE);
		_indicatorView.setLayoutParams(lp);
		// The indicator is added first, so it lies under the transparent web view holder and shows
		// through until the page paints.
		_contentView.addView(_indicatorView);

		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		_webViewHolder = new RelativeLayout(this);
		_webViewHolder.setId(R.id.story_webview_holder);
		_webViewHolder.setLayoutParams(lp);
		_webViewHolder.setBackgroundColor(Color.TRANSPARENT);
		_contentView.addView(_webViewHolder);

		// The web view is built before the header, so the header is added later and sits on top of
		// it in the layout.
		createWebView();
		createHeader();
		createStatusBar();

		// create menu above _contentView
		_menu = new WAViewControllerMenu(this, new WAControllerTagCloudMenu(this)) {
			@Override
			public boolean onLongClickHome() {
				// A long press on home scrolls the story back to the top instead of the default
				// action.
				if (_webView != null) {
					_webView.scrollTo(0, 0);
				}
				return true;
			}
		};

		_menu.deployMenuOnView(this, _contentView, _header);

		WAGoogleAnalytics.trackView("Story");

		// Loading starts only once the menu and header exist, because showStory and its callbacks
		// touch the indicator, header title and offline screen.
		showStory();
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		outState.putParcelable(VO_ELEMENT_TEASER, _voTeaser);
		outState.putString(TAG_NAME, _tagName);
		outState.putInt(TAG_COLOR, _tagColor);
		outState.putInt(STORY_ID, _storyId);
		outState.putString(STORY_LINK, _link);
		outState.putInt(STORY_SCROLL_POSITION, _scrollPosition);
		outState.putInt(STORY_ORIENTATION, _orientation);
		outState.putString(STORY_UTM_SOURCE, _utmSourceValue);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		_activityIsActive = true;
		_menu.syncMenuDelayed();

		// recreate the web view if it was destroyed while in the background
		if (_webView == null) {
			resetHeader();
			createWebView();
			showStory();
		}

	}


	@Override
	protected void onStop() {
		super.onStop();
		_activityIsActive = false;
		if (_webView != null) {
			// Scroll and orientation are captured here so onPageFinished can restore the position
			// if the page is reloaded in the same orientation.
			_scrollPosition = _webView.getScrollY();
		}
		_orientation = getResources().getConfiguration().orientation;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// notify app rater that we have been called
		_menu._controller.appRater.didEnterFront(this);
		_menu.onResume();
		// resume the web view and its timers by ourself
		cleanupWebviews();
		WAWebView.waResumeTimers();
		if (_webView != null) {
			_webView.onResume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// pause the web view and its timers by ourself
		if (_webView != null) {
			_webView.onPause();
		}
		// The view is paused before the timers, the reverse of the order in onResume.
		WAWebView.waPauseTimers();
		_menu.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		_menu.tearDownMenuFromView();
		// This also removes this activity's entries from the shared history.
		destroyWebView();
	}

	@Override
	public void onBackPressed() {
		// also close the menu if visible
		if (_menu.isTagCloudOpen() || _menu.isDashboardOpen()) {
			// close menu
			if (_menu.isTagCloudOpen()) {
				_menu.closeTagMenu(null);
			}
			if (_menu.isDashboardOpen()) {
				_menu.closeDashBoard(null);
			}
		}
		else {
			// normal behaviour
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (_offlineScreen != null) {
			_offlineScreen.onConfigurationChanged();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// File chooser results are passed to the chrome client so a pending upload from the page
		// can complete.
		_fileUploadWebChromeClinet.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void openDashBoard() {
		if (_menu != null) {
			_menu.openDashBoard();
		}
	}

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	private void createWebView() {

		// Repeated calls do nothing while a web view exists, so one activity never has two.
		if (_webView == null) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

			_webView = new WAWebView(this);
			_webView.setId(R.id.story_webview);
			_webView.setLayoutParams(lp);
			_webView.setBackgroundColor(Color.TRANSPARENT);
			_webView.getSettings().setJavaScriptEnabled(true);
			_webView.setOnScrollChangedCallback(this);
			// Page scripts reach the methods of JavascriptObject through the global name
			// "android".
			_webView.addJavascriptInterface(new JavascriptObject(), "android");

			_fileUploadWebChromeClinet = new WAFileUploadWebChromeClient(this) {
				@Override
				public void openFileChooser(ValueCallback<Uri> uploadMsg) {
					super.openFileChooser(uploadMsg);
				}
			};
			WAFileUploadWebChromeClient chromeClient = _fileUploadWebChromeClinet;

			_webView.setWebChromeClient(chromeClient);
			_webView.setWebViewClient(new WAWebViewClient() {
				@Override
				public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
					WebResourceResponse response = null;
					// YouTube embeds are not loaded: the request is answered with a local PNG from
					// the assets instead. If the asset cannot be opened, the response has a null
					// stream.
					if (url.contains("www.youtube.com/embed/")) {
						InputStream in = null;
						try {
							in = getAssets().open("filler.png");
						}
						catch (IOException e) {
							e.printStackTrace();
						}
						response = new WebResourceResponse("image/png", "utf-8", in);
					}
					else {
						response = super.shouldInterceptRequest(view, url);
					}

					return response;
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (url.contains("watson://actions/native_sharing")) {
						nativeShare();
					}
					else {
						WALinkHandler.handleLink(url, getController(), WAViewControllerStory.this, _storyId);
					}
					// Always returning true keeps the WebView from navigating on its own; every
					// link goes either to native sharing or to the app's link handler.
					return true;
				}

				@Override
				public void onReceivedHttpAuthRequest(WebView view, @NonNull HttpAuthHandler handler, String host, String realm) {
					// only for development set login
					if (RemoteEnvironment.TYPE == RemoteEnvironment.Type.DEVELOPMENT) {
						handler.proceed(RemoteEnvironment.HTTP_AUTH_USER, RemoteEnvironment.HTTP_AUTH_PASSWORD);
					} else {
						handler.cancel();
					}
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description, failingUrl);
					// Only host lookup errors are handled here; the failed page is replaced with a
					// local asset and the offline screen is shown.
					if (errorCode == -2) {
						// ERROR_HOST_LOOKUP (no internet connection)
						webViewReceivedError = true;
						_contentLoaded = false;
						if (_webView != null) {
							_webView.loadUrl("file:///android_asset/webviewcleaner.html");
						}
						showOfflineScreen();
						_indicatorView.setVisibility(View.INVISIBLE);
					}
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					// After an error this callback also fires for the replacement asset, and the
					// flag keeps that page from counting as loaded story content.
					if (!webViewReceivedError) {
						//Hide Progress and Set ContentLoaded to true
						_indicatorView.setVisibility(View.INVISIBLE);
						_contentLoaded = true;
						// A position is restored only while the activity is started, and only in
						// the orientation it was saved in. Otherwise it is kept for a later load.
						if (_scrollPosition > 0 && _activityIsActive) {
							// check if same orientation as before
							if (_orientation == getResources().getConfiguration().orientation) {
								if (_webView != null) {
									_webView.setScrollY(Math.round(_scrollPosition));
								}
								_scrollPosition = 0;
							}
						}
					}
				}
			});

			_webView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					// When the finger lifts, the header snaps fully in or out instead of staying
					// half-shifted.
					if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
						animatePositions();
					}
					return false;
				}
			});

			_webViewHolder.addView(_webView);
			// remember webview
			webViewHistory.add(0, new WAVoWebViewHistory(this));
		}

	}

	private void destroyWebView() {
		if (_webView != null) {
			// The view is detached before destroy, and the field is nulled so onStart can tell
			// that it must be recreated.
			_webViewHolder.removeView(_webView);
			_webView.destroy();
			_webView = null;
			removeFromWebViewHistory(this);
		}
	}

	/**
	 * Replaces the current story in place: the teaser is kept and a new copy from the id response
	 * replaces it in handleResult.
	 */
	public void loadStoryById(int storyId, String link) {
		_storyId = storyId;
		_link = link;
		loadStory();
	}

	private class JavascriptObject {
		@SuppressWarnings("unused")
		@JavascriptInterface
		public void getAppYoutubeIdResult(String value) {
			// Empty or null ids are ignored; otherwise the video opens through an ACTION_VIEW
			// intent with the watch URL.
			if (DDUtils.hasContent(value)) {
				Intent youtubeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + value));
				startActivity(youtubeIntent);
			}
		}
	}


	private void createHeader() {
		// 44 dp is the header height and also how far onScroll and animatePositions slide it out.
		int headerHeight = DDUtils.dpToPxRounded(44);

		RelativeLayout.LayoutParams lp;
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, headerHeight);
		_header = new RelativeLayout(this);
		_header.setId(R.id.story_header);
		_header.setLayoutParams(lp);
		_header.setBackgroundColor(Color.BLACK);
		// consume clicks on the header
		_header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});

		_contentView.addView(_header);


		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		_headerTitle = new TextView(this);
		_headerTitle.setId(R.id.story_header_title);
		_headerTitle.setLayoutParams(lp);
		_headerTitle.setTypeface(Skin.FontGudeaBold());
		_headerTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		_header.addView(_headerTitle);

		lp = new RelativeLayout.LayoutParams(DDUtils.dpToPxRounded(44), DDUtils.dpToPxRounded(44));
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		final ImageButton btnTagCloud = new ImageButton(this);
		btnTagCloud.setId(R.id.story_btn_tag_cloud);
		btnTagCloud.setLayoutParams(lp);
		btnTagCloud.setBackgroundColor(Color.TRANSPARENT);
		btnTagCloud.setImageResource(R.drawable.icon_tag_cloud);
		btnTagCloud.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleTagCloudMenu();
			}
		});
		_header.addView(btnTagCloud);
	}

	private void toggleTagCloudMenu() {
		_menu.toggleTagCloudMenu();
	}

	private void showStory() {
		hideOfflineScreen();

		_indicatorView.setVisibility(View.VISIBLE);
		_contentLoaded = false;

		// A teaser takes precedence over the id. An id is only fetched when no teaser is present,
		// and with neither the indicator is hidden and an error is shown and tracked.
		if (_voTeaser == null && _storyId > 0) {
			loadStory();
		}
		else if (_voTeaser != null) {
			populateView();
		}
		else {
			_indicatorView.setVisibility(View.INVISIBLE);
			DDUtils.handleError(this, 0, null);
			WAGoogleAnalytics.trackError("WAViewControllerStory.showStory storyId=" + _storyId);
		}
	}

	private void loadStory() {
		URL url = DDUtils.createUrlRelativeToApiUrl("/articles.json?id=" + _storyId);
		AMServiceRequest2 req = new AMServiceRequest2(url, AMServiceRequest2.WARequestMethod.POST);
		req.setCopletionBlock(new WAResultBlock2() {
			@Override
			public void run() {
				// try to parse result
				if (this.request.statusCode == 200) {
					handleResult(this.request.result);
				}
				else {
					_indicatorView.setVisibility(View.INVISIBLE);
					if (!_contentLoaded) {
						showOfflineScreen();
					}
					else {
						DDUtils.handleError(WAViewControllerStory.this, this.request.statusCode, null);
					}
				}
			}
		});
		req.start();
	}

	/**
	 * If the response is null, cannot be parsed or lacks "items", the method returns without
	 * changing the view.
	 */
	private void handleResult(String responseObject) {
		if (responseObject != null) {
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject(responseObject);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			if (jsonObject != null) {
				int error = jsonObject.optInt("error", 0);
				// A non-zero "error" field in the JSON counts as a failure even when the HTTP
				// status was 200, and the server message is shown.
				if (error != 0) {
					int code = jsonObject.optInt("code", 0);
					String message = jsonObject.optString("message");
					_indicatorView.setVisibility(View.INVISIBLE);
					DDUtils.handleError(this, 0, message);
					WAGoogleAnalytics.trackError("WAViewControllerStory.handleResult error=" + error + " code=" + code);
				}
				else {
					JSONObject items = jsonObject.optJSONObject("items");
					if (items != null) {
						JSONObject article = items.optJSONObject("Article");
						if (article != null) {
							WAVoElementTeaser teaser = WAVoElementTeaser.jsonToVo(article, 0, null);
							if (teaser != null) {
								// use the given link instead of the one from the response if there is one
								if (DDUtils.hasContent(_link)) {
									teaser.link = _link;
								}
								_voTeaser = teaser;

								// The view update is posted to the UI thread because it loads the
								// WebView and sets header text.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										populateView();
									}
								});
								return;
							}
						}
						_indicatorView.setVisibility(View.INVISIBLE);
						DDUtils.handleError(this, 0, null);
					}
				}
			}
		}
	}

	private void populateView() {

		if (_voTeaser != null) {
			if (_voTeaser.link != null) {

				String urlString = _voTeaser.link;
				// The link is resolved against the base URL, so relative story paths become
				// absolute before the query parameters are added.
				urlString = DDUtils.createUrlRelativeToBaseUrl(urlString).toString();
				urlString = addUtmSourceValue(urlString);

				Map<String, String> headers = new HashMap<>();

				// When a testing ad target is set, it is added under the _adspreview key so the
				// page can show preview ads.
				String adTarget = WAVoElementDoubleClick.testingAdTarget;
				if (adTarget != null) {
					urlString = DDUtils.appendQueryParameterToUrlString(urlString, AD_TARGET_KEY, adTarget);
				}

				webViewReceivedError = false;
				if (_webView != null) {
					_webView.loadUrl(urlString, headers);
				}

				// The header shows the tag name and color only once a story URL was loaded; a
				// teaser without a link leaves the view unchanged.
				_headerTitle.setText(_tagName);
				_headerTitle.setTextColor(_tagColor);

				_contentView.invalidate();
			}
		}
	}

	private String addUtmSourceValue(String urlString) {
		if (DDUtils.hasContent(_utmSourceValue)) {
			try {
				// An existing utm_source is not replaced; appendQueryParameter adds another value.
				// If building the URI fails, the URL is returned unchanged.
				Uri uri = Uri.parse(urlString).buildUpon().appendQueryParameter("utm_source", _utmSourceValue).build();
				urlString = uri.toString();
			}
			catch (UnsupportedOperationException e) { /*ignored*/ }
		}
		return urlString;
	}

	private void showOfflineScreen() {
		// The offline screen is created once and reused; later calls only open it again.
		if (_offlineScreen == null) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

			_offlineScreen = new WAOfflineScreen(this, WAOfflineScreen.TYPE.STORY);
			_offlineScreen.setId(R.id.story_offline_screen);
			_offlineScreen.setLayoutParams(lp);
			// Reload runs the full showStory path, which hides this screen and shows the indicator
			// again.
			_offlineScreen.btnReload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showStory();
				}
			});
			_contentView.addView(_offlineScreen, 4);
		}
		_offlineScreen.open();
	}

	private void hideOfflineScreen() {
		if (_offlineScreen != null) {
			_offlineScreen.close();
		}
	}

	@SuppressWarnings("unused")
	private void onGotoUserInputForm() {

		getController().presentUserInputFormModal(this);
	}

	private void nativeShare() {
		if (_voTeaser != null) {
			WASharing sharing = new WASharing(this);
			// Sharing uses the teaser's share fields, so it does nothing until a teaser is
			// present.
			sharing.onShareWithServiceType(null, _voTeaser.title, _voTeaser.shareText, _voTeaser.shareLink, _voTeaser.shareImage, null, getController(), this, _voTeaser.story_id);
		}
	}

	private void calculateButtonPosition(float offset) {
		getController().statsAddScrollAmount(offset);
	}


	@Override
	public void onScroll(int x, int y, int oldX, int oldY) {
		// The scroll delta goes to the controller's statistics on every scroll event, before the
		// header is moved.
		calculateButtonPosition(y - oldY);
		// request a layout so the header position is updated
		_header.requestLayout();
		// The header moves by the scroll delta, clamped to between 0 and -44 dp. For example, at 0
		// with oldY 100 and y 130 it moves to -30, and scrolling back to 120 gives min(0, -30 +
		// 10) = -20.
		if (oldY <= y) {
			// scrolling down
			// do not go to the end directly
			float posHeader = Math.max(-DDUtils.dpToPxRounded(44), _header.getTranslationY() + (oldY - y));
			// Movement only goes one way per direction, so rounding or clamping can never push the
			// header back against the scroll.
			if (posHeader < _header.getTranslationY()) {
				_header.setTranslationY(posHeader);
			}
		}
		else {
			// scrolling up
			// do not go to the end directly
			float posHeader = Math.min(0, _header.getTranslationY() + (oldY - y));
			if (posHeader > _header.getTranslationY()) {
				_header.setTranslationY(posHeader);
			}
		}
	}

	public void animatePositions() {
		float posHeader = _header.getTranslationY();
		// Near the top of the page (less than one header height scrolled) the header is always
		// shown, whatever its current offset.
		if (_webView != null && _webView.getScrollY() < DDUtils.dpToPxRounded(44)) {
			_header.animate().translationY(0).setDuration(250);
		}
		else if (posHeader > -DDUtils.dpToPxRounded(22)) {
			_header.animate().translationY(0).setDuration(250);
		}
		else {
			_header.animate().translationY(-DDUtils.dpToPxRounded(44)).setDuration(250);
		}
	}

	private void resetHeader() {
		// Puts the header fully in view again, for a web view that starts at scroll 0.
		_header.setTranslationY(0);
		_header.requestLayout();
	}


}
