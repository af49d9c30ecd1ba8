/*
 * Test helper that puts the app's static state back to a fresh start and waits for work done on
 * other threads. reset clears the session controller and settings singletons and the media player
 * by reflection. It gives each track back its flags, owned and downloaded exactly when it has no
 * download URL, and clears its price. Every media source then reports TRACK_MS as its length.
 * waitFor pumps the main looper while it polls its condition.
 */
package com.tormemex.sensatepebble;

import com.tormemex.sensatepebble.model.Track;
import com.tormemex.sensatepebble.model.disk.Settings;
import com.tormemex.sensatepebble.model.disk.TrackList;
import com.tormemex.sensatepebble.service.PebbleSessionController;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's statics outlive a test's application: each test starts them over.
 */
public final class AppState {

    /**
     * Sixty seconds, the length every shadow media player reports after reset.
     */
    public static final int TRACK_MS = 60000;

    public static void reset() {
        setStatic(PebbleSessionController.class, "singleInstance", null);
        setStatic(PebbleSessionController.class, "mediaPlayer", null);
        setStatic(Settings.class, "settings", null);
        for (Track track : TrackList.getTrackList(RuntimeEnvironment.getApplication())) {
            track.setOwned(track.getDownloadUrl() == null);
            track.setDownloaded(track.getDownloadUrl() == null);
            track.setPrice(null);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
    }

    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // The target is null because only static fields are set; a wrong name throws
            // IllegalStateException.
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds: downloads and playback finish on other threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 50 rounds of 100 ms, about five seconds, then one last idle; the assertion fails
        // if the condition still does not hold.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private AppState() {
    }
}
