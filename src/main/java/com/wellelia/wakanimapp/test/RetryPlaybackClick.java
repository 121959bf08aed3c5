package com.wellelia.wakanimapp.test;

import android.content.DialogInterface;

/**
 * Retries the failed request with the same arguments. The reload starts before the dialog is
 * dismissed.
 */
class RetryPlaybackClick implements DialogInterface.OnClickListener {
    final VideoInfoListener listener;

    RetryPlaybackClick(VideoInfoListener listener) {
      super();
      this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      listener.videoActivity.loadEpisode(listener.episodeId, listener.durationMs, listener.savedPosition, listener.premium, listener.resetPosition);
      dialog.dismiss();
    }
}
