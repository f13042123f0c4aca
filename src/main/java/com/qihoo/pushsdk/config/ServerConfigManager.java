/*
 * Keeps a per-network cache of push server addresses and fills it from a remote list fetched over
 * Volley. loadConfig is the entry point: it reports failure when offline, otherwise asks
 * pickServer for a server from the record cached under the current network key. A request is
 * issued only when the cache yields nothing or the retry count sits on a multiple of the
 * configured maximum. parseServers turns the response into ServerInfo entries, either plain
 * host[:port] lines or a JSON object depending on isSupportOpenApi, and stores them in
 * serverCache. pickServer then runs again to answer the ConfigListener. The instance is a lazy
 * double-checked singleton, and parseServers, pickServer and loadConfig are synchronized on it.
 */
package com.qihoo.pushsdk.config;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.qihoo.pushsdk.cx.PushClientConfig;
import com.qihoo.pushsdk.utils.AndroidUtils;
import com.qihoo.pushsdk.utils.NetUtils;
import com.qihoo.pushsdk.utils.SharePreferenceUtils;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.qihoo.qdas.QDasManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器列表配置管理
 *
 */
public class ServerConfigManager {

    private static final String TAG = ServerConfigManager.class.getSimpleName();

    /**
     * Created and started once in the constructor; every server-list request is queued here.
     */
    private RequestQueue requestQueue;
    private Context context;
    private ServerConfig config;
    /**
     * Raw map from getNetworkKey keys to ServerRecord values, so each Wi-Fi SSID and each network
     * type keeps its own list.
     */
    private Map serverCache = new HashMap();// 服务器列表缓存，[networtkType : 服务器列表]
    /**
     * Holds only the most recently built request; each requestServerList call overwrites it.
     */
    private StringRequest request;

    /**
     * volatile so the double-checked read in getInstance sees a fully constructed instance.
     */
    private static volatile ServerConfigManager instance;
    /**
     * Static and assigned by the constructor, chosen by the open-API preference and the
     * test-server flag.
     */
    private static String baseUrl = "";

