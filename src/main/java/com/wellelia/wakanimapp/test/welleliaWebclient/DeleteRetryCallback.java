package com.wellelia.wakanimapp.test.welleliaWebclient;

/**
 * Repeats the DELETE after a successful refresh; otherwise it passes the refresh result to the
 * caller.
 */
class DeleteRetryCallback implements WebClientCallback {
    final DeleteRequestCallback outer;

    DeleteRetryCallback(DeleteRequestCallback deleteRequestCallback) {
        this.outer = deleteRequestCallback;
    }

    @Override
    public void onResult(WelleliaWebClient.ResponseStatus status, String message, String body) {
        if (status == WelleliaWebClient.ResponseStatus.OK) {
            DeleteRequestCallback deleteRequestCallback = this.outer;
            // The static access token here is the one saveTokens just replaced.
            deleteRequestCallback.client.deleteWithToken(deleteRequestCallback.url, WelleliaWebClient.accessToken, this.outer.callback);
            return;
        }
        this.outer.callback.onResult(status, message, body);
    }
}
