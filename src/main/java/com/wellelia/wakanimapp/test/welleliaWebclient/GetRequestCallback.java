/*
 * Wraps the callback of an authenticated GET from getAuthenticatedWithCheck, where path holds the
 * full url. OK goes to the caller. A 401 passes this object to RefreshRetryCallback through
 * refreshToken. Other failures go straight to the caller.
 */
package com.wellelia.wakanimapp.test.welleliaWebclient;

import android.os.Bundle;
import android.util.Log;

import com.wellelia.wakanimapp.test.WelleliaAndroidApplication;

class GetRequestCallback implements WebClientCallback {
    WelleliaWebClient client;
    WebClientCallback callback;
    String path;

    GetRequestCallback(WelleliaWebClient webClient, WebClientCallback webClientCallback, String path) {
        this.client = webClient;
        this.callback = webClientCallback;
        this.path = path;
    }

    @Override
    public void onResult(WelleliaWebClient.ResponseStatus status, String message, String body) {
        if (status == WelleliaWebClient.ResponseStatus.OK) {
            this.callback.onResult(status, message, body);
        } else {
            // On a 401 the caller gets no result here; it comes from the retry, or from the
            // failed refresh.
            if (status == WelleliaWebClient.ResponseStatus.NETWORK_STATUS_CODE_401) {
                this.client.refreshToken(new RefreshRetryCallback(this));
            } else {
                this.callback.onResult(status, message, body);
            }
            // Each non-OK status, 401 included, is logged and reported as a makeGetRequestError
            // event that carries the message.
            Log.d(WelleliaWebClient.logTag, message);
            Bundle bundle = new Bundle();
            bundle.putString("message", message);
            WelleliaAndroidApplication.firebaseAnalytics.logEvent("makeGetRequestError", bundle);
        }
    }
}
