/*
 * Stand-in for the telecom operator's log report server (report.ct.example). Not that server: it
 * decrypts each posted batch with the login SDK stand-in's Helper, keeps the records, and answers
 * {"code":0}; while a test has it refusing, it answers {"code":1} and keeps nothing.
 */
package standin;

import cn.com.chinatelecom.account.api.Helper;
import cn.com.chinatelecom.account.api.codec.StringCodec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TelecomReportServer implements HttpHandler {
    /** Each record received, as JSON text. */
    public final List<String> records = new CopyOnWriteArrayList<>();
    public volatile boolean refusing;

    public static TelecomReportServer start() throws Exception {
        TelecomReportServer server = new TelecomReportServer();
        WebStandIn.serve("report.ct.example", server);
        return server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = URLDecoder.decode(new String(WebStandIn.body(exchange), StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        try {
            JSONArray batch = new JSONArray(new String(Helper.dneulret(StringCodec.decode(body)), StandardCharsets.UTF_8));
            if (refusing) {
                WebStandIn.reply(exchange, 200, "{\"code\":1,\"msg\":\"refused\"}");
                return;
            }
            for (int i = 0; i < batch.length(); i++) {
                records.add(batch.getJSONObject(i).toString());
            }
            WebStandIn.reply(exchange, 200, "{\"code\":0}");
        } catch (JSONException | IllegalArgumentException e) {
            WebStandIn.reply(exchange, 200, "{\"code\":2,\"msg\":\"unreadable batch\"}");
        }
    }
}
