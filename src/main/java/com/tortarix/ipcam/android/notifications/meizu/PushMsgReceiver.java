/*
 * Receives Meizu push SDK callbacks and, on a successful registration report, stores the returned
 * push id in shared preferences as the push token, with os marker "5". The other callbacks only
 * log their arguments, and one does nothing. saveToken uses the same preference keys and change
 * flag as the other vendor receivers and posts a sync to the main thread.
 */
package com.tortarix.ipcam.android.notifications.meizu;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tortarix.ipcam.android.notifications.gcm.QuickstartPreferences;
import com.meizu.cloud.pushsdk.MzPushMessageReceiver;

import m7.a_2;

import app.util.CommUtils;

import q7.b_2;
import q7.d_2;
import q7.e_2;
import q7.f;

import q7.c_2;

public class PushMsgReceiver extends MzPushMessageReceiver {
    private void saveToken(Context context,String token) {
        // 如果上次注册tokenid和本次获取的不相同，需要再同步
        String localToken = CommUtils.getPrefString(context, "gcm_token", "");
        // The flag is raised before the os guard, so a changed id leaves it set even when os "1"
        // blocks the write.
        if(!localToken.equals(token)){
            CommUtils.debugEnabled = true;
        }
        String localToken1 = CommUtils.getPrefString(context, "gcm_token", "");
        String localOS1 = CommUtils.getPrefString(context, "os", "");
        if(localToken1 != null){
            if(localOS1.equals("1")) //os 为 1 时保持不变
                return;
        }
        // Example: with stored os "2" and id "p1", a new id "p2" sets the flag, the prefs become
        // "p2" and "5", and a sync is posted.
        CommUtils.putPrefString(context, "gcm_token", token);
        CommUtils.putPrefString(context, "os", "5");
        Log.i("aaaa","default token: "+token);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(CommUtils.debugEnabled)//token is change
                    QuickstartPreferences.getInstance().startSync(context);
            }
        });
    }

    @Override
    public void h(Context context, a_2 messageInfo) {
        Log.i("aaaa", "onNotificationArrived title " + messageInfo.f()+ "content " + messageInfo.c() +
                " selfDefineContentString " + messageInfo.e() +
                " notifyId " + messageInfo.d());
    }

    @Override
    public void d(Context context, a_2 messageInfo) {
        Log.i("aaaa", "onNotificationClicked title " + messageInfo.f()+ "content " + messageInfo.c() +
                " selfDefineContentString " + messageInfo.e() +
                " notifyId " + messageInfo.d());
    }

    @Override
    public void e(Context context, c_2 registerStatus) {
        Log.i("aaaa", "onRegisterStatus meizu push id = " + registerStatus.j() + "---code = " + registerStatus.d());
        // The id is saved only when d() equals the string "200"; a null j() is skipped, so no null
        // is written.
        if ("200".equals(registerStatus.d())) {
            //注册成功
            String pushid = registerStatus.j();
            if(pushid != null){
                saveToken(context,pushid);
            }

        }
    }

    @Override
    public void b(Context context, f unRegisterStatus) {
        Log.i("aaaa", "onUnRegisterStatus "+unRegisterStatus+" "+context.getPackageName());
    }

    @Override
    public void g(Context context, e_2 subTagsStatus) {
        Log.i("aaaa", "onSubTagsStatus "+subTagsStatus+" "+context.getPackageName());
    }

    @Override
    public void a(Context context, d_2 subAliasStatus) {
        Log.i("aaaa", "onSubAliasStatus "+subAliasStatus+" "+context.getPackageName());
    }

    @Override
    public void f(Context context, b_2 pushSwitchStatus) {
    }
}
