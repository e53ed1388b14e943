/*
 * Feeds a RecyclerView with one header row followed by one row per ScanResult, so adapter position
 * 0 is the header and position p maps to list index p - 1. Each item row shows SSID, BSSID, signal
 * level, frequency (with a trailing "*" for DFS), a one-character responder marker and a Wi-Fi
 * standard label. extractWifiMode reads the scan result's information elements, either through the
 * public API when WifiRttScanX.isAtLeastRedVelvetCake() holds or through reflected members cached
 * by getByReflection. It reduces them to capability flags and a top rate, which determineMode
 * ranks into a standard code. Row clicks go to a static listener that the constructor sets.
 */
package com.gardarel.rttscan;

import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.List;

public class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "MyAdapter";

    /**
     * Local codes for 11a/11b/11g, returned by determineMode next to ScanResult's own constants.
     * They must differ from every ScanResult constant in wifiStandardToString's switch, or the
     * duplicate case labels will not compile.
     */
    public static final int WIFI_STANDARD_11A = 1;
    public static final int WIFI_STANDARD_11B = 2;
    public static final int WIFI_STANDARD_11G = 3;

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int HEADER_POSITION = 0;

    /**
     * The constructor stores the caller's list itself, so swapData's clear and addAll also change
     * that list, and it must be mutable.
     */
    private final List<ScanResult> mWifiAccessPoints;
    /**
     * Static, so the listener from the most recently constructed adapter handles clicks for every
     * instance.
     */
    private static ScanResultClickListener sScanResultClickListener;

    /**
     * Always true, so the element switch in the public-API branch of extractWifiMode always runs.
     */
    private static final boolean bMarkDfsFlag = true;
    /**
     * Element IDs compared with each element's id; EID_EXT_HE_CAPABILITIES is compared with idExt,
     * and only when the id is EID_EXTENSION_PRESENT.
     */
    private static final int EID_SUPPORTED_RATES = 0x01;
    private static final int EID_ERP = 0x2a;
    private static final int EID_HT_CAPABILITIES = 0x2d;
    private static final int EID_EXTENDED_SUPPORTED_RATES = 0x32;
    private static final int EID_EXT_HE_CAPABILITIES = 35;
    private static final int EID_VHT_CAPABILITIES = 191;
    private static final int EID_EXTENSION_PRESENT = 0xff;
    /**
     * Filled only by getByReflection and read only by the reflective branch of extractWifiMode. A
     * field left null leaves the matching value at -1 or null for every element.
     */
    private static Field fInformationElementId = null;
    private static Field fInformationElementIdExt = null;
    private static Field fInformationElementBytes = null;
    private static Method mGetInformationElements  = null;

    public MyAdapter(final List<ScanResult> wifiAccessPoints, ScanResultClickListener scanResultClickListener) {
        mWifiAccessPoints = wifiAccessPoints;
        sScanResultClickListener = scanResultClickListener;
    }

    /**
     * Holds the six text views of one scan row and registers itself as the click handler for the
     * whole row view.
     */
    public class ViewHolderItem extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView mSsidTextView;
        public TextView mBssidTextView;
        public TextView mRssiTextView;
        public TextView mFreqTextView;
        public TextView mFtmRttTextView;
        public TextView mStandardTextView;

        public ViewHolderItem(View view) {
            super(view);
            view.setOnClickListener(this);

            mSsidTextView = view.findViewById(R.id.ssid_text_view);
            mBssidTextView = view.findViewById(R.id.bssid_text_view);
            mRssiTextView = view.findViewById(R.id.rssi_text_view);
            mFreqTextView = view.findViewById(R.id.freq_text_view);
            mStandardTextView = view.findViewById(R.id.standard_text_view);
            mFtmRttTextView = view.findViewById(R.id.ftmrtt_text_view);
        }

        @Override
        public void onClick(View view) {
            // The adapter position still includes the header row; getItem removes that offset.
            // Header rows register no click listener. A row tapped after the data changed and
            // before the list is laid out again has no position and is ignored.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION)
                sScanResultClickListener.onScanResultItemClick(getItem(position));
        }
    }

    public static class ViewHolderHeader extends RecyclerView.ViewHolder {
        public ViewHolderHeader(View view) {
            super(view);
        }
    }

    /**
     * Replaces the contents in place; null or empty input leaves only the header row.
     * notifyDataSetChanged rebinds every row, including the header.
     */
    public void swapData(final List<ScanResult> wifiAccessPoints) {
        mWifiAccessPoints.clear();

        if (wifiAccessPoints != null && wifiAccessPoints.size() > 0) {
            mWifiAccessPoints.addAll(wifiAccessPoints);
        }
        notifyDataSetChanged();
    }

    // position 0 is the header row
    private ScanResult getItem(int adapterPosition) {
        // Example: adapter position 3 reads list index 2. Position 0 would ask for index -1 and
        // throw, so only item rows call this.
        return this.mWifiAccessPoints.get(adapterPosition - 1);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder = null;
        // viewType comes from getItemViewType, so only TYPE_HEADER and TYPE_ITEM arrive here; any
        // other value throws.
        switch (viewType) {
            case TYPE_HEADER:
                View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_row_header, parent, false);
                viewHolder = new ViewHolderHeader(headerView);
                break;

            case TYPE_ITEM:
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_row_item, parent, false);
                viewHolder = new ViewHolderItem(itemView);
                break;

            default:
                throw new RuntimeException(viewType + " isn't a valid view type.");
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        // The header layout is static, so it needs no binding.
        if (viewHolder instanceof ViewHolderHeader) {
            return;

        } else if (viewHolder instanceof ViewHolderItem) {
            ViewHolderItem viewHolderItem = (ViewHolderItem) viewHolder;
            ScanResult currentScanResult = getItem(position);

            viewHolderItem.mSsidTextView.setText(WifiRttScanX.getSSID(currentScanResult));
            viewHolderItem.mBssidTextView.setText(currentScanResult.BSSID);
            viewHolderItem.mRssiTextView.setText(String.format("%s ", currentScanResult.level));
            // For example, frequency 5500 shows as " 5500*" for a DFS channel and as " 5500"
            // otherwise.
            if (WifiRttScanX.isDFS(currentScanResult)) {
                viewHolderItem.mFreqTextView.setText(String.format(" %s*", currentScanResult.frequency));
            } else {
                viewHolderItem.mFreqTextView.setText(String.format(" %s", currentScanResult.frequency));
            }
            // Marker rules: 802.11mc responder that is also in isResponder gives "@", 802.11mc
            // only gives "a", isResponder only gives "*" or "#" by bTwoSidedFlag, and neither
            // gives an empty string. The empty string is needed because recycled holders would
            // otherwise keep an earlier row's marker.
            if (currentScanResult.is80211mcResponder()) {
                if (WifiRttScanX.isResponder(currentScanResult)) {
                    viewHolderItem.mFtmRttTextView.setText("@");
                } else {
                    viewHolderItem.mFtmRttTextView.setText("a");
                }
            } else {
                if (WifiRttScanX.isResponder(currentScanResult)) {
                    if (WifiRttScanX.bTwoSidedFlag) {
                        viewHolderItem.mFtmRttTextView.setText("*");
                    } else {
                        viewHolderItem.mFtmRttTextView.setText("#");
                    }
                } else {
                    viewHolderItem.mFtmRttTextView.setText("");
                }
            }
            // Runs on every bind, so all of the result's information elements are parsed again
            // each time a row scrolls into view.
            String sStandard = extractWifiMode(currentScanResult);
            viewHolderItem.mStandardTextView.setText(sStandard);

        } else {
            throw new RuntimeException("onBindViewHolder " + viewHolder + " isn't a valid view holder.");
        }
    }

    /**
     * Unmatched codes fall back to their decimal form, so 9 becomes "9".
     */
    public static String wifiStandardToString(int wifiStandard) {
        String str = null;
        switch (wifiStandard) {
            case ScanResult.WIFI_STANDARD_UNKNOWN:
                str = "unknown";
                break;

            case WIFI_STANDARD_11A:
                str = "11a";
                break;

            case WIFI_STANDARD_11B:
                str = "11b";
                break;

            case WIFI_STANDARD_11G:
                str = "11g";
                break;

            case ScanResult.WIFI_STANDARD_11N:
                str = "11n";
                break;

            case ScanResult.WIFI_STANDARD_11AC:
                str = "11ac";
                break;

            case ScanResult.WIFI_STANDARD_11AX:
                str = "11ax";
                break;

            case ScanResult.WIFI_STANDARD_11AD:
                str = "11ad";
                break;

            case ScanResult.WIFI_STANDARD_11BE:
                str = "11be";
                break;

            default:
                str = String.valueOf(wifiStandard);
        }

        return str;
    }

    /**
     * Searches ScanResult's public nested classes for a name containing "InformationElement"; in
     * debug builds it also dumps that class's fields. Below the isAtLeastRedVelvetCake level it
     * caches getInformationElements and the id, idExt and bytes fields, made accessible, in that
     * order. A missing field stops the lookup at that point, so the fields after it stay null;
     * every other exception is logged.
     */
    public static void getByReflection()
    {
        try {
            for (Class<?> inner : ScanResult.class.getClasses()) {
                if (WifiRttScanX.DBG) Log.d(TAG, "getByReflection - inner " + inner);
                if (inner.getName().contains("InformationElement")) {
                    if (WifiRttScanX.DBG) Log.d(TAG, "getByReflection - InformationElement " + inner);

                    if (WifiRttScanX.DBG) {
                        for (Field field : inner.getDeclaredFields()) {
                            if (field.getName().equals("id")) {
                                // value in getInformationElements()
                            } else if (field.getName().equals("bytes")) {
                            } else if (field.getType() != int.class) {
                                Log.d(TAG, "field " + field + " type " + field.getType());
                            } else {
                                int value = 0;
                                try {
                                    // getInt(null) reads only static fields; on an instance field
                                    // it throws, the error is logged, and 0 is printed.
                                    value = field.getInt(null);
                                } catch (Exception ef) {
                                    Log.e(TAG, "field.getInt(null) field " + field + " type " + field.getType() + " " + ef);
                                }
                                Log.d(TAG, "field " + field + " value " + value);
                            }
                        }
                    }

                    // From that level on, extractWifiMode uses the public API, so nothing is
                    // cached.
                    if (!WifiRttScanX.isAtLeastRedVelvetCake()) {
                        try {
                            mGetInformationElements = ScanResult.class.getMethod("getInformationElements");
                            if (WifiRttScanX.DBG) {Log.d(TAG, "getInformationElements " + mGetInformationElements);}

                            fInformationElementId = inner.getDeclaredField("id");
                            fInformationElementId.setAccessible(true);
                            if (WifiRttScanX.DBG) {Log.d(TAG, "id " + fInformationElementId);}

                            fInformationElementIdExt = inner.getDeclaredField("idExt");
                            fInformationElementIdExt.setAccessible(true);
                            if (WifiRttScanX.DBG) {Log.d(TAG, "idExt " + fInformationElementIdExt);}

                            fInformationElementBytes = inner.getDeclaredField("bytes");
                            fInformationElementBytes.setAccessible(true);
                            if (WifiRttScanX.DBG) {Log.d(TAG, "bytes " + fInformationElementBytes);}

                        } catch (NoSuchFieldException nsfe) {
                            Log.e(TAG, "informationElements field (getByReflection)");
                        }
                    }
                }
            }

        } catch (Exception ex) {
            Log.e(TAG, "ScanResult inner class (getByReflection) " + ex);
        }
    }

    /**
     * Collects HE, VHT, HT and ERP presence and the highest rate from the element list, then
     * passes them with the frequency to determineMode. Elements that match no case are ignored,
     * and a result with no usable elements still gets a label from frequency alone.
     */
    public static String extractWifiMode(ScanResult scanResult) {
        boolean foundHe = false;
        boolean foundVht = false;
        boolean foundHt = false;
        boolean foundErp = false;
        int iRate = 0;
        int iRatemax = 0;

        if (WifiRttScanX.isAtLeastRedVelvetCake()) {
            List<ScanResult.InformationElement> informationElements = scanResult.getInformationElements();
            for (ScanResult.InformationElement ie : informationElements) {
                int id = ie.getId();
                int idExt = ie.getIdExt();

                ByteBuffer buf = ie.getBytes();
                // Reads the element's remaining bytes into an array, which moves the buffer's
                // position forward.
                byte[] bytes = new byte[buf.remaining()];
                buf.get(bytes);

                if (bMarkDfsFlag) {
                    switch (id) {

                        case EID_SUPPORTED_RATES:
                        case EID_EXTENDED_SUPPORTED_RATES:
                            for (Byte b : bytes) {
                                // The high bit marks a basic rate and is masked off; the rest is
                                // in 500 kbps units. Example: 0x96 becomes 0x16 = 22, which is 11
                                // Mbps, and 0x6C = 108 is 54 Mbps. After masking, 0x7F and 0x7E
                                // are skipped, as the membership selectors noted below.
                                iRate = b & 0x7F;
                                if (iRate != 0x7F && iRate != 0x7E) {
                                    // 0xff - BSS Membership selector HT PHY
                                    // 0xfe - BSS Membership selector VHT PHY
                                    if (iRate > iRatemax) {
                                        iRatemax = iRate;
                                    }
                                }
                            }
                            break;

                        case EID_ERP: // Extended Rate Phy (ERP) Information element
                            foundErp = true;
                            break;

                        case EID_HT_CAPABILITIES: // HT Capabilities
                            foundHt = true;
                            break;

                        case EID_VHT_CAPABILITIES: // VHT Capabilities
                            foundVht = true;
                            break;

                        case EID_EXTENSION_PRESENT:
                            if (idExt == EID_EXT_HE_CAPABILITIES) {
                                // HE (High Efficiency) PHY Capabilities IE
                                foundHe = true;
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
            // Also fires when no rate element was seen, since iRatemax then stays 0.
            if (iRatemax < 0x6c /* 54Mbps */) {
                Log.e(TAG, "extractWifiMode - " + scanResult.BSSID + " ERP " + foundErp + " HT " + foundHt + " VHT " + foundVht + " max rate " + iRatemax);
            }
        } else {
            // The reflection lookup runs lazily on the first call in this branch.
            if (mGetInformationElements == null) {
                getByReflection();
            }
            try {
                // The method returns the elements as an array; each value is read through the
                // cached fields. A missing id field leaves id at -1, which matches no case.
                Object[] aobj = (Object[]) mGetInformationElements.invoke(scanResult);
                if (aobj != null) {
                    for(Object obj : aobj) {
                        int id = -1;
                        int idExt = -1;
                        byte[] bytes = null;
                        if (fInformationElementId != null) {
                            id = fInformationElementId.getInt(obj);
                        }
                        if (fInformationElementIdExt != null) {
                            idExt = fInformationElementIdExt.getInt(obj);
                        }
                        if (fInformationElementBytes != null) {
                            bytes = (byte[]) fInformationElementBytes.get(obj);
                        }

                        switch (id) {

                            case EID_SUPPORTED_RATES:
                            case EID_EXTENDED_SUPPORTED_RATES:
                                if (bytes != null) {
                                    for (Byte b : bytes) {
                                        iRate = b & 0x7F;
                                        if (iRate != 0x7F && iRate != 0x7E) {
                                            // 0xff - BSS Membership selector HT PHY
                                            // 0xfe - BSS Membership selector VHT PHY
                                            if (iRate > iRatemax) {
                                                iRatemax = iRate;
                                            }
                                        }
                                    }
                                }
                                break;

                            case EID_ERP: // Extended Rate Phy (ERP) Information element
                                foundErp = true;
                                break;

                            case EID_HT_CAPABILITIES: // HT Capabilities
                                foundHt = true;
                                break;

                            case EID_VHT_CAPABILITIES: // VHT Capabilities
                                foundVht = true;
                                break;

                            case EID_EXTENSION_PRESENT:
                                if (idExt == EID_EXT_HE_CAPABILITIES) {
                                    // HE (High Efficiency) PHY Capabilities IE
                                    foundHe = true;
                                }
                                break;

                            default:
                                break;
                        }
                    }
                }
            } catch (Exception ex) {
                // A failure part-way through is logged, and the flags gathered from earlier
                // elements still decide the result.
                Log.e(TAG, "extractWifiMode - InformationElement " + ex);
            }
        }

        int standard = determineMode(scanResult.frequency, iRatemax, foundHe, foundVht, foundHt, foundErp);
        return (standard != 0) ? wifiStandardToString(standard) : "";
    }

    /**
     * Priority: HE gives 11ax, then VHT outside 2.4 GHz gives 11ac, then HT gives 11n, then ERP
     * gives 11g. With no flags set, 2.4 GHz is split by rate into 11b or 11g, and any other band
     * gives 11a. Every branch returns a nonzero code.
     */
    public static int determineMode(int freq, int iRatemax, boolean foundHe, boolean foundVht, boolean foundHt, boolean foundErp)
    {
        // rates are in units of 500 kbps
        int iRateBps = (iRatemax * 1000000 / 2);

        if (foundHe) {
            return ScanResult.WIFI_STANDARD_11AX;
        } else if (!WifiRttScanX.is24GHz(freq) && foundVht) {
            return ScanResult.WIFI_STANDARD_11AC;
        } else if (foundHt) {
            return ScanResult.WIFI_STANDARD_11N;
        } else if (foundErp) {
            return WIFI_STANDARD_11G;
        } else if (WifiRttScanX.is24GHz(freq)) {
            // Example: max rate 22 gives 11,000,000, below 24,000,000, so the result is 11b; 48
            // gives 24,000,000, so the result is 11g.
            if (iRateBps < 24*1000000) {
                // 1, 2, 5.5, 11, 6, 9, 12, 18 v.s. 24, 36, 48, 54
                return WIFI_STANDARD_11B;
            } else {
                return WIFI_STANDARD_11G;
            }
        } else {
            // 5 GHz
            return WIFI_STANDARD_11A;
        }
    }

    @Override
    public int getItemCount() {
        // The +1 is the header row, so an empty list still shows one row.
        return mWifiAccessPoints.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header; this fixes the offset that getItem subtracts.
        if (position == HEADER_POSITION) {
            return TYPE_HEADER;
        } else {
            return TYPE_ITEM;
        }
    }

    /**
     * Receives the tapped row's ScanResult, already shifted past the header.
     */
    public interface ScanResultClickListener {
        void onScanResultItemClick(ScanResult item);
    }
}
