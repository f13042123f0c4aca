package org.cocos2dx.lib;

import android.os.Bundle;

public interface WebViewDialogListener {

	/**
	 * Called when a dialog completes.
	 */
	public void onComplete(Bundle values);
	
	/**
	 * Exception is passed through unchanged for the caller to handle.
	 */
	public void onWebViewException(Exception e);

	/**
	 * Called when a dialog is canceled by the user.
	 */
	public void onCancel();
	
	/**
	 * Exception is passed through unchanged.
	 */
	public void onError(Exception e) ;
	
}
