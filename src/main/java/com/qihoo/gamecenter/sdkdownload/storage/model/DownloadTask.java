package com.qihoo.gamecenter.sdkdownload.storage.model;

/**
 * A file to download: its name (with suffix), the base of the name to save it under and the
 * space it needs.
 */
public class DownloadTask {
    public String fileName;
    public String baseName;
    public long requiredSpace;
}
