/*
 * Stand-in for the Umeng push SDK's switch callback.
 */
package com.umeng.message;

public interface IUmengCallback {
    void onSuccess();

    void onFailure(String errorCode, String errorDesc);
}
