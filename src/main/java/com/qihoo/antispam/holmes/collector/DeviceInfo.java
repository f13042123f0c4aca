/*
 * Builds one JSON object of device attributes, with the keys to fill chosen by a cloud-supplied
 * configuration. collect calls each helper in a fixed order, and all of them share one result
 * object. Each helper asks loadFieldList for the enabled names of one config entry, then writes
 * only the names it recognizes; any other name is skipped. A JSONException inside a helper ends
 * that helper's loop, so later keys of that helper are lost, but the other helpers still run.
 * registerBatteryReceiver writes nothing itself: it hands its field list and the shared result to
 * a BatteryReceiver registered for battery and power broadcasts.
 */
package com.qihoo.antispam.holmes.collector;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.qihoo.antispam.collector.DeviceCollector;
import com.qihoo.antispam.holmes.battery.BatteryReceiver;
import com.qihoo.antispam.holmes.core.CloudConfigManager;
import com.qihoo.antispam.holmes.qos.OaidFetcher;
import com.qihoo.antispam.security.HardwareInfo;
import com.qihoo.antispam.security.Logger;
import com.qihoo.antispam.security.Md5Utils;
import com.qihoo.antispam.security.NetworkUtils;
import com.qihoo.antispam.security.PackageUtils;
import com.qihoo.antispam.security.SystemProperties;
import com.qihoo.antispam.security.DeviceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {

    /**
     * Returns whatever keys the helpers managed to write, so the result may be empty or partial.
     */
    public static JSONObject collect(Context context) {
        JSONObject result = new JSONObject();
        // A single try wraps every helper. A non-JSON exception escaping one helper skips all
        // helpers after it, so their order decides which keys survive such a failure. Keys written
        // before the throw stay in the result.
        try {
            addTelephonyInfo(context, result);
            registerBatteryReceiver(context, result);
            addBuildInfo(result);
            addCpuFeatures(result);
            addCpuCoreInfo(result);
            addDisplayInfo(context, result);
            addGlobalSettings(context, result);
            addSystemProps(result);
            addSignature(context, result);
            addSystemSettings(context, result);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        Logger.debug(null, "%s", "collectDeviceInfo out");
        return result;
    }

    /**
     * Reads the "filescpu" entry whose "path" is "/proc/cpuinfo". Only the enabled name nq32
     * produces a value, taken from HardwareInfo.getCpuHardware. An empty or missing entry writes
     * nothing.
     */
    private static void addCpuFeatures(JSONObject result) {
        List<String> feature = loadFieldList("filescpu", "path", "/proc/cpuinfo");
        int updates = feature.size();
        try {
            if (updates > 0) {
                for (String attr : feature) {
                    switch (attr) {
                        case "nq32":
                            result.put("nq32", HardwareInfo.getCpuHardware());
                            break;
                        default:
                            break;
                    }

                }
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Uses the same "filescpu" lookup as addCpuFeatures, but matches the path
     * "/sys/devices/system/cpu/". Only nq33 is handled, and its value is the count from
     * HardwareInfo.getCpuCount.
     */
    private static void addCpuCoreInfo(JSONObject result) {
        List<String> feature = loadFieldList("filescpu", "path", "/sys/devices/system/cpu/");
        int updates = feature.size();
        try {
            if (updates > 0) {
                for (String attr : feature) {
                    switch (attr) {
                        case "nq33":
                            result.put("nq33", HardwareInfo.getCpuCount());
                            break;
                        default:
                            break;
                    }

                }
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Matches the "commands" entry whose "command" is "getprop" and reads three system properties.
     * nq39 defaults to false when the property is absent.
     */
    private static void addSystemProps(JSONObject result) {
        List<String> systems = loadFieldList("commands", "command", "getprop");
        int updates = systems.size();
        try {
            if (updates > 0) {
                for (String attr : systems) {
                    switch (attr) {
                        case "nq39":
                            result.put("nq39", SystemProperties.getBoolean("keyguard.no_require_sim", false));
                            break;
                        case "nq40":
                            // Writes true only when the property equals exactly 1. A missing
                            // property falls back to 0 and gives false, and so does any other
                            // number, such as 2.
                            result.put("nq40", SystemProperties.getInt("ro.secure", 0) == 1);
                            break;
                        case "nq41":
                            result.put("nq41", SystemProperties.getInt("ro.adb.secure", 0) == 1);
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Matches the "commands" entry for "settings list global". nq36 compares the ADB setting with
     * 1, and nq37 comes from DeviceUtils.isGpsEnabled.
     */
    private static void addGlobalSettings(Context context, JSONObject result) {
        List<String> systems = loadFieldList("commands", "command", "settings list global");
        int updates = systems.size();

        if (updates > 0) {
            try {
                for (String attr : systems) {
                    switch (attr) {
                        case "nq36":
                            // Settings.Global needs API 17. On older devices nq36 is left out
                            // entirely rather than written as false.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                result.put("nq36", DeviceUtils.getSystemSetting(context, Settings.Global.ADB_ENABLED) == 1);
                            }
                            break;
                        case "nq37":
                            result.put("nq37", DeviceUtils.isGpsEnabled(context));
                            break;
                        default:
                            break;
                    }

                }
            } catch (JSONException e) {
                Log.e("holmes", "collectGlobalSettingsInfo JSONException 异常");
                e.printStackTrace();
            } catch (Exception e) {
                Log.e("holmes", "collectGlobalSettingsInfo 反射异常 = " + e.toString());
                e.printStackTrace();
            }

        }
    }

    /**
     * Matches the "class_field" entry whose "class" is "Settings.System.getString". nq10 and nq24
     * store the raw numbers from DeviceUtils.getSystemSetting. nq23 and nq47 store true only when
     * that number equals 1.
     */
    private static void addSystemSettings(Context context, JSONObject result) {
        List<String> systems = loadFieldList("class_field", "class", "Settings.System.getString");
        int updates = systems.size();
        try {
            if (updates > 0) {
                for (String attr : systems) {
                    switch (attr) {
                        case "nq10":
                            result.put("nq10", DeviceUtils.getSystemSetting(context, Settings.System.SCREEN_OFF_TIMEOUT));
                            break;
                        case "nq23":
                            result.put("nq23", DeviceUtils.getSystemSetting(context, Settings.System.ACCELEROMETER_ROTATION) == 1);
                            break;
                        case "nq24":
                            result.put("nq24", DeviceUtils.getSystemSetting(context, "lock_pattern_autolock"));
                            break;
                        case "nq47":
                            // The Settings.Secure key name goes through the same getSystemSetting
                            // helper as the Settings.System keys above.
                            result.put("nq47", DeviceUtils.getSystemSetting(context, Settings.Secure.ACCESSIBILITY_ENABLED) == 1);
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Copies Build and Build.VERSION strings into keys named by the "Build" entry. Each name
     * enabled in config is written as found, with no transformation.
     */
    private static void addBuildInfo(JSONObject result) {
        List<String> infos = loadFieldList("class_field", "class", "Build");
        int updates = infos.size();
        try {
            if (updates > 0) {
                for (String attr : infos) {
                    switch (attr) {
                        case "nq17":
                            result.put("nq17", Build.ID);
                            break;
                        case "nq18":
                            result.put("nq18", Build.DISPLAY);
                            break;
                        case "nq19":
                            result.put("nq19", Build.PRODUCT);
                            break;
                        case "nq20":
                            result.put("nq20", Build.DEVICE);
                            break;
                        case "nq25":
                            result.put("nq25", Build.TYPE);
                            break;
                        case "nq26":
                            result.put("nq26", Build.TAGS);
                            break;
                        case "nq27":
                            result.put("nq27", Build.HOST);
                            break;
                        case "nq28":
                            result.put("nq28", Build.VERSION.CODENAME);
                            break;
                        case "nq29":
                            result.put("nq29", Build.VERSION.INCREMENTAL);
                            break;
                        case "nq30":
                            // SUPPORTED_ABIS exists from API 21. Below that level nq30 is omitted,
                            // and so is nq31 in the next case.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                result.put("nq30", Build.SUPPORTED_ABIS[0]);
                            }
                            break;
                        case "nq31":
                            // Devices with a single ABI have no second entry
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.SUPPORTED_ABIS.length > 1) {
                                result.put("nq31", Build.SUPPORTED_ABIS[1]);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Stores the md5 of the signatures' joined hex text. If no signatures are returned, the key
     * is left out.
     */
    private static void addSignature(Context context, JSONObject result) {
        List<String> infos = loadFieldList("class_field", "class", "PackageManager");
        int updates = infos.size();
        try {
            if (updates > 0) {
                for (String attr : infos) {
                    switch (attr) {
                        case "nq15":
                            // Only a null array skips the key. An empty array still writes a hash,
                            // computed over empty joined text. Signatures are appended in array
                            // order, so signatures A then B hash the text "AB".
                            Signature[] signs = PackageUtils.getSignatures(context, context.getPackageName());
                            if (signs != null) {
                                StringBuilder joined = new StringBuilder();
                                for (Signature sign : signs) {
                                    joined.append(sign.toCharsString());
                                }
                                result.put("nq15", Md5Utils.md5(joined.toString()));
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Writes nothing to result directly; the receiver gets both the field list and the result
     * object. Each call of collect creates and registers a new receiver on the given context.
     * Nothing is registered when the "BatteryManager" entry has no enabled names.
     */
    private static void registerBatteryReceiver(Context context, JSONObject result) {
        List<String> infos = loadFieldList("class_field", "class", "BatteryManager");
        int updates = infos.size();
        if (updates > 0) {
            BatteryReceiver receiver = new BatteryReceiver(infos, result);
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.BATTERY_CHANGED");
            filter.addAction("android.intent.action.ACTION_POWER_CONNECTED");
            context.registerReceiver(receiver, filter);
        }
    }

    private static void addDisplayInfo(Context context, JSONObject result) {
        List<String> infos = loadFieldList("class_field", "class", "DisplayMetrics");
        int updates = infos.size();
        if (updates > 0) {
            // The metrics come from the context's resources and are read once, then reused for
            // every enabled name.
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            try {
                for (String attr : infos) {
                    switch (attr) {
                        case "nq6":
                            result.put("nq6", metrics.density);
                            break;
                        case "nq7":
                            result.put("nq7", metrics.densityDpi);
                            break;
                        case "nq8":
                            result.put("nq8", metrics.xdpi);
                            break;
                        case "nq9":
                            result.put("nq9", metrics.ydpi);
                            break;
                        case "nq11":
                            result.put("nq11", metrics.scaledDensity);
                            break;
                        default:
                            break;
                    }
                }
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Covers identifiers, SIM and network data, OAID, and data held by DeviceCollector, all under
     * the "TelephonyManager" entry. The attribute list is logged before any value is read.
     */
    private static void addTelephonyInfo(Context context, JSONObject result) {
        List<String> telephonys = loadFieldList("class_field", "class", "TelephonyManager");
        Logger.debug(null, "collectTelephonyInfo attrs=%s", telephonys.toString());
        int updates = telephonys.size();
        try {
            if (updates > 0) {
                for (String attr : telephonys) {
                    switch (attr) {
                        case "$m2":
                            // md5 of each phone entry combined with the Android ID and serial number
                            String deviceId = HardwareInfo.getAndroidId(context);
                            String serialNumber = HardwareInfo.getSerialNumber(context);
                            ArrayList<String> phoneNumbers = DeviceUtils.getPhoneNumberList(context);
                            JSONArray hashes = new JSONArray();
                            // Writes one hash per number, in list order. Two numbers give two
                            // hashes, each built from its own number followed by the same Android
                            // ID and serial. An empty list still stores an empty array.
                            for (String phoneNumber : phoneNumbers) {
                                hashes.put(Md5Utils.md5(phoneNumber + deviceId + serialNumber));
                            }
                            result.put("$m2", hashes);
                            break;
                        case "nq2":
                            result.put("nq2", NetworkUtils.getSimCountry(context));
                            break;
                        case "nq3":
                            result.put("nq3", NetworkUtils.getSimOperator(context));
                            break;
                        case "nq4":
                            result.put("nq4", NetworkUtils.getNetworkCountry(context));
                            break;
                        case "nq5":
                            result.put("nq5", NetworkUtils.getNetworkOperatorName(context));
                            break;
                        case "nq22":
                            result.put("nq22", NetworkUtils.getWifiRssi(context));
                            break;
                        case "aid":
                            result.put("aid", HardwareInfo.getAndroidId(context));
                            break;
                        case "sid":
                            // The serial number and the Wi-Fi MAC are stored only as md5 hashes.
                            // The Android ID under "aid" is stored as read.
                            result.put("sid", Md5Utils.md5(HardwareInfo.getSerialNumber(context)));
                            break;
                        case "mid":
                            result.put("mid", Md5Utils.md5(HardwareInfo.getWifiMacAddress()));
                            break;
                        case "nq49":
                            Logger.debug(null, "%s", "oadi nq49");
                            // On API 23 (M) and lower, nq49 is always an empty string and no OAID
                            // fetch is attempted.
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                                result.put("nq49", "");
                                break;
                            }
                            OaidFetcher oaidFetcher = new OaidFetcher(context);
                            String oaid;
                            try {
                                // Passes a 6-second limit to the fetch. Any Throwable from it is
                                // logged and turned into an empty string, so nq49 is always
                                // written on this path.
                                oaid = oaidFetcher.fetchOaid(6, TimeUnit.SECONDS);
                            } catch (Throwable t) {
                                t.printStackTrace();
                                oaid = "";
                                Log.e("holmes", "oaid 获取失败!");
                            }
                            Logger.debug(null, "oaid =%s", oaid);
                            if (!TextUtils.isEmpty(oaid)) {
                                result.put("nq49", oaid);
                            } else {
                                result.put("nq49", "");
                            }
                            break;
                        case "nq50":
                            JSONArray cellInfo = DeviceCollector.getInstance(context).getCellCollector().getTracker().drain();
                            JSONArray cells = new JSONArray();
                            // Copies each drained element into a fresh array, and that copy is
                            // what gets stored as nq50.
                            for (int i = 0; i < cellInfo.length(); i++) {
                                cells.put(cellInfo.get(i));
                            }
                            result.put("nq50", cells);
                            break;
                        case "nq51":
                            // The sensor data is wrapped in a new JSONArray before it is stored.
                            result.put("nq51", new JSONArray(DeviceCollector.getInstance(context).getSensorCollector().drainSensorData()));
                            break;
                        case "nq52":
                            result.put("nq52", DeviceCollector.getInstance(context).getRotationCollector().drainRotations());
                            break;
                        case "nq55":
                            result.put("nq55", DeviceCollector.getInstance(context).getName());
                            break;
                        default:
                            break;
                    }

                }
            }
        } catch (JSONException ignored) {
        }
    }

    // Returns the names of the fields marked ":1" in the config entry whose key matches.
    private static List loadFieldList(String classField, String key, String equal) {
        JSONObject fieldObject;
        List<String> fields = new ArrayList<>();
        try {
            // Reparses CloudConfigManager.devicesInfo on every call, so each helper sees the
            // config as it stands at that moment. A missing or malformed config ends in the
            // JSONException catch and returns an empty list.
            fieldObject = new JSONObject(CloudConfigManager.devicesInfo);
            JSONArray entryFields = null;
            // The value under classField must itself be a JSON array of entries. For example,
            // {"class_field":[{"class":"Build","fields":["nq17:1","nq18:0"]}]} with
            // ("class_field", "class", "Build") returns ["nq17"].
            JSONArray array = new JSONArray(fieldObject.optString(classField));
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                // The first entry whose key matches wins; later entries with the same key are
                // never read.
                if (obj.optString(key).equals(equal)) {
                    entryFields = obj.optJSONArray("fields");
                    break;
                }
            }
            // If no entry matched, or the entry has no "fields" array, entryFields is null and no
            // field is kept.
            for (int i = 0; entryFields != null && i < entryFields.length(); i++) {
                String tuple = entryFields.getString(i);
                String[] v = tuple.split(":");
                // Only the exact flag "1" keeps a name, so "nq18:0" or "nq18:true" are dropped.
                // Names added before a JSONException are still returned.
                if (v[1].equals("1")) {
                    fields.add(v[0]);
                }
            }
        } catch (JSONException e) {
        }
        return fields;
    }

}
