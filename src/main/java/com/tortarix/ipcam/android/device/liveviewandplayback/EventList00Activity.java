/*
 * Lists the recorded events a camera holds for one chosen day and lets the user pick another day,
 * play a clip, download it to local storage, or delete a downloaded copy. At start-up the screen
 * asks the device for the month's day flags. The latest flagged day is then queried, and the
 * replies are merged into the static records list, de-duplicated, sorted newest first, filtered
 * and handed to the adapter. Camera callbacks are turned into Messages on two main-looper
 * Handlers: responseHandler covers connection status and command replies, and downloadHandler
 * covers download progress, cancel and completion. The static records, adapter and
 * selectedPosition are shared between these handlers, the adapter callbacks and the static
 * accessors, and isDownloading blocks navigation while a transfer runs.
 */
package com.tortarix.ipcam.android.device.liveviewandplayback;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.ipcam.lib.control.Ret_Cmd;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.adapter.EventList00Adapter;
import com.tortarix.ipcam.android.adapter.SensorPopWinAdapter;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.cmd.IoCtrl.CommandState;
import com.tortarix.ipcam.android.cmd.IoCtrl.DateTimeStruct;
import com.tortarix.ipcam.android.device.album.VideoPalyActivity;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;
import com.tortarix.ipcam.android.thirds.pulltorefresh.XListView;

import app.db.DatabaseHelper;
import app.ui.CountdownProgressDialog;
import app.ui.InputDialog;
import app.ui.TipDialog;
import app.util.AppPrefs;
import app.util.BcdUtils;
import app.util.ByteUtils;
import app.util.CommUtils;
import app.util.DateUtils;
import app.util.PermissionUtils;

import callback.PlaybackCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The camera manager calls back through IpCamInterFace and PlaybackCallback, and the adapter calls
 * back through EventListener. Each camera callback only builds a Message, so every change to
 * records, rows or dialogs happens in handleMessage on the main looper.
 */
