/*
 * Checks the app's static scan helpers directly, without the screens: band and DFS limits by
 * frequency, the standard and RTT preamble read from information elements, the sort orders,
 * trimming by band, DFS and BSSID settings, matching ranging answers to scan results by BSSID, the
 * scan record written to disk, and the BSSID list file. Settings are set straight in
 * WifiRttScanX's statics, which the base class restores before each test, and files go to a
 * temporary folder.
 */
package com.gardarel.rttscan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.MacAddress;
import android.net.wifi.ScanResult;
import android.net.wifi.rtt.RangingResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The rules that scanning and ranging all access points (job 2) rest on. */
public class ScanRulesTest extends RttScanTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void bandsAndDfsChannels() {
        // The edges are pinned: 2484 is still 2.4 GHz and 2485 is not, 5 GHz begins at 5160, and
        // 5955 counts as 6 GHz but not as 5 GHz, so the bands do not overlap there.
        assertTrue(WifiRttScanX.is24GHz(2412) && WifiRttScanX.is24GHz(2484));
        assertFalse(WifiRttScanX.is24GHz(2485) || WifiRttScanX.is5GHz(5159));
        assertTrue(WifiRttScanX.is5GHz(5160) && WifiRttScanX.is5GHz(5885));
        assertTrue(WifiRttScanX.is6GHz(5955) && WifiRttScanX.is6GHz(7115));
        assertFalse(WifiRttScanX.is5GHz(5955) || WifiRttScanX.is6GHz(7120));

