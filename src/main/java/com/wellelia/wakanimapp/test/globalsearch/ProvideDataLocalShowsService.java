/*
 * Runs one refresh per start. On Android 8.0 and later it first goes foreground with a minimal
 * notification. Then, if the user is logged in, it fetches the user and asks for the catalogue
 * only after that succeeds. An OK catalogue answer clears the local show table and inserts every
 * show; a failure at either step leaves the old rows. Each start stops itself with its own
 * startId, so overlapping starts stop the service only when the latest one finishes.
 */
package com.wellelia.wakanimapp.test.globalsearch;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.wellelia.androidtv.R;
import com.wellelia.wakanimapp.common.models.CatalogueShow;
import com.wellelia.wakanimapp.test.welleliaWebclient.WebClientCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient.ResponseStatus;
import app.database.WelleliaDatabaseHelper;

/**
 * Replaces the local_shows rows, which LocalShowsProvider serves as global-search suggestions,
 * with the whole catalogue. The Application may start it with startForegroundService, so from
 * Android 8.0 on it runs in the foreground until the catalogue has answered.
 */
public class ProvideDataLocalShowsService extends Service {

    /**
     * Channel id for the foreground notification. Creating an existing channel again does not
     * duplicate it, so the channel is created on every start.
     */
    private static final String CHANNEL_ID = "local_shows";
    /**
     * Any id but 0 works, because startForeground rejects 0.
     */
    private static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // IMPORTANCE_MIN keeps the notification as unobtrusive as the platform allows.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN));
            // Must run soon after a startForegroundService start or the system stops the app, so
            // it comes before any network work.
            startForeground(NOTIFICATION_ID, new Notification.Builder(this, CHANNEL_ID).setSmallIcon(getApplicationInfo().icon).build());
        }

        // A silent client never opens the login screen from here.
        final WelleliaWebClient webClient = new WelleliaWebClient(this, true);
        if (!webClient.isLoggedIn()) {
            // With no login there is nothing to fetch; the start still ends with its own startId.
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        // The user is fetched first because that renews the account-check date, so the catalogue
        // request starts no account check of its own (that check needs an Activity).
        webClient.fetchUser(new WebClientCallback() {
            @Override
            public void onResult(ResponseStatus status, String message, String body) {
                if (status != ResponseStatus.OK) {
                    stopSelf(startId);
                    return;
                }
                webClient.getCatalogue(new WebClientCallback() {
                    @Override
                    public void onResult(ResponseStatus status, String message, String response) {
                        if (status == ResponseStatus.OK) {
                            // The JSON array is mapped straight to CatalogueShow objects.
                            CatalogueShow[] shows = webClient.gson.fromJson(response, CatalogueShow[].class);
                            WelleliaDatabaseHelper database = WelleliaDatabaseHelper.getInstance(ProvideDataLocalShowsService.this);
                            // Clearing first means the table afterwards holds exactly this
                            // catalogue; an empty array leaves it empty.
                            database.removeAllLocalShows();
                            for (CatalogueShow show : shows) {
                                database.addLocalShow(show);
                            }
                        }
                        // Runs whatever the status, so a failed catalogue request also ends this
                        // start.
                        stopSelf(startId);
                    }
                });
            }
        });
        // Returned before either request answers. NOT_STICKY stops the system from recreating the
        // service if its process dies in the meantime.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
