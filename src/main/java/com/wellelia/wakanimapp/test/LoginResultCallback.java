/*
 * Handles the user-profile response that follows every successful authentication and picks the
 * next step. A failure, or a profile missing from the local database, clears the stored token
 * preferences, removes the stored user, dismisses the progress dialog and shows an error dialog
 * whose retry listener calls fetchUserProfile again. With a stored user, a locked account opens
 * the logout dialog, a fresh registration opens the plan choice screen when registration is
 * allowed, and otherwise the home data is loaded. The fromRegistration flag given at construction
 * is kept so retries follow the same path.
 */
package com.wellelia.wakanimapp.test;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.wellelia.androidtv.R;
import com.wellelia.wakanimapp.common.models.User;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;
import com.wellelia.wakanimapp.test.welleliaWebclient.WebClientCallback;

import app.browse.ChoosePlanFragment;
import app.database.WelleliaDatabaseHelper;
import app.home.HomeDataLoader;
import app.subscription.RegistrationUtils;
import app.dialogs.DialogHelper;

class LoginResultCallback implements WebClientCallback {
    /**
     * Package-visible so the retry and exit listeners can reach the fragment and the flag.
     */
    final LoginRegisterFormFragment formFragment;
    final boolean fromRegistration;
    LoginResultCallback(LoginRegisterFormFragment fragment, boolean fromRegistration)
    {
        this.formFragment =  fragment;
        this.fromRegistration = fromRegistration;
    }

    @Override
    public void onResult(WelleliaWebClient.ResponseStatus status, String error, String json) {
        // Responses arriving after the activity is gone are ignored.
        if (formFragment.getActivity() == null || formFragment.getActivity().isFinishing()) return;

        WelleliaDatabaseHelper dbHelper = WelleliaDatabaseHelper.getInstance(formFragment.getActivity());

        if (status != WelleliaWebClient.ResponseStatus.OK) {
            //FAILED
            // --> CLEAR USER TOKEN PREFERENCES
            SharedPreferences prefs = formFragment.getActivity().getSharedPreferences(WelleliaWebClient.userTokenPrefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.commit();
            dbHelper.removeUser();
            if (formFragment.progressDialog != null && formFragment.progressDialog.isShowing())
                formFragment.progressDialog.dismiss();


            // 401 gets an authentication error dialog with only a close button, geo-restriction
            // gets ExitAppListener which closes the activity, and other statuses offer a retry.
            if(status == WelleliaWebClient.ResponseStatus.NETWORK_STATUS_CODE_401) {//BAD TOKEN
                DialogHelper.createErrorDialog(formFragment.getActivity(), formFragment.getString(R.string.message_error_authentification), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                }).show();
            }
            else if(status == WelleliaWebClient.ResponseStatus.NETWORK_IS_GEORESTRICTED) {
                DialogHelper.createGeoRestrictedDialog(formFragment.getActivity(), new ExitAppListener(this)).show();
            }
            else {
                //OTHER ERROR
                DialogHelper.createRequestFailedDialog(formFragment.getActivity(), new RetryLoginListener(this), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                }).show();
            }


        } else {
            // Created for every successful response but used only in the last branch; it receives
            // the progress dialog, which that branch leaves showing.
            HomeDataLoader homeLoader = new HomeDataLoader(formFragment.getActivity(), formFragment.progressDialog);

            //CHECK USER LOCK
            User activeUser = dbHelper.getUserById(formFragment.webClient.getUserId());
            if (activeUser != null) {
                if (activeUser.isLocked()) {
                    if (formFragment.progressDialog != null && formFragment.progressDialog.isShowing())
                        formFragment.progressDialog.dismiss();

                    formFragment.webClient.showLogoutDialog(formFragment.getActivity());
                    return;
                } else if (fromRegistration && RegistrationUtils.isRegistrationAllowed()) {
                    Fragment frag = new ChoosePlanFragment();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isTrialAvailable", activeUser.isTrialAvailable());
                    frag.setArguments(bundle);

                    FragmentTransaction fragmentTransaction =
                            formFragment.getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                    // Replaces the content frame and adds to the back stack so Back reverses it;
                    // commitAllowingStateLoss lets the commit run even after the activity saved
                    // its state.
                    fragmentTransaction.replace(androidx.leanback.R.id.content_frame, frag);
                    fragmentTransaction.addToBackStack(ChoosePlanFragment.class.getName());
                    fragmentTransaction.commitAllowingStateLoss();

                    if (formFragment.progressDialog != null && formFragment.progressDialog.isShowing())
                        formFragment.progressDialog.dismiss();
                }
                else {
                    homeLoader.loadHome(formFragment.webClient);
                }
            } else {
                //USER NOT FOUND
                // --> CLEAR USER TOKEN PREFERENCES
                SharedPreferences prefs = formFragment.getActivity().getSharedPreferences(WelleliaWebClient.userTokenPrefsName, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.clear();
                editor.commit();
                dbHelper.removeUser();
                if (formFragment.progressDialog != null && formFragment.progressDialog.isShowing())
                    formFragment.progressDialog.dismiss();

                // Retry fetches the profile again rather than repeating the login.
                DialogHelper.createRequestFailedDialog(formFragment.getActivity(), new RetryLoginOnNoUserListener(this), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                }).show();
            }
        }
    }
}
