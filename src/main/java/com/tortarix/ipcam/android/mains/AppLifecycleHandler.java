/*
 * Keeps camera connections tied to whether the app is in the foreground, by observing the
 * process-wide lifecycle. On ON_STOP it sets wasStopped and schedules disconnectTask 100 ms later;
 * the task marks each device offline and disconnects it, then sets disconnected. On the next
 * ON_START after a stop, it cancels any pending task. If the task had already run, it reconnects
 * each device, or restarts the app from the splash screen when a device has no P2P API. The start
 * branch and the task both take the same lock around the shared flags and the device list.
 */
package com.tortarix.ipcam.android.mains;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.tortarix.ipcam.android.bean.CameraData;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;

import java.util.concurrent.locks.ReentrantLock;

public class AppLifecycleHandler implements LifecycleEventObserver {

    private boolean wasStopped = false;

    /**
     * The no-argument Handler binds to the looper of the constructing thread, so this object must
     * be created on a thread that has one.
     */
    private final Handler handler = new Handler();
    private boolean disconnected = false;
    private final ReentrantLock lock = new ReentrantLock();

    public AppLifecycleHandler() {
        LifecycleOwner lifecycleOwner = ProcessLifecycleOwner.get();
        Lifecycle lifecycle = lifecycleOwner.getLifecycle();
        lifecycle.addObserver(this);
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_START) {
            Log.i("aaaa", "onStateChanged ON_START");
            lock.lock();
            if (wasStopped) {
                wasStopped = false;
                // A stop followed by a start within 100 ms drops the pending task, so disconnected
                // stays false and no reconnect is attempted.
                handler.removeCallbacks(disconnectTask);
                for (CameraData dev : HostFragment.devices) {
                    // Reconnection only happens when disconnectTask actually ran after the stop.
                    if (HostFragment.ipCamManager != null && disconnected) {
                        // The P2P session is gone, so the app is restarted from the splash screen
                        if (HostFragment.ipCamManager.getP2pApi(dev.did) == null) {
                            HostFragment.devices.clear();
                            MainActivity.instance.startActivity(new Intent(MainActivity.instance, SplashScreenActivity.class));
                            MainActivity.instance.finish();
                            // The lock is not held in a try/finally here, so this early return
                            // must release it itself.
                            lock.unlock();
                            return;
                        }

                        HostFragment.ipCamManager.connect(dev.did, dev.pw);
                    }
                }


                if (HostFragment.hostFragment != null) {
                    HostFragment.hostFragment.queryDevices();
                }

                // Cleared so that a later start without a completed disconnect does not reconnect
                // again.
                disconnected = false;
            }

            lock.unlock();
        } else if (event == Lifecycle.Event.ON_STOP) {
            Log.i("aaaa", "onStateChanged ON_STOP");
            wasStopped = true;
            handler.postDelayed(disconnectTask, 100);
        }
    }

    private final Runnable disconnectTask = new Runnable() {
        @Override
        public void run() {
            lock.lock();
            try {
                // When the app goes to the background, disconnect the device
                for (HostDevBean dev : HostFragment.devices) {
                    if (HostFragment.ipCamManager != null) {
                        dev.online = 0;
                        // connectBreak is a static call, so it runs once per device in the list,
                        // just before that device's disConnect.
                        IpCamManager.connectBreak();
                        HostFragment.ipCamManager.disConnect(dev.did);
                    }
                }
                disconnected = true;
            } finally {
                lock.unlock();
            }
        }
    };
}
