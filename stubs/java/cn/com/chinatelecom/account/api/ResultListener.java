/*
 * Stand-in for the telecom login SDK's answer callback: one JSON string.
 */
package cn.com.chinatelecom.account.api;

public interface ResultListener {
    void onResult(String result);
}
