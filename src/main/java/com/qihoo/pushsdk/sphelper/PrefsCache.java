/*
 * Keeps values in a private SharedPreferences file and mirrors them in an in-memory map held
 * through a soft reference. Repeated reads are then served from memory, and a write of a value
 * already cached is skipped. putValue commits to disk first and then caches the value. getString
 * checks the cache and, on a miss, reads the file through readValue and caches whatever it got.
 * remove and clear update the cache as well as the file, so the two do not drift apart.
 */
package com.qihoo.pushsdk.sphelper;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

class PrefsCache {
    /**
     * Holds the key-to-value map through a soft reference, so the garbage collector may drop every
     * cached entry under memory pressure. Each accessor checks for both a missing reference and a
     * cleared one. A cleared map only means values are read from the file again.
     */
    private static SoftReference cache;

    /**
     * All methods share one private file named "push_share". A null Context gives null here, which
     * the typed readers turn into their default and putValue and remove turn into a no-op.
     */
    private static SharedPreferences getPrefs(Context con) {
        if (con == null) {
            return null;
        }
        return con.getSharedPreferences("push_share", Context.MODE_PRIVATE);
    }

    @SuppressWarnings("unchecked")
    private static Object getCached(String k) {
        if (cache == null) {
            return null;
        }

        Map m = (Map) cache.get();
        return m == null ? null : m.get(k);
    }

    /**
     * Recreates the map whenever the reference is missing or cleared, so a put always lands in a
     * live map. A null value is stored too, and getCached then reports it the same way as a miss.
     */
    private static void putCached(String k, Object v) {
        Map m;
        if (cache == null) {
            m = new HashMap();
            cache = new SoftReference(m);
        } else {
            m = (Map) cache.get();
            if (m == null) {
                m = new HashMap();
                cache = new SoftReference(m);
            }
        }
        m.put(k, v);
    }

    private static void clearCache() {
        if (cache == null) {
            return;
        }

        Map m = (Map) cache.get();
        if (m != null) {
            m.clear();
        }
    }

    /**
     * Writes through with a synchronous commit and then caches. When the cache already holds an
     * equal value the write is skipped, so storing Integer 5 twice commits once. Only Boolean,
     * String, Integer, Long and Float reach the editor. Any other type commits an empty edit but
     * is still cached, so getString serves it from memory.
     */
    static synchronized void putValue(Context con, String k, Object v) {
        SharedPreferences prefs = getPrefs(con);
        if (null == prefs) {
            return;
        }
        if (v.equals(getCached(k))) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (v instanceof Boolean) {
            editor.putBoolean(k, (Boolean) v);
        }

        if (v instanceof String) {
            editor.putString(k, (String) v);
        }

        if (v instanceof Integer) {
            editor.putInt(k, (Integer) v);
        }

        if (v instanceof Long) {
            editor.putLong(k, (Long) v);
        }

        if (v instanceof Float) {
            editor.putFloat(k, (Float) v);
        }

        editor.commit();
        putCached(k, v);
    }

    /**
     * Always returns text, so a cached Integer 7 gives "7". On a miss the third argument goes to
     * readValue as a type name such as "int", not as a fallback value. A missing key reads back as
     * null, which is cached and concatenated into the text "null". Because a cached null counts as
     * a miss, the next call reads the file again.
     */
    static String getString(Context con, String k, String defValue) {
        String result = "";
        Object obj = getCached(k);
        if (obj != null) {
            result = result + obj;
        } else {
            obj = readValue(con, k, defValue);
            putCached(k, obj);
            result = result + obj;
        }

        return result;
    }

    /**
     * Returns null for an absent key without calling any reader. Otherwise it picks the typed read
     * by a case-insensitive type name, and "string_set" is read as a plain string. An unmatched
     * name also gives null.
     */
    private static Object readValue(Context con, String k, String flag) {
        Object ret = null;
        if (contains(con, k)) {
            if (flag.equalsIgnoreCase("string")) {
                ret = readString(con, k, null);
            } else if (flag.equalsIgnoreCase("boolean")) {
                ret = readBoolean(con, k, false);
            } else if (flag.equalsIgnoreCase("int")) {
                ret = readInt(con, k, 0);
            } else if (flag.equalsIgnoreCase("long")) {
                ret = readLong(con, k, 0);
            } else if (flag.equalsIgnoreCase("float")) {
                ret = readFloat(con, k, 0);
            } else if (flag.equalsIgnoreCase("string_set")) {
                ret = readString(con, k, null);
            }
        }
        return ret;
    }

    private static String readString(Context con, String k, String defValue) {
        SharedPreferences prefs = getPrefs(con);
        return null == prefs ? defValue : prefs.getString(k, defValue);
    }

    private static int readInt(Context con, String k, int defValue) {
        SharedPreferences prefs = getPrefs(con);
        return null == prefs ? defValue : prefs.getInt(k, defValue);
    }

    private static float readFloat(Context con, String k, float defValue) {
        SharedPreferences prefs = getPrefs(con);
        return null == prefs ? defValue : prefs.getFloat(k, defValue);
    }

    private static boolean readBoolean(Context con, String k,
                                       boolean defValue) {
        SharedPreferences prefs = getPrefs(con);
        return null == prefs ? defValue : prefs.getBoolean(k, defValue);
    }

    private static long readLong(Context con, String k, long defValue) {
        SharedPreferences prefs = getPrefs(con);
        return null == prefs ? defValue : prefs.getLong(k, defValue);
    }

    /**
     * A null Context counts as not containing the key.
     */
    static boolean contains(Context con, String k) {
        SharedPreferences prefs = getPrefs(con);
        return null == prefs ? false : prefs.contains(k);
    }

    /**
     * Removes the key from the file and then from the live cache map, if there is one, so
     * getString cannot serve the old value from memory.
     */
    static void remove(Context con, String k) {
        SharedPreferences prefs = getPrefs(con);
        if (null == prefs) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(k);
        editor.commit();
        Map m = cache == null ? null : (Map) cache.get();
        if (m != null) {
            m.remove(k);
        }
    }

    /**
     * Empties the whole file and then every cached entry.
     */
    static void clear(Context con) {
        SharedPreferences.Editor editor = getPrefs(con).edit();
        editor.clear();
        editor.commit();
        clearCache();
    }

    /**
     * Reads straight from the file and bypasses the cache.
     */
    static Map getAll(Context con) {
        return getPrefs(con).getAll();
    }
}
