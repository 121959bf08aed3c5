/*
 * Plays episodes in VideoActivity under Robolectric against the server that logIn signs into. It
 * checks the requests the server reports, playback position, the next-episode and upsell flow, the
 * track dialogs and the skip-buttons setting. recordServerLog tees System.out into serverLog
 * before any test runs, so serverSaw can search it for request lines; restoreOut puts the stream
 * back after the class. player builds the activity through setup(), and playsFrom idles until
 * ExoPlayer is ready at or past a position. Track tests add a pass-through AAC decoder to
 * Robolectric's codec shadows and clear ExoPlayer's decoder cache so that the decoder is seen.
 */
package com.wellelia.wakanimapp.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.leanback.app.GuidedStepFragment;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.wellelia.androidtv.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import testsupport.AppTestBase;

/**
 * The player against the stand-in server: its HLS stream, progress, next episode, the upsell and
 * the skip-buttons setting. Episodes 111 (free) to 113 are 6 s long, 112 and 113 are SVOD only.
 */
public class PlaybackTest extends AppTestBase {
    /**
     * Collects every byte written to System.out for the whole class and is never reset, so
     * serverSaw also matches requests made by earlier tests.
     */
    private static final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
    /**
     * Kept so that output still reaches the console and so the stream can be restored after the
     * class.
     */
    private static PrintStream originalOut;

    /** The stand-in server logs each request it answers on System.out: keep a copy. */
    @BeforeClass
    public static void recordServerLog() {
        originalOut = System.out;
        // Only write(int) is overridden, and FilterOutputStream routes its array writes through
        // write(int) one byte at a time, so every byte reaches both streams; autoflush is on.
        System.setOut(new PrintStream(new FilterOutputStream(originalOut) {
            @Override
            public void write(int b) throws IOException {
                super.write(b);
                serverLog.write(b);
            }
        }, true));
    }

    @AfterClass
    public static void restoreOut() {
        System.setOut(originalOut);
    }

    private static boolean serverSaw(String request) {
        // A substring match, so the expected text must include the "[stub-server] " prefix and may
        // be followed by more on the line.
        return serverLog.toString().contains("[stub-server] " + request);
    }

    /**
     * The id picks the stream; position 0 and duration 6 match the 6 s episodes.
     */
    private static ActivityController<VideoActivity> player(int episodeId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra("idEpisodeItem", episodeId).putExtra("position", 0).putExtra("duration", 6);
        return Robolectric.buildActivity(VideoActivity.class, intent).setup();
    }

    private static CheckedTextView track(AlertDialog dialog, String name) {
        // The dialog's custom view holds one CheckedTextView per track among its other children.
        ViewGroup tracks = (ViewGroup) shadowOf(dialog).getView();
        for (int i = 0; i < tracks.getChildCount(); i++) {
            if (tracks.getChildAt(i) instanceof CheckedTextView
                    && ((CheckedTextView) tracks.getChildAt(i)).getText().toString().startsWith(name)) {
                return (CheckedTextView) tracks.getChildAt(i);
            }
        }
        // Only the first child whose text starts with name is returned, and a missing track fails
        // the test.
        throw new AssertionError("no track " + name);
    }

