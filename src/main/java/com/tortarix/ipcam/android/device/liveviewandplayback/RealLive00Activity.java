package com.tortarix.ipcam.android.device.liveviewandplayback;

import android.content.BroadcastReceiver;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.intface.RealLiveInfoInterface;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.CameraViewListener;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.TextureCameraView;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.jarvislau.destureviewbinder.GestureViewBinder;
import java.util.ArrayList;
import java.util.List;
import app.ui.CountdownProgressDialog;

import pl.droidsonroids.gif.GifImageView;

/**
 * One object is the listener for camera-library events, clicks, touches and gesture callbacks, so
 * all of those callbacks read and change the fields below.
 */
public class RealLive00Activity extends AppCompatActivity implements
        IpCamInterFace, View.OnClickListener,
        CameraViewListener, RealLiveInfoInterface,
        View.OnTouchListener, GestureDetector.OnGestureListener, PositionGestureListener.GestureCallback {

    /**
     * Reports only the outcome of an operation; neither method carries a reason or a result value.
     */
    public interface OperationCallback {
        void onFailure();

        void onSuccess();
    }

    /**
     * Static, so one value is shared by every instance of this activity and outlives any single
     * instance being destroyed and recreated.
     */
    public static int lastRequestId;
    private TextView titleText;
    private RelativeLayout presetPanel;
    private View blankView;
    private ImageView playIcon;
    private TextView nameText;
    private ImageView fullscreenIcon;
    private int videoWidth;
    private ImageView lockIcon;
    private int videoHeight;
    private TextView cancelText;
    private ImageView rewindIcon;
    private TextView applyText;
    private ImageView forwardIcon;
    private TextView hdQualityText;
    private ImageView focusIcon;
    private TextView loadingText;
    private ImageView speakIcon;
    private LinearLayout controlPanel;
    private ImageView recordIcon;
    private ImageView muteIcon;
    private RadioButton highQualityRadio;
    private TextView durationText;
    private RadioButton lowQualityRadio;
    private GestureViewBinder gestureBinder;
    private LinearLayout bottomPanel;
    private TextView zoomText;
    private LinearLayout controlLayout;
    private ImageView audioIcon;
    private String deviceId;
    private LinearLayout toolPanelLayout;
    private ImageView snapshotIcon;
    private String deviceName;
    private LinearLayout footerLayout;
    private ImageView listenIcon;
    private HostDevBean hostDevice;
    private ImageView previewImage;
    private ImageView recordStateIcon;
    private ImageView pressIndicatorOne;
    private ImageView pressIndicatorTwo;
    private ImageView zoomInIcon;
    private ImageView zoomOutIcon;
    private LinearLayout settingsPanel;
    private ImageView flipIcon;
    private TextView clockText;
    private ImageView mirrorIcon;
    private TextView endTimeText;
    private TextView hintText;
    private RelativeLayout albumPanel;
    private LinearLayout lightRow;
    private TextView bitrateText;
    private TextView networkStatusText;
    private TextView errorLabelText;
    private LinearLayout calendarPanel;
    private TextView errorCodeText;
    private TextView remoteIpText;
    private TextView remotePortText;
    private TextView localIpText;
    private TextView localPortText;
    private TextView connectModeText;
    private TextView onlineStatusText;
    private TextView batteryText;
    private int elapsedSeconds;
    private TextView infoText;
    private RelativeLayout videoContainer;
    private TextView highQualityText;
    private RadioButton pictureModeRadio;
    private SeekBar brightnessBar;
    private ImageButton presetButton;
    private SeekBar contrastBar;
    private ImageButton listenButton;
    private SeekBar hueBar;
    private ImageButton imageTabButton;
    private SeekBar saturationBar;
    private ImageButton backlightButton;
    private TextView brightnessLabel;
    private ImageButton albumTabButton;
    private TextView contrastLabel;
    private ImageButton flipHorizontalButton;
    private TextView hueLabel;
    private ImageButton flipVerticalButton;
    /**
     * Package-private, like mainLayout and bluetoothReceiver, so other classes in this package can
     * read and replace it directly.
     */
    RelativeLayout contentLayout;
    private ImageButton playButton;
    private ImageButton talkButton;
    private LinearLayout listPanel;
    private int pendingCommand;
    private TextView toolbarTitle;
    private LinearLayout cloudPanel;
    private ImageView albumCoverImage;
    private OperationCallback adjustCallback;
    private View maskView;
    private LinearLayout liveLayout;
    private ImageView albumPlayIcon;
    private Toolbar toolbar;
    private LinearLayout bottomBar;
    private ImageView albumDeleteIcon;
    private int orientationMode;
    RelativeLayout mainLayout;
    private LinearLayout recordBar;
    private ImageView albumShareIcon;
    private int defaultQuality;
    private LinearLayout qualityPanel;
    private TextView albumHint;
    private int flipMode;
    private RelativeLayout cameraContainer;
    private LinearLayout imagePanel;
    private RelativeLayout dialogLayout;
    private TextureCameraView cameraView;
    private RelativeLayout loadingLayout;
    private View infoView;
    private RelativeLayout playerLayout;
    private View liveView;
    private GifImageView loadingGif;
    private View dividerView;
    private CountdownProgressDialog loadingDialog = null;
    /**
     * 0.5625 is exactly 9/16, so a width of 1920 times this ratio gives 1080.
     */
    private double aspectRatio = 0.5625;
    private int currentIndex = 0;
    /**
     * Raw List, so the compiler checks no element type and reads return Object; the same holds for
     * albumList.
     */
    private List itemList = new ArrayList<>();
    private boolean isRecording = false;
    private boolean isMuted = false;
    private boolean isDragging = false;
    private boolean gestureActive = false;
    /**
     * Starts at -1, below any valid list index.
     */
    private int selectedIndex = -1;
    private ArrayList albumList = new ArrayList<>();
    private boolean controlsVisible = true;
    private int panelHeight = 82;
    private float zoomScale = 1.00001F;
    private int connMode = -1;
    private int streamType = IoCtrl.ENUM_STREAM_TYPE.SIO_TYPE_VIDEO.getValue();
    /**
     * Passing this during construction works because this class implements
     * GestureDetector.OnGestureListener. The single-argument constructor ties the detector to the
     * Looper of the thread that builds the activity.
     */
    private GestureDetector gestureDetector = new GestureDetector(this);
    private int screenWidth = 0;
    private int screenHeight = 0;
    private IpCamManager camManager = null;
    private int currentQuality = 1;
    private int currentResolution = 2;
    private boolean listenEnabled = false;
    private boolean speakEnabled = false;
    private boolean albumMarksVisible = false;
    private boolean finishing = false;
    private boolean isPlaying = false;
    private boolean isScrolling = false;
    private boolean isRecordPending = false;
    private boolean isErrorShown = false;
    private boolean isConnected = false;
    private boolean bluetoothRejected = false;
    private boolean flipVertical = false;
    private boolean flipHorizontal = false;
    private boolean isDestroyed = false;
    private int retryCount = 0;
    private int pollCount = 0;
    private int pressCount = 0;
    private int scrollOffset = 0;
    private int recordSeconds = 0;
    /**
     * StringBuffer synchronizes each append, so calls from different threads do not corrupt its
     * contents.
     */
    private StringBuffer logBuffer = new StringBuffer();
    private String lastUrl = "";
    private boolean isTalking = false;
    private boolean isListening = false;
    /**
     * Being final with no initializer, this and the next field must be assigned exactly once in
     * every constructor, or the class will not compile.
     */
    private final int frameCount;
    private final Runnable hideControlsTask;
    private Handler uiHandler;
    private Runnable cleanupTask;
    private Runnable hideTask;
    BroadcastReceiver bluetoothReceiver;
}
