package com.qihoo.qpush.report;

/**
 * Where the reports go: the report server and the app-key (configuration) server, each
 * "http(s)://host[:port]".
 */
public class ReportServerAddress {
    public final String serverAddress;
    public final String akServerAddress;

    public ReportServerAddress(String serverAddress, String akServerAddress) {
        this.serverAddress = serverAddress;
        this.akServerAddress = akServerAddress;
    }
}
