/*
 * Runs the maintenance screen for one camera, named by the "_did" intent extra. Tapping a row
 * opens a confirm TipDialog, and confirming runs resetSettings, rebootDevice or formatStorage.
 * Each of these first passes checkOnline, then opens a CountdownProgressDialog held in
 * progressDialog and sends a CMD_Head through the shared IpCamManager. Replies and connection
 * changes come in through the IpCamInterFace callbacks, which repost them to messageHandler on the
 * main looper. The handler updates the device bean's online state, completes the login once a
 * connection comes up, and closes progressDialog and shows the outcome when a command reply
 * arrives. onResume registers this activity as the manager's interface each time the screen
 * resumes.
 */
package com.tortarix.ipcam.android.device.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.db.DatabaseHelper;
import app.ui.CountdownProgressDialog;
import app.ui.InputDialog;
import app.ui.TipDialog;
import app.util.ByteUtils;
import app.util.CommUtils;

import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.ipcam.lib.control.Ret_Cmd;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;

import java.util.ArrayList;

public class MaintainDeviceActivity extends AppCompatActivity implements OnClickListener, IpCamInterFace {
    /**
     * The device this screen acts on. The handler compares each incoming did with it to decide
     * whether to show messages here. Online-state updates still apply to any device that
     * HostFragment.findDevice resolves.
     */
    private String deviceDid;
    private HostDevBean hostDevice;
    /**
     * Only the most recent dialog is referenced, because each action replaces it. Handler cases
     * dismiss it and then set it to null, so a later reply does not dismiss it a second time.
     */
    private CountdownProgressDialog progressDialog = null;

    private TextView titleView;
    private RelativeLayout resetButton;
    private RelativeLayout formatButton;

