package com.tortarix.ipcam.android.device.adddevice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.CheckDidOnlineInterFace;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.ipcam.lib.control.Ret_Cmd;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.bean.BluetoochBean;
import com.tortarix.ipcam.android.bean.GsonResultBean;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import app.crypto.config.AesUtils;
import app.crypto.config.HttpPostTask;
import app.crypto.config.ServerUrls;
import app.db.DatabaseHelper;
import app.ui.ConfirmDialog;
import app.ui.CountdownProgressDialog;
import app.ui.DeviceListAdapter;
import app.ui.TipDialog;
import app.util.AppPrefs;
import app.util.CommUtils;
import app.util.DateUtils;

public class AddHostActivity extends AppCompatActivity implements
		View.OnClickListener,
		IpCamInterFace,
		CheckDidOnlineInterFace
		{

	/**
	 * Adapter that renders the static devices list of LAN scan results; startLanScan notifies it
	 * after each change to that list.
	 */
	private DeviceListAdapter deviceAdapter;

	private final int zeroValue = 0;
	private final int oneValue = 1;
	private final int twoValue = 2;
	private final int threeValue = 3;
	private final int fourValue = 4;

	private String deviceName;

	private String devType;
	/**
	 * Reset to 0 by each startLanScan and incremented by the scan thread once
	 * LanScanner.startSearch returns; the final scan UI update runs only when it equals 1.
	 */
	private int scanFinishedCount = 0;
	/**
	 * Non-null while the offline dialog from onConnect is up, so a second disconnect callback does
	 * not stack another dialog; both of its buttons dismiss it and set this back to null.
	 */
	private TipDialog confirmDialog;// 设备离线提示框
	private TextView scanCountText;
	/**
	 * Shared by scanning, submitting and retrying; whichever path closes it also sets it to null
	 * so later null checks skip it. Package-visible because ConfirmOkListener assigns a new one.
	 */
	CountdownProgressDialog loadingDialog;

	/**
	 * DID from the "_did" extra; when non-empty in scan mode it is prefilled instead of starting a
	 * scan.
	 */
	private String initialDid = "";

	/**
	 * Package-visible because CheckOnlineRunnable reads the DID from it.
	 */
	EditText didInput;
	private EditText pwdInput;
	private EditText nameInput;
	private ImageView pwdToggle;
	private ImageView scanButton;

	private TextView titleText;

	private RelativeLayout manualLayout;
	private RelativeLayout scanLayout;
	private ListView deviceListView;
	private RelativeLayout rootLayout;

	/**
	 * DID of the add in progress; ioHandler and onConnect compare each callback's DID with it, so
	 * only the pending device triggers the server add and the offline dialog.
	 */
	private String currentDid = "";
	/**
	 * Provisional bean inserted into HostFragment.devices by submitAddDevice; the failure and exit
	 * paths remove it from that list and set this to null.
	 */
	private HostDevBean currentDevice;
	/**
	 * Package-visible because CheckOnlineRunnable calls checkdidonline on it.
	 */
	IpCamManager camManager;
	private boolean passwordVisible;



	/**
	 * DeviceItem entries found by the LAN scan, shared with deviceAdapter; cleared when a scan
	 * starts and when the screen exits.
	 */
	public static List devices = new ArrayList();

// 处理 CMD_IN 回调的主线程 Handler：ioHandler 把 P2p 线程的回调 Post 到主线程，在这里统一分发 IOCTRL 命令的处理逻辑，例如登录结果、设备名、能力集等


	private final Handler ioHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			Bundle bundle = message.getData();
			byte[] respData = bundle.getByteArray("resp");
			String did = bundle.getString("did");

			// Replies for DIDs not in HostFragment.devices are dropped, which is why
			// submitAddDevice adds the provisional bean before connecting.
			HostDevBean targetDevice = HostFragment.findDevice(did);

			if (targetDevice == null)
				return;

			switch (message.what) {
				case 16: // 登录结果
				{
					Log.i("aaaa", "IOCTRL_DEV_LOGIN data:" + did);
					// A missing or empty payload is ignored.
					if (respData == null || respData.length == 0)
						return;
					// The first byte is the login status: 0 continues in this branch, and 3 or any
					// other non-zero value goes to the failure branch below.
					if (respData[0] == 0) {
						// 设备在线
						targetDevice.online = 2;
						// Bytes 8, 9 and 10 are capability bitmasks, each set bit turning one flag
						// on; this handler only sets flags and never clears them. For example byte
						// 8 = 0x21 sets issupportplanflag (0x01) and issupportptzflag (0x20).
						if (respData.length > 8) {
							byte capByte = respData[8];

							if ((capByte & 0x01) == 0x01)
								targetDevice.issupportplanflag = true;

							if ((capByte & 0x02) == 0x02)
								targetDevice.isresetflag = true;
							if ((capByte & 0x04) == 0x04)
								targetDevice.isrulerviewflag = true;
							if ((capByte & 0x08) == 0x08)
								targetDevice.iscloudrecordflag = true;
							if ((capByte & 0x10) == 0x10)
								targetDevice.issupportprivacymodeflag = true;
							if ((capByte & 0x20) == 0x20) {
								targetDevice.issupportptzflag = true;
							}

							if ((capByte & 0x40) == 0x40) {
								targetDevice.issupportledstatusmodeflag = true;
							}

							if ((capByte & 0x80) == 0x80) {
								targetDevice.issupportpeopletrackflag = true;
							}
							// A reply of exactly 9 bytes has no byte 9 or 10, so those masks are
							// read as 0 and set nothing.
							capByte = respData.length > 9 ? respData[9] : 0;
							if ((capByte & 0x01) == 0x01) {
								targetDevice.issupportvideoeffectflag = true;
							}
							if ((capByte & 0x02) == 0x02) {
								targetDevice.issupportmanualalarmflag = true;
							}
							if ((capByte & 0x04) == 0x04) {
								targetDevice.issupportpresetflag = true;
							}
							if ((capByte & 0x08) == 0x08) {
								targetDevice.issupport4G = true;
							}
							if ((capByte & 0x10) == 0x10) {
								targetDevice.issupportsounddetectflag = true;
							}
							if ((capByte & 0x20) == 0x20) {
								targetDevice.issupportflipmirrorflag = true;
							}
							if ((capByte & 0x40) == 0x40) {
								targetDevice.issupporth265cloudvideoflag = true;
							}
							if ((capByte & 0x80) == 0x80) {
								targetDevice.issupportrecordtimesetflag = true;
							}
							capByte = respData.length > 10 ? respData[10] : 0;

							if ((capByte & 0x01) == 0x01) {
								targetDevice.issupportPowerStatus = true;
							}

							if ((capByte & 0x02) == 0x02) {
								targetDevice.issupporthumandetectflag = true;
							}
							if ((capByte & 0x04) == 0x04) {
								targetDevice.issupportMicflag = true;
							}

							if ((capByte & 0x08) == 0x08) {
								targetDevice.issupportDoubleLight = true;
							}
							if ((capByte & 0x10) == 0x10) {
								targetDevice.issupportspeedplayback = true;
							}
						}

						// Only the DID being added sends the server request and the camera setup
						// commands; other devices only get their online state and flags updated.
						if (targetDevice.did.equals(currentDid)) {
							String devPwd = currentDevice.pw;
							Map<String, String> params = new HashMap<>();
							// Request fields: the stored token, the DID and device password passed
							// through AesUtils.encryptSecondary, the name captured at submit time,
							// and the fixed type that matches devType.
							params.put("utoken", AppPrefs.getPref(AddHostActivity.this, "token"));
							params.put("did", AesUtils.encryptSecondary(currentDid));
							params.put("name", deviceName);
							params.put("pwd", AesUtils.encryptSecondary(devPwd));
							params.put("type", "03");
							// brand is "1" when bit 0x02 of byte 8 set isresetflag above,
							// otherwise "0".
							params.put("brand", targetDevice.isresetflag ? "1" : "0");
							Map<String, String> recMap = new HashMap<>();
							recMap.put("url", ServerUrls.addDeviceUrl);
							// Request id 1 routes the server reply to case 0x01 of apiHandler.
							new HttpPostTask(apiHandler, 1).execute(recMap, params);
							// 设置摄像机名字
							try {
								// The name is copied into a zeroed 24-byte buffer, so unused bytes
								// stay 0; submitAddDevice rejects names over 21 bytes, which keeps
								// the copy inside the buffer.
								byte[] data = new byte[24];
								byte[] nameBytes = deviceName.getBytes("utf-8");
								System.arraycopy(nameBytes, 0, data, 0, nameBytes.length);

								byte[] bytes = IoCtrl.Truncate24.encode(data);

								CMD_Head cmdHead = new CMD_Head(currentDid, 0, 1107, bytes);
								camManager.sendCmd(cmdHead);
							} catch (UnsupportedEncodingException e) {
								throw new RuntimeException(e);
							}

							//isNeedSync 登录前已置为 true，此处登录成功后触发时间同步。
							if (targetDevice.isNeedSyncTime) {
								// Cleared before sending, so the time is set only once per add
								// even if another login reply arrives.
								targetDevice.isNeedSyncTime = false;
								Date date = new Date();
								// Local wall-clock time, with date and time joined by a semicolon,
								// sent alongside the UTC value.
								SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd;HH:mm:ss");
								String currentTimeStr = dateFormat.format(date);
								long currentUtcTime = date.getTime();
								Log.i("aaaa", "set timestr:" + currentTimeStr + "--utctime:" + currentUtcTime + "--zone:" + 8);
								try {
									// The UTC value is converted from milliseconds to seconds,
									// e.g. 5,500 ms becomes 5.
									byte[] bytes = IoCtrl.PacketHeader276.encode(276, 0, 8, currentTimeStr.getBytes("utf-8"), currentUtcTime / 1000, 0);
									CMD_Head cmdHead = new CMD_Head(targetDevice.did, 0, 1139, bytes);
									camManager.sendCmd(cmdHead);
								} catch (UnsupportedEncodingException e1) {

									e1.printStackTrace();
								}
							}
						}
					} else {
						// Login failed: close the progress dialog before showing the error.
						if (loadingDialog != null) {
							loadingDialog.dismiss();
							loadingDialog = null;
						}

						// Status 3 sets online to 5 with the verification-failure message; any
						// other non-zero status sets 3 with the generic login-failure message.
						if (respData[0] == 3) {
							targetDevice.online = 5;
							IoCtrl.connect(AddHostActivity.this, getString(R.string.camera_verify_fail));
						} else {
							targetDevice.online = 3;
							IoCtrl.connect(AddHostActivity.this, getString(R.string.camera_login_fail));
						}

						// Same teardown as exitWithResult: disconnect and drop the P2P api, remove
						// the provisional bean, and clear currentDevice so a new submit can start.
						if (currentDevice != null) {

							if (camManager.getP2pApi(currentDid) != null) {
								camManager.disConnect(currentDid);
								camManager.removeApi(currentDid);
							}

							if (HostFragment.devices != null && HostFragment.devices.size() > 0) {
								HostFragment.devices.remove(currentDevice);
							}
							currentDevice = null;
						}
					}
				}
				break;
				case 1108: { // 设备名设置结果
					// Only logs the name echoed back, decoded up to the first NUL byte.
					String retrunName = IoCtrl.decodeUtf8UntilNul(respData); // 把 byte[] 转成 String retrunName

					Log.i("aaaa", "retrun_name:" + retrunName);
				}
				break;
			}


		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_host);
		// 设置屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


		currentDevice = null;
		// Stays 1 when the intent is missing, and the extra defaults to 1, which selects scan mode
		// below.
		int first_index = 0;

		Intent intent = this.getIntent();
		if (intent != null) {
			initialDid = intent.getStringExtra("_did");
			first_index = intent.getIntExtra("from_index", oneValue);
		}

		camManager = IpCamManager.getInstance();

		// Without a manager the method returns before initViews, so no listeners are attached.
		if (camManager == null) {
			IoCtrl.connect(AddHostActivity.this, getString(R.string.camera_mamager_error));
			return;
		}
		// Registers this activity for the onConnect and onCmdIn callbacks that drive the rest of
		// the add flow.
		camManager.setIpCamInterFace(this);
		this.initViews();
		pwdInput.setText("888888");
		// from_index 1 shows the scan UI with add_host_button, prefilling the passed DID or else
		// starting a LAN scan; any other value shows the manual DID form and hides the scan list.
		if (first_index == oneValue) {

			if ((initialDid != null && !initialDid.isEmpty())) {
				didInput.setText(initialDid);

			} else {
				this.startLanScan();
			}
			Button addButton = (Button) findViewById(R.id.add_host_button);
			addButton.setVisibility(View.VISIBLE);
			addButton.setOnClickListener(this);
		} else {
			didInput.setText(initialDid);
			manualLayout = (RelativeLayout) findViewById(R.id.add_by_did);
			manualLayout.setVisibility(View.VISIBLE);
			scanLayout = (RelativeLayout) findViewById(R.id.scan_local_discovery);
			scanLayout.setVisibility(View.GONE);
			deviceListView.setVisibility(View.GONE);
			Button manualAddButton = (Button) findViewById(R.id.add_did_host_button);
			manualAddButton.setOnClickListener(this);
			pwdInput.setText("888888");
		}
	}

	/**
	 * 提交设备添加请求
	 */

	private void submitAddDevice() {

		String did = didInput.getText().toString().trim(); // 写返回设备DID
		String pwd = pwdInput.getText().toString().trim(); // 写返回设备原始的password
		String devName = nameInput.getText().toString(); // 写设置的设备名

		// Checks run in order and the first failure shows its message and returns: DID present,
		// contains '-', matches CommUtils.matchesPattern; password present; name not blank, no
		// spaces, no invalid characters, at most 21 bytes; DID not already listed; name not
		// already used.
		if (did.isEmpty()) {
			IoCtrl.connect(this, getString(R.string.config_did_empty));
			return;
		}
// 判断设备中是否有"-"
		if (!did.contains("-")) {
			IoCtrl.connect(this, getString(R.string.camera_connect_failed));
			return;
		}
		// 判断did是否合法。
		if (!CommUtils.matchesPattern(did)) {
			IoCtrl.connect(this, getString(R.string.camera_connect_failed));
			return;
		}

		if (pwd.isEmpty()) {
			IoCtrl.connect(this, getString(R.string.camera_preview_password_input_hint));
			return;
		}
// 判断名字是否合法。
		if (devName.trim().isEmpty()) {
			IoCtrl.connect(this, getString(R.string.camera_name_length_error));
			return;
		} else {
			if (devName.contains(" ")) {
				IoCtrl.connect(this, getString(R.string.did_formatter_warning));
				return;
			}

			if (IoCtrl.containsInvalidChar(devName.trim())) {
				IoCtrl.connect(this, getString(R.string.text_not_allowed_empty));
				return;
			}

			// Length is counted in bytes to fit the 24-byte name buffer sent after login: seven
			// three-byte UTF-8 characters make 21 and pass, eight make 24 and fail.
			if (TextUtils.isEmpty(devName) || devName.getBytes().length > 21) {

				IoCtrl.connect(this, getString(R.string.creator_what));
				return;
			}
		}

		// 设备已存在
		for (HostDevBean host : (ArrayList<HostDevBean>) HostFragment.devices) {
			// Compared with equalsIgnoreCase, so DIDs that differ only in case count as the same
			// device.
			if (did.equalsIgnoreCase(host.did)) {
				IoCtrl.connect(this, getString(R.string.camera_exist));
				return;
			}
		}

		if (!HostFragment.devices.isEmpty()) {

			for (HostDevBean bean : (ArrayList<HostDevBean>) HostFragment.devices) {
				if (bean.name.equals(devName.trim())) {
					IoCtrl.connect(this, getString(R.string.camera_name_exist));
					return;
				}
			}
		}

		// 收起键盘
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
		}

		// The dialog stays up until a login failure, an offline result or the server reply
		// dismisses it.
		loadingDialog = new CountdownProgressDialog(AddHostActivity.this,
				getString(R.string.progress_hint_preparing), false);
		loadingDialog.show();
		try {

			// The bean starts with id -1; apiHandler replaces it with the database row id after
			// the server accepts the device.
			currentDevice = new HostDevBean(-1, nameInput.getText().toString(), didInput.getText().toString(),
					pwdInput.getText().toString(), devType);
			currentDevice.setPlatForm("ppcs");
			// Added before connecting because the callbacks look devices up in
			// HostFragment.devices by DID.
			HostFragment.devices.add(currentDevice);
			this.currentDid = did;
			currentDevice.isNeedSyncTime = true;

			// A connection starts only when no P2P api exists yet for this DID; deviceName, which
			// ioHandler sends to the server and camera, is set only on this branch.
			if (this.camManager.getP2pApi(did) == null) {
				this.camManager.initP2PApi(this.currentDid);
				this.camManager.getP2pApi(this.currentDid).model = 1;
				this.camManager.connect(currentDid, pwd);
				deviceName = devName;
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * 清理未完成的添加并退出。
	 */

	private void exitWithResult() {

		// Undoes a pending add by disconnecting, dropping the api and removing the provisional
		// bean, then clears the scan list and finishes with RESULT_OK and no data.
		if (currentDevice != null) {

			if (this.camManager.getP2pApi(currentDid) != null) {
				this.camManager.disConnect(currentDid);
				this.camManager.removeApi(currentDid);
			}

			if (HostFragment.devices != null && HostFragment.devices.size() > 0) {
				HostFragment.devices.remove(currentDevice);
			}
			currentDevice = null;
		}
		devices.clear();

		Log.i("aaaa", "HostFragment.mHostDatas1" + HostFragment.devices.toString());
		setResult(RESULT_OK);
		finish();

	}

	private void initViews() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);

		this.titleText = (TextView) findViewById(R.id.tv_toolbar_title);
		this.titleText.setText(R.string.add_new_device);
		toolbar.setTitle("");
		this.setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.icon_back3);
		// Toolbar back hides the keyboard, then runs the same cleanup as the back key.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				InputMethodManager imm = (InputMethodManager) AddHostActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive() & getCurrentFocus() != null) {
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				}
				exitWithResult();
			}
		});
		this.didInput = (EditText) findViewById(R.id.tv_did);
		this.pwdInput = (EditText) findViewById(R.id.tv_pwd);
		// Masked by default; the pwdShow button toggles between this and visible text.
		pwdInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
		this.nameInput = (EditText) findViewById(R.id.tv_name);

		this.pwdToggle = (ImageView) findViewById(R.id.pwdShow);
		this.scanButton = (ImageView) findViewById(R.id.iv_scan_local);
		this.deviceListView = (ListView) findViewById(R.id.lv_local);
		this.scanCountText = (TextView) findViewById(R.id.tv_find_count);
		this.pwdToggle.setOnClickListener(this);
		this.scanButton.setOnClickListener(this);

		// Selecting an item fills didInput with its DID, unless the scan marked it as already
		// added, in which case only a message is shown.
		this.deviceAdapter = new DeviceListAdapter(this, devices, 1) {

			@Override
			protected void onDeviceSelected(BluetoochBean bean) {
			}

			@Override
			protected void onItemSelected(DeviceItem item) {
				if (item.isAdded()) {
					IoCtrl.connect(AddHostActivity.this, getString(R.string.camera_exist));

				} else {
					didInput.setText(item.getDid());
				}

			}
		};
		this.deviceListView.setAdapter(this.deviceAdapter);
		//把 DeviceListAdapter 设置到 ListView，点选列表项后会填充 DID 输入框。
		this.devType = "03";
		String defaultName = CommUtils.generateIpcamName();
		this.nameInput.setText(defaultName);
		this.rootLayout = (RelativeLayout) findViewById(R.id.add_host_root_layout);
	}

	/**
	 * Rereads the form and returns it in the result Intent with the new database id: db_id, did,
	 * dev_name, dev_pwd, a fixed cable_or_4g of "1", and type.
	 */
	private void returnDeviceResult(long id) {
		String did = didInput.getText().toString().trim(); // 写返回设备DID
		String pwd = pwdInput.getText().toString().trim(); // 写返回设备原始的password
		String devName = nameInput.getText().toString(); // 写设置的设备名

		Bundle bundle = new Bundle();
		bundle.putLong("db_id", id);
		bundle.putString("did", did.trim());
		bundle.putString("dev_name", devName);
		bundle.putString("dev_pwd", pwd);
		bundle.putString("cable_or_4g", "1");
		bundle.putString("type", devType);

		Intent intent = new Intent();
		intent.putExtras(bundle);
		this.setResult(RESULT_OK, intent);
		Log.i("aaaa", "HostFragment.mHostDatas2" + HostFragment.devices.toString());
		this.finish();
	}

	//全局遍历设备列表判断是否已存在。
	public static boolean isDidExists(String did) {
		for (HostDevBean host : (ArrayList<HostDevBean>) HostFragment.devices) {
			if (host.did.equals(did)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		//拦截物理返回键，复用 exitWithResult() 详细清理逻辑。
		this.exitWithResult();
		super.onBackPressed();
	}

	/**
	 * 处理设备在线检测结果
	 */

	private void handleOnlineState(int state) {
		// Runs on the UI thread via onCheckDidOnlineState. State 2 writes the device straight to
		// the database with tag 0, reports the mapping and returns the row id; any other state
		// shows the offline dialog, whose retry runs the check again through ConfirmOkListener.
		if (this.loadingDialog != null) {
			this.loadingDialog.dismiss();
			this.loadingDialog = null;
		}

		// The check result can arrive after the activity is destroyed; dialogs and database work
		// are skipped then.
		if (!isDestroyed()) {
			if (state == 0x2) {
				String did = didInput.getText().toString().trim(); // 写返回设备DID
				String pwd = pwdInput.getText().toString().trim(); // 写返回设备原始的password
				String devName = nameInput.getText().toString().trim(); // 写设置的设备名

				long id = DatabaseHelper.getInstance(this).insertDevice(devType, devName, pwd, did, 0);

				// A non-positive id means the insert failed, so the activity stays open with an
				// error message.
				if (id > 0) {
					this.reportDeviceMapping();
					this.returnDeviceResult(id);
				} else {
					IoCtrl.connect(AddHostActivity.this, getString(R.string.camera_add_error));
				}

			} else {
				TipDialog offlineDialog = new TipDialog();
				offlineDialog.showMessage(AddHostActivity.this, getText(R.string.camera_hint).toString(),
						getText(R.string.camera_offline).toString(),
						getText(R.string.cancel).toString(),
						getText(R.string.text_retry).toString(), new ConfirmCancelListener(this, offlineDialog), new ConfirmOkListener(this, offlineDialog));

			}
		}
	}

	/**
	 * 开始扫描本地局域网内的设备
	 */

	private void startLanScan() {
		// Reset so the completion block below runs for this scan.
		this.scanFinishedCount = 0;
		this.loadingDialog = new CountdownProgressDialog(AddHostActivity.this,
				this.getString(R.string.camera_scan_msg), false);
		this.loadingDialog.show();
		this.scanCountText.setText(R.string.camera_scaning);
		// Clears earlier results and refreshes the list before the new search.
		devices.clear();
		this.deviceAdapter.notifyDataSetChanged();
		// The search runs off the UI thread; each found item is posted back with runOnUiThread,
		// and the final count and dialog update is posted once startSearch returns.
		new Thread(new Runnable() {
			// Runs on the UI thread. Duplicates are detected by comparing id bytes with
			// Arrays.equals; a new item is marked added when its DID is already in
			// HostFragment.devices.
			private void addDevice(DeviceItem item) {

				// Results that arrive after the screen closes are dropped.
				if (isDestroyed() || isFinishing())
					return;

				for (DeviceItem existingItem : (List<DeviceItem>) devices) {
					if (Arrays.equals(existingItem.getIdBytes(), item.getIdBytes()))
						return;
				}

				boolean dbExists = isDidExists(item.getDid());
				item.setAdded(dbExists);
				devices.add(item);
				deviceAdapter.notifyDataSetChanged();
				// The counter text is the scan-count string followed by the size and a closing
				// parenthesis, e.g. three devices end in "3)".
				scanCountText.setText(getString(R.string.camera_scan_count) + devices.size() + ")");
			}

			private void postAddDevice(DeviceItem item) {
				runOnUiThread(() -> addDevice(item));
			}

			@Override
			public void run() {
				new LanScanner(item -> postAddDevice(item)).startSearch();

				// Incremented on the scan thread and read in the Runnable posted below.
				scanFinishedCount++;
				// 扫描结束后更新UI
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (scanFinishedCount == (oneValue)) {
							if (loadingDialog != null) {
								loadingDialog.dismiss();
								loadingDialog = null;
							}

							// No results: show the nothing-found message.
							if (devices.size() == 0) {
								IoCtrl.connect(AddHostActivity.this,
										getString(R.string.camera_scan_no));
							}

							deviceAdapter.notifyDataSetChanged();
							scanCountText.setText(getString(R.string.camera_scan_count) + devices.size() + ")");
						}
					}
				});
			}
		}).start();
	}

	/**
	 * 上报设备映射关系到服务器。
	 */
	private void reportDeviceMapping() {
		Map<String, String> params = new HashMap<>();
		params.put("pkgname", this.getPackageName());
		String token = CommUtils.getPrefString(this, "gcm_token", "");
		params.put("token", token);

		String osType = CommUtils.getPrefString(this, "os", "");

		// Sends nothing unless both the "gcm_token" and "os" preferences are non-empty.
		if (!(token.length() > 0 && osType.length() > 0)) {
			return;
		}
		Log.i("aaaa", "mapping os:" + osType);
		params.put("pkgname", this.getPackageName());
		params.put("token", token);
		params.put("os", osType);
		params.put("did", didInput.getText().toString());
		params.put("lang", DateUtils.getLanguageCode(this));
		params.put("imei", AppPrefs.getImei(this));
		params.put("devtype", devType);
		Log.i("aaaa", "os:" + osType + "--did:" + didInput.getText().toString());
		Map<String, String> recMap = new HashMap<>();
		recMap.put("url", ServerUrls.mappingUrl);
		// Request id 2 routes the reply to case 0x02 of apiHandler, which saves the returned mid.
		new HttpPostTask(apiHandler, 2).execute(recMap, params);
	}

	private void openQrScanner() {
		Intent intent = new Intent(this, QRScannerActivity.class);
		// Request code 0 matches the check in onActivityResult.
		this.startActivityForResult(intent, 0);
	}

	private void hideKeyboard(IBinder binder) {
		// A null window token is ignored.
		if (binder != null) {
			InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// 点击屏幕时收起键盘
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// Every touch-down hides the keyboard; the event is still dispatched normally
			// afterwards.
			View currentFocus = getCurrentFocus();
			InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
			if (imm.isActive() && currentFocus != null) {
				hideKeyboard(currentFocus.getWindowToken());
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0 && resultCode == RESULT_OK) {
			if (data != null) {

				// The scanned DID comes back in the "RESULT" extra and replaces the DID field.
				String scanResultDid = data.getExtras().getString("RESULT");
				didInput.setText(scanResultDid);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onCheckDidOnlineState(int state) {


		// Moves the check result to the UI thread because handleOnlineState updates dialogs and
		// views.
		this.runOnUiThread(() -> handleOnlineState(state));

	}

	@SuppressLint("NonConstantResourceId")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_scan_local:
				this.startLanScan();
				break;
			case R.id.add_host_button:
			case R.id.add_did_host_button:

				this.submitAddDevice();// 添加设备
				break;

			case R.id.pwdShow:
				// Toggling works only with text in the field; an empty field shows the password
				// prompt instead.
				if (this.pwdInput.getText().length() > 0) {
					if (!this.passwordVisible) {
						this.passwordVisible = true;
						pwdToggle.setImageDrawable(this.getResources().getDrawable(R.drawable.open));
						pwdInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());// 显示密码

					} else {
						this.passwordVisible = false;
						pwdToggle.setImageDrawable(this.getResources().getDrawable(R.drawable.close));
						pwdInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
					}
				} else {

					IoCtrl.connect(this, this.getString(R.string.camera_preview_password_input_hint));
				}
				break;

			case R.id.add_host_root_layout:
				// Tapping the root layout hides the keyboard using its window token.
				InputMethodManager inputMethodManager = (InputMethodManager) AddHostActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (inputMethodManager.isActive()) {
					IBinder iBinder = this.rootLayout.getWindowToken();
					if (iBinder != null) {
						inputMethodManager.hideSoftInputFromWindow(iBinder, 0);
					}
				}
				break;
		}
	}

	@Override
	public void onCmdIn(P2p_Action_Response response) {
		// Hands command replies to ioHandler on the main looper, with the DID and payload in the
		// message bundle.
		if (response != null) {
			Ret_Cmd retCmd = response.ret_CmdIn;
			byte[] data = retCmd.data;
			int[] type = retCmd.ioCtrlType;
			String did = response.did;

			Bundle bundle = new Bundle();
			bundle.putString("did", did);
			bundle.putByteArray("resp", data);

			Message message = this.ioHandler.obtainMessage();
			// Only the first ioCtrlType entry is used, e.g. a login reply of type 16 reaches case
			// 16 of ioHandler.
			message.what = type[0];
			message.setData(bundle);
			this.ioHandler.sendMessage(message);
		}
	}

	@Override
	public void onCmdOut(P2p_Action_Response response) {

	}

	@Override
	public void onConnect(final P2p_Action_Response response) {
		if (response != null) {

			final String did = response.did;
			Bundle bundle = new Bundle();
			bundle.putString("did", did);
			bundle.putByteArray("resp", null);
			AddHostActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Runs on the UI thread; DIDs not in HostFragment.devices are ignored.
					// ret_Connect 0, 1 and 3 set the online state, and 2 sends the login command.
					HostDevBean device = HostFragment.findDevice(did);

					if (device == null)
						return;

					switch (response.ret_Connect) {
						case 0:
							device.online = 0;
							// Only the pending DID gets the dialog; the disconnect keeps its api
							// so retry can reuse it, while the cancel button removes it.
							if (did.equals(currentDid)) {

								if (loadingDialog != null) {
									loadingDialog.dismiss();
									loadingDialog = null;
								}
								camManager.disConnect(currentDid);

								if (confirmDialog == null) {
									confirmDialog = new TipDialog();
									confirmDialog.showMessage(AddHostActivity.this, getText(R.string.camera_hint).toString(),
											getText(R.string.camera_offline).toString(),
											getText(R.string.cancel).toString(),
											getText(R.string.camera_retry).toString(),
											new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													if (currentDevice != null) {
														if (camManager.getP2pApi(currentDid) != null) {
															camManager.removeApi(currentDid);
														}
														if (HostFragment.devices != null
																&& HostFragment.devices.size() > 0) {
															HostFragment.devices.remove(currentDevice);
														}
														currentDevice = null;
													}
													confirmDialog.dismiss();
													confirmDialog = null;
												}
											},
											new View.OnClickListener() {
												@Override
												public void onClick(View v) {

													confirmDialog.dismiss();
													confirmDialog = null;
													// Retry recreates the api only if it was removed,
													// then reconnects with the bean's password under a
													// new progress dialog.
													if (camManager.getP2pApi(device.did) == null)
														camManager.initP2PApi(device.did);
													camManager.connect(device.did,
															device.pw);
													loadingDialog = new CountdownProgressDialog(
															AddHostActivity.this, getString(R.string.progress_hint_preparing), false);
													loadingDialog.show();
												}
											});
								}
							}
							break;
						case 1:
							device.online = 1;

							break;
						case 2: // 连接成功后发送登录命令
							int oversea = CommUtils.getPrefInt(AddHostActivity.this, "isOversea");

							// Shared devices, AP-mode devices, devices with remoteId "-1", and any
							// device when lastRequestTag is empty log in with flag byte 0 and auth
							// id 0; others use 0x3f and device.authid. Command 0x10 is 16, the
							// type ioHandler handles as the login reply.
							if (device.isShareDevice || AppPrefs.lastRequestTag.isEmpty() || device.remoteId.equals("-1") || device.isapmode) {
								CMD_Head head = new CMD_Head(did, 0, 0x10, IoCtrl.Buffer72.encode(device.pw.getBytes(), (byte) 0, (byte) oversea, 0));
								camManager.sendCmd(head);
							} else {
								CMD_Head head = new CMD_Head(did, 0, 0x10, IoCtrl.Buffer72.encode(device.pw.getBytes(), (byte) 0x3f, (byte) oversea, device.authid));
								camManager.sendCmd(head);

							}
							break;
						case 3:
							device.online = 3;

							break;

					}

				}
			});
		}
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
	public void onLanSearch(ArrayList list) {



	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Request code 4: a granted camera permission opens the QR scanner, and a denial shows a
		// message.
		switch (requestCode) {
			case 4:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.openQrScanner();
				} else {

					IoCtrl.connect(this, "您拒绝了应用请求摄像头的权限");

				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	public void onVideo(P2p_Action_Response response) {

	}

	// 上报设备接口。
	private Handler apiHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 0x01:// 添加设备
					// The progress dialog opened at submit closes once the server answers or the
					// request times out.
					if (loadingDialog != null) {
						loadingDialog.dismiss();
						loadingDialog = null;
					}
					if (msg.obj != null) {
						Log.i("aaaa", "req_add_host:" + msg.obj.toString());
						Gson gson = new Gson();
						Type type = new TypeToken<GsonResultBean<Map<String, String>>>() {
						}.getType();
						GsonResultBean gsonResultBean = gson.fromJson(msg.obj.toString(), type);
						Map<String, String> map = (Map<String, String>) gsonResultBean.getData();
						String status = gsonResultBean.getStatus();
						// Status "0": insert the row using lastRequestTag as an int (0 when
						// empty), set per-DID preferences, copy server fields onto the bean, then
						// report the mapping and return the id.
						if ("0".equals(status)) {
							try {

								// 添加设备到本地数据库
								long id = DatabaseHelper.getInstance(AddHostActivity.this).insertDevice("03", AddHostActivity.this.deviceName, currentDevice.pw, currentDid, AppPrefs.lastRequestTag.length() > 0 ? Integer.parseInt(AppPrefs.lastRequestTag) : 0);
								// Per-DID defaults: key DID + "recordduration" is set to 3 and DID
								// + "_switch" to 1.
								AppPrefs.putInt(AddHostActivity.this, currentDid + "recordduration", 3);
								CommUtils.putPrefInt(AddHostActivity.this, currentDid + "_switch", 1);
								if (id > 0) {

									HostDevBean selectedDevice = HostFragment.findDevice(currentDid);
									if (selectedDevice != null) {
										// The bean gets the real row id in place of the -1 it was
										// created with.
										selectedDevice.id = (int) id;
										if (map != null && !map.isEmpty()) {

											Log.i("aaaaa", "deviceId:" + map.get("deviceId") + "--shareid:" + map.get("shareId"));
											selectedDevice.remoteId = map.get("deviceId");
											selectedDevice.cloudstatus = map.get("suitState");
											selectedDevice.bucketName = map.get("bucketName");
											// If shareId is missing or not numeric, parseInt
											// throws into the catch below, skipping the mapping
											// report and the result.
											selectedDevice.shareDeviceId = Integer
													.parseInt(map.get("shareId"));

											if (map.containsKey("suitState")) {
												selectedDevice.cloudstatus = map.get("suitState");
											}
											if (map.containsKey("bucketName")) {
												selectedDevice.bucketName = map.get("bucketName");
											}
											if (map.containsKey("recordSwitch")) {
												selectedDevice.cloudswitch = Integer.parseInt(map.get("recordSwitch"));
											}

											// Clears any share and access preferences left under
											// this DID.
											CommUtils.removePref(AddHostActivity.this, selectedDevice.did + "_isShareDevice");
											CommUtils.removePref(AddHostActivity.this,
													selectedDevice.did + "_access");

										}
									}
									AddHostActivity.this.reportDeviceMapping();
									AddHostActivity.this.returnDeviceResult(id);
								} else {
									IoCtrl.connect(AddHostActivity.this, AddHostActivity.this.getString(R.string.camera_add_error));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							// 添加失败
							if (currentDevice != null) {

								if (camManager.getP2pApi(currentDid) != null) {
									camManager.disConnect(currentDid);
									camManager.removeApi(currentDid);
								}

								if (HostFragment.devices != null && HostFragment.devices.size() > 0) {
									HostFragment.devices.remove(currentDevice);
								}
								currentDevice = null;
							}

							// Statuses -1 to -4 and -6 show a message; -5 shows a confirm dialog;
							// -7 releases all P2P sessions, and its confirm button starts a logout
							// request answered in case 10000. Other statuses show nothing.
							if ("-1".equals(status)) {
								IoCtrl.connect(AddHostActivity.this, AddHostActivity.this.getString(R.string.found_no_did));
							} else if ("-2".equals(status)) {
								IoCtrl.connect(AddHostActivity.this, AddHostActivity.this.getString(R.string.camera_connect_failed));
							} else if ("-3".equals(status)) {
								IoCtrl.connect(AddHostActivity.this, AddHostActivity.this.getString(R.string.did_not_empty));
							} else if ("-4".equals(status)) {
								IoCtrl.connect(AddHostActivity.this, AddHostActivity.this.getString(R.string.did_login_error));
							} else if ("-5".equals(status)) {
								ConfirmDialog confirm = ConfirmDialog.getInstance();
								confirm.show(AddHostActivity.this, getString(R.string.camera_hint), getString(R.string.did_has_added), getString(R.string.quciak_cloud_retry), new View.OnClickListener() {
									@Override
									public void onClick(View v) {

										confirm.dismiss();
									}
								});
							} else if ("-6".equals(status)) {
								IoCtrl.connect(AddHostActivity.this, AddHostActivity.this.getString(R.string.camera_cloud_request_did));
							} else if ("-7".equals(status)) {
								HostFragment.releaseP2pSessions();
								ConfirmDialog confirm = ConfirmDialog.getInstance();
								confirm.show(AddHostActivity.this, getString(R.string.camera_hint), getString(R.string.did_not_added), getString(R.string.quciak_cloud_retry), new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										confirm.dismiss();
										// 重新鉴权
										AppPrefs.requestLogout(AddHostActivity.this, apiHandler, 10000);
									}
								});
							}
						}

					} else {
						// No response body: show the timeout message.
						IoCtrl.connect(AddHostActivity.this, AddHostActivity.this.getString(R.string.timeout));
					}
					break;

				case 0x02:// 映射
					if (msg.obj != null) {
						try {
							JSONObject json = new JSONObject(msg.obj.toString());
							if (json.has("status")) {
								String status = json.getString("status");
								if (status != null && "0".equals(status)) {
									// 成功
									String mid = json.getString("mid");
									Log.i("aaaa", "mid:" + mid);
									// Saves mid under the current DID field text plus "_m".
									CommUtils.putPrefString(AddHostActivity.this, didInput.getText().toString() + "_m", mid);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;

				case 10000:// 鉴权
					if (msg.obj != null) {
						Gson gson = new Gson();
						String msgstr = msg.obj.toString();
						Type type3 = new TypeToken<GsonResultBean<String>>() {
						}.getType();
						GsonResultBean gol = gson.fromJson(msgstr, type3);
						// The logout is finished only when the status is "0".
						if (gol != null && "0".equals(gol.getStatus())) {
							AppPrefs.finishLogout(AddHostActivity.this);
						}
					}
					break;

			}
		}
	};

}
