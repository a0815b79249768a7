/*
 * Runs the live-view screen for one camera: it finds the device from the intent extras, attaches a
 * TextureCameraView to the device's P2P API, and drives the stream, listening, talking, recording,
 * snapshots, presets, image settings and pan/tilt moves by sending numbered commands through
 * camManager.sendCmd. Device replies arrive in onCmdIn and connection changes in onConnect; both
 * are moved to the main thread, where uiHandler switches on the reply type to update shared fields
 * and views. Many controls change local state first, tag the view "loading", and keep or undo the
 * change when the matching reply comes back. The lifecycle methods manage the camera view: onPause
 * schedules cleanupTask to release the GL view, onResume rebuilds it or restarts the stream, and
 * exitLive decides whether to rotate back, finish, or shut down the whole process.
 */
package com.tortarix.ipcam.android.device.liveviewandplayback;

import android.content.BroadcastReceiver;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.intface.RealLiveInfoInterface;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.CameraViewListener;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.TextureCameraView;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.jarvislau.destureviewbinder.GestureViewBinder;
import java.util.ArrayList;
import java.util.List;
import app.ui.CountdownProgressDialog;

import pl.droidsonroids.gif.GifImageView;
import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import androidx.core.content.ContextCompat;
import com.ixrelor.ipcam.lib.control.Base_P2P_Api;
import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.DeviceInfo;
import com.tortarix.ipcam.android.bean.AlbumBean;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;
import java.io.File;
import app.db.DatabaseHelper;
import app.ui.ConfirmDialog;
import app.util.ByteUtils;
import app.util.AppPrefs;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import com.tortarix.ipcam.android.cloudstorage.CloudStorageActivity;
import com.tortarix.ipcam.android.device.settings.SettingsQuery;
import com.tortarix.ipcam.android.mains.MainActivity;
import java.util.Map;
import app.util.StorageProxy;
import app.util.PermissionUtils;
import app.util.WindowUtil;
import android.content.pm.ActivityInfo;
import android.view.MotionEvent;
import android.view.ViewGroup;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import com.tortarix.ipcam.android.bean.SelectDetailBean;
import app.ui.TipDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.IntentFilter;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tortarix.ipcam.android.R;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import com.tortarix.ipcam.android.bean.CameraData;
import java.util.Collections;
import java.util.Comparator;
import app.ui.InputDialog;
import android.view.Gravity;
import com.tortarix.ipcam.android.device.settings.ByteUtil;
import app.ui.SelectDialog;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.tortarix.ipcam.android.device.settings.HostSetting00Activity;
import com.tortarix.ipcam.android.mains.SplashScreenActivity;
import app.util.CommUtils;
import android.graphics.Bitmap;
import androidx.annotation.NonNull;
import java.util.Arrays;

/**
 * The activity registers itself with camManager (setIpCamInterFace, setRealLiveInfoInterface) and
 * with the camera view (setOpenGLCamraInterface). Its callback methods therefore run on whatever
 * thread those sources use. Callbacks that touch views hand the work to the main thread through
 * uiHandler or runOnUiThread.
 */
