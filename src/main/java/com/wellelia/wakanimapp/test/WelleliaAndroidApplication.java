/*
 * Configures app-wide services at startup and keeps some in-memory navigation state. onCreate sets
 * the user agent, starts Adjust and lifecycle callbacks, and loads remote config defaults and the
 * database helper. It also sets up Firebase and starts the local shows service. Builds that are
 * not for Amazon also create TV channel rows, schedule recommendations and register receivers. The
 * lifecycle callbacks forward resume and pause to Adjust and recreate missing channel rows on
 * every resume. Also supplies a player HTTP data source factory with device headers and a lazily
 * built analytics tracker.
 */
package com.wellelia.wakanimapp.test;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Keep;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.gu.toolargetool.TooLargeTool;
import com.wellelia.androidtv.R;
import com.wellelia.wakanimapp.common.models.TvChannel;
import com.wellelia.wakanimapp.common.remoteconfig.AppRemoteConfig;
import com.wellelia.wakanimapp.test.globalsearch.DataLocalShowsBroadcastReceiver;
import com.wellelia.wakanimapp.test.globalsearch.ProvideDataLocalShowsService;
import com.wellelia.wakanimapp.test.recommendations.DataRecommendationsBroadcastReceiver;
import com.wellelia.wakanimapp.test.recommendations.ProvideDataRecommendationsJobService;
import com.wellelia.wakanimapp.test.recommendations.ProvideDataRecommendationsService;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import app.browse.Flags;
import app.database.WelleliaDatabaseHelper;
import app.dialogs.Analytics;
import storage.LocalStore;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class WelleliaAndroidApplication extends Application implements Application.ActivityLifecycleCallbacks {
    @Keep public static String FirebaseUID = "oV4v2CHmG9R68S4";
    private Tracker analyticsTracker;
    /**
     * Set in onCreate and null before it; static so any class can log without a context.
     */
    public static FirebaseAnalytics firebaseAnalytics;
    public static String apiLongToken = "";

    /**
     * These flags are in memory only, read and written through the plain accessors below, and
     * reset when the process restarts.
     */
    private boolean liveSupportActive = false;
    private String liveSupportToken = "";
    private boolean collectionLinkPending = false;
    private boolean watchlistLinkPending = false;
    private boolean firstLaunch = false;
    /**
     * null means no linked episode is waiting to play.
     */
    private Integer pendingEpisodeId = null;

    /**
     * Set in onCreate; closed and cleared in onTerminate.
     */
    private WelleliaDatabaseHelper databaseHelper = null;
    /**
     * Set first in onCreate; createHttpDataSourceFactory sends it on player requests.
     */
    protected String userAgent;

    /**
     * Built again on every call. The software version is the release string plus the name of the
     * VERSION_CODES field whose value is SDK_INT (the fields come in no set order).
     */
    private static Map<String, String> buildRequestHeaders() {
        Map<String, String> headers = new HashMap<>();

        headers.put("X-Player", "2");
        headers.put(WelleliaWebClient.deviceTypeHeader, Build.MANUFACTURER);
        headers.put(WelleliaWebClient.appVersionHeader, "4.1.1");
        headers.put(WelleliaWebClient.deviceVersionHeader, Build.MODEL);

        // On SDK_INT 30, for example, the match is R, so the header reads "11 R". The isEmpty
        // check keeps the first match.
        Field[] fields = Build.VERSION_CODES.class.getFields();
        String codeName = "";
        for (Field field : fields) {
            try {
                if (codeName.isEmpty() && field.getInt(null) == Build.VERSION.SDK_INT) codeName = field.getName();
            } catch (Exception e) {
                // Not a static int field.
            }
        }
        headers.put(WelleliaWebClient.softwareVersionHeader,
                Build.VERSION.RELEASE + " " + codeName);

        return headers;
    }

    private void initRemoteConfig() {
        AppRemoteConfig remoteConfig = AppRemoteConfig.getInstance();

        // Loads in-app defaults from the XML resource.
        remoteConfig.init(R.xml.remote_config_defaults);
    }

    @Override
    public void onCreate() {

        userAgent = Util.getUserAgent(this, getString(R.string.app_name));
        TooLargeTool.startLogging(this);

        // Production environment with SDK logging suppressed.
        AdjustConfig config = new AdjustConfig(this, "YOUR_ADJUST_APP_TOKEN", AdjustConfig.ENVIRONMENT_PRODUCTION);
        config.setLogLevel(LogLevel.SUPRESS);
        Adjust.onCreate(config);

        // Registered before super.onCreate so Adjust resume and pause forwarding covers the first
        // activity.
        registerActivityLifecycleCallbacks(this);

        super.onCreate();

        initRemoteConfig();

        databaseHelper = WelleliaDatabaseHelper.getInstance(this);

        File baseFolder = this.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, so internal storage
        // is used instead.
        if(baseFolder == null)
            baseFolder = this.getFilesDir();

        File offlineFolder = new File(baseFolder, "downloads");
        // An existing downloads folder is deleted at each start; an exception is recorded to
        // Crashlytics rather than stopping startup.
        if(offlineFolder.exists()) {
            try {
                offlineFolder.delete();
            } catch (Exception exc) {
                FirebaseCrashlytics.getInstance().recordException(exc);
            }
        }

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // With the flag off, the Firebase instance still exists but collects nothing.
        if(!Flags.FIREBASE_ANALYTICS_ENABLED){
            firebaseAnalytics.setAnalyticsCollectionEnabled(false);
        }

        Analytics.setApplication(this);
        // Each process start begins with no analytics user id.
        Analytics.clearUserId();

        if (!Flags.AMAZON_BUILD) {
            createTvChannels();
            try {
                // From O onward recommendations run as a scheduled job, since background service
                // starts are restricted there; older versions start a plain service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ProvideDataRecommendationsJobService.schedule(getApplicationContext());
                } else {
                    getApplicationContext().startService(new Intent(getApplicationContext(), ProvideDataRecommendationsService.class));
                }
            } catch (Exception e) {
                Log.e("ContentValues", e.toString());
            }

            try {
                // Registered at runtime, so these receivers live only as long as the process.
                IntentFilter filter = new IntentFilter(Intent.ACTION_BOOT_COMPLETED);
                filter.addAction(Intent.ACTION_SCREEN_ON);
                registerReceiver(new DataRecommendationsBroadcastReceiver(), filter);
            } catch (Exception exc) {
                Log.d("Broadcast exception", exc.toString());
            }
        }

        startLocalShowsService();
    }

    /**
     * Runs on every build, unlike the recommendations setup.
     */
    private void startLocalShowsService() {
        Intent serviceIntent = new Intent(getApplicationContext(), ProvideDataLocalShowsService.class);

        try {
            startService(serviceIntent);
        } catch (IllegalStateException e) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getApplicationContext().startForegroundService(new Intent(getApplicationContext(), ProvideDataLocalShowsService.class));
                } else {
                    getApplicationContext().startService(new Intent(getApplicationContext(), ProvideDataLocalShowsService.class));
                }
            } catch (Exception ex) {
                Log.e("ContentValues", ex.toString());
            }
        }

        try {
            IntentFilter filter = new IntentFilter(Intent.ACTION_BOOT_COMPLETED);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            registerReceiver(new DataLocalShowsBroadcastReceiver(), filter);
        } catch (Exception exc) {
            Log.d("Broadcast exception", exc.toString());
        }
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated processes, never on real devices.
        if(this.databaseHelper != null) {
            this.databaseHelper.closeDatabase();
            this.databaseHelper = null;
        }
        createTvChannels();
        unregisterActivityLifecycleCallbacks(this);
        super.onTerminate();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.d("ContentValues", "onTrimMemory: " + level);
    }

    /**
     * Synchronized so concurrent first callers share one tracker.
     */
    synchronized public Tracker getTracker() {
        if (this.analyticsTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            this.analyticsTracker = analytics.newTracker("YOUR_GA_TRACKING_ID");
            // IP anonymizing is set off explicitly.
            this.analyticsTracker.setAnonymizeIp(false);
        }

        return this.analyticsTracker;
    }


    /**
     * Each call builds a new factory and a fresh header map.
     */
    public HttpDataSource.Factory createHttpDataSourceFactory() {
        return new DefaultHttpDataSource.Factory()
                .setUserAgent(userAgent)
                .setDefaultRequestProperties(buildRequestHeaders());
    }

    /**
     * Resets the default LocalStore entry to an empty map. It then adds each of the four named
     * channels only when it is missing, so repeated calls never duplicate rows.
     */
    private void createTvChannels() {
        LocalStore localStore = new LocalStore(this);
        localStore.write(new HashMap<>(), LocalStore.DEFAULT_KEY);

        WelleliaDatabaseHelper dbHelper = WelleliaDatabaseHelper.getInstance(this);

        if (dbHelper.getChannelByName("Last episodes") == null)
            dbHelper.addTvChannel(new TvChannel("Last episodes", getString(R.string.recommendation_title_lastep)));
        if (dbHelper.getChannelByName("Last Free episodes") == null)
            dbHelper.addTvChannel(new TvChannel("Last Free episodes", getString(R.string.recommendation_title_lastep_free)));
        if (dbHelper.getChannelByName("Watchlist") == null)
            dbHelper.addTvChannel(new TvChannel("Watchlist", getString(R.string.my_watchlist)));
        if (dbHelper.getChannelByName("Collection") == null)
            dbHelper.addTvChannel(new TvChannel("Collection", getString(R.string.recommendation_title_lastep_collection_bought)));
    }


    public Integer getPendingEpisodeId() {
        return pendingEpisodeId;
    }

    public String getLiveSupportToken() {
        return liveSupportToken;
    }

    public boolean isCollectionLinkPending() {
        return collectionLinkPending;
    }

    public boolean isWatchlistLinkPending() {
        return watchlistLinkPending;
    }

    public boolean isLiveSupportActive() {
        return liveSupportActive;
    }

    public boolean isFirstLaunch() {
        return firstLaunch;
    }

    public void setCollectionLinkPending(boolean collectionLinkPending) {
        this.collectionLinkPending = collectionLinkPending;
    }

    public void setWatchlistLinkPending(boolean watchlistLinkPending) {
        this.watchlistLinkPending = watchlistLinkPending;
    }

    public void setPendingEpisodeId(Integer pendingEpisodeId) {
        this.pendingEpisodeId = pendingEpisodeId;
    }

    public void setLiveSupportActive(boolean liveSupportActive) {
        this.liveSupportActive = liveSupportActive;
    }

    public void setLiveSupportToken(String liveSupportToken) {
        this.liveSupportToken = liveSupportToken;
    }

    public void setFirstLaunch(boolean firstLaunch) {
        this.firstLaunch = firstLaunch;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Runs on every activity resume, on all builds, so the LocalStore entry is emptied each
        // time.
        createTvChannels();
        Adjust.onResume();
    }


    @Override
    public void onActivityPaused(Activity activity) {
        Adjust.onPause();
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };
}
