/*
 * Callbacks from a camera video view to the screen showing it: the video size once it appears,
 * snapshots, decode failures by did, play time and view taps; the last three default to doing
 * nothing.
 */
package com.ixrelor.ipcam.lib.view.CameraOpenGLView;

import android.graphics.Bitmap;
import android.view.View;

/** What TextureCameraView tells the screen that shows it. */
public interface CameraViewListener {
    void onShowVideo(int width, int height);

    void onSnapshot(Bitmap bitmap);

    void onDecodeFailed(String did);

    default void onPlayTime(long time) {
    }

    default void onOpenGLClick(View view, String did) {
    }

    default void onViewEvent(View view, String did) {
    }
}
