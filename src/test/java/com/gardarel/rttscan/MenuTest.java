/*
 * Tests the options-menu toggles and items on the main and ranging screens. TOGGLES fixes an order
 * of thirteen checkable items, and checkedItems turns their states into a string of 1s and 0s in
 * that order, so one assertion checks them all. The other tests flip one or two toggles with
 * clickMenu and scan the four access points of bands(), all advertising RTT at 2437, 5180, 5500
 * and 6115 MHz. They then compare the listed rows, the ranging log lines or the files written.
 */
package com.gardarel.rttscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.Menu;

import com.gardarel.rttscan.stubs.ShadowWifiRttDevice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** The options menu (jobs 3, 4 and 5), clicked through its items. */
public class MenuTest extends RttScanTestBase {
    static ScanResult[] bands() {
        return new ScanResult[] {accessPoint("ap24", "00:11:22:33:44:01", 2437, -40, true, HT),
                accessPoint("ap5", "00:11:22:33:44:02", 5180, -60, true, VHT),
                accessPoint("apDfs", "00:11:22:33:44:03", 5500, -50, true, VHT),
                accessPoint("ap6", "00:11:22:33:44:04", 6115, -70, true, HE)};
    }

    static final int[] TOGGLES = {R.id.menuTwoSided, R.id.menuSurveyMode, R.id.menuLogToFile,
            R.id.menuIgnore24GHz, R.id.menuIgnore5GHz, R.id.menuIgnore6GHz, R.id.menuSuppressDFS,
            R.id.menuSortRssi, R.id.menuSortBandRssi, R.id.menuRearrangeResults,
            R.id.menuRecordScans, R.id.menuSingleAP, R.id.menuSelectBssid};

    static String checkedItems(Menu menu) {
        StringBuilder checked = new StringBuilder();
        for (int id : TOGGLES) {
            checked.append(menu.findItem(id).isChecked() ? '1' : '0');
        }
        return checked.toString();
    }

    @Test
    public void togglesShowTheirStateAndSurviveOtherScreensAndRestarts() throws Exception {
        ActivityController<WifiRttScanX> main = launch();
        // In TOGGLES order, only two-sided, log-to-file, sort by band then RSSI, and record-scans
        // start checked.
        assertEquals("1010000010100", checkedItems(optionsMenu(main.get())));

        for (int id : TOGGLES) {
            clickMenu(main.get(), id);
        }
        // Clicking every item flips each bit except the two sorts. SortRssi turns itself on and
        // SortBandRssi off, then SortBandRssi turns itself back on and SortRssi off. Positions 8
        // and 9 therefore read 01, not the 10 a plain flip would give.
        assertEquals("0101111011011", checkedItems(optionsMenu(main.get())));

        // from the ranging screen's menu, while the main screen is paused
        main.pause().stop();
        Intent tap = new Intent(app, AccessPointRangingResultsActivity.class)
                .putExtra(WifiRttScanX.SCAN_RESULT_EXTRA, bands()[1]);
        ActivityController<AccessPointRangingResultsActivity> ranging =
                Robolectric.buildActivity(AccessPointRangingResultsActivity.class, tap).setup();
        // From the ranging screen, Ignore24GHz, SurveyMode and SelectBssid go off, and SortRssi
        // goes on, which turns SortBandRssi off, giving 0000111101010.
        for (int id : new int[] {R.id.menuIgnore24GHz, R.id.menuSurveyMode, R.id.menuSelectBssid,
                R.id.menuSortRssi}) {
            clickMenu(ranging.get(), id);
        }
        assertEquals("0000111101010", checkedItems(optionsMenu(ranging.get())));
        ranging.pause().stop().destroy();
        main.restart().start().resume();
        // The main screen, resumed afterwards, must show the states changed on the other screen.
        assertEquals("0000111101010", checkedItems(optionsMenu(main.get())));

        main.pause().stop().destroy();
        resetAppState();
        // The toggles read the same after resetAppState and a fresh launch, so they survive that
        // reset.
        assertEquals("0000111101010", checkedItems(optionsMenu(launch().get())));
    }

    void scanListsAndRangesOnlyAp5AndAp6(WifiRttScanX activity) {
        ShadowLog.clear();
        scan(activity, bands());
        assertEquals(List.of("SSID|BSSID|RSSI|freq|RTT|standard",
                "\"ap5\"|00:11:22:33:44:02|-60|5180|a|11ac",
                "\"ap6\"|00:11:22:33:44:04|-70|6115|a|11ax"), rows(activity));
        // Only one ranging request must be made, answering the two listed access points.
        assertEquals(List.of("onRangingResults 2 results"), rangingLog());
    }

