package com.loginradius.sdk.util;

/**
 * Plain stand-in for the LoginRadius SDK's callback type (a sign-in service is not rebuilt): gets
 * the result of a stand-in call, or the error with a short error code.
 */
public interface AsyncHandler<T> {

    void onSuccess(T data);

    void onFailure(Throwable error, String errorcode);
}
