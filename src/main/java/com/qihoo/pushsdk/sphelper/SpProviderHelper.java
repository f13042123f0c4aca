/*
 * Reads and writes typed settings through a content provider whose authority is the app's package
 * name plus ".sdk.sp.helper", with the value type and the key as path segments. init must run
 * first to store the application Context, and every call checks it and throws
 * IllegalStateException when it is missing. Setters send the value in a ContentValues entry named
 * "value" through update. Getters receive the value as the text returned by getType and parse it.
 * Each call acquires an unstable provider client and releases it in finally, and any failure goes
 * to QDasManager.onError and becomes a silent no-op or the default.
 */
package com.qihoo.pushsdk.sphelper;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.qihoo.qdas.QDasManager;

public class SpProviderHelper {

    /**
     * Set by init and shared by every caller in the process; it stays null until init runs.
     */
    public static Context appContext;

    public static void checkInitialized() {
        if (appContext == null) {
            throw new IllegalStateException("context has not been initialed");
        }
    }

    /**
     * Stores the application Context rather than the one passed in, so an Activity given here is
     * not held by the static field.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized void setBoolean(String key, Boolean value) {
        checkInitialized();

        ContentProviderClient contentProviderClient = null;
        try {
            Uri uri = Uri.parse("content://" + appContext.getPackageName() + ".sdk.sp.helper/boolean/" + key);
            // An unstable client means the death of the provider's process shows up here as an
            // exception, which the catch reports, instead of also ending this process.
            contentProviderClient = appContext.getContentResolver().acquireUnstableContentProviderClient(uri);
            if (contentProviderClient != null) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("value", value);
                // The null selection and arguments leave the provider to find the entry from the
                // URI alone.
                contentProviderClient.update(uri, contentValues, null, null);
            }
        } catch (Throwable e) {
            // Catching Throwable reports even Errors from the provider call instead of rethrowing
            // them, and the caller is not told the write failed.
            QDasManager.onError(appContext, e, "error_qihoo");
        } finally {
            // Release runs on every path, including after a failed update, so no client is left
            // acquired.
            if (contentProviderClient != null) {
                contentProviderClient.release();
            }
        }
    }

    /**
     * Same path as setBoolean under the "string" segment. A null value is sent as a null "value"
     * entry.
     */
    public static synchronized void setString(String key, String value) {
        checkInitialized();
        ContentProviderClient contentProviderClient = null;
        try {
            Uri uri = Uri.parse("content://" + appContext.getPackageName() + ".sdk.sp.helper/string/" + key);
            contentProviderClient = appContext.getContentResolver().acquireUnstableContentProviderClient(uri);
            if (contentProviderClient != null) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("value", value);
                contentProviderClient.update(uri, contentValues, null, null);
            }
        } catch (Throwable e) {
            QDasManager.onError(appContext, e, "error_qihoo");
        } finally {
            if (contentProviderClient != null) {
                contentProviderClient.release();
            }
        }
    }

    /**
     * Same path as setBoolean under the "int" segment.
     */
    public static synchronized void setInt(String key, Integer value) {
        checkInitialized();
        ContentProviderClient contentProviderClient = null;
        try {
            Uri uri = Uri.parse("content://" + appContext.getPackageName() + ".sdk.sp.helper/int/" + key);
            contentProviderClient = appContext.getContentResolver().acquireUnstableContentProviderClient(uri);
            if (contentProviderClient != null) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("value", value);
                contentProviderClient.update(uri, contentValues, null, null);
            }
        } catch (Throwable e) {
            QDasManager.onError(appContext, e, "error_qihoo");
        } finally {
            if (contentProviderClient != null) {
                contentProviderClient.release();
            }
        }
    }

    /**
     * Same path as setBoolean under the "long" segment.
     */
    public static synchronized void setLong(String key, Long value) {
        checkInitialized();
        ContentProviderClient contentProviderClient = null;
        try {
            Uri uri = Uri.parse("content://" + appContext.getPackageName() + ".sdk.sp.helper/long/" + key);
            contentProviderClient = appContext.getContentResolver().acquireUnstableContentProviderClient(uri);
            if (contentProviderClient != null) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("value", value);
                contentProviderClient.update(uri, contentValues, null, null);
            }
        } catch (Throwable e) {
            QDasManager.onError(appContext, e, "error_qihoo");
        } finally {
            if (contentProviderClient != null) {
                contentProviderClient.release();
            }
        }
    }

    /**
     * The value comes back through getType rather than a query, so it is always text. A null
     * answer or the literal text "null" maps to defaultValue, and so do a missing provider and any
     * error.
     */
    public static String getString(String key, String defaultValue) {
        checkInitialized();
        ContentProviderClient contentProviderClient = null;
        try {
            Uri uri = Uri.parse("content://" + appContext.getPackageName() + ".sdk.sp.helper/string/" + key);
            contentProviderClient = appContext.getContentResolver().acquireUnstableContentProviderClient(uri);
            if (contentProviderClient == null) {
                return defaultValue;
            }
            String type = contentProviderClient.getType(uri);
            return (type == null || type.equals("null")) ? defaultValue : type;
        } catch (Throwable e) {
            QDasManager.onError(appContext, e, "error_qihoo");
        } finally {
            if (contentProviderClient != null) {
                contentProviderClient.release();
            }
        }
        // Reached only after an exception, because every path through the try returns; the finally
        // block has already released the client.
        return defaultValue;
    }

    /**
     * The text is parsed as a decimal int. "42" gives 42, while "4x" throws NumberFormatException,
     * which is reported and yields defaultValue.
     */
    public static int getInt(String key, int defaultValue) {
        checkInitialized();
        ContentProviderClient contentProviderClient = null;
        try {
            Uri uri = Uri.parse("content://" + appContext.getPackageName() + ".sdk.sp.helper/int/" + key);
            contentProviderClient = appContext.getContentResolver().acquireUnstableContentProviderClient(uri);
            if (contentProviderClient == null) {
                return defaultValue;
            }
            String type = contentProviderClient.getType(uri);
            return (type == null || type.equals("null")) ? defaultValue : Integer.parseInt(type);
        } catch (Throwable e) {
            QDasManager.onError(appContext, e, "error_qihoo");
        } finally {
            if (contentProviderClient != null) {
                contentProviderClient.release();
            }
        }
        return defaultValue;
    }

    /**
     * Boolean.parseBoolean does not throw. "TRUE" in any case gives true, and any other text, such
     * as "1", gives false rather than defaultValue.
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        checkInitialized();
        ContentProviderClient contentProviderClient = null;
        try {
            Uri uri = Uri.parse("content://" + appContext.getPackageName() + ".sdk.sp.helper/boolean/" + key);
            contentProviderClient = appContext.getContentResolver().acquireUnstableContentProviderClient(uri);
            if (contentProviderClient == null) {
                return defaultValue;
            }
            String type = contentProviderClient.getType(uri);
            return (type == null || type.equals("null")) ? defaultValue : Boolean.parseBoolean(type);
        } catch (Throwable e) {
            QDasManager.onError(appContext, e, "error_qihoo");
        } finally {
            if (contentProviderClient != null) {
                contentProviderClient.release();
            }
        }
        return defaultValue;
    }

    /**
     * Parses a decimal long. Text outside the long range, such as "9223372036854775808", fails to
     * parse, is reported, and yields defaultValue.
     */
    public static long getLong(String key, long defaultValue) {
        checkInitialized();
        ContentProviderClient contentProviderClient = null;
        try {
            Uri uri = Uri.parse("content://" + appContext.getPackageName() + ".sdk.sp.helper/long/" + key);
            contentProviderClient = appContext.getContentResolver().acquireUnstableContentProviderClient(uri);
            if (contentProviderClient == null) {
                return defaultValue;
            }
            String type = contentProviderClient.getType(uri);
            return (type == null || type.equals("null")) ? defaultValue : Long.parseLong(type);
        } catch (Throwable e) {
            QDasManager.onError(appContext, e, "error_qihoo");
        } finally {
            if (contentProviderClient != null) {
                contentProviderClient.release();
            }
        }
        return defaultValue;
    }

}
