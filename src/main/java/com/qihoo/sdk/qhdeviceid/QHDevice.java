package com.qihoo.sdk.qhdeviceid;

import android.content.Context;

import com.qihoo.antispam.security.DeviceIdProvider;
import com.qihoo.qpush.device.DeviceIdentifier;

/**
 * Device ids: the numbered kinds come from DeviceIdProvider, the named ones from
 * DeviceIdentifier's stored ids.
 */
public class QHDevice {

    public enum DataType {
        IMEI, SerialNo, M2
    }

    public static String getDeviceId(Context context, int type) {
        return DeviceIdProvider.getDeviceIdByType(context, type);
    }

    public static String getDeviceId(Context context, DataType type) {
        return DeviceIdentifier.getDeviceId(context, DeviceIdentifier.IdType.valueOf(type.name()));
    }
}
