/*
 * Handles the server's answer to a delete-from-watchlist request sent by
 * DetailFragment.toggleWatchlist, mirroring the add path. A success flips watchlisted back. A
 * geo-restriction shows a dialog that closes the host activity, and failures other than a bad
 * request offer a retry that toggles again. In every case that passes the activity check, actions
 * are re-enabled and the watchlist label is redrawn.
 */
package com.wellelia.wakanimapp.test;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.leanback.widget.Action;

import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;
import com.wellelia.wakanimapp.test.welleliaWebclient.WebClientCallback;

import app.dialogs.DialogHelper;

class RemoveFromWatchlistCallback implements WebClientCallback {
    final DetailFragment fragment;
    final Action action;

    RemoveFromWatchlistCallback(DetailFragment detailFragment, Action action) {
        fragment = detailFragment;
        this.action = action;
    }

    /**
     * Retry calls toggleWatchlist, which sends a delete again because watchlisted is unchanged
     * after a failure. The call is accepted because actionsEnabled was reset right after the
     * dialog opened.
     */
    static class RetryToggleClickListener implements DialogInterface.OnClickListener {

        final RemoveFromWatchlistCallback callback;

        RetryToggleClickListener(RemoveFromWatchlistCallback removeFromWatchlistCallback) {
            callback = removeFromWatchlistCallback;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            callback.fragment.toggleWatchlist(callback.action);
            dialogInterface.dismiss();
        }
    }

    static class FinishOnGeoBlockClickListener implements DialogInterface.OnClickListener {

        final RemoveFromWatchlistCallback callback;

        FinishOnGeoBlockClickListener(RemoveFromWatchlistCallback removeFromWatchlistCallback) {
            callback = removeFromWatchlistCallback;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();

            if (callback.fragment.getActivity() != null)
                callback.fragment.getActivity().finish();
        }
    }

    @Override
    public void onResult(WelleliaWebClient.ResponseStatus status, String url, String content) {
        AlertDialog.Builder builder;

        // Without a live activity nothing below runs, including the unlock, so actionsEnabled
        // remains false.
        if (fragment.getActivity() == null || fragment.getActivity().isFinishing())
            return;

        if (status != WelleliaWebClient.ResponseStatus.OK) {
            if (status != WelleliaWebClient.ResponseStatus.NETWORK_BAD_REQUEST) {
                if (status != WelleliaWebClient.ResponseStatus.NETWORK_IS_GEORESTRICTED) {
                    if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                        // The cancel button only closes the dialog; the details screen stays open.
                        builder = DialogHelper.createRequestFailedDialog(fragment.getActivity(), new RetryToggleClickListener(this), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        builder.show();
                    }
                } else {

                    if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                        builder = DialogHelper.createGeoRestrictedDialog(fragment.getActivity(), new FinishOnGeoBlockClickListener(this));
                        builder.show();
                    }
                }
            }
        }
        else {
            // A delete is only sent while watchlisted is true, so the flip lands on false.
            fragment.watchlisted = !fragment.watchlisted;
        }

        // Bad requests also end here, leaving the state and label as they were while allowing
        // further clicks.
        fragment.actionsEnabled = true;
        fragment.refreshWatchlistAction(action);
    }
}
