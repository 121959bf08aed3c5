/*
 * Handles the answer to a watchlist add for ShowDetailsFragment. BAD_REQUEST shows nothing.
 * Geo-restriction opens a dialog whose button closes the screen. Any other failure opens a
 * retry-or-dismiss dialog wired to RetryWatchlistAddListener. Every path that reaches the end
 * re-enables actions and redraws the Action, and the listeners read fragment and action from this
 * object.
 */
package com.wellelia.wakanimapp.test;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.leanback.widget.Action;

import app.dialogs.DialogHelper;

import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;
import com.wellelia.wakanimapp.test.welleliaWebclient.WebClientCallback;

/**
 * Watchlist response for the add request. It flips inWatchlist only on OK; on any other status the
 * old state stays and the label is redrawn unchanged.
 */
class WatchlistAddCallback
        implements WebClientCallback {
    /**
     * Read by the retry and finish listeners to reach the screen.
     */
    final ShowDetailsFragment fragment;
    /**
     * The watchlist Action that is redrawn here and sent again on retry.
     */
    final Action action;

    WatchlistAddCallback(ShowDetailsFragment fragment,
                         Action action) {
        this.fragment = fragment;
        this.action = action;
    }

    @Override
    public void onResult(WelleliaWebClient.ResponseStatus status, String error, String output) {
        // Returning here skips the reset below, so actionsEnabled stays false.
        if (fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
            return;
        }
        if (status == WelleliaWebClient.ResponseStatus.OK) {
            // Example: inWatchlist false before the add plus an OK answer leaves it true.
            fragment.inWatchlist = !fragment.inWatchlist;
        } else if (status != WelleliaWebClient.ResponseStatus.NETWORK_BAD_REQUEST) {
            if (status == WelleliaWebClient.ResponseStatus.NETWORK_IS_GEORESTRICTED) {
                // Activity finished ?
                if (fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
                    return;
                }
                AlertDialog.Builder builder = DialogHelper.createGeoRestrictedDialog(fragment.getActivity(), new FinishWatchlistAddListener(this));
                builder.show();
            } else {
                // Activity finished ?
                if (fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
                    return;
                }
                AlertDialog.Builder builder = DialogHelper.createRequestFailedDialog(fragment.getActivity(), new RetryWatchlistAddListener(this),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
            }
        }
        // Runs after any dialog is shown, so a retry from that dialog finds actionsEnabled true.
        fragment.actionsEnabled = true;
        // Called on every path that gets this far, BAD_REQUEST included.
        fragment.updateWatchlistAction(action);
    }
}
