/*
 * Starts ProvideDataLocalShowsService for any broadcast it receives, whatever the action. A plain
 * startService is tried first. If the system refuses it with IllegalStateException, the receiver
 * retries with startForegroundService, and any failure of that is only logged.
 */
package com.wellelia.wakanimapp.test.globalsearch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Refreshes the global-search shows on boot and each time the screen comes on, starting the
 * service the way the Application does.
 */
public class DataLocalShowsBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, ProvideDataLocalShowsService.class);

        try {
            context.startService(serviceIntent);
        } catch (IllegalStateException e) {
            try {
                // Below Android 8.0 the refusal is dropped and no service starts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent);
                }
            } catch (Exception ex) {
                Log.d("Broadcast exception", ex.toString());
            }
        }
    }
}
