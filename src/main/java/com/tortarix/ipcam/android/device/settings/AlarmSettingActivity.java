/*
 * Shows and changes one camera device's alarm settings: push alarm on or off, motion detection and
 * its sensitivity, human-detection mode, sound detection, alarm duration and people tracking.
 * Device commands go out through the shared IpCamManager. Replies and connection changes come back
 * through the IpCamInterFace callbacks, which wrap them in Messages for deviceHandler on the main
 * thread, where each reply type updates fields, option lists and labels and closes the loading
 * dialog. The push switch talks to an HTTP server instead, through HttpPostTask; its results land
 * in resultHandler, which may chain a second request. onCreate must find both the device and the
 * manager, onResume installs this activity as the callback target and sends the first queries, and
 * each option pick sends a set command whose result returns through deviceHandler.
 */
package com.tortarix.ipcam.android.device.settings;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ComponentCaller;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.ipcam.lib.control.Ret_Cmd;
import com.hihonor.push.sdk.HonorPushClient;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.bean.SelectDetailBean;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;
import com.tortarix.ipcam.android.notifications.hms.HmsMessageService5;
import com.tortarix.ipcam.android.notifications.hornor.MyHonorMsgService;
import com.tortarix.ipcam.android.notifications.oppo.PushMessageService;
import com.kyleduo.switchbutton.SwitchButton;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.vivo.push.PushConfig;
import com.vivo.push.listener.IPushQueryActionListener;
import com.vivo.push.util.VivoPushException;
import com.xiaomi.mipush.sdk.MiPushClient;

import push.MeizuPushHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import app.ui.CountdownProgressDialog;
import app.ui.InputDialog;
import app.ui.SelectDialog;
import app.ui.TipDialog;

import app.util.AppPrefs;
import app.util.ByteUtils;
import app.util.CommUtils;
import app.util.DateUtils;
import app.util.PermissionUtils;
import app.util.RomUtil;

import app.crypto.config.HttpPostTask;
import app.crypto.config.ServerUrls;

import app.db.DatabaseHelper;

/**
 * Serves both as the click listener for the option rows and as the camera library's callback
 * object, which onResume installs with setIpCamInterFace.
 */
public class AlarmSettingActivity extends AppCompatActivity implements View.OnClickListener, IpCamInterFace {

    /**
     * Rows whose visibility follows the device's capability flags and access level. durationLayout
     * also follows the motion switch and is shown only while motion detection is on.
     */
    private RelativeLayout headerLayout, recordLayout, sensitivityLayout, durationLayout, modeLayout, soundLayout, peopleTrackLayout;
    private SwitchButton alarmSwitch, motionSwitch, peopleTrackSwitch;
    private TextView motionOffHint, sensitivityValue, durationValue, modeValue, soundValue, tipText, titleView;
    /**
     * deviceDid names the device this screen edits; replies for other ids still update those
     * devices' beans but show no message here. sensitivityText holds the label of the chosen level
     * and is set before the device answers, so the 805 success branch can display it.
     */
    private String deviceDid, sensitivityText;

    /**
     * The last state read from or sent to this screen's device. A doorbell is not asked for it, so
     * there it starts off, as the switch does.
     */
    public boolean motionEnabled;

    /**
     * Values mirrored from the device or from the user's last pick. alarmEnabled is 1 or 0 and is
     * sent as ispush. The three indexes are positions in the matching option lists, whose order in
     * initOptionLists must match the values the device uses. durationSeconds is in seconds and
     * starts at 0, which matches no duration label.
     */
    private int alarmEnabled = 1, sensitivityIndex = 0, soundIndex = 0, modeIndex = 0, durationSeconds = 0, peopleTrackState = 0;
    /**
     * One slot for the progress dialog. Each request creates a new dialog here, and each reply
     * branch dismisses it and sets the slot to null, so a later reply finds nothing to dismiss.
     */
    private CountdownProgressDialog loadingDialog = null;
    private IpCamManager camManager = null;
    private HostDevBean device;
    /**
     * Raw lists holding SelectDetailBean items, cast where they are used. initOptionLists fills
     * each one once; for a shared device with access 2 it is never called and the lists stay
     * empty.
     */
    private List sensitivityOptions = new ArrayList(),
            modeOptions = new ArrayList(),
            soundOptions = new ArrayList(),
            durationOptions = new ArrayList();

    /**
     * fromDoorbell comes from the isfromdoorbell extra and makes sensitivity use the bean's
     * pir_level, with a step of 1 instead of 25. returnedFromSettings is set whenever the user is
     * sent to a system settings screen.
     */
    private boolean fromDoorbell = false, returnedFromSettings = false;

