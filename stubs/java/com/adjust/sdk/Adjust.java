package com.adjust.sdk;

import android.provider.Settings;
import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Stand-in for the Adjust SDK, which Maven Central does not serve: only the members this app calls.
 * Events are logged, never sent. The device id (adid) is derived on the device from its Android id
 * and the app token once the SDK is created, so it stays the same between runs; before that it is
 * null, as with the SDK before its first session.
 */
public final class Adjust {
    private static final String TAG = "Adjust";
    private static AdjustConfig config;
    private static String adid;

    private Adjust() {
    }

    /**
     * The adid here is the MD5 of the Android id and the app token, written as 32 hex digits; the
     * public SDK receives it from the Adjust backend instead.
     */
    public static synchronized void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        String androidId = Settings.Secure.getString(adjustConfig.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((androidId + ":" + adjustConfig.appToken).getBytes("UTF-8"));
            adid = String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            adid = null;
        }
    }

    public static void onResume() {
        log("resume");
    }

    public static void onPause() {
        log("pause");
    }

    public static void trackEvent(AdjustEvent event) {
        log("event " + event.eventToken);
    }

    public static void trackPlayStoreSubscription(AdjustPlayStoreSubscription subscription) {
        log("subscription " + subscription);
    }

    public static synchronized String getAdid() {
        return adid;
    }

    private static synchronized void log(String message) {
        if (config != null && config.logLevel != LogLevel.SUPRESS) {
            Log.d(TAG, message);
        }
    }
}
