/*
 * Draws a playback-control overlay for an ExoPlayer and handles the remote and touch input for it.
 * setAnchorView inflates and binds the control layout, show and showWithOptions attach this view
 * to the anchor, and hide detaches it. A ControllerHandler runs two messages: SHOW_PROGRESS
 * refreshes the seek bar and time labels about once a second while playing and visible, and
 * FADE_OUT hides the overlay after a timeout. Seek-bar drags and key presses act on the player and
 * then show the overlay again. When the position lies inside one of the episode's leaps, the leaps
 * button is labelled, set to jump past it, and shown for 5000 ms instead of 3000.
 */
package app.browse;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.wellelia.androidtv.R;
import com.wellelia.wakanimapp.common.models.CatalogueEpisodeItemExtendedInformation;
import com.wellelia.wakanimapp.common.models.ParsedLeaps;
import com.wellelia.wakanimapp.test.VideoActivity;
import com.wellelia.wakanimapp.test.WelleliaActivity;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

public class VideoControllerView extends FrameLayout {
    private static final String TAG = "VideoControllerView";

    /**
     * Used to inflate the layout, to label leaps and, by cast, to reach the hosting activity for
     * back handling.
     */
    private Context context;
    /**
     * Holds the leaps that the playback position is checked against; set through
     * setCurrentEpisode.
     */
    private CatalogueEpisodeItemExtendedInformation currentEpisode;
    private SimpleExoPlayer player;
    /**
     * The parent this view is added to on show and removed from on hide; while it is null, show
     * and hide do nothing.
     */
    private ViewGroup anchorView;
    /**
     * Root of the inflated control layout; updatePlayPauseButton returns early until it is set.
     */
    private View controllerView;
    private TextView titleLine1;
    private TextView titleLine2;
    private ImageView playerImageIcon;
    private ImageButton nextButton;
    private ImageButton prevButton;
    private ImageButton pauseButton;
    private ImageButton videoButton;
    private ImageButton audioButton;
    private ImageButton backButton;
    private ImageButton watchlistButton;
    private ImageButton replay30Button;
    private ImageButton retryButton;
    private ImageButton restartButton;
    private SeekBar progressBar;
    private Button leapsButton;
    private TextView endTimeView;
    private TextView currentTimeView;
    /**
     * Reused by formatTime, which clears it before each format so the output does not pile up.
     */
    StringBuilder formatBuilder;
    Formatter formatter;

    private LinearLayout topLayout;
    private LinearLayout bottomLayout;
    private LinearLayout leapsLayout;

    /**
     * True from the moment showWithOptions attaches the view until hide; SHOW_PROGRESS keeps
     * rescheduling only while it is set.
     */
    private boolean visible;
    /**
     * Set in the constructor; onProgressChanged and dispatchKeyEvent check it before searching the
     * leaps.
     */
    private boolean leapsEnabled;

