/*
 * Stand-in for the vendor camera P2P SDK (not the real SDK): the video view the SDK feeds
 * (TextureCameraView). Called on the session's background thread ("ipcam-<did>").
 */
package com.ixrelor.ipcam.lib.control;

public interface OpenGLCameraListener {
    boolean onFrameChange(Base_P2P_Api api, int width, int height, boolean ish265, boolean isMjpeg);

    void sendRawBuf(Base_P2P_Api api, FrameData frame);

    void refreshDid(String did);
}