    /**
     * Receives HttpPostTask results for the push switch. what 0 answers the push update request;
     * what 2 answers the mapping request, which is sent when no mid is stored yet. msg.obj carries
     * the response body as text, parsed as JSON.
     */
    private Handler resultHandler = new Handler(Looper.getMainLooper()) {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // The direct update and the update chained after mapping both end here, so
                    // this is where the push loading dialog closes.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    if (msg.obj != null) {
                        try {
                            JSONObject json = new JSONObject(msg.obj.toString());
                            String code;
                            if (json.has("status")) {
                                code = json.getString("status");
                                if (!code.isEmpty()) {
                                    // Only status "0" counts as success. The new switch value is
                                    // then saved under did + "_switch", which onCreate reads back
                                    // the next time the screen opens.
                                    if ("0".equals(code)) {
                                        IoCtrl.connect(AlarmSettingActivity.this, getString(R.string.set_succeed));
                                        CommUtils.putPrefInt(AlarmSettingActivity.this, deviceDid + "_switch", alarmEnabled);
                                    } else {
                                        // On failure the switch is flipped back. The listener is
                                        // removed first so that setChecked does not call
                                        // updatePushSwitch again and start a new request. The
                                        // replacement listener only calls updatePushSwitch,
                                        // without the permission checks that the onCreate listener
                                        // also runs.
                                        alarmSwitch.setOnCheckedChangeListener(null);
                                        // updatePushSwitch already stored the new value in
                                        // alarmEnabled, so toggling restores the old one. For
                                        // example, switching on stores 1; a rejected update turns
                                        // it back to 0 and unchecks the switch.
                                        alarmEnabled = alarmEnabled == 0 ? 1 : 0;
                                        if (alarmEnabled == 1) {
                                            alarmSwitch.setChecked(true);
                                        } else {
                                            alarmSwitch.setChecked(false);
                                        }
                                        alarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                                            @Override
                                            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                                updatePushSwitch(b);

                                            }
                                        });
                                        // If the body has no error key, getString throws and the
                                        // catch below only logs it; by then the switch has already
                                        // been reverted.
                                        IoCtrl.connect(AlarmSettingActivity.this, json.getString("error"));
                                    }
                                } else {
                                    // An empty status is handled as a failure, with the same
                                    // revert as above.
                                    alarmSwitch.setOnCheckedChangeListener(null);
                                    alarmEnabled = alarmEnabled == 0 ? 1 : 0;
                                    if (alarmEnabled == 1) {
                                        alarmSwitch.setChecked(true);
                                    } else {
                                        alarmSwitch.setChecked(false);
                                    }
                                    alarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                                        @Override
                                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                            updatePushSwitch(b);

                                        }
                                    });
                                    IoCtrl.connect(AlarmSettingActivity.this, json.getString("error"));
                                }


                            } else {
                                // A body without any status key is also a failure and gets the
                                // same revert and listener swap.
                                alarmSwitch.setOnCheckedChangeListener(null);
                                alarmEnabled = alarmEnabled == 0 ? 1 : 0;
                                if (alarmEnabled == 1) {
                                    alarmSwitch.setChecked(true);
                                } else {
                                    alarmSwitch.setChecked(false);
                                }

                                alarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                                    @Override
                                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                        updatePushSwitch(b);

                                    }
                                });
                                IoCtrl.connect(AlarmSettingActivity.this, json.getString("error"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 2:
                    // Answer to the mapping request. On success the server's mid is stored under
                    // did + "_m", so later toggles skip mapping and go straight to the update
                    // request.
                    if (msg.obj != null) {
                        try {
                            JSONObject json = new JSONObject(msg.obj.toString());
                            String code;
                            if (json.has("status")) {
                                code = json.getString("status");
                                if (code != null) {
                                    if ("0".equals(code)) {
                                        String mid = json.getString("mid");
                                        Log.i("aaaa", "mid:" + mid);
                                        CommUtils.putPrefString(AlarmSettingActivity.this, deviceDid + "_m", mid);
                                        // The chained update sends only mid and ispush, fewer
                                        // fields than the direct update in updatePushSwitch. Its
                                        // result comes back as what 0 above, which closes the
                                        // loading dialog that is still showing.
                                        Map<String, String> params = new HashMap<>();
                                        params.put("mid", mid);
                                        params.put("ispush", String.valueOf(alarmEnabled));
                                        Map<String, String> urlMap = new HashMap<>();
                                        urlMap.put("url", ServerUrls.updatePushUrl);
                                        new HttpPostTask(resultHandler, 0).execute(urlMap, params);
                                    } else {
                                        // A non-zero status ends the chain here: the dialog closes
                                        // and the server's error text is shown. The switch and
                                        // alarmEnabled stay where the user put them.
                                        if (loadingDialog != null) {
                                            loadingDialog.dismiss();
                                            loadingDialog = null;
                                        }
                                        IoCtrl.connect(AlarmSettingActivity.this, json.getString("error"));
                                    }
                                } else {
                                    IoCtrl.connect(AlarmSettingActivity.this, getString(R.string.upload_push_failed));
                                }
                            } else {
                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                    loadingDialog = null;
                                }
                                IoCtrl.connect(AlarmSettingActivity.this, getString(R.string.upload_push_conn_fail));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // A null msg.obj is reported to the user as a connection failure.
                        IoCtrl.connect(AlarmSettingActivity.this, getString(R.string.upload_push_conn_fail));
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Main-thread dispatcher for everything the camera library reports. msg.what is either a
     * connection state from onConnect (0, 1 or 2) or the command type of a reply from onCmdIn. The
     * Bundle carries the device id and the reply bytes. A message is dropped if it has no bytes,
     * has no id, or names a device that HostFragment does not know.
     */
    private Handler deviceHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            byte[] buf = data.getByteArray("resp");
            String did = data.getString("did");
            if (buf != null && did != null) {
                // The bean is looked up by the message's own did, so a reply for any device known
                // to HostFragment updates that device's state, not only this screen's device.
                HostDevBean hostBean = HostFragment.findDevice(did);
                if (hostBean == null) {
                    return;
                }
                switch (msg.what) {
                    case 0:
                        Log.i("aaaa", "---DEV_DISCONNECT---");
                        if (did.equals(deviceDid)) {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }
                            IoCtrl.connect(AlarmSettingActivity.this, getString(R.string.failed_to_connect_tip));
                        }
                        // online codes used in this file: 0 disconnected, 1 connecting or
                        // connected but not logged in, 2 logged in, 3 wrong password, and 5 after
                        // a login answer of 3. checkDeviceOnline reacts to these values.
                        hostBean.online = 0;
                        break;
                    case 1:
                        Log.i("aaaa", "---DEV_CONNECTING---");
                        hostBean.online = 1;
                        break;
                    case 2:
                        Log.i("aaaa", "---DEV_CONNECTED---");
                        hostBean.online = 1;
                        // Once the link is up, a login command of type 16 is sent. Its payload
                        // packs the password bytes, the isOversea preference and the bean's authid
                        // through IoCtrl.Buffer72.encodeAt65, and case 16 handles the answer. The
                        // message's did addresses it, so any listed device that connects while
                        // this screen is open is logged in here.
                        int isOversea = CommUtils.getPrefInt(AlarmSettingActivity.this, "isOversea");
                        CMD_Head header = new CMD_Head(did, 0, 16, IoCtrl.Buffer72.encodeAt65(hostBean.pw.getBytes(), (byte) isOversea, hostBean.authid));
                        camManager.sendCmd(header);
                        Log.i("aaaa", "IOCTRL_DEV_LOGIN sent");
                        break;
                    case 16:
                        // login result, first byte 0 means success
                        if (buf[0] == 0) {
                            // Login succeeded. If a wrong password was seen before and the user
                            // typed a new one in checkDeviceOnline, that password is now known to
                            // work and is written to the database under the bean's id.
                            hostBean.online = 2;
                            if (hostBean.iswrongpwd) {
                                hostBean.iswrongpwd = false;
                                DatabaseHelper dHelper = DatabaseHelper.getInstance(AlarmSettingActivity.this);
                                dHelper.updateDevicePassword(hostBean.pw, hostBean.id);
                            }
                            // Capability bits from the login reply set flags on the bean. They
                            // only ever switch flags on here, never off. Byte 11 is compared as a
                            // whole; bytes 8 to 10 are tested bit by bit. For example, buf[8] =
                            // 0x81 sets both issupportplanflag and issupportpeopletrackflag.
                            if (buf[11] == 1) {
                                hostBean.issupportmonthflag = true;
                            }
                            if ((buf[8] & 0x01) == 0x01) {
                                hostBean.issupportplanflag = true;
                            }
                            if ((buf[8] & 0x02) == 0x02) {
                                hostBean.isresetflag = true;
                            }
                            if ((buf[8] & 0x04) == 0x04) {
                                hostBean.isrulerviewflag = true;
                            }
                            if ((buf[8] & 0x08) == 0x08) {
                                hostBean.iscloudrecordflag = true;
                            }
                            if ((buf[8] & 0x80) == 0x80) {
                                hostBean.issupportpeopletrackflag = true;
                            }
                            if ((buf[9] & 0x10) == 0x10) {
                                hostBean.issupportsounddetectflag = true;
                            }
                            if ((buf[10] & 0x02) == 0x02) {
                                hostBean.issupporthumandetectflag = true;
                            }
                            if (did.equals(deviceDid)) {
                                IoCtrl.connect(AlarmSettingActivity.this, getString(R.string.connect_success_tip));
                            }
                        } else {
                            // A login answer of 3 gives state 5 and keeps the link open. Any other
                            // non-zero answer is taken as a wrong password: the link is dropped
                            // and state 3 makes checkDeviceOnline ask for a new password.
                            if (buf[0] == 3) {
                                hostBean.online = 5;
                            } else {
                                hostBean.iswrongpwd = true;
                                camManager.disConnect(hostBean.did);
                                hostBean.online = 3;
                            }
                            if (did.equals(deviceDid)) {
                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                    loadingDialog = null;
                                }
                                if (buf[0] == 3) {
                                    IoCtrl.connect(AlarmSettingActivity.this, getString(R.string.initiate_connection_failed_ram_tip));
                                } else {
                                    IoCtrl.connect(AlarmSettingActivity.this, getString(R.string.initiate_connection_failed_tip));
                                }
                            }
                        }
                        break;
                    case 805:
                        // motion detection set result
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        // The first int of the reply is the result code, 0 meaning success. This
                        // 805 answer follows the 804 command from both the sensitivity dialog and
                        // sendMotionEnable. After a motion toggle, sensitivityText still holds the
                        // current level, so the label only changes after a sensitivity pick.
                        if (ByteUtils.readInt(buf, 0) == 0) {
                            sensitivityValue.setText(sensitivityText);
                            IoCtrl.connect(AlarmSettingActivity.this, getString(R.string.set_succeed));
                        } else {
                            IoCtrl.connect(AlarmSettingActivity.this, getString(R.string.set_failed));
                        }
                        break;
                    case 807:
                        // motion detection settings
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        // The first int is 1 when motion detection is on; any other value counts
                        // as off.
                        motionEnabled = (ByteUtils.readInt(buf, 0) == 1) ? true : false;

                        // The second int is bucketed into the four option indexes: 0 gives index
                        // 0, 1–25 gives 1, 26–50 gives 2, and anything else, negatives included,
                        // gives 3. A camera's set command sends index × 25, so index 2 goes out as
                        // 50 and, read back as 50, falls into the 26–50 bucket and returns to
                        // index 2.
                        int sensitivity = ByteUtils.readInt(buf, 4);
                        if (sensitivity == 0) {
                            sensitivityText = getString(R.string.level_test);
                            sensitivityIndex = 0;
                        } else if (sensitivity > 0 && sensitivity <= 25) {
                            sensitivityText = getString(R.string.low_level);
                            sensitivityIndex = 1;
                        } else if (sensitivity > 25 && sensitivity <= 50) {
                            sensitivityText = getString(R.string.medium_level);
                            sensitivityIndex = 2;
                        } else {
                            sensitivityIndex = 3;
                            sensitivityText = getString(R.string.high_level);
                        }
                        Log.i("aaaa", "sensitivity:" + sensitivity);

                        // setChecked runs before the listener below is attached, so on the first
                        // reply, showing the device's state does not send a new 804 command.
                        if (motionEnabled) {
                            motionSwitch.setChecked(true);
                            motionOffHint.setVisibility(View.GONE);
                            durationLayout.setVisibility(View.VISIBLE);
                        } else {
                            motionSwitch.setChecked(false);
                            motionOffHint.setVisibility(View.VISIBLE);
                            durationLayout.setVisibility(View.GONE);
                        }

                        // From here on, a user toggle updates the hint and the duration row at
                        // once and then sends the new state through sendMotionEnable.
                        motionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) {
                                    motionOffHint.setVisibility(View.GONE);
                                    durationLayout.setVisibility(View.VISIBLE);
                                } else {
                                    motionOffHint.setVisibility(View.VISIBLE);
                                    durationLayout.setVisibility(View.GONE);
                                }
                                sendMotionEnable(isChecked);
                            }
                        });

                        // Check marks are matched by label text, so the labels in
                        // sensitivityOptions must equal the strings chosen above.
                        for (SelectDetailBean selectDetailBean : (List<SelectDetailBean>) sensitivityOptions) {
                            if (selectDetailBean.getDes().equals(sensitivityText)) {
                                selectDetailBean.setIsCheck(true);
                            } else {
                                selectDetailBean.setIsCheck(false);
                            }
                        }
                        sensitivityValue.setText(sensitivityText);

                        break;
                    case 33147:
                        // people tracking state
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        // A negative state hides the people-tracking row; 1 means on and any other
                        // value off. The listener is attached after setChecked, so showing the
                        // reported state sends no set command the first time.
                        peopleTrackState = ByteUtils.readInt(buf, 0);
                        if (peopleTrackState < 0) {
                            peopleTrackLayout.setVisibility(View.GONE);
                        } else {
                            if (peopleTrackState == 1) {
                                peopleTrackSwitch.setChecked(true);
                            } else {
                                peopleTrackSwitch.setChecked(false);
                            }
                            peopleTrackSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    sendPeopleTrackSwitch(isChecked);
                                }
                            });
                        }
                        break;
                    case 33149:
                        // people tracking set result
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        if (ByteUtils.readInt(buf, 0) == 0) {
                            IoCtrl.connect(AlarmSettingActivity.this, getString(R.string.set_succeed));
                        } else {
                            IoCtrl.connect(AlarmSettingActivity.this, getString(R.string.set_failed));
                        }
                        break;
                    case 33281:
                        // human detection settings
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        // The mode index is read from the second int and used as a position in
                        // modeOptions. The loop covers four entries, the size that initOptionLists
                        // builds.
                        modeIndex = ByteUtils.readInt(buf, 4);
                        for (int i = 0; i < 4; i++) {
                            SelectDetailBean item = (SelectDetailBean) modeOptions.get(i);
                            if (i == modeIndex) {
                                item.setIsCheck(true);
                                modeValue.setText(item.getDes());
                                // When the device supports people tracking, that row is shown only
                                // for modes other than the level_test label, and showing it also
                                // queries the current tracking state.
                                if (device.issupportpeopletrackflag) {
                                    if (getString(R.string.level_test).equals(item.getDes())) {
                                        peopleTrackLayout.setVisibility(View.GONE);
                                    } else {
                                        peopleTrackLayout.setVisibility(View.VISIBLE);
                                        queryPeopleTrack();
                                    }
                                }
                            } else {
                                item.setIsCheck(false);
                            }
                        }
                        break;
                    case 33283:
                        // human detection set result
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        if (ByteUtils.readInt(buf, 0) == 0) {
                            // onItemSelected already set modeIndex to the picked position before
                            // sending, so on success the label and the people-tracking row follow
                            // that position.
                            if (getString(R.string.level_test).equals(((SelectDetailBean) modeOptions.get(modeIndex)).getDes())) {
                                peopleTrackLayout.setVisibility(View.GONE);
                            } else {
                                peopleTrackLayout.setVisibility(View.VISIBLE);
                                queryPeopleTrack();
                            }
                            modeValue.setText(((SelectDetailBean) modeOptions.get(modeIndex)).getDes());
                            IoCtrl.connect(AlarmSettingActivity.this, getString(R.string.set_succeed));
                        } else {
                            IoCtrl.connect(AlarmSettingActivity.this, getString(R.string.set_failed));
                        }
                        break;
                    case 33285:
                        // sound detection settings
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        // As with the mode reply, the second int is a position in the four-entry
                        // soundOptions list.
                        soundIndex = ByteUtils.readInt(buf, 4);
                        for (int i = 0; i < 4; i++) {
                            SelectDetailBean item = (SelectDetailBean) soundOptions.get(i);
                            if (i == soundIndex) {
                                item.setIsCheck(true);
                                soundValue.setText(item.getDes());
                            } else {
                                item.setIsCheck(false);
                            }
                        }
                        break;
                    case 33287:
                        // sound detection set result
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        if (ByteUtils.readInt(buf, 0) == 0) {
                            soundValue.setText(((SelectDetailBean) soundOptions.get(soundIndex)).getDes());
                            IoCtrl.connect(AlarmSettingActivity.this, getString(R.string.set_succeed));
                        } else {
                            IoCtrl.connect(AlarmSettingActivity.this, getString(R.string.set_failed));
                        }
                        break;
                    case 33293:
                        // alarm duration settings
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        // The device reports seconds. Each option label is parsed by dropping its
                        // trailing 's' (for example "120s" gives 120) and compared with that
                        // value. A value that matches no label leaves all six entries unchecked,
                        // while the text still shows the value.
                        durationSeconds = ByteUtils.readInt(buf, 4);
                        durationValue.setText(durationSeconds + "s");
                        for (int i = 0; i < 6; i++) {
                            SelectDetailBean item = (SelectDetailBean) durationOptions.get(i);
                            if (Integer.parseInt(item.getDes().substring(0, item.getDes().length() - 1)) == durationSeconds) {
                                item.setIsCheck(true);
                            } else {
                                item.setIsCheck(false);
                            }
                        }
                        break;
                    case 33295:
                        // alarm duration set result
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        if (ByteUtils.readInt(buf, 0) == 0) {
                            // durationSeconds already holds the picked value; onItemSelected set
                            // it before the command was sent.
                            durationValue.setText(String.format("%d", durationSeconds) + "s");
                            IoCtrl.connect(AlarmSettingActivity.this, getString(R.string.set_succeed));
                        } else {
                            IoCtrl.connect(AlarmSettingActivity.this, getString(R.string.set_failed));
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Gatekeeper called before device commands. It returns true only for state 2. Every other
     * state returns false after telling the user why: state 3 offers a password prompt, while
     * state 5 or any unlisted value returns false with no message.
     */
    public boolean checkDeviceOnline(Context context, HostDevBean hostBean) {
        if (hostBean.online == 2) {
            return true;
        } else if (hostBean.online == 1) {
            IoCtrl.connect(context, context.getString(R.string.connecting));
        } else if (hostBean.online == 3) {
            InputDialog inputDialog = new InputDialog();
            inputDialog.showConfirm(context,
                    getString(R.string.wrong_pwd_tip),
                    getString(R.string.talk_cancel),
                    getString(R.string.talk_ok),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            inputDialog.dismiss();
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Confirming the prompt stores the typed password on the bean and
                            // reconnects. The connect result then drives the login in
                            // deviceHandler, and a successful login writes this password to the
                            // database.
                            inputDialog.dismiss();
                            hostBean.online = 1;
                            hostBean.pw = inputDialog.getInputText();
                            camManager.connect(hostBean.did, hostBean.pw);
                        }
                    });
        } else if (hostBean.online == 0) {
            IoCtrl.connect(context, context.getString(R.string.failed_to_connect_tip));
        }
        return false;
    }

    /**
     * Wraps a command reply for deviceHandler, so parsing and UI work run on the main thread
     * whatever thread delivers the callback. msg.what is the first ioCtrlType value, which selects
     * the case in deviceHandler.
     */
    @Override
    public void onCmdIn(P2p_Action_Response action_response) {
        if (action_response != null) {
            Ret_Cmd retPack = action_response.ret_CmdIn;
            byte[] buf = retPack.data;
            int[] head = retPack.ioCtrlType;
            String did = action_response.did;
            Message msg = deviceHandler.obtainMessage();
            Bundle data = new Bundle();
            data.putString("did", did);
            data.putByteArray("resp", buf);
            msg.what = head[0];
            msg.setData(data);
            deviceHandler.sendMessage(msg);
        }
    }

    /**
     * Connection state changes reuse deviceHandler, with ret_Connect as msg.what. A four-byte
     * array is attached because deviceHandler drops any message whose resp is null.
     */
    @Override
    public void onConnect(P2p_Action_Response action_response) {
        if (action_response != null) {
            String did = action_response.did;
            Message msg = deviceHandler.obtainMessage();
            Bundle data = new Bundle();
            data.putString("did", did);
            data.putByteArray("resp", new byte[4]);
            msg.what = action_response.ret_Connect;
            msg.setData(data);
            deviceHandler.sendMessage(msg);
        }
    }

    /**
     * This screen does not use video frames, LAN search results or outgoing-command notices, so
     * these callbacks are left empty.
     */
    @Override
    public void onVideo(P2p_Action_Response action_response) {
    }

    @Override
    public void onLanSearch(ArrayList arrayList) {

    }

    @Override
    public void onCmdOut(P2p_Action_Response action_response) {

    }

    /**
     * Reads the device id and the doorbell flag from the launching intent. It finishes at once if
     * the device bean or the camera manager is missing, so later methods can use both without null
     * checks. Otherwise it binds views, hides rows the device cannot use, sets the push switch
     * from stored state and builds the option lists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_setting_activity);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        if (intent != null) {
            deviceDid = intent.getStringExtra("did");
            device = HostFragment.findDevice(deviceDid);
            camManager = IpCamManager.getInstance();
            fromDoorbell = intent.getBooleanExtra("isfromdoorbell", false);
        }

        if (camManager != null && device != null) {
            initToolbar();
            sensitivityValue = (TextView) findViewById(R.id.sensitivityTxt);
            durationValue = (TextView) findViewById(R.id.durationTxt);
            modeValue = (TextView) findViewById(R.id.modeTxt);
            soundValue = (TextView) findViewById(R.id.soundTxt);
            alarmSwitch = (SwitchButton) findViewById(R.id.pushSwitch);
            motionSwitch = (SwitchButton) findViewById(R.id.motionSwitch);
            motionOffHint = findViewById(R.id.motionOffHint);
            tipText = (TextView) findViewById(R.id.tip);
            sensitivityLayout = (RelativeLayout) findViewById(R.id.sensitivityLayout);
            sensitivityLayout.setOnClickListener(this);
            durationLayout = (RelativeLayout) findViewById(R.id.durationLayout);
            durationLayout.setOnClickListener(this);
            modeLayout = (RelativeLayout) findViewById(R.id.modeLayout);
            modeLayout.setOnClickListener(this);
            // The rows for human-detection mode, sound detection and people tracking depend on
            // capability flags set from the login reply.
            modeLayout.setVisibility(device.issupporthumandetectflag ? View.VISIBLE : View.GONE);
            soundLayout = (RelativeLayout) findViewById(R.id.soundLayout);
            soundLayout.setOnClickListener(this);
            if (!device.issupportsounddetectflag) {
                soundLayout.setVisibility(View.GONE);
            }
            peopleTrackLayout = (RelativeLayout) findViewById(R.id.peopleTrackLayout);
            if (!device.issupportpeopletrackflag) {
                peopleTrackLayout.setVisibility(View.GONE);
            }
            headerLayout = (RelativeLayout) findViewById(R.id.headerLayout);
            recordLayout = (RelativeLayout) findViewById(R.id.recordLayout);
            peopleTrackSwitch = (SwitchButton) findViewById(R.id.peopleTrackSwitch);

            checkNotificationPermission();

            // Without a stored push token, the switch shows off whatever the saved per-device
            // value is; with a token, the saved did + "_switch" value decides. setChecked runs
            // before the listener is attached, so this sends nothing.
            if (CommUtils.getPrefString(this, "gcm_token", "").isEmpty()) {
                alarmSwitch.setChecked(false);
            } else {
                alarmEnabled = CommUtils.getPrefInt(this, deviceDid + "_switch");
                if (alarmEnabled == 1) {
                    alarmSwitch.setChecked(true);
                } else {
                    alarmSwitch.setChecked(false);
                }
            }
            // A user toggle sends the change to the server first. When switching on, it also
            // re-checks notification permission and the storage permission that
            // checkNetworkAvailable tests.
            alarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    updatePushSwitch(isChecked);
                    if (alarmSwitch.isChecked()) {
                        checkNotificationPermission();
                        checkNetworkAvailable();
                    }
                }
            });

            // A shared device with access 2 hides the record, sensitivity and mode rows and the
            // tip, and its option lists stay empty. onResume also sends no queries for such a
            // device.
            if (device.isShareDevice && device.access == 2) {
                recordLayout.setVisibility(View.GONE);
                sensitivityLayout.setVisibility(View.GONE);
                modeLayout.setVisibility(View.GONE);
                tipText.setVisibility(View.GONE);
            } else {
                initOptionLists();
            }
        } else {
            finish();
        }
    }


    /**
     * Uses a separate title TextView, leaves the toolbar's own title empty, and finishes the
     * activity from the back icon.
     */
    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(R.string.alarm_title);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Builds the four selectable lists; item order is what the index fields and device values
     * refer to. For sensitivity, mode and sound, position 0 is level_test, followed by low, medium
     * and high. Duration positions 0 to 5 are 3, 5, 10, 30, 60 and 120 seconds. Each list gets its
     * own bean objects, so check marks in one list never affect another.
     */
    private void initOptionLists() {
        SelectDetailBean level0 = new SelectDetailBean();
        level0.setDes(getString(R.string.level_test));
        level0.setIsCheck(false);
        SelectDetailBean level1 = new SelectDetailBean();
        level1.setDes(getString(R.string.low_level));
        level1.setIsCheck(false);
        SelectDetailBean level2 = new SelectDetailBean();
        level2.setDes(getString(R.string.medium_level));
        level2.setIsCheck(false);
        SelectDetailBean level3 = new SelectDetailBean();
        level3.setDes(getString(R.string.high_level));
        level3.setIsCheck(false);

        for (int i = 0; i < 4; i++) {
            SelectDetailBean item = new SelectDetailBean();
            switch (i) {
                case 0:
                    item.setDes(getString(R.string.level_test));
                    break;
                case 1:
                    item.setDes(getString(R.string.low_level));
                    break;
                case 2:
                    item.setDes(getString(R.string.medium_level));
                    break;
                case 3:
                    item.setDes(getString(R.string.high_level));
                    break;
            }
            item.setIsCheck(false);
            modeOptions.add(item);
        }

        for (int i = 0; i < 4; i++) {
            SelectDetailBean level = new SelectDetailBean();
            switch (i) {
                case 0:
                    level.setDes(getString(R.string.level_test));
                    break;
                case 1:
                    level.setDes(getString(R.string.low_level));
                    break;
                case 2:
                    level.setDes(getString(R.string.medium_level));
                    break;
                case 3:
                    level.setDes(getString(R.string.high_level));
                    break;
            }
            level.setIsCheck(false);
            soundOptions.add(level);
        }

        // Duration labels must be digits followed by 's', because both the duration reply and the
        // duration dialog match on that text.
        for (int i = 0; i < 6; i++) {
            SelectDetailBean item = new SelectDetailBean();
            switch (i) {
                case 0:
                    item.setDes("3s");
                    break;
                case 1:
                    item.setDes("5s");
                    break;
                case 2:
                    item.setDes("10s");
                    break;
                case 3:
                    item.setDes("30s");
                    break;
                case 4:
                    item.setDes("60s");
                    break;
                case 5:
                    item.setDes("120s");
                    break;
            }
            item.setIsCheck(false);
            durationOptions.add(item);
        }

        // Sensitivity uses the four beans made at the top of this method, added in index order.
        sensitivityOptions.add(level0);
        sensitivityOptions.add(level1);
        sensitivityOptions.add(level2);
        sensitivityOptions.add(level3);
    }

    /**
     * Runs each time the screen returns to the front. It makes this activity the manager's
     * callback target and registers a push provider when the storage check passes and no token is
     * stored. For a logged-in device without access 2, it then asks for the current settings;
     * nothing is queried while the device is not in state 2.
     */
    @Override
    protected void onResume() {
        super.onResume();
        camManager.setIpCamInterFace(this);

        Log.i("aaaa", "alarmsetting onResume");
        if (checkNetworkAvailable()) {
            if (CommUtils.getPrefString(this, "gcm_token", "").isEmpty()) {
                registerPushService();
            }
        }
        if (device.access != 2) {
            if (device.online == 2) {
                if (!fromDoorbell) {
                    // query motion detection settings
                    byte[] buf2 = IoCtrl.IntBytes8C.encode(device.ch);
                    CMD_Head head2 = new CMD_Head(deviceDid, 0, 806, buf2);
                    camManager.sendCmd(head2);
                } else {
                    // A doorbell is not queried. Sensitivity comes from the bean's pir_level,
                    // where 0 to 2 map straight to the index and any other value to high. This
                    // matches the step of 1 used when a doorbell's sensitivity is sent; for
                    // example, picking medium sends 2.
                    int sensitivity = device.pir_level;
                    if (sensitivity == 0) {
                        sensitivityText = getString(R.string.level_test);
                        sensitivityIndex = 0;
                    } else if (sensitivity == 1) {
                        sensitivityText = getString(R.string.low_level);
                        sensitivityIndex = 1;
                    } else if (sensitivity == 2) {
                        sensitivityIndex = 2;
                        sensitivityText = getString(R.string.medium_level);
                    } else {
                        sensitivityIndex = 3;
                        sensitivityText = getString(R.string.high_level);
                    }
                    Log.i("aaaa", "sensitivity:" + device.pir_level);

                    // The switch is not set from the device here, and motionEnabled keeps its
                    // value until the user toggles the switch, which then sends the state as for a
                    // camera.
                    motionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                motionOffHint.setVisibility(View.GONE);
                                durationLayout.setVisibility(View.VISIBLE);
                            } else {
                                motionOffHint.setVisibility(View.VISIBLE);
                                durationLayout.setVisibility(View.GONE);
                            }
                            sendMotionEnable(isChecked);
                        }
                    });

                    for (SelectDetailBean selectDetailBean : (List<SelectDetailBean>) sensitivityOptions) {
                        if (selectDetailBean.getDes().equals(sensitivityText)) {
                            selectDetailBean.setIsCheck(true);
                        } else {
                            selectDetailBean.setIsCheck(false);
                        }
                    }
                    sensitivityValue.setText(sensitivityText);
                }
                if (device.issupporthumandetectflag) {
                    // query human detection settings
                    byte[] buf = IoCtrl.IntBuffer8.encode(device.ch);
                    CMD_Head head = new CMD_Head(deviceDid, 0, 33280, buf);
                    camManager.sendCmd(head);
                }
            }
        }
    }

    /**
     * Request 5 is the notification settings screen opened by openNotificationSettings. If
     * notifications are still off when the user comes back, the same prompt appears again, and
     * accepting it reopens settings.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, ComponentCaller caller) {
        super.onActivityResult(requestCode, resultCode, data, caller);
        if (requestCode == 5) {
            if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                TipDialog tipDialog = new TipDialog();
                AlarmSettingActivity activity = AlarmSettingActivity.this;
                tipDialog.showMessage(this,
                        getText(R.string.warning).toString(),
                        getText(R.string.open_notification).toString(),
                        getText(R.string.talk_cancel).toString(),
                        getText(R.string.talk_ok).toString(),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                tipDialog.dismiss();
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                tipDialog.dismiss();
                                returnedFromSettings = true;
                                activity.openNotificationSettings();
                            }
                        });
            }
        }
    }

    /**
     * Each option row opens a SelectDialog preselected at the current value. Picking an item
     * checks that the device is logged in, ignores the current value, shows the loading dialog,
     * updates the index field and sends the set command. The device's reply in deviceHandler then
     * closes the dialog and updates the label.
     */
    @Override
    public void onClick(View view) {
        SelectDialog selectDialog;
        switch (view.getId()) {
            case R.id.sensitivityLayout:
                selectDialog = new SelectDialog() {
                    @Override
                    public void onItemSelected(SelectDetailBean item, int position) {
                        if (!checkDeviceOnline(AlarmSettingActivity.this, device)) {
                            return;
                        }
                        // Picking the level that is already set sends nothing.
                        if (position == sensitivityIndex) {
                            return;
                        }
                        loadingDialog = new CountdownProgressDialog(AlarmSettingActivity.this, getString(R.string.loading), false);
                        loadingDialog.show();
                        // sensitivityText and sensitivityIndex change before the device answers;
                        // the 805 branch shows sensitivityText on success.
                        sensitivityText = item.getDes();
                        sensitivityIndex = position;
                        // The first value is the motion mode: with plan support it is 3 for on and
                        // 2 for off, otherwise 1 and 0. The second is the level: index × 25 for
                        // cameras, the index itself for doorbells. For example, a camera with plan
                        // support, motion on and high picked sends 3 and 75.
                        byte[] buf = IoCtrl.TwoIntBytes8C.encode(device.issupportplanflag ? (motionEnabled ? 3 : 2) : (motionEnabled ? 1 : 0), position * (fromDoorbell ? 1 : 25));
                        CMD_Head head = new CMD_Head(deviceDid, 0, 804, buf);
                        camManager.sendCmd(head);

                        for (SelectDetailBean selectDetailBean : (List<SelectDetailBean>) sensitivityOptions) {
                            if (selectDetailBean.getDes().equals(item.getDes())) {
                                selectDetailBean.setIsCheck(true);
                            } else {
                                selectDetailBean.setIsCheck(false);
                            }
                        }
                    }
                };

                // Check marks are reset to sensitivityIndex before showing, so the list always
                // opens marked at the stored level, whatever the last dialog left behind.
                for (int index = 0; index < sensitivityOptions.size(); index++) {
                    ((SelectDetailBean) sensitivityOptions.get(index)).setIsCheck(index == sensitivityIndex);
                }
                selectDialog.setSelection(sensitivityIndex, 0);
                selectDialog.setGravityAndMargin(Gravity.BOTTOM, R.style.Animation_IOS_BottomDialog);
                selectDialog.setWidth(-1);
                selectDialog.show(AlarmSettingActivity.this, sensitivityOptions, 2);
                break;
            case R.id.soundLayout:
                selectDialog = new SelectDialog() {
                    @Override
                    public void onItemSelected(SelectDetailBean item, int position) {
                        if (!checkDeviceOnline(AlarmSettingActivity.this, device)) {
                            return;
                        }
                        if (position == soundIndex) {
                            return;
                        }
                        loadingDialog = new CountdownProgressDialog(AlarmSettingActivity.this, getString(R.string.loading), false);
                        loadingDialog.show();
                        soundIndex = position;
                        // The sound level is sent as the list position; the sound set-result
                        // branch shows the label at soundIndex on success.
                        byte[] buf = IoCtrl.IntBuffer8D.encode(soundIndex);
                        CMD_Head head = new CMD_Head(deviceDid, 0, 33286, buf);
                        camManager.sendCmd(head);
                        for (SelectDetailBean selectDetailBean : (List<SelectDetailBean>) soundOptions) {
                            if (selectDetailBean.getDes().equals(item.getDes())) {
                                selectDetailBean.setIsCheck(true);
                            } else {
                                selectDetailBean.setIsCheck(false);
                            }
                        }
                    }
                };

                selectDialog.setSelection(soundIndex, 0);
                selectDialog.show(AlarmSettingActivity.this, soundOptions, 9);
                break;
            case R.id.modeLayout:
                selectDialog = new SelectDialog() {
                    @Override
                    public void onItemSelected(SelectDetailBean item, int position) {
                        if (!checkDeviceOnline(AlarmSettingActivity.this, device)) {
                            return;
                        }
                        if (position == modeIndex) {
                            return;
                        }
                        loadingDialog = new CountdownProgressDialog(AlarmSettingActivity.this, getString(R.string.loading), false);
                        loadingDialog.show();
                        modeIndex = position;
                        // The mode is sent as the list position. On success, deviceHandler also
                        // decides from that position whether the people-tracking row is shown.
                        byte[] buf = IoCtrl.OffsetIntBuffer12D.encode(modeIndex);
                        CMD_Head head = new CMD_Head(deviceDid, 0, 33282, buf);
                        camManager.sendCmd(head);
                        for (SelectDetailBean selectDetailBean : (List<SelectDetailBean>) modeOptions) {
                            if (selectDetailBean.getDes().equals(item.getDes())) {
                                selectDetailBean.setIsCheck(true);
                            } else {
                                selectDetailBean.setIsCheck(false);
                            }
                        }
                    }
                };

                selectDialog.setSelection(modeIndex, 0);
                selectDialog.setGravityAndMargin(Gravity.BOTTOM, R.style.Animation_IOS_BottomDialog);
                selectDialog.setWidth(-1);
                selectDialog.show(AlarmSettingActivity.this, modeOptions, 8);
                break;
            case R.id.durationLayout:
                selectDialog = new SelectDialog() {
                    @Override
                    public void onItemSelected(SelectDetailBean item, int position) {
                        if (!checkDeviceOnline(AlarmSettingActivity.this, device)) {
                            return;
                        }
                        // Comparing the label with durationSeconds + "s" skips a pick equal to the
                        // current duration, for example "10s" when 10 is already set.
                        if (item.getDes().equals(durationSeconds + "s")) {
                            return;
                        }
                        // Position maps to seconds in the same order as the labels built in
                        // initOptionLists.
                        switch (position) {
                            case 0:
                                durationSeconds = 3;
                                break;
                            case 1:
                                durationSeconds = 5;
                                break;
                            case 2:
                                durationSeconds = 10;
                                break;
                            case 3:
                                durationSeconds = 30;
                                break;
                            case 4:
                                durationSeconds = 60;
                                break;
                            case 5:
                                durationSeconds = 120;
                                break;
                        }
                        loadingDialog = new CountdownProgressDialog(AlarmSettingActivity.this, getString(R.string.loading), false);
                        loadingDialog.show();
                        byte[] buf = IoCtrl.OffsetIntBuffer12.encode(durationSeconds);
                        CMD_Head head = new CMD_Head(deviceDid, 0, 33294, buf);
                        camManager.sendCmd(head);
                        for (SelectDetailBean selectDetailBean : (List<SelectDetailBean>) durationOptions) {
                            if (selectDetailBean.getDes().equals(item.getDes())) {
                                selectDetailBean.setIsCheck(true);
                            } else {
                                selectDetailBean.setIsCheck(false);
                            }
                        }
                    }
                };

                // Finds the label that matches the current duration, for preselection. For
                // example, before any reply durationSeconds is 0, "0s" matches nothing, the loop
                // ends at 6, and the first entry, 3s, is preselected.
                int index = 0;
                for (; index < 6; index++) {
                    SelectDetailBean item = (SelectDetailBean) durationOptions.get(index);
                    if (item.getDes().equals(durationSeconds + "s")) {
                        break;
                    }
                }
                // no matching entry: select the first one
                if (index >= 6) {
                    index = 0;
                }
                Log.i("aaaa", "index:" + index);
                selectDialog.setSelection(index, 0);
                selectDialog.show(AlarmSettingActivity.this, durationOptions, 7);
                break;
            default:
                break;
        }
    }

    /**
     * Sends the motion switch state with the current sensitivity, using the same 804 encoding as
     * the sensitivity dialog. motionEnabled changes only when the device is logged in, and the 805
     * reply closes the dialog.
     */
    private void sendMotionEnable(boolean isChecked) {

        if (checkDeviceOnline(this, device)) {
            motionEnabled = isChecked;
            loadingDialog = new CountdownProgressDialog(this, getString(R.string.loading), false);
            loadingDialog.show();
            byte[] buf = IoCtrl.TwoIntBytes8C.encode(device.issupportplanflag ? (motionEnabled ? 3 : 2) : (motionEnabled ? 1 : 0), sensitivityIndex * (fromDoorbell ? 1 : 25));
            CMD_Head head = new CMD_Head(deviceDid, 0, 804, buf);
            camManager.sendCmd(head);
        }
    }

    /**
     * Sends the alarm switch state to the server and returns at once if no push token is stored.
     * With a stored mid it sends one update request, answered as what 0. Otherwise it first sends
     * a mapping request with token, os, language and device data, answered as what 2, and
     * resultHandler chains the update once a mid comes back. alarmEnabled is set before the server
     * answers, and resultHandler reverts it if the update fails.
     */
    private void updatePushSwitch(boolean isChecked) {
        if (CommUtils.getPrefString(this, "gcm_token", "").isEmpty()) {
            return;
        }
        loadingDialog = new CountdownProgressDialog(this, getString(R.string.set_push), false);
        loadingDialog.show();
        alarmEnabled = isChecked ? 1 : 0;
        // The mid is kept per device under did + "_m"; an empty value means mapping has not yet
        // succeeded for this device.
        String mid = CommUtils.getPrefString(this, deviceDid + "_m", "");
        if (!"".equals(mid)) {
            Map<String, String> params = new HashMap<>();
            params.put("mid", mid);
            params.put("did", device.did);
            params.put("ispush", String.valueOf(alarmEnabled));
            params.put("imei", AppPrefs.getImei(this));
            params.put("pkgname", getPackageName());
            Map<String, String> urlMap = new HashMap<>();
            urlMap.put("url", ServerUrls.updatePushUrl);
            new HttpPostTask(resultHandler, 0).execute(urlMap, params);
        } else {
            String token = CommUtils.getPrefString(this, "gcm_token", "");
            String os = CommUtils.getPrefString(this, "os", "");
            // The mapping request needs both the push token and the os preference; without them a
            // short message is shown and nothing is sent.
            if (token.length() <= 0 || os.length() <= 0) {

                IoCtrl.connect(this, "token error");
                return;
            }
            Map<String, String> params = new HashMap<>();
            params.put("pkgname", getPackageName());
            params.put("token", token);
            params.put("imei", AppPrefs.getImei(this));
            params.put("os", os);
            params.put("did", deviceDid);
            params.put("lang", DateUtils.getLanguageCode(this));
            params.put("devtype", "03");
            Map<String, String> urlMap = new HashMap<>();
            urlMap.put("url", ServerUrls.mappingUrl);
            new HttpPostTask(resultHandler, 2).execute(urlMap, params);
        }
    }

    /**
     * Picks a push SDK by ROM name and brand, checked in this order: the sys_flyme ROM name or a
     * meizu brand; then xiaomi or redmi; then a HONOR manufacturer; then non-EMUI, non-huawei
     * brands, where only vivo or iqoo and oppo or oneplus get a client. Everything left, an EMUI
     * ROM or a huawei brand, uses HmsMessageService5. Other brands that reach the fourth branch
     * register nothing.
     */
    private void registerPushService() {
        String brand = Build.BRAND.toLowerCase();
        if ("sys_flyme".equals(RomUtil.getRomName()) || (brand != null && brand.toLowerCase().contains("meizu"))) {
            Log.i("aaaa", "alarm setting --->use meizu push");
            MeizuPushHelper.register(this, AppPrefs.meizuAppId, AppPrefs.meizuAppKey);
        } else if (brand.equals("xiaomi") || brand.contains("redmi")) {
            Log.i("aaaa", "alarm setting --->use Mi push");
            MiPushClient.registerPush(this, "YOUR_MI_APP_ID", "YOUR_MI_APP_KEY");
        } else if (isHonorDevice()) {
            // The Honor client is used only when its SDK reports support and isMagicUi is false;
            // otherwise the token is fetched through HmsMessageService5.
            if (HonorPushClient.getInstance().checkSupportHonorPush(getApplicationContext()) && isHonorPushSupported()) {
                MyHonorMsgService.fetchToken(this);
                Log.i("aaaa", "alarm setting --->use honor push");
            } else {
                Log.i("aaaa", "alarm setting --->use hms push");
                HmsMessageService5.fetchToken(this);
            }
        } else if (getEmuiVersion().isEmpty() && !brand.contains("huawei")) {
            if (brand.contains("vivo") || brand.contains("iqoo")) {
                Log.i("aaaa", "alarm setting --->use vivo push");
                try {
                    // The vivo client is initialized with the privacy statement accepted. If
                    // initialize throws, the exception is only logged and turnOnPush is still
                    // attempted.
                    PushConfig config = new PushConfig.Builder().agreePrivacyStatement(true).build();
                    PushClient.getInstance(this).initialize(config);
                } catch (VivoPushException e) {
                    e.printStackTrace();
                }
                PushClient.getInstance(getApplicationContext()).turnOnPush(new IPushActionListener() {
                    @Override
                    public void onStateChanged(int i) {
                        // State 0 is treated as success and a registration id is requested; the
                        // id's success callback does nothing here.
                        if (i == 0) {
                            PushClient.getInstance(AlarmSettingActivity.this).getRegId(new IPushQueryActionListener() {

                                @Override
                                public void onSuccess(String s) {
                                }

                                @Override
                                public void onFail(Integer integer) {
                                    Log.i("aaaa", "vivo getRegId err:" + integer);
                                }
                            });
                        }
                    }
                });
            } else if (brand.contains("oppo") || brand.contains("oneplus")) {
                Log.i("aaaa", "alarm setting --->use oppo push");
                new PushMessageService().register(getApplicationContext());
            }
        } else {
            Log.i("aaaa", "alarm setting --->use hms push");
            HmsMessageService5.fetchToken(this);
        }
    }

    /**
     * Sends tracking on (1) or off (0) and records it in peopleTrackState before the reply. Unlike
     * the other set paths, it does not call checkDeviceOnline first. The people-tracking
     * set-result branch closes the loading dialog.
     */
    private void sendPeopleTrackSwitch(boolean isChecked) {
        loadingDialog = new CountdownProgressDialog(this, getString(R.string.set_push), false);
        loadingDialog.show();
        peopleTrackState = isChecked ? 1 : 0;
        byte[] buf = IoCtrl.IntBuffer16.encode(isChecked ? 1 : 0);
        CMD_Head head = new CMD_Head(deviceDid, 0, 33148, buf);
        camManager.sendCmd(head);
    }

    /**
     * Asks for the tracking state of the device's channel and shows a loading dialog. The
     * people-tracking state branch closes it and sets up the switch from the reply.
     */
    private void queryPeopleTrack() {
        byte[] buf = IoCtrl.IntBuffer4B.encode(device.ch);
        CMD_Head head = new CMD_Head(deviceDid, 0, 33146, buf);
        camManager.sendCmd(head);
        loadingDialog = new CountdownProgressDialog(this, getString(R.string.loading), true);
        loadingDialog.show();
    }

    /**
     * Tests the storage permission through PermissionUtils. If it is granted, returns true. If
     * not, shows a dialog offering the permission settings and returns false, which makes onResume
     * skip push registration.
     */
    private boolean checkNetworkAvailable() {
        if (!PermissionUtils.hasStoragePermission(this)) {
            TipDialog tipDialog = new TipDialog();
            tipDialog.showMessage(this,
                    getText(R.string.warning).toString(),
                    getString(R.string.open_storage),
                    getText(R.string.talk_cancel).toString(),
                    getText(R.string.upgrade_cancel).toString(),
                    view -> onNetworkDialogCancel(tipDialog, view),
                    view -> onNetworkDialogOpen(tipDialog, view)
            );
            return false;
        }
        return true;
    }

    /**
     * Opening settings sets returnedFromSettings, sends the user to the app's permission settings
     * and closes the dialog.
     */
    private void onNetworkDialogOpen(TipDialog tipDialog, View view) {
        returnedFromSettings = true;
        PermissionUtils.openPermissionSettings(this);
        tipDialog.dismiss();
    }

    /**
     * Cancelling shows the storage hint again as a short message.
     */
    private void onNetworkDialogCancel(TipDialog tipDialog, View view) {
        IoCtrl.connect(this, getString(R.string.open_storage));
        tipDialog.dismiss();
    }

    /**
     * Prompts the user to open notification settings when notifications are blocked. From API 33
     * it checks the POST_NOTIFICATIONS runtime permission and prompts only while the firstopen
     * preference is 1. On older versions it asks NotificationManagerCompat whether notifications
     * are enabled and prompts whenever they are not.
     */
    private void checkNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED && AppPrefs.getInt(this, "firstopen") == 1) {
                TipDialog tipDialog = new TipDialog();
                tipDialog.showMessage(this,
                        getText(R.string.warning).toString(),
                        getText(R.string.open_notification).toString(),
                        getText(R.string.talk_cancel).toString(),
                        getText(R.string.talk_ok).toString(),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                tipDialog.dismiss();
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                tipDialog.dismiss();
                                openNotificationSettings();
                            }
                        });
            }
        } else {
            if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                TipDialog tipDialog = new TipDialog();
                tipDialog.showMessage(this,
                        getText(R.string.warning).toString(),
                        getText(R.string.open_notification).toString(),
                        getText(R.string.talk_cancel).toString(),
                        getText(R.string.talk_ok).toString(),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                tipDialog.dismiss();
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                tipDialog.dismiss();
                                openNotificationSettings();
                            }
                        });
            }
        }
    }

    /**
     * From API 26 it uses ACTION_APP_NOTIFICATION_SETTINGS with EXTRA_APP_PACKAGE; below that it
     * uses the same action string with app_package and app_uid extras. Request code 5 brings
     * control back to onActivityResult.
     */
    private void openNotificationSettings() {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("app_package", getPackageName());
            intent.putExtra("app_uid", getApplicationInfo().uid);
        }
        startActivityForResult(intent, 5);
    }

    /**
     * Matches the manufacturer, not the brand, ignoring case.
     */
    private boolean isHonorDevice() {
        return Build.MANUFACTURER.equalsIgnoreCase("HONOR");
    }

    /**
     * registerPushService only reaches this on HONOR devices, so there it reduces to the negation
     * of isMagicUi.
     */
    private boolean isHonorPushSupported() {
        return isHonorDevice() && !isMagicUi();
    }

    /**
     * Reads the emui build property and returns true when it contains either of the two marker
     * strings tested below. An empty or missing value gives false.
     */
    public static boolean isMagicUi() {
        String emuiVersion = getSystemProperty("ro.build.version.emui");
        if (!TextUtils.isEmpty(emuiVersion)) {
            return emuiVersion.contains("MagicUI") || emuiVersion.contains("MagicOS");
        }
        return false;
    }

    /**
     * Reads a system property through android.os.SystemProperties.get(String) by reflection.
     * invoke receives the Class object as its receiver, which is ignored for a static method. Any
     * failure is logged and yields the empty string.
     */
    public static String getSystemProperty(String property) {
        String propertyValue = "";
        try {
            @SuppressLint("PrivateApi") Class spClz = Class.forName("android.os.SystemProperties");
            Method method = spClz.getDeclaredMethod("get", String.class);
            propertyValue = (String) method.invoke(spClz, property);
        } catch (ClassNotFoundException e) {
            Log.e("HONOR", "getBuildVersion ClassNotFoundException" + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e("HONOR", "getBuildVersion NoSuchMethodException" + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e("HONOR", "getBuildVersion IllegalAccessException" + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e("HONOR", "getBuildVersion InvocationTargetException" + e.getMessage());
        } catch (Exception e) {
            Log.e("HONOR", "getBuildVersion Exception" + e.getMessage());
        }
        Log.i("HONOR", "getBuildVersion: " + propertyValue);
        return propertyValue;
    }


    /**
     * Uses the same reflection as getSystemProperty for the emui property, but also catches
     * LinkageError. It returns an empty string when the value is empty or null or the lookup
     * fails, so callers test isEmpty to detect a non-EMUI system, as registerPushService does.
     */
    public static String getEmuiVersion() {
        String emuiVer = "";
        try {
            @SuppressLint("PrivateApi") Class<?> clz = Class.forName("android.os.SystemProperties");
            Class<?>[] typeParameters = new Class[]{String.class};
            Object[] parameters = new Object[]{"ro.build.version.emui"};
            Method get = clz.getDeclaredMethod("get", typeParameters);
            String ver = (String) get.invoke(clz, parameters);
            Log.i("aaaa", "get EMUI version is:" + ver);
            if (!TextUtils.isEmpty(ver)) {
                return ver;
            }
        } catch (ClassNotFoundException e) {
            Log.i("aaaa", " getEmuiVersion wrong, ClassNotFoundException");
        } catch (LinkageError i) {
            Log.i("aaaa", " getEmuiVersion wrong, LinkageError");
        } catch (NoSuchMethodException e) {
            Log.i("aaaa", " getEmuiVersion wrong, NoSuchMethodException");
        } catch (NullPointerException e) {
            Log.i("aaaa", " getEmuiVersion wrong, NullPointerException");
        } catch (Exception e) {
            Log.i("aaaa", " getEmuiVersion wrong");
        }
        return emuiVer;
    }
}
