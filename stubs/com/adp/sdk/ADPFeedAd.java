// Stand-in for the ADP ad SDK's feed ad (the ad SDK is not served), not the real SDK.
// The stand-in has no ads: loadAD answers "no ad" through onADError.
package com.adp.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.adp.sdk.dto.AdpError;
import com.adp.sdk.listener.ADPDownloadConfirmListener;

public class ADPFeedAd {
    private final ADPFeedAdListener listener;
    private ADPDownloadConfirmListener downloadConfirmListener;

    public ADPFeedAd(Activity activity, String unitId, ADPFeedAdListener listener) {
        this.listener = listener;
    }

    public void setDownloadConfirmListener(ADPDownloadConfirmListener listener) {
        this.downloadConfirmListener = listener;
    }

    public void loadAD() {
        new Handler(Looper.getMainLooper()).post(() -> listener.onADError(AdpError.noAd()));
    }

    public interface ADPFeedAdListener {
        void onADReceive(ADPFeedAdView view);

        void onADPresent(ADPFeedAdView view);

        void onADClicked(ADPFeedAdView view);

        void onADClosed(ADPFeedAdView view);

        void onADError(AdpError error);
    }
}
