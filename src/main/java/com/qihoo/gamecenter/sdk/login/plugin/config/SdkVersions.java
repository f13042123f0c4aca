/*
 * Resolves the insdk version by falling back from the intent extra to PluginUtils.getSdkVersion()
 * and then to "default".
 */
package com.qihoo.gamecenter.sdk.login.plugin.config;

import android.content.Intent;
import android.text.TextUtils;

public class SdkVersions {
    public static String getInsdkVersion(Intent intent) {
        String insdkVersion = null;
        if (intent != null) {
            insdkVersion = intent.getStringExtra("insdk_version");
        }
        // A null and an empty string both count as missing here.
        if (TextUtils.isEmpty(insdkVersion)) {
            insdkVersion = PluginUtils.getSdkVersion();
        }
        if (TextUtils.isEmpty(insdkVersion)) {
            insdkVersion = "default";
        }
        return insdkVersion;
    }
}
