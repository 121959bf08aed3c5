/*
 * Publishes the signed-in user's cached episode lists to the TV home screen from a background
 * worker. onStartCommand first refreshes the caches through CatalogueLoader and only then queues
 * the intent, so onHandleIntent reads fresh LocalStore text. onHandleIntent loads the current user
 * from WelleliaDatabaseHelper, decodes up to five JSON lists and takes one of two paths. On O and
 * later it keeps four preview channels in step with the TV provider and mirrors channel and
 * program ids in the local database. Before O it builds recommendation notifications, compares
 * them with the set saved by the previous run and posts only new or changed ones, using the
 * per-run fields shownEpisodeIds and builders.
 */
package com.wellelia.wakanimapp.test.recommendations;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.tvprovider.media.tv.Channel;
import androidx.tvprovider.media.tv.ChannelLogoUtils;
import androidx.tvprovider.media.tv.PreviewProgram;
import androidx.tvprovider.media.tv.TvContractCompat;
import androidx.tvprovider.media.tv.TvContractCompat.Channels;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.wellelia.androidtv.R;
import com.wellelia.wakanimapp.common.adapter.GsonUTCDateAdapter;
import com.wellelia.wakanimapp.common.models.CatalogueEpisodeItemExtendedInformation;
import com.wellelia.wakanimapp.common.models.SmallEpisodeViewModel;
import com.wellelia.wakanimapp.common.models.TvChannel;
import com.wellelia.wakanimapp.common.models.TvProgram;
import com.wellelia.wakanimapp.common.models.User;
import com.wellelia.wakanimapp.test.MainActivity;
import com.wellelia.wakanimapp.test.VideoActivity;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;
import app.database.WelleliaDatabaseHelper;
import app.tvsync.CatalogueLoader;
import cache.CacheKeys;
import storage.LocalStore;
import app.dialogs.Analytics;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * IntentService that publishes the user's episode lists on the TV home screen. On Android O and
 * later they become preview channels and programs in the TV provider; earlier they become
 * recommendation notifications. The lists come from the LocalStore caches.
 */
public class ProvideDataRecommendationsService extends IntentService {

    /**
     * Serves both as the worker thread name passed to the IntentService constructor and as the log
     * tag for image and insert failures.
     */
    private static final String TAG = "RecommendationService";

    /**
     * Fetched once in onCreate. Only the pre-O path uses it, to cancel stale recommendations and
     * to post new ones under their episode ids.
     */
    private NotificationManager notificationManager;
    /**
     * Holds this service, assigned in onCreate. loadBitmap passes it to Glide, and onHandleIntent
     * gives up at once while it is still null.
     */
    private Context context;

    /**
     * Created in onCreate. It is the source of every JSON episode cache, and on the pre-O path it
     * also keeps the builder map that the next run compares against.
     */
    private LocalStore store;

    /**
     * Both are filled only on the pre-O path. builders maps episode id to its recommendation, and
     * shownEpisodeIds lists the same ids for the duplicate check. Both are cleared at the start of
     * each intent, so a queued intent starts from nothing.
     */
    private ArrayList<Integer> shownEpisodeIds = new ArrayList<>();
    private HashMap<Integer, RecommendationBuilder> builders = new HashMap<>();


    /**
     * The string handed to super names the worker thread on which onHandleIntent runs, one intent
     * at a time.
     */
    public ProvideDataRecommendationsService() {
        super(TAG);
    }

