/*
 * Runs full-screen episode playback with ExoPlayer behind a custom VideoControllerView.
 * loadEpisode asks the web client for streaming data through a VideoInfoListener. initializePlayer
 * then builds the player and a DASH, SmoothStreaming or HLS source, with a license-server DRM
 * session for DASH, IMA ads for users with neither a valid subscription nor a purchase, and
 * side-loaded VTT subtitles merged in. A one-second Timer posts ticks to the main thread; while
 * the player is ready and playing they are counted, and at 20 counted ticks with a known position
 * the progress is sent to the server and, near the end, the next-episode prompt is filled. The
 * player is released with progress sent in onPause on API 23 and below or in onStop above, and
 * onResume rebuilds it or reloads the episode. Saved quality and subtitle choices are applied on
 * the first track change and written back by the track dialogs; an ended episode leads to the next
 * one, a subscription offer or an exit.
 */
package com.wellelia.wakanimapp.test;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.CaptioningManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.offline.FilteringManifestParser;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser;
import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionUtil;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.DebugTextViewHelper;
import com.google.android.exoplayer2.util.ErrorMessageProvider;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Util;
import com.wellelia.androidtv.R;
import com.wellelia.wakanimapp.common.models.CatalogueEpisodeItem;
import com.wellelia.wakanimapp.common.models.CatalogueEpisodeItemExtendedInformation;
import com.wellelia.wakanimapp.common.models.ParsedLeaps;
import com.wellelia.wakanimapp.common.models.SmallEpisodeViewModel;
import com.wellelia.wakanimapp.common.models.Subtitle;
import com.wellelia.wakanimapp.common.models.User;
import com.wellelia.wakanimapp.test.recommendations.AddWatchNextService;
import com.wellelia.wakanimapp.test.recommendations.DeleteWatchNextService;
import com.wellelia.wakanimapp.test.recommendations.ProvideDataRecommendationsJobService;
import com.wellelia.wakanimapp.test.recommendations.ProvideDataRecommendationsService;
import com.wellelia.wakanimapp.test.recommendations.WatchNextItem;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;
import com.wellelia.wakanimapp.test.welleliaWebclient.WebClientCallback;

import app.browse.Flags;
import app.browse.VideoControllerView;
import app.dialogs.Analytics;
import app.dialogs.DialogHelper;
import app.home.HomeDataLoader;
import app.settings.PrefKeys;
import app.subscription.RegistrationUtils;
import app.tracks.TrackDialogBuilder;
import app.ui.ActivityHelper;
import app.helpers.BaseContextHelper;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import jp.shts.android.library.TriangleLabelView;

/**
 * An activity that plays episodes.
 */
public class VideoActivity extends WelleliaActivity implements View.OnClickListener, PlaybackPreparer, PlayerControlView.VisibilityListener, Player.EventListener {

  /**
   * Null between releasePlayer and initializePlayer, so every user of it outside those two methods
   * checks for null first.
   */
  SimpleExoPlayer player;
  /**
   * Custom controller anchored to the root view; dispatchKeyEvent routes key events to it, and it
   * carries the retry, track, watchlist, navigation and leap buttons.
   */
  VideoControllerView playerControls;
  private DebugTextViewHelper debugHelper;
  private TextView debugTextView;
  private TextView playerStateView;
  /**
   * Resume point in milliseconds: the intent's "position" in seconds times 1000, or the restored
   * position, or the last position stored by releasePlayer; reloadEpisode passes it to
   * loadEpisode.
   */
  int startPosition;
  /**
   * Runs the stats task off the main thread; startStatsTimer replaces it and stopStatsTimer
   * cancels it.
   */
  private Timer statsTimer;
  /**
   * Created while the activity is constructed on the main thread, so the Runnables posted by the
   * timer task run there and can touch views and the player.
   */
  final Handler uiHandler = new Handler();
  private TimerTask statsTimerTask;
  /**
   * Static, so one cookie store is shared by every instance of this activity; the policy keeps
   * only cookies whose domain matches the server that sent them.
   */
  private static final CookieManager cookieManager = new CookieManager();

  static {
    cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
  }

  /**
   * With the timer firing once a second this means a report after about 20 seconds of counted
   * playback; the Integer is unboxed in the comparison.
   */
  private final Integer maxStatsTicks = 20;
  /**
   * Counted ticks since the last report; sent along with each report as the tick count and reset
   * after each report and on every switch of episode.
   */
  int statsTickCount = 0;
  /**
   * Expected episode length in milliseconds from the intent (seconds times 1000); onStop uses it
   * when the player reports a duration of 0.
   */
  int durationMs;
  /**
   * Progress reports in this class are sent only when both contentId and statsShowId are positive.
   */
  int contentId;
  int statsShowId;
  /**
   * An ExoPlayer C content type; buildMediaSource picks the source factory from it and
   * initializePlayer builds a DRM session only for C.TYPE_DASH.
   */
  int streamType;
  Uri mediaUri;
  long savedPosition;
  /**
   * Goes into the license URL's query and into the forged token header of each license request.
   */
  String drmKeyId;
  String authToken;
  String sessionToken;
  int episodeItemId;
  String imageUrl;
  String title;
  String seasonName;
  ArrayList<Subtitle> subtitles;
  /**
   * Last video and audio overrides chosen in a dialog (or from preferences for video), used to
   * preselect the matching group when the dialog opens again.
   */
  private DefaultTrackSelector.SelectionOverride videoOverride;
  private DefaultTrackSelector.SelectionOverride audioOverride;
  /**
   * Language of the subtitle track currently selected, matched against each text group's first
   * format to preselect it in the subtitle dialog.
   */
  private String subtitleLanguage;
  String audioLanguage;
  String deviceId;
  CatalogueEpisodeItemExtendedInformation episodeItem;
  User user;
  String contentUrl;
  private ImaAdsLoader adsLoader;
  /**
   * Passed with streaming requests and folded into the SVOD flag of progress reports, which is
   * true only when this is false and the account has a valid subscription.
   */
  private boolean userHasBought = false;
  /**
   * When true, every exit path loads the home screen through HomeDataLoader instead of finishing
   * the activity.
   */
  private boolean loadHomeOnExit = false;
  ImageButton nextButton;
  ImageButton prevButton;
  private ImageButton watchlistButton;
  private RelativeLayout loaderLayout;
  private ImageButton videoButton;
  private ImageButton audioButton;
  private ImageButton retryButton;
  private ImageView playerImageIcon;
  private LinearLayout playerOverlay;

  /**
   * Static, so it reflects the last instance to pass onStart, onStop or onDestroy; onPlayerError
   * ignores errors while it is false.
   */
  public static boolean isActivityStarted;

  SmallEpisodeViewModel nextEpisode;
  SmallEpisodeViewModel previousEpisode;
  LinearLayout nextEpisodeLayout;
  private LinearLayout nextEpisodeWrapper;
  private TextView nextEpisodeTitle;
  private TriangleLabelView nextEpisodeNumero;
  View rootView;

  /**
   * Cleared while a watchlist add or delete request is in flight so a second press does nothing
   * until the callback sets it again.
   */
  private boolean watchlistRequestReady;

  /**
   * Zero means the show is unknown and toggleWatchlist returns at once.
   */
  int showId;
  boolean inWatchlist;

  /**
   * Makes onTracksChanged apply the stored preferences only on its first call for this instance,
   * so later track changes keep the choices made in the dialogs.
   */
  private boolean trackSelectionApplied = false;

  /**
   * User preference for the skip buttons, read once in onCreate with a default of true;
   * showControls offers a leap only when it is set.
   */
  boolean leapsEnabled;

  /**
   * Outer-activity reference used by the anonymous callbacks for isFinishing, getString and
   * finish.
   */
  Activity self = this;

  private void toggleControls() {
    if ( playerControls.isShowing() ) {
      hideControls();
    } else {
      showControls();
    }
  }

  /**
   * Set when the near-end prompt has been filled so the tick handler fills it only once per
   * episode; every switch of episode clears it.
   */
  boolean nextEpisodeShown = false;

