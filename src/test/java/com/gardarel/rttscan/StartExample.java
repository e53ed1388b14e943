package com.gardarel.rttscan;

import com.gardarel.rttscan.stubs.ShadowWifiRttDevice;

import org.junit.Test;

import java.io.File;
import java.util.List;

/**
 * The start (README): launches WifiRttScanX under Robolectric and presses Scan once. Only the
 * host's and the device's part is done here: the permissions are granted as on the dialog, the RTT
 * feature is declared, Robolectric's Wi-Fi shadow finds three access points and broadcasts the scan
 * results, and the RTT device stand-in answers for two of them. Not part of the test run.
 */
public class StartExample extends RttScanTestBase {
    @Test
    public void start() throws Exception {
        ShadowWifiRttDevice.setRangingResults(List.of(
                answer("00:11:22:33:44:01", 4200, 300, -48),
                answer("00:11:22:33:44:02", 12500, 800, -67)));
        WifiRttScanX activity = launch().get();
        scan(activity,
                accessPoint("office", "00:11:22:33:44:01", 5180, -48, true, HE),
                accessPoint("lab", "00:11:22:33:44:02", 5500, -67, false, VHT),
                accessPoint("cafe", "00:11:22:33:44:03", 2437, -71, false, HT));

        System.out.println("\n" + summary(activity));
        for (String row : rows(activity)) {
            System.out.println(row);
        }
        File scans = newestFile(WifiRttScanX.fScansDir);
        System.out.println("\n" + scans + ":\n" + read(scans));
    }
}
