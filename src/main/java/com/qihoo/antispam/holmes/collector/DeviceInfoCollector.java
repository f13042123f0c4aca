/*
 * Gathers device, battery, audio, sensor, identifier and environment readings into one JSON object
 * through buildDeviceInfo, which calls the other static methods in turn and also sets
 * appConfigInfo.m1Obtained as a side effect. Two helpers hand work to another thread and wait on a
 * Semaphore for it: the gravity reading waits up to one second for a sensor callback, and the hook
 * count waits up to 100 ms for a runnable on the main looper. Three file checks keep encrypted
 * copies of the IMEI, brand_model and a random UUID under a directory and report whether the
 * stored copy matches the device. Each reading catches its own errors, so one failure drops only
 * its own values.
 */
package com.qihoo.antispam.holmes.collector;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.qihoo.antispam.holmes.config.AppConfigInfo;
import com.qihoo.antispam.holmes.upload.JsonParams;
import com.qihoo.antispam.security.CipherUtils;
import com.qihoo.antispam.security.DeviceUtils;
import com.qihoo.antispam.security.FileUtils;
import com.qihoo.antispam.security.HardwareInfo;
import com.qihoo.antispam.security.Logger;
import com.qihoo.antispam.security.Md5Utils;
import com.qihoo.antispam.security.NetworkUtils;
import com.qihoo.antispam.security.PermissionUtils;
import com.qihoo.sdk.qhdeviceid.QHDevice;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state; every member is static and works only on its arguments and the
 * constants below.
 */
public class DeviceInfoCollector {

    /**
     * Each name is appended, after one more separator, to the directory passed to the file checks;
     * renaming one leaves the old file behind, so the next check sees an empty read and reports 0
     * or a fresh UUID.
     */
    public static final String IMEI_FILE_NAME = "" + File.separator + "";
    public static final String SECONDARY_FILE_NAME = "" + File.separator + "";
    public static final String MODEL_FILE_NAME = "" + File.separator + "";
    public static final String UUID_FILE_NAME = "" + File.separator + "";

