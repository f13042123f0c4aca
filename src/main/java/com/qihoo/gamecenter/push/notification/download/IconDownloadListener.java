package com.qihoo.gamecenter.push.notification.download;

public interface IconDownloadListener {
    /** The downloaded icon's file, or null when it could not be downloaded. */
    void onDownloadFinished(String path);
}
