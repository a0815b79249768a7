// Stand-in for the Xiaomi push SDK, not the real SDK: the shrunk name i_2.I that MainActivity calls for
// MiPushClient.registerPush.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class i_2 {
    public static void I(Context context, String appId, String appKey) {
        MiPushClient.registerPush(context, appId, appKey);
    }
}
