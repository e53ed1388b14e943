/*
 * Runs Wi-Fi RTT survey rounds. A button, a key or the survey timer starts a Wi-Fi scan, and the
 * broadcast receiver (or, in survey mode, a 6 s watchdog) passes the results to
 * dealWithScanResults, which sorts, filters and shows them and then starts ftmRttCheck.
 * ftmRttCheck ranges the list in batches of up to nMaxPeers, and each ranging callback normally
 * advances mScanResultIndex and calls it again until the list is done. endFtmRttCheck then
 * re-sorts scan and ranging results together, may write a scan file, clears bScanningBusyFlag and
 * may schedule the next round. Most state is static and shared across these steps, whose callbacks
 * run on the main thread, and reflection reaches ScanResult fields on older API levels.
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
import android.icu.text.SimpleDateFormat;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.net.MacAddress;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiAvailableChannel;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;
import android.net.wifi.rtt.RangingRequest;
import android.net.wifi.rtt.RangingResult;
import android.net.wifi.rtt.RangingResultCallback;
import android.net.wifi.rtt.ResponderConfig;
import android.net.wifi.rtt.ResponderLocation;
import android.net.wifi.rtt.WifiRttManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Besides being the main screen, the activity is MyAdapter's click listener
 * (onScanResultItemClick) and the GPS LocationListener registered in onResume, so list taps and
 * location fixes both arrive here.
 */
