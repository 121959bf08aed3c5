/*
 * Builds the main leanback browse screen: a header column of page rows whose content fragments
 * RowFragmentFactory creates on demand from the header id. On create it reads the launching
 * intent's data URI and sets application flags for collection or watchlist deep links. On view
 * creation it takes the stored user from the database, or fetches it first, and only then sets up
 * the UI, row adapter and background; a locked user gets the logout dialog instead. setupBrowseUi
 * consumes the deep-link flags by selecting the matching row and, on first launch, starts
 * loadEpisode, whose answer goes to EpisodeLoadCallback. Each resume fetches the user again to
 * catch a lock.
 */
package app.browse;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.transition.TransitionInflater;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.PageRow;
import androidx.leanback.widget.Row;

import com.wellelia.androidtv.R;
import com.wellelia.wakanimapp.common.models.User;
import com.wellelia.wakanimapp.test.SearchActivity;
import com.wellelia.wakanimapp.test.WelleliaActivity;
import com.wellelia.wakanimapp.test.WelleliaAndroidApplication;
import com.wellelia.wakanimapp.test.recommendations.ProvideDataRecommendationsJobService;
import com.wellelia.wakanimapp.test.recommendations.ProvideDataRecommendationsService;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;
import com.wellelia.wakanimapp.test.welleliaWebclient.WebClientCallback;
import app.database.WelleliaDatabaseHelper;
import app.subscription.RegistrationUtils;

/**
 * Main browse screen with the navigation menu rows.
 */
public class MainFragmentTV extends BrowseSupportFragment {
    /**
     * Created in setupAdapter and filled by buildMenuRows; stays null until a user is known.
     */
    private ArrayObjectAdapter rowsAdapter;
    private BackgroundManager backgroundManager;
    /**
     * Host activity cached in onCreate and onViewCreated; the fetch callbacks, setup methods and
     * factory use it as context, and it is cast to WelleliaActivity.
     */
    private Activity activity;
    /**
     * Empty string when the intent carries no hierarchical data URI; the check below also accepts
     * null.
     */
    private String intentData;
    /**
     * Read by buildMenuRows and setupBrowseUi to decide whether the subscribe row exists; null
     * until loaded.
     */
    private User user = null;

