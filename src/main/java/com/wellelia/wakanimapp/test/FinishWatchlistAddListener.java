/*
 * Geo-restriction handler used by WatchlistAddCallback. It dismisses the dialog, then finishes the
 * host activity, reaching the fragment through the callback's field. When the fragment is
 * detached, only the dialog closes.
 */
package com.wellelia.wakanimapp.test;

import android.content.DialogInterface;

/**
 * Closes the whole screen, not only the dialog, after a geo-restricted watchlist response. It
 * finishes only while the fragment is attached.
 */
class FinishWatchlistAddListener implements DialogInterface.OnClickListener {
    final WatchlistAddCallback callback;

    FinishWatchlistAddListener(WatchlistAddCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (callback.fragment.getActivity() != null) {
            callback.fragment.getActivity().finish();
        }
    }
}
