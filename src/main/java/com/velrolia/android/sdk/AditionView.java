/*
 * Hosts an MRAID-style ad creative in a WebView inside a RelativeLayout and moves the view between
 * loading, default, expanded, resized and hidden states. Construction runs init(), which checks
 * manifest requirements, creates the sensor, location and network listeners and builds the main
 * WebView. execute() then binds a LocalHTTPD on a free port and starts AdRequestTask, which
 * fetches the ad off the UI thread, fills an HTML template, caches it, and loads it back into the
 * WebView. The JavaScriptBridge is given handler, whose messages drive expand, resize, close,
 * hide, show, open and sensor toggles; each result goes back to the page as window.mraid.core
 * events through injectJavascript. The faulty flag guards the public methods, and host apps hear
 * loading and OS events through connectionEventDispatcher and page events through jsEventProxy.
 */
package com.velrolia.android.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CalendarContract;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velrolia.android.sdk.browser.AditionBrowser;
import com.velrolia.android.sdk.browser.AditionBrowserImpl;
import com.velrolia.android.sdk.cache.CacheManager;
import com.velrolia.android.sdk.creativeProperties.ExpandProperties;
import com.velrolia.android.sdk.creativeProperties.OrientationProperties;
import com.velrolia.android.sdk.creativeProperties.ResizeProperties;
import com.velrolia.android.sdk.dao.AdDAO;
import com.velrolia.android.sdk.dao.FileDAO;
import com.velrolia.android.sdk.server.LocalHTTPD;
import com.velrolia.android.sdk.util.FeatureHelper;
import com.velrolia.android.sdk.util.FileUtil;
import com.velrolia.android.sdk.util.Log;
import com.velrolia.android.sdk.util.PermissionHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ad container view, targeting API 18 for CalendarContract and similar calls. Lifecycle: construct
 * (init), execute, page load, signalReady. After that, state changes come from handler messages or
 * close-region taps. Views are reparented between the host layout, a placeholder and the shared
 * background overlay.
 */
@TargetApi(18)
public class AditionView extends RelativeLayout {


	
	
	/* instance variables */
	
	private int state;
	/**
	 * Either PLACEMENT_TYPE_INLINE or PLACEMENT_TYPE_INTERSTITIAL. Interstitials refuse expand and
	 * resize, and every close or hide message on them routes to closeInterstitial.
	 */
	private String placementType = PLACEMENT_TYPE_INLINE;
	/**
	 * Guard flag checked by most public methods. It is set at the start of init, execute,
	 * showInterstitial and setViewable and cleared only when they complete. While it is set,
	 * guarded methods throw InternalStateException and useCustomClose does nothing.
	 */
	private boolean faulty = false;

	/**
	 * Lazily created full-screen FrameLayout that is reused for interstitial, expand and resize;
	 * the ad or remote WebView and the close region are children of it.
	 */
	private FrameLayout backgroundOverlay = null;
	/**
	 * Empty view left in the ad's slot in the host layout while the ad is moved into the overlay,
	 * so the surrounding layout keeps its size.
	 */
	private View placeHolder = null;
	private ViewGroup rootView = null;
	private ViewGroup parent = null;
	private ImageView closeRegion = null;
	/**
	 * Position of this view among its parent's children, captured once by getParentAndSaveIndex
	 * and used to put the view back in the same slot.
	 */
	protected int indexInParent;
	/**
	 * Ensures the default position is captured and injected only once, on the first layout after
	 * the page has loaded.
	 */
	private boolean isDefaultPositionSet = false;

	/**
	 * True only between lockOrientation and unlockOrientation, so unlock does not overwrite an
	 * orientation it never changed.
	 */
	private boolean orientationLocked = false;

	private OrientationProperties orientationProperties;
	private ExpandProperties expandProperties;
	private ResizeProperties resizeProperties;


	private String contentUnitID;
	private String networkID;
	/**
	 * Maximum ad size passed to the ad request and reported to the creative as maxSize; 0 when not
	 * given.
	 */
	private int maxWidth;
	private int maxHeight;
	private String keyword;
	private String trackingGroupName;


	private String humanLanguage;
	
	
	/**
	 * Local HTTP server created in execute; its port is found by probing and persisted in prefs.
	 */
	private LocalHTTPD server;
	/**
	 * Port to try first for LocalHTTPD. It is read from the "ADSDK_PORT" preference in init and
	 * advanced in execute until a bind succeeds.
	 */
	private int httpdPort;
	
	
	private int adWidth;

	private int adHeight;

	private JSONObject adJson;
	
	/**
	 * Separate WebView used when expand is given a valid remote URL. It is non-null only while
	 * such an expansion is shown, and injectJavascript(String) also targets it in that window.
	 */
	private WebView expandedRemoteUrlWebView;
	
	/**
	 * Set once on the first attach, after initLayoutWidth and initLayoutHeight are recorded, so
	 * resetLayout has original sizes to restore.
	 */
	private boolean gotLayoutParams;


	/**
	 * Layout height and width from the host layout at first attach, restored by resetLayout after
	 * an expansion closes.
	 */
	private int initLayoutHeight;

	private int initLayoutWidth;
	
	private SharedPreferences prefs;
	
	private String hostAppName;
	
	/**
	 * Orientation the activity requested before lockOrientation, restored by unlockOrientation.
	 */
	private int prevOrientation;
	
	/**
	 * Captured on the UI thread in execute because AdRequestTask reads it from its background
	 * thread and passes it to the ad request.
	 */
	private String userAgent;

	private JavaScriptBridge javaScriptBridge;
	
	private WebView webView;

	/**
	 * Size and position in pixels captured at the first layout after load; injectDefaultPosition
	 * divides them by density to get dp.
	 */
	private int defaultWidth;
	private int defaultHeight;
	private int defaultX;
	private int defaultY;
	/**
	 * Display density from DisplayMetrics, used to convert dp to pixels and back. Example: at 2.0,
	 * an expand width of 320 dp becomes 640 px.
	 */
	private float density;
	private int displayHeight;
	private int displayWidth;
	private int currentOrientation;
	private AditionBrowser browser;
	
	/**
	 * Latest ad request; toJSON reports its AsyncTask status.
	 */
	private AdRequestTask currentRequestTask = null;
	

	
	/* Listeners */
	
	private AccelListener accelListener = null;

	/**
	 * Stays null when neither a GPS nor a network location provider exists or location access
	 * throws SecurityException; switchService and onDetachedFromWindow check for that.
	 */
	private LocListener locListener = null;

	private NetworkListener networkListener = null;
	
	private ConnectivityManager connectivityManager = null;
	
	/* Custom Attributes */
	
	private static final String namespace = "http://schemas.android.com/apk/lib/com.velrolia.android.sdk";
	
	/* Various boolean flags */

	private boolean isTransitioning = false;

	/**
	 * True between onPageFinished and the next onPageStarted; onSizeChanged injects positions only
	 * while it holds.
	 */
	boolean pageFinishedLoading = false;

	/**
	 * Makes passFeatureInfoToWebLayer inject positions only on its first run. onSizeChanged also
	 * sets it, which stops a later page-finish from injecting them again.
	 */
	boolean hasInjectedPositions = false;

	/**
	 * Shared client for both the main and the remote-URL WebView; the branches below tell them
	 * apart by identity.
	 */
	private final WebViewClient webViewClient = new WebViewClient() {
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Set before injection so a size change from now on injects positions directly.
			pageFinishedLoading = true;

			// Runs for each page load in either WebView, sending capabilities, placement, network,
			// state, sizes and orientation to the page.
			passFeatureInfoToWebLayer();
			
			// The main creative is ready: it moves from loading to default and the page receives
			// state, the DOM-loaded event and mraid.signalReady.
			if (view == webView) {
				state = STATE_DEFAULT;
				signalReady();
			} else if (view == expandedRemoteUrlWebView) {
				// The remote URL page is shown expanded. expand() skips injectCurrentState for
				// this case, so the expanded state and size are announced here once the page
				// exists.
				state = STATE_EXPANDED;
				int width = expandProperties.getWidth();
				int height = expandProperties.getHeight();
				injectJavascript(expandedRemoteUrlWebView,
						String.format("window.mraid.core.fireChangeEvent({ state: 'expanded', size: { width: %d, height: %d } });", width, height));
				injectJavascript(expandedRemoteUrlWebView, "window.mraid.signalReady();");
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageFinishedLoading = false;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d("AdSDK", "shouldLoadUrl:" + url);
			if (!url.startsWith("ormma://")) {
				javaScriptBridge.open(url);
			}
			return true;
		}
		
	};
	
	/**
	 * Forwards creative console output to the SDK log; returning true marks the message as handled
	 * by this client.
	 */
	private final WebChromeClient webChromeClient = new WebChromeClient() {

		@SuppressWarnings("deprecation")
		@Override
		public void onConsoleMessage(String message, int lineNumber, String sourceID) {
			Log.d("AdSDKConsoleLog",
					message + ": Line " + Integer.toString(lineNumber) + " in " + sourceID);
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage cm) {
			Log.d("AdSDKConsoleLog", cm.message() + ": Line "
					+ cm.lineNumber() + " in " + cm.sourceId());
			return true;
		}
		
	};

	/**
	 * Observable that relays MESSAGE_JS_EVENT bundles to host observers.
	 */
	private JSEventProxy jsEventProxy = new JSEventProxy();
	/**
	 * Observable that carries loading-state events (request error, DOM loaded, banner received, no
	 * banner) and MESSAGE_OS_EVENT bundles to host observers.
	 */
	private ConnectionEventDispatcher connectionEventDispatcher = new ConnectionEventDispatcher();
	
	
	/* Message State */
	
	public static final int MESSAGE_SERVICE = 1000;

	/**
	 * Message.what codes that handler switches on. Each case reads its arguments from the
	 * message's data Bundle.
	 */
	public static final int MESSAGE_EXPAND = 1001;

	public static final int MESSAGE_RESIZE = 1002;

	public static final int MESSAGE_CLOSE = 1003;

	public static final int MESSAGE_HIDE = 1004;

	public static final int MESSAGE_SHOW = 1005;

	public static final int MESSAGE_OPEN = 1006;

	public static final int MESSAGE_MAKE_CALL = 1007;

	public static final int MESSAGE_SEND_SMS = 1008;

	public static final int MESSAGE_SEND_MAIL = 1009;

	public static final int MESSAGE_OPEN_MAP = 1010;

	public static final int MESSAGE_PLAY_AUDIO = 1011;

	public static final int MESSAGE_PLAY_VIDEO = 1012;

	public static final int MESSAGE_CREATE_EVENT = 1013;
	
	/**
	 * Codes without a case in handler fall through the switch to super.handleMessage.
	 */
	public static final int MESSAGE_REQUEST = 1014;
	
	public static final int MESSAGE_ADD_ASSET = 1015;
	
	public static final int MESSAGE_REMOVE_ASSET = 1016;

	public static final int MESSAGE_CONSOLE_LOG = 1017;
	
	public static final int MESSAGE_ERROR = 1018;

	public static final int MESSAGE_JS_EVENT = 1019;

	public static final int MESSAGE_OS_EVENT = 1020;
	

	
	/* Ids */
	
	protected static final int PLACEHOLDER_ID = 100;

	/**
	 * View ids given to the placeholder and the background overlay.
	 */
	protected static final int BACKGROUND_ID = 101;

	

	/* States */
	
	public static final int STATE_LOADING = 0;

	/**
	 * Values of the state field, turned into MRAID state names by getCurrentState.
	 */
	public static final int STATE_DEFAULT = 1;

	public static final int STATE_EXPANDED = 2;

	public static final int STATE_RESIZED = 3;

	public static final int STATE_HIDDEN = 4;

	
	
	
	/* Placement Types */
	
	public static final String PLACEMENT_TYPE_INLINE = "inline";

