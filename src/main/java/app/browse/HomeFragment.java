/*
 * Builds and refreshes the leanback home screen: a column of rows made of up to five fixed home
 * sections, followed by curated playlist rows, with an optional one-time banner row placed above
 * them. updateHomeRows keeps sectionCount in step with the section rows actually present, and
 * updateCuratedPlaylists uses it to find where playlist rows start, so sections must be rendered
 * before playlists. Data arrives either from the web client's static caches in onCreate or through
 * HomeDataCallback and PlaylistFetchCallback; fetchData shows a "progress_fragment" overlay that
 * those callbacks remove. Item clicks open show details, start playback or offer a subscription
 * dialog.
 */
package app.browse;

import app.dialogs.Analytics;
import app.dialogs.DialogHelper;
import app.home.HomeDataLoader;
import app.subscription.BannerPresenter;
import app.subscription.CustomListRow;
import app.subscription.EpisodePresenter;
import app.subscription.RegistrationUtils;
import app.subscription.SectionData;
import app.subscription.ShowPresenter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.wellelia.androidtv.R;
import com.wellelia.wakanimapp.common.models.CatalogueEpisodeItemExtendedInformation;
import com.wellelia.wakanimapp.common.models.CatalogueShow;
import com.wellelia.wakanimapp.common.models.CuratedPlaylist;
import com.wellelia.wakanimapp.common.models.SmallEpisodeViewModel;
import com.wellelia.wakanimapp.common.models.User;
import com.wellelia.wakanimapp.common.remoteconfig.AppRemoteConfig;
import com.wellelia.wakanimapp.common.remoteconfig.data.BannerAlertConfig;
import com.wellelia.wakanimapp.test.DetailsActivity;
import com.wellelia.wakanimapp.test.VideoActivity;
import com.wellelia.wakanimapp.test.WelleliaActivity;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;
import com.wellelia.wakanimapp.test.welleliaWebclient.WebClientCallback;

import java.util.ArrayList;
import java.util.Locale;

public class HomeFragment extends RowsSupportFragment {
    /**
     * Single adapter for all rows: banner, sections and playlists share it, and their positions
     * are computed from firstSectionRow and sectionCount.
     */
    private final ArrayObjectAdapter rowsAdapter;
    /**
     * Lets onResume skip the reload on the first resume, which follows onCreate that has already
     * loaded or started loading data.
     */
    private boolean firstResume = true;

    /**
     * Read once in onCreate; a null user is treated as having no valid SVOD, both for playback
     * access and for the episode presenters.
     */
    private User currentUser;
    /**
     * Number of home section rows currently in rowsAdapter after the banner; playlist rows begin
     * at firstSectionRow() + sectionCount.
     */
    private int sectionCount = 0;
    /**
     * The one-time banner row, or null. While it sits at index 0 the home sections start at 1.
     */
    private Row bannerRow;

