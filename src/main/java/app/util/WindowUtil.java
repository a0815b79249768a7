/*
 * Switches a window between full screen and normal by pairing the fullscreen window flag with
 * decor-view system UI flags; enterFullScreen and exitFullScreen only forward to the hide and show
 * methods.
 */
package app.util;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/** Full screen on and off for a player window. */
public class WindowUtil {
    public static void hideSystemBars(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Immersive sticky lets a swipe show the bars briefly without leaving full screen; layout
        // stable keeps the content from being laid out again as the bars come and go.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    public static void showSystemBars(Window window) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Replaces the whole visibility set, so the fullscreen, hide-navigation and immersive
        // flags set by hideSystemBars are all cleared in one call.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    public static void enterFullScreen(Window window) {
        hideSystemBars(window);
    }

    public static void exitFullScreen(Window window) {
        showSystemBars(window);
    }
}
