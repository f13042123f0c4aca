/*
 * Stand-in for the device maker's OAID SDK (com.bun.miitmdid): answers as a device that supports
 * OAID would, with an OAID that it makes once per install (kept in its own preferences).
 * Returns 0 when the answer was given.
 */
package com.bun.miitmdid.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.bun.supplier.IIdentifierListener;
import com.bun.supplier.IdSupplier;

import java.util.UUID;

public class MdidSdkHelper {

    public static int InitSdk(Context context, boolean isLog, IIdentifierListener listener) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("msa_stand_in", Context.MODE_PRIVATE);
        synchronized (MdidSdkHelper.class) {
            if (!prefs.contains("oaid")) {
                prefs.edit().putString("oaid", UUID.randomUUID().toString()).putString("aaid", UUID.randomUUID().toString()).commit();
            }
        }
        final String oaid = prefs.getString("oaid", "");
        final String aaid = prefs.getString("aaid", "");
        listener.OnSupport(true, new IdSupplier() {
            @Override
            public String getOAID() {
                return oaid;
            }

            @Override
            public String getVAID() {
                return "";
            }

            @Override
            public String getAAID() {
                return aaid;
            }

            @Override
            public boolean isSupported() {
                return true;
            }
        });
        return 0;
    }
}
