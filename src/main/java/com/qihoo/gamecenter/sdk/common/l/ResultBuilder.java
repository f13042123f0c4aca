/*
 * Builds and normalizes the JSON result of a real-name query. buildResult always writes error_code
 * and error_msg, and on success adds a content object holding a one-item array with an id and a
 * status. normalizeResult parses a raw response and either rebuilds it through buildResult or
 * replaces it with a fixed -3002 error.
 */
package com.qihoo.gamecenter.sdk.common.l;

import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.a.AppConfig;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultBuilder {
	
	/**
	 * Builds the real-name query result as a JSON string.
	 */
	public static String buildResult(int errorCode, String errorMsg, String qihooId, String status){
		JSONObject result = new JSONObject();
		try{
			result.put(KEY_ERROR_CODE, errorCode);
			result.put(KEY_ERROR_MSG, errorMsg);
			// Content is added only for errorCode 0; an empty id becomes AppConfig's default and
			// an empty status becomes "0".
			if( errorCode == 0 ){
				JSONObject content = new JSONObject();
				JSONArray arr = new JSONArray();
				JSONObject item = new JSONObject();
				
				item.put("", 
						TextUtils.isEmpty(qihooId) ? AppConfig.getDefaultValue() : qihooId);
				item.put(KEY_STATUS, TextUtils.isEmpty(status) ? "0" : status);
				arr.put(item);
				content.put("", arr);
				result.put(KEY_CONTENT, content);
			}
		} catch(Throwable e){
			
		}
		// Exceptions while building are swallowed, so the string may hold only the fields written
		// before the failure.
		return result.toString();
	}
	
	private static final String KEY_CONTENT = "content";
	private static final String KEY_STATUS = "status";
	private static final String KEY_ERROR_MSG = "error_msg";
	private static final String KEY_ERROR_CODE = "error_code";
	
	public static String normalizeResult(String response){
		// The interrupt marker passes through unchanged.
		if( REALNAME_INTERRUPT.equals(response) ){
			return response;
		} else{
			String result = "{\"error_code\":-3002, \"error_msg\":\"实名查询异常，请手动调用查询接口查询\"}";
			// A null or empty response returns the -3002 error.
			if( !TextUtils.isEmpty(response) ){
				try{
					JSONObject obj = new JSONObject(response);
					int errCode = JsonUtils.getInt(obj, KEY_ERROR_CODE);
					String errMsg = JsonUtils.getString(obj, KEY_ERROR_MSG);
					
					JSONArray arr;
					if( errCode == 0 ){
						try{
							arr = JsonUtils.getJSONArray(JsonUtils.getJSONObject(obj, KEY_CONTENT), "");
							String qihooId = JsonUtils.getString(arr.getJSONObject(0), "");
							String status = JsonUtils.getString(arr.getJSONObject(0), KEY_STATUS);
							result = ResultBuilder.buildResult(errCode, errMsg, qihooId, status);
						} catch(Exception e){
							// Any failure while reading the content returns the response
							// unchanged.
							result = response;
						}
					} else if ( errCode == -1 ){
						// {"error_code":-1} becomes error_code 0 with an empty error_msg and one
						// content item with status "0"; any other nonzero code keeps the -3002
						// error.
						result = ResultBuilder.buildResult(0, "", null, "0");
					}
				} catch(Exception e){
					result = "{\"error_code\":-3002, \"error_msg\":\"实名查询异常，请手动调用查询接口查询\"}";
				}
			}
			return result;
		}
	}
	
	private static final String REALNAME_INTERRUPT = "realname_interrupt";
}
