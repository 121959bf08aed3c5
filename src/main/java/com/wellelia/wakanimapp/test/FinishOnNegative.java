package com.wellelia.wakanimapp.test;

import android.content.DialogInterface;

/**
 * Negative button of the request-failed dialog. It closes videoActivity when one is present.
 */
class FinishOnNegative implements DialogInterface.OnClickListener {
    final VideoInfoListener listener;

    FinishOnNegative(VideoInfoListener listener) {
      super();
      this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
      if (listener.videoActivity != null) {
        listener.videoActivity.finish();
      }
    }
}
