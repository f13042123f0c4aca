/*
 * Drives a push agent entirely through reflection, so a missing library shows up only as a caught
 * exception. Each public method loads com.umeng.message.PushAgent by name, gets its singleton
 * through the static getInstance(Context) and invokes one method on it. register runs only when
 * the stored open-status preference is on. It passes a dynamic proxy of IUmengRegisterCallback
 * whose onSuccess first calls enable and then hands the device token to the caller's Callback.
 * enable and disable share umengAble, whose proxy calls unregister after a successful disable, so
 * disabling chains into unregistering.
 */
package com.qihoo.manufacturer;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.pushsdk.utils.LogUtils;
import com.qihoo.pushsdk.utils.SharePreferenceUtils;
import com.qihoo.qdas.QDasManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class UmengManager {

    private static final String TAG = UmengManager.class.getSimpleName();

    /**
     * Listener for register. Its methods run inside the proxy handler's try block, so anything
     * they throw is swallowed there.
     */
    public interface Callback {

        void onSuccess(String deviceToken);

        void onFailure(String errorCode, String errorDesc);
    }

    public static void register(final Context context, final Callback callback) {
        // Returns without touching the agent or the callback when the preference is off, so the
        // caller gets no result at all in that case.
        if (!SharePreferenceUtils.getInstance(context).getUmengOpenStatus()) {
            return;
        }
        try {
            Class umengPushAgentClazz = Class.forName("com.umeng.message.PushAgent");

            // get instance
            Method getInstance = umengPushAgentClazz.getMethod("getInstance", Context.class);
            // The receiver is null because getInstance is static.
            Object umengPushAgent = getInstance.invoke(null, context);

            // Register
            Class umengRegisterCallbackClazz = Class.forName("com.umeng.message.IUmengRegisterCallback");
            // proxy
            Object umengCallback = Proxy.newProxyInstance(context.getApplicationContext().getClassLoader(), new Class[]{umengRegisterCallbackClazz},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            try {
                                // The handler dispatches on the method name only. args[0] is cast
                                // to String, so a differently typed argument throws and is
                                // silently swallowed by the catch below, as is any exception from
                                // enable or the callback.
                                if (TextUtils.equals(method.getName(), "onSuccess")) {
                                    enable(context);
                                    String deviceToken = (String) args[0];
                                    if (callback != null) {
                                        callback.onSuccess(deviceToken);
                                    }

                                }

                                if (TextUtils.equals(method.getName(), "onFailure")) {
                                    String code = (String) args[0];
                                    String desc = (String) args[1];
                                    if (callback != null) {
                                        callback.onFailure(code, desc);
                                    }

                                }
                            } catch (Throwable e) {

                            }
                            // Both callback methods are void, so null is what the proxy returns
                            // for them.
                            return null;
                        }
                    });

            //  register
            Method register = umengPushAgentClazz.getMethod("register", umengRegisterCallbackClazz);
            // The outcome reaches the caller only through the proxy above, never through this
            // call's return value.
            register.invoke(umengPushAgent, umengCallback);
        } catch (Throwable e) {
            // Any failure, including the agent class being absent, is reported to QDasManager and
            // logged; the caller's Callback is not notified.
            QDasManager.onError(context, e, "");
            LogUtils.i(TAG, "Throwable :" + e.toString());
        }


    }

    /**
     * Unlike register, this does not check the open-status preference. It is also called from
     * umengAble's handler after a successful disable.
     */
    public static void unregister(final Context context) {

        try {
            Class umengPushAgentClazz = Class.forName("com.umeng.message.PushAgent");
            // get instance
            Method getInstance = umengPushAgentClazz.getMethod("getInstance", Context.class);
            Object umengPushAgent = getInstance.invoke(null, context);
            // unregister
            Method unregister = umengPushAgentClazz.getMethod("unregister");
            unregister.invoke(umengPushAgent);
        } catch (Throwable e) {
            QDasManager.onError(context, e, "");
            LogUtils.i(TAG, "Throwable :" + e.toString());
        }
    }

    public static void enable(final Context context) {
        umengAble(context, "enable");
    }

    public static void disable(final Context context) {

        umengAble(context, "disable");
    }

    /**
     * Looks up methodName(IUmengCallback) on the agent, so only names the agent declares with that
     * signature work; any other name ends in a caught NoSuchMethodException.
     */
    private static void umengAble(final Context context, final String methodName) {
        try {
            Class umengPushAgentClazz = Class.forName("com.umeng.message.PushAgent");
            // get instance
            Method getInstance = umengPushAgentClazz.getMethod("getInstance", Context.class);
            Object umengPushAgent = getInstance.invoke(null, context);
            Class umengCallbackClazz = Class.forName("com.umeng.message.IUmengCallback");
            // proxy
            Object umengCallback = Proxy.newProxyInstance(context.getApplicationContext().getClassLoader(), new Class[]{umengCallbackClazz},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            if (method != null) {
                                try {
                                    if (TextUtils.equals(method.getName(), "onSuccess")) {
                                        // A successful disable is followed by unregistering the
                                        // agent; a successful enable triggers nothing further.
                                        if (TextUtils.equals(methodName, "disable")) {
                                            unregister(context);
                                        }

                                    }
                                    if (TextUtils.equals(method.getName(), "onFailure")) {

                                    }
                                } catch (Throwable e) {

                                }
                            }
                            return null;
                        }
                    });

            Method enable = umengPushAgentClazz.getMethod(methodName, umengCallbackClazz);
            enable.invoke(umengPushAgent, umengCallback);
        } catch (Throwable e) {
            // Failures here are reported to QDasManager but, unlike register and unregister, not
            // logged.
            QDasManager.onError(context, e, "");
        }
    }
}
