// Stand-in for the Meizu push SDK's receiver base class, not the real SDK. The app overrides its callbacks under
// their shrunk names: h = notification arrived, d = notification clicked, e = register status, b = unregister
// status, g = sub-tags status, a = sub-alias status, f = push switch status.
// A register-feedback broadcast (see PushManager.register) is handed to e(..) with code "200".
package com.meizu.cloud.pushsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MzPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_REGISTER_FEEDBACK = "com.meizu.flyme.push.intent.REGISTER.FEEDBACK";
    public static final String EXTRA_PUSH_ID = "extra_app_push_id";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_REGISTER_FEEDBACK.equals(intent.getAction())) {
            String pushId = intent.getStringExtra(EXTRA_PUSH_ID);
            e(context, new q7.c_2(pushId != null ? "200" : "110000", pushId));
        }
    }

    public void h(Context context, m7.a_2 message) {
    }

    public void d(Context context, m7.a_2 message) {
    }

    public void e(Context context, q7.c_2 registerStatus) {
    }

    public void b(Context context, q7.f unRegisterStatus) {
    }

    public void g(Context context, q7.e_2 subTagsStatus) {
    }

    public void a(Context context, q7.d_2 subAliasStatus) {
    }

    public void f(Context context, q7.b_2 pushSwitchStatus) {
    }
}
