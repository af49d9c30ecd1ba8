/*
 * Static helpers shared across the app: Bluetooth state names, toasts posted to the main thread,
 * runtime permission checks, big-endian int/byte conversion, MD5 digests, filler text bytes,
 * screen size and downsampled bitmap decoding. safeToast, checkPermission and hasPermission all
 * read the static baseContext, so it must be assigned before any of them is called. Bitmap loading
 * takes two passes: decodeSampledBitmapFromResource reads only the image bounds, asks
 * calculateInSampleSize for a power-of-two factor, then decodes the pixels with that factor.
 */
package com.tormemex.sensatepebble.util;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.security.MessageDigest;
import java.util.Arrays;

public class Utils {
	static final String LOGTAG = "Utils";

	public final static String SERVER_UUID = "fa87c0d0-afac-12de-8a39-0450200c9a66";

	public static final boolean DEBUG = true;
	public static final boolean INFO = true;

	/**
	 * Context used by safeToast, checkPermission and hasPermission; hasPermission casts it to
	 * Activity, so there it must be an Activity.
	 */
	public static Context baseContext;

	/**
	 * Maps BluetoothAdapter state constants to short names; any other value, such as a connection
	 * state, yields "UNKNOWN".
	 */
	public static String transBtStateAsString(final int state) {
		if (state == BluetoothAdapter.STATE_TURNING_ON)
			return "TURNING_ON";
		else if (state == BluetoothAdapter.STATE_ON)
			return "ON";
		else if (state == BluetoothAdapter.STATE_TURNING_OFF)
			return "TURNING_OFF";
		else if (state == BluetoothAdapter.STATE_OFF)
			return "OFF";
		else
			return "UNKNOWN";
	}

	public static void safeToast(final String msg) {
		// Toast needs a thread with a Looper, so posting to the main looper lets callers on any
		// thread use this; the toast appears after this method has returned.
		Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(baseContext, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Returns true only when coarse location, external storage write and audio settings are all
	 * granted. Below API 23 permissions come with install, so it returns true without checking. It
	 * never prompts the user.
	 */
	public static boolean checkPermission() {
		boolean hasPermission = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int coarsePermissionCheck = ActivityCompat.checkSelfPermission(baseContext,
					Manifest.permission.ACCESS_COARSE_LOCATION);
			if (coarsePermissionCheck != PackageManager.PERMISSION_GRANTED) {
				hasPermission = false;
			}
			int writePermissionCheck = ActivityCompat.checkSelfPermission(baseContext,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (writePermissionCheck != PackageManager.PERMISSION_GRANTED) {
				hasPermission = false;
			}
			int audioPermissionCheck = ActivityCompat.checkSelfPermission(baseContext,
					Manifest.permission.MODIFY_AUDIO_SETTINGS);
			if (audioPermissionCheck != PackageManager.PERMISSION_GRANTED) {
				hasPermission = false;
			}
		}
		return hasPermission;
	}

	/**
	 * Runs the same three checks as checkPermission, but each missing permission starts its own
	 * request with request code 100. The return value reflects the state before the user answers,
	 * and the answers arrive later in the activity's permission result callback.
	 */
	public static boolean hasPermission() {
		boolean hasPermission = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int coarsePermissionCheck = ActivityCompat.checkSelfPermission(baseContext,
					Manifest.permission.ACCESS_COARSE_LOCATION);
			if (coarsePermissionCheck != PackageManager.PERMISSION_GRANTED) {
				hasPermission = false;
				ActivityCompat.requestPermissions((Activity)baseContext, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},100);
			}
			int writePermissionCheck = ActivityCompat.checkSelfPermission(baseContext,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (writePermissionCheck != PackageManager.PERMISSION_GRANTED) {
				hasPermission = false;
				ActivityCompat.requestPermissions((Activity)baseContext, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},100);
			}
			int audioPermissionCheck = ActivityCompat.checkSelfPermission(baseContext,
					Manifest.permission.MODIFY_AUDIO_SETTINGS);
			if (audioPermissionCheck != PackageManager.PERMISSION_GRANTED) {
				hasPermission = false;
				ActivityCompat.requestPermissions((Activity)baseContext, new String[]{Manifest.permission.MODIFY_AUDIO_SETTINGS},100);
			}
		}
		return hasPermission;
	}

	/**
	 * Big-endian, most significant byte first: 0x01020304 gives {1, 2, 3, 4}, and -1 gives four
	 * bytes of 0xff.
	 */
	public static byte[] intToByteArray(int value) {
		byte[] b = new byte[4];
		b[3] = (byte) (value & 0xff);
		b[2] = (byte) ((value >> 8) & 0xff);
		b[1] = (byte) ((value >> 16) & 0xff);
		b[0] = (byte) ((value >> 24) & 0xff);
		return b;
	}

	public static int byteArrayToInt(byte[] b) {
		// Inverse of intToByteArray. Masking with 0xff stops negative bytes from sign-extending.
		// Only the first four bytes are read, and a shorter array throws. Example: {0, 0, 1, 0x80}
		// gives 256 + 128 = 384.
		return (b[3] & 0xff) + ((b[2] & 0xff) << 8)
						+ ((b[1] & 0xff) << 16) + ((b[0] & 0xff) << 24);
	}

