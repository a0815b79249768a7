/*
 * Runs a two-step screen that changes the account's phone number or email. When a current account
 * is passed in, step one sends a code to that account and checks it. Step two checks that the new
 * account is free, sends a code to it, checks that code, then submits the change. Every server
 * call goes through HttpPostTask with the main-looper handler and a message code, so each reply
 * lands in handleMessage on the UI thread, which moves to the next step or shows an error. The
 * fields step, newAccount, sessionId, requestInProgress and loadingDialog carry state from a click
 * to its reply, and a shared VerifyCodeTimer drives the resend countdown through onTick and
 * onFinish.
 */
package com.tortarix.ipcam.android.usercenter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.bean.CountryCodeBean;
import com.tortarix.ipcam.android.bean.GsonResultBean;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.mains.CountryCodeActivity;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;

import java.util.HashMap;
import java.util.Map;

import app.ui.ConfirmDialog;
import app.ui.CountdownProgressDialog;

import app.util.AppPrefs;
import app.util.CommUtils;
import app.util.DateUtils;
import app.util.VerifyCodeTimer;

import app.crypto.config.HttpPostTask;
import app.crypto.config.ServerUrls;

/**
 * Serves as click listener for the buttons and the country row, and as the timer's TickListener,
 * so countdown ticks and the end of the countdown arrive in onTick and onFinish.
 */
public class PhoneNumberChangeActivity extends AppCompatActivity implements View.OnClickListener, VerifyCodeTimer.TickListener {
    // Handler message codes
    private static final int MSG_COUNTDOWN = 1;
    /**
     * Each request passes one of these codes to HttpPostTask together with the handler, so its
     * reply comes back to handleMessage under that what value.
     */
    private static final int MSG_SEND_CODE = 2;
    private static final int MSG_CHECK_CODE = 3;
    private static final int MSG_MODIFY_ACCOUNT = 4;
    private static final int MSG_CHECK_ACCOUNT = 5;
    /**
     * Passed to AppPrefs.requestLogout along with the handler, so the logout reply is routed back
     * to the MSG_LOGOUT case.
     */
    private static final int MSG_LOGOUT = 10000;

    /**
     * Static, so the value lives on across instances of this screen in the same process. It is set
     * to 60 before a step-one send, overwritten by startCountdown on each tick, and zeroed by
     * resetSendButtons and closeScreen.
     */
    private static int countdownSeconds = 60;

    /**
     * Shared timer from VerifyCodeTimer.getInstance(). It is reset in onCreate and onDestroy,
     * started after a code is sent, stopped in onPause, and resumed in onResume.
     */
    private VerifyCodeTimer sessionManager;
    /**
     * Busy flag. It is set when a send-code or account-check request is posted, and cleared on
     * failed replies, after step one passes, and when the countdown finishes. The step-one send
     * button and the step-two posting path both skip their work while it is set.
     */
    private boolean requestInProgress = false;
    private EditText oldCodeEdit, newCodeEdit, newAccountEdit;
    private TextView countryNameText;
    private TextView oldAccountText, hintText;
    private TextView titleText;
    private LinearLayout countryLayout;
    private LinearLayout stepOneLayout;
    private LinearLayout stepTwoLayout;
    private Button sendCodeButton, nextButton, confirmButton, sendCodeButtonStepTwo;
    /**
     * Taken from the data field of a successful send-code reply and sent as sid when a code is
     * checked, so checking a code relies on an earlier successful send.
     */
    private String sessionId;
    /**
     * Read from the mode extra. The value "phone" selects phone handling; any other value is
     * treated as email in initViews and requestNewAccountCode.
     */
    private String accountMode;
    private String originalAccount;
    /**
     * Holds the account the latest code was requested for: the original account in step one, and
     * the step-two edit text once its send button is tapped. It starts empty, so trim() in the
     * check-code reply never meets null.
     */
    private String newAccount = "";
    /**
     * Only one progress dialog is tracked at a time. Reply handlers dismiss it and set it to null,
     * and every dismissal first checks for null and isShowing.
     */
    private CountdownProgressDialog loadingDialog = null;
    /**
     * Country used for phone numbers. It comes from saved prefs, from the device country code, or
     * from the picker; its country code prefixes a step-two number and its server code goes with
     * phone requests.
     */
    private CountryCodeBean selectedCountry = null;
    /**
     * Set to 1 while the current account is verified and 2 while the new one is entered. It
     * decides which send button the countdown updates, whether a passed code moves to step two or
     * submits the change, and whether a country code is prefixed.
     */
    private int step = 1;

