/*
 * Every level method writes to Android's logcat and, while WifiRttScanX.bLogcatToFile is set, also
 * appends a timestamped line to the output held in WifiRttScanX.dataLogcatOut. The date and time
 * formatters are built lazily on the first file write and shared by all levels. A failed write
 * clears dataLogcatOut, and later calls then skip file output until that field is set again.
 */
package com.gardarel.rttscan;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class Log {
    public static SimpleDateFormat formatdate = null;
    public static SimpleDateFormat formattime = null;

    private static void setup() {
        formatdate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        formattime = new SimpleDateFormat("HH-mm-ss.SSS", Locale.getDefault());
    }

    /**
     * Formatters are created before the output check, so the first call sets them up even when
     * nothing is written. The line has the form "<yyyy-MM-dd> <HH-mm-ss.SSS> <mode> <TAG>
     * <message>" plus a newline; the time part uses hyphens, not colons.
     */
    private static void commonLog(String TAG, String message, String mode) {
        String text;
        if (formatdate == null || formattime == null) {
            setup();
        }
        if (WifiRttScanX.dataLogcatOut == null) {
            return;
        }
        long mTime = System.currentTimeMillis();
        text = formatdate.format(mTime) + " " + formattime.format(mTime) + " " + mode + " " + TAG + " " + message + "\n";

        // A false return nulls the shared output, so later calls stop at the null check instead of
        // retrying the write.
        if (!WifiRttScanX.writeLogcatString(WifiRttScanX.dataLogcatOut, text)) {
            WifiRttScanX.dataLogcatOut = null;
        }
    }

    public static void e(String TAG, String message) {
        android.util.Log.e(TAG, message);
        if (WifiRttScanX.bLogcatToFile) {
            commonLog(TAG, message, "e");
        }
    }

    public static void w(String TAG, String message) {
        android.util.Log.w(TAG, message);
        if (WifiRttScanX.bLogcatToFile) {
            commonLog(TAG, message, "w");
        }
    }

    public static void i(String TAG, String message) {
        android.util.Log.i(TAG, message);
        if (WifiRttScanX.bLogcatToFile) {
            commonLog(TAG, message, "i");
        }
    }

    public static void d(String TAG, String message) {
        android.util.Log.d(TAG, message);
        if (WifiRttScanX.bLogcatToFile) {
            commonLog(TAG, message, "d");
        }
    }

    public static void v(String TAG, String message) {
        android.util.Log.v(TAG, message);
        if (WifiRttScanX.bLogcatToFile) {
            commonLog(TAG, message, "v");
        }
    }
}
