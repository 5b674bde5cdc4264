/*
 * Base activity that ties each screen to the shared WAController: onCreate fetches the controller,
 * and onResume and onPause report the lifecycle to it and start or stop cookie syncing, so
 * subclasses must call these super methods. createStatusBar is a helper that subclasses call once
 * their content is set.
 */
package ch.garnefen.watson.util;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieSyncManager;

import ch.garnefen.watson.controller.WAController;

public class DDViewController extends Activity {
	
	private WAController controller;
	
	public WAController getController() {
		return controller;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		controller = WAController.getSharedInstance(this);
	}
	
    public void createStatusBar () {
        final Window window = getWindow();
        View rootView = window.getDecorView().findViewById(android.R.id.content);
        // Acts only once a layout has been set, since the padding goes on the first child of the
        // content view.
        if (rootView instanceof ViewGroup && ((ViewGroup)rootView).getChildCount() > 0) {
            WAStatusBar statusBar = new WAStatusBar ();
            statusBar.addToView(this);
            // push the content below the custom status bar
            ((ViewGroup)rootView).getChildAt(0).setPadding(0, WAStatusBar.getStatusBarHeight(this), 0, 0);
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
		controller.activityDidResume(this);
		controller.statsActivityDidResume();
		WAController.requestSingleUpdate();
		final CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();
		// getInstance is null-checked, and if it returns null, syncing is skipped here and in
		// onPause.
		if (cookieSyncManager != null) cookieSyncManager.startSync();
	}

	@Override
	protected void onPause() {
		super.onPause();
		controller.activityDidPause();
		controller.statsActivityDidPause();
		final CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();
		if (cookieSyncManager != null) cookieSyncManager.stopSync();
	}
}
