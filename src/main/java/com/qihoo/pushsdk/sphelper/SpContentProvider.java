package com.qihoo.pushsdk.sphelper;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The push part's shared preferences for all its processes (authority "<package>.sdk.sp.helper",
 * paths /<type>/<key>): update stores the "value", getType answers the stored value as text
 * ("null" when absent), delete removes it; all over PrefsCache.
 */
public class SpContentProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return PrefsCache.getString(getContext(), uri.getLastPathSegment(), uri.getPathSegments().get(0));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Object value = values.get("value");
        if (value == null) {
            return 0;
        }
        PrefsCache.putValue(getContext(), uri.getLastPathSegment(), value);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        PrefsCache.remove(getContext(), uri.getLastPathSegment());
        return 1;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        update(uri, values, null, null);
        return uri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }
}
