/*
 * Shows one run end to end and prints, rather than asserts, the summary line, the list rows and
 * the newest scans file, for a reader to look at.
 */
package com.gardarel.rttscan;

import static org.robolectric.Shadows.shadowOf;

import com.gardarel.rttscan.stubs.ShadowWifiRttDevice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.List;

/**
 * The start (README): launches WifiRttScanX under Robolectric and presses Scan once. Only the
 * host's and the device's part is done here: the permissions the app asks for are granted as on the
 * dialog (PERMISSION_GRANTED is 0), the RTT feature is declared, Robolectric's Wi-Fi shadow finds
 * three access points and broadcasts the scan results, and the RTT device stand-in answers for two
 * of them. Not part of the test run.
 */
public class StartExample extends RttScanTestBase {
    @Test
    public void start() throws Exception {
        // Set before the activity is built, and for two of the three APs only; the third,
        // 00:11:22:33:44:03, gets a failed result from ShadowWifiRttDevice.
        ShadowWifiRttDevice.setRangingResults(List.of(
                answer("00:11:22:33:44:01", 4200, 300, -48),
                answer("00:11:22:33:44:02", 12500, 800, -67)));
        ActivityController<WifiRttScanX> controller = Robolectric.buildActivity(WifiRttScanX.class).setup();
        WifiRttScanX activity = controller.get();
        // the permission dialog, on which the user allows what the app asks for
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Paused while the dialog is up and resumed after the answer, so resume runs again with
        // the permissions held; new int[n] is all zeros, one grant per permission.
        controller.pause();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        controller.resume();

        scan(activity,
                accessPoint("office", "00:11:22:33:44:01", 5180, -48, true, HE),
                accessPoint("lab", "00:11:22:33:44:02", 5500, -67, false, VHT),
                accessPoint("cafe", "00:11:22:33:44:03", 2437, -71, false, HT));

        System.out.println("\n" + summary(activity));
        for (String row : rows(activity)) {
            System.out.println(row);
        }
        // fScansDir must exist by now, since newestFile cannot list a missing directory.
        File scans = newestFile(WifiRttScanX.fScansDir);
        System.out.println("\n" + scans + ":\n" + read(scans));
    }
}
