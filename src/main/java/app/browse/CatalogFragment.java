/*
 * Shows catalogue genres as a four-column leanback grid and opens a list of that genre's shows
 * when a genre is picked. onCreate takes genres, shows and collections from the fragment arguments
 * and calls loadCatalog when they are missing. loadCatalog fetches the catalogue, sorts the shows,
 * derives the genre list with per-genre show counts, and then refreshGrid copies the genres into
 * the adapter in place. A progress fragment tagged "progress_fragment" is added before each
 * request and removed when the response arrives, when the view is created and on resume.
 * skipNextLoad makes onResume reload on every resume except the first one after onCreate.
 */
package app.browse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.leanback.R;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;

import app.dialogs.DialogHelper;
import app.subscription.GenrePresenter;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.wellelia.wakanimapp.common.models.CatalogueShow;
import com.wellelia.wakanimapp.common.models.PublicCollectionModel;
import com.wellelia.wakanimapp.common.models.PublicGenre;
import com.wellelia.wakanimapp.test.CatalogGenreActivity;
import com.wellelia.wakanimapp.test.WelleliaActivity;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;
import com.wellelia.wakanimapp.test.welleliaWebclient.WebClientCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class CatalogFragment extends BaseBrowseFragment {
    /**
     * Created once in onCreate with a GenrePresenter and never swapped, so refreshGrid updates its
     * contents in place.
     */
    private ArrayObjectAdapter adapter;
    /**
     * Genres shown in the grid; each one's quantity holds how many loaded shows list it. Replaced
     * by each successful load and may be null when the arguments bundle lacks "genreList".
     */
    private ArrayList<PublicGenre> genres;
    private ArrayList<CatalogueShow> shows;
    // Set in onCreate so the first onResume does not load again
    private boolean skipNextLoad;
    /**
     * Fallback source for genre clicks, used only when shows is null or empty.
     */
    private ArrayList<PublicCollectionModel> collections;
    /**
     * Reused list: cleared on each genre click, filled with the matching shows, then handed to the
     * genre screen as an intent extra.
     */
    private ArrayList<CatalogueShow> filteredShows;

    /**
     * Adds the progress overlay and requests the catalogue asynchronously. Everything after that
     * runs in the callback, which does nothing once the activity is gone or finishing.
     */
    private void loadCatalog() {
        ProgressFragment progressFrg = new ProgressFragment();
        getFragmentManager().beginTransaction().add(R.id.browse_dummy, progressFrg, "progress_fragment").commitAllowingStateLoss();
        ((WelleliaActivity) getActivity()).webClient.getCatalogue(new WebClientCallback() {
            @Override
            public void onResult(WelleliaWebClient.ResponseStatus status, String message, String body) {
                if (CatalogFragment.this.getActivity() != null && !CatalogFragment.this.getActivity().isFinishing()) {
                    if (status == WelleliaWebClient.ResponseStatus.OK) {
                        try {
                            // The body is parsed as a JSON array of CatalogueShow with the
                            // client's Gson instance. Any exception in this block is only
                            // recorded, and the grid is still refreshed below with whatever shows
                            // and genres hold at that point.
                            CatalogueShow[] catalogueShows = ((WelleliaActivity) CatalogFragment.this.getActivity()).webClient.gson
                                    .fromJson(body.toString(), CatalogueShow[].class);
                            CatalogFragment.this.shows = new ArrayList<>(Arrays.asList(catalogueShows));
                            // The sort ignores case, so "bleach" sorts before "Naruto".
                            Collections.sort(CatalogFragment.this.shows, new Comparator<CatalogueShow>() {
                                @Override
                                public int compare(CatalogueShow o1, CatalogueShow o2) {
                                    return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
                                }
                            });
                            // The first genre object seen for each lower-cased name is kept with
                            // its quantity reset to 1, and later matches add 1 to that object. For
                            // example, show A with [Action, Drama] and show B with [action] give
                            // Action 2 and Drama 1. The kept object is the instance inside show A,
                            // so its id and spelling are the ones shown.
                            CatalogFragment.this.genres = new ArrayList();
                            ArrayList<String> onlygenres = new ArrayList();
                            for (CatalogueShow show : CatalogFragment.this.shows) {
                                for (PublicGenre genre : show.getGenres()) {
                                    if (!onlygenres.contains(genre.getName().toLowerCase())) {
                                        onlygenres.add(genre.getName().toLowerCase());
                                        genre.setQuantity(1);
                                        CatalogFragment.this.genres.add(genre);
                                    } else {
                                        // onlygenres holds the lower-cased names in the same order
                                        // as genres, so this scan reaches the entry added earlier
                                        // and stops at the first match.
                                        Iterator it = CatalogFragment.this.genres.iterator();
                                        while (it.hasNext()) {
                                            PublicGenre s = (PublicGenre) it.next();
                                            if (s.getName().equalsIgnoreCase(genre.getName())) {
                                                s.setQuantity(s.getQuantity() + 1);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            // Sorted after counting so the grid lists genres alphabetically,
                            // ignoring case, the same way as the shows.
                            Collections.sort(CatalogFragment.this.genres, new Comparator<PublicGenre>() {
                                @Override
                                public int compare(PublicGenre o1, PublicGenre o2) {
                                    return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
                                }
                            });
                        } catch (Exception e) {
                            // A parse failure is reported only when crash reporting is enabled,
                            // and no dialog is shown for it.
                            if (!Flags.DISABLE_CRASH_REPORTING) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    } else if (status != WelleliaWebClient.ResponseStatus.NETWORK_BAD_REQUEST) {
                        AlertDialog.Builder networkDialog;
                        // A geo-restricted response offers only one action, which dismisses the
                        // dialog and finishes the host activity.
                        if (status == WelleliaWebClient.ResponseStatus.NETWORK_IS_GEORESTRICTED) {
                            if (!(CatalogFragment.this.getActivity() == null || CatalogFragment.this.getActivity().isFinishing())) {
                                networkDialog = DialogHelper.createGeoRestrictedDialog(CatalogFragment.this.getActivity(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        if (CatalogFragment.this.getActivity() != null) {
                                            CatalogFragment.this.getActivity().finish();
                                        }
                                    }
                                });
                                networkDialog.show();
                            }
                        } else if (!(CatalogFragment.this.getActivity() == null || CatalogFragment.this.getActivity().isFinishing())) {
                            // For other failures, the first listener retries by calling
                            // loadCatalog again, which adds a fresh progress fragment. The second
                            // listener dismisses the dialog and finishes the activity.
                            networkDialog = DialogHelper.createRequestFailedDialog(CatalogFragment.this.getActivity(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    CatalogFragment.this.loadCatalog();
                                    dialog.dismiss();
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (CatalogFragment.this.getActivity() != null) {
                                        CatalogFragment.this.getActivity().finish();
                                    }
                                }
                            });
                            networkDialog.show();
                        }
                    }
                    // The progress overlay is removed on every outcome, including failures and
                    // parse errors.
                    if (CatalogFragment.this.getFragmentManager() != null) {
                        Fragment progress = CatalogFragment.this.getFragmentManager().findFragmentByTag("progress_fragment");
                        if (progress != null) {
                            CatalogFragment.this.getFragmentManager().beginTransaction().remove(progress).commitAllowingStateLoss();
                        }
                    }
                    // Runs even after an error, so the grid keeps showing the current genres. The
                    // host is then told this fragment's data is ready.
                    CatalogFragment.this.refreshGrid();
                    if (CatalogFragment.this.getMainFragmentAdapter().getFragmentHost() != null) {
                        CatalogFragment.this.getMainFragmentAdapter().getFragmentHost().notifyDataReady(CatalogFragment.this.getMainFragmentAdapter());
                    }
                }
            }
        });
    }

    /**
     * Builds the grid presenter and installs the adapter created in onCreate, so it must run after
     * that adapter exists. Then wires the click listener and fills the grid from any genres
     * already present.
     */
    private void setupGrid() {
        VerticalGridPresenter presenter = new VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_MEDIUM, false);
        presenter.setNumberOfColumns(4);
        setGridPresenter(presenter);
        setAdapter(this.adapter);
        setOnItemViewClickedListener(new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
                // Only genre items react. Shows are matched by genre id, not by name. For example,
                // picking a genre with id 7 collects every show that has any genre with id 7, and
                // the break adds each show at most once.
                if (item instanceof PublicGenre) {
                    PublicGenre dataGen = (PublicGenre) item;
                    CatalogFragment.this.filteredShows.clear();
                    Iterator it;
                    CatalogueShow s;
                    PublicGenre genre;
                    // When no shows are loaded, for example when only collections came in the
                    // arguments, each collection's show is filtered instead.
                    if (CatalogFragment.this.shows == null || CatalogFragment.this.shows.isEmpty()) {
                        it = CatalogFragment.this.collections.iterator();
                        while (it.hasNext()) {
                            PublicCollectionModel model = (PublicCollectionModel) it.next();
                            for (PublicGenre genre1 : model.getShow().getGenres()) {
                                if (genre1.getId() == dataGen.getId()) {
                                    CatalogFragment.this.filteredShows.add(model.getShow());
                                    break;
                                }
                            }
                        }
                    } else {
                        it = CatalogFragment.this.shows.iterator();
                        while (it.hasNext()) {
                            s = (CatalogueShow) it.next();
                            Iterator it2 = s.getGenres().iterator();
                            while (it2.hasNext()) {
                                genre = (PublicGenre) it2.next();
                                if (genre.getId() == dataGen.getId()) {
                                    CatalogFragment.this.filteredShows.add(s);
                                    break;
                                }
                            }
                        }
                    }
                    // Opens CatalogGenreActivity with the filtered list, the genre name and its
                    // id. The new screen slides in with left_in while the current one stays.
                    Intent genreIntent = new Intent(CatalogFragment.this.getActivity(), CatalogGenreActivity.class);
                    genreIntent.putParcelableArrayListExtra("catalogListByGenre", CatalogFragment.this.filteredShows);
                    genreIntent.putExtra("genreName", dataGen.getName());
                    genreIntent.putExtra("genreId", dataGen.getId());
                    Activity parentActivity = CatalogFragment.this.getActivity();
                    parentActivity.startActivity(genreIntent);
                    parentActivity.overridePendingTransition(com.wellelia.androidtv.R.anim.left_in,
                            com.wellelia.androidtv.R.anim.stay);
                }
            }
        });
        // Shows genres passed in the arguments at once; when a load is pending, the grid stays
        // empty until its callback refreshes it.
        refreshGrid();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lists start empty so they are non-null without arguments. When arguments exist, each
        // list is replaced by its bundle value, which may be null.
        this.skipNextLoad = true;
        Bundle args = getArguments();
        this.genres = new ArrayList();
        this.shows = new ArrayList();
        this.collections = new ArrayList();
        this.filteredShows = new ArrayList();
        this.adapter = new ArrayObjectAdapter(new GenrePresenter(getActivity()));
        if (args != null) {
            this.genres = args.getParcelableArrayList("genreList");
            this.shows = args.getParcelableArrayList("catalogList");
            this.collections = args.getParcelableArrayList("collectionList");
            // With neither shows nor collections, the method loads, builds the grid and returns;
            // the return avoids a second setupGrid call. With shows present but no genres, it
            // loads and still builds the grid from the empty list. For example, args with 3 shows
            // and an empty genreList trigger a load, while args with both lists fill the grid
            // straight away.
            if ((this.shows == null || this.shows.isEmpty()) && (this.collections == null || this.collections.isEmpty())) {
                loadCatalog();
                setupGrid();
                return;
            } else if (this.genres.isEmpty()) {
                loadCatalog();
            }
        } else {
            loadCatalog();
        }
        setupGrid();
    }

    @Override
    public void onResume() {
        // Removes any progress overlay left from an earlier request before a new load adds its
        // own.
        super.onResume();
        Fragment progress = getFragmentManager().findFragmentByTag("progress_fragment");
        if (progress != null) {
            getFragmentManager().beginTransaction().remove(progress).commitAllowingStateLoss();
        }
        if (!this.skipNextLoad) {
            loadCatalog();
        }
        this.skipNextLoad = false;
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

    /**
     * Syncs the adapter to genres without replacing it: it drops surplus tail items, replaces
     * existing positions and appends new ones. For example, 5 items and 3 genres keeps and
     * replaces positions 0 to 2 and drops 3 and 4. With 4 items and 6 genres, it replaces 0 to 3
     * and adds 4 and 5.
     */
    protected void refreshGrid() {
        if (this.genres != null) {
            if (this.genres.size() < this.adapter.size()) {
                this.adapter.removeItems(this.genres.size(), this.adapter.size());
            }
            int index = 0;
            for (PublicGenre genre : this.genres) {
                if (this.adapter.size() <= 0 || index > this.adapter.size() - 1 || this.adapter.get(index) == null) {
                    this.adapter.add(genre);
                } else {
                    this.adapter.replace(index, genre);
                }
                index++;
            }
        }
        // Notifies the whole range even when genres is null, so the grid redraws its current
        // contents.
        this.adapter.notifyArrayItemRangeChanged(0, this.adapter.size());
    }
}
