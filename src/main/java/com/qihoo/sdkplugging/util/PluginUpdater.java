/*
 * Asks the server for plugin configuration and downloads individual plugin packages.
 * fetchPluginConfig keeps only the highest installed version of each plugin id, sends those pairs
 * with the app key and id, and on a parsed reply stores the raw body and the unusual-model list
 * before returning the config. downloadPlugin writes a temporary zip and checks its MD5; only on a
 * match does moveToPluginDir rename it into the plugin directory. Progress and failures are
 * reported through ApkPluggingManager, and the outcome is written into the item's state field.
 */
package com.qihoo.sdkplugging.util;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.http.model.HttpResult;
import com.qihoo.gamecenter.sdk.common.net.FileDownloader;
import com.qihoo.gamecenter.sdk.common.net.HttpRequester;
import com.qihoo.gamecenter.sdk.common.utils.DebugConfig;
import com.qihoo.gamecenter.sdk.common.l.Logger;
import com.qihoo.gamecenter.sdk.common.utils.Md5Utils;
import com.qihoo.gamecenter.sdk.common.l.UiUtils;
import com.qihoo.net.download.OkHttpDownloader;
import com.qihoo.sdkplugging.biz.pluginconf.PluginConfig;
import com.qihoo.sdkplugging.host.ApkPluggingManager;
import com.qihoo.sdkplugging.host.pluggingitem.ApkPluggingNameItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class PluginUpdater {
    private static String TAG = "DownLoadPlugin";

    // 初始化插件信息相关URL
    private static String INIT_URL = (DebugConfig.isTestServer()
            ? "http://open.test.sdkhost.example"
            : "https://open.sdkhost.example") + "/base/init?";

    // 获取插件服务器配置数据
    public static PluginConfig fetchPluginConfig(Context context,
                                                 ArrayList<ApkPluggingNameItem> pluginItemList) {
        PluginConfig pluginConfig = null;

        // A null context is handled like a missing network: the error is recorded and null is
        // returned without a request.
        if (null == context || !PluginUtils.isNetworkAvailable(context)) {
            ApkPluggingManager.setInitErrorInfo("网络不通");
        } else {
            ArrayList<ApkPluggingNameItem> initGradation = null;

            // Builds a private list of copies, so the caller's items are never changed. For input
            // (5,v3),(5,v7),(2,v1) the result is (5,v7),(2,v1), in the order each id first
            // appears.
            if (pluginItemList != null && pluginItemList.size() > 0) {
                for (int i = 0; i < pluginItemList.size(); i++) {
                    ApkPluggingNameItem pluginItem = pluginItemList.get(i);
                    if (null == initGradation) {
                        initGradation = new ArrayList<ApkPluggingNameItem>();
                    }

                    ApkPluggingNameItem item = new ApkPluggingNameItem();
                    item.mPluginId = pluginItem.mPluginId;
                    item.mPluginVersion = pluginItem.mPluginVersion;
                    item.mApkPath = pluginItem.mApkPath;

                    // 同一插件只保留最高版本
                    boolean isNewPlugin = true;
                    // Linear scan per item; on the same id only a higher version overwrites the
                    // kept copy, so equal or lower versions are dropped.
                    for (int h = 0; h < initGradation.size(); h++) {
                        ApkPluggingNameItem itemHas = initGradation.get(h);
                        if (itemHas != null && itemHas.mPluginId == item.mPluginId) {
                            if (itemHas.mPluginVersion < item.mPluginVersion) {
                                itemHas.mPluginId = item.mPluginId;
                                itemHas.mPluginVersion = item.mPluginVersion;
                                itemHas.mApkPath = item.mApkPath;
                            }
                            isNewPlugin = false;
                            break;
                        }
                    }

                    if (isNewPlugin) {
                        initGradation.add(item);
                    }
                }
            }

            try {
                HashMap<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("appkey", UiUtils.getAppKey(context));
                paramMap.put("appid", "" + UiUtils.getAppId(context));

                // Joins id|version pairs with commas, e.g. (5,v7),(2,v1) gives "5|7,2|1".
                if (initGradation != null && initGradation.size() > 0) {
                    String plugin = "";
                    for (int i = 0; i < initGradation.size(); i++) {
                        ApkPluggingNameItem item = initGradation.get(i);

                        if (item != null) {
                            if (plugin.length() > 0) {
                                plugin += ",";
                            }

                            plugin += (item.mPluginId + "|" + item.mPluginVersion);
                        }
                    }

                    paramMap.put("plugin", plugin);
                } else {
                    // A fixed pair is sent when no installed plugins were given.
                    paramMap.put("plugin", "1|100");
                }

                HttpRequester client = new HttpRequester(context, null);
                client.setShowProgress(false);
                HttpResult response = client.request(INIT_URL, paramMap, null);

                // A reply counts as usable only when it is non-null, its code is 0 and it parses.
                // Only then are the raw body and unusual models saved.
                if (response != null && 0 == response.code) {
                    PluginConfig parsedConfig = PluginConfig.parse(response.body, 3);
                    if (null == parsedConfig) {
                        ApkPluggingManager.setInitErrorInfo("解析网络数据错误：" + response.body);
                    } else {
                        PluginUtils.saveData(context, response.body);
                        PluginLibraryPrefUtils.setUnusualModels(context, parsedConfig.unusualModels);
                        pluginConfig = parsedConfig;
                    }
                } else {
                    if (response == null) {
                        ApkPluggingManager.setInitErrorInfo("连接服务器失败");
                    } else {
                        ApkPluggingManager.setInitErrorInfo("网络请求错误：" + response.code
                                + ",UPDATE_PLUGIN_URL:" + INIT_URL + ",result:"
                                + (TextUtils.isEmpty(response.body) ? "empty" : response.body));
                    }
                }
            } catch (Exception e) {
                // Network and parse exceptions are caught here, so the method returns null instead
                // of throwing.
                ApkPluggingManager.setInitErrorInfo("网络加载或JSON解析异常：" + e.toString());
            }
        }

        return pluginConfig;
    }

    public static boolean downloadPlugin(Context context,
                                         PluginConfig.PluginItem downloadInfo) {
        boolean success = false;
        // Rejects items with an empty URL or MD5, a plugin id outside 1 to 31, a non-positive
        // version, or needDownload off. For these, state and files stay untouched and false is
        // returned.
        if (context != null && downloadInfo != null && downloadInfo.url != null && downloadInfo.url.length() > 0 && downloadInfo.md5 != null && downloadInfo.md5.length() > 0 && downloadInfo.pluginId >= 1 && downloadInfo.pluginId <= 31 && downloadInfo.pluginVersion > 0 && downloadInfo.needDownload) {
            try {
                // State 1 is set before any work. Each path that does not reach moveToPluginDir
                // ends with state 4 below.
                downloadInfo.state = 1;
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("pluginid", String.valueOf(downloadInfo.pluginId));
                map.put("pluginversion", String.valueOf(downloadInfo.pluginVersion));
                map.put("url", downloadInfo.url);
                map.put("md5", downloadInfo.md5);
                map.put("close", downloadInfo.close ? "1" : "0");
                map.put("preload", downloadInfo.preload ? "1" : "0");
                ApkPluggingManager.getInstance().eventToHostQHStat(context,
                        "360sdk_new_plugin_download_start", map);
                // The temporary name comes from id and version, e.g. id 3 version 12 gives
                // "360SDK_3_12.zip.tmp" in the download directory.
                String downloadSavePath = PluginUtils.getPluginDownloadDir(context)
                        + "360SDK_" + downloadInfo.pluginId + "_"
                        + downloadInfo.pluginVersion + ".zip.tmp";
                Logger.d(TAG,"downLoadPluginItemApk = " + downloadSavePath);
                File tmp = new File(downloadSavePath);
                // Removes a leftover file of the same name so the downloader writes from scratch.
                if (tmp.exists()) {
                    tmp.delete();
                }

                // If OkHttp fails, a failure event is sent, any partial file is deleted, and
                // FileDownloader retries. Its result is not checked here because the MD5 check
                // below decides.
                if (!OkHttpDownloader.download(downloadInfo.url,downloadSavePath)) {
                    ApkPluggingManager.getInstance().eventToHostQHStat(context,
                            "656_download_plugin_fail", map);
                    Logger.d("654okhttp", "下载插件 ERROR：【" + downloadInfo.url + "】会使用老的下载方式再次下载");
                    File partial = new File(downloadSavePath);
                    if(partial.exists()){
                        partial.delete();
                    }
                    FileDownloader.download(downloadInfo.url,downloadSavePath);
                }else{
                    Logger.d("654okhttp", "下载插件 SUCCESS：【" + downloadInfo.url + "】【"+downloadSavePath+"】");
                }

                File downloaded = new File(downloadSavePath);
                String downfilemd5 = Md5Utils.fileMd5(downloaded);
                Logger.d(TAG,"downLoadPluginItemApk downfilemd5 = " + downfilemd5);
                // Case-insensitive compare, so upper and lower case hex digests match. A missing
                // file yields a digest that fails this test.
                if (downloadInfo.md5.equalsIgnoreCase(downfilemd5)) {
                    // 如果下载成功，将插件zip移动到plugin目录下

                    ApkPluggingManager.getInstance().eventToHostQHStat(context, "360sdk_new_plugin_download_success", map);



                    // Returns the move result directly, so success and the final state (2 or 3)
                    // come from moveToPluginDir.
                    return moveToPluginDir(context, downloadInfo, downloadSavePath, map);
                } else {
                    // The shared map gets an errMsg with both digests, using "null" for an empty
                    // one, before the failure event.
                    map.put("errMsg", downloadInfo != null ? "md5不匹配.downloadInfo.md5:"
                            + (TextUtils.isEmpty(downloadInfo.md5) ? "null" : downloadInfo.md5) + ",downfilemd5:"
                            + (TextUtils.isEmpty(downfilemd5) ? "null" : downfilemd5) : "");
                    ApkPluggingManager.getInstance().eventToHostQHStat(context, "360sdk_new_plugin_download_fail", map);
                }

            } catch (Exception e) {
                Logger.e(TAG, e.toString());
            }
            downloadInfo.state = 4; // 下载插件失败
        }

        return success;
    }

    /**
     * Renames the verified temporary file to "360SDK_<id>_<version>.zip" in the plugin directory.
     * It returns true only when the rename succeeds; otherwise it sets state 3.
     */
    private static boolean moveToPluginDir(Context context,
                                           PluginConfig.PluginItem downloadInfo,
                                           String srcPath, HashMap<String, String> map) {
        boolean success = false;

        if (context == null || downloadInfo == null || downloadInfo.url == null
                || downloadInfo.url.length() <= 0 || downloadInfo.md5 == null
                || downloadInfo.md5.length() <= 0) {
            downloadInfo.state = 3; // 拷贝文件失败
            return success;
        }

        try {
            File srcFile = new File(srcPath);
            if (!srcFile.exists()) {
                downloadInfo.state = 3; // 拷贝文件失败
                return success;
            }

            String desPath = PluginUtils.getPluginDir(context)
                    + "360SDK_" + downloadInfo.pluginId
                    + "_" + downloadInfo.pluginVersion + ".zip";

            File desFile = new File(desPath);
            // Deletes an existing package with the same id and version first, so the rename
            // replaces it.
            if (desFile.exists()) {
                desFile.delete();
            }

            // A rename rather than a copy, so the temporary file is gone after success.
            boolean isSuccess = srcFile.renameTo(desFile);
            Logger.d(TAG, "srcFile.renameTo = " + isSuccess);

            if(isSuccess){

                ApkPluggingManager.getInstance().eventToHostQHStat(context, "360sdk_new_plugin_update_success", map);
                downloadInfo.state = 2; // 准备就绪
                success = true;
            }else{
                // The errMsg is added to the caller's map, so it also carries the start and
                // success event fields.
                map.put("errMsg", "客户端拷贝重命名失败，srcPath:" + srcPath + ",desPath:" + desPath );
                ApkPluggingManager.getInstance().eventToHostQHStat(context, "360sdk_new_plugin_update_fail", map);
            }

        } catch (Exception e) {
        }

        // Covers both a failed rename and a swallowed exception, so every failure leaves state 3.
        if (!success) {
            downloadInfo.state = 3; // 拷贝文件失败
        }

        return success;
    }
}
