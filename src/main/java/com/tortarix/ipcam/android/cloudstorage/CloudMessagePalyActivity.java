/*
 * Plays cloud-stored video records one at a time with ExoPlayer, next to a list of those records
 * that can be filtered by detection type. onCreate reads the start index, list type, day and
 * device id from the intent. initViews then builds the filter popup, the record list, the player
 * and its listener. playCurrent loads currentItem's user string as the media URI. List taps and
 * the prev/next buttons change position and currentItem before calling playCurrent, while player
 * callbacks and a 100 ms Handler loop feed updateProgress. The static cloudMessageList refers to
 * one of CloudNotifyFragment's record lists and is the list the adapter shows; applyOrientation
 * switches the layout between a fullscreen landscape player and a 16:9 portrait player.
 */
package com.tortarix.ipcam.android.cloudstorage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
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
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.adapter.CloudMessagePalyAdapter;
import com.tortarix.ipcam.android.adapter.SensorPopWinAdapter;
import com.tortarix.ipcam.android.adapter.VerticalSeekBar;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.mains.fragment.CloudNotifyFragment;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import app.ui.CountdownProgressDialog;

import app.util.AppPrefs;
import app.util.CommUtils;
import app.util.WindowUtil;

/**
 * Every clickable control registers this activity as its listener, and onClick dispatches on the
 * view id.
 */
public class CloudMessagePalyActivity extends AppCompatActivity implements View.OnClickListener {

    // 播放器核心
    private ExoPlayer player;
    /**
     * Comes from the "did" extra and is used only to look up hostDev through
     * HostFragment.findDevice.
     */
    private String deviceId;
    /**
     * Passed to the list adapter; its did field also builds the preferences key read in
     * initRecycler.
     */
    private HostDevBean hostDev;
    /**
     * Comes from the "search_day" extra; it is shown in dateText and handed to the adapter.
     */
    private String searchDay;
    // 播放状态跟踪
    private final Handler handler = new Handler();
    /**
     * Set by releasePlayer just before finish(), so the onPause that follows does not repeat the
     * stop and clear.
     */
    private boolean finishing = false;
    /**
     * True once the player reports STATE_ENDED and the media item has been cleared. Play/pause and
     * seek-release check it and reload the clip through playCurrent instead of calling play().
     */
    private boolean playbackEnded = false; // 标记播放是否结束

    /**
     * Obtained in initViews and used by the volume bar to read and set the STREAM_MUSIC level.
     */
    private AudioManager audioManager = null;
    /**
     * The record being played. Its user field is the media URI and its password field is shown as
     * the title; bitrate is set to 0 on each load and to the seek target in milliseconds after a
     * drag.
     */
    private IoCtrl.CommandState currentItem;

    // 进度条相关
    private SeekBar progressSeekBar;

    // 播放控制按钮
    private ImageView playPauseButton;
    private TextView prevButton, nextButton;
    private ImageButton backButton, fullscreenButton;
    /**
     * Created only when null and set back to null when playing starts or an error arrives, so
     * repeated playCurrent calls never stack dialogs.
     */
    private CountdownProgressDialog loadingDialog = null;

    /**
     * Its range is 0 to the STREAM_MUSIC maximum, so a progress value is a system volume step, not
     * a percentage.
     */
    private VerticalSeekBar volumeSeekBar;

    // 布局容器
    private RelativeLayout playerContainer;
    private RelativeLayout topBar, bottomBar;
    private PlayerView playerView;
    private TextView titleText, currentTimeText, totalTimeText;
    private LinearLayout bottomControls;
    private RelativeLayout toolbarLayout;

    // 时间格式化相关
    private StringBuilder formatterBuilder;
    private Formatter formatter;
    private TextView volumeIcon;
    private TextView dateText, countText;
    private LinearLayout emptyView;
    public CloudMessagePalyAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * Raw static list assigned by reference to one of CloudNotifyFragment's lists, so it is the
     * same object the adapter was given; elements are cast to IoCtrl.CommandState when read.
     */
    public static ArrayList cloudMessageList = new ArrayList<>();
    private LinearLayout sensorButton;
    private TextView sensorText;
    private RecyclerView popupRecycler;
    private View popupView;
    private PopupWindow popupWindow;
    private ImageView rotateButton;
    /**
     * Index of currentItem in cloudMessageList. It starts from the "postion" extra and becomes -1
     * after refreshList if the newly chosen list does not contain currentItem.
     */
    private int position;
    private SensorPopWinAdapter sensorAdapter;
    private long unusedTimestamp = 0;
    /**
     * Set in onPause and cleared in onResume. While it is set, onConfigurationChanged ignores
     * rotations and onResume knows it must restart playback.
     */
    private boolean paused = false;

