/*
 * Plays back one day of a camera's cloud recordings in an ExoPlayer, with a time ruler, an event
 * list filtered by type, and buttons to move between days. On create or on a date change, the
 * month's per-day availability bytes are fetched. If the day has recordings, a worker thread runs
 * loadDayRecords, which turns six playlist texts into record lists: morning and afternoon for each
 * of three retention buckets. buildPlayUrls then makes one playlist URL per non-empty list and
 * merges and sorts the records on the main thread. refreshTimeRule hands the merged list to the
 * ruler and picks a starting record, and playCurrentRecord loads the matching playlist and seeks
 * inside it. The UI handlers, the player listener, the worker thread and the 200 ms progress loop
 * all share the currentRecord, list, URL and pause fields, and every day change clears those
 * fields before reloading.
 */
package com.tortarix.ipcam.android.device.liveviewandplayback;

import com.tortarix.ipcam.android.R;
import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.CountdownProgressDialog;
import app.util.AppPrefs;
import app.util.CommUtils;
import app.util.DateUtils;
import app.util.StorageProxy;

import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.tortarix.ipcam.android.adapter.CloudPlaybackEventAdapter;
import com.tortarix.ipcam.android.adapter.SensorPopWinAdapter;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.cloudstorage.CloudStorageActivity;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.mains.SplashScreenActivity;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;
import com.tortarix.ipcam.android.notifications.gcm.QuickstartPreferences;
import com.jarvislau.destureviewbinder.GestureViewBinder;
import com.zjun.widget.TimeRuleView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

/**
 * Acts as click, touch and gesture listener for its own views, as the StorageProxy listener that
 * receives playlist text, and as the event-list click listener. A single static reference lets
 * finishInstance close the open screen from other code.
 */
public class CloudPlaybackActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener, GestureDetector.OnGestureListener, StorageProxy.StorageListener, CloudPlaybackEventAdapter.OnPlaybackClickListener {
    /**
     * Set in onCreate and cleared in onDestroy so finishInstance can reach the live screen. It
     * holds only the most recently created instance.
     */
    private static CloudPlaybackActivity activeInstance;
    private CountdownProgressDialog loadingDialog = null;
    /**
     * Public static marker: 1 from onCreate until onDestroy sets it back to 0, so other code can
     * read whether this screen currently exists.
     */
    public static int isActiveFlag;
    private int portraitModeFlag = 2;
    /**
     * Tracks whether the overlay controls are shown. toggleControls flips it to choose the hide or
     * show animations, and applyOrientation resets it to true because a relayout shows the
     * controls again.
     */
    private boolean controlsVisible = true;
    private int zoomTargetSize = 82;
    /**
     * onScale treats exactly 1.00001 as the unzoomed state and hides the zoom label a second later
     * if the value is still there. applyOrientation resets the field to this value, so any
     * comparison must use the identical float literal.
     */
    private float scaleFactor = 1.00001f;
    private int touchMode = -1;
    /**
     * Built with this activity as its listener. onTouch and the binder's onOtherEvent feed it
     * events, and of its callbacks only onSingleTapUp does anything: it toggles the controls.
     */
    private GestureDetector gestureDetector = new GestureDetector(this);
    private int screenWidth = 0;
    private int screenHeight = 0;
    private IpCamManager ipCamManager = null;
    /**
     * Starts as 1, which is the value of Configuration.ORIENTATION_PORTRAIT, and applyOrientation
     * rewrites it. handleBack, the fullscreen button and every control animation branch on this
     * field rather than on the live configuration.
     */
    private int orientationMode = 1;
    /**
     * Set in onStop and cleared in onResume. While it is set, onConfigurationChanged skips the
     * relayout, and onResume performs it instead.
     */
    private boolean stopped = false;
    /**
     * Set once handleBack starts finishing. It ends the progress loop, makes onPause return early,
     * and turns repeated back presses into no-ops.
     */
    private boolean exiting = false;

    /** 每天（1号到31号）是否有云录像 */
    private byte[] dayAvailability = new byte[32];

    /**
     * True when playback should be paused. It starts true because nothing is loaded yet, and the
     * play button reads it right after flipping it to decide between pause() and play().
     */
    private boolean userPaused = true;
    /**
     * Set to true when the app itself pauses playback, either on a ruler drag or through the
     * delayed pause on older systems. The play button does not set it.
     */
    private boolean pausedByApp = false;
    /**
     * The record being played or about to be played. Its channel field holds the seconds already
     * played inside that record, so the player position in seconds is playOffset plus channel. It
     * is null when nothing is selected, for example after a day change or after the last record
     * ends.
     */
    private IoCtrl.CommandState currentRecord = null;
    /**
     * True while the ruler follows the player. Playback start and the progress loop set it, and a
     * pause, a ruler drag or a day change clears it. A ruler drag pauses the player only when this
     * flag is set, and the play button uses it as the playing state.
     */
    private boolean followingProgress = false;
    /**
     * Set before the screen is left (a pause in onPause, or opening the calendar) so that onResume
     * reloads currentRecord at its saved position and plays it. onResume clears it.
     */
    private boolean resumeNeedsPlay = false;
    /**
     * Main-looper handler for the progress loop, the delayed return to sensor rotation, the
     * delayed pause on older systems and the zoom-label check.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The last seek target in milliseconds, computed by playCurrentRecord from playOffset plus
     * channel.
     */
    private int seekOffsetMs = 0;
    /**
     * Holds the player volume that toggleVolume saves before muting and restores on unmute. It
     * starts at 1.0, full ExoPlayer volume. Speed is set separately through setPlaybackSpeed.
     */
    private float playbackSpeed = 1.0f;
    /**
     * Counter moved by the zoom_out button (+1) and the zoom_reset button (-1), starting from 2.
     * zoom_out disables itself at 3 and zoom_reset at 0, or earlier when F returns false, so from
     * the start one step up and two steps down are possible.
     */
    private int zoomCount = 2;
    /**
     * List for filter 0: every record of type 1, 2, 3, 4 or 5, sorted newest first. Records of
     * type 0 or of any other type appear only on the ruler.
     */
    private ArrayList eventItems = new ArrayList();
    /**
     * List for filter 1: records of type 1 or 4, newest first.
     */
    private ArrayList typeOneItems = new ArrayList();
    /**
     * List for filter 2: records of type 2, newest first.
     */
    private ArrayList typeTwoItems = new ArrayList();
    /**
     * List for filter 3: records of type 3, newest first.
     */
    private ArrayList typeThreeItems = new ArrayList();
    /**
     * List for filter 4: records of type 5, newest first.
     */
    private ArrayList typeFourItems = new ArrayList();
    /**
     * Position chosen in the filter popup, 0 to 4. It selects which of the five lists
     * refreshEventList shows and which one scrollToCurrentRecord searches.
     */
    private int filterIndex = 0;
    /**
     * Every record of the day from the six playlists, sorted by index ascending. The ruler parts,
     * the tap lookup, the in-playlist advance and the next-playlist step at STATE_ENDED all walk
     * this list in that order.
     */
    private ArrayList allRecords = new ArrayList();
    /**
     * 上午录像列表
     */
    private ArrayList channelOneRecords = new ArrayList();
    /**
     * 下午录像列表
     */
    private ArrayList channelTwoRecords = new ArrayList();
    /**
     * 7天云存储的上午录像
     */
    private ArrayList channelThreeRecords = new ArrayList();
    /**
     * 7天云存储的下午录像
     */
    private ArrayList channelFourRecords = new ArrayList();
    /**
     * 30天云存储的上午录像
     */
    private ArrayList channelFiveRecords = new ArrayList();
    /**
     * 30天云存储的下午录像
     */
    private ArrayList channelSixRecords = new ArrayList();
    /**
     * Playlist URLs for sequences 1 to 6, in that order. Each stays null until buildPlayUrls makes
     * one for a non-empty list and is reset to null on each day change, and playCurrentRecord
     * plays nothing when the URL for a record's sequence is null.
     */
    private String dayMorningUrl = null;
    private String dayAfternoonUrl = null;
    private String weekMorningUrl = null;
    private String weekAfternoonUrl = null;
    private String monthMorningUrl = null;
    private String monthAfternoonUrl = null;
    /**
     * Device looked up by did in onCreate; the activity leaves if none is found. Its obsManager
     * supplies the availability bytes, the playlist texts and the URLs, and its bucketName decides
     * the retention window.
     */
    private HostDevBean hostDevice;
    /**
     * The did taken from the starting Intent. It is used in object keys when the isOversea pref is
     * non-zero, and it is passed to the day picker.
     */
    private String deviceId;
    /**
     * Sequence of the playlist currently loaded in the player, written by playCurrentRecord. A
     * selected record with the same sequence is played by seeking within that playlist; any other
     * record makes the player load a new playlist.
     */
    private int currentChannel;
    /**
     * The shown day in yyyy-MM-dd form, built with "%d-%02d-%02d" and parsed at fixed substring
     * positions 0–4, 5–7 and 8–10 by the day buttons. It starts as DateUtils.today().
     */
    public String selectedDate;
    /**
     * Sorts records by index ascending, which gives allRecords its time order. Both arguments are
     * cast to CommandState, so the sorted lists may hold nothing else.
     */
    public class EarlierFirstComparator implements Comparator {
        IoCtrl.CommandState left = null;
        IoCtrl.CommandState right = null;

