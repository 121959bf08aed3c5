/*
 * Retry button of the playlist failure dialog: reissues the playlist request with the same
 * delegate callback, so the retry is handled like the failed request, then dismisses the dialog.
 */
package app.browse;

import android.content.DialogInterface;

class RetryPlaylistListener implements DialogInterface.OnClickListener {
    final PlaylistFetchCallback fetchCallback;
    RetryPlaylistListener(PlaylistFetchCallback fetchCallback) {
        this.fetchCallback = fetchCallback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // reload data
        fetchCallback.homeFragment.fetchPlaylistsWithCallback(fetchCallback.playlistCallback);

        // Close dialog
        dialog.dismiss();
    }
}
