/*
 * Owns one app-wide MediaPlayer for session tracks and previews and applies the saved volume
 * setting to it. It loads the track from app storage or from bundled assets, and it reports play,
 * pause, stop and completion to listeners through synchronous local broadcasts. Callers run
 * initAudioSession first, which raises the music stream to its maximum while the track loads. Once
 * the player reports it is prepared, a timer sets the stream back to a computed level and, when
 * playOnPrepared is set, starts playback. The start, pause, resume, stop and calibration methods
 * then act on that shared player until it completes or releaseMediaPlayer drops it, after which
 * initAudioSession must run again.
 */
package com.tormemex.sensatepebble.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tormemex.sensatepebble.model.Track;
import com.tormemex.sensatepebble.model.disk.Settings;
import com.tormemex.sensatepebble.util.SineGenerator;
import com.crashlytics.android.Crashlytics;

import java.io.FileInputStream;
import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

public class PebbleSessionController implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener,
		MediaPlayer.OnPreparedListener {

	/**
	 * Holds only the application context taken in get, so the static reference does not keep an
	 * Activity alive.
	 */
	@SuppressLint("StaticFieldLeak")
	private static PebbleSessionController singleInstance;
	private AudioManager mAudioManager;
	/**
	 * Static and shared by every caller; null means nothing is loaded, whether before
	 * initAudioSession, after onCompletion or after releaseMediaPlayer.
	 */
	private static MediaPlayer mediaPlayer;
	private Settings settings;
	/**
	 * Stream level computed in initAudioSession and written back by the onPrepared timer once
	 * loading is done.
	 */
	private int volumeToSet;
	public Context context;
	/**
	 * When false, onPrepared only restores the stream volume and leaves the track loaded but not
	 * started.
	 */
	public Boolean playOnPrepared = true;
	private Handler trialHandler;
	/**
	 * Posted by trial to end an unowned track after its time limit; stopSessionPlayback removes
	 * it, so a manual stop also cancels the pending limit.
	 */
	private Runnable trialRunnable = new Runnable() {
		@Override
		public void run() {
			stopSessionPlayback();
		}
	};
	public static final String TEST_SESSION = "TEST_SESSION";

	public static final String SESSION_VALUECHANGED = "VALUECHANGED";
	public static final String SESSION_STATECHANGED = "STATECHANGED";



	// PRIVATE

	private PebbleSessionController(Context c) {
		context = c;

		settings = Settings.get(context);
	}


    // PUBLIC

    public static PebbleSessionController get(Context c) {
        // Creates the instance lazily without synchronisation; later calls ignore their context
        // and return the first instance.
        if (singleInstance == null) {
        	singleInstance = new PebbleSessionController(c.getApplicationContext());
        }

        return singleInstance;
    }

	private void broadcastUpdate(String intentName) {
		Intent intent = new Intent(intentName);
		// Delivered at once: a later delivery would report the pause of the previous track after
		// the next one is already loaded, and a preview's row would lose its playing mark.
		LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
	}

	/**
	 * Does nothing when the player is paused, stopped or absent.
	 */
	public void endSession() {
		if (isSessionPlaying()) {
			// stop playback.
			stopSessionPlayback();
			broadcastUpdate(SESSION_STATECHANGED);
		}
	}

	public Boolean isSessionPlaying() {
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

	public Boolean isSessionPaused() {
		// True when nothing is loaded as well as when a loaded player is not playing, so a stopped
		// session also counts as paused.
		return (mediaPlayer != null && !mediaPlayer.isPlaying()) || (mediaPlayer == null);
	}

	public Boolean isSessionStopped() {
		return ( mediaPlayer == null);
	}

	public Integer sessionTimePositionMS() {
		try {
			// Position in milliseconds; 0 when nothing is loaded.
			return mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition();
		} catch (IllegalStateException ise) {
			// this can throw if called while MediaPlayer isn't in the right state
			return 0;
		}
	}


	/**
	 * Assigns a new player to the shared field; releasing any earlier player is left to
	 * releaseMediaPlayer.
	 */
	public void initAudioSession(Activity activity, Track track, boolean isTest) {


		Timber.i("Preparing audio session");


		try {
			activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

			int currentVolume =  mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

			/** Ensure we have some "volume" headroom for sensate playback */
			int sourceVolume = maxVolume / 2;
			Timber.i("Current music volume is " + currentVolume + " of " + maxVolume);

			// The restore level is the current level raised to at least half the maximum. With a
			// maximum of 15 the floor is 15 / 2 = 7 by integer division, so a current level of 5
			// gives 7 while a current level of 10 stays 10.
			if (currentVolume >= sourceVolume) {
				volumeToSet = currentVolume;
			} else {
				volumeToSet = sourceVolume;
			}

			// The stream sits at its maximum while the track loads; the onPrepared timer lowers it
			// to volumeToSet 800 ms after preparation.
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);

			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setLooping(false);

			// Only an owned track with a download URL, outside a test, is read from the app's
			// files directory under its file name; every other case opens a bundled asset.
			if (track.isOwned() && track.getDownloadUrl() != null && !isTest) {
				String localFilepath = this.context.getFilesDir().getPath() + "/" + track.getFileName();

				FileInputStream fileInputStream = new FileInputStream(localFilepath);
				// setDataSource takes its own copy of the descriptor, so the stream is closed
				// whether or not it succeeds.
				try {
					mediaPlayer.setDataSource(fileInputStream.getFD());
				} finally {
					fileInputStream.close();
				}
			} else {

				String fn;
				if (isTest) {
					fn = track.getPreviewFileName();
					// A test loads the preview and mutes the stream, which stays silent until the
					// onPrepared timer restores volumeToSet.
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
				} else {
					// Get the filename based on if the use owns the track
					fn = track.isOwned() ? track.getFileName() : track.getPreviewFileName();
				}

				// openFd gives a descriptor into the asset package, so the offset and length
				// select only this asset's bytes.
				AssetFileDescriptor afd = activity.getAssets().openFd(fn);
				try {
					mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					afd.close();
				}
			}

			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnSeekCompleteListener(this);
			mediaPlayer.setOnCompletionListener(this);
			// Listeners are registered before prepare so that preparation, seeks and completion
			// reach this instance.
			mediaPlayer.prepare();
			mediaPlayer.setVolume(1.0f, 1.0f);

			this.setPlaybackLevels();

			if (!track.isOwned()) {
				// time limit this preview track to 30 seconds
				this.trial();
			}

		} catch (Exception e) {
			// Any failure, including a missing file or asset, is only logged; the method returns
			// normally, and the shared field may hold a player that never became prepared.
			Crashlytics.logException(e);
			e.printStackTrace();
			Timber.e(e);
		}

	}

	private void trial() {
		// A Handler built without a Looper binds to the calling thread's Looper, so the 30000 ms
		// (30 second) limit runs stopSessionPlayback on the thread that called initAudioSession.
		trialHandler = new Handler();
		trialHandler.postDelayed(trialRunnable, 30000);
	}

	public void stopCalibration() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
	}

	public void playCalibrationForVolume(int iterationCount) {
		try {
			// Both calibration methods expect a loaded player: with none, isPlaying throws a
			// NullPointerException that the outer catch only logs.
			if (!mediaPlayer.isPlaying()) {
				try {
					Timber.i("Seeking...");
					// A player that is not playing is started 45000 ms, that is 45 seconds, into
					// the track; a player already playing keeps its position.
					mediaPlayer.seekTo(45000);
				} catch (Exception e) {
					Timber.e(e);
				}
				mediaPlayer.start();
			}

			if (mediaPlayer.isPlaying()) {
				// Volume calibration applies the saved volume level.
				adjustPlaybackLevels(0, settings.getVolume());
			}

		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
	}

	public void playCalibrationForVibration(int iterationCount) {
		try {
			if (!mediaPlayer.isPlaying()) {
				try {
					Timber.i("Seeking...");
					mediaPlayer.seekTo(45000);
				} catch (Exception e) {
					Timber.e(e);
				}
				mediaPlayer.start();
			}

			if (mediaPlayer.isPlaying()) {
				// Passes volume 0, so the player plays muted during vibration calibration;
				// adjustPlaybackLevels uses only the volume argument.
				adjustPlaybackLevels(settings.getVibration(), 0);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	
	
	// ALWAYS STOP PLAYBACK BEFORE RELEASING!!!



	public void startSessionPlayback() {

		// After onCompletion or releaseMediaPlayer the field is null, and nothing can start until
		// initAudioSession runs again.
		if (mediaPlayer == null) {
			Timber.e("Session is gone");
			return;
		} else {
            Timber.i("startSessionPlayback... rewinding to beginning of track");
            try {
				Timber.i("Seeking...");
				mediaPlayer.setLooping(false);
				// Always restarts from the beginning, even on a paused player, unlike
				// resumeSessionPlayback.
				mediaPlayer.seekTo(0);
            } catch (Exception e) {
				Timber.e(e);
            }
        }

		if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
			mediaPlayer.start();
		}

		// Reapplies the saved volume so that changes made in settings since loading take effect.
		this.setPlaybackLevels();

	}

	public void pauseSessionPlayback() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
		}

		// The state broadcast is sent even when no player exists.
		broadcastUpdate(SESSION_STATECHANGED);
	}

	public int resumeSessionPlayback() {

		// Returns the position in milliseconds after restarting, or -1 when nothing is loaded or
		// the player is already playing; only a real resume broadcasts.
		if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
			mediaPlayer.start();
			/**
			 * No need to update playback levels when resuming. Done at start of playback, and whenever volume/vibration
			 * levels are adjusted otherwise.
			 */
			broadcastUpdate(SESSION_STATECHANGED);

			return mediaPlayer.getCurrentPosition();
		}

		return -1;
	}

	public void stopSessionPlayback() {

		if (mediaPlayer != null) {
			// Rewinds before pausing, so a later resume starts from the beginning; the player
			// stays loaded, so isSessionStopped remains false.
			mediaPlayer.seekTo(0);
			mediaPlayer.pause();

			broadcastUpdate(SESSION_STATECHANGED);
		}

		if (trialHandler != null) {
			trialHandler.removeCallbacks(trialRunnable);
		}
	}

	public void playSinewaveCalibrationForVolume() {
	    // Values handed to SineGenerator; the generated track is played at once and no reference
	    // to it is kept here.
	    double frequency = 200;
	    int duration = 500;
	    float vibrationLevel = 0.0f;
	    float volumeLevel = 1.0f;
		(new SineGenerator()).audioTrackForSineWave(frequency, duration, vibrationLevel, volumeLevel).play();

	}

	/**
	 * Stops the player only if it is playing, then releases it; any exception is printed, and the
	 * field may then stay set.
	 */
	public void releaseMediaPlayer() {
		try {
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				mediaPlayer.release();
				mediaPlayer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setPlaybackLevels() {
		adjustPlaybackLevels(settings.getVibration(), settings.getVolume());
	}

	private void adjustPlaybackLevels(int vibration, int volume) {

		if (mediaPlayer != null) {
			// The settings volume is treated as a percentage: 75 becomes 0.75f on both channels,
			// and 100 gives full player gain.
			float vol = volume / 100f;
			mediaPlayer.setVolume(vol, vol);
		}

	}


	/**
	 * Lets receivers register for SESSION_STATECHANGED, the only action this class passes to
	 * broadcastUpdate.
	 */
	public static IntentFilter intentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SESSION_STATECHANGED);

        return intentFilter;
    }



	// MARK: MediaPlayer.OnCompletionListener
	@Override
	public void onCompletion(MediaPlayer mp) {

		Timber.i("mediaplayer.onCompletion");

		// Releasing the player and dropping the reference makes isSessionStopped true.
		mp.release();
		mediaPlayer = null;

		broadcastUpdate(SESSION_STATECHANGED);

	}

	// MARK: MediaPlayer.onSeekCompleteListener
	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Timber.i("mediaplayer.onSeekComplete");
	}

	// MARK: MediaPlayer.OnPreparedListener
	@Override
	public void onPrepared(MediaPlayer mp) {

		// After 0.8s, restore the stream volume and start playing if requested.

        new Timer().schedule(
                new TimerTask() {
                    // This runs on the Timer's own thread, so startSessionPlayback is called off
                    // the main thread. The player may have changed state or been released by then,
                    // hence the catch.
                    @Override
                    public void run() {

                        try {
                            // Puts the music stream back to the level chosen in initAudioSession,
                            // ending the maximum or muted level set while loading.
                            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeToSet, 0);

                            if (playOnPrepared) {
                                startSessionPlayback();
                            }
                        } catch (IllegalStateException | NullPointerException e) {
                            Timber.e(e);
                        }
                    }
                },
                800
        );

		Timber.i("Audio session prepared and and will pause in 0.8s...");

		Timber.i("mediaplayer.onPrepared");

	}


}
