package com.wellelia.wakanimapp.test;

import android.content.DialogInterface;

/**
 * Used by the geo-restriction dialog. It closes videoActivity when one is present.
 */
class FinishOnCancel implements DialogInterface.OnClickListener {
    final VideoInfoListener listener;

    FinishOnCancel(VideoInfoListener listener) {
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
