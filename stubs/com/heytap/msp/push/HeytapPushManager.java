// Stand-in for the OPPO/heytap push SDK (not on Maven Central), not the real SDK.
// register hands this install's register id (made once, kept in the app's preferences) to onRegister on the main thread.
package com.heytap.msp.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.heytap.msp.push.callback.ICallBackResultService;

import java.util.UUID;

public class HeytapPushManager {
    public static void register(Context context, String appKey, String appSecret, ICallBackResultService callback) {
        Context app = context.getApplicationContext();
        String pkg = app.getPackageName();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
                callback.onRegister(-2, "app key or secret is empty", pkg, pkg);
                return;
            }
            SharedPreferences prefs = app.getSharedPreferences("heytap_push", Context.MODE_PRIVATE);
            String id = prefs.getString(appKey, null);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(appKey, id).apply();
            }
            callback.onRegister(0, id, pkg, pkg);
        });
    }

    /** Nothing is paused in the stand-in, so there is nothing to resume. */
    public static void resumePush() {
    }
}
