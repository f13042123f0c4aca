package com.qihoo.sdk.report.header;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.qihoo.gamecenter.sdk.common.l.UiUtils;
import com.qihoo.qpush.report.QHConfig;
import com.qihoo.qpush.report.QHStatAgent;
import com.qihoo.sdk.qhdeviceid.QHDevice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The stats SDK's shared helpers: logging, app and device facts, the network, the upload switch,
 * the content encoding of the report protocol (gzip, then Base64, then URL-encoded) and
 * executors.
 */
public final class CommonUtil {
    private static final String TAG = "QHStat";
    private static final ExecutorService sharedExecutor = Executors.newCachedThreadPool();
    private static String appKey;

    // ---- logging ----

    public static void log(String tag, String msg) {
        Log.d(TAG, tag + ": " + msg);
    }

    public static void logD(String tag, String msg) {
        Log.d(TAG, tag + ": " + msg);
    }

    public static void logDebug(String tag, String msg) {
        Log.d(TAG, tag + ": " + msg);
    }

    public static void logDebug(String tag, String msg, Throwable t) {
        Log.d(TAG, tag + ": " + msg, t);
    }

    public static void logInfo(String tag, String msg) {
        Log.i(TAG, tag + ": " + msg);
    }

    public static void logWarn(String tag, String msg) {
        Log.w(TAG, tag + ": " + msg);
    }

    public static void logWarn(String tag, String msg, Throwable t) {
        Log.w(TAG, tag + ": " + msg, t);
    }

    public static void logError(String tag, String msg) {
        Log.e(TAG, tag + ": " + msg);
    }

    public static void logError(String tag, String msg, Throwable t) {
        Log.e(TAG, tag + ": " + msg, t);
    }

    public static void logE(String tag, String msg) {
        Log.e(TAG, tag + ": " + msg);
    }

    public static void logThrowable(String tag, String msg, Throwable t) {
        Log.e(TAG, tag + ": " + msg, t);
    }

    public static void logWithCause(String tag, String msg, Throwable t) {
        Log.w(TAG, tag + ": " + msg, t);
    }

    public static String getStackTraceString(Throwable t) {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    /** True when stack holds a frame of className.method. */
    public static boolean isCalledFrom(StackTraceElement[] stack, String className, String method) {
        if (stack != null) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(className) && frame.getMethodName().equals(method)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String describeBytes(byte[] bytes) {
        return "bytes[" + bytes.length + "]";
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable ignored) {
            }
        }
    }

    public static void closeStream(InputStream stream) {
        closeQuietly(stream);
    }

    // ---- flags and switches ----

    /** Bit bit of flags, counting from 0. */
    public static boolean hasFlag(long flags, int bit) {
        return ((flags >> bit) & 1L) == 1L;
    }

    public static void prepare(Context context) {
        PrefsStore.init(context);
    }

    /** Uploads are allowed while the upload switch is on and a network is there. */
    public static boolean isUploadAllowed(Context context) {
        return PrefsStore.getPref(context, "UploadEnabled", true) && isNetworkAvailable(context);
    }

    public static void setUploadEnabled(Context context, boolean enabled) {
        PrefsStore.setPref(context, "UploadEnabled", enabled);
    }

    public static int getReportPolicyMode(Context context) {
        return (int) PrefsStore.getPref(context, "ReportPolicyMode", 0L);
    }

    // ---- app facts ----

    public static void setAppKey(String key) {
        appKey = key;
    }

    /** The key set with QHConfig.setAppkey, else the manifest's "appkey" meta-data. */
    public static String getAppKey(Context context) {
        return !TextUtils.isEmpty(appKey) || context == null ? appKey : UiUtils.getAppKey(context);
    }

    public static String getAppKey() {
        return getAppKey(SdkConfig.getAppContext());
    }

    public static String getChannel(Context context) {
        return QHStatAgent.getChannel(context);
    }

