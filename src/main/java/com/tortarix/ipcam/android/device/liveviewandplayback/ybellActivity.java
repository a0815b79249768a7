/*
 * Runs the live view and call screen for one doorbell camera. It finds the device from the launch
 * extras and connects and logs in through the shared IpCamManager. It then starts the stream and
 * handles listen, talk, record, snapshot, quality, panel toggling and swipe-to-pan. Device replies
 * arrive on the p2p callbacks (onCmdIn, onConnect). onCmdIn reposts them to uiHandler with the
 * reply type as the message what, so that handling runs on the main looper. State that several
 * methods share includes hostDevice.online, listening, speaking, progressDialog, the "loading"
 * view tags and the 0/1 record, quality and snapshot tags. The code that sends a command sets that
 * state, and the matching reply branch clears it. In the lifecycle, onCreate builds views and
 * starts the stream, onPause schedules renderer teardown, onResume cancels or rebuilds it, and
 * onStop marks the screen paused so onResume reconnects.
 */
package com.tortarix.ipcam.android.device.liveviewandplayback;

import com.tortarix.ipcam.android.R;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixrelor.ipcam.lib.control.Base_P2P_Api;
import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.DeviceInfo;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.ipcam.lib.control.Ret_Cmd;
import com.ixrelor.ipcam.lib.intface.RealLiveInfoInterface;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.TextureCameraView;
import com.tortarix.ipcam.android.bean.CameraData;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.cloudstorage.CloudStorageActivity;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.device.settings.DoorbellSettingActivity;
import com.tortarix.ipcam.android.device.settings.HostSetting00Activity;
import com.tortarix.ipcam.android.mains.MainActivity;
import com.tortarix.ipcam.android.mains.SplashScreenActivity;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;
import com.jarvislau.destureviewbinder.GestureViewBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.db.DatabaseHelper;

import app.ui.ConfirmDialog;
import app.ui.CountdownProgressDialog;
import app.ui.InputDialog;
import app.ui.TipDialog;

import pl.droidsonroids.gif.GifImageView;

import app.util.AppPrefs;
import app.util.ByteUtils;
import app.util.CommUtils;

/**
 * This activity is the IpCamManager callback target (set in onCreate and onResume) and the
 * renderer listener for cameraView. It is also the live-info listener registered in initViews, and
 * its own click, touch and gesture listener, so most of its behaviour is reached through these
 * interface methods, not direct calls.
 */
