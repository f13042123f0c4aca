package com.qihoo.gamecenter.sdk.common.http.model;

/**
 * An HTTP answer: code 0 when the server answered 200 (else the HTTP status, or -1 when it could
 * not be reached) and the body.
 */
public class HttpResult {
    public int code;
    public String body;
}
