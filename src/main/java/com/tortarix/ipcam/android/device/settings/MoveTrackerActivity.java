/*
 * Shows and changes one camera's motion-tracking switch, for the device named by the "did" intent
 * extra. On resume, if the device is logged in (online == 2), it sends a query with the device's
 * channel and shows a progress dialog. The reply sets the switch and only then attaches its
 * listener, so each later toggle sends the new on/off value through setMoveTracking. Library
 * callbacks are reposted to messageHandler on the main looper, where the connection and login
 * cases match MaintainDeviceActivity's and update the shared device bean. The query reply and the
 * set reply each dismiss progressDialog.
 */
package com.tortarix.ipcam.android.device.settings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.db.DatabaseHelper;
import app.ui.CountdownProgressDialog;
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
import com.kyleduo.switchbutton.SwitchButton;

import java.util.ArrayList;

public class MoveTrackerActivity extends AppCompatActivity implements IpCamInterFace {
    private String deviceDid;
    /**
     * Holds 1 for enabled and 0 for disabled. It starts from the "trackerindex" extra and is
     * overwritten by the 0x817B reply and by setMoveTracking.
     */
    private int trackerIndex = 0;
    private HostDevBean hostDevice;
    private CountdownProgressDialog progressDialog = null;

    private TextView titleView;
    /**
     * Has no change listener until the first 0x817B reply arrives, so toggling it earlier sends
     * nothing.
     */
    private SwitchButton trackerSwitch;

    private IpCamManager ipCamManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_move_tracker);
        getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        if (intent != null) {
            deviceDid = intent.getStringExtra("did");
            trackerIndex = intent.getIntExtra("trackerindex", 0);
            hostDevice = HostFragment.findDevice(deviceDid);

            ipCamManager = IpCamManager.getInstance();
            if (ipCamManager == null) {
                IoCtrl.connect(this, this.getString(R.string.ipc_connect_error4));
                return;
            }
        }

        initToolbar();

        trackerSwitch = findViewById(R.id.switch_tracker);
    }

    /**
     * Registers this activity with the manager on every resume. When the device is online (state
     * 2), it also requests the current setting with 0x817A and the device's channel. In any other
     * state no request is sent, so the switch gets no listener during this visit.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (ipCamManager == null) {
            return;
        }
        ipCamManager.setIpCamInterFace(this);
        if (hostDevice != null && hostDevice.online == 2) {
            byte[] valueBuf = IoCtrl.IntBuffer4B.encode(hostDevice.ch);
            CMD_Head cmdHead = new CMD_Head(deviceDid, 0, 0x817A, valueBuf);
            ipCamManager.sendCmd(cmdHead);

            progressDialog = new CountdownProgressDialog(this, getString(R.string.ipc_progress_getparams), true);
            progressDialog.show();
        }
    }

    /**
     * Maps the switch state to 1 or 0, stores it in trackerIndex, and sends it with command
     * 0x817C. The 0x817D case reports the result.
     */
    private void setMoveTracking(boolean enabled) {
        progressDialog = new CountdownProgressDialog(this, getString(R.string.ipc_progress_setparame), false);
        progressDialog.show();
        trackerIndex = enabled ? 1 : 0;
        byte[] valueBuf = IoCtrl.IntBuffer16.encode(trackerIndex);
        CMD_Head cmdHead = new CMD_Head(deviceDid, 0, 0x817C, valueBuf);
        ipCamManager.sendCmd(cmdHead);
    }

    /**
     * Posts the did and payload to messageHandler, using the first element of ioCtrlType as
     * msg.what, so handling runs on the UI thread.
     */
    @Override
    public void onCmdIn(P2p_Action_Response action) {
        if (action != null) {
            int[] command;
            byte[] value;
            String did;
            Ret_Cmd result;
            result = action.ret_CmdIn;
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
     * Posts the connection result code as msg.what with a null payload. Connection codes share the
     * switch with command codes.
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
     * Looks up the device bean by did for each message and ignores any did that findDevice does
     * not resolve.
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
                // message shown only for this screen's device.
                case 0:
                    if (did.equals(deviceDid)) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                        IoCtrl.connect(MoveTrackerActivity.this, getString(R.string.ipc_disconnec_text));
                    }
                    curDev.online = 0;
                    break;

                // Once the connection is up, sets online to 1 and sends login 0x0010. The login
                // reply in case 0x0010 moves the device to state 2 or records why the login
                // failed.
                case 2:
                    curDev.online = 1;

                    int isOversea = CommUtils.getPrefInt(MoveTrackerActivity.this, "isOversea");
                    CMD_Head cmdHead = new CMD_Head(did, 0, 0x0010, IoCtrl.Buffer72.encodeAt65(curDev.pw.getBytes(), (byte) isOversea, curDev.authid));
                    ipCamManager.sendCmd(cmdHead);
                    Log.i("aaaa", "IOCTRL_DEV_LOGIN sent");
                    break;

                case 1:
                    curDev.online = 1;
                    break;

                // A login result of 0 sets online to 2 and records the feature flags. A result of
                // 3 sets online to 5. Any other nonzero result marks a wrong password,
                // disconnects, and sets online to 3.
                case 0x0010: {
                    if (data == null) {
                        return;
                    }

                    int ret = data[0];
                    if (ret == 0) {
                        curDev.online = 2;
                        if (curDev.iswrongpwd) {
                            curDev.iswrongpwd = false;
                            DatabaseHelper.getInstance(MoveTrackerActivity.this).updateDevicePassword(curDev.pw, curDev.id);
                        }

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
                            IoCtrl.connect(MoveTrackerActivity.this, getString(R.string.ipc_connect_sucess));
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
                                IoCtrl.connect(MoveTrackerActivity.this, getString(R.string.ipc_account_locked_error));
                            } else {
                                IoCtrl.connect(MoveTrackerActivity.this, getString(R.string.ipc_login_error_2));
                            }
                        }
                    }
                }
                break;

                // A first int of 1 checks the switch, and any other value unchecks it. The
                // listener is attached after setChecked, so updating the switch from the reply
                // does not send 0x817C back. Each 0x817B reply replaces the previous listener.
                case 0x817B: {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    trackerIndex = ByteUtils.readInt(data, 0);
                    if (trackerIndex == 1) {
                        trackerSwitch.setChecked(true);
                    } else {
                        trackerSwitch.setChecked(false);
                    }

                    trackerSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            setMoveTracking(b);
                        }
                    });
                }
                break;

                // Reports the result of 0x817C. A first int of 0 at offset 0 counts as success,
                // and any other value counts as failure.
                case 0x817D: {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    if (ByteUtils.readInt(data, 0) == 0) {
                        IoCtrl.connect(MoveTrackerActivity.this, getString(R.string.ipc_setting_success));
                    } else {
                        IoCtrl.connect(MoveTrackerActivity.this, getString(R.string.ipc_setting_failed));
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
        // Clears the toolbar title so that only titleView, which is set to a fixed literal here,
        // shows text. The back icon finishes the activity.
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);

        titleView = (TextView) findViewById(R.id.title);
        titleView.setText("移动跟踪");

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
