/*
 * Runs the intro flow as local HTML pages in a full-screen web view; WelcomeWebViewClient
 * intercepts link taps and calls this activity's public methods. The start page depends on the
 * welcome flag: the location page if it is set, the welcome page otherwise. From the location
 * page, askLocation may request permission and then calls callRegisterInfo, which shows the
 * register-info page or, once the welcome flag is set, opens the front screen. The back key
 * replays pages from the client's URL stack and finishes the activity when the stack is empty.
 * Pause, resume and destroy are forwarded to the web view.
 */
package ch.garnefen.watson.views.welcome;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import ch.dordario.apgconnect.APGSDKManager;
import ch.garnefen.watson.WASettings;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.DDViewController;
import ch.garnefen.watson.util.WAWebView;
import ch.garnefen.watson.views.front.WAViewControllerFront;

public class WAViewControllerIntro extends DDViewController {

    /**
     * Request code that onRequestPermissionsResult matches to recognise the location request.
     */
    private final static int LOCATION_PERMISSION = 111;

    private RelativeLayout _content;

    private WAWebView _webView;
    private WelcomeWebViewClient _webViewClient;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        RelativeLayout.LayoutParams layoutParams;

        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _content = new RelativeLayout(this);
        _content.setId(DDUtils.generateViewId());
        _content.setLayoutParams(layoutParams);
        setContentView(_content);

        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _webView = new WAWebView(this);
        _webView.setBackgroundColor(WASettings.WA_COLOR_MAGENTA);
        _webView.setId(DDUtils.generateViewId());
        _webView.setLayoutParams(layoutParams);
        _webView.getSettings().setJavaScriptEnabled(true);
        // The client gets the controller and this activity so its link handling can call back into
        // both.
        _webViewClient = new WelcomeWebViewClient(getController(), this);
        _webView.setWebViewClient(_webViewClient);
        _content.addView(_webView);

        // The flag is written by completeWelcomeScreens here or in WAFragmentRegisterInfo.
        boolean didCompleteWelcomeScreen = getController().getSharedPreferences().getBoolean("WA_DID_COMPLETE_WELCOME_SCREEN", false);
        if (didCompleteWelcomeScreen) {
            _webView.loadUrl("file:///android_asset/intro_location.html");
        } else {
            _webView.loadUrl("file:///android_asset/intro_welcome.html");
        }
    }

    public void callRegisterInfo() {
        boolean didCompleteWelcomeScreen = getController().getSharedPreferences().getBoolean("WA_DID_COMPLETE_WELCOME_SCREEN", false);
        if (didCompleteWelcomeScreen) {
            openFront();
        } else if (_webView != null) {
            _webView.loadUrl("file:///android_asset/intro_register_info.html");
        }
    }

    public void openFront() {
        Intent intent = new Intent()
                .setClass(this, WAViewControllerFront.class);
        startActivity(intent);
    }

    public void askLocation() {

        // Only fine location is checked. If it is granted, the flow continues at once; otherwise
        // both permissions are requested and the flow resumes in onRequestPermissionsResult.
        int permissionHasLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionHasLocation != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                    LOCATION_PERMISSION
            );
        } else {
            this.callRegisterInfo();
        }
    }

    public void completeLocationScreen() {
        SharedPreferences settings = getController().getSharedPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("WA_DID_COMPLETE_LOCATION_SCREEN", true);
            editor.apply();
        }

    }

    public void completeWelcomeScreens() {
        SharedPreferences settings = getController().getSharedPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("WA_DID_COMPLETE_WELCOME_SCREEN", true);
            editor.apply();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case LOCATION_PERMISSION:
                // Only the first result, coarse location, is checked. An empty array, as when the
                // request is cancelled, counts as not granted.
                if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        ) {
                    APGSDKManager.notifyPermissionChange();
                }
                // Runs whether or not permission was granted, so a refusal does not stop the intro
                // flow.
                callRegisterInfo();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        _webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        _webView.onResume();
        // Called with null on every resume, including a return from screens this activity opened.
        getController().invalidateSession(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The web view is detached from its parent before destroy() is called on it.
        _content.removeView(_webView);
        _webView.destroy();
    }

    @Override
    public void onBackPressed() {
        // Each back press pops one URL from the client's stack and loads it, so repeated presses
        // walk back through the pages visited.
        if (_webView != null && _webViewClient != null) {
            String previousUrl = _webViewClient.getPreviousUrl();
            if (previousUrl != null) {
                _webView.loadUrl(previousUrl);
            } else {
                finish();
            }
        } else {
            finish();
        }
    }
}
