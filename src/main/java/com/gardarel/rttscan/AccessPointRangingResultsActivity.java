/*
 * Shows live Wi-Fi round-trip-time ranging results for one access point, taken from a ScanResult
 * passed in the launching intent. onCreate reads that scan result, fills in the static text and
 * creates the RTT callback and the three history lists. onResume restores the saved settings,
 * builds a RangingRequest through setupRangingRequest and starts the first request. Each callback
 * clears bRangingBusyFlag and posts mRangingTask on the main-thread handler after the ranging
 * delay, so requests run one at a time until onPause sets bBackgroundFlag and removes the pending
 * task. Accepted distance, standard-deviation and RSSI samples go into fixed-size rolling
 * histories whose means are displayed, and settings are written to SharedPreferences on every
 * pause.
 */
package com.gardarel.rttscan;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.MacAddress;
import android.net.wifi.ScanResult;
import android.net.wifi.rtt.RangingRequest;
import android.net.wifi.rtt.RangingResult;
import android.net.wifi.rtt.RangingResultCallback;
import android.net.wifi.rtt.ResponderConfig;
import android.net.wifi.rtt.ResponderLocation;
import android.net.wifi.rtt.WifiRttManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.math.MathUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class AccessPointRangingResultsActivity extends AppCompatActivity {

    private static final String TAG = "APRRActivity";
    /**
     * Assigned in onCreate before the first restoreState, and read by both saveState and
     * restoreState, so neither may run before onCreate.
     */
    private static SharedPreferences mPrefs = null;
    /**
     * Counts results that passed the bad-result checks; the failure count and the success ratio
     * are both derived from this and mNumberOfRangeRequests.
     */
    private static int mNumberOfSuccessfulRangeRequests;
    /**
     * Incremented in startRangingRequest before startRanging is called, so a request whose start
     * throws still counts. A value of zero in onRangingResults marks a resetData that happened
     * while a request was in flight.
     */
    private static int mNumberOfRangeRequests;

    /**
     * Write position of the distance ring buffer; it is used only once the list has reached
     * mSampleSize entries, and resetData puts it back to 0.
     */
    private static int mStatisticRangeHistoryEndIndex;
    /**
     * Distances in millimetres; the list is created in onCreate and holds at most mSampleSize
     * entries after each add.
     */
    private static ArrayList<Integer> mStatisticRangeHistory;
    private static int mStatisticRangeSDHistoryEndIndex;
    private static ArrayList<Integer> mStatisticRangeSDHistory;
    /**
     * The RSSI history is fed only by accepted results, and its mean is a plain mean with no
     * trimming.
     */
    private static int mStatisticRSSIHistoryEndIndex;
    private static ArrayList<Integer> mStatisticRSSIHistory;
    // ranging parameters
    private static final int RANGING_DELAY_DEFAULT = 500;  // in msec
    /**
     * Bounds applied when the ranging-period box is edited; a value loaded by restoreState is not
     * clamped again.
     */
    private static final int RANGING_DELAY_MAX = 10000;  // in msec
    /**
     * An unparsable ranging-period entry also falls back to this value.
     */
    private static final int RANGING_DELAY_MIN = 100;  // in msec
    /**
     * Delay in milliseconds between a callback and the next request; after a failure callback the
     * delay is four times this value.
     */
    private static int mRangingDelay = RANGING_DELAY_DEFAULT;
    private static final int SAMPLE_SIZE_DEFAULT = 20;
    /**
     * Bounds for the rolling-window length used by all three histories.
     */
    private static final int SAMPLE_SIZE_MAX = 1000;
    private static final int SAMPLE_SIZE_MIN = 1;
    /**
     * Window length shared by the three histories. Lowering it makes the next add of each history
     * trim that history down to the new length.
     */
    private static int mSampleSize = SAMPLE_SIZE_DEFAULT;
    /**
     * Set only after startRanging returns without throwing, and cleared by either callback and by
     * every early return in startRangingRequest. onRangingResults ignores any result that arrives
     * while it is false.
     */
    private static boolean bRangingBusyFlag = false;
    /**
     * Set first thing in onPause and cleared in onCreate and onResume. startRangingRequest refuses
     * to run while it is set, which ends the chain if a task or a late callback fires after the
     * pause.
     */
    private static boolean bBackgroundFlag = false;
    // RTT manager
    private static WifiRttManager mWifiRttManager;
    /**
     * Refreshed in onResume and by WifiScanReceiver; startRangingRequest stops the chain while it
     * is false.
     */
    public static boolean bWifiRttStatus = false;
    @SuppressWarnings("UnusedDeclaration")
    public static float mQuantum = 1.875f;
    /**
     * Public tuning values held with the ranging settings.
     */
    public static int mQuantumOffset = 0;
    // robust flag
    @SuppressWarnings("PointlessBooleanExpression")
    static final boolean mRobustFlag = true;
    // suppress bad results
    @SuppressWarnings({"RedundantSuppression", "ConstantValue"})
    static final boolean bSuppressBadResults = true;
    // distance limit
    static final int distLimit = 3000;  // in m
    // standard deviation limit
    static final int stdevLimit = 50;  // in m
    // add directly or through reflection?
    static boolean bDirectAdditionFlag = false;
    // RangingRequest
    public static RangingRequest mRangingRequest;
    /**
     * The access point being ranged. startRangingRequest compares its is80211mcResponder() with
     * WifiRttScanX.bTwoSidedFlag and rebuilds the request whenever they differ.
     */
    private static ScanResult mScanResult;

    /**
     * Preamble codes returned by getPreamble, passed to the responder configuration, and turned
     * into names by decodePreamble.
     */
    public static final int PREAMBLE_LEGACY = 0;
    public static final int PREAMBLE_HT = 1;
    public static final int PREAMBLE_VHT = 2;
    public static final int PREAMBLE_HE = 3;
    public static final int PREAMBLE_EHT = 4;

    /**
     * Element ids that getPreamble looks for. For EID_EXTENSION_PRESENT, the element's extension
     * id is then compared with EID_EXT_HE_CAPABILITIES.
     */
    public static final int EID_HT_CAPABILITIES = 45;
    public static final int EID_EXTENSION_PRESENT = 255;
    public static final int EID_EXT_HE_CAPABILITIES = 35;
    public static final int EID_VHT_CAPABILITIES = 191;

    private TextView mSsidTextView;
    private TextView mBssidTextView;
    private TextView mFrequencyTextView;
    private TextView mStandardTextView;
    private TextView mRangeTextView;
    private TextView mRangeMeanTextView;
    private TextView mRangeSDTextView;
    private TextView mRangeSDMeanTextView;
    private TextView mRssiTextView;
    private TextView mRssiMeanTextView;
    private TextView mSuccessesInBurstTextView;
    private TextView mSuccessRatioTextView;
    private TextView mFailureTextView;
    private TextView mNumberOfRequestsTextView;
    private TextView mLatitudeTextView;
    private TextView mLongitudeTextView;
    private TextView mAltitudeTextView;
    private TextView mAltitudeTypeTextView;
    private TextView mRangeLabelView;
    private TextView mRangeMeanLabelView;
    private TextView mRangeSDLabelView;
    private TextView mRangeSDMeanLabelView;
    /**
     * Runs mRangingTask on the main looper, and is created anew in each onCreate.
     */
    private static Handler mRangeRequestDelayHandler;
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so registrations
     * stay paired.
     */
    private static WifiScanReceiver mWifiScanReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (WifiRttScanX.DBG) Log.d(TAG, "onCreate() " + savedInstanceState +" "+ getString(R.string.create_attention));

        setContentView(R.layout.activity_access_point_ranging_results);

        // Preferences must be opened before restoreState, which reads from them.
        mPrefs = getSharedPreferences("RttScan", Context.MODE_PRIVATE);
        // Restoring before setupUiElements lets the two edit boxes show the saved sample size and
        // delay.
        restoreState();

        setupUiElements();

        // setup handler
        mRangeRequestDelayHandler = new Handler(Looper.getMainLooper());

        // get the scan result passed in the intent
        Intent intent = getIntent();
        // From Tiramisu on, the typed getParcelableExtra overload is used; older releases use the
        // untyped one.
        if (WifiRttScanX.isAtLeastTiramisu()) {
            mScanResult = intent.getParcelableExtra(WifiRttScanX.SCAN_RESULT_EXTRA,
                    ScanResult.class);
        } else {
            mScanResult = intent.getParcelableExtra(WifiRttScanX.SCAN_RESULT_EXTRA);
        }
        // Without a scan result there is nothing to range, so the activity closes before any
        // ranging state is set up.
        if (mScanResult == null) {
            String message = "No Wi-Fi scan results? - finish";
            Log.e(TAG, message);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // get SSID as a string
        String qSSID = WifiRttScanX.getSSID(mScanResult);

        // take static information for display
        mSsidTextView.setText(qSSID);
        mBssidTextView.setText(mScanResult.BSSID);
        int mIntCentralFreq = mScanResult.frequency;
        int mIntCentralFreqIndex0 = mScanResult.centerFreq0;
        int mIntCentralFreqIndex1 = mScanResult.centerFreq1;
        int mIntChannelWidth = mScanResult.channelWidth;
        // Builds text such as "5180 5210" for frequency 5180, centerFreq0 5210 and centerFreq1 0,
        // followed by the channel width from LoggingActivity.decodeChannelWidth in parentheses.
        // Center frequencies equal to 0 are left out.
        StringBuilder strFrq = new StringBuilder(String.valueOf(mIntCentralFreq));
        if ((mIntCentralFreqIndex0 != 0) || (mIntCentralFreqIndex1 != 0)) {
            if (mIntCentralFreqIndex0 != 0) {
                strFrq.append(" ").append(mIntCentralFreqIndex0);
            }
            if (mIntCentralFreqIndex1 != 0) {
                strFrq.append(" ").append(mIntCentralFreqIndex1);
            }
        }
        strFrq.append(" (").append(LoggingActivity.decodeChannelWidth(mIntChannelWidth)).append(" MHz)");
        mFrequencyTextView.setText(strFrq.toString());

        String strStandards = MyAdapter.extractWifiMode(mScanResult);
        // The same preamble that getPreamble later supplies to the ranging request is shown next
        // to the Wi-Fi mode.
        int preamble = getPreamble(mScanResult);
        strStandards += " (" + decodePreamble(preamble) + ")";
        mStandardTextView.setText(strStandards);


        // onResume and WifiScanReceiver both call isAvailable on this static manager.
        mWifiRttManager = (WifiRttManager) getSystemService(Context.WIFI_RTT_RANGING_SERVICE);
        //noinspection deprecation
        mRttRangingResultCallback = new RttRangingResultCallback();

        // The static lists are replaced on every onCreate; resetData, which clears them, must run
        // after they exist.
        mStatisticRangeHistory = new ArrayList<>();
        mStatisticRangeSDHistory = new ArrayList<>();
        mStatisticRSSIHistory = new ArrayList<>();
        resetData();

        mWifiScanReceiver = new WifiScanReceiver();

        bBackgroundFlag = false;

        // The handler being replaced is kept so that mUncaughtExceptionHandler can pass exceptions
        // on to it and onDestroy can put it back.
        mPreviousUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(mUncaughtExceptionHandler);
        if (WifiRttScanX.DBG) Log.v(TAG, "Set up uncaught exception handler");
    }


    /**
     * Sets the four range labels from string resources, and changes nothing when any of the label
     * views is missing from the layout.
     */
    public void setVariableText() {
        if ((mRangeLabelView == null) || (mRangeMeanLabelView == null)) {
            return;
        }
        if ((mRangeSDLabelView == null) || (mRangeSDMeanLabelView == null)) {
            return;
        }

        mRangeLabelView.setText(R.string.range_label_activity_access_point_ranging_results);
        mRangeMeanLabelView.setText(R.string.range_mean_label_activity_access_point_ranging_results);
        mRangeSDLabelView.setText(R.string.range_sd_label_activity_access_point_ranging_results);
        mRangeSDMeanLabelView.setText(R.string.range_sd_mean_activity_access_point_ranging_results);
    }


    /**
     * Must run after setContentView, because every findViewById lookup here depends on the
     * inflated layout.
     */
    public void setupUiElements() {

        mSsidTextView = findViewById(R.id.ssid);
        mBssidTextView = findViewById(R.id.bssid);
        mFrequencyTextView = findViewById(R.id.frequency);
        mStandardTextView = findViewById(R.id.standard);

        mRangeTextView = findViewById(R.id.range_value);
        mRangeMeanTextView = findViewById(R.id.range_mean_value);
        mRangeSDTextView = findViewById(R.id.range_sd_value);
        mRangeSDMeanTextView = findViewById(R.id.range_sd_mean_value);
        mRssiTextView = findViewById(R.id.rssi_value);
        mRssiMeanTextView = findViewById(R.id.rssi_mean_value);
        mSuccessesInBurstTextView = findViewById(R.id.successes_in_burst_value);
        mSuccessRatioTextView = findViewById(R.id.success_ratio_value);
        mFailureTextView = findViewById(R.id.failure_value);
        mNumberOfRequestsTextView = findViewById(R.id.number_of_requests_value);

        mLatitudeTextView = findViewById(R.id.latitude_value);
        mLongitudeTextView = findViewById(R.id.longitude_value);
        mAltitudeTextView = findViewById(R.id.altitude_value);
        mAltitudeTypeTextView = findViewById(R.id.altitude_label);

        mRangeLabelView = findViewById(R.id.range_label);
        mRangeMeanLabelView = findViewById(R.id.range_mean_label);
        mRangeSDLabelView = findViewById(R.id.range_sd_label);
        mRangeSDMeanLabelView = findViewById(R.id.range_sd_mean_label);
        setVariableText();

        @SuppressLint("CutPasteId")
        EditText mSampleSizeEditText = findViewById(R.id.stats_window_size_edit_value);
        // Shows the value restoreState just loaded.
        mSampleSizeEditText.setText(String.format("%s", mSampleSize));
        // Fires on both gaining and losing focus, and rewrites the box with the value actually in
        // effect. For example, typing 5000 and leaving the box shows 1000.
        mSampleSizeEditText.setOnFocusChangeListener((v, hasFocus) -> {
            mSampleSizeEditText.setText(String.format("%s", mSampleSize));
            if (WifiRttScanX.DBG) Log.i(TAG, "onFocusChanged  SampleSize " + mSampleSize);
        });
        mSampleSizeEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Applied on every keystroke, so typing "25" briefly sets the window to 2
                    // before it becomes 25. An empty box throws NumberFormatException and the
                    // catch sets the size to 1.
                    mSampleSize = Integer.parseInt(String.valueOf(s));
                    // For example, "0" becomes 1 and "5000" becomes SAMPLE_SIZE_MAX, 1000.
                    mSampleSize = MathUtils.clamp(mSampleSize, SAMPLE_SIZE_MIN, SAMPLE_SIZE_MAX);
                } catch (Exception ex) {
                    mSampleSize = 1;
                }
                if (WifiRttScanX.DBG) {
                    Log.i(TAG, "afterTextChanged \"" + s +"\" SampleSize " + mSampleSize);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });


        EditText mRangingDelayEditText = findViewById(R.id.ranging_period_edit_value);
        // Shows the restored ranging period in milliseconds.
        mRangingDelayEditText.setText(String.format("%s", mRangingDelay));
        // Like the sample-size box, losing or gaining focus replaces the typed text with the
        // clamped value that is in effect.
        mRangingDelayEditText.setOnFocusChangeListener((v, hasFocus) -> {
            mRangingDelayEditText.setText(String.format("%s", mRangingDelay));
            if (WifiRttScanX.DBG) Log.i(TAG, "onFocusChanged  RangingDelay " + mRangingDelay);
        });
        mRangingDelayEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // An empty or non-numeric entry lands in the catch and sets RANGING_DELAY_MIN.
                    // For example, "50" is clamped to 100 and "20000" to 10000.
                    mRangingDelay = Integer.parseInt(String.valueOf(s));
                    mRangingDelay = MathUtils.clamp(mRangingDelay, RANGING_DELAY_MIN, RANGING_DELAY_MAX);
                    if (WifiRttScanX.DBG) {
                        Log.i(TAG, "afterTextChanged \"" + s +"\" RangingDelay " + mRangingDelay);
                    }
                } catch (Exception ex) {
                    mRangingDelay = RANGING_DELAY_MIN;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });
    }


    @Override
    public void onResume() {
        // Cleared before startRangingRequest runs below, because that method returns early while
        // the flag is set.
        bBackgroundFlag = false;

        super.onResume();
        if (WifiRttScanX.DBG) Log.d(TAG, "onResume()");

        // Reloads the keys that saveState wrote in onPause.
        restoreState();

        // Must be read before startRangingRequest, which stops without queueing anything when RTT
        // is unavailable.
        bWifiRttStatus = mWifiRttManager.isAvailable();

        // register a broadcast receiver to listen for RTT status changes
        registerReceiver(mWifiScanReceiver, new IntentFilter(WifiRttManager.ACTION_WIFI_RTT_STATE_CHANGED));

        // do ranging
        WifiRttScanX.set80211mcBit(mScanResult, WifiRttScanX.bTwoSidedFlag);
        // Rebuilt on every resume from the current two-sided flag and burst size;
        // setupRangingRequest returns null if building fails.
        mRangingRequest = setupRangingRequest(mScanResult);
        // Starts the request chain; from here on each callback queues the next request through
        // mRangingTask.
        startRangingRequest();
    }


    @SuppressWarnings("ReassignedVariable")
    @Override
    public void onPause() {
        // Set before the rest of the teardown, so a callback that still arrives and re-queues
        // mRangingTask finds ranging blocked when the task runs.
        bBackgroundFlag = true;
        super.onPause();
        if (WifiRttScanX.DBG) Log.d(TAG, "onPause()");

        // save state
        saveState();

        // don't continue trying to change status
        unregisterReceiver(mWifiScanReceiver);


        // Handler.hasCallbacks exists only from Android Q, so removeCallbacks is called
        // unconditionally on older releases.
        if (!WifiRttScanX.isAtLeastQuinceTart() || mRangeRequestDelayHandler.hasCallbacks(mRangingTask)) {
            mRangeRequestDelayHandler.removeCallbacks(mRangingTask);
            if (WifiRttScanX.DBG) Log.i(TAG, "onPause: Removed rangingTask callbacks");
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The previous handler is put back only if ours is still installed, so a handler set later
        // by other code is not overwritten.
        if (Thread.getDefaultUncaughtExceptionHandler() == mUncaughtExceptionHandler)
            Thread.setDefaultUncaughtExceptionHandler(mPreviousUncaughtExceptionHandler);
    }


    /**
     * Initialize the contents of the Activity's standard options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu creation is delegated to WifiRttScanX.mainActivity, which must be set before this
        // activity builds its menu.
        return WifiRttScanX.mainActivity.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Menu preparation is delegated to the same main activity.
        return WifiRttScanX.mainActivity.onPrepareOptionsMenu(menu);
    }


    /**
     * Clears both counters and all three histories while leaving the request chain running.
     * Zeroing mNumberOfRangeRequests makes a result already in flight return early in
     * onRangingResults.
     */
    private static void resetData() {
        if (bRangingBusyFlag) {
            String message = "resetData - should not reset data while ranging?";
            Log.e(TAG, message);
        }

        mNumberOfSuccessfulRangeRequests = 0;
        mNumberOfRangeRequests = 0;

        // statistic distance
        mStatisticRangeHistoryEndIndex = 0;
        // Each history's write index goes back to 0 together with the list, so the next adds
        // append from the start.
        mStatisticRangeHistory.clear();

        // statistic standard deviation
        mStatisticRangeSDHistoryEndIndex = 0;
        mStatisticRangeSDHistory.clear();

        mStatisticRSSIHistoryEndIndex = 0;
        mStatisticRSSIHistory.clear();
    }


    /**
     * A single Runnable instance, so removeCallbacks and hasCallbacks match the task that
     * postDelayed queued.
     */
    private final Runnable mRangingTask = this::startRangingRequest;


    /**
     * Created in onCreate and passed to every startRanging call.
     */
    @SuppressWarnings("UnusedDeclaration")
    private RttRangingResultCallback mRttRangingResultCallback;


    /**
     * Receives each ranging outcome on the main executor. Both callbacks clear the busy flag and
     * queue the next request, which keeps the periodic loop going.
     */
    @SuppressWarnings("deprecation")
    private class RttRangingResultCallback extends
            RangingResultCallback {

        /**
         * Removes any pending mRangingTask before posting, so at most one request is ever queued
         * on the handler.
         */
        private void queueNextRangingRequest(long delay) {
            if (!WifiRttScanX.isAtLeastQuinceTart() || mRangeRequestDelayHandler.hasCallbacks(mRangingTask)) {
                mRangeRequestDelayHandler.removeCallbacks(mRangingTask);
                if (WifiRttScanX.DBG) Log.w(TAG, "queueNextRangingRequest: Removed rangingTask callbacks");
            }

            mRangeRequestDelayHandler.postDelayed(mRangingTask, delay);
        }


        /**
         * A failed request updates no counters or views. It still counts as a failure, because
         * startRangingRequest already counted the request.
         */
        @Override
        public void onRangingFailure(int code) {
            if (WifiRttScanX.DBG) {
                Log.e(TAG, "onRangingFailure() code: " + WifiRttScanX.decodeRttFailure(code));
            }
            bRangingBusyFlag = false;

            // Backs off to four times the period; for example, 500 ms becomes 2000 ms.
            long rangingDelay = mRangingDelay * 4L;  // wait a moment before next ranging
            queueNextRangingRequest(rangingDelay);
        }

        @SuppressLint({"SetTextI18n","DefaultLocale", "ObsoleteSdkInt"})
        @Override
        public void onRangingResults(List<RangingResult> rangingResults) {
            // check ranging busy flag
            if (! bRangingBusyFlag) {
                // Results that arrive when no request is known to be in flight are dropped without
                // queueing, which keeps a second loop from starting.
                Log.e(TAG, "Not ranging?");
                return;
            }

            // clear ranging busy flag
            bRangingBusyFlag = false;

            // queue up next ranging
            queueNextRangingRequest(mRangingDelay);

            // check that we did not just do resetData
            if (mNumberOfRangeRequests == 0) {
                // The counters were zeroed after this request started, so the result is discarded
                // and not counted against the new totals.
                Log.e(TAG, "onRangingResults - just did resetData");
                return;
            }

            // check that we got a single ranging result
            if (rangingResults.size() != 1) {
                // More than one result is logged and only the first is used; an empty list returns
                // with nothing displayed.
                String message = "Zero, or more than one RangingResult " + rangingResults.size();
                Log.e(TAG, message);
                if (rangingResults.size() == 0) {
                    return;
                }
            }

            // extract the value
            RangingResult rangingResult = rangingResults.get(0);

            // check that the result belongs to the scanned access point
            String mMacRanging = null;
            // A null MAC leaves mMacRanging null, which the comparison below reports as a
            // mismatch.
            MacAddress macRanging = rangingResult.getMacAddress();
            if (macRanging != null) {
                mMacRanging = macRanging.toString();
            }
            String mMacScan = mScanResult.BSSID;
            // The ranged MAC, as a string, must equal the scan's BSSID string; otherwise the
            // result is dropped after a toast.
            if (!mMacScan.equals(mMacRanging)) {
                String message = "Mismatch " + mMacScan + " " + mMacRanging;
                Log.e(TAG, message);
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                return;
            }

            int iStatus = rangingResult.getStatus();

            if (iStatus == RangingResult.STATUS_SUCCESS) {
                int dis = rangingResult.getDistanceMm();
                int stdev = rangingResult.getDistanceStdDevMm();
                int rssi = rangingResult.getRssi();
                // The checks run in order and the first match rejects the sample. RSSI 0 or above
                // comes first, then a standard deviation above 50 000 mm, then a distance above 3
                // 000 000 mm. For example, stdev 60 000 mm is rejected even when the distance is
                // fine. Rejected values are still shown below but stay out of the histories and
                // the success count.
                if (bSuppressBadResults) {  // don't count bad results
                    if (rssi >= 0) {
                        String message = "BAD ranging (RSSI == 0) " + mMacRanging;
                        Log.e(TAG, message + " (dis " + (0.001 * dis) + " m, stdev " + (0.001 * stdev) + " m)");
                        Log.e(TAG, String.valueOf(rangingResult));
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    } else if (stdev > (stdevLimit * 1000)) {
                        String message = "BAD ranging (stdev " + (0.001 * stdev) + " m) " + mMacRanging;
                        Log.e(TAG, message + " (dis " + (0.001 * dis) + " m, " + (rssi) + " dBm)");
                        // With a burst size of 2, the log also shows distance minus and plus the
                        // standard deviation. For example, 10 000 mm and 60 000 mm log -50.0 m and
                        // 70.0 m.
                        if (WifiRttScanX.nRttBurstSize == 2) {
                            int dis0 = dis - stdev;
                            int dis1 = dis + stdev;
                            Log.e(TAG, "BAD ranging " + (dis0 * 0.001) + " m " + (dis1 * 0.001) + " m");
                        }
                        Log.e(TAG, String.valueOf(rangingResult));
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    } else if (dis > (distLimit * 1000)) {
                        String message = "BAD ranging (dist " + (0.001 * dis) + " m) " + mMacRanging;
                        Log.e(TAG, message + " (stdev " + (0.001 * stdev) + " m, " + (rssi) + " dBm)");
                        Log.e(TAG, String.valueOf(rangingResult));
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    } else {
                        // Only samples that pass every check raise the success count and enter the
                        // histories.
                        mNumberOfSuccessfulRangeRequests++;

                        addDistanceToHistory(dis);
                        addStandardDeviationOfDistanceToHistory(stdev);
                        if (rssi < 0) {
                            addRSSIToHistory(rssi);
                        }
                    }
                }

                // Millimetres are shown as metres with three decimals; for example, 12345 becomes
                // " 12.345" in a field seven characters wide.
                mRangeTextView.setText(String.format("%7.3f", (dis / 1000f)));
                mRangeMeanTextView.setText(String.format("%7.3f", getDistanceMean() / 1000.0));

                mRangeSDTextView.setText(String.format("%7.3f", stdev / 1000f));
                // The mean is 0 only when the standard-deviation history is empty, which is shown
                // as N/A.
                double stdev_mean = getStandardDeviationOfDistanceMean();
                if (stdev_mean > 0.0) {
                    mRangeSDMeanTextView.setText(String.format("%7.3f", stdev_mean / 1000.0));
                } else {
                    mRangeSDMeanTextView.setText("N/A");
                }

                mRssiTextView.setText(String.format("%6.2f", (float) rssi));

                @SuppressLint("Recycle") double rssi_mean = getRSSIMean();
                // An empty RSSI history returns 0, which is shown as N/A; an accepted RSSI is
                // always negative.
                if (rssi_mean < 0.0) {
                    mRssiMeanTextView.setText(String.format("%6.2f", rssi_mean));
                } else {
                    mRssiMeanTextView.setText("N/A");
                }

                // Shows successful measurements out of attempted ones in the burst, for example
                // "7/8".
                mSuccessesInBurstTextView.setText(String.format("%d/%d",
                        rangingResult.getNumSuccessfulMeasurements(), rangingResult.getNumAttemptedMeasurements()));

            } else {
                // A non-success status blanks the current values but keeps the means, which are
                // built from earlier samples.
                mRangeTextView.setText("");
                mRangeSDTextView.setText("");
                mRssiTextView.setText("");
                mSuccessesInBurstTextView.setText("failed...");

                if (WifiRttScanX.DBG) {
                    Log.w(TAG, "onRangingResult " + mMacRanging + " status: \"" + LoggingActivity.decodeStatus(iStatus) + "\"");
                }
            }

            // Failures are requests minus accepted results, so rejected bad results and failure
            // callbacks both count. For example, 10 requests with 7 accepted show 3 failures and a
            // ratio of " 70.0%".
            int iFailureCount = mNumberOfRangeRequests - mNumberOfSuccessfulRangeRequests;
            if (iFailureCount < 0) iFailureCount = 0;
            mFailureTextView.setText(String.format("%d", iFailureCount));

            // Skipped when the count is zero, which avoids dividing by zero.
            if (mNumberOfRangeRequests > 0) {
                float pct = ((float) (mNumberOfSuccessfulRangeRequests) / (float) mNumberOfRangeRequests) * 100.0f;
                mSuccessRatioTextView.setText(String.format("%5.1f%%", pct));
            }

            mNumberOfRequestsTextView.setText(String.format("%d", mNumberOfRangeRequests));


            // location?
            if ((iStatus == RangingResult.STATUS_SUCCESS) &&
                    WifiRttScanX.isAtLeastQuinceTart()) {
                @SuppressLint("lint") ResponderLocation responderLocation = rangingResult.getUnverifiedResponderLocation();
                if (responderLocation != null) {
                    // A location returned by the responder is logged at error level whenever one
                    // is present.
                    Log.e(TAG, "SURPRISE: responderLocation " + responderLocation + WifiRttScanX.sAttention);
                }

                // Without a valid LCI subelement, all three fields show the requesting placeholder
                // text.
                if ((responderLocation == null) || (! responderLocation.isLciSubelementValid())) {
                    mLatitudeTextView.setText(getString(R.string.activity_access_point_ranging_results_requesting_default));
                    mLongitudeTextView.setText(getString(R.string.activity_access_point_ranging_results_requesting_default));
                    mAltitudeTextView.setText(getString(R.string.activity_access_point_ranging_results_requesting_default));
                } else {
                    double latitude = responderLocation.getLatitude();  // degrees
                    double longitude = responderLocation.getLongitude();  // degrees
                    double altitude = responderLocation.getAltitude();
                    mLatitudeTextView.setText(String.format("%.6f", latitude));
                    mLongitudeTextView.setText(String.format("%.6f", longitude));
                    mAltitudeTextView.setText(String.format("%.3f", altitude));
                    int iAltitudeType = responderLocation.getAltitudeType();
                    // The altitude label follows the altitude type: metres, floors, or unknown for
                    // undefined and any other value.
                    switch (iAltitudeType) {
                        case ResponderLocation.ALTITUDE_UNDEFINED:
                            mAltitudeTypeTextView.setText(getString(R.string.altitude_unknown_activity_access_point_ranging_results));
                            break;
                        case ResponderLocation.ALTITUDE_METERS:
                            mAltitudeTypeTextView.setText(getString(R.string.altitude_label_activity_access_point_ranging_results));
                            break;
                        case ResponderLocation.ALTITUDE_FLOORS:
                            mAltitudeTypeTextView.setText(getString(R.string.altitude_floors_activity_access_point_ranging_results));
                            break;
                        default:
                            mAltitudeTypeTextView.setText(getString(R.string.altitude_unknown_activity_access_point_ranging_results));
                            break;
                    }
                }
            }
        }
    }


    /**
     * Listens only for the RTT state-change action registered in onResume, and updates the shared
     * availability flag without restarting ranging. If RTT goes away, the next startRangingRequest
     * stops the chain; ranging resumes only at the next onResume.
     */
    private static final class WifiScanReceiver extends BroadcastReceiver {

        @SuppressLint("SetTextI18n")
        @SuppressWarnings("deprecation")
        @Override
        public void onReceive(Context c, Intent intent) {
            String sAction = intent.getAction();
            if (sAction == null) {
                Log.e(TAG, "intent.getAction is null");
                return;
            }
            // A sticky broadcast delivered at registration is logged but handled like any other.
            boolean bInitialStickyBroadcast = isInitialStickyBroadcast();
            if (bInitialStickyBroadcast) {
                Log.e(TAG, "onReceive - initial Sticky Broadcast " + sAction);
            }

            if (WifiRttManager.ACTION_WIFI_RTT_STATE_CHANGED.equals(sAction)) {
                bWifiRttStatus = mWifiRttManager.isAvailable();
                if (bWifiRttStatus) {
                    Log.w(TAG,"WiFiRtt available");
                } else {
                    Log.e(TAG, "WiFiRtt NOT available");
                }
            } else {
                Log.e(TAG, "Unexpected action: " + sAction + "?");
            }
        }
    }


    /**
     * Returns a request holding one responder built from the scan result, or null when the builder
     * throws or returns null.
     */
    public RangingRequest setupRangingRequest(ScanResult scanResult) {
        RangingRequest rangingRequest;

        // define a new ranging request
        RangingRequest.Builder mRangingRequestBuilder = new RangingRequest.Builder();

        // The builder returned here is not used, because the responder is added to
        // mRangingRequestBuilder in place.
        addScanResultToRangeRequest(mRangingRequestBuilder, scanResult, WifiRttScanX.bTwoSidedFlag);

        // burst size
        if (WifiRttScanX.isAtLeastSnowCone()) {
            // setRttBurstSize is only called on Android S or later; older releases keep the
            // platform default.
            mRangingRequestBuilder.setRttBurstSize(WifiRttScanX.nRttBurstSize);
        }

        // build a ranging request
        try {
            rangingRequest = mRangingRequestBuilder.build();
        } catch (Exception ex) {
            Log.e(TAG, "RangeRequest.Builder (setupRangingRequest) " + ex);
            return null;
        }
        if (rangingRequest == null) {
            Log.e(TAG, "RangingRequest is null? (setupRangingRequest)");
            return null;
        }

        if (WifiRttScanX.DBG) Log.w(TAG, "setupRangingRequest - " + rangingRequest);

        // check burst size
        int xRttBurstSize = 0;
        // Below Android S the burst size is read as 0, so a mismatch is logged unless
        // nRttBurstSize is also 0.
        if (WifiRttScanX.isAtLeastSnowCone()) {
            xRttBurstSize = rangingRequest.getRttBurstSize();
        }
        if (xRttBurstSize != WifiRttScanX.nRttBurstSize) {
            Log.e(TAG, "Burst size " + xRttBurstSize + " (not " + WifiRttScanX.nRttBurstSize + ")");
        } else {
            if (WifiRttScanX.DBG) Log.i(TAG, "Burst size set to " + xRttBurstSize);
        }

        return rangingRequest;
    }


    /**
     * Each guard below clears the busy flag and returns without queueing, which ends the periodic
     * chain until onResume calls this method again.
     */
    private void startRangingRequest() {
        // permission check
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            String message = "startRangingRequest - do not have ACCESS_FINE_LOCATION permission";
            Log.e(TAG, message);
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            bRangingBusyFlag = false;
            return;
        }

        // Wifi RTT OK?
        if (! bWifiRttStatus) {
            String message = "startRangingRequest - Wifi RTT not available";
            Log.e(TAG, message);
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            bRangingBusyFlag = false;
            return;
        }

        // background?
        if (bBackgroundFlag) {
            String message = "startRangingRequest - Cannot start ranging in background";
            Log.e(TAG, message);
            bRangingBusyFlag = false;
            return;
        }

        // check that ranging request has proper 802.11mc bit
        if (mScanResult.is80211mcResponder() != WifiRttScanX.bTwoSidedFlag) {
            if (WifiRttScanX.DBG) Log.e(TAG, "startRangingRequest for " + mScanResult.BSSID + (WifiRttScanX.bTwoSidedFlag ? " two-sided" : " one-sided"));
            WifiRttScanX.set80211mcBit(mScanResult, WifiRttScanX.bTwoSidedFlag);
            mRangingRequest = setupRangingRequest(mScanResult);
        } else {
            if (WifiRttScanX.DBG) Log.i(TAG, "startRangingRequest for " + mScanResult.BSSID + (WifiRttScanX.bTwoSidedFlag ? " two-sided" : " one-sided"));
        }

        // count number of range requests
        mNumberOfRangeRequests++;

        try {
            // The main executor runs the callbacks on the UI thread, where they can update views
            // and post to the handler directly.
            Executor mRangingResultsExecutor = getApplication().getMainExecutor();
            mWifiRttManager.startRanging(mRangingRequest, mRangingResultsExecutor, mRttRangingResultCallback);
            bRangingBusyFlag = true;
        } catch (Exception ex) {
            Log.e(TAG, "startRangingRequest - startRanging exception " + ex);
        }
    }


    /**
     * Adds one responder to the builder and returns the builder, or null when the reflective path
     * fails. Tiramisu and later use ResponderConfig.Builder, and setResponderType only from
     * UpsideDownCake. Older releases construct the config through WifiRttScanX.cResponderConfig
     * and add it through WifiRttScanX.mAddResponder.
     */
    public static RangingRequest.Builder addToRangeRequest(RangingRequest.Builder mRangingRequestBuilder, MacAddress macAddress,
                                                           int responderType, boolean bTwoSidedFlag,
                                                           int channelWidth, int iFrequencyMHz,
                                                           int iFrequencyIndex0, int iFrequencyIndex1,
                                                           int preamble) {
        if (WifiRttScanX.isAtLeastTiramisu()) {
            ResponderConfig responderconfig;
            ResponderConfig.Builder responderConfigBuilder = new ResponderConfig.Builder();
            if (WifiRttScanX.isAtLeastUpsideDownCake()) {
                responderConfigBuilder.setResponderType(responderType);
            }
            responderConfigBuilder.set80211mcSupported(bTwoSidedFlag);
            responderConfigBuilder.setCenterFreq0Mhz(iFrequencyIndex0);
            responderConfigBuilder.setCenterFreq1Mhz(iFrequencyIndex1);
            responderConfigBuilder.setChannelWidth(channelWidth);
            responderConfigBuilder.setFrequencyMhz(iFrequencyMHz);
            responderConfigBuilder.setMacAddress(macAddress);
            responderConfigBuilder.setPreamble(preamble);
            responderconfig = responderConfigBuilder.build();
            mRangingRequestBuilder.addResponder(responderconfig);
        } else {
            // create the ResponderConfig and add it through reflection
            Object resp;
            try {
                // The arguments are passed to the reflected constructor in this fixed order, which
                // that constructor must accept.
                resp = WifiRttScanX.cResponderConfig.newInstance(macAddress, responderType, bTwoSidedFlag,
                        channelWidth, iFrequencyMHz, iFrequencyIndex0, iFrequencyIndex1, preamble);
            } catch (Exception ex) {
                Log.e(TAG, "ResponderConfig instantiation failure (addToRangingRequest)" + ex);
                return null;
            }
            try {
                WifiRttScanX.mAddResponder.invoke(mRangingRequestBuilder, resp);
            } catch (Exception ex) {
                Log.e(TAG, "addResponder failure (addToRangingRequest)" + resp);
                return null;
            }
        }

        return mRangingRequestBuilder;
    }


    /**
     * The direct path runs only when bDirectAdditionFlag is set on Android S or later: two-sided
     * uses addAccessPoint and one-sided uses addNon80211mcCapableAccessPoint. Every other case
     * builds the responder explicitly from the BSSID, frequencies, width and the preamble from
     * getPreamble.
     */
    public static RangingRequest.Builder addScanResultToRangeRequest(RangingRequest.Builder mRangingRequestBuilder,
                                                                     ScanResult scanResult, boolean bTwoSidedFlag) {
        // add scan result to range request
        if (bDirectAdditionFlag && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)) {
            if (bTwoSidedFlag) {
                Log.e(TAG, "Adding directly (two-sided) " + scanResult + " (responder " + scanResult.is80211mcResponder() + ")");
                mRangingRequestBuilder.addAccessPoint(scanResult);
            } else {
                Log.e(TAG, "Adding directly (one-sided)  " + scanResult + " (responder " + scanResult.is80211mcResponder() + ")");
                mRangingRequestBuilder.addNon80211mcCapableAccessPoint(scanResult);
            }
        } else {
            return addToRangeRequest(mRangingRequestBuilder, MacAddress.fromString(scanResult.BSSID),
                    ResponderConfig.RESPONDER_AP, bTwoSidedFlag, scanResult.channelWidth,
                    scanResult.frequency, scanResult.centerFreq0,
                    scanResult.centerFreq1, getPreamble(scanResult));
        }

        return mRangingRequestBuilder;
    }


    /**
     * Chooses the preamble from the scan's information elements, in the order HE, then VHT outside
     * 2.4 GHz, then HT, then LEGACY. For example, a 5 GHz AP with HT and VHT elements gets VHT,
     * while the same elements at 2.4 GHz give HT. PREAMBLE_EHT is never returned.
     */
    public static int getPreamble(ScanResult scanResult) {
        int preamble = -1;

        // Information elements are only read on Android R or later; earlier releases go straight
        // to the channel-width fallback.
        if (WifiRttScanX.isAtLeastRedVelvetCake()) {
            List<ScanResult.InformationElement> informationElements = scanResult.getInformationElements();
            if (informationElements.size() != 0) {
                boolean bExtHeCapabilitiesFlag = false;
                boolean bHtCapabilitiesFlag = false;
                boolean bVhtCapabilitiesFlag = false;
                for (ScanResult.InformationElement informationElement: informationElements) {
                    int id = informationElement.getId();
                    int idExt = informationElement.getIdExt();
                    switch (id) {
                        case EID_HT_CAPABILITIES:
                            bHtCapabilitiesFlag = true;
                            break;
                        case EID_VHT_CAPABILITIES:
                            bVhtCapabilitiesFlag = true;
                            break;
                        case EID_EXTENSION_PRESENT:
                            if (idExt == EID_EXT_HE_CAPABILITIES) {
                                bExtHeCapabilitiesFlag = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (bExtHeCapabilitiesFlag) {
                    preamble = PREAMBLE_HE;
                } else {
                    if ((! WifiRttScanX.is24GHz(scanResult.frequency)) && bVhtCapabilitiesFlag) {
                        preamble = PREAMBLE_VHT;
                    } else {
                        if (bHtCapabilitiesFlag) {
                            preamble = PREAMBLE_HT;
                        } else {
                            preamble = PREAMBLE_LEGACY;
                        }
                    }
                }
            } else {
                Log.e(TAG, "getPreamble - scan Results do not contain IEs");
            }
        } else {
            Log.e(TAG, "API " + Build.VERSION.SDK_INT + " does not provide easy access to IEs");
        }

        // -1 means the elements were unavailable or empty. The channel width then decides: 80 MHz
        // gives VHT, 160 or 320 MHz gives HE, and every other width gives HT.
        if (preamble < 0) {
            Log.e(TAG, "getPreamble - using backup method to select preamble");
            switch (scanResult.channelWidth) {
                case ScanResult.CHANNEL_WIDTH_20MHZ:
                    // fall through
                case ScanResult.CHANNEL_WIDTH_40MHZ:
                    preamble = PREAMBLE_HT;
                    break;
                case ScanResult.CHANNEL_WIDTH_80MHZ:
                    preamble = PREAMBLE_VHT;
                    break;
                case ScanResult.CHANNEL_WIDTH_160MHZ:
                    // fall through
                case ScanResult.CHANNEL_WIDTH_320MHZ:
                    preamble = PREAMBLE_HE;
                    break;
                default:
                    preamble = PREAMBLE_HT;
                    break;
            }
        }
        return preamble;
    }


    /**
     * Returns 0 for an empty history, a plain mean for one or two samples, and the trimmed mean
     * from three samples on. For example, [1000, 1300] gives 1150.
     */
    private static float getDistanceMean() {
        if (mStatisticRangeHistory.size() == 0) {
            return 0.0f;  // missing data
        }

        if (mStatisticRangeHistory.size() < 3) {
            float distanceSum = 0.0f;
            for (int distance : mStatisticRangeHistory) {
                distanceSum += distance;
            }
            return distanceSum / mStatisticRangeHistory.size();
        } else {
            return getDistanceMeanRobust();
        }
    }


    /**
     * Drops one smallest and one largest value before averaging; for example, [1000, 1200, 5000]
     * gives (7200 - 1000 - 5000) / 1 = 1200. Below three samples it defers to getDistanceMean,
     * whose own size check keeps the two methods from calling each other again.
     */
    private static float getDistanceMeanRobust() {
        if (mStatisticRangeHistory.size() < 3) {
            return getDistanceMean();
        } else {
            float distanceSum = 0.0f;
            float distanceMin = mStatisticRangeHistory.get(0);
            float distanceMax = mStatisticRangeHistory.get(0);
            for (int distance: mStatisticRangeHistory) {
                if (distance < distanceMin) {
                    distanceMin = distance;
                } else if (distance > distanceMax) {
                    distanceMax = distance;
                }
                distanceSum += distance;
            }
            // mean without the smallest and the largest value
            return (distanceSum - distanceMin - distanceMax) / (mStatisticRangeHistory.size() - 2);
        }
    }


    /**
     * Appends until the list holds mSampleSize entries, then overwrites in a ring. With a window
     * of 3, the fourth sample replaces index 0 and the fifth replaces index 1.
     */
    private static void addDistanceToHistory(int distance) {
        if (mStatisticRangeHistory.size() >= mSampleSize) {
            // a window made smaller first drops the oldest entries beyond it
            while (mStatisticRangeHistory.size() > mSampleSize) {
                if (mStatisticRangeHistoryEndIndex >= mStatisticRangeHistory.size()) mStatisticRangeHistoryEndIndex = 0;
                mStatisticRangeHistory.remove(mStatisticRangeHistoryEndIndex);
            }
            // history is full: overwrite the oldest entry
            if (mStatisticRangeHistoryEndIndex >= mSampleSize) {
                mStatisticRangeHistoryEndIndex = 0;
            }
            // The index advances past the write and wraps back to 0 on the next call once it
            // reaches mSampleSize.
            mStatisticRangeHistory.set(mStatisticRangeHistoryEndIndex, distance);
            mStatisticRangeHistoryEndIndex++;
        } else {
            mStatisticRangeHistory.add(distance);
        }
    }


    /**
     * Returns 0 when the standard-deviation history is empty, which the display turns into N/A;
     * the branch taken depends on the size of the distance history.
     */
    private static float getStandardDeviationOfDistanceMean() {
        if (mStatisticRangeSDHistory.size() == 0) {
            return 0.0f;  // missing data
        }

        if (mStatisticRangeHistory.size() < 3) {
            float distanceSDSum = 0.0f;
            for (int distanceSD : mStatisticRangeSDHistory) {
                distanceSDSum += distanceSD;
            }
            return distanceSDSum / mStatisticRangeHistory.size();
        } else {
            return getStandardDeviationOfDistanceMeanRobust();
        }
    }


    /**
     * Trims one minimum and one maximum standard deviation, in the same way as
     * getDistanceMeanRobust.
     */
    private static float getStandardDeviationOfDistanceMeanRobust() {
        if (mStatisticRangeHistory.size() < 3) {
            return getStandardDeviationOfDistanceMean();
        } else {
            float distanceSDSum = 0.0f;
            float distanceSDMin = mStatisticRangeSDHistory.get(0);
            float distanceSDMax = mStatisticRangeSDHistory.get(0);
            for (int distanceSD: mStatisticRangeSDHistory) {
                if (distanceSD < distanceSDMin) {
                    distanceSDMin = distanceSD;
                } else if (distanceSD > distanceSDMax) {
                    distanceSDMax = distanceSD;
                }
                distanceSDSum += distanceSD;
            }

            return (distanceSDSum - distanceSDMin - distanceSDMax) / (mStatisticRangeHistory.size() - 2);
        }
    }


    /**
     * The same ring-buffer update as addDistanceToHistory, applied to standard deviations in
     * millimetres with their own write index.
     */
    private static void addStandardDeviationOfDistanceToHistory(int distanceSD) {
        if (mStatisticRangeSDHistory.size() >= mSampleSize) {
            // a window made smaller first drops the oldest entries beyond it
            while (mStatisticRangeSDHistory.size() > mSampleSize) {
                if (mStatisticRangeSDHistoryEndIndex >= mStatisticRangeSDHistory.size()) mStatisticRangeSDHistoryEndIndex = 0;
                mStatisticRangeSDHistory.remove(mStatisticRangeSDHistoryEndIndex);
            }
            if (mStatisticRangeSDHistoryEndIndex >= mSampleSize) {
                mStatisticRangeSDHistoryEndIndex = 0;
            }
            mStatisticRangeSDHistory.set(mStatisticRangeSDHistoryEndIndex, distanceSD);
            mStatisticRangeSDHistoryEndIndex++;
        } else {
            mStatisticRangeSDHistory.add(distanceSD);
        }
    }


    /**
     * The same ring-buffer update for RSSI in dBm, with its own write index.
     */
    private static void addRSSIToHistory(int rssi) {
        if (mStatisticRSSIHistory.size() >= mSampleSize) {
            // a window made smaller first drops the oldest entries beyond it
            while (mStatisticRSSIHistory.size() > mSampleSize) {
                if (mStatisticRSSIHistoryEndIndex >= mStatisticRSSIHistory.size()) mStatisticRSSIHistoryEndIndex = 0;
                mStatisticRSSIHistory.remove(mStatisticRSSIHistoryEndIndex);
            }
            if (mStatisticRSSIHistoryEndIndex >= mSampleSize) {
                mStatisticRSSIHistoryEndIndex = 0;
            }
            mStatisticRSSIHistory.set(mStatisticRSSIHistoryEndIndex, rssi);
            mStatisticRSSIHistoryEndIndex++;
        } else {
            mStatisticRSSIHistory.add(rssi);
        }
    }


    /**
     * Plain mean with no trimming; for example, [-60, -62, -70] gives -64.0. An empty history
     * returns 0.
     */
    private static float getRSSIMean() {
        if (mStatisticRSSIHistory.size() == 0) {
            return 0.0f;  // missing data
        }

        float rssiSum = 0.0f;
        for (int rssi: mStatisticRSSIHistory) {
            rssiSum += rssi;
        }
        return rssiSum / mStatisticRSSIHistory.size();
    }


    /**
     * Clears the counters and histories while the ranging chain keeps running; the next accepted
     * sample starts new statistics.
     */
    public static void onResetButtonClick(View view) {
        if (WifiRttScanX.DBG) {
            Log.d(TAG, "onResetButtonClick: Reset data");
        }
        resetData();
    }


    /**
     * Passes the same scan result to LoggingActivity; this activity's onPause then saves the
     * settings and stops the chain.
     */
    public void onLoggingButtonClick(View view){
        Intent intent = new Intent().setClass(this, LoggingActivity.class);
        intent.putExtra(WifiRttScanX.SCAN_RESULT_EXTRA,mScanResult);
        if (WifiRttScanX.DBG) Log.w(TAG, "onLoggingButtonClick() - starting logging intent");
        startActivity(intent);
    }


    /**
     * Maps the preamble codes to their names; anything else, including the -1 that getPreamble
     * never returns, gives "UNKNOWN".
     */
    public static String decodePreamble(int preamble) {
        return switch (preamble) {
            case PREAMBLE_LEGACY -> "LEGACY";
            case PREAMBLE_HT -> "HT";
            case PREAMBLE_VHT -> "VHT";
            case PREAMBLE_HE -> "HE";
            case PREAMBLE_EHT -> "EHT";
            default -> "UNKNOWN";
        };
    }


    /**
     * The handler that was the default before onCreate installed mUncaughtExceptionHandler.
     */
    private Thread.UncaughtExceptionHandler mPreviousUncaughtExceptionHandler;
    /**
     * Writes a crash file for the first uncaught exception, finishes the activity, and then passes
     * the exception to the handler it replaced. The count lives in WifiRttScanX, so it is shared
     * by everything that uses it.
     */
    public final Thread.UncaughtExceptionHandler mUncaughtExceptionHandler = (t, e) -> {
        Log.e(TAG, "UnCaughtExceptionHandler " + WifiRttScanX.exceptionCount);
        // Only the first uncaught exception writes a crash file. Any later one, including one
        // thrown while writing, finishes the activity without a report.
        if (WifiRttScanX.exceptionCount++ > 0) {
            finish();
            if (mPreviousUncaughtExceptionHandler != null) mPreviousUncaughtExceptionHandler.uncaughtException(t, e);
            return;
        }
        try {
            // The file is opened in the directory named by the crash_file_directory resource; the
            // version line comes first.
            WifiRttScanX.dataCrashOut = WifiRttScanX.setupCrashFile(getString(R.string.crash_file_directory));
            WifiRttScanX.writeCrashString(WifiRttScanX.dataCrashOut, "RttScan " + WifiRttScanX.appVersionInfo() + "\n\n");

            // append exception traceback information
            Throwable throwable = e;
            // Walks the cause chain: the top exception is labelled "Exception:" and each cause
            // "Caused by:". Each frame is written as file:line>> method().
            while (throwable != null) {
                if (throwable == e) {
                    WifiRttScanX.writeCrashString(WifiRttScanX.dataCrashOut, "Exception: ");
                } else {
                    WifiRttScanX.writeCrashString(WifiRttScanX.dataCrashOut, "Caused by: ");
                }
                WifiRttScanX.writeCrashString(WifiRttScanX.dataCrashOut, throwable + "\n\n");
                for (StackTraceElement ste: throwable.getStackTrace()) {
                    WifiRttScanX.writeCrashString(WifiRttScanX.dataCrashOut, ste.getFileName() + ":" + ste.getLineNumber() + ">> " + ste.getMethodName() + "()\n");
                }
                WifiRttScanX.writeCrashString(WifiRttScanX.dataCrashOut, "\n");
                throwable = throwable.getCause();
            }

            // append build information
            WifiRttScanX.writeCrashString(WifiRttScanX.dataCrashOut, WifiRttScanX.buildInfo());
        } catch (Exception ex) {  // catch all exceptions
            Log.e(TAG, "Exception " + ex);
        } finally {
            // Closed in finally, so a failure part way through still releases the file.
            WifiRttScanX.closeCrashFile(WifiRttScanX.dataCrashOut);  // just in case
        }
        Log.e(TAG, "Exiting after writing unhandled exception - finish");
        finish();
        // The handler this one replaced ends the process.
        if (mPreviousUncaughtExceptionHandler != null) mPreviousUncaughtExceptionHandler.uncaughtException(t, e);
    };


    // assist in state control

    private static String stateSummary() {
        // Builds a one-line summary of the persisted settings for debug logging.
        return " SampleSize: " + mSampleSize +
                " RangingDelay: " + mRangingDelay + " msec" +
                "  TwoSided: " + WifiRttScanX.bTwoSidedFlag +
                " RttBurstSize: " + WifiRttScanX.nRttBurstSize +
                " Threshold dBm: " + WifiRttScanX.mThresholdDbm;
    }


    /**
     * Writes the same five keys that restoreState reads. commit() writes synchronously and reports
     * failure, which is only logged.
     */
    private static void saveState() {
        // save activity state to permanent memory
        SharedPreferences.Editor ed = mPrefs.edit();

        ed.putInt("SampleSize", mSampleSize);
        ed.putInt("RangingDelay", mRangingDelay);

        ed.putBoolean("TwoSided", WifiRttScanX.bTwoSidedFlag);
        ed.putInt("RttBurstSize", WifiRttScanX.nRttBurstSize);

        ed.putInt("ThresholdDbm", WifiRttScanX.mThresholdDbm);

        // A failed write leaves the previously stored values in place for the next restoreState.
        if (! ed.commit()) {
            Log.e(TAG, "Failed to write preferences to persistent storage");
        }
        if (WifiRttScanX.DBG) Log.d(TAG, "saveState: " + stateSummary());
    }


    /**
     * Each read uses the current value as its default, so a missing key leaves that setting
     * unchanged. If one read throws, for example because a key holds another type, the settings
     * after it keep their current values.
     */
    private static void restoreState() {
        try {
            mSampleSize = mPrefs.getInt("SampleSize", mSampleSize);
            mRangingDelay = mPrefs.getInt("RangingDelay", mRangingDelay);
            WifiRttScanX.bTwoSidedFlag = mPrefs.getBoolean("TwoSided", WifiRttScanX.bTwoSidedFlag);
            WifiRttScanX.nRttBurstSize = mPrefs.getInt("RttBurstSize", WifiRttScanX.nRttBurstSize);
            WifiRttScanX.mThresholdDbm = mPrefs.getInt("ThresholdDbm", WifiRttScanX.mThresholdDbm);

            if (WifiRttScanX.DBG) Log.d(TAG, "restoreState: " + stateSummary());
        } catch (Exception e) {
            Log.e(TAG, "RestoreState Exception " + e);
        }
    }
}
