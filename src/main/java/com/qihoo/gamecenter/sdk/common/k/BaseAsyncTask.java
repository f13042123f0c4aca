/*
 * Runs a request off the main thread and hands its string result to a callback. start stores the
 * callback and executes the task. doInBackground calls requestData, which subclasses override (the
 * base returns null). onPostExecute then passes the result to deliverResult on the main thread.
 */
package com.qihoo.gamecenter.sdk.common.k;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.qihoo.gamecenter.sdk.common.f.InfoBean;
import com.qihoo.gamecenter.sdk.common.f.InfoFactory;

import java.util.concurrent.ExecutorService;

public class BaseAsyncTask extends AsyncTask<String, Void, String> {

	@Override
  protected String doInBackground(String... params) {
	  return requestData(params);
  }

	@Override
  protected void onPostExecute(String result) {
	  deliverResult(result);
  }

	private static ExecutorService executor = null;

	protected ResultCallback callback;
	protected Context context;
	protected String tag = null;
	protected InfoBean helper;
	protected Intent intent;

	public BaseAsyncTask(Context context, Intent intent) {
		this.context = context;
		this.intent = intent;
		helper = InfoFactory.create(this.context);
	}

	protected String requestData(String... params) {
		return null;
	}

	@SuppressWarnings("unchecked")
	public void start(ResultCallback callback, String... params) {
		this.callback = callback;
		// An AsyncTask instance can be executed only once, so each start needs a new task object.
		this.execute(params);
	}

	protected void deliverResult(String result) {
		// Without a callback the result is dropped.
		if (callback != null) {
			callback.handleResult(result, context);
		}
	}

}
