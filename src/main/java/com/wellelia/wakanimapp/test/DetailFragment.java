/*
 * Leanback details screen for one show. It keeps an overview row at index 0, followed by one list
 * row per non-empty season and per non-empty playlist, and holds the watchlist action in the
 * overview's actions adapter. Loading starts from a delayed runnable in setupOverview, which reads
 * the show id from the activity intent and calls loadShowDetails; that request is answered through
 * DetailShowCallback. loadPlaylists fetches playlists for given seasons, and PlaylistsCallback
 * passes both to updateRows, which reuses existing rows in place. Watchlist clicks go through
 * toggleWatchlist, which locks actions until AddToWatchlistCallback or RemoveFromWatchlistCallback
 * flips watchlisted and calls refreshWatchlistAction.
 */
package com.wellelia.wakanimapp.test;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.DetailsFragment;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewSharedElementHelper;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.squareup.picasso.Target;
import com.wellelia.androidtv.R;
import com.wellelia.wakanimapp.common.models.CatalogueEpisodeItem;
import com.wellelia.wakanimapp.common.models.CatalogueSeason;
import com.wellelia.wakanimapp.common.models.CatalogueShow;
import com.wellelia.wakanimapp.common.models.CuratedPlaylist;
import com.wellelia.wakanimapp.common.models.User;
import com.wellelia.wakanimapp.test.recommendations.ProvideDataRecommendationsJobService;
import com.wellelia.wakanimapp.test.recommendations.ProvideDataRecommendationsService;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import app.browse.DetailPresenter;
import app.browse.DetailsOverviewPresenter;
import app.browse.FillWidthDetailsOverviewLogoPresenter;
import app.browse.Flags;
import app.dialogs.Analytics;
import app.dialogs.DialogHelper;
import app.subscription.CustomListRow;
import app.subscription.EpisodePresenter;
import app.subscription.RegistrationUtils;
import app.subscription.SectionData;
import app.subscription.ShowPresenter;

import java.util.ArrayList;

import callbacks.CompletionCallback;

public class DetailFragment extends DetailsFragment {

    /**
     * Per-fragment client used for the show request and the watchlist calls; playlists are fetched
     * through the host activity's client instead.
     */
    WelleliaWebClient webClient;

    private DetailsOverviewPresenter overviewPresenter;
    ArrayObjectAdapter rowsAdapter;
    /**
     * Actions shown in the overview row; after a relabel, refreshWatchlistAction notifies its
     * whole range.
     */
    ArrayObjectAdapter actionsAdapter;

    /**
     * Id of the shown show. A value of 0 means not loaded yet, and then toggleWatchlist and
     * loadShowDetails do nothing.
     */
    int showId;
    /** The poster's Picasso target, which Picasso itself holds only weakly. */
    Target posterTarget;
    /**
     * Watchlist state as last confirmed by the server; after onCreateView resets it, only the two
     * watchlist callbacks change it.
     */
    boolean watchlisted;
    /**
     * False while a watchlist request is in flight, so repeated clicks send no second request.
     */
    boolean actionsEnabled;

    /**
     * Rewrites a row's items in place, so the row object itself stays in the rows adapter.
     * Example: with 5 items shown and 3 new ones, the tail is cut to 3 and indexes 0 to 2 are
     * replaced; with 2 shown and 4 new, indexes 0 and 1 are replaced and 2 and 3 are added.
     */
    private void updateRow(CustomListRow row, String title, ArrayList<?> items) {
        ArrayObjectAdapter itemsAdapter = (ArrayObjectAdapter) row.getAdapter();

        // The second argument of removeItems is a count; passing the full size removes everything
        // from index items.size() onward.
        if (items.size() < itemsAdapter.size())
            itemsAdapter.removeItems(items.size(), itemsAdapter.size());

        int it = 0;
        for (Object item : items) {
            // An existing non-null slot is replaced; otherwise the item is inserted at that index,
            // which after the trim is usually the end.
            if (itemsAdapter.size() > 0 && it <= (itemsAdapter.size() - 1) && itemsAdapter.get(it) != null) {
                itemsAdapter.replace(it, item);
            } else {
                itemsAdapter.add(it, item);
            }
            it = it + 1;
        }

        row.setHeaderItem(new HeaderItem(title));
        itemsAdapter.notifyArrayItemRangeChanged(0, itemsAdapter.size());
    }

