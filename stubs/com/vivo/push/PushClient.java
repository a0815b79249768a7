// Stand-in for the vivo push SDK (not on Maven Central), not the real SDK.
// turnOnPush reports state 0 and sends this install's regId (made once, kept in the app's preferences) to the
// app's OpenClientPushMessageReceiver as a broadcast; getRegId hands it to the listener. Callbacks run on the main thread.
package com.vivo.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.vivo.push.listener.IPushQueryActionListener;
import com.vivo.push.util.VivoPushException;

import java.util.UUID;

public class PushClient {
    /** The action the SDK's receiver listens for. */
    public static final String ACTION_RECEIVE = "com.vivo.pushclient.action.RECEIVE";
    public static final String EXTRA_REG_ID = "regId";
    private static PushClient instance;
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean initialized;
    private boolean turnedOn;

    private PushClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null) {
            instance = new PushClient(context);
        }
        return instance;
    }

    public void initialize(PushConfig config) throws VivoPushException {
        if (config == null || !config.isAgreePrivacyStatement()) {
            throw new VivoPushException("the privacy statement has not been agreed");
        }
        initialized = true;
    }

    public void turnOnPush(IPushActionListener listener) {
        main.post(() -> {
            if (!initialized) {
                listener.onStateChanged(101);
                return;
            }
            turnedOn = true;
            listener.onStateChanged(0);
            context.sendBroadcast(new Intent(ACTION_RECEIVE).setPackage(context.getPackageName())
                    .putExtra(EXTRA_REG_ID, regId()));
        });
    }

    public void getRegId(IPushQueryActionListener listener) {
        main.post(() -> {
            if (turnedOn) {
                listener.onSuccess(regId());
            } else {
                listener.onFail(101);
            }
        });
    }

    private String regId() {
        SharedPreferences prefs = context.getSharedPreferences("vivo_push", Context.MODE_PRIVATE);
        String id = prefs.getString("regId", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("regId", id).apply();
        }
        return id;
    }
}
