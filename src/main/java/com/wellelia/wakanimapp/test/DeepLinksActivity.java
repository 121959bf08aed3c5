/*
 * Splash screen used as the entry for deep links and global search. onCreate notes whether the
 * intent is the global search action and takes the show id from the URI's last path segment, then
 * starts navigateAfterDelay. That method checks the network and posts a task. The task sends
 * logged-out users to login; otherwise it fetches the user and routes by response status: login on
 * 401, a closing dialog on geo-restriction, a retry/login dialog on other failures. On success it
 * checks the session and, for a valid search link, opens DetailsActivity. The backPressed flag,
 * set in onBackPressed, stops a pending task.
 */
package com.wellelia.wakanimapp.test;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.wellelia.androidtv.R;

import app.dialogs.DialogHelper;
import app.database.WelleliaDatabaseHelper;
import app.home.HomeDataLoader;
import com.wellelia.wakanimapp.common.models.User;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;
import com.wellelia.wakanimapp.test.welleliaWebclient.WebClientCallback;
import app.helpers.BaseContextHelper;

/**
 * Entry point for deep links: checks the session and opens the linked show.
 */
public class DeepLinksActivity extends WelleliaActivity {

    public final DialogHelper errorDialogs = new DialogHelper(this);
    private WelleliaWebClient sessionClient;
    private Handler handler;
    private boolean backPressed;
    /**
     * isSearchLink and showId are written in onCreate and read later inside the fetchUser
     * callback.
     */
    private boolean isSearchLink = false;
    private String showId = "";

