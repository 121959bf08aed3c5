/*
 * Drives the show details and collection details screens in Robolectric against the server that
 * logIn signs into. Every load is asynchronous, so tests wait on the fragments' adapters with
 * idleUntil. open builds a screen with the show id extra and takes the fragment in
 * R.id.details_content. followedOnServer reads the show back through a separate WelleliaWebClient,
 * so watchlist changes are checked on the server and not only in the labels. Other tests cover
 * lifecycle edges: destroying a screen before its first load, recreating it, and opening read more
 * with no show.
 */
package com.wellelia.wakanimapp.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;

import androidx.leanback.widget.Action;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import com.wellelia.androidtv.R;
import com.google.gson.Gson;
import com.wellelia.wakanimapp.common.models.FullShowExtended;
import com.wellelia.wakanimapp.common.models.PublicCollectionModel;
import com.wellelia.wakanimapp.common.models.PublicCollectionEpisodeItem;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import testsupport.AppTestBase;

/**
 * Show details, collection details, the watchlist action, read more and the upsell, against the
 * stand-in server's shows (show 1: two seasons, on the subscriber's watchlist; show 3: episode 312
 * bought by the free user; show 4: SVOD only).
 */
public class DetailsTest extends AppTestBase {

    /**
     * The cast is unchecked, so the caller's variable type must match the fragment the screen puts
     * in details_content, or a ClassCastException follows at the assignment.
     */
    @SuppressWarnings("unchecked")
    private static <F extends Fragment> F open(Class<? extends Activity> screen, int showId) {
        // setup() runs create, start and resume, so the fragment exists but its data has not
        // arrived yet.
        return (F) Robolectric.buildActivity(screen, showIntent(screen, showId)).setup().get().getFragmentManager().findFragmentById(R.id.details_content);
    }

