/*
 * Returns one device identifier chosen by a numeric type code. The lookups go to DeviceUtils and
 * HardwareInfo. An unknown code or any thrown error gives an empty string.
 */
package com.qihoo.antispam.security;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("NewApi")
public class DeviceIdProvider {
	
	private static final String reservedKeyA = null;
	static final String reservedKeyB = null;
	private static final String reservedKeyC = null;
	private static final String reservedKeyD = null;
	private static final String reservedKeyE = null;
	private static final String reservedKeyF = null;
	
	static boolean debugEnabled = false;
	static String cachedValue = null;
	protected static int logLevel = 0;
	private static final Map switches = new HashMap();
	
	public static boolean isEnabled(String permission){
		Boolean result = (Boolean)switches.get(permission);
		// A missing entry counts as enabled, so only an explicit false turns a check off.
		return result == null ? true : (boolean)result;
	}

	public static String getDeviceIdByType(Context context , int type) {
		Context appContext = context.getApplicationContext();
		try {
			switch(type){
				case 5: return DeviceUtils.getAndroidId(appContext);
				// Type 20 is the MD5 of the telephony device id when there is one, otherwise the
				// MD5 of the Android ID. When both are empty it returns an empty string.
				case 20: 
					String did = "";
					if (TextUtils.isEmpty(did)) {
						did = DeviceUtils.getDeviceIdOrEmpty(appContext); 
						if (!TextUtils.isEmpty(did)) 
							did = DeviceUtils.md5(did);
						else {
							if (!TextUtils.isEmpty(did)) return did;
							String androidId = HardwareInfo.getAndroidId(appContext);
							Logger.debug(null, "getDeviceId m1_androidId: %s", androidId);
							if (TextUtils.isEmpty(androidId)) return "";
							did = DeviceUtils.md5(androidId);
						}
					}
					return did;

				case 21: 
					// Type 21 is the MD5 of the device id, the Android ID and the serial joined
					// together.
					String uuid = DeviceUtils.getCompositeId(appContext);
					return uuid;
				case 8: return DeviceUtils.getWifiMacAddress(appContext);
				case 6:
					String serialNumber = DeviceUtils.getSerialNumber(appContext);
					return serialNumber;
				case 7: 
					// Type 7 returns the raw device id, not hashed, or an empty string.
					return DeviceUtils.getDeviceIdOrEmpty(appContext);
			}
		} catch (Throwable t) {
			// Any throwable from a lookup is logged only in debug mode and falls through to the
			// empty result.
			DeviceUtils.logDebug("DeviceM12", "", t);
		}
		return "";
		
	}
}
