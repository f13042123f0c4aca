package com.qihoo.antispam.security;

import com.qihoo.antispam.holmes.config.AppConfig;

/**
 * Values for the upload's form fields.
 */
public class DeviceInfoUtils {

    /** The SDK's check string (chs): its signature and version code. */
    public static String getChs() {
        return AppConfig.sdkSignature;
    }
}
