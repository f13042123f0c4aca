/*
 * Produces five kinds of device identifier. Each is hashed or merged and kept in a DeviceIdStore
 * built from a settings source, a shared-preferences source and an sdcard source. For each type,
 * getDeviceId asks the store first and computes a fresh value from system sources only when the
 * store has nothing, or, for IMEI, when forced. The value is written back only when the store
 * reports a query is due, and the time is recorded in the "QH_DeviceSDK" preferences under
 * "LastTime_" plus the type name. The hardware readers either swallow errors or rethrow them
 * unchanged, and getDeviceId turns any Throwable into an empty string.
 */
package com.qihoo.qpush.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.qpush.device.DeviceIdStore.SdcardSource;
import com.qihoo.qpush.device.DeviceIdStore.SettingsSource;
import com.qihoo.qpush.device.DeviceIdStore.SharedPrefSource;

import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 设备ID生成器
 */
public class DeviceIdentifier {
	/**
	 * One store per IdType, created on the first request for that type and reused for the rest of
	 * the process.
	 */
	private static DeviceIdStore imeiStore, androidIdStore, macStore, serialStore, m2Store;

	/**
	 * 获取设备ID
	 */
	public static String getDeviceId(Context ctx, IdType type) {
		// Passes force as false, so a stored IMEI is preferred over a fresh read.
		return getDeviceId(ctx, type, false);
	}

