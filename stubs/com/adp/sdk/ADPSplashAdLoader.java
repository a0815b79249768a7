// Stand-in for the ADP ad SDK's splash ad loader (the ad SDK is not served), not the real SDK.
// The stand-in has no ads: nothing is ever loaded, so showAD has nothing to show.
package com.adp.sdk;

import com.adp.sdk.dto.AdpError;

public class ADPSplashAdLoader {
    public void showAD() {
    }

    public void destroy() {
    }

    public interface ADPSplashADListener {
        void onADReceive(long expireTimestamp);

        void onADPresent();

        void onADClicked();

        void onADTick(long millisUntilFinished);

        void onADDismissed();

        void onADError(AdpError error);
    }
}