    private static PackageInfo packageInfo(Context context, int flags) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        } catch (Throwable t) {
            return null;
        }
    }

    public static String getAppVersion(Context context) {
        PackageInfo info = context == null ? null : packageInfo(context, 0);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = packageInfo(context, 0);
        return info == null ? 0 : info.versionCode;
    }

    /** MD5 of the app's first signing certificate, or null when it cannot be read. */
    public static String getAppSign(Context context) {
        PackageInfo info = packageInfo(context, PackageManager.GET_SIGNATURES);
        return info == null || info.signatures == null || info.signatures.length == 0 ? null
                : HashUtils.md5(Base64.encodeToString(info.signatures[0].toByteArray(), Base64.NO_WRAP));
    }

    public static String getBundleId(Context context) {
        return context.getPackageName();
    }

    public static String getProcessName(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        return context == null ? null : getProcessName(android.os.Process.myPid());
    }

    public static String getProcessName(int pid) {
        try {
            ActivityManager manager = (ActivityManager) SdkConfig.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
                if (process.pid == pid) {
                    return process.processName;
                }
            }
        } catch (Throwable t) {
            logWarn("CommonUtil", "getProcessName", t);
        }
        return "";
    }

    // ---- device facts ----

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getImei(Context context) {
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getImei();
        } catch (Throwable t) {
            return null;
        }
    }

    public static String getImsi(Context context) {
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
        } catch (Throwable t) {
            return null;
        }
    }

    /** The operator code (MCC and MNC), "" when there is none. */
    public static String getOperatorCode(String operator) {
        return operator == null ? "" : operator;
    }

    /** The device key m2. */
    public static String getDeviceKey(Context context) {
        return QHDevice.getDeviceId(context, QHDevice.DataType.M2);
    }

    /** An anonymous id for this app on this device, made once. */
    public static synchronized String getAaid(Context context) {
        String aaid = PrefsStore.getPref(context, "AAID", null);
        if (TextUtils.isEmpty(aaid)) {
            aaid = UUID.randomUUID().toString();
            PrefsStore.setPref(context, "AAID", aaid);
        }
        return aaid;
    }

    public static String getCpuType() {
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static long getTimestamp() {
        return System.currentTimeMillis();
    }

    public static long getFreeStorage(Context context) {
        try {
            return new StatFs(context.getFilesDir().getPath()).getAvailableBytes();
        } catch (Throwable t) {
            return 0L;
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    // ---- network ----

    public static boolean isNetworkAvailable(Context context) {
        try {
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Throwable t) {
            return false;
        }
    }

    /** -101 on Wi-Fi, -1 without a network, else the mobile network type. */
    public static int getNetworkType(Context context) {
        return QHConfig.getNetworkProvider().getNetworkType(context);
    }

    public static String getNetworkName(Context context) {
        return QHConfig.getNetworkProvider().getNetworkName(context);
    }

    /** Seconds between uploads of level on the current network. */
    public static long getInterval(Context context, QHStatAgent.DataUploadLevel level) {
        String name = getNetworkName(context);
        if ("WIFI".equals(name)) {
            return SdkConfig.getWInterval(context, level);
        } else if ("4G".equals(name)) {
            return SdkConfig.getG4Interval(context, level);
        } else if ("3G".equals(name)) {
            return SdkConfig.getG3Interval(context, level);
        }
        return SdkConfig.getG2Interval(context, level);
    }

    /** Opens a connection that has already sent data as a form body. */
    public static HttpURLConnection openConnection(String url, String method, String data, String charset) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        try {
            out.write(data.getBytes(charset));
        } finally {
            out.close();
        }
        return connection;
    }

    // ---- encodings ----

    public static byte[] toBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** Base64 text made safe for a file name. */
    public static String encodeName(byte[] base64) {
        return new String(base64, StandardCharsets.UTF_8).replace('/', '_').replace('+', '-');
    }

    public static byte[] gzip(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream out = new GZIPOutputStream(bytes);
        out.write(toBytes(text));
        out.close();
        return bytes.toByteArray();
    }

    /** The content= value of the report protocol. */
    public static String encodeContent(String content) throws Exception {
        return URLEncoder.encode(Base64.encodeToString(gzip(content), Base64.NO_WRAP), "UTF-8");
    }

    /** A stored package (gzip) back to its JSON text. */
    public static String decodePackage(byte[] bytes) throws Exception {
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    // ---- executors ----

    public static ExecutorService createExecutor() {
        return Executors.newSingleThreadExecutor();
    }

    public static ExecutorService getExecutor() {
        return sharedExecutor;
    }
}
