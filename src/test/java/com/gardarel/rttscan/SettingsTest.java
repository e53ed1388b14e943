/*
 * Drives the settings screen as the main screen opens it, through its menu and the intent that
 * starts, and checks that stored preferences are shown, that typed values are clamped once the
 * field loses focus, and that Save returns every value to the main screen and stores it.
 * openSettings keeps both the main activity and that intent, since handing the result back needs
 * them.
 */
package com.gardarel.rttscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The settings screen (job 6), opened from the main screen's menu. */
public class SettingsTest extends RttScanTestBase {
    WifiRttScanX main;
    Intent settingsIntent;

    SettingsActivity openSettings() {
        main = launch().get();
        clickMenu(main, R.id.menuSettings);
        // Kept for receiveResult, which matches the result to the request made with this very
        // intent.
        settingsIntent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
    }

    @Test
    public void showsTheVersionAndTheStoredValues() {
        // Written to the RttScan preferences with commit, which completes before openSettings
        // builds the screens that read them.
        app.getSharedPreferences("RttScan", 0).edit().putBoolean("LogToFile", false)
                .putBoolean("TwoSided", false).putFloat("TrueRangeStart", 2.5f)
                .putInt("TimerInterval", 30).putInt("RttBurstSize", 4).putInt("ThresholdDbm", -80)
                .putString("LogFilePrefix", "hall-").commit();
        SettingsActivity settings = openSettings();
        assertEquals("Version 23.08.18", text(settings, R.id.settings_version));
        assertFalse(((Switch) settings.findViewById(R.id.settings_log_to_file_switch)).isChecked());
        assertFalse(((Switch) settings.findViewById(R.id.settings_use_RTT_switch)).isChecked());
        assertTrue(((Switch) settings.findViewById(R.id.settings_use_timer_to_stop_switch)).isChecked());
        assertEquals("hall-", text(settings, R.id.settings_log_file_prefix_value));
        assertEquals("2.5", text(settings, R.id.settings_true_range_start_value));
        assertEquals("30", text(settings, R.id.settings_timer_interval_value));
        assertEquals("4", text(settings, R.id.ranging_burst_edit_value));
        assertEquals("-80", text(settings, R.id.ranging_filter_edit_value));
        assertEquals("Burst size (" + WifiRttScanX.nMinRttBurstSize + " - "
                + WifiRttScanX.nMaxRttBurstSize + ")", text(settings, R.id.ranging_burst_label));
    }

    @Test
    public void typedValuesAreClampedAndUnparsableTextFallsBack() {
        SettingsActivity settings = openSettings();
        // Limits the tests pin: true range start at most 200.0, increment at least -10.0, ranging
        // period at most 10000, burst size within WifiRttScanX's limits, threshold from -120 to
        // -10; unparsable text gives 0 for most fields, the default for burst size and -10 for the
        // threshold, as "-" shows.
        assertEquals("200.0", type(settings, R.id.settings_true_range_start_value, "250"));
        assertEquals("0.0", type(settings, R.id.settings_true_range_start_value, "far"));
        assertEquals("-10.0", type(settings, R.id.settings_true_range_increment_value, "-12"));
        assertEquals("10000", type(settings, R.id.settings_ranging_period_value, "20000"));
        assertEquals("0", type(settings, R.id.settings_timer_interval_value, "soon"));
        assertEquals(String.valueOf(WifiRttScanX.nMaxRttBurstSize),
                type(settings, R.id.ranging_burst_edit_value, "99"));
        assertEquals(String.valueOf(WifiRttScanX.nMinRttBurstSize),
                type(settings, R.id.ranging_burst_edit_value, "1"));
        assertEquals(String.valueOf(WifiRttScanX.nDefaultRttBurstSize),
                type(settings, R.id.ranging_burst_edit_value, "many"));
        assertEquals("-120", type(settings, R.id.ranging_filter_edit_value, "-200"));
        assertEquals("-10", type(settings, R.id.ranging_filter_edit_value, "-5"));
        assertEquals("-10", type(settings, R.id.ranging_filter_edit_value, "-"));
    }

    @Test
    public void saveReturnsEveryValueWhichTheMainScreenTakesAndKeeps() throws Exception {
        SettingsActivity settings = openSettings();
        // The click flips the RTT switch, which comes back below as bTwoSidedFlag false.
        settings.findViewById(R.id.settings_use_RTT_switch).performClick();
        type(settings, R.id.ranging_filter_edit_value, "-70");
        type(settings, R.id.settings_true_range_start_value, "1.5");
        type(settings, R.id.settings_log_file_prefix_value, "hall-");
        settings.findViewById(R.id.settings_save_settings_button).performClick();

        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        Intent result = shadowOf(settings).getResultIntent();
        // All 11 values travel as extras, changed or not.
        assertEquals(11, result.getExtras().size());
        assertEquals(-70, result.getIntExtra("ThresholdDbm", 0));
        assertEquals(1.5f, result.getFloatExtra("TrueRangeStart", 0), 0);
        assertEquals("hall-", result.getStringExtra("LogFilePrefix"));

        // Set opposite to what the result carries, so the checks after receiveResult prove the
        // main screen took its values from the intent.
        WifiRttScanX.bTwoSidedFlag = true;
        WifiRttScanX.mThresholdDbm = -120;
        shadowOf(main).receiveResult(settingsIntent, Activity.RESULT_OK, result);
        assertFalse(WifiRttScanX.bTwoSidedFlag);
        assertEquals(-70, WifiRttScanX.mThresholdDbm);

        // Reloads the statics' first values and builds a settings screen without an intent, so
        // what it shows must come from what Save stored.
        resetAppState();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(((Switch) settings.findViewById(R.id.settings_use_RTT_switch)).isChecked());
        assertEquals("-70", text(settings, R.id.ranging_filter_edit_value));
        assertEquals("1.5", text(settings, R.id.settings_true_range_start_value));
    }
}
