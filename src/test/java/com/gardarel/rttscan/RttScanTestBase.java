/*
 * Lets every test class drive the app the same way: resetAppState snapshots the app classes'
 * static fields on its first run, writes those values back before each later test, and declares
 * Wi-Fi RTT on the package manager. Tests then call launch to grant the permissions and set up the
 * main screen, build data with accessPoint and answer, feed scans through nextScanFinds or scan,
 * and read the screen back through rows, summary, text and rangingLog. Most helpers end with idle,
 * so work the app posted to the main looper has run before the test asserts.
 */
package com.gardarel.rttscan;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.MacAddress;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;
import android.net.wifi.rtt.RangingResult;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the app as the user starts it, with the host's part done here: the permissions granted on
 * the dialog, the RTT feature declared, and access points handed to the Wi-Fi shadows. The app
 * keeps its state in static fields, which outlive a test in Robolectric's sandbox, so each test
 * starts from the values the classes had when first loaded.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RttScanTestBase {
    static final ScanResult.InformationElement HT = new ScanResult.InformationElement(45, 0, new byte[0]);
    static final ScanResult.InformationElement VHT = new ScanResult.InformationElement(191, 0, new byte[0]);
    static final ScanResult.InformationElement HE = new ScanResult.InformationElement(255, 35, new byte[0]);

    /**
     * Every class whose non-final statics are snapshotted and restored; another app class that
     * keeps state in statics must be listed here, or its values pass from one test to the next.
     */
    private static final Class<?>[] APP_CLASSES = {WifiRttScanX.class, LoggingActivity.class,
            SettingsActivity.class, AccessPointRangingResultsActivity.class, MyAdapter.class, Log.class};
    /**
     * Static, so within one sandbox the snapshot is taken once, by the first test, while the app
     * classes still hold their loaded values; later tests only restore from it.
     */
    private static Map<Field, Object> initialStatics;
    private Thread.UncaughtExceptionHandler defaultHandler;

    Application app;

    @Before
    public void resetAppState() throws Exception {
        if (initialStatics == null) {
            initialStatics = new HashMap<>();
            for (Class<?> c : APP_CLASSES) {
                for (Field f : c.getDeclaredFields()) {
                    // Final statics are skipped because Field.set cannot write a static final
                    // field even after setAccessible; private ones are reached through
                    // setAccessible.
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                        f.setAccessible(true);
                        initialStatics.put(f, f.get(null));
                    }
                }
            }
        }
        // Runs for every test, the first included, so a test may also call resetAppState itself
        // midway to get the loaded values back, as SettingsTest does.
        for (Map.Entry<Field, Object> e : initialStatics.entrySet()) {
            e.getKey().set(null, e.getValue());
        }
        app = RuntimeEnvironment.getApplication();
        // Declared before any activity is built, so hasSystemFeature for this name answers true
        // from then on.
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.wifi.rtt", true);
    }

    @Before
    public void keepHandler() {
        // Kept before each test and put back after it, so a default handler set while a test runs
        // does not stay for the next one.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    ActivityController<WifiRttScanX> launch() {
        // Granted before setup, so the activity holds both permissions from its first create and
        // resume instead of going through the request dialog that StartExample walks through.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.NEARBY_WIFI_DEVICES);
        return Robolectric.buildActivity(WifiRttScanX.class).setup();
    }

    /**
     * Both the WifiSsid and the SSID field are set, capabilities are fixed at WPA2 and the width
     * at 20 MHz; responder true sets the 802.11mc responder flag, and with no elements passed
     * informationElements is an empty array, not null.
     */
    static ScanResult accessPoint(String ssid, String bssid, int frequency, int level,
            boolean responder, ScanResult.InformationElement... elements) {
        ScanResult scanResult = new ScanResult();
        scanResult.setWifiSsid(WifiSsid.fromBytes(ssid.getBytes(StandardCharsets.UTF_8)));
        scanResult.SSID = ssid;
        scanResult.BSSID = bssid;
        scanResult.frequency = frequency;
        scanResult.level = level;
        scanResult.capabilities = "[WPA2-PSK-CCMP][ESS]";
        scanResult.channelWidth = ScanResult.CHANNEL_WIDTH_20MHZ;
        scanResult.flags = responder ? ScanResult.FLAG_80211mc_RESPONDER : 0;
        scanResult.informationElements = elements;
        return scanResult;
    }

    static RangingResult answer(String bssid, int distanceMm, int stdDevMm, int rssi) {
        // Distance and deviation are in millimetres, so answer(b, 1000, 10, -45) comes out as 1.0
        // m with 0.01 m deviation in the scan record; attempts are fixed at 8 with 7 successes,
        // and the timestamp is read from Robolectric's clock when built.
        return new RangingResult.Builder()
                .setStatus(RangingResult.STATUS_SUCCESS)
                .setMacAddress(MacAddress.fromString(bssid))
                .setDistanceMm(distanceMm)
                .setDistanceStdDevMm(stdDevMm)
                .setRssi(rssi)
                .setNumAttemptedMeasurements(8)
                .setNumSuccessfulMeasurements(7)
                .set80211mcMeasurement(true)
                .setRangingTimestampMillis(SystemClock.elapsedRealtime())
                .build();
    }

    /** The options menu as the action bar makes it: created, then prepared. */
    static Menu optionsMenu(Activity activity) {
        // Both callbacks run on a fresh MenuBuilder, so items that onPrepareOptionsMenu hides or
        // disables for the current state are already set that way when clickMenu acts on them.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    static void clickMenu(Activity activity, int itemId) {
        optionsMenu(activity).performIdentifierAction(itemId, 0);
        idle();
    }

    static void idle() {
        // Runs the main-looper tasks that are due now without moving the clock; work posted with a
        // delay stays queued, which is why tapRow uses idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the next scan's access points to the Wi-Fi shadow, which broadcasts them on startScan. */
    void nextScanFinds(ScanResult... accessPoints) {
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setScanResults(new ArrayList<>(Arrays.asList(accessPoints)));
    }

    /** Presses Scan and lets the scan results come and the ranging run. */
    void scan(WifiRttScanX activity, ScanResult... accessPoints) {
        // The results must be in place before the click, since the scan the click starts reports
        // whatever the shadow holds at that moment.
        nextScanFinds(accessPoints);
        activity.findViewById(R.id.scan_wifi_button).performClick();
        idle();
    }

    /** Taps the list row at that position (1 is the first access point); returns the intent started. */
    static Intent tapRow(WifiRttScanX activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Moves the clock 100 ms so work posted with a short delay runs and rows get laid out; a
        // position without a view holder gives null and the click below throws
        // NullPointerException.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Types the text into the field, then moves the focus away. */
    static String type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        // Focus goes in before and out after the text is set, so a listener that checks the field
        // on losing focus runs; the returned text shows the result, e.g. 250 typed as true range
        // start comes back as 200.0.
        field.requestFocus();
        field.setText(text);
        field.clearFocus();
        return field.getText().toString();
    }

    static String summary(WifiRttScanX activity) {
        return ((TextView) activity.findViewById(R.id.access_point_summary_text_view)).getText().toString();
    }

    /** The list as the screen shows it, the header row first, columns joined by '|'. */
    static List<String> rows(WifiRttScanX activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        // Each position is bound into a new view holder rather than read from laid-out children,
        // so rows off screen count too; every row must be a ViewGroup whose direct children are
        // all TextViews, or a cast throws.
        for (int position = 0; position < adapter.getItemCount(); position++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
            adapter.bindViewHolder(holder, position);
            ViewGroup row = (ViewGroup) holder.itemView;
            StringBuilder text = new StringBuilder();
            for (int k = 0; k < row.getChildCount(); k++) {
                View cell = row.getChildAt(k);
                text.append(k == 0 ? "" : "|").append(((TextView) cell).getText().toString().trim());
            }
            rows.add(text.toString());
        }
        return rows;
    }

    /** The app's log of each ranging answer, "onRangingResults <n> results". */
    static List<String> rangingLog() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WifiRttScanX")) {
            if (item.msg.startsWith("onRangingResults ") && item.msg.endsWith(" results")) {
                messages.add(item.msg);
            }
        }
        return messages;
    }

    static boolean press(Activity activity, int keyCode) {
        // The handled flag comes from the key-down only; the key-up completes the pair and its
        // result is dropped.
        boolean handled = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
        return handled;
    }

    static File newestFile(File directory) {
        // The directory must exist, as listFiles gives null for a missing one; files sort by path
        // name, so the last is the newest only while names sort in time order, and an empty
        // directory gives null.
        File[] files = directory.listFiles();
        Arrays.sort(files);
        return files.length == 0 ? null : files[files.length - 1];
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
