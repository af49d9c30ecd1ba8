/*
 * End-to-end Robolectric tests of the track chooser list, category browsing and the track detail
 * screen: previewing, downloading and selecting tracks. Storage is pointed at a temporary folder
 * through a system property. serve() writes a track's audio and text objects there, so its
 * download succeeds, and a track that was not served fails to download. Each test resets AppState
 * and marks login and onboarding as complete before any screen opens. List rows are read through
 * row(), which forces a layout so that a bound view exists. Playback is read from the shared
 * PebbleSessionController, and asynchronous work is awaited with AppState.waitFor.
 */
package com.tormemex.sensatepebble.view.activity;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.storage.FirebaseStorage;
import com.tormemex.sensatepebble.AppState;
import com.tormemex.sensatepebble.R;
import com.tormemex.sensatepebble.model.Track;
import com.tormemex.sensatepebble.model.disk.TrackList;
import com.tormemex.sensatepebble.model.disk.User;
import com.tormemex.sensatepebble.service.PebbleSessionController;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TracksTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppState.reset();
        // The property is cleared in tearDown so the folder, which the rule deletes, does not
        // carry over to later tests in the same JVM.
        System.setProperty(FirebaseStorage.DIR_PROPERTY, storage.getRoot().getPath());
        User.setLoginScreenComplete(app);
        User.setOnBoardingScreenComplete(app);
    }

    @After
    public void tearDown() {
        System.clearProperty(FirebaseStorage.DIR_PROPERTY);
    }

    /** Puts the track's audio and text objects where the storage reads them. */
    private void serve(Track track) throws Exception {
        for (String url : new String[]{track.getDownloadUrl(), track.getTxtDownloadUrl()}) {
            // Takes the part of the URL between "/o/" and "?" and URL-decodes it, so an object
            // written as a%2Fb.mp3 in the URL is stored as a/b.mp3.
            String object = URLDecoder.decode(url.substring(url.indexOf("/o/") + 3, url.indexOf('?')), "UTF-8");
            // The content is only the object name; the tests check that the files arrive, not what
            // is in them.
            Files.write(new File(storage.getRoot(), object).toPath(), object.getBytes());
        }
    }

    /**
     * Scrolls to the position, then forces a measure and layout pass 1080 px wide and at most 4000
     * px tall, so the adapter binds a view holder there. A position that is not laid out gives a
     * null holder, and reading itemView from it then throws.
     */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int icon(View parent, int id) {
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static Track trackNamed(String name) {
        for (Track track : TrackList.getTrackList(RuntimeEnvironment.getApplication())) {
            if (track.getName().equals(name)) {
                return track;
            }
        }
        throw new AssertionError(name);
    }

    /**
     * Checks that the intent targets the expected screen, then builds that screen from the same
     * intent so it receives the intent's extras.
     */
    private static <T extends android.app.Activity> T open(Intent intent, Class<T> screen) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * DISPLAY_HOME_AS_UP is one bit of the action bar's display options.
     */
    private static boolean upArrowShows(androidx.appcompat.app.AppCompatActivity screen) {
        return (screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void chooseListsPreviewsDownloadsAndSelectsATrack() throws Exception {
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        main.findViewById(R.id.selectTrackButton).performClick();
        SelectTrackActivity choose = open(MainActivityTest.nextScreen(main), SelectTrackActivity.class);
        RecyclerView list = choose.findViewById(R.id.trackRecyclerView);

        // Row 0 is the first owned track under the "My tracks" header; row 1 is the first unowned
        // track under "Buy more tracks".
        View owned = row(list, 0);
        assertEquals("My tracks", text(owned, R.id.title));
        assertEquals("Be Sensate", text(owned, R.id.trackName));
        assertEquals("10:03", text(owned, R.id.trackLength));
        assertEquals(R.drawable.playing, icon(owned, R.id.playPauseButton));
        View unowned = row(list, 1);
        assertEquals("Buy more tracks", text(unowned, R.id.title));
        assertEquals("Free", text(unowned, R.id.trackPrice));
        assertEquals(R.drawable.playgrey, icon(unowned, R.id.playPauseButton));
        // The unowned track is found by the name shown, because the test does not fix which one
        // comes first.
        Track track = trackNamed(text(unowned, R.id.trackName));
        // Row 2 carries no header, since a header is expected only on the first row of each group.
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.title).getVisibility());

        PebbleSessionController controller = PebbleSessionController.get(app);
        unowned.findViewById(R.id.playPauseButton).performClick();
        // Preview playback starts asynchronously, so the test waits until the controller reports
        // playing.
        AppState.waitFor(controller::isSessionPlaying);
        // The row is fetched again after each click so the icon is read from the view that is
        // bound now.
        assertEquals(R.drawable.stop, icon(row(list, 1), R.id.playPauseButton));
        row(list, 1).findViewById(R.id.playPauseButton).performClick();
        assertFalse(controller.isSessionPlaying());
        assertEquals(R.drawable.playgrey, icon(row(list, 1), R.id.playPauseButton));

        // Served before the tap, so the download finds both the audio and the text object.
        serve(track);
        row(list, 1).performClick();
        assertEquals("Downloading", ShadowToast.getTextOfLatestToast());
        AppState.waitFor(track::isDownloaded);
        assertTrue(track.isOwned());
        assertTrue(new File(app.getFilesDir(), track.getFileName()).exists());
        assertTrue(new File(app.getFilesDir(), track.getBluetoothTxtFilename()).exists());
        // Both owned tracks now stand under "my tracks".
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.title).getVisibility());
        assertEquals("Buy more tracks", text(row(list, 2), R.id.title));

        // The new track can sort before or after the original owned track, so the test taps
        // whichever of rows 0 and 1 shows its name.
        int position = text(row(list, 0), R.id.trackName).equals(track.getName()) ? 0 : 1;
        row(list, position).performClick();
        assertTrue(choose.isFinishing());
        assertEquals(track.getId(), TrackList.getSelectedTrack(app).getId());
        // Pausing and resuming makes MainActivity show the new selection, which is what the last
        // check expects after resume.
        mainController.pause().resume();
        assertEquals(track.getName(), text(main.getWindow().getDecorView(), R.id.trackNameText));
    }

    @Test
    public void browseOpensACategoryAndItsTracks() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.categoriesButton).performClick();
        TrackCategoryActivity categories = open(MainActivityTest.nextScreen(main), TrackCategoryActivity.class);
        RecyclerView list = categories.findViewById(R.id.trackCategoryRecyclerView);
        String[] names = {"Nature", "Space & Time", "Sacred Spaces", "Breathe"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], text(row(list, i), R.id.category_textview));
        }

        row(list, 0).performClick();
        CategoryActivity category = open(shadowOf(categories).getNextStartedActivity(), CategoryActivity.class);
        assertTrue(upArrowShows(category));
        assertEquals("Nature", ((Toolbar) category.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Nature", text(category.getWindow().getDecorView(), R.id.titleLabel));
        RecyclerView grid = category.findViewById(R.id.trackGrid);
        // Nature holds two tracks, and either one may come first.
        assertEquals(2, grid.getAdapter().getItemCount());
        View item = row(grid, 0);
        assertTrue(text(item, R.id.track_name).matches("Forest|Avian"));
        assertEquals("10 min", text(item, R.id.track_duration));
        assertEquals("Free", text(item, R.id.track_price));

        item.performClick();
        Intent details = shadowOf(category).getNextStartedActivity();
        assertEquals(TrackActivity.class.getName(), details.getComponent().getClassName());
        // The detail intent carries the track id as a string extra named "id".
        assertEquals(trackNamed(text(item, R.id.track_name)).getId(), details.getStringExtra("id"));
    }

    private static SelectTrackActivity chooser() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.selectTrackButton).performClick();
        return open(MainActivityTest.nextScreen(main), SelectTrackActivity.class);
    }

    @Test
    public void aChooserPreviewAfterATracksDetailsPlays() throws Exception {
        // A detail screen is opened first and left alive, then a preview from the chooser must
        // still start the shared controller.
        details(trackNamed("Forest"));
        SelectTrackActivity choose = chooser();
        row(choose.findViewById(R.id.trackRecyclerView), 1).findViewById(R.id.playPauseButton).performClick();
        AppState.waitFor(PebbleSessionController.get(app)::isSessionPlaying);
    }

    @Test
    public void aTapWhileAListIsRebuiltIsIgnored() {
        SelectTrackActivity choose = chooser();
        RecyclerView list = choose.findViewById(R.id.trackRecyclerView);
        View unowned = row(list, 1);
        ((SelectTrackRecyclerViewAdapter) list.getAdapter()).replaceTrackList(TrackList.getTrackList(app));
        unowned.performClick();
        unowned.findViewById(R.id.playPauseButton).performClick();
        assertTrue(PebbleSessionController.get(app).isSessionStopped());
        assertNull(ShadowToast.getTextOfLatestToast());

        CategoryActivity category = open(new Intent(app, CategoryActivity.class).putExtra("category", "Nature"), CategoryActivity.class);
        RecyclerView grid = category.findViewById(R.id.trackGrid);
        View item = row(grid, 0);
        grid.getAdapter().notifyDataSetChanged();
        // Clears any earlier starts so that only a start caused by the stale click would be seen.
        shadowOf(category).clearNextStartedActivities();
        item.performClick();
        assertNull(shadowOf(category).getNextStartedActivity());
    }

    private TrackActivity details(Track track) {
        return Robolectric.buildActivity(TrackActivity.class,
                new Intent(app, TrackActivity.class).putExtra("id", track.getId())).setup().get();
    }

    @Test
    public void trackDetailsPreviewDownloadAndSelect() throws Exception {
        Track track = trackNamed("Forest");
        serve(track);
        TrackActivity screen = details(track);
        View view = screen.getWindow().getDecorView();
        assertTrue(upArrowShows(screen));
        assertEquals("Forest", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Forest", text(view, R.id.trackTitleLabel));
        assertEquals("Walk through the forest.", text(view, R.id.trackDescLabel));
        assertEquals("10 min", text(view, R.id.durationTextView));
        assertEquals("Free", text(view, R.id.priceTextView));
        Button select = screen.findViewById(R.id.selectButton);
        assertEquals("Download track", select.getText().toString());
        assertFalse(screen.findViewById(R.id.reminderSwitch).isEnabled());

        PebbleSessionController controller = PebbleSessionController.get(app);
        screen.findViewById(R.id.playPauseButton).performClick();
        assertTrue(controller.isSessionPlaying());
        assertEquals(R.drawable.try_pause, icon(view, R.id.playPauseButton));
        screen.findViewById(R.id.playPauseButton).performClick();
        assertFalse(controller.isSessionPlaying());
        assertEquals(R.drawable.try_play, icon(view, R.id.playPauseButton));

        select.performClick();
        assertFalse(select.isEnabled());
        AppState.waitFor(track::isDownloaded);
        assertEquals("Select track", select.getText().toString());
        assertTrue(screen.findViewById(R.id.reminderSwitch).isEnabled());

        select.performClick();
        assertEquals(track.getId(), TrackList.getSelectedTrack(app).getId());
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // CLEAR_TOP is expected so the return goes back to the existing main screen rather than
        // stacking another one.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        assertEquals("Forest", text(main.getWindow().getDecorView(), R.id.trackNameText));
    }

    @Test
    public void aFailedDownloadLeavesTheTrackNotDownloadedAndSaysWhy() throws Exception {
        Track track = trackNamed("Avian");
        TrackActivity screen = details(track);
        screen.findViewById(R.id.selectButton).performClick();
        AppState.waitFor(() -> !"Downloading".equals(ShadowToast.getTextOfLatestToast()));

        assertTrue(ShadowToast.getTextOfLatestToast().contains("Avian.mp3"));
        assertFalse(track.isDownloaded());
        assertFalse(new File(app.getFilesDir(), track.getFileName()).exists());
    }
}