  public VideoActivity() {
    new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
    };
  }

  /**
   * Intent extras are read before super.onCreate, and requestWindowFeature comes before
   * setContentView as Android requires. Views, buttons and listeners are then wired, and the tick
   * timer is started before any player exists; its ticks do nothing until timerEnabled is set.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {

    episodeItem = null;
    subtitles = null;

    Intent t = getIntent();
    episodeItemId = t.getIntExtra("idEpisodeItem", 0);
    // Extras hold seconds; for example a "position" of 90 becomes 90000 ms.
    startPosition = t.getIntExtra("position", 0) * 1000;
    durationMs = t.getIntExtra("duration", 0) * 1000;
    userHasBought = t.getBooleanExtra("userHasBought", false);
    loadHomeOnExit = t.getBooleanExtra("loadHomeOnExit", false);

    leapsEnabled = getSharedPreferences(PrefKeys.PREFS_NAME, MODE_PRIVATE).getBoolean(PrefKeys.SHOW_SKIP_BUTTONS, true);

    new Handler();
    inWatchlist = false;
    watchlistRequestReady = true;
    showId = 0;

    // Must precede setContentView, otherwise the window has already been created and the request
    // throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    super.onCreate(savedInstanceState);

    user = databaseHelper.getUserById( webClient.getUserId() );
    // Full screen and keep-screen-on stay set for the activity's whole life, so playback is not
    // interrupted by the screen timing out.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    setContentView(R.layout.player_activity);
    new ActivityHelper(this);

    Drawable logoImg = ContextCompat.getDrawable(this, R.drawable.ic_symbol_logo);
    logoImg.setColorFilter(ContextCompat.getColor(this, R.color.colorSecondary), PorterDuff.Mode.SRC_ATOP);

    rootView = findViewById(R.id.root);


    playerView = findViewById(R.id.player_view);
    // The PlayerView's own controller is hidden; VideoControllerView is used instead and receives
    // the player again once initializePlayer has built one, since player is still null here.
    playerView.hideController();
    playerControls = new VideoControllerView(this, leapsEnabled);
    playerControls.setPlayer(player);
    playerControls.setAnchorView((ViewGroup)rootView);

    setupTouchListener();

    debugTextView = findViewById(R.id.debug_text_view);
    debugTextView.setVisibility(View.GONE);

    playerStateView = findViewById(R.id.player_state_view);
    playerStateView.setVisibility(View.GONE);

    playerOverlay = findViewById(R.id.player_overlay);

    playerOverlay.setVisibility(View.INVISIBLE);

    // The retry button rebuilds or re-prepares the player and shows the controls for 3000 ms;
    // updateTrackButtons shows it only while needsSourceReload is true.
    retryButton = playerControls.getRetryButton();
    if ( retryButton != null ) {
      retryButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          initializePlayer(true);
          playerControls.show(3000);
        }
      });
    }

    // The audio and video buttons carry their renderer index as a tag set by updateTrackButtons,
    // which the popup methods unbox.
    audioButton = playerControls.getAudioButton();
    if ( audioButton != null ) {
      audioButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showAudioPopup(v);
        }
      });
    }

    videoButton = playerControls.getVideoButton();
    if ( videoButton != null ) {
      videoButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showVideoPopup(v);
        }
      });
    }

    nextButton = playerControls.getNextButton();
    prevButton = playerControls.getPrevButton();
    watchlistButton = playerControls.getWatchlistButton();
    if ( watchlistButton != null ) {
      watchlistButton.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v) {
          toggleWatchlist();
        }
      });
    }

    playerImageIcon = playerControls.getPlayerImageicon();
    // Half-transparent icon so it does not dominate the picture.
    playerImageIcon.setAlpha((float) 0.5);

    // Installs the shared cookie manager as the process-wide default so HTTP stacks that consult
    // CookieHandler.getDefault keep cookies across requests.
    if (CookieHandler.getDefault() != cookieManager) {
      CookieHandler.setDefault(cookieManager);
    }

    nextEpisodeLayout = rootView.findViewById(R.id.next_episode_layout);
    nextEpisodeTitle = rootView.findViewById(R.id.next_episode_title);
    nextEpisodeWrapper = rootView.findViewById(R.id.next_episode_wrapper);
    nextEpisodeNumero = rootView.findViewById(R.id.next_episode_numero);
    loaderLayout = findViewById(R.id.player_loader_layout);

    // Picking the next episode from the prompt loads it from position 0 with its duration
    // converted from seconds, and resets the tick counting and the prompt flag as the
    // end-of-playback path does.
    nextEpisodeWrapper.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if ( nextEpisode != null ) {
          nextEpisodeLayout.setVisibility(View.GONE);
          loadEpisode(nextEpisode.getEpisodeId(), nextEpisode.getDuration() * 1000, 0, userHasBought, true);
          timerEnabled = false;
          statsTickCount = 0;
          nextEpisodeShown = false;
        }
      }
    });
    BaseContextHelper contextHelper = new BaseContextHelper(this);
    ImageView icPlay = rootView.findViewById(R.id.iv_icPlay);
    icPlay.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_play_circle));
    ViewGroup.LayoutParams icPlayParams = icPlay.getLayoutParams();
    // The play icon is sized to 35 dp converted to pixels for the current screen density.
    icPlayParams.width = contextHelper.dpToPx(35);
    icPlayParams.height = contextHelper.dpToPx(35);
    icPlay.setLayoutParams(icPlayParams);

    // The PlayerView keeps showing errors through PlayerErrorMessageProvider and hides its
    // controller during ads; auto-show is off because the custom controller decides when controls
    // appear.
    playerView.setControllerVisibilityListener(this);
    playerView.setErrorMessageProvider(new PlayerErrorMessageProvider());
    playerView.setControllerHideDuringAds(true);
    playerView.setControllerAutoShow(false);

    // Shared by buildMediaSource, the side-loaded subtitle sources and the ads media source
    // factory.
    dataSourceFactory = ((WelleliaAndroidApplication) getApplication()).createHttpDataSourceFactory();

    if (CookieHandler.getDefault() != cookieManager) {
      CookieHandler.setDefault(cookieManager);
    }

    // Ticks start now but only count once onPlayerStateChanged enables the timer on a ready,
    // playing player.
    startStatsTimer();

    // On recreation the saved track parameters, auto-play flag, window and position are restored;
    // the position is clamped at 0 and cast to int so reloadEpisode resumes from it.
    if (savedInstanceState != null) {
      trackSelectorParameters = savedInstanceState.getParcelable(KEY_TRACK_SELECTOR_PARAMETERS);
      autoPlay = savedInstanceState.getBoolean(KEY_AUTO_PLAY);
      windowIndex = savedInstanceState.getInt(KEY_WINDOW);
      savedPosition = savedInstanceState.getLong(KEY_POSITION);
      startPosition = (int) Math.max(0, savedPosition);
    } else {
      // Fresh parameters with library defaults; clearStartPosition sets auto-play on and leaves
      // window and position unset.
      trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder( this).build();
      savedPosition = 0;
      clearStartPosition();
    }

  }

  @Override
  public void onClick(View view) {

  }

  /**
   * Derives button visibility from the current player: retry follows needsSourceReload, and audio
   * and video buttons appear for each renderer of that type that has track groups, tagged with the
   * renderer index. The loop only turns buttons on; they are hidden only when there is no selector
   * or no mapped track info.
   */
  private void updateTrackButtons() {
    if (retryButton != null) {
      retryButton.setVisibility(needsSourceReload ? View.VISIBLE : View.GONE);
    }

    if ( trackSelector == null ) {
      if ( videoButton != null ) {
        videoButton.setVisibility(View.GONE);
      }
      if ( audioButton != null ) {
        audioButton.setVisibility(View.GONE);
      }
    } else {
      MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
      if ( mappedTrackInfo == null ) {
        if ( videoButton != null ) {
          videoButton.setVisibility(View.GONE);
        }
        if ( audioButton != null ) {
          audioButton.setVisibility(View.GONE);
        }
      } else {
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
          TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(i);
          if (trackGroupArray.length != 0) {
            // Renderer indices of the mapped track info line up with the player's renderers, so
            // the player tells the type of renderer i.
            switch (player.getRendererType(i)) {
              case C.TRACK_TYPE_VIDEO:
                if (videoButton != null) {
                  videoButton.setTag(i);
                  videoButton.setVisibility(View.VISIBLE);
                }
                break;
              case C.TRACK_TYPE_AUDIO:
                if (audioButton != null) {
                  audioButton.setTag(i);
                  audioButton.setVisibility(View.VISIBLE);
                }
                break;
              case C.TRACK_TYPE_TEXT: {
                break;
              }
              default: {
                break;
              }
            }
          }
        }
      }
    }
  }

  /**
   * Before switching, progress of the current episode is sent if the player has a position and
   * duration, and any ads loader is released. The watchlist button is shown only to valid
   * subscribers, then the web client is asked for the new episode's streaming data;
   * VideoInfoListener receives it together with the duration, position and reset flag given here.
   */
  final void loadEpisode(int idEpisodeItem, int duration, int position, boolean userHasBought, boolean resetPosition) {

    if ( player != null && contentId > 0 && statsShowId > 0 && player.getDuration() > 0 && player.getCurrentPosition() > 0 ) {
      // The conditional parses as (bought or not subscribed) ? false : true, so the flag is true
      // only for a subscriber who has not bought the episode; for example bought=false and a valid
      // subscription gives true.
      saveStats(contentId, statsShowId, (int) player.getCurrentPosition(), (int) player.getDuration(), statsTickCount, userHasBought || !user.isAccountValidSVOD() ? false : true );
    }

    releaseAdsLoader();

    if ( user.isAccountValidSVOD() ) {
      watchlistButton.setVisibility(View.VISIBLE);
    } else {
      watchlistButton.setVisibility(View.GONE);
    }

    VideoInfoListener vid = new VideoInfoListener(this, self, idEpisodeItem, duration, position, userHasBought, resetPosition);
    // The third argument is true when there is no user or the account has no valid subscription.
    webClient.getEpisodeStreaming(idEpisodeItem, userHasBought, user != null && user.isAccountValidSVOD() ? false : true , vid);
  }

  /**
   * Builds a fresh task for each Timer, since a TimerTask cannot be scheduled twice. Each run
   * posts to the main thread, counts a tick while timerEnabled, and at 20 ticks with a known
   * position and duration sends progress, resets the counter and checks for the end of the
   * episode.
   */
  public void setupStatsTimerTask() {
    statsTimerTask = new TimerTask() {
      @Override
      public void run() {
        uiHandler.post(new Runnable() {
          @Override
          public void run() {
            if (timerEnabled == true) {
              Log.d("PlayerActivity", String.format("TIMER is : %1d", statsTickCount));
              statsTickCount++;
              // C.TIME_UNSET means the player has no value yet; reporting waits for both, and the
              // counter keeps growing past 20 until they are known.
              if (statsTickCount >= maxStatsTicks && player != null && player.getDuration() != C.TIME_UNSET && player.getCurrentPosition() != C.TIME_UNSET ) {
                Log.d("PlayerActivity", "TIMER Call API STATS");
                int currentPosition = (int) player.getCurrentPosition();
                int currentDuration = (int) player.getDuration();
                // Clamped so a report never claims a position beyond the duration.
                if ( currentPosition > currentDuration ) {
                  currentPosition = currentDuration;
                }
                if ( contentId > 0 && statsShowId > 0 && currentDuration > 0 && currentPosition > 0 ) {
                  saveStats(contentId, statsShowId, currentPosition, currentDuration, statsTickCount, userHasBought || !user.isAccountValidSVOD() ? false : true );
                }
                statsTickCount = 0;
                // Near the end means past 95 percent and at most 180000 ms left. For example
                // duration 1440000 and position 1390000 give 139000000 / 1440000 = 96 in int
                // arithmetic with 50000 ms left, so the prompt's number and title are filled; int
                // arithmetic holds for positions under about 21474836 ms.
                if ( currentDuration > 0 && ( currentPosition * 100 / currentDuration ) > 95 && (currentDuration-currentPosition) <= 180000 && nextEpisodeShown == false ) {
                  nextEpisodeShown = true;
                  if (nextEpisode != null) {
                    nextEpisodeNumero.setPrimaryText(Integer.toString(nextEpisode.getEpisodeNumber()));
                    nextEpisodeTitle.setText(nextEpisode.getTitle());
                  }
                }
              }
            }
          }
        });
      }
    };
  }
  /**
   * Bundle keys written in onSaveInstanceState and read back in onCreate.
   */
  private static final String KEY_TRACK_SELECTOR_PARAMETERS = "track_selector_parameters";
  private static final String KEY_WINDOW = "window";
  private static final String KEY_POSITION = "position";
  private static final String KEY_AUTO_PLAY = "auto_play";

  private PlayerView playerView;
  private DataSource.Factory dataSourceFactory;
  private DefaultBandwidthMeter bandwidthMeter;
  private MediaSource mediaSource;
  private DefaultDrmSessionManager drmSessionManager;
  private DefaultTrackSelector trackSelector;
  private DefaultTrackSelector.Parameters trackSelectorParameters;
  /**
   * Set when a new player has been built or playback failed; initializePlayer prepares the source
   * only while it is set, and the retry button is visible only while it is set.
   */
  private boolean needsSourceReload;
  private View focusedViewBeforeDialog;
  private boolean autoPlay;
  private int windowIndex;
  /**
   * Position saved by savePlayerState in milliseconds; clearStartPosition sets it to C.TIME_UNSET.
   */
  long playbackPositionMs;

  /**
   * Only the first result is checked: granted starts the player with auto-play, anything else
   * shows a toast and finishes because a local file cannot be read without the permission.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      initializePlayer( true);
    } else {
      if (getApplicationContext() != null) {
        Toast.makeText(getApplicationContext(), R.string.storage_permission_denied, Toast.LENGTH_LONG).show();
      }
      finish();
    }
  }

  /**
   * Returns true when a request was issued, in which case the answer arrives in
   * onRequestPermissionsResult; request code 0 is the only one used.
   */
  @TargetApi(23)
  final boolean requestStoragePermissionIfNeeded() {
    if (needsStoragePermission(mediaUri)) {
      requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
      return true;
    }
    return false;
  }

  /**
   * BACK with the controls hidden goes to the default handling and so to onBackPressed; every
   * other key, and BACK while the controls show, goes to the controller. Without a controller all
   * keys take the default path.
   */
  @Override
  public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
    if ( playerControls != null ) {
      if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && !playerControls.isShowing()) {
        return super.dispatchKeyEvent(event);
      }

      return playerControls.dispatchKeyEvent(event);
    } else {
      return super.dispatchKeyEvent(event);
    }
  }

  /**
   * Removes any leftover "progress_fragment" dialog and restores immersive full screen. When the
   * player is missing, or always on API 23 and below, a held URI, key id and auth token for a
   * non-DASH stream rebuild the player directly; otherwise, DASH included, reloadEpisode fetches
   * the episode again from startPosition.
   */
  @Override
  public void onResume() {
    super.onResume();
    if ( getFragmentManager() != null ) {
      Fragment previousDialog = getFragmentManager().findFragmentByTag("progress_fragment");
      if (previousDialog != null) {
        getFragmentManager().beginTransaction().remove(previousDialog).commitAllowingStateLoss();
      }
    }
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

    if (Util.SDK_INT <= 23 || player == null) {
      if (mediaUri != null && drmKeyId != null && drmKeyId != "" && streamType != C.TYPE_DASH && ( authToken != null && authToken != "" ) ) {
        initializePlayer(autoPlay);
        if (playerView != null) {
          playerView.onResume();
        }
      } else {
        reloadEpisode();
      }
    }
    // releasePlayer clears rootView, so the touch listener is installed again here.
    setupTouchListener();
    Log.d("PlayerActivity", "onResume() was called");
  }

  /**
   * Controls are hidden before pausing. On API 23 and below the player is released here with
   * progress sent, since such apps may not be visible after onPause; newer versions release in
   * onStop.
   */
  @Override
  public void onPause() {
    if ( player != null && playerControls != null && playerControls.isShowing() ) {
      playerControls.hide();
    }
    super.onPause();
    if (Util.SDK_INT <= 23) {
      if (playerView != null) {
        playerView.onPause();
      }
      stopPlayback();
    }
    Log.d("PlayerActivity", "onPause() was called");
  }

  @Override
  public void onStart() {
    super.onStart();
    isActivityStarted = true;
  }

  /**
   * On Android O and up the Watch Next row is updated before the player is released: past 5000 ms,
   * an episode near its end is removed and the next one added at position 0, otherwise the current
   * one is added with its resume position. The player is then released with progress sent, and
   * older versions refresh recommendations.
   */
  @Override
  public void onStop() {
    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
      if (player != null) {
        int resumePos = (int) player.getCurrentPosition();
        int duration = (int) player.getDuration();
        // A duration of 0 from the player falls back to the intent's durationMs.
        if ( duration == 0 ) {
          duration = durationMs;
        }
        if (resumePos >= 5000) {
          WatchNextItem.Builder builder;
          // Same near-end rule as the tick handler: for example resumePos 600000 of 1440000 is 41
          // percent, so the current episode is added at 600000.
          if ( duration > 0 && ( resumePos * 100 / duration ) > 95  && (duration-resumePos) <= 180000 ) {
            if (episodeItem != null) {
              DeleteWatchNextService.start(this, episodeItem.getId().toString());
              if (nextEpisode != null) {
                String url = nextEpisode.getTrueImageUrl();
                builder = new WatchNextItem.Builder()
                  .setId(nextEpisode.getEpisodeId().toString())
                  .setContentId( nextEpisode.getEpisodeId().toString() )
                  .setTitle( nextEpisode.getTitle()+" : "+nextEpisode.getShow().getName() )
                  .setEpisodeTitle( nextEpisode.getTitle() )
                  .setDuration(nextEpisode.getDuration() * 1000)
                  .setEpisodeNumber(nextEpisode.getEpisodeNumber())
                  .setPlaybackPosition(0)
                  .setImageUrl(url);
                AddWatchNextService.start(this, builder.build());
              }
            }
          }  else {
            if (episodeItem != null) {
              String url = episodeItem.getTrueImageUrl();
              builder = new WatchNextItem.Builder()
                .setId(episodeItem.getId().toString())
                .setContentId( episodeItem.getId().toString() )
                .setTitle( episodeItem.getTitle()+" : "+episodeItem.getShow().getName() )
                .setEpisodeTitle( episodeItem.getTitle() )
                .setDuration(duration)
                .setEpisodeNumber(episodeItem.getNumero())
                .setPlaybackPosition(resumePos)
                .setImageUrl(url);
              AddWatchNextService.start(this, builder.build());
            }
          }
        }
      }
    }
    if ( getFragmentManager() != null ) {
      Fragment previousDialog = getFragmentManager().findFragmentByTag("progress_fragment");
      if (previousDialog != null) {
        getFragmentManager().beginTransaction().remove(previousDialog).commitAllowingStateLoss();
      }
    }
    if ( player != null && playerControls != null && playerControls.isShowing() ) {
      playerControls.hide();
    }
    if (Util.SDK_INT > 23) {
      if (playerView != null) {
        playerView.onPause();
      }
    }
    // Progress is sent and the player, DRM session and touch listener are released before the
    // activity stops.
    stopPlayback();
    super.onStop();
    isActivityStarted = false;
    // Below Android O, unless the build flag is set, the recommendation service is started; a
    // failure is only logged so stopping the activity is not affected.
    if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !Flags.AMAZON_BUILD ) {
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          ProvideDataRecommendationsJobService.schedule( this.getApplicationContext() );
        } else {
          getApplicationContext().startService(new Intent(this.getApplicationContext(), ProvideDataRecommendationsService.class));
        }
      } catch (Exception e) {
        Log.e("PlayerActivity", e.getMessage());
      }
    }
  }

  /**
   * The timer is cancelled first so no tick runs against a destroyed activity, then the ads loader
   * is released.
   */
  @Override
  public void onDestroy() {
    stopStatsTimer();
    if ( player != null && playerControls != null && playerControls.isShowing() ) {
      playerControls.hide();
    }
    releaseAdsLoader();
    super.onDestroy();
    isActivityStarted = false;
  }

  /**
   * With network and a player, the last progress is sent and the player released without sending
   * again. Leaving does not wait for the stats callback: the client calls back only when it holds
   * a long token and never on a 401, and its tasks run one at a time, so the stats request still
   * goes out before any request of the next screen.
   */
  @Override
  public void onBackPressed() {
      if (playerView != null) {
        playerView.onPause();
      }
      stopStatsTimer();
      if ( BaseContextHelper.isNetworkAvailable(this) ) {
        if ( player != null ) {
          if (contentId > 0 && statsShowId > 0 && player.getDuration() > 0 && player.getCurrentPosition() > 0) {
            sendPlayerStats(contentId, statsShowId, (int) player.getCurrentPosition(), (int) player.getDuration(), statsTickCount, userHasBought || !user.isAccountValidSVOD() ? false : true, new WebClientCallback(){
              @Override
              public void onResult(WelleliaWebClient.ResponseStatus status, String errorMessage, String bodyError) {
                if (status != WelleliaWebClient.ResponseStatus.OK) {
                  Log.d("PlayerActivity", "Save Stats NOT OK " + errorMessage);
                } else {
                  Log.d("PlayerActivity", "Save Stats OK");
                }
              }
            });
          }
          releasePlayer(false);

          // With loadHomeOnExit the home loader takes over the exit instead of finish.
          if (loadHomeOnExit) {
            HomeDataLoader homeLoader = new HomeDataLoader(VideoActivity.this);
            homeLoader.loadHome(webClient);
          } else {
            finish();
          }
        } else {
          // Without a player stopPlayback still detaches the ads loader, releases the DRM session
          // and clears the root view listeners.
          stopPlayback();

          if (loadHomeOnExit) {
            HomeDataLoader homeLoader = new HomeDataLoader(VideoActivity.this);
            homeLoader.loadHome(webClient);
          } else {
            super.onBackPressed();
          }
        }
      } else {
          stopPlayback();

          if (loadHomeOnExit) {
            HomeDataLoader homeLoader = new HomeDataLoader(VideoActivity.this);
            homeLoader.loadHome(webClient);
          } else {
          super.onBackPressed();
        }
      }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // KEY_POSITION stores playbackPositionMs; onCreate reads it back into savedPosition and
    // startPosition, from which reloadEpisode resumes.
    saveTrackParameters();
    // savePlayerState refreshes the values only while a player exists; otherwise the values from
    // the last release are stored.
    savePlayerState();
    if ( player != null ) {
      savedPosition = Math.max(0, player.getContentPosition());
    }
    outState.putParcelable(KEY_TRACK_SELECTOR_PARAMETERS, trackSelectorParameters);
    outState.putBoolean(KEY_AUTO_PLAY, autoPlay);
    outState.putInt(KEY_WINDOW, windowIndex);
    outState.putLong(KEY_POSITION, playbackPositionMs);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onNewIntent(Intent intent) {
    // The new intent's extras replace those onCreate read, so onResume loads its episode, which
    // gets its own next-episode prompt.
    stopPlayback();
    savedPosition = 0;
    clearStartPosition();
    releaseAdsLoader();
    setIntent(intent);
    episodeItemId = intent.getIntExtra("idEpisodeItem", 0);
    startPosition = intent.getIntExtra("position", 0) * 1000;
    durationMs = intent.getIntExtra("duration", 0) * 1000;
    userHasBought = intent.getBooleanExtra("userHasBought", false);
    loadHomeOnExit = intent.getBooleanExtra("loadHomeOnExit", false);
    statsTickCount = 0;
    nextEpisodeShown = false;
  }

  /**
   * Player.EventListener callbacks this activity does not act on.
   */
  @Override
  public void onRepeatModeChanged(int value) {}

  @Override
  public void onPlaybackSuppressionReasonChanged(int value) {}

  @Override
  public void onShuffleModeEnabledChanged(boolean value) {
  }

  @Override
  public void onIsLoadingChanged(boolean value) {}

  @Override
  public void onVisibilityChange(int visibility) {}

  @Override
  public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}

  /**
   * True only while the player is READY with play-when-ready set; the tick handler counts only
   * then, so buffering, pauses and idle time are not reported as watched.
   */
  boolean timerEnabled = false;

  /**
   * Maps player states to the loader, the tick timer and the end-of-episode flow, then shows the
   * state text and updates the track buttons. STATE_ENDED returns early, because it may release
   * the player or leave the activity.
   */
  @Override
  public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    String stateString = "";
    stateString += "playWhenReady=" + playWhenReady + ", playbackState=";
    switch (playbackState) {
      case Player.STATE_BUFFERING:
        stateString += "buffering";
        timerEnabled = false;
        loaderLayout.setVisibility(View.VISIBLE);
        Log.d("PlayerActivity", "TIMER is pausing");
        break;
      case Player.STATE_IDLE:
        stateString += "idle";
        timerEnabled = false;
        Log.d("PlayerActivity", "TIMER is pausing");
        break;
      case Player.STATE_ENDED:
        // With a next episode the current one is removed from Watch Next on Android O and up. The
        // next episode then plays when the user is subscribed, has bought, the next one is free,
        // or the next one does not require a subscription; otherwise a dialog offers a plan or
        // exits.
        if ( nextEpisode != null ) {
          nextEpisodeLayout.setVisibility(View.GONE);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (episodeItem != null) {
              DeleteWatchNextService.start(this, episodeItem.getId().toString());
            }
          }
          // For example a user without a subscription or purchase gets the next episode played
          // automatically when it is flagged free, and sees the dialog when it is
          // subscription-only.
          if ( ( user != null && user.isAccountValidSVOD() ) || userHasBought || nextEpisode.isHaveFree() || !nextEpisode.isHaveSVOD() ) {
            loadEpisode(nextEpisode.getEpisodeId(), nextEpisode.getDuration() * 1000, 0, userHasBought, true);
            timerEnabled = false;
            statsTickCount = 0;
            nextEpisodeShown = false;
          } else {
            // Registration decides the dialog text, and the subscribe label is empty when
            // registration is not allowed.
            DialogHelper.createCustomDialog(this, getString(R.string.free_title_plan), RegistrationUtils.isRegistrationAllowed() ?  self.getString(R.string.svod_only_text_dialog) : self.getString(R.string.svod_only_text_dialog_nosubinfo), RegistrationUtils.isRegistrationAllowed() ? self.getString(R.string.sub_plan_cta_no_trial) : "", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                if (isFinishing()) {
                  return;
                }
                Analytics.logSubscribeButtonClick("player");
                WelleliaActivity.openChoosePlan(VideoActivity.this);
              }
            }, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                stopPlayback();
                if ( loadHomeOnExit ) {
                  HomeDataLoader homeLoader = new HomeDataLoader(VideoActivity.this);
                  homeLoader.loadHome(webClient);
                } else {
                  finish();
                }
              }
            }).show();
          }
        } else {
          // Last episode: counting stops and final stats are sent on leaving, the same way as
          // onBackPressed.
          timerEnabled = false;
          Log.d("PlayerActivity", "TIMER is pausing");
          stopStatsTimer();
          if ( BaseContextHelper.isNetworkAvailable(this) ) {
            if ( player != null ) {
              if (contentId > 0 && statsShowId > 0 && player.getDuration() > 0 && player.getCurrentPosition() > 0) {
                sendPlayerStats(contentId, statsShowId, (int) player.getCurrentPosition(), (int) player.getDuration(), statsTickCount, userHasBought || !user.isAccountValidSVOD() ? false : true, new WebClientCallback(){
                  @Override
                  public void onResult(WelleliaWebClient.ResponseStatus status, String errorMessage, String bodyError) {
                    if (status != WelleliaWebClient.ResponseStatus.OK) {
                      Log.d("PlayerActivity", "Save Stats NOT OK " + errorMessage);
                    } else {
                      Log.d("PlayerActivity", "Save Stats OK");
                    }
                  }
                });
              }
              releasePlayer(false);
              if (loadHomeOnExit) {
                HomeDataLoader homeLoader = new HomeDataLoader(VideoActivity.this);
                homeLoader.loadHome(webClient);
              } else {
                finish();
              }
            } else {
              stopPlayback();
              if ( loadHomeOnExit) {
                HomeDataLoader homeLoader = new HomeDataLoader(VideoActivity.this);
                homeLoader.loadHome(webClient);
              } else {
                finish();
              }
            }
          } else {
            stopPlayback();
            if ( loadHomeOnExit) {
              HomeDataLoader homeLoader = new HomeDataLoader(VideoActivity.this);
              homeLoader.loadHome(webClient);
            } else {
              finish();
            }
          }
        }
        // Returns before the state text and track buttons are updated, since the player may
        // already be released at this point.
        return;
      case Player.STATE_READY:
        stateString += "ready";
        loaderLayout.setVisibility(View.GONE);
        playerControls.onPlaybackReady();
        if ( player != null ) {
          // A READY state while paused keeps the timer off; a later play-when-ready change calls
          // back here and turns it on.
          timerEnabled = player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY;
        }
        Log.d("PlayerActivity", "TIMER is starting");
        break;
      default:
        stateString += "unknown";
        break;
    }
    if ( playerStateView != null ) {
      playerStateView.setText(stateString);
    }
    updateTrackButtons();
  }

  @Override
  public void onPositionDiscontinuity(int reason) {
    // Keep the resume point current while the player is in an error state
    if (player != null && player.getPlaybackError() != null) {
      savePlayerState();
    }
  }

  @Override
  public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {
  }

  /**
   * A cancelled java.util.Timer cannot be rescheduled, so each start needs a new Timer and task.
   * onCreate starts it and so does every new player, since releasePlayer cancels it; a running
   * timer is cancelled first, so only one ever ticks.
   */
  public void startStatsTimer() {
    // Cancelling first means repeated calls leave exactly one Timer.
    stopStatsTimer();
    statsTimer = new Timer();
    setupStatsTimerTask();
    // First tick after one second, then one every second.
    statsTimer.schedule(statsTimerTask, 1000, 1000);
  }

  /**
   * Cancel also drops the scheduled task; nulling the field makes later calls no-ops until
   * startStatsTimer creates a new Timer.
   */
  public void stopStatsTimer() {
    if (statsTimer != null) {
      statsTimer.cancel();
      statsTimer = null;
    }
  }

  /**
   * Updates the buttons and warns with a toast about unsupported audio or video. On the first call
   * it restores the preferences: the video format nearest the saved height, then a subtitle track
   * by saved language, by the default VTT subtitle's language, or by system language, each applied
   * as a selector override.
   */
  @Override
  public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    updateTrackButtons();

    MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
    if (mappedTrackInfo != null) {
      if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO)
          == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
        showToast(getString(R.string.error_unsupported_video));
      }
      if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO)
          == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
        showToast(getString(R.string.error_unsupported_audio));
      }
    }

    if ( !trackSelectionApplied ) {
      trackSelectionApplied = true;

      SharedPreferences preferences = getSharedPreferences("user_player_pref", MODE_PRIVATE);
      String userQuality = preferences.getString("user_pref_quality", null);
      String userSub = preferences.getString("user_pref_sub", null);
      int pref = 0;
      // The quality is stored as width "x" height; "1280x720" splits into "1280" and "720", so the
      // preferred height is 720.
      if ( userQuality != null && userQuality.contains("x") ) {
        String[] prefArray = userQuality.split("x");
        pref = Integer.parseInt(prefArray[1]);
      }

      int videoRendererIndex = -1;
      int subtitlesRendererIndex = -1;
      // When several renderers share a type, the last one found is used.
      for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
        if (mappedTrackInfo.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
          videoRendererIndex = i;
        } else if (mappedTrackInfo.getRendererType(i) == C.TRACK_TYPE_TEXT) {
          subtitlesRendererIndex = i;
        }
      }

      DefaultTrackSelector.SelectionOverride override = null;

      if ( pref != 0 ) {
        int selectedHeight = 0;
        TrackGroupArray videoTrackGroups = mappedTrackInfo.getTrackGroups(videoRendererIndex);

        for (int i = 0; i < videoTrackGroups.length; i++) {
          TrackGroup trackGroup = videoTrackGroups.get(i);
          for (int j = 0; j < trackGroup.length; j++) {
            Format format = trackGroup.getFormat(j);
            if ( format.sampleMimeType != null && format.sampleMimeType.contains("video") ) {
              // A format replaces the current pick
              // when its height lies closer to the preferred height; on a tie the earlier one stays.
              if ( override == null || Math.abs(pref - format.height) < Math.abs(pref - selectedHeight) ) {
                selectedHeight = format.height;
                override = new DefaultTrackSelector.SelectionOverride(i, j);
              }
            }
          }
        }
      }

      if ( override != null ) {
        videoOverride = override;
        TrackGroupArray videoTrackGroups = mappedTrackInfo.getTrackGroups(videoRendererIndex);
        // The override is applied with the renderer left enabled, through TrackSelectionUtil,
        // which merges it into the current parameters.
        trackSelector.setParameters(TrackSelectionUtil.updateParametersWithOverride(trackSelector.getParameters(),
            videoRendererIndex, videoTrackGroups, false, override));
      }

      override = null;

      String subtitleLanguage = null;

      TrackGroupArray subtitlesTrackGroups = mappedTrackInfo.getTrackGroups(subtitlesRendererIndex);

      // Only a two-letter code is matched, so a stored "none" skips this step; among exact matches
      // the last one found wins.
      if (userSub != null && userSub.length() == 2) {

        for (int i = 0; i < subtitlesTrackGroups.length; i++) {
          TrackGroup trackGroup = subtitlesTrackGroups.get(i);
          for (int j = 0; j < trackGroup.length; j++) {
            Format format = trackGroup.getFormat(j);
            if (format.language != null && format.language.equals(userSub) ) {
              override = new DefaultTrackSelector.SelectionOverride(i, j);
              subtitleLanguage = format.language;
            }
          }
        }

      }

      // A stored "none" means subtitles were turned off, so neither fallback runs.
      if (override == null && !"none".equals(userSub)) {
        String vttLang = null;
        if ( subtitles != null ) {
          for (int isub = 0; isub < subtitles.size(); isub++) {
            Subtitle subtitle = subtitles.get(isub);
            // If several subtitles are flagged default, the last one's language is used.
            if (subtitle.isDefault()) {
              vttLang = subtitle.getLang();
            }
          }
        }

        if ( vttLang != null ) {
          for (int i = 0; i < subtitlesTrackGroups.length; i++) {
            TrackGroup trackGroup = subtitlesTrackGroups.get(i);
            if (trackGroup.length > 0) {
              Format format = trackGroup.getFormat(0);
              // Case is ignored here and only each group's first format is compared; the last
              // matching group wins.
              if (format.language != null && format.language.equalsIgnoreCase(vttLang) ) {
                subtitleLanguage = format.language;
                override = new DefaultTrackSelector.SelectionOverride(i, 0);
              }
            }
          }
        }

      }


      if (override == null && !"none".equals(userSub)) {
        String systemLocale = Locale.getDefault().getLanguage();
        for (int i = 0; i < subtitlesTrackGroups.length; i++) {
          TrackGroup trackGroup = subtitlesTrackGroups.get(i);
          if (trackGroup.length > 0) {
            Format format = trackGroup.getFormat(0);
            // Prefer the system language, otherwise fall back to the first track found
            if (format.language != null && ( format.language.equalsIgnoreCase(systemLocale) || override == null ) ) {
              subtitleLanguage = format.language;
              override = new DefaultTrackSelector.SelectionOverride(i, 0);
            }
          }
        }
      }

      if (override != null) {
        // The field is updated only when an override is applied, keeping the subtitle dialog's
        // preselection in step with the selector.
        this.subtitleLanguage = subtitleLanguage;
        trackSelector.setParameters(TrackSelectionUtil.updateParametersWithOverride(trackSelector.getParameters(),
            subtitlesRendererIndex, subtitlesTrackGroups, false, override));
      }
    }
  }

  /**
   * Swaps the heart icon to match inWatchlist, then refreshes recommendations unless the build
   * flag is set: a scheduled job on Android O and up, a started service below; failures are only
   * logged.
   */
  public void updateWatchlistButton() {
    if ( watchlistButton != null ) {
      if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
        watchlistButton.setImageDrawable(ContextCompat.getDrawable(this, inWatchlist ? R.drawable.ic_heart_moins : R.drawable.ic_heart_plus));
      }
    }

    if ( !Flags.AMAZON_BUILD ) {
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          ProvideDataRecommendationsJobService.schedule( this.getApplicationContext() );
        } else {
          getApplicationContext().startService(new Intent(this.getApplicationContext(), ProvideDataRecommendationsService.class));
        }
      } catch (Exception e) {
        Log.e("PlayerActivity", e.getMessage());
      }
    }
  }

  /**
   * Sends one add or delete request for the show and locks the button until the callback runs. On
   * success inWatchlist flips; a geo-restriction ends the activity through a dialog; other
   * failures except a bad request offer retry or cancel. The icon is updated and focus returned in
   * every case while the activity is alive.
   */
  private void toggleWatchlist() {
    if ( !watchlistRequestReady || showId == 0 ) {
      return;
    }
    watchlistRequestReady = false;
    watchlistButton.setEnabled(false);

    if ( inWatchlist ) {
      webClient.deleteWatchlistItem(showId, new WebClientCallback() {
        @Override
        public void onResult(WelleliaWebClient.ResponseStatus status, String errorMessage, String bodyError) {

          // Results that arrive after the activity started finishing are dropped.
          if ( self != null && !self.isFinishing() ) {
            if (status != WelleliaWebClient.ResponseStatus.OK) {
              if (status == WelleliaWebClient.ResponseStatus.NETWORK_BAD_REQUEST) {
              } else {
                if (status == WelleliaWebClient.ResponseStatus.NETWORK_IS_GEORESTRICTED) {
                  DialogHelper.createGeoRestrictedDialog(VideoActivity.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      dialog.dismiss();
                      if (self != null) {
                        self.finish();
                      }
                    }
                  }).show();
                } else {
                  DialogHelper.createRequestFailedDialog(VideoActivity.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      // Retry works because watchlistRequestReady is set back to true below right
                      // after the dialog is shown, before the user can press it.
                      toggleWatchlist();
                      dialog.dismiss();
                    }
                  }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      dialog.dismiss();
                      if (self != null) {
                        if (watchlistButton != null) {
                          watchlistButton.setEnabled(true);
                        }
                      }
                    }
                  }).show();
                }
              }
            } else {

              watchlistButton.setEnabled(true);

              // The state flips only on an OK status, so the icon matches what the server
              // accepted.
              inWatchlist = !inWatchlist;
            }

            // Cleared on every outcome, so a failed request does not block later presses.
            watchlistRequestReady = true;

            updateWatchlistButton();

            if (playerControls.isShowing()) {
              watchlistButton.requestFocus();
            }
          }
        }
      });
    } else {
      // Same handling as the delete branch, for adding the show.
      webClient.addToWatchlist(showId, new WebClientCallback() {
        @Override
        public void onResult(WelleliaWebClient.ResponseStatus status, String errorMessage, String bodyError) {

          if ( self != null && !self.isFinishing() ) {
            if (status != WelleliaWebClient.ResponseStatus.OK) {
              if (status == WelleliaWebClient.ResponseStatus.NETWORK_BAD_REQUEST) {
              } else {
                if (status == WelleliaWebClient.ResponseStatus.NETWORK_IS_GEORESTRICTED) {
                  DialogHelper.createGeoRestrictedDialog(VideoActivity.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      dialog.dismiss();
                      if (self != null) {
                        self.finish();
                      }
                    }
                  }).show();
                } else {
                  DialogHelper.createRequestFailedDialog(VideoActivity.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      toggleWatchlist();
                      dialog.dismiss();
                    }
                  }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      dialog.dismiss();
                      if (self != null) {
                        if (watchlistButton != null) {
                          watchlistButton.setEnabled(true);
                        }
                      }
                    }
                  }).show();
                }
              }
            } else {

              watchlistButton.setEnabled(true);

              inWatchlist = !inWatchlist;
            }

            watchlistRequestReady = true;

            updateWatchlistButton();

            if (playerControls.isShowing()) {
              watchlistButton.requestFocus();
            }
          }
        }
      });
    }
  }

  /**
   * Captures auto-play, window and a non-negative content position so a rebuilt player or a saved
   * state can resume there.
   */
  private void savePlayerState() {
    if ( player != null ) {
      autoPlay = player.getPlayWhenReady();
      windowIndex = player.getCurrentWindowIndex();
      playbackPositionMs = Math.max(0, player.getContentPosition());
    }
  }

  /**
   * Keeps the selector's parameters, including overrides, so a new DefaultTrackSelector starts
   * with the same choices.
   */
  private void saveTrackParameters() {
    if (trackSelector != null) {
      trackSelectorParameters = trackSelector.getParameters();
    }
  }

  /**
   * Builds a single-session DRM manager whose license requests go to drmLicenseUrl, since true
   * forces that URL over one given by the content. Each request carries the auth token, an
   * octet-stream content type and device, app and token headers.
   */
  private DefaultDrmSessionManager createDrmSessionManager(UUID uuid, String drmLicenseUrl,
      String authToken, String userId, String drmKeyId, String deviceId) throws UnsupportedDrmException {
    HttpDataSource.Factory licenseDataSourceFactory = ((WelleliaAndroidApplication) getApplication()).createHttpDataSourceFactory();
    HttpMediaDrmCallback drmCallback =
      new HttpMediaDrmCallback(
        drmLicenseUrl, true, licenseDataSourceFactory);

    drmCallback.setKeyRequestProperty("Authorization", authToken);
    drmCallback.setKeyRequestProperty("Content-Type", "application/octet-stream");
    drmCallback.setKeyRequestProperty(WelleliaWebClient.deviceTypeHeader, Build.MANUFACTURER);
    drmCallback.setKeyRequestProperty(WelleliaWebClient.appVersionHeader, "4.1.1" );
    drmCallback.setKeyRequestProperty(WelleliaWebClient.deviceVersionHeader, Build.MODEL );
    // The value is the release string plus the name of the Build.VERSION_CODES field at index
    // SDK_INT in reflection order.
    drmCallback.setKeyRequestProperty(WelleliaWebClient.softwareVersionHeader, Build.VERSION.RELEASE + " " + android.os.Build.VERSION_CODES.class.getFields()[android.os.Build.VERSION.SDK_INT].getName() );
    drmCallback.setKeyRequestProperty(WelleliaWebClient.hTokenForgeHeader, deviceId );
    // The token value comes from WelleliaWebClient.forge applied to the user id, device id and key
    // id.
    drmCallback.setKeyRequestProperty(WelleliaWebClient.hTokenHeader, WelleliaWebClient.forge(userId, deviceId, drmKeyId, "streamapp.android.example") );

    DefaultDrmSessionManager.Builder builder = new DefaultDrmSessionManager.Builder();
    builder.setUuidAndExoMediaDrmProvider(uuid, FrameworkMediaDrm.DEFAULT_PROVIDER);
    builder.setMultiSession(false);
    return builder.build(drmCallback);
  }

  /**
   * Picks the source factory from streamType. DASH and SmoothStreaming use the DRM manager and a
   * FilteringManifestParser with no stream keys, so nothing is filtered; HLS gets no DRM manager
   * here. All three retry a failed load at least 10 times, and any other type throws
   * IllegalStateException.
   */
  private MediaSource buildMediaSource(Uri uri, DefaultDrmSessionManager drmSessionManager) {
    @C.ContentType
    int type = streamType;

    MediaItem mediaItem =
    new MediaItem.Builder()
    .setUri(uri)
    .build();

    switch (type) {
      case C.TYPE_DASH:
    return new DashMediaSource.Factory(dataSourceFactory)
        .setDrmSessionManager(drmSessionManager)
        .setManifestParser(new FilteringManifestParser<>(new DashManifestParser(), null ))
        .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(10))
        .createMediaSource(mediaItem);
    case C.TYPE_SS:
    return new SsMediaSource.Factory(dataSourceFactory)
        .setDrmSessionManager(drmSessionManager)
        .setManifestParser(new FilteringManifestParser<>(new SsManifestParser(), null ))
        .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(10))
        .createMediaSource(mediaItem);
    case C.TYPE_HLS:
    return new HlsMediaSource.Factory(dataSourceFactory)
        .setPlaylistParserFactory(new DefaultHlsPlaylistParserFactory())
        .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(10))
        .createMediaSource(mediaItem);
    case C.TYPE_OTHER:
    default:
        throw new IllegalStateException("Unsupported type: " + streamType);
    }
  }

  /**
   * With system captions on, the user's caption style is used and the text is 0.0533 of the view
   * height times the font scale, for example 0.08 at scale 1.5. Otherwise a fixed outlined style
   * with transparent background and window is used. Embedded styles are kept, and a 50-pixel
   * bottom margin lifts the text.
   */
  final void applySubtitleStyle() {
    SubtitleView subtitleView = playerView.getSubtitleView();
    if (subtitleView != null) {
      CaptioningManager captioningManager = (CaptioningManager) getSystemService(Context.CAPTIONING_SERVICE);
      if (captioningManager.isEnabled()) {
        subtitleView.setStyle(getUserCaptionStyle(captioningManager));
        subtitleView.setFractionalTextSize(captioningManager.getFontScale() * 0.0533F);
      } else {
        // System captions are off: white text with a black outline
        int foregroundColor = Color.argb(255, 255, 255, 255);
        int edgeColor = Color.argb(255, 0, 0, 0);
        Typeface font = ResourcesCompat.getFont(this, R.font.verdanab);
        subtitleView.setStyle(new CaptionStyleCompat(foregroundColor, 0, 0, 1, edgeColor, font));
        subtitleView.setFractionalTextSize(0.0533F);
      }
      subtitleView.setApplyEmbeddedStyles(true);
      FrameLayout.LayoutParams subtitleParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      subtitleParams.setMargins(0, 0, 0, 50);
      subtitleView.setLayoutParams(subtitleParams);
    }
  }

  @TargetApi(19)
  private CaptionStyleCompat getUserCaptionStyle(CaptioningManager captioningManager) {
    return CaptionStyleCompat.createFromCaptionStyle(captioningManager.getUserStyle());
  }

  /**
   * Only local file URIs on API 23 and up need the runtime permission, and only while it has not
   * been granted.
   */
  @TargetApi(23)
  private boolean needsStoragePermission(Uri uri) {
    return Util.SDK_INT >= 23 && Util.isLocalFileUri(uri)
        && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Auto-play on, window C.INDEX_UNSET and position C.TIME_UNSET, used when there is no state to
   * resume.
   */
  private void clearStartPosition() {
    autoPlay = true;
    windowIndex = C.INDEX_UNSET;
    playbackPositionMs = C.TIME_UNSET;
  }

  /**
   * Skipped while finishing, since a toast from a finishing activity would outlive its screen.
   */
  private void showToast(String message) {
    if ( !isFinishing() ) {
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The view's tag must be the renderer index set by updateTrackButtons.
   */
  public void showAudioPopup(View view) {
    showTrackSelectionDialog(null, C.TRACK_TYPE_AUDIO, (Integer) view.getTag());
  }

  public void showTextPopup(View view) {
    showTrackSelectionDialog(null, C.TRACK_TYPE_TEXT, (Integer) view.getTag());
  }

  public void showVideoPopup(View view) {
    showTrackSelectionDialog(null, C.TRACK_TYPE_VIDEO, (Integer) view.getTag());
  }

  /**
   * Opens the track dialog for one renderer with the current choice preselected and remembers the
   * focused view so it gets focus back on dismiss. Both the audio and video cases allow adaptive
   * selections only when there are no video tracks. Nothing opens without a selector or mapped
   * track info.
   */
  private void showTrackSelectionDialog(PopupMenu.OnMenuItemClickListener dismiss, int renderType, int rendererIndex) {
    focusedViewBeforeDialog = getCurrentFocus();
    if (trackSelector != null) {
      MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
      if (mappedTrackInfo != null) {
        String title = "";
        boolean allowAdaptiveSelections = false;
        switch ((renderType)) {
          case C.TRACK_TYPE_AUDIO:
            title = "Audio";
            allowAdaptiveSelections = mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_NO_TRACKS;
            break;
          case C.TRACK_TYPE_VIDEO:
            title = "Video";
            allowAdaptiveSelections = mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_NO_TRACKS;
            break;
          case C.TRACK_TYPE_TEXT:
            title = "Subtitle";
            break;
          default:
            break;
        }

        VideoActivity activity = this;

        // The callback runs applyTrackSelection with the renderer and type fixed here.
        TrackDialogBuilder builder = new TrackDialogBuilder(this, title, mappedTrackInfo, rendererIndex,
            (isDisabled, overrides) ->
            activity.applyTrackSelection(mappedTrackInfo, rendererIndex, renderType, isDisabled, overrides));
        builder.setIsDisabled(false);
        builder.setAllowAdaptiveSelections(allowAdaptiveSelections);

        TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(rendererIndex);
        if (trackGroupArray != null && trackGroupArray.length > 0) {
          // The first group matching the remembered override, or for text the current subtitle
          // language, becomes the preselection, and the loop stops there.
          for (int i = 0; i < trackGroupArray.length; i++) {
            TrackGroup trackGroup = trackGroupArray.get(i);
            Format format = trackGroup.getFormat(0);
            DefaultTrackSelector.SelectionOverride override = null;
            switch (renderType) {
              case C.TRACK_TYPE_AUDIO:
                if (audioOverride != null && audioOverride.groupIndex == i) {
                  // Existing override, select this track.
                  override = new DefaultTrackSelector.SelectionOverride(i, audioOverride.tracks);
                }
                break;
              case C.TRACK_TYPE_VIDEO:
                if (videoOverride != null && videoOverride.groupIndex == i) {
                  // Existing override, select this track.
                  override = new DefaultTrackSelector.SelectionOverride(i, videoOverride.tracks);
                }
                break;
              case C.TRACK_TYPE_TEXT:
                if ( format.language != null && format.language.equals(this.subtitleLanguage) ) {
                  // Current subtitle language, select this track
                  override = new DefaultTrackSelector.SelectionOverride(i, 0);
                  builder.setIsDisabled(true);
                }
                break;
              default:
                break;
            }
            if ( override != null ) {
              builder.setOverride(override);
              break;
            }
          }
        }
        AlertDialog dialog = builder.build();
        dialog.setOnDismissListener(d -> activity.onTrackDialogDismissed(d));
        dialog.show();
      }
    }

    if ( playerControls != null ) {
      playerControls.removeFadeMessages();
    }
  }

  /**
   * Stores the first override returned by the dialog and applies it to the selector with the
   * disabled flag. The video choice is persisted as width "x" height, which onTracksChanged parses
   * back. The subtitle choice is persisted as a language, as "none" when disabled, or removed, in
   * which case the same fallbacks as onTracksChanged pick a track.
   */
  private void applyTrackSelection(MappingTrackSelector.MappedTrackInfo mappedTrackInfo, int rendererIndex,
      int renderType, boolean isDisabled, List overrides) {
    TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(rendererIndex);
    DefaultTrackSelector.SelectionOverride override = overrides.isEmpty() ? null
        : (DefaultTrackSelector.SelectionOverride) overrides.get(0);
    switch (renderType) {
      case C.TRACK_TYPE_AUDIO:
        audioOverride = override;
        break;
      case C.TRACK_TYPE_VIDEO:
        videoOverride = override;
        SharedPreferences preferences = getSharedPreferences("user_player_pref", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if ( override != null && override.tracks.length > 0 ) {
          Format format = trackGroupArray.get(override.groupIndex).getFormat(override.tracks[0]);
          // For example a 1280 by 720 format is stored as "1280x720".
          String quality = format.width+"x"+format.height;
          editor.putString( "user_pref_quality", quality);
        } else {
          editor.remove( "user_pref_quality");
        }
        editor.apply();
        break;
      case C.TRACK_TYPE_TEXT:
        preferences = getSharedPreferences("user_player_pref", MODE_PRIVATE);
        editor = preferences.edit();
        if (override != null && override.tracks.length > 0) {
          Format format = trackGroupArray.get(override.groupIndex).getFormat(override.tracks[0]);
          editor.putString( "user_pref_sub", format.language);
          subtitleLanguage = format.language;
        } else if (isDisabled){
          // "none" makes onTracksChanged skip the subtitle fallbacks on the next start.
          editor.putString( "user_pref_sub", "none");
        } else {
          editor.remove( "user_pref_sub");

          String vttLang = null;
          if ( subtitles != null ) {
            for (int isub = 0; isub < subtitles.size(); isub++) {
              Subtitle subtitle = subtitles.get(isub);
              if (subtitle.isDefault()) {
                vttLang = subtitle.getLang();
              }
            }
          }

          if ( vttLang != null ) {
            for (int i = 0; i < trackGroupArray.length; i++) {
              TrackGroup trackGroup = trackGroupArray.get(i);
              if (trackGroup.length > 0) {
                Format format = trackGroup.getFormat(0);
                // Here the first group whose first format matches the default subtitle language
                // wins, because the loop breaks.
                if (format.language != null && format.language.equalsIgnoreCase(vttLang) ) {
                  override = new DefaultTrackSelector.SelectionOverride(i, 0);
                  break;
                }
              }
            }
          }

          if ( override == null ) {
            String systemLocale = Locale.getDefault().getLanguage();
            for (int i = 0; i < trackGroupArray.length; i++) {
              TrackGroup trackGroup = trackGroupArray.get(i);
              if (trackGroup.length > 0) {
                Format format = trackGroup.getFormat(0);
                // Prefer the system language, otherwise fall back to the first track found
                if (format.language != null && ( format.language.equalsIgnoreCase(systemLocale) || override == null ) ) {
                  override = new DefaultTrackSelector.SelectionOverride(i, 0);
                }
              }
            }
          }

        }
        editor.apply();
        break;
      default:
        break;
    }
    // Runs for every type, so disabling or clearing also reaches the selector.
    trackSelector.setParameters(TrackSelectionUtil.updateParametersWithOverride(trackSelector.getParameters(),
        rendererIndex, trackGroupArray, isDisabled, override));
  }

  /**
   * Returns focus to the view that had it before the dialog and shows the controls for 3000 ms.
   */
  private void onTrackDialogDismissed(DialogInterface dialogInterface) {
    if (focusedViewBeforeDialog != null) {
      focusedViewBeforeDialog.requestFocus();
    }
    if ( playerControls != null ) {
      playerControls.show(3000);
    }
  }

  /**
   * Stops the timer first so no tick reads a released player, and optionally sends progress. The
   * position is stored in savedPosition and startPosition for reloadEpisode before the player,
   * source and selector are dropped. The ads loader is detached and the DRM session released.
   * rootView is cleared so setupTouchListener installs its listener again.
   */
  private void releasePlayer(boolean updateResumePosition) {
    if (player != null) {
      stopStatsTimer();
      if ( updateResumePosition && contentId > 0 && statsShowId > 0 && player.getDuration() > 0 && player.getCurrentPosition() > 0 ) {
        saveStats(contentId, statsShowId, (int) player.getCurrentPosition(), (int) player.getDuration(), statsTickCount, userHasBought || !user.isAccountValidSVOD() ? false : true );
      }
      savePlayerState();
      if (debugHelper != null) {
        debugHelper.stop();
        debugHelper = null;
      }
      savedPosition = player.getCurrentPosition();
      // The long position is cast to int, which holds for positions up to about 24 days.
      startPosition = (int) savedPosition;
      player.release();
      player = null;
      mediaSource = null;
      trackSelector = null;
    }

    if (adsLoader != null) {
      adsLoader.setPlayer(null);
    }
    releaseDrmSessionManager();

    if (rootView != null) {
      rootView.setOnTouchListener(null);
      rootView.setOnKeyListener(null);
      rootView = null;
    }
  }

  /**
   * Nulling the field lets initializePlayer tell whether a new DRM session was built.
   */
  private void releaseDrmSessionManager() {
    if (drmSessionManager != null) {
      drmSessionManager.release();
      drmSessionManager = null;
    }
  }

  /**
   * Releases the player with a progress report.
   */
  private void stopPlayback() {
    releasePlayer(true);
  }

  /**
   * Passes resetPosition false so the episode resumes at startPosition.
   */
  private void reloadEpisode() {
    loadEpisode(episodeItemId, durationMs, startPosition, userHasBought, false);
  }

  /**
   * Sends progress without waiting; the result is only logged.
   */
  private void saveStats(int contentId, int showId, int position, int totalDuration, int ticks, Boolean hasSVOD) {
    sendPlayerStats(contentId, showId, position, totalDuration, ticks, hasSVOD, new WebClientCallback(){
      @Override
      public void onResult(WelleliaWebClient.ResponseStatus status, String errorMessage, String bodyError) {
        if (status != WelleliaWebClient.ResponseStatus.OK) {
          Log.d("PlayerActivity", "Save Stats NOT OK " + errorMessage);
        } else {
          Log.d("PlayerActivity", "Save Stats OK");
        }
      }
    });
  }

  /**
   * Without network nothing is sent and the callback is not called. Positions go out in whole
   * seconds, for example 95999 ms becomes 95.
   */
  private void sendPlayerStats(int contentId, int showId, int position, int totalDuration, int ticks, Boolean hasSVOD, WebClientCallback callback) {
    if ( BaseContextHelper.isNetworkAvailable(this) ) {
      webClient.savePlaytimeProgress(contentId, showId, position / 1000, totalDuration / 1000, ticks, hasSVOD, callback);
    }
  }

  /**
   * Every playback error, decoder initialization failures included, maps to the same generic
   * message with code 0.
   */
  private class PlayerErrorMessageProvider implements ErrorMessageProvider<ExoPlaybackException> {

    @Override
    public Pair<Integer, String> getErrorMessage(ExoPlaybackException e) {
      String errorString = VideoActivity.this.getString(R.string.error_has_occured);
      if (e.type == ExoPlaybackException.TYPE_RENDERER) {
        Exception cause = e.getRendererException();
        if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
          // Special case for decoder initialization failures.
          MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
              (MediaCodecRenderer.DecoderInitializationException) cause;
        }
      }
      return Pair.create(0, errorString);
    }
  }

  @Override
  public void onSeekProcessed() {

  }

  /**
   * PlayerView calls this when playback must be prepared again, for example after an error; it
   * rebuilds or re-prepares with auto-play.
   */
  @Override
  public void preparePlayback() {
    initializePlayer(true);
  }

  /**
   * When no player exists, checks the storage permission, builds DRM for DASH, then the selector,
   * load control, player and merged source. It binds the controllers and flags a reload. In every
   * case it seeks to a saved start, sends progress when one is known, prepares when flagged and
   * applies autoPlay.
   */
  @SuppressWarnings({"ReferenceEquality", "StringEquality"})
  final void initializePlayer(boolean autoPlay) {
    boolean needNewPlayer = player == null;

    if (needNewPlayer) {
      // When a permission request is issued, onRequestPermissionsResult calls back into this
      // method once the user answers.
      if ( Util.maybeRequestReadExternalStoragePermission(this, mediaUri) ) {
        return;
      }

      if ( streamType == C.TYPE_DASH ) {
        // The key id goes into the license URL's query.
        String drmLicenseUrl = "https://app-api.streaming.example/api/key/widevineapp?kid=" + drmKeyId;
        List<String> keyRequestPropertiesArray = new ArrayList<String>( );

        keyRequestPropertiesArray.add("Authorization");
        keyRequestPropertiesArray.add(authToken);

        keyRequestPropertiesArray.add("Content-Type");
        keyRequestPropertiesArray.add("application/octet-stream");

        String[] keyRequestPropertiesArray2 = keyRequestPropertiesArray.toArray(new String[0] );
        int helpMessageStringId;
        if (Util.SDK_INT < 18) {
          helpMessageStringId = R.string.error_drm_not_supported;
        } else {
          helpMessageStringId = R.string.error_drm_unsupported_scheme;
          try {
            UUID drmSchemeUuid = Util.getDrmUuid("widevine");
            if (drmSchemeUuid != null) {
              drmSessionManager =
                  createDrmSessionManager(drmSchemeUuid, drmLicenseUrl, authToken, user.getUserId(), drmKeyId, deviceId);
              helpMessageStringId = R.string.error_drm_unknown;
            }
          } catch (UnsupportedDrmException e) {
            helpMessageStringId = (e.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME)
                ? R.string.error_drm_unsupported_scheme : R.string.error_drm_unknown;
          }
        }
        // Without a DRM session a DASH stream cannot play, so the matching message is shown and
        // the activity finishes.
        if (drmSessionManager == null) {
          showToast(this.getString(helpMessageStringId));
          finish();
          return;
        }
      }

      // The first three arguments are 2000 ms thresholds for raising quality, lowering quality and
      // keeping buffered media after a switch.
      AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory(2000, 2000, 2000, 2000f);

      DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this);

      trackSelector = new DefaultTrackSelector(this, trackSelectionFactory);
      trackSelector.setParameters(trackSelectorParameters);

      // Buffers between 30 and 60 seconds, starting playback after 4 seconds buffered and after 8
      // seconds following a rebuffer, with time limits winning over byte limits.
      DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
          .setAllocator(new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE))
          .setBufferDurationsMs(30000, 60000, 4000, 8000)
          .setPrioritizeTimeOverSizeThresholds(true)
          .build();


      bandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();

      SimpleExoPlayer.Builder builder = new SimpleExoPlayer.Builder(this, renderersFactory);
      builder.setBandwidthMeter(bandwidthMeter);
      builder.setTrackSelector(trackSelector);
      builder.setLoadControl(loadControl);
      player = builder.build();
      // This activity receives the player events that drive the timer, loader, track buttons and
      // end flow.
      player.addListener(this);
      // releasePlayer stopped the timer, so every new player starts it again.
      startStatsTimer();
      player.setPlayWhenReady(this.autoPlay);
      player.addAnalyticsListener(new EventLogger(trackSelector));

      playerView.setPlaybackPreparer(this);

      playerView.hideController();
      // The PlayerView's controller is turned off so only the custom one shows.
      playerView.setUseController(false);
      playerControls.setPlayer(player);
      playerControls.setEnabled(true);

      if (debugTextView != null) {
        debugHelper = new DebugTextViewHelper(player, debugTextView);
        debugHelper.start();
      }

      List<MediaSource> mediaSources = new ArrayList<>();
      releaseAdsLoader();
      MediaSource contentSource;
      // Subscribers and buyers get the plain source; the ads branch needs episodeItem non-null for
      // the ad tag URI and ad id.
      if ( user != null && ( user.isAccountValidSVOD() || ( episodeItem != null && episodeItem.isAlreadyBought() ) ) ) {
        contentSource = buildMediaSource(mediaUri, drmSessionManager);
      } else {
        // Users without a subscription or purchase get ads around the content
        adsLoader = new ImaAdsLoader.Builder(this).build();
        contentSource = new AdsMediaSource(buildMediaSource(mediaUri, drmSessionManager),
            new DataSpec.Builder().setUri(Uri.parse(WelleliaWebClient.adsUrl + episodeItem.getId())).build(),
            episodeItem.getId(), new DefaultMediaSourceFactory(dataSourceFactory), adsLoader, playerView);
      }
      mediaSources.add(contentSource);
      if ( subtitles != null && subtitles.size() > 0 ) {
        for (Subtitle subtitle : subtitles) {
          // Only subtitle URLs containing ".vtt" are side-loaded, as text/vtt tracks tagged with
          // their language.
          if ( !subtitle.getUrl().contains(".vtt") ) {
            continue;
          }
          Uri subtitleUri = Uri.parse(subtitle.getUrl());
          mediaSources.add(new SingleSampleMediaSource.Factory(dataSourceFactory)
              .createMediaSource(new MediaItem.Subtitle(subtitleUri, "text/vtt", subtitle.getLang()), C.TIME_UNSET));
        }
      }
      // The content and subtitle sources play as one, so the subtitles appear as extra text track
      // groups.
      mediaSource = new MergingMediaSource(mediaSources.toArray(new MediaSource[0]));
      needsSourceReload = true;
    }
    // A set window index or a position other than 0 counts as a start point to seek to.
    boolean haveStartPosition = windowIndex != C.INDEX_UNSET || playbackPositionMs != 0;
    if (haveStartPosition) {
      if (windowIndex != C.INDEX_UNSET) {
        player.seekTo(windowIndex, playbackPositionMs);
      } else {
        player.seekTo(playbackPositionMs);
      }
      if ( playbackPositionMs != 0 && !isFinishing() ) {
        Toast.makeText(this, R.string.continueWatching, Toast.LENGTH_SHORT).show();
      }
    }
    playerView.setPlayer(player);
    if (adsLoader != null) {
      adsLoader.setPlayer(player);
    }

    if ( contentId > 0 && statsShowId > 0 && player.getDuration() > 0 && player.getCurrentPosition() > 0 ) {
      saveStats(contentId, statsShowId, (int) player.getCurrentPosition(), (int) player.getDuration(), statsTickCount, userHasBought || !user.isAccountValidSVOD() ? false : true );
    }

    if (needsSourceReload) {
      // The position is reset only when there is no start point, so a seek made above is kept; the
      // player state is not reset.
      player.prepare(mediaSource, !haveStartPosition, false);
      needsSourceReload = false;
      updateTrackButtons();
    }
    // The argument decides the final play state, overriding the saved value used when the player
    // was built.
    player.setPlayWhenReady(autoPlay);
  }

  /**
   * Releasing clears the ads loader's overlay views as well, so old ad UI does not stay over the
   * next episode.
   */
  private void releaseAdsLoader() {
    if (adsLoader != null) {
      adsLoader.release();
      adsLoader = null;
      playerView.getOverlayFrameLayout().removeAllViews();
    }
  }

  /**
   * Only while the activity is started: marks the source for reload, saves the resume point, shows
   * the retry button and shows the controls.
   */
  @Override
  public void onPlayerError(ExoPlaybackException error) {
    if ( isActivityStarted == true ) {
      needsSourceReload = true;
      savePlayerState();
      updateTrackButtons();
      showControls();
    }
  }

  /**
   * Hides the next-episode layout and shows the controls. If the position lies inside a leap and
   * leaps are enabled, a labelled skip button seeks to the leap's end and the controls show for
   * 5000 ms. The system bars are revealed while the controls show.
   */
  public void showControls() {
    if ( player != null ) {
      if ( nextEpisodeLayout.getVisibility() == View.VISIBLE ) {
        nextEpisodeLayout.setVisibility(View.GONE);
      }
      if (playerControls != null) {
        // episodeItem must be non-null here. Leap bounds are in seconds and converted to ms. An
        // empty leap list shows the plain controls, as a leap that does not match does.
        List<ParsedLeaps> leaps = episodeItem.getParsedLeaps();
        if (leaps.isEmpty()) {
          playerControls.show(0);
        }
        for (final ParsedLeaps leap : leaps) {
          // For example a leap from 85.0 to 175.5 seconds matches at position 100000 ms, because
          // 85000 <= 100000 < 175500, and the button seeks to 175500.
          if( leap.getStart() * 1000.0 <= player.getCurrentPosition() &&  (leap.getEnd() * 1000.0) > player.getCurrentPosition() && leapsEnabled) {
            Button leapsButton = playerControls.getLeapsButton();
            leapsButton.setText( ParsedLeaps.getParsedLeapsTypeStrByType( this, leap.getType()));
            leapsButton.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view)
              {
                player.seekTo( Math.round(leap.getEnd() * 1000.0) );
                playerControls.hide();
              }
            });
            playerControls.showWithOptions(5000, true, true, false);
            break;
          } else {
            playerControls.show(0);
          }
        }
        getWindow().getDecorView().setSystemUiVisibility(0);
      }
      playerOverlay.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Hides the controls and the overlay and restores the immersive flags that showControls cleared.
   */
  private void hideControls() {
    if ( player != null ) {
      if ( playerControls != null ) {
        playerControls.hide();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        playerOverlay.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Does nothing while rootView is set; after releasePlayer clears it, the next call finds the
   * root again and installs the listener.
   */
  private void setupTouchListener() {

    if ( rootView == null ) {
      rootView = findViewById(R.id.root);

      rootView.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          // A press toggles the controls and a release triggers performClick for accessibility;
          // returning true consumes every touch event.
          if (event.getAction() == MotionEvent.ACTION_DOWN) {
            toggleControls();
          } else if (event.getAction() == MotionEvent.ACTION_UP) {
            v.performClick();
          }
          return true;
        }
      });
    }
  }
}
