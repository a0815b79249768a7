/*
 * Cancel listener for the offline dialog shown by handleOnlineState; it only dismisses the dialog,
 * with no retry or teardown.
 */
package com.tortarix.ipcam.android.device.adddevice;

import android.view.View;

import app.ui.TipDialog;

class ConfirmCancelListener implements View.OnClickListener {
    final AddHostActivity activity;
    final TipDialog dialog;

    ConfirmCancelListener(AddHostActivity activity, TipDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {

        dialog.dismiss();//取消
    }
}
