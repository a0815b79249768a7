/*
 * Stand-in for the vendor camera P2P SDK (not the real SDK): per-device stream listener of the live,
 * multi-view, doorbell and timeline screens. Called on the session's background thread.
 */
package com.ixrelor.ipcam.lib.intface;

public interface RealLiveInfoInterface {
    /** Once a second while video is delivered: frames, viewers (1), kilobytes in that second. */
    void onUpdateFpsAndOnlines(int fps, int onlines, int kbRate);

    /** Device audio; the stand-in camera has no microphone and never sends any. */
    void onRecvAudioData(byte[] data);

    /** Result of startRecode(true): 1 recording started, 0 failed. */
    void onInitMp4Res(int result);
}
