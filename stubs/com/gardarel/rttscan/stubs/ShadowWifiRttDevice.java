/*
 * Shadows WifiRttManager for Robolectric; answers and flags are static, and reset(), run by
 * Robolectric between tests, clears them.
 */
package com.gardarel.rttscan.stubs;

import android.net.MacAddress;
import android.net.wifi.rtt.RangingRequest;
import android.net.wifi.rtt.RangingResult;
import android.net.wifi.rtt.RangingResultCallback;
import android.net.wifi.rtt.ResponderConfig;
import android.net.wifi.rtt.WifiRttManager;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Stand-in for the Wi-Fi RTT device (the 802.11mc FTM radio behind WifiRttManager), which
 * Robolectric, the app's host here, does not have. Registered in robolectric.properties.
 * It reports the RTT characteristics (key_one_sided_rtt) and answers each startRanging as the
 * device does: one result per responder of that request, in request order, namely the answer the
 * test or example gave for that MAC address, or a failed result when that AP gave none. While the
 * device is unavailable every request fails with STATUS_CODE_FAIL_RTT_NOT_AVAILABLE.
 */
@Implements(WifiRttManager.class)
public class ShadowWifiRttDevice {
    private static final Map<MacAddress, RangingResult> answers = new HashMap<>();
    private static boolean available = true;
    private static boolean oneSidedSupported = true;

    /** The answers the access points give, one per MAC address; each replaces an earlier one. */
    public static void setRangingResults(List<RangingResult> results) {
        for (RangingResult result : results) {
            answers.put(result.getMacAddress(), result);
        }
    }

    public static void setAvailable(boolean isAvailable) {
        available = isAvailable;
    }

    public static void setOneSidedSupported(boolean supported) {
        oneSidedSupported = supported;
    }

    @Resetter
    public static void reset() {
        answers.clear();
        available = true;
        oneSidedSupported = true;
    }

    @Implementation
    protected boolean isAvailable() {
        return available;
    }

    @Implementation
    protected Bundle getRttCharacteristics() {
        Bundle characteristics = new Bundle();
        characteristics.putBoolean("key_one_sided_rtt", oneSidedSupported);
        return characteristics;
    }

    @Implementation
    protected void startRanging(RangingRequest request, Executor executor,
            RangingResultCallback callback) {
        // Unlike Android, whose startRanging throws SecurityException without location permission,
        // no permission is checked here.
        if (!available) {
            executor.execute(() -> callback.onRangingFailure(
                    RangingResultCallback.STATUS_CODE_FAIL_RTT_NOT_AVAILABLE));
            return;
        }
        List<RangingResult> results = new ArrayList<>();
        for (ResponderConfig responder : request.getRttResponders()) {
            RangingResult answer = answers.get(responder.getMacAddress());
            results.add(answer != null ? answer : new RangingResult.Builder()
                    .setStatus(RangingResult.STATUS_FAIL)
                    .setMacAddress(responder.getMacAddress())
                    .build());
        }
        executor.execute(() -> callback.onRangingResults(results));
    }
}
