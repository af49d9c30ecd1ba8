/*
 * Drives an over-the-air firmware update of a Bluetooth LE device. It reads the current image
 * record from Firestore, downloads the image from Firebase Storage and hands the bytes to an
 * OadProcess, then starts programming when the user taps the update button. The GATT connection is
 * borrowed from MainActivity through its static activity reference. Connection, service discovery
 * and notification events arrive through a broadcast receiver that is registered only between
 * onResume and onPause. Each block request the device notifies triggers OadProcess.programBlock.
 */
package com.tormemex.sensatepebble.view.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.tormemex.sensatepebble.R;
import com.tormemex.sensatepebble.model.UpdateDoc;
import com.tormemex.sensatepebble.util.OadProcess;
import com.tormemex.sensatepebble.util.TIOADProfile;
import com.tormemex.sensatepebble.util.Utils;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

public class UpdateActivity extends AppCompatActivity {

    private static final short MIN_BLOCK_DELAY = 10;

    private HashMap<String, BluetoothGattCharacteristic> mGattCharacteristics =
            new HashMap<>();
    /**
     * Identify and block characteristics of the OAD service. initializeGattServiceUIElements fills
     * them and copies them into mOadProcess, and the receiver compares notification UUIDs against
     * them.
     */
    public BluetoothGattCharacteristic mCharIdentify = null;
    public BluetoothGattCharacteristic mCharBlock = null;
    private BluetoothGattCharacteristic mCharConnReq = null;
    private BluetoothGattCharacteristic mCharTestResult = null;

    public int mBlockDelay = 0;
    boolean mIsConnected = false;
    /**
     * Set once switchToArcBoot has written its command; the receiver acts on service discovery
     * only while this is true.
     */
    boolean mIsSwitching = false;
    private boolean mTestOK = false;
    private boolean mOadFailedAlertShown = false;
    boolean mSafeMode = false;
    /**
     * Set by the Firestore listener when the device firmware version differs from the current
     * record; nothing here clears it, so it stays true for the life of the activity.
     */
    boolean mUpdateRequired = false;
    private Button updateButton;
    private BluetoothDevice mBluetoothDevice;
    private MainActivity mMainActivity;
    private ProgressBar progressBar;
    private TextView progressText;
    private TextView updateText;
    private TextView updateTitle;
    private TextView sensateVersion;
    private TextView sensateAppVersion;

    /**
     * Replaced by the imageURL of the current Firestore record before downloadImage is ever
     * called.
     */
    private String mOadImageURL = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/TormeMex.bin?alt=media&token=YOUR_TOKEN";
    private FirebaseAnalytics mFirebaseAnalytics;

    OadProcess mOadProcess = null;
    private ListenerRegistration mUpdateListener;

