package com.wellelia.wakanimapp.test;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.google.android.exoplayer2.PlayerMessage;
import com.wellelia.wakanimapp.common.models.CatalogueEpisodeItemExtendedInformation;
import com.wellelia.wakanimapp.common.models.ParsedLeaps;
import com.wellelia.wakanimapp.common.models.Tags;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;
import com.wellelia.wakanimapp.test.welleliaWebclient.WebClientCallback;

import app.dialogs.Analytics;
import app.dialogs.DialogHelper;

import java.util.ArrayList;

/**
 * Handles the episode-details response: picks the stream, fills VideoActivity, restores the
 * position, rebuilds the player and schedules leaps, then requests the next and previous episodes.
 * The constructor values are kept so that retries can call loadEpisode with the same arguments.
 */
class VideoInfoListener implements WebClientCallback {
    final VideoActivity videoActivity;
    final Activity hostActivity;
    final int episodeId;
    final int durationMs;
    final int savedPosition;
    final boolean premium;
    final boolean resetPosition;

    VideoInfoListener(VideoActivity videoActivity, Activity hostActivity, int episodeId,
        int durationMs, int savedPosition, boolean premium, boolean resetPosition) {
      super();
      this.videoActivity = videoActivity;
      this.hostActivity = hostActivity;
      this.episodeId = episodeId;
      this.durationMs = durationMs;
      this.savedPosition = savedPosition;
      this.premium = premium;
      this.resetPosition = resetPosition;
    }

