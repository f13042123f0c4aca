/*
 * Reads Android system properties through reflection on the hidden android.os.SystemProperties
 * class. get first calls init, which looks up the class and its get and getInt methods and caches
 * them in static fields. get then invokes the cached get method with the key.
 */
package com.qihoo.gamecenter.sdk.common.l;

import java.lang.reflect.Method;

public class SystemPropertyWrap {
    private static Class  systemPropertyClass = null;
    private static Method getMethod = null;
    private static Method getIntMethod = null;


    public static String get(String key){
        init();
        String value = null;
        try {
            // The method is static, so the receiver argument is ignored; any failure is logged and
            // get returns null.
            value = (String)getMethod.invoke(systemPropertyClass, key);
        } catch (Throwable e) {
            Logger.log("AndroidSystemPropertyWrap", "get error!", e);
        }  
        Logger.log("AndroidSystemPropertyWrap", "get ", key, " = ", value);
        return value;
    }


    private static void init(){
        try {
            // The lookup runs only while the class is still unresolved; once it is found, the
            // lookup is not repeated.
            if(systemPropertyClass == null){
                systemPropertyClass = Class.forName("android.os.SystemProperties");
                getMethod = systemPropertyClass.getDeclaredMethod("get", new Class[]{String.class});
                getMethod.setAccessible(true);
                getIntMethod = systemPropertyClass.getDeclaredMethod("getInt", new Class[]{String.class, Integer.TYPE});
                getIntMethod.setAccessible(true);
            }
              
        }  catch (Throwable e) {
            Logger.log("AndroidSystemPropertyWrap", "init error!", e);
        }  
    }

}
