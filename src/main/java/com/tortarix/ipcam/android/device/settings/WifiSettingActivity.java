/*
 * Lets the user view and change the Wi-Fi network a camera joins over its peer-to-peer link.
 * onCreate finds the device from the "_did" extra, then starts or reuses a connection and
 * registers itself as the manager's callback. When the device is already logged in, it also sends
 * command 832 to ask for the Wi-Fi list. onCmdIn and onConnect wrap each response or connection
 * state into a Message for messageHandler, which updates device state, wifiList and the views.
 * Tapping a network sends command 834 with the chosen SSID and password, and reply 835 reports the
 * outcome. With the "_ap" extra, success chains to ApConnectSetActivity, and leaving tears down a
 * connection this screen began.
 */
package com.tortarix.ipcam.android.device.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.ipcam.lib.control.Ret_Cmd;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.device.adddevice.ApConnectSetActivity;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.db.DatabaseHelper;
import app.ui.CountdownProgressDialog;
import app.ui.InputDialog;
import ui.WifiListAdapter;
import app.util.ByteUtils;
import app.util.CommUtils;

public class WifiSettingActivity extends AppCompatActivity implements IpCamInterFace, View.OnClickListener
{
	private IpCamManager camManager = null;
	private ListView wifiListView;
	private TextView ssidText;
	private ImageView lockIcon;
	private ImageView signalIcon;
	private TextView tipText;
	private RelativeLayout bottomLayout;
	private TextView rightHintText;
	private TextView leftHintText;
	private ImageButton refreshButton;
	private TextView titleText;
	private WifiListAdapter listAdapter;

	/**
	 * Networks shown by listAdapter, except the one the camera is currently on. The adapter holds
	 * this same instance, so it is cleared and refilled in place, never reassigned.
	 */
	private List wifiList = new ArrayList();

	/**
	 * Device looked up once in onCreate. The handler instead looks up its own device per message
	 * by the message's did.
	 */
	private HostDevBean hostDevice;
	private String deviceId;
	/**
	 * At most one progress dialog at a time. Each reply path dismisses it and sets it to null, so
	 * a later path does not dismiss it again.
	 */
	private CountdownProgressDialog loadingDialog = null;
	/**
	 * Either the network the camera reports as current (extra 1 or 3) or the entry the user last
	 * tapped. refreshDeviceInfo shows it in the bottom panel.
	 */
	private IoCtrl.Header36Fields selectedDevice;
	private TextView networkTypeText;
	private boolean fromAp = false;//用于标记是否从配置界面进入
	private boolean connectStarted = false;//用于标记是否由本界面建立连接

