// Stand-in for the Meizu push SDK (not on Maven Central), not the real SDK.
// register makes this install's push id (once, kept in the app's preferences) and sends it as the SDK's
// register-feedback broadcast to the app's MzPushMessageReceiver.
package com.meizu.cloud.pushsdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
    public static void register(Context context, String appId, String appKey) {
        Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences("meizu_push", Context.MODE_PRIVATE);
        String pushId = prefs.getString(appId, null);
        if (pushId == null) {
            pushId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(appId, pushId).apply();
        }
        app.sendBroadcast(new Intent(MzPushMessageReceiver.ACTION_REGISTER_FEEDBACK).setPackage(app.getPackageName())
                .putExtra(MzPushMessageReceiver.EXTRA_PUSH_ID, pushId));
    }
}
