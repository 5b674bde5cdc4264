/*
 * Shows a full-screen black launch screen with a centred splash logo scaled to the display, then
 * routes the user onward. onCreate reads an ad-preview parameter from the launch URI, registers
 * crash reporting, builds the layout and registers update checks, and onStart reports a screen
 * view with the launch URI. Each onResume registers crash reporting again, reports a first-start
 * or repeat-start event keyed to the installed version name, and calls startApp. startApp either
 * opens the front screen at once or posts a two-second delayed start of the intro. onPause clears
 * the shared handler, so a pending intro start never fires from a paused screen.
 */
package ch.garnefen.watson.views.loadingScreen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ch.garnefen.watson.Environment;
import ch.garnefen.watson.R;
import ch.garnefen.watson.RemoteEnvironment;
import ch.garnefen.watson.controller.WAControllerPush;
import ch.garnefen.watson.model.vo.WAVoElementDoubleClick;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.DDViewController;
import ch.garnefen.watson.util.WAGoogleAnalytics;
import ch.garnefen.watson.views.welcome.WAViewControllerIntro;

import com.dudagroup.collector.Collector;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.UpdateManager;

public class WAViewControllerLoadingScreen extends DDViewController {

	// HockeySDK accepts only a 32-digit hex app id; this one names no real app.
	private static final String HOCKEYAPP_APP_ID = "00000000000000000000000000000000";

	/**
	 * Holds the delayed intro start posted by startApp; onPause empties it, so leaving before the
	 * two seconds pass cancels the start, and the next onResume schedules it again.
	 */
	private final Handler handler = new Handler();

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Copies an ad-preview target from the launch URI into a static field, where it stays for
		// the life of the process.
		handleDoubleClickTag();

		// Registered again in onResume; both calls do nothing in debug builds.
		checkForCrashes();
		if (Environment.TYPE == Environment.Type.DEBUG) {
		}

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		RelativeLayout _contentView = new RelativeLayout(this);
		_contentView.setId(DDUtils.generateViewId());
		_contentView.setLayoutParams(lp);
		_contentView.setBackgroundColor(0xFF000000);
		setContentView(_contentView);

		// Fractions of the display kept free around the logo; the phone branch uses 0.3 for X
		// instead of this 0.4 constant.
		final float DISPLAY_MAX_PAD_RATIO_X = 0.4f;
		final float DISPLAY_MAX_PAD_RATIO_Y = 0.4f;

		// calc image sizing

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		float imgWidth;
		float imgHeight;
		float minPaddingLogoX;
		float minPaddingLogoY;

		// imgWidth and imgHeight are a base size whose ratio the scaled logo keeps, because one
		// factor, the smaller of the two fits, scales both sides. Phone example at 1080x1920: the
		// free space is 756x1152, factorX = 756/468 ≈ 1.615 and factorY = 1152/336 ≈ 3.43, so
		// factor ≈ 1.615 and the logo is 756x543.
		if (DDUtils.isPad()) {
			imgWidth = 1010f;
			imgHeight = 280f;
			minPaddingLogoX = size.x * DISPLAY_MAX_PAD_RATIO_X;
			minPaddingLogoY = size.y * DISPLAY_MAX_PAD_RATIO_Y;
		} else {
			imgWidth = 468f;
			imgHeight = 336f;
			minPaddingLogoX = size.x * 0.3f;
			minPaddingLogoY = size.y * DISPLAY_MAX_PAD_RATIO_Y;
		}

