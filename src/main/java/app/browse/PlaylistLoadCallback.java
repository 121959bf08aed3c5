/*
 * Finishes the combined load started with loadPlaylists set: it holds the five home lists from
 * HomeDataCallback until the playlist response arrives, then draws sections and playlists together
 * and removes the progress overlay. The response status is not inspected; a failed or unparsable
 * response leaves curatedPlaylists null.
 */
package app.browse;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.wellelia.wakanimapp.common.models.CuratedPlaylist;
import com.wellelia.wakanimapp.test.WelleliaActivity;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;
import com.wellelia.wakanimapp.test.welleliaWebclient.WebClientCallback;

import java.util.ArrayList;
import java.util.Arrays;

class PlaylistLoadCallback implements WebClientCallback {
    final HomeDataCallback callback;
    final ArrayList latestEpisodes;
    final ArrayList latestFreeEpisodes;
    final ArrayList latestShows;
    final ArrayList popularShows;
    final ArrayList continueWatching;

    PlaylistLoadCallback(HomeDataCallback callback, ArrayList latestEpisodes, ArrayList latestFreeEpisodes, ArrayList latestShows, ArrayList popularShows, ArrayList continueWatching) {
        this.callback = callback;
        this.latestEpisodes = latestEpisodes;
        this.latestFreeEpisodes = latestFreeEpisodes;
        this.latestShows = latestShows;
        this.popularShows = popularShows;
        this.continueWatching = continueWatching;
    }

    @Override
    public void onResult(WelleliaWebClient.ResponseStatus status, String message, String result) {
        // A detached fragment or finishing activity returns early, leaving the progress fragment
        // for the lifecycle methods to remove.
        if (callback.homeFragment.getActivity() == null || callback.homeFragment.getActivity().isFinishing()) {
            return;
        }

        Fragment progress;
        ArrayList<CuratedPlaylist> curatedPlaylists = null;

        // Parse errors, a null result included, are recorded to Crashlytics outside debug builds
        // and leave curatedPlaylists null.
        try {
            CuratedPlaylist[] list = ((WelleliaActivity) callback.homeFragment.getActivity()).webClient.gson.fromJson(result.toString(), CuratedPlaylist[].class);
            curatedPlaylists = new ArrayList<>(Arrays.asList(list));
        } catch (Exception e) {
            if (!Flags.isDebug) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        // Sections must go first so sectionCount is current when updateCuratedPlaylists computes
        // where playlists start; a null playlist list there removes every row after the sections.
        callback.homeFragment.updateHomeRows(latestEpisodes, latestFreeEpisodes, latestShows, popularShows, continueWatching);
        callback.homeFragment.updateCuratedPlaylists(curatedPlaylists);

        if (callback.homeFragment.getFragmentManager() != null
                && (progress = callback.homeFragment.getFragmentManager().findFragmentByTag("progress_fragment")) != null) {
            FragmentManager fm = callback.homeFragment.getFragmentManager();
            fm.beginTransaction().remove(progress).commitAllowingStateLoss();
        }
    }
}
