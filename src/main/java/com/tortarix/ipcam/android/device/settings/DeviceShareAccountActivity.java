/*
 * Lets the user share one device with another account at full or read-only access. onCreate reads
 * the device identifiers from the launching intent and wires the views. Tapping share runs local
 * checks on the typed account, then posts a request whose reply arrives as message 0 on
 * responseHandler. The same handler takes message 1, a user list that shareDevice later checks to
 * refuse accounts already in it, and message 10000, the reply to a logout request made when a
 * server reply has status "-3". All handler work runs on the main thread.
 */
package com.tortarix.ipcam.android.device.settings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.bean.GsonResultBean;
import com.tortarix.ipcam.android.bean.UserDto;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.crypto.config.HttpPostTask;
import app.crypto.config.ServerUrls;

import app.ui.ConfirmDialog;
import app.ui.CountdownProgressDialog;

import app.util.AppPrefs;
import app.util.CommUtils;

public class DeviceShareAccountActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView titleView;
    private EditText accountInput;
    private Button shareButton;
    private RelativeLayout fullAccessLayout;
    private RelativeLayout readOnlyLayout;
    private ImageButton fullAccessCheck;
    private ImageButton readOnlyCheck;

    /**
     * deviceDid is sent as "did" and is the key passed to HostFragment.findDevice. All four values
     * come from intent extras in onCreate and stay null if the intent lacks them.
     */
    private String deviceDid;
    private String deviceId;
    private String devicePassword;
    private String deviceName;
    /**
     * The full access row sets 1 and the read only row sets 2; the value is sent as the "access"
     * parameter.
     */
    private int accessType = 1; // default

    private ArrayList sharedUsers = new ArrayList(); // Replaced by the list received for message 1.

    /**
     * Dismissed and cleared at the start of every handled message, so it never outlives a reply.
     */
    private CountdownProgressDialog loadingDialog = null;

    /**
     * Bound to the main looper, so the dialogs, finish() and view changes in handleMessage run on
     * the UI thread whichever thread sends the message.
     */
    private Handler responseHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }

            // msg.what selects the reply: 0 for the share request, 1 for the user list, 10000 for
            // the logout request; any other value is ignored.
            switch (msg.what) {
                case 10000: {
                    // response to the logout request sent after being kicked out
                    if (msg.obj != null) {
                        GsonResultBean<String> logoutResult = new Gson().fromJson(msg.obj.toString(), new TypeToken<GsonResultBean<String>>() {
                        }.getType());
                        // Only status "0" completes the local logout; any other status, or a reply
                        // that parses to null, leaves the user signed in.
                        if (null != logoutResult && "0".equals(logoutResult.getStatus())) {
                            AppPrefs.finishLogout(DeviceShareAccountActivity.this);
                        }
                    }
                    break;
                }
                case 0: //返回结果
                    if (msg.obj != null) {
                        Log.i("aaaa", "req_input_account_share:" + msg.obj.toString());

                        Gson gson = new Gson();
                        // Parsed with Integer data, although only the status is read below.
                        GsonResultBean resultBean = gson.fromJson(msg.obj.toString(), new TypeToken<GsonResultBean<Integer>>(){}.getType());

                        if (resultBean != null) {
                            // "0" passes the success text to IoCtrl.connect and closes the screen;
                            // "-6" and "-4" pass the account-not-exist text; "-3" releases P2P
                            // sessions and leads to a logout; "-7" passes the already-shared text;
                            // any other status does nothing.
                            if ("0".equals(resultBean.getStatus())) {
                                IoCtrl.connect(DeviceShareAccountActivity.this, getString(R.string.warn_share_success));
                                finish();
                            }
                            else if ("-6".equals(resultBean.getStatus()) || "-4".equals(resultBean.getStatus())) {
                                IoCtrl.connect(DeviceShareAccountActivity.this, getString(R.string.account_is_not_exist));
                            }
                            else if ("-3".equals(resultBean.getStatus())) {
                                // Runs before the dialog appears, so the sessions are released
                                // even if the user never taps OK.
                                HostFragment.releaseP2pSessions();

                                final ConfirmDialog dialog = ConfirmDialog.getInstance();
                                dialog.show(DeviceShareAccountActivity.this, getString(R.string.warn_operation_failed), getString(R.string.warn_apply_session_timeout), getString(R.string.dialog_ok),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();

                                        // The logout request is given this same handler, so its result is
                                        // handled here too.
                                        AppPrefs.requestLogout(DeviceShareAccountActivity.this, responseHandler, 10000);
                                    }
                                });
                            }
                            else if ("-7".equals(resultBean.getStatus())) {
                                IoCtrl.connect(DeviceShareAccountActivity.this, getString(R.string.warn_already_shared));
                            }
                        }
                        else {
                            // A non-null reply that Gson parses to null gives the network error
                            // text, while a null msg.obj gives the service unavailable text below.
                            IoCtrl.connect(DeviceShareAccountActivity.this, getString(R.string.warn_network_error));
                        }
                    }
                    else {
                        IoCtrl.connect(DeviceShareAccountActivity.this, getString(R.string.warn_service_unavailable));
                    }

                    break;

                case 1: //返回结果
                    if (msg.obj != null) {
                        Log.i("aaaaa", "object_shared:" + msg.obj.toString());

                        Gson gson = new Gson();
                        GsonResultBean resultBean = gson.fromJson(msg.obj.toString(), new TypeToken<GsonResultBean<List<UserDto>>>(){}.getType());

                        if (resultBean != null) {
                            if ("0".equals(resultBean.getStatus())) {
                                // On status "0" this list replaces sharedUsers; on any other
                                // status the earlier list, possibly still empty, is kept.
                                sharedUsers = (ArrayList) resultBean.getData();
                            }
                            else if ("-3".equals(resultBean.getStatus())) {
                                // Same "-3" handling as the share reply: release sessions, show
                                // the dialog, and send a logout request answered as message 10000.
                                HostFragment.releaseP2pSessions();

                                final ConfirmDialog dialog = ConfirmDialog.getInstance();
                                dialog.show(DeviceShareAccountActivity.this, getString(R.string.warn_operation_failed), getString(R.string.warn_apply_session_timeout), getString(R.string.dialog_ok),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();

                                            AppPrefs.requestLogout(DeviceShareAccountActivity.this, responseHandler, 10000);
                                        }
                                    });
                            }
                        }
                        else {
                            IoCtrl.connect(DeviceShareAccountActivity.this, getString(R.string.warn_network_error));
                        }
                    }
                    else {
                        IoCtrl.connect(DeviceShareAccountActivity.this, getString(R.string.warn_service_unavailable));
                    }

                    break;

                default:

            }
        }
    };

    /**
     * Three local checks run in order, each returning early on failure: account format, presence
     * in sharedUsers, then the user's own account. Only when all pass is the share request posted,
     * with its reply delivered to responseHandler as message 0.
     */
    private void shareDevice() {
        String account = accountInput.getText().toString();
        // The account is rejected only when both CommUtils checks fail; passing either one is
        // enough to continue.
        if (!CommUtils.matchesPatternSafe(account) && !CommUtils.matchesContextPattern(DeviceShareAccountActivity.this, account)) {
            IoCtrl.connect(this, getString(R.string.account_is_not_exist));

            return;
        }

        // Check if the target account already shared.
        if (!sharedUsers.isEmpty()) {
            Iterator iterator = sharedUsers.iterator();
            while (iterator.hasNext()) {
                UserDto userDto = (UserDto) iterator.next();

                // Exact, case-sensitive comparison with each user's email or phone. For example,
                // if the list holds a user whose phone is "555" and the input is "555", the
                // warning is passed to IoCtrl.connect and no request is sent.
                if (userDto.getEmail().equals(account) || userDto.getPhone().equals(account)) {
                    IoCtrl.connect(DeviceShareAccountActivity.this, getString(R.string.warn_already_shared));

                    return;
                }
            }
        }

        // Check the target account belongs to the owner self.
        if (account.equals(AppPrefs.userEmail) || account.equals(AppPrefs.userPhone)) {
            // This case uses a dialog rather than IoCtrl.connect; its OK button only dismisses the
            // dialog and leaves the screen open for another account.
            final ConfirmDialog dialog = ConfirmDialog.getInstance();
            dialog.show(DeviceShareAccountActivity.this, getString(R.string.warn_operation_failed), getString(R.string.warn_cannot_share_to_self), getString(R.string.dialog_ok),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

            return;
        }

        Map<String, String> mapParams = new HashMap<String, String>();
        // The token is read from preferences on every share, and the pw value comes from the
        // device that HostFragment.findDevice returns for deviceDid.
        mapParams.put("token", AppPrefs.getPref(DeviceShareAccountActivity.this, "token"));
        mapParams.put("did", deviceDid);
        mapParams.put("pwd", HostFragment.findDevice(deviceDid).pw);
        mapParams.put("toAccount", account);
        mapParams.put("deviceId", deviceId);
        // Sent as the decimal string "1" or "2".
        mapParams.put("access", String.valueOf(accessType));

        Map<String, String> mapUrl = new HashMap<>();
        // The URL goes in its own map, which is passed as the first execute argument ahead of the
        // form parameters.
        mapUrl.put("url", ServerUrls.deviceShareUrl);

        // Only the parameter names are logged. The 0 given to HttpPostTask is the what value that
        // routes the reply to the handler's case 0.
        Log.i("aaaa","mapParams:"+mapParams.keySet().toString());
        (new HttpPostTask(responseHandler, 0)).execute(mapUrl, mapParams);
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.device_share_account_toolbar);
        titleView = (TextView)findViewById(R.id.device_share_title);
        titleView.setText(getString(R.string.share_account));

        // The toolbar title is left empty so only titleView shows the screen title; it is cleared
        // before setSupportActionBar takes the toolbar.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_ios_white);
        // Back navigation closes the activity without sending any request.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * The share button and both access rows use this activity as their click listener and are
     * dispatched by view id in onClick. The check icons get no listener, so only taps on the rows
     * change the selection.
     */
    private void initViews() {
        accountInput = (EditText) findViewById(R.id.account_input);

        shareButton = (Button) findViewById(R.id.device_share);
        shareButton.setOnClickListener(this);

        fullAccessLayout = (RelativeLayout) findViewById(R.id.full_access);
        fullAccessLayout.setOnClickListener(this);
        fullAccessCheck = (ImageButton) findViewById(R.id.full_access_check);

        readOnlyLayout = (RelativeLayout) findViewById(R.id.read_only);
        readOnlyLayout.setOnClickListener(this);
        readOnlyCheck = (ImageButton) findViewById(R.id.read_only_check);
    }

    @Override
    public void onClick(View v) {
        // The two rows behave like a radio pair: each marks its own icon checked, marks the other
        // unchecked, and sets accessType.
        switch (v.getId()) {
            case R.id.full_access:
                fullAccessCheck.setImageResource(R.drawable.ic_check_circle_green);
                readOnlyCheck.setImageResource(R.drawable.ic_radio_button_unchecked);

                accessType = 1;
                break;

            case R.id.read_only:
                fullAccessCheck.setImageResource(R.drawable.ic_radio_button_unchecked);
                readOnlyCheck.setImageResource(R.drawable.ic_check_circle_green);

                accessType = 2;
                break;

            case R.id.device_share:
                shareDevice();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_share_account);

        // Keeps the screen on while this activity is shown.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        CommUtils.setTransparentStatusBar(this);

        // Views are wired before the intent extras are read; the extras are only needed once share
        // is tapped.
        initToolbar();
        initViews();

        Intent intent = getIntent();

        if (intent != null) {
            deviceDid = intent.getStringExtra("_did");
            deviceId = intent.getStringExtra("deviceId");
            devicePassword = intent.getStringExtra("dev_pwd");
            deviceName = intent.getStringExtra("name");
        }
    }
}
