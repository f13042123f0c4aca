package com.qihoo.gamecenter.sdk.common.net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL to a file with the platform's HTTP client.
 */
public class FileDownloader {

    /** True when the whole body (status 200) is in path. */
    public static boolean download(String url, String path) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != 200) {
                return false;
            }
            save(connection.getInputStream(), path);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Writes the whole stream to path (its folder is made) and closes it. */
    public static void save(InputStream body, String path) throws Exception {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (InputStream in = body; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
