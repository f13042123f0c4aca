package com.qihoo.sdk.report.header;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Google's advertising id, read from Google Play services' advertising id service. Where that
 * service is absent (as on this host), getInfo throws.
 */
public final class AdvertisingIdProvider {

    public static final class AdvertisingIdInfo {
        public final String id;
        public final boolean optOut;

        AdvertisingIdInfo(String id, boolean optOut) {
            this.id = id;
            this.optOut = optOut;
        }
    }

    public static AdvertisingIdInfo getInfo(Context context) throws Exception {
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
        final BlockingQueue<IBinder> binders = new LinkedBlockingQueue<IBinder>(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binders.offer(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IllegalStateException("Google Play services is not available");
        }
        try {
            IBinder binder = binders.poll(2, TimeUnit.SECONDS);
            if (binder == null) {
                throw new IllegalStateException("advertising id service did not connect");
            }
            Parcel id = call(binder, 1, false);
            Parcel limited = call(binder, 2, true);
            try {
                return new AdvertisingIdInfo(id.readString(), limited.readInt() != 0);
            } finally {
                id.recycle();
                limited.recycle();
            }
        } finally {
            context.unbindService(connection);
        }
    }

    /** Calls the service's method code (1 getId, 2 isLimitAdTrackingEnabled(true)); the reply is read next. */
    private static Parcel call(IBinder binder, int code, boolean argument) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        if (argument) {
            data.writeInt(1);
        }
        binder.transact(code, data, reply, 0);
        reply.readException();
        data.recycle();
        return reply;
    }
}
