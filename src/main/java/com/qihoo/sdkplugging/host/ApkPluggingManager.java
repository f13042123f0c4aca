package com.qihoo.sdkplugging.host;

import android.content.Context;

import com.qihoo.gamecenter.sdk.common.l.Logger;
import com.qihoo.sdkplugging.biz.pluginconf.PluginConfig;
import com.qihoo.sdkplugging.host.pluggingitem.ApkPluggingNameItem;
import com.qihoo.sdkplugging.util.PluginUpdater;
import com.qihoo.sdkplugging.util.PluginUtils;
import com.qihoo.sdkplugging.util.StatReporter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The plugin host. At start it asks the plugin server which plugins there are for the installed
 * ones and downloads those that are newer. Running a plugin's code (Android class loading) is not
 * part of this host, so no plugin is ever loaded and the SDK's own code does the work.
 */
public class ApkPluggingManager {
    private static final ApkPluggingManager instance = new ApkPluggingManager();
    private static final Pattern PLUGIN_FILE = Pattern.compile("360SDK_(\\d+)_(\\d+)\\.zip");
    private static volatile String initErrorInfo;

    public static ApkPluggingManager getInstance() {
        return instance;
    }

    public static void setInitErrorInfo(String info) {
        initErrorInfo = info;
        Logger.warn("ApkPluggingManager", "init error: ", info);
    }

    public static String getInitErrorInfo() {
        return initErrorInfo;
    }

    /** Fetches the configuration and downloads the plugins that need it, on a thread of its own. */
    public void start(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                update(context.getApplicationContext());
            }
        }, "ApkPluggingManager").start();
    }

    /** The configuration for the installed plugins, with each newer plugin downloaded. */
    public PluginConfig update(Context context) {
        List<ApkPluggingNameItem> installed = installedPlugins(context);
        PluginConfig config = PluginUpdater.fetchPluginConfig(context, new ArrayList<ApkPluggingNameItem>(installed));
        if (config != null) {
            for (PluginConfig.PluginItem item : config.plugins) {
                item.needDownload = true;
                for (ApkPluggingNameItem have : installed) {
                    if (have.mPluginId == item.pluginId && have.mPluginVersion >= item.pluginVersion) {
                        item.needDownload = false;
                    }
                }
                if (item.needDownload) {
                    PluginUpdater.downloadPlugin(context, item);
                }
            }
        }
        return config;
    }

    /** The plugins in the plugin folder (360SDK_id_version.zip). */
    public List<ApkPluggingNameItem> installedPlugins(Context context) {
        List<ApkPluggingNameItem> items = new ArrayList<ApkPluggingNameItem>();
        File[] files = new File(PluginUtils.getPluginDir(context)).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            Matcher m = PLUGIN_FILE.matcher(files[i].getName());
            if (m.matches()) {
                ApkPluggingNameItem item = new ApkPluggingNameItem();
                item.mPluginId = Integer.parseInt(m.group(1));
                item.mPluginVersion = Integer.parseInt(m.group(2));
                item.mApkPath = files[i].getPath();
                items.add(item);
            }
        }
        return items;
    }

    /** Plugin events go to the stats agent. */
    public void eventToHostQHStat(Context context, String key, HashMap<String, String> params) {
        StatReporter.report(key, new HashMap<String, String>(params));
    }

    /** Whether a plugin is loaded to do the work; never on this host. */
    public boolean isPluginCanWork() {
        return false;
    }

    /** A command for the loaded plugin; without one it is dropped. */
    public void sendCommandToHostHandler(int target, int pluginId, int command, ArrayList<Object> params) {
        Logger.warn("ApkPluggingManager", "no plugin is loaded for command ", command);
    }
}
