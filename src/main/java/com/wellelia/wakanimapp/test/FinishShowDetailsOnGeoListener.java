/*
 * Button handler for the geo-restricted dialog that ShowDetailsCallback shows. It dismisses the
 * dialog, then finishes the fragment's host activity when one is still attached, which closes the
 * details screen.
 */
package com.wellelia.wakanimapp.test;

import android.content.DialogInterface;

class FinishShowDetailsOnGeoListener implements DialogInterface.OnClickListener {
    final ShowDetailsCallback callback;

    FinishShowDetailsOnGeoListener(ShowDetailsCallback callback) {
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
