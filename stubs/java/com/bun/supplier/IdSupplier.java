/*
 * Stand-in for the MSA OAID SDK's IdSupplier (China's device-id alliance SDK, not available
 * here): gives the device's OAID.
 */
package com.bun.supplier;

public interface IdSupplier {
    String getOAID();
}
