/*
 * Plays back one recorded doorbell event from a P2P camera device and lets the user step to
 * neighbouring events, take snapshots, pinch-zoom, change volume and switch between portrait and
 * landscape layouts. onCreate reads the device id, event index, event time and type from the
 * intent and builds the views. onResume registers this activity for camera callbacks and calls
 * playRecordFile, which sends a start command; the reply comes back through onCmdIn into
 * mainHandler. Switching events sends a stop command first and starts the next event only when the
 * stop reply arrives, with skipNextEnd and isSeekPending carrying that state between callbacks.
 * Connection and login replies also pass through mainHandler, which updates the device's online
 * state and starts playback once login succeeds, while the progress bar follows stream progress
 * callbacks gated by isProgressEnabled.
 */
package com.tortarix.ipcam.android.device.liveviewandplayback;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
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
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.db.DatabaseHelper;
import app.playback.PlaybackCallback;
import app.ui.CountdownProgressDialog;
import app.ui.InputDialog;
import app.util.AppPrefs;
import app.util.CommUtils;
import app.util.DateUtils;
import app.util.WindowUtil;

import com.ixrelor.ipcam.lib.control.Base_P2P_Api;
import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.ipcam.lib.control.Ret_Cmd;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.CameraViewListener;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.TextureCameraView;
import com.tortarix.ipcam.android.adapter.VerticalSeekBar;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;
import com.jarvislau.destureviewbinder.GestureViewBinder;

import java.util.ArrayList;
import java.util.Date;

/**
 * Implements the camera library's callback interfaces together with view, seek bar and gesture
 * listeners. This one instance is handed to the camera manager (setIpCamInterFace,
 * setPlayRecodeInterface), the camera view and the widgets, so every event lands in its shared
 * fields.
 */
