/*
 * Initializes the shared CtAuth client with an app ID and key, then asks it for a pre-login and
 * turns the JSON reply into an ICallback call. init and login both go through
 * CtAuth.getInstance(), so login uses the same client that init configured. init reports failure
 * through its boolean return, while login reports only through the callback, which it calls once
 * for each reply, with either the token fields or a failure message.
 */
package com.qihoo.gamecenter.sdk.common.isp;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.com.chinatelecom.account.api.CtAuth;
import cn.com.chinatelecom.account.api.CtSetting;
import cn.com.chinatelecom.account.api.ResultListener;

import com.qihoo.gamecenter.sdk.common.l.Toaster;
import com.qihoo.gamecenter.sdk.common.l.Logger;
import com.qihoo.gamecenter.sdk.common.utils.DebugUtils;
import com.qihoo.gamecenter.sdk.common.l.JsonUtils;

import org.json.JSONObject;

public class CtAccountManager {
    private static final String TAG = "CtAccountManager";
    
    /**
     * Returns false without touching CtAuth when either credential is null or empty, showing a
     * toast only in debug mode. It also returns false when CtAuth's init throws; because the catch
     * is for Throwable, Errors as well as Exceptions end up as a false result.
     */
    public static boolean init(Application application, String appId, String appKey) {
        boolean rst = true;
        Logger.log(TAG, "appid:" + appId);
        if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appKey)) {
            try {
                CtAuth.getInstance().init(application, appId, appKey, null);
                Logger.log(TAG, " ct init success");
            } catch (Throwable e) {
                Logger.log(TAG, "e:" + e.toString());
                Logger.log(TAG, " ct init failed");
                rst = false;
            }
        } else {
            rst = false;
            if (DebugUtils.isDebugMode()) {
                Toaster.showToast(application.getApplicationContext(), "电信参数异常，请检查参数");
            }
        }
        return rst;
    }
    
    public static void login(Context context, final ICallback callback) {
        CtSetting ctSetting = new CtSetting();
        ctSetting.setConnTimeout(5000);
        ctSetting.setReadTimeout(3000);
        ctSetting.setTotalTimeout(10000);
        CtAuth.getInstance().requestPreLogin(ctSetting, new ResultListener() {
            @Override
            public void onResult(String rst) {
                Log.d(TAG, "CtAccountManager login onResult:" + rst);
                try {
                    JSONObject jo = new JSONObject(rst);
                    String result = JsonUtils.getString(jo, "result");
                    // Success needs result to be exactly "0" and a non-null data object; the
                    // callback then gets number, accessCode and gwAuth with an empty message and
                    // code 0, and the return skips the failure call below. Any other result, a
                    // missing data object or unparsable JSON (its exception swallowed) reaches the
                    // failure callback with empty fields.
                    if ("0".equals(result)){
                        JSONObject jsonObject = JsonUtils.getJSONObject(jo, "data");
                        if (jsonObject != null) {
                            String accessCode = JsonUtils.getString(jsonObject, "accessCode");
                            String gwAuth = JsonUtils.getString(jsonObject, "gwAuth");
                            String number = JsonUtils.getString(jsonObject, "number");
                            if (callback != null) {
                                callback.onCallback(true, number, accessCode, gwAuth, "", 0);
                            }
                            return;
                        }
                    }
                } catch (Exception e) {
                }
                if (callback != null) {
                    callback.onCallback(false, "", "", "", "电信获取token失败", 0);
                }
            }
        });
    }
}
