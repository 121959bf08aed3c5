/*
 * Loads the catalogue sections for the locally stored user by starting several web requests in a
 * row. Each answer is cached as raw JSON under its own key, then parsed with Gson into a field.
 * Each answer, whatever its outcome, also counts toward completion. When the number of answers
 * equals the number of requests started, the callback receives the latest episodes and the latest
 * viewed episodes. Which requests run depends on the user: latest viewed and latest always, bought
 * episodes only for buyers, and either the watchlist or free episodes. Nothing is requested, and
 * the callback is never called, when the context or user is null or the user is locked.
 */
package app.tvsync;

import android.content.Context;

import app.browse.Flags;
import cache.CacheKeys;
import app.catalogue.LoadCallback;
import app.database.WelleliaDatabaseHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.wellelia.wakanimapp.common.adapter.GsonUTCDateAdapter;
import com.wellelia.wakanimapp.common.models.CatalogueEpisodeItemExtendedInformation;
import com.wellelia.wakanimapp.common.models.SmallEpisodeViewModel;
import com.wellelia.wakanimapp.common.models.User;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;
import com.wellelia.wakanimapp.test.welleliaWebclient.WebClientCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class CatalogueLoader
{
    /**
     * When null, loadCatalogue returns at once without calling the callback.
     */
    private Context context;
    /**
     * Counts of this instance's load, so loads of other instances running at the same time do not
     * mix with them.
     */
    private int loadsDone = 0;
    /**
     * Incremented before each request starts. Both counters go back to zero when the callback
     * fires, so the next load counts from scratch.
     */
    private int loadsPending = 0;

    /**
     * latestEpisodes and latestViewedEpisodes are replaced with empty lists at the start of each
     * load. A failed or empty answer therefore leaves them empty, while the other three lists keep
     * whatever an earlier load put there.
     */
    private ArrayList<CatalogueEpisodeItemExtendedInformation> latestEpisodes;
    private ArrayList<CatalogueEpisodeItemExtendedInformation> freeEpisodes;
    private ArrayList<CatalogueEpisodeItemExtendedInformation> boughtEpisodes;
    private ArrayList<SmallEpisodeViewModel> latestViewedEpisodes;
    private ArrayList<SmallEpisodeViewModel> watchlistEpisodes;

    public CatalogueLoader(Context context){
        this.context = context;
    }

    // Invokes the callback once every started request has answered.
    private void notifyIfAllLoaded(LoadCallback callback) {
        // With a user who has bought and has a valid SVOD account, four requests are started, so
        // the fourth answer (loadsDone 4 equals loadsPending 4) fires the callback.
        loadsDone++;
        if(loadsDone == loadsPending){
            loadsDone = 0;
            loadsPending = 0;


            // Only these two lists reach the callback; the bought, free and watchlist lists stay
            // in fields.
            callback.onLoaded(latestEpisodes, latestViewedEpisodes);
        }
    }
    public void loadCatalogue(WelleliaWebClient webClient, LoadCallback callback) {

        if(context == null){
            return;
        }

        // The user comes from the local database by the web client's user id, not from a network
        // call.
        User user = WelleliaDatabaseHelper.getInstance(context).getUserById(webClient.getUserId());
        // The reset happens before the user checks, so a missing or locked user still gets emptied
        // lists but no callback.
        latestEpisodes = new ArrayList<>();
        latestViewedEpisodes = new ArrayList<SmallEpisodeViewModel>();
        if (user != null)
        {
            if (user.isLocked())
            {
                return;
            }


            loadsPending++;
            // Asks for the five most recently viewed episodes.
            webClient.getLatestViewedEpisodes(5, new WebClientCallback()
            {
                @Override
                public void onResult(WelleliaWebClient.ResponseStatus status, String message, String data)
                {
                    // Only an OK status with a non-empty body is cached and parsed. Any other
                    // answer still reaches notifyIfAllLoaded, so one failed request does not stop
                    // the callback.
                    if ((status == WelleliaWebClient.ResponseStatus.OK) && (data != null) && !data.isEmpty()) {
                        CacheKeys keys = new CacheKeys(context);
                        // The raw JSON is saved before parsing, so the cache is written even when
                        // parsing fails.
                        keys.save(data, CacheKeys.LATEST_VIEWED_EPISODES);
                        try {
                            // The UTC date adapter is registered so Date fields in the JSON are
                            // read through it.
                            Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();
                            SmallEpisodeViewModel[] episodes = gson.fromJson(data, SmallEpisodeViewModel[].class);
                            latestViewedEpisodes = new ArrayList<>(Arrays.asList(episodes));
                        } catch (Exception e) {
                            if (!Flags.DISABLE_CRASH_REPORTING) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    }
                    notifyIfAllLoaded(callback);
                }
            });

            loadsPending++;
            webClient.getLatestEpisodes(new WebClientCallback()
            {
                @Override
                public void onResult(WelleliaWebClient.ResponseStatus status, String message, String data)
                {
                    if ((status == WelleliaWebClient.ResponseStatus.OK) && (data != null) && !data.isEmpty()) {
                        CacheKeys keys = new CacheKeys(context);
                        keys.save(data, CacheKeys.LATEST_EPISODES);
                        try {
                            Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();
                            CatalogueEpisodeItemExtendedInformation[] episodes = gson.fromJson(data, CatalogueEpisodeItemExtendedInformation[].class);
                            latestEpisodes = new ArrayList(Arrays.asList(episodes));
                        } catch (Exception e) {
                            if (!Flags.DISABLE_CRASH_REPORTING) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    }
                    notifyIfAllLoaded(callback);
                }
            });


            // Bought episodes are requested only for users who have bought, so a load starts three
            // or four requests in all.
            if(user.userHasBought()){
                loadsPending++;
                webClient.getLatestBoughtEpisodes(new WebClientCallback() {
                    @Override
                    public void onResult(WelleliaWebClient.ResponseStatus status, String message, String data) {
                        if ((status == WelleliaWebClient.ResponseStatus.OK) && (data != null) && !data.isEmpty()) {
                            CacheKeys keys = new CacheKeys(context);
                            keys.save(data, CacheKeys.LATEST_BOUGHT_EPISODES);
                            try {
                                Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();
                                CatalogueEpisodeItemExtendedInformation[] episodes = gson.fromJson(data, CatalogueEpisodeItemExtendedInformation[].class);
                                boughtEpisodes = new ArrayList(Arrays.asList(episodes));
                            } catch (Exception e) {
                                if (!Flags.DISABLE_CRASH_REPORTING) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }
                        }

                        notifyIfAllLoaded(callback);
                    }
                });
            }


            // Exactly one of the watchlist and free-episode requests is started: the watchlist for
            // a valid SVOD account, free episodes otherwise.
            if(user.isAccountValidSVOD()){
                loadsPending++;
                webClient.getWatchlist(new WebClientCallback() {
                    @Override
                    public void onResult(WelleliaWebClient.ResponseStatus status, String message, String data) {
                        if ((status == WelleliaWebClient.ResponseStatus.OK) && (data != null) && !data.isEmpty()) {
                            CacheKeys keys = new CacheKeys(context);
                            keys.save(data, CacheKeys.WATCHLIST);
                            try {
                                Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();
                                SmallEpisodeViewModel[] episodes = gson.fromJson(data, SmallEpisodeViewModel[].class);
                                watchlistEpisodes = new ArrayList(Arrays.asList(episodes));
                            } catch (Exception e) {
                                if (!Flags.DISABLE_CRASH_REPORTING) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }
                        }
                        notifyIfAllLoaded(callback);
                    }
                });
            }
            else {
                loadsPending++;
                webClient.getLatestFreeEpisodes(new WebClientCallback() {
                    @Override
                    public void onResult(WelleliaWebClient.ResponseStatus status, String message, String data) {
                        if ((status == WelleliaWebClient.ResponseStatus.OK) && (data != null) && !data.isEmpty()) {
                            CacheKeys keys = new CacheKeys(context);
                            // Free episodes are cached under the non-SVOD key.
                            keys.save(data, CacheKeys.NON_SVOD_EPISODES);
                            try {
                                Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();
                                CatalogueEpisodeItemExtendedInformation[] episodes = gson.fromJson(data, CatalogueEpisodeItemExtendedInformation[].class);
                                freeEpisodes = new ArrayList(Arrays.asList(episodes));
                            } catch (Exception e) {
                                if (!Flags.DISABLE_CRASH_REPORTING) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }
                        }
                        notifyIfAllLoaded(callback);
                    }
                });
            }
        }
    }
}
