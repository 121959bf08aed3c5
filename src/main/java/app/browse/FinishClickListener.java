/*
 * Button handler for the geo-restricted dialog: dismisses it, then finishes the activity of the
 * callback's fragment if it is still attached.
 */
package app.browse;

import android.content.DialogInterface;

/* package */ class FinishClickListener implements DialogInterface.OnClickListener {
    final EpisodeLoadCallback callback;

    FinishClickListener(EpisodeLoadCallback callback) {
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
