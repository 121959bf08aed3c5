/*
 * Shows public collections as a six-column grid of show cards and opens a details screen when a
 * card is clicked. The list comes from the "collectionList" argument when that list is non-empty.
 * Otherwise it is fetched through the host activity's web client, parsed, sorted by show name and
 * merged into the same adapter. isFreshCreate lets later resumes refetch without fetching twice on
 * creation. A fragment tagged "progress_fragment" is added when a load starts and removed on view
 * creation, resume, stop and when the result arrives.
 */
package app.browse;

import app.subscription.ShowPresenter;
import app.dialogs.DialogHelper;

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
import com.wellelia.wakanimapp.common.models.PublicCollectionModel;
import com.wellelia.wakanimapp.test.CollectionDetailsActivity;
import com.wellelia.wakanimapp.test.WelleliaActivity;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;
import com.wellelia.wakanimapp.test.welleliaWebclient.WebClientCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class CollectionBrowseFragment extends BaseBrowseFragment {

    /**
     * Holds the CatalogueShow of each collection. The same instance is filled by onCreate,
     * attached in setupGrid and updated in place by every later load.
     */
    private ArrayObjectAdapter adapter;
    /**
     * The last list read from the arguments or the server. Each successful load replaces it.
     */
    private ArrayList<PublicCollectionModel> collections;
    /**
     * True from onCreate until the first onResume, so that first resume skips the reload that
     * onCreate has already supplied or started.
     */
    private boolean isFreshCreate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFreshCreate = true;

        Bundle b = getArguments();
        collections = new ArrayList<PublicCollectionModel>();
        adapter = new ArrayObjectAdapter(new ShowPresenter(getActivity()));

        if (b != null) {
            // May return null when the key is absent; the null check below then sends it to the
            // network path.
            collections = b.getParcelableArrayList("collectionList");
            if (collections != null && !collections.isEmpty()) {
                if (adapter != null){
                    int position = 0;
                    if (collections.size() < adapter.size()) {
                        adapter.removeItems(collections.size(), adapter.size());
                    }

                    // Unlike the network path, the bundle list keeps its given order and is not
                    // sorted. Each existing slot is replaced and any extra entries are appended.
                    for (PublicCollectionModel collection: collections) {
                        if (adapter.size() > 0 && position<= adapter.size() -1 && adapter.get(position) != null ) {
                            adapter.replace(position,collection.getShow());
                        } else {
                            adapter.add(position, collection.getShow());
                        }

                        position ++;
                    }
                    // Signals the whole range, so the grid rebinds every card.
                    adapter.notifyArrayItemRangeChanged(0,adapter.size());
                }
            } else {
                loadCollections();
            }
        } else {
            loadCollections();
        }
        // The adapter is attached even while still empty; a pending load later fills this same
        // instance.
        setupGrid();
    }

    private void setupGrid() {
        // Focused cards zoom by the medium factor, and the second argument turns the focus dimmer
        // off.
        VerticalGridPresenter gridPresenter = new VerticalGridPresenter(
                FocusHighlight.ZOOM_FACTOR_MEDIUM, false);
        gridPresenter.setNumberOfColumns(6);
        setGridPresenter(gridPresenter);

        setAdapter(adapter);

        setOnItemViewClickedListener(new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                      RowPresenter.ViewHolder rowViewHolder, Row row) {
                // Items of any other type are ignored.
                if (item instanceof CatalogueShow) {
                    CatalogueShow show = (CatalogueShow) item;
                    int currId = show.getIdShowItem();

                    // if we have a correct redirect, we use it
                    if( show.getRedirectToShowItem()!=null
                            && show.getRedirectToShowItem() != -1 ){
                        // Example: a show with id 12 and redirect 40 opens 40. A null or -1
                        // redirect keeps 12.
                        currId = show.getRedirectToShowItem();
                    }

                    // The details activity receives the id as "idShowItem" and the show name as
                    // "title".
                    Intent intent = new Intent(getActivity(),CollectionDetailsActivity.class);
                    intent.putExtra("idShowItem", currId);
                    intent.putExtra("title", show.getName());
                    Activity activity = getActivity();
                    activity.startActivity(intent);
                    // Must come right after startActivity so that it applies to that transition.
                    activity.overridePendingTransition(R.anim.left_in, R.anim.stay);
                }
            }
        });
    }

    @Override
    public void onViewCreated(View v, Bundle savestate){
        super.onViewCreated(v, savestate);

        // A progress fragment from an earlier load may still be attached. commitAllowingStateLoss
        // lets the removal go through even after state has been saved.
        if (getFragmentManager() != null) {
            Fragment f = getFragmentManager().findFragmentByTag("progress_fragment");
            if (f != null) {
                getFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
            }
        }
        // Tells the hosting browse fragment that this main fragment's content is ready.
        if (getMainFragmentAdapter().getFragmentHost() != null) {
            getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        Fragment f = getFragmentManager().findFragmentByTag("progress_fragment");
        if (f != null) {
            getFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
        }

        // Example: coming back from the details activity calls onResume with the flag false, so
        // the grid is fetched again.
        if (!isFreshCreate) {
            loadCollections();
        }
        isFreshCreate = false;
    }

    @Override
    public void onStop(){
        Fragment f = getFragmentManager().findFragmentByTag("progress_fragment");
        if (f != null) {
            getFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
        }

        super.onStop();
    }

    /**
     * Puts a progress fragment into Leanback's browse_dummy container, then requests collections
     * asynchronously. The result is only handled while the activity exists and is not finishing.
     */
    protected void loadCollections(){
        ProgressFragment frag = new ProgressFragment();
        // The tag is how every later removal finds this fragment.
        getFragmentManager().beginTransaction().add(androidx.leanback.R.id.browse_dummy, frag, "progress_fragment").commitAllowingStateLoss();
        // The host activity must be a WelleliaActivity, because the web client is taken from it.
        WelleliaActivity parentActivity = (WelleliaActivity)getActivity();

        parentActivity.webClient.getCollections(new WebClientCallback() {
            @Override
            public void onResult(WelleliaWebClient.ResponseStatus status, String message, String body) {
                // When this check fails, nothing runs, including the progress removal and
                // notifyDataReady below.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    if (status == WelleliaWebClient.ResponseStatus.OK) {
                        try {
                            // The body is parsed as a JSON array of collections with the web
                            // client's Gson instance.
                            PublicCollectionModel[] publicCollectionsArray = ((WelleliaActivity)getActivity()).webClient.gson.fromJson(body.toString(), PublicCollectionModel[].class);

                            collections = new ArrayList<PublicCollectionModel>(Arrays.asList(publicCollectionsArray));

                            // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha"
                            // because uppercase code points are lower.
                            Collections.sort(collections, new Comparator<PublicCollectionModel>() {
                                @Override
                                public int compare(PublicCollectionModel p1, PublicCollectionModel p2) {
                                    return p1.getShow().getName().compareTo(p2.getShow().getName());
                                }
                            });

                            // Trims stale entries from the end. With 10 cards shown and 7 fetched,
                            // positions 7 to 9 are removed, because removeItems caps the count at
                            // the items remaining.
                            if (collections.size() < adapter.size()) {
                                adapter.removeItems(collections.size(), adapter.size());
                            }
                            int position = 0;
                            // Example: with 7 cards shown and 10 fetched, positions 0 to 6 are
                            // replaced and 7 to 9 are appended.
                            for (PublicCollectionModel collection: collections) {
                                if (adapter.size() > 0 && position<= adapter.size() -1 && adapter.get(position) != null ) {
                                    adapter.replace(position,collection.getShow());
                                } else {
                                    adapter.add(position, collection.getShow());
                                }

                                position ++;
                            }

                            adapter.notifyArrayItemRangeChanged(0,adapter.size());
                        } catch (Exception e) {
                            if (!Flags.DISABLE_CRASH_REPORTING) FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    } else if (status == WelleliaWebClient.ResponseStatus.NETWORK_IS_GEORESTRICTED) {
                        if (getActivity() != null && !getActivity().isFinishing()) {

                            AlertDialog.Builder builder = DialogHelper.createGeoRestrictedDialog(getActivity(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    if (getActivity() != null) {
                                        getActivity().finish();
                                    }
                                }
                            });
                            builder.show();
                        }
                    } else if (status != WelleliaWebClient.ResponseStatus.NETWORK_BAD_REQUEST) {

                        if (getActivity() != null && !getActivity().isFinishing()) {
                            AlertDialog.Builder builder = DialogHelper.createRequestFailedDialog(getActivity(),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Retry starts a new load, which adds a new progress
                                            // fragment; the old one is still removed below.
                                            loadCollections();
                                            dialog.dismiss();
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            getActivity().finish();
                                        }
                                    });
                            builder.show();
                        }
                    }
                    // Runs after every outcome within the guard, so the progress indicator clears
                    // even on errors.
                    if (getFragmentManager() != null) {
                        Fragment f = getFragmentManager().findFragmentByTag("progress_fragment");
                        if (f != null) {
                            getFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
                        }
                    }
                    if (getMainFragmentAdapter().getFragmentHost() != null) {
                        getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());
                    }
                }
            }
        });
    }
}
