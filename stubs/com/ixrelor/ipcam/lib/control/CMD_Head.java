/*
 * Stand-in for the vendor camera P2P SDK (not the real SDK): one io-control command addressed to a
 * device, as the app builds it for IpCamManager.sendCmd.
 */
package com.ixrelor.ipcam.lib.control;

public class CMD_Head {
    final String did;
    final int tag;
    final int type;
    final byte[] data;

    public CMD_Head(String did, int tag, int type, byte[] data) {
        this.did = did;
        this.tag = tag;
        this.type = type;
        this.data = data == null ? new byte[0] : data;
    }
}
