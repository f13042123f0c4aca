/*
 * Reads connectivity and telephony state through Android system services. getNetworkType relies on
 * getActiveNetworkInfo, which returns null without the ACCESS_NETWORK_STATE permission, and
 * getWifiRssi reads signal strength only after isWifiConnected succeeds. The telephony getters
 * fall back to an empty string when the service is unavailable.
 */
package com.qihoo.antispam.security;

import static android.content.Context.CONNECTIVITY_SERVICE;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class NetworkUtils {

    /**
     * @param ctx Context
     * @return the type of the connected active network (e.g. 0: TYPE_MOBILE, 1: TYPE_WIFI),
     * or 0 when no network is connected
     */
    public static int getNetworkType(Context ctx) {
        // 0 doubles as TYPE_MOBILE, so a connected mobile network and no network at all return the
        // same value.
        int netType = 0;
        try {
            NetworkInfo nInfo = getActiveNetworkInfo(ctx);
            if (nInfo != null && nInfo.isAvailable() && nInfo.isConnected())
                netType = nInfo.getType();
        }catch (Throwable ex){
            // Any failure is logged and the default 0 is returned.
            Logger.error(ex,null);
        }
        return netType;
    }

    /**
     * Returns null when context is null, the permission is not granted or the connectivity service
     * is missing; otherwise it returns what the system reports as active, which can itself be
     * null.
     */
    public static NetworkInfo getActiveNetworkInfo(Context context){
        NetworkInfo nInfo = null;
        if(context != null ){
            boolean networkChecked = PermissionUtils.hasSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE);
            if(networkChecked){
                ConnectivityManager conn = (ConnectivityManager)(context.getSystemService(CONNECTIVITY_SERVICE));
                if(conn != null){
                    nInfo = conn.getActiveNetworkInfo();
                }
            }
        }
        return nInfo;
    }

    public static boolean isWifiConnected(Context context){
        // Asks specifically about the Wi-Fi network, not about whichever network is active.
        ConnectivityManager conn =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return netInfo != null ? netInfo.isConnected() : false;
    }

    public static String getSimCountry(Context context)
    {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony != null ? telephony.getSimCountryIso() : "";
    }

    public static String getSimOperator(Context context)
    {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony != null ? telephony.getSimOperator() : "";
    }

    public static String getNetworkCountry(Context context)
    {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony != null ? telephony.getNetworkCountryIso() : "";
    }

    public static String getNetworkOperatorName(Context context)
    {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony != null ? telephony.getNetworkOperatorName() : "";
    }

    /**
     * Returns 0 when Wi-Fi is not connected or the Wi-Fi service is missing; an RSSI is a negative
     * dBm value, so 0 marks no reading.
     */
    public static int getWifiRssi(Context context){
        if(NetworkUtils.isWifiConnected(context)){
            WifiManager mWiFiManager= (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if(mWiFiManager != null) {
                return mWiFiManager.getConnectionInfo().getRssi();
            }
        }
        return 0;
    }

    /**
     * Tests one bit of i; for i = 5 (binary 101), offset 2 gives true and offset 1 gives false.
     * The shift is done on a long, so offsets 0 to 63 are meaningful.
     */
    public static boolean isBitSet(long i, int offset) {
        return (i & (1L << offset)) != 0;
    }
}
