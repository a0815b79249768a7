/*
 * Shows the signed-in account's id, phone and email, and offers changing them, changing the
 * password, logging out and deleting the account. initViews fills the rows from AppPrefs static
 * fields first and saved preferences second. Phone and email edits come back through
 * onActivityResult under request code 1 and update both the row and the AppPrefs field. Delete
 * posts to the unregister endpoint and waits behind a loading dialog; its reply in handler (code
 * 3) leads to a logout request whose reply (code 2) finishes the logout. The logout row uses the
 * same code 2 path after clearing shared session and record state.
 */
package com.tortarix.ipcam.android.usercenter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.bean.GsonResultBean;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.mains.fragment.CloudNotifyFragment;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import app.crypto.config.HttpPostTask;
import app.crypto.config.ServerUrls;
import app.ui.ConfirmDialog;
import app.ui.CountdownProgressDialog;
import app.ui.TipDialog;

import app.util.AppPrefs;
import app.util.CommUtils;

@SuppressLint("ValidFragment")
public class PersonSettingsActivity extends AppCompatActivity implements View.OnClickListener{

	private TextView emailText;
	private TextView phoneText;
	private RelativeLayout phoneLayout;
	private RelativeLayout emailLayout;
	private RelativeLayout passwordLayout;
	private RelativeLayout logoutLayout;
	private TextView deleteAccountView;
	private TextView userIdText;

	/**
	 * Taken from AppPrefs.userPwd when the views are built, and handed to the password screen.
	 */
	private String oldPassword;

