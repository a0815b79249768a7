/*
 * A shared ADPDownloadConfirmListener that answers each download-confirmation request by opening a
 * new DownloadConfirmDialog on the requesting activity with the given url and callback.
 */
package app.util;

import android.app.Activity;

import com.adp.sdk.listener.ADPDownloadConfirmCallBack;
import com.adp.sdk.listener.ADPDownloadConfirmListener;

public abstract class DownloadConfirmSupport {


    public final static ADPDownloadConfirmListener listener = new ADPDownloadConfirmListener() {
        @Override
        public void onDownloadConfirm(Activity activity, int downloadCount, String url, ADPDownloadConfirmCallBack callBack) {
            DownloadConfirmDialog dialog = new DownloadConfirmDialog(activity, url, callBack);
            dialog.show();
        }
    };


}