public class EventList00Activity extends AppCompatActivity
        implements View.OnClickListener
                ,IpCamInterFace
                , XListView.LoadMoreListener
                , EventList00Adapter.EventListener
                , PlaybackCallback {

    /**
     * Shared manager from IpCamManager.getInstance(). onResume registers this activity on it as
     * both the command listener and the download listener for did.
     */
    private IpCamManager camManager;
    private TextView titleView;
	private View contentView;
	private Calendar calendar;
	private RecyclerView sensorList;
	private TextView dateView;
	/**
	 * Each entry is a label and an index joined as "label,index", built in initSensorPopup.
	 */
	private List sensorItems = new ArrayList();
	/**
	 * A new countdown dialog is created for each month or day load. Branches that finish or
	 * abandon a load dismiss it and set it to null, so the isShowing checks never touch a stale
	 * dialog.
	 */
	private CountdownProgressDialog loadingDialog;
    /**
     * Device id read from the "_did" extra. Responses carry their own did, and UI messages are
     * shown only when that did equals this field.
     */
    private String did;
    /**
     * One byte per day of the month. The month reply copies getDaysInMonth bytes into it, and the
     * day picker both receives it and may return an updated copy.
     */
    private byte[] dayFlags = new byte[32];
    private HostDevBean hostDev;

    /**
     * Static so that getEventBytes, getEventType and getEventCount can reach the current list
     * without a reference to the activity. onDestroy nulls it only while it is still the adapter
     * attached to this screen's RecyclerView.
     */
    private static EventList00Adapter adapter;
	private SensorPopWinAdapter sensorAdapter;
    /**
     * Length of one query window in hours. With 24, the bound 24 / pageHours is 1, so a whole day
     * is a single page.
     */
    private int pageHours = 24;
    /**
     * Number of pageHours windows counted back from 23:59:59 of the selected day. It is also the
     * guard for fetching further pages against 24 / pageHours.
     */
    private int searchPage = 0;
    /**
     * 0 publishes every record, 1 publishes only records of type 1, and any other value publishes
     * only records of type 0.
     */
    private int filterType = 0;

    /**
     * Static list of CommandState objects, shared by reference with the adapter. It is cleared
     * when the day changes and in onDestroy, so a new screen does not inherit old events.
     */
    private static ArrayList records = new ArrayList();

    /**
     * Index in records of the clip being downloaded, or -1 when no clip is downloading.
     * Completion, cancel, going offline, onStop and a failed size reply all set it back to -1, and
     * onDownload refuses to start while it is set.
     */
    public static int selectedPosition = -1;
    /**
     * True from onDownload until stopDownload, completion or a failed size reply. While true,
     * exit, the date picker, playback and share are refused.
     */
    private Boolean isDownloading = Boolean.FALSE;

    /**
     * Selected day as text. The month handler keeps its first seven characters and appends "-"
     * plus a two-digit day, so the text starts with year and month.
     */
    public String selectedDate;

    /**
     * Total byte count reported by the device's size reply for the current download.
     */
    public long fileSize ;//Size of the remote file

    // Returns the time header of the event at the specified index
    public static byte[] getEventBytes(int talkedIndex){
        // Returns null when there is no adapter or list, or when the index is not below the list
        // size. Otherwise it returns the record's head, the bytes that DateTimeStruct parses into
        // the event time.
        if (adapter != null&&adapter.getEvents()!=null) {
            if (adapter.getEvents().size() > talkedIndex && adapter.getEvents().size() > 0) {

                if (talkedIndex > adapter.getEvents().size() - 1)
                    return null;

            }else {
                return null;
            }

            CommandState c = (CommandState) adapter.getEvents()
                    .get(talkedIndex);
            if (c != null) {
                return c.head;
            }
        }
        return null;
    }

    // Returns the event type of the event at the specified index
    public static byte getEventType(int talkedIndex){
        // Uses the same bounds rules as getEventBytes but returns 0 when the event is missing.
        // Because 0 is also a real event type (filterType 2 keeps type 0), callers cannot tell a
        // missing event from a type-0 one.
        if (adapter != null&&adapter.getEvents()!=null) {
            if (adapter.getEvents().size() > talkedIndex && adapter.getEvents().size() > 0) {

                if (talkedIndex > adapter.getEvents().size() - 1)
                    return 0;

            }else {
                return 0;
            }

            CommandState c = (CommandState) adapter.getEvents()
                    .get(talkedIndex);
            if (c != null) {
                return c.type;
            }
        }
        return 0;
    }

    // Get the total number of events
    public static int getEventCount(){
        // Returns 0 when there is no adapter or list, so the result is 0 for an empty list and for
        // an absent one alike.
        if (adapter != null&&adapter.getEvents()!=null) {
            if (adapter.getEvents().size() > 0) {
                return adapter.getEvents().size();
            }
        }

        return 0;
    }

    /**
     * Does nothing unless isDeviceReady is true, and that check may itself show a message or a
     * password prompt. The month is taken from Calendar and has 1 added, because Calendar months
     * count from zero: May gives 4, and 5 is sent.
     */
    private void requestMonthEvents(){
        if(isDeviceReady(this, hostDev)) {
            // Initialize and display the loading dialog
            loadingDialog = new CountdownProgressDialog(this, getString(R.string.tips_loading), false, 30);
            loadingDialog.show();

            // Request the current month's event data from the device
            byte[] header = IoCtrl.IntBuffer16B.encode(1, DateUtils.toCalendar(selectedDate).get(Calendar.YEAR), DateUtils.toCalendar(selectedDate).get(Calendar.MONTH) + 1, 0);
            CMD_Head cmd = new CMD_Head(did, 0, 1287, header);
            camManager.sendCmd(cmd);
        }
    }

    /**
     * Cancel button of the storage-permission dialog. It passes the permission-refused text to
     * IoCtrl.connect and closes the dialog without starting a download.
     */
    private void onDialogCloseClick(TipDialog dialog, View v){
        IoCtrl.connect(this, getString(R.string.tips_download_storage_permission_refused));
        dialog.dismiss();
    }

    /**
     * Settings button of the same dialog. The user must tap download again after granting
     * permission, because onDownload returned before marking any row.
     */
    private void onDialogSettingsClick(TipDialog dialog, View v){
        PermissionUtils.openPermissionSettings(this);
        dialog.dismiss();
    }

	/**
	 * Request code 200 is the one onActivityResult checks. The picker receives the day flags, the
	 * device id, the current day and type 1.
	 */
	private void openDayPicker() {
		Intent in = new Intent(this, SelectDayActivity.class);
		in.putExtra("flag", dayFlags);
		in.putExtra("_did", did);
		in.putExtra("selday", selectedDate);
		in.putExtra("type", 1);
		startActivityForResult(in, 200);

	}

	// Sorts events from newest to oldest
	public class EventTimeComparator implements Comparator {
		/**
		 * Working fields are reused across compare calls instead of being declared as locals.
		 */
		CommandState f1 = null;
		CommandState f2 = null;
		DateTimeStruct d1 = null;
		DateTimeStruct d2 = null;

		/**
		 * Orders records by the epoch milliseconds parsed from each head, with the second argument
		 * compared first so the result is descending. An event at 10:00 sorts before one at 09:00
		 * on the same day.
		 */
		@Override
		public int compare(Object obj1, Object obj2) {
			f1 = (CommandState) obj1;
			f2 = (CommandState) obj2;
			d1 = new DateTimeStruct(f1.head);
			d2 = new DateTimeStruct(f2.head);

			return Long.compare(d2.toMillis(), d1.toMillis());
		}

	}

    @SuppressLint("HandlerLeak")
    private final Handler downloadHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            // what 0 is completion, posted by onCmdResult. what 1 asks to confirm a cancel, posted
            // by onCancel. what 2 is progress, posted by onDownloading.
            switch (msg.what)
            {
                case 0:
                {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // Cleared before the selectedPosition check, so navigation is unblocked even
                    // if no row is selected when completion arrives.
                    isDownloading = Boolean.FALSE;
                    if (selectedPosition != -1) {
                        Log.i("aaaa","last:"+((CommandState)records.get(selectedPosition)).quality+"--filesize:"+((CommandState)records.get(selectedPosition)).codec);
                        // Download completed
                        String[] cmdResults  = (String[]) msg.obj;
                        CommandState cmdState = (CommandState) records.get(selectedPosition);
                        // count 4 is the downloaded state that the day-list parser also sets.
                        // Copying frameRate (the total size) into bitrate (the bytes so far) makes
                        // the row show a full bar.
                        cmdState.count = 4;
                        cmdState.bitrate = cmdState.frameRate;
                        DateTimeStruct time = new DateTimeStruct(cmdState.head);
                        // Key is did + "_" + event time in whole seconds, and the value is the
                        // local file path in deviceId. The day-list parser looks up the same key,
                        // so the clip still shows as downloaded after a reload.
                        AppPrefs.putString(EventList00Activity.this, did+"_"+time.toMillis() / 1000, cmdState.deviceId);
                        adapter.notifyItemChanged(selectedPosition);

                        // Reset only after notifyItemChanged, because the call needs the index of
                        // the row to redraw.
                        selectedPosition = -1;

                    }

                }
                break;

                case 1:
                {
                    Log.i("aaaa","DOWN_STOP_CODE");
                    // The dialog only asks. Nothing is stopped unless the accept button is
                    // pressed.
                    final TipDialog dialog = new TipDialog();

                    dialog.showMessage(EventList00Activity.this,getText(R.string.msg_title_information).toString(), getString(R.string.tips_cancel_download_confirm), getText(R.string.button_cancel).toString(),
                            getText(R.string.accept).toString(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Sends the device stop request and then clears the row's progress,
                            // size and path, returning it to the not-downloaded state (count 0).
                            stopDownload();//when cancel download send stop msg to dev
                            if (selectedPosition != -1) {
                                CommandState cmd = (CommandState) records.get(selectedPosition);
                                cmd.count = 0;
                                cmd.bitrate = 0;
                                cmd.frameRate = 0;
                                cmd.deviceId = null;
                                adapter.notifyItemChanged(selectedPosition);

                                selectedPosition = -1;
                            }
                        }
                    });
                }
                break;
                case 2:
                {
                    if (selectedPosition != -1) {
                        // arg1 is the amount received since the last callback, and bitrate holds
                        // the running total. With bitrate 4096 and arg1 1024 the row moves to 5120
                        // out of frameRate.
                        int progress = msg.arg1+ ((CommandState) records.get(selectedPosition)).bitrate;
                        int max = ((CommandState) records.get(selectedPosition)).frameRate;
                        ((CommandState) records.get(selectedPosition)).bitrate = progress;

                        updateDownloadProgress(selectedPosition, progress);
                    }
                }
                break;
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Stores the new total on the record and redraws only that row.
     */
    private void updateDownloadProgress(int position, int progress){
        CommandState state = (CommandState) records.get(position);
        state.bitrate = progress;
        adapter.notifyItemChanged(position);
    }

	/**
	 * msg.what is either a connection status from onConnect (0 to 3) or the first command code
	 * from onCmdIn. The bundle holds the reply bytes under "resp" and the sender under "did".
	 */
	@SuppressLint("HandlerLeak")
	private Handler responseHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			Bundle bundle = msg.getData();
			byte[] data = bundle.getByteArray("resp");
            // This local did is the sender's id and hides the field, so comparisons with the
            // screen's device use EventList00Activity.this.did.
            String did = bundle.getString("did");

            // Replies from devices unknown to HostFragment are dropped. Replies from other known
            // devices still update their online state, but show no message here.
            HostDevBean dev = HostFragment.findDevice(did);
            if(dev == null){
                return;
            }

			switch (msg.what) {

                case 0:{    // device offline
                    dev.online = 0;
                    // Only the device shown on this screen has its dialog closed, its running
                    // download stopped and its row reset when it goes offline.
                    if(did.equals(EventList00Activity.this.did)) {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        stopDownload();
                        if (selectedPosition != -1) {
                            CommandState cmd = (CommandState) records.get(selectedPosition);
                            cmd.count = 0;
                            cmd.bitrate = 0;
                            cmd.frameRate = 0;
                            cmd.deviceId = null;
                            adapter.notifyItemChanged(selectedPosition);

                            selectedPosition = -1;
                        }
                        IoCtrl.connect(EventList00Activity.this, getString(R.string.tips_device_offline));
                    }
                }break;

                case 1:{    // connecting
                    dev.online = 1;
                }break;

                case 2:{    // connected
                    // When getP2PTypeByID returns 1, the device reaches state 2 only after the
                    // login command 16 succeeds. The login carries the password bytes, the
                    // "isOversea" preference value as one byte and authid. Any other type is
                    // marked online at once.
                    if(camManager.getP2PTypeByID(did) == 1){
                        dev.online = 1;
                        int areaCode = CommUtils.getPrefInt(EventList00Activity.this, "isOversea");
                        CMD_Head head = new CMD_Head(did, 0, 16,
                                IoCtrl.Buffer72.encodeAt65(dev.pw.getBytes(), (byte)areaCode, dev.authid));

                        camManager.sendCmd(head);
                        Log.i("aaaa","IOCTRL_DEV_LOGIN sent");
                    }
                    else{
                        if(did.equals(EventList00Activity.this.did)) {
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }
                            IoCtrl.connect(EventList00Activity.this, getString(R.string.tips_device_online));
                        }
                        dev.online = 2;
                    }

                }break;

                // State 3 makes isDeviceReady open a password prompt the next time the user acts.
                case 3:{    // wrong password
                    dev.online = 3;
                    if (did.equals(EventList00Activity.this.did)) {
                        IoCtrl.connect(EventList00Activity.this, getString(R.string.tips_device_wrong_pwd));
                    }
                }break;

                case 16:{    // login response
                    // Reply byte 0 is the result. An empty reply is ignored and leaves the device
                    // in its current state.
                    if(data == null || data.length < 1) return;
                    int res = data[0];
                    // On success a password that was flagged wrong has been corrected through the
                    // prompt, so the new one is written to the database before the device is
                    // marked online (2).
                    if(res == 0){
                        if(dev.iswrongpwd) {
                            dev.iswrongpwd = false;
                            DatabaseHelper.getInstance(EventList00Activity.this).updateDevicePassword(dev.pw, dev.id);
                        }
                        dev.online = 2;
                        // Capability flags: byte 11 equal to 1 sets the month-flag flag, and bits
                        // 0 to 3 of byte 8 set the plan, reset, ruler-view and cloud-record flags.
                        // The length checks skip any flag whose byte is absent. A successful login
                        // sets these flags but never clears one.
                        if(data.length > 11 && data[11] == 1) dev.issupportmonthflag = true;
                        if(data.length > 8) {
                            if((data[8] & 0x01) == 1) dev.issupportplanflag = true;
                            if((data[8] & 0x02) == 2) dev.isresetflag = true;
                            if((data[8] & 0x04) == 4) dev.isrulerviewflag = true;
                            if((data[8] & 0x08) == 8) dev.iscloudrecordflag = true;
                        }

                        if(did.equals(EventList00Activity.this.did)) {
                            IoCtrl.connect(EventList00Activity.this, getString(R.string.tips_device_online));
                        }
                    }
                    else{
                        // Result 3 gives online state 5, which isDeviceReady treats as not ready
                        // without showing a message. Any other non-zero result marks the password
                        // wrong and disconnects.
                        if(res == 3){
                            dev.online = 5;
                        }else {
                            dev.iswrongpwd = true;
                            dev.online = 3;
                            camManager.disConnect(dev.did);
                        }
                        if(did.equals(EventList00Activity.this.did)) {
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }
                            if(res == 3)
                                IoCtrl.connect(EventList00Activity.this, getString(R.string.tips_device_do_not_orbiting));
                            else
                                IoCtrl.connect(EventList00Activity.this, getString(R.string.tips_device_wrong_pwd));
                        }
                    }
                }break;

                // Month flags start at offset 4 of the reply. Only as many bytes as the selected
                // month has days are copied, so 30 bytes are copied for a 30-day month and the
                // rest of dayFlags keeps its old values.
                case 1288:    // month record flags
                {
                    try {
                        int count = DateUtils.getDaysInMonth(selectedDate);
                        // A null or short reply makes arraycopy throw, and the catch below then
                        // only closes the loading dialog.
                        System.arraycopy(data, 4, dayFlags, 0, count);
                        String s = BcdUtils.toBitString(dayFlags);
                        Log.i("aaaa","monthstr:"+s);
                        // The position of the last "1" in the bit string plus one is taken as the
                        // latest day with recordings. If that last "1" is at index 14, day 15 is
                        // queried. If there is no "1", day is 0 and the no-recording message is
                        // shown instead.
                        int day = s.lastIndexOf("1")+1;
                        if(day > 0){
                            // Old events are cleared and pushed to the adapter before the new day
                            // is queried, so the list never mixes two days.
                            if(records.size() > 0){
                                records.clear();
                                adapter.setEvents(records);
                            }
                            // The selected date is rewritten to the found day, keeping the year
                            // and month.
                            selectedDate = String.format("%s-%02d",selectedDate.substring(0,7),day);
                            dateView.setText(selectedDate);
                            queryDayRecords(day);
                        }else {
                            if ( (loadingDialog != null) && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }
                            IoCtrl.connect(EventList00Activity.this,getString(R.string.tips_no_recording));
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        if ( (loadingDialog != null) && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }

                    }

                }
                break;
                case 793:    // day record list
                {
                    // Reply layout: int index at 0, int total at 4, int entry count at 8, a
                    // sub-command byte at 12, an end flag at 13 and entries from offset 16. A
                    // reply shorter than 16 bytes only closes the dialog.
                    if(data.length >= 16) {
                        int index = ByteUtils.readInt(data, 0);
                        int total = ByteUtils.readInt(data, 4);
                        byte subCmd = data[12];
                        byte endFlag = data[13];
                        int count = ByteUtils.readInt(data, 8);
                        Log.i("aaaa", "total:" + total + "--count:" + count+"--endflg:"+endFlag);
                        int repeatcnt = 0;
                        if (count > 0) {
                            boolean isRepeat = false;
                            // One buffer is reused for every entry, and each CommandState is built
                            // from it in turn.
                            byte[] readenData = new byte[CommandState.getLength()];
                            for (int i = 0; i < count; i++) {
                                // Entry i is read from 16 + i * getLength() only if the whole
                                // entry fits. With count 3 and a reply that holds only two full
                                // entries, the third is skipped without an error.
                                if(16 + CommandState.getLength() * (i + 1) <= data.length) {
                                    isRepeat = false;
                                    System.arraycopy(data, 16 + CommandState.getLength() * i, readenData, 0, CommandState.getLength());
                                    CommandState cmd = new CommandState(readenData);

                                    DateTimeStruct time = new DateTimeStruct(cmd.head);

                                    // A non-empty stored path for this device and second marks the
                                    // entry as downloaded and restores its path. The empty string
                                    // written by onDetail counts as not downloaded.
                                    String devicePath = AppPrefs.getPref(EventList00Activity.this, EventList00Activity.this.did + "_" + time.toMillis() / 1000);
                                    if(devicePath != null && !"".equals(devicePath)) {
                                        cmd.count = 4;//file has been downloaded
                                        cmd.deviceId = devicePath;//save file path
                                    }else {
                                        cmd.count = 0;//file has not been downloaded
                                    }
                                    // Keeps entries whose hour is at least 24 - searchPage *
                                    // pageHours on the selected day. With searchPage 1 and
                                    // pageHours 24 the bound is hour >= 0, so the whole day is
                                    // kept. Entries whose year is 1970 are kept whatever their
                                    // day.
                                    if ((time.hour >= 24-searchPage*pageHours && time.day == DateUtils.getDayOfMonth(selectedDate)) || time.year == 1970) {
                                        // Duplicates are found by comparing head bytes, so a page
                                        // that overlaps one already received adds nothing twice.
                                        // Each match is counted in repeatcnt.
                                        for (CommandState compareitem : (ArrayList<CommandState>) records) {
                                            if (Arrays.equals(compareitem.head, cmd.head)) {
                                                isRepeat = true;
                                                repeatcnt++;
                                                break;
                                            }
                                        }
                                        if (!isRepeat) {
                                            records.add(cmd);
                                        }
                                    }
                                }
                            }
                        }
                        Log.i("aaaa","repeatcnt:"+repeatcnt);
                        // Entries counted by the device minus those found to be duplicates.
                        int singlesize = (count - repeatcnt);
                        // With fewer than 8 records the next window is requested while pages
                        // remain. Once none remain, the list is published on the end flag, and an
                        // empty result shows the no-file message.
                        if (records.size() < 8) {
                            if (searchPage < 24 / pageHours) {
                                searchPage++;
                                queryDayPage(DateUtils.getDayOfMonth(selectedDate));
                            } else {
                                if (records.isEmpty()){
                                    IoCtrl.connect(EventList00Activity.this,getString(R.string.tips_no_video_recording_file));
                                }
                                if (endFlag == 1) {
                                    if ((loadingDialog != null) &&
                                            loadingDialog.isShowing()) {
                                        loadingDialog.dismiss();
                                        loadingDialog = null;
                                    }
                                    Collections.sort(records, new EventTimeComparator());
                                    // Sorting happens before filtering, so the filtered list is
                                    // also newest first.
                                    if(filterType == 0){
                                        if (records != null &&
                                                records.size() > 0) {
                                            adapter.setEvents(records);
                                        }
                                    }else {
                                        if (records != null &&
                                                records.size() > 0) {
                                            ArrayList alarm_records = new ArrayList();
                                            for (CommandState commandState : (ArrayList<CommandState>) records) {
                                                if(filterType == 1){
                                                    if (commandState.type == 1)
                                                        alarm_records.add(commandState);
                                                }else {
                                                    if (commandState.type == 0)
                                                        alarm_records.add(commandState);
                                                }
                                            }
                                            adapter.setEvents(alarm_records);
                                        }
                                    }
                                }
                            }
                        } else if (singlesize > 0) {
                            // At least 8 records and something new in this reply. Results are
                            // published only on a reply with end flag 1.
                            if (endFlag == 1) {
                                Collections.sort(records, new EventTimeComparator());
                                if(filterType == 0) {
                                    if ((loadingDialog != null) &&
                                            loadingDialog.isShowing()) {
                                        loadingDialog.dismiss();
                                        loadingDialog = null;
                                    }
                                    if (records != null &&
                                            records.size() > 0) {
                                        adapter.setEvents(records);
                                    }
                                }else {
                                    if (records != null &&
                                            records.size() > 0) {
                                        ArrayList alarm_records = new ArrayList();
                                        for (CommandState commandState : (ArrayList<CommandState>) records) {
                                            if(filterType == 1){
                                                if (commandState.type == 1)
                                                    alarm_records.add(commandState);
                                            }else {
                                                if (commandState.type == 0)
                                                    alarm_records.add(commandState);
                                            }
                                        }
                                        // For a filtered view, fewer than 8 matching records
                                        // triggers another page while pages remain, even though
                                        // the full list already has 8 or more.
                                        if (alarm_records.size() < 8) {
                                            if (searchPage < 24 / pageHours) {
                                                searchPage++;
                                                queryDayPage(DateUtils.getDayOfMonth(selectedDate));
                                            } else {
                                                if ((loadingDialog != null) &&
                                                        loadingDialog.isShowing()) {
                                                    loadingDialog.dismiss();
                                                    loadingDialog = null;
                                                }
                                                adapter.setEvents(alarm_records);
                                            }
                                        } else {
                                            if ((loadingDialog != null) &&
                                                    loadingDialog.isShowing()) {
                                                loadingDialog.dismiss();
                                                loadingDialog = null;
                                            }
                                            adapter.setEvents(alarm_records);
                                        }


                                    }
                                }

                            }
                            Log.i("aaaa", "单次有数据停止刷新");
                        } else {
                            // Nothing new arrived and fewer than 8 records is not the case, so the
                            // code pages back again or, with no pages left, publishes on the end
                            // flag.
                            if (searchPage < 24 / pageHours) {
                                searchPage++;
                                queryDayPage(DateUtils.getDayOfMonth(selectedDate));
                            } else {
                                if (endFlag == 1) {
                                    if ((loadingDialog != null) &&
                                            loadingDialog.isShowing()) {
                                        loadingDialog.dismiss();
                                        loadingDialog = null;
                                    }
                                    Collections.sort(records, new EventTimeComparator());
                                    if(filterType == 0) {
                                        if (records != null &&
                                                records.size() > 0) {
                                            adapter.setEvents(records);
                                        }
                                    }else{
                                        if (records != null &&
                                                records.size() > 0) {
                                            ArrayList alarm_records = new ArrayList();
                                            for (CommandState commandState : (ArrayList<CommandState>) records) {
                                                if(filterType == 1){
                                                    if (commandState.type == 1)
                                                        alarm_records.add(commandState);
                                                }else {
                                                    if (commandState.type == 0)
                                                        alarm_records.add(commandState);
                                                }
                                            }
                                            adapter.setEvents(alarm_records);
                                        }
                                    }
                                }
                            }

                        }
                    }else {
                        Log.i("aaaa", "dev resp data error size:"+data.length);
                        if ((loadingDialog != null) &&
                                loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                    }
                }
                break;
                case 33069:    // remote file size
                {
                    // The first int is the remote file size, and a non-positive value is treated
                    // as a failed download.
                    int fileCounts = ByteUtils.readInt(data, 0);
                    // A size reply that arrives after the download was cancelled or reset is
                    // ignored.
                    if (selectedPosition == -1) break;
                    if (fileCounts > 0) {
                        ((CommandState) records.get(selectedPosition)).frameRate = fileCounts;
                        Log.i("aaaa", "list.get(temp_postion).event_file_all_size = " + ((CommandState) records.get(selectedPosition)).frameRate);

                        // frameRate becomes the total used for the progress bar, and fileSize
                        // keeps the same number.
                        fileSize = fileCounts;
                        // The local file is the record directory + the device's did + "_" + event
                        // seconds + ".mp4". This is the same seconds value used in the
                        // downloaded-path preference key.
                        DateTimeStruct time = new DateTimeStruct(((CommandState) records.get(selectedPosition)).head);
                        ((CommandState) records.get(selectedPosition)).deviceId = AppPrefs.getRecordDir(EventList00Activity.this, did) + hostDev.did + "_" + time.toMillis() / 1000 + ".mp4";
                        // startDownLoad is given the path stored in deviceId. Progress then
                        // arrives through onDownloading and completion through onCmdResult.
                        camManager.startDownLoad(did, true, ((CommandState) records.get(selectedPosition)).deviceId);
                        adapter.notifyItemChanged(selectedPosition);
                    } else {
                        // A zero or negative size ends the attempt. The row goes back to count 0
                        // and selectedPosition is freed so another download can start.
                        isDownloading = Boolean.FALSE;
                        ((CommandState) records.get(selectedPosition)).count = 0;
                        adapter.notifyItemChanged(selectedPosition);
                        selectedPosition = -1;
                        IoCtrl.connect(EventList00Activity.this, getString(R.string.download_fail));
                    }
                }
                break;
                case 33071:
                {
                    ByteUtils.readInt(data, 0);
                }
                break;
            }
		}
	};

    /**
     * Leaving is refused while a download runs. stopScroll is called on sensorList before the
     * activity finishes.
     */
    private void handleExit(){
        if(isDownloading){
            IoCtrl.connect(EventList00Activity.this, getString(R.string.tips_exit_while_download));
        }else {
            sensorList.stopScroll();
            EventList00Activity.this.finish();
        }
    }

	/**
	 * hostDev must be resolved from the intent before the ready check, and selectedDate must be
	 * set before requestMonthEvents, which reads both.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scheme);

        // Keeps the display on while this screen is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        searchPage = 0;

		Intent intent = getIntent();
        if(intent != null) {
            did = intent.getStringExtra("_did");
            hostDev = HostFragment.findDevice(did);
        }

        AppPrefs.resumeEnabled = true;

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("");
		setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.back_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleExit();
            }
        });

        camManager = IpCamManager.getInstance();
        // Without the manager or a known device nothing can be queried, so the activity finishes
        // before any view that later code uses is set up.
        if(camManager == null || hostDev == null){
            IoCtrl.connect(EventList00Activity.this, getString(R.string.request_data_fail));
            this.finish();
            return;
        }

		contentView = View.inflate(this, R.layout.month_popup_main, null);
		sensorList = (RecyclerView) contentView.findViewById(R.id.ld_type_list);

        initSensorPopup();

		titleView = (TextView) findViewById(R.id.cameraTitle);
		titleView.setText(R.string.btnReplay);

		RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);

        dateView = (TextView) findViewById(R.id.tv_select_date);

        LinearLayoutManager linearimgLayout = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(linearimgLayout);
        linearimgLayout.setOrientation(LinearLayoutManager.VERTICAL);

        adapter = new EventList00Adapter(this, records);//records will not be null
        adapter.setListener(this);

		mRecyclerView.setAdapter(adapter);
		// Today is the starting day. The month reply may then move the selection to the latest day
		// that has recordings.
		selectedDate = DateUtils.today();
		dateView.setText(selectedDate);

        requestMonthEvents();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_scheme, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending progress, completion and response messages are removed so that none runs after
		// the screen is gone.
		downloadHandler.removeCallbacksAndMessages(null);
		responseHandler.removeCallbacksAndMessages(null);
		// The static adapter holds this screen; a newer screen's adapter is left alone.
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
		if (recyclerView != null && recyclerView.getAdapter() == adapter) {
			adapter = null;
		}

        // records is static and would otherwise carry this device's events into the next instance
        // of the screen.
        if (records != null && !records.isEmpty()) {
            records.clear();
            Log.i("aaaa", "file list onDestroy list clear");
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The date picker is blocked during a download and needs a ready device.
		if (id == R.id.select_date) {
            if(isDownloading){
                IoCtrl.connect(EventList00Activity.this, getString(R.string.tips_downloading_not_exit));
            }else {
                if (isDeviceReady(this, hostDev)) {
                    openDayPicker();
                }
            }
			return true;
		}

		// Every item, not only select_date, is reported as handled.
		return true;
	}

    /**
     * online values: 2 returns true, 1 reports connecting, 3 opens a password prompt, and 0
     * reports offline. Any other value, such as 5 set by login result 3, returns false without a
     * message. Callers go ahead only on true.
     */
    public boolean isDeviceReady(Context context, HostDevBean dev){
        if(dev == null){
            return false;
        }
        if(dev.online == 2){
            return true;
        }
        else if(dev.online == 1){
            IoCtrl.connect(context, context.getString(R.string.tips_device_connecting));
            return false;
        }
        else if(dev.online == 3){
            final InputDialog dialog = new InputDialog();
            dialog.showConfirm(context, context.getString(R.string.tips_input_password), context.getString(R.string.button_cancel), context.getString(R.string.accept), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    String pwd = dialog.getInputText();

                    // The typed password is stored on the device bean and used to reconnect at
                    // once. It is saved to the database only after a later successful login while
                    // iswrongpwd is set.
                    dev.pw = pwd;
                    camManager.connect(dev.did, dev.pw);
                }
            });
            return false;
        }
        else if(dev.online == 0){
            IoCtrl.connect(context, context.getString(R.string.tips_device_offline));
            return false;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
	protected void onResume() {
		super.onResume();

        // Registration is repeated on every resume, so this screen becomes the listener again
        // after another screen has taken over the manager.
        camManager.setIpCamInterFace(this);
        camManager.setDownloadRecodeInterface(did, this);
	}

    @Override
    protected void onStop() {
        super.onStop();
        // A download in progress is stopped when the screen is no longer visible, and its row is
        // reset to the not-downloaded state.
        if(isDownloading){
            stopDownload();
            if (selectedPosition != -1) {
                ((CommandState) records.get(selectedPosition)).count = 0;
                ((CommandState) records.get(selectedPosition)).bitrate = 0;
                ((CommandState) records.get(selectedPosition)).frameRate = 0;
                ((CommandState) records.get(selectedPosition)).deviceId = null;
                adapter.notifyItemChanged(selectedPosition);

                selectedPosition = -1;
            }
        }
    }

    @Override
	public void onCancel(int position) {

        // The adapter's position is ignored. The confirmation acts on selectedPosition once the
        // handler runs.
        Message msg = downloadHandler.obtainMessage();
        msg.what = 1;
        downloadHandler.sendMessage(msg);

	}

	@Override
	public void onSave(byte[] time, int index) {
        // Playback is refused during a download and needs a ready device.
        if(isDownloading){
            IoCtrl.connect(EventList00Activity.this, getString(R.string.tips_downloading_not_exit));
            return;
        }
        if(isDeviceReady(this, hostDev)) {
            if (records.size() > 0) {
                CommandState talkedRecord = (CommandState) records.get(index);
                // A record without a local path opens PlayRecordActivity with the time header,
                // index and event type. A downloaded one opens VideoPalyActivity with way "recode"
                // and the event's epoch milliseconds.
                if(talkedRecord.deviceId == null) {
                    Intent intent = new Intent(this, PlayRecordActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("did", did);
                    bundle.putByteArray("time", time);
                    bundle.putInt("index", index);
                    bundle.putInt("eventtype", talkedRecord.type);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }else {
                    Intent intent = new Intent(this, VideoPalyActivity.class);
                    intent.putExtra("_did", did);
                    intent.putExtra("postion", index);
                    intent.putExtra("way", "recode");
                    DateTimeStruct timeStruct = new DateTimeStruct(((CommandState) records.get(index)).head);
                    intent.putExtra("stimeday", timeStruct.toMillis());
                    startActivity(intent);
                }
            }
        }
	}

    /**
     * Opens VideoPalyActivity with the way passed in by the adapter and the event's epoch
     * milliseconds.
     */
    @Override
    public void onShare(int index, String way) {
        if(isDownloading){
            IoCtrl.connect(EventList00Activity.this, getString(R.string.tips_downloading_not_exit));
        }else {
            Intent intent = new Intent(this, VideoPalyActivity.class);
            intent.putExtra("_did", did);
            intent.putExtra("postion", index);
            intent.putExtra("way", way);
            DateTimeStruct timeStruct = new DateTimeStruct(((CommandState) records.get(index)).head);
            intent.putExtra("stimeday", timeStruct.toMillis());
            startActivity(intent);
        }
    }

	@Override
	public void onPlay(long timestamp, int index) {
	}

	@Override
	public void onLoadMore() {
        // Only another window is fetched. With pageHours 24 this happens only while searchPage is
        // still 0.
        if(searchPage < 24/pageHours) {
            searchPage++;
            queryDayPage(DateUtils.getDayOfMonth(selectedDate));
        }else{
            Log.i("aaaa","nodata searchpageindex:"+searchPage);
        }
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {


			default:
				break;

		}
	}

	/**
	 * Fills the sensor type list.
	 */
	public void initSensorPopup() {

		// Each entry is a label joined to its index by a comma, giving indexes 0, 1 and 2.
		sensorItems.add(getString(R.string.tab1) + ",0");
		sensorItems.add(getString(R.string.msg_title_alarm) + ",1");
		sensorItems.add(getString(R.string.file_manage) + ",2");

		sensorAdapter = new SensorPopWinAdapter(this, sensorItems, 1);

		sensorList.setAdapter(sensorAdapter);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles only the day picker launched by openDayPicker with request code 200, and only
		// when it returns OK.
		if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				// Extract the date data from the extras
				String timeStr = data.getExtras().getString("date");

				if (!timeStr.equals("")) {

                    // Updated flags from the picker are copied over all 32 bytes of dayFlags, even
                    // when the same day is chosen again.
                    byte[] temp = data.getByteArrayExtra("flag");
                    if(temp != null){
                        System.arraycopy(temp, 0, dayFlags, 0, 32);
                    }

                    Log.i("aaaa","curtime:"+selectedDate+"--seltime:"+timeStr+"--");
					// Choosing the current day again keeps the list and sends nothing.
					if (selectedDate.equals(timeStr)) {
                        return;
                    }
                    if (isDeviceReady(this, hostDev)) {
                        selectedDate = timeStr;
						dateView.setText(timeStr);

                        // Initialize and display the loading dialog
                        loadingDialog = new CountdownProgressDialog(this, getString(R.string.tips_loading), false, 30);
						loadingDialog.show();

							// Empty the records of the previously selected day
							if (records.size() > 0) {
								// The old day's events are cleared and pushed to the adapter
								// before the new query, so stale rows disappear while loading.
								records.clear();
								adapter.setEvents(records);
							}

							queryDayRecords(DateUtils.getDayOfMonth(selectedDate));
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * size is the day of the month. The window is built the same way whether or not it is the
     * selected day, and the reply is handled in the 793 branch.
     */
    public void queryDayPage(int size) {
		// check device status
		if(isDeviceReady(this, hostDev)){
			// The local hour is read but not used in the request.
			if(DateUtils.getDayOfMonth(selectedDate) == size) {
                int hour = DateUtils.currentHour();
                calendar = Calendar.getInstance();
                // Calendar.set takes a zero-based month, hence the minus 1. The time is set to the
                // last second of the day, which all window arithmetic counts back from.
                calendar.set(DateUtils.getYear(selectedDate), DateUtils.getMonth(selectedDate)-1, size, 23, 59, 59);
                Log.i("aaaa","searchpageindex:"+searchPage+"startTime:"+calendar.getTime()+"="+(calendar.getTimeInMillis()-searchPage*pageHours*3600000)+"-->"+(calendar.getTimeInMillis()-(searchPage*pageHours-3)*3600000));
                // Window for a page, counted back from 23:59:59 of the day. The start is that
                // minus searchPage * pageHours hours plus 1 s, and the end is that minus
                // (searchPage - 1) * pageHours hours. With searchPage 1 and pageHours 24 this
                // gives 00:00:00 to 23:59:59 of the same day. The int product fits for searchPage
                // up to 24.
                byte[] dateTime = 	IoCtrl.TimeBytes24.encode(hostDev.ch, (calendar.getTimeInMillis() - searchPage*pageHours*3600000 +1000L)  , (calendar.getTimeInMillis()-(searchPage*pageHours-pageHours)*3600000), (byte)0,
                        (byte)0);
                // hostDev.ch selects the channel. The two trailing zero bytes are passed
                // unchanged.
                CMD_Head head = new CMD_Head(did, 0, 792, dateTime);
                camManager.sendCmd(head);
            }else{
                calendar = Calendar.getInstance();
                calendar.set(DateUtils.getYear(selectedDate), DateUtils.getMonth(selectedDate)-1, size, 23, 59, 59);
                Log.i("aaaa","searchpageindex:"+searchPage+"startTime:"+calendar.getTime()+"="+(calendar.getTimeInMillis()-searchPage*pageHours*3600000)+"-->"+(calendar.getTimeInMillis()-(searchPage*pageHours-3)*3600000));
                byte[] dateTime = 	IoCtrl.TimeBytes24.encode(hostDev.ch, (calendar.getTimeInMillis() - searchPage*pageHours*3600000 +1000L)  , (calendar.getTimeInMillis()-(searchPage*pageHours-pageHours)*3600000), (byte)0,
                        (byte)0);
                CMD_Head head = new CMD_Head(did, 0, 792, dateTime);
                camManager.sendCmd(head);

            }
        }
    }

    /**
     * Sets searchPage for the first window of a newly selected day and sends it. Replies are
     * merged in the 793 branch, which may then call queryDayPage for further windows.
     */
    public void queryDayRecords(int size) {
		// check device status
		if(isDeviceReady(this, hostDev)) {
			if(selectedDate.equals(DateUtils.today())){
				int hour = DateUtils.currentHour();
				// For today, 24 / pageHours - hour / pageHours. With pageHours 24 and the hour
				// anywhere from 0 to 23, this is 1 - 0 = 1, so the whole of today is one page.
				searchPage = 24/pageHours - hour/pageHours;// search current page index
				calendar = Calendar.getInstance();
				calendar.set(DateUtils.getYear(selectedDate), DateUtils.getMonth(selectedDate)-1, size, 23, 59, 59);

				Log.i("aaaa","searchpageindex:"+searchPage+"startTime:"+calendar.getTime()+"="+(calendar.getTimeInMillis()-(long)searchPage*pageHours*3600000L)+"-->"+(calendar.getTimeInMillis()-(searchPage*pageHours-3)*3600000));

				byte[] dateTime = 	IoCtrl.TimeBytes24.encode(hostDev.ch, (calendar.getTimeInMillis() - (long)searchPage*pageHours*3600000L +1000L)  , (calendar.getTimeInMillis()-(searchPage*pageHours-pageHours)*3600000), (byte)0,
				        (byte)0);
                CMD_Head head = new CMD_Head(did, 0, 792, dateTime);
				camManager.sendCmd(head);
			}else{
				// Other days also start at page 1, which with pageHours 24 covers 00:00:00 to
				// 23:59:59 of that day.
				searchPage = 1;// search the last page when request other days
				calendar = Calendar.getInstance();
				calendar.set(DateUtils.getYear(selectedDate), DateUtils.getMonth(selectedDate)-1, size, 23, 59, 59);
				Log.i("aaaa","searchpageindex:"+searchPage+"startTime:"+calendar.getTime()+"="+(calendar.getTimeInMillis()-searchPage*pageHours*3600000)+"-->"+(calendar.getTimeInMillis()-(searchPage*pageHours-3)*3600000));
                byte[] dateTime = 	IoCtrl.TimeBytes24.encode(hostDev.ch, (calendar.getTimeInMillis() - searchPage*pageHours*3600000 +1000L), (calendar.getTimeInMillis()-(searchPage*pageHours-pageHours)*3600000), (byte) 0,
                        (byte) 0);
                CMD_Head head = new CMD_Head(did, 0, 792, dateTime);
                camManager.sendCmd(head);
            }
        }
    }

	public void stopDownload() {
		if (isDeviceReady(this, hostDev)) {
            // The stop request is sent only if the device is ready. The local flag and the
            // manager's download are cleared either way, so the screen is never left blocked.
            byte[] data = IoCtrl.IntBuffer4.encode(0);
            CMD_Head rebootHead = new CMD_Head(did, 0, 33070, data);
            camManager.sendCmd(rebootHead);

		}
        isDownloading = Boolean.FALSE;
        camManager.startDownLoad(did, false, null);
	}

    @Override
    public void onDownload(int postion) {
        // Only one download at a time: a set selectedPosition refuses new requests.
        if(this.selectedPosition != -1){
            IoCtrl.connect(EventList00Activity.this, getString(R.string.tips_downloading_not_exit));
            return;
        }

        if (isDeviceReady(this, hostDev)) {

            // Without storage permission the user is offered the settings screen, and no row or
            // flag changes.
            if(!PermissionUtils.hasStoragePermission(this)){

                final TipDialog dialog = new TipDialog();
                dialog.showMessage(EventList00Activity.this,getText(R.string.msg_title_information).toString(), getString(R.string.tips_download_storage_permission_refused), getText(R.string.button_cancel).toString(),
                        getText(R.string.setting).toString(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onDialogCloseClick(dialog, v);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onDialogSettingsClick(dialog, v);
                    }
                });

                return;
            }
            // The flag and the selected row are set before the size request, so replies and
            // progress messages find them.
            isDownloading = Boolean.TRUE;

            selectedPosition = postion;
            CommandState recvrec = (CommandState) records.get(postion);
            // count 1 marks the row as starting a download. The size reply or its failure moves it
            // on.
            recvrec.count = 1;

            adapter.notifyItemChanged(selectedPosition);

            // The request carries the record's time header after an int 0, and the size comes back
            // in the 33069 branch.
            byte[] head = IoCtrl.IntBytesBuffer16.encode(0,recvrec.head);
            CMD_Head cmd = new CMD_Head(did, 0, 33068, head);
            camManager.sendCmd(cmd);

        }
    }

    @Override
	public void onDetail(final int index) {
		final TipDialog dialog = new TipDialog();
		dialog.showMessage(EventList00Activity.this,getText(R.string.msg_title_information).toString(), getString(R.string.tips_delete_downloaded_prompt), getText(R.string.button_cancel).toString(),
		        getText(R.string.accept).toString(), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// Deletes the local copy if it exists, writes "" under the preference key
						// so a reload treats the clip as not downloaded, and resets the row's
						// state, progress, size and path.
						CommandState command = (CommandState) records.get(index);
                        File file = new File(command.deviceId);
                        if(file.exists()) {
                            file.delete();
                        }
                        DateTimeStruct time = new DateTimeStruct(command.head);
                        AppPrefs.putString(EventList00Activity.this, did + "_" + time.toMillis() / 1000, "");
                        command.count = 0;
                        command.deviceId = null;
                        command.frameRate = 0;
                        command.bitrate = 0;
                        adapter.notifyDataSetChanged();
                    }
                });
    }


    @Override
    public void onLanSearch(ArrayList devices) {

    }

    @Override
    public void onCmdOut(P2p_Action_Response response) {

    }

    @Override
    public void onCmdIn(P2p_Action_Response response) {
        if(response != null){
            Ret_Cmd cmdin = response.ret_CmdIn;
            byte[] data = cmdin.data;
            int[] types = cmdin.ioCtrlType;
            String did = response.did;

            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", data);
            Message msg = responseHandler.obtainMessage();
            // Only the first I/O control type becomes msg.what. The reply bytes and the sender
            // travel in the bundle.
            msg.what = types[0];
            msg.setData(bundle);
            responseHandler.sendMessage(msg);
        }
    }

    @Override
    public void onVideo(P2p_Action_Response response) {

    }

    @Override
    public void onConnect(P2p_Action_Response response) {
        if(response != null){
            String did = response.did;

            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", null);
            Message msg = responseHandler.obtainMessage();
            // The connect status (0 offline, 1 connecting, 2 connected, 3 wrong password) becomes
            // msg.what. resp is null, and the status branches do not read it.
            msg.what = response.ret_Connect;
            msg.setData(bundle);
            responseHandler.sendMessage(msg);
        }
    }

    @Override
    public void onDownloading(int process) {
         Message msg = downloadHandler.obtainMessage();
         msg.what = 2;
         // arg1 carries the increment since the last call, not a percentage. The handler adds it
         // to the row's running total.
         msg.arg1 = process;
         downloadHandler.sendMessage(msg);
    }

    @Override
    public void onCmdResult(int cmd, String result) {

        // Every result, whatever cmd is, is posted as what 0, which the download handler treats as
        // a finished download.
        String[] cmdResults = new String[]{String.valueOf(cmd), result};
        Message msg = Message.obtain();
        msg.what = 0;
        msg.obj = cmdResults;
        downloadHandler.sendMessage(msg);
    }
}
