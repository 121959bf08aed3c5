package com.wellelia.wakanimapp.test.welleliaWebclient;

/**
 * Repeats the POST with the refreshed token, or passes the refresh failure to the caller.
 */
class PostRetryCallback implements WebClientCallback {
    final PostRequestCallback outer;

    PostRetryCallback(PostRequestCallback postRequestCallback) {
        this.outer = postRequestCallback;
    }

    @Override
    public void onResult(WelleliaWebClient.ResponseStatus status, String message, String body) {
        if (status == WelleliaWebClient.ResponseStatus.OK) {
            PostRequestCallback postRequestCallback = this.outer;
            // The retry uses the caller's callback, so at most one refresh happens per request.
            postRequestCallback.client.postBearer(postRequestCallback.url, postRequestCallback.contentType, postRequestCallback.body, WelleliaWebClient.accessToken, this.outer.callback);
            return;
        }
        this.outer.callback.onResult(status, message, body);
    }
}
