package com.tortarix.ipcam.android.device.settings;

import com.tortarix.ipcam.android.cmd.IoCtrl;

/**
 * Payload of the night-mode query (command 33124): one little-endian int.
 */
public class SettingsQuery {
    public static byte[] create(int index) {
        return IoCtrl.IntBuffer4.encode(index);
    }
}
