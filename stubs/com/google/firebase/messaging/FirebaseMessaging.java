// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging is served, but it needs an
// initialised FirebaseApp, i.e. a Firebase project, which this build has not), not the real SDK.
// Turning auto-init on makes this install's token (once, kept in the app's preferences) and delivers it to the
// app's FirebaseMessagingService as the SDK's NEW_TOKEN event.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            try {
                // The real SDK takes the context from FirebaseApp; the stand-in takes the running application.
                Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
                instance = new FirebaseMessaging(app);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no running application", e);
            }
        }
        return instance;
    }

    public void setAutoInitEnabled(boolean enable) {
        SharedPreferences prefs = context.getSharedPreferences("fcm", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("auto_init", enable).apply();
        if (!enable || prefs.getString("token", null) != null) {
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        prefs.edit().putString("token", token).apply();
        context.startService(new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(context.getPackageName())
                .putExtra(FirebaseMessagingService.EXTRA_TOKEN, token));
    }
}
