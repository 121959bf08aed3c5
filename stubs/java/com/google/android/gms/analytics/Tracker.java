package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Google Analytics Tracker (play-services-analytics-impl), which Maven Central
 * does not serve: only the members this app calls. Hits are logged, never sent.
 */
public class Tracker {
    private static final String TAG = "GoogleAnalytics";

    private final String trackingId;
    private boolean anonymizeIp;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setAnonymizeIp(boolean anonymize) {
        this.anonymizeIp = anonymize;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * The screen name and the IP flag are only printed here, not merged into the hit as the public
     * Tracker does.
     */
    public void send(Map<String, String> params) {
        Log.d(TAG, trackingId + " screen " + screenName + (anonymizeIp ? " (anonymized) " : " ") + params);
    }
}
