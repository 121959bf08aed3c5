/*
 * Exit button of the playlist request-failed dialog from PlaylistFetchCallback, paired with
 * RetryPlaylistListener; it dismisses the dialog and finishes the hosting activity, skipping the
 * finish when the fragment has no activity.
 */
package app.browse;

import android.content.DialogInterface;

class ExitPlaylistListener implements DialogInterface.OnClickListener {
    final PlaylistFetchCallback fetchCallback;

    ExitPlaylistListener(PlaylistFetchCallback fetchCallback) {
        this.fetchCallback = fetchCallback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // close dialog
        dialog.dismiss();

        // exit app
        if (fetchCallback.homeFragment.getActivity() != null) {
            fetchCallback.homeFragment.getActivity().finish();
        }
    }
}
