/*
 * Runs camManager.checkdidonline on the trimmed DID from the activity's input; the result returns
 * through onCheckDidOnlineState to handleOnlineState.
 */
package com.tortarix.ipcam.android.device.adddevice;

class CheckOnlineRunnable implements Runnable {
    final ConfirmOkListener listener;

    CheckOnlineRunnable(ConfirmOkListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {

        listener.activity.camManager.checkdidonline(listener.activity.didInput.getText().toString().trim());
    }
}
