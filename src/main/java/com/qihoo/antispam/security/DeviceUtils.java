/*
 * Static helpers that read device identifiers and state: Android ID, serial, wlan0 MAC, the
 * telephony device id and its MD5, a combined hashed id, selected settings, GPS, ringer mode,
 * build time, keyguard state, the sensor list, and per-SIM-slot ids. The telephony and MAC reads
 * check a permission before reading. Most helpers catch failures and return an empty, null or
 * default value. Debug logging depends on DeviceIdProvider.debugEnabled. The id collections get
 * their per-slot reads from HardwareInfo.
 */
package com.qihoo.antispam.security;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DeviceUtils {
	private static PackageManager packageManager = null;
	/**
	 * The pool has no core threads and at most one worker, so submitted tasks run one at a time in
	 * submission order. The worker ends as soon as the queue is empty.
	 */
	protected  static ExecutorService executor = new ThreadPoolExecutor(0,1,0L, TimeUnit.MILLISECONDS,new LinkedBlockingQueue());

	protected static String getAndroidId(Context context){
		// The System table is checked first; the Secure table is the fallback when that value is
		// null or empty.
		String androidId = Settings.System.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
		return TextUtils.isEmpty(androidId)?Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID):androidId ;
	}
	
	@SuppressLint("NewApi")
	protected static String getSerialNumber(Context context) {
		String serial = "";
		try {
			if (!hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
				logDebug("QHDevice", "not has permission " + Manifest.permission.READ_PHONE_STATE, null);
			} else {
				// From Android O the serial comes from Build.getSerial. Earlier releases read the
				// ro.serialno property through reflection on the hidden SystemProperties class.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					serial = Build.getSerial();
				else {
					Class<?> c = Class.forName("android.os.SystemProperties");
					@SuppressWarnings("unchecked")
					Method get = c.getMethod("get",String.class);
					serial = (String) get.invoke(c, "ro.serialno");
				}
			}
		} catch (Throwable t) {
			// Any failure, including a SecurityException from getSerial, yields an empty string.
			logDebug("QHDevice", "getSerialNo", t);
			serial = "";
		}
		return serial;
	}
	
	
	protected static String getWifiMacAddress(Context context) {
        try {
			if (!hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE)) {
				logDebug("QHDevice", "not has permission " + Manifest.permission.ACCESS_WIFI_STATE, null);
				return null;
			}
			  
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());  
            for (NetworkInterface intf : interfaces) {  
            	// Only the interface named wlan0 (in any case) is used. If none exists or its
            	// address is null, the result is null.
            	if (!intf.getName().equalsIgnoreCase("wlan0")){
            		continue;  
            	} 
                //查找MAC地址  
                byte[] macBytes = intf.getHardwareAddress();  
                if(macBytes==null){  
                    return null;  
                }  
                StringBuilder result = new StringBuilder();  
                for (byte b : macBytes) {  
                    // Each byte becomes two upper-case hex digits and a colon. Removing the last
                    // colon gives the AA:BB:CC:DD:EE:FF form for six bytes.
                    result.append(String.format("%02X:", b));//赋值  
                }  
                if (result.length() > 0) {  
                    result.deleteCharAt(result.length() - 1);  
                }  
                return result.toString();  
            }  
          
          }catch(Throwable t) {}//get mac error 
          return null;
	}

	private static String getDeviceId(Context context) {
		String deviceId = "";
		
		// This DeviceIdProvider switch is checked before the package permission. Either one can
		// block the read, and both cases return an empty string.
		if(!DeviceIdProvider.isEnabled(Manifest.permission.READ_PHONE_STATE)){
			DeviceUtils.logDebug("QHDevice", "getDeviceId READ_PHONE_STATE  is  disable", null);
			return deviceId;
		}
		
		if (!hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
			logDebug("QHDevice", "not has permission " + Manifest.permission.READ_PHONE_STATE, null);
			return deviceId;
		}
        try {
        	TelephonyManager tv = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tv == null) return "";
            if(tv.getDeviceId() == null) return "";
            deviceId = tv.getDeviceId();
		} catch (Throwable t) {
		}
		return deviceId;
	}
	
	protected static String md5(String str) {
		String md5 = "";
		try { 
		   MessageDigest md = MessageDigest.getInstance("MD5");
		   md.update(str.getBytes("UTF-8"));
		   byte[] digest = md.digest();                
			StringBuilder hexString = new StringBuilder(64);
			for (int i=0 ;i < digest.length ;i++){
              // Masking with 255 turns the signed byte into 0 to 255. Values below 16 get a
              // leading zero, so every byte is exactly two lower-case hex digits and the result is
              // 32 characters. For example, byte -1 becomes "ff" and 10 becomes "0a".
              int value = digest[i] & 255;
			  if (value < 16)  hexString.append("0");
			  hexString.append(Integer.toHexString(value));
			}
			md5 =  hexString.toString();
		} catch (Throwable t) {
			t.printStackTrace();
			// On any failure, including a null input, the fixed text md5error is returned instead
			// of a hash, so callers never get null.
			md5 = "md5error";
		}
		return md5;
	}
	
	protected static void logDebug(String tag, String message, Throwable t) {
		if (DeviceIdProvider.debugEnabled)
			Log.d("QHDevice_" + tag, message, t);
	}
	
	
	protected static String getDeviceIdOrEmpty(Context context){
		String o = getDeviceId(context);
		return o == null?"":o;
	}
	protected static String getCompositeId(Context context){
		String cid = null;
		try{
			cid = "";
			if (TextUtils.isEmpty(cid)) {
				// The three parts are joined with no separators before hashing. An empty part
				// simply drops out, so a 32-character hash is still produced when every read comes
				// back empty.
				cid = md5(getDeviceIdOrEmpty(context) + getAndroidId(context) + getSerialNumber(context));
			}
		}catch(Throwable t){}
		return cid;
	}
	
	public static boolean hasPermission(Context context, String permission) {
		try {
			// The PackageManager from the first context is cached in a static and reused. The
			// package name still comes from each call's own context.
			if (null == packageManager) {
				packageManager = context.getPackageManager();
			}
			// Any failure, including a null context, reports the permission as missing.
			return packageManager.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
		} catch (Throwable t) {
		}
		return false;
	}

    protected static  int cachedValue = 0;

    /**
     * Five names are recognised: the first three are read from the Secure table and the next two
     * from the System table. Any other name, or a setting that is absent, returns 0.
     */
    public static int getSystemSetting(Context context, String settingName) {
        int res = 0;
        try {
            switch (settingName) {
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

    public static boolean isGpsEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // This method has no try block, so a null location service or a thrown error reaches the
        // caller.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static int getRingerMode(Context context) {
        // -1 means the ringer mode could not be read.
        int ringerMode = -1;
        try {
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            ringerMode = audio.getRingerMode();
        } catch (Exception ignored) {
        }
        return ringerMode;
    }

    public static String getBuildDateUtc() {
        String result = null;
        try {
            // The hidden SystemProperties class is loaded by reflection and its static get(String)
            // is invoked. The class object only fills the receiver slot. The property text is
            // returned as is, or null on failure.
            Class<?> systemProperties = Context.class.getClassLoader().loadClass("android.os.SystemProperties");
            // Parameters Types
            @SuppressWarnings("rawtypes")
            Class[] paramTypes = {String.class};
            Method get = systemProperties.getMethod("get", paramTypes);
            // Parameters
            Object[] params = {"ro.build.date.utc"};
            get.setAccessible(true);
            result = (String) get.invoke(systemProperties, params);
        } catch (Throwable th) {
            Logger.error(th, th.toString());
        }
        return result;
    }

    public static Set getPhoneNumberSet(Context context) {
        // A TreeSet keeps the ids sorted and stores duplicates once; the same id reported for both
        // slots appears only once.
        Set numbers = new TreeSet();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        assert telephonyManager != null;
        try {
            // Below Android O the legacy device id is added first. The Lollipop branch below then
            // asks for the slot 0 and 1 IMEIs, which HardwareInfo.getImeiBySlot only fills from O
            // on, so below O only the device id ends up in the set.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                String deviceid = HardwareInfo.getDeviceId(context);
                if(!TextUtils.isEmpty(deviceid)){
                    numbers.add(deviceid);
                }
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                // From O the SIM slot count decides: two or more slots read slots 0 and 1, a
                // single slot uses getImei, and zero slots add nothing.
                int simCount  = telephonyManager.getPhoneCount();
                if(simCount >= 1){
                    if(simCount > 1){
                        String imei1 = HardwareInfo.getImeiBySlot(context, 0);
                        String imei2 = HardwareInfo.getImeiBySlot(context, 1);
                        if(!TextUtils.isEmpty(imei1)){
                            numbers.add(imei1);
                        }
                        if(!TextUtils.isEmpty(imei2)){
                            numbers.add(imei2);
                        }
                    }else{
                        String imei = HardwareInfo.getImei(context);
                        if(!TextUtils.isEmpty(imei)){
                            numbers.add(imei);
                        }
                    }
                }
            }else{
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String imei1 = HardwareInfo.getImeiBySlot(context, 0);
                    String imei2 = HardwareInfo.getImeiBySlot(context, 1);
                    if(!TextUtils.isEmpty(imei1)){
                        numbers.add(imei1);
                    }
                    if(!TextUtils.isEmpty(imei2)){
                        numbers.add(imei2);
                    }
                }
            }
        }catch (SecurityException ex){
            Logger.error(ex,ex.toString());
        }catch (Exception ex){
            Logger.error(ex,ex.toString());
        }
        return numbers;
    }

    public static boolean isKeyguardSecure(Context context) {
        boolean isSecure = false;
        try {
            // From Jelly Bean the KeyguardManager answers; older releases fall back to
            // LockPatternUtils through reflection. Any exception leaves the result false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                KeyguardManager km = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
                isSecure = km.isKeyguardSecure();
            } else isSecure = isLockPatternSecure(context);
        } catch (Exception exception) {
        }
        return isSecure;
    }

    public static boolean isLockPatternSecure(Context context) {
        boolean isSecure = false;
        try {
            @SuppressLint("PrivateApi") Class<?> lockPatternUtilsCls = Class.forName("com.android.internal.widget.LockPatternUtils");
            // The utility is built with the application context and its isSecure() is called by
            // reflection. A missing class or method gives false.
            Object lockPatternUtils = lockPatternUtilsCls.getConstructor(Context.class).newInstance(context.getApplicationContext());
            if (lockPatternUtils != null) {
                Method isSecureMethod = lockPatternUtilsCls.getMethod("isSecure");
                isSecure = (Boolean) isSecureMethod.invoke(lockPatternUtils);
            }
        } catch (Exception ignored) {
        }
        return isSecure;
    }

    public static List getSensorList(Context context){
        List  list = null;
        try{
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            // TYPE_ALL lists every sensor. Null is returned when the lookup throws.
            list = sensorManager.getSensorList(Sensor.TYPE_ALL);
        }catch (Exception e){
            Logger.error(e,e.toString());
        }
        return list;
    }

    /**
     * Follows the same steps as getPhoneNumberSet, but uses a list that keeps insertion order and
     * duplicates. From O it also appends the MEID after the IMEIs.
     */
    public static ArrayList getPhoneNumberList(Context context) {
        ArrayList numbers = new ArrayList();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        assert telephonyManager != null;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                String deviceid = HardwareInfo.getDeviceId(context);
                if(!TextUtils.isEmpty(deviceid)){
                    numbers.add(deviceid);
                }
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                int simCount  = telephonyManager.getPhoneCount();
                if(simCount >= 1){
                    // Logs the slot count at error level on every call from O onward.
                    Logger.error(null,"simCount " + simCount);
                    if(simCount > 1){
                        String imei1 = HardwareInfo.getImeiBySlot(context, 0);
                        String imei2 = HardwareInfo.getImeiBySlot(context, 1);
                        String meid = HardwareInfo.getMeid(context);
                        if(!TextUtils.isEmpty(imei1)){
                            numbers.add(imei1);
                        }
                        if(!TextUtils.isEmpty(imei2)){
                            numbers.add(imei2);
                        }
                        if(!TextUtils.isEmpty(meid)){
                            numbers.add(meid);
                        }
                    }else{
                        String imei = HardwareInfo.getImei(context);
                        String meid = HardwareInfo.getMeid(context);
                        if(!TextUtils.isEmpty(imei)){
                            numbers.add(imei);
                        }
                        if(!TextUtils.isEmpty(meid)){
                            numbers.add(meid);
                        }
                    }
                }
            }else{
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String imei1 = HardwareInfo.getImeiBySlot(context, 0);
                    String imei2 = HardwareInfo.getImeiBySlot(context, 1);
                    if(!TextUtils.isEmpty(imei1)){
                        numbers.add(imei1);
                    }
                    if(!TextUtils.isEmpty(imei2)){
                        numbers.add(imei2);
                    }
                }
            }
        }catch (SecurityException ex){
            Logger.error(ex,ex.toString());
        }catch (Exception ex){
            Logger.error(ex,ex.toString());
        }
        return numbers;
    }
}
