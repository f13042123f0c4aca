/*
 * Buffers readings from registered sensors. One shared listener receives every event and routes it
 * by sensor type to that type's SensorBuffer, which keeps at most one sample per interval.
 * drainSensorData joins each buffer's drained list into one flat list, and each block starts with
 * its sensor type and value count.
 */
package com.qihoo.antispam.collector;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class SensorCollector extends BaseCollector{
	private SensorManager sensorManager = null;
	// Maps a sensor type to its buffer. A type is added only after registration succeeds, so each
	// type has at most one buffer.
	private Map listeners = new HashMap();
	private Context context = null;
	private SensorEventListener sensorListener = new SensorEventListener(){
		@Override
		public void onAccuracyChanged(Sensor arg0, int arg1) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {

			int sensorType = event.sensor.getType();
			SensorBuffer sensorBuffer = (SensorBuffer)listeners.get(sensorType);
			if(null != sensorBuffer) sensorBuffer.accept(event);
		}
	};

	public SensorCollector(Context context){
		super();
		this.context = context;
		sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
	}

	
	public boolean registerSensor(int type){
		// The default buffer keeps one sample per 600000 ms, which is ten minutes.
		return registerSensor(type,new SensorBuffer(type,600000));
	}
	public boolean registerSensor(int type,SensorBuffer sensorBuffer){
		boolean ret = false;
		SensorBuffer existing = (SensorBuffer)listeners.get(type);
		// A type that is already registered is left alone and false is returned, so the listener
		// is never registered twice for one type.
		if(null == existing){
			Sensor sensor = sensorManager.getDefaultSensor(type);
			ret = sensorManager.registerListener(sensorListener, sensor,SensorManager.SENSOR_DELAY_NORMAL);
			// The buffer is stored only when the platform accepted the listener; otherwise nothing
			// is kept and false is returned.
			if (ret) listeners.put(type,sensorBuffer);
		}
		
		return ret;
	}
	public ArrayList drainSensorData(){
		ArrayList ret = new ArrayList();
		Iterator it = listeners.entrySet().iterator();
		while(it.hasNext()){
		   Map.Entry entry = (Map.Entry)it.next();
		   SensorBuffer sensorBuffer = (SensorBuffer)entry.getValue();
		   ArrayList data = sensorBuffer.drain();
		   if (data.size() > 0){
		      ret.addAll(data);
		   }
		}
		return ret;
	}

	public static class SensorBuffer {
		/**
		 * The interval and the last sample time are in milliseconds. A sensor type of -1 adopts
		 * the type of the first event seen.
		 */
		long intervalMillis = 10000;long lastSampleTime = 0;int sensorType = 0;
		ArrayList values = new ArrayList();
		public SensorBuffer(int sensorType,int intervalMillis){
			this.sensorType = sensorType;
			this.intervalMillis = intervalMillis;
		}
		public void accept(SensorEvent event){
			int sensorType = event.sensor.getType();
			if(-1 == this.sensorType) this.sensorType = sensorType;
			if(this.sensorType != sensorType) return;
			
			long now = System.currentTimeMillis();
			float values[] = event.values;
			// Events within the interval of the last kept sample are dropped. With 10000 ms and a
			// sample kept at t, events at t+4000 and t+10000 are dropped and one at t+10001 is
			// kept.
			if (now - lastSampleTime > intervalMillis){
				lastSampleTime = now;
				synchronized(this.values){
					// Each kept event appends its float values followed by its timestamp as a
					// Long.
					for(float value : values) this.values.add(value);
					this.values.add(now);
				}
			}
		}
		
		public ArrayList drain(){
			ArrayList ret = new ArrayList();
			synchronized(values){
				if (values.size() > 0){
					ret.addAll(values);
					// Inserting the count and then the type at the front gives [type, count,
					// values...]. For two 3-axis samples the count is 8: six floats plus two
					// timestamps.
					ret.add(0,values.size());
					ret.add(0,sensorType);
					values.clear();
				}
			}
			return ret;
		}
	}
	
	



}
