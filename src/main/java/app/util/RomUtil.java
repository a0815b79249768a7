package app.util;

import android.os.Build;

/** Which vendor system the phone runs, and which push channel the app uses. */
public class RomUtil {
    public static String pushChannel;

    /** "sys_flyme" on a Flyme system, else "". */
    public static String getRomName() {
        return Build.DISPLAY != null && Build.DISPLAY.toLowerCase().contains("flyme") ? "sys_flyme" : "";
    }
}
