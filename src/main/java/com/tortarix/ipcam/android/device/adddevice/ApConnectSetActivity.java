/*
 * Runs the last stage of adding a camera from a scanned QR code. It opens a P2P session to the
 * scanned did and sends the device password once connected; when the camera accepts, it either
 * registers the device with the server or returns the record it already has. Camera callbacks go
 * to ioCtrlHandler, and HTTP replies go to responseHandler keyed by request code. State is shared
 * through the static currentDid, which onCreate sets and onDestroy clears, and through the
 * HostFragment.devices list. A one-second countdown shows a timeout dialog unless a result was
 * already delivered, and every exit path finishes with RESULT_OK.
 */
package com.tortarix.ipcam.android.device.adddevice;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.ipcam.lib.control.Ret_Cmd;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.bean.CameraData;
import com.tortarix.ipcam.android.bean.GsonResultBean;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;
import com.king.view.circleprogressview.CircleProgressView;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

import app.crypto.config.AesUtils;
import app.crypto.config.HttpPostTask;
import app.crypto.config.ServerUrls;
import app.db.DatabaseHelper;
import app.ui.ConfirmDialog;
import app.ui.TipDialog;
import app.util.AppPrefs;
import app.util.CommUtils;
import app.util.DateUtils;

/**
 * Handlers compare the reply's did with currentDid before acting, so replies for other devices
 * only update their entries in HostFragment.devices.
 */
public class ApConnectSetActivity extends AppCompatActivity implements IpCamInterFace {

	public AnimationDrawable firstAnimation;
	public AnimationDrawable secondAnimation;

	private ImageView firstImage;
	private ImageView secondImage;
	private Toolbar toolbar;
	private TextView titleView;
	private CircleProgressView progressView;
	/**
	 * Created with no Looper argument, so it uses the looper of the thread constructing the
	 * activity; it drives the countdown and is also handed to the logout request.
	 */
	private Handler timerHandler = new Handler();
	/**
	 * Counts countdown ticks from 0; the label shows timeoutSeconds minus this value.
	 */
	private int elapsedSeconds = 0;
	private int timeoutSeconds = 60;
	/**
	 * configFinished stops the countdown on its next tick, and configDone suppresses the timeout
	 * dialog; a successful finish sets both, while onDestroy sets only configFinished.
	 */
	private boolean configDone = false;
	private boolean configFinished = false;

	/**
	 * True from onCreate, once the manager exists, until onDestroy.
	 */
	public static boolean isActivityActive = false;
	private IpCamManager ipCamManager = null;
	/**
	 * Filled in onConnect and only logged.
	 */
	private int connMode = 0;
	/**
	 * These serve as Message.what codes: constOne tags the add-device reply and constThree the
	 * push-mapping reply.
	 */
	private final int constTwo = 2;
	private final int constOne = 1;
	private final int constThree = 3;
	/**
	 * The list entry found or created for currentDid in onCreate; on quit it is removed from the
	 * list only when onCreate had to create it.
	 */
	private HostDevBean pendingDevice;
	String deviceName;
	/**
	 * Static, so it outlives the activity until onDestroy nulls it; initCurrentDid may fill it
	 * only while it is empty.
	 */
	public static String currentDid;
	/** The did the push-mapping request was made for; the reply may come after onDestroy clears currentDid. */
	private String mappingDid;
	/**
	 * True when the scanned did was already in HostFragment.devices, matched case-insensitively.
	 */
	boolean deviceFound = false;

