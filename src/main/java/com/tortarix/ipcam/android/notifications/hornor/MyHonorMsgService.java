/*
 * Obtains the Honor push token and stores it in shared preferences as the push token, with os
 * marker "9". fetchToken initializes the Honor client and requests the token on a background
 * thread, and the token arrives through a callback. onNewToken handles tokens the SDK pushes
 * later. Both paths end in saveToken, which posts a sync to the main thread when the token
 * changed. Data messages are only logged.
 */
package com.tortarix.ipcam.android.notifications.hornor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.hihonor.push.sdk.HonorMessageService;
import com.hihonor.push.sdk.HonorPushCallback;
import com.hihonor.push.sdk.HonorPushClient;
import com.hihonor.push.sdk.HonorPushDataMsg;
import com.tortarix.ipcam.android.notifications.gcm.QuickstartPreferences;

import app.util.CommUtils;

public class MyHonorMsgService extends HonorMessageService {
    private static final String TAG = MyHonorMsgService.class.getSimpleName();

    // 保存厂商推送token，推送标识位 os 为 9
    private static void saveToken(Context context,String token) {

        // 如果上次注册tokenid和本次获取的不相同，需要再同步
        String localToken = CommUtils.getPrefString(context, "gcm_token", "");
        // The changed-token flag is raised before the os check, so it stays set even when the
        // guard below returns without writing.
        if(!localToken.equals(token)){
            CommUtils.debugEnabled = true;
        }
        String localToken1 = CommUtils.getPrefString(context, "gcm_token", "");
        String localOS1 = CommUtils.getPrefString(context, "os", "");
        if(localToken1 != null){
            // A stored os of "1" takes precedence, so the Honor token is neither written nor
            // synced.
            if(localOS1.equals("1")) //os 为 1 时保持不变
                return;
        }
        CommUtils.putPrefString(context, "gcm_token", token);
        CommUtils.putPrefString(context, "os", "9");
        Log.i("aaaa","default token: "+token);

            // No permission preference is consulted before posting; startSync runs on the main
            // thread whenever the flag is set at that time.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if(CommUtils.debugEnabled)//token is change
                        QuickstartPreferences.getInstance().startSync(context);
                }
            });
    }

    public static void fetchToken(Context context){
        new Thread(){
            @Override
            public void run() {
                // init runs before getPushToken, so the client is set up before the token request.
                HonorPushClient.getInstance().init(context.getApplicationContext(), true);
                /**注册并申请token*/
                HonorPushClient.getInstance().getPushToken(new HonorPushCallback<String>() {

                    @Override
                    public void onSuccess(String s) {
                        handleToken(s);
                    }

                    @Override
                    public void onFailure(int errorCode, String s) {
                        // Failures are only logged; no retry is made and the stored prefs are left
                        // as they were.
                        Log.i("aaaa", "Honor get token error:"+errorCode+","+s);
                    }


                    public void handleToken(String s) {
                        Log.i(TAG, "get honor token: " + s);

                        if(!TextUtils.isEmpty(s)) {
                            saveToken(context,s);
                        }
                    }
                });
            }
        }.start();
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // 此处处理新的PushToken。
        // 如果本地保存的Token和这次传递过来的不相同，保持最新
        if(!TextUtils.isEmpty(token)){
            saveToken(this,token);
        }
    }

    @Override
    public void onMessageReceived(HonorPushDataMsg honorPushDataMsg) {
        super.onMessageReceived(honorPushDataMsg);
        if (honorPushDataMsg != null) {
            Log.d("aaaa","hms message:" + honorPushDataMsg.getData());
        }
    }
}