	/**
	 * 获取设备ID
	 */
	public static String getDeviceId(Context ctx, IdType type, boolean force) {
		// Every branch reads the store, computes and hashes a value when the store is empty, then
		// writes back only if isQueryDue allows it. Any Throwable, including the
		// NullPointerException a null type causes in the switch, lands in the empty catch and
		// yields "".
		try {
			String deviceID = "";

			switch (type) {
			case IMEI: // IMEI
				if (imeiStore == null) {
					imeiStore = new DeviceIdStore();
					imeiStore.addSource(new SettingsSource(ctx, false, "360DC_DeviceId_IMEI"));
					imeiStore.addSource(new SharedPrefSource(ctx, false, "IMEI"));
					imeiStore.addSource(new SdcardSource(false, ".deviceId", "IMEI"));
					imeiStore.sortSources();
				}
				// With force, the stored value is ignored and getImei's value goes through the md5
				// step below.
				if (!force) {
					deviceID = imeiStore.getId();
				}

				if (TextUtils.isEmpty(deviceID) || force) { // 第一次获取
					deviceID = getImei(ctx);
					if(!TextUtils.isEmpty(deviceID)){
						deviceID = md5(deviceID);
					}else{
						// Time since boot is in milliseconds, so the limit is 600000 ms. An empty
						// IMEI within the first ten minutes is returned without being stored;
						// after that, an empty value goes on to the write-back step.
						long currT = SystemClock.elapsedRealtime();
						if (currT < 10 * 60 * 1000L) { // 《10分钟，系统可能未初始化
							Log.e("QHDevice", "获取失败，系统可能未初始化");
							return ""; // 不要存储
						}
					}
				}

				if (imeiStore.isQueryDue(ctx, type)) {
					imeiStore.setId(deviceID);
					putPref(ctx, "LastTime_" + type.name(), System.currentTimeMillis());
				}
				// Returns what the store holds after this step, not deviceID, so when no write is
				// due the previously stored value wins over a freshly computed one.
				return imeiStore.getId();
			case AndroidID: // AndroidID
				if (androidIdStore == null) {
					androidIdStore = new DeviceIdStore();
					androidIdStore.addSource(new SettingsSource(ctx, true, "360DC_DeviceID"));
					androidIdStore.addSource(new SharedPrefSource(ctx, true, "360DC_DeviceID"));
					androidIdStore.addSource(new SdcardSource(true, ".iddata", null));
					androidIdStore.sortSources();
				}
				// Unlike the other types, the Android ID list is rebuilt on every call by merging
				// the current ID with all previously stored ones.
				deviceID = buildIdentity(ctx, androidIdStore);
				if (androidIdStore.isQueryDue(ctx, type)) {
					androidIdStore.setId(deviceID);
					putPref(ctx, "LastTime_" + type.name(), System.currentTimeMillis());
				}
				return deviceID;
			case SerialNo: // serial_no
				if (serialStore == null) {
					serialStore = new DeviceIdStore();
					serialStore.addSource(new SettingsSource(ctx, false, "360DC_DeviceId_SerialNo"));
					serialStore.addSource(new SharedPrefSource(ctx, false, "SerialNo"));
					serialStore.addSource(new SdcardSource(false, ".deviceId", "SerialNo"));
					serialStore.sortSources();
				}
				// The raw serial is read, and hashed if not empty, only when nothing is stored. An
				// exception from getSerialNumber ends in the outer catch.
				deviceID = serialStore.getId();
				if (TextUtils.isEmpty(deviceID)) {
					// 第一次获取或新生成的信息，需要造ID
					deviceID = getSerialNumber();
					if(!TextUtils.isEmpty(deviceID)){
						deviceID = md5(deviceID);
					}
				}
				if (serialStore.isQueryDue(ctx, type)) {
					serialStore.setId(deviceID);
					putPref(ctx, "LastTime_" + type.name(), System.currentTimeMillis());
				}
				return deviceID;
			case MAC: // MAC地址
				if (macStore == null) {
					macStore = new DeviceIdStore();
					macStore.addSource(new SettingsSource(ctx, false, "360DC_DeviceId_MAC"));
					macStore.addSource(new SharedPrefSource(ctx, false, "MAC"));
					macStore.addSource(new SdcardSource(false, ".deviceId", "MAC"));
					macStore.sortSources();
				}
				// getMacAddress can throw when the address is withheld; that ends in the outer
				// catch and an empty result.
				deviceID = macStore.getId();
				if (TextUtils.isEmpty(deviceID)) {
					// 第一次获取或新生成的信息，需要造ID
					deviceID = getMacAddress(ctx);
					if(!TextUtils.isEmpty(deviceID)){
						deviceID = md5(deviceID);
					}
				}
				if (macStore.isQueryDue(ctx, type)) {
					macStore.setId(deviceID);
					putPref(ctx, "LastTime_" + type.name(), System.currentTimeMillis());
				}
				return deviceID;
			case M2: { // M2
				if (m2Store == null) {
					m2Store = new DeviceIdStore();
					m2Store.addSource(new SettingsSource(ctx, false, "360DC_DeviceId_M2"));
					m2Store.addSource(new SharedPrefSource(ctx, false, "M2"));
					m2Store.addSource(new SdcardSource(false, ".deviceId", "M2"));
					m2Store.sortSources();
				}
				deviceID = m2Store.getId();
				if (TextUtils.isEmpty(deviceID)) {
					// 第一次获取或新生成的信息，需要造ID
					String imei = "", androidId = "", serial = "";
					// Each missing part becomes "", so a hash is always produced. For example, IMEI
					// "111", Android ID "ab" and serial "" hash the text "111ab".
					try {
						imei = getImei(ctx);
					} catch (Exception e) {
					}

					try {
						androidId = getAndroidId(ctx);
						if (androidId == null) {
							androidId = "";
						}
					} catch (Exception e) {
						androidId = "";
					}

					try {
						serial = getSerialNumber();
					} catch (Exception e) {
						serial = "";
					}

					deviceID = md5(imei + androidId + serial);
				}
				if (m2Store.isQueryDue(ctx, type)) {
					m2Store.setId(deviceID);
					putPref(ctx, "LastTime_" + type.name(), System.currentTimeMillis());
				}
				return deviceID;
			}
			}
		} catch (Throwable e) {
		}
		// Reached only when a branch threw, since every case returns.
		return "";
	}

	/**
	 * 构造唯一标识
	 */
	static String buildIdentity(Context cxt, DeviceIdStore store) {
		// Saved values are comma-separated lists; their empty or already listed IDs are skipped,
		// and the current ID is always added first. Sorting makes the result independent of the
		// map's order and of which source saved which ID. For example, current "c3" and saved
		// {"a": "b2,c3", "b": "a1"} give "a1,b2,c3".
		ArrayList<String> ids = new ArrayList<String>();
		String curUuid = getAndroidId(cxt); // 写入当前ANDROIDID
		ids.add(curUuid);

		// 合并已保存的各ID
		Map<String, String> hisIds = store.getAllIds();
		for (String key : hisIds.keySet()) {
			String curIds = hisIds.get(key);
			String[] oldList = curIds.split(",");
			for (String oldId : oldList) {
				if (!TextUtils.isEmpty(oldId) && !ids.contains(oldId)) {
					ids.add(oldId);
				}
			}
		}
		Collections.sort(ids);

		// 写出
		StringBuilder sb = new StringBuilder();
		for (String cid : ids) {
			sb.append(",").append(cid);
		}
		return sb.length() > 0 ? sb.substring(1) : curUuid;
	}

