/*
 * Retry listener for the offline dialog from handleOnlineState: it dismisses the dialog, shows a
 * new loading dialog on the activity, and starts a thread running CheckOnlineRunnable, whose
 * result lets handleOnlineState close that loading dialog.
 */
package com.tortarix.ipcam.android.device.adddevice;

import android.view.View;

import com.tortarix.ipcam.android.R;

import app.ui.CountdownProgressDialog;
import app.ui.TipDialog;

class ConfirmOkListener implements View.OnClickListener {
    final AddHostActivity activity;
    final TipDialog dialog;

    ConfirmOkListener(AddHostActivity activity, TipDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();//重试

        activity.loadingDialog = new CountdownProgressDialog(activity,
                activity.getString(R.string.progress_hint_preparing), false);
        activity.loadingDialog.show();

        //检测did在线状态
        new Thread(new CheckOnlineRunnable(this)).start();
    }
}
