/*
 * Plays back a camera's recordings for one day along a 24-hour time ruler and an event list. It
 * first asks the device which days of the selected month have footage (command 1287, answered as
 * 1288). For such a day it requests that day's records (792, answered in pages as 793), sorts them
 * newest first into allEvents and per-type lists, draws them on timeRuleView and hands the
 * filtered list to eventAdapter. Play, pause, seek and speed go out as 794 commands, and the
 * device reports playback state back as 795. Device replies arrive through onCmdIn and onConnect
 * and are moved onto the main thread through uiHandler or runOnUiThread. Those handlers share
 * currentEvent, seekSeconds and the playPaused/isPlaying flags with the click and lifecycle
 * handlers.
 */
package com.tortarix.ipcam.android.device.liveviewandplayback;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrelor.ipcam.lib.control.Base_P2P_Api;
import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.DeviceInfo;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.ipcam.lib.intface.RealLiveInfoInterface;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.CameraViewListener;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.TextureCameraView;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.adapter.EventList00Adapter;
import com.tortarix.ipcam.android.adapter.SensorPopWinAdapter;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.mains.SplashScreenActivity;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;
import com.jarvislau.destureviewbinder.GestureViewBinder;
import com.tutk.IOTC.Packet;
import com.zjun.widget.TimeRuleView;

import app.db.DatabaseHelper;
import app.ui.ConfirmDialog;
import app.ui.CountdownProgressDialog;
import app.ui.InputDialog;
import app.ui.TipDialog;
import app.util.AppPrefs;
import app.util.BcdUtils;
import app.util.ByteUtils;
import app.util.CommUtils;
import app.util.DateUtils;
import app.util.PermissionUtils;
import app.util.StorageProxy;
import app.util.WindowUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifImageView;

/**
 * The activity is its own device callback (IpCamInterFace, RealLiveInfoInterface), its own
 * video-view listener (CameraViewListener) and its own event-list listener, so every reply,
 * frame-time tick and list tap lands on methods of this one object.
 */
public class TimeLinePlaybackActivity extends AppCompatActivity implements IpCamInterFace, View.OnClickListener, CameraViewListener, RealLiveInfoInterface, View.OnTouchListener, GestureDetector.OnGestureListener, EventList00Adapter.PlaybackEventListener {
    /**
     * Its playOffset field holds the seconds already played into the record, and dateTime holds
     * the record's decoded start. startPlayback, sendSpeedCommand and onTimeChangeEnd dereference
     * it without a null check of their own, so they must only run after it has been set.
     */
    private IoCtrl.CommandState currentEvent;  // 当前播放的事件
    private RelativeLayout rlTop;          // 时间条根布局
    private TextView tvDate;          // 日期文本
    private ImageView ivPrevDay;           // 上一天
    private ImageView ivNextDay;           // 下一天
    private ImageView ivPlayPause;         // 播放/暂停
    private View vDivider;              // 分割线
    /**
     * Bound to R.id.iv_file; a click pauses any playback and opens EventList00Activity for this
     * device.
     */
    private ImageButton btnZoomIn;         // 文件列表
    private ImageButton btnZoomOut;        // 时间轴放大
    private ImageButton btnZoomMinus;      // 时间轴缩小

    /**
     * Reparented at run time by applyOrientation: it sits in rlTop in portrait and inside
     * rlCameraHolder, aligned to the bottom, in landscape.
     */
    RelativeLayout rlPlayControls;  // 时间条控制布局
    /**
     * Its tag holds 0 or 1. toggleRecording sets it to 1 while a snapshot is pending, and
     * onSnapshot puts it back to 0 after a successful save.
     */
    private ImageView btnRecord;           // 截图
    /**
     * Its tag holds the speed index 0, 1 or 2. Every 794 command builder reads it and sends index
     * + 1, so this tag is the single source of the current speed.
     */
    private ImageView btnSpeed;            // 倍速
    private ImageView btnListen;           // 音频
    /**
     * Shares the call_end branch in onClick, so in landscape it triggers the same snapshot path as
     * btnRecord.
     */
    private ImageView btnSlowDown;         // 横屏截图
    /**
     * Shares the speed branch in onClick. Only its image is updated there, and the speed itself is
     * kept in btnSpeed's tag.
     */
    private ImageView btnSpeedUp;          // 横屏倍速
    private ImageView btnListenAlt;        // 横屏音频
    /**
     * Bound to R.id.bottom_screenshot; onClick uses it to switch between portrait and landscape.
     */
    private ImageView btnSpareR;           // 横竖屏切换
    private ImageView ivSnapshotOld;
    private ImageView ivRecordOld;
    private ImageView ivSpareA;
    private ImageView ivSpareB;

    private TimeRuleView timeRuleView;    // 时间规则视图
    private TextView tvCurrentTime;        // 当前时间
    /**
     * The popup that chooses the event-type filter is anchored below this view.
     */
    private LinearLayout llSpeedAnchor;     // 事件类型筛选入口

    private TextView tvPopupSelected;      // 当前选中的事件类型
    /**
     * Receives decoded frames once initViews or onResume registers it with the session API.
     * hideDelayRunnable sets it to null after releasing GL, which tells onResume to look it up and
     * bind it again.
     */
    private TextureCameraView cameraView;         // 显示视图
    private RelativeLayout rlCameraHolder;

    private LinearLayout llDeviceInfo;   //layout设备信息
    private RecyclerView rvEventList;     //事件列表
    private RecyclerView rvPopupList;      //弹出列表

    // 状态/调试小组件
    private TextView tvOnlineState;
    private TextView tvConnMode;
    private TextView tvRemoteIp;
    private TextView tvRemotePort;
    private TextView tvLocalIp;
    private TextView tvLocalPort;
    private TextView tvErrorCode;
    private TextView statusText;

    /**
     * Shared by every request path. Each reply handler dismisses it and sets it to null, and a new
     * request simply replaces the reference, so at most one dialog is tracked at a time.
     */
    private CountdownProgressDialog progressDialog = null;
    private SensorPopWinAdapter popupAdapter;   // 事件类型弹窗适配器
    /**
     * Holds a reference to whichever list refreshEventList last passed to it, so adding to or
     * clearing that list changes what the adapter shows.
     */
    private EventList00Adapter eventAdapter;    // 事件列表适配器
    private GestureViewBinder gestureBinder;    //缩放属性
    private AudioManager audioManager = null;

    private PopupWindow speedPopup;
    View popupContentView;
    RelativeLayout rlVideoHolder;
    private int defaultCode = 82;
    /**
     * The reset value this class writes after every orientation change or view release. onScale
     * compares against it with exact float equality to decide when to hide the zoom label.
     */
    private float zoomScale = 1.00001f;
    private TextView zoomText;
    private int connMode = -1;
    private int streamType = IoCtrl.ENUM_STREAM_TYPE.SIO_TYPE_VIDEO.getValue();
    private LinearLayout llControls;
    private LinearLayout llBottomControls;
    private ImageView ivHidden;
    private TextView tvDateHidden;
    private boolean controlsVisible = true;

    /**
     * Fed both by onTouch and by gestureBinder's onOtherEvent. Only onSingleTapUp does anything,
     * and it toggles the control overlay.
     */
    private GestureDetector gestureDetector = new GestureDetector(this);// view的手势处理监听
    /**
     * Refreshed by applyOrientation from the display metrics. In landscape the height comes from
     * the decor view, in portrait from the metrics.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    private ImageButton btnBackFs;

    private Calendar calendar;
    private IpCamManager ipCamManager = null;

    private TextView fpsText;
    private TextView bitrateText;
    RelativeLayout rlBottom;
    private RelativeLayout rlPlayerArea;
    /**
     * 1 while laid out for portrait and 2 for landscape, set only in applyOrientation. Layout,
     * animation, sizing and exit logic branch on it.
     */
    private int assetorientaionmode = 1;
    private int landscapeMode = 2;
    private GifImageView gifLoading;
    private Toolbar toolbar;
    private TextView tvTitle;
    private View viewTopBar;
    /**
     * Set in onStop and cleared in onResume. While it is set, onConfigurationChanged skips
     * relayout, and onResume reapplies the orientation instead.
     */
    private boolean stopped = false;
    /**
     * exitPage checks it so a second back press does not run the exit steps twice. onPause also
     * returns early while it is set, and onSnapshot, if a bitmap arrives while it is set, saves it
     * as the device cover and then clears it.
     */
    private boolean snapshotPending = false;    // 正在退出页面（退出前截图）
    private LinearLayout llSomeBar;
    /**
     * True when the page was opened from a push. onConnect then builds the login payload with
     * encodeAt65 instead of the normal encoding, and onCreate may load the device list from the
     * database.
     */
    private boolean pushLaunch = false;

    /**
     * Expected as yyyy-MM-dd: onClick and onActivityResult cut the year, month and day out of it
     * with substring(0, 4), (5, 7) and (8, 10).
     */
    public String selectedDay;          // 当前选中日期 (yyyy-MM-dd)
    private LinearLayout llEmptyHint;         // 事件列表为空时显示
    /**
     * Filled from a 1288 reply with one byte per day of the month, and passed to SelectDayActivity
     * so the picker can mark days that have footage.
     */
    private byte[] monthBytes = new byte[32]; // 当月每天是否有录像
    /**
     * Set to 1 in onCreate and 0 in onDestroy. Being static, it can be read without a reference to
     * the activity.
     */
    public static int isAlive = 0;
    /**
     * Width of the window asked for in a single 792 request. requestRecordsForDay multiplies it by
     * 3600 * 1000 in int arithmetic, which for 24 gives 86,400,000 and stays well inside int
     * range.
     */
    private int pageHours = 24; //每次请求多长时间录像
    /**
     * requestRecordsForDay always resets it to 1, so each request covers exactly one window that
     * ends at 23:59:59 of the chosen day.
     */
    private int searchPage = 0; //搜索页码
    private int currentEventIndex = 0;   // 当前播放的事件索引
    /**
     * True until the device confirms a start (795 with timecode 16). onPlayTime ignores every time
     * tick while it is true.
     */
    private boolean playPaused = true;
    /**
     * Set when a drag or a background pause stops playback.
     */
    private boolean pausedByUser = false;
    /**
     * Set true only by onPlayTime once time ticks arrive while not paused. Seek, pause and
     * day-change code reads it to decide whether a pause command is needed first.
     */
    private boolean isPlaying = false;   // 是否正在播放
    /**
     * Set when the page pauses on its way to the background or opens the day picker. onResume
     * consumes it and resumes the current event.
     */
    private boolean resumeNeeded = false; // onpause和onresume 是否继续播放
    /**
     * Set before opening the event-list activity. pausePlayback then also stops the video read and
     * listening, and onResume restarts the current event when the user comes back.
     */
    private boolean filelistPending = false;  // 从文件列表返回后继续播放
    private boolean listenOn = true;
    /**
     * Whether the user wants audio. On a start acknowledgement it is combined with the
     * RECORD_AUDIO permission before listening is turned on.
     */
    private boolean listenEnabled = true;    // 当前是否开启监听
    private boolean permissionRejectedBt = false;
    private int sensorIndex = 0;
    private HostDevBean hostDevice;
    private StringBuffer eventBuffer = new StringBuffer();
    /**
     * Set when the newest record finishes playing. The next play-button press then restarts
     * currentEvent from offset 0 instead of toggling pause.
     */
    private boolean jumpToFirstPending = false;   // 播放到最后一个录像后，再次点击播放从头开始
    private String currentDid;
    private String currentDevName;

    // 视频尺寸
    private int videoWidth;
    private int videoHeight;
    // 视频宽高比
    private double aspectRatio = 0.5625;
    // 解码是否成功
    private boolean decodeOk = true;
    // 当前缩放级别
    private int timeZoomLevel = 2;
    // 用于存储不同类型的事件列表
    private ArrayList allEvents = new ArrayList();
    /**
     * Records of types 1 to 5 shown under filter index 0. typeEvents1 collects both type 1 and
     * type 4, and typeEvents5 backs filter index 4.
     */
    private ArrayList visibleEvents = new ArrayList();
    private ArrayList typeEvents1 = new ArrayList();
    private ArrayList typeEvents2 = new ArrayList();
    private ArrayList typeEvents3 = new ArrayList();
    private ArrayList typeEvents5 = new ArrayList();

    // 事件类型筛选下标
    private int eventFilterIndex = 0;

    /**
     * Makes onConnect handle a drop only once. A successful or failed login reply for the current
     * device clears it again.
     */
    private boolean offlineNotified = false;

    private final int dummyId = 1;