	/**
	 * 获取IMEI
	 */
	private static String getImei(Context context) {
		String imei = "";
		try {
			// Any failure, such as a missing phone permission, gives "" instead of an exception.
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if(tm != null){
                imei = tm.getDeviceId() == null ? "" : tm.getDeviceId();
            }
		} catch (Throwable th) {

		}
		return imei;
	}

	/**
	 * 获取AndroidID
	 */
	static String getAndroidId(Context context) {
		// May return null when neither table has a value. buildIdentity adds it as is, while the
		// M2 branch replaces null with "".
		String id = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (TextUtils.isEmpty(id)) {
			// Settings.System 中为空时改从 Settings.Secure 读取
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return id;
	}

	/**
	 * 获取设备序列号
	 */
	private static String getSerialNumber() {
		String serial = "";
		try {
			// SystemProperties is a hidden platform class reached by reflection. invoke gets the
			// class object as its receiver, which a static method ignores.
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);
			serial = (String) get.invoke(c, "ro.serialno");
		} catch (Throwable e) {
		}

		// Below API 26 the reflected value is returned even if empty. From API 26 an empty value
		// falls through to Build.getSerial, which throws SecurityException without phone-state
		// permission, and that exception propagates to the caller.
		if (!TextUtils.isEmpty(serial) || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return serial;
		}

		return Build.getSerial();
	}