        @Override
        public int compare(Object o1, Object o2) {
            left = (IoCtrl.CommandState) o1;
            right = (IoCtrl.CommandState) o2;
            return Long.compare(left.index, right.index);  //升序：前一个元素比后一个元素小
        }

    }
    /**
     * Reverse order of EarlierFirstComparator: it compares second.index with first.index, which
     * puts the newest record first in each event list. Long.compare widens both values, so no
     * subtraction can overflow.
     */
    private class LaterFirstComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            IoCtrl.CommandState first = (IoCtrl.CommandState) o1;
            IoCtrl.CommandState second = (IoCtrl.CommandState) o2;
            return Long.compare(second.index, first.index);//降序：前一个元素比后一个元素大
        }
    }

    /**
     * 旧版本系统上在onPause后延迟暂停播放
     */
    private Runnable pausePlayRunnable = new Runnable() {
        @Override
        public void run() {
            getApplicationContext();
            // Sets the audio mode back to normal before pausing, undoing the MODE_IN_COMMUNICATION
            // that the headset receiver can set.
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            // onPause posts this runnable with a 500 ms delay on API N and below, and onResume
            // cancels it, so a quick return keeps playing. It performs the same pause as the newer
            // path and also sets pausedByApp. resumeNeedsPlay makes onResume reload and resume the
            // record.
            if (player != null && player.isPlaying() && currentRecord != null) {
                userPaused = true;
                followingProgress = false;
                playPauseIcon.setImageResource(R.mipmap.ic_playback_paused);
                resumeNeedsPlay = true;
                pausedByApp = true;
                player.pause();
                Log.i("aaaa", "onPause pausePlay");
            }
        }
    };

    /**
     * Runs on the main handler. Each pass first moves currentRecord on when playback has passed
     * the record's end, then updates the ruler and the time text through updateProgress.
     */
    private final Runnable progressRunnable = new Runnable() {

        // Moves the ruler forward only, in whole seconds, and only while the player is playing a
        // current record.
        private void updateProgress(long current, int moveindex) {
            if (player != null && player.isPlaying() && currentRecord != null) {
                // Any pass made while playing marks the ruler as following the player again.
                followingProgress = true;
                // Returns early while the ruler's g0 is true, leaving the ruler position
                // untouched.
                if (timeRuleView.g0) {
                    return;
                }
                // Example: with playOffset 20 and channel 3, a position of 24 800 ms gives 24
                // seconds. Since 24 > 23, channel becomes 4 and the ruler moves to index + 4. A
                // second pass still inside second 24 changes nothing.
                long seconds = current / 1000;
                if (seconds > currentRecord.channel + currentRecord.playOffset) {
                    currentRecord.channel = (int) (seconds - currentRecord.playOffset);
                    // secIndex is the absolute second of the day: the record's start index plus
                    // the seconds played inside it.
                    int secIndex = currentRecord.index + currentRecord.channel;
                    currentTimeText.setText(TimeRuleView.A(secIndex));
                    timeRuleView.setCurrentTime(secIndex);
                    Log.i("aaaaa", "current:" + current + "--secindex:" + currentRecord.index + "--dru:" + currentRecord.duration + "--moveindex:" + currentRecord.channel + "--index:" + moveindex + "--playtime:" + currentRecord.playOffset);
                }
            }
        }

        @Override
        public void run() {
            // Ends the loop without rescheduling once the player is null or the activity is
            // exiting.
            if (player == null || exiting) {
                return;
            }
            if (null != currentRecord) {
                long current = player.getCurrentPosition();
                int index = allRecords.indexOf(currentRecord);
                if (!allRecords.isEmpty() && index < allRecords.size()) {
                    ArrayList sequencelist;
                    // Picks the list of the record's own playlist so that the advance can stop at
                    // that playlist's last record. From there the player's STATE_ENDED handling
                    // loads the next playlist.
                    switch (currentRecord.sequence) {
                        case 1:
                            sequencelist = channelOneRecords;
                            break;
                        case 2:
                            sequencelist = channelTwoRecords;
                            break;
                        case 3:
                            sequencelist = channelThreeRecords;
                            break;
                        case 4:
                            sequencelist = channelFourRecords;
                            break;
                        case 5:
                            sequencelist = channelFiveRecords;
                            break;
                        case 6:
                            sequencelist = channelSixRecords;
                            break;
                        default:
                            sequencelist = allRecords;
                            break;
                    }
                    // Advances when the position in seconds, minus playOffset, exceeds the
                    // record's duration, unless the record is last overall or last in its
                    // playlist. Example: playOffset 20, duration 10 and a position of 31 000 ms
                    // give 31 − 20 = 11 > 10, so the next record in allRecords becomes current
                    // with channel 0.
                    if (current / 1000 - currentRecord.playOffset > currentRecord.duration && !allRecords.get(allRecords.size() - 1).equals(currentRecord) && !sequencelist.get(sequencelist.size() - 1).equals(currentRecord)) {
                        // The player keeps its media item; only the bookkeeping moves to the next
                        // record in time order.
                        currentRecord = (IoCtrl.CommandState) allRecords.get(index + 1);
                        currentRecord.channel = 0;
                        // Records of type 0 are in none of the event lists, so the selection is
                        // cleared instead of scrolled to.
                        if (currentRecord.type == 0) {
                            eventAdapter.clearSelection();
                        } else {
                            scrollToCurrentRecord(true);
                        }
                        Log.i("aaaaa", "切换文件current:" + current + "--secindex:" + currentRecord.index + "--dru:" + currentRecord.duration + "--moveindex:" + currentRecord.channel + "--index:" + (index + 1) + "--playtime:" + currentRecord.playOffset);
                    }
                    // Copies into effectively final locals so the lambda can capture them.
                    int index1 = index;
                    long finalCurrent = current;
                    // This already runs on the main looper, so runOnUiThread calls updateProgress
                    // at once, before the next pass is scheduled.
                    runOnUiThread(() -> updateProgress(finalCurrent, index1));
                }
            }
            // Polls every 200 ms for as long as the activity lives. A null player, the exiting
            // flag or onDestroy ends the loop. onIsPlayingChanged removes pending copies before
            // posting, so one loop runs at a time.
            mainHandler.postDelayed(this, 200);
        }
    };

    /**
     * In portrait, finishes the activity exactly once. In landscape, it only requests portrait
     * and, 2 s later, hands rotation back to the sensor, so the first back press just leaves
     * fullscreen.
     */
    private void handleBack() {
        getApplicationContext();
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        // Detaches this activity from obsManager callbacks before leaving; onResume attaches it
        // again.
        if (null != hostDevice && null != hostDevice.obsManager) {
            hostDevice.obsManager.setListener(null);
        }
        if (orientationMode == Configuration.ORIENTATION_PORTRAIT) {
            // exiting blocks a second finish from repeated presses, and it also stops onPause and
            // the progress loop from touching the player.
            if (exiting) {
                return;
            }
            exiting = true;
            // Only a playing player is stopped and cleared here; a paused one stays as it is until
            // onDestroy releases it.
            if (player.isPlaying()) {
                player.pause();
                player.stop();
                player.clearMediaItems();
            }
            Log.i("aaaa", "===========cloudPlaybackActivity.this.finish()====");
            CloudPlaybackActivity.this.finish();
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // The 2 s delay lets the forced portrait take effect before sensor rotation is allowed
            // again; without it the sensor could rotate straight back.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            }, 2000);
        }
    }

    /**
     * Static hook for other screens. It does nothing when no instance is alive.
     */
    public static void finishInstance() {
        if (activeInstance != null) {
            activeInstance.finish();
        }
    }

    /**
     * 当前的时间刻度尺
     */
    private TimeRuleView timeRuleView;
    private TextView currentTimeText;
    /** 日历 */
    private View calendarButton;
    private ImageButton zoomInButton;
    private ImageButton zoomOutButton;
    private ImageButton zoomResetButton;
    /**
     * Bound to loading_layout, the overlay that holds the state image and text. onIsPlayingChanged
     * hides it once playback starts, and day changes show it again.
     */
    private RelativeLayout playerContainer;
    /**
     * The camera_container the gesture binder listens on. In landscape it also hosts bottomPanel
     * on top of the video.
     */
    private RelativeLayout gestureContainer;
    /**
     * Shown only in portrait; applyOrientation hides it in landscape.
     */
    private LinearLayout bottomBar;
    private LinearLayout cloudSettingsBar;
    private TextView cloudStatusText;
    private ImageView settingsIcon;
    /**
     * Shows the pinch-zoom factor while it differs from the unzoomed value.
     */
    private TextView zoomLabel;
    private TextView dateText;
    private ImageView previousDayButton;
    private ImageView nextDayButton;
    private ImageView playPauseIcon;
    /**
     * Bound to bottom_panel: the portrait control row that the hide and show animations move in
     * portrait.
     */
    private LinearLayout portraitControls;
    private ImageView speedIcon;
    private ImageView speedButton;
    private ImageView volumeIcon;
    /**
     * Bound to footer_layout: the side controls shown only in landscape.
     */
    private LinearLayout landscapeControls;
    private ImageView landscapeSpeedIcon;
    private ImageView landscapeSpeedText;
    private ImageView landscapeVolumeIcon;
    private ImageView fullscreenIcon;
    /**
     * Bound to main_layout. It is animated and set to GONE only in landscape.
     */
    RelativeLayout topBar;
    private ImageButton backButton;
    /**
     * Shows the state image that updateLoadingState chooses; loadingText carries the matching
     * message.
     */
    private GifImageView loadingGif;
    private TextView loadingText;
    private View appBarView;
    private Toolbar toolbar;
    private TextView titleText;
    private RelativeLayout portraitContainer;
    private ExoPlayer player;
    private PlayerView playerView;
    private GestureViewBinder gestureBinder;
    /**
     * Holds the event-type filter list that showSpeedPopup drops below speedAnchor.
     */
    View popupView;
    private PopupWindow popupWindow;
    /**
     * Moved by applyOrientation between portraitContainer and gestureContainer. Each move removes
     * it from its current parent first.
     */
    RelativeLayout bottomPanel;
    RelativeLayout headerContainer;
    private LinearLayout emptyView;

    /** 云上传的录像list */
    private RecyclerView eventList;
    /** 事件适配器 */
    private CloudPlaybackEventAdapter eventAdapter;
    /** 事件类型筛选的适配器 */
    private SensorPopWinAdapter sensorPopWinAdapter;

    /**
     * Routes audio when headsets change. Bluetooth changes are judged from the adapter's HEADSET
     * profile state, and wired changes from the state extra. All AudioManager work is posted to
     * the main thread, and IpCamManager.isheadflag records whether a headset carries the audio.
     */
    BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) { //蓝牙耳机
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // From API 31 on, querying the profile state needs BLUETOOTH_CONNECT; without that
                // permission the event is ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(CloudPlaybackActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // The intent's own state extras are not read; the current profile state is queried
                // instead.
                if (bluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_DISCONNECTED) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //断开
                            IpCamManager.isheadflag = false;
                            // Disconnected: tears down SCO and sends audio back to the
                            // loudspeaker.
                            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                            audioManager.stopBluetoothSco(); //蓝牙的音频流断掉
                            audioManager.setBluetoothScoOn(false); //关闭SCO
                            audioManager.setSpeakerphoneOn(true); //开启扬声器
                        }
                    });
                } else if (BluetoothHeadset.STATE_CONNECTED == bluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            IpCamManager.isheadflag = true;
                            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                            // Connected: communication mode plus SCO sends audio to the headset.
                            // handleBack and the delayed pause set MODE_NORMAL again.
                            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                            audioManager.setBluetoothScoOn(true);  //打开SCO
                            audioManager.startBluetoothSco();
                        }
                    });
                }
            } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {   //有线耳机
                // getDefaultAdapter returns null on devices without Bluetooth, hence the null
                // check below.
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (intent.hasExtra("state")) {
                    // The state extra is 0 for unplugged and 1 for plugged.
                    if (intent.getIntExtra("state", 0) == 0) {
                        // On unplug, audio goes to a connected Bluetooth headset if one exists and
                        // the permission lets the state be checked; otherwise it goes to the
                        // loudspeaker.
                        if (adapter != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(CloudPlaybackActivity.this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)
                                && BluetoothHeadset.STATE_CONNECTED == adapter.getProfileConnectionState(BluetoothHeadset.HEADSET)) {
                            Log.e("bbbb", "Bluetooth HeadSet DISCONNECTED");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    IpCamManager.isheadflag = true;
                                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                    audioManager.setSpeakerphoneOn(false);
                                    audioManager.startBluetoothSco();  //打开SCO(蓝牙耳机)
                                    audioManager.setBluetoothScoOn(true);  //打开SCO
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    IpCamManager.isheadflag = false;
                                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                    audioManager.setSpeakerphoneOn(true); //开启扬声器
                                }
                            });
                        }
                    } else if (intent.getIntExtra("state", 0) == 1) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Plugged in: the loudspeaker is turned off so audio stays in the
                                // wired headset.
                                IpCamManager.isheadflag = true;
                                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                audioManager.setSpeakerphoneOn(false); //关闭扬声器
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * Pushes a list into the event adapter together with the device, the per-device flag and the
     * date. A null or empty list does not replace the adapter's data; it only redraws what the
     * adapter already holds. refreshEventList covers that case with the empty view.
     */
    public void updateEventAdapter(ArrayList allEvents) {
        if (eventAdapter != null) {
            if (allEvents == null || allEvents.isEmpty()) {
                eventAdapter.notifyDataSetChanged();
            } else {
                // The device's _265cloudvideoflag pref; a value of 1 is passed to the adapter as
                // true.
                int mode = AppPrefs.getInt(this, hostDevice.did + "_265cloudvideoflag");
                eventAdapter.setData(allEvents, hostDevice, mode == 1, selectedDate);
            }
        }
        Log.i("aaaa", "P2PLIST notifyAdapter:" + eventAdapter);
    }

    /**
     * Byte callbacks from StorageProxy are ignored here; availability bytes come from direct
     * downloadBytes calls instead.
     */
    @Override
    public void onBytesReady(byte[] bytes) {
    }

    /**
     * Event-list tap: plays the tapped record from its start. It seeks when the record's playlist
     * is already loaded and loads that playlist otherwise. Without network, only a message is
     * shown and nothing changes.
     */
    @Override
    public void onPlaybackClick(IoCtrl.CommandState model, int position) {
        if (CommUtils.isNetworkConnected(this)) {
            if (currentChannel == model.sequence) {
                currentRecord = model;
                currentRecord.channel = 0;
                userPaused = false;
                followingProgress = true;
                playPauseIcon.setImageResource(R.mipmap.ic_playback_playing);
                // Example: playOffset 40 with channel 0 seeks to 40 000 ms inside the loaded
                // playlist.
                player.seekTo((currentRecord.playOffset + currentRecord.channel) * 1000L);
                player.play();
                Log.i("aaaaa", "===拖动播放===");
            } else {
                Log.i("aaaaa", "===切换文件===");
                currentRecord = model;
                currentRecord.channel = 0;

                if (player != null) {
                    player.stop();
                    player.clearMediaItems();
                }
                // Reuses a dialog that is already showing. onIsPlayingChanged or onPlayerError
                // dismisses it and sets the field to null, which allows the next one.
                if (loadingDialog == null) {
                    loadingDialog = new CountdownProgressDialog(this, getString(R.string.please_wait), false, 30);
                    loadingDialog.show();
                }
                Log.i("aaaaa", "切换文件时间:" + currentRecord.index + "--movetime:" + currentRecord.channel + "--channel:" + currentRecord.sequence + "--playtime:" + currentRecord.playOffset);
                playCurrentRecord();
            }
            // position refers to the filtered list that the adapter currently shows.
            eventAdapter.selectItem(position);

            // Moves the ruler and the time text to the record's start at once, without waiting for
            // the progress loop.
            currentTimeText.setText(TimeRuleView.A(currentRecord.index));
            timeRuleView.setCurrentTime(currentRecord.index);
        } else {
            IoCtrl.connect(this, getString(R.string.network_check_connection));
        }
    }

    /**
     * StorageProxy callback carrying the six playlist texts. It is applied only when day matches
     * the selected day, so results for any other day are dropped.
     */
    @Override
    public void onItemReady(String morningText, String afternoonText, String weekMorningText, String weekAfternoonText, String monthMorningText, String monthAfternoonText, boolean flagreadfirst, int day) {
        Log.i("aaaaa", "refreshcloudrecordlistwithdaymorningarr");
        if (day == DateUtils.getDayOfMonth(selectedDate)) {
            // Retention window in days, taken from the bucket name: 30, 7, or 3 otherwise. It
            // decides whether the three morning lists are parsed at all.
            int dayCount;
            if (hostDevice.bucketName.contains(StorageProxy.monthBucket)) {
                dayCount = 30;
            } else if (hostDevice.bucketName.contains(StorageProxy.sevenDayBucket)) {
                dayCount = 7;
            } else {
                dayCount = 3;
            }

            String todayStr = DateUtils.today();
            if (DateUtils.getYear(todayStr) == DateUtils.getYear(selectedDate) && DateUtils.getMonth(todayStr) == DateUtils.getMonth(selectedDate)) {
                // Same month: the morning lists load only when the day lies fewer than dayCount
                // days before today. Example with the 3-day bucket and today the 10th: day 8 gives
                // 2 < 3 and loads them, while day 7 gives 3 and skips them.
                if ((DateUtils.getDayOfMonth(todayStr) - day) < dayCount) {
                    channelOneRecords = parseRecordList(morningText, 1);
                    channelThreeRecords = parseRecordList(weekMorningText, 3);
                    channelFiveRecords = parseRecordList(monthMorningText, 5);
                }
            } else {
                // Earlier month: the lists load when dayCount − today's day − 1 exceeds the days
                // left after the selected day. Example with the 7-day bucket, today the 2nd, and
                // the 30th of a 30-day month selected: 7 − 2 − 1 = 4 > 0, so they load.
                if ((dayCount - DateUtils.getDayOfMonth(todayStr) - 1) > (DateUtils.getDaysInMonthAlt(selectedDate) - day)) {
                    channelOneRecords = parseRecordList(morningText, 1);
                    channelThreeRecords = parseRecordList(weekMorningText, 3);
                    channelFiveRecords = parseRecordList(monthMorningText, 5);
                }
            }
            // The afternoon lists are parsed whatever the retention check decided.
            channelTwoRecords = parseRecordList(afternoonText, 2);
            channelFourRecords = parseRecordList(weekAfternoonText, 4);
            channelSixRecords = parseRecordList(monthAfternoonText, 6);
            buildPlayUrls(flagreadfirst);
        }
    }

    /**
     * Handles the day picker started with request code 200. A new date resets the player, lists
     * and URLs and then reloads the day the same way the day buttons do.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == 200) {//选择日期
                String newDate = data.getStringExtra("date");
                // A missing or unchanged date changes nothing. resumeNeedsPlay, set by the
                // calendar click, then makes onResume resume the current record.
                if (newDate == null || newDate.equals(selectedDate)) {
                    return;
                }
                int previousYear = DateUtils.getYear(selectedDate);
                int previousMonth = DateUtils.getMonth(selectedDate);
                int yearNumber = DateUtils.getYear(newDate);
                int monthNumber = DateUtils.getMonth(newDate);
                // Availability is downloaded again only when the year or month changed; within a
                // month the stored bytes still apply.
                if (previousYear != yearNumber || previousMonth != monthNumber) {
                    dayAvailability = hostDevice.obsManager.downloadBytes(hostDevice.did, yearNumber, monthNumber);
                }
                selectedDate = newDate;
                if (player != null) {
                    player.stop();
                    player.clearMediaItems();
                }
                userPaused = true;
                followingProgress = false;
                playerContainer.setVisibility(View.VISIBLE);
                playPauseIcon.setImageResource(R.mipmap.ic_playback_paused);
                // Locks portrait while the new day loads; onIsPlayingChanged allows user rotation
                // again once playback starts.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                allRecords.clear();
                channelOneRecords.clear();
                channelTwoRecords.clear();
                channelThreeRecords.clear();
                channelFourRecords.clear();
                channelFiveRecords.clear();
                channelSixRecords.clear();
                dayMorningUrl = null;
                dayAfternoonUrl = null;
                weekMorningUrl = null;
                weekAfternoonUrl = null;
                monthMorningUrl = null;
                monthAfternoonUrl = null;
                currentRecord = null;
                // refreshEventList(1) empties the five event lists and redraws, so the previous
                // day's events disappear.
                refreshEventList(1);
                if (CommUtils.isNetworkConnected(this)) {
                    // The index is day minus one, so the 15th reads dayAvailability[14].
                    if (dayAvailability[DateUtils.getDayOfMonth(selectedDate) - 1] == 1) {
                        loadingDialog = new CountdownProgressDialog(this, getString(R.string.please_wait), false, 30);
                        loadingDialog.show();
                        updateLoadingState(0);
                        // loadDayRecords does network work and therefore runs off the main thread.
                        // Its results reach the UI through the runOnUiThread block in
                        // buildPlayUrls.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                loadDayRecords();
                            }
                        }).start();
                    } else {
                        IoCtrl.connect(this, getString(R.string.no_cloud_records_day));
                        updateLoadingState(1);
                        // With no recordings, refreshTimeRule gets an empty allRecords, clears the
                        // ruler parts and sets the ruler time to 0.
                        refreshTimeRule();
                    }
                } else {
                    updateLoadingState(0);
                    IoCtrl.connect(this, getString(R.string.network_check_connection));
                    refreshTimeRule();
                }
                dateText.setText(selectedDate);
            }
        }
    }

    /**
     * 生成各通道的播放地址并整理录像列表
     * @param flagreadfirst 为false时刷新刻度尺期间临时标记为暂停
     */
    private void buildPlayUrls(boolean flagreadfirst) {
        // URLs are made on the caller's thread, usually the worker from loadDayRecords. The record
        // lists and the UI are updated on the main thread. A URL is made only for playlists that
        // produced records, so playCurrentRecord finds null for the rest.
        Log.i("aaaa", "daymorningAvUrl createV2PreSignedURL start");
        // The date parts go into every key. Month and day are zero-padded, so month 3 and day 7
        // appear as 03 and 07 after the four-digit year.
        int year = DateUtils.getYear(selectedDate);
        int month = DateUtils.getMonth(selectedDate);
        int day = DateUtils.getDayOfMonth(selectedDate);
        // Morning keys use folder 00 and PLAY000000.m3u8; afternoon keys use folder 12 and
        // PLAY120000.m3u8. Both sit under did, lastRequestTag, year plus month, and day.
        if (channelOneRecords.size() > 0) {
            // The 3-day bucket serves sequences 1 and 2, the 7-day bucket 3 and 4, and the 30-day
            // bucket 5 and 6, the same mapping parseRecordList uses for segment URLs.
            String bucketName = StorageProxy.threeDayBucket;
            String key = String.format("%s/%s/%d%02d/%02d/00/PLAY000000.m3u8", hostDevice.did, AppPrefs.lastRequestTag, year, month, day);
            dayMorningUrl = hostDevice.obsManager.getUrl(bucketName, key);
        }
        if (channelTwoRecords.size() > 0) {
            String bucketName = StorageProxy.threeDayBucket;
            String key = String.format("%s/%s/%d%02d/%02d/12/PLAY120000.m3u8", hostDevice.did, AppPrefs.lastRequestTag, year, month, day);
            dayAfternoonUrl = hostDevice.obsManager.getUrl(bucketName, key);
        }
        if (channelThreeRecords.size() > 0) {
            String bucketName = StorageProxy.sevenDayBucket;
            String key = String.format("%s/%s/%d%02d/%02d/00/PLAY000000.m3u8", hostDevice.did, AppPrefs.lastRequestTag, year, month, day);
            weekMorningUrl = hostDevice.obsManager.getUrl(bucketName, key);
        }
        if (channelFourRecords.size() > 0) {
            String bucketName = StorageProxy.sevenDayBucket;
            String key = String.format("%s/%s/%d%02d/%02d/12/PLAY120000.m3u8", hostDevice.did, AppPrefs.lastRequestTag, year, month, day);
            weekAfternoonUrl = hostDevice.obsManager.getUrl(bucketName, key);
        }
        if (channelFiveRecords.size() > 0) {
            String bucketName = StorageProxy.monthBucket;
            String key = String.format("%s/%s/%d%02d/%02d/00/PLAY000000.m3u8", hostDevice.did, AppPrefs.lastRequestTag, year, month, day);
            monthMorningUrl = hostDevice.obsManager.getUrl(bucketName, key);
        }
        if (channelSixRecords.size() > 0) {
            String bucketName = StorageProxy.monthBucket;
            String key = String.format("%s/%s/%d%02d/%02d/12/PLAY120000.m3u8", hostDevice.did, AppPrefs.lastRequestTag, year, month, day);
            monthAfternoonUrl = hostDevice.obsManager.getUrl(bucketName, key);
        }
        // 签名地址不写入日志，只记录是否生成
        Log.i("aaaaa", "daymorningAvUrl:" + (dayMorningUrl != null));
        Log.i("aaaaa", "dayafternoonAvUrl:" + (dayAfternoonUrl != null));
        Log.i("aaaaa", "weekmorningAvUrl:" + (weekMorningUrl != null));
        Log.i("aaaaa", "weekafternoonAvUrl:" + (weekAfternoonUrl != null));
        Log.i("aaaaa", "monthmorningAvUrl:" + (monthMorningUrl != null));
        Log.i("aaaaa", "monthafternoonAvUrl:" + (monthAfternoonUrl != null));
        // From here on the work runs on the main thread, where the ruler, the adapter and the
        // player listener read allRecords and the event lists.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
        // allRecords and the event lists are appended to, never replaced, so callers must clear
        // them beforehand, as the day-change paths do.
        if (channelOneRecords.size() > 0) {
            allRecords.addAll(channelOneRecords);
        }
        Log.i("aaaaa", "refreshcloudlist 22222 AllCloudList size:" + allRecords.size());
        if (channelTwoRecords.size() > 0) {
            allRecords.addAll(channelTwoRecords);
        }
        if (channelThreeRecords.size() > 0) {
            allRecords.addAll(channelThreeRecords);
        }
        if (channelFourRecords.size() > 0) {
            allRecords.addAll(channelFourRecords);
        }
        if (channelFiveRecords.size() > 0) {
            allRecords.addAll(channelFiveRecords);
        }
        if (channelSixRecords.size() > 0) {
            allRecords.addAll(channelSixRecords);
        }
        if (allRecords.isEmpty() == false) {
            // Sorts the records into the filter lists by type: 2, then 1 or 4, then 5, then 3. Any
            // other type, such as 0, stays only in allRecords.
            for (Object record : allRecords) {
                IoCtrl.CommandState model = (IoCtrl.CommandState) record;
                switch (model.type) {
                    case 2:
                        typeTwoItems.add(model);
                        eventItems.add(model);
                        break;
                    case 1:
                    case 4:
                        typeOneItems.add(model);
                        eventItems.add(model);
                        break;
                    case 5:
                        typeFourItems.add(model);
                        eventItems.add(model);
                        break;
                    case 3:
                        typeThreeItems.add(model);
                        eventItems.add(model);
                        break;
                }
            }
        }

        // Sorting happens only with two or more entries. allRecords ascending drives the ruler and
        // the advance order, and the event lists descending put the newest first.
        if (allRecords.size() > 1) {
            Collections.sort(allRecords, new EarlierFirstComparator());
        }
        if (eventItems.size() > 1) {
            Collections.sort(eventItems, new LaterFirstComparator());
        }
        if (typeOneItems.size() > 1) {
            Collections.sort(typeOneItems, new LaterFirstComparator());
        }
        if (typeTwoItems.size() > 1) {
            Collections.sort(typeTwoItems, new LaterFirstComparator());
        }
        if (typeThreeItems.size() > 1) {
            Collections.sort(typeThreeItems, new LaterFirstComparator());
        }
        if (typeFourItems.size() > 1) {
            Collections.sort(typeFourItems, new LaterFirstComparator());
        }

        Log.i("aaaaa", "refreshcloudlist 3333333");
                if (allRecords.size() > 0) {
                    if (flagreadfirst == true) {
                        refreshTimeRule();
                    } else {
                        // userPaused is true during refreshTimeRule, which starts playback of the
                        // first record, and false afterwards.
                        userPaused = true;
                        refreshTimeRule();
                        userPaused = false;
                    }
                    // refreshEventList(0) keeps the freshly filled lists and only shows the
                    // current filter.
                    refreshEventList(0);
                } else {
                    // No records: the loading dialog is closed here because no playback will start
                    // and close it.
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    refreshTimeRule();
                    currentTimeText.setText(TimeRuleView.A(0));
                    timeRuleView.setCurrentTime(0);
                    IoCtrl.connect(CloudPlaybackActivity.this, getString(R.string.no_cloud_records_day));
                    updateLoadingState(1);
                    followingProgress = false;
                    playPauseIcon.setImageResource(R.mipmap.ic_playback_paused);
                }

                Log.i("aaaaa", "refreshcloudlist 4444444");
            }
        });
    }

    /**
     * 设置刻度尺的录像片段，并选中一条录像播放
     */
    private void refreshTimeRule() {
        // Installs a new ruler listener on each call, replacing the previous one. Its closures
        // read the activity fields when they fire, so they always see the current day's lists.
        timeRuleView.setOnTimeChangedListener(new TimeRuleView.OnTimeChangedListener() {
            /**
             * 松手	点击某条录像
             * @param selectedTime
             */
            @Override
            public void a(int selectedTime) {
                // Without network, the selection is ignored and the overlay stays visible.
                if (!CommUtils.isNetworkConnected(CloudPlaybackActivity.this)) {
                    IoCtrl.connect(CloudPlaybackActivity.this, getString(R.string.network_check_connection));
                    return;
                }
                if (!allRecords.isEmpty()) {
                    IoCtrl.CommandState model = null;
                    for (Object record : allRecords) {
                        IoCtrl.CommandState item = (IoCtrl.CommandState) record;
                        // Finds the first record whose span from index up to but not including
                        // index + duration contains selectedTime. Example: index 3600 with
                        // duration 10 matches 3600 through 3609.
                        if (selectedTime >= item.index && selectedTime < item.index + item.duration) {
                            model = item;
                            break;
                        }
                    }
                    // A time between records clears currentRecord, so the play button then reports
                    // that nothing is selected.
                    if (model == null) {
                        IoCtrl.connect(CloudPlaybackActivity.this, getString(R.string.no_record_selected));
                        currentRecord = null;
                        playPauseIcon.setImageResource(R.mipmap.ic_playback_paused);
                        playPauseIcon.setVisibility(View.GONE);
                        currentTimeText.setVisibility(View.GONE);
                        return;
                    }
                    if (currentChannel == model.sequence) {
                        currentRecord = model;
                        // channel becomes the offset inside the record: selectedTime 3605 in a
                        // record starting at 3600 gives 5, and the seek goes to (playOffset + 5) ×
                        // 1000 ms.
                        currentRecord.channel = selectedTime - currentRecord.index;
                        userPaused = false;
                        followingProgress = true;
                        playPauseIcon.setImageResource(R.mipmap.ic_playback_playing);
                        player.seekTo((currentRecord.playOffset + currentRecord.channel) * 1000L);
                        player.play();
                        Log.i("aaaaa", "===拖动播放===");
                    } else {
                        Log.i("aaaaa", "===切换文件===");
                        currentRecord = model;
                        // A record from another playlist needs that playlist loaded;
                        // playCurrentRecord then seeks to playOffset plus this offset.
                        currentRecord.channel = selectedTime - model.index;

                        if (player != null) {
                            player.stop();
                            player.clearMediaItems();
                        }
                        if (loadingDialog == null) {
                            loadingDialog = new CountdownProgressDialog(CloudPlaybackActivity.this, getString(R.string.please_wait), false, 30);
                            loadingDialog.show();
                        }
                        Log.i("aaaaa", "切换文件时间:" + currentRecord.index + "--movetime:" + currentRecord.channel + "--channel:" + currentRecord.sequence + "--playtime:" + currentRecord.playOffset);
                        playCurrentRecord();
                    }
                    Log.i("aaaaa", "model.secindex:" + currentRecord.index + "--playtime:" + currentRecord.playOffset + "--moveindex:" + currentRecord.channel);
                }
                // The time overlay that b shows is hidden again once a record has been handled or
                // the list was empty.
                playPauseIcon.setImageResource(R.mipmap.ic_playback_paused);
                playPauseIcon.setVisibility(View.GONE);
                currentTimeText.setVisibility(View.GONE);
            }

            /**
             * 拖动刻度尺屏幕
             * @param time
             */
            @Override
            public void b(int time) {
                // Only the first b call while following pauses the player; later calls just update
                // the overlay time. Playback resumes only through a, the play button or an event
                // tap.
                if (followingProgress) {
                    followingProgress = false;
                    userPaused = true;
                    pausedByApp = true;
                    if (player != null && player.isPlaying()) {
                        player.pause();
                        Log.i("aaaa", "onTimeChanged video_view.pause");
                    }
                }
                playPauseIcon.setVisibility(View.VISIBLE);
                currentTimeText.setVisibility(View.VISIBLE);
                currentTimeText.setText(TimeRuleView.A(time));
            }
        });
        // Example of a part: a record at 3600 lasting 10 seconds gives a 3600, b 3611 and c its
        // type.
        List<TimeRuleView.TimePart> timeParts = new ArrayList<>();
        for (int i = 0; i < allRecords.size(); i++) {
            TimeRuleView.TimePart timePart = new TimeRuleView.TimePart();
            timePart.a = ((IoCtrl.CommandState) allRecords.get(i)).index;
            timePart.b = timePart.a + ((IoCtrl.CommandState) allRecords.get(i)).duration + 1;
            timePart.c = ((IoCtrl.CommandState) allRecords.get(i)).type; //录像类型
            timeParts.add(timePart);
        }
        timeRuleView.setTimePartList(timeParts);
        IoCtrl.CommandState model;
        // Today starts at the latest record and other days at the earliest; both play from the
        // record's start.
        if (allRecords.size() > 0) {
            if (selectedDate.equals(DateUtils.today())) {
                model = (IoCtrl.CommandState) allRecords.get(allRecords.size() - 1);
                currentRecord = model;
                currentRecord.channel = 0;
            } else {
                model = (IoCtrl.CommandState) allRecords.get(0);
                currentRecord = model;
                currentRecord.channel = 0;
            }
            // playCurrentRecord does nothing when the record's playlist has no URL yet.
            playCurrentRecord();
            currentTimeText.setText(TimeRuleView.A(currentRecord.index));
            timeRuleView.setCurrentTime(currentRecord.index);
        } else {
            currentTimeText.setText(TimeRuleView.A(0));
            timeRuleView.setCurrentTime(0);
        }
    }


    /**
     * Runs on a worker thread. Entries 0 to 5 of the queryList result are read as the playlist
     * texts for sequences 1 to 6, so a non-empty result must hold at least six. An empty result
     * leaves the lists, the ruler and the loading dialog as they are.
     */
    private void loadDayRecords() {
        Log.i("aaaaa", "switch day start");
        int year = DateUtils.getYear(selectedDate);
        int month = DateUtils.getMonth(selectedDate);
        int day = DateUtils.getDayOfMonth(selectedDate);
        ArrayList list = hostDevice.obsManager.queryList(year, month, day);
        Log.i("aaaaa", "switch day start2");
        if (!list.isEmpty()) {
            Log.i("aaaaa", "switch day start3");
            int dayCount;
            // Same retention rule as onItemReady: 30, 7 or 3 days by bucket name, deciding whether
            // the morning lists load.
            if (hostDevice.bucketName.contains(StorageProxy.monthBucket)) {
                dayCount = 30;
            } else if (hostDevice.bucketName.contains(StorageProxy.sevenDayBucket)) {
                dayCount = 7;
            } else {
                dayCount = 3;
            }

            String todayStr = DateUtils.today();
            if (DateUtils.getYear(todayStr) == DateUtils.getYear(selectedDate) && DateUtils.getMonth(todayStr) == DateUtils.getMonth(selectedDate)) {
                // Same month: the morning lists load only for days fewer than dayCount before
                // today.
                if ((DateUtils.getDayOfMonth(todayStr) - day) < dayCount) {
                    channelOneRecords = parseRecordList((String) list.get(0), 1);
                    channelThreeRecords = parseRecordList((String) list.get(2), 3);
                    channelFiveRecords = parseRecordList((String) list.get(4), 5);
                }
            } else {
                // Earlier month: the same comparison against the days left in the selected month
                // as in onItemReady.
                if ((dayCount - DateUtils.getDayOfMonth(todayStr) - 1) > (DateUtils.getDaysInMonthAlt(selectedDate) - day)) {
                    channelOneRecords = parseRecordList((String) list.get(0), 1);
                    channelThreeRecords = parseRecordList((String) list.get(2), 3);
                    channelFiveRecords = parseRecordList((String) list.get(4), 5);
                }
            }
            // These lists are assigned from the worker thread; buildPlayUrls merges them into
            // allRecords on the main thread.
            channelTwoRecords = parseRecordList((String) list.get(1), 2);
            channelFourRecords = parseRecordList((String) list.get(3), 4);
            channelSixRecords = parseRecordList((String) list.get(5), 6);
            // true keeps userPaused unchanged while refreshTimeRule picks the first record.
            buildPlayUrls(true);
        }
    }

    /**
     * 播放
     */
    private void playCurrentRecord() {
        // Picks the playlist URL by sequence. An unknown sequence, or a list without a URL, leaves
        // the player untouched.
        String playAvUrl = "";
        switch (currentRecord.sequence) {
            case 1:
                playAvUrl = dayMorningUrl;
                break;
            case 2:
                playAvUrl = dayAfternoonUrl;
                break;
            case 3:
                playAvUrl = weekMorningUrl;
                break;
            case 4:
                playAvUrl = weekAfternoonUrl;
                break;
            case 5:
                playAvUrl = monthMorningUrl;
                break;
            case 6:
                playAvUrl = monthAfternoonUrl;
                break;
        }
        Log.i("aaaaa", "playAvUrl:" + (playAvUrl != null && !playAvUrl.isEmpty()));
        if (playAvUrl != null && !playAvUrl.isEmpty()) {
            int playindex;
            // currentChannel is assigned in the switch selector, so later taps on records of this
            // sequence seek in place instead of reloading.
            switch (currentChannel = currentRecord.sequence) {
                case 1:
                    playindex = channelOneRecords.indexOf(currentRecord);
                    break;
                case 2:
                    playindex = channelTwoRecords.indexOf(currentRecord);
                    break;
                case 3:
                    playindex = channelThreeRecords.indexOf(currentRecord);
                    break;
                case 4:
                    playindex = channelFourRecords.indexOf(currentRecord);
                    break;
                case 5:
                    playindex = channelFiveRecords.indexOf(currentRecord);
                    break;
                case 6:
                    playindex = channelSixRecords.indexOf(currentRecord);
                    break;
                default:
                    playindex = 0;
                    break;
            }
            Log.i("aaaaa", "AllCloudList.size:" + allRecords.size() + "--playindex:" + playindex + "--playtime:" + currentRecord.playOffset + "moveindex:" + currentRecord.channel);
            // The seek target is the record's offset within the playlist plus the seconds already
            // played in it: playOffset 120 and channel 5 give 125 000 ms.
            seekOffsetMs = (currentRecord.playOffset + currentRecord.channel) * 1000;

            MediaItem mediaItem = new MediaItem.Builder()
                    .setUri(playAvUrl)
                    .setLiveConfiguration(new MediaItem.LiveConfiguration.Builder()
                            .setTargetOffsetMs(1000) // 直播延迟
                            .build())
                    .build();
            // Set, prepare, seek, then play, so the seek applies to the new item before playback
            // starts. onIsPlayingChanged then closes the loading dialog and restarts the progress
            // loop.
            player.setMediaItem(mediaItem);
            player.prepare();
            player.seekTo(seekOffsetMs);
            player.play();
        }
    }

    /**
     * 解析m3u8文本中的ts文件，生成录像列表
     * @param morningText m3u8文本
     * @param channel 通道：1、2为3天，3、4为7天，5、6为30天的上午和下午
     * @return
     */
    private ArrayList parseRecordList(String morningText, int channel) {
        // Splits the playlist text on newlines. Six lines or fewer yield an empty list, which
        // callers treat as no recordings for that playlist.
        String[] morningTsArr = morningText.split("\n");
        ArrayList cstates = new ArrayList();
        Log.i("aaaaa", "initcloudlistform3u8 tsarr:" + morningTsArr.length + "channel:" + channel);
        if (morningTsArr.length > 5) {
            int curYear = DateUtils.getYear(selectedDate);
            int curMonth = DateUtils.getMonth(selectedDate);
            int curDay = DateUtils.getDayOfMonth(selectedDate);
            for (int i = 0; i < morningTsArr.length; ++i) {
                String tsLine = morningTsArr[i];
                // Any line containing "ts" is taken as a segment name. Its first character is a
                // hex type, and characters 1 to 6 are HHmmss. Example: a name starting 1083015
                // gives type 1 and 8×3600 + 30×60 + 15 = 30 615 seconds.
                if (tsLine.contains("ts")) {
                    String typeText = tsLine.substring(0, 1);
                    String hourTxt = tsLine.substring(1, 3);
                    String minTxt = tsLine.substring(3, 5);
                    String secondTxt = tsLine.substring(5, 7);
                    int TimeValue = Integer.parseInt(hourTxt) * 60 * 60 + Integer.parseInt(minTxt) * 60 + Integer.parseInt(secondTxt);
                    // One record per segment; each is later sorted among all playlists by its
                    // second-of-day index.
                    IoCtrl.CommandState tmpcloudbean = new IoCtrl.CommandState(TimeValue, Integer.parseInt(typeText, 16), channel, 10, 0);
                    cstates.add(tmpcloudbean);
                    try {
                        if (cstates.size() > 1) {
                            IoCtrl.CommandState prevRecord = (IoCtrl.CommandState) cstates.get(cstates.size() - 2);
                            // The duration comes from the line before the segment, as the whole
                            // seconds from position 8. For the HLS line "#EXTINF:10.000," that is
                            // "10", and for "#EXTINF:8.000," it is "8". A missing previous line
                            // makes the parse throw. The exception is dropped, and the record
                            // keeps the values passed to its constructor.
                            tmpcloudbean.duration = Integer.parseInt(morningTsArr[i - 1].substring(8).split("[.,]")[0]);
                            // playOffset adds up the earlier durations, giving each segment's
                            // start inside its playlist: durations 10, 10 and 8 give offsets 0, 10
                            // and 20.
                            tmpcloudbean.playOffset = prevRecord.playOffset + prevRecord.duration;
                        } else {
                            tmpcloudbean.duration = Integer.parseInt(morningTsArr[i - 1].substring(8).split("[.,]")[0]);
                            tmpcloudbean.playOffset = 0;
                        }
                    } catch (Exception e) {
                    }

                    // The password field gets the HH:mm:ss text of the segment start, and the user
                    // field below gets the segment's URL.
                    tmpcloudbean.password = String.format("%02d:%02d:%02d", Integer.parseInt(hourTxt), Integer.parseInt(minTxt), Integer.parseInt(secondTxt));
                    String bucketName = null;
                    // The bucket follows the channel pairs: 1–2 use the 3-day bucket, 3–4 the
                    // 7-day bucket and 5–6 the 30-day bucket.
                    switch (channel) {
                        case 1:
                        case 2:
                            bucketName = StorageProxy.threeDayBucket;
                            break;
                        case 3:
                        case 4:
                            bucketName = StorageProxy.sevenDayBucket;
                            break;
                        case 5:
                        case 6:
                            bucketName = StorageProxy.monthBucket;
                            break;
                    }
                    //判断是不是海外版本
                    if (CommUtils.getPrefInt(this, "isOversea") == 0) {
                        // With isOversea 0, the URL is built directly from the ipcam.obs.bucketurl
                        // system property, or the built-in pattern, with the bucket put in at its
                        // %s. Segments at or after second 43200 sit under folder 12, earlier ones
                        // under 00, matching the playlist keys.
                        tmpcloudbean.user = String.format(System.getProperty("ipcam.obs.bucketurl", "https://%s.obs.cn-south-1.myhuaweicloud.com") + "/%s/%s/%d%02d/%02d/%s/%s",
                                bucketName, hostDevice.did, AppPrefs.lastRequestTag, curYear, curMonth, curDay, TimeValue >= 43200 ? "12" : "00", tsLine);
                    } else {
                        String objectKey = String.format("%s/%s/%d%02d/%02d/%s/%s", deviceId, AppPrefs.lastRequestTag, DateUtils.getYear(selectedDate), DateUtils.getMonth(selectedDate),
                                DateUtils.getDayOfMonth(selectedDate), TimeValue >= 43200 ? "12" : "00", tsLine);
                        // For any other isOversea value, obsManager signs the object key, which
                        // here uses deviceId and re-reads the date parts from selectedDate.
                        tmpcloudbean.user = hostDevice.obsManager.getSignedUrl(bucketName, objectKey);
                    }
                }
            }
        }
        return cstates;
    }

    /**
     * Builds the event-type filter popup. Its five labels sit at positions 0 to 4, matching
     * filterIndex in refreshEventList. Choosing one writes the label into speedText, stores the
     * position and redraws the list without clearing it.
     */
    private void initSpeedPopup() {
        popupView = View.inflate(this, R.layout.popwindowlayout, null);
        RecyclerView listView = popupView.findViewById(R.id.popup_list_view);
        List<String> options = new ArrayList<>(Arrays.asList(
                getString(R.string.event_filter_all),
                getString(R.string.event_type_recording),
                getString(R.string.event_type_motion),
                getString(R.string.event_type_custom_alarm),
                getString(R.string.event_type_recognition)));
        sensorPopWinAdapter = new SensorPopWinAdapter(this, options, 0);
        LinearLayoutManager layoutManager =new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        listView.setAdapter(sensorPopWinAdapter);

        sensorPopWinAdapter.setListener(new SensorPopWinAdapter.OnSensorSelectedListener() {
            @Override
            public void onSensorSelected(int position) {
                TextView textView = (TextView) popupView.findViewById(R.id.pop_item_name_text);
                speedText.setText(options.get(position));
                Log.i("aaaa", "rv_popwin_list position:" + position);
                // The adapter keeps the highlighted position in step with filterIndex.
                sensorPopWinAdapter.setSelectedPosition(position);
                filterIndex=position;
                refreshEventList(0);
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });
    }

    /**
     * refreshtype 1 empties the five event lists first, which the day changes use; any other value
     * only redraws. For the chosen filter, an empty list shows the empty view in place of the
     * RecyclerView, then the list is handed to updateEventAdapter.
     */
    private void refreshEventList(int refreshtype) {

        if (refreshtype == 1) {
            eventItems.clear();
            typeOneItems.clear();
            typeTwoItems.clear();
            typeThreeItems.clear();
            typeFourItems.clear();
        }
        // A filterIndex outside 0 to 4 matches no case and leaves the views unchanged.
        switch (filterIndex) {
            case 0:
                if (eventItems.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                    eventList.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    eventList.setVisibility(View.VISIBLE);
                }
                updateEventAdapter(eventItems);
                break;
            case 1:
                if (typeOneItems.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                    eventList.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    eventList.setVisibility(View.VISIBLE);
                }
                updateEventAdapter(typeOneItems);
                break;
            case 2:
                if (typeTwoItems.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                    eventList.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    eventList.setVisibility(View.VISIBLE);
                }
                updateEventAdapter(typeTwoItems);
                break;
            case 3:
                if (typeThreeItems.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                    eventList.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    eventList.setVisibility(View.VISIBLE);
                }
                updateEventAdapter(typeThreeItems);
                break;
            case 4:
                if (typeFourItems.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                    eventList.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    eventList.setVisibility(View.VISIBLE);
                }
                updateEventAdapter(typeFourItems);
                break;
        }
    }

    /**
     * 在当前筛选的事件列表中定位正在播放的录像
     * @param highlight 为true时选中该条，否则清除选中
     */
    private void scrollToCurrentRecord(boolean highlight) {
        // Reads the field once so the checks and lookups below use one record.
        IoCtrl.CommandState record = currentRecord;
        if (record == null) {
            return;
        }
        int position;
        switch (filterIndex) {
            case 0:
                position = eventItems.indexOf(record);
                break;
            case 1:
                position = typeOneItems.indexOf(record);
                break;
            case 2:
                position = typeTwoItems.indexOf(record);
                break;
            case 3:
                position = typeThreeItems.indexOf(record);
                break;
            case 4:
                position = typeFourItems.indexOf(record);
                break;
            default:
                position = 0;
                break;
        }
        // indexOf returns −1 when the current filter excludes the record, for example a type-2
        // record under filter 1; then neither the selection nor the scroll changes.
        if (position >= 0) {
            if (highlight) {
                eventAdapter.selectItem(position);
            } else {
                eventAdapter.clearSelection();
            }
            eventList.scrollToPosition(position);
        }
    }

    /**
     * Registers one receiver twice with separate filters. The Context unregisterReceiver call in
     * onDestroy removes every registration of that receiver at once.
     */
    private void registerHeadsetReceiver() {
        //有线耳机监听
        IntentFilter headsetIntentFilter = new IntentFilter();
        headsetIntentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        //蓝牙耳机监听
        IntentFilter bluetoothIntentFilter = new IntentFilter();
        bluetoothIntentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        registerReceiver(headsetReceiver, headsetIntentFilter);
        registerReceiver(headsetReceiver, bluetoothIntentFilter);
    }

    /**
     * This no-argument overload is the activity's own helper; it passes headsetReceiver to the
     * Context method.
     */
    private void unregisterReceiver() {
        unregisterReceiver(headsetReceiver);
    }

    /**
     * Dispatches the clicks of every registered view by view id.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        int id = v.getId();
        int month;
        switch (id) {
            case R.id.calendar_button:
                // Setting resumeNeedsPlay before the picker opens makes onResume restart
                // currentRecord when the date is kept.
                resumeNeedsPlay = true;
                openDaySelector();
                break;
            case R.id.zoom_out_button:
                boolean zoomedOut = timeRuleView.F(1);
                zoomCount++;
                // The button disables itself when F returns false or the counter reaches its
                // bound, and the opposite button is always enabled again. From the start value of
                // 2, a single press reaches 3.
                if (!zoomedOut || zoomCount == 3) {
                    zoomOutButton.setEnabled(false);
                }
                zoomResetButton.setEnabled(true);
                break;

            case R.id.zoom_reset_button:
                boolean zoomedIn = timeRuleView.F(-1);
                zoomCount--;
                if (!zoomedIn || zoomCount == 0) {
                    zoomResetButton.setEnabled(false);
                }
                zoomOutButton.setEnabled(true);
                break;
            case R.id.next_day_button:
                // Today is the upper bound; this button never moves past it.
                if (selectedDate.equals(DateUtils.today())) {
                    IoCtrl.connect(this, getString(R.string.latest_day_reached));
                    return;
                }

                // Only a playing player is stopped here; a paused one keeps its item until the new
                // day's playback replaces it.
                if (player.isPlaying()) {
                    player.stop();
                    player.clearMediaItems();
                }
                followingProgress = false;
                playerContainer.setVisibility(View.VISIBLE);
                playPauseIcon.setImageResource(R.mipmap.ic_playback_paused);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                allRecords.clear();
                channelOneRecords.clear();
                channelTwoRecords.clear();
                channelThreeRecords.clear();
                channelFourRecords.clear();
                channelFiveRecords.clear();
                channelSixRecords.clear();
                dayMorningUrl = null;
                dayAfternoonUrl = null;
                weekMorningUrl = null;
                weekAfternoonUrl = null;
                monthMorningUrl = null;
                monthAfternoonUrl = null;
                currentRecord = null;
                refreshEventList(1);

                // Fixed positions in the yyyy-MM-dd string.
                int year = Integer.parseInt(selectedDate.substring(0, 4));
                month = Integer.parseInt(selectedDate.substring(5, 7));
                int day = Integer.parseInt(selectedDate.substring(8, 10));
                // The last day of a month rolls to the 1st of the next month, and month 12 also
                // bumps the year, so day 31 of month 12 becomes day 1 of month 1. A new month
                // needs fresh availability bytes before indexing.
                if (day == DateUtils.getDaysInMonth(selectedDate)) {
                    int nextMonth;
                    if (month == 12) {
                        nextMonth = 1;
                        year++;
                    } else {
                        nextMonth = month + 1;
                    }
                    selectedDate = String.format("%d-%02d-%02d", year, nextMonth, 1);

                    if (CommUtils.isNetworkConnected(this)) {
                        dayAvailability = hostDevice.obsManager.downloadBytes(hostDevice.did, DateUtils.getYear(selectedDate), DateUtils.getMonth(selectedDate));
                        if (dayAvailability[DateUtils.getDayOfMonth(selectedDate) - 1] == 1) {
                            loadingDialog = new CountdownProgressDialog(this, getString(R.string.please_wait), false, 30);
                            loadingDialog.show();
                            updateLoadingState(0);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    loadDayRecords();
                                }
                            }).start();
                        } else {
                            IoCtrl.connect(this, getString(R.string.no_cloud_records_day));
                            updateLoadingState(1);
                            refreshTimeRule();
                        }
                    } else {
                        updateLoadingState(0);
                        IoCtrl.connect(this, getString(R.string.network_check_connection));
                        refreshTimeRule();
                    }
                } else {
                    // Same month: the stored availability bytes still apply.
                    selectedDate = String.format("%d-%02d-%02d", year, month, day + 1);
                    if (CommUtils.isNetworkConnected(this)) {
                        if (dayAvailability[DateUtils.getDayOfMonth(selectedDate) - 1] == 1) {
                            loadingDialog = new CountdownProgressDialog(this, getString(R.string.please_wait), false, 30);
                            loadingDialog.show();
                            updateLoadingState(0);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    loadDayRecords();
                                }
                            }).start();
                        } else {
                            IoCtrl.connect(this, getString(R.string.no_cloud_records_day));
                            updateLoadingState(1);
                            refreshTimeRule();
                        }
                    } else {
                        updateLoadingState(0);
                        IoCtrl.connect(this, getString(R.string.network_check_connection));
                        refreshTimeRule();
                    }
                }
                dateText.setText(selectedDate);
                break;
            case R.id.previous_day_button:
                int beforeyear = Integer.parseInt(selectedDate.substring(0, 4));
                int beforemonth = Integer.parseInt(selectedDate.substring(5, 7));
                int beforeday = Integer.parseInt(selectedDate.substring(8, 10));
                if (DateUtils.getMonth(DateUtils.today()) > 1) {//不是一月份
                    if (beforeyear == DateUtils.getYear(DateUtils.today()) && beforemonth - 1 == DateUtils.getMonth(DateUtils.today()) && beforeday == 1) {
                        IoCtrl.connect(this, getString(R.string.earliest_month_reached));
                        return;
                    }
                } else {
                    if (beforeyear - 1 == DateUtils.getYear(DateUtils.today()) && 12 == DateUtils.getMonth(DateUtils.today()) && beforeday == 1) {
                        IoCtrl.connect(this, getString(R.string.earliest_month_reached));
                        return;
                    }
                }

                if (player.isPlaying()) {
                    player.stop();
                    player.clearMediaItems();
                }
                followingProgress = false;
                playerContainer.setVisibility(View.VISIBLE);
                playPauseIcon.setImageResource(R.mipmap.ic_playback_paused);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                allRecords.clear();
                channelOneRecords.clear();
                channelTwoRecords.clear();
                channelThreeRecords.clear();
                channelFourRecords.clear();
                channelFiveRecords.clear();
                channelSixRecords.clear();
                dayMorningUrl = null;
                dayAfternoonUrl = null;
                weekMorningUrl = null;
                weekAfternoonUrl = null;
                monthMorningUrl = null;
                monthAfternoonUrl = null;
                currentRecord = null;
                refreshEventList(1);
                // Clears the ruler from the emptied lists before the new date is worked out.
                refreshTimeRule();
                if (beforeday == 1) {
                    int newyear;
                    if (beforemonth == 1) {
                        newyear = beforeyear - 1;
                        month = 12;
                    } else {
                        newyear = beforeyear;
                        month = beforemonth - 1;
                    }
                    // Day 1 steps back to the last day of the previous month, and month 1 goes to
                    // month 12 of the year before. A temporary date on day 1 of that month lets
                    // getDaysInMonth read its length before it is replaced.
                    selectedDate = String.format("%d-%02d-%02d", newyear, month, beforeday);
                    selectedDate = String.format("%d-%02d-%02d", newyear, month, DateUtils.getDaysInMonth(selectedDate));

                    if (CommUtils.isNetworkConnected(this)) {
                        dayAvailability = hostDevice.obsManager.downloadBytes(hostDevice.did, DateUtils.getYear(selectedDate), DateUtils.getMonth(selectedDate));
                        if (dayAvailability[DateUtils.getDayOfMonth(selectedDate) - 1] == 1) {
                            loadingDialog = new CountdownProgressDialog(this, getString(R.string.please_wait), false, 30);
                            loadingDialog.show();
                            updateLoadingState(0);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    loadDayRecords();
                                }
                            }).start();
                        } else {
                            IoCtrl.connect(this, getString(R.string.no_cloud_records_day));
                            updateLoadingState(1);
                        }
                    } else {
                        updateLoadingState(0);
                        IoCtrl.connect(this, getString(R.string.network_check_connection));
                    }
                } else {
                    // Within the same month the stored availability bytes still apply.
                    selectedDate = String.format("%d-%02d-%02d", beforeyear, beforemonth, beforeday - 1);
                    if (CommUtils.isNetworkConnected(this)) {
                        if (dayAvailability[DateUtils.getDayOfMonth(selectedDate) - 1] == 1) {
                            loadingDialog = new CountdownProgressDialog(this, getString(R.string.please_wait), false, 30);
                            loadingDialog.show();
                            updateLoadingState(0);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    loadDayRecords();
                                }
                            }).start();
                        } else {
                            updateLoadingState(1);
                            IoCtrl.connect(this, getString(R.string.no_cloud_records_day));
                        }
                    } else {
                        updateLoadingState(0);
                        IoCtrl.connect(this, getString(R.string.network_check_connection));
                    }
                }
                dateText.setText(selectedDate);
                break;
            case R.id.status_icon:
            case R.id.landscape_volume_icon:
                toggleVolume();
                break;
            case R.id.speed_button:
            case R.id.landscape_speed_text:
                // The tag of speedButton cycles 0 → 1 → 2 → 0 for 1x, 2x and 3x. It is read from
                // speedButton even when the landscape control was pressed, and both icons are
                // updated together, so the two controls stay in step.
                int speedtag = Integer.parseInt(speedButton.getTag().toString());
                if (speedtag == 0) {
                    setPlaybackSpeed(2.0f);
                    speedButton.setTag(1);
                    speedButton.setImageResource(R.drawable.btn_live_speed_2x);
                    landscapeSpeedText.setImageResource(R.mipmap.ic_speed_2x_landscape);
                } else if (speedtag == 1) {
                    setPlaybackSpeed(3.0f);
                    speedButton.setTag(2);
                    speedButton.setImageResource(R.drawable.btn_live_speed_3x);
                    landscapeSpeedText.setImageResource(R.mipmap.ic_speed_3x_landscape);
                } else if (speedtag == 2) {
                    setPlaybackSpeed(1.0f);
                    speedButton.setTag(0);
                    speedButton.setImageResource(R.drawable.btn_live_speed_1x);
                    landscapeSpeedText.setImageResource(R.mipmap.ic_speed_1x_landscape);
                }
                break;
            case R.id.settings_icon:
            case R.id.cloud_settings_bar:
            case R.id.cloud_status_text:
                // Opens the cloud storage screen for this device, passing its did and name.
                Intent configIntent = new Intent(CloudPlaybackActivity.this, CloudStorageActivity.class);
                configIntent.putExtra("did", hostDevice.did);
                configIntent.putExtra("dev_name", hostDevice.name);
                CloudPlaybackActivity.this.startActivity(configIntent);
                break;
            case R.id.action_button:
                handleBack();
                break;
            case R.id.playback_fullscreen_icon:
                // Leaving landscape forces portrait and, after 2 s, returns rotation to the
                // sensor; entering landscape stays locked until changed again.
                if (orientationMode == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        }
                    }, 2000);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                break;
            case R.id.play_pause_icon:
                if (currentRecord == null) {
                    IoCtrl.connect(this, getString(R.string.no_record_selected));
                    return;
                }
                // followingProgress serves as the playing state here: when it is false the button
                // starts playback, otherwise it pauses.
                if (!followingProgress) {
                    playPauseIcon.setImageResource(R.mipmap.ic_playback_playing);
                    userPaused = false;
                } else {
                    userPaused = true;
                    followingProgress = false;
                    playPauseIcon.setImageResource(R.mipmap.ic_playback_paused);
                }
                if (player != null) {
                    if (userPaused) {
                        player.pause();
                    } else {
                        player.play();
                    }
                }
                break;
            case R.id.speed_anchor:
                showSpeedPopup();
                break;
        }
    }

    /**
     * Speed and pitch both take the same factor, so 2x playback also raises the pitch.
     */
    private void setPlaybackSpeed(float speed) {
        PlaybackParameters params = new PlaybackParameters(speed, speed);
        player.setPlaybackParameters(params);
    }
    /**
     * Tag 0 means muted: unmuting restores the saved volume and marks both icons selected. Muting
     * saves the current volume, sets it to 0 and unselects both icons. The tags on both icons are
     * always written together.
     */
    private void toggleVolume() {
        int volume = Integer.parseInt(volumeIcon.getTag().toString());
        if (volume == 0) {
            player.setVolume(playbackSpeed);
            volumeIcon.setSelected(true);
            landscapeVolumeIcon.setSelected(true);
            volumeIcon.setTag(1);
            landscapeVolumeIcon.setTag(1);
        } else {
            playbackSpeed = player.getVolume();
            player.setVolume(0);
            volumeIcon.setSelected(false);
            landscapeVolumeIcon.setSelected(false);
            volumeIcon.setTag(0);
            landscapeVolumeIcon.setTag(0);
        }
    }

    /**
     * Adds or removes FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS together, so landscape video can
     * extend past the system bars and portrait returns to the normal layout.
     */
    private void setFullscreenFlag(boolean enabled) {
        if (enabled) {
            WindowManager.LayoutParams params = this.getWindow().getAttributes();
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN; // 全屏，隐藏状态栏
            this.getWindow().setAttributes(params);

            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            WindowManager.LayoutParams params = this.getWindow().getAttributes();
            params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN; // 退出全屏
            this.getWindow().setAttributes(params);

            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    /**
     * Maps a state to the overlay image and text: 0 is loading, or unreachable when offline; 1 is
     * disconnected; 2 is stream error. Any other value changes nothing.
     */
    private void updateLoadingState(int state) {
        switch (state) {
            case 0:
                if (CommUtils.isNetworkConnected(this)) {
                    loadingGif.setImageResource(R.mipmap.ic_state_loading);
                    loadingText.setText(getString(R.string.video_loading));
                } else {
                    loadingGif.setImageResource(R.mipmap.ic_state_unreachable);
                    loadingText.setText(getString(R.string.network_unavailable));
                }
                break;
            case 1:
                loadingGif.setImageResource(R.mipmap.ic_state_disconnected);
                loadingText.setText(getString(R.string.video_disconnected));
                break;
            case 2:
                loadingGif.setImageResource(R.mipmap.ic_state_stream_error);
                loadingText.setText(getString(R.string.video_stream_error));
                break;
        }
    }

    /**
     * Creates the popup once and then reuses it. It is focusable and outside-touchable with a
     * transparent background, so a tap outside dismisses it.
     */
    private void showSpeedPopup() {
        if (popupWindow == null) {
            popupWindow = new PopupWindow(popupView,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0))); // 透明背景
        }

        popupWindow.showAsDropDown(speedAnchor, 0, 0);

    }

    /**
     * Hiding: in landscape the top bar, bottom panel and side controls slide out and are set to
     * GONE when each animation ends; in portrait only portraitControls does. Showing runs the
     * reverse, making the views visible when the animation starts so they are seen entering.
     */
    private void toggleControls() {
        if (controlsVisible) {
            controlsVisible = false;
            Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.live_view_scale_top_hidden);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The top bar stays in place in portrait, so GONE is applied only in
                    // landscape.
                    if (orientationMode == Configuration.ORIENTATION_LANDSCAPE) {
                        topBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            Animation fadeOutBottomBarAnim = AnimationUtils.loadAnimation(this, R.anim.live_view_scale_bottom_hidden);
            fadeOutBottomBarAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The play icon disappears as soon as the bottom animation starts, not at its
                    // end.
                    playPauseIcon.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (orientationMode == Configuration.ORIENTATION_LANDSCAPE) {
                        bottomPanel.setVisibility(View.GONE);
                    } else {
                        portraitControls.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            Animation fadeOutLandscapeControlsAnim = AnimationUtils.loadAnimation(this, R.anim.live_view_scale_right_hidden);
            fadeOutLandscapeControlsAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (orientationMode == Configuration.ORIENTATION_LANDSCAPE) {
                        landscapeControls.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            if (orientationMode == Configuration.ORIENTATION_LANDSCAPE) {
                topBar.startAnimation(fadeOut);
                bottomPanel.startAnimation(fadeOutBottomBarAnim);
                landscapeControls.startAnimation(fadeOutLandscapeControlsAnim);
            } else {
                portraitControls.startAnimation(fadeOutBottomBarAnim);
            }
        } else {
            controlsVisible = true;
            Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.live_view_scale_top_show);
            fadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (orientationMode == Configuration.ORIENTATION_LANDSCAPE) {
                        topBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            Animation fadeInBottomBarAnim = AnimationUtils.loadAnimation(this, R.anim.live_view_scale_bottom_show);
            fadeInBottomBarAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (orientationMode == Configuration.ORIENTATION_LANDSCAPE) {
                        bottomPanel.setVisibility(View.VISIBLE);
                    } else {
                        portraitControls.setVisibility(View.VISIBLE);
                    }
                    playPauseIcon.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            Animation fadeInLandscapeControlsAnim = AnimationUtils.loadAnimation(this, R.anim.live_view_scale_right_show);
            fadeInLandscapeControlsAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (orientationMode == Configuration.ORIENTATION_LANDSCAPE) {
                        landscapeControls.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            if (orientationMode == Configuration.ORIENTATION_LANDSCAPE) {
                topBar.startAnimation(fadeIn);
                bottomPanel.startAnimation(fadeInBottomBarAnim);
                landscapeControls.startAnimation(fadeInLandscapeControlsAnim);
            } else {
                portraitControls.startAnimation(fadeInBottomBarAnim);
            }
        }
    }

    /**
     * Rebuilds the layout for the given orientation and records it in orientationMode. onResume
     * and onConfigurationChanged call it.
     */
    private void applyOrientation(int orientation) {
        controlsVisible = true;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

            if (null != appBarView) {
                appBarView.setVisibility(View.GONE);
            }

            if (null != toolbar) {
                toolbar.setVisibility(View.GONE);
            }

            if (null != titleText) {
                titleText.setVisibility(View.GONE);
            }

            if (null != backButton) {
                backButton.setVisibility(View.VISIBLE);
            }

            portraitControls.setVisibility(View.GONE);
            landscapeControls.setVisibility(View.VISIBLE);
            setFullscreenFlag(true);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);

            screenWidth = displayMetrics.widthPixels;
            screenHeight = this.getWindow().getDecorView().getRootView().getHeight();
            Log.i("aaaa", "ORIENTATION_land w:" + screenWidth + "--h:" + screenHeight);
            orientationMode = Configuration.ORIENTATION_LANDSCAPE;
            RelativeLayout.LayoutParams landscapePlayerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // Fits 16:9 to the screen height. A 1080 px tall screen gives 1080 / 9 × 16 = 1920; if
            // that is wider than the screen it is kept, otherwise the video takes the screen
            // width. Dividing first rounds down: 1000 px gives 111 × 16 = 1776.
            int videoWidth = screenHeight / 9 * 16;
            int videoHeight = screenHeight;
            if (videoWidth > screenWidth) {
                videoWidth = screenHeight / 9 * 16;
                videoHeight = screenHeight;
            } else {
                videoWidth = screenWidth;
                videoHeight = screenHeight;
            }
            landscapePlayerLayoutParams.width = videoWidth;
            landscapePlayerLayoutParams.height = videoHeight;
            playerView.setLayoutParams(landscapePlayerLayoutParams);
            RelativeLayout.LayoutParams landscapeContainerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            videoWidth = screenWidth;
            videoHeight = screenHeight;
            landscapeContainerLayoutParams.width = videoWidth;
            landscapeContainerLayoutParams.height = videoHeight;
            playerContainer.setLayoutParams(landscapeContainerLayoutParams);
            topBar.setVisibility(View.VISIBLE);
            // bottomPanel moves into gestureContainer, aligned to the bottom over the video. It
            // has to leave its old parent first, or addView throws.
            bottomBar.setVisibility(View.GONE);
            if (bottomPanel != null) {
                ViewGroup parent = (ViewGroup) bottomPanel.getParent();
                if (parent != null) {
                    parent.removeView(bottomPanel);
                }
            }

            // 将 bottomPanel 置底后加入 gestureContainer
            RelativeLayout.LayoutParams bottomBarParams = (RelativeLayout.LayoutParams) bottomPanel.getLayoutParams();

            bottomBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); // 置底
            bottomPanel.setLayoutParams(bottomBarParams);

            gestureContainer.addView(bottomPanel);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            appBarView.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);
            portraitControls.setVisibility(View.VISIBLE);
            landscapeControls.setVisibility(View.GONE);
            topBar.setVisibility(View.VISIBLE);
            bottomPanel.setVisibility(View.VISIBLE);
            setFullscreenFlag(false);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);

            screenWidth = displayMetrics.widthPixels;
            screenHeight = displayMetrics.heightPixels;
            Log.i("aaaa", "ORIENTATION_PORTRAIT w:" + screenWidth + "--h:" + screenHeight);
            orientationMode = Configuration.ORIENTATION_PORTRAIT;
            bottomBar.setVisibility(View.VISIBLE);
            bottomBar.setBackgroundColor(getResources().getColor(com.kwad.sdk.R.color.white));
            RelativeLayout.LayoutParams portraitPlayerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            portraitPlayerLayoutParams.width = screenWidth;
            // The portrait video height is width × 9 / 16: 1080 px wide gives 607.
            portraitPlayerLayoutParams.height = (screenWidth * 9) / 16;
            playerView.setLayoutParams(portraitPlayerLayoutParams);
            playerContainer.setLayoutParams(portraitPlayerLayoutParams);

            if (bottomPanel != null) {
                ViewGroup parent = (ViewGroup) bottomPanel.getParent();
                if (parent != null) {
                    parent.removeView(bottomPanel);
                }
            }

            // 取消置底后将 bottomPanel 加回 portraitContainer
            RelativeLayout.LayoutParams bottomBarParams = (RelativeLayout.LayoutParams) bottomPanel.getLayoutParams();

            // Dropping the bottom rule puts bottomPanel back into the normal flow of
            // portraitContainer.
            bottomBarParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM); // 取消置底
            bottomPanel.setLayoutParams(bottomBarParams);
            portraitContainer.addView(bottomPanel);
        }

        if (gestureBinder != null) {
            if (playerView != null) {
                // Points the gesture binder at playerView again after its size changed.
                gestureBinder.changeTargetView(this, gestureContainer, playerView);
            }
        }

        // Resets zoom tracking; the label stays hidden until the next scale event.
        scaleFactor = 1.00001f;// 重置缩放因子
        zoomLabel.setVisibility(View.GONE);
    }

    /**
     * 打开选择日期的界面
     */
    private void openDaySelector() {
        // Sends the month's availability bytes, the device id, the current date, a cloud flag and
        // type 1. The chosen date comes back to onActivityResult under code 200.
        Intent dayIntent = new Intent(CloudPlaybackActivity.this, SelectDayActivity.class);
        dayIntent.putExtra("flag", dayAvailability);
        dayIntent.putExtra("_did", deviceId);
        dayIntent.putExtra("selday", selectedDate);
        dayIntent.putExtra("iscloudflag", true);
        dayIntent.putExtra("type", 1);
        startActivityForResult(dayIntent, 200);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consumes every touch after passing it to the detector.
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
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

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Only single taps act; the other gesture callbacks return false.
        toggleControls();
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // While stopped, the relayout waits for onResume, which calls applyOrientation with the
        // current configuration.
        if (stopped) {
            return;
        }

        int orientation = this.getResources().getConfiguration().orientation;

        applyOrientation(newConfig.orientation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters here: the device must be found before initViews reads its did, and the
        // views must exist before the player listener, the gesture binder and the date text are
        // set up.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cloud_playback);
        activeInstance = CloudPlaybackActivity.this;
        // The receiver is registered before the early finishes below; onDestroy unregisters it on
        // every path.
        registerHeadsetReceiver();
        isActiveFlag = 1;
        /**
         * 获取单例IpCamManager实例，为空则结束Activity
         */
        ipCamManager = IpCamManager.getInstance();
        Log.i("aaaa", "m_IpCamManager == null----" + (ipCamManager == null));
        if (ipCamManager == null) {
            IoCtrl.connect(this, getString(R.string.service_not_ready));
            finish();
            return;
        } else {
            IpCamManager.isheadflag = true;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        deviceId = getIntent().getStringExtra("did");
        // Without a matching device, the user is sent to the splash screen and setup stops here.
        hostDevice = HostFragment.findDevice(deviceId);
        if (hostDevice == null) {
            startActivity(new Intent(this, SplashScreenActivity.class));
            finish();
            return;
        }
        Log.i("aaaa", "mHostDatas.size:" + HostFragment.devices.size() + "--hostDevBean.did:" + hostDevice.did + "--DID:" + deviceId);
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;

        initViews(orientationMode);
        int videoWidth;
        int videoHeight;
        playerView = (PlayerView)findViewById(R.id.player_view);
       // Portrait 16:9 size taken from the screen width; the same params are later given to
       // playerContainer.
       RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        videoWidth = screenWidth;
        videoHeight = screenWidth * 9 / 16;
        ll.width = videoWidth;
        ll.height = videoHeight;
        playerView.setLayoutParams(ll);

        // 初始化 ExoPlayer
        try {
            // If creation fails, the exception is logged and player stays null.
            player = new ExoPlayer.Builder(this).build();
            playerView.setPlayer(player);
            player.addListener(new  Player.Listener() {
                @Override
                public void onIsPlayingChanged(boolean isplayering) {
                    Player.Listener.super.onIsPlayingChanged(isplayering);
                    // When playback starts, this closes the loading dialog, hides the overlay,
                    // syncs the play icon and the list selection, allows user rotation in portrait
                    // and restarts the progress loop.
                    if (isplayering){
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        if (null != currentRecord) {
                            playerContainer.setVisibility(View.GONE);
                            userPaused = false;
                            followingProgress = true;
                            playPauseIcon.setImageResource(R.mipmap.ic_playback_playing);
                            if (currentRecord.type == 0) {
                                eventAdapter.clearSelection();
                            } else {
                                scrollToCurrentRecord(true);
                            }
                            if (orientationMode == Configuration.ORIENTATION_PORTRAIT) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                            }
                            mainHandler.removeCallbacks(progressRunnable);
                            mainHandler.post(progressRunnable);
                            Log.i("aaaaa", "file toal duration:" + player.getCurrentPosition());
                        }
                    }
                }

                @Override
                public void onPlaybackStateChanged(int state) {
                    // On STATE_ENDED: if the current record is the last of the day, playback ends
                    // with overlay state 2. Otherwise the next record in allRecords has its
                    // playlist loaded and plays from its start.
                    if (state == Player.STATE_ENDED && !allRecords.isEmpty()) {
                        if (currentRecord.equals(allRecords.get(allRecords.size() - 1))) {
                            IoCtrl.connect(CloudPlaybackActivity.this, getString(R.string.playback_finished));
                            updateLoadingState(2);
                            currentRecord = null;
                            followingProgress = false;
                            playPauseIcon.setImageResource(R.mipmap.ic_playback_paused);
                            eventAdapter.clearSelection();
                        } else {
                            int index = allRecords.indexOf(currentRecord) + 1;
                            if (index <= allRecords.size()) {
                                currentRecord = (IoCtrl.CommandState) allRecords.get(index);
                                currentRecord.channel = 0;

                                if (player != null) {
                                    player.stop();
                                    player.clearMediaItems();
                                }
                                if (loadingDialog == null) {
                                    loadingDialog = new CountdownProgressDialog(CloudPlaybackActivity.this, getString(R.string.please_wait), false, 30);
                                    loadingDialog.show();
                                }
                                Log.i("aaaaa", "切换文件时间:" + currentRecord.index + "--movetime:" + currentRecord.channel + "--channel:" + currentRecord.sequence + "--playtime:" + currentRecord.playOffset);
                                playCurrentRecord();
                            } else {
                                eventAdapter.clearSelection();
                                IoCtrl.connect(CloudPlaybackActivity.this, getString(R.string.playback_finished));
                                updateLoadingState(2);
                                currentRecord = null;
                                followingProgress = false;
                                playPauseIcon.setImageResource(R.mipmap.ic_playback_paused);
                            }
                        }
                    }
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // A live item that fell behind its window is prepared again at its default
                    // position; the error message is shown in every case.
                    if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                        player.seekToDefaultPosition();
                        player.prepare();
                    }
                    Log.i("aaaaa", "videoview OnError:" + error.errorCode);
                    IoCtrl.connect(CloudPlaybackActivity.this, getString(R.string.video_play_error));
                }

                @Override
                public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
                    Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);


                    long currentPositionMs = newPosition.positionMs;
                    Log.i("aaaa" ,"" );
                }

            });
        } catch (Exception e) {
            Log.i("aaaa", "播放器初始化失败: " + e.getMessage());
        }

        // 配置 playercontainer 的 LayoutParams
        playerContainer.setLayoutParams(ll);

        // The binder wraps playerView for pinch zoom inside gestureContainer. Events other than
        // scaling reach the same gesture detector, so taps still toggle the controls.
        gestureBinder = GestureViewBinder.bind(this, gestureContainer, playerView);
        gestureBinder.setFullGroup(true);
        gestureBinder.setOnScaleListener(new GestureViewBinder.OnScaleListener() {
            @Override
            public void onOtherEvent(MotionEvent motionEvent) {
                Log.i("gestureViewBinder", "motionEvent = " + motionEvent);
                gestureDetector.onTouchEvent(motionEvent);
            }

            @Override
            public void onScale(float s) {
                Log.i("gestureViewBinder", "scale = " + s);
                scaleFactor = s;
                // At exactly the unzoomed value, a check one second later hides the label if no
                // new scale arrived in between.
                if (scaleFactor == 1.00001f) {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (scaleFactor == 1.00001f) { // 无缩放操作，隐藏X倍数显示
                                zoomLabel.setVisibility(View.GONE);
                            }
                        }
                    }, 1000); // 1秒延迟检测
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 更新 X 倍数显示
                        if (scaleFactor >= 1.00001f) {
                            zoomLabel.setVisibility(View.VISIBLE);
                            // The label shows one decimal place, so 1.53 becomes 1.5X.
                            zoomLabel.setText(String.format("%.1f", scaleFactor) + "X");
                        }
                    }
                });
            }

            @Override
            public void onSingleTapUp() {
                toggleControls();
            }
        });


        // The screen always opens on today.
        selectedDate = DateUtils.today();
        dateText.setText(selectedDate);

        if (CommUtils.isNetworkConnected(this)) {
            if (null != hostDevice.obsManager) {
                dayAvailability = hostDevice.obsManager.downloadBytes(hostDevice.did, DateUtils.getYear(selectedDate), DateUtils.getMonth(selectedDate));
                // A null availability array is treated here as no recordings.
                if (dayAvailability != null && dayAvailability[DateUtils.getDayOfMonth(selectedDate) - 1] == 1) {
                    loadingDialog = new CountdownProgressDialog(this, getString(R.string.please_wait), false, 30);
                    loadingDialog.show();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            loadDayRecords();
                        }
                    }).start();
                    // Installs the ruler listener at once. With allRecords still empty it only
                    // sets time 0; buildPlayUrls calls it again once the records arrive.
                    refreshTimeRule();
                } else {
                    IoCtrl.connect(this, getString(R.string.no_cloud_records_day));
                    emptyView.setVisibility(View.VISIBLE);
                    updateLoadingState(1);
                    currentTimeText.setText(TimeRuleView.A(0));
                    timeRuleView.setCurrentTime(0);
                    refreshTimeRule();
                }
            } else {
                // Without an obsManager, ensureCloudAuth is requested and the day shows as empty.
                QuickstartPreferences.getInstance().ensureCloudAuth();
                IoCtrl.connect(this, getString(R.string.no_cloud_records_day));
                updateLoadingState(1);
                currentTimeText.setText(TimeRuleView.A(0));
                timeRuleView.setCurrentTime(0);
                refreshTimeRule();
            }
        } else {
            IoCtrl.connect(this, getString(R.string.network_check_connection));
            currentTimeText.setText(TimeRuleView.A(0));
            timeRuleView.setCurrentTime(0);
            refreshTimeRule();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activeInstance = null;
        unregisterReceiver();
        isActiveFlag = 0;
        // The progress loop is removed before the release because the loop checks only for a null
        // player, and release leaves the field set.
        mainHandler.removeCallbacks(progressRunnable);

        if (player != null) {
            player.release();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always goes through handleBack. In landscape the key is consumed so only the
        // rotation happens; in portrait it also reaches the default handling after finish() was
        // requested.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (orientationMode != Configuration.ORIENTATION_PORTRAIT) {
                handleBack();
                return true;
            } else {
                handleBack();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Skipped while exiting, since handleBack has already stopped the player.
        if (exiting) {
            return;
        }
        // Above API N the pause happens at once; on N and below it is delayed 500 ms and cancelled
        // by onResume, so short interruptions keep playing.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            if (player != null && player.isPlaying() && null != currentRecord) {
                userPaused = true;
                followingProgress = false;
                playPauseIcon.setImageResource(R.mipmap.ic_playback_paused);
                resumeNeedsPlay = true;
                player.pause();
                Log.i("aaaa", "onPause pausePlay");
            }
        } else {
            mainHandler.postDelayed(pausePlayRunnable, 500);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        stopped = false;
        // Relayout for the current orientation, because onConfigurationChanged skips it while
        // stopped.
        applyOrientation(this.getResources().getConfiguration().orientation);

        if (null != hostDevice && null != hostDevice.obsManager) {
            // Attaches the StorageProxy listener again after handleBack removed it.
            hostDevice.obsManager.setListener(this);
        }
        if (null != pausePlayRunnable) {
            mainHandler.removeCallbacks(pausePlayRunnable);
        }
        // 根据云存储状态显示文字和背景
        int cloudstatus = Integer.parseInt(hostDevice.cloudstatus);
        switch (cloudstatus) {
            case 0:
                cloudStatusText.setText(getString(R.string.cloud_status_in_service));
                cloudStatusText.setBackground(getResources().getDrawable(R.drawable.juxing_color_green));
                break;
            case -1:
                cloudStatusText.setText(getString(R.string.cloud_status_expired));
                cloudStatusText.setBackground(getResources().getDrawable(R.drawable.juxing_gray));
                break;
            case -2:
                cloudStatusText.setText(getString(R.string.cloud_status_not_subscribed));
                cloudStatusText.setBackground(getResources().getDrawable(R.drawable.juxing_color_blue));
                break;
            case -4:
                cloudStatusText.setText(getString(R.string.cloud_status_not_activated));
                cloudStatusText.setBackground(getResources().getDrawable(R.drawable.juxing_color_red));
                break;
        }

        // After a pause that interrupted playback, the playlist is reloaded and playback resumes
        // at playOffset + channel, with a loading dialog shown until playback starts.
        if (resumeNeedsPlay) {
            resumeNeedsPlay = false;
            Log.i("aaaa", "onresume curevent2222:" + currentRecord);
            if (null != currentRecord) {
                playCurrentRecord();
                playPauseIcon.setImageResource(R.mipmap.ic_playback_playing);
                userPaused = false;
                loadingDialog = new CountdownProgressDialog(this, getString(R.string.please_wait), false, 30);
                loadingDialog.show();
            }
        }

        // followingProgress stays false until onIsPlayingChanged sets it, so the ruler waits for
        // real playback.
        followingProgress = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Marks the screen as stopped so configuration changes wait for onResume.
        stopped = true;
    }

    /**
     * Anchor of the event-type popup; speedText shows the label chosen there.
     */
    private LinearLayout speedAnchor;
    private TextView speedText;


    /**
     * Binds the views and click listeners, routes the toolbar's back button to handleBack, and
     * builds the event adapter over eventItems with the current date and handler.
     */
    private void initViews(int targetOrientation) {
        appBarView = findViewById(R.id.divider_view);
        toolbar = findViewById(R.id.toolbar);
        titleText = findViewById(R.id.title_text);
        titleText.setText(R.string.cloud_playback_title);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_toolbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
        headerContainer = findViewById(R.id.video_container);
        /**
         * 根据状态栏和导航栏的高度设置 headerContainer 的边距
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(headerContainer, new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                    Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                    Insets navigationBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
                    // 设置 headerContainer 的上下边距
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                    layoutParams.topMargin = systemBars.top;
                    layoutParams.bottomMargin = navigationBars.bottom;
                    v.setLayoutParams(layoutParams);
                    return insets.consumeSystemWindowInsets();
                }
            });
        }
        portraitContainer = findViewById(R.id.portrait_container);
        dateText = findViewById(R.id.date_text);
        previousDayButton = findViewById(R.id.previous_day_button);
        nextDayButton = findViewById(R.id.next_day_button);
        playPauseIcon = findViewById(R.id.play_pause_icon);

        calendarButton = findViewById(R.id.calendar_button);
        calendarButton.setOnClickListener(this);
        zoomInButton = findViewById(R.id.zoom_in_button);
        zoomInButton.setOnClickListener(this);
        zoomOutButton = findViewById(R.id.zoom_out_button);
        zoomOutButton.setOnClickListener(this);
        zoomResetButton = findViewById(R.id.zoom_reset_button);
        zoomResetButton.setOnClickListener(this);
        bottomPanel = findViewById(R.id.playback_bottom_panel);
        previousDayButton.setOnClickListener(this);
        nextDayButton.setOnClickListener(this);
        playPauseIcon.setOnClickListener(this);
        portraitControls = findViewById(R.id.bottom_panel);
        speedIcon = findViewById(R.id.record_button);
        speedIcon.setOnClickListener(this);
        speedButton = findViewById(R.id.speed_button);
        speedButton.setOnClickListener(this);
        volumeIcon = findViewById(R.id.status_icon);
        volumeIcon.setOnClickListener(this);
        volumeIcon.setSelected(true);
        landscapeControls = findViewById(R.id.footer_layout);
        landscapeSpeedIcon = findViewById(R.id.focus_icon);
        landscapeSpeedIcon.setOnClickListener(this);
        landscapeSpeedText = findViewById(R.id.landscape_speed_text);
        landscapeSpeedText.setOnClickListener(this);
        landscapeVolumeIcon = findViewById(R.id.landscape_volume_icon);
        landscapeVolumeIcon.setOnClickListener(this);
        landscapeVolumeIcon.setSelected(true);
        fullscreenIcon = findViewById(R.id.playback_fullscreen_icon);
        fullscreenIcon.setOnClickListener(this);
        cloudStatusText = findViewById(R.id.cloud_status_text);
        cloudStatusText.setOnClickListener(this);
        timeRuleView = findViewById(R.id.time_rule_view);
        currentTimeText = findViewById(R.id.current_time_text);
        gestureContainer = findViewById(R.id.camera_container);
        zoomLabel = findViewById(R.id.info_text);
        settingsIcon = findViewById(R.id.settings_icon);
        cloudSettingsBar = findViewById(R.id.cloud_settings_bar);
        loadingGif = findViewById(R.id.loading_gif);
        loadingText = findViewById(R.id.loading_text);
        backButton = findViewById(R.id.action_button);
        backButton.setOnClickListener(this);
        cloudSettingsBar.setOnClickListener(this);
        settingsIcon.setOnClickListener(this);
        fullscreenIcon = findViewById(R.id.playback_fullscreen_icon);
        fullscreenIcon.setOnClickListener(this);
        topBar = findViewById(R.id.main_layout);
        bottomBar = findViewById(R.id.playback_bottom_bar);
        playerContainer = findViewById(R.id.loading_layout);
        // Languages ending in "zh" get the Chinese top-up image; all others get the English one.
        String language = getResources().getConfiguration().locale.getLanguage();
        if (language.endsWith("zh")) {
            settingsIcon.setImageResource(R.drawable.btn_top_up_ch);
        } else {
            settingsIcon.setImageResource(R.drawable.btn_top_up_en);
        }
        speedAnchor=findViewById(R.id.speed_anchor);
        speedAnchor.setOnClickListener(this);
        speedText=findViewById(R.id.speed_text);
        emptyView = findViewById(R.id.event_empty_view);
        eventList = findViewById(R.id.event_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        eventList.setLayoutManager(layoutManager);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        // The same per-device pref that updateEventAdapter reads, read once for the initial
        // adapter.
        int mode = AppPrefs.getInt(this, hostDevice.did + "_265cloudvideoflag");
        eventAdapter = new CloudPlaybackEventAdapter(this, hostDevice, eventItems, mode == 1, selectedDate, mainHandler);
        eventAdapter.setOnPlaybackClickListener(this);
        eventList.setAdapter(eventAdapter);
        // initSpeedPopup runs last; its selection listener writes to speedText, which is bound
        // above.
        initSpeedPopup();
    }
}
