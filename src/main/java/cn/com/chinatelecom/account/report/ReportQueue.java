/*
 * Batches report records, which are JSON object strings, and posts them to
 * DeviceInfo.getReportUrl. A level stored in SharedStore decides what is kept: -2 sends nothing,
 * -1 keeps only records whose "rt" is not 0, and 0 keeps all. Each send merges records cached
 * through ReportCache, decoded with StringCodec and Helper.dneulret, with the new list and trims
 * the result to its last 10. It then posts them through Helper.guulam and URL encoding. A server
 * reply with code 0 clears the cache; any other reply writes a capped batch back through
 * Helper.eneulret.
 */
package cn.com.chinatelecom.account.report;

import android.content.Context;
import android.text.TextUtils;

import cn.com.chinatelecom.account.api.Helper;
import cn.com.chinatelecom.account.api.base.ReportBase;
import cn.com.chinatelecom.account.api.codec.StringCodec;
import cn.com.chinatelecom.account.api.util.SharedStore;
import cn.com.chinatelecom.account.api.util.DeviceInfo;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportQueue extends ReportBase{

    private static final String TAG = ReportQueue.class.getSimpleName();

    /**
     * "ERROR" maps to -1, "OFF" to -2, and "ALL" or any other name to 0. A null name throws
     * NullPointerException from the string switch.
     */
    public static void setLogLevel(final Context context, String loglevel){
        int lv = 0;
        switch (loglevel) {
            case "ERROR":
                lv = -1;
                break;
            case "OFF":
                lv = -2;
                break;
            case "ALL":
            default:
                break;
        }
        saveLevel(context, lv);
    }

    private static void saveLevel(Context context, int level) {
        try{
            SharedStore.putInt(context, "key_c_l_l_v", level);
        }catch ( Exception ee ){
            ee.printStackTrace();
        }
    }

    /**
     * At level -2 nothing is read, merged or sent. List elements are later cast to String, so they
     * must be JSON object strings.
     */
    public static void reportAll(final Context context, final List list) {
        int lv = loadLevel(context);
        if ( lv == -2 ){
            return;
        }
        sendAsync(context, list, lv);
    }

    /**
     * A missing key or a read failure gives 0, which mergeQueue treats as keep-all.
     */
    private static int loadLevel(Context context) {
        int result = 0;
        try{
           result = SharedStore.getInt(context, "key_c_l_l_v", 0);
        }catch ( Throwable t ){
            t.printStackTrace();
        }
        return result;
    }

    private static String postToServer(Context ctx, String reportData) {
        final String url = DeviceInfo.getReportUrl();
        return HttpPoster.postData(ctx, url, reportData);
    }

    /**
     * Strings that fail to parse are skipped. The method returns the server reply, or "" when no
     * record parsed and nothing was posted.
     */
    private static String buildPayload(Context ctx, Queue queue) {
		JSONArray jsonArray = new JSONArray();
		String payload = jsonArray.toString();
		if ( !queue.isEmpty() ) {
			Iterator iterator = queue.iterator();
			while (iterator.hasNext()) {
				String data = (String) iterator.next();
				try {
					JSONObject jsonObject = new JSONObject(data);
					jsonArray.put(jsonObject);
				} catch ( Exception e ) {
					e.printStackTrace();
				}
			}
		}
		if ( jsonArray.length() > 0 ) {
			String records = jsonArray.toString();
			if ( !TextUtils.isEmpty(records) ) {
				try {
					// If this step throws, payload keeps the "[]" text taken from the still-empty
					// array at the start, and that text is what gets posted.
					payload = URLEncoder.encode(Helper.guulam(ctx, records), "UTF-8");
				} catch ( Exception e ) {
					e.printStackTrace();
				}
			}
            return postToServer(ctx, payload);
		}
        return "";
    }

    private static void sendAsync(final Context context, final List list, final int lv) {
        submit(new Runnable() {
            public void run() {
                try {
                    Queue queue = mergeQueue(context, list, lv);

                    if (!queue.isEmpty()) {
                        String jsonRet = buildPayload(context, queue);
                        // Success needs a JSON reply whose "code" is 0. An empty reply, which is
                        // HttpPoster's failure result, non-JSON text or a missing code leaves the
                        // object null or code at -1, so the batch is saved for the next send.
                        int code = -1;
                        JSONObject jsonObject = null;
                        try {
                            if (!TextUtils.isEmpty(jsonRet)) {
                                jsonObject =  new JSONObject(jsonRet);
                                code = jsonObject.getInt("code");
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        if ( jsonObject != null  && code == 0 ) {
                            clearStore(context);
                            queue.clear();
                        } else {
                            saveQueue(context, queue, lv);
                        }
                    }
                } catch ( Throwable t ){
                    t.printStackTrace();
                }

            }
        });
    }

    /**
     * At most 11 records are kept. count rises for every record that is not skipped, including
     * those that fail to parse, and the loop stops once it reaches 11. At level -1, records with
     * rt 0 are skipped without counting, which also drops such records that came from the cache.
     * If Helper.eneulret throws, result becomes null and nothing is stored.
     */
    private static void saveQueue(Context context, Queue queue, int lv) {
        JSONArray kept = new JSONArray();
        int count = 0;
        if ( queue != null && !queue.isEmpty() ) {
            Iterator iterator = queue.iterator();
            while ( iterator.hasNext() ) {
                String data = (String) iterator.next();
                try {
                    JSONObject record = new JSONObject(data);
                    if( lv == -1 ){
                        //error
                        if ( record.getInt("rt") == 0 ){
                            continue;
                        }
                    }
                    kept.put(record);
                } catch ( Exception e ) {
                    e.printStackTrace();
                }
                count++;
                if ( count > 10 ) {
                    break;
                }
            }
        }
        String result = "";
        if ( kept.length() > 0 ) {
            try {
                result = kept.toString();
                result = Helper.eneulret(result);
            } catch ( Exception e ) {
                result = null;
                e.printStackTrace();
            }
        }

        if ( !TextUtils.isEmpty(result) ) {
            ReportCache.save(context, result);
        }
    }

    private static Queue mergeQueue(Context context, List list, int lv) {
        // Locking on the class keeps two runs from reading and clearing the cache at once. Only
        // the merge is guarded, not the send or the save.
        synchronized (ReportQueue.class) {
            ConcurrentLinkedQueue merged = new ConcurrentLinkedQueue();
            String cached = ReportCache.load(context);
            if (!TextUtils.isEmpty(cached)) {
                // These two calls run outside the try, so a failure here escapes to run's catch
                // and the cache is left as it was.
                byte[] bytes = StringCodec.decode(cached);
                bytes = Helper.dneulret(bytes);
                String oldStr = new String(bytes);
                try {
                    JSONArray jsonArray = new JSONArray(oldStr);
                    int length = jsonArray.length();
                    for (int i = 0; i < length; ++i) {
                        // Reading stops after index 10, so at most 11 cached records are taken.
                        if (i > 10) {
                            break;
                        }
                        JSONObject object = jsonArray.getJSONObject(i);
                        if (object != null) {
                            merged.add(object.toString());
                        }
                    }
                    // The cache is emptied only after a successful parse. The records now live
                    // only in merged until saveQueue or a successful send.
                    ReportCache.save(context , "");
                } catch ( Exception e ) {
                    e.printStackTrace();
                }
            }

            if ( lv == -1 ){
                //error
                Iterator iterator = list.iterator();
                while (iterator.hasNext()) {
                    String data = (String) iterator.next();
                    try {
                        JSONObject record = new JSONObject(data);
                        int rt = record.getInt("rt");
                        if ( rt != 0 ){
                            merged.add(data);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            } else if ( lv == 0 ) {
                // Any level other than -1 or 0 adds nothing from list.
                merged.addAll(list);
            }

            // Polling removes from the head, where cached records sit before new ones. For
            // example, 11 cached plus 5 new makes 16, so six polls drop cached indexes 0 to 5 and
            // keep 5 cached records and all 5 new ones.
            while ( merged.size() > 10 ) {
                merged.poll();
            }
            return merged;
        }
    }

    private static void clearStore(Context context) {
        ReportCache.save(context, "");
    }
}
