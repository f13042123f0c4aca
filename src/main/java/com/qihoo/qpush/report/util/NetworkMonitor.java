package com.qihoo.qpush.report.util;

import android.content.Context;

import com.qihoo.sdk.report.header.CommonUtil;
import com.qihoo.sdk.report.header.ConnectivityMonitor;

/**
 * The agent's view of ConnectivityMonitor: network changes and the screen going on and off.
 */
public class NetworkMonitor {

    public interface ConnectivityListener {
        void onConnectivityChanged(boolean networkIsAvailable, int networkClass);

        void onScreenOn(boolean networkIsAvailable, int networkClass);

        void onScreenOff(boolean networkIsAvailable, int networkClass);
    }

    public static void register(final Context context, final ConnectivityListener listener) {
        ConnectivityMonitor.register(context, new ConnectivityMonitor.ConnectivityListener() {
            @Override
            public void onNetworkConnected(boolean isMobileNetwork, int netType) {
                listener.onConnectivityChanged(true, netType);
            }

            @Override
            public void onNetworkDisconnected(boolean isMobileNetwork, int netType) {
                listener.onConnectivityChanged(false, netType);
            }

            @Override
            public void onForeground() {
                listener.onScreenOn(CommonUtil.isNetworkAvailable(context), CommonUtil.getNetworkType(context));
            }

            @Override
            public void onBackground() {
                listener.onScreenOff(CommonUtil.isNetworkAvailable(context), CommonUtil.getNetworkType(context));
            }
        });
    }
}
