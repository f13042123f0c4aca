package com.qihoo.antispam.security;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DeviceUtils {
	private static PackageManager packageManager = null;
	protected  static ExecutorService executor = new ThreadPoolExecutor(0,1,0L, TimeUnit.MILLISECONDS,new LinkedBlockingQueue());

	protected static String getAndroidId(Context context){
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
              int value = digest[i] & 255;
			  if (value < 16)  hexString.append("0");
			  hexString.append(Integer.toHexString(value));
			}
			md5 =  hexString.toString();
		} catch (Throwable t) {
			t.printStackTrace();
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
				cid = md5(getDeviceIdOrEmpty(context) + getAndroidId(context) + getSerialNumber(context));
			}
		}catch(Throwable t){}
		return cid;
	}
	
	public static boolean hasPermission(Context context, String permission) {
		try {
			if (null == packageManager) {
				packageManager = context.getPackageManager();
			}
			return packageManager.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
		} catch (Throwable t) {
		}
		return false;
	}
	
}
