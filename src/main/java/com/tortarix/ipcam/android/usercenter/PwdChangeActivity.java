/*
 * Lets a signed-in user change the account password: three inputs are checked locally in a fixed
 * order, then the old and new passwords, each passed through AesUtils.encryptSecondary, are posted
 * with the session token and the account's phone or email. The reply arrives on the main-thread
 * handler, which dismisses the loading dialog, parses a GsonResultBean and, on status "0", stores
 * the encrypted new password and the returned token before closing. Other statuses show a message,
 * and one of them leads to a logout request whose reply comes back to the same handler. Touches
 * outside a focused input hide the soft keyboard.
 */
package com.tortarix.ipcam.android.usercenter;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.bean.GsonResultBean;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import app.ui.ConfirmDialog;
import app.ui.CountdownProgressDialog;

import app.util.AppPrefs;
import app.util.CommUtils;

import app.crypto.config.AesUtils;
import app.crypto.config.HttpPostTask;
import app.crypto.config.ServerUrls;

public class PwdChangeActivity extends AppCompatActivity {

    private EditText oldPwdInput;
    private EditText newPwdInput;
    private EditText confirmPwdInput;
    private Button submitButton;

    /**
     * Filled from the intent extras in onCreate; attemptChange sends phone when it is non-blank
     * and falls back to email otherwise.
     */
    private String phone;
    private String email;

    /**
     * Non-null only between attemptChange starting a request and the handler receiving its reply,
     * which dismisses it and clears the field.
     */
    private CountdownProgressDialog loadingDialog = null;

    /**
     * Trimmed plaintext new password, set just before the request so the handler can save its
     * encrypted form after attemptChange has returned.
     */
    private String sentNewPwd;