    /**
     * Syncs rows from index 1 onward with the seasons and then the playlists, leaving index 0
     * untouched. Example: seasons A with 3 episodes, B with none and C with 2, plus one playlist
     * with series, give expectedRows 4. If 6 rows exist, rows 4 and 5 are removed. A goes to row
     * 1, C to row 2 and the playlist to row 3, and B is dropped from the caller's seasons list.
     */
    final void updateRows(ArrayList<CatalogueSeason> seasons, ArrayList<CuratedPlaylist> playlists) {
        ArrayList<CatalogueSeason> invalidSeasons = new ArrayList<>();
        int expectedRows = 1;

        for(CatalogueSeason season : seasons) {
            if (season.getEpisodes() != null && season.getEpisodes().isEmpty() == false)
                expectedRows++;
        }

        for(CuratedPlaylist playlist : playlists) {
            if (playlist.getSeries() != null && playlist.getSeries().isEmpty() == false)
                expectedRows++;
        }

        // Surplus rows are trimmed first, so the loops below only update or append.
        if (expectedRows < rowsAdapter.size())
            rowsAdapter.removeItems(expectedRows, rowsAdapter.size());

        int i = 1;

        for(CatalogueSeason season : seasons) {
            if (season.getEpisodes() == null || season.getEpisodes().isEmpty() == true) {
                invalidSeasons.add(season);
                continue;
            }

            // An existing row at i is reused in place. Otherwise a new row is appended, which
            // lands at i because rows 1 to i-1 already exist.
            if (rowsAdapter.size() - 1 >= i) {
                updateRow((CustomListRow) rowsAdapter.get(i), season.getName(), season.getEpisodes());
            } else {
                rowsAdapter.add(createRow(new SectionData(season.getName(), season.getEpisodes())));
                rowsAdapter.notifyArrayItemRangeChanged(0, i + 1);
            }

            i++;
        }

        for(CuratedPlaylist playlist : playlists) {
            if (playlist.getSeries() == null || playlist.getSeries().isEmpty() == true)
                continue;

            if (rowsAdapter.size() - 1 >= i) {
                updateRow((CustomListRow) rowsAdapter.get(i), playlist.getName(), playlist.getSeries());
            } else {
                rowsAdapter.add(createRow(new SectionData(playlist.getName(), playlist.getSeries())));
                rowsAdapter.notifyArrayItemRangeChanged(0, i + 1);
            }

            i++;
        }

        // Removal waits until after the loop, because removing from a list during a for-each over
        // it throws ConcurrentModificationException. This changes the very list the caller passed
        // in.
        for (CatalogueSeason invalidSeason : invalidSeasons) {
            seasons.remove(invalidSeason);
        }
    }

    /**
     * Builds a new list row. The episode presenter receives the SVOD flag of the current user, and
     * a missing user counts as not entitled. The host activity must be a WelleliaActivity.
     */
    private Row createRow(SectionData data) {
        ClassPresenterSelector presenterSelector = new ClassPresenterSelector();

        // The user is looked up again for every new row, so each row uses the entitlement stored
        // at the time it is built.
        User user = ((WelleliaActivity)getActivity()).databaseHelper.getUserById(((WelleliaActivity)getActivity()).webClient.getUserId());
        EpisodePresenter episodePresenter = new EpisodePresenter(getActivity(), user != null && user.isAccountValidSVOD());
        ShowPresenter showPresenter = new ShowPresenter(getActivity());

        presenterSelector.addClassPresenter(CatalogueEpisodeItem.class, episodePresenter);
        presenterSelector.addClassPresenter(CatalogueShow.class, showPresenter);

        ArrayObjectAdapter itemsAdapter = new ArrayObjectAdapter(presenterSelector);
        int it = 0;

        for (Object item : data.getItems()) {
            if (itemsAdapter.size() > it && it <= itemsAdapter.size()) {
                itemsAdapter.replace(it, item);
            } else {
                itemsAdapter.add(item);
            }
            it = it + 1;
        }

        itemsAdapter.notifyArrayItemRangeChanged(0, itemsAdapter.size());

        HeaderItem header = new HeaderItem(data.getTitle());
        return new CustomListRow(header, itemsAdapter, data);
    }

    private void setupClickListener() {
        setOnItemViewClickedListener(new ItemClickListener());
    }

    /**
     * Routes clicks on overview actions and row items. The watchlist action toggles, a show opens
     * another details screen, and an episode either opens the player or, when the user lacks
     * access, a subscription dialog.
     */
    private final class ItemClickListener implements OnItemViewClickedListener {

        /**
         * Positive button of the subscription dialog; it logs the click and opens plan selection
         * only while the activity is neither finishing nor destroyed.
         */
        private static void onSvodDialogConfirm(WelleliaActivity context, DialogInterface dialogInterface, int i) {
            if (!context.isFinishing() && !context.isDestroyed()) {
                Analytics.logSubscribeButtonClick("show_detail");
                WelleliaActivity.openChoosePlan(context);
            }
        }

