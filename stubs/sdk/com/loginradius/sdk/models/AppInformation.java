package com.loginradius.sdk.models;

/**
 * Plain stand-in for the LoginRadius SDK's app configuration (a sign-in service is not rebuilt):
 * the providers the app may sign in with.
 */
public class AppInformation {

    public Provider[] Providers;
}
