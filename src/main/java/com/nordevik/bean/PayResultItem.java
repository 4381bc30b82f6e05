/*
 * Mutable holder for one payment result, with every field kept as a String.
 */
package com.nordevik.bean;

public class PayResultItem {
    public String orderId;
    public String amount;
    public String currency;
    public String payType;
    public String payAccountId;
}
