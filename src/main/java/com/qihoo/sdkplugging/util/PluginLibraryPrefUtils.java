/*
 * Stores a list of device model names in SharedPreferences as one "#"-joined string and mirrors it
 * into the static unusualModels list. setUnusualModels saves the joined string and then reloads
 * the list through initModels. When the stored string is empty, the list falls back to two
 * built-in models.
 */
package com.qihoo.sdkplugging.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.l.Logger;

import java.util.ArrayList;
import java.util.Collections;

public class PluginLibraryPrefUtils {
	/**
	 * Static cache filled only by initModels; it is cleared and refilled on each set.
	 */
	private static ArrayList unusualModels = new ArrayList();
	
	public static void putUnusualModels(Context context, String value){
		if(context == null){
			return;
		}
		SharedPreferences sp = context.getSharedPreferences("q_p2_plib_plugin_lib_sp",
		        Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// commit writes synchronously and its success flag is ignored; saving "" clears the stored
		// list.
		editor.putString("q_p2_plib_push_unusual_models", value).commit();
	}

	public static String getUnusualModels(Context context){
		if(context == null){
			return "";
		}
		SharedPreferences sp = context.getSharedPreferences("q_p2_plib_plugin_lib_sp",
		        Context.MODE_PRIVATE);
		// A missing key reads as "", the same as a null context.
		String value = sp.getString("q_p2_plib_push_unusual_models", "");
		Logger.warn("test----------", value);
		return value;
	}

	private static void initModels(Context context){
		if(context == null){
			return;
		}
		if(unusualModels == null){
			unusualModels = new ArrayList();
		}
		unusualModels.clear();
		String content = getUnusualModels(context);
		Logger.warn("PluginLibraryPrefUtils", "content:", (content == null) ? "" : content);
		if(TextUtils.isEmpty(content)){
			Logger.warn("PluginLibraryPrefUtils", " share preference content is empty," + "so take local " +
              "default model:OPPO R9,mha-al00");
			unusualModels.add("OPPO R9");
            unusualModels.add("mha-al00");
			return;
		}
		// Example: "A#B" yields "A" and "B".
		String[] models = TextUtils.split(content, "#");
		Collections.addAll(unusualModels, models);
	}

	public static void setUnusualModels(Context context, ArrayList models){
		if(context == null){
			Logger.warn("PluginLibraryPrefUtils", "params context is null.");
			return;
		}
		// A null or empty list saves "", which makes initModels load the two defaults.
		String content = "";
		if(models != null && models.size() > 0){
			// All elements must be Strings, or toArray into a String[] throws.
			String[] modelArray = (String[]) models.toArray(new String[models.size()]);
			if(modelArray != null && modelArray.length > 0) {
				content = TextUtils.join("#", modelArray);
			}
		}
		Logger.warn("PluginLibraryPrefUtils", "saved content:", content);
		putUnusualModels(context, content);
		initModels(context);
	}
}
