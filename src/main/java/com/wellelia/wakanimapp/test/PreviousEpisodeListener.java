package com.wellelia.wakanimapp.test;

import android.util.Log;
import android.view.View;

import com.wellelia.wakanimapp.common.models.SmallEpisodeViewModel;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;
import com.wellelia.wakanimapp.test.welleliaWebclient.WebClientCallback;

/**
 * Stores the getPreviousEpisode result in previousEpisode and shows or hides prevButton to match.
 */
class PreviousEpisodeListener implements WebClientCallback {
    final VideoInfoListener listener;

    PreviousEpisodeListener(VideoInfoListener listener) {
      this.listener = listener;
    }

    @Override
    public void onResult(WelleliaWebClient.ResponseStatus responseStatus, String error, String json) {
      // Failures only log. previousEpisode and the button keep their previous state.
      if (responseStatus != WelleliaWebClient.ResponseStatus.OK) {
        Log.d("PlayerActivity", "getPreviousEpisode failed : " + error);
      } else {
        Log.d("PlayerActivity", "getPreviousEpisode succeed.");
        try {
          listener.videoActivity.previousEpisode = listener.videoActivity.webClient.gson
              .fromJson(json.toString(), SmallEpisodeViewModel.class);
          // A null parse result hides the button. A null prevButton is skipped in both cases.
          if (listener.videoActivity.previousEpisode != null) {
            if (listener.videoActivity.prevButton != null) {
              listener.videoActivity.prevButton.setVisibility(View.VISIBLE);
              // PreviousEpisodeClick reads previousEpisode at click time, not the value parsed
              // here.
              listener.videoActivity.prevButton.setOnClickListener(new PreviousEpisodeClick(this));
            }
          } else {
            if (listener.videoActivity.prevButton != null) {
              listener.videoActivity.prevButton.setVisibility(View.GONE);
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
