/*
 * Stand-in for the game centre's account API (api.games.example/10), a sign-in service. Not that
 * server: it holds the accounts that a test or run registers (access token, user info, security
 * info), checks each query's sign (the MD5 of the sorted query without it) and answers
 * CommonAccount.getUserInfo and CommonAccount.getSecurityInfo from what it holds, or an error.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AccountApiServer implements HttpHandler {
    /** access token → {user info, security info}. */
    private final Map<String, JSONObject[]> accounts = new ConcurrentHashMap<>();

    public static AccountApiServer start() throws Exception {
        AccountApiServer server = new AccountApiServer();
        WebStandIn.serve("api.games.example", server);
        return server;
    }

    public AccountApiServer register(String accessToken, JSONObject userInfo, JSONObject securityInfo) {
        accounts.put(accessToken, new JSONObject[] {userInfo, securityInfo});
        return this;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String raw = String.valueOf(exchange.getRequestURI().getRawQuery());
        int sign = raw.lastIndexOf("&sign=");
        Map<String, String> query = WebStandIn.form(raw);
        JSONObject[] account = accounts.get(String.valueOf(query.get("access_token")));
        String answer;
        if (sign < 0 || !WebStandIn.md5(raw.substring(0, sign)).equals(query.get("sign"))) {
            answer = error(4010202, "sign error");
        } else if (account == null) {
            answer = error(4010201, "access token is invalid");
        } else if ("CommonAccount.getUserInfo".equals(query.get("method"))) {
            answer = content(account[0]);
        } else if ("CommonAccount.getSecurityInfo".equals(query.get("method"))) {
            answer = content(account[1]);
        } else {
            answer = error(4000001, "unknown method");
        }
        WebStandIn.reply(exchange, 200, answer);
    }

    private static String content(JSONObject content) {
        try {
            return new JSONObject().put("error_code", 0).put("content", content).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String error(int code, String message) {
        try {
            return new JSONObject().put("error_code", code).put("error_msg", message).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
