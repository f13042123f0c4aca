package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {
    private HttpServer server;
    private String base;

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Before
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/echo", exchange -> reply(exchange, 200, exchange.getRequestMethod() + " "
                + exchange.getRequestHeaders().getFirst("Client-Id") + " "
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", base + "/echo");
            reply(exchange, 302, "");
        });
        server.createContext("/missing", exchange -> reply(exchange, 404, "missing"));
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static HashMap<String, Object> map(String key, Object value) {
        HashMap<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    @Test
    public void postFormSendsTheEncodedFormAndGivesNullOnAnErrorStatus() {
        HashMap<String, Object> params = map("a", 1);
        params.put("b", "x y");
        assertEquals("POST null a=1&b=x+y", HttpUtil.postForm(base + "/echo", params, 5000));
        assertNull(HttpUtil.postForm(base + "/missing", params, 5000));
    }

    @Test
    public void httpGetSendsTheHeadersFollowsARedirectAndGivesNullOffTwoHundred() {
        assertEquals("GET c1 ", HttpUtil.httpGet(base + "/echo", map("Client-Id", "c1"), null, 5000));
        assertEquals("GET null ", HttpUtil.httpGet(base + "/moved", null, null, 5000));
        assertNull(HttpUtil.httpGet(base + "/missing", null, null, 5000));
    }

    @Test
    public void httpGetNoRedirectGivesTheBodyOnlyOnTwoHundred() {
        assertEquals("GET c2 ", HttpUtil.httpGetNoRedirect(base + "/echo", map("Client-Id", "c2"), null, 5000));
        assertNull(HttpUtil.httpGetNoRedirect(base + "/missing", null, null, 5000));
    }

    @Test
    public void postCarriesTheHeaders() {
        assertEquals("POST c3 ", HttpUtil.post(base + "/echo", map("Client-Id", "c3"), null, 5000));
        assertNull(HttpUtil.post(base + "/missing", null, null, 5000));
    }
}