    public MainFragmentTV() {
        // Receiver instance that is never registered
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Recommendation updates are scheduled each time the host activity is created.
        startRecommendationsService();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        intentData = "";
        Uri data = getActivity().getIntent().getData();

        // Only hierarchical URIs are read; an opaque one such as "mailto:x" leaves intentData
        // empty.
        if (data != null && data.isHierarchical()) {
            intentData = getActivity().getIntent().getDataString();
        }
        if (intentData != null && !intentData.isEmpty()) {
            // The flags live on the application object so setupBrowseUi, which may run later from
            // the user fetch callback, can still read them.
            if(intentData.contains("https://com.wellelia.wakanimapp.test/startapp/collection")) ((WelleliaAndroidApplication) getActivity().getApplication()).setCollectionLinkPending(true);
            if(intentData.contains("https://com.wellelia.wakanimapp.test/startapp/watchlist")) ((WelleliaAndroidApplication) getActivity().getApplication()).setWatchlistLinkPending(true);
        }

        activity = getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Database helper and web client come from the host activity, which must be a
        // WelleliaActivity.
        WelleliaActivity wActivity = ((WelleliaActivity) this.activity);
        WelleliaDatabaseHelper databaseHelper = wActivity.databaseHelper;
        WelleliaWebClient webClient = wActivity.webClient;

        // Refresh user object
        webClient.fetchUser(new WebClientCallback() {
            @Override
            public void onResult(WelleliaWebClient.ResponseStatus status, String message, String originalJSON) {
                // The answer may arrive after the activity finished.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                switch (status) {
                    case OK:
                        // The fresh user is read back from the database, not parsed from
                        // originalJSON.
                        user = databaseHelper.getUserById(webClient.getUserId());
                        // Logout user if fetched user is locked
                        if (user != null && user.isLocked()) {
                            webClient.showLogoutDialog(activity);

                            return;
                        }
                    // An unlocked OK result falls through to here; every path returns, so no
                    // status changes anything else.
                    default:

                        return;
                }
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.activity = getActivity();
        WelleliaActivity wActivity = ((WelleliaActivity) this.activity);
        WelleliaDatabaseHelper databaseHelper = wActivity.databaseHelper;
        WelleliaWebClient webClient = wActivity.webClient;
        // The stored copy is used first so the screen can be built without waiting for the
        // network.
        user = databaseHelper.getUserById(webClient.getUserId());
        // With no stored user the whole setup waits for the fetch; on a non-OK status or a
        // still-null user the screen stays without rows.
        if (user == null) {
            // refresh user object
            webClient.fetchUser(new WebClientCallback() {
                @Override
                public void onResult(WelleliaWebClient.ResponseStatus status, String message, String originalJSON) {
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    switch (status) {
                        case OK:
                            user = databaseHelper.getUserById(webClient.getUserId());
                            // If user is still null
                            if (user == null) {
                                return;
                            }
                            // Logout user if fetched user is locked
                            if (user.isLocked()) {
                                webClient.showLogoutDialog(activity);

                                return;
                            } else {
                                // setupBrowseUi runs first because it calls
                                // prepareEntranceTransition, which must precede
                                // startEntranceTransition in setupAdapter.
                                setupBrowseUi();
                                setupAdapter();
                                backgroundManager = BackgroundManager.getInstance(activity);
                                backgroundManager.attach(activity.getWindow());
                                backgroundManager.setColor(ContextCompat.getColor(activity, R.color.colorBackgroundBlack));
                                // Every PageRow's content fragment is built by RowFragmentFactory
                                // from the row's header id.
                                getMainFragmentRegistry().registerFragment(PageRow.class, new RowFragmentFactory(backgroundManager));
                                enableMainFragmentScaling(false);
                            }
                            return;
                        default:

                            return;
                    }
                }
            });
        } else {
            // Same steps as the fetch callback's success path; a change to one belongs in the
            // other too.
            setupBrowseUi();
            setupAdapter();
            backgroundManager = BackgroundManager.getInstance(activity);
            backgroundManager.attach(activity.getWindow());
            backgroundManager.setColor(ContextCompat.getColor(activity, R.color.colorBackgroundBlack));
            getMainFragmentRegistry().registerFragment(PageRow.class, new RowFragmentFactory(backgroundManager));
            enableMainFragmentScaling(false);
        }
    }

    /**
     * Rows are added as account (1), optional subscribe (7), catalogue (2), collection (6), genres
     * (5), watchlist (3), settings (4); the ids feed RowFragmentFactory, while setupBrowseUi
     * selects by position.
     */
    private void buildMenuRows() {
        HeaderItem gridHeader1 = new HeaderItem(1L, getActivity().getString(R.string.menu_acc));
        PageRow pRow1 = new PageRow(gridHeader1);
        rowsAdapter.add(pRow1);

        // Display SUBSCRIBE CTA only if no valid SVOD
        if ((user == null || !user.isAccountValidSVOD()) && RegistrationUtils.isRegistrationAllowed()) {
            HeaderItem gridHeader7 = new HeaderItem(7L, "\u2605 " + getActivity().getString(R.string.sub_plan_cta_no_trial));
            PageRow pRow7 = new PageRow(gridHeader7);
            rowsAdapter.add(pRow7);
        }

        HeaderItem gridHeader2 = new HeaderItem(2L, getActivity().getString(R.string.menu_cat));
        PageRow pRow2 = new PageRow(gridHeader2);
        rowsAdapter.add(pRow2);

        HeaderItem gridHeader6 = new HeaderItem(6L, getActivity().getString(R.string.menu_collection));
        PageRow pRow6 = new PageRow(gridHeader6);
        rowsAdapter.add(pRow6);

        HeaderItem gridHeader5 = new HeaderItem(5L, getActivity().getString(R.string.menu_genres));
        PageRow pRow5 = new PageRow(gridHeader5);
        rowsAdapter.add(pRow5);

        HeaderItem gridHeader3 = new HeaderItem(3L, getActivity().getString(R.string.menu_watchlist));
        PageRow pRow3 = new PageRow(gridHeader3);
        rowsAdapter.add(pRow3);

        HeaderItem gridHeader4 = new HeaderItem(4L, getActivity().getString(R.string.menu_param));
        PageRow pRow4 = new PageRow(gridHeader4);
        rowsAdapter.add(pRow4);
    }

    private void setupAdapter() {
        // A new adapter replaces any earlier one each time setup runs.
        rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        setAdapter(rowsAdapter);
        buildMenuRows();
        startEntranceTransition();
    }

    private void setupBrowseUi() {
        // Uses the cached activity field, so it must run after onViewCreated has set it.
        setBadgeDrawable(ContextCompat.getDrawable(activity, R.drawable.logo_badge_tv));
        setHeadersState(BrowseSupportFragment.HEADERS_ENABLED);
        setHeadersTransitionOnBackEnabled(true);
        setBrandColor(ContextCompat.getColor(activity, R.color.colorBackgroundMenu));
        setEnterTransition(TransitionInflater.from(activity).inflateTransition(android.R.transition.fade));
        setExitTransition(TransitionInflater.from(activity).inflateTransition(android.R.transition.fade));
        setSearchButtonVisible(true);
        prepareEntranceTransition();
        // Positions count rows in the order buildMenuRows adds them, so the subscribe row shifts
        // every later row by one: collection (id 6) is at 2 or 3, watchlist (id 3) at 4 or 5.
        // Each flag is cleared once used.
        if(user != null) {
            // Must match the subscribe-row condition in buildMenuRows. Example: no valid SVOD and
            // registration allowed gives 1, so collection is selected at 3 and watchlist at 5.
            int subscribeRows = (!user.isAccountValidSVOD() && RegistrationUtils.isRegistrationAllowed()) ? 1 : 0;
            if (((WelleliaAndroidApplication) getActivity().getApplication()).isCollectionLinkPending()) {
                setSelectedPosition(2 + subscribeRows);
                ((WelleliaAndroidApplication) getActivity().getApplication()).setCollectionLinkPending(false);
            }
            // When both links are pending, this selection runs second and wins.
            if (((WelleliaAndroidApplication) getActivity().getApplication()).isWatchlistLinkPending()) {
                setSelectedPosition(4 + subscribeRows);
                ((WelleliaAndroidApplication) getActivity().getApplication()).setWatchlistLinkPending(false);
            }
        }

        // Open the last episode on first launch
        if (((WelleliaAndroidApplication) getActivity().getApplication()).isFirstLaunch()
                && ((WelleliaAndroidApplication) getActivity().getApplication()).getPendingEpisodeId() != null) {
            // EpisodeLoadCallback clears both values only after a successful parse, so after a
            // failed request they stay set and a later setupBrowseUi tries again.
            loadEpisode(((WelleliaAndroidApplication) getActivity().getApplication()).getPendingEpisodeId());
        }
    }

    /**
     * Package-visible so RetryClickListener can call it; a null id does nothing, and each call
     * sends a new request with its own callback.
     */
    final void loadEpisode(Integer episodeId) {
        WelleliaWebClient webClient = ((WelleliaActivity) this.activity).webClient;

        if (episodeId != null) {
            webClient.getEpisode(episodeId, new EpisodeLoadCallback(this, episodeId, webClient));
        }
    }

    private void startRecommendationsService() {
        if (Flags.FREEZE_RECOMMENDATIONS) {
            return;
        }
        try {
            // From Android O (API 26) updates go through the job service; older versions start the
            // service directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ProvideDataRecommendationsJobService.schedule(getActivity());
            } else {
                Intent intent = new Intent(getActivity().getApplicationContext(), ProvideDataRecommendationsService.class);
                getActivity().startService(intent);
            }
        } catch (Exception e) {
            // A failure is only logged; the browse screen carries on without recommendations.
            Log.e("MainFragmentTV", e.getMessage());
        }
    }

    /**
     * A null listener hides the search affordance; RowFragmentFactory switches it per row.
     */
    public void setSearchButtonVisible(boolean visibility) {
        setOnSearchClickedListener(visibility ? new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                startActivity(intent);
            }
        } : null);
    }

    /**
     * Resets the background colour and shows the search button each time, then turns search off
     * again for rows that don't offer it.
     */
    private class RowFragmentFactory extends FragmentFactory {

        private final BackgroundManager backgroundManager;

        RowFragmentFactory(BackgroundManager backgroundManager) {
            this.backgroundManager = backgroundManager;
        }

        @Override
        public Fragment createFragment(Object rowObj) {
            Row row = (Row) rowObj;

            //noinspection ConstantConditions
            backgroundManager.setColor(ContextCompat.getColor(activity, R.color.colorBackgroundBlack));

            // These are MainFragmentTV's own arguments passed on to the content fragments; an
            // empty bundle is used when there are none.
            Bundle args = getArguments();
            if (args == null) {
                args = new Bundle();
            }

            // search icon
            setSearchButtonVisible(true);

            // Search stays visible for account, catalogue and collection, and is hidden for
            // watchlist, settings, genres and subscribe.
            if (row.getHeaderItem().getId() == 1L) {
                Fragment frag = new HomeFragment();
                frag.setArguments(args);

                return frag;
            } else if (row.getHeaderItem().getId() == 2L) {
                Fragment frag = new CatalogueBrowseFragment();
                frag.setArguments(args);
                return frag;
            } else if (row.getHeaderItem().getId() == 3L) {
                // Watchlist and settings fragments get no arguments.
                WatchlistFragment watchlistFragment = new WatchlistFragment();
                setSearchButtonVisible(false); // no search icon
                return watchlistFragment;
            } else if (row.getHeaderItem().getId() == 4L) {
                SettingsMenuFragment settingsFragment = new SettingsMenuFragment();
                setSearchButtonVisible(false); // no search icon
                return settingsFragment;
            } else if (row.getHeaderItem().getId() == 5L) {
                Fragment frag = new CatalogFragment();
                frag.setArguments(args);
                setSearchButtonVisible(false);
                return frag;
            } else if (row.getHeaderItem().getId() == 6L) {
                CollectionBrowseFragment frag = new CollectionBrowseFragment();
                frag.setArguments(args);
                return frag;
            } else if (row.getHeaderItem().getId() == 7L) {
                // The subscribe row opens the same settings grid, which shows a SUBSCRIBE card
                // under the same condition that added this row.
                SettingsMenuFragment settingsFragment = new SettingsMenuFragment();
                setSearchButtonVisible(false); // no search icon
                return settingsFragment;
            } else {
                // Any header id outside 1 to 7 throws.
                throw new IllegalArgumentException("Invalid row " + rowObj);
            }
        }

    }
}