    /**
     * Builds the tap action for a catalogue episode. It opens VideoActivity with the playback
     * position, duration, purchase state and tags, with MainActivity's parent stack behind it for
     * back navigation. FLAG_IMMUTABLE keeps the receiver from filling in the intent.
     */
    private PendingIntent buildEpisodePendingIntent(CatalogueEpisodeItemExtendedInformation mCatalogueEpisodeItem) {
        // The extras below are read by the receiving activity under these exact keys, so a key
        // renamed here has to be renamed on the reading side too.
        Intent mIntent = new Intent(this, VideoActivity.class);
        mIntent.putExtra("idEpisodeItem", mCatalogueEpisodeItem.getId());
        mIntent.putExtra("position", mCatalogueEpisodeItem.getPlayTime());
        mIntent.putExtra("duration", mCatalogueEpisodeItem.getDuration());
        mIntent.putExtra("userHasBought", mCatalogueEpisodeItem.isAlreadyBought());

        // Tags are added only when present, so the receiver sees a missing extra rather than a
        // null value under the key.
        if (mCatalogueEpisodeItem.getTags() != null) {
            mIntent.putExtra("episodeTags", mCatalogueEpisodeItem.getTags());
        }
        // addParentStack pulls in the parent chain declared for MainActivity, and the episode
        // intent is pushed on top. Pressing back from the video then goes through that chain
        // instead of leaving the app.
        TaskStackBuilder mTaskStackBuilder = TaskStackBuilder.create(this);
        mTaskStackBuilder.addParentStack(MainActivity.class);
        mTaskStackBuilder.addNextIntent(mIntent);
        // The action is the episode id so that each episode gets its own PendingIntent.
        // PendingIntent matching ignores extras, so with request code 0 and FLAG_UPDATE_CURRENT,
        // two episodes with the same action would share one PendingIntent and the later one's
        // extras would replace the earlier one's. The action must be on the intent by the time
        // getPendingIntent runs.
        mIntent.setAction(Long.toString(mCatalogueEpisodeItem.getId()));
        // Every episode uses request code 0, so only the action set just above tells their
        // PendingIntents apart. FLAG_UPDATE_CURRENT then replaces the extras of an existing match,
        // so a rerun carries the newer position and purchase state.
        return mTaskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
    /**
     * Same as buildEpisodePendingIntent for a viewed episode, except that back navigation follows
     * the parents declared for VideoActivity rather than MainActivity.
     */
    private PendingIntent buildViewedEpisodePendingIntent(SmallEpisodeViewModel mSmallEpisodeItem) {
        // The fields come from SmallEpisodeViewModel, whose id accessor is getEpisodeId rather
        // than getId. The extra keys stay the same, so the player reads both kinds of tap action
        // alike.
        Intent mIntent = new Intent(this, VideoActivity.class);
        mIntent.putExtra("idEpisodeItem", mSmallEpisodeItem.getEpisodeId());
        mIntent.putExtra("position", mSmallEpisodeItem.getPlayTime());
        mIntent.putExtra("duration", mSmallEpisodeItem.getDuration());
        mIntent.putExtra("userHasBought", mSmallEpisodeItem.isAlreadyBought());

        if (mSmallEpisodeItem.getTags() != null) {
            mIntent.putExtra("episodeTags", mSmallEpisodeItem.getTags());
        }
        TaskStackBuilder mTaskStackBuilder = TaskStackBuilder.create(this);
        mTaskStackBuilder.addParentStack(VideoActivity.class);
        mTaskStackBuilder.addNextIntent(mIntent);
        // As in buildEpisodePendingIntent, the episode id as action keeps each viewed episode's
        // PendingIntent distinct, because extras play no part in matching.
        mIntent.setAction(Long.toString(mSmallEpisodeItem.getEpisodeId()));
        return mTaskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Every channel uses this one TV input id, built from the MainActivity component.
     */
    private String getInputId(Context context) {
        // The component pairs the context's package with the MainActivity class name. Any change
        // to that class name changes the input id of channels created afterwards.
        ComponentName componentName = new ComponentName(context, MainActivity.class.getName());
        // All four channels are built with this one string, so they share a single input and are
        // told apart only by name and internal provider id.
        return TvContractCompat.buildInputId(componentName);
    }

    /**
     * Blocks on Glide's submit().get() until the image is loaded, so it must run off the main
     * thread; onHandleIntent runs on the IntentService worker thread. Returns null for a null or
     * empty url and on any failure, including a malformed URI, which is only logged. Uses the
     * context set in onCreate.
     */
    public Bitmap loadBitmap(String url, int width, int height) {
        // Stays null unless the url is usable and Glide's future completes. Callers pass a null
        // result straight on to the recommendation builder.
        Bitmap bitmap = null;

        if (url != null && !url.isEmpty()) {
            URI uri;
            try {
                // Building a java.net.URI only checks the syntax. A malformed url throws
                // URISyntaxException, which skips the load and ends in the catch below.
                uri = new URI(url);
                // submit(width, height) asks Glide for a bitmap decoded at that target size. get()
                // blocks the worker thread until it arrives, and throws if the load fails or the
                // wait is interrupted.
                bitmap = Glide.with(context).asBitmap().load(uri.toString()).submit(width, height).get();
            } catch (Exception e) {
                // Every failure, whether syntax, network, decode or interruption, is reduced to
                // one log line, and the method falls through to return null.
                Log.e(TAG, e.toString());
            }
        }
        return bitmap;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be assigned before any intent is handled, since loadBitmap and onHandleIntent both
        // read this field rather than using this directly.
        context = this;
        // One LocalStore per service instance. All cache reads and the saved builder map go
        // through it.
        store = new LocalStore(this);

        // The guard keeps the same manager for the life of the instance even if onCreate were
        // entered again.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
    }


    /**
     * Refreshes the cached lists through CatalogueLoader first; the intent reaches onHandleIntent
     * once every request has answered.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is queued only from the loader callback. super.onStartCommand hands it to the
        // worker, which then calls onHandleIntent. The two loaded lists passed to the callback are
        // ignored, because onHandleIntent reads the caches back from LocalStore. If the callback
        // never runs, this intent is never handled.
        new CatalogueLoader(this).loadCatalogue(new WelleliaWebClient(this, true), (latestEpisodes, latestViewed) -> super.onStartCommand(intent, flags, startId));
        // Returned at once, before the loader answers. With START_NOT_STICKY the system does not
        // recreate the service for this intent if the process is killed first.
        return START_NOT_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // context is set in onCreate; without it nothing is read or published.
        if (context == null) {
            return;
        }
        shownEpisodeIds.clear();
        builders.clear();
        // Every list starts empty, so a missing or unreadable cache and an empty cache look the
        // same to the isEmpty checks below.
        ArrayList<CatalogueEpisodeItemExtendedInformation> episodes = new ArrayList<>();
        ArrayList<CatalogueEpisodeItemExtendedInformation> bought_episodes = new ArrayList<>();
        ArrayList<CatalogueEpisodeItemExtendedInformation> free_episodes = new ArrayList<>();
        ArrayList<SmallEpisodeViewModel> viewed_episodes = new ArrayList<>();
        ArrayList<SmallEpisodeViewModel> watchlists_episodes = new ArrayList<>();
        WelleliaDatabaseHelper mDB;
        // Shared by all pre-O loops. Each added episode reassigns both before its builder is made,
        // so no image carries over from one episode to the next.
        Bitmap poster = null;
        Bitmap bitmap = null;

        WelleliaWebClient webClientSvc;
        // Used here only to get the id of the current user for the database lookup.
        webClientSvc = new WelleliaWebClient(context);

        mDB = WelleliaDatabaseHelper.getInstance(context);

        User mCurrentUser;
        // If there is no stored user for the client's id, or the user is locked, no channel,
        // program or notification is changed.
        mCurrentUser = mDB.getUserById(webClientSvc.getUserId());
        if (mCurrentUser == null) {
            return;
        } else if (mCurrentUser.isLocked()) {
            // If user is locked, doing nothing
            return;
        }

        // Analytics is tagged with the user id only after the user has passed the null and locked
        // checks.
        Analytics.setUserId(mCurrentUser.getUserId());

        // Each cache is optional. Absent or empty text, or JSON that decodes to null or an empty
        // array, leaves its list empty. Dates go through GsonUTCDateAdapter. Text that is not
        // valid JSON makes fromJson throw, and that is not caught here.
        String strEpisodesCache = store.getString(CacheKeys.LATEST_EPISODES);
        if (strEpisodesCache != null && strEpisodesCache.length() > 0) {
            // A fresh Gson with the same UTC date adapter is built for each cache. The instances
            // share nothing, so the blocks can be moved or removed independently.
            Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();
            CatalogueEpisodeItemExtendedInformation[] episodesArray = gson.fromJson(strEpisodesCache, CatalogueEpisodeItemExtendedInformation[].class);
            if (episodesArray != null && episodesArray.length > 0) {
                // Copied into a new ArrayList so the list can grow, unlike the fixed-size view
                // that Arrays.asList returns.
                episodes = new ArrayList<>(Arrays.asList(episodesArray));
            }
        }

        // The viewed cache is read on every run, but only the pre-O notification path uses it.
        String strEpisodesCacheViewed = store.getString(CacheKeys.LATEST_VIEWED_EPISODES);
        if (strEpisodesCacheViewed != null && strEpisodesCacheViewed.length() > 0) {
            Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();
            SmallEpisodeViewModel[] episodesViewedArray = gson.fromJson(strEpisodesCacheViewed, SmallEpisodeViewModel[].class);
            if (episodesViewedArray != null && episodesViewedArray.length > 0) {
                viewed_episodes = new ArrayList<>(Arrays.asList(episodesViewedArray));
            }
        }

        // Bought episodes are read only for a user who has bought. The watchlist is read only with
        // a valid SVOD account and the free list only without one, so at most one of those two
        // lists is filled.
        if (mCurrentUser.userHasBought()) {
            String strBoughtEpisodesCache = store.getString(CacheKeys.LATEST_BOUGHT_EPISODES);
            if (strBoughtEpisodesCache != null && strBoughtEpisodesCache.length() > 0) {
                Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();
                CatalogueEpisodeItemExtendedInformation[] episodesArray = gson.fromJson(strBoughtEpisodesCache, CatalogueEpisodeItemExtendedInformation[].class);
                if (episodesArray != null && episodesArray.length > 0) {
                    bought_episodes = new ArrayList<>(Arrays.asList(episodesArray));
                }
            }
        }

        if (mCurrentUser.isAccountValidSVOD()) {
            String strWatchlistEpisodesCache = store.getString(CacheKeys.WATCHLIST);
            if (strWatchlistEpisodesCache != null && strWatchlistEpisodesCache.length() > 0) {
                Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();
                // The watchlist decodes into SmallEpisodeViewModel, while the other lists use
                // CatalogueEpisodeItemExtendedInformation. That is why the watchlist sync below
                // builds program names from getEpisodeNumber and ids from getEpisodeId.
                SmallEpisodeViewModel[] episodesArray = gson.fromJson(strWatchlistEpisodesCache, SmallEpisodeViewModel[].class);
                if (episodesArray != null && episodesArray.length > 0) {
                    watchlists_episodes = new ArrayList<>(Arrays.asList(episodesArray));
                }
            }
        } else {
            String strFreeEpisodesCache = store.getString(CacheKeys.NON_SVOD_EPISODES);
            if (strFreeEpisodesCache != null && strFreeEpisodesCache.length() > 0) {
                Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();
                CatalogueEpisodeItemExtendedInformation[] episodesArray = gson.fromJson(strFreeEpisodesCache, CatalogueEpisodeItemExtendedInformation[].class);
                if (episodesArray != null && episodesArray.length > 0) {
                    free_episodes = new ArrayList<>(Arrays.asList(episodesArray));
                }
            }
        }

        // Android O and later: publish preview channels instead of notifications
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // viewed_episodes is not checked because the preview channels do not use it. Returning
            // here leaves all existing channels and programs untouched, including those of
            // channels the user is no longer eligible for.
            if (episodes.isEmpty() && bought_episodes.isEmpty() && watchlists_episodes.isEmpty() && free_episodes.isEmpty()) {
                return;
            }
            // Channels are found by these fixed names in the local table, and the same names key
            // their programs. When no row has this name the result is null, and nothing below
            // creates the row, so this channel is skipped for the rest of the run.
            TvChannel last_ep = mDB.getChannelByName("Last episodes");

            // A locked user's channel is deleted from the provider and marked unpublished in
            // memory only. The block below then sees it unpublished, inserts a fresh channel and
            // persists the new id, skipping only the browsable request.
            if (mCurrentUser.isLocked() && last_ep != null && last_ep.getChannelId() != null) {

                getContentResolver().delete(TvContractCompat.buildChannelUri(last_ep.getChannelId()), null, null);
                last_ep.setPublished(false);
                last_ep.setChannelId(null);

            }
            // A channel record is published once. The provider id is persisted with the published
            // flag, so later runs reuse the channel instead of inserting another.
            if (last_ep != null && !last_ep.isPublished()) {
                // The android.resource URI names the logo drawable by package, type and entry
                // name. It is used only as the app link icon; the logo itself is stored separately
                // after the insert.
                Uri channelLogoUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                        + "://" + context.getResources().getResourcePackageName(R.drawable.app_channel_logo)
                        + '/' + context.getResources().getResourceTypeName(R.drawable.app_channel_logo) + '/'
                        + context.getResources().getResourceEntryName(R.drawable.app_channel_logo));



                Channel.Builder builder = new Channel.Builder();
                String inputId = getInputId(context);
                // The display name and internal provider id come from the local row, so the
                // provider channel can be traced back to that row.
                builder.setDisplayName(last_ep.getChannelName())
                        .setType(Channels.TYPE_PREVIEW)
                        .setInputId(inputId)
                        .setAppLinkIntentUri(Uri.parse("https://tvapp.example/startapp"))
                        .setInternalProviderId(last_ep.getChannelNameId())
                        .setAppLinkColor(Color.parseColor("#171717"))
                        .setAppLinkIconUri(channelLogoUri);
                // The provider returns the new row's URI, and its last segment is the channel id
                // that programs reference.
                Uri channelUri = getContentResolver().insert(Channels.CONTENT_URI, builder.build().toContentValues());
                // A null answer leaves the row unpublished, so creation is retried on the next run.
                if (channelUri != null) {
                    long channelId1 = ContentUris.parseId(channelUri);

                    // Decoded from resources on every creation, because storeChannelLogo needs a
                    // Bitmap rather than the resource URI.
                    Bitmap icon1 = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_channel_logo);
                    // The logo is stored after the insert because it is keyed by the new channel id.
                    ChannelLogoUtils.storeChannelLogo(context, channelId1, icon1);

                    // Requesting browsable asks the system to show the channel. For a locked user it
                    // is skipped, so the channel exists but is not offered.
                    if (!mCurrentUser.isLocked()) {
                        TvContractCompat.requestChannelBrowsable(this, channelId1);
                    }
                    // The published flag and the provider id are set together and written in one
                    // update, so a stored row never has one without the other after a successful
                    // insert.
                    last_ep.setPublished(true);
                    last_ep.setChannelId(channelId1);
                    mDB.updateTvChannel(last_ep);
                }

            }


            // Stored programs of this channel, read before any pruning. The list may be null.
            ArrayList<TvProgram> programs = mDB.getProgramInChannel("Last episodes");

            // Two outcomes. With a non-empty list and an unlocked user the channel is pruned and
            // synced. Otherwise every stored program of this channel is deleted from the provider
            // and from the table, while the channel itself stays.
            if (!episodes.isEmpty() && !mCurrentUser.isLocked()) {
                // When episodes exist but the channel record is missing or unpublished, neither
                // this branch nor the else branch removes anything.
                if (last_ep != null && last_ep.isPublished()) {
                    if (programs != null) {
                        // nbLoop is the 1-based position in episodes. It is reset for each stored
                        // program, so each program is compared from the first episode again.
                        int nbLoop = 1;
                        // Pruning pass. A stored program survives if its name matches one of the
                        // first 10 episodes, which are the same 10 that get programs below. The
                        // match test runs before the delete, so a match on the 10th episode still
                        // keeps the program. With a shorter list the delete fires at its last
                        // episode; with 7 episodes, an unmatched program is removed at the 7th.
                        for (TvProgram pro : programs) {
                            nbLoop = 1;
                            for (CatalogueEpisodeItemExtendedInformation ep : episodes) {
                                if (nbLoop > 10 || pro.getProgramName().equals(ep.getShow().getName() + " " + ep.getNumero())) {
                                    break;
                                }
                                // The 10th episode, or the last of a shorter list, was reached
                                // without a match, so the program is removed from the provider and
                                // then from the local table.
                                if (nbLoop == Math.min(10, episodes.size())) {
                                    context.getContentResolver().delete(TvContractCompat.buildPreviewProgramUri(pro.getProgramId()), null, null);
                                    mDB.removeProgramById(pro.getProgramId());
                                }
                                nbLoop++;
                            }

                        }
                    }
                    // Weights run from 10 for the first episode down to 1 for the 10th; the 3rd
                    // episode gets 8. TvContract treats a larger weight as more relevant, so list
                    // order becomes row order.
                    int nbEpisode = 1;
                    int weight = 10;

                    for (CatalogueEpisodeItemExtendedInformation object : episodes) {
                        // Same limit of 10 as the pruning pass, so only the programs that survived
                        // pruning can be matched here.
                        if (nbEpisode > 10) {
                            break;
                        }
                        // toCreate stays true unless a stored program has the same composite name,
                        // in which case idTvProgram keeps that program's provider id for the
                        // weight update.
                        boolean toCreate = true;
                        Long idTvProgram = null;
                        if (programs != null) {
                            // Programs are keyed by show name, a space and the episode number,
                            // e.g. show X episode 3 gives "X 3". Two episodes with the same show
                            // name and number map to one program. Programs deleted in the pass
                            // above are still in this list, but they matched none of the first 10
                            // episodes, so this lookup never returns them.
                            for (TvProgram programInDB : programs) {
                                if (programInDB.getProgramName().equals(object.getShow().getName() + " " + object.getNumero())) {
                                    toCreate = false;
                                    idTvProgram = programInDB.getProgramId();
                                    break;
                                }

                            }
                        }
                        if (toCreate) {
                            // The episode image becomes the program's poster art. Uri.parse does
                            // not check the text, so whatever the cache held is written to the
                            // provider.
                            String thumbnailUri = object.getTrueImageUrl();


                            // The channel is read back from the database so that the persisted
                            // channel id is used, whether it was inserted just now or in an
                            // earlier run.
                            TvChannel channel = mDB.getChannelByName("Last episodes");
                            PreviewProgram.Builder program1 = new PreviewProgram.Builder();

                            // Title is the show name and description the episode title. Both the
                            // internal provider id and the content id hold the episode id as text,
                            // and the intent URI ends with the same id. The channel id is read
                            // from the row just fetched, never from last_ep.
                            PreviewProgram program = program1.setChannelId(channel.getChannelId())
                                    .setTitle(object.getShow().getName())
                                    .setDescription(object.getTitle())
                                    .setPosterArtUri(Uri.parse(thumbnailUri))
                                    .setEpisodeNumber(object.getNumero())
                                    .setIntentUri(Uri.parse("https://tvapp.example/playvideo/" + object.getId()))
                                    .setInternalProviderId(object.getId().toString())
                                    .setContentId(object.getId().toString())
                                    .setWeight(weight)
                                    .setPosterArtAspectRatio(TvContractCompat.PreviewPrograms.ASPECT_RATIO_3_2)
                                    .setType(TvContractCompat.PreviewProgramColumns.TYPE_MOVIE)
                                    .build();

                            // On success the provider returns the new row's URI, whose last
                            // segment is the program id used for later updates and deletes.
                            Uri uri = context.getContentResolver().insert(TvContractCompat.PreviewPrograms.CONTENT_URI, program.toContentValues());
                            // A failed insert is only logged and no local row is written, so the
                            // episode is treated as new again on the next run.
                            if (uri == null || uri.equals(Uri.EMPTY)) {
                                Log.e(TAG, "Insert program failed");
                            } else {
                                // The local row stores the same composite name used for matching
                                // together with the provider id, which links the two for later
                                // runs.
                                Long idTvProgramNew = ContentUris.parseId(uri);
                                TvProgram tvprog = new TvProgram(object.getShow().getName() + " " + object.getNumero(), idTvProgramNew);
                                mDB.addProgramIntoChannel(tvprog, "Last episodes");
                            }
                        } else {

                            // Only the weight of an existing program is refreshed, and only while
                            // its channel is browsable. In a channel the user has hidden, existing
                            // programs keep their old weight.
                            if (idTvProgram != null) {

                                // The channel row is read back to check whether the user currently
                                // allows it to be browsed.
                                Uri uriChanel1 = TvContractCompat.buildChannelUri(last_ep.getChannelId());
                                try (Cursor cursor2 = context.getContentResolver().query(uriChanel1, null, null, null, null)) {
                                    // On a fresh cursor moveToNext moves to the first row. It is
                                    // false when the channel row no longer exists, and then no
                                    // weight is touched.
                                    if (cursor2 != null && cursor2.moveToNext()) {

                                        Channel channel1 = Channel.fromCursor(cursor2);
                                        if (channel1.isBrowsable()) {
                                            Uri rtUri = TvContractCompat.buildPreviewProgramUri(idTvProgram);
                                            try (Cursor cursor3 = context.getContentResolver().query(rtUri, null, null, null, null)) {
                                                if (cursor3 != null && cursor3.moveToNext()) {
                                                    // The builder starts as a copy of the stored
                                                    // program, so every other column is written back
                                                    // unchanged along with the new weight.
                                                    PreviewProgram programActual = PreviewProgram.fromCursor(cursor3);
                                                    PreviewProgram.Builder program = new PreviewProgram.Builder(programActual);
                                                    program.setWeight(weight);
                                                    context.getContentResolver().update(rtUri, program.build().toContentValues(), null, null);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Both counters advance for created and for existing programs, so weight
                        // always follows list position. The 10th episode gets weight 1 whether it
                        // was inserted now or earlier.
                        nbEpisode++;
                        weight --;
                    }
                }
            } else if (programs != null ) {
                // Reached when the list is empty or the user is locked. Each program is deleted
                // from the provider first and then from the local table.
                for (TvProgram pro : programs) {
                    context.getContentResolver().delete(TvContractCompat.buildPreviewProgramUri(pro.getProgramId()), null, null);
                    mDB.removeProgramById(pro.getProgramId());
                }
            }


            // The watchlist channel follows the same pattern as Last episodes, but its eligibility
            // rule is a valid SVOD account.
            TvChannel watch_list = mDB.getChannelByName("Watchlist");

            // The watchlist channel is dropped when the user is locked or has no valid SVOD
            // account, the same conditions under which its programs are cleared below. The stored
            // row is marked unpublished, so the next block creates it again only once the user
            // qualifies.
            if ((mCurrentUser.isLocked() || !mCurrentUser.isAccountValidSVOD()) && watch_list != null && watch_list.getChannelId() != null) {

                getContentResolver().delete(TvContractCompat.buildChannelUri(watch_list.getChannelId()), null, null);
                watch_list.setPublished(false);
                watch_list.setChannelId(null);
                // Here the unpublished state is written to the database, so it survives the run
                // even if creation below does not happen.
                mDB.updateTvChannel(watch_list);

            }
            // Unlike the other channels, this one is never requested browsable here and gets no
            // app link color or icon.
            if (watch_list != null&& !watch_list.isPublished() && !mCurrentUser.isLocked() && mCurrentUser.isAccountValidSVOD()) {

                Channel.Builder builder = new Channel.Builder();
                String inputId = getInputId(context);
                builder.setDisplayName(watch_list.getChannelName())
                        .setType(Channels.TYPE_PREVIEW)
                        .setInputId(inputId)
                        .setAppLinkIntentUri(Uri.parse("https://tvapp.example/startapp/watchlist"))
                        .setInternalProviderId(watch_list.getChannelNameId());

                // If the provider returns null the row stays unpublished, and creation is tried
                // again on the next run.
                Uri channelUri = getContentResolver().insert(Channels.CONTENT_URI, builder.build().toContentValues());
                if (channelUri != null) {
                    long channelId1 = ContentUris.parseId(channelUri);

                    Bitmap icon1 = BitmapFactory.decodeResource(context.getResources(),R.drawable.app_channel_logo);
                    ChannelLogoUtils.storeChannelLogo(context, channelId1, icon1);

                    watch_list.setPublished(true);
                    watch_list.setChannelId(channelId1);
                    mDB.updateTvChannel(watch_list);
                }


            }
            // Read after any channel deletion above. Programs of a dropped channel are still in
            // the table until the else branch below removes them.
            ArrayList<TvProgram> programsWatchList = mDB.getProgramInChannel("Watchlist");

            // Same eligibility as channel creation, plus a non-empty list. Failing any part sends
            // control to the removal branch.
            if (!watchlists_episodes.isEmpty() && mCurrentUser.isAccountValidSVOD() && !mCurrentUser.isLocked()) {

                if (watch_list != null && watch_list.isPublished()) {
                    if (programsWatchList != null) {
                        // Same pruning as for Last episodes, written as two separate breaks.
                        // Programs are matched by show name and getEpisodeNumber.
                        int nbLoop = 1;
                        for (TvProgram pro : programsWatchList) {
                            nbLoop = 1;
                            for (SmallEpisodeViewModel ep : watchlists_episodes) {
                                if (nbLoop > 10) {
                                    break;
                                }
                                if (pro.getProgramName().equals(ep.getShow().getName() + " " + ep.getEpisodeNumber())) {
                                    break;
                                }
                                if (nbLoop == Math.min(10, watchlists_episodes.size())) {
                                    context.getContentResolver().delete(TvContractCompat.buildPreviewProgramUri(pro.getProgramId()), null, null);
                                    mDB.removeProgramById(pro.getProgramId());
                                }
                                nbLoop++;
                            }
                        }
                    }
                    // Weights again run from 10 down to 1 across the first 10 watchlist episodes.
                    int nbEpisode = 1;
                    int weight = 10;
                    for (SmallEpisodeViewModel object : watchlists_episodes) {
                        if (nbEpisode > 10) {
                            break;
                        }
                        boolean toCreate = true;
                        Long idTvProgram = null;
                        if (programsWatchList != null) {
                            for (TvProgram programInDB : programsWatchList) {
                                if (programInDB.getProgramName().equals(object.getShow().getName() + " " + object.getEpisodeNumber())) {
                                    toCreate = false;
                                    idTvProgram = programInDB.getProgramId();
                                    break;
                                }
                            }
                        }
                        if (toCreate) {
                            String thumbnailUri = object.getTrueImageUrl();

                            // Reread so the program uses the channel id persisted by the creation
                            // block, in this run or an earlier one.
                            TvChannel channel = mDB.getChannelByName("Watchlist");
                            PreviewProgram.Builder program1 = new PreviewProgram.Builder();


                            // Ids come from getEpisodeId, which plays the role getId plays in the
                            // catalogue lists.
                            PreviewProgram program = program1.setChannelId(channel.getChannelId())
                                    .setTitle(object.getShow().getName())
                                    .setDescription(object.getTitle())
                                    .setPosterArtUri(Uri.parse(thumbnailUri))
                                    .setEpisodeNumber(object.getEpisodeNumber())
                                    .setIntentUri(Uri.parse("https://tvapp.example/playvideo/" + object.getEpisodeId()))
                                    .setInternalProviderId(object.getEpisodeId().toString())
                                    .setContentId(object.getEpisodeId().toString())
                                    .setPosterArtAspectRatio(TvContractCompat.PreviewPrograms.ASPECT_RATIO_3_2)
                                    .setWeight(weight)
                                    .setType(TvContractCompat.PreviewProgramColumns.TYPE_MOVIE)

                                    .build();

                            Uri uri = context.getContentResolver().insert(TvContractCompat.PreviewPrograms.CONTENT_URI, program.toContentValues());
                            if (uri == null || uri.equals(Uri.EMPTY)) {
                                Log.e(TAG, "Insert program failed");
                            } else {
                                Long idTvProgramNew = ContentUris.parseId(uri);
                                TvProgram tvprog = new TvProgram(object.getShow().getName() + " " + object.getEpisodeNumber(), idTvProgramNew);
                                mDB.addProgramIntoChannel(tvprog, "Watchlist");
                            }
                        } else {
                            if (idTvProgram != null) {

                                // Browsability is checked on the watchlist channel before any
                                // stored program's weight is rewritten.
                                Uri uriChanel1 = TvContractCompat.buildChannelUri(watch_list.getChannelId());
                                try (Cursor cursor2 = context.getContentResolver().query(uriChanel1, null, null, null, null)) {
                                    if (cursor2 != null && cursor2.moveToNext()) {

                                        Channel channel1 = Channel.fromCursor(cursor2);
                                        if (channel1.isBrowsable()) {
                                            Uri rtUri = TvContractCompat.buildPreviewProgramUri(idTvProgram);
                                            try (Cursor cursor3 = context.getContentResolver().query(rtUri, null, null, null, null)) {
                                                if (cursor3 != null && cursor3.moveToNext()) {
                                                    PreviewProgram programActual = PreviewProgram.fromCursor(cursor3);
                                                    PreviewProgram.Builder program = new PreviewProgram.Builder(programActual);
                                                    program.setWeight(weight);
                                                    context.getContentResolver().update(rtUri, program.build().toContentValues(), null, null);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        nbEpisode++;
                        weight --;
                    }
                    if (programsWatchList != null) {
                        // Second cleanup, over the whole watchlist rather than its first 10
                        // entries. count holds how many episodes have failed to match so far, so
                        // the delete fires only at the last episode, when count reaches size - 1.
                        // With 4 episodes and no match, count is 3 at the 4th episode and the
                        // program is removed. Every program matching no episode is removed.
                        programsLoop:
                        for (TvProgram programinDB : programsWatchList) {
                            // count is reset for each stored program. With a one-episode
                            // watchlist, size minus 1 is 0, so the first mismatch removes the
                            // program.
                            int count = 0;
                            for (SmallEpisodeViewModel object : watchlists_episodes) {
                                if (!programinDB.getProgramName().equals(object.getShow().getName() + " " + object.getEpisodeNumber())) {
                                    if (count >= watchlists_episodes.size() - 1) {
                                        context.getContentResolver().delete(TvContractCompat.buildPreviewProgramUri(programinDB.getProgramId()), null, null);
                                        mDB.removeProgramById(programinDB.getProgramId());
                                        continue programsLoop;
                                    }
                                    count++;
                                } else {
                                    // A match on any episode keeps the program and moves on to the
                                    // next one.
                                    break;
                                }
                            }


                        }
                    }
                }
            } else if (programsWatchList != null) {
                // Reached when the watchlist is empty, the user is locked or the account is not
                // valid SVOD. Every stored watchlist program is removed.
                for (TvProgram pro : programsWatchList) {
                    context.getContentResolver().delete(TvContractCompat.buildPreviewProgramUri(pro.getProgramId()), null, null);
                    mDB.removeProgramById(pro.getProgramId());
                }
            }
            // The collection channel is tied to purchases: it is kept for users who have bought
            // and dropped otherwise.
            TvChannel collectionChannel = mDB.getChannelByName("Collection");

            // The collection channel is dropped when the user is locked or has bought nothing, and
            // created again only when neither holds.
            if ((mCurrentUser.isLocked() || !mCurrentUser.userHasBought()) && collectionChannel != null && collectionChannel.getChannelId() != null) {
                getContentResolver().delete(TvContractCompat.buildChannelUri(collectionChannel.getChannelId()), null, null);
                collectionChannel.setPublished(false);
                collectionChannel.setChannelId(null);
                mDB.updateTvChannel(collectionChannel);

            }

            // Runs right after the drop above, so a channel dropped in this run cannot be
            // recreated in the same run, since the drop requires the opposite conditions.
            if (collectionChannel != null && !collectionChannel.isPublished() && !mCurrentUser.isLocked() && mCurrentUser.userHasBought()) {

                Channel.Builder builder = new Channel.Builder();
                String inputId = getInputId(context);
                builder.setDisplayName(collectionChannel.getChannelName())
                        .setType(Channels.TYPE_PREVIEW)
                        .setInputId(inputId)
                        .setAppLinkIntentUri(Uri.parse("https://tvapp.example/startapp/collection"))
                        .setInternalProviderId(collectionChannel.getChannelNameId());
                Uri channelUri = getContentResolver().insert(Channels.CONTENT_URI, builder.build().toContentValues());
                if (channelUri != null) {
                    long channelId1 = ContentUris.parseId(channelUri);
                    Bitmap icon1 = BitmapFactory.decodeResource(context.getResources(),R.drawable.app_channel_logo);
                    ChannelLogoUtils.storeChannelLogo(context, channelId1, icon1);

                    // The enclosing condition already holds here, so the channel is always
                    // requested browsable after it is created.
                    if (!mCurrentUser.isLocked() && mCurrentUser.userHasBought()) {
                        TvContractCompat.requestChannelBrowsable(this, channelId1);
                    }
                    collectionChannel.setPublished(true);
                    collectionChannel.setChannelId(channelId1);
                    mDB.updateTvChannel(collectionChannel);
                }


            }
            // Read after the possible drop, so stale programs are still listed for the removal
            // branch below.
            ArrayList<TvProgram> programsCollection = mDB.getProgramInChannel("Collection");

            // Filled only from bought episodes, which are decoded only when userHasBought is true.
            if (!bought_episodes.isEmpty() && !mCurrentUser.isLocked() && mCurrentUser.userHasBought()) {

                if (collectionChannel != null && collectionChannel.isPublished()) {
                    if (programsCollection != null) {
                        int nbLoop = 1;
                        for (TvProgram pro : programsCollection) {
                            nbLoop = 1;
                            for (CatalogueEpisodeItemExtendedInformation ep : bought_episodes) {
                                if (nbLoop > 10) {
                                    break;
                                }
                                if (pro.getProgramName().equals(ep.getShow().getName() + " " + ep.getNumero())) {
                                    break;
                                }
                                // An unmatched collection program is removed at the 10th bought
                                // episode, or at the last one when fewer than 10 exist.
                                if (nbLoop == Math.min(10, bought_episodes.size())) {
                                    context.getContentResolver().delete(TvContractCompat.buildPreviewProgramUri(pro.getProgramId()), null, null);
                                    mDB.removeProgramById(pro.getProgramId());

                                }
                                nbLoop++;
                            }
                        }
                    }
                    int nbEpisode = 1;
                    int weight = 10;
                    // Matching uses show name and getNumero, as in the Last episodes channel.
                    for (CatalogueEpisodeItemExtendedInformation object : bought_episodes) {
                        if (nbEpisode > 10) {
                            break;
                        }
                        boolean toCreate = true;
                        Long idTvProgram = null;
                        if (programsCollection != null) {
                            for (TvProgram programInDB : programsCollection) {
                                if (programInDB.getProgramName().equals(object.getShow().getName() + " " + object.getNumero())) {
                                    toCreate = false;
                                    idTvProgram = programInDB.getProgramId();
                                    break;
                                }
                            }
                        }
                        if (toCreate) {
                            String thumbnailUri = object.getTrueImageUrl();

                            TvChannel channel = mDB.getChannelByName("Collection");
                            PreviewProgram.Builder program1 = new PreviewProgram.Builder();


                            PreviewProgram program = program1.setChannelId(channel.getChannelId())
                                    .setTitle(object.getShow().getName())
                                    .setDescription(object.getTitle())
                                    .setPosterArtUri(Uri.parse(thumbnailUri))
                                    .setEpisodeNumber(object.getNumero())
                                    .setIntentUri(Uri.parse("https://tvapp.example/playvideo/" + object.getId()))
                                    .setInternalProviderId(object.getId().toString())
                                    .setContentId(object.getId().toString())
                                    .setPosterArtAspectRatio(TvContractCompat.PreviewPrograms.ASPECT_RATIO_3_2)
                                    .setWeight(weight)
                                    .setType(TvContractCompat.PreviewProgramColumns.TYPE_MOVIE)

                                    .build();

                            Uri uri = context.getContentResolver().insert(TvContractCompat.PreviewPrograms.CONTENT_URI, program.toContentValues());
                            if (uri == null || uri.equals(Uri.EMPTY)) {
                                Log.e(TAG, "Insert program failed");
                            } else {
                                Long idTvProgramNew = ContentUris.parseId(uri);
                                TvProgram tvprog = new TvProgram(object.getShow().getName() + " " + object.getNumero(), idTvProgramNew);
                                mDB.addProgramIntoChannel(tvprog, "Collection");
                            }
                        } else {
                            if (idTvProgram != null) {

                                // The browsable check reads the collection channel's own provider
                                // row.
                                Uri uriChanel1 = TvContractCompat.buildChannelUri(collectionChannel.getChannelId());
                                try (Cursor cursor2 = context.getContentResolver().query(uriChanel1, null, null, null, null)) {
                                    if (cursor2 != null && cursor2.moveToNext()) {

                                        Channel channel1 = Channel.fromCursor(cursor2);
                                        if (channel1.isBrowsable()) {
                                            Uri rtUri = TvContractCompat.buildPreviewProgramUri(idTvProgram);
                                            try (Cursor cursor3 = context.getContentResolver().query(rtUri, null, null, null, null)) {
                                                if (cursor3 != null && cursor3.moveToNext()) {
                                                    PreviewProgram programActual = PreviewProgram.fromCursor(cursor3);
                                                    PreviewProgram.Builder program = new PreviewProgram.Builder(programActual);
                                                    program.setWeight(weight);
                                                    context.getContentResolver().update(rtUri, program.build().toContentValues(), null, null);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        nbEpisode++;
                        weight --;
                    }
                }
            } else if (programsCollection != null ) {

                // Reached when nothing was bought, the user is locked or the bought list is empty.
                // All stored collection programs are removed.
                for (TvProgram pro : programsCollection) {
                    context.getContentResolver().delete(TvContractCompat.buildPreviewProgramUri(pro.getProgramId()), null, null);
                    mDB.removeProgramById(pro.getProgramId());
                }
            }

            // Free episodes have their own channel, offered only to users without a valid SVOD
            // account.
            TvChannel last_ep_free = mDB.getChannelByName("Last Free episodes");

            // This is the inverse of the watchlist rule. The channel is dropped for a locked user
            // or one with a valid SVOD account, and created and filled only when neither holds.
            if ((mCurrentUser.isLocked()  || mCurrentUser.isAccountValidSVOD()) && last_ep_free != null && last_ep_free.getChannelId() != null) {

                getContentResolver().delete(TvContractCompat.buildChannelUri(last_ep_free.getChannelId()), null, null);
                last_ep_free.setPublished(false);
                last_ep_free.setChannelId(null);
                mDB.updateTvChannel(last_ep_free);

            }
            if (last_ep_free != null && !last_ep_free.isPublished() && !mCurrentUser.isLocked() && !mCurrentUser.isAccountValidSVOD()) {
                // Unlike the watchlist and collection channels, this one gets the same app link
                // color and icon as Last episodes.
                Uri channelLogoUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                        + "://" + context.getResources().getResourcePackageName(R.drawable.app_channel_logo)
                        + '/' + context.getResources().getResourceTypeName(R.drawable.app_channel_logo) + '/'
                        + context.getResources().getResourceEntryName(R.drawable.app_channel_logo));



                Channel.Builder builder = new Channel.Builder();
                String inputId = getInputId(context);
                builder.setDisplayName(last_ep_free.getChannelName())
                        .setType(Channels.TYPE_PREVIEW)
                        .setInputId(inputId)
                        .setAppLinkIntentUri(Uri.parse("https://tvapp.example/startapp"))
                        .setInternalProviderId(last_ep_free.getChannelNameId())
                        .setAppLinkColor(Color.parseColor("#171717"))
                        .setAppLinkIconUri(channelLogoUri);
                Uri channelUri = getContentResolver().insert(Channels.CONTENT_URI, builder.build().toContentValues());
                if (channelUri != null) {
                    long channelId1 = ContentUris.parseId(channelUri);

                    Bitmap icon1 = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_channel_logo);
                    ChannelLogoUtils.storeChannelLogo(context, channelId1, icon1);

                    // Repeats the enclosing condition, so the browsable request is always made
                    // after a successful insert.
                    if (!mCurrentUser.isLocked() && !mCurrentUser.isAccountValidSVOD()) {
                        TvContractCompat.requestChannelBrowsable(this, channelId1);
                    }
                    last_ep_free.setPublished(true);
                    last_ep_free.setChannelId(channelId1);
                    mDB.updateTvChannel(last_ep_free);
                }

            }


            // Read after the possible drop, so the removal branch can clear programs of a dropped
            // channel.
            ArrayList<TvProgram> programsFree = mDB.getProgramInChannel("Last Free episodes");

            // A valid SVOD account sends control to the removal branch. Combined with the
            // watchlist rule, at most one of the two channels holds programs.
            if (!free_episodes.isEmpty() && !mCurrentUser.isLocked() && !mCurrentUser.isAccountValidSVOD() ) {
                if (last_ep_free != null && last_ep_free.isPublished()) {
                    if (programsFree != null) {
                        int nbLoop = 1;
                        for (TvProgram pro : programsFree) {
                            nbLoop = 1;
                            for (CatalogueEpisodeItemExtendedInformation ep : free_episodes) {
                                // Same pruning window of 10 and composite name as the other
                                // catalogue channels.
                                if (nbLoop > 10 || pro.getProgramName().equals(ep.getShow().getName() + " " + ep.getNumero())) {
                                    break;
                                }
                                if (nbLoop == Math.min(10, free_episodes.size())) {
                                    context.getContentResolver().delete(TvContractCompat.buildPreviewProgramUri(pro.getProgramId()), null, null);
                                    mDB.removeProgramById(pro.getProgramId());
                                }
                                nbLoop++;
                            }

                        }
                    }
                    int nbEpisode = 1;
                    int weight = 10;
                    // At most 10 free episodes become programs, with weights 10 down to 1.
                    for (CatalogueEpisodeItemExtendedInformation object : free_episodes) {
                        if (nbEpisode > 10) {
                            break;
                        }
                        boolean toCreate = true;
                        Long idTvProgram = null;
                        if (programsFree != null) {
                            for (TvProgram programInDB : programsFree) {
                                if (programInDB.getProgramName().equals(object.getShow().getName() + " " + object.getNumero())) {
                                    toCreate = false;
                                    idTvProgram = programInDB.getProgramId();
                                    break;
                                }
                            }
                        }
                        if (toCreate) {
                            String thumbnailUri = object.getTrueImageUrl();


                            TvChannel channel = mDB.getChannelByName("Last Free episodes");
                            PreviewProgram.Builder program1 = new PreviewProgram.Builder();

                            PreviewProgram program = program1.setChannelId(channel.getChannelId())
                                    .setTitle(object.getShow().getName())
                                    .setDescription(object.getTitle())
                                    .setPosterArtUri(Uri.parse(thumbnailUri))
                                    .setEpisodeNumber(object.getNumero())
                                    .setIntentUri(Uri.parse("https://tvapp.example/playvideo/" + object.getId()))
                                    .setInternalProviderId(object.getId().toString())
                                    .setContentId(object.getId().toString())
                                    .setWeight(weight)
                                    .setPosterArtAspectRatio(TvContractCompat.PreviewPrograms.ASPECT_RATIO_3_2)
                                    .setType(TvContractCompat.PreviewProgramColumns.TYPE_MOVIE)
                                    .build();

                            Uri uri = context.getContentResolver().insert(TvContractCompat.PreviewPrograms.CONTENT_URI, program.toContentValues());
                            if (uri == null || uri.equals(Uri.EMPTY)) {
                                Log.e(TAG, "Insert program failed");
                            } else {
                                Long idTvProgramNew = ContentUris.parseId(uri);
                                TvProgram tvprog = new TvProgram(object.getShow().getName() + " " + object.getNumero(), idTvProgramNew);
                                mDB.addProgramIntoChannel(tvprog, "Last Free episodes");
                            }
                        } else {

                            if (idTvProgram != null) {

                                // The weight of an existing free program is refreshed only while
                                // this channel is browsable.
                                Uri uriChanel1 = TvContractCompat.buildChannelUri(last_ep_free.getChannelId());
                                try (Cursor cursor2 = context.getContentResolver().query(uriChanel1, null, null, null, null)) {
                                    if (cursor2 != null && cursor2.moveToNext()) {

                                        Channel channel1 = Channel.fromCursor(cursor2);
                                        if (channel1.isBrowsable()) {
                                            Uri rtUri = TvContractCompat.buildPreviewProgramUri(idTvProgram);
                                            try (Cursor cursor3 = context.getContentResolver().query(rtUri, null, null, null, null)) {
                                                if (cursor3 != null && cursor3.moveToNext()) {
                                                    PreviewProgram programActual = PreviewProgram.fromCursor(cursor3);
                                                    PreviewProgram.Builder program = new PreviewProgram.Builder(programActual);
                                                    program.setWeight(weight);
                                                    context.getContentResolver().update(rtUri, program.build().toContentValues(), null, null);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        nbEpisode++;
                        weight --;
                    }
                }
            } else if (programsFree != null) {
                // Removes every stored free program when the list is empty, the user is locked or
                // the account is valid SVOD.
                for (TvProgram pro : programsFree) {
                    context.getContentResolver().delete(TvContractCompat.buildPreviewProgramUri(pro.getProgramId()), null, null);
                    mDB.removeProgramById(pro.getProgramId());
                }
            }
        } else {
            // Before Android O, recommendation notifications are used instead. The watchlist has
            // no notification group and is not checked.
            if (episodes.isEmpty() && viewed_episodes.isEmpty() && bought_episodes.isEmpty() && free_episodes.isEmpty()) {
                return;
            }

            // Viewed episodes are handled first so that their ids fill shownEpisodeIds before the
            // other groups check for duplicates.
            if (!viewed_episodes.isEmpty() && !mCurrentUser.isLocked()) {
                //Creating Builder for last viewed episodes

                int nbEpisode = 1;
                // Viewed episodes go first and are not checked against shownEpisodeIds. An episode
                // that is both viewed and recent therefore appears once, in the viewed group with
                // priority 1.
                for (SmallEpisodeViewModel object : viewed_episodes) {

                    // At most 3 recommendations per group, so up to 12 when all four groups are
                    // filled.
                    if (nbEpisode > 3) {
                        break;
                    }

                    // The card image is loaded at 888x500 and the background at 2016x1134. The HQ
                    // show image is tried first, and the regular one only when that yields null.
                    // Either may still be null and is passed on as is.
                    bitmap = loadBitmap(object.getTrueImageUrl(), 888, 500);
                    poster = loadBitmap(object.getShow().getTrueHQImageUrl(true), 2016, 1134);
                    if (poster == null) {
                        poster = loadBitmap(object.getShow().getTrueImageUrl(), 2016, 1134);
                    }

                    // Viewed cards get priority 1, while the other groups use 0. setProgress
                    // receives the duration and play time so the card can show how far the episode
                    // was watched.
                    RecommendationBuilder mBuilder = new RecommendationBuilder(this)
                            .setSmallIcon(R.drawable.ic_symbol_logo_white)
                            .setBackground(poster)
                            .setId(object.getEpisodeId())
                            .setPriority(1)
                            .setTitle(getString(R.string.recommendation_title_lastep_viewed) + " : " + object.getShow().getName())
                            .setGroup("LatestViewedEpisodes")
                            .setProgress(object.getDuration(), object.getPlayTime())
                            .setDescription(object.getTitle())
                            .setIntent(buildViewedEpisodePendingIntent(object))
                            .setImage(bitmap)
                            .setColor(ContextCompat.getColor(context, R.color.colorSecondary));
                    // The built notification is not kept. The builder is stored and built again
                    // when it is posted.
                    mBuilder.build();
                    // A later viewed entry with the same episode id replaces the earlier one in
                    // the map, while shownEpisodeIds then holds the id twice.
                    builders.put(object.getEpisodeId(), mBuilder);
                    shownEpisodeIds.add(object.getEpisodeId());
                    nbEpisode++;
                }

            }

            if (!episodes.isEmpty() && !mCurrentUser.isLocked()) {
                //Creating Builder for last episodes

                int nbEpisode = 1;
                // Recent episodes are checked against the ids already taken by the viewed group.
                for (CatalogueEpisodeItemExtendedInformation object : episodes) {

                    if (nbEpisode > 3) {
                        break;
                    }

                    // canAdd turns false on any match. The loop keeps scanning, but the result
                    // stays false.
                    boolean canAdd = true;
                    // Integers are compared by value. Using == on two Integer objects compares
                    // references, and two boxed 1000s are generally different objects.
                    for (Integer idAlreadyIn : shownEpisodeIds) {

                        if (idAlreadyIn.intValue() == object.getId().intValue()) {
                            canAdd = false;
                        }


                    }
                    // nbEpisode rises only for added episodes, so skipped duplicates do not count
                    // toward the cap of 3 per group.
                    if (canAdd) {


                        // Images load only for episodes that will be added, since each load blocks
                        // the worker thread.
                        bitmap = loadBitmap(object.getTrueImageUrl(), 888, 500);
                        poster = loadBitmap(object.getShow().getTrueHQImageUrl(true), 2016, 1134);
                        if (poster == null) {
                            poster = loadBitmap(object.getShow().getTrueImageUrl(), 2016, 1134);
                        }

                        RecommendationBuilder mBuilder = new RecommendationBuilder(this)
                                .setSmallIcon(R.drawable.ic_symbol_logo_white)
                                .setBackground(poster)
                                .setId(object.getId())
                                .setPriority(0)
                                .setTitle(getString(R.string.recommendation_title_lastep) + " : " + object.getShow().getName())
                                .setGroup("LatestEpisodes")
                                .setDescription(object.getTitle())
                                .setIntent(buildEpisodePendingIntent(object))
                                .setImage(bitmap)
                                .setColor(ContextCompat.getColor(context, R.color.colorSecondary));

                        // The episode id is both the map key and the notification id, so each
                        // episode holds at most one notification. The shownEpisodeIds check keeps
                        // a later group from overwriting an earlier group's builder.
                        builders.put(object.getId(), mBuilder);
                        shownEpisodeIds.add(object.getId());
                        nbEpisode++;
                    }
                }

            }

            // Same steps as the recent episodes group, but titled and grouped as the bought
            // collection.
            if (!bought_episodes.isEmpty() && !mCurrentUser.isLocked() && mCurrentUser.userHasBought()) {
                int nbEpisode = 1;
                for (CatalogueEpisodeItemExtendedInformation object : bought_episodes) {
                    if (nbEpisode > 3) {
                        break;
                    }

                    // Skips ids already taken by the viewed or recent groups, so an episode in
                    // several lists is shown only in the first group that has it.
                    boolean canAdd = true;
                    for (Integer idAlreadyIn : shownEpisodeIds) {

                        if (idAlreadyIn.intValue() == object.getId().intValue()) {
                            canAdd = false;
                        }


                    }
                    if (canAdd) {

                        bitmap = loadBitmap(object.getTrueImageUrl(), 888, 500);
                        poster = loadBitmap(object.getShow().getTrueHQImageUrl(true), 2016, 1134);
                        if (poster == null) {
                            poster = loadBitmap(object.getShow().getTrueImageUrl(), 2016, 1134);
                        }

                        RecommendationBuilder mBuilder = new RecommendationBuilder(this)
                                .setSmallIcon(R.drawable.ic_symbol_logo_white)
                                .setBackground(poster)
                                .setId(object.getId())
                                .setPriority(0)
                                .setTitle(getString(R.string.recommendation_title_lastep_collection_bought) + " : " + object.getShow().getName())
                                .setGroup("LatestCollectionBoughtEpisode")
                                .setDescription(object.getTitle())
                                .setIntent(buildEpisodePendingIntent(object))
                                .setImage(bitmap)
                                .setColor(ContextCompat.getColor(context, R.color.colorSecondary));

                        builders.put(object.getId(), mBuilder);
                        shownEpisodeIds.add(object.getId());
                        nbEpisode++;
                    }
                }

            }
            // The free group exists only without a valid SVOD account and also skips ids taken by
            // earlier groups.
            if (!free_episodes.isEmpty() && !mCurrentUser.isLocked() && !mCurrentUser.isAccountValidSVOD()) {
                int nbEpisode = 1;
                for (CatalogueEpisodeItemExtendedInformation object : free_episodes) {
                    if (nbEpisode > 3) {
                        break;
                    }
                    boolean canAdd = true;
                    for (Integer idAlreadyIn : shownEpisodeIds) {

                        if (idAlreadyIn.intValue() == object.getId().intValue()) {
                            canAdd = false;
                        }
                    }
                    if (canAdd) {

                        bitmap = loadBitmap(object.getTrueImageUrl(), 888, 500);
                        poster = loadBitmap(object.getShow().getTrueHQImageUrl(true), 2016, 1134);
                        if (poster == null) {
                            poster = loadBitmap(object.getShow().getTrueImageUrl(), 2016, 1134);
                        }

                        // All non-viewed groups use priority 0 and tap actions from
                        // buildEpisodePendingIntent.
                        RecommendationBuilder mBuilder = new RecommendationBuilder(this)
                                .setSmallIcon(R.drawable.ic_symbol_logo_white)
                                .setBackground(poster)
                                .setId(object.getId())
                                .setPriority(0)
                                .setTitle(getString(R.string.recommendation_title_lastep_free) + " : " + object.getShow().getName())
                                .setGroup("LatestFreeEpisodes")
                                .setDescription(object.getTitle())
                                .setIntent(buildEpisodePendingIntent(object))
                                .setImage(bitmap)
                                .setColor(ContextCompat.getColor(context, R.color.colorSecondary));

                        builders.put(object.getId(), mBuilder);
                        shownEpisodeIds.add(object.getId());
                        nbEpisode++;
                    }
                }
            }
            // The map saved by the previous run. It is null or empty on the first run, and then
            // everything built now is posted.
            HashMap<Integer, RecommendationBuilder> recommendations = store.getBuilders(LocalStore.BUILDERS_KEY);
            HashMap<Integer, RecommendationBuilder> nextRecommendations;

            // The run is diffed against what the previous run stored, so only new or changed
            // recommendations are posted again.
            if (recommendations != null && !recommendations.isEmpty()) {
                //Cancel and drop stored recs that are no longer built
                for (Iterator<Map.Entry<Integer, RecommendationBuilder>> iterator = recommendations.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry<Integer, RecommendationBuilder> entry = iterator.next();
                    Integer key1 = entry.getKey();
                    // Stored recommendations with no builder in this run have their notification
                    // cancelled and are dropped from the in-memory copy.
                    if (!builders.containsKey(key1)) {
                        // The notification id is the episode id, so cancelling by key removes
                        // exactly that episode's recommendation.
                        notificationManager.cancel(key1.intValue());
                        // Removing through the iterator is required while iterating. A direct
                        // remove on the map would throw ConcurrentModificationException.
                        iterator.remove();
                    }
                }
                // Filled only with entries that need posting. For example, with stored {5:A, 7:B}
                // and built {5:A2, 9:C} where A2 differs from A, 7 is cancelled above, 5 is
                // cancelled and reposted, and 9 is posted.
                nextRecommendations = new HashMap<Integer, RecommendationBuilder>();

                //Getting only updated and new recs
                for (Map.Entry<Integer, RecommendationBuilder> mapEntryBuilders : builders.entrySet()) {
                    // Assumed new until a stored entry with the same id is found equal.
                    boolean isNewOrChanged = true;
                    Integer key1 = mapEntryBuilders.getKey();
                    RecommendationBuilder value1 = mapEntryBuilders.getValue();
                    // Linear scan over the stored map, which at this point holds only ids that are
                    // also in builders.
                    for (Iterator<Map.Entry<Integer, RecommendationBuilder>> iterator = recommendations.entrySet().iterator(); iterator.hasNext(); ) {
                        Map.Entry<Integer, RecommendationBuilder> entryRecommendations = iterator.next();
                        Integer key2 = entryRecommendations.getKey();
                        RecommendationBuilder value2 = entryRecommendations.getValue();
                        // Compared by int value for the same reason as in the duplicate checks
                        // above.
                        if (key1.intValue() == key2.intValue()) {
                            // Unchanged means RecommendationBuilder.equals returns true, and such
                            // entries are not reposted. A changed entry has its old notification
                            // cancelled here and is posted again below under the same id.
                            if (value1.equals(value2)) {
                                isNewOrChanged = false;
                                break;
                            } else {
                                // Cancelled before reposting, so the changed card replaces the old
                                // one rather than only updating it.
                                notificationManager.cancel(key1.intValue());
                            }
                        }
                    }
                    // Entries found equal are left out, so their notifications stay as they are.
                    if (isNewOrChanged) nextRecommendations.put(key1, value1);
                }
            } else {
                // Nothing was stored yet, so every builder is posted.
                nextRecommendations = builders;
            }

            //Replacing with the new calculated map
            store.saveBuilders(builders, LocalStore.BUILDERS_KEY);
            // The saved map is builders, not nextRecommendations, so the next run diffs against
            // every recommendation now shown. Only the new or changed entries are posted here,
            // each under its episode id.
            for (Map.Entry<Integer, RecommendationBuilder> mapEntry : nextRecommendations.entrySet()) {
                // The key is the episode id and becomes the notification id. Posting under an id
                // already shown replaces that notification.
                Integer key = mapEntry.getKey();
                RecommendationBuilder value = mapEntry.getValue();
                // Built here for posting. The images loaded earlier are carried by the builder
                // into the notification.
                Notification notif = value.build();
                notificationManager.notify(key.intValue(), notif);
            }

        }

    }

}
