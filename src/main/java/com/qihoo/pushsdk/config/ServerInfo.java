package com.qihoo.pushsdk.config;

/**
 * A push server: host and port, and the network it was listed for.
 */
public class ServerInfo {
    private String host;
    private int port;
    private String networkType;
    private String ssid;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    @Override
    public String toString() {
        return host + ":" + port + " (" + networkType + (ssid == null ? "" : " " + ssid) + ")";
    }
}
