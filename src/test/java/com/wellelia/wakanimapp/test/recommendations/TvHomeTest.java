/*
 * Checks, under Robolectric, what the app's recommendation code leaves in the TV provider and in
 * its own database: the channels and preview programs the job and service publish for a user, the
 * Watch Next row written after playback stops, two catalogue loads running together, and how
 * stored channels and programs map to rows. Tests sign in through call(), which turns a client
 * callback into a blocking wait by idling the main looper. They then run
 * ProvideDataRecommendationsJobService or ProvideDataRecommendationsService and read the provider
 * back by each channel's internal provider id. Tests that publish call forgetPublishedChannels
 * first, so the app does not reuse provider ids that the new provider lacks.
 */
package com.wellelia.wakanimapp.test.recommendations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.tv.TvContract;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.GsonBuilder;
import com.wellelia.androidtv.R;
import com.wellelia.wakanimapp.common.adapter.GsonUTCDateAdapter;
import com.wellelia.wakanimapp.common.models.CatalogueEpisodeItemExtendedInformation;
import com.wellelia.wakanimapp.common.models.TvChannel;
import com.wellelia.wakanimapp.common.models.TvProgram;
import com.wellelia.wakanimapp.test.VideoActivity;
import com.wellelia.wakanimapp.test.welleliaWebclient.WebClientCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import app.database.WelleliaDatabaseHelper;
import app.tvsync.CatalogueLoader;
import testsupport.AppTestBase;

public class TvHomeTest extends AppTestBase {

