/*
 * Reads the current mobile network code, cell id and area code from the telephony service, and
 * through an inner tracker records a JSON object each time that triple changes. The tracker's
 * timer task calls getMnc, getLac and getCid of the enclosing collector. drain hands the buffered
 * records out and empties the buffer. The task and drain both hold the lock on the same list.
 */
package com.qihoo.antispam.collector;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基站信息 数据采集
 */
public class CellCollector extends BaseCollector {

	private TelephonyManager telephonyManager = null;
	private CellTracker tracker = null;
	
	public CellCollector(Context context) {
		super();
		telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
   /**
    * 追踪运营商基站信息
    */
	public CellTracker getTracker(){
		// Created on the first call; later calls return the same tracker, with its one timer and
		// one record buffer.
		if (null == tracker) tracker = new CellTracker() ;
		return tracker;
	}
	
   /**
    * getMnc 获取移动网络码
    * @return  Mnc
    */
	public int getMnc(){
		 String operator = telephonyManager.getNetworkOperator();
		 if (!TextUtils.isEmpty(operator)){
			 try{
				 // The operator string starts with the three-digit country code, so the rest is
				 // the network code; for "12345" this parses "45" to 45. A string shorter than
				 // three characters or a non-numeric tail throws into the catch, and -1 is
				 // returned.
				 String mnc = operator.substring(3);
				 if (!TextUtils.isEmpty(mnc))  return Integer.parseInt(mnc);
			 }catch(Exception e){
				 
			 }
		 }
		 return -1;
	}
	
   /**
    * 获取基站Id
    * @return  cid
    */
	public int getCid() {
		try {
			// the cell location's own kind, not the network code, tells GSM from CDMA
			CellLocation location = telephonyManager.getCellLocation();
			// CDMA has no GSM cell id, so its base station id is used in that place. A null
			// location or any other location type gives -1.
			if (location instanceof GsmCellLocation) return ((GsmCellLocation)location).getCid();
			if (location instanceof CdmaCellLocation) return ((CdmaCellLocation)location).getBaseStationId();
			return -1;
			
		} catch (Exception e) {
			
			return -1;
		}
	}
	
   /**
    * 获取位置区域码
    * @return lac
    */
	public int getLac() {
		try {
			CellLocation location = telephonyManager.getCellLocation();
			if (location instanceof GsmCellLocation) return ((GsmCellLocation)location).getLac();
			// The same split as getCid: GSM yields its area code, CDMA its network id, and any
			// other case or a thrown exception gives -1.
			if (location instanceof CdmaCellLocation) return ((CdmaCellLocation)location).getNetworkId();
			return -1;
		} catch (Exception e) {
			
			return -1;
		}
	}
	
	public class CellTracker {
		/**
		 * The last triple recorded. Starting at zero means the first poll records unless all three
		 * readings are 0.
		 */
		int mnc = 0,lac=0,cid=0;
		private final Timer timer = new Timer();
		private final ArrayList records = new ArrayList(); 
		
	
		public void startPolling(int period){
			TimerTask task = new TimerTask() {
				JSONObject pending = new JSONObject();
	            public void run() {
	                synchronized(records){
	                	JSONObject record = new JSONObject();
	                	int nmnc = getMnc(), nlac = getLac() , ncid = getCid();
	                	// Unchanged readings return early, so the buffer holds one entry per
	                	// change rather than one per tick.
	                	if (nmnc == mnc && nlac == lac && ncid == cid) return;
	                	// The fields update before the JSON is filled, so a failed put still marks
	                	// this triple as seen and it is not retried.
	                	mnc = nmnc;lac = nlac;cid = ncid;
	                	try {
							record.put("mnc",mnc);
							record.put("lac",lac);
							record.put("cid",cid);
						} catch (JSONException e) {
							e.printStackTrace();
						}
	                	records.add(record);
	                }
	            }
	       };
		   // The first run comes after 1 ms, then one every period ms. Timer rejects a period of
		   // zero or less. Each further call adds another task to the same timer.
		   timer.schedule(task,1,period);
		}
		
	   /**
	    * 获取 JsonArray
	    */
		public JSONArray drain(){
			JSONArray ret  = new JSONArray();
			// Copying and clearing under the task's lock keeps a record from slipping in between
			// the copy and the clear, so none is lost or returned twice.
			synchronized(records){
				Iterator it = records.iterator();
				while(it.hasNext()){
					JSONObject record = (JSONObject)it.next();
		            ret.put(record);
				}
				records.clear();
			}
			return ret;
		}
	}

}
