/*
 * Turns the cached episode lists into Android TV home-screen content. onStartJob asks
 * CatalogueLoader for fresh data and, when it answers, starts a worker thread that runs
 * updateRecommendations, which reads the stored user and the cached JSON lists. From Android 8.0,
 * each of four channel sections compares the local db's channel and program rows with its list,
 * then inserts, reweights or deletes provider rows so both stores agree. Below 8.0,
 * RecommendationBuilder notifications are picked per category and compared with the map saved by
 * the previous run, and only new or changed ones are posted. Every path ends the job with
 * jobFinished and a reschedule request.
 */
package com.wellelia.wakanimapp.test.recommendations;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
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

import app.dialogs.Analytics;
import app.tvsync.CatalogueLoader;
import cache.CacheKeys;
import app.database.WelleliaDatabaseHelper;
import storage.LocalStore;
import com.bumptech.glide.Glide;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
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

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Job that turns the cached episode lists into Android TV home-screen content. From Android 8.0 it
 * keeps four preview channels (last episodes, watchlist, collection, free episodes) in sync with
 * the provider and the local db. Below that it posts up to 3 recommendation notifications per
 * category. Channels are created only for rows already present in the local db.
 */
public class ProvideDataRecommendationsJobService extends JobService {

    private final static String TAG = "RecommendationJS";
    /**
     * Identifies this job to JobScheduler. schedule and cancel both use it, and scheduling again
     * under the same id replaces the earlier request instead of queuing a second job.
     */
    private final static int JOB_ID = 1;
    /**
     * Episode ids already turned into a recommendation, used to keep one episode from appearing in
     * two categories.
     */
    private ArrayList<Integer> postedIds = new ArrayList<>();
    /**
     * Recommendations picked for this run, keyed by episode id. They are saved to the cache as the
     * baseline for the next run's comparison.
     */
    private HashMap<Integer, RecommendationBuilder> builders = new HashMap<>();
    /**
     * Created in onCreate. It supplies the cached JSON lists read on the worker thread and stores
     * the recommendation map that the pre-8.0 path compares against on its next run.
     */
    private LocalStore cacheStore;
    /**
     * Fetched once in onCreate and used only on the pre-8.0 path, where every notify and cancel is
     * keyed by episode id.
     */
    private NotificationManager notificationManager;
    /**
     * Set to the service itself in onCreate. updateRecommendations checks it for null before
     * touching the db or provider, and the helpers use it for resources and the content resolver.
     */
    private Context context;

