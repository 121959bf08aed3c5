package com.wellelia.wakanimapp.test;

import android.view.View;

import com.wellelia.androidtv.R;

import app.dialogs.DialogHelper;
import app.subscription.RegistrationUtils;

/**
 * Loads previousEpisode. A non-SVOD, non-premium viewer first gets a subscribe dialog when that
 * episode is SVOD-only.
 */
class PreviousEpisodeClick implements View.OnClickListener {
    final PreviousEpisodeListener owner;

    PreviousEpisodeClick(PreviousEpisodeListener owner) {
      super();
      this.owner = owner;
    }

    @Override
    public void onClick(View v) {
      // If we're not watching SVOD, maybe previous episode is not available. Display dialog.
      if ((owner.listener.videoActivity.user == null || !owner.listener.videoActivity.user.isAccountValidSVOD()) && !owner.listener.premium) {
        // The dialog appears only when the episode has SVOD and no free version.
        if (!owner.listener.videoActivity.previousEpisode.isHaveFree() && owner.listener.videoActivity.previousEpisode
            .isHaveSVOD()) {
          DialogHelper.createCustomDialog(owner.listener.videoActivity,
              owner.listener.videoActivity.getString(R.string.free_title_plan),
              RegistrationUtils.isRegistrationAllowed() ? owner.listener.videoActivity.self.getString(R.string.svod_only_text_dialog) : owner.listener.videoActivity.self.getString(R.string.svod_only_text_dialog_nosubinfo),
              RegistrationUtils.isRegistrationAllowed() ? owner.listener.videoActivity.self.getString(R.string.sub_plan_cta_no_trial) : "",
              new PreviousEpisodeDialogConfirm(this),
              new PreviousEpisodeDialogDismiss(this)).show();
          return;
        }
      }
      // Duration is scaled by 1000. Position 0 with resetPosition true starts from the beginning.
      // nextEpisodeLayout and nextEpisodeShown are left unchanged.
      owner.listener.videoActivity.loadEpisode(owner.listener.videoActivity.previousEpisode.getEpisodeId(),
          owner.listener.videoActivity.previousEpisode.getDuration() * 1000, 0, owner.listener.videoActivity.previousEpisode.isAlreadyBought(), true);
      owner.listener.videoActivity.timerEnabled = false; // prev ep
      owner.listener.videoActivity.statsTickCount = 0;
    }
}