    /**
     * True while a finger is on the seek bar. During that time updateProgress leaves the bar alone
     * and returns 0, and the handler stops rescheduling, so the bar does not jump under the drag.
     */
    private boolean userSeeking;
    /**
     * Posts to the thread that creates this view, so the refresh and hide calls it makes stay on
     * that thread.
     */
    private Handler handler = new ControllerHandler(this);
    /**
     * Only user changes seek. Each one moves the player, refreshes the labels, and reshows the
     * overlay with or without the leaps section.
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (player == null) {
                return;
            }

            // Changes are ignored while an ad plays; showWithOptions and the seek keys
            // apply the same check.
            if (player.isPlayingAd()) {
                return;
            }

            if (!fromUser) {
                return;
            }

            player.getDuration();
            long newPosition = progress;
            double leapStartInMilisec = 0;
            double leapEndInMilisec = 0;
            boolean insideLeaps = false;

            // Progress is passed straight to seekTo. The units match only because updateProgress sets
            // the bar max to getDuration(); until then the max is 1000 from bindViews.
            player.seekTo((int) newPosition);
            if (currentTimeView != null) {
                currentTimeView.setText(formatTime((int) newPosition));
            }

            // Pending refresh and fade messages are dropped; the show call below queues fresh
            // ones.
            handler.removeMessages(SHOW_PROGRESS);
            handler.removeMessages(FADE_OUT);

            // Leap bounds are in seconds and are scaled by 1000 to compare with the position. Ranges
            // include the start and exclude the end. This loop has no break, so when ranges
            // overlap the last match sets the button.
            if (currentEpisode != null && leapsEnabled == true) {
                for (final ParsedLeaps parsedLeaps : currentEpisode.getParsedLeaps() ) {

                    // Example: start 90 and end 120 give 90000 ≤ position < 120000.
                    leapStartInMilisec = parsedLeaps.getStart()*1000.0;
                    leapEndInMilisec = parsedLeaps.getEnd()*1000.0;

                    if (player.getCurrentPosition() >= leapStartInMilisec && player.getCurrentPosition() < leapEndInMilisec) {
                        insideLeaps = true;
                        // The label comes from the leap's type. The click jumps to the leap's end
                        // in milliseconds, for example an end of 120 seeks to 120000, and then
                        // hides the overlay.
                        leapsButton.setText(parsedLeaps.getParsedLeapsTypeStrByType(context, parsedLeaps.getType()));
                        leapsButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                player.seekTo(Math.round(parsedLeaps.getEnd()*1000));
                                hide();
                            }
                        });
                    }
                }
            }

            // Inside a leap the overlay shows its leaps section for 5000 ms without moving focus
            // to it; otherwise it uses the plain 3000 ms show.
            if (insideLeaps) {
                showWithOptions(5000, true, true, false);
            } else {
                show(3000);
            }

            updateProgress();
            updatePlayPauseButton();
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            // Both timers stop so the overlay stays up and the bar is not rewritten while the user
            // drags.
            userSeeking = true;

            handler.removeMessages(SHOW_PROGRESS);
            handler.removeMessages(FADE_OUT);
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            // The flag is cleared first, because updateProgress does nothing while it is set.
            userSeeking = false;
            updateProgress();
            updatePlayPauseButton();

            double leapStartInMilisec = 0;
            double leapEndInMilisec = 0;
            boolean insideLeaps = false;

            if (currentEpisode != null) {
                for (final ParsedLeaps parsedLeaps : currentEpisode.getParsedLeaps() ) {

                    leapStartInMilisec = parsedLeaps.getStart()*1000.0;
                    leapEndInMilisec = parsedLeaps.getEnd()*1000.0;

                    if (player.getCurrentPosition() >= leapStartInMilisec && player.getCurrentPosition() < leapEndInMilisec) {
                        insideLeaps = true;
                        leapsButton.setText(parsedLeaps.getParsedLeapsTypeStrByType(context, parsedLeaps.getType()));
                        leapsButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                player.seekTo(Math.round(parsedLeaps.getEnd()*1000));
                                hide();
                            }
                        });
                        // Unlike onProgressChanged, this loop stops at the first matching leap.
                        break;
                    }
                }
            }

            if (insideLeaps) {
                showWithOptions(5000, true, true, false);
            } else {
                show(3000);
            }
        }
    };

    /**
     * Holds the view only through a WeakReference, so queued messages do not keep it from being
     * garbage collected.
     */
    private static class ControllerHandler extends Handler {
        private final WeakReference<VideoControllerView> controllerRef;

