/*
 * Retry button shown when the profile is missing from the local database: dismisses the dialog and
 * fetches the profile again with the original fromRegistration flag.
 */
package com.wellelia.wakanimapp.test;

import android.content.DialogInterface;

class RetryLoginOnNoUserListener implements DialogInterface.OnClickListener {
    final LoginResultCallback loginResultCallback;

    RetryLoginOnNoUserListener(LoginResultCallback callback)
    {
        this.loginResultCallback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        loginResultCallback.formFragment.fetchUserProfile(loginResultCallback.fromRegistration);
    }
}
