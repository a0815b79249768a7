/*
 * Registers with the OPPO push SDK. When registration reports success, it stores the returned
 * register id in shared preferences as the push token, with os marker "8", then resumes push.
 * register must run first, because it stores the Context that the callback later passes to
 * saveToken. This saveToken has no os guard and calls startSync directly on the callback's thread.
 * Other callback results are only logged.
 */
package com.tortarix.ipcam.android.notifications.oppo;

import android.content.Context;
import android.util.Log;

import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;
import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.CompatibleDataMessageCallbackService;
import com.tortarix.ipcam.android.notifications.gcm.QuickstartPreferences;

import app.util.CommUtils;
import app.util.AppPrefs;

public  class PushMessageService extends CompatibleDataMessageCallbackService{

	/**
	 * Set by register and read by the registration callback; it stays null until register is
	 * called.
	 */
	private Context context = null;
	private void saveToken(Context context,String token) {

		// 如果上次注册tokenid和本次获取的不相同，需要再同步
		String localToken = CommUtils.getPrefString(context, "gcm_token", "");
		if(!localToken.equals(token)){
			CommUtils.debugEnabled = true;
		}

		// Written without any os check, so a stored os of "1" is replaced here.
		CommUtils.putPrefString(context, "gcm_token", token);
		CommUtils.putPrefString(context, "os", "8");
		Log.i("aaaa","default oppo token: "+token);

			if(CommUtils.debugEnabled){//token is change
				Log.i("aaaa", "\u83b7\u53d6token\u5728\u540c\u6b65\u4e4b\u540e\uff0c\u9700\u8981\u91cd\u65b0\u540c\u6b65");
				QuickstartPreferences.getInstance().startSync(context);
			}
	}

	private final ICallBackResultService callback = new ICallBackResultService() {
		@Override
		public void onRegister(int i, String equipNo, String s2, String s3) {
			// A code of 0 takes the success branch, where equipNo is the id that gets saved; on
			// failure it is only logged as the message.
			if(i == 0){
				//注册成功
				Log.i("aaaa", "oppo registerId:" + equipNo);
				saveToken(context,equipNo);
				// Push is resumed only after the id has been saved.
				HeytapPushManager.resumePush();
			}else{
				//注册失败
				Log.i("aaaa", "oppo code=" + i + ",msg=" + equipNo);

			}
		}

		@Override
		public void onUnRegister(int i, String s, String s1) {
			if(i == 0){
				Log.i("\u6ce8\u9500\u6210\u529f", "code=" + i);
			}else{
				//反注册失败
				Log.i("\u6ce8\u9500\u5931\u8d25", "code=" + i);
			}
		}

		@Override
		public void onSetPushTime(int i, String s) {
			Log.i("SetPushTime", "code=" + i + ",result:" + s);

		}

		@Override
		public void onGetPushStatus(int i, int i1) {
			if(i == 0 && i1 == 0){
				Log.i("Push\u72b6\u6001\u6b63\u5e38", "code=" + i + ",status=" + i1);
			}else{
				Log.i("Push\u72b6\u6001\u9519\u8bef", "code=" + i + ",status=" + i1);
			}
		}

		@Override
		public void onGetNotificationStatus(int i, int i1) {
			if(i == 0 && i1 == 0){
				Log.i("\u901a\u77e5\u72b6\u6001\u6b63\u5e38", "code=" + i + ",status=" + i1);
			}else{
				Log.i("\u901a\u77e5\u72b6\u6001\u9519\u8bef", "code=" + i + ",status=" + i1);
			}
		}

		@Override
		public void onError(int i, String s, String s1, String s2) {
			Log.i("aaaa", "onRegister() :errorCode:" + i + " message:" + s + " packageName:" + s1 + " miniPackageName:" + s2);
		}
	};


	public void register(Context context){
		this.context = context;

		// Any exception from registration is logged and swallowed, so callers get no failure
		// signal.
		try {
			HeytapPushManager.register(context, AppPrefs.OPPO_APP_KEY, AppPrefs.OPPO_APP_SECRET, callback);
		}catch (Exception e){
			Log.i("aaaa", e.toString());
		}
	}

	/**
	 * 处理消息
	 * @param context the context
	 * @param dataMessage the message
	 */
	@Override
	public void processMessage(Context context, DataMessage dataMessage) {
		// The application context is passed up in place of the given one.
		super.processMessage(context.getApplicationContext(), dataMessage);
	}


}
