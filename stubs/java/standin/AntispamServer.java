/*
 * Stand-in for the anti-spam servers (k.antispam.example: device config and exception reports;
 * pf.s.example: profile uploads). Not those servers: answers the device config GET with the
 * config it holds, keeps the profile and exception POSTs it receives as they came, and answers
 * profile POSTs with the status it is given. A run or test sets the config and the status.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AntispamServer implements HttpHandler {
    /** The device config (JSON text) that the GET gets. */
    public volatile String config = "{}";
    public volatile int plogStatus = 200;
    /** Profile bodies (p=holmes&...&content=...). */
    public final List<String> plogs = new CopyOnWriteArrayList<>();
    public final List<String> exceptions = new CopyOnWriteArrayList<>();

    public static AntispamServer start() throws Exception {
        AntispamServer server = new AntispamServer();
        WebStandIn.serve("k.antispam.example", server);
        WebStandIn.serve("pf.s.example", server);
        return server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean post = "POST".equals(exchange.getRequestMethod());
        if (path.equals("/su/deviceconf") && !post) {
            WebStandIn.reply(exchange, 200, config);
        } else if (path.equals("/pstat/plog.php") && post) {
            plogs.add(new String(WebStandIn.body(exchange), StandardCharsets.UTF_8));
            WebStandIn.reply(exchange, plogStatus, "");
        } else if (path.equals("/pstat/exception") && post) {
            exceptions.add(new String(WebStandIn.body(exchange), StandardCharsets.UTF_8));
            WebStandIn.reply(exchange, 200, "");
        } else {
            WebStandIn.reply(exchange, 404, "no such page");
        }
    }
}
