/*
 * Stand-in for the device maker's OAID SDK: the ids it gives.
 */
package com.bun.supplier;

public interface IdSupplier {
    String getOAID();

    String getVAID();

    String getAAID();

    boolean isSupported();
}
