package cache;

import android.content.Context;

import storage.LocalStore;

/**
 * Names of the lists the catalogue loader caches in LocalStore for the recommendation services.
 * Writers and readers use different names for the same list; each pair has one value.
 */
public class CacheKeys {

    public static final String LATEST_EPISODES = "latest_episodes";
    public static final String LAST_EPISODES = LATEST_EPISODES;
    public static final String LATEST_VIEWED_EPISODES = "latest_viewed_episodes";
    public static final String VIEWED_EPISODES = LATEST_VIEWED_EPISODES;
    public static final String LATEST_BOUGHT_EPISODES = "latest_bought_episodes";
    public static final String BOUGHT_EPISODES = LATEST_BOUGHT_EPISODES;
    public static final String COLLECTION_EPISODES = LATEST_BOUGHT_EPISODES;
    public static final String NON_SVOD_EPISODES = "free_episodes";
    public static final String FREE_EPISODES = NON_SVOD_EPISODES;
    public static final String WATCHLIST = "watchlist";

    private final LocalStore store;

    public CacheKeys(Context context) {
        this.store = new LocalStore(context);
    }

    public void save(String data, String key) {
        store.save(data, key);
    }
}
