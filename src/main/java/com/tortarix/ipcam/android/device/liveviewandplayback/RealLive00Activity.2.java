package com.tortarix.ipcam.android.device.liveviewandplayback;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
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
import androidx.core.content.ContextCompat;
import com.ixrelor.ipcam.lib.control.Base_P2P_Api;
import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.DeviceInfo;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.intface.RealLiveInfoInterface;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.TextureCameraView;
import com.tortarix.ipcam.android.bean.AlbumBean;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;
import com.jarvislau.destureviewbinder.GestureViewBinder;

import java.io.File;
import java.util.ArrayList;
import app.db.DatabaseHelper;
import app.ui.ConfirmDialog;
import app.ui.CountdownProgressDialog;

import pl.droidsonroids.gif.GifImageView;
import app.util.ByteUtils;
import app.util.AppPrefs;

/**
 * Live view screen for one camera. Device replies arrive as messages on uiHandler, keyed by
 * command code, and each reply updates the views and the cached device flags.
 */
@SuppressLint({"NewApi", "HandlerLeak"})
public class RealLive00Activity extends AppCompatActivity implements IpCamInterFace, View.OnClickListener,
        com.ixrelor.ipcam.lib.view.CameraOpenGLView.ViewListener, RealLiveInfoInterface, View.OnTouchListener,
        GestureDetector.OnGestureListener, PresetAdapter.OnItemListener {
    private int infraredMode = 0;
    private boolean isScrollingLocked = false;
    private CountdownProgressDialog loadingDialog = null;
    private float zoomScale = 1.00001f;
    // Used until the first video size reply replaces it.
    private double aspectRatio = 9.0 / 16;
    // -1 means no preset thumbnail is selected.
    private int selectedIndex = -1;
    //Manager of the whole ipc camera
    private IpCamManager camManager = null;

    private int screenWidth = 0;
    private int videoWidth ,videoHeight;
    private int orientationMode =Configuration.ORIENTATION_PORTRAIT;
    private ArrayList albumList = new ArrayList();
    private boolean isDragging = false;
    private boolean isMuted = false;
    private boolean listenEnabled = false;
    private boolean speakEnabled = false;
    private boolean dialogLayout = false;
    private boolean infraredOn = false;
    private boolean toggleOn = false;
    private boolean flipMirrorOn = false;
    private String deviceId;
    private boolean skipNextAudioReply = false;
    private boolean skipListenToast = false;
    private int selectedChannel;
    private int brightness = 0;
    private int contrast = 0;
    private int frameCount = 0;
    private int hueValue = 0;
    private int elapsedSeconds = 0;
    private int minutesPart;
    private int secondsPart;
    private int flipMode;
    private StringBuffer logBuffer = new StringBuffer();
    private String lastUrl = "";
    private boolean isErrorShown = false;

    private final int maxAttempts = 1;
    private HostDevBean hostDevice;
    private AdjustCallback adjustCallback;


    RelativeLayout videoContainer;
    private ImageButton playButton;
    private ImageButton listenButton;
    private ImageButton infraredButton;
    private ImageButton imageTabButton;
    private ImageButton flipVerticalButton;
    private ImageButton flipHorizontalButton;
    private ImageButton toggleButton;
    private ImageButton backlightButton;

    private LinearLayout listPanel;
    private RelativeLayout presetPanel;
    private RelativeLayout cameraContainer;
    private TextureCameraView cameraView;

    private GifImageView loadingGif;
    private RelativeLayout loadingLayout;
    private View overlayView;


    private RadioButton pictureModeRadio;

    private TextView nameText;
    private TextView endTimeText;
    private TextView bitrateText;
    private TextView zoomText;

    private ImageView listenIcon;
    private ImageView speakIcon;
    private ImageView playIcon;
    private ImageView liveIcon;
    private ImageView forwardIcon;

    private TextView cancelText;
    private TextView lowLevelText;
    private TextView applyText;
    private TextView brightnessLabel;
    private TextView batteryText;
    private TextView lightTextTwo;
    private TextView onlineStatusText;
    private TextView errorCodeText;
    private TextView connectModeText;
    private TextView localIpText;
    private TextView localPortText;
    private TextView remoteIpText;
    private TextView remotePortText;
    private TextView networkStatusText;
    private TextView hintDetailTextView;

    private GestureViewBinder gestureBinder;
    private SeekBar brightnessBar;
    private SeekBar contrastBar;
    private SeekBar brightnessSlider;
    private SeekBar hueSeek;



    // Polls the signal strength every 8 seconds while the device is online
    private final Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            if (hostDevice != null){
                if(hostDevice.online == 2 && !isDragging){
                    byte[] resp = IoCtrl.IntBytes4C.encode(0);
                    CMD_Head cmd_head = new CMD_Head(deviceId, 0, 33314, resp);
                    camManager.sendCmd(cmd_head);
                }
                // When hostDevice is null the chain ends and is not queued again.
                uiHandler.postDelayed(hideControlsTask, 8000);
            }
        }
    };


    // Runs on the main looper, so every reply updates views on the UI thread.
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 1 is handled before the bundle is read, so it needs neither "resp" nor
            // "did".
            if (msg.what == 1) {
                Log.i("aaaa", " VIDEO_DECORD_START ");
                if (loadingLayout.getVisibility() == View.VISIBLE) {
                    loadingLayout.setVisibility(View.GONE);
                }
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }

                liveIcon.setImageResource(2131755106);
                liveIcon.setClickable(true);
                return;
            }
            Bundle bundle = msg.getData();
            byte[] resp = bundle.getByteArray("resp");
            String did = bundle.getString("did");

            final HostDevBean camInfo = HostFragment.findDevice(did);
            // Replies for an unknown device, or with no device id, are dropped.
            if (camInfo == null || did == null) return;

            switch (msg.what) {

                case 4: {
                    // The flag swallows one reply from either case 4 or case 5 and is cleared by
                    // whichever comes first.
                    if (skipNextAudioReply) {
                        skipNextAudioReply = false;
                        return;
                    }

                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }

                    // The "loading" tag marks a request the user started, and only those get a
                    // toast. The tag is cleared afterwards either way.
                    if ("loading".equals(listenButton.getTag()) || "loading".equals(listenIcon.getTag())) {
                        IoCtrl.connect(RealLive00Activity.this, getString(2131952672));
                    }
                    listenButton.setTag(null);
                    listenIcon.setTag(null);
                }
                break;
                case 5: {
                    if (skipNextAudioReply) {
                        skipNextAudioReply = false;
                        return;
                    }

                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // This return comes after the dialog is dismissed but before the tags are
                    // cleared, so the tags keep their value.
                    if (skipListenToast) {
                        skipListenToast = false;
                        return;
                    }
                    if ("loading".equals(listenButton.getTag()) || "loading".equals(listenIcon.getTag())) {
                        IoCtrl.connect(RealLive00Activity.this, getString(2131952671));
                    }
                    listenButton.setTag(null);
                    listenIcon.setTag(null);
                }
                break;
                case 6: {

                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }

                    // The status is only read from a reply of exactly 4 bytes. Any other length
                    // just clears the tags.
                    if (resp.length == 4) {
                        int status = ByteUtils.readInt(resp, 0);
                        // A negative status turns talk off in the UI and in the session, and
                        // explains this in a dialog.
                        if (status < 0) {
                            speakEnabled = false;
                            playButton.setSelected(false);
                            speakIcon.setSelected(false);
                            camManager.speak(deviceId, false);
                            final ConfirmDialog dialog = ConfirmDialog.getInstance();
                            dialog.show(RealLive00Activity.this, getText(2131952068).toString(),
                                    getText(2131952716).toString(),
                                    getText(2131953053).toString(), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });
                        } else if ("loading".equals(playButton.getTag()) || "loading".equals(speakIcon.getTag())) {
                            IoCtrl.connect(RealLive00Activity.this, getString(2131952717));
                        }
                    }

                    playButton.setTag(null);
                    speakIcon.setTag(null);
                }
                break;

                case 7: {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }

                    if ("loading".equals(playButton.getTag()) || "loading".equals(speakIcon.getTag())) {
                        IoCtrl.connect(RealLive00Activity.this, getString(2131952715));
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
                    // The reply holds four ints at offsets 0, 4, 8 and 12. Width is at 4, height
                    // at 8 and frame rate at 12.
                    if (resp.length >= 16) {
                        ByteUtils.readInt(resp, 0);
                        videoWidth = ByteUtils.readInt(resp, 4);
                        videoHeight = ByteUtils.readInt(resp, 8);

                        // Height over width, so a 1920x1080 stream gives 0.5625. In portrait a
                        // 1080 px screen width gets a 1080x607 view; in landscape the screen width
                        // becomes the view height and the width is 1080 / 0.5625 = 1920.
                        aspectRatio = (double) videoHeight / videoWidth;

                        if (orientationMode == Configuration.ORIENTATION_LANDSCAPE) {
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

                        Base_P2P_Api p2P_API = camManager.getP2pApi(did);
                        if (p2P_API != null) {
                            // These devices get the video size capped at 1920x1080
                            if (Build.BRAND.toLowerCase().contains("huawei") && Build.MODEL.toLowerCase().contains("ctr-")) {
                                // Both sides are capped on their own, so a 2560x1440 stream is
                                // passed on as 1920x1080. The brand and model are lowercased
                                // before matching.
                                p2P_API.setVideoWidthAndHeight(Math.min(videoWidth, 1920), Math.min(videoHeight, 1080));
                            } else {
                                p2P_API.setVideoWidthAndHeight(videoWidth, videoHeight);
                            }
                        }
                        // The size is handed to the P2P API before video reading starts here, so
                        // that call must stay ahead of this one.
                        camManager.readVideo(hostDevice.did, true, (byte) 0, (byte) 0);
                    }
                }
                break;
                case 16: {
                    Log.i("aaaa", "IOCTRL_DEV_LOGIN data:" + resp);
                    // This check comes after the log line, which accepts a null array. Replies
                    // shorter than 8 bytes only close the loading dialog.
                    if (resp == null) return;
                    if (resp.length >= 8) {
                        byte type = resp[0];
                        // Byte 0 is the login result. 0 means logged in, 3 sets online to 5, and
                        // any other value is taken as a wrong password with online set to 3. Both
                        // failures disconnect.
                        if (type == 0) {
                            // After a wrong-password login, the first success saves the current
                            // password to the database.
                            if (camInfo.iswrongpwd) {
                                camInfo.iswrongpwd = false;
                                DatabaseHelper.getInstance(RealLive00Activity.this).updateDevicePassword(camInfo.pw, camInfo.id);
                            }

                            camInfo.online = 2;
                            // Capability flags of the device
                            if (resp.length > 8) {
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
                                    // A shared device without access 1 always hides this control,
                                    // whatever the device supports.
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
                                        presetPanel.setVisibility(View.GONE);
                                    else
                                        presetPanel.setVisibility(hostDevice.issupportpresetflag?View.VISIBLE:View.GONE);
                                }
                                if ((resp[9] & 0x08) == 0x08) {
                                    camInfo.issupport4G = true;
                                }
                                if ((resp[9] & 0x10) == 0x10) {
                                    camInfo.issupportsounddetectflag = true;
                                }
                                if ((resp[9] & 0x20) == 0x20) {
                                    // This bit clears the flag instead of setting it.
                                    camInfo.issupportflipmirrorflag = false;
                                }

                                // This runs for every capability reply, not only when its bit is
                                // present.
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

                            // Only the device on screen updates this screen. Replies for other
                            // devices only change their cached state.
                            if (did.equals(deviceId)) {
                                isErrorShown = false;
                                hostDevice.online = 2;

                                // When isMuted is set, the device status is requested before live
                                // starts and the loading dialog stays open.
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
                                if (HostFragment.promptShown){
                                    listPanel.setVisibility(View.VISIBLE);
                                    final DeviceInfo deviceInfo = camManager.getsessioninfo(deviceId);
                                    // Online was set to 2 just above, so only case 2 runs here.
                                    switch (hostDevice.online) {
                                        case 0:
                                            onlineStatusText.setText(getString(2131952041) + " " + getString(2131952017));
                                            break;
                                        case 1:
                                            onlineStatusText.setText(getString(2131952041) + " " + getString(2131952016));
                                            break;
                                        case 2:
                                            onlineStatusText.setText(getString(2131952041) + " " + getString(2131952015));
                                            break;
                                        case 3:
                                            onlineStatusText.setText(getString(2131952041) + " " + getString(2131952019));
                                            break;
                                    }
                                    errorCodeText.setText(getString(2131952040) + " " + deviceInfo.error);
                                    remoteIpText.setText(getString(2131952036) + " " + deviceInfo.remoteip);
                                    remotePortText.setText(getString(2131952037) + " " + deviceInfo.remoteport);
                                    localIpText.setText(getString(2131952032) + " " + deviceInfo.localip);
                                    localPortText.setText(getString(2131952033) + " " + deviceInfo.localport);
                                    // Modes other than 0, 1 and 2 leave the previous text in
                                    // place.
                                    switch (deviceInfo.mode) {
                                        case 0:
                                            connectModeText.setText(getString(2131952039) + " P2P");
                                            break;
                                        case 1:
                                            connectModeText.setText(getString(2131952039) + " Relay");
                                            break;
                                        case 2:
                                            connectModeText.setText(getString(2131952039) + " Lan");
                                            break;
                                    }
                                }
                            }
                        }
                        else {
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
                                    IoCtrl.connect(RealLive00Activity.this, getString(2131952018));
                                } else {
                                    IoCtrl.connect(RealLive00Activity.this, getString(2131952019));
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
                case 805: {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // When locked, the dialog is already closed but the tag is not cleared and no
                    // toast shows.
                    if (isScrollingLocked) return;
                    // A result of 0 means success, and the toast reflects the state the button now
                    // shows.
                    if (ByteUtils.readInt(resp, 0) == 0) {
                        if (toggleButton.isSelected()) {
                            IoCtrl.connect(RealLive00Activity.this, getString(2131952679));
                        } else {
                            IoCtrl.connect(RealLive00Activity.this, getString(2131952678));
                        }
                    } else {
                        // A nonzero result means the device refused, so the button is flipped back
                        // and its earlier state is restored.
                        toggleOn = !toggleOn;
                        toggleButton.setSelected(toggleOn);
                        IoCtrl.connect(RealLive00Activity.this, getString(2131952507));
                    }
                    toggleButton.setTag(null);
                }
                break;
                case 807: {
                    // The state comes from offset 4, not offset 0.
                    toggleOn = ByteUtils.readInt(resp, 4) != 0;
                    toggleButton.setSelected(toggleOn);
                }
                break;
                case 881: {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    if (ByteUtils.readInt(resp, 0) == 0) {
                        IoCtrl.connect(RealLive00Activity.this, getString(2131952551));
                    } else {
                        // A nonzero result flips the mirror state back to what it was before.
                        flipMirrorOn = !flipMirrorOn;
                        flipHorizontalButton.setSelected(flipMirrorOn);
                        IoCtrl.connect(RealLive00Activity.this, getString(2131952507));
                    }
                    flipHorizontalButton.setTag(null);
                }
                break;
                case 883: {
                    if (resp.length > 4) {
                        // The mirror state is in byte 4, so replies of 4 bytes or fewer are
                        // ignored.
                        flipMirrorOn = resp[4] != 0;
                        flipHorizontalButton.setSelected(flipMirrorOn);
                    }
                }
                break;
                case 1091: {
                    Log.i("aaaa", "preset_adapter.index:" +ByteUtils.readInt(resp, 0));
                }
                break;
                case 4097: {

                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    Log.i("aaaa", "IOTYPE_USER_IPCAM_PTZ_COMMAND");
                    // Byte 0 is the PTZ sub-command and byte 6 its result, with 0 meaning success.
                    switch (resp[0]) {
                        // Preset saved: store a snapshot of the current frame as its thumbnail
                        case 10: {
                            if (resp[6] == 0) {
                                IoCtrl.connect(RealLive00Activity.this, getString(2131952551));

                                String path = AppPrefs.getPresetPath(RealLive00Activity.this, deviceId);

                                // With no preset folder there is nowhere to save the thumbnail, so
                                // it stops after this toast.
                                if (path == null) {
                                    IoCtrl.connect(RealLive00Activity.this, getText(2131952582).toString());
                                    return;
                                }

                                // The file name comes from byte 2 of the reply. For example,
                                // preset 3 is saved as "preset_3.png".
                                String presetName = "preset_" + resp[2] + ".png";

                                // The thumbnail is the frame on screen when the reply arrives, not
                                // when the save was requested.
                                boolean isSuccess = AppPrefs.saveBitmap(cameraView.captureBitmap(), path, presetName);
                                if (isSuccess) {
                                    loadAlbumPhotos(AppPrefs.getPresetPath(RealLive00Activity.this,hostDevice.did ));
                                }
                                Log.i("aaaa", "preset save file:" + presetName);
                                // The return skips the failure toast below.
                                return;
                            }
                            IoCtrl.connect(RealLive00Activity.this, getString(2131952507));
                        }
                        break;
                        // Preset deleted: remove its thumbnail
                        case 11: {
                            if (resp[6] == 0) {
                                // The thumbnail removed is the one at selectedIndex. When nothing
                                // matches, the list is still refreshed and the success toast still
                                // shows.
                                AlbumBean albumBean = findAlbumByIndex(selectedIndex);
                                if (albumBean != null) {
                                    File file = new File(albumBean.getPath());

                                    if (file.exists()) {
                                        file.delete();
                                    }

                                    albumList.remove(albumBean);
                                    // Resetting to -1 means no preset is selected.
                                    selectedIndex = -1;
                                }
                                refreshAlbumThumbs();
                                IoCtrl.connect(RealLive00Activity.this, getString(2131952551));
                            } else {
                                IoCtrl.connect(RealLive00Activity.this, getString(2131952507));
                            }
                        }
                        break;
                        case 12:
                        case 36: {
                            if (resp[6] == 0) {
                                IoCtrl.connect(RealLive00Activity.this, getString(2131952551));
                            } else {
                                IoCtrl.connect(RealLive00Activity.this, getString(2131952507));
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
                    // The four values are read from offsets 4, 8, 12 and 16.
                    hueValue = ByteUtils.readInt(resp, 4);
                    brightness = ByteUtils.readInt(resp, 8);
                    contrast = ByteUtils.readInt(resp, 12);
                    frameCount = ByteUtils.readInt(resp, 16);
                    // Seek bars are offset by 50, so a value of -10 shows as progress 40.
                    brightnessBar.setProgress(brightness + 50);
                    contrastBar.setProgress(contrast + 50);
                    brightnessSlider.setProgress(frameCount + 50);
                    hueSeek.setProgress(hueValue + 50);
                    brightnessLabel.setText(String.valueOf(brightness));
                    batteryText.setText(String.valueOf(contrast));
                    networkStatusText.setText(String.valueOf(frameCount));
                    hintDetailTextView.setText(String.valueOf(hueValue));

                    // Only the exact sets 0/0/0/0, 10/10/10/10 and 20/20/20/20 select a tab. Any
                    // other mix leaves the tab selection as it was.
                    if (hueValue == 0 && brightness == 0 && contrast == 0 && frameCount == 0) {
                        lowLevelText.setSelected(true);
                        applyText.setSelected(false);
                        cancelText.setSelected(false);

                        lowLevelText.setTextColor(getResources().getColor(com.kwad.sdk.R.color.white));
                        applyText.setTextColor(getResources().getColor(2131099801));
                        cancelText.setTextColor(getResources().getColor(2131099801));

                    } else if (hueValue == 10 && brightness == 10 && contrast == 10 && frameCount == 10) {
                        lowLevelText.setSelected(false);
                        cancelText.setSelected(true);
                        applyText.setSelected(false);

                        lowLevelText.setTextColor(getResources().getColor(2131099801));
                        applyText.setTextColor(getResources().getColor(2131099801));
                        cancelText.setTextColor(getResources().getColor(com.kwad.sdk.R.color.white));
                    } else if (hueValue == 20 && brightness == 20 && contrast == 20 && frameCount == 20) {
                        lowLevelText.setSelected(false);
                        cancelText.setSelected(false);
                        applyText.setSelected(true);

                        lowLevelText.setTextColor(getResources().getColor(2131099801));
                        applyText.setTextColor(getResources().getColor(com.kwad.sdk.R.color.white));
                        cancelText.setTextColor(getResources().getColor(2131099801));
                    }
                }
                break;
                case 33035: {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    if (ByteUtils.readInt(resp,0) == 0) {
                        // The callback fires once and is then cleared, so a later reply cannot
                        // call it again.
                        if (adjustCallback != null) {
                            adjustCallback.onSuccess();
                            adjustCallback = null;
                        }
                        IoCtrl.connect(RealLive00Activity.this, getString(2131952551));
                    } else {
                        if (adjustCallback != null) {
                            adjustCallback.onFailure();
                            adjustCallback = null;
                        }
                        IoCtrl.connect(RealLive00Activity.this, getString(2131952507));
                    }
                }
                break;
                case 33117: {
                    int ledstatus = ByteUtils.readInt(resp, 0);
                    // Only a status of exactly 1 checks the radio.
                    dialogLayout = (ledstatus == 1);
                    pictureModeRadio.setChecked(dialogLayout);
                }
                break;
                case 33119: {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    if (ByteUtils.readInt(resp, 0) == 0) {
                        IoCtrl.connect(RealLive00Activity.this, getString(2131952551));
                    } else {
                        // A nonzero result puts the radio back to its previous checked state.
                        dialogLayout = !dialogLayout;
                        pictureModeRadio.setChecked(dialogLayout);
                        IoCtrl.connect(RealLive00Activity.this, getString(2131952507));
                    }
                }
                break;
                // Infrared mode reply, the device counts the modes from 1
                case 33125: {
                    int mode = ByteUtils.readInt(resp, 0);
                    if (mode > 0 && mode < 4) {
                        // Device values 1..3 map to 0..2. For example, 3 becomes 2, and any value
                        // outside 1..3 is ignored.
                        infraredMode = mode - 1;
                        Log.i("aaaa", "btn_live_infrared.isChecked()0:" + infraredMode);
                        // Infrared counts as on for every mode except index 1, which is device
                        // value 2.
                        infraredOn = infraredMode != 1;
                        infraredButton.setSelected(infraredOn);
                        switch (infraredMode) {
                            case 0:
                                infraredButton.setImageResource(2131231105);
                                break;
                            case 1:
                                infraredButton.setImageResource(2131231104);
                                break;
                            case 2:
                                infraredButton.setImageResource(2131231103);
                                break;
                        }
                    }
                }
                break;
                case 33127: {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    if (ByteUtils.readInt(resp, 0) == 0) {
                        IoCtrl.connect(RealLive00Activity.this, getString(2131952551));
                        // Success applies whatever infraredMode holds now. On failure the button
                        // keeps its previous look.
                        infraredOn = infraredMode != 1;
                        infraredButton.setSelected(infraredOn);
                        switch (infraredMode) {
                            case 0:
                                infraredButton.setImageResource(2131231105);
                                break;
                            case 1:
                                infraredButton.setImageResource(2131231104);
                                break;
                            case 2:
                                infraredButton.setImageResource(2131231103);
                                break;
                        }
                    } else {
                        IoCtrl.connect(RealLive00Activity.this, getString(2131952507));
                    }
                }
                break;
                case 33301: {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    if (ByteUtils.readInt(resp, 0) == 0) {
                        IoCtrl.connect(RealLive00Activity.this, getString(2131952648));
                    } else {
                        IoCtrl.connect(RealLive00Activity.this, getString(2131952507));
                    }
                    backlightButton.setTag(null);
                }
                break;
                // Signal strength reply
                case 33315: {
                    byte rssi = resp[0];
                    Log.i("aaaa", "WIFI_RSSI:" + (int) rssi);
                    // The first byte is signed, so only 1..127 is shown. Zero and anything read as
                    // negative leave the text as it is.
                    selectedChannel = rssi;
                    if(selectedChannel > 0){
                        if(hostDevice.issupport4G) {
                            endTimeText.setText("4G:" + selectedChannel + "%");
                        } else {
                            // The WiFi figure is clamped to 100% but the 4G figure is not.
                            endTimeText.setText("WiFi:" + Math.min(selectedChannel, 100) + "%");
                        }
                    }
                }
                break;
                default:
                    break;
            }
        }
    };

    private Runnable cleanupTask = new Runnable() {

        @Override
        public void run() {
            getApplicationContext();
            ((AudioManager) getSystemService("audio")).setMode(AudioManager.MODE_NORMAL);
            stopLive();
            if (cameraView != null) {
                if (gestureBinder != null) {
                    // The gesture binder is moved before the view is released, so it never keeps
                    // the released view.
                    gestureBinder.changeTargetView(RealLive00Activity.this, cameraContainer, cameraView);
                }
                // The zoom is reset so the next view starts at the default scale.
                zoomScale = 1.00001f;
                zoomText.setVisibility(View.GONE);
                cameraView.release();
                // Clearing the view makes a second run skip this block.
                cameraView = null;
            }
        }
    };

    // Updates the elapsed time as hh:mm:ss every second and blinks the indicator
    private Runnable hideTask2 = new Runnable() {

        @Override
        public void run() {

            logBuffer.setLength(0);

            // Odd seconds hide the icon and even seconds show it, so it blinks once per second.
            if(elapsedSeconds % 2 == 1){
                playIcon.setVisibility(View.GONE);
            }else{
                playIcon.setVisibility(View.VISIBLE);
            }

            secondsPart = elapsedSeconds %60;
            minutesPart = elapsedSeconds / 60 % 60;
            // Hours are not wrapped. 3725 s shows as 01:02:05, and 100 h shows as 100:00:00.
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
            // Reposts itself unconditionally, so it only stops when removed from uiHandler.
            uiHandler.postDelayed(this, 1000);
        }
    };

    BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {

            // Routing changes only apply while listening is on.
            if (!listenEnabled) {
                return;
            }

            lastUrl = intent.getAction();

            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(lastUrl)) {
                // 蓝牙耳机连接状态改变

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
                        && ContextCompat.checkSelfPermission(RealLive00Activity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    // On Android 12 and above the headset state needs BLUETOOTH_CONNECT, so
                    // without it the event is ignored.
                    return;
                }
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // Only the fully disconnected and fully connected states change routing.
                // Intermediate states do nothing.
                if (adapter.getProfileConnectionState(BluetoothHeadset.HEADSET)
                        == BluetoothHeadset.STATE_DISCONNECTED) {

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // 默认使用的扬声器播放
                            {
                                final AudioManager localAudioManager = (AudioManager) getSystemService("audio");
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
                                final AudioManager localAudioManager = (AudioManager) getSystemService("audio");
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
                    // The extra is checked first, so a missing "state" is ignored rather than read
                    // as 0.
                    int state = intent.getIntExtra("state", 0);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
                            && ContextCompat.checkSelfPermission(RealLive00Activity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    // On unplug, audio goes to a connected Bluetooth headset, otherwise to the
                    // speaker.
                    if (state == 0) {
                        if (BluetoothHeadset.STATE_CONNECTED == adapter.getProfileConnectionState(BluetoothHeadset.HEADSET)) {
                            Log.e("bbbb", "Bluetooth HeadSet DISCONNECTED");
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // 使用蓝牙播放
                                    {
                                        final AudioManager localAudioManager = (AudioManager) getSystemService("audio");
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
                                        final AudioManager localAudioManager = (AudioManager) getSystemService("audio");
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
                                    final AudioManager localAudioManager = (AudioManager) getSystemService("audio");
                                    localAudioManager.setSpeakerphoneOn(false);
                                }
                            }
                        });
                    }
                }
            }
        }
    };
}
