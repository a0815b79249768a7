/*
 * Runs the account sign-up screen in three chained server calls, then signs the new user in.
 * Requesting a code first posts an account check (what 1); status "-3" posts the code request
 * (what 2), and status "0" stores the returned session id and starts the VerifyCodeTimer
 * countdown. Registering posts a code check (what 6); status "0" posts the registration (what 3),
 * and status "0" there calls loginUser (what 5), whose success saves the user and opens
 * MainActivity. Each reply comes back to mainHandler, which shares isGetVFcode, regaccount, regsid
 * and the progress dialog with the click handlers.
 */
package com.tortarix.ipcam.android.mains;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.bean.CountryCodeBean;
import com.tortarix.ipcam.android.bean.GsonResultBean;
import com.tortarix.ipcam.android.bean.UserInfo;
import com.tortarix.ipcam.android.cmd.IoCtrl;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import app.crypto.config.AesUtils;
import app.crypto.config.HttpPostTask;
import app.crypto.config.ServerUrls;
import app.ui.ConfirmDialog;
import app.ui.CountdownProgressDialog;
import app.util.AppPrefs;
import app.util.CommUtils;
import app.util.DateUtils;
import app.util.VerifyCodeTimer;

/**
 * Every clickable view is routed to the single onClick, which switches on the view id. The
 * VerifyCodeTimer.TickListener callbacks hand their work to runOnUiThread, so the timer may call
 * them from any thread.
 */
