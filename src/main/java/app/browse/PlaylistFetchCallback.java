/*
 * Handles the standalone playlist request made by HomeFragment.fetchPlaylistsWithCallback, outside
 * the progress-overlay load. A successful response goes either to the optional delegate callback
 * or, when there is none, is parsed into CuratedPlaylist objects and passed to
 * updateCuratedPlaylists. Geo-restriction shows an exit-only dialog, bad requests are silent, and
 * any other status offers retry or exit through listeners that read this object's fields.
 */
package app.browse;

import android.app.AlertDialog;

import app.dialogs.DialogHelper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.wellelia.wakanimapp.common.models.CuratedPlaylist;
import com.wellelia.wakanimapp.test.WelleliaActivity;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;
import com.wellelia.wakanimapp.test.welleliaWebclient.WebClientCallback;

import java.util.ArrayList;
import java.util.Arrays;

class PlaylistFetchCallback implements WebClientCallback {
    final HomeFragment homeFragment;
    /**
     * Optional delegate; kept so RetryPlaylistListener can reissue the request with the same one.
     */
    final WebClientCallback playlistCallback;
    PlaylistFetchCallback(HomeFragment homeFragment, WebClientCallback playlistCallback) {
        this.homeFragment = homeFragment;
        this.playlistCallback = playlistCallback;
    }

    @Override
    public void onResult(WelleliaWebClient.ResponseStatus status, String message, String result) {

        if (homeFragment.getActivity() == null || homeFragment.getActivity().isFinishing()) {
            return;
        }

        if (status == WelleliaWebClient.ResponseStatus.OK) {
            if(playlistCallback != null){
                playlistCallback.onResult(status,message,result);
            }else {
                ArrayList<CuratedPlaylist> curatedPlaylists = null;
                // Parsing and the row update share one try block, so an exception from either is
                // recorded to Crashlytics outside debug builds and is otherwise dropped with no
                // dialog.
                try {
                    CuratedPlaylist[] list = ((WelleliaActivity) homeFragment.getActivity()).webClient.gson.fromJson(result.toString(), CuratedPlaylist[].class);

                    curatedPlaylists = new ArrayList<>(Arrays.asList(list));
                    homeFragment.updateCuratedPlaylists(curatedPlaylists);
                } catch (Exception e) {
                    if (!Flags.isDebug) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
        } else if (status == WelleliaWebClient.ResponseStatus.NETWORK_IS_GEORESTRICTED) {
            if (homeFragment.getActivity() == null || homeFragment.getActivity().isFinishing()) {
                return;
            }
            AlertDialog.Builder dialog = DialogHelper.createGeoRestrictedDialog(
                    homeFragment.getActivity(),
                    new ExitGeoRestrictedListener(this));
            dialog.show();
        } else if (status != WelleliaWebClient.ResponseStatus.NETWORK_BAD_REQUEST) {
            // bad requests show no dialog
            if (homeFragment.getActivity() == null || homeFragment.getActivity().isFinishing()) {
                return;
            }
            // Reached for every status other than OK, geo-restriction and bad request.
            AlertDialog.Builder dialog2 = DialogHelper.createRequestFailedDialog(
                    homeFragment.getActivity(),
                    new RetryPlaylistListener(this),
                    new ExitPlaylistListener(this));
            dialog2.show();
        }
    }
}
