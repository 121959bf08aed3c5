/*
 * Wraps Firebase Remote Config behind one lazily created shared object. init applies a one-hour
 * minimum fetch interval, loads in-app defaults from an XML resource, and starts a
 * fetch-and-activate. The getters read whatever values are active at call time. Each getter turns
 * any exception into a fallback: null for the banner and false for registration.
 */
package com.wellelia.wakanimapp.common.remoteconfig;

import androidx.annotation.XmlRes;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.GsonBuilder;
import com.wellelia.wakanimapp.common.remoteconfig.data.BannerAlertConfig;

public class AppRemoteConfig {

    private static final String KEY_ALERT_BANNER = "alert_banner";
    private static final String KEY_REGISTRATION_ENABLED = "registration_enabled";

    /**
     * Value is in seconds: 3600 s is one hour between allowed backend fetches.
     */
    private final static int MIN_FETCH_INTERVAL = 3600; // 1h
    private static AppRemoteConfig _instance;
    private FirebaseRemoteConfig remoteConfig;
    private boolean isInitialized = false;

    /**
     * Created on the first call; every later call returns the same object.
     */
    public static AppRemoteConfig getInstance() {
        if(_instance == null) {
            _instance = new AppRemoteConfig();
        }
        return _instance;
    }

    public AppRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
    }

    public void init(@XmlRes int defaultsResId) {
        isInitialized = true;
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(MIN_FETCH_INTERVAL)
                .build();
        // These three calls are asynchronous and not awaited. Reads made before the fetch
        // completes see the XML defaults or values activated earlier.
        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.setDefaultsAsync(defaultsResId);
        remoteConfig.fetchAndActivate();
    }

    public BannerAlertConfig getBannerAlertConfig() {
        BannerAlertConfig bannerAlertConfig = null;
        try {
            // The remote value is JSON that Gson maps onto BannerAlertConfig by field name
            // (enabled, bannerMessage). Any failure in the read or the parse leaves null, so
            // callers must handle null.
            String jsonData = remoteConfig.getString(KEY_ALERT_BANNER);
            bannerAlertConfig = new GsonBuilder().create().fromJson(jsonData, BannerAlertConfig.class);
        } catch (Exception e) {}
        return bannerAlertConfig;
    }

    public boolean isRegistrationEnabled() {
        boolean isRegistrationEnabled = false;
        try {
            // Any exception while reading leaves the false default, which disables registration.
            isRegistrationEnabled = remoteConfig.getBoolean(KEY_REGISTRATION_ENABLED);
        } catch (Exception e) {}
        return isRegistrationEnabled;
    }
}
