package com.wellelia.wakanimapp.test;

import android.widget.Toast;

import com.wellelia.androidtv.R;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;
import com.wellelia.wakanimapp.test.welleliaWebclient.WebClientCallback;

/**
 * Result of the subscription reactivation. OK reloads with the original arguments; any other
 * status shows a long toast.
 */
class RetryOnForbidden implements WebClientCallback {
    final VideoInfoListener listener;

    RetryOnForbidden(VideoInfoListener listener) {
      super();
      this.listener = listener;
    }

    @Override
    public void onResult(WelleliaWebClient.ResponseStatus responseStatus, String error, String json) {
      // Nothing happens once the activity is gone, finishing, or not started.
      if (listener.videoActivity == null || listener.videoActivity.isFinishing() || !VideoActivity.isActivityStarted) {
        return;
      }
      if (responseStatus != WelleliaWebClient.ResponseStatus.OK) {
          if (listener.videoActivity.getApplicationContext() != null) {
            Toast.makeText(listener.videoActivity.getApplicationContext(), R.string.dialog_request_fail_desc, Toast.LENGTH_LONG).show();
          }
      } else {
          listener.videoActivity.loadEpisode(listener.episodeId, listener.durationMs, listener.savedPosition, listener.premium, listener.resetPosition);
      }
    }
}