    /**
     * Builds the tap action for a catalogue episode. It opens VideoActivity at the stored play
     * position, with MainActivity's parent stack behind it for back navigation.
     */
    private PendingIntent createEpisodeIntent(CatalogueEpisodeItemExtendedInformation episode) {
        // These extras are all the tapped card hands to VideoActivity: the episode id, the saved
        // play position, the duration and whether the episode was bought.
        Intent videoIntent = new Intent(this, VideoActivity.class);
        videoIntent.putExtra("idEpisodeItem", episode.getId());
        videoIntent.putExtra("position", episode.getPlayTime());
        videoIntent.putExtra("duration", episode.getDuration());
        videoIntent.putExtra("userHasBought", episode.isAlreadyBought());
        // Tags are added only when present, so for an episode without tags the extra is absent
        // rather than set to null.
        if (episode.getTags() != null) videoIntent.putExtra("episodeTags", episode.getTags());

        // The builder holds the parent activities followed by the video intent, so the
        // PendingIntent starts the whole stack and going back from the player lands inside the
        // app.
        TaskStackBuilder builder = TaskStackBuilder.create(this);
        builder.addParentStack(MainActivity.class);
        builder.addNextIntent(videoIntent);
        // The action is set on the same Intent given to the builder, before the PendingIntent is
        // created. Extras are not part of PendingIntent matching, so with request code 0 and
        // FLAG_UPDATE_CURRENT, episodes sharing an action would collapse into one PendingIntent
        // whose extras are overwritten. The episode id as action keeps one per episode.
        videoIntent.setAction(Long.toString(episode.getId()));
        // Android 12 and above reject a PendingIntent created without an explicit mutability flag.
        return builder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Same as createEpisodeIntent for a viewed episode, but the back stack comes from
     * VideoActivity's declared parents.
     */
    private PendingIntent createViewedEpisodeIntent(SmallEpisodeViewModel episode) {
        // Same extras as createEpisodeIntent, read from the viewed-episode model, whose id comes
        // from getEpisodeId instead of getId.
        Intent videoIntent = new Intent(this, VideoActivity.class);
        videoIntent.putExtra("idEpisodeItem", episode.getEpisodeId());
        videoIntent.putExtra("position", episode.getPlayTime());
        videoIntent.putExtra("duration", episode.getDuration());
        videoIntent.putExtra("userHasBought", episode.isAlreadyBought());
        if (episode.getTags() != null) videoIntent.putExtra("episodeTags", episode.getTags());

        TaskStackBuilder builder = TaskStackBuilder.create(this);
        builder.addParentStack(VideoActivity.class);
        builder.addNextIntent(videoIntent);
        // The episode id as action keeps one PendingIntent per episode, since extras alone do not
        // tell PendingIntents apart.
        videoIntent.setAction(Long.toString(episode.getEpisodeId()));
        return builder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Input id of this app's TV input, derived from MainActivity's component name. Every channel
     * created here is registered under it.
     */
    private String getInputId(Context context) {
        // buildInputId encodes the component name into the input id string that the TV provider
        // stores on each channel, so every channel inserted here shares one input.
        return TvContractCompat.buildInputId(new ComponentName(context, MainActivity.class.getName()));
    }

    /**
     * Removes a preview program from the TV provider first, then its row from the local db, so a
     * failure in between leaves a local row pointing at a missing program, never the reverse.
     */
    private void deleteProgram(WelleliaDatabaseHelper db, TvProgram tvProgram) {
        // Only non-negative ids are removed from the provider and the local db. A negative id is
        // only logged, and its local row stays.
        if (tvProgram.getProgramId() >= 0) {
            // The provider row is addressed by the program id kept locally, and the same id then
            // removes the local row.
            this.context.getContentResolver().delete(TvContractCompat.buildPreviewProgramUri(tvProgram.getProgramId()), null, null);
            db.removeProgramById(tvProgram.getProgramId());
        } else {
            Log.e(TAG, "Program Id is negative : " + tvProgram.getProgramName().toString());
        }
    }

    /**
     * Loads the image for this specific card and returns the bitmap representation of it.
     *
     * @param imageUrl The image url
     * @param imgWidth The image width
     * @param imgHeight The image height
     *
     * @return bitmap of the image
     */
    public Bitmap loadBitmap(String imageUrl, int imgWidth, int imgHeight) {

        // A null or empty URL returns null without calling Glide. Callers treat null as no image.
        if (imageUrl == null || imageUrl.isEmpty()) return null;

        try {
            // Parsing into a URI rejects malformed strings before loading. Any failure, parse or
            // load, is logged and yields null.
            URI uri = new URI(imageUrl);
            // get() blocks the calling thread until Glide delivers the bitmap or fails.
            return Glide.with(this.context)
                    .asBitmap()
                    .load(uri.toString())
                    .submit(imgWidth, imgHeight)
                    .get();

        } catch (final Exception ex) {
            // Glide's get() reports load failures as exceptions, and a malformed string throws
            // URISyntaxException. Every such failure lands here, is logged by its message only,
            // and falls through to the null return.
            Log.e(TAG, ex.toString());
        }

        // Callers treat null as a missing image. The background falls back to the standard show
        // image, and a null card image is passed to the builder as is.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept as a field so the helpers and the worker thread started from onStartJob reach the
        // service context through this.context.
        this.context = this;
        // Opened here, before any job runs, because updateRecommendations reads every cached list
        // and the saved recommendation map through it.
        cacheStore = new LocalStore(this);

        // On a fresh service instance the field is always null, so the manager is fetched on every
        // create.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }

    /**
     * Schedules the job; a job still pending is replaced. It needs a network, because each run
     * first refreshes the cached lists from the server.
     */
    public static void schedule(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The builder sets no delay and no persistence, only the network constraint. The job is
        // held until any network connects and then runs as soon as the scheduler allows.
        jobScheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, ProvideDataRecommendationsJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build());
    }

    public static void cancel(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Cancelling by JOB_ID drops a pending request. If the job is running, the system stops it
        // and calls onStopJob.
        jobScheduler.cancel(JOB_ID);
    }

    /**
     * Refreshes the cached lists through CatalogueLoader, then publishes them once every request
     * has answered. With no stored user, or a locked one, the loader never answers. The loader
     * answers on the main thread, and the publishing blocks on Glide's image loads, so it runs on
     * a worker thread.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        // The two lists the loader passes to the callback are not used. updateRecommendations
        // reads the refreshed lists back from the cache, on a new thread so the provider and Glide
        // calls stay off the main thread.
        new CatalogueLoader(this).loadCatalogue(new WelleliaWebClient(this, true), (latestEpisodes, latestViewed) -> new Thread(() -> updateRecommendations(params)).start());
        // Returning true tells the system the work goes on after this method returns. The job
        // stays open until updateRecommendations calls jobFinished on its worker thread.
        return true;
    }

    private boolean updateRecommendations(JobParameters params) {
        Log.d(TAG, "Starting recommendations job service");

        // The context is set in onCreate. Without it neither the db nor the provider can be
        // reached, so the run is deferred.
        if (this.context == null) {
            jobFinished(params, true);
            return true;
        }

        // This client is built without the extra flag given to the one in onStartJob, and it is
        // used only to read the stored user id.
        WelleliaWebClient welleliaWebClient = new WelleliaWebClient(this.context);
        // The shared db helper holds the local half of the sync: channel rows looked up by name,
        // and program rows that map a program name to its provider program id.
        WelleliaDatabaseHelper db = WelleliaDatabaseHelper.getInstance(this.context);

        User user = db.getUserById(welleliaWebClient.getUserId());
        // With no local user matching the web client's user id, nothing is shown and the job is
        // rescheduled.
        if (user == null) {
            jobFinished(params, true);
            return true;
        }

        // A locked account gets no channel or recommendation updates in this run.
        if (user.isLocked()) {
            jobFinished(params, true);
            return true;
        }
        // The analytics user id is set only after the user has passed both checks, once per run.
        Analytics.setUserId(user.getUserId());

        // All lists start empty, so a missing or unreadable cache entry behaves like an empty list
        // in every check below.
        ArrayList<CatalogueEpisodeItemExtendedInformation> lastEpisodes = new ArrayList<>();
        ArrayList<CatalogueEpisodeItemExtendedInformation> freeEpisodes = new ArrayList<>();
        ArrayList<SmallEpisodeViewModel> viewedEpisodes = new ArrayList<>();
        ArrayList<CatalogueEpisodeItemExtendedInformation> boughtEpisodes = new ArrayList<>();

        // The same Gson setup, with the UTC date adapter, is built again for each cached list
        // before parsing.
        String cachedJson = cacheStore.getString(CacheKeys.LATEST_EPISODES);
        if (cachedJson != null && cachedJson.length() > 0) {
            try {
                // Dates in the cached JSON are read through the UTC adapter. A parse failure is
                // reported to Crashlytics and leaves the list empty.
                CatalogueEpisodeItemExtendedInformation[] items = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create().fromJson(cachedJson, CatalogueEpisodeItemExtendedInformation[].class);
                if (items != null && items.length > 0) lastEpisodes = new ArrayList<>(Arrays.asList(items));
            } catch(Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }

        // Viewed episodes feed only the recommendations below Android 8.0.
        cachedJson = cacheStore.getString(CacheKeys.LATEST_VIEWED_EPISODES);
        if (cachedJson != null && cachedJson.length() > 0) {
            try {
                // Viewed episodes use the SmallEpisodeViewModel shape, not the catalogue shape of
                // the latest, bought and free lists. That is why their notifications use
                // createViewedEpisodeIntent.
                SmallEpisodeViewModel[] items = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create().fromJson(cachedJson, SmallEpisodeViewModel[].class);
                if (items != null && items.length > 0) viewedEpisodes = new ArrayList<>(Arrays.asList(items));
            } catch(Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }

        // The collection list is read only for users who have bought something; otherwise it stays
        // empty and the collection section removes its programs.
        if (user.userHasBought()) {
            // This cache entry is read only here, so for a user without purchases any stored
            // collection JSON is ignored.
            cachedJson = cacheStore.getString(CacheKeys.LATEST_BOUGHT_EPISODES);
            if (cachedJson != null && cachedJson.length() > 0) {
                try {
                    CatalogueEpisodeItemExtendedInformation[] items = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create().fromJson(cachedJson, CatalogueEpisodeItemExtendedInformation[].class);
                    if (items != null && items.length > 0) boughtEpisodes = new ArrayList<>(Arrays.asList(items));
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        }

        ArrayList<SmallEpisodeViewModel> smallEpisodes = new ArrayList<>();
        // SVOD accounts get the watchlist and other accounts get free episodes, so at most one of
        // smallEpisodes and freeEpisodes is filled.
        if (user.isAccountValidSVOD()){
            cachedJson = cacheStore.getString(CacheKeys.WATCHLIST);
            if (cachedJson != null && cachedJson.length() > 0) {
                try {
                    SmallEpisodeViewModel[] items = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create().fromJson(cachedJson, SmallEpisodeViewModel[].class);
                    if (items != null && items.length > 0) smallEpisodes = new ArrayList<>(Arrays.asList(items));
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        }
        else {
            cachedJson = cacheStore.getString(CacheKeys.NON_SVOD_EPISODES);
            if (cachedJson != null && cachedJson.length() > 0) {
                try {
                    CatalogueEpisodeItemExtendedInformation[] items = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create().fromJson(cachedJson, CatalogueEpisodeItemExtendedInformation[].class);
                    if (items != null && items.length > 0) freeEpisodes = new ArrayList<>(Arrays.asList(items));
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        }

        // Preview channels in the TV provider exist from Android 8.0. Older releases get
        // recommendation notifications in the branch below.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // With every list empty, the run ends without touching any channel, so programs
            // already on the home screen stay as they are.
            if (lastEpisodes.isEmpty() && boughtEpisodes.isEmpty() && smallEpisodes.isEmpty() && freeEpisodes.isEmpty()) {
                // Rescheduling is requested here too, so a run that found no data is tried again
                // later.
                jobFinished(params, true);
                return true;
            }

            //region Last Episode

            //create channel if it exists locally but not on TV
            TvChannel tvChannel = db.getChannelByName("Last episodes");
            //Delete if locked
            if(user.isLocked() && tvChannel != null && tvChannel.getChannelId() != null){
                this.getContentResolver().delete(TvContractCompat.buildChannelUri(tvChannel.getChannelId()), null, null);
                // Only the in-memory row is cleared here. The block below then sees it
                // unpublished, inserts a new channel and writes that to the local db through
                // updateChannel.
                tvChannel.setPublished(false);
                tvChannel.setChannelId(null);
            }

            // A null row means the channel is not known locally, so it is never created. Its
            // stored programs can still be deleted below.
            if(tvChannel != null && !tvChannel.isPublished()) {
                //create last episode channel
                final Uri channelLogoUri = Uri.parse("android.resource://"
                        + this.context.getResources().getResourcePackageName(R.drawable.app_channel_logo) + "/"
                        + this.context.getResources().getResourceTypeName(R.drawable.app_channel_logo) + "/"
                        + this.context.getResources().getResourceEntryName(R.drawable.app_channel_logo));

                // The display name and name id come from the local row. The name id goes to the
                // provider as the internal provider id, which ties the provider channel back to
                // that row.
                final Channel.Builder channelBuilder = new Channel.Builder();
                String inputId = getInputId(this.context);
                channelBuilder
                        .setDisplayName(tvChannel.getChannelName())
                        .setType(TvContractCompat.Channels.TYPE_PREVIEW)
                        .setInputId(inputId)
                        .setAppLinkIntentUri(Uri.parse("https://app.example/startapp"))
                        .setInternalProviderId(tvChannel.getChannelNameId())
                        .setAppLinkColor(Color.parseColor("#171717"))
                        .setAppLinkIconUri(channelLogoUri)
                        .build();

                // insert returns null when the provider refuses the row. Otherwise the returned
                // URI ends in the new channel id, which parseId reads below.
                final Uri channelUri = this.getContentResolver().insert(TvContractCompat.Channels.CONTENT_URI, channelBuilder.build().toContentValues());
                // If the insert returns null, the row stays unpublished and creation is retried on
                // the next run.
                if (channelUri != null) {
                    long channelId = ContentUris.parseId(channelUri);
                    // The logo is decoded from the app's drawable for every new channel and handed
                    // to the provider as the channel logo.
                    Bitmap logo = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.app_channel_logo);
                    // The logo is stored against the new channel id, so it has to come after the
                    // insert.
                    ChannelLogoUtils.storeChannelLogo(this.context, channelId, logo);

                    // request channel browsable
                    if (!user.isLocked())
                        TvContractCompat.requestChannelBrowsable(this, channelId);

                    // The published flag and the channel id are set together, only after a
                    // successful insert, and then written to the db. A row published on this path
                    // therefore always carries a provider channel id.
                    tvChannel.setPublished(true);
                    tvChannel.setChannelId(channelId);
                    db.updateTvChannel(tvChannel);
                }
            }

            // Programs of this channel recorded in the local db. May be null.
            ArrayList<TvProgram> tvProgramList = db.getProgramInChannel("Last episodes");

            // With nothing to show, every stored program of this channel is removed from both the
            // provider and the local db. The channel itself is kept.
            if (lastEpisodes.isEmpty() || user.isLocked()) {
                // Going through deleteProgram removes each program from the provider and the local
                // db together, skipping negative ids.
                if (tvProgramList != null) {
                    for (TvProgram tvProgram : tvProgramList) {
                        deleteProgram(db, tvProgram);
                    }
                }
            } else if (tvChannel != null && tvChannel.isPublished()) {
                //delete programme that not corresponds to anymore the last 10 episodes
                if (tvProgramList != null) {
                    for (TvProgram tvProgram : tvProgramList) {
                        // A stored program is deleted only if none of the first 10 episodes
                        // matches its name. The delete fires when the walk reaches episode 10,
                        // or the last one of a shorter list, without a match; a match at any
                        // earlier point leaves the labeled block.
                        matchSearch:
                        {
                            // it counts list positions from 1, so it can be compared directly with
                            // 10 and with the list size.
                            int it = 1;
                            for (CatalogueEpisodeItemExtendedInformation ep : lastEpisodes) {
                                if ((it > 10 || tvProgram.getProgramName().equals(ep.getShow().getName() + " " + ep.getNumero())))
                                    break matchSearch;
                                // Worked example: with 3 episodes and no match, the delete fires
                                // at it == 3. With 15 episodes and no match, it fires at it == 10,
                                // and the next step leaves the block on it > 10.
                                if (it == Math.min(10, lastEpisodes.size()))
                                    deleteProgram(db, tvProgram);
                                ++it;
                            }
                        }
                    }
                }

                //add new programme in case the program is not already insert in db
                int coef = 10;
                // Channel weight follows list position. The first episode gets weight 10, the
                // second 9, down to 1 for the tenth, so the provider orders the channel the same
                // way as the cached list.
                int it = 1;
                // Programs deleted above stay in tvProgramList, but none of them matches any of
                // the first 10 episodes, so the lookup below never reuses one of them.
                for (CatalogueEpisodeItemExtendedInformation ep : lastEpisodes) {
                    if (it > 10)
                        break;

                    // programId stays null when no stored program carries this episode's name,
                    // which sends the episode to the insert branch.
                    boolean isFind = false;
                    Long programId = null;
                    if (tvProgramList != null) {
                        for (TvProgram tvProgram : tvProgramList) {
                            // Programs are matched by name, built as show name, a space, and
                            // episode number. For example, show "Foo" with numero 3 gives "Foo 3".
                            // Two episodes with the same show and number therefore map to one
                            // program, and a renamed show no longer matches its old program.
                            if (tvProgram.getProgramName().equals(ep.getShow().getName() + " " + ep.getNumero())) {
                                isFind = true;
                                programId = tvProgram.getProgramId();
                                break;
                            }
                        }
                    }

                    //if program isn't already inserted, then insert
                    if (!isFind) {
                        //put image in the channel
                        String imgPath = ep.getTrueImageUrl();
                        // The channel id comes from the stored row, which the creation block above
                        // writes when it publishes the channel; programs are added only once it is
                        // published.
                        TvChannel storedChannel = db.getChannelByName("Last episodes");
                        PreviewProgram.Builder programBuilder = new PreviewProgram.Builder();
                        // The channel id comes from the published row. The content id and internal
                        // provider id both carry the episode id, and the episode id also ends the
                        // intent URI that the card opens.
                        programBuilder
                                .setChannelId(storedChannel.getChannelId())
                                .setTitle(ep.getShow().getName())
                                .setDescription(ep.getTitle())
                                .setPosterArtUri(Uri.parse(imgPath))
                                .setEpisodeNumber(ep.getNumero())
                                .setIntentUri(Uri.parse("https://app.example/playvideo/" + ep.getId()))
                                .setInternalProviderId(ep.getId().toString())
                                .setContentId(ep.getId().toString())
                                .setWeight(coef)
                                .setPosterArtAspectRatio(TvContractCompat.PreviewPrograms.ASPECT_RATIO_3_2)
                                .setType(TvContractCompat.PreviewProgramColumns.TYPE_MOVIE);

                        PreviewProgram previewProgram = programBuilder.build();

                        //Insert the program into the database
                        final Uri programUri = this.context.getContentResolver().insert(
                                TvContractCompat.PreviewPrograms.CONTENT_URI, previewProgram.toContentValues()
                        );

                        // A null or empty URI means the provider did not insert the row. Nothing
                        // is written to the local db, so the episode is not found next run and the
                        // insert is retried.
                        if (programUri != null && !programUri.equals(Uri.EMPTY)) {
                            // The local row stores the provider's new id under the show-and-number
                            // name. The match loops build the same string next run, so the episode
                            // is found then and only reweighted.
                            long newProgramId = ContentUris.parseId(programUri);
                            db.addProgramIntoChannel(
                                    new TvProgram(
                                            ep.getShow().getName() + " " + ep.getNumero(),
                                            newProgramId
                                    ), "Last episodes"
                            );
                        } else {
                            Log.e(TAG, "Insert program failed");
                        }
                    } else {
                        // Weights are only updated for non-negative program ids.
                        if (programId != null && programId >= 0) {
                            // The browsable state is changed by the system when the user adds or
                            // removes the channel, so it is read back from the provider, not from
                            // the local row. Weights are only rewritten while the channel is
                            // browsable.
                            try (Cursor chCursor = this.context.getContentResolver().query(
                                    TvContractCompat.buildChannelUri(tvChannel.getChannelId()),
                                    null,
                                    null,
                                    null,
                                    null)) {

                                // Only the first row is read, because a channel URI addresses one
                                // channel. A missing channel skips the reweight.
                                if (chCursor != null && chCursor.moveToNext()) {
                                    Channel providerChannel = Channel.fromCursor(chCursor);
                                    //if channel is chosen by the user, update coef
                                    if (providerChannel.isBrowsable()) {
                                        try (Cursor cursor = this.context.getContentResolver().query(
                                                TvContractCompat.buildPreviewProgramUri(programId),
                                                null,
                                                null,
                                                null,
                                                null)) {

                                            if (cursor != null && cursor.moveToNext()) {
                                                PreviewProgram previewProgram = PreviewProgram.fromCursor(cursor);
                                                // The stored program is copied into a builder, so
                                                // only the weight changes and every other column
                                                // keeps its provider value.
                                                PreviewProgram.Builder builder = new PreviewProgram.Builder(previewProgram);
                                                builder.setWeight(coef);
                                                // The whole row is written back through the same
                                                // program URI with the new weight.
                                                this.context.getContentResolver().update(
                                                        TvContractCompat.buildPreviewProgramUri(programId),
                                                        builder.build().toContentValues(),
                                                        null,
                                                        null);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The weight drops for every position, including episodes that already have a
                    // program, so a reused program gets the weight of its current position.
                    --coef;
                    // Worked example: the fourth episode in the list gets weight 7, whether it was
                    // just inserted or already present.
                    ++it;
                }
            }
            //endregion

            //region watchlist

            // only for SVOD users
            TvChannel watchlistChannel = db.getChannelByName("Watchlist");
            //Delete if locked or not SVOD
            if ((user.isLocked() || !user.isAccountValidSVOD()) && watchlistChannel != null && watchlistChannel.getChannelId() != null) {
                this.getContentResolver().delete(TvContractCompat.buildChannelUri(watchlistChannel.getChannelId()), null, null);
                // The stored row is marked unpublished, so the channel is created again only once
                // the user qualifies for it.
                watchlistChannel.setPublished(false);
                watchlistChannel.setChannelId(null);
                // Unlike the Last episodes section, the cleared row is written back to the db, so
                // later runs see the channel as unpublished.
                db.updateTvChannel(watchlistChannel);
            }

            // Creation needs a local row, an unlocked user and a valid SVOD account. The free
            // episodes section uses the opposite account check, so a user gets at most one of the
            // two channels.
            if(watchlistChannel != null && !watchlistChannel.isPublished() && !user.isLocked() && user.isAccountValidSVOD()) {
                //create watchlist channel
                final Channel.Builder channelBuilder = new Channel.Builder();
                String inputId = getInputId(this.context);
                // This channel is given no app link color or icon, and after creation no browsable
                // request, unlike the other three.
                channelBuilder
                        .setDisplayName(watchlistChannel.getChannelName())
                        .setType(TvContractCompat.Channels.TYPE_PREVIEW)
                        .setInputId(inputId)
                        .setAppLinkIntentUri(Uri.parse("https://app.example/startapp/watchlist"))
                        .setInternalProviderId(watchlistChannel.getChannelNameId())
                        .build();

                final Uri channelUri = this.getContentResolver().insert(TvContractCompat.Channels.CONTENT_URI, channelBuilder.build().toContentValues());
                if (channelUri != null) {
                    long channelId = ContentUris.parseId(channelUri);
                    Bitmap logo = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.app_channel_logo);
                    ChannelLogoUtils.storeChannelLogo(this.context, channelId, logo);
                    watchlistChannel.setPublished(true);
                    watchlistChannel.setChannelId(channelId);
                    db.updateTvChannel(watchlistChannel);
                }
            }

            // Programs of the watchlist channel recorded in the local db. May be null.
            tvProgramList = db.getProgramInChannel("Watchlist");

            // Removes all watchlist programs when the watchlist is empty, the account is not SVOD
            // or the user is locked.
            if (smallEpisodes.isEmpty() || (!user.isAccountValidSVOD()) || user.isLocked()) {
                if (tvProgramList != null) {
                    for (TvProgram tvProgram : tvProgramList) {
                        deleteProgram(db, tvProgram);
                    }
                }
            }
            else if (watchlistChannel != null && watchlistChannel.isPublished()) {
                //delete programme that not corresponds to anymore the last 10 episodes
                if (tvProgramList != null) {
                    for (TvProgram tvProgram : tvProgramList) {
                        // Same 10-episode rule as for last episodes.
                        matchSearch:
                        {
                            int it = 1;
                            for (SmallEpisodeViewModel ep : smallEpisodes) {
                                if ((it > 10 || tvProgram.getProgramName().equals(ep.getShow().getName() + " " + ep.getEpisodeNumber())))
                                    break matchSearch;
                                if (it == Math.min(10, smallEpisodes.size()))
                                    deleteProgram(db, tvProgram);
                                ++it;
                            }
                        }
                    }
                }

                //add new programme in case the program is not already insert in db
                int coef = 10;
                // Same weighting as the other channels: 10 for the first watchlist item, down to 1
                // for the tenth.
                int it = 1;
                for (SmallEpisodeViewModel ep : smallEpisodes) {
                    if (it > 10)
                        break;

                    int isFind = 0;
                    Long programId = null;
                    if (tvProgramList != null) {
                        for (TvProgram tvProgram : tvProgramList) {
                            // The name is built from getEpisodeNumber here, where the catalogue
                            // sections use getNumero. It must equal the name stored at insert for
                            // the program to be found.
                            if (tvProgram.getProgramName().equals(ep.getShow().getName() + " " + ep.getEpisodeNumber())) {
                                isFind = 1;
                                programId = tvProgram.getProgramId();
                                break;
                            }
                        }
                    }

                    //if program isn't already inserted, then insert
                    if (isFind == 0) {
                        //put image in the channel
                        String imgPath = ep.getTrueImageUrl();
                        // As in Last episodes, the channel id is read from the stored watchlist
                        // row, which was written when the channel was published.
                        TvChannel storedChannel = db.getChannelByName("Watchlist");
                        PreviewProgram.Builder programBuilder = new PreviewProgram.Builder();
                        programBuilder
                                .setChannelId(storedChannel.getChannelId())
                                .setTitle(ep.getShow().getName())
                                .setDescription(ep.getTitle())
                                .setPosterArtUri(Uri.parse(imgPath))
                                .setEpisodeNumber(ep.getEpisodeNumber())
                                .setIntentUri(Uri.parse("https://app.example/playvideo/" + ep.getEpisodeId()))
                                .setInternalProviderId(ep.getEpisodeId().toString())
                                .setContentId(ep.getEpisodeId().toString())
                                .setPosterArtAspectRatio(TvContractCompat.PreviewPrograms.ASPECT_RATIO_3_2)
                                .setWeight(coef)
                                .setType(TvContractCompat.PreviewProgramColumns.TYPE_MOVIE);

                        PreviewProgram previewProgram = programBuilder.build();

                        //Insert the program into the database
                        final Uri programUri = this.context.getContentResolver().insert(
                                TvContractCompat.PreviewPrograms.CONTENT_URI, previewProgram.toContentValues()
                        );

                        if (programUri != null && !programUri.equals(Uri.EMPTY)) {
                            long newProgramId = ContentUris.parseId(programUri);
                            db.addProgramIntoChannel(
                                    new TvProgram(
                                            ep.getShow().getName() + " " + ep.getEpisodeNumber(),
                                            newProgramId
                                    ), "Watchlist"
                            );
                        } else {
                            Log.e(TAG, "Insert program failed");
                        }
                    } else {
                        // Unlike the Last episodes section, any non-null program id goes on to the
                        // weight update, with no check for negative values.
                        if (programId != null) {
                            try (Cursor chCursor = this.context.getContentResolver().query(
                                    TvContractCompat.buildChannelUri(watchlistChannel.getChannelId()),
                                    null,
                                    null,
                                    null,
                                    null)) {

                                if (chCursor != null && chCursor.moveToNext()) {
                                    Channel providerChannel = Channel.fromCursor(chCursor);
                                    //if channel is chosen by the user, update coef
                                    if (providerChannel.isBrowsable()) {
                                        try (Cursor cursor = this.context.getContentResolver().query(
                                                TvContractCompat.buildPreviewProgramUri(programId),
                                                null,
                                                null,
                                                null,
                                                null)) {

                                            if (cursor != null && cursor.moveToNext()) {
                                                PreviewProgram previewProgram = PreviewProgram.fromCursor(cursor);
                                                PreviewProgram.Builder builder = new PreviewProgram.Builder(previewProgram);
                                                builder.setWeight(coef);
                                                this.context.getContentResolver().update(
                                                        TvContractCompat.buildPreviewProgramUri(programId),
                                                        builder.build().toContentValues(),
                                                        null,
                                                        null);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    --coef;
                    ++it;
                }

                // Unlike the first pass, this one checks against the whole watchlist.
                if (tvProgramList != null) {
                    for (TvProgram tvProgram : tvProgramList) {
                        // The name compared here must match the one stored at insert (show name, a
                        // space, episode number). A program whose name does not match is deleted
                        // by this pass.
                        int isFind = 0;
                        for (SmallEpisodeViewModel ep : smallEpisodes) {
                            if (tvProgram.getProgramName().equals(ep.getShow().getName() + " " + ep.getEpisodeNumber())) {
                                isFind = 1;
                                break;
                            }
                        }
                        //delete every program not found in the watchlist
                        if (isFind == 0) {
                            deleteProgram(db, tvProgram);
                        }
                    }
                }
            }

            //endregion

            //region collection

            TvChannel collectionChannel = db.getChannelByName("Collection");
            //Delete the channel if user is locked or has bought nothing
            if((user.isLocked() || !user.userHasBought()) && collectionChannel != null && collectionChannel.getChannelId() != null){
                this.getContentResolver().delete(TvContractCompat.buildChannelUri(collectionChannel.getChannelId()), null, null);
                // The stored row is marked unpublished, so the channel is created again only once
                // the user qualifies for it.
                collectionChannel.setPublished(false);
                collectionChannel.setChannelId(null);
                db.updateTvChannel(collectionChannel);
            }

            // Creation needs a local row, an unlocked user and at least one purchase, the same
            // condition under which the collection cache is read.
            if(collectionChannel != null && !collectionChannel.isPublished() && !user.isLocked() && user.userHasBought()) {
                //create collection channel
                final Channel.Builder channelBuilder = new Channel.Builder();
                String inputId = getInputId(this.context);
                channelBuilder
                        .setDisplayName(collectionChannel.getChannelName())
                        .setType(TvContractCompat.Channels.TYPE_PREVIEW)
                        .setInputId(inputId)
                        .setAppLinkIntentUri(Uri.parse("https://app.example/startapp/collection"))
                        .setInternalProviderId(collectionChannel.getChannelNameId())
                        .build();

                final Uri channelUri = this.getContentResolver().insert(TvContractCompat.Channels.CONTENT_URI, channelBuilder.build().toContentValues());
                if (channelUri != null) {
                    long channelId = ContentUris.parseId(channelUri);
                    Bitmap logo = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.app_channel_logo);
                    ChannelLogoUtils.storeChannelLogo(this.context, channelId, logo);

                    // request channel browsable
                    if (!user.isLocked() && user.userHasBought())
                        TvContractCompat.requestChannelBrowsable(this, channelId);

                    collectionChannel.setPublished(true);
                    collectionChannel.setChannelId(channelId);
                    db.updateTvChannel(collectionChannel);
                }
            }

            tvProgramList = db.getProgramInChannel("Collection");

            // Removes all collection programs when nothing was bought or the list is empty.
            if (boughtEpisodes.isEmpty() || user.isLocked() || !user.userHasBought()) {
                if (tvProgramList != null) {
                    for (TvProgram tvProgram : tvProgramList) {
                        deleteProgram(db, tvProgram);
                    }
                }
            } else if (collectionChannel != null && collectionChannel.isPublished()) {
                //delete programme that not corresponds to anymore the last 10 episodes
                if (tvProgramList != null) {
                    for (TvProgram tvProgram : tvProgramList) {
                        // Same rule as for last episodes: a program is deleted only after the
                        // first 10 episodes, or all of a shorter list, are checked without a match.
                        matchSearch:
                        {
                            int it = 1;
                            for (CatalogueEpisodeItemExtendedInformation ep : boughtEpisodes) {
                                if ((it > 10 || tvProgram.getProgramName().equals(ep.getShow().getName() + " " + ep.getNumero())))
                                    break matchSearch;
                                if (it == Math.min(10, boughtEpisodes.size()))
                                    deleteProgram(db, tvProgram);
                                ++it;
                            }
                        }
                    }
                }

                //add new programme in case the program is not already insert in db
                int coef = 10;
                // Weight 10 for the first collection episode, down to 1 for the tenth.
                int it = 1;
                // Episodes past the tenth get no program. A stored program that matched only such
                // an episode was removed by the delete pass above.
                for (CatalogueEpisodeItemExtendedInformation ep : boughtEpisodes) {
                    if (it > 10)
                        break;

                    boolean isFind = false;
                    Long programId = null;
                    if (tvProgramList != null) {
                        for (TvProgram tvProgram : tvProgramList) {
                            if (tvProgram.getProgramName().equals(ep.getShow().getName() + " " + ep.getNumero())) {
                                isFind = true;
                                programId = tvProgram.getProgramId();
                                break;
                            }
                        }
                    }

                    //if program isn't already inserted, then insert
                    if (!isFind) {
                        //put image in the channel
                        String imgPath = ep.getTrueImageUrl();
                        TvChannel storedChannel = db.getChannelByName("Collection");
                        PreviewProgram.Builder programBuilder = new PreviewProgram.Builder();
                        programBuilder
                                .setChannelId(storedChannel.getChannelId())
                                .setTitle(ep.getShow().getName())
                                .setDescription(ep.getTitle())
                                .setPosterArtUri(Uri.parse(imgPath))
                                .setEpisodeNumber(ep.getNumero())
                                .setIntentUri(Uri.parse("https://app.example/playvideo/" + ep.getId()))
                                .setInternalProviderId(ep.getId().toString())
                                .setContentId(ep.getId().toString())
                                .setPosterArtAspectRatio(TvContractCompat.PreviewPrograms.ASPECT_RATIO_3_2)
                                .setWeight(coef)
                                .setType(TvContractCompat.PreviewProgramColumns.TYPE_MOVIE);

                        PreviewProgram previewProgram = programBuilder.build();

                        //Insert the program into the database
                        final Uri programUri = this.context.getContentResolver().insert(
                                TvContractCompat.PreviewPrograms.CONTENT_URI, previewProgram.toContentValues()
                        );

                        if (programUri != null && !programUri.equals(Uri.EMPTY)) {
                            long newProgramId = ContentUris.parseId(programUri);
                            db.addProgramIntoChannel(
                                    new TvProgram(
                                            ep.getShow().getName() + " " + ep.getNumero(),
                                            newProgramId
                                    ), "Collection"
                            );
                        } else {
                            Log.e(TAG, "Insert program failed");
                        }
                    } else {
                        // As in the watchlist, any non-null program id goes on to the weight
                        // update.
                        if (programId != null) {
                            try (Cursor chCursor = this.context.getContentResolver().query(
                                    TvContractCompat.buildChannelUri(collectionChannel.getChannelId()),
                                    null,
                                    null,
                                    null,
                                    null)) {

                                if (chCursor != null && chCursor.moveToNext()) {
                                    Channel providerChannel = Channel.fromCursor(chCursor);
                                    //if channel is chosen by the user, update coef
                                    if (providerChannel.isBrowsable()) {
                                        try (Cursor cursor = this.context.getContentResolver().query(
                                                TvContractCompat.buildPreviewProgramUri(programId),
                                                null,
                                                null,
                                                null,
                                                null)) {

                                            if (cursor != null && cursor.moveToNext()) {
                                                PreviewProgram previewProgram = PreviewProgram.fromCursor(cursor);
                                                PreviewProgram.Builder builder = new PreviewProgram.Builder(previewProgram);
                                                builder.setWeight(coef);
                                                this.context.getContentResolver().update(
                                                        TvContractCompat.buildPreviewProgramUri(programId),
                                                        builder.build().toContentValues(),
                                                        null,
                                                        null);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    --coef;
                    ++it;
                }
            }
            //endregion

            //region free

            // if user is SVOD then no episodes
            TvChannel freeChannel = db.getChannelByName("Last Free episodes");
            //Delete if user is locked or SVOD
            if((user.isLocked() || user.isAccountValidSVOD()) && freeChannel != null && freeChannel.getChannelId() != null){
                this.getContentResolver().delete(TvContractCompat.buildChannelUri(freeChannel.getChannelId()), null, null);
                // The stored row is marked unpublished, so the channel is created again only once
                // the user qualifies for it.
                freeChannel.setPublished(false);
                freeChannel.setChannelId(null);
                db.updateTvChannel(freeChannel);
            }

            // Creation needs a local row, an unlocked user and an account that is not valid SVOD.
            // This channel gets the same app link color and icon as Last episodes.
            if(freeChannel != null && !freeChannel.isPublished() && !user.isLocked() && !user.isAccountValidSVOD()) {
                //create free episodes channel
                final Uri channelLogoUri = Uri.parse("android.resource://"
                        + this.context.getResources().getResourcePackageName(R.drawable.app_channel_logo) + "/"
                        + this.context.getResources().getResourceTypeName(R.drawable.app_channel_logo) + "/"
                        + this.context.getResources().getResourceEntryName(R.drawable.app_channel_logo));

                final Channel.Builder channelBuilder = new Channel.Builder();
                String inputId = getInputId(this.context);
                channelBuilder
                        .setDisplayName(freeChannel.getChannelName())
                        .setType(TvContractCompat.Channels.TYPE_PREVIEW)
                        .setInputId(inputId)
                        .setAppLinkIntentUri(Uri.parse("https://app.example/startapp"))
                        .setInternalProviderId(freeChannel.getChannelNameId())
                        .setAppLinkColor(Color.parseColor("#171717"))
                        .setAppLinkIconUri(channelLogoUri)
                        .build();

                final Uri channelUri = this.getContentResolver().insert(TvContractCompat.Channels.CONTENT_URI, channelBuilder.build().toContentValues());
                if (channelUri != null) {
                    long channelId = ContentUris.parseId(channelUri);
                    Bitmap logo = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.app_channel_logo);
                    ChannelLogoUtils.storeChannelLogo(this.context, channelId, logo);

                    // request channel browsable
                    if (!user.isLocked() && !user.isAccountValidSVOD())
                        TvContractCompat.requestChannelBrowsable(this, channelId);

                    freeChannel.setPublished(true);
                    freeChannel.setChannelId(channelId);
                    db.updateTvChannel(freeChannel);
                }
            }

            // The channel name string is repeated for the row lookup, the program list and every
            // program insert in this section, and all of them must match for the sync to find its
            // rows.
            tvProgramList = db.getProgramInChannel("Last Free episodes");

            // Free episodes are removed for SVOD accounts, which get the watchlist instead.
            if (freeEpisodes.isEmpty() || user.isLocked() || user.isAccountValidSVOD()) {
                if (tvProgramList != null) {
                    for (TvProgram tvProgram : tvProgramList) {
                        deleteProgram(db, tvProgram);
                    }
                }
            } else if (freeChannel != null && freeChannel.isPublished()) {
                //delete programme that not corresponds to anymore the last 10 episodes
                if (tvProgramList != null) {
                    for (TvProgram tvProgram : tvProgramList) {
                        // Same rule as for last episodes: a program is deleted only after the
                        // first 10 episodes, or all of a shorter list, are checked without a match.
                        matchSearch:
                        {
                            int it = 1;
                            for (CatalogueEpisodeItemExtendedInformation ep : freeEpisodes) {
                                if ((it > 10 || tvProgram.getProgramName().equals(ep.getShow().getName() + " " + ep.getNumero())))
                                    break matchSearch;
                                if (it == Math.min(10, freeEpisodes.size()))
                                    deleteProgram(db, tvProgram);
                                ++it;
                            }
                        }
                    }
                }

                //add new programme in case the program is not already insert in db
                int coef = 10;
                // Weight 10 for the first free episode, down to 1 for the tenth.
                int it = 1;
                for (CatalogueEpisodeItemExtendedInformation ep : freeEpisodes) {
                    if (it > 10)
                        break;

                    boolean isFind = false;
                    Long programId = null;
                    if (tvProgramList != null) {
                        for (TvProgram tvProgram : tvProgramList) {
                            if (tvProgram.getProgramName().equals(ep.getShow().getName() + " " + ep.getNumero())) {
                                isFind = true;
                                programId = tvProgram.getProgramId();
                                break;
                            }
                        }
                    }

                    //if program isn't already inserted, then insert
                    if (!isFind) {
                        //put image in the channel
                        String imgPath = ep.getTrueImageUrl();
                        TvChannel storedChannel = db.getChannelByName("Last Free episodes");
                        PreviewProgram.Builder programBuilder = new PreviewProgram.Builder();
                        programBuilder
                                .setChannelId(storedChannel.getChannelId())
                                .setTitle(ep.getShow().getName())
                                .setDescription(ep.getTitle())
                                .setPosterArtUri(Uri.parse(imgPath))
                                .setEpisodeNumber(ep.getNumero())
                                .setIntentUri(Uri.parse("https://app.example/playvideo/" + ep.getId()))
                                .setInternalProviderId(ep.getId().toString())
                                .setContentId(ep.getId().toString())
                                .setWeight(coef)
                                .setPosterArtAspectRatio(TvContractCompat.PreviewPrograms.ASPECT_RATIO_3_2)
                                .setType(TvContractCompat.PreviewProgramColumns.TYPE_MOVIE);

                        PreviewProgram previewProgram = programBuilder.build();

                        //Insert the program into the database
                        final Uri programUri = this.context.getContentResolver().insert(
                                TvContractCompat.PreviewPrograms.CONTENT_URI, previewProgram.toContentValues()
                        );

                        if (programUri != null && !programUri.equals(Uri.EMPTY)) {
                            long newProgramId = ContentUris.parseId(programUri);
                            db.addProgramIntoChannel(
                                    new TvProgram(
                                            ep.getShow().getName() + " " + ep.getNumero(),
                                            newProgramId
                                    ), "Last Free episodes"
                            );
                        } else {
                            Log.e(TAG, "Insert program failed");
                        }
                    } else {
                        if (programId != null) {
                            try (Cursor chCursor = this.context.getContentResolver().query(
                                    TvContractCompat.buildChannelUri(freeChannel.getChannelId()),
                                    null,
                                    null,
                                    null,
                                    null)) {

                                if (chCursor != null && chCursor.moveToNext()) {
                                    Channel providerChannel = Channel.fromCursor(chCursor);
                                    //if channel is chosen by the user, update coef
                                    if (providerChannel.isBrowsable()) {
                                        try (Cursor cursor = this.context.getContentResolver().query(
                                                TvContractCompat.buildPreviewProgramUri(programId),
                                                null,
                                                null,
                                                null,
                                                null)) {

                                            if (cursor != null && cursor.moveToNext()) {
                                                PreviewProgram previewProgram = PreviewProgram.fromCursor(cursor);
                                                PreviewProgram.Builder builder = new PreviewProgram.Builder(previewProgram);
                                                builder.setWeight(coef);
                                                this.context.getContentResolver().update(
                                                        TvContractCompat.buildPreviewProgramUri(programId),
                                                        builder.build().toContentValues(),
                                                        null,
                                                        null);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    --coef;
                    ++it;
                }
            }
            //endregion

        } else {

            // Unlike the channel path, which checks the watchlist here, this early exit counts
            // viewed episodes and ignores the watchlist.
            if (lastEpisodes.isEmpty() && viewedEpisodes.isEmpty() && boughtEpisodes.isEmpty() && freeEpisodes.isEmpty()) {
                jobFinished(params, true);
                return true;
            }

            // Viewed episodes are added without the duplicate check that the later categories run,
            // so the first 3 always go in and claim their ids first.
            if (!viewedEpisodes.isEmpty() && !user.isLocked()) {
                int it = 1;
                for (final SmallEpisodeViewModel item : viewedEpisodes) {
                    // At most 3 recommendations per category.
                    if (it > 3)
                        break;

                    // Each loadBitmap call blocks on Glide, which makes up to three loads per
                    // item, all on the worker thread.
                    Bitmap cardImage = loadBitmap(item.getTrueImageUrl(), 888, 500);
                    // The background uses the show's HQ image and falls back to its standard image
                    // when that fails. The card image is loaded at 888x500 and the background at
                    // 2016x1134.
                    Bitmap background = loadBitmap(item.getShow().getTrueHQImageUrl(true), 2016, 1134);
                    // Worked example: when the HQ image URL is empty, loadBitmap returns null
                    // without loading, and the standard show image is tried at the same 2016x1134
                    // size.
                    if (background == null)
                        background = loadBitmap(item.getShow().getTrueImageUrl(), 2016, 1134);

                    // Viewed episodes use priority 1 and show progress from play time and
                    // duration. The other categories use priority 0 without progress.
                    RecommendationBuilder builderRecommendation = new RecommendationBuilder(this)
                            .setSmallIcon(R.drawable.ic_symbol_logo_white)
                            .setBackground(background)
                            .setId(item.getEpisodeId())
                            .setPriority(1)
                            .setTitle(getString(R.string.recommendation_title_lastep_viewed) + " : " + item.getShow().getName())
                            .setGroup("LatestViewedEpisodes")
                            .setProgress(item.getDuration(), item.getPlayTime())
                            .setDescription(item.getTitle())
                            .setIntent(createViewedEpisodeIntent(item))
                            .setImage(cardImage)
                            .setColor(ContextCompat.getColor(this.context, R.color.colorSecondary));
                    builderRecommendation.build();

                    // Notifications and the cache are keyed by episode id, so one id can hold only
                    // one recommendation.
                    builders.put(item.getEpisodeId(), builderRecommendation);
                    // Recording the id here lets the later categories skip this episode.
                    postedIds.add(item.getEpisodeId());
                    ++it;
                }
            }

            if (!lastEpisodes.isEmpty() && !user.isLocked()) {
                int it = 1;
                for (final CatalogueEpisodeItemExtendedInformation item : lastEpisodes) {
                    if (it > 3)
                        break;

                    // The categories run in the order viewed, last, bought, free. An episode
                    // already added by an earlier category is skipped, so it keeps the earlier
                    // category's title and group.
                    boolean alreadyPosted = false;
                    //if episodes already posted, don't show again
                    for (Integer postedId : postedIds) {
                        // Ids are compared as int values, not Integer references, so large ids
                        // still match.
                        if (postedId.intValue() == item.getId().intValue()) {
                            alreadyPosted = true;
                            break;
                        }
                    }

                    if (!alreadyPosted) {
                        Bitmap cardImage = loadBitmap(item.getTrueImageUrl(), 888, 500);
                        Bitmap background = loadBitmap(item.getShow().getTrueHQImageUrl(true), 2016, 1134);
                        if (background == null)
                            background = loadBitmap(item.getShow().getTrueImageUrl(), 2016, 1134);
                        RecommendationBuilder builderRecommendation = new RecommendationBuilder(this)
                                .setSmallIcon(R.drawable.ic_symbol_logo_white)
                                .setBackground(background)
                                .setId(item.getId())
                                .setPriority(0)
                                .setTitle(getString(R.string.recommendation_title_lastep) + " : " + item.getShow().getName())
                                .setGroup("LatestEpisodes")
                                .setDescription(item.getTitle())
                                .setIntent(createEpisodeIntent(item))
                                .setImage(cardImage)
                                .setColor(ContextCompat.getColor(this.context, R.color.colorSecondary));

                        // put would replace an entry with the same id, but the duplicate check
                        // above keeps one category from overwriting another's entry.
                        builders.put(item.getId(), builderRecommendation);
                        postedIds.add(item.getId());
                        // The counter moves only when a recommendation is added. Episodes skipped
                        // as duplicates do not count toward the limit of 3.
                        ++it;
                    }
                }
            }

            // Besides a non-empty list, this needs at least one purchase, the same condition under
            // which the collection cache was read.
            if (!boughtEpisodes.isEmpty() && !user.isLocked() && user.userHasBought()) {
                int it = 1;
                for (final CatalogueEpisodeItemExtendedInformation item : boughtEpisodes) {
                    if (it > 3)
                        break;

                    boolean alreadyPosted = false;
                    //if episodes already posted, don't show again
                    for (Integer postedId : postedIds) {
                        if (postedId.intValue() == item.getId().intValue()) {
                            alreadyPosted = true;
                            break;
                        }
                    }

                    if (!alreadyPosted) {
                        Bitmap cardImage = loadBitmap(item.getTrueImageUrl(), 888, 500);
                        Bitmap background = loadBitmap(item.getShow().getTrueHQImageUrl(true), 2016, 1134);
                        if (background == null)
                            background = loadBitmap(item.getShow().getTrueImageUrl(), 2016, 1134);
                        RecommendationBuilder builderRecommendation = new RecommendationBuilder(this)
                                .setSmallIcon(R.drawable.ic_symbol_logo_white)
                                .setBackground(background)
                                .setId(item.getId())
                                .setPriority(0)
                                .setTitle(getString(R.string.recommendation_title_lastep_collection_bought) + " : " + item.getShow().getName())
                                .setGroup("LatestCollectionBoughtEpisode")
                                .setDescription(item.getTitle())
                                .setIntent(createEpisodeIntent(item))
                                .setImage(cardImage)
                                .setColor(ContextCompat.getColor(this.context, R.color.colorSecondary));

                        builders.put(item.getId(), builderRecommendation);
                        postedIds.add(item.getId());
                        ++it;
                    }
                }
            }

            // Free episodes need an account that is not valid SVOD. For SVOD accounts the free
            // list is never read, so this block is skipped as empty as well.
            if (!freeEpisodes.isEmpty() && !user.isLocked() && !user.isAccountValidSVOD()) {
                int it = 1;
                for (final CatalogueEpisodeItemExtendedInformation item : freeEpisodes) {
                    if (it > 3)
                        break;

                    boolean alreadyPosted = false;
                    //if episodes already posted, don't show again
                    for (Integer postedId : postedIds) {
                        if (postedId.intValue() == item.getId().intValue()) {
                            alreadyPosted = true;
                            break;
                        }
                    }

                    if (!alreadyPosted) {
                        Bitmap cardImage = loadBitmap(item.getTrueImageUrl(), 888, 500);
                        Bitmap background = loadBitmap(item.getShow().getTrueHQImageUrl(true), 2016, 1134);
                        if (background == null)
                            background = loadBitmap(item.getShow().getTrueImageUrl(), 2016, 1134);
                        RecommendationBuilder builderRecommendation = new RecommendationBuilder(this)
                                .setSmallIcon(R.drawable.ic_symbol_logo_white)
                                .setBackground(background)
                                .setId(item.getId())
                                .setPriority(0)
                                .setTitle(getString(R.string.recommendation_title_lastep_free) + " : " + item.getShow().getName())
                                .setGroup("LatestFreeEpisodes")
                                .setDescription(item.getTitle())
                                .setIntent(createEpisodeIntent(item))
                                .setImage(cardImage)
                                .setColor(ContextCompat.getColor(this.context, R.color.colorSecondary));

                        builders.put(item.getId(), builderRecommendation);
                        postedIds.add(item.getId());
                        ++it;
                    }
                }
            }

            // Worked example: with cached ids 5 and 7 and this run's ids 7 and 9, id 5 is
            // cancelled and dropped. Id 7 is cancelled and queued only if its builder differs from
            // the cached one, and id 9 is queued as new.
            HashMap<Integer, RecommendationBuilder> toPost = new HashMap<>();
            //delete all recommendations that are not anymore in the cache or update
            HashMap<Integer, RecommendationBuilder> notificationMap = cacheStore.getMap(LocalStore.RECOMMENDATIONS);

            // An empty or missing cached map means nothing was posted before, so everything is
            // posted.
            if (notificationMap != null && !notificationMap.isEmpty()) {
                //check all recommendation that is not anymore in cache
                Iterator<Map.Entry<Integer, RecommendationBuilder>> iterator = notificationMap.entrySet().iterator();
                // This first loop drops the ids that are no longer picked, so the second loop only
                // sees cached entries that are still wanted.
                while (iterator.hasNext()) {
                    Map.Entry<Integer, RecommendationBuilder> notificationEntry = iterator.next();
                    Integer key = notificationEntry.getKey();
                    // A cached notification whose episode was not picked this run is cancelled by
                    // id and dropped from the map. Removal goes through the iterator, because
                    // removing from the map directly inside this loop throws
                    // ConcurrentModificationException.
                    if (!builders.containsKey(key)) {
                        // cancel uses the episode id, the same id that notify used, so it removes
                        // exactly that recommendation.
                        notificationManager.cancel(key);
                        iterator.remove();
                    }
                }

                //check only for the recommendation that changes or doesn't exist
                for (Map.Entry<Integer, RecommendationBuilder> recommendationEntry : builders.entrySet()) {
                    Integer key = recommendationEntry.getKey();
                    RecommendationBuilder recommendationValue = recommendationEntry.getValue();

                    // displayBuilder starts true, so an id with no cached entry is posted.
                    boolean displayBuilder = true;
                    //check in the cached notifications
                    Iterator<Map.Entry<Integer, RecommendationBuilder>> iterator2 = notificationMap.entrySet().iterator();
                    // A linear scan of the cached map that stops at the first matching id.
                    while (iterator2.hasNext()) {
                        Map.Entry<Integer, RecommendationBuilder> notificationEntry = iterator2.next();
                        Integer keyIter = notificationEntry.getKey();
                        RecommendationBuilder valueIter = notificationEntry.getValue();

                        // Keys are Integer objects, so they are compared through intValue().
                        // Comparing with == would check references and fail for ids outside the
                        // small boxed-integer cache.
                        if (key.intValue() == keyIter.intValue()) {
                            // Equality is RecommendationBuilder.equals. A changed recommendation
                            // is cancelled and put in toPost; an identical one is left as it is on
                            // screen.
                            if (!recommendationValue.equals(valueIter)) {
                                // The old notification is removed now, and the changed one is
                                // posted under the same id in the loop below.
                                notificationManager.cancel(key);
                            } else {
                                displayBuilder = false;
                            }
                            break;
                        }
                    }

                    // Only entries queued here are posted below, so unchanged recommendations keep
                    // their existing notification.
                    if (displayBuilder)
                        toPost.put(key, recommendationValue);
                }
            } else {
                // With no cached map, every recommendation picked this run is posted. toPost then
                // refers to the same map as builders.
                toPost = builders;
            }

            //save in cache
            cacheStore.saveMap(builders, LocalStore.RECOMMENDATIONS);

            //post
            for (Map.Entry<Integer, RecommendationBuilder> recommendationEntry : toPost.entrySet()) {
                Integer key = recommendationEntry.getKey();
                RecommendationBuilder recommendationValue = recommendationEntry.getValue();
                // The builders map, not just toPost, is saved to the cache before this loop. The
                // next run therefore compares against everything picked this run.
                Notification notification = recommendationValue.build();
                // The notification id is the episode id, so posting again under the same id
                // replaces the earlier notification instead of adding a second one.
                notificationManager.notify(key, notification);
            }
        }
        // Every path, including success, ends with jobFinished and needsReschedule set to true, so
        // the system always schedules the job again.
        jobFinished(params, true);
        // The thread started in onStartJob ignores this return value.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Only logs here. The system calls this when it stops the job before jobFinished is
        // called.
        Log.d(TAG, "Stopping recommendations job service");
        // Returning false means the job is not rescheduled when the system stops it early.
        return false;
    }
}
