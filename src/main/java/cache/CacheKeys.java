/*
 * Pairs fixed list names with a LocalStore made from the given context; save hands the data
 * straight to that store under the chosen name, which is meant to be one of the constants here.
 */
package cache;

import android.content.Context;

import storage.LocalStore;

/**
 * Names of the lists the catalogue loader caches in LocalStore for the recommendation services.
 */
public class CacheKeys {

    public static final String LATEST_EPISODES = "latest_episodes";
    public static final String LATEST_VIEWED_EPISODES = "latest_viewed_episodes";
    public static final String LATEST_BOUGHT_EPISODES = "latest_bought_episodes";
    public static final String NON_SVOD_EPISODES = "free_episodes";
    public static final String WATCHLIST = "watchlist";

    private final LocalStore store;

    public CacheKeys(Context context) {
        this.store = new LocalStore(context);
    }

    /**
     * Data comes first and the name second, the reverse of the usual key-value order.
     */
    public void save(String data, String key) {
        store.save(data, key);
    }
}
