package com.qihoo.gamecenter.sdkdownload.utils;

public class FileSuffixUtils {

    /** The file name's suffix with its dot (".apk"), or "" when it has none. */
    public static String getSuffix(String fileName) {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        return dot < 0 || dot < fileName.lastIndexOf('/') ? "" : fileName.substring(dot);
    }
}
