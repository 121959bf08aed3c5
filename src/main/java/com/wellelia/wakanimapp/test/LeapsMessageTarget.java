package com.wellelia.wakanimapp.test;

import android.widget.Button;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.PlayerMessage;
import com.wellelia.wakanimapp.common.models.ParsedLeaps;

/**
 * Fires at a leap's start and rewires the shared leaps button to that leap. A later leap
 * overwrites the text and click handler.
 */
class LeapsMessageTarget implements PlayerMessage.Target {
    final VideoInfoListener listener;
    final ParsedLeaps leaps;

    LeapsMessageTarget(VideoInfoListener listener, ParsedLeaps leaps) {
      super();
      this.listener = listener;
      this.leaps = leaps;
    }

    @Override
    public void handleMessage(int messageType, @Nullable Object payload) {
      final Button leapsButton = listener.videoActivity.playerControls.getLeapsButton();
      leapsButton.setText(ParsedLeaps.getParsedLeapsTypeStrByType(listener.videoActivity, leaps.getType()));
      leapsButton.setOnClickListener(new LeapsButtonClick(this));
      // The controls are shown with a 5000 timeout so the button is visible.
      listener.videoActivity.playerControls.showWithOptions(5000, true, false, true);
    }
}
