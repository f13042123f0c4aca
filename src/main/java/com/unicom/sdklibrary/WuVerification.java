/*
 * Implements a client for a phone-number authentication service. It fetches an access code and a
 * masked number over the cellular network (pre-login), exchanges that code for an access token
 * (login), verifies the number directly, and loads app configuration. Public entry points store
 * credentials and listeners in static fields and hand the work to background threads. requestNet
 * checks for a SIM card and mobile data, binds to a cellular Network where the platform allows it,
 * and dispatches on a type code: 1000 and 1001 for pre-login, 1002 for login, 1003 for
 * verification, 1004 for config and 1005 for the access-code check. Each request builds a
 * timestamped, MD5-signed query, calls the server through HttpUtil, and reports a JSON string
 * through MessageHandler to the matching one-shot listener.
 */
package com.unicom.sdklibrary;

import app.util.HttpUtil;
import verify.sdk.support.InitTask;
import app.util.LoadingDialog;
import verify.sdk.support.LoginTask;
import app.util.Logger;
import verify.sdk.support.MobileVerifyTask;
import verify.sdk.support.PreLoginTask;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Message;
import android.os.Handler;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, so the singleton returned by getInstance carries no data of its own; its
 * instance methods only write the shared static fields. Two overlapping requests of the same kind
 * therefore overwrite each other's listener and cached values.
 */
public class WuVerification {
    /**
     * Holds the raw body of the most recent login response exactly as HttpUtil returned it, and
     * keeps it after loginRequest finishes. loginRequest treats null or empty as "no response".
     */
    public static String loginResult = "";
    /**
     * init creates this handler on its calling thread, and every request path posts its result
     * here. init must therefore run before any pre-login, login, verification or config request
     * tries to send a message.
     */
    public static MessageHandler handler;
    public static volatile WuVerification instance;
    /**
     * maskMobile, accessCode and netType are filled together by a successful pre-login. accessCode
     * is the value login spends. It is cleared by a login failure message, by login when the
     * cellular address changed, by mobileVerifyRequest, and by the one-time login retry.
     */
    public static String maskMobile;
    public static String accessCode;
    public static String netType;
    /**
     * Each listener is one-shot: MessageHandler calls it once and then nulls it. A result that
     * arrives after that, or a second request's result, reaches whichever listener the latest
     * entry point stored.
     */
    public static ResultListener preLoginListener;
    public static ResultListener initListener;
    public static ResultListener loginListener;
    public static ResultListener mobileVerifyListener;
    /**
     * Holds the context passed to the most recent public entry point. getWifiIp, and through it
     * getCellularIp, read this field, so it must be set before either runs; init and the entry
     * points set it first.
     */
    public static Context context;
    public static String clientSecret;
    public static String clientId;
    public static String packageName;
    /**
     * Holds the last cellular IPv4 address seen. It is captured at init and refreshed each time
     * requestNet reaches a usable network. preLogin and login compare it with the current address
     * to decide whether the cached access code belongs to the same connection, and
     * buildPreLoginQuery sends it as privateIp.
     */
    public static String cellularIp;
    /**
     * Only requestConfig sets this, and only when the config result is "0". While it is false,
     * preLoginRequest, loginRequest and mobileVerifyRequest each post a 100002 failure instead of
     * calling the server.
     */
    public static boolean initialized;
    /**
     * When true, preLogin skips the cached-code shortcut and always runs a full pre-login.
     */
    public static boolean forcePreLogin;
    /**
     * preLoginParams, loginParams and verifyParams are JSON-like copies of the last query of each
     * kind. They are only embedded in trace messages and are never sent as request parameters.
     */
    public static String preLoginParams;
    public static String loginParams;
    public static String verifyParams;
    /**
     * Bounds the login retry in loginRequest to one nested attempt. It is reset to 0 on login
     * success and after the retry returns.
     */
    public static int retryCount;

