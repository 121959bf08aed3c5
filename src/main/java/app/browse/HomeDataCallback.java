/*
 * Receives the home-section lists from HomeDataLoader and decides what the home screen does next.
 * When every checked list is empty it shows a request-failed dialog whose RetryLoadListener and
 * ExitAppListener point back to this object, so a retry reuses its loadPlaylists flag. Otherwise
 * it either chains a playlist request through PlaylistLoadCallback, which renders everything at
 * once, or renders the sections directly. Each path that finishes here removes the
 * "progress_fragment" added by HomeFragment.fetchData.
 */
package app.browse;

import android.app.AlertDialog;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.dialogs.DialogHelper;
import app.listeners.HomeDataListener;

import com.wellelia.wakanimapp.common.models.CatalogueEpisodeItemExtendedInformation;
import com.wellelia.wakanimapp.common.models.CatalogueShow;
import com.wellelia.wakanimapp.common.models.SmallEpisodeViewModel;
import com.wellelia.wakanimapp.test.WelleliaActivity;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import java.util.ArrayList;

class HomeDataCallback implements HomeDataListener {

    final HomeFragment homeFragment;
    /**
     * When true, the home rows are not drawn until the playlist response arrives, so both appear
     * together under the same progress overlay.
     */
    final boolean loadPlaylists;
    HomeDataCallback(HomeFragment homeFragment, boolean loadPlaylists) {
        this.homeFragment = homeFragment;
        this.loadPlaylists = loadPlaylists;
    }

    @Override
    public void onHomeDataLoaded(ArrayList<SmallEpisodeViewModel> totalLatestViewdEpisodes,
                             ArrayList<CatalogueEpisodeItemExtendedInformation> totalLastestEpisodes,
                             ArrayList<CatalogueEpisodeItemExtendedInformation> totalLastestFreeEpisodes,
                             ArrayList<CatalogueShow> totalLastestShows,
                             ArrayList<CatalogueShow> totalMostPopularShow,
                             ArrayList<CatalogueEpisodeItemExtendedInformation> totalContinueWatchingEpisode) {

        // The loader answers asynchronously, so the fragment may have been detached or its
        // activity may be closing; nothing is drawn then and the progress fragment is left as is.
        if (homeFragment.getActivity() == null || homeFragment.getActivity().isFinishing()) {
            return;
        }

        Fragment progress;
        // The free-episode list is not part of this test, so free episodes alone still count as a
        // failed load.
        if (totalLastestEpisodes.isEmpty() && totalLastestShows.isEmpty() && totalMostPopularShow.isEmpty() && totalContinueWatchingEpisode.isEmpty()) {
            if (homeFragment.getActivity() != null && !homeFragment.getActivity().isFinishing()) {
                AlertDialog.Builder dialog = DialogHelper.createRequestFailedDialog(
                        homeFragment.getActivity(),
                        new RetryLoadListener(this),
                        new ExitAppListener(this));
                dialog.show();
            }

            if (homeFragment.getFragmentManager() != null) {
                progress = homeFragment.getFragmentManager().findFragmentByTag("progress_fragment");
                if (progress != null) {
                    FragmentManager fm = homeFragment.getFragmentManager();
                    fm.beginTransaction().remove(progress).commitAllowingStateLoss();
                }
            }
            return;
        }
        if (loadPlaylists) {
            // load curated playlists
            WelleliaWebClient webClient = ((WelleliaActivity) homeFragment.getActivity()).webClient;
            // PlaylistLoadCallback carries the five lists and calls updateHomeRows before
            // updateCuratedPlaylists, then removes the progress fragment itself.
            webClient.getPlaylists(4, new PlaylistLoadCallback(this, totalLastestEpisodes, totalLastestFreeEpisodes, totalLastestShows, totalMostPopularShow, totalContinueWatchingEpisode));
            return;
        }

        homeFragment.updateHomeRows(totalLastestEpisodes, totalLastestFreeEpisodes, totalLastestShows, totalMostPopularShow, totalContinueWatchingEpisode);

        Fragment progress2;
        if (homeFragment.getFragmentManager() != null && (progress2 = homeFragment.getFragmentManager().findFragmentByTag("progress_fragment")) != null) {
            FragmentManager fm2 = homeFragment.getFragmentManager();
            fm2.beginTransaction().remove(progress2).commitAllowingStateLoss();
        }
    }
}
