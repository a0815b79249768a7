package com.tortarix.ipcam.android.device.liveviewandplayback;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.intface.RealLiveInfoInterface;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.CameraViewListener;
import com.tortarix.ipcam.android.bean.AlbumBean;
import com.tortarix.ipcam.android.bean.CameraData;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.cmd.IoCtrl;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.ui.InputDialog;
import app.util.AppPrefs;

/**
 * Live view screen for one device, handling playback callbacks, tap and fling gestures, the
 * control overlay and the snapshot album.
 */
public class RealLive00Activity extends AppCompatActivity
		implements IpCamInterFace, View.OnClickListener, CameraViewListener, RealLiveInfoInterface, View.OnTouchListener, GestureDetector.OnGestureListener, PositionGestureListener.GestureCallback {
	private IpCamManager camManager = null;
	private HostDevBean hostDevice;
	private TextView durationText;
	private TextView remoteIpText;
	private TextView remotePortText;
	private TextView errorLabelText;
	private TextView loadingText;
	private TextView networkStatusText;
	private ImageView previewImage;
	private LinearLayout bottomPanel;
	private RelativeLayout dialogContainer;
	private LinearLayout footerLayout;
	private LinearLayout calendarPanel;
	RelativeLayout mainLayout;
	/**
	 * Value 2 selects the footer and dialogContainer animations in toggleControlPanel; any other
	 * value animates bottomPanel instead.
	 */
	private int orientationMode = 1;
	private boolean controlsVisible = true;
	private ArrayList albumList = new ArrayList<>();
	private Handler uiHandler;
	private int elapsedSeconds = 0;
	private int flipMode;

	// Orders album entries by the digit just before the file extension
	public static class AlbumPathComparator implements Comparator {
		AlbumBean first = null;
		AlbumBean second = null;

		@Override
		public int compare(Object o1, Object o2) {
			// The parsed operands are kept in shared fields, so one instance should not be used by
			// two sorts at once.
			first = (AlbumBean) o1;
			second = (AlbumBean) o2;
			// Compares only the single character just before a four-character extension:
			// "snap_7.png" has length 10, so substring(5, 6) is "7". A non-digit there throws
			// NumberFormatException, and equal digits give 1, never 0.
			if (Integer.parseInt(first.getPath().substring(first.getPath().length() - 5, first.getPath().length() - 4)) <
					Integer.parseInt(second.getPath().substring(second.getPath().length() - 5, second.getPath().length() - 4))) {
				return -1;
			}
			return 1;
		}
	}


	/**
	 * Slides the overlay out or in, flipping controlsVisible each call. Hidden views become GONE
	 * only when their animation ends, and shown views become VISIBLE when theirs starts, so they
	 * stay drawn while moving.
	 */
	private void toggleControlPanel() {
		// The tag must hold an integer text; when it is 1, both tags and selections are cleared
		// and the calendar panel is closed before the overlay moves.
		if (Integer.parseInt(durationText.getTag().toString()) == 1) {
			durationText.setTag(Integer.valueOf(0));
			errorLabelText.setTag(Integer.valueOf(0));
			durationText.setSelected(false);
			errorLabelText.setSelected(false);
			calendarPanel.setVisibility(View.GONE);
		}
		boolean isPortrait = false;
		if (orientationMode == 2) {
			isPortrait = true;
		}
		Animation presetAnim;
		Animation motionAnim;
		Animation playAnim;
		Animation footerAnim;
		// The listeners read this copy, since inner classes need an effectively final value.
		final boolean finalType = isPortrait;
		if (controlsVisible) {
			controlsVisible = false;
			presetAnim = AnimationUtils.loadAnimation(this, 2130772058);
			presetAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation anim) {
				}

				@Override
				public void onAnimationRepeat(Animation anim) {
				}

				@Override
				public void onAnimationEnd(Animation anim) {
					mainLayout.setVisibility(View.GONE);
				}
			});
			motionAnim = AnimationUtils.loadAnimation(this, 2130772052);
			motionAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation anim) {
				}

				@Override
				public void onAnimationRepeat(Animation anim) {
				}

				@Override
				public void onAnimationEnd(Animation anim) {
					if (!finalType) {
						bottomPanel.setVisibility(View.GONE);
					}
				}
			});
			playAnim = AnimationUtils.loadAnimation(this, 2130772054);
			playAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation anim) {
				}

				@Override
				public void onAnimationRepeat(Animation anim) {
				}

				@Override
				public void onAnimationEnd(Animation anim) {
					if (finalType) {
						dialogContainer.setVisibility(View.GONE);
					}
				}
			});
			footerAnim = AnimationUtils.loadAnimation(this, 2130772056);
			footerAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation anim) {
				}

				@Override
				public void onAnimationRepeat(Animation anim) {
				}

				@Override
				public void onAnimationEnd(Animation anim) {
					if (finalType) {
						footerLayout.setVisibility(View.GONE);
					}
				}
			});
			mainLayout.startAnimation(presetAnim);
			if (isPortrait) {
				footerLayout.startAnimation(footerAnim);
				dialogContainer.startAnimation(playAnim);
				return;
			}
			bottomPanel.startAnimation(motionAnim);
			return;
		}
		controlsVisible = true;
		presetAnim = AnimationUtils.loadAnimation(this, 2130772059);
		presetAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation anim) {
				mainLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation anim) {
			}

			@Override
			public void onAnimationEnd(Animation anim) {
			}
		});
		motionAnim = AnimationUtils.loadAnimation(this, 2130772053);
		motionAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation anim) {
				if (!finalType) {
					bottomPanel.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation anim) {
			}

			@Override
			public void onAnimationEnd(Animation anim) {
			}
		});
		playAnim = AnimationUtils.loadAnimation(this, 2130772055);
		playAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation anim) {
				if (finalType) {
					// The PTZ panel appears only if the device supports it and is either not
					// shared or has access 1. The same test at 241 decides whether this animation
					// runs at all.
					dialogContainer.setVisibility((hostDevice.issupportptzflag && (!hostDevice.isShareDevice || hostDevice.access == 1)) ? View.VISIBLE : View.GONE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation anim) {
			}

			@Override
			public void onAnimationEnd(Animation anim) {
			}
		});
		footerAnim = AnimationUtils.loadAnimation(this, 2130772057);
		footerAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation anim) {
				if (finalType) {
					footerLayout.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation anim) {
			}

			@Override
			public void onAnimationEnd(Animation anim) {
			}
		});
		mainLayout.startAnimation(presetAnim);
		if (isPortrait) {
			footerLayout.startAnimation(footerAnim);
			if (hostDevice.issupportptzflag && (!hostDevice.isShareDevice || hostDevice.access == 1)) {
				dialogContainer.startAnimation(playAnim);
				return;
			}
			return;
		}
		bottomPanel.startAnimation(motionAnim);
	}

	@Override
	public boolean onFlingEvent(int direction, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public boolean onTapUpEvent(int type, MotionEvent e) {
		Log.i("aaaa", "onIndexedSingleTapUp:" + type);
		// Every tap starts a live mode for the tapped index with num 0.
		selectLiveMode(type, 0);
		return true;
	}

	/**
	 * Returns true only for online == 2. States 1 and 0 show different messages, state 3 asks for
	 * a password and reconnects, and any other value returns false silently.
	 */
	public boolean checkDeviceOnline(final Context mContext, HostDevBean cam) {
		int online = cam.online;
		if (online == 2) {
			return true;
		}
		if (online == 1) {
			IoCtrl.connect(mContext, mContext.getString(2131952016));
			return false;
		} else if (online == 3) {
			final CameraData finalCam = cam;
			final InputDialog dialog = new InputDialog();
			dialog.showConfirm(mContext, getString(2131952470), getString(2131951942), getString(2131952966), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// Set before connecting, so a check made while the connection is pending takes
					// the online == 1 branch instead of asking again.
					finalCam.online = 1;
					finalCam.pw = dialog.getInputText();
					camManager.connect(finalCam.did, finalCam.pw);
				}
			});
			return false;
		} else {
			if (online == 0) {
				IoCtrl.connect(mContext, mContext.getString(2131952017));
				return false;
			}
			return false;
		}
	}

	/**
	 * The list is cleared first. If a name fails to parse, the exception skips sorting and
	 * refreshing and leaves the entries read so far.
	 */
	public void loadAlbumPhotos(String d) {
		albumList.clear();
		try {
			String albumPath = AppPrefs.getSnapshotDir(this, hostDevice.did);
			if (albumPath != null && !albumPath.isEmpty()) {
				File[] files = new File(albumPath).listFiles();
				if (files != null) {
					for (File file : files) {
						if (file.isFile() && file.getPath().endsWith(".png")) {
							// Text between the last "_" and ".png" must be digits:
							// "snap_12345.png" gives 12345. Otherwise Long.valueOf throws.
							String date = file.getName().substring(file.getName().lastIndexOf("_") + 1, file.getName().indexOf(".png"));
							AlbumBean album = new AlbumBean();
							album.setName(file.getName());
							album.setPath(file.getPath());
							album.setTime(Long.valueOf(date));
							album.setIsCheckOrVisi(-1);
							albumList.add(album);
						}
					}
				}
			}
			Collections.sort(albumList, new AlbumPathComparator());
			refreshAlbumThumbs();
		} catch (Exception e) {
			Log.i("aaaa", "getPhoneRootPathforblowP error:" + e);
		}
	}

	public void startLive(){
		if(checkDeviceOnline(this, hostDevice)){
			setStreamParams(0, 1);
		}
	}

	/**
	 * Types 0 and 1 pick 1 or 2, and types 2 and 3 pick 3 or 6. A nonzero "appisflp" or
	 * "appismirror" swaps each pair, and other types do nothing.
	 */
	public void selectLiveMode(int type, int num){
		if(checkDeviceOnline(this, hostDevice)) {
			int pm = AppPrefs.getInt(this, "appismirror");
			int pi = AppPrefs.getInt(this, "appisflp");

			switch (type) {
				case 0:
					setStreamParams(pi == 0 ? 1 : 2, num);
					break;
				case 1:
					setStreamParams(pi != 0 ? 1 : 2, num);
					break;
				case 2:
					setStreamParams(pm == 0 ? 3 : 6, num);
					break;
				case 3:
					setStreamParams(pm != 0 ? 3 : 6, num);
					break;
			}
		}
	}

	@Override
	public void onPlayTime(long time) {
	}


	@Override
	public void onShowVideo(int i, int i2) {
		Log.i("aaaa", "onShowVideo width:" + i);
		// Value 1 is SCREEN_ORIENTATION_PORTRAIT. Once video arrives, that lock gives way to the
		// user's orientation.
		if (this.getRequestedOrientation() == 1) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}

		uiHandler.sendEmptyMessage(1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}
}
