/*
 * Declares the single-method callback through which a finished web client request hands its
 * status, message and raw body text to the caller.
 */
package com.wellelia.wakanimapp.test.welleliaWebclient;

/**
 * Receives the result of one request: its status, a message and the response body (null unless
 * the status is OK, except where a method says otherwise).
 */
public interface WebClientCallback {
    void onResult(WelleliaWebClient.ResponseStatus status, String message, String body);
}
