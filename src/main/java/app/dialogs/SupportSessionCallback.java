/*
 * Handles the answer to a live-support session request for an activity. onResult drops the answer
 * when the activity is gone; otherwise it builds a dialog for the status and shows it. Success
 * also records the session in the application. A failure shows a dialog whose close button
 * finishes the activity, and whose retry button is given this callback again.
 */
package app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.wellelia.wakanimapp.test.WelleliaAndroidApplication;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;
import com.wellelia.wakanimapp.test.welleliaWebclient.WebClientCallback;

/**
 * Receives the reply to the live-support session request (postSupportDebugSession).
 * Keeps activity, application and client so RetryClickListener can rerun initializeSession with
 * the same objects.
 */
class SupportSessionCallback implements WebClientCallback {
    final Activity activity;
    final WelleliaAndroidApplication application;
    final WelleliaWebClient client;

    /**
     * The activity may be null; onResult and the close buttons test it before using it.
     */
    SupportSessionCallback(Activity activity, WelleliaAndroidApplication application, WelleliaWebClient client) {
        this.activity = activity;
        this.application = application;
        this.client = client;
    }

    @Override
    public void onResult(WelleliaWebClient.ResponseStatus responseStatus, String resourcePath, String value) {

        // A missing or finishing activity drops the reply entirely, including the live-support flag and
        // token update done on success.
        if (activity == null) {
            return;
        }

        if (activity.isFinishing()) {
            return;
        }

        // OK stores the token and shows it. NETWORK_BAD_REQUEST shows nothing. Every other status
        // shows an error dialog.
        AlertDialog.Builder builder =
        (responseStatus == WelleliaWebClient.ResponseStatus.OK)
          ? createLiveSupportSuccess(value)
          : (responseStatus == WelleliaWebClient.ResponseStatus.NETWORK_BAD_REQUEST)
            ? null
            : createRequestError(responseStatus);

        if (builder != null) {
            builder.show();
        }
    }

    /**
     * Success path: the session is recorded in the application first, and then the token dialog is
     * built.
     */
    private AlertDialog.Builder createLiveSupportSuccess(String deviceToken) {

        // Enabling live support makes later initializeSession calls show this token instead of posting
        // again. A null value on OK throws NullPointerException.
        application.setLiveSupportActive(true);
        application.setLiveSupportToken(deviceToken.toString());

        return DialogHelper
                .createLiveSupportDialog(activity,
                                         deviceToken,
                                         new DialogInterface.OnClickListener() {

                                             // Closing the token dialog only dismisses it and
                                             // leaves the activity open.
                                             public void onClick(DialogInterface dialog, int which) {
                                                 dialog.dismiss();
                                             }

                                         });
    }

    /**
     * The retry listener is given this same callback, so the answer to a retried request comes
     * back here with the same activity and application.
     */
    private AlertDialog.Builder createRequestError(WelleliaWebClient.ResponseStatus responseStatus) {

        // Georestriction offers only close, and other failures offer retry or close. Either close
        // finishes the activity.
        return (responseStatus == WelleliaWebClient.ResponseStatus.NETWORK_IS_GEORESTRICTED)
            ? DialogHelper
                .createGeoRestrictedDialog(activity,
                                           new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    if (activity != null) {
                                                        activity.finish();
                                                    }
                                                }
                                           })
          
            : DialogHelper
                .createRequestFailedDialog(activity,
                                           new RetryClickListener(this),
                                           new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    if (activity != null) {
                                                        activity.finish();
                                                    }
                                                }
                                            });
    }

}
