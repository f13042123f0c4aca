package com.qihoo.gamecenter.sdk.common;

/**
 * The version of this SDK.
 */
public class SDKVersion {
    public static final int SDK_NEW_VERSION_CODE = 752;
}
