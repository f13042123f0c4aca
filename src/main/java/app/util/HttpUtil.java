/*
 * Static helpers send HTTP requests with HttpURLConnection and return the response body as a
 * String. postForm sends a URL-encoded form body. httpGet, httpGetNoRedirect and post instead put
 * the map entries into request headers, can open the connection on a given Android Network, and
 * log through Logger. Those three read a 200 response through readStream. No method throws: each
 * catches its exceptions and returns null.
 */
package app.util;

import android.net.Network;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

public class HttpUtil {

    /**
     * Copies the stream in 1024-byte chunks, closes both streams and decodes the bytes with the
     * platform default charset. A read error returns null, and in that case the input stream is
     * not closed here.
     */
    public static String readStream(InputStream instream) {
        try {
            ByteArrayOutputStream outstream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = instream.read(buffer)) != -1) {
                outstream.write(buffer, 0, len);
            }
            outstream.close();
            instream.close();
            return new String(outstream.toByteArray());
        } catch (Exception e) {
        }
        return null;

    }

    /**
     * The response code is not checked. For status 400 and above getInputStream throws, so the
     * method returns null, as it does for any other failure, including a null params map.
     */
    public static String postForm(String uri, HashMap<String, Object> params, int timeout) {
        try {
            //封装参数
            StringBuilder sb = new StringBuilder();
            // Values pass through String.valueOf, so a null value is sent as the text "null".
            // Pairs come in HashMap iteration order; for example a=1 and b="x y" give "a=1&b=x+y".
            for (String key : params.keySet()) {
                if (sb.length() != 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(key, "UTF-8"));
                sb.append('=');
                sb.append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
            }
            byte[] data = sb.toString().getBytes("UTF-8");
            URL url = new URL(uri);
            //打开
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            //设置请求类型 请求：GET POST
            conn.setRequestMethod("POST");
            //Post请求需要设置
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The length is the byte count of the UTF-8 body, so each non-ASCII character counts
            // as several bytes.
            conn.setRequestProperty("Content-Length", String.valueOf(data.length));
            //设置连接超时时间
            conn.setConnectTimeout(timeout);
            //设置读取超时时间
            conn.setReadTimeout(timeout);
            //允许输出
            conn.setDoOutput(true);
            //写入请求的字符串
            conn.getOutputStream().write(data);
            InputStream is = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (; ; ) {
                int ch = reader.read();
                if (ch < 0) break;
                builder.append((char) ch);
            }
            reader.close();
            conn.disconnect();
            return builder.toString();
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * A 302 is followed by a recursive call on the Location URL with no headers. Any other code
     * besides 200, or any exception, gives null.
     */
    public static String httpGet(String urlpath, HashMap<String, Object> params, Network network, int timeout) {
        try {
            // log the URL without its query
            int queryStart = urlpath.indexOf("?");
            Logger.log("HTTPS-GET", queryStart >= 0 ? urlpath.substring(0, queryStart) : urlpath);
            URL url = new URL(urlpath);
            HttpURLConnection connection = null;
            try {
                // For an http URL the cast to HttpsURLConnection throws ClassCastException, and
                // the catch below repeats the same setup as a plain HttpURLConnection. A header
                // value that is not a String throws the same exception here. The fallback then
                // fails on that cast again, and the outer catch returns null.
                connection = (HttpsURLConnection) (network != null ? network.openConnection(url) : url.openConnection());
                //设置连接超时时间
                connection.setConnectTimeout(timeout);
                //设置读取超时时间
                connection.setReadTimeout(timeout);
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setUseCaches(false);
                //设置请求类型 请求：GET POST
                connection.setRequestMethod("GET");
                // This later call overrides setDoOutput(true) above, so the GET goes out without a
                // body.
                connection.setDoOutput(false);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                if (params != null) {
                    for (String key : params.keySet()) {
                        connection.setRequestProperty(key, (String) params.get(key));
                    }
                }
            } catch (ClassCastException e) {
                // A new connection is opened because the failed cast never assigned the first one.
                connection = (HttpURLConnection) (network != null ? network.openConnection(url) : url.openConnection());
                //设置连接超时时间
                connection.setConnectTimeout(timeout);
                //设置读取超时时间
                connection.setReadTimeout(timeout);
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setUseCaches(false);
                //设置请求类型 请求：GET POST
                connection.setRequestMethod("GET");
                connection.setDoOutput(false);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                if (params != null) {
                    for (String key : params.keySet()) {
                        connection.setRequestProperty(key, (String) params.get(key));
                    }
                }
            }
            connection.connect();
            // With automatic redirects on, HttpURLConnection still does not follow a switch
            // between http and https, so such a 302 usually ends up here. Each nested 302 adds one
            // more recursive call.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                return httpGet(location, null, network, timeout);
            }
            if (connection.getResponseCode() == 200) {
                String dataString = readStream(connection.getInputStream());
                connection.disconnect();
                Logger.log("result", dataString);
                return dataString;
            } else {
                connection.disconnect();
                Logger.log("result", null);
                return null;
            }
        } catch (Exception e) {
            Logger.log("Exception", e.toString());
        }
        return null;
    }

    /**
     * Same setup as httpGet but without the https cast or the manual 302 step. Redirects are still
     * followed automatically through setInstanceFollowRedirects(true), and the whole URL, query
     * included, is logged.
     */
    public static String httpGetNoRedirect(String urlpath, HashMap<String, Object> params, Network network, int timeout) {
        try {
            Logger.log("HTTPS-GET", urlpath);
            URL url = new URL(urlpath);
            HttpURLConnection connection = (HttpURLConnection) (network != null ? network.openConnection(url) : url.openConnection());
            //设置连接超时时间
            connection.setConnectTimeout(timeout);
            //设置读取超时时间
            connection.setReadTimeout(timeout);
            connection.setDoOutput(false);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            //设置请求类型 请求：GET POST
            connection.setRequestMethod("GET");
            connection.setInstanceFollowRedirects(true);
            // A params entry keyed Content-Type replaces this value, because setRequestProperty
            // overwrites and the entries are applied afterwards.
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            if (params != null) {
                for (String key : params.keySet()) {
                    connection.setRequestProperty(key, (String) params.get(key));
                }
            }
            connection.connect();
            String dataString = null;
            if (connection.getResponseCode() == 200) {
                dataString = readStream(connection.getInputStream());
            }
            connection.disconnect();
            Logger.log("result", dataString);
            return dataString;
        } catch (Exception e) {
            Logger.log("ERROR", e.toString());
        }
        return null;
    }

    /**
     * POSTs with the given headers and no body. Returns the body on 200 and null otherwise.
     */
    public static String post(String urlpath, HashMap<String, Object> params, Network network, int timeout) {
        try {
            Logger.log("HTTPS-POST", urlpath);
            URL url = new URL(urlpath);
            HttpURLConnection connection = (HttpURLConnection) (network != null ? network.openConnection(url) : url.openConnection());
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("POST");
            if (params != null) {
                for (String key : params.keySet()) {
                    connection.setRequestProperty(key, (String) params.get(key));
                }
            }
            // setDoOutput(true) must come before getOutputStream, which throws otherwise. Closing
            // the stream at once sends the POST with an empty body.
            connection.setDoOutput(true);
            connection.getOutputStream().close();
            String dataString = null;
            // Only 200 counts as success, so 201 or 204 also give null.
            if (connection.getResponseCode() == 200) {
                dataString = readStream(connection.getInputStream());
            }
            connection.disconnect();
            Logger.log("result", dataString);
            return dataString;
        } catch (Exception e) {
            Logger.log("ERROR", e.toString());
        }
        return null;
    }
}
