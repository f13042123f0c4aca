package com.qihoo.antispam.holmes.qos;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.qihoo.antispam.security.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Reads the OAID from the app's own OAID service (action com.qihoo360.qos.QosService). The
 * connection arrives on the main thread, so call it from another thread.
 */
public class OaidFetcher {
    private final Context context;
    private volatile String oaid;

    public OaidFetcher(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The OAID, or null when the service has none; TimeoutException when it did not answer. */
    public String fetchOaid(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        final CountDownLatch answered = new CountDownLatch(1);
        Intent intent = new Intent("com.qihoo360.qos.QosService").setPackage(context.getPackageName());
        boolean bound = context.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    QosService qos = QosService.QosServiceStub.asInterface(service);
                    if (qos.isAvailable()) {
                        oaid = qos.getSessionId();
                    }
                } catch (Throwable t) {
                    Logger.error(t, "oaid: %s", t.toString());
                } finally {
                    context.unbindService(this);
                    answered.countDown();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        if (bound && !answered.await(timeout, unit)) {
            throw new TimeoutException("oaid service did not answer");
        }
        return oaid;
    }
}
