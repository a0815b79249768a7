// Stand-in for the ADP ad SDK's rewarded video ad (the ad SDK is not served), not the real SDK.
// The stand-in has no ads: loadAD answers "no ad" through onADError, isAdValid is false and no reward is given.
package com.adp.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.adp.sdk.dto.AdpError;
import com.adp.sdk.listener.ADPDownloadConfirmListener;

import java.util.Map;

public class ADPRewarded {
    private final ADPRewardedListener listener;
    private ADPDownloadConfirmListener downloadConfirmListener;

    public ADPRewarded(Activity activity, String unitId, ADPRewardedListener listener) {
        this.listener = listener;
    }

    public void setDownloadConfirmListener(ADPDownloadConfirmListener listener) {
        this.downloadConfirmListener = listener;
    }

    public void loadAD() {
        new Handler(Looper.getMainLooper()).post(() -> listener.onADError(AdpError.noAd()));
    }

    public boolean isAdValid() {
        return false;
    }

    public void show(Activity activity) {
    }

    public void destroy() {
    }

    public interface ADPRewardedListener {
        void onADReceive();

        void onADError(AdpError error);

        void onClose();

        void onADClicked();

        void onADPresent();

        void onVideoComplete();

        void onReward(Map rewardInfo);
    }
}
