package com.velrolia.android.sdk.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.velrolia.android.sdk.AditionActivity;

/**
 * Opens the url in the SDK's in-app browser, AditionActivity.
 */
public class AditionBrowserImpl implements AditionBrowser {

	private final Context context;

	public AditionBrowserImpl(Context context) {
		this.context = context;
	}

	@Override
	public void openBrowserForAd(String url) {
		Intent intent = new Intent(context, AditionActivity.class);
		intent.putExtra("url", url);
		if (!(context instanceof Activity)) {
			// needed to start an activity from outside an activity
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
