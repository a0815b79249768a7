// Stand-in for the Xiaomi push SDK (not on Maven Central), not the real SDK.
// registerPush makes this install's regId (once, kept in the app's preferences) and sends it as the SDK's
// registration broadcast to the app's package.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class MiPushClient {
    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";

    public static void registerPush(Context context, String appId, String appKey) {
        Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences("mi_push", Context.MODE_PRIVATE);
        String regId = prefs.getString(appId, null);
        if (regId == null) {
            regId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(appId, regId).apply();
        }
        app.sendBroadcast(new Intent(ACTION_RECEIVE_MESSAGE).setPackage(app.getPackageName())
                .putExtra("command", "register").putExtra("regId", regId));
    }
}
