/*
 * Fills a six-column leanback grid with the whole show catalogue and opens a show's details screen
 * when a card is clicked. onCreate builds the adapter and fills it from a non-empty "catalogList"
 * argument, or else calls loadShows; it then calls setupGrid to bind that adapter to the grid.
 * loadShows adds a ProgressFragment tagged "progress_fragment" to leanback's browse_dummy
 * container and fetches the catalogue. Its callback sorts the shows by name and writes them into
 * the same adapter in place. The spinner is removed by tag when the callback runs to its end, and
 * again in onResume, onViewCreated and onStop; every resume after the first fetches again.
 */
package app.browse;

import app.subscription.ShowPresenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.wellelia.androidtv.R;
import com.wellelia.wakanimapp.common.models.CatalogueShow;
import com.wellelia.wakanimapp.test.DetailsActivity;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;
import com.wellelia.wakanimapp.test.welleliaWebclient.WebClientCallback;
import app.dialogs.DialogHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Loads and shows every show of the catalogue.
 */


public class CatalogueBrowseFragment extends BaseBrowseFragment {

    /**
     * True from onCreate until the end of the first onResume, so that resume does not fetch again
     * right after onCreate has loaded or filled the grid.
     */
    private boolean firstLoad;
    /**
     * Shows last written to the grid: the argument list as given, or the fetched list after
     * sorting. onCreate assigns the argument list even when it is null, and it stays so until a
     * load replaces it.
     */
    private ArrayList<CatalogueShow> catalogueShows;
    /**
     * Backs the grid; created in onCreate before setupGrid binds it, and updated in place by every
     * load so the grid keeps the same adapter.
     */
    private ArrayObjectAdapter showsAdapter;

    private void setupGrid() {
        // Medium zoom on the focused card; false turns off the focus dimmer.
        VerticalGridPresenter gridPresenter = new VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_MEDIUM, false);

        int numberOfColumn = 6;

        gridPresenter.setNumberOfColumns(numberOfColumn);
        setGridPresenter(gridPresenter);
        // setupGrid runs last in onCreate, so the adapter may already hold the argument shows, or
        // stay empty until the loadShows callback fills it.
        setAdapter(showsAdapter);

