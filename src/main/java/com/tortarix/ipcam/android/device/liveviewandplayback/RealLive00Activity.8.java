package com.tortarix.ipcam.android.device.liveviewandplayback;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.DeviceInfo;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.ipcam.lib.intface.RealLiveInfoInterface;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.TextureCameraView;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.device.settings.HostSetting00Activity;
import com.tortarix.ipcam.android.mains.MainActivity;
import com.tortarix.ipcam.android.mains.SplashScreenActivity;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;
import com.jarvislau.destureviewbinder.GestureViewBinder;
import java.util.ArrayList;
import app.ui.CountdownProgressDialog;
import app.ui.InputDialog;
import app.util.AppPrefs;
import app.util.CommUtils;
import app.db.DatabaseHelper;

import pl.droidsonroids.gif.GifImageView;

public class RealLive00Activity extends AppCompatActivity implements IpCamInterFace, View.OnClickListener, com.ixrelor.ipcam.lib.view.CameraOpenGLView.CameraViewListener, RealLiveInfoInterface, View.OnTouchListener, GestureDetector.OnGestureListener, PositionGestureListener.GestureCallback {
    private static final String TAG = "aaaa";
    public static int defaultPlayFlag;
    private CountdownProgressDialog loadingDialog = null;
    private boolean isPlaying2 = false;
    private float zoomScale = 1.00001f;
    private int connMode = -1;
    private GestureDetector gestureDetector = new GestureDetector(this);
    private GestureViewBinder gestureBinder;
    private TextView hintDetailTextView, onlineStatusText, connectModeText, localIpText, remoteIpText, localPortText, remotePortText, errorCodeText, zoomText, bitrateText;
    private TextView applyText;
    private TextView endTimeText;
    private RelativeLayout cameraContainer;
    private TextureCameraView cameraView;
    private LinearLayout controlPanel;
    private String deviceName, deviceId;
    private int screenWidth = 0;
    private GifImageView loadingGif;
    private IpCamManager camManager = null;
    private TextView loadingText;
    private ImageView cameraIcon, forwardIcon, recordButton;
    private RelativeLayout loadingLayout;
    private LinearLayout bottomBar;
    private int orientationMode = 1;
    private boolean isDragging = false;
    private boolean finishing = false;
    private boolean isMuted = false;
    private boolean isPlaying = false;
    private boolean isRecordPending = false;
    private boolean isErrorShown = false;
    private boolean bluetoothRejected = false;
    private boolean isDestroyed = false;
    private final Runnable hideControlsTask;
    private HostDevBean hostDevice;
    private Handler uiHandler;
    private SeekBar brightnessSlider;
    private Runnable cleanupTask;
    private Runnable hideTask;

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
            // Only the first entry of ioCtrlType is used, as the message code. The device id and
            // raw reply bytes travel in the bundle.
            bmsg.what = nRet[0];
            bmsg.setData(bundle);
            this.uiHandler.sendMessage(bmsg);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // isDragging is set by onPause while cleanupTask is pending. Configuration changes are
        // ignored until something clears it.
        if (isDragging) {
            return;
        }
        int current = getResources().getConfiguration().orientation;
        applyOrientation(newConfig.orientation);
    }

    @Override
    public void onConnect(P2p_Action_Response p2p_action_res) {
        if (p2p_action_res != null) {
            final String did = p2p_action_res.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", null);
            // The status changes and view updates below run on the UI thread.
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
                                // isErrorShown limits the offline handling to a single run:
                                // dismiss the dialog, show status, stop live. Later disconnect
                                // reports for this device return early.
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
                                        // Addresses, ports and mode are filled only when the
                                        // session reports error 0. Otherwise only the error code
                                        // is shown.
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
                            // For ret_Connect 2 the device is marked 1 while the login command is
                            // sent. It becomes 2 only after sendCmd returns.
                            connMode = camManager.getConnMode(deviceId);

                            Log.i("aaaa", "CONN_MODE:" + connMode);
                            // The isOversea preference is narrowed to a byte inside the login
                            // payload.
                            int oversea = CommUtils.getPrefInt(RealLive00Activity.this, "isOversea");
                            // When isMuted is set, the login uses encodeAt65 with authid 0.
                            // Otherwise encode is used with 0 when remoteId is "-1", else 63, plus
                            // the device authid.
                            if (isMuted) {
                                CMD_Head cmdHead = new CMD_Head(did, 0, 16, IoCtrl.Buffer72.encodeAt65(bean.pw.getBytes(), (byte) oversea, 0));
                                camManager.sendCmd(cmdHead);
                            } else {
                                CMD_Head cmdHead = new CMD_Head(did, 0, 16, IoCtrl.Buffer72.encode(bean.pw.getBytes(), (byte) (bean.remoteId.equals("-1") ? 0 : 63), (byte) oversea, bean.authid));
                                camManager.sendCmd(cmdHead);
                            }
                            bean.online = 2;
                            return;

                        case 3:
                            bean.online = 3;
                            // Only the device shown here asks for a new security code. Other
                            // devices just keep status 3.
                            if (did.equals(deviceId)) {

                                final InputDialog showConfirm = new InputDialog();
                                showConfirm.showConfirm(RealLive00Activity.this, getString(R.string.label_validate_security_code), getString(R.string.label_validate_security_code_hint), getString(R.string.label_validate_security_code_send), new View.OnClickListener() {
                                    public void onClick(View v) {
                                        showConfirm.dismiss();
                                    }
                                }, new View.OnClickListener() {
                                    public void onClick(View v) {
                                        showConfirm.dismiss();
                                        // The entered code replaces the stored password and the
                                        // device goes back to 1. The login is resent only if
                                        // checkDeviceOnline passes.
                                        bean.online = 1;
                                        bean.pw = showConfirm.getInputText();
                                        if (checkDeviceOnline(RealLive00Activity.this, bean)) {
                                            int oversea = CommUtils.getPrefInt(RealLive00Activity.this, "isOversea");
                                            CMD_Head cmd_head = new CMD_Head(bean.did, 0, 16, IoCtrl.Buffer72.encodeAt65(bean.pw.getBytes(), (byte) oversea, bean.authid));
                                            camManager.sendCmd(cmd_head);
                                        }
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isDestroyed = false;
        // The static flag stays 1 while this screen exists; onDestroy resets it to 0.
        defaultPlayFlag = 1;
        setContentView(R.layout.activity_live00);
        // The receiver is registered only on API 31 and up. onDestroy unregisters under the same
        // check, so the two conditions must stay equal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            registerHeadsetReceiver();
        }

        this.camManager = IpCamManager.getInstance();
        Log.i(TAG, "m_IpCamManager == null----" + (camManager == null));
        // Without a manager instance nothing here can run, so the screen shows a toast and closes.
        if (this.camManager == null) {
            IoCtrl.connect(this, getString(R.string.toast_camera_exception_occurred));
            finish();
            return;
        }
        IpCamManager.isheadflag = true;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        String ostype = CommUtils.getPrefString(this, "os", "");
        // With os "8", pushflag may arrive as the string "true" or as a boolean. Both forms are
        // checked.
        if (ostype.equals("8")) {

            getIntent();
            Bundle bundle = getIntent().getExtras();
            String pushflag = bundle.getString("pushflag", "");
            this.isMuted = pushflag.equals("true");
            Log.i(TAG, "bundlepush:" + bundle + "88888hostName:" + this.deviceName + "DID:" + this.deviceId + "ispush:" + this.isMuted);
            if (!this.isMuted) {
                this.isMuted = bundle.getBoolean("pushflag", false);
            }
            // Push launches carry "devName" and "did". Normal launches use "_did" and "hostName".
            if (this.isMuted) {
                this.deviceName = bundle.getString("devName");
                this.deviceId = bundle.getString("did");
                // The device list is loaded from the database when empty, so findDevice below can
                // locate the device on a push launch.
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
            // The string form "true" also counts, after the boolean read returned false.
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
                // A normal launch without extras has no device id, so the screen closes.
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
        // If the device is unknown, the app restarts from the splash screen instead of showing an
        // empty live view.
        if (hostDevice == null) {
            startActivity(new Intent(this, SplashScreenActivity.class));
            finish();
            return;
        }
        if (this.isMuted) {
            // On push launches, share state and access come from preferences keyed by the device
            // id.
            hostDevice.isShareDevice = CommUtils.getPrefInt(this, hostDevice.did + "_isShareDevice") != 0;
            hostDevice.access = CommUtils.getPrefInt(this, hostDevice.did + "_access");

        }

        Log.i(TAG, "hostDevBean.isShareDevice:" + hostDevice.isShareDevice + "--hostDevBean.access:" + hostDevice.access);
        Log.i(TAG, "mHostDatas.size:" + HostFragment.devices.size() + "--hostDevBean.did:" + hostDevice.did + "--DID:" + deviceId + "--ispush:" + isMuted);
        // For a push launch while the device is still at status 1, the P2P session is set up and
        // connected from here.
        if (hostDevice.online == 1 && isMuted == true) {
            IpCamManager.getInstance().setContext(this);
            String ratio = AppPrefs.getFrameRatio(this);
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
        initViews(this.orientationMode);
        this.camManager.setIpCamInterFace(this);
        this.cameraView.setAutoSize(this.screenWidth, (this.screenWidth / 16) * 9, false);
        RelativeLayout.LayoutParams mGLPram = new RelativeLayout.LayoutParams(-1, -2);
        mGLPram.width = this.screenWidth;
        // This multiplies before dividing, so the loading overlay gets the exact integer 16:9
        // height for the screen width.
        mGLPram.height = (mGLPram.width * 9) / 16;
        this.loadingLayout.setLayoutParams(mGLPram);
        // This must match the initial zoomScale, because onScale tests for exactly 1.00001f.
        this.cameraView.setScaleX(1.00001f);
        this.gestureBinder = GestureViewBinder.bind(this, this.cameraContainer, this.cameraView);
        this.gestureBinder.setFullGroup(true);
        this.gestureBinder.setOnScaleListener(new GestureViewBinder.OnScaleListener() {
            @Override
            public void onOtherEvent(MotionEvent event) {
                Log.i("gestureViewBinder", "motionEvent = " + event);
                // Touches that are not scale events are passed to gestureDetector. Without this,
                // onFling would never see swipes on the video.
                gestureDetector.onTouchEvent(event);
            }

            public void onScale(float scale) {
                Log.i("gestureViewBinder", "scale = " + scale);

                zoomScale = scale;
                // When the scale returns to base, the zoom label is hidden one second later. It is
                // hidden only if no new zoom arrived in that second.
                if (zoomScale == 1.00001f) {
                    uiHandler.postDelayed(new Runnable() {
                        public void run() {
                            if (zoomScale == 1.00001f) {
                                zoomText.setVisibility(View.GONE);
                            }
                        }
                    }, 1000);
                }
                RealLive00Activity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // The label is shown only at or above the base scale. It reads with one
                        // decimal, for example 2.0X.
                        if (zoomScale >= 1.00001f) {
                            zoomText.setVisibility(View.VISIBLE);
                            zoomText.setText(String.format("%.1f", Float.valueOf(zoomScale)) + "X");
                        }
                    }
                });
            }

            public void onSingleTapUp() {
                toggleControlPanel();
            }
        });

        // A device already at status 2 starts the stream immediately, behind a loading dialog.
        if (this.hostDevice.online == 2) {
            this.loadingDialog = new CountdownProgressDialog(this, getText(R.string.string_loading).toString(), false);
            this.loadingDialog.show();
            requestLiveStart();
        }
        // Every case except a push launch with launchState 0 shows loading state 0.
        if (!(this.isMuted && MainActivity.launchState == 0)) {
            showLoadingState(0);
        } else {
            this.loadingGif.setImageResource(R.drawable.bg_loading_local_start);
            this.loadingText.setText(getString(R.string.hint_start_loading));
        }
        // The video button stays grey and unclickable until playback enables it.
        this.cameraIcon.setImageResource(R.drawable.icon_video_grey);
        this.cameraIcon.setClickable(false);
        loadAlbumPhotos(AppPrefs.getAlbumPath(this, this.hostDevice.did));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_real_live00, menu);
        return true;
    }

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
        HostDevBean bean = this.hostDevice;
        // Pan and tilt need PTZ support, and for shared devices also access 1.
        if (bean.issupportptzflag) {
            if (!bean.isShareDevice || bean.access == 1) {
                // Horizontal swipes pan, vertical swipes tilt; directions swap when the image is mirrored or flipped
                if (e1.getX() - e2.getX() > 150.0f && Math.abs(velocityX) > 0.0f) {
                    sendPtzControl(AppPrefs.getInt(this, "appismirror") == 0 ? 3 : 6, 0);
                } else if (e2.getX() - e1.getX() > 150.0f && Math.abs(velocityX) > 0.0f) {
                    sendPtzControl(AppPrefs.getInt(this, "appismirror") != 0 ? 3 : 6, 0);
                } else if (e1.getY() - e2.getY() > 150.0f && Math.abs(velocityY) > 0.0f) {
                    sendPtzControl(AppPrefs.getInt(this, "appisflp") != 0 ? 2 : 1, 0);
                } else if (e2.getY() - e1.getY() > 150.0f && Math.abs(velocityY) > 0.0f) {
                    sendPtzControl(AppPrefs.getInt(this, "appisflp") == 0 ? 2 : 1, 0);
                }
            }
        }
        // Returning false leaves the fling unconsumed.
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
                // State 1 means recording began: the panel is shown and its auto-hide is
                // scheduled.
                if (i == 1) {
                    RealLive00Activity.this.controlPanel.setVisibility(View.VISIBLE);
                    RealLive00Activity.this.uiHandler.post(RealLive00Activity.this.hideTask);
                    IoCtrl.connect(RealLive00Activity.this, RealLive00Activity.this.getText(R.string.toast_video_recording_started).toString());
                } else {
                    // Tag 0 marks recording as off; onKeyDown reads this tag as an integer. The
                    // startRecode call with false ends the failed recording.
                    RealLive00Activity.this.recordButton.setTag(0);
                    int mode = RealLive00Activity.this.orientationMode;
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
        // 4 is the back key. Outside mode 1 it leaves live view at once and consumes the key.
        if (keyCode == 4) {
            if (this.orientationMode != 1) {
                exitLive();
                return true;
            } else if (Integer.parseInt(this.recordButton.getTag().toString()) == 1) {
                IoCtrl.connect(this, getString(R.string.toast_real_live_playback));
                return true;
            } else {
                // After exitLive the key still reaches super, which handles back as usual.
                exitLive();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_live_param) {
            return super.onOptionsItemSelected(item);
        }
        // The settings screen is not started again while it is already in the foreground. The menu
        // item still counts as handled.
        if (HostSetting00Activity.isForeground != 1) {
            stopLive();
            if (this.hideControlsTask != null) {
                this.uiHandler.removeCallbacks(this.hideControlsTask);
            }
            // This makes onPause skip the delayed cleanup while settings are open.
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
        // isPlaying2 is set just before opening the settings screen, so that pause does not
        // schedule cleanup.
        if (!this.finishing && !this.isPlaying2) {
            this.isDragging = true;
            // Removing first keeps at most one pending cleanupTask, even if pause happens several
            // times within 500 ms.
            this.uiHandler.removeCallbacks(this.cleanupTask);
            this.uiHandler.postDelayed(this.cleanupTask, 500);
        }
    }
}
