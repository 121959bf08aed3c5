/*
 * Click handler for the geo-restriction dialog shown after a profile fetch: dismisses the dialog,
 * then finishes the form fragment's activity if the fragment is still attached.
 */
package com.wellelia.wakanimapp.test;

import android.content.DialogInterface;

class ExitAppListener implements DialogInterface.OnClickListener {
    final LoginResultCallback loginResultCallback;

    ExitAppListener(LoginResultCallback callback)
    {
        this.loginResultCallback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        if (loginResultCallback.formFragment.getActivity() != null) {
            loginResultCallback.formFragment.getActivity().finish();
        }
    }
}