	/**
	 * Runs on the main looper, so every state and view change below happens on the UI thread.
	 * msg.what is either an IO-control type from onCmdIn or a connection state from onConnect (0
	 * to 3), and both share this one switch.
	 */
	private Handler messageHandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			Bundle data = msg.getData();
			byte[] params = data.getByteArray("resp");
			String did = data.getString("did");
			// Responses for any device reach this handler. Only those whose did maps to a known
			// HostDevBean are processed further.
			HostDevBean hostDev = HostFragment.findDevice(did);
			if (hostDev == null || did == null)
			{
				return;
			}
			Log.i("aaaa", "cmdhandler id:" + msg.what);
			switch (msg.what)
			{

				case 833://WiFi列表回包
				{
					if (loadingDialog != null)
					{
						loadingDialog.dismiss();
						loadingDialog = null;
					}
					wifiList.clear();
					if (params == null || params.length < 4)
					{
						break;
					}
					// The reply is a 4-byte count followed by fixed-size entries. The count is
					// capped by what actually fits: with entry size S, a reply of 4 + 2S + 5 bytes
					// gives maxWifiNum 2. A claimed count of 7 is therefore cut to 2, and the copy
					// below never reads past params.
					int wifiNum = ByteUtils.readInt(params, 0);
					int maxWifiNum = (params.length - 4) / IoCtrl.Header36Fields.getSize();
					if (wifiNum > maxWifiNum)
					{
						wifiNum = maxWifiNum;
					}
					// One scratch array is refilled for each entry. Entry i starts at byte 4 + i ×
					// size.
					byte[] wifiParams = new byte[IoCtrl.Header36Fields.getSize()];
					if (wifiNum > 0)
					{
						for (int i = 0; i < wifiNum; i++)
						{
							System.arraycopy(params, i * IoCtrl.Header36Fields.getSize() + 4, wifiParams, 0, IoCtrl.Header36Fields.getSize());
							IoCtrl.Header36Fields wifi = new IoCtrl.Header36Fields(wifiParams);
							String name = IoCtrl.decodeUtf8Trimmed(wifi.data);
							// Entries whose decoded name is empty are dropped from both the list
							// and the current-network slot.
							if (name.isEmpty())
							{
								continue;
							}
							// Extra 1 or 3 marks the camera's current network. It goes to the
							// bottom panel instead of the list, and if several entries carry it,
							// the last one wins.
							if (wifi.extra == 1 || wifi.extra == 3)
							{
								selectedDevice = wifi;
							}
							else
							{
								wifiList.add(wifi);
							}
						}
						// Only called when the count is above zero. With zero entries the list
						// stays cleared, and the final notifyDataSetChanged shows it empty.
						refreshDeviceInfo();
					}
					break;
				}

				case 835://设置WiFi回包
				{
					if (loadingDialog != null)
					{
						loadingDialog.dismiss();
						loadingDialog = null;
					}
					int result = ByteUtils.readInt(params, 0);
					// A first int of 0 in the 835 reply means the camera accepted the new network.
					// Any other value shows the failure toast.
					if (result == 0)
					{
						IoCtrl.connect(WifiSettingActivity.this, getString(R.string.congin_success));
						// In the setup flow, the next step is ApConnectSetActivity under request
						// code 3. onActivityResult forwards its OK result to this screen's caller.
						if (fromAp)//从配置界面进入
						{
							hostDev.power = 0;
							Log.i("aaaa", "wifiset resp host:" + hostDev);

							Bundle bundle = new Bundle();
							bundle.putString("_did", did);
							Intent configIntent = new Intent(WifiSettingActivity.this, ApConnectSetActivity.class);
							configIntent.putExtras(bundle);
							startActivityForResult(configIntent, 3);
						}
						else
						{
							// Relabels the list after a successful change. The tapped entry,
							// matched by reference, gets extra 1 and is removed; i-- keeps the
							// index on the element that slid into its place. Every other entry
							// gets extra 2.
							for (int i = 0; i < wifiList.size(); i++) {
								IoCtrl.Header36Fields wifi = (IoCtrl.Header36Fields) wifiList.get(i);
								if (wifi == selectedDevice) {
									wifi.extra = 1;
									wifiList.remove(selectedDevice);
									i--;
								} else {
									wifi.extra = 2;
								}
							}
							refreshDeviceInfo();
						}

					}
					else
					{
						IoCtrl.connect(WifiSettingActivity.this, getString(R.string.congin_fail));
					}
					break;
				}

				case 16://登录回包
				{
					if (params == null)
					{
						return;
					}
					// Byte 0 of the login reply is the result: 0 means logged in, 3 means not
					// activated, and anything else is handled as a wrong password.
					byte loginResult = params[0];
					Log.i("aaaa", "IOCTRL_DEV_LOGIN resp:" + loginResult);
					if (loginResult == 0)
					{
						hostDev.online = 2;//已登录,可操作
						//从登录回包获取设备能力标志
						if(params.length>8){
							byte ultimate = params[8];
							if((ultimate & (1<<0)) == (1<<0))
								hostDev.issupportplanflag = true;
							if((ultimate & ((1<<1))) == (1<<1))
								hostDev.isresetflag = true;
							if((ultimate & (1<<2)) == (1<<2))
								hostDev.isrulerviewflag = true;
							if((ultimate & (1<<3)) == (1<<3))
								hostDev.iscloudrecordflag = true;
							if((ultimate & (1<<4)) == (1<<4))
								hostDev.issupportprivacymodeflag = true;
							if((ultimate & (1<<5)) == (1<<5))
								hostDev.issupportptzflag = true;
							if((ultimate & (1<<6)) == (1<<6))
								hostDev.issupportledstatusmodeflag = true;
							if((ultimate & (1<<7)) == (1<<7))
								hostDev.issupportpeopletrackflag = true;

							ultimate = params.length > 9 ? params[9] : 0;
							if((ultimate & (1<<0)) == (1<<0))
								hostDev.issupportvideoeffectflag = true;
							if((ultimate & (1<<1)) == (1<<1))
								hostDev.issupportmanualalarmflag = true;
							if((ultimate & (1<<2)) == (1<<2))
								hostDev.issupportpresetflag = true;
							if((ultimate & (1<<3)) == (1<<3))
								hostDev.issupport4G = true;
							if((ultimate & (1<<4)) == (1<<4))
								hostDev.issupportsounddetectflag = true;
							if((ultimate & (1<<5)) == (1<<5))
								hostDev.issupportflipmirrorflag = true;
							if((ultimate & (1<<6)) == (1<<6))
								hostDev.issupporth265cloudvideoflag = true;
							if((ultimate & (1<<7)) == (1<<7))
								hostDev.issupportrecordtimesetflag = true;

							ultimate = params.length > 10 ? params[10] : 0;
							if((ultimate & (1<<0)) == (1<<0))
								hostDev.issupportPowerStatus = true;
							if((ultimate & (1<<1)) == (1<<1))
								hostDev.issupporthumandetectflag = true;
							if((ultimate & (1<<2)) == (1<<2))
								hostDev.issupportMicflag = true;
							if((ultimate & (1<<3)) == (1<<3))
								hostDev.issupportDoubleLight = true;
							if((ultimate & (1<<4)) == (1<<4))
								hostDev.issupportspeedplayback = true;

						}
						// Only the device this screen edits drives the UI. For other devices, a
						// successful login just saves a corrected password.
						if (did.equals(deviceId))
						{
							if (fromAp)
							{
								//获取设定的时间
								Date date = new Date();
								SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd;HH:mm:ss");

								String dateString = formatter.format(date);
								// Despite its name, this holds epoch milliseconds. Dividing by
								// 1000 gives seconds, so 1,700,000,000,123 ms is sent as
								// 1,700,000,000.
								long timeZone = date.getTime();
								Log.i("aaaa", "set timestr:" + dateString + "--utctime:" + timeZone + "--zone:" + 8);
								try
								{
									byte[] sendParams = IoCtrl.PacketHeader276.encode(276, 0, 8, dateString.getBytes("utf-8"), timeZone / 1000, 0);
									CMD_Head cmdHead = new CMD_Head(hostDev.did, 0, 1139, sendParams);
									camManager.sendCmd(cmdHead);
								}
								catch (UnsupportedEncodingException e)
								{
									e.printStackTrace();
								}
								byte[] sendParams = IoCtrl.SharedBuffer4B.getBuffer();
								CMD_Head cmdHead = new CMD_Head(deviceId, 0, 832, sendParams);
								camManager.sendCmd(cmdHead);
							}
							else
							{
								if (loadingDialog != null)
								{
									loadingDialog.dismiss();
									loadingDialog = null;
								}
								// iswrongpwd is set after a failed login. A later success with the
								// current pw writes that pw to the database and clears the flag.
								if (hostDev.iswrongpwd)
								{
									hostDev.iswrongpwd = false;
									DatabaseHelper db = DatabaseHelper.getInstance(WifiSettingActivity.this);
									db.updateDevicePassword(hostDev.pw, hostDev.id);
								}
								IoCtrl.connect(WifiSettingActivity.this, getString(R.string.login_success));
							}
						}
						else
						{
							if (hostDev.iswrongpwd)//查看之前是否密码错误
							{
								hostDev.iswrongpwd = false;
								DatabaseHelper db = DatabaseHelper.getInstance(WifiSettingActivity.this);
								db.updateDevicePassword(hostDev.pw, hostDev.id);
							}
						}
					}
					else
					{
						// Result 3 sets online to 5. Any other failure sets online to 3; outside
						// the setup flow it also flags a wrong password and drops the connection.
						if (loginResult == 3)
						{
							hostDev.online = 5;
						}
						else
						{
							if (!fromAp)
							{
								hostDev.iswrongpwd = true;//密码错误
								camManager.disConnect(hostDev.did);
							}
							hostDev.online = 3;//返回密码错误
						}
						if (fromAp)//从配置界面进入
						{
							// In the setup flow, a failed login sends command 33128 with an
							// encoded 0. It then retries login (command 16) with fixed password
							// bytes and the "isOversea" preference cast to a byte.
							byte[] sendParams = IoCtrl.IntBuffer8F.encode(0);
							CMD_Head cmdHead = new CMD_Head(deviceId, 0, 33128, sendParams);
							camManager.sendCmd(cmdHead);
							int timezone = CommUtils.getPrefInt(WifiSettingActivity.this,"isOversea");

							byte[] params4 = IoCtrl.Buffer72.encodeAt65("123".getBytes(),(byte)timezone, 0);
							cmdHead = new CMD_Head(deviceId, 0, 16, params4);
							camManager.sendCmd(cmdHead);
						}
						else if (did.equals(deviceId))
						{
							if (loadingDialog != null)
							{
								loadingDialog.dismiss();
								loadingDialog = null;
							}
							if (loginResult == 3)
							{
								IoCtrl.connect(WifiSettingActivity.this, getString(R.string.user_not_activate));
							}
							else
							{
								IoCtrl.connect(WifiSettingActivity.this, getString(R.string.wrong_password));
							}
						}
					}
					break;
				}

				case 33129://网络类型回包
				{
					// Byte 4 of the network-type reply picks the label: 1 is wired, 2 is WiFi and
					// 3 is 4G. Any other value leaves the text unchanged.
					byte nettype = params[4];
					switch (nettype)
					{
						case 1:
							networkTypeText.setText(String.format(getString(R.string.wifi_name) + ":" + getString(R.string.wired_network)));
							break;
						case 2:
							networkTypeText.setText(String.format(getString(R.string.wifi_name) + ":" + "WiFi"));
							break;
						case 3:
							networkTypeText.setText(String.format(getString(R.string.wifi_name) + ":" + "4G"));
							break;
						default:
							break;
					}
					break;
				}

				// Cases 0 to 3 come from onConnect, where params is always null. State 0 clears
				// online and warns only for the device being edited.
				case 0:
				{
					if (did.equals(deviceId))//当前设置的设备
					{
						if (loadingDialog != null)
						{
							loadingDialog.dismiss();
							loadingDialog = null;
						}
						IoCtrl.connect(WifiSettingActivity.this, getString(R.string.check_repeat));
					}
					hostDev.online = 0;
					break;
				}
				case 1:
				{
					hostDev.online = 1;
					break;
				}
				case 2:
				{
					// For P2P type 1, the link alone is not enough. A login command 16 is sent
					// with the stored pw, the "isOversea" preference and authid, and online stays
					// 1 until reply 16 arrives. Other types count as logged in right away.
					if (camManager.getP2PTypeByID(did) == 1)
					{
						hostDev.online = 1;
						int timezone1 = CommUtils.getPrefInt(WifiSettingActivity.this, "isOversea");
						byte[] params4 = IoCtrl.Buffer72.encodeAt65((hostDev.pw).getBytes(),(byte)timezone1, hostDev.authid);
						CMD_Head cmdHead = new CMD_Head(did, 0, 16, params4);
						camManager.sendCmd(cmdHead);
						Log.i("aaaa", "IOCTRL_DEV_LOGIN sent");
					}
					else
					{
						if (did.equals(deviceId) && loadingDialog != null)//当前设置的设备
						{
							loadingDialog.dismiss();
							loadingDialog = null;
							IoCtrl.connect(WifiSettingActivity.this, getString(R.string.login_success));
						}
						hostDev.online = 2;
					}
					break;
				}
				case 3:
				{
					hostDev.online = 3;
					if (did.equals(deviceId))
					{
						IoCtrl.connect(WifiSettingActivity.this, getString(R.string.wrong_password));
					}
					break;
				}
				default:
					break;
			}
			// Runs after every handled message, including cases that exit the switch early with
			// break. The early returns above skip it.
			listAdapter.notifyDataSetChanged();
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ipc_wifi_list);
		// Keeps the screen awake while the camera is being configured.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		CommUtils.setTransparentStatusBar(WifiSettingActivity.this);
		camManager = IpCamManager.getInstance();
		// Without a manager nothing can be sent, so the activity closes before reading any extras.
		if (camManager == null)
		{
			IoCtrl.connect(WifiSettingActivity.this, getString(R.string.no_support));
			finish();
			return;
		}
		deviceId = getIntent().getStringExtra("_did");
		fromAp = getIntent().getBooleanExtra("_ap", false);
		Log.i("aaaa", "did:" + deviceId + "isfromap:" + fromAp);

		hostDevice = HostFragment.findDevice(deviceId);
		if (hostDevice == null)
		{
			finish();
			return;
		}
		// No API exists for this device yet, so this screen creates one and connects.
		// connectStarted makes exitSettings undo that in the setup flow.
		if (camManager.getP2pApi(deviceId) == null)
		{
			camManager.setIpCamInterFace(this);
			camManager.initP2PApi(deviceId);
			camManager.connect(deviceId, hostDevice.pw);
			connectStarted = true;
		}
		else
		{
			// An existing API whose last login failed is reconnected straight away in the setup
			// flow.
			if (hostDevice.online == 3 && fromAp)//直接重连
			{
				camManager.setIpCamInterFace(this);
				camManager.connect(deviceId, hostDevice.pw);
			}
		}
		initViews();
		// Registers the callback on every path, including the one where neither branch above did,
		// so replies reach this activity.
		camManager.setIpCamInterFace(this);

		// When already logged in, the list is requested at once. Otherwise the setup flow shows a
		// 30-second dialog and waits for the login reply, which sends the list request.
		if (hostDevice != null && hostDevice.online == 2)
		{
			loadingDialog = new CountdownProgressDialog(this, getString(R.string.loading), false, 30);
			loadingDialog.show();
			byte[] sendParams = IoCtrl.SharedBuffer4B.getBuffer();
			CMD_Head cmdHead = new CMD_Head(deviceId, 0, 832, sendParams);
			camManager.sendCmd(cmdHead);
			Log.i("aaaa", "IOTYPE_USER_IPCAM_LISTWIFIAP_REQ");
		}
		else
		{
			if (fromAp)
			{
				if (hostDevice != null && hostDevice.online == 3)
				{
					camManager.connect(hostDevice.did, hostDevice.pw);
				}
				loadingDialog = new CountdownProgressDialog(this, getString(R.string.loading), false, 30);
				loadingDialog.show();
			}
		}
	}

	private void initViews()
	{
		Toolbar mToolbar = findViewById(R.id.toolbar);
		titleText = findViewById(R.id.title);
		// The title depends on the flow. The bottom panel and hints stay hidden until
		// refreshDeviceInfo has a current network.
		if (fromAp)
		{
			titleText.setText(R.string.ipc_device_connect_wifi);
		}
		else
		{
			titleText.setText(R.string.setting_wifi);
		}
		mToolbar.setTitle("");
		setSupportActionBar(mToolbar);
		mToolbar.setNavigationIcon(R.drawable.ipc_icon_close);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				exitSettings();
			}
		});
		rightHintText = (TextView) findViewById(R.id.hint_right_text);
		rightHintText.setVisibility(View.INVISIBLE);
		leftHintText = (TextView) findViewById(R.id.hint_text);
		leftHintText.setVisibility(View.INVISIBLE);
		bottomLayout = (RelativeLayout) findViewById(R.id.layout_bottom);
		bottomLayout.setBackgroundResource(R.drawable.ipc_bg_input);
		bottomLayout.setVisibility(View.INVISIBLE);
		ssidText = (TextView) findViewById(R.id.ssid_text);
		signalIcon = (ImageView) findViewById(R.id.signal_bar);
		tipText = (TextView) findViewById(R.id.tip_text);
		lockIcon = (ImageView) findViewById(R.id.lock_icon);
		tipText.setVisibility(View.INVISIBLE);
		wifiListView = (ListView) findViewById(R.id.listview_wifi);
		refreshButton = (ImageButton) findViewById(R.id.btn_refresh);
		refreshButton.setOnClickListener(this);
		networkTypeText = (TextView) findViewById(R.id.network_type);
		listAdapter = new WifiListAdapter(this, wifiList);
		wifiListView.setAdapter(listAdapter);
		wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// A network can only be picked while the device is logged in (online 2). Otherwise
				// checkOnline shows the matching prompt.
				if (checkOnline(WifiSettingActivity.this, hostDevice) == false)
				{
					return;
				}
				// The tapped entry becomes selectedDevice. The 835 handler later finds it in
				// wifiList by reference.
				selectedDevice = (IoCtrl.Header36Fields) wifiList.get(position);
				final InputDialog dialog = new InputDialog();
				// The three buttons are cancel, confirm and toggle password visibility.
				dialog.showThreeButtons(WifiSettingActivity.this, getString(R.string.input_password_prompt) + "\n" + IoCtrl.decodeUtf8UntilNul(selectedDevice.data), getString(R.string.cancel), getString(R.string.ok),
						new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
					}
				}, new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
						String pwd = dialog.getInputText();
						loadingDialog = new CountdownProgressDialog(WifiSettingActivity.this, getString(R.string.loading), false, 30);
						loadingDialog.show();
						try
						{
							// Command 834 carries the entry's raw SSID bytes, the UTF-8 password,
							// and the entry's tag and mode. The 835 reply closes the dialog shown
							// above.
							byte[] sendParams = IoCtrl.ComposeBytes76.encode(selectedDevice.data, pwd.getBytes("utf-8"), selectedDevice.tag, selectedDevice.mode);
							CMD_Head cmdHead = new CMD_Head(deviceId, 0, 834, sendParams);
							camManager.sendCmd(cmdHead);
						}
						catch (UnsupportedEncodingException e)
						{
							e.printStackTrace();
						}
					}
				}, new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								dialog.togglePassword(WifiSettingActivity.this);
							}
						});
			}
		});
	}

	/**
	 * 根据当前连接的WiFi信息，刷新界面的显示
	 */
	private void refreshDeviceInfo()
	{
		// With no current network, only the list is refreshed. Mode below 2 hides the lock icon.
		if (selectedDevice != null)
		{
			bottomLayout.setVisibility(View.VISIBLE);
			rightHintText.setVisibility(View.VISIBLE);
			leftHintText.setVisibility(View.VISIBLE);
			ssidText.setText(IoCtrl.decodeUtf8UntilNul(selectedDevice.data));
			if (selectedDevice.mode < 2) //小于2无锁，其他都是上锁
			{
				lockIcon.setVisibility(View.INVISIBLE);
			}
			else
			{
				lockIcon.setVisibility(View.VISIBLE);
			}

			// Signal buckets: 0 shows no bars, 1 to 33 one bar, 34 to 66 two and 67 or more three.
			// For example, level 50 shows two bars, and a negative level leaves the icon
			// unchanged.
			if (selectedDevice.level == 0)
			{
				signalIcon.setImageResource(R.drawable.ipc_wifi_zero_bar);
			}
			if (selectedDevice.level > 0 && selectedDevice.level < 34)
			{
				signalIcon.setImageResource(R.drawable.ipc_wifi_one_bar);
			}
			if (selectedDevice.level >= 34 && selectedDevice.level < 67)
			{
				signalIcon.setImageResource(R.drawable.ipc_wifi_two_bars);
			}
			if (selectedDevice.level >= 67)
			{
				signalIcon.setImageResource(R.drawable.ipc_wifi_three_bars);
			}
		}
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * 检查设备登录状态
	 *
	 * @param context 当前界面的上下文
	 * @param device  当前已经添加的设备
	 * @return true 设备可以操作。false 设备不可以操作
	 */
	public boolean checkOnline(Context context, final HostDevBean device)
	{
		// Only online 2 returns true. State 1 shows a toast, 3 asks for the device password and
		// reconnects, and 0 shows a toast. Any other state, such as 5, returns false with no
		// message.
		if (device.online == 2)
		{
			return true;
		}
		else if (device.online == 1)
		{
			IoCtrl.connect(context, context.getString(R.string.connecting_notice));
		}
		else if (device.online == 3)
		{
			final InputDialog dialog = new InputDialog();
			dialog.showConfirm(context, getString(R.string.password_in_device_notice), getString(R.string.cancel), getString(R.string.ok), new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
				}
			}, new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							dialog.dismiss();
							// Setting online to 1 before connecting puts the device in the
							// "connecting" state until onConnect reports back.
							device.online = 1;
							device.pw = dialog.getInputText();
							camManager.connect(device.did, device.pw);
						}
					});
		}
		else if (device.online == 0)
		{
			IoCtrl.connect(context, context.getString(R.string.check_repeat));
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from ApConnectSetActivity (request 3) is passed on, and this screen
		// then closes. Any other result leaves the user here.
		switch (requestCode)
		{
			case 3:
				if (resultCode == RESULT_OK)//连接成功
				{
					Log.i("aaaa", "WifiSettingActivity onActivityResult data:" + data);
					setResult(RESULT_OK, data);
					finish();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			// Refresh sends the same list request as onCreate, but only when checkOnline allows
			// it.
			case R.id.btn_refresh:
			{
				if (checkOnline(this, hostDevice))
				{
					loadingDialog = new CountdownProgressDialog(this, getString(R.string.loading), false, 30);
					loadingDialog.show();
					byte[] sendParams = IoCtrl.SharedBuffer4B.getBuffer();
					CMD_Head cmdHead = new CMD_Head(deviceId, 0, 832, sendParams);
					camManager.sendCmd(cmdHead);
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	public void onLanSearch(ArrayList sr_device)
	{

	}

	@Override
	public void onCmdIn(P2p_Action_Response p2p_action_response)
	{
		// The response's did and raw data go into a Bundle. The first ioCtrlType element becomes
		// msg.what for the handler's switch.
		if (p2p_action_response != null)
		{
			Ret_Cmd ret_Cmd = p2p_action_response.ret_CmdIn;
			byte[] data = ret_Cmd.data;
			int[] registResultParams = ret_Cmd.ioCtrlType;
			String id = p2p_action_response.did;
			Bundle bundle = new Bundle();
			bundle.putString("did", id);
			bundle.putByteArray("resp", data);
			Message msg = messageHandler.obtainMessage();
			msg.what = registResultParams[0];
			msg.setData(bundle);
			messageHandler.sendMessage(msg);
		}
	}

	@Override
	public void onCmdOut(P2p_Action_Response p2p_action_response)
	{

	}

	@Override
	public void onVideo(P2p_Action_Response p2p_action_response)
	{

	}

	@Override
	public void onConnect(P2p_Action_Response p2p_action_response)
	{
		if (p2p_action_response != null)
		{
			String id = p2p_action_response.did;
			Bundle bundle = new Bundle();
			bundle.putString("did", id);
			bundle.putByteArray("resp", null);
			Message msg = messageHandler.obtainMessage();
			// The connection state becomes msg.what, with no payload, so handler cases 0 to 3 must
			// not read params.
			msg.what = p2p_action_response.ret_Connect;
			msg.setData(bundle);
			messageHandler.sendMessage(msg);
		}
	}

	private void exitSettings()
	{
		// Teardown happens only in the setup flow when this screen opened the connection. It
		// removes the device from HostFragment.devices, disconnects and drops its API. Otherwise
		// the connection is left for the rest of the app.
		if (fromAp)
		{
			if (connectStarted)
			{
				HostFragment.devices.remove(hostDevice);
				camManager.disConnect(deviceId);
				camManager.removeApi(deviceId);
			}
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back runs the same teardown as the close icon, then the default key handling continues.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			exitSettings();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Re-registers this activity as the manager's callback each time it returns to the
		// foreground.
		camManager.setIpCamInterFace(this);
	}
}
