/*
 * Runs repeated Wi-Fi RTT ranging against the single access point passed in the launching intent,
 * and shows each result next to a true distance that the user steps through by hand. The New
 * Session, Start, Stop and Close handlers drive a small state machine: New Session opens a CSV log
 * and resets the sums, and Start sets mRangingState and sends the first request. Each result
 * callback on the main thread updates the views, writes one row through writeData and queues the
 * next request on a Handler until Stop clears mRangingState. Settings come back from the settings
 * screen and are kept in SharedPreferences. An uncaught-exception handler writes a crash report.
 */
package com.gardarel.rttscan;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.MacAddress;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.rtt.RangingRequest;
import android.net.wifi.rtt.RangingResult;
import android.net.wifi.rtt.RangingResultCallback;
import android.net.wifi.rtt.WifiRttManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;

import static com.gardarel.rttscan.AccessPointRangingResultsActivity.addScanResultToRangeRequest;
import static com.gardarel.rttscan.AccessPointRangingResultsActivity.decodePreamble;
import static com.gardarel.rttscan.AccessPointRangingResultsActivity.getPreamble;
import static com.gardarel.rttscan.MyAdapter.extractWifiMode;
import static com.gardarel.rttscan.MyAdapter.wifiStandardToString;
import static com.gardarel.rttscan.WifiRttScanX.*;

/*
    Ranging continuously, logs true, estimate, st dev, and rssi
 */
public class LoggingActivity extends AppCompatActivity {
    private static final String TAG = "LoggingActivity";
    private static final boolean bShowFileLines = false;

    /**
     * Preferences named "RttScan", opened in onCreate before restoreState reads them; saveState
     * and restoreState use the same keys as the settings result extras.
     */
    private static SharedPreferences mPrefs = null;

    /**
     * Static so that the static WifiScanReceiver can query availability when the RTT state
     * broadcast arrives.
     */
    private static WifiRttManager mWifiRttManager = null;
    private static RttRangingResultCallback mRttRangingResultCallback = null;

    /**
     * Boot-relative time (elapsedRealtime) of the latest request; writeData turns it into
     * wall-clock time for rows of failed results.
     */
    public static long rangingStartTime;
    public static RangingRequest mRangingRequest;
    public static ScanResult mScanResult;
    private static WifiScanReceiver mWifiScanReceiver;

    /**
     * Set only by New Session, to the value of mLogToFile at that moment.
     */
    public static boolean mLoggingState = false;
    /**
     * True between Start and Stop; queueNextRangingRequest posts nothing once it is false, which
     * is how the repeat loop ends.
     */
    public static boolean mRangingState = false;
    /**
     * Set in onPause and cleared in onResume and onCreate; startRangingRequest checks it.
     */
    public static boolean mBackGroundFlag = false;
    /**
     * Refreshed in onResume and by the RTT state broadcast; startRangingRequest stops ranging when
     * it is false.
     */
    public static boolean bWifiRttStatus = false;
    /**
     * Counts each successful writeString call, including the header line, and is reset when
     * setupFile opens a new file.
     */
    public static int ranging_row_count = 0;
    /**
     * Sums of estimated and saved true ranges, in meters, over results counted as successes; the
     * mean offset shown is their difference divided by mNumberOfSuccessfulRangeRequests.
     */
    public static double mEstimateRangeSum = 0.0;
    public static double mTrueRangeSum = 0.0;
    /**
     * Counts every request sent this session, including ones whose startRanging call throws; it is
     * reset by New Session and not shown by this class.
     */
    public static int mNumberOfRangeRequests;
    public static int mNumberOfSuccessfulRangeRequests;

    /**
     * Set by setupFile for log files; Share refuses to run while it is still null.
     */
    private static File mRangingFile = null;
    private static String mRangingFileName = "";

    public static boolean mLogToFile = true;
    public static boolean mOnlyKeepLastFile = false;
    public static boolean mUseTimerToStop = true;
    public static String mLogFilePrefix = "rtt-log-";
    /**
     * Current true distance in meters, set to mTrueRangeStart by New Session and raised by
     * mTrueRangeIncrement on each Stop.
     */
    public static float mTrueRange;
    public static float mTrueRangeStart = 0.5f;
    /**
     * Copy of mTrueRange taken when a request is sent; the result handler and writeData use this
     * copy, not mTrueRange.
     */
    public static float mTrueRangeSaved;
    public static float mTrueRangeIncrement = 0.5f;
    /**
     * Delay in milliseconds between a result and the next request; a failed request waits four
     * times as long.
     */
    public static int mRangingPeriod = 100;
    /**
     * Ranging time in seconds before the stop timer fires, when mUseTimerToStop is set; 10 gives a
     * 10000 ms delay.
     */
    public static int mTimerInterval = 10;
    /**
     * Permission flags granted on fileUri when sharing, kept so onDestroy can revoke the same
     * flags.
     */
    public static int uriPermissions = 0;
    public static Uri fileUri = null;

    /**
     * Both handlers run on the main looper, so the ranging task and the stop timer run on the UI
     * thread together with the RTT callbacks.
     */
    public static Handler mRangeRequestDelayHandler;
    private final Runnable mRangingTask = this::startRangingRequest;
    public static Handler mStopRangingDelayHandler;
    private final Runnable mStopDelayTask = this::stopDelayTimer;

    /**
     * Same values as the ScanResult channelWidth codes 0 to 5, which decodeChannelWidth turns into
     * MHz.
     */
    public static final int CHANNEL_WIDTH_20MHZ = 0;
    public static final int CHANNEL_WIDTH_40MHZ = 1;
    public static final int CHANNEL_WIDTH_80MHZ = 2;
    public static final int CHANNEL_WIDTH_160MHZ = 3;
    public static final int CHANNEL_WIDTH_80MHZ_PLUS_MHZ = 4;
    public static final int CHANNEL_WIDTH_320MHZ = 5;

    /**
     * A result whose standard deviation exceeds this value is logged as bad and may stop ranging;
     * a value of zero or less turns the test off.
     */
    public double mTriggerStDev = 100.0; // meters

    /**
     * CSV header with 18 columns, in the order writeData appends fields; rows of successful
     * results may carry two more trailing fields.
     */
    public static String first_line_str = "Date,Time,Truth,Distance,St Dev,Successes,Attempts,RSSI(range),RTT(range),RSSI(scan),RTT(scan),Frequency,CenterFreq0,CenterFreq1,BW,Standard,BSSID,SSID";

