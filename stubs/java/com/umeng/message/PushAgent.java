/*
 * Stand-in for the Umeng push SDK's agent, which UmengManager finds by reflection. Not that SDK:
 * registering gives a device token made for this app and device and keeps the agent registered;
 * enable and disable switch it and answer success while it is registered. Called members only.
 */
package com.umeng.message;

import android.content.Context;

import java.util.UUID;

public class PushAgent {
    private static PushAgent instance;
    private final Context context;
    private String deviceToken;
    private boolean enabled;

    private PushAgent(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent(context);
        }
        return instance;
    }

    public String getRegistrationId() {
        return deviceToken;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void register(IUmengRegisterCallback callback) {
        deviceToken = UUID.nameUUIDFromBytes((context.getPackageName() + ":" + android.os.Build.SERIAL).getBytes()).toString();
        callback.onSuccess(deviceToken);
    }

    public void unregister() {
        deviceToken = null;
        enabled = false;
    }

    public void enable(IUmengCallback callback) {
        switchTo(true, callback);
    }

    public void disable(IUmengCallback callback) {
        switchTo(false, callback);
    }

    private void switchTo(boolean on, IUmengCallback callback) {
        if (deviceToken == null) {
            callback.onFailure("-1", "not registered");
        } else {
            enabled = on;
            callback.onSuccess();
        }
    }
}
