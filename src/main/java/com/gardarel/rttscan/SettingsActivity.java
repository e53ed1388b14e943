/*
 * Shows and edits the scanner's settings, which live in public static fields here and in
 * WifiRttScanX and LoggingActivity, where other code can read them without this activity. onCreate
 * loads them from the private "RttScan" preferences, binds switches and text fields whose
 * listeners write straight into those statics, and installs a crash handler that writes a report
 * file before passing the exception on. onPause and the save button write the settings back to
 * preferences, and the save button also returns them as result extras. The static helpers at the
 * end read a JSON file with comment lines removed, then parse it, retrying with small comma and
 * colon edits when parsing fails.
 */
package com.gardarel.rttscan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.math.MathUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity
{
    private static final String TAG = "SettingsActivity";

    static final boolean bFlushCommentsFlag = true;

    /**
     * Static so the static saveState and restoreState can reach it; it is null until onCreate
     * assigns it, so neither may run before then.
     */
    private static SharedPreferences mPrefs = null;

    public static boolean mLogToFile = true; // True - dump results to file; False - don't
    public static boolean mOnlyKeepLastFile = false; // True - keep only the most recent file (to save space); False - keep everything

    /**
     * The settings field clamps this to 0 through 200 and stores 0 when the text does not parse.
     */
    public static float mTrueRangeStart = 0.50f; // typical starting number in meters
    /**
     * The settings field clamps this to -10 through 10 and stores 0 when the text does not parse.
     */
    public static float mTrueRangeIncrement = 0.50f; // typical value in meters
    /**
     * The settings field clamps this to 0 through 10000 and stores 0 when the text does not parse.
     */
    public static int mRangingPeriod = 100; // ranging period in ms
    public static boolean mUseTimerToStop = true; // use mTimerInterval to stop and restart ranging
    /**
     * The settings field clamps this to 0 through 10000 and stores 0 when the text does not parse.
     */
    public static int mTimerInterval = 10; // ranging interval in seconds

    /**
     * The default handler that was in place when onCreate ran; the crash handler passes exceptions
     * on to it, and onDestroy puts it back.
     */
    private Thread.UncaughtExceptionHandler mPreviousUncaughtExceptionHandler;

    /**
     * Writes the exception, its cause chain and build info to the crash file, then closes the
     * activity and hands the exception on to the handler it replaced.
     */
    public final Thread.UncaughtExceptionHandler mUncaughtExceptionHandler = (thread, ex) ->
    {
        Log.e(TAG, "UnCaughtExceptionHandler " + WifiRttScanX.exceptionCount);
        // Post-increment: only the first exception reaches the crash file. Any later one,
        // including an exception thrown while writing the crash, finishes without a report.
        if (WifiRttScanX.exceptionCount++ > 0)
        {
            finish();
            if (mPreviousUncaughtExceptionHandler != null) mPreviousUncaughtExceptionHandler.uncaughtException(thread, ex);
            return;
        }
        try
        {
            // The file is closed in the finally block below, so a failure part way through the
            // report still releases it.
            WifiRttScanX.dataCrashOut = WifiRttScanX.setupCrashFile(getString(R.string.crash_file_directory));
            WifiRttScanX.writeCrashString(WifiRttScanX.dataCrashOut, "RttScan " + WifiRttScanX.appVersionInfo() + "\n\n");
            // Walks the cause chain, so the thrown exception comes first and each nested cause
            // follows it in turn.
            for (Throwable ez = ex; ez != null; ez = ez.getCause())
            {
                if (ez == ex)
                {
                    WifiRttScanX.writeCrashString(WifiRttScanX.dataCrashOut, "Exception: ");
                } else
                {
                    WifiRttScanX.writeCrashString(WifiRttScanX.dataCrashOut, "Caused by: ");
                }

                WifiRttScanX.writeCrashString(WifiRttScanX.dataCrashOut, ez + "\n\n");

                for (StackTraceElement element : ez.getStackTrace())
                {
                    // Each frame becomes one line such as "Foo.java:42>> run()".
                    WifiRttScanX.writeCrashString(WifiRttScanX.dataCrashOut, element.getFileName() + ":" + element.getLineNumber() + ">> " + element.getMethodName() + "()\n");
                }
                WifiRttScanX.writeCrashString(WifiRttScanX.dataCrashOut, "\n");
            }
            WifiRttScanX.writeCrashString(WifiRttScanX.dataCrashOut, WifiRttScanX.buildInfo());
        } catch (Exception exex)
        {
            Log.e(TAG, "Exception " + exex);
        } finally
        {
            WifiRttScanX.closeCrashFile(WifiRttScanX.dataCrashOut);
        }

        Log.e(TAG, "Exiting after writing unhandled exception - finish");
        // Handing the exception to the handler saved in onCreate lets whatever was installed
        // before this activity still act on the crash; when none was saved, nothing more happens
        // here.
        finish();
        if (mPreviousUncaughtExceptionHandler != null) mPreviousUncaughtExceptionHandler.uncaughtException(thread, ex);
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (WifiRttScanX.DBG)
            Log.d(TAG, "onCreate() " + savedInstanceState + getString(R.string.create_attention));
        setContentView(R.layout.activity_settings);

        // Must come before restoreState, which reads through mPrefs.
        mPrefs = getSharedPreferences("RttScan", Context.MODE_PRIVATE);
        restoreState();
        // Runs after restoreState so each view starts out showing the restored values, not the
        // built-in defaults.
        initializeUiElements();

        // Saved before replacing it so the chain to the earlier handler is kept.
        mPreviousUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(mUncaughtExceptionHandler);
        if (WifiRttScanX.DBG)
            Log.v(TAG, "Set up uncaught exception handler");
    }


    public void initializeUiElements()
    {
        TextView mVersionView = findViewById(R.id.settings_version);
        mVersionView.setText(String.format("%s %s", getString(R.string.version), BuildConfig.VERSION_NAME));

        ////////////////////////////////////////////////////////////////////////////
        // Log to file options

        Switch mLogToFileSwitch = findViewById(R.id.settings_log_to_file_switch);
        // Each switch starts from its static value, and its click listener copies the new checked
        // state straight back, so the change takes effect before anything is saved.
        mLogToFileSwitch.setChecked(mLogToFile);
        mLogToFileSwitch.setOnClickListener((v) ->
        {
            mLogToFile = mLogToFileSwitch.isChecked();
            if (WifiRttScanX.DBG)
                Log.w(TAG, "LogToFileSwitch " + mLogToFile);
        });

        ////////////////////////////////////////////////////////////////////////////
        Switch mOnlyKeepLastFileSwitch = findViewById(R.id.settings_only_keep_last_file_switch);
        mOnlyKeepLastFileSwitch.setChecked(mOnlyKeepLastFile);
        mOnlyKeepLastFileSwitch.setOnClickListener((v) ->
        {
            mOnlyKeepLastFile = mOnlyKeepLastFileSwitch.isChecked();
            if (WifiRttScanX.DBG)
                Log.w(TAG, "OnlyKeepLastFileSwitch " + mOnlyKeepLastFile);
        });

        ////////////////////////////////////////////////////////////////////////////
        Switch mUseTimerToStopSwitch = findViewById(R.id.settings_use_timer_to_stop_switch);
        mUseTimerToStopSwitch.setChecked(mUseTimerToStop);
        mUseTimerToStopSwitch.setOnClickListener((v) ->
        {
            mUseTimerToStop = mUseTimerToStopSwitch.isChecked();
            if (WifiRttScanX.DBG)
                Log.w(TAG, "UseTimerToStopSwitch " + mUseTimerToStop);
        });

        ////////////////////////////////////////////////////////////////////////////
        Switch bTwoSidedSwitch = findViewById(R.id.settings_use_RTT_switch);
        // This switch writes a flag owned by WifiRttScanX, not one of this class's fields.
        bTwoSidedSwitch.setChecked(WifiRttScanX.bTwoSidedFlag);
        bTwoSidedSwitch.setOnClickListener((v) ->
        {
            WifiRttScanX.bTwoSidedFlag = bTwoSidedSwitch.isChecked();
            if (WifiRttScanX.DBG)
                Log.w(TAG, "TwoSidedSwitch " + WifiRttScanX.bTwoSidedFlag);
        });

        ////////////////////////////////////////////////////////////////////////////
        EditText mLogFilePrefixEditText = findViewById(R.id.settings_log_file_prefix_value);
        // The prefix is updated on every keystroke, so clearing the field leaves an empty prefix.
        mLogFilePrefixEditText.setText(LoggingActivity.mLogFilePrefix);
        mLogFilePrefixEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                LoggingActivity.mLogFilePrefix = String.valueOf(s);
                if (WifiRttScanX.DBG)
                    Log.w(TAG, "afterTextChanged \"" + s + "\"");
            }
        });

        ////////////////////////////////////////////////////////////////////////////
        EditText mTrueRangeStartEditText = findViewById(R.id.settings_true_range_start_value);
        // Listeners are attached after this first setText, so the initial value is not parsed
        // back.
        mTrueRangeStartEditText.setText(String.format("%s", mTrueRangeStart));
        mTrueRangeStartEditText.setOnFocusChangeListener((v, hasFocus) ->
        {
            // On gaining or losing focus the field is rewritten with the stored value, which shows
            // the result of clamping. For example, typing 250 stores 200.0, and leaving the field
            // shows "200.0". This setText fires afterTextChanged again, which parses the same
            // value.
            mTrueRangeStartEditText.setText(String.format("%s", mTrueRangeStart));
            if (WifiRttScanX.DBG)
                Log.i(TAG, "onFocusChanged  TrueRangeStart " + mTrueRangeStart);
        });
        mTrueRangeStartEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                try
                {
                    // An empty or partial entry such as "" or "." throws NumberFormatException,
                    // and the catch below stores 0.
                    mTrueRangeStart = Float.parseFloat(String.valueOf(s));
                    mTrueRangeStart = MathUtils.clamp(mTrueRangeStart, 0.0f, 200.0f); // on a scale of the tape measure length
                } catch (Exception e)
                {
                    mTrueRangeStart = 0.0f;
                }
                if (WifiRttScanX.DBG)
                    Log.w(TAG, "afterTextChanged \"" + s + "\" TrueRangeStart " + mTrueRangeStart);
            }
        });

        ////////////////////////////////////////////////////////////////////////////
        EditText mTrueRangeIncrementEditText = findViewById(R.id.settings_true_range_increment_value);
        mTrueRangeIncrementEditText.setText(String.format("%s", mTrueRangeIncrement));
        mTrueRangeIncrementEditText.setOnFocusChangeListener((v, hasFocus) ->
        {
            mTrueRangeIncrementEditText.setText(String.format("%s", mTrueRangeIncrement));
            if (WifiRttScanX.DBG)
                Log.i(TAG, "onFocusChanged  TrueRangeIncrement " + mTrueRangeIncrement);
        });
        mTrueRangeIncrementEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                try
                {
                    // While a negative number is being typed, the lone "-" fails to parse and
                    // stores 0 until a digit follows.
                    mTrueRangeIncrement = Float.parseFloat(String.valueOf(s));
                    mTrueRangeIncrement = MathUtils.clamp(mTrueRangeIncrement, -10.0f, 10.0f);
                } catch (Exception e)
                {
                    mTrueRangeIncrement = 0.0f;
                }
                if (WifiRttScanX.DBG)
                    Log.w(TAG, "afterTextChanged \"" + s + "\" TrueRangeIncrement " + mTrueRangeIncrement);
            }
        });

        ////////////////////////////////////////////////////////////////////////////
        EditText mRangingPeriodEditText = findViewById(R.id.settings_ranging_period_value);
        mRangingPeriodEditText.setText(String.format("%s", mRangingPeriod));
        mRangingPeriodEditText.setOnFocusChangeListener((v, hasFocus) ->
        {
            mRangingPeriodEditText.setText(String.format("%s", mRangingPeriod));
            if (WifiRttScanX.DBG)
                Log.i(TAG, "onFocusChanged  RangingPeriod " + mRangingPeriod);
        });
        mRangingPeriodEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int after)
            {
            }
            @Override
            public void afterTextChanged(Editable s)
            {
                try
                {
                    // Integer.parseInt rejects a decimal point, so "100.5" stores 0, as an empty
                    // field does.
                    mRangingPeriod = Integer.parseInt(String.valueOf(s));
                    mRangingPeriod = MathUtils.clamp(mRangingPeriod, 0, 10000);
                } catch (Exception e)
                {
                    mRangingPeriod = 0;
                }
                if (WifiRttScanX.DBG)
                    Log.w(TAG, "afterTextChanged \"" + s + "\" RangingPeriod " + mRangingPeriod + " msec");
            }
        });

        ////////////////////////////////////////////////////////////////////////////
        EditText mTimerIntervalEditText = findViewById(R.id.settings_timer_interval_value);
        mTimerIntervalEditText.setText(String.format("%s", mTimerInterval));
        mTimerIntervalEditText.setOnFocusChangeListener((v, hasFocus) ->
        {
            mTimerIntervalEditText.setText(String.format("%s", mTimerInterval));
            if (WifiRttScanX.DBG)
                Log.i(TAG, "onFocusChanged  TimerInterval " + mTimerInterval);
        });
        mTimerIntervalEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int after)
            {
            }
            @Override
            public void afterTextChanged(Editable s)
            {
                try
                {
                    // Same rules as the ranging period: a value above 10000 becomes 10000, and
                    // text that does not parse stores 0.
                    mTimerInterval = Integer.parseInt(String.valueOf(s));
                    mTimerInterval = MathUtils.clamp(mTimerInterval, 0, 10000);
                } catch (Exception e)
                {
                    mTimerInterval = 0;
                }
                if (WifiRttScanX.DBG)
                    Log.w(TAG, "afterTextChanged \"" + s + "\" TimerInterval " + mTimerInterval + " sec");
            }
        });

        ////////////////////////////////////////////////////////////////////////////
        TextView mBurstValueTextView = findViewById(R.id.ranging_burst_edit_value);
        TextView mBurstLabelTextView = findViewById(R.id.ranging_burst_label);
        // The label shows the allowed range from WifiRttScanX's minimum and maximum, the same
        // bounds that the clamp below applies.
        mBurstLabelTextView.setText(String.format("%s (%d - %d)", getString(R.string.burst_label_activity_access_point_ranging_results), WifiRttScanX.nMinRttBurstSize, WifiRttScanX.nMaxRttBurstSize));
        mBurstValueTextView.setText(String.format("%s", WifiRttScanX.nRttBurstSize));
        mBurstValueTextView.setOnFocusChangeListener((v, hasFocus) ->
        {
            mBurstValueTextView.setText(String.format("%s", WifiRttScanX.nRttBurstSize));
            if (WifiRttScanX.DBG)
                Log.i(TAG, "onFocusChanged  RttBurstSize " + WifiRttScanX.nRttBurstSize);
        });
        mBurstValueTextView.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                try
                {
                    WifiRttScanX.nRttBurstSize = Integer.parseInt(String.valueOf(s));
                    WifiRttScanX.nRttBurstSize = MathUtils.clamp(WifiRttScanX.nRttBurstSize, WifiRttScanX.nMinRttBurstSize, WifiRttScanX.nMaxRttBurstSize);
                } catch (Exception e)
                {
                    // Unlike the other numeric fields, a value that does not parse falls back to
                    // WifiRttScanX's default burst size, not to 0.
                    WifiRttScanX.nRttBurstSize = WifiRttScanX.nDefaultRttBurstSize;
                }
                if (WifiRttScanX.DBG)
                    Log.i(TAG, "afterTextChanged \"" + s + "\" RttBurstSize " + WifiRttScanX.nRttBurstSize);
            }
        });

        ////////////////////////////////////////////////////////////////////////////
        TextView mFilterValueTextView = findViewById(R.id.ranging_filter_edit_value);
        TextView mFilterLabelTextView = findViewById(R.id.ranging_filter_label);
        mFilterLabelTextView.setText(getString(R.string.filter_label_activity_access_point_ranging_results));
        mFilterValueTextView.setText(String.format("%s", WifiRttScanX.mThresholdDbm));
        mFilterValueTextView.setOnFocusChangeListener((v, hasFocus) ->
        {
            mFilterValueTextView.setText(String.format("%s", WifiRttScanX.mThresholdDbm));
            if (WifiRttScanX.DBG)
                Log.i(TAG, "onFocusChanged  ThresholdDbm " + WifiRttScanX.mThresholdDbm);
        });
        mFilterValueTextView.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if (WifiRttScanX.DBG)
                    Log.e(TAG, "Editable \"" + s + "\"");
                try
                {
                    int nValue = Integer.parseInt(String.valueOf(s));
                    // Every keystroke is clamped, so typing -80 passes through "-" (parse fails,
                    // old value kept) and "-8" (clamped to -10) before "-80" is stored.
                    WifiRttScanX.mThresholdDbm = MathUtils.clamp(nValue, -120, -10);
                } catch (Exception e)
                {
                    // A value that does not parse leaves mThresholdDbm unchanged rather than
                    // resetting it.
                    Log.e(TAG, "Exception \"" + s + "\"");
                }
                if (WifiRttScanX.DBG)
                    Log.i(TAG, "afterTextChanged \"" + s + "\" ThresholdDbm " + WifiRttScanX.mThresholdDbm);
            }
        });
    }

    /*
     * Our activity resumes
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (WifiRttScanX.DBG)
            Log.d(TAG, "onResume()");
        // Reloads the statics from the values the last saveState wrote; the views are not
        // rewritten here.
        restoreState();
    }

    /*
     * Save any transient settings in onPause in case our app is suspended while in background.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        if (WifiRttScanX.DBG)
            Log.d(TAG, "onPause()");
        // Persists whatever the listeners have already written into the statics.
        saveState();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The handler this activity installed no longer holds it once it is gone.
        if (Thread.getDefaultUncaughtExceptionHandler() == mUncaughtExceptionHandler)
            Thread.setDefaultUncaughtExceptionHandler(mPreviousUncaughtExceptionHandler);
    }

    /**
     * Saves, then returns every setting to the caller as extras, under the preference keys, and
     * finishes.
     */
    public void onSaveSettingsButtonClick(View view)
    {
        // Writes preferences first so the returned values and the stored ones match.
        saveState();

        if (WifiRttScanX.DBG)
            Log.w(TAG, "onSaveSettingsButtonClick: - finish");

        // The extra keys are the same strings that saveState and restoreState use for preferences.
        Intent result = new Intent();
        result.putExtra("LogToFile", mLogToFile);
        result.putExtra("OnlyKeepLastFile", mOnlyKeepLastFile);
        result.putExtra("LogFilePrefix", LoggingActivity.mLogFilePrefix);
        result.putExtra("TrueRangeStart", mTrueRangeStart);
        result.putExtra("TrueRangeIncrement", mTrueRangeIncrement);
        result.putExtra("RangingPeriod", mRangingPeriod);
        result.putExtra("UseTimerToStop", mUseTimerToStop);
        result.putExtra("TimerInterval", mTimerInterval);

        result.putExtra("TwoSided", WifiRttScanX.bTwoSidedFlag);
        result.putExtra("RttBurstSize", WifiRttScanX.nRttBurstSize);
        result.putExtra("ThresholdDbm", WifiRttScanX.mThresholdDbm);
        // The caller gets RESULT_OK only through this button; leaving by other paths sets no
        // result here.
        setResult(RESULT_OK, result);

        finish();
    }

    private static String stateSummary()
    {
        // Used only for the debug log in saveState.
        return ("LogToFile: " + mLogToFile) +
                (" OnlyKeepLastFile: " + mOnlyKeepLastFile) +
                (" LogFilePrefix: \"" + LoggingActivity.mLogFilePrefix + "\"") +
                (" TrueRangeStart: " + mTrueRangeStart) +
                (" TrueRangeIncrement: " + mTrueRangeIncrement) +
                (" RangingPeriod: " + mRangingPeriod) +
                (" UseTimerToStop: " + mUseTimerToStop) +
                (" TimerInterval: " + mTimerInterval) +
                (" TwoSided: " + WifiRttScanX.bTwoSidedFlag) +
                (" RttBurstSize: " + WifiRttScanX.nRttBurstSize) +
                (" ThresholdDbm: " + WifiRttScanX.mThresholdDbm);
    }

    private static void saveState()
    {
        // Keys here must match those in restoreState and in the result extras; renaming one means
        // renaming it in all three.
        SharedPreferences.Editor ed = mPrefs.edit();

        ed.putBoolean("LogToFile", mLogToFile);
        ed.putBoolean("OnlyKeepLastFile", mOnlyKeepLastFile);
        ed.putString("LogFilePrefix", LoggingActivity.mLogFilePrefix);

        ed.putFloat("TrueRangeStart", mTrueRangeStart);
        ed.putFloat("TrueRangeIncrement", mTrueRangeIncrement);

        ed.putInt("RangingPeriod", mRangingPeriod);
        ed.putBoolean("UseTimerToStop", mUseTimerToStop);
        ed.putInt("TimerInterval", mTimerInterval);

        ed.putBoolean("TwoSided", WifiRttScanX.bTwoSidedFlag);

        ed.putInt("RttBurstSize", WifiRttScanX.nRttBurstSize);
        ed.putInt("ThresholdDbm", WifiRttScanX.mThresholdDbm);

        // commit writes synchronously and reports failure by returning false, which is only
        // logged.
        if (!ed.commit())
            Log.e(TAG, "Failed to write preferences to persistent storage");

        if (WifiRttScanX.DBG)
            Log.d(TAG, "saveState: " + stateSummary());
    }

    private static void restoreState()
    {
        try
        {
            // Each read uses the current static value as its default, so a key that was never
            // saved keeps the built-in or previous value.
            mLogToFile = mPrefs.getBoolean("LogToFile", mLogToFile);
            mOnlyKeepLastFile = mPrefs.getBoolean("OnlyKeepLastFile", mOnlyKeepLastFile);
            LoggingActivity.mLogFilePrefix = mPrefs.getString("LogFilePrefix", LoggingActivity.mLogFilePrefix);

            mTrueRangeStart = mPrefs.getFloat("TrueRangeStart", mTrueRangeStart);
            mTrueRangeIncrement = mPrefs.getFloat("TrueRangeIncrement", mTrueRangeIncrement);

            mRangingPeriod = mPrefs.getInt("RangingPeriod", mRangingPeriod);
            mUseTimerToStop = mPrefs.getBoolean("UseTimerToStop", mUseTimerToStop);
            mTimerInterval = mPrefs.getInt("TimerInterval", mTimerInterval);

            WifiRttScanX.bTwoSidedFlag = mPrefs.getBoolean("TwoSided", WifiRttScanX.bTwoSidedFlag);
            WifiRttScanX.nRttBurstSize = mPrefs.getInt("RttBurstSize", WifiRttScanX.nRttBurstSize);
            WifiRttScanX.mThresholdDbm = mPrefs.getInt("ThresholdDbm", WifiRttScanX.mThresholdDbm);
        } catch (Exception ex)
        {
            Log.e(TAG, "RestoreState Exception " + ex);
        }
    }

    /**
     * Returns null when the file is missing or cannot be read, and an empty string when every line
     * is blank or a comment.
     */
    @Nullable
    static String readJsonFile(File file)
    {
        if (WifiRttScanX.DBG)
            Log.v(TAG, "" + file);
        // Lines are appended with no separator, so the result is the whole file joined onto one
        // line.
        StringBuilder sb = new StringBuilder(4096);
        try (InputStream inputStream = new FileInputStream(file);
             InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
             BufferedReader bufferedReader = new BufferedReader(inputStreamReader))
        {
            String line;
            while ((line = bufferedReader.readLine()) != null)
            {
                // Only the first character is tested, so an indented comment line is kept.
                if (line.length() <= 0)
                    continue; // is empty
                char c0 = line.charAt(0);
                // Lines starting with '/' are skipped whole, which covers lines that begin with
                // "//".
                if (c0 == '#' || c0 == '/' || c0 == ';' || c0 == '%')
                {
                    continue; // is comment line
                }

                // Cuts a trailing "//" comment; the cut happens at the first "//" on the line,
                // wherever it falls.
                int iPercent = line.indexOf("//");
                if (iPercent > 0)
                {
                    line = line.substring(0, iPercent);
                }

                sb.append(line);
            }
        } catch (FileNotFoundException ex)
        {
            if (WifiRttScanX.DBG)
                Log.w(TAG, "File " + file + " not found (readJsonFile)");
            return null;
        } catch (IOException ex)
        {
            Log.e(TAG, "File " + file + " I/O exception (readJsonFile)");
            return null;
        }

        return sb.toString();
    }

    /**
     * Returns the parsed object, or null after the repair attempts run out. A long Toast on
     * WifiRttScanX.mainActivity reports any parse that needed edits.
     */
    public static JSONObject parseJsonString(String json)
    {
        JSONObject jObject = null;

        // Counts edits that went on to another parse; when it reaches 4, the loop stops without
        // parsing the fourth edit.
        int count = 0; // count round trips around the loop
        // Index where a comma was last inserted, or -1.
        int addcomma = -1; // allow one thrown comma, no more
        // Index where a comma was last removed, or -1; a comma is not inserted there again.
        int subcomma = -1;
        // Index where an inserted comma was last turned into a colon, or -1.
        int addcol = -1; // allow one edit to each option comma|colon|comma|colon ...

        while (jObject == null)
        {
            try
            {
                // When this succeeds, the break after the catch ends the loop.
                jObject = new JSONObject(json);
            } catch (JSONException ex)
            {
                // logJSONException returns the character index reported by the exception, or -1
                // when it cannot find one.
                int perr = logJSONException(ex);
                // Moves to the character before the reported error; an error reported at index 0,
                // or no index at all, ends the repairs.
                if (--perr < 0)
                {
                    break;
                }
                // Steps back over whitespace and control characters to the last real character
                // before the error.
                while (perr >= 0 && json.charAt(perr) <= ' ')
                {
                    perr--;
                }
                if (perr < 0)
                {
                    break; // nothing but whitespace before the error
                }


                // A comma directly before the error is taken as extra, as in {"a":1,} where it
                // precedes the closing brace, and is removed.
                if (json.charAt(perr) == ',' && perr != addcomma)
                {
                    json = json.substring(0, perr) + json.substring(perr + 1);
                    Log.w(TAG, "Removing comma at " + perr + " (readJsonFile)");
                    subcomma = perr;
                } else if (json.charAt(perr) == ',' && perr == addcomma)
                {
                    // If the comma there is one this loop inserted and the parse still failed at
                    // the same place, the key probably lacked a colon, so the comma becomes ':'.
                    json = json.substring(0, perr) + ":" + json.substring(perr + 1);
                    Log.w(TAG, "Replacing comma at " + perr + " with colon  (readJsonFile)");
                    addcol = perr;
                    addcomma = -1; // that comma is gone; a comma put here again ends the loop
                } else
                {
                    // Otherwise a comma is inserted before that last real character. For {"a":1
                    // "b":2}, an error index of 8 skips the space at 7 and puts the comma at 6,
                    // before the '1'.
                    json = json.substring(0, perr) + "," + json.substring(perr);
                    Log.w(TAG, "Adding a comma at " + perr + " (readJsonFile)");
                    addcomma = perr;
                }
                // These two checks stop the loop when a comma would go back where one was just
                // removed or just turned into a colon, which would undo an earlier edit.
                if (addcomma >= 0 && addcomma == subcomma)
                {
                    Log.e(TAG, "not trying comma where we removed a comma " + addcomma + " " + subcomma);
                } else if (addcomma >= 0 && addcomma == addcol)
                {
                    Log.e(TAG, "not trying a comma where we tried a colon " + addcomma + " " + addcol);
                } else if (++count < 4)
                {
                    continue; // common error is a missing comma
                } else
                {
                    Log.e(TAG, "Giving up - tried four changes to JSON code (readJsonFile)");
                }
            }
            break;
        }
        // count stays 0 when the first failure gives no usable index, so that case returns null
        // without a Toast.
        if (count > 0)
        {
            String str = "Had trouble parsing JSON (" + count + ")  - result " + ((jObject == null) ? "NOT OK" : "MAY BE OK");
            Log.e(TAG, str);
            Toast.makeText(WifiRttScanX.mainActivity, str, Toast.LENGTH_LONG).show();
        }

        return (jObject);
    }

    /**
     * Logs the exception text and a window of text around the failure, and returns the character
     * index that org.json puts in messages of the form "... at character N of <json>", or -1 when
     * the message has no such index.
     */
    static int logJSONException(JSONException ex)
    {
        // Number of characters shown in each log line before and after the error.
        final int nWindow = 64;

        String exString = ex.toString();
        if (exString.length() > nWindow)
        {
            Log.e(TAG, "Unable to parse Json " + exString.substring(0, nWindow) + "...");
        } else
        {
            Log.e(TAG, "Unable to parse Json " + exString);
        }

        String patternStartString = "at character ";
        int indxStart = exString.indexOf(patternStartString);
        if (indxStart < 0)
        {
            return (-1); // not found
        }
        indxStart += patternStartString.length();
        // The number ends at the next space, which comes before " of "; a message that ends right
        // after the number yields -1.
        int indxEnd = exString.indexOf(" ", indxStart);
        if (indxEnd < 0)
        {
            return (-1);
        }

        // character index within the JSON text, as reported by the exception
        int perr0 = -1;
        try
        {
            perr0 = Integer.parseInt(exString.substring(indxStart, indxEnd));
            // Maps the JSON index to a position in the message, since the JSON text starts just
            // after " of ". For example, if the space after "8" is at index 40, the JSON starts at
            // 44, and character 8 of it is at 52.
            int perr = perr0 + indxEnd + " of ".length();
            if (perr >= exString.length())
            {
                // An index past the end of the message cannot be shown, so -1 is returned and no
                // repair is tried.
                return (-1);
            }

            if (perr - nWindow > 0)
            {
                Log.e(TAG, "Before: ..." + exString.substring((perr - nWindow), perr));
            } else
            {
                Log.e(TAG, "Before: " + exString.substring(0, perr));
            }
            if (perr + nWindow < exString.length())
            {
                Log.e(TAG, "After:  " + exString.substring(perr, (perr + nWindow)) + "...");
            } else
            {
                Log.e(TAG, "After:  " + exString.substring(perr));
            }
        } catch (Exception e)
        {
            // If parseInt fails, perr0 is still -1, which is returned; if only the window logging
            // fails, the parsed index is still returned.
            Log.e(TAG, "Parse of " + exString.substring(indxStart, indxEnd) + " failed");
        }

        return (perr0);
    }

}
