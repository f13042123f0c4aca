package standin;

import com.qihoo.qpush.report.QHConfig;
import com.qihoo.qpush.report.ReportServerAddress;
import com.qihoo.sdk.report.header.SdkConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the stats server stand-in and points the SDK's report addresses at it, through
 * QHConfig.setReportServer and SdkConfig's address fields; reads what arrived.
 */
public final class StatsHost {

    public static StatsServer start() throws Exception {
        StatsServer server = StatsServer.start();
        QHConfig.setReportServer(new ReportServerAddress(server.address, server.address));
        SdkConfig.DAILY_UPLOAD_URL = server.address + "/pstat/daily.php";
        SdkConfig.ADV_EVENT_UPLOAD_URL = server.address + "/adv/event.php";
        SdkConfig.uploadUrl = server.address + "/msdk/watch.php";
        return server;
    }

    /** Every record of kind ("event", "terminate", "activity", "exception") that arrived. */
    public static List<JSONObject> records(StatsServer server, String kind) {
        List<JSONObject> found = new ArrayList<>();
        for (StatsServer.Received r : server.received) {
            JSONArray array = r.content == null ? null : r.content.optJSONArray(kind);
            for (int i = 0; array != null && i < array.length(); i++) {
                found.add(array.optJSONObject(i));
            }
        }
        return found;
    }

    /** The first event named id that arrived, or null. */
    public static JSONObject event(StatsServer server, String id) {
        for (JSONObject event : records(server, "event")) {
            if (id.equals(event.optString("id"))) {
                return event;
            }
        }
        return null;
    }
}
