package com.loginradius.sdk.ui;

/**
 * Plain stand-in for the LoginRadius SDK's Facebook permission names (a sign-in service is not
 * rebuilt).
 */
public enum FB_Permission {
    USER_BASIC_INFO
}
