/*
 * Stand-in for the plugin server (open.sdkhost.example): answers the SDK's plugin configuration
 * query with the plugins it holds (id, version, the address it serves the zip at, and the MD5 it
 * computes from that zip) and the models on which plugins are not used, and serves the zips. It
 * keeps the queries it received. A test may have it answer a broken configuration, or serve
 * zips that differ from what it advertised.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PluginServer implements HttpHandler {
    private final Map<String, byte[]> zips = new ConcurrentHashMap<>();
    private final Map<String, int[]> plugins = new ConcurrentHashMap<>();
    public final List<String> unusualModels = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> queries = new CopyOnWriteArrayList<>();
    public volatile boolean brokenConfig;
    public volatile boolean tampered;

    public static PluginServer start() throws Exception {
        PluginServer server = new PluginServer();
        WebStandIn.serve("open.sdkhost.example", server);
        WebStandIn.serve("open.test.sdkhost.example", server);
        return server;
    }

    /** Offers plugin id at version, served as zip. */
    public PluginServer add(int id, int version, byte[] zip) {
        String name = "360SDK_" + id + "_" + version + ".zip";
        zips.put(name, zip);
        plugins.put(name, new int[] {id, version});
        return this;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/base/init")) {
            queries.add(WebStandIn.form(exchange.getRequestURI().getRawQuery()));
            String config = config(exchange.getRequestHeaders().getFirst("Host").split(":")[0]);
            WebStandIn.reply(exchange, 200, brokenConfig ? config.substring(0, config.length() / 2) : config);
            return;
        }
        byte[] zip = zips.get(path.substring(path.lastIndexOf('/') + 1));
        if (zip == null) {
            WebStandIn.reply(exchange, 404, "no such plugin");
            return;
        }
        byte[] body = tampered ? (new String(zip, "ISO-8859-1") + "!").getBytes("ISO-8859-1") : zip;
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String config(String host) {
        try {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, int[]> plugin : plugins.entrySet()) {
                list.put(new JSONObject().put("id", plugin.getValue()[0]).put("version", plugin.getValue()[1])
                        .put("url", "https://" + host + "/plugins/" + plugin.getKey())
                        .put("md5", String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(zips.get(plugin.getKey())))))
                        .put("close", false).put("preload", true));
            }
            return new JSONObject().put("version", 3).put("plugins", list)
                    .put("unusual_models", new JSONArray(unusualModels)).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