    private ServerConfigManager(final Context context) {
        try {
            this.context = context;
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(this.context);
                requestQueue.start();
            }
            this.config = ServerConfig.getInstance();
            if (SharePreferenceUtils.getInstance(context).getSupportOpenApi()) {
                if (PushClientConfig.isIsTestServer()) {
                    baseUrl = "";
                } else {
                    baseUrl = "";
                }
            } else {
                if (PushClientConfig.isIsTestServer()) {
                    baseUrl = "";
                } else {
                    baseUrl = "";
                }
            }
        } catch (Throwable e) {
            // Any failure during setup is reported to QDasManager and the constructor still
            // completes.
            QDasManager.onError(context, e, "");
        }
    }

    /**
     * The context given on the first call is kept for the singleton's lifetime; later calls ignore
     * their argument.
     */
    public static ServerConfigManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ServerConfigManager.class) {
                if (instance == null) {
                    instance = new ServerConfigManager(context);
                }
            }
        }
        return instance;
    }

    private void requestServers(String product, String checksum, String retry, LoadCallback callback) {
        // The product string is sent both as the id and as the source, together with the SDK
        // version from PushClientConfig.
        requestServerList(product, PushClientConfig.getSDKVersion(), product, checksum, retry, callback);
    }

    private static String networkTypeName(Context context) {
        String name = "";
        // Wi-Fi is checked first, so a Wi-Fi connection is named "wifi" whatever type string
        // NetUtils would report.
        boolean isWifi = NetUtils.isWiFi(context);
        if (isWifi) {
            name = "wifi";
        } else {
            String strtype = NetUtils.getNetworkType(context);
            if (!TextUtils.isEmpty(strtype) && strtype.toLowerCase(Locale.getDefault()).endsWith("")) {
                name = "";
            } else {
                name = "other";
            }
        }
        return name;
    }

    /**
     * Example: on Wi-Fi with SSID "Home" the key is "wifi:Home", and without a readable SSID it is
     * plain "wifi"; other networks use the type name alone.
     */
    private static String getNetworkKey(Context context) {
        String key = networkTypeName(context);
        if (key.equals("wifi")) {
            String ssid = NetUtils.getSSID(context);
            if (!TextUtils.isEmpty(ssid)) {
                key = key + ":" + ssid;
            }
        }
        return key;
    }

    private void requestServerList(String id, String version, String source,
                                   String checksum, String retry, LoadCallback callback) {
        String url = buildUrl(id, version, source, checksum, retry);
        if (!TextUtils.isEmpty(url)) {
            final LoadCallback cb = callback;
            request = new StringRequest(url, new Response.Listener() {

                @Override
                public void onResponse(Object response) {
                    // The listener is raw-typed, so the body is cast back to the String that
                    // StringRequest delivers.
                    handleResponse((String) response);
                }

                public void handleResponse(String res) {
                    try {
                        // A parse exception becomes onResult(false). A response that parses but
                        // yields no valid server still reports true, and loadConfig then finds
                        // nothing in pickServer.
                        parseServers(res);
                        cb.onResult(true);
                    } catch (Throwable e) {
                        QDasManager.onError(context, e, "");
                        cb.onResult(false);
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        cb.onResult(false);
                    } catch (Throwable e) {
                        QDasManager.onError(context, e, "");
                    }

                }
            });
            // Tagging with the URL lets the request be identified in the queue.
            request.setTag(url);
            // Disables Volley's response cache so every load fetches a fresh list.
            request.setShouldCache(false);
            requestQueue.add(request);
        }
    }

    private synchronized void parseServers(String res) throws JSONException {
        if (PushClientConfig.isSupportOpenApi(context)) {
            if (!TextUtils.isEmpty(res)) {
                String strtype = networkTypeName(context);
                // Reuses the record for the current network. A new record enters the cache only
                // once at least one server has parsed.
                ServerRecord record = (ServerRecord) serverCache.get(getNetworkKey(context));
                //如果不存在则是第一次联网
                if (null == record) {
                    record = new ServerRecord();
                }

                List list = new ArrayList();
                if (record.isEmpty()) {
                    list = new ArrayList();
                }

                // Each non-empty line is host or host:port. For example, "h:8080" gives port 8080
                // and a bare "h" gives port 80, provided NetUtils.validate accepts h.
                String[] lines = res.trim().split("\n");
                for (int i = 0; i < lines.length; i++) {
                    String line = lines[i];
                    if (!TextUtils.isEmpty(line)) {
                        ServerInfo server = new ServerInfo();
                        server.setNetworkType(strtype);
                        if (strtype.equals("wifi")) {
                            server.setSsid(NetUtils.getSSID(context));
                        }

                        String[] items = line.split(":");
                        if (items.length > 0 && items.length < 2) {
                            String host = items[0].trim();
                            //在校验一次
                            if (!NetUtils.validate(host)) {
                                //不合法的 ip ,跳过
                                continue;
                            }
                            server.setHost(host);
                            server.setPort(80);
                        } else if (items.length >= 2) {
                            try {
                                String host = items[0].trim();
                                if (!NetUtils.validate(host)) {
                                    //不合法的 ip ,跳过
                                    continue;
                                }
                                server.setHost(host);
                                // A non-numeric port throws NumberFormatException, which is
                                // reported and skips that line; colon-separated parts after the
                                // second are ignored.
                                server.setPort(Integer.parseInt(items[1].trim()));
                            } catch (Exception e) {
                                QDasManager.onError(context, e, "");
                                continue;
                            }
                        }
                        list.add(server);
                    }
                }

                // The old list is replaced only when the new one is non-empty. A response with no
                // valid line leaves the previous servers, update time and retry count as they
                // were.
                if (null != list && !list.isEmpty()) {
                    // elapsedRealtime counts from boot, so the stored update time is not shifted
                    // by wall-clock changes.
                    long time = SystemClock.elapsedRealtime();
                    record.setUpdateTime(time);
                    record.setRetryCount(0);
                    String key = getNetworkKey(context);
                    serverCache.put(key, record);
                    record.setServers(list);
                }

            }
        } else {
            if (!TextUtils.isEmpty(res)) {
                String strtype = networkTypeName(context);
                ServerRecord record = (ServerRecord) serverCache.get(getNetworkKey(context));
                //如果不存在则是第一次联网
                if (null == record) {
                    record = new ServerRecord();
                }

                List list = new ArrayList();
                if (record.isEmpty()) {
                    list = new ArrayList();
                }

                JSONObject resp = new JSONObject(res);
                String code = resp.optString("errno");
                // Only errno "0" is accepted; any other code leaves the cache untouched.
                if (TextUtils.equals(code, "0")) {
                    JSONArray data = resp.optJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject json = data.getJSONObject(i);
                        if(null != json) {
                            ServerInfo server = new ServerInfo();
                            server.setNetworkType(strtype);
                            if (strtype.equals("wifi")) {
                                server.setSsid(NetUtils.getSSID(context));
                            }

                            String host = json.optString("");
                            int port = json.optInt("");
                            //在校验一次
                            if (!TextUtils.isEmpty(host) && NetUtils.validate(host)) {
                                // A port of 0 is replaced by 80.
                                if(0 == port){
                                    port = 80;
                                }
                            } else {
                                continue;
                            }
                            server.setHost(host);
                            server.setPort(port);

                            list.add(server);
                        }
                    }

                    if (!list.isEmpty()) {
                        //记录上次更新的时间
                        long time = SystemClock.elapsedRealtime();
                        record.setUpdateTime(time);
                        record.setRetryCount(0);
                        String key = getNetworkKey(context);
                        serverCache.put(key, record);
                        record.setServers(list);
                    }

                }
            }
        }
    }

    /**
     * Optional parameters are appended only when non-empty. For example, in the non-open-API form,
     * product "p", checksum "c", version "3" and a null retry give baseUrl +
     * "?appId=p&source=p&user=c&version=3".
     */
    private String buildUrl(String product, String version, String source, String checksum, String retry) {
        String url = "";
        if (PushClientConfig.isSupportOpenApi(context)) {
            StringBuilder sb = new StringBuilder();
            sb.append(baseUrl);
            sb.append("?product=");
            sb.append(product);

            if (!TextUtils.isEmpty(source)) {
                sb.append("&source=");
                sb.append(source);
            }
            if (!TextUtils.isEmpty(checksum)) {
                sb.append("&user=");
                sb.append(checksum);
            }

            if (!TextUtils.isEmpty(version)) {
                sb.append("&version=");
                sb.append(1);
            }
            if (!TextUtils.isEmpty(retry)) {
                sb.append("&retry=");
                sb.append(retry);
            }

            url = sb.toString();

        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(baseUrl);
            sb.append("?appId=");
            sb.append(product);

            if (!TextUtils.isEmpty(source)) {
                sb.append("&source=");
                sb.append(source);
            }
            if (!TextUtils.isEmpty(checksum)) {
                sb.append("&user=");
                sb.append(checksum);
            }

            if (!TextUtils.isEmpty(version)) {
                sb.append("&version=");
                sb.append(version);
            }
            if (!TextUtils.isEmpty(retry)) {
                sb.append("&retry=");
                sb.append(retry);
            }

            url = sb.toString();
        }

        return url;
    }

    /**
     * Returns null when there is no record, when the list has been cleared or when isExpired
     * reports the record as stale; each of these makes loadConfig fetch again.
     */
    private synchronized ServerInfo pickServer(String key) {

        ServerRecord record = (ServerRecord) serverCache.get(key);
        if (null == record) {
            return null;
        } else {

            //重试次数超过上限时清空缓存的列表
            if (record.getRetryCount() > this.config.getMaxRetryCount()) {
                // Once the retry count exceeds the configured maximum, the list is cleared, so the
                // cache can no longer answer until a successful parse refills it.
                record.servers.clear();
            }

            //缓存可用时从缓存中随机挑选
            if (!record.isExpired() && !record.isEmpty()) {
                // Picks a random server using AndroidUtils.randInt over indexes 0 to size - 1.
                int index = AndroidUtils.randInt(0, record.servers.size() - 1);
                return (ServerInfo) record.servers.get(index);
            } else {
                //否则，重新更新列表
                return null;
            }
        }
    }


    /**
     * Does nothing when the listener is null. Error codes passed on are 0 for success, 1 for
     * offline, 2 for a failed request or parse, and 3 when a fetch succeeded but left no usable
     * server.
     */
    public synchronized void loadConfig(ConfigListener listener, boolean force) {
        if (null != listener) {

            if (!NetUtils.networkIsConnected(context)) {
                if (null != listener) {
                    listener.onConfigLoad(null, null, false, 1, force);
                }
                return;
            }

            final String key = getNetworkKey(context);
            ServerRecord record = (ServerRecord) serverCache.get(key);
            String retry = null;

            // Example with a maximum of 3: retry counts 3 and 6 bypass the cache and send a retry
            // parameter, while 4 tries the cache first.
            if (null != record && record.getRetryCount() > 0 && ((record.getRetryCount() % config
                    .getMaxRetryCount()) == 0)) {
                retry = "";
            } else {
                retry = null;
                //从缓存获取服务
                ServerInfo server = pickServer(key);
                // A cache hit answers at once with the cached record and makes no network request.
                if (null != server) {
                    if (null != listener) {
                        listener.onConfigLoad(record, server, true, 0, force);
                    }
                    return;
                }
            }

            final ConfigListener callback = listener;
            final boolean finalForce = force;
            requestServers(config.getProduct(), config.getChecksum(),
                    retry, new LoadCallback() {

                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                // Uses the key computed before the request, so the answer refers
                                // to the network that was current when loadConfig was called.
                                ServerInfo server = pickServer(key);
                                if (null != server) {
                                    ServerRecord record = (ServerRecord) serverCache.get(key);
                                    if (null != callback) {
                                        callback.onConfigLoad(record, server, true, 0, finalForce);
                                    }
                                } else {
                                    if (null != callback) {
                                        // The request succeeded but pickServer still found
                                        // nothing, so the result is code 3 with a null record and
                                        // server.
                                        callback.onConfigLoad(null, null, false, 3, finalForce);
                                    }
                                }
                            } else {
                                if (null != callback) {
                                    callback.onConfigLoad(null, null, false, 2, finalForce);
                                }
                            }
                        }
                    });

        }
    }

    /**
     * Internal bridge from the Volley listeners back to loadConfig; true means the response parsed
     * without an exception.
     */
    private interface LoadCallback {
        public void onResult(boolean result);
    }

    /**
     * On failure, record and server are null and error is 1, 2 or 3 as set in loadConfig. force is
     * passed back unchanged.
     */
    public interface ConfigListener {
        public void onConfigLoad(ServerRecord record, ServerInfo server, boolean result, int error, boolean force);
    }

}
