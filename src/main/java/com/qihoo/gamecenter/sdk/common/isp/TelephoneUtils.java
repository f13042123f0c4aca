/*
 * Works out which carrier a device's SIM belongs to and reports connectivity states: SIM
 * readiness, the mobile data setting, whether the active network is Wi-Fi or mobile, the data
 * network type and airplane mode. isReadySim is the main path: it requires hasSim and
 * isMobileEnableReflex, then getCurMobileOperatorName tries the SIM operator code, then the
 * network operator code, then the subscriber ID prefix, stopping at the first known carrier.
 * Carriers come back as the SIM_* constants, with SIM_OTHER_OR_UNKOWN (-1) for anything unmatched.
 * All methods are static and keep no state, and the reflective and settings lookups fall back to
 * -1 or false when they fail.
 */
package com.qihoo.gamecenter.sdk.common.isp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.gamecenter.sdk.common.PermissionUtils;

import java.lang.reflect.Method;

public class TelephoneUtils {

    public static final String TAG = "TelephoneUtils";

    /** 中国移动运营商 */
    public static final int SIM_CHINA_MOBILE = 0;

    /** 中国联通运营商 */
    public static final int SIM_CHINA_UNICOM = 1;

    /** 中国电信运营商 */
    public static final int SIM_CT_ACCOUNT = 2;

    /** 没有SIM卡，或者未知运营商 */
    public static final int SIM_OTHER_OR_UNKOWN = -1;

    /**
     * Operator codes: the first two lookups compare them for exact equality, and the subscriber-ID
     * lookup uses them as prefixes. Four map to SIM_CHINA_MOBILE, three to SIM_CHINA_UNICOM and
     * three to SIM_CT_ACCOUNT; the unnamed "46020" code is only logged and gives
     * SIM_OTHER_OR_UNKOWN.
     */
    private static final String CHINA_MOBILE_46000 = "46000";
    
    private static final String CHINA_MOBILE_46002 = "46002";

    private static final String CHINA_MOBILE_46007 = "46007";
    
    private static final String CHINA_MOBILE_46004 = "46004";

    private static final String CHINA_UNICOM_46001 = "46001";

    private static final String CHINA_UNICOM_46009 = "46009";
    
    private static final String CHINA_UNICOM_46006 = "46006";

    private static final String CHINA_TELECOM_46003 = "46003";

    private static final String CHINA_TELECOM_46005 = "46005";
    
    private static final String CHINA_TELECOM_46011 = "46011";

    /**
     * 是否具备上卡条件
     */
    public static int isReadySim(Context context) {
        // The result stays -1 unless both a ready SIM and the mobile data setting are present,
        // whatever the carrier. Example: a ready SIM reporting "46001" with data on gives
        // SIM_CHINA_UNICOM (1); the same SIM with data off gives -1 before any operator lookup
        // runs.
        int rst = SIM_OTHER_OR_UNKOWN;
        if (hasSim(context) && isMobileEnableReflex(context)) {
            int operator = getCurMobileOperatorName(context);
            if (operator != SIM_OTHER_OR_UNKOWN){
                rst = operator;
            }
        }
        
        return rst;
    }

    /**
     * 获取当前的运营商
     */
    private static int getCurMobileOperatorName(Context context) {
        // Each fallback runs only while the result is still -1, so the SIM code wins over the
        // network code, and the network code wins over the subscriber ID. An exception can only
        // come from a step that runs while the result is -1, and it aborts before the assignment,
        // so a swallowed exception always yields -1.
        int mobileName = SIM_OTHER_OR_UNKOWN;
        try {
            mobileName = getMobileOperatorNameByGPRS(context);
            if(mobileName == SIM_OTHER_OR_UNKOWN){
                mobileName = getMobileOperatorNameByDial(context);
            }
            if(mobileName == SIM_OTHER_OR_UNKOWN){
              // The subscriber-ID lookup needs an Activity for its permission check, so with any
              // other Context the chain ends after the network operator code.
              if (context instanceof Activity) {
                  mobileName = getSubscribeId((Activity)context);
              }
            }
        } catch (Exception e) {
        }
        return mobileName;
    }
    
