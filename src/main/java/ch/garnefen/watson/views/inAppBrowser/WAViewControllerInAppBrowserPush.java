package ch.garnefen.watson.views.inAppBrowser;

/**
 * Subclass of the in-app browser that adds nothing and inherits its behavior unchanged.
 */
public class WAViewControllerInAppBrowserPush extends WAViewControllerInAppBrowser {

}
