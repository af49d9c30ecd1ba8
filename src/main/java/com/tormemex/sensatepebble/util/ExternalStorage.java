package com.tormemex.sensatepebble.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import timber.log.Timber;

/**
 * A collection of utilities for interacting with both external and internal storage locations.
 **/

public class ExternalStorage {
    private static String TAG = "ExternalStorage";

    /**
     * getExternalFilesDir returns null when external storage is unavailable, and this line then
     * throws a NullPointerException.
     */
    public static String userDir(Context context) {
    	return context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
    }
    
    public static String dataDir(Context context) {
    	return userDir(context);
    }
    
 	/**
 	 * On failure this returns a message instead of a path, and path builders then use that text as
 	 * their prefix.
 	 */
 	public static String downloadDir() {
 		try {
 			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
 			return dir.getAbsolutePath();
 		} catch (Exception e) {
 			Timber.e(e);
 			return "Download folder not accessible";
 		}
 	}

	/**
	 * For example, ("audio", "E2.wav") gives <Downloads>/audio/E2.wav.
	 */
	public static String resolvedDownloadPath(String levelOne, String levelTwo) {
    	return downloadDir() + File.separator + levelOne + File.separator + levelTwo;
	}
    
    public static String audioFilePath() {
		try {
			String audioFileFolderName = "audio";
			String audioFileName = "AudioSensate.mp3";
			return resolvedDownloadPath(audioFileFolderName, audioFileName);

		} catch (Exception e) {
			Timber.e(e);
			return "Download folder not accessible";
		}
    }
 	
 	public static String vibrationFilePath() {
		try {
			String audioFileFolderName = "audio";
			String vibrationFileName = "VibrationTrack.wav";
			return resolvedDownloadPath(audioFileFolderName, vibrationFileName);

		} catch (Exception e) {
			Timber.e(e);
			return "Download folder not accessible";
		}
 	}

	public static String calibrationFilePath() {
		try {
			String audioFileFolderName = "audio";
			String calibrationFileName = "E2.wav";
			return resolvedDownloadPath(audioFileFolderName, calibrationFileName);

		} catch (Exception e) {
			Timber.e(e);
			return "Download folder not accessible";
		}
	}
	
	public static String logFilePath() {
		try {
			String download = downloadDir();
			String logFileName = "log-latest.html";
			return download + "/" + logFileName;
		} catch (Exception e) {
			Timber.e(e);
			return "Download folder not accessible";
		}
	}

	/**
	 * Returns null if an exception happens before the first path is built, for example when
	 * databaseFileName is null.
	 */
	public static File databaseFile(Context context, String databaseFileName) {
		// This will first check if database is found in public downloads folder. If not, it will return the
		// private download folder where it may be placed.

		File dbFile = null;

		try {
			// Ensure we look for filename with the .db extension
			if (!databaseFileName.endsWith(".db")) databaseFileName += ".db";

			// Check public downloads folder for existing database file
			String dbFilePath = ExternalStorage.resolvedDownloadPath("data", databaseFileName);

			dbFile = new File(dbFilePath);

			if (dbFile.exists()) {
				// Use it from the downloads folder
				Timber.i("Using database found in public download folder " + dbFile.getAbsolutePath());
			} else {
				// Set the db file path to something we have access to when done checking the public download folder

				dbFilePath = ExternalStorage.dataDir(context) + File.separator + databaseFileName;
				dbFile = new File(dbFilePath);

				// mkdirs creates the whole app Documents path if it is missing. Its result is not
				// checked.
				if (!dbFile.getParentFile().exists()) {
					Timber.i("Creating folders for database filepath " + dbFile.getAbsolutePath());
					dbFile.getParentFile().mkdirs();
				}
			}
		} catch (Exception e) {
			Timber.e(e);
		}

		return dbFile;
	}

	public static Boolean fileExistsAtPath(String filePath) {
    	File f = new File(filePath);
    	return f.exists();
	}

    /**
     * Does nothing when Utils.hasPermission() is false. IOExceptions inside are logged, not
     * rethrown.
     */
    public static void copyAssetToDataDir(Context context, String assetFileName) throws IOException {
        if (Utils.hasPermission()) {
			AssetManager am = context.getAssets();
			try (InputStream is = am.open(assetFileName);
				 FileOutputStream fos = new FileOutputStream(ExternalStorage.downloadDir() + File.separator + assetFileName)) {

				byte[] buffer = new byte[8192];
				int size;
				while ((size = is.read(buffer)) != -1) {
					fos.write(buffer, 0, size);
				}

				fos.flush();

			} catch (IOException e) {
            	e.printStackTrace();
            	Timber.e(e, e.getMessage());
            }
		}
	}


}
