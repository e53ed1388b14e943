/*
 * Tests the main scanning screen: its initial layout, the permission request, the list, ranging
 * and scans file from one scan, the grouping of ranging requests and the restart of a stalled
 * scan. Each test launches WifiRttScanX and hands it fake access points and ranging answers
 * through the base class and ShadowWifiRttDevice. It then reads back the list rows as pipe-joined
 * strings and the newest file in WifiRttScanX.fScansDir.
 */
package com.gardarel.rttscan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.wifi.ScanResult;
import android.net.wifi.rtt.RangingRequest;
import android.os.Looper;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;

import com.gardarel.rttscan.stubs.ShadowWifiRttDevice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class MainScreenTest extends RttScanTestBase {
    @Test
    public void opensWithHeaderRowScanButtonAndUpArrow() {
        WifiRttScanX activity = launch().get();
        assertEquals("Scan", ((Button) activity.findViewById(R.id.scan_wifi_button)).getText().toString());
        assertEquals(List.of("SSID|BSSID|RSSI|freq|RTT|standard"), rows(activity));
        assertNotEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void asksForTheMissingPermissions() {
        // The activity is built directly, so the permission request made during setup can be read
        // from its shadow.
        WifiRttScanX activity = Robolectric.buildActivity(WifiRttScanX.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.NEARBY_WIFI_DEVICES,
                Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        assertEquals(WifiRttScanX.REQ_PERMISSION_THISAPP, request.requestCode);
    }

    @Test
    public void scanListsRangesAndRecordsEveryAccessPoint() throws Exception {
        WifiRttScanX activity = launch().get();
        ShadowWifiRttDevice.setRangingResults(List.of(
                answer("00:11:22:33:44:01", 4200, 300, -50),
                answer("00:11:22:33:44:02", 12500, 800, -70)));
        scan(activity,
                accessPoint("office", "00:11:22:33:44:01", 5180, -50, true, VHT),
                accessPoint("lab", "00:11:22:33:44:02", 5260, -70, false, HT),
                accessPoint("cafe", "00:11:22:33:44:03", 2412, -60, false));

        assertTrue(summary(activity), summary(activity).startsWith("Found 3 BSSIDs, two-sided"));
        // Rows follow the default sort by band then RSSI, so cafe at 2412 comes first, then office
        // at -50 and lab at -70. Office, which advertises RTT and was answered, shows @. Lab,
        // which was answered without advertising, shows * by its frequency and RTT. Cafe, with no
        // HT or VHT, shows 11b and an empty RTT column.
        assertEquals(List.of("SSID|BSSID|RSSI|freq|RTT|standard",
                "\"cafe\"|00:11:22:33:44:03|-60|2412||11b",
                "\"office\"|00:11:22:33:44:01|-50|5180|@|11ac",
                "\"lab\"|00:11:22:33:44:02|-70|5260*|*|11n"), rows(activity));

        String[] lines = read(newestFile(WifiRttScanX.fScansDir)).split("\n");
        assertEquals(LoggingActivity.first_line_str, lines[0]);
        // The unranged cafe is written as * and zeros with its scan RSSI of -60. The ranged rows
        // carry 4.2/0.3 and 12.5/0.8 from the 4200/300 and 12500/800 answers.
        assertTrue(lines[1], lines[1].contains(",*,0,0,0,0,0,0,-60,0,2412,"));
        assertTrue(lines[2], lines[2].contains(",4.2,0.3,7,8,-50,"));
        assertTrue(lines[3], lines[3].contains(",12.5,0.8,7,8,-70,"));
        // The data rows are followed by a settings comment line and then a build line ending in
        // the version fields.
        assertEquals("// two-sided,burst-size 8,force-single false,threshold-dBm -120", lines[4]);
        assertTrue(lines[5].startsWith("// ") && lines[5].endsWith(",23.08.18,230818,debug"));
        // The busy flag must be clear once every access point has been ranged and recorded.
        assertEquals(false, WifiRttScanX.bScanningBusyFlag);
    }

    @Test
    public void rangesInGroupsOfAtMostMaxPeers() throws Exception {
        WifiRttScanX activity = launch().get();
        // Two more access points than getMaxPeers, so ranging must be split into one full request
        // and one request of 2.
        int count = RangingRequest.getMaxPeers() + 2;
        List<ScanResult> accessPoints = new ArrayList<>();
        for (int k = 0; k < count; k++) {
            String bssid = String.format("00:11:22:33:55:%02x", k);
            accessPoints.add(accessPoint("ap" + k, bssid, 5180, -40 - k, true, HT));
            ShadowWifiRttDevice.setRangingResults(List.of(answer(bssid, 1000 * (k + 1), 100, -40 - k)));
        }
        ShadowLog.clear();
        scan(activity, accessPoints.toArray(new ScanResult[0]));

        assertEquals(List.of("onRangingResults " + RangingRequest.getMaxPeers() + " results",
                "onRangingResults 2 results"), rangingLog());
        String csv = read(newestFile(WifiRttScanX.fScansDir));
        for (int k = 0; k < count; k++) {
            // Access point k was answered with 1000*(k+1) and 100; for example, k = 0 must appear
            // as 1.0 and 0.1.
            assertTrue("ap" + k, csv.contains("," + (k + 1) + ".0,0.1,7,8,"));
        }
    }

    @Test
    public void restartsAScanWhoseResultsNeverCome() {
        WifiRttScanX activity = launch().get();
        activity.findViewById(R.id.scan_wifi_button).performClick();
        // No result is queued, so this scan never completes and only the header shows.
        idle();
        assertEquals(1, rows(activity).size());

        nextScanFinds(accessPoint("office", "00:11:22:33:44:01", 5180, -50, true, VHT));
        // After nScanSeconds the scan is started again and picks up the queued access point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(WifiRttScanX.nScanSeconds));
        assertEquals(2, rows(activity).size());
    }
}
