/*
 * Stand-in for the vendor camera P2P SDK (not the real SDK): network-available listener. The
 * stand-in watches no network, so it never calls it.
 */
package com.ixrelor.ipcam.lib.control;

public interface NetOKInterFace {
    void onNetOK();
}
