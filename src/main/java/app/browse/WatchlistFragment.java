/*
 * Shows the user's watchlist episodes in a three-column leanback grid and opens playback, or a
 * subscription prompt, when one is picked. onCreate builds the grid and its adapter once. Each
 * onResume removes any leftover progress fragment and calls loadWatchlist, which adds a progress
 * fragment, fetches the list, sorts it by show name and writes it into the adapter in place. The
 * progress fragment is removed again when the response arrives, when the fragment stops and when
 * its view is created. Failure statuses other than a bad request open a dialog that either retries
 * the load or finishes the host activity.
 */
package app.browse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;

import app.dialogs.Analytics;
import app.dialogs.DialogHelper;
import app.subscription.EpisodePresenter;
import app.subscription.RegistrationUtils;

import com.wellelia.androidtv.R;
import com.wellelia.wakanimapp.common.models.SmallEpisodeViewModel;
import com.wellelia.wakanimapp.common.models.User;
import com.wellelia.wakanimapp.test.VideoActivity;
import com.wellelia.wakanimapp.test.WelleliaActivity;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;
import com.wellelia.wakanimapp.test.welleliaWebclient.WebClientCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class WatchlistFragment extends BaseBrowseFragment {
    private ArrayObjectAdapter adapter;
    /**
     * Last successfully loaded watchlist, replaced on each load and read only while syncing the
     * adapter.
     */
    private ArrayList<SmallEpisodeViewModel> episodes;

    private void setupGrid() {
        VerticalGridPresenter presenter = new VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_MEDIUM, false);
        presenter.setNumberOfColumns(3);
        setGridPresenter(presenter);
        // Looks up the stored user for the client's user id. The presenter gets whether that user
        // has a valid SVOD account, worked out once when the grid is built; a missing user counts
        // as false.
        User loggedUser = ((WelleliaActivity) getActivity()).databaseHelper.getUserById(((WelleliaActivity) getActivity()).webClient.getUserId());
        this.adapter = new ArrayObjectAdapter(new EpisodePresenter(getActivity(), loggedUser != null && loggedUser.isAccountValidSVOD()));
        setAdapter(this.adapter);
        setOnItemViewClickedListener(new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
                if (item instanceof SmallEpisodeViewModel) {
                    final SmallEpisodeViewModel episodeTmp = (SmallEpisodeViewModel) item;
                    WelleliaActivity act = (WelleliaActivity) WatchlistFragment.this.getActivity();
                    // Access is checked again at click time with a fresh user lookup. Playback
                    // starts when any of these holds: the user's SVOD account is valid, the
                    // episode is already bought, the episode has free access, or isHaveSVOD is
                    // false. For example, a user without SVOD clicking an unbought episode with no
                    // free access and isHaveSVOD true gets the dialog instead.
                    final User loggedUser = act.databaseHelper.getUserById(act.webClient.getUserId());
                    if ((loggedUser != null && loggedUser.isAccountValidSVOD())
                            || episodeTmp.isAlreadyBought()
                            || episodeTmp.isHaveFree()
                            || !episodeTmp.isHaveSVOD()) {
                        // Passes the episode id, the saved play time, the duration and the bought
                        // flag, and adds tags only when they are non-null. The intent is started
                        // for result with request code 20 on the parent activity, so the result is
                        // delivered to that activity.
                        Intent goToEpisodeActivity = new Intent(WatchlistFragment.this.getActivity(), VideoActivity.class);
                        goToEpisodeActivity.putExtra("idEpisodeItem", episodeTmp.getEpisodeId());
                        goToEpisodeActivity.putExtra("position", episodeTmp.getPlayTime());
                        goToEpisodeActivity.putExtra("duration", episodeTmp.getDuration());
                        goToEpisodeActivity.putExtra("userHasBought", episodeTmp.isAlreadyBought());
                        if (episodeTmp.getTags() != null) {
                            goToEpisodeActivity.putExtra("episodeTags", episodeTmp.getTags());
                        }
                        Activity parentActivity = WatchlistFragment.this.getActivity();
                        parentActivity.startActivityForResult(goToEpisodeActivity, 20);
                        parentActivity.overridePendingTransition(R.anim.left_in, R.anim.stay);
                    } else {
                        // When registration is not allowed, the dialog uses the text without
                        // subscription info and an empty subscribe label.
                        String title = WatchlistFragment.this.getString(R.string.free_title_plan);
                        String body = RegistrationUtils.isRegistrationAllowed() ?
                                WatchlistFragment.this.getString(R.string.svod_only_text_dialog) :
                                WatchlistFragment.this.getString(R.string.svod_only_text_dialog_nosubinfo);
                        String subscribeLabel = RegistrationUtils.isRegistrationAllowed() ?
                                WatchlistFragment.this.getString(R.string.sub_plan_cta_no_trial) : "";
                        DialogHelper.createCustomDialog(act,
                                title, body, subscribeLabel,
                                (dialogInterface, i) -> onSubscribeClicked(act, dialogInterface, i),
                                (dialogInterface, i) -> onDismissClicked(dialogInterface, i))
                                .show();
                    }
                }
            }

            // Does nothing if the activity is finishing or destroyed. Otherwise it logs the click
            // with source "watchlist" and opens plan selection, without dismissing the dialog
            // itself.
            private void onSubscribeClicked(WelleliaActivity act, DialogInterface dialog, int which) {
                if (!act.isFinishing() && !act.isDestroyed()) {
                    Analytics.logSubscribeButtonClick("watchlist");
                    WelleliaActivity.openChoosePlan(WatchlistFragment.this.getActivity());
                }
            }

            private static void onDismissClicked(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Protected and reentrant: the retry button in the failure dialog calls it again, and each
     * call adds its own progress fragment. The callback does nothing once the activity is gone or
     * finishing.
     */
    protected void loadWatchlist() {
        ProgressFragment progressFrg = new ProgressFragment();
        getFragmentManager().beginTransaction().add(androidx.leanback.R.id.browse_dummy, progressFrg, "progress_fragment").commitAllowingStateLoss();
        ((WelleliaActivity) getActivity()).webClient.getWatchlist(new WebClientCallback() {
            @Override
            public void onResult(WelleliaWebClient.ResponseStatus status, String message, String body) {
                if (WatchlistFragment.this.getActivity() != null && !WatchlistFragment.this.getActivity().isFinishing()) {
                    if (status == WelleliaWebClient.ResponseStatus.OK) {
                        try {
                            SmallEpisodeViewModel[] watchlistEpisodes = ((WelleliaActivity) WatchlistFragment.this.getActivity()).webClient.gson
                                    .fromJson(body.toString(), SmallEpisodeViewModel[].class);
                            WatchlistFragment.this.episodes = new ArrayList<>(Arrays.asList(watchlistEpisodes));
                            // Sorting by show name is case-sensitive, so "Zeta" sorts before
                            // "alpha". Collections.sort is stable, so episodes of the same show
                            // keep the server's order.
                            Collections.sort(WatchlistFragment.this.episodes, new Comparator<SmallEpisodeViewModel>() {
                                @Override
                                public int compare(SmallEpisodeViewModel o1, SmallEpisodeViewModel o2) {
                                    return o1.getShow().getName().compareTo(o2.getShow().getName());
                                }
                            });
                            // Same in-place sync as a grid refresh. For example, 6 items and 4
                            // episodes drops positions 4 and 5 and replaces 0 to 3. When the
                            // adapter is short, add(index, episode) appends, because index always
                            // equals the current size at that point.
                            if (WatchlistFragment.this.episodes.size() < WatchlistFragment.this.adapter.size()) {
                                WatchlistFragment.this.adapter.removeItems(WatchlistFragment.this.episodes.size(), WatchlistFragment.this.adapter.size());
                            }
                            int index = 0;
                            for (SmallEpisodeViewModel episode : WatchlistFragment.this.episodes) {
                                if (WatchlistFragment.this.adapter.size() <= 0 || index > WatchlistFragment.this.adapter.size() - 1 || WatchlistFragment.this.adapter.get(index) == null) {
                                    WatchlistFragment.this.adapter.add(index, episode);
                                } else {
                                    WatchlistFragment.this.adapter.replace(index, episode);
                                }
                                index++;
                            }
                            WatchlistFragment.this.adapter.notifyArrayItemRangeChanged(0, WatchlistFragment.this.adapter.size());
                        } catch (Exception e) {
                            // A parse or sort failure throws before the adapter is touched, so the
                            // previous list stays visible. The error is logged only when it has a
                            // message.
                            if (e.getLocalizedMessage() != null) {
                                Log.e("WatchlistFragment", e.getLocalizedMessage());
                            }
                        }
                    } else if (status != WelleliaWebClient.ResponseStatus.NETWORK_BAD_REQUEST) {
                        AlertDialog.Builder networkDialog;
                        if (status == WelleliaWebClient.ResponseStatus.NETWORK_IS_GEORESTRICTED) {
                            // A geo-restricted response offers only dismissal, which also finishes
                            // the host activity.
                            networkDialog = DialogHelper.createGeoRestrictedDialog(WatchlistFragment.this.getActivity(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (WatchlistFragment.this.getActivity() != null) {
                                        WatchlistFragment.this.getActivity().finish();
                                    }
                                }
                            });
                        } else {
                            // For other failures, the first listener retries the load and the
                            // second dismisses the dialog and finishes the activity.
                            networkDialog = DialogHelper.createRequestFailedDialog(WatchlistFragment.this.getActivity(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    WatchlistFragment.this.loadWatchlist();
                                    dialog.dismiss();
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (WatchlistFragment.this.getActivity() != null) {
                                        WatchlistFragment.this.getActivity().finish();
                                    }
                                }
                            });
                        }
                        networkDialog.show();
                    }
                    // The progress overlay is removed on every outcome, including parse failures.
                    if (WatchlistFragment.this.getFragmentManager() != null) {
                        Fragment progress = WatchlistFragment.this.getFragmentManager().findFragmentByTag("progress_fragment");
                        if (progress != null) {
                            WatchlistFragment.this.getFragmentManager().beginTransaction().remove(progress).commitAllowingStateLoss();
                        }
                    }
                    // The host is told the data is ready even after a failure.
                    if (WatchlistFragment.this.getMainFragmentAdapter().getFragmentHost() != null) {
                        WatchlistFragment.this.getMainFragmentAdapter().getFragmentHost().notifyDataReady(WatchlistFragment.this.getMainFragmentAdapter());
                    }
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The grid and adapter are built here, before any view exists. setupGrid casts the host to
        // WelleliaActivity, so the fragment needs that host.
        setupGrid();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears any overlay left from an earlier request before loadWatchlist adds a new one.
        Fragment progress = getFragmentManager().findFragmentByTag("progress_fragment");
        if (progress != null) {
            getFragmentManager().beginTransaction().remove(progress).commitAllowingStateLoss();
        }
        // Fetches the list again every time the fragment resumes, including on return from
        // VideoActivity.
        loadWatchlist();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes the overlay when the fragment stops. A request still in flight may answer later,
        // and its callback tries the removal again.
        Fragment progress = getFragmentManager().findFragmentByTag("progress_fragment");
        if (progress != null) {
            getFragmentManager().beginTransaction().remove(progress).commitAllowingStateLoss();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Clears the overlay and reports data ready as soon as the view exists, whether or not a
        // load is still running.
        super.onViewCreated(view, savedInstanceState);
        if (getFragmentManager() != null) {
            Fragment progress = getFragmentManager().findFragmentByTag("progress_fragment");
            if (progress != null) {
                getFragmentManager().beginTransaction().remove(progress).commitAllowingStateLoss();
            }
        }
        if (getMainFragmentAdapter().getFragmentHost() != null) {
            getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());
        }
    }
}
