/*
 * Stand-in for the vendor camera P2P SDK (not the real SDK): one video frame handed to the view,
 * header d, buffer e and its valid length f.
 */
package com.ixrelor.ipcam.lib.control;

public class FrameData {
    public FrameHeader d;
    public byte[] e;
    public int f;

    FrameData(FrameHeader d, byte[] e, int f) {
        this.d = d;
        this.e = e;
        this.f = f;
    }
}
