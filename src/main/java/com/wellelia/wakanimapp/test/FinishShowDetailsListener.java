/*
 * Dismisses the dialog, then finishes the fragment's host activity if one is still attached.
 * ShowDetailsCallback uses it as the finish button of the request-failed dialog.
 */
package com.wellelia.wakanimapp.test;

import android.content.DialogInterface;

class FinishShowDetailsListener implements DialogInterface.OnClickListener {
    final ShowDetailsCallback callback;

    FinishShowDetailsListener(ShowDetailsCallback callback) {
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
