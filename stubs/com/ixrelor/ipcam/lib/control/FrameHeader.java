/*
 * Stand-in for the vendor camera P2P SDK (not the real SDK): header of one video frame. a is the
 * frame type (4 = JPEG, drawn directly by TextureCameraView), e the frame time in milliseconds
 * (from the start of live video, or the position in a played record).
 */
package com.ixrelor.ipcam.lib.control;

public class FrameHeader {
    public int a;
    public int e;

    FrameHeader(int a, int e) {
        this.a = a;
        this.e = e;
    }
}
