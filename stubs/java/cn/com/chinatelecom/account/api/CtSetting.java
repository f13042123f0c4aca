/*
 * Stand-in for the telecom login SDK's request settings (timeouts in milliseconds). Called
 * members only.
 */
package cn.com.chinatelecom.account.api;

public class CtSetting {
    private int connTimeout;
    private int readTimeout;
    private int totalTimeout;

    public void setConnTimeout(int timeout) {
        connTimeout = timeout;
    }

    public void setReadTimeout(int timeout) {
        readTimeout = timeout;
    }

    public void setTotalTimeout(int timeout) {
        totalTimeout = timeout;
    }
}
