/*
 * Checks whether the host of an upload URL resolves and accepts TCP connections on port 80, and
 * reports the result as a __DC_Network_Status__ event. reportNetwork checks feedback flag 5, then
 * runs buildNetworkStatus on EventReporter's shared executor and passes any non-null result to
 * StatReporter. buildNetworkStatus probes a fixed fallback host in three cases: the URL host does
 * not resolve, the URL host refuses the connection, or parsing throws.
 */
package com.qihoo.sdk.report.startup;

import android.content.Context;

import com.qihoo.qpush.report.QHStatAgent;
import com.qihoo.qpush.report.ReportTask;
import com.qihoo.sdk.report.header.CommonUtil;
import com.qihoo.sdk.report.header.EventBuilder;
import com.qihoo.sdk.report.header.SdkConfig;
import com.qihoo.sdk.report.store.StatReporter;
import com.qihoo.sdk.report.upload.EventReporter;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * HTTP网络状态检测
 */
public final class NetworkChecker {


    /**
     * 上报网络状态
     *
     * @param urlStr 上传URL
     */
    public static void reportNetwork(final Context cxt, final String urlStr) {
        // Does nothing unless hasFlag reports flag 5 set in the SdkConfig feedback value.
        if (!CommonUtil.hasFlag(SdkConfig.getFeedback(), 5)) {
            return;
        }
        final Context context = cxt;
        Runnable task = new ReportTask(true) {
            @Override
            public void run() {
                JSONObject networkJson = buildNetworkStatus(context, urlStr);
                if (networkJson != null) {
                    StatReporter.reportEvent(context, networkJson, false, QHStatAgent.DataUploadLevel.L5);
                }
            }
        };

        // Runs on the executor from EventReporter.getExecutor, so up to two blocking 30-second
        // connects can hold up tasks queued behind it.
        EventReporter.getExecutor(context).execute(task);
    }

    /**
     * 获取网络状态
     *
     * @param urlStr
     * @return
     */
    static JSONObject buildNetworkStatus(final Context cxt, String urlStr) {
        // Stays null, and so is returned as null, only when EventBuilder.build throws below.
        JSONObject networkJson = null;
        // 检测到的ip、host、port及备用主机端口
        String ip = null;
        String host = null;
        String port = null;
        String fallbackPort = null;
        boolean networkAvailable = false;
        try {
            networkAvailable = CommonUtil.isNetworkAvailable(cxt);
            // 首先尝试访问应用网络
            URL url = new URL(urlStr);
            host = url.getHost();//user_host
            // Building an InetSocketAddress from a host name attempts resolution; a null address
            // means the host did not resolve, so that host is never probed.
            InetSocketAddress inetSocketAddress = new InetSocketAddress(url.getHost(), 80);
            if (inetSocketAddress.getAddress() == null) {
                port = null;
                ip = null;
                fallbackPort = isPortOpen("www.portcheck.example") ? "1" : "0";
            } else {
                // 获取套接字的IP地址
                ip = inetSocketAddress.getAddress().getHostAddress();//user_ip
                port = isPortOpen(url.getHost()) ? "1" : "0";//user_port
                // Example: a host that resolves but refuses port 80 gives port "0", so the
                // fallback host is probed; if it connects, the event carries port "0" and port360
                // "1".
                if (port.equals("0")) {
                    fallbackPort = isPortOpen("www.portcheck.example") ? "1" : "0";
                } else {
                    fallbackPort = null;
                }
            }
        } catch (Throwable e) {
            port = null;
            CommonUtil.logError("NetworkCheck", "", e);
            fallbackPort = isPortOpen("www.portcheck.example") ? "1" : "0";
            ip = "err";
        }
        CommonUtil.logInfo("NetworkCheck", "检测完成");
        // 上报
        try {
            Map eparam = new HashMap();
            eparam.put("ip", ip);
            eparam.put("host", host);
            eparam.put("port", port);
            eparam.put("port360", fallbackPort);
            // Network availability is passed as 1 or 0 in the argument position that EventReporter
            // uses for duration.
            networkJson = EventBuilder.build(cxt, "__DC_Network_Status__", null, eparam, networkAvailable ? 1 : 0, null, null, System.currentTimeMillis());
        } catch (Throwable e) {
            CommonUtil.logError("NetworkCheck", "", e);
        }
        return networkJson;
    }


    /**
     * 端口检测
     *
     * @param host
     * @return
     */
    private static boolean isPortOpen(String host) {
        // Always probes port 80 with 30-second connect and read timeouts; any failure, including
        // failed resolution, returns false, and the socket is closed on both paths.
        CommonUtil.logInfo("NetworkCheck", "开始检测端口:host=" + host + ",port=80");
        int port = 80;
        Socket socket = new Socket();
        try {
            socket.setSoTimeout(30000);// 设置超时时间
            socket.connect(new InetSocketAddress(host, port), 30000);// 设置连接超时时间
            return true;
        } catch (Throwable e) {
            CommonUtil.logError("NetworkCheck", "portCheck error", e);
        } finally {
            try {
                socket.close();
            } catch (Throwable e) {
                CommonUtil.logError("NetworkCheck", "portCheck error", e);
            }
        }
        return false;
    }


}
