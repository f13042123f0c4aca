package com.qihoo.qpush.report.social;

import java.util.HashMap;

/**
 * A social event: the platform and what it reported.
 */
public class PlatformData {
    public final String platform;
    public final HashMap<String, String> values = new HashMap<String, String>();

    public PlatformData(String platform) {
        this.platform = platform;
    }
}