    /**
     * Uppercase hex digits indexed by a nibble value from 0 to 15; for example 0xB is index 11,
     * giving 'B'.
     */
    public static final char[] HEX_DIGITS = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };


    /**
     * Reads one gravity sensor sample into the given object, waiting at most one second.
     * @param alllocationInfo
     */
    public static void putGravityValues(Context context, final JSONObject alllocationInfo) {
        try {
            // Starts with no permits, so tryAcquire below blocks until the listener releases one
            // or the second runs out.
            final Semaphore s = new Semaphore(0);
            final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

            final SensorEventListener sensorEventLsn = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    try {
                        // Unregistering on the first event means only one sample is taken and
                        // later callbacks stop writing into the object.
                        sensorManager.unregisterListener(this);

                        float x = event.values[0];
                        float y = event.values[1];
                        float z = event.values[2];

                        // The values are put before release, so once the waiting thread gets the
                        // permit they are already in the object.
                        alllocationInfo.put("", x); //x
                        alllocationInfo.put("", y); //y
                        alllocationInfo.put("", z); //z

                        s.release();
                    } catch (Throwable t) {
                        Logger.error(t, t.toString());
                    }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }

            };

            // SENSOR_DELAY_FASTEST asks for the quickest delivery, so a sample can arrive within
            // the one-second wait.
            sensorManager.registerListener(sensorEventLsn, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_FASTEST);

            // The boolean result is ignored: on timeout the method returns without the three
            // values.
            s.tryAcquire(1, TimeUnit.SECONDS);

            // Covers the timeout case, where the listener never ran and is still registered.
            sensorManager.unregisterListener(sensorEventLsn);
        } catch (Throwable t) {
            Logger.error(t, t.toString());
        }
    }

    /**
     * Reads the ro.debuggable system property.
     * @return
     */
    public static String getRoDebuggable() {
        // getSystemProperty catches its own exceptions and returns null, so a failed lookup gives
        // null here; the "0" default stays only when a Throwable escapes that call.
        String roDebuggable = "0"; //release

        try {
            roDebuggable = getSystemProperty("ro.debuggable");
        } catch (Throwable t) {
            Logger.error(t, t.toString());
        }

        return roDebuggable;
	}

   

    /**
     * Reads a system property through reflection on android.os.SystemProperties.
     */
    public static String getSystemProperty(String propertyKey) {
        String propertyValue = null;

        try {
            // android.os.SystemProperties is not public API, so it is reached through the class
            // loader and reflection instead of a direct call.
            Class spClz = Context.class.getClassLoader().loadClass("android.os.SystemProperties");
            Method method = spClz.getMethod("get", String.class);
            method.setAccessible(true);
            // get is static, so the receiver given to invoke is ignored; any lookup or invocation
            // failure is logged and leaves the result null.
            propertyValue = (String) method.invoke(spClz, propertyKey);
        } catch (Exception e) {
            Logger.error(e, e.toString());
        }

        return propertyValue;
    }

    /**
     * Looks for hook traces in a stack trace taken on the main thread.
     * @return 0 if no trace was found, otherwise one digit 1 per match
     */
    public static int countHookTraces() {
        // Written by the runnable on the main thread and read here after the wait, with the
        // Semaphore as the handoff between the two threads.
        final StringBuilder sb = new StringBuilder();

        try {
            final Semaphore s = new Semaphore(0);
            Handler handler = new Handler(Looper.getMainLooper());
            // Posting to the main looper inspects the main thread's stack, not the caller's; when
            // the caller is the main thread itself, the runnable runs only after this method
            // returns, so the wait ends at its timeout with nothing found.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Throwing and catching a local exception is how the frames of the current
                        // call chain are obtained.
                        throw new Exception("test"); // capture the current stack trace
                    } catch (Exception e) {
                        StackTraceElement[] stackTrace = e.getStackTrace();

                        // Each frame is compared with one class name and two method names; each
                        // hit appends one character.
                        for (StackTraceElement ste : stackTrace) {
                            String targetClassName1 = new String(Base64.decode("", Base64.NO_WRAP));
                            String targetMethodName1 = new String(Base64.decode("", Base64.NO_WRAP));
                            String targetMethodName2 = new String(Base64.decode("", Base64.NO_WRAP));

                            if (ste.getClassName().equals(targetClassName1) && ste.getMethodName().equals(targetMethodName1)) {
                                sb.append("1"); //Hook
                            }

                            if (ste.getClassName().equals(targetClassName1) && ste.getMethodName().equals(targetMethodName2)) {
                                sb.append("1"); //Hook
                            }
                        }

                        // Released only after the whole trace has been scanned, so a caller that
                        // gets the permit sees the full count.
                        s.release();
                    }
                }
            });

            // Waits at most 100 ms; on timeout the builder may still be empty and is set to 0
            // below.
            s.tryAcquire(100, TimeUnit.MILLISECONDS);

            if (sb.length() == 0) {
                sb.append("0");
            }
        } catch (Throwable t) {
            Logger.error(t, t.toString());
        }

        // The characters are parsed as a number: two matches give "11", returned as 11.
        return Integer.valueOf(sb.toString());


    }

    /**
    * 音量
    * 获取系统音量，通过AudioManager类来获取
    * @param context
    * @param issueInfo
     */
    public static JSONObject putVolumeInfo(Context context, final JsonParams issueInfo) {
        try {
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int maxVolume, nowVolume;
            // Reads maximum then current level for five streams in a fixed order (voice call,
            // system, ring, music, alarm), ten values in all, written in that order.
            maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            nowVolume = audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            issueInfo.put("", maxVolume);
            issueInfo.put("", nowVolume);
            maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
            nowVolume = audio.getStreamVolume(AudioManager.STREAM_SYSTEM);
            issueInfo.put("", maxVolume);
            issueInfo.put("", nowVolume);
            maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_RING);
            nowVolume = audio.getStreamVolume(AudioManager.STREAM_RING);
            issueInfo.put("", maxVolume);
            issueInfo.put("", nowVolume);
            maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            nowVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            issueInfo.put("", maxVolume);
            issueInfo.put("", nowVolume);
            maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            nowVolume = audio.getStreamVolume(AudioManager.STREAM_ALARM);
            issueInfo.put("", maxVolume);
            issueInfo.put("", nowVolume);

            // Returns the same object it was given; if a call throws, the pairs already put stay
            // in it.
            return issueInfo;
        } catch (Exception e) {
            Logger.error(e, e.toString());
        }
        return issueInfo;
    }

    /**
     * 检测IMEI是否和上次保存的一样
     * 
     * @param context
     * @param dirPath
     */
    private static int checkImeiFile(Context context, String dirPath, boolean needPermissionCheck) {
        // -2 stays when READ_PHONE_STATE is missing, the device ID is empty, or an exception is
        // thrown; none of these cases writes the file.
        int imeiFileCheckRes = -2; //0:No, 1:Yes, 2:ExistButFalse, -1:NoPermission
        try {
            if (PermissionUtils.hasSelfPermission(context, "android.permission.READ_PHONE_STATE")) {
                String currentImei = HardwareInfo.getDeviceId(context);
                if (!TextUtils.isEmpty(currentImei)) {
                    // buildDeviceInfo passes false with a directory under the app's own files dir,
                    // which skips the storage permission check.
                    if (needPermissionCheck && !PermissionUtils.hasSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                        imeiFileCheckRes = -1;
                    } else {
                        String imeiFilePath = dirPath + File.separator + IMEI_FILE_NAME;
                        String saveImei = FileUtils.readTextFile(imeiFilePath);
                        // A null or empty read counts as a first run: the current IMEI is
                        // encrypted and written, and 0 is returned.
                        if (TextUtils.isEmpty(saveImei)) {
                            FileUtils.writeBytesSafely(imeiFilePath, CipherUtils.encrypt(currentImei, ""));
                            imeiFileCheckRes = 0;
                        } else {
                            // The stored text is decrypted with the same key argument used to
                            // write it; 2 means the device now reports a different IMEI from the
                            // saved one.
                            saveImei = CipherUtils.decrypt(saveImei, "");
                            if (saveImei.equals(currentImei)) {
                                imeiFileCheckRes = 1;
                            } else {
                                imeiFileCheckRes = 2;
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            Logger.error(t, t.toString());
        }
        return imeiFileCheckRes;
    }

    public static int checkModelFile(Context context, String dirPath, boolean needPermissionCheck) {
        int idManagerFileOrPermissionCheckRes = -2; //0:No, 1:Yes, 2:ExistButFalse, -1:NoPermission
        try {
            if (needPermissionCheck && !PermissionUtils.hasSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                idManagerFileOrPermissionCheckRes = -1;
            } else {
                String modelFilePath = dirPath + File.separator + MODEL_FILE_NAME;
                String model = FileUtils.readTextFile(modelFilePath);
                // Brand and model joined by an underscore, so brand foo and model X1 give foo_X1;
                // a change in either makes later checks return 2.
                String deviceModel = Build.BRAND + "_" + Build.MODEL;
                if (TextUtils.isEmpty(model)) {
                    FileUtils.writeBytesSafely(modelFilePath, CipherUtils.encrypt(deviceModel, ""));
                    idManagerFileOrPermissionCheckRes = 0;
                } else {
                    model = CipherUtils.decrypt(model, "");
                    if (model.equals(deviceModel)) {
                        idManagerFileOrPermissionCheckRes = 1;
                    } else {
                        idManagerFileOrPermissionCheckRes = 2;
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(e, e.toString());
        }

        return idManagerFileOrPermissionCheckRes;
    }

    /**
     * Reads the stored UUID, or creates and stores a new one.
     * @param context
     * @param dirPath
     * @return
     */
    public static Object getOrCreateUuid(Context context, String dirPath, boolean needPermissionCheck) {

        // Gives Integer -1 on missing permission or any exception, otherwise a String, so callers
        // must accept either type.
        Object result = -1;
        try {
            if (needPermissionCheck && !PermissionUtils.hasSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                result = -1; //noPermission
            } else {
                String uuidFilePath = dirPath + File.separator + UUID_FILE_NAME;
                String uuid = FileUtils.readTextFile(uuidFilePath);
                if (TextUtils.isEmpty(uuid)) {
                    // The new UUID is stored encrypted so later calls return the same value; if
                    // the write throws, the catch replaces the result with -1.
                    uuid = UUID.randomUUID().toString();
                    result = uuid;
                    FileUtils.writeBytesSafely(uuidFilePath, CipherUtils.encrypt(uuid, ""));
                } else {
                    // The decrypted text is returned as is, without checking that it has the UUID
                    // form.
                    result = CipherUtils.decrypt(uuid, "");
                }
            }
        } catch (Exception e) {
            Logger.error(e, e.toString());
            result = -1;
        }
        return result;
    }

    /**
     * Each group of readings has its own try, so one failure skips only that group, and the outer
     * catch still returns whatever was put before it. Blocks for up to about 1.1 seconds in the
     * hook and gravity waits.
     */
    public static JSONObject buildDeviceInfo(Context context, AppConfigInfo appConfigInfo) {
        final JsonParams deviceInfo = new JsonParams();

        try {
            String simOperator = "";
            int simState = 0;
            try {
                TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // getSystemService may return null, so SIM state and operator keep 0 and the empty
                // string then.
                if (telManager != null) {
                    simState = telManager.getSimState();
                    simOperator = telManager.getSimOperator();
                }
            } catch (SecurityException e) {
                Logger.error(e, e.toString());
            } catch (Exception t) {
                Logger.error(t, t.toString());
            }

            String serialNumber = "";
            try {
                serialNumber = HardwareInfo.getSerialNumber(context);
            } catch (Exception t) {
                Logger.error(t, t.toString());
            }
            int networkType = NetworkUtils.getNetworkType(context);
            // Wall-clock boot time: now minus time since boot; for example 1,000,000 ms now and
            // 400,000 ms elapsed give 600,000.
            long bootupTime = System.currentTimeMillis() - android.os.SystemClock.elapsedRealtime();

            String fingerprint = Build.FINGERPRINT;

            int screenBrightness = HardwareInfo.getScreenBrightness(context);
            int batteryLevel = -1;
            int batteryScale = -1;
            int batteryStatus = 0;
            try {
                // A null receiver returns the sticky battery intent without registering; if that
                // intent is null, getIntExtra throws and the catch keeps level and scale at -1 and
                // status 0.
                Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // A full battery counts as charging; then USB gives 1, AC gives 2, and any other
                // plug type gives 0.
                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
                if (isCharging) {
                    int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                    boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
                    boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
                    if (usbCharge) {
                        batteryStatus = 1; // 1 usb charge
                    } else if (acCharge) {
                        batteryStatus = 2; // 2 ac charge
                    } else {
                        batteryStatus = 0; // no charge
                    }
                } else {
                    batteryStatus = 0; // no charge
                }

                batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            } catch (Throwable t) {
                Logger.error(t, t.toString());
            }

            deviceInfo.put("", simState);
            if (!TextUtils.isEmpty(simOperator)) {
                deviceInfo.put("", simOperator);
            }
            deviceInfo.put("", networkType);
            deviceInfo.put("", bootupTime);
            if (!TextUtils.isEmpty(fingerprint)) {
                deviceInfo.put("", fingerprint);
            }
            deviceInfo.put("", screenBrightness);
            // Level and scale as text, for example 85 and 100 give 85/100, or -1/-1 when the
            // intent could not be read.
            deviceInfo.put("", batteryLevel + "/" + batteryScale);
            deviceInfo.put("", batteryStatus);

            JSONObject hookInfo = new JSONObject();
            // The hook count is nested in its own object rather than put directly.
            hookInfo.put("", countHookTraces());
            deviceInfo.put("", hookInfo);

            
            {
                // The list is read up to three times: here, again if empty, and once more if m1 is
                // non-empty while the list is still empty.
                ArrayList<String> imeiList = DeviceUtils.getPhoneNumberList(context);
                String currentAndroidId = HardwareInfo.getAndroidId(context);
                String m1 = "";
                if (imeiList.isEmpty()) {
                    imeiList = DeviceUtils.getPhoneNumberList(context);
                }
                m1 = QHDevice.getDeviceId(context, 20);
                if (!TextUtils.isEmpty(m1) && imeiList.isEmpty()) {
                    Log.d("holmes", "getIMEIAndMEID_m1 = 2");
                    imeiList = DeviceUtils.getPhoneNumberList(context);
                }
                // m1Obtained is true only when both the list and m1 are non-empty.
                if (imeiList.isEmpty() || TextUtils.isEmpty(m1)) {
                    appConfigInfo.m1Obtained = false;
                } else {
                    appConfigInfo.m1Obtained = true;
                }
                JSONArray imeiHashes = new JSONArray();
                if (!imeiList.isEmpty()) {
                    try {
                        for (String i : imeiList) {
                            // Entries equal to 0 or to 14 or 15 zeros are skipped; every other
                            // entry goes in as its MD5, and m1 is appended unhashed after them.
                            if (!i.equals("0") && !i.equals("00000000000000") && !i.equals("000000000000000")) {
                                imeiHashes.put(Md5Utils.md5(i));
                                Logger.debug(null, "", i);
                            }
                        }
                        if (!TextUtils.isEmpty(currentAndroidId)) {
                            deviceInfo.put("", Md5Utils.md5(currentAndroidId)); //md5.ANDROID_ID
                        } else {
                            deviceInfo.put("", "");
                        }
                        if (TextUtils.isEmpty(m1)) {
                            Logger.debug(null, "", "");
                        } else {
                            Logger.debug(null, "", m1);
                            imeiHashes.put(m1);
                        }
                        deviceInfo.put("", imeiHashes);
                    } catch (Throwable t) {
                        Logger.error(t, t.toString());
                    }
                } else {
                    // With an empty list the array holds at most m1, but the Android ID hash and
                    // the array are still written, so both keys are present in either branch.
                    Logger.debug(null, "", "");
                    if (!TextUtils.isEmpty(currentAndroidId)) {
                        deviceInfo.put("", Md5Utils.md5(currentAndroidId));
                    } else {
                        deviceInfo.put("", "");
                    }
                    if (TextUtils.isEmpty(m1)) {
                        Logger.debug(null, "", "");
                    } else {
                        Logger.debug(null, "", m1);
                        imeiHashes.put(m1);
                    }
                    deviceInfo.put("", imeiHashes);
                }
                try {
                    // Each listed identifier is joined with Android ID and serial before hashing:
                    // entry a, Android ID b and serial c give MD5 of abc; with no entries, one MD5
                    // of Android ID plus serial is stored instead. A non-empty m2 is appended
                    // unhashed last.
                    String m2 = QHDevice.getDeviceId(context, QHDevice.DataType.M2);
                    ArrayList<String> imeiListM2 = DeviceUtils.getPhoneNumberList(context);
                    JSONArray imeiJsonArray = null;
                    if (imeiListM2 != null && !imeiListM2.isEmpty()) {
                        imeiJsonArray = new JSONArray(imeiListM2);
                    }
                    if (imeiJsonArray == null) {
                        Logger.error(null, "abJsonArray m2: null");
                    }

                    String androidId = HardwareInfo.getAndroidId(context);
                    String serial = HardwareInfo.getSerialNumber(context);

                    JSONArray m2Hashes = new JSONArray();
                    if(imeiJsonArray != null && imeiJsonArray.length() > 0)

                    {

                        for (int i = 0; i < imeiJsonArray.length(); i++) {

                            m2Hashes.put(Md5Utils.md5(imeiJsonArray.getString(i) + androidId + serial));
                        }


                    } else {
                        m2Hashes.put(Md5Utils.md5(androidId + serial));
                    }
                    if (TextUtils.isEmpty(m2)) {
                        Log.e("holmes", "");
                    } else {
                        Logger.debug(null, "", m2);
                        m2Hashes.put(m2);
                    }
                    deviceInfo.put("", m2Hashes);
                } catch (Throwable t) {
                    Logger.error(t, t.toString());
                }
            }

            deviceInfo.put("", Build.MODEL);
            deviceInfo.put("", Build.BOARD);
            deviceInfo.put("", Build.BRAND);
            deviceInfo.put("", Build.MANUFACTURER);
            deviceInfo.put("", Locale.getDefault().getLanguage()); //locale
            deviceInfo.put("", Locale.getDefault().getCountry()); //country
            deviceInfo.put("", Build.VERSION.SDK_INT); //sdk_int
            deviceInfo.put("", getRoDebuggable()); //ro_debuggable

            // screen resolution
            try {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics metric = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(metric);
                int width = metric.widthPixels;
                int height = metric.heightPixels;
                // Width and height are joined with no separator, so 1080 by 2340 gives 10802340.
                deviceInfo.put("", width + "" + height);
            } catch (Throwable t) {
                Logger.error(t, t.toString());
            }

            try {
                String androidId = HardwareInfo.getAndroidId(context);
                if (!TextUtils.isEmpty(androidId)) {
                    deviceInfo.put("", Md5Utils.md5(androidId));
                }
            } catch (Throwable t) {
                Logger.error(t, null);
            }

            if (!TextUtils.isEmpty(serialNumber)) {
                deviceInfo.put("", Md5Utils.md5(serialNumber));
            }
            deviceInfo.put("", 1);
            // A second ID, type 21, fetched here and combined with the timestamp below.
            String m1 = QHDevice.getDeviceId(context, 21);
            Logger.error(null, "" + m1);
            // Blocks for up to one second waiting for a gravity sample.
            putGravityValues(context, deviceInfo);
            long timeNow = System.currentTimeMillis();
            // The same timeNow is hashed with m1 and stored raw under cc, so the stored time is
            // the one the hash was made from.
            deviceInfo.put("", Md5Utils.md5(m1 + timeNow));
            deviceInfo.put("cc", timeNow); //timeNow
            deviceInfo.put("", DeviceUtils.getRingerMode(context)); //ringermode
            putVolumeInfo(context, deviceInfo);
            deviceInfo.put("dd", DeviceUtils.getBuildDateUtc());
            deviceInfo.put("", (DeviceUtils.isKeyguardSecure(context) ? 1 : 0));
            // All three file checks share this directory and skip the storage permission check.
            String localFilePath = context.getFilesDir().getPath() + File.separator + "sdk";
            deviceInfo.put("", checkImeiFile(context, localFilePath, false));
            deviceInfo.put("", checkModelFile(context, localFilePath, false));
            deviceInfo.put("", getOrCreateUuid(context, localFilePath, false));

            try {
                Set<String> phoneNumber = DeviceUtils.getPhoneNumberSet(context);
                // The set is hashed by md5OfSubstrings with bounds 0 and 8; the array is written
                // only when the result is non-null and non-empty.
                Set<String> hashes = Md5Utils.md5OfSubstrings(phoneNumber, 0, 8);
                if (hashes != null && !hashes.isEmpty()) {
                    JSONArray hashArray = new JSONArray(hashes);
                    deviceInfo.put("", hashArray);
                }
            } catch (Throwable t) {
                Logger.error(t, null);
            }

            // sensor list
            List<Sensor> sensors = DeviceUtils.getSensorList(context);
            if (sensors != null) {
                JSONArray sensorList = new JSONArray();
                for (Sensor s : sensors) {
                    // Each sensor becomes its type and vendor joined by a comma, so type 1 gives 1
                    // followed by a comma and its vendor name.
                    sensorList.put(s.getType() + "," + s.getVendor()); //type, vendor
                }
                deviceInfo.put("", sensorList);
            }
        } catch (Throwable t) {
            Logger.error(t, null);
        }

        Logger.debug(null, "", "createAntiheroJsonObject out");

        // The object is returned on every path, possibly partial after a failure.
        return deviceInfo;
    }
}
