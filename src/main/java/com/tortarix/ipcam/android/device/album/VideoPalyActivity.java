/*
 * Plays locally stored video files in a full-screen-capable player screen with previous/next
 * navigation, a per-mille seek bar, a volume slider and sharing. onCreate picks the starting
 * AlbumBean: in "recode" mode it scans the device's recording folder into recordList and matches a
 * path stored in preferences, otherwise it takes an index into AlbumVideoFragment's list.
 * initViews then binds the controls and calls playAlbum, whose prepared callback starts a
 * self-rescheduling Handler loop (message 2) that refreshes the seek bar and time labels while
 * playback runs. Orientation changes and the pause/resume pair rebuild the layout through
 * applyOrientationLayout, and onPause/onResume save and restore the playback position.
 */
package com.tortarix.ipcam.android.device.album;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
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
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.adapter.VerticalSeekBar;
import com.tortarix.ipcam.android.bean.AlbumBean;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.mains.fragment.AlbumVideoFragment;

import app.ui.CountdownProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import app.util.AppPrefs;
import app.util.DateUtils;
import app.util.WindowUtil;

import share.ShareHelper;

/**
 * Shared click handler for every tappable control; the fields below are filled in initViews, so
 * they stay null when onCreate finishes early because no album was found.
 */
public class VideoPalyActivity extends AppCompatActivity implements View.OnClickListener {

    private RelativeLayout rootLayout;
    private AudioManager audioManager = null;
    private TextView prevButton;
    private TextView nextButton;
    private ImageView playPauseButton;
    private RelativeLayout topBar;
    private RelativeLayout bottomBar;
    private ImageView fullscreenButton;
    private RelativeLayout errorLayout;
    private ImageButton backButton;
    private ImageButton shareButton;
    private VideoView videoView;
    private Uri videoUri;
    private TextView titleText;
    private TextView currentTimeText;
    private TextView durationText;
    private ImageView prevIcon;
    private ImageView nextIcon;
    private ImageView playOverlay;
    private SeekBar seekBar;
    private TextView volumeText;
    private VerticalSeekBar volumeSeekBar;

    private String openMode;
    private String deviceId;
    private long startTime = 0;
    /**
     * Position in recordList when openMode is "recode", otherwise in AlbumVideoFragment's list;
     * the previous/next buttons move it and clamp it at the ends.
     */
    private int currentIndex = 0;

    /**
     * The album being played; onCreate must set it before initViews, and share uses its path.
     */
    private AlbumBean currentAlbum;

    private boolean controlsVisible = true;    // 控制面板是否可见
    private boolean seekingByUser = false;    // 是否拖动seekBar

    /** 加载视频的提示框 **/
    private CountdownProgressDialog loadingDialog = null;

    private long videoDuration = 0;          // 视频总时长

    private TextView dateText;

    // ========== 记录播放状态 ==========
    private int savedPosition = 0;           // 暂停时保存的播放位置
    /**
     * Set by onPause and cleared by onResume; while true, onConfigurationChanged skips relayout
     * and onResume knows it must restore savedPosition and restart playback.
     */
    private boolean wasPaused = false;      // 是否已暂停（用于判断是否需要恢复播放）

    // 屏幕宽高
    int screenWidth = 0;
    int screenHeight = 0;
    /**
     * Cached orientation that decides the landscape or portrait icon variants; only initViews and
     * applyOrientationLayout assign it.
     */
    private int orientation = Configuration.ORIENTATION_PORTRAIT; // 当前方向

    // 录像列表
    private List recordList = new ArrayList();

    private Formatter timeFormatter;
    private StringBuilder formatBuilder;

    /**
     * 初始化所有UI控件和事件监听器。
     * 包括顶部栏、底部栏、进度条、音量条及视频控件的初始化与绑定。
     */
    private void initViews() {
        // Runs only after onCreate has resolved currentAlbum, because it ends by calling
        // playAlbum(currentAlbum).
        rootLayout = findViewById(R.id.root);

        // The inset listener is installed only on API 35 and up, where windows draw edge to edge,
        // so the root is pushed below the status bar and above the navigation bar there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insets) -> applyInsets(v, insets));
        }

