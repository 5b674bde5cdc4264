package com.velrolia.android.sdk.browser;

/**
 * Opens the pages that an ad links to. AditionView uses AditionBrowserImpl unless the host app
 * sets its own with AditionView.setBrowser.
 */
public interface AditionBrowser {

	void openBrowserForAd(String url);
}
