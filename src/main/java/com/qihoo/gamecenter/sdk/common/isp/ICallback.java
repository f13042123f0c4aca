package com.qihoo.gamecenter.sdk.common.isp;

/**
 * The outcome of an operator login: the number, access code and gateway authorization on
 * success, or an error message.
 */
public interface ICallback {
    void onCallback(boolean success, String number, String accessCode, String gwAuth, String errorMsg, int errorCode);
}
