/*
 * Drives the TV browse screens under Robolectric against the test server's fixed data. Tests check
 * the main menu's headers, the home rows and their reload, the catalogue, genre, collection and
 * watchlist pages, and the deep links that pick a page. Helpers start the main activity and wait
 * until its menu adapter holds rows. They map header ids to positions so a page can be selected by
 * id, and they flatten leanback adapters or view trees into plain lists for the assertions. Each
 * test logs in before opening the menu, because the headers and the page contents depend on the
 * account.
 */
package app.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Row;

import com.wellelia.androidtv.R;
import com.wellelia.wakanimapp.common.models.CatalogueShow;
import com.wellelia.wakanimapp.common.models.PublicGenre;
import com.wellelia.wakanimapp.common.models.SmallEpisodeViewModel;
import com.wellelia.wakanimapp.test.CatalogGenreActivity;
import com.wellelia.wakanimapp.test.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import app.dialogs.DialogHelper;
import app.home.HomeDataLoader;
import app.leanback.cards.EpisodeCardView;
import app.subscription.RegistrationUtils;
import testsupport.AppTestBase;

public class BrowseTest extends AppTestBase {

    /**
     * Show names in the order the catalogue grid lists them; the catalogue test and the home
     * discover row both expect exactly this many entries.
     */
    private static final String[] ALL_SHOWS = {"Crimson Blade Chronicles", "Iron Horizon", "Kitchen Knights", "Starlight Bakery", "Whispering Shrine"};

    private static MainFragmentTV openMenu(Intent intent) {
        // setup() takes the activity through create, start and resume, so the menu fragment exists
        // in the layout before it is looked up by id.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        MainFragmentTV menu = (MainFragmentTV) activity.getSupportFragmentManager().findFragmentById(R.id.page_list_fragment);
        // The menu adapter fills after setup returns; waiting for at least one row keeps headerIds
        // and openPage from reading a null or empty adapter.
        assertTrue(idleUntil(() -> menu.getAdapter() != null && menu.getAdapter().size() > 0, 10000));
        return menu;
    }

    private static MainFragmentTV openMenu() {
        // A plain launch with no data URI, unlike the deep-link test, which sets one to choose the
        // page.
        return openMenu(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    private static List<Long> headerIds(MainFragmentTV menu) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().size(); i++) {
            // Every adapter item is cast to Row, so a non-row item throws ClassCastException; ids
            // are returned in adapter order so a page can be found by a stable id even when the
            // subscribe entry shifts positions.
            ids.add(((Row) menu.getAdapter().get(i)).getHeaderItem().getId());
        }
        return ids;
    }

    /** Selects the header with this id and returns the page the menu shows for it. */
    private static <T extends Fragment> T openPage(MainFragmentTV menu, long headerId, Class<T> page) {
        // indexOf gives -1 for an id the menu lacks, and that is passed on unchanged; the wait
        // that follows then fails the test after five seconds.
        menu.setSelectedPosition(headerIds(menu).indexOf(headerId));
        // The main fragment is swapped after the selection, so the wait polls until it is an
        // instance of the requested class before the cast.
        assertTrue(idleUntil(() -> page.isInstance(menu.getMainFragment()), 5000));
        return page.cast(menu.getMainFragment());
    }