	public static boolean digestMatch(byte[] buf, byte[] digest) {
		// Recomputes the MD5 of buf and compares it byte for byte, so a digest of the wrong length
		// never matches.
		return Arrays.equals(getDigest(buf), digest);
	}

	public static byte[] getDigest(byte[] buf) {
		try {
			// MD5 always yields 16 bytes.
			MessageDigest m = MessageDigest.getInstance("MD5");
			return m.digest(buf);
		} catch (Exception e) {
			Log.e(LOGTAG, e.toString());
			// Any failure is logged and rethrown unchecked, so callers need not handle the checked
			// NoSuchAlgorithmException.
			throw new UnsupportedOperationException("MD5 algorithm not available on this device.");
		}
	}

	public static byte[] bytesOfBacon(int length) {
		// Arrays.copyOf truncates the text bytes to length, or pads with zero bytes when length is
		// longer. A negative length throws. getBytes uses the platform default charset.
		return Arrays.copyOf(moreBacon().getBytes(), length);
	}

	public static void getScreenSizePixels(final int[] size) {
		// System resources give the display metrics without needing a Context; size must have at
		// least two slots and receives width, then height.
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		size[0] = metrics.widthPixels;
		size[1] = metrics.heightPixels;
	}

	public static String moreBacon() {
		return "Bacon ipsum dolor amet ut dolore leberkas, venison dolore " +
					   "pancetta est officia beef ribs frankfurter. Shankle nisi pork dolore " +
					   "kevin ea burgdoggen meatloaf beef ribs labore consequat laboris tenderloin " +
					   "et. Kielbasa magna nisi pancetta hamburger burgdoggen. Beef ribs laboris " +
					   "pariatur bacon.\n" +
					   "\n" +
					   "Mollit filet mignon prosciutto doner biltong, ad ullamco venison irure tail " +
					   "spare ribs pork duis sirloin. Tri-tip turkey fatback strip steak, minim " +
					   "aute fugiat mollit shank do. Sirloin filet mignon veniam, qui nostrud " +
					   "voluptate in pancetta picanha bresaola. Alcatra pastrami andouille capicola. " +
					   "Ham hock rump velit cupidatat ullamco nostrud sirloin picanha. Ex drumstick " +
					   "spare ribs, fatback ribeye pork belly pariatur aliqua pork rump enim " +
					   "irure occaecat. Dolor chicken tri-tip irure pork loin picanha lorem do.\n" +
					   "\n" +
					   "Ut esse dolore, cupim est tongue adipisicing salami meatball in voluptate ut. " +
					   "Beef quis ut, meatball duis ipsum pork do ullamco ham hock andouille tri-tip " +
					   "shoulder biltong. Turducken cow in, duis venison qui ipsum. Pig ham hock " +
					   "nostrud, ex laborum meatloaf duis meatball.\n" +
					   "\n" +
					   "Tri-tip ham nisi shank fugiat andouille ut jowl labore consectetur commodo quis " +
					   "spare ribs. Turkey velit occaecat kevin, short loin mollit aliqua beef deserunt " +
					   "pig. Prosciutto shankle tempor turducken in, veniam beef ribs. Dolor sunt doner " +
					   "short loin. Consectetur laboris kielbasa aute ullamco sint. Quis porchetta pork loin " +
					   "aliqua proident bresaola magna lorem nostrud. Sed ullamco et shoulder shank venison " +
					   "cillum.\n" +
					   "\n" +
					   "Labore anim bresaola frankfurter officia minim sunt. Commodo chicken pastrami " +
					   "tri-tip. Ullamco meatloaf pork loin strip steak, rump excepteur officia " +
					   "occaecat ground round pork chop. Excepteur kielbasa magna, ground round ad " +
					   "nostrud beef shank biltong ea porchetta fatback sint qui.";
	}

	/**
	 * Halves the image until a further halving would drop either side below the request. Example:
	 * 2000x1500 with a 500x500 request gives halves 1000x750; factor 1 passes (750 ≥ 500, 1000 ≥
	 * 500) and doubles to 2; at 2, 375 < 500 stops the loop. The result is 2, which decodes to
	 * 1000x750.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight){
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// An image already within both requested sizes keeps a factor of 1.
		if(height > reqHeight || width > reqWidth){
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while((halfHeight / inSampleSize) >= reqHeight
						  && (halfWidth / inSampleSize) >= reqWidth){
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId,
																											 int reqWidth, int reqHeight){

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels;
		// decodeResource returns null on this pass.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res,resId,options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options,reqWidth,reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		// Reuses the same options so the computed inSampleSize applies; returns null if the
		// resource cannot be decoded.
		return BitmapFactory.decodeResource(res,resId,options);
	}

	public static void openURL(final Context context, String url) {
		// Hands the URL to whatever activity handles ACTION_VIEW for it. Any exception, such as no
		// matching activity, is caught with no effect and nothing is reported to the caller.
		try {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			context.startActivity(intent);
		} catch (Exception e) {
		}
	}
}
