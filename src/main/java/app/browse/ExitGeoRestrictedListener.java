/*
 * Handles the only button of the geo-restriction dialog shown by PlaylistFetchCallback: it
 * dismisses the dialog, then finishes the home fragment's activity if the fragment is still
 * attached.
 */
package app.browse;

import android.content.DialogInterface;

class ExitGeoRestrictedListener implements DialogInterface.OnClickListener {
    final PlaylistFetchCallback fetchCallback;

    ExitGeoRestrictedListener(PlaylistFetchCallback fetchCallback) {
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
