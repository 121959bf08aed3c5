/*
 * Receives each pin-status response of the quick-connect poll and acts only while the fragment's
 * quick-connect dialog is showing. A failed request schedules another check with the same value
 * after 5 s; a successful one is parsed with the web client's Gson and handed to PinStateRunnable
 * on the UI thread.
 */
package com.wellelia.wakanimapp.test;

import com.google.android.exoplayer2.util.Log;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.wellelia.wakanimapp.common.models.DevicePinValidation;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;
import com.wellelia.wakanimapp.test.welleliaWebclient.WebClientCallback;

import app.browse.Flags;

class PinCheckCallback implements WebClientCallback {
        final LoginRegisterFormFragment formFragment;
        /**
         * The value given to checkPinStatus, which the fragment takes from the pin's token; reused
         * for every later check.
         */
        final String pin;

        PinCheckCallback(LoginRegisterFormFragment fragment,String pin)
        {
            this.formFragment = fragment;
            this.pin = pin;
        }

        @Override
        public void onResult(WelleliaWebClient.ResponseStatus status, String error, String json) {
            // A closed dialog drops the response, which ends the poll.
            if(formFragment.quickConnectDialog != null && formFragment.quickConnectDialog.isShowing()) {
                if (status != WelleliaWebClient.ResponseStatus.OK) {
                    //RETRY CHECK PIN CODE
                    formFragment.schedulePinPolling(pin);
                } else {
                    try{
                        Gson gson = formFragment.webClient.gson;
                        DevicePinValidation pinValidation = gson.fromJson(json.toString(), DevicePinValidation.class);

                        if(formFragment.getActivity() != null && !formFragment.getActivity().isFinishing()) {
                            formFragment.getActivity().runOnUiThread(new PinStateRunnable(PinCheckCallback.this,pinValidation));
                        }
                    }
                    catch (Exception crashEx) {
                        // A parse failure is logged and recorded but schedules no further check,
                        // so polling waits for onResume or a new pin to restart it.
                        Log.e("LoginRegisterFormFragment", "An error occured while checking pin code response or login with it.", crashEx);
                        if(!Flags.DISABLE_CRASH_REPORTING ) {
                            FirebaseCrashlytics.getInstance().recordException(crashEx);
                        }
                    }
                }
            }
        }
}
