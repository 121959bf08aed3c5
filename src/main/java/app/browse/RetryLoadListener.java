/*
 * Retry button of the home-data failure dialog: starts a new load with the failed callback's
 * loadPlaylists flag, which adds a new progress overlay, then dismisses the dialog.
 */
package app.browse;

import android.content.DialogInterface;

class RetryLoadListener implements DialogInterface.OnClickListener {
    final HomeDataCallback callback;
    RetryLoadListener(HomeDataCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // reload data
        callback.homeFragment.fetchData(callback.loadPlaylists);

        // close dialog
        dialog.dismiss();
    }
}