    public BluetoothGattCharacteristic getCharConnReq() {
        return mCharConnReq;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        updateButton = findViewById(R.id.updateSensateButton);
        progressBar = findViewById(R.id.progress);
        progressText = findViewById(R.id.progressText);
        updateText = findViewById(R.id.updateDetails);
        updateTitle = findViewById(R.id.updateAvailable);
        sensateVersion = findViewById(R.id.sensateVersion);
        sensateAppVersion = findViewById(R.id.sensateAppVersion);

        // Title, button and progress bar start invisible through alpha but still take up layout
        // space; the button also stays disabled until readyForUpdate accepts an image.
        updateTitle.setAlpha(0.0f);
        updateButton.setEnabled(false);

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onProgramImage();
            }
        });

        // Keeps the display on while the activity is shown; onStop clears the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Starts the Firestore listener before mMainActivity is assigned below; the listener's
        // callback runs after onCreate returns and checks mMainActivity for null before comparing
        // versions.
        checkUpdateRequired();

        mMainActivity = (MainActivity) MainActivity.activity;
        if (mMainActivity != null) {
            mBluetoothDevice = mMainActivity.getBluetoothDevice();
        }

        // Connection is assumed on entry. The receiver's connected and disconnected broadcasts
        // change it later, and onProgramImage refuses to start while it is false.
        mIsConnected = true;

        mOadProcess = OadProcess.newInstance(mMainActivity, this);

        progressBar.setAlpha(0.0f);
        updateButton.setAlpha(0.0f);
        updateText.setText(R.string.update_checking);

        if (mMainActivity != null && mMainActivity.mFirmwareVersion != null)
            sensateVersion.setText("Firmware version " + mMainActivity.mFirmwareVersion);

        sensateAppVersion.setText("App version " + "1.1.4" + " (" + 201906281 + ")");

        //Firebase
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setCurrentScreen(this, "Update", null);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The receiver exists only while the activity is in the foreground, so GATT events sent
        // while it is paused, including service discovery after the switch command, are not seen
        // here.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the Firestore listener registered in checkUpdateRequired, so its callback no
        // longer touches this activity's views.
        mUpdateListener.remove();
        mMainActivity = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
        //clear the flag - otherwise it will stick...
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Registers a snapshot listener rather than a one-time query. The callback runs with the
     * initial result and again whenever the matching oadImage documents change, and each run
     * re-reads the image URL and re-decides whether an update is needed.
     */
    protected void checkUpdateRequired() {
        FirebaseFirestore firestoreDB = FirebaseFirestore.getInstance();

        mUpdateListener = firestoreDB.collection("oadImage")
                .whereEqualTo("isCurrent", true)
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable QuerySnapshot documentSnapshots,
                                        @Nullable FirebaseFirestoreException e) {

                        // Hidden on every callback, including an error callback whose snapshot is
                        // null.
                        findViewById(R.id.loadingPanel).setVisibility(View.GONE);

                        // A null snapshot from an error, or an empty result, leaves the "checking"
                        // message in place.
                        if (documentSnapshots != null && !documentSnapshots.isEmpty()) {

                            for (DocumentSnapshot document : documentSnapshots.getDocuments()) {
                                UpdateDoc thisUpdateDoc = document.toObject(UpdateDoc.class);
                                if (thisUpdateDoc != null) {
                                    mOadImageURL = thisUpdateDoc.imageURL;

                                    // Any inequality counts, older or newer, as does an unknown
                                    // device version. For example, device "1.2" against record
                                    // "1.3" sets the flag, while equal strings leave it as it was.
                                    // When mMainActivity is null, no decision is made.
                                    if (mMainActivity != null && (mMainActivity.mFirmwareVersion == null ||
                                            mMainActivity.mFirmwareVersion.compareTo(thisUpdateDoc.versionId) != 0)) {
                                        mUpdateRequired = true;
                                    }

                                    if (mUpdateRequired) {
                                        updateTitle.setAlpha(1.0f);
                                        updateButton.setAlpha(1.0f);
                                        updateText.setText(R.string.update_details);
                                        // Each callback that finds an update required starts
                                        // another download of the image.
                                        downloadImage();
                                    } else {
                                        updateText.setText(R.string.update_up_to_date);
                                    }
                                    // Only the first document that deserializes into an UpdateDoc
                                    // is used, even if several are marked current.
                                    break;
                                }
                            }
                        }
                    }
                });
    }

    private void startUpdate() {
        updateGui(isProgramming());
    }

    /**
     * Downloads the image at mOadImageURL into memory. Success continues in readyForUpdate;
     * failure only logs and shows a dialog, so the button stays disabled.
     */
    private void downloadImage() {

        displayProgressText(getResources().getString(R.string.downloading));

        StorageReference httpsReference = FirebaseStorage.getInstance().getReferenceFromUrl(mOadImageURL);

        // getBytes fails rather than truncating when the object exceeds this cap of 1,048,576
        // bytes, so a larger image ends in the "Not available" dialog.
        final long ONE_MEGABYTE = 1024 * 1024;
        httpsReference.getBytes(ONE_MEGABYTE).addOnSuccessListener(new OnSuccessListener<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                readyForUpdate(bytes);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                Log.w(null, exception.getLocalizedMessage());

                AlertDialog.Builder builder = new AlertDialog.Builder(UpdateActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                builder.setTitle("Not available");
                builder.setMessage("No update is available at this time");
                builder.setNegativeButton("OK", null);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

    }

    private void readyForUpdate(byte[] imageData) {
        displayProgressText(getResources().getString(R.string.ready));
        // A result of -1 means processFile rejected the image; returning here keeps the update
        // button disabled and skips the connection setup.
        if (mOadProcess.processFile(imageData) == -1)
            return;
        updateButton.setEnabled(true);

        // Ask for connection parameter update for faster OAD, if supported.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP
                && Utils.DEBUG) {
            boolean requestOK = mMainActivity.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            Log.d(null, "Requested connection priority HIGH, result : " + requestOK);
        }

        // Runs whether or not the priority request above happened.
        mOadProcess.setConnectionParameters();

    }

    /**
     * Sets the view directly, so the caller must already be on the main thread; updateProgressBar
     * works the same way, unlike updateGui, which posts itself.
     */
    public void displayProgressText(final String uploadText) {
        progressText.setText(uploadText);
    }

    public void updateProgressBar(int progress) {
        progressBar.setProgress(progress);
    }

    /**
     * Posts to the UI thread, so any thread may call it; it resets the bar and label only when
     * programming is not under way and does nothing otherwise.
     */
    public void updateGui(final boolean programming) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!programming) {
                    progressBar.setProgress(0);
                    displayProgressText("Preparing");
                }
            }
        });
    }

    /**
     * The button toggles: while programming it stops the transfer, otherwise it starts one. A
     * start first tries the switch command. Only when that returns false are the OAD
     * characteristics bound and programming started right away; otherwise the receiver starts
     * programming after service discovery.
     */
    public void onProgramImage() {
        progressBar.setAlpha(1.0f);

        final boolean programming = isProgramming();
        if (programming) {
            mOadProcess.stopProgramming();
        } else {

            if (!mIsConnected) {
                final String toastText = "Device not connect. Please try to re-connect.";
                Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG).show();
                return;
            }

            mOadFailedAlertShown = false;
            if (!switchToArcBoot()) {
                // Characteristics must be bound into mOadProcess before startProgramming uses
                // them.
                initializeGattServiceUIElements(this, mMainActivity.getSupportedGattServices());

                boolean result = mOadProcess.startProgramming();
                if (!result) {
                    final String toastText = "An error occured, please restart Sensate";
                    Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    private void updateConnectionState(final int resourceId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Interprets the first byte read from the test-result characteristic: exactly 1 means passed,
     * and any other value means failed. The & 0xFF makes a byte such as 0x81 compare as 129 rather
     * than -127.
     */
    private void updateFlashSelfTestState(final byte[] values) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ((values[0] & 0xFF) == 1) {
                    mTestOK = true;
                } else {
                    mTestOK = false;
                }
            }
        });
    }

    private boolean isProgramming() {
        return mOadProcess != null && mOadProcess.isProgramming();
    }

    /**
     * The filter lists seven actions, but onReceive maps only five of them; the oadexample
     * ACTION_DATA_NOTIFY and ACTION_DATA_READ broadcasts still arrive and fall through with no
     * effect.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.ti.oadexample.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.ti.oadexample.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.ti.oadexample.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.ti.oadexample.ACTION_DATA_NOTIFY");
        intentFilter.addAction("com.example.ti.oadexample.ACTION_DATA_READ");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_NOTIFY");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }


    // Handles various events fired by the Service.
    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    // ACTION_DATA_AVAILABLE: received data from the device.
    // This can be a result of read or notification operations.
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Maps action strings to a small code first; unlisted actions keep -1 and match no
            // case in the second switch.
            int action_type = -1;

            switch (action) {
                case "com.example.ti.oadexample.ACTION_GATT_CONNECTED":
                    action_type = 0;
                    break;
                case "com.example.ti.oadexample.ACTION_GATT_DISCONNECTED":
                    action_type = 1;
                    break;
                case "com.example.ti.oadexample.ACTION_GATT_SERVICES_DISCOVERED":
                    action_type = 2;
                    break;
                case "com.example.bluetooth.le.ACTION_DATA_NOTIFY":
                    action_type = 3;
                    break;
                case "com.example.bluetooth.le.ACTION_DATA_AVAILABLE":
                    action_type = 4;
                    break;
            }


            switch (action_type) {
                case 0:
                    mIsConnected = true;
                    updateConnectionState(R.string.connected);
                    break;
                case 1:
                    mIsConnected = false;
                    updateConnectionState(R.string.disconnected);
                    break;
                case 2:
                    // Service discovery matters only after the switch command. The services are
                    // bound again, then programming waits 10,000 ms (10 s) before starting. The
                    // Handler is created on the thread running onReceive, which is the main thread
                    // for this registration, so the delayed task also runs there.
                    if (mIsSwitching) {
                        initializeGattServiceUIElements(context, mMainActivity.getSupportedGattServices());

                        // Delay a bit for the GATT database to be safely updated
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                displayProgressText(getResources().getString(R.string.update_started));
                                mOadProcess.startProgramming();
                            }
                        }, 10000);
                    }

                    break;
                case 3:
                    final byte[] notificationData =
                            intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");

                    String senderNotify = intent.getStringExtra("com.example.bluetooth.le.EXTRA_UUID");
                    // Notifications are told apart by the sender UUID, so both characteristics
                    // must already be bound by initializeGattServiceUIElements.
                    if (senderNotify.equals(mCharIdentify.getUuid().toString())) {
                        isProgramming();
                    } else if (senderNotify.equals(mCharBlock.getUuid().toString())) {

                        // The block number arrives low byte first; formatting index 1 before index
                        // 0 prints it high byte first, so bytes 0x05, 0x01 log as "0105".
                        String text = String.format("%02x%02x", notificationData[1], notificationData[0]);
                        if (Utils.DEBUG) {
                            Log.d(null, "Received block req: " + text);
                        }

                        // Each block request from the device triggers one programBlock call, so
                        // the device sets the pace of the transfer.
                        mOadProcess.programBlock();
                    }

                    break;
                case 4:
                    final byte[] data = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
                    String sender = intent.getStringExtra("com.example.bluetooth.le.EXTRA_UUID");
                    // Only data from this one characteristic UUID with at least one byte counts as
                    // a self-test result, which keeps the data[0] reads below in bounds.
                    if (sender.compareTo("f000aa65-0451-4000-b000-000000000000") == 0
                            && data.length > 0) {
                        if (Utils.DEBUG) {
                            Log.d(null, "Read from " + sender + " data =" + data[0]);
                        }
                        updateFlashSelfTestState(data);
                    }
                    break;
            }
        }
    };

    /**
     * Finds the service with the given UUID and writes a fixed command through MainActivity to
     * that service's characteristic with the same UUID. The method returns the field mIsSwitching
     * rather than a local result, so once any call has sent the command, later calls also return
     * true.
     */
    private boolean switchToArcBoot() {

        // Send switch to arc boot command
        BluetoothGattService service = null;
        for (BluetoothGattService gattService : mMainActivity.getSupportedGattServices()) {
            if (gattService.getUuid().toString().compareTo("0000fff1-0000-1000-8000-00805f9b34fb") == 0) {
                service = gattService;
                break;
            }
        }

        if (service != null) {
            BluetoothGattCharacteristic charCrash = service.getCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));
            byte[] cmdCrash = {0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55};
            mMainActivity.writeCharacteristic(charCrash, cmdCrash);

            mIsSwitching = true;
        }

        return mIsSwitching;
    }

    /**
     * Takes the identify and block characteristics from the first service that TIOADProfile
     * recognises, copies them into mOadProcess, and returns at once.
     */
    private void initializeGattServiceUIElements(Context context, List<BluetoothGattService> gattServices) {

        for (BluetoothGattService gattService : gattServices) {
            if (TIOADProfile.isOadService(gattService)) {
                if (Utils.INFO) {
                    Log.i(null, "Found TI OAD Service");
                }
                mCharIdentify = gattService.getCharacteristic(UUID.fromString("f000ffc1-0451-4000-b000-000000000000"));
                mCharBlock = gattService.getCharacteristic(UUID.fromString("f000ffc2-0451-4000-b000-000000000000"));
                // Write without response lets block writes go out without waiting for an
                // acknowledgement of each write.
                mCharBlock.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                mOadProcess.mCharBlock = mCharBlock;
                mOadProcess.mCharIdentify = mCharIdentify;
                return;
            }

        }

        // Reached only when no OAD service was found; with no test-result characteristic, the
        // self-test counts as passed.
        if (mCharTestResult == null) {
            mTestOK = true;
        }

    }
}
