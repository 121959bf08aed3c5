/*
 * Leanback search screen that filters a downloaded show catalogue by what the user types or says.
 * Query text arrives through onQueryTextChange, onQueryTextSubmit or, when Flags.AMAZON_BUILD is
 * set, a watcher on the edit text. Each path waits 300 ms on queryHandler and then calls setQuery,
 * which stores query and runs applyQuery. applyQuery filters allShows and rewrites row 0 of
 * resultsAdapter, whose show list is the shared searchResultsAdapter. onResume calls refreshShows,
 * which makes sure a local user exists before loadShows downloads and sorts the catalogue and
 * reapplies the current query.
 */
package com.wellelia.wakanimapp.test;

import app.subscription.CustomListRow;
import app.subscription.SectionData;
import app.subscription.ShowPresenter;
import app.browse.Flags;
import app.dialogs.Analytics;
import app.dialogs.DialogHelper;
import app.database.WelleliaDatabaseHelper;
import com.wellelia.wakanimapp.test.welleliaWebclient.WebClientCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient.ResponseStatus;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SearchEditText;
import androidx.leanback.widget.SpeechOrbView;
import androidx.leanback.widget.SpeechRecognitionCallback;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.wellelia.androidtv.R;
import com.wellelia.wakanimapp.common.models.CatalogueShow;
import com.wellelia.wakanimapp.common.models.User;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class SearchFragment extends androidx.leanback.app.SearchFragment implements androidx.leanback.app.SearchFragment.SearchResultProvider {

    /**
     * Request code that marks results coming back from the external speech recognizer in
     * onActivityResult.
     */
    private static final int REQUEST_SPEECH = 0x10;
    /**
     * Top-level row list handed to leanback through getResultsAdapter; row 0 is the only row this
     * class writes, first as a placeholder and then as the results row.
     */
    private ArrayObjectAdapter resultsAdapter;
    /**
     * Show list shared by every results row this class builds, so updateRow, createResultRow and
     * the empty-result branch all edit the same items, and hasResults reads its size.
     */
    private ArrayObjectAdapter searchResultsAdapter;
    /**
     * Current search text, or null after setQuery receives an empty string; applyQuery does
     * nothing while it is null or empty.
     */
    private String query;
    private final Handler searchHandler = new Handler();
    private SearchEditText searchEditText;
    /**
     * Full catalogue sorted by name in loadShows; null until the first successful download, so
     * every search finds nothing before then.
     */
    private ArrayList<CatalogueShow> allShows;
    private WelleliaWebClient webClient;
    private WelleliaDatabaseHelper userStore;
    /**
     * Set when the speech recognizer returns so the following onResume skips reloading the
     * catalogue, then cleared there.
     */
    private boolean returnedFromSpeech = false;
    private User currentUser = null;
    private View rootView;
    /**
     * Debounce handler: every text path clears its pending callbacks before posting a new one.
     */
    private final Handler queryHandler = new Handler();

    /**
     * Rewrites the row's adapter in place so it holds exactly shows, in order: extra trailing
     * items are removed first, then each index is replaced or appended. With 5 items and 3 shows,
     * items 3 and 4 are dropped and indexes 0 to 2 replaced; with 2 items and 4 shows, indexes 0
     * and 1 are replaced and 2 and 3 added.
     */
    private void updateRow(CustomListRow row, ArrayList<CatalogueShow> shows) {

        ArrayObjectAdapter adapter = (ArrayObjectAdapter) row.getAdapter();
        if (shows.size() < adapter.size()) {
            adapter.removeItems(shows.size(), adapter.size());
        }

        int i = 0;
        for (CatalogueShow show : shows) {
            if (adapter.size() > 0 && i <= adapter.size() - 1 && adapter.get(i) != null) {
                adapter.replace(i, show);
            } else {
                adapter.add(i, show);
            }
            i++;
        }

        // One change notice over the whole list once all edits are done.
        adapter.notifyArrayItemRangeChanged(0, adapter.size());

    }

    /**
     * Same in-place rewrite as updateRow, but always on searchResultsAdapter, then wraps that
     * adapter in a new CustomListRow titled with the section title. The returned row and any
     * earlier results row therefore share the same items.
     */
    private Row createResultRow(SectionData section) {
        ArrayList<CatalogueShow> shows = section.getItems();

        if (shows.size() < searchResultsAdapter.size()) {
            searchResultsAdapter.removeItems(shows.size(), searchResultsAdapter.size());
        }

        int i = 0;
        for (CatalogueShow show : shows) {
            if (searchResultsAdapter.size() > 0 && i <= searchResultsAdapter.size() - 1 && searchResultsAdapter.get(i) != null) {
                searchResultsAdapter.replace(i, show);
            } else {
                searchResultsAdapter.add(i, show);
            }
            i++;
        }

        searchResultsAdapter.notifyArrayItemRangeChanged(0, searchResultsAdapter.size());

        HeaderItem header = new HeaderItem(section.getTitle());
        return new CustomListRow(header, searchResultsAdapter, section);
    }

    /**
     * Filters allShows and publishes the outcome as row 0 of resultsAdapter; a null or empty query
     * leaves the rows as they are and logs nothing.
     */
    private void applyQuery() {
        if (query != null && query.length() > 0) {
            ArrayList<CatalogueShow> results = new ArrayList<>();
            if (query != null && query.length() > 0) {
                if (allShows != null && allShows.size() > 0) {
                    for (CatalogueShow show : allShows) {
                        // Case-insensitive substring test against both the display name and the
                        // original name, so a query of "sky" matches a show named "Blue Sky".
                        // Matches keep the catalogue's sorted order.
                        if (show.getName().toLowerCase().contains(query.toString().toLowerCase()) ||
                                show.getOriginalName().toLowerCase().contains(query.toString().toLowerCase())) {
                            results.add(show);
                        }
                    }
                }
            }

            // With no matches, row 0 becomes a plain ListRow carrying the empty-result header over
            // the emptied shared adapter. The query is non-empty at this point, so that is the
            // text used.
            if (results.isEmpty()) {
                searchResultsAdapter.clear();

                int headerText = R.string.search_result_start_text;
                if (query != null && query.length() > 0) {
                    headerText = R.string.search_result_empty_text;
                }

                HeaderItem header = new HeaderItem(getActivity().getResources().getString(headerText));

                // Replaces the placeholder or the previous results row when one exists; otherwise
                // the row is added.
                if (resultsAdapter.size() > 0) {
                    resultsAdapter.replace(0, new ListRow(header, searchResultsAdapter));
                } else {
                    resultsAdapter.add(new ListRow(header, searchResultsAdapter));
                }
                resultsAdapter.notifyArrayItemRangeChanged(0, 1);

            } else {
                // If row 0 is already a CustomListRow, it comes from an earlier search, and its
                // adapter (the shared searchResultsAdapter) is rewritten in place. A plain
                // ListRow, either the onCreate placeholder or the empty-result row, is swapped for
                // a new results row.
                if (resultsAdapter.size() > 0) {
                    if (CustomListRow.class.isInstance(resultsAdapter.get(0))) {
                        updateRow((CustomListRow) resultsAdapter.get(0), results);
                    } else {
                        resultsAdapter.replace(0, createResultRow(new SectionData(getActivity().getResources().getString(R.string.search_results), results)));
                    }
                } else {
                    resultsAdapter.add(createResultRow(new SectionData(getActivity().getResources().getString(R.string.search_results), results)));
                    resultsAdapter.notifyArrayItemRangeChanged(0, 1);
                }
            }

            // Logged for every applied non-empty query, including reruns after the catalogue
            // reloads.
            Analytics.logSearch(query);
        }

    }

    /**
     * Downloads the catalogue and acts on the response only while the activity is alive and not
     * finishing.
     */
    private void loadShows(final boolean isDeepSearch) {

        webClient.getCatalogue(new WebClientCallback() {
            @Override
            public void onResult(ResponseStatus status, String message, String response) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    if (status == ResponseStatus.OK) {
                        try {
                            // The response is a JSON array of shows parsed with the client's Gson.
                            // Failures here are sent to Crashlytics instead of crashing, and a
                            // failed parse leaves the previous allShows in place.
                            CatalogueShow[] catalogueArray = webClient.gson.fromJson(response.toString(), CatalogueShow[].class);
                            allShows = new ArrayList<>(Arrays.asList(catalogueArray));

                            // Sorts by lower-cased name so results list alphabetically regardless
                            // of case.
                            Collections.sort(allShows, new Comparator<CatalogueShow>() {
                                public int compare(CatalogueShow obj1, CatalogueShow obj2) {
                                    return obj1.getName().toLowerCase().compareTo(obj2.getName().toLowerCase());
                                }
                            });

                            // Reruns the current query against the fresh catalogue, so a query
                            // typed before the download finished gets its results here.
                            applyQuery();

                        } catch (Exception ex) {
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                    } else if (status != ResponseStatus.NETWORK_BAD_REQUEST) {
                        {

                            // A bad-request status shows nothing. On geo-restriction the dialog
                            // only offers leaving, which finishes the activity. For other errors
                            // it offers a retry through refreshShows or leaving.
                            AlertDialog.Builder builder = null;
                            if (status == ResponseStatus.NETWORK_IS_GEORESTRICTED) {
                                builder = DialogHelper.createGeoRestrictedDialog(getActivity(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        if (getActivity() != null) {
                                            getActivity().finish();
                                        }
                                    }
                                });

                            } else {

                                builder = DialogHelper.createRequestFailedDialog(getActivity(),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // Retry goes back through refreshShows, so the user
                                                // check runs again before the next download.
                                                refreshShows();
                                                dialog.dismiss();
                                            }
                                        },
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.dismiss();
                                                if (getActivity() != null) {
                                                    getActivity().finish();
                                                }
                                            }
                                        });
                            }
                            builder.show();
                        }
                    }
                }
            }
        });

    }

    /**
     * Leanback reads the search rows from here; resultsAdapter is created in onCreate, so this
     * returns null before that.
     */
    @Override
    public ObjectAdapter getResultsAdapter() {
        return resultsAdapter;
    }

    /**
     * Moves focus to the leanback search bar; getView() is used directly, so the view must already
     * exist.
     */
    public void focusSearchBar() {
        View view = getView().findViewById(com.wellelia.androidtv.R.id.lb_search_bar);
        view.requestFocus();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only speech-recognizer results are handled; other request codes are ignored.
        if (requestCode == REQUEST_SPEECH) {
            returnedFromSpeech = true;

            switch (resultCode) {
                case Activity.RESULT_OK:
                    if (data != null) {
                        // setSearchQuery with submit set to true takes the recognized text from
                        // the intent and submits it, which reaches onQueryTextSubmit.
                        setSearchQuery(data, true);
                    }
                    break;
                default:
                    // When recognition is cancelled or fails and nothing is listed, focus goes to
                    // the speech orb so the user can try again.
                    boolean hasResults = hasResults();
                    if (!hasResults) {
                        View searchBar = getView().findViewById(com.wellelia.androidtv.R.id.lb_search_bar_speech_orb);
                        searchBar.requestFocus();
                    }
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.app_name));
        webClient = new WelleliaWebClient(getActivity());
        userStore = WelleliaDatabaseHelper.getInstance(getActivity());

        // Tints the logo badge with the secondary color; SRC_IN keeps the logo's shape and
        // replaces its color.
        Drawable drawable = ContextCompat.getDrawable(getActivity(), com.wellelia.androidtv.R.drawable.ic_symbol_logo);
        drawable.setColorFilter(ContextCompat.getColor(getActivity(), com.wellelia.androidtv.R.color.colorSecondary), PorterDuff.Mode.SRC_IN);

        setBadgeDrawable(drawable);

        // Rows use the standard ListRowPresenter, while the show cards inside them use
        // ShowPresenter.
        resultsAdapter = new ArrayObjectAdapter(new ListRowPresenter());

        searchResultsAdapter = new ArrayObjectAdapter(new ShowPresenter(getActivity()));
        getResultsAdapter();

        // Placeholder row with its own empty adapter and the start-text header, shown until the
        // first query runs. Because it is a plain ListRow, applyQuery later replaces it instead of
        // updating it.
        ArrayObjectAdapter empty = new ArrayObjectAdapter();
        HeaderItem emptyHeader = new HeaderItem(getActivity().getResources().getString(R.string.search_result_start_text));
        resultsAdapter.add(new ListRow(emptyHeader, empty));

        // Registers this fragment as the provider, so leanback calls getResultsAdapter and the two
        // onQueryText methods.
        setSearchResultProvider(this);

        setOnItemViewClickedListener(new ResultClickListener());

        SpeechRecognitionCallback callback;

        // A custom callback is set only when RECORD_AUDIO is not granted: it launches the system
        // recognizer intent for a result, except under Flags.AMAZON_BUILD, where it does nothing.
        // With the permission granted, Flags.AMAZON_BUILD gets a no-op callback, and other builds
        // return without setting one.
        if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
            callback = new SpeechRecognitionCallback() {
                @Override
                public void recognizeSpeech() {
                    try {
                        if (!Flags.AMAZON_BUILD){
                            startActivityForResult(getRecognizerIntent(), REQUEST_SPEECH);
                        }
                    } catch (ActivityNotFoundException e) {
                        // On a device with no recognizer activity, the failure is only logged.
                        Log.e(SearchFragment.class.getSimpleName(), "Cannot find activity for speech recognizer", e);
                    }
                }
            };
        } else {
            if (Flags.AMAZON_BUILD){
                callback = new SpeechRecognitionCallback() {
                    @Override
                    public void recognizeSpeech() {
                    }
                };
            }else{
                return;
            }
        }
        setSpeechRecognitionCallback(callback);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps leanback's own layout and finds its search bar parts by leanback ids; the frame,
        // bar and orb lookups are null-checked, so a missing view just skips those changes.
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        FrameLayout searchFrame = rootView.findViewById(com.wellelia.androidtv.R.id.lb_search_frame);

        if (searchFrame != null) {
            RelativeLayout searchBar = searchFrame.findViewById(com.wellelia.androidtv.R.id.lb_search_bar);

            if (searchBar != null) {
                SpeechOrbView speechOrbView = searchBar.findViewById(com.wellelia.androidtv.R.id.lb_search_bar_speech_orb);
                // Hides the microphone orb under Flags.AMAZON_BUILD.
                if (Flags.AMAZON_BUILD && speechOrbView != null) {
                    speechOrbView.setVisibility(View.GONE);
                }

                // When Flags.AMAZON_BUILD is set, typed text goes through the same debounced
                // path as onQueryTextChange.
                if (Flags.AMAZON_BUILD){
                    searchEditText = searchBar.findViewById(com.wellelia.androidtv.R.id.lb_search_text_editor);
                    searchEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(final CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(final CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(final Editable s) {

                            // Copies the text now, because the Editable can change before the
                            // delayed run.
                            final String text = s.toString();

                            // Cancels any pending query so that only the last edit within 300 ms
                            // is applied.
                            queryHandler.removeCallbacksAndMessages(null);
                            queryHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        setQuery(text);
                                    }
                                }
                            }, 300);
                        }
                    });
                }
            }
        }

        return rootView;
    }

    @Override
    public void onPause() {
        if (searchHandler != null) {
            searchHandler.removeCallbacksAndMessages(null);
        }
        super.onPause();
    }

    @Override
    public boolean onQueryTextChange(final String newQuery) {
        // Each change cancels the pending run and schedules a new one 300 ms later, so typing
        // "abc" quickly applies only "abc". The activity check drops runs that fire after the
        // screen starts closing. Returning true reports the change as handled.
        queryHandler.removeCallbacksAndMessages(null);
        queryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    setQuery(newQuery);
                }
            }
        }, 300);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(final String query) {
        // Submits use the same 300 ms debounce as typing, so a submit right after typing replaces
        // the pending change.
        queryHandler.removeCallbacksAndMessages(null);
        queryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    setQuery(query);
                }
            }
        }, 300);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the user and catalogue on every resume except the one right after the speech
        // recognizer, whose result already set the query.
        if (!returnedFromSpeech) {
            refreshShows();
        }

        returnedFromSpeech = false;

        if (searchEditText != null) {
            // Puts the stored query back into the edit text, which is only found under
            // Flags.AMAZON_BUILD. Setting the text also fires its watcher, which schedules the
            // same query again.
            searchEditText.setText(query);
        }

    }

    @Override
    public void onStop() {
        if (searchHandler != null) {
            // Drops pending debounced queries when the fragment stops.
            queryHandler.removeCallbacksAndMessages(null);
        }
        super.onStop();
    }

    /**
     * True when the shared show list holds any item; the empty-result branch clears that list, so
     * this turns false after a search with no matches.
     */
    public boolean hasResults() {
        return searchResultsAdapter.size() > 0;
    }

    /**
     * Reload entry used by onResume and by the retry button.
     */
    protected void refreshShows() {
        ensureUserThenLoad(false);
    }

    /**
     * Looks up the locally stored user for the client's user id; if there is none, it fetches the
     * user first and reads the store again. A locked user gets the logout dialog instead of a
     * catalogue load. A failed fetch, or a user still missing after it, loads nothing.
     */
    protected void ensureUserThenLoad(final boolean isDeepSearch) {
        currentUser = userStore.getUserById(webClient.getUserId());

        if (currentUser == null) {
            webClient.fetchUser(new WebClientCallback() {
                @Override
                public void onResult(ResponseStatus status, String message, String jsonResponse) {
                    if (status == ResponseStatus.OK) {
                        currentUser = userStore.getUserById(webClient.getUserId());

                        if (currentUser != null) {
                            if (currentUser.isLocked()) {
                                webClient.showLogoutDialog(getActivity());
                            } else {
                                loadShows(isDeepSearch);
                            }
                        }
                    }
                }
            });
        } else {
            loadShows(isDeepSearch);
        }
    }

    /**
     * Opens the details screen for a clicked show; clicks on anything that is not a CatalogueShow
     * are ignored.
     */
    private final class ResultClickListener implements OnItemViewClickedListener {

        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {

            if (CatalogueShow.class.isInstance(item)) {
                CatalogueShow selectedShow = (CatalogueShow) item;

                int contentId = selectedShow.getIdShowItem();

                // A redirect id that is set and not -1 replaces the show's own id, so the details
                // screen opens the target show item.
                if (selectedShow.getRedirectToShowItem() != null && selectedShow.getRedirectToShowItem() != -1) {
                    contentId = selectedShow.getRedirectToShowItem();
                }

                Intent intent = new Intent(getActivity(), DetailsActivity.class);
                intent.putExtra("idShowItem", contentId);
                intent.putExtra("title", selectedShow.getName());
                Activity activity = getActivity();
                activity.startActivity(intent);
                // Slides the details screen in from the left while this one stays in place.
                activity.overridePendingTransition(R.anim.left_in, R.anim.stay);
            }

        }
    }

    /**
     * Stores the new text and reruns the filter. query becomes null only for an empty string;
     * whitespace such as "  " is kept and searched as it is.
     */
    private void setQuery(String newQuery) {
        if (newQuery.trim().length() <= 0 && (TextUtils.isEmpty(newQuery) || newQuery.equals("nil"))) {
            query = null;
        } else {
            query = newQuery;
        }

        applyQuery();
    }

    /**
     * Asks the package manager whether this app's package holds the given permission; this needs
     * an attached activity.
     */
    private boolean hasPermission(final String permission) {
        final Context context = getActivity();
        return PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(
                permission, context.getPackageName());
    }


}
