/*
 * Receives the playlists answer for a show and passes it, together with the seasons it was given,
 * to DetailFragment.updateRows, then completes the caller's callback. On success the JSON content
 * is parsed into CuratedPlaylist entries. A parse error is reported to Crashlytics unless that is
 * disabled, and it leaves the list empty. A geo-restriction shows a dialog that closes the
 * activity, and other failures except a bad request show a retry-or-close dialog. On every failure
 * the rows are still updated with no playlists, so the season rows appear anyway.
 */
package com.wellelia.wakanimapp.test;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.wellelia.wakanimapp.common.models.CatalogueSeason;
import com.wellelia.wakanimapp.common.models.CuratedPlaylist;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;
import com.wellelia.wakanimapp.test.welleliaWebclient.WebClientCallback;

import app.browse.Flags;
import app.dialogs.DialogHelper;
import callbacks.CompletionCallback;

import java.util.ArrayList;
import java.util.Arrays;

class PlaylistsCallback implements WebClientCallback {
    final DetailFragment fragment;
    /**
     * The seasons handed on to updateRows, which prunes empty seasons from this very list; a retry
     * passes the same list again.
     */
    final ArrayList seasons;
    final int showId;
    final CompletionCallback completionCallback;

    PlaylistsCallback(DetailFragment detailFragment, int idShow, ArrayList<CatalogueSeason> catalogueSeasonArrayList, CompletionCallback completionCallback) {
        fragment = detailFragment;
        showId = idShow;
        seasons = catalogueSeasonArrayList;
        this.completionCallback = completionCallback;
    }

    /**
     * Retry repeats loadPlaylists with the same show id, seasons and completion callback.
     */
    static class RetryClickListener implements DialogInterface.OnClickListener {

        final PlaylistsCallback callback;

        RetryClickListener(PlaylistsCallback playlistsCallback) {
            callback = playlistsCallback;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            callback.fragment.loadPlaylists(callback.showId, callback.seasons, callback.completionCallback);
            dialogInterface.dismiss();
        }
    }

    /**
     * Negative button of the failure dialog; it closes the dialog and then the host activity.
     */
    static class FinishActivityClickListener implements DialogInterface.OnClickListener {

        final PlaylistsCallback callback;

        FinishActivityClickListener(PlaylistsCallback playlistsCallback) {
            callback = playlistsCallback;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
            if (callback.fragment.getActivity() != null)
                callback.fragment.getActivity().finish();
        }
    }

    static class FinishOnGeoBlockClickListener implements DialogInterface.OnClickListener {

        final PlaylistsCallback callback;

        FinishOnGeoBlockClickListener(PlaylistsCallback playlistsCallback) {
            callback = playlistsCallback;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {

            dialogInterface.dismiss();

            if (callback.fragment.getActivity() != null)
                callback.fragment.getActivity().finish();
        }
    }

    @Override
    public void onResult(WelleliaWebClient.ResponseStatus status, String message, String content) {
        AlertDialog.Builder builder;
        CuratedPlaylist[] newPlaylists;

        ArrayList<CuratedPlaylist> curatedPlaylists = new ArrayList<>();

        // When the activity is gone, no rows are updated and completionCallback is not called.
        if (fragment.getActivity() == null || fragment.getActivity().isFinishing())
            return;

        if (status != WelleliaWebClient.ResponseStatus.OK) {
            if (status != WelleliaWebClient.ResponseStatus.NETWORK_BAD_REQUEST) {
                if (status != WelleliaWebClient.ResponseStatus.NETWORK_IS_GEORESTRICTED) {
                    if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                        builder = DialogHelper.createRequestFailedDialog(fragment.getActivity(), new RetryClickListener(this), new FinishActivityClickListener(this));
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

            try {
                // The content is parsed as a JSON array of playlists; any exception leaves
                // curatedPlaylists empty.
                newPlaylists = fragment.webClient.gson.fromJson(content.toString(), CuratedPlaylist[].class);
                curatedPlaylists = new ArrayList<>(Arrays.asList(newPlaylists));
            } catch (Exception exception) {
                if (Flags.DISABLE_CRASH_REPORTING == false)
                    FirebaseCrashlytics.getInstance().recordException(exception);
            }
        }

        // This also runs after a failure, once any dialog is shown, with curatedPlaylists still
        // empty.
        fragment.updateRows(seasons, curatedPlaylists);
        completionCallback.onComplete();
    }
}
