/*
 * Declares a single-method callback whose last argument is the response body already converted
 * into the caller's type T.
 */
package com.wellelia.wakanimapp.test.welleliaWebclient;

/**
 * Like WebClientCallback, but the body arrives already parsed into T.
 */
public interface TypedResponseCallback<T> {
    void onResult(WelleliaWebClient.ResponseStatus status, String message, T result);
}
