// Stand-in for the Honor Push SDK (com.hihonor.mcs:push, served only on Honor's own repository), not the real SDK.
// getPushToken hands this install's token (made once, kept in the app's preferences) to the callback.
package com.hihonor.push.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

public class HonorPushClient {
    private static final HonorPushClient INSTANCE = new HonorPushClient();
    private Context context;

    public static HonorPushClient getInstance() {
        return INSTANCE;
    }

    public void init(Context context, boolean autoInitEnabled) {
        this.context = context.getApplicationContext();
    }

    /** Honor push runs only on Honor devices. */
    public boolean checkSupportHonorPush(Context context) {
        return "honor".equalsIgnoreCase(Build.MANUFACTURER) || "honor".equalsIgnoreCase(Build.BRAND);
    }

    public void getPushToken(HonorPushCallback<String> callback) {
        if (context == null) {
            callback.onFailure(8001000, "HonorPushClient is not initialized");
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("honor_push", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
        }
        callback.onSuccess(token);
    }
}
