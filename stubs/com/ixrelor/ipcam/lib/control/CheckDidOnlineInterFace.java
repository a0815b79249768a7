/*
 * Stand-in for the vendor camera P2P SDK (not the real SDK): result of IpCamManager.checkdidonline,
 * 2 = the device is online, 0 = it is not. Called on the "ipcam-events" background thread.
 */
package com.ixrelor.ipcam.lib.control;

public interface CheckDidOnlineInterFace {
    void onCheckDidOnlineState(int state);
}