    /**
     * Runs on the main looper, so every reply is handled in the same thread as the clicks.
     * msg.what is either 1 (posted by onShowVideo) or the ioCtrlType copied by onCmdIn.
     */
    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 1 means the first frame size is known: hide the loading overlay and resize
            // the view. For example, with screenWidth 1080 and aspectRatio 0.5625, portrait gives
            // 1080 x 607 and landscape gives 1920 x 1080.
            if (msg.what == 1) {
                if (rlPlayerArea.getVisibility() == View.VISIBLE) {
                    rlPlayerArea.setVisibility(View.GONE);
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (cameraView != null) {
                    if (assetorientaionmode == 2) {
                        cameraView.setAutoSize((int) (screenWidth / aspectRatio),
                                screenWidth, false);
                    } else {
                        cameraView.setAutoSize(screenWidth,
                                (int) (screenWidth * aspectRatio), false);
                    }
                }
                return;
            }

            // Every other message carries the sending device's id and raw reply bytes, packed by
            // onCmdIn under "did" and "resp".
            Bundle data = msg.getData();
            if (data == null) return;

            byte[] resp = data.getByteArray("resp");
            String did = data.getString("did");
            int type = msg.what;
            // A reply from a device that is not in the shared device list is dropped before any
            // branch runs.
            HostDevBean deviceBean = HostFragment.findDevice(did);
            if (deviceBean == null) return;
            if (did == null) return;

            switch (type) {
                // Login reply. Replies shorter than 8 bytes only close the dialog. Otherwise byte
                // 0 is the result, and 0 is the only value treated as success.
                case 16:
                    if (resp == null) return;
                    if (resp.length < 8) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        break;
                    }
                    int v = resp[0];
                    if (v == 0) {
                        // A device previously marked as having a wrong password has just logged
                        // in, so the password it used is written back to the database.
                        if (deviceBean.iswrongpwd) {
                            deviceBean.iswrongpwd = false;
                            //修正密码
                            DatabaseHelper.getInstance(TimeLinePlaybackActivity.this)
                                    .updateDevicePassword(deviceBean.pw, deviceBean.id);
                        }
                        deviceBean.online = 2;
                        // Capability bits come from byte 8 and from byte 11 of the reply. For
                        // example, byte 8 = 0x05 sets issupportplanflag and isrulerviewflag and
                        // leaves the other two flags as they were; no branch here ever clears
                        // them.
                        if (resp.length > 11 && resp[11] == 1) deviceBean.issupportmonthflag = true;
                        byte flags = resp.length > 8 ? resp[8] : 0;
                        if ((flags & 0x01) == 0x01) deviceBean.issupportplanflag = true;
                        if ((flags & 0x02) == 0x02) deviceBean.isresetflag = true;
                        if ((flags & 0x04) == 0x04) deviceBean.isrulerviewflag = true;
                        if ((flags & 0x08) == 0x08) deviceBean.iscloudrecordflag = true;

                        // Only a reply for the device on this page changes the page. startPlayback
                        // then resumes any record already chosen before the reconnect.
                        if (did.equals(currentDid)) {
                            offlineNotified = false;
                            hostDevice.online = 2;
                            if (currentEvent != null) {
                                startPlayback();
                            }
                            // The connection-details panel is refreshed only while
                            // HostFragment.promptShown is set; the same block appears in initViews
                            // and onConnect.
                            if (HostFragment.promptShown) {
                                llDeviceInfo.setVisibility(View.VISIBLE);
                                DeviceInfo info = ipCamManager.getsessioninfo(currentDid);
                                switch (hostDevice.online) {
                                    case 0:
                                        tvOnlineState.setText(getString(R.string.liveview_state) + " " + getString(R.string.device_offline));
                                        break;
                                    case 1:
                                        tvOnlineState.setText(getString(R.string.liveview_state) + " " + getString(R.string.device_connecting));
                                        break;
                                    case 2:
                                        tvOnlineState.setText(getString(R.string.liveview_state) + " " + getString(R.string.device_online));
                                        break;
                                    case 3:
                                        tvOnlineState.setText(getString(R.string.liveview_state) + " " + getString(R.string.wrong_password));
                                        break;
                                }
                                tvErrorCode.setText(getString(R.string.liveview_error_code) + " " + info.error);
                                tvRemoteIp.setText(getString(R.string.liveview_remote_ip) + " " + info.remoteip);
                                tvRemotePort.setText(getString(R.string.liveview_remote_port) + " " + info.remoteport);
                                tvLocalIp.setText(getString(R.string.liveview_local_ip) + " " + info.localip);
                                tvLocalPort.setText(getString(R.string.liveview_local_port) + " " + info.localport);
                                switch (info.mode) {
                                    case 0:
                                        tvConnMode.setText(getString(R.string.liveview_conn_mode) + " P2P");
                                        break;
                                    case 1:
                                        tvConnMode.setText(getString(R.string.liveview_conn_mode) + " Relay");
                                        break;
                                    case 2:
                                        tvConnMode.setText(getString(R.string.liveview_conn_mode) + " Lan");
                                        break;
                                }
                            }
                        }
                    } else {
                        // Result 3 sets the device's state to 5. Any other non-zero result marks a
                        // wrong password, sets state 3 and drops the session. In both cases the
                        // page's own device is set to 3 and the matching message is shown.
                        if (v == 3) {
                            deviceBean.online = 5;
                        } else {
                            deviceBean.iswrongpwd = true;
                            deviceBean.online = 3;
                            ipCamManager.disConnect(deviceBean.did);
                        }

                        if (did.equals(currentDid)) {
                            hostDevice.online = 3;
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            offlineNotified = false;
                            if (v == 3) {
                                IoCtrl.connect(TimeLinePlaybackActivity.this, getString(R.string.authentication_time_out));
                            } else {
                                IoCtrl.connect(TimeLinePlaybackActivity.this, getString(R.string.wrong_password));
                            }
                        }
                    }
                    break;
                // Record-list page. It is ignored unless the device reported the ruler capability.
                // The 16-byte header holds ints at offsets 0, 4 and 8 (the record count) and two
                // bytes at 12 and 13. Fixed-size records follow from offset 16.
                case 793:
                    if (!hostDevice.isrulerviewflag) break;
                    if (resp.length >= 16) {
                        int devId = ByteUtils.readInt(resp, 0);
                        int respLen = ByteUtils.readInt(resp, 4);
                        byte status = resp[12];
                        byte endFlag = resp[13];   //=0 表示未结束，=1 表示结束
                        int count = ByteUtils.readInt(resp, 8);
                        Log.i("aaaa", "total:" + respLen + "--count:" + count + "--endflg:" + endFlag);
                        if (count > 0) {
                            byte[] temp = new byte[IoCtrl.CommandState.getLength()];
                            int targetDay = DateUtils.getDayOfMonth(selectedDay);

                            for (int s = 0; s < count; s++) {
                                // A record is read only if it fits wholly inside the reply. For
                                // example, with a record length of 24 and count 3 in an 80-byte
                                // reply, records 0 and 1 end at 40 and 64 and are read, while
                                // record 2 would end at 88 and is skipped.
                                if (16 + IoCtrl.CommandState.getLength() * (s + 1) <= resp.length) {
                                    System.arraycopy(resp, IoCtrl.CommandState.getLength() * s + 16, temp, 0, IoCtrl.CommandState.getLength());
                                    IoCtrl.CommandState event = new IoCtrl.CommandState(temp);
                                    IoCtrl.DateTimeStruct event1 = new IoCtrl.DateTimeStruct(event.head);
                                    event.dateTime = event1;
                                    // Keeps records from the selected day of the month, plus any
                                    // year-1970 record so it reaches the next test, where it is
                                    // dropped along with records whose duration is zero or above
                                    // 700.
                                    if (event1.hour >= 0 && event1.day == targetDay || event1.year == 1970) {
                                        // 过滤时长超过 700 的异常数据
                                        int duration = event.duration;
                                        if (duration <= 700 && event1.year != 1970 && duration > 0) {
                                            // The record joins allEvents before its type is
                                            // checked, so a type outside 1 to 5 still appears on
                                            // the ruler but in none of the filtered lists.
                                            allEvents.add(event);

                                            // 按类型分类到对应列表
                                            byte eventType = event.type;
                                            switch (eventType) {
                                                case 1:
                                                    typeEvents1.add(event);
                                                    visibleEvents.add(event);
                                                    break;
                                                case 2:
                                                    typeEvents2.add(event);
                                                    visibleEvents.add(event);
                                                    break;
                                                case 3:
                                                    typeEvents3.add(event);
                                                    visibleEvents.add(event);
                                                    break;
                                                case 4:
                                                    typeEvents1.add(event);
                                                    visibleEvents.add(event);
                                                    break;
                                                case 5:
                                                    typeEvents5.add(event);
                                                    visibleEvents.add(event);
                                                    break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        int repeatCount = 0;
                        Log.i("aaaa", "repeatcnt:" + repeatCount);
                        // Only the last page (end flag 1) triggers sorting and display. Earlier
                        // pages just accumulate, and each page's dialog handling waits until then.
                        if (endFlag == 1) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }

                            // Every list is sorted newest first. The end-of-record handler and the
                            // seek search depend on allEvents being in that order.
                            if (visibleEvents.size() > 1) {
                                Collections.sort(visibleEvents, new TimeComparator());
                            }
                            if (typeEvents1.size() > 1) {
                                Collections.sort(typeEvents1, new TimeComparator());
                            }
                            if (typeEvents2.size() > 1) {
                                Collections.sort(typeEvents2, new TimeComparator());
                            }
                            if (typeEvents3.size() > 1) {
                                Collections.sort(typeEvents3, new TimeComparator());
                            }
                            if (typeEvents5.size() > 1) {
                                Collections.sort(typeEvents5, new TimeComparator());
                            }
                            if (allEvents.size() > 1) {
                                Collections.sort(allEvents, new TimeComparator());
                            }
                            // refreshTimeRule also picks currentEvent and sends the start command,
                            // so it runs only when there is something to play.
                            if (allEvents != null && !allEvents.isEmpty()) {
                                refreshTimeRule();
                            }
                            refreshEventList(0);
                            // No records at all: clear the current event so the play button
                            // reports that there is nothing to play.
                            if (allEvents.size() == 0) {
                                currentEvent = null;
                                IoCtrl.connect(TimeLinePlaybackActivity.this, getString(R.string.time_ruler_no_record));
                                updateStatusIcon(1);
                            } else if (currentEvent != null) {
                                int i = currentEvent.dateTime.hour * 3600 + currentEvent.dateTime.minute * 60 + currentEvent.dateTime.second;
                                Iterator iter = allEvents.iterator();
                                IoCtrl.CommandState event;
                                int j;
                                do {
                                    if (!iter.hasNext()) {
                                        IoCtrl.connect(TimeLinePlaybackActivity.this, getString(R.string.time_ruler_time_forward_record));
                                        return;
                                    }
                                    event = (IoCtrl.CommandState) iter.next();
                                    j = event.dateTime.hour * 3600 + event.dateTime.minute * 60 + event.dateTime.second;
                                } while (i < j || i >= event.duration + j);
                                currentEvent = event;
                                currentEvent.playOffset = i - j;
                            }
                        }
                    } else {
                        Log.i("aaaa", "dev resp data error size:" + resp.length);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }
                    break;
                // Playback status. The first little-endian int is the status code, and the
                // branches below react only to codes 0, 1, 2, 6, 7 and 16.
                case 795:
                    if (resp != null && resp.length >= 8) {
                        int timecode = Packet.byteArrayToInt_Little(resp, 0);
                        int duration = Packet.byteArrayToInt_Little(resp, 4);
                        // Codes 0 and 6 only close the waiting dialog.
                        if (timecode == 0) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            Log.i("aaaa", "======AVIOCTRL_RECORD_PLAY_PAUSE=========");
                        } else if (timecode == 6) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        } else if (timecode == 1) {
                            Log.i("aaaaa", "AVIOCTRL_RECORD_PLAY_STOPispreornext" + pausedByUser);
                            isPlaying = false;
                        } else if (timecode == 7) {
                            Log.i("aaaaa", "================AVIOCTRL_RECORD_PLAY_END ========================");
                            playPaused = true;
                            if (!allEvents.isEmpty()) {
                                IoCtrl.CommandState endevent = (IoCtrl.CommandState) allEvents.get(0);
                                // The latest record has ended: stop reading video and audio, show
                                // the last-record state and set jumpToFirstPending so the play
                                // button restarts this record.
                                if (endevent.equals(currentEvent)) {
                                    IoCtrl.connect(TimeLinePlaybackActivity.this, getString(R.string.time_ruler_last_record));
                                    updateStatusIcon(2);
                                    ivPlayPause.setImageResource(R.drawable.bottom_play_time);
                                    isPlaying = false;
                                    jumpToFirstPending = true;
                                    ipCamManager.listen(hostDevice.did, false);
                                    ipCamManager.readPlaybackVideo(currentDid, false, 0);
                                    eventAdapter.clearSelection();
                                } else {
                                    currentEventIndex = allEvents.indexOf(currentEvent);
                                    currentEvent = (IoCtrl.CommandState) allEvents.get(currentEventIndex - 1);
                                    currentEvent.playOffset = 0;
                                    Log.i("aaaa", "play index:" + currentEventIndex + String.format("%02d:%02d:%02d", currentEvent.dateTime.hour, currentEvent.dateTime.minute, currentEvent.dateTime.second) +
                                            "--sectime:" + ((currentEvent.dateTime.hour * 3600) + (currentEvent.dateTime.minute * 60) + currentEvent.dateTime.second)
                                            + "--duration:" + currentEvent.duration + "--type:" + currentEvent.type);

                                    startPlayback();
                                }
                            }
                        } else if (timecode == 16) {
                            int timeSec = ByteUtils.readInt(resp, 4);
                            Log.i("aaaaa", "AVIOCTRL_RECORD_PLAY_START:" + timeSec);
                            if (timeSec >= 0) {
                                playPaused = false;
                                rlPlayerArea.setVisibility(View.GONE);
                                ivPlayPause.setImageResource(R.drawable.bottom_pause);
                                // Listening starts only if both the RECORD_AUDIO permission and
                                // the user's listen choice allow it.
                                if (ContextCompat.checkSelfPermission(TimeLinePlaybackActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                                        && listenEnabled) {
                                    ipCamManager.listen(hostDevice.did, true);
                                }
                                Base_P2P_Api base_p2P_api = ipCamManager.getP2pApi(did);
                                if (base_p2P_api != null) {
                                    base_p2P_api.setVideoWidthAndHeight(1920, 1080);
                                }
                                // A type-0 record has no matching list row, so the selection is
                                // cleared rather than scrolled to.
                                if (currentEvent != null && currentEvent.type == 0) {
                                    eventAdapter.clearSelection();
                                } else {
                                    scrollToCurrentEvent(true); // 滚动到当前事件
                                }
                                // Tag 0 sets audio speed 1.0 and tag 1 sets 2.0. Tag 2 leaves the
                                // audio speed unchanged here.
                                int speedCode = Integer.parseInt(btnSpeed.getTag().toString());
                                if (speedCode < 2) {
                                    setPlaybackSpeed(currentDid, speedCode + 1);
                                }
                            } else {
                                if (timeSec == -1) {
                                    IoCtrl.connect(TimeLinePlaybackActivity.this, getString(R.string.time_ruler_ch_over));
                                } else if (timeSec == -2) {
                                    IoCtrl.connect(TimeLinePlaybackActivity.this, getString(R.string.time_ruler_no_channel));
                                }
                                ipCamManager.readPlaybackVideo(hostDevice.did, false, 0);
                            }
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        } else if (timecode == 2) {
                            int defaultSpeed = Integer.parseInt(btnSpeed.getTag().toString());
                            Log.i("aaaa", "======AVIOCTRL_RECORD_PLAY_STEPFORWARD=========speed:" + (defaultSpeed + 1));
                            if (defaultSpeed == 0) {
                                setPlaybackSpeed(did, 1.0f);
                            } else if (defaultSpeed == 1) {
                                setPlaybackSpeed(did, 2.0f);
                            }
                        }
                    }
                    break;
                // Month flags reply. It shows the first-use guide if needed, copies one byte per
                // day starting at offset 4 of the reply, and reads the selected day's flag from
                // character day - 1 of the bit string.
                case 1288:
                    showFirstOpenHint();
                    try {
                        int daysInMonth = DateUtils.getDaysInMonth(selectedDay);
                        monthBytes = new byte[32];
                        System.arraycopy(resp, 4, monthBytes, 0, daysInMonth);
                        int day = DateUtils.getDayOfMonth(selectedDay);
                        String monthFlags = BcdUtils.toBitString(monthBytes);
                        Log.i("aaaa", "monthstr:" + monthFlags);
                        // The previous day's records are dropped before anything new is requested.
                        // refreshEventList(1) clears the type lists that allEvents.clear() does
                        // not touch.
                        if (allEvents.size() > 0) {
                            allEvents.clear();
                        }
                        refreshEventList(1);
                        // A day with footage goes on to the day request. Otherwise the ruler is
                        // redrawn empty and the message says whether the day or the whole month
                        // has no footage.
                        if (monthFlags.substring(day - 1, day).equals("1")) {
                            requestRecordsForDay(day);
                        } else {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            refreshTimeRule();
                            if (monthFlags.contains("1")) {
                                IoCtrl.connect(TimeLinePlaybackActivity.this, getString(R.string.time_ruler_no_record));
                                updateStatusIcon(1);
                            } else {
                                updateStatusIcon(1);
                                IoCtrl.connect(TimeLinePlaybackActivity.this, getString(R.string.time_ruler_no_record_month));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }
                    break;
            }
        }
    };

    // 耳机插拔、蓝牙耳机连接状态监听
    BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Bluetooth headset state change. From API 31 (S) onward the profile state can only be
            // read with BLUETOOTH_CONNECT, so without it the event is ignored.
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(TimeLinePlaybackActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // Headset gone: stop SCO and fall back to the speaker. A connected headset instead
                // gets communication mode with SCO on.
                if (adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_DISCONNECTED) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            IpCamManager.isheadflag = false;
                            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                            am.stopBluetoothSco();
                            am.setBluetoothScoOn(false);
                            am.setSpeakerphoneOn(true);
                        }
                    });
                } else if (BluetoothProfile.STATE_CONNECTED == adapter.getProfileConnectionState(BluetoothProfile.HEADSET)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            IpCamManager manager = ipCamManager;
                            IpCamManager.isheadflag = true;
                            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                            am.setBluetoothScoOn(true);
                            am.startBluetoothSco();
                        }
                    });
                }
            } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (intent.hasExtra("state")) {
                    if (intent.getIntExtra("state", 0) == 0) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(TimeLinePlaybackActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        if (adapter != null && BluetoothProfile.STATE_CONNECTED == adapter.getProfileConnectionState(BluetoothProfile.HEADSET)) {
                            Log.e("bbbb", "Bluetooth HeadSet DISCONNECTED");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    IpCamManager.isheadflag = true;
                                    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                    am.setSpeakerphoneOn(false);
                                    am.startBluetoothSco();
                                    am.setBluetoothScoOn(true);
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    IpCamManager.isheadflag = false;
                                    ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(true);
                                }
                            });
                        }
                    } else if (intent.getIntExtra("state", 0) == 1) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                IpCamManager.isheadflag = true;
                                ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(false);
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * When the device is not online this only flips the buttons' look. When it is online, it turns
     * listening off, or turns it on once RECORD_AUDIO is granted.
     */
    private void toggleListen() {
        if (findDeviceOnline(TimeLinePlaybackActivity.this, hostDevice)) {
            Log.i("aaaa", "btn_live_listen.isChecked():" + btnListen.isSelected());
            if (listenEnabled) {
                listenEnabled = false;
                btnListen.setSelected(false);
                btnListenAlt.setSelected(false);
                ipCamManager.listen(currentDid, false);
            } else {
                // Without the permission a dialog is shown. If the user has denied it before (pref
                // "app_speaker_reject" is "1"), the second button opens system settings instead of
                // asking again with request code 300, whose result onRequestPermissionsResult
                // handles.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
                    // 请求权限
                    TipDialog tipDialog = new TipDialog();
                    tipDialog.showMessage(TimeLinePlaybackActivity.this, getText(R.string.tips_title).toString(), getText(R.string.time_ruler_permission_rationale_video).toString(), getText(R.string.button_cancel).toString(), getText(R.string.device_list_go).toString(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tipDialog.dismiss();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if ("1".equals(AppPrefs.getPref(TimeLinePlaybackActivity.this, "app_speaker_reject"))) {
                                PermissionUtils.openPermissionSettings(TimeLinePlaybackActivity.this);
                                tipDialog.dismiss();
                            } else {
                                ActivityCompat.requestPermissions(TimeLinePlaybackActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 300);
                                tipDialog.dismiss();
                            }
                        }
                    });
                    return;
                }

                listenEnabled = true;
                btnListen.setSelected(true);
                btnListenAlt.setSelected(true);
                ipCamManager.listen(currentDid, true);
            }
        } else {
            btnListen.setSelected(!btnListen.isSelected());
            btnListenAlt.setSelected(!btnListenAlt.isSelected());
        }
    }

    /**
     * 更新加载状态图标
     * state = 0: loading, 1: no record, 2: last record
     */
    private void updateStatusIcon(int state) {
        switch (state) {
            case 0:
                if (hostDevice.online == 2) {
                    gifLoading.setImageResource(R.drawable.loding);
                    statusText.setText(getString(R.string.loading));
                } else {
                    gifLoading.setImageResource(R.drawable.no_loading);
                    statusText.setText(getString(R.string.no_loading));
                }
                break;
            case 1:
                gifLoading.setImageResource(R.drawable.image_no_record);
                statusText.setText(getString(R.string.status_no_record));
                break;
            case 2:
                gifLoading.setImageResource(R.drawable.image_last_record);
                statusText.setText(getString(R.string.status_last_record));
                break;
        }
    }

    /**
     * 发送暂停/继续播放命令到设备
     */
    private void sendSpeedCommand() {
        if (findDeviceOnline(TimeLinePlaybackActivity.this, hostDevice)) {
            int speedIndex = Integer.parseInt(btnSpeed.getTag().toString());
            byte[] payload = IoCtrl.IntBuffer24.encodeWithBytes(hostDevice.ch, 0, 0, currentEvent.head, (byte) (speedIndex + 1));
            CMD_Head cmd = new CMD_Head(currentDid, 0, 794, payload);
            ipCamManager.sendCmd(cmd);
        }
    }

    /**
     * Devices with ruler support, or whose cloudstatus is not "-2", get today's ruler: portrait
     * lock, loading overlay, a month query and the ruler set to the current second of the day.
     * Other devices are sent straight to EventList00Activity.
     */
    private void resetToDay() {
        if (hostDevice.isrulerviewflag || !hostDevice.cloudstatus.equals("-2")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            rlPlayerArea.setVisibility(View.VISIBLE);
            updateStatusIcon(0);
            rlTop.setVisibility(View.VISIBLE);

            selectedDay = DateUtils.today();
            tvDate.setText(selectedDay);
            requestDayRecords();
            bitrateText.setVisibility(View.GONE);
            // 重置 timeruler 显示时间
            int currentTimeSeconds = DateUtils.currentSecondOfDay();
            tvCurrentTime.setText(TimeRuleView.formatTime(currentTimeSeconds));
            timeRuleView.setCurrentTime(currentTimeSeconds);
            return;
        }
        if (findDeviceOnline(TimeLinePlaybackActivity.this, hostDevice)) {
            Bundle bundle = new Bundle();
            bundle.putString("_did", hostDevice.did);
            bundle.putString("hostName", hostDevice.name);
            bundle.putString("dev_type", hostDevice.dev_type);
            Intent intent = new Intent(TimeLinePlaybackActivity.this, EventList00Activity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Second of the day at which the last start or seek landed, set by startPlayback and
     * onTimeChangeEnd. The play button refuses to act unless it lies inside currentEvent's span.
     */
    private int seekSeconds;

    private void applyMap(Map map) {
    }

    /**
     * 根据筛选条件刷新事件列表
     */
    private void refreshEventList(int opr) {
        if (opr == 1) {
            visibleEvents.clear();
            typeEvents1.clear();
            typeEvents2.clear();
            typeEvents3.clear();
            typeEvents5.clear();
        }

        switch (eventFilterIndex) {
            case 0:
                if (visibleEvents.isEmpty()) {
                    llEmptyHint.setVisibility(View.VISIBLE);
                } else {
                    llEmptyHint.setVisibility(View.GONE);
                }
                eventAdapter.setEvents(visibleEvents);
                break;
            case 1:
                if (typeEvents1.isEmpty()) {
                    llEmptyHint.setVisibility(View.VISIBLE);
                } else {
                    llEmptyHint.setVisibility(View.GONE);
                }
                eventAdapter.setEvents(typeEvents1);
                break;
            case 2:
                if (typeEvents2.isEmpty()) {
                    llEmptyHint.setVisibility(View.VISIBLE);
                } else {
                    llEmptyHint.setVisibility(View.GONE);
                }
                eventAdapter.setEvents(typeEvents2);
                break;
            case 3:
                if (typeEvents3.isEmpty()) {
                    llEmptyHint.setVisibility(View.VISIBLE);
                } else {
                    llEmptyHint.setVisibility(View.GONE);
                }
                eventAdapter.setEvents(typeEvents3);
                break;
            case 4:
                if (typeEvents5.isEmpty()) {
                    llEmptyHint.setVisibility(View.VISIBLE);
                } else {
                    llEmptyHint.setVisibility(View.GONE);
                }
                eventAdapter.setEvents(typeEvents5);
                break;
            default:
                break;
        }
    }

    /**
     * The same receiver is registered twice, once for each filter. A single unregisterReceiver
     * call in onDestroy removes both registrations.
     */
    private void registerHeadsetReceiver() { // 耳机/蓝牙广播监听
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        IntentFilter btFilter = new IntentFilter();
        btFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        registerReceiver(headsetReceiver, intentFilter);
        registerReceiver(headsetReceiver, btFilter);
    }

    private Map createEmptyMap() {
        return new HashMap();
    }

    /**
     * 打开日期选择器，返回 "date" 字符串
     */
    private void openDayPicker() {
        Intent intent = new Intent(TimeLinePlaybackActivity.this, SelectDayActivity.class);
        intent.putExtra("flag", monthBytes);
        intent.putExtra("_did", currentDid);
        intent.putExtra("selday", selectedDay);
        intent.putExtra("iscloudflag", false);
        intent.putExtra("type", 1);
        startActivityForResult(intent, 200);
    }

    /**
     * 设置音频播放倍率
     */
    private void setPlaybackSpeed(String did, float speed) {
        if (did == null || ipCamManager == null || !Float.isFinite(speed) || speed <= 0f) {
            return;
        }
        try {
            ipCamManager.setAudioPlaySpeed(did, speed);
        } catch (IllegalArgumentException | IllegalStateException e) {
            // 失败时提示并回落 1x
            Log.w("aaaa", "setAudioPlaySpeed failed, fallback to 1.0", e);
            try {
                ConfirmDialog confirmDialog = ConfirmDialog.getInstance();
                confirmDialog.show(
                        TimeLinePlaybackActivity.this,
                        getString(R.string.tips_title),
                        e.toString(),
                        getString(R.string.button_confirm),
                        v -> confirmDialog.dismiss()
                );
                IoCtrl.connect(TimeLinePlaybackActivity.this, getString(R.string.opreater_not_support));

                sendSpeedCmd(1);
                btnSpeed.setTag(0);
                btnSpeed.setImageResource(R.drawable.bottom_speed_96);
                btnSpeedUp.setImageResource(R.drawable.bottom_speedup96);
            } catch (Exception e1) {
            }
        }
    }

    /**
     * 滚动到当前事件位置
     */
    private void scrollToCurrentEvent(boolean isPressed) {
        if (currentEvent == null) return;
        int index;
        switch (eventFilterIndex) {
            case 0:
                index = visibleEvents.indexOf(currentEvent);
                break;
            case 1:
                index = typeEvents1.indexOf(currentEvent);
                break;
            case 2:
                index = typeEvents2.indexOf(currentEvent);
                break;
            case 3:
                index = typeEvents3.indexOf(currentEvent);
                break;
            case 4:
                index = typeEvents5.indexOf(currentEvent);
                break;
            default:
                index = 0;
                break;
        }
        if (index >= 0) {
            if (isPressed) {
                eventAdapter.selectOrClear(index);
            } else {
                eventAdapter.clearSelection();
            }
            rvEventList.scrollToPosition(index);
        }
    }

    /**
     * Sends 794 with the value 2 and the given speed code. onClick passes 1, 2 or 3, one more than
     * the tag it then stores.
     */
    private void sendSpeedCmd(int speed) {
        byte[] payload = IoCtrl.IntBuffer24.encode(hostDevice.ch, 2, (byte) speed);
        CMD_Head cmd = new CMD_Head(currentDid, 0, 794, payload);
        ipCamManager.sendCmd(cmd);
    }

    /**
     * Built once and reused. The transparent background drawable is what lets outside touches
     * dismiss a PopupWindow on platform versions that need one for that.
     */
    private void showSpeedPopup() {
        if (speedPopup == null) {
            speedPopup = new PopupWindow(popupContentView, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            speedPopup.setFocusable(true);
            speedPopup.setOutsideTouchable(true);
            ColorDrawable bgDrawable = new ColorDrawable(Color.argb(0, 0, 0, 0));
            speedPopup.setBackgroundDrawable(bgDrawable);
        }

        speedPopup.showAsDropDown(llSpeedAnchor, 0, 0);
    }

    /**
     * Runs on every month reply. Until pref "isfirstopentimeruler" is "1" it shows the guide over
     * rlTop, and tapping the guide stores the flag and unlocks rotation.
     */
    private void showFirstOpenHint() {
        String spKey = AppPrefs.getPref(this, "isfirstopentimeruler");
        if (spKey == null || !spKey.equals("1")) {
            TipDialog tipDialog = new TipDialog();
            tipDialog.showGuide(TimeLinePlaybackActivity.this, rlTop, 3, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                    }
                    AppPrefs.putString(TimeLinePlaybackActivity.this, "isfirstopentimeruler", "1");
                    tipDialog.dismiss();
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                }
            });
        }
    }

    /**
     * Hides or shows the overlay controls on each single tap. Landscape animates three groups and
     * hides each one when its animation ends, while portrait animates only llControls. ivPlayPause
     * is hidden as the fade-out starts and shown as the fade-in starts.
     */
    private void toggleControls() {
        if (controlsVisible) {
            controlsVisible = false;
            Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.top_fade_out);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (assetorientaionmode == 2) {
                        rlBottom.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            Animation alphaOut = AnimationUtils.loadAnimation(this, R.anim.alpha_fade_out);
            alphaOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    ivPlayPause.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (assetorientaionmode == 2) {
                        rlPlayControls.setVisibility(View.GONE);
                    } else {
                        llControls.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            Animation bottomFadeOut = AnimationUtils.loadAnimation(this, R.anim.bottom_fade_out);
            bottomFadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (assetorientaionmode == 2)
                        llBottomControls.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            if (assetorientaionmode == 2) {
                rlBottom.startAnimation(fadeOut);
                rlPlayControls.startAnimation(alphaOut);
                llBottomControls.startAnimation(bottomFadeOut);
            } else {
                llControls.startAnimation(alphaOut);
            }
        } else {
            controlsVisible = true;
            Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.top_fade_in);
            fadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (assetorientaionmode == 2) {
                        rlBottom.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            Animation alphaIn = AnimationUtils.loadAnimation(this, R.anim.alpha_fade_in);
            alphaIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (assetorientaionmode == 2) {
                        rlPlayControls.setVisibility(View.VISIBLE);
                    } else {
                        llControls.setVisibility(View.VISIBLE);
                    }
                    ivPlayPause.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            Animation bottomFadeIn = AnimationUtils.loadAnimation(this, R.anim.bottom_fade_in);
            bottomFadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (assetorientaionmode == 2) {
                        llBottomControls.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            if (assetorientaionmode == 2) {
                rlBottom.startAnimation(fadeIn);
                rlPlayControls.startAnimation(alphaIn);
                llBottomControls.startAnimation(bottomFadeIn);
            } else {
                llControls.startAnimation(alphaIn);
            }
        }
    }

    /**
     * Takes a still picture through the view's snapshot path. Storage permission is required
     * first. While the tag is 0 it shows the dialog and asks cameraView for a snapshot, which
     * arrives in onSnapshot; while the tag is 1 it only sets it back to 0.
     */
    private void toggleRecording() {
        boolean hasPermission = PermissionUtils.hasStoragePermission(this);
        if (!hasPermission) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            final TipDialog dlg = new TipDialog();
            // The two listeners are passed in the same order as in toggleListen's dialog:
            // onLandscapeConfirm only shows a toast and dismisses, and onLandscapeCancel pauses
            // playback and opens app settings.
            dlg.showMessage(TimeLinePlaybackActivity.this,
                    getText(R.string.tips_title).toString(),
                    getString(R.string.liveview_permission_rationale),
                    getText(R.string.button_cancel).toString(),
                    getText(R.string.button_setting).toString(),
                    v -> onLandscapeConfirm(dlg, v),
                    v -> onLandscapeCancel(dlg, v));
            return;
        }
        IpCamManager.isheadflag = true;

        if (Integer.parseInt(btnRecord.getTag().toString()) == 0) {
            progressDialog = new CountdownProgressDialog(this, getText(R.string.video_recording).toString(), true);
            progressDialog.show();
            btnRecord.setTag(1);
            if (assetorientaionmode == 1) {
                cameraView.notifySnapshot();
            } else {
                cameraView.notifySnapshot();
            }
        } else {
            btnRecord.setTag(0);
        }
    }

    /**
     * 发送开始/继续播放命令
     */
    private void startPlayback() {
        if (findDeviceOnline(TimeLinePlaybackActivity.this, hostDevice)) {
            int speed = Integer.parseInt(btnSpeed.getTag().toString());
            byte[] payload = IoCtrl.IntBuffer24.encodeWithBytes(hostDevice.ch, 16, currentEvent.playOffset, currentEvent.head, (byte) (speed + 1));
            CMD_Head cmd = new CMD_Head(currentDid, 0, 794, payload);
            ipCamManager.sendCmd(cmd);

            seekSeconds = currentEvent.dateTime.hour * 3600 + currentEvent.dateTime.minute * 60 + currentEvent.dateTime.second + currentEvent.playOffset;
            ipCamManager.readPlaybackVideo(hostDevice.did, true, 0);
            // Only the buttons are updated here. Audio is actually turned on when the device
            // acknowledges the start with 795 code 16.
            if (listenEnabled) {
                btnListen.setSelected(true);
                btnListenAlt.setSelected(true);
            }
        }
    }

    /**
     * When the device is online and a record is chosen, sends 794 with 1. The video read and
     * listening are also stopped when the page is being left (exit or file list). When the device
     * is not online they are stopped locally only. The list selection is cleared in every case.
     */
    private void pausePlayback() {
        playPaused = true;
        ivPlayPause.setImageResource(R.drawable.bottom_play_time);
        if (hostDevice.online == 2 && currentEvent != null) {
            int speed = Integer.parseInt(btnSpeed.getTag().toString());
            byte[] payload = IoCtrl.IntBuffer24.encodeWithBytes(hostDevice.ch, 1, 0, currentEvent.head, (byte) (speed + 1));
            CMD_Head cmd = new CMD_Head(currentDid, 0, 794, payload);
            ipCamManager.sendCmd(cmd);
            if (snapshotPending || filelistPending) {
                ipCamManager.readPlaybackVideo(hostDevice.did, false, 0);
                ipCamManager.listen(hostDevice.did, false);
                btnListen.setSelected(false);
                btnListenAlt.setSelected(false);
            }
        } else {
            if (currentEvent != null) {
                ipCamManager.readPlaybackVideo(hostDevice.did, false, 0);
                ipCamManager.listen(hostDevice.did, false);
                btnListen.setSelected(false);
                btnListenAlt.setSelected(false);
            }
        }
        eventAdapter.clearSelection();
    }

    /**
     * Relays out for the given orientation. It is called from onConfigurationChanged and onResume,
     * so it must work on a view tree already set up by initViews.
     */
    private void applyOrientation(int orientation) {
        controlsVisible = true;
        RelativeLayout.LayoutParams params;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setFullScreen(true);
            if (viewTopBar != null) {
                viewTopBar.setVisibility(View.GONE);
            }
            if (toolbar != null) {
                toolbar.setVisibility(View.GONE);
            }
            if (tvTitle != null) {
                tvTitle.setVisibility(View.GONE);
            }
            if (btnBackFs != null) {
                btnBackFs.setVisibility(View.VISIBLE);
            }

            if (llDeviceInfo != null) {
                llDeviceInfo.setVisibility(View.GONE);
            }
            llControls.setVisibility(View.GONE);
            llBottomControls.setVisibility(View.VISIBLE);
            // Landscape sizing: the video is scaled from the screen width and the player area
            // fills the whole screen.
            DisplayMetrics dm = new DisplayMetrics();
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
            screenWidth = dm.widthPixels;
            screenHeight = getWindow().getDecorView().getRootView().getHeight();
            Log.i("aaaa", "ORIENTATION_land w:" + screenWidth + "--h:" + screenHeight);
            assetorientaionmode = 2;
            if (cameraView != null) {
                if (cameraView != null) {
                    cameraView.setAutoSize((int) (screenWidth / aspectRatio),
                            screenWidth, false);
                }
            }
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            int widthByHeight = screenHeight / 9 * 16;
            if (widthByHeight > screenWidth) {
                params.width = screenHeight / 9 * 16;
            } else {
                params.width = screenWidth;
            }
            params.height = screenHeight;
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.width = screenWidth;
            params.height = screenHeight;
            rlPlayerArea.setLayoutParams(params);
            rlBottom.setVisibility(View.VISIBLE);

            // 横屏将时间条布局移动到视频区域底部
            if (rlPlayControls != null) {
                // A view can have only one parent, so rlPlayControls is detached before being
                // added to rlCameraHolder; addView would throw on a view that still has a parent.
                ViewGroup parent = (ViewGroup) rlPlayControls.getParent();
                if (parent != null) {
                    parent.removeView(rlPlayControls);
                }
            }
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rlPlayControls.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rlPlayControls.setLayoutParams(lp);
            rlCameraHolder.addView(rlPlayControls);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setFullScreen(false);
            viewTopBar.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
            tvTitle.setVisibility(View.VISIBLE);
            btnBackFs.setVisibility(View.GONE);
            if (HostFragment.promptShown) llDeviceInfo.setVisibility(View.VISIBLE);
            rlBottom.setVisibility(View.VISIBLE);
            rlPlayControls.setVisibility(View.VISIBLE);
            llBottomControls.setVisibility(View.GONE);
            llControls.setVisibility(View.VISIBLE);
            DisplayMetrics dm = new DisplayMetrics();
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
            Log.i("aaaa", "ORIENTATION_PORTRAIT w:" + screenWidth + "--h:" + screenHeight);
            assetorientaionmode = 1;
            if (cameraView != null) {
                cameraView.setAutoSize(screenWidth,
                        (int) (screenWidth * aspectRatio), false);
            }
            // Portrait player area is 16:9 of the screen width. For example, a width of 1080 gives
            // a height of 1080 * 9 / 16 = 607.
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.width = screenWidth;
            params.height = screenWidth * 9 / 16;
            rlPlayerArea.setLayoutParams(params);

            // 竖屏将时间条布局放回时间控制区域
            if (rlPlayControls != null) {
                ViewGroup parent = (ViewGroup) rlPlayControls.getParent();
                if (parent != null) {
                    parent.removeView(rlPlayControls);
                }
            }
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rlPlayControls.getLayoutParams();
            lp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rlPlayControls.setLayoutParams(lp);
            rlTop.addView(rlPlayControls);
        }
        // The gesture binder is pointed at the relaid view again, and the zoom is reset so the
        // label does not show a scale that no longer applies.
        if (gestureBinder != null && cameraView != null) {
            gestureBinder.changeTargetView(this, rlCameraHolder, cameraView);
        }
        zoomScale = 1.00001f;
        zoomText.setVisibility(View.GONE);
        applyMap(createEmptyMap());
    }

    /**
     * In portrait this runs once (guarded by snapshotPending): it pauses, releases GL and
     * finishes. In landscape it only rotates to portrait and hands rotation back to the sensor
     * after 2000 ms, leaving the page open.
     */
    private void exitPage() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        if (hostDevice != null) {
            StorageProxy obs = hostDevice.obsManager;
            if (obs != null) {
                obs.setListener(null);
            }
        }
        if (assetorientaionmode == 1) {
            if (snapshotPending)
                return;
            snapshotPending = true;
            pausePlayback();    // 暂停播放
            if (cameraView != null) {
                cameraView.setOpenGLCamraInterface(null);
                cameraView.releaseGl();
            }

            Log.i("aaaa", "===========TimeLinePlaybackActivity.this.finish()====");
            finish();
        } else {  // 横屏时先切回竖屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            }, 2000);
        }
    }

    private void setFullScreen(boolean fullscreen) {
        if (fullscreen) {
            WindowUtil.enterFullScreen(getWindow());
        } else {
            WindowUtil.exitFullScreen(getWindow());
        }
    }

    /**
     * 查询所选日期当月每天是否有录像
     */
    private void requestDayRecords() {
        if (findDeviceOnline(TimeLinePlaybackActivity.this, hostDevice)) {
            progressDialog = new CountdownProgressDialog(this, getString(R.string.waiting), false, 30);
            progressDialog.show();
            byte[] payload = IoCtrl.IntBuffer16B.encode(1, DateUtils.toCalendar(selectedDay).get(Calendar.YEAR), DateUtils.toCalendar(selectedDay).get(Calendar.MONTH) + 1, 0);
            CMD_Head cmd = new CMD_Head(currentDid, 0, 1287, payload);
            ipCamManager.sendCmd(cmd);
        }
    }

    private void unregisterReceiver() {
        unregisterReceiver(headsetReceiver);
    }

    /**
     * Installs the drag listener and rebuilds the ruler's segments from allEvents. With records
     * present it chooses a record to start from: the newest (index 0) for today, the oldest (last
     * index) for past days. It then sends the start command immediately.
     */
    private void refreshTimeRule() {
        timeRuleView.setOnTimeChangedListener(new TimeRuleView.OnTimeChangedListener() {
            @Override
            public void onTimeChangeEnd(int timesec) {
                // Both labeled blocks exist so a match can leave the search early: break handled
                // skips the "no record" fallback, and break search reaches it.
                handled:
                {
                    if (!allEvents.isEmpty()) {
                        if (findDeviceOnline(TimeLinePlaybackActivity.this, hostDevice)) {
                            tvCurrentTime.setText(TimeRuleView.formatTime(timesec));
                            int k = currentEvent.dateTime.hour * 3600 + currentEvent.dateTime.minute * 60 + currentEvent.dateTime.second;
                            // The drop landed inside the current record: seek within it by setting
                            // the offset to the distance from its start.
                            if (timesec >= k && timesec < k + currentEvent.duration) {
                                currentEvent.playOffset = timesec - k;
                                startPlayback();
                                Log.i("aaaa", "startPlay curevent:" + currentEvent.playOffset);
                            } else {
                                search:
                                {
                                    // Dragged to before the last start point and before the
                                    // current record's start: walk toward older records (higher
                                    // indexes). A record containing the target plays from the
                                    // matching offset.
                                    if (timesec < seekSeconds) {
                                        if (timesec < k) {
                                            int index = allEvents.indexOf(currentEvent);
                                            IoCtrl.CommandState event;
                                            int j;
                                            do {
                                                index++;
                                                if (index >= allEvents.size()) {
                                                    break search;
                                                }
                                                event = (IoCtrl.CommandState) allEvents.get(index);
                                                j = event.dateTime.hour * 3600 + event.dateTime.minute * 60 + event.dateTime.second;
                                                if (timesec >= j && timesec < j + event.duration) {
                                                    currentEvent = event;
                                                    currentEvent.playOffset = timesec - j;
                                                    startPlayback();
                                                    Log.i("aaaa", "onTimeChangeEnd time1:" + String.format("%02d:%02d:%02d", currentEvent.dateTime.hour, currentEvent.dateTime.minute, currentEvent.dateTime.second) + "--searchday:" + selectedDay + "-."
                                                            + "sectime:" + ((currentEvent.dateTime.hour * 3600) + (currentEvent.dateTime.minute * 60) + currentEvent.dateTime.second)
                                                            + "--duration:" + currentEvent.duration + "--type:" + currentEvent.type);
                                                    break handled;
                                                }
                                            } while (j >= timesec);
                                            currentEvent = event;
                                            currentEvent.playOffset = 0;
                                            startPlayback();
                                            Log.i("aaaa", "onTimeChangeEnd time2:" + String.format("%02d:%02d:%02d", currentEvent.dateTime.hour, currentEvent.dateTime.minute, currentEvent.dateTime.second) + "--searchday:" + selectedDay + "-."
                                                    + "sectime:" + ((currentEvent.dateTime.hour * 3600) + (currentEvent.dateTime.minute * 60) + currentEvent.dateTime.second)
                                                    + "--duration:" + currentEvent.duration + "--type:" + currentEvent.type);
                                            break handled;
                                        }
                                        // Target before seekSeconds but not before the current
                                        // start: scan from the newest record for one containing
                                        // the target, or else take the first record that starts
                                        // before it.
                                        for (int i = 0; i < allEvents.size(); i++) {
                                            IoCtrl.CommandState event = (IoCtrl.CommandState) allEvents.get(i);
                                            int j = event.dateTime.hour * 3600 + event.dateTime.minute * 60 + event.dateTime.second;
                                            if (timesec >= j && timesec < j + event.duration) {
                                                currentEvent = event;
                                                currentEvent.playOffset = timesec - j;
                                                startPlayback();
                                                Log.i("aaaa", "onTimeChangeEnd time3:" + String.format("%02d:%02d:%02d", currentEvent.dateTime.hour, currentEvent.dateTime.minute, currentEvent.dateTime.second) + "--searchday:" + selectedDay + "-."
                                                        + "sectime:" + ((currentEvent.dateTime.hour * 3600) + (currentEvent.dateTime.minute * 60) + currentEvent.dateTime.second)
                                                        + "--duration:" + currentEvent.duration + "--type:" + currentEvent.type);
                                                break handled;
                                            }
                                            if (j < timesec) {
                                                currentEvent = event;
                                                currentEvent.playOffset = 0;
                                                startPlayback();
                                                Log.i("aaaa", "onTimeChangeEnd time4:" + String.format("%02d:%02d:%02d", currentEvent.dateTime.hour, currentEvent.dateTime.minute, currentEvent.dateTime.second) + "--searchday:" + selectedDay + "-."
                                                        + "sectime:" + ((currentEvent.dateTime.hour * 3600) + (currentEvent.dateTime.minute * 60) + currentEvent.dateTime.second)
                                                        + "--duration:" + currentEvent.duration + "--type:" + currentEvent.type);
                                                break handled;
                                            }
                                        }
                                    } else if (timesec > k) {
                                        int a = allEvents.indexOf(currentEvent);
                                        for (int i = a - 1; i >= 0; i--) {
                                            IoCtrl.CommandState event = (IoCtrl.CommandState) allEvents.get(i);
                                            int j = event.dateTime.hour * 3600 + event.dateTime.minute * 60 + event.dateTime.second;
                                            if (timesec >= j && timesec < j + event.duration) {
                                                currentEvent = event;
                                                currentEvent.playOffset = timesec - j;
                                                startPlayback();
                                                Log.i("aaaa", "onTimeChangeEnd time5:" + String.format("%02d:%02d:%02d", currentEvent.dateTime.hour, currentEvent.dateTime.minute, currentEvent.dateTime.second) + "--searchday:" + selectedDay + "-."
                                                        + "sectime:" + ((currentEvent.dateTime.hour * 3600) + (currentEvent.dateTime.minute * 60) + currentEvent.dateTime.second)
                                                        + "--duration:" + currentEvent.duration + "--type:" + currentEvent.type);
                                                break handled;
                                            }
                                            if (j > timesec) {
                                                currentEvent = event;
                                                currentEvent.playOffset = 0;
                                                startPlayback();
                                                Log.i("aaaa", "onTimeChangeEnd time6:" + String.format("%02d:%02d:%02d", currentEvent.dateTime.hour, currentEvent.dateTime.minute, currentEvent.dateTime.second) + "--searchday:" + selectedDay + "-."
                                                        + "sectime:" + ((currentEvent.dateTime.hour * 3600) + (currentEvent.dateTime.minute * 60) + currentEvent.dateTime.second)
                                                        + "--duration:" + currentEvent.duration + "--type:" + currentEvent.type);
                                                break handled;
                                            }
                                        }
                                    } else {
                                        for (int i = allEvents.size() - 1; i >= 0; i--) {
                                            IoCtrl.CommandState event = (IoCtrl.CommandState) allEvents.get(i);
                                            int j = event.dateTime.hour * 3600 + event.dateTime.minute * 60 + event.dateTime.second;
                                            if (timesec >= j && timesec < j + event.duration) {
                                                currentEvent = event;
                                                currentEvent.playOffset = timesec - j;
                                                startPlayback();
                                                Log.i("aaaa", "onTimeChangeEnd time7:" + String.format("%02d:%02d:%02d", currentEvent.dateTime.hour, currentEvent.dateTime.minute, currentEvent.dateTime.second) + "--searchday:" + selectedDay + "-."
                                                        + "sectime:" + ((currentEvent.dateTime.hour * 3600) + (currentEvent.dateTime.minute * 60) + currentEvent.dateTime.second)
                                                        + "--duration:" + currentEvent.duration + "--type:" + currentEvent.type);
                                                break handled;
                                            }
                                            if (j > timesec) {
                                                currentEvent = event;
                                                currentEvent.playOffset = 0;
                                                startPlayback();
                                                Log.i("aaaa", "onTimeChangeEnd time8:" + String.format("%02d:%02d:%02d", currentEvent.dateTime.hour, currentEvent.dateTime.minute, currentEvent.dateTime.second) + "--searchday:" + selectedDay + "-."
                                                        + "sectime:" + ((currentEvent.dateTime.hour * 3600) + (currentEvent.dateTime.minute * 60) + currentEvent.dateTime.second)
                                                        + "--duration:" + currentEvent.duration + "--type:" + currentEvent.type);
                                                break handled;
                                            }
                                        }
                                    }
                                }
                                // No record fits: remember the dropped second so the play button's
                                // range check fails, and tell the user there is no recording
                                // there.
                                seekSeconds = timesec;
                                eventAdapter.clearSelection();
                                IoCtrl.connect(TimeLinePlaybackActivity.this, getString(R.string.time_ruler_time_forward_record));
                            }
                        }
                    } else {
                        eventAdapter.clearSelection();
                        currentEvent = null;
                        seekSeconds = timesec;
                        IoCtrl.connect(TimeLinePlaybackActivity.this, getString(R.string.time_ruler_no_record));
                    }
                }
                // Both the play icon and the time label are hidden once a drag ends, whatever its
                // outcome.
                ivPlayPause.setImageResource(R.drawable.bottom_play_time);
                ivPlayPause.setVisibility(View.GONE);
                tvCurrentTime.setVisibility(View.GONE);
            }

            @Override
            public void onTimeChanging(int timesec) {
                // The first move of a drag pauses playback once, and later moves only update the
                // preview time.
                if (isPlaying) {
                    isPlaying = false;
                    playPaused = true;
                    pausedByUser = true;
                    pausePlayback();
                }
                ivPlayPause.setVisibility(View.VISIBLE);
                tvCurrentTime.setVisibility(View.VISIBLE);
                tvCurrentTime.setText(TimeRuleView.formatTime(timesec));
            }
        });

        // One ruler segment per record, in seconds of the day. For example, a start of 08:30:15
        // gives 30615, and a duration of 120 gives an end of 30735.
        List<TimeRuleView.TimePart> timePartList = new ArrayList<>();
        for (int i = 0; i < allEvents.size(); i++) {
            final TimeRuleView.TimePart timePart = new TimeRuleView.TimePart();
            IoCtrl.DateTimeStruct event = ((IoCtrl.CommandState) allEvents.get(i)).dateTime;
            timePart.startTime = event.hour * 3600 + event.minute * 60 + event.second;
            timePart.endTime = timePart.startTime + ((IoCtrl.CommandState) allEvents.get(i)).duration;
            timePart.eventType = ((IoCtrl.CommandState) allEvents.get(i)).type;
            if (timePart.eventType == 1 || timePart.eventType == 3) {
                Log.i("aaaa", "part.eventtype:" + timePart.eventType);
            }
            timePartList.add(timePart);
        }
        timeRuleView.setTimePartList(timePartList);
        if (allEvents.size() > 0) {
            if (selectedDay.equals(DateUtils.today())) {
                currentEvent = (IoCtrl.CommandState) allEvents.get(0);
            } else {
                currentEvent = (IoCtrl.CommandState) allEvents.get(allEvents.size() - 1);
            }
            startPlayback();
            int seconds = currentEvent.dateTime.hour * 3600 + currentEvent.dateTime.minute * 60 + currentEvent.dateTime.second;
            tvCurrentTime.setText(TimeRuleView.formatTime(seconds));
            timeRuleView.setCurrentTime(seconds);
        } else {
            tvCurrentTime.setText(TimeRuleView.formatTime(0));
            timeRuleView.setCurrentTime(0);
        }
    }

    /**
     * The five labels map by position to eventFilterIndex 0 to 4. Choosing one relabels the entry
     * point, refilters the list and closes the popup.
     */
    private void setupPopupList() {
        popupContentView = View.inflate(this, R.layout.sensor_panel_popwin, null);
        rvPopupList = popupContentView.findViewById(R.id.ff_popwin_list);

        final List<String> labels = new ArrayList<>(Arrays.asList(
                getString(R.string.ff00_app),
                getString(R.string.ff00_hr),
                getString(R.string.ff00_sensors),
                getString(R.string.ff00_alert),
                getString(R.string.ff00_sosr)
        ));
        // 初始选中索引为 0
        popupAdapter = new SensorPopWinAdapter(this, labels, 0);
        LinearLayoutManager lm = new LinearLayoutManager(this);
        rvPopupList.setLayoutManager(lm);
        lm.setOrientation(RecyclerView.VERTICAL);
        rvPopupList.setAdapter(popupAdapter);
        popupAdapter.setListener(new SensorPopWinAdapter.OnSensorSelectedListener() {
            @Override
            public void onSensorSelected(int position) {
                TextView txtSelected = popupContentView.findViewById(R.id.tv_popwin_selected);
                tvPopupSelected.setText(labels.get(position));
                Log.i("aaaa", "rv_popwin_list position:" + position);
                popupAdapter.setSelectedPosition(position);
                eventFilterIndex = position;
                refreshEventList(0);
                if (speedPopup != null) {
                    speedPopup.dismiss();
                }
            }
        });
    }

    /**
     * Needs hostDevice, currentDid and ipCamManager to be set already. If the session API is
     * missing it finishes and returns early, so the event list and popup are left unset.
     */
    private void initViews(int assetmode) {
        viewTopBar = findViewById(R.id.view_top_bar);
        toolbar = findViewById(R.id.toolbar);
        tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(R.string.menu_timeruler);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitPage();
            }
        });

        rlVideoHolder = findViewById(R.id.rl_video_container);
        // From API 35 the window is drawn edge to edge, so the video container takes the status
        // and navigation bar sizes as margins.
        if (Build.VERSION.SDK_INT >= 35) { // 边到边显示时为状态栏和导航栏留出边距
            ViewCompat.setOnApplyWindowInsetsListener(rlVideoHolder, new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                    Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                    Insets navigationBarInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());

                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                    layoutParams.topMargin = statusBarInsets.top;
                    layoutParams.bottomMargin = navigationBarInsets.bottom;
                    v.setLayoutParams(layoutParams);

                    return insets.consumeSystemWindowInsets();
                }
            });
        }
        //播放时间条
        rlTop = findViewById(R.id.rl_time_control);
        tvDate = findViewById(R.id.time_date);
        tvDate.setOnClickListener(this);
        ivPrevDay = findViewById(R.id.prev_day);
        ivNextDay = findViewById(R.id.next_day);
        ivPlayPause = findViewById(R.id.time_play_frame);
        vDivider = findViewById(R.id.v_time_divider);
        btnZoomIn = findViewById(R.id.iv_file);
        btnZoomIn.setOnClickListener(TimeLinePlaybackActivity.this);
        btnZoomOut = findViewById(R.id.time_button_zoom_out);
        btnZoomOut.setOnClickListener(TimeLinePlaybackActivity.this);
        btnZoomMinus = findViewById(R.id.time_button_zoom_minus);
        btnZoomMinus.setOnClickListener(TimeLinePlaybackActivity.this);
        rlPlayControls = findViewById(R.id.rl_play_controls);

        ivPrevDay.setOnClickListener(this);
        ivNextDay.setOnClickListener(this);
        ivPlayPause.setOnClickListener(this);

        llControls = findViewById(R.id.ll_controls);
        btnRecord = findViewById(R.id.call_end);
        btnRecord.setOnClickListener(TimeLinePlaybackActivity.this);
        btnSpeed = findViewById(R.id.speed_96);
        btnSpeed.setOnClickListener(TimeLinePlaybackActivity.this);
        btnListen = findViewById(R.id.time_mute);
        btnListen.setOnClickListener(TimeLinePlaybackActivity.this);

        llBottomControls = findViewById(R.id.ll_bottom_controls);
        btnSlowDown = findViewById(R.id.bottom_slow);
        btnSlowDown.setOnClickListener(TimeLinePlaybackActivity.this);
        btnSpeedUp = findViewById(R.id.bottom_speed);
        btnSpeedUp.setOnClickListener(TimeLinePlaybackActivity.this);
        btnListenAlt = findViewById(R.id.bottom_mute);
        btnListenAlt.setOnClickListener(TimeLinePlaybackActivity.this);
        btnSpareR = findViewById(R.id.bottom_screenshot);
        btnSpareR.setOnClickListener(TimeLinePlaybackActivity.this);

        btnListen.setSelected(true);
        btnListenAlt.setSelected(true);
        // Devices without speed playback do not get the speed buttons.
        if (!(hostDevice.issupportspeedplayback)) {
            btnSpeed.setVisibility(View.GONE);
            btnSpeedUp.setVisibility(View.GONE);
        }

        timeRuleView = findViewById(R.id.simple_time_panel);
        tvCurrentTime = findViewById(R.id.time_view);
        // Called while allEvents is still empty, so this only installs the drag listener and sets
        // the ruler to 0.
        refreshTimeRule();

        ivSnapshotOld = findViewById(R.id.iv_screenshot);
        ivRecordOld = findViewById(R.id.iv_record);
        ivSpareA = findViewById(R.id.iv_other);
        ivSpareB = findViewById(R.id.iv_mac);

        rlCameraHolder = findViewById(R.id.rl_camera_holder);
        cameraView = findViewById(R.id.open_gl_view);
        zoomText = findViewById(R.id.zoom_text);
        ivHidden = findViewById(R.id.iv_hidden);

        gifLoading = findViewById(R.id.gv_loading);
        statusText = findViewById(R.id.tv_loading);
        llDeviceInfo = findViewById(R.id.ll_device_info);
        tvOnlineState = findViewById(R.id.tv_device_online);
        tvConnMode = findViewById(R.id.tv_connect_mode);
        tvRemoteIp = findViewById(R.id.tv_remote_ip);
        tvRemotePort = findViewById(R.id.tv_remote_port);
        tvLocalIp = findViewById(R.id.tv_local_ip);
        tvLocalPort = findViewById(R.id.tv_local_port);
        tvErrorCode = findViewById(R.id.tv_error_code);
        if (HostFragment.promptShown) {
            llDeviceInfo.setVisibility(View.VISIBLE);
            DeviceInfo info = ipCamManager.getsessioninfo(currentDid);
            switch (hostDevice.online) {
                case 0:
                    tvOnlineState.setText(getString(R.string.liveview_state) + " " + getString(R.string.device_offline));
                    break;
                case 1:
                    tvOnlineState.setText(getString(R.string.liveview_state) + " " + getString(R.string.device_connecting));
                    break;
                case 2:
                    tvOnlineState.setText(getString(R.string.liveview_state) + " " + getString(R.string.device_online));
                    break;
                case 3:
                    tvOnlineState.setText(getString(R.string.liveview_state) + " " + getString(R.string.wrong_password));
                    break;
            }
            tvErrorCode.setText(getString(R.string.liveview_error_code) + " " + info.error);
            tvRemoteIp.setText(getString(R.string.liveview_remote_ip) + " " + info.remoteip);
            tvRemotePort.setText(getString(R.string.liveview_remote_port) + " " + info.remoteport);
            tvLocalIp.setText(getString(R.string.liveview_local_ip) + " " + info.localip);
            tvLocalPort.setText(getString(R.string.liveview_local_port) + " " + info.localport);
            switch (info.mode) {
                case 0:
                    tvConnMode.setText(getString(R.string.liveview_conn_mode) + " P2P");
                    break;
                case 1:
                    tvConnMode.setText(getString(R.string.liveview_conn_mode) + " Relay");
                    break;
                case 2:
                    tvConnMode.setText(getString(R.string.liveview_conn_mode) + " Lan");
                    break;
            }
        }
        llSomeBar = findViewById(R.id.ll_live_some_bar);
        tvDateHidden = findViewById(R.id.tv_date_hidden);
        rlVideoHolder = findViewById(R.id.rl_video_container);
        btnBackFs = findViewById(R.id.video_fullscreen_return);
        btnBackFs.setOnClickListener(TimeLinePlaybackActivity.this);
        fpsText = findViewById(R.id.tv_fps);
        bitrateText = findViewById(R.id.tv_bitrate);
        rlBottom = findViewById(R.id.rl_bottom_info);
        rlPlayerArea = findViewById(R.id.rl_player_area);
        Base_P2P_Api base_p2P_api = ipCamManager.getP2pApi(currentDid);
        if (base_p2P_api == null) {
            Log.i("aaaa", "--hostDevBean.did:" + hostDevice.did + "--base_p2P_api:" + null);
            finish();
            return;
        }
        // Decoded frames from the session go to cameraView, and cameraView reports its events back
        // to this activity.
        ipCamManager.useHardWayDecode(currentDid, 2);
        cameraView.updateDid(base_p2P_api);
        cameraView.setOpenGLCamraInterface(this);
        base_p2P_api.setFrameChangeInterface(cameraView);
        // 事件类型筛选入口
        llSpeedAnchor = findViewById(R.id.ll_speed_anchor);
        llSpeedAnchor.setOnClickListener(TimeLinePlaybackActivity.this);

        tvPopupSelected = findViewById(R.id.popup_selected);
        llEmptyHint = findViewById(R.id.ll_empty_hint);
        rvEventList = findViewById(R.id.rv_event_list);
        LinearLayoutManager lm = new LinearLayoutManager(this);
        rvEventList.setLayoutManager(lm);
        lm.setOrientation(RecyclerView.VERTICAL);

        // The adapter starts on visibleEvents, the list shown under filter 0.
        eventAdapter = new EventList00Adapter(this, visibleEvents);
        eventAdapter.setPlaybackMode(true);
        eventAdapter.setPlaybackListener(this);
        rvEventList.setAdapter(eventAdapter);
        setupPopupList();
    }

    private void onLandscapeConfirm(TipDialog dialog, View view) {
        IoCtrl.connect(TimeLinePlaybackActivity.this, getString(R.string.liveview_permission_rationale));
        dialog.dismiss();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    private void onLandscapeCancel(TipDialog dialog, View view) {
        pausePlayback();
        PermissionUtils.openPermissionSettings(this);
        dialog.dismiss();
    }

    /**
     * A tapped row always plays from its start. Any running playback is paused first, and then the
     * ruler, the time label and the selection are moved to the row.
     */
    @Override
    public void onEventClick(IoCtrl.CommandState event, int position) {
        if (findDeviceOnline(TimeLinePlaybackActivity.this, hostDevice)) {
            if (isPlaying) {
                isPlaying = false;
                playPaused = true;
                pausePlayback();
            }

            currentEvent = event;
            event.playOffset = 0;
            int offset = event.dateTime.hour * 3600 + event.dateTime.minute * 60 + event.dateTime.second;
            if (timeRuleView != null) {
                timeRuleView.setCurrentTime(offset);
            }
            tvCurrentTime.setText(TimeRuleView.formatTime(offset));
            startPlayback();
            ivPlayPause.setImageResource(R.drawable.bottom_pause);
            playPaused = false;
            eventAdapter.selectOrClear(position);
        }
    }

    /**
     * Called with the play position. The code compares time against playOffset * 1000, so it
     * treats time as milliseconds into the current record. The offset advances only when the gap
     * is between 1 and 2 seconds: with playOffset 45, time 46300 moves it to 46, while time 45500
     * or 48000 is ignored.
     */
    @Override
    public void onPlayTime(final long time) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!playPaused && currentEvent != null) {
                    isPlaying = true;
                    // 拖动时间轴时不更新当前时间
                    if (!timeRuleView.isMoving && time - currentEvent.playOffset * 1000 >= 1000L
                            && time - currentEvent.playOffset * 1000 < 2000L) {
                        currentEvent.playOffset = (int) (time / 1000L);
                        int displayTime = currentEvent.dateTime.hour * 3600 + currentEvent.dateTime.minute * 60 + currentEvent.dateTime.second
                                + currentEvent.playOffset;
                        tvCurrentTime.setText(TimeRuleView.formatTime(displayTime));
                        timeRuleView.setCurrentTime(displayTime);
                    }
                }
            }
        });
    }

    /**
     * The aspect ratio becomes height over width, so 1920 x 1080 gives 0.5625 and 640 x 480 gives
     * 0.75. Rotation is unlocked only once the guide has been seen, and the resize itself is done
     * by uiHandler message 1.
     */
    @Override
    public void onShowVideo(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        Log.i("aaaa", "onShowVideo width:" + videoWidth);
        aspectRatio = (double) this.videoHeight / this.videoWidth;
        // 已看过引导页时允许旋转
        String firstOpen = AppPrefs.getPref(TimeLinePlaybackActivity.this, "isfirstopentimeruler");
        if (firstOpen != null && firstOpen.equals("1") && getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
        uiHandler.sendEmptyMessage(1);
    }

    /**
     * Only request 200 with a new date is handled. A change of month or year starts again from the
     * month query, while a day in the same month is requested directly. Records and currentEvent
     * are cleared either way.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (data != null && requestCode == 200) {
                String newDay = data.getStringExtra("date");
                if (newDay != null) {
                    if (newDay.equals(selectedDay)) return;
                    int prevYear = DateUtils.getYear(selectedDay);
                    int prevMonth = DateUtils.getMonth(selectedDay);
                    int newYear = DateUtils.getYear(newDay);
                    int newMonth = DateUtils.getMonth(newDay);
                    boolean monthChanged = prevYear != newYear || prevMonth != newMonth;

                    selectedDay = newDay;
                    if (findDeviceOnline(TimeLinePlaybackActivity.this, hostDevice)) {
                        if (isPlaying) {
                            playPaused = true;
                            isPlaying = false;
                            ivPlayPause.setImageResource(R.drawable.bottom_play_time);
                            pausePlayback();
                        }
                        rlPlayerArea.setVisibility(View.VISIBLE);
                        updateStatusIcon(0);
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        int day = Integer.parseInt(selectedDay.substring(8, 10));
                        if (monthChanged) {
                            requestDayRecords();
                        } else {
                            requestRecordsForDay(day);
                            progressDialog = new CountdownProgressDialog(this, getString(R.string.waiting), false, 30);
                            progressDialog.show();
                        }
                        if (allEvents.size() > 0) {
                            allEvents.clear();
                            refreshTimeRule();
                        }
                        refreshEventList(1);
                        currentEvent = null;
                        tvDate.setText(selectedDay);
                    }
                }
            }
        }
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.video_fullscreen_return:
                exitPage();
                break;
            // The page pauses before opening the event list, and filelistPending makes
            // pausePlayback stop the video read too and makes onResume restart afterwards.
            case R.id.iv_file:
                if (findDeviceOnline(TimeLinePlaybackActivity.this, hostDevice)) {
                    filelistPending = true;
                    if (currentEvent != null) {
                        playPaused = true;
                        isPlaying = false;
                        ivPlayPause.setImageResource(R.drawable.bottom_play_time);
                        pausePlayback();
                        Log.i("aaaa", "iv_filelist click");
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("_did", hostDevice.did);
                    bundle.putString("hostName", hostDevice.name);
                    bundle.putString("dev_type", hostDevice.dev_type);
                    Intent intent = new Intent(TimeLinePlaybackActivity.this, EventList00Activity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                break;
            case R.id.time_mute:
            case R.id.bottom_mute:
                if (findDeviceOnline(TimeLinePlaybackActivity.this, hostDevice) && cameraView != null) {
                    toggleListen();
                }
                break;
            case R.id.bottom_screenshot:
                // Portrait goes to landscape. Landscape goes back to portrait, and 2000 ms later
                // rotation is handed back to the sensor.
                if (assetorientaionmode != 2) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                }
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                }, 2000);
                break;
            case R.id.next_day:
                if (findDeviceOnline(TimeLinePlaybackActivity.this, hostDevice)) {
                    // There is no later day than today to show.
                    if (selectedDay.equals(DateUtils.today())) {
                        IoCtrl.connect(TimeLinePlaybackActivity.this, getString(R.string.time_rule_next_day_can_not_play));
                        return;
                    }
                    if (isPlaying) {
                        playPaused = true;
                        isPlaying = false;
                        ivPlayPause.setImageResource(R.drawable.bottom_play_time);
                        pausePlayback();
                    }
                    rlPlayerArea.setVisibility(View.VISIBLE);
                    updateStatusIcon(0);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    int currentYear = Integer.parseInt(selectedDay.substring(0, 4));
                    int currentMonth = Integer.parseInt(selectedDay.substring(5, 7));
                    int currentDay = Integer.parseInt(selectedDay.substring(8, 10));

                    // On the last day of the month, the next day is day 1 of the next month, with
                    // month 12 rolling to month 1 of the next year. The month query comes first
                    // because the flags belong to the new month.
                    if (currentDay == DateUtils.getDaysInMonth(selectedDay)) {
                        if (currentMonth == 12) {
                            currentYear++;
                            currentMonth = 1;
                        } else {
                            currentMonth++;
                        }
                        currentDay = 1;

                        selectedDay = String.format("%d-%02d-%02d", currentYear, currentMonth, currentDay);
                        requestDayRecords();
                    } else {
                        currentDay++;
                        selectedDay = String.format("%d-%02d-%02d", currentYear, currentMonth, currentDay);
                        requestRecordsForDay(currentDay);
                        if (allEvents.size() > 0) {
                            allEvents.clear();
                            refreshTimeRule();
                        }
                        refreshEventList(1);
                        progressDialog = new CountdownProgressDialog(this, getString(R.string.waiting), false, 30);
                        progressDialog.show();
                    }
                    tvDate.setText(selectedDay);
                }
                break;
            case R.id.prev_day:
                if (findDeviceOnline(TimeLinePlaybackActivity.this, hostDevice)) {
                    if (isPlaying) {
                        playPaused = true;
                        isPlaying = false;
                        ivPlayPause.setImageResource(R.drawable.bottom_play_time);
                        pausePlayback();
                    }
                    int currentYear = Integer.parseInt(selectedDay.substring(0, 4));
                    int currentMonth = Integer.parseInt(selectedDay.substring(5, 7));
                    int currentDay = Integer.parseInt(selectedDay.substring(8, 10));

                    int todayYear = DateUtils.getYear(DateUtils.today());
                    int todayMonth = DateUtils.getMonth(DateUtils.today());
                    // The earliest reachable day is day 1 of the month before the current month,
                    // three years back. For example, when today is in month 5 the limit is month 4
                    // of the year three years earlier, and in month 1 it is month 12 of the year
                    // four years earlier.
                    int minYear = todayMonth == 1 ? todayYear - 4 : todayYear - 3;
                    int minMonth = todayMonth == 1 ? 12 : todayMonth - 1;

                    if (currentYear == minYear && currentMonth == minMonth && currentDay == 1) {
                        IoCtrl.connect(TimeLinePlaybackActivity.this, getString(R.string.time_ruler_no_more_prev_month));
                        return;
                    }
                    rlPlayerArea.setVisibility(View.VISIBLE);
                    updateStatusIcon(0);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    // Day 1 goes back to the last day of the previous month. The day count is
                    // taken from a temporary date in that month, and the month query comes first.
                    if (currentDay == 1) {
                        if (currentMonth == 1) {
                            currentYear--;
                            currentMonth = 12;
                        } else {
                            currentMonth--;
                        }

                        selectedDay = String.format("%d-%02d-%02d", currentYear, currentMonth, currentDay);
                        int lastDay = DateUtils.getDaysInMonth(selectedDay);

                        selectedDay = String.format("%d-%02d-%02d", currentYear, currentMonth, lastDay);
                        requestDayRecords();
                    } else {
                        currentDay--;
                        if (!allEvents.isEmpty()) {
                            allEvents.clear();
                            refreshTimeRule();
                        }
                        refreshEventList(1);
                        selectedDay = String.format("%d-%02d-%02d", currentYear, currentMonth, currentDay);
                        requestRecordsForDay(currentDay);
                        progressDialog = new CountdownProgressDialog(this, getString(R.string.waiting), false, 30);
                        progressDialog.show();
                    }
                    tvDate.setText(selectedDay);
                }
                break;
            case R.id.time_play_frame:
                // Play needs a chosen record, and the last start or seek point must lie within its
                // span, ends included.
                if (currentEvent == null) {
                    IoCtrl.connect(TimeLinePlaybackActivity.this, getString(R.string.time_ruler_time_forward_record));
                    return;
                }

                int i = currentEvent.dateTime.hour * 3600 + currentEvent.dateTime.minute * 60 + currentEvent.dateTime.second;
                int j = i + currentEvent.duration;
                if (seekSeconds < i || seekSeconds > j) {
                    IoCtrl.connect(TimeLinePlaybackActivity.this, getString(R.string.time_ruler_time_forward_record));
                    return;
                }
                if (findDeviceOnline(TimeLinePlaybackActivity.this, hostDevice)) {
                    // After the newest record has ended, the play button restarts it from 0
                    // instead of toggling.
                    if (jumpToFirstPending) {
                        jumpToFirstPending = false;
                        currentEvent.playOffset = 0;
                        startPlayback();
                        break;
                    }
                    // The icon and flags are flipped locally. The same sendSpeedCommand call is
                    // sent in both directions, and the 795 reply confirms the new state.
                    if (!isPlaying) {
                        ivPlayPause.setImageResource(R.drawable.bottom_pause);
                        playPaused = false;
                    } else {
                        playPaused = true;
                        isPlaying = false;
                        ivPlayPause.setImageResource(R.drawable.bottom_play_time);
                    }
                    progressDialog = new CountdownProgressDialog(this, getString(R.string.waiting), false, 30);
                    progressDialog.show();
                    sendSpeedCommand();
                }
                break;
            case R.id.call_end:
            case R.id.bottom_slow:
                if (findDeviceOnline(TimeLinePlaybackActivity.this, hostDevice) && cameraView != null) {
                    toggleRecording();
                }
                break;
            case R.id.speed_96:
            case R.id.bottom_speed:
                if (!hostDevice.issupportspeedplayback) {
                    IoCtrl.connect(TimeLinePlaybackActivity.this, getString(R.string.no_support_speed_playback));
                    return;
                } else if (!decodeOk) {
                    IoCtrl.connect(TimeLinePlaybackActivity.this, getString(R.string.decoder_not_support));
                    return;
                }
                // Each press cycles the tag 0 to 1 to 2 to 0 and sends the matching speed code,
                // which is the new tag plus 1.
                int currentSpeed = Integer.parseInt(btnSpeed.getTag().toString());
                if (currentSpeed == 0) {
                    sendSpeedCmd(2);
                    btnSpeed.setTag(1);
                    btnSpeed.setImageResource(R.drawable.bottom_speed_96sel);
                    btnSpeedUp.setImageResource(R.drawable.bottom_speedup);
                } else if (currentSpeed == 1) {
                    sendSpeedCmd(3);
                    btnSpeed.setTag(2);  // 0==1x 1==2x  2==4x
                    btnSpeed.setImageResource(R.drawable.bottom_speed_96sel2);
                    btnSpeedUp.setImageResource(R.drawable.bottom_speedup2);
                } else if (currentSpeed == 2) {
                    sendSpeedCmd(1);
                    btnSpeed.setTag(0);
                    btnSpeed.setImageResource(R.drawable.bottom_speed_96);
                    btnSpeedUp.setImageResource(R.drawable.bottom_speedup96);
                }
                break;
            case R.id.time_button_zoom_minus:
                // zoom returns false when the ruler cannot zoom further, so the button is also
                // disabled at level 0.
                boolean left = timeRuleView.zoom(-1);
                timeZoomLevel = timeZoomLevel - 1;
                if (!left || timeZoomLevel == 0) {
                    btnZoomMinus.setEnabled(false);
                }
                btnZoomOut.setEnabled(true);
                break;
            case R.id.time_button_zoom_out:
                boolean right = timeRuleView.zoom(1);
                timeZoomLevel = timeZoomLevel + 1;
                if (!right || timeZoomLevel == 3) {
                    btnZoomOut.setEnabled(false);
                }
                btnZoomMinus.setEnabled(true);
                break;
            case R.id.ll_speed_anchor:
                showSpeedPopup();
                break;
            case R.id.time_date:
                if (findDeviceOnline(TimeLinePlaybackActivity.this, hostDevice)) {
                    // Set before opening the picker so that onResume treats the return from the
                    // picker like a return from the background.
                    resumeNeeded = true;
                    openDayPicker();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCmdIn(P2p_Action_Response response) {
        if (response == null) {
            return;
        }
        byte[] resp = response.ret_CmdIn.data;
        int[] ioCtrlType = response.ret_CmdIn.ioCtrlType;
        String did = response.did;

        Bundle bundle = new Bundle();
        bundle.putString("did", did);
        bundle.putByteArray("resp", resp);
        Message msg = uiHandler.obtainMessage();
        msg.what = ioCtrlType[0];
        msg.setData(bundle);
        uiHandler.sendMessage(msg);
    }

    @Override
    public void onCmdOut(P2p_Action_Response response) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // While stopped, relayout is skipped and onResume applies the current orientation instead.
        if (stopped) return;
        int i = getResources().getConfiguration().orientation;
        applyOrientation(newConfig.orientation);
    }

    @Override
    public void onConnect(P2p_Action_Response response) {
        if (response == null) return;

        String did = response.did;

        Bundle bundle = new Bundle();
        bundle.putString("did", did);
        bundle.putByteArray("resp", null);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HostDevBean deviceBean = HostFragment.findDevice(did);
                if (deviceBean == null) return;
                switch (response.ret_Connect) {
                    // State 0 (disconnected). offlineNotified keeps the pause and dialog cleanup
                    // to a single run per drop.
                    case 0:
                        deviceBean.online = 0;
                        if (did.equals(hostDevice.did)) {
                            hostDevice.online = 0;
                        }
                        if (did.equals(currentDid) && !offlineNotified) {
                            offlineNotified = true;
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            if (HostFragment.promptShown) {
                                DeviceInfo info = ipCamManager.getsessioninfo(currentDid);
                                switch (hostDevice.online) {
                                    case 0:
                                        tvOnlineState.setText(getString(R.string.liveview_state) + " " + getString(R.string.device_offline));
                                        break;
                                    case 1:
                                        tvOnlineState.setText(getString(R.string.liveview_state) + " " + getString(R.string.device_connecting));
                                        break;
                                    case 2:
                                        tvOnlineState.setText(getString(R.string.liveview_state) + " " + getString(R.string.device_online));
                                        break;
                                    case 3:
                                        tvOnlineState.setText(getString(R.string.liveview_state) + " " + getString(R.string.wrong_password));
                                        break;
                                }
                                tvErrorCode.setText(getString(R.string.liveview_error_code) + " " + info.error);
                                // Address and mode fields are refreshed only when the session
                                // reports error 0.
                                if (info.error == 0) {
                                    tvRemoteIp.setText(getString(R.string.liveview_remote_ip) + " " + info.remoteip);
                                    tvRemotePort.setText(getString(R.string.liveview_remote_port) + " " + info.remoteport);
                                    tvLocalIp.setText(getString(R.string.liveview_local_ip) + " " + info.localip);
                                    tvLocalPort.setText(getString(R.string.liveview_local_port) + " " + info.localport);
                                    switch (info.mode) {
                                        case 0:
                                            tvConnMode.setText(getString(R.string.liveview_conn_mode) + " P2P");
                                            break;
                                        case 1:
                                            tvConnMode.setText(getString(R.string.liveview_conn_mode) + " Relay");
                                            break;
                                        case 2:
                                            tvConnMode.setText(getString(R.string.liveview_conn_mode) + " Lan");
                                            break;
                                    }
                                }
                            }
                            pausePlayback();
                        }
                        break;
                    case 1:
                        deviceBean.online = 1;
                        if (did.equals(hostDevice.did)) {
                            hostDevice.online = 1;
                        }
                        break;
                    // State 2: send the login command (16) with the stored password. The reply
                    // comes back as message 16. online is set to 2 here, before that reply
                    // arrives.
                    case 2:
                        deviceBean.online = 1;
                        connMode = ipCamManager.getConnMode(currentDid);
                        Log.i("aaaa", "CONN_MODE:" + connMode);
                        int tempOs = CommUtils.getPrefInt(TimeLinePlaybackActivity.this, "isOversea");
                        if (pushLaunch) {
                            CMD_Head cmd = new CMD_Head(did, 0, 16, IoCtrl.Buffer72.encodeAt65(deviceBean.pw.getBytes(), (byte) tempOs, 0));
                            ipCamManager.sendCmd(cmd);
                        } else {
                            CMD_Head cmd = new CMD_Head(did, 0, 16, IoCtrl.Buffer72.encode(deviceBean.pw.getBytes(), (byte) (deviceBean.remoteId.equals("-1") ? 0 : 63), (byte) tempOs, deviceBean.authid));
                            ipCamManager.sendCmd(cmd);
                        }
                        deviceBean.online = 2;
                        break;
                    // State 3 asks the page's device for a new password and resends the login with
                    // the entered text.
                    case 3:
                        deviceBean.online = 3;
                        if (did.equals(currentDid)) {
                            InputDialog inputDialog = new InputDialog();
                            inputDialog.showConfirm(TimeLinePlaybackActivity.this, getString(R.string.enter_correct_password), getString(R.string.button_cancel), getString(R.string.device_list_go), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    inputDialog.dismiss();
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    inputDialog.dismiss();
                                    deviceBean.online = 1;
                                    deviceBean.pw = inputDialog.getInputText();
                                    int temp = CommUtils.getPrefInt(TimeLinePlaybackActivity.this, "isOversea");
                                    CMD_Head cmd = new CMD_Head(deviceBean.did, 0, 16, IoCtrl.Buffer72.encodeAt65(deviceBean.pw.getBytes(), (byte) temp, deviceBean.authid));
                                    ipCamManager.sendCmd(cmd);
                                }
                            });
                        }
                        break;
                }
            }
        });
    }

    /**
     * Sets up the page. It resolves the device id from the launch intent, connects if launched
     * from a push while connecting, builds the views and starts with today's ruler. Any missing
     * manager, extras, device or session finishes the page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_time_line_playback);

        registerHeadsetReceiver();
        isAlive = 1;
        permissionRejectedBt = false;
        ipCamManager = IpCamManager.getInstance();
        Log.i("aaaa", "m_IpCamManager == null----" + (ipCamManager == null));
        if (ipCamManager == null) {
            IoCtrl.connect(TimeLinePlaybackActivity.this, getString(R.string.app_restart));
            finish();
            return;
        }
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        IpCamManager.isheadflag = true;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // When pref "os" is "8" the id and name come from the extras bundle under "did" and
        // "devName" (push) or "_did" and "hostName". Otherwise they come from the intent's string
        // extras.
        if (CommUtils.getPrefString(TimeLinePlaybackActivity.this, "os", "").equals("8")) {
            Bundle bundle = getIntent().getExtras();
            String ispush = bundle.getString("pushflag", "");
            pushLaunch = ispush.equals("true");
            Log.i("aaaa", "bundlepush:" + bundle + "88888hostName:" + currentDevName + "DID:" + currentDid + "ispush:" + pushLaunch);
            pushLaunch = pushLaunch || bundle.getBoolean("pushflag", false);
            if (pushLaunch) {
                currentDevName = bundle.getString("devName");
                currentDid = bundle.getString("did");
                if (HostFragment.devices.isEmpty()) {
                    HostFragment.devices = (ArrayList) DatabaseHelper.getInstance(getApplicationContext()).getDevices(0);
                }
            } else {
                Bundle bundle1 = getIntent().getExtras();
                currentDid = bundle1.getString("_did");
                currentDevName = bundle1.getString("hostName");
            }
        } else {
            pushLaunch = getIntent().getBooleanExtra("pushflag", false);
            if ("true".equals(getIntent().getStringExtra("pushflag")) && !pushLaunch) {
                pushLaunch = true;
            }
            currentDevName = getIntent().getStringExtra("devName");
            currentDid = getIntent().getStringExtra("did");
            Log.i("aaaa", "ininent:" + getIntent());
            if (pushLaunch) {
                currentDevName = getIntent().getStringExtra("devName");
                currentDid = getIntent().getStringExtra("did");
                if (HostFragment.devices.isEmpty()) {
                    HostFragment.devices = (ArrayList) DatabaseHelper.getInstance(this).getDevices(0);
                }
            } else {
                Bundle bundle1 = getIntent().getExtras();
                if (bundle1 == null) {
                    finish();
                    return;
                }
                currentDid = bundle1.getString("_did");
                currentDevName = bundle1.getString("hostName");
            }
            Log.i("aaaa", "ispush =" + pushLaunch + "--" + currentDevName + "--" + currentDid);
        }
        // A device not found in the shared list sends the user to SplashScreenActivity.
        hostDevice = HostFragment.findDevice(currentDid);
        if (hostDevice == null) {
            Intent intent = new Intent(this, SplashScreenActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        Log.i("aaaa", "mHostDatas.size:" + HostFragment.devices.size() + "--hostDevBean.did:" + hostDevice.did
                + "--DID:" + currentDid + "--ispush:" + pushLaunch);
        // 从推送进入且设备处于连接中时，初始化 P2P 并发起连接
        if (hostDevice.online == 1 && pushLaunch) {
            IpCamManager.getInstance().setContext(TimeLinePlaybackActivity.this);
            IpCamManager.getInstance().setFrameSize(TimeLinePlaybackActivity.this, AppPrefs.getFrameSize(TimeLinePlaybackActivity.this));
            ipCamManager.initP2PApi(hostDevice.did);
            ipCamManager.setconnectmodel(hostDevice.did, 126);
            ipCamManager.connect(hostDevice.did, hostDevice.pw);
        }
        connMode = ipCamManager.getConnMode(currentDid);
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        initViews(assetorientaionmode);
        ipCamManager.setIpCamInterFace(this);
        // Until the first frame reports its real size, the view is given 16:9 of the screen width.
        cameraView.setAutoSize(screenWidth,
                screenWidth * 9 / 16, false);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.width = screenWidth;
        params.height = screenWidth * 9 / 16;
        rlPlayerArea.setLayoutParams(params);

        cameraView.setScaleX(1.00001f);
        gestureBinder = GestureViewBinder.bind(this, rlCameraHolder, cameraView);
        gestureBinder.setFullGroup(true);
        gestureBinder.setOnScaleListener(new GestureViewBinder.OnScaleListener() {
            @Override
            public void onOtherEvent(MotionEvent motionEvent) {
                Log.i("gestureViewBinder", "motionEvent = " + motionEvent);
                gestureDetector.onTouchEvent(motionEvent);
            }

            @Override
            public void onScale(float scale) {
                Log.i("gestureViewBinder", "scale = " + scale);
                zoomScale = scale;
                if (zoomScale == 1.00001f) {
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (zoomScale == 1.00001f) {
                                zoomText.setVisibility(View.GONE);
                            }
                        }
                    }, 1000);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (zoomScale >= 1.00001f) {
                            zoomText.setVisibility(View.VISIBLE);
                            zoomText.setText(String.format("%.1f", zoomScale) + "X");
                        }
                    }
                });
            }

            @Override
            public void onSingleTapUp() {
                toggleControls();
            }
        });
        // resetToDay sends the first month query, whose reply leads to the day request and then to
        // playback.
        resetToDay();
        // Without RECORD_AUDIO a dialog offers to request it (code 300) or, after an earlier
        // denial, to open system settings.
        if (ContextCompat.checkSelfPermission(TimeLinePlaybackActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
            // 请求权限
            TipDialog tipDialog = new TipDialog();
            tipDialog.showMessage(TimeLinePlaybackActivity.this, getText(R.string.tips_title).toString(), getText(R.string.time_ruler_permission_rationale_video).toString(), getText(R.string.button_cancel).toString(), getText(R.string.device_list_go).toString(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tipDialog.dismiss();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ("1".equals(AppPrefs.getPref(TimeLinePlaybackActivity.this, "app_speaker_reject"))) {
                        PermissionUtils.openPermissionSettings(TimeLinePlaybackActivity.this);
                        tipDialog.dismiss();
                    } else {
                        ActivityCompat.requestPermissions(TimeLinePlaybackActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 300);
                        tipDialog.dismiss();
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver();
        isAlive = 0;
        pushLaunch = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // In landscape exitPage only rotates, so the key is consumed. In portrait exitPage
            // finishes the page and the key also goes on to the superclass.
            if (assetorientaionmode != 1) {
                exitPage();
                return true;
            }
            exitPage();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Posted by onPause on API 24 and lower. It pauses playback, marks it for resume and releases
     * the GL view, setting cameraView to null. onResume removes it if the user returns within the
     * 500 ms delay.
     */
    private final Runnable hideDelayRunnable = new Runnable() {
        @Override
        public void run() {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            if (isPlaying && currentEvent != null) {
                playPaused = true;
                isPlaying = false;
                ivPlayPause.setImageResource(R.drawable.bottom_play_time);
                resumeNeeded = true;
                pausedByUser = true;
                pausePlayback();
                Log.i("aaaa", "onPause pausePlay");
            }
            if (cameraView != null) {
                if (gestureBinder != null) {
                    gestureBinder.changeTargetView(TimeLinePlaybackActivity.this, rlCameraHolder, cameraView);
                }
                zoomScale = 1.00001f;
                zoomText.setVisibility(View.GONE);
                cameraView.releaseGl();
                cameraView = null;
            }
        }
    };

    /**
     * Exiting pages are left alone. Above API 24 a playing record is toggled with sendSpeedCommand
     * and marked for resume, and the view is kept. On older versions the work is delayed into
     * hideDelayRunnable.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (snapshotPending) return;
        if (Build.VERSION.SDK_INT > 24) {
            if (isPlaying && currentEvent != null) {
                playPaused = true;
                isPlaying = false;
                ivPlayPause.setImageResource(R.drawable.bottom_play_time);
                resumeNeeded = true;
                sendSpeedCommand();
                Log.i("aaaa", "onPause pausePlay");
            }
        } else {
            uiHandler.postDelayed(hideDelayRunnable, 500);
        }
    }

    @Override
    public void onRequestPermissionsResult(int i, String[] strings, int[] ints) {
        super.onRequestPermissionsResult(i, strings, ints);
        Log.i("aaaa", "permissions:" + strings + "grantResults:" + ints);
        // Request 100 is Bluetooth. For BLUETOOTH_CONNECT only the first grant result is read, and
        // a denial is stored under "reject_bluetooth" = 1 with a message shown.
        if (i == 100) {
            for (String str : strings) {
                if (str.equals(Manifest.permission.BLUETOOTH_CONNECT)) {
                    if (ints.length > 0 && ints[0] == PackageManager.PERMISSION_GRANTED) {
                        AppPrefs.putInt(TimeLinePlaybackActivity.this, "reject_bluetooth", 0);
                    } else {
                        permissionRejectedBt = true;
                        AppPrefs.putInt(TimeLinePlaybackActivity.this, "reject_bluetooth", 1);
                        IoCtrl.connect(TimeLinePlaybackActivity.this, getString(R.string.liveview_bluetooth_permission_denied));
                    }
                }
            }
        } else {
            // The other requests walk each RECORD_AUDIO entry with its own index. For request 300
            // a grant turns listening on, and a denial stores "app_speaker_reject" = "1" so the
            // next prompt opens settings.
            int index = 0;
            for (String str : strings) {
                if (str.equals(Manifest.permission.RECORD_AUDIO)) {
                    if (ints.length > 0 && ints[index] == PackageManager.PERMISSION_GRANTED) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        if (i == 300) { // 开启音频
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (ipCamManager != null && currentDid != null) {
                                        ipCamManager.listen(currentDid, true);
                                        btnListen.setSelected(true);
                                        listenEnabled = true;
                                    }
                                    Log.i("aaaa", "开启音频");
                                }
                            });
                        }
                    } else { //  音频权限被拒绝
                        Handler handler = new Handler(Looper.getMainLooper());
                        if (i == 300) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    final ConfirmDialog dialog = new ConfirmDialog();
                                    dialog.show(TimeLinePlaybackActivity.this, getText(R.string.tips_title).toString(), getText(R.string.appfirstway_permission_denied_message).toString(), getText(R.string.button_confirm).toString(), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });
                                    AppPrefs.putString(TimeLinePlaybackActivity.this, "app_speaker_reject", "1");
                                    Log.i("aaaa", "拒絕音频");
                                }
                            });
                        }
                    }
                }
                index++;
            }
        }
    }

    /**
     * Reapplies the layout and this callback, and switches audio to communication mode. If
     * hideDelayRunnable released the view, it binds a fresh view, rebuilds the gesture binder and
     * resumes. Otherwise it rebinds the existing view and resumes. isPlaying is cleared at the end
     * of both branches, and onPlayTime sets it again once time ticks arrive.
     */
    @Override
    protected void onResume() {
        super.onResume();
        stopped = false;
        applyOrientation(getResources().getConfiguration().orientation);
        ipCamManager.setIpCamInterFace(this);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.isSpeakerphoneOn();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (hideDelayRunnable != null) {
            uiHandler.removeCallbacks(hideDelayRunnable);
        }
        Base_P2P_Api base_p2P_api = ipCamManager.getP2pApi(currentDid);
        if (base_p2P_api == null) {
            finish();
            return;
        }
        base_p2P_api.setContext(TimeLinePlaybackActivity.this);
        // A null view means hideDelayRunnable ran, so the view is looked up again and bound to the
        // session as in initViews.
        if (cameraView == null) { // 视图已在后台释放，重新初始化
            Log.i("aaaa", "liveview onResume");
            cameraView = findViewById(R.id.open_gl_view);
            rlPlayerArea.setVisibility(View.VISIBLE);
            base_p2P_api.setFrameChangeInterface(cameraView);
            ipCamManager.useHardWayDecode(currentDid, 2);
            cameraView.updateDid(base_p2P_api);
            cameraView.setOpenGLCamraInterface(this);
            if (assetorientaionmode == 2) {
                if (cameraView != null) {
                    cameraView.setAutoSize((int) (screenWidth / aspectRatio),
                            screenWidth, false);
                }
            } else {
                cameraView.setAutoSize(screenWidth,
                        (int) (screenWidth * aspectRatio), false);
            }
            cameraView.setScaleX(1.00001f);
            gestureBinder = GestureViewBinder.bind(this, rlCameraHolder, cameraView);
            gestureBinder.setFullGroup(true);
            gestureBinder.setOnScaleListener(new GestureViewBinder.OnScaleListener() {
                @Override
                public void onOtherEvent(MotionEvent motionEvent) {
                    Log.i("gestureViewBinder", "motionEvent = " + motionEvent);
                    gestureDetector.onTouchEvent(motionEvent);
                }

                @Override
                public void onScale(float scale) {
                    Log.i("gestureViewBinder", "scale = " + scale);
                    zoomScale = scale;
                    if (zoomScale == 1.00001f) {
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (zoomScale == 1.00001f) {
                                    zoomText.setVisibility(View.GONE);
                                }
                            }
                        }, 1000);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (zoomScale >= 1.00001f) {
                                zoomText.setVisibility(View.VISIBLE);
                                zoomText.setText(String.format("%.1fX", zoomScale));
                            }
                        }
                    });
                }

                @Override
                public void onSingleTapUp() {
                    toggleControls();
                }
            });
            if (resumeNeeded) {
                resumeNeeded = false;
                Log.i("aaaa", "onresume curevent111:" + currentEvent);
                if (currentEvent != null) {
                    if (!isDestroyed()) {
                        progressDialog = new CountdownProgressDialog(this, getText(R.string.waiting).toString(), false);
                        progressDialog.show();
                    }
                    ivPlayPause.setImageResource(R.drawable.bottom_pause);
                    playPaused = false;
                    // The resume call matches what onPause did for the same SDK level: a
                    // sendSpeedCommand toggle above API 24, and a full start below, because
                    // pausePlayback there also stopped the video read.
                    if (Build.VERSION.SDK_INT > 24) {
                        sendSpeedCommand();
                    } else {
                        startPlayback();
                    }
                }
            }
            // Coming back from the event list restarts the current record at its kept offset.
            if (filelistPending) {
                filelistPending = false;
                if (currentEvent != null) {
                    if (listenEnabled) {
                        btnListen.setSelected(true);
                    }
                    startPlayback();
                }
            }
            isPlaying = false;
        } else { // 返回继续播放
            base_p2P_api.setFrameChangeInterface(cameraView);
            cameraView.setOpenGLCamraInterface(TimeLinePlaybackActivity.this);
            // The view survived, so the paused record is resumed with the same toggle command
            // onPause sent, but only while the device is online.
            if (resumeNeeded) {
                resumeNeeded = false;
                Log.i("aaaa", "onresume curevent2222:" + currentEvent);
                if (hostDevice.online == 2 && currentEvent != null) {
                    sendSpeedCommand();
                    ivPlayPause.setImageResource(R.drawable.bottom_pause);
                    playPaused = false;
                    progressDialog = new CountdownProgressDialog(this, getString(R.string.waiting), false, 30);
                    progressDialog.show();
                }
            }
            // 从文件列表返回后继续播放
            if (filelistPending) {
                filelistPending = false;
                gestureBinder.setOnScaleListener(new GestureViewBinder.OnScaleListener() {
                    @Override
                    public void onOtherEvent(MotionEvent motionEvent) {
                        Log.i("gestureViewBinder", "motionEvent = " + motionEvent);
                        gestureDetector.onTouchEvent(motionEvent);
                    }

                    @Override
                    public void onScale(float scale) {
                        Log.i("gestureViewBinder", "scale = " + scale);
                        zoomScale = scale;
                        if (zoomScale == 1.00001f) {
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (zoomScale == 1.00001f) {
                                        zoomText.setVisibility(View.GONE);
                                    }
                                }
                            }, 1000);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (zoomScale >= 1.00001f) {
                                    zoomText.setVisibility(View.VISIBLE);
                                    zoomText.setText(String.format("%.1fX", zoomScale));
                                }
                            }
                        });
                    }

                    @Override
                    public void onSingleTapUp() {
                        toggleControls();
                    }
                });
                if (currentEvent != null) {
                    if (listenEnabled) {
                        btnListen.setSelected(true);
                    }
                    startPlayback();
                }
            }
            isPlaying = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        toggleControls();
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return false;
    }

    @Override
    public void onVideo(P2p_Action_Response response) {
    }

    @Override
    public void onRecvAudioData(byte[] data) {
    }

    /**
     * Audio speed goes back to 1.0 and the audio mode to normal. The stopped flag then makes
     * configuration changes wait for onResume.
     */
    @Override
    protected void onStop() {
        super.onStop();
        ipCamManager.setAudioPlaySpeed(currentDid, 1.0f);
        stopped = true;
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        Log.i("aaaa", "liveview onStop:" + audioManager.getMode());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Only portrait shows the frame-rate and bitrate labels. The bitrate label becomes visible on
     * the first positive value and is hidden only by resetToDay.
     */
    @Override
    public void onUpdateFpsAndOnlines(int channel, int fps, int bitrate) {
        if (assetorientaionmode == 1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fpsText.setText("" + fps);
                    if (bitrate > 0) {
                        bitrateText.setVisibility(View.VISIBLE);
                        bitrateText.setText(bitrate + "KB/s");
                    }
                }
            });
        }
    }

    @Override
    public void onViewEvent(View view, String tag) {
    }

    /**
     * Saving runs on a new thread, and UI updates are posted back with runOnUiThread. While
     * exiting, the bitmap is stored as snapshot.png in the device's snapshot directory, its path
     * goes into the pref key made of the device id plus "snapshot", and HostFragment is told about
     * it.
     */
    @Override
    public void onSnapshot(Bitmap bitmap) {
        if (bitmap != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (snapshotPending) { // 退出页面时保存设备封面截图
                        String picPath = AppPrefs.getSnapshotDir(TimeLinePlaybackActivity.this, currentDid);
                        if (picPath == null) {
                            IoCtrl.connect(TimeLinePlaybackActivity.this, getText(R.string.storage_permission_denied_message).toString());
                        }
                        Log.i("aaaa", "bitmap.size:" + bitmap.getByteCount());
                        if (AppPrefs.saveBitmap(bitmap, picPath, "snapshot.png")) {
                            AppPrefs.putString(TimeLinePlaybackActivity.this, currentDid + "snapshot", picPath + "snapshot.png");
                            HostFragment fragment = HostFragment.hostFragment;
                            if (fragment != null) {
                                fragment.notifyDeviceStatus(currentDid, picPath);
                            }
                        } else {
                            Log.i("aaaa", "saveBitmap3 failed");
                        }
                        snapshotPending = false;
                        return;
                    }
                    String picPath = AppPrefs.getSnapshotDir(TimeLinePlaybackActivity.this, currentDid);
                    if (picPath == null) {
                        IoCtrl.connect(TimeLinePlaybackActivity.this, getText(R.string.storage_permission_denied_message).toString());
                    }
                    // User snapshots are named after the device name and the current milliseconds,
                    // so each one gets a new file. A successful save puts btnRecord's tag back to
                    // 0.
                    String fileName = currentDevName + "_" + new Date().getTime() + ".png";
                    boolean ok = AppPrefs.saveBitmap(bitmap, picPath, fileName);
                    if (ok) {
                        TimeLinePlaybackActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }
                                IoCtrl.connect(TimeLinePlaybackActivity.this, getText(R.string.photo_saved_message).toString());
                                btnRecord.setTag(0);
                            }
                        });
                    } else {
                        TimeLinePlaybackActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }
                                IoCtrl.connect(TimeLinePlaybackActivity.this, getText(R.string.storage_permission_denied_message).toString());
                            }
                        });
                    }
                }
            }).start();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    if (!snapshotPending) {
                        IoCtrl.connect(TimeLinePlaybackActivity.this, getText(R.string.waiting_and_try_again).toString());
                    }
                }
            });
        }
    }

    @Override
    public void onDecodeFailed(String message) {
        Log.i("aaaa", "decode failed!!!!!!!!!");
        decodeOk = false;
    }

    @Override
    public void onOpenGLClick(View view, String tag) {
        Log.i("openGLClick", "--openGLClick = " + assetorientaionmode);
    }

    /**
     * Asks for one day of records as a time range ending at 23:59:59 of the given day. The start
     * is the end minus 24 hours plus 1 second, which is 00:00:00 of the same day, and the end is
     * the end minus 0. Both branches build the same range, and the device answers in 793 pages.
     */
    public void requestRecordsForDay(int selectedDay2) {
        if (findDeviceOnline(this, hostDevice)) {
            if (selectedDay.equals(DateUtils.today())) {
                DateUtils.currentHour();
                searchPage = 1;
                calendar = Calendar.getInstance();
                calendar.set(DateUtils.getYear(selectedDay),
                        DateUtils.getMonth(selectedDay) - 1, selectedDay2, 23, 59, 59);
                Log.i("aaaa", "searchpageindex:" + searchPage + "startTime:" + calendar.getTime() + "="
                        + (calendar.getTimeInMillis() - (searchPage) * pageHours * 3600 * 1000) + "-->" + (calendar.getTimeInMillis() - (searchPage * pageHours - 3) * 3600 * 1000));
                byte[] payload = IoCtrl.TimeBytes24.encode(hostDevice.ch, calendar.getTimeInMillis() - (searchPage) * pageHours * 3600 * 1000 + 1000,
                        calendar.getTimeInMillis() - (searchPage * pageHours - pageHours) * 3600 * 1000, (byte) 0, (byte) 0);
                CMD_Head cmd = new CMD_Head(currentDid, 0, 792, payload);
                ipCamManager.sendCmd(cmd);
            } else {
                searchPage = 1;
                calendar = Calendar.getInstance();
                calendar.set(DateUtils.getYear(selectedDay),
                        DateUtils.getMonth(selectedDay) - 1, selectedDay2, 23, 59, 59);
                Log.i("aaaa", "searchpageindex:" + searchPage + "startTime:" + calendar.getTime() + "="
                        + (calendar.getTimeInMillis() - (searchPage) * pageHours * 3600 * 1000) + "-->" + (calendar.getTimeInMillis() - (searchPage * pageHours - 3) * 3600 * 1000));
                byte[] payload = IoCtrl.TimeBytes24.encode(hostDevice.ch, calendar.getTimeInMillis() - (searchPage) * pageHours * 3600 * 1000 + 1000,
                        calendar.getTimeInMillis() - (searchPage * pageHours - pageHours) * 3600 * 1000, (byte) 0, (byte) 0);
                CMD_Head cmd = new CMD_Head(currentDid, 0, 792, payload);
                ipCamManager.sendCmd(cmd);
            }
        }
    }

    @Override
    public void onLanSearch(ArrayList arrayList) {
    }

    @Override
    public void onInitMp4Res(int result) {
    }

    /**
     * Returns true only when online is 2. The other known states each explain themselves on the
     * way out: 1 shows a connecting message, 3 asks for a password and reconnects with it, 0 shows
     * an offline message, and any other value returns false silently.
     */
    public boolean findDeviceOnline(Context context, HostDevBean bean) {
        if (bean.online == 2) {
            return true;
        } else if (bean.online == 1) {
            IoCtrl.connect(context, context.getString(R.string.device_connecting));
        } else if (bean.online == 3) {
            final InputDialog inputDialog = new InputDialog();
            inputDialog.showConfirm(context,
                    getString(R.string.enter_correct_password),
                    getString(R.string.button_cancel),
                    getString(R.string.device_list_go),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            inputDialog.dismiss();
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            inputDialog.dismiss();
                            bean.online = 1;
                            bean.pw = inputDialog.getInputText();
                            ipCamManager.connect(bean.did, bean.pw);
                        }
                    });
        } else if (bean.online == 0) {
            IoCtrl.connect(context, context.getString(R.string.device_offline));
        }
        return false;
    }

    /**
     * Orders records newest first by rebuilding each record's date and time from its head on every
     * comparison. Equal times return 0, so Collections.sort keeps their arrival order.
     */
    public class TimeComparator implements Comparator {
        IoCtrl.CommandState event1 = null;
        IoCtrl.CommandState event2 = null;
        IoCtrl.DateTimeStruct time1 = null;
        IoCtrl.DateTimeStruct time2 = null;

        @Override
        public int compare(Object o1, Object o2) {
            event1 = (IoCtrl.CommandState) o1;
            event2 = (IoCtrl.CommandState) o2;
            time1 = new IoCtrl.DateTimeStruct(event1.head);
            time2 = new IoCtrl.DateTimeStruct(event2.head);
            // 按时间降序（较晚的排在前面）
            return Long.compare(time2.toMillis(), time1.toMillis());
        }
    }

}
