/*
 * Queues a Watch Next update for one episode. start puts the item in the intent as a Serializable
 * extra and starts this service. onHandleIntent reads the item back and passes it to
 * WatchNextUpdater, one intent at a time.
 */
package com.wellelia.wakanimapp.test.recommendations;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import app.tvsync.WatchNextUpdater;

/**
 * Adds or updates the Watch Next row of one episode. WatchNextUpdater talks to the TV provider, so
 * it runs here on the IntentService worker thread.
 */
public class AddWatchNextService extends IntentService {

    private static final String TAG = "AddWatchNextService";
    /**
     * Extra key shared by start and onHandleIntent. Both sides must use the same string for the
     * item to arrive.
     */
    private static final String EXTRA_ITEM = "watchNextItem";

    public AddWatchNextService() {
        super(TAG);
    }

    public static void start(Context context, WatchNextItem item) {
        Intent intent = new Intent(context, AddWatchNextService.class);
        intent.putExtra(EXTRA_ITEM, item);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // getSerializableExtra returns null when the extra is missing, and that null is passed on
        // as is.
        WatchNextUpdater.updateWatchNext(this, (WatchNextItem) intent.getSerializableExtra(EXTRA_ITEM));
    }
}
