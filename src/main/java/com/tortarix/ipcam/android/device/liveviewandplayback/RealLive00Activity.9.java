package com.tortarix.ipcam.android.device.liveviewandplayback;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import com.ixrelor.ipcam.lib.control.Base_P2P_Api;
import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.ipcam.lib.intface.RealLiveInfoInterface;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.CameraViewListener;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.TextureCameraView;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.bean.AlbumBean;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;
import com.jarvislau.destureviewbinder.GestureViewBinder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import app.ui.CountdownProgressDialog;

import pl.droidsonroids.gif.GifImageView;
import app.util.AppPrefs;

// Live view screen: permission results, lifecycle callbacks, the camera view setup and its
// gestures, snapshot saving, and the image adjustment controls.
public class RealLive00Activity extends AppCompatActivity
		implements IpCamInterFace, 
				   View.OnClickListener,
                   CameraViewListener,
                   RealLiveInfoInterface,
                   View.OnTouchListener,
				   GestureDetector.OnGestureListener, PositionGestureListener.GestureCallback{

	private static final int ALBUM_PERMISSION_REQUEST_CODE = 300;
	private GestureViewBinder gestureBinder;

	private TextView toolbarTitle;
	/**
	 * Stays -1 until setChannelValue stores an index.
	 */
	private int selectedIndex = -1;

	private Toolbar toolbar;
	private TextView text_panel_title;
	private LinearLayout control_panel;
	private TextView text_clarity;
	private TextView text_rate;
	private RelativeLayout layout;
	private RelativeLayout layout2;
	private LinearLayout layout_menu_3;
	private LinearLayout layout_menu_4;
	private LinearLayout layout_menu_5;
	private ImageButton image_panel_listen;
	private ImageButton layout2_speak;
	private ImageButton image_panel_onOff;
	private TextureCameraView liveRgbView;


	private RelativeLayout loadingLayout;
	private double ratio = 0.5625;
	private ImageView image_file;
	private ImageView image_audio;
	private ImageView forwardIcon;
	private int lastProgress;
	private TextView brightness_text , contrast_text,network_text,strength_text;
	private TextView brightnessLabel, batteryText, networkStatusText, hintDetailTextView;
	private SeekBar brightnessBar, contrastBar, brightnessSlider, hueSeek;
	private boolean isPlaying2=false;
	private boolean longPressed = false;

	// 1.00001 marks the unzoomed scale
	private float zoomValue = 1.00001f;

	private GestureDetector mGestureDetector = new GestureDetector(this);
	private int mScreenW = 0;
	private int videoWidth;
	private int videoHeight;
    private IpCamManager intance = null;

	private int orientationSetting = Configuration.ORIENTATION_PORTRAIT;
	private boolean isBack = false;
	private boolean isOnresumeCallScreenshot=false;
	private boolean isMuted = false;
	private boolean bool_microphone = false;
	private boolean bool_speaker = false;
	private boolean isPlaying = false;
	private int brightness = 0;
	private int contrast = 0;
	private int frameCount = 0;
	private int hueValue = 0;
	private OperationCallback adjustCallback;
	private HostDevBean deviceBean;
	private String deviceID;
	private String deviceName;

	private Handler handler;
	private Runnable runnable;

	private String lastUrl = "";
	private boolean bluetoothRejected = false;

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log.i("aaaa", "permissions:" + Arrays.toString(permissions) + "grantResults:" + Arrays.toString(grantResults));
		// Request code 100 handles BLUETOOTH_CONNECT. Listening is switched on whether or not it
		// was granted. A denial only records reject_bluetooth=1 and shows the prompt.
		if(requestCode==100){

			for (String permission : permissions) {
				if (permission.equals(Manifest.permission.BLUETOOTH_CONNECT)) {
					// 这里是权限请求完成后的回调，可以处理授权结果
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						AppPrefs.putInt(this, "reject_bluetooth", 0);
					} else {
						bluetoothRejected = true;
						AppPrefs.putInt(this, "reject_bluetooth", 1);
						IoCtrl.connect(this, getString(R.string.ac_album_permission_prompt_bluetooth));
					}
					bool_microphone = true;
					image_panel_listen.setSelected(true);
					image_audio.setSelected(true);
					byte[] bytes = IoCtrl.IntBuffer4F.encode(0);
					CMD_Head cmd_head = new CMD_Head(deviceID, 0, 4, bytes);
					intance.sendCmd(cmd_head);
					intance.listen(deviceID, true);
				}
			}
		}else{

			// 检查是否授权了录音权限等
			for (int i = 0; i < permissions.length; i++) {
				if (permissions[i].equals(Manifest.permission.RECORD_AUDIO)) {
					// 这里是权限请求完成后的回调，可以处理授权结果
					if (grantResults.length > 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						Handler mainLooper = new Handler(Looper.getMainLooper());
						if(requestCode==ALBUM_PERMISSION_REQUEST_CODE){
							mainLooper.post(new Runnable() {
								@Override
								public void run() {
									// From Android S up, listening goes through toggleListen().
									// Below S it is started inline, in the same order as the
									// Bluetooth branch.
									if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S){

										toggleListen();
									}else{
										bool_microphone = true;
										image_panel_listen.setSelected(true);
										image_audio.setSelected(true);
										byte[] bytes = IoCtrl.IntBuffer4F.encode(0);
										CMD_Head cmd_head = new CMD_Head(deviceID, 0, 4, bytes);
										intance.sendCmd(cmd_head);
										intance.listen(deviceID, true);
									}
									Log.i("aaaa","grant listen");
								}
							});
						}else{
							mainLooper.post(new Runnable() {

								@Override
								public void run() {
									bool_speaker = true;
									layout2_speak.setSelected(true);
									image_file.setSelected(true);
									startSpeak();
									Log.i("aaaa","shouquan speak");
								}
							});

						}
					} else {
						// Recorded for either request code whenever RECORD_AUDIO is denied.
						AppPrefs.putString(this, "app_speaker_reject", "1");
						Log.i("aaaa","拒绝访问手机状态信息");
					}
				}
			}
		}
	}

	private CountdownProgressDialog loadingDialog = null;

	private GifImageView loadingGif;

	@Override
	protected void onResume() {
		super.onResume();
		applyOrientation(getResources().getConfiguration().orientation);
		intance.setIpCamInterFace(this);
		Base_P2P_Api p2p_api = intance.getP2pApi(deviceID);
		// Without a P2P handle for this device the screen closes before any view or audio setup.
		if (p2p_api == null){
			finish();
			return;
		}
		p2p_api.setContext(this);
		// isBack is set in onStop unless isPlaying2 is true, so coming back from the background
		// reconnects.
		if(isBack){
			isBack = false;
			intance.connect(deviceID,deviceBean.pw);
		}
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		boolean speakerphoneOn = audioManager.isSpeakerphoneOn();
		// Communication mode holds only while the screen is visible; onStop puts back MODE_NORMAL.
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

		if(runnable!=null){
			handler.removeCallbacks(runnable);
		}
		// The full view setup runs only on the first resume, while liveRgbView is still null.
		// Later resumes only re-attach the frame listener and the view callback.
		if(liveRgbView==null){
			Log.i("aaaa","liveview onResume");
			liveRgbView = (TextureCameraView) findViewById(R.id.cameraview_rgb);
			loadingLayout.setVisibility(View.VISIBLE);
			p2p_api.setFrameChangeInterface(liveRgbView);
			intance.useHardWayDecode(deviceID,2);
			liveRgbView.updateDid(p2p_api);
			liveRgbView.setOpenGLCamraInterface(this);
			if (orientationSetting ==
					Configuration.ORIENTATION_LANDSCAPE){
				// ratio is height over width. In landscape mScreenW is the short side, so 1080
				// gives 1920x1080. In portrait 1080 gives 1080x607, with 607.5 truncated.
				liveRgbView.setAutoSize((int)(mScreenW/ratio),mScreenW ,false);
			}else{
				liveRgbView.setAutoSize((int)mScreenW,(int)(mScreenW * ratio) ,false);
			}
			liveRgbView.setScaleX(1.00001f);
			gestureBinder = GestureViewBinder.bind(this, layout, liveRgbView);
			gestureBinder.setFullGroup(true);
			gestureBinder.setOnScaleListener(new GestureViewBinder.OnScaleListener() {
				@Override
				public void onOtherEvent(MotionEvent motionEvent) {
					Log.i("gestureViewBinder","motionEvent = "+motionEvent);
					mGestureDetector.onTouchEvent(motionEvent);
				}

				@Override
				public void onScale(float scale) {
					Log.i("gestureViewBinder","scale = "+scale);
					zoomValue = scale;
					// 1.00001f is the unzoomed scale set on the view below. When a gesture returns
					// to it, the label is hidden one second later. The check is repeated inside
					// the runnable so a zoom made during that second keeps the label.
					if(zoomValue == 1.00001f){
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if(zoomValue == 1.00001f){
									text_clarity.setVisibility(View.GONE);
								}
							}
						}, 1000);
					}
					RealLive00Activity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(zoomValue >= 1.00001f) {
								text_clarity.setVisibility(View.VISIBLE);
								text_clarity.setText(String.format("%.1f",zoomValue)+"X");
							}
						}
					});
				}

				@Override
				public void onSingleTapUp() {
					toggleControlPanel();
				}
			});
			loadingDialog = new CountdownProgressDialog(RealLive00Activity.this, getText(R.string.loading).toString(), false);
			loadingDialog.show();
			// The stream is requested only when online equals 2.
			if(deviceBean.online==2){
				requestLiveStart();
			}
		}else{
			p2p_api.setFrameChangeInterface(liveRgbView);
			liveRgbView.setOpenGLCamraInterface(this);
		}
		// Restarts the stream and locks landscape one second later. The flag is cleared first so
		// this runs once per set.
		if(isPlaying2){
			isPlaying2 = false;
			requestLiveStart();
			new Handler().postDelayed(() -> {
				lockLandscape();
			}, 1000);
		}
		requestDeviceStatus();
		// For shared devices or when isMuted is set, layout2 and menu 5 keep their current
		// visibility.
		if(deviceBean.isShareDevice||isMuted) {
		} else {
			if (deviceBean.cloudstatus.equals("-2") || deviceBean.cloudstatus.equals("-1")) {
				layout2.setVisibility(View.VISIBLE);
				layout_menu_5.setVisibility(View.VISIBLE);
			} else {
				layout2.setVisibility(View.GONE);
				layout_menu_5.setVisibility(View.GONE);
			}
		}
		if(isMuted){
			layout_menu_3.setVisibility(View.GONE);
			layout_menu_4.setVisibility(View.GONE);
		}
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("orientation", orientationSetting);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		toggleControlPanel();
		// Returns false so the tap toggles the panel without consuming the event.
		return false;
	}
	@Override
	protected void onStop() {
		super.onStop();
		// While isPlaying2 is set, the next onResume restarts the stream instead of reconnecting.
		if(!isPlaying2){
			isBack = true;
		}

		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		audioManager.setMode(audioManager.MODE_NORMAL);
		Log.i("aaaa","liveview onStop:"+audioManager.getMode());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		mGestureDetector.onTouchEvent(event);
		// Always returns true, so every touch on the view is consumed after it reaches the
		// detector.
		return true;
	}

	@Override
	public void onUpdateFpsAndOnlines(final int fps, final int onlines,final int kbRate) {
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(kbRate>0){
					text_rate.setVisibility(View.VISIBLE);
					int mode = intance.getConnMode(deviceID);
					String modestr;
					switch (mode){
						case 0:
							modestr="P2P";
							break;
						case 1:
							modestr="Relay";
							break;
						case 2:
							modestr="Lan";
							break;
						default:
							modestr="";
							break;
					}
					// kbRate is halved with integer division, so 301 shows as 150KB/s. Modes
					// outside 0..2 leave an empty name and a leading space. When kbRate is 0 or
					// less the label keeps its previous text.
					text_rate.setText(modestr+" "+kbRate/2+"KB/s,"+fps+"fps");
				}
			}
		});
	}
	@Override
	public void onCmdOut(P2p_Action_Response response) {
	}

	public void setChannelValue(int index,int flag){
		if(checkDeviceOnline(this,deviceBean)){
			selectedIndex = index;
			// Sent only when the device is online. The third byte carries flag; setModeValue sends
			// the same layout with its first byte 0x0c and index in the third byte. selectedIndex
			// is stored before the command goes out.
			byte[] sendBuffer = IoCtrl.SixByteCommand.encode((byte)0x0b,(byte)0x08,(byte)flag,(byte)0,(byte)0,(byte)0);
			CMD_Head cmd_head = new CMD_Head(deviceID, 0,4097,sendBuffer);
			intance.sendCmd(cmd_head);
			loadingDialog = new CountdownProgressDialog(RealLive00Activity.this, getText(R.string.loading).toString(), true);
			loadingDialog.show();
		}
	}
	public void setModeValue(int index){
		if(checkDeviceOnline(this,deviceBean)){
			byte[] sendBuffer = IoCtrl.SixByteCommand.encode((byte)0x0c,(byte)0x08,(byte)index,(byte)0,(byte)0,(byte)0);
			CMD_Head cmd_head = new CMD_Head(deviceID, 0,4097,sendBuffer);
			intance.sendCmd(cmd_head);
			loadingDialog = new CountdownProgressDialog(RealLive00Activity.this, getText(R.string.loading).toString(), true);
			loadingDialog.show();
		}
	}
	@Override
	public void onViewEvent(View v, String tag) {
	}

	@Override
	public void onSnapshot(final Bitmap bitmap) {

		if (bitmap != null) {
			new Thread(new Runnable(){
				@Override
				public void run() {
					// Runs off the UI thread; every dialog or toast change is posted back with
					// runOnUiThread. The frame is scaled to the current video size before it is
					// saved.
					Bitmap cutBitmap = Bitmap.createScaledBitmap(bitmap,videoWidth,videoHeight,true);
					// A resume snapshot always overwrites "snapshot.png" in the snapshot
					// directory. Its path is stored under deviceID+"snapshot" and the host list is
					// told about it.
					if(isOnresumeCallScreenshot){
						String saveRoot = AppPrefs.getSnapshotDir(RealLive00Activity.this, deviceID);
						if(saveRoot==null){
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									IoCtrl.connect(RealLive00Activity.this,getText(R.string.Storage_space_is_not_enough).toString());
								}
							});
							return;
						}
						Log.i("aaaa","bitmap.size:"+bitmap.getByteCount());
						if(AppPrefs.saveBitmap(cutBitmap,saveRoot,"snapshot.png")){
							AppPrefs.putString(RealLive00Activity.this,deviceID+"snapshot",saveRoot+"snapshot.png");
							HostFragment fragment = HostFragment.instance;
							if(fragment!=null){
								fragment.notifyDeviceStatus(deviceID,saveRoot);
							}
						}else{
							Log.i("aaaa","saveBitmap3 failed");
						}
						isOnresumeCallScreenshot = false;
					}else{
						String saveRoot2 = AppPrefs.getPhotoDir(RealLive00Activity.this,deviceID);
						if(saveRoot2==null){
							//存储空间不足
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									IoCtrl.connect(RealLive00Activity.this,getText(R.string.Storage_space_is_not_enough).toString());
									if(loadingDialog!=null&&loadingDialog.isShowing()) {
										loadingDialog.dismiss();
										loadingDialog=null;
									}
								}
							});
							return;
						}
						// User photos are saved as deviceName_<milliseconds>.png, so each capture
						// gets a new file.
						if(AppPrefs.saveBitmap(cutBitmap,saveRoot2,deviceName+"_"+new Date().getTime()+".png")){
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(loadingDialog!=null&&loadingDialog.isShowing()) {
										loadingDialog.dismiss();
										loadingDialog=null;
									}
									IoCtrl.connect(RealLive00Activity.this,getText(R.string.photosuccess).toString());
									forwardIcon.setTag(0);
								}
							});

						}else{
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(loadingDialog!=null) {
										loadingDialog.dismiss();
										loadingDialog = null;
									}
									IoCtrl.connect(RealLive00Activity.this,getText(R.string.Storage_space_is_not_enough).toString());
								}
							});
						}
					}

				}

			}).start();
		}else{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(loadingDialog!=null) {
						loadingDialog.dismiss();
						loadingDialog = null;
					}
					// With no bitmap the dialog is still dismissed. The failure message is shown
					// only for user-requested photos.
					if(!isOnresumeCallScreenshot)
						IoCtrl.connect(RealLive00Activity.this, getText(R.string.photofail).toString());
				}
			});
		}
	}

	@Override
	public void onVideo(P2p_Action_Response response) {
	}

	@Override
	public void onRecvAudioData(byte[] data) {
	}

	@Override
	public void onLanSearch(ArrayList list) {
	}

	@Override
	public void onDecodeFailed(String did) {
		Log.i("aaaa","decode failed!!!!!!!!!");
	}
	class ImageAdjustListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
            if (checkDeviceOnline(RealLive00Activity.this, deviceBean)) {
				if (seekBar.getId() == brightnessBar.getId()) {
					// Labels show progress minus 50, so progress 50 reads 0 and progress 0 reads
					// -50. Nothing updates while the device is offline.
					brightnessLabel.setText((progress - 50) + "");
				} else if (seekBar.getId() == contrastBar.getId()) {
					batteryText.setText((progress - 50) + "");
				} else if (seekBar.getId() == brightnessSlider.getId()) {
					networkStatusText.setText((progress - 50) + "");
				} else if (seekBar.getId() == hueSeek.getId()) {
					hintDetailTextView.setText((progress - 50) + "");
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Kept so onFailure can put the bar back where the drag started.
			lastProgress = seekBar.getProgress();
		}

		@Override
		public void onStopTrackingTouch(final SeekBar seekBar) {
			if (checkDeviceOnline(RealLive00Activity.this, deviceBean)) {
				CMD_Head cmdHead = null;
				if (seekBar.getId() == brightnessBar.getId()) {
					// Only the changed control carries its offset value (progress minus 50). The
					// other three of the four slots are sent as 100.
					byte[] sendBuffer = IoCtrl.FiveIntBuffer24.encode(seekBar.getProgress() - 50, 100, 100, 100);
					cmdHead = new CMD_Head(deviceID, 0, 33034, sendBuffer);
				} else if (seekBar.getId() == contrastBar.getId()) {
					byte[] sendBuffer = IoCtrl.FiveIntBuffer24.encode(100, (seekBar.getProgress() - 50), 100, 100);
					cmdHead = new CMD_Head(deviceID, 0, 33034, sendBuffer);
				} else if (seekBar.getId() == brightnessSlider.getId()) {
					byte[] sendBuffer = IoCtrl.FiveIntBuffer24.encode(100, 100, (seekBar.getProgress() - 50), 100);
					cmdHead = new CMD_Head(deviceID, 0, 33034, sendBuffer);
				} else if (seekBar.getId() == hueSeek.getId()) {
					byte[] sendBuffer = IoCtrl.FiveIntBuffer24.encode(100, 100, 100, (seekBar.getProgress() - 50));
					cmdHead = new CMD_Head(deviceID, 0, 33034, sendBuffer);
				}
				if (cmdHead != null) {
					intance.sendCmd(cmdHead);
					loadingDialog = new CountdownProgressDialog(RealLive00Activity.this, getText(2131952074).toString(), true);
					loadingDialog.show();
				}
				// Built after the command is sent and replaced on every release, so only the
				// latest adjustment has a callback. Both branches read the bar's progress when
				// they run, not when it was released.
				adjustCallback = new OperationCallback() {
					@Override
					public void onSuccess() {
						if (seekBar.getId() == brightnessBar.getId()) {
							brightness = seekBar.getProgress() - 50;
						} else if (seekBar.getId() == contrastBar.getId()) {
							contrast = seekBar.getProgress() - 50;
						} else if (seekBar.getId() == brightnessSlider.getId()) {
							frameCount = seekBar.getProgress() - 50;
						} else if (seekBar.getId() == hueSeek.getId()) {
							hueValue = seekBar.getProgress() - 50;
						}
					}

					@Override
					public void onFailure() {
						// Restores the value captured in onStartTrackingTouch and shows it with
						// the same minus 50 offset. Posted to the UI thread because the views are
						// changed here.
						runOnUiThread(() -> {
							seekBar.setProgress(lastProgress);
							int uiProgress = lastProgress - 50;
							if (seekBar.getId() == brightnessBar.getId()) {
								brightnessLabel.setText(uiProgress + "");
							} else if (seekBar.getId() == contrastBar.getId()) {
								batteryText.setText(uiProgress + "");
							} else if (seekBar.getId() == brightnessSlider.getId()) {
								networkStatusText.setText(uiProgress + "");
							} else if (seekBar.getId() == hueSeek.getId()) {
								hintDetailTextView.setText(uiProgress + "");
							}
						});
					}
				};
			}
		}
	}
	@Override
	public void onOpenGLClick(View v,String did) {
		Log.i("openGLClick","--openGLClick = "+orientationSetting);
	}


	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {

	}
	@Override
	public void onLongPressEvent(int index, MotionEvent event){
		Log.i("aaaa","onIndexedLongPress:"+index);
		// The long-pressed index is selected with 1 as the second argument.
		longPressed = true;
		selectLiveMode(index,1);
	}

	@Override
	public boolean onScrollEvent(int index, MotionEvent ev, MotionEvent ev1, float v,  float v1) {
		return false;
	}

	/**
	 * Reports the outcome of an image-adjustment command: success keeps the new value, and failure
	 * puts the slider back.
	 */
	public interface OperationCallback{
		void onSuccess();
		void onFailure();
	}
	public static class AlbumPathComparator implements Comparator{
		AlbumBean ab2 = null;
		AlbumBean ab1 = null;
		@Override
		public int compare(Object arg0, Object arg1) {

			ab1 =(AlbumBean)arg0;
			ab2 =(AlbumBean)arg1;

			// Compares only the one character just before the last four characters of each path,
			// as an integer. For "cam_7.png" that is "7". Paths must end in a digit plus a
			// four-character extension, or parseInt throws. Equal digits still return 1.
			if(Integer.parseInt(ab1.getPath().substring(ab1.getPath().length()-5,ab1.getPath().length()-4))<Integer.parseInt(ab2.getPath().substring(ab2.getPath().length()-5,ab2.getPath().length()-4))){
				return -1;
			}else{
				return 1;
			}
		}
	}
}
