/*
 * Drives a two-step password reset screen. Step one checks the typed account, requests a
 * verification code and verifies it; step two submits a new password. Each request is an
 * HttpPostTask whose reply comes back to one Handler on the main looper, keyed by a message code:
 * 1 primary account check, 6 alternate-host check, 3 code sent, 4 code verified, 5 password
 * changed, 10000 logout. The fields fetch, validAccount, sessionId and mStepTwo carry state
 * between those replies, so the calls must run in the order checkAccount, sendVfCode,
 * verifyVfCode, changePassword. A VerifyCodeTimer drives the resend-button countdown through
 * onTick and onFinish and follows the activity lifecycle, while the chosen country decides which
 * ServerUrls host set is active.
 */
package com.tortarix.ipcam.android.mains;

import android.content.Context;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.bean.CountryCodeBean;
import com.tortarix.ipcam.android.bean.GsonResultBean;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;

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
 * Acts as the click listener for all of its own views and as the TickListener that lets the timer
 * update the code button.
 */
public class ForgetPWDActivity extends AppCompatActivity implements View.OnClickListener,
        VerifyCodeTimer.TickListener {
    private TextView mTitle;
    private TextView tvSafeTitle;
    private EditText mFirstPwdET;
    private EditText mConfirmPwdET;
    private ImageView mFiarstEye;
    private ImageView mConfirmEye;
    private EditText et_account;
    private EditText et_vf_code;
    private Button btn_get_vf_code;
    private Button btn_next;
    private Button btn_change_pwd;
    private LinearLayout layout_forget_pwd;
    private LinearLayout layout_safe_password;

    private RelativeLayout mRootLayout;
    /**
     * Countdown object from VerifyCodeTimer.getInstance; its start, stop, reset and resume calls
     * are tied to this activity's requests and lifecycle callbacks.
     */
    private VerifyCodeTimer accountManager;
    private LinearLayout layout_country;
    private TextView area_name;
    /**
     * Set from the data of a successful send-code reply and sent as the sid header when the code
     * is verified, so verification depends on an earlier successful send.
     */
    private String sessionId = null;
    /**
     * Seconds left on the resend button; being static it is shared by every instance of this
     * activity, and it is set to 60 on each new request and to 0 when the flow is reset or left.
     */
    private static int time = 60;
    //第几步
    private boolean mStepTwo = false;
    //国家码
    private CountryCodeBean countryCode = null;
    /**
     * True while a code request or its countdown is under way; onClick ignores the get-code button
     * while it is set, and the failure paths of the account-check and send-code replies and the
     * timer's finish clear it again.
     */
    private boolean fetch = false;
    private String vfCode;
    /**
     * The code that last moved the screen to step two; verifyVfCode rejects it if it is typed
     * again.
     */
    private String lastVfCode;
    private String account;
    /**
     * Account a code was last requested for, set in sendVfCode; verification requires the typed
     * account to equal it, and the password change sends it as email_phone.
     */
    private String validAccount;
    /**
     * Only one progress dialog is tracked; each reply path dismisses it and nulls the field before
     * showing its result.
     */
    private CountdownProgressDialog progressDialog;
    /**
     * Bound to the main looper, so every reply is handled on the UI thread and may touch views
     * directly; msg.what names the request being answered and msg.obj's text is parsed by Gson as
     * a GsonResultBean whose status string picks the outcome, while in the request cases a null
     * msg.obj is shown as a connection error.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5:// 修改密码
                    if (msg.obj != null) {
                        Log.i("aaaa", "pwd_object" + msg.obj.toString());
                        Gson gson = new Gson();
                        // Status 0 means the new password was accepted; any other status dismisses
                        // the dialog and is mapped to a message.
                        GsonResultBean mChangePwdResult = gson.fromJson(msg.obj.toString(), new TypeToken<GsonResultBean<String>>() {
                        }.getType());
                        String mChangePWDCodeError = mChangePwdResult.getStatus();
                        Log.i("aaaa", "mChangePWDCodeError = " + mChangePWDCodeError);
                        if ("0".equals(mChangePWDCodeError)) {
                            // On success the activity closes directly, without returning to step
                            // one.
                            IoCtrl.connect(ForgetPWDActivity.this, getString(R.string.toast_change_pwd_success));
                            finish();

                        } else {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            // For -3 the P2P sessions are released first, and a logout is
                            // requested only after the user confirms the dialog.
                            if ("-2".equals(mChangePWDCodeError)) {
                                IoCtrl.connect(ForgetPWDActivity.this, getString(R.string.register_email_not_valid));
                            } else if ("-3".equals(mChangePWDCodeError)) {
                                HostFragment.releaseP2pSessions();
                                ConfirmDialog dialog = ConfirmDialog.getInstance();
                                dialog.show(ForgetPWDActivity.this, ForgetPWDActivity.this.getText(R.string.msg_title).toString(),
                                        ForgetPWDActivity.this.getString(R.string.verfied_error_try_again),
                                        ForgetPWDActivity.this.getString(R.string.msg_confirm),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                                // The logout reply returns to this same handler
                                                // under code 10000.
                                                AppPrefs.requestLogout(ForgetPWDActivity.this, handler, 10000);
                                            }
                                        });
                            } else if ("-4".equals(mChangePWDCodeError)) {
                                IoCtrl.connect(ForgetPWDActivity.this, getString(R.string.msg_email_phone_error));
                            } else if ("-5".equals(mChangePWDCodeError)) {
                                IoCtrl.connect(ForgetPWDActivity.this, getString(R.string.error));
                            }
                            // This chain is a separate if from the one above, but a status string
                            // holds one value, so at most one message from the two chains is
                            // shown.
                            if ("-6".equals(mChangePWDCodeError)) {
                                IoCtrl.connect(ForgetPWDActivity.this, getString(R.string.copy_have_no_you_account));
                            } else if ("-7".equals(mChangePWDCodeError)) {
                                IoCtrl.connect(ForgetPWDActivity.this, getString(R.string.password_invalid));
                            } else if ("-8".equals(mChangePWDCodeError)) {
                                IoCtrl.connect(ForgetPWDActivity.this, getString(R.string.password_same_error));
                            } else if ("-9".equals(mChangePWDCodeError)) {
                                IoCtrl.connect(ForgetPWDActivity.this, getString(R.string.password_length_invalid));
                            }
                        }
                    } else {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        IoCtrl.connect(ForgetPWDActivity.this, getString(R.string.connection_error));
                    }
                    break;
                case 3: // 发送验证码
                    if (msg.obj != null) {
                        // The dialog opened by checkAccount stays up through the account check and
                        // is dismissed only here, when the send-code reply arrives.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        Log.i("aaaa", "USER_VFCODE_CODE:" + msg.obj.toString());
                        Gson gson = new Gson();
                        GsonResultBean mVfCodeResult = gson.fromJson(msg.obj.toString(), new TypeToken<GsonResultBean<String>>() {
                        }.getType());
                        String errorCode = mVfCodeResult.getStatus();
                        // Success stores the returned data as sessionId and starts the countdown;
                        // any failure clears fetch so a new request can be made at once.
                        if ("0".equals(errorCode)) {
                            sessionId = (String) mVfCodeResult.getData();
                            // start gets this activity both as its context and as the TickListener
                            // that receives onTick and onFinish.
                            accountManager.start(ForgetPWDActivity.this, ForgetPWDActivity.this);
                            IoCtrl.connect(ForgetPWDActivity.this, getString(R.string.send_vf_code_success));
                        } else {
                            fetch = false;
                            if ("-2".equals(errorCode)) {
                                IoCtrl.connect(ForgetPWDActivity.this, getString(R.string.register_email_not_valid));
                            } else if ("-3".equals(errorCode)) {
                                IoCtrl.connect(ForgetPWDActivity.this, getString(R.string.send_vf_code_rest_time));
                            } else if ("-4".equals(errorCode)) {
                                IoCtrl.connect(ForgetPWDActivity.this, getString(R.string.register_email_not_valid));
                            }
                        }
                    } else {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        fetch = false;
                        IoCtrl.connect(ForgetPWDActivity.this, getString(R.string.connection_error));
                    }
                    break;
                case 4://验证验证码，更改密码界面
                    if (msg.obj != null) {
                        Log.i("aaaa", "vfCode_object" + msg.obj.toString());
                        Gson gson = new Gson();
                        GsonResultBean mVerifyCodeResult = gson.fromJson(msg.obj.toString(), new TypeToken<GsonResultBean<String>>() {
                        }.getType());
                        String userVFCodeError = mVerifyCodeResult.getStatus();
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        // Status 0 means the code matched, so the screen moves to the password
                        // step; -2 and -3 share one message and other statuses show nothing.
                        if ("0".equals(userVFCodeError)) {
                            toggleStep();
                        } else {
                            if ("-2".equals(userVFCodeError) || "-3".equals(userVFCodeError)) {
                                IoCtrl.connect(ForgetPWDActivity.this, getString(R.string.vf_code_error));
                            } else if ("-4".equals(userVFCodeError)) {
                                IoCtrl.connect(ForgetPWDActivity.this, getString(R.string.vf_code_invalid));
                            }
                        }
                    } else {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        IoCtrl.connect(ForgetPWDActivity.this, getString(R.string.connection_error));
                    }
                    break;
                case 1: // 检查账号结果
                    if (msg.obj != null) {
                        Log.i("aaaa", "CHECK_ACCOUNT resp:" + msg.obj);
                        try {
                            Gson gson = new Gson();
                            GsonResultBean mVfCodeResult = gson.fromJson(msg.obj.toString(), new TypeToken<GsonResultBean<String>>() {
                            }.getType());
                            String userVFCodeError = mVfCodeResult.getStatus();
                            Log.i("userVFCodeError", "userVFCodeError:" + userVFCodeError);
                            // Only status -4 lets the flow continue to sendVfCode on the current
                            // host; any other status retries the same check on the other region's
                            // host before giving up, and countryCode must be non-null here.
                            if ("-4".equals(userVFCodeError)) {
                                fetch = true;
                                //Check Success: Prepare to send
                                sendVfCode();
                            } else {
                                fetch = false;
                                //If the prepare sending not pass: try alternate host
                                Map<String, String> paramsPoll = new HashMap<String, String>();
                                paramsPoll.put("email_phone", account);
                                Map<String, String> urlPoll = new HashMap<String, String>();
                                // The other region's host is a setting (system property ipcam.altserver), so runs and tests point it at this machine.
                                if (countryCode.getServercode().equals("CN")) {
                                    urlPoll.put("url", System.getProperty("ipcam.altserver", "http://user.primary.example") + "/user/checkaccount.html");
                                } else {
                                    urlPoll.put("url", System.getProperty("ipcam.altserver", "http://user.secondary.example") + "/user/checkaccount.html");
                                }
                                // The alternate reply comes back under code 6 while the progress
                                // dialog is still showing.
                                new HttpPostTask(handler, 6).execute(urlPoll, paramsPoll);
                            }
                        } catch (Exception e) {
                            // A body that fails to parse throws here and is handled like a
                            // connection error, clearing fetch and closing the dialog.
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            fetch = false;
                            IoCtrl.connect(ForgetPWDActivity.this, getString(R.string.connection_error));
                            e.printStackTrace();
                        }
                    } else {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        fetch = false;
                        IoCtrl.connect(ForgetPWDActivity.this, getString(R.string.connection_error));
                    }
                    break;
                case 6: // 备用服务器检查账号结果
                    if (msg.obj != null) {
                        Log.i("aaaa", "CHECK_ACCOUNT resp:" + msg.obj);
                        try {
                            Gson gson = new Gson();
                            GsonResultBean mVfCodeResult = gson.fromJson(msg.obj.toString(), new TypeToken<GsonResultBean<String>>() {
                            }.getType());
                            String userVFCodeError = mVfCodeResult.getStatus();
                            Log.i("userVFCodeError", "userVFCodeError:" + userVFCodeError);
                            // A -4 from the alternate host switches ServerUrls to the opposite
                            // host set from the one initViews picks for this country, so
                            // sendVfCode and the later verify and reset requests go to the host
                            // that accepted the account.
                            if ("-4".equals(userVFCodeError)) {
                                fetch = true;
                                if ("CN".equals(countryCode.getServercode())) {
                                    ServerUrls.useTestHosts();
                                } else {
                                    ServerUrls.usePreProductHosts();
                                }
                                //通道可用: 发送信息
                                sendVfCode();
                            } else {
                                // Neither host accepted the account, so the flow stops with this
                                // message.
                                fetch = false;
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }
                                IoCtrl.connect(ForgetPWDActivity.this, getString(R.string.copy_have_no_you_account));
                            }
                        } catch (Exception e) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            fetch = false;
                            IoCtrl.connect(ForgetPWDActivity.this, getString(R.string.connection_error));
                            e.printStackTrace();
                        }
                    } else {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        fetch = false;
                        IoCtrl.connect(ForgetPWDActivity.this, getString(R.string.connection_error));
                    }
                    break;
                // Reply to the logout requested from the -3 dialog; only status 0 completes the
                // logout locally, and a null or failed reply does nothing.
                case 10000:
                    if (msg.obj != null) {
                        Gson gson = new Gson();
                        GsonResultBean result = gson.fromJson(msg.obj.toString(), new TypeToken<GsonResultBean<String>>() {
                        }.getType());
                        if (result != null) {
                            if ("0".equals(result.getStatus())) {
                                AppPrefs.finishLogout(ForgetPWDActivity.this);
                            }
                        }
                    }
                    break;

                // Self-rescheduling one-second tick: each message lowers the static time and
                // reposts itself while time stays above 0. Starting at 3, it shows 2s, then 1s,
                // and on reaching 0 it restores the label, clears fetch and sets time back to 60.
                case 2: //1s 定时器
                    time--;
                    btn_get_vf_code.setText(time + "s");
                    if (time > 0) {
                        Message msg1 = handler.obtainMessage(2);
                        handler.sendMessageDelayed(msg1, 1000);
                    } else {
                        fetch = false;
                        btn_get_vf_code.setText(getString(R.string.get_vf_code));
                        time = 60;
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Called when the timer finishes: it re-enables the code button and clears fetch so a new
     * request is allowed.
     */
    private void resetSendButton() {

        fetch = false;
        btn_get_vf_code.setEnabled(true);
        time = 0;
        btn_get_vf_code.setText(getString(R.string.get_vf_code));
    }

    /**
     * Shows the remaining seconds on the code button and keeps the button disabled while counting.
     */
    private void setCountdown(int ct) {
        btn_get_vf_code.setText(ct + "s");
        time = ct;
        btn_get_vf_code.setEnabled(false);
    }

    @Override
    public void onTick(int timeSec) {
        // Timer callbacks go through runOnUiThread, so the button is only changed on the UI thread
        // whatever thread the timer calls from.
        runOnUiThread(() -> setCountdown(timeSec));
    }

    @Override
    public void onFinish() {
        runOnUiThread(this::resetSendButton);
    }

    /**
     * Handles the country picker started with request code 100. A RESULT_OK result replaces
     * countryCode and its shown name; the host set is then chosen from countryCode for any result,
     * so countryCode must already be non-null when the picker is cancelled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 100:
                if (resultCode == RESULT_OK) {
                    countryCode = data.getParcelableExtra("country");
                    area_name.setText(countryCode.getCountryname());
                    Log.i("aaaa", "name:" + countryCode.getCountryname() + "--code:" + countryCode.getCountrycode());
                }
                // CN selects the pre-product host set and every other server code the test set,
                // the same choice initViews makes.
                if (countryCode.getServercode().equals("CN")) {
                    ServerUrls.usePreProductHosts();
                } else {
                    ServerUrls.useTestHosts();
                }
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before setContentView; the toolbar set up in
        // initToolbar takes the place of the window title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // The timer is reset with this context before any view exists, and the flags are cleared
        // before initViews loads the saved or locale country.
        accountManager = VerifyCodeTimer.getInstance();
        accountManager.reset(this);
        setContentView(R.layout.activity_forget_pwd);
        fetch = false;
        countryCode = null;
        mStepTwo = false;
        initToolbar();
        initViews();
    }

    /**
     * Back in step two returns to step one instead of closing; in step one the timer is stopped
     * and reset before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        if (mStepTwo) {
            toggleStep();
        } else {
            finish();
            accountManager.stop();
            accountManager.reset(this);
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        accountManager.reset(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ticks stop while the screen is hidden; onResume restarts them if the countdown is
        // unfinished.
        accountManager.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 恢复未结束的倒计时
        if (accountManager.isCounting(this) && !accountManager.isRunning()) {
            accountManager.resume(this, this);
        }
    }

    /**
     * The empty toolbar title leaves the text to the separate title view, and the navigation icon
     * goes through exitFlow, which mirrors back handling.
     */
    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        mTitle = findViewById(R.id.title);
        mTitle.setText(R.string.forget_password);

        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitFlow();
            }
        });
    }

    /**
     * Works like back handling but zeroes time first and skips super.onBackPressed; in step two it
     * only returns to step one.
     */
    private void exitFlow() {
        time = 0;
        if (mStepTwo) {
            toggleStep();
        } else {
            finish();
            accountManager.stop();
            accountManager.reset(this);
        }
    }

    /**
     * Finds the views and wires their listeners, then picks the initial country from the saved one
     * or, failing that, from the locale country code, and selects the ServerUrls host set from it.
     */
    private void initViews() {
        mFiarstEye = (ImageView) findViewById(R.id.img_first_eye);
        mConfirmEye = (ImageView) findViewById(R.id.img_confirm_eye);

        et_account = findViewById(R.id.et_account);
        et_vf_code = findViewById(R.id.et_vf_code);
        btn_get_vf_code = (Button) findViewById(R.id.btn_get_vf_code);
        btn_next = findViewById(R.id.btn_next);
        btn_get_vf_code.setOnClickListener(this);
        btn_next.setOnClickListener(this);

        layout_forget_pwd = (LinearLayout) findViewById(R.id.layout_forget_pwd);
        layout_safe_password = (LinearLayout) findViewById(R.id.layout_safe_password);

        tvSafeTitle = (TextView) findViewById(R.id.tv_safe_title);

        btn_change_pwd = findViewById(R.id.btn_change_pwd);
        btn_change_pwd.setOnClickListener(this);
        mFirstPwdET = findViewById(R.id.et_password);
        mConfirmPwdET = findViewById(R.id.et_confirm);
        // Both password fields start masked; the eye icons switch them, keeping their state in the
        // view tags.
        mFirstPwdET.setTransformationMethod(PasswordTransformationMethod.getInstance());
        mConfirmPwdET.setTransformationMethod(PasswordTransformationMethod.getInstance());

        mRootLayout = findViewById(R.id.layout_root);

        mRootLayout.setOnClickListener(this);
        mFiarstEye.setOnClickListener(this);
        mConfirmEye.setOnClickListener(this);

        layout_country = (LinearLayout) findViewById(R.id.layout_country);
        layout_country.setOnClickListener(this);
        area_name = (TextView) findViewById(R.id.area_name);


        countryCode = AppPrefs.getSavedCountry(this);
        countryCode = AppPrefs.getSavedCountry(this);
        // When the language code is "ch" the name comes from the third '-'-separated part of a
        // countryCodes entry; otherwise it comes from countryNames at the same index, so the two
        // arrays must line up by index.
        boolean isChinese = DateUtils.getLanguageCode(this).equals("ch");
        if (countryCode != null) {
            for (int i = 0; i < AppPrefs.countryCodes.length; i++) {
                // Matching is a substring test, so the first entry containing the saved server
                // code wins; each entry must split into at least three parts, and the bean is
                // rebuilt from the first two with the localized name.
                if (AppPrefs.countryCodes[i].contains(countryCode.getServercode())) {
                    String[] countryParts = AppPrefs.countryCodes[i].split("-");
                    // 根据语言获取对应语言的国家名称
                    String countryNameToUse = isChinese ? countryParts[2] : AppPrefs.countryNames[i];
                    countryCode = new CountryCodeBean(countryParts[0], countryParts[1], countryNameToUse);
                    area_name.setText(countryCode.getCountryname());
                    break;
                }
            }
        } else {
            // With no saved country, the device's country code is matched the same way; if nothing
            // matches, countryCode stays null.
            String localeCountryCode = AppPrefs.getCountryCode(this);
            for (int i = 0; i < AppPrefs.countryCodes.length; i++) {
                if (AppPrefs.countryCodes[i].contains(localeCountryCode)) {
                    String[] countryParts = AppPrefs.countryCodes[i].split("-");
                    // 根据语言获取对应语言的国家名称
                    String countryNameToUse = isChinese ? countryParts[2] : AppPrefs.countryNames[i];
                    countryCode = new CountryCodeBean(countryParts[0], countryParts[1], countryNameToUse);
                    area_name.setText(countryCode.getCountryname());
                    break;
                }
            }
        }
        // countryCode must be non-null here; a saved country with no matching entry keeps the
        // saved bean unchanged.
        if (countryCode.getServercode().equals("CN")) {
            ServerUrls.usePreProductHosts();
        } else {
            ServerUrls.useTestHosts();
        }

    }

    @Override
    public void onClick(View v) {
        // Every click, including the eye icons and taps on the background, is refused while the
        // network is down.
        if (!CommUtils.isNetworkConnected(this)) {
            IoCtrl.connect(this, getString(R.string.msg_network_error));
            return;
        }
        switch (v.getId()) {
            case R.id.btn_get_vf_code://获取验证码
                // fetch blocks repeat requests until a failure or the timer's finish clears it,
                // and each accepted press restarts time at 60.
                if (!fetch) {
                    fetch = true;
                    time = 60;
                    checkAccount();
                }
                break;
            case R.id.btn_next:
                verifyVfCode();
                break;
            case R.id.btn_change_pwd:
                changePassword();
                break;
            case R.id.img_first_eye:
                if (mFirstPwdET.getText().toString().length() == 0) {
                    IoCtrl.connect(this, getString(R.string.msg_input_password));
                    return;
                } else {
                    // The eye icon's tag must hold text that parses as an integer, where 0 means
                    // masked and any other value means revealed; it is stored back as an Integer,
                    // whose toString parses the same way, and an empty field refuses the toggle.
                    if (Integer.parseInt(mFiarstEye.getTag().toString()) == 0) {
                        mFiarstEye.setTag(1);
                        mFiarstEye.setImageResource(R.drawable.zp_ic_pwd_on);
                        mFirstPwdET.setTransformationMethod(
                                HideReturnsTransformationMethod.getInstance());
                    } else {
                        mFiarstEye.setTag(0);
                        mFiarstEye.setImageResource(R.drawable.zp_ic_pwd_off);
                        mFirstPwdET.setTransformationMethod(
                                PasswordTransformationMethod.getInstance());
                    }
                }
                break;
            case R.id.img_confirm_eye:
                if (mConfirmPwdET.getText().toString().length() == 0) {
                    IoCtrl.connect(this, getString(R.string.msg_input_password));
                    return;
                } else {
                    if (Integer.parseInt(mConfirmEye.getTag().toString()) == 0) {
                        mConfirmEye.setTag(1);
                        mConfirmEye.setImageResource(R.drawable.zp_ic_pwd_on);
                        mConfirmPwdET.setTransformationMethod(
                                HideReturnsTransformationMethod.getInstance());
                    } else {
                        mConfirmEye.setTag(0);
                        mConfirmEye.setImageResource(R.drawable.zp_ic_pwd_off);
                        mConfirmPwdET.setTransformationMethod(
                                PasswordTransformationMethod.getInstance());
                    }
                }
                break;
            case R.id.layout_root:
                // Tapping the background hides the soft keyboard, but only when some view has
                // focus and that view has a window token.
                final InputMethodManager ipm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (ipm.isActive() && getCurrentFocus() != null) {
                    if (getCurrentFocus().getWindowToken() != null) {
                        ipm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                0);
                    }
                }
                break;
            case R.id.layout_country:
                // The picked country comes back in onActivityResult under request code 100.
                Intent intent1 = new Intent(this, CountryCodeActivity.class);
                startActivityForResult(intent1, 100);
                break;
            default:
                break;
        }
    }

    /**
     * 检查账号
     */
    private void checkAccount() {
        // The account passes if either CommUtils pattern matches; an account matching
        // matchesContextPattern also needs a country, because sendVfCode then sends its server
        // code.
        account = et_account.getText().toString().trim();
        Log.i("aaaa", "pendingName------>>>>>" + account);
        if (!CommUtils.matchesContextPattern(this, account) &&
                !CommUtils.matchesPatternSafe(account)) {
            fetch = false;
            IoCtrl.connect(this, getString(R.string.register_email_not_valid));
        } else {
            boolean tm = CommUtils.matchesContextPattern(this, account);
            if (countryCode == null && tm) {
                IoCtrl.connect(this, getString(R.string.msg_select_country_area));
                fetch = false;
            } else {
                // Posts to the current host's check URL; the reply is handled under code 1, and
                // the progress dialog stays up until the send-code reply or a failure.
                Map<String, String> params = new HashMap<>();
                params.put("email_phone", account);
                Map<String, String> url = new HashMap<>();
                url.put("url", ServerUrls.checkAccountUrl);
                new HttpPostTask(handler, 1).execute(url, params);
                progressDialog = new CountdownProgressDialog(this, getString(R.string.verfing), true);
                progressDialog.show();
            }
        }
    }

    /**
     * 验证验证码
     */
    private void verifyVfCode() {
        // Checks run in order: a repeat of the code that last passed, then the account format,
        // then a code of exactly six characters. For example, "12345" shows the invalid-code
        // dialog and sends nothing.
        vfCode = et_vf_code.getText().toString().trim();
        String tmpAc = et_account.getText().toString().trim();
        if (lastVfCode != null && lastVfCode.equals(vfCode)) {
            IoCtrl.connect(this, getString(R.string.vf_code_error));
            return;
        }
        Log.i("aaaa", "CommUtil.isMobileNoOrEmail(account)----->>>" + CommUtils.isValidOrMatch(this, tmpAc));
        if (!CommUtils.isValidOrMatch(this, tmpAc)) {
            ConfirmDialog dialog = ConfirmDialog.getInstance();
            dialog.show(this, this.getText(R.string.msg_title).toString(),
                    this.getText(R.string.register_email_not_valid).toString(),
                    this.getText(R.string.msg_confirm).toString(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
            return;
        }
        if (TextUtils.isEmpty(vfCode) || vfCode.length() != 6) {
            ConfirmDialog dialog = ConfirmDialog.getInstance();
            dialog.show(this, this.getText(R.string.msg_title).toString(),
                    this.getText(R.string.vf_code_invalid).toString(),
                    this.getText(R.string.msg_confirm).toString(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
        } else if (validAccount != null) {
            if (!tmpAc.equals(validAccount)) {
                IoCtrl.connect(this, getString(R.string.account_error));
            } else {
                Map<String, String> params = new HashMap<String, String>();
                params.put("appkey", getPackageName());
                params.put("secret", "YOUR_APP_SECRET");
                params.put("vfcode", vfCode);
                Map<String, String> url = new HashMap<String, String>();
                url.put("url", ServerUrls.checkVfCodeUrl);
                Map<String, String> header = new HashMap<String, String>();
                header.put("sid", sessionId);
                new HttpPostTask(handler, 4).execute(url, params, header);
                progressDialog = new CountdownProgressDialog(this, getString(R.string.verfing), true);
                progressDialog.show();
            }
        }
    }

    /**
     * 切换步骤
     */
    private void toggleStep() {
        // Going from step one to two records the accepted code in lastVfCode, swaps the visible
        // layouts, and frees the code button by clearing fetch, zeroing time and stopping and
        // resetting the timer. Going from two to one only swaps the layouts back and keeps
        // validAccount and sessionId.
        if (!mStepTwo) {
            // 1 -> 2
            lastVfCode = vfCode;
            tvSafeTitle.setText(getString(R.string.password_invalid));
            layout_forget_pwd.setVisibility(View.GONE);
            layout_safe_password.setVisibility(View.VISIBLE);
            layout_country.setVisibility(View.GONE);
            btn_next.setVisibility(View.GONE);
            mStepTwo = true;
            fetch = false;

            btn_get_vf_code.setEnabled(true);
            time = 0;
            btn_get_vf_code.setText(getString(R.string.get_vf_code));
            accountManager.stop();
            accountManager.reset(this);
        } else {
            // 2 -> 1
            tvSafeTitle.setText(getString(R.string.forget_password_tip));
            layout_forget_pwd.setVisibility(View.VISIBLE);
            layout_safe_password.setVisibility(View.GONE);
            layout_country.setVisibility(View.VISIBLE);
            btn_next.setVisibility(View.VISIBLE);
            mStepTwo = false;
        }
    }


    /**
     * 修改密码
     */
    private void changePassword() {
        // Both entries are trimmed, so only inner spaces reach the first check; after it come
        // CommUtils.isValidFormat and then equality of the two entries.
        String pwd = mFirstPwdET.getText().toString().trim();
        String pwd_again = mConfirmPwdET.getText().toString().trim();

        if (pwd.contains(" ")) {
            ConfirmDialog dialog = ConfirmDialog.getInstance();
            dialog.show(this, this.getText(R.string.msg_title).toString(),
                    this.getText(R.string.password_invalid).toString(),
                    this.getText(R.string.msg_confirm).toString(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
            return;
        } else if (!CommUtils.isValidFormat(pwd)) {
            ConfirmDialog dialog = ConfirmDialog.getInstance();
            dialog.show(this, this.getText(R.string.msg_title).toString(),
                    this.getText(R.string.password_invalid).toString(),
                    this.getText(R.string.msg_confirm).toString(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();

                        }
                    });
            return;
        } else if (!pwd.equals(pwd_again)) {
            ConfirmDialog dialog = ConfirmDialog.getInstance();
            dialog.show(this, this.getText(R.string.msg_title).toString(),
                    this.getText(R.string.forget_password_mismatch).toString(),
                    this.getText(R.string.msg_confirm).toString(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();

                        }
                    });
            return;
        } else {
            // Sends the stored token and validAccount with both password values passed through
            // AesUtils.encryptSecondary; since the entries were checked equal, newp and oldp
            // encrypt the same text, and the reply arrives under code 5.
            String mToken = AppPrefs.getPref(this, "token");
            Map<String, String> params = new HashMap<String, String>();
            params.put("token", mToken);
            params.put("appkey", getPackageName());
            params.put("secret", "YOUR_APP_SECRET");
            params.put("email_phone", validAccount);
            params.put("newp", AesUtils.encryptSecondary(pwd_again));
            params.put("oldp", AesUtils.encryptSecondary(pwd));

            Map<String, String> url = new HashMap<String, String>();
            url.put("url", ServerUrls.forgetPwdUrl);
            new HttpPostTask(handler, 5).execute(url, params);
            progressDialog = new CountdownProgressDialog(this, getString(R.string.verfing), true);
            progressDialog.show();
        }
    }

    /**
     * 发送验证码
     */
    private void sendVfCode() {
        // Records the checked account as validAccount before posting; countryCode is added only
        // when matchesContextPattern matches, a case in which checkAccount already required a
        // country, and the reply arrives under code 3.
        validAccount = account;
        boolean emailMode = CommUtils.matchesContextPattern(this, validAccount);
        if (validAccount != null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("email_phone", validAccount);
            params.put("type", "1");
            if(emailMode)
                params.put("countryCode", countryCode.getServercode());
            params.put("lang", DateUtils.getLanguageCode(this));
            Map<String, String> url = new HashMap<String, String>();
            url.put("url", ServerUrls.getVfCodeUrl);
            new HttpPostTask(handler, 3).execute(url, params);
        }
    }

}
