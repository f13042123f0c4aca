package com.qihoo.sdk.report.header;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells listeners of network changes (CONNECTIVITY_ACTION) and of the screen going on and off,
 * which the SDK takes as the app coming to the foreground or going to the background. Listeners
 * run on a background thread.
 */
public final class ConnectivityMonitor {
    private static final List<ConnectivityListener> listeners = new CopyOnWriteArrayList<ConnectivityListener>();
    private static Context registeredOn;

    /**
     * Both naming sets are called: onNetworkConnected and onConnected, onNetworkDisconnected and
     * onDisconnected, onForeground, onBackground. A listener overrides the ones it needs.
     */
    public abstract static class ConnectivityListener {
        public void onNetworkConnected(boolean isMobileNetwork, int netType) {
        }

        public void onNetworkDisconnected(boolean isMobileNetwork, int netType) {
        }

        public void onForeground() {
        }

        public void onConnected(boolean onWifi, int netType) {
        }

        public void onDisconnected(boolean hasConnectivity, int netType) {
        }

        public void onBackground() {
        }
    }

    public static synchronized void register(Context context, ConnectivityListener listener) {
        listeners.add(listener);
        Context appContext = context.getApplicationContext();
        if (registeredOn != appContext) {
            registeredOn = appContext;
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            appContext.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    CommonUtil.getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            dispatch(context, intent.getAction());
                        }
                    });
                }
            }, filter);
        }
    }

    private static void dispatch(Context context, String action) {
        boolean available = CommonUtil.isNetworkAvailable(context);
        int netType = CommonUtil.getNetworkType(context);
        boolean onWifi = netType == -101;
        for (ConnectivityListener listener : listeners) {
            try {
                if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    listener.onForeground();
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    listener.onBackground();
                } else if (available) {
                    listener.onNetworkConnected(!onWifi, netType);
                    listener.onConnected(onWifi, netType);
                } else {
                    listener.onNetworkDisconnected(false, netType);
                    listener.onDisconnected(false, netType);
                }
            } catch (Throwable t) {
                CommonUtil.logError("ConnectivityMonitor", "listener", t);
            }
        }
    }
}