	private Handler responseHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message message) {
			super.handleMessage(message);
			switch (message.what) {
				// Reply to requestAddDevice; a null obj means the request produced no response and
				// is reported as a network error.
				case constOne:
					if (message.obj != null) {
						Log.i("aaaa", "req_add_host:" + message.obj.toString());
						Gson gson = new Gson();
						Type type = new TypeToken<GsonResultBean<Map<String, String>>>() {
						}.getType();
						GsonResultBean<Map<String, String>> mapResultBean = gson.fromJson(message.obj.toString(), type);
						Map<String, String> data = mapResultBean.getData();
						String status = mapResultBean.getStatus();

						// Status "0" is success; every other status handled below only shows a
						// message, and the activity stays open.
						if ("0".equals(status)) {
							try {
								HostDevBean dev_bean = HostFragment.findDevice(currentDid);
								if (dev_bean != null) {
									// Only a device that is not shared gets the push mapping, the
									// switch preference and a new database row; its row id
									// replaces the -1 placeholder id.
									if (!dev_bean.isShareDevice) {
										registerPushToken();
										CommUtils.putPrefInt(ApConnectSetActivity.this, currentDid + "_switch", 1);
										DatabaseHelper db_inst = DatabaseHelper.getInstance(ApConnectSetActivity.this);
										long rec_id = db_inst.insertDevice("03", deviceName, "888888", currentDid,
												AppPrefs.lastRequestTag.length() > 0 ? Integer.parseInt(AppPrefs.lastRequestTag) : 0);
										dev_bean.id = (int) rec_id;
									}

									// Server fields are copied only when data is present;
									// otherwise the entry keeps its earlier values.
									if (null != data && !data.isEmpty()) {
										dev_bean.remoteId = data.get("deviceId");
										dev_bean.shareDeviceId = Integer.parseInt(Objects.requireNonNull(data.get("shareId")));
										Log.i("aaaaa", "deviceId:" + dev_bean.remoteId + "--shareid:" + dev_bean.shareDeviceId);
										if (data.containsKey("suitState")) {
											dev_bean.cloudstatus = data.get("suitState");
										}
										if (data.containsKey("bucketName")) dev_bean.bucketName = data.get("bucketName");
										if (data.containsKey("recordSwitch"))
											dev_bean.cloudswitch = Integer.parseInt(Objects.requireNonNull(data.get("recordSwitch")));
									}

									dev_bean.isShareDevice = false;
								} else {
									IoCtrl.connect(ApConnectSetActivity.this, getString(R.string.retry_deviceadd));
									return;
								}
								configDone = true;
								configFinished = true;
								finishWithResult(currentDid, "888888", deviceName, "03", dev_bean.remoteId, dev_bean.shareDeviceId,
										dev_bean.cloudstatus, dev_bean.bucketName, Integer.toString(dev_bean.cloudswitch));

							} catch (Exception ex) {
								ex.printStackTrace();
							}

						} else if ("-1".equals(status)) {
							IoCtrl.connect(ApConnectSetActivity.this, getString(R.string.user_donot_exist));

						} else if ("-2".equals(status)) {
							IoCtrl.connect(ApConnectSetActivity.this, getString(R.string.invalid_parameter));

						} else if ("-3".equals(status)) {
							IoCtrl.connect(ApConnectSetActivity.this, getString(R.string.device_bind_failed));

						} else if ("-4".equals(status)) {
							IoCtrl.connect(ApConnectSetActivity.this, getString(R.string.onlydelete));

						} else if ("-5".equals(status)) {
							ConfirmDialog dialog = ConfirmDialog.getInstance();
							dialog.show(ApConnectSetActivity.this, getString(R.string.app_remind),
									getString(R.string.appbinded),
									getString(R.string.ok), new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.dismiss();
										}
									});

						} else if ("-6".equals(status)) {
							IoCtrl.connect(ApConnectSetActivity.this, getString(R.string.nopermission));

						} else if ("-7".equals(status)) {
							// P2P sessions are released before the dialog, and the logout request
							// follows once the user confirms.
							HostFragment.releaseP2pSessions();
							ConfirmDialog dialog = ConfirmDialog.getInstance();
							dialog.show(ApConnectSetActivity.this, getString(R.string.app_remind),
									getString(R.string.dnshospurlnotfoundtip),
									getString(R.string.ok), new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.dismiss();
											// After the user confirms, the logout request is sent;
											// its reply (what 10000) is not handled here.
											AppPrefs.requestLogout(ApConnectSetActivity.this, timerHandler, 10*1000);
										}
									});
						}

					} else {
						IoCtrl.connect(ApConnectSetActivity.this, getString(R.string.networkunavailable));
					}
					break;

				// Reply to registerPushToken; the model id is saved under mappingDid, not
				// currentDid, because the reply may come after onDestroy.
				case constThree:
					if (message.obj != null) {
						try {
							JSONObject jsonRsp = new JSONObject(message.obj.toString());
							if (jsonRsp.has("status")) {
								String status = jsonRsp.getString("status");
								if (status != null) {
									if ("0".equals(status)) {
										String modelnumber = jsonRsp.getString("mid");
										Log.i("aaaa", "mid:" + modelnumber);
										CommUtils.putPrefString(ApConnectSetActivity.this, mappingDid + "_m", modelnumber);
									}
								}
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
			}
		}
	};

	/**
	 * Runs camera replies on the main looper; msg.what is the first ioCtrlType from onCmdIn.
	 */
	private Handler ioCtrlHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			byte[] data = null;
			Bundle bundle = msg.getData();
			data = bundle.getByteArray("resp");
			String did = bundle.getString("did");
			HostDevBean devBean = HostFragment.findDevice(did);
			// Replies for a did that has no entry in HostFragment.devices are dropped.
			if (devBean == null) return;

			switch (msg.what) {
				// Reply to the type-16 command that onConnect sends with the device password; the
				// first byte is the result code.
				case 16:
					Log.i("aaaa", "IOCTRL_DEV_LOGIN data:" + did);
					if (data == null) return;
					byte result = data[0];
					// Result 0 marks online 2, result 3 marks online 5, and any other value marks
					// online 3.
					if (result == 0) {
						devBean.online = 2;
						devBean.isNeedSyncTime = true;
						if(data.length > 8) {
							// Zero-pads short replies to 11 bytes so reading bytes 9 and 10 cannot
							// overrun; with a 9-byte reply, bytes 9 and 10 read as 0 and their
							// flags stay unset. Flags are only ever set true here, never cleared.
							data = Arrays.copyOf(data, Math.max(data.length, 11));
							// The byte is sign-extended, but masking keeps just one bit: data[8] =
							// (byte) 0x85 gives 0x85 & 0x80 = 128, so the last test below passes.
							if ((data[8] & 0x1) == 1) devBean.issupportplanflag = true;
							if ((data[8] & 0x2) == 2) devBean.isresetflag = true;
							if ((data[8] & 0x4) == 4) devBean.isrulerviewflag = true;
							if ((data[8] & 0x8) == 8) devBean.iscloudrecordflag = true;
							if ((data[8] & 0x10) == 16) devBean.issupportprivacymodeflag = true;
							if ((data[8] & 0x20) == 32) devBean.issupportptzflag = true;
							if ((data[8] & 0x40) == 64) devBean.issupportledstatusmodeflag = true;
							if ((data[8] & 0x80) == 128) devBean.issupportpeopletrackflag = true;
							if ((data[9] & 0x1) == 1) devBean.issupportvideoeffectflag = true;
							if ((data[9] & 0x2) == 2) devBean.issupportmanualalarmflag = true;
							if ((data[9] & 0x4) == 4) devBean.issupportpresetflag = true;
							if ((data[9] & 0x8) == 8) devBean.issupport4G = true;
							if ((data[9] & 0x10) == 16) devBean.issupportsounddetectflag = true;
							if ((data[9] & 0x20) == 32) devBean.issupportflipmirrorflag = true;
							if ((data[9] & 0x40) == 64) devBean.issupporth265cloudvideoflag = true;
							if ((data[9] & 0x80) == 128) devBean.issupportrecordtimesetflag = true;
							if ((data[10] & 0x1) == 1) devBean.issupportPowerStatus = true;
							if ((data[10] & 0x2) == 2) devBean.issupporthumandetectflag = true;
							if ((data[10] & 0x4) == 4) devBean.issupportMicflag = true;
							if ((data[10] & 0x8) == 8) devBean.issupportDoubleLight = true;
							if ((data[10] & 0x10) == 16) devBean.issupportspeedplayback = true;
						}
						// Only the device being added continues; other dids just get their online
						// state and flags updated.
						if (did.equals(currentDid)) {
							// A shared device, or one whose remoteId is "-1", must still be bound
							// on the server; otherwise the stored record is returned at once.
							if(devBean.isShareDevice || devBean.remoteId.equals("-1")) {
								requestAddDevice();

							} else {
								configDone = true;
								configFinished = true;
								finishWithResult(did, devBean.pw, devBean.name, devBean.dev_type, devBean.remoteId, devBean.shareDeviceId,
										devBean.cloudstatus, devBean.bucketName, Integer.toString(devBean.cloudswitch));
							}
							try {
								// The generated name is UTF-8 encoded into a zero-filled 24-byte
								// buffer and sent as command 1107; this runs after either branch
								// above.
								byte[] devname_byte = new byte[24];
								byte[] devname_tmp = deviceName.getBytes("utf-8");
								System.arraycopy(devname_tmp, 0, devname_byte, 0, devname_tmp.length);
								byte[] bt = IoCtrl.Truncate24.encode(devname_byte);
								CMD_Head cmd_head = new CMD_Head(currentDid, 0, 1107, bt);
								ipCamManager.sendCmd(cmd_head);
							} catch (UnsupportedEncodingException e) {
								throw new RuntimeException(e);
							}
							// isNeedSyncTime was set just above for result 0, so the current did
							// gets one time-sync command each time its login succeeds.
							if (devBean.isNeedSyncTime) { //sync time
								devBean.isNeedSyncTime = false;
								Date currDate = new Date();
								SimpleDateFormat fmtDate = new SimpleDateFormat("yyyy-MM-dd;HH:mm:ss");
								String timeStr = fmtDate.format(currDate);
								long utcMilliSecs = currDate.getTime();
								Log.i("aaaa", "set timestr:" + timeStr + "--utctime:" + utcMilliSecs + "--zone:" + 8);
								try {
									// The device gets the local time as "yyyy-MM-dd;HH:mm:ss" plus
									// whole epoch seconds, e.g. 1500 ms becomes 1.
									byte[] bt = IoCtrl.PacketHeader276.encode(276, 0, 8, timeStr.getBytes("utf-8"), utcMilliSecs / 1000, 0);
									CMD_Head cmdhead = new CMD_Head(devBean.did, 0, 1139, bt);
									ipCamManager.sendCmd(cmdhead);
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							}
						}

					} else if (result == 3) {
						devBean.online = 5;

					} else {
						devBean.online = 3;
					}

					break;
			}
		}
	};

	/**
	 * Binds currentDid to the logged-in user on the server with the fixed default password and
	 * type "03"; the reply comes back to responseHandler as constOne.
	 */
	private void requestAddDevice() {
		// did and password are URL-decoded, then encrypted; the name is sent as is.
		String did = CommUtils.urlDecode(currentDid);
		String defaultpwd = "888888";
		String pwd = CommUtils.urlDecode(defaultpwd);
		Map<String, String> params = new HashMap<>();
		params.put("utoken", AppPrefs.getPref(this, "token"));
		params.put("did", AesUtils.encryptSecondary(did));
		params.put("name", deviceName);
		params.put("pwd", AesUtils.encryptSecondary(pwd));
		params.put("type", "03");
		params.put("brand", "1");
		Map<String, String> map1 = new HashMap<>();
		map1.put("url", ServerUrls.addDeviceUrl);
		new HttpPostTask(responseHandler, constOne).execute(map1, params);
	}

	@SuppressLint("LongLogTag")
	private void showExitDialog() {
		TipDialog dialog = new TipDialog();
		dialog.showMessage(this, getText(R.string.app_remind).toString(),
				getString(R.string.quit_ipcam_config), getText(R.string.middle_stop).toString(),
				getText(R.string.continue_watch).toString(), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				}, new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						CameraData newDev = HostFragment.findDevice(currentDid);
						if(newDev != null) {
							// An id of -1 means the entry was never saved to the database, so its
							// P2P session and list entry are dropped.
							if (newDev.id == -1) {
								ipCamManager.disConnect(currentDid);
								ipCamManager.removeApi(currentDid);
								HostFragment.devices.remove(newDev);
							}
						}
						// A device created in onCreate is also torn down through pendingDevice, in
						// case the lookup above did not find it.
						if (!deviceFound) {
							if (currentDid != null && !currentDid.isEmpty()) {
								if(ipCamManager.getP2pApi(currentDid) != null) {
									ipCamManager.disConnect(currentDid);
									ipCamManager.removeApi(currentDid);
								}
								if (HostFragment.devices != null && !HostFragment.devices.isEmpty()) {
									HostFragment.devices.remove(pendingDevice);
								}
								pendingDevice = null;
							}
						}

						// The caller gets RESULT_OK with no intent, so it sees no device extras.
						setResult(RESULT_OK, null);
						finish();
					}
				});
	}

	@SuppressLint("LongLogTag")
	private void finishWithResult(String did, String pw, String name, String type, String remoteid,
								  int shareid, String cloudstatus, String bucketName, String cloudswitch) {
		Log.i("aaaa", "ApConnectSetActivity--->>goDevList");
		HostDevBean newDev = HostFragment.findDevice(currentDid);
		// Clears the AP-mode flag before the result is handed back.
		newDev.isapmode = false;
		Bundle bundle = new Bundle();
		bundle.putLong("db_id", newDev.id);
		bundle.putString("did", did);
		bundle.putString("dev_name", name);
		bundle.putString("dev_pwd", pw);
		bundle.putString("type", type);
		bundle.putString("remoteid", remoteid);
		bundle.putInt("shareId", shareid);
		bundle.putString("suitState", cloudstatus);
		bundle.putString("bucketName", bucketName);
		bundle.putString("cloudswitch", cloudswitch);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void initToolbar() {
		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("");
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.mipmap.ic_back);
		titleView = findViewById(R.id.toolbar_title_mains);
		titleView.setText(R.string.status_notconnect);
		// The toolbar back arrow asks for confirmation instead of leaving at once.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showExitDialog();
			}
		});
	}

	/**
	 * Registers the stored push token for currentDid; when the token or the os preference is
	 * empty, no request is sent and mappingDid stays unchanged.
	 */
	private void registerPushToken() {
		Map<String, String> params = new HashMap<>();
		String token = CommUtils.getPrefString(this, "gcm_token", "");
		String os = CommUtils.getPrefString(this, "os", "");
		Log.i("aaaa", "mapping os:" + os);
		if (token.isEmpty() || os.isEmpty()) return;
		params.put("pkgname", getPackageName());
		params.put("token", token);
		params.put("os", os);
		// Records the did this request was made for, so the reply can be stored under it.
		params.put("did", mappingDid = currentDid);
		params.put("lang", DateUtils.getLanguageCode(this));
		params.put("imei", AppPrefs.getImei(this));
		params.put("devtype", "03");
		Log.i("aaaa", "os:" + os + "--did:" + currentDid);
		Map<String, String> map = new HashMap<>();
		map.put("url", ServerUrls.mappingUrl);
		new HttpPostTask(responseHandler, constThree).execute(map, params);
	}

	/**
	 * Leaves a did that is already set untouched.
	 */
	public static void initCurrentDid(String did) {
		if(currentDid == null || currentDid.isEmpty()) currentDid = did;
	}

	@Override
	public void onCmdIn(P2p_Action_Response obj) {
		if (obj != null) {
			Ret_Cmd ret_CmdIn = obj.ret_CmdIn;
			byte[] data = ret_CmdIn.data;
			int[] ioCtrlType = ret_CmdIn.ioCtrlType;
			String did = obj.did;
			Bundle bundle = new Bundle();
			bundle.putString("did", did);
			bundle.putByteArray("resp", data);
			Message msg = ioCtrlHandler.obtainMessage();
			msg.what = ioCtrlType[0];
			msg.setData(bundle);
			ioCtrlHandler.sendMessage(msg);
		}
	}

	@Override
	public void onCmdOut(P2p_Action_Response obj) {

	}

	@SuppressLint("LongLogTag")
	@Override
	public void onConnect(P2p_Action_Response obj) {
		if (obj == null) return;

		String did = obj.did;
		Bundle bundle = new Bundle();
		bundle.putString("did", did);
		bundle.putByteArray("resp", null);

		// The entry lookup and any command sending happen on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				HostDevBean devBean = HostFragment.findDevice(did);
				if(devBean == null) return;

				switch (obj.ret_Connect) {
					case 0:
						devBean.online = 0;
						if (did.equals(currentDid)) {
						}
						break;

					case 1:
						devBean.online = 1;
						break;

					case 2:
						// connMode is read for currentDid, not for the did that connected.
						connMode = ipCamManager.getConnMode(currentDid);
						Log.i("aaaa", "CONN_MODE:" + connMode);
						int isOversea = CommUtils.getPrefInt(ApConnectSetActivity.this, "isOversea");
						// Sends command 16 with the entry's password, the isOversea preference and
						// authid; its reply is handled as what 16 in ioCtrlHandler.
						CMD_Head cmd_head = new CMD_Head(did, 0, 16,
								IoCtrl.Buffer72.encode(devBean.pw.getBytes(), (byte) 63, (byte) isOversea, devBean.authid));
						ipCamManager.sendCmd(cmd_head);
						break;

					case 3:
						devBean.online = 3;
						break;
				}

			}
		});
	}

	@SuppressLint({"ResourceType", "LongLogTag"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ipcam_apset);
		progressView = findViewById(R.id.progressview);
		Bundle bundle = getIntent().getExtras();
		ipCamManager = IpCamManager.getInstance();
		if (ipCamManager == null) {
			IoCtrl.connect(this, getString(R.string.initsucc));
			return;
		}

		isActivityActive = true;
		// A generated name is used both for a new entry and for the name command sent after login.
		deviceName = CommUtils.generateIpcamName();

		if ((bundle != null) && !bundle.isEmpty()) {
			currentDid = bundle.getString("_did");
			// Only a QR-code launch with a non-empty did registers the callbacks early and starts
			// a connection.
			if ("qrcode".equals(bundle.getString("type"))) {
				Log.i("aaaa", "apset did:" + currentDid);
				if (currentDid != null && !currentDid.isEmpty()) {
					ipCamManager.setIpCamInterFace(this);
					for (HostDevBean devb : HostFragment.devices) {
						if (currentDid.equalsIgnoreCase(devb.did)) {
							deviceFound = true;
							pendingDevice = devb;
							break;
						}
					}

					if (!deviceFound) {
						// New devices get id -1 until the server bind stores a database row; that
						// id lets the quit and timeout paths tell them apart from saved devices.
						pendingDevice = new HostDevBean(-1, deviceName, currentDid, "888888", "03");
						pendingDevice.setPlatForm("ppcs");
						HostFragment.devices.add(pendingDevice);
						// A session is created and connected only when none exists for this did,
						// so an existing session is reused.
						if (ipCamManager.getP2pApi(currentDid) == null) {
							ipCamManager.initP2PApi(currentDid);
							ipCamManager.getP2pApi(currentDid).model = 122;
							ipCamManager.connect(currentDid, "888888");
						}
					}

				}
			}
			Log.i("aaaa", "did:" + currentDid);
		}

		initToolbar();
		firstImage = findViewById(R.id.image1);
		secondImage = findViewById(R.id.image2);
		firstAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.shinning_green);
		secondAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.shinning_red);
		firstImage.setBackground(firstAnimation);
		secondImage.setBackground(secondAnimation);
		firstAnimation.start();
		secondAnimation.start();

		// Flags and timeout are reset before the countdown is posted.
		configDone = false;
		configFinished = false;
		timeoutSeconds = 60;

		ipCamManager = IpCamManager.getInstance();
		if (ipCamManager == null) {
			finish();
			return;
		}
		// Registers the callbacks again, so they are set even when the launch was not by QR code.
		ipCamManager.setIpCamInterFace(this);

		// 配网超时倒计时，每秒刷新一次进度
		timerHandler.postDelayed(new Runnable() {
			public void run() {
				progressView.setProgress(elapsedSeconds);
				if (elapsedSeconds > 60 || configFinished) {
					timerHandler.removeCallbacks(this);
					runOnUiThread(new Runnable() {
						public void run() {
							// A successful finish also sets configFinished, so the timer stops
							// here without showing a dialog.
							if (configDone) return;
							// onDestroy sets configFinished too, and this check keeps the dialog
							// from opening on a destroyed activity.
							if(!isDestroyed()) {
								ConfirmDialog dialog = ConfirmDialog.getInstance();
								dialog.show(ApConnectSetActivity.this, getText(R.string.app_remind).toString(),
										getText(R.string.ipcam_connecttimeout).toString(),
										getText(R.string.ok).toString(), new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												dialog.dismiss();
												HostDevBean newDev = HostFragment.findDevice(currentDid);
												if (newDev != null) {
													// An unsaved new device is removed entirely, while a
													// saved one only leaves AP mode.
													if (newDev.id == -1) {
														ipCamManager.disConnect(currentDid);
														ipCamManager.removeApi(currentDid);
														HostFragment.devices.remove(newDev);
													} else {
														newDev.isapmode = false;
													}

													Log.i("aaaa", "config fail, new dev:" + currentDid + " removed");
												}
												setResult(RESULT_OK, null);
												finish();
											}
										});
							}
							Log.i("aaaa", "timer ended");
						}});
					elapsedSeconds++;
					return;
				}
				progressView.setLabelText("" + (timeoutSeconds - elapsedSeconds));
				timerHandler.postDelayed(this, 1000);
				elapsedSeconds++;
			}
		}, 1000*0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isActivityActive = false;
		// Makes the next pending tick stop the countdown; it also nulls currentDid so the next
		// launch can set it.
		configFinished = true;
		currentDid = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and routed to the quit dialog, so the activity never closes without
		// confirmation.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showExitDialog();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onLanSearch(ArrayList arr) {

	}

	@Override
	public void onVideo(P2p_Action_Response obj) {

	}
}
