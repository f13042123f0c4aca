package com.qihoo.antispam.security;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Device-state probes that return fallback values instead of throwing.
 */
public class DeviceUtils2 {
    protected static  int cachedValue = 0;

    /**
     * Only the listed Secure and System keys are read; any other name, or a setting that is not
     * present, returns 0.
     */
    public static int getSystemSetting(Context context, String settingName) {
        int res = 0;
        try {
            switch (settingName) {
                // Literal key used because no public Settings constant exists for it.
                case "lock_pattern_autolock":
                case Settings.Secure.ACCESSIBILITY_ENABLED:
                case Settings.Secure.ADB_ENABLED:
                    res = Settings.Secure.getInt(context.getContentResolver(), settingName);
                    break;
                case Settings.System.SCREEN_OFF_TIMEOUT:
                case Settings.System.ACCELEROMETER_ROTATION:
                    res = Settings.System.getInt(context.getContentResolver(), settingName);
                    break;
                default:
                    break;
            }
        } catch (Settings.SettingNotFoundException ignored) {
        }
        return res;
    }

    /**
     * Throws if the location service is unavailable; there is no fallback here.
     */
    public static boolean isGpsEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static int getRingerMode2(Context context) {
        // -1 is the result when the audio service cannot be read, since valid ringer modes are 0
        // to 2.
        int ringerMode = -1;
        try {
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            ringerMode = audio.getRingerMode();
        } catch (Exception ignored) {
        }
        return ringerMode;
    }

    /**
     * Reads a system property through reflection because SystemProperties is not part of the
     * public SDK. Returns null on any failure.
     */
    public static String getBuildDateUtc() {
        String result = null;
        try {
            Class<?> SystemProperties = Context.class.getClassLoader().loadClass("android.os.SystemProperties");
            // Parameters Types
            @SuppressWarnings("rawtypes")
            Class[] paramTypes = {String.class};
            Method get = SystemProperties.getMethod("get", paramTypes);
            // Parameters
            Object[] params = {"ro.build.date.utc"};
            get.setAccessible(true);
            // get is static, so the receiver passed to invoke is ignored.
            result = (String) get.invoke(SystemProperties, params);
        } catch (Throwable th) {
            Logger.error(th, th.toString());
        }
        return result;
    }

