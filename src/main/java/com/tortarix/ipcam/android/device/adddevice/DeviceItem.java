package com.tortarix.ipcam.android.device.adddevice;

/**
 * A device found on the LAN (DeviceInfo2), as the add-device list shows it.
 */
public interface DeviceItem {
    String getDid();

    byte[] getIdBytes();

    boolean isAdded();

    void setAdded(boolean added);
}
