/*
 * Keeps each Watch Next episode's last playback position in one private SharedPreferences file,
 * reached through a lazily built process-wide instance. Writes use apply, so they update memory at
 * once and reach disk in the background.
 */
package app.tvsync;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Last playback position of each episode on the Watch Next row, keyed like the rows by internal
 * provider id.
 */
public class WatchNextStore
{
    private static final String PREFS_NAME = "WatchNextStore";
    private static WatchNextStore instance;

    private final SharedPreferences prefs;

    private WatchNextStore(Context context)
    {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized WatchNextStore getInstance(Context context)
    {
        if (instance == null)
        {
            // The application context is kept rather than the caller's, so the singleton never
            // holds an activity alive.
            instance = new WatchNextStore(context.getApplicationContext());
        }
        return instance;
    }

    public void updatePosition(String key, long position)
    {
        prefs.edit().putLong(key, position).apply();
    }

    public void remove(String key)
    {
        prefs.edit().remove(key).apply();
    }
}
