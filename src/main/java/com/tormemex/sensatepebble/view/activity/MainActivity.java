/*
 * The app's home screen. On create it records itself in the static activity field, checks
 * permissions, loads tracks and sends a user who has not finished login or onboarding to those
 * screens. It then wires the session buttons, level bars and navigation, and connects GATT to the
 * first bonded pebble. Play opens feedback first, and the session starts only when that feedback
 * comes back OK. While resumed, a once-a-second runnable and session broadcasts refresh the state
 * and time text, and call broadcasts pause playback. The GATT callbacks run in a chain: connect,
 * discover services, read the firmware revision, then write the notification descriptors of the
 * OAD characteristics one by one, sending each event out as an app-wide broadcast.
 */
package com.tormemex.sensatepebble.view.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tormemex.sensatepebble.R;
import com.tormemex.sensatepebble.model.Configuration;
import com.tormemex.sensatepebble.model.Track;
import com.tormemex.sensatepebble.model.disk.Settings;
import com.tormemex.sensatepebble.model.disk.TrackList;
import com.tormemex.sensatepebble.model.disk.User;
import com.tormemex.sensatepebble.service.PebbleSessionController;
import com.tormemex.sensatepebble.util.CallReceiver;
import com.tormemex.sensatepebble.util.TIOADProfile;
import com.tormemex.sensatepebble.util.TimeUtils;
import com.tormemex.sensatepebble.util.Utils;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * The app's start and hub: routes a first run to login or onboarding, runs the session with
 * feedback before and after, sets the levels, and keeps the GATT link to the paired pebble.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The live instance. UpdateActivity reaches the pebble's GATT link through it.
     */
    public static Activity activity;

    /**
     * Set from the firmware revision read; stays null when the pebble lacks that characteristic or
     * the read never completes.
     */
    public String mFirmwareVersion;

    /**
     * Request codes that tell onActivityResult whether the feedback came before or after a
     * session.
     */
    private static final int REQUEST_FEEDBACK_START = 1;
    private static final int REQUEST_FEEDBACK_END = 2;

    /**
     * Standard Bluetooth assigned numbers: device information service, firmware revision string,
     * and client characteristic configuration descriptor.
     */
    private static final UUID DEVICE_INFORMATION_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private PebbleSessionController pebbleSessionController;
    private Settings settings;
    private TextView sessionStateText;
    private TextView sessionTimeText;
    private TextView feelingText;

    /**
     * Set only by connectPebble; null while Bluetooth is off or no bonded device matches.
     */
    private BluetoothDevice bluetoothDevice;
    /**
     * Closed and nulled in onDestroy; while null, writes and priority requests return false and
     * the service list is empty.
     */
    private BluetoothGatt bluetoothGatt;
    // GATT runs one request at a time: descriptor writes wait here for the one before to finish.
    private final Queue<BluetoothGattDescriptor> pendingDescriptorWrites = new ArrayDeque<>();

    /**
     * Built on the main thread with the activity, so timeUpdater runs on the main looper where
     * views may be changed.
     */
    private final Handler timeHandler = new Handler();
    private final Runnable timeUpdater = new Runnable() {
        @Override
        public void run() {
            updateSessionView();
            // Reschedules itself every second until onPause removes it; onResume posts the first
            // run.
            timeHandler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));
        // Each new instance replaces the reference, and onDestroy clears it only if it still
        // points here, so destroying an older instance leaves a newer one in place.
        activity = this;

        Utils.baseContext = this;
        Utils.hasPermission();

        // Loaded before onResume asks TrackList for the selected track.
        TrackList.loadOwnedAndDownloadedTracks(this);

        // Login is checked first: a user past login but not onboarding gets onboarding, and a user
        // with both done gets neither. Setup below still runs beneath whichever screen opens.
        if (!User.isLoginCompleted(this)) {
            // LoginActivity opens the onboarding itself.
            startActivity(new Intent(this, LoginActivity.class));
        } else if (!User.isOnBoardingCompleted(this)) {
            startActivity(new Intent(this, OnBoardingActivity.class));
        }

        pebbleSessionController = PebbleSessionController.get(this);
        settings = Settings.get(this);
        sessionStateText = findViewById(R.id.sessionStateText);
        sessionTimeText = findViewById(R.id.sessionTimeText);
        feelingText = findViewById(R.id.feelingText);

        setSessionButtons();
        setLevelBars();
        setNavigationButtons();

        // Registered from create to destroy, so calls pause playback even while another screen is
        // on top; the session receiver is registered only while resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(callReceiver, CallReceiver.intentFilter());

        // Runs last, after the views and listeners are set up.
        connectPebble();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // TrackActivity and SelectTrackActivity change the selected track.
        TextView trackNameText = findViewById(R.id.trackNameText);
        // Read on every resume, not once in onCreate, so the name follows changes made on other
        // screens.
        trackNameText.setText(TrackList.getSelectedTrack(this).getName());

        LocalBroadcastManager.getInstance(this).registerReceiver(sessionReceiver, PebbleSessionController.intentFilter());
        // Posted rather than called, so the first refresh comes on the next turn of the main
        // looper.
        timeHandler.post(timeUpdater);
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sessionReceiver);
        timeHandler.removeCallbacks(timeUpdater);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(callReceiver);
        // Closing releases the GATT client; nulling it makes later writes return false.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        if (activity == this) {
            activity = null;
        }
        super.onDestroy();
    }

    private void setSessionButtons() {
        findViewById(R.id.playButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Play only opens feedback; onActivityResult starts the session when the feedback
                // returns OK.
                openFeedback(true, REQUEST_FEEDBACK_START);
            }
        });

        findViewById(R.id.pauseButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button toggles between pause and resume.
                if (pebbleSessionController.isSessionPlaying()) {
                    pebbleSessionController.pauseSessionPlayback();
                } else {
                    pebbleSessionController.resumeSessionPlayback();
                }
            }
        });

        findViewById(R.id.endButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The session is ended and its player released before the after-session feedback
                // opens; that feedback's result only sets the feeling text.
                pebbleSessionController.endSession();
                pebbleSessionController.releaseMediaPlayer();
                updateSessionView();
                openFeedback(false, REQUEST_FEEDBACK_END);
            }
        });
    }

    private void openFeedback(boolean sessionStart, int requestCode) {
        Intent intent = new Intent(this, FeedbackActivity.class);
        intent.putExtra(FeedbackActivity.INTENT_SESSION_START, sessionStart);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled feedback changes nothing, and for the start request no session starts.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        feelingText.setText(data.getStringExtra(FeedbackActivity.INTENT_FEELING_CLICKED));
        if (requestCode == REQUEST_FEEDBACK_START) {
            startSession();
        }
    }

    private void startSession() {
        Track track = TrackList.getSelectedTrack(this);
        // An earlier player is released first; playOnPrepared true makes playback begin once the
        // track is prepared.
        pebbleSessionController.releaseMediaPlayer();
        pebbleSessionController.playOnPrepared = true;
        pebbleSessionController.initAudioSession(this, track, false);
        // Stores the id of the track now loaded.
        settings.setLoadedTrack(track.getId());
    }

    private void updateSessionView() {
        int state;
        // Playing is checked first, then stopped; any other state shows as paused.
        if (pebbleSessionController.isSessionPlaying()) {
            state = R.string.playing;
        } else if (pebbleSessionController.isSessionStopped()) {
            state = R.string.stopped;
        } else {
            state = R.string.paused;
        }
        sessionStateText.setText(state);
        // Elapsed playback time as minutes and seconds, for example 75000 ms shows 1:15.
        sessionTimeText.setText(TimeUtils.durationMMSS(pebbleSessionController.sessionTimePositionMS()));
    }

    private final BroadcastReceiver sessionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateSessionView();
        }
    };

    private final BroadcastReceiver callReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CallReceiver.State state = (CallReceiver.State) intent.getSerializableExtra(CallReceiver.STATE_EXTRA);
            // Only receiving or starting a call pauses; ending a call does not resume playback.
            if ((state == CallReceiver.State.IncomingCallReceived || state == CallReceiver.State.OutgoingCallStarted)
                    && pebbleSessionController.isSessionPlaying()) {
                pebbleSessionController.pauseSessionPlayback();
            }
        }
    };

    private void setLevelBars() {
        SeekBar volumeSeekBar = findViewById(R.id.volumeSeekBar);
        // The saved level is set before the listener is attached, so the initial value plays no
        // calibration.
        volumeSeekBar.setProgress(settings.getVolume());
        volumeSeekBar.setOnSeekBarChangeListener(new LevelListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                settings.setVolume(progress);
                // Every step of the bar saves the level and plays a calibration sound.
                pebbleSessionController.playCalibrationForVolume(1);
            }
        });

        SeekBar vibrationSeekBar = findViewById(R.id.vibrationSeekBar);
        vibrationSeekBar.setProgress(settings.getVibration());
        vibrationSeekBar.setOnSeekBarChangeListener(new LevelListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                settings.setVibration(progress);
                pebbleSessionController.playCalibrationForVibration(1);
            }
        });

        findViewById(R.id.calibrationButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pebbleSessionController.playSinewaveCalibrationForVolume();
            }
        });
    }

    /**
     * Touching a level with no session loads the selected track for the calibration. Letting go
     * stops the calibration, saves the levels and applies them, and releases a player that was
     * loaded only for the calibration.
     */
    private abstract class LevelListener implements SeekBar.OnSeekBarChangeListener {
        /**
         * Each seek bar gets its own listener, so each keeps its own flag.
         */
        private boolean loadedForCalibration;

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Only a stopped session gets a player loaded; a playing or paused one is used as it
            // is.
            if (pebbleSessionController.isSessionStopped()) {
                // playOnPrepared false keeps the loaded track from starting as a session.
                pebbleSessionController.playOnPrepared = false;
                pebbleSessionController.initAudioSession(MainActivity.this, TrackList.getSelectedTrack(MainActivity.this), false);
                loadedForCalibration = true;
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Order matters: stop the calibration, save the levels, apply them, and only then
            // release a player loaded for the calibration.
            pebbleSessionController.stopCalibration();
            settings.saveSettings(MainActivity.this);
            pebbleSessionController.setPlaybackLevels();
            if (loadedForCalibration) {
                loadedForCalibration = false;
                pebbleSessionController.releaseMediaPlayer();
                // Refreshes the state and time text after the player is released.
                updateSessionView();
            }
        }
    }

    private void setNavigationButtons() {
        openOnClick(R.id.selectTrackButton, SelectTrackActivity.class);
        openOnClick(R.id.categoriesButton, TrackCategoryActivity.class);
        openOnClick(R.id.updateButton, UpdateActivity.class);
    }

    /**
     * Each button gets its own listener that opens the given screen with a plain intent.
     */
    private void openOnClick(int buttonId, final Class<? extends Activity> screen) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, screen));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each item opens a configured address; feedback uses a mailto address, and unknown items
        // go to the superclass.
        switch (item.getItemId()) {
            case R.id.faq:
                Utils.openURL(this, Configuration.FAQ_URL);
                return true;
            case R.id.privacyPolicy:
                Utils.openURL(this, Configuration.PRIVACY_POLICY_URL);
                return true;
            case R.id.supportedDevices:
                Utils.openURL(this, Configuration.SUPPORTED_DEVICES_URL);
                return true;
            case R.id.sendFeedback:
                Utils.openURL(this, "mailto:" + Configuration.FEEDBACK_EMAIL);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // The pebble's GATT link

    /**
     * The first bonded device whose name contains "Sensate", or null.
     */
    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    private void connectPebble() {
        // A null adapter means the device has no Bluetooth; connecting is attempted only from
        // onCreate, so a pebble paired or switched on later is not picked up here.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            // A bonded device may report a null name; the first match ends the search, in the
            // order getBondedDevices returns.
            if (device.getName() != null && device.getName().contains("Sensate")) {
                bluetoothDevice = device;
                // autoConnect false makes a direct connection attempt; the callback drives the
                // rest.
                bluetoothGatt = device.connectGatt(this, false, gattCallback);
                return;
            }
        }
    }

    public boolean requestConnectionPriority(int connectionPriority) {
        // False when there is no GATT link or the request is refused.
        return bluetoothGatt != null && bluetoothGatt.requestConnectionPriority(connectionPriority);
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // An empty list instead of null before connecting; services stay empty until discovery has
        // finished.
        return bluetoothGatt == null ? Collections.<BluetoothGattService>emptyList() : bluetoothGatt.getServices();
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (bluetoothGatt == null || characteristic == null) {
            return false;
        }
        // The value is set on the characteristic object and then written; true means the write was
        // started, not that it finished.
        characteristic.setValue(value);
        return bluetoothGatt.writeCharacteristic(characteristic);
    }

    private void broadcastGattEvent(String action, @Nullable BluetoothGattCharacteristic characteristic) {
        Intent intent = new Intent(action);
        if (characteristic != null) {
            // Receivers must read the value and UUID under these same extra keys.
            intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", characteristic.getValue());
            intent.putExtra("com.example.bluetooth.le.EXTRA_UUID", characteristic.getUuid().toString());
        }
        sendBroadcast(intent);
    }

    /**
     * Turns on the notifications of the OAD service's characteristics, so that block requests
     * arrive.
     */
    private void enableOadNotifications(BluetoothGatt gatt) {
        // Every characteristic of the OAD service is handled; those without a configuration
        // descriptor still get local notification turned on but queue no write.
        for (BluetoothGattService service : gatt.getServices()) {
            if (!TIOADProfile.isOadService(service)) {
                continue;
            }
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                // This only turns on delivery in the app; the descriptor write tells the pebble to
                // send notifications.
                gatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    pendingDescriptorWrites.add(descriptor);
                }
            }
        }
        // Starts the chain; onDescriptorWrite writes each next descriptor until the queue is
        // empty.
        writeNextDescriptor(gatt);
    }

    private void writeNextDescriptor(BluetoothGatt gatt) {
        // poll returns null on an empty queue, which ends the chain.
        BluetoothGattDescriptor descriptor = pendingDescriptorWrites.poll();
        if (descriptor != null) {
            gatt.writeDescriptor(descriptor);
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Discovery starts on connect; on disconnect the link is neither closed nor
            // reconnected here, only reported.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastGattEvent("com.example.ti.oadexample.ACTION_GATT_CONNECTED", null);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastGattEvent("com.example.ti.oadexample.ACTION_GATT_DISCONNECTED", null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            broadcastGattEvent("com.example.ti.oadexample.ACTION_GATT_SERVICES_DISCOVERED", null);
            BluetoothGattService deviceInformation = gatt.getService(DEVICE_INFORMATION_SERVICE);
            BluetoothGattCharacteristic firmwareRevision = deviceInformation == null
                    ? null : deviceInformation.getCharacteristic(FIRMWARE_REVISION);
            // The OAD notifications are turned on once the firmware revision is read.
            if (firmwareRevision == null || !gatt.readCharacteristic(firmwareRevision)) {
                // Run here when there is no firmware characteristic or its read fails to start;
                // otherwise onCharacteristicRead runs it, so notifications are turned on once per
                // discovery.
                enableOadNotifications(gatt);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (FIRMWARE_REVISION.equals(characteristic.getUuid())) {
                // The whole value is read as a string from offset 0.
                mFirmwareVersion = characteristic.getStringValue(0);
                enableOadNotifications(gatt);
            }
            // Every completed read is sent out, the firmware revision included.
            broadcastGattEvent("com.example.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Moves on whatever the status, so one failed write does not stall the rest of the
            // queue.
            writeNextDescriptor(gatt);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications from the pebble, such as OAD block requests, go out with their value
            // and UUID.
            broadcastGattEvent("com.example.bluetooth.le.ACTION_DATA_NOTIFY", characteristic);
        }
    };
}
