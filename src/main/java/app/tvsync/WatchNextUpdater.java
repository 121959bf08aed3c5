/*
 * Keeps the Android TV Watch Next row in step with playback through the TV provider.
 * updateWatchNext scans every Watch Next program for rows whose internal provider id matches the
 * item's internal id. It deletes matches that are not browsable and updates browsable ones with
 * the new position, engagement time and details. It inserts a new clip program when no browsable
 * match is found, then records the position in WatchNextStore. removeWatchNext deletes every
 * matching row and removes the key from the store. Both methods query and write the provider
 * synchronously, hence the worker-thread annotation.
 */
package app.tvsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.WorkerThread;
import androidx.tvprovider.media.tv.TvContractCompat;
import androidx.tvprovider.media.tv.TvContractCompat.WatchNextPrograms;
import androidx.tvprovider.media.tv.WatchNextProgram;

import com.wellelia.wakanimapp.test.recommendations.WatchNextItem;

public class WatchNextUpdater
{
    /**
     * The cursor reads below use fixed indexes that depend on this order: 0 is the row id, 1 the
     * internal provider id, 2 the browsable flag.
     */
    private final static String[] PROJECTION = {WatchNextPrograms._ID, WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID, WatchNextPrograms.COLUMN_BROWSABLE};

    @WorkerThread
    public static void updateWatchNext(Context context, WatchNextItem item)
    {
        // The internal id is the match key, the provider id written to the row and the last
        // segment of the play intent URI.
        String key = item.getInternalId();
        String cid = item.getContentId();
        Cursor cursor = null;
        try
        {
            // No selection is passed, so all Watch Next rows the provider returns are read and
            // filtered in the loop.
            cursor = context.getContentResolver().query(WatchNextPrograms.CONTENT_URI, PROJECTION, null, null, null);
            boolean exists = false;
            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    // Rows with a null provider id are skipped; TextUtils.equals compares the key
                    // without throwing on null.
                    if (!cursor.isNull(1) && TextUtils.equals(key, cursor.getString(1)))
                    {
                        long id = cursor.getLong(0);
                        // A non-browsable match is deleted and does not set exists, so a fresh
                        // program is inserted after the loop.
                        if (cursor.getInt(2) == 0) // Not browsable
                        {
                            int result = context.getContentResolver().delete(TvContractCompat.buildWatchNextProgramUri(id), null, null);
                            if (result < 1)
                            {
                                Log.e("WelleliaTvProvider", "Delete program failed");
                            }
                        }
                        else
                        {
                            exists = true;
                            WatchNextProgram program = WatchNextProgram.fromCursor(cursor);

                            // The builder starts from the row's values and overwrites the listed
                            // fields. The position and duration casts to int hold values up to
                            // 2,147,483,647 ms, about 24.8 days.
                            ContentValues contentValues = new WatchNextProgram.Builder(program)
                                    .setWatchNextType(WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE)
                                    .setLastEngagementTimeUtcMillis(System.currentTimeMillis())
                                    .setTitle(item.getTitle())
                                    .setDescription(item.getDescription())
                                    .setPosterArtUri(Uri.parse(item.getPosterUrl()))
                                    .setEpisodeNumber(item.getEpisodeNumber())
                                    .setIntentUri(Uri.parse("https://com.wellelia.wakanimapp.test/playvideo/" + key))
                                    .setInternalProviderId(key)
                                    .setContentId(cid)
                                    .setLastPlaybackPositionMillis((int)item.getPlaybackPosition())
                                    .setDurationMillis((int)item.getDurationMillis())
                                    .build()
                                    .toContentValues();

                            Uri itemUri = TvContractCompat.buildWatchNextProgramUri(id);
                            // A failed update is only logged; the store below is still updated.
                            int result =  context.getContentResolver().update(itemUri, contentValues, null, null);
                            if (result<1)
                            {
                                Log.e("WelleliaTvProvider","Update program failed");
                            }
                        }
                    }
                }
            }
            // Reached when no browsable row matched, including when the cursor is null or every
            // match was deleted.
            if (!exists)
            {
                WatchNextProgram.Builder builder = new WatchNextProgram.Builder();
                builder.setType(TvContract.WatchNextPrograms.TYPE_CLIP)
                        .setWatchNextType(WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE)
                        .setLastEngagementTimeUtcMillis(System.currentTimeMillis())
                        .setTitle(item.getTitle())
                        .setDescription(item.getDescription())
                        .setPosterArtUri(Uri.parse(item.getPosterUrl()))
                        .setEpisodeNumber(item.getEpisodeNumber())
                        .setIntentUri(Uri.parse("https://com.wellelia.wakanimapp.test/playvideo/" + key))
                        .setInternalProviderId(key)
                        .setContentId(cid)
                        .setLastPlaybackPositionMillis((int)item.getPlaybackPosition())
                        .setDurationMillis((int)item.getDurationMillis());
                ContentValues cv = builder.build().toContentValues();
                Uri programUri = context.getContentResolver().insert(WatchNextPrograms.CONTENT_URI, cv);
                // The insert counts as failed on a null or empty Uri; the failure is only logged.
                if (programUri == null || programUri.equals(Uri.EMPTY))
                {
                    Log.e("WelleliaTvProvider", "Insert watch next program failed");
                }
            }

            // The stored position is updated whether or not the provider write succeeded.
            WatchNextStore wns = WatchNextStore.getInstance(context);
            wns.updatePosition(key, item.getPlaybackPosition());
        }
        finally
        {
            // The finally block closes the cursor even if a provider call throws.
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }


    @WorkerThread
    public static void removeWatchNext(final Context context, String contentId)
    {
        // The argument is matched against the internal provider id column, the same value
        // updateWatchNext writes from the item's internal id.
        final String key = contentId;
        Cursor cursor = null;
        try
        {
            cursor = context.getContentResolver().query(WatchNextPrograms.CONTENT_URI, PROJECTION, null, null, null);

            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    if (!cursor.isNull(1) && TextUtils.equals(key, cursor.getString(1)))
                    {
                        long id = cursor.getLong(0);
                        // Every matching row is deleted, and the store entry is removed for each
                        // match even when the delete reports no rows.
                        int result =  context.getContentResolver().delete(TvContractCompat.buildWatchNextProgramUri(id), null, null);
                        if(result < 1){
                            Log.e("WelleliaTvProvider","Delete program failed");
                        }

                        WatchNextStore wns = WatchNextStore.getInstance(context);
                        wns.remove(key);
                    }
                }
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

}
