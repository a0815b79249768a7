/*
 * Lets the user pick a day that has recordings on a month calendar for one camera, then returns
 * that day to the calling activity. onCreate reads the device, channel, day flags and starting day
 * from the intent, builds the list of selectable months and fills a MyCalendar view. The prev/next
 * buttons and the month picker change the shared fields year, month, monthOffset and
 * selectedCalendar. They then redraw the calendar with flags downloaded from cloud storage, with
 * flags from a device request (command 1287, answered as 1288), or with the flags already held.
 * Camera callbacks are posted to uiHandler on the main thread, which tracks connection state, logs
 * in and applies replies, and the callbacks are received only between onResume and onPause.
 */
package com.tortarix.ipcam.android.device.liveviewandplayback;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;

import app.db.DatabaseHelper;
import app.ui.CountdownProgressDialog;
import app.ui.InputDialog;
import app.util.BcdUtils;
import app.util.CommUtils;
import app.util.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class SelectDayActivity extends AppCompatActivity implements MyCalendar.OnDaySelectListener, IpCamInterFace, View.OnClickListener {
    /**
     * Arrives in the intent extra "flag", is replaced whenever a month is loaded from the cloud or
     * from a 1288 reply, and is returned along with the chosen day.
     */
    private byte[] dayFlags;//每天是否有录像的标志
    private int deviceType;
    private String deviceId;
    private int channel;
    private String selectedDay = "";//选中的日期
    private MyCalendar calendarView;
    private LinearLayout calendarContainer;
    private TextView titleText;
    private SimpleDateFormat dateFormat;
    private IpCamManager ipCamManager;
    private String today;
    /**
     * Comes from the "iscloudflag" extra. It switches to cloud downloads, skips the device online
     * checks and limits browsing to one month back instead of 36.
     */
    private boolean isCloudMode = false;
    /**
     * Holds year-month strings. Index i is the month i months before the current one, so a picker
     * index equals -monthOffset.
     */
    private ArrayList monthOptions = new ArrayList();
    private Calendar selectedCalendar;
    private TextView prevButton, nextButton, yearText, monthText;
    private TextView weekLabel1, weekLabel2, weekLabel3, weekLabel4, weekLabel5, weekLabel6, weekLabel7;
    LinearLayout  titleLayout, pickerLayout;
    /**
     * monthOffset counts the months from the current month to the shown one and is 0 or negative;
     * year and month hold the shown month, with month 1-based.
     */
    private int monthOffset = 0, year , month ;
    /**
     * Equals 86,400,000.
     */
    private long MILLI_SECONDS_OF_EACH_DAY = 24 * 60 * 60 * 1000;


    private CountdownProgressDialog loadingDialog;
    private HostDevBean hostDevice;

    @Override
    public void onCmdIn(P2p_Action_Response response) {
        // Forwards command replies to the main thread. The first ioCtrlType value becomes msg.what
        // and the payload goes under "resp", so uiHandler sees command codes and connect codes in
        // one switch.
        if (response != null) {
            byte[] data = response.ret_CmdIn.data;
            int[] ioType = response.ret_CmdIn.ioCtrlType;
            String did = response.did;

            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", data);

            Message msg = uiHandler.obtainMessage();
            msg.what = ioType[0];
            msg.setData(bundle);
            uiHandler.sendMessage(msg);
        }
    }

    @Override
    public void onCmdOut(P2p_Action_Response response) {

    }

    @Override
    public void onLanSearch(ArrayList arrayList) {

    }

    @Override
    public void onVideo(P2p_Action_Response response) {

    }

    @Override
    public void onConnect(P2p_Action_Response response) {
        // Connection changes take the same message path, with ret_Connect as msg.what and a null
        // payload; uiHandler cases 0 to 3 handle them.
        if (response != null) {
            String did = response.did;

            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", null);
            Message msg = uiHandler.obtainMessage();
            msg.what = response.ret_Connect;
            msg.setData(bundle);
            uiHandler.sendMessage(msg);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_day_activity);

        ipCamManager = IpCamManager.getInstance();
        // Without the shared manager the screen cannot send commands, so it shows a message and
        // closes before reading any extras.
        if (ipCamManager == null) {
            IoCtrl.connect(this, getString(R.string.ipcam_error));
            finish();
            return;
        }


        Intent intent = getIntent();
        if (intent != null) {
            dayFlags = intent.getByteArrayExtra("flag");
            deviceId = intent.getStringExtra("_did");
            channel = intent.getIntExtra("ch", 0);
            selectedDay = intent.getStringExtra("selday");
            deviceType = intent.getIntExtra("type", 0);
            isCloudMode = intent.getBooleanExtra("iscloudflag",false);

            hostDevice = HostFragment.findDevice(deviceId);
        }

        // hostDevice is null when there is no intent or when HostFragment.findDevice does not know
        // the id; everything below needs the device, so the screen closes.
        if (hostDevice == null) {
            finish();

            return;
        }

        // Must run before initViews so the month picker has its list.
        loadMonthOptions();

        // today must be set before initViews, which compares it with the selected day to compute
        // monthOffset.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        today = dateFormat.format(new Date());
        initViews();
    }

    /**
     * Starts monthOptions with the current month and steps back one month per pass, rolling
     * January into December of the previous year. This gives 37 entries for device playback and 2
     * in cloud mode, matching the limits checked in ButtonOnClickListener. Example: a current
     * month of 2024-01 yields "2024-01", "2023-12", "2023-11" and so on.
     */
    private void loadMonthOptions(){
        String currentyearmonth = DateUtils.currentYearMonth();
        monthOptions.add(currentyearmonth);
        // Parsing expects the year in characters 0-3 and the month in characters 5-6 of the string
        // from DateUtils.currentYearMonth; these locals shadow the year and month fields.
        int year = Integer.parseInt(currentyearmonth.substring(0, 4));
        int month = Integer.parseInt(currentyearmonth.substring(5, 7));

        for (int i=0;i<(isCloudMode?1:36);i++){
            if (month == 1) {
                year--;
                month = 12;
            } else {
                month--;
            }

            String item1;
            item1 = String.format("%d-%02d", year, month);
            monthOptions.add(item1);
        }

        Log.i("aaaa","options1Items:"+monthOptions.toString());
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        titleText = (TextView) findViewById(R.id.task_title);
        titleText.setText(R.string.title_selectdate);
        calendarContainer = (LinearLayout) findViewById(R.id.calendar_container);
        toolbar.setNavigationIcon(R.mipmap.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        prevButton  = (TextView) findViewById(R.id.calendar_prev_button);
        nextButton = (TextView) findViewById(R.id.calendar_next_button);

        yearText = (TextView) findViewById(R.id.picker_year);
        monthText = (TextView) findViewById(R.id.picker_month);
        // titleBar
        titleLayout = (LinearLayout) findViewById(R.id.title_bar);
        titleLayout.setVisibility(View.VISIBLE);
        // picker
        boolean ruifromwest = DateUtils.getLanguageCode(this).contains("ru")?true:false;
        boolean ruifromwest2 = DateUtils.getLanguageCode(this).contains("pt") || DateUtils.getLanguageCode(this).contains("es")?true:false;
        int textSize = 13;
        if (ruifromwest){
            textSize = 10;
        }
        if (ruifromwest2){
            textSize = 11;
        }

        weekLabel1 = (TextView) findViewById(R.id.week_day1);
        weekLabel2 = (TextView) findViewById(R.id.week_day2);
        weekLabel3 = (TextView) findViewById(R.id.week_day3);
        weekLabel4 = (TextView) findViewById(R.id.week_day4);
        weekLabel5 = (TextView) findViewById(R.id.week_day5);
        weekLabel6 = (TextView) findViewById(R.id.week_day6);
        weekLabel7 = (TextView) findViewById(R.id.week_day7);
        weekLabel1.setTextSize(textSize);
        weekLabel2.setTextSize(textSize);
        weekLabel3.setTextSize(textSize);
        weekLabel4.setTextSize(textSize);
        weekLabel5.setTextSize(textSize);
        weekLabel6.setTextSize(textSize);
        weekLabel7.setTextSize(textSize);

        pickerLayout = (LinearLayout) findViewById(R.id.picker_yearandmonth);
        pickerLayout.setOnClickListener(this);

        Calendar cal_selected = Calendar.getInstance();
        // The day from the "selday" extra is set at 12:00:00. Calendar months are 0-based, hence
        // the -1 here and the +1 below.
        cal_selected.set(DateUtils.getYear(selectedDay), DateUtils.getMonth(selectedDay)-1, DateUtils.getDayOfMonth(selectedDay),12,0,0);
        Calendar cal2 = cal_selected;
        year = cal2.get(Calendar.YEAR);
        month = cal2.get(Calendar.MONTH) + 1;
        if (month == 0) {
            monthText.setText("-12");
            yearText.setText(String.valueOf(year-1));
        } else if (month<10) {
            monthText.setText("-0"+ month);
            yearText.setText(String.valueOf(year));
        } else {
            monthText.setText("-"+String.valueOf(month));
            yearText.setText(String.valueOf(year));
        }
        selectedCalendar = cal2;
        // Example: a selected day in 2023-11 with today in 2024-02 gives ((2023-2024)*12 + 11) - 2
        // = -3, so the month picker opens at index 3.
        monthOffset = (((year - Integer.parseInt(today.substring(0,4)))*12) + month) - Integer.parseInt(today.substring(5,7));
        Log.i("aaaa","selindex:"+monthOffset);
        // The -1 and 1 are the directions that ButtonOnClickListener tests.
        prevButton.setOnClickListener(new ButtonOnClickListener(-1));
        nextButton.setOnClickListener(new ButtonOnClickListener(1));

        initCalendar();
    }

    private void initCalendar() {
        // The calendar starts from the intent's flags and selected day; onDaySelected receives its
        // taps.
        calendarView = new MyCalendar(this);
        calendarView.initData(dayFlags,selectedDay,true);
        calendarView.setOnDaySelectListener(this);
        calendarContainer.addView(calendarView);
    }


    /**
     * Returns true only for online state 2. States 1 and 0 show a status message, state 3 opens a
     * password dialog, and any other value such as 5 returns false silently.
     */
    public boolean checkDeviceOnline(Context context, HostDevBean device) {
        if (device.online == 2) {//在线
            return true;
        } else if (device.online == 1) {//连接中
            IoCtrl.connect(context, context.getString(R.string.device_status_connecting));
        } else if (device.online == 3) {//密码错误
            InputDialog dialog = new InputDialog();
            dialog.showConfirm(context, context.getString(R.string.password_error), context.getString(R.string.cancel), context.getString(R.string.sure), new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                }
            }, new View.OnClickListener() {//重新输入密码

                @Override
                public void onClick(View v) {
                    // The new password is stored on the device and iswrongpwd is set before
                    // reconnecting. When the 16 login reply succeeds, uiHandler sees the flag and
                    // saves the password to the database.
                    dialog.dismiss();
                    String text = dialog.getInputText();
                    device.pw = text;
                    device.iswrongpwd = true;

                    ipCamManager.connect(device.did, device.pw);
                }
            });

        } else if (device.online == 0) {

            IoCtrl.connect(context, context.getString(R.string.device_status_offline));
        }
        return false;
    }

    @Override
    public void onDaySelected(View view, String day) {
        // Cloud recordings do not need the camera, so only device playback checks online state
        // first.
        if (!isCloudMode) {//非云模式，需要判断设备状态

            if (!checkDeviceOnline(this, hostDevice)) {
                return;
            }
        }

        // Splits day at its last '-'. The part before it is compared with today and returned as
        // "date", and the part after it is tested against "0".
        String choosedyearmonth = day.substring(0,day.lastIndexOf("-"));
        String choosedday = day.substring(day.lastIndexOf("-") + 1,day.length());

        if (hostDevice.issupportmonthflag || isCloudMode) {

            try {
                // With month flags or cloud mode, a later date or a day part of "0" is refused
                // with a message.
                if (dateFormat.parse(choosedyearmonth).getTime() > dateFormat.parse(today).getTime() || choosedday.equals("0")) {
                    IoCtrl.connect(this,getString(R.string.device_video_not_exsit));
                    return;
                }

                if ((dateFormat.parse(choosedyearmonth).getTime() - dateFormat.parse(today).getTime()) / MILLI_SECONDS_OF_EACH_DAY > 90) {

                    return;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {

            // Without month flags, a future day is ignored with no message.
            Date date1 = DateUtils.parseDate(day);
            if (date1.getTime() > DateUtils.parseDate(today).getTime()) {
                return;
            }

        }

        TextView date = (TextView) view.findViewById(R.id.gridView_day_list_item_day);
        //用高亮的方式标记一下当前选的是哪一天
        date.setTextColor(getResources().getColor(com.kwad.sdk.R.color.white));
        date.setBackgroundColor(getResources().getColor(R.color.light_grey));

        // The result carries the date part and the flags currently held, which may differ from the
        // ones received if another month was loaded.
        Bundle bundle = new Bundle();
        bundle.putString("date", choosedyearmonth);//回传含年月日的日期
        bundle.putByteArray("flag", dayFlags);//把录像标记传回
        Intent intent = new Intent();
        intent.putExtras(bundle);
        this.setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Moves the shown month one step. A direction of -1 goes back and any other value goes
     * forward, then the calendar is reloaded for the new month.
     */
    class ButtonOnClickListener implements View.OnClickListener {
        private int direction;

        public ButtonOnClickListener(int direction) {
            super();
            this.direction = direction;
        }

        @Override
        public void onClick(View v) {
            if (!isCloudMode){
                if (!checkDeviceOnline(SelectDayActivity.this, hostDevice)) {
                    return;
                }
            }

            if (direction == -1) {//up
                // The back limits match the monthOptions sizes: one month in cloud mode and 36
                // months on the device.
                if (isCloudMode && monthOffset == -1){//云模式
                    IoCtrl.connect(SelectDayActivity.this,getString(R.string.no_pre_video));
                    return;
                }
                if (!isCloudMode && monthOffset == -36){//设备回放模式
                    IoCtrl.connect(SelectDayActivity.this,getString(R.string.no_pre_video_36));
                    return;
                }
                // monthOffset and month change together; year is not touched here.
                monthOffset--;
                int currentY = year;
                int currentM = month - 1;

                month --;

                Date dateNow = DateUtils.parseDate(currentY + "-" + currentM + "-01");
                Calendar cal = Calendar.getInstance();
                cal.setTime(dateNow);
                cal.set(Calendar.DAY_OF_MONTH, 1);
                // The labels are taken from the parsed calendar cal, not from the year and month
                // fields.
                int m = cal.get(Calendar.MONTH)+1;
                if (m == 0) {
                    monthText.setText("-12");
                    yearText.setText(String.valueOf(cal.get(Calendar.YEAR)-1));
                } else if (m<10){
                    monthText.setText("-0"+ m);
                    yearText.setText(String.valueOf(cal.get(Calendar.YEAR)));
                } else {
                    monthText.setText("-"+String.valueOf(m));
                    yearText.setText(String.valueOf(cal.get(Calendar.YEAR)));
                }
                selectedCalendar = cal;
            } else {
                // monthOffset 0 is the current month, so moving forward stops there.
                if (monthOffset >= 0){
                    IoCtrl.connect(SelectDayActivity.this,getString(R.string.no_next_video_if_less_one_month));
                    return;
                }
                int currentY = year;
                int currentM = month + 1;

                Date dateNow = DateUtils.parseDate(currentY + "-" + currentM + "-01");
                Calendar cal = Calendar.getInstance();
                cal.setTime(dateNow);
                cal.set(Calendar.DAY_OF_MONTH, 1);
                month ++;
                monthOffset++;

                int m = cal.get(Calendar.MONTH)+1;
                if (m == 0) {
                    monthText.setText("-12");
                    yearText.setText(String.valueOf(cal.get(Calendar.YEAR)-1));
                } else if (m<10) {
                    monthText.setText("-0" + m);
                    yearText.setText(String.valueOf(cal.get(Calendar.YEAR)));
                } else {
                    monthText.setText("-"+String.valueOf(m));
                    yearText.setText(String.valueOf(cal.get(Calendar.YEAR)));
                }


                selectedCalendar = cal;
            }

            // Cloud flags are downloaded for selectedCalendar's year and 1-based month and drawn
            // at once. The device path only sends a request, and the 1288 reply in uiHandler
            // redraws the calendar.
            if (isCloudMode) {

                dayFlags = hostDevice.obsManager.downloadBytes(hostDevice.did, selectedCalendar.get(Calendar.YEAR), selectedCalendar.get(Calendar.MONTH) + 1);

                calendarView.showMonth(selectedCalendar, dayFlags);
            } else if (hostDevice.issupportmonthflag) {
                if (checkDeviceOnline(SelectDayActivity.this, hostDevice)) {
                    loadingDialog = new CountdownProgressDialog(SelectDayActivity.this, getString(R.string.select_videoday_loading_hint), true);
                    loadingDialog.show();
                    // The request is built from the shown labels. For example, "2023" and "-03"
                    // give year 2023 and month 3 after the leading '-' is dropped.
                    byte[] cmds = IoCtrl.IntBuffer16B.encode(deviceType,Integer.parseInt(yearText.getText().toString()),Integer.parseInt(monthText.getText().toString().substring(1,monthText.getText().toString().length())),channel);
                    CMD_Head cmd = new CMD_Head(deviceId, 0, 1287, cmds);
                    ipCamManager.sendCmd(cmd);
                }
            } else {

                calendarView.showMonth(selectedCalendar, dayFlags);
            }
        }
    }

    /**
     * 底部月份弹出
     */
    @Override
    public void onClick(View v) {
        // Opens the month list at index -monthOffset, the month currently shown.
        if (v.getId() == R.id.picker_yearandmonth) {
                if (!isCloudMode){
                    if (!checkDeviceOnline(SelectDayActivity.this, hostDevice)) {
                        return;
                    }
                }
                OptionsPickerDialog dia = new OptionsPickerDialog(this, new OptionsPickerDialog.OnOptionSelectedListener() {
                    @Override
                    public void onOptionSelected(int opt1, int opt2, int opt3, View v) {
                        // Choosing the month already shown does nothing.
                        if (opt1 == 0 - monthOffset) {
                            return;
                        }

                        final String viewDate  = (String) monthOptions.get(opt1);
                        // Example: index 2 with a current month of 2024-01 is "2023-11", which
                        // gives monthOffset -2, year 2023 and month 11.
                        monthOffset = 0 - opt1;
                        year = Integer.parseInt(viewDate.substring(0,4));
                        month = Integer.parseInt(viewDate.substring(5,7));

                        // The fields are updated at once, but the labels and reload run later as a
                        // posted task on the main looper.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Date dateNow = DateUtils.parseDate( viewDate + "-01");
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(dateNow);
                                cal.set(Calendar.DAY_OF_MONTH, 1);
                                int m = cal.get(Calendar.MONTH)+1;
                                if (m == 0) {
                                    monthText.setText("-12");
                                    yearText.setText(String.valueOf(cal.get(Calendar.YEAR)-1));
                                } else if (m<10) {
                                    monthText.setText("-0"+ m);
                                    yearText.setText(String.valueOf(cal.get(Calendar.YEAR)));
                                } else {
                                    monthText.setText("-"+String.valueOf(m));
                                    yearText.setText(String.valueOf(cal.get(Calendar.YEAR)));
                                }
                                selectedCalendar = cal;

                                if (isCloudMode) {
                                    dayFlags = hostDevice.obsManager.downloadBytes(hostDevice.did, selectedCalendar.get(Calendar.YEAR), selectedCalendar.get(Calendar.MONTH) + 1);

                                    calendarView.showMonth(selectedCalendar, dayFlags);
                                } else if (hostDevice.issupportmonthflag) {
                                    if (checkDeviceOnline(SelectDayActivity.this, hostDevice)) {
                                        loadingDialog = new CountdownProgressDialog(SelectDayActivity.this, getString(R.string.select_videoday_loading_hint), true);
                                        loadingDialog.show();
                                        byte[] cmds = IoCtrl.IntBuffer16B.encode(deviceType,Integer.parseInt(yearText.getText().toString()),Integer.parseInt(monthText.getText().toString().substring(1,monthText.getText().toString().length())),channel);
                                        CMD_Head cmd = new CMD_Head(deviceId, 0, 1287, cmds);
                                        ipCamManager.sendCmd(cmd);
                                    }
                                } else {

                                    calendarView.showMonth(selectedCalendar, dayFlags);
                                }
                            }
                        });
                    }
                },0 - monthOffset);
                dia.showSingle(monthOptions);
        }
    }

    /**
     * Runs on the main looper and receives messages from onCmdIn and onConnect. It updates the
     * shared HostDevBean for whichever device sent the message, which need not be the one shown.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            byte[] responseortimeout = bundle.getByteArray("resp");
            String did = bundle.getString("did");

            HostDevBean device = HostFragment.findDevice(did);
            if (device == null || did == null) {
                return;
            }

            // Cases 0 to 3 are connection states and set device.online, which checkDeviceOnline
            // reads.
            switch (msg.what) {
                case 0:
                    device.online = 0;
                    break;

                case 1:
                    device.online = 1;
                    break;
                // When connected, the device stays marked as connecting and a login command (16)
                // is sent with the password, the "isOversea" preference and authid. The reply
                // arrives as case 16.
                case 2:
                    device.online = 1;
                    int isOversea = CommUtils.getPrefInt(SelectDayActivity.this, "isOversea");
                    CMD_Head cmd = new CMD_Head(did, 0, 16, IoCtrl.Buffer72.encodeAt65(device.pw.getBytes(), (byte) isOversea, device.authid));
                    ipCamManager.sendCmd(cmd);

                    break;

                case 3:
                    device.online = 3;
                    if (did.equals(deviceId)) {
                        IoCtrl.connect(SelectDayActivity.this, getString(R.string.device_connect_pwd_error));
                    }
                    break;

                case 16:
                    // Byte 0 of the login reply is the result: 0 means logged in, 3 leads to state
                    // 5 and anything else is treated as a wrong password.
                    if (responseortimeout == null || responseortimeout.length == 0) {
                        return;
                    }
                    int cmdResp = responseortimeout[0];

                    if (cmdResp == 0) {
                        device.online = 2;

                        if (device.iswrongpwd == true) {
                            device.iswrongpwd = false;
                            DatabaseHelper.getInstance(SelectDayActivity.this).updateDevicePassword(device.pw, device.id);
                        }

                        // Capability flags are set only when the reply is long enough, and this
                        // code only ever sets them to true. Byte 11 enables the month-flag
                        // requests, and bits 0 to 3 of byte 8 set four more flags.
                        if (responseortimeout.length > 11 && responseortimeout[11] == 1) {
                            device.issupportmonthflag = true;
                        }

                        if (responseortimeout.length > 8) {
                            if ((responseortimeout[8] & 0x01) == 0x01) {//bit00
                                device.issupportplanflag = true;
                            }

                            if (((responseortimeout[8] >> 1) & 0x01) == 0x01) {//bit01
                                device.isresetflag = true;
                            }

                            if (((responseortimeout[8] >> 2) & 0x01) == 0x01) {//bit02
                                device.isrulerviewflag = true;
                            }

                            if (((responseortimeout[8] >> 3) & 0x01) == 0x01) {//bit03
                                device.iscloudrecordflag = true;
                            }
                        }

                        // Success leaves the case here, so the failure messages below are skipped.
                        if (did.equals(deviceId)&&loadingDialog!=null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                            IoCtrl.connect(SelectDayActivity.this,getString(R.string.dialog_success));
                        }
                        break;

                    } else if (cmdResp == 3) {//在线已登录
                        // State 5 is not online to checkDeviceOnline, so later actions return
                        // without a message.
                        device.online = 5;
                    } else {
                        device.iswrongpwd = true;
                        device.online = 3;
                        ipCamManager.disConnect(device.did);
                    }

                    // The dialog is only closed and messaged when the reply is for the device on
                    // this screen and a request is pending.
                    if (did.equals(deviceId) && loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                        if (cmdResp == 3) {
                            IoCtrl.connect(SelectDayActivity.this, getString(R.string.device_alsologin));
                        } else {
                            IoCtrl.connect(SelectDayActivity.this, getString(R.string.device_connect_pwd_error));
                        }
                    }
                    break;

                // The month reply closes any pending dialog first, even when there is nothing to
                // draw.
                case 1288:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }

                    if (selectedCalendar != null && responseortimeout != null) {
                        // Day flags start at byte 4 of the reply, one byte per day, into a 32-byte
                        // array. Example: a 31-day month with a 40-byte reply copies 31 bytes, so
                        // dayFlags[31] stays 0; a reply of 4 bytes or fewer copies nothing.
                        int maxDate = selectedCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                        dayFlags = new byte[32];
                        int count = Math.min(maxDate, responseortimeout.length - 4);
                        if (count > 0) {
                            System.arraycopy(responseortimeout, 4, dayFlags, 0, count);
                        }
                        String daysflag = BcdUtils.toBitString(dayFlags);
                        // If the string from BcdUtils.toBitString contains no '1', a hint is
                        // shown, but the month is still drawn.
                        if (daysflag.lastIndexOf("1") < 0) {
                            IoCtrl.connect(SelectDayActivity.this, getString(R.string.device_video_15_sec_morethen_3days));
                        }
                        calendarView.showMonth(selectedCalendar, dayFlags);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen without setting a result, and the key is still passed to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Clearing the callback stops replies while paused, so a 1288 reply that arrives then
        // never reaches uiHandler.
        ipCamManager.setIpCamInterFace(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers the activity for camera callbacks, including after returning from another
        // screen.
        ipCamManager.setIpCamInterFace(this);
    }
}