    /**
     * Each item is cast to type and mapped to a string in adapter order; an item of another class
     * throws, which makes a mixed adapter fail loudly.
     */
    private static <T> List<String> names(ObjectAdapter adapter, Class<T> type, Function<T, String> name) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.size(); i++) {
            names.add(name.apply(type.cast(adapter.get(i))));
        }
        return names;
    }

    private static List<String> showNames(VerticalGridSupportFragment grid) {
        return names(grid.getAdapter(), CatalogueShow.class, CatalogueShow::getName);
    }

    /**
     * Depth-first walk in child order: a matching view is added and its own children are not
     * searched, so matches nested inside a match are skipped.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** Runs the looper a while, for requests whose empty answer changes nothing one could wait for. */
    private static void settle() {
        // The condition never holds, so the call only returns at its 2000 ms limit and its result
        // is ignored.
        idleUntil(() -> false, 2000);
    }

    @Test
    public void mainMenuShowsSubscribeOnlyWithoutSubscription() {
        logIn("subscriber@example.com", "password1");
        // The subscriber's header ids in menu order; the page tests below select by these ids, for
        // example 2 for the catalogue, 5 for genres, 6 for the collection and 3 for the watchlist.
        assertEquals(Arrays.asList(1L, 2L, 6L, 5L, 3L, 4L), headerIds(openMenu()));

        logIn("free@example.com", "password2");
        // The free account gains id 7 in second place only when registration is allowed; otherwise
        // its headers match the subscriber's.
        List<Long> expected = RegistrationUtils.isRegistrationAllowed()
                ? Arrays.asList(1L, 7L, 2L, 6L, 5L, 3L, 4L) : Arrays.asList(1L, 2L, 6L, 5L, 3L, 4L);
        assertEquals(expected, headerIds(openMenu()));
    }

    @Test
    public void homeRowsComeFromTheServerAndSurviveARefresh() {
        logIn("subscriber@example.com", "password1");
        WelleliaHostActivity splash = Robolectric.buildActivity(WelleliaHostActivity.class).setup().get();
        // The loader is run by hand on the host activity, and the intent it starts is what opens
        // the menu with the loaded home data.
        new HomeDataLoader(splash).loadHome(splash.webClient);
        assertTrue(idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 15000));

        HomeFragment home = (HomeFragment) openMenu(shadowOf(splash).getNextStartedActivity()).getMainFragment();
        Context context = home.getActivity();
        // At least eight rows: the four home sections plus the rows after them, located below by
        // the continue-watching title rather than a fixed index.
        assertTrue(idleUntil(() -> home.getAdapter().size() >= 8, 10000));
        List<String> titles = names(home.getAdapter(), ListRow.class, row -> row.getHeaderItem().getName());
        int first = titles.indexOf(context.getString(R.string.continue_watching));
        assertEquals(Arrays.asList(context.getString(R.string.continue_watching), context.getString(R.string.home_title_discover),
                context.getString(R.string.home_title_lastep), context.getString(R.string.home_title_popular)), titles.subList(first, first + 4));
        // Exactly four rows follow the four sections; if the title were missing, first would be -1
        // and subList would throw first.
        assertEquals(4, titles.size() - first - 4);
        // first + 1 is the discover row, which holds one card per show.
        assertEquals(ALL_SHOWS.length, ((ListRow) home.getAdapter().get(first + 1)).getAdapter().size());

        // Episode cards show their tags, text tags alone included.
        List<EpisodeCardView> cards = new ArrayList<>();
        collect(home.getView(), EpisodeCardView.class, cards);
        // A card with a single tag child must exist among all cards collected from the home view,
        // and every card's tag layout must be visible.
        assertTrue(cards.stream().anyMatch(card -> card.getLayoutTags().getChildCount() == 1));
        for (EpisodeCardView card : cards) {
            assertEquals(View.VISIBLE, card.getLayoutTags().getVisibility());
        }

        // Every later resume reloads the home sections in place; the playlist rows stay after them.
        // The overlay can come and go between two polls, so its coming is recorded as it happens.
        AtomicBoolean progressShown = new AtomicBoolean();
        // Registered before refresh so the attach is seen even if the overlay is removed between
        // polls; false keeps the callback to this manager only, not its children.
        home.getParentFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentAttached(FragmentManager fm, Fragment f, Context c) {
                if ("progress_fragment".equals(f.getTag())) {
                    progressShown.set(true);
                }
            }
        }, false);
        home.refresh();
        // Both parts are needed: the overlay must have been attached and then be gone, otherwise a
        // wait that starts before it attaches would pass at once.
        assertTrue(idleUntil(() -> progressShown.get() && home.getParentFragmentManager().findFragmentByTag("progress_fragment") == null, 10000));
        // After the reload the row titles equal those captured before it, same order and same
        // count.
        assertEquals(titles, names(home.getAdapter(), ListRow.class, row -> row.getHeaderItem().getName()));
    }

    @Test
    public void timeUntilCountsWholeDays() {
        Context app = RuntimeEnvironment.getApplication();
        // 26 hours and 30 seconds ahead gives 1 day, 2 hours and 0 minutes; the 30 seconds keep
        // minutes at 0 even if some milliseconds pass before formatting, and the text after the
        // minutes is not checked.
        Date later = new Date(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(26) + TimeUnit.SECONDS.toMillis(30));
        assertTrue(DialogHelper.formatTimeUntil(app, later).startsWith("1 day 2 hours 0 minutes "));
    }

    @Test
    public void catalogueShowsEveryShowByName() {
        logIn("subscriber@example.com", "password1");
        CatalogueBrowseFragment catalogue = openPage(openMenu(), 2L, CatalogueBrowseFragment.class);
        // Waits for the exact count so the names are not compared against a partly filled grid.
        assertTrue(idleUntil(() -> catalogue.getAdapter().size() == ALL_SHOWS.length, 10000));
        assertEquals(Arrays.asList(ALL_SHOWS), showNames(catalogue));
    }

    @Test
    public void genreOpensItsShowsAndAGenreWithoutShowsIsEmpty() {
        logIn("subscriber@example.com", "password1");
        CatalogFragment genres = openPage(openMenu(), 5L, CatalogFragment.class);
        // Seven genres are expected; the first is Action with a quantity of 2, matching the two
        // shows its grid must list.
        assertTrue(idleUntil(() -> genres.getAdapter().size() == 7, 10000));
        PublicGenre action = (PublicGenre) genres.getAdapter().get(0);
        assertEquals("Action", action.getName());
        assertEquals(2, action.getQuantity());

        // Only the item argument is passed to the listener; the intent it starts is read from the
        // activity's shadow and replayed into a fresh genre activity.
        genres.getOnItemViewClickedListener().onItemClicked(null, action, null, null);
        Intent opened = shadowOf(genres.getActivity()).getNextStartedActivity();
        CatalogGenreActivity genre = Robolectric.buildActivity(CatalogGenreActivity.class, opened).setup().get();
        GenreCatalogueFragment grid = (GenreCatalogueFragment) genre.getSupportFragmentManager().findFragmentById(R.id.details_content);
        // Checked with no wait, so the genre grid must already be filled once setup returns.
        assertEquals(Arrays.asList("Crimson Blade Chronicles", "Iron Horizon"), showNames(grid));

        // A genre id the server has no shows for; the title is taken from the genreName extra.
        Intent none = new Intent(genre, CatalogGenreActivity.class).putExtra("genreName", "Horror").putExtra("genreId", 99);
        CatalogGenreActivity empty = Robolectric.buildActivity(CatalogGenreActivity.class, none).setup().get();
        GenreCatalogueFragment emptyGrid = (GenreCatalogueFragment) empty.getSupportFragmentManager().findFragmentById(R.id.details_content);
        // An empty answer leaves the grid as it was, so there is nothing to poll for and settle
        // only gives the request time to finish.
        settle();
        assertEquals("Horror", emptyGrid.getTitle());
        assertEquals(0, emptyGrid.getAdapter().size());
    }

    @Test
    public void collectionShowsTheShowsOfBoughtEpisodes() {
        logIn("free@example.com", "password2");
        CollectionBrowseFragment collection = openPage(openMenu(), 6L, CollectionBrowseFragment.class);
        assertTrue(idleUntil(() -> collection.getAdapter().size() > 0, 10000));
        // The free account's bought episodes belong to a single show, listed once.
        assertEquals(Arrays.asList("Iron Horizon"), showNames(collection));
    }

    @Test
    public void watchlistShowsTheUsersEpisodesOrNone() {
        logIn("subscriber@example.com", "password1");
        WatchlistFragment watchlist = openPage(openMenu(), 3L, WatchlistFragment.class);
        // Two episodes for the subscriber, checked by the names of their shows in adapter order.
        assertTrue(idleUntil(() -> watchlist.getAdapter().size() == 2, 10000));
        assertEquals(Arrays.asList("Crimson Blade Chronicles", "Whispering Shrine"),
                names(watchlist.getAdapter(), SmallEpisodeViewModel.class, episode -> episode.getShow().getName()));

        logIn("free@example.com", "password2");
        WatchlistFragment empty = openPage(openMenu(), 3L, WatchlistFragment.class);
        // As with the empty genre, an empty watchlist gives no change to wait on, so the looper is
        // simply run for a while.
        settle();
        assertEquals(0, empty.getAdapter().size());
    }

    @Test
    public void deepLinksSelectCollectionAndWatchlist() {
        logIn("free@example.com", "password2");
        Context app = RuntimeEnvironment.getApplication();
        // The URI's last path segment chooses the page; openMenu still waits for the header rows
        // before the page switch is awaited.
        MainFragmentTV collection = openMenu(new Intent(app, MainActivity.class).setData(Uri.parse("https://com.wellelia.wakanimapp.test/startapp/collection")));
        assertTrue(idleUntil(() -> collection.getMainFragment() instanceof CollectionBrowseFragment, 5000));
        MainFragmentTV watchlist = openMenu(new Intent(app, MainActivity.class).setData(Uri.parse("https://com.wellelia.wakanimapp.test/startapp/watchlist")));
        assertTrue(idleUntil(() -> watchlist.getMainFragment() instanceof WatchlistFragment, 5000));
    }
}
