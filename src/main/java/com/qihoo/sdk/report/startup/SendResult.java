package com.qihoo.sdk.report.startup;

/**
 * The outcome of one send: success, and the status or error text.
 */
final class SendResult {
    boolean success;
    String message;
}
