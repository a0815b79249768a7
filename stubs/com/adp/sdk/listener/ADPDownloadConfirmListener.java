// Stand-in for the ADP ad SDK's download confirmation listener, not the real SDK.
package com.adp.sdk.listener;

import android.app.Activity;

public interface ADPDownloadConfirmListener {
    void onDownloadConfirm(Activity activity, int downloadCount, String url, ADPDownloadConfirmCallBack callBack);
}
