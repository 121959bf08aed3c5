package com.wellelia.wakanimapp.test;

import android.content.DialogInterface;

import app.dialogs.Analytics;

/**
 * Subscribe button of the SVOD-only dialog. It logs the click and opens the plan chooser unless
 * the activity is finishing.
 */
class PreviousEpisodeDialogConfirm implements DialogInterface.OnClickListener {
    final PreviousEpisodeClick click;

    PreviousEpisodeDialogConfirm(PreviousEpisodeClick click) {
      super();
      this.click = click;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      if (!click.owner.listener.videoActivity.isFinishing()) {
        Analytics.logSubscribeButtonClick("player");
        WelleliaActivity.openChoosePlan(click.owner.listener.videoActivity);
      }
    }
}