@SuppressLint({"NewApi", "HandlerLeak"})
public class RealLive00Activity extends AppCompatActivity implements
        IpCamInterFace, View.OnClickListener,
        CameraViewListener, RealLiveInfoInterface,
        View.OnTouchListener, GestureDetector.OnGestureListener, PositionGestureListener.GestureCallback {

    // One-shot hook for a pending image-setting write. ImageAdjustListener stores one in
    // adjustCallback. Reply case 33035 calls onSuccess or onFailure once and then clears the
    // field.
    public interface OperationCallback {
        void onFailure();

        void onSuccess();
    }

    public static int lastRequestId;
    private TextView titleText;
    private View blankView;
    private TextView nameText;
    private ImageView fullscreenIcon;
    // Frame width from the video size reply (case 2, byte 4), with videoHeight from byte 8. Both
    // stay 0 until that reply arrives. While either is 0, toggleRecord refuses to start and
    // onSnapshot saves the bitmap unscaled.
    private int videoWidth;
    private ImageView lockIcon;
    private int videoHeight;
    private TextView cancelText;
    private ImageView rewindIcon;
    private TextView applyText;
    private TextView hdQualityText;
    private ImageView focusIcon;
    private TextView loadingText;
    private ImageView speakIcon;
    private LinearLayout controlPanel;
    private ImageView recordIcon;
    private ImageView muteIcon;
    private RadioButton highQualityRadio;
    private TextView durationText;
    private RadioButton lowQualityRadio;
    private GestureViewBinder gestureBinder;
    private LinearLayout bottomPanel;
    private LinearLayout controlLayout;
    private ImageView audioIcon;
    private String deviceId;
    private LinearLayout toolPanelLayout;
    private ImageView snapshotIcon;
    private String deviceName;
    private LinearLayout footerLayout;
    private ImageView listenIcon;
    private HostDevBean hostDevice;
    private ImageView previewImage;
    private ImageView recordStateIcon;
    private ImageView pressIndicatorOne;
    private ImageView pressIndicatorTwo;
    private ImageView zoomInIcon;
    private ImageView zoomOutIcon;
    private LinearLayout settingsPanel;
    private ImageView flipIcon;
    private TextView clockText;
    private ImageView mirrorIcon;
    private TextView hintText;
    private RelativeLayout albumPanel;
    private LinearLayout lightRow;
    private TextView bitrateText;
    private TextView networkStatusText;
    private TextView errorLabelText;
    private LinearLayout calendarPanel;
    private TextView errorCodeText;
    private TextView remoteIpText;
    private TextView remotePortText;
    private TextView localIpText;
    private TextView localPortText;
    private TextView connectModeText;
    private TextView onlineStatusText;
    private TextView batteryText;
    // Seconds counted by hideTask2 while a recording runs. stopLive and toggleRecord reset it to
    // 0. toggleRecord also reads it to delay the close of recordings shorter than two seconds.
    private int elapsedSeconds;
    private TextView infoText;
    private RelativeLayout videoContainer;
    private TextView highQualityText;
    private RadioButton pictureModeRadio;
    private SeekBar brightnessBar;
    private ImageButton presetButton;
    private SeekBar contrastBar;
    private ImageButton listenButton;
    private SeekBar hueBar;
    private ImageButton imageTabButton;
    private SeekBar saturationBar;
    private ImageButton backlightButton;
    private TextView brightnessLabel;
    private ImageButton albumTabButton;
    private TextView contrastLabel;
    private ImageButton flipHorizontalButton;
    private TextView hueLabel;
    private ImageButton flipVerticalButton;
    RelativeLayout contentLayout;
    private ImageButton playButton;
    private ImageButton talkButton;
    private LinearLayout listPanel;
    private int pendingCommand;
    private TextView toolbarTitle;
    private LinearLayout cloudPanel;
    private ImageView albumCoverImage;
    // Holds the callback from the last released image slider until case 33035 answers. It is then
    // run once and set back to null.
    private OperationCallback adjustCallback;
    private View maskView;
    private LinearLayout liveLayout;
    private ImageView albumPlayIcon;
    private Toolbar toolbar;
    private LinearLayout bottomBar;
    private ImageView albumDeleteIcon;
    RelativeLayout mainLayout;
    private LinearLayout recordBar;
    private ImageView albumShareIcon;
    private TextView albumHint;
    // Holds the hours part of the recording time that hideTask2 computes on each tick.
    private int flipMode;
    private RelativeLayout cameraContainer;
    private LinearLayout imagePanel;
    private TextureCameraView cameraView;
    private RelativeLayout loadingLayout;
    private View infoView;
    private RelativeLayout playerLayout;
    private View liveView;
    private GifImageView loadingGif;
    private View dividerView;
    // Shared progress dialog. Request paths assign a new dialog here, and reply handlers dismiss
    // it and set the field to null. Only the most recent dialog is reachable through this field.
    private CountdownProgressDialog loadingDialog = null;
    private int currentIndex = 0;
    /**
     * Raw List, so the compiler checks no element type and reads return Object.
     */
    private List itemList = new ArrayList<>();
    // True when the screen was opened from a push ("pushflag" extra). It changes the login
    // encoding in onConnect, adds the status queries after login, and makes exitLive shut the
    // process down when MainActivity.instance is null. onResume also uses it to hide the playback
    // entries.
    private boolean isMuted = false;
    // Set in onPause when cleanupTask is scheduled and cleared in onResume. While it is true,
    // onConfigurationChanged ignores rotations and the signal poll skips its send.
    private boolean isDragging = false;
    // Set by onLongPressEvent when a long press starts continuous movement. The next ACTION_UP on
    // a direction view clears it and calls startLive.
    private boolean gestureActive = false;
    // Slot that deletePreset is waiting on. Case 4097 with byte 0 equal to 11 uses it to find the
    // thumbnail to delete, then sets it back to -1.
    private int selectedIndex = -1;
    // Tracks whether the overlay controls are shown. toggleControlPanel flips it, and
    // applyOrientation sets it back to true.
    private boolean controlsVisible = true;
    private int panelHeight = 82;
    private int connMode = -1;
    // Stream type sent in the live-start payload. changeQuality sends 2 in its place while
    // listening is on.
    private int streamType = IoCtrl.ENUM_STREAM_TYPE.SIO_TYPE_VIDEO.getValue();
    private GestureDetector gestureDetector = new GestureDetector(this);
    private int screenWidth = 0;
    private int screenHeight = 0;
    private int currentQuality = 1;
    private int currentResolution = 2;
    // Listening state shared by the listen buttons, stopLive, changeQuality and toggleRecord.
    // bluetoothReceiver ignores every event while it is false.
    private boolean listenEnabled = false;
    private boolean isPlaying = false;
    // Blocks record taps while a start or stop is in progress. onInitMp4Res clears it, as do a
    // failed size check and the two-second timer after a stop.
    private boolean isRecordPending = false;
    // Makes onConnect show the offline error only once per disconnection. Each login reply for
    // this device resets it.
    private boolean isErrorShown = false;
    private boolean isConnected = false;
    // Set when the user refuses Bluetooth access. Later toggleListen calls in this session then
    // switch listening without the headset check.
    private boolean bluetoothRejected = false;
    private boolean flipVertical = false;
    private boolean flipHorizontal = false;
    private boolean isDestroyed = false;
    private int retryCount = 0;
    private int pollCount = 0;
    private int pressCount = 0;
    private int scrollOffset = 0;
    private StringBuffer logBuffer = new StringBuffer();
    private String lastUrl = "";
    private boolean isTalking = false;
    private boolean isListening = false;
    private int infraredMode = 0;
    private boolean isScrollingLocked = false;
    //Manager of the whole ipc camera
    private IpCamManager camManager = null;
    private boolean dialogLayout = false;
    private boolean infraredOn = false;
    // State of flipVerticalButton. A tap flips it before command 804 is sent, case 805 flips it
    // back on failure, and case 807 sets it from the device.
    private boolean toggleOn = false;
    // State of flipHorizontalButton. A tap flips it before command 880 is sent, case 881 flips it
    // back on failure, and case 883 sets it from the device.
    private boolean flipMirrorOn = false;
    // Set by toggleRecord when it sends command 4 or 5 itself. The next reply of type 4 or 5 is
    // then swallowed entirely and the flag is cleared.
    private boolean skipNextAudioReply = false;
    private boolean skipListenToast = false;
    // Holds the signed strength byte from case 33315.
    private int selectedChannel;
    // brightness, contrast, frameCount and hueValue hold the device image values, in the range -50
    // to 50. The sliders show each value plus 50 on a 0 to 100 bar.
    private int brightness = 0;
    private int contrast = 0;
    private int frameCount = 0;
    private int hueValue = 0;
    private int minutesPart;
    private int secondsPart;

    private final int maxAttempts = 1;
    private View overlayView;
    private TextView lowLevelText;
    private TextView lightTextTwo;
    private TextView hintDetailTextView;
    private SeekBar brightnessSlider;
    private SeekBar hueSeek;



    // Polls the signal strength every 8 seconds while the device is online
    private final Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 8 seconds as long as hostDevice is set. When the device is not
            // online (online other than 2) or isDragging is true, only the send for that tick is
            // skipped. The loop therefore runs until exitLive or onOptionsItemSelected removes it.
            if (hostDevice != null){
                if(hostDevice.online == 2 && !isDragging){
                    // The query is command 33314 with a 4-byte payload built from 0. Its reply
                    // reaches uiHandler as case 33315, which writes the strength into statusText.
                    byte[] resp = IoCtrl.IntBytes4C.encode(0);
                    CMD_Head cmd_head = new CMD_Head(deviceId, 0, 33314, resp);
                    camManager.sendCmd(cmd_head);
                }
                uiHandler.postDelayed(hideControlsTask, 8000);
            }
        }
    };


    // Bound to the main looper so that reply handling and view changes run on the main thread.
    // onCmdIn posts each reply with what set to the reply type and a bundle holding "did" and
    // "resp"; onShowVideo posts an empty what 1. Most cases dismiss loadingDialog, clear the
    // "loading" tag that the request set, and keep or revert the state the tap changed.
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // what 1 comes from onShowVideo and carries no bundle, so it is handled before the
            // bundle is read. It hides the loading layout and closes the start-up dialog. Only now
            // does it make the fullscreen button (rewindIcon) clickable, which onCreate had left
            // grey and disabled.
            if (msg.what == 1) {
                Log.i("aaaa", " VIDEO_DECORD_START ");
                if (loadingLayout.getVisibility() == View.VISIBLE) {
                    loadingLayout.setVisibility(View.GONE);
                }
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }

                rewindIcon.setImageResource(R.mipmap.ic_live_fullscreen);
                rewindIcon.setClickable(true);
                return;
            }
            Bundle bundle = msg.getData();
            byte[] resp = bundle.getByteArray("resp");
            String did = bundle.getString("did");

            // Replies for a did that findDevice does not know, or with no did at all, are dropped.
            // camInfo is the list entry for the device that replied. Later checks compare did with
            // deviceId before touching this screen's state.
            final HostDevBean camInfo = HostFragment.findDevice(did);
            if (camInfo == null || did == null) return;

            switch (msg.what) {

                case 4: {
                    // Type 4 answers the listen-start command 4. When toggleRecord has set
                    // skipNextAudioReply, the first reply after that is swallowed whole, leaving
                    // the dialog and tags as they are. Otherwise the listen-on toast appears only
                    // if a listen tap had tagged a button "loading".
                    if (skipNextAudioReply) {
                        skipNextAudioReply = false;
                        return;
                    }

                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }

                    if ("loading".equals(listenButton.getTag()) || "loading".equals(listenIcon.getTag())) {
                        IoCtrl.connect(RealLive00Activity.this, getString(R.string.listen_on));
                    }
                    listenButton.setTag(null);
                    listenIcon.setTag(null);
                }
                break;
                case 5: {
                    // Works like case 4 for the listen-stop command 5. When skipListenToast is
                    // set, it also suppresses the toast and leaves the tags untouched.
                    if (skipNextAudioReply) {
                        skipNextAudioReply = false;
                        return;
                    }

                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    if (skipListenToast) {
                        skipListenToast = false;
                        return;
                    }
                    if ("loading".equals(listenButton.getTag()) || "loading".equals(listenIcon.getTag())) {
                        IoCtrl.connect(RealLive00Activity.this, getString(R.string.listen_off));
                    }
                    listenButton.setTag(null);
                    listenIcon.setTag(null);
                }
                break;
                case 6: {

                    // Type 6 answers startSpeak's command 6. A 4-byte reply holding a negative int
                    // means the talk channel is busy: the local talk state is rolled back,
                    // camManager.speak is turned off, and a dialog explains why. A reply of any
                    // other length skips both the check and the toast, but the tags are still
                    // cleared below.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }

                    if (resp.length == 4) {
                        int status = ByteUtils.readInt(resp, 0);
                        if (status < 0) {
                            isVoice = false;
                            playButton.setSelected(false);
                            speakIcon.setSelected(false);
                            camManager.speak(deviceId, false);
                            final ConfirmDialog dialog = ConfirmDialog.getInstance();
                            dialog.show(RealLive00Activity.this, getText(R.string.dialog_title_tip).toString(),
                                    getText(R.string.talk_busy).toString(),
                                    getText(R.string.dialog_got_it).toString(), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });
                        } else if ("loading".equals(playButton.getTag()) || "loading".equals(speakIcon.getTag())) {
                            IoCtrl.connect(RealLive00Activity.this, getString(R.string.talk_on));
                        }
                    }

                    playButton.setTag(null);
                    speakIcon.setTag(null);
                }
                break;

                case 7: {
                    // Type 7 answers the talk-stop command 7 sent by stopSpeak or stopLive. The
                    // toast appears only after a tap that tagged the buttons "loading".
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }

                    if ("loading".equals(playButton.getTag()) || "loading".equals(speakIcon.getTag())) {
                        IoCtrl.connect(RealLive00Activity.this, getString(R.string.talk_off));
                    }
                    playButton.setTag(null);
                    speakIcon.setTag(null);
                }
                break;
                case 19: {
                    Log.i("aaaa", "IOCTRL_TYPE_LIVE_STOP_RESP");
                }
                break;
                // Video size reply
                case 2: {
                    // Reads this layout: the int at byte 0 is skipped, width is at 4, height at 8
                    // and frame rate at 12. For 1920x1080, aspectRatio is 1080/1920 = 0.5625. In
                    // portrait with screenWidth 1080 the view becomes 1080x607; in landscape it
                    // becomes 1920x1080. A reply shorter than 16 bytes changes nothing and does
                    // not turn frame reading on.
                    if (resp.length >= 16) {
                        ByteUtils.readInt(resp, 0);
                        videoWidth = ByteUtils.readInt(resp, 4);
                        videoHeight = ByteUtils.readInt(resp, 8);

                        // aspectRatio is height over width as a double. A width of 0 makes it
                        // Infinity or NaN instead of throwing.
                        aspectRatio = (double) videoHeight / videoWidth;

                        // orientation holds 1 or 2, and Configuration.ORIENTATION_LANDSCAPE is 2,
                        // so this test matches the landscape value that applyOrientation stores.
                        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            if (cameraView != null) {
                                cameraView.setAutoSize((int) (screenWidth / aspectRatio), screenWidth, false);
                            }
                        } else {
                            if (cameraView != null) {
                                cameraView.setAutoSize(screenWidth, (int) (screenWidth * aspectRatio), false);
                            }
                        }

                        int fps = ByteUtils.readInt(resp, 12);
                        Log.i("aaaa", "VideoWidth:" + videoWidth + "--VideoHeight:" + videoHeight);

                        // The decoder receives the frame size before readVideo turns frame reading
                        // on at the end of this case.
                        Base_P2P_Api p2P_API = camManager.getP2pApi(did);
                        if (p2P_API != null) {
                            // These devices get the video size capped at 1920x1080
                            if (Build.BRAND.toLowerCase().contains("huawei") && Build.MODEL.toLowerCase().contains("ctr-")) {
                                p2P_API.setVideoWidthAndHeight(Math.min(videoWidth, 1920), Math.min(videoHeight, 1080));
                            } else {
                                p2P_API.setVideoWidthAndHeight(videoWidth, videoHeight);
                            }
                        }
                        camManager.readVideo(hostDevice.did, true, (byte) 0, (byte) 0);
                    }
                }
                break;
                // Type 16 answers the login command 16 that onConnect sends with the stored
                // password. Byte 0 is the result: 0 means accepted, 3 means verification failure
                // (online 5), and any other value means wrong password (online 3). Both failures
                // disconnect the device. A reply shorter than 8 bytes only closes the dialog.
                case 16: {
                    Log.i("aaaa", "IOCTRL_DEV_LOGIN data:" + resp);
                    if (resp == null) return;
                    if (resp.length >= 8) {
                        byte type = resp[0];
                        if (type == 0) {
                            // A successful login after a wrong-password mark means the password
                            // typed into checkDeviceOnline's dialog worked. It is written to the
                            // database and the mark is cleared.
                            if (camInfo.iswrongpwd) {
                                camInfo.iswrongpwd = false;
                                DatabaseHelper.getInstance(RealLive00Activity.this).updateDevicePassword(camInfo.pw, camInfo.id);
                            }

                            camInfo.online = 2;
                            // Capability flags of the device
                            if (resp.length > 8) {
                                // A 9- or 10-byte reply reads as zeros past its end.
                                resp = Arrays.copyOf(resp, Math.max(resp.length, 11));
                                // Bits are tested from low to high across bytes 8, 9 and 10, and
                                // each set bit turns one camInfo flag on. This block never turns a
                                // flag off, so a flag set earlier stays true. Example: byte 8
                                // equal to 0x21 sets issupportplanflag and issupportptzflag and
                                // shows flipVerticalButton for owners.
                                if ((resp[8] & 0x01) == 0x01) {
                                    camInfo.issupportplanflag = true;
                                }
                                if ((resp[8] & 0x02) == 0x02) {
                                    camInfo.isresetflag = true;
                                }
                                if ((resp[8] & 0x04) == 0x04) {
                                    camInfo.isrulerviewflag = true;
                                }
                                if ((resp[8] & 0x08) == 0x08) {
                                    camInfo.iscloudrecordflag = true;
                                }
                                if ((resp[8] & 0x10) == 0x10) {
                                    camInfo.issupportprivacymodeflag = true;
                                }
                                if ((resp[8] & 0x20) == 0x20) {
                                    camInfo.issupportptzflag = true;
                                    // Shared devices without access 1 keep the button hidden.
                                    // Otherwise its visibility follows
                                    // hostDevice.issupportptzflag.
                                    if(hostDevice.isShareDevice
                                            && hostDevice.access != 1)
                                        flipVerticalButton.setVisibility(View.GONE);
                                    else
                                        flipVerticalButton.setVisibility(hostDevice.issupportptzflag?View.VISIBLE:View.GONE);
                                }
                                if ((resp[8] & 0x40) == 0x40) {
                                    camInfo.issupportledstatusmodeflag = true;
                                    pictureModeRadio.setEnabled(hostDevice.issupportledstatusmodeflag);
                                }
                                if ((resp[8] & 0x80) == 0x80) {
                                    camInfo.issupportpeopletrackflag = true;
                                }
                                if ((resp[9] & 0x01) == 0x01) {
                                    camInfo.issupportvideoeffectflag = true;
                                    if(hostDevice.isShareDevice
                                            && hostDevice.access != 1)
                                        imageTabButton.setVisibility(View.GONE);
                                    else
                                        imageTabButton.setVisibility(hostDevice.issupportvideoeffectflag?View.VISIBLE:View.GONE);
                                }
                                if ((resp[9] & 0x02) == 0x02) {
                                    camInfo.issupportmanualalarmflag = true;
                                    backlightButton.setEnabled(hostDevice.issupportmanualalarmflag);
                                    if(hostDevice.isShareDevice
                                            && hostDevice.access != 1)
                                        backlightButton.setVisibility(View.GONE);
                                    else
                                        backlightButton.setVisibility(hostDevice.issupportmanualalarmflag?View.VISIBLE:View.GONE);
                                }
                                if ((resp[9] & 0x04) == 0x04) {
                                    camInfo.issupportpresetflag = true;
                                    if(hostDevice.isShareDevice
                                            && hostDevice.access != 1)
                                        presetPanel1.setVisibility(View.GONE);
                                    else
                                        presetPanel1.setVisibility(hostDevice.issupportpresetflag?View.VISIBLE:View.GONE);
                                }
                                if ((resp[9] & 0x08) == 0x08) {
                                    camInfo.issupport4G = true;
                                }
                                if ((resp[9] & 0x10) == 0x10) {
                                    camInfo.issupportsounddetectflag = true;
                                }
                                if ((resp[9] & 0x20) == 0x20) {
                                    camInfo.issupportflipmirrorflag = true;
                                }

                                // Unlike the bit tests around it, this visibility update runs for
                                // every reply longer than 8 bytes. The mirror button is hidden
                                // whenever the flag is unset.
                                if(hostDevice.isShareDevice
                                        && hostDevice.access != 1)
                                    flipHorizontalButton.setVisibility(View.GONE);
                                else
                                    flipHorizontalButton.setVisibility(hostDevice.issupportflipmirrorflag?View.VISIBLE:View.GONE);

                                if ((resp[9] & 0x40) == 0x40) {
                                    camInfo.issupporth265cloudvideoflag = true;
                                }
                                if ((resp[9] & 0x80) == 0x80) {
                                    camInfo.issupportrecordtimesetflag = true;
                                }
                                if ((resp[10] & 0x01) == 0x01) {
                                    camInfo.issupportPowerStatus = true;
                                }
                                if ((resp[10] & 0x02) == 0x02) {
                                    camInfo.issupporthumandetectflag = true;
                                }
                                if ((resp[10] & 0x04) == 0x04) {
                                    camInfo.issupportMicflag = true;
                                }
                                if ((resp[10] & 0x08) == 0x08) {
                                    camInfo.issupportDoubleLight = true;
                                }
                                if ((resp[10] & 0x10) == 0x10) {
                                    camInfo.issupportspeedplayback = true;
                                }
                            }

                            // Only a login for this screen's device starts the stream. On a push
                            // launch (isMuted), requestDeviceStatus runs first, sending the
                            // settings queries and scheduling the signal poll. Otherwise the
                            // start-up dialog is closed before the stream is requested.
                            if (did.equals(deviceId)) {
                                isErrorShown = false;
                                hostDevice.online = 2;

                                if (isMuted) {
                                    requestDeviceStatus();
                                    requestLiveStart();
                                } else {
                                    if (loadingDialog != null) {
                                        loadingDialog.dismiss();
                                        loadingDialog = null;
                                    }
                                    requestLiveStart();
                                }
                                // When HostFragment.promptShown is set, the diagnostic panel lists
                                // the connection state plus the session's error code, addresses,
                                // ports and mode (0 P2P, 1 Relay, 2 Lan). Because online was just
                                // set to 2, the status line reads online. The mode line is left
                                // unchanged for modes other than 0 to 2.
                                if (HostFragment.promptShown){
                                    listPanel.setVisibility(View.VISIBLE);
                                    final DeviceInfo deviceInfo = camManager.getsessioninfo(deviceId);
                                    switch (hostDevice.online) {
                                        case 0:
                                            onlineStatusText.setText(getString(R.string.label_status) + " " + getString(R.string.status_offline));
                                            break;
                                        case 1:
                                            onlineStatusText.setText(getString(R.string.label_status) + " " + getString(R.string.status_connecting));
                                            break;
                                        case 2:
                                            onlineStatusText.setText(getString(R.string.label_status) + " " + getString(R.string.status_online));
                                            break;
                                        case 3:
                                            onlineStatusText.setText(getString(R.string.label_status) + " " + getString(R.string.status_wrong_password));
                                            break;
                                    }
                                    errorCodeText.setText(getString(R.string.label_error_code) + " " + deviceInfo.error);
                                    remoteIpText.setText(getString(R.string.label_remote_ip) + " " + deviceInfo.remoteip);
                                    remotePortText.setText(getString(R.string.label_remote_port) + " " + deviceInfo.remoteport);
                                    localIpText.setText(getString(R.string.label_local_ip) + " " + deviceInfo.localip);
                                    localPortText.setText(getString(R.string.label_local_port) + " " + deviceInfo.localport);
                                    switch (deviceInfo.mode) {
                                        case 0:
                                            connectModeText.setText(getString(R.string.label_connect_mode) + " P2P");
                                            break;
                                        case 1:
                                            connectModeText.setText(getString(R.string.label_connect_mode) + " Relay");
                                            break;
                                        case 2:
                                            connectModeText.setText(getString(R.string.label_connect_mode) + " Lan");
                                            break;
                                    }
                                }
                            }
                        }
                        else {
                            // A verification failure sets online 5. checkDeviceOnline returns
                            // false for 5 without any toast or dialog, so later taps are refused
                            // silently until the device reconnects.
                            if (type == 3) {
                                camInfo.online = 5;
                                camManager.disConnect(camInfo.did);
                            } else {
                                camInfo.iswrongpwd = true;
                                camInfo.online = 3;
                                camManager.disConnect(camInfo.did);
                            }

                            if (did.equals(deviceId)) {
                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                    loadingDialog = null;
                                }
                                isErrorShown = false;
                                if (type == 3) {
                                    IoCtrl.connect(RealLive00Activity.this, getString(R.string.status_verify_failed));
                                } else {
                                    IoCtrl.connect(RealLive00Activity.this, getString(R.string.status_wrong_password));
                                }
                            }
                        }
                    }
                    else{
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                    }
                }break;
                // Type 805 finishes the tap on flipVerticalButton, which sent command 804 after
                // flipping toggleOn. An int of 0 keeps the new state and shows the on or off text
                // from the selection; any other value flips toggleOn back. While isScrollingLocked
                // is set, the dialog closes but the tag stays "loading", which keeps further taps
                // blocked.
                case 805: {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    if (isScrollingLocked) return;
                    if (ByteUtils.readInt(resp, 0) == 0) {
                        if (flipVerticalButton.isSelected()) {
                            IoCtrl.connect(RealLive00Activity.this, getString(R.string.switch_turned_on));
                        } else {
                            IoCtrl.connect(RealLive00Activity.this, getString(R.string.switch_turned_off));
                        }
                    } else {
                        toggleOn = !toggleOn;
                        flipVerticalButton.setSelected(toggleOn);
                        IoCtrl.connect(RealLive00Activity.this, getString(R.string.operation_failed));
                    }
                    flipVerticalButton.setTag(null);
                }
                break;
                // Sets toggleOn from the int at byte 4, where nonzero means on. This case shows no
                // toast and leaves the tag alone.
                case 807: {
                    toggleOn = ByteUtils.readInt(resp, 4) != 0;
                    flipVerticalButton.setSelected(toggleOn);
                }
                break;
                // Type 881 finishes the mirror tap (command 880). An int of 0 keeps flipMirrorOn
                // and any other value flips it back. The tag is cleared either way, so the button
                // accepts taps again.
                case 881: {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    if (ByteUtils.readInt(resp, 0) == 0) {
                        IoCtrl.connect(RealLive00Activity.this, getString(R.string.operation_success));
                    } else {
                        flipMirrorOn = !flipMirrorOn;
                        flipHorizontalButton.setSelected(flipMirrorOn);
                        IoCtrl.connect(RealLive00Activity.this, getString(R.string.operation_failed));
                    }
                    flipHorizontalButton.setTag(null);
                }
                break;
                // Needs at least 5 bytes. A nonzero byte 4 selects the mirror button.
                case 883: {
                    if (resp.length > 4) {
                        flipMirrorOn = resp[4] != 0;
                        flipHorizontalButton.setSelected(flipMirrorOn);
                    }
                }
                break;
                case 1091: {
                    Log.i("aaaa", "preset_adapter.index:" +ByteUtils.readInt(resp, 0));
                }
                break;
                // Type 4097 answers the six-byte commands sent under that number. Byte 0 echoes
                // the first byte sent (10 save preset, 11 delete, 12 go to, 36 from
                // highQualityRadio), byte 2 carries the preset slot, and byte 6 the status, where
                // 0 means success.
                case 4097: {

                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    Log.i("aaaa", "IOTYPE_USER_IPCAM_PTZ_COMMAND");
                    switch (resp[0]) {
                        // Preset saved: store a snapshot of the current frame as its thumbnail
                        case 10: {
                            if (resp[6] == 0) {
                                IoCtrl.connect(RealLive00Activity.this, getString(R.string.operation_success));

                                // getPresetPath can return null. In that case the device has
                                // confirmed the preset, but no thumbnail is written and a toast
                                // reports the missing path.
                                String path = AppPrefs.getPresetPath(RealLive00Activity.this, deviceId);

                                if (path == null) {
                                    IoCtrl.connect(RealLive00Activity.this, getText(R.string.storage_path_unavailable).toString());
                                    return;
                                }

                                // Slots come from the low_quality_radio path as 0 to 3, so the
                                // name has one digit right before ".png", which getPresetAlbum and
                                // AlbumPathComparator read. Example: preset_2.png has length 12,
                                // and substring(7, 8) is "2".
                                String presetName = "preset_" + resp[2] + ".png";

                                // The thumbnail is the frame on screen when the reply arrives, not
                                // the frame from the moment of the tap.
                                boolean isSuccess = AppPrefs.saveBitmap(cameraView.captureBitmap(), path, presetName);
                                if (isSuccess) {
                                    // Reloading rescans the folder, re-sorts the list and
                                    // refreshes the four slots so the new thumbnail appears.
                                    loadAlbumPhotos(AppPrefs.getPresetPath(RealLive00Activity.this,hostDevice.did ));
                                }
                                Log.i("aaaa", "preset save file:" + presetName);
                                return;
                            }
                            IoCtrl.connect(RealLive00Activity.this, getString(R.string.operation_failed));
                        }
                        break;
                        // Preset deleted: remove its thumbnail
                        case 11: {
                            if (resp[6] == 0) {
                                // selectedIndex was stored by deletePreset. Because getPresetAlbum
                                // matches on the file digit, the slot index and the preset number
                                // are the same value here.
                                AlbumBean albumBean = getPresetAlbum(selectedIndex);
                                if (albumBean != null) {
                                    File file = new File(albumBean.getPath());

                                    if (file.exists()) {
                                        file.delete();
                                    }

                                    // The entry leaves albumBeanLis before refreshAlbumThumbs
                                    // runs, so its slot falls back to the placeholder icon with a
                                    // hidden badge. selectedIndex goes back to -1.
                                    albumBeanLis.remove(albumBean);
                                    selectedIndex = -1;
                                }
                                refreshAlbumThumbs();
                                IoCtrl.connect(RealLive00Activity.this, getString(R.string.operation_success));
                            } else {
                                IoCtrl.connect(RealLive00Activity.this, getString(R.string.operation_failed));
                            }
                        }
                        break;
                        case 12:
                        case 36: {
                            if (resp[6] == 0) {
                                IoCtrl.connect(RealLive00Activity.this, getString(R.string.operation_success));
                            } else {
                                IoCtrl.connect(RealLive00Activity.this, getString(R.string.operation_failed));
                            }
                        }
                        break;
                        default:
                            break;
                    }
                }
                break;
                // Image settings reply
                case 33033: {
                    // Ints at bytes 4, 8, 12 and 16 go into hueValue, brightness, contrast and
                    // frameCount. Each is shown as value plus 50 on a 0 to 100 bar. Example:
                    // brightness -20 puts brightnessBar at 30 and its label at -20.
                    hueValue = ByteUtils.readInt(resp, 4);
                    brightness = ByteUtils.readInt(resp, 8);
                    contrast = ByteUtils.readInt(resp, 12);
                    frameCount = ByteUtils.readInt(resp, 16);
                    brightnessBar.setProgress(brightness + 50);
                    contrastBar.setProgress(contrast + 50);
                    brightnessSlider.setProgress(frameCount + 50);
                    hueSeek.setProgress(hueValue + 50);
                    brightnessLabel.setText(String.valueOf(brightness));
                    batteryText.setText(String.valueOf(contrast));
                    networkStatusText.setText(String.valueOf(frameCount));
                    hintDetailTextView.setText(String.valueOf(hueValue));

                    // The three preset buttons light up only on exact matches: all four values 0
                    // (lowLevelText), all 10 (cancelText) or all 20 (applyText). Any other
                    // combination leaves their highlight as it was.
                    if (hueValue == 0 && brightness == 0 && contrast == 0 && frameCount == 0) {
                        lowLevelText.setSelected(true);
                        applyText.setSelected(false);
                        cancelText.setSelected(false);

                        lowLevelText.setTextColor(getResources().getColor(com.kwad.sdk.R.color.white));
                        applyText.setTextColor(getResources().getColor(R.color.color_text_7c));
                        cancelText.setTextColor(getResources().getColor(R.color.color_text_7c));

                    } else if (hueValue == 10 && brightness == 10 && contrast == 10 && frameCount == 10) {
                        lowLevelText.setSelected(false);
                        cancelText.setSelected(true);
                        applyText.setSelected(false);

                        lowLevelText.setTextColor(getResources().getColor(R.color.color_text_7c));
                        applyText.setTextColor(getResources().getColor(R.color.color_text_7c));
                        cancelText.setTextColor(getResources().getColor(com.kwad.sdk.R.color.white));
                    } else if (hueValue == 20 && brightness == 20 && contrast == 20 && frameCount == 20) {
                        lowLevelText.setSelected(false);
                        cancelText.setSelected(false);
                        applyText.setSelected(true);

                        lowLevelText.setTextColor(getResources().getColor(R.color.color_text_7c));
                        applyText.setTextColor(getResources().getColor(com.kwad.sdk.R.color.white));
                        cancelText.setTextColor(getResources().getColor(R.color.color_text_7c));
                    }
                }
                break;
                // Type 33035 answers a 33034 write from a slider or a preset button. A pending
                // adjustCallback runs once and is then cleared: success commits the slider value
                // to its field, and failure moves the bar back to lastProgress.
                case 33035: {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    if (ByteUtils.readInt(resp,0) == 0) {
                        if (adjustCallback != null) {
                            adjustCallback.onSuccess();
                            adjustCallback = null;
                        }
                        IoCtrl.connect(RealLive00Activity.this, getString(R.string.operation_success));
                    } else {
                        if (adjustCallback != null) {
                            adjustCallback.onFailure();
                            adjustCallback = null;
                        }
                        IoCtrl.connect(RealLive00Activity.this, getString(R.string.operation_failed));
                    }
                }
                break;
                case 33117: {
                    // An int of 1 checks pictureModeRadio; any other value unchecks it.
                    int ledstatus = ByteUtils.readInt(resp, 0);
                    dialogLayout = (ledstatus == 1);
                    pictureModeRadio.setChecked(dialogLayout);
                }
                break;
                case 33119: {
                    // An int of 0 confirms the change. Otherwise dialogLayout is flipped back and
                    // pictureModeRadio follows it.
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    if (ByteUtils.readInt(resp, 0) == 0) {
                        IoCtrl.connect(RealLive00Activity.this, getString(R.string.operation_success));
                    } else {
                        dialogLayout = !dialogLayout;
                        pictureModeRadio.setChecked(dialogLayout);
                        IoCtrl.connect(RealLive00Activity.this, getString(R.string.operation_failed));
                    }
                }
                break;
                // Infrared mode reply, the device counts the modes from 1
                case 33125: {
                    int mode = ByteUtils.readInt(resp, 0);
                    // Only device values 1 to 3 are accepted, and the value minus 1 picks one of
                    // three icons. Example: 3 becomes infraredMode 2, which shows the auto icon.
                    // presetButton stays selected in that case, because only index 1 deselects it.
                    if (mode > 0 && mode < 4) {
                        infraredMode = mode - 1;
                        Log.i("aaaa", "btn_live_infrared.isChecked()0:" + infraredMode);
                        infraredOn = infraredMode != 1;
                        presetButton.setSelected(infraredOn);
                        switch (infraredMode) {
                            case 0:
                                presetButton.setImageResource(R.drawable.btn_live_environ_open);
                                break;
                            case 1:
                                presetButton.setImageResource(R.drawable.btn_live_environ_close);
                                break;
                            case 2:
                                presetButton.setImageResource(R.drawable.btn_live_environ_auto);
                                break;
                        }
                    }
                }
                break;
                case 33127: {
                    // Type 33127 answers the 33126 write from the presetButton dialog, which had
                    // already stored the chosen index in infraredMode. Success only redraws the
                    // icon from that index. Failure shows a toast and does not change infraredMode
                    // back.
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    if (ByteUtils.readInt(resp, 0) == 0) {
                        IoCtrl.connect(RealLive00Activity.this, getString(R.string.operation_success));
                        infraredOn = infraredMode != 1;
                        presetButton.setSelected(infraredOn);
                        switch (infraredMode) {
                            case 0:
                                presetButton.setImageResource(R.drawable.btn_live_environ_open);
                                break;
                            case 1:
                                presetButton.setImageResource(R.drawable.btn_live_environ_close);
                                break;
                            case 2:
                                presetButton.setImageResource(R.drawable.btn_live_environ_auto);
                                break;
                        }
                    } else {
                        IoCtrl.connect(RealLive00Activity.this, getString(R.string.operation_failed));
                    }
                }
                break;
                case 33301: {
                    // Type 33301 answers the 33300 write from backlightButton. The tag is cleared
                    // on both success and failure, so the button accepts taps again.
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    if (ByteUtils.readInt(resp, 0) == 0) {
                        IoCtrl.connect(RealLive00Activity.this, getString(R.string.setting_saved));
                    } else {
                        IoCtrl.connect(RealLive00Activity.this, getString(R.string.operation_failed));
                    }
                    backlightButton.setTag(null);
                }
                break;
                // Signal strength reply
                case 33315: {
                    // The first byte is signed, so values 128 to 255 read as negative and, like 0,
                    // leave the text unchanged. Wi-Fi values above 100 display as 100%, while 4G
                    // devices show the raw value. statusText is bound in requestDeviceStatus.
                    byte rssi = resp[0];
                    Log.i("aaaa", "WIFI_RSSI:" + (int) rssi);
                    selectedChannel = rssi;
                    if(selectedChannel > 0){
                        if(hostDevice.issupport4G) {
                            statusText.setText("4G:" + selectedChannel + "%");
                        } else {
                            statusText.setText("WiFi:" + Math.min(selectedChannel, 100) + "%");
                        }
                    }
                }
                break;
                default:
                    break;
            }
        }
    };

    // onPause posts this task 500 ms after the screen leaves the foreground, unless onResume
    // cancels it first. It returns audio to normal mode, stops the stream through stopLive, resets
    // the zoom marker and label, releases the GL view, and sets cameraView to null. That null is
    // the signal for onResume to rebuild the view and restart the stream.
    private Runnable cleanupTask = new Runnable() {

        @Override
        public void run() {
            getApplicationContext();
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
            stopLive();
            if (cameraView != null) {
                if (gestureBinder != null) {
                    gestureBinder.changeTargetView(RealLive00Activity.this, cameraContainer, cameraView);
                }
                zoomScale = 1.00001f;
                infoText.setVisibility(View.GONE);
                cameraView.releaseGl();
                cameraView = null;
            }
        }
    };

    // Updates the elapsed time as hh:mm:ss every second and blinks the indicator
    private Runnable hideTask2 = new Runnable() {

        @Override
        public void run() {

            // logBuffer is cleared and rebuilt on every tick, then shown in nameText.
            logBuffer.setLength(0);

            // Odd counts hide liveStateIcon and even counts show it, so the indicator blinks once
            // per second.
            if(elapsedSeconds % 2 == 1){
                liveStateIcon.setVisibility(View.GONE);
            }else{
                liveStateIcon.setVisibility(View.VISIBLE);
            }

            // Example: elapsedSeconds 3725 gives hours 1 (flipMode), minutes 2 and seconds 5,
            // shown as 01:02:05. Hours of 100 or more print without padding or limit.
            secondsPart = elapsedSeconds %60;
            minutesPart = elapsedSeconds / 60 % 60;
            flipMode = elapsedSeconds / 3600;

            if(flipMode < 10){
                logBuffer.append("0"+flipMode);
            }else{
                logBuffer.append(flipMode);
            }

            logBuffer.append(":");

            if(minutesPart < 10){
                logBuffer.append("0"+minutesPart);
            }else{
                logBuffer.append(minutesPart);
            }

            logBuffer.append(":");
            if(secondsPart < 10){
                logBuffer.append("0"+secondsPart);
            }else{
                logBuffer.append(secondsPart);
            }

            nameText.setText(logBuffer);
            elapsedSeconds = elapsedSeconds+1;
            // Reposts itself every second until stopLive or toggleRecord removes it. onInitMp4Res
            // posts it when a recording has started.
            uiHandler.postDelayed(this, 1000);
        }
    };

    // onCreate registers this receiver only on API 31 (S) and later, and onDestroy unregisters it
    // under the same check. It moves audio between the speaker, a wired headset and Bluetooth SCO
    // when a headset connects or is plugged in, but only while listening is on.
    BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {

            if (!listenEnabled) {
                return;
            }

            lastUrl = intent.getAction();

            // From API 31 the headset profile queries need BLUETOOTH_CONNECT. Without that
            // permission, the event is ignored.
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(lastUrl)) {
                // 蓝牙耳机连接状态改变

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
                        && ContextCompat.checkSelfPermission(RealLive00Activity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // Reads the adapter's current HEADSET profile state instead of the intent extras.
                // Disconnected falls back to the speakerphone and connected moves audio to SCO.
                // Other states, such as connecting or disconnecting, change nothing.
                if (adapter.getProfileConnectionState(BluetoothHeadset.HEADSET)
                        == BluetoothHeadset.STATE_DISCONNECTED) {

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // 默认使用的扬声器播放
                            {
                                final AudioManager localAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                localAudioManager.stopBluetoothSco();
                                localAudioManager.setBluetoothScoOn(false);
                                localAudioManager.setSpeakerphoneOn(true);
                            }
                        }
                    });
                } else if (BluetoothHeadset.STATE_CONNECTED == adapter.getProfileConnectionState(BluetoothHeadset.HEADSET)) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // 使用蓝牙播放
                            {
                                final AudioManager localAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                localAudioManager.setSpeakerphoneOn(false);
                                localAudioManager.setBluetoothScoOn(true);
                                localAudioManager.startBluetoothSco();
                            }
                        }
                    });
                }
            } else if (AudioManager.ACTION_HEADSET_PLUG.equals(lastUrl)) {
                // 耳机线插入状态改变
                if (intent.hasExtra("state")) {
                    // The state extra is 0 for unplugged and 1 for plugged. The permission check
                    // applies even to this wired event, because the unplug branch queries the
                    // Bluetooth adapter.
                    int state = intent.getIntExtra("state", 0);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
                            && ContextCompat.checkSelfPermission(RealLive00Activity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    // After an unplug, audio goes to a connected Bluetooth headset if there is
                    // one, otherwise to the speakerphone. Plugging in turns the speakerphone off.
                    if (state == 0) {
                        if (adapter != null && BluetoothHeadset.STATE_CONNECTED == adapter.getProfileConnectionState(BluetoothHeadset.HEADSET)) {
                            Log.e("bbbb", "Bluetooth HeadSet DISCONNECTED");
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // 使用蓝牙播放
                                    {
                                        final AudioManager localAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                        localAudioManager.setSpeakerphoneOn(false);
                                        localAudioManager.startBluetoothSco();
                                        localAudioManager.setBluetoothScoOn(true);
                                    }
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // 扬声器播放
                                    {
                                        final AudioManager localAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                        localAudioManager.setSpeakerphoneOn(true);
                                    }
                                }
                            });
                        }
                    } else if (state == 1) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                {
                                    final AudioManager localAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                    localAudioManager.setSpeakerphoneOn(false);
                                }
                            }
                        });
                    }
                }
            }
        }
    };
    private TextView statusText;
    private TextView titleInfoText;
    private ImageView landscapeRecordIcon;
    RelativeLayout rootLayout;
    // Height over width. 0.5625 is 1080/1920, used until the video size reply replaces it.
    private double aspectRatio = 0.5625;
    // Second value in startSpeak's command 6 payload.
    private int speakVolume = 82;
    private float zoomScale = 1.00001F;//缩放比例
    /**
     * 1 = portrait, 2 = landscape; applyOrientation and exitLive branch on these two values.
     */
    private int orientation = 1;
    // Stream quality sent with each live start. 1 shows the HD label and 2 the SD label.
    // changeQuality saves it under deviceId + "_quality".
    private int quality = 2;
    // exitLive sets this so the exit path runs only once, so onPause skips cleanupTask, and so
    // onSnapshot stores the last frame as the device's cover image instead of a user photo.
    // onSnapshot clears it again after that save.
    private boolean finished = false;
    private boolean resumeListen = false;
    private StringBuffer recordTimeBuffer = new StringBuffer();

    // Starts a user snapshot. Without storage permission it forces portrait and offers the
    // settings. captureIcon's tag works as a pending flag: 0 starts a capture, shows a dialog and
    // sets the tag to 1, and a successful save in onSnapshot sets it back to 0. A tap while the
    // tag is 1 only resets it to 0, so the next tap captures again.
    private void toggleCapture() {
        if (!PermissionUtils.hasStoragePermission(this)) {
            // Without the permission, fall back to portrait and ask the user
            setRequestedOrientation(1);
            TipDialog dialog = new TipDialog();
            // The cancel button runs onOrientationLocked (a toast and sensor rotation). The
            // settings button runs onExitCancelled, which stops the stream before opening the
            // app's permission settings.
            dialog.showMessage(this, getText(R.string.dialog_title_tip).toString(), getString(R.string.storage_permission_needed), getText(R.string.dialog_cancel).toString(),
                    getText(R.string.go_to_settings).toString(), view -> onOrientationLocked(dialog, view),
                    view -> onExitCancelled(dialog, view));
            return;
        }
        // isheadflag is set back to true before each capture. toggleListen sets it to false when
        // it finds a connected Bluetooth headset.
        IpCamManager.isheadflag = true;
        if (Integer.parseInt(captureIcon.getTag().toString()) == 0) {
            (loadingDialog = new CountdownProgressDialog(this, getText(R.string.taking_snapshot).toString(), true)).show();
            captureIcon.setTag(Integer.valueOf(1));
            if (orientation == 1) {
                // Both orientations make the same call, and the captured frame is delivered to
                // onSnapshot.
                cameraView.notifySnapshot();
            } else {
                cameraView.notifySnapshot();
            }
        } else {
            captureIcon.setTag(Integer.valueOf(0));
        }
    }

    // Sends command 6 with a payload built from 0, speakVolume (82) and 320, then opens local talk
    // with camManager.speak. The reply arrives as case 6, which rolls everything back if the
    // device reports busy.
    private void startSpeak() {
        byte[] bs = IoCtrl.IntBuffer16C.encode(0, speakVolume, 320);
        CMD_Head head = new CMD_Head(deviceId, 0, 6, bs);
        camManager.sendCmd(head);
        camManager.speak(deviceId, true);
    }

    // Stops everything that streams: local video reading first, then command 3 if the device is
    // online, then listening (command 5), talking (command 7) and any running recording. Callers
    // include exitLive, cleanupTask, onConnect on a disconnect, and each path that opens another
    // screen. Listening, talking and recording are cleared before their commands are sent, so a
    // second call only repeats the video stop and command 3.
    private void stopLive() {
        camManager.readVideo(hostDevice.did, false, (byte) 0, (byte) 0);
        if (hostDevice.online == 2) {
            byte[] bs = IoCtrl.IntBuffer4G.encode(0);
            CMD_Head head = new CMD_Head(deviceId, 0, 3, bs);
            camManager.sendCmd(head);
        }
        if (listenEnabled) {
            listenEnabled = false;
            listenButton.setSelected(false);
            listenIcon.setSelected(listenEnabled);
            // checkDeviceOnline may show a toast or the password dialog. When it returns false,
            // the listening flag and buttons are still reset, but neither command 5 nor
            // listen(false) is sent. For talking, camManager.speak(false) runs even when the
            // device is offline.
            if (checkDeviceOnline(this, hostDevice)) {
                byte[] bs = IoCtrl.IntBuffer4E.encode(0);
                CMD_Head head = new CMD_Head(deviceId, 0, 5, bs);
                camManager.sendCmd(head);
                camManager.listen(deviceId, false);
            }
        }
        if (isVoice) {
            isVoice = false;
            playButton.setSelected(false);
            this.speakIcon.setSelected(isVoice);
            if (checkDeviceOnline(this, hostDevice)) {
                byte[] bs = IoCtrl.IntBuffer4D.encode(0);
                CMD_Head head = new CMD_Head(deviceId, 0, 7, bs);
                camManager.sendCmd(head);
            }
            camManager.speak(deviceId, false);
        }
        // Stop a running recording
        if (Integer.parseInt(recordButton.getTag().toString()) == 1) {
            // toggleRecord sent command 4 to get audio for the recording while listening was off,
            // so the matching command 5 goes out here. The record directory, not the original file
            // name, is passed when the recorder is closed.
            if (!listenEnabled) {
                byte[] bs = IoCtrl.IntBuffer4E.encode(0);
                CMD_Head head = new CMD_Head(deviceId, 0, 5, bs);
                camManager.sendCmd(head);
            }
            recordButton.setTag(Integer.valueOf(0));
            String recordPath = AppPrefs.getRecordDir(this, deviceId);
            camManager.startRecode(deviceId, false, recordPath, 0, 0);
            controlPanel.setVisibility(View.GONE);
            uiHandler.removeCallbacks(hideTask2);
            recordTimeBuffer.setLength(0);
            elapsedSeconds = 0;
            IoCtrl.connect(this, getString(R.string.recording_saved));
        }
        Log.i("aaaa", "stopLive done");
    }

    // Sends command 7 and closes local talk. The talk button uses it when isVoice is already true,
    // and case 7 clears the tags afterwards.
    private void stopSpeak() {
        byte[] bs = IoCtrl.IntBuffer4D.encode(0);
        CMD_Head head = new CMD_Head(deviceId, 0, 7, bs);
        camManager.sendCmd(head);
        camManager.speak(deviceId, false);
    }

    // Lays out the screen for a Configuration orientation value: 2 is landscape and 1 is portrait.
    // Any other value skips both branches but still runs the zoom reset and gesture rebind at the
    // end. It runs from onConfigurationChanged and from each onResume, setting controlsVisible to
    // true and showing mainLayout so hidden controls return after a rotation.
    private void applyOrientation(int newOrientation) {
        controlsVisible = true;
        View overlay = this.mainLayout;
        if (overlay != null) {
            overlay.setVisibility(View.VISIBLE);
        }
        // Landscape hides the toolbar, title, fullscreen icon, bottom controls and diagnostics. It
        // shows the back button and the footer, and shows the PTZ pad only for PTZ devices the
        // user may control.
        if (newOrientation == 2) {
            View statusBar = dividerView;
            if (statusBar != null) {
                statusBar.setVisibility(View.GONE);
            }
            View toolbarView = toolbar;
            if (toolbarView != null) {
                toolbarView.setVisibility(View.GONE);
            }
            View title = titleText;
            if (title != null) {
                title.setVisibility(View.GONE);
            }
            View backButton = this.actionButton;
            if (backButton != null) {
                backButton.setVisibility(View.VISIBLE);
            }
            ImageView view = fullscreenIcon;
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            View view1 = bottomPanel;
            if (view1 != null) {
                view1.setVisibility(View.GONE);
            }
            View controlBar = this.footerLayout;
            if (controlBar != null) {
                controlBar.setVisibility(View.VISIBLE);
            }
            View ptz = this.dialogContainer;
            if (ptz != null) {
                HostDevBean bean = hostDevice;
                ptz.setVisibility(bean.issupportptzflag && (!bean.isShareDevice || bean.access == 1) ? View.VISIBLE : View.GONE);
            }
            View controls = controlLayout;
            if (controls != null) {
                controls.setVisibility(View.GONE);
            }
            View view2 = listPanel;
            if (view2 != null) {
                view2.setVisibility(View.GONE);
            }
            setFullscreen(true);
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
            Log.i("aaaa", "ORIENTATION_land w:" + screenWidth + "--h:" + screenHeight + "--ratio:" + aspectRatio);
            orientation = 2;
            TextureCameraView camera = cameraView;
            if (camera != null) {
                // screenWidth is not refreshed in this branch, so the portrait width becomes the
                // view's height. Example: 1080 with ratio 0.5625 gives a 1920x1080 view.
                int width = screenWidth;
                camera.setAutoSize((int) (width / aspectRatio), width, false);
            }
            // -1 is MATCH_PARENT, so the camera container fills the screen.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
            View container = cameraContainer;
            if (container != null) {
                container.setLayoutParams(params);
            }
            // Landscape quality menu: 90 dp wide and WRAP_CONTENT (-2) high. It sits 120 dp from
            // the top, left of footer_layout (rule 0 is LEFT_OF), with a -40 dp right margin that
            // pulls it toward the footer.
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(dp2px(90), -2);
            params1.topMargin = dp2px(120);
            params1.rightMargin = dp2px(-40);
            params1.addRule(0, R.id.footer_layout);
            View view3 = calendarPanel;
            if (view3 != null) {
                view3.setLayoutParams(params1);
            }
        } else if (newOrientation == 1) {
            View statusBar = dividerView;
            if (statusBar != null) {
                statusBar.setVisibility(View.VISIBLE);
            }
            View toolbarView = toolbar;
            if (toolbarView != null) {
                toolbarView.setVisibility(View.VISIBLE);
            }
            View title = titleText;
            if (title != null) {
                title.setVisibility(View.VISIBLE);
            }
            View backButton = this.actionButton;
            if (backButton != null) {
                backButton.setVisibility(View.GONE);
            }
            if (HostFragment.promptShown) {
                View view = listPanel;
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
            }
            View view = bottomPanel;
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            View controlBar = this.footerLayout;
            if (controlBar != null) {
                controlBar.setVisibility(View.GONE);
            }
            View ptz = this.dialogContainer;
            if (ptz != null) {
                ptz.setVisibility(View.GONE);
            }
            View controls = controlLayout;
            if (controls != null) {
                controls.setVisibility(View.VISIBLE);
            }
            setFullscreen(false);
            ImageView view1 = fullscreenIcon;
            if (view1 != null) {
                view1.setVisibility(View.VISIBLE);
            }
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
            // The display size is read only in portrait, so the stored width is the portrait short
            // side that both branches use.
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
            Log.i("aaaa", "ORIENTATION_PORTRAIT w:" + screenWidth + "--h:" + screenHeight);
            orientation = 1;
            TextureCameraView camera = cameraView;
            if (camera != null) {
                int width = screenWidth;
                camera.setAutoSize(width, (int) (width * aspectRatio), false);
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -2);
            // The container height follows the video shape: 1080 * 0.5625 = 607.5, which truncates
            // to 607.
            params.height = (int) ((params.width = screenWidth) * aspectRatio);
            View container = cameraContainer;
            if (container != null) {
                container.setLayoutParams(params);
            }
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(dp2px(90), -2);
            params1.leftMargin = 0;
            // Rule 2 is ABOVE, so in portrait the quality menu sits just above bottom_panel.
            params1.addRule(2, R.id.bottom_panel);
            View view2 = calendarPanel;
            if (view2 != null) {
                view2.setLayoutParams(params1);
            }
        }
        // collectFlags parses the tags of recordButton, durationText and captureIcon. Each tag
        // must already hold an integer string, or parseInt throws.
        Map state = collectFlags();
        GestureViewBinder binder = gestureBinder;
        if (binder != null) {
            TextureCameraView camera = cameraView;
            if (camera != null) {
                // The gesture helper is pointed at videoContainer and the camera view, zoomScale
                // goes back to the 1.00001 marker, and the zoom label is hidden, so no zoom
                // carries over into the new layout.
                binder.changeTargetView(this, videoContainer, camera);
            }
        }
        zoomScale = 1.00001F;
        infoText.setVisibility(View.GONE);
        logParams(state);
    }

    // Decides how the screen is left. A push launch with no MainActivity alive releases the view,
    // finishes, and 300 ms later calls unInitAll and kills the process; in landscape it only
    // rotates to portrait. Otherwise, portrait finishes once, after stopLive and a last snapshot
    // that onSnapshot saves as the cover image. Landscape only rotates to portrait and hands
    // rotation back to the sensor (4) two seconds later, so leaving takes a second back press.
    private void exitLive() {
        getApplicationContext();
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setMode(0);
        HostDevBean bean = hostDevice;
        if (bean != null) {
            StorageProxy obsManager = bean.obsManager;
            if (obsManager != null) {
                // The listener on the device's storage manager is cleared and the signal poll is
                // removed before any branch runs.
                obsManager.setListener(null);
            }
        }
        if (hostDevice != null) {
            uiHandler.removeCallbacks(hideControlsTask);
        }
        if (isMuted && MainActivity.instance == null) {
            if (orientation == 2) {
                setRequestedOrientation(1);
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RealLive00Activity.this.setRequestedOrientation(4);
                    }
                }, 2000L);
                return;
            }
            // Setting finished makes onPause skip cleanupTask. finish() and the delayed shutdown
            // both sit inside the cameraView check.
            finished = true;
            if (cameraView != null) {
                Log.i("aaaa", "liveview finish");
                cameraView.releaseGl();
                // No main screen behind this one: shut the whole process down
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RealLive00Activity.this.camManager.unInitAll();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }, 300L);
                finish();
            }
            return;
        }
        if (orientation == 1) {
            // Guards against a second exit, for example a back press while the first exit is still
            // finishing.
            if (finished) {
                return;
            }
            finished = true;
            stopLive();
            TextureCameraView camera = cameraView;
            if (camera != null) {
                if (hostDevice.online == 2) {
                    // The final frame is requested only while the device is online. With finished
                    // set, onSnapshot writes it as snapshot.png instead of a timestamped photo.
                    camera.notifySnapshot();
                }
                cameraView.setOpenGLCamraInterface(null);
                cameraView.releaseGl();
            }
            Log.i("aaaa", "===========RealLive00Activity.this.finish()====");
            finish();
        } else {
            // Leave landscape first instead of closing
            setRequestedOrientation(1);
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    RealLive00Activity.this.setRequestedOrientation(4);
                }
            }, 2000L);
        }
    }

    // Switches stream quality: 1 shows the HD label and 2 the SD label. It refuses during a
    // recording and ignores a request for the current value. The stream is stopped (command 3,
    // readVideo off, listening paused with command 5). 300 ms later it restarts with command 1
    // carrying the new quality, using stream type 2 if listening was on and streamType otherwise.
    // The choice is saved per device.
    private void changeQuality(int q) {
        if (Integer.parseInt(recordButton.getTag().toString()) == 1) {
            IoCtrl.connect(this, getString(R.string.stop_recording_first));
            return;
        }
        if (checkDeviceOnline(this, hostDevice)) {
            if (q == quality) {
                return;
            }
            (loadingDialog = new CountdownProgressDialog(this, getText(R.string.please_wait).toString(), true)).show();
            if (q == 1) {
                durationText.setContentDescription(getString(R.string.quality_hd));
                errorLabelText.setContentDescription(getString(R.string.quality_hd));
            } else {
                durationText.setContentDescription(getString(R.string.quality_sd));
                errorLabelText.setContentDescription(getString(R.string.quality_sd));
            }
            // quality changes before the delayed restart, so later calls to requestLiveStart in
            // this session use it as well.
            quality = q;
            byte[] bs = IoCtrl.IntBuffer4G.encode(0);
            CMD_Head head = new CMD_Head(deviceId, 0, 3, bs);
            camManager.sendCmd(head);
            camManager.readVideo(hostDevice.did, false, (byte) 0, (byte) 0);
            // listenEnabled stays true here. That is how the delayed restart knows to resume
            // listening and to request stream type 2.
            if (listenEnabled) {
                resumeListen = true;
                byte[] bs1 = IoCtrl.IntBuffer4E.encode(0);
                CMD_Head head1 = new CMD_Head(deviceId, 0, 5, bs1);
                camManager.sendCmd(head1);
                camManager.listen(deviceId, false);
            }
            // Restart the stream with the new quality
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The menu closes and both quality labels reset before the start command is
                    // sent.
                    View view = RealLive00Activity.this.durationText;
                    Integer integer = 0;
                    view.setTag(integer);
                    RealLive00Activity.this.errorLabelText.setTag(integer);
                    RealLive00Activity.this.durationText.setSelected(false);
                    RealLive00Activity.this.errorLabelText.setSelected(false);
                    RealLive00Activity.this.durationText.setText(RealLive00Activity.this.quality == 2 ? R.string.quality_sd : R.string.quality_hd);
                    RealLive00Activity.this.errorLabelText.setText(RealLive00Activity.this.quality == 2 ? R.string.quality_sd : R.string.quality_hd);
                    RealLive00Activity.this.calendarPanel.setVisibility(View.GONE);
                    AppPrefs.putInt(RealLive00Activity.this, RealLive00Activity.this.deviceId + "_quality", RealLive00Activity.this.quality);
                    if (RealLive00Activity.this.listenEnabled) {
                        byte[] bs2 = IoCtrl.IntBuffer20.encode(q, 2, 0);
                        CMD_Head head2 = new CMD_Head(RealLive00Activity.this.deviceId, 0, 1, bs2);
                        RealLive00Activity.this.camManager.sendCmd(head2);
                        RealLive00Activity.this.camManager.listen(RealLive00Activity.this.deviceId, true);
                    } else {
                        byte[] bs2 = IoCtrl.IntBuffer20.encode(q, RealLive00Activity.this.streamType, 0);
                        CMD_Head head2 = new CMD_Head(RealLive00Activity.this.deviceId, 0, 1, bs2);
                        RealLive00Activity.this.camManager.sendCmd(head2);
                    }
                    RealLive00Activity.this.camManager.readVideo(RealLive00Activity.this.hostDevice.did, true, (byte) 0, (byte) 0);
                }
            }, 300L);
        }
    }

    // The index is the digit just before the four-character file extension
    private AlbumBean getPresetAlbum(int index) {
        // Scans albumBeanLis in order and returns the first entry whose digit equals index, or
        // null when no file has that digit. A path with a non-digit in that position throws
        // NumberFormatException. loadAlbumPhotos admits only .png files, whose four-character
        // extension puts the digit at length - 5.
        for (AlbumBean bean : (ArrayList<AlbumBean>) albumBeanLis) {
            if (index == Integer.parseInt(bean.getPath()
                    .substring(bean.getPath().length() - 5, bean.getPath().length() - 4))) {
                return bean;
            }
        }
        return null;
    }

    // Rounds dp times density. At density 2.75, 90 dp is 247.5, which rounds to 248 px.
    private int dp2px(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private void setFullscreen(boolean fullscreen) {
        if (fullscreen) {
            WindowUtil.hideSystemBars(getWindow());
        } else {
            WindowUtil.showSystemBars(getWindow());
        }
    }

    // Sends the settings queries that fill the live controls, then starts the signal poll. Shared
    // devices without access 1 skip the queries. Owners always get 33124 and 806, plus 33116,
    // 33032 or 882 when the LED, video-effect or flip/mirror flag is set. uiHandler handles the
    // replies.
    private void requestDeviceStatus() {
        HostDevBean bean = hostDevice;
        if (!bean.isShareDevice || bean.access == 1) {
            if (bean.issupportledstatusmodeflag) {
                byte[] bs = IoCtrl.IntPacketBytes4.encode(0);
                CMD_Head head = new CMD_Head(deviceId, 0, 33116, bs);
                camManager.sendCmd(head);
            }
            byte[] bs = SettingsQuery.create(0);
            CMD_Head head = new CMD_Head(deviceId, 0, 33124, bs);
            camManager.sendCmd(head);
            if (hostDevice.issupportvideoeffectflag) {
                byte[] bs1 = IoCtrl.IntPacket4.encode(0);
                CMD_Head head1 = new CMD_Head(deviceId, 0, 33032, bs1);
                camManager.sendCmd(head1);
            }
            byte[] bs1 = IoCtrl.IntBytes8C.encode(0);
            CMD_Head head1 = new CMD_Head(deviceId, 0, 806, bs1);
            camManager.sendCmd(head1);
            if (hostDevice.issupportflipmirrorflag) {
                byte[] bs2 = IoCtrl.IntBytes8B.encode(0);
                CMD_Head head2 = new CMD_Head(deviceId, 0, 882, bs2);
                camManager.sendCmd(head2);
            }
        }
        (statusText = (TextView) findViewById(R.id.wifi_text)).setVisibility(View.VISIBLE);
        // The status request is sent for every device, and the timeout task runs if 8 s pass.
        // exitLive removes it.
        byte[] bs = IoCtrl.IntBytes4C.encode(0);
        CMD_Head head = new CMD_Head(deviceId, 0, 33314, bs);
        camManager.sendCmd(head);
        uiHandler.postDelayed(hideControlsTask, 8000L);
    }

    // Opens cloud storage unless it is blocked. The unsupported dialog appears only when the
    // device flag is false and the stored did + "_iscloudrecordflag" pref is the string "false",
    // so a missing pref lets the user through. Shared devices get a toast instead. Before leaving,
    // stopLive runs and isPlaying2 is set, so onPause skips cleanupTask and onResume restarts the
    // stream.
    private void openCloudStorage() {
        String cloudFlagStr = AppPrefs.getPref(this, hostDevice.did + "_iscloudrecordflag");
        if (!hostDevice.iscloudrecordflag && "false".equals(cloudFlagStr)) {
            ConfirmDialog dialog = ConfirmDialog.getInstance();
            dialog.show(this, getString(R.string.dialog_title_tip), getString(R.string.cloud_not_supported), getString(R.string.dialog_got_it), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            return;
        }
        HostDevBean bean = hostDevice;
        if (bean != null && bean.isShareDevice) {
            IoCtrl.connect(this, getString(R.string.share_device_no_permission));
            return;
        }
        stopLive();
        isPlaying2 = true;
        //云存储页面
        Intent intent = new Intent(this, CloudStorageActivity.class);
        intent.putExtra("did", hostDevice.did);
        intent.putExtra("dev_name", hostDevice.name);
        startActivity(intent);
    }

    private ImageView liveStateIcon;
    private LinearLayout bottomPanel2;
    // Its tag must parse as an integer: 0 when idle and 1 while a snapshot is pending (see
    // toggleCapture and onSnapshot).
    private ImageView captureIcon;
    private TextView progressText;
    private ImageButton actionButton;
    private LinearLayout bottomBar2;
    private LinearLayout presetPanel2;
    private RelativeLayout cameraContainer2;
    private ImageView albumBadge0;
    private ImageView albumBadge1;
    private ImageView albumBadge2;
    private ImageView albumBadge3;
    private ImageView albumThumb0;
    private ImageView albumThumb1;
    private ImageView albumThumb2;
    private ImageView albumThumb3;
    private RelativeLayout presetPanel1;
    private RelativeLayout dialogContainer;
    private TextView brightnessText;
    private View loadingOverlay;

    // Binds views and wires listeners, then sets visibility from the device's capability flags and
    // sharing rights. It fills the diagnostic panel when enabled, attaches the camera view to the
    // device's P2P API, and builds the infrared option list. If the P2P API is missing, it
    // finishes the activity and returns early, leaving the option list empty.
    private void initViews(int orientation) {
        dividerView = findViewById(R.id.divider_view);
        toolbar = findViewById(R.id.toolbar);
        titleText = findViewById(R.id.title_text);
        titleText.setText(deviceName);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_toolbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitLive();
            }
        });

        videoContainer = findViewById(R.id.video_container);
        // On API 35 and later, the video container is kept clear of the status and navigation bars
        // by copying their insets into its margins, and the insets are then consumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(videoContainer, new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                    Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                    Insets navigationInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());

                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                    params.topMargin = systemInsets.top;
                    params.bottomMargin = navigationInsets.bottom;
                    v.setLayoutParams(params);

                    return insets.consumeSystemWindowInsets();
                }
            });
        }

        contentLayout = findViewById(R.id.content_layout);
        listenButton = findViewById(R.id.listen_button);
        playButton = findViewById(R.id.play_button);
        pictureModeRadio = findViewById(R.id.picture_mode_radio);

        presetButton = findViewById(R.id.preset_button);
        imageTabButton = findViewById(R.id.image_tab_button);
        flipVerticalButton = findViewById(R.id.flip_vertical_button);
        flipHorizontalButton = findViewById(R.id.flip_horizontal_button);
        backlightButton = findViewById(R.id.backlight_button);

        listenButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        pictureModeRadio.setOnClickListener(this);

        presetButton.setOnClickListener(this);
        imageTabButton.setOnClickListener(this);
        flipVerticalButton.setOnClickListener(this);
        flipHorizontalButton.setOnClickListener(this);
        backlightButton.setOnClickListener(this);

        bottomBar2 = findViewById(R.id.bottom_bar2);
        presetPanel2 = findViewById(R.id.preset_panel2);
        settingsPanel = findViewById(R.id.settings_panel);

        bottomBar2.setOnClickListener(this);
        presetPanel2.setOnClickListener(this);
        settingsPanel.setOnClickListener(this);

        albumTabButton = findViewById(R.id.album_tab_button);
        albumTabButton.setOnClickListener(this);


        //预置点区域
        dialogContainer = findViewById(R.id.dialog_container);
        presetPanel1 = findViewById(R.id.preset_panel1);

        albumBadge0 = findViewById(R.id.album_badge0);
        albumBadge1 = findViewById(R.id.album_badge1);
        albumBadge2 = findViewById(R.id.album_badge2);
        albumBadge3 = findViewById(R.id.album_badge3);

        albumThumb0 = findViewById(R.id.album_thumb0);
        albumThumb1 = findViewById(R.id.album_thumb1);
        albumThumb2 = findViewById(R.id.album_thumb2);
        albumThumb3 = findViewById(R.id.album_thumb3);

        albumBadge0.setOnClickListener(this);
        albumBadge1.setOnClickListener(this);
        albumBadge2.setOnClickListener(this);
        albumBadge3.setOnClickListener(this);

        albumThumb0.setOnClickListener(this);
        albumThumb1.setOnClickListener(this);
        albumThumb2.setOnClickListener(this);
        albumThumb3.setOnClickListener(this);

        albumHint = findViewById(R.id.album_hint);
        albumHint.setOnClickListener(this);

        liveLayout = findViewById(R.id.live_layout);
        cameraContainer2 = findViewById(R.id.camera_container2);
        cameraContainer2.setOnClickListener(this);

        cloudPanel = findViewById(R.id.cloud_panel);
        toolPanelLayout = findViewById(R.id.tool_panel_layout);
        // Shared devices never get the cloud entry or the LED switch. Access 1 unlocks the
        // capability-gated controls as for owners, and any other access value hides them all.
        // Owners see presetPanel1 and presetButton whatever the flags say.
        if (hostDevice.isShareDevice) {
            //根据权限隐藏相应的按钮
            pictureModeRadio.setEnabled(false);
            cameraContainer2.setVisibility(View.GONE);
            if (hostDevice.access == 1) {
                albumTabButton.setVisibility(hostDevice.issupportptzflag ? View.VISIBLE : View.GONE);
                imageTabButton.setVisibility(hostDevice.issupportvideoeffectflag ? View.VISIBLE : View.GONE);
                presetPanel1.setVisibility(hostDevice.issupportpresetflag ? View.VISIBLE : View.GONE);
                flipHorizontalButton.setVisibility(hostDevice.issupportflipmirrorflag ? View.VISIBLE : View.GONE);
                presetButton.setVisibility(View.VISIBLE);
                backlightButton.setVisibility(hostDevice.issupportmanualalarmflag ? View.VISIBLE : View.GONE);
            } else {
                albumTabButton.setVisibility(View.GONE);
                imageTabButton.setVisibility(View.GONE);
                presetPanel1.setVisibility(View.GONE);
                presetButton.setVisibility(View.GONE);
                flipHorizontalButton.setVisibility(View.GONE);
                flipVerticalButton.setVisibility(View.GONE);
                backlightButton.setVisibility(View.GONE);
            }
        } else {
            presetButton.setVisibility(View.VISIBLE);
            pictureModeRadio.setEnabled(hostDevice.issupportledstatusmodeflag);
            imageTabButton.setVisibility(hostDevice.issupportvideoeffectflag ? View.VISIBLE : View.GONE);
            backlightButton.setVisibility(hostDevice.issupportmanualalarmflag ? View.VISIBLE : View.GONE);
            albumTabButton.setVisibility(hostDevice.issupportptzflag ? View.VISIBLE : View.GONE);
            presetPanel1.setVisibility(View.VISIBLE);
            flipHorizontalButton.setVisibility(hostDevice.issupportflipmirrorflag ? View.VISIBLE : View.GONE);
        }

        cameraContainer = findViewById(R.id.camera_container);
        cameraView = findViewById(R.id.cameraview_rgb);
        rewindIcon = findViewById(R.id.rewind_icon);
        infoText = findViewById(R.id.info_text);
        captureIcon = findViewById(R.id.capture_icon);
        recordButton = findViewById(R.id.record_button);
        durationText = findViewById(R.id.duration_text);
        hintText = findViewById(R.id.hint_text);
        liveStateIcon = findViewById(R.id.live_state_icon);
        loadingGif = findViewById(R.id.loading_gif);
        loadingText = findViewById(R.id.loading_text);
        listPanel = findViewById(R.id.list_panel);
        onlineStatusText = findViewById(R.id.online_status_text);
        connectModeText = findViewById(R.id.connect_mode_text);
        remoteIpText = findViewById(R.id.remote_ip_text);
        remotePortText = findViewById(R.id.remote_port_text);
        localIpText = findViewById(R.id.local_ip_text);
        localPortText = findViewById(R.id.local_port_text);
        errorCodeText = findViewById(R.id.error_code_text);
        if (HostFragment.promptShown) {
            listPanel.setVisibility(View.VISIBLE);
            DeviceInfo device = camManager.getsessioninfo(deviceId);
            switch (hostDevice.online) {
                case 0:
                    onlineStatusText.setText(getString(R.string.label_status) + " " + getString(R.string.status_offline));
                    break;
                case 1:
                    onlineStatusText.setText(getString(R.string.label_status) + " " + getString(R.string.status_connecting));
                    break;
                case 2:
                    onlineStatusText.setText(getString(R.string.label_status) + " " + getString(R.string.status_online));
                    break;
                case 3:
                    onlineStatusText.setText(getString(R.string.label_status) + " " + getString(R.string.status_wrong_password));
                    break;
            }
            errorCodeText.setText(getString(R.string.label_error_code) + " " + device.error);
            remoteIpText.setText(getString(R.string.label_remote_ip) + " " + device.remoteip);
            remotePortText.setText(getString(R.string.label_remote_port) + " " + device.remoteport);
            localIpText.setText(getString(R.string.label_local_ip) + " " + device.localip);
            localPortText.setText(getString(R.string.label_local_port) + " " + device.localport);
            switch (device.mode) {
                case 0:
                    connectModeText.setText(getString(R.string.label_connect_mode) + " " + "P2P");
                    break;
                case 1:
                    connectModeText.setText(getString(R.string.label_connect_mode) + " " + "Relay");
                    break;
                case 2:
                    connectModeText.setText(getString(R.string.label_connect_mode) + " " + "Lan");
                    break;
            }
        }

        calendarPanel = findViewById(R.id.calendar_panel);
        controlPanel = findViewById(R.id.control_panel);

        nameText = findViewById(R.id.name_text);
        videoContainer = findViewById(R.id.video_container);
        progressText = findViewById(R.id.progress_text);
        hdQualityText = findViewById(R.id.hd_quality_text);
        actionButton = findViewById(R.id.action_button);
        actionButton.setOnClickListener(this);
        rewindIcon.setOnClickListener(this);

        bottomBar = findViewById(R.id.record_button_layout);
        controlLayout = findViewById(R.id.control_layout);
        bottomPanel2 = findViewById(R.id.bottom_panel2);
        bottomBar.setOnClickListener(this);
        controlLayout.setOnClickListener(this);
        bottomPanel2.setOnClickListener(this);

        clockText = findViewById(R.id.clock_text);
        bitrateText = findViewById(R.id.bitrate_text);
        albumPanel = findViewById(R.id.album_panel);

        fullscreenIcon = findViewById(R.id.fullscreen_icon);
        recordIcon = findViewById(R.id.record_icon);
        snapshotIcon = findViewById(R.id.snapshot_icon);
        muteIcon = findViewById(R.id.mute_icon);
        pressIndicatorOne = findViewById(R.id.press_indicator_one);
        pressIndicatorTwo = findViewById(R.id.press_indicator_two);
        lockIcon = findViewById(R.id.lock_icon);
        audioIcon = findViewById(R.id.audio_icon);


        // Each detector wraps a PositionGestureListener built with an index from 0 to 3 and this
        // activity as its callback. onTapUpEvent and onLongPressEvent receive an index and pass it
        // to selectLiveMode, which maps 0 and 1 to the codes vertical flings use and 2 and 3 to
        // the horizontal ones.
        GestureDetector gestureDetector0 = new GestureDetector(this, new PositionGestureListener(0, this));
        GestureDetector gestureDetector1 = new GestureDetector(this, new PositionGestureListener(1, this));
        GestureDetector gestureDetector2 = new GestureDetector(this, new PositionGestureListener(2, this));
        GestureDetector gestureDetector3 = new GestureDetector(this, new PositionGestureListener(3, this));

        // Index per view: fullscreenIcon 0, muteIcon 1, recordIcon 2, snapshotIcon 3. The overlay
        // views below reuse the same detectors, so each overlay moves in the same direction as its
        // icon.
        fullscreenIcon.setOnTouchListener((v, event) -> onTouchPressOne(gestureDetector0, v, event));
        recordIcon.setOnTouchListener((v, event) -> onTouchPressTwo(gestureDetector2, v, event));
        snapshotIcon.setOnTouchListener((v, event) -> onTouchPressThree(gestureDetector3, v, event));
        muteIcon.setOnTouchListener((v, event) -> onTouchPressFour(gestureDetector1, v, event));


        highQualityRadio = findViewById(R.id.high_quality_radio);
        lowQualityRadio = findViewById(R.id.low_quality_radio);
        highQualityRadio.setOnClickListener(this);
        lowQualityRadio.setOnClickListener(this);

        lightRow = findViewById(R.id.light_row);
        batteryText = findViewById(R.id.battery_text);
        brightnessText = findViewById(R.id.brightness_text);
        brightnessText.setOnClickListener(this);
        batteryText.setOnClickListener(this);

        brightnessLabel = findViewById(R.id.brightness_label);
        networkStatusText = findViewById(R.id.network_status_text);
        lightTextTwo = findViewById(R.id.light_text_two);
        hintDetailTextView = findViewById(R.id.hint_detail_text_view);

        brightnessBar = findViewById(R.id.brightness_bar);
        contrastBar = findViewById(R.id.contrast_bar);
        brightnessSlider = findViewById(R.id.brightness_slider);
        hueSeek = findViewById(R.id.hue_seek);

        // Each bar runs from 0 to 100 with a midpoint of 50, which stands for device value 0.
        brightnessBar.setMax(100);
        contrastBar.setMax(100);
        brightnessSlider.setMax(100);
        hueSeek.setMax(100);

        brightnessBar.setOnSeekBarChangeListener(new ImageAdjustListener());
        contrastBar.setOnSeekBarChangeListener(new ImageAdjustListener());
        brightnessSlider.setOnSeekBarChangeListener(new ImageAdjustListener());
        hueSeek.setOnSeekBarChangeListener(new ImageAdjustListener());

        lowLevelText = findViewById(R.id.low_level_text);
        applyText = findViewById(R.id.apply_text);
        cancelText = findViewById(R.id.cancel_text);

        lowLevelText.setOnClickListener(this);
        applyText.setOnClickListener(this);
        cancelText.setOnClickListener(this);

        bottomPanel = findViewById(R.id.bottom_panel);

        mainLayout = findViewById(R.id.main_layout);

        footerLayout = findViewById(R.id.footer_layout);
        listenIcon = findViewById(R.id.listen_icon);
        speakIcon = findViewById(R.id.speak_icon);
        errorLabelText = findViewById(R.id.error_label_text);
        previewImage = findViewById(R.id.preview_image);
        focusIcon = findViewById(R.id.focus_icon);
        infoView = findViewById(R.id.info_view);
        liveView = findViewById(R.id.live_view);
        blankView = findViewById(R.id.blank_view);
        loadingOverlay = findViewById(R.id.loading_overlay);

        listenIcon.setOnClickListener(this);
        speakIcon.setOnClickListener(this);
        errorLabelText.setOnClickListener(this);
        previewImage.setOnClickListener(this);
        focusIcon.setOnClickListener(this);

        //surfaceView 处理手势
        infoView.setOnTouchListener((v, event) -> onTouchOverlayOne(gestureDetector0, v, event));
        liveView.setOnTouchListener((v, event) -> onTouchOverlayTwo(gestureDetector2, v, event));
        blankView.setOnTouchListener((v, event) -> onTouchOverlayThree(gestureDetector3, v, event));
        loadingOverlay.setOnTouchListener((v, event) -> onTouchOverlayFour(gestureDetector1, v, event));
        progressText.setOnClickListener(this);
        hdQualityText.setOnClickListener(this);

        loadingLayout = findViewById(R.id.loading_layout);


        //播放视频
        camManager.setRealLiveInfoInterface(deviceId, this);
        Base_P2P_Api base_p2P_api = camManager.getP2pApi(deviceId);
        if (base_p2P_api == null) {
            String info = "--hostDevBean.did:" + hostDevice.did + "--base_p2P_api:null";
            Log.i("aaaa", info);
            finish();
            return;
        }
        base_p2P_api.setFrameChangeInterface(cameraView);
        camManager.useHardWayDecode(deviceId, 2);
        cameraView.updateDid(base_p2P_api);
        cameraView.setOpenGLCamraInterface(this);
        // Devices whose did starts with "EIOT" also set the view's decode mode to 2.
        if (hostDevice.did.startsWith("EIOT"))
            cameraView.setDecodeMode(2);

        SelectDetailBean fullBean = new SelectDetailBean();
        fullBean.setIsCheck(false);
        SelectDetailBean autoBean = new SelectDetailBean();
        autoBean.setIsCheck(false);
        SelectDetailBean infraredBean = new SelectDetailBean();
        infraredBean.setIsCheck(false);

        // The list order is the index the infrared dialog uses, which is sent as index + 1 in
        // command 33126. Double-light devices get different labels for the same three positions.
        if (hostDevice.issupportDoubleLight) {
            fullBean.setDes(getString(R.string.light_mode_full_color));
            autoBean.setDes(getString(R.string.light_mode_auto));
            infraredBean.setDes(getString(R.string.light_mode_infrared));
        } else {
            fullBean.setDes(getString(R.string.go_to_settings));
            autoBean.setDes(getString(R.string.light_mode_smart));
            infraredBean.setDes(getString(R.string.light_mode_night_vision));
        }
        detailBeans.add(fullBean);
        detailBeans.add(autoBean);
        detailBeans.add(infraredBean);
    }

    // Shows the press indicator while a finger is down and forwards each event to the direction
    // detector. On release, if a long press started continuous movement (gestureActive), startLive
    // sends setStreamParams(0, 1). Returning true keeps the view receiving the whole gesture. The
    // other three onTouchPress methods follow the same pattern with their own indicator.
    private boolean onTouchPressOne(GestureDetector detector, View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pressIndicatorOne.setVisibility(View.VISIBLE);
        }
        detector.onTouchEvent(event);

        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (gestureActive) {
                gestureActive = false;
                startLive();
            }
            pressIndicatorOne.setVisibility(View.GONE);
        }
        return true;

    }

    private boolean onTouchPressTwo(GestureDetector detector, View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pressIndicatorTwo.setVisibility(View.VISIBLE);
        }
        detector.onTouchEvent(event);

        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (gestureActive) {
                gestureActive = false;
                startLive();
            }
            pressIndicatorTwo.setVisibility(View.GONE);
        }
        return true;
    }

    private boolean onTouchPressThree(GestureDetector detector, View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lockIcon.setVisibility(View.VISIBLE);
        }
        detector.onTouchEvent(event);

        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (gestureActive) {
                gestureActive = false;
                startLive();
            }
            lockIcon.setVisibility(View.GONE);
        }
        return true;
    }

    private boolean onTouchPressFour(GestureDetector detector, View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            audioIcon.setVisibility(View.VISIBLE);
        }
        detector.onTouchEvent(event);

        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (gestureActive) {
                gestureActive = false;
                startLive();
            }
            audioIcon.setVisibility(View.GONE);
        }
        return true;
    }

    // Overlay variant with no indicator. It forwards events to the shared detector and ends a
    // long-press movement on release.
    private boolean onTouchOverlayOne(GestureDetector detector, View v, MotionEvent event) {
        detector.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP && gestureActive) {
            gestureActive = false;
            startLive();
        }
        return true;
    }

    private boolean onTouchOverlayTwo(GestureDetector detector, View v, MotionEvent event) {
        detector.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP && gestureActive) {
            gestureActive = false;
            startLive();
        }
        return true;
    }

    private boolean onTouchOverlayThree(GestureDetector detector, View v, MotionEvent event) {
        detector.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP && gestureActive) {
            gestureActive = false;
            startLive();
        }
        return true;
    }

    private boolean onTouchOverlayFour(GestureDetector detector, View v, MotionEvent event) {
        detector.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP && gestureActive) {
            gestureActive = false;
            startLive();
        }
        return true;
    }

    // Cancel button of the Bluetooth permission dialog. It marks bluetoothRejected for this
    // session so later toggles skip the Bluetooth check, flips listening with command 5 or 4, and
    // tells the user the permission was refused.
    private void toggleListen(TipDialog dialog, View v) {
        dialog.dismiss();
        bluetoothRejected = true;
        if (listenEnabled) {
            listenEnabled = false;
            listenButton.setSelected(false);
            listenIcon.setSelected(false);

            byte data[] = IoCtrl.IntBuffer4E.encode(0);
            CMD_Head head = new CMD_Head(deviceId, 0, 5, data);
            camManager.sendCmd(head);
            camManager.listen(deviceId, false);
        } else {
            listenEnabled = true;
            listenButton.setSelected(true);
            listenIcon.setSelected(true);

            byte data[] = IoCtrl.IntBuffer4F.encode(0);
            CMD_Head head = new CMD_Head(deviceId, 0, 4, data);
            camManager.sendCmd(head);
            camManager.listen(deviceId, true);
        }
        IoCtrl.connect(this, getString(R.string.bluetooth_permission_denied));
    }

    // Confirm button of the Bluetooth dialog. It requests BLUETOOTH_CONNECT with code 100 and
    // flips both button selections. onRequestPermissionsResult then turns listening on whether or
    // not the permission is granted, and stores the outcome in "reject_bluetooth".
    private void onListenIconClick(TipDialog dialog, View v) {
        dialog.dismiss();
        String permission = "android.permission.BLUETOOTH_CONNECT";

        ActivityCompat.requestPermissions(
                this,
                new String[]{permission},
                100
        );
        listenButton.setSelected(!listenButton.isSelected());
        listenIcon.setSelected(!listenIcon.isSelected());
    }

    // Stops the stream before opening the permission settings, then closes the dialog.
    private void onExitClick(TipDialog dialog, View v) {
        stopLive();
        PermissionUtils.openPermissionSettings(this);
        dialog.dismiss();
    }

    private void showActionMessage(TipDialog dialog, View v) {
        IoCtrl.connect(this, getString(R.string.storage_permission_needed));
        dialog.dismiss();
    }


    private void lockLandscape() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    // Cancel button of toggleRecord's storage dialog: shows a toast, closes the dialog and returns
    // rotation to the sensor.
    private void onLandscapeLock(TipDialog dialog, View v) {
        IoCtrl.connect(this, getString(R.string.rotation_unlocked));
        dialog.dismiss();
        lockLandscape();
    }
    private ImageView optionIcon;
    private StringBuffer stringBuffer =new StringBuffer();
    private SeekBar seekBar;
    private void onExitConfirmed(TipDialog dlg, View v) {
        stopLive();
        PermissionUtils.openPermissionSettings(this);
        dlg.dismiss();
    }
    private void onOrientationLocked(TipDialog dlg, View v) {
        IoCtrl.connect(this, getString(R.string.camera_connect));
        dlg.dismiss();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);//横竖屏检测
    }

    private void onExitCancelled(TipDialog dlg, View v) {
        stopLive();
        PermissionUtils.openPermissionSettings(this);
        dlg.dismiss();
    }

    /**
     * Flips listening with no Bluetooth handling: command 5 stops it and command 4 starts it.
     */
    private void switchListen() {
        if (listenEnabled) {
            this.listenEnabled = false;
            listenButton.setSelected(false);
            listenIcon.setSelected(false);
            byte[] buf = IoCtrl.IntBuffer4E.encode(0);
            CMD_Head cmdHead = new CMD_Head(this.deviceId, 0, 5, buf);
            this.camManager.sendCmd(cmdHead);
            this.camManager.listen(this.deviceId, false);
        } else {
            this.listenEnabled = true;
            listenButton.setSelected(true);
            listenIcon.setSelected(true);
            byte[] buf = IoCtrl.IntBuffer4F.encode(0);
            CMD_Head cmdHead = new CMD_Head(this.deviceId, 0, 4, buf);
            this.camManager.sendCmd(cmdHead);
            this.camManager.listen(this.deviceId, true);
        }
    }

    // Switches listening after the listen button has tagged itself "loading". If the device is
    // offline, the selection flips back and the tags are cleared. Below API 31 the switch is
    // direct. From API 31, unless Bluetooth was refused (the session flag, or the
    // "reject_bluetooth" pref equal to 1), turning on without BLUETOOTH_CONNECT shows the
    // permission dialog and returns. Otherwise the switch runs directly when there is no usable
    // adapter, or inside the HEADSET proxy callback so SCO routing follows it.
    private void toggleListen() {
        if (checkDeviceOnline(this, this.hostDevice)) {
            Log.i("aaaa", "btn_live_listen.isChecked():" + listenButton.isSelected());
            if (android.os.Build.VERSION.SDK_INT < 31) {
                switchListen();
            } else {
                int rejectFlag = AppPrefs.getInt(this, "reject_bluetooth");
                if (!bluetoothRejected && rejectFlag != 1) {
                    if (!listenEnabled) {
                        if (ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                            TipDialog tipDialog = new TipDialog();
                            // Cancel runs toggleListen(dialog, view), which records the refusal
                            // and toggles without Bluetooth. Confirm runs onListenIconClick, which
                            // requests the permission.
                            tipDialog.showMessage(this, this.getText(R.string.dialog_information).toString(), this.getText(R.string.permission_goto_set_bluetooth).toString(), this.getText(R.string.cancel).toString(), this.getText(R.string.app_setting).toString(), view -> toggleListen(tipDialog, view), view -> onListenIconClick(tipDialog, view));
                            return;
                        }
                    }
                    BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (btAdapter == null || !btAdapter.isEnabled()) {
                        // With no adapter, or the adapter switched off, SCO routing is impossible, so
                        // the toggle happens here without a headset check.
                        switchListen();
                    }
                    if (btAdapter != null && btAdapter.isEnabled()) {
                        // getProfileProxy answers asynchronously, so the toggle and SCO routing
                        // happen in onServiceConnected, after this method has already shown the
                        // loading dialog.
                        btAdapter.getProfileProxy(this, new BluetoothProfile.ServiceListener() {
                            @Override
                            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                                if (profile == BluetoothProfile.HEADSET) {
                                    BluetoothHeadset headset = (BluetoothHeadset) proxy;
                                    if (ContextCompat.checkSelfPermission(RealLive00Activity.this, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                                        btAdapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy);
                                        return;
                                    }
                                    // The first device reporting STATE_CONNECTED counts as a
                                    // headset and clears isheadflag. With no connected device,
                                    // audio stays on its current route.
                                    List<BluetoothDevice> devices = headset.getConnectedDevices();
                                    boolean headsetConnected = false;
                                    Iterator iterator = devices.iterator();
                                    while (true) {
                                        if (!iterator.hasNext()) {
                                            break;
                                        }
                                        BluetoothDevice bluetoothDevice = (BluetoothDevice) iterator.next();
                                        if (headset.getConnectionState(bluetoothDevice) == BluetoothHeadset.STATE_CONNECTED) {
                                            headsetConnected = true;
                                            IpCamManager.isheadflag = false;
                                            break;
                                        }
                                    }
                                    // The proxy is closed as soon as the device list has been
                                    // read. The switch below matches switchListen, plus starting
                                    // or stopping SCO when a headset was found.
                                    btAdapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy);
                                    AudioManager audioManager = (AudioManager) RealLive00Activity.this.getSystemService(Context.AUDIO_SERVICE);
                                    if (listenEnabled) {
                                        listenEnabled = false;
                                        listenButton.setSelected(false);
                                        listenIcon.setSelected(false);
                                        byte[] buf = IoCtrl.IntBuffer4E.encode(0);
                                        CMD_Head cmdHead = new CMD_Head(deviceId, 0, 5, buf);
                                        camManager.sendCmd(cmdHead);
                                        camManager.listen(deviceId, false);
                                        if (headsetConnected) {
                                            audioManager.stopBluetoothSco();
                                            audioManager.setBluetoothScoOn(false);
                                        }
                                    } else {
                                        listenEnabled = true;
                                        listenButton.setSelected(true);
                                        listenIcon.setSelected(true);
                                        byte[] buf = IoCtrl.IntBuffer4F.encode(0);
                                        CMD_Head cmdHead = new CMD_Head(deviceId, 0, 4, buf);
                                        camManager.sendCmd(cmdHead);
                                        camManager.listen(deviceId, true);
                                        if (headsetConnected) {
                                            audioManager.setBluetoothScoOn(true);
                                            audioManager.startBluetoothSco();
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onServiceDisconnected(int profile) {
                                IpCamManager.isheadflag = true;
                            }
                        }, BluetoothProfile.HEADSET);
                    }
                } else {
                    switchListen();
                }
            }
            // The dialog opens right away, even when the Bluetooth proxy toggles listening later.
            // Case 4 or 5 closes it.
            loadingDialog = new CountdownProgressDialog(this,this.getText(R.string.setprocessng).toString(),true);
            loadingDialog.show();
        } else {
            listenButton.setSelected(!listenButton.isSelected());
            listenIcon.setSelected(!listenIcon.isSelected());
            listenButton.setTag(null);
            listenIcon.setTag(null);
        }
    }
    private boolean isDraging=false;




    /**
     * Asks for the stream at 15 fps, 256 bps and audio 1, using the current quality.
     * Nothing is sent when the device is offline.
     */
    private void requestLiveStart() {
        if (!checkDeviceOnline(this, this.hostDevice)) return;
        this.sendLiveStart(quality,(byte) 0, 15, 256, 1);
    }

    // Shows the loading layout with one of three visuals. 0 is the normal start: the loading
    // animation if online, the unreachable image otherwise. 1 means connection failure and 2 means
    // stream failure. Other values show the layout without changing its content.
    private void showLoadingState(int state) {
        loadingLayout.setVisibility(View.VISIBLE);
        Log.e("aaaa", "loadAnni:" + state);
        switch (state) {
            case 0:
                if (this.hostDevice.online == 2) {
                    loadingGif.setImageResource(R.drawable.gif_vidioload);
                    loadingText.setText(getString(R.string.live_loading));
                } else {
                    loadingGif.setImageResource(R.mipmap.ic_state_unreachable);
                    loadingText.setText(getString(R.string.socket_fail));
                }
                break;
            case 1:
                loadingGif.setImageResource(R.drawable.gif_disconnect);
                loadingText.setText(getString(R.string.connect_faild));
                break;
            case 2:
                loadingGif.setImageResource(R.drawable.gif_stream_error);
                loadingText.setText(getString(R.string.stream_faild));
                break;
        }
    }

    // Sends a two-int setting command for direction moves when the device is online. Taps pass 0
    // as the second value and long presses pass 1; releasing a long press sends (0, 1) through
    // startLive.
    private void setStreamParams(int p0, int p1) {
        if (!checkDeviceOnline(this, this.hostDevice)) return;
        IoCtrl.sendSettingCmd(this.deviceId, p0, p1);
    }
    // Opens or closes the quality menu. durationText's tag tracks the state (0 closed, 1 open),
    // and errorLabelText mirrors it. Opening highlights the entry for the current quality;
    // landscape animates along the Y axis and portrait along X. Closing hides the panel only when
    // its animation ends, so it stays visible while sliding out.
    private void toggleQualityMenu() {
        boolean isLandscape = this.orientation == Configuration.ORIENTATION_LANDSCAPE;
        Integer tag = Integer.parseInt(durationText.getTag().toString());
        if (tag == 0) {
            durationText.setTag(1);
            errorLabelText.setTag(1);
            durationText.setSelected(true);
            errorLabelText.setSelected(true);
            // quality 1 highlights hdQualityText. Any other value highlights progressText.
            if (this.quality == 1) {
                progressText.setTextColor(getResources().getColor(R.color.text_light));
                hdQualityText.setTextColor(getResources().getColor(com.kwad.sdk.R.color.white));
            } else {
                progressText.setTextColor(getResources().getColor(com.kwad.sdk.R.color.white));
                hdQualityText.setTextColor(getResources().getColor(R.color.text_light));
            }
            calendarPanel.setVisibility(View.VISIBLE);
            final Animation showAnim = AnimationUtils.loadAnimation(this, R.anim.y_show_top);
            showAnim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    if (isLandscape) {
                        calendarPanel.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }
            });
            final Animation showAnimVer = AnimationUtils.loadAnimation(this, R.anim.x_final_show);
            showAnimVer.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    if (!isLandscape) {
                        calendarPanel.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }
            });
            if (isLandscape) {
                calendarPanel.startAnimation(showAnim);
            } else {
                calendarPanel.startAnimation(showAnimVer);
            }
        } else {
            durationText.setTag(0);
            errorLabelText.setTag(0);
            durationText.setSelected(false);
            errorLabelText.setSelected(false);
            final Animation hiddenAnim = AnimationUtils.loadAnimation(this, R.anim.y_hidden_top);
            hiddenAnim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (isLandscape) {
                        calendarPanel.setVisibility(View.GONE);
                    }
                }
            });
            final Animation hiddenAnimVer = AnimationUtils.loadAnimation(this, R.anim.x_final_hidden);
            hiddenAnimVer.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (!isLandscape) {
                        calendarPanel.setVisibility(View.GONE);
                    }
                }
            });
            if (isLandscape) {
                calendarPanel.startAnimation(hiddenAnim);
            } else {
                calendarPanel.startAnimation(hiddenAnimVer);
            }
        }
    }
    // Starts or stops a recording, using recordButton's tag as the state (0 idle, 1 recording). It
    // needs storage permission and an online device. A start needs the video size from case 2;
    // otherwise a toast appears and the pending flags are cleared. Starting opens the recorder and
    // shows a dialog that onInitMp4Res closes; when listening is off it also sends command 4 for
    // audio and skips that reply. Stopping sends command 5 if listening is off and closes the
    // file, waiting 2 s when fewer than two seconds were counted.
    private void toggleRecord() {
        if (!PermissionUtils.hasStoragePermission(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            TipDialog tipDialog = new TipDialog();
            tipDialog.showMessage(this,this.getText(R.string.dialog_information).toString(),getString(R.string.permission_goto_set), this.getText(R.string.cancel).toString(), this.getText(R.string.go_to_settings).toString(),
                    view -> RealLive00Activity.this.onLandscapeLock(tipDialog,view), view -> RealLive00Activity.this.onExitConfirmed(tipDialog,view));
            return;
        }
        Integer enabled = Integer.parseInt(recordButton.getTag().toString());
        if (checkDeviceOnline(this, this.hostDevice)) {
            String rootDir = AppPrefs.getRecordDir(this, this.deviceId);
            if (rootDir == null) {
                IoCtrl.connect(this,this.getText(R.string.save_path_err).toString());
                return;
            }
            // Blocks further record taps until onInitMp4Res, the size failure, or the two-second
            // timer after a stop clears it. AppPrefs.recordInProgress is set to true together with
            // it.
            isRecordPending=true;
            AppPrefs.recordInProgress=true;
            this.hostDevice.path = rootDir;
             // Names are the did, an underscore, the current time in milliseconds and .mp4, inside
             // the per-device record directory. The name is also kept on hostDevice.
             this.hostDevice.filename=hostDevice.did+"_"+new Date().getTime()+".mp4";
            String fileName = rootDir + this.hostDevice.filename;
            if (enabled == 0) {
                if (videoWidth> 0 && videoHeight > 0) {
                    this.camManager.startRecode(this.deviceId, true,fileName,videoWidth,videoHeight);
                    Log.i("aaaa", "startRecode:" + this.deviceId+"--path:"+fileName+"--videoWidth:"+videoWidth+"--videoHeight:"+videoHeight);
                    loadingDialog = new CountdownProgressDialog(this,this.getText(R.string.setprocessng).toString(),true);
                    loadingDialog.show();
                    recordButton.setTag(1);
                    previewImage.setTag(1);
                    recordButton.setImageResource(R.drawable.ic_stop);
                    previewImage.setImageResource(R.drawable.record_stop);
                    if(!listenEnabled){
                        skipNextAudioReply=true;
                        byte[] buf = IoCtrl.IntBuffer4F.encode(0);
                        CMD_Head cmdHead = new CMD_Head(this.deviceId, 0, 4,buf);
                        this.camManager.sendCmd(cmdHead);
                    }
                }else{
                    IoCtrl.connect(this,"视频的宽高有误");
                    isRecordPending=false;
                    AppPrefs.recordInProgress=false;
                }
            } else {
                recordButton.setTag(0);
                previewImage.setTag(0);
                if(!listenEnabled){
                    skipNextAudioReply=true;
                    byte[] buf = IoCtrl.IntBuffer4E.encode(0);
                    CMD_Head cmdHead = new CMD_Head(this.deviceId, 0, 5,buf);
                    this.camManager.sendCmd(cmdHead);
                }
                // elapsedSeconds below 2 means hideTask2 has ticked fewer than two times. The
                // close then waits 2000 ms behind a dialog.
                if (this.elapsedSeconds < 2) {
                    loadingDialog = new CountdownProgressDialog(this,this.getText(R.string.setprocessng).toString(),true);
                    loadingDialog.show();
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (loadingDialog != null&&loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }
                            // Runs 2000 ms later with the captured fileName. hideTask2 is cancelled
                            // and the duration text buffer and counter are reset, just as in the
                            // immediate path.
                            camManager.startRecode(deviceId, false,fileName,0,0);//停止录像
                            controlPanel.setVisibility(View.GONE);
                            uiHandler.removeCallbacks(hideTask2);
                            stringBuffer.setLength(0);
                            elapsedSeconds = 0;
                            IoCtrl.connect(RealLive00Activity.this, getString(R.string.encode_progress_end_succ));
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    isRecordPending=false;
                                }
                            }, 2000);
                        }
                    }, 2000);
                } else {
                    camManager.startRecode(deviceId, false,fileName,0,0);//停止录像
                    controlPanel.setVisibility(View.GONE);
                    uiHandler.removeCallbacks(hideTask2);
                    stringBuffer.setLength(0);
                    elapsedSeconds = 0;
                    IoCtrl.connect(this, getString(R.string.encode_progress_end_succ));
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isRecordPending=false;
                        }
                    }, 2000);
                }
                recordButton.setImageResource(R.drawable.ic_record);
                previewImage.setImageResource(R.drawable.record_cover);
            }
        }
    }


    private void logParams(Map params) {
        if (params == null) return;
        int size = params.size();
    }

    // Builds a raw map of the three tag states, for each of the views that exists. A tag that is
    // not an integer string throws NumberFormatException.
    private Map collectFlags() {
        Map flags = new HashMap();
        if (recordButton != null)
            flags.put("flg_recode", Integer.parseInt(recordButton.getTag().toString()));
        if (durationText != null)
            flags.put("flg_quality", Integer.parseInt(durationText.getTag().toString()));
        if (captureIcon != null)
            flags.put("flg_snapshot", Integer.parseInt(captureIcon.getTag().toString()));
        return flags;
    }

    // Sets the local frame rate, bitrate, audio and quality in camManager first, then sends
    // command 1 with quality, streamType and flag. The player is therefore configured before the
    // start request leaves.
    private void sendLiveStart(int quality, byte flag, int fps, int bps, int audio) {
        this.camManager.setCamFpsBps(this.deviceId, fps, bps, audio, flag, quality);
        byte[] buf = IoCtrl.IntBuffer20.encode(quality, this.streamType, flag);
        CMD_Head cmdHead = new CMD_Head(this.deviceId, 0, 0x1, buf);
        this.camManager.sendCmd(cmdHead);
        Log.i("aaaa", "IOCTRL_TYPE_LIVE_START_REQ quality:" + quality);
    }
    // Pairs with registerHeadsetReceiver; both are used only from API 31.
    private void unregisterReceiver() {
        unregisterReceiver(this.bluetoothReceiver);
    }

    /**
     * Fills slots 0 to 3 from getPresetAlbum. The default switch branches cannot be reached
     * because i never leaves 0..3.
     */
    private void refreshAlbumThumbs() {
        for (int i = 0; i < 4; i++) {
            AlbumBean bean = getPresetAlbum(i);
            if (bean != null) {
                ImageView imgView;
                ImageView tipView;
                switch (i) {
                    case 0:
                        imgView = this.albumThumb0;
                        tipView = this.albumBadge0;
                        break;
                    case 1:
                        imgView = this.albumThumb1;
                        tipView = this.albumBadge1;
                        break;
                    case 2:
                        imgView = this.albumThumb2;
                        tipView = this.albumBadge2;
                        break;
                    case 3:
                        imgView = this.albumThumb3;
                        tipView = this.albumBadge3;
                        break;
                    default:
                        imgView = this.albumThumb0;
                        tipView = this.albumBadge0;
                        break;
                }
                // Glide skips both caches because a slot's file name is reused when a preset is
                // saved again. A cached copy would otherwise show the old thumbnail.
                Glide.with(this).load(bean.getPath()).fitCenter().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(imgView);
                // Badges appear only in delete mode and only on filled slots. Empty slots get the
                // placeholder and a hidden badge.
                if (this.isDeleteMode) tipView.setVisibility(View.VISIBLE);
            } else {
                ImageView emptyImg;
                ImageView emptyTip;
                switch (i) {
                    case 0:
                        emptyImg = this.albumThumb0;
                        emptyTip = this.albumBadge0;
                        break;
                    case 1:
                        emptyImg = this.albumThumb1;
                        emptyTip = this.albumBadge1;
                        break;
                    case 2:
                        emptyImg = this.albumThumb2;
                        emptyTip = this.albumBadge2;
                        break;
                    case 3:
                        emptyImg = this.albumThumb3;
                        emptyTip = this.albumBadge3;
                        break;
                    default:
                        emptyImg = this.albumThumb0;
                        emptyTip = this.albumBadge0;
                        break;
                }
                emptyImg.setImageResource(R.drawable.icon_load);
                emptyTip.setVisibility(View.GONE);
            }
        }
    }
    // Registers the same receiver twice: once for wired headset plugs and once for Bluetooth
    // headset connection changes.
    private void registerHeadsetReceiver() {
        IntentFilter headsetFilter = new IntentFilter();
        headsetFilter.addAction("android.intent.action.HEADSET_PLUG");
        IntentFilter btFilter = new IntentFilter();
        btFilter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
        registerReceiver( bluetoothReceiver, headsetFilter);
        registerReceiver(bluetoothReceiver, btFilter);
    }

	// Orders album entries by the digit just before the file extension
	public static class AlbumPathComparator implements Comparator {
		AlbumBean first = null;
		AlbumBean second = null;

		@Override
		public int compare(Object o1, Object o2) {
			first = (AlbumBean) o1;
			second = (AlbumBean) o2;
			// Compares only the single character just before a four-character extension:
			// "snap_7.png" has length 10, so substring(5, 6) is "7". A non-digit there throws
			// NumberFormatException.
			return Integer.compare(Integer.parseInt(first.getPath().substring(first.getPath().length() - 5, first.getPath().length() - 4)),
					Integer.parseInt(second.getPath().substring(second.getPath().length() - 5, second.getPath().length() - 4)));
		}
	}


	// Hides or shows the overlay controls with animations. controlsVisible flips at once, so a
	// second tap reverses the change. An open quality menu closes first. mainLayout animates in
	// each case; with orientation 2 the footer and the PTZ pad animate too, otherwise bottomPanel
	// does. Hiding sets GONE when an animation ends and showing sets VISIBLE when it starts; the
	// PTZ pad only returns for devices the user may control.
	private void toggleControlPanel() {
		if (Integer.parseInt(durationText.getTag().toString()) == 1) {
			durationText.setTag(Integer.valueOf(0));
			errorLabelText.setTag(Integer.valueOf(0));
			durationText.setSelected(false);
			errorLabelText.setSelected(false);
			calendarPanel.setVisibility(View.GONE);
		}
		boolean isPortrait = false;
		if (orientation == 2) {
			isPortrait = true;
		}
		Animation presetAnim;
		Animation motionAnim;
		Animation playAnim;
		Animation footerAnim;
		// finalType copies isPortrait because the animation listeners need an effectively final
		// value.
		final boolean finalType = isPortrait;
		if (controlsVisible) {
			controlsVisible = false;
			presetAnim = AnimationUtils.loadAnimation(this, R.anim.live_view_scale_top_hidden);
			presetAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation anim) {
				}

				@Override
				public void onAnimationRepeat(Animation anim) {
				}

				@Override
				public void onAnimationEnd(Animation anim) {
					mainLayout.setVisibility(View.GONE);
				}
			});
			motionAnim = AnimationUtils.loadAnimation(this, R.anim.live_view_scale_bottom_hidden);
			motionAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation anim) {
				}

				@Override
				public void onAnimationRepeat(Animation anim) {
				}

				@Override
				public void onAnimationEnd(Animation anim) {
					if (!finalType) {
						bottomPanel.setVisibility(View.GONE);
					}
				}
			});
			playAnim = AnimationUtils.loadAnimation(this, R.anim.live_view_scale_left_hidden);
			playAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation anim) {
				}

				@Override
				public void onAnimationRepeat(Animation anim) {
				}

				@Override
				public void onAnimationEnd(Animation anim) {
					if (finalType) {
						dialogContainer.setVisibility(View.GONE);
					}
				}
			});
			footerAnim = AnimationUtils.loadAnimation(this, R.anim.live_view_scale_right_hidden);
			footerAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation anim) {
				}

				@Override
				public void onAnimationRepeat(Animation anim) {
				}

				@Override
				public void onAnimationEnd(Animation anim) {
					if (finalType) {
						footerLayout.setVisibility(View.GONE);
					}
				}
			});
			mainLayout.startAnimation(presetAnim);
			if (isPortrait) {
				footerLayout.startAnimation(footerAnim);
				dialogContainer.startAnimation(playAnim);
				return;
			}
			bottomPanel.startAnimation(motionAnim);
			return;
		}
		controlsVisible = true;
		presetAnim = AnimationUtils.loadAnimation(this, R.anim.live_view_scale_top_show);
		presetAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation anim) {
				mainLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation anim) {
			}

			@Override
			public void onAnimationEnd(Animation anim) {
			}
		});
		motionAnim = AnimationUtils.loadAnimation(this, R.anim.live_view_scale_bottom_show);
		motionAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation anim) {
				if (!finalType) {
					bottomPanel.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation anim) {
			}

			@Override
			public void onAnimationEnd(Animation anim) {
			}
		});
		playAnim = AnimationUtils.loadAnimation(this, R.anim.live_view_scale_left_show);
		playAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation anim) {
				if (finalType) {
					dialogContainer.setVisibility((hostDevice.issupportptzflag && (!hostDevice.isShareDevice || hostDevice.access == 1)) ? View.VISIBLE : View.GONE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation anim) {
			}

			@Override
			public void onAnimationEnd(Animation anim) {
			}
		});
		footerAnim = AnimationUtils.loadAnimation(this, R.anim.live_view_scale_right_show);
		footerAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation anim) {
				if (finalType) {
					footerLayout.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation anim) {
			}

			@Override
			public void onAnimationEnd(Animation anim) {
			}
		});
		mainLayout.startAnimation(presetAnim);
		if (isPortrait) {
			footerLayout.startAnimation(footerAnim);
			if (hostDevice.issupportptzflag && (!hostDevice.isShareDevice || hostDevice.access == 1)) {
				dialogContainer.startAnimation(playAnim);
				return;
			}
			return;
		}
		bottomPanel.startAnimation(motionAnim);
	}

	@Override
	public boolean onFlingEvent(int direction, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	// A tap on a direction view sends one move, calling selectLiveMode with 0 as the second value.
	@Override
	public boolean onTapUpEvent(int type, MotionEvent e) {
		Log.i("aaaa", "onIndexedSingleTapUp:" + type);
		selectLiveMode(type, 0);
		return true;
	}

	// Returns true only for online 2. Connecting (1) and offline (0) show a toast. Wrong password
	// (3) opens a dialog whose OK button stores the typed password, marks the device connecting
	// and reconnects; a later successful login saves that password if the device carried the
	// wrong-password mark. Any other value, such as 5 after a failed verification, returns false
	// with no message. Many callers use a false result to roll back changes they made first.
	public boolean checkDeviceOnline(final Context mContext, HostDevBean cam) {
		int online = cam.online;
		if (online == 2) {
			return true;
		}
		if (online == 1) {
			IoCtrl.connect(mContext, mContext.getString(R.string.status_connecting));
			return false;
		} else if (online == 3) {
			final CameraData finalCam = cam;
			final InputDialog dialog = new InputDialog();
			dialog.showConfirm(mContext, getString(R.string.wrong_password_reenter), getString(R.string.dialog_cancel), getString(R.string.dialog_ok), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					finalCam.online = 1;
					finalCam.pw = dialog.getInputText();
					camManager.connect(finalCam.did, finalCam.pw);
				}
			});
			return false;
		} else {
			if (online == 0) {
				IoCtrl.connect(mContext, mContext.getString(R.string.status_offline));
				return false;
			}
			return false;
		}
	}

	// Rebuilds albumBeanLis from the .png files in the preset folder, sorts them by slot digit and
	// refreshes the four thumbnails. The time field takes the text between the last '_' and
	// ".png", so preset_2.png stores 2. A null or empty path leaves an empty list and empty slots.
	// A file name that yields no number throws, and the catch only logs it, leaving the list
	// partly filled and the thumbnails unrefreshed.
	public void loadAlbumPhotos(String d) {
		albumBeanLis.clear();
		try {
			String albumPath = d;
			if (albumPath != null && !albumPath.isEmpty()) {
				File[] files = new File(albumPath).listFiles();
				if (files != null) {
					for (File file : files) {
						if (file.isFile() && file.getPath().endsWith(".png")) {
							String date = file.getName().substring(file.getName().lastIndexOf("_") + 1, file.getName().indexOf(".png"));
							AlbumBean album = new AlbumBean();
							album.setName(file.getName());
							album.setPath(file.getPath());
							album.setTime(Long.valueOf(date));
							album.setIsCheckOrVisi(-1);
							albumBeanLis.add(album);
						}
					}
				}
			}
			Collections.sort(albumBeanLis, new AlbumPathComparator());
			refreshAlbumThumbs();
		} catch (Exception e) {
			Log.i("aaaa", "getPhoneRootPathforblowP error:" + e);
		}
	}

	// Sends setStreamParams(0, 1) when the device is online. It is called when a long press on a
	// direction view ends.
	public void startLive(){
		if(checkDeviceOnline(this, hostDevice)){
			setStreamParams(0, 1);
		}
	}

	// Maps a direction index to a code, swapped by the stored flip and mirror prefs. With
	// "appisflp" at 0, index 0 gives 1 and index 1 gives 2; otherwise they are reversed. With
	// "appismirror" at 0, index 2 gives 3 and index 3 gives 6; otherwise they are reversed.
	// Example: index 3 with mirror on sends 3. num passes through unchanged (0 for taps, 1 for
	// long presses), and other indexes send nothing.
	public void selectLiveMode(int type, int num){
		if(checkDeviceOnline(this, hostDevice)) {
			int pm = AppPrefs.getInt(this, "appismirror");
			int pi = AppPrefs.getInt(this, "appisflp");

			switch (type) {
				case 0:
					setStreamParams(pi == 0 ? 1 : 2, num);
					break;
				case 1:
					setStreamParams(pi != 0 ? 1 : 2, num);
					break;
				case 2:
					setStreamParams(pm == 0 ? 3 : 6, num);
					break;
				case 3:
					setStreamParams(pm != 0 ? 3 : 6, num);
					break;
			}
		}
	}

	@Override
	public void onPlayTime(long time) {
	}


	// Called when video appears. A screen still locked to portrait (1) switches to
	// SCREEN_ORIENTATION_USER so it can rotate, and what 1 lets uiHandler clear the loading state
	// on the main thread.
	@Override
	public void onShowVideo(int i, int i2) {
		Log.i("aaaa", "onShowVideo width:" + i);
		if (this.getRequestedOrientation() == 1) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}

		uiHandler.sendEmptyMessage(1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}
    private TextView tvTitle;
    private int pageState;
    private ImageView ivCover;
    private List<SelectDetailBean> detailBeans = new ArrayList<>();
    // Set just before opening another screen of this app. While it is set, onPause skips
    // cleanupTask and onStop skips isBack. onResume restarts the stream and clears it.
    private boolean isPlaying2 = false;
    // Toggled by album_hint. It decides whether filled preset slots show their delete badges.
    private boolean isDeleteMode = false;
    // Preset thumbnails sorted by the digit before ".png". The slot index, the preset number sent
    // to the device and that digit are the same value.
    private ArrayList<AlbumBean> albumBeanLis = new ArrayList<>();
    // Talk state, set by the talk button or a RECORD_AUDIO grant. stopLive and a busy reply in
    // case 6 clear it.
    private boolean isVoice = false;
    private boolean modeButtonActive = false;
    // Written by the three preset buttons and the reset button. hueValue is separate: case 33033
    // and the hue slider update it.
    private int hue = 0;

    // One switch for each tapped view. Requests that wait for a device reply usually tag the view
    // "loading" and show loadingDialog. The matching uiHandler case then clears the tag, closes
    // the dialog, and keeps or reverts any state flipped here.
    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View view) {
        // Payload values for the mirror command (880) and the flip command (804) when turned on;
        // turning off sends 0.
        int horizontalOnValue = 3;
        int verticalOnValue = 50;
        switch (view.getId()) {
            case R.id.backlight_button:
                // Sends 33300 with 1 if the button is selected and 0 otherwise; the selection
                // itself is not changed here. The "loading" tag blocks repeat taps until case
                // 33301 clears it.
                if (checkDeviceOnline(RealLive00Activity.this, hostDevice)) {
                    if ("loading".equals(backlightButton.getTag())) {
                        return;
                    }
                    backlightButton.setTag("loading");
                    byte[] byb = IoCtrl.IntBuffer8G.encode(backlightButton.isSelected() ? 1 : 0);
                    CMD_Head cmd_head = new CMD_Head(deviceId, 0, 33300, byb);
                    camManager.sendCmd(cmd_head);
                    loadingDialog = new CountdownProgressDialog(RealLive00Activity.this, getText(R.string.please_wait).toString(), true);
                    loadingDialog.show();
                }
                break;
            case R.id.image_tab_button:
                // Swaps the live controls for the image-settings panel (cloudPanel) and back.
                // Opening also deselects the album tab and hides its panel.
                if (checkDeviceOnline(RealLive00Activity.this, hostDevice)) {
                    if (imageTabButton.isSelected()) {
                        imageTabButton.setSelected(false);
                        liveLayout.setVisibility(View.VISIBLE);
                        contentLayout.setBackgroundResource(R.color.add_dev_bg);
                        cloudPanel.setVisibility(View.GONE);
                    } else {
                        imageTabButton.setSelected(true);
                        albumTabButton.setSelected(false);
                        liveLayout.setVisibility(View.GONE);
                        albumPanel.setVisibility(View.GONE);
                        contentLayout.setBackgroundResource(com.kwad.sdk.R.color.white);
                        cloudPanel.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case R.id.flip_horizontal_button: {
                // The mirror state flips before command 880 is sent, and case 881 flips it back on
                // failure. When the device is offline, only the button's selection is flipped.
                if (checkDeviceOnline(RealLive00Activity.this, hostDevice)) {
                    if ("loading".equals(flipHorizontalButton.getTag())) {
                        return;
                    }
                    flipMirrorOn = !flipMirrorOn;
                    flipHorizontalButton.setSelected(flipMirrorOn);
                    flipHorizontalButton.setTag("loading");
                    byte[] byb;
                    if (flipMirrorOn) {
                        byb = IoCtrl.IntByteBytes8.encode(0, (byte) horizontalOnValue);
                    } else {
                        byb = IoCtrl.IntByteBytes8.encode(0, (byte) 0);
                    }
                    CMD_Head cmd_head = new CMD_Head(deviceId, 0, 880, byb);
                    camManager.sendCmd(cmd_head);
                    loadingDialog = new CountdownProgressDialog(RealLive00Activity.this, getText(R.string.please_wait).toString(), true);
                    loadingDialog.show();
                } else {
                    flipHorizontalButton.setSelected(!flipHorizontalButton.isSelected());
                }
                break;
            }
            case R.id.preset_button: {
                // Opens the infrared mode dialog. Picking the current mode does nothing. A new
                // pick shows a dialog, stores the index in infraredMode and sends index + 1 with
                // command 33126. Example: the third entry sends 3, and case 33127 then draws the
                // auto icon.
                if (hostDevice != null && checkDeviceOnline(RealLive00Activity.this, hostDevice)) {
                    SelectDialog selectDialog = new SelectDialog() {
                        @Override
                        public void onItemSelected(SelectDetailBean selectDetailBean, int index) {
                            if (!checkDeviceOnline(RealLive00Activity.this, hostDevice)) {
                                return;
                            }
                            if (index == infraredMode) {
                                return;
                            }

                            loadingDialog = new CountdownProgressDialog(RealLive00Activity.this, getString(R.string.please_wait), false);
                            loadingDialog.show();
                            infraredMode = index;
                            byte[] byb = ByteUtil.intToBytes(index + 1);
                            CMD_Head cmd_head = new CMD_Head(deviceId, 0, 33126, byb);
                            camManager.sendCmd(cmd_head);
                            for (SelectDetailBean next : detailBeans) {
                                if (next.getDes().equals(selectDetailBean.getDes())) {
                                    next.setIsCheck(true);
                                } else {
                                    next.setIsCheck(false);
                                }
                            }
                        }
                    };

                    // Re-syncs the check marks to infraredMode before showing, so the dialog
                    // highlights the last choice even if an earlier pick left other marks.
                    for (int i = 0; i < detailBeans.size(); i++) {
                        if (i == infraredMode) {
                            detailBeans.get(i).setIsCheck(true);
                        } else {
                            detailBeans.get(i).setIsCheck(false);
                        }
                    }

                    selectDialog.setSelection(infraredMode, 0);
                    selectDialog.setGravityAndMargin(Gravity.BOTTOM, R.style.BottomSlideAnimation);
                    selectDialog.setWidth(-1);
                    selectDialog.show(RealLive00Activity.this, detailBeans, 6);
                }

                // presetButton is deselected after the tap unless modeButtonActive is set.
                // Otherwise its selected look comes from the infrared replies.
                if (!modeButtonActive) {
                    presetButton.setSelected(false);
                }
                break;
            }
            case R.id.listen_button:
            case R.id.listen_icon:
                // Listening needs RECORD_AUDIO. Once "app_speaker_reject" is "1", the dialog leads
                // to app settings. Before that, it asks for the permission with request code 300,
                // and a grant turns listening on in onRequestPermissionsResult. A tap while either
                // view is tagged "loading" is ignored.
                if (checkDeviceOnline(RealLive00Activity.this, hostDevice)) {
                    if ("loading".equals(listenButton.getTag()) || "loading".equals(listenIcon.getTag())) {
                        return;
                    }

                    if (ContextCompat.checkSelfPermission(RealLive00Activity.this,
                            Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        if ("1".equals(AppPrefs.getPref(RealLive00Activity.this, "app_speaker_reject"))) {
                            final TipDialog tip = new TipDialog();
                            tip.showMessage(RealLive00Activity.this,
                                    getText(R.string.dialog_title_tip).toString(),
                                    getText(R.string.speaker_permission_request).toString(),
                                    getText(R.string.dialog_cancel).toString(),
                                    getText(R.string.go_to_settings).toString(),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            tip.dismiss();
                                            IoCtrl.connect(RealLive00Activity.this, getString(R.string.speaker_permission_denied));
                                        }
                                    },
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            tip.dismiss();
                                            PermissionUtils.openPermissionSettings(RealLive00Activity.this);
                                        }
                                    });
                        } else {
                            final TipDialog tip = new TipDialog();
                            tip.showMessage(RealLive00Activity.this,
                                    getText(R.string.dialog_title_tip).toString(),
                                    getText(R.string.microphone_permission_request).toString(),
                                    getText(R.string.dialog_cancel).toString(),
                                    getText(R.string.dialog_ok).toString(),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            tip.dismiss();
                                            IoCtrl.connect(RealLive00Activity.this, getString(R.string.microphone_permission_denied));
                                        }
                                    },
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            tip.dismiss();
                                            String[] perRecord = {Manifest.permission.RECORD_AUDIO};
                                            ActivityCompat.requestPermissions(RealLive00Activity.this,
                                                    perRecord, 300);
                                        }
                                    });
                        }
                        return;
                    }

                    listenButton.setTag("loading");
                    listenIcon.setTag("loading");
                    toggleListen();
                }
                break;
            case R.id.play_button:
            case R.id.speak_icon:
                // Stopping flips the state at once and sends command 7. Starting needs
                // RECORD_AUDIO (request code 200, whose grant starts talking). After a start,
                // "app_speaker_reject" is stored as "1", so later permission prompts go to
                // settings. Both paths show a dialog that case 6 or 7 closes.
                if (checkDeviceOnline(RealLive00Activity.this, hostDevice)) {
                    if ("loading".equals(playButton.getTag()) || "loading".equals(speakIcon.getTag())) {
                        return;
                    }
                    if (isVoice) {
                        isVoice = false;
                        playButton.setSelected(false);
                        speakIcon.setSelected(isVoice);
                        playButton.setTag("loading");
                        speakIcon.setTag("loading");
                        stopSpeak();
                    } else {
                        if (ContextCompat.checkSelfPermission(RealLive00Activity.this,
                                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            if ("1".equals(AppPrefs.getPref(RealLive00Activity.this, "app_speaker_reject"))) {
                                final TipDialog tip = new TipDialog();
                                tip.showMessage(RealLive00Activity.this,
                                        getText(R.string.dialog_title_tip).toString(),
                                        getText(R.string.speaker_permission_request).toString(),
                                        getText(R.string.dialog_cancel).toString(),
                                        getText(R.string.go_to_settings).toString(),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                tip.dismiss();
                                                IoCtrl.connect(RealLive00Activity.this, getString(R.string.speaker_permission_denied));
                                            }
                                        },
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                tip.dismiss();
                                                PermissionUtils.openPermissionSettings(RealLive00Activity.this);
                                            }
                                        });
                            } else {
                                final TipDialog tip = new TipDialog();
                                tip.showMessage(RealLive00Activity.this,
                                        getText(R.string.dialog_title_tip).toString(),
                                        getText(R.string.speaker_permission_request).toString(),
                                        getText(R.string.dialog_cancel).toString(),
                                        getText(R.string.dialog_ok).toString(),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                tip.dismiss();
                                                IoCtrl.connect(RealLive00Activity.this, getString(R.string.speaker_permission_denied));
                                            }
                                        },
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                tip.dismiss();
                                                String[] perSpeaker = {Manifest.permission.RECORD_AUDIO};
                                                ActivityCompat.requestPermissions(RealLive00Activity.this,
                                                        perSpeaker, 200);
                                            }
                                        });
                            }
                            return;
                        }

                        isVoice = true;
                        playButton.setSelected(true);
                        speakIcon.setSelected(isVoice);
                        playButton.setTag("loading");
                        speakIcon.setTag("loading");
                        startSpeak();
                        AppPrefs.putString(RealLive00Activity.this, "app_speaker_reject", "1");
                    }
                    loadingDialog = new CountdownProgressDialog(RealLive00Activity.this, getText(R.string.please_wait).toString(), true);
                    loadingDialog.show();
                }
                break;
            case R.id.flip_vertical_button: {
                // toggleOn flips before command 804 is sent with 50 when on or 0 when off. Case
                // 805 reverts it on failure.
                if (checkDeviceOnline(RealLive00Activity.this, hostDevice)) {
                    if ("loading".equals(flipVerticalButton.getTag())) {
                        return;
                    }
                    toggleOn = !toggleOn;
                    flipVerticalButton.setSelected(toggleOn);
                    flipVerticalButton.setTag("loading");
                    byte[] byb;
                    if (toggleOn) {
                        byb = IoCtrl.TwoIntBytes8C.encode(0, verticalOnValue);
                    } else {
                        byb = IoCtrl.TwoIntBytes8C.encode(0, 0);
                    }
                    CMD_Head cmd_head = new CMD_Head(deviceId, 0, 804, byb);
                    camManager.sendCmd(cmd_head);
                    loadingDialog = new CountdownProgressDialog(RealLive00Activity.this, getText(R.string.please_wait).toString(), true);
                    loadingDialog.show();
                } else {
                    flipVerticalButton.setSelected(!flipVerticalButton.isSelected());
                }
                break;
            }
            case R.id.album_tab_button:
                // Closing the album panel works offline. Opening needs the device online, sends
                // 1090 and reloads the thumbnails from the preset folder.
                if (albumTabButton.isSelected()) {
                    albumTabButton.setSelected(false);
                    liveLayout.setVisibility(View.VISIBLE);
                    contentLayout.setBackgroundResource(R.color.add_dev_bg);
                    albumPanel.setVisibility(View.GONE);
                    break;
                }
                if (checkDeviceOnline(RealLive00Activity.this, hostDevice)) {
                    byte[] byb = IoCtrl.TwoIntBytes8.encode(0, 0);
                    CMD_Head cmd_head = new CMD_Head(deviceId, 0, 1090, byb);
                    camManager.sendCmd(cmd_head);
                    albumTabButton.setSelected(true);
                    imageTabButton.setSelected(false);
                    liveLayout.setVisibility(View.GONE);
                    contentLayout.setBackgroundResource(com.kwad.sdk.R.color.white);
                    cloudPanel.setVisibility(View.GONE);
                    albumPanel.setVisibility(View.VISIBLE);
                    loadAlbumPhotos(AppPrefs.getPresetPath(RealLive00Activity.this, hostDevice.did));
                }
                break;
            case R.id.high_quality_radio: {
                // Sends the six-byte command 4097 with 36 and 8 as its first bytes. Case 4097
                // reports the result.
                if (checkDeviceOnline(RealLive00Activity.this, hostDevice)) {
                    byte[] byb = IoCtrl.SixByteCommand.encode((byte) 36, (byte) 8, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
                    CMD_Head cmd_head = new CMD_Head(deviceId, 0, 4097, byb);
                    camManager.sendCmd(cmd_head);
                    loadingDialog = new CountdownProgressDialog(RealLive00Activity.this, getText(R.string.please_wait).toString(), true);
                    loadingDialog.show();
                }
                // The button state follows the device reply, not the tap
                highQualityRadio.setChecked(!highQualityRadio.isChecked());
                break;
            }
            case R.id.low_quality_radio: {
                // Saves the current view as a new preset. Storage permission is needed for the
                // thumbnail, and at most four presets are allowed.
                if (!PermissionUtils.hasStoragePermission(this)) {
                    final TipDialog tiqTipDialog = new TipDialog();
                    tiqTipDialog.showMessage(RealLive00Activity.this, getText(R.string.dialog_title_tip).toString(), getString(R.string.storage_permission_needed),
                            getText(R.string.dialog_cancel).toString(), getText(R.string.dialog_exit).toString(),
                            view1 -> showActionMessage(tiqTipDialog, view1), view1 -> onExitClick(tiqTipDialog, view1));
                    return;
                }
                if (checkDeviceOnline(RealLive00Activity.this, hostDevice)) {
                    if (albumBeanLis.size() >= 4) {
                        IoCtrl.connect(this, getString(R.string.preset_limit_reached));
                        lowQualityRadio.setChecked(!lowQualityRadio.isChecked());
                        return;
                    }
                    // First slot whose stored preset number does not match its position
                    int index = albumBeanLis.size();
                    // Example: stored digits 0, 1 and 3 give index 2, the first gap. Digits 0, 1
                    // and 2 give index 3, the list size.
                    for (int i = 0; i < albumBeanLis.size(); i++) {
                        String path1 = albumBeanLis.get(i).getPath();
                        if (Integer.parseInt(path1.substring(path1.length() - 5, path1.length() - 4)) != i) {
                            index = i;
                            break;
                        }
                    }
                    // Once the device confirms, case 4097 with byte 0 equal to 10 saves the
                    // thumbnail as preset_index.png.
                    byte[] byb = IoCtrl.SixByteCommand.encode((byte) 10, (byte) 8, (byte) index, (byte) 0, (byte) 0, (byte) 0);
                    CMD_Head cmd_head = new CMD_Head(deviceId, 0, 4097, byb);
                    camManager.sendCmd(cmd_head);
                    loadingDialog = new CountdownProgressDialog(RealLive00Activity.this, getText(R.string.please_wait).toString(), true);
                    loadingDialog.show();
                }
                lowQualityRadio.setChecked(!lowQualityRadio.isChecked());
                break;
            }
            case R.id.action_button:
                // recordButton's tag must hold an integer string. With tag 1, leaving is blocked
                // only when orientation is 1.
                if (orientation == 1 && Integer.parseInt(recordButton.getTag().toString()) == 1) {
                    IoCtrl.connect(this, getString(R.string.stop_recording_first));
                    return;
                }
                exitLive();
                break;
            case R.id.album_badge0: {
                // Badges are visible only on filled slots, so getPresetAlbum(0) is expected to
                // return an entry. Its digit is 0, so the preset number sent equals the slot.
                AlbumBean bean = getPresetAlbum(0);
                int preset = Integer.parseInt(bean.getPath()
                        .substring(bean.getPath().length() - 5, bean.getPath().length() - 4));
                Log.i("aaaa", "preset del:" + preset);
                deletePreset(0, preset);
                break;
            }
            case R.id.album_badge1: {
                AlbumBean bean = getPresetAlbum(1);
                int preset = Integer.parseInt(bean.getPath()
                        .substring(bean.getPath().length() - 5, bean.getPath().length() - 4));
                Log.i("aaaa", "preset del:" + preset);
                deletePreset(1, preset);
                break;
            }
            case R.id.album_badge2: {
                AlbumBean bean = getPresetAlbum(2);
                int preset = Integer.parseInt(bean.getPath()
                        .substring(bean.getPath().length() - 5, bean.getPath().length() - 4));
                Log.i("aaaa", "preset del:" + preset);
                deletePreset(2, preset);
                break;
            }
            case R.id.album_badge3: {
                AlbumBean bean = getPresetAlbum(3);
                int preset = Integer.parseInt(bean.getPath()
                        .substring(bean.getPath().length() - 5, bean.getPath().length() - 4));
                Log.i("aaaa", "preset del:" + preset);
                deletePreset(3, preset);
                break;
            }
            case R.id.rewind_icon:
                // Fullscreen toggle. In portrait it requests landscape (0). In landscape it
                // requests portrait and, two seconds later, hands rotation back to the sensor (4).
                if (orientation != 2) {
                    setRequestedOrientation(0);
                    break;
                }
                setRequestedOrientation(1);
                // Give rotation back to the sensor after switching to portrait
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RealLive00Activity.this.setRequestedOrientation(4);
                    }
                }, 2000L);
                break;
            case R.id.album_thumb0:
                // A filled slot moves the camera to that preset with gotoPreset; an empty one
                // shows a toast.
                if (getPresetAlbum(0) == null) {
                    IoCtrl.connect(this, getString(R.string.preset_empty));
                    return;
                }
                gotoPreset(0);
                break;
            case R.id.album_thumb1:
                if (getPresetAlbum(1) == null) {
                    IoCtrl.connect(this, getString(R.string.preset_empty));
                    return;
                }
                gotoPreset(1);
                break;
            case R.id.album_thumb2:
                if (getPresetAlbum(2) == null) {
                    IoCtrl.connect(this, getString(R.string.preset_empty));
                    return;
                }
                gotoPreset(2);
                break;
            case R.id.album_thumb3:
                if (getPresetAlbum(3) == null) {
                    IoCtrl.connect(this, getString(R.string.preset_empty));
                    return;
                }
                gotoPreset(3);
                break;
            case R.id.preview_image:
            // Record taps are ignored while a start or stop is still pending.
            case R.id.record_button_layout:
                if (isRecordPending) {
                    return;
                }
                toggleRecord();
                break;
            case R.id.focus_icon:
            case R.id.control_layout:
                // Snapshots need an online device and a live camera view. cameraView is null
                // between cleanupTask and onResume.
                if (checkDeviceOnline(this, hostDevice) && cameraView != null) {
                    toggleCapture();
                }
                break;
            case R.id.preset_panel2: {
                // Opens playback. Shared devices see a permission dialog. Cloud status "-2" goes
                // through openCloudStorage. Otherwise the stream stops, isPlaying2 is set, the did
                // + "_265cloudvideoflag" pref is removed, and CloudPlaybackActivity starts.
                if (hostDevice.isShareDevice) {
                    ConfirmDialog confirmDialog = ConfirmDialog.getInstance();
                    confirmDialog.show(RealLive00Activity.this, getString(R.string.dialog_title_tip),
                            getString(R.string.share_device_no_permission),
                            getString(R.string.dialog_got_it),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    confirmDialog.dismiss();
                                }
                            });
                    return;
                }
                if (hostDevice.cloudstatus.equals("-2")) {
                    openCloudStorage();
                    return;
                }
                stopLive();
                isPlaying2 = true;
                AppPrefs.remove(RealLive00Activity.this, hostDevice.did + "_265cloudvideoflag");
                Intent localVideoIntent = new Intent(RealLive00Activity.this, CloudPlaybackActivity.class);
                localVideoIntent.putExtra("did", hostDevice.did);
                startActivity(localVideoIntent);
                break;
            }
            case R.id.bottom_panel2:
            case R.id.error_label_text:
                // Unlike leaving the page, a recordButton tag of 1 blocks the resolution change in
                // every orientation.
                if (Integer.parseInt(recordButton.getTag().toString()) == 1) {
                    IoCtrl.connect(this, getString(R.string.stop_recording_first));
                    return;
                }
                if (checkDeviceOnline(RealLive00Activity.this, hostDevice)) {
                    toggleQualityMenu();
                }
                break;
            case R.id.bottom_bar2: {
                // TimeLinePlaybackActivity.isAlive equal to 1 prevents a second playback screen
                // from opening.
                if (TimeLinePlaybackActivity.isAlive == 1) {
                    return;
                }
                stopLive();
                isPlaying2 = true;
                Bundle bundle = new Bundle();
                bundle.putString("_did", hostDevice.did);
                bundle.putString("hostName", hostDevice.name);
                bundle.putString("dev_type", hostDevice.dev_type);
                Intent intent = new Intent(RealLive00Activity.this, TimeLinePlaybackActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            }
            case R.id.camera_container2:
                openCloudStorage();
                break;
            case R.id.battery_text:
                // battery_text also acts as the close control of the image panel, besides showing
                // the contrast value.
                imageTabButton.setSelected(false);
                cloudPanel.setVisibility(View.GONE);
                break;
            case R.id.progress_text:
                // progress_text requests quality 1 and hd_quality_text requests quality 2.
                changeQuality(1);
                break;
            case R.id.album_hint:
                // Delete mode shows a badge for each stored preset digit from 0 to 3 and relabels
                // album_hint as cancel. Leaving delete mode hides all four badges and restores the
                // edit label.
                isDeleteMode = !isDeleteMode;
                if (isDeleteMode) {
                    // Show the delete icon of every stored preset
                    for (AlbumBean bean : albumBeanLis) {
                        int preset = Integer.parseInt(bean.getPath()
                                .substring(bean.getPath().length() - 5, bean.getPath().length() - 4));
                        if (preset == 0) {
                            albumBadge0.setVisibility(View.VISIBLE);
                        } else if (preset == 1) {
                            albumBadge1.setVisibility(View.VISIBLE);
                        } else if (preset == 2) {
                            albumBadge2.setVisibility(View.VISIBLE);
                        } else if (preset == 3) {
                            albumBadge3.setVisibility(View.VISIBLE);
                        }
                    }
                    albumHint.setText(R.string.dialog_cancel);
                    break;
                }
                albumBadge0.setVisibility(View.GONE);
                albumBadge1.setVisibility(View.GONE);
                albumBadge2.setVisibility(View.GONE);
                albumBadge3.setVisibility(View.GONE);
                albumHint.setText(R.string.preset_edit);
                break;
            case R.id.brightness_text:
                // Resets the four image values to 0 locally and on the device with command 33034.
                // Case 33035 reports the result.
                if (checkDeviceOnline(RealLive00Activity.this, hostDevice)) {
                    hue = 0;
                    brightness = 0;
                    contrast = 0;
                    frameCount = 0;
                    hueSeek.setProgress(50);
                    brightnessBar.setProgress(brightness + 50);
                    contrastBar.setProgress(contrast + 50);
                    brightnessSlider.setProgress(frameCount + 50);
                    hintDetailTextView.setText(String.valueOf(hue));
                    brightnessLabel.setText(String.valueOf(brightness));
                    batteryText.setText(String.valueOf(contrast));
                    networkStatusText.setText(String.valueOf(frameCount));
                    CMD_Head cmd_head = new CMD_Head(deviceId, 0, 33034, IoCtrl.FiveIntBuffer24.encode(0, 0, 0, 0));
                    camManager.sendCmd(cmd_head);
                    loadingDialog = new CountdownProgressDialog(RealLive00Activity.this, getText(R.string.saving_settings).toString(), true);
                    loadingDialog.show();
                }
                break;
            case R.id.hd_quality_text:
                changeQuality(2);
                break;
            case R.id.cancel_text:
                // Preset of 10 for all four values. The bars move to 60 (10 + 50), and command
                // 33034 carries 10, 10, 10, 10.
                if (checkDeviceOnline(RealLive00Activity.this, hostDevice)) {
                    frameCount = 10;
                    hue = 10;
                    brightness = 10;
                    contrast = 10;
                    cancelText.setSelected(true);
                    cancelText.setTextColor(getResources().getColor(com.kwad.sdk.R.color.white));
                    lowLevelText.setSelected(false);
                    lowLevelText.setTextColor(getResources().getColor(R.color.color_text_7c));
                    applyText.setSelected(false);
                    applyText.setTextColor(getResources().getColor(R.color.color_text_7c));
                    hueSeek.setProgress(60);
                    brightnessBar.setProgress(60);
                    contrastBar.setProgress(60);
                    brightnessSlider.setProgress(60);
                    hintDetailTextView.setText(String.valueOf(10));
                    brightnessLabel.setText(String.valueOf(10));
                    batteryText.setText(String.valueOf(10));
                    networkStatusText.setText(String.valueOf(10));
                    CMD_Head cmd_head = new CMD_Head(deviceId, 0, 33034, IoCtrl.FiveIntBuffer24.encode(10, 10, 10, 10));
                    camManager.sendCmd(cmd_head);
                    loadingDialog = new CountdownProgressDialog(RealLive00Activity.this, getText(R.string.saving_settings).toString(), true);
                    loadingDialog.show();
                }
                break;
            case R.id.low_level_text:
                // Sets all four values to 0, with the bars at their midpoint of 50.
                if (checkDeviceOnline(RealLive00Activity.this, hostDevice)) {
                    lowLevelText.setSelected(true);
                    lowLevelText.setTextColor(getResources().getColor(com.kwad.sdk.R.color.white));
                    applyText.setSelected(false);
                    applyText.setTextColor(getResources().getColor(R.color.color_text_7c));
                    cancelText.setSelected(false);
                    cancelText.setTextColor(getResources().getColor(R.color.color_text_7c));
                    frameCount = 0;
                    hue = 0;
                    brightness = 0;
                    contrast = 0;
                    hueSeek.setProgress(50);
                    brightnessBar.setProgress(50);
                    contrastBar.setProgress(50);
                    brightnessSlider.setProgress(50);
                    hintDetailTextView.setText(String.valueOf(0));
                    brightnessLabel.setText(String.valueOf(0));
                    batteryText.setText(String.valueOf(0));
                    networkStatusText.setText(String.valueOf(0));
                    CMD_Head cmd_head = new CMD_Head(deviceId, 0, 33034, IoCtrl.FiveIntBuffer24.encode(0, 0, 0, 0));
                    camManager.sendCmd(cmd_head);
                    loadingDialog = new CountdownProgressDialog(RealLive00Activity.this, getText(R.string.saving_settings).toString(), true);
                    loadingDialog.show();
                }
                break;
            case R.id.apply_text:
                // Sets all four values to 20, with the bars at 70.
                if (checkDeviceOnline(RealLive00Activity.this, hostDevice)) {
                    frameCount = 20;
                    hue = 20;
                    brightness = 20;
                    contrast = 20;
                    applyText.setSelected(true);
                    applyText.setTextColor(getResources().getColor(com.kwad.sdk.R.color.white));
                    lowLevelText.setSelected(false);
                    lowLevelText.setTextColor(getResources().getColor(R.color.color_text_7c));
                    cancelText.setSelected(false);
                    cancelText.setTextColor(getResources().getColor(R.color.color_text_7c));
                    hueSeek.setProgress(70);
                    brightnessBar.setProgress(70);
                    contrastBar.setProgress(70);
                    brightnessSlider.setProgress(70);
                    hintDetailTextView.setText(String.valueOf(20));
                    brightnessLabel.setText(String.valueOf(20));
                    batteryText.setText(String.valueOf(20));
                    networkStatusText.setText(String.valueOf(20));
                    CMD_Head cmd_head = new CMD_Head(deviceId, 0, 33034, IoCtrl.FiveIntBuffer24.encode(20, 20, 20, 20));
                    camManager.sendCmd(cmd_head);
                    loadingDialog = new CountdownProgressDialog(RealLive00Activity.this, getText(R.string.saving_settings).toString(), true);
                    loadingDialog.show();
                }
                break;
            default:
                break;
        }
    }
    private static final String TAG = "aaaa";
    // Static flag set to 1 in onCreate and back to 0 in onDestroy.
    public static int defaultPlayFlag;
    // Its tag holds the recording state as an integer (0 idle, 1 recording). stopLive,
    // changeQuality, onKeyDown, onClick and collectFlags parse it.
    private ImageView recordButton;

    // Device replies arrive here. Each is repackaged as a Message whose what is the first
    // ioCtrlType and whose bundle holds the did and the raw bytes. It is then handed to uiHandler,
    // so parsing and view updates run on the main thread.
    @Override
    public void onCmdIn(P2p_Action_Response p2p_action_res) {
        if (p2p_action_res != null) {
            byte[] pBuf = p2p_action_res.ret_CmdIn.data;
            int[] nRet = p2p_action_res.ret_CmdIn.ioCtrlType;
            String did = p2p_action_res.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", pBuf);
            Message bmsg = this.uiHandler.obtainMessage();
            bmsg.what = nRet[0];
            bmsg.setData(bundle);
            this.uiHandler.sendMessage(bmsg);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (isDragging) {
            return;
        }
        int current = getResources().getConfiguration().orientation;
        applyOrientation(newConfig.orientation);
    }

    // Handles connection state changes on the UI thread. ret_Connect 0 marks the device offline
    // and, once per error for this screen, shows the unreachable state and diagnostics and stops
    // the stream. 1 marks it connecting. 2 sends the login command 16. 3 asks for a security code
    // and resends the login.
    @Override
    public void onConnect(P2p_Action_Response p2p_action_res) {
        if (p2p_action_res != null) {
            final String did = p2p_action_res.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", null);
            runOnUiThread(new Runnable() {
                public void run() {
                    HostDevBean bean = HostFragment.findDevice(did);
                    if (bean == null) {
                        return;
                    }
                    switch (p2p_action_res.ret_Connect) {
                        case 0:
                            bean.online = 0;
                            if (did.equals(hostDevice.did)) {
                                hostDevice.online = 0;
                            }
                            if (did.equals(deviceId)) {
                                // isErrorShown makes repeated offline reports show the error only
                                // once. A login reply resets it.
                                if (!isErrorShown) {
                                    isErrorShown = true;
                                    if (loadingDialog != null) {
                                        loadingDialog.dismiss();
                                        loadingDialog = null;
                                    }
                                    showLoadingState(0);
                                    if (HostFragment.promptShown) {
                                        DeviceInfo deviceInfo = camManager.getsessioninfo(deviceId);
                                        switch (hostDevice.online) {
                                            case 0:
                                                onlineStatusText.setText(getString(R.string.string_device_id) + " " + getString(R.string.label_host_online_status_offline));
                                                break;
                                            case 1:
                                                onlineStatusText.setText(getString(R.string.string_device_id) + " " + getString(R.string.label_host_online_status_connecting));
                                                break;
                                            case 2:
                                                onlineStatusText.setText(getString(R.string.string_device_id) + " " + getString(R.string.label_host_online_status_connected));
                                                break;
                                            case 3:
                                                onlineStatusText.setText(getString(R.string.string_device_id) + " " + getString(R.string.label_host_online_status_error));
                                                break;
                                        }
                                        errorCodeText.setText(getString(R.string.string_errorcode) + " " + deviceInfo.error);
                                        if (deviceInfo.error == 0) {
                                            remoteIpText.setText(getString(R.string.string_remoteip) + " " + deviceInfo.remoteip);
                                            remotePortText.setText(getString(R.string.string_remoteport) + " " + deviceInfo.remoteport);
                                            localIpText.setText(getString(R.string.string_localip) + " " + deviceInfo.localip);
                                            localPortText.setText(getString(R.string.string_localport) + " " + deviceInfo.localport);
                                            switch (deviceInfo.mode) {
                                                case 0:
                                                    connectModeText.setText(getString(R.string.string_ipWork) + " P2P");
                                                    break;
                                                case 1:
                                                    connectModeText.setText(getString(R.string.string_ipWork) + " Relay");
                                                    break;
                                                case 2:
                                                    connectModeText.setText(getString(R.string.string_ipWork) + " Lan");
                                                    break;
                                            }
                                        }
                                    }
                                    stopLive();
                                    return;
                                } else {
                                    return;
                                }
                            } else {
                                return;
                            }
                        case 1:
                            bean.online = 1;
                            if (did.equals(hostDevice.did)) {
                                hostDevice.online = 1;
                                return;
                            }
                            return;
                        case 2:
                            bean.online = 1;
                            connMode = camManager.getConnMode(deviceId);

                            Log.i("aaaa", "CONN_MODE:" + connMode);
                            int oversea = CommUtils.getPrefInt(RealLive00Activity.this, "isOversea");
                            // Push launches (isMuted) build the login with encodeAt65 and no auth
                            // id. Normal launches pass 0 or 63 depending on whether remoteId is
                            // "-1", plus the region pref and the auth id.
                            if (isMuted) {
                                CMD_Head cmdHead = new CMD_Head(did, 0, 16, IoCtrl.Buffer72.encodeAt65(bean.pw.getBytes(), (byte) oversea, 0));
                                camManager.sendCmd(cmdHead);
                            } else {
                                CMD_Head cmdHead = new CMD_Head(did, 0, 16, IoCtrl.Buffer72.encode(bean.pw.getBytes(), (byte) (bean.remoteId.equals("-1") ? 0 : 63), (byte) oversea, bean.authid));
                                camManager.sendCmd(cmdHead);
                            }
                            // online is set to 2 right after sending, before case 16 reports the
                            // result. Case 16 lowers it if the login fails.
                            bean.online = 2;
                            return;

                        case 3:
                            bean.online = 3;
                            if (did.equals(deviceId)) {

                                // Only this screen's device gets the security-code prompt; other
                                // devices are just marked 3.
                                final InputDialog showConfirm = new InputDialog();
                                showConfirm.showConfirm(RealLive00Activity.this, getString(R.string.label_validate_security_code), getString(R.string.label_validate_security_code_hint), getString(R.string.label_validate_security_code_send), new View.OnClickListener() {
                                    public void onClick(View v) {
                                        showConfirm.dismiss();
                                    }
                                }, new View.OnClickListener() {
                                    public void onClick(View v) {
                                        showConfirm.dismiss();
                                        // The entered code replaces the stored password and the
                                        // device goes back to 1. The login is then resent.
                                        bean.online = 1;
                                        bean.pw = showConfirm.getInputText();
                                        int oversea = CommUtils.getPrefInt(RealLive00Activity.this, "isOversea");
                                        CMD_Head cmd_head = new CMD_Head(bean.did, 0, 16, IoCtrl.Buffer72.encodeAt65(bean.pw.getBytes(), (byte) oversea, bean.authid));
                                        camManager.sendCmd(cmd_head);
                                    }
                                });
                                return;
                            } else {
                                return;
                            }
                        default:
                            return;
                    }
                }
            });
        }

    }

    // Sets up the screen in this order: the headset receiver from API 31, the camera manager
    // (finish if missing), the portrait lock, the device id and name from the intent, and the
    // device entry (the splash screen if missing). Then come the push-specific connect, the views,
    // the first 16:9 size, gesture binding, the first stream request if already online, and the
    // preset thumbnails.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isDestroyed = false;
        defaultPlayFlag = 1;
        setContentView(R.layout.activity_live00);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            registerHeadsetReceiver();
        }

        this.camManager = IpCamManager.getInstance();
        Log.i(TAG, "m_IpCamManager == null----" + (camManager == null));
        if (this.camManager == null) {
            IoCtrl.connect(this, getString(R.string.toast_camera_exception_occurred));
            finish();
            return;
        }
        IpCamManager.isheadflag = true;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        String ostype = CommUtils.getPrefString(this, "os", "");
        // When the "os" pref is "8", the push flag may arrive as the string "true" or as a
        // boolean. Push extras use "did" and "devName"; normal extras use "_did" and "hostName".
        if (ostype.equals("8")) {

            getIntent();
            Bundle bundle = getIntent().getExtras();
            String pushflag = bundle.getString("pushflag", "");
            this.isMuted = pushflag.equals("true");
            Log.i(TAG, "bundlepush:" + bundle + "88888hostName:" + this.deviceName + "DID:" + this.deviceId + "ispush:" + this.isMuted);
            if (!this.isMuted) {
                this.isMuted = bundle.getBoolean("pushflag", false);
            }
            if (this.isMuted) {
                this.deviceName = bundle.getString("devName");
                this.deviceId = bundle.getString("did");
                // The device list is read from the database when it is empty, so findDevice can
                // locate a device on a push launch.
                if (HostFragment.devices.isEmpty()) {
                    HostFragment.devices = (ArrayList) DatabaseHelper.getInstance(getApplicationContext()).getDevices(0);
                }
            } else {
                bundle = getIntent().getExtras();
                this.deviceId = bundle.getString("_did");
                this.deviceName = bundle.getString("hostName");
            }
        } else {
            this.isMuted = getIntent().getBooleanExtra("pushflag", false);
            String t = getIntent().getStringExtra("pushflag");
            if (t != null && "true".equals(t) && !this.isMuted) {
                this.isMuted = true;
            }
            this.deviceName = getIntent().getStringExtra("devName");
            this.deviceId = getIntent().getStringExtra("did");
            Log.i(TAG, "ininent:" + getIntent());
            if (this.isMuted) {
                this.deviceName = getIntent().getStringExtra("devName");
                this.deviceId = getIntent().getStringExtra("did");

                if (HostFragment.devices.size() == 0) {

                    HostFragment.devices = (ArrayList) DatabaseHelper.getInstance(this).getDevices(0);
                }
            } else {

                Bundle bundle = getIntent().getExtras();
                if (bundle == null) {
                    finish();
                    return;
                }
                this.deviceId = bundle.getString("_did");
                this.deviceName = bundle.getString("hostName");
            }
            Log.i(TAG, "ispush =" + this.isMuted + "--" + this.deviceName + "--" + this.deviceId);
        }
        hostDevice = HostFragment.findDevice(deviceId);
        if (hostDevice == null) {
            startActivity(new Intent(this, SplashScreenActivity.class));
            finish();
            return;
        }
        if (this.isMuted) {
            // Push launches take sharing and access rights from per-device prefs instead of the
            // list entry's current values.
            hostDevice.isShareDevice = CommUtils.getPrefInt(this, hostDevice.did + "_isShareDevice") != 0;
            hostDevice.access = CommUtils.getPrefInt(this, hostDevice.did + "_access");

        }

        Log.i(TAG, "hostDevBean.isShareDevice:" + hostDevice.isShareDevice + "--hostDevBean.access:" + hostDevice.access);
        Log.i(TAG, "mHostDatas.size:" + HostFragment.devices.size() + "--hostDevBean.did:" + hostDevice.did + "--DID:" + deviceId + "--ispush:" + isMuted);
        // For a push about a device still marked connecting, this sets up the P2P layer and
        // connects here. onConnect then sends the login.
        if (hostDevice.online == 1 && isMuted == true) {
            IpCamManager.getInstance().setContext(this);
            String ratio = AppPrefs.getFrameSize(this);
            IpCamManager.getInstance().setFrameSize(this, ratio);
            camManager.initP2PApi(hostDevice.did);
            camManager.setconnectmodel(hostDevice.did, 126);
            camManager.connect(hostDevice.did, hostDevice.pw);


        }
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(dm);
        this.screenWidth = dm.widthPixels;
        this.connMode = this.camManager.getConnMode(this.deviceId);
        initViews(this.orientation);
        this.camManager.setIpCamInterFace(this);
        // The first size is 16:9 until the video size reply arrives. With screenWidth 1080, the
        // view gets (1080 / 16) * 9 = 603 in integer math, while the loading layout below gets
        // 1080 * 9 / 16 = 607.
        this.cameraView.setAutoSize(this.screenWidth, (this.screenWidth / 16) * 9, false);
        RelativeLayout.LayoutParams mGLPram = new RelativeLayout.LayoutParams(-1, -2);
        mGLPram.width = this.screenWidth;
        mGLPram.height = (mGLPram.width * 9) / 16;
        this.loadingLayout.setLayoutParams(mGLPram);
        // 1.00001 is the unzoomed marker that the zoom code compares against.
        this.cameraView.setScaleX(1.00001f);
        this.gestureBinder = GestureViewBinder.bind(this, this.cameraContainer, this.cameraView);
        this.gestureBinder.setFullGroup(true);
        this.gestureBinder.setOnScaleListener(new GestureViewBinder.OnScaleListener() {
            @Override
            public void onOtherEvent(MotionEvent event) {
                Log.i("gestureViewBinder", "motionEvent = " + event);
                // Events the binder does not use for zooming go to gestureDetector, whose listener
                // is this activity. Flings therefore pan or tilt, and single taps toggle the
                // controls.
                gestureDetector.onTouchEvent(event);
            }

            public void onScale(float scale) {
                Log.i("gestureViewBinder", "scale = " + scale);

                // Returning to exactly 1.00001 hides the label after one second, if the scale is
                // still there then. Any scale at or above the marker shows the factor; for
                // example, 2.34 shows as 2.3X.
                zoomScale = scale;
                if (zoomScale == 1.00001f) {
                    uiHandler.postDelayed(new Runnable() {
                        public void run() {
                            if (zoomScale == 1.00001f) {
                                infoText.setVisibility(View.GONE);
                            }
                        }
                    }, 1000);
                }
                RealLive00Activity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        if (zoomScale >= 1.00001f) {
                            infoText.setVisibility(View.VISIBLE);
                            infoText.setText(String.format("%.1f", Float.valueOf(zoomScale)) + "X");
                        }
                    }
                });
            }

            public void onSingleTapUp() {
                toggleControlPanel();
            }
        });

        if (this.hostDevice.online == 2) {
            this.loadingDialog = new CountdownProgressDialog(this, getText(R.string.string_loading).toString(), false);
            this.loadingDialog.show();
            requestLiveStart();
        }
        // A push launch while MainActivity.launchState is 0 shows the start-up image instead of
        // the usual loading state.
        if (!(this.isMuted && MainActivity.launchState == 0)) {
            showLoadingState(0);
        } else {
            this.loadingGif.setImageResource(R.drawable.bg_loading_local_start);
            this.loadingText.setText(getString(R.string.hint_start_loading));
        }
        // The fullscreen button stays grey and unclickable until the first frame (uiHandler what
        // 1).
        this.rewindIcon.setImageResource(R.drawable.icon_video_grey);
        this.rewindIcon.setClickable(false);
        loadAlbumPhotos(AppPrefs.getPresetPath(this, this.hostDevice.did));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_real_live00, menu);
        return true;
    }

    // Unregisters the receiver under the same API check used to register it, then clears
    // defaultPlayFlag and the push flag.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            unregisterReceiver();
        }
        defaultPlayFlag = 0;
        this.isMuted = false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Acts only for PTZ devices the user may control. The first of left, right, up or down
        // whose travel exceeds 150 px wins. Example: a swipe from x 600 to x 400 with
        // "appismirror" at 0 sends code 3. The method always returns false.
        HostDevBean bean = this.hostDevice;
        if (bean.issupportptzflag) {
            if (!bean.isShareDevice || bean.access == 1) {
                // Horizontal swipes pan, vertical swipes tilt; directions swap when the image is mirrored or flipped
                if (e1.getX() - e2.getX() > 150.0f && Math.abs(velocityX) > 0.0f) {
                    setStreamParams(AppPrefs.getInt(this, "appismirror") == 0 ? 3 : 6, 0);
                } else if (e2.getX() - e1.getX() > 150.0f && Math.abs(velocityX) > 0.0f) {
                    setStreamParams(AppPrefs.getInt(this, "appismirror") != 0 ? 3 : 6, 0);
                } else if (e1.getY() - e2.getY() > 150.0f && Math.abs(velocityY) > 0.0f) {
                    setStreamParams(AppPrefs.getInt(this, "appisflp") != 0 ? 2 : 1, 0);
                } else if (e2.getY() - e1.getY() > 150.0f && Math.abs(velocityY) > 0.0f) {
                    setStreamParams(AppPrefs.getInt(this, "appisflp") == 0 ? 2 : 1, 0);
                }
            }
        }
        return false;
    }

    @Override
    public void onInitMp4Res(final int state) {
        final int i = state;
        runOnUiThread(new Runnable() {
            public void run() {
                if (RealLive00Activity.this.loadingDialog != null) {
                    RealLive00Activity.this.loadingDialog.dismiss();
                    RealLive00Activity.this.loadingDialog = null;
                }
                RealLive00Activity.this.isRecordPending = false;
                if (i == 1) {
                    RealLive00Activity.this.controlPanel.setVisibility(View.VISIBLE);
                    RealLive00Activity.this.uiHandler.post(RealLive00Activity.this.hideTask2);
                    IoCtrl.connect(RealLive00Activity.this, RealLive00Activity.this.getText(R.string.toast_video_recording_started).toString());
                } else {
                    RealLive00Activity.this.recordButton.setTag(0);
                    int mode = RealLive00Activity.this.orientation;
                    if (mode == 1) {
                        RealLive00Activity.this.recordButton.setImageResource(R.drawable.icon_record_grey_start);
                    } else {
                        RealLive00Activity.this.recordButton.setImageResource(R.drawable.icon_record_grey_start);
                    }
                    RealLive00Activity.this.camManager.startRecode(RealLive00Activity.this.deviceId, false, "", 0, 0);
                    IoCtrl.connect(RealLive00Activity.this, RealLive00Activity.this.getText(R.string.toast_error_recording_video).toString());
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key 4 is KEYCODE_BACK. In landscape, exitLive only rotates and the key is consumed. In
        // portrait, a running recording blocks the key with a toast. Otherwise exitLive runs and
        // the key still reaches the default handler.
        if (keyCode == 4) {
            if (this.orientation != 1) {
                exitLive();
                return true;
            } else if (Integer.parseInt(this.recordButton.getTag().toString()) == 1) {
                IoCtrl.connect(this, getString(R.string.toast_real_live_playback));
                return true;
            } else {
                exitLive();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only action_live_param is handled. If a settings screen is already in front
        // (isForeground 1), the tap does nothing. Otherwise the stream and the signal poll stop
        // and isPlaying2 is set before settings opens with request code 1.
        if (item.getItemId() != R.id.action_live_param) {
            return super.onOptionsItemSelected(item);
        }
        if (HostSetting00Activity.isForeground != 1) {
            stopLive();
            if (this.hideControlsTask != null) {
                this.uiHandler.removeCallbacks(this.hideControlsTask);
            }
            this.isPlaying2 = true;
            Intent intent = new Intent(this, HostSetting00Activity.class);
            Bundle bundle = new Bundle();
            bundle.putString("_did", this.hostDevice.did);
            bundle.putString("hostName", this.hostDevice.name);
            bundle.putString("dev_type", this.hostDevice.dev_type);
            intent.putExtras(bundle);
            startActivityForResult(intent, 1);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving for another screen of this app (isPlaying2) or exiting (finished) keeps the
        // view. Any other pause schedules cleanupTask after 500 ms, first removing a pending one
        // so only one is queued, and sets isDragging so rotations are ignored in the meantime.
        if (!this.finished && !this.isPlaying2) {
            this.isDragging = true;
            this.uiHandler.removeCallbacks(this.cleanupTask);
            this.uiHandler.postDelayed(this.cleanupTask, 500);
        }
    }

	// Request code of the microphone request made from the listen button.
	// onRequestPermissionsResult uses it to tell listening apart from talking, which uses 200.
	private static final int ALBUM_PERMISSION_REQUEST_CODE = 300;
	private TextView text_panel_title;
	private LinearLayout control_panel;
	private ImageButton image_panel_onOff;
	private int lastProgress;
	private TextView brightness_text , contrast_text,network_text,strength_text;

	// 1.00001 marks the unzoomed scale
	private float zoomValue = 1.00001f;

	// mGestureDetector and zoomValue serve the gesture binder built in onResume; gestureDetector
	// and zoomScale serve the one built in onCreate.
	private GestureDetector mGestureDetector = new GestureDetector(this);

	// onStop sets this unless another screen of this app was opened. The next onResume then
	// reconnects to the device.
	private boolean isBack = false;

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log.i("aaaa", "permissions:" + Arrays.toString(permissions) + "grantResults:" + Arrays.toString(grantResults));
		if(requestCode==100){

			for (String permission : permissions) {
				if (permission.equals(Manifest.permission.BLUETOOTH_CONNECT)) {
					// 这里是权限请求完成后的回调，可以处理授权结果
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						AppPrefs.putInt(this, "reject_bluetooth", 0);
					} else {
						bluetoothRejected = true;
						AppPrefs.putInt(this, "reject_bluetooth", 1);
						IoCtrl.connect(this, getString(R.string.ac_album_permission_prompt_bluetooth));
					}
					listenEnabled = true;
					listenButton.setSelected(true);
					listenIcon.setSelected(true);
					byte[] bytes = IoCtrl.IntBuffer4F.encode(0);
					CMD_Head cmd_head = new CMD_Head(deviceId, 0, 4, bytes);
					camManager.sendCmd(cmd_head);
					camManager.listen(deviceId, true);
				}
			}
		}else{

			// 检查是否授权了录音权限等
			for (int i = 0; i < permissions.length; i++) {
				if (permissions[i].equals(Manifest.permission.RECORD_AUDIO)) {
					// 这里是权限请求完成后的回调，可以处理授权结果
					if (grantResults.length > 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						// The follow-up is posted to the main looper, so it runs after this
						// permission callback returns.
						Handler mainLooper = new Handler(Looper.getMainLooper());
						if(requestCode==ALBUM_PERMISSION_REQUEST_CODE){
							mainLooper.post(new Runnable() {
								@Override
								public void run() {
									if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S){

										toggleListen();
									}else{
										listenEnabled = true;
										listenButton.setSelected(true);
										listenIcon.setSelected(true);
										byte[] bytes = IoCtrl.IntBuffer4F.encode(0);
										CMD_Head cmd_head = new CMD_Head(deviceId, 0, 4, bytes);
										camManager.sendCmd(cmd_head);
										camManager.listen(deviceId, true);
									}
									Log.i("aaaa","grant listen");
								}
							});
						}else{
							mainLooper.post(new Runnable() {

								@Override
								public void run() {
									isVoice = true;
									playButton.setSelected(true);
									speakIcon.setSelected(true);
									startSpeak();
									Log.i("aaaa","shouquan speak");
								}
							});

						}
					} else {
						AppPrefs.putString(this, "app_speaker_reject", "1");
						Log.i("aaaa","拒绝访问手机状态信息");
					}
				}
			}
		}
	}

	// Reapplies the orientation, registers again for camera events, and re-attaches the view to
	// the P2P API, finishing if the API is gone. After onStop it reconnects, and audio goes to
	// MODE_IN_COMMUNICATION. A pending cleanupTask is cancelled. If cleanup already ran, the
	// camera view is rebound and the stream restarted; if another screen of this app was opened,
	// the stream restarts here. Device status queries and cloud entry visibility are refreshed
	// last.
	@Override
	protected void onResume() {
		super.onResume();
		applyOrientation(getResources().getConfiguration().orientation);
		camManager.setIpCamInterFace(this);
		Base_P2P_Api p2p_api = camManager.getP2pApi(deviceId);
		if (p2p_api == null){
			finish();
			return;
		}
		p2p_api.setContext(this);
		if(isBack){
			isBack = false;
			camManager.connect(deviceId,hostDevice.pw);
		}
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		boolean speakerphoneOn = audioManager.isSpeakerphoneOn();
		// MODE_IN_COMMUNICATION is set on each resume. onStop, cleanupTask and exitLive set the
		// mode back to normal.
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

		if(cleanupTask!=null){
			uiHandler.removeCallbacks(cleanupTask);
		}
		isDragging = false;
		// The full view setup runs again only once cleanupTask has released cameraView. Other
		// resumes only re-attach the frame listener and the view callback.
		if(cameraView==null){
			Log.i("aaaa","liveview onResume");
			cameraView = (TextureCameraView) findViewById(R.id.cameraview_rgb);
			loadingLayout.setVisibility(View.VISIBLE);
			p2p_api.setFrameChangeInterface(cameraView);
			camManager.useHardWayDecode(deviceId,2);
			cameraView.updateDid(p2p_api);
			cameraView.setOpenGLCamraInterface(this);
			if (orientation ==
					Configuration.ORIENTATION_LANDSCAPE){
				// aspectRatio is height over width. In landscape screenWidth is the short side, so 1080
				// gives 1920x1080. In portrait 1080 gives 1080x607, with 607.5 truncated.
				cameraView.setAutoSize((int)(screenWidth/aspectRatio),screenWidth ,false);
			}else{
				cameraView.setAutoSize((int)screenWidth,(int)(screenWidth * aspectRatio) ,false);
			}
			cameraView.setScaleX(1.00001f);
			gestureBinder = GestureViewBinder.bind(this, cameraContainer, cameraView);
			gestureBinder.setFullGroup(true);
			gestureBinder.setOnScaleListener(new GestureViewBinder.OnScaleListener() {
				@Override
				public void onOtherEvent(MotionEvent motionEvent) {
					Log.i("gestureViewBinder","motionEvent = "+motionEvent);
					mGestureDetector.onTouchEvent(motionEvent);
				}

				@Override
				public void onScale(float scale) {
					Log.i("gestureViewBinder","scale = "+scale);
					zoomValue = scale;
					if(zoomValue == 1.00001f){
						uiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if(zoomValue == 1.00001f){
									infoText.setVisibility(View.GONE);
								}
							}
						}, 1000);
					}
					RealLive00Activity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(zoomValue >= 1.00001f) {
								infoText.setVisibility(View.VISIBLE);
								infoText.setText(String.format("%.1f",zoomValue)+"X");
							}
						}
					});
				}

				@Override
				public void onSingleTapUp() {
					toggleControlPanel();
				}
			});
			// A dialog covers the rebuild, and the first frame (uiHandler what 1) closes it.
			loadingDialog = new CountdownProgressDialog(RealLive00Activity.this, getText(R.string.loading).toString(), false);
			loadingDialog.show();
			if(hostDevice.online==2){
				requestLiveStart();
			}
		}else{
			p2p_api.setFrameChangeInterface(cameraView);
			cameraView.setOpenGLCamraInterface(this);
		}
		// After returning from cloud, playback or settings the view was kept. Only the stream
		// request and, one second later, sensor rotation are needed.
		if(isPlaying2){
			isPlaying2 = false;
			requestLiveStart();
			new Handler().postDelayed(() -> {
				lockLandscape();
			}, 1000);
		}
		requestDeviceStatus();
		// For shared devices or when isMuted is set, cameraContainer2 and settingsPanel keep their current
		// visibility.
		if(hostDevice.isShareDevice||isMuted) {
		} else {
			// For owners, cloud status "-2" or "-1" shows the cloud entry and the settings panel,
			// and other values hide them. Push launches also hide the two playback entries below.
			if (hostDevice.cloudstatus.equals("-2") || hostDevice.cloudstatus.equals("-1")) {
				cameraContainer2.setVisibility(View.VISIBLE);
				settingsPanel.setVisibility(View.VISIBLE);
			} else {
				cameraContainer2.setVisibility(View.GONE);
				settingsPanel.setVisibility(View.GONE);
			}
		}
		if(isMuted){
			bottomBar2.setVisibility(View.GONE);
			presetPanel2.setVisibility(View.GONE);
		}
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("orientation", orientation);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		toggleControlPanel();
		return false;
	}
	@Override
	protected void onStop() {
		super.onStop();
		if(!isPlaying2){
			isBack = true;
		}

		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		audioManager.setMode(audioManager.MODE_NORMAL);
		Log.i("aaaa","liveview onStop:"+audioManager.getMode());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	public void onUpdateFpsAndOnlines(final int fps, final int onlines,final int kbRate) {
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(kbRate>0){
					bitrateText.setVisibility(View.VISIBLE);
					int mode = camManager.getConnMode(deviceId);
					String modestr;
					switch (mode){
						case 0:
							modestr="P2P";
							break;
						case 1:
							modestr="Relay";
							break;
						case 2:
							modestr="Lan";
							break;
						default:
							modestr="";
							break;
					}
					bitrateText.setText(modestr+" "+kbRate/2+"KB/s,"+fps+"fps");
				}
			}
		});
	}
	@Override
	public void onCmdOut(P2p_Action_Response response) {
	}

	public void deletePreset(int index,int flag){
		if(checkDeviceOnline(this,hostDevice)){
			selectedIndex = index;
			// Sent only when the device is online. The third byte carries flag; gotoPreset sends
			// the same layout with its first byte 0x0c and index in the third byte. selectedIndex
			// is stored before the command goes out.
			byte[] sendBuffer = IoCtrl.SixByteCommand.encode((byte)0x0b,(byte)0x08,(byte)flag,(byte)0,(byte)0,(byte)0);
			CMD_Head cmd_head = new CMD_Head(deviceId, 0,4097,sendBuffer);
			camManager.sendCmd(cmd_head);
			// Case 4097 with byte 0 equal to 11 removes the thumbnail and closes this dialog.
			loadingDialog = new CountdownProgressDialog(RealLive00Activity.this, getText(R.string.loading).toString(), true);
			loadingDialog.show();
		}
	}
	// Moves the camera to a stored preset slot. Case 4097 with byte 0 equal to 12 reports success
	// or failure and closes the dialog.
	public void gotoPreset(int index){
		if(checkDeviceOnline(this,hostDevice)){
			byte[] sendBuffer = IoCtrl.SixByteCommand.encode((byte)0x0c,(byte)0x08,(byte)index,(byte)0,(byte)0,(byte)0);
			CMD_Head cmd_head = new CMD_Head(deviceId, 0,4097,sendBuffer);
			camManager.sendCmd(cmd_head);
			loadingDialog = new CountdownProgressDialog(RealLive00Activity.this, getText(R.string.loading).toString(), true);
			loadingDialog.show();
		}
	}
	@Override
	public void onViewEvent(View v, String tag) {
	}

	@Override
	public void onSnapshot(final Bitmap bitmap) {

		// A null bitmap only closes the dialog, with a failure toast unless the snapshot came from
		// exitLive. captureIcon's tag stays 1, so the next tap just resets it.
		if (bitmap != null) {
			new Thread(new Runnable(){
				@Override
				public void run() {
					// Runs off the UI thread; every dialog or toast change is posted back with
					// runOnUiThread. The frame is scaled to the current video size, once it is
					// known, before it is saved.
					Bitmap cutBitmap = (videoWidth > 0 && videoHeight > 0) ? Bitmap.createScaledBitmap(bitmap,videoWidth,videoHeight,true) : bitmap;
					// The last frame taken by exitLive (finished set) always overwrites
					// "snapshot.png" in the snapshot directory. Its path is stored under
					// deviceId+"snapshot" and the host list is told about it.
					if(finished){
						String saveRoot = AppPrefs.getSnapshotDir(RealLive00Activity.this, deviceId);
						if(saveRoot==null){
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									IoCtrl.connect(RealLive00Activity.this,getText(R.string.Storage_space_is_not_enough).toString());
								}
							});
							return;
						}
						Log.i("aaaa","bitmap.size:"+bitmap.getByteCount());
						if(AppPrefs.saveBitmap(cutBitmap,saveRoot,"snapshot.png")){
							AppPrefs.putString(RealLive00Activity.this,deviceId+"snapshot",saveRoot+"snapshot.png");
							HostFragment fragment = HostFragment.hostFragment;
							if(fragment!=null){
								fragment.notifyDeviceStatus(deviceId,saveRoot);
							}
						}else{
							Log.i("aaaa","saveBitmap3 failed");
						}
						// finished is cleared after the cover image is written, so later frames
						// are treated as user photos.
						finished = false;
					}else{
						String saveRoot2 = AppPrefs.getSnapshotDir(RealLive00Activity.this,deviceId);
						if(saveRoot2==null){
							//存储空间不足
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									IoCtrl.connect(RealLive00Activity.this,getText(R.string.Storage_space_is_not_enough).toString());
									if(loadingDialog!=null&&loadingDialog.isShowing()) {
										loadingDialog.dismiss();
										loadingDialog=null;
									}
								}
							});
							return;
						}
						// User photos are named deviceName, an underscore, the current
						// milliseconds and .png, in the per-device snapshot folder. captureIcon's
						// tag returns to 0 only after a successful save.
						if(AppPrefs.saveBitmap(cutBitmap,saveRoot2,deviceName+"_"+new Date().getTime()+".png")){
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(loadingDialog!=null&&loadingDialog.isShowing()) {
										loadingDialog.dismiss();
										loadingDialog=null;
									}
									IoCtrl.connect(RealLive00Activity.this,getText(R.string.photosuccess).toString());
									captureIcon.setTag(0);
								}
							});

						}else{
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(loadingDialog!=null) {
										loadingDialog.dismiss();
										loadingDialog = null;
									}
									IoCtrl.connect(RealLive00Activity.this,getText(R.string.Storage_space_is_not_enough).toString());
								}
							});
						}
					}

				}

			}).start();
		}else{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(loadingDialog!=null) {
						loadingDialog.dismiss();
						loadingDialog = null;
					}
					if(!finished)
						IoCtrl.connect(RealLive00Activity.this, getText(R.string.photofail).toString());
				}
			});
		}
	}

	@Override
	public void onVideo(P2p_Action_Response response) {
	}

	@Override
	public void onRecvAudioData(byte[] data) {
	}

	@Override
	public void onLanSearch(ArrayList list) {
	}

	@Override
	public void onDecodeFailed(String did) {
		Log.i("aaaa","decode failed!!!!!!!!!");
	}
	// Shared listener for the four image sliders. Bars show 0 to 100, and the device value is
	// progress minus 50. Dragging only updates the label. Releasing sends command 33034 with the
	// changed value in its slot and 100 in the other three; for example, contrast released at 80
	// sends (100, 30, 100, 100). The stored field changes only when case 33035 confirms.
	class ImageAdjustListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
            if (checkDeviceOnline(RealLive00Activity.this, hostDevice)) {
				if (seekBar.getId() == brightnessBar.getId()) {
					brightnessLabel.setText((progress - 50) + "");
				} else if (seekBar.getId() == contrastBar.getId()) {
					batteryText.setText((progress - 50) + "");
				} else if (seekBar.getId() == brightnessSlider.getId()) {
					networkStatusText.setText((progress - 50) + "");
				} else if (seekBar.getId() == hueSeek.getId()) {
					hintDetailTextView.setText((progress - 50) + "");
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// lastProgress is a single field shared by all four bars. It holds the value from when
			// the current drag began, and onFailure restores it.
			lastProgress = seekBar.getProgress();
		}

		@Override
		public void onStopTrackingTouch(final SeekBar seekBar) {
			if (checkDeviceOnline(RealLive00Activity.this, hostDevice)) {
				CMD_Head cmdHead = null;
				if (seekBar.getId() == brightnessBar.getId()) {
					byte[] sendBuffer = IoCtrl.FiveIntBuffer24.encode(seekBar.getProgress() - 50, 100, 100, 100);
					cmdHead = new CMD_Head(deviceId, 0, 33034, sendBuffer);
				} else if (seekBar.getId() == contrastBar.getId()) {
					byte[] sendBuffer = IoCtrl.FiveIntBuffer24.encode(100, (seekBar.getProgress() - 50), 100, 100);
					cmdHead = new CMD_Head(deviceId, 0, 33034, sendBuffer);
				} else if (seekBar.getId() == brightnessSlider.getId()) {
					byte[] sendBuffer = IoCtrl.FiveIntBuffer24.encode(100, 100, (seekBar.getProgress() - 50), 100);
					cmdHead = new CMD_Head(deviceId, 0, 33034, sendBuffer);
				} else if (seekBar.getId() == hueSeek.getId()) {
					byte[] sendBuffer = IoCtrl.FiveIntBuffer24.encode(100, 100, 100, (seekBar.getProgress() - 50));
					cmdHead = new CMD_Head(deviceId, 0, 33034, sendBuffer);
				}
				if (cmdHead != null) {
					camManager.sendCmd(cmdHead);
					loadingDialog = new CountdownProgressDialog(RealLive00Activity.this, getText(R.string.saving_settings).toString(), true);
					loadingDialog.show();
				}
				// The callback is kept until case 33035 runs it. A newer drag replaces an older
				// callback that has not yet been answered.
				adjustCallback = new OperationCallback() {
					@Override
					public void onSuccess() {
						if (seekBar.getId() == brightnessBar.getId()) {
							brightness = seekBar.getProgress() - 50;
						} else if (seekBar.getId() == contrastBar.getId()) {
							contrast = seekBar.getProgress() - 50;
						} else if (seekBar.getId() == brightnessSlider.getId()) {
							frameCount = seekBar.getProgress() - 50;
						} else if (seekBar.getId() == hueSeek.getId()) {
							hueValue = seekBar.getProgress() - 50;
						}
					}

					@Override
					public void onFailure() {
						runOnUiThread(() -> {
							// Moving the bar back calls onProgressChanged, which writes the label
							// only while the device is online. The explicit write below sets the
							// label in every case.
							seekBar.setProgress(lastProgress);
							int uiProgress = lastProgress - 50;
							if (seekBar.getId() == brightnessBar.getId()) {
								brightnessLabel.setText(uiProgress + "");
							} else if (seekBar.getId() == contrastBar.getId()) {
								batteryText.setText(uiProgress + "");
							} else if (seekBar.getId() == brightnessSlider.getId()) {
								networkStatusText.setText(uiProgress + "");
							} else if (seekBar.getId() == hueSeek.getId()) {
								hintDetailTextView.setText(uiProgress + "");
							}
						});
					}
				};
			}
		}
	}
	@Override
	public void onOpenGLClick(View v,String did) {
		Log.i("openGLClick","--openGLClick = "+orientation);
	}


	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {

	}
	// A long press on a direction view starts continuous movement with selectLiveMode(index, 1)
	// and sets gestureActive, so the release then sends startLive.
	@Override
	public void onLongPressEvent(int index, MotionEvent event){
		Log.i("aaaa","onIndexedLongPress:"+index);
		gestureActive = true;
		selectLiveMode(index,1);
	}

	@Override
	public boolean onScrollEvent(int index, MotionEvent ev, MotionEvent ev1, float v,  float v1) {
		return false;
	}
}
