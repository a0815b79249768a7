/*
 * Receives vivo push callbacks. A delivered registration id is stored in shared preferences as the
 * push token, with os marker "7", and triggers a sync when it differs from the stored one.
 * Notification clicks are only logged.
 */
package com.tortarix.ipcam.android.notifications.vivo;

import android.content.Context;
import android.util.Log;

import com.tortarix.ipcam.android.notifications.gcm.QuickstartPreferences;
import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

import app.util.CommUtils;

public class PushMessageReceiverImpl extends OpenClientPushMessageReceiver {

    public static final String TAG = "PushMessageReceiverImpl";

    private void updateContent(Context context, String content) {
        // 如果上次注册tokenid和本次获取的不相同，需要再同步
        String localToken = CommUtils.getPrefString(context, "gcm_token", "");
        if(!localToken.equals(content)){
            CommUtils.debugEnabled = true;
        }

        // No os guard applies here, so a stored os of "1" is overwritten.
        CommUtils.putPrefString(context, "gcm_token", content);
        CommUtils.putPrefString(context, "os", "7");
        Log.i("aaaa","default vivo token: "+content);

        // startSync runs directly on the calling thread rather than being posted to the main
        // looper.
        if(CommUtils.debugEnabled){//token is change
            Log.i("aaaa", "vivo \u83b7\u53d6token\u5728\u540c\u6b65\u4e4b\u540e\uff0c\u9700\u8981\u91cd\u65b0\u540c\u6b65");
            QuickstartPreferences.getInstance().startSync(context);
        }
    }
    @Override
    public void onNotificationMessageClicked(Context context, UPSNotificationMessage content) {
        String skIntentUri =content.getSkipContent();
        Log.i("aaaa", "\u901a\u77e5\u70b9\u51fb msgId " + content.getMsgId() + " ;customContent=" + skIntentUri);
    }
    @Override
    public void onReceiveRegId(Context context, String regId) {
        // 接收regID
        Log.i("aaaa", regId);
        // regId is passed on without an empty check, so an empty id replaces the stored token.
        updateContent(context, regId);
    }
}