	/**
	 * 获取本机的mac地址
	 */
	private static String getMacAddress(Context context) {
		String mStrWifiMac = "";
		try {
			
			// From API 23 on, three readers run in turn, each only if the previous one produced
			// nothing: the wlan0 interface's hardware address, a shell read of its sysfs file, and
			// the eth0 sysfs file.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Android 6.0 及以上
				try {
					List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
					for (NetworkInterface networkInterface : interfaces) {
						if (networkInterface.getName().equalsIgnoreCase("wlan0")) {
							byte[] address = networkInterface.getHardwareAddress();
							if (address != null) {
								StringBuilder sb = new StringBuilder();
								for (byte b : address) {
									// Each byte becomes two uppercase hex digits and a colon.
									// Bytes 1A 2B 3C 4D 5E 6F give "1A:2B:3C:4D:5E:6F" once the
									// trailing colon is removed.
									sb.append(String.format("%02X:", b));
								}
								if (sb.length() > 0) {
									sb.deleteCharAt(sb.length() - 1); // 最后的":"
								}
								return sb.toString();
							}
						}
					}
				} catch (Exception ex) {
				}

				LineNumberReader reader = null;
				InputStreamReader ir = null;
				String line = "";
				Process process = null;
				try {
					process = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
					ir = new InputStreamReader(process.getInputStream());
					reader = new LineNumberReader(ir);
					// Only the first line of output is considered, and text without a colon is
					// discarded.
					while (line != null) {
						line = reader.readLine();
						if (line != null) {
							mStrWifiMac = line.trim();
							if (!mStrWifiMac.contains(":")) {
								mStrWifiMac = "";
							}
							break;
						}
					}
				} catch (Exception ex) {
				} finally {
					FileUtils.closeQuietly(reader);
					FileUtils.closeQuietly(ir);
					if (process != null) {
						process.destroy();
					}
				}

				if ("".equals(mStrWifiMac)) { // 改从 eth0 读取
					try {
						// 17 characters is the length of six colon-separated hex pairs. A shorter
						// file makes substring throw, which the catch turns into no value.
						String result = readFile("/sys/class/net/eth0/address").toUpperCase().substring(0, 17);
						if (result != null) {
							mStrWifiMac = result;
							if (!mStrWifiMac.contains(":")) {
								mStrWifiMac = "";
							}
						}
					} catch (Exception ex) {
					}
				}
				if (!TextUtils.isEmpty(mStrWifiMac)) {
					return mStrWifiMac;
				}
			}

			// 常规方法处理
			WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (mWifiManager == null) {
				mStrWifiMac = "";
			} else {
				WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
				if (mWifiInfo == null) {
					mStrWifiMac = "";
				} else {
					mStrWifiMac = mWifiInfo.getMacAddress();
					mStrWifiMac = mStrWifiMac == null ? "" : mStrWifiMac;
					// The platform reports 02:00:00:00:00:00 when the real address is withheld.
					// This is turned into an exception, which the outer catch rethrows, so the
					// caller gets no value rather than this placeholder.
					if (mStrWifiMac.equals("02:00:00:00:00:00")) { // 注意这种状况，无权限时返回矫正值
						throw new Exception("权限不足");
					}
				}
			}
		} catch (Throwable mException) {
			// Rethrows the original Throwable, checked or not, without wrapping it.
			throw sneakyThrow(mException);
		}
		return mStrWifiMac;
	}

	/**
	 * 读文件全部内容
	 */
	private static String readFile(String path) {
		// Any error, such as a missing file, reaches the caller as the original exception through
		// sneakyThrow.
		try {
			FileReader r = new FileReader(path);
			String ret = readAll(r);
			r.close();
			return ret;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * The cast to T is unchecked and erased at runtime, so checked exceptions pass through
	 * undeclared and unchanged. The RuntimeException return type lets callers write throw
	 * sneakyThrow(e), which tells the compiler the path ends; the method itself never returns.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * 读全部内容
	 */
	private static String readAll(Reader r) {
		// Reads in 4096-char chunks until read returns -1; a read of 0 chars just loops again.
		try {
			StringBuilder b = new StringBuilder();
			char[] cs = new char[4096];
			int chars = r.read(cs);
			while (chars >= 0) {
				b.append(cs, 0, chars);
				chars = r.read(cs);
			}
			return b.toString();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * MD5算法
	 */
	private static String md5(String text) {
		// Hashes the UTF-8 bytes and renders the 16-byte digest as 32 lowercase hex characters,
		// padding bytes below 16 with a zero, so 0x0a gives "0a". On failure the error is printed
		// and the text "md5error" is returned instead of an exception.
		String returnStr;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(text.getBytes("UTF-8"));
			byte[] hash = digest.digest();
			StringBuilder hex = new StringBuilder(64);
			for (int i = 0; i < hash.length; i++) {
				int k = 0xFF & hash[i];
				if (k < 16) {
					hex.append("0");
				}
				hex.append(Integer.toHexString(k));
			}
			returnStr = hex.toString();
		} catch (Throwable e) {
			e.printStackTrace();
			returnStr = "md5error";
		}
		return returnStr;
	}

	/**
	 * 写配置
	 */
	private static void putPref(Context ctx, String key, Object value) {
		// Commits synchronously to the "QH_DeviceSDK" file. A null value is passed as a null
		// string, which SharedPreferences treats as removing the key. Longs keep their type so
		// readLongPref can read them back, and anything else is stored as its toString text.
		// Errors are only printed.
		try {
			SharedPreferences.Editor e = getPrefs(ctx, "QH_DeviceSDK").edit();
			if (value == null) {
				e.putString(key, null);
			} else if (value instanceof Long) {
				e.putLong(key, ((Long) value).longValue());
			} else {
				e.putString(key, value.toString());
			}
			e.commit();
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	@SuppressLint("InlinedApi")
	private static SharedPreferences getPrefs(Context ctx, String shardId) {
		// Uses the application Context, so the file is the same whichever Context is passed. From
		// API 11 the multi-process flag is added, so the file is reloaded when another process has
		// changed it.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? ctx.getApplicationContext().getSharedPreferences(shardId, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS)
				: ctx.getApplicationContext().getSharedPreferences(shardId, Context.MODE_PRIVATE);
	}

	/**
	 * 读Long配置
	 */
	static long readLongPref(Context ctx, String key, long defValue) {
		// Any failure gives defValue, including a value stored under the key with another type,
		// where getLong throws ClassCastException.
		try {
			SharedPreferences p = getPrefs(ctx, "QH_DeviceSDK");
			return p.getLong(key, defValue);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return defValue;
	}

	/**
	 * 设备ID类型
	 */
	public enum IdType {
		/**
		 * IMEI
		 */
		IMEI,
		/**
		 * AndroidID
		 */
		AndroidID,
		/**
		 * SerialNo
		 */
		SerialNo,
		/**
		 * Mac地址
		 */
		MAC,
		/**
		 * M2
		 */
		M2;
		/**
		 * values() already builds a new array on each call; the clone is a further copy, so
		 * callers may change it freely.
		 */
		public static IdType[] copyValues() {
			return IdType.values().clone();
		}
	}

}
