package com.tortarix.ipcam.android.device.liveviewandplayback;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.intface.RealLiveInfoInterface;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.bean.AlbumBean;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.ui.TipDialog;
import app.ui.CountdownProgressDialog;

import pl.droidsonroids.gif.GifImageView;
import app.util.PermissionUtils;
import app.util.AppPrefs;

/**
 * Live view screen for one camera. It drives listen, record and quality controls through
 * camManager, and most toggles keep their on/off state in view tags parsed as integers.
 */
public class RealLive00Activity extends AppCompatActivity implements IpCamInterFace, View.OnClickListener, CameraOpenGLView.CameraViewListener, RealLiveInfoInterface,
        View.OnTouchListener, GestureDetector.OnGestureListener, PositionGestureListener.GestureCallback {
    private Handler uiHandler;
    private IpCamManager camManager = null;
    private GifImageView loadingGif;
    private TextView loadingText;
    private RelativeLayout loadingLayout;
    private TextView durationText, errorLabelText, progressText, hdQualityText;
    private Runnable hideTask;
    private Toolbar toolbar;
    private ImageView forwardIcon, albumThumb0, albumThumb1, albumThumb2, albumThumb3, albumBadge0, albumBadge1, albumBadge2, albumBadge3,
            listenIcon, speakIcon;
    private ImageView recordButton;
    private ImageView previewImage;
    private ImageView optionIcon;
    private TextView titleText;
    private LinearLayout calendarPanel;
    private LinearLayout controlPanel;
    private String deviceId;
    private HostDevBean hostDevice;
    private CountdownProgressDialog loadingDialog = null;
    private int streamType = IoCtrl.ENUM_STREAM_TYPE.SIO_TYPE_VIDEO.getValue();
    private ImageButton listenButton;
    private boolean albumMarksVisible=false;
    RelativeLayout videoContainer;
    private int videoWidth, videoHeight;
    private boolean isRecordPending=false,isScrolling=false;
    private int elapsedSeconds=0;//录像时长
    private StringBuffer stringBuffer =new StringBuffer();
    BroadcastReceiver broadcastReceiver;
    private SeekBar seekBar;
    private boolean bluetoothRejected = false;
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
     * Toggles camera audio listening. Command 4 with IntBuffer4F plus listen(true) turns it on;
     * command 5 with IntBuffer4E plus listen(false) turns it off. The selected state of both
     * listen views follows listenEnabled.
     */
    private void toggleListen() {
        if (checkDeviceOnline(this, this.hostDevice)) {
            Log.i("aaaa", "btn_live_listen.isChecked():" + listenButton.isSelected());
            // Below API 31, BLUETOOTH_CONNECT does not exist, so the toggle happens directly
            // without any Bluetooth handling.
            if (android.os.Build.VERSION.SDK_INT < 31) {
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
            } else {
                // A stored "reject_bluetooth" value of 1, or a rejection in this session, skips
                // all Bluetooth handling and falls through to the plain toggle at the end.
                int rejectFlag = AppPrefs.getInt(this, "reject_bluetooth");
                if (!bluetoothRejected && rejectFlag != 1) {
                    // The permission is only required to turn listening on. Turning it off never
                    // blocks on the dialog.
                    if (!listenEnabled) {
                        if (ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                            TipDialog tipDialog = new TipDialog();
                            tipDialog.showMessage(this, this.getText(R.string.dialog_information).toString(), this.getText(R.string.permission_goto_set_bluetooth).toString(), this.getText(R.string.cancel).toString(), this.getText(R.string.app_setting).toString(), view -> onBluetoothDialogCancel(tipDialog, view), view -> onListenIconClick(tipDialog, view));
                            // Returning here also skips the progress dialog below, and
                            // listenEnabled is left unchanged.
                            return;
                        }
                    }
                    BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (btAdapter != null) {
                        // With the adapter present but switched off, SCO routing is impossible, so
                        // the toggle happens here without a headset check.
                        if (!btAdapter.isEnabled()) {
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
                    }
                    // The headset proxy arrives asynchronously. When the adapter is on,
                    // listenEnabled flips only inside this callback, after the progress dialog
                    // below is already showing.
                    if (btAdapter != null) {
                        btAdapter.getProfileProxy(this, new BluetoothProfile.ServiceListener() {
                            @Override
                            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                                if (profile == BluetoothProfile.HEADSET) {
                                    BluetoothHeadset headset = (BluetoothHeadset) proxy;
                                    // Without the permission the callback ends here, so the toggle
                                    // requested by the tap never happens.
                                    if (ContextCompat.checkSelfPermission(RealLive00Activity.this, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                                        return;
                                    }
                                    List<BluetoothDevice> devices = headset.getConnectedDevices();
                                    boolean headsetConnected = false;
                                    Iterator iterator = devices.iterator();
                                    while (true) {
                                        if (!iterator.hasNext()) {
                                            break;
                                        }
                                        BluetoothDevice bluetoothDevice = (BluetoothDevice) iterator.next();
                                        // The first device in STATE_CONNECTED is enough. It also
                                        // clears the shared IpCamManager.isheadflag, which
                                        // onServiceDisconnected sets again.
                                        if (headset.getConnectionState(bluetoothDevice) == BluetoothHeadset.STATE_CONNECTED) {
                                            headsetConnected = true;
                                            IpCamManager.isheadflag = false;
                                            break;
                                        }
                                    }
                                    AudioManager audioManager = (AudioManager) RealLive00Activity.this.getSystemService(Context.AUDIO_SERVICE);
                                    if (listenEnabled) {
                                        listenEnabled = false;
                                        listenButton.setSelected(false);
                                        listenIcon.setSelected(false);
                                        byte[] buf = IoCtrl.IntBuffer4E.encode(0);
                                        CMD_Head cmdHead = new CMD_Head(deviceId, 0, 5, buf);
                                        camManager.sendCmd(cmdHead);
                                        camManager.listen(deviceId, false);
                                        // SCO is touched only when a headset is connected.
                                        // Stopping runs stopBluetoothSco before
                                        // setBluetoothScoOn(false), and starting uses the reverse
                                        // order.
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
                                // Losing the headset proxy restores the shared flag that a
                                // connected headset cleared.
                                IpCamManager.isheadflag = true;
                            }
                        }, BluetoothProfile.HEADSET);
                    }
                } else {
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
            }
            // Shown on every online path that reaches this point, including the asynchronous one.
            loadingDialog = new CountdownProgressDialog(this,this.getText(R.string.setprocessng).toString(),true);
            loadingDialog.show();
        } else {
            // For an offline device, both views are inverted and their tags cleared, while
            // listenEnabled and the camera stay as they were.
            listenButton.setSelected(!listenButton.isSelected());
            listenIcon.setSelected(!listenIcon.isSelected());
            listenButton.setTag(null);
            listenIcon.setTag(null);
        }
    }
    private boolean isDraging=false;




    /**
     * Asks for the stream at 15 fps, 256 bps and audio 1, using the current defaultQuality.
     * Nothing is sent when the device is offline.
     */
    private void requestLiveStart() {
        if (!checkDeviceOnline(this, this.hostDevice)) return;
        this.sendLiveStart(defaultQuality,(byte) 0, 15, 256, 1);
    }

    /**
     * orientationMode starts at 1, which equals Configuration.ORIENTATION_PORTRAIT.
     * toggleQualityMenu compares it with ORIENTATION_LANDSCAPE.
     */
    private int orientationMode =1, defaultQuality =2;
    private boolean listenEnabled=false;
    /**
     * State 0 means loading or socket failure depending on hostDevice.online, 1 means connect
     * failure and 2 means stream failure. Any other value only makes the layout visible and keeps
     * whatever it showed before.
     */
    private void showLoadingState(int state) {
        loadingLayout.setVisibility(View.VISIBLE);
        Log.e("aaaa", "loadAnni:" + state);
        switch (state) {
            case 0:
                // Only online == 2 counts as reachable here. Every other value shows the socket
                // failure text.
                if (this.hostDevice.online == 2) {
                    loadingGif.setImageResource(R.drawable.gif_vidioload);
                    loadingText.setText(getString(R.string.live_loading));
                } else {
                    loadingGif.setImageResource(2131755305);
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

    private void setStreamParams(int p0, int p1) {
        if (!checkDeviceOnline(this, this.hostDevice)) return;
        IoCtrl.sendSettingCmd(this.deviceId, p0, p1);
    }
    /**
     * Opens or closes the quality panel. The open/closed state lives in the durationText tag, so
     * that tag must be set to "0" or "1" before this runs, or the parse throws.
     */
    private void toggleQualityMenu() {
        // Captured once per call. The animation listeners use this value even if the screen
        // rotates while they run.
        boolean isLandscape = this.orientationMode == Configuration.ORIENTATION_LANDSCAPE;
        Integer tag = Integer.parseInt(durationText.getTag().toString());
        if (tag == 0) {
            durationText.setTag(1);
            errorLabelText.setTag(1);
            durationText.setSelected(true);
            errorLabelText.setSelected(true);
            // defaultQuality 1 highlights hdQualityText. Any other value highlights progressText.
            if (this.defaultQuality == 1) {
                progressText.setTextColor(getResources().getColor(R.color.text_light));
                hdQualityText.setTextColor(getResources().getColor(com.kwad.sdk.R.color.white));
            } else {
                progressText.setTextColor(getResources().getColor(com.kwad.sdk.R.color.white));
                hdQualityText.setTextColor(getResources().getColor(R.color.text_light));
            }
            // The panel becomes visible before the show animation starts, and stays visible until
            // the hide animation ends, so both animations play on a visible view.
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
            // Landscape slides vertically (y_* animations), and portrait uses the x_* animations.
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
    /**
     * Starts or stops recording, depending on the recordButton tag (0 means idle). Without storage
     * permission, it locks portrait and shows a dialog instead.
     */
    private void toggleRecord() {
        if (!PermissionUtils.hasStoragePermission(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            TipDialog tipDialog = new TipDialog();
            tipDialog.showMessage(this,this.getText(R.string.dialog_information).toString(),getString(R.string.permission_goto_set), this.getText(R.string.cancel).toString(), this.getText(2131952724).toString(),
                    view -> RealLive00Activity.this.onLandscapeLock(tipDialog,view), view -> RealLive00Activity.this.onExitConfirmed(tipDialog,view));
            return;
        }
        // The recordButton tag must hold an integer, or this throws before the online check.
        Integer enabled = Integer.parseInt(recordButton.getTag().toString());
        if (checkDeviceOnline(this, this.hostDevice)) {
            String rootDir = AppPrefs.getSavePath(this, this.deviceId);
            // A null save path aborts before any recording flag is set.
            if (rootDir == null) {
                IoCtrl.connect(this,this.getText(R.string.save_path_err).toString());
                return;
            }
            isRecordPending=true;
            AppPrefs.recordInProgress=true;
            this.hostDevice.path = rootDir;
             // The name is did + "_" + epoch milliseconds + ".mp4", e.g. "X_1700000000000.mp4". It
             // is appended to rootDir with no separator, so rootDir must end with one.
             this.hostDevice.filename=hostDevice.did+"_"+new Date().getTime()+".mp4";
            String fileName = rootDir + this.hostDevice.filename;
            if (enabled == 0) {
                // The encoder needs the stream size, so recording starts only once both dimensions
                // are positive.
                if (videoWidth> 0 && videoHeight > 0) {
                    this.camManager.startRecode(this.deviceId, true,fileName,videoWidth,videoHeight);
                    Log.i("aaaa", "startRecode:" + this.deviceId+"--path:"+fileName+"--videoWidth:"+videoWidth+"--videoHeight:"+videoHeight);
                    loadingDialog = new CountdownProgressDialog(this,this.getText(R.string.setprocessng).toString(),true);
                    loadingDialog.show();
                    recordButton.setTag(1);
                    previewImage.setTag(1);
                    recordButton.setImageResource(R.drawable.ic_stop);
                    previewImage.setImageResource(R.drawable.record_stop);
                    // While listening is off, the audio-on command is sent for the recording. The
                    // stop branch sends the matching off command under the same condition, so the
                    // camera's audio state is left as listening had it.
                    if(!listenEnabled){
                        isScrolling=true;
                        byte[] buf = IoCtrl.IntBuffer4F.encode(0);
                        CMD_Head cmdHead = new CMD_Head(this.deviceId, 0, 4,buf);
                        this.camManager.sendCmd(cmdHead);
                    }
                }else{
                    IoCtrl.connect(this,"视频的宽高有误");
                }
            } else {
                recordButton.setTag(0);
                previewImage.setTag(0);
                if(!listenEnabled){
                    isScrolling=true;
                    byte[] buf = IoCtrl.IntBuffer4E.encode(0);
                    CMD_Head cmdHead = new CMD_Head(this.deviceId, 0, 5,buf);
                    this.camManager.sendCmd(cmdHead);
                }
                // A recording under 2 seconds is stopped after a 2000 ms delay behind a progress
                // dialog. Longer ones stop immediately.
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
                            // Runs 2000 ms later with the captured fileName. hideTask is cancelled
                            // and the duration text buffer and counter are reset, just as in the
                            // immediate path.
                            camManager.startRecode(deviceId, false,fileName,0,0);//停止录像
                            controlPanel.setVisibility(View.GONE);
                            uiHandler.removeCallbacks(hideTask);
                            stringBuffer.setLength(0);
                            elapsedSeconds = 0;
                            IoCtrl.connect(RealLive00Activity.this, getString(R.string.encode_progress_end_succ));
                            // isRecordPending clears 2000 ms after the stop call, so it covers up
                            // to 4 seconds in the short-recording path.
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
                    uiHandler.removeCallbacks(hideTask);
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
                // The idle icons are restored right away, even while a delayed stop is still
                // pending.
                recordButton.setImageResource(R.drawable.ic_record);
                previewImage.setImageResource(R.drawable.record_cover);
            }
        }
    }


    private void logParams(Map params) {
        if (params == null) return;
        int size = params.size();
    }

    /**
     * Snapshot of the three toggle tags. Each view that is non-null must carry an integer tag, or
     * parseInt throws.
     */
    private Map collectFlags() {
        Map flags = new HashMap();
        if (recordButton != null)
            flags.put("flg_recode", Integer.parseInt(recordButton.getTag().toString()));
        if (durationText != null)
            flags.put("flg_quality", Integer.parseInt(durationText.getTag().toString()));
        if (forwardIcon != null)
            flags.put("flg_snapshot", Integer.parseInt(forwardIcon.getTag().toString()));
        return flags;
    }

    /**
     * The manager is configured with fps, bps, audio, flag and quality before command 1 is sent.
     * The command carries quality, the current streamType and flag.
     */
    private void sendLiveStart(int quality, byte flag, int fps, int bps, int audio) {
        this.camManager.setCamFpsBps(this.deviceId, fps, bps, audio, flag, quality);
        byte[] buf = IoCtrl.IntBuffer20.encode(quality, this.streamType, flag);
        CMD_Head cmdHead = new CMD_Head(this.deviceId, 0, 0x1, buf);
        this.camManager.sendCmd(cmdHead);
        Log.i("aaaa", "IOCTRL_TYPE_LIVE_START_REQ quality:" + quality);
    }
    /**
     * The one-argument call resolves to the Context overload, not to this method, so there is no
     * recursion. It removes the receiver for every filter it was registered with.
     */
    private void unregisterReceiver() {
        unregisterReceiver(this.broadcastReceiver);
    }

    /**
     * Fills slots 0 to 3 from findAlbumByIndex. The default switch branches cannot be reached
     * because i never leaves 0..3.
     */
    private void refreshAlbumThumbs() {
        for (int i = 0; i < 4; i++) {
            AlbumBean bean = findAlbumByIndex(i);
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
                // Both caches are skipped, so a file replaced at the same path shows its new
                // content.
                Glide.with(this).load(bean.getPath()).fitCenter().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(imgView);
                // The badge is only ever shown here, never hidden. Only an empty slot hides it.
                if (this.albumMarksVisible) tipView.setVisibility(View.VISIBLE);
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
    /**
     * One receiver is registered twice, for wired headset plug events and for Bluetooth headset
     * connection changes. broadcastReceiver must be assigned before this runs.
     */
    private void registerHeadsetReceiver() {
        IntentFilter headsetFilter = new IntentFilter();
        headsetFilter.addAction("android.intent.action.HEADSET_PLUG");
        IntentFilter btFilter = new IntentFilter();
        btFilter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
        registerReceiver( broadcastReceiver, headsetFilter);
        registerReceiver(broadcastReceiver, btFilter);
    }
}
