package com.loginradius.sdk.models;

/**
 * Plain stand-in for the LoginRadius SDK's access token (a sign-in service is not rebuilt): the
 * token a sign-in answered, with the provider it came from.
 */
public class lrAccessToken {

    public String access_token;

    public String provider;
}
