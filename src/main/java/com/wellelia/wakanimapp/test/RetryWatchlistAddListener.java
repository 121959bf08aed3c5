/*
 * Retry button of the failed-add dialog. It passes the Action the failed request used back to
 * toggleWatchlist, then closes the dialog.
 */
package com.wellelia.wakanimapp.test;

import android.content.DialogInterface;

/**
 * Resends the watchlist request. It goes through because the callback set actionsEnabled back
 * before the dialog was answered.
 */
class RetryWatchlistAddListener implements DialogInterface.OnClickListener {
    final WatchlistAddCallback callback;

    RetryWatchlistAddListener(WatchlistAddCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.fragment.toggleWatchlist(callback.action);
        dialog.dismiss();
    }
}