    /**
     * The dialog is not cancelable, so back or an outside touch cannot close it. The only way out
     * is the button, which finishes the activity and sends the task to the background.
     */
    public AlertDialog.Builder createNoInternetDialog(Context context) {
        AlertDialog.Builder noInternetDialog = new AlertDialog.Builder(context);
        noInternetDialog.setTitle(getString(R.string.dialog_no_internet_title));
        noInternetDialog.setMessage(getString(R.string.dialog_no_internet_desc));
        noInternetDialog.setCancelable(false);

        final DeepLinksActivity that = this;
        noInternetDialog.setPositiveButton(getString(R.string.dialog_leave_app), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                that.finish();
                that.moveTaskToBack(true);
            }
        });
        return noInternetDialog;
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionClient = new WelleliaWebClient(this);
        String action = getIntent().getAction();
        Uri uri = getIntent().getData();

        String ACTION_GLOBAL_SEARCH = getString(R.string.action_global_search);
        // The comparison ignores case and is checked before use, so an intent with no action skips
        // search handling.
        if (action != null && ACTION_GLOBAL_SEARCH.equalsIgnoreCase(action)) {
            isSearchLink = true;
            // For example, a URI ending in /shows/123 gives "123". A segment that is not purely
            // digits is still stored, but it is rejected by the regex before any parse.
            showId = uri.getLastPathSegment();
        }

        setContentView(R.layout.activity_splash);

        TextView appVersionName = findViewById(R.id.app_version_name);
        appVersionName.setText(getString(R.string.versionApp) + " " + "4.1.1");

        // Even a zero delay posts to the message queue, so navigation runs after onCreate has
        // returned.
        navigateAfterDelay(0);
    }

    /**
     * delay is in milliseconds; the first run uses 0 and a retry uses 1.
     */
    public void navigateAfterDelay(int delay) {

        // Check for internet connection
        if (!BaseContextHelper.isNetworkAvailable(this)) {
            // Without a network, only the leave-app dialog is shown; no task is posted and there
            // is no retry path.
            createNoInternetDialog(this).show();
        } else {
            // Handler() binds to the calling thread's Looper. The callers here are onCreate and a
            // dialog click, both on the main thread, so the runnable runs on the main thread too.
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skip navigation if the user pressed back in the meantime.
                    if (!backPressed) {
                        if (!sessionClient.isLoggedIn()) {

                            Intent intent = new Intent(DeepLinksActivity.this, RegisterLoginActivity.class);
                            DeepLinksActivity.this.startActivity(intent);
                            DeepLinksActivity.this.finish();
                            DeepLinksActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        } else {
                            sessionClient.fetchUser(new WebClientCallback() {
                                @Override
                                public void onResult(WelleliaWebClient.ResponseStatus status, String errTitle, String errDetails) {

                                    // The fetch result can arrive after the activity has finished;
                                    // this guard then skips every start and dialog.
                                    if (DeepLinksActivity.this != null && !DeepLinksActivity.this.isFinishing()) {
                                        if (status != WelleliaWebClient.ResponseStatus.OK) {

                                            if (status == WelleliaWebClient.ResponseStatus.NETWORK_STATUS_CODE_401) {
                                                Intent intent = new Intent(DeepLinksActivity.this, RegisterLoginActivity.class);
                                                // The login screen receives an explanatory error
                                                // under the "message_error" key, unlike the plain
                                                // logged-out path above.
                                                intent.putExtra("message_error", getString(R.string.message_error_authentification_auto));
                                                DeepLinksActivity.this.startActivity(intent);
                                                DeepLinksActivity.this.finish();
                                                DeepLinksActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                            } else {
                                                Dialog dialog;
                                                if (status == WelleliaWebClient.ResponseStatus.NETWORK_IS_GEORESTRICTED) {
                                                    dialog = DialogHelper.createGeoRestrictedDialog(DeepLinksActivity.this, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            dialogInterface.dismiss();
                                                            Activity activity = DeepLinksActivity.this;
                                                            if (activity != null) {
                                                                activity.finish();
                                                            }
                                                        }
                                                    }).create();
                                                } else {
                                                    DialogInterface.OnClickListener onRetryListener = new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            dialogInterface.dismiss();
                                                            // Retry reruns the whole flow, including the network
                                                            // check, with a 1 ms delay.
                                                            navigateAfterDelay(1);
                                                        }
                                                    };
                                                    DialogInterface.OnClickListener onLoginListener = new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            dialogInterface.dismiss();
                                                            if (DeepLinksActivity.this != null) {
                                                                Intent intent = new Intent(DeepLinksActivity.this, RegisterLoginActivity.class);
                                                                DeepLinksActivity.this.startActivity(intent);
                                                                DeepLinksActivity.this.finish();
                                                            }

                                                            DeepLinksActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                                        }
                                                    };
                                                    dialog = DialogHelper.createRequestFailedDialog(DeepLinksActivity.this, onRetryListener, onLoginListener).create();
                                                }

                                                dialog.show();
                                            }
                                        } else {
                                            HomeDataLoader homeDataLoader = new HomeDataLoader(DeepLinksActivity.this);
                                            WelleliaDatabaseHelper dbHelper = WelleliaDatabaseHelper.getInstance(DeepLinksActivity.this);
                                            // user may be null when no local row matches the
                                            // session's user id; that case falls to the login path
                                            // below.
                                            User user = dbHelper.getUserById(sessionClient.getUserId());
                                            // Only a session that checkUserSession accepts may
                                            // open the linked show.
                                            if (homeDataLoader.checkUserSession(sessionClient)) {
                                                // The pattern allows one to nine digits. "42"
                                                // passes, while "abc" or "1234567890" fails, so the
                                                // largest accepted value is 999,999,999, below
                                                // Integer.MAX_VALUE of 2,147,483,647.
                                                if(isSearchLink && showId != null && showId.matches("[0-9]{1,9}")) {
                                                    Intent showIntent = new Intent(DeepLinksActivity.this, DetailsActivity.class);
                                                    // showId is checked to be at most nine decimal
                                                    // digits, so Integer.parseInt cannot throw.
                                                    showIntent.putExtra("idShowItem", Integer.parseInt(showId));
                                                    DeepLinksActivity.this.startActivity(showIntent);
                                                    // The show slides in from the left while this screen
                                                    // stays put underneath.
                                                    DeepLinksActivity.this.overridePendingTransition(R.anim.left_in, R.anim.stay);
                                                    DeepLinksActivity.this.finish();
                                                }
                                            } else {
                                                // A locked user gets the logout dialog; any other
                                                // failed session is sent to login.
                                                if (user != null && user.isLocked()) {
                                                    sessionClient.showLogoutDialog(DeepLinksActivity.this);
                                                } else {
                                                    sessionClient.startLoginActivityWithBundle();
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }, delay);
        }
    }

    @Override
    public void onBackPressed() {
        // Set before super, which finishes the activity, so a runnable still queued sees the flag
        // and navigates nowhere.
        this.backPressed = true;
        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the intent that getIntent returns from now on. The search action and show id
        // are parsed only in onCreate, so they are not read again here.
        setIntent(intent);
    }

}
