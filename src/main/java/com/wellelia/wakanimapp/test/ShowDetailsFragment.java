/*
 * Details screen for one show. onCreateView resets the state and builds the adapters, then after
 * 500 ms reads idShowItem and calls loadShowDetails. That sends the request whose
 * ShowDetailsCallback fills rowsAdapter and actionsAdapter through the package-visible fields.
 * Clicking the watchlist action goes to toggleWatchlist, and clicking an episode starts
 * VideoActivity with request code 20. When that activity returns, onActivityResult reloads the
 * details after another 500 ms. The callbacks and this class share inWatchlist, actionsEnabled and
 * posterTarget.
 */
package com.wellelia.wakanimapp.test;

import app.subscription.CustomListRow;
import app.subscription.EpisodePresenter;
import app.subscription.SectionData;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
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

import app.browse.DetailViewPresenter;
import app.browse.DetailsOverviewPresenter;
import app.browse.FillWidthDetailsOverviewLogoPresenter;
import app.browse.Flags;

import com.squareup.picasso.Target;
import com.wellelia.androidtv.R;
import com.wellelia.wakanimapp.common.models.PublicCollectionEpisodeItem;
import com.wellelia.wakanimapp.common.models.User;
import com.wellelia.wakanimapp.test.recommendations.ProvideDataRecommendationsJobService;
import com.wellelia.wakanimapp.test.recommendations.ProvideDataRecommendationsService;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import java.util.ArrayList;

import callbacks.CompletionCallback;

/**
 * Details screen for one show. Row 0 of rowsAdapter is the overview row that holds the watchlist
 * action, and each later row is one season. The host activity has to be a WelleliaActivity, because
 * createSeasonRow casts it.
 */
public class ShowDetailsFragment extends DetailsFragment {
    ArrayObjectAdapter rowsAdapter;
    /**
     * Holds the single watchlist action, id 1, at index 0. ShowDetailsCallback fills it and
     * attaches it to the overview row, and updateWatchlistAction changes its label.
     */
    ArrayObjectAdapter actionsAdapter;
    private DetailsOverviewPresenter detailsPresenter;


    WelleliaWebClient webClient;
    private int currentShowId;
    /** The poster's Picasso target, which Picasso itself holds only weakly. */
    Target posterTarget;

    /**
     * Picks whether toggleWatchlist deletes from or adds to the watchlist. It also picks the
     * action label, and ShowDetailsCallback sets it from the show's followed state.
     */
    boolean inWatchlist;
    /**
     * Set true only in onCreateView within this class. toggleWatchlist clears it before sending a
     * request, so later clicks send nothing until it is set again.
     */
    boolean actionsEnabled;

