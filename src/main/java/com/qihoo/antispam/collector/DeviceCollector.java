/*
 * Holds one process-wide set of sensor, rotation and cell collectors. All three are built from the
 * application context on the first getInstance call. Later calls ignore their context argument and
 * return that same instance.
 */
package com.qihoo.antispam.collector;

import android.content.Context;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class DeviceCollector {

	private static DeviceCollector instance = null;
	private Context appContext;
	SensorCollector sensorCollector = null; 
	RotationCollector rotationCollector = null;
	CellCollector cellCollector = null;

	public String getName(){
		return  "";
	}
	private DeviceCollector(Context context){
		// The application context is kept instead of the caller's, so an activity passed in is not
		// held by the collectors.
		appContext = context.getApplicationContext();
		sensorCollector = new SensorCollector(appContext);
		rotationCollector = new RotationCollector(appContext);
		cellCollector = new CellCollector(appContext);
	}
	
	public static DeviceCollector getInstance(Context context){
		if (instance == null) instance = new DeviceCollector(context);
		return instance;
	}
	
	public RotationCollector getRotationCollector() {
		return rotationCollector;
	}

	public SensorCollector getSensorCollector() {
		return sensorCollector;
	}
	public CellCollector getCellCollector(){
		return cellCollector;
	}


}
