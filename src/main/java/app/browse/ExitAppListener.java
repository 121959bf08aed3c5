/*
 * Handles the exit button of the home-data failure dialog built in HomeDataCallback: it dismisses
 * the dialog and finishes the fragment's activity when one is attached.
 */
package app.browse;

import android.content.DialogInterface;

class ExitAppListener implements DialogInterface.OnClickListener {
    final HomeDataCallback callback;
    ExitAppListener(HomeDataCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // close dialog
        dialog.dismiss();

        // exit app
        if (callback.homeFragment.getActivity() != null) {
            callback.homeFragment.getActivity().finish();
        }
    }
}
