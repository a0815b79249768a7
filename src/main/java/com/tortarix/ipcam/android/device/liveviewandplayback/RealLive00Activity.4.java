package com.tortarix.ipcam.android.device.liveviewandplayback;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import com.ixrelor.ipcam.lib.control.Base_P2P_Api;
import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.DeviceInfo;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.intface.RealLiveInfoInterface;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.CameraViewListener;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.TextureCameraView;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.bean.SelectDetailBean;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;
import java.util.ArrayList;
import java.util.List;

import app.ui.TipDialog;

import pl.droidsonroids.gif.GifImageView;
import app.util.PermissionUtils;

/**
 * description: 实时监控界面
 */
public class RealLive00Activity extends AppCompatActivity implements IpCamInterFace, View.OnClickListener, CameraViewListener, RealLiveInfoInterface, View.OnTouchListener, GestureDetector.OnGestureListener, PositionGestureListener.GestureCallback {
    private HostDevBean hostDevice;//主机列表bean
    private String deviceId;
    private String deviceName;
    private IpCamManager camManager = null;
    private List detailBeans = new ArrayList<>();
    RelativeLayout mainLayout;
    RelativeLayout videoContainer;
    private View dividerView;
    private Toolbar toolbar;
    private TextView titleText;
    private RelativeLayout contentLayout;
    private RelativeLayout cameraContainer;
    private TextureCameraView cameraView;
    private RelativeLayout loadingLayout;
    private GifImageView loadingGif;
    private TextView loadingText;
    private TextView clockText;
    private TextView bitrateText;
    private TextView durationText;
    private TextView infoText;
    private LinearLayout controlPanel;
    private ImageView liveStateIcon;
    private TextView nameText;
    private LinearLayout bottomPanel;
    private LinearLayout bottomPanel2;
    private LinearLayout bottomBar;
    private LinearLayout controlLayout;
    private ImageView captureIcon;
    private ImageView recordButton;
    private ImageView rewindIcon;
    private LinearLayout calendarPanel;
    private TextView hintText;
    private TextView progressText;
    private TextView hdQualityText;
    private LinearLayout listPanel;
    private TextView onlineStatusText;
    private TextView connectModeText;
    private TextView remoteIpText;
    private TextView remotePortText;
    private TextView localIpText;
    private TextView localPortText;
    private TextView errorCodeText;
    private RadioButton pictureModeRadio;
    private ImageButton playButton;
    private ImageButton listenButton;
    private ImageButton presetButton;
    private ImageButton imageTabButton;
    private ImageButton backlightButton;
    private ImageButton albumTabButton;
    private ImageButton flipHorizontalButton;
    private ImageButton flipVerticalButton;
    private ImageButton actionButton;
    private LinearLayout liveLayout;
    private LinearLayout bottomBar2;
    private LinearLayout presetPanel2;
    private LinearLayout settingsPanel;
    private LinearLayout cloudPanel;
    private LinearLayout toolPanelLayout;
    private RelativeLayout cameraContainer2;
    private RelativeLayout albumPanel;
    private ImageView fullscreenIcon;
    private ImageView recordIcon;
    private ImageView snapshotIcon;
    private ImageView muteIcon;
    private ImageView pressIndicatorOne;
    private ImageView pressIndicatorTwo;
    private ImageView lockIcon;
    private ImageView audioIcon;
    private RadioButton highQualityRadio;
    private RadioButton lowQualityRadio;
    private TextView albumHint;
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
    private LinearLayout lightRow;
    private TextView brightnessText;
    private TextView batteryText;
    private TextView brightnessLabel;
    private TextView networkStatusText;
    private TextView lightTextTwo;
    private TextView hintDetailTextView;
    private SeekBar brightnessBar;
    private SeekBar contrastBar;
    private SeekBar brightnessSlider;
    private SeekBar hueSeek;
    private TextView lowLevelText;
    private TextView applyText;
    private TextView cancelText;
    private LinearLayout footerLayout;
    private ImageView listenIcon;
    private ImageView speakIcon;
    private ImageView previewImage;
    private ImageView focusIcon;
    private TextView errorLabelText;
    private View infoView;
    private View liveView;
    private View blankView;
    private View loadingOverlay;

