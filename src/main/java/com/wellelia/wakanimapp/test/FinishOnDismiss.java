package com.wellelia.wakanimapp.test;

import android.content.DialogInterface;

/**
 * Used for the restricted-sharing dialog. It dismisses the dialog and finishes hostActivity.
 */
class FinishOnDismiss implements DialogInterface.OnClickListener {
    final VideoInfoListener listener;

    FinishOnDismiss(VideoInfoListener listener) {
      super();
      this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
      listener.hostActivity.finish();
    }
}
