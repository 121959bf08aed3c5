/*
 * Startup screen that decides where the app goes next. onCreate sets the initial-launch
 * preference, shows the version label and schedules a start after 1.5 seconds; with no connection,
 * a dialog that cannot be cancelled only lets the user leave. LaunchRunnable sends a logged-out
 * user to RegisterLoginActivity; otherwise it fetches the user, and LoginCheckCallback opens home,
 * shows the logout dialog or starts login. A failed fetch leads to the login screen with an error
 * on status 401, an exit-only dialog on geo-restriction, or a retry-or-login dialog otherwise.
 */
package com.wellelia.wakanimapp.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.wellelia.androidtv.R;
import com.wellelia.wakanimapp.common.models.User;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient.ResponseStatus;
import com.wellelia.wakanimapp.test.welleliaWebclient.WebClientCallback;

import app.browse.AppPreferences;
import app.database.WelleliaDatabaseHelper;
import app.dialogs.DialogHelper;
import app.home.HomeDataLoader;
import app.helpers.BaseContextHelper;

public class SplashActivity extends Activity {
    WelleliaWebClient webClient;
    /**
     * Set by the back button so that a launch already scheduled does nothing when it fires.
     */
    boolean  exitRequested;
    /**
     * Kept so onDestroy can dismiss an error dialog that is still on screen.
     */
    Dialog errorDialog;
    /**
     * Replaced on each checkConnectionAndStart call; onDestroy clears only the latest one.
     */
    private Handler delayHandler;
    public final BaseContextHelper contextHelper = new BaseContextHelper(this);
    /**
     * Builds, without showing, a dialog that cannot be cancelled; its single button finishes the
     * activity and moves the task to the back.
     */
    public AlertDialog.Builder buildNoInternetDialog(Context context)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(getString(R.string.dialog_no_internet_title));
        dialog.setMessage(getString(R.string.dialog_no_internet_desc));
        dialog.setCancelable(false);
        dialog.setPositiveButton(getString(R.string.dialog_leave_app), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
                moveTaskToBack(true);
            }
        });
        return dialog;
    }

    public void scheduleStart() {
        // A normal start waits 1500 ms; the retry button uses 1 ms.
        checkConnectionAndStart(1500);
    }
    /**
     * Checks connectivity once. When connected, it posts a LaunchRunnable after delayMillis;
     * otherwise it shows the no-internet dialog, which has no retry.
     */
    public void checkConnectionAndStart(int delayMillis) {

        final HomeDataLoader router = new HomeDataLoader(this);
        final WelleliaDatabaseHelper database = WelleliaDatabaseHelper.getInstance(SplashActivity.this);

        if (BaseContextHelper.isConnected(SplashActivity.this)) {
            delayHandler = new Handler();
            delayHandler.postDelayed(new SplashActivity.LaunchRunnable(this, database, router), delayMillis);
        } else {
            buildNoInternetDialog(SplashActivity.this).show();
        }
    }


    @Override
    public void onBackPressed() {
        // The flag is set before finishing so that a pending LaunchRunnable sees it.
        exitRequested = true;
        finish();
        moveTaskToBack(true);
        super.onBackPressed();
    }

    @Override
    protected  void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SharedPreferences settings = getSharedPreferences(AppPreferences.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Written on every create; apply saves it asynchronously.
        editor.putBoolean(AppPreferences.PREF_INITIAL_LAUNCH, true);
        editor.apply();

        webClient = new WelleliaWebClient(SplashActivity.this);
        setContentView(com.wellelia.androidtv.R.layout.activity_splash);
        TextView appVersionTextView = findViewById(com.wellelia.androidtv.R.id.app_version_name);
        appVersionTextView.setText(getString(com.wellelia.androidtv.R.string.versionApp) + " 4.1.1");
        scheduleStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (delayHandler != null) {
            delayHandler.removeCallbacksAndMessages(null);
        }
        if (errorDialog != null && errorDialog.isShowing())
        {
            errorDialog.dismiss();
        }
    }

    /**
     * Saves through the single-bundle super and then empties outState, so nothing in it is kept.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState, @NonNull PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState);
        outState.clear();
    }



    /**
     * Static nested class that holds explicit references to the activity, database and loader, and
     * reaches the activity's web client and flags through its field.
     */
    static class LaunchRunnable implements Runnable {
        final HomeDataLoader homeLoader;
        final WelleliaDatabaseHelper database;
        final SplashActivity activity;

        LaunchRunnable(SplashActivity activityRef, WelleliaDatabaseHelper db, HomeDataLoader loader) {
            activity = activityRef;
            database = db;
            homeLoader = loader;
        }

        /**
         * Routes on the fetched user. A valid session per homeLoader, or a user who has bought,
         * opens home; otherwise a locked user gets the logout dialog and anyone else starts login.
         * Results that arrive after the activity starts finishing are ignored.
         */
        class LoginCheckCallback implements WebClientCallback {
            @Override
            public void onResult(ResponseStatus status, String message, String jsonResponse) {
                if (activity!=null && !activity.isFinishing()) {
                    if (status == ResponseStatus.OK) {
                        User user = database.getUserById(activity.webClient.getUserId());

                        if (homeLoader.checkUserSession(activity.webClient) || (user != null && user.userHasBought())) {
                            homeLoader.openHome();
                        } else if(user != null && user.isLocked()){
                            activity.webClient.showLogoutDialog(SplashActivity.LaunchRunnable.this.activity);
                        }
                        else {
                            activity.webClient.startLoginActivityWithBundle();
                        }
                    } else {

                        // Status 401 goes straight to the login screen with an
                        // automatic-authentication error message and closes this screen.
                        if (status == ResponseStatus.NETWORK_STATUS_CODE_401) {
                            Intent intent = new Intent(activity, RegisterLoginActivity.class);
                            intent.putExtra("message_error", activity.getString(R.string.message_error_authentification_auto));
                            activity.startActivity(intent);
                            activity.finish();
                            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                        } else {

                            AlertDialog.Builder builder = null;
                            if (status == ResponseStatus.NETWORK_IS_GEORESTRICTED) {
                                builder = DialogHelper.createGeoRestrictedDialog(activity, new ExitDialogListener());
                            } else {
                                builder = DialogHelper.createRequestFailedDialog(activity, new RetryDialogListener(), new LoginDialogListener());
                            }

                            // Stored on the activity so onDestroy can dismiss it.
                            activity.errorDialog = builder.create();
                            activity.errorDialog.show();
                        }
                    }
                }
            }

            class ExitDialogListener implements DialogInterface.OnClickListener {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    if (activity != null) {
                        activity.finish();
                    }
                }
            }

            class RetryDialogListener implements DialogInterface.OnClickListener {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    // Retry repeats the connectivity check and schedules the next launch after 1
                    // ms.
                    activity.checkConnectionAndStart(1);
                }
            }

            class LoginDialogListener implements DialogInterface.OnClickListener {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();

                    if (activity != null) {
                        Intent intent = new Intent(activity, RegisterLoginActivity.class);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                    activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            }
        }

        @Override
        public void run() {
            // Does nothing if back was pressed before the delay ended. A user who is not logged in
            // goes to login without a network call; otherwise the user is fetched and
            // LoginCheckCallback decides.
            if (!activity.exitRequested) {
                if (!activity.webClient.isLoggedIn()) {
                    Intent intent = new Intent(this.activity, RegisterLoginActivity.class);
                    activity.startActivity(intent);
                    activity.finish();
                    activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } else {
                    activity.webClient.fetchUser(new LaunchRunnable.LoginCheckCallback());
                }
            }
        }
    }


}
