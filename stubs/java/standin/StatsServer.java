/*
 * Stand-in for the stats (report) server. Not that server: an HTTP server on this machine, on a
 * free port, that accepts the report pipeline's form POSTs (update.php, plog.php, the daily
 * header, ad-event and watchdog addresses), decodes their content= value (Base64 of gzip) and
 * keeps what it received. It answers 200; while a test has it refusing, 503.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public class StatsServer implements HttpHandler {

    /** One request: its path, its form fields and the decoded content (null without one). */
    public static final class Received {
        public final String path;
        public final Map<String, String> form;
        public final JSONObject content;

        Received(String path, Map<String, String> form, JSONObject content) {
            this.path = path;
            this.form = form;
            this.content = content;
        }
    }

    public final List<Received> received = new CopyOnWriteArrayList<>();
    public volatile boolean refusing;
    /** http://localhost:port */
    public final String address;
    private final HttpServer server;

    private StatsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
        address = "http://localhost:" + server.getAddress().getPort();
    }

    public static StatsServer start() throws IOException {
        return new StatsServer();
    }

    public void stop() {
        server.stop(0);
    }

    /** What arrived at paths starting with prefix. */
    public List<Received> at(String prefix) {
        List<Received> found = new ArrayList<>();
        for (Received r : received) {
            if (r.path.startsWith(prefix)) {
                found.add(r);
            }
        }
        return found;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = WebStandIn.form(new String(WebStandIn.body(exchange), StandardCharsets.UTF_8));
        if (refusing) {
            WebStandIn.reply(exchange, 503, "refused");
            return;
        }
        JSONObject content = null;
        if (form.containsKey("content")) {
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(form.get("content"))))) {
                content = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                WebStandIn.reply(exchange, 400, "unreadable content");
                return;
            }
        }
        received.add(new Received(exchange.getRequestURI().getPath(), form, content));
        WebStandIn.reply(exchange, 200, "{\"errno\":0}");
    }
}