	/**
	 * Placement names injected verbatim into the page as placementType.
	 */
	public static final String PLACEMENT_TYPE_INTERSTITIAL = "interstitial";

	

	/* static regex */
	
	private static Pattern dpRegexPattern;
	
	
	
	/* Event constants */
	
	public static final String LOADING_STATE_BANNER_RECEIVED = "banner_received";
	/**
	 * Event names given to connectionEventDispatcher observers as the "eventName" Bundle entry.
	 */
	public static final String LOADING_STATE_NO_BANNER = "no_banner";
	public static final String LOADING_STATE_DOM_LOADED = "dom_loaded";
	public static final String LOADING_STATE_REQUEST_ERROR = "request_error";




	
	
	

	/* Constructors */

	/**
	 * Constructor. Will raise an Exception, if the INTERNET permission is not
	 * granted or the AditionActivity is not declared in the app's Manifest.
	 * 
	 * @param context
	 * @param attrs
	 */
	public AditionView(final Context context,
			final AttributeSet attrs) throws MissingRequirementException {

		// Both constructors set the static Log context and view first, so logging inside init
		// reports against this instance.
		super(context, attrs);
		// In a layout editor preview, attribute parsing, init and execute are all skipped.
		if (!isInEditMode()) {
			try {
				// Any failure to set the logger is ignored so construction continues.
				Log.context = context;
				Log.aditionView = this;
			} catch(final Exception e) { }
			// Matches values like "50dp" with the number captured in group 1;
			// getAttributePixelValue relies on it being compiled before the attributes are read.
			AditionView.dpRegexPattern = Pattern.compile("^(\\d+)dp$");

			/* Get attributes from View */

			this.contentUnitID = getAttributeStringValue("content_unit_id", attrs, true, null);
			// Content unit and network id are required, so a missing XML attribute throws
			// RuntimeException from here. That happens outside the try block, so the exception is
			// not logged.
			this.networkID = getAttributeStringValue("network_id", attrs, true, null);
			// Missing sizes default to "0", which does not match the dp pattern and therefore
			// yields 0.
			this.maxWidth = getAttributePixelValue("max_width", attrs, false, "0");
			this.maxHeight = getAttributePixelValue("max_height", attrs, false, "0");

			this.keyword = getAttributeStringValue("keyword", attrs, false, "");
			this.trackingGroupName = getAttributeStringValue("tracking_group_name", attrs, false, "");
			
			this.humanLanguage = getAttributeStringValue("human_language", attrs, false, "");
			
			// Views inflated from XML are always inline.
			this.placementType = PLACEMENT_TYPE_INLINE;

			// The XML path starts loading at once, because no other code can call execute before
			// the view is shown. A MissingRequirementException is rethrown; any other failure is
			// only logged.
			try {
				init();
				execute();
			} catch (final MissingRequirementException mre) {
				throw mre;
			} catch (final Exception e) {
				Log.e(e); // Log other Exceptions
			}
		}
	}

	/**
	 * Constructor. Will raise an Exception, if the INTERNET permission is not
	 * granted or the AditionActivity is not declared in the app's Manifest.
	 * 
	 * 
	 * @param context
	 * @param contentUnitID
	 * @param networkID
	 * @param maxAdWidth
	 * @param maxAdHeight
	 * @param isInline
	 */
	public AditionView(final Context context, final String contentUnitID,
			final String networkID, final int maxAdWidth,
			final int maxAdHeight, final boolean isInline)  throws MissingRequirementException {
		// Programmatic construction only runs init(); the caller must call execute() to request an
		// ad.
		super(context);
		try {
			Log.context = context;
			Log.aditionView = this;
		} catch(final Exception e) {}
		
		/* Get attributes from parameters */

		this.contentUnitID = contentUnitID;
		// Unlike the XML path, nothing here rejects null or empty ids; validateParameters checks
		// them when execute runs.
		this.networkID = networkID;
		this.maxWidth = maxAdWidth;
		this.maxHeight = maxAdHeight;
		// isInline false makes the view an interstitial, to be shown with showInterstitial.
		if (isInline) {
			this.placementType = PLACEMENT_TYPE_INLINE;
		} else {
			this.placementType = PLACEMENT_TYPE_INTERSTITIAL;
		}

		// An IllegalArgumentException out of init is rethrown as MissingRequirementException
		// carrying the message as a missing permission.
		try {
			init();
		} catch (final MissingRequirementException mre) {
			throw mre;
		} catch (final IllegalArgumentException e) {
			throw new MissingRequirementException(
					"Missing required Permission: " + e.getMessage());
		} catch (final Exception e) {
			Log.e(e); // Log other Exceptions
		}
		
	}

	/**
	 * Convenience constructor with maximum sizes of 0.
	 */
	public AditionView(final Context context, final String contentUnitID,
			final String networkID, final boolean isInline) throws MissingRequirementException {
		this(context, contentUnitID, networkID, 0, 0, isInline);
	}

	/**
	 * Starts one ad request. It needs a completed init and network access: with no connection,
	 * observers get LOADING_STATE_REQUEST_ERROR "offline". An exception from validateParameters or
	 * a failed port search is logged and leaves faulty set.
	 */
	public void execute() throws InternalStateException{
		
		// Stops a second call while one is running or after a failed one.
		if (faulty) {
			throw new InternalStateException("AditionView not functional, method not available");
		}
		faulty = true;
		
		try {
			// Parameters are validated only when online, so an offline view reports the error
			// without checking ids.
			if(HTTPConnection.isOnline(getContext())) {
				validateParameters();
				
				// Init the httpd on another port
				boolean portFound = false;
				// Probes ports upward from httpdPort until LocalHTTPD binds. Example: a stored
				// port of 8080 that fails moves on to 8081. A failure at 65535 wraps to 1024, and
				// reaching 54320 ends the search with InternalStateException.
				try {
					do {
						try {
							// The bound port is stored in prefs so the next init starts probing
							// from it.
							server = new LocalHTTPD(getContext(), httpdPort);
							portFound = true;

							// Overwrites prefs with the same private file init opened, then writes
							// the port synchronously with commit.
							prefs = getContext().getSharedPreferences("adition.sdk.prefs", Context.MODE_PRIVATE);
							prefs.edit().putInt("ADSDK_PORT", httpdPort).commit();
						} catch (final BindException e) {
							// The post-increment logs the failed port and then advances to the
							// next one.
							Log.d(String.format("bind failed on %d. checking next port", httpdPort++));
							if (httpdPort == 65536) {
								httpdPort = 1024;
							} else if (httpdPort== 54320) {
								// Thrown inside the loop; the outer catch logs it and faulty stays
								// set.
								throw new InternalStateException("Can't bind to any Port! Is network stack available?!");
							}
						}
					} while (!portFound);
					
					// webView exists only after init succeeded; a missing one throws here and the
					// outer handler catches it.
					userAgent = webView.getSettings().getUserAgentString();
					// A new AsyncTask is needed for each request because an AsyncTask instance can
					// run only once.
					currentRequestTask = new AdRequestTask();
					currentRequestTask.execute();
				} catch (final IOException e) {
					Log.e("IOException during AdRequest", e);
					connectionEventDispatcher.fireEvent(LOADING_STATE_REQUEST_ERROR, e.toString());
				}
			} else {
				connectionEventDispatcher.fireEvent(LOADING_STATE_REQUEST_ERROR, "offline");
			}
			// Reached only when no exception escaped, which makes the view usable again.
			faulty = false;
		} catch (final Exception e) {
			Log.e(e, "Exception during execute()");
		}
		
	}
        
	/* Init */