public class DoorbellPlayRecordActivity extends Activity
        implements IpCamInterFace, CameraViewListener,
        View.OnClickListener, SeekBar.OnSeekBarChangeListener, PlaybackCallback,
        View.OnTouchListener, GestureDetector.OnGestureListener {

    /**
     * Receives top and bottom margins from the system bar insets in initViews on API level 35 and
     * above.
     */
    RelativeLayout rootLayout;

    /**
     * Back works in two steps: in landscape it only forces portrait, and only a back in portrait
     * tears down and finishes. Teardown sets isExiting first so the onPause that follows finish
     * skips a second stopPlayback, ends the ticker loop, sends the stop command and frees the GL
     * surface.
     */
    private void onBackRequested() {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            isExiting = true;
            isTickerRunning = false;
            stopPlayback();
            if (cameraView != null) {
                cameraView.releaseGl();
                cameraView = null;
            }
            finish();
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // Portrait is forced only for a moment: after one second the request is relaxed to
            // SCREEN_ORIENTATION_USER so the device can rotate again; without it the screen would
            // stay locked in portrait.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                }
            }, 1000);
        }
    }

    /**
     * Scales by display density and truncates, e.g. 5 dp at density 2.75 is 13.75 and is returned
     * as 13.
     */
    private int dpToPx(int dp) {
        float density = this.getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }


    /**
     * Landscape enters full screen and portrait leaves it; applyOrientation is the only caller.
     */
    private void setFullScreen(boolean fullScreen) {
        if (fullScreen) {
            WindowUtil.enterFullScreen(this.getWindow());
        } else {
            WindowUtil.exitFullScreen(this.getWindow());
        }

    }


    /**
     * Shared by the initial load, event switches and snapshots. Whichever path finishes first
     * dismisses it and sets it to null, and that null check lets only the first frame after a load
     * dismiss it in onShowVideo.
     */
    private CountdownProgressDialog loadingDialog = null;
    private RelativeLayout cameraContainer;


    /**
     * Singleton from the camera library; when it is null at onCreate the screen closes before any
     * view is built.
     */
    private IpCamManager camManager = null;

    private ImageButton backButton;
    private TextureCameraView cameraView;
    private ImageButton snapshotButton;

    /**
     * Built in the field initializer with this activity as its listener. onTouch and the gesture
     * binder's onOtherEvent feed it events; of its callbacks only onSingleTapUp acts.
     */
    private GestureDetector gestureDetector = new GestureDetector(this);
    private ImageView rotateButton;
    /**
     * Last orientation applied by applyOrientation. Elsewhere it is compared with 2, which is
     * Configuration.ORIENTATION_LANDSCAPE, to choose landscape or portrait icons.
     */
    private int orientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * Only meaningful in landscape; in portrait the bars are forced visible and this flag is left
     * unchanged.
     */
    private boolean controlsVisible = true;
    private RelativeLayout controlsBottom;
    private TextView zoomIndicator;
    private RelativeLayout controlsTop;
    private RelativeLayout bottomBar;
    private RelativeLayout extraBar;

    /**
     * Chooses between pause and play icons in applyOrientation and lets ProgressTicker post ticks;
     * set false when the stream ends or the model is refused.
     */
    private boolean isPlaying = true;
    private ImageView playPauseButton;

    private TextView progressTimeView;
    private TextView durationView;

    private SeekBar progressSeekBar;

    /**
     * Large play image over the video; shown when the stream has ended or waits to restart, hidden
     * once a start reply succeeds.
     */
    private ImageView playOverlayView;
    private ImageView replayButton;
    private RelativeLayout menuSettingContainer;

    private TextView volumeLabel;
    private VerticalSeekBar volumeSeekBar;

    private RelativeLayout cameraViewContainer;

    /**
     * Last pinch scale reported by the gesture binder; 1 means unzoomed, and applyOrientation
     * resets it to 1 when it rebinds the view.
     */
    private float zoomScale = 1;

    private TextView titleView;
    private GestureViewBinder gestureBinder;


    private TextView labelView;
    /**
     * Set in onPause. While true, onConfigurationChanged skips the layout change, and onResume
     * reapplies the current orientation and checks that the device is still online before playing.
     */
    private boolean isPaused = false;

    /**
     * deviceId comes from the intent; device is the matching HostFragment entry and carries the
     * online state, password and did used by every command.
     */
    private String deviceId;
    private HostDevBean device;

    /**
     * Position in DoorbellEventListActivity's event list; switchEvent moves it by one. timeScale
     * is the event time in seconds and is multiplied by 1000 for the date formatters.
     */
    private int eventIndex = 0;
    private long timeScale = 0;
    private String deviceName = "";


    /**
     * True from switchEvent until the stop reply (operator 18) arrives. While true, stopPlayback
     * leaves isProgressEnabled and skipNextEnd as switchEvent set them, and the stop reply starts
     * the next event.
     */
    private boolean isSeekPending;
    private byte[] commandBuffer = new byte[8];
    private AudioManager audioManager = null;
    private ImageView prevButton;
    private ImageView nextButton;

    /**
     * Set when the stream ends, fails to start or is refused, and cleared by playRecordFile. The
     * play buttons restart playback only while it is set, and switchEvent uses it to switch the
     * icons back to pause.
     */
    private boolean isStreamFailed = false;
    /**
     * When false, the next onPlaybackEnd is ignored once and the flag is set back to true.
     */
    private boolean skipNextEnd = true;
    /**
     * Type of the current event, read from the intent and replaced by switchEvent.
     */
    private int eventType = -1;

    private boolean isAutoPlay = true;
    /**
     * Cleared once the stream has already ended or been refused, so onPause sends no further stop;
     * the play button sets it again on restart.
     */
    private boolean shouldResume = true;
    /**
     * Set by onBackRequested before finish so onPause does not stop playback a second time.
     */
    private boolean isExiting = false;
    private boolean isLoading = false;
    /**
     * Loop condition of ProgressTicker; cleared when the screen exits from portrait.
     */
    private boolean isTickerRunning = true;

    private TextView timestampView;
    /**
     * Gate read by ProgressTicker and onPlaybackProgress. stopPlayback, switchEvent,
     * onDeviceOffline and a drag of the progress bar clear it; within this screen only a
     * successful start reply (operator 16) sets it again.
     */
    private boolean isProgressEnabled = true;


    //It displays progress bar data which increases synchronously with the time axis
    private ProgressTicker progressTicker = new ProgressTicker();
    /**
     * Loops until isTickerRunning is cleared, sending message 0 to progressHandler once a second
     * while progress is enabled and playing; each message adds one second to the bar. The sleep
     * runs on every pass, so the loop does not spin, and an interrupt is only printed before the
     * loop goes on.
     */
    private class ProgressTicker extends Thread {
        @Override
        public void run() {
            while (isTickerRunning) {
                if (isProgressEnabled) {
                    if (isPlaying) {
                        progressHandler.sendMessage(progressHandler.obtainMessage(0));
                    }
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Needs camManager, audioManager and deviceId to be set, as onCreate does before calling it.
     * It finds the widgets, attaches this activity as click and seek listener, sets up the volume
     * bar, and wires the camera view to the device's P2P API.
     */
    private void initViews() {

        controlsBottom = (RelativeLayout) findViewById(app.R.id.control_bottom);
        rootLayout = findViewById(app.R.id.rl_root);
        // On API level 35 and above the root layout gets a top margin equal to the status bar and
        // a bottom margin equal to the navigation bar, keeping the controls out from under the
        // system bars; the insets are then returned marked consumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(rootLayout, new OnApplyWindowInsetsListener() {
                @NonNull
                @Override
                public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
                    Insets statusBar = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                    Insets navigationBar = insets.getInsets(WindowInsetsCompat.Type.navigationBars());

                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                    mlp.topMargin = statusBar.top;
                    mlp.bottomMargin = navigationBar.bottom;
                    v.setLayoutParams(mlp);

                    return insets.consumeSystemWindowInsets();
                }
            });
        }




        // Registers this activity for the device's playback progress and end callbacks
        // (onPlaybackProgress, onPlaybackEnd).
        camManager.setPlayRecodeInterface(deviceId, this);
        camManager.setPlayRecodeInterface(deviceId, this);

        this.zoomIndicator = (TextView) findViewById(app.R.id.tv_cameraview_zoomindicator);


        this.controlsTop = (RelativeLayout) findViewById(app.R.id.controls_top);


        this.playPauseButton = (ImageView) findViewById(app.R.id.iv_play_pause);
        this.playPauseButton.setOnClickListener(this);
        this.progressSeekBar = (SeekBar) findViewById(app.R.id.progress_seek);
        this.titleView = (TextView) findViewById(app.R.id.tv_title);
        this.durationView = (TextView) findViewById(app.R.id.tv_duration);

        // Despite the view name, this shows the event's local date and time built from timeScale;
        // switchEvent rewrites it for each new event.
        durationView.setText(DateUtils.formatLocalDateTimeNoZone(timeScale * 1000L, false));


        timestampView = (TextView) findViewById(app.R.id.tv_timestamp);

        this.timestampView = (TextView) findViewById(app.R.id.tv_timestamp);
        this.labelView = (TextView) findViewById(app.R.id.tv_label);
        this.progressTimeView = (TextView) findViewById(app.R.id.tv_progress_time);
        this.cameraViewContainer = (RelativeLayout) findViewById(app.R.id.rl_cameraview);
        this.progressSeekBar.setOnSeekBarChangeListener(this);

        cameraView = (TextureCameraView) findViewById(app.R.id.cameraview);
        this.rotateButton = (ImageView) findViewById(app.R.id.iv_rotate);
        this.rotateButton.setOnClickListener(this);
        this.backButton = findViewById(app.R.id.ib_back);
        this.prevButton = findViewById(app.R.id.iv_prev);
        this.snapshotButton = findViewById(app.R.id.ib_snapshot);

        this.nextButton = findViewById(app.R.id.iv_next);
        this.volumeLabel = (TextView) findViewById(app.R.id.tv_volume_label);
        this.volumeSeekBar = (VerticalSeekBar) findViewById(app.R.id.sb_volume);
        // The vertical bar spans 0 to the music stream's maximum and starts at its current level,
        // so its progress is the stream volume index itself.
        int maxVolume = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        this.volumeSeekBar.setMax(maxVolume);
        this.volumeSeekBar.setProgress(currentVolume);
        this.volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int i, boolean z) {
                // Progress 0 swaps the label to the mute icon. Every change is written straight to
                // the system music volume with FLAG_SHOW_UI, which also shows the system volume
                // panel.
                if (i == 0) {
                    AppPrefs.setTextViewDrawable(DoorbellPlayRecordActivity.this, volumeLabel,
                            app.R.drawable.menu_volume_mute);
                } else {
                    AppPrefs.setTextViewDrawable(DoorbellPlayRecordActivity.this, volumeLabel,
                            app.R.drawable.menu_volume);
                }
                if (audioManager != null) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, i,
                            AudioManager.FLAG_SHOW_UI);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        this.backButton.setOnClickListener(this);
        this.prevButton.setOnClickListener(this);
        this.nextButton.setOnClickListener(this);
        this.snapshotButton.setOnClickListener(this);
        this.volumeLabel.setOnClickListener(this);

        this.bottomBar = (RelativeLayout) findViewById(app.R.id.bottom_bar);
        this.playOverlayView = (ImageView) findViewById(app.R.id.iv_play_overlay);
        this.playOverlayView.setOnClickListener(this);
        this.extraBar = (RelativeLayout) findViewById(app.R.id.bottom_extra_controls);

        // Frames of this device's P2P stream are delivered to cameraView, and cameraView reports
        // back to this activity through setOpenGLCamraInterface (onShowVideo, onSnapshot,
        // onCameraTouch).
        camManager.getP2pApi(deviceId).setFrameChangeInterface(cameraView);
        camManager.useHardWayDecode(deviceId, 1);

        cameraView.updateDid(camManager.getP2pApi(deviceId));
        cameraView.setOpenGLCamraInterface(this);
    }

    /**
     * Moves to the previous or next event in two steps: here it records the new index, time and
     * type and sends a stop for the current stream, and the stop reply in mainHandler (operator
     * 18) then starts the new event. An offline device leaves the index unchanged.
     */
    private void switchEvent(boolean isNext) {
        if (!checkDeviceOnline(this,device)) {
            return;
        }
        if (isNext) {
            ++eventIndex;
        } else {
            --eventIndex;
        }

        // Out-of-range moves are undone. With 5 events at index 4, next gives 5, equal to the
        // count, so the no-next message shows and the index returns to 4; previous from 0 gives -1
        // and returns to 0.
        if (eventIndex < 0) {
            IoCtrl.connect(this, getString(app.R.string.event_noprev));
            ++eventIndex;
            return;
        }

        if (eventIndex == DoorbellEventListActivity.getEventCount()) {
            IoCtrl.connect(this, getString(app.R.string.event_nonext));
            --eventIndex;
            return;
        }


        long nextTimeScale = DoorbellEventListActivity.getTimescaleAt(eventIndex);
        // A zero time counts as no event: the index is stepped back against the direction moved,
        // and the no-next message is shown for either direction.
        if (nextTimeScale == 0) {
            IoCtrl.connect(this, getString(app.R.string.event_nonext));
            eventIndex += isNext ? -1 : 1;
            return;
        }

        // skipNextEnd false swallows the end callback caused by stopping the current stream;
        // isSeekPending keeps stopPlayback from resetting these flags and lets the stop reply
        // start the new event; progress stays frozen until the new start reply.
        skipNextEnd = false;
        isSeekPending = true;
        isProgressEnabled = false;
        // After a finished stream the icons show play; they are switched to pause here because the
        // new event starts by itself after the stop reply.
        if (isStreamFailed) {
            isPlaying = true;
            if (orientation == 2) {
                this.playPauseButton.setImageResource(app.R.drawable.xbh_pause_custom);
            } else {
                this.playPauseButton.setImageResource(app.R.drawable.pause);
            }
            this.playOverlayView.setImageResource(app.R.drawable.xcvr_dialog_pause);
            this.playOverlayView.setVisibility(View.GONE);
        }
        timeScale = nextTimeScale;
        eventType = DoorbellEventListActivity.getEventTypeAt(eventIndex);
        loadingDialog = new CountdownProgressDialog(this, this.getString(app.R.string.loading), true);
        loadingDialog.show();


        durationView.setText(DateUtils.formatLocalDateTimeNoZone(timeScale * 1000L, false));

        stopPlayback();
    }

    /**
     * In landscape a single tap fades both control bars out or back in; in portrait the bars are
     * simply made visible.
     */
    private void toggleControls() {
        if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
            controlsTop.setVisibility(View.VISIBLE);
            controlsBottom.setVisibility(View.VISIBLE);
            return;
        }
        if (controlsVisible) {
            controlsVisible = false;
            // One animation instance drives both bars. Its listener keeps them visible while
            // fading and sets both to GONE at the end, so hidden bars no longer take touches.
            Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, app.R.anim.controls_fade_out);
            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    controlsTop.setVisibility(View.VISIBLE);
                    controlsBottom.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    controlsTop.setVisibility(View.GONE);
                    controlsBottom.setVisibility(View.GONE);
                }
            });
            controlsBottom.startAnimation(fadeOutAnimation);
            controlsTop.startAnimation(fadeOutAnimation);
            return;
        }
        // Fading in, the bars are made visible before the animation starts so there is something
        // to draw.
        controlsVisible = true;
        controlsBottom.setVisibility(View.VISIBLE);
        controlsTop.setVisibility(View.VISIBLE);
        Animation fadeInAnimation = AnimationUtils.loadAnimation(this, app.R.anim.controls_fade_in);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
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
        controlsBottom.startAnimation(fadeInAnimation);
        controlsTop.startAnimation(fadeInAnimation);
    }


    private void seekTo(int pos, final int progress) {

    }


    /**
     * Dispatches by view id. Buttons that talk to the device first call checkDeviceOnline, which
     * shows a message or password prompt and returns false unless the device is online.
     */
    @SuppressLint("NonConstantResourceId")
    public void onClick(View view) {

        switch (view.getId()) {
            case app.R.id.ib_back: {
                onBackRequested();
                break;
            }
            case app.R.id.iv_rotate:
                // Requests landscape; onConfigurationChanged then rebuilds the layout through
                // applyOrientation, and back in landscape returns to portrait.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;

            case app.R.id.iv_play_overlay:
            case app.R.id.iv_play_pause: {
                if (!checkDeviceOnline(this, device)) {
                    return;
                }
                // The play buttons only restart a stream that has ended or failed; while a stream
                // runs a tap does nothing. The pause icon appears once the start reply (operator
                // 16) arrives in mainHandler.
                if (this.isStreamFailed) {
                    isPlaying = true;
                    shouldResume = true;
                    if (orientation == 2) {
                        this.playPauseButton.setImageResource(app.R.drawable.xbh_play_custom);
                    } else {
                        this.playPauseButton.setImageResource(app.R.drawable.play);
                    }
                    this.playOverlayView.setImageResource(app.R.drawable.xcvr_dialog_play);
                    this.playOverlayView.setVisibility(View.GONE);
                    playRecordFile();
                }
                break;
            }
            case app.R.id.iv_prev: {
                switchEvent(false);
                break;
            }
            case app.R.id.iv_next: {
                switchEvent(true);
                break;
            }
            case app.R.id.ib_snapshot:
                if (!checkDeviceOnline(this, device)) {
                    return;
                }
                // onSnapshot dismisses this dialog when the camera view delivers the captured
                // frame.
                this.loadingDialog = new CountdownProgressDialog(this, this.getString(app.R.string.loading), true);
                this.loadingDialog.show();

                if (this.cameraView != null) {
                    this.cameraView.notifySnapshot();
                }
                break;
            case app.R.id.tv_volume_label:
                if (this.volumeSeekBar.getVisibility() == View.GONE) {
                    this.volumeSeekBar.setVisibility(View.VISIBLE);
                } else {
                    this.volumeSeekBar.setVisibility(View.GONE);
                }
                break;
        }
    }


    /**
     * Starts playback of the event at eventIndex. The request carries the event time as a GMT
     * compact date followed by "/", and the event's stored password without its last four
     * characters, under operator 16. The reply arrives as command 0x8221 in mainHandler. When no
     * event exists at that index nothing is sent.
     */
    private void playRecordFile() {
        this.isStreamFailed = false;
        if (!checkDeviceOnline(this, device)) {
            return;
        }
        String eventSource = "";
        String eventPassword = "";

        eventSource = DateUtils.formatGmtCompactDate(timeScale * 1000L, false) + "/";

        IoCtrl.CommandState cloudRecord = DoorbellEventListActivity.getEventAt(this.eventIndex);
        if (cloudRecord != null) {
            eventPassword = cloudRecord.password;
            // Drops the last four characters, e.g. a 12-character password becomes its first 8; a
            // password shorter than four characters makes substring throw
            // StringIndexOutOfBoundsException.
            eventPassword = eventPassword.substring(0, eventPassword.length() - 4);
            Log.i("aaaa", "playFile:" + eventSource + eventPassword);
            // 16: start record playback
            byte[] sendData = IoCtrl.Buffer132.encode((byte) 16, eventSource.getBytes(), eventPassword.getBytes());


            // 33312 equals 0x8220, the command type stopPlayback also uses; the operator byte
            // inside the payload tells start from stop. readPlaybackVideo then begins reading the
            // playback stream.
            CMD_Head head = new CMD_Head(deviceId, 0, 33312, sendData);
            this.camManager.sendCmd(head);
            camManager.readPlaybackVideo(device.did, true, 0);
        }
    }

    private void enableProgressUpdate() {
        isProgressEnabled = true;
    }

    private void disableProgressUpdate() {
        isProgressEnabled = false;
    }

    /**
     * Sends the stop operator (18) and stops reading and listening to the playback stream. When
     * the device is not online only the local reading and listening are stopped, with nothing
     * sent, and checkDeviceOnline still shows its message or prompt.
     */
    private void stopPlayback() {
        // During an event switch isProgressEnabled stays as switchEvent left it; otherwise
        // progress is frozen here.
        if (!isSeekPending) {
            isProgressEnabled = false;
        }
        // Re-arms onPlayEnded unless a switch is pending, so the next end callback is treated as a
        // real end of the stream.
        if (!isSeekPending) {
            skipNextEnd = true;
        }
        if (!checkDeviceOnline(this, device)) {
            camManager.readPlaybackVideo(device.did, false, 0);
            camManager.listen(device.did, false);
            return;
        }
        // 18: stop record playback
        byte[] sendData = IoCtrl.Buffer132.encode((byte) 18, "0".getBytes(), "0".getBytes());
        CMD_Head head = new CMD_Head(deviceId, 0, 0x8220, sendData);
        this.camManager.sendCmd(head);
        camManager.readPlaybackVideo(device.did, false, 0);
        camManager.listen(device.did, false);
    }

    /**
     * Called from mainHandler when this screen's device goes offline: freezes progress and stops
     * reading and listening locally, sending nothing to the device.
     */
    private void onDeviceOffline() {
        isProgressEnabled = false;
        camManager.readPlaybackVideo(device.did, false, 0);
        camManager.listen(device.did, false);
    }

    /**
     * Layout changes are deferred while paused; onResume applies whatever orientation is current
     * then.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.isPaused) {
            return;
        }
        applyOrientation(newConfig.orientation);
    }


    /**
     * Rebuilds the layout for landscape or portrait. The progress bar's max and position and the
     * title are read first and written back at the end so the swap leaves them unchanged. Zoom
     * returns to 1 and the gesture binder is pointed at the view again; any other orientation
     * value skips both branches but still resets zoom and restores that state.
     */
    private void applyOrientation(int orientation) {
        int progressMax = progressSeekBar.getMax();
        int progressValue = progressSeekBar.getProgress();
        String title = titleView.getText().toString();
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay()
                .getMetrics(metrics);
        int w = metrics.widthPixels;
        int h = metrics.heightPixels;
        this.orientation = orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            playPauseButton.setImageResource(this.isPlaying ?
                    app.R.drawable.xbh_pause_custom :
                    app.R.drawable.xbh_play_custom);
            prevButton.setImageResource(app.R.drawable.xbh_pre_custom);
            nextButton.setImageResource(app.R.drawable.xbh_next_custom);
            controlsTop.setPadding(dpToPx(0), dpToPx(5), dpToPx(0), dpToPx(0));
            controlsTop.setBackgroundResource(app.R.drawable.control_top_gradient);
            controlsBottom.setBackgroundResource(app.R.drawable.control_bottom_gradient);
            timestampView.setTextColor(this.getResources().getColor(com.kwad.sdk.R.color.white));
            progressTimeView.setTextColor(this.getResources().getColor(com.kwad.sdk.R.color.white));
            labelView.setTextColor(this.getResources().getColor(com.kwad.sdk.R.color.white));
            durationView.setTextColor(this.getResources().getColor(com.kwad.sdk.R.color.white));
            {

                if (cameraView != null) {
                    // Landscape fills the screen height at 16:9 but is never narrower than the
                    // screen. With h 1080 and w 2340, 1080/9*16 is 1920, below 2340, so the width
                    // becomes 2340; h/9 is an integer division first, so a height of 1000 gives
                    // 111*16 = 1776.
                    int i = h / 9 * 16;
                    if (i <= w) {
                        i = w;
                    }
                    cameraView.setAutoSize(i, h, true);
                }
            }
            setFullScreen(true);
            backButton.setImageResource(app.R.drawable.xbh_back_custom);
            bottomBar.setPadding(dpToPx(5), dpToPx(10), dpToPx(15), dpToPx(0));
            extraBar.setVisibility(View.GONE);

            durationView.setTextColor(this.getResources().getColor(com.kwad.sdk.R.color.white));
            rotateButton.setVisibility(View.GONE);
            snapshotButton.setVisibility(View.GONE);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            playPauseButton.setImageResource(this.isPlaying ?
                    app.R.drawable.pause :
                    app.R.drawable.play);
            prevButton.setImageResource(app.R.drawable.prev);
            nextButton.setImageResource(app.R.drawable.next);
            controlsTop.setPadding(dpToPx(5), dpToPx(10), dpToPx(5), dpToPx(35));
            controlsTop.setBackgroundResource(0);
            controlsBottom.setBackgroundResource(0);
            timestampView.setTextColor(this.getResources().getColor(app.R.color.whiteColor));
            progressTimeView.setTextColor(this.getResources().getColor(app.R.color.whiteColor));
            labelView.setTextColor(this.getResources().getColor(app.R.color.whiteColor));
            durationView.setTextColor(this.getResources().getColor(app.R.color.whiteColor));
            {
                if (cameraView != null) {
                    // Portrait uses the full width at 16:9, e.g. a width of 1080 gives 1080*9/16 =
                    // 607 after integer truncation.
                    cameraView.setAutoSize(w, w * 9 / 16, true);
                }
            }

            setFullScreen(false);

            backButton.setImageResource(app.R.drawable.back);
            bottomBar.setBackgroundColor(this.getResources().getColor(app.R.color.playbackControlsBackground));
            bottomBar.setPadding(0, 0, 0, 0);
            controlsBottom.setBackgroundColor(this.getResources().getColor(app.R.color.playbackControlsBackground));
            rotateButton.setVisibility(View.VISIBLE);
            snapshotButton.setVisibility(View.VISIBLE);

            durationView.setTextColor(this.getResources().getColor(app.R.color.whiteColor));
            // Forced visible because a landscape fade-out may have left both bars GONE.
            controlsTop.setVisibility(View.VISIBLE);
            controlsBottom.setVisibility(View.VISIBLE);
        }
        if (gestureBinder != null && cameraView != null && cameraViewContainer != null)
            gestureBinder.changeTargetView(this, cameraViewContainer, cameraView);
        this.zoomScale = 1;
        this.zoomIndicator.setVisibility(View.GONE);

        titleView.setText(title);
        progressSeekBar.setMax(progressMax);
        progressSeekBar.setProgress(progressValue);

    }


    /**
     * Returns true only for online state 2. State 1 shows a connecting message, 3 opens a password
     * prompt whose confirm stores the typed password on the device and reconnects, 0 shows an
     * offline message, and any other state, such as 5, returns false without a message. Every
     * caller in this class passes the device field.
     */
    public boolean checkDeviceOnline(Context context, HostDevBean device) {
        if (device.online == 2) {
            return true;
        }

        if (device.online == 1) {
            IoCtrl.connect(context, context.getString(app.R.string.device_connecting));
        } else if (device.online == 3) {
            final InputDialog inputDialog = new InputDialog();
            inputDialog.showConfirm(context, context.getString(app.R.string.device_enter_password),
                    context.getString(app.R.string.cancel),
                    context.getString(app.R.string.sure),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            inputDialog.dismiss();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            inputDialog.dismiss();
                            String password = inputDialog.getInputText();
                            device.pw = password;
                            camManager.connect(device.did, device.pw);
                        }
                    });
        } else if (device.online == 0) {
            IoCtrl.connect(context, context.getString(app.R.string.device_offline));
        }

        return false;
    }

    public void onShowHint(View view, String hintText) {

    }

    /**
     * With skipNextEnd true the end is real: the stream is marked failed so the play buttons can
     * restart it, shouldResume is cleared so onPause sends no second stop, the stop is sent, and
     * the play icon and overlay appear on the UI thread.
     */
    @Override
    public void onPlaybackEnd() {
        if (skipNextEnd) {
            isStreamFailed = true;
            shouldResume = false;
            stopPlayback();
            this.runOnUiThread(new Runnable() {
                public void run() {
                    isPlaying = false;
                    if (orientation == 2) {
                        playPauseButton.setImageResource(app.R.drawable.xbh_play_custom);
                    } else {
                        playPauseButton.setImageResource(app.R.drawable.play);
                    }
                    playOverlayView.setImageResource(app.R.drawable.xcvr_dialog_play);
                    playOverlayView.setVisibility(View.VISIBLE);
                }
            });

        } else {
            skipNextEnd = true;
        }
    }

    /**
     * Sets the bar to whole seconds of the reported position and prints it as minutes and seconds,
     * e.g. 65500 ms gives 65 and "01:05". Nothing changes while progress is disabled, such as
     * during a drag or an event switch.
     */
    @Override
    public void onPlaybackProgress(final long progressMillis) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (isProgressEnabled) {
                    int progressSeconds = (int) progressMillis / 1000;
                    progressSeekBar.setProgress(progressSeconds);
                    int logValue = progressSeekBar.getProgress();
                    progressTimeView.setText(
                            new StringBuilder()
                                    .append(logValue / 60 < 10 ? "0" + logValue / 60 : logValue / 60)
                                    .append(":")
                                    .append(logValue % 60 < 10 ? "0" + logValue % 60 : logValue % 60)
                                    .toString());
                }
            }
        });
    }


    public void onCmdOut(P2p_Action_Response p2pResp) {

    }

    /**
     * Hands command replies to mainHandler with what set to the first I/O control type and the
     * sender's id and payload in the bundle, so reply handling runs on the main looper.
     */
    public void onCmdIn(P2p_Action_Response p2pResp) {
        if (p2pResp == null)
            return;

        Ret_Cmd ret = p2pResp.ret_CmdIn;
        byte[] cmdResp = ret.data;
        int[] ioCtrlTypes = ret.ioCtrlType;
        String did = p2pResp.did;

        Bundle data = new Bundle();
        data.putString("did", did);
        data.putByteArray("resp", cmdResp);

        Message msg = this.mainHandler.obtainMessage();
        msg.what = ioCtrlTypes[0];
        msg.setData(data);

        this.mainHandler.sendMessage(msg);
    }

    public void onVideo(P2p_Action_Response p2pResp) {
    }

    /**
     * Posts the connection status as what with a null payload; these status values 0 to 3 share
     * mainHandler's switch with the command types 16 and 0x8221.
     */
    public void onConnect(P2p_Action_Response p2pResp) {
        if (p2pResp == null)
            return;

        String did = p2pResp.did;
        Bundle data = new Bundle();
        data.putString("did", did);
        data.putByteArray("resp", null);
        Message msg = this.mainHandler.obtainMessage();
        msg.what = p2pResp.ret_Connect;
        msg.setData(data);

        this.mainHandler.sendMessage(msg);
    }

    /**
     * Every touch goes to gestureDetector and is consumed here.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        this.gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    /**
     * A tap on the video toggles the control bars.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        toggleControls();
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }


    /**
     * Handles connection statuses and command replies for any device on the main looper, looking
     * the device up by id and dropping messages for unknown ids. The local device variable hides
     * the field, so states are written to the object HostFragment.findDevice returns, while
     * this.device.did and deviceId decide whether this screen reacts.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Bundle data = msg.getData();
            byte[] cmdResp = data.getByteArray("resp");
            String did = data.getString("did");
            HostDevBean device = HostFragment.findDevice(did);
            if (device == null || did == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    device.online = 0;
                    // Only this screen's own device stops local playback; other devices just get
                    // their state updated.
                    if (did.equals(DoorbellPlayRecordActivity.this.device.did)) {
                        onDeviceOffline();
                    }
                    break;
                case 1:
                    device.online = 1;
                    break;
                // Status 2 keeps the device in the connecting state and sends login (type 16) with
                // the stored password, the isOversea preference and the auth id; the login reply
                // decides the final state.
                case 2:
                    device.online = 1;
                    int oversea = CommUtils.getPrefInt(DoorbellPlayRecordActivity.this,
                            "isOversea");
                    CMD_Head info = new CMD_Head(did, 0, 16,
                            IoCtrl.Buffer72.encodeAt65(device.pw.getBytes(), (byte) oversea,device.authid));
                    camManager.sendCmd(info);
                    Log.i("aaaa", "IOCTRL_DEV_LOGIN sent");
                    break;
                case 3:
                    if (did.equals(deviceId)) {
                        IoCtrl.connect(DoorbellPlayRecordActivity.this, getString(app.R.string.device_connect_failed));
                    }
                    break;
                // Login replies of five bytes or fewer are ignored. Byte 0 is the result; on 0 the
                // optional bytes 8 and 11 set capability flags, the device becomes online (2), and
                // this screen starts playback if the reply is for its own device.
                case 16: // login response
                    if (cmdResp != null && cmdResp.length > 4) {
                        byte res = cmdResp[0];
                        if (res == 0) { //Connected
                            // A password that had failed before and now works is written to the
                            // database.
                            if (device.iswrongpwd) {
                                device.iswrongpwd = false;

                                DatabaseHelper.getInstance(DoorbellPlayRecordActivity.this).updateDevicePassword(device.pw, device.id);
                            }

                            if (cmdResp.length > 11) {
                                byte isMonth = cmdResp[11];
                                if (isMonth == 1) {
                                    device.issupportmonthflag = true;
                                }
                            }

                            // Byte 8 is a bit set: 0x01 plan, 0x02 reset, 0x04 ruler view, 0x08
                            // cloud record; for example 0x05 sets the plan and ruler flags. This
                            // handler only sets flags and does not clear them.
                            if (cmdResp.length > 8) {
                                byte resetflag = cmdResp[8];
                                if ((resetflag & 0x01) == 0x01) {
                                    device.issupportplanflag = true;
                                }
                                if ((resetflag & 0x02) == 0x02) {
                                    device.isresetflag = true;
                                }
                                if ((resetflag & 0x04) == 0x04) {
                                    device.isrulerviewflag = true;
                                }
                                if ((resetflag & 0x08) == 0x08) {
                                    device.iscloudrecordflag = true;
                                }
                            }
                            device.online = 2;
                            if (did.equals(deviceId)) {
                                playRecordFile();
                            }
                        } else { //Connection failed
                            // Result 3 gives state 5, which checkDeviceOnline does not report. Any
                            // other failure marks the password wrong and gives state 3, so the
                            // next online check asks for a password, then disconnects.
                            if (res == 3) {
                                device.online = 5;
                            } else {
                                device.iswrongpwd = true;
                                device.online = 3;
                                camManager.disConnect(device.did);
                            }
                            if (did.equals(deviceId)) {
                                if (res == 3) {
                                    IoCtrl.connect(DoorbellPlayRecordActivity.this, getString(app.R.string.device_other_fail));
                                } else {
                                    IoCtrl.connect(DoorbellPlayRecordActivity.this, getString(app.R.string.device_connect_failed));
                                }
                            }
                        }
                    }
                    break;
                // Playback control replies: byte 0 echoes the operator (16 start, 18 stop, or 7)
                // and byte 1 is its result, so at least two bytes are required.
                case 0x8221: // record playback control response
                    if (cmdResp != null && cmdResp.length > 1) {
                        int operator = cmdResp[0];
                        int stopResult = cmdResp[1];
                        switch (operator) {
                            case 16: {
                                Log.i("aaaa", "AVIOCTRL_RECORD_PLAY_START:" + stopResult);
                                // A non-negative start result resumes progress and listening. A
                                // negative one closes the dialog, shows no-record for -1 or
                                // network-unavailable for -2 (other negatives show nothing), and
                                // calls onBackRequested, which finishes in portrait or returns to
                                // portrait in landscape.
                                if (stopResult >= 0) {
                                    enableProgressUpdate();
                                    playOverlayView.setVisibility(View.GONE);
                                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                        playPauseButton.setImageResource(app.R.drawable.xbh_pause_custom);
                                    } else {
                                        playPauseButton.setImageResource(app.R.drawable.pause);
                                    }

                                    camManager.listen(DoorbellPlayRecordActivity.this.device.did, true);
                                } else {
                                    if (loadingDialog != null && loadingDialog.isShowing()) {
                                        loadingDialog.dismiss();
                                        loadingDialog = null;
                                    }
                                    if (stopResult == -1) {
                                        IoCtrl.connect(DoorbellPlayRecordActivity.this, getString(app.R.string.no_record));
                                    } else if (stopResult == -2) {
                                        IoCtrl.connect(DoorbellPlayRecordActivity.this, getString(app.R.string.record_network_unavailable));
                                    }
                                    isStreamFailed = true;
                                    onBackRequested();
                                }

                                break;
                            }
                            case 18: {
                                Log.i("aaaa", "AVIOCTRL_RECORD_PLAY_STOP");
                                // Only the stop sent by switchEvent starts another stream; stops
                                // sent from pause, stream end or exit do nothing here. The next
                                // start waits one second after the stop reply.
                                if (isSeekPending) {
                                    isSeekPending = false;

                                    mainHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The new event's end is a real end again.
                                            skipNextEnd = true;
                                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                                loadingDialog.dismiss();
                                                loadingDialog = null;
                                            }

                                            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                                playPauseButton.setImageResource(app.R.drawable.xbh_play_custom);
                                            } else {
                                                playPauseButton.setImageResource(app.R.drawable.play);
                                            }
                                            playOverlayView.setVisibility(View.VISIBLE);
                                            playOverlayView.setImageResource(app.R.drawable.xcvr_dialog_play);
                                            playRecordFile();
                                        }
                                    }, 1000);
                                }
                                break;
                            }
                            // Operator 7 is reported as not supported by this device model:
                            // playback and listening stop locally, and the progress resets to
                            // "00:00" with the play icon shown.
                            case 7: {
                                isStreamFailed = true;
                                shouldResume = false;
                                IoCtrl.connect(DoorbellPlayRecordActivity.this, getString(app.R.string.devmodel_not_support));
                                camManager.readPlaybackVideo(deviceId, false, 0);
                                if (cameraView != null) {
                                    camManager.listen(DoorbellPlayRecordActivity.this.device.did, false);
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        isPlaying = false;
                                        progressTimeView.setText("00:00");
                                        progressSeekBar.setProgress(0);

                                        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                            playPauseButton.setImageResource(app.R.drawable.xbh_play_custom);
                                        } else {
                                            playPauseButton.setImageResource(app.R.drawable.play);
                                        }
                                        playOverlayView.setImageResource(app.R.drawable.xcvr_dialog_play);
                                        playOverlayView.setVisibility(View.VISIBLE);
                                    }
                                });
                                break;
                            }
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Created with the looper of the thread building the activity. Each message 0 adds one second
     * to the bar and reprints it as minutes and seconds; minutes are not capped at 59, so 125
     * prints "02:05" and 3600 prints "60:00".
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                progressSeekBar.setProgress(progressSeekBar.getProgress() + 1);
                String progressText;

                int logValue = progressSeekBar.getProgress();

                progressText = new StringBuilder()
                        .append(logValue / 60 < 10 ? "0" + logValue / 60 : logValue / 60)
                        .append(":")
                        .append(logValue % 60 < 10 ? "0" + logValue % 60 : logValue % 60).toString();
                progressTimeView.setText(progressText);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(app.R.layout.activity_playbackcontrols);


        final DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay()
                .getMetrics(metrics);
        final int screenWidth = metrics.widthPixels;

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Mode 0 is AudioManager.MODE_NORMAL.
        audioManager.setMode(0);


        camManager = IpCamManager.getInstance();
        if (camManager == null) {
            IoCtrl.connect(this, getString(app.R.string.serv_unavailable));
            finish();
            return;
        }

        // Rotation stays locked to portrait until the first frame arrives. onShowVideo then hands
        // rotation to the user.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The intent must carry the device id, event index, event time in seconds and event type;
        // with no extras at all, getExtras returns null and the next call throws.
        Bundle extras = getIntent().getExtras();
        deviceId = extras.getString("did");
        device = HostFragment.findDevice(deviceId);

        // An id HostFragment no longer knows ends the screen.
        if (device == null) {
            finish();
            return;
        }

        // Presets the stream size on the device's P2P API when one exists.
        Base_P2P_Api p2pApi = this.camManager.getP2pApi(deviceId);
        if (p2pApi != null) {
            p2pApi.setVideoWidthAndHeight(1920, 1080);
        }

        deviceName = device.name;

        eventIndex = extras.getInt("index");
        timeScale = extras.getLong("timescale");
        eventType = extras.getInt("eventtype");
        // Stays up until the first frame reaches onShowVideo or the start reply reports a failure.
        loadingDialog = new CountdownProgressDialog(this, this.getString(app.R.string.loading), false);
        loadingDialog.show();


        // The camera view starts sized for portrait at 16:9 of the screen width, before any
        // orientation change is applied.
        int scaleWidth = screenWidth;
        initViews();

        cameraView.setAutoSize(scaleWidth, scaleWidth*9 / 16, false);
        this.cameraView.setScaleX(1.00001f);

        // Binds pinch zoom and pan of cameraView inside its container. Single taps toggle the
        // controls and other events go on to gestureDetector.
        this.gestureBinder = GestureViewBinder.bind(this, cameraViewContainer, this.cameraView); // binding
        this.gestureBinder.setFullGroup(true);
        this.gestureBinder.setOnScaleListener(new GestureViewBinder.OnScaleListener() {
            @Override
            public void onScale(float scaleValue) {
                Log.i("gestureViewBinder", "scale = " + scaleValue);
                zoomScale = scaleValue;
                // Returning to scale 1 hides the indicator after one second, but only if the scale
                // is still 1 then, so zooming again within that second keeps it shown.
                if (zoomScale == 1) {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (zoomScale == 1) {
                                zoomIndicator.setVisibility(View.GONE);
                            }
                        }
                    }, 1000);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Scales of 1 and above are shown with one decimal, e.g. 2.34 as "2.3X".
                        if (zoomScale >= 1) {
                            zoomIndicator.setVisibility(View.VISIBLE);
                            zoomIndicator.setText(String.format("%.1f", zoomScale) + "X");
                        }
                    }
                });

            }

            @Override
            public void onSingleTapUp() {
                toggleControls();
            }

            @Override
            public void onOtherEvent(MotionEvent motionEvent) {
                Log.i("gestureViewBinder", "motionEvent = " + motionEvent);
                gestureDetector.onTouchEvent(motionEvent);
            }
        });

    }


    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * In landscape, back is consumed so it only rotates to portrait; orientation still reads
     * landscape at this check because the rotation requested by onBackRequested arrives later
     * through onConfigurationChanged. In portrait the key goes on to default handling after
     * onBackRequested has already called finish.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackRequested();
            if(orientation != Configuration.ORIENTATION_PORTRAIT){
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Stops the stream when leaving the screen, unless onBackRequested already stopped it
     * (isExiting) or the stream had already ended or been refused (shouldResume false).
     */
    @Override
    public void onPause() {
        super.onPause();
        this.isPaused = true;
        if (!this.isExiting && this.shouldResume) {
            stopPlayback();
        }
    }

    /**
     * Runs on first start and on every return. It reapplies the layout for the current
     * orientation, registers this activity for connection and command callbacks, and starts
     * playback; after a pause an offline device is reconnected instead, and the login reply in
     * mainHandler starts playback once it succeeds.
     */
    @Override
    public void onResume() {
        super.onResume();
        applyOrientation(this.getResources().getConfiguration().orientation);
        camManager.setIpCamInterFace(this);

        if (isPaused) {
            this.isPaused = false;
            if (!checkDeviceOnline(this, device)) {
                camManager.connect(deviceId, device.pw);
                return;
            }
        }

        playRecordFile();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    /**
     * Dragging the progress bar stops automatic updates so they do not move the thumb under the
     * finger; the start reply of the next stream turns them back on.
     */
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (!checkDeviceOnline(this, device)) {
            return;
        }

        int id = seekBar.getId();
        if (id == app.R.id.progress_seek) {
            disableProgressUpdate();
        }
    }

    /**
     * Hands the dragged position, in seconds, to seekTo.
     */
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (!checkDeviceOnline(this, device)) {
            return;
        }

        int id = seekBar.getId();
        if (id == app.R.id.progress_seek) {
            this.seekTo(0, seekBar.getProgress());
        }
    }

    /**
     * Same fade toggle as toggleControls, driven by touches the camera view reports.
     */
    public void onCameraTouch(View view, String hintText) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (controlsVisible) {
                controlsVisible = false;
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, app.R.anim.controls_fade_out);
                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        controlsTop.setVisibility(View.VISIBLE);
                        controlsBottom.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        controlsTop.setVisibility(View.GONE);
                        controlsBottom.setVisibility(View.GONE);
                    }
                });
                controlsBottom.startAnimation(fadeOutAnimation);
                controlsTop.startAnimation(fadeOutAnimation);
            } else {
                controlsVisible = true;
                controlsBottom.setVisibility(View.VISIBLE);
                controlsTop.setVisibility(View.VISIBLE);
                Animation fadeInAnimation = AnimationUtils.loadAnimation(this, app.R.anim.controls_fade_in);
                fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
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
                controlsBottom.startAnimation(fadeInAnimation);
                controlsTop.startAnimation(fadeInAnimation);
            }
        } else {
            controlsTop.setVisibility(View.VISIBLE);
            controlsBottom.setVisibility(View.VISIBLE);
        }
    }

    public void onDecodeFailed(String hintText) {

    }


    /**
     * Only the first call after a load finds the dialog set: it dismisses the dialog and reveals
     * the rotate button on the UI thread; later calls skip that block.
     */
    @Override
    public void onShowVideo(int videoWidth, int videoHeight) {
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
            this.loadingDialog = null;

            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rotateButton.setVisibility(View.VISIBLE);
                }
            });

        }
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    /**
     * Saves the captured frame as "<device name>_<milliseconds>.png" in the device's snapshot
     * directory, using "noName" when the name is empty. Then, on the UI thread, it closes the
     * dialog opened by the snapshot button, reports success or failure and recycles the bitmap; a
     * null bitmap reports an empty video cache instead.
     */
    @Override
    public void onSnapshot(final Bitmap bitmap) {
        if (bitmap != null) {
            String fileName = AppPrefs.getSnapshotDir(DoorbellPlayRecordActivity.this, deviceId);
            String filePrefix = deviceName;
            if (filePrefix == null || "".equals(filePrefix)) {
                filePrefix = "noName";
            }
            filePrefix += "_" + new Date().getTime() + ".png";
            String imagePath = filePrefix;
            boolean isSuccess = AppPrefs.saveBitmap(bitmap, fileName, imagePath);
            if (isSuccess) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        IoCtrl.connect(DoorbellPlayRecordActivity.this, getString(app.R.string.serv_snapshot_success));
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }

                        IoCtrl.connect(DoorbellPlayRecordActivity.this, getString(app.R.string.serv_snapshot_failed));
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                    }
                });
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    IoCtrl.connect(DoorbellPlayRecordActivity.this, getString(app.R.string.serv_video_cashe_empty));
                }
            });
        }
    }

    @Override
    public void onLanSearch(ArrayList devices) {

    }

}