        // DFS depends on frequency alone: 5260 and 5720 are DFS, 5240 and 5745 are not, and the
        // 2.4 GHz and 6 GHz points never are.
        assertFalse(WifiRttScanX.isDFS(accessPoint("a", "00:00:00:00:00:01", 5240, -50, false)));
        assertTrue(WifiRttScanX.isDFS(accessPoint("a", "00:00:00:00:00:01", 5260, -50, false)));
        assertTrue(WifiRttScanX.isDFS(accessPoint("a", "00:00:00:00:00:01", 5720, -50, false)));
        assertFalse(WifiRttScanX.isDFS(accessPoint("a", "00:00:00:00:00:01", 5745, -50, false)));
        assertFalse(WifiRttScanX.isDFS(accessPoint("a", "00:00:00:00:00:01", 2412, -50, false)));
        assertFalse(WifiRttScanX.isDFS(accessPoint("a", "00:00:00:00:00:01", 5955, -50, false)));
    }

    @Test
    public void standardFromInformationElementsAndRates() {
        ScanResult.InformationElement rates11b = new ScanResult.InformationElement(1, 0,
                new byte[] {(byte) 0x82, (byte) 0x84, 0x0b, 0x16});
        ScanResult.InformationElement rates11g = new ScanResult.InformationElement(50, 0,
                new byte[] {0x30, 0x48, 0x60, 0x6c});
        ScanResult.InformationElement erp = new ScanResult.InformationElement(42, 0, new byte[0]);
        // HE wins even at 2412, but VHT counts only on 5 GHz: the same HT plus VHT pair gives 11ac
        // at 5180 and 11n at 2412.
        assertEquals("11ax", MyAdapter.extractWifiMode(accessPoint("a", "00:00:00:00:00:01", 2412, -50, false, HT, HE)));
        assertEquals("11ac", MyAdapter.extractWifiMode(accessPoint("a", "00:00:00:00:00:01", 5180, -50, false, HT, VHT)));
        assertEquals("11n", MyAdapter.extractWifiMode(accessPoint("a", "00:00:00:00:00:01", 2412, -50, false, HT, VHT)));
        // Without HT the rate elements decide: the erp element or a second rates element makes 11g
        // on 2.4 GHz, the rates alone 11b, and rates at 5180 give 11a.
        assertEquals("11g", MyAdapter.extractWifiMode(accessPoint("a", "00:00:00:00:00:01", 2412, -50, false, rates11b, erp)));
        assertEquals("11g", MyAdapter.extractWifiMode(accessPoint("a", "00:00:00:00:00:01", 2412, -50, false, rates11b, rates11g)));
        assertEquals("11b", MyAdapter.extractWifiMode(accessPoint("a", "00:00:00:00:00:01", 2412, -50, false, rates11b)));
        assertEquals("11a", MyAdapter.extractWifiMode(accessPoint("a", "00:00:00:00:00:01", 5180, -50, false, rates11g)));
    }

    @Test
    public void preambleFromInformationElementsOrChannelWidth() {
        // The preamble follows the same order as the standard, HE before VHT before HT, with VHT
        // again counted only at 5 GHz; an AP carrying only a vendor element is LEGACY.
        assertEquals(AccessPointRangingResultsActivity.PREAMBLE_HE, AccessPointRangingResultsActivity.getPreamble(
                accessPoint("a", "00:00:00:00:00:01", 5180, -50, false, HT, VHT, HE)));
        assertEquals(AccessPointRangingResultsActivity.PREAMBLE_VHT, AccessPointRangingResultsActivity.getPreamble(
                accessPoint("a", "00:00:00:00:00:01", 5180, -50, false, HT, VHT)));
        assertEquals(AccessPointRangingResultsActivity.PREAMBLE_HT, AccessPointRangingResultsActivity.getPreamble(
                accessPoint("a", "00:00:00:00:00:01", 2412, -50, false, HT, VHT)));
        ScanResult vendorOnly = accessPoint("a", "00:00:00:00:00:01", 2412, -50, false,
                new ScanResult.InformationElement(221, 0, new byte[0]));
        assertEquals(AccessPointRangingResultsActivity.PREAMBLE_LEGACY, AccessPointRangingResultsActivity.getPreamble(vendorOnly));
        // With no elements at all the channel width decides: 80 MHz gives VHT, and 160 MHz a
        // preamble that decodePreamble names HE.
        ScanResult noElements = accessPoint("a", "00:00:00:00:00:01", 5180, -50, false);
        noElements.channelWidth = ScanResult.CHANNEL_WIDTH_80MHZ;
        assertEquals(AccessPointRangingResultsActivity.PREAMBLE_VHT, AccessPointRangingResultsActivity.getPreamble(noElements));
        noElements.channelWidth = ScanResult.CHANNEL_WIDTH_160MHZ;
        assertEquals("HE", AccessPointRangingResultsActivity.decodePreamble(
                AccessPointRangingResultsActivity.getPreamble(noElements)));
    }

    @Test
    public void sortingByRssiAndByBandThenRssi() {
        ScanResult a6 = accessPoint("a", "00:00:00:00:00:01", 5975, -40, false);
        ScanResult b5 = accessPoint("b", "00:00:00:00:00:02", 5180, -45, false);
        ScanResult c24 = accessPoint("c", "00:00:00:00:00:03", 2412, -80, false);
        ScanResult d5 = accessPoint("d", "00:00:00:00:00:04", 5500, -60, false);
        List<ScanResult> list = new ArrayList<>(List.of(d5, c24, a6, b5));
        // Strongest first whatever the band: -40, -45, -60, -80.
        WifiRttScanX.sortOnRssi(list);
        assertEquals(List.of(a6, b5, d5, c24), list);
        // Band first, 2.4 then 5 then 6 GHz, then RSSI within a band, so b5 at -45 comes before d5
        // at -60.
        WifiRttScanX.sortOnBandAndRssi(list);
        assertEquals(List.of(c24, b5, d5, a6), list);

        RangingResult rb = answer(b5.BSSID, 1000, 10, -45);
        WifiRttScanX.ScanResultAndRangingResult[] combined = {
                new WifiRttScanX.ScanResultAndRangingResult(a6, null),
                new WifiRttScanX.ScanResultAndRangingResult(b5, rb),
                new WifiRttScanX.ScanResultAndRangingResult(c24, null)};
        // Sorting the pairs moves each ranging result with its scan result, so b5 and rb stay
        // together in slot 1.
        WifiRttScanX.ScanResultAndRangingResult.sortCombinedOnBandAndRssi(combined);
        assertSame(c24, combined[0].mScanResult);
        assertSame(b5, combined[1].mScanResult);
        assertSame(rb, combined[1].mRangingResult);
    }

    @Test
    public void trimmingFollowsTheBandDfsAndBssidFilters() {
        ScanResult a24 = accessPoint("a", "00:00:00:00:00:01", 2412, -40, false);
        ScanResult b5 = accessPoint("b", "00:00:00:00:00:02", 5180, -45, false);
        ScanResult cDfs = accessPoint("c", "00:00:00:00:00:03", 5300, -50, false);
        ScanResult d6 = accessPoint("d", "00:00:00:00:00:04", 6115, -60, false);
        List<ScanResult> all = List.of(a24, b5, cDfs, d6);
        assertEquals(all, WifiRttScanX.trimChannels(all));
        WifiRttScanX.bIgnore24GHz = true;
        WifiRttScanX.bDisableDFSChannels = true;
        // Dropping 2.4 GHz and DFS removes a24 and cDfs at 5300; d6 at 6115 stays.
        assertEquals(List.of(b5, d6), WifiRttScanX.trimChannels(all));
        WifiRttScanX.bIgnore24GHz = false;
        WifiRttScanX.bDisableDFSChannels = false;
        WifiRttScanX.bIgnore6GHz = true;
        WifiRttScanX.bSelectBSSID = true;
        // With bssids at its loaded value, bSelectBSSID filters nothing; once bssids names 01 and
        // 03, b5 goes too, while d6 is already out through the 6 GHz filter.
        assertEquals(List.of(a24, b5, cDfs), WifiRttScanX.trimChannels(all));
        WifiRttScanX.bssids = new String[] {"00:00:00:00:00:01", "00:00:00:00:00:03"};
        assertEquals(List.of(a24, cDfs), WifiRttScanX.trimChannels(all));
    }

    @Test
    public void rangingResultsAreMatchedToScanResultsByBssid() throws Exception {
        ScanResult a = accessPoint("a", "00:00:00:00:00:01", 5180, -40, true);
        ScanResult b = accessPoint("b", "00:00:00:00:00:02", 5200, -45, true);
        ScanResult c = accessPoint("c", "00:00:00:00:00:03", 5220, -50, true);
        List<ScanResult> list = List.of(a, b, c);
        // The third argument does not limit the search: b is found at 1 when given 7, beyond the
        // list's three entries, and a BSSID not in the list gives -1.
        assertEquals(2, WifiRttScanX.getScanResultIndex(MacAddress.fromString(c.BSSID), list, 2));
        assertEquals(0, WifiRttScanX.getScanResultIndex(MacAddress.fromString(a.BSSID), list, 1));
        assertEquals(1, WifiRttScanX.getScanResultIndex(MacAddress.fromString(b.BSSID), list, 7));
        assertEquals(-1, WifiRttScanX.getScanResultIndex(MacAddress.fromString("00:00:00:00:00:09"), list, 1));

        // Compared by values, not identity: a fresh copy with the same fields matches, while
        // another order, a level of -41 instead of -40, or a shorter list does not.
        assertTrue(WifiRttScanX.areSameScanResults(list, List.of(
                accessPoint("a", a.BSSID, 5180, -40, true), b, c)));
        assertFalse(WifiRttScanX.areSameScanResults(list, List.of(b, a, c)));
        assertFalse(WifiRttScanX.areSameScanResults(list, List.of(
                accessPoint("a", a.BSSID, 5180, -41, true), b, c)));
        assertFalse(WifiRttScanX.areSameScanResults(list, List.of(a, b)));

        WifiRttScanX.fAppDir = folder.getRoot();
        WifiRttScanX.dirName = folder.getRoot().getPath();
        WifiRttScanX.recordScanResults(list, new RangingResult[] {
                answer(b.BSSID, 2000, 10, -45), answer(a.BSSID, 1000, 10, -40), null});
        String[] lines = read(newestFile(WifiRttScanX.fScansDir)).split("\n");
        assertTrue(lines[1], lines[1].contains(",1.0,0.01,") && lines[1].contains(a.BSSID));
        assertTrue(lines[2], lines[2].contains(",2.0,0.01,") && lines[2].contains(b.BSSID));
        assertTrue(lines[3], lines[3].contains(",*,0,0,0,0,0,0,") && lines[3].contains(c.BSSID));
    }

    /**
     * The file is written as bssids.json while readBssids gets bssids, so readBssids adds the
     * extension; each call overwrites the file.
     */
    String[] bssidsFrom(String json) throws Exception {
        Files.write(new File(folder.getRoot(), "bssids.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
        return WifiRttScanX.readBssids(folder.getRoot(), "bssids");
    }

    @Test
    public void bssidsFileSkipsCommentsAndEntriesWithoutBssid() throws Exception {
        launch();
        // Lines starting with % or ; and text after // are dropped before the JSON is read.
        assertArrayEquals(new String[] {"00:00:00:00:00:01", "00:00:00:00:00:02"}, bssidsFrom(
                "% the BSSIDs\n{\"APS\": [ // two of them\n; none more\n"
                        + "{\"BSSID\": \"00:00:00:00:00:01\"}, {\"BSSID\": \"00:00:00:00:00:02\"}]}\n"));
        // Four array slots, an SSID-only object, an empty slot, a BSSID and an empty object, give
        // three strings with the BSSID last, so an entry without a BSSID can stand as an empty
        // string.
        assertArrayEquals(new String[] {"", "", "00:00:00:00:00:02"}, bssidsFrom(
                "{\"APS\": [{\"SSID\": \"x\"},, {\"BSSID\": \"00:00:00:00:00:02\"}, {}]}"));
        // a missing colon is repaired: a comma is tried first, then a colon in its place
        assertArrayEquals(new String[] {"00:00:00:00:00:01"}, bssidsFrom("{\"APS\" [{\"BSSID\": \"00:00:00:00:00:01\"}]}"));
        // Null rather than an empty array when there is no APS key, when the directory is missing,
        // or when it is null.
        assertNull(bssidsFrom("{\"BSSIDS\": []}"));
        assertNull(WifiRttScanX.readBssids(new File(folder.getRoot(), "missing"), "bssids"));
        assertNull(WifiRttScanX.readBssids(null, "bssids"));
    }
}
