package com.qihoo.antispam.holmes.config;

import android.content.Context;

import com.qihoo.antispam.security.HardwareInfo;

/**
 * The host app's facts and the upload switches for one ProfileUploader. DeviceInfoCollector
 * writes m1Obtained back while it collects.
 */
public class AppConfigInfo {
    public Context context;
    public String appKey;
    public String channel;
    public String packageName;
    public String appVersion;
    public String sdkVersion = AppConfig.sdkVersion;
    public Integer sdkUpdateVersion = Integer.valueOf(AppConfig.sdkVersionCode);
    public String sdkInstanceId;
    public String instanceId;
    public String organization;
    public String productId;
    public String m1;
    public String m2;
    public String osVersion = HardwareInfo.getOsVersion();
    public String deviceModel = HardwareInfo.getModel();
    /** Set by DeviceInfoCollector.buildDeviceInfo: true once the phone ids and m1 were read. */
    public volatile boolean m1Obtained;
    /** How many times the uploader waits for READ_PHONE_STATE while m1 is missing. */
    public int m1RetryCount = AppConfig.retryTimes;
    public boolean debugMode = AppConfig.devMode;
    public boolean forceUpload;
    /** The strategy for HttpRequest.pickUrl. */
    public int serverUrl;
    public boolean testServerMode;
    public String testServerUrl;
}
