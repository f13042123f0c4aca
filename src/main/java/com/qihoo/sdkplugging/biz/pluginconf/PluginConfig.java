package com.qihoo.sdkplugging.biz.pluginconf;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The plugin server's configuration: the plugins it offers and the device models on which
 * plugins are not used ("unusual models").
 * Format: {"version": n, "plugins": [{"id", "version", "url", "md5", "close", "preload"}],
 * "unusual_models": ["model", ...]}.
 */
public class PluginConfig {
    public final ArrayList<PluginItem> plugins = new ArrayList<PluginItem>();
    public final ArrayList<String> unusualModels = new ArrayList<String>();

    public static class PluginItem {
        public int pluginId;
        public int pluginVersion;
        public String url;
        public String md5;
        public boolean close;
        public boolean preload;
        /** Set when the installed version is older than this one. */
        public boolean needDownload;
        /** 1 downloading, 2 ready, 3 could not be put in place, 4 download failed. */
        public int state;
    }

    /** The configuration in text, or null when it is unreadable or of another version. */
    public static PluginConfig parse(String text, int version) {
        try {
            JSONObject json = new JSONObject(text);
            if (json.getInt("version") != version) {
                return null;
            }
            PluginConfig config = new PluginConfig();
            JSONArray plugins = json.getJSONArray("plugins");
            for (int i = 0; i < plugins.length(); i++) {
                JSONObject entry = plugins.getJSONObject(i);
                PluginItem item = new PluginItem();
                item.pluginId = entry.getInt("id");
                item.pluginVersion = entry.getInt("version");
                item.url = entry.getString("url");
                item.md5 = entry.getString("md5");
                item.close = entry.optBoolean("close");
                item.preload = entry.optBoolean("preload");
                config.plugins.add(item);
            }
            JSONArray models = json.optJSONArray("unusual_models");
            for (int i = 0; models != null && i < models.length(); i++) {
                config.unusualModels.add(models.getString(i));
            }
            return config;
        } catch (Exception e) {
            return null;
        }
    }
}