    @Override
    public void onResult(WelleliaWebClient.ResponseStatus responseStatus, String error, String json) {
      // A null or finishing activity gets nothing at all, not even removal of the progress
      // fragment.
      if (videoActivity == null || videoActivity.isFinishing()) return;
      if (responseStatus == WelleliaWebClient.ResponseStatus.OK) {
        // When the activity is not started, an OK response is dropped, but the progress fragment
        // is still removed below.
        if (VideoActivity.isActivityStarted) {
          try {
            CatalogueEpisodeItemExtendedInformation episodeItemExtendedInformation =
                videoActivity.webClient.gson.fromJson(json.toString(), CatalogueEpisodeItemExtendedInformation.class);
            videoActivity.episodeItem = episodeItemExtendedInformation;
            videoActivity.subtitles = episodeItemExtendedInformation.getSubtitles();
            if (videoActivity.playerControls != null){
              videoActivity.playerControls.setCurrentEpisode(videoActivity.episodeItem);
            }
            String streamUrl;
            // Premium wins. Otherwise a valid SVOD account gets the SVOD stream and everyone else
            // gets the free one.
            if (premium) {
              streamUrl = episodeItemExtendedInformation.getEpisodePremiumStreaming();
            } else {
              if (videoActivity.user != null && videoActivity.user.isAccountValidSVOD()) {
                streamUrl = episodeItemExtendedInformation.getEpisodeSVODStreaming();
              } else {
                streamUrl = episodeItemExtendedInformation.getEpisodeFreeStreaming();
              }
            }
            videoActivity.mediaUri = Uri.parse(streamUrl);
            // 2 for an m3u8 stream, 0 otherwise
            videoActivity.streamType = streamUrl.contains("m3u8") ? 2 : 0;
            if (videoActivity.streamType == 0) {
              // Non-m3u8 URLs carry token, forge and kid as query parameters. A missing token
              // makes replace throw, and the catch then skips every later step and shows the
              // request-failed dialog.
              videoActivity.authToken = videoActivity.mediaUri.getQueryParameter("token").replace("Bearer=", "Bearer ");
              videoActivity.deviceId = videoActivity.mediaUri.getQueryParameter("forge");
              videoActivity.drmKeyId = videoActivity.mediaUri.getQueryParameter("kid");
            }
            videoActivity.imageUrl = episodeItemExtendedInformation.getTrueImageUrl();
            videoActivity.title = episodeItemExtendedInformation.getShow().getName() + " " + episodeItemExtendedInformation.getNumero();
            videoActivity.seasonName = episodeItemExtendedInformation.getSeason().getName();
            videoActivity.statsShowId = episodeItemExtendedInformation.getShow().getIdShowItem();
            videoActivity.contentId = episodeItemExtendedInformation.getId();
            videoActivity.applySubtitleStyle();
            if (videoActivity.playerControls != null) {
              videoActivity.playerControls.setTitleText(videoActivity.title);
              videoActivity.playerControls.setSubTitleText(videoActivity.seasonName);
            }
            videoActivity.savedPosition = savedPosition;
            // This uses integer math. With 1,400,000 of 1,440,000 ms the ratio is 97, over 95, and
            // 40,000 ms remain, so playback restarts at 0. With 1,380,000 the ratio is 95, so the
            // position is kept. The durationMs check avoids division by zero. savedPosition * 100
            // fits an int only below 21,474,837.
            if (durationMs > 0 && (savedPosition * 100 / durationMs) > 95 && (durationMs - savedPosition) <= 180000) {
              // start over from the beginning when the saved position is within the last 3 minutes
              videoActivity.savedPosition = 0;
            }
            // This runs after the completion check, so it forces 0 whatever that check decided.
            if (resetPosition) {
              videoActivity.savedPosition = 0;
            }
            videoActivity.playbackPositionMs = videoActivity.savedPosition;
            videoActivity.inWatchlist = episodeItemExtendedInformation.getShow().isFollowedByMe();
            videoActivity.updateWatchlistButton();
            videoActivity.showId = episodeItemExtendedInformation.getShow().getIdShowItem();
            // While a storage-permission request is pending, the player is not built here, and
            // no leap message is sent below.
            if (videoActivity.player == null) {
              if (!videoActivity.requestStoragePermissionIfNeeded()) {
                videoActivity.initializePlayer(true);
              }
            } else {
              // An existing player is dropped and a new one built, so the leap messages below
              // target the new player.
              videoActivity.player.release();
              videoActivity.player = null;
              videoActivity.initializePlayer(true);
            }
            // Each leap gets one message at its start, scaled by 1000 and rounded, so 83.25
            // becomes 83250. new Handler() binds delivery to the looper of the thread running this
            // callback.
            if (videoActivity.leapsEnabled && videoActivity.player != null) {
              // show the leaps button at the start of each leap
              for (ParsedLeaps leaps : videoActivity.episodeItem.getParsedLeaps()) {
                PlayerMessage playerMessage = videoActivity.player.createMessage(new LeapsMessageTarget(this, leaps));
                playerMessage.setPosition(Math.round(1000 * leaps.getStart()));
                playerMessage.setHandler(new Handler());
                playerMessage.send();
              }
            }
            Analytics.logEpisodeView(episodeId, episodeItemExtendedInformation.getTitle(),
                episodeItemExtendedInformation.getSeason().getIdSeason(), episodeItemExtendedInformation.getSeason().getName(),
                episodeItemExtendedInformation.getShow().getIdShowItem(), episodeItemExtendedInformation.getShow().getName());
            ArrayList<String> epTags = new ArrayList<String>();
            // Tags come from the launching intent, not from the response. Icon tags are skipped,
            // and an empty or missing list sends an empty array.
            ArrayList<Tags> tags = (ArrayList<Tags>)videoActivity.getIntent().getExtras().get("episodeTags");
            if (tags != null && tags.size() > 0) {
              for (Tags tag : tags) {
                if (!tag.isIcon()) {
                  epTags.add(tag.getText());
                }
              }
            }
            // Both requests depend on contentId having been set above.
            videoActivity.webClient.postNextEpisode(videoActivity.statsShowId, videoActivity.contentId,
                epTags.toArray(new String[0]), new NextEpisodeListener(this));
            videoActivity.webClient.getPreviousEpisode(videoActivity.contentId, new PreviousEpisodeListener(this));
            // These fields are set only after the next and previous requests are sent. The model
            // gives seconds and both fields hold ms, as reloadEpisode passes them on.
            videoActivity.episodeItemId = episodeItemExtendedInformation.getId();
            videoActivity.durationMs = episodeItemExtendedInformation.getDuration() * 1000;
            videoActivity.startPosition = episodeItemExtendedInformation.getPlayTime() * 1000;
          } catch (Exception ex) {
            // Exceptions without a message are not logged. The user may retry or leave.
            if (ex.getLocalizedMessage() != null) {
              Log.e("PlayerActivity", ex.getLocalizedMessage());
            }
            DialogHelper.createRequestFailedDialog(videoActivity, new RetryPlaybackClick(this),
                new FinishOnNegative(this)).show();
          }
        }
      } else if (responseStatus == WelleliaWebClient.ResponseStatus.NETWORK_IS_RESTRICTINGSHARING) {
        DialogHelper
            .createRestrictedSharingDialog(videoActivity, new FinishOnDismiss(this)).show();
        // This returns before the progress fragment removal below. The dialog closes hostActivity,
        // not videoActivity.
        return;
      } else if (responseStatus == WelleliaWebClient.ResponseStatus.NETWORK_FORBIDDEN) { // forbidden
        // RetryOnForbidden reloads the episode once reactivation succeeds.
        videoActivity.webClient
            .reactivateSubscription(episodeId, new RetryOnForbidden(this));
      } else if (responseStatus == WelleliaWebClient.ResponseStatus.NETWORK_BAD_REQUEST) {
        // no dialog on a bad request
      } else {
        (responseStatus == WelleliaWebClient.ResponseStatus.NETWORK_IS_GEORESTRICTED ? DialogHelper
            .createGeoRestrictedDialog(videoActivity, new FinishOnCancel(this))
            : DialogHelper
                .createRequestFailedDialog(videoActivity, new RetryPlaybackClick(this),
                    new FinishOnNegative(this))).show();
      }
      // commitAllowingStateLoss lets the removal go through even after the activity state has been
      // saved.
      if (videoActivity.getFragmentManager() != null) {
        Fragment fragment = videoActivity.getFragmentManager().findFragmentByTag("progress_fragment");
        if (fragment != null) {
          videoActivity.getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
      }
    }
}
