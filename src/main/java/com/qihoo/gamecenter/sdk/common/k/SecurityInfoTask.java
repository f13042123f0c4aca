/*
 * Fetches an account's security info. requestData puts the method name and the first parameter
 * into a map, signs it into a query URL with the app version code, and parses the response through
 * the helper.
 */
package com.qihoo.gamecenter.sdk.common.k;

import android.content.Context;

import com.qihoo.gamecenter.sdk.common.h.UrlSigner;
import com.qihoo.gamecenter.sdk.common.l.UiUtils;

import java.util.HashMap;

public class SecurityInfoTask extends
		BaseAsyncTask {

	@Override
  protected String doInBackground(String... params) {
	  return requestData(params);
  }

	public SecurityInfoTask(Context context) {
		super(context, null);
	}
	
	@Override
	protected String requestData(String... params) {
		String result = null;

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("method", "CommonAccount.getSecurityInfo");
		// start must pass at least one parameter; with none, params[0] throws.
		map.put("", params[0]);

		String url = UrlSigner.buildQuery(map, UiUtils.getVersionCode(context));
		// A null URL skips the request, and the task returns null.
		if (null != url) {
			result = helper.parse(url);
		}
		return result;
	}
}
