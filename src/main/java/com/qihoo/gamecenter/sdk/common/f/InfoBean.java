package com.qihoo.gamecenter.sdk.common.f;

import app.util.HttpUtil;

/**
 * Fetches an account API reply.
 */
public class InfoBean {

    /** The body of a GET of url, or null when it fails. */
    public String parse(String url) {
        return HttpUtil.httpGet(url, null, null, 10000);
    }
}
