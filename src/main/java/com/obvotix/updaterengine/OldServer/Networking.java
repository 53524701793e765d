/*
 * Maps the connection that ConnectivityManager reports as active onto NetworkTypeEnum. Both
 * methods go from context to the connectivity service to the active NetworkInfo, and return
 * Unknown as soon as any of these is null. getNetworkType tests for Wi-Fi before reading the
 * mobile subtype; getMobileNetworkType skips that test and maps the subtype of whatever network is
 * active.
 */
package com.obvotix.updaterengine.OldServer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class Networking {
    /**
     * Returns WiFi for a TYPE_WIFI connection, the matching constant for a listed mobile subtype,
     * and Unknown otherwise, including for a null context or no active network.
     */
    public static NetworkTypeEnum getNetworkType(Context context) {

        ConnectivityManager connectivityManager = null;
        NetworkInfo activeNetworkInfo = null;
        // A null context leaves connectivityManager null, so the method falls through to Unknown
        // instead of throwing.
        if (context != null) {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        if (connectivityManager != null){
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        if (activeNetworkInfo != null){
            // The switch below knows only cellular subtypes, so a Wi-Fi connection must be caught
            // here to be reported as WiFi.
            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI){
                return NetworkTypeEnum.WiFi;
            }else{
                // Each listed subtype maps to the enum constant of the same name, except 1xRTT,
                // which becomes xRTT because a Java identifier cannot start with a digit.
                switch (activeNetworkInfo.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        return NetworkTypeEnum.xRTT; // ~ 50-100 kbps
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        return NetworkTypeEnum.CDMA; // ~ 14-64 k
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        return NetworkTypeEnum.EDGE; // ~ 50-100 kbps
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        return NetworkTypeEnum.EVDO_0; // ~ 400-1000 kbps
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        return NetworkTypeEnum.EVDO_A; // ~ 600-1400 kbps
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        return NetworkTypeEnum.GPRS; // ~ 100 kbps
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        return NetworkTypeEnum.HSDPA; // ~ 2-14 Mbps
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        return NetworkTypeEnum.HSPA; // ~ 700-1700 kbps
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        return NetworkTypeEnum.HSUPA; // ~ 1-23 Mbps
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        return NetworkTypeEnum.UMTS; // ~ 400-7000 kbps
                    /*
                     * Above API level 7, make sure to set android:targetSdkVersion
                     * to appropriate level to use these
                     */
                    case TelephonyManager.NETWORK_TYPE_EHRPD: // API level 11
                        return NetworkTypeEnum.EHRPD; // ~ 1-2 Mbps
                    case TelephonyManager.NETWORK_TYPE_EVDO_B: // API level 9
                        return NetworkTypeEnum.EVDO_B; // ~ 5 Mbps
                    case TelephonyManager.NETWORK_TYPE_HSPAP: // API level 13
                        return NetworkTypeEnum.HSPAP; // ~ 10-20 Mbps
                    case TelephonyManager.NETWORK_TYPE_IDEN: // API level 8
                        return NetworkTypeEnum.IDEN; // ~25 kbps
                    case TelephonyManager.NETWORK_TYPE_LTE: // API level 11
                        return NetworkTypeEnum.LTE; // ~ 10+ Mbps
                    // Unknown
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                        return NetworkTypeEnum.Unknown;
                    // Subtypes not listed, for example NETWORK_TYPE_GSM or NETWORK_TYPE_NR, leave
                    // the switch and reach the Unknown return below.
                    default:
                        break;
                }
            }
        }
        // Common fallback for a null context, a missing service, no active network or an unlisted
        // subtype.
        return NetworkTypeEnum.Unknown;
    }

    /**
     * Same lookup as getNetworkType but without the Wi-Fi test, so a Wi-Fi connection is never
     * reported as WiFi; its subtype goes through the same switch as a mobile one.
     */
    public static NetworkTypeEnum getMobileNetworkType(Context context)
    {

        ConnectivityManager connectivityManager = null;
        NetworkInfo activeNetworkInfo = null;
        if (context != null) {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        if (connectivityManager != null){
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        // Only reached when a network is active; otherwise Unknown is returned below.
        if (activeNetworkInfo != null){
            switch (activeNetworkInfo.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return NetworkTypeEnum.xRTT; // ~ 50-100 kbps
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return NetworkTypeEnum.CDMA; // ~ 14-64 k
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return NetworkTypeEnum.EDGE; // ~ 50-100 kbps
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return NetworkTypeEnum.EVDO_0; // ~ 400-1000 kbps
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return NetworkTypeEnum.EVDO_A; // ~ 600-1400 kbps
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return NetworkTypeEnum.GPRS; // ~ 100 kbps
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return NetworkTypeEnum.HSDPA; // ~ 2-14 Mbps
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return NetworkTypeEnum.HSPA; // ~ 700-1700 kbps
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return NetworkTypeEnum.HSUPA; // ~ 1-23 Mbps
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return NetworkTypeEnum.UMTS; // ~ 400-7000 kbps
                /*
                 * Above API level 7, make sure to set android:targetSdkVersion
                 * to appropriate level to use these
                 */
                case TelephonyManager.NETWORK_TYPE_EHRPD: // API level 11
                    return NetworkTypeEnum.EHRPD; // ~ 1-2 Mbps
                case TelephonyManager.NETWORK_TYPE_EVDO_B: // API level 9
                    return NetworkTypeEnum.EVDO_B; // ~ 5 Mbps
                case TelephonyManager.NETWORK_TYPE_HSPAP: // API level 13
                    return NetworkTypeEnum.HSPAP; // ~ 10-20 Mbps
                case TelephonyManager.NETWORK_TYPE_IDEN: // API level 8
                    return NetworkTypeEnum.IDEN; // ~25 kbps
                case TelephonyManager.NETWORK_TYPE_LTE: // API level 11
                    return NetworkTypeEnum.LTE; // ~ 10+ Mbps
                // Unknown
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    return NetworkTypeEnum.Unknown;
                default:
                    break;
            }
        }
        // Fallback for a null context, missing service, no active network or a subtype not in the
        // switch.
        return NetworkTypeEnum.Unknown;
    }
}
