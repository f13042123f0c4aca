/*
 * Reads hardware and system identifiers: the telephony device id, per-slot IMEI, IMEI, MEID,
 * Android ID, serial, model and OS release, screen brightness, the wlan0 MAC, the Hardware line of
 * /proc/cpuinfo and the processor count. The telephony and serial reads first check
 * READ_PHONE_STATE through PermissionUtils and return an empty string when it is missing. Most
 * methods catch their failures and fall back to an empty string, -1 or a fixed MAC text.
 * DeviceUtils calls the telephony methods here to build its id collections.
 */
package com.qihoo.antispam.security;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class HardwareInfo {

    /**
     * 设备ID
     */
    public static String getDeviceId(Context context) {
        String deviceId = "";
        // Two separate PermissionUtils checks must both pass. If either fails, the method logs and
        // returns an empty string.
        if (!PermissionUtils.isPermissionAllowed(Manifest.permission.READ_PHONE_STATE)) {
            Log.e("holmes", "getDeviceId 没有获取权限: READ_PHONE_STATE ");
            return deviceId;
        }
        if (!PermissionUtils.hasPackagePermission(context, Manifest.permission.READ_PHONE_STATE)) {
            Log.e("holmes", "getDeviceId 没有获取权限: READ_PHONE_STATE ");
            return deviceId;
        }
        try {
            TelephonyManager tv = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tv != null) deviceId = tv.getDeviceId();

            // Tries getDeviceId, then getImei, then getImei through reflection, and keeps the
            // first non-empty value. Any throwable, such as a method missing on an older release,
            // resets the result to empty.
            if (tv != null && TextUtils.isEmpty(deviceId)) {
                deviceId = tv.getImei();
            }

            if (tv != null && TextUtils.isEmpty(deviceId)) {
                Class tvC = tv.getClass();
                Method getImei = tvC.getMethod("getImei");
                deviceId = (String) getImei.invoke(tv);
            }
        } catch (Throwable t) {
            deviceId = "";
        }
        return deviceId;
    }

    /**
     * 获取对应sim卡的imei
     *
     * @return imei
     */
    public static String getImeiBySlot(Context context, int slot) {
        String imei = "";
        if (context == null) {
            return imei;
        }

        if (!PermissionUtils.hasSelfPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            Log.e("holmes", "getImei 没有获取权限: READ_PHONE_STATE ");
            return imei;
        }

        // Below Android O nothing is read and the empty string is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Method getImei = null;

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                try {
                    imei = telephonyManager.getImei(slot);
                } catch (SecurityException e) {
                    Log.e("holmes", "", e);
                }
            }
            // When getImei(slot) gives nothing, the reflective getDeviceId(int) is tried on the
            // same slot. That call is skipped for a negative slot, and a result that is not a
            // String is ignored.
            if (TextUtils.isEmpty(imei) && telephonyManager != null) {
                try {
                    getImei = telephonyManager.getClass().getMethod("getDeviceId", int.class);
                    Object reflectResult = null;
                    if (slot >= 0 && getImei != null) {
                        reflectResult = getImei.invoke(telephonyManager, slot);
                    }
                    if (reflectResult != null && reflectResult instanceof String) {
                        imei = (String) reflectResult;
                    }
                } catch (Throwable e) {
                    Log.e("holmes", "", e);
                }
            }
        }
        return imei;
    }

    /**
     * Imei
     */
    public static String getImei(Context context) {

        String deviceId = "";
        if (context == null) {
            return deviceId;
        }

        if (!PermissionUtils.hasSelfPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            Log.e("holmes", "getImei 没有获取权限: READ_PHONE_STATE ");
            return deviceId;
        }
        // From O, getImei is tried first and the device id only when the IMEI is empty. Below O
        // the empty string is returned. A SecurityException keeps the value read so far.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            TelephonyManager tv = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                if (tv != null) {
                    deviceId = tv.getImei();
                    if (TextUtils.isEmpty(deviceId)) {
                        deviceId = tv.getDeviceId();
                    }
                }
            } catch (SecurityException e) {
                Log.e("holmes", "", e);
            }
        }
        return deviceId;
    }

    /**
     * Meid
     */
    public static String getMeid(Context context) {
        String deviceId = "";
        if (context == null) {
            return deviceId;
        }

        if (!PermissionUtils.hasSelfPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            Log.e("holmes", "getMeid 没有获取权限: READ_PHONE_STATE ");
            return deviceId;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            TelephonyManager tv = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                // The MEID is read only from O. A SecurityException leaves the empty default.
                if (tv != null) deviceId = tv.getMeid();
            } catch (SecurityException e) {
                Log.e("holmes", "", e);
            }
        }
        return deviceId;

    }


    /**
     * 获取 Android ID, 优先 Secure, 其次 System
     */
    public static String getAndroidId(Context context) {
        String secureValue = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The lookup order is the reverse of DeviceUtils.getAndroidId. Nothing here catches, so a
        // null context throws to the caller.
        return TextUtils.isEmpty(secureValue) ? Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) : secureValue;
    }

    /**
     * 获取系统序列号
     */
    public static String getSerialNumber(Context context) {
        String serial = "";
        try {
            // A null context or a missing permission logs and returns empty before any read.
            if (context == null || !PermissionUtils.hasSelfPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                Log.e("holmes", "没有获取权限: READ_PHONE_STATE ");
                return serial;
            }

            // Build.getSerial is used from O; otherwise the ro.serialno property is read through
            // reflection. Any exception keeps the value read so far, empty if none.
            if (TextUtils.isEmpty(serial) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                serial = Build.getSerial();
            } else {
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class);
                serial = (String) get.invoke(c, "ro.serialno");

            }
        } catch (Exception e) {

        }
        return serial;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * 获取操作系统版本：4.4
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getScreenBrightness(Context context) {
        int screenBrightness = -1;
        try {
            // -1 means the brightness could not be read; otherwise the stored setting value is
            // returned unchanged.
            screenBrightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Throwable t) {
        }
        return screenBrightness;
    }


    /*
	 * 获取 wlan0 的 MAC 地址, 失败时返回 02:00:00:00:00:00
	 */
    public static String getWifiMacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase("wlan0")) {
                    continue;
                }

                byte[] mac = intf.getHardwareAddress();
                if (mac == null) {
                    return "02:00:00:00:00:00";
                }

                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) {
                    // Each byte is written as two upper-case hex digits plus a colon, and the
                    // trailing colon is removed, so six bytes give 17 characters.
                    buf.append(String.format("%02X:", aMac));
                }
                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                return buf.toString();
            }
        } catch (Exception e) {
        }

        return "02:00:00:00:00:00";
    }

    /**
     * 获取硬件型号
     * @return CPU信息
     */
    public static String getCpuHardware() {
        String hardWare = "";
        try {
            FileReader fr = new FileReader("/proc/cpuinfo");
            BufferedReader br = new BufferedReader(fr);
            String text;
            while ((text = br.readLine()) != null) {
                // Takes the first line containing Hardware and keeps the text between its first
                // colon and any second colon, leading space included. For example, "Hardware\t:
                // abc" gives " abc".
                if (text.contains("Hardware")) {
                    String[] array = text.split(":");
                    hardWare = array[1];
                    break;
                }
            }
            // When no line matches, the result stays an empty string.
            br.close();
        } catch (IOException e) {
        }

        return hardWare;
    }

    public static int getCpuCount() {
        // Counts the processors currently available to the runtime, which can change while the
        // process runs.
        return Runtime.getRuntime().availableProcessors();
    }
}
