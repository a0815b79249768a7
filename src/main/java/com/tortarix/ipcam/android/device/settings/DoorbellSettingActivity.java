/*
 * Lets the user open a doorbell device's settings screens or delete the device, tracking the
 * device's connection state as camera callbacks arrive. onCreate takes the device id from the
 * launching intent and finds the matching HostDevBean in HostFragment's list. It then registers
 * this activity as the IpCamManager callback and builds the views. Camera callbacks (onConnect,
 * onCmdIn) only package their data into Messages for p2pHandler. p2pHandler updates the shared
 * HostDevBean's online state and capability flags on the main thread. Each settings row first
 * calls ensureOnline, and server replies for delete, password edit, mapping delete and logout come
 * back through httpHandler, keyed by the request code given to the task.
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
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.bean.GsonResultBean;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import app.ui.ConfirmDialog;
import app.ui.CountdownProgressDialog;
import app.ui.InputDialog;
import app.ui.TipDialog;

import app.util.AppPrefs;
import app.util.CommUtils;

import app.crypto.config.AesUtils;
import app.crypto.config.DeviceApi;
import app.crypto.config.HttpPostTask;
import app.crypto.config.ServerUrls;

import app.db.DatabaseHelper;

/**
 * Shows the doorbell settings screen and receives camera callbacks. Both handlers are built on the
 * main looper, so every state change to the HostDevBean runs on the UI thread.
 */
public class DoorbellSettingActivity extends AppCompatActivity implements View.OnClickListener, IpCamInterFace {

    private TextView titleView;
    private CountdownProgressDialog progressDialog = null;
    private IpCamManager camManager = null;
    /**
     * hostName, did and devType are static and are overwritten from the intent extras in each
     * onCreate. did is the key used to find the device and to decide whether a callback concerns
     * this screen.
     */
    public static String hostName;
    public static String did;
    public static String devType;

    private RelativeLayout alarmLayout;
    private RelativeLayout volumeLayout;
    private RelativeLayout timeZoneLayout;
    private Button removeButton;
    /**
     * Set to 1 in onCreate and back to 0 in onDestroy, so it is 1 only while an instance of this
     * screen exists.
     */
    public static int activeFlag = 0;

    /**
     * The same HostDevBean object held in HostFragment's device list, so the online and flag
     * changes made here are seen by the rest of the app.
     */
    private HostDevBean device;

    private RelativeLayout systemInfoLayout;
    private SwitchButton firstSwitch, secondSwitch;
    private RelativeLayout storageLayout;
    /**
     * Sent and stored as the device password when a password-edit reply (request code 2) succeeds.
     */
    private String newPassword;

    /**
     * 初始化视图控件及事件监听器
     */
    private void initViews() {
        // The toolbar's own title is cleared and the text is shown in a separate TextView instead.
        Toolbar toolbar = findViewById(R.id.doorbelltoolbar);
        titleView = findViewById(R.id.doorbelltoolbartitle);
        titleView.setText(R.string.doorbell_setting);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_back_);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        timeZoneLayout = findViewById(R.id.doorbellsetting_timezone_Layout);
        timeZoneLayout.setOnClickListener(this);
        systemInfoLayout = findViewById(R.id.systeminfo_Layout);
        systemInfoLayout.setOnClickListener(this);
        removeButton = findViewById(R.id.doorbell_remove_btn);
        removeButton.setOnClickListener(this);

        // The remove button is hidden only for an AP-mode device whose online state is 2. In every
        // other case it stays visible.
        if (device.isapmode) {
            if (device.online == 2) {
                removeButton.setVisibility(View.GONE);
            } else removeButton.setVisibility(View.VISIBLE);
        } else {
            removeButton.setVisibility(View.VISIBLE);
        }

        alarmLayout = findViewById(R.id.doorbellsetting_alarmsetting_layout);
        alarmLayout.setOnClickListener(this);

        volumeLayout = findViewById(R.id.doorbell_volume_Layout);
        volumeLayout.setOnClickListener(this);

        firstSwitch = findViewById(R.id.sd_switch);
        secondSwitch = findViewById(R.id.cloud_switch);

