/*
 * start() looks only for the store app's package, taking any mode but 0 as Google Play, and runs
 * the callback before it returns, so getStatus() holds the result as soon as start() ends. The
 * delays, attempts, retries, priority and dialog flags are stored, but start() reads none of them.
 */
package update;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for the outside update checker that MainActivity uses, which checks a store's listing
 * for a newer version of the app: only the members this app calls. Set up through chained setters
 * and run by start(); the mode names the store that serves the app: 5 Google Play, 0 Amazon
 * Appstore. No store listing can be read here, so a check finds no newer version: it ends with
 * STATUS_NO_STORE when the store app is not on the device and STATUS_UP_TO_DATE otherwise, and the
 * callback gets 0.
 */
public class AppUpdateChecker {
    public static final int STATUS_NOT_CHECKED = 0;
    public static final int STATUS_UP_TO_DATE = 1;
    public static final int STATUS_NO_STORE = 5;

    private static AppUpdateChecker instance;

    private final Context context;
    private int mode;
    private long initialDelay;
    private short initialDelayUnit;
    private byte maxAttempts;
    private long retryDelay;
    private short retryDelayUnit;
    private byte retryCount;
    private byte priority;
    private boolean showDialog;
    private boolean cancelable;
    private UpdateCallback callback;
    private int status = STATUS_NOT_CHECKED;

    private AppUpdateChecker(Context context) {
        this.context = context;
    }

    /**
     * One checker for the whole process, so the status read after start() is that of the check.
     */
    public static synchronized AppUpdateChecker getInstance(Activity activity) {
        if (instance == null) {
            instance = new AppUpdateChecker(activity.getApplicationContext());
        }
        return instance;
    }

    public AppUpdateChecker setMode(int mode) {
        this.mode = mode;
        return this;
    }

    public AppUpdateChecker setInitialDelay(long delay, short unit) {
        this.initialDelay = delay;
        this.initialDelayUnit = unit;
        return this;
    }

    public AppUpdateChecker setMaxAttempts(byte maxAttempts) {
        this.maxAttempts = maxAttempts;
        return this;
    }

    public AppUpdateChecker setRetryDelay(long delay, short unit) {
        this.retryDelay = delay;
        this.retryDelayUnit = unit;
        return this;
    }

    public AppUpdateChecker setRetryCount(byte retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public AppUpdateChecker setPriority(byte priority) {
        this.priority = priority;
        return this;
    }

    public AppUpdateChecker setShowDialog(boolean showDialog) {
        this.showDialog = showDialog;
        return this;
    }

    public AppUpdateChecker setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public AppUpdateChecker setCallback(UpdateCallback callback) {
        this.callback = callback;
        return this;
    }

    public void start() {
        String storePackage = mode == 0 ? "com.amazon.venezia" : "com.android.vending";
        try {
            context.getPackageManager().getPackageInfo(storePackage, 0);
            status = STATUS_UP_TO_DATE;
        } catch (PackageManager.NameNotFoundException e) {
            status = STATUS_NO_STORE;
        }
        if (callback != null) {
            callback.onResult((byte) 0);
        }
    }

    public int getStatus() {
        return status;
    }

    /**
     * Offers the newer version that the last check found. A check never finds one (see above), so
     * there is nothing to show.
     */
    public static void showUpdateDialog(Activity activity) {
    }
}
