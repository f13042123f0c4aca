/*
 * Persists real-name verification flags per user id in the private "realname_rz" preferences file.
 * Each save method writes a status code joined with the uid under its own key. Each match method
 * reads that value back, splits it into a code piece and a uid piece, and compares them with the
 * given uid.
 */
package com.qihoo.gamecenter.sdk.common.l;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class RealNameStore {

	private static SharedPreferences getPrefs(Context ctx) {
		SharedPreferences sp = null;
		if (null != ctx) {
			// Returns null for a null context.
			sp = ctx.getSharedPreferences("realname_rz",
					Context.MODE_PRIVATE);
		}
		return sp;
	}

	public static void saveString(Context ctx, String key, String value) {
		SharedPreferences sp = getPrefs(ctx);
		// Needs a non-null context, since getPrefs gives null otherwise; commit writes
		// synchronously.
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static String getString(Context ctx, String key, String def) {
		try {
			SharedPreferences sp = getPrefs(ctx);
			// Any failure, including a null context, falls back to def.
			return sp.getString(key, def);
		} catch (Exception e) {
			return def;
		}
	}

	public static void saveShowStatus(Context ctx, boolean show, String uid) {
		// The flag is "1" when shown and "0" otherwise, followed by the uid.
		saveString(ctx, "realname_rz_show", (show ? "1" : "0") + "" + uid);
	}

	private static String getShowStatus(Context ctx) {
		try {
			return getString(ctx, "realname_rz_show", "");
		} catch (Exception e) {
			return "";
		}
	}

	public static boolean isShowStatusMatch(Context ctx, String uid) {
		boolean isDisplayed = false;
		String status = getShowStatus(ctx);
		if (status.contains("")) {
			String[] msgs = status.split("");
			// Fewer than two pieces means no match; otherwise it is true only when the stored uid
			// equals uid and the code is "1".
			if (msgs.length > 1) {
				String code = "" + msgs[0];
				if (uid.equals(msgs[1]) && "1".equals(code)) {
					isDisplayed = true;
				}
			}
		}
		return isDisplayed;
	}

	public static void savePayShowStatus(Context ctx, boolean show, String uid) {
		saveString(ctx, "pay_realname_rz_show", (show ? "1" : "0") + "" + uid);
	}

	public static String getPayShowStatus(Context ctx) {
		return getString(ctx, "pay_realname_rz_show", "");
	}

	public static boolean isPayShowMatch(Context ctx, String uid) {
		boolean isDisplayed = false;
		String status = getPayShowStatus(ctx);
		if (status.contains("")) {
			String[] msgs = status.split("");
			if (msgs.length > 1) {
				if (uid.equals(msgs[1]) && "1".equals(msgs[0])) {
					isDisplayed = true;
				}
			}
		}
		return isDisplayed;
	}

	public static void saveStatus(Context ctx, int status, String uid) {
		saveString(ctx, "", status+"" + uid);
	}

	private static String getStatus(Context ctx) {
		return getString(ctx, "", "");
	}

	public static boolean isStatusMatch(Context ctx, String uid) {
		boolean isRealName = false;
		String status = getStatus(ctx);
		if (status.contains("")) {
			String[] msgs = status.split("");
			if (msgs.length > 1) {
				// True when the uid matches and the code is "0", and also whenever the stored
				// record belongs to a different uid; a matching uid with any other code gives
				// false.
				if (uid.equals(msgs[1]) && "0".equals(msgs[0])) {
					isRealName = true;
				}else if (!uid.equals(msgs[1])) {
					isRealName = true;
				}
			}
		}
		return isRealName;
	}

	public static String getRealNameFrom(Intent intent) {
		// Returns "outside" unless the intent marks an SDK call; then the real_name_from extra is
		// returned, which is null when absent.
		boolean isInSdkCall = intent.getBooleanExtra("is_in_sdk_call", false);

		String from = "outside";
		if (isInSdkCall)
			from = intent.getStringExtra("real_name_from");
		return from;
	}
}
