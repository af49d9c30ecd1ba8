/*
 * Shows the track catalogue as a list, keeps each track's owned and downloaded flags in TrackList
 * current, and fetches owned tracks' files from Firebase Storage. onCreate loads the stored flags,
 * builds the adapter and then starts the billing processor. The billing processor's initialization
 * and restore callbacks mark owned products, refresh the list and start downloads. Row taps come
 * back through SelectTrackInterface: an owned track is stored as the selection and the activity
 * closes, while an unowned one goes to purchaseTrack. A local broadcast receiver, registered
 * between onResume and onPause, forwards session state changes to the adapter so it can clear its
 * preview marker.
 */
package com.tormemex.sensatepebble.view.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.tormemex.sensatepebble.R;
import com.tormemex.sensatepebble.model.Track;
import com.tormemex.sensatepebble.model.disk.TrackList;
import com.tormemex.sensatepebble.service.PebbleSessionController;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class SelectTrackActivity extends AppCompatActivity
		implements BillingProcessor.IBillingHandler,
		SelectTrackInterface {

	/**
	 * Created in initInAppBilling; onBillingInitialized checks it for null before use.
	 */
	private BillingProcessor bp;
	private SelectTrackRecyclerViewAdapter trackRecyclerViewAdapter;
	/**
	 * Long toast shown by purchaseTrack while files download and cancelled when a track's
	 * downloads all succeed; null until the first purchaseTrack with a download URL.
	 */
	private Toast downloadToast;
	private FirebaseAnalytics mFirebaseAnalytics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_track);
		Toolbar myToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);

		ActionBar ab = getSupportActionBar();

		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
		}

		// Runs before getTrackList so that the list read below reflects what it loads.
		TrackList.loadOwnedAndDownloadedTracks(getContext());

		LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this);
		RecyclerView trackRecyclerView = findViewById(R.id.trackRecyclerView);
		ArrayList<Track> tracks = TrackList.getTrackList(this);
		trackRecyclerViewAdapter = new SelectTrackRecyclerViewAdapter(tracks, this);
		trackRecyclerView.setLayoutManager(mLinearLayoutManager);
		trackRecyclerView.setAdapter(trackRecyclerViewAdapter);
		// Must come after the adapter is created, because initInAppBilling calls
		// onPurchaseHistoryRestored, which notifies trackRecyclerViewAdapter.
		initInAppBilling();

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		mFirebaseAnalytics.setCurrentScreen(this, "Track Selection", null);
	}

	private void initInAppBilling() {
		bp = new BillingProcessor(this, "YOUR_GOOGLE_PLAY_LICENSE_KEY", this);
		bp.initialize();
		// Applies the products bp already lists as owned straight away; onBillingInitialized
		// repeats this after loading purchases from Google.
		onPurchaseHistoryRestored();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Unregistering first keeps a repeated onResume from registering the same receiver twice.
		LocalBroadcastManager.getInstance(this)
				.unregisterReceiver(SessionUpdateReceiver);

		LocalBroadcastManager.getInstance(this)
				.registerReceiver(
						SessionUpdateReceiver, PebbleSessionController.intentFilter()
						);
	}

	@Override
	public void onPause() {
		// Releases the session controller's media player through the adapter before the receiver
		// is removed.
		trackRecyclerViewAdapter.releaseMediaSession();
		LocalBroadcastManager.getInstance(this)
				.unregisterReceiver(SessionUpdateReceiver);

		super.onPause();
	}

	@Override
	public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {
		// Called by the billing library and also directly by purchaseTrack with null details;
		// marks the product owned, redraws, then fetches anything owned but not yet on disk.
		TrackList.setOwned(this, productId);
		trackRecyclerViewAdapter.notifyDataSetChanged();
		downloadNewTracks();
	}


	@Override
	public void onPurchaseHistoryRestored() {
		// Marks every product bp lists as owned, then redraws and fetches the files for those
		// tracks.
		TrackList.setOwned(this, bp.listOwnedProducts());
		trackRecyclerViewAdapter.notifyDataSetChanged();
		downloadNewTracks();
	}

	/**
	 * Downloads each track that is owned but not yet downloaded into getFilesDir() under its file
	 * name, plus its Bluetooth txt file when a txt URL exists. A track is marked downloaded only
	 * when all of its downloads succeed, so a failed track stays undownloaded and is requested
	 * again on the next call.
	 */
	private void downloadNewTracks() {
		ArrayList<Track> tracks = TrackList.getTrackList(this);
		FirebaseStorage storage = FirebaseStorage.getInstance();
		for (final Track track : tracks) {
			if (!track.isDownloaded() && track.isOwned()) {
				File localFile = new File(SelectTrackActivity.this.getFilesDir(), track.getFileName());

				List<FileDownloadTask> tasks = new ArrayList<>();
				tasks.add(
						storage.getReferenceFromUrl(track.getDownloadUrl()).getFile(localFile)
				);

				if (track.getTxtDownloadUrl() != null) {
					File localTxtFile = new File(SelectTrackActivity.this.getFilesDir(), track.getBluetoothTxtFilename());
					tasks.add(
							storage.getReferenceFromUrl(track.getTxtDownloadUrl()).getFile(localTxtFile)
					);
				}

				// whenAllSuccess waits for the one or two tasks of this track; the listener does
				// not run if either of them fails.
				Tasks.whenAllSuccess(tasks).addOnSuccessListener(new OnSuccessListener<List<Object>>() {
					@Override
					public void onSuccess(List<Object> list) {
						if (downloadToast != null) {
							// One toast is shared by all tracks, so the first track to finish
							// hides it.
							downloadToast.cancel();
						}

						TrackList.setDownloaded(getContext(), track.getId());
						// replaceTrackList regroups the rows from a fresh TrackList read, so a
						// track bought in this session moves into the owned group.
						trackRecyclerViewAdapter.replaceTrackList(TrackList.getTrackList(getContext()));
					}
				});
			}
		}
	}

	@Override
	public void onBillingError(int errorCode, @Nullable Throwable error) {
		// Only logs the throwable; errorCode is not used.
		Timber.e(error);
	}

	@Override
	public void onBillingInitialized() {
		/*
		 * Called when BillingProcessor was initialized and it's ready to purchase
		 */
		if (bp != null && BillingProcessor.isIabServiceAvailable(this)) {
			// Reloads owned purchases from Google, then requests listing details for every track
			// id and stores them in TrackList before redrawing.
			bp.loadOwnedPurchasesFromGoogle();
			ArrayList<Track> tracks = TrackList.getTrackList(this);
			ArrayList<String> trackIds = new ArrayList<>();
			for (Track track : tracks) {
				trackIds.add(track.getId());
			}
			TrackList.setSkuDetails(bp.getPurchaseListingDetails(trackIds));
			trackRecyclerViewAdapter.notifyDataSetChanged();
			// Reapplies ownership now that purchases have been reloaded from Google.
			onPurchaseHistoryRestored();
		}
	}

	@Override
	public void selectedTrack(Track track) {
		TrackList.setSelectedTrack(this, track);
		// finish() returns to the previous screen; the choice is kept in TrackList and is not
		// passed back as a result.
		finish();
	}

	@Override
	public void purchaseTrack(Track track) {
		// A track without a download URL cannot be fetched, so it gets a dialog instead. Otherwise
		// the track is claimed through onProductPurchased with no transaction details and no
		// billing flow, and a select-content analytics event is logged.
		if (track.getDownloadUrl() != null) {
			downloadToast = Toast.makeText(this, R.string.downloading, Toast.LENGTH_LONG);
			downloadToast.show();

			onProductPurchased(track.getId(), null);
			Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "downloaded-track");
			bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "id-" + track.getName());
			mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
		} else {
			new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
					.setTitle(R.string.track_not_available)
					.setMessage(R.string.coming_soon)
					.setCancelable(true)
					.show();

		}
	}

	private void notSupportedError() {
		new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
				.setMessage("Google Play purchasing is not supported on this device")
				.setCancelable(true)
				.show();
	}

	/**
	 * Lets the adapter and the download callbacks use this activity as their Context.
	 */
	@Override
	public Activity getContext() {
		return this;
	}

	/**
	 * Passes only SESSION_STATECHANGED on to the adapter; any other action in the filter is
	 * ignored.
	 */
	private final BroadcastReceiver SessionUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Timber.d("SessionUpdateReceiver.onReceive");
			String action = intent.getAction();

			if (action != null && action.equals(PebbleSessionController.SESSION_STATECHANGED)) {
				trackRecyclerViewAdapter.stateChanged();
			}
		}
	};
}