    @Test
    public void ignoredBandsAndDfsChannelsAreNeitherListedNorRanged() {
        WifiRttScanX activity = launch().get();
        // With 2.4 GHz ignored and DFS suppressed, only ap5 and ap6 must remain.
        clickMenu(activity, R.id.menuIgnore24GHz);
        clickMenu(activity, R.id.menuSuppressDFS);
        scanListsAndRangesOnlyAp5AndAp6(activity);

        clickMenu(activity, R.id.menuIgnore24GHz);
        clickMenu(activity, R.id.menuSuppressDFS);
        // Undoing those and ignoring 5 and 6 GHz leaves only ap24, since apDfs at 5500 is dropped
        // with the 5 GHz band.
        clickMenu(activity, R.id.menuIgnore5GHz);
        clickMenu(activity, R.id.menuIgnore6GHz);
        scan(activity, bands());
        assertEquals(2, rows(activity).size());
        assertTrue(rows(activity).get(1).startsWith("\"ap24\""));
    }

    @Test
    public void selectBssidKeepsOnlyTheAccessPointsOfTheBssidsFile() throws Exception {
        File bssids = new File(app.getExternalFilesDir(null), "bssids.json");
        // The file names the BSSIDs of ap6 and ap5 only.
        Files.write(bssids.toPath(), ("# the access points to range to\n"
                + "{\"APS\": [\n"
                + "  {\"BSSID\": \"00:11:22:33:44:04\"}\n"
                + "  {\"BSSID\": \"00:11:22:33:44:02\"}\n"
                + "]}\n").getBytes(StandardCharsets.UTF_8));
        WifiRttScanX activity = launch().get();
        scan(activity, bands());
        // Until SelectBssid is checked the file has no effect, and all four access points are
        // listed under the header.
        assertEquals(5, rows(activity).size());

        clickMenu(activity, R.id.menuSelectBssid);
        scanListsAndRangesOnlyAp5AndAp6(activity);
    }

    @Test
    public void anEmptyBssidsFileSelectsNothing() throws Exception {
        Files.write(new File(app.getExternalFilesDir(null), "bssids.json").toPath(), new byte[0]);
        WifiRttScanX activity = launch().get();
        clickMenu(activity, R.id.menuSelectBssid);
        scan(activity, bands());
        // With an empty file, checking SelectBssid filters nothing, and all four access points
        // still show.
        assertEquals(5, rows(activity).size());
    }

    @Test
    public void sortByRssiAndSortByBandThenRssiExcludeEachOther() {
        WifiRttScanX activity = launch().get();
        clickMenu(activity, R.id.menuSortRssi);
        Menu menu = optionsMenu(activity);
        assertTrue(menu.findItem(R.id.menuSortRssi).isChecked());
        assertFalse(menu.findItem(R.id.menuSortBandRssi).isChecked());
        scan(activity, bands());
        // Sorting by RSSI alone puts the strongest first: -40, -50, -60, -70.
        assertEquals(List.of("ap24", "apDfs", "ap5", "ap6"), ssids(activity));

        clickMenu(activity, R.id.menuSortBandRssi);
        menu = optionsMenu(activity);
        assertFalse(menu.findItem(R.id.menuSortRssi).isChecked());
        assertTrue(menu.findItem(R.id.menuSortBandRssi).isChecked());
        scan(activity, bands());
        assertEquals(List.of("ap24", "apDfs", "ap5", "ap6"), ssids(activity));
        // The points are fed in reverse, with a weak 2.4 GHz point at -90 added. Band still wins:
        // weak24 comes first, then apDfs at -50 ahead of ap5 at -60 within 5 GHz, then ap6.
        scan(activity, bands()[3], bands()[2], bands()[1], accessPoint("weak24", "00:11:22:33:44:05", 2412, -90, false, HT));
        assertEquals(List.of("weak24", "apDfs", "ap5", "ap6"), ssids(activity));
    }

    @Test
    public void rearrangeListsRespondersFirst() {
        WifiRttScanX activity = launch().get();
        clickMenu(activity, R.id.menuRearrangeResults);
        ShadowWifiRttDevice.setRangingResults(List.of(answer("00:11:22:33:44:12", 3000, 100, -60)));
        scan(activity,
                accessPoint("plain", "00:11:22:33:44:11", 2412, -40, false, HT),
                accessPoint("ranged", "00:11:22:33:44:12", 5180, -60, false, VHT),
                accessPoint("advertised", "00:11:22:33:44:13", 5200, -70, true, VHT));
        // Responders come first: advertised, which advertises RTT, then ranged, which answered,
        // and last plain, even though plain has the strongest RSSI at -40.
        assertEquals(List.of("advertised", "ranged", "plain"), ssids(activity));
    }

