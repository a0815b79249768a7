/*
 * Lets the user view and change a camera's time zone over the P2P command channel. On resume the
 * activity registers itself with the IpCamManager singleton. It then either sends command 1137 to
 * ask the device for its zone or, for a doorbell, reads the zone already stored on the device
 * bean. SDK callbacks are repackaged into Messages and posted to onCmdHandler, so all handling
 * runs on the main thread; there the 1138 reply is parsed, the time and zone labels are filled and
 * the 25-entry list is built. Picking a different entry, or pressing save, encodes the new zone
 * into command 1139, and the 1140 reply reports the result and closes the screen.
 */
package com.tortarix.ipcam.android.device.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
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
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;
import com.tutk.IOTC.Packet;

import app.db.DatabaseHelper;
import app.ui.CountdownProgressDialog;
import app.ui.InputDialog;
import app.ui.TimeZoneAdapter;
import app.util.ByteUtils;
import app.util.CommUtils;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * 时区设置
 */
public class TimeZoomSettingActivity extends AppCompatActivity implements View.OnClickListener, IpCamInterFace {
    // 当前选中的时区索引（默认值为 -1）
    private int cur_position = -1;
    // 保存按钮
    private Button btn_save;
    // 加载进度弹窗
    private CountdownProgressDialog progressDialog = null;
    // 时区列表控件
    private ListView tz_listview;
    // 时区适配器
    private TimeZoneAdapter mTimeZoneAdapter;
    // 底部布局容器
    private LinearLayout timezone_footer;
    // 时区选择项容器
    private RelativeLayout mTimezoneLy;
    // 摄像头管理对象（单例）
    private IpCamManager ipCamManager = null;
    // 设备返回的时间（秒）
    private int deviceTime = 0;
    // 是否来自门铃设备标识
    private boolean isfromdoorbell = false;
    // 设备ID
    private String _did;
    // 主机设备对象
    private HostDevBean mHostDevice;
    // 上次选中的时区位置（用于避免重复设置）
    private int lastSelectedPosition = -1;
    // 时区列表项
    List timezone_list = new ArrayList();
    // 顶部标题文字
    private TextView tviptitle;
    // 设备时间显示
    private TextView utctime;
    // 设备时区显示
    private TextView localtimezone;

    /**
     * msg.what is either a connection state from onConnect (0 to 3, with a null resp) or a command
     * type from onCmdIn. Connection states are written to dev.online of whichever device sent
     * them, even when did is not this screen's device. In those cases the loading dialog is only
     * closed when did equals _did.
     */
    private Handler onCmdHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle bd = msg.getData();
            byte[] resp = bd.getByteArray("resp");
            String did = bd.getString("did");
            // Messages for devices that HostFragment cannot find are dropped before any case runs.
            HostDevBean dev = HostFragment.findDevice(did);
            if (dev == null || did == null)
                return;

