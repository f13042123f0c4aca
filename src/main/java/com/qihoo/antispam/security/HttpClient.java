package com.qihoo.antispam.security;

import com.qihoo.antispam.holmes.http.HttpRequest;

/**
 * Fire-and-forget requests, used for error reports: failures are logged, never thrown.
 */
public class HttpClient {

    /** Sends body to url; gives the status, or -1 when the request failed. */
    public static int send(String method, String url, byte[] body) {
        try {
            return HttpRequest.doRequestPost(url, body);
        } catch (Exception e) {
            Logger.error(e, "%s %s failed", method, url);
            return -1;
        }
    }
}
