package com.wellelia.wakanimapp.test;

import android.util.Log;
import android.view.View;

import com.wellelia.wakanimapp.common.models.SmallEpisodeViewModel;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;
import com.wellelia.wakanimapp.test.welleliaWebclient.WebClientCallback;

/**
 * Stores the parsed next episode and shows or hides nextButton to match.
 */
class NextEpisodeListener implements WebClientCallback {
    final VideoInfoListener listener;

    NextEpisodeListener(VideoInfoListener listener) {
      this.listener = listener;
    }

    @Override
    public void onResult(WelleliaWebClient.ResponseStatus responseStatus, String error, String json) {
      // Failures only log. nextEpisode and the button keep their previous state.
      if (responseStatus != WelleliaWebClient.ResponseStatus.OK) {
        Log.d("PlayerActivity", "getNextEpisode failed : " + error);
      } else {
        Log.d("PlayerActivity", "getNextEpisode succeed.");
        try {
          listener.videoActivity.nextEpisode = listener.videoActivity.webClient.gson.fromJson(json.toString(),
              SmallEpisodeViewModel.class);
          // A null parse result hides the button. A null nextButton is skipped in both cases.
          if (listener.videoActivity.nextEpisode != null) {
            if (listener.videoActivity.nextButton != null) {
              listener.videoActivity.nextButton.setVisibility(View.VISIBLE);
              // NextEpisodeClick reads nextEpisode at click time, not the value parsed here.
              listener.videoActivity.nextButton.setOnClickListener(new NextEpisodeClick(this));
            }
          } else {
            if (listener.videoActivity.nextButton != null) {
              listener.videoActivity.nextButton.setVisibility(View.GONE);
            }
          }
        } catch (Exception ex) {
          if (ex.getLocalizedMessage() != null) {
            Log.e("PlayerActivity", ex.getLocalizedMessage());
          }
        }
      }
    }
}