        ControllerHandler(VideoControllerView controllerView) {
            controllerRef = new WeakReference<>(controllerView);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoControllerView controller = controllerRef.get();
            // Messages that arrive after the view is gone, or before a player is set, are dropped.
            if (controller == null || controller.player == null) {
                return;
            }

            int pos;
            switch (msg.what) {
                case FADE_OUT:
                    controller.hide();
                    break;
                case SHOW_PROGRESS:
                    pos = controller.updateProgress();
                    if (!controller.userSeeking && controller.visible) {
                        // Keep refreshing the progress only while playing, aligned on the next second
                        if (controller.player.getPlayWhenReady() && controller.player.getPlaybackState() == Player.STATE_READY) {
                            msg = obtainMessage(SHOW_PROGRESS);
                            // The delay lands the next refresh on the next whole second of
                            // position. For example, a position of 12345 gives 1000 − 345 = 655
                            // ms, so the next refresh comes at about 13000.
                            long delayMs = (1000 - (pos % 1000));
                            sendMessageDelayed(msg, delayMs);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Nothing is inflated here; setAnchorView builds the control layout.
     */
    public VideoControllerView(Context context, boolean leapsEnabled) {
        super(context);
        this.context = context;
        this.leapsEnabled = leapsEnabled;

        Log.i(TAG, "VideoControllerView");
    }

    private void updateLayout() {
    }

    private void togglePlayback() {
        if (player == null) {
            return;
        }

        // Playback is asked for unless it already plays in STATE_READY. This is the same test
        // updatePlayPauseButton uses for the pause icon, so a press always flips what the icon
        // shows.
        player.setPlayWhenReady(!player.getPlayWhenReady() || player.getPlaybackState()!=Player.STATE_READY);
        updatePlayPauseButton();
    }

    /**
     * Looks up the controls in rootView, keeps them in fields, and wires the back, replay, pause
     * and restart clicks. Next and previous are hidden right away.
     */
    private void bindViews(View rootView) {
        playerImageIcon = (ImageView)rootView.findViewById(R.id.player_imageicon);

        titleLine1 = (TextView) rootView.findViewById(R.id.title_line_1);
        titleLine2 = (TextView) rootView.findViewById(R.id.title_line_2);
        backButton = (ImageButton) rootView.findViewById(R.id.back);

        if (backButton != null) {
            // The click casts context to WelleliaActivity, so the view must be created with that
            // kind of activity.
            backButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((WelleliaActivity) context).onBackPressed();
                }
            });
        }

        retryButton = (ImageButton) rootView.findViewById(R.id.retry);

        videoButton = (ImageButton) rootView.findViewById(R.id.video_controls);
        audioButton = (ImageButton) rootView.findViewById(R.id.audio_controls);

        watchlistButton = (ImageButton) rootView.findViewById(R.id.watchlist_button);

        replay30Button = (ImageButton) rootView.findViewById(R.id.replay_30);

        if (replay30Button != null) {
            replay30Button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (player == null) {
                        return;
                    }

                    if (player.getCurrentPosition() >= 0) {
                        // Step back 30000 ms from the position, then start playback unless it
                        // already plays in STATE_READY.
                        long net = player.getCurrentPosition() - 30000;
                        player.seekTo(net );

                        if (!player.getPlayWhenReady() || player.getPlaybackState()!=Player.STATE_READY) {
                            player.setPlayWhenReady(true);
                        }
                    }
                }
            });
        }

        pauseButton = (ImageButton)rootView.findViewById(R.id.pause);

