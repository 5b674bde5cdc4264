/*
 * Runs one social-network login through the lrLoginManager library and returns its outcome to the
 * activity that started it. The caller must pass the provider name in EXTRA_SOCIAL_NAME. onCreate
 * then fetches the app configuration for the configured client id, and on success login() looks up
 * that provider in it and starts the login. A returned access token goes to the controller's
 * loginWithToken, whose completion block sets the result code and OUT_EXTRA_MESSAGE before the
 * activity finishes.
 */
package ch.garnefen.watson.views.login;

import android.content.Intent;
import android.os.Bundle;

import ch.garnefen.watson.WASettings;
import ch.garnefen.watson.controller.WAControllerCompletionBlock;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.DDViewController;

import com.loginradius.sdk.models.AppInformation;
import com.loginradius.sdk.models.Provider;
import com.loginradius.sdk.models.lrAccessToken;
import com.loginradius.sdk.ui.FB_Permission;
import com.loginradius.sdk.ui.ProviderPermissions;
import com.loginradius.sdk.ui.lrLoginManager;
import com.loginradius.sdk.util.AsyncHandler;

public class WASocialLoginActivity extends DDViewController {

	public static final String EXTRA_SOCIAL_NAME = "socialName";
	/**
	 * Values 1 and 2 differ from Activity.RESULT_OK (-1) and RESULT_CANCELED (0), so a caller can
	 * tell them apart from a back press, which yields RESULT_CANCELED.
	 */
	public static final int RESULT_SUCCESS = 2;
	public static final int RESULT_FAILURE = 1;

	public static final String OUT_EXTRA_MESSAGE = "message";

	private AppInformation _appInformation;
	private String _socialName;
    /**
     * Keeps more than one token from reaching loginWithToken if the login library reports success
     * again.
     */
    private boolean _didFinishOnce = false;

	public static boolean isSocialLoginEnabled() {
		// The same client id is what onCreate sends to getAppConfiguration.
		final boolean hasLoginRadiusClientId = DDUtils.hasContent(WASettings.WA_LOGIN_RADIUS_CLIENT_ID);
		return hasLoginRadiusClientId;
	}

	@Override public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String socialName = getIntent().getStringExtra(EXTRA_SOCIAL_NAME);
		if (socialName == null) {
			// Thrown before any login state is touched, since nothing can proceed without a
			// provider name.
			throw new IllegalArgumentException("Extra '" + EXTRA_SOCIAL_NAME + "' is null");
		}

		_socialName = socialName;

		if (_appInformation == null) {
			// These library-wide static settings are reset and set before each configuration
			// fetch, so permissions from an earlier login do not carry over.
			lrLoginManager.nativeLogin = false;
			ProviderPermissions.resetPermissions();
			ProviderPermissions.addFbPermission(FB_Permission.USER_BASIC_INFO);
			lrLoginManager.getAppConfiguration(WASettings.WA_LOGIN_RADIUS_CLIENT_ID, new AsyncHandler<AppInformation>() {
				@Override public void onSuccess(final AppInformation data) {
					_appInformation = data;
					// login() runs only after the configuration arrives, because it needs the
					// provider list in _appInformation.
					login();
				}

				@Override public void onFailure(final Throwable error, String errorcode) {
					error.printStackTrace();
					// This returns RESULT_FAILURE with the error message to the caller.
					Intent intent = new Intent();
					intent.putExtra(OUT_EXTRA_MESSAGE, error.getMessage());
					setResult(RESULT_FAILURE, intent);
					finish();
				}
			});
		} else {
			login();
		}

		createStatusBar();
	}

	private void login() {
		// findByName searches the fetched provider list for the requested name.
		lrLoginManager.performLogin(this, Provider.findByName(_socialName, _appInformation.Providers), new AsyncHandler<lrAccessToken>() {
			@Override public void onSuccess(final lrAccessToken data) {
                if (!_didFinishOnce) {
                    getController().loginWithToken(data.access_token, new WAControllerCompletionBlock() {
                        @Override public void run() {
                            Intent intent = new Intent();
                            intent.putExtra(OUT_EXTRA_MESSAGE, message);
                            // success and message are read from the completion block itself, so
                            // the result reflects the controller's token login, not just the
                            // provider login.
                            setResult(success ? RESULT_SUCCESS : RESULT_FAILURE, intent);
                            finish();
                        }
                    });
                    // Set right after the call is made, so a second onSuccess ignores its token
                    // even if the first token login has not yet completed.
                    _didFinishOnce = true;
                }
			}

			// A provider failure finishes at once with RESULT_FAILURE, and no token login is
			// attempted.
			@Override public void onFailure(final Throwable error, String errorcode) {
				Intent intent = new Intent();
				intent.putExtra(OUT_EXTRA_MESSAGE, error.getMessage());
				setResult(RESULT_FAILURE, intent);
				finish();
			}
		});
	}

	@Override public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
