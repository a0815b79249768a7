/*
 * Plays back one recorded camera event through the shared IpCamManager and drives its playback
 * screen. onCreate reads the device id, event index, raw event time and event type from the intent
 * and builds the views; onResume then sends the start command (794 with sub-code 0x10) on its
 * first run, if the device is online. Connect results and command replies are wrapped in Messages
 * and handled by a main-looper handler, which keeps each device's online state and reacts to 795
 * replies. The playing, stopped, autoResume, pendingPlayback, canPlay and updateProgress flags
 * decide what start, stop and end events do, which icons show and whether progress reports move
 * the seek bar. Switching events sets pendingPlayback and sends stop; the stop reply then restarts
 * playback one second later with the new event's time.
 */
package com.tortarix.ipcam.android.device.liveviewandplayback;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsCompat.Type;

import com.ixrelor.ipcam.lib.control.Base_P2P_Api;
import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.ipcam.lib.control.Ret_Cmd;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.CameraViewListener;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.TextureCameraView;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.adapter.VerticalSeekBar;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;
import com.jarvislau.destureviewbinder.GestureViewBinder;
import com.tutk.IOTC.Packet;

import java.util.ArrayList;
import java.util.Date;

import app.db.DatabaseHelper;
import app.playback.PlaybackCallback;
import app.ui.CountdownProgressDialog;
import app.ui.InputDialog;
import app.ui.TipDialog;
import app.util.AppPrefs;
import app.util.ByteUtils;
import app.util.CommUtils;
import app.util.DateUtils;
import app.util.PermissionUtils;
import app.util.WindowUtil;

/**
 * The activity is itself the receiver for camera-manager, GL-view, click, seek-bar, playback and
 * gesture callbacks; initViews and onResume register it with the manager and the view.
 */
