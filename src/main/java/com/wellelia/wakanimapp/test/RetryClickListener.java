/*
 * Retry button of DetailLoadCallback's failed-request dialog: it asks the callback's activity to
 * fetch the show again with the same completion, then dismisses the dialog.
 */
package com.wellelia.wakanimapp.test;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {
    final DetailLoadCallback callback;
    RetryClickListener(DetailLoadCallback detailLoadCallback) {
        this.callback = detailLoadCallback;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.callback.activity.fetchShowDetails(this.callback.completion);
        dialog.dismiss();
    }
}
