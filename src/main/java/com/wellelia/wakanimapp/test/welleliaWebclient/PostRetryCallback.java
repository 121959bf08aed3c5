/*
 * After a POST's 401, an OK refresh re-posts the stored url, content type and body with the new
 * static accessToken. The caller's own callback receives that result, so no second refresh
 * follows. A failed refresh goes to the caller.
 */
package com.wellelia.wakanimapp.test.welleliaWebclient;

class PostRetryCallback implements WebClientCallback {
    final PostRequestCallback request;

    PostRetryCallback(PostRequestCallback postRequestCallback) {
        this.request = postRequestCallback;
    }

    @Override
    public void onResult(WelleliaWebClient.ResponseStatus status, String message, String body) {
        if (status == WelleliaWebClient.ResponseStatus.OK) {
            this.request.client.postBearer(this.request.url, this.request.contentType, this.request.body, WelleliaWebClient.accessToken, this.request.callback);
            return;
        }
        this.request.callback.onResult(status, message, body);
    }
}
