/*
 * After a DELETE's 401, this takes the refresh result. On OK it re-sends the url with the new
 * static accessToken and passes the caller's own callback, so no second refresh follows. A failed
 * refresh goes to the caller.
 */
package com.wellelia.wakanimapp.test.welleliaWebclient;

class DeleteRetryCallback implements WebClientCallback {
    final DeleteRequestCallback request;

    DeleteRetryCallback(DeleteRequestCallback deleteRequestCallback) {
        this.request = deleteRequestCallback;
    }

    @Override
    public void onResult(WelleliaWebClient.ResponseStatus status, String message, String body) {
        if (status == WelleliaWebClient.ResponseStatus.OK) {
            this.request.client.deleteWithToken(this.request.url, WelleliaWebClient.accessToken, this.request.callback);
            return;
        }
        this.request.callback.onResult(status, message, body);
    }
}