        OnItemViewClickedListener dynamicOnItemViewClickedListener = new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
                if (item instanceof CatalogueShow) {
                    CatalogueShow catalogueShow = (CatalogueShow) item;

                    int showIdItem = catalogueShow.getIdShowItem();
                    // A redirect id replaces the show's own id unless it is null or -1. Example:
                    // idShowItem 12 with redirect 40 opens show 40; with redirect -1 it opens show
                    // 12.
                    if (catalogueShow.getRedirectToShowItem() != null && catalogueShow.getRedirectToShowItem() != -1) {
                        showIdItem = catalogueShow.getRedirectToShowItem();
                    }

                    Intent detailsIntent = new Intent(getActivity(), DetailsActivity.class);
                    // The chosen id goes under "idShowItem" and the clicked card's own name, not
                    // that of any redirect target, under "title".
                    detailsIntent.putExtra("idShowItem", showIdItem);
                    detailsIntent.putExtra("title", catalogueShow.getName());
                    Activity activity = getActivity();
                    activity.startActivity(detailsIntent);
                    // Called right after startActivity so that the left_in and stay animations
                    // apply to this transition.
                    activity.overridePendingTransition(R.anim.left_in, R.anim.stay);
                }
            }
        };

        setOnItemViewClickedListener(dynamicOnItemViewClickedListener);
    }

    /**
     * Starts one catalogue request; each call, including a retry from the failure dialog, first
     * adds another ProgressFragment under the same tag. The callback ends by removing a tagged
     * spinner and telling the host the data is ready, unless it returns early because the activity
     * is gone or finishing.
     */
    protected void loadShows() {
        WelleliaWebClient webClient = new WelleliaWebClient(getActivity());

        ProgressFragment progressFragment = new ProgressFragment();

        // commitAllowingStateLoss does not throw if this runs after the activity has saved its
        // state; the added spinner may then be lost on restore.
        getFragmentManager().beginTransaction()
                .add(androidx.leanback.R.id.browse_dummy, progressFragment, "progress_fragment")
                .commitAllowingStateLoss();

        webClient.getCatalogue(
                new WebClientCallback() {
                    @Override
                    public void onResult(WelleliaWebClient.ResponseStatus statusCode, String message, String content) {

                        // Returning here skips both the spinner removal and the notifyDataReady
                        // call at the end of the callback.
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }

                        // NETWORK_BAD_REQUEST shows nothing, NETWORK_IS_GEORESTRICTED shows a
                        // dialog whose button closes the activity, and any other failing status
                        // shows a dialog offering retry or quit. Each of them still falls through
                        // to the spinner removal below.
                        if (statusCode != WelleliaWebClient.ResponseStatus.OK) {
                            if (statusCode != WelleliaWebClient.ResponseStatus.NETWORK_BAD_REQUEST) {
                                if (statusCode == WelleliaWebClient.ResponseStatus.NETWORK_IS_GEORESTRICTED) {
                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        AlertDialog.Builder builder = DialogHelper.createGeoRestrictedDialog(
                                                getActivity(),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                        if (getActivity() != null) {
                                                            getActivity().finish();
                                                        }
                                                    }
                                                }
                                        );

                                        builder.show();
                                    }
                                } else {
                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        AlertDialog.Builder builder = DialogHelper.createRequestFailedDialog(
                                                getActivity(),

                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Retry starts a fresh request, with its own
                                                        // spinner, before this dialog is dismissed.
                                                        loadShows();
                                                        dialog.dismiss();
                                                    }
                                                },
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                        if (getActivity() != null) {
                                                            getActivity().finish();
                                                        }
                                                    }
                                                }
                                        );

                                        builder.show();
                                    }
                                }
                            }
                        } else {
                            CatalogueShow[] showsResponse;

                            try {
                                // Gson parses the body as a JSON array of shows; a malformed body
                                // throws and goes to the catch with the adapter untouched.
                                showsResponse = webClient.gson.fromJson(content.toString(), CatalogueShow[].class);

                                catalogueShows = new ArrayList<>(Arrays.asList(showsResponse));

                                Collections.sort(catalogueShows, new Comparator<CatalogueShow>() {
                                    @Override
                                    public int compare(CatalogueShow a, CatalogueShow b) {
                                        // Both names are lower-cased, so "bleach" sorts before
                                        // "Naruto", where a plain compareTo would put "Naruto"
                                        // first because capitals order before lower case. A show
                                        // with a null name throws here and reaches the catch
                                        // before the adapter changes.
                                        return a.getName().toLowerCase().compareTo(b.getName().toLowerCase());
                                    }
                                });

                                int k = 0;

                                // Trims the adapter to the new list's length first. removeItems
                                // takes a start and a count, and the leanback adapter removes only
                                // the items that exist past the start. Example: 5 cards and 3 new
                                // shows remove the cards at 3 and 4.
                                if (catalogueShows.size() < showsAdapter.size()) {
                                    showsAdapter.removeItems(catalogueShows.size(), showsAdapter.size());
                                }
                                for (CatalogueShow show : catalogueShows) {

                                    // A non-null card at slot k is replaced; otherwise the show is
                                    // added at k, which is then the end. Example: 2 cards and 4
                                    // shows replace indices 0 and 1, then add 2 and 3.
                                    if (showsAdapter.size() > 0 &&
                                            k <= showsAdapter.size() - 1 &&
                                            showsAdapter.get(k) != null) {
                                        showsAdapter.replace(k, show);
                                    } else {
                                        showsAdapter.add(k, show);
                                    }


                                    k++;
                                }

                                // Reports the whole range, from 0 to the adapter size, as changed.
                                showsAdapter.notifyArrayItemRangeChanged(0, showsAdapter.size());

                            } catch (Exception e) {
                                // DISABLE_CRASH_REPORTING is false, so every exception from this block is
                                // recorded. The adapter keeps whatever writes happened before the
                                // failure.
                                if (!Flags.DISABLE_CRASH_REPORTING) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }
                        }

                        // Reached on every outcome except the early return, so the spinner goes
                        // whether the load worked, failed or opened a dialog.
                        if (getFragmentManager() != null) {
                            Fragment placeHolderFragment = getFragmentManager().findFragmentByTag("progress_fragment");
                            if (placeHolderFragment != null) {
                                getFragmentManager().beginTransaction().remove(placeHolderFragment).commitAllowingStateLoss();
                            }
                        }

                        // Skipped while no fragment host is attached.
                        if (getMainFragmentAdapter().getFragmentHost() != null) {
                            getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());
                        }
                    }
                }
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read and then cleared by the first onResume.
        this.firstLoad = true;

        Bundle bundle = getArguments();

        catalogueShows = new ArrayList<>();

        showsAdapter = new ArrayObjectAdapter(new ShowPresenter(getActivity()));

        if (bundle != null) {
            // A non-empty "catalogList" argument is shown as given, unsorted and with no network
            // request; a missing or empty one falls back to loadShows.
            ArrayList<CatalogueShow> catalogueShows = bundle.getParcelableArrayList("catalogList");

            this.catalogueShows = catalogueShows;

            if (catalogueShows != null && !catalogueShows.isEmpty()) {

                // Same in-place sync as in the loadShows callback; the adapter is new and empty
                // here, so every show is added.
                if (showsAdapter != null) {

                    int k = 0;
                    if (catalogueShows.size() < showsAdapter.size()) {
                        showsAdapter.removeItems(catalogueShows.size(), showsAdapter.size());
                    }

                    for (CatalogueShow show : catalogueShows) {

                        if (showsAdapter.size() > 0 &&
                                k <= showsAdapter.size() - 1 &&
                                showsAdapter.get(k) != null) {
                            showsAdapter.replace(k, show);
                        } else {
                            showsAdapter.add(k, show);
                        }

                        k++;
                    }

                    showsAdapter.notifyArrayItemRangeChanged(0, showsAdapter.size());
                }
            } else {
                loadShows();
            }
        } else {
            loadShows();
        }

        // Runs after the load has started; the callback writes into the same adapter this binds,
        // so late results still reach the grid.
        setupGrid();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Drops a spinner left from an earlier request before any reload adds a new one.
        Fragment placeHolderFragment = getFragmentManager().findFragmentByTag("progress_fragment");
        if (placeHolderFragment != null) {
            getFragmentManager().beginTransaction().remove(placeHolderFragment).commitAllowingStateLoss();
        }

        // Only resumes after the first one reload the catalogue.
        if (firstLoad == false) {
            loadShows();
        }

        firstLoad = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getFragmentManager returns null once the fragment is no longer attached, hence the
        // check.
        if (getFragmentManager() != null) {
            Fragment placeHolderFragment = getFragmentManager().findFragmentByTag("progress_fragment");
            if (placeHolderFragment != null) {
                getFragmentManager().beginTransaction().remove(placeHolderFragment).commitAllowingStateLoss();
            }
        }

        // Tells the host, once the view exists, that this fragment's data is ready, even while a
        // request may still be running.
        if (getMainFragmentAdapter().getFragmentHost() != null) {
            getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());
        }
    }

    @Override
    public void onStop() {
        // The spinner is removed before super.onStop; commitAllowingStateLoss lets the commit go
        // through even if state has already been saved.
        Fragment placeHolderFragment = getFragmentManager().findFragmentByTag("progress_fragment");
        if (placeHolderFragment != null) {
            getFragmentManager().beginTransaction().remove(placeHolderFragment).commitAllowingStateLoss();
        }

        super.onStop();
    }

}
