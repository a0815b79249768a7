// Stand-in for the ADP ad SDK's feed ad view (the ad SDK is not served), not the real SDK. An empty frame.
package com.adp.sdk;

import android.content.Context;
import android.widget.FrameLayout;

public class ADPFeedAdView extends FrameLayout {
    public ADPFeedAdView(Context context) {
        super(context);
    }

    public void render() {
    }

    public void destroy() {
        removeAllViews();
    }
}
