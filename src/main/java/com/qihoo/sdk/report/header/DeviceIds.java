/*
 * Fetches two device identifiers on demand and caches them in static fields. getOaid binds a
 * service in the app's own package and reads the value through its interface, while
 * getGoogleAdvertisingId runs a lookup on a background executor. Both methods are synchronized,
 * wait at most two seconds on a CountDownLatch for the asynchronous side, return the cached value
 * once it is non-empty, and stop trying after a fixed number of attempts. Threads other than the
 * caller write the results, which is why both cache fields are volatile.
 */
package com.qihoo.sdk.report.header;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import com.qihoo.qpush.report.QHConfig;
import com.qihoo.qpush.report.ReportTask;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * MSA 获取OAID Helper
 */
public final class DeviceIds {
    /**
     * Written by the service callback thread and read by getOaid after the latch opens.
     */
    static volatile String oaid = null;
    /**
     * Counts only failed getOaid attempts; at 20 the method stops binding and returns the current
     * value.
     */
    private static int oaidTryCount = 0;
    private static final ExecutorService executor = CommonUtil.createExecutor();
    private static CountDownLatch googleIdLatch = null;
    private static volatile String googleAdId = null;

    /**
     * Returns the cached value at once when it is present. Otherwise it binds and waits up to two
     * seconds. On a bind failure, a timeout or an empty result it logs the error, counts a failed
     * try and returns whatever oaid holds.
     */
    public static synchronized String getOaid(Context context) {
        try {
            CommonUtil.log("MSAHelper", "tryTime: " + oaidTryCount + " oaid: " + oaid);
            if (!TextUtils.isEmpty(oaid)) {
                return oaid;
            }

            if (oaidTryCount >= 20) {
                return oaid;
            }

            final Context applicationContext = context.getApplicationContext();
            final CountDownLatch latch = new CountDownLatch(1);
            final Intent intent = new Intent("com.qihoo360.qos.QosService");
            intent.setPackage(applicationContext.getPackageName());
            boolean isSuccess = applicationContext.bindService(intent, new ServiceConnection() {
                public final void onServiceConnected(ComponentName name, IBinder service) {
                    try {
                        CommonUtil.log("MSAHelper", "Service has unexpectedly onServiceConnected");
                        QosService qosService = QosService.QosServiceStub.asInterface(service);
                        if (qosService.isActive()) {
                            // Only an active service yields a value; otherwise oaid stays empty
                            // and the check after the wait turns this into a failed try.
                            oaid = qosService.getQosVersion();
                        }
                        CommonUtil.log("MSAHelper", "onServiceConnected: oaid: " + oaid);
                    } catch (Throwable t) {
                        CommonUtil.logWarn("MSAHelper", "updateOAID", t);
                    } finally {
                        // Unbinding and opening the latch sit in finally, so the waiting caller
                        // wakes as soon as the callback ends, whether reading the value worked or
                        // threw.
                        applicationContext.unbindService(this);
                        latch.countDown();
                    }
                }

                public final void onServiceDisconnected(ComponentName name) {
                    CommonUtil.log("MSAHelper", "Service has unexpectedly disconnected");
                }
            }, Context.BIND_AUTO_CREATE);
            if (!isSuccess) {
                throw new RuntimeException("bind qos service failed");
            }
            if (!latch.await(2 ,TimeUnit.SECONDS)) {
                throw new RuntimeException("getOAID await timeout");
            }

            if (TextUtils.isEmpty(oaid)) {
                throw new RuntimeException("os is not support oaid");
            }
        } catch (Throwable t) {
            oaidTryCount++;
            CommonUtil.logError("MSAHelper", "getOAID", t);
        }

        return oaid;
    }

    /**
     * Returns the cached ID without a lookup when collection is turned off or an ID is already
     * known. Each lookup that completes or times out raises googleIdTryCount. Starting from 1,
     * lookups run at counts 1, 2 and 3, and at 4 the check below skips further tries.
     */
    public static synchronized String getGoogleAdvertisingId(final Context context) {
        try {
            if (!QHConfig.isCollectGoogleId()) {
                return googleAdId;
            }

            if (!TextUtils.isEmpty(googleAdId)) {
                return googleAdId;
            }

            if (googleIdTryCount > 3) {
                CommonUtil.log("MSAHelper", "getGoogleAdverId  the max times is 3");
                return googleAdId;
            }
            final CountDownLatch latch = new CountDownLatch(1);
            googleIdLatch = latch;
            executor.submit(new ReportTask(false) {
                @Override
                public void execute() {
                    try {
                        AdvertisingIdProvider.AdvertisingIdInfo info = AdvertisingIdProvider.getInfo(context);
                        String advertisingId = info.id;
                        boolean optOutEnabled = info.optOut;

                        // When the user has opted out the ID is not cached, so later calls look it
                        // up again until the try limit is reached.
                        if (!optOutEnabled) {
                            googleAdId = advertisingId;
                        }

                        CommonUtil.log("MSAHelper", "optOutEnabled: " + optOutEnabled + " advertisingId " + advertisingId);
                    } catch (Throwable t) {
                        CommonUtil.logWarn("MSAHelper", "innerRun getAdverId", t);
                    } finally {
                        // The task's own latch, as a later call may have made a new one.
                        latch.countDown();
                    }
                }
            });
            // A timeout is only logged; the task may still store the ID later, and a later call
            // then returns it from the cache.
            if (!googleIdLatch.await(2 ,TimeUnit.SECONDS)) {
                CommonUtil.logError("MSAHelper", "getAdverId await 2 seconds timeout", null);
            }
            googleIdTryCount++;

        } catch (Throwable t) {
            CommonUtil.logError("MSAHelper", "getAdverId", t);
        }

        return googleAdId;
    }

    /**
     * Starts at 1, not 0, so the "> 3" check allows exactly three lookups.
     */
    private static int googleIdTryCount = 1;
}
