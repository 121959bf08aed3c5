/*
 * Queues removal of one episode's Watch Next rows. start puts the content id in an extra and
 * starts this service. onHandleIntent reads the id back and passes it to
 * WatchNextUpdater.removeWatchNext on the worker thread.
 */
package com.wellelia.wakanimapp.test.recommendations;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import app.tvsync.WatchNextUpdater;

/**
 * Removes the Watch Next rows of one episode, on the IntentService worker thread.
 */
public class DeleteWatchNextService extends IntentService {

    private static final String TAG = "DeleteWatchNextService";
    /**
     * Extra key shared by start and onHandleIntent.
     */
    private static final String EXTRA_CONTENT_ID = "contentId";

    public DeleteWatchNextService() {
        super(TAG);
    }

    public static void start(Context context, String contentId) {
        Intent intent = new Intent(context, DeleteWatchNextService.class);
        intent.putExtra(EXTRA_CONTENT_ID, contentId);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // getStringExtra returns null when the extra is missing, and that null is passed on as is.
        WatchNextUpdater.removeWatchNext(this, intent.getStringExtra(EXTRA_CONTENT_ID));
    }
}
