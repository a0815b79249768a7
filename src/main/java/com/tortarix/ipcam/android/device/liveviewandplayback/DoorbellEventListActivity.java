/*
 * Shows a doorbell camera's recorded events for one day and lets the user filter them by type,
 * play, download, share or delete them, while tracking the camera's connection state. Device
 * callbacks (onConnect, onCmdIn, onDownloading, onDownloadComplete) only pack their data into
 * Messages. Two main-looper handlers then do the work: handler takes connection results and
 * command replies, and dh takes download progress. The event list is static, and the static
 * getters near the end read the adapter's current list, which may be filtered. selectedIndex marks
 * the one event being downloaded and is -1 when none is. Every request goes out as a CMD_Head
 * through the IpCamManager singleton, and checkDeviceOnline must first find the device in state 2.
 */
package com.tortarix.ipcam.android.device.liveviewandplayback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.adapter.DoorbellEventListAdapter;
import com.tortarix.ipcam.android.adapter.SensorPopWinAdapter;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.device.album.VideoPalyActivity;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;

import app.db.DatabaseHelper;
import download.DownloadListener;
import app.ui.CountdownProgressDialog;
import app.ui.InputDialog;
import app.ui.TipDialog;
import app.util.AppPrefs;
import app.util.CommUtils;
import app.util.DateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Serves as the camera library's callback, the click handler for the filter text, the adapter's
 * per-row action listener and the download listener, so every device and row event ends up in this
 * activity.
 */
