package com.qihoo.gamecenter.sdk.common.h;

import com.qihoo.gamecenter.sdk.common.session.SessionData;
import com.qihoo.gamecenter.sdk.login.plugin.config.AppConfig;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds an account API URL: the call's parameters with the session's access token and the app's
 * version, sorted by name, and sign, the MD5 of that sorted query.
 */
public class UrlSigner {

    public static String buildQuery(HashMap<String, String> params, int versionCode) {
        TreeMap<String, String> sorted = new TreeMap<String, String>(params);
        sorted.put("access_token", String.valueOf(SessionData.getAccessToken()));
        sorted.put("v", String.valueOf(versionCode));
        try {
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, String> entry : sorted.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            byte[] digest = MessageDigest.getInstance("MD5").digest(query.toString().getBytes("UTF-8"));
            return AppConfig.apiUrl + "?" + query + "&sign=" + String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return null;
        }
    }
}