@SuppressWarnings({"FieldCanBeLocal", "SameParameterValue"})
public class WifiRttScanX extends AppCompatActivity implements MyAdapter.ScanResultClickListener,
        LocationListener {

    public static final boolean bInaccessibleStorageFlag = false;
    public static final boolean DBG = BuildConfig.DEBUG;     // set in build settings, release false

    public static final boolean bCheckFtmRttSupportFlag = true;
    private static final String TAG = "WifiRttScanX";

    public static final String SCAN_RESULT_EXTRA = "com.gardarel.rttscan.extra.SCAN_RESULT";
    // Logged just before finish() when onRangingResults gives up after repeated all-AP failures,
    // which gives a fixed string to search for in logcat.
    static final String magicMarker = "***** @@@@@ RANGING FAILED @@@@@ *****";

    // Only used in onCreate to decide whether mWifiScanReceiver is created. That one receiver
    // handles scan results as well as RTT state, battery, power and airplane-mode broadcasts.
    static final boolean bTraceFlag = true;
    static final boolean bVerboseFlag = true;
    static final boolean bWatchdogTimer = true;
    static final boolean bKeepScreenOn = true;
    static final boolean bCheckAllRespondersFlag = true;
    // Seconds without a touch before screenDim lowers brightness; setupScreenBright schedules it
    // as 30 * 1000L = 30000 ms.
    static final int nDimSeconds = 30;
    // Watchdog delay. If no scan results arrive within 6 s (6000 ms) of onClickFindAccessPoints
    // starting a scan, restartScan runs.
    static final int nScanSeconds = 6;
    // Decides whether onCreate installs mUncaughtExceptionHandler as the default handler for all
    // threads.
    public static final boolean bRecordUncaughtExceptionFlag = true;

    static final String sAttention = " **************************************";   // attract attention in logcat

    public static final boolean bWriteNonResponders = true;

    private static final boolean bShowBandFlag = false;
    private static final boolean bShowAllowedChannels = false;
    public static final boolean bShowWifiMode = true;
    public static final boolean bShowPowerTemperature = true;

    public static final boolean bRecordBuildInfo = true;
    public static final boolean bRecordLogfileName = true;
    // Together with DBG, this decides whether dealWithScanResults logs every raw ScanResult before
    // sorting.
    public static final boolean bListNon80211mcFlag = true;
    public static final boolean bUseScanResultsCallback = false;
    public static final boolean bIgnoreOtherScanResults = true;
    public static final boolean bQuantized = false;
    public static final boolean bSubtractOffset = false;

    // Opened in onCreate. restoreState, saveState and the menu handlers all use it, so it must be
    // set before any of them runs.
    private static SharedPreferences mPrefs = null;

    // Fallback orderings in dealWithScanResults, consulted only when neither resort flag below is
    // set, in the order frequency, BSSID, RSSI, timestamp; the first true one wins.
    public static boolean bSortScanResultsFrequency = true;
    public static boolean bSortScanResultsBSSID = false;
    public static boolean bSortScanResultsRSSI = false;
    public static boolean bSortOnTimeStamp = false;

    // The two resort flags are kept mutually exclusive by onMenuSortRssi and onMenuSortBandRssi,
    // and either one also makes endFtmRttCheck re-sort scan and ranging results as pairs.
    // bRearrangeResults groups responders first for display.
    public static boolean bResortOnRssiFlag = false;
    public static boolean bResortOnBandAndRssiFlag = true;
    public static boolean bRearrangeResults = false;

    public static boolean bStopLargeStdev = false;
    // When true, onRangingResults counts batches in which every AP (at least 3) failed and
    // finishes the activity once that count passes mRepeatRanging.
    public static boolean bStopRepeatedFailure = false;

    // Persisted toggles loaded by restoreState. The band, DFS and BSSID ones feed isOfInterest,
    // and through it trimChannels and recordScanResults.
    public static boolean bLogcatToFile = false;
    static boolean bRecordScanResults = true;
    static boolean bIgnore24GHz = false;
    static boolean bIgnore5GHz = false;
    static boolean bIgnore6GHz = false;
    static boolean bDisableDFSChannels = false;
    static boolean bSelectBSSID = false;

    // Used in two places: as the limit on ranging starts when bRepeatRanging is set, and as the
    // all-failed batch limit in onRangingResults.
    static int mRepeatRanging = 10;
    static boolean bRepeatRanging = false;
    // When set, dealWithScanResults starts the next Wi-Fi scan before ranging the current list and
    // later drops that overlapped scan's results once, tracked by bOverlapBusy; survey gaps then
    // use surveyGapLong.
    static boolean bOverlapFlag = false;
    // Persisted, updated from the SettingsActivity result and written into the scan-file trailer.
    static int mThresholdDbm = -120;

    // Main-looper handler for the dim timer, the scan watchdog, survey restarts and postToast.
    // onCreate creates it before setupScreenBright uses it; postToast creates it if still null.
    private static Handler mHandler = null;

    // Battery limits checked on each BATTERY_CHANGED broadcast. At or beyond either one, survey
    // mode is switched off.
    private static final float fTemperatureMax = 55.0F;
    private static final int mPercentageMin = 10;

    // Fields.
    private static List<ScanResult> mScanResults;
    // Ranging cursor over mScanResults. mScanResultIndex is the first entry of the current batch,
    // nScans the entries taken into it and nPeers the responders added; the ranging callbacks add
    // nScans to the index before calling ftmRttCheck again.
    private static int mScanResultIndex;
    private static int nScans;
    private static int nPeers;

    private static WifiManager mWifiManager;
    private static WifiRttManager mWifiRttManager;

    private static WifiScanReceiver mWifiScanReceiver;

    private static WifiManager.ScanResultsCallback mScanResultsCallback;

    // Parallel to mAccessPoints: slot i holds the ranging result for entry i. It is allocated per
    // scan in dealWithScanResults and reordered together with the list in endFtmRttCheck.
    private static RangingResult[] mRangingPoints;

    // The request built last by ftmRttCheck. The repeat-ranging path issues it again without
    // rebuilding.
    RangingRequest mRangingRequest;
    // Created in getWifiRttInfo only once RTT is found available; every startRanging call passes
    // this one instance.
    private RttRangingResultCallback mRttRangingResultCallback;

    // Defaults that reflectOnRtt replaces with the platform limits. nRttBurstSize is the persisted
    // choice; nRttProbeBurstSize is the copy used in requests and written to scan files, refreshed
    // from nRttBurstSize in onResume.
    public static int nMaxPeers = 10;
    public static int nMinRttBurstSize = 2;
    public static int nDefaultRttBurstSize = 8;
    public static int nMaxRttBurstSize = 17;
    public static int nRttBurstSize = 8;
    public static int nRttProbeBurstSize = 2;

    private TextView mOutputTextView;

    // This adapter is mapping our result (a List<ScanResult>) to View.
    private static MyAdapter mAdapter;
    // Starts as a synchronized list in onCreate, but dealWithScanResults replaces it with the scan
    // list or a reordered copy, and startFtmRttCheck then makes mScanResults the same object.
    private static List<ScanResult> mAccessPoints;

    // Timestamps in milliseconds. mLongClickTime blocks setupScreenBright for 1 s after a long
    // click, mTouchTime spaces out touch brightening, and mScanTime dates the last scan start for
    // the double-press guard.
    private static long mLongClickTime = 0;
    private static long mTouchTime = 0;
    private static long mScanTime = 0;
    // Window brightness fraction (0 to 1) used when dimming.
    static float lowBrightness = 0.20f;

    // Cleared in onCreate when no LocationManager can be obtained.
    static boolean bUseLocationFlag = true;
    private static LocationManager mLocationManager = null;
    // Latest GPS fix, written by onLocationChanged (on a pool thread from S) and by onResume from
    // the last known fix, and appended to each scan file.
    public static Location mLocation = null;

    // bTwoSidedFlag chooses the 802.11mc bit forced onto each ScanResult while it is added to a
    // request. bRttSupportsOneSided is read from the RTT characteristics where available and only
    // drives a warning.
    public static boolean bTwoSidedFlag = true;
    public static boolean bRttSupportsOneSided = true;

    // bForceSingle limits each ranging request to one AP. exceptionCount counts calls to the
    // uncaught exception handler.
    public static boolean bForceSingle = false;
    public static int exceptionCount = 0;

    // In survey mode each finished round schedules the next scan after surveyGapShort (2500 ms),
    // or surveyGapLong (3500 ms) when bOverlapFlag is set.
    public static boolean bSurveyMode = false;
    public static int surveyGapShort = 2500;
    public static int surveyGapLong = 3500;

    // Set in onPause and cleared in onCreate and onResume. While true, survey restarts are not
    // scheduled and onClickFindAccessPoints does not arm the watchdog.
    public static boolean bBackgroundFlag = false;
    public static boolean bWifiRttStatus = false;
    // True from scan start until endFtmRttCheck or an error path clears it. dealWithScanResults
    // ignores results that arrive while it is false.
    public static boolean bScanningBusyFlag = false;

    // Cleared by onRequestPermissionsResult after any answer; set in onCreate when a permission
    // request went out.
    public static boolean bWaitingPermissions = true;

    // Static handle to the running instance, used for toasts from static and inner code and by
    // postToast; cleared in onDestroy.
    public static WifiRttScanX mainActivity;

    // Registered as a field initializer so it exists before the activity starts, as AndroidX
    // requires. Only RESULT_OK results reach onSettingsActivityResult; other codes are just
    // logged.
    ActivityResultLauncher<Intent> mStartSettingsForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                int resultCode = result.getResultCode();
                if (resultCode == RESULT_OK) {
                    Intent intent = result.getData();
                    onSettingsActivityResult(resultCode, intent);
                } else {
                    Log.e(TAG, "result code " + resultCode);
                }
            });

    // True for any SDK above S_V2, or for a preview build whose codename is Tiramisu.
    public static boolean isAtLeastTiramisu() {
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2  || Build.VERSION.CODENAME.equals("Tiramisu"));
    }


    // Looked up by reflectOnRtt only below Tiramisu; they stay null on later systems or when the
    // lookup fails.
    public static Constructor<?> cResponderConfig = null;
    public static Method mAddResponder = null;

    // Caches optional ScanResult and WifiSsid members once. Each lookup has its own try, so a
    // failure leaves only that handle null. Whether fFlags is found decides which route
    // markResponder, isResponder, set80211mcBit and getSSID take.
    @SuppressLint("SoonBlockedPrivateApi")
    private static void reflectOnWifi() {
        try {
            fFlags = ScanResult.class.getField("flags");
            if (DBG) Log.d(TAG,"reflectOnWifi - fFlags " + fFlags);
        } catch(Exception ex) {
            Log.e(TAG,"reflectOnWifi - Field flags in ScanResult "  + ex);
        }

        try {
            mGetBand = ScanResult.class.getMethod("getBand");
            if (DBG) Log.d(TAG,"reflectOnWifi - mGetBand " + mGetBand);
        } catch (Exception ex) {
            Log.e(TAG,"reflectOnWifi - Method mGetBand in ScanResult "  + ex);
        }

        // The wifiSsid and octets fields are only needed below Tiramisu, where getWifiSsid and the
        // SSID-octet marking reach them reflectively.
        if (!isAtLeastTiramisu()) {
            try {
                fWifiSsid = ScanResult.class.getField("wifiSsid");
                if (DBG) Log.d(TAG,"reflectOnWifi - fWifiSsid " + fWifiSsid);
            } catch(Exception ex) {
                Log.e(TAG,"reflectOnWifi - Field wifiSsid in ScanResult "  + ex);
            }

            try {
                fOctets = WifiSsid.class.getField("octets");
                if (DBG) Log.d(TAG,"reflectOnWifi - fOctets " + fOctets);
            } catch(Exception ex) {
                Log.e(TAG,"reflectOnWifi - Field fOctets in WifiSsid "  + ex);
            }
        }
    }

    // Reflective handles filled in reflectOnRtt; a null handle means the corresponding call is
    // skipped.
    public static Method mGetRttResponders = null;
    public static Method mGetMeasurementBandwidth = null;
    public static Method mGetMeasurementChannelFrequencyMHz = null;
    public static Method mGetRttCharacteristics = null;
    // S and later. Gates the burst-size API, WifiSsid access in getSSID and the LocationRequest
    // path in onResume.
    public static boolean isAtLeastSnowCone() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    // Reads RangingRequest limits into the static sizes, then caches reflective handles that
    // depend on API level.
    private static void reflectOnRtt() {
        nMaxPeers = RangingRequest.getMaxPeers();
        if (isAtLeastSnowCone()) {
            nMinRttBurstSize = RangingRequest.getMinRttBurstSize();
            nDefaultRttBurstSize = RangingRequest.getDefaultRttBurstSize();
            nMaxRttBurstSize = RangingRequest.getMaxRttBurstSize();
            if (DBG) Log.d(TAG,
                    "reflectOnRtt - MaxPeers " + nMaxPeers +
                    " MinRttBurstSize " + nMinRttBurstSize +
                    " DefaultRttBurstSize " + nDefaultRttBurstSize +
                    " MaxRttBurstSize " + nMaxRttBurstSize);
        } else {
            // Below S no burst-size API exists, so min, default and max all become
            // nDefaultRttBurstSize (8).
            nMinRttBurstSize = nMaxRttBurstSize = nDefaultRttBurstSize;
            if (DBG) Log.d(TAG,"reflectOnRtt - MaxPeers " + nMaxPeers);
        }

        // These newer getters are looked up only from UpsideDownCake, so mGetRttCharacteristics
        // stays null below it.
        if (isAtLeastUpsideDownCake()) {
            try {
                mGetMeasurementBandwidth = RangingResult.class.getDeclaredMethod(
                        "getMeasurementBandwidth");
                if (DBG) Log.d(TAG,"reflectOnRtt - getMeasurementBandwidth " + mGetMeasurementBandwidth);
            } catch(Exception ex) {
                Log.e(TAG,"getMeasurementBandwidth " + ex);
            }

            try {
                mGetMeasurementChannelFrequencyMHz = RangingResult.class.getDeclaredMethod(
                        "getMeasurementChannelFrequencyMHz");
                if (DBG) Log.d(TAG,"reflectOnRtt - getMeasurementChannelFrequencyMHz " + mGetMeasurementChannelFrequencyMHz);
            } catch(Exception ex) {
                Log.e(TAG,"getMeasurementChannelFrequencyMHz " + ex);
            }

            try {
                mGetRttCharacteristics = WifiRttManager.class.getDeclaredMethod("getRttCharacteristics");
                if (DBG) Log.d(TAG,"reflectOnRtt - getRttCharacteristics " + mGetRttCharacteristics);
            } catch(Exception ex) {
                Log.e(TAG,"getRttCharacteristics " + ex);
            }
        }

        if (isAtLeastSnowCone()) {
            try {
                mGetRttResponders = RangingRequest.class.getDeclaredMethod("getRttResponders");
                if (DBG) Log.d(TAG,"reflectOnRtt - getRttResponders " + mGetRttResponders);
            } catch(Exception ex) {
                Log.e(TAG,"GetRttResponders " + ex);
            }
        }

        // Below Tiramisu, the eight-argument ResponderConfig constructor and the Builder's
        // addResponder(ResponderConfig) are found reflectively; addResponder is looked up only
        // when the class itself was found.
        if (!isAtLeastTiramisu()) {
            // ResponderConfig constructor and RangingRequest.Builder.addResponder
            Class<?> responderConfigClass = null;

            try {
                responderConfigClass = Class.forName("android.net.wifi.rtt.ResponderConfig");
                cResponderConfig = responderConfigClass.getConstructor(MacAddress.class, int.class,
                        boolean.class, int.class, int.class, int.class, int.class, int.class);
                if (DBG) Log.d(TAG, "reflectOnRtt - " + cResponderConfig);
            } catch(Exception ex) {
                Log.e(TAG,"Exception ResponderConfig class " + ex);
            }

            try {
                Class<?> cRangingRequestBuilder = RangingRequest.Builder.class;
                if (responderConfigClass != null) {
                    mAddResponder = cRangingRequestBuilder.getDeclaredMethod("addResponder",
                            responderConfigClass);
                    if (DBG) Log.d(TAG,"reflectOnRtt - " + mAddResponder);
                }
            } catch(Exception ex) {
                Log.e(TAG,"Exception RangingRequest.Builder inner class " + ex);
            }
        } else {
            if (DBG) Log.i(TAG,"reflectOnRtt - ResponderConfig and AddResponder not needed in Tiramisu");
        }
    }

    // Collects the runtime permissions not yet granted into a two-slot array, trims it to the
    // count and requests them under REQ_PERMISSION_THISAPP. Returns true only when nothing had to
    // be asked; on false the answer arrives later in onRequestPermissionsResult. Example: on
    // Tiramisu with neither granted both go in and the length stays 2; with only location missing,
    // copyOf trims it to length 1.
    @SuppressLint("InlinedApi")
    private boolean getPermissions(){
        String[] sPermissions = new String[2];
        int nPermissions = 0;
        if (DBG) Log.d("getPermissions","in [getPermissions()]... (" + sPermissions.length + " max)");

        // NEARBY_WIFI_DEVICES exists only from Tiramisu, so it is never requested on older
        // systems.
        if (isAtLeastTiramisu()) {
            // The 'new' permission is needed for a device running Android 13 (API level 33) or higher
            if (checkSelfPermission(Manifest.permission.NEARBY_WIFI_DEVICES)
                    != PackageManager.PERMISSION_GRANTED) {
                sPermissions[nPermissions++] = Manifest.permission.NEARBY_WIFI_DEVICES;
            }
        }

        // The legacy permission is needed for older devices
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            sPermissions[nPermissions++] = Manifest.permission.ACCESS_FINE_LOCATION;
        }
        if (nPermissions > 0) {
            if (DBG) {
                Log.v("getPermissions","Need to ask for "+nPermissions+" \"dangerous\" permissions");
            }
            if (nPermissions < sPermissions.length) {
                sPermissions = Arrays.copyOf(sPermissions,nPermissions);
            }
            for (String sPermission : sPermissions) {
                if (DBG) Log.v("getPermissions", sPermission);
            }
            requestPermissions(sPermissions,REQ_PERMISSION_THISAPP);
        } else {
            if (DBG) Log.v("getPermissions","Need not ask for any new permissions");
            return true;
        }
        return false;
    }

    // Request code checked in onRequestPermissionsResult; answers with any other code go to the
    // superclass.
    public static final int REQ_PERMISSION_THISAPP = 31415;
    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != REQ_PERMISSION_THISAPP) {
            Log.e("onRequestPermitResult","Unexpected requestCode "+requestCode+" ?");
            super.onRequestPermissionsResult(requestCode,permissions,grantResults);
            return;
        }
        // Each permission is handled on its own. A denial only logs, posts a toast and sleeps 500
        // ms on the calling thread; later presses retry through getPermissions.
        int n = grantResults.length;
        if (DBG) Log.w("onRequestPermitResult","requestCode " +
                    requestCode + " for " + n + " permissions");
        for (int ks=0; ks < n; ks++) {
            if (DBG) Log.w("onRequestPermitResult","permission " + permissions[ks] +
                        " " + grantResults[ks]);
            switch (permissions[ks]) {
                case ("android.permission.NEARBY_WIFI_DEVICES"):
                    if (grantResults[ks] == PackageManager.PERMISSION_GRANTED) {
                        if (DBG) Log.w("onRequestPermitResult","NEARBY_WIFI_DEVICES Permission granted (" + ks + ")");
                    } else {
                        String str = "You must grant NEARBY_WIFI_DEVICES permission to get RTT measurements ";
                        Log.e("onRequestPermitResult",str + grantResults[ks]);
                        postToast(str,Toast.LENGTH_LONG);
                        if (DBG) Log.e("onRequestPermitResult","sleep 500");
                        SystemClock.sleep(500);
                    }
                    break;
                case ("android.permission.ACCESS_FINE_LOCATION"):
                    if (grantResults[ks] == PackageManager.PERMISSION_GRANTED) {
                        if (DBG) Log.w("onRequestPermitResult","ACCESS_FINE_LOCATION Permission granted (" + ks + ")");
                    } else {
                        String str = "You must grant ACCESS_FINE_LOCATION permission to get RTT measurements ";
                        Log.e("onRequestPermitResult",str + grantResults[ks]);
                        postToast(str,Toast.LENGTH_LONG);
                        if (DBG) Log.e("onRequestPermitResult","sleep 500");
                        SystemClock.sleep(500);
                    }
                    break;
                default:
                    Log.e("onRequestPermitResult","Unexpected permission "+permissions[ks]+" ?");
            }
        }
        // Cleared after any answer, granted or not.
        bWaitingPermissions = false;
        if (DBG) Log.e("onRequestPermitResult","Setting bWaitingPermissions to false");
    }

    // From R on, asks WifiManager directly and returns false if mWifiManager is not set yet. Older
    // systems read the global wifi_scan_throttle_enabled setting, -1 when absent. Because the
    // result is value != 0, an absent setting (-1) counts as throttled, 0 as not throttled and 1
    // as throttled.
    public static boolean isScanThrottled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (mWifiManager == null) {
                Log.e("isScanThrottled", "isScanThrottled - WifiManager is null");
                return false;
            }
            boolean wifi_scan_throttle = mWifiManager.isScanThrottleEnabled();
            if (wifi_scan_throttle) {
                Log.e("isScanThrottled", "WARNING: WIFI_SCAN_THROTTLE true");
            } else if (DBG) {
                Log.i("isScanThrottled", "WIFI_SCAN_THROTTLE false");
            }
            return wifi_scan_throttle;
        }

        // older systems: read the global setting (-1 if not defined)
        int wifi_scan_throttle = -1;
        try {
            wifi_scan_throttle = Settings.Global.getInt(context.getContentResolver(),
                    "wifi_scan_throttle_enabled");
        } catch (Settings.SettingNotFoundException ignored) {
        }
        if (wifi_scan_throttle == -1) {
            Log.e("isScanThrottled", "wifi_scan_throttle not defined " + wifi_scan_throttle);
        } else if (wifi_scan_throttle != 0) {
            Log.e("isScanThrottled", "Wi-Fi scan throttled " + wifi_scan_throttle);
        } else if (DBG) {
            Log.i("isScanThrottled", "Wi-Fi scan not throttled");
        }
        return wifi_scan_throttle != 0;
    }

    // Only stores the fix; recordScanResults reads it when writing a scan file.
    @Override
    public void onLocationChanged(@NonNull Location location) {
            mLocation = location;
    }

    @Override
    public void onProviderEnabled(@NonNull String provider) {
        if (DBG) Log.e(TAG,"onProviderEnabled " + provider);
    }

    @Override
    public void onProviderDisabled(@NonNull String provider) {
        if (DBG) Log.e(TAG,"onProviderDisabled " + provider);
    }

    // One Runnable instance, so removeCallbacks can find and cancel the pending dim.
    private final Runnable screenDimTask = this::screenDim;

    // Sets window brightness and restarts the dim timer. full 1.0 gives maximum, -1.0 hands
    // brightness back to the system preference, and any other value uses lowBrightness. Calls
    // within 1000 ms after mLongClickTime are ignored entirely; screenDim resets that time to 0.
    public void setupScreenBright(float full, String client) {
        long mTime = System.currentTimeMillis();

        if (mLongClickTime == 0 || mTime > mLongClickTime + 1000) {
            WindowManager.LayoutParams lparams = getWindow().getAttributes();
            lparams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            if (full == 1.0f) {
                lparams.screenBrightness = 1.0f;
            } else if (full == -1.0f) {
                lparams.screenBrightness = -1.0f;
            } else {
                lparams.screenBrightness = lowBrightness;
            }
            try {
                getWindow().setAttributes(lparams);
            } catch (Exception ex) {
                Log.e(TAG, "setAttributes (setupScreenBright)" + ex);
            }
            // set timer to wait some time until dimming the screen
            if (!isAtLeastQuinceTart() || mHandler.hasCallbacks(screenDimTask)) {
                mHandler.removeCallbacks(screenDimTask);
            }
            mHandler.postDelayed(screenDimTask, nDimSeconds * 1000L);
            if (DBG) Log.i(TAG,"Screen dimmer timer set for " + nDimSeconds + " sec (" + client + ") (" + lparams.screenBrightness + ")");
        }
    }

    // Runs on mHandler after nDimSeconds. It also clears mLongClickTime so the next
    // setupScreenBright is not blocked.
    private void screenDim() {
        WindowManager.LayoutParams lparams = getWindow().getAttributes();
        lparams.screenBrightness = lowBrightness;
        getWindow().setAttributes(lparams);
        mLongClickTime = 0;
        if (DBG) Log.w(TAG,"Screen dimmed (" + lparams.screenBrightness + ")");
    }

    private int restartCount = 0;
    // Watchdog body, posted as restartScanTask. mWiFiStarted is true only while a successful
    // startScan has not yet been handled, so the else branch covers a timer that outlived its
    // scan.
    private void restartScan() {
        // needs to restart scan since scan results did not arrive in time
        if (mWiFiStarted) {
            restartCount++;
            String str = "ERROR: restartScan - Wi-Fi scan did not complete (count: "+restartCount+")";
            Log.e(TAG,str);
            Toast.makeText(mainActivity,str,Toast.LENGTH_SHORT).show();
            // In survey mode whatever results WifiManager already holds are processed. Otherwise
            // the busy flag is cleared first, so onClickFindAccessPoints does not take the retry
            // for a double press.
            if (bSurveyMode) {
                dealWithScanResults();
            } else {
                bScanningBusyFlag = false;
                onClickFindAccessPoints(null);
            }
        } else {
            Log.e(TAG,"ERROR: restartScan - not busy scanning?");
        }
    }

    // Brightens the screen on the first touch after at least 1000 ms without touch events.
    // mTouchTime is updated on every event, so a continuous drag brightens only at its start. The
    // event is always passed on.
    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        long mTime = ev.getEventTime();

        if (mTouchTime == 0 || mTime > mTouchTime + 1000) {
            if (DBG) Log.v(TAG,"dispatchTouchEvent - touch at x " + x + " y " + y + " t "+ mTime);
            setupScreenBright(1.0f,"dispatchTouchEvent");
        }
        mTouchTime = mTime;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters below: mainActivity and the views first, mPrefs before restoreState,
        // makeAppDir before makeSubDir, the sub-folders before setupLogcatFile, reflectOnRtt
        // before getWifiRttInfo, and mHandler before setupScreenBright.
        super.onCreate(savedInstanceState);
        if (WifiRttScanX.DBG) Log.d(TAG,"onCreate " + savedInstanceState + " " + getString(R.string.create_attention));

        setContentView(R.layout.activity_main);
        mainActivity = this;
        mOutputTextView = findViewById(R.id.access_point_summary_text_view);

        // Now let's take care of all those results.
        RecyclerView mRecyclerView = findViewById(R.id.recycler_view);

        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);

        // use synchronizedList to ensure no crash, since implemented with a lock
        mAccessPoints = Collections.synchronizedList(new ArrayList<>());
        // The adapter reports taps back to this activity through onScanResultItemClick.
        mAdapter = new MyAdapter(mAccessPoints, this);
        mRecyclerView.setAdapter(mAdapter);

        // flag a particular test device
        bDUTFlag = Build.MODEL.equals("Pixel 6 Pro");

        // Restore preferences
        mPrefs = getSharedPreferences("RttScan", Context.MODE_PRIVATE);
        restoreState();

        // makeAppDir sets dirName, to which makeSubDir appends each sub-folder name; if it returns
        // null, every makeSubDir call returns null too.
        fAppDir = makeAppDir();
        fRangingDir = makeSubDir(sLogfiles);
        fLogcatDir = makeSubDir(sLogcatFiles);
        fCrashDir = makeSubDir(sCrashfiles);
        fScansDir = makeSubDir(sScanfiles);

        if (bLogcatToFile) {
            dataLogcatOut = setupLogcatFile(sLogcatFilePrefix);
        }

        if (DBG) showVersionInfo();

        if (DBG) Log.d(TAG,appVersionInfo());

        mWifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
        // Without WifiManager nothing can run, so the activity finishes after a 1 s pause that
        // lets the toast appear.
        if (mWifiManager == null) {
            String str = "onCreate - WifiManager is null - finish";
            Log.e(TAG,str);
            Toast.makeText(this,str,Toast.LENGTH_LONG).show();
            SystemClock.sleep(1000);
            finish();
            return;
        }

        // Let's register a broadcast receiver
        if (bTraceFlag) {
            mWifiScanReceiver = new WifiScanReceiver();
        }

        getWifiInfo();
        if (isAtLeastUpsideDownCake() && bShowAllowedChannels) {
            getWifiChannels();
        }

        // The same handling applies to the RTT manager, which ranging needs.
        mWifiRttManager = (WifiRttManager) getSystemService(Context.WIFI_RTT_RANGING_SERVICE);
        if (mWifiRttManager == null) {
            String str = "onCreate - WifiRttManager is null - finish";
            Log.e(TAG,str);
            Toast.makeText(this,str,Toast.LENGTH_LONG).show();
            SystemClock.sleep(1000);
            finish();
            return;
        }

        // Show the Up arrow in the ActionBar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            Log.e(TAG,"onCreate - ActionBar null?");
        } else {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        bIsolatedStorageFlag = isIsolatedStorage();

        // These reflective lookups must come before getWifiRttInfo, which uses
        // mGetRttCharacteristics, and before any ScanResult marking.
        reflectOnWifi();
        reflectOnRtt();

        getWifiRttInfo();

        if (bUseLocationFlag) {
            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (mLocationManager == null) {
                Log.e(TAG,"onCreate - Unable to obtain LocationManager");
                bUseLocationFlag = false;
            } else {
                boolean isGpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (DBG) Log.v(TAG,"onCreate - GPS enabled is "+isGpsEnabled);
            }
        }

        // Set up screen brightness for continuous hands-free operation
        mHandler = new Handler(Looper.getMainLooper());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The first brightening also arms the dim timer, which needs the mHandler created just
        // above.
        setupScreenBright(1.0f,"onCreate");

        setupButton();

        bBackgroundFlag = false;

        if (bRecordUncaughtExceptionFlag) {
            // Replaces the default handler for every thread. The handler writes a crash file,
            // finishes the activity and hands the exception on to the handler it replaced.
            mPreviousUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(mUncaughtExceptionHandler);
            if (DBG) Log.v(TAG,"Set up uncaught exception handler");
        }

        // read in list of BSSIDs
        String[] sBssids = readBssids(fAppDir, "bssids");
        // Sorted once here because inBssidList uses Arrays.binarySearch, which needs ascending
        // order.
        bssids = sBssids;
        if (sBssids != null) {
            Arrays.sort(bssids);
        } else {
            Log.v(TAG, "Did not find a BSSIDS file");
        }

        // If a request went out, setup still completes; each scan attempt checks permissions again
        // before starting.
        if (!getPermissions()) {
            Log.e(TAG, "onCreate - need to wait for some permission - setting bWaitingPermissions");
            bWaitingPermissions = true;
        }

        if (DBG) Log.e(TAG,"Exiting onCreate");
    }

    // Logs Wi-Fi capabilities. Each newer query sits behind an API-level check so it is not made
    // where the method is missing. Nothing here changes state except UI text and toasts.
    public void getWifiInfo() {
        if (!mWifiManager.isWifiEnabled()) {
            String str = "getWifiInfo - isWifiEnabled is false";
            logToUi(str);
            Toast.makeText(this, str, Toast.LENGTH_LONG).show();
            Log.e(TAG, str);
        } else if (DBG) {
            Log.v(TAG, "getWifiInfo - isWifiEnabled true");
        }

        if (isAtLeastRedVelvetCake()) {
            if (mWifiManager.isScanThrottleEnabled()) {
                String str = "getWifiInfo - isScanThrottleEnabled is true";
                Toast.makeText(this, str, Toast.LENGTH_LONG).show();
                Log.e(TAG, str);
            } else if (DBG) {
                Log.v(TAG, "getWifiInfo - isScanThrottleEnabled false");
            }
        }

        if (isAtLeastSnowCone()) {
            Log.v(TAG, "getWifiInfo - is24GHzBandSupported " + mWifiManager.is24GHzBandSupported());
        }
        Log.v(TAG, "getWifiInfo - is5GHzBandSupported  " + mWifiManager.is5GHzBandSupported());
        if (isAtLeastRedVelvetCake()) {
            Log.v(TAG, "getWifiInfo - is6GHzBandSupported  " + mWifiManager.is6GHzBandSupported());
        }
        if (isAtLeastSnowCone()) {
            Log.v(TAG, "getWifiInfo - is60GHzBandSupported " + mWifiManager.is60GHzBandSupported());
        }

        PackageManager pm = getPackageManager();
        if (pm.hasSystemFeature("android.hardware.wifi.rtt")) {
            Log.v(TAG, "Device to AP     RTT supported ");
        } else {
            Log.e(TAG, "Device to AP     RTT NOT supported ");
        }
        if (pm.hasSystemFeature("android.hardware.wifi.aware")) {
            Log.v(TAG, "Device to Device RTT supported ");
        } else {
            Log.e(TAG, "Device to Device RTT NOT supported ");
        }
        if (pm.hasSystemFeature("android.hardware.uwb")) {
            Log.e(TAG, "Device supports UWB");
        } else {
            Log.w(TAG, "Device does not support UWB");
        }

        if (isAtLeastRedVelvetCake()) {
            Log.d(TAG, "WIFI_STANDARD_LEGACY supported " + mWifiManager.isWifiStandardSupported(ScanResult.WIFI_STANDARD_LEGACY));
            Log.d(TAG, "WIFI_STANDARD_11N  supported " + mWifiManager.isWifiStandardSupported(ScanResult.WIFI_STANDARD_11N));
            Log.d(TAG, "WIFI_STANDARD_11AC supported " + mWifiManager.isWifiStandardSupported(ScanResult.WIFI_STANDARD_11AC));
            Log.d(TAG, "WIFI_STANDARD_11AX supported " + mWifiManager.isWifiStandardSupported(ScanResult.WIFI_STANDARD_11AX));
            Log.d(TAG, "WIFI_STANDARD_11AD supported " + mWifiManager.isWifiStandardSupported(ScanResult.WIFI_STANDARD_11AD));
            Log.d(TAG, "WIFI_STANDARD_11BE supported " + mWifiManager.isWifiStandardSupported(ScanResult.WIFI_STANDARD_11BE));
        }
    }

    // Logs the usable channels for each pair of the listed band and mode values, 5 × 7 = 35
    // queries. Each pair has its own try, so an unsupported or rejected pair is logged and the
    // loop continues.
    public void getWifiChannels() {
        if (isAtLeastUpsideDownCake()) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.NEARBY_WIFI_DEVICES)
                    == PackageManager.PERMISSION_GRANTED) {
                int[] bands = {0, 1, 6, 8, 16};
                int[] modes = {0, 1, 2, 4, 8, 16, 32};
                for (int band : bands) {
                    for (int mode : modes) {
                        String version = "getAllowedChannels";
                        try {
                            List<WifiAvailableChannel> wifiAvailableChannels =
                                    mWifiManager.getUsableChannels(band, mode);
                            if (wifiAvailableChannels.size() != 0) {
                                for (WifiAvailableChannel wifiAvailableChannel : wifiAvailableChannels) {
                                    Log.e(TAG, "Available " + wifiAvailableChannel +
                                            " (band " + band + " mode " + mode + ")");
                                }
                            } else {
                                Log.e(TAG, version + " - no channels " + wifiAvailableChannels +
                                        " (band " + band + " mode " + mode + ")");
                            }
                        } catch (UnsupportedOperationException e) {
                            Log.e(TAG, version + " - unsupported operation (band " + band +
                                    " mode " + mode + ")");
                        } catch (IllegalArgumentException e) {
                            Log.e(TAG, version + " - improper band specified (band " + band +
                                    " mode " + mode + ")");
                        }
                    }
                }
            } else {
                Log.e(TAG, "getWifiChannels - Missing NEARBY_WIFI_DEVICES permission");
            }
        } else {
            Log.e(TAG, "getWifiChannels - not at least UpsideDownCake");
        }
    }

    // Checks the RTT feature and manager, creates the ranging callback, then reads RTT
    // characteristics. An early return leaves mRttRangingResultCallback as it was, null on first
    // run, and leaves bRttSupportsOneSided at its default true.
    public void getWifiRttInfo() {
        if (!getPackageManager().hasSystemFeature("android.hardware.wifi.rtt")) {
            String str = "getWifiRttInfo - device does not support Wi-Fi FTM RTT";
            Log.e(TAG, str);
            Toast.makeText(this, str, Toast.LENGTH_LONG).show();
            return;
        }
        if (DBG) Log.i(TAG, "getWifiRttInfo - device supports Wi-Fi FTM RTT");

        if (mWifiRttManager == null) {
            String str = "getWifiRttInfo - No Wi-Fi RTT Manager?";
            logToUi(str);
            Log.e(TAG, str);
            Toast.makeText(this, str, Toast.LENGTH_LONG).show();
            return;
        }

        if (!mWifiRttManager.isAvailable()) {
            String str = "getWifiRttInfo - WifiRttManager not available - is Wi-Fi turned on?";
            Log.e(TAG, str);
            Toast.makeText(this, str, Toast.LENGTH_LONG).show();
            return;
        }
        if (DBG) Log.i(TAG, "getWifiRttInfo - WifiRttManager available");

        mRttRangingResultCallback = new RttRangingResultCallback();

        // From UpsideDownCake the characteristics Bundle is read directly. Every key is logged,
        // and key_one_sided_rtt sets bRttSupportsOneSided, false if that key is missing.
        if (isAtLeastUpsideDownCake()) {
            Bundle bRttCharacteristics = mWifiRttManager.getRttCharacteristics();
            Set<String> keys = bRttCharacteristics.keySet();
            for (String key : keys) {
                Object obj = bRttCharacteristics.get(key);
                Log.e(TAG, key + ": " + obj);
            }
            bRttSupportsOneSided = bRttCharacteristics.getBoolean("key_one_sided_rtt");
            if (bRttSupportsOneSided) {
                Log.v(TAG, "bRttSupportsOneSided true");
            } else {
                Log.e(TAG, "bRttSupportsOneSided false");
            }
        } else if (mGetRttCharacteristics != null) {
            Bundle bRttCharacteristics = null;
            try {
                Object objc = mGetRttCharacteristics.invoke(mWifiRttManager);
                if (objc != null) {
                    bRttCharacteristics = (Bundle) objc;
                }
                if (bRttCharacteristics != null) {
                    Set<String> keys = bRttCharacteristics.keySet();
                    for (String key : keys) {
                        Object obj = bRttCharacteristics.get(key);
                        Log.e(TAG, key + ": " + obj);
                    }
                    bRttSupportsOneSided = bRttCharacteristics.getBoolean("key_one_sided_rtt");
                    Log.e(TAG, "bRttSupportsOneSided " + bRttSupportsOneSided);
                }
            } catch (Exception ex) {
                Log.e(TAG, "getRttCharacteristics " + ex);
            }
        }
    }

    // Wall-clock times of the last volume-key presses. The next scan file records them and resets
    // them to 0, and onResume also resets them; 0 means no press since.
    public static long key_volume_down = 0;
    public static long key_volume_up = 0;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (DBG) Log.i(TAG, "in onCreateOptionsMenu()...");
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }

    // Re-syncs every checkable item with the static flags each time the menu opens, so flags
    // changed elsewhere, such as survey mode by long click or battery limits, show correctly.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (DBG) Log.i(TAG, "in onPrepareOptionsMenu()...");
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.menuTwoSided).setChecked(bTwoSidedFlag);
        menu.findItem(R.id.menuSurveyMode).setChecked(bSurveyMode);
        menu.findItem(R.id.menuLogToFile).setChecked(SettingsActivity.mLogToFile);
        menu.findItem(R.id.menuIgnore24GHz).setChecked(bIgnore24GHz);
        menu.findItem(R.id.menuIgnore5GHz).setChecked(bIgnore5GHz);
        menu.findItem(R.id.menuIgnore6GHz).setChecked(bIgnore6GHz);
        menu.findItem(R.id.menuSuppressDFS).setChecked(bDisableDFSChannels);
        menu.findItem(R.id.menuSortRssi).setChecked(bResortOnRssiFlag);
        menu.findItem(R.id.menuSortBandRssi).setChecked(bResortOnBandAndRssiFlag);
        menu.findItem(R.id.menuRearrangeResults).setChecked(bRearrangeResults);
        menu.findItem(R.id.menuRecordScans).setChecked(bRecordScanResults);
        menu.findItem(R.id.menuLogcatToFile).setChecked(bLogcatToFile);
        menu.findItem(R.id.menuSingleAP).setChecked(bForceSingle);
        menu.findItem(R.id.menuSelectBssid).setChecked(bSelectBSSID);
        return true;
    }

    // Each onMenu handler flips one static flag and stores it with apply() under the same key
    // restoreState and saveState use, so a key change must be made in all three places.
    public void onMenuTwoSided(MenuItem menuItem) {
        bTwoSidedFlag = !bTwoSidedFlag;
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putBoolean("TwoSided", bTwoSidedFlag);
        ed.apply();
        if (DBG) Log.e(TAG, bTwoSidedFlag ? "Two-sided" : "One-sided");
        // Switching to one-sided on a device without one-sided support is still allowed; it only
        // warns.
        if (!bTwoSidedFlag && !bRttSupportsOneSided) {
            String str = "ERROR: device does not support one-sided RTT";
            Log.e(TAG, str);
            Toast.makeText(this, str, Toast.LENGTH_LONG).show();
        }
    }

    // This key is written only here; saveState does not store LogToFile.
    public void onMenuLogToFile(MenuItem menuItem) {
        SettingsActivity.mLogToFile = !SettingsActivity.mLogToFile;
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putBoolean("LogToFile", SettingsActivity.mLogToFile);
        ed.apply();
        if (DBG) Log.e(TAG, "LogToFile " + SettingsActivity.mLogToFile);
    }

    // Controls whether endFtmRttCheck writes a scan file and whether onRangingResults stores
    // results in mRangingPoints.
    public void onMenuRecordScans(MenuItem menuItem) {
        bRecordScanResults = !bRecordScanResults;
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putBoolean("RecordScans", bRecordScanResults);
        ed.apply();
        if (DBG) Log.e(TAG, "Record scans " + bRecordScanResults);
    }

    // Also called with null by the battery handlers to leave survey mode. That path shows the new
    // state instead of storing it; saveState in onPause stores it later.
    public void onMenuSurveyMode(MenuItem menuItem) {
        bSurveyMode = !bSurveyMode;
        if (menuItem != null) {
            SharedPreferences.Editor ed = mPrefs.edit();
            ed.putBoolean("SurveyMode", bSurveyMode);
            ed.apply();
        } else {
            logToUi("Survey Mode " + bSurveyMode);
        }
        if (DBG) Log.e(TAG, "Survey Mode " + bSurveyMode);
    }

    // Band toggles take effect at the next scan, through isOfInterest in trimChannels and
    // recordScanResults.
    public void onMenuIgnore24GHz(MenuItem menuItem) {
        bIgnore24GHz = !bIgnore24GHz;
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putBoolean("Ignore24GHz", bIgnore24GHz);
        ed.apply();
        if (DBG) Log.e(TAG, "Ignore 24 GHz " + bIgnore24GHz);
    }

    public void onMenuIgnore5GHz(MenuItem menuItem) {
        bIgnore5GHz = !bIgnore5GHz;
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putBoolean("Ignore5GHz", bIgnore5GHz);
        ed.apply();
        if (DBG) Log.e(TAG, "Ignore 5 GHz " + bIgnore5GHz);
    }

    public void onMenuIgnore6GHz(MenuItem menuItem) {
        bIgnore6GHz = !bIgnore6GHz;
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putBoolean("Ignore6GHz", bIgnore6GHz);
        ed.apply();
        if (DBG) Log.e(TAG, "Ignore 6 GHz " + bIgnore6GHz);
    }

    // DFS suppression uses isDFS, which only matches 5 GHz channels 52-68 and 96-144.
    public void onMenuSuppressDFS(MenuItem menuItem) {
        bDisableDFSChannels = !bDisableDFSChannels;
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putBoolean("DisableDFSChannels", bDisableDFSChannels);
        ed.apply();
        if (DBG) Log.e(TAG, "Suppress DFS " + bDisableDFSChannels);
    }

    // Turning this on turns band-and-RSSI sorting off, and both keys are written so the stored
    // pair stays consistent.
    public void onMenuSortRssi(MenuItem menuItem) {
        bResortOnRssiFlag = !bResortOnRssiFlag;
        if (bResortOnRssiFlag) {
            bResortOnBandAndRssiFlag = false;
        }
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putBoolean("ResortOnRssi", bResortOnRssiFlag);
        ed.putBoolean("ResortOnBandAndRssi", bResortOnBandAndRssiFlag);
        ed.apply();
        if (DBG) Log.e(TAG, "Resort on RSSI " + bResortOnRssiFlag);
    }

    public void onMenuSortBandRssi(MenuItem menuItem) {
        bResortOnBandAndRssiFlag = !bResortOnBandAndRssiFlag;
        if (bResortOnBandAndRssiFlag) {
            bResortOnRssiFlag = false;
        }
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putBoolean("ResortOnBandAndRssi", bResortOnBandAndRssiFlag);
        ed.putBoolean("ResortOnRssi", bResortOnRssiFlag);
        ed.apply();
        if (DBG) Log.e(TAG, "Resort on band and RSSI " + bResortOnBandAndRssiFlag);
    }

    // Affects both which list is ranged first and the display grouping; see dealWithScanResults
    // and endFtmRttCheck.
    public void onMenuRearrangeResults(MenuItem menuItem) {
        bRearrangeResults = !bRearrangeResults;
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putBoolean("RearrangeResults", bRearrangeResults);
        ed.apply();
        if (DBG) Log.e(TAG, "Rearrange results " + bRearrangeResults);
    }

    // Switching on opens a new logcat file. Switching off appends the build info as a trailer,
    // closes the stream and drops it.
    public void onMenuLogcatToFile(MenuItem menuItem) {
        bLogcatToFile = !bLogcatToFile;
        if (bLogcatToFile) {
            dataLogcatOut = setupLogcatFile(sLogcatFilePrefix);
        } else {
            LoggingActivity.writeString(dataLogcatOut, buildInfo());
            closeLogcatFile(dataLogcatOut);
            dataLogcatOut = null;
        }
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putBoolean("LogcatToFile", bLogcatToFile);
        ed.apply();
        if (DBG) Log.e(TAG, "LogcatToFile " + bLogcatToFile);
    }

    // With this on, ftmRttCheck puts one AP in each request, so a list of n entries takes n
    // requests.
    public void onMenuSingleAP(MenuItem menuItem) {
        bForceSingle = !bForceSingle;
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putBoolean("ForceSingle", bForceSingle);
        ed.apply();
        if (DBG) Log.e(TAG, "Single AP flag " + bForceSingle);
    }

    // Selection by BSSID only filters when a bssids file was read in onCreate.
    public void onMenuSelectBssid(MenuItem menuItem) {
        bSelectBSSID = !bSelectBSSID;
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putBoolean("SelectBSSID", bSelectBSSID);
        ed.apply();
        if (DBG) Log.e(TAG, "Select BSSID " + bSelectBSSID);
    }

    public void onMenuSettings(MenuItem menuItem) {
        if (DBG) Log.w(TAG, "onMenuSettings() - starting SettingsActivity intent");
        startSettingsActivity();
    }

    // Launched through mStartSettingsForResult, so the result comes back to
    // onSettingsActivityResult.
    public void startSettingsActivity() {
        Intent intent = new Intent().setClass(this, SettingsActivity.class);
        mStartSettingsForResult.launch(intent);
    }

    // Only TwoSided and ThresholdDbm are taken from the returned intent, each falling back to the
    // current value when missing. Neither is stored here; saveState does that in onPause.
    public void onSettingsActivityResult(int resultCode, Intent result) {
        if (DBG) Log.w(TAG, "onSettingsActivityResult (result code " + resultCode + ")");
        if (result != null) {
            bTwoSidedFlag = result.getBooleanExtra("TwoSided", bTwoSidedFlag);
            mThresholdDbm = result.getIntExtra("ThresholdDbm", mThresholdDbm);
        } else if (DBG) {
            Log.w(TAG, "onSettingsActivityResult - result is null");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow is the exit, since back is consumed by onKeyDown and onBackPressed.
        if (item.getItemId() == android.R.id.home) {
            if (DBG) Log.w(TAG, "Exiting - Home/Up/Left arrow");
            Toast.makeText(this, "Exiting app", Toast.LENGTH_LONG).show();
            SystemClock.sleep(500);
            finish();
            return true;
        }
        Log.e(TAG, "unexpected menuItem " + item);
        return super.onOptionsItemSelected(item);
    }

    // Reads the global airplane setting, defaulting to 0 (off) when it is absent.
    public boolean isAirPlaneModeOn(Context context) {
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    // Starts a platform scan and records mWiFiStarted and the start time that dealWithScanResults
    // uses for scan latency. The busy and background checks only log; the scan is tried
    // regardless. A refused scan leaves mWiFiStarted false, so restartScan will find nothing to
    // restart.
    public void startWifiScan(String str) {
        if (bBackgroundFlag) Log.e(TAG,"ERROR: startScan while in background? (" + str + ")");
        if (bScanningBusyFlag) Log.e(TAG,"ERROR: starting WiFi scan while busy scanning (or ranging)! (" + str + ")");
        mWiFiStarted = mWifiManager.startScan();
        if (! mWiFiStarted) {
            str += " - failed to start Wi-Fi scan";
            Log.e(TAG, "ERROR: failed to start WiFi scan (" + str + ")");
            logToUi(str);
            Toast.makeText(mainActivity,str,Toast.LENGTH_LONG).show();
        }
        else Log.e(TAG,str + " - started Wi-Fi scan");
        mWifiScanStartTime = SystemClock.elapsedRealtime();
    }

    // All registrations use the same receiver, so the single unregisterReceiver in onPause removes
    // them together.
    public void registerPowerTemperature(WifiScanReceiver mBroadcastReceiver) {
        registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_LOW));
        registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_OKAY));
        registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
        registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
        registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
    }

    @Override
    protected void onResume() {
        if (DBG) Log.e(TAG,"Entering onResume()");
        bBackgroundFlag = false;
        super.onResume();
        // restoreState runs first so later steps see the stored settings.
        restoreState();     // do early in onResume cycle
        if (bScanningBusyFlag) {
            Log.e(TAG, "onResume - bScanningBusyFlag true");
        }
        // A changed burst size reaches ranging requests only through this copy, made at each
        // resume.
        nRttProbeBurstSize = nRttBurstSize;

        if (isAtLeastTiramisu() &&
                ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.NEARBY_WIFI_DEVICES) != PackageManager.PERMISSION_GRANTED) {
            logToUi("onResume - Lacking NEARBY_WIFI_DEVICES permission");
            Toast.makeText(this,"onResume - Lacking NEARBY_WIFI_DEVICES permission", Toast.LENGTH_LONG).show();
        }

        if (ActivityCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            logToUi("onResume - Lacking ACCESS_FINE_LOCATION permission");
            Toast.makeText(this,"onResume - Lacking ACCESS_FINE_LOCATION permission", Toast.LENGTH_LONG).show();
        }

        if (isAirPlaneModeOn(this)) {
            logToUi("onResume - In Airplane Mode");
            Toast.makeText(this,"onResume - In Airplane Mode", Toast.LENGTH_LONG).show();
        }

        bWifiRttStatus = mWifiRttManager.isAvailable();
        if (!bWifiRttStatus) {
            String str = "onResume - Wi-Fi RTT manager not available?";
            logToUi(str);
            Toast.makeText(this,str, Toast.LENGTH_LONG).show();
        }
        key_volume_up = 0;
        key_volume_down = 0;

        setupScreenBright(1.0f,"onResume");

        // Let's register a broadcast receiver
        // When scan results come, WifiScanReceiver#onReceive() will be called.
        registerReceiver(mWifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        if (mWifiScanReceiver == null) {
            Log.e(TAG, "mWifiScanReceiver is null");
        }

        // Every registration uses mWifiScanReceiver, and onReceive tells actions apart by their
        // strings, so a new filter here needs a matching case there.
        registerReceiver(mWifiScanReceiver, new IntentFilter(WifiRttManager.ACTION_WIFI_RTT_STATE_CHANGED));

        registerPowerTemperature(mWifiScanReceiver);

        // WIFI_SCAN_AVAILABILITY_CHANGED exists from R.
        if (isAtLeastRedVelvetCake()) {
            registerReceiver(mWifiScanReceiver,
                    new IntentFilter(WifiManager.ACTION_WIFI_SCAN_AVAILABILITY_CHANGED));
        }

        // A scan in progress at pause time is started again, since its broadcast receiver was
        // unregistered in onPause.
        if (bScanningBusyFlag) {
            String str = "onResume - still busy with Wi-Fi scan?";
            logToUi(str);
            Toast.makeText(this,str, Toast.LENGTH_LONG).show();

            startWifiScan("onResume restart");
        }

        if (mLocationManager != null) {
            if (ActivityCompat.checkSelfPermission(
                    this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {

                String str = "onResume - Lacking ACCESS_FINE_LOCATION permission";
                logToUi(str);
            } else {
                // From S, updates arrive on AsyncTask's pool executor, so onLocationChanged writes
                // mLocation off the main thread. Interval 0 asks for fixes as often as available.
                if (isAtLeastSnowCone()){
                    Executor mLocationExecutor = AsyncTask.THREAD_POOL_EXECUTOR;
                    LocationRequest locationRequest = new LocationRequest.Builder(0L)
                            .setQuality(LocationRequest.QUALITY_HIGH_ACCURACY)
                            .build();
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            locationRequest,mLocationExecutor,this);
                } else {
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            0L,0.0f,this);
                }
                // Seeds mLocation from the cached fix, so a scan file written before the first new
                // fix still carries a position when one is cached.
                mLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (DBG) Log.w("onResume","LastKnown " + mLocation);
            }
        } else {
            Log.e(TAG, "onResume - LocationManager not set up?");
        }
    }

    @Override
    protected void onPause() {
        if (DBG) Log.e(TAG,"Entering onPause()");
        bBackgroundFlag = true;

        // saveState uses commit(), so preferences reach storage before the activity may be killed.
        saveState();

        super.onPause();
        if (bScanningBusyFlag) {
            Log.e(TAG,"onPause - bScanningBusyFlag true");
        }

        // Both timers are cancelled, so neither the dim nor the scan watchdog fires while paused.
        if (!isAtLeastQuinceTart() || mHandler.hasCallbacks(screenDimTask)) {
            mHandler.removeCallbacks(screenDimTask);
        }

        if (!isAtLeastQuinceTart() || mHandler.hasCallbacks(restartScanTask)) {
            mHandler.removeCallbacks(restartScanTask);
        }

        // After this no scan-results or battery broadcast reaches the activity until onResume
        // registers again.
        if (mWifiScanReceiver != null) {
            unregisterReceiver(mWifiScanReceiver);
        }

        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
            if (DBG) Log.e(TAG,"Stopped GPS location updates");
        }

    }

    @Override
    protected void onDestroy() {
        // The logcat file gets the build info trailer before it is closed.
        if (dataLogcatOut != null) {
            LoggingActivity.writeString(dataLogcatOut, buildInfo());
            closeLogcatFile(dataLogcatOut);
            dataLogcatOut = null;
        }

        Log.e(TAG,"onDestroy()...");
        WifiRttScanX.mainActivity = null;
        // The previous handler is restored only if ours is still installed, so a handler installed
        // later is not overwritten.
        if (Thread.getDefaultUncaughtExceptionHandler() == mUncaughtExceptionHandler)
            Thread.setDefaultUncaughtExceptionHandler(mPreviousUncaughtExceptionHandler);
        super.onDestroy();
    }


    // Volume keys only record a timestamp and are consumed, so they do not change the volume. The
    // W key starts a scan through the same busy guard as the button; back is swallowed.
    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                key_volume_up = System.currentTimeMillis();
                Log.e(TAG,"KEYCODE VOLUME_UP was pressed");
                return (true);
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                key_volume_down = System.currentTimeMillis();
                Log.e(TAG,"KEYCODE VOLUME_DOWN was pressed");
                return (true);
            case KeyEvent.KEYCODE_BACK:
                Log.e(TAG, "KEYCODE BACK was pressed");
                return (true);
            case (KeyEvent.KEYCODE_W):
                onClickFindAccessPoints(null);
                return (true);
            default:
                Log.e(TAG,"RttScan - don't understand KeyEvent KeyCode " + keyCode);
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                Log.e(TAG,"KEYCODE VOLUME_UP was long-pressed");
                return (true);
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                Log.e(TAG,"KEYCODE VOLUME_DOWN was long-pressed");
                return (true);
            default:
                return super.onKeyLongPress(keyCode, event);
        }
    }

    @Override
    public void onBackPressed() {
        // Only logs, so back never closes the activity; exit goes through the Up arrow.
        Log.e(TAG, "BACK was pressed");
    }

    // Empty messages are skipped. Callers run on the UI thread, since broadcasts, handler posts
    // and the ranging callbacks all use the main thread.
    private void logToUi(String message) {
        if (!message.isEmpty()) {
            Log.d(TAG, "logToUi: " + message);
            mOutputTextView.setText(message);
        }
    }

    // A short press starts a scan; a long press toggles survey mode.
    public void setupButton() {
        // Button to scan for access points
        Button button = findViewById(R.id.scan_wifi_button);

        // Now set a listener. Click on a button to get distance from each AP.
        button.setOnLongClickListener(this::onLongClickSurvey);
        button.setOnClickListener(this::onClickFindAccessPoints);
    }

    // Toggles survey mode without storing it, sleeps 500 ms on the UI thread, then sets
    // mLongClickTime so setupScreenBright ignores calls for the next second. Returning true stops
    // the click listener from also firing.
    public boolean onLongClickSurvey(View view) {
        bSurveyMode = !bSurveyMode;
        logToUi("Survey mode "+(bSurveyMode ? "ON" : "OFF"));
        SystemClock.sleep(500);
        mLongClickTime = System.currentTimeMillis();
        return (true);
    }

    public void onClickFindAccessPoints(View view) {
        long mTime = System.currentTimeMillis();
        // While busy, the first press within 10 s of the last scan start is refused and
        // mClickCount becomes 1; the next press sees mClickCount++ == 0 false and forces a new
        // scan. Example: scan started at t, press at t+3 s ignored, press at t+4 s goes ahead.
        // After 10 s the first press goes ahead. The counter moves only while busy, since &&
        // short-circuits.
        if (bScanningBusyFlag && mClickCount++ == 0 && mTime < mScanTime + 10000) {
            String str = "onClickFindDistances - still busy scanning (ignoring)?";
            Log.e(TAG,str);
            Toast.makeText(this,str,Toast.LENGTH_LONG).show();
            return;
        }
        if (bScanningBusyFlag) {
            Log.e(TAG,"onClickFindDistances - still busy scanning (forcing)? (clickCount "+mClickCount+")");
        }
        mClickCount = 0;

        // A missing permission triggers a request and aborts this attempt; the user presses again
        // after granting.
        if (isAtLeastTiramisu() &&
                ActivityCompat.checkSelfPermission(
                        this, Manifest.permission.NEARBY_WIFI_DEVICES) !=
                        PackageManager.PERMISSION_GRANTED) {

            String str = "onClickFindDistances - Lacking NEARBY_WIFI_DEVICES permission";
            Log.e(TAG,str);
            getPermissions();
            return;
        }

        if (ActivityCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {

            String str = "onClickFindDistances - Lacking ACCESS_FINE_LOCATION permission";
            Log.e(TAG,str);
            getPermissions();
            return;
        }

        // Start scanning.
        // When scan result comes, WifiScanReceiver#onReceive() will be called.
        String str = "Retrieving APs, "+(bTwoSidedFlag ? "two-sided" : "one-sided")+", burst size "+nRttBurstSize;
        logToUi(str);

        // With the saved list cleared, the repeated-results warning in dealWithScanResults cannot
        // fire on the first result set after a manual scan.
        mSavedScanResults = null;
        if (DBG) Log.e(TAG,"onClickFindDistances - Setting mSavedScanResults to null");
        startWifiScan("onClickFindDistances");

        mScanTime = System.currentTimeMillis();

        // The busy flag is set only here. The list is emptied and shown empty until results
        // arrive, and mScanResults is pointed at the same list.
        if (bScanningBusyFlag) {
            Log.e(TAG,"ERROR: onClickFindDistances - was already scanning? WifiRttScanX");
        } else {
            if (DBG) Log.e(TAG,"onClickFindDistances - ScanningBusyFlag was false");
            bScanningBusyFlag = true;
            mAccessPoints.clear();
            mScanResults = mAccessPoints;
            Log.e(TAG,"onClickFindDistances - resetting mScanResults");
            mAdapter.swapData(mAccessPoints);
        }

        setupScreenBright(1.0f,"onClickFindDistances");
        // The watchdog is armed only in the foreground, and any earlier one is cancelled first so
        // just one is pending.
        if (!bBackgroundFlag) {
            if (!isAtLeastQuinceTart() || mHandler.hasCallbacks(restartScanTask)) {
                mHandler.removeCallbacks(restartScanTask);
            }
            mHandler.postDelayed(restartScanTask, nScanSeconds * 1000L);
            if (DBG) Log.i(TAG,"onClickFindDistances - Restart scan timer set for "+nScanSeconds+" sec");
        }
    }

    @Override
    public void onScanResultItemClick(ScanResult scanResult) {
        // Selected access point.
        String qSSID = getSSID(scanResult);

        // The tapped ScanResult gets its 802.11mc bit forced to match bTwoSidedFlag and is passed
        // in the intent, so the ranging activity sees the chosen mode. The watchdog is cancelled
        // so restartScan does not fire while that activity runs.
        if (DBG) Log.d(TAG,"onScanResultItemClick - qSSID " + qSSID + " " + scanResult.BSSID);

        // Override the bit indicating that it is an 802.11mc responder
        set80211mcBit(scanResult,bTwoSidedFlag);

        if (!isAtLeastQuinceTart() || mHandler.hasCallbacks(restartScanTask)) {
            mHandler.removeCallbacks(restartScanTask);
        }

        // Start activity for ranging measurement, passing the selected ScanResult as parameter
        Intent intent =
                new Intent().setClass(this, AccessPointRangingResultsActivity.class);

        intent.putExtra(SCAN_RESULT_EXTRA, scanResult);
        if (DBG) Log.w(TAG,"onScanResultItemClick - starting AccessPointRangingResults intent");
        startActivity(intent);
    }

    // Reads the SSID text: getWifiSsid on Tiramisu and later, the reflective field on S and S_V2,
    // the SSID field before that; "unknown" when no WifiSsid is found. An SSID whose first byte is
    // below 32 or negative is logged with its raw bytes.
    public static String getSSID(ScanResult scanResult) {
        String qSSID = "unknown";
        if (isAtLeastTiramisu()) {
            WifiSsid wSSID = scanResult.getWifiSsid();
            if (wSSID != null) {
                qSSID = wSSID.toString();
                byte[] bytes = wSSID.getBytes();
                int nbytes = bytes.length;
                if (nbytes > 0) {
                    if (bytes[0] < 0 || bytes[0] < 32) {
                        Log.e(TAG,"SSID " + qSSID + " " + nbytes + " bytes " + Arrays.toString(bytes));
                    }
                }
            }
        } else if (isAtLeastSnowCone()) {
            WifiSsid wSSID = getWifiSsid(scanResult);
            if (wSSID != null) {
                qSSID = wSSID.toString();
                byte[] bytes = wSSID.getBytes();
                int nbytes = bytes.length;
                if (nbytes > 0) {
                    if (bytes[0] < 0 || bytes[0] < 32) {
                        Log.e(TAG,"SSID " + qSSID + " " + nbytes + " bytes " + Arrays.toString(bytes));
                    }
                }
            }
        } else {
            qSSID = scanResult.SSID;
        }

        // When flags are writable, markResponder never touched the SSID, so nothing needs
        // removing.
        if (fFlags != null) return qSSID;
        // When markResponder appended responderCode to the SSID octets, its last occurrence is cut
        // out here. Example: Lab followed by the code gives Lab; A, the code, then B gives AB.
        int indx = qSSID.lastIndexOf(new String(responderCode));
        // does not contain responderCode
        if (indx < 0) return qSSID;

        String qHead = qSSID.substring(0,indx);

        // nothing after responderCode
        if (responderCode.length+indx >= qSSID.length()) return qHead;

        String qTail = qSSID.substring(responderCode.length+indx);
        qSSID = qHead + qTail;
        return qSSID;
    }

    // Turns a 5 GHz frequency into a channel and classifies it: 5180 MHz gives (5180-5000)/5 = 36,
    // not DFS; 5260 gives 52 and 5500 gives 100, both DFS; 5745 gives 149, not DFS. Any other
    // channel, such as 5725 giving 145, is logged and counted as not DFS so the result is kept.
    static boolean isDFS(ScanResult scanResult) {
        if (!is5GHz(scanResult)) return false;
        int mChannel = (scanResult.frequency-5000)/5;
        if (mChannel >= 32 && mChannel <= 48) return false;
        if (mChannel >= 149 && mChannel <= 177) return false;
        if (mChannel >= 52 && mChannel <= 68) return true;
        if (mChannel >= 96 && mChannel <= 144) return true;
        Log.e(TAG,"Bad channel number "+mChannel+" ScanResult "+scanResult);
        return false;       // don't discriminate against this ScanResult
    }

    // Returns true if this ScanResult is of interest, given the filter settings
    public static boolean isOfInterest(ScanResult scanResult) {
        // Null is never of interest. bssids is consulted only when non-null, so bSelectBSSID
        // without a bssids file keeps everything.
        if (scanResult == null) return false;

        if (bIgnore24GHz && is24GHz(scanResult)) return false;
        if (bIgnore5GHz && is5GHz(scanResult)) return false;
        if (bIgnore6GHz && is6GHz(scanResult)) return false;

        if (bDisableDFSChannels && isDFS(scanResult)) return false;
        if (bSelectBSSID && bssids != null && !inBssidList(scanResult, bssids)) return false;

        return true;
    }

    // returns an ArrayList of ScanResult on the desired bands
    public static ArrayList<ScanResult> trimChannels(List<ScanResult> scanResults) {
        // Builds a new list in the original order; the caller's list is left unchanged.
        ArrayList<ScanResult> trimmedScanResult = new ArrayList<>();
        for (ScanResult scanResult : scanResults) {
            if (isOfInterest(scanResult)) trimmedScanResult.add(scanResult);
        }
        return trimmedScanResult;
    }

    // Needs bssids sorted ascending, which onCreate does. Matching is exact string equality, so
    // entries must match the BSSID text exactly, letter case included.
    public static boolean inBssidList(ScanResult scanResult, String[] bssids) {
        int indx = Arrays.binarySearch(bssids,scanResult.BSSID);
        return (indx >= 0);
    }

    // reset the access point list to put 802.11mc responders first
    // for presentation by recycler view
    private List<ScanResult> reorderAccessPoints(List<ScanResult> originalList,
                                                           boolean respondersOnlyFlag) {
        // With respondersOnlyFlag true, returns only the advertised 802.11mc responders; otherwise
        // those first, then the rest, each group in original order. Example: [A, Bmc, C, Dmc]
        // gives [Bmc, Dmc] or [Bmc, Dmc, A, C]. Both forms also set the summary text to the AP and
        // responder counts.
        List<ScanResult> newList = Collections.synchronizedList(new ArrayList<>());
        int mApCount = 0;
        int mAp80211mcCount = 0;
        for (ScanResult scanResult : originalList) {
            mApCount++;
            if (scanResult.is80211mcResponder()) {
                mAp80211mcCount++;
                newList.add(scanResult);
            }
        }
        logToUi(mApCount+" APs, "+mAp80211mcCount+" advertise RTT ");
        if (respondersOnlyFlag) return newList;

        for (ScanResult scanResult : originalList) {
            if (scanResult.is80211mcResponder()) continue;
            newList.add(scanResult);
        }
        return newList;
    }

    // split the access point list into advertised responders, unadvertised responders
    // and the rest, for presentation by recycler view
    private List<ScanResult> splitAccessPoints(List<ScanResult> originalList) {
        // Three passes keep the original order within each group: advertised responders, then
        // entries isResponder reports as marked during ranging, then the rest. Example: [A, Bmc, C
        // marked, D] gives [Bmc, C, A, D]. The summary text changes only when at least one
        // unadvertised responder was found.
        List<ScanResult> newList = Collections.synchronizedList(new ArrayList<>());
        int mApCount = 0;
        int mAp80211mcCount = 0;
        int mApUnadvertisedCount = 0;
        for (ScanResult scanResult : originalList) {
            mApCount++;
            if (scanResult.is80211mcResponder()) {
                mAp80211mcCount++;
                newList.add(scanResult);
            }
        }
        for (ScanResult scanResult : originalList) {
            if (scanResult.is80211mcResponder()) continue;
            if (isResponder(scanResult)) {
                mApUnadvertisedCount++;
                newList.add(scanResult);
            }
        }
        for (ScanResult scanResult : originalList) {
            if (scanResult.is80211mcResponder()) continue;
            if (!isResponder(scanResult)) {
                newList.add(scanResult);
            }
        }
        if (mApUnadvertisedCount > 0) {
            logToUi(mApCount + " APs, " + (mAp80211mcCount + mApUnadvertisedCount) + " RTT capable, " +
                    mAp80211mcCount + " advertise RTT.");
        }
        return newList;
    }

    // Reflective handles from reflectOnWifi. A non-null fFlags selects the flag-bit route in
    // markResponder, isResponder and set80211mcBit; otherwise fWifiSsid and fOctets give the
    // SSID-octet route.
    public static Method mGetBand = null;
    public static Field fFlags = null;
    public static Field fWifiSsid = null;
    public static Field fOctets = null;

    // From Tiramisu the public getter is used; below it the field is read reflectively, and null
    // is returned when that field was not found or cannot be read.
    public static WifiSsid getWifiSsid(ScanResult scanResult) {
        if (isAtLeastTiramisu()) {
            return scanResult.getWifiSsid();
        }

        if (fWifiSsid != null) {
            WifiSsid wifiSsid = null;
            try {
                wifiSsid = (WifiSsid) fWifiSsid.get(scanResult);
            } catch (IllegalAccessException ex) {
                Log.e(TAG,"getWifiSsid - " + ex);
                return null;
            }
            return wifiSsid;
        }
        return null;
    }

    // Bit masks in ScanResult.flags: set80211mcBit sets or clears FLAG_80211mc_RESPONDER, and
    // markResponder sets FLAG_UNADVERTISED_RESPONDER, which isResponder tests.
    public static final long FLAG_80211mc_RESPONDER = 0x0002;
    public static final long FLAG_UNADVERTISED_RESPONDER = 0x2000;

    // Mark a ScanResult as an unadvertised responder, using the `flags` field
    // if accessible, otherwise by appending responderCode to the SSID octets.
    public static void markResponder(ScanResult scanResult) {
        // ORing the bit makes repeated marking leave flags unchanged.
        if (fFlags != null) {
            try {
                long flags = fFlags.getLong(scanResult);
                flags |= FLAG_UNADVERTISED_RESPONDER;
                fFlags.set(scanResult,flags);
            } catch(Exception ex) {
                Log.e(TAG,"markResponder " + ex);
            }
            return;
        }
        if (fWifiSsid != null && fOctets != null) {
            WifiSsid wifiSsid = null;
            try {
                wifiSsid = (WifiSsid) fWifiSsid.get(scanResult);
            } catch(Exception ex) {
                Log.e(TAG,"markResponder " + ex);
            }
            if (wifiSsid == null) {
                Log.e(TAG,"markResponder - wifiSsid is null");
                return;
            }
            ByteArrayOutputStream mOctets;
            try {
                mOctets = (ByteArrayOutputStream) fOctets.get(wifiSsid);
            } catch (IllegalAccessException ex) {
                Log.e(TAG,"markResponder - " + ex);
                return;
            }

            // Appends the responderCode bytes to the SSID's backing stream in place, so the SSID
            // text seen afterwards carries them; isResponder searches for them and getSSID removes
            // them for display.
            if (mOctets != null) {
                for(byte b : responderCode) {
                    mOctets.write(b);
                }
            } else {
                Log.e(TAG,"markResponder - can't find octets for SSID");
            }
        }
        Log.e(TAG,"markResponder - WTF?");
    }

    // Naive subarray search returning the first start index or -1. The bound array.length -
    // target.length + 1 keeps array[i + j] in range: array {1,2,3,4} with target {3,4} tries i = 0
    // to 2 and returns 2. A target longer than the array returns -1, an empty target 0, and null
    // on either side -1.
    public static int indexOf(byte[] array, byte[] target) {
        if (array == null || target == null) {
            return -1;
        }
        // Iterate over the array
        if (target.length == 0) return 0;
        for (int i = 0; i < array.length - target.length+1; i++) {
            boolean match = true;
            for (int j = 0; j < target.length; j++) {
                if (array[i + j] != target[j]) {
                    match = false;
                    break;
                }
            }
            // If all elements matched, return the starting index
            if (match) {
                return i;
            }
        }
        // If the subarray was not found, return -1
        return -1;
    }

    // We marked responder with some bits? Is this responder one of those?
    public static boolean isResponder(ScanResult scanResult) {
        // Reads back whichever mark markResponder could set: the flag bit, or responderCode
        // anywhere in the SSID octets. Every failure returns false, so an unreadable entry counts
        // as not marked.
        if (fFlags != null) {
            try {
                long flags = fFlags.getLong(scanResult);
                return (flags & FLAG_UNADVERTISED_RESPONDER) != 0;
            } catch (Exception ex) {
                Log.e(TAG,"isResponder " + ex);
                return false;
            }
        } else if (fWifiSsid != null && fOctets != null) {
            WifiSsid wifiSsid = null;
            try {
                wifiSsid = (WifiSsid) fWifiSsid.get(scanResult);
            } catch(Exception ex) {
                Log.e(TAG,"isResponder " + ex);
                return false;
            }
            if (wifiSsid == null) {
                Log.e(TAG,"isResponder - wifiSsid is null");
                return false;
            }

            try {
                ByteArrayOutputStream mOctets = (ByteArrayOutputStream) fOctets.get(wifiSsid);
                if (mOctets == null) {
                    Log.e(TAG,"isResponder Octets is null");
                    return false;
                }

                // make a byte array from the octets
                byte[] octets = mOctets.toByteArray();
                int indx = indexOf(octets,responderCode);
                return indx >= 0;
            } catch(IllegalAccessException ex) {
                Log.e(TAG,"isResponder - " + ex);
                return false;
            }
        } else {
            Log.e(TAG,"isResponder - WTF?");
            return false;
        }
    }

    // set or clear the bit indicating an 802.11mc responder
    public static void set80211mcBit(ScanResult scanResult, boolean flagbit) {
        // Used by ftmRttCheck to force the bit while building a request and restore it afterwards,
        // and by onScanResultItemClick before handing the result on. Without a writable flags
        // field nothing changes, so the bit stays as scanned.
        if (fFlags != null) {
            try {
                long flags = fFlags.getLong(scanResult);
                if (flagbit) {
                    flags |= FLAG_80211mc_RESPONDER;
                    fFlags.set(scanResult,flags);
                } else {
                    flags &= ~FLAG_80211mc_RESPONDER;
                    fFlags.set(scanResult,flags);
                }
            } catch(Exception ex) {
                Log.e(TAG,"set80211mcBit " + ex);
            }
        } else {
            if (DBG) Log.w(TAG,"set80211mcBit - unable to change flags in scanResult!");
            if (DBG) {
                Log.w(TAG, "set80211mcBit - Build.VERSION.SDK_INT " + Build.VERSION.SDK_INT);
            }
        }
    }

    // Marker bytes that markResponder appends to SSID octets and that isResponder and getSSID
    // search for; all three must use this same array.
    public static final byte[] responderCode = { 0x20,0x28,0x23,0x29 };

    // Previous raw scan list, used to spot a repeated result set and, in recordScanResults, to
    // write entries missing from mAccessPoints; cleared by each manual scan.
    static List<ScanResult> mSavedScanResults = null;
    // True between a successful startScan and the next dealWithScanResults; ranging code logs an
    // error if it runs while this is set.
    boolean mWiFiStarted = false;
    // True while an overlapped scan, started by dealWithScanResults, has not yet delivered its
    // results.
    private static boolean bOverlapBusy = false;

    // One Runnable instance so the watchdog can be cancelled by reference.
    private final Runnable restartScanTask = this::restartScan;

    // One receiver for all registered actions, dispatched on the action string. It runs on the
    // main thread, so it shares the static state with the ranging callbacks without locking.
    private class WifiScanReceiver extends BroadcastReceiver {
        @SuppressLint("UnspecifiedRegisterReceiverFlag")
        @Override
        public void onReceive(Context context, Intent intent) {
            String sAction = intent.getAction();
            if (sAction == null) {
                Log.e(TAG,"onReceive - intent.getAction() is null");
                return;
            }
            String sActionShort = actionString(sAction);

            // Registering for a sticky broadcast such as BATTERY_CHANGED delivers the current
            // value at once, flagged as the initial sticky broadcast.
            boolean bSticky = this.isInitialStickyBroadcast();
            if (bSticky) {
                Log.v(TAG,"onReceive - initial sticky broadcast "+sActionShort);
            }
            switch (sAction) {
                case ("android.net.wifi.SCAN_RESULTS") : {
                    String str = "onReceive - " + sActionShort + " ";
                    // EXTRA_RESULTS_UPDATED defaults to true when absent. Results are processed
                    // even when not updated, so a stale list still completes the round.
                    boolean bUpdated = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, true);
                    str += (bUpdated ? "" : "not ") + "updated ";
                    str += " (bBackgroundFlag " + bBackgroundFlag + ")";

                    if (DBG) Log.e(TAG,str);
                    if (!bUpdated) {
                        String debugstr = "onReceive - Wi-Fi scan results not updated!";
                        Log.e(TAG,debugstr);
                        logToUi(debugstr);
                        Toast.makeText(mainActivity,debugstr, Toast.LENGTH_LONG).show();
                    }

                    dealWithScanResults();
                    break;
                }

                // Losing RTT clears the busy flag so the next press is not refused; a round
                // already ranging is not stopped here.
                case ("android.net.wifi.rtt.action.WIFI_RTT_STATE_CHANGED") : {
                    bWifiRttStatus = mWifiRttManager.isAvailable();
                    String str = "onReceive - WiFi RTT  ";
                    str += (!bWifiRttStatus ? "NOT available" : "available");
                    if (bWifiRttStatus) Log.d(TAG, sActionShort + " " + str);
                    else                Log.e(TAG, sActionShort + " " + str);
                    Toast.makeText(mainActivity,str, Toast.LENGTH_LONG).show();
                    if (!bWifiRttStatus) {
                        bScanningBusyFlag = false;
                    }
                    break;
                }

                case ("android.net.wifi.action.WIFI_SCAN_AVAILABILITY_CHANGED") : {
                    if (isAtLeastRedVelvetCake()) {
                        boolean bAvailable = intent.getBooleanExtra(
                                WifiManager.EXTRA_SCAN_AVAILABLE, false);
                        String str = "onReceive - WiFi scanning ";
                        str += (!bAvailable ? "NOT available" : "available");
                        if (bAvailable) Log.d(TAG, sActionShort + " " + str);
                        else            Log.e(TAG, sActionShort + " " + str);
                    }
                    break;
                }

                case ("android.intent.action.AIRPLANE_MODE") : {
                    // The state extra defaults to false when absent; the change is only reported.
                    boolean bAirplaneMode = intent.getBooleanExtra("state",false);

                    String str = "onReceive - AirplaneMode: " + (bAirplaneMode ? "ON" : "OFF");
                    Toast.makeText(mainActivity,str,Toast.LENGTH_LONG).show();
                    if (!bAirplaneMode) {
                        if (DBG) Log.e(TAG,sActionShort + " " + str);
                    } else {
                        if (DBG) Log.d(TAG,sActionShort + " " + str);
                    }
                    break;
                }

                // Only the first, sticky delivery logs full battery details; every delivery checks
                // the limits below.
                case ("android.intent.action.BATTERY_CHANGED") : {
                    int iHealth = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
                    int iPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                    int iStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                    int iLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int iScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    String sTechnology = (intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY));
                    // EXTRA_VOLTAGE is in millivolts and EXTRA_TEMPERATURE in tenths of a degree:
                    // 4123 gives 4.123 V and 312 gives 31.2 C.
                    float fVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE,0)/1000f;
                    float fTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE,0)/10f;

                    // Level scaled to percent: level 45 of scale 100 gives 45.0; level 9 gives
                    // 9.0, at or below mPercentageMin (10), which takes the low-battery path.
                    float mPercentage = iLevel*100f/iScale;
                    if (bSticky) {
                        if (DBG) Log.d(TAG, sActionShort + " " + mPercentage + "% " +
                                fVoltage + " V " + fTemperature + " C (" +sTechnology + ")");
                        if (DBG) Log.d(TAG,sActionShort + " health: \"" + decodeHealth(iHealth) +
                                "\" status: \"" + decodeStatus(iStatus) +
                                "\" plugged: " + decodePlugged(iPlugged) + "\"");
                    }
                    // onMenuSurveyMode(null) toggles, and it is called only while survey mode is
                    // on, so each limit path always turns it off.
                    if (mPercentage <= mPercentageMin) {
                        String debugstr = "Battery " + mPercentage + "% < " + mPercentageMin + "% (" +
                                fVoltage + " V)";
                        Toast.makeText(mainActivity, debugstr, Toast.LENGTH_LONG).show();
                        Log.e(TAG,sActionShort + " " + debugstr);
                        if (bSurveyMode) onMenuSurveyMode(null);
                    }

                    if (iHealth == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
                        String debugstr = "Battery temperature (" + fTemperature + " C)";
                        if (DBG) Log.d(TAG, sActionShort + " " + debugstr);
                        if (bSurveyMode) onMenuSurveyMode(null);
                    }

                    if (fTemperature >= fTemperatureMax) {
                        String debugstr = "Battery " + fTemperature + " C  > " + fTemperatureMax + " C";
                        Toast.makeText(mainActivity, debugstr, Toast.LENGTH_LONG).show();
                        Log.e(TAG,sActionShort + " " + debugstr);
                        if (bSurveyMode) onMenuSurveyMode(null);
                    }
                    break;
                }

                case ("android.intent.action.BATTERY_LOW") : {
                    String debugstr = "Battery LOW";
                    Toast.makeText(mainActivity,debugstr, Toast.LENGTH_LONG).show();
                    Log.e(TAG,sActionShort + " " + debugstr);
                    if (bSurveyMode) onMenuSurveyMode(null);
                    break;
                }

                case ("android.intent.action.BATTERY_OKAY") : {
                    String debugstr = "Battery OKAY";
                    Toast.makeText(mainActivity,debugstr, Toast.LENGTH_LONG).show();
                    if (DBG) Log.d(TAG,sActionShort + " " + debugstr);
                    break;
                }

                // Plugging or unplugging power counts as activity: the screen brightens and the
                // dim timer restarts.
                case ("android.intent.action.ACTION_POWER_CONNECTED") : {
                    setupScreenBright(1.0f,"Power connected");
                    Toast.makeText(mainActivity,sActionShort,Toast.LENGTH_LONG).show();
                    if (DBG) Log.d(TAG,sActionShort);
                    break;
                }

                case ("android.intent.action.ACTION_POWER_DISCONNECTED") : {
                    setupScreenBright(1.0f,"Power disconnected");
                    Toast.makeText(mainActivity,sActionShort,Toast.LENGTH_LONG).show();
                    if (DBG) Log.d(TAG,sActionShort);
                    break;
                }

                default:
                    String str = "Unexpected action in onReceive " + sAction + "?";
                    Toast.makeText(mainActivity, str, Toast.LENGTH_LONG).show();
                    Log.e(TAG,sAction + " " + str);
            }
        }
    }

    // Alternative to the scan results broadcast
    private class MyScanResultsCallback extends WifiManager.ScanResultsCallback {
        /**
         * Same entry point as the SCAN_RESULTS broadcast, for the WifiManager callback route.
         */
        @Override
        public void onScanResultsAvailable() {
            dealWithScanResults();
        }
    }

    // Equal when BSSID, frequency, channel width, RSSI and responder bit all match; timestamps are
    // ignored, so a rescan with identical levels counts as the same.
    public static boolean isSameScanResult(ScanResult resultA, ScanResult resultB) {
        if (!resultA.BSSID.equals(resultB.BSSID)) return false;
        if (resultA.frequency != resultB.frequency) return false;
        if (resultA.channelWidth != resultB.channelWidth) return false;
        if (resultA.level != resultB.level) return false;
        return resultA.is80211mcResponder() == resultB.is80211mcResponder();
    }

    // Order-sensitive: the same entries in a different order compare unequal. The same list object
    // gives true; null on either side gives false.
    public static boolean areSameScanResults(List<ScanResult> scanResultsA, List<ScanResult> scanResultsB) {
        if (scanResultsA == null || scanResultsB == null) return false;
        if (scanResultsA == scanResultsB) return true;
        if (scanResultsA.size() != scanResultsB.size()) return false;
        int n = scanResultsA.size();
        for (int k = 0; k < n; k++) {
            ScanResult resultA = scanResultsA.get(k);
            ScanResult resultB = scanResultsB.get(k);
            if (resultA != resultB && !isSameScanResult(resultA, resultB)) return false;
        }
        return true;
    }

    // Handles one set of scan results: cancels the watchdog, drops overlapped or unrequested
    // results, fetches and sorts the list, filters it, updates the adapter and starts ranging.
    // Called from the receiver, from restartScan in survey mode and from MyScanResultsCallback.
    void dealWithScanResults() {
        mWiFiStarted = false;
        if (!isAtLeastQuinceTart() || mHandler.hasCallbacks(restartScanTask)) {
            mHandler.removeCallbacks(restartScanTask);
        }
        Log.e(TAG,"dealWithScanResults - stopping the watchdog Wi-Fi scan timer"+
                " (after "+ (SystemClock.elapsedRealtime() - mWifiScanStartTime)+" msec)");

        // The start time is zeroed once handled, so a second delivery for the same scan logs no
        // latency.
        if (mWifiScanStartTime > 0) {
            if (DBG) Log.e(TAG, "dealWithScanResults - scan results after " +
                    (SystemClock.elapsedRealtime() - mWifiScanStartTime) + " msec");
            mWifiScanStartTime = 0;
        }

        // With overlap on, the results of the scan started early are consumed once and dropped.
        if (bOverlapFlag && bOverlapBusy) {
            String str = "dealWithScanResults - ignoring overlapped Wi-Fi scan results";
            if (DBG) Log.e(TAG, str);
            bOverlapBusy = false;
            return;
        }

        // Results not requested here (busy flag false), such as scans started by other apps, are
        // ignored.
        if (!bScanningBusyFlag) {
            String str = "dealWithScanResults - ignoring unexpected Wi-Fi scan results";
            if (DBG) Log.w(TAG,str);
            return;
        }

        // The next scan starts now and bOverlapBusy is set, so its results are dropped above when
        // they arrive.
        if (bOverlapFlag) {
            // Start the next Wi-Fi scan now
            startWifiScan("dealWithScanResults - overlap");
            bOverlapBusy = true;
            Log.e(TAG,"dealWithScanResults - starting overlapping Wi-Fi scan");
        }

        // Only warns; the results are still fetched.
        if (ActivityCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            String str = "dealWithScanResults - ACCESS_FINE_LOCATION permission not granted (yet?)";
            logToUi(str);
            Toast.makeText(mainActivity,str, Toast.LENGTH_LONG).show();
        }

        // Retrieve ScanResults from Android - each represents an AP
        List<ScanResult> scanResults = mWifiManager.getScanResults();
        // Empty or null results end the round here; survey mode still schedules the next attempt
        // after the gap.
        if ((scanResults == null) || (scanResults.size() == 0)) {
            String str = "dealWithScanResults - no Wi-Fi scan results? scanResults "+scanResults;
            logToUi(str);
            Toast.makeText(mainActivity, str, Toast.LENGTH_LONG).show();

            bScanningBusyFlag = false;
            Log.e(TAG,"dealWithScanResults - bScanningBusyFlag set to false");
            if (bSurveyMode) {
                if (bBackgroundFlag) {
                    Log.e(TAG, "dealWithScanResults - not continuing Wi-Fi scans since in background");
                } else {
                    int gap = bOverlapFlag ? surveyGapLong : surveyGapShort;
                    if (DBG) Log.v(TAG, "dealWithScanResults - will Restart Wi-Fi scan in " + gap / 1000f + " sec");
                    mHandler.postDelayed(()->onClickFindAccessPoints(null),gap);
                }
            }
            return;
        }
        String str = "Found " + scanResults.size() + " BSSIDs, "+
                (bTwoSidedFlag ? "two-sided" : "one-sided")+", burst size "+nRttBurstSize;
        logToUi(str);

        // does it really produce a new set of results?
        if (mSavedScanResults != null &&
                areSameScanResults(scanResults,mSavedScanResults)) {
            // Only warns; identical results are still ranged.
            String debugstr = "Did not produce new ScanResults!";
            Log.e(TAG,"dealWithScanResults "+debugstr);
            logToUi(debugstr);
            Toast.makeText(mainActivity,debugstr, Toast.LENGTH_LONG).show();
        }
        // Saved before sorting, but the list is sorted in place below, so this reference sees the
        // sorted order.
        mSavedScanResults = scanResults;
        if (DBG) Log.e(TAG,"dealWithScanResults - setting mSavedScanResults to scanResults");

        if (DBG || bListNon80211mcFlag) {
            Log.i(TAG, "dealWithScanResults - " + scanResults.size() + " ScanResults");
            for (ScanResult result : scanResults) {
                Log.i(TAG, String.valueOf(result));
            }
        }

        // sort on RSSI if desired
        if (bResortOnRssiFlag) {
            // Only one ordering is applied, in this priority: RSSI, band and RSSI, frequency,
            // BSSID, RSSI, timestamp.
            sortOnRssi(scanResults);
        } else if (bResortOnBandAndRssiFlag) {
            sortOnBandAndRssi(scanResults);
        }

        // sort on frequency if desired
        else if (bSortScanResultsFrequency) {
            // Key frequency*10 + channelWidth orders by frequency, then width code, while width
            // codes stay below 10: 5180 MHz with code 1 gives 51801, ahead of 5180 with code 2
            // (51802) and 5200 with code 0 (52000).
            scanResults.sort(Comparator.comparing(s -> s.frequency * 10 + s.channelWidth));
        }

        else if (bSortScanResultsBSSID) {
            scanResults.sort(Comparator.comparing(s -> s.BSSID));
        }

        else if (bSortScanResultsRSSI) {
            // Negating the level puts the strongest first: -40 dBm (key 40) before -70 dBm (key
            // 70).
            scanResults.sort(Comparator.comparing(s -> -s.level));      // highest RSSI first
        }

        else if (bSortOnTimeStamp) {
            scanResults.sort(Comparator.comparing(s -> s.timestamp));
        }

        else {
            if (DBG) Log.e(TAG,"dealWithScanResults - Wi-Fi Scan results have not been sorted");
        }

        // optionally show sorted results
        if (bResortOnRssiFlag || bResortOnBandAndRssiFlag ||
            bSortScanResultsFrequency || bSortScanResultsBSSID || bSortScanResultsRSSI ||
            bSortOnTimeStamp ) {
            if (scanResults.size() > 1) {
                Log.i(TAG,"dealWithScanResults - "+scanResults.size()+" ScanResults (sorted)");
            }
            for (ScanResult result : scanResults) {
                Log.i(TAG,String.valueOf(result));
            }
        }

        // Optionally discard ScanResults in unwanted bands or on unwanted frequencies.
        if (bIgnore24GHz || bIgnore5GHz || bIgnore6GHz || bDisableDFSChannels || bSelectBSSID) {
            // trimChannels returns a new list, so mSavedScanResults keeps the full sorted set for
            // recordScanResults.
            scanResults = trimChannels(scanResults);
        }

        // If requested, reorder list to list 802.11mc responders first.
        if (bRearrangeResults) {
            // With rearranging, the adapter first gets only the advertised responders; the fuller
            // reordered list then replaces mAccessPoints for ranging.
            mAccessPoints = reorderAccessPoints(scanResults, true);
            Log.e(TAG, "dealWithScanResults - extracted " +mAccessPoints.size()+
                    " 802.11mc responders");
        } else {
            mAccessPoints = scanResults;
        }

        // Pass new access point list to the recycler view.
        mAdapter.swapData(mAccessPoints);

        if (bRearrangeResults) {
            mAccessPoints = reorderAccessPoints(scanResults, false);
            Log.i(TAG, "Putting 802.11mc advertisers first " + mAccessPoints.size());
            for (ScanResult result : mAccessPoints) {
                Log.e(TAG, String.valueOf(result));
            }
        }

        // Create new array for ranging results
        mRangingPoints = new RangingResult[mAccessPoints.size()];
        // mRangingPoints matches the final list size because ranging results are stored by list
        // index; entries never ranged stay null.
        startFtmRttCheck(mAccessPoints);
    }

    // last part of an intent action
    static String actionString(String action) {
        // Returns the text after the last period: android.net.wifi.SCAN_RESULTS gives
        // SCAN_RESULTS. A string without a period, or ending in one, is returned whole; null gives
        // the text null.
        if (action == null) return "null";
        int len = action.length();
        int nPeriod = action.lastIndexOf('.');
        if (nPeriod >= 0 && nPeriod + 1 < len) {
            try {
                return action.substring(nPeriod + 1);
            } catch (StringIndexOutOfBoundsException ex) {
                Log.e(TAG, "StringIndexOutOfBounds (actionString)" + ex);
                return action;
            }
        }
        return action;
    }

    // Maps a BatteryManager health code to a short label for the log; codes not listed take the
    // default label.
    private static String decodeHealth(int health) {
        String s;
        switch (health) {
            case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                s = "unknown";
                break;
            case BatteryManager.BATTERY_HEALTH_GOOD:
                s = "good";
                break;
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                s = "over heat (?)";
                break;
            case BatteryManager.BATTERY_HEALTH_DEAD:
                s = "dead";
                break;
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                s = "over voltage";
                break;
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                s = "failure";
                break;
            case BatteryManager.BATTERY_HEALTH_COLD:
                s = "cold";
                break;
            default:
                s = "return";
                break;
        }
        return s;
    }

    // Maps the plugged code to a label; 0 (on battery) and unlisted codes give unknown.
    private static String decodePlugged(int plugged) {
        String s;
        switch (plugged) {
            case BatteryManager.BATTERY_PLUGGED_AC:
                s = "plugged AC";
                break;
            case BatteryManager.BATTERY_PLUGGED_USB:
                s = "plugged USB";
                break;
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                s = "plugged wireless";
                break;
            case BatteryManager.BATTERY_PLUGGED_DOCK:
                s = "plugged dock";
                break;
            default:
                s = "unknown";
                break;
        }
        return s;
    }

    // Maps the charging status code to a label for the log.
    private static String decodeStatus(int status) {
        String s;
        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                s = "charging";
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                s = "discharging";
                break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                s = "not charging";
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                s = "full";
                break;
            default:
                s = "unknown";
                break;
        }
        return s;
    }

    //////////////////////////////////////////////////////////////////////////

    public static void recordScanResults(List<ScanResult> mAccessPoints,
                                         RangingResult[] mRangingResult) {
        // Writes one scan file per round: each list entry with its ranging result, then raw
        // results missing from the list, bad results, key presses, location, settings, build info
        // and log prefix as comment lines starting with //, then closes it.
        LoggingActivity.mTrueRangeSaved = 0.0F;
        dataScansOut = LoggingActivity.setupFile(sScanfiles, sScanFilePrefix);

        if (mAccessPoints.size() != mRangingResult.length) {
            String str = "recordScanResults - mAccessPoints.size() " +mAccessPoints.size()+
                    " mRangingResult.length " +mRangingResult.length;
            Log.e(TAG,str);
        }
        // A ranging array longer than the list cannot be matched entry by entry, so nothing is
        // written.
        if (mAccessPoints.size() < mRangingResult.length) {
            Log.e(TAG,"recordScanResults - igoring mismatching scan and ranging result "+
                    mAccessPoints.size()+" "+mRangingResult.length);
            return;
        }

        for (int ks=0; ks<mAccessPoints.size(); ks++) {
            ScanResult scanResult = mAccessPoints.get(ks);
            if (scanResult == null) {
                Log.e(TAG,"recordScanResults - scanResult "+ks+" is null");
                continue;
            }
            RangingResult rangingResult = mRangingResult[ks];
            // Entry i is expected to pair with slot i. When the MAC there differs, the whole array
            // is searched for a successful result with this BSSID; failing that, the entry is
            // written without ranging data.
            if (rangingResult != null && rangingResult.getStatus() == RangingResult.STATUS_SUCCESS) {
                MacAddress mMacAddress = rangingResult.getMacAddress();
                if (mMacAddress == null ||
                        !scanResult.BSSID.equals(mMacAddress.toString())) {
                    String str = "recordScanResults - mismatch: BSSID " + scanResult.BSSID +
                            " MAC " + mMacAddress;
                    Log.e(TAG, str);
                    rangingResult = null;
                    // ScanResult and RangingResult out of correspondence?
                    boolean found = false;
                    for (RangingResult rangingPoint : mRangingResult) {
                        if (rangingPoint == null ||
                                rangingPoint.getStatus() != RangingResult.STATUS_SUCCESS) continue;
                        mMacAddress = rangingPoint.getMacAddress();
                        if (mMacAddress == null || !scanResult.BSSID.equals(mMacAddress.toString()))
                            continue;
                        rangingResult = rangingPoint;
                        found = true;
                        break;
                    }

                    if (found) {
                        Log.e(TAG, "Found match " + rangingResult);
                    } else {
                        Log.e(TAG, "Did not find match for " + scanResult);
                        rangingResult = null;
                    }
                }
            }

            // write what we know to file
            if (!LoggingActivity.writeData(dataScansOut, scanResult, rangingResult)) {
                // Writing stops at the first failed write.
                Log.e(TAG,"Write to Wi-Fi scan file failed");
                break;
            }
        }

        // catch the ScanResults that we threw away
        if (mSavedScanResults != null) {
            // Runs only when the sizes differ. Saved raw results are compared by object identity;
            // any that still pass isOfInterest but are missing from mAccessPoints get a line
            // without ranging data.
            if (mSavedScanResults.size() != mAccessPoints.size()) {
                if (DBG) {
                    Log.e(TAG, "recordScanResults - mSavedScanResults.length " + mSavedScanResults.size() +
                            " mAccessPoints.length " + mAccessPoints.size());
                }
                for (ScanResult savedScanResult : mSavedScanResults) {
                    if (savedScanResult == null) continue;
                    if (!isOfInterest(savedScanResult)) continue;
                    boolean found = false;
                    for (ScanResult scanResult : mAccessPoints) {
                        if (scanResult == null) continue;
                        if (scanResult == savedScanResult) {
                            found = true;
                            break;
                        }
                    }
                    if (!found && dataScansOut != null) {
                        if (!LoggingActivity.writeData(dataScansOut, savedScanResult, null)) {
                            Log.e(TAG, "Write to scan file failed");
                            dataScansOut = null;
                        }
                    }
                }
            }
        } else {
            Log.e(TAG,"SavedScanResults is null");
        }

        // catch the bad ScanResults
        for (ScanResult mBadScanResult : mBadScanResults) {
            // Results with a negative channel width, copied during ranging, are written as comment
            // lines.
            String str = "// " + mBadScanResult + "\n";
            LoggingActivity.writeString(dataScansOut,str);
        }

        // Each recorded key press is written with its HH-mm-ss.SSS time and then reset to 0.
        if (key_volume_down != 0L) {
            String str = "// VOLUME_DOWN PRESSED " + makeStringTime(key_volume_down) + "\n";
            LoggingActivity.writeString(dataScansOut, str);
            key_volume_down = 0L;
        }

        if (key_volume_up != 0L) {
            String str = "// VOLUME_UP PRESSED" + makeStringTime(key_volume_up) + "\n";
            LoggingActivity.writeString(dataScansOut, str);
            key_volume_up = 0L;
        }

        // The location line goes in only when a fix is known.
        if (mLocation != null) showLocation(dataScansOut, mLocation);

        // Settings trailer; with the defaults it reads // two-sided,burst-size 8,force-single
        // false,threshold-dBm -120.
        String str = "// " + (bTwoSidedFlag ? "two-sided" : "one-sided") +
                ",burst-size " + nRttProbeBurstSize + ",force-single " + bForceSingle +
                ",threshold-dBm "+mThresholdDbm;
        if (DBG) Log.w(TAG,str);
        LoggingActivity.writeString(dataScansOut, str + "\n");

        str = "// " + buildInfo();
        if (DBG) Log.w(TAG,str);

        LoggingActivity.writeString(dataScansOut, str + "\n");

        if (LoggingActivity.mLogFilePrefix != null) {
            str = "// " + LoggingActivity.mLogFilePrefix;
            if (DBG) Log.w(TAG,str);
            LoggingActivity.writeString(dataScansOut, str + "\n");
        }
        // dataScansOut is dropped after closing, so each round opens a fresh file.
        LoggingActivity.closeFile(sScanfiles, dataScansOut);
        dataScansOut = null;
    }

    //////////////////////////////////////////////////////////////////////////

    // an assortment of miscellaneous build parameters for the log file
    public static String buildInfo() {
        // One comma-separated line: display id, manufacturer, model, SDK int, release, codename,
        // app version name, version code and debug or release. Used as a trailer in scan, logcat
        // and crash files.
        return android.os.Build.DISPLAY +
                "," + android.os.Build.MANUFACTURER +
                "," + android.os.Build.MODEL +
                "," + android.os.Build.VERSION.SDK_INT +
                "," + android.os.Build.VERSION.RELEASE +
                "," + android.os.Build.VERSION.CODENAME +
                "," + BuildConfig.VERSION_NAME +
                "," + BuildConfig.VERSION_CODE +
                "," + (BuildConfig.DEBUG ? "debug" : "release");
    }

    // Writes one comment line: date (yyyy-MM-dd), time (HH-mm-ss.SSS), latitude, longitude,
    // altitude, accuracy and provider, plus the satellites count when the extras carry a
    // non-negative one.
    public static void showLocation(FileOutputStream dataOut, Location location) {
        long actualTimestamp = location.getTime();

        String str = "// " + makeStringDate(actualTimestamp);        // date
        str += "," + makeStringTime(actualTimestamp);                // time
        str += "," + location.getLatitude();                         // latitude
        str += "," + location.getLongitude();                        // longitude
        str += "," + location.getAltitude();                         // altitude
        str += "," + location.getAccuracy();                         // accuracy
        str += "," + location.getProvider();                         // provider

        Bundle extras = location.getExtras();
        if (extras != null) {
            int mSatellites = extras.getInt("satellites", -1);
            if (mSatellites >= 0) str += "," + mSatellites;         // #satellites
        }

        if (DBG) Log.w(TAG,str);

        if (dataOut != null) {
            LoggingActivity.writeString(dataOut, str + "\n");
        } else {
            Log.e(TAG,"showLocation - output file not open");
        }
    }


    //////////////////////////////////////////////////////////////////////////

    public static long mWifiScanStartTime = 0;

    // Resets the round state (cursor, bad-result list, timing, kFtmRtt) and starts the first
    // batch. The list becomes mScanResults; dealWithScanResults passes mAccessPoints itself, so
    // both names refer to one list for the round.
    public void startFtmRttCheck(List<ScanResult> scanResults) {
        mScanResults = scanResults;
        Log.e(TAG,"startFtmRttCheck - resetting mScanResults");
        mScanResultIndex = 0;
        mBadScanResults.clear();
        LoggingActivity.rangingStartTime = SystemClock.elapsedRealtime();
        kFtmRtt = 0;
        lastTime = SystemClock.elapsedRealtime();
        if (mWiFiStarted)
            Log.e(TAG,"ERROR: startFtmRttCheck - starting ranging before WiFi scan completed?");
        ftmRttCheck();
    }

    // Finishes a round: optionally re-sorts scan and ranging results as pairs, hands the display
    // list to the adapter, writes the scan file, clears the busy flag and, in survey mode in the
    // foreground, schedules the next onClickFindAccessPoints after the gap. Called when the list
    // is used up and on a MAC mismatch in onRangingResults.
    public void endFtmRttCheck() {
        if (mWiFiStarted)
            Log.e(TAG, "ERROR: endFtmRttCheck - ending ranging before WiFi scan completed?");

        // now resort the access point results list in Rssi order
        if (!bResortOnRssiFlag && !bResortOnBandAndRssiFlag) {
            Log.e(TAG, "endFtmRttCheck - not resorting scan and ranging results on RSSI or BAND");
        } else {
            // mScanResults is normally the same list as mAccessPoints, so the pairs are built
            // before mAccessPoints.clear() below. Pairing keeps mRangingPoints[i] matched to entry
            // i through the sort.
            int n = mScanResults.size();
            // array of combined ScanResult and RangingResult
            ScanResultAndRangingResult[] combined = new ScanResultAndRangingResult[n];
            for (int i = 0; i < n; i++) {
                combined[i] = new ScanResultAndRangingResult(
                        mScanResults.get(i),
                        mRangingPoints[i]);
            }

            // sort the list based on RSSI, highest RSSIs first, or 2.4GHz first, then 5GHz, then 6GHz
            if (bResortOnRssiFlag) {
                ScanResultAndRangingResult.sortCombinedOnRssi(combined);
            } else if (bResortOnBandAndRssiFlag) {
                ScanResultAndRangingResult.sortCombinedOnBandAndRssi(combined);
            } else {
                Log.e(TAG, "endFtmRttCheck - results not resorted");
            }

            // pick values back off again in sorted order
            mAccessPoints.clear();
            for (int i = 0; i < n; i++) {
                mAccessPoints.add(combined[i].mScanResult);
                mRangingPoints[i] = combined[i].mRangingResult;
            }
        }

        // Display grouping only: the adapter gets the three-group list, while mAccessPoints and
        // mRangingPoints keep the order the scan file uses.
        if (bRearrangeResults) {
            List<ScanResult> mSplitList = splitAccessPoints(mAccessPoints);
            Log.i(TAG, "endFtmRttCheck - splitting scan results into three groups for display " +
                    mSplitList.size());
            for (ScanResult result : mSplitList) {
                Log.e(TAG, String.valueOf(result));
            }
            mAdapter.swapData(mSplitList);
        } else {
            if (DBG) Log.e(TAG,"endFtmRttCheck - not rearranging scan and ranging results to put responders first");
            mAdapter.swapData(mAccessPoints);
        }

        // recordScanResults relies on mAccessPoints entry i matching mRangingPoints slot i.
        if (bRecordScanResults) {
            recordScanResults(mAccessPoints, mRangingPoints);
        }
        // Cleared before the survey restart is posted, so the next onClickFindAccessPoints is not
        // taken for a press during a busy round.
        bScanningBusyFlag = false;
        Log.e(TAG,"endFtmRttCheck - setting bScanningBusyFlag false");
        if (bSurveyMode) {
            if (bBackgroundFlag) {
                Log.e(TAG, "endFtmRttCheck - not continuing Wi-Fi scans since in background");
            } else {
                int gap = bOverlapFlag ? surveyGapLong : surveyGapShort;
                if (DBG) Log.v(TAG, "endFtmRttCheck - will Restart Wi-Fi scan in " + gap / 1000f + " sec");
                mHandler.postDelayed(()->onClickFindAccessPoints(null),gap);
            }
        }
    }
    // lastTime times successive ftmRttCheck calls; nAllFailed counts all-failed batches for
    // bStopRepeatedFailure.
    private static long lastTime = 0;
    static int nAllFailed = 0;

    // Builds and starts one ranging request from the entries at mScanResultIndex, or ends the
    // round once the cursor has passed the last entry. It is re-entered from the ranging callbacks
    // after they advance the cursor, and directly when a batch yields no request, so each call
    // handles one batch. Error paths clear the busy flag and return without endFtmRttCheck.
    public void ftmRttCheck() {
        if (mWiFiStarted)
            Log.e(TAG,"ERROR: ftmRttCheck - starting ranging before WiFi scan completed!");

        // Spreads the time since the previous call over the previous batch: 900 ms for 10 peers
        // gives 90 ms per AP. startFtmRttCheck resets lastTime, so the first call of a round
        // measures from there.
        long currentTime = SystemClock.elapsedRealtime();
        long deltaT = currentTime - lastTime;
        long perT = 0;
        if (WifiRttScanX.nPeers > 0) perT = deltaT / WifiRttScanX.nPeers;

        if (DBG) Log.e(TAG,"ftmRttCheck " + kFtmRtt + " index " + mScanResultIndex +
                " (total " + mScanResults.size() +  ") time " + deltaT + " msec " +
                WifiRttScanX.nPeers + " APs (" + perT + " msec per AP)");
        lastTime = currentTime;

        // End of list: either start another pass over the same entries or finish the round.
        if (mScanResultIndex >= mScanResults.size()) {
            // A repeat resets the cursor and issues mRangingRequest, the request built last,
            // without rebuilding. kFtmRtt also counts each batch start, so with several batches
            // per pass it reaches mRepeatRanging (10) sooner.
            if (bRepeatRanging && kFtmRtt < mRepeatRanging) {
                mScanResultIndex = 0;
                Log.e(TAG,"ftmRttCheck - resetting mScanResultIndex to 0");
                kFtmRtt++;

                try {
                    Executor mRangingResultsExecutor = getApplication().getMainExecutor();

                    if (ActivityCompat.checkSelfPermission(
                            this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                            PackageManager.PERMISSION_GRANTED) {

                        String str = "ftmRttCheck - Lacking ACCESS_FINE_LOCATION permission";
                        Log.e(TAG, str);
                        bScanningBusyFlag = false;
                        Log.e(TAG,"ftmRttCheck - setting bScanningBusyFlag false");
                        return;
                    }
                    if (mRttRangingResultCallback == null) {
                        Log.e(TAG, "ERROR: RttRangingResultCallback is null");
                    }
                    mWifiRttManager.startRanging(mRangingRequest, mRangingResultsExecutor,
                            mRttRangingResultCallback);
                } catch (Exception ex) {
                    Log.e(TAG,"ftmRttCheck - startRanging exception " + ex);
                    // A failed start moves the cursor past the batch and clears the busy flag; no
                    // further request is made this round.
                    mScanResultIndex += nScans;
                    bScanningBusyFlag = false;
                    Log.e(TAG,"ftmRttCheck - setting bScanningBusyFlag false");
                }
            } else {
                endFtmRttCheck();
            }
            return;
        }

        // create a ranging request
        RangingRequest.Builder mRangingRequestBuilder = new RangingRequest.Builder();

        // Reset per batch; the callbacks read nScans to advance the cursor and nPeers to check the
        // result count.
        nScans = nPeers = 0;

        // construct the ranging request by bundling up multiple ScanResults into a single request
        int nGroupPeers = bForceSingle ? 1 : nMaxPeers;

        // Takes consecutive entries from mScanResultIndex. Example: 23 results with nMaxPeers 10
        // give batches starting at 0, 10 and 20, the last holding 3; with bForceSingle there are
        // 23 batches of one.
        while (nPeers < nGroupPeers && (mScanResultIndex + nScans) < mScanResults.size()) {
            ScanResult mScanResult = mScanResults.get(mScanResultIndex + nScans);

            int BW = mScanResult.channelWidth;
            // A negative width code is kept as a copy for the scan file (the copy constructor
            // needs R), then replaced by 0 in the shared ScanResult before the request is built.
            if (BW < 0) {
                if (isAtLeastRedVelvetCake()) {
                    mBadScanResults.add(new ScanResult(mScanResult));
                }
                String qSSID = getSSID(mScanResult);
                Log.e(TAG,"ftmRttCheck - bad ChannelWidth code " + BW + " in " + mScanResult);
                String str = "BW " + mScanResult.channelWidth + " " + mScanResult.BSSID + " " + qSSID +
                        " " + mScanResult.frequency + " " + mScanResult.level;
                Log.e(TAG,str);
                mScanResult.channelWidth = 0;
            }

            // The 802.11mc bit is forced to bTwoSidedFlag only while the entry is added, then
            // restored, so sorting, display and responder counts still see what the scan reported.
            boolean b80211mcFlag = mScanResult.is80211mcResponder();
            set80211mcBit(mScanResult,bTwoSidedFlag);
            Log.v(TAG,"Adding " + mScanResult);
            AccessPointRangingResultsActivity.addScanResultToRangeRequest(mRangingRequestBuilder,
                    mScanResult, bTwoSidedFlag);
            set80211mcBit(mScanResult,b80211mcFlag);
            nPeers++;
            nScans++;
        }

        // Reached when the loop took nothing, for example when nGroupPeers is 0; the round stops
        // with the busy flag cleared.
        if (nPeers == 0) {
            String str = "ERROR: ftmRttCheck - No responders in ranging request?";
            Log.e(TAG, str);
            Toast.makeText(mainActivity, str, Toast.LENGTH_LONG).show();

            bScanningBusyFlag = false;
            Log.e(TAG,"ftmRttCheck - bScanningBusyFlag set to false");
            return;
        } else if (DBG) {
            Log.w(TAG,"ftmRttCheck - nScans "+nScans+" nPeers "+nPeers+
                    " mScanResultIndex "+mScanResultIndex);
        }

        // Burst size can be set only from S.
        if (isAtLeastSnowCone()) mRangingRequestBuilder.setRttBurstSize(nRttProbeBurstSize);

        try {
            mRangingRequest = mRangingRequestBuilder.build();
        } catch (Exception ex) {
            String str = "ftmRttCheck - ranging request building exception: " + ex;
            Log.e(TAG, str);
            Toast.makeText(mainActivity,str,Toast.LENGTH_LONG).show();
            bScanningBusyFlag = false;
            Log.e(TAG,"ftmRttCheck - bScanningBusyFlag set to false");
            return;
        }
        // The burst size is read back only to log a mismatch; the request is used either way.
        if (mRangingRequest != null && isAtLeastSnowCone()) {
            int nRttBurstTestSize = mRangingRequest.getRttBurstSize();
            if (nRttBurstTestSize != nRttProbeBurstSize) {
                Log.e(TAG,"ftmRttCheck - nRttBurstTestSize " + nRttBurstTestSize +
                        " nRttProbeBurstSize" + nRttProbeBurstSize);
            }
        }

        // A null request skips this batch, or with nScans 0 the rest of the list, and moves
        // straight to the next call.
        if (mRangingRequest == null) {
            if (nScans == 0) {
                Log.e(TAG,"ftmRttCheck - nScans zero ("+mScanResultIndex+")");
                mScanResultIndex = mScanResults.size();
            } else {
                mScanResultIndex += nScans;
            }
            if (DBG) Log.e(TAG,"ftmRttCheck - recursive call starting at "+mScanResultIndex);
            ftmRttCheck();
            return;
        }

        // at this point, we have a non-trivial request prepared

        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // These checks only warn; ranging is still tried, and a failure shows up in the
            // callback or the catch below.
            String str = "ftmRttCheck - location permission not granted (yet)";
            logToUi(str);
            Toast.makeText(mainActivity,str, Toast.LENGTH_LONG).show();
        }

        if (bBackgroundFlag) {
            String str = "ftmRttCheck - cannot start ranging because in background";
            logToUi(str);
            Toast.makeText(mainActivity,str, Toast.LENGTH_LONG).show();
        }

        if (!mWifiRttManager.isAvailable()) {
            String str = "ftmRttCheck - WifiRtt is not available - is Wi-Fi turned on?" +
                    " (isAvailable false)";
            logToUi(str);
            Toast.makeText(mainActivity,str, Toast.LENGTH_LONG).show();
        }

        if (!bWifiRttStatus) {
            String str = "ftmRttCheck - WifiRtt is not available - is Wi-Fi turned on?" +
                    " (bWifiRttStatus false)";
            logToUi(str);
            Toast.makeText(mainActivity,str, Toast.LENGTH_LONG).show();
        }

        if (DBG)  {
            Log.i(TAG,"ftmRttCheck - startRanging at " + SystemClock.elapsedRealtime() +
                    " after " + (SystemClock.elapsedRealtime() - LoggingActivity.rangingStartTime) +
                    " msec");
        }

        showRangingRequest(mRangingRequest);

        if (mWiFiStarted)
            Log.e(TAG,"ERROR: starting ranging while waiting for WiFi scan results");
        // The first start of a round also restamps rangingStartTime.
        if (kFtmRtt++ == 0) LoggingActivity.rangingStartTime = SystemClock.elapsedRealtime();

        try {
            // The main executor delivers the callbacks on the UI thread, so they may call logToUi
            // and touch the adapter directly.
            Executor mRangingResultsExecutor = getApplication().getMainExecutor();
            mWifiRttManager.startRanging(mRangingRequest, mRangingResultsExecutor,
                    mRttRangingResultCallback);
        } catch(Exception ex){
            Log.e(TAG,"ftmRttCheck - startRanging exception " + ex);
            mScanResultIndex += nScans;
            bScanningBusyFlag = false;
            Log.e(TAG,"ftmRttCheck - ScanningBusyFlag false");
        }
    }

    // Counts ranging starts in a round, reset in startFtmRttCheck; the repeat path compares it
    // with mRepeatRanging.
    static int kFtmRtt = 0;

    // Find the index in the ScanResults of the given MAC address,
    // needed in case ScanResults are reordered by Wi-Fi signal strength
    public static int getScanResultIndex(MacAddress macAddress, List<ScanResult> mScanResults,
                                         int startIndex) {
        // Returns the index whose BSSID equals macAddress.toString(), checking startIndex first
        // and then walking forward with wrap-around. An out-of-range start becomes 0. Example: 6
        // entries, start 4, match at 1: checks 4, 5, 0, 1 and returns 1 with a warning. An empty
        // list or no match gives -1.
        if (mScanResults.size() == 0) {
            Log.e(TAG,"ERROR: getScanResultIndex - no ScanResults? ("+macAddress+")");
            return -1;
        }
        if (startIndex < 0 || startIndex >= mScanResults.size()) {
            Log.e(TAG, "ERROR: getScanResultIndex - ScanResults index "+startIndex+" >= "+
                    mScanResults.size() + " (" + macAddress + ")");
            startIndex = 0;
        }

        String mac = macAddress.toString();

        // if we are very lucky, going to hit this early on
        String mScanResultString = mScanResults.get(startIndex).BSSID;
        if (!mac.equals(mScanResultString)) {
            // Linear search around the list
            int i0 = startIndex;

            int i = i0;
            mScanResultString = mScanResults.get(i).BSSID;
            while (!mac.equals(mScanResultString)) {
                i++;
                if (i >= mScanResults.size()) i = 0;
                if (i == i0) {
                    Log.e(TAG,"ERROR: getScanResultIndex "+mac+" not found (i0 "+i0+")");
                    return -1;
                }
                mScanResultString = mScanResults.get(i).BSSID;
            }
            if (i != i0) {
                Log.e(TAG,"WARNING: getScanResultIndex - i "+i+" !=  i0 "+i0);
            }
            return i;
        }
        return startIndex;
    }

    // Lets code off the UI thread show a toast through runOnUiThread.
    public void toastOnUi(String str, int len) {
        runOnUiThread(() -> Toast.makeText(mainActivity, str, len).show());
    }


    // When true, a ranging result with non-negative RSSI is shown in a toast as well as logged.
    public static boolean bToastZeroRssi = true;

    // Names the two failure codes RangingResultCallback defines; any other code is shown with its
    // number.
    public static String decodeRttFailure(int code) {
        String str;
        switch(code) {
            case RangingResultCallback.STATUS_CODE_FAIL:
                str = "STATUS_CODE_FAIL";
                break;
            case RangingResultCallback.STATUS_CODE_FAIL_RTT_NOT_AVAILABLE:
                str = "STATUS_CODE_FAIL_RTT_NOT_AVAILABLE";
                break;
            default:
                str = "STATUS_CODE_UNKNOWN " + code;
                break;
        }
        return str;
    }

    // Both methods run on the main executor given to startRanging. Each normally ends by advancing
    // mScanResultIndex by nScans and calling ftmRttCheck, which chains the batches.
    private class RttRangingResultCallback extends RangingResultCallback {

        // report implausible ranges
        boolean mTestLargeRtt = false;

        /**
         * A failure of the whole request skips the batch: no slot in mRangingPoints is filled, so
         * those entries are recorded without ranging data.
         */
        @Override
        public void onRangingFailure(int code) {
            if (WifiRttScanX.this.mWiFiStarted) {
                Log.e(TAG,"ERROR: onRangingFailure while WiFi scanning?");
            }
            // This check only logs; the cursor still advances and ftmRttCheck decides whether the
            // round ends.
            if (mScanResultIndex >= mScanResults.size()) {
                Log.e(TAG,"ERROR: onRangingFailure() - " + mScanResultIndex + " >= " + mScanResults.size());
            }
            mScanResultIndex += nScans;
            if (WifiRttScanX.DBG) Log.e(TAG,"onRangingFailure() - code: " + decodeRttFailure(code) +
                    " ("+mScanResultIndex +" is next)");

            ftmRttCheck();
        }

        /**
         * For each result, finds its ScanResult by MAC, marks successful responders, stores the
         * result for the scan file and counts failures. A MAC that cannot be matched ends the
         * whole round through endFtmRttCheck after dumping both lists.
         */
        @Override
        public void onRangingResults(@NonNull List<RangingResult> rangingResults) {
            if (WifiRttScanX.this.mWiFiStarted) {
                Log.e(TAG,"ERROR: onRangingResults while WiFi scanning?");
            }
            // A count different from nPeers is only logged; every returned result is still
            // processed.
            if (rangingResults.size() != nPeers) {
                Log.e(TAG,"onRangingResults - " + rangingResults.size() + " nPeers " + nPeers);
            }

            Log.i(TAG, "onRangingResults " + rangingResults.size() + " results");

            // examine any results with location information
            for (RangingResult result : rangingResults) {

                Log.e(TAG,String.valueOf(result));
                if (result.getStatus() == RangingResult.STATUS_SUCCESS) {
                    // Responder location data is only logged, never stored.
                    ResponderLocation location = result.getUnverifiedResponderLocation();

                    if (location != null) {
                        Log.e(TAG, String.valueOf(location));
                        if (location.isLciSubelementValid()) {
                            double[] geo = new double[3];
                            geo[0] = location.getLatitude();
                            geo[1] = location.getLongitude();
                            geo[2] = location.getAltitude();
                            if (location.isZaxisSubelementValid()) {
                                double nFloor = location.getFloorNumber();
                                double zAbove = location.getHeightAboveFloorMeters();

                                // For a responder not expected to move, altitude becomes floor *
                                // 2.6 m plus height above the floor: floor 3 and 1.2 m give 9.0 m.
                                // The value is only logged.
                                if (location.getExpectedToMove() == 0) {
                                    // assume 2.6 meters per floor
                                    geo[2] = nFloor * 2.6 + zAbove;
                                }
                            }

                            Log.e(TAG, "Geo location: " + Arrays.toString(geo));
                        }
                    }
                }
            }

            int nFailures = 0;

            // linear search around the ScanResults list
            int k = 0;
            // nIndx starts at the first entry of the batch and serves as the search hint for
            // getScanResultIndex.
            int nIndx = mScanResultIndex + k;

            while (k < rangingResults.size()) {
                RangingResult mRangingResult = rangingResults.get(k);

                ScanResult scanResult;

                MacAddress mMacAddress = mRangingResult.getMacAddress();

                // find the index into mScanResults associated with this MAC address
                nIndx = getScanResultIndex(mMacAddress, mScanResults, nIndx);

                // Each of these checks ends the whole round, not just this batch.
                if (nIndx < 0 ) {
                    Log.e(TAG,"ERROR: onRangingResults - no match for " + mMacAddress +"?");
                    debugdump(mScanResults,rangingResults);
                    endFtmRttCheck();
                    return;
                }

                if (nIndx >= mScanResults.size()) {
                    Log.e(TAG, "ERROR: onRangingResults - " +
                            nIndx + " >= " + mScanResults.size());
                    debugdump(mScanResults,rangingResults);
                    endFtmRttCheck();
                    return;
                }

                scanResult = mScanResults.get(nIndx);

                if (mMacAddress == null || !scanResult.BSSID.equals(mMacAddress.toString())) {
                    Log.e(TAG,"ERROR: onRangingResults - mismatch " + mMacAddress + " vs " + scanResult.BSSID);
                    debugdump(mScanResults,rangingResults);
                    endFtmRttCheck();
                    return;
                }

                if (mRangingResult.getStatus() == RangingResult.STATUS_SUCCESS) {
                    int mRssi = mRangingResult.getRssi();
                    int mRange = mRangingResult.getDistanceMm();
                    int mStDev = mRangingResult.getDistanceStdDevMm();
                    // A non-negative RSSI is treated as implausible: it is reported and the AP is
                    // not marked, but the result is still stored below.
                    if (mRssi >= 0) {
                        // implausible RSSI
                        String str1 = "ERROR: " + mMacAddress;
                        String str2 = "RSSI " + mRssi + " range " + mRange + " st dev " + mStDev;
                        Log.e(TAG, "ERROR: " + mRangingResult);
                        if (bToastZeroRssi) {
                            toastOnUi(str1 + "\n" + str2, Toast.LENGTH_LONG);
                        }
                    } else if (scanResult.is80211mcResponder()) {
                        markResponder(scanResult);
                        if (DBG) Log.i(TAG, "onRangingResults - " + mMacAddress + " was already known as 80211mc responder ");
                    } else {
                        markResponder(scanResult);
                        if (DBG) Log.w(TAG, "onRangingResults - " + mMacAddress + " marking as unadvertised 80211mc responder ");
                    }

                    // Values are in millimetres: above 220_000 mm (220 m), below -2_000 mm, or a
                    // standard deviation above 50_000 mm counts as bad. Applies only with
                    // mTestLargeRtt set and two-sided ranging.
                    if (mTestLargeRtt && bTwoSidedFlag) {
                        int mRssiTest = mRangingResult.getRssi();
                        int mRangeTest = mRangingResult.getDistanceMm();
                        int mStDevTest = mRangingResult.getDistanceStdDevMm();
                        if (mRangeTest > 220_000 || mRangeTest < -2_000 || mStDevTest > 50_000) {
                            String str1 = "BAD: " + mMacAddress;
                            String str2 = "Range " + (mRangeTest * 0.001) + " st dev " + (mStDevTest * 0.001) +
                                    " (RSSI " + mRssiTest + ")";
                            Log.e(TAG, str1 + str2);
                            Toast.makeText(mainActivity, str1 + "\n" + str2, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    nFailures++;
                }

                // save ranging result for recording
                if (bRecordScanResults) {
                    // Stored at mScanResultIndex + k, the position in the batch, rather than at
                    // nIndx. Failed results are stored too; the bounds check guards against an
                    // array shorter than the list.
                    if (mScanResultIndex + k < mRangingPoints.length) {
                        mRangingPoints[mScanResultIndex + k] = mRangingResult;
                    } else {
                        Log.e(TAG,"mScanResultIndex+k "+(mScanResultIndex+k)+
                                " mRangingPoints.length "+mRangingPoints.length);
                    }
                }

                // nIndx moves forward as the hint for the next lookup, so results in request order
                // match on the first check.
                k++;
                nIndx++;
            }

            // Only when every result in the batch failed, there were at least 3, and
            // bStopRepeatedFailure is set. With nAllFailed++ > mRepeatRanging and the default 10,
            // counts 0 to 10 pass and the 12th such batch finishes the activity; earlier ones only
            // toast.
            if (nFailures == rangingResults.size() && nFailures >= 3 && bStopRepeatedFailure) {
                String str = "Ranging to all " + rangingResults.size() + " APs failed (" + nAllFailed + ")";
                Log.e(TAG, str);
                if (nAllFailed++ > mRepeatRanging) {
                    Log.e(TAG, "onRangingResults - finish() upon failure");
                    Log.e(TAG, magicMarker);
                    SystemClock.sleep(1000);
                    finish();
                    return;
                }
                Toast.makeText(mainActivity, str, Toast.LENGTH_LONG).show();
            }

            // clear to send out next FTM range request
            mScanResultIndex += nScans;
            // Advancing by nScans, every entry taken into the batch, keeps the cursor in step with
            // the request behind these results.
            ftmRttCheck();
        }
    }

    // Logs both lists with their indexes so a MAC mismatch can be traced.
    private static void debugdump(List<ScanResult> mScanResults, List<RangingResult> rangingResults) {
        int k = 0;
        for (ScanResult scanResult : mScanResults) {
            Log.e(TAG, "scan " + k + " " + scanResult);
            k++;
        }
        k=0;
        for (RangingResult rangingResult: rangingResults) {
            Log.e(TAG, "range " + k + " " + rangingResult);
            k++;
        }
    }


    /////////////////////////////////////////////////////////////////////////

    private static String stateSummary() {
        // One-line dump of the stored settings, logged after restoreState and saveState.
        return "TwoSidedFlag: " + bTwoSidedFlag + " RttBurstSize: " + nRttBurstSize +
               " LogFilePrefix: " + LoggingActivity.mLogFilePrefix + " ForceSingle: " + bForceSingle +
               " ResortOnRssi: " + bResortOnRssiFlag + " ResortOnBandAndRssi: " +
               bResortOnBandAndRssiFlag + " RearrangeResults: " + bRearrangeResults +
               " Ignore 2.4 GHz: " + bIgnore24GHz + " Ignore 5 GHz: " + bIgnore5GHz +
               " Ignore 6 GHz: " + bIgnore6GHz + " Ignore DFS: " +
               bDisableDFSChannels + " Select BSSID: " + bSelectBSSID + " Record Scans: " +
               bRecordScanResults + " Log to file: " + bLogcatToFile +
               " Survey Mode: " +bSurveyMode + " Threshold dBm: " + mThresholdDbm;
    }

    // Reads each stored setting with the current static value as the default, so a key never saved
    // keeps the built-in value. Runs in onCreate and at the start of each onResume. Any exception,
    // such as mPrefs still null, is logged and leaves the rest of the fields unchanged.
    private static void restoreState() {
        try {
            bTwoSidedFlag = mPrefs.getBoolean("TwoSided",bTwoSidedFlag);
            nRttBurstSize = mPrefs.getInt("RttBurstSize",nRttBurstSize);
            LoggingActivity.mLogFilePrefix = mPrefs.getString("LogFilePrefix",LoggingActivity.mLogFilePrefix);
            bForceSingle = mPrefs.getBoolean("ForceSingle",bForceSingle);

            bResortOnRssiFlag = mPrefs.getBoolean("ResortOnRssi",bResortOnRssiFlag);
            bResortOnBandAndRssiFlag = mPrefs.getBoolean("ResortOnBandAndRssi",bResortOnBandAndRssiFlag);
            bRearrangeResults = mPrefs.getBoolean("RearrangeResults",bRearrangeResults);

            bIgnore24GHz = mPrefs.getBoolean("Ignore24GHz",bIgnore24GHz);
            bIgnore5GHz = mPrefs.getBoolean("Ignore5GHz",bIgnore5GHz);
            bIgnore6GHz = mPrefs.getBoolean("Ignore6GHz",bIgnore6GHz);
            bSelectBSSID = mPrefs.getBoolean("SelectBSSID",bSelectBSSID);

            bDisableDFSChannels = mPrefs.getBoolean("DisableDFSChannels",bDisableDFSChannels);

            bLogcatToFile = mPrefs.getBoolean("LogcatToFile",bLogcatToFile);
            SettingsActivity.mLogToFile = mPrefs.getBoolean("LogToFile",SettingsActivity.mLogToFile);
            bRecordScanResults = mPrefs.getBoolean("RecordScans",bRecordScanResults);
            bSurveyMode = mPrefs.getBoolean("SurveyMode",bSurveyMode);
            mThresholdDbm = mPrefs.getInt("ThresholdDbm",mThresholdDbm);

            if (DBG) Log.d(TAG, "restoreState: " + stateSummary());
        } catch(Exception ex) {
            Log.e(TAG,"RestoreState Exception " + ex);
        }
    }

    // Writes the keys restoreState reads, except LogToFile, which only onMenuLogToFile stores.
    // commit() is synchronous, so the data is stored before onPause returns.
    private static void saveState() {
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putBoolean("TwoSided", bTwoSidedFlag);
        ed.putInt("RttBurstSize", nRttBurstSize);
        ed.putString("LogFilePrefix", LoggingActivity.mLogFilePrefix);
        ed.putBoolean("ForceSingle", bForceSingle);

        ed.putBoolean("ResortOnRssi", bResortOnRssiFlag);
        ed.putBoolean("ResortOnBandAndRssi", bResortOnBandAndRssiFlag);
        ed.putBoolean("RearrangeResults", bRearrangeResults);

        ed.putBoolean("Ignore24GHz", bIgnore24GHz);
        ed.putBoolean("Ignore5GHz", bIgnore5GHz);
        ed.putBoolean("Ignore6GHz", bIgnore6GHz);
        ed.putBoolean("DisableDFSChannels", bDisableDFSChannels);
        ed.putBoolean("SelectBSSID", bSelectBSSID);

        ed.putBoolean("LogcatToFile", bLogcatToFile);
        ed.putBoolean("RecordScans", bRecordScanResults);

        ed.putBoolean("SurveyMode",bSurveyMode);
        ed.putInt("ThresholdDbm",mThresholdDbm);

        if (!ed.commit()) {
            Log.e(TAG,"Failed to write preferences to persistent storage");
        }

        if (DBG) Log.d(TAG, "saveState: " + stateSummary());
    }

    // Copies of results with a negative channel width from the current round; cleared in
    // startFtmRttCheck and written as comments by recordScanResults.
    public static ArrayList<ScanResult> mBadScanResults = new ArrayList<>();

    /////////////////////////////////////////////////////////////////////////

    private Thread.UncaughtExceptionHandler mPreviousUncaughtExceptionHandler;
    // Runs on whichever thread threw. The first exception writes a crash file with the app
    // version, every exception in the cause chain with its stack frames, and buildInfo. Both paths
    // then finish the activity after 500 ms and hand the exception to the previously installed
    // handler.
    public final Thread.UncaughtExceptionHandler mUncaughtExceptionHandler = (thread, ex) -> {
        Log.e(TAG,"UnCaughtExceptionHandler " + exceptionCount);

        // Only the first uncaught exception is written to a file. A second one finishes the
        // activity without a report.
        if (exceptionCount++ > 0) {
            // A second uncaught exception writes no crash file.
            String str = "Too many calls to UnCaughtExceptionHandler";
            Log.e(TAG,str);
            Toast.makeText(mainActivity,str,Toast.LENGTH_LONG).show();
            SystemClock.sleep(500);
            finish();
            if (mPreviousUncaughtExceptionHandler != null) mPreviousUncaughtExceptionHandler.uncaughtException(thread, ex);
            return;
        }

        try {
            WifiRttScanX.bIsolatedStorageFlag = isIsolatedStorage();
            dataCrashOut = setupCrashFile(getString(R.string.crash_file_directory));
            writeCrashString(dataCrashOut, "RttScan " + appVersionInfo() + "\n\n");

            // traverse the causes of this exception, starting at the top
            Throwable ez = ex;
            // Walks getCause from the top exception down. The first is headed Exception:, each
            // cause Caused by:, and each frame is written as file:line>> method().
            while (ez != null) {
                if (ez == ex) writeCrashString(dataCrashOut,"Exception: ");
                else writeCrashString(dataCrashOut, "Caused by: ");
                writeCrashString(dataCrashOut, ez + "\n\n");
                StackTraceElement[] elements = ez.getStackTrace();
                for (StackTraceElement element : elements) {
                    writeCrashString(dataCrashOut, element.getFileName() +
                            ":" + element.getLineNumber() + ">> " + element.getMethodName() + "()\n");
                }
                writeCrashString(dataCrashOut,"\n");
                ez = ez.getCause();
            }
            writeCrashString(dataCrashOut,buildInfo());
        } catch (Exception exex) {
          Log.e(TAG,"Exception " + exex);
        } finally {
            // Closed in finally, so whatever was written survives a failure part-way through.
            closeCrashFile(dataCrashOut);
        }
        String str = "Exiting after writing unhandled exception - finish";
        Log.e(TAG,str);
        Toast.makeText(mainActivity,str,Toast.LENGTH_LONG).show();
        SystemClock.sleep(500);
        finish();
        if (mPreviousUncaughtExceptionHandler != null) mPreviousUncaughtExceptionHandler.uncaughtException(thread, ex);
    };

    // Pairs a ScanResult with its RangingResult so endFtmRttCheck can sort both together and keep
    // mAccessPoints and mRangingPoints aligned.
    public static class ScanResultAndRangingResult {
        public ScanResult mScanResult;
        public RangingResult mRangingResult;
        ScanResultAndRangingResult(ScanResult scanResult, RangingResult rangingResult) {
            mScanResult = scanResult;
            mRangingResult = rangingResult;
        }

        public static boolean is5GHz(ScanResultAndRangingResult s) {
            return WifiRttScanX.is5GHz(s.mScanResult);
        }

        public static boolean is6GHz(ScanResultAndRangingResult s) {
            return WifiRttScanX.is6GHz(s.mScanResult);
        }

        /**
         * Strongest RSSI first; a null ranging result moves with its scan entry. Arrays.sort on
         * objects is stable, so equal levels keep their order.
         */
        public static void sortCombinedOnRssi(ScanResultAndRangingResult[] combined) {
            Arrays.sort(combined, Comparator.comparing(s -> - s.mScanResult.level));
        }

        /**
         * Same key as sortOnBandAndRssi, applied to the pairs so each ScanResult keeps its ranging
         * result.
         */
        public static void sortCombinedOnBandAndRssi(ScanResultAndRangingResult[] combined) {
            Arrays.sort(combined, Comparator.comparing(
                    s -> - s.mScanResult.level + (is5GHz(s) ? 100 : 0) + (is6GHz(s) ? 200 : 0)));
        }
    }

    // Used in the debug log at startup and as the first line of each crash file.
    public static String appVersionInfo() {
        return "App version" + " " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE +
                ")  ("+(BuildConfig.DEBUG ? "debug" : "release")+")";
    }

    // Set in onCreate. A folder handle stays null when it could not be made, and the file helpers
    // check for that.
    public static String dirName = null;
    public static File fAppDir = null;
    public static File fRangingDir = null;
    public static File fScansDir = null;
    public static File fCrashDir = null;
    public static File fLogcatDir = null;
    static final String sLogfiles = "logfiles";
    static final String sCrashfiles = "crash";
    static final String sLogcatFiles = "logcat";
    static final String sScanfiles = "scans";

    static final String sLogcatFilePrefix = "logcat-";
    static final String sScanFilePrefix = "wifi-scan-";

    public static File fExternalStorage = null;
    public static File crashFile = null;
    public static File logcatFile = null;

    public static String outRangingFilename = null;
    public static String outScansFilename = null;
    public static String outCrashFilename = null;
    public static String outLogcatFilename = null;

    // Open output streams; null means closed or never opened. dataScansOut is opened and closed
    // within one recordScanResults call, while dataLogcatOut stays open while bLogcatToFile is on.
    public static FileOutputStream dataRangingOut = null;
    public static FileOutputStream dataScansOut = null;
    public static FileOutputStream dataCrashOut = null;
    public static FileOutputStream dataLogcatOut = null;

    public static boolean bIsolatedStorageFlag = false;

    // Resolves the app-specific external files directory once, caching it in fExternalStorage,
    // sets dirName to its absolute path, creates it if needed and returns it. Returns null when no
    // external storage is available or the path is not a directory.
    public File makeAppDir() {
        if (fExternalStorage == null) {
            if (bIsolatedStorageFlag) {
                fExternalStorage = getExternalFilesDir(null);
            } else {
                fExternalStorage = getExternalFilesDir(null);
            }
        }
        if (fExternalStorage == null) {
            Log.e(TAG, "makeAppDir - failed to get external storage directory");
            return null;
        }

        if (DBG) Log.v(TAG, "makeAppDir - externalstorage " + fExternalStorage);

        // write stuff to external storage
        String dirPath = fExternalStorage.getAbsolutePath();

        if (DBG) Log.v(TAG, "makeAppDir - dirPath " + dirPath);

        dirName = dirPath;

        if (DBG) Log.v(TAG, "makeAppDir - dirName " + dirName);
        File fDir = new File(dirName);

        if (!fDir.exists()) {
            boolean bMade = fDir.mkdirs();
            if (bMade) {
                if (DBG) Log.i(TAG, "makeAppDir - made new directory " + dirName);
            } else {
                String str = "makeAppDir - failed to make directory " + dirName;
                Log.e(TAG,str);
                Toast.makeText(this, str, Toast.LENGTH_LONG).show();
            }
        } else {
            if (DBG) Log.v(TAG, "makeAppDir - OK, directory " + dirName +  " exists");
        }

        if (!fDir.isDirectory()) {
            String str = dirName + " makeAppDir - " + dirName + " is not a directory?";
            Log.e(TAG, str);
            Toast.makeText(this, str , Toast.LENGTH_LONG).show();
            return null;
        }

        return fDir;
    }

    // Creates dirName/subdir if it is missing. Needs fAppDir and dirName from makeAppDir and
    // returns null at once without fAppDir. A failed mkdirs is only logged; the isDirectory check
    // then decides the result.
    static File makeSubDir(String subdir) {
        if (fAppDir == null) return null;
        String subName = dirName + File.separator + subdir;
        File fSubDir = new File(subName);
        if (!fSubDir.exists()) {
            boolean bMade = fSubDir.mkdirs();
            if (bMade) {
                if (DBG) Log.i(TAG, "makeSubDir - made new sub directory " + subName);
            } else {
                Log.e(TAG, "makeSubDir - failed to make sub directory " + subName);
            }
        }
        if (!fSubDir.isDirectory()) {
            Log.e(TAG, "makeSubDir " + subName+" is not a directory");
            return null;
        }
        return fSubDir;
    }

    // write to external storage
    static FileOutputStream setupCrashFile(String fsCrashFilename) {
        // Opens a new crash file in the crash folder, creating the folder from the given name if
        // fCrashDir is still null.
        FileOutputStream fOutputStream = null;

        long mTime = System.currentTimeMillis();
        String fbstr = makeStringFromTimeCompact(mTime);
        // The name is the given prefix, an underscore, the yyyy-MM-dd-HH-mm-ss time and .txt. The
        // stream is null when the folder or file cannot be opened, and writeCrashString and
        // closeCrashFile accept that null.
        outCrashFilename = fsCrashFilename + "_" + fbstr + ".txt";

        if (DBG) Log.i(TAG, "setupCrashFile - will write to " + outCrashFilename);

        if (fCrashDir == null) {
            fCrashDir = makeSubDir(fsCrashFilename);
        }

        if (fCrashDir == null) {
            Log.e(TAG,"Crash file directory not set up");
            return null;
        }

        crashFile = new File(fCrashDir, outCrashFilename);
        try {
            fOutputStream = new FileOutputStream( crashFile);
        } catch (IOException ex) {
            Log.e(TAG,"setupCrashFile - unable to open " + outCrashFilename + " " + ex);
        }
        return fOutputStream;
    }

    // Writes the string's bytes in the default charset; a null stream is skipped without a
    // message, and write errors are only logged.
    static void writeCrashString(FileOutputStream fOutputStream, String buffer) {
        byte[] tempBuffer = buffer.getBytes();
        if (fOutputStream == null) return;
        try {
            fOutputStream.write(tempBuffer, 0, tempBuffer.length);
        } catch(IOException ex) {
            Log.e(TAG,"writeCrashString - file write failed "+ex);
        }
    }

    // Closes the stream; the path is rebuilt only for the debug message.
    static void closeCrashFile(FileOutputStream fOutputStream) {
        if (fOutputStream == null) {
            Log.e(TAG,"Crash file already closed");
            return;
        }
        String str = fCrashDir + File.separator + outCrashFilename;
        try {
            fOutputStream.close();
            if (DBG) Log.d(TAG,"closeCrashFile - closed: " + str);
        } catch(IOException ex) {
            Log.e(TAG,"closeCrashFile close failed "+ex);
        }
    }

    // write to external storage
    static FileOutputStream setupLogcatFile(@SuppressWarnings("SameParameterValue") String fsLogcatFilename) {
        // Opens a new logcat file in the logcat folder, creating that folder if fLogcatDir is
        // still null.
        FileOutputStream fLogcatOutputStream = null;
        if (DBG) android.util.Log.i(TAG,"setupLogcatFile - in folder " + fLogcatDir);
        long mTime = System.currentTimeMillis();
        String fbstr = makeStringFromTimeCompact(mTime);
        // Unlike crash files there is no underscore: prefix logcat- gives logcat- followed by the
        // yyyy-MM-dd-HH-mm-ss time and .log.
        outLogcatFilename = fsLogcatFilename + fbstr + ".log";

        if (DBG) android.util.Log.i(TAG,"setupLogcatFile - will write to " + outLogcatFilename);

        if (fLogcatDir == null) {
            fLogcatDir = makeSubDir(sLogcatFiles);
        }

        if (fLogcatDir == null) {
            android.util.Log.e(TAG,"Logcat file directory not set up");
            return null;
        }

        logcatFile = new File(fLogcatDir, outLogcatFilename);
        try {
            fLogcatOutputStream = new FileOutputStream(logcatFile);
        } catch (IOException ex) {
            android.util.Log.e(TAG,"setupLogcatFile - unable to open " + outLogcatFilename + " " + ex);
        }
        return fLogcatOutputStream;
    }

    // Returns false on a null stream or a failed write, true otherwise.
    static boolean writeLogcatString(FileOutputStream dataOut, String buffer) {
        if (dataOut == null) {
            android.util.Log.e(TAG,"writeLogcatString - file not open");
            return false;
        }

        byte[] tempBuffer = buffer.getBytes();
        try {
            dataOut.write(tempBuffer, 0, tempBuffer.length);
        } catch(IOException ioex) {
            android.util.Log.e(TAG,"writeLogcatString - file write failed "+ioex);
            return false;
        }
        return true;
    }

    // Closes the stream; the path is rebuilt only for the debug message.
    static void closeLogcatFile(FileOutputStream fLogcatOutputStream) {
        if (fLogcatOutputStream == null) {
            android.util.Log.e(TAG,"Log file already closed");
            return;
        }
        String str = fLogcatDir + File.separator + outLogcatFilename;
        try {
            fLogcatOutputStream.close();
            if (DBG) android.util.Log.d(TAG,"closeLogcatFile - closed: " + str);
        } catch(IOException ioex) {
            android.util.Log.e(TAG,"closeLogcatFile failed " + ioex);
        }
    }

    // Logs the burst size and each responder of a request, reaching getRttResponders by reflection
    // from S. Entries that are not ResponderConfig are flagged, and any reflection failure is
    // caught, so ranging goes ahead regardless.
    @SuppressLint("InlinedApi")
    public static void showRangingRequest(RangingRequest mRangingRequest) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && mGetRttResponders != null) {
            Log.e(TAG, "showRangingRequest - " + mRangingRequest.getRttBurstSize() + " burst size");
            try {
                List<?> responders = (List<?>) mGetRttResponders.invoke(mRangingRequest);
                if (responders != null) {
                    for (Object responder : responders) {
                        if (responder instanceof ResponderConfig) {
                            Log.v(TAG, String.valueOf(responder));
                        } else {
                            Log.e(TAG, "responder not instance of ResponderConfig " + responder + "?");
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "getRttResponders " + ex);
            }
        }
    }


    // bssids holds the sorted list from bssids.json in the app folder, or null. mClickCount backs
    // the double-press guard in onClickFindAccessPoints, and bDUTFlag is set from the device model
    // in onCreate.
    public static String[] bssids = null;
    public static boolean bDUTFlag = false;
    public static int mClickCount = 0;

    // read in list of preselected access points from JSON file in the app directory
    public static String[] readBssids(File fAppDir, String bssidsFilename) {

        // We found no directory to read anything from
        if (fAppDir == null) {
            // Reads the named file with .json appended from the app folder. A missing folder, an
            // unreadable file or bad JSON gives null, which leaves BSSID selection without effect.
            Log.w(TAG, "app directory is null (readBssids)");
            return null;
        }

        // Try to read in file of BSSIDs
        File bssidsFile = new File(fAppDir, bssidsFilename+".json");
        if (DBG) Log.d(TAG,"Trying to read " + bssidsFile + "  (readBssids)");
        String json = SettingsActivity.readJsonFile(bssidsFile);
        if (json == null) {
            Log.w(TAG, "Failed to read " + bssidsFile + "  (readBssids)");
            return null;
        }

        // Create a JSON object from this text file
        JSONObject object = SettingsActivity.parseJsonString(json);
        return parseBssids(object);
    }


    // Expects an APS array of objects with BSSID strings. A missing or non-object entry becomes an
    // empty string, so later sorting and binary search never meet null; if the last entry is
    // missing, the array is shortened instead. Example: [{BSSID a}, {}, {BSSID c}] gives [a, "",
    // c]; [{BSSID a}, {}] gives [a]. Null when APS is absent or not an array.
    public static String[] parseBssids(JSONObject object) {
        if (object == null || !object.has("APS")) {
            Log.e(TAG, "parseBssids - did not find APS in JSON file");
        } else {

            // Make sure APS is an array
            JSONArray jBssids = object.optJSONArray("APS");
            if (jBssids != null) {
                int nBssids = jBssids.length();
                String[] sBssids = new String[nBssids];
                if (DBG) Log.d(TAG, "parseBssids - made string array for " + nBssids + " BSSID");

                // loop over each BSSID entry
                for (int k = 0; k < nBssids; k++) {

                    // Expect all objects to have a BSSID entry
                    JSONObject bssid = jBssids.optJSONObject(k);
                    if (bssid != null && bssid.has("BSSID")) {
                        sBssids[k] = bssid.optString("BSSID");
                    } else {
                        Log.e(TAG, "parseBssids - did not find BSSID[" + k + "] in JSON file");
                        if (k == nBssids - 1) {     // drop the last entry
                            sBssids = Arrays.copyOf(sBssids, nBssids - 1);
                        } else {                    // non-null to avoid NPE
                            sBssids[k] = "";
                        }
                    }
                }
                return sBssids;
            }
            Log.e(TAG, "parseBssids - did not find APS in JSON file");
        }
        return null;
    }

    // True when Environment.isExternalStorageLegacy() reports false, that is, without legacy
    // external storage access.
    public static boolean isIsolatedStorage() {
        boolean isolatedStorageFlag = !Environment.isExternalStorageLegacy();
        if (!isolatedStorageFlag) {
            Log.e(TAG, "isolatedStorageFlag false");
        } else {
            if (DBG) Log.i(TAG, "isolatedStorageFlag true");
        }
        return isolatedStorageFlag;
    }

    // Posts the toast to the main looper, so any thread may call it. It needs mainActivity
    // non-null for its application context and creates mHandler if onCreate has not.
    public static void postToast(String str, int length) {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        Context context = mainActivity.getApplicationContext();
        mHandler.post(() -> Toast.makeText(context, str, length).show());
    }

    // Formats epoch milliseconds as HH-mm-ss.SSS in the default locale; a new formatter per call.
    public static String makeStringTime(long mTime) {
        @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat("HH-mm-ss.SSS", Locale.getDefault());
        return formatter.format(mTime);
    }

    // Same, with the yyyy-MM-dd pattern used for dates in location lines.
    public static String makeStringDate(long mTime) {
        @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return formatter.format(mTime);
    }

    // Compact yyyy-MM-dd-HH-mm-ss stamp used in crash and logcat file names.
    public static String makeStringFromTimeCompact(long mTime) {
        @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());
        return formatter.format(mTime);
    }

    private static void showVersionInfo() {
        // Debug-only log of build and version fields, called from onCreate.
        Log.v(TAG,"Build.DISPLAY \"" + Build.DISPLAY + "\"");
        Log.v(TAG,"Build.MODEL \"" + Build.MODEL + "\"");
        Log.v(TAG,"Build.VERSION.CODENAME \"" + Build.VERSION.CODENAME + "\"");
        Log.v(TAG,"Build.VERSION.INCREMENTAL " + Build.VERSION.INCREMENTAL);
        Log.v(TAG,"Build.VERSION.PREVIEW_SDK_INT " + Build.VERSION.PREVIEW_SDK_INT);
        Log.v(TAG,"Build.VERSION.RELEASE " + Build.VERSION.RELEASE);
        Log.v(TAG,"Build.VERSION.SDK_INT " + Build.VERSION.SDK_INT);
        Log.v(TAG,"Build.VERSION.SECURITY_PATCH \"" + Build.VERSION.SECURITY_PATCH + "\"");
        if (isAtLeastRedVelvetCake()) {
            Log.v(TAG,"Build.VERSION.RELEASE_OR_CODENAME \"" + Build.VERSION.RELEASE_OR_CODENAME + "\"");
        }

        String str = "(SDK_INT " + Build.VERSION.SDK_INT + " VERSION.CODENAME " + Build.VERSION.CODENAME + ")";
        // Branches from newest to oldest so the highest matching level is reported; below S the
        // error branch is taken.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU || Build.VERSION.CODENAME.equals("UpsideDownCake")) {
            Log.w(TAG, "System is at least VERSION CODENAME UpsideDownCake "+str);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
            Log.w(TAG, "System is at least VERSION CODENAME Tiramisu "+str);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.S_V2) {
            Log.w(TAG, "System is at least VERSION CODENAME S_V2 "+str);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.S) {
            Log.w(TAG, "System is at least VERSION CODENAME S " + str);
        } else {
            Log.e(TAG, "System is NOT at least VERSION CODENAME S "+str);
        }
    }

    // R and later; gates scan-throttle, 6 GHz, Wi-Fi standard queries and the ScanResult copy
    // constructor.
    public static boolean isAtLeastRedVelvetCake() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ;
    }

    // decides whether mHandler.hasCallbacks() is consulted before removing callbacks
    public static boolean isAtLeastQuinceTart() {
        // Because it returns true, each guard of the form !isAtLeastQuinceTart() ||
        // hasCallbacks(...) removes a callback only when one is pending.
        return true;
    }

    // True above TIRAMISU or on a preview build named UpsideDownCake; gates getRttCharacteristics,
    // getUsableChannels and the newer RangingResult getters.
    public static boolean isAtLeastUpsideDownCake() {
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU  || Build.VERSION.CODENAME.equals("UpsideDownCake"));
    }

    // Frequency bounds in MHz for the band tests, inclusive at both ends. The 5 and 6 GHz ranges
    // leave a gap, so 5925 MHz belongs to no band and passes every band filter.
    public static final int BAND_24_GHZ_START_FREQ_MHZ = 2412;
    public static final int BAND_24_GHZ_END_FREQ_MHZ = 2484;

    public static final int BAND_5_GHZ_START_FREQ_MHZ = 5160;

    public static final int BAND_5_GHZ_END_FREQ_MHZ = 5885;

    public static final int BAND_6_GHZ_START_FREQ_MHZ = 5955;

    public static final int BAND_6_GHZ_END_FREQ_MHZ = 7115;

    // Example: 2437 MHz lies in 2412 to 2484, so it is 2.4 GHz.
    public static boolean is24GHz(int freqMhz) {
        return (freqMhz >= BAND_24_GHZ_START_FREQ_MHZ && freqMhz <= BAND_24_GHZ_END_FREQ_MHZ);
    }

    public static boolean is24GHz(ScanResult scanResult) {
        int freqMhz = scanResult.frequency;
        return is24GHz(freqMhz);
    }

    // Example: 5180 MHz is 5 GHz, while 5955 MHz is above 5885 and counts only as 6 GHz.
    public static boolean is5GHz(int freqMhz) {
        return (freqMhz >= BAND_5_GHZ_START_FREQ_MHZ && freqMhz <= BAND_5_GHZ_END_FREQ_MHZ);
    }

    public static boolean is5GHz(ScanResult scanResult) {
        int freqMhz = scanResult.frequency;
        return is5GHz(freqMhz);
    }

    public static boolean is6GHz(int freqMhz) {
        return (freqMhz >= BAND_6_GHZ_START_FREQ_MHZ && freqMhz <= BAND_6_GHZ_END_FREQ_MHZ);
    }

    public static boolean is6GHz(ScanResult scanResult) {
        int freqMhz = scanResult.frequency;
        return is6GHz(freqMhz);
    }

    // highest RSSI first
    public static void sortOnRssi(List<ScanResult> scanResults) {
        // Negating the level puts the strongest first: -40 dBm (key 40) before -70 dBm (key 70).
        // List.sort is stable, so equal levels keep their order.
        scanResults.sort(Comparator.comparing(s -> -s.level));
    }

    // highest RSSI first within each band: 2.4 GHz, then 5 GHz, then 6 GHz
    public static void sortOnBandAndRssi(List<ScanResult> scanResults) {
        // Key is -level plus 100 for 5 GHz or 200 for 6 GHz: -40 dBm gives 40 on 2.4 GHz, 140 on 5
        // GHz and 240 on 6 GHz. Bands stay grouped while RSSI values across bands differ by less
        // than 100 dB.
        scanResults.sort(Comparator.comparing(s -> -s.level + (is5GHz(s) ? 100 : 0) + (is6GHz(s) ? 200 : 0)));
    }
}
