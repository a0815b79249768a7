package com.tortarix.ipcam.android.commutil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tortarix.ipcam.android.mains.fragment.HostFragment;

import app.util.CommUtils;

/**
 * MainActivity's connectivity receiver: when a network is connected, the device list screen is
 * told that the network is back (HostFragment.onNetOK).
 */
public class MyBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        HostFragment fragment = HostFragment.hostFragment;
        if (fragment != null && fragment.isAdded() && CommUtils.isNetworkConnected(context)) {
            fragment.onNetOK();
        }
    }
}