    private static int getMobileOperatorNameByGPRS(Context context){
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        
        // Reads the operator code stored on the SIM and needs an exact match, so an empty string
        // or any unlisted code gives -1. Example: "46011" matches CHINA_TELECOM_46011 and returns
        // SIM_CT_ACCOUNT (2). A null TelephonyManager throws here, and getCurMobileOperatorName
        // catches it.
        String operator = tm.getSimOperator();
        Log.d(TAG, "getSimOperator operator:" + operator + "," + tm.getSimOperatorName() + "," + tm.getSimCountryIso());
        if (operator != null) {
            // 中国移动
            if (operator.equals(CHINA_MOBILE_46000)) {
                Log.d(TAG, "中国移动");
                return SIM_CHINA_MOBILE;
            } else if (operator.equals(CHINA_MOBILE_46002)) {
                Log.d(TAG, "中国移动");
                return SIM_CHINA_MOBILE;
            } else if (operator.equals(CHINA_MOBILE_46007)) {
                Log.d(TAG, "中国移动");
                return SIM_CHINA_MOBILE;
            } else if (operator.equals(CHINA_MOBILE_46004)) {
                Log.d(TAG, "中国移动");
                return SIM_CHINA_MOBILE;
            }
            // 中国联通
            else if (operator.equals(CHINA_UNICOM_46001)) {
                Log.d(TAG, "中国联通");
                return SIM_CHINA_UNICOM;
            } else if (operator.equals(CHINA_UNICOM_46006)) {
                Log.d(TAG, "中国联通");
                return SIM_CHINA_UNICOM;
            } else if (operator.equals(CHINA_UNICOM_46009)) {
                Log.d(TAG, "中国联通");
                return SIM_CHINA_UNICOM;
            }
            // 中国电信
            else if (operator.equals(CHINA_TELECOM_46003)) {
                Log.d(TAG, "中国电信");
                return SIM_CT_ACCOUNT;
            } else if (operator.equals(CHINA_TELECOM_46005)) {
                Log.d(TAG, "中国电信");
                return SIM_CT_ACCOUNT;
            } else if (operator.equals(CHINA_TELECOM_46011)) {
                Log.d(TAG, "中国电信");
                return SIM_CT_ACCOUNT;
            }
            //中国铁通
            else if (operator.equals("46020")) {
               Log.d(TAG, "中国铁通");
           }
        }
        return SIM_OTHER_OR_UNKOWN;
    }
    
    private static int getMobileOperatorNameByDial(Context context) {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Uses the same table as getMobileOperatorNameByGPRS, but applies it to the operator of
        // the network the device is registered on. It can therefore still name a carrier when the
        // SIM code is empty or unlisted.
        String operator = tm.getNetworkOperator();
        Log.d(TAG, "getNetworkOperator networkOperator:" + operator + "," + tm.getNetworkOperatorName() + "," + tm.getNetworkCountryIso());
        if (operator != null) {
            // 中国移动
            if (operator.equals(CHINA_MOBILE_46000)) {
                Log.d(TAG, "中国移动");
                return SIM_CHINA_MOBILE;
            } else if (operator.equals(CHINA_MOBILE_46002)) {
                Log.d(TAG, "中国移动");
                return SIM_CHINA_MOBILE;
            } else if (operator.equals(CHINA_MOBILE_46007)) {
                Log.d(TAG, "中国移动");
                return SIM_CHINA_MOBILE;
            } else if (operator.equals(CHINA_MOBILE_46004)) {
                Log.d(TAG, "中国移动");
                return SIM_CHINA_MOBILE;
            }
            // 中国联通
            else if (operator.equals(CHINA_UNICOM_46001)) {
                Log.d(TAG, "中国联通");
                return SIM_CHINA_UNICOM;
            } else if (operator.equals(CHINA_UNICOM_46006)) {
                Log.d(TAG, "中国联通");
                return SIM_CHINA_UNICOM;
            } else if (operator.equals(CHINA_UNICOM_46009)) {
                Log.d(TAG, "中国联通");
                return SIM_CHINA_UNICOM;
            }
            // 中国电信
            else if (operator.equals(CHINA_TELECOM_46003)) {
                Log.d(TAG, "中国电信");
                return SIM_CT_ACCOUNT;
            } else if (operator.equals(CHINA_TELECOM_46005)) {
                Log.d(TAG, "中国电信");
                return SIM_CT_ACCOUNT;
            } else if (operator.equals(CHINA_TELECOM_46011)) {
                Log.d(TAG, "中国电信");
                return SIM_CT_ACCOUNT;
            }
            //中国铁通
            else if (operator.equals("46020")) {
               Log.d(TAG, "中国铁通");
           }
        }
        return SIM_OTHER_OR_UNKOWN;
    }
    