    /**
     * Bound to the main looper, so replies run one at a time on the UI thread, and only after the
     * click that sent them has returned. This is why a click can show loadingDialog after posting
     * its request and the reply still finds that dialog.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHECK_CODE:
                    Object obj = msg.obj;
                    if (obj != null) {
                        Gson gson = new Gson();
                        // The explicit TypeToken gives Gson the full GsonResultBean<String> type,
                        // which generics alone would lose at runtime.
                        GsonResultBean<String> gsonResultBean = gson.fromJson(obj.toString(), new TypeToken<GsonResultBean<String>>() {
                        }.getType());
                        String result = gsonResultBean.getStatus();
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            // For a "0" reply the dialog stays open, because in step two that
                            // reply starts the modify request, and the modify reply dismisses it.
                            // Any other status closes it here.
                            if (!"0".equals(result)) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }
                        }
                        // Error statuses map to messages: "-6" and "-7" to the two account_exist
                        // texts, "-2" and "-3" to exception_error7, and "-4" to account_too_many.
                        if ("-6".equals(result)) {
                            IoCtrl.connect(PhoneNumberChangeActivity.this, PhoneNumberChangeActivity.this.getString(R.string.account_exist_err1));
                        } else if ("-7".equals(result)) {
                            IoCtrl.connect(PhoneNumberChangeActivity.this, PhoneNumberChangeActivity.this.getString(R.string.account_exist_err2));
                        } else if ("0".equals(result)) {
                            // Step one passed: fade over to step two, then stop and reset the
                            // timer and clear the busy flag, so the step-two send button starts
                            // free.
                            if (step == 1) {
                                if (loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                    loadingDialog = null;
                                }
                                switchToStepTwo();
                                sessionManager.stop();
                                sessionManager.reset(PhoneNumberChangeActivity.this);
                                requestInProgress = false;
                            } else {
                                // Step two passed: submit newAccount to the modify endpoint. The
                                // loading dialog stays up until MSG_MODIFY_ACCOUNT dismisses it.
                                if (!newAccount.trim().equals("")) {
                                    requestNewAccountCode(newAccount);
                                    Log.e("PhoneNumbe", "执行修改手机号");
                                } else {
                                    IoCtrl.connect(PhoneNumberChangeActivity.this, getString(R.string.inputter_new_account));
                                }
                            }
                        } else if ("-2".equals(result) || "-3".equals(result)) {
                            IoCtrl.connect(PhoneNumberChangeActivity.this, PhoneNumberChangeActivity.this.getString(R.string.exception_error7));
                        } else if ("-4".equals(result)) {
                            IoCtrl.connect(PhoneNumberChangeActivity.this, PhoneNumberChangeActivity.this.getString(R.string.account_too_many));
                        }
                    } else {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        IoCtrl.connect(PhoneNumberChangeActivity.this, PhoneNumberChangeActivity.this.getString(R.string.network_outage_err1));
                    }
                    break;
                case MSG_COUNTDOWN:
                    // Each message lowers the shared counter by one and, while it is still above
                    // zero, posts itself again one second later, so a counter of 60 reaches 0
                    // after 60 seconds. At 0 the button is enabled again and the counter goes back
                    // to 60.
                    countdownSeconds--;
                    if (step == 1) {
                        sendCodeButton.setText(countdownSeconds + "s");
                        if (countdownSeconds > 0) {
                            Message hideMsg = handler.obtainMessage(MSG_COUNTDOWN);
                            handler.sendMessageDelayed(hideMsg, 1000);
                            sendCodeButton.setEnabled(false);
                        } else {
                            requestInProgress = false;
                            sendCodeButton.setEnabled(true);
                            sendCodeButton.setText(R.string.set_pwd_send_verify_code);
                            countdownSeconds = 60;
                        }
                    } else {
                        sendCodeButtonStepTwo.setText(countdownSeconds + "s");
                        if (countdownSeconds > 0) {
                            Message hideMsg = handler.obtainMessage(MSG_COUNTDOWN);
                            handler.sendMessageDelayed(hideMsg, 1000);
                            sendCodeButtonStepTwo.setEnabled(false);
                        } else {
                            requestInProgress = false;
                            sendCodeButtonStepTwo.setEnabled(true);
                            // In step two both buttons get the send text back, not only the
                            // step-two one.
                            sendCodeButton.setText(R.string.set_pwd_send_verify_code);
                            sendCodeButtonStepTwo.setText(R.string.set_pwd_send_verify_code);
                            countdownSeconds = 60;
                        }
                    }
                    break;

                case MSG_SEND_CODE:
                    Object vf = msg.obj;

                    // Dismissed before parsing whatever the outcome, since this reply ends the
                    // send request either way.
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    if (vf != null) {
                        Gson gson2 = new Gson();
                        GsonResultBean<String> gsonResultBean2 = gson2.fromJson(vf.toString(), new TypeToken<GsonResultBean<String>>() {
                        }.getType());
                        String result = gsonResultBean2.getStatus();
                        if ("0".equals(result)) {
                            IoCtrl.connect(PhoneNumberChangeActivity.this, PhoneNumberChangeActivity.this.getString(R.string.get_vf_code_success));
                            // The reply data becomes the sid that verifyCode sends. The timer then
                            // starts and drives the button through onTick.
                            sessionId = gsonResultBean2.getData();
                            sessionManager.start(PhoneNumberChangeActivity.this, PhoneNumberChangeActivity.this);
                        } else {
                            // Any non-zero status frees the send buttons for another try. "-2" and
                            // "-4" share connect_fail, "-3" shows err_124, "-6" opens a confirm
                            // dialog, and other statuses show nothing.
                            requestInProgress = false;
                            if ("-2".equals(result) || "-4".equals(result)) {
                                IoCtrl.connect(PhoneNumberChangeActivity.this, PhoneNumberChangeActivity.this.getString(R.string.connect_fail));
                            } else if ("-3".equals(result)) {
                                IoCtrl.connect(PhoneNumberChangeActivity.this, PhoneNumberChangeActivity.this.getString(R.string.err_124));
                            } else if ("-6".equals(result)) {
                                final ConfirmDialog dialog = ConfirmDialog.getInstance();
                                dialog.show(PhoneNumberChangeActivity.this, PhoneNumberChangeActivity.this.getString(R.string.attention_title), PhoneNumberChangeActivity.this.getString(R.string.account_frequent_message), PhoneNumberChangeActivity.this.getString(R.string.button_ok), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                            }
                        }
                    } else {
                        requestInProgress = false;
                        IoCtrl.connect(PhoneNumberChangeActivity.this, PhoneNumberChangeActivity.this.getString(R.string.network_outage_err1));
                    }
                    break;
                case MSG_CHECK_ACCOUNT:
                    Object obj4 = msg.obj;
                    if (obj4 != null) {
                        Log.i("aaaaa", "CHECK_ACCOUNT_CODE----->>>>" + obj4);
                        Gson gson4 = new Gson();
                        GsonResultBean<String> gsonResultBean4 = gson4.fromJson(obj4.toString(), new TypeToken<GsonResultBean<String>>() {
                        }.getType());
                        // The body may parse to null. In that case the request ends with the
                        // invakid_param message.
                        if (gsonResultBean4 != null) {
                            String result = gsonResultBean4.getStatus();
                            // Only status "-3" lets the flow go on. step is set to 2 before the
                            // code is requested, so the number gets the country-code prefix and
                            // the countdown drives the step-two button. The busy flag and dialog
                            // stay in place for the send-code reply.
                            if ("-3".equals(result)) {
                                step = 2;
                                requestVerificationCode(newAccount, accountMode);
                            } else {
                                requestInProgress = false;
                                if (loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                    loadingDialog = null;
                                }
                                // For "-4" the exists message is chosen by format: when
                                // matchesPatternSafe accepts newAccount it shows email_exist,
                                // otherwise phone_exist.
                                if ("-4".equals(result)) {
                                    if (CommUtils.matchesPatternSafe(newAccount)) {
                                        IoCtrl.connect(PhoneNumberChangeActivity.this, PhoneNumberChangeActivity.this.getString(R.string.email_exist));
                                    } else {
                                        IoCtrl.connect(PhoneNumberChangeActivity.this, PhoneNumberChangeActivity.this.getString(R.string.phone_exist));
                                    }
                                } else {
                                    IoCtrl.connect(PhoneNumberChangeActivity.this, PhoneNumberChangeActivity.this.getString(R.string.connect_fail));
                                }
                            }
                        } else {
                            requestInProgress = false;
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }
                            IoCtrl.connect(PhoneNumberChangeActivity.this, PhoneNumberChangeActivity.this.getString(R.string.invakid_param));
                        }
                    } else {
                        requestInProgress = false;
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        IoCtrl.connect(PhoneNumberChangeActivity.this, PhoneNumberChangeActivity.this.getString(R.string.network_outage_err1));
                    }
                    break;
                case MSG_MODIFY_ACCOUNT:
                    Object obj1 = msg.obj;
                    // Dismissed first, since the modify reply is the last step of the change
                    // whatever its status.
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    if (obj1 != null) {
                        Gson gson1 = new Gson();
                        GsonResultBean<String> gsonResultBean = gson1.fromJson(obj1.toString(), new TypeToken<GsonResultBean<String>>() {
                        }.getType());
                        String result = gsonResultBean.getStatus();
                        // On success the mode and new account go back to the caller under the
                        // extras "mode" and "phone_emali". The timer is stopped and reset so a
                        // later screen starts idle, and the screen closes with RESULT_OK.
                        if ("0".equals(result)) {
                            IoCtrl.connect(PhoneNumberChangeActivity.this, PhoneNumberChangeActivity.this.getString(R.string.setted_success));
                            Intent intent = new Intent();
                            intent.putExtra("mode", accountMode);
                            intent.putExtra("phone_emali", newAccount);
                            sessionManager.stop();
                            sessionManager.reset(PhoneNumberChangeActivity.this);
                            PhoneNumberChangeActivity.this.setResult(RESULT_OK, intent);
                            PhoneNumberChangeActivity.this.finish();

                        } else if ("-2".equals(result)) {
                            IoCtrl.connect(PhoneNumberChangeActivity.this, PhoneNumberChangeActivity.this.getString(R.string.mobile_is_the_same));
                        } else if ("-3".equals(result)) {
                            // For "-3" the P2P sessions are released first and then the dialog
                            // opens. Logout is requested only when OK is pressed, and its reply is
                            // routed to MSG_LOGOUT.
                            HostFragment.releaseP2pSessions();
                            final ConfirmDialog dialog = ConfirmDialog.getInstance();
                            dialog.show(PhoneNumberChangeActivity.this, PhoneNumberChangeActivity.this.getText(R.string.attention_title).toString(), PhoneNumberChangeActivity.this.getString(R.string.verify_code_no_correct), PhoneNumberChangeActivity.this.getString(R.string.button_ok), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    AppPrefs.requestLogout(PhoneNumberChangeActivity.this, handler, MSG_LOGOUT);
                                }
                            });

                        }
                    } else {
                        IoCtrl.connect(PhoneNumberChangeActivity.this, PhoneNumberChangeActivity.this.getString(R.string.network_outage_err1));
                    }
                    break;
                case MSG_LOGOUT:
                    Object logoutObj = msg.obj;
                    if (logoutObj != null) {
                        Gson logoutGson = new Gson();
                        GsonResultBean<String> logoutBean = logoutGson.fromJson(logoutObj.toString(), new TypeToken<GsonResultBean<String>>() {
                        }.getType());
                        // The local logout finishes only on a "0" status; a null or failed reply
                        // does nothing here.
                        if (logoutBean != null && "0".equals(logoutBean.getStatus())) {
                            AppPrefs.finishLogout(PhoneNumberChangeActivity.this);
                        }
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /*finish(): 结束当前 Activity
     *getSystemService(): 获得系统级别服务*/
    private void closeScreen() {
        // Zeroing the shared counter makes a pending MSG_COUNTDOWN take its end branch on its next
        // message, since 0 drops to -1, which is not above zero.
        countdownSeconds = 0;
        InputMethodManager imm = (InputMethodManager) PhoneNumberChangeActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden only when some view has focus, because its window token is needed
        // for the call.
        if (imm.isActive() & PhoneNumberChangeActivity.this.getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(PhoneNumberChangeActivity.this.getCurrentFocus().getWindowToken(), 0);
        }
        // finish() only schedules the close, so the timer calls after it still run within this
        // call.
        PhoneNumberChangeActivity.this.finish();
        sessionManager.stop();
        sessionManager.reset(PhoneNumberChangeActivity.this);
    }

