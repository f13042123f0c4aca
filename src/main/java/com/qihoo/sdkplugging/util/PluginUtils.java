/*
 * Static helpers for plugin handling: Android version checks, plugin and download directories
 * under the app's files directory (created on demand), a connectivity check, and saving and
 * loading one text file at qihoo_plugin_other/pnd620.data. Failures are caught and become "",
 * false or null instead of exceptions.
 */
package com.qihoo.sdkplugging.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.utils.FileUtil;
import com.qihoo.gamecenter.sdk.common.l.Logger;

import java.io.File;

/**
 * 工具类
 *
 */
public class PluginUtils {
	public static boolean isAtLeastIceCreamSandwich(){
        // ICE_CREAM_SANDWICH is API 14.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
	
	public static boolean isAtMostKitKat(){
        // KITKAT_WATCH is API 20, so this is true through that level.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH;
    }

	/**
	 * Returns the path ending in a separator, or "" for a null context or an exception. The mkdirs
	 * result is not checked, so a path is returned even if it could not be created.
	 */
	public static String getPluginDir(Context context) {
		String path = "";
		try {
			if(context == null) {
				return path;
			}
			path = context.getFilesDir().getAbsolutePath() + File.separator +
                    "qihoo_plugin_apk" + File.separator;
			
			File file = new File(path);
			if(file != null && !file.exists()) {
				file.mkdirs();
			}
		} catch (Exception e) {
			path = "";
		}
		return path;
	}
	
	/**
	 * Same contract as getPluginDir, for the download directory.
	 */
	public static String getPluginDownloadDir(Context context) {
		String path = "";
		try {
			if(context == null) {
				return path;
			}
			path = context.getFilesDir().getAbsolutePath() + File.separator +
                    "qihoo_plugin_apk_down" + File.separator;
			
			File file = new File(path);
			if(file != null && !file.exists()) {
				file.mkdirs();
			}
		} catch (Exception e) {
			path = "";
		}
		return path;
	}
	
	/**
	 * True if any network is connected or connecting; a null context throws inside the try and
	 * yields false.
	 */
	public static boolean isNetworkAvailable(final Context context) {
		boolean res = false;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager == null) {
				return false;
			}
			NetworkInfo[] networkInfos = connectivityManager
					.getAllNetworkInfo();
			if (networkInfos != null) {
				for (NetworkInfo info : networkInfos) {
					if (info.isConnectedOrConnecting()) {
						res = true;
						break;
					}
				}
			}
		} catch (Throwable e) {
		}
		return res;
	}
	
	public static void saveData(Context context, String data){
		try {
			// Empty data is ignored, so the previous file is kept.
			if(context == null || TextUtils.isEmpty(data)) {
				return;
			}
			String localPath = context.getFilesDir().getAbsolutePath() + File.separator +
                    "qihoo_plugin_other" + File.separator + "pnd620.data";
			File localFile = new File(localPath);
			
			// 先建好上级目录，再删掉同名文件或目录
			localFile.mkdirs();
			// mkdirs also creates pnd620.data itself as a directory; this delete removes that
			// empty directory, or an old file, before writing.
			localFile.delete();
			FileUtil.writeToFile(localFile, data);
		} catch (Exception e) {
			Logger.error("PluggingUtils", e.toString());
		}
	}
	
	/**
	 * Returns null for a null context, a missing file or a read error.
	 */
	public static String loadData(Context context) {
		try {
			if(context == null) {
				return null;
			}
			String localPath = context.getFilesDir().getAbsolutePath() + File.separator +
                    "qihoo_plugin_other" + File.separator + "pnd620.data";
			File localFile = new File(localPath);
			
			if(localFile != null && localFile.exists()) {
				return FileUtil.readFromFile(localFile);
			}
		} catch (Exception e) {
			Logger.error("PluggingUtils", e.toString());
		}
		return null;
	}
}
