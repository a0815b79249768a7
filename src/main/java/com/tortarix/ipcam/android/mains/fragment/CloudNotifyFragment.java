/*
 * Shows the cloud recordings of one camera for one selected day, with a horizontal strip of the
 * month's days, a device picker and an event-type filter. Each navigation step (device pick, day
 * tap, month arrows, pull-to-refresh, resume, refreshCloudList) clears the shared static lists,
 * gets per-day flags for the month from the device's obsManager and, when the selected day is
 * flagged, runs fetchDayRecords on a new thread. The result is a set of text blocks, one per
 * record type, which parseRecords turns into CommandState entries on the UI thread.
 * onRecordsLoaded then sorts them, marks which are enabled and redraws through refreshRecordList.
 * Flags and records can also arrive later through the StorageListener callbacks, so the fragment
 * registers itself as listener before loading and releases it in onDestroy.
 */
package com.tortarix.ipcam.android.mains.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.listener.DayClickListener;
import app.refresh.RefreshListener;
import app.ui.ConfirmDialog;
import app.ui.CountdownProgressDialog;
import app.ui.TipDialog;
import app.util.AppPrefs;
import app.util.CommUtils;
import app.util.DateUtils;
import app.util.StorageProxy;

import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.adapter.CloudNotifyPopWinAdapter;
import com.tortarix.ipcam.android.adapter.DayAdapter;
import com.tortarix.ipcam.android.adapter.P2PNotifyAdapter;
import com.tortarix.ipcam.android.adapter.SensorPopWinAdapter;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.cloudstorage.CloudStorageActivity;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.mains.MainActivity;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The fragment is its own click, day-click and storage listener: onClick dispatches by view id,
 * DayAdapter receives this instance in onCreateView and calls onDayClicked, and the device's
 * obsManager calls onBytesReady and onItemReady once setListener(this) has run.
 */
