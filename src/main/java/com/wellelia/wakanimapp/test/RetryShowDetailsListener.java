/*
 * Retry button handler: it starts a new loadShowDetails with the first request's completion, which
 * sends a fresh request with a new ShowDetailsCallback, and then dismisses the dialog.
 */
package com.wellelia.wakanimapp.test;

import android.content.DialogInterface;

class RetryShowDetailsListener implements DialogInterface.OnClickListener {
    final ShowDetailsCallback callback;

    RetryShowDetailsListener(ShowDetailsCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.fragment.loadShowDetails(callback.completion);
        dialog.dismiss();
    }
}
