/*
 * Negative button of DetailLoadCallback's failed-request dialog: it dismisses the dialog and
 * finishes the callback's activity, closing the details screen.
 */
package com.wellelia.wakanimapp.test;

import android.app.Activity;
import android.content.DialogInterface;

class FinishClickListener implements DialogInterface.OnClickListener {
    final DetailLoadCallback callback;

    FinishClickListener(DetailLoadCallback detailLoadCallback) {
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