        if (pauseButton != null) {
            // The pause button takes the first focus, so a centre press on a fresh overlay toggles
            // playback.
            pauseButton.requestFocus();
            pauseButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePlayback();
                    // Each press also restarts the 3000 ms hide timer.
                    show(3000);
                }
            });
        }

        nextButton = (ImageButton)rootView.findViewById(R.id.next);

        nextButton.setVisibility(View.GONE);

        prevButton = (ImageButton)rootView.findViewById(R.id.prev);

        prevButton.setVisibility(View.GONE);

        restartButton = (ImageButton)rootView.findViewById(R.id.restart);

        if (restartButton != null) {
            restartButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (player == null) {
                        return;
                    }

                    if (player.getCurrentPosition() >= 0) {
                        // Restart always goes to position 0 and then starts playback unless it is
                        // already playing in STATE_READY.
                        player.seekTo(0);

                        if (!player.getPlayWhenReady() || player.getPlaybackState()!=Player.STATE_READY) {
                            player.setPlayWhenReady(true);
                        }
                    }
                }
            });
        }

        progressBar = (SeekBar)rootView.findViewById(R.id.mediacontroller_progress);

        if (progressBar != null) {
            progressBar.setOnSeekBarChangeListener(seekListener);
            progressBar.setMax(1000);
        }

        // The end-time view uses the id time from androidx.media's R, so both layouts must define
        // that id.
        endTimeView = (TextView)rootView.findViewById(androidx.media.R.id.time);
        currentTimeView = (TextView)rootView.findViewById(R.id.time_current);
        formatBuilder = new StringBuilder();
        // The formatter writes into formatBuilder using the default locale.
        formatter = new Formatter(formatBuilder, Locale.getDefault());

        topLayout = (LinearLayout)rootView.findViewById(R.id.media_controller_top);
        bottomLayout = (LinearLayout)rootView.findViewById(R.id.media_controller_bottom);
        leapsLayout = (LinearLayout)rootView.findViewById(R.id.media_controller_leaps);
        leapsButton = (Button)rootView.findViewById(R.id.leaps_btn);
    }

    /**
     * Returns the position in ms, or 0 with no player or during a drag. The bar's progress is set
     * only when the duration is positive. When the duration is nonzero it becomes the bar's max,
     * so progress and max are both in ms, and each key step moves the bar by 10000 ms.
     */
    private int updateProgress() {
        if (player == null || userSeeking) {
            return 0;
        }

        int position = (int)player.getCurrentPosition();
        int duration = (int)player.getDuration();

        if (progressBar != null) {
            if (duration > 0) {
                progressBar.setProgress(position);
            }

            int percent = player.getBufferedPercentage();
            // The buffered percentage is scaled to the bar's max, e.g. 50 of 1000 becomes 500.
            progressBar.setSecondaryProgress(percent * progressBar.getMax() / 100);

            if (player.getDuration() != 0) {
                progressBar.setMax((int)player.getDuration());
                progressBar.setKeyProgressIncrement(10000);
            }
        }

        if (endTimeView != null) {
            endTimeView.setText(formatTime(duration));
        }

        if (currentTimeView != null) {
            currentTimeView.setText(formatTime(position));
        }

        return position;
    }

    /**
     * Formats milliseconds as h:mm:ss or mm:ss. For example, 3725000 ms is 3725 s and gives
     * 1:02:05, while 65000 ms gives 01:05.
     */
    private String formatTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours   = totalSeconds / 3600;

        formatBuilder.setLength(0);
        return hours > 0
                ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * With no player, every key is consumed and does nothing. Otherwise the leap lookup runs first
     * so that each branch below can choose between the 5000 ms leaps view and the plain 3000 ms
     * show.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (player == null) {
            return true;
        }

        double leapStartInMilisec = 0;
        double leapEndInMilisec = 0;
        boolean insideLeaps = false;

        if (leapsEnabled == true) {
            for (final ParsedLeaps parsedLeaps : currentEpisode.getParsedLeaps() ) {

                leapStartInMilisec = parsedLeaps.getStart() * 1000.0;
                leapEndInMilisec = parsedLeaps.getEnd() * 1000.0;

                if (player.getCurrentPosition() >= leapStartInMilisec && player.getCurrentPosition() < leapEndInMilisec) {
                    insideLeaps = true;
                    leapsButton.setText(parsedLeaps.getParsedLeapsTypeStrByType(context, parsedLeaps.getType()));
                    leapsButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            player.seekTo(Math.round(parsedLeaps.getEnd() * 1000));
                            hide();
                        }
                    });
                    break;
                }
            }
        }

        int keyCode = event.getKeyCode();
        // True only for the first ACTION_DOWN of a press, not for key repeats or ACTION_UP.
        final boolean uniqueDown = event.getRepeatCount() == 0
                && event.getAction() == KeyEvent.ACTION_DOWN;

        // When the overlay is hidden, a D-pad press only reveals it and is consumed, so focus does
        // not move. When it is showing, the press falls through, reshows the overlay, and reaches
        // super for normal focus movement.
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {

            if (!isShowing()) {
                if (insideLeaps) {
                    showWithOptions(5000, true, true, false);
                } else {
                    show(3000);
                }
                return true;
            }
        }

        // Every ACTION_DOWN, including repeats from a held key, moves 10000 ms ahead, clamped to
        // the duration. Both down and up are consumed.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD && !player.isPlayingAd()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                long newPosition = player.getCurrentPosition() + 10000;
                if (newPosition < player.getDuration()) {
                    player.seekTo(newPosition);
                } else {
                    player.seekTo(player.getDuration());
                }
                show(3000);
            }

            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND && !player.isPlayingAd()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Clamped at 0. For example, a position of 5000 gives -5000, so the seek goes to 0.
                long newPosition = player.getCurrentPosition() - 10000;

                if (newPosition > 0L) {
                    player.seekTo(newPosition);
                } else {
                    player.seekTo(0);
                }

                show(3000);
            }

            return true;
        }

        // The keys below act once per press and ignore repeats.
        if (uniqueDown) {
            if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                    || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                    || keyCode == KeyEvent.KEYCODE_SPACE) {
                togglePlayback();

                if (insideLeaps) {
                    showWithOptions(5000, true, true, false);
                } else {
                    show(3000);

                    if (pauseButton != null) {
                        pauseButton.requestFocus();
                    }
                }

                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                // Play only starts playback when it is not already playing in STATE_READY; the
                // overlay is shown either way.
                if (!player.getPlayWhenReady() || player.getPlaybackState()!=Player.STATE_READY) {
                    player.setPlayWhenReady(true);
                    updatePlayPauseButton();
                }

                if (insideLeaps) {
                    showWithOptions(5000, true, true, false);
                } else {
                    show(3000);
                }

                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
                // Pause and stop act, and reshow the overlay, only when playback is running;
                // otherwise the key is just consumed.
                if (player.getPlayWhenReady() && player.getPlaybackState()==Player.STATE_READY) {
                    player.setPlayWhenReady(false);
                    updatePlayPauseButton();

                    if (insideLeaps) {
                        showWithOptions(5000, true, true, false);
                    } else {
                        show(3000);
                    }
                }

                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && !isShowing()) {
                if (player.getPlayWhenReady() && player.getPlaybackState()==Player.STATE_READY) {
                    player.setPlayWhenReady(false);
                } else {
                    player.setPlayWhenReady(true);
                }

                updatePlayPauseButton();

                if (insideLeaps) {
                    showWithOptions(5000, true, true, false);
                } else {
                    show(3000);
                }

                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                    || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                    || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
                // Volume keys go to super without reshowing the overlay.
                return super.dispatchKeyEvent(event);
            } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                hide();

                return true;
            } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_BUTTON_B)  {
                // Back hides a showing overlay; otherwise it closes the activity, which must then
                // be a VideoActivity.
                if (isShowing()) {
                    hide();
                } else {
                    ((VideoActivity)context).finish();
                }

                return true;
            }

            // Any other first key press reshows the overlay and is then dispatched normally.
            if (insideLeaps) {
                showWithOptions(5000, true, true, false);
            } else {
                show(3000);
            }
        }

        return super.dispatchKeyEvent(event);
    }

    public ImageButton getAudioButton() {
        return audioButton;
    }

    public Button getLeapsButton() {
        return leapsButton;
    }

    public ImageButton getNextButton() {
        return nextButton;
    }

    public ImageView getPlayerImageicon() {
        return playerImageIcon;
    }

    public ImageButton getPrevButton() {
        return prevButton;
    }

    public ImageButton getRetryButton() {
        return retryButton;
    }

    public ImageButton getVideoButton() {
        return videoButton;
    }

    public ImageButton getWatchlistButton() {
        return watchlistButton;
    }

    /**
     * Binds views only if controllerView already exists; the normal path binds in
     * createControllerView.
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        if (controllerView != null) {
            bindViews(controllerView);
        }
    }

    /**
     * Any touch shows the overlay for 3000 ms and is consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        show(3000);

        return true;
    }

    /**
     * Trackball motion shows the overlay but returns false, so it is not consumed.
     */
    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        show(3000);

        return false;
    }

    /**
     * Every section is left GONE, so each later show must set them again, which showWithOptions
     * does. A queued FADE_OUT is not removed here.
     */
    public void hide() {
        if (anchorView == null) {
            return;
        }

        topLayout.setVisibility(GONE);
        bottomLayout.setVisibility(GONE);

        leapsLayout.setVisibility(GONE);
        leapsButton.setVisibility(GONE);

        try {
            anchorView.removeView(this);
            handler.removeMessages(SHOW_PROGRESS);
        } catch (IllegalArgumentException ex) {
            Log.w("MediaController", "already removed");
        }

        visible = false;
    }

    public boolean isShowing() {
        return visible;
    }

    /**
     * Inflates one of two control layouts and binds its views into the fields.
     */
    protected View createControllerView() {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Both layouts must define every id bindViews looks up. The Fire TV layout goes with the
        // Amazon build, which Flags.AMAZON_BUILD marks as in MainActivity.
        controllerView = Flags.AMAZON_BUILD==false ?
                inflater.inflate(R.layout.media_controller, null) :
                inflater.inflate(R.layout.media_controller_firetv, null);

        bindViews(controllerView);

        return controllerView;
    }

    /**
     * Replaces this view's children with a fresh control layout and rebinds every field. The view
     * is not added to the anchor here; showWithOptions does that.
     */
    public void setAnchorView(ViewGroup view) {
        anchorView = view;

        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        removeAllViews();

        View v = createControllerView();
        addView(v, frameParams);
    }

    /**
     * Takes effect at the next leap lookup; no visible state changes here.
     */
    public void setCurrentEpisode(CatalogueEpisodeItemExtendedInformation currentEpisode) {
        this.currentEpisode = currentEpisode;
    }

    /**
     * Passes the enabled state to the controls that were found in the layout, then to the
     * FrameLayout itself.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (pauseButton != null) {
            pauseButton.setEnabled(enabled);
        }

        if (nextButton != null) {
            nextButton.setEnabled(enabled);
        }

        if (prevButton != null) {
            prevButton.setEnabled(enabled);
        }

        if (restartButton != null) {
            restartButton.setEnabled(enabled);
        }

        if (progressBar != null) {
            progressBar.setEnabled(enabled);
        }

        updateLayout();
        super.setEnabled(enabled);
    }

    /**
     * The play/pause icon is synced at once, if the layout has already been inflated.
     */
    public void setPlayer(SimpleExoPlayer player) {
        this.player = player;
        updatePlayPauseButton();
    }

    public void setSubTitleText(CharSequence text) {
        if (titleLine2!=null) {
            titleLine2.setText(text);
        }
    }

    public void setTitleText(CharSequence text) {
        if (titleLine1!=null) {
            titleLine1.setText(text);
        }
    }

    /**
     * Stops both timers but leaves the overlay visible until hide is called.
     */
    public void removeFadeMessages() {
        if (handler!=null) {
            handler.removeMessages(FADE_OUT);
            handler.removeMessages(SHOW_PROGRESS);
        }
    }

    /**
     * The what codes of the two messages handled by ControllerHandler.
     */
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;

    /**
     * Shows the top and bottom bars with the leaps section hidden, then hides again after timeout
     * ms.
     */
    public void show(int timeout) {
        showWithOptions(timeout, false, true, false);
    }

    /**
     * No-op while an ad plays. Attaches only when not yet visible; later calls only switch
     * sections and restart the timers.
     */
    public void showWithOptions(int timeout, boolean showLeaps, boolean showTop, boolean leapsHasFocus) {
        if (player != null && player.isPlayingAd()) {
            return;
        }

        // The first call after a hide attaches the view and sets focus, while calls made while it
        // is visible skip this block.
        if (!visible && anchorView != null) {
            updateProgress();
            updateLayout();

            FrameLayout.LayoutParams frameParams  = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);

            anchorView.addView(this, frameParams);
            visible = true;

            // The pause button gets focus unless the caller asks for focus on the leaps button.
            if (pauseButton != null && !leapsHasFocus) {
                pauseButton.requestFocus();
            }

            if (showLeaps == true && leapsHasFocus == true) {
                leapsButton.requestFocus();
            }
        }

        if (showLeaps == true) {
            leapsLayout.setVisibility(View.VISIBLE);
            leapsButton.setVisibility(VISIBLE);
        } else {
            leapsLayout.setVisibility(GONE);
            leapsButton.setVisibility(GONE);
        }

        if (showLeaps == true && leapsHasFocus == true) {
            leapsButton.requestFocus();
        }

        if (showTop == true) {
            topLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
        } else {
            topLayout.setVisibility(GONE);
            bottomLayout.setVisibility(GONE);
        }

        // The immediate SHOW_PROGRESS starts the self-rescheduling refresh loop in
        // ControllerHandler.
        handler.sendEmptyMessage(SHOW_PROGRESS);
        Message msg = handler.obtainMessage(FADE_OUT);
        // A timeout of 0 queues no new fade, but a FADE_OUT already queued still fires.
        if (timeout != 0) {
            handler.removeMessages(FADE_OUT);
            handler.sendMessageDelayed(msg, timeout);
        }
    }

    /**
     * Called when the player reaches STATE_READY: the bar takes the now known duration and the
     * play/pause icon follows the player.
     */
    public void onPlaybackReady() {
        updateProgress();
        updatePlayPauseButton();
    }

    /**
     * Keeps the pause button's icon in step with the player. It does nothing until the layout is
     * inflated and a player is set.
     */
    public void updatePlayPauseButton() {
        if (controllerView == null || pauseButton == null || player == null) {
            return;
        }

        // The pause icon shows only when playWhenReady is set in STATE_READY; otherwise the play
        // icon shows.
        if (player.getPlayWhenReady() && player.getPlaybackState()==Player.STATE_READY) {
            pauseButton.setImageResource(R.drawable.ic_pause_black);
        } else {
            pauseButton.setImageResource(R.drawable.ic_play_arrow_black);
        }
    }
}
