/*
 * Stand-in for the device maker's OAID SDK (com.bun.miitmdid): its library entry. Called members
 * only.
 */
package com.bun.miitmdid.core;

import android.content.Context;

public class JLibrary {
    static Context context;

    public static void InitEntry(Context ctx) {
        context = ctx.getApplicationContext();
    }
}
