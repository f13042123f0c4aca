package com.qihoo.pushsdk.config;

import android.content.Context;

import com.qihoo.pushsdk.utils.AppContext;
import com.qihoo.qpush.device.DeviceIdentifier;
import com.qihoo.sdk.report.header.HashUtils;

/**
 * How the server list is asked for: the product (the app's package), a checksum of the device,
 * how often a list may fail before it is dropped, and how long it lives.
 */
public class ServerConfig {
    private static final ServerConfig instance = new ServerConfig();

    public static ServerConfig getInstance() {
        return instance;
    }

    public int getMaxRetryCount() {
        return 3;
    }

    public long getListLifetimeMillis() {
        return 24 * 3600 * 1000L;
    }

    public String getProduct() {
        Context context = AppContext.getContext();
        return context == null ? "" : context.getPackageName();
    }

    public String getChecksum() {
        Context context = AppContext.getContext();
        return context == null ? "" : HashUtils.md5(DeviceIdentifier.getDeviceId(context, DeviceIdentifier.IdType.AndroidID));
    }
}
