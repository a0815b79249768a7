/*
 * Lets the user pick a start and end time, in quarter-hour steps, for one camera's recording plan.
 * It sends the plan to the device either as a new plan or as an edit of an entry in
 * RecordModeActivity.planList, a shared list that this screen reads on open and updates after a
 * successful reply. Picker choices land in the byte time fields. The commit menu checks them
 * against the other plans on a 96-slot day map, and sendCmd carries the encoded plan. Replies
 * arrive on the manager callbacks, which only wrap them into Messages for the main-looper handler;
 * that handler also tracks each device's connection and login state. The activity registers itself
 * for those callbacks in onResume.
 */
package com.tortarix.ipcam.android.device.settings;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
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
import com.tortarix.ipcam.android.device.liveviewandplayback.OptionsPickerDialog;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;

import java.util.ArrayList;

import app.db.DatabaseHelper;
import app.ui.ConfirmDialog;
import app.ui.CountdownProgressDialog;
import app.ui.InputDialog;

import app.util.ByteUtils;
import app.util.CommUtils;

public class Recorde_Plane_Activity extends AppCompatActivity implements
        View.OnClickListener, IpCamInterFace {
    private TextView titleText;
    private TextView startTimeText, endTimeText;
    private LinearLayout startLayout, endLayout;

    /**
     * Device found through the _did extra; onCreate closes the screen when no device matches.
     */
    private HostDevBean hostDevBean;

    private IpCamManager ipCamManager;
    /**
     * Progress dialog shown while a command is pending. Each reply case dismisses it and sets it
     * to null, and the login reply announces its result only while it is still non-null.
     */
    private CountdownProgressDialog loadingDialog;

    private String currentDid;

    /**
     * Picker labels: start hours 0 to 23, end hours 0 to 24, and minutes in 15-minute steps, so a
     * list position maps straight back to an hour, or to a minute after multiplying by 15.
     */
    private ArrayList startHourItems = new ArrayList<>();
    private ArrayList endHourItems = new ArrayList<>();
    private ArrayList minuteItems = new ArrayList<>();

    /**
     * Picker positions used to preselect the dialogs. The hour index equals the hour and the
     * minute index is the minute divided by 15, so 45 minutes is index 3.
     */
    private int startHourIndex = 0;
    private int startMinuteIndex = 0;
    private int endHourIndex = 0;
    private int endMinuteIndex = 0;

    /**
     * Chosen times, as sent to the device. A value of -1 means not chosen yet, and commit refuses
     * to send until all four are 0 or more. Edit mode preloads them from the plan.
     */
    private byte startHour = -1;
    private byte startMinute = -1;
    private byte endHour = -1;
    private byte endMinute = -1;

    /**
     * Read from the fromindex extra. It decides whether commit picks a fresh plan index or reuses
     * the edited plan's cmdType, and which reply texts the handler shows.
     */
    private int fromIndex = 0; //0 新增 1 修改

    /**
     * Position in RecordModeActivity.planList of the plan being edited. It stays -1 when adding,
     * so the overlap check in commit then skips no plan.
     */
    private int planListIndex = -1;

    /**
     * Resolves the device and the shared manager first and leaves at once if either is missing,
     * since later steps use both. In edit mode it copies the chosen plan: subType is the start
     * hour, param1 the start minute, param2 the end hour and param3 the end minute. For example,
     * 22, 30, 2, 0 give indexes 22, 2, 2, 0 and the texts 22:30 and 02:00.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recorde_plance_activity);

        String did = getIntent().getStringExtra("_did");
        hostDevBean = HostFragment.findDevice(did);

        currentDid = did;

        ipCamManager = IpCamManager.getInstance();
        if (hostDevBean == null || ipCamManager == null) {
            IoCtrl.connect(this, getString(R.string.operationfailed));
            finish();
            return;
        }

        fromIndex = getIntent().getIntExtra("fromindex", 0);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initViews();

        initHourItems();
        initMinuteItems();

        if (fromIndex == 1) {
            planListIndex = getIntent().getIntExtra("curindex", 0);
            // An index past the end of the list leaves all times at -1 and both texts unset, so
            // commit reports that the plan is incomplete.
            if (planListIndex < RecordModeActivity.planList.size()) {
                startHour = RecordModeActivity.planList.get(planListIndex).subType;
                startMinute = RecordModeActivity.planList.get(planListIndex).param1;
                endHour = RecordModeActivity.planList.get(planListIndex).param2;
                endMinute = RecordModeActivity.planList.get(planListIndex).param3;

                startHourIndex = startHour;
                startMinuteIndex = startMinute / 15;
                endHourIndex = endHour;
                endMinuteIndex = endMinute / 15;

                startTimeText.setText(String.format("%02d:%02d", RecordModeActivity.planList.get(planListIndex).subType, RecordModeActivity.planList.get(planListIndex).param1));
                endTimeText.setText(String.format("%02d:%02d", RecordModeActivity.planList.get(planListIndex).param2, RecordModeActivity.planList.get(planListIndex).param3));
            }
        }

    }

    /**
     * Sets up the toolbar with a back arrow that only finishes the screen, and routes taps on both
     * time rows to onClick.
     */
    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleText = (TextView) findViewById(R.id.toolbar_title);
        titleText.setText(R.string.recordplanetitle);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        startLayout = (LinearLayout) findViewById(R.id.plane_start_time);
        endLayout = (LinearLayout) findViewById(R.id.plane_end_time);
        startTimeText = (TextView) findViewById(R.id.plane_start_text);
        endTimeText = (TextView) findViewById(R.id.plane_end_text);


        startLayout.setOnClickListener(this);
        endLayout.setOnClickListener(this);
    }

    /**
     * Each label is a two-digit number followed by the localized hour unit, so position 7 reads 07
     * plus the unit.
     */
    private void initHourItems() {
        // the end picker also offers hour 24
        for (int i = 0; i < 25; i++) {
            endHourItems.add(String.format("%02d%s", i, getString(R.string.hour)));
        }
        for (int i = 0; i < 24; i++) {
            startHourItems.add(String.format("%02d%s", i, getString(R.string.hour)));
        }

        Log.i("aaaa", "optionsstarthourItems:" + endHourItems.toString());
    }

    /**
     * Four labels, 00, 15, 30 and 45, each followed by the minute unit; the picker's second
     * position times 15 gives the stored minute.
     */
    private void initMinuteItems() {

        for (int i = 0; i < 4; i++) {
            minuteItems.add(String.format("%02d%s", i * 15, getString(R.string.minute)));
        }
        Log.i("aaaa", "optionsstarthourItems:" + minuteItems.toString());
    }

    /**
     * Returns true only when online is 2, the state the handler sets after the device accepts the
     * login. For 1 and 0 it shows a not-online or offline message. For 3, set after a rejected
     * password, it opens a dialog whose confirm button stores the typed password on the bean and
     * reconnects; the outcome then flows back through the handler. Any other value returns false
     * with no message.
     */
    public boolean checkDeviceOnline(Context _context, HostDevBean host) {
        if (host.online == 2) {
            return true;
        } else if (host.online == 1) {
            IoCtrl.connect(_context, _context.getString(R.string.devicenotonline));
        } else if (host.online == 3) {
            final InputDialog cameraDialog = new InputDialog();
            cameraDialog.showConfirm(_context, _context
                            .getString(R.string.deviceauthorizeerrorcheckpassword),
                    _context.getString(R.string.canclestring), _context
                            .getString(R.string.tryreinputpasswordstring),
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            cameraDialog.dismiss();
                        }
                    }, new View.OnClickListener() {
                        public void onClick(View v) {
                            cameraDialog.dismiss();
                            host.pw = cameraDialog.getInputText();
                            ipCamManager.connect(host.did, host.pw);
                        }
                    }
            );
        } else if (host.online == 0) {
            IoCtrl.connect(_context, _context
                    .getString(R.string.offlinemessage));
        }
        return false;
    }

    /**
     * Opens a two-column picker for the tapped row, preselected at the stored indexes; the
     * listener updates both the byte time and the indexes, so the next opening starts at the last
     * choice.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.plane_start_time:
                new OptionsPickerDialog(Recorde_Plane_Activity.this,
                        new OptionsPickerDialog.OnOptionSelectedListener() {
                            @Override
                            public void onOptionSelected(int option1, int option2, int option3, View v) {
                                // A pick equal to the current time changes nothing. The minute is
                                // stored as position times 15, so position 2 gives 30.
                                if (option1 == startHour && option2 == startMinute / 15) return;
                                startHour = (byte) option1;
                                startMinute = (byte) (option2 * 15);
                                startHourIndex = option1;
                                startMinuteIndex = option2;
                                startTimeText.setText(String.format("%02d:%02d", startHour, startMinute));
                            }
                        }, startHourIndex, startMinuteIndex).showPicker(startHourItems, minuteItems);

                break;
            case R.id.plane_end_time:
                new OptionsPickerDialog(Recorde_Plane_Activity.this,
                        new OptionsPickerDialog.OnOptionSelectedListener() {
                            @Override
                            public void onOptionSelected(int option1, int option2, int option3, View v) {
                                if (option1 == endHour && option2 == endMinute / 15) return;
                                // End hour 24 is allowed only as 24:00, which maps to slot 96, the
                                // end of the day map; 24:15 would be slot 97. 00:00 is refused as
                                // an end too. Either refusal shows an error dialog and keeps the
                                // previous end time.
                                if ((option1 == 24 && option2 != 0) ||
                                        (option1 == 0 && option2 == 0)) {
                                    final ConfirmDialog cameraDialog = ConfirmDialog.getInstance();
                                    cameraDialog.show(Recorde_Plane_Activity.this, getText(R.string.error).toString(), getText(R.string.recordplanehoure).toString(), getText(R.string.confirm).toString(), new View.OnClickListener(){

                                        @Override
                                        public void onClick(View v) {
                                            cameraDialog.dismiss();
                                        }
                                    });
                                    return;
                                }
                                endHour = (byte) option1;
                                endMinute = (byte) (option2 * 15);
                                endHourIndex = option1;
                                endMinuteIndex = option2;
                                endTimeText.setText(String.format("%02d:%02d", endHour, endMinute));
                            }
                        }, endHourIndex, endMinuteIndex).showPicker(endHourItems, minuteItems);
                break;
        }
    }

    /**
     * Runs on the main looper and is fed by onConnect, where what is the connection code, and by
     * onCmdIn, where what is the first command type and resp holds the reply bytes. It returns
     * early when the did or its device is unknown. The online field it writes on the bean is what
     * checkDeviceOnline reads.
     */
    private Handler responseHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msgs) {
            super.handleMessage(msgs);
            byte[] data = msgs.getData().getByteArray("resp");
            String did = msgs.getData().getString("did");

            HostDevBean host = HostFragment.findDevice(did);
            if (host == null || did == null)
                return;
            switch (msgs.what) {
                // Connection codes 0 and 1 are stored unchanged as the device's online state.
                case 0: {
                    host.online = 0;
                    break;
                }
                case 1: {
                    host.online = 1;
                    break;
                }
                // Code 2 sets online to 1 and sends command 16 with the password, the isOversea
                // preference and the device's authid; online becomes 2 only after the reply to 16
                // accepts the login.
                case 2: {
                    host.online = 1;
                    int oversea = CommUtils.getPrefInt(Recorde_Plane_Activity.this, "isOversea");
                    CMD_Head head = new CMD_Head(did, 0, 16, IoCtrl.Buffer72.encodeAt65(host.pw.getBytes(), (byte) oversea, host.authid));
                    ipCamManager.sendCmd(head);
                    break;
                }
                // Reply to command 16, where byte 0 is a status: 0 accepts the login, 3 sets
                // online 5 and shows the expiry message, and any other value marks a wrong
                // password, sets online 3 and disconnects.
                case 16: {
                    if (data == null)
                        return;
                    if (data[0] == 0) {
                        host.online = 2;
                        // A password typed after an earlier rejection is written to the database
                        // only once the device accepts it.
                        if (host.iswrongpwd) {
                            host.iswrongpwd = false;
                            DatabaseHelper.getInstance(Recorde_Plane_Activity.this).updateDevicePassword(host.pw, host.id);
                        }
                        // Byte 11 and the low four bits of byte 8 set capability flags on the
                        // bean. For example, byte 8 equal to 5 sets the plan flag and the ruler
                        // flag. Flags are only ever set here, never cleared.
                        if (data[11] == 1) {
                            host.issupportmonthflag = true;
                        }
                        if ((data[8] & 1) == 1) { //支持录像计划
                            host.issupportplanflag = true;
                        }
                        if ((data[8] & 2) == 2) { //支持摄像头恢复出厂设置
                            host.isresetflag = true;
                        }
                        if ((data[8] & 4) == 4) { //支持预览回放刻度显示
                            host.isrulerviewflag = true;
                        }
                        if ((data[8] & 8) == 8) { //支持云存储
                            host.iscloudrecordflag = true;
                        }

                        // The result is announced only for this screen's device and only while a
                        // loading dialog is open.
                        if (did.equals(currentDid)) {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;

                                IoCtrl.connect(Recorde_Plane_Activity.this, getString(R.string.acquiresuccess));
                            }
                        }

                    } else {

                        if (data[0] == 3)//授权到期
                        {
                            host.online = 5;
                        } else {

                            host.iswrongpwd = true;
                            host.online = 3;
                            ipCamManager.disConnect(host.did);

                        }

                        if (did.equals(currentDid)) {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;

                                if (data[0] == 3)//授权到期
                                {
                                    IoCtrl.connect(Recorde_Plane_Activity.this, getString(R.string.deviceexpiredmessage));
                                } else {
                                    IoCtrl.connect(Recorde_Plane_Activity.this, getString(R.string.acquirefailed));
                                }

                            }
                        }
                    }
                    break;
                }
                // Outcome of the plan command sent by commit, for both modes: a 32-bit value at
                // offset 0 equal to 0 means success. In edit mode the shared list entry is
                // rewritten with the new times, then the screen finishes with RESULT_OK. On
                // failure the screen stays open so the user can try again.
                case 33141: {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    if (fromIndex == 0) { //新增计划
                        int addresult = ByteUtils.readInt(data, 0);
                        if (addresult == 0) {
                            IoCtrl.connect(Recorde_Plane_Activity.this, Recorde_Plane_Activity.this.getString(R.string.setsuccess));
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            IoCtrl.connect(Recorde_Plane_Activity.this, Recorde_Plane_Activity.this.getString(R.string.setfailed));
                        }
                    } else { // 修改
                        int modifyresult = ByteUtils.readInt(data, 0);
                        Log.i("aaaaa", "IOTYPE_USER_IPCAM_ADD_TIMER_PLAN_RESP:" + modifyresult);
                        if (modifyresult == 0) {
                            IoCtrl.connect(Recorde_Plane_Activity.this, Recorde_Plane_Activity.this.getString(R.string.modifysuccess));
                            RecordModeActivity.planList.get(planListIndex).subType = startHour;
                            RecordModeActivity.planList.get(planListIndex).param1 = startMinute;
                            RecordModeActivity.planList.get(planListIndex).param2 = endHour;
                            RecordModeActivity.planList.get(planListIndex).param3 = endMinute;
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            IoCtrl.connect(Recorde_Plane_Activity.this, Recorde_Plane_Activity.this.getString(R.string.modifyfailed));
                        }
                    }
                    break;

                }
                // Handled as a delete outcome: on 0 the entry at planListIndex is removed from the
                // shared list and the screen finishes with RESULT_OK.
                case 33143: {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    int modifyresult = ByteUtils.readInt(data, 0);
                    if (modifyresult == 0) {
                        IoCtrl.connect(Recorde_Plane_Activity.this, Recorde_Plane_Activity.this.getString(R.string.deletesuccess));
                        RecordModeActivity.planList.remove(planListIndex);
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        IoCtrl.connect(Recorde_Plane_Activity.this, Recorde_Plane_Activity.this.getString(R.string.deletefailed));
                    }
                    break;
                }
            }
        }
    };


    /**
     * Copies only the device id and connection code into a Message and posts it to
     * responseHandler, so all state changes happen on the main looper.
     */
    @Override
    public void onConnect(P2p_Action_Response ipcamObj) {
        if (ipcamObj != null) {
            String did = ipcamObj.did;
            int connectType = ipcamObj.ret_Connect;
            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", null);
            Message msgs = responseHandler.obtainMessage();
            msgs.what = connectType;
            msgs.setData(bundle);
            responseHandler.sendMessage(msgs);
        }
    }

    /**
     * Forwards the reply bytes with the first entry of ioCtrlType as the message code, which is
     * the value the handler switches on.
     */
    @Override
    public void onCmdIn(P2p_Action_Response ipcamObj) {
        if (ipcamObj != null) {
            Ret_Cmd ret_cmd = ipcamObj.ret_CmdIn;
            byte[] data = ret_cmd.data;
            int[] ioCtrlType = ret_cmd.ioCtrlType;
            String did = ipcamObj.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", data);
            Message msgs = responseHandler.obtainMessage();
            msgs.what = ioCtrlType[0];
            msgs.setData(bundle);
            responseHandler.sendMessage(msgs);
        }
    }

    @Override
    public void onCmdOut(P2p_Action_Response ipcamObj) {

    }

    @Override
    public void onVideo(P2p_Action_Response ipcamObj) {

    }

    @Override
    public void onLanSearch(ArrayList arrayListObj) {

    }

    /**
     * Adds the commit action that onOptionsItemSelected handles.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_camera_recordplane_commit, menu);
        return true;
    }

    /**
     * Commit sends nothing unless the device is logged in, all four times are chosen, the start
     * differs from the end and the span is free of other plans. Once those checks pass it shows
     * the loading dialog and sends command 33140 with the encoded plan. Every path returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.camera_recordplane_menu_commit: {
                if (!checkDeviceOnline(this, hostDevBean))
                    return true;
                if (startHour >= 0 && startMinute >= 0 && endHour >= 0 && endMinute >= 0) {
                    if (startHour == endHour && startMinute == endMinute) { //判断起始时间跟结束时间是相同
                        IoCtrl.connect(Recorde_Plane_Activity.this, getString(R.string.recordplaneiderror));
                        return true;
                    }

                    // Each other plan is marked on the map. The edited plan is skipped by matching
                    // its cmdType. A slot is hour times 4 plus minute divided by 15, so 08:30 is
                    // slot 34, and a plan's end slot is excluded. A start after the end wraps past
                    // midnight: 22:00 to 02:00 gives 88 and 8, size 96 - 88 + 8 = 16, which marks
                    // slots 88 to 95 and 0 to 7.
                    if (RecordModeActivity.planList.size() > 0) {
                        // one slot per quarter hour; slots used by the other plans are set to 1
                        byte[] timestrs = new byte[96];
                        StringBuffer sb = new StringBuffer("");
                        for (IoCtrl.CmdHeaderFields plan : RecordModeActivity.planList) {
                            Log.i("aaaaa", "plan.index:" + plan.cmdType + "--curindex:"+planListIndex);
                            if(planListIndex >= 0 && plan.cmdType == RecordModeActivity.planList.get(planListIndex).cmdType){
                                continue;
                            }
                            int startindex = plan.subType * 4 + (plan.param1 / 15);
                            int endindex = plan.param2 * 4 + (plan.param3 / 15);
                            int size = 0;
                            if (startindex > endindex) {
                                size = 96 - startindex + endindex;
                            } else {
                                size = endindex - startindex;
                            }
                            for (int j = 0; j < size; j++) {
                                if (startindex > endindex) {
                                    int k = startindex + j;
                                    if (k >= 96) {
                                        k = k - 96;
                                        timestrs[k] = 1;
                                    } else {
                                        timestrs[k] = 1;
                                    }
                                } else {
                                    if (startindex == 0) {
                                        timestrs[startindex + j] = 1;
                                    } else {
                                        timestrs[startindex + j] = 1;
                                    }
                                }

                            }
                            Log.i("aaaaa", "startinex:" + startindex + "--endindex:" + endindex);
                        }
                        // The map becomes a string of 0 and 1 digits, so a span can be tested with
                        // substring and contains.
                        for (int i = 0; i < 96; i++) {
                            sb.append(timestrs[i]);
                        }
                        Log.i("aaaaa", "timestr:" + sb);
                        // The new plan uses the same slot rule, with the end excluded. For
                        // example, 23:00 to 01:00 gives 92 and 4, so slots 92 to 95 and 0 to 3 are
                        // tested. An end of 24:00 gives 96, which substring accepts as the end of
                        // the string.
                        int commitstart = startHour * 4 + (startMinute / 15);
                        int commitend = endHour * 4 + (endMinute / 15);
                        if (commitstart > commitend) {
                            if (sb.substring(commitstart).contains("1") || sb.substring(0, commitend).contains("1")) {
                                IoCtrl.connect(Recorde_Plane_Activity.this, getString(R.string.recordplanetimeconflic));
                                return true;
                            }
                        } else {
                            if (sb.substring(commitstart, commitend).contains("1")) {
                                IoCtrl.connect(Recorde_Plane_Activity.this, getString(R.string.recordplanetimeconflic));
                                return true;
                            }
                        }


                    }


                    // Shown before sending; the handler's reply cases dismiss it.
                    loadingDialog = new CountdownProgressDialog(this, getString(R.string.settingstring), true);
                    loadingDialog.show();

                    if (fromIndex == 0) {
                        // first free plan index from 1 to 20, 0 when all are taken
                        byte index = 1;
                        // For example, plans with cmdType 1, 2 and 4 give index 3. An empty list
                        // gives 1 without searching.
                        if (RecordModeActivity.planList.size() > 0) {
                            for (int i = 1; i < 21; i++) {
                                boolean flag = false;
                                for (IoCtrl.CmdHeaderFields plan : RecordModeActivity.planList) {
                                    if (plan.cmdType == i) {
                                        flag = true;
                                        break;
                                    }
                                }
                                Log.i("aaaaa", "index:0--i:" + i);
                                if (!flag) {
                                    index = (byte) i;
                                    break;
                                } else {
                                    index = 0;
                                }
                            }
                        } else {
                            index = 1;
                        }
                        Log.i("aaaaa", "index:" + index);
                        // Both branches send the same command code, with the plan index and the
                        // four times encoded by IoCtrl.FiveByteBuffer8B; the handler's 33141 case
                        // reports the outcome for either mode.
                        byte param[] = IoCtrl.FiveByteBuffer8B.encode(index, startHour, startMinute, endHour, endMinute);
                        CMD_Head head = new CMD_Head(currentDid, 0,
                                33140, param);
                        ipCamManager.sendCmd(head);
                    } else {
                        byte param[] = IoCtrl.FiveByteBuffer8B.encode(RecordModeActivity.planList.get(planListIndex).cmdType, startHour, startMinute, endHour, endMinute);
                        CMD_Head head = new CMD_Head(currentDid, 0,
                                33140, param);
                        ipCamManager.sendCmd(head);
                        Log.i("aaaaaa", "修改 index:" + RecordModeActivity.planList.get(planListIndex).cmdType);

                    }


                } else {
                    // Reached while any time is still -1, for example when adding without ever
                    // opening the end picker.
                    IoCtrl.connect(this, getString(R.string.enoughplanestring));
                    return true;
                }

                break;
            }
        }
        return true;
    }

    /**
     * Registers this activity as the manager's callback target each time it returns to the front,
     * so replies reach responseHandler. The null check covers a manager that onCreate found
     * missing.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (ipCamManager != null) {
            ipCamManager.setIpCamInterFace(this);
        }
    }
}
