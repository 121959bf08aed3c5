package com.wellelia.wakanimapp.test;

import android.view.View;

import com.wellelia.androidtv.R;

import app.dialogs.DialogHelper;
import app.subscription.RegistrationUtils;

/**
 * Loads nextEpisode. A non-SVOD, non-premium viewer first gets a subscribe dialog when that
 * episode is SVOD-only.
 */
class NextEpisodeClick implements View.OnClickListener {
    final NextEpisodeListener owner;

    NextEpisodeClick(NextEpisodeListener owner) {
      super();
      this.owner = owner;
    }

    @Override
    public void onClick(View v) {
      // If we're not watching SVOD, maybe next episode is not available. Display dialog.
      if ((owner.listener.videoActivity.user == null || !owner.listener.videoActivity.user.isAccountValidSVOD()) && !owner.listener.premium) {
        // The dialog appears only when the episode has SVOD and no free version. Free episodes
        // load directly.
        if (!owner.listener.videoActivity.nextEpisode.isHaveFree() && owner.listener.videoActivity.nextEpisode.isHaveSVOD()) {
          DialogHelper.createCustomDialog(owner.listener.videoActivity,
              owner.listener.videoActivity.getString(R.string.free_title_plan),
              RegistrationUtils.isRegistrationAllowed() ? owner.listener.videoActivity.self.getString(R.string.svod_only_text_dialog) : owner.listener.videoActivity.self.getString(R.string.svod_only_text_dialog_nosubinfo),
              RegistrationUtils.isRegistrationAllowed() ? owner.listener.videoActivity.self.getString(R.string.sub_plan_cta_no_trial) : "",
              new NextEpisodeDialogConfirm(this),
              new NextEpisodeDialogDismiss(this)).show();
          // Returning here leaves the current episode playing.
          return;
        }
      }
      owner.listener.videoActivity.nextEpisodeLayout.setVisibility(View.GONE);
      // Duration is scaled by 1000, so 1440 becomes 1440000. Position 0 with resetPosition true
      // always starts from the beginning. isAlreadyBought is passed as premium.
      owner.listener.videoActivity.loadEpisode(owner.listener.videoActivity.nextEpisode.getEpisodeId(),
          owner.listener.videoActivity.nextEpisode.getDuration() * 1000, 0, owner.listener.videoActivity.nextEpisode.isAlreadyBought(), true);
      // Timer and stats counters restart for the new episode. Unlike the previous-episode path,
      // nextEpisodeShown is cleared too.
      owner.listener.videoActivity.timerEnabled = false; // next ep
      owner.listener.videoActivity.statsTickCount = 0;
      owner.listener.videoActivity.nextEpisodeShown = false;
    }
}
