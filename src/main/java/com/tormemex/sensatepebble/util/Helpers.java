/*
 * Reports the device's total memory in bytes, read from ActivityManager.MemoryInfo.totalMem after
 * getMemoryInfo fills it.
 */
package com.tormemex.sensatepebble.util;

import android.app.ActivityManager;
import android.content.Context;

public class Helpers {

    public static long getTotalMemory(Context context) {
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);

        return memoryInfo.totalMem;
    }
}
