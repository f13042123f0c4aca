package com.qihoo.pushsdk.cx;

import android.content.Context;

import com.qihoo.gamecenter.sdk.common.SDKVersion;
import com.qihoo.gamecenter.sdk.common.utils.DebugConfig;
import com.qihoo.pushsdk.utils.SharePreferenceUtils;

/**
 * The push client's settings.
 */
public class PushClientConfig {

    public static boolean isIsTestServer() {
        return DebugConfig.isTestServer();
    }

    public static String getSDKVersion() {
        return String.valueOf(SDKVersion.SDK_NEW_VERSION_CODE);
    }

    public static boolean isSupportOpenApi(Context context) {
        return SharePreferenceUtils.getInstance(context).getSupportOpenApi();
    }
}
