/*
 * Read-only order record filled by deserialization: state, price, order number and retain1, each
 * exposed only through a getter.
 */
package com.tortarix.ipcam.android.bean;

/** A cloud-plan order: state 1 paid, 0 pending. */
public class RecordSuitOrderDto {
    private int state;
    private String price;
    private String orderNo;
    private String retain1;

    public int getState() {
        return state;
    }

    public String getPrice() {
        return price;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getRetain1() {
        return retain1;
    }
}