    /**
     * Bound to the main looper so replies can touch dialogs and views. Case 1 matches the code
     * given to HttpPostTask in attemptChange, and case 10000 matches the code given to
     * AppPrefs.requestLogout.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Dismissed before anything else, so the spinner closes on every outcome,
                    // including a null or unparsable reply.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }

                    Object response = msg.obj;
                    if (response != null) {
                        final Gson gson = new Gson();
                        final Type resultType = new TypeToken<GsonResultBean<String>>() {
                        }.getType();
                        GsonResultBean<String> resultBean = null;
                        // A body that Gson cannot parse is treated like a missing body and shows
                        // the same user_info_fail message.
                        try {
                            resultBean = gson.fromJson(response.toString(), resultType);
                        } catch (JsonParseException e) {
                            resultBean = null;
                        }
                        if (resultBean == null) {
                            IoCtrl.connect(PwdChangeActivity.this, getString(R.string.user_info_fail));
                            break;
                        }
                        String status = resultBean.getStatus();
                        if ("0".equals(status)) {
                            // This uses the trimmed new password that was sent with the request.
                            // attemptChange compares the old password against the stored value, so
                            // a second change in the same session is checked against this one.
                            String mPassword = AesUtils.encryptSecondary(sentNewPwd);
                            AppPrefs.userPwd = mPassword;
                            CommUtils.putPrefString(PwdChangeActivity.this, "user_pwd", mPassword);
                            // The token returned in the data field replaces the stored one, so
                            // later requests use it.
                            AppPrefs.putString(PwdChangeActivity.this, "token", resultBean.getData());
                            IoCtrl.connect(PwdChangeActivity.this, getString(R.string.change_success));
                            PwdChangeActivity.this.finish();
                        } else {
                            // Two separate chains: the first covers -2 to -5 and the second -6 to
                            // -9, so a status matches at most one branch. Any other non-zero
                            // status shows nothing and leaves the screen open for another try.
                            if ("-2".equals(status)) {
                                IoCtrl.connect(PwdChangeActivity.this, getString(R.string.register_error_2));
                            } else if ("-3".equals(status)) {
                                // Sessions are released straight away, but the logout request is
                                // only sent once the user taps the dialog's button.
                                HostFragment.releaseP2pSessions();
                                final ConfirmDialog dialog = ConfirmDialog.getInstance();
                                dialog.show(PwdChangeActivity.this, getText(R.string.error_title).toString(),
                                        getString(R.string.login_another), getString(R.string.btn_yes),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                                AppPrefs.requestLogout(PwdChangeActivity.this, handler, 10000);
                                            }
                                        });
                            } else if ("-4".equals(status)) {
                                IoCtrl.connect(PwdChangeActivity.this, getString(R.string.login_error_4));
                            } else if ("-5".equals(status)) {
                                IoCtrl.connect(PwdChangeActivity.this, getString(R.string.login_error_5));
                            }

                            if ("-6".equals(status)) {
                                IoCtrl.connect(PwdChangeActivity.this, getString(R.string.change_error_0));
                            } else if ("-7".equals(status)) {
                                IoCtrl.connect(PwdChangeActivity.this, getString(R.string.change_error_1));
                            } else if ("-8".equals(status)) {
                                IoCtrl.connect(PwdChangeActivity.this, getString(R.string.error_reason_8));
                            } else if ("-9".equals(status)) {
                                IoCtrl.connect(PwdChangeActivity.this, getString(R.string.error_reason_9));
                            }
                        }
                    } else {
                        IoCtrl.connect(PwdChangeActivity.this, getString(R.string.user_info_fail));
                    }
                    break;
                case 10000:
                    Object logoutResponse = msg.obj;
                    // The logout is completed only when the reply parses to status "0"; a null
                    // body or any other status leaves the user on this screen.
                    if(logoutResponse != null) {
                        final Gson gson = new Gson();
                        final Type resultType = new TypeToken<GsonResultBean<String>>() {
                        }.getType();
                        final GsonResultBean<String> logoutResultBean = gson.fromJson(logoutResponse.toString(), resultType);
                        if (logoutResultBean != null && "0".equals(logoutResultBean.getStatus())) {
                            AppPrefs.finishLogout(PwdChangeActivity.this);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Does nothing when the focused view has no window token.
     */
    private void hideKeyboard(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void initViews() {
        final Toolbar editToolbar = (Toolbar) findViewById(R.id.toolbar);
        final TextView title = (TextView) findViewById(R.id.toolbar_title);
        title.setText(R.string.text_change_pwd);
        editToolbar.setTitle("");
        setSupportActionBar(editToolbar);
        editToolbar.setNavigationIcon(R.drawable.nx_navbar_back_btn);
        editToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        oldPwdInput = (EditText) findViewById(R.id.current_pwd_input);
        newPwdInput = (EditText) findViewById(R.id.password_input);
        confirmPwdInput = (EditText) findViewById(R.id.password_confirm_input);
        submitButton = (Button) findViewById(R.id.confirm_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                attemptChange();
            }
        });
    }

    /**
     * Returns true only for an EditText and a touch outside its bounds in window coordinates.
     * Example: a field at left 40 with width 200 spans 40 to 240, so x 100 is inside (false) and x
     * 240 counts as outside (true) because the comparisons are strict. A null or non-EditText view
     * always gives false, so the keyboard stays.
     */
    private boolean isTouchOutside(View view, MotionEvent event) {
        if (view != null && view instanceof EditText) {
            int[] coordinates = { 0, 0 };
            view.getLocationInWindow(coordinates);
            int left = coordinates[0];
            int top = coordinates[1];
            int bottom = top + view.getHeight();
            int right = left + view.getWidth();
            if ((event.getX() > left && event.getX() < right) && (event.getY() > top && event.getY() < bottom)) {
                // 点击的是输入框区域，保留点击EditText的事件
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the checks in order and stops at the first failure with an error ConfirmDialog, so no
     * loading dialog or request is created unless every check passes.
     */
    public void attemptChange() {
        // All three values are trimmed, so leading and trailing spaces never count as part of a
        // password.
        String oldpwd = oldPwdInput.getText().toString().trim();
        String newpwd = newPwdInput.getText().toString().trim();
        String cfmpwd = confirmPwdInput.getText().toString().trim();
        if (oldpwd.length() == 0) {
            final ConfirmDialog dialog = ConfirmDialog.getInstance();
            dialog.show(PwdChangeActivity.this, getText(R.string.error_title).toString(),
                    getText(R.string.oldpwd_error).toString(), getText(R.string.btn_yes).toString(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

            return;
        }
        if (newpwd.length() == 0) {
            final ConfirmDialog dialog = ConfirmDialog.getInstance();
            dialog.show(PwdChangeActivity.this, getText(R.string.error_title).toString(),
                    getText(R.string.newpwd_error).toString(), getText(R.string.btn_yes).toString(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

            return;
        }
        if (cfmpwd.length() == 0) {
            final ConfirmDialog dialog = ConfirmDialog.getInstance();
            dialog.show(PwdChangeActivity.this, getText(R.string.error_title).toString(),
                    getText(R.string.cfmpwd_error).toString(), getText(R.string.btn_yes).toString(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

            return;
        }

        //check oldpwd if is matched with your old password
        if(!AesUtils.encryptSecondary(oldpwd).equals(AppPrefs.userPwd)) {
            final ConfirmDialog dialog = ConfirmDialog.getInstance();
            dialog.show(PwdChangeActivity.this, getText(R.string.error_title).toString(),
                    getText(R.string.oldpwd).toString(), getText(R.string.btn_yes).toString(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

            return;
        }

        //check newpwd if contains any blank char.
        if (newpwd.contains(" ")) {
            // Because of the trim, only inner spaces reach this check: "ab cd" is rejected, while
            // " abcd " has already become "abcd" and passes.
            final ConfirmDialog dialog = ConfirmDialog.getInstance();
            dialog.show(PwdChangeActivity.this, getText(R.string.error_title).toString(),
                    getText(R.string.pwd_error).toString(), getText(R.string.btn_yes).toString(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

            return;
        }

        //check isValidFormat
        if(!CommUtils.isValidFormat(newpwd)) {
            final ConfirmDialog dialog = ConfirmDialog.getInstance();
            dialog.show(PwdChangeActivity.this, getText(R.string.error_title).toString(),
                    getText(R.string.pwd_error).toString(), getText(R.string.btn_yes).toString(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

            return;
        }

        //check confirmed password if is matched with your new password
        if (!cfmpwd.equals(newpwd)) {
            // Runs after the format check, so a badly formed new password reports pwd_error even
            // when the confirmation also differs.
            final ConfirmDialog dialog = ConfirmDialog.getInstance();
            dialog.show(PwdChangeActivity.this, getText(R.string.error_title).toString(),
                    getText(R.string.pwd_not_matched).toString(), getText(R.string.btn_yes).toString(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

            return;
        }

        //check if new password is same old password
        if(oldpwd.equals(newpwd)) {
            // Compares the trimmed plaintext inputs, so " abc" and "abc" count as the same
            // password.
            final ConfirmDialog dialog = ConfirmDialog.getInstance();
            dialog.show(PwdChangeActivity.this, getText(R.string.error_title).toString(),
                    getText(R.string.newpwd).toString(), getText(R.string.btn_yes).toString(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

            return;
        }

        // Shown only after validation, and dismissed by handler case 1 when the reply arrives.
        loadingDialog = new CountdownProgressDialog(PwdChangeActivity.this, getString(R.string.loading_alarm_hint), false);
        loadingDialog.show();

        String token = AppPrefs.getPref(this, "token");
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", token);
        params.put("appkey", getPackageName());
        params.put("secret", "YOUR_APP_SECRET");
        // Only the test uses the trimmed value; the phone string is sent as received. Example:
        // phone "  " and email "a@b" sends "a@b".
        if (!phone.trim().equals("")) {
            params.put("email_phone", phone);
        } else {
            params.put("email_phone", email);
        }
        // Stored before the task starts so the reply handler has the value to encrypt and save.
        sentNewPwd = newpwd;
        params.put("newp", AesUtils.encryptSecondary(newpwd));
        params.put("oldp", AesUtils.encryptSecondary(oldpwd));

        Map<String, String> urlParam = new HashMap<String, String>();
        urlParam.put("url", ServerUrls.forgetPwdUrl);
        // Code 1 routes the reply to the first case of the handler.
        new HttpPostTask(handler, 1).
                execute(urlParam, params);
    }

    // Hide the soft keyboard when touching outside the focused input
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Acts only on ACTION_DOWN and always passes the event on to super, so the touched view
        // still receives it.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (isTouchOutside(view, event)) {
                // The view is non-null here because isTouchOutside returns false for a null view.
                hideKeyboard(view.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwd_change);
        initViews();
        // The extras are read only here and used later when the user submits.
        email = getIntent().getStringExtra("email");
        phone = getIntent().getStringExtra("phone");
    }
}
