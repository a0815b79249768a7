/*
 * Shows the settings screen for one camera, chosen by the device id passed in the intent, and
 * decides which setting rows are visible from the device's mode, access level and capability
 * flags. Tapping a row either opens a sub-screen or sends a command to the camera through
 * camManager. Camera replies arrive through onCmdIn and onConnect, which pack the device id and
 * payload into a Bundle and post it to ioCtrlHandler on the main looper, where the message code
 * picks the branch. Server requests for deleting the device and saving a new password go through
 * HttpPostTask, and their replies reach httpHandler keyed by the request code passed in. Both
 * handlers share progressDialog, which is shown before a request and is dismissed and nulled when
 * the reply lands.
 */
package com.tortarix.ipcam.android.device.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.ipcam.lib.control.Ret_Cmd;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.bean.GsonResultBean;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.bean.SelectDetailBean;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;
import com.kyleduo.switchbutton.SwitchButton;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import app.crypto.config.DeviceApi;
import app.crypto.config.ServerUrls;
import app.crypto.config.AesUtils;
import app.crypto.config.HttpPostTask;
import app.db.DatabaseHelper;
import app.ui.CountdownProgressDialog;
import app.ui.ConfirmDialog;
import app.ui.EditDialog;
import app.ui.InputDialog;
import app.ui.TipDialog;
import app.util.AppPrefs;
import app.util.ByteUtils;
import app.util.CommUtils;
import app.util.DateUtils;

/**
 * Registers itself as the camera library's listener in onCreate and again in every onResume, so
 * the device replies handled below reach this screen.
 */
