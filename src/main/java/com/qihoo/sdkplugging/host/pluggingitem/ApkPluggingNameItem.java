package com.qihoo.sdkplugging.host.pluggingitem;

/**
 * An installed plugin: id, version and the path of its package.
 */
public class ApkPluggingNameItem {
    public int mPluginId;
    public int mPluginVersion;
    public String mApkPath;
}