    /**
     * Routes each result to its listener by the what code: 1 and 3 go to login, 4 and 5 to
     * verification, 6 and 7 to pre-login, 8 and 9 to init. The obj is always the JSON string the
     * request built. Any other what is dropped by the default branch, including the 0 a Message
     * keeps when its type has no mapping.
     */
    public static class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case 1: // 登录成功
                    Logger.info("WuVerification", "登录成功");
                    // The listener is nulled after the call, so a duplicate success message is
                    // ignored. Only this success case also closes the loading dialog shown by
                    // showProgress.
                    if (loginListener != null) {
                        loginListener.callBack((String) message.obj);
                        loginListener = null;
                    }
                    LoadingDialog.dismissDialog();
                    return;
                case 3: // 登录失败
                    Logger.info("WuVerification", "登录失败");
                    // Clearing the cached code and number means the next preLogin cannot take the
                    // 1005 shortcut, because that shortcut requires accessCode to be non-null. The
                    // next login therefore has to fetch a fresh code first.
                    accessCode = null;
                    maskMobile = null;
                    if (loginListener != null) {
                        loginListener.callBack((String) message.obj);
                        loginListener = null;
                    }
                    return;
                case 4: // 号码验证成功
                    Logger.info("WuVerification", "号码验证成功");
                    if (mobileVerifyListener != null) {
                        mobileVerifyListener.callBack((String) message.obj);
                        mobileVerifyListener = null;
                    }
                    return;
                case 5: // 号码验证失败
                    Logger.info("WuVerification", "号码验证失败");
                    if (mobileVerifyListener != null) {
                        mobileVerifyListener.callBack((String) message.obj);
                        mobileVerifyListener = null;
                    }
                    return;
                case 6: // 登录预取号成功
                    Logger.info("WuVerification", "登录预取号成功");
                    if (preLoginListener != null) {
                        preLoginListener.callBack((String) message.obj);
                        preLoginListener = null;
                    }
                    return;
                case 7: // 登录预取号失败
                    Logger.info("WuVerification", "登录预取号失败");
                    if (preLoginListener != null) {
                        preLoginListener.callBack((String) message.obj);
                        preLoginListener = null;
                    }
                    return;
                case 8: // 初始化成功
                    Logger.info("WuVerification", "初始化成功");
                    if (initListener != null) {
                        initListener.callBack((String) message.obj);
                        initListener = null;
                    }
                    return;
                case 9: // 初始化失败
                    Logger.info("WuVerification", "初始化失败");
                    if (initListener != null) {
                        initListener.callBack((String) message.obj);
                        initListener = null;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Uses double-checked locking: the volatile field makes a fully built instance visible to
     * other threads, and the second null check inside the lock stops two racing threads from each
     * creating one.
     */
    public static WuVerification getInstance() {
        if (instance == null) {
            synchronized (WuVerification.class) {
                if (instance == null) {
                    instance = new WuVerification();
                }
            }
        }
        return instance;
    }

    public static void wuSetDebug(boolean debug) {
        // The message is logged before the flag changes, so whether this line appears depends on
        // the previous debug setting.
        Logger.debug("WuVerification", "wuSetDebug --> " + debug);
        Logger.enabled = debug;
    }

    public static void setEnableForcePreLogin(boolean enable) {
        Logger.debug("WuVerification", "setEnableForcePreLogin --> " + enable);
        // A true value makes every later preLogin do a full pre-login even when the cellular
        // address is unchanged and a code is cached.
        forcePreLogin = enable;
    }

    public String getVersion() {
        Logger.debug("WuVerification", "getVersion");
        // The same literal is reported as sdkVersion by buildTraceParams, so the two stay equal
        // only if both are edited together.
        return "1.2.3";
    }

    /**
     * Stores the credentials that every authorization hash and header needs. It creates the
     * handler, captures the starting cellular address, and starts InitTask on a new thread. It
     * must be called before the other entry points.
     */
    public void init(Context context, String clientSecret, String clientId, ResultListener resultListener) {
        Logger.debug("WuVerification", "init");
        WuVerification.context = context;
        WuVerification.clientSecret = clientSecret;
        WuVerification.clientId = clientId;
        // Outside a Binder transaction, getCallingUid returns the app's own uid, so this resolves
        // the app's own package name, or its shared-uid name. That value is hashed into every
        // authorization and sent as the Package-Sign header.
        packageName = context.getPackageManager().getNameForUid(Binder.getCallingUid());
        // A Handler built this way binds to the current thread's Looper and throws on a thread
        // without one. Listener callbacks later run on this thread, which is normally the main
        // thread.
        handler = new MessageHandler();
        instance = getInstance();
        initListener = resultListener;
        // Captured before any request so the first preLogin or login has an address to compare
        // against.
        cellularIp = getCellularIp();
        new Thread(new InitTask()).start();
    }

    /**
     * Stores the listener before any early return. When the credential check fails, the listener
     * stays set but no message is ever posted for it.
     */
    public void preLogin(Context context, int timeout, ResultListener resultListener) {
        Logger.debug("WuVerification", "preLogin");
        WuVerification.context = context;
        preLoginListener = resultListener;
        String currentIp = getCellularIp();
        // With forcePreLogin off and the address unchanged: a cached code starts the 1005 validity
        // check, and no cached code falls through to a full 1001 pre-login without the credential
        // check. When forced, when the address changed, or when cellularIp is null, any missing
        // credential or instance ends the call silently; otherwise it runs a 1001 pre-login.
        if (!forcePreLogin && cellularIp != null && cellularIp.equals(currentIp)) {
            // same cellular address as before: reuse the cached access code
            if (accessCode != null) {
                new Thread(new PreLoginTask(context, timeout, 1005)).start();
                return;
            }
        } else if (clientSecret == null || clientId == null || packageName == null || instance == null) {
            return;
        }
        startRequest(context, timeout, 1001);
    }

    /**
     * Does nothing, and gives no callback, when instance is null; init normally sets instance
     * first.
     */
    public void login(Context context, int timeout, ResultListener resultListener) {
        Logger.debug("WuVerification", "login");
        WuVerification.context = context;
        if (instance != null) {
            String currentIp = getCellularIp();
            String lastIp = cellularIp;
            // A null stored address also counts as changed. In that case the cached code is
            // dropped, and building the login query later fetches a fresh one through a
            // synchronous pre-login.
            if (lastIp == null || !lastIp.equals(currentIp)) {
                accessCode = null;
                maskMobile = null;
            }
            loginListener = resultListener;
            new Thread(new LoginTask(context, timeout)).start();
        }
    }

    /**
     * Does nothing, and gives no callback, when instance is null. mobileVerifyRequest clears any
     * cached access code, so a login after a verification must pre-fetch again.
     */
    public void mobileVerify(Context context, int timeout, ResultListener resultListener) {
        WuVerification.context = context;
        Logger.debug("WuVerification", "mobileVerify");
        if (instance != null) {
            mobileVerifyListener = resultListener;
            new Thread(new MobileVerifyTask(context, timeout)).start();
        }
    }

    /**
     * WifiManager packs the IPv4 address into an int with the first octet in the lowest byte. Each
     * shift-and-mask extracts one octet, so 0x0500000A becomes 10.0.0.5. A value of 0 becomes
     * 0.0.0.0.
     */
    public static String getWifiIp() {
        int ipAddress = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()
                .getIpAddress();
        return (ipAddress & 255) + "." + ((ipAddress >> 8) & 255) + "." + ((ipAddress >> 16) & 255) + "."
                + ((ipAddress >> 24) & 255);
    }

    /**
     * Runs three gates in order: SIM present, mobile data enabled, and a usable network. Each
     * failed gate posts a failure code that the type switch maps to what 7 for 1001 or 1005, 3 for
     * 1002, 5 for 1003 and 9 for 1004. Type 1000 has no mapping, so its what stays 0 and
     * MessageHandler ignores it, keeping that pre-login silent.
     */
    public static void requestNet(Context context, final int timeout, final int type) {
        try {
            if (!ishasSimCard(context)) {
                Logger.error("WuVerification", "NO IshasSimCard");
                Message message = new Message();
                message.obj = "{\"code\":\"100004\",\"respCode\":\"-1\"}";
                dismissProcess();
                switch (type) {
                    case 1001:
                    case 1005:
                        message.what = 7;
                        break;
                    case 1002:
                        message.what = 3;
                        break;
                    case 1003:
                        message.what = 5;
                        break;
                    case 1004:
                        message.what = 9;
                        break;
                    default:
                        break;
                }
                handler.sendMessage(message);
                return;
            }
            boolean mobileDataEnabled;
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                // getMobileDataEnabled is looked up reflectively and made accessible. Any failure,
                // such as the method being absent or the call being refused, counts as data
                // disabled, so the request ends with the 100004 failure.
                Method declaredMethod = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled");
                declaredMethod.setAccessible(true);
                mobileDataEnabled = (Boolean) declaredMethod.invoke(connectivityManager);
            } catch (Exception e) {
                e.printStackTrace();
                mobileDataEnabled = false;
            }
            if (!mobileDataEnabled) {
                Logger.error("WuVerification", "NO IsMobile");
                Message message = new Message();
                message.obj = "{\"code\":\"100004\",\"respCode\":\"-1\"}";
                dismissProcess();
                switch (type) {
                    case 1001:
                        message.what = 7;
                        break;
                    case 1002:
                        message.what = 3;
                        break;
                    case 1003:
                        message.what = 5;
                        break;
                    case 1004:
                        message.what = 9;
                        break;
                    case 1005:
                        Logger.debug("", "");
                        message.what = 7;
                        break;
                    default:
                        break;
                }
                handler.sendMessage(message);
                return;
            }
            // From API 14 up to but not including API 21, the request runs directly on this
            // thread, but only when the default network is mobile and connected. The null Network
            // passed on means no specific network is chosen, because requestNetwork binding needs
            // API 21.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                        .getActiveNetworkInfo();
                if (activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE && activeNetworkInfo.isConnected()) {
                    // Refreshed before dispatch so the pre-login query's privateIp, and later
                    // address comparisons, use the address of the connection actually in use.
                    cellularIp = getCellularIp();
                    switch (type) {
                        case 1000:
                            preLoginRequest(null, timeout, 1000);
                            return;
                        case 1001:
                            preLoginRequest(null, timeout, 1001);
                            return;
                        case 1002:
                            loginRequest(null, timeout);
                            return;
                        case 1003:
                            mobileVerifyRequest(null, timeout);
                            return;
                        case 1004:
                            requestConfig(null);
                            return;
                        case 1005:
                            checkAccessCode(null, timeout);
                            return;
                        default:
                            return;
                    }
                }
                Logger.error("WuVerification", "NO NetworkInfo");
                Message message = new Message();
                message.obj = "{\"code\":\"100004\",\"respCode\":\"-1\"}";
                switch (type) {
                    case 1001:
                    case 1005:
                        message.what = 7;
                        break;
                    case 1002:
                        message.what = 3;
                        break;
                    case 1003:
                        message.what = 5;
                        break;
                    case 1004:
                        message.what = 9;
                        break;
                    default:
                        break;
                }
                dismissProcess();
                handler.sendMessage(message);
                return;
            }
            // From API 21 a connected default network of any type is enough, including Wi-Fi,
            // because the code then asks for a cellular network with internet capability. The
            // request is sent only through the Network delivered to onAvailable. requestNet
            // returns right after registering, and the HTTP work continues inside the callback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                Message message;
                if (connectivityManager != null) {
                    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                    if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                        // cellular transport with internet capability
                        NetworkRequest request = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                .build();
                        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
                            @Override
                            @TargetApi(21)
                            public void onAvailable(Network network) {
                                super.onAvailable(network);
                                Logger.debug("WuVerification", "onAvailable");
                                // Unregistering first releases the cellular request and keeps a
                                // later onAvailable for the same callback from repeating the
                                // request.
                                connectivityManager.unregisterNetworkCallback(this);
                                WuVerification.cellularIp = WuVerification.getCellularIp();
                                int requestTimeout;
                                int requestType;
                                // Types 1000 and 1001 only set timeout and type and then fall out
                                // of the switch into preLoginRequest. Every other type dispatches
                                // and returns inside the switch, and an unknown type does nothing.
                                switch (type) {
                                    case 1000:
                                        requestTimeout = timeout;
                                        requestType = 1000;
                                        break;
                                    case 1001:
                                        requestTimeout = timeout;
                                        requestType = 1001;
                                        break;
                                    case 1002:
                                        WuVerification.loginRequest(network, timeout);
                                        return;
                                    case 1003:
                                        WuVerification.mobileVerifyRequest(network, timeout);
                                        return;
                                    case 1004:
                                        WuVerification.requestConfig(network);
                                        return;
                                    case 1005:
                                        WuVerification.checkAccessCode(network, timeout);
                                        return;
                                    default:
                                        return;
                                }
                                WuVerification.preLoginRequest(network, requestTimeout, requestType);
                            }
                        };
                        try {
                            connectivityManager.requestNetwork(request, callback);
                            return;
                        } catch (SecurityException e) {
                            // On a SecurityException the code opens the system screen for the
                            // write-settings permission of this package and registers the same
                            // request once more. If that second registration throws, the exception
                            // leaves this try and is caught by the outer handler, which posts
                            // 100009.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:" + WuVerification.context.getPackageName()));
                            WuVerification.context.startActivity(intent);
                            connectivityManager.requestNetwork(request, callback);
                            e.printStackTrace();
                            return;
                        } catch (Exception e2) {
                            // Any other registration failure closes the loading dialog and reports
                            // 100009, mapped to the type's failure code.
                            Logger.error("WuVerification", "" + e2.toString());
                            Message message2 = new Message();
                            message2.obj = "{\"code\":\"100009\",\"respCode\":\"-1\"}";
                            dismissProcess();
                            switch (type) {
                                case 1001:
                                case 1005:
                                    message2.what = 7;
                                    break;
                                case 1002:
                                    message2.what = 3;
                                    break;
                                case 1003:
                                    message2.what = 5;
                                    break;
                                case 1004:
                                    message2.what = 9;
                                    break;
                                default:
                                    break;
                            }
                            handler.sendMessage(message2);
                            e2.printStackTrace();
                            return;
                        }
                    }
                    // Reached when no network is active or the active one is not connected. The
                    // type's failure code is sent with 100004.
                    Logger.error("WuVerification", "NO NetworkInfo");
                    message = new Message();
                    message.obj = "{\"code\":\"100004\",\"respCode\":\"-1\"}";
                    switch (type) {
                        case 1001:
                        case 1005:
                            message.what = 7;
                            break;
                        case 1002:
                            message.what = 3;
                            break;
                        case 1003:
                            message.what = 5;
                            break;
                        case 1004:
                            message.what = 9;
                            break;
                        default:
                            break;
                    }
                    dismissProcess();
                } else {
                    // getSystemService returned null; the result is the same 100004 failure as a
                    // missing network.
                    message = new Message();
                    message.obj = "{\"code\":\"100004\",\"respCode\":\"-1\"}";
                    Logger.error("WuVerification", "NO ConnectivityManager");
                    switch (type) {
                        case 1001:
                        case 1005:
                            message.what = 7;
                            break;
                        case 1002:
                            message.what = 3;
                            break;
                        case 1003:
                            message.what = 5;
                            break;
                        case 1004:
                            message.what = 9;
                            break;
                        default:
                            break;
                    }
                }
                // Both branches above build a message for this one send. The successful
                // registration path returned earlier and sends nothing here.
                handler.sendMessage(message);
            }
        } catch (Exception e) {
            // Catches anything thrown in the gates or branches, including a failed second
            // requestNetwork. It reports 100009 with the usual type-to-what mapping.
            Message message = new Message();
            message.obj = "{\"code\":\"100009\",\"respCode\":\"-1\"}";
            Logger.error("WuVerification", " " + e.toString());
            switch (type) {
                case 1001:
                case 1005:
                    message.what = 7;
                    break;
                case 1002:
                    message.what = 3;
                    break;
                case 1003:
                    message.what = 5;
                    break;
                case 1004:
                    message.what = 9;
                    break;
                default:
                    break;
            }
            handler.sendMessage(message);
            e.printStackTrace();
        }
    }

    /**
     * Closes any dialog already showing and creates a new non-cancelable one only for an Activity
     * context. It shows the dialog only if that Activity is not finishing. Other contexts get no
     * dialog, but a previous dialog is still closed.
     */
    public static void showProgress(Context context, String message) {
        if (LoadingDialog.instance != null && LoadingDialog.instance.isShowing()) {
            LoadingDialog.instance.dismiss();
        }
        if (context != null && context instanceof Activity) {
            LoadingDialog.instance = new LoadingDialog(context, message);
            LoadingDialog.instance.setCancelable(false);
            if (LoadingDialog.instance != null && !LoadingDialog.instance.isShowing() && !((Activity) context).isFinishing()) {
                LoadingDialog.instance.show();
            }
        }
    }

    /**
     * Closes the shared LoadingDialog. The login success message in MessageHandler closes it too.
     */
    public static void dismissProcess() {
        LoadingDialog.dismissDialog();
    }

    /**
     * Builds the query for direct number verification with businessType 0 and no msgId. It also
     * stores a JSON-like copy in verifyParams for tracing. On any exception it returns null, which
     * the caller concatenates into its URL as the text "null".
     */
    public static String buildVerifyQuery() {
        try {
            StringBuffer stringBuffer = new StringBuffer();
            // The timestamp is formatted once, as 17 digits, and reused in the authorization hash,
            // the signed string and the query, so all three carry the same value.
            String format = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(System.currentTimeMillis()));
            String authorization = md5(
                    "$" + clientSecret + "$" + clientId + "$" + format + "$"
                            + packageName + "$" + clientSecret + "$"
            );
            // Signs the parameters as key=value pairs in alphabetical key order joined with "&",
            // with the clientSecret appended last. A value changed in the query must change here
            // as well, or the two stop matching.
            String sign = md5(
                    "authorization=" + authorization
                            + "&businessType=0"
                            + "&clientId=" + clientId
                            + "&clientType=Android"
                            + "&deviceId="
                            + "&deviceOs="
                            + "&msgId="
                            + "&netType="
                            + "&packageSign="
                            + "&privateIp="
                            + "&reqTimestamp=" + format
                            + "&version=1.1.1"
                            + "&clientSecret=" + clientSecret
            );
            verifyParams =
                    "{\"version:\"1.1.1"
                            + ",\"clientId:\"" + clientId
                            + ",\"authorization:\"" + authorization
                            + ",\"reqTimeStamp:\"" + format
                            + ",\"clientType:\"Android"
                            + ",\"businessType:\"0"
                            + ",\"pachageSign:\""
                            + ",\"msgId:\""
                            + ",\"privateIp:\""
                            + ",\"netType:\""
                            + ",\"deviceId:\""
                            + ",\"deviceOs:\""
                            + ",\"sign:\"" + sign
                            + "}";
            // The query spells some keys differently from the signed string ("reqTimeStamp",
            // "pachageSign"), and the same spellings are used in every query builder in this
            // class.
            stringBuffer.append("?version=1.1.1");
            stringBuffer.append("&clientId=" + clientId);
            stringBuffer.append("&authorization=" + authorization);
            stringBuffer.append("&reqTimeStamp=" + format);
            stringBuffer.append("&clientType=Android");
            stringBuffer.append("&businessType=0");
            stringBuffer.append("&pachageSign=");
            stringBuffer.append("&msgId=");
            stringBuffer.append("&privateIp=");
            stringBuffer.append("&netType=");
            stringBuffer.append("&deviceId=");
            stringBuffer.append("&deviceOs=");
            stringBuffer.append("&sign=" + sign);
            return stringBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the login query with businessType 1 and the cached access code, and stores a
     * JSON-like copy in loginParams. Without a code it tries to fetch one first.
     */
    public static String buildLoginQuery(Network network, int timeout) {
        try {
            StringBuffer stringBuffer = new StringBuffer();
            if (accessCode == null) {
                // Runs a synchronous pre-login on the same network. Because it uses type 1001, it
                // also posts a what 6 or 7 message, which reaches preLoginListener if one is set.
                preLoginRequest(network, timeout, 1001);
            }
            // If no code could be obtained, or the secret is missing, nothing is appended and an
            // empty string is returned.
            if (accessCode != null && clientSecret != null) {
                String format = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(System.currentTimeMillis()));
                String authorization = md5(
                        "$" + clientSecret + "$" + clientId + "$" + format + "$"
                                + packageName + "$" + clientSecret + "$"
                );
                String sign = md5(
                        "accessCode=" + accessCode
                                + "&authorization=" + authorization
                                + "&businessType=1"
                                + "&clientId=" + clientId
                                + "&clientType=Android"
                                + "&msgId="
                                + "&netType="
                                + "&packageSign="
                                + "&reqTimestamp=" + format
                                + "&version=1.1.1"
                                + "&clientSecret=" + clientSecret
                );
                loginParams =
                        "{\"version:\"1.1.1"
                                + ",\"clientId:\"" + clientId
                                + ",\"authorization:\"" + authorization
                                + ",\"reqTimeStamp:\"" + format
                                + ",\"clientType:\"Android"
                                + ",\"businessType:\"1"
                                + ",\"pachageSign:\""
                                + ",\"msgId:\""
                                + ",\"accessCode:\"" + accessCode
                                + ",\"netType:\""
                                + ",\"sign:\"" + sign
                                + "}";
                stringBuffer.append("?version=1.1.1");
                stringBuffer.append("&clientId=" + clientId);
                stringBuffer.append("&authorization=" + authorization);
                stringBuffer.append("&reqTimeStamp=" + format);
                stringBuffer.append("&clientType=Android");
                stringBuffer.append("&businessType=1");
                stringBuffer.append("&pachageSign=");
                stringBuffer.append("&msgId=");
                stringBuffer.append("&netType=");
                stringBuffer.append("&accessCode=" + accessCode);
                stringBuffer.append("&sign=" + sign);
            }
            return stringBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the lowercase hex MD5 of the UTF-8 bytes, always 32 characters. Both checked
     * exceptions are rethrown unchecked, because every Java platform must support MD5 and UTF-8.
     */
    public static String md5(String text) {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("NoSuchAlgorithmException", e);
        } catch (UnsupportedEncodingException e2) {
            throw new RuntimeException("UnsupportedEncodingException", e2);
        }
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // Masking converts the signed byte to 0–255, so byte -1 becomes 255 and is written as
            // "ff". Values below 16 get a leading zero, so byte 10 is written as "0a" rather than
            // "a", which keeps every byte at two characters.
            int i = b & 255;
            if (i < 16) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(i));
        }
        return sb.toString();
    }

    /**
     * Builds the form fields for a trace post: the message text plus device model, OS release,
     * clientId, the given serviceId, msgType and level, the SDK version, and a 17-digit occurrence
     * time.
     */
    public static HashMap buildTraceParams(String msg, String serviceId, String msgType, String level) {
        try {
            String format = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(System.currentTimeMillis()));
            HashMap hashMap = new HashMap<>();
            hashMap.put("msg", msg);
            hashMap.put("deviceType", "Android");
            hashMap.put("deviceModel", Build.MODEL);
            hashMap.put("deviceOS", Build.VERSION.RELEASE);
            hashMap.put("clientId", clientId);
            hashMap.put("serviceId", serviceId);
            hashMap.put("msgType", msgType);
            hashMap.put("level", level);
            hashMap.put("sdkVersion", "1.2.3");
            hashMap.put("occurTime", format);
            return hashMap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Posts the signed headers to the config endpoint with a fixed 5000 ms timeout, regardless of
     * the caller's timeout. Result "0" sets initialized and reports what 8. Results "107" and
     * "104" report 200001, and anything else reports 100001, all with what 9. A null response
     * reports 100003.
     */
    public static JSONObject requestConfig(Network network) {
        JSONObject result = null;
        try {
            Logger.debug("SDK version", instance.getVersion());
            Logger.debug("clientAppid", clientId);
            Message message = new Message();
            String response = HttpUtil.post("https://auth.example/api-config/app/v1/get-config", buildHeaders(), network,
                    5000);
            if (response == null) {
                message.what = 9;
                message.obj = "{\"code\":\"100003\",\"respCode\":\"-1\"}";
                handler.sendMessage(message);
            } else {
                // An empty response, or one without a result field, throws JSONException and is
                // reported as 100009. Other runtime exceptions are not caught here, so they reach
                // the caller.
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.getString("result").equals("0")) {
                    initialized = true;
                    message.what = 8;
                    message.obj = "{\"code\":\"000000\",\"respCode\":\"0\"}";
                } else if (!jsonObject.getString("result").equals("107") && !jsonObject.getString("result").equals("104")) {
                    message.what = 9;
                    message.obj = "{\"code\":\"100001\",\"respCode\":\"-1\"}";
                } else {
                    message.what = 9;
                    message.obj = "{\"code\":\"200001\",\"respCode\":\"-1\"}";
                }
                handler.sendMessage(message);
                result = jsonObject;
            }
        } catch (JSONException e) {
            Message message = new Message();
            message.what = 9;
            message.obj = "{\"code\":\"100009\",\"respCode\":\"-1\"}";
            handler.sendMessage(message);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Asks the begin endpoint for an access code. On success it stores the code, net type and
     * masked number and returns the content object. On failure it returns null. Only type 1001
     * posts result messages and traces; types 1000 and 1005 stay silent, except for the
     * uninitialized case.
     */
    public static JSONObject preLoginRequest(Network network, int timeout, int type) {
        JSONObject result = null;
        try {
            Message message = new Message();
            // The query is built before the initialized gate, so preLoginParams is updated even
            // when no request is sent.
            String query = buildPreLoginQuery();
            if (!initialized) {
                // This failure is posted with what 7 for every type, including the otherwise
                // silent 1000.
                message.obj = "{\"code\":\"100002\",\"respCode\":\"-1\"}";
                message.what = 7;
                handler.sendMessage(message);
            } else {
                String response = HttpUtil.httpGet("https://auth.example/api-3w-net-id/app/begin" + query, null, network, timeout);
                // A null or empty body is treated as no answer and reported as 100003. For type
                // 1001 a trace is posted that includes the timeout used.
                if (response != null && !response.equals("")) {
                    JSONObject jsonObject = new JSONObject(response);
                    String resultCode = jsonObject.getString("result");
                    JSONObject content;
                    if (!resultCode.equals("0")) {
                        // For results other than "0", "1" and "111", respCode carries the result
                        // itself. For "1" and "111", respCode carries the errorCode field instead.
                        if (!resultCode.equals("1") && !resultCode.equals("111")) {
                            if (type == 1001) {
                                message.what = 7;
                                // Concatenating a null reference writes the text "null", so
                                // maskMobile and netType appear as the string "null" in failure
                                // messages.
                                message.obj = "{\"code\":\"100001\",\"respCode\":\"" + resultCode + "\",\"maskMobile\":\""
                                        + null + "\",\"netType\":\"" + null + "\"}";
                                // The trace is posted before the failure message is sent, so the
                                // listener only hears about the failure after postForm returns.
                                HttpUtil.postForm(
                                        "https://auth.example/terminal/log/msg/trace?version=1.1.1",
                                        buildTraceParams(
                                                "{" + "\"url:\"" + "https://auth.example/api-3w-net-id/app/begin"
                                                        + ",\"method\":GET" + ",\"params\":" + preLoginParams
                                                        + ",\"response\":" + message.obj + "}", "2", "2", "5"
                                        ),
                                        5000
                                );
                                content = null;
                                handler.sendMessage(message);
                            } else {
                                content = null;
                            }
                        } else if (type == 1001) {
                            message.what = 7;
                            message.obj = "{\"code\":\"100001\",\"respCode\":\"" + jsonObject.getString("errorCode")
                                    + "\",\"maskMobile\":\"" + null + "\",\"netType\":\"" + null + "\"}";
                            HttpUtil.postForm(
                                    "https://auth.example/terminal/log/msg/trace?version=1.1.1",
                                    buildTraceParams(
                                            "{" + "\"url:\"" + "https://auth.example/api-3w-net-id/app/begin"
                                                    + ",\"method\":GET" + ",\"params\":" + preLoginParams
                                                    + ",\"response\":" + message.obj + "}", "2", "2", "5"
                                    ),
                                    5000
                            );
                            content = null;
                            handler.sendMessage(message);
                        } else {
                            content = null;
                        }
                    } else {
                        // A success body missing content or any of its three fields throws
                        // JSONException. That is handled by the catch below, which reports 100009
                        // for type 1001 only.
                        content = jsonObject.getJSONObject("content");
                        accessCode = content.getString("accessCode");
                        netType = content.getString("netType");
                        maskMobile = content.getString("maskMobile");
                        if (type == 1001) {
                            message.what = 6;
                            message.obj = "{\"code\":\"000000\",\"respCode\":\"" + resultCode + "\",\"maskMobile\":\""
                                    + maskMobile + "\",\"netType\":\"" + netType + "\"}";
                            handler.sendMessage(message);
                        }
                    }
                    result = content;
                } else {
                    Logger.error("loginPre", "登录预取号失败");
                    message.obj = "{\"code\":\"100003\",\"respCode\":\"-1\"}";
                    if (type == 1001) {
                        message.what = 7;
                        HttpUtil.postForm(
                                "https://auth.example/terminal/log/msg/trace?version=1.1.1",
                                buildTraceParams(
                                        "{" + "\"url:\"" + "https://auth.example/api-3w-net-id/app/begin"
                                                + ",\"method\":GET" + ",\"params\":" + preLoginParams
                                                + ",\"response\":" + message.obj + ",\"interval:\":" + timeout
                                                + "}", "2", "3", "4"
                                ),
                                5000
                        );
                        handler.sendMessage(message);
                    }
                }
            }
        } catch (Exception e) {
            // For other types the exception is only printed, so a silent 1000 pre-login, or the
            // 1005 fallback, ends without any listener callback.
            if (type == 1001) {
                Message message = new Message();
                message.what = 7;
                message.obj = "{\"code\":\"100009\",\"respCode\":\"-1\"}";
                handler.sendMessage(message);
                HttpUtil.postForm(
                        "https://auth.example/terminal/log/msg/trace?version=1.1.1",
                        buildTraceParams("{" + "\"exception:\"" + e.toString() + "}", "2", "1", "5"),
                        5000
                );
            }
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Moves requestNet off the caller's thread, because on API 14–20 it performs the blocking HTTP
     * call itself.
     */
    public static void startRequest(final Context context, final int timeout, final int type) {
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        WuVerification.requestNet(context, timeout, type);
                    }
                }
        ).start();
    }

    /**
     * Builds the config-call headers. Authorization is "Digest " followed by the same MD5
     * authorization the query builders compute, and Package-Sign carries the resolved package
     * name.
     */
    public static HashMap buildHeaders() {
        try {
            String format = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(System.currentTimeMillis()));
            String authorization = "Digest " + md5(
                    "$" + clientSecret +
                            "$" + clientId +
                            "$" + format +
                            "$" + packageName +
                            "$" + clientSecret + "$");
            HashMap hashMap = new HashMap<>();
            hashMap.put("Client-Type", "Android");
            hashMap.put("Client-Id", clientId);
            hashMap.put("Req-Timestamp", format);
            hashMap.put("Authorization", authorization);
            hashMap.put("Package-Sign", packageName);
            return hashMap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Exchanges the cached access code for an access token and posts exactly one what 1 or what 3
     * message per top-level call. The one nested retry posts instead of its caller.
     */
    public static void loginRequest(Network network, int timeout) {
        try {
            // The query is built before the initialized check, so while uninitialized the nested
            // pre-login has already posted a what 7 before this method posts what 3.
            String query = buildLoginQuery(network, timeout);
            Message message = new Message();
            if (!initialized) {
                message.obj = "{\"code\":\"100002\",\"respCode\":\"-1\"}";
                message.what = 3;
                handler.sendMessage(message);
            } else {
                loginResult = HttpUtil.httpGet("https://auth.example/api-3w-net-id/app/login" + query, null, network, timeout);
                if (loginResult != null && !loginResult.equals("")) {
                    JSONObject jsonObject = new JSONObject(loginResult);
                    String resultCode = jsonObject.getString("result");
                    if (resultCode.equals("0")) {
                        retryCount = 0;
                        message.what = 1;
                        // The token comes from content.accessToken. A success body without it
                        // throws, and the catch reports 100009 as a login failure.
                        message.obj = "{\"code\":\"000000\",\"accessToken\":\""
                                + jsonObject.getJSONObject("content").getString("accessToken")
                                + "\",\"respCode\":\"" + resultCode + "\"}";
                    } else {
                        HashMap traceParams;
                        // Failure respCode follows the same rule as pre-login: the result for
                        // unknown results, the errorCode for "1" and "111".
                        if (!resultCode.equals("1") && !resultCode.equals("111")) {
                            message.what = 3;
                            message.obj = "{\"code\":\"100001\",\"accessToken\":\"" + null
                                    + "\",\"respCode\":\"" + resultCode + "\"}";
                            traceParams = buildTraceParams(
                                    "{" + "\"url:\"" + "https://auth.example/api-3w-net-id/app/login"
                                            + ",\"method\":GET" + ",\"params\":" + loginParams
                                            + ",\"response\":" + message.obj + "}", "2", "2", "5"
                            );
                        } else {
                            message.what = 3;
                            String errorCode = jsonObject.getString("errorCode");
                            // error 1004: drop the cached access code and retry once
                            if (retryCount < 1 && errorCode != null && errorCode.equals("1004")) {
                                // Worked case: retryCount 0 and errorCode "1004". The count rises
                                // to 1, the code is cleared, and the nested call rebuilds the
                                // query, which fetches a fresh code. If the nested call sees
                                // "1004" again, the count is already 1, so it posts the failure
                                // itself. Then the count returns to 0 and this frame returns
                                // without sending.
                                retryCount++;
                                accessCode = null;
                                loginRequest(network, timeout);
                                retryCount = 0;
                                return;
                            }
                            message.obj = "{\"code\":\"100001\",\"accessToken\":\"" + null
                                    + "\",\"respCode\":\"" + errorCode + "\"}";
                            traceParams = buildTraceParams(
                                    "{" + "\"url:\"" + "https://auth.example/api-3w-net-id/app/login"
                                            + ",\"method\":GET" + ",\"params\":" + loginParams
                                            + ",\"response\":" + message.obj + "}", "2", "2", "5"
                            );
                        }
                        // Both failure branches post their trace before the message is sent below.
                        HttpUtil.postForm("https://auth.example/terminal/log/msg/trace?version=1.1.1", traceParams, 5000);
                    }
                    handler.sendMessage(message);
                } else {
                    // Here the failure message is sent before the trace post, so the listener is
                    // not delayed by it.
                    Logger.error("loginPre", "登录失败");
                    message.obj = "{\"code\":\"100003\",\"respCode\":\"-1\"}";
                    message.what = 3;
                    handler.sendMessage(message);
                    HttpUtil.postForm(
                            "https://auth.example/terminal/log/msg/trace?version=1.1.1",
                            buildTraceParams(
                                    "{" + "\"url:\"" + "https://auth.example/api-3w-net-id/app/login"
                                            + ",\"method\":GET" + ",\"params\":" + loginParams
                                            + ",\"response\":" + message.obj + ",\"interval:\":" + timeout
                                            + "}", "2", "5", "4"
                            ),
                            5000
                    );
                }
            }
        } catch (Exception e) {
            // Any exception becomes a what 3 failure with 100009, and the exception text is traced
            // afterwards.
            Message message = new Message();
            message.obj = "{\"code\":\"100009\",\"respCode\":\"-1\"}";
            message.what = 3;
            handler.sendMessage(message);
            HttpUtil.postForm(
                    "https://auth.example/terminal/log/msg/trace?version=1.1.1",
                    buildTraceParams("{" + "\"exception:\"" + e.toString() + "}", "2", "1", "5"),
                    5000
            );
            e.printStackTrace();
        }
    }

    /**
     * Builds the access-code check query with version 1.0.0 and a fresh msgId. The accessCode is
     * placed after sign in the query but signed in alphabetical position.
     */
    public static String buildCheckAccessCodeQuery() {
        try {
            StringBuffer stringBuffer = new StringBuffer();
            String format = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(System.currentTimeMillis()));
            String authorization = md5(
                    "$" + clientSecret + "$" + clientId + "$" + format + "$"
                            + packageName + "$" + clientSecret + "$"
            );
            // Read once into a local so the signed string and the query carry the same code even
            // if another thread replaces the static field while this runs.
            String code = accessCode;
            // A random UUID is 36 characters; removing its four dashes leaves 32 hex characters,
            // and hashing them gives another 32-character value used as a per-request id.
            String msgId = md5(UUID.randomUUID().toString().replaceAll("-", ""));
            String sign = md5(
                    "accessCode=" + code
                            + "&authorization=" + authorization
                            + "&businessType=1"
                            + "&clientId=" + clientId
                            + "&clientType=Android"
                            + "&msgId=" + msgId
                            + "&netType="
                            + "&packageSign="
                            + "&reqTimestamp=" + format
                            + "&version=1.0.0"
                            + "&clientSecret=" + clientSecret
            );
            stringBuffer.append("?version=1.0.0");
            stringBuffer.append("&clientId=" + clientId);
            stringBuffer.append("&authorization=" + authorization);
            stringBuffer.append("&reqTimeStamp=" + format);
            stringBuffer.append("&clientType=Android");
            stringBuffer.append("&businessType=1");
            stringBuffer.append("&pachageSign=");
            stringBuffer.append("&msgId=" + msgId);
            stringBuffer.append("&netType=");
            stringBuffer.append("&sign=" + sign);
            stringBuffer.append("&accessCode=" + code);
            return stringBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Verifies the number through the begin endpoint with the verification query. Result "0" posts
     * what 4 with an access token and net type and returns content. Every failure posts what 5,
     * and a null body gives 100003.
     */
    public static JSONObject mobileVerifyRequest(Network network, int timeout) {
        JSONObject result = null;
        try {
            Message message = new Message();
            // Clearing the cached code forces the next login to pre-fetch. This happens even when
            // the verification is refused as uninitialized.
            accessCode = null;
            String query = buildVerifyQuery();
            if (!initialized) {
                message.obj = "{\"code\":\"100002\",\"respCode\":\"-1\"}";
                message.what = 5;
                handler.sendMessage(message);
            } else {
                String response = HttpUtil.httpGet("https://auth.example/api-3w-net-id/app/begin" + query, null, network, timeout);
                if (response != null && !response.equals("")) {
                    JSONObject jsonObject = new JSONObject(response);
                    String resultCode = jsonObject.getString("result");
                    JSONObject content;
                    if (resultCode.equals("0")) {
                        message.what = 4;
                        content = jsonObject.getJSONObject("content");
                        String accessToken = content.getString("accessToken");
                        netType = content.getString("netType");
                        message.obj = "{\"code\":\"000000\",\"respCode\":\"" + resultCode + "\",\"accessToken\":\""
                                + accessToken + "\",\"netType\":\"" + netType + "\"}";
                    } else {
                        HashMap traceParams;
                        if (!resultCode.equals("1") && !resultCode.equals("111")) {
                            message.what = 5;
                            message.obj = "{\"code\":\"100001\",\"respCode\":\"" + resultCode + "\",\"accessToken\":\""
                                    + null + "\",\"netType\":\"" + null + "\"}";
                            traceParams = buildTraceParams(
                                    "{" + "\"url:\"" + "https://auth.example/api-3w-net-id/app/begin"
                                            + ",\"method\":GET" + ",\"params\":" + verifyParams
                                            + ",\"response\":" + message.obj + "}", "3", "2", "5"
                            );
                        } else {
                            message.what = 5;
                            message.obj = "{\"code\":\"100001\",\"respCode\":\"" + jsonObject.getString("errorCode")
                                    + "\",\"accessToken\":\"" + null + "\",\"netType\":\"" + null + "\"}";
                            traceParams = buildTraceParams(
                                    "{" + "\"url:\"" + "https://auth.example/api-3w-net-id/app/begin"
                                            + ",\"method\":GET" + ",\"params\":" + verifyParams
                                            + ",\"response\":" + message.obj + "}", "3", "2", "5"
                            );
                        }
                        // Unlike pre-login, verification posts a trace for every result other than
                        // "0", then sends the message.
                        HttpUtil.postForm("https://auth.example/terminal/log/msg/trace?version=1.1.1", traceParams, 5000);
                        content = null;
                    }
                    handler.sendMessage(message);
                    result = content;
                } else {
                    message.obj = "{\"code\":\"100003\",\"respCode\":\"-1\"}";
                    message.what = 5;
                    HttpUtil.postForm(
                            "https://auth.example/terminal/log/msg/trace?version=1.1.1",
                            buildTraceParams(
                                    "{" + "\"url:\"" + "https://auth.example/api-3w-net-id/app/begin"
                                            + ",\"method\":GET" + ",\"params\":" + verifyParams
                                            + ",\"response\":" + message.obj + ",\"interval:\":" + timeout
                                            + "}", "3", "3", "4"
                            ),
                            5000
                    );
                    handler.sendMessage(message);
                }
            }
        } catch (Exception e) {
            // The exception trace is posted before the failure message, so the listener waits for
            // that post to return.
            Message message = new Message();
            message.obj = "{\"code\":\"100009\",\"respCode\":\"-1\"}";
            message.what = 5;
            HttpUtil.postForm(
                    "https://auth.example/terminal/log/msg/trace?version=1.1.1",
                    buildTraceParams("{" + "\"exception:\"" + e.toString() + "}", "2", "1", "5"),
                    5000
            );
            e.printStackTrace();
            handler.sendMessage(message);
        }
        return result;
    }

    /**
     * Builds the pre-login query with businessType 1, a random msgId and the current cellularIp as
     * privateIp. It stores a JSON-like copy in preLoginParams for traces.
     */
    public static String buildPreLoginQuery() {
        try {
            StringBuffer stringBuffer = new StringBuffer();
            String format = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(System.currentTimeMillis()));
            String authorization = md5(
                    "$" + clientSecret + "$" + clientId + "$" + format + "$"
                            + packageName + "$" + clientSecret + "$"
            );
            String msgId = md5(UUID.randomUUID().toString().replaceAll("-", ""));
            // A null cellularIp is written as the text "null" in both the signed string and the
            // query, so the two still agree.
            String ip = cellularIp;
            String sign = md5(
                    "authorization=" + authorization
                            + "&businessType=1"
                            + "&clientId=" + clientId
                            + "&clientType=Android"
                            + "&deviceId="
                            + "&deviceOs="
                            + "&msgId=" + msgId
                            + "&netType="
                            + "&packageSign="
                            + "&privateIp=" + ip
                            + "&reqTimestamp=" + format
                            + "&version=1.1.1"
                            + "&clientSecret=" + clientSecret
            );
            preLoginParams =
                    "{\"version:\"1.1.1"
                            + ",\"clientId:\"" + clientId
                            + ",\"authorization:\"" + authorization
                            + ",\"reqTimeStamp:\"" + format
                            + ",\"clientType:\"Android"
                            + ",\"businessType:\"1"
                            + ",\"pachageSign:\""
                            + ",\"msgId:\"" + msgId
                            + ",\"privateIp:\"" + ip
                            + ",\"netType:\""
                            + ",\"deviceId:\""
                            + ",\"deviceOs:\""
                            + ",\"sign:\"" + sign
                            + "}";
            stringBuffer.append("?version=1.1.1");
            stringBuffer.append("&clientId=" + clientId);
            stringBuffer.append("&authorization=" + authorization);
            stringBuffer.append("&reqTimeStamp=" + format);
            stringBuffer.append("&clientType=Android");
            stringBuffer.append("&businessType=1");
            stringBuffer.append("&pachageSign=");
            stringBuffer.append("&msgId=" + msgId);
            stringBuffer.append("&privateIp=" + ip);
            stringBuffer.append("&netType=");
            stringBuffer.append("&deviceId=");
            stringBuffer.append("&deviceOs=");
            stringBuffer.append("&sign=" + sign);
            return stringBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Checks whether the cached access code is still usable. A usable code reports pre-login
     * success (what 6) from the cached number and net type without fetching again. A missing
     * answer or any exception falls back to a synchronous 1001 pre-login on the same network.
     */
    public static void checkAccessCode(Network network, int timeout) {
        try {
            Logger.debug("WuVerification", "loginPreAccessCode");
            Message message = new Message();
            String query = buildCheckAccessCodeQuery();
            String response = HttpUtil.httpGet("https://auth.example/api-3w-net-id/app/check/accessCode" + query, null,
                    network, timeout);
            if (response == null || response.equals("")) {
                preLoginRequest(network, timeout, 1001);
                return;
            }

            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getString("result").equals("0")) {
                JSONObject content = jsonObject.getJSONObject("content");
                String isValid = content.getString("isValid");
                String remainTime = content.getString("remainTime");
                // an invalid or nearly expired access code triggers a fresh pre-login
                if (!isValid.equals("1") || Integer.parseInt(remainTime) < 60) {
                    startRequest(context, timeout, 1001);
                    return;
                }
                message.what = 6;
                message.obj = "{\"code\":\"000000\",\"respCode\":\"0\",\"maskMobile\":\""
                        + maskMobile + "\",\"netType\":\"" + netType + "\"}";
            } else {
                // A non-zero result is also reported as success with the cached values and
                // respCode "0", so only an invalid or short-lived code forces a refresh.
                message.what = 6;
                message.obj = "{\"code\":\"000000\",\"respCode\":\"0\",\"maskMobile\":\""
                        + maskMobile + "\",\"netType\":\"" + netType + "\"}";
            }
            handler.sendMessage(message);
        } catch (Exception e) {
            // This also catches NumberFormatException when remainTime is not an integer, and
            // JSONException for missing fields. Both end in the fallback pre-login.
            preLoginRequest(network, timeout, 1001);
            e.printStackTrace();
        }
    }

    /**
     * Scans every interface for a non-loopback IPv4 address that differs from the Wi-Fi address.
     * An address on rmnet0 or rmnet_data0 wins; otherwise the last other match is used. It returns
     * null when nothing qualifies or when listing the interfaces fails.
     */
    public static String getCellularIp() {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            String otherIp = null;
            String rmnetIp = null;
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress address = inetAddresses.nextElement();
                    // getWifiIp is called again for each candidate address and reads the static
                    // context, so context must already be set.
                    if (!address.isLoopbackAddress() && (address instanceof Inet4Address)
                            && !address.getHostAddress().equals(getWifiIp())) {
                        // rmnet interfaces are the cellular ones
                        if (networkInterface.getDisplayName().equals("rmnet0") || networkInterface.getDisplayName().equals("rmnet_data0")) {
                            // When several rmnet addresses exist, the last one enumerated is kept.
                            rmnetIp = address.getHostAddress();
                            Logger.log("WuVerification", "[" + networkInterface.getDisplayName() + "] -> " + rmnetIp);
                        } else {
                            otherIp = address.getHostAddress();
                            Logger.log("WuVerification", "[" + networkInterface.getDisplayName() + "] -> " + otherIp);
                        }
                    }
                }
            }
            return rmnetIp != null ? rmnetIp : otherIp;
        } catch (SocketException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns true for every SIM state except unknown and absent, so states such as PIN-locked
     * count as present. Any exception, such as a missing telephony service, counts as no SIM.
     */
    public static boolean ishasSimCard(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int simState = telephonyManager.getSimState();
            return simState != TelephonyManager.SIM_STATE_UNKNOWN && simState != TelephonyManager.SIM_STATE_ABSENT;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
