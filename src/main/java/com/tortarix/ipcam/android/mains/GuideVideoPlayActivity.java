/*
 * Plays a video in a VideoView under custom controls, and switches layouts between portrait and
 * landscape. A loading dialog is shown in onCreate and removed on the first prepare or on an
 * error. After the first prepare, free rotation is enabled one second later. Playback progress
 * sits on a seek bar scaled 0 to 1000 and two time labels. progressHandler refreshes them in a
 * self-rescheduling loop that runs while playing and not dragging. Play, pause, drag and prepare
 * events each restart that loop with message 2. A vertical slider drives the music stream volume
 * directly. In landscape the controls start hidden, and a tap on the video fades them in or out.
 */
package com.tortarix.ipcam.android.mains;

import android.content.ContentResolver;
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ProgressBar;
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

import java.util.Formatter;
import java.util.Locale;

import app.ui.CountdownProgressDialog;

import app.util.AppPrefs;

public class GuideVideoPlayActivity extends AppCompatActivity implements View.OnClickListener {

    private RelativeLayout sideControls;
    private RelativeLayout topControls;
    private RelativeLayout bottomControls;

    private RelativeLayout rootLayout;

    private ImageButton backButton;
    private ImageButton playPauseButton;
    private VideoView videoView;
    private TextView currentTimeText;
    private TextView durationText;
    private TextView tipLabel;
    private TextView noteLabel;
    private TextView playStatusLabel;
    private TextView playTextButton;
    private TextView secondaryLabel;
    private TextView forwardLabel;
    private SeekBar seekBar;

    private TextView titleText;
    private TextView infoBar;


    private AudioManager audioManager = null;
    private TextView volumeToggle;
    private VerticalSeekBar volumeSlider;