    private static int getSubscribeId(Activity activity) {
        try {
            TelephonyManager mTelephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
            // Any result other than PERMISSION_GRANTED from checkPermission returns unknown before
            // getSubscriberId is called.
            if(PermissionUtils.checkPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
                return SIM_OTHER_OR_UNKOWN;
            }
            // Matches by prefix because the subscriber ID is longer than the operator code; for
            // example, an ID beginning "46005" returns SIM_CT_ACCOUNT. A null ID, an unlisted
            // prefix or any exception thrown by the call (caught below) gives -1.
            String subscribeId = mTelephonyManager.getSubscriberId();
            Log.d(TAG, "subscribeId：" + subscribeId);
            if (subscribeId != null) {
                // 中国移动
                if (subscribeId.startsWith(CHINA_MOBILE_46000)) {
                    Log.d(TAG, "中国移动");
                    return SIM_CHINA_MOBILE;
                } else if (subscribeId.startsWith(CHINA_MOBILE_46002)) {
                    Log.d(TAG, "中国移动");
                    return SIM_CHINA_MOBILE;
                } else if (subscribeId.startsWith(CHINA_MOBILE_46007)) {
                    Log.d(TAG, "中国移动");
                    return SIM_CHINA_MOBILE;
                } else if (subscribeId.startsWith(CHINA_MOBILE_46004)) {
                    Log.d(TAG, "中国移动");
                    return SIM_CHINA_MOBILE;
                }
                // 中国联通
                else if (subscribeId.startsWith(CHINA_UNICOM_46001)) {
                    Log.d(TAG, "中国联通");
                    return SIM_CHINA_UNICOM;
                } else if (subscribeId.startsWith(CHINA_UNICOM_46006)) {
                    Log.d(TAG, "中国联通");
                    return SIM_CHINA_UNICOM;
                } else if (subscribeId.startsWith(CHINA_UNICOM_46009)) {
                    Log.d(TAG, "中国联通");
                    return SIM_CHINA_UNICOM;
                }
                // 中国电信
                else if (subscribeId.startsWith(CHINA_TELECOM_46003)) {
                    Log.d(TAG, "中国电信");
                    return SIM_CT_ACCOUNT;
                } else if (subscribeId.startsWith(CHINA_TELECOM_46005)) {
                    Log.d(TAG, "中国电信");
                    return SIM_CT_ACCOUNT;
                } else if (subscribeId.startsWith(CHINA_TELECOM_46011)) {
                    Log.d(TAG, "中国电信");
                    return SIM_CT_ACCOUNT;
                }
                //中国铁通
                else if (subscribeId.startsWith("46020")) {
                   Log.d(TAG, "中国铁通");
               }
            }
        } catch (Exception e) {
        }
        return SIM_OTHER_OR_UNKOWN;
    }

    /**
     * wifi、2G/3G网络是否都已经打开
     */
    public static boolean isAllEnable(Context context) {
        // True only when the active network is Wi-Fi and, separately, the mobile data setting is
        // on. Having both switched on is not enough if mobile is the active network.
        return isWiFiEnable(context) && isMobileEnableReflex(context);
    }
    
    public static boolean isWiFiEnable(Context context) {
        boolean enable = false;
        ConnectivityManager manager = (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo info = manager.getActiveNetworkInfo();
            // Looks only at the active network: the result is false when there is none, when it is
            // not available, or when it is of another type such as mobile.
            enable = info != null && info.isAvailable() && (info.getType() == ConnectivityManager.TYPE_WIFI);
        }
        return enable;
    }

