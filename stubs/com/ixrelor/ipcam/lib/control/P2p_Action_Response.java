/*
 * Stand-in for the vendor camera P2P SDK (not the real SDK): what IpCamInterFace callbacks carry,
 * the device id plus a connection state (onConnect) or a command (onCmdIn / onCmdOut).
 */
package com.ixrelor.ipcam.lib.control;

public class P2p_Action_Response {
    public String did;
    /** 0 disconnected/offline, 1 connecting, 2 connected (login next), 3 connection error. */
    public int ret_Connect;
    public Ret_Cmd ret_CmdIn;

    P2p_Action_Response(String did, int retConnect, Ret_Cmd retCmdIn) {
        this.did = did;
        this.ret_Connect = retConnect;
        this.ret_CmdIn = retCmdIn;
    }
}
