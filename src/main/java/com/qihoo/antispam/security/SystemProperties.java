package com.qihoo.antispam.security;

import java.lang.reflect.Method;

/**
 * Reads system properties through reflection on android.os.SystemProperties; any failure gives
 * the default.
 */
public class SystemProperties {

    public static int getInt(String key, int def) {
        return (Integer) get("getInt", int.class, key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        return (Boolean) get("getBoolean", boolean.class, key, def);
    }

    private static Object get(String getter, Class<?> type, String key, Object def) {
        try {
            Method method = Class.forName("android.os.SystemProperties").getMethod(getter, String.class, type);
            return method.invoke(null, key, def);
        } catch (Exception e) {
            Logger.error(e, e.toString());
            return def;
        }
    }
}
