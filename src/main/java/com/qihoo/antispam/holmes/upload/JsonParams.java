package com.qihoo.antispam.holmes.upload;

import org.json.JSONObject;

/**
 * The device info that DeviceInfoCollector fills.
 */
public class JsonParams extends JSONObject {
}
