/*
 * Stand-in for the device maker's OAID SDK: its answer callback.
 */
package com.bun.supplier;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
