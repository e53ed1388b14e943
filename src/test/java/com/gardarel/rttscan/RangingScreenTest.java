/*
 * Tests the ranging screen opened by tapping an access point's row. openRanging scans one access
 * point with a queued answer and builds the screen from the row's intent. nextAnswer then queues
 * one more result and advances the looper so that exactly one more request is answered. shown()
 * reads the ten statistic fields joined by |, and the assertions trace how good, rejected and
 * failed results move the current values, window means, success ratio and counts.
 */
package com.gardarel.rttscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.MacAddress;
import android.net.wifi.rtt.RangingResult;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.gardarel.rttscan.stubs.ShadowWifiRttDevice;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.List;
import java.util.StringJoiner;

/** Ranging to one access point (job 7), opened by tapping its row. */
public class RangingScreenTest extends RttScanTestBase {
    static final String BSSID = "00:11:22:33:44:01";
    AccessPointRangingResultsActivity ranging;

    AccessPointRangingResultsActivity openRanging() {
        WifiRttScanX main = launch().get();
        ShadowWifiRttDevice.setRangingResults(List.of(answer(BSSID, 4200, 300, -50)));
        scan(main, accessPoint("office", BSSID, 5180, -50, true, HT, VHT));
        Intent intent = tapRow(main, 1);
        assertEquals(AccessPointRangingResultsActivity.class.getName(), intent.getComponent().getClassName());
        ranging = Robolectric.buildActivity(AccessPointRangingResultsActivity.class, intent).setup().get();
        idle();
        return ranging;
    }

    /** The device answers the next request with this result. */
    void nextAnswer(RangingResult result) {
        ShadowWifiRttDevice.setRangingResults(List.of(result));
        // 500 ms of looper time; the request count in shown() rises by one per call, so each call
        // yields one answered request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    String shown() {
        int[] ids = {R.id.range_value, R.id.range_mean_value, R.id.range_sd_value, R.id.range_sd_mean_value,
                R.id.rssi_value, R.id.rssi_mean_value, R.id.successes_in_burst_value,
                R.id.success_ratio_value, R.id.failure_value, R.id.number_of_requests_value};
        StringJoiner shown = new StringJoiner("|");
        for (int id : ids) {
            shown.add(text(ranging, id).trim());
        }
        return shown.toString();
    }

    @Test
    public void showsTheAccessPointAndEachResultUpdatesTheStatistics() {
        openRanging();
        assertEquals("\"office\"", text(ranging, R.id.ssid));
        assertEquals(BSSID, text(ranging, R.id.bssid));
        assertEquals("5180 (20 MHz)", text(ranging, R.id.frequency));
        assertEquals("11ac (VHT)", text(ranging, R.id.standard));
        // The first answer, 4200/300/-50, shows as 4.200, 0.300 and -50.00, with every mean equal
        // to it.
        assertEquals("4.200|4.200|0.300|0.300|-50.00|-50.00|7/8|100.0%|0|1", shown());

        nextAnswer(answer(BSSID, 5000, 500, -60));
        // After the second answer the means become (4.2+5.0)/2 = 4.6, (0.3+0.5)/2 = 0.4 and
        // (-50-60)/2 = -55.
        assertEquals("5.000|4.600|0.500|0.400|-60.00|-55.00|7/8|100.0%|0|2", shown());

        nextAnswer(answer(BSSID, 9000, 100, 0));
        // An RSSI of 0, a spread of 51.000 and a range of 3000.001 are each shown but counted as
        // failures and kept out of the means. Two good results out of 3, 4 and 5 requests give
        // 66.7%, 50.0% and 40.0%.
        assertEquals("9.000|4.600|0.100|0.400|0.00|-55.00|7/8|66.7%|1|3", shown());
        nextAnswer(answer(BSSID, 9000, 51000, -60));
        assertEquals("9.000|4.600|51.000|0.400|-60.00|-55.00|7/8|50.0%|2|4", shown());
        nextAnswer(answer(BSSID, 3000001, 100, -60));
        assertEquals("3000.001|4.600|0.100|0.400|-60.00|-55.00|7/8|40.0%|3|5", shown());

        nextAnswer(new RangingResult.Builder().setStatus(RangingResult.STATUS_FAIL)
                .setMacAddress(MacAddress.fromString(BSSID)).build());
        // A failed status blanks the current values, shows failed... and gives 2 good of 6
        // requests, or 33.3%.
        assertEquals("|4.600||0.400||-55.00|failed...|33.3%|4|6", shown());

        ranging.findViewById(R.id.reset_button).performClick();
        nextAnswer(answer(BSSID, 6000, 200, -40));
        // Reset starts the counts and means over, beginning with this answer.
        assertEquals("6.000|6.000|0.200|0.200|-40.00|-40.00|7/8|100.0%|0|1", shown());
    }

    @Test
    public void aSmallerWindowDropsTheOlderSamples() {
        openRanging();
        nextAnswer(answer(BSSID, 5000, 500, -60));
        nextAnswer(answer(BSSID, 6000, 600, -70));
        // A window of 1 keeps only the newest sample, so every mean equals the 8000/800/-80
        // answer, while the request count still counts all four requests.
        type(ranging, R.id.stats_window_size_edit_value, "1");
        nextAnswer(answer(BSSID, 8000, 800, -80));
        assertEquals("8.000|8.000|0.800|0.800|-80.00|-80.00|7/8|100.0%|0|4", shown());
    }

    @Test
    public void aRowTappedBeforeTheListIsLaidOutAgainOpensNothing() {
        WifiRttScanX main = launch().get();
        scan(main, accessPoint("office", BSSID, 5180, -50, true, HT));
        // 100 ms lets the list lay out, so that row 1's view holder exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View row = ((RecyclerView) main.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(1).itemView;
        main.findViewById(R.id.scan_wifi_button).performClick();
        // Scan rebuilds the list, so the captured row view is stale and its click must start
        // nothing.
        row.performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void windowSizeAndPeriodFieldsClamp() {
        openRanging();
        // The window size clamps to 1..1000 and the period to 100..10000; type returns the text
        // the field ends up holding.
        assertEquals("1000", type(ranging, R.id.stats_window_size_edit_value, "5000"));
        assertEquals("1", type(ranging, R.id.stats_window_size_edit_value, "0"));
        assertEquals("100", type(ranging, R.id.ranging_period_edit_value, "50"));
        assertEquals("10000", type(ranging, R.id.ranging_period_edit_value, "20000"));
    }
}