    public HomeFragment() {
        rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        setAdapter(rowsAdapter);

        // One handler covers all rows: banner clicks drop the banner, show clicks open details,
        // and episode clicks either play or prompt for a subscription.
        setOnItemViewClickedListener(new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {

                // remove BannerRow if some element within itemViewHolder are clicked
                if (itemViewHolder instanceof BannerPresenter.BannerViewHolder) {
                    // The banner row is only ever inserted at index 0, so removing position 0
                    // drops it; bannerRow keeps its reference, but firstSectionRow then returns 0
                    // because the row is no longer at index 0.
                    rowsAdapter.removeItems(0, 1);
                    rowsAdapter.notifyArrayItemRangeChanged(0, rowsAdapter.size());
                }

                if (item instanceof CatalogueShow) {
                    CatalogueShow show = (CatalogueShow) item;

                    int idShowItem = show.getIdShowItem();
                    // Is the show to redirect
                    if (show.getRedirectToShowItem() != null && show.getRedirectToShowItem() != -1) {
                        idShowItem = show.getRedirectToShowItem();
                    }

                    Intent intent = new Intent(getActivity(), DetailsActivity.class);
                    intent.putExtra("idShowItem", idShowItem);
                    intent.putExtra("title", show.getName());

                    // Get the source activity
                    Activity activity = getActivity();
                    // Transit to DetailsActivity
                    activity.startActivity(intent);
                    // Override animations
                    activity.overridePendingTransition(R.anim.left_in, R.anim.stay);
                } else if (item instanceof CatalogueEpisodeItemExtendedInformation) {

                    final CatalogueEpisodeItemExtendedInformation episode = (CatalogueEpisodeItemExtendedInformation) item;

                    // This cast throws unless the host activity is a WelleliaActivity.
                    final WelleliaActivity activity = ((WelleliaActivity)getActivity());

                    // User can watch episode, if:
                    // - has valid SVOD
                    // - has previously bought the episode
                    // - is free
                    // - is not an SVOD episode
                    if ((currentUser != null && currentUser.isAccountValidSVOD()) ||
                        episode.isAlreadyBought() ||
                        episode.isHaveFree() ||
                        !episode.isHaveSVOD())
                    {
                        Intent intent = new Intent(getActivity(), VideoActivity.class);

                        // Playback resumes from the stored play time; the tags extra is only put
                        // when the episode has tags, so the extra is absent otherwise.
                        intent.putExtra("idEpisodeItem", episode.getId());
                        intent.putExtra("position", episode.getPlayTime());
                        intent.putExtra("duration", episode.getDuration());
                        intent.putExtra("userHasBought", episode.isAlreadyBought());
                        if (episode.getTags() != null) {
                            intent.putExtra("episodeTags", episode.getTags());
                        }

                        // Get the source activity
                        Activity sourceActivity = getActivity();
                        // Transit to VideoActivity
                        sourceActivity.startActivityForResult(intent, 20);
                        // Override animations
                        sourceActivity.overridePendingTransition(R.anim.left_in, R.anim.stay);
                    }
                    else if (activity != null && !activity.isFinishing()) {
                        // No access to premium content, show dialog

                        DialogInterface.OnClickListener choosePlanClickListener = (dialog, id) ->
                        {
                            // The dialog can be clicked after the activity has started closing, so
                            // the plan screen is only opened for a live activity.
                            if (activity.isFinishing() || activity.isDestroyed()) return;

                            //Log analytic event
                            Analytics.logSubscribeButtonClick("home");
                            //open subscribe masks
                            WelleliaActivity.openChoosePlan(activity);
                        };

                        DialogInterface.OnClickListener cancelClickListener = (dialog, id) -> dialog.dismiss();

                        // Reached only for SVOD episodes the user cannot watch while the activity
                        // is alive; when registration is not allowed, the message switches to the
                        // variant without subscription info.
                        DialogHelper.createCustomDialog(activity, activity.getString(R.string.free_title_plan),
                                activity.getString(RegistrationUtils.isRegistrationAllowed() ? R.string.svod_only_text_dialog : R.string.svod_only_text_dialog_nosubinfo),
                                RegistrationUtils.isRegistrationAllowed() ? activity.getString(R.string.sub_plan_cta_no_trial) : "",
                                choosePlanClickListener, cancelClickListener).show();
                    }
                }
            }
        });
    }

    /**
     * Inserts the banner at index 0 only when the initial-launch flag is still true, the remote
     * config enables it and its message applies to the current locale. The flag is written false
     * on every call, so the banner is considered only while the preference is absent or true, in
     * practice on the first call; an inserted banner shifts every later row index by one.
     */
    private void maybeAddBannerRow() {
        Activity activity = getActivity();
        SharedPreferences preferences = activity.getSharedPreferences(AppPreferences.PREFS_NAME, Activity.MODE_PRIVATE);
        boolean isInitialLaunch = preferences.getBoolean(AppPreferences.PREF_INITIAL_LAUNCH, true);
        BannerAlertConfig bannerAlertConfig = AppRemoteConfig.getInstance().getBannerAlertConfig();
        Locale currentLocale = getResources().getConfiguration().locale;

        if (isInitialLaunch
            && bannerAlertConfig.isEnabled()
            && bannerAlertConfig.getBannerMessage().shouldDisplayMessage(currentLocale))
        {
            bannerRow = createBannerRow();
            rowsAdapter.add(0, bannerRow);
        }

        // Saving the sign that the app has been launched.
        preferences.edit().putBoolean(AppPreferences.PREF_INITIAL_LAUNCH, false).apply();
    }

    /**
     * Reuses a row's adapter for new data: surplus items are cut first, then each position is
     * replaced or appended, and the header is swapped. Example: 5 items and 3 new ones call
     * removeItems(3, 2) then replace positions 0 to 2; 2 items and 4 new ones replace 0 and 1 and
     * add at 2 and 3.
     */
    private void updateRow(CustomListRow row, ArrayList data, String title) {
        ArrayObjectAdapter obAdapter = (ArrayObjectAdapter)row.getAdapter();
        if (data.size() < obAdapter.size()) {
            obAdapter.removeItems(data.size(), obAdapter.size() - data.size());
        }
        int i = 0;
        for(Object o : data) {
            if (obAdapter.size() > 0 && i <= obAdapter.size()-1 && obAdapter.get(i) != null) {
                obAdapter.replace(i, o);
            }
            else {
                obAdapter.add(i, o);
            }
            i++;
        }
        HeaderItem header = new HeaderItem(title);
        row.setHeaderItem(header);
        // One range notification after all edits so the row redraws its full content.
        obAdapter.notifyArrayItemRangeChanged(0, obAdapter.size());
    }

    /**
     * Builds the banner row with a BannerPresenter and no SectionData; the click handler
     * recognises its items through BannerViewHolder.
     */
    private Row createBannerRow() {
        BannerPresenter bannerPresenter = new BannerPresenter();
        ArrayObjectAdapter bannerObAdapter = new ArrayObjectAdapter(bannerPresenter);
        bannerObAdapter.add(new ArrayList().add(""));
        HeaderItem bannerRowHeader = new HeaderItem("");
        return new CustomListRow(bannerRowHeader, bannerObAdapter, null);
    }

    /**
     * Index of the first home section: 1 while the banner row is shown above it, else 0.
     */
    private int firstSectionRow() {
        // indexOf covers a banner that a click has removed; sections then start at 0 even though
        // bannerRow is still non-null.
        return bannerRow != null && rowsAdapter.indexOf(bannerRow) == 0 ? 1 : 0;
    }

    /**
     * Each section row maps both episode and show classes to presenters, so updateRow can later
     * reuse any section or playlist row for content of either type. The SVOD state is read when
     * the row is built and is not changed by updateRow.
     */
    private Row createRow(SectionData section) {
        ClassPresenterSelector classPresenterSelector = new ClassPresenterSelector();
        boolean hasValidSVOD = currentUser != null && currentUser.isAccountValidSVOD();

        EpisodePresenter episodePresenter = new EpisodePresenter(getActivity(), hasValidSVOD);
        ShowPresenter showPresenter = new ShowPresenter(getActivity());
        classPresenterSelector.addClassPresenter(CatalogueEpisodeItemExtendedInformation.class, episodePresenter);
        classPresenterSelector.addClassPresenter(CatalogueShow.class, showPresenter);

        ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(classPresenterSelector);
        for (Object i : section.getItems()) {
            listRowAdapter.add(i);
        }
        HeaderItem header = new HeaderItem(section.getTitle());
        return new CustomListRow(header, listRowAdapter, section);
    }

    // region Data loading methods

    final void updateCuratedPlaylists(ArrayList<CuratedPlaylist> curatedPlaylists) {
        // Playlist rows are placed right after the home sections. Existing rows there are
        // updated and the rest appended. A null or empty list takes the removal branch instead.
        int index = firstSectionRow() + sectionCount;
        if (curatedPlaylists != null && !curatedPlaylists.isEmpty()) {
            for (CuratedPlaylist playlist : curatedPlaylists) {
                // Example: banner shown and 3 sections give index 4; with rows 0 to 5 present, the
                // first two playlists update rows 4 and 5 and a third is appended as row 6.
                if (rowsAdapter.size() > index) {
                    updateRow((CustomListRow)rowsAdapter.get(index), playlist.getSeries(), playlist.getName());
                }
                else {
                    rowsAdapter.add(createRow(new SectionData(playlist.getName(), playlist.getSeries())));
                    rowsAdapter.notifyArrayItemRangeChanged(0, index + 1);
                }
                index++;
            }
        }
        else {
            // remove old playlists
            if (rowsAdapter.size() > index) {
                // Walks from the end so removals do not shift the positions still to visit; this
                // clears every row after the sections.
                for(int i = rowsAdapter.size() - 1; i >= index; i--)
                {
                    if (rowsAdapter.get(i) != null) {
                        rowsAdapter.remove(rowsAdapter.get(i));
                        rowsAdapter.notifyArrayItemRangeChanged(0, i + 1);
                    }
                }
            }
        }

        // Runs after the playlist index was computed, so a banner inserted now moves all rows down
        // and firstSectionRow returns 1 for later updates.
        maybeAddBannerRow();

        // notifyDataReady tells the leanback host that embeds this fragment that rows are ready;
        // it is skipped while no host is attached.
        if(getMainFragmentAdapter().getFragmentHost() != null) {
            getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());
        }
    }

    //endregion

    final void updateHomeRows(ArrayList<CatalogueEpisodeItemExtendedInformation> totalLastestEpisodes,
                        ArrayList<CatalogueEpisodeItemExtendedInformation> totalLastestFreeEpisodes,
                        ArrayList<CatalogueShow> totalLastestShows,
                        ArrayList<CatalogueShow> totalMostPopularShow,
                        ArrayList<CatalogueEpisodeItemExtendedInformation> totalContinueWatchingEpisode) {

        // Renders the five sections in a fixed order, continue watching, discover, latest free
        // episodes, latest episodes and popular, skipping empty lists; rows are matched by
        // position, not by title. Returns early without touching rows when the fragment is
        // detached or its activity is finishing.
        Activity activity = getActivity();

        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Counts the non-empty lists; only the total matters, not the order of counting.
        int updatedSectionCount = 0;
        int removeCount = 0;

        int previousSectionCount = sectionCount;
        // sectionCount is rebuilt below one section at a time, and updateCuratedPlaylists relies
        // on it to find the first playlist row.
        sectionCount = 0;

        if (!totalContinueWatchingEpisode.isEmpty()) {
            updatedSectionCount++;
        }
        else {
            removeCount++;
        }

        if (!totalLastestShows.isEmpty()) {
            updatedSectionCount++;
        }
        else {
            removeCount++;
        }

        if (!totalLastestEpisodes.isEmpty()) {
            updatedSectionCount++;
        }
        else {
            removeCount++;
        }

        if (!totalLastestFreeEpisodes.isEmpty()) {
            updatedSectionCount++;
        }
        else {
            removeCount++;
        }

        if (!totalMostPopularShow.isEmpty()) {
            updatedSectionCount++;
        }
        else {
            removeCount++;
        }

        // Removes the surplus rows of sections shown before, right after the ones kept. Example:
        // 5 sections shown before and 3 non-empty now call removeItems(3, 2), which drops rows 3
        // and 4; the playlist rows after them stay.
        int firstRow = firstSectionRow();
        if (updatedSectionCount < previousSectionCount) {
            rowsAdapter.removeItems(firstRow + updatedSectionCount, previousSectionCount - updatedSectionCount);
            // From here previousSectionCount is the number of existing section rows that can be
            // reused, so the checks below update those and insert any extra ones.
            previousSectionCount = updatedSectionCount;
        }

        int index = firstRow;

        if (!totalContinueWatchingEpisode.isEmpty()) {
            // Example: 2 sections before and 4 now, with no banner: indexes 0 and 1 are updated in
            // place, and 2 and 3 are inserted there with add(index, ...), pushing the playlist
            // rows down.
            if (index < firstRow + previousSectionCount) {
                updateRow((CustomListRow)rowsAdapter.get(index), totalContinueWatchingEpisode, activity.getResources().getString(R.string.continue_watching));
            }
            else {
                rowsAdapter.add(index, createRow(new SectionData(activity.getResources().getString(R.string.continue_watching), totalContinueWatchingEpisode)));
                rowsAdapter.notifyArrayItemRangeChanged(0, index + 1);
            }
            sectionCount++;
            index++;
        }

        if (!totalLastestShows.isEmpty()) {
            if (index < firstRow + previousSectionCount) {
                updateRow((CustomListRow)rowsAdapter.get(index), totalLastestShows, activity.getResources().getString(R.string.home_title_discover));
            }
            else {
                rowsAdapter.add(index, createRow(new SectionData(activity.getResources().getString(R.string.home_title_discover), totalLastestShows)));
                rowsAdapter.notifyArrayItemRangeChanged(0, index + 1);
            }
            index++;
            sectionCount++;
        }

        if (!totalLastestFreeEpisodes.isEmpty()) {
            if (index < firstRow + previousSectionCount) {
                updateRow((CustomListRow)rowsAdapter.get(index), totalLastestFreeEpisodes, activity.getResources().getString(R.string.home_title_lastepfree));
            }
            else {
                rowsAdapter.add(index, createRow(new SectionData(activity.getResources().getString(R.string.home_title_lastepfree), totalLastestFreeEpisodes)));
                rowsAdapter.notifyArrayItemRangeChanged(0, index + 1);
            }
            index++;
            sectionCount++;
        }

        if (!totalLastestEpisodes.isEmpty()) {
            if (index < firstRow + previousSectionCount) {
                updateRow((CustomListRow)rowsAdapter.get(index), totalLastestEpisodes, activity.getResources().getString(R.string.home_title_lastep));
            }
            else {
                rowsAdapter.add(index, createRow(new SectionData(activity.getResources().getString(R.string.home_title_lastep), totalLastestEpisodes)));
                rowsAdapter.notifyArrayItemRangeChanged(0, index + 1);
            }
            index++;
            sectionCount++;
        }

        if (!totalMostPopularShow.isEmpty()) {
            if (index < firstRow + previousSectionCount) {
                updateRow((CustomListRow)rowsAdapter.get(index), totalMostPopularShow, activity.getResources().getString(R.string.home_title_popular));
            }
            else {
                rowsAdapter.add(index, createRow(new SectionData(activity.getResources().getString(R.string.home_title_popular), totalMostPopularShow)));
                rowsAdapter.notifyArrayItemRangeChanged(0, index + 1);
            }
            // The last section does not advance index because nothing follows it here.
            sectionCount++;
        }

        if(getMainFragmentAdapter().getFragmentHost() != null) {
            getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());
        }

    }

    //region Lifecycle methods

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // This cast throws unless the host activity is a WelleliaActivity.
        currentUser = ((WelleliaActivity)getActivity()).databaseHelper.getUserById(((WelleliaActivity)getActivity()).webClient.getUserId());

        // Only the presence of the arguments bundle matters; when it is null the cached lists are
        // ignored and a full load runs.
        Bundle bundle = getArguments();

        // Each list falls back to an empty one when its static cache entry is missing, so the
        // lists below are never null.
        ArrayList<SmallEpisodeViewModel> totalLatestViewdEpisodes = WelleliaWebClient.ViewedEpisodeCache.get("lastestViewedEpisodeList") != null ? (ArrayList<SmallEpisodeViewModel>)WelleliaWebClient.ViewedEpisodeCache.get("lastestViewedEpisodeList") : new ArrayList<>();
        ArrayList<CatalogueEpisodeItemExtendedInformation> totalLastestEpisodes = WelleliaWebClient.EpisodeCache.get("lastestEpisodeList") != null ? (ArrayList<CatalogueEpisodeItemExtendedInformation>)WelleliaWebClient.EpisodeCache.get("lastestEpisodeList") : new ArrayList<>();
        ArrayList<CatalogueEpisodeItemExtendedInformation> totalLastestFreeEpisodes = WelleliaWebClient.EpisodeCache.get("lastestFreeEpisodeList") != null ? (ArrayList<CatalogueEpisodeItemExtendedInformation>)WelleliaWebClient.EpisodeCache.get("lastestFreeEpisodeList") : new ArrayList<>();
        ArrayList<CatalogueShow> totalLastestShows = WelleliaWebClient.ShowCache.get("lastestShowList") != null ? (ArrayList<CatalogueShow>)WelleliaWebClient.ShowCache.get("lastestShowList") : new ArrayList<>();
        ArrayList<CatalogueShow> totalMostPopularShow = WelleliaWebClient.ShowCache.get("mostPopularShowList") != null ? (ArrayList<CatalogueShow>)WelleliaWebClient.ShowCache.get("mostPopularShowList") : new ArrayList<>();
        ArrayList<CatalogueEpisodeItemExtendedInformation> totalContinueWatchingEpisode = WelleliaWebClient.EpisodeCache.get("continueWatchingEpisodeList") != null ? (ArrayList<CatalogueEpisodeItemExtendedInformation>)WelleliaWebClient.EpisodeCache.get("continueWatchingEpisodeList") : new ArrayList<>();

        // Any non-empty cached list, including the viewed-episodes list that updateHomeRows does
        // not take, selects the cache path: sections are drawn at once and only playlists are
        // fetched, with no progress overlay.
        if (bundle != null && (
            (totalLatestViewdEpisodes != null && !totalLatestViewdEpisodes.isEmpty())
            || (totalLastestEpisodes != null && !totalLastestEpisodes.isEmpty())
            || (totalLastestFreeEpisodes != null && !totalLastestFreeEpisodes.isEmpty())
            || (totalLastestShows != null && !totalLastestShows.isEmpty())
            || (totalMostPopularShow != null && !totalMostPopularShow.isEmpty())
            || (totalContinueWatchingEpisode != null && !totalContinueWatchingEpisode.isEmpty()))) {

            updateHomeRows(totalLastestEpisodes, totalLastestFreeEpisodes, totalLastestShows, totalMostPopularShow, totalContinueWatchingEpisode);
            // fetch curated playlists without progress
            fetchPlaylists();
        } else {
            // No usable cache: full load with the progress overlay and the playlists loaded
            // together.
            fetchDataWithProgress();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A progress fragment left over from an earlier load is removed on each resume.
        Fragment prevProgressFragment = getFragmentManager().findFragmentByTag("progress_fragment");
        if (prevProgressFragment != null) {
            getFragmentManager().beginTransaction().remove(prevProgressFragment).commitAllowingStateLoss();
        }

        // Every resume after the first reloads the sections with fetchData(false), so playlists
        // are not re-requested and their rows stay after the sections.
        if (firstResume == false) {
            refresh();
        }
        firstResume = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Remove progressFragment
        if (getFragmentManager() != null) {
            Fragment prevProgressFragment = getFragmentManager().findFragmentByTag("progress_fragment");
            if (prevProgressFragment != null) {
                getFragmentManager().beginTransaction().remove(prevProgressFragment).commitAllowingStateLoss();
            }
        }


        if(getMainFragmentAdapter().getFragmentHost() != null) {
            getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());
        }
    }

    public void refresh() {
        fetchData(false);
    }

    public void fetchData(boolean fetchCuratedPlaylists)
    {
		HomeDataLoader homeDataLoader = new HomeDataLoader(getActivity());
        // Each call starts a new load with its own HomeDataCallback; the overlay goes into the
        // leanback browse_dummy container under the tag that the callbacks and lifecycle methods
        // look up to remove it.
        ProgressFragment progressFragment = new ProgressFragment();
        getFragmentManager().beginTransaction()
                .add(androidx.leanback.R.id.browse_dummy, progressFragment, "progress_fragment")
                .commitAllowingStateLoss();
		
		HomeDataCallback homeDataCallback = new HomeDataCallback(this, fetchCuratedPlaylists);
		homeDataLoader.fetchHomeData(((WelleliaActivity)getActivity()).webClient, homeDataCallback);
    }


    public void fetchDataWithProgress() {
        // load data, with progress and Curated playlists
        fetchData(true);
    }

    public void fetchPlaylists() {

        fetchPlaylistsWithCallback(null);
    }

    public void fetchPlaylistsWithCallback(WebClientCallback callback) {

        // The request is skipped for a detached fragment or a finishing activity, so no dialog or
        // row update follows.
        if (getActivity() == null || getActivity().isFinishing()) return;

        WelleliaWebClient webClient = ((WelleliaActivity) getActivity()).webClient;
        // With a null callback, PlaylistFetchCallback parses the result and updates the playlist
        // rows itself; a non-null one receives the raw OK response instead, and error statuses
        // still raise the dialogs.
        webClient.getPlaylists(4, new PlaylistFetchCallback(this, callback));
    }

    @Override
    public void setExpand(boolean expand) {
        // The requested value is ignored and true is always passed, so the rows stay in the
        // expanded state.
        super.setExpand(true);
    }
}