@SuppressLint("ValidFragment")
public class CloudNotifyFragment extends Fragment implements View.OnClickListener, DayClickListener, StorageProxy.StorageListener {
    /**
     * Static lists shared by every instance. parseRecords fills them and the UI thread reads
     * them; both run on the UI thread. Only refreshRecordList(1) empties them.
     */
    public static ArrayList<IoCtrl.CommandState> allRecords = new ArrayList<>();
    public static ArrayList<IoCtrl.CommandState> typeOneRecords = new ArrayList<>();
    public static ArrayList<IoCtrl.CommandState> typeTwoRecords = new ArrayList<>();
    public static ArrayList<IoCtrl.CommandState> typeThreeRecords = new ArrayList<>();
    public static ArrayList<IoCtrl.CommandState> typeFiveRecords = new ArrayList<>();
    /**
     * Public and static, so code outside the fragment can set it. onResume (only while
     * MainActivity.currentTabIndex is 1) and refreshCloudList (only when a device was already
     * selected) act on it. When the device's cloudstatus is "0" or "-4" they show the day view and
     * reload it, and then they reset the flag to false.
     */
    public static boolean reloadPending = false;
    private RecyclerView recordList;
    private TextView monthText;
    private ImageView previousDayButton;
    private ImageView nextDayButton;
    private TextView dateText;
    private TextView statusText;
    private LinearLayout sensorFilterButton;
    private TextView sensorFilterText;
    private ProgressBar loadingProgress;
    private RelativeLayout noCloudLayout;
    private LinearLayout extraLayout;
    private RelativeLayout cloudContentLayout;
    private RecyclerView dayList;
    private TextView cloudSettingsText;
    private RelativeLayout headerLayout;
    private TextView deviceNameText;
    private View devicePopView;
    private View sensorPopView;
    private RecyclerView devicePopList;
    private RecyclerView sensorPopList;
    private CloudNotifyPopWinAdapter devicePopAdapter;
    private SensorPopWinAdapter sensorPopAdapter;
    /**
     * A new PopupWindow is built on every showDevicePopup call, while sensorPopup is built once
     * and reused.
     */
    private PopupWindow devicePopup;
    private PopupWindow sensorPopup;
    private LinearLayout emptyHint;
    private int filterIndex = 0;  //当前列表数据类型 0显示所有 1显示本地录制 2侦测 3自定义 4元素识别
    private CountdownProgressDialog loadingDialog = null;
    /**
     * Month offset from the current month. It is 0 for the current month and -1 for the previous
     * one. The next arrow refuses when it is already >= 0 and the previous arrow refuses at -1, so
     * one tap back from 0 gives -1 and one tap forward returns to 0. Device selection and
     * refreshCloudList reset it to 0.
     */
    private int dayOffset = 0;
    private SmartRefreshLayout refreshLayout = null;
    /**
     * True only between a pull-to-refresh and the following onRecordsLoaded. finishRefresh is
     * called only while it is set, so each pull is closed once.
     */
    private boolean refreshing = false;
    private ArrayList<HostDevBean> devices = new ArrayList<>();
    private HostDevBean selectedDevice;
    /**
     * The day last loaded as today. refreshCloudList compares it with DateUtils.today() and
     * reloads when the calendar day has changed while the fragment stayed alive.
     */
    private String loadedDate;
    /**
     * The day whose records are shown. The fetch, the parsed times and the record URLs all read it
     * through DateUtils, so it must hold the target day before fetchDayRecords starts.
     */
    private String selectedDate;
    public P2PNotifyAdapter recordAdapter;
    private DayAdapter dayAdapter;
    /**
     * One byte per day of the shown month at index day-1, where 1 marks a day with cloud records;
     * for day 17 the code reads index 16. It comes from readBytes, downloadBytes or onBytesReady.
     * When none is available it is a zero-filled array sized by getDaysInMonth, which marks no
     * day.
     */
    private byte[] dayRecordFlags;
    LinearLayoutManager dayLayoutManager;
    LinearLayout deviceSelector;
    /**
     * Set by onDayClicked and cleared as the last step of onRecordsLoaded, so further day taps are
     * ignored while a day's records are loading.
     */
    private boolean switchingDay = false;
    /**
     * Main-looper handler passed to P2PNotifyAdapter in onCreateView. Message 0 re-sorts all five
     * lists by descending index, redraws the current filter and closes the loading dialog. Message
     * 1 closes the dialog, redraws and passes the load-failed text to IoCtrl.connect. Other what
     * values only reach super.handleMessage.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            int what = message.what;
            if (what == 0) {
                Collections.sort(allRecords, new DescendingRecordComparator());
                if (allRecords.size() > 1) {
                    Collections.sort(allRecords, new DescendingRecordComparator());
                }
                if (typeOneRecords.size() > 1) {
                    Collections.sort(typeOneRecords, new DescendingRecordComparator());
                }
                if (typeTwoRecords.size() > 1) {
                    Collections.sort(typeTwoRecords, new DescendingRecordComparator());
                }
                if (typeThreeRecords.size() > 1) {
                    Collections.sort(typeThreeRecords, new DescendingRecordComparator());
                }
                if (typeFiveRecords.size() > 1) {
                    Collections.sort(typeFiveRecords, new DescendingRecordComparator());
                }
                refreshRecordList(0);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            } else if (what == 1) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                refreshRecordList(0);
                IoCtrl.connect(getActivity(), getString(R.string.cloud_records_load_failed));
            }
            super.handleMessage(message);
        }
    };

    /**
     * Pull-to-refresh empties the lists with refreshRecordList(1) before fetchDayRecords starts on
     * a new thread for the same selectedDate. The month flags are not read again, so a day whose
     * flag is not 1 comes back empty. onRecordsLoaded later sees refreshing and ends the refresh
     * animation.
     */
    private void initRefreshLayout(View view) {
        refreshLayout = view.findViewById(R.id.srl_refresh);
        refreshLayout.setOnRefreshListener(new RefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                refreshing = true;
                statusText.setVisibility(View.GONE);
                loadingProgress.setVisibility(View.VISIBLE);
                refreshRecordList(1);
                new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        fetchDayRecords();
                    }
                }.start();
            }
        });
    }

    /**
     * Loads selectedDate for selectedDevice and needs both the device and its obsManager to be
     * non-null. Without a network it only reports that and returns, leaving the screen as it was.
     * The fragment becomes the obsManager listener before the cached flags are read, so a later
     * onBytesReady for this month reaches it.
     */
    private void loadCurrentDay() {
        if (!CommUtils.isNetworkConnected(requireContext())) {
            IoCtrl.connect(requireActivity(), getString(R.string.network_unavailable));
            return;
        }
        dateText.setText(selectedDate);
        statusText.setVisibility(View.GONE);
        loadingProgress.setVisibility(View.VISIBLE);

        selectedDevice.obsManager.setListener(this);
        dayRecordFlags = selectedDevice.obsManager.readBytes(DateUtils.getYear(selectedDate), DateUtils.getMonth(selectedDate));
        // No flags are cached yet, so a zero array of the month's length is kept and the loading
        // dialog stays open. onBytesReady later stores the real flags and either starts the fetch
        // or closes the dialog. The day strip is not updated in this branch.
        if (dayRecordFlags == null) {
            int daysInMonth = DateUtils.getDaysInMonth(selectedDate);
            this.dayRecordFlags = new byte[daysInMonth];
            loadingDialog = new CountdownProgressDialog(getActivity(), getString(R.string.loading), false);
            loadingDialog.show();
        } else {
            int dayIndex = DateUtils.getDayOfMonth(selectedDate);
            // Flags are indexed from zero and days from one, so day 1 is index 0.
            if (dayRecordFlags[dayIndex - 1] == 1) {
                loadingDialog = new CountdownProgressDialog(getActivity(), getString(R.string.loading), false);
                loadingDialog.show();
                new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        fetchDayRecords();
                    }
                }.start();
            } else {
                // The day has no records: no fetch is started, the dialog is closed and the count
                // shown is the current size of allRecords, which callers have normally just
                // cleared.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                String record = getString(R.string.record);
                String item = getString(R.string.item);
                String status = String.format("%s:%d %s", record, allRecords.size(), item);
                statusText.setText(status);
                statusText.setVisibility(View.VISIBLE);

                IoCtrl.connect(getContext(), getString(R.string.no_info_now));

                loadingProgress.setVisibility(View.GONE);
            }
            // Arrays.copyOf trims or zero-pads the flags to the month length; for example, a
            // 31-byte array for a 30-day month is cut to 30. The scroll is posted so it runs after
            // the strip has taken the new data.
            dayAdapter.setData(Arrays.copyOf(dayRecordFlags, DateUtils.getDaysInMonth(selectedDate))
                    , DateUtils.getYear(selectedDate)
                    , DateUtils.getMonth(selectedDate)
                    , DateUtils.getDayOfMonth(selectedDate)
                    , DateUtils.getWeekdayIndex(selectedDate));
            dayList.post(() -> scrollToSelectedDay());
        }
    }

    /**
     * Runs off the UI thread. queryList yields one block per record type, with list index i
     * holding type i+1. The code reads six entries, so a non-empty list must hold at least six.
     * While attached, the method always ends by posting onRecordsLoaded, even when nothing was
     * fetched, so the dialog, the refresh state and switchingDay are always reset.
     */
    private void fetchDayRecords() {
        Log.i("aaaaa", "switch day start");
        int dayIndex = DateUtils.getDayOfMonth(selectedDate);
        // An unflagged day or missing flags skips the query, and the method goes straight to
        // posting onRecordsLoaded, which shows an empty list.
        if (dayRecordFlags != null && dayRecordFlags[dayIndex - 1] == 1) {
            // queryList runs on this background thread. A missing obsManager gives null, which is
            // handled like an empty result.
            ArrayList<String> records = selectedDevice.obsManager != null ? selectedDevice.obsManager.queryList(DateUtils.getYear(selectedDate), DateUtils.getMonth(selectedDate), DateUtils.getDayOfMonth(selectedDate)) : null;
            Log.i("aaaaa", "switch day start2");
            Activity activity = getActivity();
            // Both runnables are posted from this same thread, so the UI thread runs them in
            // order: parsing always finishes before onRecordsLoaded sorts and counts the lists.
            if (records != null && !records.isEmpty() && activity != null) {
                Log.i("aaaaa", "switch day start3");
                // Parsed on the UI thread, the only one that reads, sorts and clears the lists.
                activity.runOnUiThread(() -> {
                    parseRecords(records.get(0), 1);
                    parseRecords(records.get(1), 2);
                    parseRecords(records.get(2), 3);
                    parseRecords(records.get(3), 4);
                    parseRecords(records.get(4), 5);
                    parseRecords(records.get(5), 6);
                });
            }
        }

        // Nothing is posted once the fragment has detached.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> onRecordsLoaded());
        }
    }

    /**
     * Opens CloudStorageActivity with the device's did and name as extras. It stops early in two
     * cases. If the device's iscloudrecordflag is false and the preference stored under did +
     * "_iscloudrecordflag" is the text "false", a confirm dialog is shown instead. A shared device
     * gets the not-owner text instead.
     */
    private void openCloudStorage() {
        String devId = selectedDevice.did + "_iscloudrecordflag";
        String savedFlag = AppPrefs.getPref(getContext(), devId);
        if (!selectedDevice.iscloudrecordflag && "false".equals(savedFlag)) {
            ConfirmDialog dialog = ConfirmDialog.getInstance();
            dialog.show(getActivity(), getString(R.string.tip), getString(R.string.need_storage_unopen), getString(R.string.refresh), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            return;
        }

        if (selectedDevice != null && selectedDevice.isShareDevice) {
            IoCtrl.connect(requireContext(), getString(R.string.toast_not_owner));
            return;
        }

        Intent intent = new Intent(getActivity(), CloudStorageActivity.class);
        intent.putExtra("did", selectedDevice.did);
        intent.putExtra("dev_name", selectedDevice.name);
        startActivity(intent);
    }

    /**
     * Turns one text block for record type `type` (1 to 6) into CommandState entries appended to
     * allRecords and to one category list. A block of five lines or fewer adds nothing. Only lines
     * containing "ts" are records. Their first character is a hex type and characters 1 to 7 hold
     * hour, minute and second. The line before each record gives its duration at characters 8 to
     * 10. Both callers run it on the UI thread.
     */
    private void parseRecords(String data, int type) {
        String[] lines = data.split("\n");
        ArrayList<IoCtrl.CommandState> typeList = new ArrayList<>();
        if (lines.length > 5) {
            int year = DateUtils.getYear(selectedDate);
            int month = DateUtils.getMonth(selectedDate);
            int day = DateUtils.getDayOfMonth(selectedDate);

            boolean firstLoaded = false;
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                if (line.contains("ts")) {
                    String typeStr = line.substring(0, 1);
                    String hourStr = line.substring(1, 3);
                    String minuteStr = line.substring(3, 5);
                    String secondStr = line.substring(5, 7);

                    // Seconds since midnight: a line starting with "A123045" gives 12*3600 + 30*60
                    // + 45 = 45045, and the hex digit A gives arrayType 10.
                    int timestamp = Integer.parseInt(hourStr) * 3600 + Integer.parseInt(minuteStr) * 60 + Integer.parseInt(secondStr);
                    int arrayType = Integer.parseInt(typeStr, 16);
                    // A record line with hex type 0 is dropped and enters no list.
                    if (arrayType != 0) {
                        IoCtrl.CommandState state = new IoCtrl.CommandState(timestamp, arrayType, type, 10, 0);

                        // Each accepted entry is appended to allRecords in the same iteration, so
                        // the last element there is the previous entry of this block. Each
                        // playOffset is therefore the previous offset plus the previous duration.
                        // Durations 10, 12 and 8 give offsets 0, 10 and 22. The first entry of
                        // every block restarts at 0.
                        if (firstLoaded) {
                            IoCtrl.CommandState lastState = allRecords.get(allRecords.size() - 1);

                            state.duration = Integer.parseInt(lines[i - 1].substring(8, 10));
                            state.playOffset = lastState.playOffset + lastState.duration;
                        } else {
                            state.duration = Integer.parseInt(lines[i - 1].substring(8, 10));
                            state.playOffset = 0;

                            firstLoaded = true;
                        }
                        typeList.add(state);

                        // password holds the display time as HH:MM:SS; the 45045-second example
                        // becomes 12:30:45.
                        state.password = String.format("%02d:%02d:%02d", Integer.parseInt(hourStr), Integer.parseInt(minuteStr), Integer.parseInt(secondStr));

                        String bucketName = null;
                        // Types 1 and 2, 3 and 4, and 5 and 6 each share one of the three
                        // StorageProxy bucket names; any other type leaves the name null.
                        switch (type) {
                            case 1:
                            case 2:
                                bucketName = StorageProxy.threeDayBucket;
                                break;

                            case 3:
                            case 4:
                                bucketName = StorageProxy.sevenDayBucket;
                                break;

                            case 5:
                            case 6:
                                bucketName = StorageProxy.monthBucket;
                                break;
                        }

                        // With isOversea 0 the URL is formatted directly from a pattern that the
                        // system property ipcam.obs.bucketurl can replace. Otherwise the same
                        // object path goes to getSignedUrl. The path is did, lastRequestTag, year
                        // plus two-digit month, two-digit day, a half-day folder and the raw line.
                        // Times from 43200 s (noon) on use "12", so 45045 falls under "12" and
                        // 30000 under "00".
                        if (CommUtils.getPrefInt(requireContext(), "isOversea") == 0) {
                            state.user = String.format(System.getProperty("ipcam.obs.bucketurl", "http://%s.obs.cn-south-1.myhuaweicloud.com") + "/%s/%s/%d%02d/%02d/%s/%s"
                                            , bucketName
                                            , selectedDevice.did
                                            , AppPrefs.lastRequestTag
                                            , year, month, day
                                            , timestamp >= 43200 ? "12" : "00"
                                            , line);
                        } else {
                            String objectPath = String.format("%s/%s/%d%02d/%02d/%s/%s"
                                            , selectedDevice.did
                                            , AppPrefs.lastRequestTag
                                            , DateUtils.getYear(selectedDate), DateUtils.getMonth(selectedDate), DateUtils.getDayOfMonth(selectedDate)
                                            , timestamp >= 43200 ? "12" : "00"
                                            , line);

                            state.user = selectedDevice.obsManager.getSignedUrl(bucketName, objectPath);
                        }

                        allRecords.add(state);
                        // The split is by state.type: 1 and 4 both go to typeOneRecords, while 2,
                        // 3 and 5 each have their own list. Any other value stays only in
                        // allRecords. These lists back filter positions 1 to 4 in
                        // refreshRecordList.
                        switch (state.type) {
                            case 1:
                            case 4:
                                typeOneRecords.add(state);
                                break;

                            case 2:
                                typeTwoRecords.add(state);
                                break;

                            case 3:
                                typeThreeRecords.add(state);
                                break;

                            case 5:
                                typeFiveRecords.add(state);
                                break;
                        }
                    }
                }
            }
        }
    }

    private void scrollToSelectedDay() {
        // Strip positions are day minus one, so day 1 is position 0.
        int pos = DateUtils.getDayOfMonth(selectedDate) - 1;
        dayLayoutManager.scrollToPosition(pos);
    }

    private void scrollToNearDay() {
        // Targets four days before the selected one, so day 20 scrolls to position 16 and earlier
        // days stay in view. Callers use it only for days above 7, which keeps the position at 4
        // or more.
        int pos = DateUtils.getDayOfMonth(selectedDate) - 4;
        dayLayoutManager.scrollToPosition(pos);
    }

    private void scrollToStart() {
        dayLayoutManager.scrollToPosition(0);
    }

    /**
     * Picking the row that is already selected only closes the popup. Picking a new device clears
     * all lists and then acts on its cloudstatus. "-2" shows the not-opened layout and an all-zero
     * strip, with no load. Any other status resets to today in the current month with dayOffset 0
     * and calls loadCurrentDay. "-1" and "-4" first show a prompt whose setting button opens cloud
     * storage.
     */
    private void onDeviceSelected(int position) {
        int previousSelectedItem = devicePopAdapter.getSelectedPosition();
        if (position == previousSelectedItem) {
            if (devicePopup != null) {
                devicePopup.dismiss();
            }
            return;
        }
        HostDevBean host = devices.get(position);
        selectedDevice = host;
        deviceNameText.setText(host.name);
        Log.i("aaaa", "rv_popwin_list position:" + position);
        if (devicePopup != null) {
            devicePopup.dismiss();
        }
        refreshRecordList(1);
        devicePopAdapter.setSelectedPosition(position);
        if (selectedDevice != null) {
            // cloudstatus is compared with equals on the device value, so it must be non-null
            // here.
            if (selectedDevice.cloudstatus.equals("-2")){
                noCloudLayout.setVisibility(View.VISIBLE);
                cloudContentLayout.setVisibility(View.GONE);
                dayList.setVisibility(View.GONE);
                dayRecordFlags = null;
                // A zero array of the month's length clears every day mark in the strip.
                dayRecordFlags = new byte[DateUtils.getDaysInMonth(selectedDate)];
                dayAdapter.setData(Arrays.copyOf(dayRecordFlags, DateUtils.getDaysInMonth(selectedDate))
                        , DateUtils.getYear(selectedDate)
                        , DateUtils.getMonth(selectedDate)
                        , DateUtils.getDayOfMonth(selectedDate)
                        , DateUtils.getWeekdayIndex(selectedDate));
            } else {
                if (selectedDevice.cloudstatus.equals("-1")) {
                    TipDialog tipDialog = new TipDialog();
                    tipDialog.showMessage(getContext(), getText(R.string.tip).toString(),getString(R.string.cloud_unopen), getText(R.string.cancel).toString(),getText(R.string.setting).toString(),
                            (View.OnClickListener) button -> {
                                IoCtrl.connect(getContext(), getString(R.string.cloud_unactive));
                                tipDialog.dismiss();
                            }, button -> {openCloudStorage(); tipDialog.dismiss(); });
                }else if (selectedDevice.cloudstatus.equals("-4")){
                    TipDialog tipDialog = new TipDialog();
                    tipDialog.showMessage(getContext(), getText(R.string.tip).toString(), getString(R.string.cloud_unactive1), getText(R.string.cancel).toString(),getText(R.string.setting).toString(),
                            (View.OnClickListener) button -> {
                                IoCtrl.connect(getContext(), getString(R.string.cloud_unactive));
                                tipDialog.dismiss();
                            }, button -> {openCloudStorage(); tipDialog.dismiss(); });
                }

                monthText.setText(DateUtils.currentYearMonth());
                noCloudLayout.setVisibility(View.GONE);
                cloudContentLayout.setVisibility(View.VISIBLE);
                dayList.setVisibility(View.VISIBLE);
                loadedDate = selectedDate = DateUtils.today();
                dayOffset = 0;
                loadCurrentDay();
            }
        }
    }

    /**
     * Mode 1 empties all five shared lists first; any other mode only redraws. filterIndex chooses
     * which list goes to the adapter and whose size goes into the status text, and the empty hint
     * shows when that list is empty. For example, filterIndex 2 with three entries in
     * typeTwoRecords hides the hint and reports 3. Values outside 0 to 4 change nothing.
     */
    private void refreshRecordList(int mode) {
        if (mode == 1) {
            allRecords.clear();
            typeOneRecords.clear();
            typeTwoRecords.clear();
            typeThreeRecords.clear();
            typeFiveRecords.clear();
        }

        switch (filterIndex) {
            case 0:
                if (allRecords.isEmpty()) {
                    emptyHint.setVisibility(View.VISIBLE);
                }else{
                    emptyHint.setVisibility(View.GONE);
                }
                updateRecordAdapter(allRecords);
                String record = getString(R.string.record);
                String item = getString(R.string.item);
                String status = String.format("%s:%d %s", record, allRecords.size(), item);
                statusText.setText(status);
                break;

            case 1:
                if (typeOneRecords.isEmpty()) {
                    emptyHint.setVisibility(View.VISIBLE);
                }else{
                    emptyHint.setVisibility(View.GONE);
                }
                updateRecordAdapter(typeOneRecords);
                String record1 = getString(R.string.record);
                String item1 = getString(R.string.item);
                String status1 = String.format("%s:%d %s", record1, typeOneRecords.size(), item1);
                statusText.setText(status1);
                break;

            case 2:
                if (typeTwoRecords.isEmpty()) {
                    emptyHint.setVisibility(View.VISIBLE);
                }else{
                    emptyHint.setVisibility(View.GONE);
                }
                updateRecordAdapter(typeTwoRecords);
                String record2 = getString(R.string.record);
                String item2 = getString(R.string.item);
                String status2 = String.format("%s:%d %s", record2, typeTwoRecords.size(), item2);
                statusText.setText(status2);
                break;

            case 3:
                if (typeThreeRecords.isEmpty() ) {
                    emptyHint.setVisibility(View.VISIBLE);
                }else{
                    emptyHint.setVisibility(View.GONE);
                }
                updateRecordAdapter(typeThreeRecords);
                String record3 = getString(R.string.record);
                String item3 = getString(R.string.item);
                String status3 = String.format("%s:%d %s", record3, typeThreeRecords.size(), item3);
                statusText.setText(status3);
                break;

            case 4:
                if (typeFiveRecords.isEmpty()) {
                    emptyHint.setVisibility(View.VISIBLE);
                }else{
                    emptyHint.setVisibility(View.GONE);
                }
                updateRecordAdapter(typeFiveRecords);
                String record4 = getString(R.string.record);
                String item4 = getString(R.string.item);
                String status4 = String.format("%s:%d %s", record4, typeFiveRecords.size(), item4);
                statusText.setText(status4);
                break;
        }
    }
    /**
     * The popup wraps the same devicePopView each time and drops below the device name. A
     * transparent background with outside touch lets a tap outside close it. The item listener is
     * bound to onDeviceSelected again on every show.
     */
    private void showDevicePopup() {
        devicePopup = new PopupWindow(devicePopView,
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        devicePopup.setFocusable(true);
        devicePopup.setOutsideTouchable(true);
        devicePopup.setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
        devicePopup.showAsDropDown(deviceNameText, 0, 0);

        if (selectedDevice != null && !devices.isEmpty()) {
            int position = devices.indexOf(selectedDevice);
            // The adapter's selection is moved only for a device after the first in the list;
            // index 0 keeps whatever the adapter already holds.
            if (position > 0) {
                devicePopAdapter.setSelectedPosition(position);
            }
        }
        devicePopAdapter.setOnItemClickListener(position -> onDeviceSelected(position));
    }

    /**
     * 事件类型弹出框
     */
    private void showSensorPopup() {
        // Built once on first use; later calls only show it again below the sensor button.
        if (sensorPopup == null) {
            sensorPopup = new PopupWindow(sensorPopView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            sensorPopup.setFocusable(true);
            sensorPopup.setOutsideTouchable(true);
            sensorPopup.setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
        }
        sensorPopup.showAsDropDown(sensorFilterButton, 0, 0);
    }

    /**
     * Final UI step of every fetch, run on the UI thread. It closes the dialog, ends a pending
     * pull-to-refresh, sorts all lists by descending index, marks enabled entries, shows the count
     * and redraws the current filter. An empty result also passes the no-info text to
     * IoCtrl.connect. switchingDay is cleared last, which reopens day taps.
     */
    private void onRecordsLoaded() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        // 结束刷新
        if (refreshLayout != null && refreshing) {
            refreshing = false;
            refreshLayout.finishRefresh();
        }

        if (allRecords.size() > 1) {
            Collections.sort(allRecords, new DescendingRecordComparator());
        }
        if (typeOneRecords.size() > 1) {
            Collections.sort(typeOneRecords, new DescendingRecordComparator());
        }
        if (typeTwoRecords.size() > 1) {
            Collections.sort(typeTwoRecords, new DescendingRecordComparator());
        }
        if (typeThreeRecords.size() > 1) {
            Collections.sort(typeThreeRecords, new DescendingRecordComparator());
        }
        if (typeFiveRecords.size() > 1) {
            Collections.sort(typeFiveRecords, new DescendingRecordComparator());
        }

        // Walks the sorted list and enables the first entry and then only entries whose index is
        // more than 20 below the last enabled one. Indices 100, 90, 79 and 70 become enabled, off,
        // enabled and off, since 100-90 = 10, 100-79 = 21 and 79-70 = 9. An enabled entry with
        // index 0 makes the next entry count as first again.
        int lastRecIndex = 0;
        for (IoCtrl.CommandState state : allRecords) {
            if (lastRecIndex == 0) {
                lastRecIndex = state.index;
                state.enabled = true;
            } else {
                int currRecIndex = state.index;
                if (lastRecIndex - currRecIndex > 20) {
                    state.enabled = true;
                    lastRecIndex = currRecIndex;
                } else {
                    state.enabled = false;
                }
            }
        }

        String record = getString(R.string.record);
        String item = getString(R.string.item);
        String status = String.format("%s:%d %s", record, allRecords.size(), item);
        statusText.setText(status);
        statusText.setVisibility(View.VISIBLE);
        loadingProgress.setVisibility(View.GONE);

        refreshRecordList(0);

        if (allRecords.isEmpty()) {
            IoCtrl.connect(getContext(), getString(R.string.no_info_now));
        }
        switchingDay = false;
    }

    /**
     * Rebuilds devices from HostFragment.devices, leaving out shared devices, and creates a fresh
     * popup adapter with row 0 selected. When no device remains, the device name is hidden. Both
     * onCreateView and refreshCloudList call it, so the popup selection restarts at 0 each time.
     */
    public void loadDevices() {
        devices.clear();
        if (HostFragment.devices != null && !HostFragment.devices.isEmpty()) {
            for (HostDevBean dev : HostFragment.devices) {
                if (!dev.isShareDevice) {
                    this.devices.add(dev);
                }
            }
        }

        if (devices == null || devices.isEmpty()) {
            deviceNameText.setVisibility(View.GONE);
        }

        // 设备名列表Adapter
        devicePopAdapter = new CloudNotifyPopWinAdapter(requireContext(), devices, 0);
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
        devicePopList.setLayoutManager(layoutManager);// 布局管理器。
        layoutManager.setOrientation(RecyclerView.VERTICAL);  // 设置纵向排列
        devicePopList.setAdapter(devicePopAdapter); // 设置适配器
    }

    /**
     * 初始化事件类型
     */
    public void initSensorPopup() {
        // The label order matches filterIndex 0 to 4 in refreshRecordList: all, then the lists fed
        // by types 1/4, 2, 3 and 5.
        List<String> labels = new ArrayList<>(Arrays.asList(
                getString(R.string.allLocalRecords),
                getString(R.string.localRecordings_),
                getString(R.string.motion_),
                getString(R.string.customAlarm_),
                getString(R.string.elementRecognition_)));
        sensorPopAdapter = new SensorPopWinAdapter(requireContext(), labels, 0);
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
        sensorPopList.setLayoutManager(layoutManager);// 布局管理器。
        layoutManager.setOrientation(RecyclerView.VERTICAL);  // 设置纵向排列
        sensorPopList.setAdapter(sensorPopAdapter); // 设置适配器

        sensorPopAdapter.setListener(new SensorPopWinAdapter.OnSensorSelectedListener() {
            @Override
            public void onSensorSelected(int position) {
                int previousSelectedItem = sensorPopAdapter.getSelectedPosition();
                // Tapping the current choice only closes the popup and keeps the lists untouched.
                if (position == previousSelectedItem) {
                    if (sensorPopup != null) {
                        sensorPopup.dismiss();
                    }
                    return;
                }
                TextView tv = devicePopView.findViewById(R.id.tv_sensorname);
                sensorFilterText.setText(labels.get(position));
                Log.i("aaaa", "rv_popwin_list position:" + position);

                sensorPopAdapter.setSelectedPosition(position);
                // The popup position becomes filterIndex and is also handed to
                // recordAdapter.setType. refreshRecordList(0) redraws from the lists already
                // loaded, with no new fetch.
                filterIndex = position;
                recordAdapter.setType(filterIndex);
                refreshRecordList(0);
                if (sensorPopup != null) {
                    sensorPopup.dismiss();
                }
            }
        });

    }

    /**
     * Moves to a tapped day within the shown month and reloads it. The day strip is refreshed with
     * the existing month flags, which are not fetched again, so fetchDayRecords decides from those
     * flags whether the new day has anything to query. The dialog and switchingDay are both
     * cleared later by onRecordsLoaded.
     */
    @Override
    public void onDayClicked(int day) {
        if (!CommUtils.isNetworkConnected(requireContext())) {
            IoCtrl.connect(requireActivity(), getString(R.string.network_unavailable));
            return;
        }

        // 防抖：如果正在切换日期，忽略点击
        if (switchingDay) {
            return;
        }
        switchingDay = true;
        
        // 显示加载对话框
        loadingDialog = new CountdownProgressDialog(getActivity(), getString(R.string.loading), false);
        loadingDialog.show();
        
        // 计算目标日期
        int currentDay = DateUtils.getDayOfMonth(selectedDate);
        // The target is reached by adding the day difference to selectedDate: current day 15 and
        // tapped day 3 give -12 days.
        int dayDiff = day - currentDay;
        selectedDate = DateUtils.addDays(selectedDate, dayDiff);
        Log.i("aaaa", "onDayClicked:" + selectedDate);
        
        // 更新UI：显示加载状态
        dateText.setText(selectedDate);
        loadingProgress.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.GONE);
        
        // 更新日期列表UI
        if (dayRecordFlags == null) {
            // dayRecordFlags为null时创建空数组
            dayRecordFlags = new byte[DateUtils.getDaysInMonth(selectedDate)];
        }
        // Here the flags are passed without Arrays.copyOf, so the strip gets the array itself at
        // whatever length it has.
        dayAdapter.setData(dayRecordFlags
                , DateUtils.getYear(selectedDate)
                , DateUtils.getMonth(selectedDate)
                , DateUtils.getDayOfMonth(selectedDate)
                , DateUtils.getWeekdayIndex(selectedDate));
        
        // 清空旧的记录列表
        refreshRecordList(1);
        
        // 在后台线程加载新日期的录制列表
        new Thread(){
            @Override
            public void run() {
                super.run();
                fetchDayRecords();
            }
        }.start();
    }

    /**
     * Hands a list to recordAdapter together with the selected device and date. The boolean is
     * true only when the int preference did + "_265cloudvideoflag" equals 1, and false when no
     * device is selected. Nothing happens before recordAdapter exists.
     */
    public void updateRecordAdapter( ArrayList arrayList) {
        if (recordAdapter != null) {
            if ( selectedDevice != null) {
                int videoFlag = AppPrefs.getInt(requireContext(), selectedDevice.did + "_265cloudvideoflag");
                recordAdapter.updateData(arrayList, selectedDevice,(videoFlag == 1),selectedDate);
            } else {
                recordAdapter.updateData(arrayList, selectedDevice,false,selectedDate);
            }
        }
        Log.i("aaaa", "P2PLIST notifyAdapter:"+recordAdapter);
    }


    /**
     * Public entry for syncing with the host device list. It returns at once before onCreateView
     * has built the list and the adapter. With no devices it clears and hides everything. A
     * missing or removed selection falls back to the first device for today with a full reload. A
     * kept selection reloads only when the day has changed since loadedDate.
     */
    public void refreshCloudList() {
        if (recordList == null || recordAdapter == null) {
            return;
        }
        Log.i("aaaa","refresh_cloud_list");
        loadDevices();

        if (devices.isEmpty()) {
            selectedDevice = null;
            dayRecordFlags = new byte[DateUtils.getDaysInMonth(selectedDate)];
            dayAdapter.setData(dayRecordFlags
                    , DateUtils.getYear(selectedDate)
                    , DateUtils.getMonth(selectedDate)
                    , DateUtils.getDayOfMonth(selectedDate)
                    , DateUtils.getWeekdayIndex(selectedDate));
            refreshRecordList(1);
            deviceNameText.setVisibility(View.GONE);
            noCloudLayout.setVisibility(View.GONE);
            cloudContentLayout.setVisibility(View.GONE);
            dayList.setVisibility(View.GONE);
        } else {
            deviceNameText.setVisibility(View.VISIBLE);
            if (selectedDevice != null) {
                int selectedDevPos = devices.indexOf(selectedDevice);
                // indexOf gives -1 when the previous device is no longer in the list, for example
                // after it was removed or became shared, since loadDevices drops shared devices.
                if (selectedDevPos == -1) {
                    selectedDevice = devices.get(0);
                    refreshRecordList(1);
                    loadedDate = selectedDate = DateUtils.today();
                    dayOffset = 0;

                    monthText.setText(DateUtils.currentYearMonth());
                    deviceNameText.setText(selectedDevice.name);
                    AppPrefs.setTextColorRes(requireContext(), deviceNameText, R.color.tv_s_blue);
                    int videoFlag = AppPrefs.getInt(requireContext(), selectedDevice.did + "_265cloudvideoflag");
                    recordAdapter.updateData(allRecords, selectedDevice,(videoFlag == 1),selectedDate);
                    if (selectedDevice.cloudstatus.equals("-2")){//未开通云录像
                        noCloudLayout.setVisibility(View.VISIBLE);
                        cloudContentLayout.setVisibility(View.GONE);
                        dayList.setVisibility(View.GONE);
                    } else {
                        noCloudLayout.setVisibility(View.GONE);
                        cloudContentLayout.setVisibility(View.VISIBLE);
                        dayList.setVisibility(View.VISIBLE);
                        loadCurrentDay();
                    }

                } else {
                    deviceNameText.setText(selectedDevice.name);
                    // 后台运行刷新云消息月标识和当天记录
                    if (!loadedDate.equals(DateUtils.today())) {
                        Log.i("aaaa","背景运行刷新云消息月标识和当天记录");
                        refreshRecordList(1);
                        loadedDate = selectedDate = DateUtils.today();
                        loadCurrentDay();
                    }
                }

                if (reloadPending) {
                    // Only statuses "0" and "-4" reopen the day view; the flag is reset whatever
                    // the status.
                    if (selectedDevice.cloudstatus.equals("0") || selectedDevice.cloudstatus.equals("-4")){
                        cloudContentLayout.setVisibility(View.VISIBLE);
                        noCloudLayout.setVisibility(View.GONE);
                        dayList.setVisibility(View.VISIBLE);
                        loadCurrentDay();
                    }
                    reloadPending = false;
                }

            } else {
                // No device was selected before, so the first device is taken and today is loaded
                // the same way as in the fallback branch above.
                refreshRecordList(1);
                loadedDate = selectedDate = DateUtils.today();
                monthText.setText(DateUtils.currentYearMonth());

                selectedDevice = devices.get(0);
                deviceNameText.setText(selectedDevice.name);
                AppPrefs.setTextColorRes(requireContext(), deviceNameText, R.color.text_title);
                int videoFlag = AppPrefs.getInt(requireContext(), selectedDevice.did + "_265cloudvideoflag");
                recordAdapter.updateData(allRecords, selectedDevice,(videoFlag == 1),selectedDate);
                if (selectedDevice.cloudstatus.equals("-2")){//未开通云录像
                    noCloudLayout.setVisibility(View.VISIBLE);
                    cloudContentLayout.setVisibility(View.GONE);
                    dayList.setVisibility(View.GONE);
                } else {
                    noCloudLayout.setVisibility(View.GONE);
                    cloudContentLayout.setVisibility(View.VISIBLE);
                    dayList.setVisibility(View.VISIBLE);
                    loadCurrentDay();
                }
            }
        }


    }

    /**
     * Storage callback carrying six text blocks. flags is compared with the selected day of the
     * month, so results for another day are dropped; for example, flags 14 while day 15 is
     * selected does nothing. Parsing and onRecordsLoaded run in one UI runnable, so the lists are
     * complete before they are sorted and counted. Nothing runs once the fragment has detached.
     */
    @Override
    public void onItemReady(String rec_1, String rec_2, String rec_3, String rec_4, String rec_5, String rec_6, boolean isDayList, int flags) {
        if (flags == DateUtils.getDayOfMonth(selectedDate)) {
            if (getActivity() != null) {
                requireActivity().runOnUiThread(() -> {
                    parseRecords(rec_1, 1);
                    parseRecords(rec_2, 2);
                    parseRecords(rec_3, 3);
                    parseRecords(rec_4, 4);
                    parseRecords(rec_5, 5);
                    parseRecords(rec_6, 6);
                    onRecordsLoaded();
                });
            }
        }
    }

    @SuppressLint({"NonConstantResourceId", "DefaultLocale"})
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Next-month arrow. It is refused offline, without a device, and when already at the
            // current month (dayOffset >= 0). A device with status "-2" opens cloud storage
            // instead of moving.
            case R.id.iv_next_day:// 下一个月
                if (!CommUtils.isNetworkConnected(requireContext())) {
                    IoCtrl.connect(requireActivity(), getString(R.string.network_unavailable));
                    return;
                }

                if (selectedDevice == null) {
                    IoCtrl.connect(requireActivity(), getString(R.string.add_at_lest_one_device));
                    return;
                }