    @Test
    public void singleApRangesOneAccessPointPerRequest() {
        WifiRttScanX activity = launch().get();
        clickMenu(activity, R.id.menuSingleAP);
        ShadowLog.clear();
        scan(activity, bands());
        // Four access points give four requests of one result each.
        assertEquals(List.of("onRangingResults 1 results", "onRangingResults 1 results",
                "onRangingResults 1 results", "onRangingResults 1 results"), rangingLog());
    }

    @Test
    public void oneSidedWarnsWhenTheDeviceLacksIt() {
        ShadowWifiRttDevice.setOneSidedSupported(false);
        WifiRttScanX activity = launch().get();
        clickMenu(activity, R.id.menuTwoSided);
        // On a device without one-sided support, the click leaves two-sided off and a toast warns
        // about one-sided RTT.
        assertFalse(WifiRttScanX.bTwoSidedFlag);
        assertEquals("ERROR: device does not support one-sided RTT", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void surveyModeRescansAfterEachPassUntilTheBatteryRunsLow() {
        WifiRttScanX activity = launch().get();
        // A long click on Scan turns survey mode on; the scan below is the first pass.
        activity.findViewById(R.id.scan_wifi_button).performLongClick();
        assertTrue(WifiRttScanX.bSurveyMode);
        scan(activity, bands()[0]);
        assertEquals(2, rows(activity).size());

        nextScanFinds(bands()[0], bands()[1]);
        // After surveyGapShort the next pass runs on its own and finds two access points.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WifiRttScanX.surveyGapShort));
        assertEquals(3, rows(activity).size());

        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        idle();
        assertFalse(WifiRttScanX.bSurveyMode);
        nextScanFinds(bands()[0], bands()[1], bands()[2]);
        // One more pass still runs after battery low, listing three access points. After that, no
        // further pass comes within the next 10 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WifiRttScanX.surveyGapShort));
        assertEquals(4, rows(activity).size());
        nextScanFinds(bands());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(4, rows(activity).size());
        activity.findViewById(R.id.scan_wifi_button).performLongClick();
        assertTrue(WifiRttScanX.bSurveyMode);
        // The level is 80 of 100, yet this battery broadcast still turns survey mode off, so a low
        // level is not what ends it here.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, 560));
        idle();
        assertFalse(WifiRttScanX.bSurveyMode);
    }

    @Test
    public void recordScansOffWritesNoScansFile() {
        WifiRttScanX activity = launch().get();
        clickMenu(activity, R.id.menuRecordScans);
        scan(activity, bands());
        assertEquals(5, rows(activity).size());
        // RecordScans starts checked, so one click turns it off and the scans directory stays
        // empty.
        assertEquals(0, WifiRttScanX.fScansDir.listFiles().length);
    }

    @Test
    public void logcatToFileMirrorsLogLinesAndEndsWithBuildInfo() throws Exception {
        WifiRttScanX activity = launch().get();
        clickMenu(activity, R.id.menuLogcatToFile);
        File logcat = WifiRttScanX.logcatFile;
        assertTrue(logcat.getName().matches("logcat-[-0-9]+\\.log"));
        assertEquals("logcat", logcat.getParentFile().getName());
        scan(activity, bands()[1]);
        clickMenu(activity, R.id.menuLogcatToFile);

        String text = read(logcat);
        // The mirrored file holds the toggle's own log line and the ranging log line, and it ends
        // with the build info once logging to file is switched off.
        assertTrue(text.contains(" e WifiRttScanX LogcatToFile true\n"));
        assertTrue(text.contains(" WifiRttScanX onRangingResults 1 results\n"));
        assertTrue(text.endsWith(WifiRttScanX.buildInfo()));
    }

    @Test
    public void logcatToFileStopsAfterAFailedWrite() throws Exception {
        WifiRttScanX activity = launch().get();
        clickMenu(activity, R.id.menuLogcatToFile);
        // Closing the stream from outside makes the next write fail. After that the stream
        // reference is cleared while the flag stays on, and later log calls must not throw.
        WifiRttScanX.dataLogcatOut.close();
        Log.e("MenuTest", "lost");
        assertNull(WifiRttScanX.dataLogcatOut);
        Log.e("MenuTest", "not written");
        assertTrue(WifiRttScanX.bLogcatToFile);
    }

    @Test
    public void settingsItemOpensTheSettingsScreen() {
        WifiRttScanX activity = launch().get();
        clickMenu(activity, R.id.menuSettings);
        // The Settings item must start SettingsActivity rather than toggle anything.
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    static List<String> ssids(WifiRttScanX activity) {
        List<String> rows = rows(activity);
        // Takes the text between the leading quote and the next quote, skipping the header row;
        // for example, "\"ap5\"|00:11:..." gives ap5.
        return rows.subList(1, rows.size()).stream()
                .map(row -> row.substring(1, row.indexOf('"', 1))).toList();
    }
}
