// Stand-in for the ADP ad SDK's download confirmation callback, not the real SDK.
package com.adp.sdk.listener;

public interface ADPDownloadConfirmCallBack {
    void onConfirm();

    void onCancel();
}