    /**
     * Both details screens and the read-more screen take idShowItem and title from this intent,
     * and tests pass show id 0 where no show is meant to load.
     */
    private static Intent showIntent(Class<? extends Activity> screen, int showId) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("idShowItem", showId).putExtra("title", "show");
    }

    /**
     * Fetches the show afresh and returns its isFollowedByMe flag as the server now has it.
     */
    private static boolean followedOnServer(int showId) {
        WelleliaWebClient client = new WelleliaWebClient(RuntimeEnvironment.getApplication());
        AtomicReference<String> body = new AtomicReference<>();
        // The callback can run off the test thread, so the body goes through an AtomicReference
        // and the looper is idled until it is set.
        client.getShow(showId, (s, message, data) -> body.set(data));
        assertTrue(idleUntil(() -> body.get() != null, 10000));
        // Parsing uses the client's own Gson, so field and date handling match the app's.
        return client.gson.fromJson(body.get(), FullShowExtended.class).isFollowedByMe();
    }

    @Test
    public void detailsShowTheSeasonsAndSimilarShowsFromTheServer() {
        logIn("subscriber@example.com", "password1");
        DetailFragment details = open(DetailsActivity.class, 1);
        // Overview, the two seasons, one similar-show playlist a genre of the show.
        assertTrue(idleUntil(() -> details.rowsAdapter.size() == 5, 10000));
        // Row 0 is the overview, so the first season sits at index 1.
        ListRow season = (ListRow) details.rowsAdapter.get(1);
        assertEquals("Season 1", season.getHeaderItem().getName());
        assertEquals(3, season.getAdapter().size());
        // Show 1 is already followed by the subscriber, so the only action offers removal.
        assertEquals(details.getString(R.string.show_remove_watchlist), ((Action) details.actionsAdapter.get(0)).getLabel1());
    }

    @Test
    public void watchlistActionAddsThenRemovesTheShowOnTheServer() {
        logIn("subscriber@example.com", "password1");
        // Show 2 starts off the watchlist, so the action first offers to add it.
        DetailFragment details = open(DetailsActivity.class, 2);
        assertTrue(idleUntil(() -> details.actionsAdapter.size() == 1, 10000));
        Action action = (Action) details.actionsAdapter.get(0);
        String add = details.getString(R.string.show_add_watchlist);
        String remove = details.getString(R.string.show_remove_watchlist);
        assertEquals(add, action.getLabel1());

        // The click handler needs only the item here, so the view holders and the row are passed
        // as null.
        details.getOnItemViewClickedListener().onItemClicked(null, action, null, null);
        // The label changes only after the server answers, so the test waits for it instead of
        // checking at once.
        assertTrue(idleUntil(() -> remove.contentEquals(action.getLabel1()), 10000));
        assertTrue(followedOnServer(2));

        // A second click on the same Action toggles it back, which relies on the fragment updating
        // that Action object in place.
        details.getOnItemViewClickedListener().onItemClicked(null, action, null, null);
        assertTrue(idleUntil(() -> add.contentEquals(action.getLabel1()), 10000));
        assertFalse(followedOnServer(2));
    }

    @Test
    public void readMoreShowsTheFullSynopsis() {
        logIn("subscriber@example.com", "password1");
        DetailFragment details = open(DetailsActivity.class, 1);
        // Waits for both the rows and the read-more button, which the view holds only once the
        // overview is bound.
        assertTrue(idleUntil(() -> details.rowsAdapter.size() > 1 && details.getView().findViewById(R.id.btn_read_more) != null, 10000));
        details.getView().findViewById(R.id.btn_read_more).performClick();

        // Robolectric records started intents without launching them, so the intent is taken here
        // and built into the next activity by hand.
        Intent readMore = shadowOf(details.getActivity()).getNextStartedActivity();
        assertEquals(DetailsInfosFullActivity.class.getName(), readMore.getComponent().getClassName());
        DetailsInfosFullActivity full = Robolectric.buildActivity(DetailsInfosFullActivity.class, readMore).setup().get();
        DetailViewContent content = full.findViewById(R.id.detail_view_content);
        // The description fills in asynchronously, so only its opening words are matched.
        assertTrue(idleUntil(() -> content.descriptionView.getText().toString().startsWith("In a kingdom split by an endless war"), 10000));
    }

    @Test
    public void nonSubscriberGetsTheUpsellOnAnSvodOnlyEpisode() {
        logIn("free@example.com", "password2");
        // Show 4 is SVOD only, and the free user has no subscription.
        DetailFragment details = open(DetailsActivity.class, 4);
        assertTrue(idleUntil(() -> details.rowsAdapter.size() > 1 && details.getView().findViewById(R.id.btn_resume_watching) != null
                && details.getView().findViewById(R.id.btn_resume_watching).getVisibility() == View.VISIBLE, 10000));
        details.getView().findViewById(R.id.btn_resume_watching).performClick();

        AlertDialog upsell = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(details.getString(R.string.free_title_plan), shadowOf(upsell).getTitle().toString());
        // No activity was started, so the dialog took the place of the player launch.
        assertNull(shadowOf(details.getActivity()).getNextStartedActivity());
    }

    @Test
    public void collectionDetailsListOnlyTheBoughtEpisodesAlsoAfterAReload() {
        logIn("free@example.com", "password2");
        ShowDetailsFragment collection = open(CollectionDetailsActivity.class, 3);
        // Row 0 is the overview and row 1 holds the episodes.
        assertTrue(idleUntil(() -> collection.rowsAdapter.size() == 2, 10000));
        ObjectAdapter episodes = ((ListRow) collection.rowsAdapter.get(1)).getAdapter();
        // Only episode 312 of show 3 was bought by the free user, so it is the only episode
        // listed.
        assertEquals(1, episodes.size());
        assertEquals(312, ((PublicCollectionEpisodeItem) episodes.get(0)).getEpisodeId());

        // The reload made on return from the player refills the row in place.
        boolean[] reloaded = {false};
        // The one-element array lets the lambda set a flag, and the callback runs once the reload
        // is done.
        collection.loadShowDetails(() -> reloaded[0] = true);
        assertTrue(idleUntil(() -> reloaded[0], 10000));
        // The same adapter reference is checked again, so the reload must refill it in place and
        // must not list 312 twice.
        assertEquals(1, episodes.size());
        assertEquals(312, ((PublicCollectionEpisodeItem) episodes.get(0)).getEpisodeId());
    }

    @Test
    public void leavingTheDetailsBeforeTheFirstLoadIsQuiet() {
        // Each screen is destroyed right after setup, before its load answers, and the looper then
        // runs for a second so that late callbacks reach a gone fragment; the test passes if
        // nothing throws.
        for (Class<? extends Activity> screen : java.util.List.of(DetailsActivity.class, CollectionDetailsActivity.class)) {
            Robolectric.buildActivity(screen, showIntent(screen, 1)).setup().pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    @Test
    public void aRecreatedDetailsScreenStillReloadsOnReturnFromThePlayer() {
        WelleliaWebClient client = logIn("subscriber@example.com", "password1");
        // recreate() replaces the activity, so the fragment is looked up on the new instance.
        ActivityController<DetailsActivity> screen = Robolectric.buildActivity(DetailsActivity.class, showIntent(DetailsActivity.class, 2)).setup().recreate();
        DetailFragment details = (DetailFragment) screen.get().getFragmentManager().findFragmentById(R.id.details_content);
        String remove = details.getString(R.string.show_remove_watchlist);
        assertTrue(idleUntil(() -> details.actionsAdapter.size() == 1, 10000));
        boolean[] done = {false};
        // Adds show 2 to the watchlist without going through the screen, so only a reload can
        // change its label.
        client.addToWatchlist(2, (s, message, body) -> done[0] = true);
        assertTrue(idleUntil(() -> done[0], 10000));

        // Delivers request code 20 with RESULT_OK, the way a return from the player would; the
        // label turns to remove only if the recreated screen reloads.
        screen.get().onActivityResult(20, Activity.RESULT_OK, null);
        // The result is kept but not yet asserted, so the cleanup below runs even when the reload
        // fails.
        boolean reloaded = idleUntil(() -> remove.contentEquals(((Action) details.actionsAdapter.get(0)).getLabel1()), 5000);
        done[0] = false;
        // Takes show 2 off the watchlist again so that the server state matches the other tests'
        // starting point.
        client.deleteWatchlistItem(2, (s, message, body) -> done[0] = true);
        assertTrue(idleUntil(() -> done[0], 10000));
        assertTrue(reloaded);
    }

    @Test
    public void readMoreWithoutAShowStillShowsTheScreen() {
        // Show id 0 names no show to load.
        DetailsInfosFullActivity full = Robolectric.buildActivity(DetailsInfosFullActivity.class, showIntent(DetailsInfosFullActivity.class, 0)).setup().get();
        // Reads framework fields by reflection to check that the enter transition is not left
        // postponed; a postponed enter keeps the window from showing.
        assertFalse((Boolean) ReflectionHelpers.getField(ReflectionHelpers.getField(full, "mActivityTransitionState"), "mIsEnterPostponed"));
    }

    @Test
    public void detailPanelTakesANullSynopsisAndMissingEpisodeLists() {
        DetailsInfosFullActivity full = Robolectric.buildActivity(DetailsInfosFullActivity.class, showIntent(DetailsInfosFullActivity.class, 0)).setup().get();
        DetailViewContent content = full.findViewById(R.id.detail_view_content);
        // Uses the client's Gson so that startDate parses as the app parses it.
        Gson gson = new WelleliaWebClient(full).gson;
        // A season given without any episode list.
        String season = "{\"name\":\"Season 1\",\"startDate\":\"2020-01-01T00:00:00\",\"isActive\":true}";
        content.setViewModel(gson.fromJson("{\"name\":\"Show\",\"seasons\":[" + season + "]}", FullShowExtended.class));
        // The JSON has no synopsis, so the description is hidden.
        assertEquals(View.GONE, content.descriptionView.getVisibility());
        // Without a next episode to see, the resume button stays hidden.
        assertEquals(View.GONE, content.resumeButton.getVisibility());

        String watching = "\"show\":{\"name\":\"Show\",\"isContinueWatching\":true,\"nextEpisodeToSee\":{\"id\":5}}";
        // A collection with no seasons at all must be taken without throwing.
        content.setViewModel(gson.fromJson("{" + watching + "}", PublicCollectionModel.class));
        // With a season that has no episode list, the resume button stays hidden even though
        // isContinueWatching is true.
        content.setViewModel(gson.fromJson("{" + watching + ",\"seasons\":[" + season + "]}", PublicCollectionModel.class));
        assertEquals(View.GONE, content.resumeButton.getVisibility());
    }
}