            switch (msg.what) {
                case 0:// 连接失败
                    if (did.equals(_did) && progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                        IoCtrl.connect(TimeZoomSettingActivity.this, getString(R.string.connect_faild));
                    }
                    dev.online = 0;
                    break;
                case 1:// 正在连接
                    dev.online = 1;
                    break;
                case 2:// 连接建立
                    // P2P type 1 needs a login step: command 16 carries the password, the
                    // isOversea preference and authid. The device stays at online 1 until the 16
                    // reply sets it to 2; other types count as ready at once.
                    if (ipCamManager.getP2PTypeByID(did) == 1) {
                        dev.online = 1;
                        int isOversea = CommUtils.getPrefInt(TimeZoomSettingActivity.this, "isOversea");
                        CMD_Head head = new CMD_Head(did, 0, 16,
                                IoCtrl.Buffer72.encodeAt65(dev.pw.getBytes(), (byte) isOversea, dev.authid));
                        ipCamManager.sendCmd(head);
                    } else {
                        if (did.equals(_did) && progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                            IoCtrl.connect(TimeZoomSettingActivity.this, getString(R.string.connect_succ));
                        }
                        dev.online = 2;
                    }
                    break;
                case 3:// 密码错误
                    dev.online = 3;
                    break;
                case 1138:// 获取时区配置
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // The reply is read as little-endian ints: the hour offset at byte 8, device
                    // seconds at 268 and the minute offset at 272, plus a 256-byte text at bytes
                    // 12 to 267. 276 bytes are needed to cover the last int.
                    if (resp.length < 276) {
                        return;
                    }
                    int timezoneoffset = Packet.byteArrayToInt_Little(resp, 8);
                    int timezoneoffsetmin = Packet.byteArrayToInt_Little(resp, 272);
                    deviceTime = Packet.byteArrayToInt_Little(resp, 268);

                    byte[] timestr = new byte[256];
                    System.arraycopy(resp, 12, timestr, 0, 256);
                    String timeinfo = IoCtrl.decodeUtf8Trimmed(timestr);

                    // A device time text of at least 18 characters is shown as sent; otherwise the
                    // label is built from deviceTime seconds.
                    if (timeinfo.length() >= 18) {
                        utctime.setText(timeinfo);
                        Log.i("aaaa", "1111get utc_time:" + timeinfo);
                    } else {
                        // Adds 30 minutes for offset 7 and for offset 6 with 30 minutes. Trace:
                        // offset 7 gets +30 min here, then formatUtcTime adds 7 h minus 30 min,
                        // net +7 h; offset 6 with 30 minutes gets +30 min here plus 6 h there, net
                        // +6.5 h.
                        String utc_time = formatUtcTime(timezoneoffset, deviceTime * 1000L + (timezoneoffset == 7 || (timezoneoffset == 6 && timezoneoffsetmin == 30) ? 30 * 60000L : 0), false);
                        utctime.setText(utc_time);
                        Log.i("aaaa", "2222get utc_time:" + deviceTime);
                    }
                    // Positive offsets get an explicit plus sign, while zero and negatives use the
                    // number's own text, so 0 shows as GMT0 and -5 as GMT-5. Minutes appear only
                    // when they equal 30.
                    if (timezoneoffset > 0) {
                        if (timezoneoffsetmin == 30) {
                            localtimezone.setText("GMT+" + timezoneoffset + ":" + timezoneoffsetmin);
                        } else {
                            localtimezone.setText("GMT+" + timezoneoffset);
                        }

                    } else {
                        localtimezone.setText("GMT" + timezoneoffset);
                    }
                    Log.i("aaaa", "timezone:" + timezoneoffset + "min:" + timezoneoffsetmin);
                    // Maps the device offset to a list index. Offset 6 with 30 minutes goes to 18,
                    // offsets above 6 shift by 12 (7 to 19, 8 to 20), and the rest shift by 11 (0
                    // to 11, -11 to 0, plain 6 to 17), which leaves index 18 for the half-hour
                    // entry.
                    if (timezoneoffset == 6 && timezoneoffsetmin == 30)
                        cur_position = timezoneoffset + 12;
                    else if (timezoneoffset > 6)
                        cur_position = timezoneoffset + 12;
                    else
                        cur_position = timezoneoffset + 11;

                    // Remembering the device's own index lets a later click on the same entry skip
                    // sending.
                    lastSelectedPosition = cur_position;
                    initListView();
                    break;
                case 1140:// 设置时区结果
                    // The first int of the reply is the result code: 0 means success and any other
                    // value is reported as a failure. Either way the screen closes.
                    int res = ByteUtils.readInt(resp, 0);
                    Log.i("aaaa", "IOTYPE_USER_IPCAM_SET_TIMEZONE_RESP_EXT =" + res);
                    if (res == 0) {
                        IoCtrl.connect(TimeZoomSettingActivity.this, getString(R.string.set_succ));
                    } else {
                        IoCtrl.connect(TimeZoomSettingActivity.this, getString(R.string.operatorfaild));
                    }
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    finish();
                    break;
                case 16:// 设备信息（登录校验）
                    if (resp == null)
                        return;
                    // Byte 0 is the login status: 0 means success, 3 sets online 5 with the
                    // password-timeout notice, and any other value is treated as a wrong password
                    // and disconnects.
                    if (resp[0] == (byte) 0x00) {
                        // A password that failed before and now works is written back to the
                        // database.
                        if (dev.iswrongpwd) {
                            dev.iswrongpwd = false;
                            DatabaseHelper.getInstance(TimeZoomSettingActivity.this).updateDevicePassword(dev.pw, dev.id);
                        }
                        if (resp[11] == (byte) 0x01 || resp[11] == 1) {
                            dev.issupportmonthflag = true;
                        }
                        // Low bits of byte 8 set capability flags on the device bean; here they
                        // are only ever set to true, never cleared.
                        if ((resp[8] & 0x01) == 0x01) {
                            dev.issupportplanflag = true;
                        }
                        if ((resp[8] & 0x02) == 0x02) {
                            dev.isresetflag = true;
                        }
                        if ((resp[8] & 0x04) == 0x04) {
                            dev.isrulerviewflag = true;
                        }
                        if ((resp[8] & 0x08) == 0x08) {
                            dev.iscloudrecordflag = true;
                        }
                        dev.online = 2;

                        if (did.equals(_did) && progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                            IoCtrl.connect(TimeZoomSettingActivity.this, getString(R.string.connect_succ));
                        }

                    } else {
                        if (resp[0] == (byte) 0x03) {
                            dev.online = 5;
                        } else {
                            dev.iswrongpwd = true;
                            dev.online = 3;
                            ipCamManager.disConnect(dev.did);
                        }

                        if (resp[0] == 3) {
                            IoCtrl.connect(TimeZoomSettingActivity.this, getString(R.string.channel_passwordtimeout));
                        } else {
                            IoCtrl.connect(TimeZoomSettingActivity.this, getString(R.string.channel_wrongpwd));
                        }

                    }
                    break;
            }

        }
    };

    // 初始化控件（ID 与逻辑绑定）
    private void initViews() {
        tz_listview = findViewById(R.id.tz_listview);      // 时区列表容器
        timezone_footer = findViewById(R.id.timezone_footer);// 底部区域
        if (isfromdoorbell) {                               // 来自门铃时隐藏底部区域
            timezone_footer.setVisibility(View.GONE);
        }
        mTimezoneLy = findViewById(R.id.ly_timezone);       // 时区选择容器
        // Both ly_timezone and record_save route to onClick, which acts only on record_save.
        mTimezoneLy.setOnClickListener(this);
        btn_save = findViewById(R.id.record_save);          // 保存按钮
        btn_save.setOnClickListener(this);
    }


    /**
     * 按时区偏移将UTC时间换算为设备本地时间并格式化
     * @param timezoneoffset 时区偏移（小时，7 时减去半小时）
     * @param utctime UTC时间戳（毫秒）
     * @param isDayLightSavingTime 是否夏令时（额外加一小时）
     * @return 格式化后的时间字符串
     */
    private String formatUtcTime(int timezoneoffset, long utctime, boolean isDayLightSavingTime) {
        // Adds the offset in hours to utctime; offset 7 stands for 6:30, so it gets 7 h minus 30
        // min. Example: utctime 0 with offset 8 becomes 28,800,000 ms, formatted as 1970-01-01
        // 08:00:00. Offsets above 7 are added in full, and sendTimezoneSetting subtracts an hour
        // for those beforehand.
        Long selecttime = 0L;
        if(timezoneoffset > 7){
            selecttime = utctime + timezoneoffset * 60 * 60 * 1000;
        }else {
            if(timezoneoffset == 7){
                selecttime = utctime + timezoneoffset * 60 * 60 * 1000 - 30*60000 ;
            }else{
                selecttime = utctime + timezoneoffset * 60 * 60 * 1000;
            }
        }


        // Daylight saving adds one more hour; both calls in this activity pass false.
        if(isDayLightSavingTime){
            selecttime +=  1 * 60 * 60 * 1000;
        }
        Date mydate = new Date(selecttime);
        Log.i("aaaa", "date:" + mydate);
        SimpleDateFormat sp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sp.setTimeZone(TimeZone.getTimeZone("UTC"));// 偏移已手动加上，按UTC格式化
        String t = sp.format(mydate);
        return t;
    }

    // 初始化时区列表（25项）
    private void initListView() {
        // Order matters because index i is matched against cur_position. Resource 25 sits at index
        // 18, the half-hour slot used by the offset mapping.
        final String[] tz_str_en = {getString(R.string.time_zoom_1), getString(R.string.time_zoom_2),
                getString(R.string.time_zoom_3), getString(R.string.time_zoom_4), getString(R.string.time_zoom_5), getString(R.string.time_zoom_6),
                getString(R.string.time_zoom_7), getString(R.string.time_zoom_8), getString(R.string.time_zoom_9), getString(R.string.time_zoom_10),
                getString(R.string.time_zoom_11), getString(R.string.time_zoom_12), getString(R.string.time_zoom_13), getString(R.string.time_zoom_14),
                getString(R.string.time_zoom_15), getString(R.string.time_zoom_16), getString(R.string.time_zoom_17), getString(R.string.time_zoom_18),
                getString(R.string.time_zoom_25), getString(R.string.time_zoom_19), getString(R.string.time_zoom_20), getString(R.string.time_zoom_21),
                getString(R.string.time_zoom_22), getString(R.string.time_zoom_23), getString(R.string.time_zoom_24)};
        // 重新构建列表，避免多次初始化时重复添加
        timezone_list.clear();
        // Builds exactly 25 rows; each row map holds the display text under timezoom and "1" or
        // "0" under select for the adapter.
        for (int i = 0; i < 25; i++) {
            Map tab = new HashMap();
            tab.put("timezoom", tz_str_en[i]);
            if (i == cur_position)
                tab.put("select", "1");
            else
                tab.put("select", "0");
            timezone_list.add(tab);
        }

        mTimeZoneAdapter = new TimeZoneAdapter(TimeZoomSettingActivity.this, timezone_list);
        tz_listview.setAdapter(mTimeZoneAdapter);
        tz_listview.setSelection(cur_position);

        // 列表项点击处理
        tz_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions beyond the 25 zone rows are ignored.
                if (position > 24)// 超出时区列表范围
                {
                    return;
                }
                // Rewrites every row's select flag so exactly one row is marked, then redraws
                // through the adapter.
                for (int k = 0; k < timezone_list.size(); k++) {
                    if (k == position) {
                        Map tab = (Map) timezone_list.get(k);
                        tab.put("select", "1");
                        timezone_list.set(k, tab);
                    } else {
                        Map tab = (Map) timezone_list.get(k);
                        tab.put("select", "0");
                        timezone_list.set(k, tab);
                    }
                }
                Log.i("aaaa", "click position:" + position);
                cur_position = position;
                mTimeZoneAdapter.notifyDataSetChanged();
                isCountinueSave = false;

                localtimezone.setText(tz_str_en[position]);

                // Choosing a different entry sends the new zone immediately; choosing the same
                // entry only shows a notice.
                if (position != lastSelectedPosition) {
                    Log.i("aaaa", "时区发生变化，触发设置: " + lastSelectedPosition + " -> " + position);
                    sendTimezoneSetting();
                } else {
                    IoCtrl.connect(TimeZoomSettingActivity.this, "已是当前时区");
                }
            }
        });
    }

    private boolean isCountinueSave = false;

    /**
     * 发送时区设置命令到设备
     */
    private void sendTimezoneSetting() {
        // Nothing is sent unless checkDeviceOnline reports the device ready.
        if (checkDeviceOnline(TimeZoomSettingActivity.this, mHostDevice)) {
            progressDialog = new CountdownProgressDialog(TimeZoomSettingActivity.this, getString(R.string.common_loading),
                    false);
            progressDialog.show();

            // Converts the list index back: timezone (index minus 11) drives the display string,
            // and zone is the value sent to the device. Trace: index 18 gives timezone 7, zone 6
            // and 30 extra minutes. Index 20 gives timezone 9 and zone 8, and the time string is
            // now plus 9 h minus the 1 h taken off below, so +8 h.
            int timezone = cur_position - 11;
            long utctime = System.currentTimeMillis();
            int zone = cur_position;
            if(timezone >= 7){
                zone = zone - 12;
            }else{
                zone = zone - 11;
            }
            // Indexes above 18 subtract an hour first, so the string reflects zone hours rather
            // than timezone hours.
            String utc_time = formatUtcTime(timezone, utctime - (timezone > 7 ? 60 * 60 * 1000L : 0), false);

            try {
                Log.i("aaaa", "set timestr:" + utc_time + "--zone:" + zone);
                // Payload for command 1139: zone, the UTF-8 time string, current epoch seconds,
                // and 30 minutes only for the half-hour entry.
                byte[] data = IoCtrl.PacketHeader276.encode(276, 0, zone, utc_time.getBytes("utf-8"), utctime / 1000,timezone==7?30:0);

                CMD_Head head = new CMD_Head(_did, 0, 1139, data);
                ipCamManager.sendCmd(head);
                // This is updated only after a send, so when the device is not ready the previous
                // reference index stays.
                lastSelectedPosition = cur_position;

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * 检查设备在线状态，未就绪时给出提示或弹出密码输入框
     */
    public boolean checkDeviceOnline(Context context, HostDevBean mHostDevice) {
        // Only online 2 counts as ready. State 1 reports connecting, 3 asks for a new password and
        // 0 reports a failed connection; 5 or any other value returns false with no notice.
        if (mHostDevice.online == 2) {
            return true;
        }
        if (mHostDevice.online == 1) {
            IoCtrl.connect(context, context.getString(R.string.common_connecting));
            return false;
        }
        if (mHostDevice.online == 3) {
            final InputDialog dialog = new InputDialog();
            dialog.showConfirm(context, getString(R.string.checkpassword), getString(R.string.confirm),
                    getString(R.string.close), new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    }, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Marks the device as connecting before reconnecting with the typed
                            // password; the handler later sets the resulting state.
                            mHostDevice.online = 1;
                            mHostDevice.pw = dialog.getInputText();
                            ipCamManager.connect(mHostDevice.did, mHostDevice.pw);
                        }
                    });

            return false;
        }
        if (mHostDevice.online == 0) {
            IoCtrl.connect(context, context.getString(R.string.connect_faild));
        }

        return false;
    }

    /**
     * 请求设备的时区信息
     */
    public void requestTimezone() {
        if (mHostDevice != null) {
            if (checkDeviceOnline(TimeZoomSettingActivity.this, mHostDevice)) {
                progressDialog = new CountdownProgressDialog(TimeZoomSettingActivity.this, getString(R.string.common_loading),
                        false);
                progressDialog.show();

                // Command 1137 sends the IoCtrl.ZeroBytes4 body, and the handler expects the
                // answer as type 1138.
                byte[] data = IoCtrl.ZeroBytes4.encode();
                CMD_Head head = new CMD_Head(_did, 0, 1137, data);
                ipCamManager.sendCmd(head);
            }
        }

    }

    /**
     * 点击事件处理
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.record_save:
                // cur_position stays -1 until a zone has been loaded, so save does nothing before
                // that.
                if (cur_position >= 0)
                    sendTimezoneSetting();
                break;
        }
    }

    @Override
    public void onCmdIn(P2p_Action_Response response) {
        if (response != null) {
            Ret_Cmd cmd = response.ret_CmdIn;
            byte[] data = cmd.data;
            int[] type = cmd.ioCtrlType;
            String did = response.did;
            Bundle bd = new Bundle();
            bd.putString("did", did);
            bd.putByteArray("resp", data);
            Message ms = onCmdHandler.obtainMessage();
            // Only the first entry of ioCtrlType selects the handler case.
            ms.what = type[0];
            ms.setData(bd);
            onCmdHandler.sendMessage(ms);
        }
    }

    @Override
    public void onCmdOut(P2p_Action_Response response) {

    }

    @Override
    public void onConnect(P2p_Action_Response response) {
        if (response != null) {
            String did = response.did;
            Bundle bd = new Bundle();
            bd.putString("did", did);
            // Connection events carry no payload, so cases 0 to 3 get a null resp.
            bd.putByteArray("resp", null);
            Message ms = onCmdHandler.obtainMessage();
            ms.what = response.ret_Connect;
            ms.setData(bd);
            onCmdHandler.sendMessage(ms);
        }

    }

    @Override
    public void onVideo(P2p_Action_Response response) {

    }

    @Override
    public void onLanSearch(ArrayList deviceList) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_zone_setting);
        // 保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        CommUtils.setTransparentStatusBar(this);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            _did = bundle.getString("_did");
            isfromdoorbell = bundle.getBoolean("isfromdoorbell");
        }
        // 初始化SDK
        ipCamManager = IpCamManager.getInstance();
        // Returning here skips initViews, so onResume also returns early while ipCamManager is
        // null.
        if (ipCamManager == null) {
            IoCtrl.connect(TimeZoomSettingActivity.this, getString(R.string.sdk_init_faild));
            return;
        }

        // mHostDevice is null when HostFragment does not know _did; requestTimezone skips the
        // request in that case.
        mHostDevice = HostFragment.findDevice(_did);
        // 初始化views
        initViews();

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        tviptitle = findViewById(R.id.tv_pop_title_key);
        tviptitle.setText(R.string.time_zone);
        utctime = findViewById(R.id.time_zoom_text);
        localtimezone = findViewById(R.id.timezone_text);

        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ipCamManager == null)
            return;
        // Registered again on each resume so callbacks reach this screen, and the zone is fetched
        // again each time.
        ipCamManager.setIpCamInterFace(this);
        if (!isfromdoorbell) {
            requestTimezone();
        } else {
            // Doorbell devices are not queried; the zone stored on the bean is shown and mapped
            // with the same index rule, except that a plain 6 also goes to 18.
            int timezone = mHostDevice.timezone;
            localtimezone.setText("GMT" + timezone);

            if (timezone == 6)
                cur_position = timezone + 12;
            else if (timezone > 6)
                cur_position = timezone + 12;
            else
                cur_position = timezone + 11;
            lastSelectedPosition = cur_position;
            initListView();
        }
    }

}