    /**
     * Stays null when getInstance returns null. In that case onCreate returns before the toolbar
     * and row listeners are set up, and onResume skips registration.
     */
    private IpCamManager ipCamManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintain_device);
        getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        if (intent != null) {
            deviceDid = intent.getStringExtra("_did");
            hostDevice = HostFragment.findDevice(deviceDid);

            ipCamManager = IpCamManager.getInstance();
            if (ipCamManager == null) {
                // Shows the error and stops setup here, so no toolbar or click listeners are
                // attached.
                IoCtrl.connect(this, this.getString(R.string.ipc_connect_error4));
                return;
            }
        }

        initToolbar();

        resetButton = findViewById(R.id.item_reset);
        resetButton.setOnClickListener(this);

        formatButton = findViewById(R.id.item_format);
        formatButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ipCamManager != null) {
            ipCamManager.setIpCamInterFace(this);
        }
    }

    /**
     * Sends command 0x8114 with value 0. formatStorage sends the same command with value 1, so the
     * value picks the action. The 0x8115 case in messageHandler closes the dialog and reports the
     * result.
     */
    private void resetSettings() {
        if (!checkOnline(this, hostDevice)) {
            return;
        }

        progressDialog = new CountdownProgressDialog(this, getString(R.string.ipc_progress_reset), false);
        progressDialog.show();
        byte[] valueBuf = IoCtrl.IntBytes4.encode(0);
        CMD_Head cmdHead = new CMD_Head(deviceDid, 0, 0x8114, valueBuf);
        ipCamManager.sendCmd(cmdHead);
    }

    /**
     * Sends command 0x0380 with an 8-byte encoded zero. No handler case matches a reply to it. The
     * dialog it opens is closed by the handler only in the disconnect, failed-login or 0x8115
     * cases.
     */
    private void rebootDevice() {
        if (!checkOnline(this, hostDevice)) {
            return;
        }

        progressDialog = new CountdownProgressDialog(this, getString(R.string.ipc_progress_reboot), false);
        progressDialog.show();

        byte[] valueBuf = IoCtrl.IntBytes8.encode(0);
        CMD_Head cmdHead = new CMD_Head(deviceDid, 0, 0x0380, valueBuf);
        ipCamManager.sendCmd(cmdHead);
    }

    private void formatStorage() {
        if (!checkOnline(this, hostDevice)) {
            return;
        }

        progressDialog = new CountdownProgressDialog(this, getString(R.string.ipc_progress_format), false);
        progressDialog.show();
        byte[] valueBuf = IoCtrl.IntBytes4.encode(1);
        CMD_Head cmdHead = new CMD_Head(deviceDid, 0, 0x8114, valueBuf);
        ipCamManager.sendCmd(cmdHead);
    }

    /**
     * Returns true only when dev.online is 2, which the handler sets after a successful login
     * reply. States 0 and 1 show a message and return false. State 3, a rejected password, opens a
     * password prompt. Any other value, such as 5 for a locked account, returns false with no
     * message.
     */
    public boolean checkOnline(Context context, final HostDevBean dev) {
        if (dev.online == 1) {
            IoCtrl.connect(context, context.getString(R.string.ipc_default_waite_connect));
            return false;
        } else if (dev.online == 0) {
            IoCtrl.connect(context, context.getString(R.string.ipc_disconnec_text));
            return false;
        } else if (dev.online == 2) {
            return true;
        } else if (dev.online == 3) {
            // Login was rejected: ask for the device password and reconnect
            final InputDialog q = new InputDialog();
            q.showConfirm(context, getString(R.string.ipc_setting_device_password), getString(R.string.ipc_dialog_cancle_button_text), getString(R.string.ipc_dialog_confirm_button_text),
                    new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            q.dismiss();
                        }
                    }, new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            q.dismiss();
                            dev.online = 1;
                            dev.pw = q.getInputText();
                            ipCamManager.connect(dev.did, dev.pw);
                        }
                    });
            return false;
        }
        return false;
    }

    /**
     * Dispatches on the clicked view's id. Each of the three ids opens a TipDialog. Cancel only
     * closes the dialog, while confirm closes it and then starts the matching action.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.item_reset) {
            final TipDialog q = new TipDialog();
            q.showMessage(this, getText(R.string.ipc_tip_title).toString(), getString(R.string.ipc_reset_message), getText(R.string.ipc_dialog_cancle_button_text).toString(),
                    getText(R.string.ipc_dialog_confirm_button_text).toString(), new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            q.dismiss();
                        }
                    }, new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            q.dismiss();
                            resetSettings();
                        }
                    });
        } else if (view.getId() == R.id.item_reboot) {
            final TipDialog q = new TipDialog();
            q.showMessage(this, getText(R.string.ipc_tip_title).toString(), getString(R.string.ipc_reboot_message), getText(R.string.ipc_dialog_cancle_button_text).toString(),
                    getText(R.string.ipc_dialog_confirm_button_text).toString(), new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            q.dismiss();
                        }
                    }, new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            q.dismiss();
                            rebootDevice();
                        }
                    });
        } else if (view.getId() == R.id.item_format) {
            final TipDialog q = new TipDialog();
            q.showMessage(this, getText(R.string.ipc_tip_title).toString(), getString(R.string.ipc_format_message), getText(R.string.ipc_dialog_cancle_button_text).toString(),
                    getText(R.string.ipc_dialog_confirm_button_text).toString(), new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            q.dismiss();
                        }
                    }, new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            q.dismiss();
                            formatStorage();
                        }
                    });
        }
    }

    /**
     * Packs the did and the reply payload into a Bundle and posts it to messageHandler, whose main
     * looper runs the handling on the UI thread. Only the first element of ioCtrlType is used, and
     * it becomes msg.what.
     */
    @Override
    public void onCmdIn(P2p_Action_Response action) {
        if (action != null) {
            int[] command;
            byte[] value;
            String did;

            Ret_Cmd result = action.ret_CmdIn;
            value = result.data;
            command = result.ioCtrlType;
            did = action.did;

            Bundle msgData = new Bundle();
            msgData.putString("did", did);
            msgData.putByteArray("resp", value);

            Message msg = messageHandler.obtainMessage();
            msg.what = command[0];
            msg.setData(msgData);
            messageHandler.sendMessage(msg);
        }
    }

    /**
     * Posts the connection result code as msg.what with a null payload. Connection codes (0, 1, 2)
     * and command codes (0x0010, 0x8115) therefore share one switch in messageHandler.
     */
    @Override
    public void onConnect(P2p_Action_Response action) {
        if (action != null) {
            String did;
            int res;

            did = action.did;
            res = action.ret_Connect;

            Bundle msgData = new Bundle();
            msgData.putString("did", did);
            msgData.putByteArray("resp", null);

            Message msg = messageHandler.obtainMessage();
            msg.what = res;
            msg.setData(msgData);
            messageHandler.sendMessage(msg);
        }
    }

    @Override
    public void onCmdOut(P2p_Action_Response action) {
    }

    @Override
    public void onVideo(P2p_Action_Response action) {
    }

    @Override
    public void onLanSearch(ArrayList devices) {

    }

    /**
     * Runs on the main looper. It resolves the device bean from the message's did each time and
     * ignores messages for a did that findDevice does not resolve.
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            HostDevBean curDev = null;
            Bundle msgData;
            String did;
            byte[] data;

            msgData = msg.getData();
            data = msgData.getByteArray("resp");
            did = msgData.getString("did");
            curDev = HostFragment.findDevice(did);

            if (curDev == null || did == null) {
                return;
            }

            switch (msg.what) {
                // A connection result of 0 marks the device offline. The dialog is closed and the
                // message shown only when that device is the one on this screen.
                case 0:
                    if (did.equals(deviceDid)) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                        IoCtrl.connect(MaintainDeviceActivity.this, getString(R.string.ipc_disconnec_text));
                    }
                    curDev.online = 0;
                    break;

                // A connection result of 2 sets online to 1 while the login is pending. It then
                // sends login command 0x0010 with the stored password, the "isOversea" preference
                // narrowed to a byte, and the device's authid. The reply comes back as case
                // 0x0010.
                case 2:
                    curDev.online = 1;

                    int isOversea = CommUtils.getPrefInt(MaintainDeviceActivity.this, "isOversea");
                    CMD_Head cmdHead = new CMD_Head(did, 0, 0x0010, IoCtrl.Buffer72.encodeAt65(curDev.pw.getBytes(), (byte) isOversea, curDev.authid));
                    ipCamManager.sendCmd(cmdHead);
                    Log.i("aaaa", "IOCTRL_DEV_LOGIN sent");
                    break;

                case 1:
                    curDev.online = 1;
                    break;

                // Handles the login reply, where data[0] is the result. A result of 0 sets online
                // to 2. A result of 3 sets online to 5 and shows the locked-account message. Any
                // other nonzero result marks a wrong password, disconnects, and sets online to 3,
                // so the next checkOnline prompts for a password.
                case 0x0010: {
                    if (data == null) {
                        return;
                    }

                    int ret = data[0];
                    if (ret == 0) {
                        curDev.online = 2;
                        // Saves the password to the database only when the previous reply had
                        // marked it wrong. This persists a password newly entered through the
                        // prompt.
                        if (curDev.iswrongpwd) {
                            curDev.iswrongpwd = false;
                            DatabaseHelper.getInstance(MaintainDeviceActivity.this).updateDevicePassword(curDev.pw, curDev.id);
                        }

                        // The reply's flags are only ever set to true here, never cleared. A
                        // device that stops reporting a feature keeps its flag from an earlier
                        // login.
                        if (data[11] == 1) {
                            curDev.issupportmonthflag = true;
                        }

                        // Feature bits reported in the login reply
                        int flag = data[8];
                        if ((flag & 0x01) == 0x01) {
                            curDev.issupportplanflag = true;
                        }

                        if ((flag & 0x02) == 0x02) {
                            curDev.isresetflag = true;
                        }

                        if ((flag & 0x04) == 0x04) {
                            curDev.isrulerviewflag = true;
                        }

                        if ((flag & 0x08) == 0x08) {
                            curDev.iscloudrecordflag = true;
                        }

                        if (did.equals(deviceDid)) {
                            IoCtrl.connect(MaintainDeviceActivity.this, getString(R.string.ipc_connect_sucess));
                        }
                    } else {
                        if (ret == 3) {
                            curDev.online = 5;
                        } else {
                            curDev.iswrongpwd = true;
                            ipCamManager.disConnect(curDev.did);
                            curDev.online = 3;
                        }

                        if (did.equals(deviceDid)) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }

                            if (ret == 3) {
                                IoCtrl.connect(MaintainDeviceActivity.this, getString(R.string.ipc_account_locked_error));
                            } else {
                                IoCtrl.connect(MaintainDeviceActivity.this, getString(R.string.ipc_login_error_2));
                            }
                        }
                    }
                }
                break;

                // Answers both resetSettings and formatStorage, which share command 0x8114. It is
                // not filtered by did. A first int of 0 at offset 0 counts as success, and any
                // other value counts as failure.
                case 0x8115: {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    if (ByteUtils.readInt(data, 0) == 0) {
                        IoCtrl.connect(MaintainDeviceActivity.this, getString(R.string.ipc_setting_success));
                    } else {
                        IoCtrl.connect(MaintainDeviceActivity.this, getString(R.string.ipc_setting_failed));
                    }
                }
                break;
            }
        }
    };


    /**
     * 初始化工具条
     */
    private void initToolbar() {
        // Clears the toolbar's own title so that only the custom titleView shows text. The
        // navigation icon finishes the activity.
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);

        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(R.string.ipc_maintain_title);

        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.mipmap.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
