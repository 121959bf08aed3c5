/*
 * Button handler for DetailLoadCallback's geo-restricted dialog: it dismisses the dialog and
 * finishes the callback's activity, since that dialog offers no retry.
 */
package com.wellelia.wakanimapp.test;

import android.app.Activity;
import android.content.DialogInterface;

class GeoRestrictedClickListener implements DialogInterface.OnClickListener {
    final DetailLoadCallback callback;

    GeoRestrictedClickListener(DetailLoadCallback detailLoadCallback) {
        this.callback = detailLoadCallback;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        Activity act = this.callback.activity;
        if (act != null) {
            act.finish();
        }
    }
}
