/*
 * Retry button for a failed profile fetch: dismisses the dialog and calls fetchUserProfile again
 * with the same fromRegistration flag, without repeating the login.
 */
package com.wellelia.wakanimapp.test;

import android.content.DialogInterface;

class RetryLoginListener implements DialogInterface.OnClickListener {
    final LoginResultCallback loginResultCallback;

    RetryLoginListener(LoginResultCallback callback)
    {
        this.loginResultCallback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        loginResultCallback.formFragment.fetchUserProfile(loginResultCallback.fromRegistration);
    }
}
