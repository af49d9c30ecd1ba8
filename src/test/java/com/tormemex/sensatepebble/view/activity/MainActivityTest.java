/*
 * Runs MainActivity end to end under Robolectric: first-run routing, a full session, a volume
 * preview while dragging, a call interruption, saved levels and the calibration tone. The full
 * session runs from start feedback through play and pause to end feedback. setUp resets AppState
 * and records each ShadowMediaPlayer as it is created, so tests take the last one as the player
 * just used. Session tests go through playSession. It clicks play, answers the start-feedback
 * screen with giveFeedback and waits until PebbleSessionController reports playing, so the steps
 * after it begin with a running session.
 */
package com.tormemex.sensatepebble.view.activity;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tormemex.sensatepebble.AppState;
import com.tormemex.sensatepebble.R;
import com.tormemex.sensatepebble.model.disk.Settings;
import com.tormemex.sensatepebble.model.disk.TrackList;
import com.tormemex.sensatepebble.model.disk.User;
import com.tormemex.sensatepebble.service.PebbleSessionController;
import com.tormemex.sensatepebble.util.CallReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import me.tankery.lib.circularseekbar.CircularSeekBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the create listener in setUp; the newest entry is the player for whatever played
     * last.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        AppState.reset();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** The app's own screen that was started last, passing over permission requests. */
    static Intent nextScreen(MainActivity main) {
        Intent next;
        // Skips intents that have no component; null once the queue is empty means no screen of
        // the app was started.
        while ((next = shadowOf(main).getNextStartedActivity()) != null) {
            if (next.getComponent() != null) {
                return next;
            }
        }
        return null;
    }

    private MainActivity startMain() {
        // Both flags are set before the build, so MainActivity stays on its own screen instead of
        // routing to login or onboarding.
        User.setLoginScreenComplete(app);
        User.setOnBoardingScreenComplete(app);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the feedback screen that main opened, slider at progress, and hands its result back. */
    private void giveFeedback(MainActivity main, boolean sessionStart, float progress) {
        Intent intent = nextScreen(main);
        assertEquals(FeedbackActivity.class.getName(), intent.getComponent().getClassName());
        // The default is the opposite of the expected value, so a missing extra fails the check.
        assertEquals(sessionStart, intent.getBooleanExtra(FeedbackActivity.INTENT_SESSION_START, !sessionStart));
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        ((CircularSeekBar) feedback.findViewById(R.id.seekArc)).setProgress(progress);
        feedback.findViewById(R.id.nextButton).performClick();
        // Robolectric does not pass results between the two activities here, so the feedback's
        // result code and intent are delivered to main by hand.
        shadowOf(main).receiveResult(intent, shadowOf(feedback).getResultCode(), shadowOf(feedback).getResultIntent());
    }

    private PebbleSessionController playSession(MainActivity main) throws InterruptedException {
        main.findViewById(R.id.playButton).performClick();
        giveFeedback(main, true, 4);
        PebbleSessionController controller = PebbleSessionController.get(main);
        // The controller starts playback 800 ms after the track is prepared.
        AppState.waitFor(controller::isSessionPlaying);
        return controller;
    }

    private String text(MainActivity main, int id) {
        // Idles the main looper first, so posted UI updates land before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void firstRunRoutesToLoginThenOnboardingThenStays() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), nextScreen(main).getComponent().getClassName());

        User.setLoginScreenComplete(app);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(OnBoardingActivity.class.getName(), nextScreen(main).getComponent().getClassName());

        User.setOnBoardingScreenComplete(app);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With both flags set, no screen is started.
        assertNull(nextScreen(main));
    }

    @Test
    public void sessionPlaysTheSelectedTrackPausesResumesAndEndsWithFeedback() throws Exception {
        // Makes Robolectric describe a file descriptor's data source by its offset, so the
        // player's source can be matched against the start offset of the be_sensate.mp3 asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
        long assetOffset = app.getAssets().openFd("be_sensate.mp3").getStartOffset();
        MainActivity main = startMain();
        assertEquals("Be Sensate", text(main, R.id.trackNameText));

        PebbleSessionController controller = playSession(main);
        ShadowMediaPlayer player = players.get(players.size() - 1);
        // The session plays the selected track's asset and stores that track's id as the loaded
        // track in Settings.
        assertEquals(DataSource.toDataSource("offset " + assetOffset), player.getDataSource());
        assertEquals(TrackList.getSelectedTrack(main).getId(), Settings.get(main).getLoadedTrack());
        // A start-feedback progress of 4 is shown as "Alert".
        assertEquals("Alert", text(main, R.id.feelingText));
        // Five seconds on the main looper advance the session clock to "0:05".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("Playing", text(main, R.id.sessionStateText));
        assertEquals("0:05", text(main, R.id.sessionTimeText));

        // The pause button toggles: the first click pauses and the second resumes.
        main.findViewById(R.id.pauseButton).performClick();
        assertFalse(controller.isSessionPlaying());
        assertEquals("Paused", text(main, R.id.sessionStateText));
        main.findViewById(R.id.pauseButton).performClick();
        assertTrue(controller.isSessionPlaying());
        assertEquals("Playing", text(main, R.id.sessionStateText));

        // Ending stops the session and opens end feedback; a progress of 7 is then shown as
        // "Relaxed".
        main.findViewById(R.id.endButton).performClick();
        assertTrue(controller.isSessionStopped());
        assertEquals("Stopped", text(main, R.id.sessionStateText));
        giveFeedback(main, false, 7);
        assertEquals("Relaxed", text(main, R.id.feelingText));
    }

    @Test
    public void aSessionThatPlaysToItsEndReleasesItsPlayer() throws Exception {
        MainActivity main = startMain();
        PebbleSessionController controller = playSession(main);
        ShadowMediaPlayer player = players.get(players.size() - 1);

        // Idling for the full track length, AppState.TRACK_MS, plays the track out; the controller
        // then reports stopped and the player is in END.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppState.TRACK_MS));
        assertTrue(controller.isSessionStopped());
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void aLevelChangeIsSavedAndReadBackByAFreshSettings() {
        MainActivity main = startMain();
        SeekBar volume = main.findViewById(R.id.volumeSeekBar);
        SeekBar vibration = main.findViewById(R.id.vibrationSeekBar);
        // With no saved levels, volume starts at 60 and vibration at 40.
        assertEquals(60, volume.getProgress());
        assertEquals(40, vibration.getProgress());

        volume.setProgress(75);
        // Levels are saved when a drag ends, so onStopTrackingTouch is called after setProgress.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        vibration.setProgress(10);
        shadowOf(vibration).getOnSeekBarChangeListener().onStopTrackingTouch(vibration);

        // Clears the cached Settings instance so the next get reads from storage rather than from
        // memory.
        AppState.setStatic(Settings.class, "settings", null);
        assertEquals(75, Settings.get(app).getVolume());
        assertEquals(10, Settings.get(app).getVibration());
    }

    @Test
    public void aVolumeDragWithNoSessionPlaysTheSelectedTrackFrom45sThenReleasesIt() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
        long assetOffset = app.getAssets().openFd("be_sensate.mp3").getStartOffset();
        MainActivity main = startMain();
        SeekBar volume = main.findViewById(R.id.volumeSeekBar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(volume).getOnSeekBarChangeListener();

        // Starting a drag with no session running begins a preview of the selected track.
        drag.onStartTrackingTouch(volume);
        volume.setProgress(80);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource("offset " + assetOffset), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // The preview starts at 45000 ms into the track, and a volume progress of 80 becomes a
        // player volume of 0.8.
        assertEquals(45000, player.getCurrentPositionRaw());
        assertEquals(0.8f, player.getLeftVolume(), 0.001f);

        drag.onStopTrackingTouch(volume);
        // Ending the drag releases the preview player, and the session state reads "Stopped".
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertEquals("Stopped", text(main, R.id.sessionStateText));
    }

    @Test
    public void anIncomingCallPausesAPlayingSession() throws Exception {
        MainActivity main = startMain();
        PebbleSessionController controller = playSession(main);

        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        // RINGING goes straight to CallReceiver; the pause shows only after the main looper idles
        // and the local broadcast is delivered.
        new CallReceiver().onReceive(app, ringing);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(controller.isSessionPlaying());
        assertEquals("Paused", text(main, R.id.sessionStateText));

        // Ends the call with IDLE; as the call-event test shows, the last phone state outlasts a
        // CallReceiver instance, so leaving it at RINGING would change how later states are read.
        new CallReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
    }

    @Test
    public void calibrationToneSendsHalfASecondOfSineToTheVolumeChannelOnly() {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Collects every PCM buffer written to any AudioTrack during the click.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> written.write(data, 0, data.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            startMain().findViewById(R.id.calibrationButton).performClick();
        } finally {
            // Removed in finally so the static listener does not stay registered for later tests.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }

        byte[] pcm = written.toByteArray();
        // 500 ms at 44100 Hz, 2 channels of 2 bytes.
        assertEquals(22050 * 4, pcm.length);
        int leftPeak = 0;
        int rightPeak = 0;
        // Each 4-byte frame holds a left and then a right 16-bit little-endian sample. The low
        // byte is masked so it is not sign-extended, and the high byte is shifted into place.
        for (int i = 0; i < pcm.length; i += 4) {
            leftPeak = Math.max(leftPeak, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
            rightPeak = Math.max(rightPeak, Math.abs((short) ((pcm[i + 2] & 0xff) | (pcm[i + 3] << 8))));
        }
        // A left peak near full scale (the maximum is 32767) together with a silent right channel
        // shows that the tone reaches one channel only.
        assertTrue(leftPeak > 32000);
        assertEquals(0, rightPeak);
    }
}
