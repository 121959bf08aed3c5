/*
 * Applies one parsed pin-status result on the UI thread. An Activated state closes the
 * quick-connect dialog, stops both loops and logs in with the returned auth token, sending the
 * result to handleLoginResult as a non-registration login. Any other state schedules the next
 * check, and a null result closes the dialog.
 */
package com.wellelia.wakanimapp.test;

import android.app.ProgressDialog;

import com.wellelia.androidtv.R;
import com.wellelia.wakanimapp.common.models.DevicePinValidation;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;
import com.wellelia.wakanimapp.test.welleliaWebclient.WebClientCallback;

class PinStateRunnable implements Runnable {
    final PinCheckCallback pinCheck;
    final DevicePinValidation validation;

    PinStateRunnable(PinCheckCallback check, DevicePinValidation validation)
    {
        this.pinCheck = check;
        this.validation = validation;
    }

    /**
     * false means a failed pin login offers a retry through performLogin, which validates the form
     * fields.
     */
    private void handlePinLoginResult(WelleliaWebClient.ResponseStatus status, String error,String json){
        pinCheck.formFragment.handleLoginResult(status,error,json,false);
    }

    @Override
    public void run() {
        if (validation != null) {
            // Copies the state into the fragment's current pin, which requestQuickConnectPin must
            // have set. The state is then compared with the enum ordinal, so the server's numbers
            // must follow PinValidationState's declaration order.
            pinCheck.formFragment.pinValidation.setState(validation.getState());

            //HANDLE DIFFERENT PIN STATE (CODE)
            if(validation.getState().intValue() == DevicePinValidation.PinValidationState.Activated.ordinal()){
                //PIN CODE VALIDATION SUCCEEDED
                //CLOSE QR CODE DIALOG
                if(pinCheck.formFragment.quickConnectDialog != null && pinCheck.formFragment.quickConnectDialog.isShowing()){
                    pinCheck.formFragment.quickConnectDialog.dismiss();
                }

                //PERFORM LOGIN WITH VALID TOKEN
                pinCheck.formFragment.progressDialog = new ProgressDialog(pinCheck.formFragment.getActivity());
                // Replaces the fragment's progress dialog reference; the login result path
                // dismisses it later.
                pinCheck.formFragment.progressDialog.setIndeterminate(true);
                pinCheck.formFragment.progressDialog.setMessage(pinCheck.formFragment.getResources().getString(R.string.auth_login));
                pinCheck.formFragment.progressDialog.show();

                //STOP PIN CHECK TIMER
                pinCheck.formFragment.stopTimer();
                // Both loops stop before the login starts, so no countdown tick requests a new pin
                // meanwhile.
                pinCheck.formFragment.stopPinPolling();

                WebClientCallback callback = (status,error,json) -> handlePinLoginResult(status,error,json);
                pinCheck.formFragment.webClient.loginWithPin(validation.getAuthToken(),callback);

            } else{
                //PIN NOT ACTIVATED YET
                //RETRY CHECK PIN CODE
                pinCheck.formFragment.schedulePinPolling(pinCheck.pin);
            }
        }
        else {
            // A null result stops both loops and closes the dialog, whose dismiss listener also
            // hides the code area.
            if(pinCheck.formFragment.quickConnectDialog != null && pinCheck.formFragment.quickConnectDialog.isShowing()){
                pinCheck.formFragment.stopTimer();
                pinCheck.formFragment.stopPinPolling();

                pinCheck.formFragment.quickConnectDialog.dismiss();
            }
        }
    }
}
