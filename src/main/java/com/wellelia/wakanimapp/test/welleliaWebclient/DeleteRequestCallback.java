/*
 * Wraps the callback of a DELETE sent by deleteAuthenticated. A 401 starts one token refresh
 * through DeleteRetryCallback, which re-sends the same url; any other status goes straight to the
 * caller's callback.
 */
package com.wellelia.wakanimapp.test.welleliaWebclient;

class DeleteRequestCallback implements WebClientCallback {
    final WelleliaWebClient client;
    final String url;
    final WebClientCallback callback;

    DeleteRequestCallback(WelleliaWebClient webClient, String deleteUrl, WebClientCallback webClientCallback) {
        this.client = webClient;
        this.url = deleteUrl;
        this.callback = webClientCallback;
    }

    @Override
    public void onResult(WelleliaWebClient.ResponseStatus status, String message, String body) {
        if (status == WelleliaWebClient.ResponseStatus.NETWORK_STATUS_CODE_401) {
            this.client.refreshToken(new DeleteRetryCallback(this));
        } else {
            this.callback.onResult(status, message, body);
        }
    }
}
