package com.tortarix.ipcam.android.device.liveviewandplayback;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.intface.RealLiveInfoInterface;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.TextureCameraView;
import com.tortarix.ipcam.android.bean.AlbumBean;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.cloudstorage.CloudStorageActivity;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.device.settings.SettingsQuery;
import com.tortarix.ipcam.android.mains.MainActivity;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;
import com.jarvislau.destureviewbinder.GestureViewBinder;
import java.util.ArrayList;
import java.util.Map;

import ui.ChoiceDialog;
import app.ui.ConfirmDialog;
import app.ui.CountdownProgressDialog;

import app.util.AppPrefs;
import util.ObsManager;
import app.util.PermissionUtils;
import app.util.WindowUtil;

/**
 * Live-view screen for one device. It drives the stream, audio, recording, capture and
 * cloud-storage entry, and keeps the layout in step with the current orientation.
 */
public class RealLive00Activity extends AppCompatActivity implements
        IpCamInterFace, View.OnClickListener, com.ixrelor.ipcam.lib.view.CameraOpenGLView.CameraViewListener,
        RealLiveInfoInterface, View.OnTouchListener, GestureDetector.OnGestureListener, PositionGestureListener.GestureCallback {
    private TextView statusText;
    private TextView titleInfoText;
    private TextView zoomText;
    private LinearLayout recordingLayout;
    private GestureViewBinder gestureBinder;
    private LinearLayout bottomPanel;
    private String deviceId;
    private HostDevBean hostDevice;
    private ImageView recordButton;
    private ImageView captureButton;
    private ImageView fullscreenIcon;
    private LinearLayout qualityPanel;
    private TextView qualityText;
    private LinearLayout extraPanel;
    private RelativeLayout controlLayout;
    private ImageButton speakButton;
    private ImageButton listenButton;
    RelativeLayout overlayLayout;
    private ImageButton landscapeBackButton;
    private LinearLayout landscapeControlBar;
    private TextView titleText;
    private ImageView landscapeListenIcon;
    private View statusBarView;
    private ImageView landscapeSpeakIcon;
    private Toolbar toolbar;
    private ImageView landscapeRecordIcon;
    RelativeLayout rootLayout;
    private TextView landscapeQualityText;
    private RelativeLayout videoContainer;
    private RelativeLayout ptzLayout;
    private TextureCameraView cameraView;
    private View dividerView;
    private RelativeLayout cameraContainer;
    private View maskView;
    private CountdownProgressDialog loadingDialog = null;
    /**
     * Video height divided by width. For example, a 1080 px wide portrait screen gives a 607 px
     * tall video (1080 × 0.5625 = 607.5, truncated).
     */
    private double aspectRatio = 0.5625;
    private boolean openedCloudStorage = false;
    /**
     * Raw list; findAlbumByIndex casts every entry to AlbumBean, so anything else stored here
     * fails there.
     */
    private ArrayList albumList = new ArrayList<>();
    private boolean controlsVisible = true;
    private int speakVolume = 82;
    /**
     * applyOrientation resets the zoom to this same starting value on every rotation.
     */
    private float zoomScale = 1.00001F;//缩放比例
    private int streamType = IoCtrl.ENUM_STREAM_TYPE.SIO_TYPE_VIDEO.getValue();//码流
    private int screenWidth = 0;//屏幕宽度(竖屏状态)
    private int screenHeight = 0;//屏幕高度(竖屏状态)
    private IpCamManager camManager = null;
    /**
     * 1 = portrait, 2 = landscape; applyOrientation and exitLiveView branch on these two values.
     */
    private int orientation = 1;
    private int quality = 2;
    private boolean finished = false;
    /**
     * When true and no MainActivity instance exists, leaving this screen ends the whole process.
     */
    private boolean launchedStandalone = false;
    private boolean listening = false;//听
    private boolean speaking = false;//对讲
    /**
     * Set by changeQuality when listening was on as the stream was stopped for a quality change.
     */
    private boolean resumeListen = false;
    private int recordSeconds = 0;
    private StringBuffer recordTimeBuffer = new StringBuffer();
    private final Runnable statusTimeoutRunnable;
    private Handler handler;
    private Runnable recordTimerRunnable;

    private void toggleCapture() {
        if (!PermissionUtils.hasStoragePermission(this)) {
            // Without the permission, fall back to portrait and ask the user
            setRequestedOrientation(1);
            ChoiceDialog dialog = new ChoiceDialog();
            dialog.show(this, getText(2131952068).toString(), getString(2131952710), getText(2131951942).toString(),
                    getText(2131952724).toString(), view -> onPermissionDialogCancel(dialog, view),
                    view -> onPermissionDialogConfirm(dialog, view));
            return;
        }
        IpCamManager.isheadflag = true;
        // The tag must already hold 0 (idle) or 1 (capture pending); a missing tag throws here. A
        // second press while pending only clears the tag.
        if (Integer.parseInt(captureButton.getTag().toString()) == 0) {
            (loadingDialog = new CountdownProgressDialog(this, getText(2131952713).toString(), true)).show();
            captureButton.setTag(Integer.valueOf(1));
            if (orientation == 1) {
                cameraView.capture();
            } else {
                cameraView.capture();
            }
        } else {
            captureButton.setTag(Integer.valueOf(0));
        }
    }

    /**
     * The device request goes out before local audio sending is switched on.
     */
    private void startSpeak() {
        byte[] bs = IoCtrl.SpeakStartReq.create(0, speakVolume, 320);
        CMD_Head head = new CMD_Head(deviceId, 0, 6, bs);
        camManager.sendCmd(head);
        camManager.speak(deviceId, true);
    }

    /**
     * Stops local video reading first. The device is only told to stop streaming while online is
     * 2. Audio stop requests go out only to a connected device, but local speaking is always
     * turned off.
     */
    private void stopLive() {
        camManager.readVideo(hostDevice.did, false, (byte) 0, (byte) 0);
        if (hostDevice.online == 2) {
            byte[] bs = IoCtrl.VideoStopReq.create(0);
            CMD_Head head = new CMD_Head(deviceId, 0, 3, bs);
            camManager.sendCmd(head);
        }
        if (listening) {
            listening = false;
            listenButton.setSelected(false);
            landscapeListenIcon.setSelected(listening);
            if (isDeviceConnected(this, hostDevice)) {
                byte[] bs = IoCtrl.ListenStopReq.create(0);
                CMD_Head head = new CMD_Head(deviceId, 0, 5, bs);
                camManager.sendCmd(head);
                camManager.listen(deviceId, false);
            }
        }
        if (speaking) {
            speaking = false;
            speakButton.setSelected(false);
            this.landscapeSpeakIcon.setSelected(speaking);
            if (isDeviceConnected(this, hostDevice)) {
                byte[] bs = IoCtrl.SpeakStopReq.create(0);
                CMD_Head head = new CMD_Head(deviceId, 0, 7, bs);
                camManager.sendCmd(head);
            }
            camManager.speak(deviceId, false);
        }
        // Stop a running recording
        if (Integer.parseInt(recordButton.getTag().toString()) == 1) {
            // listening was cleared above, so this request is always sent when a recording is
            // stopped.
            if (!listening) {
                byte[] bs = IoCtrl.AudioStopReq.create(0);
                CMD_Head head = new CMD_Head(deviceId, 0, 5, bs);
                camManager.sendCmd(head);
            }
            // Clear the tag before stopping the recorder so other checks of the record tag, such
            // as changeQuality's, see it as idle.
            recordButton.setTag(Integer.valueOf(0));
            String recordPath = AppPrefs.getRecordPath(this, deviceId);
            camManager.startRecode(deviceId, false, recordPath, 0, 0);
            recordingLayout.setVisibility(View.GONE);
            handler.removeCallbacks(recordTimerRunnable);
            recordTimeBuffer.setLength(0);
            recordSeconds = 0;
            IoCtrl.showToast(this, getString(2131953087));
        }
        Log.i("aaaa", "stopLive done");
    }

    private void stopSpeak() {
        byte[] bs = IoCtrl.SpeakStopReq.create(0);
        CMD_Head head = new CMD_Head(deviceId, 0, 7, bs);
        camManager.sendCmd(head);
        camManager.speak(deviceId, false);
    }

    /**
     * Rebuilds the layout for 2 (landscape) or 1 (portrait). Any other value only shows the
     * overlay and resets zoom and gesture binding.
     */
    private void applyOrientation(int newOrientation) {
        controlsVisible = true;
        View overlay = this.overlayLayout;
        if (overlay != null) {
            overlay.setVisibility(View.VISIBLE);
        }
        if (newOrientation == 2) {
            View statusBar = statusBarView;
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
            View backButton = this.landscapeBackButton;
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
            View controlBar = this.landscapeControlBar;
            if (controlBar != null) {
                controlBar.setVisibility(View.VISIBLE);
            }
            View ptz = this.ptzLayout;
            if (ptz != null) {
                HostDevBean bean = hostDevice;
                // PTZ controls appear only if the device supports them and it is owned, or shared
                // with access 1.
                ptz.setVisibility(bean.issupportptzflag && (!bean.isShareDevice || bean.access == 1) ? View.VISIBLE : View.GONE);
            }
            View controls = controlLayout;
            if (controls != null) {
                controls.setVisibility(View.GONE);
            }
            View view2 = extraPanel;
            if (view2 != null) {
                view2.setVisibility(View.GONE);
            }
            setFullscreen(true);
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) getSystemService("window")).getDefaultDisplay().getMetrics(metrics);
            Log.i("aaaa", "ORIENTATION_land w:" + screenWidth + "--h:" + screenHeight + "--ratio:" + aspectRatio);
            orientation = 2;
            TextureCameraView camera = cameraView;
            if (camera != null) {
                // screenWidth is the portrait width, so it becomes the landscape video height. For
                // example, 1080 / 0.5625 = 1920 px wide.
                int width = screenWidth;
                camera.setVideoSize((int) (width / aspectRatio), width, false);
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
            View container = cameraContainer;
            if (container != null) {
                container.setLayoutParams(params);
            }
            // The quality panel is 90 dp wide and sits 120 dp down, pulled 40 dp outward on the
            // right.
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(dp2px(90), -2);
            params1.topMargin = dp2px(120);
            params1.rightMargin = dp2px(-40);
            params1.addRule(0, 2131363790);
            View view3 = qualityPanel;
            if (view3 != null) {
                view3.setLayoutParams(params1);
            }
        } else if (newOrientation == 1) {
            View statusBar = statusBarView;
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
            View backButton = this.landscapeBackButton;
            if (backButton != null) {
                backButton.setVisibility(View.GONE);
            }
            if (HostFragment.showExtraPanel) {
                View view = extraPanel;
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
            }
            View view = bottomPanel;
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            View controlBar = this.landscapeControlBar;
            if (controlBar != null) {
                controlBar.setVisibility(View.GONE);
            }
            View ptz = this.ptzLayout;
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
            ((WindowManager) getSystemService("window")).getDefaultDisplay().getMetrics(metrics);
            // Portrait re-measures the screen; the landscape branch depends on these values from
            // the last portrait pass.
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
            Log.i("aaaa", "ORIENTATION_PORTRAIT w:" + screenWidth + "--h:" + screenHeight);
            orientation = 1;
            TextureCameraView camera = cameraView;
            if (camera != null) {
                int width = screenWidth;
                camera.setVideoSize(width, (int) (width * aspectRatio), false);
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -2);
            // The container matches the video: full width, height = width × aspectRatio.
            params.height = (int) ((params.width = screenWidth) * aspectRatio);
            View container = cameraContainer;
            if (container != null) {
                container.setLayoutParams(params);
            }
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(dp2px(90), -2);
            params1.leftMargin = 0;
            params1.addRule(2, 2131363789);
            View view2 = qualityPanel;
            if (view2 != null) {
                view2.setLayoutParams(params1);
            }
        }
        // View state is captured before the gesture binder is pointed at the resized view and
        // restored afterwards, so rebinding does not lose it.
        Map state = saveViewState();
        GestureViewBinder binder = gestureBinder;
        if (binder != null) {
            TextureCameraView camera = cameraView;
            if (camera != null) {
                binder.changeTargetView(this, videoContainer, camera);
            }
        }
        zoomScale = 1.00001F;
        zoomText.setVisibility(View.GONE);
        restoreViewState(state);
    }

    private void exitLiveView() {
        getApplicationContext();
        ((AudioManager) getSystemService("audio")).setMode(0);
        HostDevBean bean = hostDevice;
        if (bean != null) {
            ObsManager obsManager = bean.obsManager;
            if (obsManager != null) {
                obsManager.setListener(null);
            }
        }
        if (hostDevice != null) {
            // Prevents the status timeout from firing after the screen is gone.
            handler.removeCallbacks(statusTimeoutRunnable);
        }
        if (launchedStandalone && MainActivity.instanceCount == 0) {
            // In landscape, the first exit only rotates to portrait. The 2 s delay then hands
            // rotation back to the sensor (4), and the screen stays open.
            if (orientation == 2) {
                setRequestedOrientation(1);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RealLive00Activity.this.setRequestedOrientation(4);
                    }
                }, 2000L);
                return;
            }
            finished = true;
            if (cameraView != null) {
                Log.i("aaaa", "liveview finish");
                cameraView.release();
                // No main screen behind this one: shut the whole process down
                handler.postDelayed(new Runnable() {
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
            // Guards against running teardown twice when exit is triggered more than once.
            if (finished) {
                return;
            }
            finished = true;
            stopLive();
            TextureCameraView camera = cameraView;
            if (camera != null) {
                // A last frame is captured only while online is 2, before the view is detached and
                // released.
                if (hostDevice.online == 2) {
                    camera.capture();
                }
                cameraView.setOpenGLCamraInterface(null);
                cameraView.release();
            }
            Log.i("aaaa", "===========RealLive00Activity.this.finish()====");
            finish();
        } else {
            // Leave landscape first instead of closing
            setRequestedOrientation(1);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    RealLive00Activity.this.setRequestedOrientation(4);
                }
            }, 2000L);
        }
    }

    private void changeQuality(int q) {
        // Quality cannot change during a recording. A disconnected device or an unchanged value
        // does nothing.
        if (Integer.parseInt(recordButton.getTag().toString()) == 1) {
            IoCtrl.showToast(this, getString(2131952594));
            return;
        }
        if (isDeviceConnected(this, hostDevice)) {
            if (q == quality) {
                return;
            }
            (loadingDialog = new CountdownProgressDialog(this, getText(2131952069).toString(), true)).show();
            if (q == 1) {
                qualityText.setContentDescription(getString(2131952699));
                landscapeQualityText.setContentDescription(getString(2131952699));
            } else {
                qualityText.setContentDescription(getString(2131952700));
                landscapeQualityText.setContentDescription(getString(2131952700));
            }
            // Stored before the restart so the delayed task labels and saves the new value.
            quality = q;
            byte[] bs = IoCtrl.VideoStopReq.create(0);
            CMD_Head head = new CMD_Head(deviceId, 0, 3, bs);
            camManager.sendCmd(head);
            camManager.readVideo(hostDevice.did, false, (byte) 0, (byte) 0);
            // The listening flag stays true; only the device and local audio are stopped, so the
            // delayed task sees it and restarts listening.
            if (listening) {
                resumeListen = true;
                byte[] bs1 = IoCtrl.ListenStopReq.create(0);
                CMD_Head head1 = new CMD_Head(deviceId, 0, 5, bs1);
                camManager.sendCmd(head1);
                camManager.listen(deviceId, false);
            }
            // Restart the stream with the new quality
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    View view = RealLive00Activity.this.qualityText;
                    Integer integer = 0;
                    view.setTag(integer);
                    RealLive00Activity.this.landscapeQualityText.setTag(integer);
                    RealLive00Activity.this.qualityText.setSelected(false);
                    RealLive00Activity.this.landscapeQualityText.setSelected(false);
                    // Quality 2 gets one label and every other value the other, matching the
                    // content descriptions set above.
                    RealLive00Activity.this.qualityText.setText(RealLive00Activity.this.quality == 2 ? 2131952700 : 2131952699);
                    RealLive00Activity.this.landscapeQualityText.setText(RealLive00Activity.this.quality == 2 ? 2131952700 : 2131952699);
                    RealLive00Activity.this.qualityPanel.setVisibility(View.GONE);
                    // Saved per device under "<deviceId>_quality".
                    AppPrefs.putInt(RealLive00Activity.this, RealLive00Activity.this.deviceId + "_quality", RealLive00Activity.this.quality);
                    if (RealLive00Activity.this.listening) {
                        // While listening, the stream restarts with type 2 instead of streamType,
                        // and local listening is re-enabled.
                        byte[] bs2 = IoCtrl.VideoStartReq.create(q, 2, 0);
                        CMD_Head head2 = new CMD_Head(RealLive00Activity.this.deviceId, 0, 1, bs2);
                        RealLive00Activity.this.camManager.sendCmd(head2);
                        RealLive00Activity.this.camManager.listen(RealLive00Activity.this.deviceId, true);
                    } else {
                        byte[] bs2 = IoCtrl.VideoStartReq.create(q, RealLive00Activity.this.streamType, 0);
                        CMD_Head head2 = new CMD_Head(RealLive00Activity.this.deviceId, 0, 1, bs2);
                        RealLive00Activity.this.camManager.sendCmd(head2);
                    }
                    RealLive00Activity.this.camManager.readVideo(RealLive00Activity.this.hostDevice.did, true, (byte) 0, (byte) 0);
                }
            }, 300L);
        }
    }

    // The index is the digit just before the four-character file extension
    private AlbumBean findAlbumByIndex(int index) {
        for (AlbumBean bean : (ArrayList<AlbumBean>) albumList) {
            if (index == Integer.parseInt(bean.getPath()
                    .substring(bean.getPath().length() - 5, bean.getPath().length() - 4))) {
                return bean;
            }
        }
        return null;
    }

    private int dp2px(int dp) {
        // Rounded to the nearest pixel. For example, 90 dp at density 3.0 gives 270 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private void setFullscreen(boolean fullscreen) {
        if (fullscreen) {
            WindowUtil.hideSystemBars(getWindow());
        } else {
            WindowUtil.showSystemBars(getWindow());
        }
    }

    private void requestDeviceStatus() {
        HostDevBean bean = hostDevice;
        // Settings queries go only to owned devices or shared ones with access 1; capability flags
        // decide the optional ones.
        if (!bean.isShareDevice || bean.access == 1) {
            if (bean.issupportledstatusmodeflag) {
                byte[] bs = IoCtrl.LedStatusReq.create(0);
                CMD_Head head = new CMD_Head(deviceId, 0, 33116, bs);
                camManager.sendCmd(head);
            }
            byte[] bs = SettingsQuery.create(0);
            CMD_Head head = new CMD_Head(deviceId, 0, 33124, bs);
            camManager.sendCmd(head);
            if (hostDevice.issupportvideoeffectflag) {
                byte[] bs1 = IoCtrl.VideoEffectReq.create(0);
                CMD_Head head1 = new CMD_Head(deviceId, 0, 33032, bs1);
                camManager.sendCmd(head1);
            }
            byte[] bs1 = IoCtrl.MediaParamReq.create(0);
            CMD_Head head1 = new CMD_Head(deviceId, 0, 806, bs1);
            camManager.sendCmd(head1);
            if (hostDevice.issupportflipmirrorflag) {
                byte[] bs2 = IoCtrl.FlipMirrorReq.create(0);
                CMD_Head head2 = new CMD_Head(deviceId, 0, 882, bs2);
                camManager.sendCmd(head2);
            }
        }
        (statusText = (TextView) findViewById(2131365034)).setVisibility(View.VISIBLE);
        // The status request is sent for every device, and the timeout task runs if 8 s pass.
        // exitLiveView removes it.
        byte[] bs = IoCtrl.StatusReq.create(0);
        CMD_Head head = new CMD_Head(deviceId, 0, 33314, bs);
        camManager.sendCmd(head);
        handler.postDelayed(statusTimeoutRunnable, 8000L);
    }

    private void openCloudStorage() {
        String cloudFlagStr = AppPrefs.getString(this, hostDevice.did + "_iscloudrecordflag");
        // Blocked only when both the device flag is false and the stored string is exactly
        // "false". A missing preference lets the user through.
        if (!hostDevice.iscloudrecordflag && "false".equals(cloudFlagStr)) {
            ConfirmDialog dialog = ConfirmDialog.getInstance();
            dialog.show(this, getString(2131952068), getString(2131952477), getString(2131953053), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            return;
        }
        HostDevBean bean = hostDevice;
        // Shared devices cannot open cloud storage, even when recording is enabled.
        if (bean != null && bean.isShareDevice) {
            IoCtrl.showToast(this, getString(2131953300));
            return;
        }
        // The live stream, audio and any recording are stopped before leaving for the
        // cloud-storage screen.
        stopLive();
        openedCloudStorage = true;
        //云存储页面
        Intent intent = new Intent(this, CloudStorageActivity.class);
        intent.putExtra("did", hostDevice.did);
        intent.putExtra("dev_name", hostDevice.name);
        startActivity(intent);
    }

}