        private static void dismissDialog(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
        }

        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (item instanceof Action) {
                // Id 1 is the watchlist action created in DetailShowCallback.
                if (((Action)item).getId() == 1)
                    toggleWatchlist((Action)item);
            } else if (item instanceof CatalogueShow) {
                CatalogueShow show = (CatalogueShow) item;

                int idShow;

                // A redirect id other than null or -1 takes precedence: a redirect of 42 opens
                // show 42, while a redirect of -1 opens the show's own id.
                if (show.getRedirectToShowItem() != null && show.getRedirectToShowItem() != -1)
                    idShow = show.getRedirectToShowItem();
                else
                    idShow = show.getIdShowItem();

                Intent intent = new Intent(getActivity(), DetailsActivity.class);
                intent.putExtra("idShowItem", idShow);
                intent.putExtra("title", show.getName());

                Activity activity = getActivity();

                // The transition override is called right after startActivity so that it applies
                // to this launch.
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.left_in,R.anim.stay);

            } else if (item instanceof CatalogueEpisodeItem) {
                CatalogueEpisodeItem episode = (CatalogueEpisodeItem)item;

                WelleliaActivity activity = (WelleliaActivity)getActivity();
                User user = activity.databaseHelper.getUserById(activity.webClient.getUserId());

                // The dialog appears only when there is no stored user or no valid SVOD account,
                // and the episode is not bought, not free and offered under SVOD; any other
                // combination goes to the player.
                if ((user == null || !user.isAccountValidSVOD()) && !episode.isAlreadyBought() && !episode.isHaveFree() && episode.isHaveSVOD()) {
                    if (!activity.isFinishing()) {
                        // When registration is not allowed, the text variant without subscription
                        // info is used and the positive button label is empty.
                        DialogHelper.createCustomDialog(activity,
                                activity.getString(R.string.free_title_plan),
                                activity.getString((RegistrationUtils.isRegistrationAllowed() ? R.string.svod_only_text_dialog : R.string.svod_only_text_dialog_nosubinfo)),
                                (RegistrationUtils.isRegistrationAllowed() ? activity.getString(R.string.sub_plan_cta_no_trial) : ""),
                                (dialogInterface, i) -> onSvodDialogConfirm(activity, dialogInterface, i),
                                (dialogInterface, i) -> dismissDialog(dialogInterface, i)).show();
                    }
                    // Returning here keeps the player from opening behind the dialog.
                    return;
                }

                Intent intent = new Intent(getActivity(), VideoActivity.class);
                intent.putExtra("idEpisodeItem", episode.getId());
                intent.putExtra("position", episode.getPlayTime());
                intent.putExtra("duration", episode.getDuration());
                intent.putExtra("userHasBought", episode.isAlreadyBought());

                if (episode.getTags() != null) {
                    intent.putExtra("episodeTags", episode.getTags());
                }

                Activity currentActivity = getActivity();

                // Request code 20 is the one onActivityResult checks before reloading the show.
                currentActivity.startActivityForResult(intent, 20);
                currentActivity.overridePendingTransition(R.anim.left_in, R.anim.stay);
            }

        }
    }

    private void setupOverview(Bundle bundle) {
        // The read-more click opens the full info screen for the same show, passing the synopsis
        // frame and the poster as shared elements of a scene transition.
        overviewPresenter = new DetailsOverviewPresenter(new DetailPresenter(getActivity(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = DetailsInfosFullActivity.createIntent(getActivity());
                Bundle extras = getActivity().getIntent().getExtras();
                // Bundle.getInt yields 0 when the extra is missing.
                Integer idShowItem = extras.getInt("idShowItem");
                String name = extras.getString("title");

                intent.putExtra("idShowItem", idShowItem);
                intent.putExtra("title", name);

                Bundle bundle = ActivityOptions.makeSceneTransitionAnimation(getActivity(),
                Pair.create(getActivity().findViewById(R.id.read_more_transition_container),
                                getActivity().getString(R.string.transition_video_details_synopsis_frame)),
                Pair.create(getActivity().findViewById(R.id.details_overview_image),
                                getActivity().getString(R.string.transition_poster))).toBundle();
                startActivity(intent, bundle);
            }
        }), new FillWidthDetailsOverviewLogoPresenter()) {
            @Override
            protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
                RowPresenter.ViewHolder vh = super.createRowViewHolder(parent);

                vh.view.findViewById(R.id.details_overview_actions_background).setBackgroundColor(
                        ContextCompat.getColor(getActivity(), R.color.colorBackgroundMenu));
                View detailsFrame = vh.view.findViewById(R.id.details_frame);

                detailsFrame.setElevation(7.f);
                detailsFrame.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorBackground));

                return vh;
            }
        };

        FullWidthDetailsOverviewSharedElementHelper helper = new FullWidthDetailsOverviewSharedElementHelper();
        // The overview image joins the shared element entrance under the transition name
        // t_for_transition.
        helper.setSharedElementEnterTransition(getActivity(), "t_for_transition");
        overviewPresenter.setListener(helper);

        overviewPresenter.setParticipatingEntranceTransition(false);

        // The entrance transition is prepared only on a fresh start, not on restore;
        // startEntranceTransition in the delayed runnable runs in both cases.
        if (bundle == null)
            prepareEntranceTransition();

        // Overview rows and list rows are drawn by different presenters, chosen by the row's
        // class.
        ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
        presenterSelector.addClassPresenter(DetailsOverviewRow.class, overviewPresenter);
        presenterSelector.addClassPresenter(CustomListRow.class, new ListRowPresenter());

        rowsAdapter = new ArrayObjectAdapter(presenterSelector);
        // Starts empty. DetailShowCallback puts the watchlist action at index 0.
        actionsAdapter = new ArrayObjectAdapter();

        setAdapter(rowsAdapter);

        final Handler handler = new Handler();
        // After 500 ms the entrance transition starts and the first load runs, unless the fragment
        // has left its activity meanwhile. showId stays 0 until then, so watchlist toggles and
        // reloads do nothing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Guards against the fragment having been detached during the delay.
                if (getActivity() == null)
                    return;
                startEntranceTransition();
                Bundle extras = getActivity().getIntent().getExtras();

                showId = extras.getInt("idShowItem");
                // The completion callback is empty, so nothing waits on this first load.
                loadShowDetails(new CompletionCallback() {
                    @Override
                    public void onComplete() {

                    }
                });

            }
        }, 500);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // State is reset on every view creation before setupOverview runs, so the delayed runnable
        // there is what sets showId.
        webClient = new WelleliaWebClient(getActivity());
        showId = 0;
        watchlisted = false;
        actionsEnabled = true;

        setupOverview(savedInstanceState);
        setupClickListener();

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a result for request code 20 triggers a reload. It runs after 500 ms and is skipped
        // if the activity is gone or finishing by then.
        if (requestCode == 20 && getActivity() != null) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null || getActivity().isFinishing())
                        return;

                    loadShowDetails(new CompletionCallback() {
                        @Override
                        public void onComplete() {
                        }
                    });
                }
            }, 500);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /* Watchlist related */
    final void refreshWatchlistAction(Action action) {
        // The label follows watchlisted, which the callbacks have already updated.
        action.setLabel1(getString(watchlisted ? R.string.show_remove_watchlist : R.string.show_add_watchlist));

        // The actions adapter is notified so the overview row redraws the changed label.
        actionsAdapter.notifyArrayItemRangeChanged(0, actionsAdapter.size());

        // When this build flag is off, recommendations are refreshed: through a scheduled job on
        // API 26 and later, and through a started service before that. Any exception is only
        // logged.
        if (Flags.AMAZON_BUILD == false) {
            try {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    ProvideDataRecommendationsJobService.schedule(getActivity());
                } else {
                    getActivity().startService(new Intent(getActivity().getApplicationContext(), ProvideDataRecommendationsService.class));
                }
            } catch (Exception e) {
                Log.e("DetailsFragmentTV", e.getMessage());
            }
        }
    }

    /**
     * Ignores clicks while a request is pending or before showId is set. Otherwise it locks
     * actions and sends an add or a delete, depending on watchlisted. The callback re-enables
     * actions whatever the server answers, unless the activity is gone.
     */
    final void toggleWatchlist(Action action) {
        if (actionsEnabled == false || showId == 0)
            return;

        actionsEnabled = false;

        if (watchlisted == false)
            webClient.addToWatchlist(showId, new AddToWatchlistCallback(this, action));
        else
            webClient.deleteWatchlistItem(showId, new RemoveFromWatchlistCallback(this, action));
    }

    /* Loading related */
    public void loadShowDetails(CompletionCallback completionCallback) {
        // With no show id the callback is completed at once, so callers are not left waiting.
        if (showId != 0) {
            webClient.getShow(showId, new DetailShowCallback(this, completionCallback));
        } else {
            completionCallback.onComplete();
        }
    }

    /**
     * Fetches playlists for the show, and PlaylistsCallback then rebuilds the rows together with
     * the given seasons. If the activity is gone it returns without completing the callback.
     */
    public void loadPlaylists(int idShow, ArrayList<CatalogueSeason> seasons, CompletionCallback completionCallback) {
        if (getActivity() == null ||  getActivity().isFinishing())
            return;

        ((WelleliaActivity)getActivity()).webClient.getSimilarPlaylist(2, idShow,
                new PlaylistsCallback(this, idShow, seasons, completionCallback));
    }

}
