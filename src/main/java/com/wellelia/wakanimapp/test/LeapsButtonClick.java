package com.wellelia.wakanimapp.test;

import android.view.View;

/**
 * Jump target is the leap end, scaled by 1000 and rounded, so 95.5 becomes 95500.
 */
class LeapsButtonClick implements View.OnClickListener {
    final LeapsMessageTarget target;

    LeapsButtonClick(LeapsMessageTarget target) {
      super();
      this.target = target;
    }

    @Override
    public void onClick(View v) {
      // jump to the end of the leap
      target.listener.videoActivity.player.seekTo(Math.round(1000 * target.leaps.getEnd()));
      // Hides the controls after the seek.
      target.listener.videoActivity.playerControls.hide();
    }
}