    private CountdownProgressDialog loadingDialog = null;
    /**
     * Video length in milliseconds, set when the player is prepared.
     */
    private long duration = 0;
    /**
     * Filled only by updateScreenSize in landscape; read only by the log in
     * onConfigurationChanged.
     */
    int screenWidth = 0;
    int screenHeight = 0;
    /**
     * Compared elsewhere with the literal 2, which is Configuration.ORIENTATION_LANDSCAPE.
     */
    private int orientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Consulted only in landscape, where toggleControls uses it to choose between fading out and
     * fading in.
     */
    private boolean controlsVisible = false;
    // Refreshes the progress views about once per second while the video plays
    private Handler progressHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            // Each tick schedules the next one only while playing and not dragging, so pausing or
            // seeking ends the loop until something sends message 2 again. The delay lines the
            // next tick up with the next whole second of playback: at position 2350 ms it waits
            // 1000 - 350 = 650 ms.
            int pos;
            if (!seeking && videoView.isPlaying()) {
                pos = updateProgress();
                msg = obtainMessage(2);
                sendMessageDelayed(msg, 1000 - (pos % 1000));
            }
            super.handleMessage(msg);
        }
    };

    /**
     * True while the user drags the seek bar; it stops both the refresh loop and updateProgress
     * from moving the thumb under the finger.
     */
    private boolean seeking;

    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        // On the main thread the queued message cannot run before removeMessages(2), so the net
        // effect is that no refresh tick stays pending while dragging.
        public void onStartTrackingTouch(SeekBar bar) {
            progressHandler.sendEmptyMessage(2);
            seeking = true;
            progressHandler.removeMessages(2);
        }

        public void onStopTrackingTouch(SeekBar bar) {
            // Cleared before updateProgress, which returns early while seeking is true.
            seeking = false;
            updateProgress();
            progressHandler.sendEmptyMessage(2);
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            // Programmatic setProgress calls from updateProgress also arrive here and must not
            // cause a seek.
            if (!fromuser) {
                return;
            }

            // Maps the 0 to 1000 bar back to milliseconds; 90000 ms duration at progress 250 gives
            // 22500 ms. The long multiply avoids int overflow, which would start at about 35.8
            // minutes of video.
            long new_pos = ((long) videoView.getDuration() * progress) / 1000L;
            videoView.seekTo((int) new_pos);
            if (currentTimeText != null) {
                currentTimeText.setText(formatTime((int) new_pos));
            }
        }
    };

    /**
     * Finds and wires every view, then starts the video last, once the listeners the player
     * callbacks rely on exist.
     */
    private void initViews() {
        rootLayout = findViewById(R.id.layout_parent);
        if (Build.VERSION.SDK_INT >= 35) {
            // On API 35 and above the root view is pushed clear of the status and navigation bars
            // by applyInsets.
            ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, windowInsets) -> applyInsets(v, windowInsets));
        }
        orientation = this.getResources().getConfiguration().orientation;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        sideControls = findViewById(R.id.layout_volume);
        secondaryLabel = findViewById(R.id.tv_label_frame);
        forwardLabel = findViewById(R.id.tv_label_1);
        playTextButton = findViewById(R.id.btn_play);
        secondaryLabel.setVisibility(View.GONE);
        forwardLabel.setVisibility(View.GONE);
        playTextButton.setOnClickListener(this);
        topControls = findViewById(R.id.control_header);
        bottomControls = findViewById(R.id.layout_player_control);
        backButton = (ImageButton) findViewById(R.id.btn_back);
        playPauseButton = (ImageButton) findViewById(R.id.btn_play_or_pause);
        videoView = (VideoView) findViewById(R.id.movie_view);
        currentTimeText = (TextView) findViewById(R.id.tv_current_position);
        durationText = (TextView) findViewById(R.id.tv_duration);
        tipLabel = findViewById(R.id.tv_tip);
        noteLabel = findViewById(R.id.tv_note);
        playStatusLabel = (TextView) findViewById(R.id.tv_play_btn);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        infoBar = (TextView) findViewById(R.id.tv_info);
        titleText = findViewById(R.id.tv_title);
        titleText.setText(getString(R.string.apply_qr_code));
        seekBar.setOnSeekBarChangeListener(seekBarListener);

        tipLabel.setVisibility(View.GONE);
        noteLabel.setVisibility(View.GONE);

        playStatusLabel.setOnClickListener(this);
        backButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);

        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                // Action 0 is ACTION_DOWN; returning false leaves the touch to VideoView, so each
                // press toggles the controls exactly once.
                if (action == 0) {
                    toggleControls();
                }
                return false;
            }
        });


        volumeToggle = findViewById(R.id.iv_volume);

        volumeToggle.setOnClickListener(this);

        volumeSlider = findViewById(R.id.pb_volume);

        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // The slider's range equals the stream's volume index range, so its progress can be passed
        // to setStreamVolume unchanged.
        volumeSlider.setMax(maxVolume);
        volumeSlider.setProgress(currentVolume);

        // Attached after setProgress, so the initial setProgress does not trigger a volume change
        // or show the system volume panel.
        volumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The icon shows the muted state exactly when the volume is 0.
                if (progress == 0) {

                    AppPrefs.setTextViewDrawable(
                            GuideVideoPlayActivity.this,
                            volumeToggle,
                            R.drawable.volume_off);
                } else {
                    AppPrefs.setTextViewDrawable(
                            GuideVideoPlayActivity.this,
                            volumeToggle,
                            R.drawable.volume_on);
                }
                if (audioManager != null) {
                    // FLAG_SHOW_UI makes the system display its volume panel on every slider move.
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
        setupVideo();
    }

    /**
     * Sets or clears the FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS window flags together, so the
     * two never get out of step.
     */
    private void setFullscreen(boolean enable) {
        if (enable) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(params);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    private void updateScreenSize() {
        // Hides the navigation bar only in landscape and only when the device has one.
        if (orientation == 2 && AppPrefs.hasNavigationBar(this)) {
            AppPrefs.hideNavigationBar(this);
        }
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

    }

    /**
     * start() is called before preparation; VideoView remembers it and begins playback once
     * prepared. The bar max of 1000 matches the scale used in updateProgress and
     * onProgressChanged.
     */
    private void setupVideo() {
        String packageName = getPackageName();
        String uri = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + packageName + "/";
        videoView.setVideoURI(Uri.parse(uri));
        videoView.start();
        seekBar.setMax(1000);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // loadingDialog is nulled after the first prepare, so this block, including the
                // switch to user-controlled rotation one second later, runs only once.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                    progressHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                        }
                    }, 1000);

                }
                duration = videoView.getDuration();
                durationText.setText(formatTime(duration));
                int pos = videoView.getCurrentPosition();
                currentTimeText.setText(formatTime(pos));
                seekBar.setProgress(0);
                // Starts the refresh loop, which keeps itself going only while the video plays.
                progressHandler.sendEmptyMessage(2);
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer arg0) {
                playStatusLabel.setText(R.string.play_btn);
                playTextButton.setBackgroundResource(R.drawable.btn_play);
                // Forces the bar to its end, since the last tick may have run up to a second
                // before completion.
                seekBar.setProgress(1000);
                AppPrefs.setTextViewDrawable(
                        GuideVideoPlayActivity.this,
                        playStatusLabel,
                        R.drawable.oval_play
                );
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                // Returning false leaves the error to VideoView's default handling after the
                // dialog is gone.
                return false;
            }
        });

    }

    /**
     * Requires the root's layout params to be MarginLayoutParams. Turns the bar insets into top
     * and bottom margins and consumes them, so child views get no further system-window insets.
     */
    private static WindowInsetsCompat applyInsets(final View v, final WindowInsetsCompat insets) {
        final Insets statusBarInset = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        final Insets navigationBarInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
        final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        layoutParams.topMargin = statusBarInset.top;
        layoutParams.bottomMargin = navigationBarInset.bottom;
        v.setLayoutParams(layoutParams);
        return insets.consumeSystemWindowInsets();
    }

    /**
     * Returns the playback position in ms for the loop's delay calculation, or 0 while dragging.
     * The bar value is position per mille of duration: 45000 of 180000 ms gives 250. Buffer
     * percent 0 to 100 is scaled by 10 onto the same 0 to 1000 range. A zero duration skips the
     * division and leaves the thumb where it is.
     */
    private int updateProgress() {
        if (videoView == null || seeking) {
            return 0;
        }
        int position = videoView.getCurrentPosition();
        int duration = videoView.getDuration();
        if (seekBar != null) {
            if (duration > 0) {
                long pos = 1000L * position / duration;
                seekBar.setProgress((int) pos);
            }
            int percent = videoView.getBufferPercentage();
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



    private void toggleControls() {
        // Only landscape animates. In portrait the controls are simply forced visible, and
        // controlsVisible is left unchanged.
        if (orientation == 2) {
            if (controlsVisible) {
                controlsVisible = false;
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
                animation.setAnimationListener(new Animation.AnimationListener() {


                    @Override
                    public void onAnimationStart(Animation animation) {
                        // The bars stay visible during the fade-out and become GONE only when it
                        // ends; otherwise the animation would not be seen.
                        bottomControls.setVisibility(View.VISIBLE);
                        topControls.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bottomControls.setVisibility(View.GONE);
                        topControls.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                });
                topControls.startAnimation(animation);
                bottomControls.startAnimation(animation);


            } else {
                // The bars are made visible before the fade-in starts, so the animation has
                // something to draw.
                controlsVisible = true;
                topControls.setVisibility(View.VISIBLE);
                bottomControls.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
                animation.setAnimationListener(new Animation.AnimationListener() {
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
                topControls.startAnimation(animation);
                bottomControls.startAnimation(animation);
            }
        } else {
            bottomControls.setVisibility(View.VISIBLE);
            topControls.setVisibility(View.VISIBLE);
        }
    }

    private StringBuilder timeBuilder;
    private Formatter timeFormatter;

    /**
     * Allocates a new builder and formatter on each call. 3725000 ms gives 3725 s, which formats
     * as "1:02:05"; 65000 ms has no hours, so it formats as "01:05".
     */
    private String formatTime(long timeMs) {
        timeBuilder = new StringBuilder();
        timeFormatter = new Formatter(timeBuilder, Locale.getDefault());
        long totalSeconds = timeMs / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        timeBuilder.setLength(0);
        return hours > 0 ? timeFormatter.format("%d:%02d:%02d",
                hours, minutes, seconds).toString() : timeFormatter.format("%02d:%02d",
                minutes, seconds).toString();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_video_play);

        // Keeps the display awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Created before initViews so that the prepare and error listeners set up there can find
        // and dismiss it.
        loadingDialog = new CountdownProgressDialog(this, getString(R.string.preparing_video), false);
        loadingDialog.show();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // This button changes only the status text. The text buttons below also swap the play and
        // pause drawables.
        if (id == R.id.btn_play_or_pause) {
            if (videoView.isPlaying()) {
                videoView.pause();
                playStatusLabel.setText(R.string.play_btn);

            } else {
                videoView.start();
                playStatusLabel.setText(R.string.pause_btn);
            }
            // Restarts the loop; if the video has just been paused, the first tick does nothing
            // and the loop ends.
            progressHandler.sendEmptyMessage(2);
        } else if (id == R.id.btn_back) {
            GuideVideoPlayActivity.this.finish();
        } else if (id == R.id.btn_play||id == R.id.tv_play_btn) {
            if (videoView.isPlaying()) {
                videoView.pause();
                playStatusLabel.setText(R.string.play_btn);
                playTextButton.setBackgroundResource(R.drawable.btn_play);
                AppPrefs.setTextViewDrawable(
                        GuideVideoPlayActivity.this,
                        playStatusLabel,
                        R.drawable.oval_play

                );
            } else {
                videoView.start();
                playStatusLabel.setText(R.string.pause_btn);
                playTextButton.setBackgroundResource(R.drawable.btn_pause);
                AppPrefs.setTextViewDrawable(
                        GuideVideoPlayActivity.this,
                        playStatusLabel,
                        R.drawable.oval_pause
                );
            }
            progressHandler.sendEmptyMessage(2);
        } else if (id == R.id.iv_volume) {

            // The volume icon only shows or hides the slider; the volume itself changes only
            // through the slider.
            if (volumeSlider.getVisibility() == View.GONE) {
                volumeSlider.setVisibility(View.VISIBLE);
            } else {
                volumeSlider.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs in place of recreation only when the activity handles orientation changes itself. It
     * rebuilds colours, visibility and video layout for the new orientation each time.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        orientation = newConfig.orientation;
        Log.i("onConfigurationChanged", "screenWidth = " + screenWidth + "----screenHeight = " + screenHeight);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) topControls.getLayoutParams();
            layoutParams2.topMargin = 0;
            rootLayout.setBackground(getResources().getDrawable(com.kwad.sdk.R.color.black));
            topControls.setLayoutParams(layoutParams2);
            // Landscape starts with the control bars hidden, and a tap brings them back through
            // toggleControls. The side volume controls are hidden, and the text play button is
            // shown.
            topControls.setVisibility(View.GONE);
            bottomControls.setVisibility(View.GONE);
            sideControls.setVisibility(View.GONE);
            playTextButton.setVisibility(View.VISIBLE);
            currentTimeText.setTextColor(getResources().getColor(com.kwad.sdk.R.color.white));
            durationText.setTextColor(getResources().getColor(com.kwad.sdk.R.color.white));
            topControls.setBackgroundColor(getResources().getColor(R.color.transparent_white));
            bottomControls.setBackgroundColor(getResources().getColor(R.color.transparent_white));
            infoBar.setBackgroundColor(getResources().getColor(R.color.transparent_white));
            titleText.setTextColor(getResources().getColor(com.kwad.sdk.R.color.white));

            // The video fills the height and keeps its own width, centred, so it is letterboxed at
            // the sides.
            RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams3.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            layoutParams3.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            layoutParams3.addRule(RelativeLayout.CENTER_IN_PARENT);
            videoView.setLayoutParams(layoutParams3);

            setFullscreen(true);
            // Runs after going fullscreen, so the metrics it reads reflect the fullscreen window.
            updateScreenSize();
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            rootLayout.setBackground(getResources().getDrawable(com.kwad.sdk.R.color.white));
            currentTimeText.setTextColor(getResources().getColor(R.color.dark_gray));
            durationText.setTextColor(getResources().getColor(R.color.dark_gray));
            titleText.setTextColor(getResources().getColor(R.color.dark_gray));
            infoBar.setBackgroundColor(getResources().getColor(R.color.light_gray_20));
            topControls.setVisibility(View.VISIBLE);
            bottomControls.setVisibility(View.VISIBLE);
            sideControls.setVisibility(View.VISIBLE);
            playTextButton.setVisibility(View.GONE);
            topControls.setBackgroundColor(getResources().getColor(com.kwad.sdk.R.color.white));
            bottomControls.setBackgroundColor(getResources().getColor(com.kwad.sdk.R.color.white));
            // Portrait does the reverse: full width, natural height, centred, with the control
            // bars and side controls shown again.
            RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams3.addRule(RelativeLayout.CENTER_IN_PARENT);
            layoutParams3.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            layoutParams3.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            videoView.setLayoutParams(layoutParams3);

            // Portrait leaves fullscreen but does not call updateScreenSize, so the stored screen
            // size keeps its last landscape values.
            setFullscreen(false);

        }
    }


}
