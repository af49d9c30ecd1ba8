/*
 * Tests the firmware update screen against a pebble built from Robolectric Bluetooth shadows.
 * setUp bonds the device, opens MainActivity, adds the device information and OAD services to the
 * GATT that MainActivity opened, and connects, so MainActivity reads firmware revision "1.0". Each
 * test then writes version documents and an optional image file into the temporary folder that
 * storage and Firestore read, and opens UpdateActivity from the main screen's update button. The
 * tests check four cases: an equal version, a newer version whose blocks are sent on the pebble's
 * requests, a missing image and a truncated image.
 */
package com.tormemex.sensatepebble.view.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.tormemex.sensatepebble.AppState;
import com.tormemex.sensatepebble.R;
import com.tormemex.sensatepebble.model.disk.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The pebble is stood in by Robolectric's Bluetooth shadows: a bonded device whose GATT offers
 * the firmware revision and TI's OAD service.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * The object part decodes from images%2Foad.bin to images/oad.bin, the path where openUpdate
     * writes the image.
     */
    private static final String IMAGE_URL = "https://storage.example/v0/b/app/o/images%2Foad.bin?alt=media";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic identify;
    private BluetoothGattCharacteristic block;
    private MainActivity main;

    @Before
    public void setUp() {
        AppState.reset();
        System.setProperty(FirebaseStorage.DIR_PROPERTY, folder.getRoot().getPath());
        System.setProperty(FirebaseFirestore.DIR_PROPERTY, folder.getRoot().getPath());
        User.setLoginScreenComplete(RuntimeEnvironment.getApplication());
        User.setOnBoardingScreenComplete(RuntimeEnvironment.getApplication());

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice pebble = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(pebble).setName("Sensate Pebble");
        shadowOf(adapter).setBondedDevices(Collections.singleton(pebble));

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(pebble, main.getBluetoothDevice());
        // The first GATT opened on the device is taken to be the one MainActivity connected.
        gatt = shadowOf(pebble).getBluetoothGatts().get(0);

        // 0x180A and 0x2A26 are the standard Bluetooth SIG UUIDs for the Device Information
        // service and its Firmware Revision String.
        BluetoothGattService deviceInformation = new BluetoothGattService(
                UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic revision = new BluetoothGattCharacteristic(
                UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_READ, 0);
        revision.setValue("1.0");
        deviceInformation.addCharacteristic(revision);
        BluetoothGattService oad = new BluetoothGattService(
                UUID.fromString("f000ffc0-0451-4000-b000-000000000000"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        identify = characteristic("f000ffc1-0451-4000-b000-000000000000", BluetoothGattCharacteristic.PROPERTY_WRITE);
        block = characteristic("f000ffc2-0451-4000-b000-000000000000", BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        oad.addCharacteristic(identify);
        oad.addCharacteristic(block);
        ShadowBluetoothGatt pebbleGatt = shadowOf(gatt);
        pebbleGatt.addDiscoverableService(deviceInformation);
        pebbleGatt.addDiscoverableService(oad);
        pebbleGatt.allowCharacteristicNotification(identify);
        pebbleGatt.allowCharacteristicNotification(block);
        // Signals the connection; idling the main looper then runs the callbacks, up to the read
        // of revision "1.0".
        pebbleGatt.notifyConnection(ADDRESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1.0", main.mFirmwareVersion);
    }

    @After
    public void tearDown() {
        System.clearProperty(FirebaseStorage.DIR_PROPERTY);
        System.clearProperty(FirebaseFirestore.DIR_PROPERTY);
    }

    /**
     * Every characteristic also gets PROPERTY_NOTIFY so the pebble can push values back through
     * it.
     */
    private static BluetoothGattCharacteristic characteristic(String uuid, int property) {
        return new BluetoothGattCharacteristic(UUID.fromString(uuid),
                property | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    }

    /**
     * Writes one document that is not current (0.9) and one current document with the given
     * version and IMAGE_URL. With a null image, nothing is stored at that URL.
     */
    private UpdateActivity openUpdate(String versionId, byte[] image) throws Exception {
        File documents = new File(folder.getRoot(), "oadImage");
        documents.mkdir();
        Files.write(new File(documents, "old.json").toPath(),
                "{\"isCurrent\": false, \"versionId\": \"0.9\", \"imageURL\": \"none\"}".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(documents, "current.json").toPath(), ("{\"isCurrent\": true, \"versionId\": \""
                + versionId + "\", \"imageURL\": \"" + IMAGE_URL + "\"}").getBytes(StandardCharsets.UTF_8));
        if (image != null) {
            new File(folder.getRoot(), "images").mkdir();
            Files.write(new File(folder.getRoot(), "images/oad.bin").toPath(), image);
        }
        main.findViewById(R.id.updateButton).performClick();
        return Robolectric.buildActivity(UpdateActivity.class, MainActivityTest.nextScreen(main)).setup().get();
    }

    /** A header (crc0, crc1, version, length in words, user id, reserved) and its blocks. */
    private static byte[] image(int blocks, int actualLength) {
        // Byte i holds the low 8 bits of i*7, so blocks differ from each other. The header length
        // counts 4-byte words of 16-byte blocks, stored little-endian in bytes 6 and 7. For
        // example, image(4, 64) stores 16 words (16, 0), which is 64 bytes. A smaller actualLength
        // gives an image shorter than its header claims.
        byte[] image = new byte[actualLength];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 7);
        }
        int words = blocks * 16 / 4;
        image[6] = (byte) words;
        image[7] = (byte) (words >> 8);
        return image;
    }

    private static String text(UpdateActivity update, int id) {
        return ((TextView) update.findViewById(id)).getText().toString();
    }

    @Test
    public void theSameFirmwareIsUpToDate() throws Exception {
        UpdateActivity update = openUpdate("1.0", image(4, 64));
        AppState.waitFor(() -> update.findViewById(R.id.loadingPanel).getVisibility() == View.GONE);
        assertEquals("Your pebble is up to date", text(update, R.id.updateDetails));
        assertEquals("Firmware version 1.0", text(update, R.id.sensateVersion));
    }

    @Test
    public void aNewerImageDownloadsAndEveryBlockIsSentAsThePebbleAsks() throws Exception {
        byte[] image = image(4, 64);
        UpdateActivity update = openUpdate("1.1", image);
        AppState.waitFor(() -> text(update, R.id.progressText).equals("Ready"));
        assertEquals(1.0f, update.findViewById(R.id.updateAvailable).getAlpha(), 0);
        assertTrue(update.findViewById(R.id.updateSensateButton).isEnabled());

        update.findViewById(R.id.updateSensateButton).performClick();
        // The first write to the pebble is expected to be the header from byte 4 to byte 15:
        // version, length, user id and reserved.
        assertArrayEquals(Arrays.copyOfRange(image, 4, 16), shadowOf(gatt).getLatestWrittenBytes());
        ProgressBar progress = update.findViewById(R.id.progress);
        for (int i = 0; i < 4; i++) {
            // The pebble asks for block i by notifying its index in two little-endian bytes. The
            // reply is 18 bytes: that index, then the 16 image bytes starting at i*16. With four
            // blocks, progress rises 25 per block to 100.
            block.setValue(new byte[]{(byte) i, 0});
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, block);
            shadowOf(Looper.getMainLooper()).idle();
            byte[] sent = shadowOf(gatt).getLatestWrittenBytes();
            assertArrayEquals(new byte[]{(byte) i, 0}, Arrays.copyOf(sent, 2));
            assertArrayEquals(Arrays.copyOfRange(image, i * 16, i * 16 + 16), Arrays.copyOfRange(sent, 2, 18));
            assertEquals((i + 1) * 25, progress.getProgress());
        }
        assertEquals("Update done", text(update, R.id.progressText));
    }

    @Test
    public void aMissingImageMeansNoUpdate() throws Exception {
        openUpdate("1.1", null);
        AppState.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("No update is available at this time",
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aTruncatedImageIsRefused() throws Exception {
        // The header claims 64 bytes but only 40 exist, so the send button stays disabled and a
        // click writes nothing.
        UpdateActivity update = openUpdate("1.1", image(4, 40));
        AppState.waitFor(() -> text(update, R.id.progressText).startsWith("Image shorter"));
        assertFalse(update.findViewById(R.id.updateSensateButton).isEnabled());
        update.findViewById(R.id.updateSensateButton).performClick();
        assertNull(shadowOf(gatt).getLatestWrittenBytes());

        // Ten zero bytes give the other refusal message.
        UpdateActivity tooShort = openUpdate("1.1", new byte[10]);
        AppState.waitFor(() -> text(tooShort, R.id.progressText).startsWith("Image too short"));
    }

    @Test
    public void theScreenOpensWithNoMainScreenToAskThePebble() throws Exception {
        // Clears MainActivity's static reference and opens the screen with no intent. The version
        // stays blank and the status stays at "Checking for updates".
        MainActivity.activity = null;
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        assertEquals("", text(update, R.id.sensateVersion));
        assertEquals("Checking for updates", text(update, R.id.updateDetails));
    }
}
