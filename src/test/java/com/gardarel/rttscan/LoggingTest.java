/*
 * Tests the logging screen reached from an access point's ranging screen. openLogging launches the
 * main screen, queues one ranging answer, scans one access point, taps its row and clicks Logging.
 * It then builds LoggingActivity from the intent the ranging screen started, and every test starts
 * from there. Most tests then create a session file with the new-session button and follow it
 * through start, the timer stop, a manual stop, close, share and delete. Along the way they check
 * the file's CSV rows, the true range on screen and static state such as
 * WifiRttScanX.dataRangingOut and LoggingActivity.mRangingState.
 */
package com.gardarel.rttscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.MacAddress;
import android.net.Uri;
import android.net.wifi.rtt.RangingResult;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.gardarel.rttscan.stubs.ShadowWifiRttDevice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The logging session (job 8), opened from the ranging screen's Logging button. */
public class LoggingTest extends RttScanTestBase {
    static final String BSSID = "00:11:22:33:44:01";

    WifiRttScanX main;

    LoggingActivity openLogging() {
        main = launch().get();
        // The answer 4200, 300 comes back as 4.200 and 0.300 on screen and as 4.2 and 0.3 in the
        // file rows below.
        ShadowWifiRttDevice.setRangingResults(List.of(answer(BSSID, 4200, 300, -50)));
        scan(main, accessPoint("office", BSSID, 5180, -50, true, HT, VHT));
        ActivityController<AccessPointRangingResultsActivity> ranging = Robolectric.buildActivity(
                AccessPointRangingResultsActivity.class, tapRow(main, 1)).setup();
        ranging.get().findViewById(R.id.logging_button).performClick();
        Intent intent = shadowOf(ranging.get()).getNextStartedActivity();
        assertEquals(LoggingActivity.class.getName(), intent.getComponent().getClassName());
        // The ranging screen is paused before the logging screen is built, as it would be while
        // another activity covers it.
        ranging.pause();
        return Robolectric.buildActivity(LoggingActivity.class, intent).setup().get();
    }

    static List<String> lines(File file) throws Exception {
        // Splits the file on newlines; element 0 is the header line.
        return Arrays.asList(read(file).split("\n"));
    }

