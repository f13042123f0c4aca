package com.qihoo.gamecenter.sdk.matrix;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.qihoo.antispam.holmes.config.AppConfigInfo;
import com.qihoo.antispam.holmes.core.CipherDataBuilder;
import com.qihoo.antispam.holmes.core.CloudConfigManager;
import com.qihoo.antispam.holmes.upload.EventDispatcher;
import com.qihoo.antispam.holmes.upload.ProfileUploader;
import com.qihoo.antispam.security.PackageUtils;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.protocols.CPCallBackMgr;
import com.qihoo.pushsdk.PushSdkWorker;
import com.qihoo.qpush.report.QHStatAgent;
import com.qihoo.sdk.qhdeviceid.QHDevice;
import com.qihoo.sdk.report.header.CommonUtil;
import com.qihoo.sdkplugging.host.ApkPluggingManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's front. The game hands it its activity and lifecycle; SDK screens are started from
 * here and their answers come back to the caller's IDispatcherCallback on the main thread. The
 * stats agent, the plugin host, the push part and the anti-spam part start with the application;
 * the agent counts the game's sessions and role reports.
 */
public class Matrix {
    /** Ties a started screen to the callback that waits for its answer. */
    private static final String EXTRA_REQUEST = "matrix_request";

    private static final Map<Integer, IDispatcherCallback> sPending = new HashMap<Integer, IDispatcherCallback>();
    private static int sNextRequest;
    private static Context sAppContext;
    private static Activity sActivity;
    private static CPCallBackMgr.MatrixCallBack sCallBack;
    private static EventDispatcher sEventDispatcher;

    public static void initInApplication(Application application) {
        sAppContext = application.getApplicationContext();
        QHStatAgent.init(application);
        ApkPluggingManager.getInstance().start(application);
        PushSdkWorker.init(application);
        startAntiSpam(application);
    }

    /**
     * Uploads the device profile under the app's own values and starts the event sampling; each
     * screen-on and time tick gives a new uploader, which takes the saved module states, another
     * chance. The dispatcher is kept, as its receiver holds it only weakly.
     */
    private static void startAntiSpam(Application application) {
        final AppConfigInfo info = new AppConfigInfo();
        info.context = sAppContext;
        info.packageName = sAppContext.getPackageName();
        try {
            info.appVersion = PackageUtils.getVersionName(sAppContext);
        } catch (Exception e) {
            info.appVersion = "";
        }
        info.appKey = CommonUtil.getAppKey(sAppContext);
        info.channel = QHStatAgent.getChannel(sAppContext);
        info.m1 = QHDevice.getDeviceId(sAppContext, 20);
        info.m2 = QHDevice.getDeviceId(sAppContext, QHDevice.DataType.M2);
        final CloudConfigManager cloudConfig = new CloudConfigManager(info);
        new ProfileUploader(cloudConfig, info, new CipherDataBuilder()).upload();
        sEventDispatcher = new EventDispatcher();
        sEventDispatcher.addListener(new EventDispatcher.Listener() {
            @Override
            public void onEvent(int code) {
                new ProfileUploader(cloudConfig, info, new CipherDataBuilder()).upload();
            }
        });
        sEventDispatcher.register(application);
    }

    public static void setActivity(Activity activity, CPCallBackMgr.MatrixCallBack callBack, boolean isLandscape) {
        sActivity = activity;
        sCallBack = callBack;
    }

    public static void onStart(Activity activity) {
        sActivity = activity;
    }

    public static void onResume(Activity activity) {
        sActivity = activity;
        QHStatAgent.onResume(activity);
    }

    public static void onPause(Activity activity) {
        sActivity = activity;
        QHStatAgent.onPause(activity);
    }

    public static void onStop(Activity activity) {
        sActivity = activity;
    }

    public static void onRestart(Activity activity) {
        sActivity = activity;
    }

    /** The game is gone: its activity and callback are let go. */
    public static void destroy(Activity activity) {
        if (sActivity == activity) {
            sActivity = null;
            sCallBack = null;
        }
    }

    /** Starts the SDK screen that the intent names; its answer goes to callback. */
    public static synchronized void invokeActivity(Context context, Intent intent, IDispatcherCallback callback) {
        int request = ++sNextRequest;
        sPending.put(request, callback);
        intent.putExtra(EXTRA_REQUEST, request);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void execute(Context context, Intent intent, IDispatcherCallback callback) {
        invokeActivity(context, intent, callback);
    }

    /** An SDK screen answers the intent it was started with. */
    public static void onScreenResult(Intent request, final String data) {
        final IDispatcherCallback callback;
        synchronized (Matrix.class) {
            callback = sPending.remove(request.getIntExtra(EXTRA_REQUEST, -1));
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinished(data);
                }
            });
        }
    }

    /** A request that the SDK makes of the game (258: switch account) goes to its MatrixCallBack. */
    public static void onSdkRequest(int functionCode, String functionParams) {
        if (sCallBack != null) {
            sCallBack.execute(sActivity, functionCode, functionParams);
        }
    }

    public static void statEventInfo(Context context, HashMap<String, Object> eventParams) {
        QHStatAgent.onEvent(context, "roleInfo", eventParams);
    }
}