    /**
     * 获取2G/3G网络是否已打开，通过用反射获取。
     */
    public static boolean isMobileEnableReflex(Context context) {
        boolean enable = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Calls the non-public getMobileDataEnabled through reflection, which reports the
            // mobile data setting rather than a live connection. Any failure prints its stack
            // trace and gives false, which makes isReadySim return -1. Failures include the method
            // not existing on the running platform, a denied call, or a null result failing to
            // unbox.
            Method method = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true);
            enable = (Boolean)method.invoke(connectivityManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return enable;
    }

    public static boolean hasSim(Context context) {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm.getSimOperator();
        Log.d(TAG, "hasSim operator：" + operator+","+ tm.getSimOperatorName()+","+ tm.getSimCountryIso());
        // A SIM counts only if it reports a non-empty operator code and its state is
        // SIM_STATE_READY. For example, a SIM waiting for its PIN is in a different state, so the
        // method returns false.
        if (TextUtils.isEmpty(operator)) {
            return false;
        }
        int simState = tm.getSimState();
        Log.d(TAG, "simState：" + simState);
        if (TelephonyManager.SIM_STATE_READY != simState) {
            Log.d(TAG, "simState false");
            return false;
        }
        return true;

    }
    
    @SuppressWarnings("rawtypes")
    public static int getSimGprsState(Context context, int sub_id) {
        // Reflectively calls getDataNetworkType(int) with the given subscription id and returns
        // the network type it reports. When the method is absent or the call fails, the error is
        // logged and -1 is returned, so callers must treat -1 as unknown.
        int rst = -1;
        try {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            Class[] parameterTypes = new Class[] {int.class};
            Method method = TelephonyManager.class.getDeclaredMethod("getDataNetworkType", parameterTypes);
            method.setAccessible(true);
            Object[] args = new Object[] {sub_id};
            rst = (Integer)method.invoke(tm, args);
        } catch (Exception e) {
            Log.d(TAG, "getSimGprsState e:" + e.toString());
        }
        return rst;
    }
    
    @SuppressWarnings("rawtypes")
    public static int getSimGprsState(Context context) {
        // Same as the overload above, but calls the no-argument getDataNetworkType, again
        // returning -1 on any failure.
        int rst = -1;
        try {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            Class[] parameterTypes = new Class[] {};
            Method method = TelephonyManager.class.getDeclaredMethod("getDataNetworkType", parameterTypes);
            method.setAccessible(true);
            Object[] args = new Object[] {};
            rst = (Integer)method.invoke(tm, args);
        } catch (Exception e) {
            Log.d(TAG, "getSimGprsState e:" + e.toString());
        }
        return rst;
    }
    
    /**
     * 此方法不建议使用
     */
    @Deprecated
    public static boolean isMobileEnable(Context context) {
        boolean enable = false;
        ConnectivityManager conn = (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        Log.d(TAG, "isMobileEnable start:" + conn);
        if (conn != null) {
            NetworkInfo info = conn.getActiveNetworkInfo();
            Log.d(TAG, "isMobileEnable info:" + info);
            // True only when the active network is available and of mobile type, so it reads false
            // while Wi-Fi is the active network even if mobile data is on.
            enable = null != info && info.isAvailable() && (info.getType() == ConnectivityManager.TYPE_MOBILE);
        }
        return enable;
    }

    @SuppressLint("NewApi")
    public static boolean isAirModeOn(Context context) {
        Log.d(TAG, "isAirModeOn START");
        boolean rst = false;
        if (context == null) {
            return rst;
        }
        try {
            ContentResolver resolver = context.getContentResolver();
            // Airplane mode is read from Settings.System below API 17 (JELLY_BEAN_MR1) and from
            // Settings.Global from then on. The default of 0 makes a missing setting read as off,
            // and a null context or any exception also gives false.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                rst = Settings.System.getInt(resolver, Settings.System.AIRPLANE_MODE_ON, 0) != 0;
            } else {
                rst = Settings.Global.getInt(resolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
            }
        } catch (Exception e) {
            Log.d(TAG, "isAirModeOn e:" + e.toString());
        }
        return rst;
    }
}