    @Test
    public void sessionLogsRowsWithTheTrueRangeUntilTheTimerStops() throws Exception {
        LoggingActivity logging = openLogging();
        assertEquals("\"office\"", text(logging, R.id.logging_ssid));
        logging.findViewById(R.id.logging_new_session_button).performClick();
        File file = new File(text(logging, R.id.logging_logfile_saved_value));
        assertTrue(file.getName(), file.getName().matches("rtt-log-[-0-9]+\\.csv"));
        assertEquals("logfiles", file.getParentFile().getName());
        // A fresh session file holds only the header line.
        assertEquals(List.of(LoggingActivity.first_line_str), lines(file));

        logging.findViewById(R.id.logging_start_button).performClick();
        idle();
        assertEquals("logging", text(logging, R.id.logging_state_value));
        assertEquals("4.200", text(logging, R.id.logging_estimate_value).trim());
        // Idling for the full timer interval lets the timer end logging on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(SettingsActivity.mTimerInterval));
        assertEquals("not logging", text(logging, R.id.logging_state_value));
        // After the timer stop the shown true range is 1.0, yet the rows written during the run
        // all carry 0.5, the value in force while they were written.
        assertEquals("1.0", text(logging, R.id.logging_true_value));
        int rows = lines(file).size() - 1;
        // Subtracting the header gives the data rows; any count from 50 to 101 is accepted, not an
        // exact number.
        assertTrue("rows " + rows, rows >= 50 && rows <= 101);
        for (String row : lines(file).subList(1, rows + 1)) {
            assertTrue(row, row.contains(",0.5,4.2,0.3,7,8,-50,1,-50,1,5180,") && row.contains(BSSID));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two more seconds must add no rows, so writing really stopped with the timer.
        assertEquals(rows + 1, lines(file).size());

        logging.findViewById(R.id.logging_start_button).performClick();
        // A short 250 ms run is stopped by hand. Its first row carries 1.0, the value before this
        // stop steps it to 1.5.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        logging.findViewById(R.id.logging_stop_button).performClick();
        assertEquals("1.5", text(logging, R.id.logging_true_value));
        assertTrue(lines(file).get(rows + 1).contains(",1.0,4.2,"));

        logging.findViewById(R.id.logging_close_file_button).performClick();
        // Closing the file clears the shared output stream and appends the build info.
        assertNull(WifiRttScanX.dataRangingOut);
        assertTrue(read(file).endsWith("\n" + WifiRttScanX.buildInfo()));
        logging.findViewById(R.id.logging_close_button).performClick();
        assertTrue(logging.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        scan(main, accessPoint("office", BSSID, 5180, -50, true, HT, VHT));
        // A scan after the session writes 0.0 in the true-range column, so the logging screen's
        // value does not carry into scans files.
        assertTrue(lines(newestFile(WifiRttScanX.fScansDir)).get(1).contains(",0.0,4.2,0.3,"));
    }

    @Test
    public void aFailedResultIsLoggedWithItsRequestTime() throws Exception {
        LoggingActivity logging = openLogging();
        logging.findViewById(R.id.logging_new_session_button).performClick();
        File file = new File(text(logging, R.id.logging_logfile_saved_value));
        ShadowWifiRttDevice.setRangingResults(List.of(new RangingResult.Builder().setStatus(RangingResult.STATUS_FAIL)
                .setMacAddress(MacAddress.fromString(BSSID)).build()));
        // Sixty seconds pass between opening the session and starting it, so a time taken before
        // the start would miss the 5-second window checked below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        long now = System.currentTimeMillis();
        logging.findViewById(R.id.logging_start_button).performClick();
        idle();
        String row = lines(file).get(1);
        // The first 23 characters are the yyyy-MM-dd,HH-mm-ss.SSS time (10 + 1 + 12). The failed
        // result follows as * and zeros, keeping -50 from the access point's scan.
        assertTrue(row, row.substring(23).startsWith(",*,0,0,0,0,0,0,-50,"));
        long written = new SimpleDateFormat("yyyy-MM-dd,HH-mm-ss.SSS").parse(row.substring(0, 23)).getTime();
        assertTrue(row, Math.abs(written - now) < 5000);
    }

    @Test
    public void anUncaughtExceptionOnTheLoggingScreenIsReportedAndHandedOn() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        // This handler is installed before openLogging, so the handler the app sets up afterwards
        // is expected to write its report and then pass the exception on to this one.
        Thread.setDefaultUncaughtExceptionHandler((thread, exception) -> handedOn.add(exception));
        LoggingActivity logging = openLogging();
        CrashKeysAndBroadcastsTest.crash("first");
        CrashKeysAndBroadcastsTest.assertOneCrashReport(logging);
        // Exactly one hand-on is expected, and it must carry the original message.
        assertEquals(1, handedOn.size());
        assertEquals("first", handedOn.get(0).getMessage());
    }

    @Test
    public void shareSendsTheLogFileThroughTheProvider() throws Exception {
        LoggingActivity logging = openLogging();
        logging.findViewById(R.id.logging_new_session_button).performClick();
        File file = new File(text(logging, R.id.logging_logfile_saved_value));
        logging.findViewById(R.id.logging_share_button).performClick();

        // Sharing first finishes the file with the build info, then sends it.
        assertTrue(read(file).endsWith(WifiRttScanX.buildInfo()));
        Intent send = shadowOf(logging).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The file must go out as a content URI under the app's provider authority with read
        // permission granted, rather than as a plain file path.
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content", uri.getScheme());
        assertEquals("com.gardarel.rttscan.provider", uri.getAuthority());
        assertTrue(uri.getPath(), uri.getPath().endsWith("/" + file.getName()));
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void deleteAllAsksFirstAndKeepsTheCurrentFiles() throws Exception {
        LoggingActivity logging = openLogging();
        logging.findViewById(R.id.logging_new_session_button).performClick();
        File current = new File(text(logging, R.id.logging_logfile_saved_value));
        File scans = newestFile(WifiRttScanX.fScansDir);
        // Two older files are created next to the current ones, to see which files delete-all
        // removes.
        File oldLog = new File(WifiRttScanX.fRangingDir, "rtt-log-old.csv");
        File oldScans = new File(WifiRttScanX.fScansDir, "wifi-scan-old.csv");
        assertTrue(oldLog.createNewFile() && oldScans.createNewFile());

        logging.findViewById(R.id.logging_delete_all_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative answer must keep every file.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(oldLog.exists() && oldScans.exists());

        logging.findViewById(R.id.logging_delete_all_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(oldLog.exists() || oldScans.exists());
        // The positive answer removes the older files but leaves the open session file and the
        // newest scans file.
        assertTrue(current.exists() && scans.exists());
    }

    @Test
    public void keysDoWhatTheButtonsDo() throws Exception {
        LoggingActivity logging = openLogging();
        press(logging, KeyEvent.KEYCODE_I);
        File file = new File(text(logging, R.id.logging_logfile_saved_value));
        assertTrue(file.exists());
        press(logging, KeyEvent.KEYCODE_S);
        assertTrue(LoggingActivity.mRangingState);
        press(logging, KeyEvent.KEYCODE_R);
        assertFalse(LoggingActivity.mRangingState);
        assertEquals("1.0", text(logging, R.id.logging_true_value));
        press(logging, KeyEvent.KEYCODE_C);
        assertTrue(read(file).endsWith(WifiRttScanX.buildInfo()));
        press(logging, KeyEvent.KEYCODE_D);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        press(logging, KeyEvent.KEYCODE_E);
        assertTrue(logging.isFinishing());
    }
}