		float factorX = (size.x - minPaddingLogoX) / imgWidth;
		float factorY = (size.y - minPaddingLogoY) / imgHeight;
		// Tablet example at 1600x2560: the free space is 960x1536, factorX = 960/1010 ≈ 0.95 and
		// factorY ≈ 5.49, so the logo is 960x266; in both examples width is the binding side.
		float factor = Math.min(factorX, factorY);

		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
				Math.round(imgWidth * factor), Math.round(imgHeight * factor));
		lp1.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		ImageView _logo = new ImageView(this);
		_logo.setId(R.id.loading_screen_logo);
		_logo.setLayoutParams(lp1);
		if (DDUtils.isPad()) {
			_logo.setImageResource(R.drawable.splashscreen_tablets);
		} else {
			_logo.setImageResource(R.drawable.splashscreen_phones);
		}
		_contentView.addView(_logo);

		checkForUpdates();

		createStatusBar();
	}

	@Override
	protected void onStart() {
		super.onStart();
		final Intent intent = this.getIntent();

		Uri data = intent.getData();
		// data is null when the screen starts without a URI and is passed on unchanged.
		WAGoogleAnalytics.trackView("LoadingScreen", data);

	}

	@Override
	protected void onResume() {
		super.onResume();

		checkForCrashes();
		WAControllerPush.showErrorDialogIfPlayServicesNotAvailable(this);

		// A separate preferences file from the one holding the welcome and location flags that
		// startApp reads through getController().
		String startupSettingsKey;
		SharedPreferences sharedPreferences = getSharedPreferences(
				"ch.garnefen.watson.COLLECTOR_PREFERENCES",
				Context.MODE_PRIVATE);
		// Read before the flag is cleared below, so the first resume under a new version name
		// reports watson.first_startup and every later resume reports watson.startup.
		boolean firstStartup = isFirstStartup(sharedPreferences);
		String collectorEvent;
		if (firstStartup) {
			collectorEvent = "watson.first_startup";
		} else {
			collectorEvent = "watson.startup";
		}
		Collector.getSharedCollector().collect(collectorEvent, null);

		startupSettingsKey = getStartupSettingsKey();
		// Must follow the collect call; clearing the flag first would make every start report
		// watson.startup.
		disableFirstStartupsFromNowOn(sharedPreferences, startupSettingsKey);

		startApp();
	}

	@Override
	protected void onPause() {
		handler.removeCallbacksAndMessages(null);
		super.onPause();
	}

	/**
	 * Defaults to true, so a missing key counts as a first start.
	 */
	private boolean isFirstStartup(SharedPreferences preferences) {
		String startupSettingsKey = getStartupSettingsKey();
		return preferences.getBoolean(startupSettingsKey, true);
	}

	private String getStartupSettingsKey() {
		String appVersion = getAppVersionName(this);
		// Keying by version name restarts first-start tracking for each new version; a failed
		// lookup gives wa_started_app_0, and a null versionName gives wa_started_app_null through
		// string concatenation.
		return "wa_started_app_" + appVersion;
	}

	private void disableFirstStartupsFromNowOn(SharedPreferences sharedPreferences, String firstStartupKey) {
		boolean firstStartup = isFirstStartup(sharedPreferences);
		// Writes only while the flag is still true, so repeat resumes skip the write; apply
		// updates the in-memory values at once and saves to disk in the background.
		if (firstStartup) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean(firstStartupKey, false);
			editor.apply();
		}
	}

	private void startApp() {
		SharedPreferences sharedPreferences = getController()
				.getSharedPreferences();
		// Both flags default to false, so a fresh install, or one with only one flag set, goes to
		// the intro.
		if (sharedPreferences.getBoolean("WA_DID_COMPLETE_WELCOME_SCREEN", false) &&
				sharedPreferences.getBoolean("WA_DID_COMPLETE_LOCATION_SCREEN", false)) {
			getController().openFront(this, true, true);
		} else { // show intro
			// delay starting welcome activity
			handler.postDelayed(new Runnable() {
				public void run() {
					Intent i = new Intent(WAViewControllerLoadingScreen.this,
							WAViewControllerIntro.class);
					startActivity(i);
				}
			}, 1000 * 2);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private static String getAppVersionName(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			// Any exception, or a null PackageManager, falls through to the fallback "0".
			if (pm != null) {
				PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
				return info.versionName;
			}
		}
		catch (Exception e) {}

		return "0";
	}

	private void checkForUpdates() {
		// only outside debug mode and outside store builds
		if (Environment.TYPE != Environment.Type.DEBUG && RemoteEnvironment.TYPE != RemoteEnvironment.Type.STORE) {
			UpdateManager.register(this, HOCKEYAPP_APP_ID);
		}
	}

	private void checkForCrashes() {
		// only when happening outside debug mode
		if (Environment.TYPE != Environment.Type.DEBUG) {
			CrashManagerListener listener = new CrashManagerListener() {
				// Returning true tells CrashManager to send stored crash reports without asking
				// the user.
				public boolean shouldAutoUploadCrashes() {
					return true;
				}
			};

			CrashManager.register(this, HOCKEYAPP_APP_ID, listener);
		}
	}

	private void handleDoubleClickTag() {
		Intent launchIntent = getIntent();
		Uri data = launchIntent.getData();
		// A launch without a URI, or with an _adspreview value that DDUtils.hasContent rejects,
		// leaves the static target as it was.
		if (data != null) {
			String adspreview = data.getQueryParameter("_adspreview");
			if (DDUtils.hasContent(adspreview)) {
				WAVoElementDoubleClick.testingAdTarget = adspreview;
			}
		}
	}
}
