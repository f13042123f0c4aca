package com.qihoo.antispam.holmes.core;

import android.text.TextUtils;

import com.qihoo.antispam.holmes.config.AppConfig;
import com.qihoo.antispam.holmes.config.AppConfigInfo;
import com.qihoo.antispam.holmes.http.HttpRequest;
import com.qihoo.antispam.holmes.upload.BlockingValue;
import com.qihoo.antispam.security.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the cloud config from AppConfig.deviceConfSecureUrl when created. Its entries are kept
 * in the static fields that the collectors and the uploader read; devicesInfo is the whole config
 * (class_field, commands, filescpu, ...).
 */
public class CloudConfigManager {
    public static String configTime;
    public static String cloudConfigVersion;
    public static String aesKey;
    public static String encCommands;
    public static String encFiles;
    public static String encRiskCharacteristics;
    public static String devicesInfo;

    private final BlockingValue loaded = new BlockingValue();
    private volatile int uploadInterval = AppConfig.uploadInterval;

    public CloudConfigManager(final AppConfigInfo appConfig) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("appkey", String.valueOf(appConfig.appKey));
                params.put("sdkver", AppConfig.sdkVersion);
                loaded.set(load(HttpRequest.doRequestGet(AppConfig.deviceConfSecureUrl, params)));
            }
        }, "holmes-config").start();
    }

    private boolean load(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        try {
            JSONObject config = new JSONObject(text);
            configTime = config.optString("config_time", null);
            cloudConfigVersion = config.optString("cloud_config_version", null);
            aesKey = config.optString("aes_key", null);
            encCommands = config.optString("commands", null);
            encFiles = config.optString("files", null);
            encRiskCharacteristics = config.optString("risk_characteristics", null);
            uploadInterval = config.optInt("upload_interval", AppConfig.uploadInterval);
            devicesInfo = text;
            return true;
        } catch (JSONException e) {
            Logger.error(e, "cloud config: %s", e.toString());
            return false;
        }
    }

    /** Waits up to a minute for the fetch; false when it failed. */
    public boolean waitForConfig() throws InterruptedException, TimeoutException {
        return Boolean.TRUE.equals(loaded.get(60 * 1000L));
    }

    /** Milliseconds between uploads: the config's upload_interval, else AppConfig.uploadInterval. */
    public int getUploadInterval() {
        return uploadInterval;
    }
}
