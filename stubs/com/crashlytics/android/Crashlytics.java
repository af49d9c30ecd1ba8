// Stand-in for the Crashlytics SDK, which no registry serves here: logs the throwable instead of
// sending a crash report.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "Non-fatal exception", throwable);
    }
}
