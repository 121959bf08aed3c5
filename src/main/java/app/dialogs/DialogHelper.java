/*
 * Static helpers for alert dialogs and support sessions. Most factory methods fill an
 * AlertDialog.Builder with string resources, buttons and a cancelable setting and return it
 * unshown, so the caller decides when to create and show it. showErrorDialog and the live support
 * branch of initializeSession show their dialogs at once. initializeSession either shows the live
 * support token or posts a debug-session request with device details. It passes a
 * SupportSessionCallback holding the activity, application and client, so a retry can rerun the
 * same call. getLocalIpAddress feeds that request, while formatTimeUntil and interpolate stand
 * alone.
 */
package app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.wellelia.androidtv.R;
import com.wellelia.wakanimapp.test.WelleliaAndroidApplication;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import app.helpers.BaseContextHelper;

public class DialogHelper extends BaseContextHelper {

     /**
      * Only hands the context to BaseContextHelper; every other member is static and does not use
      * an instance.
      */
     public DialogHelper(Context context) {
        super(context);
    }
     
    /**
     * Retry/close dialog for a failed request, with the same title, message and buttons as
     * createRequestFailedRetryDialog. Back cancels it without calling either listener.
     */
    public static AlertDialog.Builder createRequestFailedDialog(Context context, DialogInterface.OnClickListener retryListener, DialogInterface.OnClickListener closeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.dialog_request_fail_title));
        builder.setMessage(context.getString(R.string.dialog_request_fail_desc));
        builder.setCancelable(true);
        builder.setPositiveButton(context.getString(R.string.retry), retryListener);
        builder.setNegativeButton(context.getString(R.string.dialog_close), closeListener);
        return builder;
    }

    /**
     * The dialog is not cancelable, so Back cannot dismiss it and the close button is the only way
     * out. AlertDialog dismisses itself after running the button listener, even when the listener
     * is null.
     */
    public static AlertDialog.Builder createErrorDialog(Context context, String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.dialog_request_fail_title));
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(context.getString(R.string.dialog_close), listener);
        return builder;
    }

    public static AlertDialog.Builder createGeoRestrictedDialog(Context context, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.dialog_georestricted_title));
        builder.setMessage(context.getString(R.string.dialog_georestricted_desc));
        builder.setCancelable(true);
        builder.setPositiveButton(context.getString(R.string.dialog_close), listener);
        return builder;
    }

    /**
     * The resource text is a format string whose placeholder receives the token through
     * String.format. The dialog has only a close button.
     */
    public static AlertDialog.Builder createLiveSupportDialog(Context context, String token, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.live_support_dialog_request_title));
        builder.setMessage(String.format(context.getString(R.string.live_support_dialog_request_desc), token));
        builder.setCancelable(true);
        builder.setNegativeButton(context.getString(R.string.dialog_close), listener);
        return builder;
    }

    /**
     * Cancelable dialog with a single OK button; the listener, if given, runs before the dialog
     * closes.
     */
    public static AlertDialog.Builder createLockedOutDialog(Context context, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.locked_out_title));
        builder.setMessage(context.getString(R.string.locked_out_text));
        builder.setCancelable(true);
        builder.setPositiveButton(context.getString(R.string.ok), listener);
        return builder;
    }

    public static AlertDialog.Builder createRequestFailedRetryDialog(Context context, DialogInterface.OnClickListener retryListener, DialogInterface.OnClickListener closeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.dialog_request_fail_title));
        builder.setMessage(context.getString(R.string.dialog_request_fail_desc));
        builder.setCancelable(true);
        builder.setPositiveButton(context.getString(R.string.retry), retryListener);
        builder.setNegativeButton(context.getString(R.string.dialog_close), closeListener);
        return builder;
    }

    public static AlertDialog.Builder createRestrictedSharingDialog(Context context, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.dialog_restricted_sharing_title));
        builder.setMessage(context.getString(R.string.dialog_restricted_sharing_desc));
        builder.setCancelable(true);
        builder.setPositiveButton(context.getString(R.string.dialog_close), listener);
        return builder;
    }

    /**
     * Shortcut for buildCustomDialog with no cancel listener, so cancelling with Back calls
     * neither button listener.
     */
    public static AlertDialog.Builder createCustomDialog(Context cntx, String title, String msg, String positiveText, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener close) {
        return buildCustomDialog(cntx, title, msg, positiveText, positiveListener, close, null);
    }

    /**
     * The caller supplies the title, message and positive label, and the negative button always
     * uses the localized close text. Passing null for cancelListner leaves the builder's cancel
     * listener unset.
     */
    public static AlertDialog.Builder buildCustomDialog(Context cntx, String title, String msg, String positiveText, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener close, DialogInterface.OnCancelListener cancelListner) {
        AlertDialog.Builder builder = new AlertDialog.Builder(cntx);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(true);
        builder.setPositiveButton(positiveText, positiveListener);
        builder.setNegativeButton(cntx.getString(R.string.dialog_close), close);
        if (cancelListner != null){
            builder.setOnCancelListener(cancelListner);
        }
        return builder;
    }

    public static String formatTimeUntil(Context context, Date date) {
        StringBuilder sb = new StringBuilder();

        // Second-precision UTC pattern with no milliseconds field. Formatting the current time
        // with it and parsing the result back drops the milliseconds, e.g. 12:00:00.750 becomes
        // 12:00:00.000.
        DateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        dfDate.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date serverTime = new Date();
        String currenttime = dfDate.format(serverTime);

        // If parsing fails, serverTime keeps the untruncated current time and the method
        // continues.
        try {
            serverTime = dfDate.parse(currenttime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Milliseconds from now until date. A date in the past, or one equal to now, leaves the
        // builder empty, so the method returns the empty string.
        long time = date.getTime() - serverTime.getTime();

        if (time > 0) {

            Resources resources = context.getResources();
            // Each unit is taken out and subtracted before the next one is computed. For example,
            // 3,600,500 ms gives 0 days, 1 hour, 0 minutes and 0 seconds, with the 500 ms dropped,
            // so the text has hour, minute and second parts. If less than one second remains, e.g.
            // 500 ms, every part is 0 and nothing is appended.
            int _days = (int)TimeUnit.MILLISECONDS.toDays(time);
            long remaining = time - TimeUnit.DAYS.toMillis(_days);

            int _hours = (int)TimeUnit.MILLISECONDS.toHours(remaining);
            remaining -= TimeUnit.HOURS.toMillis(_hours);

            int _mins = (int)TimeUnit.MILLISECONDS.toMinutes(remaining);
            remaining -= TimeUnit.MINUTES.toMillis(_mins);

            int _secs = (int)TimeUnit.MILLISECONDS.toSeconds(remaining);

            // 1 d 2 h 3 min 4 s yields day, hour, minute and second parts for 1, 2, 3 and 4. Once a
            // larger unit is nonzero, smaller ones show even at zero. Each part is followed by a
            // space.
            if (_days > 0) {
                sb.append(resources.getQuantityString(R.plurals.days, _days, _days)); sb.append(" ");
            }

            if (_days > 0 || _hours > 0) {
                sb.append(resources.getQuantityString(R.plurals.hours, _hours, _hours)); sb.append(" ");
            }

            if (_days > 0 || _hours > 0 || _mins > 0) {
                sb.append(resources.getQuantityString(R.plurals.minutes, _mins, _mins)); sb.append(" ");
            }

            if (_days > 0 || _hours > 0 || _mins > 0 || _secs > 0) {
                sb.append(resources.getQuantityString(R.plurals.seconds, _secs, _secs)); sb.append(" ");
            }

        }

        return sb.toString();
    }

    /**
     * Walks the interfaces and their addresses in the order the platform reports them and returns
     * the first non-loopback address, which may be IPv4 or IPv6. If no address qualifies, or any
     * step throws, it returns the empty string. That includes a null interface list, which
     * Collections.list cannot accept.
     */
    public static String getLocalIpAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());

                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
        } // exceptions are ignored

        return "";
    }

    /**
     * Linear blend rounded to the nearest int: a=10, b=20, alpha=0.25 gives 10 + round(2.5) = 13.
     * Alpha 0 returns a and alpha 1 returns b; values outside 0..1 extrapolate past them.
     */
    public static int interpolate(int a, int b, float alpha) {
        return a + Math.round(alpha * (b - a));
    }

    /**
     * When a live support session is already active, shows its token and does nothing else.
     * Otherwise collects device details and posts them through client, and the callback handles
     * the reply.
     */
    public static void initializeSession(WelleliaAndroidApplication application, Activity activity, WelleliaWebClient client) {

        if (application.isLiveSupportActive()) {
            AlertDialog.Builder builder = DialogHelper
                    .createLiveSupportDialog(activity,
                                             application.getLiveSupportToken(),
                                             new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.show();
        } else {

            // Proxy use is inferred from whether the http.proxyHost system property is set; a
            // SecurityException or any other failure leaves the flag false.
            boolean useHttpProxy = false;
            try {
                useHttpProxy = System.getProperty("http.proxyHost") != null;

            } catch (Exception e) {
            }

            // Wi-Fi state comes from the application's system service, and only its enabled flag
            // is sent.
            WifiManager manager = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);

            String deviceId  = Settings.Secure.getString(activity.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // The arguments are, in order: a fixed platform label, the secure Android ID, the
            // local address, the proxy and Wi-Fi flags, the SDK level as text, the build
            // incremental joined with the release, a fixed string, and the callback that keeps the
            // activity, application and client for a retry.
            client.postSupportDebugSession("AndroidTV",
                    deviceId,
                    getLocalIpAddress(),
                    useHttpProxy,
                    manager.isWifiEnabled(),
                    String.valueOf(Build.VERSION.SDK_INT),
                    Build.VERSION.INCREMENTAL + " Release " + Build.VERSION.RELEASE,
                    "4.1.1",
                    new SupportSessionCallback(activity, application, client));
        }
    }



    /**
     * Shows an error dialog at once. For an Activity context it returns without showing anything
     * if the activity is finishing or destroyed, so no dialog is attached to a window that is
     * going away. Other contexts skip these checks.
     */
    public static void showErrorDialog(Context context, String message) {

        if (context instanceof Activity) {
            Activity activity = (Activity)context;
            if (activity.isFinishing()) {
                return;
            }
            if (activity.isDestroyed()) {
                return;
            }
        }
        new AlertDialog.Builder(context).setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Uses cancel rather than dismiss, so a cancel listener would also run;
                        // none is set on this dialog.
                        dialog.cancel();
                    }
                })
                .create().show();
    }

}