public class HostSetting00Activity extends AppCompatActivity implements IpCamInterFace, View.OnClickListener {
    /**
     * One dialog is shared by every request. Each reply branch dismisses it and sets it to null,
     * so a later reply cannot dismiss it a second time.
     */
    private CountdownProgressDialog progressDialog = null;
    /**
     * This is the entry in HostFragment's device list for deviceDid. Its online state, password
     * and capability flags are changed in place, so the list screen sees the same values.
     */
    private HostDevBean hostDevice;
    /**
     * Held from the moment the change command is sent until the device reply and the server reply
     * are handled. The retry dialog in httpHandler sends it again.
     */
    private String newPassword;
    private String oldPassword;
    private IpCamManager camManager = null;
    private int pendingCount = 0;
    /**
     * Runs on the main looper so that branches can change views directly. msg.what is either a
     * connection result from onConnect (the small codes 0 to 3) or an io control type from
     * onCmdIn.
     */
    private Handler ioCtrlHandler = new Handler(Looper.getMainLooper())  //主线程
    {
        @Override
        public void handleMessage(Message msg) {
            // resp is null for connection events. The device is looked up by did in the shared
            // list, so events for devices other than the one shown still update their online
            // state. An event whose did is not in the list is dropped.
            Bundle data = msg.getData();
            byte[] resp = data.getByteArray("resp");
            String did = data.getString("did");
            HostDevBean host = HostFragment.findDevice(did);
            if (host == null || did == null) return;
            switch (msg.what) {
                // Marks any device offline (online 0). Only for the device on screen does it also
                // close the dialog and, in AP mode, show again the rows that a successful login
                // hides.
                case 0:
                    if (did.equals(deviceDid)) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        if (host.isapmode) {
                            deleteButton.setVisibility(View.VISIBLE);
                            shareItem.setVisibility(View.VISIBLE);
                            wifiItem.setVisibility(View.VISIBLE);
                            passwordItem.setVisibility(View.VISIBLE);
                        }
                    }

                    host.online = 0;
                    break;
                case 1:
                    host.online = 1;
                    break;
                // For P2P type 1 a bare connection is not enough: the password, the byte read from
                // the "isOversea" pref and authid are encoded into login command 16, and online
                // stays 1 (connecting) until the case 16 reply. Other types count as online (2) as
                // soon as they connect.
                case 2:
                    if (camManager.getP2PTypeByID(did) == 1) {
                        host.online = 1;
                        int oversea = CommUtils.getPrefInt(HostSetting00Activity.this, "isOversea");
                        byte[] byPwd = IoCtrl.Buffer72.encodeAt65(host.pw.getBytes(), (byte) oversea, host.authid);
                        CMD_Head cmdHead = new CMD_Head(did, 0, 16, byPwd);
                        camManager.sendCmd(cmdHead);
                        Log.i("aaaa", "IOCTRL_DEV_LOGIN sent");
                    } else {
                        if (did.equals(deviceDid)) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            IoCtrl.connect(HostSetting00Activity.this, getString(R.string.status_online));
                        }
                        host.online = 2;
                    }
                    break;
                // Online 3 is the wrong-password state. isDeviceOnline answers it by asking the
                // user to re-enter the password.
                case 3:
                    host.online = 3;
                    if (did.equals(deviceDid)) {
                        IoCtrl.connect(HostSetting00Activity.this, getString(R.string.status_wrong_password));
                    }
                    break;
                // Login reply. resp[0] is the result: 0 sets online 2 and reads the capability
                // bytes, 3 sets online 5, and any other value sets online 3, flags the password as
                // wrong and drops the connection.
                case 16:
                    Log.i("aaaa", "IOCTRL_DEV_LOGIN resp");
                    if (resp == null) {
                        return;
                    }
                    byte result = resp[0];
                    if (result == 0) {
                        host.online = 2;
                        // iswrongpwd was set by an earlier failed login. A success after the user
                        // re-entered the password through isDeviceOnline saves host.pw to the
                        // database once and clears the flag.
                        if (host.iswrongpwd) {
                            host.iswrongpwd = false;
                            DatabaseHelper.getInstance(HostSetting00Activity.this).updateDevicePassword(host.pw, host.id);
                        }
                        // capability bits reported by the device
                        if (resp.length > 8) {
                            // Each set bit turns one flag on, and no flag is ever turned off here,
                            // so a flag set once stays set on this object. Example: support1 =
                            // 0x21 sets issupportplanflag (0x01) and issupportptzflag (0x20) and
                            // leaves the other six flags as they were.
                            byte support1 = resp[8];
                            if ((support1 & 0x01) == 0x01) {
                                host.issupportplanflag = true;
                            }
                            if ((support1 & 0x02) == 0x02) {
                                host.isresetflag = true;
                            }
                            if ((support1 & 0x04) == 0x04) {
                                host.isrulerviewflag = true;
                            }
                            if ((support1 & 0x08) == 0x08) {
                                host.iscloudrecordflag = true;
                            }
                            if ((support1 & 0x10) == 0x10) {
                                host.issupportprivacymodeflag = true;
                            }
                            if ((support1 & 0x20) == 0x20) {
                                host.issupportptzflag = true;
                            }
                            if ((support1 & 0x40) == 0x40) {
                                host.issupportledstatusmodeflag = true;
                            }
                            if ((support1 & 0x80) == 0x80) {
                                host.issupportpeopletrackflag = true;
                            }

                            // Bytes 9 and 10 are optional. A shorter reply reads them as 0, so no
                            // flags come from them. For example, a 9-byte reply only reads byte 8.
                            byte support2 = resp.length > 9 ? resp[9] : 0;
                            if ((support2 & 0x01) == 0x01) {
                                host.issupportvideoeffectflag = true;
                            }
                            if ((support2 & 0x02) == 0x02) {
                                host.issupportmanualalarmflag = true;
                            }
                            if ((support2 & 0x04) == 0x04) {
                                host.issupportpresetflag = true;
                            }
                            if ((support2 & 0x08) == 0x08) {
                                host.issupport4G = true;
                            }
                            if ((support2 & 0x10) == 0x10) {
                                host.issupportsounddetectflag = true;
                            }
                            if ((support2 & 0x20) == 0x20) {
                                host.issupportflipmirrorflag = true;
                            }
                            if ((support2 & 0x40) == 0x40) {
                                host.issupporth265cloudvideoflag = true;
                            }
                            if ((support2 & 0x80) == 0x80) {
                                host.issupportrecordtimesetflag = true;
                            }

                            byte support3 = resp.length > 10 ? resp[10] : 0;
                            if ((support3 & 0x01) == 0x01) {
                                host.issupportPowerStatus = true;
                            }
                            if ((support3 & 0x02) == 0x02) {
                                host.issupporthumandetectflag = true;
                            }
                            if ((support3 & 0x04) == 0x04) {
                                host.issupportMicflag = true;
                            }
                            if ((support3 & 0x08) == 0x08) {
                                host.issupportDoubleLight = true;
                            }
                            if ((support3 & 0x10) == 0x10) {
                                host.issupportspeedplayback = true;
                            }
                        }

                        // Only the device on screen changes the UI. In AP mode a logged-in device
                        // hides delete, share, wifi and password, which matches initViews hiding
                        // delete when the device is in AP mode and online 2.
                        if (did.equals(deviceDid)) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            if (hostDevice.isapmode) {
                                deleteButton.setVisibility(View.GONE);
                                shareItem.setVisibility(View.GONE);
                                wifiItem.setVisibility(View.GONE);
                                passwordItem.setVisibility(View.GONE);
                            }
                            IoCtrl.connect(HostSetting00Activity.this, getString(R.string.status_online));
                        }
                    } else {
                        // Result 3 keeps the session open and sets online 5, which isDeviceOnline
                        // reports as not online without showing any message. Every other failure
                        // disconnects.
                        if (result == 3) {
                            host.online = 5;
                        } else {
                            host.iswrongpwd = true;
                            host.online = 3;
                            camManager.disConnect(host.did);    //do not have to connect the wrong password device
                        }
                        if (did.equals(deviceDid)) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            if (result == 3) {
                                IoCtrl.connect(HostSetting00Activity.this, getString(R.string.status_verify_failed));
                            } else {
                                IoCtrl.connect(HostSetting00Activity.this, getString(R.string.status_wrong_password));
                            }
                        }
                    }
                    break;
                // Reply to command 818 sent by changePassword. An int of 0 at offset 0 means the
                // device accepted the change. The password is then updated in memory and the
                // server is told with request code 2. The progress dialog stays up until
                // httpHandler case 2, which also writes the database.
                case 819:
                    if (ByteUtils.readInt(resp, 0) == 0) {
                        hostDevice.pw = newPassword;
                        Map<String, String> params = new HashMap<>();
                        params.put("utoken", AppPrefs.getPref(HostSetting00Activity.this, "token"));
                        // The device id and the new password are encrypted with
                        // AesUtils.encryptSecondary before posting. The user token comes from the
                        // "token" pref.
                        params.put("did", AesUtils.encryptSecondary(HostSetting00Activity.deviceDid));
                        params.put("pwd", AesUtils.encryptSecondary(HostSetting00Activity.this.newPassword));

                        Map<String, String> urls = new HashMap<>();
                        urls.put("url", ServerUrls.updatePasswordUrl);

                        HttpPostTask task = new HttpPostTask(HostSetting00Activity.this.httpHandler, 2);
                        task.execute(urls, params);
                    } else {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        IoCtrl.connect(HostSetting00Activity.this, getString(R.string.operation_failed));
                    }
                    break;
                // Reply to the 880 indicator command from setIndicatorLight. The status byte is at
                // offset 4, 0 meaning success. A reply of 4 bytes or fewer only closes the dialog
                // and shows no message.
                case 881:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    if (resp.length > 4) {
                        if (resp[4] == 0) {
                            IoCtrl.connect(HostSetting00Activity.this, getString(R.string.operation_success));
                        } else {
                            IoCtrl.connect(HostSetting00Activity.this, getString(R.string.operation_failed));
                        }
                    }
                    break;
                // Reply to the 882 query sent in onCreate; byte 4 holds the current state. The
                // listener is attached only after this setChecked, so loading the state does not
                // send 880 back to the device. Until this reply arrives the switch has no
                // listener, and toggling it sends nothing.
                case 883:
                    if (resp.length > 4) {
                        if (resp[4] == 0) {
                            indicatorSwitch.setChecked(false);    //0:off, other:on.
                        } else {
                            indicatorSwitch.setChecked(true);
                        }
                    }
                    indicatorSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            setIndicatorLight(isChecked);
                        }
                    });
                    break;
                // The int at offset 0 is the status: 0 shows success and any other value shows
                // failure. The dialog is closed first in both cases.
                case 33149:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    if (ByteUtils.readInt(resp, 0) == 0) {
                        IoCtrl.connect(HostSetting00Activity.this, getString(R.string.operation_success));
                    } else {
                        IoCtrl.connect(HostSetting00Activity.this, getString(R.string.operation_failed));
                    }
                    break;
                // Reply to the 33288 query that onCreate sends when privacy mode is supported. The
                // int at offset 4 gives the state. The listener is attached after setChecked for
                // the same reason as case 883.
                case 33289:
                    int flip = ByteUtils.readInt(resp, 4);
                    if (flip == 0) {
                        flipSwitch.setChecked(false);    //0:off, other:on.
                    } else {
                        flipSwitch.setChecked(true);
                    }
                    flipSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            setFlipMirror(isChecked);
                        }
                    });
                    break;
                // Reply to command 33290 from setFlipMirror. A result message is shown only when
                // the reply is longer than 4 bytes, and the status int is read from offset 0.
                case 33291:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    if (resp.length > 4) {
                        if (ByteUtils.readInt(resp, 0) == 0) {
                            IoCtrl.connect(HostSetting00Activity.this, getString(R.string.operation_success));
                        } else {
                            IoCtrl.connect(HostSetting00Activity.this, getString(R.string.operation_failed));
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Receives server JSON in msg.obj from HttpPostTask, with msg.what set to the request code: 1
     * is delete, 2 is password, 4 is mid deletion and 10000 is logout. The whole body is inside a
     * try, so malformed JSON or a missing field is logged and the message is dropped.
     */
    private Handler httpHandler = new Handler(Looper.getMainLooper())  //主线程
    {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    // Delete reply. Statuses "0" and "-2" are both treated as deleted, "-1"
                    // reports a missing user, "-3" an expired login and "-4" a rejected request. A
                    // null obj means no response came back, and the network check then picks the
                    // message.
                    case 1:
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        if (msg.obj != null) {
                            Log.i("aaaaa", "DELETE_DEV:" + msg.obj.toString());
                            Gson gson = new Gson();
                            Type type = new TypeToken<GsonResultBean<String>>() {
                            }.getType();
                            GsonResultBean<String> gb = gson.fromJson(msg.obj.toString(), type);
                            String status = gb.getStatus();
                            if (gb.getStatus() != null && ("0".equals(status) || "-2".equals(status))) {
                                // Only a device the user owns is sent command 33044 with the int 1
                                // before the local cleanup. Shared devices skip it.
                                if (!hostDevice.isShareDevice) {
                                    final byte[] scene = IoCtrl.IntBytes4.encode(1);
                                    CMD_Head cmdHead = new CMD_Head(hostDevice.did, 0, 33044, scene);
                                    camManager.sendCmd(cmdHead);
                                    Log.i("aaaaa", "IOCTRL_DEV_RESET sent");
                                }
                                // The cleanup runs 1000 ms after the command 33044 is handed to
                                // camManager, and disConnect and removeApi inside it end that
                                // device's session. Handler() with no argument uses the current
                                // thread's looper, which here is the main looper.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Removes the database row, the did + "_switch" pref, the
                                        // P2P session and API entry, and detaches the obsManager
                                        // listener when one is present.
                                        DatabaseHelper.getInstance(HostSetting00Activity.this).deleteDeviceById(hostDevice.id);
                                        CommUtils.removePref(HostSetting00Activity.this, hostDevice.did + "_switch");
                                        camManager.disConnect(hostDevice.did);
                                        camManager.removeApi(hostDevice.did);
                                        if (hostDevice.obsManager != null && hostDevice.obsManager.obsStore != null) {
                                            hostDevice.obsManager.setListener(null);
                                            hostDevice.obsManager = null;
                                        }
                                        // List and file changes run on the UI thread. The snapshot
                                        // file is deleted, AppPrefs.snapshotDeleted is set and the
                                        // did + "snapshot" pref is cleared.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.i("aaaa", "del hostDevBean:" + hostDevice.did);
                                                if (hostDevice == null)
                                                    return;
                                                String _did = hostDevice.did;
                                                HostFragment.hostAdapter.removeDevice(_did);
                                                String snapshotImgPath = AppPrefs.getSnapshotDir(HostSetting00Activity.this, _did);
                                                if (snapshotImgPath != null) {
                                                    AppPrefs.deleteFile(snapshotImgPath);
                                                    AppPrefs.snapshotDeleted = true;
                                                }
                                                AppPrefs.putString(HostSetting00Activity.this, _did + "snapshot", "");
                                                // The did + "_m" pref holds a mid. When it is
                                                // present, the server is asked to delete it (reply
                                                // code 4), the pref is removed, and a mapping row is
                                                // inserted together with a mid → did pref. Case 4
                                                // deletes that mapping once the server confirms.
                                                String mid = CommUtils.getPrefString(HostSetting00Activity.this, _did + "_m", "");
                                                if (!mid.isEmpty()) {
                                                    DeviceApi.deleteMid(HostSetting00Activity.this, mid, _did, httpHandler, 4);
                                                    CommUtils.removePrefAlt(HostSetting00Activity.this, _did + "_m");
                                                    if (DatabaseHelper.getInstance(HostSetting00Activity.this).insertMapping(mid) > 0) {
                                                        CommUtils.putPrefString(HostSetting00Activity.this, mid,
                                                                _did);
                                                        Log.i("aaaa", "del_addMid:" + mid + " ok");
                                                    }
                                                }
                                                HostFragment.devices.remove(hostDevice);
                                                IoCtrl.connect(HostSetting00Activity.this, getString(R.string.delete_success));
                                            }
                                        });
                                        // finish runs 500 ms after the outer cleanup starts, about
                                        // 1.5 s after the delete reply, after the UI removal has
                                        // been posted.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.i("aaaa", "finish activity");
                                                finish();
                                            }
                                        }, 500);
                                    }
                                }, 1000);
                            } else if ("-1".equals(status)) {
                                IoCtrl.connect(HostSetting00Activity.this, getString(R.string.user_not_exist));
                            } else if ("-3".equals(status)) {
                                // An expired login releases every P2P session held by
                                // HostFragment. The dialog's button starts a logout request whose
                                // reply comes back as code 10000.
                                HostFragment.releaseP2pSessions();
                                final ConfirmDialog txDialog = ConfirmDialog.getInstance();
                                txDialog.show(HostSetting00Activity.this, getText(R.string.dialog_title_tip).toString(), getString(R.string.login_expired), getString(R.string.dialog_got_it), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        txDialog.dismiss();
                                        AppPrefs.requestLogout(
                                                HostSetting00Activity.this, httpHandler, 10000);
                                    }
                                });
                            } else if ("-4".equals(status)) {
                                IoCtrl.connect(HostSetting00Activity.this, getString(R.string.server_rejected_request));
                            }
                        } else {
                            if (!isNetworkAvailable()) {
                                IoCtrl.connect(HostSetting00Activity.this, getString(R.string.network_check_connection));
                            } else {
                                IoCtrl.connect(HostSetting00Activity.this, getString(R.string.push_register_failed));
                            }
                        }
                        break;
                    // Password reply from the server. "0" and "-5" count as saved, and the new
                    // password is then stored in the database. Any other status except "-3" offers
                    // a retry that posts the same request with the stored newPassword.
                    case 2:
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        if (msg.obj != null) {
                            Gson gson = new Gson();
                            Type type = new TypeToken<GsonResultBean<String>>() {
                            }.getType();
                            GsonResultBean<String> gb = gson.fromJson(msg.obj.toString(), type);
                            String status = gb.getStatus();
                            Log.i("aaaa", "edit password json:" + msg.obj.toString());
                            if ("0".equals(status) || "-5".equals(status)) {
                                hostDevice.pw = newPassword;
                                DatabaseHelper.getInstance(HostSetting00Activity.this).updateDevicePassword(hostDevice.pw, hostDevice.id);
                                IoCtrl.connect(HostSetting00Activity.this, getString(R.string.operation_success));
                            } else if ("-3".equals(status)) {
                                HostFragment.releaseP2pSessions();
                                final ConfirmDialog confirmDialog = ConfirmDialog.getInstance();
                                confirmDialog.show(HostSetting00Activity.this, getText(R.string.dialog_title_tip).toString(), getString(R.string.login_expired), getString(R.string.dialog_got_it), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        confirmDialog.dismiss();
                                        AppPrefs.requestLogout(HostSetting00Activity.this, httpHandler, 10000);
                                    }
                                });
                            } else {
                                final TipDialog txDialog = new TipDialog();
                                txDialog.showMessage(HostSetting00Activity.this, getText(R.string.dialog_title_tip).toString(), getString(R.string.operation_failed), getText(R.string.dialog_cancel).toString(),
                                        getText(R.string.dialog_retry).toString(), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                txDialog.dismiss();
                                            }
                                        }, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                txDialog.dismiss();
                                                Map<String, String> params = new HashMap<>();
                                                params.put("utoken", AppPrefs.getPref(HostSetting00Activity.this, "token"));
                                                params.put("did", AesUtils.encryptSecondary(HostSetting00Activity.deviceDid));
                                                params.put("pwd", AesUtils.encryptSecondary(HostSetting00Activity.this.newPassword));

                                                Map<String, String> urls = new HashMap<>();
                                                urls.put("url", ServerUrls.updatePasswordUrl);

                                                HttpPostTask task = new HttpPostTask(HostSetting00Activity.this.httpHandler, 2);
                                                task.execute(urls, params);
                                            }
                                        });
                            }
                        }else {
                            IoCtrl.connect(HostSetting00Activity.this, getString(R.string.push_register_failed));
                        }
                        break;
                    // Mid deletion reply. On status "0" the returned mid is parsed as an int, the
                    // mapping row is deleted, and the pref is removed only if a row was removed. A
                    // non-numeric mid throws and is caught by the inner catch.
                    case 4:
                        if (msg.obj != null) {
                            try {
                                JSONObject json = new JSONObject(msg.obj.toString());

                                if (json.has("status")) {
                                    String status = json.getString("status");
                                    if (status != null) {
                                        if ("0".equals(status)) {
                                            String mid = json.getString("mid");
                                            Log.i("aaaa", "del mid:" + mid);
                                            if (DatabaseHelper.getInstance(HostSetting00Activity.this).deleteMappingById(Integer.parseInt(mid)) > 0) {
                                                CommUtils.removePrefAlt(HostSetting00Activity.this, mid);
                                                Log.i("aaaa", "del_delMid:" + mid + " ok");
                                            }
                                        }
                                    } else {
                                        IoCtrl.connect(HostSetting00Activity.this, getString(R.string.push_register_failed));
                                    }
                                } else {
                                    IoCtrl.connect(HostSetting00Activity.this, getString(R.string.push_register_failed));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    // Logout reply. The local logout finishes only when the status is "0". Any
                    // other reply leaves the session state unchanged.
                    case 10000:
                        if (msg.obj != null) {
                            Gson gson = new Gson();
                            Type type = new TypeToken<GsonResultBean<String>>() {
                            }.getType();
                            GsonResultBean<String> gb = gson.fromJson(msg.obj.toString(), type);
                            if (gb != null && "0".equals(gb.getStatus())) {
                                AppPrefs.finishLogout(HostSetting00Activity.this);
                            }
                        }
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * onCreate fills this with three unchecked light-mode entries: full colour, auto and infrared.
     */
    private List selectDetails = new ArrayList();
    private Button deleteButton;
    private TextView titleText;
    private RelativeLayout maintainItem, systemInfoItem, alarmItem, volumeItem, moveTrackItem, wifiItem,
            recordModeItem, recordItem, storageItem, shareItem, passwordItem, privacyItem, nightModeItem, timeZoomItem, cloudRecordItem;
    private SwitchButton indicatorSwitch,flipSwitch;
    /**
     * Set to 1 in onCreate and to 0 on back press, on the toolbar's back arrow and in onDestroy.
     * It is public static so that other classes can read it.
     */
    public static int isForeground;
    public static String hostName;
    /**
     * Static and set from the "_did" extra. The handlers compare incoming ids against it, so a
     * second instance of this screen would overwrite the value for both.
     */
    public static String deviceDid;
    public static String devType;

    /**
     * Needs hostDevice to be non-null, which onCreate checks first. Rows are hidden rule by rule
     * from mode, access and flags. Example: an AP-mode device that is online loses delete, share,
     * wifi, password and cloud record.
     */
    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        titleText = findViewById(R.id.text_title);
        titleText.setText(R.string.device_settings_title);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_toolbar_back);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isForeground = 0;
                finish();
            }
        });

        timeZoomItem = findViewById(R.id.time_zoom_item);
        timeZoomItem.setOnClickListener(this);

        maintainItem = findViewById(R.id.maintain_item);
        maintainItem.setOnClickListener(this);

        systemInfoItem = findViewById(R.id.host_system_info_item);
        systemInfoItem.setOnClickListener(this);

        deleteButton = findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(this);

        moveTrackItem = findViewById(R.id.move_track_item);
        moveTrackItem.setOnClickListener(this);
        // Delete is hidden only when the device is in AP mode and online (2). An AP-mode device in
        // any other state keeps it.
        if (hostDevice.isapmode && hostDevice.online == 2) {
            deleteButton.setVisibility(View.GONE);
        } else {
            deleteButton.setVisibility(View.VISIBLE);
        }

        alarmItem = findViewById(R.id.host_alarm_item);
        alarmItem.setOnClickListener(this);

        volumeItem = findViewById(R.id.volume_item);
        volumeItem.setOnClickListener(this);

        shareItem = findViewById(R.id.share_item);
        shareItem.setOnClickListener(this);

        passwordItem = findViewById(R.id.host_password_item);
        passwordItem.setOnClickListener(this);

        recordModeItem = findViewById(R.id.record_mode_item);
        indicatorSwitch = findViewById(R.id.indicator_switch_button);
        flipSwitch=findViewById(R.id.flip_switch_button);

        recordItem = findViewById(R.id.record_item);
        recordItem.setOnClickListener(this);

        storageItem = findViewById(R.id.storage_item);
        storageItem.setOnClickListener(this);

        wifiItem = findViewById(R.id.wifi_item);
        wifiItem.setOnClickListener(this);

        nightModeItem = findViewById(R.id.night_mode_item);
        nightModeItem.setOnClickListener(this);

        // 4G devices never show the wifi row, whatever their access level.
        if (hostDevice.issupport4G) {
            wifiItem.setVisibility(View.GONE);
        }

        cloudRecordItem = findViewById(R.id.cloud_record_item);
        cloudRecordItem.setOnClickListener(this);

        if (hostDevice.isapmode) {
            shareItem.setVisibility(View.GONE);
            wifiItem.setVisibility(View.GONE);
            passwordItem.setVisibility(View.GONE);
        }

        // A shared device with access 2 loses almost every row. Access 1 only loses share.
        if (hostDevice.isShareDevice && hostDevice.access == 2) {
            systemInfoItem.setVisibility(View.GONE);
            passwordItem.setVisibility(View.GONE);
            shareItem.setVisibility(View.GONE);
            timeZoomItem.setVisibility(View.GONE);
            recordItem.setVisibility(View.GONE);
            storageItem.setVisibility(View.GONE);
            volumeItem.setVisibility(View.GONE);
            wifiItem.setVisibility(View.GONE);
            maintainItem.setVisibility(View.GONE);
            recordModeItem.setVisibility(View.GONE);
            systemInfoItem.setVisibility(View.GONE);
            nightModeItem.setVisibility(View.GONE);
        } else if (hostDevice.access == 1) {
            shareItem.setVisibility(View.GONE);
        }

        // The move-track row is only ever made visible here, so without the flag it keeps the
        // visibility set in the layout.
        if (hostDevice.issupportpeopletrackflag) {
            moveTrackItem.setVisibility(View.VISIBLE);
        }

        // Cloud record stays visible only when the language code is "ch", cloudstatus is neither
        // "-2" nor "-1", and the device is neither shared nor in AP mode.
        if ((!DateUtils.getLanguageCode(this).equals("ch") || hostDevice.cloudstatus.equals("-2") || hostDevice.cloudstatus.equals("-1")) || hostDevice.isShareDevice || hostDevice.isapmode) {
            cloudRecordItem.setVisibility(View.GONE);
        }
    }

    /**
     * Checks the network before asking for confirmation. Confirming shows the progress dialog and
     * posts request code 1 with the encrypted id, the share flag, the shared device id and the
     * master id, all taken from hostDevice.
     */
    private void deleteDevice(final HostDevBean dev) {
        if (!isNetworkAvailable()) {
            IoCtrl.connect(HostSetting00Activity.this, getString(R.string.network_check_connection));
            return;
        }
        final TipDialog txDialog = new TipDialog();
        txDialog.showMessage(HostSetting00Activity.this, getText(R.string.dialog_title_tip).toString(), getString(R.string.delete_device_confirm), getText(R.string.dialog_cancel).toString(),
                getText(R.string.dialog_ok).toString(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        txDialog.dismiss();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        txDialog.dismiss();
                        progressDialog = new CountdownProgressDialog(HostSetting00Activity.this, getString(R.string.deleting_device), false);
                        progressDialog.show();
                        final Map<String, String> params = new HashMap<>();
                        params.put("utoken", AppPrefs.getPref(HostSetting00Activity.this, "token"));
                        params.put("did", AesUtils.encryptSecondary(hostDevice.did));
                        params.put("isShareDevice", hostDevice.isShareDevice ? "true" : "false");
                        params.put("shareDeviceId", Integer.toString(hostDevice.shareDeviceId));
                        params.put("masterId", Integer.toString(hostDevice.shareMasterId));

                        Map<String, String> urls = new HashMap<>();
                        urls.put("url", ServerUrls.deleteDeviceUrl);

                        HttpPostTask task = new HttpPostTask(httpHandler, 1);
                        task.execute(urls, params);
                    }
                });
    }

    /**
     * True only when the active network reports both INTERNET and VALIDATED capabilities. A null
     * manager, null capabilities or an exception all give false.
     */
    private boolean isNetworkAvailable() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null)
                return false;
            Network activeNetwork = connectivityManager.getActiveNetwork();
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
            // 检查网络是否具有互联网访问能力且已验证
            return networkCapabilities != null &&
                    networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true once the input passes every check, even when the device is not online and
     * nothing is sent; the caller closes EditDialog only on true. Checks run in order: old
     * password (trimmed) equals the stored one, new is not empty, confirm equals the trimmed new,
     * new differs from old, new is not "123", and new contains neither ' nor &.
     */
    private boolean changePassword(String oldPwd, String newPwd, String confirmPassword) {
        boolean edit = false;
        if (TextUtils.isEmpty(oldPwd) || !oldPwd.trim().equals(hostDevice.pw)) {
            IoCtrl.connect(HostSetting00Activity.this, getString(R.string.old_password_wrong));
        } else if (TextUtils.isEmpty(newPwd)) {
            IoCtrl.connect(HostSetting00Activity.this, getString(R.string.new_password_empty));
        } else if (TextUtils.isEmpty(confirmPassword) || !newPwd.trim().equals(confirmPassword)) {
            IoCtrl.connect(HostSetting00Activity.this, getString(R.string.password_mismatch));
        } else if (oldPwd.trim().equals(confirmPassword) || oldPwd.trim().equals(newPwd)) {
            IoCtrl.connect(HostSetting00Activity.this, getString(R.string.password_same_as_old));
        } else {
            if (newPwd.equals("123")) {
                IoCtrl.connect(HostSetting00Activity.this, getString(R.string.password_too_simple));
            } else if (newPwd.contains("'") || newPwd.contains("&")) {
                IoCtrl.connect(HostSetting00Activity.this, getString(R.string.password_invalid_chars));
            } else {
                edit = true;
                // isDeviceOnline may itself show a message or a password prompt. When it returns
                // false no command is sent and the method still returns true.
                if (isDeviceOnline(HostSetting00Activity.this, hostDevice)) {
                    progressDialog = new CountdownProgressDialog(HostSetting00Activity.this, getString(R.string.please_wait), false);
                    progressDialog.show();
                    newPassword = newPwd;
                    oldPassword = oldPwd;
                    // Old and new passwords are encoded into command 818. The device answers with
                    // 819, handled in ioCtrlHandler.
                    final byte[] password = IoCtrl.StringPair64.encode(oldPwd, newPwd);
                    CMD_Head cmdHead = new CMD_Head(deviceDid, 0, 818, password);
                    camManager.sendCmd(cmdHead);
                }
            }
        }
        return edit;
    }

    /**
     * Sends command 880 with the device channel and a byte: 3 when the switch is on, 0 when off.
     * The reply is handled as 881. Nothing is sent while the device is not online.
     */
    private void setIndicatorLight(boolean isChecked) {
        if (isDeviceOnline(HostSetting00Activity.this, hostDevice)) {
            final byte[] scene = IoCtrl.IntByteBytes8.encode(hostDevice.ch, isChecked ? (byte) 3 : (byte) 0);
            CMD_Head cmdHead = new CMD_Head(deviceDid, 0, 880, scene);
            camManager.sendCmd(cmdHead);
        }
    }

    /**
     * Sends command 33290 carrying 1 for on and 0 for off. The reply is handled as 33291.
     */
    private void setFlipMirror(boolean isChecked) {
        if (isDeviceOnline(HostSetting00Activity.this, hostDevice)) {
            final byte[] flip = IoCtrl.OffsetIntBuffer12B.encode(isChecked ? 1 : 0);
            CMD_Head cmdHead = new CMD_Head(deviceDid, 0, 33290, flip);
            camManager.sendCmd(cmdHead);
        }
    }

    /**
     * Maps the online codes: 2 is online, 1 shows "connecting", 3 asks for the password again, 0
     * shows "offline", and any other value, such as 5, returns false with no message. Confirming
     * the prompt sets online to 1, stores the typed password and reconnects. The result comes back
     * through onConnect and case 16.
     */
    public boolean isDeviceOnline(final Context context, final HostDevBean host) {
        boolean isOnline;
        if (host.online == 2) {
            isOnline = true;
        } else if (host.online == 1) {
            isOnline = false;
            IoCtrl.connect(context, context.getString(R.string.status_connecting));
        } else if (host.online == 3) {
            isOnline = false;
            final InputDialog txDialog = new InputDialog();
            txDialog.showConfirm(context, getString(R.string.wrong_password_reenter), getString(R.string.dialog_cancel), getString(R.string.dialog_ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    txDialog.dismiss();

                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    txDialog.dismiss();
                    host.online = 1;
                    host.pw = txDialog.getInputText();
                    camManager.connect(host.did, host.pw);
                }
            });
        } else {
            isOnline = false;
            if (host.online == 0) {
                IoCtrl.connect(context, context.getString(R.string.status_offline));
            }
        }
        return isOnline;
    }

    @Override
    public void onBackPressed() {
        isForeground = 0;
        super.onBackPressed();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        Intent intent;
        // Rows that talk to the device go through isDeviceOnline first. System info, delete, move
        // track, share and cloud record open without it. The extras use "_did" or "did" depending
        // on the target screen.
        switch (v.getId()) {
            case R.id.host_system_info_item:
                intent = new Intent(HostSetting00Activity.this, SystemInfoActivity.class);
                intent.putExtra("_did", deviceDid);
                intent.putExtra("dev_type", hostDevice.dev_type);
                startActivity(intent);
                break;
            case R.id.delete_button:
                deleteDevice(hostDevice);
                break;
            case R.id.move_track_item:
                intent = new Intent(HostSetting00Activity.this, MoveTrackerActivity.class);
                intent.putExtra("did", deviceDid);
                startActivity(intent);
                break;
            case R.id.share_item:
                if (hostDevice != null) {
                    // A remote id of "-1" shows an explanation dialog instead of opening the share
                    // screen.
                    if (hostDevice.getRemoteId().equals("-1")) {
                        final ConfirmDialog txDialog = ConfirmDialog.getInstance();
                        txDialog.show(HostSetting00Activity.this, getString(R.string.share_unavailable_title), getString(R.string.share_unavailable_message), getString(R.string.dialog_got_it), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                txDialog.dismiss();
                            }
                        });
                    } else {
                        intent = new Intent(HostSetting00Activity.this, DeviceShareActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("_did", deviceDid);
                        bundle.putString("dev_pwd", hostDevice.pw);
                        bundle.putString("devId", hostDevice.getRemoteId());
                        bundle.putString("hostName", hostDevice.name);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
                break;

            case R.id.record_item:
                if (hostDevice!=null && isDeviceOnline(HostSetting00Activity.this, hostDevice)) {
                    intent = new Intent(HostSetting00Activity.this, RecordModeActivity.class);
                    intent.putExtra("_did", deviceDid);
                    startActivity(intent);
                }
                break;
            case R.id.time_zoom_item:
                if (isDeviceOnline(HostSetting00Activity.this, hostDevice)) {
                    final Bundle bundle = new Bundle();
                    bundle.putString("_did", deviceDid);
                    bundle.putString("dev_type", hostDevice.dev_type);
                    intent = new Intent(HostSetting00Activity.this, TimeZoomSettingActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                break;
            case R.id.storage_item:
                if (hostDevice != null && isDeviceOnline(HostSetting00Activity.this, hostDevice)) {
                    intent = new Intent(HostSetting00Activity.this, StorageSettingActivity.class);
                    intent.putExtra("_did", deviceDid);
                    startActivity(intent);
                }
                break;
            case R.id.volume_item:
                if (hostDevice != null && isDeviceOnline(HostSetting00Activity.this, hostDevice)) {
                    intent = new Intent(HostSetting00Activity.this, VolumeSettingActivity.class);
                    intent.putExtra("did", deviceDid);
                    intent.putExtra("dev_type", devType);
                    startActivity(intent);
                }
                break;
            case R.id.wifi_item:
                if (hostDevice != null && isDeviceOnline(HostSetting00Activity.this, hostDevice)) {
                    intent = new Intent(HostSetting00Activity.this, WifiSettingActivity.class);
                    intent.putExtra("_did", deviceDid);
                    startActivity(intent);
                }
                break;
            case R.id.host_password_item:
                if (isDeviceOnline(HostSetting00Activity.this, hostDevice)) {
                    final EditDialog editDialog = new EditDialog();
                    editDialog.show(HostSetting00Activity.this, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            editDialog.dismiss();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A failed check returns before dismiss, so the dialog stays open for
                            // corrections.
                            if (!changePassword(editDialog.getFirstText(), editDialog.getSecondText(), editDialog.getThirdText()))
                                return;
                            editDialog.dismiss();
                        }
                    });
                }
                break;
            case R.id.host_alarm_item:
                if (hostDevice != null && isDeviceOnline(HostSetting00Activity.this, hostDevice)) {
                    intent = new Intent(HostSetting00Activity.this, AlarmSettingActivity.class);
                    intent.putExtra("did", deviceDid);
                    intent.putExtra("dev_type", devType);
                    startActivity(intent);
                }
                break;
            case R.id.night_mode_item:
                if (hostDevice != null && isDeviceOnline(HostSetting00Activity.this, hostDevice)) {
                    intent = new Intent(HostSetting00Activity.this, NightModeActivity.class);
                    intent.putExtra("_did", deviceDid);
                    startActivity(intent);
                }
                break;
            case R.id.maintain_item:
                if (isDeviceOnline(HostSetting00Activity.this, hostDevice)) {
                    intent = new Intent(HostSetting00Activity.this, MaintainDeviceActivity.class);
                    intent.putExtra("_did", deviceDid);
                    intent.putExtra("dev_type", hostDevice.dev_type);
                    startActivity(intent);
                }
                break;
            case R.id.cloud_record_item:
                // Cloud record needs AppPrefs.lastRequestTag to be non-empty. Otherwise the
                // network message is shown and nothing opens.
                if(AppPrefs.lastRequestTag.isEmpty()) {
                    IoCtrl.connect(this, getString(R.string.network_check_connection));
                    return;
                }
                intent = new Intent(HostSetting00Activity.this, com.tortarix.ipcam.android.cloudstorage.CloudRecordActivity.class);
                intent.putExtra("did", deviceDid);
                intent.putExtra("userid",CommUtils.getPrefString(HostSetting00Activity.this, "user_id",""));
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCmdIn(P2p_Action_Response response) {
        if (response != null) {
            Ret_Cmd ret_cmd = response.ret_CmdIn;
            byte[] resp = ret_cmd.data;
            int[] type = ret_cmd.ioCtrlType;
            String did = response.did;
            Bundle data = new Bundle();
            data.putString("did", did);
            data.putByteArray("resp", resp);
            Message msg = ioCtrlHandler.obtainMessage();
            msg.what = type[0];
            msg.setData(data);
            ioCtrlHandler.sendMessage(msg);
        }
    }

    @Override
    public void onCmdOut(P2p_Action_Response response) {

    }

    @Override
    public void onLanSearch(ArrayList searchFpmLst) {

    }

    @Override
    public void onConnect(P2p_Action_Response response) {
        if (response != null) {
            String did = response.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", null);
            Message msg = ioCtrlHandler.obtainMessage();
            msg.what = response.ret_Connect;
            msg.setData(bundle);
            ioCtrlHandler.sendMessage(msg);
        }
    }

    @Override
    public void onVideo(P2p_Action_Response response) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.host_setting00_activity);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        isForeground = 1;

        final Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            hostName = bundle.getString("hostName");
            deviceDid = bundle.getString("_did");
            devType = bundle.getString("dev_type");
        }
        hostDevice = HostFragment.findDevice(deviceDid);
        camManager = IpCamManager.getInstance();
        // Without either the device or the manager the screen shows a message and closes before
        // any view or listener is set up.
        if (camManager == null || hostDevice == null) {
            IoCtrl.connect(HostSetting00Activity.this, getString(R.string.service_not_ready));
            finish();
            return;
        }
        initViews();
        camManager.setIpCamInterFace(this);
        SelectDetailBean selectDetailBean = new SelectDetailBean();
        selectDetailBean.setDes(getString(R.string.light_mode_full_color));
        selectDetailBean.setIsCheck(false);
        SelectDetailBean selectDetailBean2 = new SelectDetailBean();
        selectDetailBean2.setDes(getString(R.string.light_mode_auto));
        selectDetailBean2.setIsCheck(false);
        SelectDetailBean selectDetailBean3 = new SelectDetailBean();
        selectDetailBean3.setDes(getString(R.string.light_mode_infrared));
        selectDetailBean3.setIsCheck(false);

        selectDetails.add(selectDetailBean);
        selectDetails.add(selectDetailBean2);
        selectDetails.add(selectDetailBean3);

        // The indicator query (882) and the privacy/flip query (33288) are sent only when access
        // is not 2 and the device is online. Their replies, 883 and 33289, set the switches and
        // attach their listeners.
        if(hostDevice.access != 2 && hostDevice.online == 2) {
            final byte[] scene = IoCtrl.IntBytes8B.encode(hostDevice.ch);
            CMD_Head cmdHead = new CMD_Head(deviceDid, 0, 882, scene);
            camManager.sendCmd(cmdHead);

            if (hostDevice.issupportprivacymodeflag) {
                final byte[] byCh = IoCtrl.IntBuffer8C.encode(0);
                CMD_Head cmdHead1 = new CMD_Head(deviceDid, 0, 33288, byCh);
                camManager.sendCmd(cmdHead1);
            }
        }
        // The privacy row is shown whenever the flag is set, whether or not the query above was
        // sent.
        if (hostDevice.issupportprivacymodeflag) {
            privacyItem = findViewById(R.id.privacy_item);
            privacyItem.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("aaaa", "HostSettings onDestroy");
        // Clears the foreground flag after the default teardown.
        isForeground = 0;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers again on each resume, so callbacks come back to this screen if another
        // listener was set while it was in the background.
        camManager.setIpCamInterFace(this);
    }
}