    private final class ItemClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder,
                                  Object item,
                                  RowPresenter.ViewHolder rowViewHolder,
                                  Row row) {
            if (item instanceof Action) {
                Action action = (Action) item;
                // Id 1 is the id ShowDetailsCallback gives the watchlist action.
                if (action.getId() == 1L) {
                    toggleWatchlist(action);
                }
            } else if (item instanceof PublicCollectionEpisodeItem) {
                PublicCollectionEpisodeItem episode = (PublicCollectionEpisodeItem) item;

                Intent playVideoIntent = new Intent(getActivity(), VideoActivity.class);
                playVideoIntent.putExtra("idEpisodeItem", episode.getEpisodeId());
                playVideoIntent.putExtra("position", episode.getPlayTime());
                playVideoIntent.putExtra("duration", episode.getDuration());
                // Always true, because season rows only hold episodes that pass the bought filters
                // in createSeasonRow and updateSeasonRow.
                playVideoIntent.putExtra("userHasBought", true);
                if (episode.getTags() != null) {
                    playVideoIntent.putExtra("episodeTags", episode.getTags());
                }

                Activity activity = getActivity();
                // Request code 20 is matched in onActivityResult, which reloads the details after
                // playback returns.
                activity.startActivityForResult(playVideoIntent, 20);
                activity.overridePendingTransition(R.anim.left_in, R.anim.stay);
            }
        }
    }

    /**
     * Reuses the row's adapter in place. It drops items past the new count, replaces the rest by
     * index, then appends any extra. For example, with 5 shown and 3 new, indices 3 and 4 go and 0
     * to 2 are replaced. As in createSeasonRow, only bought episodes are kept.
     */
    final void updateSeasonRow(CustomListRow row, String name,
                               ArrayList<?> items) {
        ArrayList<PublicCollectionEpisodeItem> boughtEpisodes = new ArrayList<>();
        // The unchecked cast makes any element that is not a PublicCollectionEpisodeItem throw
        // ClassCastException during iteration.
        for (PublicCollectionEpisodeItem episode : (ArrayList<PublicCollectionEpisodeItem>) items) {
            // An episode is kept only when both isBought and isAlreadyBought are true.
            if (episode.isBought() && episode.isAlreadyBought()) {
                boughtEpisodes.add(episode);
            }
        }
        items = boughtEpisodes;

        ArrayObjectAdapter adapter = (ArrayObjectAdapter) row.getAdapter();
        if (items.size() < adapter.size()) {
            adapter.removeItems(items.size(), adapter.size());
        }
        int i = 0;
        for (Object item : items) {
            // Slots that hold null are filled with add at i, which inserts the item rather than
            // overwriting the null.
            if ((adapter.size() > 0) && (i <= adapter.size() - 1) && (adapter.get(i) != null)) {
                adapter.replace(i, item);
            } else {
                adapter.add(i, item);
            }
            i++;
        }
        row.setHeaderItem(new HeaderItem(name));
        adapter.notifyArrayItemRangeChanged(0, adapter.size());
    }

    final Row createSeasonRow(SectionData section) {
        // Looks up the local user by the web client's user id. When no user is found, the else
        // branch builds the presenter with false.
        User localUser = ((WelleliaActivity) getActivity()).databaseHelper.getUserById(((WelleliaActivity) getActivity()).webClient.getUserId());
        EpisodePresenter presenter;
        if (localUser != null && localUser.isAccountValidSVOD()) {
            presenter = new EpisodePresenter(getActivity(), true);
        } else {
            presenter = new EpisodePresenter(getActivity(), false);
        }

        ArrayObjectAdapter adapter = new ArrayObjectAdapter(presenter);

        int i = 0;
        for (PublicCollectionEpisodeItem episode : (ArrayList<PublicCollectionEpisodeItem>) section.getItems()) {
            if (episode.isBought() && episode.isAlreadyBought()) {
                // The adapter starts empty and grows at most once per step while i grows every
                // step, so its size never exceeds i and each kept episode is appended in order.
                if ((adapter.size() > i) && i <= adapter.size()) {
                    adapter.replace(i, episode);
                } else {
                    adapter.add(episode);
                }
            }
            i++;
        }

        adapter.notifyArrayItemRangeChanged(0, adapter.size());

        HeaderItem seasonHeaderItem = new HeaderItem(section.getTitle());
        return new CustomListRow(seasonHeaderItem, adapter, section);
    }

    private void setupItemClickListener() {
        setOnItemViewClickedListener(new ItemClickedListener());
    }

    private void setupDetailsPresenter(Bundle savedInstanceState) {
        detailsPresenter = new DetailsOverviewPresenter(new DetailViewPresenter(
                getActivity(), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = DetailsInfosFullActivity.createIntent(getActivity());
                Bundle extras = getActivity().getIntent().getExtras();
                // Bundle.getInt returns 0 when idShowItem is absent.
                Integer idShowItem = extras.getInt("idShowItem");
                String title = extras.getString("title");
                intent.putExtra("idShowItem", idShowItem);
                intent.putExtra("title", title);
                // Pairs the read-more container and the poster view with their transition names,
                // so both animate into DetailsInfosFullActivity.
                Bundle options = ActivityOptions
                        .makeSceneTransitionAnimation(getActivity(),
                                Pair.create(getActivity().findViewById(R.id.read_more_transition_container), getActivity().getString(R.string.transition_video_details_synopsis_frame)),
                                Pair.create(getActivity().findViewById(R.id.details_overview_image), getActivity().getString(R.string.transition_poster)))
                        .toBundle();

                startActivity(intent, options);
            }
        }), new FillWidthDetailsOverviewLogoPresenter()) {
            @Override
            protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
                RowPresenter.ViewHolder vh = super.createRowViewHolder(parent);
                // Recolours the actions strip and lifts the details frame on every overview row
                // view that is created.
                vh.view.findViewById(R.id.details_overview_actions_background).setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorBackgroundMenu));

                View detailsView = vh.view.findViewById(R.id.details_frame);
                detailsView.setElevation(7.0f);
                detailsView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorBackground));

                return vh;
            }
        };

        FullWidthDetailsOverviewSharedElementHelper helper = new FullWidthDetailsOverviewSharedElementHelper();
        helper.setSharedElementEnterTransition(getActivity(), "t_for_transition");
        detailsPresenter.setListener(helper);
        // The presenter takes no part in the entrance transition. On first creation the fragment
        // prepares one, and the delayed runnable below starts it; a restored fragment skips the
        // prepare step.
        detailsPresenter.setParticipatingEntranceTransition(false);

        if (savedInstanceState == null) {
            prepareEntranceTransition();
        }

        // Setup adapter
        ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
        presenterSelector.addClassPresenter(DetailsOverviewRow.class, detailsPresenter);
        // Season rows are CustomListRow and use the stock list presenter, while the overview row
        // uses the customised detailsPresenter.
        presenterSelector.addClassPresenter(CustomListRow.class, new ListRowPresenter());

        rowsAdapter = new ArrayObjectAdapter(presenterSelector);
        // Created without a presenter; ShowDetailsCallback attaches it to the overview row on each
        // load.
        actionsAdapter = new ArrayObjectAdapter();

        setAdapter(rowsAdapter);

        // The show id is read and the load started 500 ms after setup, unless the fragment has left
        // its activity meanwhile. Until then currentShowId stays 0, so toggles and loads do nothing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                startEntranceTransition();

                Bundle extras = getActivity().getIntent().getExtras();
                currentShowId = extras.getInt("idShowItem");
                loadShowDetails(new CompletionCallback() {
                    @Override
                    public void onComplete() {

                    }
                });
            }
        }, 500);

    }

    final void updateWatchlistAction(Action action) {
        // Builds the label from inWatchlist, so the caller must set inWatchlist to the new state
        // before calling.
        action.setLabel1(getString(inWatchlist ? R.string.show_remove_watchlist : R.string.show_add_watchlist));
        actionsAdapter.notifyArrayItemRangeChanged(0, actionsAdapter.size());

        // The recommendations refresh is skipped when Flags.AMAZON_BUILD is set, and a failure
        // while scheduling it is logged rather than thrown.
        if ((!Flags.AMAZON_BUILD)) {
            // Update recommendations to reflect user's watchlist
            try {
                // API 26 and later schedule a job, while older versions start the service
                // directly.
                if (Build.VERSION.SDK_INT >= 26) {
                    ProvideDataRecommendationsJobService.schedule(getActivity());
                } else {
                    getActivity().startService(new Intent(getActivity().getApplicationContext(), ProvideDataRecommendationsService.class));
                }
            } catch (Exception e) {
                Log.e("DetailsFragmentTV", e.getMessage());
            }
        }
    }

    final void toggleWatchlist(final Action action) {
        // The guard needs both a free action slot and a known show id. inWatchlist then picks
        // whether the request deletes or adds.
        if (actionsEnabled == true && currentShowId != 0) {
            actionsEnabled = false;

            if (inWatchlist) {
                webClient.deleteWatchlistItem(currentShowId, new WatchlistDeleteCallback(this, action));

            } else {
                webClient.addToWatchlist(currentShowId, new WatchlistAddCallback(this, action));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);

        // Matches the playback request code 20. The reload is delayed and dropped if the activity
        // has gone or is finishing in the meantime.
        if (requestCode == 20 && getActivity() != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        loadShowDetails(new CompletionCallback() {
                            @Override
                            public void onComplete() {

                            }
                        });
                    }
                }
            }, 500);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Resets all state each time the view is created, before setupDetailsPresenter posts the
        // delayed first load.
        webClient = new WelleliaWebClient(getActivity());
        currentShowId = 0;
        inWatchlist = false;
        actionsEnabled = true;

        setupDetailsPresenter(savedInstanceState);
        setupItemClickListener();

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    public void loadShowDetails(CompletionCallback completion) {
        // With no show id yet, no request is sent and completion runs at once, so each call still
        // gets exactly one completion.
        if (currentShowId != 0) {
            webClient.getCollectionShow(currentShowId, new ShowDetailsCallback(this, completion));
        } else {
            completion.onComplete();
        }
    }
}
