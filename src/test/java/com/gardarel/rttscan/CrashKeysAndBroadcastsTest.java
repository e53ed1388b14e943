/*
 * Tests crash handling, key presses and system broadcasts on the scanning screens. crash() calls
 * whatever default uncaught-exception handler is installed at that moment. assertOneCrashReport
 * checks that the activity is finishing and that exactly one report file exists, so two crashes in
 * a row must still leave a single report naming the first. The key and broadcast tests drive the
 * launched WifiRttScanX through presses, queued scan results and sent intents. They idle the main
 * looper so that receivers and toasts have run before the asserts.
 */
package com.gardarel.rttscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.rtt.WifiRttManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.gardarel.rttscan.stubs.ShadowWifiRttDevice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** Crash reports (job 9), keys and broadcasts (job 10). */
public class CrashKeysAndBroadcastsTest extends RttScanTestBase {
    static void crash(String message) {
        // The IllegalStateException is attached as the cause so that the report's "Caused by"
        // section can be checked.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new RuntimeException(message, new IllegalStateException("cause")));
    }

    static void assertOneCrashReport(Activity activity) throws Exception {
        assertTrue(activity.isFinishing());
        File[] reports = WifiRttScanX.fCrashDir.listFiles();
        assertEquals(1, reports.length);
        // The name must be crash_ followed only by digits and dashes, then .txt; passing the name
        // as the message makes a failure print the actual name.
        assertTrue(reports[0].getName(), reports[0].getName().matches("crash_[-0-9]+\\.txt"));
        String report = read(reports[0]);
        // The header names "first", so the one report kept is the one written for the first of the
        // two crashes.
        assertTrue(report, report.startsWith("RttScan App version 23.08.18 (230818)  (debug)\n\n"
                + "Exception: java.lang.RuntimeException: first\n\n"));
        assertTrue(report.contains("\nCaused by: java.lang.IllegalStateException: cause\n\n"));
        // A stack frame from this test file must appear, which shows that the trace itself is
        // written into the report.
        assertTrue(report.contains("CrashKeysAndBroadcastsTest.java:"));
        assertTrue(report.endsWith(WifiRttScanX.buildInfo()));
    }

    @Test
    public void anUncaughtExceptionOnTheMainScreenLeavesOneCrashReport() throws Exception {
        WifiRttScanX activity = launch().get();
        crash("first");
        // The second crash must not add a file, because assertOneCrashReport counts exactly one.
        crash("second");
        assertOneCrashReport(activity);
    }

    @Test
    public void anUncaughtExceptionOnTheSettingsScreenLeavesOneCrashReport() throws Exception {
        launch();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        crash("first");
        crash("second");
        assertOneCrashReport(settings);
    }

    @Test
    public void volumeKeyIsMarkedOnceInTheNextScansFile() throws Exception {
        WifiRttScanX activity = launch().get();
        assertTrue(press(activity, KeyEvent.KEYCODE_VOLUME_DOWN));
        scan(activity, accessPoint("office", "00:11:22:33:44:01", 5180, -50, true, HT));
        String scans = read(newestFile(WifiRttScanX.fScansDir));
        // The volume press must leave one comment line with a time of the form hh-mm-ss.mmm in the
        // next scans file.
        assertTrue(scans, scans.matches("(?s).*\n// VOLUME_DOWN PRESSED \\d\\d-\\d\\d-\\d\\d\\.\\d{3}\n.*"));

        // One second of looper time passes before the second scan, so that newestFile returns the
        // second scan's file; that file must no longer carry the mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        scan(activity, accessPoint("office", "00:11:22:33:44:01", 5180, -50, true, HT));
        assertFalse(read(newestFile(WifiRttScanX.fScansDir)).contains("VOLUME"));
    }

    @Test
    public void backStaysUpArrowExitsAndWScans() {
        WifiRttScanX activity = launch().get();
        // press returns true because BACK is handled, and the activity must not start finishing.
        assertTrue(press(activity, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());

        nextScanFinds(accessPoint("office", "00:11:22:33:44:01", 5180, -50, true, HT));
        // With a result queued, the W key starts a scan, leaving the header plus one row.
        assertTrue(press(activity, KeyEvent.KEYCODE_W));
        assertEquals(2, rows(activity).size());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rttBecomingUnavailableClearsTheBusyFlag() {
        WifiRttScanX activity = launch().get();
        // No result is queued, so this scan stays busy until something clears the flag.
        activity.findViewById(R.id.scan_wifi_button).performClick();
        assertTrue(WifiRttScanX.bScanningBusyFlag);

        ShadowWifiRttDevice.setAvailable(false);
        app.sendBroadcast(new Intent(WifiRttManager.ACTION_WIFI_RTT_STATE_CHANGED));
        idle();
        // The RTT state broadcast is read while the device reports RTT unavailable, so the NOT
        // available toast appears and the busy flag is dropped.
        assertEquals("onReceive - WiFi RTT  NOT available", ShadowToast.getTextOfLatestToast());
        assertFalse(WifiRttScanX.bScanningBusyFlag);

        // Because the flag was cleared, a new scan can run to completion once RTT is available
        // again.
        ShadowWifiRttDevice.setAvailable(true);
        scan(activity, accessPoint("office", "00:11:22:33:44:01", 5180, -50, true, HT));
        assertEquals(2, rows(activity).size());
    }

    @Test
    public void airplaneAndPowerBroadcastsAreToasted() {
        launch();
        // A state extra of true must be toasted as ON.
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        idle();
        assertEquals("onReceive - AirplaneMode: ON", ShadowToast.getTextOfLatestToast());
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle();
        assertEquals("ACTION_POWER_CONNECTED", ShadowToast.getTextOfLatestToast());
    }
}
