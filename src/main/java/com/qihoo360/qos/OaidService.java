package com.qihoo360.qos;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.qihoo.sdk.report.header.QosService;
import com.qihoo360.qos.library.MsaProviders;
import com.qihoo360.qos.staticmsa.MsaProvidersImpl;

/**
 * The OAID service (action com.qihoo360.qos.QosService): answers "is it on" (code 1) and the
 * OAID (code 4) from the device maker's OAID SDK through MsaProvidersImpl.
 */
public class OaidService extends Service {
    private volatile boolean supported;
    private volatile String oaid;

    private final QosService.QosServiceStub binder = new QosService.QosServiceStub() {
        @Override
        public boolean isActive() {
            return supported;
        }

        @Override
        public boolean isBlocked() {
            return !supported;
        }

        @Override
        public String getQosId() {
            return null;
        }

        @Override
        public String getQosVersion() {
            return oaid;
        }

        @Override
        public String getQosChannel() {
            return null;
        }

        @Override
        public String getQosToken() {
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            MsaProviders providers = MsaProvidersImpl.createProvidersFactory().call();
            providers.JLibrary_InitEntry(this);
            providers.MdidSdkHelper_InitSdk(this, false, new MsaProviders.IIdentifierListener() {
                @Override
                public void OnSupport(boolean isSupport, MsaProviders.IdSupplier supplier) {
                    supported = isSupport;
                    oaid = supplier == null ? null : supplier.getOAID();
                }
            });
        } catch (Exception e) {
            supported = false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
