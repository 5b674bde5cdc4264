package com.loginradius.sdk.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.loginradius.sdk.models.AppInformation;
import com.loginradius.sdk.models.Provider;
import com.loginradius.sdk.models.lrAccessToken;
import com.loginradius.sdk.util.AsyncHandler;

import java.util.UUID;

/**
 * Plain stand-in for the LoginRadius SDK's login manager (a sign-in service is not rebuilt; no
 * social network is reached). The app configuration of a client id lists the providers the app's
 * sign-in buttons offer (facebook, google, twitter); a login with one of them answers a new token
 * "<provider>-<random id>" for it. Both answer on the main thread; an empty client id or an unknown
 * provider fails.
 */
public class lrLoginManager {

    private static final String[] PROVIDER_NAMES = {"facebook", "google", "twitter"};

    public static boolean nativeLogin = true;

    private static final Handler _handler = new Handler(Looper.getMainLooper());

    public static void getAppConfiguration(final String clientId, final AsyncHandler<AppInformation> handler) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (clientId == null || clientId.length() == 0) {
                    handler.onFailure(new IllegalArgumentException("No client id"), "invalid_client_id");
                    return;
                }
                AppInformation appInformation = new AppInformation();
                appInformation.Providers = new Provider[PROVIDER_NAMES.length];
                for (int i = 0; i < PROVIDER_NAMES.length; i++) {
                    appInformation.Providers[i] = new Provider(PROVIDER_NAMES[i]);
                }
                handler.onSuccess(appInformation);
            }
        });
    }

    public static void performLogin(Activity activity, final Provider provider, final AsyncHandler<lrAccessToken> handler) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (provider == null) {
                    handler.onFailure(new IllegalArgumentException("Unknown provider"), "invalid_provider");
                    return;
                }
                lrAccessToken token = new lrAccessToken();
                token.provider = provider.Name;
                token.access_token = provider.Name + "-" + UUID.randomUUID();
                handler.onSuccess(token);
            }
        });
    }
}
