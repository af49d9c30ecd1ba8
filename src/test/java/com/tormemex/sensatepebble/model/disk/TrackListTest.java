/*
 * Exercises TrackList's static catalog against the "Track" shared preferences. Owned and
 * downloaded ids are stored in separate string sets and restored onto each Track's flags after a
 * reset. Categories and notification ids look up catalog entries, and the selected track falls
 * back to "Be Sensate" when its stored id is unknown. Each test begins with AppState.reset so that
 * flags set by earlier tests do not carry over.
 */
package com.tormemex.sensatepebble.model.disk;

import android.app.Application;

import com.tormemex.sensatepebble.AppState;
import com.tormemex.sensatepebble.model.Track;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrackListTest {

    private static final String FOREST = "com.tormemex.sensate.track.forest";
    private static final String AVIAN = "com.tormemex.sensate.track.avian";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppState.reset();
    }

    @Test
    public void ownedAndDownloadedKeepSeparateSetsAndEachFlagComesBackFromItsOwn() {
        TrackList.setOwned(app, Arrays.asList(FOREST, AVIAN));
        TrackList.setDownloaded(app, FOREST);

        // Reads the raw preference sets directly, so the assertions check the stored keys
        // "ownedTracks" and "downloadedTracks" as well as their contents.
        Set<String> owned = app.getSharedPreferences("Track", 0).getStringSet("ownedTracks", null);
        Set<String> downloaded = app.getSharedPreferences("Track", 0).getStringSet("downloadedTracks", null);
        // Besides the ids written, each stored set also holds "1", so the expected sets have three
        // and two entries rather than two and one.
        assertEquals(new HashSet<>(Arrays.asList("1", FOREST, AVIAN)), owned);
        assertEquals(new HashSet<>(Arrays.asList("1", FOREST)), downloaded);

        // A restart: the catalog's flags start over and come back from the preferences.
        AppState.reset();
        TrackList.loadOwnedAndDownloadedTracks(app);
        Track forest = TrackList.getTrackForId(FOREST);
        Track avian = TrackList.getTrackForId(AVIAN);
        assertTrue(forest.isOwned() && forest.isDownloaded());
        assertTrue(avian.isOwned());
        assertFalse(avian.isDownloaded());
        // A catalog id never passed to setOwned stays unowned after loading.
        assertFalse(TrackList.getTrackForId("com.tormemex.sensate.track.nebula").isOwned());
    }

    @Test
    public void categoriesSelectionAndNotificationIdsLookUpTheCatalog() {
        Set<String> nature = new HashSet<>();
        for (Track track : TrackList.getTrackList("Nature")) {
            nature.add(track.getName());
        }
        assertEquals(new HashSet<>(Arrays.asList("Forest", "Avian")), nature);
        assertEquals(4, TrackList.getTrackList("Sacred Spaces").size());
        // Category lookup is case-sensitive: "nature" matches nothing and yields an empty list
        // rather than null.
        assertTrue(TrackList.getTrackList("nature").isEmpty());

        assertEquals("Be Sensate", TrackList.getSelectedTrack(app).getName());
        TrackList.setSelectedTrack(app, TrackList.getTrackForId(AVIAN));
        assertEquals("Avian", TrackList.getSelectedTrack(app).getName());
        // Overwriting the stored selection with an id that is not in the catalog makes
        // getSelectedTrack fall back to the default track.
        app.getSharedPreferences("Track", 0).edit().putString("selectedTrack", "gone").apply();
        assertEquals("Be Sensate", TrackList.getSelectedTrack(app).getName());

        assertEquals("Nebula", TrackList.getTrackForNotificationId(7).getName());
        // A notification id with no matching track returns null.
        assertNull(TrackList.getTrackForNotificationId(99));
    }

    @Test
    public void everyTrackDownloadsToItsOwnFile() {
        Set<String> fileNames = new HashSet<>();
        // Set.add returns false on a repeat, and the track name is the failure message, so a
        // failure names the track whose file name is already taken.
        for (Track track : TrackList.getTrackList(app)) {
            assertTrue(track.getName(), fileNames.add(track.getFileName()));
        }
    }
}