    /*   findViewById(XXXX):View 组件
      setText():设置要显示的文本
      TextUtils.isEmpty():判断字符串是否为空
       setOnClickListener():对指定 View 控件添加监听器* */
    private void initViews() {

        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        titleText = (TextView) this.findViewById(R.id.toolbar_title);
        // The toolbar's own title is emptied before it becomes the action bar, so only
        // toolbar_title shows the per-mode title set below.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.nav_ic_back);
        // The toolbar back arrow takes the same closeScreen path as the back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeScreen();
            }
        });
        // Step One Layout
        stepOneLayout = (LinearLayout) this.findViewById(R.id.modify_account_step_one_layout);
        // Step Two Layout
        stepTwoLayout = (LinearLayout) this.findViewById(R.id.phone_number_change_step_two_layout);
        nextButton = (Button) this.findViewById(R.id.phone_number_verify_btn);
        nextButton.setOnClickListener(this);
        // Original Account Info and Input
        oldAccountText = (TextView) this.findViewById(R.id.phone_number_change_original_account);
        hintText = (TextView) this.findViewById(R.id.hint_text_view);
        // get verify sendCodeButton
        sendCodeButton = (Button) this.findViewById(R.id.verification_code_btn_step_one);
        sendCodeButtonStepTwo = (Button) this.findViewById(R.id.verification_code_btn_step_two);
        // Modify confirm
        confirmButton = (Button) this.findViewById(R.id.btn_phone_number_change_confirm);
        // input
        oldCodeEdit = this.findViewById(R.id.old_verify_code_edit);
        newCodeEdit = this.findViewById(R.id.new_verify_code_edit);
        newAccountEdit = this.findViewById(R.id.phone_number_change_edit);
        countryLayout = (LinearLayout) this.findViewById(R.id.phone_number_change_country_layout);
        countryLayout.setOnClickListener(this);
        countryNameText = (TextView) this.findViewById(R.id.et_launch_country_name);
        // A saved country wins. Without one, the device country code is looked up and a bean is
        // built from the matching entry.
        selectedCountry = AppPrefs.getSavedCountry(PhoneNumberChangeActivity.this);
        String lang = DateUtils.getLanguageCode(this);
        // Language "ch" takes the name from the third dash-separated part of the entry; other
        // languages take countryNames at the same index, so the two arrays must line up.
        boolean isChinese = lang.equals("ch");
        if (selectedCountry != null) {
            int j;
            for (j = 0; j < AppPrefs.countryCodes.length; j++) {
                // Matching is a substring test that stops at the first hit, so array order decides
                // between entries that share the text. A matching entry must split on '-' into at
                // least three parts, or temp[2] throws.
                if (AppPrefs.countryCodes[j].contains(selectedCountry.getServercode())) {
                    String[] temp = AppPrefs.countryCodes[j].split("-");
                    countryNameText.setText(isChinese ? temp[2] : AppPrefs.countryNames[j]);
                    break;
                }
            }
        } else {
            // When no entry contains this code, selectedCountry stays null, and phone-format
            // accounts are stopped later with country_required.
            String countryCodeStr = AppPrefs.getCountryCode(this);
            int j;
            for (j = 0; j < AppPrefs.countryCodes.length; j++) {
                if (AppPrefs.countryCodes[j].contains(countryCodeStr)) {
                    String[] temp = AppPrefs.countryCodes[j].split("-");
                    // The bean is built from the first two dash-separated parts plus the localized
                    // name chosen above.
                    selectedCountry = new CountryCodeBean(temp[0], temp[1], isChinese ? temp[2] : AppPrefs.countryNames[j]);
                    countryNameText.setText(selectedCountry.getCountryname());
                    break;
                }
            }
        }
        sendCodeButtonStepTwo.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        // read the account type and the current account from the intent
        accountMode = getIntent().getStringExtra("mode");
        originalAccount = getIntent().getStringExtra("msg");
        // With no current account, or one equal to the tip text, step one is skipped: the screen
        // opens on step two with step set to 2, and only a new account is entered.
        if (TextUtils.isEmpty(originalAccount) | getString(R.string.tip).equals(originalAccount)) {
            stepOneLayout.setVisibility(View.GONE);
            stepTwoLayout.setVisibility(View.VISIBLE);
            requestInProgress = false;
            step = 2;
            if (accountMode.equals("phone")) {
                titleText.setText(R.string.personal_settings_phone_number);
                hintText.setText(R.string.modify_the_phone_number_content);
                countryLayout.setVisibility(View.VISIBLE);
                newAccountEdit.setHint(R.string.new_phone_number);
            } else {
                countryLayout.setVisibility(View.GONE);
                titleText.setText(R.string.personal_settings_email);
                hintText.setText(R.string.modify_the_eamil_content);
                newAccountEdit.setHint(R.string.new_email);
            }
        } else {
            // With a current account, the screen opens on step one and shows that account after
            // the mode's label.
            if (accountMode.equals("phone")) {
                countryLayout.setVisibility(View.VISIBLE);
                titleText.setText(R.string.modify_phone_mobile);
                oldAccountText.setText(getString(R.string.change_phone_current) + originalAccount);
                hintText.setText(R.string.change_phone_tip);
                newAccountEdit.setHint(R.string.new_phone_number);
            } else {
                countryLayout.setVisibility(View.GONE);
                titleText.setText(R.string.modify_email);
                oldAccountText.setText(getString(R.string.change_email_current) + originalAccount);
                hintText.setText(R.string.change_email_tip);
                newAccountEdit.setHint(R.string.new_email);
            }
        }

    }

    /*提交新的手机号或邮箱*/
    private void requestNewAccountCode(String newAccount) {
        // The login token goes with the new account, under the phone or email key depending on
        // mode, to the matching endpoint. The value is sent as typed, without the country code
        // added when the code was sent.
        Map<String, Object> mapA = new HashMap<>();
        String token = AppPrefs.getPref(this, "token");
        mapA.put("token", token);
        if (accountMode.equals("phone")) {
            mapA.put("phone", newAccount);
            Map<String, Object> mapB = new HashMap<>();
            mapB.put("url", ServerUrls.modPhoneUrl);
            // mapB carries the URL and mapA the form fields; the reply arrives as
            // MSG_MODIFY_ACCOUNT.
            new HttpPostTask(handler, MSG_MODIFY_ACCOUNT).execute(mapB, mapA);
        } else {
            mapA.put("email", newAccount);
            Map<String, Object> mapB = new HashMap<>();
            mapB.put("url", ServerUrls.modEmailUrl);
            new HttpPostTask(handler, MSG_MODIFY_ACCOUNT).execute(mapB, mapA);
        }
    }

    /*验证码校验*/
    private void verifyCode(String code) {
        if (TextUtils.isEmpty(code) && code.length() != 6) {
            IoCtrl.connect(PhoneNumberChangeActivity.this, PhoneNumberChangeActivity.this.getString(R.string.verify_code_err));
        } else {
            // The body holds the package name as appkey, a secret entry and the code. The sid from
            // the send-code reply travels in a separate third map, and the reply comes back as
            // MSG_CHECK_CODE.
            Map<String, Object> mapA = new HashMap<>();
            mapA.put("appkey", getPackageName());
            mapA.put("secret", "YOUR_APP_SECRET");
            mapA.put("vfcode", code);
            Map<String, Object> mapB = new HashMap<>();
            mapB.put("url", ServerUrls.checkVfCodeUrl);
            Map<String, Object> mapC = new HashMap<>();
            mapC.put("sid", sessionId);
            new HttpPostTask(handler, MSG_CHECK_CODE).execute(mapB, mapA, mapC);
            Log.e("PhoneNumb", "sid的值:" + sessionId);
        }
    }

    /*向手机号或邮箱发送验证码，格式不正确时弹窗提示*/
    private void requestVerificationCode(String account, String type) {

        // The format check reads the newAccount field. Both callers pass that same value as
        // account, so the two always agree.
        if (CommUtils.matchesContextPattern(PhoneNumberChangeActivity.this, newAccount) || CommUtils.matchesPatternSafe(newAccount)) /*确认发送邮箱或手机号*/ {
            String value = null;
            /*equals()方法判断两个字符串是否相等，相等返回true，不相等返回false*/
            if ("email".equals(type)) {
                value = "4";
            }
            if ("phone".equals(type)) {
                value = "2";
            }

            Map<String, Object> mapA = new HashMap<>();

            /*第二步的手机号前加上国家区号*/
            if (CommUtils.matchesContextPattern(PhoneNumberChangeActivity.this, account) && (step != 1)) {
                mapA.put("email_phone", selectedCountry.getCountrycode() + account);
            } else {
                mapA.put("email_phone", account);
            }
            mapA.put("type", value);
            /*判断 value 的值是不是 2，如果是 2 就执行下面代码*/
            if (value.equals("2")) {
                if (selectedCountry != null) {
                    mapA.put("countryCode", selectedCountry.getServercode());
                }
            }
            // The busy flag is set only after the format check passes, just before posting.
            requestInProgress = true;
            mapA.put("lang", DateUtils.getLanguageCode(PhoneNumberChangeActivity.this));
            Map<String, Object> mapB = new HashMap<>();
            mapB.put("url", ServerUrls.getVfCodeUrl);
            new HttpPostTask(handler, MSG_SEND_CODE).execute(mapB, mapA);
            Log.e("PhoneNumberCh", "getVfCode email_phone的值:" + account + ",,,,,,,type的值:" + value + "..........lang的值:" + DateUtils.getLanguageCode(PhoneNumberChangeActivity.this));
        } else {
            // The format check failed: a dialog names the problem by type, and no request is sent.
            if ("email".equals(type)) {
                final ConfirmDialog dialog = ConfirmDialog.getInstance();
                dialog.show(PhoneNumberChangeActivity.this, PhoneNumberChangeActivity.this.getText(R.string.attention_title).toString(), PhoneNumberChangeActivity.this.getText(R.string.email_style_error).toString(), PhoneNumberChangeActivity.this.getText(R.string.button_ok).toString(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            } else {
                final ConfirmDialog dialog = ConfirmDialog.getInstance();
                dialog.show(PhoneNumberChangeActivity.this, PhoneNumberChangeActivity.this.getText(R.string.attention_title).toString(), PhoneNumberChangeActivity.this.getText(R.string.mobile_is_wrong).toString(), PhoneNumberChangeActivity.this.getText(R.string.button_ok).toString(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        }
    }

    /*倒计时结束后恢复发送按钮*/
    private void resetSendButtons() {
        // Reached through onFinish when the timer ends. It restores the current step's button,
        // zeroes the counter and clears the busy flag, so a new send is allowed.
        if (step == 1) {
            sendCodeButton.setText(getString(R.string.set_pwd_send_verify_code));
            sendCodeButton.setEnabled(true);
        } else {
            sendCodeButtonStepTwo.setText(getString(R.string.set_pwd_send_verify_code));
            sendCodeButtonStepTwo.setEnabled(true);
        }
        countdownSeconds = 0;
        requestInProgress = false;
    }

    /*开始倒计时*/
    private void startCountdown(int seconds) {
        // For each tick it shows the seconds left on the current step's button, for example 42 as
        // "42s", and keeps that button disabled.
        if (step == 1) {
            sendCodeButton.setText(seconds + "s");
            sendCodeButton.setEnabled(false);
        } else {
            sendCodeButtonStepTwo.setText(seconds + "s");
            sendCodeButtonStepTwo.setEnabled(false);
        }
        countdownSeconds = seconds;
    }

    /*动画：第一步布局淡出，第二步布局淡入*/
    private void switchToStepTwo() {
        /*Android开发中，Android提供了两种动画，一种是逐帧动画，另一种是补间动画
         *补间动画又可以细分为一下四类
         * 淡入淡出动画AlphaAnimation（渐变透明度动画效果）
         * 大小缩放动画ScaleAnimation（渐变尺寸伸缩动画效果）
         * 位置变化动画TranslateAnimation（画面转换位置移动动画效果）
         * 旋转动画RotateAnimation（画面转移旋转动画效果）*/
        final Animation fadeIn = AnimationUtils.loadAnimation(PhoneNumberChangeActivity.this, R.anim.alpha_in);
        final Animation fadeOut = AnimationUtils.loadAnimation(PhoneNumberChangeActivity.this, R.anim.alpha_out);

        stepOneLayout.startAnimation(fadeOut);
        // The listener is attached right after startAnimation. The animation only begins on the
        // next draw, so its start callback still reaches this listener.
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            /*onAnimationStart():动画开始执行时激发该方法
             * onAnimationEnd():动画结束时激发该方法
             * onAnimationRepeat():动画重复播放时激发该方法  此时可以做一些清理性工作 */
            @Override
            public void onAnimationEnd(Animation animation) {
                stepOneLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationStart(Animation animation) {
                // Step two is shown and faded in as step one starts fading out, so both overlap
                // for a moment; step one leaves the layout only when its fade ends.
                stepTwoLayout.setVisibility(View.VISIBLE);
                stepTwoLayout.startAnimation(fadeIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * The timer reports the seconds left, and startCountdown writes them to the button and to the
     * shared counter.
     */
    @Override
    public void onTick(final int countdown) {
        /*计时回调切换到 UI 线程更新发送按钮*/
        runOnUiThread(() -> startCountdown(countdown));
    }

    /*onActivityResult()方法是在activity接收到返回数据时自动被系统调用，同时可以再回调方法中获取活动返回的状态码和结果数据。
     * @param requestCode:请求码
     * @param resultCode:返回码
     * @param data:携带的返回数据*/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 100 matches the country picker started from the country row. On cancel the
        // previous country stays.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                // The picker returns the chosen CountryCodeBean under "country", and its name
                // replaces the one shown.
                selectedCountry = data.getParcelableExtra("country");
                countryNameText.setText(selectedCountry.getCountryname());
                Log.i("aaaa", "name:" + selectedCountry.getCountryname() + "--code:" + selectedCountry.getCountrycode());
            }
        }
    }

    @Override
    public void onBackPressed() {
        // closeScreen has already called finish(); super then runs the default back handling.
        closeScreen();
        super.onBackPressed();
    }

    /*Android中有四种点击的方式：
     *第一种：OnClick属性
     *适用场景：同时调用多个控件，如在一个activity中要用的多个控件均调用此方法
     *第二种：自定义监听器
     *适用场景：实现了OnclickListener监听接口，然后复写了OnClick
     *第三种：匿名内部类
     *通过让我们更直接更有效地发响应事件操作，减少程序中的代码量和不必要的逻辑判断
     *第四种：内部类
     *适用场景：同时调用多个控件，并且调用方法多*/
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // The country row opens the picker with request code 100, which onActivityResult reads
            // back.
            case R.id.phone_number_change_country_layout:
                Intent countryIntent = new Intent(PhoneNumberChangeActivity.this, CountryCodeActivity.class);
                startActivityForResult(countryIntent, 100);
                break;
            case R.id.verification_code_btn_step_one:
                // Ignored while the busy flag is set. The code goes to the original account, which
                // is first copied into newAccount so that requestVerificationCode checks its
                // format.
                if (!requestInProgress) {
                    countdownSeconds = 60;
                    newAccount = originalAccount;
                    loadingDialog = new CountdownProgressDialog(PhoneNumberChangeActivity.this, getString(R.string.connect_required), false);
                    loadingDialog.show();
                    requestVerificationCode(originalAccount, accountMode);
                }
                break;
            case R.id.verification_code_btn_step_two:
                // The typed account is captured into newAccount here, and the confirm button later
                // compares the edit box against it.
                newAccount = newAccountEdit.getText().toString();
                // Checks run in order: a phone-format account with no country, then an account
                // equal to the current one for the mode. Each failure shows a message and ends the
                // click.
                if (CommUtils.matchesContextPattern(this, newAccount) && (selectedCountry == null)) {
                    IoCtrl.connect(PhoneNumberChangeActivity.this, PhoneNumberChangeActivity.this.getString(R.string.country_required));
                    return;
                } else if (TextUtils.equals(newAccount, originalAccount) && "phone".equals(accountMode)) {
                    IoCtrl.connect(PhoneNumberChangeActivity.this, PhoneNumberChangeActivity.this.getString(R.string.phone_exist));
                    return;
                } else if (TextUtils.equals(newAccount, originalAccount) && "email".equals(accountMode)) {
                    IoCtrl.connect(PhoneNumberChangeActivity.this, PhoneNumberChangeActivity.this.getString(R.string.email_exist));
                    return;
                }

                // The format must fit the mode: phone needs matchesContextPattern and email needs
                // matchesPatternSafe. Accepted input is first checked for existence at
                // checkAccountUrl, and the code itself is sent from the MSG_CHECK_ACCOUNT reply.
                if (("phone".equals(accountMode) && CommUtils.matchesContextPattern(this, newAccount)) || ("email".equals(accountMode) && CommUtils.matchesPatternSafe(newAccount))) {
                    if (!requestInProgress) {
                        loadingDialog = new CountdownProgressDialog(PhoneNumberChangeActivity.this, getString(R.string.connect_required), false);
                        loadingDialog.show();
                        requestInProgress = true;
                        Map<String, Object> mapA = new HashMap<>();
                        mapA.put("email_phone", newAccount);
                        Map<String, Object> mapB = new HashMap<>();
                        /*验证新账号是否已存在*/
                        mapB.put("url", ServerUrls.checkAccountUrl);
                        new HttpPostTask(handler, MSG_CHECK_ACCOUNT).execute(mapB, mapA);
                    }
                    // This break sits inside the accepted branch, so a click made while a request
                    // is in flight ends without any message.
                    break;

                    /*格式不正确时弹窗提示*/
                } else if ("email".equals(accountMode)) {
                    final ConfirmDialog dialog = ConfirmDialog.getInstance();
                    dialog.show(PhoneNumberChangeActivity.this, PhoneNumberChangeActivity.this.getText(R.string.attention_title).toString(), PhoneNumberChangeActivity.this.getText(R.string.email_style_error).toString(), PhoneNumberChangeActivity.this.getText(R.string.button_ok).toString(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                } else {
                    final ConfirmDialog dialog = ConfirmDialog.getInstance();
                    dialog.show(PhoneNumberChangeActivity.this, PhoneNumberChangeActivity.this.getText(R.string.attention_title).toString(), PhoneNumberChangeActivity.this.getText(R.string.mobile_is_wrong).toString(), PhoneNumberChangeActivity.this.getText(R.string.button_ok).toString(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                }
                break;

            case R.id.phone_number_verify_btn:         //下一步按钮
                String code = oldCodeEdit.getText().toString();
                //TextUtils.isEmpty()：判断字符串是否为空及null
                if (TextUtils.isEmpty(code) || code.length() > 6) {
                    final ConfirmDialog dialog = ConfirmDialog.getInstance();
                    dialog.show(PhoneNumberChangeActivity.this, PhoneNumberChangeActivity.this.getText(R.string.attention_title).toString(), PhoneNumberChangeActivity.this.getText(R.string.verify_code_err).toString(), PhoneNumberChangeActivity.this.getText(R.string.button_ok).toString(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    break;
                }
                // The dialog is shown after posting. The reply is handled on the main looper only
                // after this click returns, so it finds the dialog.
                verifyCode(code);
                loadingDialog = new CountdownProgressDialog(PhoneNumberChangeActivity.this, getString(R.string.connect_required), false);
                loadingDialog.show();
                break;

            case R.id.btn_phone_number_change_confirm:             //确认修改按钮
                String newAccountInput = newAccountEdit.getText().toString();

                /*账号格式不正确时弹窗提示*/
                if (!CommUtils.matchesContextPattern(this, newAccount) && !CommUtils.matchesPatternSafe(newAccount)) {
                    if ("email".equals(accountMode)) {
                        final ConfirmDialog dialog = ConfirmDialog.getInstance();
                        dialog.show(PhoneNumberChangeActivity.this, PhoneNumberChangeActivity.this.getText(R.string.attention_title).toString(), PhoneNumberChangeActivity.this.getText(R.string.email_style_error).toString(), PhoneNumberChangeActivity.this.getText(R.string.button_ok).toString(), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                    } else {
                        final ConfirmDialog dialog = ConfirmDialog.getInstance();
                        dialog.show(PhoneNumberChangeActivity.this, PhoneNumberChangeActivity.this.getText(R.string.attention_title).toString(), PhoneNumberChangeActivity.this.getText(R.string.mobile_is_wrong).toString(), PhoneNumberChangeActivity.this.getText(R.string.button_ok).toString(), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                    }
                    break;
                }

                // 手机号需要先选择国家
                if (CommUtils.matchesContextPattern(this, newAccount) && (selectedCountry == null)) {
                    IoCtrl.connect(PhoneNumberChangeActivity.this, PhoneNumberChangeActivity.this.getString(R.string.country_required));
                    return;
                }

                String newCode = newCodeEdit.getText().toString();

                // The same 1 to 6 character rule as step one applies to the new account's code.
                if (TextUtils.isEmpty(newCode) || newCode.length() > 6) {
                    final ConfirmDialog dialog = ConfirmDialog.getInstance();
                    dialog.show(PhoneNumberChangeActivity.this, PhoneNumberChangeActivity.this.getText(R.string.attention_title).toString(), PhoneNumberChangeActivity.this.getText(R.string.verify_code_err).toString(), PhoneNumberChangeActivity.this.getText(R.string.button_ok).toString(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    break;
                } else if (newAccount != null) {
                    // 输入框中的账号必须与已获取验证码的账号一致
                    if (!newAccountInput.equals(newAccount)) {
                        IoCtrl.connect(PhoneNumberChangeActivity.this, PhoneNumberChangeActivity.this.getString(R.string.disagree));
                        break;
                    }
                    // When the check returns "0" with step at 2, the check-code handler submits
                    // newAccount.
                    verifyCode(newCode);
                    loadingDialog = new CountdownProgressDialog(PhoneNumberChangeActivity.this, getString(R.string.connect_required), false);
                    loadingDialog.show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared timer is reset when the screen is created, so each new screen starts from a
        // reset timer.
        sessionManager = VerifyCodeTimer.getInstance();
        sessionManager.reset(this);
        //生命周期--此时初始化
        setContentView(R.layout.activity_phone_number_change);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reset again on destroy, alongside the stop and reset done by closeScreen and by a
        // successful change.
        sessionManager.reset(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping on pause halts the ticks while the screen is hidden; onResume starts them
        // again.
        sessionManager.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes only when the timer reports it is counting but not running, that is, after a
        // pause, and not while ticks are still live.
        if (sessionManager.isCounting(this)) {
            if (!sessionManager.isRunning()) {
                sessionManager.resume(this, this);
            }
        }
    }

    @Override
    public void onFinish() {
        // onFinish moves to the UI thread to restore the send button and clear the busy flag.
        runOnUiThread(this::resetSendButtons);
    }
}