	/**
	 * Set up listeners, display metrics and the WebView; the view starts in
	 * loading state.
	 * 
	 * @throws MissingRequirementException
	 */
	private void init()
			throws MissingRequirementException {

		// Held until the last step so a failed init leaves the view non-functional.
		faulty = true;
		
		/* Initialize internal variables */
		
		setVisibility(View.GONE);

		/* Get hostname */
		
		final PackageManager lPackageManager = getContext().getPackageManager();
		// Reads the app label for hostAppName and optional manifest meta-data. A configured ad
		// server URL replaces the HTTPConnection URL, and the error reporting URL replaces
		// Constants.ERROR_REPORTING_URL, keeping the old value as the default.
		try {
			final ApplicationInfo lApplicationInfo = lPackageManager.getApplicationInfo(
			getContext().getApplicationInfo().packageName, PackageManager.GET_META_DATA);
			hostAppName = (String) (lApplicationInfo != null ? lPackageManager.getApplicationLabel(lApplicationInfo) : "Unknown");
			/* The host app's manifest may name the ad server */
			if (lApplicationInfo != null && lApplicationInfo.metaData != null
					&& lApplicationInfo.metaData.getString(Constants.META_DATA_ADSERVER_URL) != null) {
				HTTPConnection.getInstance().setUrl(lApplicationInfo.metaData.getString(Constants.META_DATA_ADSERVER_URL));
			}
			if (lApplicationInfo != null && lApplicationInfo.metaData != null) {
				// Assigns a static field, so the setting applies to all views in the process.
				Constants.ERROR_REPORTING_URL = lApplicationInfo.metaData.getString(Constants.META_DATA_ERROR_REPORTING_URL, Constants.ERROR_REPORTING_URL);
			}
		} catch (final Exception e) {
			Log.e(e);
		}
		
		
		/* Check permissions */
		

		if (!PermissionHelper.hasPermission(this.getContext(), "android.permission.INTERNET")){
			// Without the INTERNET permission the view cannot request ads, so construction fails
			// with MissingRequirementException.
			Log.d("ATTENTION: Missing internet permission in Manifest!");
			throw new MissingRequirementException(
					"Missing permission in Manifest: android.permission.INTERNET");
		}

		// AditionActivity must be declared in the manifest; otherwise construction fails the same
		// way.
		if (!PermissionHelper.checkAditionActivityDeclaration(getContext())) {
			Log.d("ATTENTION: Missing declaration of 'com.velrolia.android.sdk.AditionActivity' in Manifest!");
			throw new MissingRequirementException("Missing declaration of 'com.velrolia.android.sdk.AditionActivity' in Manifest!");
		}
		
		// Kept for getNetwork, which reports the connection type to the page.
		this.connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		
		/* Setup listeners */
		
		this.networkListener = new NetworkListener(getContext(), this);



		// Listener for tilt, shake, heading and rotation; switchService turns each one on or off
		// when the creative asks.
		this.accelListener = new AccelListener(getContext(), this);
		
		// Prefers the GPS provider, then the network provider. If neither exists, locListener
		// stays null and location requests are ignored.
		try {
			LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
			if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
				this.locListener = new LocListener(getContext(), Constants.LOC_INTERVAL, this, LocationManager.GPS_PROVIDER);
			} else {
				if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
					this.locListener = new LocListener(getContext(), Constants.LOC_INTERVAL,  this,  
							LocationManager.NETWORK_PROVIDER);
				}
			}
		} catch (SecurityException e) {
			Log.d("LocListener not available, proceeding without location information");
		}

		this.prefs = getContext().getSharedPreferences("adition.sdk.prefs", Context.MODE_PRIVATE);
		// Starts port probing from the port that bound last time, falling back to
		// Constants.LOCAL_SERVER_PORT.
		this.httpdPort = this.prefs.getInt("ADSDK_PORT", Constants.LOCAL_SERVER_PORT);
		
		// Caches density and screen size; onConfigurationChanged refreshes them when orientation
		// changes.
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);

		this.density = metrics.density;
		this.displayHeight = metrics.heightPixels;
		this.displayWidth = metrics.widthPixels;

		this.currentOrientation = getResources().getConfiguration().orientation;

		// The page sees "loading" until the main WebView finishes and onPageFinished switches to
		// default.
		this.state = STATE_LOADING;

		/*
		 * Create a WebView that shows the creative.
		 */

		javaScriptBridge = new JavaScriptBridge(this.getContext(), handler);

		// The anonymous subclass remembers destroy() so that later injections log and skip instead
		// of calling loadUrl on a destroyed WebView; other loadUrl exceptions are logged too.
		this.webView = new WebView(this.getContext()) {
			private boolean isDestroyed = false;
			
			@Override
			public void loadUrl(String url){
				if(!isDestroyed) {
					try{
						super.loadUrl(url);
					} catch(Exception e){
						Log.e(e);
					}
				} else {
					Log.d("AditionView.webView has been destroyed and loadUrl could not be performed.");
				}
			}
			
			@Override
			public void destroy(){
				this.isDestroyed = true;
				super.destroy();
			}
		};
		
		// Init the webView
		initWebView(webView, javaScriptBridge, webViewClient, webChromeClient);
		// The creative fills the whole view.
		addView(webView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); // Show the ad in web view

		// Keeps requests to the local server off any configured HTTP proxy.
		disableLocalhostProxies();
		faulty = false;

	}

	
	
	/** Localhost-String with Proxies. **/
	// Localhost-String with Proxies int the VM must not match for loading of
    // local resources.
    private void disableLocalhostProxies() {
        String proxyHost = System.getProperty("http.proxyHost");
        if (proxyHost != null && !proxyHost.equals("")) {
            String nonProxyHosts = System.getProperty("http.nonProxyHosts");
            if (nonProxyHosts == null) {
                nonProxyHosts = "";
            }
            if (!nonProxyHosts.contains("127.0.0.1")) {
                System.setProperty("http.nonProxyHosts",
                		"127.0.0.1" + "|" + nonProxyHosts);
            }
            nonProxyHosts = System.getProperty("https.nonProxyHosts");
            if (nonProxyHosts == null) {
                nonProxyHosts = "";
            }
            if (!nonProxyHosts.contains("127.0.0.1")) {
                System.setProperty("https.nonProxyHosts",
                		"127.0.0.1" + "|" + nonProxyHosts);
            }
        }
    }

	
	
	
	/**
	 * Applies the shared setup to both the main and the remote-expand WebViews: no scrollbars,
	 * transparent background, the JavaScript bridge under the name "androidBridge", and the shared
	 * clients.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled")
	private static void initWebView(final WebView webView, final JavaScriptBridge javaScriptBridge, final WebViewClient webViewClient,
			final WebChromeClient webChromeClient) {
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		
		// Background choice depends on API level and hardware acceleration; only the accelerated
		// branch uses a non-zero alpha.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			/* Hack for Android 2.3 transparent background */
			webView.setBackgroundColor(0x00000000);
		} else if (webView.isHardwareAccelerated()) {
			webView.setBackgroundColor(Color.parseColor("#01000000"));
		} else {
			webView.setBackgroundColor(0x00000000);
		}
		
		// Consuming ACTION_MOVE keeps the creative from scrolling or dragging. Other actions
		// return false, so taps still reach the page.
		webView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(final View view, final MotionEvent pEvent) {
				
				return pEvent.getAction() == MotionEvent.ACTION_MOVE;
			}
		});

		/* Remove padding to not scale down a few pixels */

		webView.setPadding(0, 0, 0, 0);
		// Exposes the bridge object to page JavaScript as window.androidBridge; it needs
		// JavaScript enabled on the next line.
		webView
				.addJavascriptInterface(javaScriptBridge, "androidBridge");
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(webChromeClient);


	
	}


	/**
	 * Replaces the browser used for MESSAGE_OPEN; if none is set, handler creates an
	 * AditionBrowserImpl on first use.
	 */
	public void setBrowser(final AditionBrowser browser) throws InternalStateException {

		if (faulty) {
			throw new InternalStateException("AditionView not functional, method not available");
		}
		
		this.browser = browser;
	}

	/**
	 * Maps the display rotation to degrees for the page: ROTATION_0 gives 0 and ROTATION_90 gives
	 * 90, and so on. Any other value gives -1. Below API 8 the older getOrientation call is used.
	 */
	public static int getOrientation(final Context context) {

		final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		final int rotation = Build.VERSION.SDK_INT < 8 ? windowManager.getDefaultDisplay().getOrientation() :
				windowManager.getDefaultDisplay().getRotation();


		int ret = -1;
		switch (rotation) {
		case Surface.ROTATION_0 :
			ret = 0;
			break;
		case Surface.ROTATION_90:
			ret = 90;
			break;
		case Surface.ROTATION_180:
			ret = 180;
			break;
		case Surface.ROTATION_270:
			ret = 270;
			break;
		}
		
		Log.d("getOrientation: " + ret);
		
		return ret;
	}

	/**
	 * Reads an attribute and converts "Ndp" to pixels, rounding. Example: "50dp" at density 2.0
	 * gives 100. A value without the dp suffix, such as "120", falls back to
	 * Integer.parseInt(defaultValue), so defaultValue must be a numeric string.
	 */
	private int getAttributePixelValue(final String name, final AttributeSet attrs,
			final boolean isRequered, final String defaultValue) {

		final String value = getAttributeStringValue(name, attrs, isRequered,
				defaultValue);
		// Reached only when the attribute is optional and defaultValue is null; otherwise
		// getAttributeStringValue returns a non-null string.
		if (value == null) {
			return Integer.parseInt(defaultValue);
		} else {
			final Matcher m = dpRegexPattern.matcher(value);
			return m.find() ? Math.round(TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP,
					Integer.parseInt(m.group(1)), getResources()
							.getDisplayMetrics())) : Integer
					.parseInt(defaultValue);
		}
	}

	/**
	 * Reads an integer attribute from the SDK's namespace. A required attribute that is missing
	 * throws RuntimeException; an optional one returns defaultValue.
	 */
	private int getAttributeIntValue(final String name, final AttributeSet attrs,
			final boolean isRequired, int defaultValue) {
		if (attrs.getAttributeValue(namespace, name) != null) {
			defaultValue = attrs.getAttributeIntValue(namespace, name, defaultValue);
		} else {
			if (isRequired) {
				throw new RuntimeException(String.format(
						"Could not initialize AdView: Required XML attribute \"%s\" missing.", name));
			}
		}
		return defaultValue;
	}

	/**
	 * Reads a string attribute from the SDK's XML namespace, logging the value used. A required
	 * attribute that is missing throws RuntimeException naming it; an optional one returns
	 * defaultValue.
	 */
	private String getAttributeStringValue(final String name, final AttributeSet attrs,
			final boolean isRequired, String defaultValue) {
		final String attribute = attrs.getAttributeValue(namespace, name);
		if (attribute != null) {
			Log.d(String.format("%s: %s", name, attribute));
			defaultValue = attribute;
		} else {
			if (isRequired) {
				throw new RuntimeException(String.format(
						"Could not initialize AdView: Required XML attribute \"%s\" missing.", name));
			}
			Log.d(String.format("%s: %s", name, defaultValue));
		}
		return defaultValue;
	}

	
	/**
	 * Throws RuntimeException for a null or empty content unit or network id. Null optional
	 * targeting fields become "" so the request code can use them without null checks.
	 */
	private void validateParameters() {
		if (contentUnitID == null  || contentUnitID.equals("")) {
			throw new RuntimeException("ContentUnitID must be set");
		}
		if (networkID == null  || networkID.equals("")) {
			throw new RuntimeException("NetworkID must be set");
		}
		if (keyword == null) {
			keyword = "";
		}
		if (trackingGroupName == null) {
			trackingGroupName = "";
		}
		if (humanLanguage == null) {
			humanLanguage = "";
		}
	}
	/**
	 * Stop all location, sensor listeners and WebViews
	 */
	@Override
	protected void onDetachedFromWindow() {

		// Teardown is skipped while isTransitioning is set, because expand, resize and close
		// detach and reattach the view deliberately.
		super.onDetachedFromWindow();

		// WebView.onPause is invoked by reflection; any failure is logged and the listeners are
		// still stopped.
		if (!isTransitioning) {
			if (webView != null) {
				webView.stopLoading();
				try {
					Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null)
							.invoke(webView, (Object[]) null);
				} catch (final Exception e) {
					Log.e(e);
				}
			}

			/* Ensure all listeners are stopped */
			
			if (networkListener != null) {
				networkListener.stopAllNetworkListeners();
			}

			if (accelListener != null) {
				accelListener.stopAllListeners();
			}

			if (locListener != null) {
				locListener.stopTracking();
			}

			

		}

	}

	/**
	 * Tell the Layer what the hardware is capable of
	 */
	private void passFeatureInfoToWebLayer() {

		// Always lists the base feature names; later checks append phone, camera, rotation,
		// heading, location, sms and calendar depending on permissions, sensors and installed
		// apps. email is always added.
		boolean accessAllowed;
		String supports = "'level-1', 'level-2', 'audio', 'video', 'screen', 'network', 'map', 'orientation', 'shake', 'tilt'";


		accessAllowed = getContext().checkCallingOrSelfPermission(
				"android.permission.CALL_PHONE") == PackageManager.PERMISSION_GRANTED;
		if (accessAllowed) {
			supports += ", 'phone'";
		}

		accessAllowed = getContext().checkCallingOrSelfPermission(
				"android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED;
		if (accessAllowed) {
			supports += ", 'camera'";
		}

		
		final SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);	
		accessAllowed = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
		if (accessAllowed) {
			supports += ", 'rotation'";
		}
		accessAllowed = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null;
		if (accessAllowed) {
			supports += ", 'heading'";
		}

		// Location counts as supported with coarse permission, or with fine permission plus a GPS
		// hardware feature.
		accessAllowed = getContext().checkCallingOrSelfPermission(
				"android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED || 
				(getContext().checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && 
				FeatureHelper.hasSystemFeature(getContext(), "android.hardware.location.gps"));
		if (accessAllowed) {
			supports += ", 'location'";
		}

		supports += ", 'email'";

		accessAllowed = getContext().checkCallingOrSelfPermission(
				"android.permission.SEND_SMS") == PackageManager.PERMISSION_GRANTED;
		if (accessAllowed) {
			supports += ", 'sms'";
		}

		final PackageManager pm = getContext().getPackageManager();
		final Intent intent = new Intent();
		// Calendar support is shown only if some activity can handle an insert event intent, or an
		// edit event intent below API 14.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			intent.setAction(Intent.ACTION_EDIT);
			intent.setType("vnd.android.cursor.item/event");
		} else {
			intent.setAction(Intent.ACTION_INSERT);
			intent.setData(CalendarContract.Events.CONTENT_URI);
		}
		List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
		if (!list.isEmpty()) {
			supports += ", 'calendar'";
		}

		// Injected into both WebViews when a remote expansion exists, since the one-argument
		// injectJavascript targets both.
		injectJavascript(String
				.format("window.mraid.core.fireChangeEvent({ supports: [%s] });",
						supports));

		Log.d(supports);

		// Positions are sent on the first page finish only; afterwards onSizeChanged keeps them
		// current.
		if (!hasInjectedPositions) {
			hasInjectedPositions = true;
			setAndInjectDefaultPosition();
			injectCurrentPosition(webView);
		}

		injectPlacementType(placementType);

		
		// Remaining properties are re-sent on every page finish, so a reloaded creative learns the
		// current values again.
		injectCurrentNetworkStatus();
		injectCurrentState();
		injectMaxSize();
		injectScreenSize();
		injectCurrentSize();
		injectCurrentOrientation();
	}

	/**
	 * The value is inserted verbatim between quotes, so it must not contain a single quote; only
	 * the two placement constants are passed.
	 */
	private void injectPlacementType(final String pPlacementType) {
		injectJavascript(String.format("window.mraid.core.fireChangeEvent({ placementType: '%s' });", pPlacementType));
	}

	private void injectCurrentNetworkStatus() {
		injectJavascript(String.format("window.mraid.core.fireChangeEvent({ network: '%s' });", getNetwork()));	
	}

	/**
	 * Translates the state field into the MRAID state name; unexpected values give "unknown".
	 */
	private String getCurrentState() {

		String stateAsString;
		switch (state) {
		case STATE_LOADING:
			stateAsString = "loading";
			break;
		case STATE_DEFAULT:
			stateAsString = "default";
			break;
		case STATE_EXPANDED:
			stateAsString = "expanded";
			break;
		case STATE_RESIZED:
			stateAsString = "resized";
			break;
		case STATE_HIDDEN:
			stateAsString = "hidden";
			break;
		default:
			stateAsString = "unknown";
		}
	
		return stateAsString;
	}
	
	/**
	 * Sends the state with the matching size in dp. Default uses the view size divided by density
	 * (640 px at 2.0 gives 320). Expanded and resized use the dp sizes from their properties.
	 * Hidden reports 0 by 0, and loading sends the state alone.
	 */
	private void injectCurrentState() {

		switch (state) {

		case STATE_DEFAULT:
			int width = (int) (getWidth() / density);
			int height = (int) (getHeight() / density);
			injectJavascript(String.format("window.mraid.core.fireChangeEvent({ state: 'default', size: { width: %d, height: %d } });", width, height));
			break;
		// Expanded and resized go only to the main WebView; the remote-URL WebView gets its
		// expanded state from onPageFinished instead.
		case STATE_EXPANDED:
			width = expandProperties.getWidth();
			height = expandProperties.getHeight();
			injectJavascript(webView,
					String.format("window.mraid.core.fireChangeEvent({ state: '%s', size: { width: %d, height: %d } });", getCurrentState(), width, height));
			break;
		case STATE_RESIZED:
			width = resizeProperties.getWidth();
			height = resizeProperties.getHeight();
			injectJavascript(webView,
					String.format("window.mraid.core.fireChangeEvent({ state: 'resized', size: { width: %d, height: %d } });", width, height));
			break;
		// Hidden and loading use the one-argument overload, which also reaches a remote-expand
		// WebView if one exists.
		case STATE_HIDDEN:
			injectJavascript("window.mraid.core.fireChangeEvent({ state: '" + getCurrentState() + "', size: { width:0, height: 0} });");
			break;
		default:
			injectJavascript("window.mraid.core.fireChangeEvent({ state: '" + getCurrentState() + "' });");

		}
	}

	/**
	 * Reports the raw constructor or attribute values, which are already pixels after
	 * getAttributePixelValue converted them.
	 */
	private void injectMaxSize() {
		injectJavascript(String.format("window.mraid.core.fireChangeEvent({ maxSize: { width: %d, height: %d } });", maxWidth, maxHeight));
	}

	/**
	 * Screen size is reported in dp, for example 1080 px wide at density 3.0 gives 360.
	 */
	private void injectScreenSize() {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		injectJavascript(String.format(
				"window.mraid.core.fireChangeEvent({ screenSize: { width: %d, height: %d } });",
				(int) (metrics.widthPixels / metrics.density),
				(int) (metrics.heightPixels / metrics.density)));
	}

	/**
	 * Sends getWidth and getHeight as they are, in pixels, unlike the dp values the other position
	 * and size events use.
	 */
	private void injectCurrentSize() {
		injectJavascript(String.format("window.mraid.core.fireChangeEvent({ size: { width: %d, height: %d } });", getWidth(), getHeight()));
	}

	private void injectCurrentOrientation() {
		int rotation =  getOrientation(getContext());
		injectJavascript(String.format("window.mraid.core.fireChangeEvent({ orientation: %d });", rotation));
	
	}

	/**
	 * Uses the values captured by setAndInjectDefaultPosition, converted to dp by dividing by
	 * density and truncating.
	 */
	private void injectDefaultPosition() {
		injectJavascript(
				"window.mraid.core.fireChangeEvent({ defaultPosition: { x:" + (int) (defaultX / density) + ", y: "
						+ (int) (defaultY / density) + ", width: "
						+ (int) (defaultWidth / density) + ", height: "
						+ (int) (defaultHeight / density) + " }});");
	}

	/**
	 * Sends the view's left, top and size in dp twice: once as currentPosition and once as
	 * screenPosition. Both use the same layout-relative getLeft and getTop values.
	 */
	private void injectCurrentPosition(final WebView webView) {

		injectJavascript(webView, 
				"window.mraid.core.fireChangeEvent({ currentPosition: { x:" + (int) (getLeft() / density) + ", y: "
						+ (int) (getTop() / density) + ", width: "
						+ (int) (getWidth() / density) + ", height: "
						+ (int) (getHeight() / density) + " }});");
		injectJavascript(webView, 
				"window.mraid.core.fireChangeEvent({ screenPosition: { x:" + (int) (getLeft() / density) + ", y: "
						+ (int) (getTop() / density) + ", width: "
						+ (int) (getWidth() / density) + ", height: "
						+ (int) (getHeight() / density) + " }});");
	}
	
	/**
	 * %b renders the flag as the JavaScript literal true or false.
	 */
	private void injectViewableChangeEvent(boolean visibility) {
		injectJavascript(String.format("window.mraid.core.fireChangeEvent({ viewable: %b });", visibility));
	}

	/**
	 * Fan-out overload: the main WebView first, then the remote-expand WebView if one is shown.
	 */
	private void injectJavascript(final String pJS) {

		/* Inject into main web view */

		injectJavascript(webView, pJS);
		

		/*
		 * If there is a remote url WebView, inject script in it also
		 */
		if (expandedRemoteUrlWebView != null) {
			injectJavascript(expandedRemoteUrlWebView, pJS);
		}

	}
	
	/**
	 * Runs the snippet as a javascript: URL wrapped in an immediately invoked function. Example:
	 * "x();" becomes "javascript:(function(){x();})()". Exceptions are logged so a failed
	 * injection does not abort the caller.
	 */
	private static void injectJavascript(final WebView webView, final String pJS) {
		try {

		// Locale.US is set, but the pattern has no locale-sensitive conversions; numbers are
		// already formatted into pJS by the callers.
		webView
			.loadUrl(String.format(Locale.US, "javascript:(function(){%s})()", pJS));
		} catch (final Exception e) {
			Log.e(e);
		}

	}

	/*
	 * Actions
	 */

	
	
	public void showInterstitial()  throws InternalStateException {
		// Shows an interstitial over the activity by moving this view into the full-screen
		// overlay. The context must be an Activity, because getActivityWindow and getRootView cast
		// to it.
		if (faulty) {
			throw new InternalStateException("AditionView not functional, method not available");
		}
		faulty = true;
		
		try {
			
			// The fullscreen flag hides the status bar while the interstitial is shown;
			// closeInterstitial clears it.
			getActivityWindow().addFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

			FrameLayout background = getBackgroundOverlay();
			// Consuming all touches on the overlay stops them from reaching the app underneath.
			background.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(final View v, final MotionEvent event) {
					Log.d("Background touched");
					return true;
				}
			});

			// addView requires this view to have no parent, so a view already placed in a layout
			// makes addView throw; the catch logs it and faulty stays set.
			background.addView(this, new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
					Gravity.CENTER));

			getRootView().addView(background);
			// Passing false still shows the default close image, because addCloseRegion treats
			// interstitials as needing it.
			addCloseRegion(false);
			faulty = false;
		

		} catch (Exception e) {
			Log.e(e);
		}
	
	}
		


	/**
	 * Removes the overlay from the root view, clears fullscreen and reports the hidden state. The
	 * view stays inside the overlay, so it is not put back into any host layout.
	 */
	private void closeInterstitial() {
		FrameLayout background = getBackgroundOverlay();
		getRootView().removeView(background);
		getActivityWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		state = STATE_HIDDEN;
		injectCurrentState();
	}

	/**
	 * Expands an inline ad to the size in expandProperties, centered on the full-screen overlay.
	 * With a valid URL, that page opens in a new WebView and the banner stays in place. Otherwise
	 * the banner itself moves into the overlay and a placeholder holds its slot. handler sets
	 * expandProperties and orientationProperties just before calling this.
	 */
	private void expand(final String url) {


		// Refusals are reported to the page as error events with "expand" as the action.
		if (placementType.equals(PLACEMENT_TYPE_INTERSTITIAL)) {

			injectErrorEvent("Interstitials are not expandable", "expand");

		} else {
			
			/* If already expanded, don't show again */


			if (state == STATE_EXPANDED) {

				Log.d("Already in expanded state, command ignored");
				injectErrorEvent("Already in expanded state, command ignored.", "expand");

			}  else {

				// Fullscreen and orientation changes are undone in closeExpand.
				getActivityWindow().addFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN);

				if (!orientationProperties.isAllowOrientationChange()) {
					lockOrientation();
				}

				// Properties are in dp; for example 320 x 480 at density 2.0 gives 640 x 960 px.
				int width = (int) (expandProperties.getWidth() * density);
				int height = (int) (expandProperties.getHeight() * density);

				// Called for its caching side effect, so the root view is looked up while this
				// view is still attached to the activity.
				getRootView(); // Initialize root view
				// Anything URLUtil rejects, including null, makes the banner itself expand.
				if (url != null && URLUtil.isValidUrl(url)) {
					expandedRemoteUrlWebView = new WebView(getContext());
					initWebView(expandedRemoteUrlWebView, javaScriptBridge, webViewClient, webChromeClient);
				} else {
					// Must run before the banner is added to the overlay, since a view can have
					// only one parent.
					putPlaceholderInParent();
				}

				final FrameLayout background = getBackgroundOverlay();
				background.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(final View v, final MotionEvent event) {
						Log.d("Background touched");
						return true;
					}
				});
				if (expandedRemoteUrlWebView != null) {
					background.addView(expandedRemoteUrlWebView,
							new FrameLayout.LayoutParams(width,
									height, Gravity.CENTER));
					expandedRemoteUrlWebView.loadUrl(url);

				} else {
					// A re-added overlay still has its earlier touch listener replaced above; only
					// the new child needs adding.
					background.addView(this, new FrameLayout.LayoutParams(width,
							height, Gravity.CENTER));
				}

				getRootView().addView(background);
				// Set before addCloseRegion, because that method shows the default close image
				// only in the expanded state.
				state = STATE_EXPANDED;
				// For a remote URL the expanded state is announced by onPageFinished once the new
				// page has loaded.
				if (expandedRemoteUrlWebView == null) {
					injectCurrentState();
				}
				addCloseRegion(expandProperties.isUseCustomClose());
				
			
			}
		
		}
	}
	
		
	/**
	 * Creates the close tap target once and then moves it to the top right of the overlay on each
	 * call. The default image shows only when useCustomClose is false and the ad is expanded or an
	 * interstitial. Otherwise the drawable is cleared, leaving an invisible but still clickable
	 * region; resize, for example, calls this while state is still default or resized.
	 */
	private void addCloseRegion(final boolean useCustomClose) {
		if (closeRegion == null) {
			FrameLayout.LayoutParams closeButtonLayoutParams2 = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP
					| Gravity.RIGHT);
			closeRegion = new ImageView(getContext());
			// This 50 x 50 dp size is replaced at the end of the block by the wrap-content,
			// top-right FrameLayout params, which are the ones the overlay uses.
			closeRegion.setLayoutParams(new RelativeLayout.LayoutParams(
					(int) (50F * density), (int) (50F * density)));
			// A tap closes according to the placement and state at tap time; in other states it
			// does nothing.
			closeRegion.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (placementType.equals(PLACEMENT_TYPE_INTERSTITIAL)) {
						closeInterstitial();
					} else {
						switch (state) {
						case STATE_EXPANDED:
							closeExpand();
							break;

						case STATE_RESIZED:
							closeResized();
							break;
						}
					}
				}

			});
			
			closeRegion.setLayoutParams(closeButtonLayoutParams2);
				
		}
		// Detaching from any earlier parent is required before adding it to the overlay again.
		final ViewParent parent = closeRegion.getParent();
		if (closeRegion.getParent() != null) {
			((ViewGroup) parent).removeView(closeRegion);
		}
		getBackgroundOverlay().addView(closeRegion);
		// Example: resize passes false while the state is default, so neither condition shows the
		// image and it is cleared.
		if (useCustomClose || !(state == STATE_EXPANDED || placementType.equals(PLACEMENT_TYPE_INTERSTITIAL))) {
			useCustomClose();
		} else {
			closeRegion.setImageBitmap(FileUtil.stringToBitmap(Assets.getAdclose292xpng()));
		}
	}

	/**
	 * Clears the close image so the creative can draw its own close control; the transparent
	 * region keeps handling taps. It has no effect while faulty is set or before the region
	 * exists.
	 */
	void useCustomClose() {
		if (!faulty) {
			if (closeRegion != null) {
				/* Remove all drawables */
				closeRegion.setImageDrawable(null);
			}
		}
	}

	/**
	 * Undoes expand. For a banner expansion it puts the view back into its original parent slot
	 * and restores the layout size. For a remote-URL expansion it removes and destroys the extra
	 * WebView. In both cases it returns to default, releases the orientation lock, clears
	 * fullscreen and reports the new state.
	 */
	private void closeExpand() {

		if (state == STATE_EXPANDED) {

			final FrameLayout background = getBackgroundOverlay();
			// Removing the overlay detaches this view; the flag makes onDetachedFromWindow skip
			// pausing the WebView and stopping listeners.
			isTransitioning = true;
			getRootView().removeView(background);
			
			/*
			 * If it was just a remote URL webview, only present as an overlay,
			 * there's no need to manage reshowing default banner.
			 */
			if (expandedRemoteUrlWebView == null) {
				// Uses the cached parent and index from when the view was first moved out.
				final View placeHolder = getPlaceHolder();
				final ViewGroup parent = getParentAndSaveIndex();
				background.removeView(this);
				resetLayout();
				// Inserted at the saved index, which pushes the placeholder to the next index
				// before it is removed.
				parent.addView(this, indexInParent);
				parent.removeView(placeHolder);
			} else {
				// Destroying marks that WebView so it is not used again; the field is cleared just
				// below.
				background.removeView(expandedRemoteUrlWebView);
				expandedRemoteUrlWebView.destroy();
			}
			expandedRemoteUrlWebView = null;
			state = STATE_DEFAULT;
			// Restores the orientation only if expand locked it.
			unlockOrientation();
			getActivityWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			injectCurrentState();
		} else {

			injectErrorEvent("Not in expanded mode, command ignored.", "close");
		}
	
	}

	/**
	 * Undoes resize: it detaches the overlay from whatever contains it, moves this view back to
	 * its saved parent slot and removes the placeholder. The layout size is not reset here.
	 */
	private void closeResized() {

		if (state == STATE_RESIZED) {
		
			final FrameLayout bg = getBackgroundOverlay();
			// Keeps onDetachedFromWindow from tearing down the WebView and listeners during the
			// move; the next attach clears it.
			isTransitioning = true;
			((ViewGroup) bg.getParent()).removeView(bg);
			bg.removeView(this);
			getParentAndSaveIndex().addView(this, indexInParent);
			getParentAndSaveIndex().removeView(getPlaceHolder());
			state = STATE_DEFAULT;
			injectCurrentState();

		} else {

			injectErrorEvent("Not in state resized", "close");
		}
	}

	/**
	 * Acts only when the orientation differs from the last one seen. It refreshes density and
	 * display size, then tells the main WebView the new screen size in dp and the rotation in
	 * degrees.
	 */
	@Override
	protected void onConfigurationChanged(final Configuration config) {
		if (config.orientation != currentOrientation) {
			currentOrientation = config.orientation;
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) getContext().getSystemService(
					Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);

			density = metrics.density;
			displayHeight = metrics.heightPixels;
			displayWidth = metrics.widthPixels;

			/* Inject screen size */
			injectJavascript(webView, String
					.format("window.mraid.core.fireChangeEvent({ screenSize: { width: %d, height: %d } });",
							(int) (displayWidth / density),
							(int) (displayHeight / density)));

			/* Inject orientation change */
			injectJavascript(webView, String
					.format("window.mraid.core.fireChangeEvent({ orientation: %d });",
							getOrientation(getContext())));
		}
	}

	/**
	 * Moves the view into the overlay at the offset and size from resizeProperties. On the first
	 * resize, a placeholder keeps the view's original slot; a repeat resize just updates the
	 * layout params.
	 */
	private void resize() {


		if (placementType.equals(PLACEMENT_TYPE_INTERSTITIAL)) {
			
			injectErrorEvent("Interstitials are not resizable", "resize");
			
		} else {
			

			// dp to pixels; for example 300 dp at density 2.0 gives 600 px.
			int width = (int) (resizeProperties.getWidth() * density);
			int height = (int) (resizeProperties.getHeight() * density);


			// The offset is relative to the view's current on-screen position, then shifted up by
			// the content root's top so the margins match overlay coordinates.
			final int[] position = new int[2];
			getLocationOnScreen(position);

			int x = (int) (resizeProperties.getOffsetX() * density) + position[0];
			int y = (int) (resizeProperties.getOffsetY() * density) + position[1];
			// The root view is cast to FrameLayout and the overlay is added to it on a first
			// resize.
			final FrameLayout contentView = (FrameLayout) getRootView();
			final int contentViewTop = contentView.getTop();
			y -= contentViewTop;

			/* If allowOffscreen false, move view back onscreen */

			if (!resizeProperties.isAllowOffscreen()) {

				// Clamps the box onto the screen. Example: width 600 px on a 1080 px display
				// allows x up to 480, so x = 700 becomes 480 and x = -20 becomes 0.
				x = Math.max(0, x);
				x = Math.min(displayWidth - width, x);

				y = Math.max(0, y);
				y = Math.min(displayHeight - height, y);
				
			}
			
			// Margins plus top-left gravity place the view at the absolute position inside the
			// overlay.
			FrameLayout.LayoutParams layoutParams2 = 
					new FrameLayout.LayoutParams(width, height);
			
			layoutParams2.topMargin = y;
			layoutParams2.leftMargin = x;
			layoutParams2.gravity = Gravity.TOP | Gravity.LEFT;

			/* Check if already resized */
			if (state != STATE_RESIZED) {
				// Must happen before adding this view to the overlay, since the view can have only
				// one parent.
				putPlaceholderInParent();
				final FrameLayout background = getBackgroundOverlay();
				// A resized ad leaves the app underneath visible.
				background.setBackgroundColor(Color.TRANSPARENT);
				background.addView(this, layoutParams2);
				contentView.addView(background);
			} else {
				// Already inside the overlay, so only its params change; requestLayout on the
				// overlay applies them.
				setLayoutParams(layoutParams2);
				getBackgroundOverlay().requestLayout();
			}
			// Passing false, together with the state not being expanded, makes addCloseRegion
			// clear the image and leave an invisible tap area.
			addCloseRegion(false);
		
			state = STATE_RESIZED;
			injectCurrentState();
		}
		
	}

	/**
	 * Hides the inline ad in place without removing it from its parent; MESSAGE_SHOW restores
	 * visibility.
	 */
	private void hideAd() {
		setVisibility(View.GONE);
		state = STATE_HIDDEN;
		injectCurrentState();
	}


	/**
	 * Restores the host-layout size recorded at first attach. The WebView is shrunk to 1 x 1 px
	 * and set back to match parent 100 ms later, which forces it to relayout into the restored
	 * size.
	 */
	private void resetLayout() {
		final ViewGroup.LayoutParams lp = getLayoutParams();
		if (gotLayoutParams) {
			lp.height = initLayoutHeight;
			lp.width = initLayoutWidth;
			// force layout on the webView
			final ViewGroup.LayoutParams lpw = webView.getLayoutParams();
			// Changing these params takes effect on the next layout pass, which requestLayout
			// below schedules.
			lpw.height = 1;
			lpw.width = 1;
			postDelayed(new Runnable() {

				@Override
				public void run() {
					final ViewGroup.LayoutParams lpw = webView.getLayoutParams();
					lpw.height = LayoutParams.MATCH_PARENT;
					lpw.width = LayoutParams.MATCH_PARENT;
					webView.requestLayout();
				}
			}, 100); // after 100ms
		}
		// Also shows the view in case it was hidden before it was reattached.
		setVisibility(View.VISIBLE);
		requestLayout();
	}

	/**
	 * Records the layout size from the first attach only, so later reattachments during expand or
	 * resize do not overwrite the original size.
	 */
	@Override
	protected void onAttachedToWindow() {

		// getLayoutParams must be non-null here; a parent that attaches the view without params
		// would throw.
		if (!gotLayoutParams) {
			final ViewGroup.LayoutParams lp = getLayoutParams();
			initLayoutHeight = lp.height;
			initLayoutWidth = lp.width;
			gotLayoutParams = true;
		}

		// Attachment ends any transition begun by putPlaceholderInParent, closeExpand or
		// closeResized.
		this.isTransitioning = false;
		super.onAttachedToWindow();
	}

	/**
	 * After the page has loaded, the first size change captures the default position and every
	 * change re-sends the current position. Before loading, passFeatureInfoToWebLayer handles the
	 * first injection.
	 */
	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw,
			final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (this.pageFinishedLoading) {
			this.hasInjectedPositions = true;
			setAndInjectDefaultPosition();
			injectCurrentPosition(webView);
		}
	}

	/**
	 * Captures size and position in pixels once, then injects them in dp; later calls do nothing.
	 */
	private void setAndInjectDefaultPosition() {
		if (!this.isDefaultPositionSet) {
			this.isDefaultPositionSet = true;
			this.defaultWidth = getWidth();
			this.defaultHeight = getHeight();
			this.defaultX = getLeft();
			this.defaultY = getTop();

			injectDefaultPosition();
		}
	}

	/*
	 * Helpers
	 */

	private Window getActivityWindow() {

		// Throws ClassCastException unless the view was created with an Activity context.
		final Activity activity = (Activity) getContext();
		return activity.getWindow();

	}
	
	/**
	 * Caches the root of the activity's content hierarchy on first call. Later calls return the
	 * cache even after the view has moved, which is why expand calls this before moving anything.
	 */
	@Override
	public ViewGroup getRootView() throws NullPointerException {
		if (this.rootView == null) {
			this.rootView = (ViewGroup) ((Activity) getContext()).findViewById(
					android.R.id.content).getRootView();
		}
		return rootView;
	}

	/**
	 * Created once per view with match-parent params and a translucent tint. resize sets it
	 * transparent, and that color persists on the shared instance.
	 */
	private FrameLayout getBackgroundOverlay() {

		if (this.backgroundOverlay == null) {
			final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			params.gravity = Gravity.TOP | Gravity.LEFT;
			this.backgroundOverlay = new FrameLayout(this.getContext());
			this.backgroundOverlay.setBackgroundColor(Color
					.parseColor("#cccccccc"));
			this.backgroundOverlay.setId(BACKGROUND_ID);
			this.backgroundOverlay.setLayoutParams(params);
		}

		return this.backgroundOverlay;
	}
	
	/**
	 * Created once with this view's current pixel size, so later expansions reuse the size from
	 * the first one.
	 */
	private View getPlaceHolder() {
		if (this.placeHolder == null) {
			this.placeHolder = new View(this.getContext());
			this.placeHolder.setId(PLACEHOLDER_ID);
			final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					this.getWidth(), this.getHeight());
			this.placeHolder.setLayoutParams(params);
		}
		return this.placeHolder;
	}

	/**
	 * Looks up the parent and this view's index once and caches both. The view must still have a
	 * parent on the first call. If it is not found among the children, the index equals the child
	 * count.
	 */
	private ViewGroup getParentAndSaveIndex() {
		if (this.parent == null) {
			this.parent = (ViewGroup) this.getParent();
			final int count = this.parent.getChildCount();

			int index;
			// The loop exits with index at the view's position.
			for (index = 0; index < count; index++) {
				if (this.parent.getChildAt(index) == this) {
					break;
				}
			}

			// Later calls return the cached parent even if the view has been moved since.
			this.indexInParent = index;
		}
		return this.parent;
	}
	
	/**
	 * Makes sure getParentAndSaveIndex has run before reading the index.
	 */
	private int getIndexInParent() {
		if (this.parent == null) {
			getParentAndSaveIndex();
		}
		return this.indexInParent;
	}

	/**
	 * Freezes the activity in its current rotation. ROTATION_0 maps to portrait and ROTATION_90 to
	 * landscape, 180 and 270 to the reverse forms, and anything else to nosensor. The previous
	 * requested orientation is saved first so unlockOrientation can restore it.
	 */
	private void lockOrientation() {
		this.orientationLocked = true;
		int rotation;
		final WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		rotation = Build.VERSION.SDK_INT < 8 ? windowManager.getDefaultDisplay().getOrientation() :
			windowManager.getDefaultDisplay().getRotation();

		final Activity activity = (Activity) getContext();
		// Read before setRequestedOrientation changes it.
		this.prevOrientation = activity.getRequestedOrientation();
		
		switch (rotation) {
		case Surface.ROTATION_0:
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case Surface.ROTATION_90:
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case Surface.ROTATION_180:
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			break;
		case Surface.ROTATION_270:
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			break;
		default:
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}
	}

	/**
	 * Restores the saved orientation only if lockOrientation ran, and clears the flag so a second
	 * call does nothing.
	 */
	private void unlockOrientation() {
		if (this.orientationLocked) {
			final Activity activity = (Activity) getContext();
			activity.setRequestedOrientation(this.prevOrientation);
			this.orientationLocked = false;
		}
	}

	/**
	 * Swaps this view for the placeholder in the same slot. The flag keeps the detach from tearing
	 * down listeners. The placeholder is inserted at this view's index, pushing this view one
	 * further, and then this view is removed.
	 */
	private void putPlaceholderInParent() {
		this.isTransitioning = true;
		final ViewGroup parent = getParentAndSaveIndex();
		// Index lookup must happen before removeView, or the cache would describe a parent this
		// view has left.
		parent.addView(getPlaceHolder(), getIndexInParent());
		parent.removeView(this);
	}
	
	

	/**
	 * Starts or stops one sensor or network service by the event name the creative subscribed to.
	 * Unknown names are ignored, and locationChange does nothing when no location provider exists.
	 */
	private void switchService(final String data, final boolean value) {

		if (data.equals("tiltChange")) {

			if (value) {

				this.accelListener.startTrackingTilt();

			} else {

				this.accelListener.stopTrackingTilt();

			}
		} else if (data.equals("shake")) {

			if (value) {

				this.accelListener.startTrackingShake();

			} else {

				this.accelListener.stopTrackingShake();

			}
		} else if (data.equals("headingChange")) {

			if (value) {

				this.accelListener.startTrackingHeading();

			} else {

				this.accelListener.stopTrackingHeading();

			}
		} else if (data.equals("locationChange")) {

			// locListener may be null when init found no provider; accelListener and
			// networkListener are always created in init.
			if (this.locListener != null) {

				if (value) {

					this.locListener.startTracking();

				} else {

					this.locListener.stopTracking();
				}
			}
		} else if (data.equals("rotationChange")) {

			if (value) {

				this.accelListener.startTrackingRotation();

			} else {

				this.accelListener.stopTrackingRotation();

			}
		} else if (data.equals("networkChange")) {

			if (value) {

				this.networkListener.startNetworkListener();

			} else {

				this.networkListener.stopNetworkListener();


			}
		}
	}


	
	/*
	 * Event Listener callbacks
	 */


	void failLocationChanged() {
		// Reported as an error on addEventListener, the call that asked for location.
		injectErrorEvent("No location provider enabled", "addEventListener");
	}

	/**
	 * Uses Locale.US and %.15g so the decimals are written with a dot and up to 15 significant
	 * digits, valid as JavaScript numbers in any device locale.
	 */
	void successLocationChanged(final Location pLocation) {

		// Sent to both WebViews through the fan-out injectJavascript, like the other sensor
		// callbacks below.
		injectJavascript(String
				.format(Locale.US,
						"window.mraid.core.fireChangeEvent({ location: { lat: %.15g, lon: %.15g, acc: %.15g } });",
						pLocation.getLatitude(), pLocation.getLongitude(), pLocation.getAccuracy()));

	}

	/**
	 * Callbacks below are invoked by the listeners created in init and forward readings to the
	 * page in the same number format.
	 */
	void onHeadingChange(final float pHeading) {
		injectJavascript(String
				.format(Locale.US,
						"window.mraid.core.fireChangeEvent({ heading: %.15g });",
						pHeading));


	}

	/**
	 * Shake has its own event function rather than a change event.
	 */
	void onShake() {

		injectJavascript("window.mraid.core.fireShakeEvent();");

	}

	void onTilt(final float pX, final float pY, final float pZ) {

		injectJavascript(String
				.format(Locale.US,
						"window.mraid.core.fireChangeEvent({ tilt: { x: %.15g, y: %.15g, z: %.15g } });", pX, pY, pZ));

	}

	void onRotate(final float pX, final float pY, final float pZ) {

		injectJavascript(String
				.format(Locale.US,
						"window.mraid.core.fireChangeEvent({ rotation: { x: %.15g, y: %.15g, z: %.15g } });", pX, pY, pZ));

	}


	/**
	 * Takes effect on the next ad request; throws while faulty is set.
	 */
	public void setKeyword(final String keyword) throws InternalStateException {
		if (faulty) {
			throw new InternalStateException("AditionView not functional, method not available");
		}
		this.keyword = keyword;
	}

	/**
	 * Unlike setKeyword, this setter has no faulty check.
	 */
	public void setTrackingGroupName(final String trackingGroupName) {
		this.trackingGroupName = trackingGroupName;
	}


	/**
	 * Shifts the view vertically by the difference between old and new top. Example: a top moving
	 * from 100 to 80 gives offsetTopAndBottom(20).
	 */
	void onPositionChanged(final int left, final int top, final int oldLeft, final int oldTop) {
		/*
		 * Offset vertically by the difference in top position
		 */
		offsetTopAndBottom(oldTop - top);
	}
	
	
	/**
	 * The rotation in degrees from the caller goes only to the main WebView.
	 */
	void onOrientationChanged(final int rotation) {
		injectJavascript(webView,
				String.format(
						"window.mraid.core.fireChangeEvent({ orientation: %d });", rotation));
	}
	
	/**
	 * Classifies the active network for the page: no network or disconnected gives "offline", an
	 * unknown state gives "unknown". Any other state gives "cell" for mobile, "wifi" for Wi-Fi,
	 * and "unknown" for other types.
	 */
	@SuppressLint("DefaultLocale")
	private String getNetwork() {
		final NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
		
		String networkType = "unknown";
		
		if (ni == null) {
			
			networkType = "offline";
			
		} else {
			
			// The default branch covers connecting, connected and the other transitional states.
			switch (ni.getState()) {
			
			case DISCONNECTED:
				
				networkType = "offline";
				break;
				
			case UNKNOWN:
				
				networkType = "unknown";
				break;
				
			default:
				
				final int type = ni.getType();
				
				if (type == ConnectivityManager.TYPE_MOBILE) {
					networkType = "cell";
				} else if (type == ConnectivityManager.TYPE_WIFI) {
					networkType = "wifi";
				}
			}
		}
		
		Log.d("getNetwork: " + networkType);
		
		return networkType;
	}

	/**
	 * Called when connectivity changes and sends the fresh classification to the page.
	 */
	void onConnectionChanged() {
		injectJavascript("window.mraid.core.fireChangeEvent({ network: '"
				+ getNetwork() + "'});");
	}

	/**
	 * Ignored silently while faulty is set, rather than throwing like most setters.
	 */
	public void setHumanLanguage(final String humanLanguage) {
		if (!faulty) {
			this.humanLanguage = humanLanguage;
		}
	}
	
	/**
	 * Order matters: the page gets its state, host observers get DOM loaded, and only then does
	 * the creative receive signalReady.
	 */
	private void signalReady() {
		injectCurrentState();
		connectionEventDispatcher.fireEvent(LOADING_STATE_DOM_LOADED, "");
		injectJavascript(webView, "window.mraid.signalReady();");
	}

	/**
	 * Tells the page that a host command has finished; handler sends it after most commands.
	 */
	private void injectCompleteHostCommand() {
		injectJavascript("window.mraid.core.completedHostCommand();");
	}

	/**
	 * Both strings are escaped so they can sit inside the single-quoted JavaScript literals.
	 */
	private void injectErrorEvent(final String message, final String errorObject) {
		injectJavascript(String.format("window.mraid.core.fireErrorEvent('%s','%s');",
				escapeJavascriptString(message), escapeJavascriptString(errorObject)));
	}

	private static String escapeJavascriptString(final String value) {
		final String text = String.valueOf(value);
		final StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			// c < 128 excludes non-ASCII letters, which Character.isLetterOrDigit would otherwise
			// accept.
			if ((c < 128 && Character.isLetterOrDigit(c)) || c == ' ') {
				sb.append(c);
			} else {
				sb.append(String.format(Locale.US, "\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
	
	
	/**
	 * Tells the creative whether it is viewable; the host decides when to call it.
	 */
	public void setViewable(final boolean isViewable) throws InternalStateException {
		if (faulty) {
			throw new InternalStateException("AditionView not functional, method not available");
		}
		faulty = true;
		
		try {
			injectViewableChangeEvent(isViewable);
			faulty = false;
		} catch (Exception e) {
			Log.e(e);
		}
		
	}

	/**
	 * Observer methods are guarded by faulty. JS observers receive the raw message Bundle, and
	 * connection observers receive Bundles with "eventName" and "eventPayload".
	 */
	public void addJSObserver(final Observer observer) throws InternalStateException {
		if (faulty) {
			throw new InternalStateException("AditionView not functional, method not available");
		}
		this.jsEventProxy.addObserver(observer);
	}
	
	public void deleteJSObserver(final Observer observer) throws InternalStateException {
		if (faulty) {
			throw new InternalStateException("AditionView not functional, method not available");
		}
		this.jsEventProxy.deleteObserver(observer);
	}
	
	public void deleteJSObservers() throws InternalStateException {
		if (faulty) {
			throw new InternalStateException("AditionView not functional, method not available");
		}
		this.jsEventProxy.deleteObservers();
	}
	
	public void addConnectionObserver(final Observer observer) throws InternalStateException {
		if (faulty) {
			throw new InternalStateException("AditionView not functional, method not available");
		}
		this.connectionEventDispatcher.addObserver(observer);
	}
	
	public void deleteConnectionObserver(final Observer observer) throws InternalStateException {
		if (faulty) {
			throw new InternalStateException("AditionView not functional, method not available");
		}
		this.connectionEventDispatcher.deleteObserver(observer);
	}
	
	public void deleteConnectionObservers() throws InternalStateException {
		if (faulty) {
			throw new InternalStateException("AditionView not functional, method not available");
		}
		this.connectionEventDispatcher.deleteObservers();
	}
	
	/*
	 * Targeting Parameter methods
	 */
	private Map<String, String> profileTargetingMap = new HashMap<String, String>();
	
	/**
	 * Both key and value must be 1 to 60 characters of letters, digits, underscore, tilde, dot or
	 * hyphen. Keys are stored lowercased, so "Age" and "age" replace each other. The value is
	 * stored as "Key:value" with the caller's casing, for example "Age:30".
	 */
	public void addProfileTargetingKey(final String key, final String value) throws InternalStateException, IllegalArgumentException {
		if (faulty) {
			throw new InternalStateException("AditionView not functional, method not available");
		}
		/* Validate the key and value */
		final String matchRegex = "^[A-Za-z_0-9~.-]{1,60}$";
		// A null key or value throws NullPointerException rather than IllegalArgumentException.
		if (!key.matches(matchRegex)) {
			throw new IllegalArgumentException("Parameter key" + " does not match regex /" + matchRegex + "/");
		}
		if (!value.matches(matchRegex)) {
			throw new IllegalArgumentException("Parameter value" + " does not match regex /" + matchRegex + "/");
		}
		
		/* Finally add the element to the map */
		final String mapKey = key.toLowerCase();
		// Entries are joined with commas in doInBackground, in HashMap order.
		this.profileTargetingMap.put(mapKey, key + ":" + value);
	}
	
	/**
	 * Case-insensitive removal; returns false when the key was not present.
	 */
	public boolean removeProfileTargetingKey(final String key) throws InternalStateException {
		if (faulty) {
			throw new InternalStateException("AditionView not functional, method not available");
		}
		final String mapKey = key.toLowerCase();
		if (!this.profileTargetingMap.containsKey(mapKey)) {
			return false;
		}
		
		this.profileTargetingMap.remove(mapKey);
		return true;
	}
	
	/**
	 * Returns the live map, so changes made through it affect the next request.
	 */
	public Map<String, String> getProfileTargetingMap() throws InternalStateException {
		if (faulty) {
			throw new InternalStateException("AditionView not functional, method not available");
		}
		return this.profileTargetingMap;
	}

	/* Ad parameters taken from the ad response */
	
	private void setAdParameters(final AdDAO ad) {
		// Called from onPostExecute only for ads without an error flag.
		this.adWidth = ad.width;
		this.adHeight = ad.height;
		this.adJson = ad.json;
	}
	
	/**
	 * Width and height from the last successful ad response; 0 before one arrives.
	 */
	public int getAdWidth() throws InternalStateException {
		if (faulty) { throw new InternalStateException("AditionView not functional, method not available"); }
		return this.adWidth;
	}
	
	public int getAdHeight() throws InternalStateException {
		if (faulty) { throw new InternalStateException("AditionView not functional, method not available"); }
		return this.adHeight;
	}
	
	
	
	/*
	 * Inner classes
	 */
	
	
	private class ConnectionEventDispatcher extends PrintableObservable {
		
		/**
		 * Observable delivers only after setChanged, so it is called right before each notify.
		 */
		public void fireEvent(final String eventName, final String eventPayload) {
			final Bundle data = new Bundle();
			data.putString("eventName", eventName);
			data.putString("eventPayload", eventPayload);
			setChanged();
			notifyObservers(data);
		}
	
	}
	
	/**
	 * Forwards the Bundle from a MESSAGE_JS_EVENT unchanged.
	 */
	private class JSEventProxy extends PrintableObservable {

		
		public void passthroughData(final Bundle data) {
			setChanged();
			notifyObservers(data);
		}
		
	}
	
	/**
	 * Its toString is the observer count, which toJSON uses to show how many observers are
	 * registered.
	 */
	private abstract class PrintableObservable extends Observable {
		@Override
		public String toString() {
			return Integer.toString(countObservers());
		}
	}

	/**
	 * Builds a diagnostic snapshot of fields, listener counters, view sizes, preferences and
	 * targeting. Missing objects appear as the string "null". Any JSON error stops the build and
	 * returns what was filled in so far.
	 */
	public JSONObject toJSON() {
		final JSONObject output = new JSONObject();
		
		try {
			output.put("adHeight", adHeight);
			output.put("adJson", adJson);
			output.put("adWidth", adWidth);
			output.put("contentunitID", contentUnitID);
			output.put("currentOrientation", currentOrientation);
			output.put("defaultHeight", defaultHeight);
			output.put("defaultWidth", defaultWidth);
			output.put("defaultX", defaultX);
			output.put("defaultY", defaultY);
			output.put("density", density);
			output.put("displayHeight", displayHeight);
			output.put("displayWidth", displayWidth);
			output.put("gotLayoutParams", gotLayoutParams);
			output.put("faulty", faulty);
			output.put("hasInjectedPositions", hasInjectedPositions);
			output.put("hostAppName", hostAppName);
			output.put("httpdPort", httpdPort);
			output.put("humanLanguage", humanLanguage);
			output.put("indexInParent", indexInParent);
			output.put("initLayoutHeight", initLayoutHeight);
			output.put("isDefaultPositionSet", isDefaultPositionSet);
			output.put("isTransitioning", isTransitioning);
			output.put("keyword", keyword);
			output.put("maxHeight", maxHeight);
			output.put("maxWidth", maxWidth);
			output.put("networkID", networkID);
			output.put("orientationLocked", orientationLocked);
			output.put("pageFinishedLoading", pageFinishedLoading);
			output.put("placementType", placementType);
			output.put("prevOrientation", prevOrientation);
			output.put("state", state);
			output.put("trackingGroupName", trackingGroupName);
			output.put("userAgent", userAgent);

			// Print out more complex parameter values safely

			output.put("accelListener", accelListener == null ? "null" :Integer.toString(accelListener.registeredHeadingListeners) + " " + 
					Integer.toString(accelListener.registeredRotationListeners) + " " + Integer.toString(accelListener.registeredShakeListeners)
					+ " " + Integer.toString(accelListener.registeredTiltListeners));


			output.put("adJson", adJson);
			output.put("backgroundOverlay", backgroundOverlay == null ? "null" : backgroundOverlay.getWidth() + "x" + 
					backgroundOverlay.getHeight() + " " + backgroundOverlay.getMeasuredWidth() + "x" +
					backgroundOverlay.getMeasuredHeight() + " " + Integer.toString(backgroundOverlay.getVisibility()));
			output.put("closeRegion", closeRegion == null ? "null" : closeRegion.getWidth() + "x" + 
					closeRegion.getHeight() + " " + closeRegion.getMeasuredWidth() + "x" + closeRegion.getMeasuredHeight()  
					+ " " + Integer.toString(closeRegion.getVisibility()));
			output.put("connectionEventDispatcher", connectionEventDispatcher == null ? "null" : connectionEventDispatcher.toString());
			output.put("currentRequestTask", currentRequestTask == null ? "null" : currentRequestTask.getStatus().toString());
			output.put("expandedRemoteUrlWebView", expandedRemoteUrlWebView == null ? "null" : expandedRemoteUrlWebView.getOriginalUrl());
			
			output.put("expandProperties", expandProperties == null ? "null" : expandProperties.toJSON());
			output.put("locListener", locListener == null ? "null" : locListener.toString());
			output.put("networkListener", networkListener == null ? "null" : networkListener.toString());
			output.put("orientationProperties", orientationProperties == null ? "null" : orientationProperties.toJSON());

			// Copies every stored preference; entries that JSONObject rejects are skipped.
			JSONObject sharedPrefsJSON = new JSONObject();
			if(prefs != null) {
				for(Map.Entry<String, ?> v : prefs.getAll().entrySet()) {
					try{
						sharedPrefsJSON.put(v.getKey(), v.getValue());
					} catch(Exception e){
						// Do Nothing
					}
				}
			}
			output.put("sharedPrefs", sharedPrefsJSON);

			JSONObject targetingJSON = new JSONObject();
			for(Map.Entry<String, ?> v : profileTargetingMap.entrySet()) {
				try {
					targetingJSON.put(v.getKey(), v.getValue());
				} catch(Exception e) {
					// Do Nothing
				}
			}
			output.put("profileTargetingMap", targetingJSON);
			
			output.put("resizeProperties", resizeProperties == null ? "null" : resizeProperties.toJSON()); 
			output.put("server", server == null ? "null" : server.toString()); 
			output.put("webChromeClient", webChromeClient == null ? "null" : webChromeClient.getClass().toString()); 
			output.put("webView", webView == null ? "null" : webView.getClass().toString());
			output.put("webViewClient", webViewClient == null ? "null" : webViewClient.getClass().toString()); 

		} catch(final Exception e) {
			android.util.Log.e("AdSDK", "couldn't build JSON", e);
		}

		return output;
	}
	
	/**
	 * Returns the JSON snapshot, so logging the view prints its full state.
	 */
	@Override
	public String toString(){
		return this.toJSON().toString();
	}
	
	/**
	 * Runs one ad request. doInBackground fetches the ad and assets on a worker thread, fills the
	 * HTML template and caches it under the creative id. onPostExecute, on the UI thread, loads
	 * the cached page from the local server address.
	 */
	private class AdRequestTask extends AsyncTask<Void, Void, AdDAO> {

		/**
		 * A null ad or an ad with its error flag set leaves the view hidden. Errors were already
		 * reported through fireEvent in the background step.
		 */
		@Override
		protected void onPostExecute(final AdDAO ad) {
			if(ad != null) {
				try {
					// Must build the id exactly as doInBackground does, because it selects the
					// cached template written there.
					final String creativeID = String.format("%s_%s_%s_%s",
						ad.networkId,
						ad.campaignId,
						ad.bannerId,
						ad.contentunitId);

					// Visibility is set before loading so the page can be measured; the ad size is
					// stored only for a successful ad.
					if (!ad.error) {
						setVisibility(View.VISIBLE);
						webView.loadUrl(String.format(CacheManager
								.getInstance(getContext())
								.getAddressForStorage()
								+ "%s", creativeID));
	
						setAdParameters(ad);				
					}
				}
				catch(final Exception e){
					Log.e(e);
				}
			}
		}
	
		/**
		 * The comma-joined targeting string and the captured user agent go to the synchronous ad
		 * request. Any exception is logged, and the possibly partial ad is still returned to
		 * onPostExecute.
		 */
		@Override
		protected AdDAO doInBackground(final Void... params) {
			AdDAO ad = null;
			try {
				// Example: entries "Age:30" and "city:x" become "Age:30,city:x" in map order.
				String profileTargetingString = "";
				final Object[] profileTargetingArray = profileTargetingMap.values().toArray();
				for(int i = 0; i < profileTargetingArray.length; i++) {
					if (i != 0) profileTargetingString = profileTargetingString + ",";
					profileTargetingString = profileTargetingString + profileTargetingArray[i];
				}

				final String userAgentString = userAgent;
				
				// Holds the shared HTTP lock over the ad request and the asset download, keeping
				// them serialized against other holders of the lock.
				synchronized(Constants.HTTP_LOCK) {
					ad = CacheManager.getInstance(getContext())
							.getSyncAd(contentUnitID, networkID,
							keyword, maxWidth, maxHeight, trackingGroupName, humanLanguage, profileTargetingString, userAgentString);
					
					/* If we have ad files download them */
					final CacheManager cacheManager = CacheManager
							.getInstance(getContext());
					
					// A download failure marks the ad as an error and posts
					// LOADING_STATE_REQUEST_ERROR, so onPostExecute will not show it.
					try {
						cacheManager.getSync(ad.files);
					} catch(final Exception e) {
						Log.e(e);
						ad.error = true;
						fireEvent(LOADING_STATE_REQUEST_ERROR, "Failed to download ad files: " + e.toString());
					}
				}
				
				if (!ad.error) {
				
					String template;
					// Empty ads use the no-banner template; others use the template named after
					// their ad type. With USE_RESOURCE_ASSETS set, a raw resource template
					// replaces either choice.
					if(ad.empty){
						template = FileUtil.getBase64Asset("Nobannerhtml");
					} else {
						template = FileUtil.getBase64Asset(ad.adType+"html");
					}
					if (Constants.USE_RESOURCE_ASSETS) {
						template = FileUtil.readFileFromRawResources(ad.adType, getContext());
					}
					
					// Builds the asset list as text for {#|Asset-List|#}, one object per ordinary
					// asset. Example: two assets give "[{ ... },{ ... }]" once the trailing comma
					// is trimmed, and none give "[]".
					String bodyContent = "";
					String assetList = "[";
					for (final FileDAO file : ad.files) {
						// Special files fill fixed template slots. !Head-JS!, !Close! and
						// !Head-CSS! insert their URLs, and !Body-HTML! downloads its content as
						// the body.
						if (file.name.equals("!Head-JS!")) {
							template = template.replace(
								"<!--|Link[!Head-JS!]|-->", file.url);
						} else if (file.name.equals("!Close!")) {
							template = template.replace(
									"{#|Asset[!Close!]LocalURL|#}", file.url);
						} else if (file.name.equals("!Head-CSS!")) {
							template = template.replace(
									"<!--|Link[!Head-CSS!]|-->", file.url);
						} else if (file.name.equals("!Body-HTML!")) {
							// A failed body download posts a request error; bodyContent stays
							// empty and the ad options body is used below.
							InputStream is = null;
							try {
								is = HTTPConnection.getInstance().getRequest(getContext(), Uri.parse(file.url)).getContent();
								bodyContent = HTTPConnection.inputStreamToString(is);
							} catch (final Exception e) {
								fireEvent(LOADING_STATE_REQUEST_ERROR, e.toString());
								Log.e(e);
							} finally {
								if(is != null) {
									try {
										is.close();
									} catch(final IOException e) {
										Log.e(e);
									}
								}
							}
						} else {
							// Ordinary assets replace their local-URL and click-URL placeholders.
							// An empty asset click URL falls back to the ad's click URL, but the
							// list entry keeps the asset's own value.
							template = template.replace(
								String.format("{#|Asset[%s]LocalURL|#}",
										file.name), file.url);
							String assetClickUrl = file.options.clickUrl;
							if(assetClickUrl.equals("")){
								assetClickUrl = ad.clickUrl;
							}
							template = template.replace(
								String.format("{#|Asset[%s]ClickURL|#}",
										file.name), assetClickUrl);
							assetList += String
								.format("{ aliasName: '%s', localURL: '%s', clickURL: '%s' },",
										file.name, file.url, file.options.clickUrl);
						}
					}
					
					// Re-checked because the body download path does not set ad.error and a
					// separate skip is still needed for error ads.
					if(!ad.error) {
					
						// A downloaded body that parses as JSON fires banner received with it as
						// payload; one that does not parse fires no banner. Either way the text is
						// inserted as the body.
						if(bodyContent.equals("")){
							bodyContent = ad.options.body;
						} else {
							try {
								new JSONObject(bodyContent);
								fireEvent(LOADING_STATE_BANNER_RECEIVED, bodyContent);
							} catch (final JSONException e) {
								fireEvent(LOADING_STATE_NO_BANNER, e.toString());
								Log.e(e);
							}
						}
						template = template.replace("<!--|File[!Body-HTML!]|-->", bodyContent);
						
						if (assetList.endsWith(",")) {
							assetList = assetList.substring(0,assetList.length() - 1);
						}
						assetList += "]";
						template = template.replace("{#|Asset-List|#}", assetList);
						
						// Fills the remaining placeholders from the ad and its options; string
						// options are inserted as they are, numbers and flags through
						// String.valueOf.
						template = template.replace("{#|DefaultW|#}", String.valueOf(ad.width));
						template = template.replace("{#|DefaultH|#}", String.valueOf(ad.height));
						template = template.replace("{#|Background-Color|#}", ad.options.backgroundColor);
						template = template.replace("{#|Foreground-Color|#}", ad.options.foregroundColor);
						template = template.replace("{#|Animation-Time|#}", String.valueOf(ad.options.animationTime));
						template = template.replace("{#|Delay-Time|#}", String.valueOf(ad.options.delayTime));
						template = template.replace("{#|Uses-Custom-Close|#}", String.valueOf(ad.options.usesCustomClose));
						template = template.replace("{#|CloseImageW|#}", String.valueOf(ad.options.closeImageSizeWidth));
						template = template.replace("{#|CloseImageH|#}", String.valueOf(ad.options.closeImageSizeHeight));
						template = template.replace("{#|Close-Image-Place|#}", String.valueOf(ad.options.closeImagePlace));
						template = template.replace("{#|Closes-After|#}", ad.options.closesAfter);
						template = template.replace("{#|Expands-After|#}", ad.options.expandsAfter);
						template = template.replace("{#|Collapses-After|#}", ad.options.collapsesAfter);
						template = template.replace("{#|ExpandedW|#}", String.valueOf(ad.options.expandsToWidth));
						template = template.replace("{#|ExpandedH|#}", String.valueOf(ad.options.expandsToHeight));
						template = template.replace("{#|Corner-Radius|#}", String.valueOf(ad.options.cornerRadius));
						template = template.replace("{#|Border-Width|#}", String.valueOf(ad.options.borderWidth));
						template = template.replace("{#|Button-Text|#}", ad.options.buttonText);
						template = template.replace("{#|Button-Color|#}", ad.options.buttonColor);
						template = template.replace("{#|Button-Text-Color|#}", ad.options.buttonTextColor);
						
						/*
						 * Clean up 'template' string before storing it in
						 * storage
						 */
						template = template.replaceAll("\\{#\\|.*\\|#\\}", "");
						// Clears any placeholders left unfilled. The patterns are greedy and do
						// not cross line breaks, so each removes from the first opener to the last
						// closer on a line.
						template = template.replaceAll("<!--\\|.*\\|-->", "");
						
						// Stored under networkId_campaignId_bannerId_contentunitId, the same key
						// onPostExecute loads.
						final String creativeID = String.format("%s_%s_%s_%s",
							ad.networkId,
							ad.campaignId,
							ad.bannerId,
							ad.contentunitId);
						// Store the ad in the cache
						CacheManager.getInstance(getContext()).cacheAdTemplate(
							template, creativeID);
					}
				}
			} catch(final Exception e) {
				Log.e(e);
			}
			
			return ad;

		}
		
		/**
		 * Observers run on the UI thread: the event is posted to the view rather than fired from
		 * the worker thread.
		 */
		private void fireEvent(final String eventName, final String eventPayload) {
			AditionView.this.post(new Runnable(){
				@Override
				public void run() {
					AditionView.this.connectionEventDispatcher.fireEvent(eventName, eventPayload);
				}
			});
		}
	}

	/**
	 * Receives commands from the JavaScriptBridge on the thread that created the view. This field
	 * initializer runs before the constructor body, so init already gets a live handler. Each
	 * branch reports refusals as error events, and most end with injectCompleteHostCommand.
	 * Exceptions are logged so that one bad message does not stop the handler.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {

			try {
				// Arguments come only from the message Bundle; the keys read below must match the
				// ones the bridge puts in.
				Bundle data = msg.getData();
				switch (msg.what) {
				// SERVICE_NAME selects the listener and ENABLED starts or stops it.
				case MESSAGE_SERVICE:
					Log.d(String.format("Service %s has status enabled = %b", data.getString("SERVICE_NAME"), data
							.getBoolean("ENABLED")));
					switchService(data.getString("SERVICE_NAME"),
							data.getBoolean("ENABLED"));
					injectCompleteHostCommand();
					break;
				// Properties must be stored before expand runs, because expand reads them;
				// remoteUrl is optional.
				case MESSAGE_EXPAND:
					String url = null;
					if (data.containsKey("remoteUrl")) {
						url = data.getString("remoteUrl");
					}
					expandProperties = data
							.getParcelable("expandProperties");
					orientationProperties = data
							.getParcelable("orientationProperties");
					expand(url);
					injectCompleteHostCommand();
					break;
				// resize reads the parcelled properties from the field.
				case MESSAGE_RESIZE:
					resizeProperties = data
							.getParcelable("resizeProperties");
					resize();
					injectCompleteHostCommand();
					break;
				// Close depends on state: default hides, expanded and resized collapse, and hidden
				// or loading report an error. Interstitials always close.
				case MESSAGE_CLOSE:
					if (placementType.equals(PLACEMENT_TYPE_INTERSTITIAL)) {
						closeInterstitial();
					} else {
						if (state == STATE_DEFAULT) {
							hideAd();
						} else if (state == STATE_EXPANDED) {
							closeExpand();
						} else if (state == STATE_RESIZED) {
							closeResized();
						} else if (state == STATE_HIDDEN) {
							injectErrorEvent("Already hidden, command ignored",
									"hide");
						} else if (state == STATE_LOADING) {
							injectErrorEvent("In loading state, command ignored",
									"hide");
						}
					}

					injectCompleteHostCommand();
					break;
				// Hide on an interstitial closes it; on an inline ad it only hides the view in
				// place.
				case MESSAGE_HIDE:
					if (state == STATE_HIDDEN) {
						injectErrorEvent("Cannot hide if the ad is already hidden.",
								"hide");
					} else if (placementType.equals(PLACEMENT_TYPE_INTERSTITIAL)) {
						closeInterstitial();
					} else {

						hideAd();

					}
					injectCompleteHostCommand();
					break;
				// Only a hidden ad can be shown again, and it returns to the default state.
				case MESSAGE_SHOW:
					if (state == STATE_HIDDEN) {
						setVisibility(View.VISIBLE);
						state = STATE_DEFAULT;
						injectCurrentState();
					} else {
						injectErrorEvent("Cannot show if the ad is not hidden.",
								"show");
					}
					injectCompleteHostCommand();
					break;
				case MESSAGE_OPEN:
					// URLs with the "nodisplay-" prefix load, without the prefix, in an off-screen
					// WebView that is never added to a layout. Navigation inside it opens an
					// external app for the URL. If the resolving app's label is "Internet", the
					// page loads in place instead. This branch sends no completion event.
					if(data.getString("url").startsWith("nodisplay-")){
						final WebView hiddenWebView = new WebView(getContext());
						hiddenWebView.getSettings().setJavaScriptEnabled(true);
						hiddenWebView
								.setWebViewClient(new WebViewClient() {

									@Override
									public boolean shouldOverrideUrlLoading(
											final WebView view, final String url) {
										try {
											Log.d("AdSDK", "shouldLoadUrl:" + url);
											final Context c = getContext();
											// The Intent constructor never returns null, so only
											// the resolve check below decides the path.
											final Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
											if ( i != null ) {
												final PackageManager pm = c.getPackageManager();
												final ResolveInfo mInfo = pm.resolveActivity(i, 0);
												if (mInfo != null) {
													if (pm.getApplicationLabel(mInfo.activityInfo.applicationInfo).toString().equals("Internet")){
														view.loadUrl(url);
														return false;
													}
													c.startActivity(i);
												}
												else {
													Log.e("AdSDK", "no application found for URI: " + url);
												}
											}
											else {
												Log.e("AdSDK", "no intent found for URI: " + url);
											}
										}
										catch(final Exception e){
											Log.e(e);
										}
										return true;
									}

								});

						hiddenWebView
								.setWebChromeClient(new WebChromeClient());

						hiddenWebView.loadUrl(data.getString("url").replaceFirst("nodisplay-", ""));
					}
					else {
						// Other URLs open through the configured or lazily created browser.
						if (browser == null) {
							browser = new AditionBrowserImpl(getContext());
						}
						browser.openBrowserForAd(data.getString("url"));
						injectCompleteHostCommand();
					}
					break;
				// Relays a bridge-side error to the page; no completion event follows.
				case MESSAGE_ERROR:
					injectErrorEvent(data.getString("message"), data.getString("errorObject"));
					break;

				// JS and OS events go to host observers, and the page gets no completion event for
				// them.
				case MESSAGE_JS_EVENT:
					jsEventProxy.passthroughData(data);
					break;
					
				case MESSAGE_OS_EVENT:
					connectionEventDispatcher.fireEvent(data.getString("eventName"), data.getString("eventPayload"));
				    break;

				}
	
			} catch(final Exception e) {
				Log.e(e);
			}
			// Called for every message after the switch, including codes with no case above.
			super.handleMessage(msg);
		}
	};
	

}