public class ybellActivity extends AppCompatActivity implements IpCamInterFace, View.OnClickListener,
        com.ixrelor.ipcam.lib.view.CameraOpenGLView.CameraViewListener, RealLiveInfoInterface, View.OnTouchListener,
        GestureDetector.OnGestureListener {
    /**
     * Set to 1 in onCreate and back to 0 in onDestroy. It is public and static, so it can be read
     * without holding an instance.
     */
    public static int activeFlag;
    /**
     * Filled only by the type-2 reply branch of uiHandler, together with videoHeight. toggleRecord
     * refuses to start while either one is still 0.
     */
    private int videoWidth;
    private TextView fpsText;
    private int videoHeight;
    private TextView wifiText;
    private TextView connModeText;
    private TextView zoomLevelText;
    private LinearLayout recordLayout;
    private ImageView recordTimeIcon;
    private TextView recordTimeText;
    private GestureViewBinder gestureViewBinder;
    private ImageView powerIcon;
    private ImageView loadingIcon;
    private String deviceId;
    private ImageView statusIcon;
    private String deviceName;
    private LinearLayout bottomPanel;
    private HostDevBean hostDevice;
    private LinearLayout qualityLayout;
    private LinearLayout recordButtonLayout;
    private LinearLayout snapshotButtonLayout;
    private TextView qualityText;
    private ImageView recordButton;
    private ImageView snapshotButton;
    private ImageView fullscreenButton;
    private LinearLayout qualityPopup;
    private TextView sdQualityText;
    private TextView hdQualityText;
    private LinearLayout infoLayout;
    private TextView statusText;
    private TextView modeText;
    private TextView remoteText;
    private TextView remotePortText;
    private TextView localText;
    private TextView localPortText;
    private TextView errorText;
    /**
     * Holds the signed first byte of the signal reply. Values of 0 or below count as unknown in
     * the display logic.
     */
    private int wifiRssi;
    private RelativeLayout bottomBar;
    /**
     * recordHours, recordMinutes and recordSeconds are recomputed each tick by recordTask from
     * recordElapsedSeconds and are only used to build the timer text.
     */
    private int recordHours;
    private RelativeLayout callLayout;
    private int recordMinutes;
    private RadioButton talkRadio;
    private int recordSeconds;
    private RadioButton hangupRadio;
    private ImageButton talkButton;
    private ImageButton listenButton;
    private ImageButton hangupButton;
    private ImageView eventListButton;
    private ImageView cloudButton;
    private TextView talkTimeText;
    RelativeLayout controlBar;
    private TextView titleText;
    private ImageButton backButton;
    private View statusBar;
    private LinearLayout sideBar;
    private Toolbar toolbar;
    private ImageView listenIcon;
    private ImageView talkIcon;
    private RelativeLayout videoContainer;
    private ImageView recordIcon;
    private TextureCameraView cameraView;
    private ImageView snapshotIcon;
    private RelativeLayout videoLayout;
    private TextView qualityTextLand;
    private GifImageView gifStatus;
    private TextView gifStatusText;
    /**
     * The one busy dialog shared by every pending command. Code that waits for a reply assigns a
     * new one, and the reply branch (or timeout path) dismisses it and sets the field back to
     * null.
     */
    private CountdownProgressDialog progressDialog = null;
    /**
     * Set when the settings screen is opened from the menu. While it is true, onResume restarts
     * the stream if the renderer survived and the device is online.
     */
    private boolean loginFlag = false;
    /**
     * Tracks whether the top bar and the bottom panel or side bar are shown. togglePanels flips
     * it, and applyOrientation forces it back to true.
     */
    private boolean panelVisible = true;
    /**
     * Passed as the middle value to IntBuffer16C.encode in startSpeak, alongside the constant 320.
     */
    private int talkParam = 82;
    /**
     * 1.00001F is the baseline zoom everywhere in this class and is also the initial scaleX of the
     * camera view. Zoom checks compare against this exact literal with == and >=, so any reset
     * must write the same value.
     */
    private float currentZoom = 1.00001F;
    /**
     * Stays -1 until getConnMode fills it in onCreate and again when onConnect sees a successful
     * connection.
     */
    private int connMode = -1;
    private int streamType = IoCtrl.ENUM_STREAM_TYPE.SIO_TYPE_VIDEO.getValue();
    /**
     * Built with this activity as its listener. It is fed both from onTouch and from the gesture
     * binder's onOtherEvent, which is how onFling and onSingleTapUp receive touches made on the
     * video.
     */
    private GestureDetector gestureDetector = new GestureDetector(this);
    /**
     * Both values are refreshed by applyOrientation. In landscape the height comes from the decor
     * root view, and in portrait from display metrics.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    private IpCamManager ipCamManager = null;
    /**
     * Uses the Configuration orientation values, 1 for portrait and 2 for landscape. Only
     * applyOrientation changes it, and goBack, togglePanels and the back-key logic branch on it.
     */
    private int orientation = 1;
    /**
     * The stream quality level sent in the live-start command. It is persisted per device under
     * deviceId + "_quality" by changeQuality, and the value 2 shows the quality_sd label while
     * other values show quality_hd.
     */
    private int quality = 2;
    private boolean paused = false;
    /**
     * Serves two purposes. It stops goBack from tearing down twice, and it tells onSnapshot that
     * the incoming frame is the exit thumbnail rather than a user snapshot. onSnapshot resets it
     * after saving that thumbnail.
     */
    private boolean finishing = false;
    /**
     * True when the screen was opened from a push notification. It changes the login command
     * format in onConnect, the exit path in goBack and whether the call layout is shown in
     * onCreate.
     */
    private boolean pushLaunch = false;
    /**
     * Mirrors whether audio from the device is being played. headsetReceiver ignores every event
     * while it is false.
     */
    private boolean listening = false;
    /**
     * True while local talk is active. talkTimerRunnable keeps rescheduling itself only while this
     * stays true.
     */
    private boolean speaking = false;
    private boolean ledOn = false;
    private boolean humanDetect = false;
    private boolean pirOn = false;
    private boolean flipped = false;
    private boolean ignoreListenResult = false;
    private boolean videoRecord = false;
    /**
     * Set by changeQuality when it stops listening, so that the single listen-stop reply this
     * causes is swallowed and no listen_off message appears.
     */
    private boolean ignoreNextResult = false;
    private int wifiCgi = 0;
    private int batCgi = 0;
    private int batRate = 0;
    private int speedRate = 0;
    /**
     * Counts recording seconds. recordTask increments it once per second and stopLive and
     * toggleRecord reset it to 0, and it also decides whether stopping a very short recording is
     * delayed.
     */
    private int recordElapsedSeconds = 0;
    /**
     * Reused for each timer tick. recordTask clears it with setLength(0) before appending the new
     * text.
     */
    private StringBuffer recordTime = new StringBuffer();
    /**
     * Holds the action of the last intent headsetReceiver processed while listening.
     */
    private String headsetAction = "";
    /**
     * Once true, toggleListen skips the Bluetooth permission prompt and the headset proxy lookup
     * and does a plain listen toggle. onCreate resets it to false, so the skip lasts for one
     * activity instance.
     */
    private boolean permissionHandled = false;
    /**
     * The wall-clock start of the current talk session, which talkTimerRunnable subtracts from the
     * current time to get the elapsed seconds.
     */
    private long talkStartTime = 0L;
    /**
     * Set when onConnect handles a disconnect of this device and cleared by the login result in
     * the type-16 branch. This stops repeated disconnect reports from rerunning the teardown.
     */
    private boolean isreLogin = false;
    private final int destroyed;
    /**
     * Reposts itself every 8 s once requestDeviceStatus has posted it. It is removed in onDestroy,
     * and in goBack only for 4G devices.
     */
    private final Runnable videoMsgTask;
    /**
     * Bound to the main looper. The message what is either 1 (first frame shown, sent by
     * onShowVideo) or a reply type copied from the device command in onCmdIn.
     */
    private Handler uiHandler;
    /**
     * Posted 500 ms after onPause unless the screen is finishing, and cancelled in onResume. A
     * quick pause and resume therefore keeps the renderer and stream running.
     */
    private Runnable hideRunnable;
    /**
     * Ticks once per second while a recording is active. onInitMp4Res posts it on a successful
     * start, and the stop paths remove it.
     */
    private Runnable recordTask;
    /**
     * Updates the talk duration once per second. startTalkTimer posts it and it stops by itself
     * when speaking becomes false.
     */
    private Runnable talkTimerRunnable;
    /**
     * Registered and unregistered only on API 31 and above, in onCreate and onDestroy
     * respectively.
     */
    BroadcastReceiver headsetReceiver;

    /**
     * Only builds the runnables, the handler and the receiver. All of them use views and
     * ipCamManager that onCreate assigns later, so none of them may run before onCreate has
     * completed.
     */
    public ybellActivity() {
        destroyed = 1;
        // polls signal strength and battery level while the device is online
        videoMsgTask = new Runnable() {
            @Override
            public void run() {
                // A null hostDevice ends the loop because the task is then not reposted.
                if (ybellActivity.this.hostDevice != null) {
                    // Commands go out only while the device is online (2) and the screen is not
                    // stopped. The task still reposts in the other cases, so polling resumes after
                    // onResume without a new post.
                    if (ybellActivity.this.hostDevice.online == 2 && !ybellActivity.this.paused) {
                        byte[] rssiData = IoCtrl.IntBytes4C.encode(0);
                        CMD_Head rssiHead = new CMD_Head(ybellActivity.this.deviceId, 0, 33314, rssiData);
                        ybellActivity.this.ipCamManager.sendCmd(rssiHead);
                        byte[] powerData = IoCtrl.IntBuffer8.encode(0);
                        CMD_Head powerHead = new CMD_Head(ybellActivity.this.deviceId, 0, 33302, powerData);
                        ybellActivity.this.ipCamManager.sendCmd(powerHead);
                    }
                    // Each run reschedules itself after 8 s. Because requestDeviceStatus also
                    // posts the task, every extra call adds another loop of its own.
                    ybellActivity.this.uiHandler.postDelayed(ybellActivity.this.videoMsgTask, 8000L);
                }
            }
        };
        // Every branch of this handler runs on the main thread, so it may touch views directly.
        uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                int what = message.what;
                boolean enabled = true;
                // what 1 means the first frame is on screen. The handler hides the loading cover,
                // closes the busy dialog and re-enables the fullscreen button that onCreate
                // disabled, and it returns before the bundle is read because this message carries
                // no data.
                if (what == 1) {
                    // A visibility of 0 is View.VISIBLE.
                    if (ybellActivity.this.videoLayout.getVisibility() == 0) {
                        ybellActivity.this.videoLayout.setVisibility(View.GONE);
                    }
                    if (ybellActivity.this.progressDialog != null) {
                        ybellActivity.this.progressDialog.dismiss();
                        ybellActivity.this.progressDialog = null;
                    }
                    ybellActivity.this.fullscreenButton.setImageResource(R.mipmap.ic_live_fullscreen);
                    ybellActivity.this.fullscreenButton.setClickable(true);
                    return;
                }
                // Every other message carries the device id and the raw reply bytes that onCmdIn
                // stored. Replies from devices HostFragment does not know are dropped.
                Bundle data = message.getData();
                byte[] byteArray = data.getByteArray("resp");
                String did = data.getString("did");
                HostDevBean bean = HostFragment.findDevice(did);
                if (bean != null && did != null) {
                    int type = message.what;
                    // Types 4 to 7 are handled as the listen-start, listen-stop, talk-start and
                    // talk-stop results, matching the command types this class sends for those
                    // actions. All other types go through the switch.
                    if (type != 4) {
                        if (type != 5) {
                            if (type != 6) {
                                if (type != 7) {
                                    switch (type) {
                                        // The payload must be at least 16 bytes long. The ints at
                                        // offsets 4 and 8 become the width and height, while those
                                        // at offsets 0 and 12 are read and discarded. For example,
                                        // a payload of 0, 1280, 720, 0 yields 1280x720, which
                                        // toggleRecord later hands to startRecode.
                                        case 2:
                                            if (byteArray.length >= 16) {
                                                ByteUtils.readInt(byteArray, 0);
                                                ybellActivity.this.videoWidth = ByteUtils.readInt(byteArray, 4);
                                                ybellActivity.this.videoHeight = ByteUtils.readInt(byteArray, 8);
                                                ByteUtils.readInt(byteArray, 12);
                                                Log.i("aaaa",
                                                        "VideoWidth:" + ybellActivity.this.videoWidth + "--VideoHeight:"
                                                        + ybellActivity.this.videoHeight);
                                                // Passes the frame size to the p2p session, if one
                                                // still exists, before video reading begins.
                                                Base_P2P_Api p2pApi = ybellActivity.this.ipCamManager.getP2pApi(did);
                                                if (p2pApi != null) {
                                                    p2pApi.setVideoWidthAndHeight(ybellActivity.this.videoWidth,
                                                            ybellActivity.this.videoHeight);
                                                }
                                                // Video reading starts only after the frame size is
                                                // known.
                                                ybellActivity.this.ipCamManager.readVideo(ybellActivity.this.hostDevice.did, true,
                                                        (byte) 0, (byte) 0);
                                                // Automatic listening needs the microphone
                                                // permission. Without it, a prompt appears and the
                                                // method returns before any listen command is sent.
                                                if (ContextCompat.checkSelfPermission(ybellActivity.this,
                                                        "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                                                    TipDialog tipDialog = new TipDialog();
                                                    Context context = ybellActivity.this;
                                                    tipDialog.showMessage(context, context.getText(R.string.dialog_title_tip).toString(),
                                                            ybellActivity.this.getText(R.string.microphone_permission_request).toString(),
                                                            ybellActivity.this.getText(R.string.dialog_cancel).toString(),
                                                            ybellActivity.this.getText(R.string.dialog_ok).toString(),
                                                            new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            tipDialog.dismiss();
                                                            Context dialogContext = ybellActivity.this;
                                                            IoCtrl.connect(dialogContext, dialogContext.getString(R.string.microphone_permission_denied));
                                                        }
                                                    }, new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            tipDialog.dismiss();
                                                            String[] permissions = {"android.permission.RECORD_AUDIO"};
                                                            // Request code 300 routes the result to the listen
                                                            // branch of onRequestPermissionsResult, which starts
                                                            // listening once the permission is granted.
                                                            ActivityCompat.requestPermissions(ybellActivity.this, permissions,
                                                                    300);
                                                            // Flips both selection states right away; the
                                                            // granted path in onRequestPermissionsResult then
                                                            // sets them again explicitly.
                                                            ybellActivity.this.listenButton.setSelected(!ybellActivity.this.listenButton.isSelected());
                                                            ybellActivity.this.listenIcon.setSelected(!ybellActivity.this.listenIcon.isSelected());
                                                        }
                                                    });
                                                    return;
                                                }
                                                // Once the stream has a size, listening starts by
                                                // itself. Local state and selection change first,
                                                // then the type-4 command goes to the device and
                                                // local playback is enabled.
                                                ybellActivity.this.listening = true;
                                                ybellActivity.this.listenButton.setSelected(true);
                                                ybellActivity.this.listenIcon.setSelected(true);
                                                byte[] listenData = IoCtrl.IntBuffer4F.encode(0);
                                                CMD_Head listenHead = new CMD_Head(ybellActivity.this.deviceId, 0, 4, listenData);
                                                ybellActivity.this.ipCamManager.sendCmd(listenHead);
                                                ybellActivity.this.ipCamManager.listen(ybellActivity.this.deviceId, true);
                                            }
                                            break;
                                        // Handles the login result. Byte 0 is the result code, and
                                        // a payload shorter than 8 bytes only closes the busy
                                        // dialog.
                                        case 16:
                                            {
                                                Log.i("aaaa", "IOCTRL_DEV_LOGIN data:" + byteArray);
                                                if (byteArray.length >= 8) {
                                                    byte result = byteArray[0];
                                                    if (result == 0) {
                                                        // If an earlier attempt flagged a wrong password, a
                                                        // successful login saves the password currently in
                                                        // the bean to the database and clears the flag.
                                                        if (bean.iswrongpwd) {
                                                            bean.iswrongpwd = false;
                                                            DatabaseHelper.getInstance(ybellActivity.this).updateDevicePassword(bean.pw, bean.id);
                                                        }
                                                        // The bean is marked online (2) before the
                                                        // capability bits are read, so the rest of the app
                                                        // sees the device online even when the payload is
                                                        // exactly 8 bytes.
                                                        bean.online = 2;
                                                        // capability bits reported by the device at login
                                                        if (byteArray.length > 8) {
                                                            // A set bit turns its flag on, and a clear bit
                                                            // leaves the earlier value as it was. For example,
                                                            // byte 8 equal to 0x28 sets iscloudrecordflag (0x08)
                                                            // and issupportptzflag (0x20) and changes nothing
                                                            // else.
                                                            byte flags1 = byteArray[8];
                                                            if ((flags1 & 1) == 1) {
                                                                bean.issupportplanflag = true;
                                                            }
                                                            if ((flags1 & 2) == 2) {
                                                                bean.isresetflag = true;
                                                            }
                                                            if ((flags1 & 4) == 4) {
                                                                bean.isrulerviewflag = true;
                                                            }
                                                            if ((flags1 & 8) == 8) {
                                                                bean.iscloudrecordflag = true;
                                                            }
                                                            if ((flags1 & 0x10) == 16) {
                                                                bean.issupportprivacymodeflag = true;
                                                            }
                                                            if ((flags1 & 0x20) == 32) {
                                                                bean.issupportptzflag = true;
                                                            }
                                                            if ((flags1 & 0x40) == 64) {
                                                                bean.issupportledstatusmodeflag = true;
                                                            }
                                                            // flags1 is a signed byte. The & widens it to int
                                                            // first, so the 0x80 test still matches when the
                                                            // byte reads as negative, for example -128 & 0x80
                                                            // gives 128.
                                                            if ((flags1 & 0x80) == 128) {
                                                                bean.issupportpeopletrackflag = true;
                                                            }
                                                            // Bytes 9 and 10 are optional. A shorter payload
                                                            // reads them as 0, which sets no flags.
                                                            byte flags2 = byteArray.length > 9 ? byteArray[9] : 0;
                                                            if ((flags2 & 1) == 1) {
                                                                bean.issupportvideoeffectflag = true;
                                                            }
                                                            if ((flags2 & 2) == 2) {
                                                                bean.issupportmanualalarmflag = true;
                                                            }
                                                            if ((flags2 & 4) == 4) {
                                                                bean.issupportpresetflag = true;
                                                            }
                                                            if ((flags2 & 8) == 8) {
                                                                bean.issupport4G = true;
                                                            }
                                                            if ((flags2 & 0x10) == 16) {
                                                                bean.issupportsounddetectflag = true;
                                                            }
                                                            if ((flags2 & 0x20) == 32) {
                                                                bean.issupportflipmirrorflag = true;
                                                            }
                                                            byte flags3 = byteArray.length > 10 ? byteArray[10] : 0;
                                                            if ((flags3 & 1) == 1) {
                                                                bean.issupportPowerStatus = true;
                                                            }
                                                            if ((flags3 & 2) == 2) {
                                                                bean.issupporthumandetectflag = true;
                                                            }
                                                            if ((flags3 & 4) == 4) {
                                                                bean.issupportMicflag = true;
                                                            }
                                                            if ((flags3 & 8) == 8) {
                                                                bean.issupportDoubleLight = true;
                                                            }
                                                            if ((flags3 & 0x10) == 16) {
                                                                bean.issupportspeedplayback = true;
                                                            }
                                                        }
                                                        // Only the open device's own login drives this
                                                        // screen. Logins for other devices only update their
                                                        // beans.
                                                        if (did.equals(ybellActivity.this.deviceId)) {
                                                            ybellActivity.this.isreLogin = false;
                                                            ybellActivity.this.hostDevice.online = 2;
                                                            // Push launches request device status again before
                                                            // starting the stream. The normal path first closes
                                                            // the busy dialog that onCreate or onResume opened.
                                                            if (ybellActivity.this.pushLaunch) {
                                                                ybellActivity.this.requestDeviceStatus();
                                                                ybellActivity.this.startLive();
                                                            } else {
                                                                if (ybellActivity.this.progressDialog != null) {
                                                                    ybellActivity.this.progressDialog.dismiss();
                                                                    ybellActivity.this.progressDialog = null;
                                                                }
                                                                ybellActivity.this.startLive();
                                                            }
                                                            // The diagnostics panel is filled only when
                                                            // HostFragment.promptShown is set. online was just
                                                            // set to 2, so this status line reads online here.
                                                            if (HostFragment.promptShown) {
                                                                ybellActivity.this.infoLayout.setVisibility(View.VISIBLE);
                                                                DeviceInfo info = ybellActivity.this.ipCamManager.getsessioninfo(ybellActivity.this.deviceId);
                                                                int online = ybellActivity.this.hostDevice.online;
                                                                if (online != 0) {
                                                                    if (online != 1) {
                                                                        if (online != 2) {
                                                                            if (online == 3) {
                                                                                ybellActivity.this.statusText.setText(ybellActivity.this.getString(R.string.label_status)
                                                                                        + " "
                                                                                        + ybellActivity.this.getString(R.string.status_wrong_password));
                                                                            }
                                                                        } else {
                                                                            ybellActivity.this.statusText.setText(ybellActivity.this.getString(R.string.label_status)
                                                                                    + " "
                                                                                    + ybellActivity.this.getString(R.string.status_online));
                                                                        }
                                                                    } else {
                                                                        ybellActivity.this.statusText.setText(ybellActivity.this.getString(R.string.label_status)
                                                                                + " "
                                                                                + ybellActivity.this.getString(R.string.status_connecting));
                                                                    }
                                                                } else {
                                                                    ybellActivity.this.statusText.setText(ybellActivity.this.getString(R.string.label_status)
                                                                            + " "
                                                                            + ybellActivity.this.getString(R.string.status_offline));
                                                                }
                                                                ybellActivity.this.errorText.setText(ybellActivity.this.getString(R.string.label_error_code)
                                                                        + " " + info.error);
                                                                ybellActivity.this.remoteText.setText(ybellActivity.this.getString(R.string.label_remote_ip)
                                                                        + " " + info.remoteip);
                                                                ybellActivity.this.remotePortText.setText(ybellActivity.this.getString(R.string.label_remote_port)
                                                                        + " " + info.remoteport);
                                                                ybellActivity.this.localText.setText(ybellActivity.this.getString(R.string.label_local_ip)
                                                                        + " " + info.localip);
                                                                ybellActivity.this.localPortText.setText(ybellActivity.this.getString(R.string.label_local_port)
                                                                        + " " + info.localport);
                                                                // Modes map to P2P (0), Relay (1) and Lan (2), and
                                                                // any other mode leaves the text unchanged. The
                                                                // breaks in this block exit the whole switch.
                                                                int mode = info.mode;
                                                                if (mode != 0) {
                                                                    if (mode != 1) {
                                                                        if (mode != 2) {
                                                                            break;
                                                                        }
                                                                        ybellActivity.this.modeText.setText(ybellActivity.this.getString(R.string.label_connect_mode)
                                                                                + " Lan");
                                                                        break;
                                                                    }
                                                                    ybellActivity.this.modeText.setText(ybellActivity.this.getString(R.string.label_connect_mode)
                                                                            + " Relay");
                                                                    break;
                                                                }
                                                                ybellActivity.this.modeText.setText(ybellActivity.this.getString(R.string.label_connect_mode)
                                                                        + " P2P");
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    // Result 3 marks the bean with 5 and keeps the
                                                    // session. Any other nonzero result counts as a
                                                    // wrong password: the bean gets 3, iswrongpwd is set
                                                    // and the session is disconnected.
                                                    if (result == 3) {
                                                        bean.online = 5;
                                                    } else {
                                                        bean.iswrongpwd = true;
                                                        bean.online = 3;
                                                        ybellActivity.this.ipCamManager.disConnect(bean.did);
                                                    }
                                                    // For the open device the state becomes 3 in both
                                                    // cases. checkDeviceOnline turns that into a
                                                    // password prompt on the user's next action.
                                                    if (did.equals(ybellActivity.this.deviceId)) {
                                                        ybellActivity.this.hostDevice.online = 3;
                                                        if (ybellActivity.this.progressDialog != null) {
                                                            ybellActivity.this.progressDialog.dismiss();
                                                            ybellActivity.this.progressDialog = null;
                                                        }
                                                        ybellActivity.this.isreLogin = false;
                                                        if (result == 3) {
                                                            Context context = ybellActivity.this;
                                                            IoCtrl.connect(context, context.getString(R.string.status_verify_failed));
                                                            break;
                                                        }
                                                        Context context = ybellActivity.this;
                                                        IoCtrl.connect(context, context.getString(R.string.status_wrong_password));
                                                    }
                                                    break;
                                                }
                                                if (ybellActivity.this.progressDialog != null) {
                                                    ybellActivity.this.progressDialog.dismiss();
                                                    ybellActivity.this.progressDialog = null;
                                                }
                                                break;
                                            }
                                        case 19:
                                            {
                                                Log.i("aaaa", "IOCTRL_TYPE_LIVE_STOP_RESP");
                                                break;
                                            }
                                        // Handles the result of a PIR change. A first int of 0
                                        // means success, and anything else inverts pirOn and shows
                                        // a failure message. The open busy dialog is closed in
                                        // both cases.
                                        case 805:
                                            {
                                                if (ybellActivity.this.progressDialog != null && ybellActivity.this.progressDialog.isShowing()) {
                                                    ybellActivity.this.progressDialog.dismiss();
                                                    ybellActivity.this.progressDialog = null;
                                                }
                                                if (ByteUtils.readInt(byteArray, 0) == 0) {
                                                    Context context = ybellActivity.this;
                                                    IoCtrl.connect(context, context.getString(R.string.operation_success));
                                                    break;
                                                }
                                                ybellActivity activity = ybellActivity.this;
                                                activity.pirOn = !activity.pirOn;
                                                Context context = ybellActivity.this;
                                                IoCtrl.connect(context, context.getString(R.string.operation_failed));
                                                break;
                                            }
                                        // Device info arrives as text up to the first NUL. Each
                                        // tag that is present is parsed as an int, nonzero meaning
                                        // on, and a missing tag keeps the old value. For example,
                                        // "<PIR>1</PIR><DEVLED>0</DEVLED>" sets pirOn to true and
                                        // ledOn to false. Non-numeric tag text would make parseInt
                                        // throw on the main thread.
                                        case 817:
                                            {
                                                String devInfo = IoCtrl.bytesToStringUntilNul(byteArray);
                                                Log.i("aaaa", "devinfo:" + devInfo);
                                                String pir = ybellActivity.extractXmlTag(devInfo, "PIR");
                                                if (pir != null) {
                                                    ybellActivity.this.pirOn = Integer.parseInt(pir) != 0;
                                                }
                                                String devLed = ybellActivity.extractXmlTag(devInfo, "DEVLED");
                                                if (devLed != null) {
                                                    ybellActivity.this.ledOn = Integer.parseInt(devLed) != 0;
                                                }
                                                String videoFlip = ybellActivity.extractXmlTag(devInfo, "VIDEOFLIP");
                                                if (videoFlip != null) {
                                                    ybellActivity.this.flipped = Integer.parseInt(videoFlip) != 0;
                                                }
                                                String humanDetection = ybellActivity.extractXmlTag(devInfo, "HUMAN_DETECTION");
                                                if (humanDetection != null) {
                                                    ybellActivity.this.humanDetect = Integer.parseInt(humanDetection) == 0 ? false : enabled;
                                                }
                                                break;
                                            }
                                        // Handled exactly like 805: the same dialog handling, and
                                        // the same pirOn inversion on a nonzero result.
                                        case 881:
                                            {
                                                if (ybellActivity.this.progressDialog != null && ybellActivity.this.progressDialog.isShowing()) {
                                                    ybellActivity.this.progressDialog.dismiss();
                                                    ybellActivity.this.progressDialog = null;
                                                }
                                                if (ByteUtils.readInt(byteArray, 0) == 0) {
                                                    Context context = ybellActivity.this;
                                                    IoCtrl.connect(context, context.getString(R.string.operation_success));
                                                    break;
                                                }
                                                ybellActivity activity = ybellActivity.this;
                                                activity.pirOn = !activity.pirOn;
                                                Context context = ybellActivity.this;
                                                IoCtrl.connect(context, context.getString(R.string.operation_failed));
                                                break;
                                            }
                                        // ledOn becomes true only for the exact value 1. A value
                                        // of 2, or any value other than 1, reads as off.
                                        case 33117:
                                            {
                                                int value = ByteUtils.readInt(byteArray, 0);
                                                ybellActivity.this.ledOn = value != 1 ? false : enabled;
                                                break;
                                            }
                                        // Handles the LED change result the same way as the PIR
                                        // results, inverting ledOn on failure.
                                        case 33119:
                                            {
                                                if (ybellActivity.this.progressDialog != null && ybellActivity.this.progressDialog.isShowing()) {
                                                    ybellActivity.this.progressDialog.dismiss();
                                                    ybellActivity.this.progressDialog = null;
                                                }
                                                if (ByteUtils.readInt(byteArray, 0) == 0) {
                                                    Context context = ybellActivity.this;
                                                    IoCtrl.connect(context, context.getString(R.string.operation_success));
                                                    break;
                                                }
                                                ybellActivity activity = ybellActivity.this;
                                                activity.ledOn = !activity.ledOn;
                                                Context context = ybellActivity.this;
                                                IoCtrl.connect(context, context.getString(R.string.operation_failed));
                                                break;
                                            }
                                        // Unlike the LED reply, any nonzero value counts as on
                                        // here.
                                        case 33147:
                                            {
                                                int value = ByteUtils.readInt(byteArray, 0);
                                                ybellActivity.this.humanDetect = value == 0 ? false : enabled;
                                                break;
                                            }
                                        // Handles the human-detection change result. A nonzero
                                        // first int inverts humanDetect and shows the failure
                                        // message.
                                        case 33283:
                                            {
                                                if (ybellActivity.this.progressDialog != null && ybellActivity.this.progressDialog.isShowing()) {
                                                    ybellActivity.this.progressDialog.dismiss();
                                                    ybellActivity.this.progressDialog = null;
                                                }
                                                if (ByteUtils.readInt(byteArray, 0) == 0) {
                                                    Context context = ybellActivity.this;
                                                    IoCtrl.connect(context, context.getString(R.string.operation_success));
                                                    break;
                                                }
                                                ybellActivity activity = ybellActivity.this;
                                                activity.humanDetect = !activity.humanDetect;
                                                Context context = ybellActivity.this;
                                                IoCtrl.connect(context, context.getString(R.string.operation_failed));
                                                break;
                                            }
                                        // Treated as a battery percentage with four bands: up to
                                        // 20 low, 21 to 50 half, 51 to 75 high, and anything above
                                        // full. For example, 60 shows the high icon and 76 the
                                        // full one.
                                        case 33303:
                                            {
                                                int power = ByteUtils.readInt(byteArray, 0);
                                                Log.i("aaaa", "power:" + power);
                                                if (power <= 20) {
                                                    ybellActivity.this.powerIcon.setImageResource(R.mipmap.ic_battery_low);
                                                    break;
                                                }
                                                if (power <= 50) {
                                                    ybellActivity.this.powerIcon.setImageResource(R.mipmap.ic_battery_half);
                                                    break;
                                                }
                                                if (power <= 75) {
                                                    ybellActivity.this.powerIcon.setImageResource(R.mipmap.ic_battery_high);
                                                    break;
                                                }
                                                ybellActivity.this.powerIcon.setImageResource(R.mipmap.ic_battery_full);
                                                break;
                                            }
                                        // Byte 0 is read as a signed value, so bytes above 127
                                        // arrive as negative numbers and take the unknown path.
                                        // For example, 0x50 gives 80, shown as "WiFi:80%", or as
                                        // "4G:80%" on 4G devices.
                                        case 33315:
                                            {
                                                byte rssi = byteArray[0];
                                                Log.i("aaaa", "WIFI_RSSI:" + (int) rssi);
                                                ybellActivity.this.wifiRssi = rssi;
                                                // Only the WiFi text is capped at 100. The 4G text
                                                // shows the raw value, and a non-positive value
                                                // changes the text only on 4G devices.
                                                if (ybellActivity.this.wifiRssi > 0) {
                                                    if (ybellActivity.this.hostDevice.issupport4G) {
                                                        ybellActivity.this.wifiText.setText("4G:" + ybellActivity.this.wifiRssi + "%");
                                                        break;
                                                    }
                                                    ybellActivity.this.wifiText.setText("WiFi:"
                                                            + Math.min(ybellActivity.this.wifiRssi, 100) + "%");
                                                    break;
                                                }
                                                if (ybellActivity.this.hostDevice.issupport4G) {
                                                    ybellActivity.this.wifiText.setText("4G:"
                                                            + ybellActivity.this.getString(R.string.signal_unknown) + "%");
                                                }
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                } else {
                                    // Talk-stop result. It closes the dialog and shows talk_off
                                    // only if onClick marked this stop with the "loading" tag,
                                    // then clears the tags so the talk controls accept taps again.
                                    if (ybellActivity.this.progressDialog != null) {
                                        ybellActivity.this.progressDialog.dismiss();
                                        ybellActivity.this.progressDialog = null;
                                    }
                                    if ("loading".equals(ybellActivity.this.talkButton.getTag())
                                            || "loading".equals(ybellActivity.this.talkIcon.getTag())) {
                                        Context context = ybellActivity.this;
                                        IoCtrl.connect(context, context.getString(R.string.talk_off));
                                    }
                                    ybellActivity.this.talkButton.setTag(null);
                                    ybellActivity.this.talkIcon.setTag(null);
                                }
                            } else {
                                // Talk-start result. Only a payload of exactly 4 bytes is
                                // inspected.
                                if (ybellActivity.this.progressDialog != null) {
                                    ybellActivity.this.progressDialog.dismiss();
                                    ybellActivity.this.progressDialog = null;
                                }
                                // A negative int means the device refused to talk. Local talk is
                                // undone and a dialog shows the talk_busy text. Any other value
                                // starts the on-screen talk timer from now.
                                if (byteArray.length == 4) {
                                    if (ByteUtils.readInt(byteArray, 0) < 0) {
                                        ybellActivity.this.speaking = false;
                                        ybellActivity.this.talkButton.setSelected(false);
                                        ybellActivity.this.talkIcon.setSelected(false);
                                        ybellActivity.this.ipCamManager.speak(ybellActivity.this.deviceId, false);
                                        ConfirmDialog confirmDialog = ConfirmDialog.getInstance();
                                        Context context = ybellActivity.this;
                                        confirmDialog.show(context, context.getText(R.string.dialog_title_tip).toString(),
                                                ybellActivity.this.getText(R.string.talk_busy).toString(),
                                                ybellActivity.this.getText(R.string.dialog_got_it).toString(),
                                                new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                confirmDialog.dismiss();
                                            }
                                        });
                                        ybellActivity.this.loadingIcon.setVisibility(View.GONE);
                                    } else {
                                        if ("loading".equals(ybellActivity.this.talkButton.getTag())
                                                || "loading".equals(ybellActivity.this.talkIcon.getTag())) {
                                            Context context = ybellActivity.this;
                                            IoCtrl.connect(context, context.getString(R.string.talk_on));
                                        }
                                        ybellActivity.this.startTalkTimer();
                                    }
                                }
                                // The tags are cleared for any payload length, so the talk
                                // controls are never left stuck in the "loading" state.
                                ybellActivity.this.talkButton.setTag(null);
                                ybellActivity.this.talkIcon.setTag(null);
                            }
                        } else {
                            // Listen-stop result. The ignore flags each swallow a single reply and
                            // reset themselves, and otherwise the reply closes the dialog and
                            // confirms the stop if the user triggered it.
                            if (ybellActivity.this.ignoreListenResult) {
                                ybellActivity.this.ignoreListenResult = false;
                                return;
                            }
                            if (ybellActivity.this.ignoreNextResult) {
                                ybellActivity.this.ignoreNextResult = false;
                                return;
                            }
                            if (ybellActivity.this.progressDialog != null) {
                                ybellActivity.this.progressDialog.dismiss();
                                ybellActivity.this.progressDialog = null;
                            }
                            if ("loading".equals(ybellActivity.this.listenButton.getTag())
                                    || "loading".equals(ybellActivity.this.listenIcon.getTag())) {
                                Context context = ybellActivity.this;
                                IoCtrl.connect(context, context.getString(R.string.listen_off));
                            }
                            ybellActivity.this.listenButton.setTag(null);
                            ybellActivity.this.listenIcon.setTag(null);
                        }
                    } else {
                        // Listen-start result. It confirms with listen_on only when the "loading"
                        // tag shows the user started it, and it clears the tags in all cases.
                        if (ybellActivity.this.ignoreListenResult) {
                            ybellActivity.this.ignoreListenResult = false;
                            return;
                        }
                        if (ybellActivity.this.progressDialog != null) {
                            ybellActivity.this.progressDialog.dismiss();
                            ybellActivity.this.progressDialog = null;
                        }
                        if ("loading".equals(ybellActivity.this.listenButton.getTag())
                                || "loading".equals(ybellActivity.this.listenIcon.getTag())) {
                            Context context = ybellActivity.this;
                            IoCtrl.connect(context, context.getString(R.string.listen_on));
                        }
                        ybellActivity.this.listenButton.setTag(null);
                        ybellActivity.this.listenIcon.setTag(null);
                    }
                }
            }
        };
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                // Resets audio to normal mode (0) before tearing down, which undoes the
                // communication mode that onResume set.
                Context context = ybellActivity.this;
                context.getApplicationContext();
                ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setMode(0);
                ybellActivity.this.stopLive();
                // Retargets the gesture binder, resets zoom, then releases GL and nulls
                // cameraView. onResume sees the null and rebuilds the renderer, the binder and the
                // stream.
                if (ybellActivity.this.cameraView != null) {
                    if (ybellActivity.this.gestureViewBinder != null) {
                        GestureViewBinder binder = ybellActivity.this.gestureViewBinder;
                        ybellActivity activity = ybellActivity.this;
                        binder.changeTargetView(activity, activity.videoContainer, ybellActivity.this.cameraView);
                    }
                    ybellActivity.this.currentZoom = 1.00001F;
                    ybellActivity.this.zoomLevelText.setVisibility(View.GONE);
                    ybellActivity.this.cameraView.releaseGl();
                    ybellActivity.this.cameraView = null;
                }
            }
        };
        recordTask = new Runnable() {
            @Override
            public void run() {
                // Formats the elapsed time as HH:MM:SS. For example, 3725 s gives 01:02:05. Hours
                // are not wrapped, so 36000 s shows as 10:00:00.
                ybellActivity.this.recordTime.setLength(0);
                // Odd seconds hide the dot and even seconds show it, which makes it blink once
                // every two seconds.
                if (ybellActivity.this.recordElapsedSeconds % 2 == 1) {
                    ybellActivity.this.recordTimeIcon.setVisibility(View.GONE);
                } else {
                    ybellActivity.this.recordTimeIcon.setVisibility(View.VISIBLE);
                }
                ybellActivity activity = ybellActivity.this;
                activity.recordSeconds = activity.recordElapsedSeconds % 60;
                ybellActivity activity1 = ybellActivity.this;
                activity1.recordMinutes = activity1.recordElapsedSeconds / 60 % 60;
                ybellActivity activity2 = ybellActivity.this;
                activity2.recordHours = activity2.recordElapsedSeconds / 3600;
                if (ybellActivity.this.recordHours < 10) {
                    ybellActivity.this.recordTime.append("0" + ybellActivity.this.recordHours);
                } else {
                    ybellActivity.this.recordTime.append(ybellActivity.this.recordHours);
                }
                ybellActivity.this.recordTime.append(":");
                if (ybellActivity.this.recordMinutes < 10) {
                    ybellActivity.this.recordTime.append("0" + ybellActivity.this.recordMinutes);
                } else {
                    ybellActivity.this.recordTime.append(ybellActivity.this.recordMinutes);
                }
                ybellActivity.this.recordTime.append(":");
                if (ybellActivity.this.recordSeconds < 10) {
                    ybellActivity.this.recordTime.append("0" + ybellActivity.this.recordSeconds);
                } else {
                    ybellActivity.this.recordTime.append(ybellActivity.this.recordSeconds);
                }
                ybellActivity.this.recordTimeText.setText(ybellActivity.this.recordTime);
                ybellActivity.this.recordElapsedSeconds++;
                ybellActivity.this.uiHandler.postDelayed(this, 1000L);
            }
        };
        talkTimerRunnable = new Runnable() {
            @Override
            public void run() {
                // Once speaking turns false the runnable stops reposting, so the timer ends by
                // itself even if no one removes the callback.
                if (ybellActivity.this.speaking) {
                    Object[] args = new Object[2];
                    // Elapsed time is measured from talkStartTime and not counted per tick, so
                    // delayed ticks do not drift. For example, 125 s shows "02:05".
                    int elapsed = (int) ((System.currentTimeMillis() - ybellActivity.this.talkStartTime) / 1000L);
                    int minutes = elapsed / 60;
                    int seconds = elapsed % 60;
                    args[0] = minutes;
                    args[1] = seconds;
                    String text = String.format("%02d:%02d", args);
                    ybellActivity.this.talkTimeText.setText(text);
                    ybellActivity.this.uiHandler.postDelayed(this, 1000L);
                }
            }
        };
        // routes listening audio between speaker, wired headset and bluetooth headset
        headsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Audio routing matters only while listening. Events that arrive in any other
                // state are ignored and do not change routing.
                if (!ybellActivity.this.listening) {
                    return;
                }
                ybellActivity.this.headsetAction = intent.getAction();
                // Re-reads the adapter's headset profile state instead of using the intent extras.
                // A disconnected headset sends audio back to the loudspeaker, and a connected one
                // moves it to Bluetooth SCO.
                if ("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED".equals(ybellActivity.this.headsetAction)) {
                    // From API 31 these Bluetooth calls need BLUETOOTH_CONNECT, and without it the
                    // event is dropped.
                    if (Build.VERSION.SDK_INT >= 31 && ContextCompat.checkSelfPermission(ybellActivity.this,
                            "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (defaultAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_DISCONNECTED) {
                        ybellActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AudioManager audioManager = (AudioManager) ybellActivity.this.getSystemService(Context.AUDIO_SERVICE);
                                audioManager.stopBluetoothSco();
                                audioManager.setBluetoothScoOn(false);
                                audioManager.setSpeakerphoneOn(true);
                            }
                        });
                    } else if (BluetoothProfile.STATE_CONNECTED == defaultAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)) {
                        ybellActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AudioManager audioManager = (AudioManager) ybellActivity.this.getSystemService(Context.AUDIO_SERVICE);
                                audioManager.setSpeakerphoneOn(false);
                                audioManager.setBluetoothScoOn(true);
                                audioManager.startBluetoothSco();
                            }
                        });
                    }
                } else if ("android.intent.action.HEADSET_PLUG".equals(ybellActivity.this.headsetAction)
                        && intent.hasExtra("state")) {
                    // The extra is read with a default of 0, but this branch is reached only when
                    // the intent has the "state" extra, so the default applies only if the extra
                    // holds another type.
                    int state = intent.getIntExtra("state", 0);
                    if (Build.VERSION.SDK_INT >= 31 && ContextCompat.checkSelfPermission(ybellActivity.this,
                            "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                    // state 0 is an unplug event. Audio moves to a connected Bluetooth headset if
                    // there is one, and otherwise to the loudspeaker.
                    if (state == 0) {
                        if (defaultAdapter != null && BluetoothProfile.STATE_CONNECTED == defaultAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)) {
                            Log.e("bbbb", "Bluetooth HeadSet DISCONNECTED");
                            ybellActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AudioManager audioManager = (AudioManager) ybellActivity.this.getSystemService(Context.AUDIO_SERVICE);
                                    audioManager.setSpeakerphoneOn(false);
                                    audioManager.startBluetoothSco();
                                    audioManager.setBluetoothScoOn(true);
                                }
                            });
                        } else {
                            ybellActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((AudioManager) ybellActivity.this.getSystemService(Context.AUDIO_SERVICE))
                                            .setSpeakerphoneOn(true);
                                }
                            });
                        }
                    } else if (state == 1) {
                        // state 1 is a plug-in event. Turning the loudspeaker off lets the wired
                        // headset take the audio.
                        ybellActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((AudioManager) ybellActivity.this.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(false);
                            }
                        });
                    }
                }
            }
        };
    }

    /**
     * Leaves the screen in one of three ways. A push launch while MainActivity.launchState is 0
     * ends the whole process, portrait stops the stream and finishes, and landscape only rotates
     * back to portrait.
     */
    private void goBack() {
        getApplicationContext();
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setMode(0);
        // Detaches the obsManager listener, so this activity stops receiving its callbacks after
        // leaving.
        if (this.hostDevice != null && this.hostDevice.obsManager != null) {
            this.hostDevice.obsManager.setListener(null);
        }
        // The status polling task is removed here only for 4G devices, and onDestroy removes it in
        // every case.
        if (this.hostDevice != null && this.hostDevice.issupport4G) {
            this.uiHandler.removeCallbacks(this.videoMsgTask);
        }
        // With a push launch and launchState 0, the activity finishes, then 300 ms later unInitAll
        // runs and the process is killed. If cameraView is already null, only finishing is set and
        // nothing else happens.
        if (this.pushLaunch && MainActivity.launchState == 0) {
            this.finishing = true;
            if (this.cameraView != null) {
                Log.i("aaaa", "liveview finish");
                this.cameraView.releaseGl();
                this.uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ybellActivity.this.ipCamManager.unInitAll();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }, 300L);
                finish();
            }
            return;
        }
        if (this.orientation == 1) {
            // The finishing flag makes repeated back presses or hangups a no-op after the first.
            if (this.finishing) {
                return;
            }
            this.finishing = true;
            stopLive();
            if (this.cameraView != null) {
                // Asks for a last frame while online. onSnapshot sees finishing set and stores
                // that frame as the device thumbnail, not as a user snapshot.
                if (this.hostDevice.online == 2) {
                    this.cameraView.notifySnapshot();
                }
                this.cameraView.setOpenGLCamraInterface(null);
                this.cameraView.releaseGl();
            }
            Log.i("aaaa", "===========ybellActivity.this.finish()====");
            finish();
        } else {
            // A back press in landscape forces portrait (1) first, then hands orientation back to
            // the sensor (4) after 2 s so the user can rotate again.
            setRequestedOrientation(1);
            this.uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ybellActivity.this.setRequestedOrientation(4);
                }
            }, 2000L);
        }
    }

    /**
     * Switches stream quality by stopping the live stream, waiting 300 ms, then starting it again
     * at the new level. It is blocked while recording (record tag 1), and does nothing when the
     * device is offline or the level is unchanged.
     */
    private void changeQuality(int qualityLevel) {
        // The record button tag must hold a value whose text parses as an int. onCreate and the
        // layout are expected to provide 0 or 1.
        if (Integer.parseInt(this.recordButton.getTag().toString()) == 1) {
            IoCtrl.connect(this, getString(R.string.stop_recording_first));
            return;
        }
        if (checkDeviceOnline(this, this.hostDevice)) {
            if (qualityLevel == this.quality) {
                return;
            }
            (this.progressDialog = new CountdownProgressDialog(this, getText(R.string.please_wait).toString(), true)).show();
            // Only the content descriptions change here. The visible labels change in the delayed
            // step, after the new level has been stored.
            if (qualityLevel == 1) {
                this.qualityText.setContentDescription(getString(R.string.quality_hd));
                this.qualityTextLand.setContentDescription(getString(R.string.quality_hd));
            } else {
                this.qualityText.setContentDescription(getString(R.string.quality_sd));
                this.qualityTextLand.setContentDescription(getString(R.string.quality_sd));
            }
            this.quality = qualityLevel;
            // Video reading stops, a live-stop command (type 3) is sent and GL is released before
            // the restart.
            this.ipCamManager.readVideo(this.hostDevice.did, false, (byte) 0, (byte) 0);
            byte[] stopData = IoCtrl.IntBuffer4G.encode(0);
            CMD_Head stopHead = new CMD_Head(this.deviceId, 0, 3, stopData);
            this.ipCamManager.sendCmd(stopHead);
            if (this.cameraView != null) {
                this.cameraView.releaseGl();
            }
            // If listening, audio is stopped as well. ignoreNextResult makes the resulting
            // listen-stop reply silent.
            if (this.listening) {
                this.ignoreNextResult = true;
                byte[] listenStopData = IoCtrl.IntBuffer4E.encode(0);
                CMD_Head listenStopHead = new CMD_Head(this.deviceId, 0, 5, listenStopData);
                this.ipCamManager.sendCmd(listenStopHead);
                this.ipCamManager.listen(this.deviceId, false);
            }
            // After 300 ms the popup closes, the level is saved under deviceId + "_quality", a
            // live-start with the new level is sent and video reading resumes.
            this.uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Integer closed = 0;
                    ybellActivity.this.qualityText.setTag(closed);
                    ybellActivity.this.qualityTextLand.setTag(closed);
                    ybellActivity.this.qualityText.setSelected(false);
                    ybellActivity.this.qualityTextLand.setSelected(false);
                    ybellActivity.this.qualityText.setText(ybellActivity.this.quality == 2 ? R.string.quality_sd : R.string.quality_hd);
                    ybellActivity.this.qualityTextLand.setText(ybellActivity.this.quality == 2 ? R.string.quality_sd : R.string.quality_hd);
                    ybellActivity.this.qualityPopup.setVisibility(View.GONE);
                    AppPrefs.putInt(ybellActivity.this, ybellActivity.this.deviceId + "_quality", ybellActivity.this.quality);
                    byte[] startData = IoCtrl.IntBuffer20.encode(qualityLevel, ybellActivity.this.streamType, 0);
                    CMD_Head startHead = new CMD_Head(ybellActivity.this.deviceId, 0, 1, startData);
                    ybellActivity.this.ipCamManager.sendCmd(startHead);
                    ybellActivity.this.ipCamManager.readVideo(ybellActivity.this.hostDevice.did, true, (byte) 0, (byte) 0);
                }
            }, 300L);
        }
    }

    /**
     * Converts dp to pixels with rounding. For example, at density 2.0, 90 dp gives 180 px, and at
     * 2.625, 70 dp gives 184 px.
     */
    private int dp2px(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * 0x400 is WindowManager FLAG_FULLSCREEN and 512 is FLAG_LAYOUT_NO_LIMITS. Both are set
     * together for landscape and cleared together for portrait.
     */
    private void setFullScreen(boolean isFullscreen) {
        if (isFullscreen) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags |= 0x400;
            getWindow().setAttributes(attrs);
            getWindow().addFlags(512);
        } else {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= ~0x400;
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(512);
        }
    }

    /**
     * Sends three requests: the device info query (816, answered in the 817 branch), the power
     * request (33302) and the signal request (33314). It then schedules videoMsgTask to repeat the
     * latter two every 8 s.
     */
    private void requestDeviceStatus() {
        byte[] infoData = IoCtrl.SharedBuffer4C.getBuffer();
        CMD_Head infoHead = new CMD_Head(this.deviceId, 0, 816, infoData);
        this.ipCamManager.sendCmd(infoHead);
        byte[] powerData = IoCtrl.IntBuffer8.encode(0);
        CMD_Head powerHead = new CMD_Head(this.deviceId, 0, 33302, powerData);
        this.ipCamManager.sendCmd(powerHead);
        byte[] rssiData = IoCtrl.IntBytes4C.encode(0);
        CMD_Head rssiHead = new CMD_Head(this.deviceId, 0, 33314, rssiData);
        this.ipCamManager.sendCmd(rssiHead);
        this.uiHandler.postDelayed(this.videoMsgTask, 8000L);
    }

    /**
     * Opens the cloud storage screen after two checks. The first blocks devices without cloud
     * support, and the second blocks shared devices, which only get a message.
     */
    private void openCloudStorage() {
        // The stored flag is a string. Entry is refused only when the bean flag is false and the
        // preference text is exactly "false", so any other stored value lets the user through.
        String cloudFlag = AppPrefs.getPref(this, this.hostDevice.did + "_iscloudrecordflag");
        if (!this.hostDevice.iscloudrecordflag && "false".equals(cloudFlag)) {
            ConfirmDialog dialog = ConfirmDialog.getInstance();
            dialog.show(this, getString(R.string.dialog_title_tip), getString(R.string.cloud_not_supported), getString(R.string.dialog_got_it), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            return;
        }
        if (this.hostDevice != null && this.hostDevice.isShareDevice) {
            IoCtrl.connect(this, getString(R.string.share_device_no_permission));
            return;
        }
        // Stops the stream before the new screen opens, so audio and video are not left running
        // behind it.
        stopLive();
        Intent intent = new Intent(this, CloudStorageActivity.class);
        intent.putExtra("did", this.hostDevice.did);
        intent.putExtra("dev_name", this.hostDevice.name);
        startActivity(intent);
    }

    /**
     * Binds every view and click handler, fills the diagnostics panel if HostFragment.promptShown
     * is set, then attaches cameraView to the device's p2p session. It finishes the activity when
     * that session is missing.
     */
    private void initViews(int screenDirection) {
        this.bottomBar = (RelativeLayout) findViewById(R.id.content_layout);
        this.callLayout = (RelativeLayout) findViewById(R.id.call_layout);
        this.listenButton = (ImageButton) findViewById(R.id.listen_button);
        this.talkButton = (ImageButton) findViewById(R.id.play_button);
        this.hangupButton = (ImageButton) findViewById(R.id.hangup_button);
        this.talkRadio = (RadioButton) findViewById(R.id.talk_radio);
        this.hangupRadio = (RadioButton) findViewById(R.id.hangup_radio);
        this.talkRadio.setOnClickListener(this);
        this.hangupRadio.setOnClickListener(this);
        this.listenButton.setOnClickListener(this);
        this.talkButton.setOnClickListener(this);
        this.hangupButton.setOnClickListener(this);
        this.eventListButton = (ImageView) findViewById(R.id.event_list_button);
        this.cloudButton = (ImageView) findViewById(R.id.cloud_button);
        this.eventListButton.setOnClickListener(this);
        this.cloudButton.setOnClickListener(this);
        this.talkTimeText = (TextView) findViewById(R.id.talk_time_text);
        this.statusBar = findViewById(R.id.divider_view);
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        (this.titleText = (TextView) findViewById(R.id.title_text)).setText(this.deviceName);
        this.titleText.setTextColor(getResources().getColor(com.kwad.sdk.R.color.white));
        this.toolbar.setTitle("");
        setSupportActionBar(this.toolbar);
        this.toolbar.setNavigationIcon(R.mipmap.ic_toolbar_back_white);
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ybellActivity.this.goBack();
            }
        });
        this.videoContainer = (RelativeLayout) findViewById(R.id.camera_container);
        this.cameraView = (TextureCameraView) findViewById(R.id.cameraview_rgb);
        this.fullscreenButton = (ImageView) findViewById(R.id.rewind_icon);
        this.zoomLevelText = (TextView) findViewById(R.id.info_text);
        this.powerIcon = (ImageView) findViewById(R.id.power_icon);
        this.recordButton = (ImageView) findViewById(R.id.capture_icon);
        this.snapshotButton = (ImageView) findViewById(R.id.record_button);
        this.qualityText = (TextView) findViewById(R.id.hint_text);
        this.recordTimeIcon = (ImageView) findViewById(R.id.live_state_icon);
        this.loadingIcon = (ImageView) findViewById(R.id.loading_icon);
        this.statusIcon = (ImageView) findViewById(R.id.status_icon);
        this.gifStatus = (GifImageView) findViewById(R.id.loading_gif);
        this.gifStatusText = (TextView) findViewById(R.id.loading_text);
        this.infoLayout = (LinearLayout) findViewById(R.id.list_panel);
        this.statusText = (TextView) findViewById(R.id.online_status_text);
        this.modeText = (TextView) findViewById(R.id.connect_mode_text);
        this.remoteText = (TextView) findViewById(R.id.remote_ip_text);
        this.remotePortText = (TextView) findViewById(R.id.remote_port_text);
        this.localText = (TextView) findViewById(R.id.local_ip_text);
        this.localPortText = (TextView) findViewById(R.id.local_port_text);
        this.errorText = (TextView) findViewById(R.id.error_code_text);
        // The diagnostics show the online state as text, the session error code, the remote and
        // local addresses and ports, and the connection mode. Any other online or mode value
        // leaves that line as it is.
        if (HostFragment.promptShown) {
            this.infoLayout.setVisibility(View.VISIBLE);
            DeviceInfo deviceInfo = this.ipCamManager.getsessioninfo(this.deviceId);
            int online = this.hostDevice.online;
            if (online != 0) {
                if (online != 1) {
                    if (online != 2) {
                        if (online == 3) {
                            this.statusText.setText(getString(R.string.label_status) + " " + getString(R.string.status_wrong_password));
                        }
                    } else {
                        this.statusText.setText(getString(R.string.label_status) + " " + getString(R.string.status_online));
                    }
                } else {
                    this.statusText.setText(getString(R.string.label_status) + " " + getString(R.string.status_connecting));
                }
            } else {
                this.statusText.setText(getString(R.string.label_status) + " " + getString(R.string.status_offline));
            }
            this.errorText.setText(getString(R.string.label_error_code) + " " + deviceInfo.error);
            this.remoteText.setText(getString(R.string.label_remote_ip) + " " + deviceInfo.remoteip);
            this.remotePortText.setText(getString(R.string.label_remote_port) + " " + deviceInfo.remoteport);
            this.localText.setText(getString(R.string.label_local_ip) + " " + deviceInfo.localip);
            this.localPortText.setText(getString(R.string.label_local_port) + " " + deviceInfo.localport);
            int mode = deviceInfo.mode;
            if (mode != 0) {
                if (mode != 1) {
                    if (mode == 2) {
                        this.modeText.setText(getString(R.string.label_connect_mode) + " Lan");
                    }
                } else {
                    this.modeText.setText(getString(R.string.label_connect_mode) + " Relay");
                }
            } else {
                this.modeText.setText(getString(R.string.label_connect_mode) + " P2P");
            }
        }
        this.qualityPopup = (LinearLayout) findViewById(R.id.calendar_panel);
        this.recordLayout = (LinearLayout) findViewById(R.id.control_panel);
        this.recordTimeText = (TextView) findViewById(R.id.name_text);
        this.sdQualityText = (TextView) findViewById(R.id.progress_text);
        this.hdQualityText = (TextView) findViewById(R.id.hd_quality_text);
        (this.backButton = (ImageButton) findViewById(R.id.action_button)).setOnClickListener(this);
        this.fullscreenButton.setOnClickListener(this);
        this.recordButtonLayout = (LinearLayout) findViewById(R.id.record_button_layout);
        this.snapshotButtonLayout = (LinearLayout) findViewById(R.id.control_layout);
        this.qualityLayout = (LinearLayout) findViewById(R.id.bottom_panel2);
        this.recordButtonLayout.setOnClickListener(this);
        this.snapshotButtonLayout.setOnClickListener(this);
        this.qualityLayout.setOnClickListener(this);
        this.fpsText = (TextView) findViewById(R.id.clock_text);
        this.connModeText = (TextView) findViewById(R.id.bitrate_text);
        this.bottomPanel = (LinearLayout) findViewById(R.id.bottom_panel);
        this.controlBar = (RelativeLayout) findViewById(R.id.main_layout);
        this.sideBar = (LinearLayout) findViewById(R.id.footer_layout);
        this.listenIcon = (ImageView) findViewById(R.id.listen_icon);
        this.talkIcon = (ImageView) findViewById(R.id.speak_icon);
        this.qualityTextLand = (TextView) findViewById(R.id.error_label_text);
        this.recordIcon = (ImageView) findViewById(R.id.preview_image);
        this.snapshotIcon = (ImageView) findViewById(R.id.focus_icon);
        this.listenIcon.setOnClickListener(this);
        this.talkIcon.setOnClickListener(this);
        this.qualityTextLand.setOnClickListener(this);
        this.recordIcon.setOnClickListener(this);
        this.snapshotIcon.setOnClickListener(this);
        this.sdQualityText.setOnClickListener(this);
        this.hdQualityText.setOnClickListener(this);
        this.videoLayout = (RelativeLayout) findViewById(R.id.loading_layout);
        // Registers for fps and bitrate updates, then hooks the renderer to the p2p session. If no
        // session exists for deviceId, the activity finishes.
        this.ipCamManager.setRealLiveInfoInterface(this.deviceId, this);
        Base_P2P_Api p2pApi = this.ipCamManager.getP2pApi(this.deviceId);
        if (p2pApi == null) {
            Log.i("aaaa", "--hostDevBean.did:" + this.hostDevice.did + "--base_p2P_api:null");
            finish();
            return;
        }
        // The renderer becomes the session's frame receiver, then gets the session and this
        // activity as its listener.
        p2pApi.setFrameChangeInterface(this.cameraView);
        this.ipCamManager.useHardWayDecode(this.deviceId, 2);
        this.cameraView.updateDid(p2pApi);
        this.cameraView.setOpenGLCamraInterface(this);
    }

    /**
     * Declining the Bluetooth prompt still toggles listening, just without headset routing. It
     * also sets permissionHandled, so the prompt does not reappear in this activity instance.
     */
    private void onBluetoothDialogCancel(TipDialog tipDialog, View view) {
        tipDialog.dismiss();
        this.permissionHandled = true;
        if (this.listening) {
            this.listening = false;
            this.listenButton.setSelected(false);
            this.listenIcon.setSelected(false);
            byte[] stopData = IoCtrl.IntBuffer4E.encode(0);
            CMD_Head stopHead = new CMD_Head(this.deviceId, 0, 5, stopData);
            this.ipCamManager.sendCmd(stopHead);
            this.ipCamManager.listen(this.deviceId, false);
        } else {
            this.listening = true;
            this.listenButton.setSelected(true);
            this.listenIcon.setSelected(true);
            byte[] startData = IoCtrl.IntBuffer4F.encode(0);
            CMD_Head startHead = new CMD_Head(this.deviceId, 0, 4, startData);
            this.ipCamManager.sendCmd(startHead);
            this.ipCamManager.listen(this.deviceId, true);
        }
        IoCtrl.connect(this, getString(R.string.bluetooth_permission_denied));
    }

    /**
     * Requests BLUETOOTH_CONNECT with code 100. onRequestPermissionsResult then starts listening
     * whatever the answer is.
     */
    private void onBluetoothDialogConfirm(TipDialog tipDialog, View view) {
        tipDialog.dismiss();
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.BLUETOOTH_CONNECT"}, 100);
        this.listenButton.setSelected(!this.listenButton.isSelected());
        this.listenIcon.setSelected(!this.listenIcon.isSelected());
    }

    /**
     * Toggles listening. Below API 31 it is a plain toggle. From 31 it may first ask for Bluetooth
     * permission and, with Bluetooth on, queries the headset profile to route audio over SCO.
     * Every online path except the permission prompt then opens the busy dialog that the listen
     * result handler closes.
     */
    private void toggleListen() {
        if (checkDeviceOnline(this, this.hostDevice)) {
            Log.i("aaaa", "btn_live_listen.isChecked():" + this.listenButton.isSelected());
            // Before API 31 no Bluetooth permission is needed, so the toggle is direct and no
            // audio routing changes.
            if (Build.VERSION.SDK_INT < 31) {
                if (this.listening) {
                    this.listening = false;
                    this.listenButton.setSelected(false);
                    this.listenIcon.setSelected(false);
                    byte[] stopData = IoCtrl.IntBuffer4E.encode(0);
                    CMD_Head stopHead = new CMD_Head(this.deviceId, 0, 5, stopData);
                    this.ipCamManager.sendCmd(stopHead);
                    this.ipCamManager.listen(this.deviceId, false);
                } else {
                    this.listening = true;
                    this.listenButton.setSelected(true);
                    this.listenIcon.setSelected(true);
                    byte[] startData = IoCtrl.IntBuffer4F.encode(0);
                    CMD_Head startHead = new CMD_Head(this.deviceId, 0, 4, startData);
                    this.ipCamManager.sendCmd(startHead);
                    this.ipCamManager.listen(this.deviceId, true);
                }
            } else {
                // reject_bluetooth is stored as 1 when the user denied BLUETOOTH_CONNECT. Either
                // that or permissionHandled sends later taps to the plain toggle at the end.
                int rejectBluetooth = AppPrefs.getInt(this, "reject_bluetooth");
                if (!this.permissionHandled && rejectBluetooth != 1) {
                    // The prompt appears only when turning listening on without the permission.
                    // Turning it off never asks.
                    if (!this.listening && ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                        TipDialog tipDialog = new TipDialog();
                        ybellActivity activity = this;
                        tipDialog.showMessage(this, getText(R.string.dialog_title_tip).toString(), getText(R.string.bluetooth_permission_request).toString(),
                                getText(R.string.dialog_cancel).toString(), getText(R.string.dialog_ok).toString(),
                                view -> activity.onBluetoothDialogCancel(tipDialog, view),
                                view -> activity.onBluetoothDialogConfirm(tipDialog, view));
                        return;
                    }
                    // With no adapter or Bluetooth switched off, the toggle happens here with
                    // default routing, and no profile query follows.
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        if (this.listening) {
                            this.listening = false;
                            this.listenButton.setSelected(false);
                            this.listenIcon.setSelected(false);
                            byte[] stopData = IoCtrl.IntBuffer4E.encode(0);
                            CMD_Head stopHead = new CMD_Head(this.deviceId, 0, 5, stopData);
                            this.ipCamManager.sendCmd(stopHead);
                            this.ipCamManager.listen(this.deviceId, false);
                        } else {
                            this.listening = true;
                            this.listenButton.setSelected(true);
                            this.listenIcon.setSelected(true);
                            byte[] startData = IoCtrl.IntBuffer4F.encode(0);
                            CMD_Head startHead = new CMD_Head(this.deviceId, 0, 4, startData);
                            this.ipCamManager.sendCmd(startHead);
                            this.ipCamManager.listen(this.deviceId, true);
                        }
                    }
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        // The profile proxy is asynchronous, so the toggle happens in
                        // onServiceConnected, after this method has already opened the busy
                        // dialog.
                        bluetoothAdapter.getProfileProxy(this, new BluetoothProfile.ServiceListener() {
                            @Override
                            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                                if (profile == BluetoothProfile.HEADSET) {
                                    BluetoothHeadset headSet = (BluetoothHeadset) proxy;
                                    if (ContextCompat.checkSelfPermission(ybellActivity.this,
                                            "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                                        bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy);
                                        return;
                                    }
                                    // headsetConnected becomes 1 at the first connected headset
                                    // device, and isheadflag is cleared in that case. An empty
                                    // list leaves it at 0.
                                    Iterator<BluetoothDevice> iterator = headSet.getConnectedDevices().iterator();
                                    int headsetConnected;
                                    while (true) {
                                        if (!iterator.hasNext()) {
                                            headsetConnected = 0;
                                            break;
                                        }
                                        if (headSet.getConnectionState(iterator.next()) == BluetoothProfile.STATE_CONNECTED) {
                                            IpCamManager.isheadflag = false;
                                            headsetConnected = 1;
                                            break;
                                        }
                                    }
                                    // The proxy is closed as soon as the device list has been
                                    // read, before any audio changes.
                                    bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy);
                                    AudioManager audioManager = (AudioManager) ybellActivity.this.getSystemService(Context.AUDIO_SERVICE);
                                    // Stopping also stops Bluetooth SCO if a headset was found.
                                    // Starting turns SCO on in that case, so device audio plays
                                    // through the headset.
                                    if (ybellActivity.this.listening) {
                                        ybellActivity.this.listening = false;
                                        ybellActivity.this.listenButton.setSelected(false);
                                        ybellActivity.this.listenIcon.setSelected(false);
                                        byte[] stopData = IoCtrl.IntBuffer4E.encode(0);
                                        CMD_Head stopHead = new CMD_Head(ybellActivity.this.deviceId, 0, 5, stopData);
                                        ybellActivity.this.ipCamManager.sendCmd(stopHead);
                                        ybellActivity.this.ipCamManager.listen(ybellActivity.this.deviceId, false);
                                        if (headsetConnected != 0) {
                                            audioManager.stopBluetoothSco();
                                            audioManager.setBluetoothScoOn(false);
                                        }
                                        return;
                                    }
                                    ybellActivity.this.listening = true;
                                    ybellActivity.this.listenButton.setSelected(true);
                                    ybellActivity.this.listenIcon.setSelected(true);
                                    byte[] startData = IoCtrl.IntBuffer4F.encode(0);
                                    CMD_Head startHead = new CMD_Head(ybellActivity.this.deviceId, 0, 4, startData);
                                    ybellActivity.this.ipCamManager.sendCmd(startHead);
                                    ybellActivity.this.ipCamManager.listen(ybellActivity.this.deviceId, true);
                                    if (headsetConnected != 0) {
                                        audioManager.setBluetoothScoOn(true);
                                        audioManager.startBluetoothSco();
                                    }
                                    return;
                                }
                            }

                            @Override
                            public void onServiceDisconnected(int profile) {
                                IpCamManager.isheadflag = true;
                            }
                        }, BluetoothProfile.HEADSET);
                    }
                } else if (this.listening) {
                    // Once permission handling is settled, the toggle ignores Bluetooth entirely
                    // and only flips local state and the device command.
                    this.listening = false;
                    this.listenButton.setSelected(false);
                    this.listenIcon.setSelected(false);
                    byte[] stopData = IoCtrl.IntBuffer4E.encode(0);
                    CMD_Head stopHead = new CMD_Head(this.deviceId, 0, 5, stopData);
                    this.ipCamManager.sendCmd(stopHead);
                    this.ipCamManager.listen(this.deviceId, false);
                } else {
                    this.listening = true;
                    this.listenButton.setSelected(true);
                    this.listenIcon.setSelected(true);
                    byte[] startData = IoCtrl.IntBuffer4F.encode(0);
                    CMD_Head startHead = new CMD_Head(this.deviceId, 0, 4, startData);
                    this.ipCamManager.sendCmd(startHead);
                    this.ipCamManager.listen(this.deviceId, true);
                }
            }
            (this.progressDialog = new CountdownProgressDialog(this, getText(R.string.please_wait).toString(), true)).show();
        } else {
            // Device not online. The selection states are flipped and the "loading" tags set by
            // onClick are cleared, so the listen controls accept taps again.
            this.listenButton.setSelected(!this.listenButton.isSelected());
            this.listenIcon.setSelected(!this.listenIcon.isSelected());
            this.listenButton.setTag(null);
            this.listenIcon.setTag(null);
        }
    }

    /**
     * Starts the stream at the current quality, but only when checkDeviceOnline passes. If it
     * fails, the user sees that method's prompt or message instead.
     */
    private void startLive() {
        if (checkDeviceOnline(this, this.hostDevice)) {
            sendLiveStart(this.quality, (byte) 0, 15, 256, 1);
        }
    }

    /**
     * Sets the status picture and text. Type 0 shows loading when online and unreachable
     * otherwise, 1 shows disconnected and 2 shows stream error. Other values change nothing.
     */
    private void showStatus(int type) {
        if (type != 0) {
            if (type != 1) {
                if (type == 2) {
                    this.gifStatus.setImageResource(R.mipmap.ic_state_stream_error);
                    this.gifStatusText.setText(getString(R.string.video_stream_error));
                }
            } else {
                this.gifStatus.setImageResource(R.mipmap.ic_state_disconnected);
                this.gifStatusText.setText(getString(R.string.video_disconnected));
            }
        } else if (this.hostDevice.online == 2) {
            this.gifStatus.setImageResource(R.mipmap.ic_state_loading);
            this.gifStatusText.setText(getString(R.string.video_loading));
        } else {
            this.gifStatus.setImageResource(R.mipmap.ic_state_unreachable);
            this.gifStatusText.setText(getString(R.string.device_unreachable));
        }
    }

    /**
     * Returns the text between the first opening and closing tag pair, or null when there is none.
     * For example, for "<PIR>1</PIR>" and "PIR" it returns "1".
     */
    public static String extractXmlTag(String xml, String tagName) {
        // The match is non-greedy and stops at the first closing tag. tagName goes into the
        // pattern unescaped, so regex metacharacters in it act as pattern syntax.
        Matcher matcher = Pattern.compile("<" + tagName + ">(.*?)</" + tagName + ">").matcher(xml);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Pan commands are sent only while the device is online. Offline taps get checkDeviceOnline's
     * prompt.
     */
    private void sendPtzControl(int mode, int param) {
        if (checkDeviceOnline(this, this.hostDevice)) {
            IoCtrl.sendSettingCmd(this.deviceId, mode, param);
        }
    }

    /**
     * Opens or closes the quality popup. The quality text's tag holds the state, 0 for closed and
     * 1 for open, and it is kept in step with the landscape text view.
     */
    private void toggleQualityPopup() {
        int qualityTag = Integer.parseInt(this.qualityText.getTag().toString());
        Integer closed = 0;
        // Opening highlights the current level in red. quality 1 marks the text bound to
        // changeQuality(1) and other values mark the other one.
        if (qualityTag == 0) {
            this.qualityText.setTag(Integer.valueOf(1));
            this.qualityTextLand.setTag(Integer.valueOf(1));
            this.qualityText.setSelected(true);
            this.qualityTextLand.setSelected(true);
            // The red highlight follows the stored quality value, not the label currently shown.
            if (this.quality == 1) {
                this.sdQualityText.setTextColor(getResources().getColor(R.color.red));
                this.hdQualityText.setTextColor(getResources().getColor(com.kwad.sdk.R.color.white));
            } else {
                this.sdQualityText.setTextColor(getResources().getColor(com.kwad.sdk.R.color.white));
                this.hdQualityText.setTextColor(getResources().getColor(R.color.red));
            }
            this.qualityPopup.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.live_view_scale_bottom_show);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation anim) {
                    ybellActivity.this.qualityPopup.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation anim) {}

                @Override
                public void onAnimationRepeat(Animation anim) {}
            });
            this.qualityPopup.startAnimation(animation);
        } else {
            this.qualityText.setTag(closed);
            this.qualityTextLand.setTag(closed);
            this.qualityText.setSelected(false);
            this.qualityTextLand.setSelected(false);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.live_view_scale_bottom_hidden);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation anim) {
                    ybellActivity.this.qualityPopup.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation anim) {}

                @Override
                public void onAnimationStart(Animation anim) {}
            });
            this.qualityPopup.startAnimation(animation);
        }
    }

    /**
     * Starts or stops an MP4 recording depending on the record tag (0 or 1). videoRecord stays
     * true from here until the start result arrives in onInitMp4Res or the stop completes, and
     * onClick uses it to ignore taps in between.
     */
    private void toggleRecord() {
        int recordTag = Integer.parseInt(this.recordButton.getTag().toString());
        if (checkDeviceOnline(this, this.hostDevice)) {
            // A null record directory aborts before any state changes.
            String recordPath = AppPrefs.getRecordDir(this, this.deviceId);
            if (recordPath == null) {
                IoCtrl.connect(this, getText(R.string.storage_path_unavailable).toString());
                return;
            }
            this.videoRecord = true;
            AppPrefs.recordInProgress = true;
            HostDevBean device = this.hostDevice;
            device.path = recordPath;
            // The file name is the device id plus the current millisecond time, for example
            // "<did>_1700000000000.mp4", placed in the record directory.
            device.filename = this.hostDevice.did + "_" + new Date().getTime() + ".mp4";
            String filePath = recordPath + this.hostDevice.filename;
            if (recordTag == 0) {
                if (filePath != null) {
                    int width = this.videoWidth;
                    // Recording needs the frame size from the type-2 reply. Without it the attempt
                    // ends with a message and videoRecord is cleared again.
                    if (width <= 0) {
                        this.videoRecord = false;
                        IoCtrl.connect(this, "\u89c6\u9891\u7684\u5bbd\u9ad8\u6709\u8bef");
                        return;
                    }
                    int height = this.videoHeight;
                    if (height <= 0) {
                        this.videoRecord = false;
                        IoCtrl.connect(this, "\u89c6\u9891\u7684\u5bbd\u9ad8\u6709\u8bef");
                        return;
                    }
                    this.ipCamManager.startRecode(this.deviceId, true, filePath, width, height);
                    Log.i("aaaa", "startRecode:" + this.deviceId + "--path:" + filePath + "--videoWidth:" + this.videoWidth + "--videoHeight:" + this.videoHeight);
                    (this.progressDialog = new CountdownProgressDialog(this, getText(R.string.please_wait).toString(), true)).show();
                }
                this.recordButton.setTag(Integer.valueOf(1));
                this.recordIcon.setTag(Integer.valueOf(1));
                this.recordButton.setImageResource(R.mipmap.ic_live_record_active);
                this.recordIcon.setImageResource(R.mipmap.ic_record_small_active);
                // If not already listening, the audio start command (type 4) is sent without
                // enabling local playback, so the speaker stays quiet during recording.
                if (!this.listening) {
                    byte[] listenData = IoCtrl.IntBuffer4F.encode(0);
                    CMD_Head listenHead = new CMD_Head(this.deviceId, 0, 4, listenData);
                    this.ipCamManager.sendCmd(listenHead);
                }
            } else {
                // Stopping: the tags return to 0 and, if not listening, the audio stop command
                // (type 5) goes out.
                this.recordButton.setTag(Integer.valueOf(0));
                this.recordIcon.setTag(Integer.valueOf(0));
                if (!this.listening) {
                    byte[] stopData = IoCtrl.IntBuffer4E.encode(0);
                    CMD_Head stopHead = new CMD_Head(this.deviceId, 0, 5, stopData);
                    this.ipCamManager.sendCmd(stopHead);
                }
                // A recording under 2 s is stopped 2 s later behind a busy dialog. A longer one is
                // stopped immediately. Both paths reset the timer state and clear videoRecord.
                if (this.recordElapsedSeconds < 2) {
                    (this.progressDialog = new CountdownProgressDialog(this, getText(R.string.please_wait).toString(), true)).show();
                    this.uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (ybellActivity.this.progressDialog != null && ybellActivity.this.progressDialog.isShowing()) {
                                ybellActivity.this.progressDialog.dismiss();
                                ybellActivity.this.progressDialog = null;
                            }
                            ybellActivity.this.ipCamManager.startRecode(ybellActivity.this.deviceId, false, filePath, 0, 0);
                            ybellActivity.this.recordLayout.setVisibility(View.GONE);
                            ybellActivity.this.uiHandler.removeCallbacks(ybellActivity.this.recordTask);
                            ybellActivity.this.recordTime.setLength(0);
                            ybellActivity.this.recordElapsedSeconds = 0;
                            Context context = ybellActivity.this;
                            IoCtrl.connect(context, context.getString(R.string.recording_saved));
                            ybellActivity.this.videoRecord = false;
                        }
                    }, 2000L);
                } else {
                    this.ipCamManager.startRecode(this.deviceId, false, filePath, 0, 0);
                    this.recordLayout.setVisibility(View.GONE);
                    this.uiHandler.removeCallbacks(this.recordTask);
                    this.recordTime.setLength(0);
                    this.recordElapsedSeconds = 0;
                    IoCtrl.connect(this, getString(R.string.recording_saved));
                    this.videoRecord = false;
                }
                this.recordButton.setImageResource(R.mipmap.ic_live_record);
                this.recordIcon.setImageResource(R.mipmap.ic_record_small_idle);
            }
        }
    }

    private void restoreState(Map state) {
        if (state != null) {
            state.size();
        }
    }

    /**
     * Registers the same receiver twice, once for wired headset plugs and once for Bluetooth
     * headset connection changes. The single unregisterReceiver call in onDestroy removes both
     * registrations.
     */
    private void registerHeadsetReceiver() {
        IntentFilter plugFilter = new IntentFilter();
        plugFilter.addAction("android.intent.action.HEADSET_PLUG");
        IntentFilter bluetoothFilter = new IntentFilter();
        bluetoothFilter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
        registerReceiver(this.headsetReceiver, plugFilter);
        registerReceiver(this.headsetReceiver, bluetoothFilter);
    }

    /**
     * Captures the record, quality and snapshot tags as ints, keyed "flg_recode", "flg_quality"
     * and "flg_snapshot". Each tag's text must parse as an int or parseInt throws.
     */
    private Map saveState() {
        Map state = new HashMap<>();
        View record = this.recordButton;
        if (record != null) {
            state.put("flg_recode", Integer.parseInt(record.getTag().toString()));
        }
        View qualityView = this.qualityText;
        if (qualityView != null) {
            state.put("flg_quality", Integer.parseInt(qualityView.getTag().toString()));
        }
        View snapshot = this.snapshotButton;
        if (snapshot != null) {
            state.put("flg_snapshot", Integer.parseInt(snapshot.getTag().toString()));
        }
        return state;
    }

    /**
     * Sends the live-start command (type 1) using only the quality level, streamType and stopLive
     * byte.
     */
    private void sendLiveStart(int qualityLevel, byte stopLive, int flashTime, int flashRate, int cycle) {
        byte[] data = IoCtrl.IntBuffer20.encode(qualityLevel, this.streamType, stopLive);
        CMD_Head cmdHead = new CMD_Head(this.deviceId, 0, 1, data);
        this.ipCamManager.sendCmd(cmdHead);
        Log.i("aaaa", "IOCTRL_TYPE_LIVE_START_REQ quality:" + qualityLevel);
    }

    /**
     * Shows or hides the on-video controls with slide animations. The top control bar always
     * animates, along with the side bar in landscape or the bottom panel in portrait.
     */
    private void togglePanels() {
        // An open quality popup is closed instantly first, so it never stays floating over hidden
        // controls.
        int qualityTag = Integer.parseInt(this.qualityText.getTag().toString());
        Integer closed = 0;
        if (qualityTag == 1) {
            this.qualityText.setTag(closed);
            this.qualityTextLand.setTag(closed);
            this.qualityText.setSelected(false);
            this.qualityTextLand.setSelected(false);
            this.qualityPopup.setVisibility(View.GONE);
        }
        boolean isLand;
        if (this.orientation == 2) {
            isLand = true;
        } else {
            isLand = false;
        }
        // When hiding, the views become GONE only when their animations end. When showing, they
        // become VISIBLE as their animations start, so the slide-in can be seen.
        if (this.panelVisible) {
            this.panelVisible = false;
            Animation controlBarOut = AnimationUtils.loadAnimation(this, R.anim.live_view_scale_top_hidden);
            controlBarOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    ybellActivity.this.controlBar.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationStart(Animation animation) {}
            });
            Animation bottomOut = AnimationUtils.loadAnimation(this, R.anim.live_view_scale_bottom_hidden);
            boolean finalIsLand = isLand;
            // finalIsLand captures the orientation at tap time, so a rotation during the animation
            // does not hide the wrong panel.
            bottomOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    if (!finalIsLand) {
                        ybellActivity.this.bottomPanel.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationStart(Animation animation) {}
            });
            Animation sideBarOut = AnimationUtils.loadAnimation(this, R.anim.live_view_scale_right_hidden);
            sideBarOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    if (finalIsLand) {
                        ybellActivity.this.sideBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationStart(Animation animation) {}
            });
            this.controlBar.startAnimation(controlBarOut);
            if (isLand) {
                this.sideBar.startAnimation(sideBarOut);
            } else {
                this.bottomPanel.startAnimation(bottomOut);
            }
        } else {
            this.panelVisible = true;
            Animation controlBarIn = AnimationUtils.loadAnimation(this, R.anim.live_view_scale_top_show);
            controlBarIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    ybellActivity.this.controlBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            Animation bottomIn = AnimationUtils.loadAnimation(this, R.anim.live_view_scale_bottom_show);
            boolean finalIsLand = isLand;
            bottomIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (!finalIsLand) {
                        ybellActivity.this.bottomPanel.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            Animation sideBarIn = AnimationUtils.loadAnimation(this, R.anim.live_view_scale_right_show);
            sideBarIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (finalIsLand) {
                        ybellActivity.this.sideBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            this.controlBar.startAnimation(controlBarIn);
            if (isLand) {
                this.sideBar.startAnimation(sideBarIn);
            } else {
                this.bottomPanel.startAnimation(bottomIn);
            }
        }
    }

    /**
     * Requests a frame from the renderer for a user snapshot. The tag holds 0 when idle and 1
     * while a capture is pending, and onSnapshot saves the frame and resets the tag to 0 on
     * success.
     */
    private void takeSnapshot() {
        // Sets isheadflag before any capture is requested.
        IpCamManager.isheadflag = true;
        if (Integer.parseInt(this.snapshotButton.getTag().toString()) == 0) {
            (this.progressDialog = new CountdownProgressDialog(this, getText(R.string.taking_snapshot).toString(), true)).show();
            this.snapshotButton.setTag(Integer.valueOf(1));
            if (this.orientation == 1) {
                this.cameraView.notifySnapshot();
            } else {
                this.cameraView.notifySnapshot();
            }
        } else {
            // A tap while a capture is pending only resets the tag to 0, which lets a later tap
            // request a new frame.
            this.snapshotButton.setTag(Integer.valueOf(0));
        }
    }

    /**
     * Swaps the call layout for the normal bottom bar, sends the talk-start command (type 6) and
     * turns on local audio sending. The type-6 reply branch then starts or cancels talk.
     */
    private void startSpeak() {
        this.callLayout.setVisibility(View.GONE);
        this.bottomBar.setVisibility(View.VISIBLE);
        // Payload values are 0, talkParam (82 by default) and 320.
        byte[] data = IoCtrl.IntBuffer16C.encode(0, this.talkParam, 320);
        CMD_Head cmdHead = new CMD_Head(this.deviceId, 0, 6, data);
        this.ipCamManager.sendCmd(cmdHead);
        this.ipCamManager.speak(this.deviceId, true);
    }

    /**
     * Shows the timer text, records the start time and runs talkTimerRunnable at once, so "00:00"
     * appears right away.
     */
    private void startTalkTimer() {
        this.talkTimeText.setVisibility(View.VISIBLE);
        this.talkStartTime = System.currentTimeMillis();
        this.uiHandler.post(this.talkTimerRunnable);
    }

    /**
     * Stops everything tied to the live session: video reading, the stream itself, listening,
     * talking and any recording. Many screen exits and hand-offs call it first.
     */
    private void stopLive() {
        // Video reading stops even when offline, but the live-stop command (type 3) goes out only
        // while online.
        this.ipCamManager.readVideo(this.hostDevice.did, false, (byte) 0, (byte) 0);
        // Device commands below are sent only while online, while local state is reset in all
        // cases, so the UI cannot stay stuck in listen or talk mode.
        if (this.hostDevice.online == 2) {
            byte[] data = IoCtrl.IntBuffer4G.encode(0);
            CMD_Head cmdHead = new CMD_Head(this.deviceId, 0, 3, data);
            this.ipCamManager.sendCmd(cmdHead);
        }
        // listenIcon receives the already-cleared flag, so it is deselected too.
        if (this.listening) {
            this.listening = false;
            this.listenButton.setSelected(false);
            this.listenIcon.setSelected(this.listening);
            if (checkDeviceOnline(this, this.hostDevice)) {
                byte[] data = IoCtrl.IntBuffer4E.encode(0);
                CMD_Head cmdHead = new CMD_Head(this.deviceId, 0, 5, data);
                this.ipCamManager.sendCmd(cmdHead);
                this.ipCamManager.listen(this.deviceId, false);
            }
        }
        // Local speaking stops even when offline. Only the device command depends on being online.
        if (this.speaking) {
            this.speaking = false;
            this.talkButton.setSelected(false);
            this.talkIcon.setSelected(this.speaking);
            if (checkDeviceOnline(this, this.hostDevice)) {
                byte[] data = IoCtrl.IntBuffer4D.encode(0);
                CMD_Head cmdHead = new CMD_Head(this.deviceId, 0, 7, data);
                this.ipCamManager.sendCmd(cmdHead);
            }
            this.ipCamManager.speak(this.deviceId, false);
            this.talkTimeText.setVisibility(View.INVISIBLE);
            this.uiHandler.removeCallbacks(this.talkTimerRunnable);
        }
        // If recording, the recording is stopped, the record tag and timer are reset and the
        // recording_saved message is shown.
        if (Integer.parseInt(this.recordButton.getTag().toString()) == 1) {
            if (!this.listening) {
                byte[] data = IoCtrl.IntBuffer4F.encode(0);
                CMD_Head cmdHead = new CMD_Head(this.deviceId, 0, 5, data);
                this.ipCamManager.sendCmd(cmdHead);
            }
            this.recordButton.setTag(Integer.valueOf(0));
            String filePath = AppPrefs.getRecordDir(this, this.deviceId);
            this.ipCamManager.startRecode(this.deviceId, false, filePath, 0, 0);
            this.recordLayout.setVisibility(View.GONE);
            this.uiHandler.removeCallbacks(this.recordTask);
            this.recordTime.setLength(0);
            this.recordElapsedSeconds = 0;
            IoCtrl.connect(this, getString(R.string.recording_saved));
        }
        Log.i("aaaa", "stopLive done");
    }

    /**
     * Sends the talk-stop command (type 7) and turns off local audio sending. The type-7 reply
     * branch then clears the "loading" tags.
     */
    private void stopSpeak() {
        byte[] data = IoCtrl.IntBuffer4D.encode(0);
        CMD_Head cmdHead = new CMD_Head(this.deviceId, 0, 7, data);
        this.ipCamManager.sendCmd(cmdHead);
        this.ipCamManager.speak(this.deviceId, false);
    }

    /**
     * Rebuilds the layout for an orientation: 2 means landscape and fullscreen, 1 means portrait,
     * and other values change only the shared resets at the end. It runs from
     * onConfigurationChanged and onResume, and leaves zoom at baseline and the controls visible.
     */
    private void applyOrientation(int newOrientation) {
        this.orientation = newOrientation;
        // The saved tag map goes to restoreState at the end.
        Map state = saveState();
        this.panelVisible = true;
        if (this.controlBar != null) {
            this.controlBar.setVisibility(View.VISIBLE);
        }
        // Landscape hides the toolbar, title, diagnostics, bottom panel and bottom bar, and shows
        // the side bar and back button.
        if (newOrientation == 2) {
            if (this.statusBar != null) {
                this.statusBar.setVisibility(View.GONE);
            }
            if (this.toolbar != null) {
                this.toolbar.setVisibility(View.GONE);
            }
            if (this.titleText != null) {
                this.titleText.setVisibility(View.GONE);
            }
            if (this.backButton != null) {
                this.backButton.setVisibility(View.VISIBLE);
            }
            if (this.infoLayout != null) {
                this.infoLayout.setVisibility(View.GONE);
            }
            if (this.bottomPanel != null) {
                this.bottomPanel.setVisibility(View.GONE);
            }
            if (this.sideBar != null) {
                this.sideBar.setVisibility(View.VISIBLE);
            }
            if (this.bottomBar != null) {
                this.bottomBar.setVisibility(View.GONE);
            }
            // The 50 px right margin on the bitrate text keeps it clear of the side bar in
            // landscape, and portrait resets it to 0.
            if (this.connModeText != null) {
                ViewGroup.MarginLayoutParams modeParams = (RelativeLayout.LayoutParams) this.connModeText.getLayoutParams();
                modeParams.setMargins(0, 0, 50, 0);
                this.connModeText.setLayoutParams(modeParams);
            }
            // Fullscreen flags are set before the window size is measured, so the height read next
            // reflects them.
            setFullScreen(true);
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
            this.screenWidth = metrics.widthPixels;
            // The landscape height comes from the decor root view, not from display metrics.
            this.screenHeight = getWindow().getDecorView().getRootView().getHeight();
            Log.i("aaaa", "ORIENTATION_land w:" + this.screenWidth + "--h:" + this.screenHeight);
            if (this.cameraView != null) {
                int height = this.screenHeight;
                // The video keeps 16:9 at full height and is at least screen-wide. For example,
                // height 1080 gives 1920, so a 2340 px wide screen uses 2340 while a 1600 px one
                // uses 1920 and overflows.
                int width16To9 = height * 16 / 9;
                this.cameraView.setAutoSize(width16To9 > this.screenWidth ? height * 16 / 9 : this.screenWidth, height, false);
            }
            // videoParams is computed here, but only the full-screen loading layout params are
            // applied.
            RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(-1, -1);
            int height = this.screenHeight;
            int width16To9 = height * 16 / 9;
            videoParams.width = width16To9 > this.screenWidth ? height * 16 / 9 : this.screenWidth;
            videoParams.height = height;
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -1);
            layoutParams.width = this.screenWidth;
            layoutParams.height = this.screenHeight;
            this.videoLayout.setLayoutParams(layoutParams);
            // In landscape the popup is 90 dp wide, 120 dp from the top, and placed left of the
            // side bar (rule 0 is LEFT_OF). Its -40 dp right margin pulls it over the side bar.
            RelativeLayout.LayoutParams qualityParams = new RelativeLayout.LayoutParams(dp2px(90), -2);
            qualityParams.topMargin = dp2px(120);
            qualityParams.rightMargin = dp2px(-40);
            qualityParams.addRule(0, R.id.footer_layout);
            if (this.qualityPopup != null) {
                this.qualityPopup.setLayoutParams(qualityParams);
            }
            this.videoContainer.setTranslationY(0.0F);
        } else if (newOrientation == 1) {
            if (this.statusBar != null) {
                this.statusBar.setVisibility(View.VISIBLE);
            }
            if (this.toolbar != null) {
                this.toolbar.setVisibility(View.VISIBLE);
            }
            if (this.titleText != null) {
                this.titleText.setVisibility(View.VISIBLE);
            }
            if (this.backButton != null) {
                this.backButton.setVisibility(View.GONE);
            }
            if (this.bottomPanel != null) {
                this.bottomPanel.setVisibility(View.VISIBLE);
            }
            if (this.sideBar != null) {
                this.sideBar.setVisibility(View.GONE);
            }
            if (HostFragment.promptShown) {
                this.infoLayout.setVisibility(View.VISIBLE);
            }
            if (this.bottomBar != null) {
                this.bottomBar.setVisibility(View.VISIBLE);
            }
            if (this.connModeText != null) {
                ViewGroup.MarginLayoutParams modeParams = (RelativeLayout.LayoutParams) this.connModeText.getLayoutParams();
                modeParams.setMargins(0, 0, 0, 0);
                this.connModeText.setLayoutParams(modeParams);
            }
            // Portrait clears the fullscreen flags and takes both dimensions from display metrics.
            setFullScreen(false);
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
            this.screenWidth = metrics.widthPixels;
            this.screenHeight = metrics.heightPixels;
            Log.i("aaaa", "ORIENTATION_PORTRAIT w:" + this.screenWidth + "--h:" + this.screenHeight);
            if (this.cameraView != null) {
                // The renderer size divides first. For example, 1080 / 16 * 9 gives 67 * 9 = 603,
                // while the loading layout below uses 1080 * 9 / 16 = 607.
                int width = this.screenWidth;
                this.cameraView.setAutoSize(width, width / 16 * 9, false);
            }
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -2);
            layoutParams.height = (layoutParams.width = this.screenWidth) * 9 / 16;
            this.videoLayout.setLayoutParams(layoutParams);
            // Shifts the video container up by 70 dp, for example -210 px at density 3.0.
            // Landscape resets the shift to 0.
            int offsetY = (int) (getResources().getDisplayMetrics().density * 70.0F);
            this.videoContainer.setTranslationY(-offsetY);
            // Rule 2 is ABOVE, so in portrait the popup sits directly above the bottom panel.
            RelativeLayout.LayoutParams qualityParams = new RelativeLayout.LayoutParams(dp2px(90), -2);
            qualityParams.leftMargin = 0;
            qualityParams.addRule(2, R.id.bottom_panel);
            if (this.qualityPopup != null) {
                this.qualityPopup.setLayoutParams(qualityParams);
            }
        }
        // The binder is retargeted so pinch zoom applies to the resized views. Zoom returns to
        // baseline and its label is hidden.
        if (this.gestureViewBinder != null && this.cameraView != null) {
            this.gestureViewBinder.changeTargetView(this, this.videoContainer, this.cameraView);
        }
        this.currentZoom = 1.00001F;
        this.zoomLevelText.setVisibility(View.GONE);
        restoreState(state);
    }

    /**
     * Removes every registration of headsetReceiver. Calling it when nothing is registered would
     * throw, so it is paired with registerHeadsetReceiver under the same API check.
     */
    private void unregisterReceiver() {
        unregisterReceiver(this.headsetReceiver);
    }

    /**
     * Returns true only when device.online is 2. Otherwise it reports the state to the user and
     * returns false: a message for 1 or 0, a password prompt for 3, and nothing for other values
     * such as 5.
     */
    public boolean checkDeviceOnline(Context context, HostDevBean device) {
        int online = device.online;
        if (online == 2) {
            return true;
        }
        // State 1 means a connection attempt is still running, so the user is only told to wait.
        if (online == 1) {
            IoCtrl.connect(context, context.getString(R.string.status_connecting));
            return false;
        }
        // State 3 means the password was rejected. The dialog asks for a new one.
        if (online == 3) {
            InputDialog failDialog = new InputDialog();
            failDialog.showConfirm(context, getString(R.string.wrong_password_reenter), getString(R.string.dialog_cancel), getString(R.string.dialog_ok),
                    new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    failDialog.dismiss();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirming sets the device to connecting (1), stores the typed password in
                    // the bean and reconnects. onConnect and the login reply then take over.
                    failDialog.dismiss();
                    CameraData data = device;
                    data.online = 1;
                    data.pw = failDialog.getInputText();
                    CameraData connectData = device;
                    ybellActivity.this.ipCamManager.connect(connectData.did, connectData.pw);
                }
            });
            return false;
        }
        // State 0 shows offline. Any other unhandled value returns false with no message.
        if (online == 0) {
            IoCtrl.connect(context, context.getString(R.string.status_offline));
        }
        return false;
    }

    @Override
    public void onPlayTime(long time) {}

    /**
     * Called by the renderer when video starts showing. It moves the UI work to the main thread
     * through the what 1 message.
     */
    @Override
    public void onShowVideo(int width, int height) {
        Log.i("aaaa", "onShowVideo width:" + width);
        // A requested orientation of 1 is portrait. Switching to 2 (user) frees rotation once
        // video is up.
        if (getRequestedOrientation() == 1) {
            setRequestedOrientation(2);
        }
        // Handled in uiHandler: hides the loading cover and enables the fullscreen button.
        this.uiHandler.sendEmptyMessage(1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.talk_radio:
            case R.id.play_button:
            case R.id.speak_icon:
                {
                    if (checkDeviceOnline(this, this.hostDevice)) {
                        // While a talk command waits for its reply, further taps are ignored.
                        if (!"loading".equals(this.talkButton.getTag()) && !"loading".equals(this.talkIcon.getTag())) {
                            // Stopping clears local state and the timer at once, then locks the
                            // controls until the type-7 reply clears the tag.
                            if (this.speaking) {
                                this.speaking = false;
                                this.talkButton.setSelected(false);
                                this.talkIcon.setSelected(false);
                                this.talkRadio.setChecked(false);
                                stopSpeak();
                                this.talkTimeText.setVisibility(View.INVISIBLE);
                                this.uiHandler.removeCallbacks(this.talkTimerRunnable);
                                this.talkButton.setTag("loading");
                                this.talkIcon.setTag("loading");
                            } else {
                                // Starting needs the microphone permission. Request code 200 sends
                                // a grant to the speak branch of onRequestPermissionsResult.
                                if (ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                                    TipDialog permissionDialog = new TipDialog();
                                    permissionDialog.showMessage(this, getText(R.string.dialog_title_tip).toString(), getText(R.string.microphone_permission_request).toString(),
                                            getText(R.string.dialog_cancel).toString(), getText(R.string.dialog_ok).toString(),
                                            new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            permissionDialog.dismiss();
                                            Context context = ybellActivity.this;
                                            IoCtrl.connect(context, context.getString(R.string.microphone_permission_denied));
                                        }
                                    }, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            permissionDialog.dismiss();
                                            String[] permissions = {"android.permission.RECORD_AUDIO"};
                                            ActivityCompat.requestPermissions(ybellActivity.this, permissions, 200);
                                            ybellActivity.this.talkButton.setSelected(!ybellActivity.this.talkButton.isSelected());
                                            ybellActivity.this.talkIcon.setSelected(!ybellActivity.this.talkIcon.isSelected());
                                            ybellActivity.this.talkRadio.setChecked(!ybellActivity.this.talkRadio.isChecked());
                                        }
                                    });
                                    return;
                                }
                                // The state is set optimistically before the device answers. The
                                // type-6 reply branch undoes it if the device refuses.
                                this.talkButton.setSelected(true);
                                this.talkIcon.setSelected(true);
                                this.speaking = true;
                                this.talkButton.setTag("loading");
                                this.talkIcon.setTag("loading");
                                startSpeak();
                            }
                            (this.progressDialog = new CountdownProgressDialog(this, getText(R.string.please_wait).toString(), true)).show();
                            break;
                        }
                        return;
                    }
                    // Offline taps undo the toggle the control made by itself, so the selection
                    // state stays in step with speaking.
                    this.talkButton.setSelected(!this.talkButton.isSelected());
                    this.talkIcon.setSelected(!this.talkIcon.isSelected());
                    this.talkRadio.setChecked(!this.talkRadio.isChecked());
                    break;
                }
            // Hanging up is the same as leaving the screen.
            case R.id.hangup_button:
            case R.id.hangup_radio:
                goBack();
                break;
            // Listen taps are also locked by the "loading" tag and need the microphone permission.
            // Request code 300 resumes through onRequestPermissionsResult.
            case R.id.listen_button:
            case R.id.listen_icon:
                if (!"loading".equals(this.listenButton.getTag()) && !"loading".equals(this.listenIcon.getTag())) {
                    if (ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                        TipDialog permissionDialog = new TipDialog();
                        permissionDialog.showMessage(this, getText(R.string.dialog_title_tip).toString(), getText(R.string.microphone_permission_request).toString(),
                                getText(R.string.dialog_cancel).toString(), getText(R.string.dialog_ok).toString(),
                                new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                permissionDialog.dismiss();
                                Context context = ybellActivity.this;
                                IoCtrl.connect(context, context.getString(R.string.microphone_permission_denied));
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                permissionDialog.dismiss();
                                String[] permissions = {"android.permission.RECORD_AUDIO"};
                                ActivityCompat.requestPermissions(ybellActivity.this, permissions, 300);
                                ybellActivity.this.listenButton.setSelected(!ybellActivity.this.listenButton.isSelected());
                                ybellActivity.this.listenIcon.setSelected(!ybellActivity.this.listenIcon.isSelected());
                            }
                        });
                        return;
                    }
                    // The lock is set before toggleListen. Its offline path, or the listen result
                    // branches, clear it again.
                    this.listenButton.setTag("loading");
                    this.listenIcon.setTag("loading");
                    toggleListen();
                    break;
                }
                return;
            case R.id.action_button:
                // In portrait, leaving is blocked while recording. In landscape this button only
                // rotates back to portrait through goBack.
                if (this.orientation == 1 && Integer.parseInt(this.recordButton.getTag().toString()) == 1) {
                    IoCtrl.connect(this, getString(R.string.stop_recording_first));
                    return;
                }
                goBack();
                break;
            // Shared devices cannot open cloud content. A cloudstatus of "-2" goes to the cloud
            // storage screen, and any other value opens cloud playback after stopping the stream.
            case R.id.cloud_button:
                {
                    HostDevBean device = this.hostDevice;
                    if (device.isShareDevice) {
                        ConfirmDialog dialog = ConfirmDialog.getInstance();
                        dialog.show(this, getString(R.string.dialog_title_tip), getString(R.string.share_device_no_permission), getString(R.string.dialog_got_it),
                                new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        return;
                    }
                    if (device.cloudstatus.equals("-2")) {
                        openCloudStorage();
                        return;
                    }
                    stopLive();
                    Intent intent = new Intent(this, CloudPlaybackActivity.class);
                    intent.putExtra("did", this.hostDevice.did);
                    startActivity(intent);
                    break;
                }
            // 0 is SCREEN_ORIENTATION_LANDSCAPE. onConfigurationChanged then rebuilds the layout.
            case R.id.rewind_icon:
                setRequestedOrientation(0);
                break;
            case R.id.preview_image:
            case R.id.record_button_layout:
                // Taps are ignored while a record start or stop is still pending.
                if (this.videoRecord) {
                    return;
                }
                toggleRecord();
                break;
            // A snapshot needs an online device and a live renderer. After hideRunnable has run,
            // cameraView is null and taps do nothing.
            case R.id.focus_icon:
            case R.id.control_layout:
                if (checkDeviceOnline(this, this.hostDevice) && this.cameraView != null) {
                    takeSnapshot();
                }
                break;
            case R.id.event_list_button:
                {
                    // Does nothing while TimeLinePlaybackActivity reports itself alive. Otherwise
                    // the stream stops and the event list opens with the device id, name and type.
                    if (TimeLinePlaybackActivity.isAlive == 1) {
                        return;
                    }
                    stopLive();
                    Bundle bundle = new Bundle();
                    bundle.putString("_did", this.hostDevice.did);
                    bundle.putString("hostName", this.hostDevice.name);
                    bundle.putString("dev_type", this.hostDevice.dev_type);
                    Intent intent = new Intent(this, DoorbellEventListActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    break;
                }
            // Quality can change only while not recording and online.
            case R.id.bottom_panel2:
            case R.id.error_label_text:
                if (Integer.parseInt(this.recordButton.getTag().toString()) == 1) {
                    IoCtrl.connect(this, getString(R.string.stop_recording_first));
                    return;
                }
                if (checkDeviceOnline(this, this.hostDevice)) {
                    toggleQualityPopup();
                }
                break;
            // The two popup entries pass levels 1 and 2 to changeQuality.
            case R.id.progress_text:
                changeQuality(1);
                break;
            case R.id.hd_quality_text:
                changeQuality(2);
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the p2p callback thread. It copies the device id and payload into a Bundle and hands
     * them to uiHandler, so all reply handling happens on the main thread.
     */
    @Override
    public void onCmdIn(P2p_Action_Response action) {
        if (action != null) {
            Ret_Cmd cmd = action.ret_CmdIn;
            byte[] data = cmd.data;
            int[] ioCtrlType = cmd.ioCtrlType;
            String did = action.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", data);
            Message msg = this.uiHandler.obtainMessage();
            // The first reply type becomes the message what. Because what 1 is also the
            // first-frame signal, a reply whose type is 1 takes that branch.
            msg.what = ioCtrlType[0];
            msg.setData(bundle);
            this.uiHandler.sendMessage(msg);
        }
    }

    /**
     * Skipped while paused (after onStop). onResume reapplies the current orientation in that
     * case.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.paused) {
            return;
        }
        applyOrientation(newConfig.orientation);
        AppPrefs.saveOrientation(this);
    }

    /**
     * Handles connection state changes for any device. ret_Connect 0 means offline, 1 connecting,
     * 2 connected (the login is sent), and 3 means the password was rejected. The work runs on the
     * UI thread.
     */
    @Override
    public void onConnect(P2p_Action_Response response) {
        if (response != null) {
            String did = response.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", null);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HostDevBean bean = HostFragment.findDevice(did);
                    if (bean == null) {
                        return;
                    }
                    int retConnect = response.ret_Connect;
                    // Other devices also get their bean updated, but only the open device affects
                    // this screen.
                    if (retConnect != 0) {
                        if (retConnect != 1) {
                            if (retConnect != 2) {
                                // On 3 the user can type a new password. Confirming marks the bean
                                // connecting and sends the type-16 login with encodeAt65, using
                                // the bean's authid.
                                if (retConnect == 3) {
                                    bean.online = 3;
                                    if (did.equals(ybellActivity.this.deviceId)) {
                                        InputDialog failDialog = new InputDialog();
                                        Context context = ybellActivity.this;
                                        failDialog.showConfirm(context, context.getString(R.string.wrong_password_reenter),
                                                ybellActivity.this.getString(R.string.dialog_cancel),
                                                ybellActivity.this.getString(R.string.dialog_ok), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                failDialog.dismiss();
                                            }
                                        }, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                failDialog.dismiss();
                                                CameraData data = bean;
                                                data.online = 1;
                                                data.pw = failDialog.getInputText();
                                                int overseaFlag = CommUtils.getPrefInt(ybellActivity.this, "isOversea");
                                                CameraData loginData = bean;
                                                CMD_Head loginHead = new CMD_Head(loginData.did, 0, 16,
                                                        IoCtrl.Buffer72.encodeAt65(loginData.pw.getBytes(), (byte) overseaFlag, bean.authid));
                                                ybellActivity.this.ipCamManager.sendCmd(loginHead);
                                            }
                                        });
                                    }
                                }
                            } else {
                                // Connected: the connection mode is read and the type-16 login is
                                // sent. Push launches use encodeAt65 with authid 0, and other
                                // launches use encode, whose extra byte is 0 when remoteId is "-1"
                                // and 63 otherwise.
                                bean.online = 1;
                                ybellActivity activity = ybellActivity.this;
                                activity.connMode = activity.ipCamManager.getConnMode(ybellActivity.this.deviceId);
                                Log.i("aaaa", "CONN_MODE:" + ybellActivity.this.connMode);
                                int overseaFlag = CommUtils.getPrefInt(ybellActivity.this, "isOversea");
                                if (ybellActivity.this.pushLaunch) {
                                    CMD_Head loginHead = new CMD_Head(did, 0, 16,
                                            IoCtrl.Buffer72.encodeAt65(bean.pw.getBytes(), (byte) overseaFlag, 0));
                                    ybellActivity.this.ipCamManager.sendCmd(loginHead);
                                } else {
                                    CMD_Head loginHead = new CMD_Head(did, 0, 16,
                                            IoCtrl.Buffer72.encode(bean.pw.getBytes(),
                                            (byte) (bean.remoteId.equals("-1") ? 0 : 63), (byte) overseaFlag, bean.authid));
                                    ybellActivity.this.ipCamManager.sendCmd(loginHead);
                                }
                                // The bean is marked online before the login reply arrives. The
                                // type-16 branch then confirms it or sets 3 or 5.
                                bean.online = 2;
                            }
                        } else {
                            bean.online = 1;
                            if (did.equals(ybellActivity.this.hostDevice.did)) {
                                ybellActivity.this.hostDevice.online = 1;
                            }
                        }
                    } else {
                        // Offline: the bean and hostDevice go to 0.
                        bean.online = 0;
                        if (did.equals(ybellActivity.this.hostDevice.did)) {
                            ybellActivity.this.hostDevice.online = 0;
                        }
                        // The teardown runs once per disconnect. isreLogin stays true until the
                        // next login reply for this device.
                        if (did.equals(ybellActivity.this.deviceId) && !ybellActivity.this.isreLogin) {
                            ybellActivity.this.isreLogin = true;
                            if (ybellActivity.this.progressDialog != null) {
                                ybellActivity.this.progressDialog.dismiss();
                                ybellActivity.this.progressDialog = null;
                            }
                            if (HostFragment.promptShown) {
                                DeviceInfo info = ybellActivity.this.ipCamManager.getsessioninfo(ybellActivity.this.deviceId);
                                int online = ybellActivity.this.hostDevice.online;
                                if (online != 0) {
                                    if (online != 1) {
                                        if (online != 2) {
                                            if (online == 3) {
                                                ybellActivity.this.statusText.setText(ybellActivity.this.getString(R.string.label_status)
                                                        + " " + ybellActivity.this.getString(R.string.status_wrong_password));
                                            }
                                        } else {
                                            ybellActivity.this.statusText.setText(ybellActivity.this.getString(R.string.label_status) + " "
                                                    + ybellActivity.this.getString(R.string.status_online));
                                        }
                                    } else {
                                        ybellActivity.this.statusText.setText(ybellActivity.this.getString(R.string.label_status) + " "
                                                + ybellActivity.this.getString(R.string.status_connecting));
                                    }
                                } else {
                                    ybellActivity.this.statusText.setText(ybellActivity.this.getString(R.string.label_status) + " "
                                            + ybellActivity.this.getString(R.string.status_offline));
                                }
                                ybellActivity.this.errorText.setText(ybellActivity.this.getString(R.string.label_error_code) + " "
                                        + info.error);
                                // Addresses and mode are refreshed only when the session reports
                                // error 0. Otherwise only the status and error code change.
                                if (info.error == 0) {
                                    ybellActivity.this.remoteText.setText(ybellActivity.this.getString(R.string.label_remote_ip) + " "
                                            + info.remoteip);
                                    ybellActivity.this.remotePortText.setText(ybellActivity.this.getString(R.string.label_remote_port) + " "
                                            + info.remoteport);
                                    ybellActivity.this.localText.setText(ybellActivity.this.getString(R.string.label_local_ip) + " "
                                            + info.localip);
                                    ybellActivity.this.localPortText.setText(ybellActivity.this.getString(R.string.label_local_port) + " "
                                            + info.localport);
                                    int mode = info.mode;
                                    if (mode != 0) {
                                        if (mode != 1) {
                                            if (mode == 2) {
                                                ybellActivity.this.modeText.setText(ybellActivity.this.getString(R.string.label_connect_mode)
                                                        + " Lan");
                                            }
                                        } else {
                                            ybellActivity.this.modeText.setText(ybellActivity.this.getString(R.string.label_connect_mode)
                                                    + " Relay");
                                        }
                                    } else {
                                        ybellActivity.this.modeText.setText(ybellActivity.this.getString(R.string.label_connect_mode) + " P2P");
                                    }
                                }
                            }
                            // Stops listening, talking and recording locally. The device commands
                            // are skipped because the device is no longer online.
                            ybellActivity.this.stopLive();
                        }
                    }
                }
            });
        }
    }

    /**
     * Resolves the device from the launch intent, connects it if a push launch finds it still
     * connecting, builds the portrait layout and gesture handling, requests device status and
     * starts the stream if the device is already online. Failures finish the activity early, and a
     * missing device first opens the splash screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommUtils.setTransparentStatusBar(this);
        this.permissionHandled = false;
        activeFlag = 1;
        setContentView(R.layout.activity_ybell);
        // The headset receiver is registered only from API 31, matching the unregister in
        // onDestroy.
        if (Build.VERSION.SDK_INT >= 31) {
            registerHeadsetReceiver();
        }
        // Without a manager instance there is nothing to stream, so the activity finishes.
        this.ipCamManager = IpCamManager.getInstance();
        Log.i("aaaa", "m_IpCamManager == null----" + (this.ipCamManager == null));
        if (this.ipCamManager == null) {
            IoCtrl.connect(this, getString(R.string.service_not_ready));
            finish();
            return;
        }
        IpCamManager.isheadflag = true;
        // The screen starts in portrait (1). onShowVideo later frees rotation.
        setRequestedOrientation(1);
        String mesgType = "";
        // With the "os" preference set to "8", the extras are read through the bundle. In both
        // branches pushflag counts as true if it arrives either as the string "true" or as a
        // boolean.
        if (CommUtils.getPrefString(this, "os", "").equals("8")) {
            getIntent();
            BaseBundle extras = getIntent().getExtras();
            this.pushLaunch = extras.getString("pushflag", "").equals("true");
            Log.i("aaaa", "bundlepush:" + extras + "88888hostName:" + this.deviceName + "DID:" + this.deviceId + "ispush:" + this.pushLaunch);
            this.pushLaunch = this.pushLaunch || extras.getBoolean("pushflag", false);
            mesgType = extras.getString("mesg_type", "");
            if (this.pushLaunch) {
                this.deviceName = extras.getString("devName");
                this.deviceId = extras.getString("did");
                // Push launches may arrive before the device list is loaded, so an empty list is
                // filled from the database before lookup.
                if (HostFragment.devices.isEmpty()) {
                    HostFragment.devices = (ArrayList) DatabaseHelper.getInstance(getApplicationContext()).getDevices(0);
                }
            } else {
                // Non-push launches carry the device under the "_did" and "hostName" keys, not
                // "did" and "devName".
                BaseBundle intentExtras = getIntent().getExtras();
                this.deviceId = intentExtras.getString("_did");
                this.deviceName = intentExtras.getString("hostName");
            }
        } else {
            this.pushLaunch = getIntent().getBooleanExtra("pushflag", false);
            String pushFlag = getIntent().getStringExtra("pushflag");
            if (pushFlag != null && "true".equals(pushFlag) && !this.pushLaunch) {
                this.pushLaunch = true;
            }
            this.deviceName = getIntent().getStringExtra("devName");
            this.deviceId = getIntent().getStringExtra("did");
            Log.i("aaaa", "ininent:" + getIntent());
            if (this.pushLaunch) {
                this.deviceName = getIntent().getStringExtra("devName");
                this.deviceId = getIntent().getStringExtra("did");
                mesgType = getIntent().getStringExtra("mesg_type");
                if (HostFragment.devices.size() == 0) {
                    HostFragment.devices = (ArrayList) DatabaseHelper.getInstance(this).getDevices(0);
                }
            } else {
                BaseBundle extras = getIntent().getExtras();
                // Without extras there is no device to show, so the activity finishes.
                if (extras == null) {
                    finish();
                    return;
                }
                this.deviceId = extras.getString("_did");
                this.deviceName = extras.getString("hostName");
            }
            Log.i("aaaa", "ispush =" + this.pushLaunch + "--" + this.deviceName + "--" + this.deviceId);
        }
        // An unknown device id opens the splash screen and ends this one.
        if ((this.hostDevice = HostFragment.findDevice(this.deviceId)) == null) {
            startActivity(new Intent(this, SplashScreenActivity.class));
            finish();
            return;
        }
        Log.i("aaaa",
                "mHostDatas.size:" + HostFragment.devices.size() + "--hostDevBean.did:" + this.hostDevice.did + "--DID:" + this.deviceId + "--ispush:"
                + this.pushLaunch);
        // A push launch for a device still connecting (1) sets up the context, frame size and p2p
        // session here and connects. The login then runs from onConnect.
        if (this.hostDevice.online == 1 && this.pushLaunch) {
            IpCamManager.getInstance().setContext(this);
            IpCamManager.getInstance().setFrameSize(this, AppPrefs.getFrameSize(this));
            this.ipCamManager.initP2PApi(this.hostDevice.did);
            this.ipCamManager.setconnectmodel(this.hostDevice.did, 126);
            IpCamManager manager = this.ipCamManager;
            CameraData data = this.hostDevice;
            manager.connect(data.did, data.pw);
        }
        // Read now and again on connect. Only logging uses this field in the shown code.
        this.connMode = this.ipCamManager.getConnMode(this.deviceId);
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        this.screenWidth = metrics.widthPixels;
        initViews(this.orientation);
        this.ipCamManager.setIpCamInterFace(this);
        // Portrait 16:9 sizing for the renderer and the loading layout, the same as
        // applyOrientation uses for portrait.
        int width = this.screenWidth;
        this.cameraView.setAutoSize(width, width / 16 * 9, false);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -2);
        params.height = (params.width = this.screenWidth) * 9 / 16;
        this.videoLayout.setLayoutParams(params);
        // Starts the renderer at the baseline zoom value so the binder's scale matches
        // currentZoom.
        this.cameraView.setScaleX(1.00001F);
        (this.gestureViewBinder = GestureViewBinder.bind(this, this.videoContainer, this.cameraView)).setFullGroup(true);
        // Hands non-scale touches to gestureDetector for flings, shows the zoom level while above
        // baseline, and toggles panels on a single tap.
        this.gestureViewBinder.setOnScaleListener(new GestureViewBinder.OnScaleListener() {
            @Override
            public void onOtherEvent(MotionEvent event) {
                Log.i("gestureViewBinder", "motionEvent = " + event);
                ybellActivity.this.gestureDetector.onTouchEvent(event);
            }

            @Override
            public void onScale(float currentZoomLevel) {
                Log.i("gestureViewBinder", "scale = " + currentZoomLevel);
                ybellActivity.this.currentZoom = currentZoomLevel;
                // Returning to baseline hides the zoom label after 1 s, unless zoom has changed
                // again in the meantime.
                if (ybellActivity.this.currentZoom == 1.00001F) {
                    ybellActivity.this.uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (ybellActivity.this.currentZoom == 1.00001F) {
                                ybellActivity.this.zoomLevelText.setVisibility(View.GONE);
                            }
                        }
                    }, 1000L);
                }
                ybellActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The label shows one decimal, for example 1.5X. Values below baseline
                        // never show it.
                        if (ybellActivity.this.currentZoom >= 1.00001F) {
                            ybellActivity.this.zoomLevelText.setVisibility(View.VISIBLE);
                            ybellActivity.this.zoomLevelText.setText(String.format("%.1f", Float.valueOf(ybellActivity.this.currentZoom))
                                    + "X");
                        }
                    }
                });
            }

            @Override
            public void onSingleTapUp() {
                ybellActivity.this.togglePanels();
            }
        });
        // A push launch while launchState is 0 shows loading directly, without showStatus's online
        // check.
        if (this.pushLaunch && MainActivity.launchState == 0) {
            this.gifStatus.setImageResource(R.mipmap.ic_state_loading);
            this.gifStatusText.setText(getString(R.string.video_loading));
        } else {
            showStatus(0);
        }
        // The fullscreen button stays disabled until the first frame arrives (what 1 in
        // uiHandler).
        this.fullscreenButton.setImageResource(R.mipmap.ic_live_fullscreen_disabled);
        this.fullscreenButton.setClickable(false);
        (this.wifiText = (TextView) findViewById(R.id.wifi_text)).setVisibility(View.VISIBLE);
        // Status polling starts even when offline. videoMsgTask skips sending until the device is
        // online.
        requestDeviceStatus();
        // Online devices start streaming at once. The others start after the login reply.
        if (this.hostDevice.online == 2) {
            (this.progressDialog = new CountdownProgressDialog(this, getText(R.string.please_wait).toString(), false)).show();
            startLive();
        }
        // Push messages of type "5" open in call mode: the call layout replaces the bottom bar
        // until talk or listen starts.
        if (this.pushLaunch && mesgType != null && mesgType.equals("5")) {
            this.callLayout.setVisibility(View.VISIBLE);
            this.bottomBar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_live_setting, menu);
        return true;
    }

    /**
     * Undoes onCreate's registrations: the headset receiver (API 31+), the active flag, and the
     * polling task, so it does not keep running after the screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (Build.VERSION.SDK_INT >= 31) {
            unregisterReceiver();
        }
        activeFlag = 0;
        this.uiHandler.removeCallbacks(this.videoMsgTask);
        this.pushLaunch = false;
    }

    /**
     * Turns a horizontal or vertical swipe of more than 150 px into a pan command. Horizontal is
     * checked first, and the mirror and flip preferences swap the direction codes.
     */
    @Override
    public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
        float deltaX = start.getX() - end.getX();
        int rightCmd = 6;
        // A left swipe (start x greater than end x by over 150) sends 3 unless mirrored, in which
        // case it sends 6. For example, x 500 to 300 gives deltaX 200 and sends 3. Right swipes
        // reverse this.
        if (deltaX > 150.0F && Math.abs(velocityX) > 0.0F) {
            sendPtzControl(AppPrefs.getInt(this, "appismirror") == 0 ? 3 : rightCmd, 0);
        } else if (end.getX() - start.getX() > 150.0F && Math.abs(velocityX) > 0.0F) {
            sendPtzControl(AppPrefs.getInt(this, "appismirror") != 0 ? 3 : rightCmd, 0);
        } else {
            // Vertical checks run only if no horizontal swipe matched. An upward swipe sends 1
            // unless flipped (then 2), and a downward one the opposite.
            float deltaY = start.getY() - end.getY();
            int downCmd = 2;
            if (deltaY > 150.0F && Math.abs(velocityY) > 0.0F) {
                sendPtzControl(AppPrefs.getInt(this, "appisflp") == 0 ? 1 : downCmd, 0);
            } else if (end.getY() - start.getY() > 150.0F && Math.abs(velocityY) > 0.0F) {
                sendPtzControl(AppPrefs.getInt(this, "appisflp") != 0 ? 1 : downCmd, 0);
            }
        }
        return false;
    }

    /**
     * Result of starting the MP4 recorder, run on the UI thread. 1 shows the timer and starts
     * recordTask, and anything else resets the record tag and shuts the recorder down.
     */
    @Override
    public void onInitMp4Res(int result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ybellActivity.this.progressDialog != null) {
                    ybellActivity.this.progressDialog.dismiss();
                    ybellActivity.this.progressDialog = null;
                }
                // The busy dialog opened by toggleRecord is closed first for either result.
                if (result == 1) {
                    ybellActivity.this.recordLayout.setVisibility(View.VISIBLE);
                    ybellActivity.this.uiHandler.post(ybellActivity.this.recordTask);
                    Context context = ybellActivity.this;
                    IoCtrl.connect(context, context.getText(R.string.recording_started).toString());
                } else {
                    // A failed start puts the button back to idle. Both orientations use the same
                    // icon.
                    ybellActivity.this.recordButton.setTag(Integer.valueOf(0));
                    if (ybellActivity.this.orientation == 1) {
                        ybellActivity.this.recordButton.setImageResource(R.mipmap.ic_live_record);
                    } else {
                        ybellActivity.this.recordButton.setImageResource(R.mipmap.ic_live_record);
                    }
                    ybellActivity.this.ipCamManager.startRecode(ybellActivity.this.deviceId, false, "", 0, 0);
                    Context context = ybellActivity.this;
                    IoCtrl.connect(context, context.getText(R.string.recording_stopped).toString());
                }
                // The pending record action ends here in both cases, so new record taps are
                // accepted again.
                ybellActivity.this.videoRecord = false;
            }
        });
    }

    /**
     * Back key (4) handling. In landscape it rotates back through goBack and consumes the key. In
     * portrait it is blocked while recording.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == 4) {
            if (this.orientation != 1) {
                goBack();
                return true;
            }
            // While recording in portrait, back only shows a reminder.
            if (Integer.parseInt(this.recordButton.getTag().toString()) == 1) {
                IoCtrl.connect(this, getString(R.string.stop_recording_first));
                return true;
            }
            goBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Opens the doorbell settings unless HostSetting00Activity reports itself in the foreground.
     * The stream stops first, and loginFlag makes onResume restart it on return.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_settings) {
            return super.onOptionsItemSelected(item);
        }
        if (HostSetting00Activity.isForeground != 1) {
            stopLive();
            this.loginFlag = true;
            Intent intent = new Intent(this, DoorbellSettingActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("_did", this.hostDevice.did);
            bundle.putString("hostName", this.hostDevice.name);
            bundle.putString("dev_type", this.hostDevice.dev_type);
            intent.putExtras(bundle);
            startActivityForResult(intent, 1);
        }
        return true;
    }

    /**
     * Schedules hideRunnable for 500 ms, which onResume cancels. It is skipped when finishing,
     * because goBack already tore things down.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!this.finishing) {
            this.uiHandler.removeCallbacks(this.hideRunnable);
            this.uiHandler.postDelayed(this.hideRunnable, 500L);
        }
        // Talk itself continues, but the timer stops updating while paused.
        if (this.speaking) {
            this.talkTimeText.setVisibility(View.INVISIBLE);
            this.uiHandler.removeCallbacks(this.talkTimerRunnable);
        }
    }

    /**
     * Code 100 is the Bluetooth request from onBluetoothDialogConfirm. Any other code is checked
     * for RECORD_AUDIO, with 300 resuming listening and other codes (200 from the talk button)
     * resuming talk.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("aaaa", "permissions:" + Arrays.toString(permissions) + "grantResults:" + Arrays.toString(grantResults));
        int index = 0;
        if (requestCode == 100) {
            for (String permission : permissions) {
                if (permission.equals("android.permission.BLUETOOTH_CONNECT")) {
                    // Only the first result is checked, which holds because the request asks for
                    // one permission.
                    if (grantResults.length > 0 && grantResults[0] == 0) {
                        AppPrefs.putInt(this, "reject_bluetooth", 0);
                    } else {
                        this.permissionHandled = true;
                        AppPrefs.putInt(this, "reject_bluetooth", 1);
                        IoCtrl.connect(this, getString(R.string.bluetooth_permission_denied));
                    }
                    // Listening starts whether Bluetooth was granted or denied. A denial just
                    // stores reject_bluetooth 1 and sets permissionHandled, so it is not asked
                    // again.
                    this.listening = true;
                    this.listenButton.setSelected(true);
                    this.listenIcon.setSelected(true);
                    byte[] data = IoCtrl.IntBuffer4F.encode(0);
                    CMD_Head cmdHead = new CMD_Head(this.deviceId, 0, 4, data);
                    this.ipCamManager.sendCmd(cmdHead);
                    this.ipCamManager.listen(this.deviceId, true);
                }
            }
        } else {
            // resultIndex advances with index, so each permission is matched with its own grant
            // result.
            int length = permissions.length;
            int resultIndex = 0;
            for (; index < length; index++) {
                if (permissions[index].equals("android.permission.RECORD_AUDIO")) {
                    if (grantResults.length > 0 && grantResults[resultIndex] == 0) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        if (requestCode == 300) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // On API 31+ the grant goes back through toggleListen so
                                    // Bluetooth routing applies. Below that, listening starts
                                    // directly and the call layout gives way to the bottom bar.
                                    if (Build.VERSION.SDK_INT >= 31) {
                                        ybellActivity.this.toggleListen();
                                    } else {
                                        ybellActivity.this.listening = true;
                                        ybellActivity.this.listenButton.setSelected(true);
                                        ybellActivity.this.listenIcon.setSelected(true);
                                        ybellActivity.this.callLayout.setVisibility(View.GONE);
                                        ybellActivity.this.bottomBar.setVisibility(View.VISIBLE);
                                        byte[] data = IoCtrl.IntBuffer4F.encode(0);
                                        CMD_Head cmdHead = new CMD_Head(ybellActivity.this.deviceId, 0, 4, data);
                                        ybellActivity.this.ipCamManager.sendCmd(cmdHead);
                                        ybellActivity.this.ipCamManager.listen(ybellActivity.this.deviceId, true);
                                    }
                                    Log.i("aaaa", "grant listen");
                                }
                            });
                        } else {
                            // Talk resumes through startSpeak. Its reply branch then starts the
                            // timer or reports busy.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ybellActivity.this.speaking = true;
                                    ybellActivity.this.talkButton.setSelected(true);
                                    ybellActivity.this.talkIcon.setSelected(true);
                                    ybellActivity.this.startSpeak();
                                    Log.i("aaaa", "shouquan speak");
                                }
                            });
                        }
                    } else {
                        Log.i("aaaa", "\u62d2\u7edd\u8bbf\u95ee\u624b\u673a\u72b6\u6001\u4fe1\u606f");
                    }
                }
                resultIndex++;
            }
        }
    }

    /**
     * Reapplies orientation and the callback target, then either rebuilds the renderer after
     * hideRunnable released it or restarts the stream after the settings screen. It reconnects
     * first if onStop marked the screen paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Orientation is reapplied because onConfigurationChanged ignores changes while paused.
        applyOrientation(getResources().getConfiguration().orientation);
        this.ipCamManager.setIpCamInterFace(this);
        // Without a p2p session the screen cannot render, so it finishes.
        Base_P2P_Api p2pApi = this.ipCamManager.getP2pApi(this.deviceId);
        if (p2pApi == null) {
            finish();
            return;
        }
        p2pApi.setContext(this);
        // A stop followed by a resume reconnects with the stored password. onConnect then logs in
        // again.
        if (this.paused) {
            this.paused = false;
            this.ipCamManager.connect(this.deviceId, this.hostDevice.pw);
        }
        // Mode 3 is MODE_IN_COMMUNICATION, and onStop and hideRunnable set it back to 0.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.isSpeakerphoneOn();
        audioManager.setMode(3);
        // Cancels a pending teardown from onPause, so a quick pause and resume keeps the renderer.
        if (this.hideRunnable != null) {
            this.uiHandler.removeCallbacks(this.hideRunnable);
        }
        // A null cameraView means hideRunnable already ran. The renderer, session hook, size,
        // baseline zoom and gesture binder are rebuilt as in onCreate and initViews.
        if (this.cameraView == null) {
            Log.i("aaaa", "liveview onResume");
            this.cameraView = (TextureCameraView) findViewById(R.id.cameraview_rgb);
            this.videoLayout.setVisibility(View.VISIBLE);
            p2pApi.setFrameChangeInterface(this.cameraView);
            this.ipCamManager.useHardWayDecode(this.deviceId, 2);
            this.cameraView.updateDid(p2pApi);
            this.cameraView.setOpenGLCamraInterface(this);
            int width = this.screenWidth;
            this.cameraView.setAutoSize(width, width / 16 * 9, false);
            this.cameraView.setScaleX(1.00001F);
            (this.gestureViewBinder = GestureViewBinder.bind(this, this.videoContainer, this.cameraView)).setFullGroup(true);
            // Same scale, tap and fling wiring as in onCreate, bound to the new renderer.
            this.gestureViewBinder.setOnScaleListener(new GestureViewBinder.OnScaleListener() {
                @Override
                public void onOtherEvent(MotionEvent event) {
                    Log.i("gestureViewBinder", "motionEvent = " + event);
                    ybellActivity.this.gestureDetector.onTouchEvent(event);
                }

                @Override
                public void onScale(float currentZoomLevel) {
                    Log.i("gestureViewBinder", "scale = " + currentZoomLevel);
                    ybellActivity.this.currentZoom = currentZoomLevel;
                    if (ybellActivity.this.currentZoom == 1.00001F) {
                        ybellActivity.this.uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (ybellActivity.this.currentZoom == 1.00001F) {
                                    ybellActivity.this.zoomLevelText.setVisibility(View.GONE);
                                }
                            }
                        }, 1000L);
                    }
                    ybellActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ybellActivity.this.currentZoom >= 1.00001F) {
                                ybellActivity.this.zoomLevelText.setVisibility(View.VISIBLE);
                                ybellActivity.this.zoomLevelText.setText(String.format("%.1f", Float.valueOf(ybellActivity.this.currentZoom))
                                        + "X");
                            }
                        }
                    });
                }

                @Override
                public void onSingleTapUp() {
                    ybellActivity.this.togglePanels();
                }
            });
            (this.progressDialog = new CountdownProgressDialog(this, getText(R.string.please_wait).toString(), false)).show();
            // The stream restarts only for an online device. Otherwise the login reply starts it.
            if (this.hostDevice.online == 2) {
                startLive();
            }
        } else if (this.hostDevice.online == 2 && this.loginFlag) {
            (this.progressDialog = new CountdownProgressDialog(this, getText(R.string.please_wait).toString(), false)).show();
            // The renderer survived, so only the stream is restarted after returning from the
            // settings screen.
            startLive();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        togglePanels();
        return false;
    }

    /**
     * Marks the screen paused and restores normal audio mode (0).
     */
    @Override
    protected void onStop() {
        super.onStop();
        // While paused is true, onConfigurationChanged is ignored, videoMsgTask stops sending and
        // onResume will reconnect.
        this.paused = true;
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(0);
        Log.i("aaaa", "liveview onStop:" + audioManager.getMode());
    }

    /**
     * Feeds raw touches to gestureDetector and consumes them.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        this.gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Updates the info texts on the UI thread. The first text shows onlineCount, and the bitrate
     * text appears only once bitrate is positive.
     */
    @Override
    public void onUpdateFpsAndOnlines(int fps, int onlineCount, int bitrate) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView countView = ybellActivity.this.fpsText;
                String connModeStr = "";
                // A connection mode outside 0 to 2 leaves the prefix empty.
                countView.setText("" + onlineCount);
                if (bitrate > 0) {
                    ybellActivity.this.connModeText.setVisibility(View.VISIBLE);
                    int mode = ybellActivity.this.ipCamManager.getConnMode(ybellActivity.this.deviceId);
                    if (mode != 0) {
                        if (mode != 1) {
                            if (mode == 2) {
                                connModeStr = "Lan";
                            }
                        } else {
                            connModeStr = "Relay";
                        }
                    } else {
                        connModeStr = "P2P";
                    }
                    // Shows half the reported bitrate with the unit KB/s. For example, mode 0,
                    // bitrate 600 and fps 15 give "P2P 300KB/s,15fps".
                    ybellActivity.this.connModeText.setText(connModeStr + " " + bitrate / 2 + "KB/s," + fps + "fps");
                }
            }
        });
    }

    @Override
    public void onViewEvent(View view, String message) {}

    /**
     * Receives the frame asked for by takeSnapshot or goBack and saves it off the UI thread. The
     * finishing flag decides whether it becomes the device thumbnail or a user snapshot.
     */
    @Override
    public void onSnapshot(Bitmap bitmap) {
        if (bitmap != null) {
            // Saving runs on a new thread, and UI updates for user snapshots are posted back with
            // runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Exit frame: saved as "snapshot.png" in the device's snapshot directory,
                    // recorded in preferences under deviceId + "snapshot" and pushed to
                    // HostFragment if it exists. finishing is then cleared.
                    if (ybellActivity.this.finishing) {
                        ybellActivity activity = ybellActivity.this;
                        String dir = AppPrefs.getSnapshotDir(activity, activity.deviceId);
                        if (dir == null) {
                            Context context = ybellActivity.this;
                            IoCtrl.connect(context, context.getText(R.string.storage_path_unavailable).toString());
                        }
                        Log.i("aaaa", "bitmap.size:" + bitmap.getByteCount());
                        if (AppPrefs.saveBitmap(bitmap, dir, "snapshot.png")) {
                            AppPrefs.putString(ybellActivity.this, ybellActivity.this.deviceId + "snapshot", dir + "snapshot.png");
                            HostFragment fragment = HostFragment.hostFragment;
                            if (fragment != null) {
                                fragment.notifyDeviceStatus(ybellActivity.this.deviceId, dir);
                            }
                        } else {
                            Log.i("aaaa", "saveBitmap3 failed");
                        }
                        ybellActivity.this.finishing = false;
                        return;
                    }
                    ybellActivity activity = ybellActivity.this;
                    String dir = AppPrefs.getSnapshotDir(activity, activity.deviceId);
                    if (dir == null) {
                        Context context = ybellActivity.this;
                        IoCtrl.connect(context, context.getText(R.string.storage_path_unavailable).toString());
                    }
                    // User snapshots are named after the device name and the current millisecond
                    // time, so every capture gets a new file.
                    String imageName = ybellActivity.this.deviceName + "_" + new Date().getTime() + ".png";
                    if (AppPrefs.saveBitmap(bitmap, dir, imageName)) {
                        ybellActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ybellActivity.this.progressDialog != null && ybellActivity.this.progressDialog.isShowing()) {
                                    ybellActivity.this.progressDialog.dismiss();
                                    ybellActivity.this.progressDialog = null;
                                }
                                Context context = ybellActivity.this;
                                IoCtrl.connect(context, context.getText(R.string.snapshot_saved).toString());
                                ybellActivity.this.snapshotButton.setTag(Integer.valueOf(0));
                            }
                        });
                    } else {
                        ybellActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ybellActivity.this.progressDialog != null) {
                                    ybellActivity.this.progressDialog.dismiss();
                                    ybellActivity.this.progressDialog = null;
                                }
                                Context context = ybellActivity.this;
                                IoCtrl.connect(context, context.getText(R.string.storage_path_unavailable).toString());
                            }
                        });
                    }
                }
            }).start();
        } else {
            // A null frame closes the dialog and shows a failure message, except during exit, when
            // no message is shown.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ybellActivity.this.progressDialog != null) {
                        ybellActivity.this.progressDialog.dismiss();
                        ybellActivity.this.progressDialog = null;
                    }
                    if (!ybellActivity.this.finishing) {
                        Context context = ybellActivity.this;
                        IoCtrl.connect(context, context.getText(R.string.snapshot_failed).toString());
                    }
                }
            });
        }
    }

    @Override
    public void onDecodeFailed(String message) {
        Log.i("aaaa", "decode failed!!!!!!!!!");
    }

    @Override
    public void onOpenGLClick(View view, String message) {
        Log.i("openGLClick", "--openGLClick = " + this.orientation);
    }

    @Override
    public void onCmdOut(P2p_Action_Response action) {}

    @Override
    public boolean onDown(MotionEvent event) {
        return false;
    }

    @Override
    public void onLanSearch(ArrayList list) {}

    @Override
    public void onLongPress(MotionEvent event) {}

    @Override
    public void onRecvAudioData(byte[] data) {}

    @Override
    public boolean onScroll(MotionEvent start, MotionEvent end, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {}

    @Override
    public void onVideo(P2p_Action_Response action) {}
}
