/*
 * Launch screen that decides where the app goes next, optionally driven by a deep link. onCreate
 * keeps the intent's data string, stores a "/playvideo/<id>" episode id in the application as
 * pending, and calls checkConnectionDelayed(0). That method either shows a no-internet dialog or,
 * after the delay and unless back was pressed, routes logged-out users to RegisterLoginActivity
 * and otherwise fetches the user. From the user fetch, failures lead to login or error dialogs and
 * a locked account to the logout dialog. A deep link leads to an episode fetch and then to
 * VideoActivity or a subscription dialog, and every other case to the home screen.
 */
package com.wellelia.wakanimapp.test;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.util.Log;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.wellelia.androidtv.R;
import com.wellelia.wakanimapp.common.models.CatalogueEpisodeItem;
import com.wellelia.wakanimapp.common.models.CatalogueEpisodeItemExtendedInformation;
import com.wellelia.wakanimapp.common.models.Tags;
import com.wellelia.wakanimapp.common.models.User;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;
import com.wellelia.wakanimapp.test.welleliaWebclient.WebClientCallback;

import app.browse.Flags;
import app.helpers.BaseContextHelper;
import app.database.WelleliaDatabaseHelper;
import app.dialogs.Analytics;
import app.dialogs.DialogHelper;
import app.home.HomeDataLoader;
import app.subscription.RegistrationUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HomeScreenVideoPlayActivity extends WelleliaActivity {
    /**
     * Made in onCreate and used for the login check, the user fetch, the session check and home
     * loading; the episode request and the user id go through the inherited webClient instead.
     */
    private WelleliaWebClient launchWebClient;
    /**
     * Set to the intent's data string only for a hierarchical URI and otherwise left empty, so the
     * later /playvideo/ tests find nothing.
     */
    private String deepLinkUrl;
    /**
     * Set by onBackPressed; a delayed check that fires afterwards does nothing, so no login or
     * home screen opens after the user has left.
     */
    private boolean exiting;
    /**
     * A new Handler is made on each check, bound to the looper of the calling thread.
     */
    private Handler handler;

    public final DialogHelper dialogFactory = new DialogHelper(this);

    /**
     * Opens VideoActivity for the given episode with its resume position, duration, tags and
     * purchase flag, and loadHomeOnExit set to true. Before that it clears firstLaunch and the
     * pending episode id that onCreate stored, and afterwards it finishes this screen so it does
     * not stay under the player.
     */
    private void startVideoPlayer(Integer episodeId, Integer position, Integer duration, ArrayList<Tags> episodeTags, boolean userHasBought) {
        Intent intent = new Intent(HomeScreenVideoPlayActivity.this, VideoActivity.class);
        intent.putExtra("idEpisodeItem", episodeId);
        intent.putExtra("position", position);
        intent.putExtra("duration", duration);
        // Tags are optional: without them the extra is left out entirely.
        if (episodeTags != null) {
            intent.putExtra("episodeTags", episodeTags);
        }
        intent.putExtra("userHasBought", userHasBought);
        intent.putExtra("loadHomeOnExit", true);
        ((WelleliaAndroidApplication) getApplication()).setFirstLaunch(false);
        ((WelleliaAndroidApplication) getApplication()).setPendingEpisodeId(null);
        // Request code 20; this activity finishes right after, with left_in animating the player
        // in and stay for this screen.
        startActivityForResult(intent, 20);
        overridePendingTransition(R.anim.left_in, R.anim.stay);
        finish();
    }

    /**
     * Not cancelable, so back does not close it; the only way out is Retry, which dismisses it and
     * checks again.
     */
    public AlertDialog.Builder createNoInternetDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(this.getString(R.string.dialog_no_internet_title));
        builder.setMessage(this.getString(R.string.dialog_no_internet_desc));
        builder.setCancelable(false);
        builder.setPositiveButton(this.getString(R.string.retry), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                HomeScreenVideoPlayActivity.this.retryConnect();
                dialog.dismiss();
            }
        });
        return builder;
    }

    public void retryConnect() {
        // Only the posted login and user steps wait the 1500 ms; the network test inside
        // checkConnectionDelayed runs at once, so a still offline device gets a new dialog
        // immediately.
        checkConnectionDelayed(1500);
    }

    /**
     * Entry point for every launch attempt, called from onCreate with 0 and again from each retry
     * button. It tests the network synchronously, then posts the routing work with the given
     * delay.
     */
    public void checkConnectionDelayed(int delayMillis) {
        if (!BaseContextHelper.isNetworkAvailable(this)) {
            createNoInternetDialog(this).show();
        } else {
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked when the runnable fires, not when it is posted, so a back press
                    // during the delay stops the routing.
                    if (!exiting) {
                        // Without a login the user fetch is skipped and the login screen replaces
                        // this one.
                        if (!launchWebClient.isLoggedIn()) {
                            Intent intent = new Intent(HomeScreenVideoPlayActivity.this, RegisterLoginActivity.class);
                            startActivity(intent);
                            finish();
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        } else {
                            launchWebClient.fetchUser(new WebClientCallback() {
                                @Override
                                public void onResult(WelleliaWebClient.ResponseStatus status, String url, String jsonResponse) {
                                    // Responses arriving after this screen has started finishing
                                    // are ignored.
                                    if (HomeScreenVideoPlayActivity.this != null && !HomeScreenVideoPlayActivity.this.isFinishing()) {
                                        if (status != WelleliaWebClient.ResponseStatus.OK) {
                                            // A 401 means the stored login was refused: the login
                                            // screen opens with an explanatory message.
                                            if (status == WelleliaWebClient.ResponseStatus.NETWORK_STATUS_CODE_401) {
                                                Intent intent = new Intent(HomeScreenVideoPlayActivity.this, RegisterLoginActivity.class);
                                                intent.putExtra("message_error", HomeScreenVideoPlayActivity.this.getString(R.string.message_error_authentification_auto));
                                                startActivity(intent);
                                                finish();
                                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                            } else {
                                                android.app.AlertDialog.Builder builder;
                                                if (status == WelleliaWebClient.ResponseStatus.NETWORK_IS_GEORESTRICTED) {
                                                    if (HomeScreenVideoPlayActivity.this == null || HomeScreenVideoPlayActivity.this.isFinishing()) {
                                                        return;
                                                    }
                                                    // The geo-restricted dialog only lets the user close
                                                    // this screen.
                                                    builder = DialogHelper.createGeoRestrictedDialog(HomeScreenVideoPlayActivity.this, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                            if (HomeScreenVideoPlayActivity.this != null) {
                                                                HomeScreenVideoPlayActivity.this.finish();
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    if (HomeScreenVideoPlayActivity.this == null || HomeScreenVideoPlayActivity.this.isFinishing()) {
                                                        return;
                                                    }
                                                    builder = DialogHelper.createRequestFailedDialog(HomeScreenVideoPlayActivity.this, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                            // Retry reruns the whole check after 1 ms, network
                                                            // test included.
                                                            checkConnectionDelayed(1);
                                                        }
                                                    }, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                            if (HomeScreenVideoPlayActivity.this != null) {
                                                                // The other button gives up the automatic sign-in
                                                                // and opens the login screen.
                                                                Intent intent = new Intent(HomeScreenVideoPlayActivity.this, RegisterLoginActivity.class);
                                                                startActivity(intent);
                                                                finish();
                                                            }
                                                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                                        }
                                                    });
                                                }
                                                builder.show();
                                            }
                                        } else {
                                            HomeDataLoader homeDataLoader = new HomeDataLoader(HomeScreenVideoPlayActivity.this);
                                            // The user record is read from the local database
                                            // under webClient's user id; a missing record leads to
                                            // the login branch at the end.
                                            User user = WelleliaDatabaseHelper.getInstance(HomeScreenVideoPlayActivity.this).getUserById(webClient.getUserId());
                                            // Both a local user and a passing checkUserSession are
                                            // required before any routing to home or playback.
                                            if (user != null && homeDataLoader.checkUserSession(launchWebClient)) {
                                                if (user.isLocked()) {
                                                    WelleliaActivity welleliaActivity = HomeScreenVideoPlayActivity.this;
                                                    // A locked account gets the logout dialog.
                                                    // Neither home nor playback starts.
                                                    welleliaActivity.webClient.showLogoutDialog(welleliaActivity);
                                                } else if (deepLinkUrl != null && !deepLinkUrl.isEmpty() && deepLinkUrl.contains("/playvideo/")) {
                                                    // Deep link to an episode: play it if the user may watch it
                                                    Matcher matcher = Pattern.compile("/playvideo/([0-9]+)").matcher(deepLinkUrl);
                                                    // A path containing "/playvideo/12345" yields 12345.
                                                    // No digits, or a run of digits above 2147483647
                                                    // (logged), plays nothing and home starts instead.
                                                    if (matcher.find()) {
                                                        Integer episodeId = null;
                                                        try {
                                                            // The pattern already guarantees digits, so parseInt
                                                            // throws only when the number overflows int.
                                                            episodeId = Integer.parseInt(matcher.group(1));
                                                        } catch (NumberFormatException e) {
                                                            Log.d("Exception : ", e.toString());
                                                        }
                                                        if (episodeId != null) {
                                                            // The episode is fetched so its purchase and
                                                            // subscription flags can decide between playing and
                                                            // a subscription dialog.
                                                            webClient.getEpisode(episodeId, new WebClientCallback() {
                                                                @Override
                                                                public void onResult(WelleliaWebClient.ResponseStatus episodeStatus, String episodeUrl, String episodeJson) {
                                                                    if (HomeScreenVideoPlayActivity.this != null && !HomeScreenVideoPlayActivity.this.isFinishing()) {
                                                                        if (episodeStatus != WelleliaWebClient.ResponseStatus.OK) {
                                                                            // A bad-request status shows nothing: neither the
                                                                            // player nor home starts, and this screen stays as
                                                                            // it is.
                                                                            if (episodeStatus != WelleliaWebClient.ResponseStatus.NETWORK_BAD_REQUEST) {
                                                                                (episodeStatus != WelleliaWebClient.ResponseStatus.NETWORK_IS_GEORESTRICTED
                                                                                        ? DialogHelper.createRequestFailedDialog(HomeScreenVideoPlayActivity.this, new DialogInterface.OnClickListener() {
                                                                                    @Override
                                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                                        // Retry restarts the whole chain from the network
                                                                                        // test, user fetch included; the second button only
                                                                                        // dismisses.
                                                                                        checkConnectionDelayed(0);
                                                                                        dialog.dismiss();
                                                                                    }
                                                                                }, new DialogInterface.OnClickListener() {
                                                                                    @Override
                                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                                        dialog.dismiss();
                                                                                    }
                                                                                })
                                                                                        : DialogHelper.createGeoRestrictedDialog(HomeScreenVideoPlayActivity.this, new DialogInterface.OnClickListener() {
                                                                                    @Override
                                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                                        dialog.dismiss();
                                                                                        if (HomeScreenVideoPlayActivity.this != null) {
                                                                                            HomeScreenVideoPlayActivity.this.finish();
                                                                                        }
                                                                                    }
                                                                                })).show();
                                                                            }
                                                                        } else {
                                                                            try {
                                                                                // Parsed as the extended item type and used through
                                                                                // CatalogueEpisodeItem; a null body or unmappable
                                                                                // JSON throws into the catch below.
                                                                                CatalogueEpisodeItem item = webClient.gson.fromJson(episodeJson.toString(), CatalogueEpisodeItemExtendedInformation.class);
                                                                                WelleliaActivity welleliaActivity = HomeScreenVideoPlayActivity.this;
                                                                                User currentUser = welleliaActivity.databaseHelper.getUserById(welleliaActivity.webClient.getUserId());
                                                                                // && binds tighter than ||, so this reads: valid
                                                                                // SVOD user, or already bought, or free, or not an
                                                                                // SVOD episode. E.g. a user without valid SVOD and
                                                                                // an item that is not bought, not free and has SVOD:
                                                                                // all four are false, so the dialog opens.
                                                                                if (currentUser != null && currentUser.isAccountValidSVOD()
                                                                                        || item.isAlreadyBought()
                                                                                        || item.isHaveFree()
                                                                                        || !item.isHaveSVOD()) {
                                                                                    // The episode's stored play time becomes the
                                                                                    // player's start position.
                                                                                    startVideoPlayer(item.getId(), item.getPlayTime(), item.getDuration(), item.getTags(), item.isAlreadyBought());
                                                                                } else {
                                                                                    ((WelleliaAndroidApplication) getApplication()).setFirstLaunch(false);
                                                                                    ((WelleliaAndroidApplication) getApplication()).setPendingEpisodeId(null);
                                                                                    // The pending deep-link state is cleared just above,
                                                                                    // as in startVideoPlayer, because this branch plays
                                                                                    // nothing.
                                                                                    String title = welleliaActivity.getString(R.string.free_title_plan);
                                                                                    // Both the message and the button label depend on
                                                                                    // whether registration is allowed.
                                                                                    String message = RegistrationUtils.isRegistrationAllowed()
                                                                                            ? welleliaActivity.getString(R.string.svod_only_text_dialog)
                                                                                            : welleliaActivity.getString(R.string.svod_only_text_dialog_nosubinfo);
                                                                                    String buttonText = RegistrationUtils.isRegistrationAllowed()
                                                                                            ? welleliaActivity.getString(R.string.sub_plan_cta_no_trial)
                                                                                            : "";
                                                                                    // The first handler logs the subscribe click and
                                                                                    // opens the plan chooser; the second dismisses and
                                                                                    // loads home data before opening the main activity;
                                                                                    // the last, which receives only the dialog, loads
                                                                                    // home the same way.
                                                                                    DialogHelper.buildCustomDialog(welleliaActivity, title, message, buttonText,
                                                                                            (dialog, which) -> {
                                                                                                Analytics.logSubscribeButtonClick("deeplinking");
                                                                                                WelleliaActivity.startChoosePlanActivity(welleliaActivity, true);
                                                                                            },
                                                                                            (dialog, which) -> {
                                                                                                dialog.dismiss();
                                                                                                // The six loaded lists are ignored; only the end of
                                                                                                // the load matters, to open the main activity.
                                                                                                homeDataLoader.fetchHomeData(launchWebClient,
                                                                                                        (list1, list2, list3, list4, list5, list6) -> homeDataLoader.startMainActivity(true));
                                                                                            },
                                                                                            dialog -> homeDataLoader.fetchHomeData(launchWebClient,
                                                                                                    (list1, list2, list3, list4, list5, list6) -> homeDataLoader.startMainActivity(true))).show();
                                                                                }
                                                                            } catch (Exception exception) {
                                                                                // When Flags.isDebug is set, the exception is
                                                                                // neither reported nor logged, and nothing further
                                                                                // happens on this screen.
                                                                                if (!Flags.isDebug) {
                                                                                    FirebaseCrashlytics.getInstance().recordException(exception);
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            });
                                                        } else {
                                                            // An id too large for int falls back to the normal
                                                            // home load.
                                                            homeDataLoader.loadHome(launchWebClient);
                                                        }
                                                    } else {
                                                        // A /playvideo/ link with no digits right after it
                                                        // also loads home.
                                                        homeDataLoader.loadHome(launchWebClient);
                                                    }
                                                } else {
                                                    // No deep link, or one without /playvideo/, goes
                                                    // straight to home.
                                                    homeDataLoader.loadHome(launchWebClient);
                                                }
                                            } else {
                                                // Reached when there is no local user or the session
                                                // check fails: back to login.
                                                launchWebClient.startLoginActivityWithBundle();
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }, delayMillis);
        }
    }

    @Override
    public void onBackPressed() {
        // Set before super, which may finish the activity, so a pending delayed check sees it.
        exiting = true;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Matcher regex;
        super.onCreate(savedInstanceState);
        this.launchWebClient = new WelleliaWebClient(this);
        Uri uri = getIntent().getData();
        this.deepLinkUrl = "";
        if (uri != null && uri.isHierarchical()) {
            this.deepLinkUrl = getIntent().getDataString();
        }
        setContentView(R.layout.activity_homescreenvideoplay);
        ((TextView)findViewById(R.id.app_version_name)).setText(getString(R.string.versionApp) + " 4.1.1");
        // A valid episode id is stored as the pending episode id with firstLaunch true.
        // startVideoPlayer clears both.
        if (this.deepLinkUrl != null && !this.deepLinkUrl.isEmpty() && this.deepLinkUrl.contains("/playvideo/")) {
            // Same pattern as in the delayed check: the id is parsed here to record it as pending
            // and again there to fetch the episode.
            regex = Pattern.compile("/playvideo/([0-9]+)").matcher(this.deepLinkUrl);
            if (regex.find()) {
                Integer episodeId = null;
                try {
                    episodeId = Integer.parseInt(regex.group(1));
                } catch (NumberFormatException e) {
                    Log.d("Exception : ", e.toString());
                }
                // A malformed or overflowing id leaves the application state untouched.
                if (episodeId != null) {
                    ((WelleliaAndroidApplication) getApplication()).setFirstLaunch(true);
                    ((WelleliaAndroidApplication) getApplication()).setPendingEpisodeId(episodeId);
                }
            }
        }
        // No delay on first launch: the routing is posted right away.
        checkConnectionDelayed(0);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle bundle, @NonNull PersistableBundle persistentState) {
        // The bundle is emptied after the one-argument save fills it, so nothing saved through
        // this overload is restored later.
        super.onSaveInstanceState(bundle);
        bundle.clear();
    }
}