	/**
	 * Shown while the delete request runs; the code 3 branch of handler dismisses it and sets it
	 * back to null.
	 */
	private CountdownProgressDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(1);

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_settings_account);

		initViews();
	}

	private void initViews() {
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		TextView titleTv = (TextView)findViewById(R.id.tvTitle);
		titleTv.setText(R.string.language_info_mess);
		toolbar.setTitle("");
		this.setSupportActionBar(toolbar);

		toolbar.setNavigationIcon(R.mipmap.back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				PersonSettingsActivity.this.finish();
			}
		});

		// Looks up the same title view again; the string set here replaces the one set above.
		TextView title = (TextView) findViewById(R.id.tvTitle);
		title.setText(R.string.user_setting_account);

		userIdText = (TextView)findViewById(R.id.account_id_txt);

		phoneLayout = (RelativeLayout)findViewById(R.id.rl_phone);
		phoneText = (TextView)findViewById(R.id.tv_phone);
		emailLayout = (RelativeLayout)findViewById(R.id.rl_email);
		emailText = (TextView)findViewById(R.id.tv_email);
		passwordLayout = (RelativeLayout)findViewById(R.id.rl_password);
		logoutLayout = (RelativeLayout)findViewById(R.id.rl_logout);
		deleteAccountView = (TextView)findViewById(R.id.tv_delete);

		phoneLayout.setOnClickListener(this);
		emailLayout.setOnClickListener(this);
		passwordLayout.setOnClickListener(this);
		logoutLayout.setOnClickListener(this);
		deleteAccountView.setOnClickListener(this);

		oldPassword = AppPrefs.userPwd;
		String userid = CommUtils.getPrefString(this, "user_id", "");
		String phone = CommUtils.getPrefString(this, "user_phone", "");
		String email = CommUtils.getPrefString(this, "user_email", "");

		// The id shown prefers AppPrefs.lastRequestTag, then the saved "user_id". If both are
		// empty, the view keeps its layout text.
		if(!AppPrefs.lastRequestTag.isEmpty()) {
			StringBuilder builder = new StringBuilder("00000000");
			// Right-aligns the value inside eight zeros. For "123", beginIndex is 7 - 2 = 5, and
			// replacing positions 5 to 8 yields "00000123"; this expects values of at most eight
			// characters.
			int beginIndex = 7 - (AppPrefs.lastRequestTag.length() - 1);
			builder.replace(beginIndex, 8, AppPrefs.lastRequestTag);
			userIdText.setText(builder.toString());
		}
		else if (!userid.isEmpty()) {
			StringBuilder builder = new StringBuilder("00000000");
			int beginIndex = 7 - (userid.length() - 1);
			builder.replace(beginIndex, 8, userid);
			userIdText.setText(builder);
		}

		// Phone precedence is the in-memory AppPrefs.userPhone, then the saved "user_phone". With
		// neither, the unbound label is shown in the light colour.
		if (TextUtils.isEmpty(AppPrefs.userPhone) && phone.isEmpty()){
			phoneText.setText(R.string.user_pair_unbind);
			phoneText.setTextColor(getResources().getColor(R.color.light_font_color));
		}
		else if(!AppPrefs.userPhone.isEmpty()){
			phoneText.setText(AppPrefs.userPhone);
		}
		else {
			phoneText.setText(phone);
		}

		// The phone row is hidden for any saved country code other than "86", though its text has
		// already been filled above.
		if(!AppPrefs.getSavedCountry(this).getCountrycode().equals("86")) {
			phoneLayout.setVisibility(View.GONE);
		}

		// Email follows the same precedence as phone, with AppPrefs.userEmail ahead of the saved
		// "user_email".
		if (TextUtils.isEmpty(AppPrefs.userEmail) && email.isEmpty()){
			emailText.setText(R.string.user_pair_unbind);
			emailText.setTextColor(getResources().getColor(R.color.light_font_color));
		}
		else if(!AppPrefs.userEmail.isEmpty()){
			emailText.setText(AppPrefs.userEmail);
		}
		else {
			emailText.setText(email);
		}

	}
	
	/**
	 * Posts the saved token to the unregister endpoint with code 3, then shows a loading dialog
	 * that the code 3 reply dismisses.
	 */
	private void deleteAccount() {

		String token = AppPrefs.getPref(this, "token");
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("token", token);
        Map<String, String> urls = new HashMap<String, String>();
        urls.put("url", ServerUrls.unregisterUrl);
        new HttpPostTask(this.handler, 3).execute(urls, parameters);

        loadingDialog = new CountdownProgressDialog(this, getString(R.string.camera_op_waiting), false);
		loadingDialog.show();
	}

	/**
	 * Handles replies on the main looper: code 2 for logout and code 3 for account deletion.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Logout reply. Only status "0" completes it through finishLogout; otherwise the user
			// stays on this screen.
			case 2: {
				if(msg.obj != null) {
					Gson gson = new Gson();
					Type type = new TypeToken<GsonResultBean<String>> () {}.getType();

					GsonResultBean<String> result = gson.fromJson(msg.obj.toString(), type);

					if(result != null && "0".equals(result.getStatus())) {
						AppPrefs.finishLogout(PersonSettingsActivity.this);
					}
				}
				break;
			}
			case 3: {

				// Dismissed before the reply is inspected, so the dialog closes on every outcome,
				// including a null body.
				if (loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}

				if (msg.obj != null) {

					Gson gson = new Gson();
					// This reply is read as a plain string map rather than a GsonResultBean, and
					// only its "status" key is used.
					Type type = new TypeToken<Map<String, String>>() {
					}.getType();
					Map<String, String> result = gson.fromJson(msg.obj.toString(), type);

					if ("0".equals(result.get("status"))) {
						IoCtrl.connect(PersonSettingsActivity.this, PersonSettingsActivity.this.getString(R.string.dlg_success));
                    	// After a successful delete, P2P sessions are released and a logout is
                    	// requested, whose reply returns under code 2.
                    	HostFragment.releaseP2pSessions();
						AppPrefs.requestLogout(PersonSettingsActivity.this, handler, 2);
					}
					else if ("-2".equals(result.get("status"))) {
						IoCtrl.connect(PersonSettingsActivity.this, PersonSettingsActivity.this.getString(R.string.connect_error));
					}
                    else if ("-3".equals(result.get("status"))) {

                        // Expired session: the same release happens, then the user confirms before
                        // the code 2 logout request is sent.
                        HostFragment.releaseP2pSessions();

                        final ConfirmDialog q = ConfirmDialog.getInstance();
                        q.show(PersonSettingsActivity.this,
                                PersonSettingsActivity.this.getText(R.string.dlg_title).toString(),
                                PersonSettingsActivity.this.getString(R.string.dlg_expire_msg),
                                PersonSettingsActivity.this.getString(R.string.dlg_ok),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        q.dismiss();
                                        AppPrefs.requestLogout(PersonSettingsActivity.this, handler, 2);
                                    }
                                });

					}
				}
				else {
					IoCtrl.connect(PersonSettingsActivity.this, PersonSettingsActivity.this.getString(R.string.network_error));
				}
				break;
			}
			}
		}
	};
	
	/**
	 * Receives phone or email changes from PhoneNumberChangeActivity. A result code of 1 returns
	 * at once, skipping both the update and the super call.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {//重写onActivityResult方法

		if (resultCode == 1) {
			return;
		}

		switch (requestCode) {
			case 1:
				if(data != null){
					String mode = data.getStringExtra("mode");
					String msg = data.getStringExtra("phone_emali");
					// Any mode other than "phone", including a missing one, updates the email row.
					// The value is also written to AppPrefs, so initViews prefers it over saved
					// preferences the next time it runs.
					if("phone".equals(mode)) {
						phoneText.setText(msg);
						phoneText.setTextColor(getResources().getColor(R.color.font_color));
						AppPrefs.userPhone = msg;

					} else {
						emailText.setText(msg);
						emailText.setTextColor(getResources().getColor(R.color.font_color));
						AppPrefs.userEmail = msg;

					}
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
		Intent intent;

		switch (view.getId()) {
		case R.id.rl_email:
			intent = new Intent(PersonSettingsActivity.this, PhoneNumberChangeActivity.class);
			intent.putExtra("mode", "email");
			// Both rows start the same activity with request code 1. The "mode" extra tells it
			// which value to edit, and tells onActivityResult which row to update.
			intent.putExtra("msg", emailText.getText());
			startActivityForResult(intent,1);
			break;

		case R.id.rl_phone:
			intent = new Intent(PersonSettingsActivity.this, PhoneNumberChangeActivity.class);
			intent.putExtra("mode", "phone");
			intent.putExtra("msg", phoneText.getText());
			startActivityForResult(intent,1);
			break;

		case R.id.rl_password:
			intent = new Intent(PersonSettingsActivity.this, PwdChangeActivity.class);
			// The row texts are passed exactly as shown, so an unbound row sends the unbound label
			// text.
			intent.putExtra("old_pwd", oldPassword);
			intent.putExtra("email", emailText.getText().toString());
			intent.putExtra("phone", phoneText.getText().toString());
			startActivity(intent);

			break;
		// Logout asks for confirmation. The second button releases P2P sessions, empties the
		// CloudNotifyFragment record lists, and requests logout with code 2.
		case R.id.rl_logout: {
			TipDialog tipKick = new TipDialog();

			tipKick.showMessage(PersonSettingsActivity.this,
					getText(R.string.dlg_title).toString(),
					getText(R.string.exit_message).toString(),
					getText(R.string.back).toString(),
					getText(R.string.logout).toString(),
					 new View.OnClickListener()
					 {
						@Override
						public void onClick(View arg0) {
							tipKick.dismiss();

						}
					},
					new View.OnClickListener()
					{
						@Override
						public void onClick(View arg0) {
							tipKick.dismiss();
							Log.i("aaaaa", "logout");
							HostFragment.releaseP2pSessions();
							// These static lists outlive this activity, so they are emptied before
							// the logout request.
							CloudNotifyFragment.allRecords.clear();
							CloudNotifyFragment.typeOneRecords.clear();
							CloudNotifyFragment.typeTwoRecords.clear();
							CloudNotifyFragment.typeThreeRecords.clear();
							CloudNotifyFragment.typeFiveRecords.clear();
							AppPrefs.requestLogout(PersonSettingsActivity.this, handler, 2);

						}
					});
			break;
		}
		// Delete also asks for confirmation; only the second button starts deleteAccount.
		case R.id.tv_delete: {
			TipDialog tipKick = new TipDialog();

			tipKick.showMessage(PersonSettingsActivity.this,
					getText(R.string.dlg_title).toString(),
					getText(R.string.meetting_delete_account).toString(),
					getText(R.string.back).toString(),
					getText(R.string.logout).toString(),
					 new View.OnClickListener()
					 {
						@Override
						public void onClick(View arg0) {
							tipKick.dismiss();

						}
					},
					new View.OnClickListener()
					{
						@Override
						public void onClick(View arg0) {
							tipKick.dismiss();
							Log.i("aaaaa", "delete account");

							PersonSettingsActivity.this.deleteAccount();
						}
					});
			break;
		}
		}

	}
}