//                当前没开通云则点击下一天并跳转到开通页面
                if (selectedDevice.cloudstatus.equals("-2")){
                    openCloudStorage();
                    break;
                }

                if (dayOffset >= 0) {
                    IoCtrl.connect(requireContext(), getString(R.string.last_cloud_date));
                    return;
                }

                int year = DateUtils.getYear(selectedDate);
                int month = DateUtils.getMonth(selectedDate);
                // December wraps to January of the next year; any other month just adds one, and
                // the date starts on the 1st.
                if (month == 12) {
                    year++;
                    month = 1;
                    selectedDate = String.format("%d-%02d-%02d", year, month , 1);
                } else {
                    month++;
                    selectedDate = String.format("%d-%02d-%02d", year, month, 1);
                }

                int maxDays = DateUtils.getDaysInMonth(String.format("%d-%02d-%02d", year, month, 1));
                dayOffset++;

                // 更新日期列表UI和录制列表
                refreshRecordList(1);
                monthText.setText(String.format("%d-%02d", year, month));
                // Flags for the new month come from downloadBytes, keyed by did, year and month.
                dayRecordFlags = selectedDevice.obsManager.downloadBytes(selectedDevice.did, DateUtils.getYear(selectedDate), DateUtils.getMonth(selectedDate));
                loadingProgress.setVisibility(View.VISIBLE);

                if (dayRecordFlags != null) {
                    boolean hasRecords = false;
                    // Scans from the last day down and selects the latest flagged day. In a 30-day
                    // month with only days 4 and 17 flagged, it stops at 17.
                    for (int i = maxDays; i > 0; i--) {
                        if (dayRecordFlags[i - 1] == 1) {
                            selectedDate = String.format("%d-%02d-%02d", year, month, i);
                            dateText.setText(selectedDate);
                            hasRecords = true;
                            break;
                        }
                    }

                    if (hasRecords) {
                        loadingDialog = new CountdownProgressDialog(getActivity(), getString(R.string.loading), false);
                        loadingDialog.show();
                        new Thread(){
                            @Override
                            public void run() {
                                super.run();
                                fetchDayRecords();
                            }
                        }.start();
                    } else {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        String record = getString(R.string.record);
                        String item = getString(R.string.item);
                        String status = String.format("%s:%d %s", record, allRecords.size(), item);
                        statusText.setText(status);
                        statusText.setVisibility(View.VISIBLE);

                        IoCtrl.connect(getContext(), getString(R.string.no_info_now));

                        loadingProgress.setVisibility(View.GONE);
                    }
                } else {
                    // With no flags the month is shown with no marked days, and selectedDate stays
                    // on the 1st.
                    dayRecordFlags = new byte[DateUtils.getDaysInMonth(selectedDate)];
                }

                dayAdapter.setData(Arrays.copyOf(dayRecordFlags, DateUtils.getDaysInMonth(selectedDate))
                        , DateUtils.getYear(selectedDate)
                        , DateUtils.getMonth(selectedDate)
                        , DateUtils.getDayOfMonth(selectedDate)
                        , DateUtils.getWeekdayIndex(selectedDate));

                // Days after the 7th scroll so a few earlier days stay visible; earlier days
                // scroll to the start.
                if (DateUtils.getDayOfMonth(selectedDate) > 7) {
                    dayList.post(() -> scrollToNearDay());
                } else {
                    dayList.post(() -> scrollToStart());
                }
                break;

            // Previous-month arrow. It uses the same checks as the next arrow, except that it is
            // refused when dayOffset is already -1.
            case R.id.iv_last_day:// 上一个月
                if (!CommUtils.isNetworkConnected(requireContext())) {
                    IoCtrl.connect(requireActivity(), getString(R.string.network_unavailable));
                    return;
                }

                if (selectedDevice == null) {
                    IoCtrl.connect(requireActivity(), getString(R.string.add_at_lest_one_device));
                    return;
                }