public class RegisterActivity extends AppCompatActivity implements
        View.OnClickListener, VerifyCodeTimer.TickListener {

    private EditText accountInput, passwordInput, verifyCodeInput;
    private Button getCodeButton, registerButton;
    private ImageView passwordVisibilityToggle, agreeCheckBox;
    /**
     * Set to true when an account check is sent. It is cleared by failure replies, the end of the
     * countdown and resetCountdown. onClick skips requestVerifyCode while it is true, so repeated
     * taps cannot start parallel code requests.
     */
    private boolean isGetVFcode = false;
    private RelativeLayout rootLayout;
    private ImageButton backButton;
    /**
     * Resolved in onCreate from the saved country, or else from AppPrefs.getCountryCode, and
     * replaced by the CountryCodeActivity result. It supplies the dialing prefix for
     * pattern-matched accounts and decides which host set ServerUrls uses.
     */
    private CountryCodeBean countrycode = null;

    private TextView countryNameText, agreementText;
    private LinearLayout countryLayout;
    /**
     * Seconds shown on the code button. Because it is static, the value is shared by every
     * instance of this activity and survives recreation.
     */
    private static int recCountTime = 60;
    /**
     * The shared timer from VerifyCodeTimer.getInstance(). It is started by a successful code
     * reply, stopped in onPause, resumed in onResume, and reset on create, destroy, exit and after
     * login.
     */
    private VerifyCodeTimer networkHelper;
    /**
     * Account text captured when a code is requested. verifyRegisterInput rejects registration if
     * the field no longer equals it. While it is null, that check is skipped.
     */
    private String regaccount = null;
    /**
     * Session id returned with a sent verification code. It travels as the "sid" header on the
     * code check and the registration. verifyRegisterInput refuses to go on while it is null or
     * empty.
     */
    private String regsid = null;
    private TextView userAgreementLink;
    /**
     * The one progress dialog for a running request chain. Handler branches dismiss it and set it
     * to null when the chain ends. The local ConfirmDialog variables named dialog inside those
     * branches shadow this field.
     */
    private CountdownProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this runs before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // The timer is a single shared instance. Resetting it here ties it to this activity before
        // onResume checks whether a countdown is still in progress.
        networkHelper = VerifyCodeTimer.getInstance();
        networkHelper.reset(RegisterActivity.this);
        setContentView(R.layout.activity_register3);
        isGetVFcode = false;

        initViews();
        // A saved country takes precedence. Otherwise the lookup below uses
        // AppPrefs.getCountryCode. Either way the bean is rebuilt from the table, so its name
        // follows the current language.
        countrycode = AppPrefs.getSavedCountry(this);
        // Only the language code "ch" selects the Chinese names stored in the third dash-separated
        // field. Every other language uses englishCountryNames, a parallel array indexed like
        // countryEntries.
        boolean isChinese = DateUtils.getLanguageCode(this).equals("ch");

        if (countrycode != null) {
            for (int i = 0; i < AppPrefs.countryEntries.length; i++) {
                // Matching uses contains, so the first entry whose text includes the server code
                // wins. For example, a saved server code "CN" picks the first entry containing
                // "CN".
                if (AppPrefs.countryEntries[i].contains(countrycode.getServercode())) {
                    // Each entry splits on "-" into at least three fields. The first two go into
                    // the bean and the third is the Chinese display name.
                    String[] s = AppPrefs.countryEntries[i].split("-");
                    countrycode = new CountryCodeBean(s[0], s[1],
                            isChinese ? s[2] : AppPrefs.englishCountryNames[i]);
                    countryNameText.setText(countrycode.getCountryname());
                    break;
                }
            }
        } else {
            // If no saved country exists, the same table lookup is done with the device-level code
            // from AppPrefs instead.
            String code = AppPrefs.getCountryCode(this);
            for (int i = 0; i < AppPrefs.countryEntries.length; i++) {
                if (AppPrefs.countryEntries[i].contains(code)) {
                    String[] s = AppPrefs.countryEntries[i].split("-");
                    countrycode = new CountryCodeBean(s[0], s[1],
                            isChinese ? s[2] : AppPrefs.englishCountryNames[i]);
                    countryNameText.setText(countrycode.getCountryname());
                    break;
                }
            }
        }



        // "CN" switches ServerUrls to useProductionHosts, and any other server code to
        // useTestHosts. onActivityResult applies the same rule when the user picks a country.
        if (countrycode.getServercode().equals("CN")) {
            ServerUrls.useProductionHosts();
        } else {
            ServerUrls.useTestHosts();
        }
    }

    /**
     * Binds the views and registers this activity as their click listener. The agreement check
     * image and the password eye keep their on/off state as a numeric view tag, which onClick and
     * verifyRegisterInput parse with Integer.parseInt. The layout must therefore give both a tag
     * of 0 or 1.
     */
    private void initViews() {
        passwordVisibilityToggle = findViewById(R.id.togpassvisible);
        accountInput = findViewById(R.id.login_edit_account);
        passwordInput = findViewById(R.id.login_edit_pwd);
        // The password starts masked. The togpassvisible click swaps between this and
        // HideReturnsTransformationMethod.
        passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        verifyCodeInput = findViewById(R.id.register_vfcode_input);
        getCodeButton = findViewById(R.id.register_btn_getvfcode);
        registerButton = findViewById(R.id.btn_register);
        agreeCheckBox = findViewById(R.id.ivreadcheck634);
        agreementText = findViewById(R.id.protocol_tv634);
        backButton = findViewById(R.id.networkset_back_btn);

        backButton.setOnClickListener(this);
        getCodeButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);

        userAgreementLink = findViewById(R.id.register_tv_user_protocol);
        // The agreement title is wrapped in 《 》 brackets. Tapping it opens UserAgreementActivity.
        userAgreementLink.setText("《" + getString(R.string.user_protocol) + "》");
        userAgreementLink.setOnClickListener(this);
        rootLayout = findViewById(R.id.register_rootview);
        rootLayout.setOnClickListener(this);

        agreeCheckBox.setOnClickListener(this);
        agreementText.setOnClickListener(this);

        passwordVisibilityToggle.setOnClickListener(this);

        countryLayout = findViewById(R.id.register_Layout_Countrycode);
        countryLayout.setOnClickListener(this);
        countryNameText = findViewById(R.id.register_countrycode_view);

        // For languages other than "ch", the agreement link is moved below the agreement text and
        // right of the check image. The Chinese layout keeps the position given in the XML.
        if (!DateUtils.getLanguageCode(this).equals("ch")) {
            RelativeLayout.LayoutParams layoutParams =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.protocol_tv634);
            layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.ivreadcheck634);
            userAgreementLink.setLayoutParams(layoutParams);
        }
    }

    /**
     * Bound to the main looper, so replies that HttpPostTask sends to it run on the UI thread and
     * may touch views. msg.what is the code passed to HttpPostTask: 1 account check, 2 code
     * request, 3 registration, 5 login, 6 code check. Code 4 drives a countdown. msg.obj holds the
     * raw reply text, and null is treated as no reply.
     */
    @SuppressLint("HandlerLeak")
    Handler mainHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Here "-3" is the go-ahead status. The account is re-read, and if
                // CommUtils.matchesContextPattern accepts it, countrycode.getCountrycode() is put
                // in front. For example, a code "x" and account "y" are sent as "xy".
                case 1: {  //注册第１步：检查账号存在与否
                    Log.i("aaaa","reg2222  isGetVFcode:"+isGetVFcode);
                    String userVFCodeError = null;
                    if (msg.obj != null) {
                        try {
                            Gson gson = new Gson();
                            Type type = new TypeToken<GsonResultBean<String>>() {
                            }.getType();
                            GsonResultBean<String> result = gson.fromJson(msg.obj.toString(), type);
                            if (result == null) {
                                // An empty reply is handled as one that is not valid JSON.
                                throw new JsonSyntaxException("empty reply");
                            }
                            userVFCodeError = result.getStatus();
                            if("-3".equals(userVFCodeError)){
                                String username = accountInput.getText().toString().trim();

                                if (CommUtils.matchesContextPattern(RegisterActivity.this,username)) {
                                    username = countrycode.getCountrycode() + username;
                                }
                                Map<String, String> paramsa = new HashMap<>();
                                paramsa.put("email_phone", username);
                                paramsa.put("type", "0");
                                // The pattern is tested again on the prefixed name. countryCode is
                                // only added when that prefixed name still matches.
                                if (countrycode != null && CommUtils.matchesContextPattern(RegisterActivity.this,username)) {
                                    paramsa.put("countryCode", countrycode.getServercode());
                                }
                                paramsa.put("lang", DateUtils.getLanguageCode(RegisterActivity.this));
                                Map<String, String> urls = new HashMap<>();
                                urls.put("url", ServerUrls.getVfCodeUrl);
                                // The reply to this code request arrives as what 2. The progress
                                // dialog stays open until that branch dismisses it.
                                new HttpPostTask(mainHandler,
                                        2)
                                        .execute(urls, paramsa);
                            }
                            else{
                                // Any status other than "-3" ends the chain. The progress dialog
                                // closes and isGetVFcode is cleared so the button works again.
                                // Statuses with no branch below, such as "0", end silently.
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                    dialog = null;
                                }
                                isGetVFcode = false;
                                Log.i("aaaa","reg2222--111  isGetVFcode:"+isGetVFcode+"userVFCodeError"+userVFCodeError+"--");
                                if ("-1".equals(userVFCodeError)) {
                                    IoCtrl.connect(RegisterActivity.this, getString(R.string.g_server_sys_error));
                                } else if ("-2".equals(userVFCodeError)) {
                                    // A new local shadows the progress-dialog field. dismiss here
                                    // acts on the ConfirmDialog singleton, not on the
                                    // CountdownProgressDialog.
                                    final ConfirmDialog dialog = ConfirmDialog.getInstance();
                                    dialog.show(RegisterActivity.this, getText(R.string.sign_info).toString(),
                                            getText(R.string.contact_not_reg).toString(),
                                            getText(R.string.dialog_cancel).toString(),
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) { dialog.dismiss(); }
                                            });
                                }else if ("-4".equals(userVFCodeError)) {
                                    final ConfirmDialog dialog = ConfirmDialog.getInstance();
                                    dialog.show(RegisterActivity.this,
                                            getText(R.string.sign_info).toString(),
                                            getText(R.string.sel_coun_tip).toString(),
                                            getText(R.string.dialog_cancel).toString(),
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    dialog.dismiss();
                                                }
                                            });
                                }else if ("-5".equals(userVFCodeError)) {
                                    IoCtrl.connect(RegisterActivity.this,   getString(R.string.g_fast_pass_fail));
                                }
                            }
                        } catch (JsonSyntaxException e) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                                dialog = null;
                            }
                            isGetVFcode = false;
                            IoCtrl.connect(RegisterActivity.this, getString(R.string.cmd_time_out));
                        }
                    } else {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                            dialog = null;
                        }
                        isGetVFcode = false;
                        IoCtrl.connect(RegisterActivity.this, getString(R.string.cmd_time_out));
                    }
                    break;
                }

                // The progress dialog is closed first on every path, since this reply ends the
                // code-request chain.
                case 2: {  //获取验证码结果
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    GsonResultBean<String> result = null;
                    if (msg.obj != null) {
                        Log.i("aaaa", "getvfcode response received");
                        Gson gson = new Gson();
                        Type type = new TypeToken<GsonResultBean<String>>() {
                        }.getType();
                        try {
                            result = gson.fromJson(msg.obj.toString(), type);
                        } catch (JsonSyntaxException e) {
                            result = null;
                        }
                        if (result == null) {
                            isGetVFcode = false;
                            IoCtrl.connect(RegisterActivity.this, getString(R.string.cmd_unknown));
                            break;
                        }

                        String userVFCodeError = result.getStatus();
                        // On success the countdown starts and isGetVFcode is left true. The button
                        // stays locked until the timer's onFinish calls resetCountdown.
                        if ("0".equals(userVFCodeError)) {
                            //  验证码发送成功，开始倒计时
                            networkHelper.start(RegisterActivity.this, RegisterActivity.this);
                            // The reply data is the session id. It is kept in the field for later
                            // headers, in AppPrefs.sid, and under the "regsid" preference key.
                            regsid = (String) result.getData();
                            AppPrefs.sid = (String) result.getData();
                            AppPrefs.putString(RegisterActivity.this, "regsid", regsid);
                            IoCtrl.connect(RegisterActivity.this, RegisterActivity.this.getString(R.string.get_vfcode_success));

                        } else {
                            // Every failure status clears the flag. Only "-2", "-3", "-4" and "-6"
                            // show a message; other statuses close the dialog with no message.
                            isGetVFcode = false;
                            if ("-2".equals(userVFCodeError)) {
                                IoCtrl.connect(RegisterActivity.this, getString(R.string.confirm_account));
                            } else if ("-3".equals(userVFCodeError)) {
                                IoCtrl.connect(RegisterActivity.this, getString(R.string.error_session));
                            } else if ("-4".equals(userVFCodeError)) {
                                final ConfirmDialog dialog = ConfirmDialog.getInstance();
                                dialog.show(RegisterActivity.this, getText(R.string.sign_info).toString(),
                                        RegisterActivity.this.getString(R.string.account_exist),
                                        getText(R.string.dialog_cancel).toString(),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                            }
                                        });
                            }else if ("-6".equals(userVFCodeError)) { //发送验证码次数超限制
                                final ConfirmDialog dialog = ConfirmDialog.getInstance();
                                dialog.show(RegisterActivity.this, getString(R.string.sign_info),
                                        getString(R.string.error_code_send_count),
                                        getString(R.string.dialog_cancel),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                            }
                                        });
                            }
                        }
                    } else {
                        isGetVFcode = false;
                        IoCtrl.connect(RegisterActivity.this, getString(R.string.cmd_unknown));
                    }
                    break;
                }

                // A self-rescheduling countdown. Each message decrements, shows "Ns" and reposts
                // itself 1000 ms later while time remains. For example, 60 shows "59s" and
                // reposts; 1 shows "0s", then re-enables the button, restores its label and sets
                // the count back to 60.
                case 4: {  //倒计时
                    recCountTime--;
                    getCodeButton.setText(recCountTime + "s");
                    if (recCountTime > 0) {
                        Message ms = mainHandler.obtainMessage(4);
                        mainHandler.sendMessageDelayed(ms, 1000);
                        getCodeButton.setEnabled(false);
                    } else {
                        isGetVFcode = false;
                        getCodeButton.setEnabled(true);
                        getCodeButton.setText(getString(R.string.verify_btn_text));
                        recCountTime = 60;
                    }
                    break;
                }

                // Registration result. On status "0" the progress dialog is deliberately left
                // open, because loginUser continues the chain and the what 5 branch closes it.
                case 3: {   //注册结果
                    if (msg.obj != null) {
                        Log.e("aaaa", "USER_REG_CODE :" + msg.obj.toString());
                        Gson gson = new Gson();
                        Type type = new TypeToken<GsonResultBean<String>>() {
                        }.getType();
                        GsonResultBean<String> result;
                        try {
                            result = gson.fromJson(msg.obj.toString(), type);
                        } catch (JsonSyntaxException e) {
                            result = null;
                        }
                        // Parse failures and null results close the progress dialog and show
                        // cmd_unknown. break skips the status handling below.
                        if (result == null) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                                dialog = null;
                            }
                            IoCtrl.connect(RegisterActivity.this, getString(R.string.cmd_unknown));
                            break;
                        }

                        String userRegError = result.getStatus();
                        if ("0".equals(userRegError)) {
                            loginUser(); // 注册成功，后台自动登录

                        } else {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                                dialog = null;
                            }

                            // Each known failure status maps to its own message. Statuses with no
                            // branch only close the dialog.
                            if ("-2".equals(userRegError)) {    //验证码超限
                                IoCtrl.connect(RegisterActivity.this, getString(R.string.exceed_check_whether_code));
                            } else if ("-3".equals(userRegError)) { //验证码错误
                                IoCtrl.connect(RegisterActivity.this, getString(R.string.verify_code_error));
                            } else if ("-4".equals(userRegError)) {
                                IoCtrl.connect(RegisterActivity.this, getString(R.string.register_fail));
                            } else if("-5".equals(userRegError)) {
                                IoCtrl.connect(RegisterActivity.this, getString(R.string.appkey_error));
                            }
                            else if("-6".equals(userRegError)) {
                                IoCtrl.connect(RegisterActivity.this, getString(R.string.g_upload_aidl_error));
                            }else if("-7".equals(userRegError)){
                                IoCtrl.connect(RegisterActivity.this, getString(R.string.error_resp));
                            }
                        }
                    } else {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                            dialog = null;
                        }
                        IoCtrl.connect(RegisterActivity.this, getString(R.string.cmd_unknown));
                    }
                    break;
                }
                // Login result. The progress dialog is closed first on every path, since this
                // reply always ends the chain.
                case 5: {  //登录结果
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    GsonResultBean<UserInfo> loginuser;
                    if (msg.obj != null) {
                        Log.i("aaaa","login resp received");
                        Gson gson = new Gson();
                        Type type = new TypeToken<GsonResultBean<UserInfo>>() {
                        }.getType();
                        try {
                            loginuser = gson.fromJson(msg.obj.toString(), type);
                        } catch (JsonSyntaxException e) {
                            loginuser = null;
                        }
                        if (loginuser == null) {
                            IoCtrl.connect(RegisterActivity.this, getString(R.string.cmd_time_out));
                            break;
                        }
                        String loginstatus = loginuser.getStatus();
                        if ("0".equals(loginstatus)) {
                            UserInfo aa = loginuser.getData();
                            // The user id from the reply is kept as a string in
                            // AppPrefs.lastRequestTag. It is also written under "user_id" below.
                            AppPrefs.lastRequestTag = String.valueOf(aa.getId());
                            AppPrefs.userPhone = aa.getPhone();
                            AppPrefs.userEmail = aa.getEmail();
                            AppPrefs.userPwd = aa.getPwd();
                            AppPrefs.userIp = aa.getIp();
                            // The server sends the user name URL-encoded. The decoded form becomes
                            // the nickname passed to MainActivity.
                            AppPrefs.userName = CommUtils.urlDecode(aa.getUsername());
                            String tk = aa.getToken();

                            Map<String, String> map = new HashMap<>();
                            // The password is stored only when rememberPassword is set. Otherwise
                            // the stored "user_pwd" value is overwritten with an empty string.
                            if (AppPrefs.rememberPassword) {
                                map.put("user_pwd", AppPrefs.userPwd);
                            } else {
                                AppPrefs.putString(RegisterActivity.this, "user_pwd", "");
                            }
                            map.put("user_phone", AppPrefs.userPhone);
                            map.put("user_email", AppPrefs.userEmail);
                            map.put("user_id", AppPrefs.lastRequestTag);
                            map.put("token", tk);
                            // "user_name" stores the text typed in the account field, not the
                            // server's user name.
                            map.put("user_name", accountInput.getText().toString().trim());

                            CommUtils.putPrefs(RegisterActivity.this, map);

                            // When the account has a phone number, the chosen server code is saved
                            // under that phone number as the key. This links the phone to its
                            // country for later use.
                            if(AppPrefs.userPhone.length()>0) {
                                Log.i("aaaaa","save country code:"+countrycode.getServercode()+"--phone:"+AppPrefs.userPhone);
                                CommUtils.putPrefString(RegisterActivity.this,AppPrefs.userPhone, countrycode.getServercode());
                            }
                            AppPrefs.saveCountry(RegisterActivity.this,countrycode);
                            // The "isOversea" preference is 0 for server code "CN" and 1 for every
                            // other country, matching the host choice made in onCreate.
                            if ("CN".equals(countrycode.getServercode())) {  //保存国籍信息
                                CommUtils.putPrefInt(RegisterActivity.this, "isOversea", 0);
                            } else {
                                CommUtils.putPrefInt(RegisterActivity.this, "isOversea", 1);
                            }
                            // Closes an open LoginActivity so that back from the main screen does
                            // not return to it.
                            if (LoginActivity.instance != null) LoginActivity.instance.finish();
                            navigateToMain(AppPrefs.userName);

                            // finish() inside navigateToMain only schedules closing, so these
                            // timer calls still run right after.
                            networkHelper.stop();
                            networkHelper.reset(RegisterActivity.this);

                        } else {
                            if ("-2".equals(loginstatus)) {
                                IoCtrl.connect(RegisterActivity.this, getString(R.string.two_login));
                            } else {
                                IoCtrl.connect(RegisterActivity.this, getString(R.string.g_login_fail));

                            }
                        }
                    } else {
                        IoCtrl.connect(RegisterActivity.this, getString(R.string.cmd_time_out));
                    }
                    break;
                }
                // Code check result. Only status "0" starts the registration; here the dialog is
                // dismissed on a null check alone, without isShowing.
                case 6: {  //校验验证码，通过后提交注册
                    if (msg.obj != null) {
                        Gson gson = new Gson();
                        Type type = new TypeToken<GsonResultBean<String>>() {
                        }.getType();
                        GsonResultBean<String> result;
                        try {
                            result = gson.fromJson(msg.obj.toString(), type);
                        } catch (JsonSyntaxException e) {
                            result = null;
                        }
                        if (result == null) {
                            if (dialog != null) {
                                dialog.dismiss();
                                dialog = null;
                            }
                            IoCtrl.connect(RegisterActivity.this, getString(R.string.cmd_time_out));
                            break;
                        }
                        String checkError = result.getStatus();
                        Log.i("aaaa", "reg resp:" + msg.obj.toString() + "--checkError:" + checkError);
                        if ("0".equals(checkError)) {
                            // Account, password and code are read from the fields when this reply
                            // arrives. The values at that moment are the ones registered.
                            String userPhoneoremail = accountInput.getText().toString().trim();
                            String userPassword = passwordInput.getText().toString().trim();
                            String userVerifycode = verifyCodeInput.getText().toString().trim();
                            Map<String, String> params = new HashMap<>();
                            params.put("appkey", getPackageName());
                            params.put("secret", "YOUR_APP_SECRET");
                            params.put("name", userPhoneoremail);
                            // The password is sent only in the form produced by
                            // AesUtils.encryptSecondary, the same form loginUser sends.
                            params.put("pwd", AesUtils.encryptSecondary(userPassword));
                            params.put("vfcode", userVerifycode);
                            Map<String, String> urls = new HashMap<>();
                            urls.put("url", ServerUrls.registerUrl);
                            Map<String, String> head = new HashMap<>();
                            // The session id from the code reply must travel with the
                            // registration. The what 3 branch handles the answer.
                            head.put("sid", regsid);
                            new HttpPostTask(mainHandler, 3).execute(urls, params, head);
                        } else {
                            if (dialog != null) {
                                dialog.dismiss();
                                dialog = null;
                            }
                            // "-2" and "-3" share the over-limit message and "-4" means a wrong
                            // code. Other statuses only close the progress dialog.
                            if ("-2".equals(checkError) || "-3".equals(checkError)) {
                                IoCtrl.connect(RegisterActivity.this, getString(R.string.exceed_check_whether_code));
                            } else if ("-4".equals(checkError)) {
                                IoCtrl.connect(RegisterActivity.this, getString(R.string.verify_code_wrong));
                            }
                        }
                    } else {
                        if (dialog != null) {
                            dialog.dismiss();
                            dialog = null;
                        }
                        IoCtrl.connect(RegisterActivity.this, getString(R.string.cmd_time_out));
                    }
                    break;
                }
            }
            super.handleMessage(msg);
        }
    };


    /**
     * Runs the checks in a fixed order: account, country, password, session id, code, agreement,
     * account format, password format, unchanged account. The first failure shows its message and
     * returns false. Only when all pass does it post the code check (what 6) and show progress.
     * The caller ignores the result.
     */
    private boolean verifyRegisterInput(String userPhoneoremail, String userPassword) {
        if (TextUtils.isEmpty(userPhoneoremail)) {
            IoCtrl.connect(RegisterActivity.this, getString(R.string.wifi_lan_password_empty));
            return false;
        } else if (countrycode == null && CommUtils.matchesContextPattern(RegisterActivity.this,userPhoneoremail)) {
            IoCtrl.connect(RegisterActivity.this, getString(R.string.sel_contnet));
            return false;
        } else if (TextUtils.isEmpty(userPassword)) {
            final ConfirmDialog dialog = ConfirmDialog.getInstance();
            dialog.show(RegisterActivity.this, getText(R.string.sign_info).toString(),
                    getString(R.string.input_password_empty),
                    getString(R.string.dialog_cancel),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
            return false;
        } else if (regsid == null||regsid.length() == 0) {
            final ConfirmDialog dialog = ConfirmDialog.getInstance();
            dialog.show(RegisterActivity.this, getText(R.string.sign_info).toString(),
                    getText(R.string.verify_code_empty).toString(),
                    getText(R.string.dialog_cancel).toString(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
            return false;
        } else if (TextUtils.isEmpty(verifyCodeInput.getText().toString())) {
            final ConfirmDialog dialog = ConfirmDialog.getInstance();
            dialog.show(RegisterActivity.this, getText(R.string.sign_info).toString(),
                    getText(R.string.input_verifycode_empty).toString(),
                    getText(R.string.dialog_cancel).toString(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
            return false;
        } else if (Integer.parseInt(agreeCheckBox.getTag().toString()) == 0) {
            final ConfirmDialog dialog = ConfirmDialog.getInstance();
            dialog.show(RegisterActivity.this, getText(R.string.sign_info).toString(),
                    getText(R.string.read_protocol).toString(),
                    getText(R.string.dialog_cancel).toString(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
            return false;
        }
        else if (!CommUtils.matchesContextPattern(RegisterActivity.this,userPhoneoremail)&&!CommUtils.matchesPatternSafe(userPhoneoremail)) {
            final ConfirmDialog dialog = ConfirmDialog.getInstance();
            dialog.show(RegisterActivity.this, getText(R.string.sign_info).toString(),
                    getString(R.string.account_exist),
                    getString(R.string.dialog_cancel),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
            return false;
        } else if (TextUtils.isEmpty(userPassword) || !CommUtils.isValidFormat(userPassword)) {
            final ConfirmDialog dialog = ConfirmDialog.getInstance();
            dialog.show(RegisterActivity.this, getText(R.string.sign_info).toString(),
                    getString(R.string.password_info),
                    getString(R.string.dialog_cancel),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
            return false;
        } else if (regaccount != null&& !userPhoneoremail.equals(regaccount)) {
            IoCtrl.connect(RegisterActivity.this, getString(R.string.confirm_account_different));
            return false;
        } else {
            String userVerifycode = verifyCodeInput.getText().toString();
            InputMethodManager imm_log = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (getCurrentFocus() != null) {
                imm_log.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
            // Only the app key, secret and code are sent to checkVfCodeUrl. The account and
            // password are sent later, by the what 6 branch.
            Map<String, String> params = new HashMap<>();
            params.put("appkey", getPackageName());
            params.put("secret", "YOUR_APP_SECRET");

            params.put("vfcode", userVerifycode);           //验证码
            Map<String, String> urls = new HashMap<>();
            urls.put("url", ServerUrls.checkVfCodeUrl);

            Map<String, String> head = new HashMap<>();
            head.put("sid",regsid);
            new HttpPostTask(mainHandler, 6).execute(urls,params,head);
            // Stored in the field so handler branches 6, 3 and 5 can close it when the chain ends.
            dialog = new CountdownProgressDialog(RegisterActivity.this,
                    getString(R.string.g_loading_txt),
                    true);
            dialog.show();
            return true;
        }
    }

    /**
     * 发起验证码请求
     */
    private void requestVerifyCode() {
        //判断邮箱、手机是否已经注册过
        String userPssword = passwordInput.getText().toString().trim();
        String userPhoneoremail = accountInput.getText().toString().trim();

        // Checks run in order: empty account, empty password, account format, then password
        // format. Each shows a message and returns without sending anything.
        if (TextUtils.isEmpty(userPhoneoremail)) {
            IoCtrl.connect(RegisterActivity.this, getString(R.string.account_exist));
            return;
        } else if (TextUtils.isEmpty(userPssword)) {
            final ConfirmDialog dialog = ConfirmDialog.getInstance();
            dialog.show(RegisterActivity.this, getText(R.string.sign_info).toString(),
                    getString(R.string.input_password_empty),
                    getString(R.string.dialog_cancel),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
            return;
        }
        else if (!CommUtils.matchesContextPattern(RegisterActivity.this,userPhoneoremail)&&!CommUtils.matchesPatternSafe(userPhoneoremail)) {
            final ConfirmDialog dialog = ConfirmDialog.getInstance();
            dialog.show(RegisterActivity.this, getText(R.string.sign_info).toString(),
                    getString(R.string.account_exist),
                    getString(R.string.dialog_cancel),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
            return;
        }
        else if (CommUtils.isValidFormat(userPssword)) {

            // Pattern-matched accounts need a country, because the what 1 branch prefixes them
            // with countrycode.
            if (countrycode == null&&CommUtils.matchesContextPattern(RegisterActivity.this,userPhoneoremail)) {
                IoCtrl.connect(RegisterActivity.this, getString(R.string.sel_contnet));
                return;
            }
            // Recorded before sending, so verifyRegisterInput can refuse a later registration for
            // a different account.
            regaccount = userPhoneoremail;  //记录是谁开始获取验证码了
            isGetVFcode = true;

            InputMethodManager imm_log = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (getCurrentFocus() != null) {
                imm_log.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
            Log.i("aaaa","reg1111  isGetVFcode:"+isGetVFcode);
            Map<String, String> params = new HashMap<>();
            params.put("email_phone",userPhoneoremail);
            Map<String, String> urls = new HashMap<>();
            urls.put("url", ServerUrls.checkAccountUrl);
            // Starts the chain with the account check. Its reply is handled by what 1.
            new HttpPostTask(mainHandler, 1).execute(urls, params);
            dialog = new CountdownProgressDialog(RegisterActivity.this,
                    getString(R.string.g_loading_txt),
                    true);
            dialog.show();
        } else {
            final ConfirmDialog dialog = ConfirmDialog.getInstance();
            dialog.show(RegisterActivity.this, getText(R.string.sign_info).toString(),
                    getString(R.string.password_info),
                    getString(R.string.dialog_cancel),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
        }
    }

    /**
     * Registration is complete, so the stored "regsid" is cleared. The decoded user name goes to
     * MainActivity as "nickname", and this screen finishes with a fade.
     */
    private void navigateToMain(String user) {
        AppPrefs.putString(RegisterActivity.this, "regsid", "");
        Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
        intent.putExtra("nickname", user);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        RegisterActivity.this.finish();
    }

    //重置验证码
    private void resetCountdown() {
        getCodeButton.setEnabled(true);
        isGetVFcode = false;
        recCountTime = 0;
        getCodeButton.setText(getString(R.string.verify_btn_text));
    }

    //倒记时判断时间
    private void startCountdown(int remaining) {
        getCodeButton.setText(remaining + "s");
        recCountTime = remaining;
        getCodeButton.setEnabled(false);
    }

    //去登录
    private void loginUser() {
        String userPhoneoremail = accountInput.getText().toString().trim();
        String userPassword = passwordInput.getText().toString().trim();

        if (userPhoneoremail.trim().equals("")) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
            final ConfirmDialog dialog = ConfirmDialog.getInstance();
            dialog.show(RegisterActivity.this, getText(R.string.sign_info).toString(),
                    getString(R.string.account_exist),
                    getString(R.string.dialog_cancel),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

            return;
        } else if (userPassword.trim().equals("")) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
            final ConfirmDialog dialog = ConfirmDialog.getInstance();
            dialog.show(RegisterActivity.this, getText(R.string.sign_info).toString(),
                    getString(R.string.password_info),
                    getString(R.string.dialog_cancel),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
            return;
        }

        // No login request is sent once the activity is destroyed. Otherwise "loignUse" is set to
        // "ic" and the reply goes to what 5.
        if (!this.isDestroyed()) {
            AppPrefs.putString(this, "loignUse", "ic"); //标识去登录普通用户
            Map<String, String> params = new HashMap<>();
            params.put("appkey", getPackageName());
            params.put("secret", "YOUR_APP_SECRET");
            params.put("name", userPhoneoremail);
            params.put("pwd", AesUtils.encryptSecondary(userPassword));
            Map<String, String> urls = new HashMap<>();
            urls.put("url", ServerUrls.loginUrl);
            new HttpPostTask(mainHandler, 5).execute(urls, params);
        }
    }

    /**
     * The boolean from verifyRegisterInput is not used. Every outcome is shown to the user inside
     * that method.
     */
    private void submitRegister() {
        verifyRegisterInput(accountInput.getText().toString().trim(),
                                                                passwordInput.getText().toString().trim());
    }

    /**
     * Saves the current session id under "regsid" and zeroes the count. onBackPressed only
     * schedules closing, so the timer is still stopped and reset afterwards.
     */
    public void exitRegister(){
        recCountTime = 0;
        AppPrefs.putString(this, "regsid", regsid);
        onBackPressed();
        networkHelper.stop();
        networkHelper.reset(RegisterActivity.this);
    }

    /**
     * The timer reports each remaining-seconds value, and the UI update is moved to the main
     * thread.
     */
    @Override
    public void onTick(int countDownTime) {
        runOnUiThread(() -> startCountdown(countDownTime));
    }

    @Override
    public void onFinish() {
        runOnUiThread(() -> resetCountdown());
    }

    /**
     * Request code 100 is the one used when the country row is clicked. With RESULT_OK, the
     * "country" extra replaces countrycode and updates the label.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) { //获取结果OK
               countrycode = data.getParcelableExtra("country"); //获取对应的key
                countryNameText.setText(countrycode.getCountryname());
                Log.i("aaaa","name:"+countrycode.getCountryname()+"--code:"+countrycode.getServercode());
                String savedCountryEntry = AppPrefs.getCountryCode(RegisterActivity.this);


                // A country different from the device-level code from AppPrefs only triggers a
                // notice. The selection is still applied and picks the host set below.
                if (!countrycode.getServercode().equals(savedCountryEntry)) {
                    final ConfirmDialog dialog = ConfirmDialog.getInstance();
                    dialog.show(RegisterActivity.this, getText(R.string.sign_info).toString(),
                            getString(R.string.sel_language_tip),
                            getText(R.string.dialog_cancel).toString(),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                }

                if (countrycode.getServercode().equals("CN")) {
                    ServerUrls.useProductionHosts();
                } else {
                    ServerUrls.useTestHosts();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.networkset_back_btn:
            {
                exitRegister();
            }
            break;
            case R.id.register_rootview:
            {
                // Tapping the background hides the soft keyboard, but only when an input method is
                // active and a focused view has a window token.
                InputMethodManager imm_log = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm_log.isActive()&&getCurrentFocus()!=null) {
                    if (getCurrentFocus().getWindowToken() != null)
                        imm_log.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
            }
            break;
            case R.id.register_btn_getvfcode://获取验证码

                // Without a network connection nothing is sent. While isGetVFcode is true, taps
                // are ignored.
                if (CommUtils.isNetworkConnected(this)) {
                    if (!isGetVFcode) {
                        Log.i("aaaa","reg0000  isGetVFcode:"+isGetVFcode);
                        requestVerifyCode();
                    }

                } else {
                    IoCtrl.connect(RegisterActivity.this, getString(R.string.cmd_unknown));
                }
                break;

            // The check image and its text toggle the same state. Tag 0 becomes 1 with the "yes"
            // icon, and 1 becomes 0 with the "no" icon.
            case R.id.protocol_tv634:
            case R.id.ivreadcheck634:
                int tag = Integer.parseInt(agreeCheckBox.getTag().toString());
                Log.i("check","tag"+tag);
                if (tag == 0) {
                    agreeCheckBox.setTag(1);
                    agreeCheckBox.setImageResource(R.drawable.protocol_icon_yes);
                } else {
                    agreeCheckBox.setTag(0);
                    agreeCheckBox.setImageResource(R.drawable.protocol_icon_no);
                }
                break;

            case R.id.btn_register:
                if (CommUtils.isNetworkConnected(this)) {
                    submitRegister();
                } else {
                    IoCtrl.connect(RegisterActivity.this, getString(R.string.cmd_unknown));
                }
                break;
            // The eye only toggles when a password has been typed. Tag 0 means masked; tapping
            // reveals the text, and tapping again masks it.
            case R.id.togpassvisible:
                if(passwordInput.getText().toString().trim().length()==0){
                    IoCtrl.connect(RegisterActivity.this, getString(R.string.input_password_empty));
                }else {
                    int tog = Integer.parseInt(passwordVisibilityToggle.getTag().toString());
                    if (tog == 0) {
                        passwordVisibilityToggle.setTag(1);
                        passwordVisibilityToggle.setImageResource(R.drawable.register_btn_eyes_on);
                        passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    } else {
                        passwordVisibilityToggle.setTag(0);
                        passwordVisibilityToggle.setImageResource(R.drawable.register_btn_eyes_off);
                        passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                }
                break;
            case R.id.register_Layout_Countrycode: {
                // Request code 100 must match the check in onActivityResult.
                startActivityForResult(new Intent(RegisterActivity.this, CountryCodeActivity.class), 100);
            }
            break;
            case R.id.register_tv_user_protocol:
                startActivity(new Intent(RegisterActivity.this, UserAgreementActivity.class));
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shared timer is reset when this activity is destroyed, after the framework's own
        // teardown.
        networkHelper.reset(RegisterActivity.this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The timer is stopped whenever the screen leaves the foreground. onResume decides whether
        // to start it again.
        networkHelper.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A countdown that is still counting for this activity but not running, for example after
        // onPause stopped it, is resumed with this activity as listener.
        if (networkHelper.isCounting(RegisterActivity.this) && !networkHelper.isRunning()) {
            networkHelper.resume(RegisterActivity.this, RegisterActivity.this);
        }
    }
}
