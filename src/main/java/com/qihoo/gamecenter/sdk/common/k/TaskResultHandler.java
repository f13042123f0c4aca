/*
 * Callback that takes a task's raw response, parses it as JSON and shows an error through UiUtils
 * when the response reports one. handleResult runs the prepare hook, stores the response, then
 * checks the parsed object. Subclasses can read the content object through getContent or override
 * showError.
 */
package com.qihoo.gamecenter.sdk.common.k;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.l.Logger;
import com.qihoo.gamecenter.sdk.common.l.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class TaskResultHandler extends ResultCallback {
	private String networkResult;

	@Override
	public void handleResult(String result, Context context) {
		// prepare runs before the new response is stored, so an override still sees the previous
		// one.
		prepare();
		setNetworkResult(result);
		checkError(parseResult(), context);
	}

	public void prepare(){}
	
	protected void setNetworkResult(String result) {
		networkResult = result;
		Logger.log("BaseTaskTermination", "setNetworkResult = ", networkResult);
	}

	protected JSONObject getContent() {
		// Parses networkResult again on each call rather than caching the object.
		JSONObject json = parseResult();
		return null != json ? json.optJSONObject("content") : null;
	}

	protected void checkError(JSONObject json, Context context) {
		if (null != json && null != context) {
			int errorCode = json.optInt("error_code", 0);
			// Shown only when error_code is nonzero and error_msg is non-empty; {"error_code":5}
			// alone shows nothing.
			if( errorCode != 0){
				String errorMsg = json.optString("error_msg");
				if( !TextUtils.isEmpty(errorMsg)){
					showError(context, errorCode, errorMsg, false);
				}
			}
		}
	}

	protected void showError(Context context, int errorCode, String errorMessage,
			boolean shouldFinish) {
		UiUtils.showError(context, errorCode, errorMessage, shouldFinish);
	}

	
	/**
	 * Returns null for an empty or unparseable response; parse failures are logged, not thrown.
	 */
	private JSONObject parseResult() {
		JSONObject json = null;
		if (!TextUtils.isEmpty(networkResult)) {
			try {
				json = new JSONObject(networkResult);
			} catch (JSONException e) {
				Logger.error("BaseTaskTermination", e.toString());
			}
		}
		return json;
	}

}
