package com.qihoo360.qos.library;

import android.content.Context;

/**
 * The device maker's OAID SDK as the OAID service uses it.
 */
public interface MsaProviders {

    interface IdSupplier {
        void shutDown();

        String getOAID();

        String getVAID();

        String getAAID();

        boolean isSupported();
    }

    interface IIdentifierListener {
        void OnSupport(boolean isSupport, IdSupplier supplier);
    }

    void JLibrary_InitEntry(Context context);

    boolean isProvidersReady();

    int MdidSdkHelper_InitSdk(Context context, boolean isLog, IIdentifierListener listener);
}
