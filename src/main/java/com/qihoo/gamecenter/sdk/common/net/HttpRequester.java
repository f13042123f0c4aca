package com.qihoo.gamecenter.sdk.common.net;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.util.HttpUtil;
import app.util.LoadingDialog;

import com.qihoo.gamecenter.sdk.common.http.model.HttpResult;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * GETs a URL with query parameters and the given request headers, optionally behind the
 * loading dialog.
 */
public class HttpRequester {
    private final Context context;
    private final Map<String, String> headers;
    private boolean showProgress = true;

    public HttpRequester(Context context, Map<String, String> headers) {
        this.context = context;
        this.headers = headers;
    }

    public void setShowProgress(boolean show) {
        showProgress = show;
    }

    /** url ends where the query starts ("...?"); params are added to it. */
    public HttpResult request(String url, HashMap<String, String> params, Map<String, String> extraHeaders) {
        final Handler main = new Handler(Looper.getMainLooper());
        final boolean dialog = showProgress && context instanceof Activity;
        if (dialog) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    LoadingDialog.instance = new LoadingDialog(context, null);
                    LoadingDialog.instance.show();
                }
            });
        }
        HttpResult result = new HttpResult();
        HttpURLConnection connection = null;
        try {
            StringBuilder query = new StringBuilder(url);
            for (Map.Entry<String, String> param : params.entrySet()) {
                query.append(query.charAt(query.length() - 1) == '?' ? "" : "&")
                        .append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
            connection = (HttpURLConnection) new URL(query.toString()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            for (Map<String, String> set : new Map[] {headers, extraHeaders}) {
                if (set != null) {
                    for (Map.Entry<String, String> header : set.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
            }
            int status = connection.getResponseCode();
            result.code = status == 200 ? 0 : status;
            result.body = HttpUtil.readStream(status < 400 ? connection.getInputStream() : connection.getErrorStream());
        } catch (Exception e) {
            result.code = -1;
            result.body = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (dialog) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.dismissDialog();
                    }
                });
            }
        }
        return result;
    }
}
