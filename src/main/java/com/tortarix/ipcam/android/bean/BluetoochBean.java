/*
 * Pairs a scanned Bluetooth device with its did and, after connecting, its GATT handle; the device
 * is fixed at construction, while did and gatt can be replaced.
 */
package com.tortarix.ipcam.android.bean;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

/** A camera found by the Bluetooth LE scan, with its GATT link once connected. */
public class BluetoochBean {
    private String did;
    private final BluetoothDevice device;
    /**
     * Null until setGatt is called.
     */
    private BluetoothGatt gatt;

    public BluetoochBean(String did, BluetoothDevice device) {
        this.did = did;
        this.device = device;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }
}