    /** An AAC "decoder" that copies its input, so that audio tracks can be picked. */
    private static void addAacDecoder() {
        // Declares an AAC LC decoder so ExoPlayer treats the stream's AAC tracks as supported.
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = CodecProfileLevel.AACObjectLC;
        CodecCapabilities capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                .setIsEncoder(false).setProfileLevels(new CodecProfileLevel[] {level}).build();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.aac.decoder")
                .setIsEncoder(false).setCapabilities(capabilities).build());
        // The codec's callback copies each input buffer to the output, with input and output
        // buffers of 100 000 bytes.
        ShadowMediaCodec.addDecoder("test.aac.decoder", new ShadowMediaCodec.CodecConfig(100_000, 100_000, (in, out) -> out.put(in)));
        // ExoPlayer caches the decoders it found, so the cache is cleared to make it see the new
        // codec.
        MediaCodecUtil.clearDecoderInfoCache();
    }

    private static boolean playsFrom(VideoActivity activity, long positionMs) {
        // The player field is also checked for null because the player is created after setup
        // returns.
        return idleUntil(() -> activity.player != null && activity.player.getPlaybackState() == Player.STATE_READY
                && activity.player.getCurrentPosition() >= positionMs, 20000);
    }

    @Test
    public void subscriberPlaysTheServersStreamAndItGetsTheProgress() {
        logIn("subscriber@example.com", "password1");
        VideoActivity activity = player(112).get();
        // Reaching 2000 ms shows that the segments were fetched and actually played.
        assertTrue(playsFrom(activity, 2000));
        assertTrue(serverSaw("GET /hls/episode.m3u8?episode=112 -> 200"));
        assertTrue(serverSaw("GET /hls/seg0.ts -> 200"));

        activity.onBackPressed();
        // Back must send the progress before leaving, so the test waits for the server to log that
        // POST for this user.
        assertTrue(idleUntil(() -> serverSaw("POST /api/user/saveplaytimeprogress -> 200 (subscriber@example.com)"), 10000));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nonSubscriberGetsTheUpsellForAnSvodOnlyNextEpisode() {
        logIn("free@example.com", "password2");
        VideoActivity activity = player(111).get();
        assertTrue(idleUntil(() -> activity.nextButton.getVisibility() == View.VISIBLE, 20000));

        // Episode 112 is SVOD only, so the free user gets the upsell dialog instead.
        activity.nextButton.performClick();
        AlertDialog upsell = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.free_title_plan), shadowOf(upsell).getTitle().toString());
        // The player stays on episode 111.
        assertEquals(111, activity.contentId);
    }

    @Test
    public void nextButtonLoadsTheNextEpisode() {
        logIn("subscriber@example.com", "password1");
        VideoActivity activity = player(111).get();
        assertTrue(idleUntil(() -> activity.nextButton.getVisibility() == View.VISIBLE, 20000));

        activity.nextButton.performClick();
        // contentId changes when loading of the next episode begins, and the player then has to
        // reach the ready state on it.
        assertTrue(idleUntil(() -> activity.contentId == 112, 10000));
        assertTrue(playsFrom(activity, 0));
        // The media URI carries the episode as a query parameter, which shows that the new stream
        // was requested.
        assertEquals("112", activity.mediaUri.getQueryParameter("episode"));
    }

    @Test
    public void savedQualityIsShownInTheDialogAndAutoClearsIt() {
        logIn("subscriber@example.com", "password1");
        SharedPreferences preferences = RuntimeEnvironment.getApplication()
                .getSharedPreferences("user_player_pref", Context.MODE_PRIVATE);
        // commit() writes at once, so the value is there when the player is created.
        preferences.edit().putString("user_pref_quality", "320x180").commit();
        VideoActivity activity = player(112).get();
        View videoButton = activity.playerControls.getVideoButton();
        assertTrue(idleUntil(() -> videoButton.getVisibility() == View.VISIBLE, 20000));

        videoButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Video", shadowOf(dialog).getTitle().toString());
        ViewGroup tracks = (ViewGroup) shadowOf(dialog).getView();
        // Relies on Auto being the third child and the single video track the last.
        CheckedTextView auto = (CheckedTextView) tracks.getChildAt(2);
        CheckedTextView track = (CheckedTextView) tracks.getChildAt(tracks.getChildCount() - 1);
        // The stream's one video track, checked from the saved quality. Robolectric has no decoder: the
        // track is unsupported, cannot be picked and, overridden, never gets ready; Auto can be picked.
        assertTrue(track.getText().toString().startsWith("320 × 180"));
        assertTrue(track.isChecked());
        assertFalse(auto.isChecked());

        // Picking Auto and confirming removes the saved quality instead of storing a new one.
        auto.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(() -> !preferences.contains("user_pref_quality"), 5000));
    }

    /**
     * Episode 412's stream has video of 480 then 1080 lines, and audio as muxed ("Stereo"), in Japanese
     * and in French. With the AAC decoder its audio tracks can be picked.
     */
    @Test
    public void savedQualityPicksTheClosestTrackAndTheAudioDialogShowsTheChosenLanguage() {
        logIn("subscriber@example.com", "password1");
        RuntimeEnvironment.getApplication().getSharedPreferences("user_player_pref", Context.MODE_PRIVATE)
                .edit().putString("user_pref_quality", "1280x720").commit();
        addAacDecoder();
        try {
            VideoActivity activity = player(412).get();
            View videoButton = activity.playerControls.getVideoButton();
            View audioButton = activity.playerControls.getAudioButton();
            assertTrue(idleUntil(() -> videoButton.getVisibility() == View.VISIBLE
                    && audioButton.getVisibility() == View.VISIBLE, 20000));

            videoButton.performClick();
            AlertDialog video = ShadowAlertDialog.getLatestAlertDialog();
            // 480 lines is 240 away from the saved 720, while 1080 is 360 away, so the 480-line
            // track is the one checked.
            assertTrue(track(video, "854 × 480").isChecked());
            assertFalse(track(video, "1920 × 1080").isChecked());
            // The negative button closes the dialog without changing the video choice.
            video.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

            audioButton.performClick();
            AlertDialog audio = ShadowAlertDialog.getLatestAlertDialog();
            track(audio, "French").performClick();
            audio.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling applies the audio choice before the dialog is opened again.
            shadowOf(Looper.getMainLooper()).idle();
            audioButton.performClick();
            audio = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(track(audio, "French").isChecked());
            // Stereo is the muxed track and is no longer checked once French is chosen.
            assertFalse(track(audio, "Stereo").isChecked());
        } finally {
            // The decoder cache is cleared so that no later test sees the added decoder in
            // ExoPlayer's cache.
            MediaCodecUtil.clearDecoderInfoCache();
        }
    }

    @Test
    public void newIntentPlaysTheEpisodeItAsksFor() {
        logIn("subscriber@example.com", "password1");
        ActivityController<VideoActivity> controller = player(111);
        VideoActivity activity = controller.get();
        assertTrue(playsFrom(activity, 1000));

        // The same activity gets the new intent through pause, newIntent and resume.
        controller.pause().newIntent(new Intent(activity, VideoActivity.class)
                .putExtra("idEpisodeItem", 211).putExtra("position", 0).putExtra("duration", 6)).resume();
        // The player switches to episode 211, taken from the new intent.
        assertTrue(idleUntil(() -> activity.contentId == 211, 10000));
        assertTrue(playsFrom(activity, 0));
        assertEquals("211", activity.mediaUri.getQueryParameter("episode"));
    }

    @Test
    public void skipButtonsSettingIsReadByThePlayer() {
        logIn("subscriber@example.com", "password1");
        // setupActivity creates, starts and resumes the settings screen.
        PlayerSettingsActivity settings = Robolectric.setupActivity(PlayerSettingsActivity.class);
        GuidedStepFragment step = GuidedStepFragment.getCurrentGuidedStepFragment(settings.getFragmentManager());
        // The first action opens a confirmation step, and executePendingTransactions makes it the
        // current step before it is looked up.
        step.onGuidedActionClicked(step.getActions().get(0));
        settings.getFragmentManager().executePendingTransactions();
        GuidedStepFragment confirm = GuidedStepFragment.getCurrentGuidedStepFragment(settings.getFragmentManager());
        // No
        confirm.onGuidedActionClicked(confirm.getActions().get(1));

        // A player created after the setting was changed starts with leaps disabled.
        assertFalse(player(111).get().leapsEnabled);
    }

    @Test
    public void resumeAfterStopGoesOnWhereItStopped() {
        logIn("subscriber@example.com", "password1");
        ActivityController<VideoActivity> controller = player(112);
        VideoActivity activity = controller.get();
        // Playback has to pass 3 s before the screen is stopped.
        assertTrue(playsFrom(activity, 3000));

        // Runs the whole stop and restart cycle of the lifecycle.
        controller.pause().stop().restart().start().resume();
        assertTrue(playsFrom(activity, 0));
        // The position is still at least 3000 ms, so playback went on from where it was rather
        // than from zero.
        assertTrue(activity.player.getCurrentPosition() >= 3000);
    }

    @Test
    public void backLeavesWhenNoProgressCallbackComes() {
        logIn("subscriber@example.com", "password1");
        VideoActivity activity = player(111).get();
        assertTrue(playsFrom(activity, 1000));

        // Without the long token the client sends no progress and never calls back.
        String longToken = WelleliaAndroidApplication.apiLongToken;
        WelleliaAndroidApplication.apiLongToken = "";
        try {
            activity.onBackPressed();
            // Back finishes the screen even though no progress callback ever comes.
            assertTrue(activity.isFinishing());
        } finally {
            WelleliaAndroidApplication.apiLongToken = longToken;
        }
    }
}
