/*
 * Wraps HttpURLConnection for simple GET and POST calls. RequestBuilder URL-encodes query
 * parameters, appends them to a base URL and creates an HttpRequest. fetchString and downloadTo go
 * through doGet, and postBody goes through doPost. Each of these wraps the connection in an
 * HttpResponse and closes it when done; the HttpResponse constructor performs the exchange and
 * throws CloudException for status codes outside 200–399. The static helpers chain these steps,
 * and pickUrl chooses between two configured log URLs using a static flag shared by all callers.
 */
package com.qihoo.antispam.holmes.http;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.antispam.holmes.config.AppConfig;
import com.qihoo.antispam.security.FileUtils;
import com.qihoo.antispam.security.Logger;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class HttpRequest {

    /**
     * Process-wide flag used by pickUrl strategy 1, and by strategy 2 below API 28. It is set
     * false on the first such call and nothing shown resets it, so only that first call gets the
     * secure URL.
     */
    private static boolean firstUse = true;
    public static HttpRequest instance = null;

    /**
     * Stays 0 until a response object has been built. Status codes below 200 or at 400 and above
     * arrive as a CloudException instead, so they are never stored here.
     */
    public int statusCode = 0;
    public final URL url;
    /**
     * Raw map whose keys and values are cast to String in applyHeaders; a non-String value raises
     * ClassCastException there.
     */
    public final Map headers;

    public HttpRequest(URL url, Map headers) {
        this.url = url;
        this.headers = headers;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Must run before the connection is made. HttpURLConnection rejects request properties once
     * connected, and connecting happens when HttpResponse reads the status.
     */
    public void applyHeaders(HttpURLConnection http) {
        for (String key : (Set<String>) headers.keySet()) {
            http.setRequestProperty(key, (String) headers.get(key));
        }
    }

    public HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection result = (HttpURLConnection) url.openConnection();
        // Asks the server not to keep the connection alive, so each request uses its own
        // connection.
        result.setRequestProperty("Connection", "close");
        return result;
    }

    /**
     * The response body is read only after HttpResponse has accepted the status. The finally block
     * disconnects whether or not the read succeeds.
     */
    public String fetchString() throws CloudException, IOException {
        HttpResponse http = doGet();
        statusCode = http.statusCode;
        Logger.debug(null, "getString code:%d", statusCode);
        try {
            String result = http.readString();
            statusCode = http.statusCode;
            Logger.debug(null, "getString:%d", statusCode);
            return result;
        } finally {
            FileUtils.closeQuietly(http);
        }
    }

    /**
     * Copies the body into the caller's stream. The caller owns out and closes it; only the
     * response is closed here.
     */
    public void downloadTo(OutputStream out) throws CloudException, IOException {
        HttpResponse http = doGet();
        try {
            FileUtils.copyStream(http.getInputStream(), out);
        } finally {
            FileUtils.closeQuietly(http);
        }
    }

    /**
     * A null body creates no writer, so the POST is sent without a request body. The status is
     * logged at error level even on success.
     */
    public void postBody(final byte[] body) throws CloudException {
        BodyWriter writer = null;
        if (body != null) {
            writer = new BodyWriter() {
                @Override
                public void writeTo(OutputStream writer) throws IOException {
                    writer.write(body);
                }
            };
        }
        HttpResponse response = null;
        try {
            response = doPost(writer);
            statusCode = response.statusCode;
            Logger.error(null, "post code: " + statusCode);
        } finally {
            FileUtils.closeQuietly(response);
        }
    }

    /**
     * Both timeouts are 20 seconds. The request is actually sent when HttpResponse calls
     * getResponseCode.
     */
    public HttpResponse doGet() throws CloudException {
        HttpResponse httpResponse = null;
        if (url == null) {
            Logger.debug(null, "get url:%s", url.toString());
        } else {
            HttpURLConnection http = null;
            try {
                Logger.debug(null, "get url:%s", url.toString());
                http = openConnection(url);
                http.setConnectTimeout(20 * 1000);
                http.setReadTimeout(20 * 1000);
                http.setRequestMethod("GET");
                http.setConnectTimeout(20 * 1000);
                http.setReadTimeout(20 * 1000);
                applyHeaders(http);
                httpResponse = new HttpResponse(http);
            } catch (CloudException e) {
                // Reached when HttpResponse rejects the status code. The connection is dropped and
                // the same exception is rethrown.
                http.disconnect();
                throw e;
            } catch (IOException e) {
                // The error stream is read for logging before disconnect, because it cannot be
                // read afterwards.
                logError(e, http);
                if (http != null) {
                    http.disconnect();
                }
                throw new CloudException(e);
            }
        }
        return httpResponse;

    }

    /**
     * Unlike doGet, any Exception here, including a CloudException from HttpResponse, is wrapped
     * in a new CloudException.
     */
    public HttpResponse doPost(BodyWriter writer) throws CloudException {
        HttpURLConnection http = null;
        try {
            http = openConnection(url);
            http.setConnectTimeout(20 * 1000);
            http.setReadTimeout(20 * 1000);
            Logger.debug(null, "POST:%s", url);
            http.setRequestMethod("POST");
            http.setConnectTimeout(20 * 1000);
            http.setReadTimeout(20 * 1000);
            applyHeaders(http);
            if (writer != null) {
                // setDoOutput must come before getOutputStream. Writing the body opens the
                // connection before the status is read.
                http.setDoOutput(true);
                http.setUseCaches(false);
                OutputStream out = http.getOutputStream();
                try {
                    writer.writeTo(out);
                    out.flush();
                } finally {
                    out.close();
                    FileUtils.closeQuietly(out);
                }
            }
            return new HttpResponse(http);
        } catch (Exception e) {
            logError(e, http);
            if (http != null) {
                http.disconnect();
            }
            throw new CloudException(e);
        }
    }

    /**
     * Logs the server's error body along with the exception. A failure while reading that body is
     * ignored.
     */
    public void logError(Exception ex, HttpURLConnection http) {
        if (http != null) {
            try {
                String errMessage = FileUtils.readString(http.getErrorStream());
                Logger.error(ex, "error request url:%s,error:%s", url, errMessage);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns -1 without sending anything when the data is null or the url is null or empty.
     * Otherwise it returns a status from 200 to 399. Any other status surfaces as a thrown
     * CloudException instead of a return value.
     */
    public static int doRequestPost(String url, byte[] requestData) throws CloudException, MalformedURLException {
        int code = -1;
        if ((requestData == null) || url == null || url.equals("")) {
            return code;
        }
        Logger.debug(null, "doRequest url : %s", url);

        HttpRequest client = new RequestBuilder().build(url);
        client.postBody(requestData);
        code = client.getStatusCode();
        Logger.debug(null, "doRequest code : %d", code);
        Log.e("holmes", "doRequest url :" + url);
        Log.e("holmes", "doRequestPost code : " + code);
        return code;

    }

    /**
     * Returns the body only when the status is exactly 200 and the body is non-empty. A 204 or 302
     * passes HttpResponse but returns null here. An exception is printed, and null is returned
     * because string was never assigned.
     */
    public static String doRequestGet(String url, Map params) {

        String string;
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Log.e("holmes", "doRequestGet url=" + url);

        string = null;
        int code = 0;
        Logger.debug(null, "doRequest url : %s", url);
        try {
            // Params are URL-encoded and appended to url.
            HttpRequest client = new RequestBuilder().addParams(params).
                    build(url);
            string = client.fetchString();
            code = client.getStatusCode();
            if (TextUtils.isEmpty(string) || HttpURLConnection.HTTP_OK != code) {
                Logger.error(null, "doRequest code : %d", code);
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.debug(null, "doRequest code : %d", code);
        Log.e("holmes", "doRequestGet code=" + code);

        return string;
    }

    public static class RequestBuilder {
        /**
         * Holds values that are already URL-encoded, so build appends them as they are.
         */
        public final Map params = new HashMap();
        public final Map headers = new HashMap();

        /**
         * Only values are encoded, as UTF-8; keys are appended unchanged. Each value must be a
         * String.
         */
        public RequestBuilder addParams(Map params) throws UnsupportedEncodingException {
            if (params == null) {
                Logger.debug(null, "%s", "query map null");
                return this;
            }
            Iterator key = params.entrySet().iterator();
            while (key.hasNext()) {
                Map.Entry e = (Map.Entry) key.next();
                Logger.debug(null, "query key:%s-value:%s", e.getKey(), e.getValue());
                this.params.put(e.getKey(), URLEncoder.encode((String) e.getValue(), "UTF-8"));
            }
            return this;
        }

        public HttpRequest build(String url) throws MalformedURLException {
            HttpRequest client;
            StringBuilder sb = new StringBuilder(url);
            if (url.endsWith("/")) {
                sb.deleteCharAt(url.length() - 1);
            }
            if (!url.contains("?")) {
                sb.append("?");
            } else if (!url.endsWith("&")) {
                sb.append("&");
            }

            int index = 0;
            for (String key : (Set<String>) params.keySet()) {
                sb.append(key);
                String value = (String) params.get(key);
                sb.append("=");
                if (value != null) {
                    sb.append(value);
                }
                // Puts "&" only between pairs, so the last pair has nothing after it.
                if (index < params.size() - 1) {
                    sb.append("&");
                }
                index++;
            }

            Logger.debug(null, "build = %s", sb.toString());

            URL urlWrapper = new URL(sb.toString());
            // The new request gets the builder's own headers map, not a copy.
            client = new HttpRequest(urlWrapper, headers);

            return client;
        }
    }

    /**
     * The constructor performs the exchange. A status below 200 or at 400 and above throws
     * CloudException carrying that code, so 404 throws while 301 is accepted.
     */
    public static class HttpResponse implements Closeable {
        private final int statusCode;
        private final HttpURLConnection connection;

        HttpResponse(HttpURLConnection connection) throws CloudException {
            this.connection = connection;
            try {
                this.statusCode = connection.getResponseCode();
                Logger.debug(null, "%s", String.format("Response response code:%s ", this.statusCode));
                if ((this.statusCode < HttpURLConnection.HTTP_OK)
                        || (this.statusCode >= HttpURLConnection.HTTP_BAD_REQUEST)) {
                    throw new CloudException(statusCode);
                }
            } catch (IOException e) {
                throw new CloudException(e);
            }
        }

        public String readString() throws IOException {
            return FileUtils.readString(connection.getInputStream());
        }

        public InputStream getInputStream() throws IOException {
            return connection.getInputStream();
        }

        /**
         * Closes the input stream and ignores failures, such as getInputStream throwing on an
         * error status. It then always disconnects.
         */
        @Override
        public void close() {
            try {
                FileUtils.closeQuietly(connection.getInputStream());
            } catch (Exception ignored) {
            }
            connection.disconnect();
        }

    }

    /**
     * Writes the request body into the connection's output stream. doPost flushes and closes that
     * stream after writeTo returns.
     */
    public interface BodyWriter {
        public abstract void writeTo(OutputStream outputStream)
                throws IOException;
    }

    /**
     * Strategy 0 and any unknown value always give plogSecureUrl. Strategy 1 gives plogSecureUrl
     * on the first call and plogUrl after that. Strategy 2 always gives the secure URL on API 28
     * and higher, and acts like strategy 1 below that. Because firstUse is shared, an earlier
     * strategy-1 call makes a later pre-28 strategy-2 call return plogUrl.
     */
    public static String pickUrl(final int strategy) {
        String ret = "";
        if (strategy == 0) {
            ret = AppConfig.plogSecureUrl;
        } else if (1 == strategy) {
            if (firstUse) {
                firstUse = false;
                ret = AppConfig.plogSecureUrl;
            } else {
                ret = AppConfig.plogUrl;
            }
        } else if (2 == strategy) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ret = AppConfig.plogSecureUrl;
                return ret;
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                if (firstUse) {
                    firstUse = false;
                    ret = AppConfig.plogSecureUrl;
                    return ret;
                } else {
                    ret = AppConfig.plogUrl;
                    return ret;
                }
            }
            ret = AppConfig.plogSecureUrl;
        } else {
            ret = AppConfig.plogSecureUrl;
        }
        return ret;
    }

}
