/*
 * Picks the refresh path by Android release. From 8.0 it schedules
 * ProvideDataRecommendationsJobService, which replaces any pending request, and below that it
 * starts ProvideDataRecommendationsService directly.
 */
package com.wellelia.wakanimapp.test.recommendations;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Refreshes the home-screen content on boot and each time the screen comes on: the job from
 * Android 8.0, the service before that.
 */
public class DataRecommendationsBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's action is never checked, so every broadcast delivered here triggers a
        // refresh.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ProvideDataRecommendationsJobService.schedule(context);
        } else {
            context.startService(new Intent(context, ProvideDataRecommendationsService.class));
        }
    }
}