    /**
     * A TreeSet returns the identifiers sorted and drops duplicates, for example when both slots
     * report the same value. Exceptions are logged, and whatever was collected before the failure
     * is returned.
     */
    public static Set getPhoneNumberSet(Context context) {
        Set Num = new TreeSet();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Assertions are normally disabled on Android, so a null manager shows up later as a
        // caught exception.
        assert telephonyManager != null;
        try {
            // Before O, the legacy device id is added in addition to the per-slot values.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                String deviceid = HardwareInfo.getDeviceId(context);
                if(!TextUtils.isEmpty(deviceid)){
                    Num.add(deviceid);
                }
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                // getPhoneCount requires O or later in this branch. A count of 0 adds nothing.
                int simCount  = telephonyManager.getPhoneCount();
                if(simCount >= 1){
                    if(simCount > 1){
                        String imei1 = HardwareInfo.getImeiBySlot(context, 0);
                        String imei2 = HardwareInfo.getImeiBySlot(context, 1);
                        if(!TextUtils.isEmpty(imei1)){
                            Num.add(imei1);
                        }
                        if(!TextUtils.isEmpty(imei2)){
                            Num.add(imei2);
                        }
                    }else{
                        String imei = HardwareInfo.getImei(context);
                        if(!TextUtils.isEmpty(imei)){
                            Num.add(imei);
                        }
                    }
                }
            }else{
                // Before O, from Lollipop onward, both slots 0 and 1 are queried without checking
                // the slot count.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String imei1 = HardwareInfo.getImeiBySlot(context, 0);
                    String imei2 = HardwareInfo.getImeiBySlot(context, 1);
                    if(!TextUtils.isEmpty(imei1)){
                        Num.add(imei1);
                    }
                    if(!TextUtils.isEmpty(imei2)){
                        Num.add(imei2);
                    }
                }
            }
        }catch (SecurityException ex){
            Logger.error(ex,ex.toString());
        }catch (Exception ex){
            Logger.error(ex,ex.toString());
        }
        return Num;
    }

    /**
     * Uses the public KeyguardManager call from Jelly Bean onward, and a reflection fallback
     * before that. Returns false on error.
     */
    public static boolean isKeyguardSecure2(Context context) {
        boolean isSecure = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                KeyguardManager km = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
                isSecure = km.isKeyguardSecure();
            } else isSecure = isLockPatternSecure(context);
        } catch (Exception exception) {
        }
        return isSecure;
    }

    /**
     * Reflective call into a hidden platform class; any failure yields false.
     */
    public static boolean isLockPatternSecure(Context context) {
        boolean isSecure = false;
        try {
            @SuppressLint("PrivateApi") Class<?> lockPatternUtilsCls = Class.forName("com.android.internal.widget.LockPatternUtils");
            Object lockPatternUtils = lockPatternUtilsCls.getConstructor(Context.class).newInstance(context.getApplicationContext());
            if (lockPatternUtils != null) {
                Method isSecure2 = lockPatternUtilsCls.getMethod("isSecure");
                isSecure = (Boolean) isSecure2.invoke(lockPatternUtils);
            }
        } catch (Exception ignored) {
        }
        return isSecure;
    }

    /**
     * Returns null if the sensor service cannot be read.
     */
    public static List getSensorList2(Context context){
        List  list = null;
        try{
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            list = sensorManager.getSensorList(Sensor.TYPE_ALL);
        }catch (Exception e){
            Logger.error(e,e.toString());
        }
        return list;
    }

    /**
     * A list version of getPhoneNumberSet that also adds the MEID on O and later. It keeps
     * insertion order and may contain duplicates.
     */
    public static ArrayList getPhoneNumberList(Context context) {
        ArrayList Num = new ArrayList();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        assert telephonyManager != null;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                String deviceid = HardwareInfo.getDeviceId(context);
                if(!TextUtils.isEmpty(deviceid)){
                    Num.add(deviceid);
                }
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                int simCount  = telephonyManager.getPhoneCount();
                if(simCount >= 1){
                    Logger.error(null,"simCount " + simCount);
                    if(simCount > 1){
                        String imei1 = HardwareInfo.getImeiBySlot(context, 0);
                        String imei2 = HardwareInfo.getImeiBySlot(context, 1);
                        String meid = HardwareInfo.getMeid(context);
                        if(!TextUtils.isEmpty(imei1)){
                            Num.add(imei1);
                        }
                        if(!TextUtils.isEmpty(imei2)){
                            Num.add(imei2);
                        }
                        if(!TextUtils.isEmpty(meid)){
                            Num.add(meid);
                        }
                    }else{
                        String imei = HardwareInfo.getImei(context);
                        String meid = HardwareInfo.getMeid(context);
                        if(!TextUtils.isEmpty(imei)){
                            Num.add(imei);
                        }
                        if(!TextUtils.isEmpty(meid)){
                            Num.add(meid);
                        }
                    }
                }
            }else{
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String imei1 = HardwareInfo.getImeiBySlot(context, 0);
                    String imei2 = HardwareInfo.getImeiBySlot(context, 1);
                    if(!TextUtils.isEmpty(imei1)){
                        Num.add(imei1);
                    }
                    if(!TextUtils.isEmpty(imei2)){
                        Num.add(imei2);
                    }
                }
            }
        }catch (SecurityException ex){
            Logger.error(ex,ex.toString());
        }catch (Exception ex){
            Logger.error(ex,ex.toString());
        }
        return Num;
    }

}
