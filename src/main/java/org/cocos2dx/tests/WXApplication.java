/*
 * Initializes the Matrix SDK when the process starts, before any activity is created.
 */
package org.cocos2dx.tests;

import android.app.Application;

import com.qihoo.gamecenter.sdk.matrix.Matrix;

public class WXApplication extends Application{

	@Override
	public void onCreate() {
		super.onCreate();
		
		Matrix.initInApplication(this);

	}

}
