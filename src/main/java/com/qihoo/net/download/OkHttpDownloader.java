package com.qihoo.net.download;

import com.qihoo.gamecenter.sdk.common.net.FileDownloader;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads a URL to a file with OkHttp.
 */
public class OkHttpDownloader {
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();

    /** True when the whole body of a successful answer is in path. */
    public static boolean download(String url, String path) {
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return false;
            }
            FileDownloader.save(response.body().byteStream(), path);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