        // 读取方向
        orientation = getResources().getConfiguration().orientation;

        // 获取音频服务
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

        // ================= 错误界面 =================
        errorLayout = findViewById(R.id.error_layout);

        // ================= 底部播放控制 =================
        prevButton = findViewById(R.id.left_btn);
        nextButton = findViewById(R.id.right_btn);
        playPauseButton = findViewById(R.id.play);

        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);

        // ================= 顶部 =================
        topBar = findViewById(R.id.playing_top);
        bottomBar = findViewById(R.id.playing_bottom);
        fullscreenButton = findViewById(R.id.iv_switch_f);
        fullscreenButton.setOnClickListener(this);
        backButton = findViewById(R.id.back);
        shareButton = findViewById(R.id.shared);
        videoView = findViewById(R.id.video_view);

        titleText = findViewById(R.id.txt_title);
        currentTimeText = findViewById(R.id.btnStart);
        durationText = findViewById(R.id.btnEnd);
        prevIcon = findViewById(R.id.btn_left);
        nextIcon = findViewById(R.id.btn_right);
        playOverlay = findViewById(R.id.play_or_pause);
        seekBar = findViewById(R.id.seekBar);
        dateText = findViewById(R.id.txt_date);

        // Listener for user seeking; the playback seek bar works in per-mille units (max 1000) set
        // in playAlbum.
        seekBar.setOnSeekBarChangeListener(seekBarListener);

        prevIcon.setOnClickListener(this);
        nextIcon.setOnClickListener(this);
        playOverlay.setOnClickListener(this);
        backButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);

        // 点击视频区域切换控制面板显示/隐藏
        videoView.setOnTouchListener((v, event) -> onVideoTouch(v, event));

        // 声音
        volumeText = findViewById(R.id.txt_sound);
        volumeText.setOnClickListener(this);
        volumeSeekBar = findViewById(R.id.volume_seekbar);

        // The volume slider maps one-to-one onto music stream volume steps, from 0 to the stream
        // maximum.
        int max_volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        volumeSeekBar.setMax(max_volume);
        volumeSeekBar.setProgress(volume);

        // The listener is attached after the initial setProgress, so the starting value neither
        // changes the icon nor calls setStreamVolume.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Progress 0 shows the muted icon; any other step shows the sound-on icon.
                if (progress == 0) {
                    AppPrefs.setTextViewDrawable(VideoPalyActivity.this, volumeText, R.mipmap.ic_volume_off_small);
                } else {
                    AppPrefs.setTextViewDrawable(VideoPalyActivity.this, volumeText, R.mipmap.ic_volume_on_small);
                }
                if (audioManager != null) {
                    // FLAG_SHOW_UI also shows the system volume panel on every change, including
                    // changes while dragging.
                    audioManager.setStreamVolume(
                            AudioManager.STREAM_MUSIC,
                            progress,
                            AudioManager.FLAG_SHOW_UI
                    );
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // 加载视频
        playAlbum(currentAlbum);
    }

    /**
     * 处理系统窗口内边距，在API 35及以上使用。
     */
    private static WindowInsetsCompat applyInsets(View v, WindowInsetsCompat insets) {
        // Top margin comes from the status bar inset and bottom margin from the navigation bar
        // inset; the root's layout params must be margin-capable for the cast to work.
        Insets system_bars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        Insets navigation_bars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());

        // 设置顶部外边距（状态栏）和底部外边距（导航栏）
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        params.topMargin = system_bars.top;
        params.bottomMargin = navigation_bars.bottom;
        v.setLayoutParams(params);

        // 消费Insets
        return insets.consumeSystemWindowInsets();
    }

    /**
     * 控制系统状态栏和导航栏的隐藏/显示。
     *
     * @param hide 是否隐藏
     */
    private void setSystemBarsHidden(boolean hide) {
        // Landscape hides the bars for full-screen playback, portrait shows them again.
        if (hide) {
            WindowUtil.hideSystemBars(getWindow());
        } else {
            WindowUtil.showSystemBars(getWindow());
        }
    }

    /**
     * 加载并播放指定{@link AlbumBean}对象对应的视频。
     * 主要实现视频播放的初始化设置。
     */
    private void playAlbum(AlbumBean album) {

        // A null album is ignored, leaving the current video and listeners as they were.
        if (album == null) {
            return;
        }
        // A time of at most ten digits is multiplied by 1000 and formatted as GMT, so it is
        // treated as seconds; longer values go to the local formatter unchanged. For example
        // 1700000000 becomes 1700000000000.
        if (String.valueOf(album.getTime()).length() < 11) {
            dateText.setText(
                    DateUtils.formatGmtDateTime(album.getTime() * 1000L, false)
            );
        } else {
            dateText.setText(
                    DateUtils.formatLocalDateTime(album.getTime(), false)
            );
        }
        // The URI is parsed from the stored path; starting right away lets VideoView begin
        // playback once it has prepared.
        videoUri = Uri.parse(album.getPath());
        videoView.setVideoURI(videoUri);
        videoView.start();

        // 设置进度最大值
        seekBar.setMax(1000);

        // Listeners are set again on every playAlbum call, replacing the previous ones, so each
        // video gets the same prepared, completion and error handling.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {

                // 关闭加载提示框
                if (loadingDialog != null) {
                    // loadingDialog exists only until the first prepare or error, so the
                    // orientation unlock to SCREEN_ORIENTATION_USER one second later happens only
                    // for the first video prepared.
                    loadingDialog.dismiss();
                    loadingDialog = null;
                    progressHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                        }
                    }, 1000);
                }

                // Duration and current position are read only once the player is prepared, since
                // both are needed for the labels and the seek bar scale.
                videoDuration = videoView.getDuration();
                durationText.setText(formatTime(videoDuration));

                int currentPosition = videoView.getCurrentPosition();
                currentTimeText.setText(formatTime(currentPosition));

                seekBar.setProgress(0);

                // Starts the progress loop; handleMessage keeps rescheduling message 2 only while
                // the video is playing.
                progressHandler.sendEmptyMessage(2);

                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    playPauseButton.setImageResource(R.mipmap.video_pasualce_l);
                } else {
                    playPauseButton.setImageResource(R.mipmap.video_pasualce_p);
                }
                playOverlay.setImageResource(R.mipmap.video_play_ic);
                playOverlay.setVisibility(View.GONE);
            }
        });

        // At the end of playback the controls switch to the start icon and the bar is pinned at
        // the maximum of 1000, so the bar shows full even if the last tick came earlier.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    playPauseButton.setImageResource(R.mipmap.video_start_l);
                } else {
                    playPauseButton.setImageResource(R.mipmap.video_start_p);
                }

                playOverlay.setVisibility(View.VISIBLE);
                playOverlay.setImageResource(R.mipmap.player_video_start);

                seekBar.setProgress(1000);
            }
        });

        // Returning false keeps VideoView's default error handling; only the loading dialog is
        // closed here.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {

                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                return false;
            }
        });
    }

    /**
     * 按时间倒序排列录像(loadRecordings使用)
     */
    public class AlbumTimeComparator implements Comparator {
        /**
         * Unchecked casts: every element compared must be an AlbumBean, or a ClassCastException is
         * thrown.
         */
        public int compare(Object object1, Object object2) {// 实现接口中的方法
            AlbumBean p1 = (AlbumBean) object1; // 强制转换
            AlbumBean p2 = (AlbumBean) object2;
            // The arguments are swapped so larger times come first, e.g. times 100 and 200 sort as
            // 200, 100; index 0 of recordList is the newest recording.
            return Long.compare(p2.getTime(), p1.getTime());
        }
    }

    /**
     * Returns null when the path is null or the folder cannot be listed; matching files are
     * appended to recordList, which onCreate reads, without clearing what was there.
     */
    public List loadRecordings(String savePath) {
        if (savePath == null) {
            return null;
        }

        List list = new ArrayList();
        File file = new File(savePath);
        // listFiles gives null for a missing folder or an I/O failure, not an empty array.
        File[] files = file.listFiles();
        if (files == null) {
            return null;
        }
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                int startIndex = files[i].getPath().lastIndexOf(".");
                // The dot is searched in the whole path, and the extension check ignores case, so
                // ".MP4" is accepted too.
                if (startIndex > 0) {
                    String extName = files[i].getPath().substring(startIndex);
                    if (extName.toLowerCase().equals(".mp4")) {
                        // The time is the part of the file name between the first "_" and ".mp4".
                        // For example, "x_1700000000.mp4" gives "1700000000". Only parts of 10
                        // characters or fewer are accepted, and files whose part is not numeric
                        // are skipped.
                        String time = files[i].getName().substring(files[i].getName().indexOf("_") + 1, files[i].getName().lastIndexOf("."));
                        // Names with more digits than this limit are dropped before any AlbumBean
                        // is built.
                        if (time.length() <= 10) {// 过滤多余文件
                            AlbumBean albumModel = new AlbumBean();
                            albumModel.setName(files[i].getName());
                            albumModel.setPath(files[i].getPath());
                            try {
                                albumModel.setTime(Long.valueOf(time));
                            } catch (NumberFormatException e) {
                                continue;
                            }
                            // Every entry built here gets the value -1 for setIsCheckOrVisi.
                            albumModel.setIsCheckOrVisi(-1);
                            recordList.add(albumModel);
                        }
                    }
                }
            }
        }
        // Sorting puts the newest recording at index 0, so "next" moves toward older recordings in
        // recode mode.
        if (recordList.size() > 0) {
            Collections.sort(recordList, new VideoPalyActivity.AlbumTimeComparator());
        }
        return list;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        // Image and text variants of the same control (btn_left/left_btn, btn_right/right_btn,
        // play_or_pause/play) share one case each.
        switch (view.getId()) {

            // Leaving landscape forces portrait first and then hands control back to the sensor
            // after 2 seconds, so the forced rotation can finish before the sensor may rotate
            // again.
            case R.id.iv_switch_f: {
                // 全屏模式切换
                if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    progressHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        }
                    }, 2000);
                }
                break;
            }
            case R.id.txt_sound: {
                // Tapping the sound label toggles the vertical volume slider between VISIBLE and
                // GONE.
                if (volumeSeekBar.getVisibility() == View.GONE) {
                    volumeSeekBar.setVisibility(View.VISIBLE);
                } else {
                    volumeSeekBar.setVisibility(View.GONE);
                }
                break;
            }
            case R.id.btn_left:
            case R.id.left_btn: {
                // 上一个视频
                currentIndex--;
                // Going below index 0 restores 0 and calls IoCtrl.connect with the first-video
                // string instead of playing.
                if (currentIndex < 0) {
                    currentIndex = 0;
                    IoCtrl.connect(this, VideoPalyActivity.this.getString(R.string.first_video_reached));
                    return;
                }
                // In recode mode the index is only checked against 0 here; for example stepping
                // back from index 3 plays recordList element 2, which is the next newer recording.
                if (openMode.equals("recode")) {
                    currentAlbum = (AlbumBean) recordList.get(currentIndex);
                    if (currentAlbum == null) {
                        IoCtrl.connect(VideoPalyActivity.this, VideoPalyActivity.this.getString(R.string.albume_video_play_erro));
                        return;
                    }
                    playOverlay.setImageResource(R.mipmap.player_video_start);
                    playAlbum(currentAlbum);
                } else {
                    // In album mode a null from getAlbum calls IoCtrl.connect with the play-error
                    // string and leaves currentAlbum unchanged.
                    AlbumBean album = AlbumVideoFragment.getAlbum(currentIndex);
                    if (album == null) {
                        IoCtrl.connect(VideoPalyActivity.this, VideoPalyActivity.this.getString(R.string.albume_video_play_erro));
                        return;
                    }
                    currentAlbum = album;
                    playOverlay.setImageResource(R.mipmap.player_video_start);
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        playPauseButton.setImageResource(R.mipmap.video_start_l);
                    } else {
                        playPauseButton.setImageResource(R.mipmap.video_start_p);
                    }
                    playAlbum(currentAlbum);
                }
                break;
            }
            case R.id.btn_right:
            case R.id.right_btn: {
                // 下一个视频
                currentIndex++;
                // Stepping past the last element restores size - 1 and calls IoCtrl.connect with
                // the no-file string; with 4 recordings, moving from index 3 gives 4, which is
                // reset to 3.
                if (openMode.equals("recode")) {
                    if (currentIndex >= recordList.size()) {
                        currentIndex = recordList.size() - 1;
                        IoCtrl.connect(this, VideoPalyActivity.this.getString(R.string.no_video_file));
                        return;
                    }
                    currentAlbum = (AlbumBean) recordList.get(currentIndex);
                    if (currentAlbum == null) {
                        IoCtrl.connect(VideoPalyActivity.this, VideoPalyActivity.this.getString(R.string.albume_video_play_erro));
                        return;
                    }
                    playOverlay.setImageResource(R.mipmap.player_video_start);
                    playAlbum(currentAlbum);
                } else {
                    // Album mode checks the bound against the fragment's static albums list, the
                    // same list getAlbum reads from.
                    if (currentIndex >= AlbumVideoFragment.albums.size()) {
                        currentIndex = AlbumVideoFragment.albums.size() - 1;
                        IoCtrl.connect(this, VideoPalyActivity.this.getString(R.string.no_video_file));
                        return;
                    }
                    AlbumBean album = AlbumVideoFragment.getAlbum(currentIndex);
                    if (album == null) {
                        IoCtrl.connect(VideoPalyActivity.this, VideoPalyActivity.this.getString(R.string.albume_video_play_erro));
                        return;
                    }
                    currentAlbum = album;
                    playOverlay.setImageResource(R.mipmap.player_video_start);
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        playPauseButton.setImageResource(R.mipmap.video_start_l);
                    } else {
                        playPauseButton.setImageResource(R.mipmap.video_start_p);
                    }
                    playAlbum(currentAlbum);
                }
                break;
            }
            case R.id.play_or_pause:
            case R.id.play: {
                // 播放/暂停
                if (videoView.isPlaying()) {
                    // Pausing shows the large overlay start button and the start icon; resuming
                    // hides the overlay and shows the pause icon in the current orientation's
                    // variant.
                    videoView.pause();
                    playOverlay.setVisibility(View.VISIBLE);
                    playOverlay.setImageResource(R.mipmap.player_video_start);
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        playPauseButton.setImageResource(R.mipmap.video_start_l);
                    } else {
                        playPauseButton.setImageResource(R.mipmap.video_start_p);
                    }
                } else {
                    videoView.start();
                    playOverlay.setVisibility(View.GONE);
                    playOverlay.setImageResource(R.mipmap.video_play_ic);
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        playPauseButton.setImageResource(R.mipmap.video_pasualce_l);
                    } else {
                        playPauseButton.setImageResource(R.mipmap.video_pasualce_p);
                    }
                }
                // Sent in both branches: after start the loop keeps running, after pause the first
                // tick finds isPlaying false and stops rescheduling.
                progressHandler.sendEmptyMessage(2);
                break;
            }
            case R.id.back: {
                // 返回或退出全屏
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // Back in landscape only leaves full screen, restoring sensor control one
                    // second later; in portrait it closes the screen.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    progressHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        }
                    }, 1000);
                } else {
                    finish();
                }
                break;
            }
            case R.id.shared: {
                //分享视频
                if (videoView.isPlaying()) {
                    // Only the portrait start icon is set here because the share button is GONE in
                    // landscape.
                    videoView.pause();
                    playPauseButton.setImageResource(R.mipmap.video_start_p);
                    playOverlay.setVisibility(View.VISIBLE);
                    playOverlay.setImageResource(R.mipmap.player_video_start);
                }
                if (currentAlbum != null) {
                    // Shares the file path of the album now shown, whether or not it was playing.
                    ShareHelper.shareVideo(this, currentAlbum.getPath());
                }
                break;
            }
        }
    }

    /**
     * 视频区域触摸事件处理。
     * 在单击时切换控制面板显示状态。
     */
    private boolean onVideoTouch(View v, MotionEvent event) {

        // Only ACTION_DOWN toggles, so one tap toggles once even though move and up events follow.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            toggleControls();
        }
        // Returning false does not consume the touch.
        return false;
    }

    /**
     * 进度条拖动监听器。
     * 实现用户通过拖动修改播放进度的功能。
     */
    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Programmatic setProgress calls from updateProgress also arrive here and are ignored,
            // so only drags seek.
            if (!fromUser) {
                return;
            }

            long duration = videoView.getDuration();

            // Maps per-mille progress back to milliseconds, e.g. duration 120000 and progress 250
            // give 30000.
            long newPosition = (duration * progress) / 1000L;

            // Seeking happens on every progress change during the drag, not only on release, and
            // the time label follows the thumb.
            videoView.seekTo((int) newPosition);

            if (currentTimeText != null) {
                currentTimeText.setText(formatTime((int) newPosition));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // The message just queued cannot run before removeMessages because both happen on the
            // main thread, so the loop stays stopped while the user drags.
            progressHandler.sendEmptyMessage(2);
            seekingByUser = true;
            progressHandler.removeMessages(2);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The flag must be cleared before updateProgress, which returns early while it is set;
            // then the loop is restarted.
            seekingByUser = false;
            updateProgress();
            progressHandler.sendEmptyMessage(2);
        }
    };

    /**
     * 更新进度条和时间显示。
     *
     * @return 返回当前的播放位置（毫秒）
     */
    private int updateProgress() {

        // Returns 0 without touching the views while the user is dragging, so the thumb is not
        // pulled back under the finger.
        if (videoView == null || seekingByUser) {
            return 0;
        }

        int position = videoView.getCurrentPosition();
        int duration = videoView.getDuration();

        if (seekBar != null) {

            if (duration > 0) {
                // Position becomes per-mille of duration, e.g. 30000 of 120000 ms gives 250; long
                // math keeps position * 1000 from overflowing int on long videos, and a zero
                // duration skips the bar.
                seekBar.setProgress((int) (position * 1000L / duration));
            }

            int percent = videoView.getBufferPercentage();
            // Buffer percentage 0–100 is scaled by 10 to match the 0–1000 range of the bar.
            seekBar.setSecondaryProgress(percent * 10);
        }

        if (durationText != null) {
            durationText.setText(formatTime(duration));
        }

        if (currentTimeText != null) {
            currentTimeText.setText(formatTime(position));
        }
        return position;
    }

    /**
     * Drives the progress loop on the main thread; every sender in this class uses the message
     * code 2.
     */
    private Handler progressHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            // The loop ends by itself once playback stops or a drag starts, because no next
            // message is sent.
            if (!seekingByUser && videoView.isPlaying()) {

                int position = updateProgress();
                Message next = obtainMessage(2);
                // Delays until the next whole second of playback, e.g. at position 3250 the next
                // tick comes 750 ms later, near 4000.
                sendMessageDelayed(next, 1000 - (position % 1000));
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 切换控制面板的显示/隐藏状态，使用动画效果。
     */
    private void toggleControls() {

        // Only landscape animates the bars; in portrait they are forced visible and
        // controlsVisible is left unchanged.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (controlsVisible) {
                controlsVisible = false;
                Animation hide = AnimationUtils.loadAnimation(this, R.anim.fade_out_top);
                // One animation instance runs on both bars; its start callback makes them visible
                // so the fade is seen, and its end callback removes them with GONE.
                hide.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Forcing VISIBLE at the start covers bars that are GONE, which would
                        // otherwise not show the fade.
                        bottomBar.setVisibility(View.VISIBLE);
                        topBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bottomBar.setVisibility(View.GONE);
                        topBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                // Both bars play the same animation so they fade together.
                topBar.startAnimation(hide);
                bottomBar.startAnimation(hide);
            } else {
                // Showing sets visibility before the fade-in, so the bars are visible as soon as
                // the animation begins.
                controlsVisible = true;
                topBar.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.VISIBLE);
                Animation show = AnimationUtils.loadAnimation(this, R.anim.fade_in_top);
                show.setAnimationListener(new Animation.AnimationListener() {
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
                topBar.startAnimation(show);
                bottomBar.startAnimation(show);
            }
        } else {
            // In portrait the bars cannot be hidden; taps only make sure both stay visible.
            bottomBar.setVisibility(View.VISIBLE);
            topBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 将毫秒数转换为时间字符串。
     */
    private String formatTime(long milli) {

        // A new builder and formatter are made per call, so each call returns its own string.
        formatBuilder = new StringBuilder();
        timeFormatter = new Formatter(formatBuilder, Locale.getDefault());
        // Hours appear only when nonzero, e.g. 3725000 ms gives "1:02:05", while 65000 ms gives
        // "01:05"; minutes wrap at 60 because hours are shown separately.
        long totalSeconds = milli / 1000L;
        long seconds = totalSeconds % 60L;
        long minutes = (totalSeconds / 60L) % 60L;
        long hours = totalSeconds / 3600L;

        formatBuilder.setLength(0);
        if (hours > 0) {
            return timeFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        }

        return timeFormatter.format("%02d:%02d", minutes, seconds).toString();
    }

    private int dpToPx(int dp) {
        // Truncates toward zero, e.g. 5 dp at density 2.75 gives 13 px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    /**
     * 应用指定方向的配置。
     *
     * @param newOrientation 目标屏幕方向
     */
    private void applyOrientationLayout(int newOrientation) {
        // Updates the cached orientation first, since later icon choices in clicks and callbacks
        // read it.
        orientation = newOrientation;

        if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 横屏布局：全屏播放，隐藏状态栏和导航栏
            setSystemBarsHidden(true);

            RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) topBar.getLayoutParams();
            topParams.topMargin = 0;

            rootLayout.setBackground(getResources().getDrawable(R.color.black));

            topBar.setLayoutParams(topParams);
            topBar.setVisibility(View.VISIBLE);

            dateText.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);

            bottomBar.setVisibility(View.VISIBLE);

            // Landscape removes the bottom padding and uses an image background for the bar.
            bottomBar.setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(0));
            bottomBar.setBackgroundResource(R.mipmap.playing_bottom_bar_l);
            errorLayout.setVisibility(View.GONE);

            playPauseButton.setVisibility(View.VISIBLE);

            // The play/pause icon is chosen from the real player state, since the layout can
            // change while paused or playing.
            playPauseButton.setImageResource(videoView.isPlaying() ? R.mipmap.video_pasualce_l : R.mipmap.video_start_l);

            prevButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);

            prevIcon.setImageResource(R.drawable.btn_live_video_pre_white);
            nextIcon.setImageResource(R.drawable.btn_live_video_next_white);

            titleText.setTextColor(getResources().getColor(R.color.white));
            currentTimeText.setTextColor(getResources().getColor(R.color.white));
            durationText.setTextColor(getResources().getColor(R.color.white));
            dateText.setTextColor(getResources().getColor(R.color.white));

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            );
            // The video fills the height and sizes its width to content, centered, for full-screen
            // landscape.
            params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            videoView.setLayoutParams(params);

            backButton.setImageResource(R.mipmap.arrow_back_a);
            fullscreenButton.setVisibility(View.GONE);

        } else if (newOrientation == Configuration.ORIENTATION_PORTRAIT) {
            // 竖屏布局：显示日期、分享和全屏按钮

            setSystemBarsHidden(false);
            rootLayout.setBackground(getResources().getDrawable(R.color.white));
            titleText.setTextColor(getResources().getColor(R.color.black_text_black));
            currentTimeText.setTextColor(getResources().getColor(R.color.black_text_black));
            durationText.setTextColor(getResources().getColor(R.color.black_text_black));
            dateText.setTextColor(getResources().getColor(R.color.black_text_black));

            topBar.setVisibility(View.VISIBLE);

            dateText.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);

            bottomBar.setVisibility(View.VISIBLE);
            bottomBar.setPadding(dpToPx(5), dpToPx(10), dpToPx(5), dpToPx(35));
            // Portrait has extra bottom padding and no bar background image.
            bottomBar.setBackgroundResource(0);

            errorLayout.setVisibility(View.GONE);

            playPauseButton.setVisibility(View.VISIBLE);
            playPauseButton.setImageResource(
                    videoView.isPlaying() ? R.mipmap.video_pasualce_p : R.mipmap.video_start_p
            );

            prevButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);

            prevIcon.setImageResource(R.drawable.btn_live_video_pre);
            nextIcon.setImageResource(R.drawable.btn_live_video_next);

            // The video fills the width and wraps its height, centered, in portrait.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );

            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            videoView.setLayoutParams(params);
            backButton.setImageResource(R.mipmap.back_pic);
            fullscreenButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // While paused the change is ignored; onResume reapplies the layout from the current
        // configuration anyway.
        if (wasPaused) {
            return;
        }
        Log.i("onConfigurationChanged", "screenWidth = " + screenWidth + "----screenHeight = " + screenHeight);
        // Runs only when the activity handles configuration changes itself; the new orientation
        // drives the whole relayout.
        applyOrientationLayout(newConfig.orientation);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_palying);

        // Keeps the screen on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        loadingDialog = new CountdownProgressDialog(this, this.getString(R.string.loading_with_dots), false);
        // The dialog stays up until the first video is prepared or fails, or until the early exit
        // below.
        loadingDialog.show();

        openMode = getIntent().getStringExtra("way");

        // The "way" extra selects the source: "recode" means recordings on disk for a device,
        // anything else means the album list shown by AlbumVideoFragment.
        if (openMode.equals("recode")) {

            deviceId = getIntent().getStringExtra("_did");
            startTime = getIntent().getLongExtra("stimeday", 0);

            // The preference key is the device id plus the start time in seconds, e.g. a start of
            // 1700000000123 ms gives "<did>_1700000000"; its value is the file path to match.
            String videoPath = AppPrefs.getPref(VideoPalyActivity.this, deviceId + "_" + (startTime / 1000));

            String savePath = AppPrefs.getRecordDir(this, deviceId);
            // Fills recordList; the returned value is not used.
            loadRecordings(savePath);

            if (recordList != null && recordList.size() > 0) {
                for (int i = 0; i < recordList.size(); i++) {
                    // The first entry whose path equals the stored path becomes the start video;
                    // if none matches, currentAlbum stays null and the screen closes below.
                    if (((AlbumBean) recordList.get(i)).getPath().equals(videoPath)) {
                        currentIndex = i;
                        currentAlbum = (AlbumBean) recordList.get(i);
                        break;
                    }
                }
            }

        } else {
            // The "postion" extra indexes the fragment's list and defaults to 0.
            currentIndex = getIntent().getIntExtra("postion", 0);
            currentAlbum = AlbumVideoFragment.getAlbum(currentIndex);
        }
        // Without an album there is nothing to play, so the views are never initialized.
        if (currentAlbum == null) {
            IoCtrl.connect(VideoPalyActivity.this, getString(R.string.albume_video_play_erro));
            // 控件未初始化，结束页面
            loadingDialog.dismiss();
            loadingDialog = null;
            // Finishing inside onCreate makes the system go straight to onDestroy without
            // onResume, so onResume never touches the uninitialized views.
            finish();
            return;
        }

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the pause so onResume restores playback and onConfigurationChanged skips relayout
        // meanwhile.
        wasPaused = true;

        // Only a positive position is saved, so a video paused before it got past 0 keeps the
        // earlier saved position.
        if (videoView != null && videoView.getCurrentPosition() > 0) {
            savedPosition = videoView.getCurrentPosition();
        }

        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
        // Stops the progress loop while the screen is not in front.
        progressHandler.removeMessages(2);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The layout is applied on every resume, including the first, with the orientation
        // currently in effect.
        applyOrientationLayout(getResources().getConfiguration().orientation);

        // Only after a pause is playback restored; on the first resume playAlbum has already
        // started the video.
        if (wasPaused) {
            if (videoView != null) {
                if (savedPosition > 0) {
                    // Seeks back only when a position was saved, then restarts playback even if
                    // the user had paused it before leaving, and restarts the progress loop.
                    videoView.seekTo(savedPosition);
                }
                videoView.start();
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    playPauseButton.setImageResource(R.mipmap.video_pasualce_l);
                } else {
                    playPauseButton.setImageResource(R.mipmap.video_pasualce_p);
                }
                playOverlay.setImageResource(R.mipmap.video_play_ic);
                playOverlay.setVisibility(View.GONE);
                progressHandler.sendEmptyMessage(2);
            }
            wasPaused = false;
        }
    }
}
