/*
 * Handles the server's answer to an episode request started by MainFragmentTV.loadEpisode. On OK
 * it parses the JSON into extended episode information and packs the id, play position, duration,
 * bought flag and tags into an Intent for VideoActivity. It then clears the application's
 * first-launch and pending-episode state and starts playback. A geo-restricted answer shows a
 * dialog whose button closes the activity through FinishClickListener, and a bad request is
 * ignored. Any other status shows a retry dialog that reissues the same request through
 * RetryClickListener. Nothing happens once the fragment's activity is gone or finishing.
 */
package app.browse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.wellelia.androidtv.R;
import com.wellelia.wakanimapp.common.models.CatalogueEpisodeItem;
import com.wellelia.wakanimapp.common.models.CatalogueEpisodeItemExtendedInformation;
import com.wellelia.wakanimapp.test.VideoActivity;
import com.wellelia.wakanimapp.test.WelleliaAndroidApplication;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;
import com.wellelia.wakanimapp.test.welleliaWebclient.WebClientCallback;
import app.dialogs.DialogHelper;

/* package */ class EpisodeLoadCallback implements WebClientCallback {
    /**
     * Both listeners read this to reach the host activity, and RetryClickListener also uses it to
     * call loadEpisode again.
     */
    final MainFragmentTV fragment;
    /**
     * Kept so a retry asks for the same episode.
     */
    final Integer episodeId;
    /**
     * Its gson instance parses the response body.
     */
    final WelleliaWebClient webClient;

    EpisodeLoadCallback(MainFragmentTV fragment, Integer episodeId, WelleliaWebClient webClient) {
        this.fragment = fragment;
        this.episodeId = episodeId;
        this.webClient = webClient;
    }

    @Override
    public void onResult(WelleliaWebClient.ResponseStatus status, String message, String originalJSON) {
        // The answer can arrive after the screen was closed; without this check getActivity() may
        // be null when the intent is built.
        if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
            if (status == WelleliaWebClient.ResponseStatus.OK) {
                try {
                    // A malformed body throws here and ends in the catch below, so no activity is
                    // started.
                    CatalogueEpisodeItem episodeItem = webClient.gson.fromJson(
                            originalJSON.toString(), CatalogueEpisodeItemExtendedInformation.class);
                    Activity activity = this.fragment.getActivity();
                    Intent intent = new Intent(activity, VideoActivity.class);
                    intent.putExtra("idEpisodeItem", episodeItem.getId());
                    intent.putExtra("position", episodeItem.getPlayTime());
                    intent.putExtra("duration", episodeItem.getDuration());
                    intent.putExtra("userHasBought", episodeItem.isAlreadyBought());

                    // The tags extra is added only when tags exist, so the player finds no key
                    // rather than a null value.
                    if (episodeItem.getTags() != null) {
                        intent.putExtra("episodeTags", episodeItem.getTags());
                    }
                    // Clear the pending first-launch episode
                    ((WelleliaAndroidApplication) this.fragment.getActivity().getApplication()).setFirstLaunch(false);
                    ((WelleliaAndroidApplication) this.fragment.getActivity().getApplication()).setPendingEpisodeId(null);

                    // The first-launch state was cleared just before this, so a later
                    // setupBrowseUi does not call loadEpisode again for the same episode.
                    activity.startActivityForResult(intent, 20);
                    activity.overridePendingTransition(R.anim.left_in, R.anim.stay);
                } catch (Exception e){
                    // The exception is reported unless Flags.DISABLE_CRASH_REPORTING is set. Either way
                    // the user sees nothing.
                    if (!Flags.DISABLE_CRASH_REPORTING) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            } else if (status == WelleliaWebClient.ResponseStatus.NETWORK_BAD_REQUEST) {
                // IGNORE
            } else if (status == WelleliaWebClient.ResponseStatus.NETWORK_IS_GEORESTRICTED) {
                if (this.fragment.getActivity() == null || this.fragment.getActivity().isFinishing()) {
                    return;
                }
                // The dialog's button finishes the whole activity, so a geo-restricted episode
                // closes the browse screen rather than only the dialog.
                AlertDialog.Builder alertDialog = DialogHelper.createGeoRestrictedDialog(
                        this.fragment.getActivity(),
                        new FinishClickListener(this)
                );
                alertDialog.show();
            } else {
                if (this.fragment.getActivity() == null || this.fragment.getActivity().isFinishing()) {
                    return;
                }
                // The retry button builds a fresh EpisodeLoadCallback through loadEpisode; the
                // other button only dismisses and leaves the browse screen as it was.
                AlertDialog.Builder alertDialog = DialogHelper.createRequestFailedDialog(
                        this.fragment.getActivity(),
                        new RetryClickListener(this),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }
                );
                alertDialog.show();
            }
        }
    }
}