public class DoorbellEventListActivity extends AppCompatActivity implements
        IpCamInterFace,
        View.OnClickListener,
        DoorbellEventListAdapter.DoorbellEventListener,
        DownloadListener {

    private String deviceId;
    /**
     * Looked up once in onCreate from the "_did" extra; handler updates its online field and
     * checkDeviceOnline reads it before each request.
     */
    private HostDevBean device;
    private IpCamManager camManager;
    /**
     * Rebuilt on every search and set to 23:59:59 of the searched day; the search window ends at
     * this instant.
     */
    private Calendar c;
    private TextView dateText;
    /**
     * Passed to SelectDayActivity as the "flag" extra, then overwritten with the first 32 bytes
     * the picker returns in onActivityResult.
     */
    private byte[] dayFlags = new byte[32];
    /**
     * Width in hours of one search window; at 24 a whole day is one page.
     */
    private int pageHours = 24;
    private int pageindex = 0;
    /**
     * Starts as DateUtils.today() and is later set from the picker; onActivityResult compares it
     * with the returned date to avoid searching the same day again.
     */
    public String selectedDate ;
    /**
     * Takes the value 0, 1 or 2 from the number after the comma in the chosen popup entry. 0 shows
     * every event, 1 keeps type-1 events, and any other value keeps type-2 events.
     */
    private int filterType = 0;
    private RecyclerView recyclerView;
    /**
     * Static so the static getters can reach the displayed list from outside an instance;
     * onDestroy nulls it only while it is still the adapter this instance showed.
     */
    private static DoorbellEventListAdapter adapter;

    /**
     * Set true when onDownload starts a transfer, and set false when the download completes or
     * startDownload runs. While it is true, leaving, sharing and saving are refused with a
     * message.
     */
    private Boolean busy = Boolean.FALSE;

    /**
     * The one progress dialog at a time; every path that dismisses it also nulls it, so the null
     * checks elsewhere tell whether one is open.
     */
    private CountdownProgressDialog dialog;

    private TextView filterText;
    private View popView;
    private PopupWindow pop;
    private SensorPopWinAdapter cpop;
    private RecyclerView pop_list;
    /**
     * Entries have the form "label,code", and the popup listener parses the code after the comma
     * into filterType.
     */
    private List pops = new ArrayList();

    /**
     * Index into eventList (not the filtered adapter list) of the event being downloaded; -1 means
     * no download, and onDownload refuses to start another while it is set.
     */
    public static int selectedIndex = -1;

    /**
     * Static, so events survive from one instance of the activity to the next until clearAndExit
     * empties it; replies to 33311 merge into it by timestamp.
     */
    private static ArrayList eventList = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doorbell_event_list);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        pageindex = 0;
        Intent intent = getIntent();
        if (intent != null) {
            deviceId = intent.getStringExtra("_did");
            // device is null if the extra is missing or the lookup fails; the check below then
            // ends the activity.
            device = HostFragment.findDevice(deviceId);
        }

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.nav_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAndExit();
            }
        });

        camManager = IpCamManager.getInstance();
        // Without a manager or a device no command can be sent, so the failure is shown and the
        // activity finishes before any list view or adapter is set up.
        if (camManager == null || device == null) {
            IoCtrl.connect(this, this.getString(R.string.string_connect_failed));
            this.finish();
            return;
        }

        filterText = (TextView)findViewById(R.id.select_filter);

        popView = View.inflate(this,R.layout.sensor_pop_list, null);
        pop_list = (RecyclerView)popView.findViewById(R.id.list);
        setupPopList();
        filterText.setText(R.string.filter_all_events);

        recyclerView = (RecyclerView)findViewById(R.id.event_list);
        dateText = (TextView)findViewById(R.id.date);

        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLinearLayoutManager);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        // The adapter wraps the shared static eventList itself, so entries added in the 33311
        // reply appear after notifyDataSetChanged without any setEvents call.
        adapter = new DoorbellEventListAdapter(this, eventList);
        adapter.setListener(this);
        adapter.editMode = true;
        recyclerView.setAdapter(adapter);

        selectedDate = DateUtils.today();
        dateText.setText(selectedDate);

        // Asks for the event list at once; this does nothing unless checkDeviceOnline finds state
        // 2.
        requestFileList();
    }

    /**
     * Each label carries its filter code after a comma. The listener splits on ',' and parses
     * element 1, so a label that contains a comma would break the parse.
     */
    private void setupPopList() {
        pops.add(this.getString(R.string.app_all_events)+",0");
        pops.add(this.getString(R.string.string_event_ir)+",1");
        pops.add(this.getString(R.string.string_event_fd)+",2");

        cpop = new SensorPopWinAdapter(this, pops, 1);
        pop_list.setAdapter(cpop);
    }

    /**
     * Refused while a download is in progress, so the transfer state is kept. Otherwise the static
     * list is emptied, so the next opening of this screen starts without old events.
     */
    private void clearAndExit() {
        if (this.busy) {
            IoCtrl.connect(this, this.getString(R.string.string_app_is_busy1));
            return;
        }

        if (eventList != null && !eventList.isEmpty()) {
            eventList.clear();
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        if (!this.busy) {
            super.onBackPressed();
        }
        clearAndExit();
    }

    /**
     * Runs on the main looper, so eventList, the adapter and the dialogs are touched only on the
     * UI thread. msg.what is either a connection result from onConnect or the first command type
     * from onCmdIn. A message whose device HostFragment cannot find is dropped. Other known
     * devices still have their online state updated here, but only the current device gets dialogs
     * and messages.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            Bundle b = message.getData();
            byte[] resp = b.getByteArray("resp");
            String did = b.getString("did");
            HostDevBean dev = HostFragment.findDevice(did);
            if (dev == null || did == null) {
                return;
            }
            switch (message.what) {
                // The connection failed: the device is marked 0, and for the current device the
                // wait dialog is closed and an error is shown.
                case 0:
                    if (did.equals(deviceId)) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                            dialog = null;
                        }
                        IoCtrl.connect(DoorbellEventListActivity.this, getString(R.string.connect_error));
                    }
                    dev.online = 0;
                    return;
                case 1:
                    dev.online = 1;
                    return;
                // For P2P type 1 the device stays at state 1 and a login command 16 is sent; a
                // type-16 reply then moves it on. Any other P2P type counts as ready (2) at once.
                case 2:
                    if (camManager.getP2PTypeByID(did) == 1) {
                        dev.online = 1;
                        // The "isOversea" preference is sent as one byte inside the login buffer,
                        // together with the password and authid.
                        int langID = CommUtils.getPrefInt(DoorbellEventListActivity.this, "isOversea");
                        // device login request
                        CMD_Head pwh = new CMD_Head(did, 0, 16, IoCtrl.Buffer72.encodeAt65(dev.pw.getBytes(), (byte) langID, dev.authid));
                        camManager.sendCmd(pwh);
                        Log.i("aaaa", "IOCTRL_DEV_LOGIN sent");
                        return;
                    } else {
                        if (did.equals(deviceId)) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                                dialog = null;
                            }
                            IoCtrl.connect(DoorbellEventListActivity.this, getString(R.string.string_connect_successed));
                        }
                        dev.online = 2;
                        return;
                    }
                case 3:
                    dev.online = 3;
                    if (did.equals(deviceId)) {
                        IoCtrl.connect(DoorbellEventListActivity.this, getString(R.string.string_incorrect_password));
                    }
                    return;
                // A connection-type message carries a null resp, so this case and 33311 are the
                // only ones that read the byte array.
                case 16:
                    if (resp == null) {
                        return;
                    }
                    if (resp[0] == 0) {
                        // iswrongpwd is set by an earlier rejected login. The first successful
                        // login afterwards writes the current password to the database once and
                        // then clears the flag.
                        if (dev.iswrongpwd) {
                            dev.iswrongpwd = false;
                            DatabaseHelper.getInstance(DoorbellEventListActivity.this).updateDevicePassword(dev.pw, dev.id);
                        }
                        dev.online = 2;
                        // Capability flags are only ever set here and never cleared. For example,
                        // resp[8] = 5 (binary 101) sets issupportplanflag and isrulerviewflag, and
                        // leaves the reset and cloud flags as they were.
                        if (resp[11] == 1) {
                            dev.issupportmonthflag = true;
                        }
                        if ((resp[8] & 1) == 1) {
                            dev.issupportplanflag = true;
                        }
                        if ((resp[8] & 2) == 2) {
                            dev.isresetflag = true;
                        }
                        if ((resp[8] & 4) == 4) {
                            dev.isrulerviewflag = true;
                        }
                        if ((resp[8] & 8) == 8) {
                            dev.iscloudrecordflag = true;
                        }
                        if (did.equals(deviceId)) {
                            IoCtrl.connect(DoorbellEventListActivity.this, getString(R.string.string_connect_successed));
                            return;
                        }
                        return;
                    }
                    // Status 3 sets state 5. Any other non-zero status is treated as a wrong
                    // password: state 3, iswrongpwd set for the next successful login, and the
                    // connection dropped.
                    if (resp[0] == 3) {
                        dev.online = 5;
                    } else {
                        dev.iswrongpwd = true;
                        dev.online = 3;
                        camManager.disConnect(dev.did);
                    }
                    if (did.equals(deviceId)) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                            dialog = null;
                        }
                        if (resp[0] == 3) {
                            IoCtrl.connect(DoorbellEventListActivity.this, getString(R.string.string_out_of_max_account));
                            return;
                        } else {
                            IoCtrl.connect(DoorbellEventListActivity.this, getString(R.string.string_incorrect_password));
                            return;
                        }
                    } else {
                        return;
                    }
                // Closes the wait dialog that requestFileList opened. On status 0 it decodes the
                // bytes from index 4 onward as newline-separated file names.
                case 33311:
                    byte data = resp[0];
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                        dialog = null;
                    }

                    if (data == 0) {
                        String fileListString = IoCtrl.decodeUtf8Trimmed(Arrays.copyOfRange(resp, 4, resp.length));
                        Log.i("aaaa","fileliststring:"+fileListString);
                        String[] files = fileListString.split("\n");
                        if (files.length > 0) {
                            for (int i=0; i< files.length; i++) {
                                String file = files[i];
                                if (file == null) {
                                    continue;
                                }

                                // entries look like <timestamp>_<...>_<type>
                                String[] fileSegments = file.split("_");
                                // Only names that split into exactly three '_' parts are kept.
                                // "123_a_IR" gives timestamp 123 and type 1, while "123_a_FD"
                                // gives type 2, because any third part without "IR" counts as 2.
                                if (fileSegments.length != 3) {
                                    continue;
                                }

                                String timestampStr = fileSegments[0];
                                String eventTypeStr = fileSegments[2];
                                byte type = (byte) (eventTypeStr.contains("IR") ? 1 : 2);
                                IoCtrl.CommandState e = new IoCtrl.CommandState();
                                e.timestamp = Integer.parseInt(timestampStr);
                                e.type = type;
                                e.flag = 1;
                                // The full file name is kept in the event's password field.
                                e.password = file;

                                // skip events already in the list
                                boolean isEventExist = false;
                                // Linear scan on each name, so a repeated reply adds no
                                // duplicates; two different files with the same timestamp keep
                                // only the first one seen.
                                Iterator iterator = eventList.iterator();
                                while (iterator.hasNext()) {
                                    IoCtrl.CommandState event = (IoCtrl.CommandState) iterator.next();
                                    if (event.timestamp == e.timestamp) {
                                        isEventExist = true;
                                        break;
                                    }
                                }
                                if (!isEventExist) {
                                    eventList.add(e);
                                }
                            }

                            // Sorts after all names are merged, so old and new entries end up in
                            // one newest-first order.
                            Collections.sort(eventList, (new EventTimeComparator()));

                            adapter.notifyDataSetChanged();
                        }
                    }

                    // Also reached when the status is non-zero, so the tip appears whenever the
                    // list is still empty after a reply.
                    if (eventList.isEmpty()) {
                        IoCtrl.connect(DoorbellEventListActivity.this, getString(R.string.record_tip));
                    }
                    return;
                default:
                    return;
            }
        }
    };

    /**
     * Download events for the single transfer marked by selectedIndex; every case checks that
     * index before it touches eventList.
     */
    private final Handler dh = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Download finished. result[1] is the pwd string passed to onDownloadComplete and
                // is stored in the event's deviceId field; the index in result[0] is ignored in
                // favour of selectedIndex. count becomes 4 and bitrate is set to frameRate. The
                // value is also saved under deviceId_seconds of the event's head time, which
                // onDetail later blanks.
                case 0:
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    busy = Boolean.FALSE;
                    if (selectedIndex != -1) {
                        Log.i("aaaa", "last:"+((IoCtrl.CommandState) eventList.get(selectedIndex)).quality+"--filesize:"+((IoCtrl.CommandState) eventList.get(selectedIndex)).codec);
                        String[] result = (String[]) msg.obj;
                        IoCtrl.CommandState curEvent = (IoCtrl.CommandState) eventList.get(selectedIndex);
                        curEvent.deviceId = result[1];
                        curEvent.count = 4;
                        curEvent.bitrate = curEvent.frameRate;
                        IoCtrl.DateTimeStruct dts = new IoCtrl.DateTimeStruct(curEvent.head);
                        AppPrefs.putString(DoorbellEventListActivity.this, deviceId + "_" + dts.toMillis() / 1000L, curEvent.deviceId);

                        selectedIndex = -1;
                        adapter.notifyDataSetChanged();
                    }
                    break;
                // Opens a confirm dialog. OK calls startDownload, resets the selected event's
                // count, bitrate, frameRate and deviceId fields, and frees selectedIndex; Cancel
                // only closes the dialog.
                case 1:
                    Log.i("aaaa", "DOWN_STOP_CODE");
                    final TipDialog dialog = new TipDialog();
                    dialog.showMessage(DoorbellEventListActivity.this, DoorbellEventListActivity.this.getText(R.string.tip_msg).toString(), DoorbellEventListActivity.this.getString(R.string.string_download_video_msg), DoorbellEventListActivity.this.getText(R.string.cancel).toString(), DoorbellEventListActivity.this.getText(R.string.ok).toString(),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    dialog.dismiss();
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    DoorbellEventListActivity.this.startDownload();
                                    if(selectedIndex != -1) {
                                        ((IoCtrl.CommandState) eventList.get(selectedIndex)).count = 0;
                                        ((IoCtrl.CommandState) eventList.get(selectedIndex)).bitrate = 0;
                                        ((IoCtrl.CommandState) eventList.get(selectedIndex)).frameRate = 0;
                                        ((IoCtrl.CommandState) eventList.get(selectedIndex)).deviceId = null;

                                        selectedIndex = -1;
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                            });
                    break;
                // arg1 is a chunk size added to the running total kept in bitrate. For example, a
                // bitrate of 1000 and an arg1 of 500 give 1500, which updateDownloadProgress
                // stores and redraws.
                case 2:
                    if (selectedIndex != -1) {
                        int progress = msg.arg1;
                        int totalSize = ((IoCtrl.CommandState) eventList.get(selectedIndex)).bitrate + progress;
                        int filesize = ((IoCtrl.CommandState) eventList.get(selectedIndex)).frameRate;
                        ((IoCtrl.CommandState) eventList.get(selectedIndex)).bitrate = totalSize;
                        updateDownloadProgress(selectedIndex, totalSize);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Overwrites the event's bitrate with the running total and redraws the whole list rather than
     * a single row.
     */
    private void updateDownloadProgress(int selectedItem, int curSize) {
        ((IoCtrl.CommandState) eventList.get(selectedItem)).bitrate = curSize;
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume with the shared manager, both for device callbacks and for
        // the download stream of deviceId.
        camManager.setIpCamInterFace(this);
        camManager.setDownloadRecodeInterface(deviceId, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending messages from both handlers, so no queued reply reaches views after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        dh.removeCallbacksAndMessages(null);
        // Only clears the static adapter if this instance's list still uses it, so an adapter that
        // a newer instance installed is left alone.
        if (recyclerView != null && recyclerView.getAdapter() == adapter) {
            adapter = null;
        }
    }

    /**
     * Returns true only for state 2. States 1 and 0 show a message, and state 3 opens a password
     * prompt whose OK reconnects with the typed text. Because that reconnect is asynchronous, the
     * call still returns false. Any other state, or a null device, returns false without a
     * message.
     */
    public boolean checkDeviceOnline(Context context, HostDevBean dev) {
        if (dev == null) {
            return false;
        }
        if (dev.online == 2) {
            return true;
        }
        if (dev.online == 1) {
            IoCtrl.connect(context, context.getString(R.string.string_japanese_is_connect));
            return false;
        } else if (dev.online == 3) {
            final InputDialog dlg = new InputDialog();
            dlg.showConfirm(context, context.getString(R.string.string_incorrect_password_msg), context.getString(R.string.cancel), context.getString(R.string.ok),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            dlg.dismiss();
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            dlg.dismiss();
                            String s_ = dlg.getInputText();
                            // The typed text replaces dev.pw before the reconnect. Case 16 writes
                            // it to the database only when iswrongpwd is set.
                            dev.pw = s_;
                            camManager.connect(dev.did, dev.pw);
                        }
                    });
            return false;
        } else if (dev.online == 0) {
            IoCtrl.connect(context, context.getString(R.string.connect_error));
            return false;
        } else {
            return false;
        }
    }

    /**
     * movingEndX is a day of the month. c is set to 23:59:59 of that day in selectedDate's year
     * and month, with the month reduced by 1 because Calendar months start at 0. Command 792 is
     * then sent with a window ending at c.
     */
    public void searchEventsByDay(int movingEndX) {
        if (!checkDeviceOnline(this, device)) {
            return;
        }
        if (selectedDate.equals(DateUtils.today())) {
            // For an hour from 0 to 23, hour / 24 is 0, so pageindex comes out as 1, the same
            // value the else branch sets.
            pageindex = (24 / pageHours) - (DateUtils.currentHour() / pageHours);
            c = Calendar.getInstance();
            c.set(DateUtils.getYear(selectedDate), DateUtils.getMonth(selectedDate) - 1, movingEndX, 23, 59, 59);
            Log.i("aaaa", "searchpageindex:" + pageindex + "startTime:" + c.getTime() + "=" + (c.getTimeInMillis() - (pageindex * pageHours * 3600000)) + "-->" + (c.getTimeInMillis() - (((pageindex * pageHours) - 3) * 3600000)));
            // With pageindex 1 the window starts at c - 24 h + 1 s, which is 00:00:00 of that day,
            // and ends at c, which is 23:59:59. 24 * 3600000 = 86,400,000 still fits in an
            // int.
            byte[] bytSh = IoCtrl.TimeBytes24.encode(device.ch, (c.getTimeInMillis() - (pageindex * pageHours * 3600000)) + 1000L, c.getTimeInMillis() - (((pageindex - 1) * pageHours) * 3600000), (byte) 0, (byte) 0);
            CMD_Head header = new CMD_Head(deviceId, 0, 792, bytSh);
            camManager.sendCmd(header);
        } else {
            // For any day other than today, the search always covers the single 24-hour page.
            pageindex = 1;
            c = Calendar.getInstance();
            c.set(DateUtils.getYear(selectedDate), DateUtils.getMonth(selectedDate) - 1, movingEndX, 23, 59, 59);
            Log.i("aaaa", "searchpageindex:" + pageindex + "startTime:" + c.getTime() + "=" + (c.getTimeInMillis() - (pageindex * pageHours * 3600000)) + "-->" + (c.getTimeInMillis() - (((pageindex * pageHours) - 3) * 3600000)));
            byte[] bytSh2 = IoCtrl.TimeBytes24.encode(device.ch, (c.getTimeInMillis() - (pageindex * pageHours * 3600000)) + 1000L, c.getTimeInMillis() - (((pageindex - 1) * pageHours) * 3600000), (byte) 0, (byte) 0);
            CMD_Head header2 = new CMD_Head(deviceId, 0, 792, bytSh2);
            camManager.sendCmd(header2);
        }
    }

    @Override
    public void onDownloadComplete(int index, String pwd) {
        // Only the pwd string is used by dh case 0, which finds the event through selectedIndex
        // and not through the index passed here.
        Message message = Message.obtain();
        message.what = 0;
        message.obj = new String[]{String.valueOf(index), pwd};
        dh.sendMessage(message);
    }

    @Override
    public void onDownloading(int arg1) {
        // Forwards the chunk size to dh, so the progress total is changed only on the main thread.
        Message msg = dh.obtainMessage();
        msg.what = 2;
        msg.arg1 = arg1;
        dh.sendMessage(msg);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_eventlist00, menu);
        return true;
    }

    @Override
    public void onLanSearch(ArrayList list) {
    }

    @Override
    public void onCmdIn(P2p_Action_Response resp) {
        // A null response is ignored. Otherwise the first entry of ioCtrlType becomes msg.what, so
        // only types 16 and 33311 do anything in handler.
        if (resp != null) {
            byte[] cmdBuf = resp.ret_CmdIn.data;
            int[] type = resp.ret_CmdIn.ioCtrlType;
            String did = resp.did;
            Bundle b = new Bundle();
            b.putString("did", did);
            b.putByteArray("resp", cmdBuf);
            Message msg = this.handler.obtainMessage();
            msg.what = type[0];
            msg.setData(b);
            this.handler.sendMessage(msg);
        }
    }

    @Override
    public void onVideo(P2p_Action_Response resp) {

    }

    @Override
    public void onConnect(P2p_Action_Response resp) {
        // resp is stored as null, so connection cases in handler must not read the byte array.
        if (resp != null) {
            String did = resp.did;
            Bundle b = new Bundle();
            b.putString("did", did);
            b.putByteArray("resp", null);
            Message msg = this.handler.obtainMessage();
            msg.what = resp.ret_Connect;
            msg.setData(b);
            this.handler.sendMessage(msg);
        }
    }

    @Override
    public void onCmdOut(P2p_Action_Response resp) {

    }

    @Override
    public void onClick(View v) {
        // Only the filter text reacts; any other view passed here is ignored.
        if(v.getId() == R.id.select_filter){
            showFilterPopup();
        }
    }

    private void showFilterPopup(){
        // A new PopupWindow is built on each show but reuses the same popView and adapter; the
        // background drawable lets outside touches close it.
        pop = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pop.setFocusable(true);
        pop.setOutsideTouchable(true);

        pop.setBackgroundDrawable(new BitmapDrawable());
        // center the popup horizontally under the filter text
        int xoff = filterText.getWidth();
        float poop_width = 150.0F;
        // With filterText 200 px wide and 150 dp equal to 300 px, xoff = -(300 - 200) / 2 = -50,
        // which moves the popup left so it is centred under the text.
        xoff=-(DateUtils.dpToPx(this, poop_width)-xoff)/2;
        pop.showAsDropDown(filterText, xoff, 0);

        // The listener is replaced on each show, so only the latest popup's selection applies.
        cpop.setListener(new SensorPopWinAdapter.OnSensorSelectedListener() {
            @Override
            public void onSensorSelected(int position) {
                String[] selectedEntry = ((String) pops.get(position)).split(",");
                filterText.setText(selectedEntry[0]);
                if (pop != null) {
                    pop.dismiss();

                    // The number written after the comma in the popup entry.
                    int selcountent = Integer.parseInt(selectedEntry[1]);
                    filterType = selcountent;
                    // Code 0 puts the full list back. When eventList is empty neither branch calls
                    // setEvents, so the adapter keeps whatever list it had.
                    if(filterType == 0) {
                        if (eventList != null && eventList.size() > 0) {
                            adapter.setEvents(eventList);
                        }
                    }else{
                        if (eventList != null && eventList.size() > 0) {
                            // The filtered list holds the same objects as eventList, so download
                            // and delete changes to an event show in both lists.
                            ArrayList filteredEvents = new ArrayList();
                            Iterator iterator = eventList.iterator();
                            while (iterator.hasNext()) {
                                IoCtrl.CommandState event = (IoCtrl.CommandState) iterator.next();
                                if(filterType == 1){
                                    if(event.type == 1){
                                        filteredEvents.add(event);
                                    }
                                }else{
                                    if(event.type == 2){
                                        filteredEvents.add(event);
                                    }
                                }
                            }

                            adapter.setEvents(filteredEvents);
                        }
                    }
                }
            }
        });
    }

    /**
     * Reads the adapter's current list, so indexes follow the active filter. Returns null when the
     * adapter is gone, the list is empty or the index is past the end.
     */
    public static IoCtrl.CommandState getEventAt(int index) {
        if (adapter == null || adapter.getEvents() == null || adapter.getEvents().isEmpty()) {
            return null;
        }
        if (index > (adapter.getEvents().size() - 1)) {
            return null;
        }
        IoCtrl.CommandState event = (IoCtrl.CommandState) adapter.getEvents().get(index);
        if (event != null) {
            return event;
        }
        return null;
    }

    /**
     * Returns 0 in the same cases that getEventAt returns null; otherwise the int timestamp is
     * widened to long.
     */
    public static long getTimescaleAt(int index) {
        if (adapter == null || adapter.getEvents() == null || adapter.getEvents().isEmpty()) {
            return 0L;
        }
        if (index > (adapter.getEvents().size() - 1)) {
            return 0L;
        }
        IoCtrl.CommandState event = (IoCtrl.CommandState) adapter.getEvents().get(index);
        if (event != null) {
            return event.timestamp;
        }
        return 0L;
    }

    /**
     * Returns type 0 when no event can be read at the index; otherwise the event's type (1 or 2
     * for parsed names).
     */
    public static byte getEventTypeAt(int index) {
        if (adapter == null || adapter.getEvents() == null || adapter.getEvents().isEmpty()) {
            return 0;
        }
        if (index > (adapter.getEvents().size() - 1)) {
            return 0;
        }
        IoCtrl.CommandState event = (IoCtrl.CommandState) adapter.getEvents().get(index);
        if (event != null) {
            return event.type;
        }
        return 0;
    }

    /**
     * 0 when there is no adapter or list; otherwise the size of the list currently shown, filtered
     * or not.
     */
    public static int getEventCount() {
        if (adapter == null || adapter.getEvents() == null || adapter.getEvents().size() <= 0) {
            return 0;
        }
        return adapter.getEvents().size();
    }

    //open day picker
    private void openDayPicker(){
        // Request code 200 is the one onActivityResult checks; the current day flags and date go
        // along, so the picker can start from them.
        Intent intent = new Intent(this, SelectDayActivity.class);
        intent.putExtra("flag", dayFlags);
        intent.putExtra("_did", deviceId);
        intent.putExtra("selday", selectedDate);
        intent.putExtra("type", 1);
        startActivityForResult(intent, 200);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item returns true, so each selection is consumed; only action_go_playback
        // acts, and only when the device is in state 2.
        if (item.getItemId() != R.id.action_go_playback) {
            return true;
        }
        if (checkDeviceOnline(this, device)) {
            openDayPicker();
            return true;
        }
        return true;
    }

    /**
     * Sorts newest first: for lhs timestamp 5 and rhs timestamp 9, Long.compare(9, 5) is positive,
     * so 9 comes first. The fields only hold the last pair compared.
     */
    public class EventTimeComparator implements Comparator {
        IoCtrl.CommandState event_1 = null;
        IoCtrl.CommandState event_2 = null;
        IoCtrl.DateTimeStruct datetime_1 = null;
        IoCtrl.DateTimeStruct datetime_2 = null;

        public EventTimeComparator() {
        }

        // newest events first
        @Override
        public int compare(Object lhs, Object rhs) {
            event_1 = (IoCtrl.CommandState) lhs;
            event_2 = (IoCtrl.CommandState) rhs;
            // Sorts newest first.
            return Long.compare(event_2.timestamp, event_1.timestamp);
        }
    }

    @Override
    public void onPlay(long timescale, int position) {
        // position is an index into the adapter's current list.
        IoCtrl.CommandState event = (IoCtrl.CommandState) adapter.getEvents().get(position);
        // The timestamp and type come from the event at position; the timescale argument is not
        // used.
        if (event != null) {
            Intent intent = new Intent(this, DoorbellPlayRecordActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("did", deviceId);
            bundle.putLong("timescale", event.timestamp);
            bundle.putInt("index", position);
            bundle.putInt("eventtype", event.type);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    @Override
    public void onCancel(int position) {
        // Sends the request to dh, so the confirm dialog is built on the main thread.
        dh.sendEmptyMessage(1);
    }

    @Override
    public void onShare(int position, String path) {
        // Refused while a download is in progress. "stimeday" carries the event's head time in
        // milliseconds, and the extra keys are spelled exactly as the receiving screen reads them.
        if (busy) {
            IoCtrl.connect(this, this.getString(R.string.string_app_is_busy));
            return;
        }

        Intent meeting = new Intent(this, VideoPalyActivity.class);
        meeting.putExtra("_did", deviceId);
        meeting.putExtra("postion", position);
        meeting.putExtra("way", path);
        meeting.putExtra("stimeday", new IoCtrl.DateTimeStruct(((IoCtrl.CommandState) adapter.getEvents().get(position)).head).toMillis());
        startActivity(meeting);
    }

    @Override
    public void onSave(byte[] time, int position) {
        if (busy) {
            IoCtrl.connect(this, this.getString(R.string.string_app_is_busy));
            return;
        }

        // Needs state 2 and a non-empty eventList before position is read from the adapter list.
        if (!checkDeviceOnline(this, device) || eventList.size() <= 0) return;
        IoCtrl.CommandState event = (IoCtrl.CommandState) adapter.getEvents().get(position);

        // deviceId is null until a download completes, when it holds the stored path. Events that
        // are not downloaded go to PlayRecordActivity with the raw time bytes, and downloaded ones
        // play locally with way "recode".
        if (event.deviceId == null) {
            Intent intent = new Intent(this, PlayRecordActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("did", deviceId);
            bundle.putByteArray("time", time);
            bundle.putInt("index", position);
            bundle.putInt("eventtype", event.type);
            intent.putExtras(bundle);
            startActivity(intent);

        } else {
            Intent meeting = new Intent(this, VideoPalyActivity.class);
            meeting.putExtra("_did", deviceId);
            meeting.putExtra("postion", position);
            meeting.putExtra("way", "recode");
            meeting.putExtra("stimeday", new IoCtrl.DateTimeStruct(((IoCtrl.CommandState) adapter.getEvents().get(position)).head).toMillis());
            startActivity(meeting);
        }
    }

    @Override
    public void onDetail(int position) {
        // After confirmation the downloaded file is removed, its preference entry is blanked with
        // "", and the download fields are reset, so the row shows as not downloaded again.
        final TipDialog dialog = new TipDialog();
        dialog.showMessage(DoorbellEventListActivity.this, DoorbellEventListActivity.this.getText(R.string.tip_msg).toString(), DoorbellEventListActivity.this.getString(R.string.delwarn1), DoorbellEventListActivity.this.getText(R.string.cancel).toString(), DoorbellEventListActivity.this.getText(R.string.ok).toString(),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        dialog.dismiss();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        IoCtrl.CommandState event = (IoCtrl.CommandState) adapter.getEvents().get(position);

                        File file = new File(event.deviceId);
                        if (file.exists()) {
                            file.delete();
                        }

                        IoCtrl.DateTimeStruct dts = new IoCtrl.DateTimeStruct(event.head);
                        AppPrefs.putString(DoorbellEventListActivity.this, deviceId + "_" + dts.toMillis() / 1000L, "");

                        event.count = 0;
                        event.deviceId = null;
                        event.frameRate = 0;
                        event.bitrate = 0;
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    @Override
    public void onDownload(int position) {
        // Only one transfer at a time: any other value than -1 means a download is still tracked.
        if(selectedIndex != -1) {
            IoCtrl.connect(this, this.getString(R.string.string_app_is_busy));
            return;
        }

        if (!checkDeviceOnline(this, device)) {
            return;
        }
        busy = Boolean.TRUE;
        IoCtrl.CommandState curEvent = (IoCtrl.CommandState) adapter.getEvents().get(position);
        // The index is taken in eventList, not in the adapter list, because a filtered list is
        // shorter. indexOf finds the same object because the filtered list holds eventList's
        // objects.
        selectedIndex = eventList.indexOf(curEvent);
        // count records the download stage: 1 while the transfer is running, 4 after it completes,
        // and 0 after a cancel or delete.
        curEvent.count = 1;//downloading
        adapter.notifyDataSetChanged();

        byte[] in = IoCtrl.IntBytesBuffer16.encode(0, curEvent.head);

        // Command 33068 carries the event's head; progress and completion then arrive through
        // onDownloading and onDownloadComplete.
        CMD_Head header = new CMD_Head(deviceId, 0, 33068, in);
        camManager.sendCmd(header);
    }

    /**
     * Sends command 33070 only when the device is in state 2. It clears busy and calls
     * startDownLoad on the manager in every case.
     */
    public void startDownload() {
        if (checkDeviceOnline(this, device)) {
            byte[] data = IoCtrl.IntBuffer4.encode(0);

            CMD_Head header = new CMD_Head(deviceId, 0, 33070, data);
            camManager.sendCmd(header);
        }

        this.busy = Boolean.FALSE;

        camManager.startDownLoad(deviceId, false, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only on a successful result from the picker (code 200) that carries a non-empty
        // "date".
        if (requestCode == 200 && resultCode == Activity.RESULT_OK && data != null && !data.getExtras().getString("date").equals("")) {
            String seltime = data.getExtras().getString("date");
            byte[] flag = data.getByteArrayExtra("flag");
            if(flag != null){
                // Copies exactly 32 bytes, so a returned flag array needs at least 32 entries.
                System.arraycopy(flag, 0, dayFlags, 0, 32);
            }

            Log.i("aaaa", "curtime:" + selectedDate+"--seltime:"+seltime+"--");
            // Choosing the same day starts no new search, although the flags above were already
            // updated.
            if (selectedDate.equals(seltime)) {
                return;
            }

            if (checkDeviceOnline(this, device)) {
                selectedDate = seltime;
                dateText.setText(seltime);

                dialog = new CountdownProgressDialog(this, this.getString(R.string.play_back_wait), false, 30);
                dialog.show();

                // The old day's events are cleared before the search, because entries are merged
                // and deduplicated only by timestamp.
                if (eventList.size() > 0 ) {
                    eventList.clear();
                    adapter.setEvents(eventList);
                }

                searchEventsByDay(DateUtils.getDayOfMonth(selectedDate));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens a 30-second wait dialog and sends command 33310 with the name "lawy_record.db". The
     * 33311 case in handler closes the dialog and fills eventList.
     */
    private void requestFileList()
    {
        if (!checkDeviceOnline(this, device)) {
            return;
        }

        dialog = new CountdownProgressDialog(this, this.getString(R.string.play_back_wait), false, 30);
        dialog.show();

        byte[] bytSh = IoCtrl.Buffer52.encode("lawy_record.db".getBytes());
        CMD_Head header = new CMD_Head(deviceId, 0, 33310, bytSh);
        camManager.sendCmd(header);
    }
}
