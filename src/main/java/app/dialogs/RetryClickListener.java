package app.dialogs;

import android.content.DialogInterface;

/**
 * Reruns initializeSession with the original objects, posting a fresh request unless live support was
 * enabled meanwhile.
 */
class RetryClickListener implements DialogInterface.OnClickListener {
    final SupportSessionCallback callback;

    RetryClickListener(SupportSessionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DialogHelper
            .initializeSession(callback.application,
                               callback.activity,
                               callback.client);
        dialog.dismiss();
    }

}
