/*
 * Turns Firebase data messages into system notifications that open the live-view activity for the
 * reporting device. It also handles token refreshes by storing the token and starting a device
 * sync. onMessageReceived passes the data map to showNotification only when the map is non-empty;
 * notification payloads are only logged. onNewToken writes the token and an "os" value of "1" to
 * preferences. It then posts a call to QuickstartPreferences.startSync to the main thread, which
 * runs only while CommUtils.debugEnabled is true.
 */
package com.tortarix.ipcam.android.notifications.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tortarix.ipcam.android.device.liveviewandplayback.RealLive00Activity;
import com.tortarix.ipcam.android.R;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.UUID;

import app.util.AppPrefs;
import app.util.CommUtils;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Builds one notification from the payload keys did, devName, sensorName, mesg_type and sound.
     * mesg_type and sound must be present because they are dereferenced without checks; devType is
     * only logged.
     */
    private void showNotification(Map message) {
        String did=(String)message.get("did");
        String dev_name=(String)message.get("devName");
        String push_message=(String)message.get("sensorName");
        String mesg_type=(String)message.get("mesg_type");
        String dev_type=(String)message.get("devType");
        String filesoundName = (String)message.get("sound");
        try {
            // Both fields arrive URL-encoded, so "Front%20Door" becomes "Front Door" and a plus
            // sign becomes a space.
            push_message=java.net.URLDecoder.decode(push_message,"UTF-8");
            dev_name=java.net.URLDecoder.decode(dev_name,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.i("aaaa","did="+did+"--devName"+dev_name+"--message="+push_message+"--mesg_type="+mesg_type+"--dev_type="+dev_type+"--sound="+filesoundName);
        // The per-device sound choice is stored under did plus "_soundIndex", so device "X1" reads
        // "X1_soundIndex".
        int soundIndex = CommUtils.getPrefInt(this, did + "_soundIndex");
        String mesg_type_str="";
        // Type "0" appends the alarm label and "4" the doorbell label; any other type adds
        // nothing.
        if (mesg_type.equals("0")) {
            mesg_type_str=getString(R.string.push_type_alarm);
        }else if(mesg_type.equals("4")) {
            mesg_type_str=getString(R.string.push_type_doorbell);
        }
        Intent intent = new Intent(this, RealLive00Activity.class);

        intent.putExtra("did",did);
        intent.putExtra("devName",dev_name);
        intent.putExtra("pushflag", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // 铃声
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Uri soundUri=null;
        // A sound name containing "default" keeps the system sound. Any other name plays the app
        // resource picked by soundIndex, not a file with that name.
        if(!filesoundName.contains("default")) {
            soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + AppPrefs.soundResIds[soundIndex]);
        }

        NotificationManager notificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Android 12 and later reject PendingIntents that declare neither mutability flag, so
        // FLAG_IMMUTABLE is added there.
        int immutableFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            immutableFlag |= PendingIntent.FLAG_IMMUTABLE;
        }
        // On Android 8 and later the "alarm" channel's own settings decide the sound, so setSound
        // only affects older versions. The random request code gives each notification its own
        // PendingIntent with its own extras.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "alarm")
                .setSmallIcon(com.bytedance.sdk.openadsdk.R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(dev_name +" "+push_message+mesg_type_str)
                .setAutoCancel(true)
                .setSound(soundUri != null ? soundUri : defaultSoundUri)
                .setContentIntent(PendingIntent.getActivity(this, UUID.randomUUID().hashCode()/* Request code */, intent,
                        immutableFlag));
        notificationManager.notify(AppPrefs.nextNotificationId(), notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i("aaaa", "From: " + remoteMessage.getFrom());

        if (remoteMessage.getData().size() > 0) {
            Log.i("aaaa", "Message data payload: " + remoteMessage.getData());
            showNotification(remoteMessage.getData());
        }
        if (remoteMessage.getNotification() != null) {
            Log.i("aaaa", "title:"+remoteMessage.getNotification().getTitle()+"\nMessage Notification Body: " + remoteMessage.getNotification().getBody());
            Log.i("aaaa", "fcm click_action:" + remoteMessage.getNotification().getClickAction());
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        // A token that differs from the stored one sets debugEnabled, which the posted runnable
        // checks. A flag already left true by startSync also triggers the sync even when the token
        // is unchanged.
        String token = CommUtils.getPrefString(this, "gcm_token", "");
        if(!token.equals(s))
            CommUtils.debugEnabled = true;
        CommUtils.putPrefString(this, "gcm_token", s);
        CommUtils.putPrefString(this, "os", "1");
        Log.i("aaaa","default fcm token: "+s);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (CommUtils.debugEnabled)
                    QuickstartPreferences.getInstance().startSync(MyFirebaseMessagingService.this);
            }
        });
    }
}