    int screenWidth = 0;  // 屏幕宽
    int screenHeight = 0; // 屏幕高
    /**
     * The orientation last applied. onClick and toggleControls branch on it, and the player
     * listener checks it before unlocking rotation.
     */
    private int orientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Separate flags let each orientation remember whether its own controls were hidden.
     */
    private boolean landControlsVisible = true;
    private boolean portraitControlsVisible = true;
    /**
     * 0 means all records, 1 to 3 mean detection types one to three, and 4 selects
     * typeFiveRecords. The same value is the index into the popup's titleList.
     */
    private int listType = 0;

    /**
     * 释放播放器并结束 Activity
     */
    private void releasePlayer() {
        // Stop and clearMediaItems run before release, and the field is nulled so later callbacks
        // and the progress loop see no player.
        if (player != null) {
            player.stop(); // 关键：先停止流
            player.clearMediaItems(); // 清空媒体项
            player.release(); // 释放底层资源
            player = null;
        }
        // Marked before finish() so that onPause, which runs as a result of finishing, skips its
        // stop and clear.
        finishing = true;
        finish();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        RelativeLayout rootLayout = findViewById(R.id.root_layout);
        // Only on VANILLA_ICE_CREAM and newer does the root layout get margins from onApplyInsets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // 处理 WindowInsets，为视图设置边距，避开系统栏
            ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insets) -> onApplyInsets(v, insets));
        }
        // Read here because the player listener and toggleControls branch on it before any
        // configuration change arrives.
        orientation = getResources().getConfiguration().orientation;
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

        toolbarLayout = findViewById(R.id.top_bar_view);

        prevButton = findViewById(R.id.btn_prev);
        nextButton = findViewById(R.id.btn_next);
        playPauseButton = findViewById(R.id.btn_play_pause);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);

        // 初始化视图引用
        topBar = findViewById(R.id.title_bg);
        bottomBar = findViewById(R.id.title_bar);
        bottomControls = findViewById(R.id.time_control);
        // 设置全屏按钮点击事件
        rotateButton = findViewById(R.id.fullscreen_swap_button);
        rotateButton.setOnClickListener(this);
        backButton = findViewById(R.id.back_button);
        // 设置全屏按钮点击事件
        fullscreenButton = findViewById(R.id.fullscreen_button);

        // 初始化 PlayerView
        playerView = findViewById(R.id.exo_player_view);
        playerContainer = findViewById(R.id.player_parent);
        // 时间显示
        currentTimeText = findViewById(R.id.current_time);
        totalTimeText = findViewById(R.id.total_time);

        // 初始化进度条
        progressSeekBar = findViewById(R.id.progress_seekbar);
        // Progress values are treated as milliseconds elsewhere (setProgress(positionMs),
        // formatTime(progress)), so this max makes the bar span 0 to 10 000 ms, which is 10
        // seconds.
        progressSeekBar.setMax(10000); // 总时长
        titleText = findViewById(R.id.title_text);
        progressSeekBar.setOnSeekBarChangeListener(seekBarListener);

        backButton.setOnClickListener(this);
        fullscreenButton.setOnClickListener(this);
        playerContainer.setOnClickListener(this);

        dateText = findViewById(R.id.date_text);
        dateText.setText(searchDay);
        countText = findViewById(R.id.count_text);
        emptyView = findViewById(R.id.empty_view);
        sensorButton = findViewById(R.id.sensor_button);
        sensorButton.setOnClickListener(this);
        sensorText = findViewById(R.id.sensor_text);
        // Inflated once and reused each time showSensorPopup opens the window.
        popupView = View.inflate(this, R.layout.popwin_sensor_menu_list, null);
        popupRecycler = popupView.findViewById(R.id.rv_popwin_list);
        // Must run before initRecycler, because it sets cloudMessageList from listType and the
        // adapter is built from that list.
        initSensorPopup();
        initRecycler();
        // Produces "found-label:N records-label", where N is the size of the list chosen by
        // initSensorPopup.
        String countTextSt = String.format("%s:%d %s", getString(R.string.dh_found), cloudMessageList.size(), getString(R.string.cloud_records_found));
        countText.setText(countTextSt);
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager manage = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manage.getDefaultDisplay();
        display.getMetrics(dm);
        screenWidth = dm.widthPixels;
        // 根据16:9计算高度
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.width = screenWidth;
        // Integer 16:9 height: a width of 1080 gives 1080 * 9 / 16 = 607.
        lp.height = screenWidth * 9 / 16;
        playerView.setLayoutParams(lp);
        // 初始化播放器
        try {
            // Construction and listener setup share the try, so a failure leaves player null and
            // only logs the message.
            player = new ExoPlayer.Builder(this).build();
            playerView.setPlayer(player);

            // 播放器监听
            player.addListener(new Player.Listener() {

                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                    Player.Listener.super.onIsPlayingChanged(isPlaying);
                    // Reacts only to the switch into playing; pauses and stops need no handling
                    // here.
                    if (isPlaying) {
                        Log.i("aaaa", "MediaPlayer Playing:" + currentItem.password);
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        // In portrait the orientation request is released to USER once video
                        // actually plays, so the user can then rotate into landscape.
                        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                        }
                        // Starts the 100 ms progressUpdater loop, which keeps running while player
                        // is non-null.
                        handler.post(progressUpdater);
                    }
                }

                @Override
                public void onPlaybackStateChanged(int state) {
                    // On natural end the item is stopped and cleared. The bar is pinned to its end
                    // and playbackEnded is set, so the next play or seek reloads via playCurrent.
                    if (state == Player.STATE_ENDED) {
                        Log.i("aaaa", "MediaPlayer playend");
                        Log.i("aaaa", "MediaPlayer playend no file");
                        if (player != null) {
                            player.stop(); // 关键：先停止流
                            player.clearMediaItems(); // 清空媒体项
                        }
                        playPauseButton.setImageResource(R.mipmap.player_play_btn_icon);
                        IoCtrl.connect(CloudMessagePalyActivity.this, getString(R.string.end_of_playback));
                        progressSeekBar.setProgress(10000);
                        playbackEnded = true;
                        // Removes the list highlight because no record is loaded any more.
                        adapter.clearSelection();
                    }
                }

                @Override
                public void onPlayerError(@NonNull PlaybackException error) {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // Only error code 1002 triggers a stop, a return to the default position and a
                    // new prepare. Every error, including this one, shows the playback-error text.
                    if (error.errorCode == 1002) {
                        player.stop(); // 关键：先停止流
                        player.seekToDefaultPosition(); // 回到默认位置
                        player.prepare(); // 重新准备
                    }
                    Log.i("aaaaa", "videoview OnError:" + error.errorCode);
                    IoCtrl.connect(CloudMessagePalyActivity.this, getString(R.string.alarm_video_play_error));
                }

                @Override
                public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition, @NonNull Player.PositionInfo newPosition, int reason) {
                    Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
                    long currentPositionMs = newPosition.positionMs;
                    Log.i("aaaa", "currentPositionMs:" + currentPositionMs);
                    // Seeks and other jumps move the bar immediately instead of waiting for the
                    // next 100 ms tick. No update happens before a record is chosen or after
                    // release.
                    if (currentItem == null || player == null) return;
                    // 只有在用户未手动拖动时才更新进度条
                    updateProgress(currentPositionMs);
                }
            });
        } catch (Exception e) {
            Log.i("aaaa", "播放器初始化失败: " + e.getMessage());
        }
        volumeIcon = findViewById(R.id.volume_icon);
        volumeIcon.setOnClickListener(this);
        volumeSeekBar = findViewById(R.id.volume_vertical_seekbar);

        // 获取系统支持的音量范围
        int musicMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // 进度条范围为 0-musicMax
        volumeSeekBar.setMax(musicMax);
        volumeSeekBar.setProgress(currentVolume);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int volumePercent, boolean fromUser) {
                // 动态更新音量图标（静音/有声）
                if (volumePercent == 0) {
                    AppPrefs.setTextViewDrawable(CloudMessagePalyActivity.this, volumeIcon, R.mipmap.player_volume_off_icon); // 静音图标
                } else {
                    AppPrefs.setTextViewDrawable(CloudMessagePalyActivity.this, volumeIcon, R.mipmap.player_volume_icon); // 有声图标
                }

                // 进度值即 STREAM_MUSIC 原生值（0-musicMax）
                int stream = AudioManager.STREAM_MUSIC;
                // The bar value is already a STREAM_MUSIC step, so it is passed unchanged.
                int streamValue = volumePercent;
                // 设置系统音量
                if (audioManager != null) {
                    // FLAG_SHOW_UI also shows the system volume panel on every change.
                    audioManager.setStreamVolume(stream, streamValue, AudioManager.FLAG_SHOW_UI);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // During onCreate currentItem is still null at this point, so this call does nothing;
        // onCreate starts playback after it assigns currentItem.
        playCurrent();
    }

    /**
     * 设置全屏窗口
     *
     * @param flag true-全屏，false-退出全屏
     */
    private void setFullscreenWindow(boolean flag) {
        // true hides the system bars for landscape, and false shows them again for portrait.
        if (flag) {
            WindowUtil.hideSystemBars(getWindow());
        } else {
            WindowUtil.showSystemBars(getWindow());
        }
    }

    /**
     * 初始化接警记录列表
     */
    private void initRecycler() {
        recyclerView = findViewById(R.id.rv_record_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // A stored value of 1 under the key hostDev.did + "_265cloudvideoflag" becomes the boolean
        // passed to the adapter; any other value, including a missing one, becomes false.
        int cloudVideoFlag = AppPrefs.getInt(this, hostDev.did + "_265cloudvideoflag");
        adapter = new CloudMessagePalyAdapter(this, hostDev, cloudMessageList, cloudVideoFlag == 1, searchDay, handler);
        recyclerView.setAdapter(adapter);
        adapter.setOnPlaybackClickListener(new CloudMessagePalyAdapter.OnPlaybackClickListener() {
            @Override
            public void onPlaybackClick(IoCtrl.CommandState record, int position) {
                // Without a network connection the current clip keeps playing and only a message
                // is shown.
                if (CommUtils.isNetworkConnected(CloudMessagePalyActivity.this)) {
                    if (player != null) {
                        player.stop(); // 关键：先停止流
                        player.clearMediaItems(); // 清空媒体项
                    }
                    // Stored so that prev/next continue from the tapped record.
                    CloudMessagePalyActivity.this.position = position;
                    currentItem = record;
                    playCurrent();
                } else {
                    IoCtrl.connect(CloudMessagePalyActivity.this, getString(R.string.network_unavailable));
                }
            }
        });
    }

    /**
     * 初始化侦测类型
     */
    private void initSensorPopup() {
        // The order must match listType: index 0 is all types and 1 to 4 are the detection types,
        // so one index drives both the label and the chosen list.
        List<String> titleList = new ArrayList<String>(Arrays.asList(
                getString(R.string.cloud_storage_all_type),
                getString(R.string.sensor_detect_one), getString(R.string.sensor_detect_two),
                getString(R.string.sensor_detect_three), getString(R.string.sensor_detect_four)
        ));
        sensorAdapter = new SensorPopWinAdapter(CloudMessagePalyActivity.this, titleList, 0);
        LinearLayoutManager layoutManager = new LinearLayoutManager(CloudMessagePalyActivity.this);
        popupRecycler.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        popupRecycler.setAdapter(sensorAdapter);
        // A listType outside 0 to 4 (the intent default is -1) matches no case, leaving
        // cloudMessageList and the label unchanged.
        switch (listType) {
            case 0:
                sensorText.setText(getString(R.string.cloud_storage_all_type));
                sensorAdapter.setSelectedPosition(0);
                cloudMessageList = CloudNotifyFragment.allRecords;
                break;
            case 1:
                sensorText.setText(getString(R.string.sensor_detect_one));
                sensorAdapter.setSelectedPosition(1);
                cloudMessageList = CloudNotifyFragment.typeOneRecords;
                break;
            case 2:
                sensorText.setText(getString(R.string.sensor_detect_two));
                sensorAdapter.setSelectedPosition(2);
                cloudMessageList = CloudNotifyFragment.typeTwoRecords;
                break;
            case 3:
                sensorText.setText(getString(R.string.sensor_detect_three));
                sensorAdapter.setSelectedPosition(3);
                cloudMessageList = CloudNotifyFragment.typeThreeRecords;
                break;
            case 4:
                sensorText.setText(getString(R.string.sensor_detect_four));
                sensorAdapter.setSelectedPosition(4);
                // Index 4 maps to typeFiveRecords, not to a fourth-type list.
                cloudMessageList = CloudNotifyFragment.typeFiveRecords;
                break;
        }
        sensorAdapter.setListener(new SensorPopWinAdapter.OnSensorSelectedListener() {
            @Override
            public void onSensorSelected(int position) {
                // Picking the entry that is already selected only closes the popup, with no
                // refresh.
                if (position == sensorAdapter.getSelectedPosition()) {
                    if (popupWindow != null)
                        popupWindow.dismiss();
                    return;
                }
                TextView textView = findViewById(R.id.sensor_title);
                sensorText.setText(titleList.get(position));
                Log.i("aaaa", "rv_popwin_list position:" + position);
                sensorAdapter.setSelectedPosition(position);
                // listType must change before refreshList, which switches on it to pick the new
                // list.
                listType = position;
                refreshList();
                if (popupWindow != null)
                    popupWindow.dismiss();
            }
        });
    }

    /**
     * 播放当前中的媒体
     */
    private void playCurrent() {
        if (currentItem != null) {
            // A dialog already open from an earlier load is reused rather than replaced.
            if (loadingDialog == null) {
                loadingDialog = new CountdownProgressDialog(CloudMessagePalyActivity.this, getString(R.string.startBuffering), false);
                loadingDialog.show();
            }
            titleText.setText(currentItem.password);
            // Resets the stored seek position because every load starts from the beginning.
            currentItem.bitrate = 0;
            // The total time is always formatTime(10000), shown as "00:10", matching the bar's
            // fixed 10 000 ms range rather than the clip's real length.
            totalTimeText.setText(formatTime(10000));
            playbackEnded = false;
            // The live configuration asks the player to stay 1000 ms behind the live edge when the
            // source is live.
            MediaItem mediaItem = new MediaItem.Builder()
                    .setUri(currentItem.user)
                    .setLiveConfiguration(new MediaItem.LiveConfiguration.Builder()
                            .setTargetOffsetMs(1000) // 设置理想偏移为1秒
                            .build())
                    .build();
            // Set, prepare and play must run in this order; the earlier stop and clearMediaItems
            // by callers leave no old item queued.
            player.setMediaItem(mediaItem);
            player.prepare();
            player.play();
            playPauseButton.setImageResource(R.mipmap.player_stop_blue_icon);
            // Highlights the row at position; when position is -1 after a filter change, the
            // adapter receives -1.
            adapter.selectItem(position);
        }
    }

    /**
     * 重新刷新列表
     */
    private void refreshList() {
        // Each branch shows the empty view if the chosen list is empty and then points
        // cloudMessageList at that list.
        switch (listType) {
            case 0:
                if (CloudNotifyFragment.allRecords.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
                cloudMessageList = CloudNotifyFragment.allRecords;
                break;
            case 1:
                if (CloudNotifyFragment.typeOneRecords.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
                cloudMessageList = CloudNotifyFragment.typeOneRecords;
                break;
            case 2:
                if (CloudNotifyFragment.typeTwoRecords.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
                cloudMessageList = CloudNotifyFragment.typeTwoRecords;
                break;
            case 3:
                if (CloudNotifyFragment.typeThreeRecords.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
                cloudMessageList = CloudNotifyFragment.typeThreeRecords;
                break;
            case 4:
                if (CloudNotifyFragment.typeFiveRecords.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
                cloudMessageList = CloudNotifyFragment.typeFiveRecords;
                break;
        }
        // Keeps prev/next tied to the playing record inside the new list. If the record is absent
        // this gives -1, so "next" moves to index 0 and "prev" clamps to 0.
        position = cloudMessageList.indexOf(currentItem);
        adapter.setData(cloudMessageList);
        String countTextSt = String.format("%s:%d %s", getString(R.string.dh_found), cloudMessageList.size(), getString(R.string.cloud_records_found));
        countText.setText(countTextSt);
    }

    /**
     * 进度条拖动监听器
     */
    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags update the time text here; programmatic progress is written by
            // updateProgress, which sets the text itself.
            if (!fromUser) return;
            // 更新当前时间显示
            if (currentTimeText != null) {
                currentTimeText.setText(formatTime(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Pausing during the drag stops the bar moving under the finger. userSeeking also
            // blocks updateProgress until release.
            if (player.isPlaying()) {
                player.pause();
                playPauseButton.setImageResource(R.mipmap.player_play_btn_icon);
            }
            userSeeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            userSeeking = false;
            Log.i("aaaa", "onStopTracking MediaPlayer:" + seekBar.getProgress());
            if (player != null) {
                // After the end the item has been cleared, so it is reloaded first and the seek is
                // applied to the new item, which playCurrent has already started playing.
                if (playbackEnded) {
                    playCurrent();
                    currentItem.bitrate = seekBar.getProgress();
                    player.seekTo(seekBar.getProgress());
                } else {
                    // Example: releasing at progress 4500 seeks to 4.5 s and resumes playing, and
                    // currentItem.bitrate records 4500.
                    currentItem.bitrate = seekBar.getProgress();
                    player.seekTo(seekBar.getProgress());
                    player.play();
                    playPauseButton.setImageResource(R.mipmap.player_stop_blue_icon);
                }
            }
        }
    };

    // 将静态方法声明为 CallBack 接口的实现方式
    private static WindowInsetsCompat onApplyInsets(View v, WindowInsetsCompat insets) {
        // 处理状态栏和导航栏的 Insets
        Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        // Top margin follows the status bar and bottom margin follows the navigation bar, so the
        // root layout sits between them.
        Insets navigationBar = insets.getInsets(WindowInsetsCompat.Type.navigationBars());

        // 设置顶部和底部边距以避开系统栏
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        // The insets are then returned consumed, so child views of the root do not apply them
        // again.
        lp.topMargin = statusBars.top; // 状态栏高度
        lp.bottomMargin = navigationBar.bottom; // 导航栏高度
        v.setLayoutParams(lp);

        // 消费掉 Insets，避免下发到子视图
        return insets.consumeSystemWindowInsets();
    }

    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; while it is set, updateProgress
     * leaves the bar and time text alone.
     */
    private boolean userSeeking;

    /**
     * 刷新进度条和时间显示
     *
     * @param currentPositionMs 当前播放位置（毫秒）
     */
    private void updateProgress(long currentPositionMs) {
        if (player != null) {
            if (!userSeeking) {
                // 更新进度条
                if (progressSeekBar != null) {
                    // The position in milliseconds is used directly as progress, so positions past
                    // 10 000 ms rest at the bar's max.
                    progressSeekBar.setProgress((int) currentPositionMs);
                    // The buffered position, also in milliseconds, is drawn as the secondary
                    // progress on the same scale.
                    progressSeekBar.setSecondaryProgress((int) player.getBufferedPosition());
                }

                // 更新时间显示
                if (currentTimeText != null) {
                    currentTimeText.setText(formatTime(currentPositionMs));
                }
            }
        }
    }

    /**
     * 切换控制栏可见性（点击播放器区域触发）
     */
    private void toggleControls() {
        // Landscape animates the top bar, prev/next and the bottom controls together; portrait
        // only animates the bottom controls.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (landControlsVisible) {
                landControlsVisible = false;
                // Hiding plays top_down and only sets the views to GONE when the animation ends,
                // so they stay visible while it runs.
                Animation fade = AnimationUtils.loadAnimation(this, R.anim.top_down);
                fade.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        topBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        topBar.setVisibility(View.GONE);
                        prevButton.setVisibility(View.GONE);
                        nextButton.setVisibility(View.GONE);
                        bottomControls.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                // The same Animation instance is started on all four views, with one listener
                // shared among them.
                topBar.startAnimation(fade);
                prevButton.startAnimation(fade);
                nextButton.startAnimation(fade);
                bottomControls.startAnimation(fade);
            } else {
                // Showing sets everything visible first so the down_top animation has something to
                // draw; the title stays hidden because landscape never shows it.
                landControlsVisible = true;
                topBar.setVisibility(View.VISIBLE);
                titleText.setVisibility(View.GONE);
                prevButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                bottomControls.setVisibility(View.VISIBLE);
                Animation fade = AnimationUtils.loadAnimation(this, R.anim.down_top);
                fade.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                topBar.startAnimation(fade);
                prevButton.startAnimation(fade);
                nextButton.startAnimation(fade);
                bottomControls.startAnimation(fade);
            }
        } else {
            // In portrait the top bar is always kept visible and prev/next are always hidden,
            // whatever the toggle state.
            topBar.setVisibility(View.VISIBLE);
            prevButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            if (portraitControlsVisible) {
                portraitControlsVisible = false;
                Animation fade = AnimationUtils.loadAnimation(this, R.anim.top_down);
                fade.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bottomControls.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                bottomControls.startAnimation(fade);
            } else {
                portraitControlsVisible = true;
                bottomControls.setVisibility(View.VISIBLE);
                Animation fade = AnimationUtils.loadAnimation(this, R.anim.down_top);
                fade.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                bottomControls.startAnimation(fade);
            }
        }
    }

    /**
     * 显示种类的弹窗
     */
    private void showSensorPopup() {
        // Built on first use and kept for later calls, so the popup content and adapter state
        // persist between openings.
        if (popupWindow == null) {
            popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            // Focusable plus outside-touchable lets a tap outside the popup dismiss it.
            popupWindow.setOutsideTouchable(true);  //加入这行代码能响应外部点击事件
            // A background drawable, here fully transparent, is set along with the outside-touch
            // setting.
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
        }
        // 显示弹出窗口，锚点是sensorButton, xOff和yOff是偏移量
        popupWindow.showAsDropDown(sensorButton, 0, 0);
    }

    /**
     * 格式化时间显示
     *
     * @param timeMs 毫秒数
     * @return 格式化的时间字符串
     */
    private String formatTime(long timeMs) {
        // A new builder and formatter are made on every call, so successive results never share
        // text.
        formatterBuilder = new StringBuilder();
        formatter = new Formatter(formatterBuilder, Locale.getDefault());
        // Example: 3 725 000 ms is 3725 s, giving hours 1, minutes 62 % 60 = 2 and seconds 5,
        // which formats as "1:02:05"; 10 000 ms formats as "00:10".
        long totalSeconds = timeMs / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;

        formatterBuilder.setLength(0);
        // The hours field is shown only when the time is at least an hour.
        if (hours > 0) {
            return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return formatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * 定时器运行，用于更新进度条
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop ends by itself once player is null, because nothing is posted again.
            if (player != null) {
                long currentPositionMs = player.getCurrentPosition();
                updateProgress(currentPositionMs);
                // 每100ms更新一次，确保进度条平滑移动
                handler.postDelayed(this, 100);
            }
        }
    };

    /**
     * 设置横竖屏的状态
     *
     * @param newOrientation 横竖屏状态
     */
    private void applyOrientation(int newOrientation) {
        // Stored first so toggleControls and onClick act on the new orientation.
        orientation = newOrientation;
        if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            setFullscreenWindow(true);
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager manage = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = manage.getDefaultDisplay();
            display.getMetrics(dm);

            screenWidth = dm.widthPixels;        // 屏幕宽
            // The height is taken from the decor view rather than the display metrics, so it
            // reflects the window after the system bars are hidden.
            screenHeight = getWindow().getDecorView().getRootView().getHeight();       // 屏幕高
            bottomBar.setVisibility(View.GONE);
            toolbarLayout.setVisibility(View.GONE);
            topBar.setVisibility(View.VISIBLE);
            prevButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            topBar.setBackgroundColor(Color.TRANSPARENT);
            bottomBar.setBackgroundColor(getResources().getColor(R.color.dialog_bg_color));
            titleText.setTextColor(getResources().getColor(R.color.white));
            titleText.setVisibility(View.GONE);
            // 播放器铺满屏幕
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.width = screenWidth;
            lp.height = screenHeight;
            playerView.setLayoutParams(lp);
            backButton.setImageResource(R.mipmap.mirror_back_icon);
            rotateButton.setVisibility(View.GONE);
            // Moving the container from BELOW title_bg to ALIGN_TOP title_bg puts the video under
            // the now-transparent top bar, and bringToFront keeps the bar drawn above it.
            RelativeLayout.LayoutParams playerLp = (RelativeLayout.LayoutParams) playerContainer.getLayoutParams();
            playerLp.removeRule(RelativeLayout.BELOW);
            playerLp.addRule(RelativeLayout.ALIGN_TOP, R.id.title_bg);
            playerContainer.setLayoutParams(playerLp);
            // 设置UI组件的显示层级和层叠顺序
            RelativeLayout.LayoutParams topBarParams = (RelativeLayout.LayoutParams) topBar.getLayoutParams();
            topBarParams.topMargin = 0;
            topBar.setLayoutParams(topBarParams);
            topBar.bringToFront();


        } else if (newOrientation == Configuration.ORIENTATION_PORTRAIT) {
            setFullscreenWindow(false);
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager manage = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = manage.getDefaultDisplay();
            display.getMetrics(dm);
            screenWidth = dm.widthPixels;        // 屏幕宽
            titleText.setTextColor(getResources().getColor(R.color.text_black_color));
            titleText.setVisibility(View.VISIBLE);
            topBar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.GONE);
            toolbarLayout.setVisibility(View.VISIBLE);
            prevButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            topBar.setBackgroundColor(getResources().getColor(R.color.white));
            bottomBar.setBackgroundColor(getResources().getColor(R.color.white));
            RelativeLayout.LayoutParams playerLp = (RelativeLayout.LayoutParams) playerContainer.getLayoutParams();
            // This reverses the landscape rule swap, so the player sits below the white top bar
            // again.
            playerLp.removeRule(RelativeLayout.ALIGN_TOP);
            playerLp.addRule(RelativeLayout.BELOW, R.id.title_bg);
            playerContainer.setLayoutParams(playerLp);

            // 根据16:9计算高度
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // 居中对齐
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            lp.width = screenWidth;
            // Same 16:9 height as in initViews, recomputed from the current width.
            lp.height = screenWidth * 9 / 16;
            playerView.setLayoutParams(lp);
            // 重置UI组件属性
            backButton.setImageResource(R.mipmap.captured_visitor_back_icon);
            rotateButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 返回时释放播放器并退出
     */
    @Override
    public void onBackPressed() {
        // The default handling runs first, then the player is stopped, released and finish() is
        // called.
        super.onBackPressed();
        releasePlayer();
    }

    /**
     * 点击事件监听
     * @param v 当前被点击的块
     */
    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                // 返回按钮点击事件
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the activity handler; onDestroy removes only
                            // progressUpdater, so this runnable is not removed.
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        }
                    }, 1000);
                } else {
                    releasePlayer();
                }
                break;
            case R.id.fullscreen_swap_button:
                // Forces landscape, or forces portrait and then hands control back to the sensor
                // after 2 s.
                if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        }
                    }, 2000);
                }
                break;
            case R.id.player_parent:
                toggleControls();
                break;
            case R.id.btn_next:
                // Moving past the last index clamps back to the last index and only shows a
                // message, so playback stays on the current record.
                position++;
                if (position >= cloudMessageList.size()) {
                    position = cloudMessageList.size() - 1;
                    IoCtrl.connect(this, getString(R.string.last_video));
                    return;
                }
                // List elements are cast to IoCtrl.CommandState; a null element shows a message
                // and leaves the player as it is.
                currentItem = (IoCtrl.CommandState) cloudMessageList.get(position);
                if (currentItem == null) {
                    IoCtrl.connect(this, getString(R.string.no_video_exist));
                    return;
                }
                if (player != null) {
                    player.stop(); // 关键：先停止流
                    player.clearMediaItems(); // 清空媒体项
                }
                playCurrent();
                break;
            case R.id.btn_prev:
                // Going below index 0 clamps to 0 and shows the first-record message without
                // reloading.
                position--;
                if (position < 0) {
                    position = 0;
                    IoCtrl.connect(this, getString(R.string.no_first_record));
                    return;
                }
                currentItem = (IoCtrl.CommandState) cloudMessageList.get(position);
                if (currentItem == null) {
                    IoCtrl.connect(this, getString(R.string.no_video_exist));
                    return;
                }
                if (player != null) {
                    player.stop(); // 关键：先停止流
                    player.clearMediaItems(); // 清空媒体项
                }
                playCurrent();
                break;
            case R.id.btn_play_pause:
                // After the end the clip is reloaded from the start; otherwise the button toggles
                // pause and play and swaps the icon.
                if (playbackEnded) {
                    playCurrent();
                    playPauseButton.setImageResource(R.mipmap.player_stop_blue_icon);
                } else {
                    if (player.isPlaying()) {
                        player.pause();
                        playPauseButton.setImageResource(R.mipmap.player_play_btn_icon);
                    } else {
                        player.play();
                        playPauseButton.setImageResource(R.mipmap.player_stop_blue_icon);
                    }
                }
                break;
            case R.id.volume_icon:
                // Tapping the icon toggles the vertical volume bar between GONE and VISIBLE.
                if (volumeSeekBar.getVisibility() == View.GONE) {
                    volumeSeekBar.setVisibility(View.VISIBLE);
                } else {
                    volumeSeekBar.setVisibility(View.GONE);
                }
                break;
            case R.id.sensor_button:
                showSensorPopup();
                break;
        }
    }

    /**
     * 屏幕横竖状态切换
     *
     * @param newConfig The new device configuration.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // 暂停期间不处理横竖屏切换
        if (paused) {
            return;
        }
        Log.i("onConfigurationChanged", "screenWidth = " + screenWidth + "----screenHeight = " + screenHeight);
        applyOrientation(newConfig.orientation);
    }

    /**
     * 创建
     *
     * @param savedInstanceState 保存的状态
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_message_play);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The extra keys are read exactly as "postion", "type", "search_day" and "did"; the int
        // extras default to -1 when absent.
        position = getIntent().getIntExtra("postion", -1);
        listType = getIntent().getIntExtra("type", -1);
        searchDay = getIntent().getStringExtra("search_day");
        deviceId = getIntent().getStringExtra("did");
        hostDev = HostFragment.findDevice(deviceId);
        // With no records at all the activity closes before any view or player is set up.
        if (CloudNotifyFragment.allRecords.isEmpty()) {
            finish();
            return;
        }
        // initViews must run first because it sets cloudMessageList from listType and creates the
        // player that playCurrent uses.
        initViews();
        currentItem = (IoCtrl.CommandState) cloudMessageList.get(position);
        if (currentItem == null) {
            IoCtrl.connect(CloudMessagePalyActivity.this, getString(R.string.no_video_exist));
            return;
        }
        playCurrent();
    }

    @Override
    protected void onDestroy() {
        // The progress loop is removed before release so it does not run against a released
        // player.
        handler.removeCallbacks(progressUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        // When leaving without finishing, the stream is stopped and cleared but the player is
        // kept, so onResume can reload currentItem.
        if (!finishing) {
            if (player != null) {
                player.stop(); // 关键：先停止流
                player.clearMediaItems(); // 清空媒体项
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a pause the cleared item is reloaded from the start, because playCurrent resets
        // bitrate and loads a new media item.
        if (paused) {
            if (player != null) {
                playCurrent();
            }
        }
        paused = false;
        int newOrientation = getResources().getConfiguration().orientation;
        // The current orientation is applied on every resume, which also covers rotations ignored
        // while paused.
        applyOrientation(newOrientation);
    }

}
