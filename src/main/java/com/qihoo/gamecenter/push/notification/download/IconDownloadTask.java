package com.qihoo.gamecenter.push.notification.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qihoo.gamecenter.sdk.common.net.FileDownloader;
import com.qihoo.sdk.report.header.HashUtils;

import java.io.File;

/**
 * Downloads a push icon into the cache folder (named after its URL) on a thread of its own and
 * tells the listener on the main thread.
 */
public class IconDownloadTask {
    private final Context context;
    private final String suffix;
    private final IconDownloadListener listener;

    public IconDownloadTask(Context context, String suffix, IconDownloadListener listener) {
        this.context = context;
        this.suffix = suffix;
        this.listener = listener;
    }

    public void execute(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File icon = new File(new File(context.getCacheDir(), "push_icons"), HashUtils.md5(url) + suffix);
                final String path = FileDownloader.download(url, icon.getPath()) ? icon.getPath() : null;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDownloadFinished(path);
                    }
                });
            }
        }, "IconDownloadTask").start();
    }
}