    private Application app;
    private ContentResolver resolver;
    private WelleliaWebClient client;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        client = new WelleliaWebClient(app, true);
    }

    /** Runs one client call and returns the body it answers with. */
    private String call(Consumer<WebClientCallback> request) {
        AtomicReference<WelleliaWebClient.ResponseStatus> status = new AtomicReference<>();
        AtomicReference<String> body = new AtomicReference<>();
        // The body is set before the status because the wait below polls only the status; once the
        // status is non-null, the body is already in place.
        request.accept((s, message, data) -> {
            body.set(data);
            status.set(s);
        });
        // Fails the test if no answer comes within 20 seconds; a non-OK answer fails on the next
        // line, so call suits only requests expected to succeed.
        assertTrue(idleUntil(() -> status.get() != null, 20000));
        assertEquals(WelleliaWebClient.ResponseStatus.OK, status.get());
        return body.get();
    }

    private void signIn(String email, String password) {
        // Each call is awaited before the next starts, so the user is fetched only after the login
        // has answered OK.
        call(cb -> client.loginWithPassword(email, password, cb));
        call(client::fetchUser);
    }

    /** Content ids of the first ten episodes of a server list, as the channels keep them. */
    private static Set<String> firstTenIds(String json) {
        Set<String> ids = new HashSet<>();
        // The date adapter is registered so that the Date fields of the server's JSON parse; the
        // test reads only the ids.
        CatalogueEpisodeItemExtendedInformation[] episodes = new GsonBuilder()
                .registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create()
                .fromJson(json, CatalogueEpisodeItemExtendedInformation[].class);
        // Math.min keeps short lists whole: 7 episodes give 7 ids, and 15 give the first 10. Ids
        // become strings to match the provider's text content id, and the set ignores order and
        // duplicates.
        for (int i = 0; i < Math.min(10, episodes.length); i++) {
            ids.add(episodes[i].getId().toString());
        }
        return ids;
    }

    private Set<String> programsOf(String channelNameId) {
        Set<String> ids = new HashSet<>();
        // The channel is found by its internal provider id, which holds the app's channel name;
        // the assertion, with that name as its message, fails if the channel was never published.
        try (Cursor channel = resolver.query(TvContract.Channels.CONTENT_URI, null,
                TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID + " = ?", new String[]{channelNameId}, null)) {
            assertTrue(channelNameId, channel.moveToFirst());
            long channelId = channel.getLong(channel.getColumnIndex(TvContract.Channels._ID));
            // buildPreviewProgramsUriForChannel adds a channel query parameter, which TvProvider
            // turns into a channel_id filter, so only this channel's programs are read.
            try (Cursor programs = resolver.query(TvContract.buildPreviewProgramsUriForChannel(channelId), null, null, null, null)) {
                while (programs.moveToNext()) {
                    ids.add(programs.getString(programs.getColumnIndex(TvContract.PreviewPrograms.COLUMN_CONTENT_ID)));
                }
            }
        }
        return ids;
    }

    @Test
    public void jobPublishesTheServerListsAsChannels() {
        forgetPublishedChannels();
        signIn("free@example.com", "password2");
        runJob();

        // The lists are fetched after the job on the same session, and each channel must hold
        // exactly the first ten ids of its list: Last episodes, Collection and Last Free episodes
        // match the latest, latest bought and latest free episodes.
        assertEquals(firstTenIds(call(client::getLatestEpisodes)), programsOf("Last episodes"));
        assertEquals(firstTenIds(call(client::getLatestBoughtEpisodes)), programsOf("Collection"));
        assertEquals(firstTenIds(call(client::getLatestFreeEpisodes)), programsOf("Last Free episodes"));
    }

    @Test
    public void stoppingPlaybackLeavesAWatchNextRowForTheEpisode() {
        signIn("subscriber@example.com", "password1");
        Intent intent = new Intent(app, VideoActivity.class)
                .putExtra("idEpisodeItem", 112).putExtra("position", 0).putExtra("duration", 6);
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        PlayerView playerView = controller.get().findViewById(R.id.player_view);
        // Waits up to 30 seconds until the player exists and has played at least 5000 ms, so the
        // Watch Next row checked below can be held to the same 5000 ms floor.
        assertTrue(idleUntil(() -> playerView.getPlayer() != null && playerView.getPlayer().getCurrentPosition() >= 5000, 30000));

        // Clearing the started services first makes getNextStartedService return the intent that
        // pausing and stopping the activity sends, not one left from setup.
        shadowOf(app).clearStartedServices();
        controller.pause().stop();
        Intent started = shadowOf(app).getNextStartedService();
        // Robolectric records a started service without running it, so the service is built and
        // started by hand with that intent.
        Robolectric.buildService(AddWatchNextService.class, started).create().startCommand(0, 1);

        String[] projection = {TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID,
                TvContract.WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS};
        List<String> rows = new ArrayList<>();
        // Polls for up to 10 seconds, and every row found must carry a last playback position of
        // at least 5000 ms. Rows are added only in the first poll that finds any, because that
        // poll then returns true. The list therefore holds one query's result, which must be
        // exactly episode id 112.
        assertTrue(idleUntil(() -> {
            try (Cursor cursor = resolver.query(TvContract.WatchNextPrograms.CONTENT_URI, projection, null, null, null)) {
                while (cursor.moveToNext()) {
                    assertTrue(cursor.getLong(1) >= 5000);
                    rows.add(cursor.getString(0));
                }
            }
            return !rows.isEmpty();
        }, 10000));
        assertEquals(List.of("112"), rows);
    }

    @Test
    public void twoCatalogueLoadsAtOnceBothAnswer() {
        signIn("subscriber@example.com", "password1");
        boolean[] answered = new boolean[2];
        // Two separate loaders share one client and both start before either answers; the test
        // passes only if both callbacks fire within 20 seconds.
        new CatalogueLoader(app).loadCatalogue(client, (latest, viewed) -> answered[0] = true);
        new CatalogueLoader(app).loadCatalogue(client, (latest, viewed) -> answered[1] = true);
        assertTrue(idleUntil(() -> answered[0] && answered[1], 20000));
    }

    @Test
    public void storedChannelsAndProgramsKeepTheirOwnRows() {
        WelleliaDatabaseHelper db = WelleliaDatabaseHelper.getInstance(app);
        // Adding the channel must give exactly one row for its name in the tvchannelsv2 table.
        db.addTvChannel(new TvChannel("Watchlist", "My watchlist"));
        assertEquals(1, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "tvchannelsv2", "channelNameId = ?", new String[]{"Watchlist"}));

        // Programs are looked up by their second constructor argument (501, 502); the row ids
        // listed for the channel must equal the ids those lookups give.
        db.addProgramIntoChannel(new TvProgram("Iron Horizon 1", 501L), "Watchlist");
        db.addProgramIntoChannel(new TvProgram("Iron Horizon 2", 502L), "Watchlist");
        Set<Integer> ids = new HashSet<>();
        for (TvProgram program : db.getProgramInChannel("Watchlist")) {
            ids.add(program.getId());
        }
        assertEquals(Set.of(db.getProgramById(501L).getId(), db.getProgramById(502L).getId()), ids);

        // The same program added again, renamed and into another channel, moves there.
        db.addProgramIntoChannel(new TvProgram("Iron Horizon 3", 501L), "Collection");
        assertEquals("Iron Horizon 3", db.getProgramById(501L).getProgramName());
        assertEquals(1, db.getProgramInChannel("Watchlist").size());
        assertEquals(Long.valueOf(501L), db.getProgramInChannel("Collection").get(0).getProgramId());
    }

    /** The database outlives a test and the TV provider does not: start with no channel published, no program stored. */
    private void forgetPublishedChannels() {
        WelleliaDatabaseHelper db = WelleliaDatabaseHelper.getInstance(app);
        // Only these four channel names are reset, and a name not yet stored is skipped.
        for (String name : new String[]{"Last episodes", "Watchlist", "Collection", "Last Free episodes"}) {
            TvChannel channel = db.getChannelByName(name);
            if (channel == null) {
                continue;
            }
            // With publishing off and no provider channel id, the app's row no longer points at a
            // channel in an earlier test's provider.
            channel.setPublished(false);
            channel.setChannelId(null);
            db.updateTvChannel(channel);
            List<TvProgram> programs = db.getProgramInChannel(name);
            // getProgramInChannel may give null, hence the check; programs are removed by
            // programId, the key they were stored under.
            if (programs != null) {
                programs.forEach(program -> db.removeProgramById(program.getProgramId()));
            }
        }
    }

    private void runJob() {
        ProvideDataRecommendationsJobService job = Robolectric.buildService(ProvideDataRecommendationsJobService.class).create().get();
        // The job is started with null parameters; the wait ends, within 30 seconds, when the
        // shadow sees jobFinished called.
        job.onStartJob(null);
        assertTrue(idleUntil(() -> shadowOf(job).getIsJobFinished(), 30000));
    }

    private void runService() {
        // startCommand passes flags 0 and start id 1; the wait ends once the service stops itself.
        ProvideDataRecommendationsService service = Robolectric.buildService(ProvideDataRecommendationsService.class).create().startCommand(0, 1).get();
        assertTrue(idleUntil(() -> shadowOf(service).isStoppedBySelf(), 30000));
    }

    private boolean hasChannel(String channelNameId) {
        try (Cursor channel = resolver.query(TvContract.Channels.CONTENT_URI, null,
                TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID + " = ?", new String[]{channelNameId}, null)) {
            // True if any channel row has this internal provider id; unlike programsOf, it does
            // not fail when there is none.
            return channel.moveToFirst();
        }
    }

    @Test
    public void channelsTheUserDoesNotQualifyForAreRemoved() {
        forgetPublishedChannels();
        signIn("subscriber@example.com", "password1");
        runJob();
        // The subscriber gets Watchlist, and neither Collection nor Last Free episodes.
        assertTrue(hasChannel("Watchlist"));
        assertFalse(hasChannel("Collection"));
        assertFalse(hasChannel("Last Free episodes"));

        // Nothing is reset before the second sign-in, so the service runs over the channels the
        // job published for the subscriber: Watchlist must go, and the two channels the free user
        // qualifies for must appear.
        signIn("free@example.com", "password2");
        runService();
        assertFalse(hasChannel("Watchlist"));
        assertTrue(hasChannel("Collection"));
        assertTrue(hasChannel("Last Free episodes"));
    }

    /** A program an earlier run published in a channel for an episode no longer in its list. */
    private void addStaleProgram(String channelNameId, String name) {
        ContentValues values = new ContentValues();
        // The provider channel id is taken from the app's stored channel, so a run must have
        // published that channel first.
        values.put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID,
                WelleliaDatabaseHelper.getInstance(app).getChannelByName(channelNameId).getChannelId());
        values.put(TvContract.PreviewPrograms.COLUMN_CONTENT_ID, name);
        // The provider's row id is stored with the program in the app's database, so the app sees
        // the program as one it published itself.
        long id = ContentUris.parseId(resolver.insert(TvContract.PreviewPrograms.CONTENT_URI, values));
        WelleliaDatabaseHelper.getInstance(app).addProgramIntoChannel(new TvProgram(name, id), channelNameId);
    }

    @Test
    public void aProgramWhoseEpisodeLeftAShortListIsRemoved() {
        forgetPublishedChannels();
        signIn("free@example.com", "password2");
        Set<String> free = firstTenIds(call(client::getLatestFreeEpisodes));
        // The free list must be shorter than ten, so the channel has room to spare and removal of
        // the stale program cannot come from the ten-item limit alone.
        assertTrue(free.size() < 10);
        // The first run publishes; the second, after the stale program is added, must leave
        // exactly the free list.
        runService();
        addStaleProgram("Last Free episodes", "Gone show 8");
        runService();
        assertEquals(free, programsOf("Last Free episodes"));

        // The same removal is checked again, this time through the job rather than the service.
        addStaleProgram("Last Free episodes", "Gone show 9");
        runJob();
        assertEquals(free, programsOf("Last Free episodes"));
    }
}
