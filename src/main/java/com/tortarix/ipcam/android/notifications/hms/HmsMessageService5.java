/*
 * Obtains the Huawei push token and stores it in shared preferences as the push token, with os
 * marker "6". fetchToken requests the token from the HMS SDK on a background thread, and
 * onNewToken handles tokens the SDK delivers later. Both paths go through saveToken, which may
 * post a sync to the main thread. Data messages are only logged.
 */
package com.tortarix.ipcam.android.notifications.hms;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;
import com.tortarix.ipcam.android.notifications.gcm.QuickstartPreferences;

import app.util.CommUtils;
import app.util.AppPrefs;

public class HmsMessageService5 extends HmsMessageService {
	private static final String TAG = HmsMessageService5.class.getSimpleName();

	public static void fetchToken(Context context) {
		// 创建多线程，获取token
		new Thread() {
			@Override
			public void run() {
				try {
					String appId = AppPrefs.HMS_APP_ID;
					// getToken blocks, so it runs on this separate thread; an ApiException is only
					// logged.
					String token = HmsInstanceId.getInstance(context).getToken(appId, "HCM");
					Log.i(TAG, "get hms token: " + token);

					if(!TextUtils.isEmpty(token)) {
						saveToken(context,token);
					}

				} catch (ApiException e) {
					Log.e(TAG, "get token failed, " + e);
				}

			}
		}.start();
	}

	// 保存厂商推送token，推送标识位 os 为 6
	private static void saveToken(Context context,String token) {

		// 如果上次注册tokenid和本次获取的不相同，需要再同步
		String localToken = CommUtils.getPrefString(context, "gcm_token", "");
		// The change flag is raised before the os guard, so with stored "abc" and os "1", a new
		// "xyz" sets the flag yet returns with prefs unchanged.
		if(!localToken.equals(token)){
			CommUtils.debugEnabled = true;
		}
		String localToken1 = CommUtils.getPrefString(context, "gcm_token", "");
		String localOS1 = CommUtils.getPrefString(context, "os", "");
		if(localToken1 != null){
			if(localOS1.equals("1")) //os 为 1 时保持不变
				return;
		}
		CommUtils.putPrefString(context, "gcm_token", token);
		CommUtils.putPrefString(context, "os", "6");
		Log.i("aaaa","default token: "+token);

		int agree = AppPrefs.getInt(context, "agreePermission");
		// Unless agreePermission equals 1, the token is saved but no sync is posted.
		if(agree==1){
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if(CommUtils.debugEnabled)//token is change
						QuickstartPreferences.getInstance().startSync(context);
				}
			});
		}
	}
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);
		if(remoteMessage != null) {
			Log.d("aaaa","hms message:" + remoteMessage.getData());
		}
	}

	@Override
	public void onNewToken(String token, Bundle bundle) {
		super.onNewToken(token, bundle);
		if(!TextUtils.isEmpty(token)){
			saveToken(this,token);
		}
	}
}
