/*
 * Runnable posted to the UI thread by ScanQRCodeActivity's LAN listener when a reply has the wrong
 * markers. It passes the ble_wifi_ssid_tips text to IoCtrl.connect.
 */
package com.tortarix.ipcam.android.device.adddevice;

import android.content.Context;

import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.cmd.IoCtrl;

class ShowMessageRunnable implements Runnable {
    final ScanQRCodeActivity context;

    ShowMessageRunnable(ScanQRCodeActivity context) {
        this.context = context;
    }

    @Override
    public void run() {
        IoCtrl.connect(context, context.getString(R.string.ble_wifi_ssid_tips));
    }
}