        storageLayout = findViewById(R.id.sd_Layout);
        storageLayout.setOnClickListener(this);

        // A shared device with access level 2 keeps only the alarm row and the remove button. The
        // system info, time zone, storage and volume rows are hidden.
        if (device.isShareDevice) {
            if (device.access == 2) {
                systemInfoLayout.setVisibility(View.GONE);
                timeZoneLayout.setVisibility(View.GONE);
                storageLayout.setVisibility(View.GONE);
                volumeLayout.setVisibility(View.GONE);
                systemInfoLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks for confirmation and then posts a delete request with request code 1. The reply is
     * handled in httpHandler, which cleans up local data only when the status is "0".
     */
    private void showRemoveDialog(HostDevBean device) {

        TipDialog tipDialog = new TipDialog();
        tipDialog.showMessage(this, getText(R.string.tip).toString(), getString(R.string.del_device_confirm), getText(R.string.btn_cancel).toString(), getText(R.string.btn_ok).toString(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipDialog.dismiss();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipDialog.dismiss();
                // Kept in the field so the code-1 branch of httpHandler can dismiss it when the
                // reply arrives.
                progressDialog = new CountdownProgressDialog(DoorbellSettingActivity.this, getString(R.string.requesting), false);
                progressDialog.show();
                Map<String, String> parameter = new HashMap<String, String>();
                parameter.put("utoken", AppPrefs.getPref(DoorbellSettingActivity.this, "token"));
                // The device id is encrypted with AesUtils before sending. The share fields are
                // sent as plain strings, for example "false", "0", "0" for a device the user owns
                // whose share ids are zero.
                parameter.put("did", AesUtils.encryptSecondary(device.did));
                parameter.put("isShareDevice", device.isShareDevice ? "true" : "false");
                parameter.put("shareDeviceId", Integer.toString(device.shareDeviceId));
                parameter.put("masterId", Integer.toString(device.shareMasterId));

                Map<String, String> urlmap = new HashMap<String, String>();
                urlmap.put("url", ServerUrls.delDeviceUrl);
                // HttpPostTask delivers the reply to httpHandler with what set to 1, so the
                // request and its reply handling are tied together only by this code.
                new HttpPostTask(httpHandler, 1).execute(urlmap, parameter);
            }
        });
    }

    /**
     * Returns the text between the first opening tag and its closing tag, or null if there is
     * none. For example, extractTagValue("<PIR>3</PIR><t>7.5</t>", "PIR") gives "3". The lazy
     * group stops at the first closing tag. The tag is inserted into the pattern as-is, so it is
     * read as regex text, and the pattern is compiled again on each call.
     */
    public static String extractTagValue(String xml, String tag) {
        String regex = "<" + tag + ">(.*?)</" + tag + ">";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(xml);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Returns true only when online is 2. Every other state returns false after starting the step
     * that can lead to 2. State 1 shows a connecting tip and state 0 shows a reconnecting tip.
     * State 3 asks for a password. Any other value, such as the 5 set on a verify failure, returns
     * false with no message.
     */
    public boolean ensureOnline(final Context context, final HostDevBean device) {
        if (device.online == 2) {
            return true;
        } else if (device.online == 1) {
            IoCtrl.connect(context, context.getString(R.string.tip_connecting));
            return false;
        } else if (device.online == 3) {
            final InputDialog inputDialog = new InputDialog();
            inputDialog.showConfirm(context, getString(R.string.password_title),
                    getString(R.string.btn_cancel),
                    getString(R.string.btn_ok),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            inputDialog.dismiss();
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The password dialog sets the state to 1 before reconnecting. The
                            // connect result then comes back through onConnect into p2pHandler,
                            // which moves the device on from state 1.
                            inputDialog.dismiss();
                            device.online = 1;
                            device.pw = inputDialog.getInputText();
                            // Uses the password just typed. It is also stored on the bean, so a
                            // later login command built in p2pHandler's case 2 sends this value.
                            camManager.connect(device.did, device.pw);
                        }
                    });

            // Returns false right away. The caller's screen does not open now, and the user must
            // tap again once the device reaches state 2.
            return false;
        } else if (device.online == 0) {
            IoCtrl.connect(context, context.getString(R.string.tip_reconnecting));
            return false;
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        // Each settings row except remove opens only when ensureOnline returns true. The extras
        // differ by target. Time zone and storage use the key "_did", while alarm and volume use
        // "did". Time zone and system info take dev_type from the bean, while alarm and volume
        // pass the static devType from the intent.
        switch (v.getId()) {
            case R.id.doorbellsetting_timezone_Layout:
                if (ensureOnline(this, device)) {
                    // Unlike the other rows, this one passes its extras as a Bundle, including
                    // dev_type and the isfromdoorbell marker.
                    Bundle bundle = new Bundle();
                    bundle.putString("_did", did);
                    bundle.putString("dev_type", device.dev_type);
                    bundle.putBoolean("isfromdoorbell", true);
                    Intent timezoneIntent = new Intent(this, TimeZoomSettingActivity.class);
                    timezoneIntent.putExtras(bundle);
                    startActivity(timezoneIntent);
                }
                break;
            case R.id.systeminfo_Layout:
                if (ensureOnline(this, device)) {
                    Intent systemInfoIntent = new Intent(this, DoorbellSystemInfoActivity.class);
                    systemInfoIntent.putExtra("_did", did);
                    systemInfoIntent.putExtra("dev_type", device.dev_type);
                    startActivity(systemInfoIntent);
                }
                break;
            case R.id.doorbell_remove_btn:
                // Deletion does not require the device to be online. It only goes through the
                // server request.
                showRemoveDialog(device);
                break;
            case R.id.doorbellsetting_alarmsetting_layout:
                // The null checks here repeat the guarantee from onCreate, which finishes the
                // activity when no device is found.
                if (device != null) {
                    if (ensureOnline(this, device)) {
                        Intent alarmintent = new Intent(this, AlarmSettingActivity.class);
                        alarmintent.putExtra("did", did);
                        alarmintent.putExtra("isfromdoorbell", true);
                        alarmintent.putExtra("dev_type", devType);
                        startActivity(alarmintent);
                    }
                }
                break;
            case R.id.doorbell_volume_Layout:
                if (device != null) {
                    if (ensureOnline(this, device)) {
                        Intent volumeIntent = new Intent(this, VolumeSettingActivity.class);
                        volumeIntent.putExtra("did", did);
                        volumeIntent.putExtra("isfromdoorbell", true);
                        volumeIntent.putExtra("dev_type", devType);
                        startActivity(volumeIntent);
                    }
                }
                break;
            case R.id.sd_Layout:
                if (device != null) {
                    if (ensureOnline(this, device)) {
                        Intent storageIntent = new Intent(this, StorageSettingActivity.class);
                        storageIntent.putExtra("_did", did);
                        storageIntent.putExtra("isfromdoorbell", true);
                        startActivity(storageIntent);
                    }
                }
                break;
        }
    }

    @Override
    public void onLanSearch(ArrayList arrayList) {

    }

    @Override
    public void onVideo(P2p_Action_Response p2p_action_response) {

    }

    /**
     * Runs on the camera library's callback thread. It packs the device id and reply bytes into a
     * Bundle and passes them to p2pHandler, with the command type as what.
     */
    @Override
    public void onCmdIn(P2p_Action_Response p2p_action_response) {
        if (p2p_action_response != null) {
            Ret_Cmd ret_CmdIn = p2p_action_response.ret_CmdIn;
            byte[] data = ret_CmdIn.data;
            int[] ioCtrlType = ret_CmdIn.ioCtrlType;
            String did = p2p_action_response.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", data);
            Message message = p2pHandler.obtainMessage();
            // Only the first entry of ioCtrlType is used. It shares one switch in p2pHandler with
            // the connect results set by onConnect.
            message.what = ioCtrlType[0];
            message.setData(bundle);
            p2pHandler.sendMessage(message);
        }
    }

    @Override
    public void onCmdOut(P2p_Action_Response p2p_action_response) {

    }

    /**
     * Forwards the connect result code as what, with a null "resp". In p2pHandler, cases 0 to 3
     * handle these results and never read the bytes.
     */
    @Override
    public void onConnect(P2p_Action_Response p2p_action_response) {
        if (p2p_action_response != null) {
            int ret_Connect = p2p_action_response.ret_Connect;
            String did = p2p_action_response.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", null);
            Message message = p2pHandler.obtainMessage();
            message.what = ret_Connect;
            message.setData(bundle);
            p2pHandler.sendMessage(message);
        }
    }

    /**
     * Applies connect results and command replies to the HostDevBean found by the reply's device
     * id. That device may differ from the one on this screen. Dialogs and toasts appear only when
     * the reply's id equals the static did.
     */
    private Handler p2pHandler = new Handler(Looper.getMainLooper()) {

        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            byte[] resp = bundle.getByteArray("resp");
            String targetDID = bundle.getString("did");
            // The device is looked up again for each message, so callbacks for devices no longer
            // in HostFragment's list are dropped.
            HostDevBean dev = HostFragment.findDevice(targetDID);
            if (dev == null || targetDID == null) {
                return;
            }
            switch (msg.what) {
                // Result 0 marks the device as state 0, so the next ensureOnline call shows the
                // reconnecting tip. The progress dialog closes only for this screen's device.
                case 0:
                    if (targetDID.equals(did)) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }
                    dev.online = 0;

                    break;
                case 1:
                    dev.online = 1;
                    break;
                // Connected. The P2P type of this screen's did decides what happens next. For type
                // 1, the device stays in state 1 and a login command with type 16 is sent. It
                // reaches state 2 only when case 16 sees a zero result byte. Any other type counts
                // as logged in at once.
                case 2:
                    if (camManager.getP2PTypeByID(did) == 1) {
                        dev.online = 1;
                        int oversea = CommUtils.getPrefInt(DoorbellSettingActivity.this, "isOversea");
                        // The login payload comes from IoCtrl.Buffer72.encodeAt65, built from the
                        // stored password bytes, the isOversea preference cast to a byte, and the
                        // device's authid.
                        CMD_Head head = new CMD_Head(targetDID, 0, 16, IoCtrl.Buffer72.encodeAt65(dev.pw.getBytes(), (byte) oversea, dev.authid));
                        camManager.sendCmd(head);
                        Log.i("aaaa", "IOCTRL_DEV_LOGIN sent");
                    } else {
                        if (targetDID.equals(did)) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            IoCtrl.connect(DoorbellSettingActivity.this, getString(R.string.connected));
                        }

                        dev.online = 2;
                    }
                    break;
                // Result 3 sets state 3, so the next settings tap asks for a password through
                // ensureOnline.
                case 3:
                    dev.online = 3;
                    if (targetDID.equals(did)) {
                        IoCtrl.connect(DoorbellSettingActivity.this, getString(R.string.tip_login_error));
                    }
                    break;
                case 16: // device login response
                    Log.i("aaaa", "IOCTRL_DEV_LOGIN resp");
                    byte[] response = resp;
                    if (response == null) {
                        break;
                    }
                    // The first byte of the login reply is the result. 0 is success, 0x03 sets
                    // state 5 with a verify-failed tip, and any other value is treated as a wrong
                    // password.
                    byte result = response[0];

                    if (result == 0) {
                        dev.online = 2;
                        // A login that succeeds after an earlier wrong-password result saves the
                        // now-working password to the database and clears the marker.
                        if (dev.iswrongpwd) {
                            dev.iswrongpwd = false;
                            DatabaseHelper.getInstance(DoorbellSettingActivity.this).updateDevicePassword(dev.pw, dev.id);
                        }
                        // Bytes 8, 9 and 10 are capability bitmasks read only when present. A
                        // shorter reply leaves the flags as they were. Each set bit only turns a
                        // flag on, and a clear bit never turns one off. For example, 0x05 in byte
                        // 8 sets issupportplanflag (0x01) and isrulerviewflag (0x04).
                        if (response.length > 8) {
                            byte localresponse = response[8];
                            if ((localresponse & 0x01) == 0x01) {
                                dev.issupportplanflag = true;
                            }
                            if ((localresponse & 0x02) == 0x02) {
                                dev.isresetflag = true;
                            }
                            if ((localresponse & 0x04) == 0x04) {
                                dev.isrulerviewflag = true;
                            }
                            if ((localresponse & 0x08) == 0x08) {
                                dev.iscloudrecordflag = true;
                            }
                            if ((localresponse & 0x10) == 0x10) {
                                dev.issupportprivacymodeflag = true;
                            }
                            if ((localresponse & 0x20) == 0x20) {
                                dev.issupportptzflag = true;
                            }
                            if ((localresponse & 0x40) == 0x40) {
                                dev.issupportledstatusmodeflag = true;
                            }
                            // byte is signed, but the mask still works. (byte)0x80 is -128, which
                            // widens to 0xFFFFFF80 as an int, and ANDing with 0x80 gives 0x80.
                            if ((localresponse & 0x80) == 0x80) {
                                dev.issupportpeopletrackflag = true;
                            }

                            // A missing byte is treated as 0, so none of its flags are set. For
                            // example, a reply of exactly 10 bytes reads byte 9 but not byte 10.
                            localresponse = response.length > 9 ? response[9] : 0;
                            if ((localresponse & 0x01) == 0x01) {
                                dev.issupportvideoeffectflag = true;
                            }
                            if ((localresponse & 0x02) == 0x02) {
                                dev.issupportmanualalarmflag = true;
                            }
                            if ((localresponse & 0x04) == 0x04) {
                                dev.issupportpresetflag = true;
                            }
                            if ((localresponse & 0x08) == 0x08) {
                                dev.issupport4G = true;
                            }
                            if ((localresponse & 0x10) == 0x10) {
                                dev.issupportsounddetectflag = true;
                            }
                            if ((localresponse & 0x20) == 0x20) {
                                dev.issupportflipmirrorflag = true;
                            }
                            localresponse = response.length > 10 ? response[10] : 0;
                            if ((localresponse & 0x01) == 0x01) {
                                dev.issupportPowerStatus = true;
                            }
                            if ((localresponse & 0x02) == 0x02) {
                                dev.issupporthumandetectflag = true;
                            }
                            if ((localresponse & 0x04) == 0x04) {
                                dev.issupportMicflag = true;
                            }
                            if ((localresponse & 0x08) == 0x08) {
                                dev.issupportDoubleLight = true;
                            }
                            if ((localresponse & 0x10) == 0x10) {
                                dev.issupportspeedplayback = true;
                            }
                        }
                        // The success tip and dialog dismissal apply only to this screen's device.
                        // Other devices just have their state and flags updated.
                        if (targetDID.equals(did)) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            IoCtrl.connect(DoorbellSettingActivity.this, getString(R.string.connected));
                        }
                    } else {
                        // State 5 makes ensureOnline return false with no prompt. The
                        // wrong-password path instead sets state 3, so the next tap asks for a
                        // password.
                        if (result == 0x03) {
                            dev.online = 5;
                        } else {
                            dev.iswrongpwd = true;
                            dev.online = 3;
                            // The session is closed after a wrong password. A new password from
                            // ensureOnline's dialog then starts a fresh connect.
                            camManager.disConnect(dev.did);
                        }
                        if (targetDID.equals(did)) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            if (result == 0x03) {
                                IoCtrl.connect(DoorbellSettingActivity.this, getString(R.string.status_verify_failed));
                            } else {
                                IoCtrl.connect(DoorbellSettingActivity.this, getString(R.string.tip_login_error));
                            }
                        }
                    }
                    break;
                case 817: // device info response
                    byte[] respData = resp;
                    // The reply bytes are decoded to a string of simple XML-like tags. Each field
                    // is updated only when its tag is found, so a tag missing from the reply
                    // leaves the earlier value in place.
                    String devinfo = IoCtrl.decodeUtf8Trimmed(respData);
                    Log.i("aaaa", "devinfo:" + devinfo);
                    String pir = extractTagValue(devinfo, "PIR");
                    if (pir != null) dev.pir_level = Integer.parseInt(pir);
                    String radio = extractTagValue(devinfo, "AUDIOVOL");
                    if (radio != null) dev.speaker_volume = Integer.parseInt(radio);

                    // The short tags "f" and "t" match only exact "<f>" and "<t>" elements. For
                    // example, "<f>1.5</f><t>30</t>" sets free_size to 1.5 and total_size to 30.0.
                    String dev_free = extractTagValue(devinfo, "f");
                    if (dev_free != null) dev.free_size = Float.parseFloat(dev_free);
                    String dev_total = extractTagValue(devinfo, "t");
                    if (dev_total != null) dev.total_size = Float.parseFloat(dev_total);

                    String tz = extractTagValue(devinfo, "TIME_ZONE");
                    if (tz != null) dev.timezone = Integer.parseInt(tz);
                    String ip = extractTagValue(devinfo, "LOCALIP");
                    if (ip != null) dev.dev_ip = ip;
                    String version = extractTagValue(devinfo, "VERSION");
                    if (version != null) dev.sys_ver = version;
                    String wifi_version = extractTagValue(devinfo, "WIFIVERSION");
                    if (wifi_version != null) dev.wifi_ver = wifi_version;
                    break;
            }
        }
    };

    /**
     * Reply codes: 1 = device delete, 2 = password edit, 4 = server mapping delete, 10000 =
     * logout. Status "0" means success and "-3" means an expired session, which releases the P2P
     * sessions and offers to log out. The outer catch logs any parse failure and ignores it.
     */
    private Handler httpHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            try {
                String json;
                GsonResultBean result;
                switch (msg.what) {
                    // After the logout request, a status "0" finishes the local logout. Any other
                    // outcome is dropped without a message.
                    case 10000:
                        Object obj1 = msg.obj;
                        if (obj1 != null) {
                            json = obj1.toString();
                            result = new Gson().fromJson(json, new TypeToken<GsonResultBean<String>>() {
                            }.getType());
                            if (result != null) {
                                String status = result.getStatus();
                                if ("0".equals(status)) {
                                    AppPrefs.finishLogout(DoorbellSettingActivity.this);
                                }
                            }
                        }
                        break;
                    // The delete reply is parsed even when the progress dialog was already
                    // dismissed. A null reply object is reported as a network error.
                    case 1://delete this host device
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        Object obj = msg.obj;
                        if (obj != null) {
                            Log.i("aaaaa", "DELETE_DEV:" + obj.toString());
                            result = new Gson().fromJson(obj.toString(), new TypeToken<GsonResultBean<String>>() {
                            }.getType());
                            String status = result.getStatus();
                            if (result.getStatus() != null) {
                                if ("0".equals(status)) {
                                    // On success, the database row, the per-device switch
                                    // preference and the camera session are all removed. The
                                    // observer manager is detached only when it has a listener.
                                    DatabaseHelper.getInstance(DoorbellSettingActivity.this).deleteDeviceById(device.id);
                                    CommUtils.removePref(DoorbellSettingActivity.this, device.did + "_" + "switch");
                                    camManager.disConnect(device.did);
                                    camManager.removeApi(device.did);
                                    if (device.obsManager != null&&device.obsManager.listener!=null){
                                        device.obsManager.setListener(null);
                                        device.obsManager = null;
                                    }
                                    // This handler already runs on the main looper, so
                                    // runOnUiThread runs the block immediately, before finish is
                                    // scheduled.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (device != null) {
                                                String did = device.did;
                                                HostFragment.hostAdapter.removeDevice(did);
                                                // The device's snapshot folder is deleted when a
                                                // path exists, and snapshotDeleted is set to mark
                                                // it. The snapshot preference is then cleared to an
                                                // empty string.
                                                String path = AppPrefs.getSnapshotDir(DoorbellSettingActivity.this, did);
                                                if (path != null) {
                                                    AppPrefs.deleteFile(path);
                                                    AppPrefs.snapshotDeleted = true;
                                                }
                                                AppPrefs.putString(DoorbellSettingActivity.this, did + "snapshot", "");
                                                // If a mapping id is stored for the device, a server
                                                // delete is sent with reply code 4. The preference
                                                // is removed, and the id is recorded locally with
                                                // insertMapping. That row is deleted by mid only
                                                // when the code-4 reply reports status "0".
                                                String msWid = CommUtils.getPrefString(DoorbellSettingActivity.this, did + "_" + "m", "");
                                                if (!msWid.isEmpty()) {
                                                    DeviceApi.deleteMid(DoorbellSettingActivity.this, msWid, did, httpHandler, 4);
                                                    CommUtils.removePrefAlt(DoorbellSettingActivity.this, did + "_" + "m");
                                                    long id = DatabaseHelper.getInstance(DoorbellSettingActivity.this).insertMapping(msWid);
                                                    if (id > 0) {
                                                        Log.i("aaaa", "del_addMid:" + msWid + " ok");
                                                    }
                                                }
                                                // Removed from the shared list last, after the
                                                // adapter and preferences, using the same bean
                                                // object that was looked up in onCreate.
                                                HostFragment.devices.remove(device);
                                                IoCtrl.connect(DoorbellSettingActivity.this, getString(R.string.cmd_success));
                                            }
                                        }
                                    });

                                    // finish is posted 500 ms later on this handler, so the
                                    // removal and success toast above are already done when the
                                    // screen closes.
                                    postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            finish();
                                        }
                                    }, 500);

                                } else if ("-1".equals(status)) {
                                    IoCtrl.connect(DoorbellSettingActivity.this, getString(R.string.current_user_not_find));
                                } else if ("-2".equals(status)) {
                                    IoCtrl.connect(DoorbellSettingActivity.this, getString(R.string.current_device_not_find));
                                } else if ("-3".equals(status)) {
                                    // An expired session releases every P2P session before the
                                    // relogin dialog. Confirming sends the logout request with
                                    // code 10000.
                                    HostFragment.releaseP2pSessions();
                                    final ConfirmDialog confirmDialog = ConfirmDialog.getInstance();
                                    confirmDialog.show(DoorbellSettingActivity.this,
                                            getText(R.string.tip).toString(),
                                            getString(R.string.session_expired),
                                            getString(R.string.relogin),
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    confirmDialog.dismiss();
                                                    AppPrefs.requestLogout(DoorbellSettingActivity.this, httpHandler, 10000);
                                                }
                                            });
                                } else if ("-4".equals(status)) {
                                    // Statuses with no branch here, other than those handled, show
                                    // nothing.
                                    IoCtrl.connect(DoorbellSettingActivity.this, getString(R.string.current_user_is_not_administrator));
                                }

                            }
                        } else {
                            IoCtrl.connect(DoorbellSettingActivity.this, getString(R.string.network_error));
                        }

                        break;
                    // Reply to the password edit. Status "0" stores newPassword on the bean and in
                    // the database. "-3" follows the expired-session path. Any other status offers
                    // to send the same request again.
                    case 2:
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        Object obj2 = msg.obj;
                        if (obj2 != null) {
                            GsonResultBean resultBean = new Gson().fromJson(obj2.toString(), new TypeToken<GsonResultBean<String>>() {
                            }.getType());
                            String status2 = resultBean.getStatus();
                            Log.i("aaaa", "edit password json:" + obj2.toString());
                            if ("0".equals(status2)) {
                                device.pw = newPassword;
                                DatabaseHelper.getInstance(DoorbellSettingActivity.this).updateDevicePassword(newPassword, device.id);
                                IoCtrl.connect(DoorbellSettingActivity.this, getString(R.string.user_passwd_reset_ok));
                            } else if ("-3".equals(status2)) {
                                HostFragment.releaseP2pSessions();
                                final ConfirmDialog confirmDialog = ConfirmDialog.getInstance();
                                confirmDialog.show(DoorbellSettingActivity.this,
                                        getText(R.string.tip).toString(),
                                        getString(R.string.session_expired),
                                        getString(R.string.relogin),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                confirmDialog.dismiss();
                                                AppPrefs.requestLogout(DoorbellSettingActivity.this, httpHandler, 10000);
                                            }
                                        });
                            } else {
                                final TipDialog tipDialog = new TipDialog();
                                tipDialog.showMessage(DoorbellSettingActivity.this,
                                        getText(R.string.tip).toString(),
                                        getString(R.string.message_apply),
                                        getText(R.string.btn_cancel).toString(),
                                        getText(R.string.msg_cancel).toString(),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                tipDialog.dismiss();
                                            }
                                        }, new View.OnClickListener() {
                                            // The retry sends the same parameters with code 2
                                            // again, so its reply comes back to this same branch.
                                            @Override
                                            public void onClick(View v) {
                                                tipDialog.dismiss();

                                                Map<String, String> parameter = new HashMap<String, String>();
                                                parameter.put("utoken", AppPrefs.getPref(DoorbellSettingActivity.this, "token"));
                                                // Unlike the delete request, this one uses the
                                                // static did and not device.did.
                                                parameter.put("did", AesUtils.encryptSecondary(did));
                                                parameter.put("pwd", AesUtils.encryptSecondary(newPassword));

                                                Map<String, String> urlmap = new HashMap<String, String>();
                                                urlmap.put("url", ServerUrls.editDevPwdUrl);
                                                new HttpPostTask(httpHandler, 2).execute(urlmap, parameter);
                                            }
                                        });
                            }
                        } else {
                            IoCtrl.connect(DoorbellSettingActivity.this, getString(R.string.network_error));
                        }
                        break;
                    case 4:
                        Object obj4 = msg.obj;
                        if (obj4 != null) {
                            try {
                                // Reply to the mapping delete sent after a device delete. Status
                                // "0" removes the local mapping row with the id returned as "mid".
                                // A reply with no status is shown as a network error.
                                JSONObject jsonObject = new JSONObject(obj4.toString());
                                if (jsonObject.has("status")) {
                                    String status = jsonObject.getString("status");
                                    if (status != null) {
                                        if ("0".equals(status)) {
                                            String mid = jsonObject.getString("mid");
                                            Log.i("aaaa", "del mid:" + mid);
                                            // mid is parsed as an int, so a non-numeric value goes
                                            // to the inner catch and is only printed.
                                            long id = DatabaseHelper.getInstance(DoorbellSettingActivity.this).deleteMappingById(Integer.parseInt(mid));
                                            if (id > 0) {
                                                Log.i("aaaa", "del_delMid:" + mid + " ok");
                                            }
                                        }
                                    } else {
                                        IoCtrl.connect(DoorbellSettingActivity.this, getString(R.string.network_error));
                                    }
                                } else {
                                    IoCtrl.connect(DoorbellSettingActivity.this, getString(R.string.network_error));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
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
     * Reads the extras, looks up the device and registers for camera callbacks. If either the
     * manager or the device is missing, it shows an exception tip and finishes without building
     * the views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_doorbellsettings_layout);
        // Keeps the screen on and the soft keyboard hidden while this screen is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().
                setSoftInputMode(WindowManager.LayoutParams.
                        SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        activeFlag = 1;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            hostName = bundle.getString("hostName");
            did = bundle.getString("_did");
            devType = bundle.getString("dev_type");
        }

        // The device is found by the did from the extras. If the extras had no "_did", did keeps
        // the value from an earlier instance because it is static.
        device = HostFragment.findDevice(did);
        camManager = IpCamManager.getInstance();
        if (camManager == null || device == null) {
            IoCtrl.connect(this, getString(R.string.tip_exception));
            finish();
        } else {
            initViews();
            // Registering sends connect and command callbacks to this activity's onConnect and
            // onCmdIn.
            camManager.setIpCamInterFace(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the flag is reset here. The camera callback registration is left as it is.
        activeFlag = 0;
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Registers as the callback again, so returning from a child settings screen sends callbacks
     * here once more. For a device the user owns that is in state 2, it then sends command type
     * 816.
     */
    @Override
    protected void onResume() {
        super.onResume();
        camManager.setIpCamInterFace(this);
        if (!device.isShareDevice) {
            if (device.online == 2) {
                // The payload is the buffer from IoCtrl.SharedBuffer4C.getBuffer(), sent with the
                // static did and no other parameters.
                byte[] cmd1 = IoCtrl.SharedBuffer4C.getBuffer();
                CMD_Head head1 = new CMD_Head(did, 0, 816, cmd1);
                camManager.sendCmd(head1);
            }
        }
    }

}
