/*
 * Shows a device's speaker and microphone volumes on two seek bars, reads the current values from
 * the device on each resume, and writes both back whenever the user lets go of a bar. Camera
 * manager callbacks (onCmdIn, onConnect) are repacked into a Message keyed by response type and
 * device id. They are posted to messageHandler, which runs on the main looper so it may touch
 * views. The handler updates the shared device record's online state, logs in after a connect, and
 * fills in or confirms the volumes. micVolume and speakerVolume are shared by the seek-bar
 * listener, the handler and saveVolume.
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
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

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

import app.ui.InputDialog;
import app.ui.CountdownProgressDialog;

import app.util.ByteUtils;
import app.util.CommUtils;

import app.db.DatabaseHelper;

public class VolumeSettingActivity extends AppCompatActivity implements IpCamInterFace, SeekBar.OnSeekBarChangeListener {

    private TextView titleText;

    /**
     * Manager singleton taken in onCreate; onResume registers this activity as its listener before
     * any request is sent.
     */
    private IpCamManager ipCamManager = null;
    /**
     * Current volumes, written by the seek-bar listener, by a volume-info reply, and, for the
     * speaker in doorbell mode, by the stored device record; saveVolume sends both together.
     */
    private int micVolume = 0;
    private int speakerVolume = 0;
    /**
     * Device id from the launch intent; replies for other ids still update their own records but
     * never this screen's views or dialog.
     */
    private String did;
    private TextView speakerValueText;
    private TextView micValueText;
    private SeekBar speakerSeekBar;
    private SeekBar micSeekBar;
    /**
     * Holds at most one dialog; every branch that ends a wait dismisses it and sets it to null, so
     * a later reply finds null and does nothing.
     */
    private CountdownProgressDialog loadingDialog = null;
    /**
     * From the "isfromdoorbell" extra; hides the microphone controls and skips reading volumes
     * from the device.
     */
    private boolean isFromDoorbell = false;
    private HostDevBean hostDevBean;

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        titleText = findViewById(R.id.title_text);
        titleText.setText(R.string.Devcie_Setting_Volume);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.icon_Return);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            //得到消息中的Bundle
            Bundle resBundle = msg.getData();
            //得到Bundle中的数据
            byte[] arrays = resBundle.getByteArray("resp");

            String did = resBundle.getString("did");
            // The message may come from any device reporting to the manager, so online state is
            // kept for all known devices; ids with no record, or no id at all, are dropped.
            HostDevBean devBean = HostFragment.findDevice(did);
            if (devBean == null || did == null)
                return;

            switch (msg.what) {
                // Any device is marked offline (0), but only the device shown here gets its dialog
                // closed and a failure notice.
                case 0: // connect failed
                    if (did.equals(VolumeSettingActivity.this.did)) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        IoCtrl.connect(VolumeSettingActivity.this, getString(R.string.CONNECT_FAILED));
                    }
                    devBean.online = 0;
                    break;
                case 1: // connecting
                    devBean.online = 1;
                    break;
                case 2: // connected, log in
                    devBean.online = 1;
                    int coption = CommUtils.getPrefInt(VolumeSettingActivity.this, "isOversea");
                    // The login payload is built from the stored password, the "isOversea"
                    // preference as one byte and the auth id; the reply is handled as type 16
                    // below.
                    CMD_Head head = new CMD_Head(did, 0, 16, IoCtrl.Buffer72.encodeAt65(devBean.pw.getBytes(), (byte) coption, devBean.authid));
                    ipCamManager.sendCmd(head);
                    Log.i("aaaa", "IOCTRL_DEV_LOGIN sent");
                    break;
                case 16: // login response
                    if (arrays == null) return;
                    // Byte 0 is the result: 0 accepted, 3 no permission (online 5), anything else
                    // a wrong password, which disconnects and sets online 3 so checkDeviceOnline
                    // offers a password prompt.
                    if (arrays[0] == 0) {
                        // A password that failed before and now works was typed into the prompt,
                        // so it is written to the database.
                        if (devBean.iswrongpwd) {
                            devBean.iswrongpwd = false;
                            DatabaseHelper.getInstance(VolumeSettingActivity.this).updateDevicePassword(devBean.pw, devBean.id);
                        }
                        // Byte 11 equal to 1 marks month support; like the flags below it is only
                        // ever set here, never cleared.
                        if (arrays[11] == 1) {
                            devBean.issupportmonthflag = true;
                        }
                        // Byte 8 is a bit set, one capability per bit: 1 plan, 2 reset, 4 ruler
                        // view, 8 cloud record; for example 0x05 sets the plan and ruler view
                        // flags.
                        if ((arrays[8] & 1) == 1) {
                            devBean.issupportplanflag = true;
                        }
                        if ((arrays[8] & 2) == 2) {
                            devBean.isresetflag = true;
                        }
                        if ((arrays[8] & 4) == 4) {
                            devBean.isrulerviewflag = true;
                        }
                        if ((arrays[8] & 8) == 8) {
                            devBean.iscloudrecordflag = true;
                        }
                        devBean.online = 2;
                        if (did.equals(VolumeSettingActivity.this.did)) {
                            IoCtrl.connect(VolumeSettingActivity.this, getString(R.string.CONNECT_SUCCESS));
                        }
                    } else {
                        if (arrays[0] == 3) {
                            devBean.online = 5;
                        } else {
                            devBean.iswrongpwd = true;
                            ipCamManager.disConnect(devBean.did);
                            devBean.online = 3;
                        }
                        if (did.equals(VolumeSettingActivity.this.did)) {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }
                            if (arrays[0] == 3) {
                                IoCtrl.connect(VolumeSettingActivity.this, getString(R.string.USER_NO_AUTH_LIMIT));
                            } else {
                                IoCtrl.connect(VolumeSettingActivity.this, getString(R.string.WRONG_PASSWORD));
                            }
                        }
                    }
                    break;
                case 33049: // volume info
                    if (!did.equals(VolumeSettingActivity.this.did)) break;
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // The reply holds two 4-byte ints, microphone at offset 0 and speaker at
                    // offset 4, the same order saveVolume encodes; setProgress also fires
                    // onProgressChanged, which stores the same values again.
                    micVolume = ByteUtils.readInt(arrays, 0);
                    speakerVolume = ByteUtils.readInt(arrays, 4);
                    speakerSeekBar.setProgress(speakerVolume);
                    speakerValueText.setText(String.valueOf(speakerVolume));
                    micSeekBar.setProgress(micVolume);
                    micValueText.setText(String.valueOf(micVolume));
                    break;
                case 33051: // volume set result
                    if (!did.equals(VolumeSettingActivity.this.did)) break;
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // A result of 0 means the save succeeded; any other value means it failed.
                    if (ByteUtils.readInt(arrays, 0) != 0) {
                        IoCtrl.connect(VolumeSettingActivity.this, getString(R.string.DEVICE_VOICE_VOLUME_SAVE_ERROR));
                    } else {
                        IoCtrl.connect(VolumeSettingActivity.this, getString(R.string.LOOK_HISTORY_SUCCEED));
                    }
                    break;
            }
        }
    };

    private void saveVolume() {
        // Sends only while the device is logged in (online 2); otherwise checkDeviceOnline shows
        // why and nothing is sent or awaited.
        if (checkDeviceOnline(VolumeSettingActivity.this, hostDevBean)) {
            byte[] bytes = IoCtrl.TwoIntBytes8B.encode(micVolume, speakerVolume);
            CMD_Head head = new CMD_Head(did, 0, 33050, bytes);
            ipCamManager.sendCmd(head);

            loadingDialog = new CountdownProgressDialog(this, getString(R.string.DEVICE_TRY_SAVE), false);
            loadingDialog.show();
        }
    }

    /**
     * Returns true only for online 2; 1 shows a connecting notice, 3 prompts for a password, 0
     * shows a failure, and any other value, such as 5, returns false with no notice.
     */
    public boolean checkDeviceOnline(Context context, HostDevBean data) {
        if (data.online == 2) {
            return true;
        } else if (data.online == 1) {
            IoCtrl.connect(context, context.getString(R.string.CONNECT_ING));
        } else if (data.online == 3) {
            InputDialog dialog = new InputDialog();
            dialog.showConfirm(
                    context,
                    getString(R.string.HintDlg_Info),
                    getString(R.string.INPUT_PASSWORD),
                    getString(R.string.RETRY),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Online goes to 1 before reconnecting, so further saves show
                            // "connecting"; the new password is kept in the record, used for login
                            // in case 2, and saved to the database once login succeeds.
                            data.online = 1;
                            data.pw = dialog.getInputText();
                            ipCamManager.connect(data.did, data.pw);
                        }
                    });
        } else if (data.online == 0) {
            IoCtrl.connect(context, context.getString(R.string.CONNECT_FAILED));
        }
        return false;
    }

    @Override
    public void onCmdIn(P2p_Action_Response resExample) {
        // Only the first ioCtrlType becomes message.what, so the handler's switch dispatches on
        // the command type and reads the payload from "resp".
        if (resExample != null) {
            Ret_Cmd retCmd = resExample.ret_CmdIn;
            byte[] arrays = retCmd.data;
            int[] ioCtrlType = retCmd.ioCtrlType;
            String did = resExample.did;

            Bundle resBundle = new Bundle();//创建一个Bundle对象
            resBundle.putString("did", did);
            resBundle.putByteArray("resp", arrays);

            Message message = messageHandler.obtainMessage(); //创建一个Message对象
            message.what = ioCtrlType[0];         //把指标放进Message对象
            message.setData(resBundle);           //把放有数据的Bundle绑到Message上

            messageHandler.sendMessage(message);  //发送该Message
        }
    }

    @Override
    public void onCmdOut(P2p_Action_Response resExample) {

    }

    @Override
    public void onVideo(P2p_Action_Response resExample) {

    }

    @Override
    public void onConnect(P2p_Action_Response resExample) {
        // The connection status becomes message.what, matching handler cases 0 to 2; "resp" is
        // null because a status has no payload.
        if (resExample != null) {
            String did = resExample.did;

            Bundle resBundle = new Bundle();//创建一个Bundle对象
            resBundle.putString("did", did);
            resBundle.putByteArray("resp", null);

            Message message = messageHandler.obtainMessage(); //创建一个Message对象
            message.what = resExample.ret_Connect;         //把指标放进Message对象
            message.setData(resBundle);           //把放有数据的Bundle绑到Message上

            messageHandler.sendMessage(message);  //发送该Message
        }
    }

    @Override
    public void onLanSearch(ArrayList resExamples) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_volumesetting);

        // The screen stays on while this activity is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        CommUtils.setTransparentStatusBar(this);

        Intent intent = getIntent();
        // If no manager is available, a notice is shown and the activity closes before any view is
        // set up.
        if (intent != null) {
            did = intent.getStringExtra("did");
            hostDevBean = HostFragment.findDevice(did);
            isFromDoorbell = intent.getBooleanExtra("isfromdoorbell", false);

            ipCamManager = IpCamManager.getInstance();
            if (ipCamManager == null) {
                IoCtrl.connect(this, getString(R.string.CONNECT_SERVER_ING));
                finish();
                return;
            }
        }

        initToolbar();

        speakerValueText = findViewById(R.id.speaker_text);
        micValueText = findViewById(R.id.mic_text);
        speakerSeekBar = findViewById(R.id.speaker_seekbar);
        micSeekBar = findViewById(R.id.mic_seekbar);
        speakerSeekBar.setOnSeekBarChangeListener(this);
        micSeekBar.setOnSeekBarChangeListener(this);

        RelativeLayout rlMic = findViewById(R.id.rlmic);
        // In doorbell mode only the speaker row stays, filled from the value stored in the device
        // record, since onResume sends no read request.
        if (isFromDoorbell) {
            rlMic.setVisibility(View.GONE);
            micSeekBar.setVisibility(View.GONE);
            speakerVolume = hostDevBean.speaker_volume;
            speakerSeekBar.setProgress(speakerVolume);
            speakerValueText.setText(String.valueOf(speakerVolume));
        }

        // Ids starting with "EIOT" also hide the microphone controls, but onResume still reads
        // both volumes.
        if (did.startsWith("EIOT")) {
            rlMic.setVisibility(View.GONE);
            micSeekBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Both bars share this listener and are told apart by view id; it runs for user drags and
        // for setProgress calls from code.
        if (seekBar.getId() == R.id.speaker_seekbar) {
            speakerValueText.setText(String.valueOf(progress));
            speakerVolume = progress;
        } else if (seekBar.getId() == R.id.mic_seekbar) {
            micValueText.setText(String.valueOf(progress));
            micVolume = progress;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Saving only when a drag ends sends one command per gesture instead of one per progress
        // step; both volumes go in each command.
        saveVolume();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the manager's callbacks come back here after another screen has
        // been shown.
        ipCamManager.setIpCamInterFace(this);

        if (isFromDoorbell) return;

        // The read request carries a 4-byte zero payload; the volume values are handled in the
        // handler's volume-info case, which also closes this dialog.
        byte[] bytes = IoCtrl.ZeroIntBytes4.encode();
        CMD_Head head = new CMD_Head(did, 0, 33048, bytes);
        ipCamManager.sendCmd(head);

        loadingDialog = new CountdownProgressDialog(this, getString(R.string.DEVICE_TRY_SAVE), true);
        loadingDialog.show();
    }
}
