/*
 * Routes taps on the welcome HTML pages by looking for keywords in the target URL and calling the
 * intro activity or the controller. It keeps a stack of pages that were left, which the activity
 * pops for back navigation. shouldOverrideUrlLoading always returns true, so the WebView never
 * loads a link on its own; URLs without a keyword are loaded manually after the current page is
 * pushed.
 */
package ch.garnefen.watson.views.welcome;

import android.webkit.WebView;

import ch.garnefen.watson.controller.WAController;
import ch.garnefen.watson.util.WAWebViewClient;

import java.util.Stack;

public class WelcomeWebViewClient extends WAWebViewClient {

    private WAController _controller = null;
    private WAViewControllerIntro _introActivity = null;

    /**
     * Only the location branches and plain page loads push here; leaving through the registration,
     * login or front-screen branches adds nothing.
     */
    private Stack<String> urlBackTrace;

    public WelcomeWebViewClient(WAController controller, WAViewControllerIntro introActivity) {
        super();
        _introActivity = introActivity;
        _controller = controller;
        urlBackTrace = new Stack<String>();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.contains("deny_location")) {
            // Saves the current page so the back key can return to it after the flow moves on.
            urlBackTrace.push(view.getUrl());
            _introActivity.callRegisterInfo();
            _introActivity.completeLocationScreen();
        } else if (url.contains("allow_location")) {
            urlBackTrace.push(view.getUrl());
            _introActivity.askLocation();
            _introActivity.completeLocationScreen();
        } else if (url.contains("without_registration")) {
            _introActivity.completeWelcomeScreens();
            _introActivity.openFront();
        } else if (url.contains("registration")) {
            _introActivity.completeWelcomeScreens();
            _controller.showSignUpScreen(_introActivity, -1);
        } else if (url.contains("login")) {
            _introActivity.completeWelcomeScreens();
            _controller.showLoginScreen(_introActivity, -1);
        } else {
            urlBackTrace.push(view.getUrl());
            view.loadUrl(url);
        }
        // Returning true tells the WebView the URL was handled here, so it does not load the link
        // itself.
        return true;
    }

    /**
     * Pops rather than peeks, so each call consumes one entry; returns null once the stack is
     * empty, and the activity then finishes.
     */
    public String getPreviousUrl() {
        if(!urlBackTrace.empty()) {
            return urlBackTrace.pop();
        } else {
            return null;
        }
    }
}
