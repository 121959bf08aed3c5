/*
 * Keeps a bearer POST's url, content type and body from postWithToken. A 401 can then be answered
 * by one refresh and an identical re-send through PostRetryCallback; other statuses go straight to
 * the caller.
 */
package com.wellelia.wakanimapp.test.welleliaWebclient;

class PostRequestCallback implements WebClientCallback {
    final WelleliaWebClient client;
    final String url;
    final String contentType;
    final String body;
    final WebClientCallback callback;

    PostRequestCallback(WelleliaWebClient webClient, String postUrl, String postContentType, String postBody, WebClientCallback webClientCallback) {
        this.client = webClient;
        this.url = postUrl;
        this.contentType = postContentType;
        this.body = postBody;
        this.callback = webClientCallback;
    }

    @Override
    public void onResult(WelleliaWebClient.ResponseStatus status, String message, String body) {
        if (status == WelleliaWebClient.ResponseStatus.NETWORK_STATUS_CODE_401) {
            this.client.refreshToken(new PostRetryCallback(this));
        } else {
            // Here body is the response parameter, which hides the request-body field of the same
            // name.
            this.callback.onResult(status, message, body);
        }
    }
}
