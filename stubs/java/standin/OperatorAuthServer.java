/*
 * Stand-in for the mobile operator's one-tap authentication server (auth.example), a sign-in
 * service. Not that server: it knows the apps registered with it and the one subscriber number
 * of this device's SIM; it checks each request's authorization, issues access codes for that
 * number and tokens for the codes it issued, and keeps the trace reports it receives.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class OperatorAuthServer implements HttpHandler {
    private static final long CODE_LIFE_MS = 10 * 60 * 1000;

    /** clientId → {clientSecret, packageName}. */
    private final Map<String, String[]> apps = new ConcurrentHashMap<>();
    /** Issued access code → when it was issued. */
    private final Map<String, Long> codes = new ConcurrentHashMap<>();
    public final List<Map<String, String>> traces = new CopyOnWriteArrayList<>();
    private final String number;
    private final SecureRandom random = new SecureRandom();

    private OperatorAuthServer(String number) {
        this.number = number;
    }

    /** Serves auth.example for the SIM whose subscriber number is number. */
    public static OperatorAuthServer start(String number) throws Exception {
        OperatorAuthServer server = new OperatorAuthServer(number);
        WebStandIn.serve("auth.example", server);
        return server;
    }

    public OperatorAuthServer register(String clientId, String clientSecret, String packageName) {
        apps.put(clientId, new String[] {clientSecret, packageName});
        return this;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            WebStandIn.reply(exchange, 200, answer(exchange).toString());
        } catch (JSONException e) {
            WebStandIn.reply(exchange, 500, e.toString());
        }
    }

    private JSONObject answer(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = WebStandIn.form(exchange.getRequestURI().getRawQuery());
        switch (path) {
            case "/api-config/app/v1/get-config": {
                String clientId = exchange.getRequestHeaders().getFirst("Client-Id");
                if (!apps.containsKey(clientId)) {
                    return new JSONObject().put("result", "104");
                }
                String digest = "Digest " + authorization(clientId, exchange.getRequestHeaders().getFirst("Req-Timestamp"));
                return new JSONObject().put("result", digest.equals(exchange.getRequestHeaders().getFirst("Authorization")) ? "0" : "107");
            }
            case "/terminal/log/msg/trace":
                traces.add(WebStandIn.form(new String(WebStandIn.body(exchange), StandardCharsets.UTF_8)));
                return new JSONObject().put("result", "0");
            default:
                break;
        }
        String clientId = query.get("clientId");
        if (!apps.containsKey(clientId) || !authorization(clientId, query.get("reqTimeStamp")).equals(query.get("authorization"))) {
            return new JSONObject().put("result", "1").put("errorCode", "1001");
        }
        switch (path) {
            case "/api-3w-net-id/app/begin": {
                JSONObject content = new JSONObject().put("netType", "4G");
                if ("0".equals(query.get("businessType"))) {
                    content.put("accessToken", token(number));
                } else {
                    String code = new BigInteger(64, random).toString(16);
                    codes.put(code, System.currentTimeMillis());
                    content.put("accessCode", code).put("maskMobile",
                            number.substring(0, 3) + "****" + number.substring(number.length() - 4));
                }
                return new JSONObject().put("result", "0").put("content", content);
            }
            case "/api-3w-net-id/app/login": {
                Long issued = codes.remove(String.valueOf(query.get("accessCode")));
                if (issued == null || System.currentTimeMillis() - issued > CODE_LIFE_MS) {
                    return new JSONObject().put("result", "1").put("errorCode", "1004");
                }
                return new JSONObject().put("result", "0").put("content",
                        new JSONObject().put("accessToken", token(query.get("accessCode"))));
            }
            case "/api-3w-net-id/app/check/accessCode": {
                Long issued = codes.get(String.valueOf(query.get("accessCode")));
                long remain = issued == null ? 0 : Math.max(0, CODE_LIFE_MS - (System.currentTimeMillis() - issued)) / 1000;
                return new JSONObject().put("result", "0").put("content", new JSONObject()
                        .put("isValid", remain > 0 ? "1" : "0").put("remainTime", String.valueOf(remain)));
            }
            default:
                return new JSONObject().put("result", "1").put("errorCode", "404");
        }
    }

    /** md5($secret$clientId$timestamp$package$secret$), as the app signs its requests. */
    private String authorization(String clientId, String timestamp) {
        String[] app = apps.get(clientId);
        return WebStandIn.md5("$" + app[0] + "$" + clientId + "$" + timestamp + "$" + app[1] + "$" + app[0] + "$");
    }

    private String token(String seed) {
        return WebStandIn.md5(seed + ":" + new BigInteger(64, random).toString(16));
    }
}
