package com.qihoo360.qos.staticmsa;

import android.content.Context;

import com.bun.miitmdid.core.JLibrary;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.qihoo360.qos.library.MsaProviders;
import com.qihoo360.qos.library.SimpleLog;

import java.util.concurrent.Callable;

/**
 * Bridges the MSA device-identifier SDK to the MsaProviders interface. Each SDK listener and
 * supplier is wrapped in an adapter, so callers only deal with the library's own types.
 * createProvidersFactory supplies a fresh instance on each call.
 */
public class MsaProvidersImpl implements MsaProviders {


    static public Callable<MsaProviders> createProvidersFactory() {
        return new Callable<MsaProviders>() {
            @Override
            public MsaProviders call() throws Exception {
                return new MsaProvidersImpl();
            }
        };
    }

    @Override
    public void JLibrary_InitEntry(Context context) {
        // Catches Throwable, not only Exception, so a failed SDK init is logged instead of
        // propagating.
        try {
            JLibrary.InitEntry(context);
        } catch (Throwable e) {
            SimpleLog.e(e, "msa sdk init failed.");
        }
    }

    @Override
    public boolean isProvidersReady() {
        // Always reports ready, because the SDK classes are linked in statically.
        return true;
    }

    @Override
    public int MdidSdkHelper_InitSdk(Context context, boolean isLog, IIdentifierListener listener) {
        // The caller's listener is wrapped so the SDK callback reaches it with an adapted
        // supplier. The SDK's return code is passed back unchanged.
        return MdidSdkHelper.InitSdk(context, isLog, new IdentifierListenerAdapter(listener));
    }

    public static class IdentifierListenerAdapter implements com.bun.supplier.IIdentifierListener {

        public final IIdentifierListener listener;

        public IdentifierListenerAdapter(IIdentifierListener listener) {
            this.listener = listener;
        }

        @Override
        public void OnSupport(boolean isSupport, com.bun.supplier.IdSupplier idSupplier) {
            // A new IdSupplierAdapter is created on each callback; every getter forwards directly
            // to the SDK supplier.
            listener.OnSupport(isSupport, new IdSupplierAdapter(idSupplier));
        }
    }

    public static class IdSupplierAdapter implements IdSupplier {

        public final com.bun.supplier.IdSupplier supplier;

        public IdSupplierAdapter(com.bun.supplier.IdSupplier supplier) {
            this.supplier = supplier;
        }

        @Override
        public void shutDown() {

        }

        @Override
        public String getOAID() {
            return supplier.getOAID();
        }

        @Override
        public String getVAID() {
            return supplier.getVAID();
        }

        @Override
        public String getAAID() {
            return supplier.getAAID();
        }

        @Override
        public boolean isSupported() {
            return supplier.isSupported();
        }
    }
}
