/*
 * Shows a camera's total, used and free storage and lets the user format that storage, talking to
 * the device through the shared IpCamManager. onCreate finds the device record from the "_did"
 * extra and checks with checkDeviceOnline that it is logged in. It then either shows sizes already
 * cached on the record (doorbell path) or sends a device info request and waits for the reply. The
 * IpCamInterFace callbacks only pack the device id, reply bytes and a code into a Message for
 * messageHandler. The handler drives the connect, login and reply steps and updates both the
 * shared HostDevBean records and the views, while the activity registers itself as the manager's
 * callback in onResume.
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
import android.widget.Button;
import android.widget.RelativeLayout;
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

import app.db.DatabaseHelper;
import app.ui.CountdownProgressDialog;
import app.ui.InputDialog;
import app.ui.TipDialog;
import app.util.ByteUtils;
import app.util.CommUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StorageSettingActivity extends AppCompatActivity implements View.OnClickListener, IpCamInterFace {
    private String deviceDid;
    private HostDevBean hostDevice;
    /**
     * Set from the "isfromdoorbell" extra. It decides how onCreate first shows the sizes and
     * whether the 817 reply is parsed as tagged text or as a fixed binary layout.
     */
    private boolean isFromDoorbell = false;
    /**
     * Created by formatStorage and onCreate before a request. Every reply or failure case that
     * dismisses it also sets it back to null, so a later case never dismisses the same dialog
     * twice.
     */
    private CountdownProgressDialog progressDialog = null;
    private IpCamManager camManager = null;

    private TextView titleText;
    private TextView totalSizeText;
    private TextView usedSizeText;
    private TextView freeSizeText;
    private RelativeLayout settingLayout;
    private Button formatButton;

    /**
     * Sends the format command (896) only when checkDeviceOnline reports the device logged in.
     * Otherwise checkDeviceOnline has already reported the state or opened the password prompt,
     * and nothing is sent. The 897 case in messageHandler closes the dialog shown here.
     */
    private void formatStorage() {
        if (!checkDeviceOnline(this, hostDevice)) {
            return;
        }

        // A non-cancellable countdown dialog with a count value of 30. The read dialog in onCreate
        // is built without a count.
        progressDialog = new CountdownProgressDialog(this, getString(R.string.text_formatting), false, 30);
        progressDialog.show();

        byte[] param = IoCtrl.IntBytes8.encode(0);
        CMD_Head cmdHead = new CMD_Head(deviceDid, 0, 896, param);
        camManager.sendCmd(cmdHead);
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        titleText = findViewById(R.id.title);
        titleText.setText(R.string.text_settings_title_storage);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Returns the text between the first <findKey> and its closing tag, or null when no such pair
     * exists. The lazy group stops at the first closing tag, so parseTag("<t>7.5</t><t>9</t>",
     * "t") gives "7.5". findKey is placed into the pattern unescaped, so it is read as regex
     * syntax.
     */
    public static String parseTag(String sourceStr, String findKey) {
        String tmp = "<" + findKey + ">(.*?)</" + findKey + ">";

        String result = null;
        // create a pattern
        Pattern p = Pattern.compile(tmp);
        // create a matcher for the pattern in the search string
        Matcher m = p.matcher(sourceStr);
        // do the find
        if (m.find()) {
            result = m.group(1);
        }
        return result;
    }


    /**
     * Returns true only when online is 2, the value a successful login reply sets. For 1
     * (connecting) and 0 (failed) it only passes a message to IoCtrl.connect. For 3, set after a
     * rejected password, it opens an input dialog. Any other value, such as 5 for an expired
     * account, falls through to false with no message.
     */
    public boolean checkDeviceOnline(Context context, final HostDevBean whichdody) {
        if (whichdody.online == 2)
            return true;
        else if (whichdody.online == 1) {
            IoCtrl.connect(context, context.getString(R.string.conncting_device));
            return false;
        } else if (whichdody.online == 3) {
            // wrong password: ask for a new one and reconnect
            final InputDialog tipDialog = new InputDialog();
            tipDialog.showConfirm(context, getString(R.string.tip), getString(R.string.cancel), getString(R.string.enter), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tipDialog.dismiss();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tipDialog.dismiss();
                    // Marks the record as connecting and stores the typed password. Because
                    // iswrongpwd is still true, the next successful login reply writes this
                    // password to the database.
                    whichdody.online = 1;
                    whichdody.pw = tipDialog.getInputText();
                    camManager.connect(whichdody.did, whichdody.pw);
                }
            });
            return false;
        } else if (whichdody.online == 0) {
            IoCtrl.connect(context, context.getString(R.string.connect_failed));
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Formatting sits behind a confirmation dialog, and only its confirm listener calls
        // formatStorage.
        if (v.getId() == R.id.button_format) {
            TipDialog tipDialog = new TipDialog();
            tipDialog.showMessage(StorageSettingActivity.this, getText(R.string.format_storage_tip).toString(), getString(R.string.format_storage), getText(R.string.cancel).toString(), getText(R.string.enter).toString(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tipDialog.dismiss();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tipDialog.dismiss();
                    formatStorage();
                }
            });
        }
    }


    @Override
    public void onCmdIn(P2p_Action_Response p2p_response) {
        if (p2p_response != null) {
            Ret_Cmd ret_cmd = p2p_response.ret_CmdIn;

            byte[] cmdData = ret_cmd.data;
            int[] ioCtrlType = ret_cmd.ioCtrlType;
            String did = p2p_response.did;

            // Only the device id, the reply bytes and the first ioCtrlType entry travel on.
            // messageHandler runs on the main Looper, so all parsing and view updates happen on
            // the main thread, whichever thread calls onCmdIn.
            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", cmdData);
            Message msg = messageHandler.obtainMessage();
            // The command type becomes msg.what and shares one switch with the connection states 0
            // to 2 posted by onConnect. A login reply, for example, arrives as what 16.
            msg.what = ioCtrlType[0];
            msg.setData(bundle);
            messageHandler.sendMessage(msg);
        }
    }

    @Override
    public void onCmdOut(P2p_Action_Response p2p_response) {

    }

    @Override
    public void onVideo(P2p_Action_Response p2p_response) {

    }

    @Override
    public void onConnect(P2p_Action_Response p2p_response) {
        if (p2p_response != null) {
            String did = p2p_response.did;

            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            // Connection events carry no reply bytes. msg.what is the ret_Connect state, so a
            // value of 2 reaches the login case.
            bundle.putByteArray("resp", null);
            Message msg = messageHandler.obtainMessage();
            msg.what = p2p_response.ret_Connect;
            msg.setData(bundle);
            messageHandler.sendMessage(msg);
        }
    }

    @Override
    public void onLanSearch(ArrayList searchInfoArrayList) {

    }

    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            byte[] respData = data.getByteArray("resp");
            String did = data.getString("did");

            // The record is looked up by the message's id in HostFragment rather than taken from
            // hostDevice. The connection and login state of any device the manager reports is
            // therefore updated here, not only this screen's device.
            HostDevBean device = HostFragment.findDevice(did);

            // Messages with no id, or with no matching record, are dropped before the switch.
            if (device == null || did == null) {
                return;
            }

            switch (msg.what) {
                case 0: // connection failed
                    // Dialog and message feedback is limited to this screen's device, but the
                    // online state is reset to 0 for whichever device failed.
                    if (did.equals(deviceDid)) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        IoCtrl.connect(StorageSettingActivity.this, getString(R.string.connect_failed));
                    }
                    device.online = 0;
                    break;
                case 1: // connecting
                    device.online = 1;
                    break;
                case 2: { // connected, log in
                    // online stays 1 after the transport connects. Only a successful login reply
                    // moves it to 2, which is what checkDeviceOnline requires.
                    device.online = 1;
                    int isOversea = CommUtils.getPrefInt(StorageSettingActivity.this, "isOversea");
                    // Login command 16. Its payload is built by IoCtrl.Buffer72.encodeAt65 from
                    // the password bytes, the stored isOversea preference narrowed to a byte, and
                    // the record's authid.
                    CMD_Head cmd_data = new CMD_Head(did, 0, 16, IoCtrl.Buffer72.encodeAt65(device.pw.getBytes(), (byte) isOversea, device.authid));
                    camManager.sendCmd(cmd_data);
                    Log.i("aaaa", "IOCTRL_DEV_LOGIN sent");
                    break;
                }
                case 16: // login response
                    if (respData == null)
                        break;

                    // Byte 0 is the login result. 0 accepts; 3 means the account is past its
                    // deadline (online 5). Any other value is treated as a wrong password: the
                    // device is disconnected and online becomes 3.
                    if (respData[0] == 0) {
                        device.online = 2;

                        // A password typed into checkDeviceOnline's dialog is saved to the
                        // database only once the device has accepted it.
                        if (device.iswrongpwd == true) {
                            device.iswrongpwd = false;
                            DatabaseHelper.getInstance(StorageSettingActivity.this).updateDevicePassword(device.pw, device.id);
                        }

                        if (respData[11] == 1) {
                            device.issupportmonthflag = true;
                        }

                        // Byte 8 is a bit set: bit 0 plan support, bit 1 reset, bit 2 ruler view,
                        // bit 3 cloud record. For example, respData[8] = 0x05 sets
                        // issupportplanflag and isrulerviewflag. Flags are only ever set to true
                        // here, never cleared.
                        if ((respData[8] & 1) == 1) {
                            device.issupportplanflag = true;
                        }
                        if ((respData[8] & 2) == 2) {
                            device.isresetflag = true;
                        }
                        if ((respData[8] & 4) == 4) {
                            device.isrulerviewflag = true;
                        }
                        if ((respData[8] & 8) == 8) {
                            device.iscloudrecordflag = true;
                        }
                        if (did.equals(deviceDid)) {
                            IoCtrl.connect(StorageSettingActivity.this, getString(R.string.connect_success));
                        }
                    } else {
                        if (respData[0] == 3) {
                            device.online = 5;
                        } else {
                            device.iswrongpwd = true;
                            camManager.disConnect(device.did);
                            device.online = 3;
                        }
                        if (did.equals(deviceDid)) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            if (respData[0] == 3) {
                                IoCtrl.connect(StorageSettingActivity.this, getString(R.string.account_over_deadtime));
                            } else {
                                IoCtrl.connect(StorageSettingActivity.this, getString(R.string.wrong_password));
                            }
                        }
                    }
                    break;
                case 817: // device info response
                    // The device info reply closes whichever dialog is open, including the read
                    // dialog from onCreate.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    if (isFromDoorbell) {
                        // doorbell reports its info as tagged text
                        String devInfo = IoCtrl.decodeUtf8Trimmed(respData);
                        Log.i("aaaa", "devinfo:" + devInfo);

                        String devVal = parseTag(devInfo, "PIR");
                        if (devVal != null) {
                            device.pir_level = Integer.parseInt(devVal);
                        }

                        devVal = parseTag(devInfo, "AUDIOVOL");
                        if (devVal != null) {
                            device.speaker_volume = Integer.parseInt(devVal);
                        }

                        devVal = parseTag(devInfo, "f");
                        if (devVal != null) {
                            device.free_size = Float.parseFloat(devVal);
                        }

                        devVal = parseTag(devInfo, "t");
                        if (devVal != null) {
                            device.total_size = Float.parseFloat(devVal);
                        }

                        devVal = parseTag(devInfo, "TIME_ZONE");
                        if (devVal != null) {
                            device.timezone = Integer.parseInt(devVal);
                        }

                        devVal = parseTag(devInfo, "LOCALIP");
                        if (devVal != null) {
                            device.dev_ip = devVal;
                        }

                        devVal = parseTag(devInfo, "VERSION");
                        if (devVal != null) {
                            device.sys_ver = devVal;
                        }

                        devVal = parseTag(devInfo, "WIFIVERSION");
                        if (devVal != null) {
                            device.wifi_ver = devVal;
                        }

                        // The parsed values went into device, but the display reads hostDevice,
                        // the record looked up in onCreate. A total of exactly 1 is shown as not
                        // supported. Otherwise used is total minus free: t=29.5 and f=12.25
                        // display 29.50, 17.25 and 12.25 GB.
                        if (hostDevice.total_size == 1) {
                            totalSizeText.setText(R.string.text_not_supported);
                            usedSizeText.setText(R.string.text_not_supported);
                            freeSizeText.setText(R.string.text_not_supported);
                        } else {
                            NumberFormat format = new DecimalFormat("0.00");

                            totalSizeText.setText(format.format(hostDevice.total_size) + " GB");
                            usedSizeText.setText(format.format(hostDevice.total_size - hostDevice.free_size) + " GB");
                            freeSizeText.setText(format.format(hostDevice.free_size) + " GB");
                            Log.i("aaaa", "total_size:" + hostDevice.total_size + "--userd_size:" + (hostDevice.total_size - hostDevice.free_size) + "--free_size:" + hostDevice.free_size);
                        }
                    } else {
                        // Replies shorter than the 56 bytes read below are ignored. The dialog is
                        // already closed and the size views stay unchanged.
                        if (respData.length < 56)
                            break;
                        // fixed-layout binary device info
                        byte[] repData = new byte[16];
                        byte[] uid = new byte[16];
                        byte[] szAlarmStatus = new byte[4];
                        byte[] szDiskCurStatus = new byte[4];
                        byte[] szDiskNum = new byte[4];
                        byte[] szSdCurStatus = new byte[4];
                        byte[] szSoftWareVersion = new byte[8];
                        // Two 16-byte blocks at 0 and 16 are copied out, the second as uid. Four
                        // 4-byte fields follow at 32, 36, 40 and 44, then an 8-byte version at 48
                        // that is read as four shorts.
                        System.arraycopy(respData, 0, repData, 0, 16);
                        System.arraycopy(respData, 16, uid, 0, 16);
                        System.arraycopy(respData, 32, szAlarmStatus, 0, 4);
                        System.arraycopy(respData, 36, szDiskCurStatus, 0, 4);
                        System.arraycopy(respData, 40, szDiskNum, 0, 4);
                        System.arraycopy(respData, 44, szSdCurStatus, 0, 4);
                        System.arraycopy(respData, 48, szSoftWareVersion, 0, 8);

                        int alarmStatus = ByteUtils.bytesToInt(szAlarmStatus);
                        int version1 = (int) ByteUtils.readShort(Arrays.copyOfRange(szSoftWareVersion, 0, 2), 0);
                        int version2 = (int) ByteUtils.readShort(Arrays.copyOfRange(szSoftWareVersion, 2, 4), 0);
                        int version3 = (int) ByteUtils.readShort(Arrays.copyOfRange(szSoftWareVersion, 4, 6), 0);
                        int version4 = (int) ByteUtils.readShort(Arrays.copyOfRange(szSoftWareVersion, 6, 8), 0);

                        Log.i("aaaa", "v1:" + version1 + "--v2:" + version2 + "--v3:" + version3 + "--v4:" + version4);
                        // The field at offset 40 gives the total and the one at 44 the free
                        // amount. Dividing by 1024 gives the GB figure shown, so 30720 displays as
                        // 30.00 GB. A total of 1 or less, including zero, is shown as not
                        // supported.
                        double total = ByteUtils.bytesToInt(szDiskNum) / 1024d;
                        double free = ByteUtils.bytesToInt(szSdCurStatus) / 1024d;

                        if (total <= 1) {
                            totalSizeText.setText(R.string.text_not_supported);
                            usedSizeText.setText(R.string.text_not_supported);
                            freeSizeText.setText(R.string.text_not_supported);
                        } else {
                            NumberFormat format = new DecimalFormat("0.00");

                            totalSizeText.setText(format.format(total) + " GB");
                            usedSizeText.setText(format.format(total - free) + " GB");
                            freeSizeText.setText(format.format(free) + " GB");
                        }
                    }
                    break;
                case 897: // format response
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // Byte 4 of the reply holds the result, 0 meaning success. On success the same
                    // device info request that onCreate sends (816) goes out again to refresh the
                    // sizes, this time with no dialog shown.
                    if (respData[4] == 0) {
                        IoCtrl.connect(StorageSettingActivity.this, getString(R.string.text_format_success));
                        byte[] param = IoCtrl.SharedBuffer4C.getBuffer();
                        CMD_Head cmd_data = new CMD_Head(deviceDid, 0, 816, param);
                        camManager.sendCmd(cmd_data);
                    } else {
                        IoCtrl.connect(StorageSettingActivity.this, getString(R.string.text_format_failed));
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_storage_setting);

        // The screen stays on while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        if (intent != null) {
            // hostDevice comes from HostFragment's list by this id. A null result stops onCreate
            // below before any request is sent.
            deviceDid = intent.getStringExtra("_did");

            hostDevice = HostFragment.findDevice(deviceDid);

            isFromDoorbell = intent.getBooleanExtra("isfromdoorbell", false);

            camManager = IpCamManager.getInstance();
            // Without a manager, the error is passed to IoCtrl.connect and onCreate ends before
            // the toolbar and views are set up.
            if (camManager == null) {
                IoCtrl.connect(this, getString(R.string.request_error_exit));
                return;
            }
        }

        initToolbar();

        totalSizeText = findViewById(R.id.text_sdcard_totalsize);
        usedSizeText = findViewById(R.id.text_sdcard_usedsize);
        freeSizeText = findViewById(R.id.text_sdcard_freesize);

        settingLayout = findViewById(R.id.relative_low_power_setting);
        settingLayout.setOnClickListener(this);

        formatButton = findViewById(R.id.button_format);
        formatButton.setOnClickListener(this);

        // onCreate stops after wiring the views when the device is unknown or not logged in. No
        // info request is sent then, and the login reply case does not send one either, so the
        // sizes stay unfilled.
        if (hostDevice != null) {
            if (!checkDeviceOnline(this, hostDevice)) {
                return;
            }
        } else {
            return;
        }


        // Doorbells show sizes cached on the record without asking the device. Other devices get a
        // read dialog and a device info request (816), and the 817 case fills the views.
        if (isFromDoorbell) {
            if (hostDevice.total_size == 1) {
                totalSizeText.setText(R.string.text_not_supported);
                usedSizeText.setText(R.string.text_not_supported);
                freeSizeText.setText(R.string.text_not_supported);
            } else {
                NumberFormat format = new DecimalFormat("0.00");

                totalSizeText.setText(format.format(hostDevice.total_size) + " GB");
                usedSizeText.setText(format.format(hostDevice.total_size - hostDevice.free_size) + " GB");
                freeSizeText.setText(format.format(hostDevice.free_size) + " GB");
            }
        } else {
            progressDialog = new CountdownProgressDialog(StorageSettingActivity.this, getString(R.string.text_read_data), false);
            progressDialog.show();

            // The payload comes from IoCtrl.SharedBuffer4C, the same buffer the 897 case sends
            // after a successful format.
            byte[] param = IoCtrl.SharedBuffer4C.getBuffer();
            CMD_Head cmd_data = new CMD_Head(deviceDid, 0, 816, param);
            camManager.sendCmd(cmd_data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity as the manager's callback each time it resumes. camManager is
        // null only when onCreate found no manager instance.
        if (camManager != null) {
            camManager.setIpCamInterFace(this);
        }
    }

}
