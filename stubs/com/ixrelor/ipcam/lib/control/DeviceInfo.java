/*
 * Stand-in for the vendor camera P2P SDK (not the real SDK): session details shown in the live
 * view's debug panel. error 0 means a session is up; mode 0 P2P, 1 relay, 2 LAN.
 */
package com.ixrelor.ipcam.lib.control;

public class DeviceInfo {
    public int error;
    public String remoteip;
    public int remoteport;
    public String localip;
    public int localport;
    public int mode;
}
