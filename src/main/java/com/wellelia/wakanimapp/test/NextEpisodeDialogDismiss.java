package com.wellelia.wakanimapp.test;

import android.content.DialogInterface;

/**
 * Only dismisses the dialog. The click argument is ignored.
 */
class NextEpisodeDialogDismiss implements DialogInterface.OnClickListener {
    NextEpisodeDialogDismiss(NextEpisodeClick click) { }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
    }
}
