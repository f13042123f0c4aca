package com.qihoo.antispam.holmes.http;

/**
 * A request to the cloud that failed: an I/O error, or a status outside 200..399.
 */
public class CloudException extends Exception {

    public CloudException(Throwable cause) {
        super(cause);
    }

    public CloudException(int status) {
        super("http status " + status);
    }
}