    private boolean gestureActive = false;//是否真的长按
    private boolean listenEnabled = false;
    private boolean bluetoothRejected = false;

    private void initViews(int orientation) {
        dividerView = findViewById(2131362793);
        toolbar = findViewById(2131364972);
        titleText = findViewById(2131365287);
        titleText.setText(deviceName);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(2131755237);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitLive();
            }
        });

        videoContainer = findViewById(2131364389);
        // From Android 15 apps are drawn edge to edge, so the video container is pushed clear of
        // the status bar and navigation bar by hand. Below that level the system keeps the bars
        // out of the layout and no listener is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(videoContainer, new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                    Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                    Insets navigationInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());

                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                    // The margins are the bar sizes in pixels. For example, a 24 px status bar and
                    // a 48 px navigation bar give topMargin 24 and bottomMargin 48.
                    params.topMargin = systemInsets.top;
                    params.bottomMargin = navigationInsets.bottom;
                    v.setLayoutParams(params);

                    // The system window insets are consumed here, so views inside the container do
                    // not apply the same bar sizes a second time.
                    return insets.consumeSystemWindowInsets();
                }
            });
        }

        contentLayout = findViewById(2131364360);
        listenButton = findViewById(2131362246);
        playButton = findViewById(2131362248);
        pictureModeRadio = findViewById(2131362256);

        presetButton = findViewById(2131362245);
        imageTabButton = findViewById(2131362242);
        flipVerticalButton = findViewById(2131362250);
        flipHorizontalButton = findViewById(2131362243);
        backlightButton = findViewById(2131362239);

        listenButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        pictureModeRadio.setOnClickListener(this);

        presetButton.setOnClickListener(this);
        imageTabButton.setOnClickListener(this);
        flipVerticalButton.setOnClickListener(this);
        flipHorizontalButton.setOnClickListener(this);
        backlightButton.setOnClickListener(this);

        bottomBar2 = findViewById(2131363826);
        presetPanel2 = findViewById(2131363768);
        settingsPanel = findViewById(2131363827);

        bottomBar2.setOnClickListener(this);
        presetPanel2.setOnClickListener(this);
        settingsPanel.setOnClickListener(this);

        albumTabButton = findViewById(2131362251);
        albumTabButton.setOnClickListener(this);


        //预置点区域
        dialogContainer = findViewById(2131364375);
        presetPanel1 = findViewById(2131364370);

        albumBadge0 = findViewById(2131362859);
        albumBadge1 = findViewById(2131362860);
        albumBadge2 = findViewById(2131362861);
        albumBadge3 = findViewById(2131362862);

        albumThumb0 = findViewById(2131362936);
        albumThumb1 = findViewById(2131362937);
        albumThumb2 = findViewById(2131362938);
        albumThumb3 = findViewById(2131362939);

        albumBadge0.setOnClickListener(this);
        albumBadge1.setOnClickListener(this);
        albumBadge2.setOnClickListener(this);
        albumBadge3.setOnClickListener(this);

        albumThumb0.setOnClickListener(this);
        albumThumb1.setOnClickListener(this);
        albumThumb2.setOnClickListener(this);
        albumThumb3.setOnClickListener(this);

        albumHint = findViewById(2131365221);
        albumHint.setOnClickListener(this);

        liveLayout = findViewById(2131363775);
        cameraContainer2 = findViewById(2131364294);
        cameraContainer2.setOnClickListener(this);

        cloudPanel = findViewById(2131363767);
        toolPanelLayout = findViewById(2131363766);
        // Shared devices never get the picture-mode switch or cameraContainer2. Only access level
        // 1 unlocks the capability buttons. Every other access value hides the whole group.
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
            // On the owner's device the preset button and preset area are always shown. The other
            // buttons follow the capability flags reported by the device.
            presetButton.setVisibility(View.VISIBLE);
            pictureModeRadio.setEnabled(hostDevice.issupportledstatusmodeflag);
            imageTabButton.setVisibility(hostDevice.issupportvideoeffectflag ? View.VISIBLE : View.GONE);
            backlightButton.setVisibility(hostDevice.issupportmanualalarmflag ? View.VISIBLE : View.GONE);
            albumTabButton.setVisibility(hostDevice.issupportptzflag ? View.VISIBLE : View.GONE);
            presetPanel1.setVisibility(View.VISIBLE);
            flipHorizontalButton.setVisibility(hostDevice.issupportflipmirrorflag ? View.VISIBLE : View.GONE);
        }

        cameraContainer = findViewById(2131362587);
        cameraView = findViewById(2131362586);
        rewindIcon = findViewById(2131362897);
        infoText = findViewById(2131365244);
        captureIcon = findViewById(2131362957);
        recordButton = findViewById(2131362977);
        durationText = findViewById(2131365306);
        hintText = findViewById(2131365226);
        liveStateIcon = findViewById(2131362959);
        loadingGif = findViewById(2131362839);
        loadingText = findViewById(2131365159);
        listPanel = findViewById(2131363774);
        onlineStatusText = findViewById(2131365110);
        connectModeText = findViewById(2131365109);
        remoteIpText = findViewById(2131365106);
        remotePortText = findViewById(2131365107);
        localIpText = findViewById(2131365104);
        localPortText = findViewById(2131365105);
        errorCodeText = findViewById(2131365108);
        // Diagnostic panel, filled once from the current session info when
        // HostFragment.promptShown is set.
        if (HostFragment.promptShown) {
            listPanel.setVisibility(View.VISIBLE);
            DeviceInfo device = camManager.getsessioninfo(deviceId);
            // Only online states 0 to 3 have a label. Any other value leaves the text as laid out.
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
            errorCodeText.setText(getString(2131952040) + " " + device.error);
            remoteIpText.setText(getString(2131952036) + " " + device.remoteip);
            remotePortText.setText(getString(2131952037) + " " + device.remoteport);
            localIpText.setText(getString(2131952032) + " " + device.localip);
            localPortText.setText(getString(2131952033) + " " + device.localport);
            // Only modes 0, 1 and 2 are named. An unknown mode leaves the connect-mode line
            // unchanged.
            switch (device.mode) {
                case 0:
                    connectModeText.setText(getString(2131952039) + " " + "P2P");
                    break;
                case 1:
                    connectModeText.setText(getString(2131952039) + " " + "Relay");
                    break;
                case 2:
                    connectModeText.setText(getString(2131952039) + " " + "Lan");
                    break;
            }
        }

        calendarPanel = findViewById(2131363761);
        controlPanel = findViewById(2131363806);

        nameText = findViewById(2131365231);
        videoContainer = findViewById(2131364389);
        progressText = findViewById(2131365142);
        hdQualityText = findViewById(2131365245);
        actionButton = findViewById(2131362746);
        actionButton.setOnClickListener(this);
        rewindIcon.setOnClickListener(this);

        bottomBar = findViewById(2131363805);
        controlLayout = findViewById(2131363820);
        bottomPanel2 = findViewById(2131363804);
        bottomBar.setOnClickListener(this);
        controlLayout.setOnClickListener(this);
        bottomPanel2.setOnClickListener(this);

        clockText = findViewById(2131365195);
        bitrateText = findViewById(2131365266);
        albumPanel = findViewById(2131364374);

        fullscreenIcon = findViewById(2131362950);
        recordIcon = findViewById(2131362945);
        snapshotIcon = findViewById(2131362947);
        muteIcon = findViewById(2131362943);
        pressIndicatorOne = findViewById(2131362951);
        pressIndicatorTwo = findViewById(2131362946);
        lockIcon = findViewById(2131362948);
        audioIcon = findViewById(2131362944);


        // Each detector carries its index (0 to 3) to the shared gesture callback. Each index is
        // used by one press icon and one overlay view, so both views of a pair report the same
        // index.
        GestureDetector gestureDetector0 = new GestureDetector(this, new PositionGestureListener(0, this));
        GestureDetector gestureDetector1 = new GestureDetector(this, new PositionGestureListener(1, this));
        GestureDetector gestureDetector2 = new GestureDetector(this, new PositionGestureListener(2, this));
        GestureDetector gestureDetector3 = new GestureDetector(this, new PositionGestureListener(3, this));

        // Icon-to-detector mapping: fullscreenIcon uses 0, recordIcon uses 2, snapshotIcon uses 3
        // and muteIcon uses 1. The overlays below use the same pairing, so keep the two lists in
        // step.
        fullscreenIcon.setOnTouchListener((v, event) -> onTouchPressOne(gestureDetector0, v, event));
        recordIcon.setOnTouchListener((v, event) -> onTouchPressTwo(gestureDetector2, v, event));
        snapshotIcon.setOnTouchListener((v, event) -> onTouchPressThree(gestureDetector3, v, event));
        muteIcon.setOnTouchListener((v, event) -> onTouchPressFour(gestureDetector1, v, event));


        highQualityRadio = findViewById(2131362253);
        lowQualityRadio = findViewById(2131362254);
        highQualityRadio.setOnClickListener(this);
        lowQualityRadio.setOnClickListener(this);

        lightRow = findViewById(2131363819);
        batteryText = findViewById(2131365123);
        brightnessText = findViewById(2131365236);
        brightnessText.setOnClickListener(this);
        batteryText.setOnClickListener(this);

        brightnessLabel = findViewById(2131364827);
        networkStatusText = findViewById(2131364830);
        lightTextTwo = findViewById(2131364833);
        hintDetailTextView = findViewById(2131364836);

        brightnessBar = findViewById(2131364825);
        contrastBar = findViewById(2131364828);
        brightnessSlider = findViewById(2131364831);
        hueSeek = findViewById(2131364834);

        // All four image-adjust bars run from 0 to 100. Each bar gets its own listener instance.
        brightnessBar.setMax(100);
        contrastBar.setMax(100);
        brightnessSlider.setMax(100);
        hueSeek.setMax(100);

        brightnessBar.setOnSeekBarChangeListener(new ImageAdjustListener());
        contrastBar.setOnSeekBarChangeListener(new ImageAdjustListener());
        brightnessSlider.setOnSeekBarChangeListener(new ImageAdjustListener());
        hueSeek.setOnSeekBarChangeListener(new ImageAdjustListener());

        lowLevelText = findViewById(2131365268);
        applyText = findViewById(2131365307);
        cancelText = findViewById(2131365261);

        lowLevelText.setOnClickListener(this);
        applyText.setOnClickListener(this);
        cancelText.setOnClickListener(this);

        bottomPanel = findViewById(2131363789);

        mainLayout = findViewById(2131364344);

        footerLayout = findViewById(2131363790);
        listenIcon = findViewById(2131362247);
        speakIcon = findViewById(2131362249);
        errorLabelText = findViewById(2131365227);
        previewImage = findViewById(2131362958);
        focusIcon = findViewById(2131362978);
        infoView = findViewById(2131365335);
        liveView = findViewById(2131365333);
        blankView = findViewById(2131365334);
        loadingOverlay = findViewById(2131365332);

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

        loadingLayout = findViewById(2131364308);


        //播放视频
        camManager.setRealLiveInfoInterface(deviceId, this);
        Base_P2P_Api base_p2P_api = camManager.getP2pApi(deviceId);
        // Without a P2P session there is nothing to render. finish() does not leave this method,
        // so the explicit return skips the decoder setup and leaves detailBeans empty.
        if (base_p2P_api == null) {
            String info = "--hostDevBean.did:" + hostDevice.did + "--base_p2P_api:null";
            Log.i("aaaa", info);
            finish();
            return;
        }
        // Frames from the session are delivered to cameraView. The view is then bound to the same
        // API and told to report back to this activity.
        base_p2P_api.setFrameChangeInterface(cameraView);
        camManager.useHardWayDecode(deviceId, 2);
        cameraView.updateDid(base_p2P_api);
        cameraView.setOpenGLCamraInterface(this);
        // DIDs starting with "EIOT" switch the view to decode mode 2. Other devices keep the
        // view's own default.
        if (hostDevice.did.startsWith("EIOT"))
            cameraView.setDecodeMode(2);

        // Three light-mode entries, all unchecked, added in the fixed order full, auto, infrared.
        // Their labels depend on whether the device supports double light.
        SelectDetailBean fullBean = new SelectDetailBean();
        fullBean.setIsCheck(false);
        SelectDetailBean autoBean = new SelectDetailBean();
        autoBean.setIsCheck(false);
        SelectDetailBean infraredBean = new SelectDetailBean();
        infraredBean.setIsCheck(false);

        if (hostDevice.issupportDoubleLight) {
            fullBean.setDes(getString(2131952504));
            autoBean.setDes(getString(2131952503));
            infraredBean.setDes(getString(2131952505));
        } else {
            fullBean.setDes(getString(2131952724));
            autoBean.setDes(getString(2131952722));
            infraredBean.setDes(getString(2131952721));
        }
        detailBeans.add(fullBean);
        detailBeans.add(autoBean);
        detailBeans.add(infraredBean);
    }

    /**
     * The press indicator shows on touch down and hides on touch up. Every event goes to the
     * gesture detector in between.
     */
    private boolean onTouchPressOne(GestureDetector detector, View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pressIndicatorOne.setVisibility(View.VISIBLE);
        }
        detector.onTouchEvent(event);

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // gestureActive is cleared before startLive(), so one press can start live view at
            // most once on release.
            if (gestureActive) {
                gestureActive = false;
                startLive();
            }
            pressIndicatorOne.setVisibility(View.GONE);
        }
        // Returning true claims the touch stream. Without it the view would stop receiving the
        // MOVE and UP events after DOWN, and the detector and indicator would never see the
        // release.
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

    /**
     * Same pattern as onTouchPressOne, but the indicator is lockIcon.
     */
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

    /**
     * Same pattern as onTouchPressOne, but the indicator is audioIcon.
     */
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

    /**
     * Overlay version of the press handlers: no indicator. startLive() runs on release only if a
     * gesture set gestureActive, which is cleared first.
     */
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

    /**
     * Flips listening on the device and locally. bluetoothRejected is set in both branches,
     * whichever way the toggle goes.
     */
    private void toggleListen(TipDialog dialog, View v) {
        dialog.dismiss();
        bluetoothRejected = true;
        // Turning off sends command 5 with an IntBuffer4E payload of 0, then stops local
        // listening. Turning on sends command 4 with an IntBuffer4F payload of 0, then starts
        // local listening.
        if (listenEnabled) {
            listenEnabled = false;
            listenButton.setSelected(false);
            listenIcon.setSelected(false);

            // The command to the device goes out before the local listen state changes, in both
            // branches.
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
        IoCtrl.connect(this, getString(2131952684));
    }

    /**
     * Asks for BLUETOOTH_CONNECT with request code 100. The answer comes back later through
     * onRequestPermissionsResult under that code.
     */
    private void onListenIconClick(TipDialog dialog, View v) {
        dialog.dismiss();
        String permission = "android.permission.BLUETOOTH_CONNECT";

        ActivityCompat.requestPermissions(
                this,
                new String[]{permission},
                100
        );
        // The selected state of both listen controls flips at once, without waiting for the
        // permission result.
        listenButton.setSelected(!listenButton.isSelected());
        listenIcon.setSelected(!listenIcon.isSelected());
    }

    private void onExitClick(TipDialog dialog, View v) {
        // Live view stops before the system settings screen opens, so the stream does not keep
        // running behind it.
        stopLive();
        PermissionUtils.openPermissionSettings(this);
        dialog.dismiss();
    }

    private void showActionMessage(TipDialog dialog, View v) {
        IoCtrl.connect(this, getString(2131952710));
        dialog.dismiss();
    }


    /**
     * SCREEN_ORIENTATION_SENSOR lets the sensor choose among the usual orientations, so the
     * activity can still turn to portrait.
     */
    private void lockLandscape() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * The message is shown and the dialog dismissed before the orientation request. Changing
     * orientation can recreate the activity.
     */
    private void onLandscapeLock(TipDialog dialog, View v) {
        IoCtrl.connect(this, getString(2131952702));
        dialog.dismiss();
        lockLandscape();
    }
}