public class PlayRecordActivity extends Activity implements IpCamInterFace, CameraViewListener, OnClickListener, OnSeekBarChangeListener,
		PlaybackCallback, OnTouchListener, OnGestureListener {

  private TextureCameraView cameraView;
  private ImageButton backButton;
  private TextView titleText;
  /**
   * Device id from the intent; incoming messages for other devices are compared against it so only
   * this device's replies start playback or show messages.
   */
  private String did;


  private ImageButton captureButton;
  private ImageView nextButton;
  private ImageView playOverlay;
  /**
   * Whether the UI is in the playing state; applyOrientation uses it to choose between pause and
   * play icons.
   */
  private boolean playing = true;
  private RelativeLayout progressLayout;
  private RelativeLayout controlBar;
  private ImageView playPauseButton;
  private TextView dateText;
  private ImageView fullscreenButton;
  private ImageView prevButton;

  private AudioManager audioManager = null;

  private RelativeLayout bottomBar;
  private RelativeLayout topBar;
  /**
   * Built at field initialisation with this activity as listener; only onSingleTapUp does
   * anything, toggling the control bars.
   */
  private GestureDetector gestureDetector = new GestureDetector(this);

  private RelativeLayout videoContainer;
  private TextView volumeToggle;
  private VerticalSeekBar volumeBar;

  private HostDevBean device;
  /**
   * Only read in landscape; starts false because landscape layout hides both bars.
   */
  private boolean controlsVisible = false;


  /**
   * Shared by startup, capture and event switching; every place that dismisses it also nulls it,
   * so later null checks skip a dialog that is already gone.
   */
  private CountdownProgressDialog loadingDialog = null;
  private SeekBar progressBar;
  private TextView speedText;
  private TextView currentTimeText;
  private TextView totalTimeText;
  /**
   * Start time of the current event, built from its raw bytes; getRaw() goes into every 794
   * command and toMillis() into the title.
   */
  private IoCtrl.DateTimeStruct timeRange;
  private IpCamManager camManager = null;
  /**
   * True between onPause and onResume; onConfigurationChanged skips layout work while it is set,
   * and onResume reapplies orientation instead.
   */
  private boolean paused = false;
  private TextView zoomText;
  /**
   * Position in EventList00Activity's event list; switchEvent keeps it between 0 and the event
   * count minus one.
   */
  private int eventIndex = 0;
  private String deviceName = "";

  /**
   * Set by switchEvent; the next stop reply (795, sub-type 1) consumes it and schedules the
   * restart.
   */
  private boolean pendingPlayback = false;
  private GestureViewBinder gestureBinder;
  /**
   * Raw time of the selected event; replaced by switchEvent with the bytes of the newly chosen
   * event.
   */
  private byte[] timeBytes = new byte[8];

  RelativeLayout rootLayout;

  @Override
  public void onCmdIn(P2p_Action_Response p_Response_CmdIn) {
    if (p_Response_CmdIn != null) {
      Ret_Cmd r_cmd = p_Response_CmdIn.ret_CmdIn;
      byte[] cmd_data = r_cmd.data;
      int[] ioCtrlType = r_cmd.ioCtrlType;
      String did = p_Response_CmdIn.did;

      Bundle b = new Bundle();
      b.putString("did", did);
      b.putByteArray("resp", cmd_data);

      Message msg = handler.obtainMessage();
      msg.what = ioCtrlType[0];

      msg.setData(b);
      handler.sendMessage(msg);
    }
  }

  /**
   * Set when playback ended, ran past the event's time or failed to start; the play button then
   * restarts through startPlayback instead of toggling pause.
   */
  private boolean stopped = false;
  /**
   * onPlaybackEnd acts only while this is true; a false value is consumed by resetting it to true.
   * stopPlayback also sets it back to true.
   */
  private boolean canPlay = true;
  private int eventType = -1;

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (paused) {
      return;
    }

    orientation = getResources().getConfiguration().orientation;

    applyOrientation(newConfig.orientation);
  }

  /**
   * Truncates toward zero; for example 5 dp at density 2.75 is 13.75 and becomes 13 px.
   */
  private int dpToPx(int dp) {
    return (int) (dp * getResources().getDisplayMetrics().density);
  }

  /**
   * Landscape calls this with true and portrait with false, both from applyOrientation.
   */
  private void setFullScreen(boolean fullScreen) {
    if (fullScreen) {
      WindowUtil.enterFullScreen(getWindow());
    } else {
      // 退出全屏
      WindowUtil.exitFullScreen(getWindow());
    }
  }

  /**
   * Needs camManager, did, timeRange and audioManager already set, which onCreate does before
   * calling it. Registers this activity as the playback receiver for did, wires listeners, and
   * links the device's P2P api to the GL view with hardware decoding enabled.
   */
  private void initViews() {
    bottomBar = findViewById(R.id.bottlm_layout);
    rootLayout = findViewById(R.id.rootLayout);
    // On API 35 and up the root layout takes the status-bar top inset and navigation-bar bottom
    // inset as margins, then consumes the insets.
    if (Build.VERSION.SDK_INT >= 35) {
      ViewCompat.setOnApplyWindowInsetsListener(rootLayout, new OnApplyWindowInsetsListener() {
        @Override
        public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
          Insets statusBarInsets = insets.getInsets(Type.statusBars());
          Insets navBarInsets = insets.getInsets(Type.navigationBars());
          ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
          params.topMargin = statusBarInsets.top;
          params.bottomMargin = navBarInsets.bottom;
          v.setLayoutParams(params);
          return insets.consumeSystemWindowInsets();
        }
      });
    }

    camManager.setPlayRecodeInterface(did, this);
    zoomText = findViewById(R.id.zoomtext);
    topBar = findViewById(R.id.operation_bar);
    playPauseButton = findViewById(R.id.playpausebutton);
    playPauseButton.setOnClickListener(this);
    progressBar = findViewById(R.id.progress_seek_bar);
    dateText = findViewById(R.id.datetext);
    titleText = findViewById(R.id.titletext);

    // The title shows the event's start time formatted as GMT; switchEvent updates it the same
    // way.
    titleText.setText(DateUtils.formatGmtDateTime(timeRange.toMillis(), false));
    speedText = findViewById(R.id.speedtext);

    speedText = findViewById(R.id.speedtext);
    totalTimeText = findViewById(R.id.totaltimetext);
    currentTimeText = findViewById(R.id.currenttimetext);
    videoContainer = findViewById(R.id.videoContainer);


    progressBar.setOnSeekBarChangeListener(this);

    cameraView = findViewById(R.id.recordplayview);
    fullscreenButton = findViewById(R.id.frmbutton);
    fullscreenButton.setOnClickListener(this);
    backButton = findViewById(R.id.backbutton);
    prevButton = findViewById(R.id.prevfrmbutton);
    captureButton = findViewById(R.id.capturebutton);
    nextButton = findViewById(R.id.nextfrmbutton);
    volumeToggle = findViewById(R.id.volume_icon);
    volumeBar = findViewById(R.id.volume_seekbar);

    // The volume slider mirrors the music stream: its max is the stream maximum and its start
    // value the current volume.
    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    volumeBar.setMax(maxVolume);
    volumeBar.setProgress(currentVolume);
    volumeBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress 0 shows the muted icon, anything else the sound icon; every change also sets
        // the stream volume and shows the system volume UI.
        if (progress == 0) {
          AppPrefs.setTextViewDrawable(PlayRecordActivity.this, volumeToggle, R.mipmap.play_sound_no);
        } else {
          AppPrefs.setTextViewDrawable(PlayRecordActivity.this, volumeToggle, R.mipmap.play_sound_open);
        }

        if (audioManager != null) {
          audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_SHOW_UI);
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });
    backButton.setOnClickListener(this);
    prevButton.setOnClickListener(this);
    nextButton.setOnClickListener(this);
    captureButton.setOnClickListener(this);
    volumeToggle.setOnClickListener(this);
    controlBar = (RelativeLayout) findViewById(R.id.video_controls);
    playOverlay = (ImageView) findViewById(R.id.video_overlay);
    playOverlay.setOnClickListener((OnClickListener) this);
    progressLayout = (RelativeLayout) findViewById(R.id.play_progress);

    // Decoded frames from this device's P2P api are fed to cameraView, and the view gets the same
    // api and this activity as its click and snapshot listener.
    camManager.getP2pApi(did).setFrameChangeInterface(cameraView);
    camManager.useHardWayDecode(did, 1);
    cameraView.updateDid(camManager.getP2pApi(did));

    cameraView.setOpenGLCamraInterface(this);
  }

  /**
   * Closes both dialogs and, since the permission dialog locked the screen to portrait, hands
   * orientation back to the sensor.
   */
  private void onCancelPermission(TipDialog dialog, View v) {
    IoCtrl.connect(PlayRecordActivity.this, getString(R.string.permission_camera_close));
    dialog.dismiss();
    loadingDialog.dismiss();
    loadingDialog = null;
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
  }

  /**
   * firstResume is set so that on returning from settings onResume sends a fresh start instead of
   * the pause toggle, because playback was stopped here.
   */
  private void onOpenSettings(TipDialog dialog, View v) {
    stopPlayback();
    firstResume = true;
    PermissionUtils.openPermissionSettings(PlayRecordActivity.this);
    dialog.dismiss();
  }

  @Override
  public void onVideo(P2p_Action_Response arg0) {

  }

  @Override
  public void onOpenGLClick(View view, String did) {
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

      if (controlsVisible) {
        controlsVisible = false;

        // Both bars stay VISIBLE while the out animation runs so it can be seen, and become GONE
        // only when it ends.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.play_control_out);
        animation.setAnimationListener(new AnimationListener() {

          @Override
          public void onAnimationStart(Animation animation) {
            topBar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
          }

          @Override
          public void onAnimationRepeat(Animation animation) {
          }

          @Override
          public void onAnimationEnd(Animation animation) {
            topBar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
          }
        });

        bottomBar.startAnimation(animation);
        topBar.startAnimation(animation);
      } else {
        controlsVisible = true;
        bottomBar.setVisibility(View.VISIBLE);
        topBar.setVisibility(View.VISIBLE);

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.play_control_in);
        animation.setAnimationListener(new AnimationListener() {

          @Override
          public void onAnimationStart(Animation animation) {
          }

          @Override
          public void onAnimationRepeat(Animation animation) {
          }

          @Override
          public void onAnimationEnd(Animation animation) {
          }
        });

        bottomBar.startAnimation(animation);
        topBar.startAnimation(animation);
      }
    } else {
      topBar.setVisibility(View.VISIBLE);
      bottomBar.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onDecodeFailed(String did) {

  }

  @Override
  public void onSnapshot(final Bitmap snapshot) {
    if (snapshot != null) {
      String pathname = AppPrefs.getSnapshotDir(this, did);
      String filename;
      if (deviceName != null && !"".equals(deviceName)) {
        filename = deviceName + "_" + new Date().getTime() + ".png";
      } else {
        filename = "noName_" + new Date().getTime() + ".png";
      }

      if (AppPrefs.saveBitmap(snapshot, pathname, filename)) {
        runOnUiThread(new Runnable() {
          public void run() {
            if (loadingDialog != null) {
              loadingDialog.dismiss();
              loadingDialog = null;
            }
            IoCtrl.connect(PlayRecordActivity.this, getString(R.string.show_save_sucess_picture));
            if (snapshot != null) {
              // The bitmap is recycled only after saving has finished, since nothing else holds it
              // past this callback.
              snapshot.recycle();
            }
          }
        });
      } else {
        runOnUiThread(new Runnable() {
          public void run() {
            if (loadingDialog != null) {
              loadingDialog.dismiss();
              loadingDialog = null;
            }
            IoCtrl.connect(PlayRecordActivity.this, getString(R.string.show_save_fail));
            if (snapshot != null) {
              snapshot.recycle();
            }
          }
        });
      }
    } else {
      runOnUiThread(new Runnable() {
        public void run() {
          if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
          }
          IoCtrl.connect(PlayRecordActivity.this, getString(R.string.permission_storage_close));
        }
      });
    }
  }

  @Override
  public void onViewEvent(View view, String did) {

  }

  @Override
  public void onLanSearch(ArrayList arg0) {

  }

  @Override
  public void onCmdOut(P2p_Action_Response arg0) {

  }

  @Override
  @SuppressLint("NonConstantResourceId")
  public void onClick(View v) {
    // Each playback action below first passes checkOnline, which allows only online state 2 and
    // otherwise shows a status message or password dialog.
    switch (v.getId()) {
      case R.id.prevfrmbutton:
        switchEvent(false);
        break;
      case R.id.playpausebutton:
      case R.id.video_overlay:
        if (checkOnline(this, device)) {
          // After an end or failed start, a tap restarts playback; the play icon stays until
          // onShowVideo swaps in the pause icon once video appears.
          if (stopped) {
            playing = true;
            autoResume = true;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
              playPauseButton.setImageResource(R.mipmap.play_landscape);
            } else {
              playPauseButton.setImageResource(R.mipmap.play);
            }
            playOverlay.setImageResource(R.mipmap.button_pause);
            playOverlay.setVisibility(View.GONE);
            startPlayback();
            return;
          }

          // Both directions send the same 794 command with sub-code 0 through toggleAudio, so the
          // command itself carries no direction; the local playing and autoResume flags track
          // which state the UI is showing.
          if (playing) {
            playing = false;
            autoResume = false;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
              playPauseButton.setImageResource(R.mipmap.play_landscape);
            } else {
              playPauseButton.setImageResource(R.mipmap.play);
            }
            playOverlay.setImageResource(R.mipmap.button_pause);
            playOverlay.setVisibility(View.VISIBLE);
          } else {
            playing = true;
            autoResume = true;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
              playPauseButton.setImageResource(R.mipmap.pause_landscape);
            } else {
              playPauseButton.setImageResource(R.mipmap.pause);
            }
            playOverlay.setImageResource(R.mipmap.button_play);
            playOverlay.setVisibility(View.GONE);
          }
          toggleAudio();

        }
        break;

      case R.id.nextfrmbutton:
        switchEvent(true);
        break;
      case R.id.frmbutton:
        // Only forces landscape; the resulting configuration change restyles the screen through
        // applyOrientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        break;
      case R.id.backbutton:
        handleBack();
        break;
      case R.id.capturebutton:
        if (checkOnline(this, device)) {
          // The waiting dialog is shown before the permission check; without storage permission
          // the screen is locked to portrait while the dialog asks, otherwise cameraView is asked
          // for a frame, which arrives in onSnapshot.
          loadingDialog = new CountdownProgressDialog(PlayRecordActivity.this, getString(R.string.string_open_waiting), true);
          loadingDialog.show();
          if (!PermissionUtils.hasStoragePermission(PlayRecordActivity.this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            TipDialog dialog = new TipDialog();
            dialog.showMessage(PlayRecordActivity.this,
                getText(R.string.string_pleace_wait).toString(),
                getString(R.string.permission_camera_close),
                getText(R.string.ok).toString(),
                getText(R.string.go_to_settings).toString(),
                view -> onCancelPermission(dialog, view),
                view -> onOpenSettings(dialog, view)
            );
          } else {
            if (cameraView != null) {
              cameraView.notifySnapshot();
            }
          }
        }
        break;
      case R.id.volume_icon:
        if (volumeBar.getVisibility() == View.GONE) {
          volumeBar.setVisibility(View.VISIBLE);
        } else {
          volumeBar.setVisibility(View.GONE);
        }

        break;
      default:
        break;
    }
  }


  /**
   * Runs on the main looper. Messages from onConnect carry a connect status as what and no
   * payload; messages from onCmdIn carry a command type and payload. Ids not found by
   * HostFragment.findDevice are dropped.
   */
  private Handler handler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      Bundle data = msg.getData();
      byte[] cmdData = data.getByteArray("resp");
      String did = data.getString("did");
      HostDevBean iPCInfo1 = HostFragment.findDevice(did);
      if (iPCInfo1 == null) {
        return;
      }
      if (did == null) {
        return;
      }
      // The online values written here are the ones checkOnline reads: 2 permits playback, while
      // 0, 1 and 3 each lead to a message or the password dialog.
      switch (msg.what) {
        case 2:
          // For P2P type 1 the device is marked online 1 and login command 16 is sent with
          // password, the isOversea preference and authid; otherwise it is marked online 2 at once
          // and a device-info message is shown for this device.
          if (camManager.getP2PTypeByID(did) == 1) {
            iPCInfo1.online = 1;
            int isOversea = CommUtils.getPrefInt(PlayRecordActivity.this, "isOversea");
            CMD_Head cmdHead = new CMD_Head(did, 0, 16,
                IoCtrl.Buffer72.encodeAt65(iPCInfo1.pw.getBytes(), (byte) isOversea, iPCInfo1.authid));
            camManager.sendCmd(cmdHead);
            Log.i("aaaa", "IOCTRL_DEV_LOGIN sent");
          } else {
            if (did.equals(PlayRecordActivity.this.did)) {
              IoCtrl.connect(PlayRecordActivity.this,
                  PlayRecordActivity.this.getString(R.string.device_info_not_correct_toast));
            }
            iPCInfo1.online = 2;
          }
          break;
        case 3:
          if (did.equals(PlayRecordActivity.this.did)) {
            IoCtrl.connect(PlayRecordActivity.this, getString(R.string.device_pwd_connect_wrong_toast));
          }
          break;
        case 1:
          iPCInfo1.online = 1;
          break;
        // Login reply: byte 0 equal to 0 means success, which clears the wrong-password flag,
        // stores the password, sets feature flags from bytes 11 and 8, marks online 2 and starts
        // playback for this device.
        case 16:
          if (cmdData == null) {
            return;
          } else {
            if (cmdData.length > 4) {
              if (cmdData[0] == (byte) 0) {
                if (iPCInfo1.iswrongpwd) {
                  iPCInfo1.iswrongpwd = false;
                  //更新密码
                  DatabaseHelper.getInstance(PlayRecordActivity.this).updateDevicePassword(iPCInfo1.pw, iPCInfo1.id);
                }
                if (cmdData[11] == 1) {
                  iPCInfo1.issupportmonthflag = true;
                }
                // Byte 8 is a bit mask; for example 0x05 sets only issupportplanflag (bit 0x01)
                // and isrulerviewflag (bit 0x04).
                if ((cmdData[8] & 0x01) == 0x01) {
                  iPCInfo1.issupportplanflag = true;
                }
                if ((cmdData[8] & 0x02) == 0x02) {
                  iPCInfo1.isresetflag = true;
                }
                if ((cmdData[8] & 0x04) == 0x04) {
                  iPCInfo1.isrulerviewflag = true;
                }
                if ((cmdData[8] & 0x08) == 0x08) {
                  iPCInfo1.iscloudrecordflag = true;
                }
                iPCInfo1.online = 2;
                if (did.equals(PlayRecordActivity.this.did)) {
                  startPlayback();
                }
              } else {
                // Failure code 3 marks online 5; any other failure marks the password wrong, sets
                // online 3 so checkOnline offers the password dialog, and disconnects.
                if (cmdData[0] == (byte) 3) {
                  iPCInfo1.online = 5;
                } else {
                  iPCInfo1.iswrongpwd = true;
                  iPCInfo1.online = 3;
                  camManager.disConnect(iPCInfo1.did);
                }
                if (did.equals(PlayRecordActivity.this.did)) {
                  if (cmdData[0] == (byte) 3) {
                    IoCtrl.connect(PlayRecordActivity.this, PlayRecordActivity.this.getString(R.string.status_verify_failed));
                  } else {
                    IoCtrl.connect(PlayRecordActivity.this, PlayRecordActivity.this.getString(R.string.device_pwd_connect_wrong_toast));
                  }
                }
              }
            }
          }
          break;
        case 0:
          // On status 0 the device is marked offline, and for this device video reading and
          // listening stop locally.
          iPCInfo1.online = 0;
          if (did.equals(device.did)) {
            onPlaybackStopped();
          }
          break;
        case 795:
          // Replies to the 794 commands; the first little-endian int is the sub-type, matched
          // against the sub-codes sent.
          if (cmdData.length > 0) {
            int commandType = Packet.byteArrayToInt_Little(cmdData, 0);
            Packet.byteArrayToInt_Little(cmdData, 4);
            switch (commandType) {
              case 16:
                Log.i("aaaa", "AVIOCTRL_RECORD_PLAY_START");
                // The int at offset 4 is the result and the short at offset 8 the total length in
                // seconds, later used as the seek-bar max.
                int errCode = ByteUtils.readInt(cmdData, 4);
                if (errCode >= 0) {
                  short totalTime = ByteUtils.readShort(cmdData, 8);
                  enableProgressUpdate();
                  if (totalTime > 0) {
                    controlBar.setVisibility(View.VISIBLE);
                    progressBar.setMax(totalTime);
                    progressBar.setProgress(0);
                    // Formats seconds as mm:ss with zero padding and no hour field, so 125 gives
                    // "02:05" and 3700 gives "61:40".
                    totalTimeText.setText(
                        new StringBuilder().append(totalTime / 60 < 10 ? "0" + totalTime / 60 : totalTime / 60)
                            .append(":").append(totalTime % 60 < 10 ? "0" + totalTime % 60 : totalTime % 60).toString());
                    currentTimeText.setText("00:00");
                  }
                  playOverlay.setVisibility(View.GONE);
                  if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    playPauseButton.setImageResource(R.mipmap.pause_landscape);
                  } else {
                    playPauseButton.setImageResource(R.mipmap.pause);
                  }
                  // Audio listening is enabled only when RECORD_AUDIO has been granted.
                  int audioPermissionResult = ContextCompat.checkSelfPermission(PlayRecordActivity.this, Manifest.permission.RECORD_AUDIO);
                  if (audioPermissionResult == PackageManager.PERMISSION_GRANTED) {
                    camManager.listen(device.did, true);
                  }
                } else {
                  if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                  }

                  // -1 and -2 each show their own message; any negative result marks playback
                  // stopped and calls handleBack, which leaves in portrait or rotates back from
                  // landscape.
                  if (errCode == -1) {
                    IoCtrl.connect(PlayRecordActivity.this, PlayRecordActivity.this.getString(R.string.string_logined_other));
                  } else if (errCode == -2) {
                    IoCtrl.connect(PlayRecordActivity.this, PlayRecordActivity.this.getString(R.string.string_file_none));
                  }

                  stopped = true;
                  handleBack();
                }
                break;
              case 6:
                // Seek reply: closes any waiting dialog and turns progress updates back on after
                // onStartTrackingTouch paused them.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                  loadingDialog.dismiss();
                  loadingDialog = null;
                }
                enableProgressUpdate();
                break;
              case 1:// stop
                Log.i("aaaa", "AVIOCTRL_RECORD_PLAY_STOP");
                // Only a stop sent by switchEvent restarts anything; the 1000 ms delay runs before
                // startPlayback uses the new timeRange. Stop replies from other paths fall through
                // unchanged.
                if (pendingPlayback) {
                  pendingPlayback = false;
                  handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                      if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                      }
                      if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        playPauseButton.setImageResource(R.mipmap.play_landscape);
                      } else {
                        playPauseButton.setImageResource(R.mipmap.play);
                      }
                      playOverlay.setVisibility(View.VISIBLE);
                      playOverlay.setImageResource(R.mipmap.button_pause);
                      startPlayback();
                    }
                  }, 1000);
                }
                break;
              case 0:
                if (loadingDialog != null && loadingDialog.isShowing()) {
                  loadingDialog.dismiss();
                  loadingDialog = null;
                }
                break;
              case 7:
                // Marks playback stopped without auto-resume, stops reading video and listening,
                // and resets the progress display to 00:00 with the play overlay shown.
                stopped = true;
                autoResume = false;
                IoCtrl.connect(PlayRecordActivity.this, getString(R.string.event_out_of_time));
                camManager.readPlaybackVideo(PlayRecordActivity.this.did, false, 0);
                if (cameraView != null) {
                  camManager.listen(device.did, false);
                }
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    playing = false;
                    currentTimeText.setText("00:00");
                    progressBar.setProgress(0);
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                      playPauseButton.setImageResource(R.mipmap.play_landscape);
                    } else {
                      playPauseButton.setImageResource(R.mipmap.play);
                    }
                    playOverlay.setImageResource(R.mipmap.button_pause);
                    playOverlay.setVisibility(View.VISIBLE);
                  }
                });
                break;
            }
          }
          break;
      }
    }
  };


  /**
   * Steps eventIndex by one and reverts with a message when it leaves the list; with 5 events,
   * going next from index 4 reaches 5, equals the count and returns to 4. A null time array
   * reverts the same way.
   */
  private void switchEvent(boolean right) {
    if (checkOnline(this, device)) {
      if (right) {
        eventIndex++;
      } else {
        eventIndex--;
      }
      if (eventIndex < 0) {
        IoCtrl.connect(PlayRecordActivity.this, getString(R.string.string_first_video));
        eventIndex++;
      } else if (eventIndex == EventList00Activity.getEventCount()) {
        IoCtrl.connect(PlayRecordActivity.this, getString(R.string.string_last_video));
        eventIndex--;
      } else {
        timeBytes = EventList00Activity.getEventBytes(eventIndex);
        if (timeBytes == null) {
          IoCtrl.connect(PlayRecordActivity.this, getString(R.string.string_last_video));
          eventIndex += right ? -1 : 1;
          return;
        }
        // pendingPlayback makes the coming stop reply restart playback, and updateProgress is
        // cleared so late progress reports from the old event do not move the bar.
        canPlay = false;
        pendingPlayback = true;
        updateProgress = false;
        // When the previous event had already stopped, the UI is switched to playing now because
        // the restart happens automatically.
        if (stopped) {
          playing = true;
          if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            playPauseButton.setImageResource(R.mipmap.pause_landscape);
          } else {
            playPauseButton.setImageResource(R.mipmap.pause);
          }
          playOverlay.setImageResource(R.mipmap.button_play);
          playOverlay.setVisibility(View.GONE);
        }

        eventType = EventList00Activity.getEventType(eventIndex);

        loadingDialog = new CountdownProgressDialog(PlayRecordActivity.this, getString(R.string.string_open_waiting), true);
        loadingDialog.show();

        // The new time is stored before stopPlayback so the stop command and the later restart
        // both use this event's bytes.
        timeRange = new IoCtrl.DateTimeStruct(timeBytes);
        titleText.setText(DateUtils.formatGmtDateTime(timeRange.toMillis(), false));
        stopPlayback();
      }
    }
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // Every touch goes to the gesture detector and is consumed.
    gestureDetector.onTouchEvent(event);
    return true;
  }

  /**
   * Same as onOpenGLClick, except that the play overlay also hides with the bars and shows again
   * with them.
   */
  private void toggleControls() {
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

      if (controlsVisible) {
        controlsVisible = false;

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.play_control_out);
        animation.setAnimationListener(new AnimationListener() {

          @Override
          public void onAnimationStart(Animation animation) {
            topBar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
            playOverlay.setVisibility(View.GONE);
          }

          @Override
          public void onAnimationRepeat(Animation animation) {
          }

          @Override
          public void onAnimationEnd(Animation animation) {
            topBar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
          }
        });

        bottomBar.startAnimation(animation);
        topBar.startAnimation(animation);
      } else {
        controlsVisible = true;
        bottomBar.setVisibility(View.VISIBLE);
        topBar.setVisibility(View.VISIBLE);

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.play_control_in);
        animation.setAnimationListener(new AnimationListener() {

          @Override
          public void onAnimationStart(Animation animation) {
            playOverlay.setVisibility(View.VISIBLE);
          }

          @Override
          public void onAnimationRepeat(Animation animation) {
          }

          @Override
          public void onAnimationEnd(Animation animation) {
          }
        });

        bottomBar.startAnimation(animation);
        topBar.startAnimation(animation);
      }
    } else {
      topBar.setVisibility(View.VISIBLE);
      bottomBar.setVisibility(View.VISIBLE);
    }
  }


  // In portrait this leaves the activity; in landscape it rotates back to portrait first.
  private void handleBack() {
    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      // exiting is set first so that the onPause following finish does not send a pause toggle;
      // the GL view is released and nulled, and this activity is unregistered before finishing.
      exiting = true;
      stopPlayback();
      if (cameraView != null) {
        cameraView.releaseGl();
        cameraView = null;
      }
      camManager.setIpCamInterFace(null);
      finish();
    } else {
      // Forces portrait, then after one second hands orientation to the user setting so the screen
      // can rotate again later.
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
      }, 1000);
    }
  }

  /**
   * Returns true only for online state 2. States 1 and 0 show a message; state 3 opens a password
   * dialog whose confirm stores the new password and reconnects, the outcome arriving through
   * onConnect. Any other state returns false silently.
   */
  public boolean checkOnline(Context context, HostDevBean device) {
    switch (device.online) {
      case 1:
        IoCtrl.connect(context, context.getString(R.string.device_connecting_toast));
        break;
      case 2:
        return true;
      case 3:
        InputDialog inputDialog = new InputDialog();
        inputDialog.showConfirm(context, context.getString(R.string.wrong_password_reenter),
            context.getString(R.string.ok),
            context.getString(R.string.cancel),
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                inputDialog.dismiss();
              }
            },
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {

                inputDialog.dismiss();
                String newPwd = inputDialog.getInputText();
                device.pw = newPwd;

                camManager.connect(device.did, device.pw);
              }
            }
        );
        break;
      case 0:
        IoCtrl.connect(context, context.getString(R.string.device_offline_toast));
        break;
    }
    return false;
  }

  private void toggleAudio() {
    // updateProgress flips even when the device is offline, so the paired calls in onPause and
    // onResume leave it as it was. The 794 command with sub-code 0 is sent only when online.
    updateProgress = !updateProgress;
    if (checkOnline(this, device)) {
      byte[] cmdData = IoCtrl.IntBuffer24.encodeWithBytes(device.ch, 0, 0, timeRange.getRaw(),
          (byte) 1);
      CMD_Head cmdHead = new CMD_Head(did, 0, 794, cmdData);
      camManager.sendCmd(cmdHead);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_play01);

    DisplayMetrics dm = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(dm);

    int width = dm.widthPixels;

    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    audioManager.setMode(AudioManager.MODE_NORMAL);


    camManager = IpCamManager.getInstance();
    if (camManager == null) {
      IoCtrl.connect(this, getString(R.string.string_app_exit));
      finish();
      return;
    }

    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    Bundle b = getIntent().getExtras();
    did = b.getString("did");

    device = HostFragment.findDevice(did);

    if (device == null) {
      this.finish();
      return;
    }

    Base_P2P_Api apiTemp = camManager.getP2pApi(did);
    if (apiTemp != null) {
      // Asks the device's P2P api for 1920 by 1080 video, when that api exists.
      apiTemp.setVideoWidthAndHeight(1920, 1080);
    }

    deviceName = device.name;
    eventIndex = b.getInt("index");
    timeRange = new IoCtrl.DateTimeStruct(b.getByteArray("time"));
    eventType = b.getInt("eventtype");
    loadingDialog = new CountdownProgressDialog(this, getString(R.string.string_open_waiting), false);
    loadingDialog.show();

    initViews();

    int audioPermissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
    // If RECORD_AUDIO is denied, a dialog offers to request it with code 300; when the
    // app_speaker_reject preference is "1" it opens the app's permission settings instead.
    if (audioPermissionResult == PackageManager.PERMISSION_DENIED) {
      TipDialog dialog = new TipDialog();
      dialog.showMessage(this,
          getText(R.string.string_pleace_wait).toString(),
          getText(R.string.permission_live_open).toString(),
          getText(R.string.ok).toString(),
          getText(R.string.cancel).toString(),
          view -> {
            dialog.dismiss();
          },
          view -> {
            String rejestState = AppPrefs.getPref(PlayRecordActivity.this, "app_speaker_reject");
            if ("1".equals(rejestState)) {
              PermissionUtils.openPermissionSettings(PlayRecordActivity.this);
              dialog.dismiss();
            } else {
              String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO};
              ActivityCompat.requestPermissions(PlayRecordActivity.this, permissions, 300);
              dialog.dismiss();
            }
          }
      );
    }

    // Sizes the portrait view to 16:9 from the screen width; 1080 px wide gives 1080 * 9 / 16 =
    // 607 px high after integer division.
    cameraView.setAutoSize(width, width * 9 / 16, false);
    cameraView.setScaleX(1.00001f);
    gestureBinder = GestureViewBinder.bind(this, videoContainer, cameraView);
    gestureBinder.setFullGroup(true);
    gestureBinder.setOnScaleListener(new GestureViewBinder.OnScaleListener() {
      @Override
      public void onScale(float scale) {

        Log.i("gestureViewBinder", "scale = " + scale);

        // The label shows the scale with one decimal, such as "2.0X"; at scale 1 it is hidden
        // after one second unless the zoom has changed again by then.
        zoomScale = scale;

        if (zoomScale == 1) {
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              if (zoomScale == 1) {
                zoomText.setVisibility(View.GONE);
              }
            }
          }, 1000);
        }
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (zoomScale >= 1) {
              zoomText.setVisibility(View.VISIBLE);

              zoomText.setText(String.format("%.1f", zoomScale) + "X");
            }
          }
        });

      }

      @Override
      public void onOtherEvent(MotionEvent motionEvent) {
        Log.i("gestureViewBinder", "motionEvent = " + motionEvent);
        // Gestures the binder does not use for zooming go to the gesture detector.
        gestureDetector.onTouchEvent(motionEvent);
      }

      @Override
      public void onSingleTapUp() {
        toggleControls();
      }
    });
  }

  @Override
  protected void onDestroy() {
    // Drops queued work such as the one-second restart or orientation release so it cannot run
    // after destruction, then unregisters the playback receiver for did.
    handler.removeCallbacksAndMessages(null);
    if (camManager != null) {
      camManager.setPlayRecodeInterface(did, null);
    }
    super.onDestroy();
  }

  private boolean exiting = false;

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back in portrait runs handleBack, which finishes, and then the default handling; in
    // landscape handleBack only rotates to portrait, so the key is consumed.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      handleBack();
      if (orientation == Configuration.ORIENTATION_PORTRAIT) {
        return super.onKeyDown(keyCode, event);
      }
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Unless the activity is exiting, sends the same toggle as the pause button when playback was
    // running, which onResume mirrors on return.
    paused = true;
    if (!exiting) {
      if (autoResume) {
        toggleAudio();
      }
    }
  }

  @Override
  public void onResume() {
    // Re-registers for manager callbacks and applies the current orientation, since changes while
    // paused were skipped.
    super.onResume();
    paused = false;
    camManager.setIpCamInterFace(this);
    int orientation = getResources().getConfiguration().orientation;
    applyOrientation(orientation);
    // Playback starts on the first resume, or after onOpenSettings stopped it. Other resumes just
    // undo the toggle sent in onPause.
    if (firstResume) {
      startPlayback();
      firstResume = false;
    } else {
      if (autoResume) {
        toggleAudio();
      }
    }

  }

  /**
   * True until the first onResume starts playback; onOpenSettings sets it again so returning from
   * settings starts afresh.
   */
  private boolean firstResume = true;
  /**
   * Cleared when the user pauses or playback ends, so leaving and returning to the screen sends no
   * toggle then.
   */
  private boolean autoResume = true;

  private void startPlayback() {
    // stopped is cleared even when offline. The start command carries sub-code 0x10 and the
    // event's time bytes, and its reply comes back as 795 sub-type 16.
    stopped = false;
    if (checkOnline(this, device)) {
      byte[] cmdData = IoCtrl.IntBuffer24.encodeWithBytes(device.ch, 0x10, 0, timeRange.getRaw(),
          (byte) 1);
      CMD_Head cmdHead = new CMD_Head(did, 0, 794, cmdData);
      camManager.sendCmd(cmdHead);
      camManager.readPlaybackVideo(device.did, true, 0);
    }
  }

  private void enableProgressUpdate() {
    updateProgress = true;
  }

  private void stopPlayback() {
    // During an event switch updateProgress is left as switchEvent set it. The stop command needs
    // the device online, but reading and listening are switched off locally regardless.
    if (!pendingPlayback) {
      updateProgress = false;
    }
    canPlay = true;
    if (checkOnline(this, device)) {
      byte[] cmdData = IoCtrl.IntBuffer24.encodeWithBytes(device.ch, 0x01, 0, timeRange.getRaw(),
          (byte) 1);
      CMD_Head cmdHead = new CMD_Head(did, 0, 794, cmdData);
      camManager.sendCmd(cmdHead);
    }
    camManager.readPlaybackVideo(device.did, false, 0);
    camManager.listen(device.did, false);
  }

  private void onPlaybackStopped() {
    // Used when the device goes offline, so no command is sent, only local reading and listening
    // are stopped.
    updateProgress = false;
    camManager.readPlaybackVideo(device.did, false, 0);
    camManager.listen(device.did, false);
  }

  /**
   * Gates onPlaybackProgress; paused while seeking or switching, and turned back on by the start
   * and seek replies.
   */
  private boolean updateProgress = true;

  private void pauseProgressUpdate() {
    updateProgress = false;
  }

  private void seekPlayback(int timeLow, int timeHigh) {
    // Sends 794 with sub-code 0x06, putting the seek-bar position in seconds into the second int;
    // the 795 sub-type 6 reply turns progress updates back on.
    if (checkOnline(this, device)) {
      if (timeRange == null) {
        return;
      }
      Log.i("aaaa", "AVIOCTRL_RECORD_PLAY_SEEKTIME");
      byte[] cmdData = IoCtrl.IntBuffer24.encodeWithBytes(device.ch, 0x06,
          timeHigh, timeRange.getRaw(), (byte) 1);
      CMD_Head cmdHead = new CMD_Head(did, 0, 794, cmdData);
      camManager.sendCmd(cmdHead);
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
    // Progress reports stop moving the thumb while the user drags, but only when the device is
    // online.
    if (checkOnline(this, device)) {
      switch (seekBar.getId()) {
        case R.id.progress_seek_bar:
          pauseProgressUpdate();
          break;
        default:
          break;
      }
    }
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    // Seeks to the released position in seconds, matching the max set from the total length.
    if (checkOnline(this, device)) {
      switch (seekBar.getId()) {
        case R.id.progress_seek_bar:
          seekPlayback(0, seekBar.getProgress());
          break;
        default:
          break;
      }
    }
  }

  private float zoomScale = 1;

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

    return false;
  }

  @Override
  public void onPlaybackEnd() {
    if (canPlay) {
      stopped = true;
      autoResume = false;
      stopPlayback();
      runOnUiThread(new Runnable() {
        @Override
        public void run() {

          playing = false;
          if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            playPauseButton.setImageResource(R.mipmap.play_landscape);
          } else {
            playPauseButton.setImageResource(R.mipmap.play);
          }
          playOverlay.setImageResource(R.mipmap.button_pause);

          playOverlay.setVisibility(View.VISIBLE);
        }
      });
    } else {
      canPlay = true;
    }
  }

  @Override
  public void onPlaybackProgress(final long position) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (updateProgress) {
          progressBar.setProgress((int) position / 1000);
          int progress = progressBar.getProgress();
          currentTimeText.setText(new StringBuilder().append(progress / 60 < 10 ? "0" + progress / 60 : progress / 60)
              .append(":").append(progress % 60 < 10 ? "0" + progress % 60 : progress % 60).toString());
        }
      }
    });
  }

  @Override
  public void onShowVideo(int width, int height) {

    if (loadingDialog != null) {
      loadingDialog.dismiss();
      loadingDialog = null;
    }
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        playing = true;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
          Log.i("aaaa", "onShowVideo");
          playPauseButton.setImageResource(R.mipmap.pause_landscape);
        } else {
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
          fullscreenButton.setVisibility(View.VISIBLE);
          playPauseButton.setImageResource(R.mipmap.pause);
        }
        playOverlay.setImageResource(R.mipmap.button_play);
        playOverlay.setVisibility(View.GONE);
      }
    });
  }

  @Override
  public boolean onDown(MotionEvent e) {

    return false;
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

    return false;
  }

  @Override
  public void onLongPress(MotionEvent e) {


  }

  @Override
  public void onShowPress(MotionEvent e) {


  }

  @Override
  public boolean onSingleTapUp(MotionEvent e) {
    // Returns false after toggling, so the gesture is not reported as consumed.
    toggleControls();

    return false;
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

  }

  @Override
  public void onConnect(P2p_Action_Response p_Response_B) {
    if (p_Response_B == null) {
      return;
    }
    String did = p_Response_B.did;

    Bundle b = new Bundle();
    b.putString("did", did);
    b.putByteArray("resp", null);

    Message msg = handler.obtainMessage();
    msg.what = p_Response_B.ret_Connect;

    msg.setData(b);
    handler.sendMessage(msg);
  }

  /**
   * Cached orientation read by every icon choice; set by applyOrientation and
   * onConfigurationChanged, portrait at start.
   */
  private int orientation = Configuration.ORIENTATION_PORTRAIT;

  private void applyOrientation(int orientation) {
    // Seek-bar max and position and the date text are saved first and restored at the end, so
    // relayout keeps the playback position.
    this.orientation = orientation;
    int max = progressBar.getMax();
    int progress = progressBar.getProgress();
    String date = dateText.getText().toString();

    DisplayMetrics dm = new DisplayMetrics();
    ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
    int width = dm.widthPixels;
    int height = dm.heightPixels;

    switch (orientation) {
      case Configuration.ORIENTATION_LANDSCAPE: {
        playPauseButton.setImageResource(playing ? R.mipmap.pause_landscape : R.mipmap.play_landscape);
        prevButton.setImageResource(R.drawable.stepbackward_selector_land);
        nextButton.setImageResource(R.drawable.stepforward_selector_land);
        topBar.setPadding(dpToPx(0), dpToPx(5), dpToPx(0), dpToPx(0));
        topBar.setBackgroundResource(R.mipmap.top_bg);
        bottomBar.setBackgroundResource(R.mipmap.bottom_bg);
        speedText.setTextColor(getResources().getColor(com.kwad.sdk.R.color.white));
        currentTimeText.setTextColor(getResources().getColor(com.kwad.sdk.R.color.white));
        totalTimeText.setTextColor(getResources().getColor(com.kwad.sdk.R.color.white));
        titleText.setTextColor(getResources().getColor(com.kwad.sdk.R.color.white));
        break;
      }
      default: {
        playPauseButton.setImageResource(playing ? R.mipmap.pause : R.mipmap.play);
        prevButton.setImageResource(R.drawable.stepbackward_selector);
        nextButton.setImageResource(R.drawable.stepforward_selector);
        topBar.setPadding(dpToPx(5), dpToPx(10), dpToPx(5), dpToPx(35));
        topBar.setBackgroundResource(0);
        bottomBar.setBackgroundResource(0);
        speedText.setTextColor(getResources().getColor(R.color.black));
        currentTimeText.setTextColor(getResources().getColor(R.color.black));
        totalTimeText.setTextColor(getResources().getColor(R.color.black));
        titleText.setTextColor(getResources().getColor(R.color.black));
        break;
      }
    }

    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      setFullScreen(true);
      backButton.setImageResource(R.mipmap.exit_landscape_selector);
      controlBar.setPadding(dpToPx(5), dpToPx(10), dpToPx(15), dpToPx(0));

      progressLayout.setVisibility(View.GONE);
      titleText.setTextColor(getResources().getColor(com.kwad.sdk.R.color.white));
      fullscreenButton.setVisibility(View.GONE);
      captureButton.setVisibility(View.GONE);
      if (cameraView != null) {
        // Widens the view to keep 16:9 at full height; 1080 px high gives 1080 / 9 * 16 = 1920,
        // used when wider than the screen, while a 2400 px wide screen keeps 2400.
        int expectWidth = height / 9 * 16;
        if (expectWidth > width) {
          width = expectWidth;
        }

        cameraView.setAutoSize(width, height, true);
      }
      topBar.setVisibility(View.GONE);
      bottomBar.setVisibility(View.GONE);

    } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {

      setFullScreen(false);
      backButton.setImageResource(R.mipmap.exit_selector);
      controlBar.setPadding(0, 0, 0, 0);
      fullscreenButton.setVisibility(View.VISIBLE);
      captureButton.setVisibility(View.VISIBLE);
      titleText.setTextColor(getResources().getColor(R.color.black));
      if (cameraView != null) {
        cameraView.setAutoSize(width, width * 9 / 16, true);
      }
      topBar.setVisibility(View.VISIBLE);
      bottomBar.setVisibility(View.VISIBLE);
    }

    // The gesture binder is pointed at the resized view, so the zoom is reset to 1 and its label
    // hidden.
    if (gestureBinder != null && cameraView != null && videoContainer != null) {
      gestureBinder.changeTargetView(this, videoContainer, cameraView);
    }

    zoomScale = 1;
    zoomText.setVisibility(View.GONE);

    dateText.setText(date);
    progressBar.setMax(max);
    progressBar.setProgress(progress);

    // Total time is rebuilt from the restored max in mm:ss, so a max of 0 shows "00:00".
    totalTimeText.setText(
        new StringBuilder().append(max / 60 < 10 ? "0" + max / 60 : max / 60)
            .append(":").append(max % 60 < 10 ? "0" + max % 60 : max % 60).toString());

  }
}
