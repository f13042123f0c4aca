/*
 * Samples the default display's rotation on a timer into a shared list. drainRotations returns the
 * samples as a JSON array and empties the list, and both sides lock that list.
 */
package com.qihoo.antispam.collector;

import android.content.Context;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

/**
 * 设备旋转采集器
 */
public class RotationCollector extends BaseCollector {
	private final Timer timer = new Timer();
	private final ArrayList rotations = new ArrayList();
	WindowManager windowManager;
	
	public RotationCollector(Context context) {
		super();
	    windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	 }
	
	public JSONArray drainRotations(){
		JSONArray ret = new JSONArray();
		synchronized(rotations){
			Iterator it = rotations.iterator();
		    while(it.hasNext()){
		       Integer x = (Integer)it.next();
		       ret.put(x.intValue());
		    }
		    rotations.clear();
		}
		return ret;
	}
	
	public void startSampling(int period){
		TimerTask task = new TimerTask(){
			@Override
			public void run(){
				synchronized(rotations){
				// 记录的旋转值为实际值 + 1
				int rotation = getRotation();
				// Stored values therefore run from 1 to 4 for the rotation constants 0 to 3. A
				// reading of -1, which means there is no window manager, is skipped.
				if (-1 != rotation) rotations.add(rotation + 1);
				}
			}
		};
		// The first sample comes after 1 ms, then one every period ms on the collector's single
		// timer.
		timer.schedule(task,1,period);
	}

	public int getRotation(){
		return null == windowManager ? -1 : windowManager.getDefaultDisplay().getRotation();
	}
	
}
