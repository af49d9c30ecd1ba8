/*
 * Checks that the Settings instance accepts volume and vibration levels only from 0 to 100
 * inclusive, rejects values outside that range with IllegalArgumentException, and keeps the last
 * accepted level.
 */
package com.tormemex.sensatepebble.model.disk;

import com.tormemex.sensatepebble.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void levelsStayWithin0To100() {
        // Clears app-wide state before Settings.get, as the other tests do before touching the
        // same instance.
        AppState.reset();
        Settings settings = Settings.get(RuntimeEnvironment.getApplication());
        settings.setVolume(0);
        settings.setVibration(100);
        // The rejected calls come after the valid ones, so the final asserts show that a failed
        // set leaves 0 and 100 in place.
        assertThrows(IllegalArgumentException.class, () -> settings.setVolume(101));
        assertThrows(IllegalArgumentException.class, () -> settings.setVolume(-1));
        assertThrows(IllegalArgumentException.class, () -> settings.setVibration(101));
        assertThrows(IllegalArgumentException.class, () -> settings.setVibration(-1));
        assertEquals(0, settings.getVolume());
        assertEquals(100, settings.getVibration());
    }
}
