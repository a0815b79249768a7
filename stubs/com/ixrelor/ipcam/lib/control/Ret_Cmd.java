/*
 * Stand-in for the vendor camera P2P SDK (not the real SDK): a command reply (or a sent command for
 * onCmdOut). ioCtrlType[0] is the reply type and data its payload.
 */
package com.ixrelor.ipcam.lib.control;

public class Ret_Cmd {
    public int[] ioCtrlType;
    public byte[] data;

    Ret_Cmd(int type, byte[] data) {
        this.ioCtrlType = new int[]{type};
        this.data = data;
    }
}
