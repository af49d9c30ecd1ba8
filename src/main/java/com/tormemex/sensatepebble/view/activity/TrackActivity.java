/*
 * Shows one track's detail screen, found by the "id" intent extra, where the user can preview the
 * track, download or select it, and schedule a reminder for it. onCreate resolves the track,
 * starts billing, prepares an audio session, themes the views by category and track name, then
 * wires the buttons and the reminder switch. The currentlyPlaying flag is shared by the play
 * button, the session broadcast receiver (registered in onResume, unregistered in onPause) and
 * onDestroy. Billing callbacks mark purchased products as owned and download owned tracks not yet
 * on disk. Each download fetches the audio file, plus a text file when one exists, from Firebase
 * Storage into app storage, and the track is marked downloaded only after all its files succeed.
 */
package com.tormemex.sensatepebble.view.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.tormemex.sensatepebble.R;
import com.tormemex.sensatepebble.model.Track;
import com.tormemex.sensatepebble.model.disk.TrackList;
import com.tormemex.sensatepebble.service.PebbleSessionController;
import com.tormemex.sensatepebble.util.ReminderUtils;
import com.tormemex.sensatepebble.util.TimeUtils;
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

public class TrackActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    /**
     * Resolved once in onCreate; every listener and download callback reads this field.
     */
    private Track track;

    /**
     * Obtained in onCreate only after the track is found, so it stays null when onCreate returns
     * early.
     */
    @Nullable
    private PebbleSessionController pebbleSessionController;
    private ImageView playPauseButton;
    /**
     * True from a play tap until a stop tap or a paused-state broadcast; onDestroy stops playback
     * only while it is true.
     */
    private boolean currentlyPlaying = false;
    private TextView reminderTextView;

    /**
     * Same object as this, kept so anonymous listeners can pass the activity where a Context is
     * needed.
     */
    private Activity context;
    private Button selectButton;
    /**
     * Last toast shown for a download; success callbacks cancel it so the downloading message goes
     * away once the files arrive, and the failure callback replaces it with the error text.
     */
    @Nullable private Toast downloadToast;

    /**
     * Reassigned and given a new listener each time setUpReminderToggle runs.
     */
    Switch reminderSwitch;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Created and initialized in onCreate; onBillingInitialized and onPurchaseHistoryRestored read
     * it later.
     */
    private BillingProcessor bp;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;

        this.setContentView(R.layout.activity_track);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // get track from intent
        final String trackId = getIntent().getStringExtra("id");

        // An unknown or missing id gives null, and the early return below then leaves billing,
        // audio and every view setup step undone.
        track = TrackList.getTrackForId(trackId);

        if(track == null) {
            return;
        }

        // This activity is the billing handler, so onBillingInitialized, onProductPurchased and
        // onBillingError are delivered here after initialize.
        bp = new BillingProcessor(this, "YOUR_GOOGLE_PLAY_LICENSE_KEY", this);
        bp.initialize();

        pebbleSessionController = PebbleSessionController.get(this);

        // Set before initAudioSession so the flag is already in place while the session prepares;
        // playback on this screen is started from the play button through startSessionPlayback.
        pebbleSessionController.playOnPrepared = false;
        pebbleSessionController.initAudioSession(context, track, true);

        toolbar.setTitle(track.getName());

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setCurrentScreen(this, "Track", null);

        // setup view elements
        View trackView = findViewById(R.id.track);
        TextView trackTitleLabel = findViewById(R.id.trackTitleLabel);
        TextView trackDescLabel = findViewById(R.id.trackDescLabel);
        ImageView trackImageView = findViewById(R.id.trackImageView);

        TextView durationLabel = findViewById(R.id.durationLabel);
        TextView durationTextView = findViewById(R.id.durationTextView);
        TextView priceLabelTextView = findViewById(R.id.priceLabelTextView);
        TextView priceTextView = findViewById(R.id.priceTextView);
        reminderTextView = findViewById(R.id.scheduleTextView);

        // create dividing lines
        View line1 = findViewById(R.id.line1);
        View line2 = findViewById(R.id.line2);
        View line3 = findViewById(R.id.line3);

        // set color theme dependent on category
        int mainColor, fontColor=0;

        // Category strings must match these literals exactly; any other category takes the default
        // branch, where colour 0 is fully transparent for both the background and the text.
        switch (track.getCategory()) {
            case "Nature":
                mainColor = getResources().getColor(R.color.colorVeryDarkGreen);
                fontColor = getResources().getColor(R.color.colorAvocado);
                break;
            case "Space & Time":
                mainColor = getResources().getColor(R.color.colorDarkIndigo);
                fontColor = getResources().getColor(R.color.colorSkyBlue);
                break;
            case "Sacred Spaces":
                mainColor = getResources().getColor(R.color.colorVeryDarkBrown);
                fontColor = getResources().getColor(R.color.colorTangerine);
                break;
            case "Breathe":
                mainColor = getResources().getColor(R.color.colorNavy);
                fontColor = getResources().getColor(R.color.colorRobinsEgg);
                break;
            default:
                mainColor = 0;
                fontColor = 0;
        }

        trackView.setBackgroundColor(mainColor);
        toolbar.setBackgroundColor(mainColor);
        trackTitleLabel.setTextColor(fontColor);
        trackDescLabel.setTextColor(fontColor);
        durationLabel.setTextColor(fontColor);
        durationTextView.setTextColor(fontColor);
        priceLabelTextView.setTextColor(fontColor);
        priceTextView.setTextColor(fontColor);
        reminderTextView.setTextColor(fontColor);
        line1.setBackgroundColor(fontColor);
        line2.setBackgroundColor(fontColor);
        line3.setBackgroundColor(fontColor);

        priceTextView.setText(track.getPrice());

        durationTextView.setText(TimeUtils.durationMins(track.getLength()));

        // set status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(mainColor);
        }

        trackTitleLabel.setText(track.getName());

        // set image and info dependent on title
        int trackImageId=0, trackInfoId=0;

        // Every track name needs a case here: an unmatched name leaves both ids at 0, so
        // setImageResource clears the image and getString(0) throws Resources.NotFoundException.
        switch (track.getName()) {
            case "Be Sensate":
                trackImageId = R.drawable.be_sensate;
                trackInfoId = R.string.be_sensate_info;
                break;
            case "Nebula":
                trackImageId = R.drawable.nebular;
                trackInfoId = R.string.nebula_info;
                break;
            case "Southpaw Ballet":
                trackImageId = R.drawable.southpaw_ballet;
                trackInfoId = R.string.southpaw_info;
                break;
            case "Somnolence":
                trackImageId = R.drawable.somnolence;
                trackInfoId = R.string.somnolence_info;
                break;
            case "Sound of Silence":
                trackImageId = R.drawable.sound_of_silence;
                trackInfoId = R.string.silence_info;
                break;
            case "Sunrise":
                trackImageId = R.drawable.sunrise;
                trackInfoId = R.string.sunrise_info;
                break;
            case "H20hm":
                trackImageId = R.drawable.h20hm;
                trackInfoId = R.string.h20_info;
                break;
            case "Temple":
                trackImageId = R.drawable.temple;
                trackInfoId = R.string.temple_info;
                break;
            case "Little Sleep":
                trackImageId = R.drawable.little_sleep;
                trackInfoId = R.string.little_sleep_info;
                break;
            case "Note Echo":
                trackImageId = R.drawable.note_echo;
                trackInfoId = R.string.note_echo_info;
                break;
            case "Big Sleep":
                trackImageId = R.drawable.big_sleep;
                trackInfoId = R.string.big_sleep_info;
                break;
            case "Forest":
                trackImageId = R.drawable.forest;
                trackInfoId = R.string.forest_info;
                break;
            case "Avian":
                trackImageId = R.drawable.avian;
                trackInfoId = R.string.avian_info;
                break;
        }

        trackImageView.setImageResource(trackImageId);

        trackDescLabel.setText(getString(trackInfoId));

        // setButtons reads track.isDownloaded for the button label, and the reminder label and
        // switch are both driven by the stored reminder date read below.
        setButtons();

        setupPreview();

        // Null when no reminder is stored; that null gives the prompt text and an unchecked
        // switch.
        Date reminderDate = ReminderUtils.getNotificationDate(track, context);

        setReminderText(reminderDate);

        setUpReminderToggle(reminderDate);
    }

    @Override
    public void onResume() {
        super.onResume();

        final LocalBroadcastManager sessionManager = LocalBroadcastManager.getInstance(this);
        // stop receiving intents on SessionUpdateReceiver before we re-start
        sessionManager.unregisterReceiver(SessionUpdateReceiver);
        // Because the receiver is unregistered first, repeated onResume calls never leave it
        // registered twice.
        sessionManager.registerReceiver(SessionUpdateReceiver, PebbleSessionController.intentFilter());
    }

    @Override
    public void onPause() {
        // stop receiving intents on SessionUpdateReceiver
        final LocalBroadcastManager sessionManager = LocalBroadcastManager.getInstance(this);
        // Paired with onResume, so session broadcasts are handled only between onResume and
        // onPause.
        sessionManager.unregisterReceiver(SessionUpdateReceiver);

        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the session only when this screen started it and no paused broadcast has arrived
        // since, so leaving the screen ends a running preview.
        if(currentlyPlaying) {
            pebbleSessionController.stopSessionPlayback();
        }
    }

    /**
     * Handles session broadcasts matching PebbleSessionController.intentFilter and acts only on
     * SESSION_STATECHANGED; when the session reports paused it clears currentlyPlaying and
     * restores the play icon, so the next tap starts playback instead of stopping it.
     */
    private final BroadcastReceiver SessionUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.d("SessionUpdateReceiver.onReceive");

            final String action = intent.getAction();

            // Broadcasts without an action are ignored; a switch on a null String would throw
            // NullPointerException.
            if(action == null) {
                return;
            }

            switch (action) {
                case PebbleSessionController.SESSION_STATECHANGED:
                    // reset the play button once the session has been paused
                    if(pebbleSessionController.isSessionPaused()) {
                        currentlyPlaying = false;
                        playPauseButton.setImageResource(R.drawable.try_play);
                    }
                    break;
            }
        }

    };


    public void setupPreview() {

        LinearLayout previewLayout = findViewById(R.id.previewLayout);

    }

    public void setButtons() {
        playPauseButton = findViewById(R.id.playPauseButton);

        // Toggles on currentlyPlaying: a tap while playing stops the session and shows the play
        // icon, and any other tap starts it and shows the pause icon.
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentlyPlaying) {
                    currentlyPlaying = false;
                    pebbleSessionController.stopSessionPlayback();
                    playPauseButton.setImageResource(R.drawable.try_play);
                }
                else {
                    currentlyPlaying = true;
                    pebbleSessionController.startSessionPlayback();
                    playPauseButton.setImageResource(R.drawable.try_pause);
                }
            }
        });

        selectButton = findViewById(R.id.selectButton);

        // The label reflects the stored download state at setup; the download success callbacks
        // relabel it to select later.
        if(track.isDownloaded()) {
            selectButton.setText(R.string.select_track);
        } else {
            selectButton.setText(R.string.download_track);
        }

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (track.isDownloaded()) {
                    // Saves this track as the selection, then brings MainActivity forward;
                    // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing
                    // MainActivity in the task, this one included.
                    TrackList.setSelectedTrack(context, track);

                    Intent intent = new Intent(context, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    // change button and disable to show in process
                    selectButton.setText(R.string.downloading);
                    // Disabled so a second tap cannot start another download while one runs; the
                    // callbacks in downloadTrack re-enable it.
                    selectButton.setEnabled(false);

                    // check if track url available
                    if(track.getDownloadUrl() != null) {

                        downloadToast = Toast.makeText(context, R.string.downloading, Toast.LENGTH_LONG);
                        downloadToast.show();

                        downloadTrack(track);

                        // The analytics event is logged when the download starts, not when it
                        // completes.
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "downloaded-track");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "id-" + track.getName());
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                        // track not yet available
                    } else {
                        // Reached when the track has no audio download URL.
                        new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle(R.string.track_not_available).setMessage(R.string.coming_soon).setCancelable(true).show();
                    }
                }
            }
        });
    }

    /**
     * Called from onCreate with the stored reminder date and again after a successful download
     * with null, which unchecks the switch and re-reads track.isDownloaded to decide whether it is
     * enabled.
     */
    public void setUpReminderToggle(Date reminderDate) {

        reminderSwitch = findViewById(R.id.reminderSwitch);

        // check if reminder set
        reminderSwitch.setChecked(reminderDate != null);

        // only enable toggle if downloaded
        reminderSwitch.setEnabled(track.isDownloaded());

        // A click listener fires only on user taps, not on the setChecked call above; a tap that
        // leaves the switch checked opens the picker, and one that leaves it unchecked removes the
        // stored reminder.
        reminderSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reminderSwitch.isChecked()) {
                    showDatePicker();
                }
                else {
                    removeReminder();
                }
            }
        });
    }

    public void createReminder(Date date) {
    }

    public void showDatePicker() {
        // Opens a combined date and time picker; only a confirmed selection reaches
        // onDateSelected.
        new SingleDateAndTimePickerDialog.Builder(context)
                .mainColor(getResources().getColor(R.color.colorPrimary))
                .displayListener(new SingleDateAndTimePickerDialog.DisplayListener() {
                    @Override
                    public void onDisplayed(SingleDateAndTimePicker picker) {
                    }
                })
                .title("Set reminder")
                .listener(new SingleDateAndTimePickerDialog.Listener() {
                    @Override
                    public void onDateSelected(Date date) {
                        // Stores the notification for the chosen date first, then shows that date
                        // in the label.
                        ReminderUtils.addNotification(track, date, context);
                        setReminderText(date);
                    }
                }).display();
    }

    /**
     * Null means no reminder and shows the prompt; any other date is formatted with the default
     * locale's medium date style and short time style.
     */
    public void setReminderText(Date date) {
        if(date != null) {

            DateFormat dateFormat = DateFormat.getDateTimeInstance(
                    DateFormat.MEDIUM, DateFormat.SHORT);

            String dateString = dateFormat.format(date);
            reminderTextView.setText("Scheduled " + dateString);
        } else {
            reminderTextView.setText("Schedule reminder");
        }
    }

    public void removeReminder() {
        // Deletes the stored notification for this track and resets the label; the user's tap has
        // already unchecked the switch.
        ReminderUtils.removeNotification(track, context);

        setReminderText(null);
    }

    @Override
    public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {
        TrackList.setOwned(this, productId);
        downloadNewTracks();
    }

    /**
     * Marks the track owned before fetching, then builds a download task for the audio file and,
     * when the track has a text URL, a second one for its text file, both saved under getFilesDir.
     * Tasks.whenAllSuccess succeeds only when every task succeeds, so the track is marked
     * downloaded and the button becomes select only once all files are present; if any task fails,
     * the failure listener shows the error and restores the download button.
     */
    public void downloadTrack(Track track) {
        // set owned in shared preferences
        TrackList.setOwned(TrackActivity.this, track.getId());

        // get firebase storage reference
        FirebaseStorage storage = FirebaseStorage.getInstance();

        // get destination path
        final File localFile = new File(getFilesDir(), track.getFileName());

        // create list of downloads
        final List<Task<FileDownloadTask.TaskSnapshot>> tasks = new ArrayList<>();

        // get and add task to download audio track
        Task<FileDownloadTask.TaskSnapshot> audioTask = storage.getReferenceFromUrl(track.getDownloadUrl()).getFile(localFile);
        tasks.add(audioTask);

        File localTxtFile;
        Task<FileDownloadTask.TaskSnapshot> txtTask;

        // download txt file if exists
        if(track.getTxtDownloadUrl() != null) {
            // The text file is saved under the name from getBluetoothTxtFilename, beside the audio
            // file in app storage.
            localTxtFile = new File(getFilesDir(), track.getBluetoothTxtFilename());
            txtTask = storage.getReferenceFromUrl(track.getTxtDownloadUrl()).getFile(localTxtFile);
            tasks.add(txtTask);
        }

        Tasks.whenAllSuccess(tasks).addOnSuccessListener(new OnSuccessListener<List<Object>>() {
            @Override
            public void onSuccess(List<Object> objects) {
                if(downloadToast != null) {
                    downloadToast.cancel();
                }

                TrackList.setDownloaded(TrackActivity.this, track.getId());

                // update UI
                selectButton.setText(R.string.select_track);
                selectButton.setEnabled(true);
                // Reconfigures the switch with no reminder, see setUpReminderToggle.
                setUpReminderToggle(null);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Kept in downloadToast, so a later successful download cancels this error toast
                // too.
                downloadToast = Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG);
                downloadToast.show();

                // let the user try again
                selectButton.setText(R.string.download_track);
                selectButton.setEnabled(true);
            }
        });
    }

    @Override
    public void onPurchaseHistoryRestored() {
        // user reinstalls and owns track
        TrackList.setOwned(this, bp.listOwnedProducts());
        downloadNewTracks();
    }

    // downloads owned tracks that are not yet downloaded
    private void downloadNewTracks() {
        ArrayList<Track> updatedTrackList = TrackList.getTrackList(this);
        FirebaseStorage storage = FirebaseStorage.getInstance();

        // check and download owned tracks
        for(final Track track : updatedTrackList) {

            // check if need to download track
            if(!track.isDownloaded() && track.isOwned()) {

                // get destination path
                final File localFile = new File(getFilesDir(), track.getFileName());

                // create list of downloads
                final List<Task<FileDownloadTask.TaskSnapshot>> tasks = new ArrayList<>();

                // get and add task to download audio track
                Task<FileDownloadTask.TaskSnapshot> audioTask = storage.getReferenceFromUrl(track.getDownloadUrl()).getFile(localFile);
                tasks.add(audioTask);

                File localTxtFile;
                Task<FileDownloadTask.TaskSnapshot> txtTask;

                // download txt file if exists
                if(track.getTxtDownloadUrl() != null) {
                    localTxtFile = new File(getFilesDir(), track.getBluetoothTxtFilename());
                    txtTask = storage.getReferenceFromUrl(track.getTxtDownloadUrl()).getFile(localTxtFile);
                    tasks.add(txtTask);
                }

                Tasks.whenAllSuccess(tasks).addOnSuccessListener(new OnSuccessListener<List<Object>>() {
                    @Override
                    public void onSuccess(List<Object> objects) {
                        if(downloadToast != null) {
                            downloadToast.cancel();
                        }
                        // track here is the final loop variable, captured separately by each
                        // iteration's callback.
                        TrackList.setDownloaded(TrackActivity.this, track.getId());

                        // update UI
                        selectButton.setText(R.string.select_track);
                        selectButton.setEnabled(true);
                    }
                });
            }
        }
    }

    @Override
    public void onBillingError(int errorCode, @Nullable Throwable error) {
        // Billing errors are only logged, with the error code unused.
        Timber.e(error);
    }

    @Override
    public void onBillingInitialized() {

        if(bp == null || !BillingProcessor.isIabServiceAvailable(this))
            return;

        bp.loadOwnedPurchasesFromGoogle();

        // list of available in-app purchase product ids
        ArrayList<Track> updatedTrackList = TrackList.getTrackList(this);
        ArrayList<String> productIds = new ArrayList<>();

        for(Track track : updatedTrackList) {
            productIds.add(track.getId());
        }

        // get product details and set in tracklist
        List<SkuDetails> descInApp = bp.getPurchaseListingDetails(productIds);
        TrackList.setSkuDetails(descInApp);

        // check which tracks have been purchased and enable download
        onPurchaseHistoryRestored();
    }


    private void setUpCalendar(){
        final Calendar myCalendar = Calendar.getInstance();
        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            }
        };
    }
}
