/*
 * Holds one device found on the network: its uid, IP text, raw mac bytes and port, plus an added
 * flag that isAdded and setAdded read and write through the online field.
 */
package com.tortarix.ipcam.android.device.adddevice;

public class DeviceInfo2 implements DeviceItem {
    public String uid;
    public String ip;// device ip
    public byte[] mac;//设备mac地址
    public int port;
    public boolean online;

    public DeviceInfo2(String uid, String ip, byte[] mac, int port) {
        this.uid = uid;
        this.ip = ip;
        this.port = port;
        // The mac array is stored as given, not copied.
        this.mac = mac;
    }

    public String getIp() {
        return ip;
    }
    public byte[] getIdBytes() {
        return mac;
    }
    public String getDid() {
        return uid;
    }

    public boolean isAdded() {
        return online;
    }
    public void setAdded(boolean online) {
        this.online = online;
    }

    @Override
    public String toString() {
        return "uid:" + uid + "   ip:" + ip + "   port:" + port;
    }
}