//                当前没开通云则点击上一天并跳转到开通页面
                if (selectedDevice.cloudstatus.equals("-2")){
                    openCloudStorage();
                    break;
                }

                if (dayOffset == -1) {
                    IoCtrl.connect(requireContext(), getString(R.string.end_of_record));
                    return;
                }

                year = DateUtils.getYear(selectedDate);
                month = DateUtils.getMonth(selectedDate);
                // January wraps to December of the previous year with 31 days. Other months start
                // at their own last day, for example 30 for a 30-day month.
                if (month == 1) {
                    year--;
                    month = 12;
                    maxDays = 31;
                    selectedDate = String.format("%d-%02d-%02d", year, month, 31);
                } else {
                    month--;
                    maxDays = DateUtils.getDaysInMonth(String.format("%d-%02d-%02d", year, month, 1));
                    selectedDate = String.format("%d-%02d-%02d", year, month, maxDays);
                }

                dayOffset--;

                // 更新日期列表UI和录制列表
                refreshRecordList(1);
                monthText.setText(String.format("%d-%02d", year, month));
                dayRecordFlags = selectedDevice.obsManager.downloadBytes(selectedDevice.did, DateUtils.getYear(selectedDate), DateUtils.getMonth(selectedDate));
                loadingProgress.setVisibility(View.VISIBLE);

                if (dayRecordFlags != null) {
                    boolean hasRecords = false;
                    // Same latest-flagged-day scan as for the next month. Without a hit,
                    // selectedDate stays on the month's last day.
                    for (int i = maxDays; i > 0; i--) {
                        if (dayRecordFlags[i - 1] == 1) {
                            selectedDate = String.format("%d-%02d-%02d", year, month, i);
                            hasRecords = true;
                            break;
                        }
                    }

                    // The date label is updated whether or not a flagged day was found.
                    dateText.setText(selectedDate);
                    if (hasRecords) {
                        loadingDialog = new CountdownProgressDialog(getActivity(), getString(R.string.loading), false);
                        loadingDialog.show();
                        new Thread(){
                            @Override
                            public void run() {
                                super.run();
                                fetchDayRecords();
                            }
                        }.start();
                    } else {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        String record = getString(R.string.record);
                        String item = getString(R.string.item);
                        String status = String.format("%s:%d %s", record, allRecords.size(), item);
                        statusText.setText(status);
                        statusText.setVisibility(View.VISIBLE);
                        IoCtrl.connect(getContext(), getString(R.string.no_info_now));
                        loadingProgress.setVisibility(View.GONE);
                    }
                } else {
                    dayRecordFlags = new byte[DateUtils.getDaysInMonth(selectedDate)];
                }

                dayAdapter.setData(Arrays.copyOf(dayRecordFlags, DateUtils.getDaysInMonth(selectedDate))
                        , DateUtils.getYear(selectedDate)
                        , DateUtils.getMonth(selectedDate)
                        , DateUtils.getDayOfMonth(selectedDate)
                        , DateUtils.getWeekdayIndex(selectedDate));
                // Scrolls the RecyclerView directly to day minus one, without posting, unlike the
                // next-month branch.
                if (DateUtils.getDayOfMonth(selectedDate) > 7) {
                    dayList.scrollToPosition(DateUtils.getDayOfMonth(selectedDate) - 1);
                } else {
                    dayList.scrollToPosition(0);
                }
                break;

            case R.id.tv_setting_cloud:
                openCloudStorage();
                break;

            case R.id.tv_dev_name:// 设备按钮
                showDevicePopup();
                break;

            case R.id.sensor_button:// 事件类型按钮
                showSensorPopup();
                break;
        }
    }

    /**
     * Sorts by descending index. For indices 5 and 9, compare returns Long.compare(9, 5) > 0, so 9
     * comes first.
     */
    private class DescendingRecordComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            IoCtrl.CommandState state1 = (IoCtrl.CommandState) o1;
            IoCtrl.CommandState state2 = (IoCtrl.CommandState) o2;

            return Long.compare(state2.index, state1.index);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The popup views are inflated before loadDevices and initSensorPopup, which need their lists.
     * dayAdapter and recordAdapter are created before loadCurrentDay, which writes to both. The
     * first load runs only when a device exists and MainActivity.currentTabIndex is 1; otherwise
     * the device name and the content are hidden.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_linkage_cloud, container, false);
        recordList = v.findViewById(R.id.rv_record_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recordList.setLayoutManager(layoutManager);// 布局管理器。
        layoutManager.setOrientation(RecyclerView.VERTICAL);  // 设置纵向排列

        deviceSelector = v.findViewById(R.id.device_button);
        deviceSelector.setOnClickListener(this);
        monthText = v.findViewById(R.id.tv_that_day_date);
        previousDayButton = v.findViewById(R.id.iv_last_day);
        nextDayButton = v.findViewById(R.id.iv_next_day);
        previousDayButton.setOnClickListener(this);
        nextDayButton.setOnClickListener(this);
        dateText = v.findViewById(R.id.tv_the_date);
        statusText = v.findViewById(R.id.tv_cloud_tips);
        loadingProgress = v.findViewById(R.id.pb_loading);
        noCloudLayout = v.findViewById(R.id.layout_non_record);
        extraLayout = v.findViewById(R.id.video_cloud_layout);
        cloudContentLayout = v.findViewById(R.id.rl_bottom_cloud_layout);
        dayList = v.findViewById(R.id.rv_date_list);
        cloudSettingsText = v.findViewById(R.id.tv_setting_cloud);
        cloudSettingsText.setOnClickListener(this);

        headerLayout = v.findViewById(R.id.header_layout);
        deviceNameText = v.findViewById(R.id.tv_dev_name);
        devicePopView = View.inflate(requireContext(), R.layout.layout_popwin, null);
        devicePopList = devicePopView.findViewById(R.id.rv_popwin_list);

        sensorPopView = View.inflate(requireContext(), R.layout.layout_popwin, null);
        sensorPopList = sensorPopView.findViewById(R.id.rv_popwin_list);

        loadDevices();
        deviceNameText.setOnClickListener(this);
        emptyHint = v.findViewById(R.id.no_info_layout);
        sensorFilterButton = v.findViewById(R.id.sensor_button);
        sensorFilterButton.setOnClickListener(this);
        sensorFilterText = v.findViewById(R.id.tv_sensor_type);
        initSensorPopup();

        dayLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        dayList.setLayoutManager(dayLayoutManager);

        loadedDate = selectedDate = DateUtils.today();
        monthText.setText(DateUtils.currentYearMonth());

        // The strip starts with all-zero flags for the current month until loadCurrentDay or
        // onBytesReady supplies real ones.
        dayRecordFlags = new byte[DateUtils.getDaysInMonth(selectedDate)];
        dayAdapter = new DayAdapter(getContext(), dayRecordFlags, DateUtils.getYear(selectedDate), DateUtils.getMonth(selectedDate), DateUtils.getDayOfMonth(selectedDate), this);
        dayList.setAdapter(dayAdapter);

        if (!devices.isEmpty()) {
            selectedDevice = devices.get(0);
        } else {
            IoCtrl.connect(getContext(), getString(R.string.add_at_lest_one_device));
        }
        // recordAdapter is built around the static allRecords list and the handler. selectedDevice
        // may still be null here when there are no devices.
        recordAdapter = new P2PNotifyAdapter(getContext(), selectedDevice, filterIndex, allRecords,false,selectedDate,handler);
        recordList.setAdapter(recordAdapter);

        if (selectedDevice != null && MainActivity.currentTabIndex == 1) {
            if (selectedDevice.cloudstatus.equals("-2")){//未开通云录像
                noCloudLayout.setVisibility(View.VISIBLE);
                cloudContentLayout.setVisibility(View.GONE);
                dayList.setVisibility(View.GONE);
                // For a device whose cloud service is not opened, the layout is anchored below the
                // header and given a top padding of 50 pixels.
                RelativeLayout.LayoutParams nonRecordLayoutParams = (RelativeLayout.LayoutParams) noCloudLayout.getLayoutParams();
                nonRecordLayoutParams.removeRule(RelativeLayout.BELOW);
                nonRecordLayoutParams.addRule(RelativeLayout.BELOW, R.id.header_layout);
                noCloudLayout.setLayoutParams(nonRecordLayoutParams);
                noCloudLayout.setPadding(0,50,0,0);
            } else{
                if (selectedDevice.cloudstatus.equals("-1")) {
                    TipDialog tipDialog = new TipDialog();
                    tipDialog.showMessage(getContext(), getText(R.string.tip).toString(),getString(R.string.cloud_unopen), getText(R.string.cancel).toString(),getText(R.string.setting).toString(),
                            (View.OnClickListener) button -> {
                                IoCtrl.connect(getContext(), getString(R.string.cloud_unactive));
                                tipDialog.dismiss();

                            }, button -> {openCloudStorage(); tipDialog.dismiss(); });
                }else if(selectedDevice.cloudstatus.equals("-4")) {
                    TipDialog tipDialog = new TipDialog();
                    tipDialog.showMessage(getContext(), getText(R.string.tip).toString(), getString(R.string.cloud_unactive1), getText(R.string.cancel).toString(),getText(R.string.setting).toString(),
                            (View.OnClickListener) button -> {
                                IoCtrl.connect(getContext(), getString(R.string.cloud_unactive));
                                tipDialog.dismiss();

                            }, button -> {openCloudStorage(); tipDialog.dismiss(); });
                }


                noCloudLayout.setVisibility(View.GONE);
                loadCurrentDay();
            }
            deviceNameText.setText(selectedDevice.name);
            AppPrefs.setTextColorRes(requireContext(), deviceNameText, R.color.tv_s_blue);
            deviceNameText.setOnClickListener(this);
            deviceNameText.setVisibility(View.VISIBLE);
        } else {
            deviceNameText.setVisibility(View.GONE);
            noCloudLayout.setVisibility(View.GONE);
            cloudContentLayout.setVisibility(View.GONE);
            dayList.setVisibility(View.GONE);
        }

        // The refresh listener is attached last, after every view its callback touches has been
        // looked up.
        initRefreshLayout(v);

        setHasOptionsMenu(true);// 设置fragment可显示菜单项，这句话必须有，不然不会显示

        return v;

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) { // 对当时选中的MenuItem进行响应
        switch (item.getItemId()) {

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onResume() {
        super.onResume();
        if (selectedDevice != null && selectedDevice.obsManager != null) {
            selectedDevice.obsManager.setListener(this);
        }
        if (reloadPending) {
            if (MainActivity.currentTabIndex == 1) {
                if (selectedDevice.cloudstatus.equals("0") || selectedDevice.cloudstatus.equals("-4")){
                    cloudContentLayout.setVisibility(View.VISIBLE);
                    noCloudLayout.setVisibility(View.GONE);
                    dayList.setVisibility(View.VISIBLE);
                    loadCurrentDay();
                }
                reloadPending = false;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The storage listener is released with the fragment, so no late callback reaches it.
        if (selectedDevice != null && selectedDevice.obsManager != null && selectedDevice.obsManager.listener == this) {
            selectedDevice.obsManager.setListener(null);
        }
    }

    @Override
    public void onBytesReady(byte[] bytes) {
        if (getActivity() == null) {
            return;
        }

        requireActivity().runOnUiThread(new Runnable() {
            // Same scroll as scrollToSelectedDay, to position day minus one.
            private void scrollToSelected() {
                int pos = DateUtils.getDayOfMonth(selectedDate) - 1;
                dayLayoutManager.scrollToPosition(pos);
            }

            @Override
            public void run() {
                CloudNotifyFragment.this.dayRecordFlags = bytes;
                // The raw array is read at day minus one, before any trimming to the month length.
                if (CloudNotifyFragment.this.dayRecordFlags[DateUtils.getDayOfMonth(selectedDate) - 1] == 1) {
                    new Thread(){
                        @Override
                        public void run() {
                            super.run();
                            fetchDayRecords();
                        }
                    }.start();
                } else {
                    if (CloudNotifyFragment.this.loadingDialog != null) {
                        CloudNotifyFragment.this.loadingDialog.dismiss();
                        CloudNotifyFragment.this.loadingDialog = null;
                    }

                    String record = CloudNotifyFragment.this.getString(R.string.record);
                    String item = CloudNotifyFragment.this.getString(R.string.item);
                    String status = String.format("%s:%d %s", record, CloudNotifyFragment.allRecords.size(), item);
                    statusText.setText(status);
                    statusText.setVisibility(View.VISIBLE);

                    IoCtrl.connect(requireContext(), CloudNotifyFragment.this.getString(R.string.no_info_now));
                    loadingProgress.setVisibility(View.GONE);
                }
                // copyOf fits the array to the month, so a 31-byte array for a 28-day month keeps
                // its first 28 bytes and a shorter one is padded with zeros.
                CloudNotifyFragment.this.dayAdapter.setData(Arrays.copyOf(CloudNotifyFragment.this.dayRecordFlags, DateUtils.getDaysInMonth(CloudNotifyFragment.this.selectedDate))
                        , DateUtils.getYear(CloudNotifyFragment.this.selectedDate)
                        , DateUtils.getMonth(CloudNotifyFragment.this.selectedDate)
                        , DateUtils.getDayOfMonth(CloudNotifyFragment.this.selectedDate)
                        , DateUtils.getWeekdayIndex(CloudNotifyFragment.this.selectedDate));
                dayList.post(() -> scrollToSelected());
            }
        });

    }
}
