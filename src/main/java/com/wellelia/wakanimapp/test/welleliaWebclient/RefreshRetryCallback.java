package com.wellelia.wakanimapp.test.welleliaWebclient;

import android.os.Bundle;
import android.util.Log;

import com.wellelia.wakanimapp.test.WelleliaAndroidApplication;

/**
 * Retries a GET once after a refresh. A failed refresh sends the user to login and passes the
 * refresh result to the caller.
 */
class RefreshRetryCallback implements WebClientCallback {
    final GetRequestCallback request;

    RefreshRetryCallback(GetRequestCallback getRequestCallback) {
        this.request = getRequestCallback;
    }

    @Override
    public void onResult(WelleliaWebClient.ResponseStatus status, String message, String body) {
        if (status == WelleliaWebClient.ResponseStatus.OK) {
            // The retry calls the caller's callback directly, so a second 401 is not refreshed
            // again.
            this.request.client.getWithToken(this.request.path, WelleliaWebClient.accessToken, this.request.callback);
        } else {
            Log.d(WelleliaWebClient.logTag, message);
            Bundle bundle = new Bundle();
            bundle.putString("message", message);
            WelleliaAndroidApplication.firebaseAnalytics.logEvent("getAuthTokenRefreshTokenError", bundle);
            // In a silent client no navigation happens; the caller gets the failure either way.
            this.request.client.startLoginActivityWithBundle();
            this.request.callback.onResult(status, message, body);
        }
    }
}
