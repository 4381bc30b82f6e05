/*
 * Stand-in for the MSA OAID SDK's IIdentifierListener (China's device-id alliance SDK, not
 * available here): answers MdidSdkHelper.InitSdk.
 */
package com.bun.supplier;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
