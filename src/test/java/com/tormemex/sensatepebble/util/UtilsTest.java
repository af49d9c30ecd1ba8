/*
 * Checks the static helpers in Utils, ExternalStorage and Helpers under Robolectric. The helpers
 * cover byte and digest conversions, bitmap sampling, permission and activity calls, screen size,
 * and files placed under the public Downloads folder or the app's own external folder. setUp
 * assigns the test application to Utils.baseContext before each test. Tests that need permissions
 * call grantPermissions first.
 */
package com.tormemex.sensatepebble.util;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.tormemex.sensatepebble.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each storage-path assertion below is prefixed with this absolute Downloads path.
     */
    private final String downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

    @Before
    public void setUp() {
        Utils.baseContext = app;
    }

    /**
     * Robolectric reports these permissions as denied until they are granted here, which is what
     * flips checkPermission from false to true.
     */
    private void grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.MODIFY_AUDIO_SETTINGS);
    }

    @Test
    public void bluetoothStatesHaveNames() {
        assertEquals("TURNING_ON", Utils.transBtStateAsString(BluetoothAdapter.STATE_TURNING_ON));
        assertEquals("ON", Utils.transBtStateAsString(BluetoothAdapter.STATE_ON));
        assertEquals("TURNING_OFF", Utils.transBtStateAsString(BluetoothAdapter.STATE_TURNING_OFF));
        assertEquals("OFF", Utils.transBtStateAsString(BluetoothAdapter.STATE_OFF));
        // A value outside the four adapter states maps to "UNKNOWN".
        assertEquals("UNKNOWN", Utils.transBtStateAsString(-1));
    }

    @Test
    public void intsAndBytesAreBigEndian() {
        // Big-endian: the high byte 0x01 lands at index 0.
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Utils.intToByteArray(0x01020304));
        assertEquals(0x01020304, Utils.byteArrayToInt(new byte[]{1, 2, 3, 4}));
        // -2 round-trips unchanged, so the sign bit survives both conversions.
        assertEquals(-2, Utils.byteArrayToInt(Utils.intToByteArray(-2)));
        // byteArrayToInt treats each byte as unsigned: a low byte of -1 reads as 255, not as a
        // sign-extended -1.
        assertEquals(0xff, Utils.byteArrayToInt(new byte[]{0, 0, 0, -1}));
    }

    @Test
    public void md5DigestsMatchOnlyTheirBytes() {
        byte[] abc = "abc".getBytes();
        // BigInteger with signum 1 keeps the 16-byte digest positive, and %032x restores any
        // leading zeros, giving the 32-digit hex form.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", String.format("%032x", new java.math.BigInteger(1, Utils.getDigest(abc))));
        assertTrue(Utils.digestMatch(abc, Utils.getDigest(abc)));
        // A one-byte difference in the input fails the match.
        assertFalse(Utils.digestMatch("abd".getBytes(), Utils.getDigest(abc)));
    }

    @Test
    public void baconIsCutOrPaddedToLength() {
        // A length shorter than the text returns its leading bytes.
        assertArrayEquals("Bacon".getBytes(), Utils.bytesOfBacon(5));
        // Asks for two bytes more than moreBacon()'s length; the bytes past the text come back as
        // 0.
        byte[] padded = Utils.bytesOfBacon(Utils.moreBacon().length() + 2);
        assertEquals(0, padded[padded.length - 1]);
        // A negative length surfaces as NegativeArraySizeException from the array allocation, not
        // as IllegalArgumentException.
        assertThrows(NegativeArraySizeException.class, () -> Utils.bytesOfBacon(-1));
    }

    @Test
    public void bitmapsAreSampledDownByPowersOfTwo() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 4000;
        options.outHeight = 3000;
        // 4000x3000 down to 1000x750 is a quarter on each side, so the sample size is 4; asking
        // for the full size gives 1.
        assertEquals(4, Utils.calculateInSampleSize(options, 1000, 750));
        assertEquals(1, Utils.calculateInSampleSize(options, 4000, 3000));

        // Under Robolectric the decoded bitmap comes back at exactly the requested 24x16.
        Bitmap bitmap = Utils.decodeSampledBitmapFromResource(app.getResources(), R.drawable.be_sensate, 24, 16);
        assertEquals(24, bitmap.getWidth());
        assertEquals(16, bitmap.getHeight());
    }

    @Test
    public void permissionsAreCheckedWithoutAsking() {
        assertFalse(Utils.checkPermission());
        grantPermissions();
        assertTrue(Utils.checkPermission());
    }

    @Test
    public void openUrlOpensThePage() {
        // openURL starts an ACTION_VIEW activity for the address; Robolectric records the intent
        // instead of opening a browser.
        Utils.openURL(app, "https://www.vendor.example/pages/faq");
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.vendor.example/pages/faq", page.getDataString());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void screenSizeIsInPixels() {
        int[] size = new int[2];
        Utils.getScreenSizePixels(size);
        assertEquals(720, size[0]);
        assertEquals(1280, size[1]);
    }

    @Test
    public void storagePathsLieInDownloads() {
        assertEquals(downloads + "/audio/E2.wav", ExternalStorage.calibrationFilePath());
        assertEquals(downloads + "/audio/AudioSensate.mp3", ExternalStorage.audioFilePath());
        assertEquals(downloads + "/audio/VibrationTrack.wav", ExternalStorage.vibrationFilePath());
        assertEquals(downloads + "/log-latest.html", ExternalStorage.logFilePath());
        // Unlike the fixed Downloads paths above, dataDir is the app's own external Documents
        // folder.
        assertEquals(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath(), ExternalStorage.dataDir(app));
    }

    @Test
    public void databaseFileIsTakenFromDownloadsOrElseFromTheAppsFolder() throws Exception {
        // The name "tracks" gets ".db" appended and resolves under dataDir while no copy exists in
        // Downloads; the call also leaves the parent folder in place.
        File own = ExternalStorage.databaseFile(app, "tracks");
        assertEquals(new File(ExternalStorage.dataDir(app), "tracks.db"), own);
        assertTrue(own.getParentFile().isDirectory());

        File shared = new File(downloads + "/data/tracks.db");
        shared.getParentFile().mkdirs();
        Files.write(shared.toPath(), new byte[]{1});
        // Once downloads/data/tracks.db exists, the same lookup returns it, and a name already
        // ending in ".db" is not suffixed again.
        assertEquals(shared, ExternalStorage.databaseFile(app, "tracks.db"));
        assertTrue(ExternalStorage.fileExistsAtPath(shared.getPath()));
    }

    @Test
    public void anAssetIsCopiedIntoDownloads() throws Exception {
        // Permissions are granted first because the copy writes into the public Downloads folder.
        grantPermissions();
        ExternalStorage.copyAssetToDataDir(app, "be_sensate.mp3");
        byte[] asset;
        try (InputStream in = app.getAssets().open("be_sensate.mp3")) {
            asset = in.readAllBytes();
        }
        // The copy lands directly in Downloads under the asset's own name, not in dataDir, and
        // matches the asset byte for byte.
        assertArrayEquals(asset, Files.readAllBytes(new File(downloads, "be_sensate.mp3").toPath()));
    }

    @Test
    public void totalMemoryComesFromTheActivityManager() {
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // 3 GiB is set on the shadow ActivityManager, and getTotalMemory returns that value
        // unchanged.
        memoryInfo.totalMem = 3L << 30;
        shadowOf(activityManager).setMemoryInfo(memoryInfo);
        assertEquals(3L << 30, Helpers.getTotalMemory(app));
    }
}