    TextView mLoggingEstimateValue;
    TextView mLoggingTrueValue;
    TextView mLoggingStDevValue;
    TextView mLoggingRssiValue;
    TextView mLoggingOffsetValue;
    TextView mLoggingStateView;
    TextView mLogFileSavedView;
    TextView mSSIDView;
    TextView mBSSIDView;
    TextView mStandardView;
    TextView mFrequencyView;
    Button mNewSessionButtonView;
    Button mStartButtonView;
    Button mStopButtonView;
    Button mDeleteAllButtonView;
    Button mShareFileButtonView;
    Button mCloseFileButtonView;

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as the
     * Activity Result API requires; only RESULT_OK results reach onSettingsActivityResult.
     */
    ActivityResultLauncher<Intent> mStartSettingsForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                int resultCode = result.getResultCode();
                if (resultCode == RESULT_OK) {
                    Intent data = result.getData();
                    onSettingsActivityResult(resultCode, data);
                } else
                    Log.e(TAG, "result code " + resultCode);
            }
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DBG)
            Log.d(TAG, "onCreate() " + savedInstanceState + getString(R.string.create_attention));
        setContentView(R.layout.activity_logging);
        // restoreState must run before buildRangingRequest because the request reads bTwoSidedFlag
        // and nRttBurstSize.
        mPrefs = getSharedPreferences("RttScan", MODE_PRIVATE);
        restoreState();

        Intent intent = getIntent();
        // From Tiramisu on the typed getParcelableExtra overload is used, and older releases use
        // the untyped one.
        if (isAtLeastTiramisu()) {
            mScanResult = intent.getParcelableExtra(SCAN_RESULT_EXTRA, ScanResult.class);
        } else {
            mScanResult = intent.getParcelableExtra(SCAN_RESULT_EXTRA);
        }
        // Without a scan result there is no access point to range, so the activity ends here.
        if (mScanResult == null) {
            String str = "OnCreate - no scan results? - finish";
            Log.e(TAG, str);
            Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Created before the first request can be queued; onPause and the ranging callback remove
        // tasks from these handlers.
        mRangeRequestDelayHandler = new Handler(Looper.getMainLooper());
        mStopRangingDelayHandler = new Handler(Looper.getMainLooper());
        // May be null if the builder fails; startRangingRequest then logs and sends nothing.
        mRangingRequest = buildRangingRequest(mScanResult);

        initializeUiElements();

        String str = WifiRttScanX.getSSID(mScanResult);
        mSSIDView.setText(str);

        mBSSIDView.setText(mScanResult.BSSID);

        // The label lists the primary frequency and any non-zero center frequencies, then the
        // width; for example 5180, 5210, 0 and width code 2 give "5180 5210 (80 MHz)".
        int mFrequency = mScanResult.frequency;
        int mCenterFreq0 = mScanResult.centerFreq0;
        int mCenterFreq1 = mScanResult.centerFreq1;
        int mChannelWidth = mScanResult.channelWidth;
        str = String.valueOf(mFrequency);
        if (mCenterFreq0 != 0)
            str += " " + mCenterFreq0;
        if (mCenterFreq1 != 0)
            str += " " + mCenterFreq1;
        str += " (" + decodeChannelWidth(mChannelWidth) + " MHz)";
        mFrequencyView.setText(str);

        int standard = mScanResult.getWifiStandard();
        int preamble = getPreamble(mScanResult);
        str = wifiStandardToString(standard) + " (" + decodePreamble(preamble) + ")";
        mStandardView.setText(str);

        // The app directory is made once per process and later subdirectories are made under it by
        // makeSubDir.
        if (fAppDir == null )
            fAppDir = makeAppDir();

        mWifiRttManager = (WifiRttManager) getSystemService(Context.WIFI_RTT_RANGING_SERVICE);
        if (mWifiRttManager == null) {
            Log.e(TAG, "No Wifi RTT Manager?");
            finish();
            return;
        }

        if (!mWifiRttManager.isAvailable()) {
            Log.e(TAG, "Wifi Rtt Manager not available?");
            finish();
        }

        // One callback and one receiver per activity instance; the callback updates this
        // instance's views.
        mRttRangingResultCallback = new RttRangingResultCallback();
        mWifiScanReceiver = new WifiScanReceiver();
        mBackGroundFlag = false;

        // The previous default handler is kept so the crash handler can pass the exception on and
        // onDestroy can put it back.
        mPreviousUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(mUncaughtExceptionHandler);
        if (DBG)
            Log.v(TAG, "Set up uncaught exception handler");
    }

    /**
     * Builds a request holding the one scan result, applying the two-sided setting and the
     * configured burst size. On releases from Snow Cone, an out-of-range burst size makes
     * setRttBurstSize throw IllegalArgumentException, and the builder is retried with
     * nDefaultRttBurstSize. Any exception from build() makes the method return null. Afterwards
     * the burst size stored in the built request is compared with nRttBurstSize, and a difference
     * is only logged.
     */
    RangingRequest buildRangingRequest(ScanResult sr) {
        RangingRequest r = null ;
        // Called with bTwoSidedFlag before the scan result is added to the builder.
        set80211mcBit(sr, bTwoSidedFlag);

        RangingRequest.Builder mRangingRequestBuilder = new RangingRequest.Builder();
        addScanResultToRangeRequest(mRangingRequestBuilder, sr, bTwoSidedFlag);

        if (isAtLeastSnowCone()) {
            try {
                if (DBG)
                    Log.w(TAG, "Setting burst size to " + nRttBurstSize);
                mRangingRequestBuilder.setRttBurstSize(nRttBurstSize);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Resetting burst size to " + nDefaultRttBurstSize);
                mRangingRequestBuilder.setRttBurstSize(nDefaultRttBurstSize);
            }
        }

        try {
            r = mRangingRequestBuilder.build();
        } catch (Exception ex) {
            Log.e(TAG, "buildingRangingRequest - " + ex);
        }
        if (r == null)
            return null;

        if (isAtLeastSnowCone()) {
            int xRttBurstSize = r.getRttBurstSize();
            if (xRttBurstSize != nRttBurstSize) {
                Log.e(TAG, "Burst size set to " + xRttBurstSize + " not " + nRttBurstSize);
            }
        }

        if (DBG)
            Log.w(TAG, "buildRangingRequest - RangingRequest " + r);
        return r;
    }

    /**
     * A highlighted button gets a blue tint with white text and any other gets gray with light
     * gray text; only the colors change, and the button stays clickable.
     */
    private void highlightButton(final Button mButtonView, final boolean highlight) {
        if (highlight) {
            final int appBlue = 0xff1a73e8;
            mButtonView.setBackgroundTintList(ColorStateList.valueOf(appBlue));
            mButtonView.setTextColor(Color.WHITE);
        } else {
            mButtonView.setBackgroundTintList(ColorStateList.valueOf(Color.GRAY));
            mButtonView.setTextColor(Color.LTGRAY);

        }
    }

    /**
     * Marks the next expected action: 0 for New Session, 1 for Start, 2 for Stop; any other value
     * leaves all three unhighlighted. The Close button is set only in these three cases, and the
     * Share button is not touched.
     */
    private void highlightButtons(final int selection) {
        highlightButton(mNewSessionButtonView, false);
        highlightButton(mStartButtonView, false);
        highlightButton(mStopButtonView, false);
        switch (selection) {
            case 0:
                highlightButton(mNewSessionButtonView, true);
                highlightButton(mCloseFileButtonView, true); // Allow Close *before* New Session
                break;
            case 1:
                highlightButton(mStartButtonView, true);
                highlightButton(mCloseFileButtonView, true); // Allow Close *before* Start
                break;
            case 2:
                highlightButton(mStopButtonView, true);
                /// Don't allow Close while still ranging
                highlightButton(mCloseFileButtonView, false);
                break;
            default:
                break;
        }
    }

    /**
     * Button labels show the keyboard shortcuts that onKeyDown handles: 'i' for New Session, 's'
     * for Start and 'r' for Stop.
     */
    public void initializeUiElements() {
        mSSIDView = findViewById(R.id.logging_ssid);
        mBSSIDView = findViewById(R.id.logging_bssid);
        mFrequencyView = findViewById(R.id.logging_frequency);
        mStandardView = findViewById(R.id.logging_standard);
        mLoggingEstimateValue = findViewById(R.id.logging_estimate_value);
        mLoggingTrueValue = findViewById(R.id.logging_true_value);
        mLoggingStDevValue = findViewById(R.id.logging_stdev_value);
        mLoggingRssiValue = findViewById(R.id.logging_rssi_value);
        mLoggingOffsetValue = findViewById(R.id.logging_offset_value);
        mLoggingStateView = findViewById(R.id.logging_state_value);
        mNewSessionButtonView = findViewById(R.id.logging_new_session_button);
        mNewSessionButtonView.setText(String.format("%s\n'i'", getString(R.string.logging_new_session)));
        mStartButtonView = findViewById(R.id.logging_start_button);
        mStartButtonView.setText(String.format("%s\n's'", getString(R.string.logging_start)));
        mStopButtonView = findViewById(R.id.logging_stop_button);
        mStopButtonView.setText(String.format("%s\n'r'", getString(R.string.logging_stop)));
        mDeleteAllButtonView = findViewById(R.id.logging_delete_all_button);
        mShareFileButtonView = findViewById(R.id.logging_share_button);
        mCloseFileButtonView = findViewById(R.id.logging_close_file_button);
        mLogFileSavedView = findViewById(R.id.logging_logfile_saved_value);
        highlightButtons(0);
        highlightButton(mCloseFileButtonView, false);
        highlightButton(mShareFileButtonView, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Menu creation and preparation are handed to mainActivity so this screen shows the same
        // menu.
        return mainActivity.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        return mainActivity.onPrepareOptionsMenu(menu);
    }

    /**
     * Ranging is stopped and the log closed before settings open, because new settings can change
     * the request and file options.
     */
    public void onMenuSettings(MenuItem m){
        onStopButtonClick(null);
        onCloseFileButtonClick(null);
        highlightButtons(0);
        if (DBG)
            Log.w(TAG, "onMenuSettings() - starting SettingsActivity intent");
        startSettingsActivity();
    }

    public void startSettingsActivity() {
        Intent i = new Intent().setClass(this, SettingsActivity.class);
        mStartSettingsForResult.launch(i);
    }

    /**
     * Copies each returned setting, using the current value when an extra is missing, then stores
     * them with saveState.
     */
    public void onSettingsActivityResult(int resultCode, Intent d) {
        if (DBG)
            Log.w(TAG, "onSettingsActivityResult (result code " + resultCode + ")");
        if (d != null) {
            mLogToFile = d.getBooleanExtra("LogToFile", mLogToFile);
            mOnlyKeepLastFile = d.getBooleanExtra("OnlyKeepLastFile", mOnlyKeepLastFile);
            mLogFilePrefix = d.getStringExtra("LogFilePrefix");
            mTrueRangeStart = d.getFloatExtra("TrueRangeStart", mTrueRangeStart);
            mTrueRangeIncrement = d.getFloatExtra("TrueRangeIncrement", mTrueRangeIncrement);
            mRangingPeriod = d.getIntExtra("RangingPeriod", mRangingPeriod);
            mUseTimerToStop = d.getBooleanExtra("UseTimerToStop", mUseTimerToStop);
            mTimerInterval = d.getIntExtra("TimerInterval", mTimerInterval);
            bTwoSidedFlag = d.getBooleanExtra("TwoSided", bTwoSidedFlag);
            nRttBurstSize = d.getIntExtra("RttBurstSize", nRttBurstSize);
            mThresholdDbm = d.getIntExtra("ThresholdDbm", mThresholdDbm);

            if (DBG)
                Log.i(TAG, stateSummary());
            if (!mLogToFile)
                mLogFileSavedView.setText("");
            saveState();
        } else {
            if (DBG)
                Log.w(TAG, "onActivityResult - result is null");
        }
        // Rebuilt even when no data came back, so the request always matches the current two-sided
        // and burst-size settings.
        mRangingRequest = buildRangingRequest(mScanResult); // mTwoSidedFlag and mThresholdDbm may have changed
    }

    @Override
    public void onResume() {
        mBackGroundFlag = false;
        super.onResume();
        if (DBG)
            Log.d(TAG, "onResume()");
        restoreState();
        bWifiRttStatus = mWifiRttManager.isAvailable();
        registerReceiver(
                mWifiScanReceiver,
                new IntentFilter(WifiRttManager.ACTION_WIFI_RTT_STATE_CHANGED));
    }

    @Override
    public void onPause() {
        mBackGroundFlag = true;
        super.onPause();
        if (DBG)
            Log.d(TAG, "onPause()");
        saveState();
        unregisterReceiver(mWifiScanReceiver);
        // onStopButtonClick and onCloseFileButtonClick each raise mTrueRange by one increment,
        // because close calls stop again.
        onStopButtonClick(null);
        onCloseFileButtonClick(null);
        highlightButtons(0);
        if (!isAtLeastQuinceTart() || mRangeRequestDelayHandler.hasCallbacks(mRangingTask)) {
            mRangeRequestDelayHandler.removeCallbacks(mRangingTask);
            if (DBG)
                Log.i(TAG, "onPause: Removed rangingTask callbacks");
        }
        if (!isAtLeastQuinceTart() || mStopRangingDelayHandler.hasCallbacks(mStopDelayTask)) {
            mStopRangingDelayHandler.removeCallbacks(mStopDelayTask);
            if (DBG)
                Log.i(TAG, "onPause: Removed stopDelayTask callbacks");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Thread.getDefaultUncaughtExceptionHandler() == mUncaughtExceptionHandler)
            Thread.setDefaultUncaughtExceptionHandler(mPreviousUncaughtExceptionHandler);
        // Revokes the read permission granted when a log file was last shared.
        if (fileUri != null) {
            if (DBG)
                Log.w(TAG, "Revoke URI permissions");
            revokeUriPermission(fileUri, LoggingActivity.uriPermissions);
            fileUri = null;
        }
    }

    /**
     * Receives ranging outcomes on the main executor and keeps the ranging loop going by queueing
     * the next request after each outcome.
     */
    private class RttRangingResultCallback extends RangingResultCallback {

        /**
         * Removes any queued ranging task first, so at most one is pending, then posts a new one
         * only while mRangingState is true.
         */
        private void queueNextRangingRequest(long period) {
            if (!isAtLeastQuinceTart() || mRangeRequestDelayHandler.hasCallbacks(LoggingActivity.this.mRangingTask)) {
                mRangeRequestDelayHandler.removeCallbacks(LoggingActivity.this.mRangingTask);
                if (DBG)
                    Log.w(TAG, "queueNextRangingRequest: removed rangingTask callbacks");
            }
            if (!mRangingState) {
                if (DBG)
                    Log.w(TAG, "queueNextRangingRequest ignored - not ranging anymore");
                return;
            }
            mRangeRequestDelayHandler.postDelayed(LoggingActivity.this.mRangingTask, period);
        }

        @Override
        public void onRangingFailure(int code) {
            if (DBG)
                Log.w(TAG, "onRangingFailure() code: " + code + " mRangingState " + mRangingState);
            queueNextRangingRequest(mRangingPeriod * 4L);
        }

        @Override
        public void onRangingResults(@NonNull List<RangingResult> results) {
            // The request holds one access point, so any other count is treated as a bad reply: it
            // is skipped and the loop goes on.
            if (results.size() != 1) {
                Log.e(TAG, "Expecting *one* RangingResult, not " + results.size());
                queueNextRangingRequest(mRangingPeriod);
                return;
            }
            boolean bStopFlag = false;
            RangingResult result = results.get(0);
            MacAddress mBSSID = result.getMacAddress();
            String mMacRanging = null;
            if (mBSSID != null)
                mMacRanging = mBSSID.toString();
            String mMacScan = mScanResult.BSSID;

            // A result whose MAC does not match the scanned BSSID is not shown or logged; a null
            // MAC also counts as a mismatch.
            if (!(mMacScan.equals(mMacRanging))) {
                Log.e(TAG, "onRangingResults - Mismatching MAC addresses: " + mMacScan + " " + mMacRanging);
                Toast.makeText(getApplicationContext(), R.string.mac_mismatch_message_activity_access_point_ranging_results, Toast.LENGTH_LONG).show();
                queueNextRangingRequest(mRangingPeriod);
                return;
            }

            int status = result.getStatus();
            // Only results with STATUS_SUCCESS update the numbers; other statuses show the failed
            // text, and writeData still writes a row for them.
            if (status == RangingResult.STATUS_SUCCESS) {
                int mRssi = result.getRssi();
                int mRange = result.getDistanceMm();
                int mStDev = result.getDistanceStdDevMm();
                // An RSSI of zero or more is taken as an error: it is logged, and shown as a toast
                // when bToastZeroRssi is set.
                if (mRssi >= 0) {
                    String str1 = "ERROR: " + mMacRanging;
                    String str2 = "RSSI " + mRssi + " range " + mRange + " st dev " + mStDev;
                    Log.e(TAG, "ERROR: " + result);
                    if (bToastZeroRssi)
                        Toast.makeText(getApplicationContext(), str1 + "\n" + str2, Toast.LENGTH_LONG).show();
                }
                // Converts millimeters to meters; for example 2345 mm becomes 2.345 m.
                float mEstimateRange = mRange * 0.001f;
                float mEstimateStDev = mStDev * 0.001f;
                // Only results with a negative RSSI count toward the success count and the two
                // sums used for the offset.
                if (mRssi < 0) {
                    mNumberOfSuccessfulRangeRequests++;
                    mTrueRangeSum += mTrueRangeSaved;
                    mEstimateRangeSum += mEstimateRange;
                }
                mLoggingEstimateValue.setText(String.format("%7.3f", mEstimateRange));
                mLoggingStDevValue.setText(String.format("%7.3f", mEstimateStDev));
                mLoggingRssiValue.setText(String.format("%s", mRssi));
                mLoggingTrueValue.setText(String.format("%s", mTrueRange));
                // Mean offset of estimate minus truth; for example a truth of 1.0 m and estimates
                // of 1.2 m and 1.4 m give (2.6 − 2.0) / 2 = 0.300.
                if (mNumberOfSuccessfulRangeRequests > 0)
                    mLoggingOffsetValue.setText(String.format("%7.3f", (mEstimateRangeSum - mTrueRangeSum) / mNumberOfSuccessfulRangeRequests));

                // The stop flag is set only when bStopLargeStdev is also true; otherwise the bad
                // result is only logged.
                if (mTriggerStDev > 0.0 && mEstimateStDev > mTriggerStDev) {
                    if (bStopLargeStdev)
                        bStopFlag = true;
                    Log.e(TAG, "BAD stdev in " + result);
                }
            } else {
                if (DBG)
                    Log.w(TAG, "onRangingResult - " + mMacRanging + " status: \"" + decodeStatus(status) + "\"");
                if (DBG)
                    Log.w(TAG, "onRangingResult - " + result);
                mLoggingEstimateValue.setText(getString(R.string.logging_failed));
                mLoggingStDevValue.setText(getString(R.string.logging_failed));
                mLoggingRssiValue.setText(getString(R.string.logging_failed));
            }

            // When a write fails the stream is dropped, so later results are shown but not
            // written.
            if ((dataRangingOut != null) && !writeData(dataRangingOut, mScanResult, result))
                dataRangingOut = null;

            // A stop from a large standard deviation goes through onStopButtonClick, so the true
            // range advances just as for a manual stop.
            if (bStopFlag)
                onStopButtonClick(null);
            else
                queueNextRangingRequest(mRangingPeriod);
        }
    }

    /**
     * Sends one asynchronous ranging request, whose outcome arrives in RttRangingResultCallback,
     * which queues the next call to this method.
     */
    public void startRangingRequest() {
        if (mRangingRequest == null) {
            Log.e(TAG, "startRangingRequest - mRangingRequest is null");
            return;
        }

        // Ranging needs fine location permission; without it the activity ends instead of ranging.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            String str = "startRangingRequest - Do not have ACCESS_FINE_LOCATION permission - finish";
            Log.e(TAG, str);
            Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // In the background ranging is stopped through onStopButtonClick, which clears
        // mRangingState so no further request is queued.
        if (mBackGroundFlag) {
            String str = "startRangingRequest - cannot start ranging in background";
            Log.e(TAG, str);
            Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG).show();
            onStopButtonClick(null);
        }

        if (!bWifiRttStatus) {
            String str = "startRangingRequest - Wifi Rtt not available";
            Log.e(TAG, str);
            Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG).show();
            onStopButtonClick(null);
            return;
        }

        /// WARNING: This is saved to file before the reported range is received
        mTrueRangeSaved = mTrueRange;
        // Counted before startRanging, so a request whose call throws is still counted.
        mNumberOfRangeRequests++;
        // a failed result is written with this request's start time
        rangingStartTime = SystemClock.elapsedRealtime();
        try {
            // The application's main executor delivers the callbacks on the UI thread, so they can
            // update views directly.
            Executor mRangingExecutor = getApplication().getMainExecutor();
            mWifiRttManager.startRanging(mRangingRequest, mRangingExecutor, mRttRangingResultCallback);
        } catch (Exception ex) {
            Log.e(TAG, "startRangingRequest - startRanging exception " + ex);
        }
    }

    /**
     * Only removes a queued task; a request already sent still delivers its result, and
     * queueNextRangingRequest then posts nothing because mRangingState is false.
     */
    public void stopRangingRequest() {
        if (!isAtLeastQuinceTart() || mRangeRequestDelayHandler.hasCallbacks(mRangingTask)) {
            mRangeRequestDelayHandler.removeCallbacks(mRangingTask);
            if (DBG)
                Log.i(TAG, "stopRangingRequest: Removed rangingTask callbacks " + mRangingState);
        }
    }

    /**
     * Stops ranging and closes any open log first, so a session always starts with a new file and
     * zeroed sums.
     */
    public void onNewSessionButtonClick(View v) {
        if (mRangingState) {
            Log.e(TAG, "onNewSessionButtonClick: need to stop ranging first");
            onStopButtonClick(null);
        }
        if (dataRangingOut != null) {
            Log.e(TAG, "onNewSessionButtonClick: need to close file first");
            onCloseFileButtonClick(null);
        }
        mLogFileSavedView.setText("");
        if (mLogToFile) {
            // When only the last file is kept, everything in both the scans and log directories is
            // deleted before the new file is created.
            if (mOnlyKeepLastFile) {
                deleteFiles(fScansDir, null);
                deleteFiles(fRangingDir, null);
            }
            // setupFile returns null on failure, so dataRangingOut can be null here even when
            // logging is on.
            dataRangingOut = setupFile(sLogfiles, mLogFilePrefix);
        }
        // Start and increment are set in Settings and are the same to every session
        mTrueRange = mTrueRangeStart;
        mTrueRangeSum = 0.0;
        mEstimateRangeSum = 0.0;
        mNumberOfRangeRequests = 0;
        mNumberOfSuccessfulRangeRequests = 0;
        mLoggingState = mLogToFile;
        // mRangingFileName still holds the previous file's path when logging is off or setupFile
        // failed before creating the file.
        if (mRangingFileName != null)
            mLogFileSavedView.setText(mRangingFileName);
        mLoggingEstimateValue.setText(getString(R.string.logging_NA));
        mLoggingStDevValue.setText(getString(R.string.logging_NA));
        mLoggingRssiValue.setText(getString(R.string.logging_NA));
        mLoggingOffsetValue.setText(getString(R.string.logging_NA));
        mLoggingTrueValue.setText(String.format("%s", mTrueRange));
        highlightButtons(1);
    }

    /**
     * A second Start while ranging is ignored, so requests do not run twice in parallel.
     */
    public void onStartButtonClick(View v) {
        if (mRangingState) {
            Log.e(TAG, "onStartButtonClick: already started");
            return;
        }
        if (DBG)
            Log.w(TAG, "onStartButtonClick");
        // Must be set before startRangingRequest, or the first result would not queue a follow-up.
        mRangingState = true;
        startRangingRequest();

        // Any earlier stop timer is removed before a new one is posted, so the interval counts
        // from this Start.
        if (mUseTimerToStop) {
            if (!isAtLeastQuinceTart() || mStopRangingDelayHandler.hasCallbacks(mStopDelayTask))
                mStopRangingDelayHandler.removeCallbacks(mStopDelayTask);
            mStopRangingDelayHandler.postDelayed(mStopDelayTask, mTimerInterval * 1000L);
        }
        // Shows logging only when a log file is open; ranging still runs without one.
        if (mLogToFile && dataRangingOut != null)
            mLoggingStateView.setText(getString(R.string.logging_logging));
        else
            mLoggingStateView.setText(getString(R.string.logging_not_logging));
        highlightButtons(2);
        highlightButton(mCloseFileButtonView, false);
        highlightButton(mShareFileButtonView, false);
    }

    /**
     * Always clears mRangingState and advances the true range, even when ranging was already
     * stopped.
     */
    public void onStopButtonClick(View v) {
        if (!mRangingState) {
            if (DBG)
                Log.w(TAG, "LoggingActivity - onStopButtonClick: already stopped?");
        } else if (DBG)
            Log.w(TAG, "LoggingActivity - onStopButtonClick");
        mRangingState = false;
        stopRangingRequest();
        // With a start of 0.5 and an increment of 0.5, the truth reads 0.5 for the first run, 1.0
        // after the first Stop, 1.5 after the second, and so on.
        mTrueRange += mTrueRangeIncrement;
        mLoggingTrueValue.setText(String.format("%s", mTrueRange));
        mLoggingStateView.setText(getString(R.string.logging_not_logging));
        highlightButtons(1);
        highlightButton(mCloseFileButtonView, true);
    }

    /**
     * Makes the log and scan directories if needed, then asks for confirmation before deleting.
     */
    public void onDeleteAllButtonClick(View v) {
        if (fRangingDir == null)
            fRangingDir = makeSubDir(sLogfiles);
        if (fScansDir == null)
            fScansDir = makeSubDir(sScanfiles);
        if (DBG)
            Log.w(TAG, "onDeleteAllButtonClick " + fRangingDir);
        if (DBG)
            Log.w(TAG, "onDeleteAllButtonClick " + fScansDir);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirm Deletion of Scan & Log Files");
        builder.setMessage("Are you sure?");

        // The current log and scan file names are passed as names to keep; every other file in
        // each directory is deleted.
        builder.setPositiveButton("YES", (dialog, which) -> {
            dialog.dismiss();
            Log.e(TAG, "WARNING: will delete files");
            deleteFiles(fRangingDir, outRangingFilename);
            deleteFiles(fScansDir, outScansFilename);
            mLogFileSavedView.setText("");
            highlightButtons(0);
        });

        builder.setNegativeButton("NO", (dialog, which) -> {
            dialog.dismiss();
            if (DBG)
                Log.e(TAG, "Did not delete any files");
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shares the latest log file through a FileProvider content URI with read permission, so the
     * receiving app does not need storage access.
     */
    public void onShareFileButtonClick(View v) {
        if (DBG)
            Log.w(TAG, "onShareFile");
        if (mRangingFile == null) {
            String str = "Null file name";
            Log.e(TAG, str);
            Toast.makeText(this, str, Toast.LENGTH_LONG).show();
            return;
        }
        // Closes an open log first so the shared file is complete.
        if (dataRangingOut != null) {
            onCloseFileButtonClick(null);
        }
        // The path is built again from the external files directory, the log subdirectory and
        // outRangingFilename, and must point to the same file setupFile created.
        final File mExternalStorage = new File(getExternalFilesDir(null), sLogfiles);
        File requestFile = new File(mExternalStorage, outRangingFilename);
        String authority = "com.gardarel.rttscan.provider";
        if (DBG)
            Log.w(TAG, "requestFile " + requestFile);
        if (DBG)
            Log.w(TAG, "authority " + authority);

        try {
            // FileProvider throws IllegalArgumentException when the file lies outside the paths
            // configured for this authority; the share is then dropped.
            fileUri = FileProvider.getUriForFile(this, authority, requestFile);
            if (DBG)
                Log.w(TAG, "fileUri " + fileUri);
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, "The selected file can't be shared: " + requestFile);
            Log.e(TAG, "IllegalArgumentException " + ex);
            return;
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        if (fileUri != null) {
            // The grant flag is also stored so onDestroy can revoke it.
            uriPermissions = Intent.FLAG_GRANT_READ_URI_PERMISSION;
            sendIntent.addFlags(uriPermissions);
            String mime_type = getContentResolver().getType(fileUri);
            if (DBG)
                Log.w(TAG, "mime_type " + mime_type);
            sendIntent.setType(mime_type);
            sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, outRangingFilename);
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Sharing File from " + getString(R.string.app_dir_name));
            if (DBG)
                Log.w(TAG, "starting ACTION_SEND "  + sendIntent);
            // The MIME type comes from the provider's content resolver for this URI.
            startActivity(sendIntent);
        } else {
            sendIntent.setDataAndType(null, "");
        }
    }

    /**
     * Closing stops ranging first, then appends the build information to the log before closing
     * the stream.
     */
    public void onCloseFileButtonClick(View v) {
        if (DBG)
            Log.w(TAG, "onCloseFileButton");
        onStopButtonClick(null);
        // When no file is open writeString returns false after logging the text, so this step is
        // then a no-op apart from the log.
        writeString(dataRangingOut, buildInfo());
        closeFile(sLogfiles, dataRangingOut);
        dataRangingOut = null;
        highlightButtons(0);
        highlightButton(mCloseFileButtonView, false);
        highlightButton(mShareFileButtonView, true);
    }

    /**
     * Writes the build information and closes the log like Close, then ends the activity; ranging
     * is stopped later by onPause.
     */
    public void onExitButtonClick(View v) {
        if (DBG)
            Log.w(TAG, "onExitButton - finish");
        writeString(dataRangingOut, buildInfo());
        closeFile(sLogfiles, dataRangingOut);
        dataRangingOut = null;
        highlightButtons(0);
        mLogFileSavedView.setText("");
        finish();
    }

    /**
     * One-line dump of the persisted settings, used only in debug logs.
     */
    private static String stateSummary() {
        return "LogToFile: " + mLogToFile +
                " OnlyKeepLastFile: " + mOnlyKeepLastFile +
                " LogFilePrefix: \"" + mLogFilePrefix + "\"" +
                " TrueRangeStart: " + mTrueRangeStart +
                " TrueRangeIncrement: " + mTrueRangeIncrement +
                " RangingPeriod: " + mRangingPeriod +
                " UseTimerToStop: " + mUseTimerToStop +
                " TimerInterval: " + mTimerInterval +
                " TwoSided: " + bTwoSidedFlag +
                " RttBurstSize: " + nRttBurstSize +
                " ThresholdDbm: " + mThresholdDbm;
    }

    /**
     * commit() writes synchronously and reports failure, which is logged.
     */
    private static void saveState() {
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putBoolean("LogToFile", mLogToFile);
        ed.putBoolean("OnlyKeepLastFile", mOnlyKeepLastFile);
        ed.putString("LogFilePrefix", mLogFilePrefix);
        ed.putFloat("TrueRangeStart", mTrueRangeStart);
        ed.putFloat("TrueRangeIncrement", mTrueRangeIncrement);
        ed.putInt("RangingPeriod", mRangingPeriod);
        ed.putBoolean("UseTimerToStop", mUseTimerToStop);
        ed.putInt("TimerInterval", mTimerInterval);
        ed.putBoolean("TwoSided", bTwoSidedFlag);
        ed.putInt("RttBurstSize", nRttBurstSize);
        ed.putInt("ThresholdDbm", mThresholdDbm);
        if (!ed.commit())
            Log.e(TAG, "Failed to write preferences to persistent storage");
        if (DBG)
            Log.d(TAG, "saveState: " + stateSummary());
    }

    /**
     * Each read uses the current field value as its default, so a missing key keeps the built-in
     * value. A key stored with another type throws, which is caught and logged; the settings read
     * before it keep their new values.
     */
    private static void restoreState() {
        try {
            mLogToFile = mPrefs.getBoolean("LogToFile", mLogToFile);
            mOnlyKeepLastFile = mPrefs.getBoolean("OnlyKeepLastFile", mOnlyKeepLastFile);
            mLogFilePrefix = mPrefs.getString("LogFilePrefix", mLogFilePrefix);
            mTrueRangeStart = mPrefs.getFloat("TrueRangeStart", mTrueRangeStart);
            mTrueRangeIncrement = mPrefs.getFloat("TrueRangeIncrement", mTrueRangeIncrement);
            mRangingPeriod = mPrefs.getInt("RangingPeriod", mRangingPeriod);
            mUseTimerToStop = mPrefs.getBoolean("UseTimerToStop", mUseTimerToStop);
            mTimerInterval = mPrefs.getInt("TimerInterval", mTimerInterval);
            bTwoSidedFlag = mPrefs.getBoolean("TwoSided", bTwoSidedFlag);
            nRttBurstSize = mPrefs.getInt("RttBurstSize", nRttBurstSize);
            mThresholdDbm = mPrefs.getInt("ThresholdDbm", mThresholdDbm);
            if (DBG)
                Log.d(TAG, "restoreState: " + stateSummary());
        } catch (Exception ex) {
            Log.e(TAG, "RestoreState Exception " + ex);
        }
    }

    /**
     * Only logs the candidate storage paths when debugging.
     */
    void showFileOptions() {
        if (DBG)
            Log.w(TAG, "showFileOptions - getFilesDir() " + getFilesDir());
        if (DBG)
            Log.w(TAG, "showFileOptions - getExternalFilesDir(null) " + getExternalFilesDir(null));
        //noinspection deprecation
        if (DBG)
            Log.w(TAG, "showFileOptions - getExternalStorageDirectory() " + Environment.getExternalStorageDirectory());
    }

    /**
     * Sets fExternalStorage once per process and stores its absolute path in dirName, which
     * makeSubDir uses. Returns null when no external files directory exists or the path is not a
     * directory; a failed mkdirs is reported but the directory test still decides the result.
     */
    public File makeAppDir() {
        if (fExternalStorage == null) {
            showFileOptions();
            if (bIsolatedStorageFlag)
                fExternalStorage = getExternalFilesDir(null);
            else {
                fExternalStorage = getExternalFilesDir(null);
            }
        }
        if (fExternalStorage == null) {
            Log.e(TAG, "makeAppDir - failed to get external storage directory");
            return null;
        } else {
            if (DBG)
                Log.v(TAG, "makeAppDir - externalstorage " + fExternalStorage);
        }

        dirName = fExternalStorage.getAbsolutePath();
        if (DBG)
            Log.v(TAG, "makeAppDir - dirName " + dirName);

        File fDir = new File(dirName);
        if (!fDir.exists()) {
            if (fDir.mkdirs()) {
                if (DBG)
                    Log.i(TAG, "makeAppDir - made new directory " + dirName);
            } else {
                final String str = "makeAppDir - failed to make directory " + dirName;
                Log.e(TAG, str);
                Toast.makeText(this, str, Toast.LENGTH_LONG).show();
            }
        } else {
            if (DBG)
                Log.v(TAG, "makeAppDir - OK, directory " + dirName + " exists");
        }
        if (!fDir.isDirectory()) {
            final String str = dirName + " makeAppDir - " + dirName + " is not a directory?";
            Log.e(TAG, str);
            Toast.makeText(this, str, Toast.LENGTH_LONG).show();
            return null;
        }
        return fDir;
    }

    /**
     * Depends on makeAppDir having set fAppDir and dirName; returns null before then or when the
     * path is not a directory.
     */
    static File makeSubDir(String subdir) {
        if (fAppDir == null)
            return null;
        String subName = dirName + File.separator + subdir;
        File fSubDir = new File(subName);
        if (!fSubDir.exists()) {
            if (fSubDir.mkdirs()) {
                if (DBG)
                    Log.i(TAG, "makeSubDir - made new sub directory " + subName);
            } else {
                Log.e(TAG, "makeSubDir - failed to make sub directory " + subName);
            }
        }
        if (!fSubDir.isDirectory()) {
            Log.e(TAG, "makeSubDir " + subName + " is not a directory");
            return null;
        }
        return fSubDir;
    }

    /**
     * Opens a new timestamped CSV in the log or scan subdirectory, making the subdirectory on
     * demand, and records the file name in the matching static field. Any other subdirectory name,
     * a missing directory or an open failure returns null.
     */
    static FileOutputStream setupFile(String subdir, String sFilename) {
        FileOutputStream dataOut;
        long mTime = System.currentTimeMillis();
        if (subdir.equals(sLogfiles)) {
            // The name is the prefix, the compact time string and ".csv".
            outRangingFilename = sFilename + makeStringFromTimeCompact(mTime) + ".csv";
            if (DBG)
                Log.i(TAG, "setupFile - Will write to " + outRangingFilename);
            if (fRangingDir == null)
                fRangingDir = makeSubDir(sLogfiles);
            if (fRangingDir == null) {
                Log.e(TAG, "ERROR: Ranging file directory not set up");
                return null;
            }

            mRangingFile = new File(fRangingDir, outRangingFilename);
            mRangingFileName = mRangingFile.toString();
            try {
                dataOut = new FileOutputStream(mRangingFile);
                if (DBG)
                    Log.d(TAG, "setupFile - " + mRangingFileName);
            } catch (IOException ex) {
                Log.e(TAG, "setupFile - unable to open " + mRangingFileName + " " + ex);
                return null;
            }
        } else if (subdir.equals(sScanfiles)) {
            outScansFilename = sFilename + makeStringFromTimeCompact(mTime) + ".csv";
            if (DBG)
                Log.i(TAG, "setupFile - Will write to " + outScansFilename);
            if (fScansDir == null)
                fScansDir = makeSubDir(sScanfiles);
            if (fScansDir == null) {
                Log.e(TAG, "ERROR: scans file directory not set up");
                return null;
            }
            File mScanFile = new File(fScansDir, outScansFilename);
            String mScanFileName = mScanFile.toString();
            try {
                dataOut = new FileOutputStream(mScanFile);
                if (DBG)
                    Log.d(TAG, "setupFile - " + mScanFileName);
            } catch (IOException ex) {
                Log.e(TAG, "setupFile - unable to open " + mScanFileName + " " + ex);
                return null;
            }
        } else {
            Log.e(TAG, "ERROR sub directory name " + subdir);
            return null;
        }
        // The row count restarts for each new file, for either subdirectory.
        ranging_row_count = 0;
        // When logging is on the CSV header is written first; if that write fails the file is
        // closed and null is returned.
        if (mLogToFile) {
            String str = first_line_str + "\n";
             if (!writeString(dataOut, str)) {
                closeFile(subdir, dataOut);
                dataOut = null;
            }
        }

        return dataOut;
    }

    /**
     * Closes the stream after choosing a file name for the log message; a null stream returns at
     * once, and an unknown subdirectory name returns without closing.
     */
    static void closeFile(String subdir, FileOutputStream dataRangingOut) {
        if (dataRangingOut == null) {
            if (DBG)
                Log.w(TAG, "File already closed");
            return;
        }
        String str;
        if (subdir.equals(sLogfiles))
            str = subdir + File.separator + outRangingFilename;
        else if (subdir.equals(sScanfiles))
            str = subdir + File.separator + outScansFilename;
        else {
            Log.e(TAG, "Bad subdir " + subdir);
            return;
        }
        try {
            dataRangingOut.close();
            if (DBG)
                Log.d(TAG, "closeFile - " + str + " with " + ranging_row_count + " rows");
        } catch (IOException ex) {
            Log.e(TAG, "closeFile - " + str + " file close failed " + ex);
        }
    }


    /**
     * Builds one CSV row in the header's column order from the saved true range, the ranging
     * result and the scan result, logs it, and writes it. Returns true when no scan result is
     * given, so the caller keeps the stream; otherwise returns whether the write succeeded.
     */
    static boolean writeData(FileOutputStream dataOut,  ScanResult sr, RangingResult rr) {
        if (sr == null) {
            Log.e(TAG, "writeData - scanResult is null");
            return true;
        }
        StringBuilder sb = new StringBuilder(128);
        // Difference between wall-clock time and time since boot, used to turn boot-relative
        // timestamps into a date and time.
        long timeOffset = System.currentTimeMillis() - SystemClock.elapsedRealtime();

        // A MAC mismatch here is only logged; the row is still written.
        if (rr != null && rr.getStatus() == RangingResult.STATUS_SUCCESS) {
            MacAddress mMacRanging = rr.getMacAddress();
            String mMacScan = sr.BSSID;
            if (mMacRanging == null || !mMacScan.equals(mMacRanging.toString())) {
                String str = "Mismatch: Wi-Fi scan BSSID " + mMacScan + " ranging MAC " + mMacRanging;
                Log.e(TAG, str);
            }

            // The ranging timestamp counts milliseconds since boot, so adding timeOffset gives
            // wall-clock time.
            long rangingTime = rr.getRangingTimestampMillis();
            long actualTimestamp = rangingTime + timeOffset;
            sb.append(makeStringDate(actualTimestamp)).append(",");
            sb.append(makeStringTime(actualTimestamp)).append(",");

            // The truth column uses the copy taken when the request was sent.
            sb.append(String.format("%s,", mTrueRangeSaved));
            // A zero distance is written as "0"; any other value in meters, for example 2345 mm as
            // 2.345.
            if (rr.getDistanceMm() == 0)
                sb.append("0,");
            else
                sb.append(String.format("%s,",rr.getDistanceMm()/1000.0f));
            if (rr.getDistanceStdDevMm() == 0)
                sb.append("0,");
            else
                sb.append(String.format("%s,",rr.getDistanceStdDevMm()/1000.0f));
            sb.append(rr.getNumSuccessfulMeasurements()).append(",");
            if (rr.getNumAttemptedMeasurements() == 0)
                sb.append("0,");
            else
                sb.append(rr.getNumAttemptedMeasurements()).append(",");
            // A non-negative RSSI is written as "%" so those rows stand out from real readings.
            if (rr.getRssi() < 0) {
                sb.append(rr.getRssi());
            } else {
                sb.append("%");
            }
            sb.append(",");
            // Before Snow Cone the range RTT column stays empty, but its comma is still written so
            // the later columns stay aligned.
            if (isAtLeastSnowCone()) {
                sb.append(rr.is80211mcMeasurement() ? "1" : "0");
            }
            sb.append(",");
        } else {
            // Failed or missing results use the request's start time, put "*" in the truth column,
            // and write zeros in the six range columns.
            sb.append(makeStringDate(rangingStartTime + timeOffset)).append(",");
            sb.append(makeStringTime(rangingStartTime + timeOffset)).append(",");
            sb.append("*");
            sb.append(",");

            sb.append("0,0,0,0,0,0,");
        }

        // From here both kinds of row carry the scan columns: signal level, 802.11mc responder
        // flag, frequencies, width in MHz, Wi-Fi mode, BSSID and SSID.
        sb.append(sr.level).append(",");
        sb.append(sr.is80211mcResponder() ? "1" : "0").append(",");
        sb.append(sr.frequency).append(",");
        if (sr.centerFreq0 == 0)
            sb.append("0,");
        else
            sb.append(sr.centerFreq0).append(",");
        if (sr.centerFreq1 == 0)
            sb.append("0,");
        else
            sb.append(sr.centerFreq1).append(",");
        // Width uses decodeChannelWidth, so an 80+80 MHz channel is written as 8080.
        sb.append(decodeChannelWidth(sr.channelWidth)).append(",");
        String strwifi = extractWifiMode(sr);
        sb.append(strwifi).append(",");
        sb.append(sr.BSSID).append(",");

        String qSSID = WifiRttScanX.getSSID(sr);
        sb.append(qSSID).append(",");

        // Adds two extra fields past the header for successful results: measurement channel
        // frequency and bandwidth, written only when either is positive.
        if (rr != null && rr.getStatus() == RangingResult.STATUS_SUCCESS) {
            if (isAtLeastUpsideDownCake()) {
                int mMeasurementChannelFrequencyMHz = rr.getMeasurementChannelFrequencyMHz();
                int mMeasurementBandwidth = rr.getMeasurementBandwidth();
                if (mMeasurementChannelFrequencyMHz > 0 || mMeasurementBandwidth > 0) {
                    sb.append(mMeasurementChannelFrequencyMHz).append(",");
                    sb.append(mMeasurementBandwidth).append(",");
                    Log.e(TAG, rr.getMacAddress() + " measurementChannelFrequencyMHz " + mMeasurementChannelFrequencyMHz + " measurementBandwidth " + mMeasurementBandwidth + sAttention);
                }
            } else if (mGetMeasurementChannelFrequencyMHz != null && mGetMeasurementBandwidth != null) {
                // Older releases: call the accessors through reflection
                int mMeasurementChannelFrequencyMHz = 0;
                int mMeasurementBandwidth = 0;
                try {
                    // Each reflected value is used only when it is not null; any reflection
                    // failure is caught and leaves the row without the extra fields.
                    Object obj = mGetMeasurementChannelFrequencyMHz.invoke(rr);
                    if (obj != null)
                        mMeasurementChannelFrequencyMHz = (int) obj;
                    obj = mGetMeasurementBandwidth.invoke(rr);
                    if (obj != null)
                        mMeasurementBandwidth = (int) obj;
                    if (mMeasurementChannelFrequencyMHz > 0 || mMeasurementBandwidth > 0) {
                        sb.append(mMeasurementChannelFrequencyMHz).append(",");
                        sb.append(mMeasurementBandwidth).append(",");
                        Log.e(TAG, rr.getMacAddress() + " measurementChannelFrequencyMHz " + mMeasurementChannelFrequencyMHz + " measurementBandwidth " + mMeasurementBandwidth + sAttention);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "getMeasurementBandwidth getMeasurementChannelFrequencyMHz " + ex);
                }
            }
        }

        // Rows of successful results with an RSSI of zero are logged at error level, and all
        // others at info level.
        String str = sb.toString();
        if (rr != null && rr.getStatus() == RangingResult.STATUS_SUCCESS && rr.getRssi() == 0)
            Log.e(TAG, str);
        else
            Log.i(TAG, str);
        return writeString(dataOut,  str + "\n");
    }

    /**
     * Maps channel-width codes to MHz: 0 to 20, 1 to 40, 2 to 80, 3 to 160, 4 (80+80) to 8080 and
     * 5 to 320; any other code gives 0.
     */
    public static int decodeChannelWidth(int BW) {
        int i;
        switch (BW) {
            case CHANNEL_WIDTH_20MHZ: {
                i = 20;
                break;
            }
            case CHANNEL_WIDTH_40MHZ: {
                i = 40;
                break;
            }
            case CHANNEL_WIDTH_80MHZ: {
                i = 80;
                break;
            }
            case CHANNEL_WIDTH_160MHZ: {
                i = 160;
                break;
            }
            case CHANNEL_WIDTH_80MHZ_PLUS_MHZ: {
                i = 8080;
                break;
            }
            case CHANNEL_WIDTH_320MHZ: {
                i = 320;
                break;
            }
            default: {
                i = 0;
                break;
            }
        }
        return i;
    }

    /**
     * Writes the string to the stream and returns false when the stream is null or the write
     * fails.
     */
    static boolean writeString(FileOutputStream dataOut, String  str) {
        if (dataOut == null) {
            Log.e(TAG, "File not open (yet?)");
            Log.e(TAG, str);
            return false;
        }

        // getBytes() with no argument uses the platform default charset.
        byte[] buffer = str.getBytes();
        try {
            dataOut.write(buffer, 0, buffer.length);
            // Counts writes, not lines, so the header and any build-info text each add one.
            ranging_row_count++;
            return true;
        } catch (IOException  ex) {
            Log.e(TAG, "File write failed " + ex);
            // On a write error the stream is closed as a log file, whichever subdirectory it
            // belongs to.
            closeFile(sLogfiles, dataOut);
            return false;
        }
    }

    /**
     * Deletes the direct children of the directory except the one named mFileName, or all of them
     * when mFileName is null; a file that cannot be deleted is logged and the loop continues.
     */
    private void deleteFiles(File directory, String mFileName) {
        if (directory == null || !directory.isDirectory()) {
            Log.e(TAG, "deleteFiles - " + directory + " is not a directory ");
            return;
        }
        File[] children = directory.listFiles();
        if (children == null) {
            Log.e(TAG, "deleteFiles - no files in " + directory);
            return;
        }
        if (mFileName != null && DBG)
            Log.i(TAG, "deleteFiles - keeping  " + mFileName);

        for (File child : children) {
            if (mFileName != null && child.getName().equals(mFileName)) {
                if (DBG)
                    Log.w(TAG, "Not deleting " + child);
            } else {
                if (DBG)
                    Log.i(TAG, "deleteFiles - deleting " + child);
                if (!child.delete())
                    Log.e(TAG, "deleteFiles - unable to delete " + child);
            }
        }
    }

    /**
     * Turns a RangingResult status into a label for the logs; any other value gives "unknown".
     */
    public static String decodeStatus(int status) {
        String s;
        switch (status) {
            case RangingResult.STATUS_SUCCESS:
                s = "SUCCESS";
                break;
            case RangingResult.STATUS_FAIL:
                s = "FAIL";
                break;
            case RangingResult.STATUS_RESPONDER_DOES_NOT_SUPPORT_IEEE80211MC:
                s = "80211mc not supported";
                break;
            default:
                s = "unknown";
        }
        return s;
    }

    /**
     * Listens only for the RTT state broadcast registered in onResume and keeps bWifiRttStatus up
     * to date.
     */
    private static class WifiScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            String sAction = intent.getAction();
            if (sAction == null) {
                Log.e(TAG, "intent.getAction is null");
                return;
            }
            if (isInitialStickyBroadcast())
                Log.e(TAG, "OnReceive: initial Sticky Broadcast " + sAction);
            // The state is read again from the manager, because the broadcast itself carries no
            // availability value.
            if (WifiRttManager.ACTION_WIFI_RTT_STATE_CHANGED.equals(sAction)) {
                //check if wifi RTT is available
                bWifiRttStatus = mWifiRttManager.isAvailable();
                if (bWifiRttStatus)
                    Log.w(TAG, "WiFiRtt is available");
                else
                    Log.e(TAG, "WiFiRtt not available");
            } else {
                Log.e(TAG, "sAction " + sAction + "?");
            }
        }
    }

    /**
     * Runs when the stop timer set in onStartButtonClick expires and stops ranging as a Stop press
     * would.
     */
    private void stopDelayTimer() {
        if (DBG)
            Log.w(TAG, "Stop Delay Timer Task " + mTimerInterval + " sec");
        onStopButtonClick(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_I:
            case KeyEvent.KEYCODE_L:
                onNewSessionButtonClick(null);
                return true;
            case KeyEvent.KEYCODE_S:
                onStartButtonClick(null);
                return true;
            case KeyEvent.KEYCODE_R:
                onStopButtonClick(null);
                return true;
            case KeyEvent.KEYCODE_D:
                onDeleteAllButtonClick(null);
                return true;
            case KeyEvent.KEYCODE_C:
                onCloseFileButtonClick(null);
                return true;
            case KeyEvent.KEYCODE_E:
                onExitButtonClick(null);
                return true;
            default:
                Log.e(TAG, "LoggingActivity - don't understand KeyEvent KeyCode " + keyCode);
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Set in onCreate from the default handler in place then; the crash handler passes each
     * exception on to it.
     */
    private Thread.UncaughtExceptionHandler mPreviousUncaughtExceptionHandler;

    /**
     * Writes a crash report for an unhandled exception, then finishes the activity and hands the
     * exception on to the handler it replaced
     */
    public final Thread.UncaughtExceptionHandler mUncaughtExceptionHandler = (t, ez) -> {
        Log.e(TAG, "UnCaughtExceptionHandler " + exceptionCount);
        // The count goes up before the test, so only the first uncaught exception writes a report.
        // A second one, including one thrown while the report is being written, finishes the
        // activity without a report.
        if (exceptionCount++ > 0) {
            finish();
            if (mPreviousUncaughtExceptionHandler != null) mPreviousUncaughtExceptionHandler.uncaughtException(t, ez);
            return;
        }
        try {
            // The storage mode is read again because the crash file's location may depend on it.
            bIsolatedStorageFlag = isIsolatedStorage();
            dataCrashOut = setupCrashFile(getString(R.string.crash_file_directory));
            writeCrashString(dataCrashOut, "RttScan " + appVersionInfo() + "\n\n");
            Throwable e = ez;
            // Walks the cause chain, writing the top exception as "Exception:" and each cause as
            // "Caused by:", each followed by its stack frames.
            while (e != null) {
                if (e == ez)
                    writeCrashString(dataCrashOut, "Exception: ");
                else
                    writeCrashString(dataCrashOut, "Caused by: ");
                writeCrashString(dataCrashOut, e + "\n\n");
                StackTraceElement[] stack = e.getStackTrace();
                for (StackTraceElement stackTraceElement : stack) {
                    writeCrashString(dataCrashOut, stackTraceElement.getFileName() + ":" + stackTraceElement.getLineNumber() + ">> " + stackTraceElement.getMethodName() + "()\n");
                }
                writeCrashString(dataCrashOut, "\n");
                e = e.getCause();
            }
            writeCrashString(dataCrashOut, buildInfo());
        } catch (Exception ex) {
            Log.e(TAG, "Exception " + ex);
        } finally {
            // The crash file is closed even when writing it throws.
            closeCrashFile(dataCrashOut);
        }
        Log.e(TAG, "Exiting after writing unhandled exception - finish");
        finish();
        // Passing the exception to the earlier handler keeps the platform's usual crash handling
        // after the report is written.
        if (mPreviousUncaughtExceptionHandler != null) mPreviousUncaughtExceptionHandler.uncaughtException(t, ez);
    };

}
