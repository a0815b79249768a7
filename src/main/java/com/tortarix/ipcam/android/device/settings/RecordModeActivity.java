/*
 * Shows and changes a camera's recording mode, clip length and recording plans through the camera
 * manager's command channel. onCreate resolves the device from the static currentDid and registers
 * this activity as the manager's callback target. When the device is online, onCreate also sends a
 * mode query. onCmdIn and onConnect turn each callback into a Message for messageHandler, which
 * updates the device bean and the screen on the main thread. Taps in onClick change the icons at
 * once, show a progress dialog and send a command, and the handler closes the dialog when the
 * matching reply arrives. Plans live in the static planList, which the handler refills or trims
 * and the adapter displays.
 */
package com.tortarix.ipcam.android.device.settings;

import android.view.WindowManager;
import com.tortarix.ipcam.android.R;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.ipcam.lib.control.Ret_Cmd;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.bean.SelectDetailBean;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.ui.ConfirmDialog;
import app.ui.CountdownProgressDialog;
import app.ui.InputDialog;
import app.ui.PlayRecordAdapter;
import app.ui.SelectDialog;
import app.ui.TipDialog;

import app.util.ByteUtils;
import app.util.CommUtils;

import app.db.DatabaseHelper;

public class RecordModeActivity extends AppCompatActivity implements View.OnClickListener, IpCamInterFace, PlayRecordAdapter.PlayRecordListener {
    /**
     * Device id of the camera this screen controls. It is static, so it outlives a single
     * instance, and onCreate sets it from the "_did" extra. initViews calls startsWith on it, so
     * it must be non-null before initViews runs. Replies for other devices still update their own
     * HostDevBean but show no toast here.
     */
    public static String currentDid;
    private ListView planListView;
    private TextView titleText;
    /**
     * Shared manager instance, taken from getInstance in onCreate; when it is null, onCreate stops
     * before the callback or adapter is set up.
     */
    private IpCamManager camManager = null;
    /**
     * Bean for currentDid looked up in HostFragment. Its online field is the connection state that
     * checkDeviceOnline reads before every action and that the handler rewrites.
     */
    private HostDevBean hostDevice = null;
    /**
     * Dialog shown while a command waits for its reply. Every handler path that closes it also
     * sets it to null, and the mode, clip-length and query commands each create a new one.
     */
    private CountdownProgressDialog progressDialog = null;
    private ImageButton modeZeroIcon = null;
    private ImageButton modeOneIcon = null;
    private ImageButton modeThreeIcon = null;
    private ImageButton modeTwoIcon = null;
    private RelativeLayout modeZeroLayout = null;
    private RelativeLayout modeOneLayout = null;
    private RelativeLayout modeThreeLayout = null;
    private RelativeLayout modeTwoLayout = null;
    private LinearLayout detailLayout = null;
    private TextView hintText = null;
    /**
     * Mode the screen believes is active. It is -1 until the device reports one in a 787 reply,
     * and it is set back to -1 after a failed change; otherwise it holds 0 to 3. A mode tap equal
     * to this value is ignored, so -1 lets any mode tap send a command again.
     */
    private int recordMode = -1;
    /**
     * Clip length in minutes, overwritten by the 787 reply, which carries seconds that are divided
     * by 60.
     */
    private int recordMinutes = 120;
    private RelativeLayout planEntryLayout = null;
    private PlayRecordAdapter planAdapter = null;
    /**
     * Recording plans shown in the list. The list is static, and the adapter is given this same
     * list. The 33139 reply clears and refills it, and a successful 33143 reply removes one entry.
     */
    public static ArrayList<IoCtrl.CmdHeaderFields> planList = new ArrayList();
    /**
     * Row of planList chosen in onDeleteClick. The 33143 handler removes whatever index this holds
     * when the reply arrives, so only one delete should be in flight at a time.
     */
    private int selectedIndex;
    private RelativeLayout timeSettingLayout = null;
    private TextView timeText = null;
    /**
     * Index into periodOptions of the current clip length: 0, 1, 2 and 3 stand for 2, 3, 5 and 10
     * minutes. The 787 mapping, the dialog check marks and the value switch in onItemSelected all
     * use this same order.
     */
    private int selectedPeriodIndex = 0;
    /**
     * Choices for the clip-length dialog, filled once in initViews.
     */
    private List periodOptions = new ArrayList();
    /**
     * Bound to the main looper, so each device callback touches views and shared state on the UI
     * thread, whatever thread the manager calls from. msg.what carries either a connect status (0
     * to 3) from onConnect or a command code from onCmdIn.
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override // android.os.Handler
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            byte[] resp = data.getByteArray("resp");
            String did = data.getString("did");
            // Messages with no device id, or with an id that HostFragment does not know, are
            // dropped before any case runs.
            HostDevBean hostDev = HostFragment.findDevice(did);
            if (hostDev == null || did == null) {
                return;
            }
            switch (msg.what) {
                // Connect status 0: the device went offline. The device's online state is updated
                // for any device, but the dialog is closed and the toast shown only for the device
                // on this screen.
                case 0:
                    if (did.equals(RecordModeActivity.currentDid)) {
                        if (RecordModeActivity.this.progressDialog != null) {
                            RecordModeActivity.this.progressDialog.dismiss();
                            RecordModeActivity.this.progressDialog = null;
                        }
                        IoCtrl.connect(RecordModeActivity.this, RecordModeActivity.this.getString(R.string.status_offline));
                    }
                    hostDev.online = 0;
                    return;
                // Status 1: connecting. Online 1 makes checkDeviceOnline answer any action with a
                // connecting toast.
                case 1:
                    hostDev.online = 1;
                    return;
                // Status 2: the link is up. For P2P type 1, online stays 1 and a login (command
                // 16) is sent carrying the password, the "isOversea" preference as one byte and
                // the auth id; the 16 reply then decides the final state. Any other type becomes
                // online 2 at once.
                case 2:
                    if (RecordModeActivity.this.camManager.getP2PTypeByID(did) == 1) {
                        hostDev.online = 1;
                        int lang = CommUtils.getPrefInt(RecordModeActivity.this, "isOversea");
                        CMD_Head head = new CMD_Head(did, 0, 16, IoCtrl.Buffer72.encodeAt65(hostDev.pw.getBytes(), (byte) lang, hostDev.authid));
                        RecordModeActivity.this.camManager.sendCmd(head);
                        Log.i("aaaa", "IOCTRL_DEV_LOGIN sent");
                        return;
                    }
                    if (did.equals(RecordModeActivity.currentDid)) {
                        if (RecordModeActivity.this.progressDialog != null) {
                            RecordModeActivity.this.progressDialog.dismiss();
                            RecordModeActivity.this.progressDialog = null;
                        }
                        IoCtrl.connect(RecordModeActivity.this, RecordModeActivity.this.getString(R.string.status_online));
                    }
                    hostDev.online = 2;
                    return;
                // Status 3: the password was rejected. Online 3 makes the next checkDeviceOnline
                // call prompt for a new password.
                case 3:
                    hostDev.online = 3;
                    if (did.equals(RecordModeActivity.currentDid)) {
                        IoCtrl.connect(RecordModeActivity.this, RecordModeActivity.this.getString(R.string.status_wrong_password));
                    }
                    return;
                case 16:
                    // device login result
                    if (resp == null) {
                        return;
                    }
                    // resp[0] holds the login result: 0 means accepted, 3 means verification
                    // failed, and any other value is handled as a wrong password. Every inner
                    // branch returns, and a branch that did not would fall through into the 33143
                    // case below.
                    switch (resp[0]) {
                        case 0:
                            // Login accepted. If an earlier failed login flagged a wrong password,
                            // the password now in hostDev is the corrected one, and it is saved to
                            // the database.
                            hostDev.online = 2;
                            if (hostDev.iswrongpwd) {
                                hostDev.iswrongpwd = false;
                                DatabaseHelper.getInstance(RecordModeActivity.this).updateDevicePassword(hostDev.pw, hostDev.id);
                            }
                            // Capability flags: resp[11] equal to 1, and each of bits 0 to 3 of
                            // resp[8] (masks 1, 2, 4, 8), turns one flag on. For example, resp[8]
                            // = 5 sets issupportplanflag and isrulerviewflag only. This code only
                            // sets flags and never clears them.
                            if (((int) resp[11]) == 1) {
                                hostDev.issupportmonthflag = true;
                            }
                            if (((int) (resp[8] & 1)) == 1) {
                                hostDev.issupportplanflag = true;
                            }
                            if (((int) (resp[8] & 2)) == 2) {
                                hostDev.isresetflag = true;
                            }
                            if (((int) (resp[8] & 4)) == 4) {
                                hostDev.isrulerviewflag = true;
                            }
                            if (((int) (resp[8] & 8)) == 8) {
                                hostDev.iscloudrecordflag = true;
                            }
                            // The dialog and the online toast belong only to the device on this
                            // screen; the flags above are recorded for any device.
                            if (did.equals(RecordModeActivity.currentDid)) {
                                if (RecordModeActivity.this.progressDialog != null) {
                                    RecordModeActivity.this.progressDialog.dismiss();
                                    RecordModeActivity.this.progressDialog = null;
                                }
                                IoCtrl.connect(RecordModeActivity.this, RecordModeActivity.this.getString(R.string.status_online));
                                return;
                            }
                            return;
                        case 1:
                        case 2:
                        default:
                            // A result other than 0 or 3 flags a wrong password, drops the
                            // connection and sets online 3, so the next action asks for the
                            // password again.
                            hostDev.iswrongpwd = true;
                            hostDev.online = 3;
                            RecordModeActivity.this.camManager.disConnect(hostDev.did);
                            if (did.equals(RecordModeActivity.currentDid)) {
                                if (RecordModeActivity.this.progressDialog != null) {
                                    RecordModeActivity.this.progressDialog.dismiss();
                                    RecordModeActivity.this.progressDialog = null;
                                }
                                IoCtrl.connect(RecordModeActivity.this, RecordModeActivity.this.getString(R.string.status_wrong_password));
                                return;
                            }
                            return;
                        // Result 3 sets online 5, which has no branch in checkDeviceOnline, so
                        // that method returns false without any message while it holds.
                        case 3:
                            hostDev.online = 5;
                            if (did.equals(RecordModeActivity.currentDid)) {
                                if (RecordModeActivity.this.progressDialog != null) {
                                    RecordModeActivity.this.progressDialog.dismiss();
                                    RecordModeActivity.this.progressDialog = null;
                                }
                                IoCtrl.connect(RecordModeActivity.this, RecordModeActivity.this.getString(R.string.status_verify_failed));
                                return;
                            }
                            return;
                    }
                // Delete reply. A zero int at offset 0 means success; the row at selectedIndex is
                // then removed from planList and the list redrawn.
                case 33143:
                    if (RecordModeActivity.this.progressDialog != null) {
                        RecordModeActivity.this.progressDialog.dismiss();
                        RecordModeActivity.this.progressDialog = null;
                    }
                    if (ByteUtils.readInt(resp, 0) == 0) {
                        IoCtrl.connect(RecordModeActivity.this, RecordModeActivity.this.getString(R.string.delete_success));
                        RecordModeActivity.planList.remove(RecordModeActivity.this.selectedIndex);
                        RecordModeActivity.this.planAdapter.setRecords(RecordModeActivity.planList);
                        return;
                    }
                    IoCtrl.connect(RecordModeActivity.this, RecordModeActivity.this.getString(R.string.delete_failed));
                    return;
                // Shown only as a success or failure toast. The time text and selectedPeriodIndex
                // were changed when the option was picked, and this case leaves them as they are.
                case 33307:
                    if (RecordModeActivity.this.progressDialog != null) {
                        RecordModeActivity.this.progressDialog.dismiss();
                        RecordModeActivity.this.progressDialog = null;
                    }
                    if (ByteUtils.readInt(resp, 0) == 0) {
                        IoCtrl.connect(RecordModeActivity.this, RecordModeActivity.this.getString(R.string.operation_success));
                        return;
                    } else {
                        IoCtrl.connect(RecordModeActivity.this, RecordModeActivity.this.getString(R.string.operation_failed));
                        return;
                    }
                // Plan list reply. After a 4-byte prefix, the reply holds up to 20 records of
                // CmdHeaderFields.getSize() bytes each. Record k starts at 4 + k * size and is
                // read only when that start is at most resp.length - 4. Example with a size of 8
                // and a 20-byte reply: records 0 and 1 are read from offsets 4 and 12, while
                // record 2 at offset 20 is past 16 and is skipped.
                case 33139:
                    RecordModeActivity.planList.clear();
                    // One scratch buffer is reused for each record, and each record is parsed
                    // right after it is copied in.
                    byte[] td = new byte[IoCtrl.CmdHeaderFields.getSize()];
                    for (int k = 0; k < 20; k++) {
                        if ((IoCtrl.CmdHeaderFields.getSize() * k) + 4 <= resp.length - 4) {
                            System.arraycopy(resp, (IoCtrl.CmdHeaderFields.getSize() * k) + 4, td, 0, IoCtrl.CmdHeaderFields.getSize());
                            IoCtrl.CmdHeaderFields splan2 = new IoCtrl.CmdHeaderFields(td);
                            // Records whose cmdType is 0 or below are not added to the list.
                            if (splan2.cmdType > 0) {
                                Log.i("aaaaa", "splan.index:" + ((int) splan2.cmdType));
                                RecordModeActivity.planList.add(splan2);
                            }
                        }
                    }
                    // A list with entries is sorted by PlanComparator (subType, then param1)
                    // before the adapter redraws. An empty list is still redrawn, and a dialog
                    // says there are no plans.
                    if (!RecordModeActivity.planList.isEmpty()) {
                        if (RecordModeActivity.planList.size() > 1) {
                            Collections.sort(RecordModeActivity.planList, new PlanComparator());
                        }
                        RecordModeActivity.this.planAdapter.setRecords(RecordModeActivity.planList);
                        break;
                    } else {
                        RecordModeActivity.this.planAdapter.setRecords(RecordModeActivity.planList);
                        final ConfirmDialog confirm = ConfirmDialog.getInstance();
                        confirm.show(RecordModeActivity.this, RecordModeActivity.this.getText(R.string.dialog_title_tip).toString(), RecordModeActivity.this.getText(R.string.no_recording_plans).toString(), RecordModeActivity.this.getText(R.string.dialog_got_it).toString(), new View.OnClickListener() {
                            @Override // android.view.View.OnClickListener
                            public void onClick(View v) {
                                confirm.dismiss();
                            }
                        });
                        return;
                    }
                default:
                    return;
                case 785:
                    if (RecordModeActivity.this.progressDialog != null) {
                        RecordModeActivity.this.progressDialog.dismiss();
                        RecordModeActivity.this.progressDialog = null;
                    }
                    // Reply to a mode change (784). The icons were already switched at tap time.
                    // On failure the mode is queried again (786) so the 787 reply restores them.
                    if (ByteUtils.readInt(resp, 0) == 0) {
                        IoCtrl.connect(RecordModeActivity.this, RecordModeActivity.this.getString(R.string.operation_success));
                        // On success in plan mode (3), the plan request 33138 is sent with the
                        // device channel. onActivityResult sends the same request after the plan
                        // entry screen.
                        if (RecordModeActivity.this.recordMode == 3) {
                            byte[] bData = IoCtrl.IntBuffer4C.encode(RecordModeActivity.this.hostDevice.ch);
                            CMD_Head head2 = new CMD_Head(RecordModeActivity.currentDid, 0, 33138, bData);
                            RecordModeActivity.this.camManager.sendCmd(head2);
                            return;
                        }
                        return;
                    }
                    IoCtrl.connect(RecordModeActivity.this, RecordModeActivity.this.getString(R.string.operation_failed));
                    // -1 lets any mode tap send again before the 787 reply to the re-query sets
                    // the real mode.
                    RecordModeActivity.this.recordMode = -1;
                    byte[] bQuery = IoCtrl.IntByteBytes8B.encode(0, RecordModeActivity.this.hostDevice.issupportplanflag ? (byte) 1 : (byte) 0);
                    RecordModeActivity.this.camManager.sendCmd(new CMD_Head(RecordModeActivity.currentDid, 0, 786, bQuery));
                    return;
                // Mode report: an int mode at offset 4 and a short clip length in seconds at
                // offset 8. For example, 300 seconds gives 5 minutes, which becomes the time text
                // and, when the device supports setting it, period index 2. A length with no
                // matching option leaves selectedPeriodIndex unchanged.
                case 787:
                    if (RecordModeActivity.this.progressDialog != null) {
                        RecordModeActivity.this.progressDialog.dismiss();
                        RecordModeActivity.this.progressDialog = null;
                    }
                    RecordModeActivity.this.recordMode = ByteUtils.readInt(resp, 4);
                    RecordModeActivity.this.recordMinutes = ByteUtils.readShort(resp, 8) / 60;
                    RecordModeActivity.this.timeText.setText(String.valueOf(RecordModeActivity.this.recordMinutes) + RecordModeActivity.this.getString(R.string.unit_minutes));
                    if (RecordModeActivity.this.hostDevice.issupportrecordtimesetflag) {
                        RecordModeActivity.this.timeSettingLayout.setVisibility(View.VISIBLE);
                        switch (RecordModeActivity.this.recordMinutes) {
                            case 2:
                                RecordModeActivity.this.selectedPeriodIndex = 0;
                                break;
                            case 3:
                                RecordModeActivity.this.selectedPeriodIndex = 1;
                                break;
                            case 5:
                                RecordModeActivity.this.selectedPeriodIndex = 2;
                                break;
                            case 10:
                                RecordModeActivity.this.selectedPeriodIndex = 3;
                                break;
                        }
                    }
                    Log.i("aaaaa", "recodeindex:" + RecordModeActivity.this.recordMode);
                    RecordModeActivity.this.modeZeroIcon.setVisibility(View.VISIBLE);
                    RecordModeActivity.this.modeTwoIcon.setVisibility(View.VISIBLE);
                    RecordModeActivity.this.modeOneIcon.setVisibility(View.VISIBLE);
                    // A reported mode outside 0 to 3 is shown as mode 0.
                    if (RecordModeActivity.this.recordMode < 0 || RecordModeActivity.this.recordMode > 3) {
                        RecordModeActivity.this.recordMode = 0;
                    }
                    // Modes 0, 1 and 2 each hide the plan icon and detail area and mark the other
                    // two icons unchecked. Only mode 1 keeps the clip-length row visible.
                    if (RecordModeActivity.this.recordMode == 0) {
                        RecordModeActivity.this.modeThreeIcon.setVisibility(View.GONE);
                        RecordModeActivity.this.detailLayout.setVisibility(View.GONE);
                        RecordModeActivity.this.modeTwoIcon.setImageResource(R.mipmap.ic_record_mode_unchecked);
                        RecordModeActivity.this.modeOneIcon.setImageResource(R.mipmap.ic_record_mode_unchecked);
                        RecordModeActivity.this.timeSettingLayout.setVisibility(View.GONE);
                        return;
                    }
                    if (RecordModeActivity.this.recordMode == 2) {
                        RecordModeActivity.this.modeThreeIcon.setVisibility(View.GONE);
                        RecordModeActivity.this.detailLayout.setVisibility(View.GONE);
                        RecordModeActivity.this.modeZeroIcon.setImageResource(R.mipmap.ic_record_mode_unchecked);
                        RecordModeActivity.this.modeOneIcon.setImageResource(R.mipmap.ic_record_mode_unchecked);
                        RecordModeActivity.this.timeSettingLayout.setVisibility(View.GONE);
                        return;
                    }
                    if (RecordModeActivity.this.recordMode == 1) {
                        RecordModeActivity.this.modeThreeIcon.setVisibility(View.GONE);
                        RecordModeActivity.this.detailLayout.setVisibility(View.GONE);
                        RecordModeActivity.this.modeZeroIcon.setImageResource(R.mipmap.ic_record_mode_unchecked);
                        RecordModeActivity.this.modeTwoIcon.setImageResource(R.mipmap.ic_record_mode_unchecked);
                        RecordModeActivity.this.timeSettingLayout.setVisibility(View.VISIBLE);
                        return;
                    }
                    // Mode 3 reaches this point. The plan icon, plan entry, hint and detail area
                    // are shown and the other three icons unchecked. The plan list is then
                    // requested with 33138 for the device channel.
                    RecordModeActivity.this.modeThreeIcon.setVisibility(View.VISIBLE);
                    RecordModeActivity.this.planEntryLayout.setVisibility(View.VISIBLE);
                    RecordModeActivity.this.modeZeroIcon.setImageResource(R.mipmap.ic_record_mode_unchecked);
                    RecordModeActivity.this.modeTwoIcon.setImageResource(R.mipmap.ic_record_mode_unchecked);
                    RecordModeActivity.this.modeOneIcon.setImageResource(R.mipmap.ic_record_mode_unchecked);
                    RecordModeActivity.this.hintText.setVisibility(View.VISIBLE);
                    RecordModeActivity.this.detailLayout.setVisibility(View.VISIBLE);
                    RecordModeActivity.this.timeSettingLayout.setVisibility(View.GONE);
                    byte[] bData2 = IoCtrl.IntBuffer4C.encode(RecordModeActivity.this.hostDevice.ch);
                    CMD_Head head3 = new CMD_Head(RecordModeActivity.currentDid, 0, 33138, bData2);
                    RecordModeActivity.this.camManager.sendCmd(head3);
                    return;
            }
        }
    };

    /**
     * Binds the toolbar and views, hides the plan section until a mode is known, and routes each
     * row tap to onClick. It also builds the clip-length choices, which reads currentDid, so
     * currentDid must be set first.
     */
    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.titleText = (TextView) findViewById(R.id.title_text);
        this.titleText.setText(R.string.record_mode_title);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_toolbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                RecordModeActivity.this.finish();
            }
        });
        this.modeZeroIcon = (ImageButton) findViewById(R.id.mode_zero_icon);
        this.modeOneIcon = (ImageButton) findViewById(R.id.mode_one_icon);
        this.modeThreeIcon = (ImageButton) findViewById(R.id.mode_three_icon);
        this.modeTwoIcon = (ImageButton) findViewById(R.id.mode_two_icon);
        this.modeZeroLayout = (RelativeLayout) findViewById(R.id.mode_zero_layout);
        this.modeThreeLayout = (RelativeLayout) findViewById(R.id.mode_three_layout);
        this.modeOneLayout = (RelativeLayout) findViewById(R.id.mode_one_layout);
        this.planEntryLayout = (RelativeLayout) findViewById(R.id.plan_entry_layout);
        this.hintText = (TextView) findViewById(R.id.record_mode_hint_text);
        this.modeTwoLayout = (RelativeLayout) findViewById(R.id.mode_two_layout);
        this.detailLayout = (LinearLayout) findViewById(R.id.detail_layout);
        this.planEntryLayout.setVisibility(View.GONE);
        this.detailLayout.setVisibility(View.GONE);
        this.hintText.setVisibility(View.GONE);
        this.planEntryLayout.setOnClickListener(this);
        this.modeZeroLayout.setOnClickListener(this);
        this.modeThreeLayout.setOnClickListener(this);
        this.modeTwoLayout.setOnClickListener(this);
        this.modeOneLayout.setOnClickListener(this);
        this.planListView = (ListView) findViewById(R.id.plan_list_view);
        this.timeSettingLayout = (RelativeLayout) findViewById(R.id.time_setting_layout);
        this.timeText = (TextView) findViewById(R.id.time_text);
        this.timeSettingLayout.setOnClickListener(this);
        // Options are added in the order 2, 3, 5, 10 minutes. Each option's index is the value the
        // dialog, the 787 mapping and onItemSelected all agree on, so reordering them would send
        // the wrong length.
        SelectDetailBean m2 = new SelectDetailBean();
        m2.setDes("2" + getString(R.string.unit_minutes));
        m2.setIsCheck(false);
        SelectDetailBean m3 = new SelectDetailBean();
        m3.setDes("3" + getString(R.string.unit_minutes));
        m3.setIsCheck(false);
        SelectDetailBean m5 = new SelectDetailBean();
        m5.setDes("5" + getString(R.string.unit_minutes));
        m5.setIsCheck(false);
        this.periodOptions.add(m2);
        this.periodOptions.add(m3);
        this.periodOptions.add(m5);
        // Devices whose id starts with "EIOT" get no 10-minute option, leaving three entries, so
        // index 3 never comes from the dialog.
        if (!currentDid.startsWith("EIOT")) {
            SelectDetailBean m10 = new SelectDetailBean();
            m10.setDes("10" + getString(R.string.unit_minutes));
            m10.setIsCheck(false);
            this.periodOptions.add(m10);
        }
    }

    /**
     * Gate used before each device action; it returns true only when online is 2. Otherwise it
     * returns false: silently for a null device or an unhandled value such as 5, with a connecting
     * toast for 1, a password prompt for 3 and an offline toast for 0.
     */
    public boolean checkDeviceOnline(Context context, HostDevBean hostDev) {
        if (hostDev == null) {
            return false;
        }
        if (hostDev.online == 2) {
            return true;
        }
        if (hostDev.online == 1) {
            IoCtrl.connect(context, context.getString(R.string.status_connecting));
            return false;
        }
        // On OK, the entered password replaces hostDev.pw and a reconnect starts with online 1.
        // The outcome arrives later through onConnect. If iswrongpwd was set by a failed login,
        // the 16 success path saves the new password.
        if (hostDev.online == 3) {
            final InputDialog dialog = new InputDialog();
            dialog.showConfirm(context, getString(R.string.wrong_password_reenter), getString(R.string.dialog_cancel), getString(R.string.dialog_ok), new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View v) {
                    dialog.dismiss();
                }
            }, new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View v) {
                    dialog.dismiss();
                    hostDev.online = 1;
                    hostDev.pw = dialog.getInputText();
                    RecordModeActivity.this.camManager.connect(hostDev.did, hostDev.pw);
                }
            });
            return false;
        }
        if (hostDev.online == 0) {
            String str = context.getString(R.string.status_offline);
            IoCtrl.connect(context, str);
            return false;
        }
        return false;
    }

    /**
     * Opens the plan screen for an existing row, with fromindex 1 and the row index in curindex.
     * Request code 200 makes onActivityResult redraw the list.
     */
    @Override // app.ui.PlayRecordAdapter.PlayRecordListener
    public void onRowClick(int index) {
        if (checkDeviceOnline(this, this.hostDevice)) {
            Intent intent = new Intent(this, Recorde_Plane_Activity.class);
            intent.putExtra("fromindex", 1);
            intent.putExtra("curindex", index);
            intent.putExtra("_did", currentDid);
            startActivityForResult(intent, 200);
        }
    }

    /**
     * Request 100 (from the plan entry row) with RESULT_OK, which is -1, asks the device for its
     * plan list again with 33138. Request 200 (from a list row) with RESULT_OK redraws from the
     * static planList. The result Intent itself is never read.
     */
    @Override // androidx.fragment.app.FragmentActivity, androidx.activity.ComponentActivity, android.app.Activity
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            if (resultCode == -1) {
                byte[] bData1 = IoCtrl.IntBuffer4C.encode(this.hostDevice.ch);
                CMD_Head head = new CMD_Head(currentDid, 0, 33138, bData1);
                this.camManager.sendCmd(head);
            }
        } else if (requestCode == 200) {
            if (resultCode == -1) {
                this.planAdapter.setRecords(planList);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Silences the lint check on switching over R.id values, which are not constants in library
     * modules.
     */
    @Override // android.view.View.OnClickListener
    @SuppressLint({"NonConstantResourceId"})
    public void onClick(View v) {
        // The four mode rows follow one pattern. If the device is online and the mode differs, the
        // icons switch at once, a progress dialog opens, and 784 is sent with the channel, the new
        // mode and the plan-support flag as a byte. The 785 reply closes the dialog and re-queries
        // the mode on failure.
        switch (v.getId()) {
            case R.id.mode_zero_layout:
                if (checkDeviceOnline(this, this.hostDevice)) {
                    if (this.recordMode != 0) {
                        this.recordMode = 0;
                        this.modeThreeIcon.setVisibility(View.GONE);
                        this.modeZeroIcon.setVisibility(View.VISIBLE);
                        this.modeOneIcon.setVisibility(View.VISIBLE);
                        this.modeTwoIcon.setVisibility(View.VISIBLE);
                        this.modeOneIcon.setImageResource(R.mipmap.ic_record_mode_unchecked);
                        this.modeZeroIcon.setImageResource(R.mipmap.ic_record_mode_checked);
                        this.modeTwoIcon.setImageResource(R.mipmap.ic_record_mode_unchecked);
                        this.detailLayout.setVisibility(View.GONE);
                        this.timeSettingLayout.setVisibility(View.GONE);
                        this.progressDialog = new CountdownProgressDialog(this, getString(R.string.please_wait), false);
                        this.progressDialog.show();
                        byte[] data = IoCtrl.TwoIntByteBytes12.encode(this.hostDevice.ch, this.recordMode, this.hostDevice.issupportplanflag ? (byte) 1 : (byte) 0);
                        CMD_Head head = new CMD_Head(currentDid, 0, 784, data);
                        this.camManager.sendCmd(head);
                        break;
                    } else {
                        return;
                    }
                }
                break;
            case R.id.mode_one_layout:
                if (checkDeviceOnline(this, this.hostDevice)) {
                    if (this.recordMode != 1) {
                        this.recordMode = 1;
                        this.modeThreeIcon.setVisibility(View.GONE);
                        this.modeZeroIcon.setVisibility(View.VISIBLE);
                        this.modeOneIcon.setVisibility(View.VISIBLE);
                        this.modeTwoIcon.setVisibility(View.VISIBLE);
                        this.modeZeroIcon.setImageResource(R.mipmap.ic_record_mode_unchecked);
                        this.modeOneIcon.setImageResource(R.mipmap.ic_record_mode_checked);
                        this.modeTwoIcon.setImageResource(R.mipmap.ic_record_mode_unchecked);
                        this.detailLayout.setVisibility(View.GONE);
                        this.timeSettingLayout.setVisibility(View.VISIBLE);
                        this.progressDialog = new CountdownProgressDialog(this, getString(R.string.please_wait), false);
                        this.progressDialog.show();
                        Log.i("aaaa", "recodeindex:" + this.recordMode);
                        byte[] data2 = IoCtrl.TwoIntByteBytes12.encode(this.hostDevice.ch, this.recordMode, this.hostDevice.issupportplanflag ? (byte) 1 : (byte) 0);
                        CMD_Head head2 = new CMD_Head(currentDid, 0, 784, data2);
                        this.camManager.sendCmd(head2);
                        break;
                    } else {
                        return;
                    }
                }
                break;
            // Plan mode hides the other three icons instead of unchecking them and opens the plan
            // section. The plan list itself is requested only after a successful 785 reply.
            case R.id.mode_three_layout:
                if (checkDeviceOnline(this, this.hostDevice)) {
                    if (this.recordMode != 3) {
                        this.recordMode = 3;
                        this.modeThreeIcon.setVisibility(View.VISIBLE);
                        this.modeOneIcon.setVisibility(View.GONE);
                        this.modeZeroIcon.setVisibility(View.GONE);
                        this.modeTwoIcon.setVisibility(View.GONE);
                        this.detailLayout.setVisibility(View.VISIBLE);
                        this.planEntryLayout.setVisibility(View.VISIBLE);
                        this.hintText.setVisibility(View.VISIBLE);
                        this.progressDialog = new CountdownProgressDialog(this, getString(R.string.please_wait), false);
                        this.progressDialog.show();
                        byte[] data3 = IoCtrl.TwoIntByteBytes12.encode(this.hostDevice.ch, this.recordMode, this.hostDevice.issupportplanflag ? (byte) 1 : (byte) 0);
                        CMD_Head head3 = new CMD_Head(currentDid, 0, 784, data3);
                        this.camManager.sendCmd(head3);
                        break;
                    } else {
                        return;
                    }
                }
                break;
            case R.id.mode_two_layout:
                if (checkDeviceOnline(this, this.hostDevice)) {
                    if (this.recordMode != 2) {
                        this.recordMode = 2;
                        this.modeThreeIcon.setVisibility(View.GONE);
                        this.modeZeroIcon.setVisibility(View.VISIBLE);
                        this.modeOneIcon.setVisibility(View.VISIBLE);
                        this.modeTwoIcon.setVisibility(View.VISIBLE);
                        this.modeZeroIcon.setImageResource(R.mipmap.ic_record_mode_unchecked);
                        this.modeOneIcon.setImageResource(R.mipmap.ic_record_mode_unchecked);
                        this.modeTwoIcon.setImageResource(R.mipmap.ic_record_mode_checked);
                        this.detailLayout.setVisibility(View.GONE);
                        this.timeSettingLayout.setVisibility(View.GONE);
                        this.progressDialog = new CountdownProgressDialog(this, getString(R.string.please_wait), false);
                        this.progressDialog.show();
                        byte[] data4 = IoCtrl.TwoIntByteBytes12.encode(this.hostDevice.ch, this.recordMode, this.hostDevice.issupportplanflag ? (byte) 1 : (byte) 0);
                        CMD_Head head4 = new CMD_Head(currentDid, 0, 784, data4);
                        this.camManager.sendCmd(head4);
                        break;
                    } else {
                        return;
                    }
                }
                break;
            // Opens the plan screen with fromindex 0 and request code 100; its RESULT_OK makes
            // onActivityResult fetch the plan list again.
            case R.id.plan_entry_layout:
                if (checkDeviceOnline(this, this.hostDevice)) {
                    Intent intent = new Intent(this, Recorde_Plane_Activity.class);
                    intent.putExtra("fromindex", 0);
                    intent.putExtra("_did", currentDid);
                    startActivityForResult(intent, 100);
                    break;
                }
                break;
            case R.id.time_setting_layout:
                if (this.hostDevice != null && checkDeviceOnline(this, this.hostDevice)) {
                    // Resets the check marks so only the option at selectedPeriodIndex is checked
                    // when the dialog opens.
                    for (int i = 0; i < this.periodOptions.size(); i++) {
                        ((SelectDetailBean) this.periodOptions.get(i)).setIsCheck(i == this.selectedPeriodIndex);
                    }
                    final SelectDialog dialog = new SelectDialog() {
                        @Override // app.ui.SelectDialog
                        public void onItemSelected(SelectDetailBean detailBean, int index) {
                            // Online is checked again because the device can drop while the dialog
                            // is open. Picking the option already selected sends nothing.
                            if (RecordModeActivity.this.checkDeviceOnline(RecordModeActivity.this, RecordModeActivity.this.hostDevice)) {
                                if (index != RecordModeActivity.this.selectedPeriodIndex) {
                                    RecordModeActivity.this.progressDialog = new CountdownProgressDialog(RecordModeActivity.this, RecordModeActivity.this.getString(R.string.please_wait), false);
                                    RecordModeActivity.this.progressDialog.show();
                                    RecordModeActivity.this.timeText.setText(detailBean.getDes());
                                    RecordModeActivity.this.selectedPeriodIndex = index;
                                    // Maps the option index to minutes in the order initViews
                                    // built them. Index 2 gives 5 minutes, sent as 300 seconds in
                                    // command 33306; any other index keeps the default of 2.
                                    int value = 2;
                                    switch (index) {
                                        case 0:
                                            value = 2;
                                            break;
                                        case 1:
                                            value = 3;
                                            break;
                                        case 2:
                                            value = 5;
                                            break;
                                        case 3:
                                            value = 10;
                                            break;
                                    }
                                    // clip length is sent in seconds
                                    byte[] data5 = IoCtrl.IntBuffer8E.encode(value * 60);
                                    CMD_Head head5 = new CMD_Head(RecordModeActivity.currentDid, 0, 33306, data5);
                                    RecordModeActivity.this.camManager.sendCmd(head5);
                                }
                            }
                        }
                    };
                    dialog.setSelection(this.selectedPeriodIndex, 0);
                    dialog.show(this, this.periodOptions, 10);
                    break;
                }
                break;
        }
    }

    /**
     * Keeps the screen on and the soft keyboard hidden. Without a "_did" extra, the static
     * currentDid from an earlier launch is reused.
     */
    @Override // androidx.fragment.app.FragmentActivity, androidx.activity.ComponentActivity, android.app.Activity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_mode_activity);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            currentDid = extras.getString("_did");
        }
        this.hostDevice = HostFragment.findDevice(currentDid);
        initViews();
        this.camManager = IpCamManager.getInstance();
        // Without a device bean or manager the screen stays open, but it returns before the
        // adapter and callback are set. No replies reach it and planAdapter stays null.
        if (this.hostDevice == null || this.camManager == null) {
            IoCtrl.connect(this, getString(R.string.service_not_ready));
            return;
        }
        // The plan mode row is shown only for devices whose login reported plan support.
        if (this.hostDevice.issupportplanflag) {
            this.modeThreeLayout.setVisibility(View.VISIBLE);
        } else {
            this.modeThreeLayout.setVisibility(View.GONE);
        }
        this.planAdapter = new PlayRecordAdapter(this, planList);
        this.planAdapter.setOnItemActionListener(this);
        this.planListView.setAdapter(this.planAdapter);
        // Makes this activity the manager's callback target; onResume repeats this.
        this.camManager.setIpCamInterFace(this);
        // Only an online device is queried, with 786 and the plan flag; the 787 reply sets the
        // mode, time and icons. A device that is not online leaves the screen with no mode
        // selected and recordMode at -1.
        if (this.hostDevice != null && this.hostDevice.online == 2) {
            byte issuppportplan = this.hostDevice.issupportplanflag ? (byte) 1 : (byte) 0;
            byte[] bData1 = IoCtrl.IntByteBytes8B.encode(0, issuppportplan);
            CMD_Head head = new CMD_Head(currentDid, 0, 786, bData1);
            this.camManager.sendCmd(head);
            this.progressDialog = new CountdownProgressDialog(this, getString(R.string.please_wait), false);
            this.progressDialog.show();
            Log.i("aaaaa", "idplsn:" + ((int) issuppportplan));
        }
    }

    @Override // androidx.appcompat.app.AppCompatActivity, androidx.fragment.app.FragmentActivity, android.app.Activity
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override // androidx.appcompat.app.AppCompatActivity, androidx.fragment.app.FragmentActivity, android.app.Activity
    protected void onPause() {
        super.onPause();
    }

    @Override // androidx.fragment.app.FragmentActivity, android.app.Activity
    protected void onResume() {
        super.onResume();
        // Registers as the callback target again on every resume when the device and manager were
        // found, for example after returning from the plan editor.
        if (this.hostDevice != null && this.camManager != null) {
            this.camManager.setIpCamInterFace(this);
        }
    }

    /**
     * Asks for confirmation, then sends 33142 with the five fields of the chosen plan. planList
     * changes only when a 33143 reply reports success.
     */
    @Override // app.ui.PlayRecordAdapter.PlayRecordListener
    public void onDeleteClick(int index) {
        this.selectedIndex = index;
        final TipDialog dialog = new TipDialog();
        dialog.showMessage(this, getText(R.string.dialog_title_tip).toString(), getText(R.string.delete_plan_confirm).toString(), getText(R.string.dialog_cancel).toString(), getText(R.string.dialog_ok).toString(), new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                dialog.dismiss();
            }
        }, new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                dialog.dismiss();
                if (RecordModeActivity.this.checkDeviceOnline(RecordModeActivity.this, RecordModeActivity.this.hostDevice)) {
                    byte[] data = IoCtrl.FiveByteBuffer8.encode(((IoCtrl.CmdHeaderFields) RecordModeActivity.planList.get(RecordModeActivity.this.selectedIndex)).cmdType, ((IoCtrl.CmdHeaderFields) RecordModeActivity.planList.get(RecordModeActivity.this.selectedIndex)).subType, ((IoCtrl.CmdHeaderFields) RecordModeActivity.planList.get(RecordModeActivity.this.selectedIndex)).param1, ((IoCtrl.CmdHeaderFields) RecordModeActivity.planList.get(RecordModeActivity.this.selectedIndex)).param2, ((IoCtrl.CmdHeaderFields) RecordModeActivity.planList.get(RecordModeActivity.this.selectedIndex)).param3);
                    CMD_Head head = new CMD_Head(RecordModeActivity.currentDid, 0, 33142, data);
                    RecordModeActivity.this.camManager.sendCmd(head);
                }
            }
        });
    }

    /**
     * Wraps a command reply in a Message whose what is the first ioCtrlType and whose data holds
     * the device id and payload, so handleMessage runs it on the main thread. A null response is
     * ignored.
     */
    @Override // com.ixrelor.ipcam.lib.control.IpCamInterFace
    public void onCmdIn(P2p_Action_Response response) {
        if (response != null) {
            Ret_Cmd ret_CmdIn = response.ret_CmdIn;
            byte[] send_CmdIn = ret_CmdIn.data;
            int[] iocmdType = ret_CmdIn.ioCtrlType;
            String did = response.did;
            Bundle bData = new Bundle();
            bData.putString("did", did);
            bData.putByteArray("resp", send_CmdIn);
            Message msg = this.messageHandler.obtainMessage();
            msg.what = iocmdType[0];
            msg.setData(bData);
            this.messageHandler.sendMessage(msg);
        }
    }

    @Override // com.ixrelor.ipcam.lib.control.IpCamInterFace
    public void onCmdOut(P2p_Action_Response response) {
    }

    @Override // com.ixrelor.ipcam.lib.control.IpCamInterFace
    public void onLanSearch(ArrayList searchResList) {
    }

    /**
     * Connect events reuse the same handler, with what set to the status code and a null payload.
     * Only the status cases 0 to 3 read them.
     */
    @Override // com.ixrelor.ipcam.lib.control.IpCamInterFace
    public void onConnect(P2p_Action_Response response) {
        if (response != null) {
            String did = response.did;
            Bundle bData = new Bundle();
            bData.putString("did", did);
            bData.putByteArray("resp", null);
            Message msg = this.messageHandler.obtainMessage();
            msg.what = response.ret_Connect;
            msg.setData(bData);
            this.messageHandler.sendMessage(msg);
        }
    }

    @Override // com.ixrelor.ipcam.lib.control.IpCamInterFace
    public void onVideo(P2p_Action_Response camResp) {
    }

    /**
     * Orders plans by subType ascending, then by param1 ascending. For example, plans (subType 1,
     * param1 45), (2, 0) and (1, 30) sort as (1, 30), (1, 45), (2, 0). The two fields only keep
     * the pair last compared.
     */
    private class PlanComparator implements Comparator {
        IoCtrl.CmdHeaderFields plan;
        IoCtrl.CmdHeaderFields spPlan;

        private PlanComparator() {
            this.plan = null;
            this.spPlan = null;
        }

        @Override // java.util.Comparator
        public int compare(Object o1, Object o2) {
            this.plan = (IoCtrl.CmdHeaderFields) o1;
            this.spPlan = (IoCtrl.CmdHeaderFields) o2;
            if (((int) this.plan.subType) > ((int) this.spPlan.subType)) {
                return 1;
            }
            if (((int) this.plan.subType) != ((int) this.spPlan.subType)) {
                return -1;
            }
            return Long.compare(this.plan.param1, this.spPlan.param1);
        }
    }
}
