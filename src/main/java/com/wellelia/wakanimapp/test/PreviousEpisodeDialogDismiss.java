package com.wellelia.wakanimapp.test;

import android.content.DialogInterface;

/**
 * Only dismisses the dialog. The click argument is ignored.
 */
class PreviousEpisodeDialogDismiss implements DialogInterface.OnClickListener {

    PreviousEpisodeDialogDismiss(PreviousEpisodeClick click) { }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
    }
}
