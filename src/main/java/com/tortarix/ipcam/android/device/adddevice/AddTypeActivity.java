/*
 * Lets the user pick a way to add a camera, launches the matching setup screen for a result, and
 * registers the device that screen reports. onClick starts WifiConfigTipActivity with request code
 * 0 or AddHostActivity with code 1, passing the did from the "_did" extra when there is one.
 * onActivityResult then finds the device in the static HostFragment.devices list, or creates and
 * adds it, opens its P2P session through the IpCamManager singleton, and finishes. A main-looper
 * handler takes HTTP replies: what 0 stores the mid returned by the push-mapping request. What 1
 * handles a verification-code check whose success saves defaults, inserts a database row, adds the
 * device as a shared device and connects it. These paths share the deviceId field, preference keys
 * prefixed with it, and HostFragment's static list and flags.
 */
package com.tortarix.ipcam.android.device.adddevice;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.bean.GsonResultBean;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;
import com.tencent.bugly.crashreport.CrashReport;

import app.crypto.config.HttpPostTask;
import app.crypto.config.ServerUrls;
import app.db.DatabaseHelper;
import app.ui.ConfirmDialog;
import app.ui.CountdownProgressDialog;
import app.util.AppPrefs;
import app.util.CommUtils;
import app.util.DateUtils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that the one onClick method serves all four option layouts
 * that onCreate registers.
 */
public class AddTypeActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Taken from IpCamManager.getInstance() in onCreate; when that returns null, onCreate stops
     * before wiring any view, so no option can be tapped and onActivityResult is never reached
     * through this screen's launches.
     */
    private IpCamManager ipCamManager = null;

    private LinearLayout wifiTipLayout;
    private LinearLayout wifiTipDidLayout;
    private LinearLayout addHostLayout;

    /**
     * Read only in the what-1 success path, which fills in its database id, share id and platform
     * and adds it to HostFragment.devices. Each branch of onActivityResult declares its own local
     * variable named device, which shadows this field, so those branches never touch it.
     */
    private HostDevBean device = null;

    /**
     * Closed and set to null as soon as a non-null what-1 reply arrives, before that reply is
     * parsed; a null reply leaves it open.
     */
    private CountdownProgressDialog loadingDialog = null;
    /**
     * Compared in onRequestPermissionsResult; a grant for this code opens the QR scanner.
     */
    private final int cameraPermissionRequestCode = 40;//添加设备-扫码
    /**
     * Read only when a -5 or -6 reply is reported, where its toString() becomes part of the
     * crash-report text.
     */
    private Map requestData = new HashMap();

    /**
     * Comes from the "_did" launch extra and is null when that extra is absent. It prefixes
     * per-device preference keys such as deviceId + "_m", and it is forwarded to child screens
     * only when it is non-null.
     */
    private String deviceId;

    /**
     * Registers the push token for deviceId with the mapping endpoint; the reply comes back to the
     * handler as what 0.
     */
    private void reportPushInfo() {
        Map reqData = new HashMap();
        reqData.put("pkgname", getPackageName());
        String token = CommUtils.getPrefString(this, "gcm_token", "");
        reqData.put("token", token);
        String os = CommUtils.getPrefString(this, "os", "");
        // Posts only when both stored values are non-empty; with the default "" for either the
        // token or the os, nothing is sent and no what-0 reply follows.
        if (token.length() > 0 && os.length() > 0) {
            Log.i("aaaa", "mapping os:" + os);
            reqData.put("pkgname", getPackageName());
            reqData.put("token", token);
            reqData.put("os", os);
            reqData.put("did", deviceId);
            reqData.put("lang", DateUtils.getLanguageCode(this));
            reqData.put("imei", AppPrefs.getImei(this));
            // "03" is the same type code that the success path later passes to insertDevice.
            reqData.put("devtype", "03");
            Log.i("aaaa", "os:" + os + "--did:" + deviceId);
            Map url = new HashMap();
            url.put("url", ServerUrls.mappingUrl);
            // HttpPostTask receives the handler and the value 0, and the reply reaches case 0
            // below; the endpoint goes in its own map under the "url" key, separate from the form
            // fields.
            HttpPostTask httpPostTask = new HttpPostTask(handler, 0);
            httpPostTask.execute(url, reqData);
        }
    }

    /**
     * Bound to the main looper so that dialogs, setResult and finish run on the UI thread even
     * when the HTTP task replies from elsewhere.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only what 0 and what 1 are acted on; any other code, such as the 10000 used for the
            // logout request, reaches default and is dropped.
            switch (msg.what) {
                case 0://mapping
                    Object obj = msg.obj;
                    // A null reply is skipped silently, and text that is not valid JSON throws
                    // inside the try and is only printed.
                    if (obj != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(obj.toString());
                            if (jsonObject.has("status")) {
                                String status = jsonObject.getString("status");
                                if (status != null) {
                                    // Any status other than "0" shows the server's error text, or
                                    // the invalid-data text when there is none. If the mid field is
                                    // missing, getString throws, and the catch below only prints it.
                                    if (!"0".equals(status)) {
                                        IoCtrl.connect(AddTypeActivity.this, jsonObject.optString("error", getString(R.string.invalid_return_data)));
                                    } else {
                                        // The mid is stored under deviceId + "_m"; for a did "X"
                                        // the key is "X_m".
                                        String mid = jsonObject.getString("mid");
                                        Log.i("aaaa", "mid:" + mid);
                                        //保存mid
                                        CommUtils.putPrefString(AddTypeActivity.this, deviceId + "_m", mid);
                                    }
                                } else {
                                    IoCtrl.connect(AddTypeActivity.this, getString(R.string.invalid_return_data));
                                }
                            } else {
                                IoCtrl.connect(AddTypeActivity.this, getString(R.string.invalid_return_data));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 1://检查动态码结果
                    Object response2 = msg.obj;
                    if (response2 != null) {
                        Log.i("aaaa", "obj = " + response2.toString());
                        // Because the dialog is closed before parsing, it also closes when the
                        // reply turns out to be invalid or carries an unhandled status.
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        Gson gson = new Gson();//动态码相应结果
                        // The TypeToken makes Gson read the data field as an Integer, which is
                        // what allows the int cast when shareDeviceId is set below.
                        Type type_judge_object_add_share = new TypeToken<GsonResultBean<Integer>>() {
                        }.getType();
                        GsonResultBean gResult = gson.fromJson(response2.toString(), type_judge_object_add_share);
                        // A null parse result shows the invalid-data text. Statuses other than 0,
                        // -3, -8, -6 and -5 match no branch, so nothing follows the dialog
                        // dismissal.
                        if (gResult != null) {
                            if ("0".equals(gResult.getStatus())) {//正常
                                //mapping
                                reportPushInfo();
                                AppPrefs.putInt(AddTypeActivity.this, deviceId + "recordduration", 3);
                                CommUtils.putPrefInt(AddTypeActivity.this, deviceId + "_switch", 1);//默认设备状态
                                CommUtils.putPrefInt(AddTypeActivity.this, deviceId + "_soundIndex", 0);//默认提示音
                                //信息存储数据库
                                DatabaseHelper dbh = DatabaseHelper.getInstance(AddTypeActivity.this);
                                // The last argument is AppPrefs.lastRequestTag parsed as an int,
                                // or 0 when the tag is empty; for example "12" gives 12. A tag
                                // that is not numeric makes Integer.parseInt throw.
                                long id = dbh.insertDevice("03", "IPCAM", device.pw, device.did, AppPrefs.lastRequestTag.length() > 0 ? Integer.parseInt(AppPrefs.lastRequestTag) : 0);
                                // The database row id is a long and is narrowed to int for the
                                // bean.
                                device.id = (int) id;
                                device.shareDeviceId = (int) gResult.getData();//设置共享设备id
                                device.isShareDevice = true;//是共享设备
                                // The same object is added to the shared list before its platform
                                // is set, so the setPlatForm call below is visible through the
                                // list as well.
                                HostFragment.devices.add(device);
                                IpCamManager instance = IpCamManager.getInstance();
                                // The platform is "ppcs" only when getP2PTypeByID returns 1; any
                                // other value gives "other". The same rule is used in
                                // onActivityResult.
                                int ppcsMOdeType = instance.getP2PTypeByID(deviceId);
                                if (ppcsMOdeType == 1) {
                                    device.setPlatForm("ppcs");
                                } else {
                                    device.setPlatForm("other");
                                }
                                // The P2P API for the did is created before connect is called with
                                // the stored password.
                                instance.initP2PApi(deviceId);
                                instance.connect(deviceId, device.pw);
                                IoCtrl.connect(AddTypeActivity.this, getString(R.string.bind_success));
                                // The did goes back to the caller in the extras. The result code
                                // passed is 0, the same value as RESULT_CANCELED, not RESULT_OK.
                                Bundle bundle = new Bundle();
                                bundle.putString("did",deviceId);
                                Intent intent=new Intent();
                                intent.putExtras(bundle);
                                setResult(0,intent);
                                finish();
                            } else if ("-3".equals(gResult.getStatus())) {//已经绑定-不能添加
                                // On "-3" every P2P session is released before the dialog shows.
                                // Confirming then sends the logout request, whose reply (what 10000)
                                // this handler ignores.
                                HostFragment.releaseP2pSessions();//释放所有P2P连接
                                final ConfirmDialog confirmDialog = ConfirmDialog.getInstance();
                                confirmDialog.show(AddTypeActivity.this, getString(R.string.tip), getString(R.string.device_already_used), getString(R.string.confirm), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {//点击确定
                                        confirmDialog.dismiss();
                                        AppPrefs.requestLogout(AddTypeActivity.this, handler, 10 * 1000);
                                    }
                                });
                            } else if ("-8".equals(gResult.getStatus())) {//其他人已经绑定-不能添加
                                // "-8" shows a notice whose button only closes the dialog; no
                                // device state changes.
                                final ConfirmDialog confirmDialog = ConfirmDialog.getInstance();
                                confirmDialog.show(AddTypeActivity.this, getString(R.string.tip), getString(R.string.device_bind_tip), getString(R.string.confirm), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {//点击确定
                                        confirmDialog.dismiss();
                                    }
                                });
                            } else if ("-6".equals(gResult.getStatus())) {//动态码过期
                                // For both "-6" and "-5" the request data and the status are
                                // reported to Bugly as a caught Throwable before the user sees the
                                // expired-code or invalid-code notice.
                                String s = "CHECK_VFCODE-->data = " + requestData.toString()
                                        + "-->result = -6,code is expired";
                                CrashReport.postCatchedException(new Throwable(s));
                                final ConfirmDialog confirmDialog = ConfirmDialog.getInstance();
                                confirmDialog.show(AddTypeActivity.this, getString(R.string.tip), getString(R.string.vfcode_time_out), getString(R.string.confirm), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {//点击确定
                                        confirmDialog.dismiss();
                                    }
                                });
                            } else if ("-5".equals(gResult.getStatus())) {//无效动态码
                                String s = "CHECK_VFCODE-->data = " + requestData.toString()
                                        + "-->result = -5,invalid code";
                                CrashReport.postCatchedException(new Throwable(s));
                                final ConfirmDialog confirmDialog = ConfirmDialog.getInstance();
                                confirmDialog.show(AddTypeActivity.this, getString(R.string.tip), getString(R.string.invalid_vfcode), getString(R.string.confirm), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {//点击确定
                                        confirmDialog.dismiss();
                                    }
                                });
                            }
                        } else {
                            IoCtrl.connect(AddTypeActivity.this, getString(R.string.invalid_return_data));
                        }
                    } else {
                        IoCtrl.connect(AddTypeActivity.this, getString(R.string.error_network));
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before any content is set, which is why it comes ahead
        // of super.onCreate and setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipcam_scanning_type);
        CommUtils.setTransparentStatusBar(this);
        ipCamManager = IpCamManager.getInstance();
        if (ipCamManager == null) {
            // Returns with no listeners set and deviceId still null, so the screen stays up but
            // none of its options respond.
            IoCtrl.connect(AddTypeActivity.this, getString(R.string.already_quit));
            return;
        }
        Intent intent = getIntent();
        deviceId = intent.getStringExtra("_did");
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbarID);
        TextView title = (TextView) this.findViewById(R.id.home_title);
        title.setText(R.string.add_titles);
        toolbar.setTitle("");
        this.setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_arrow_back_white_24dp);
        // The back arrow finishes without calling setResult, so the caller receives the default
        // result.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // All four option layouts route to this class's onClick; only wifi_tip_layout is also kept
        // as a field.
        wifiTipLayout = (LinearLayout) this.findViewById(R.id.wifi_tip_layout);
        wifiTipLayout.setOnClickListener(this);
        wifiTipDidLayout = (LinearLayout) this.findViewById(R.id.wifi_tip_did_layout);
        wifiTipDidLayout.setOnClickListener(this);
        addHostLayout = (LinearLayout) this.findViewById(R.id.add_host_layout);
        addHostLayout.setOnClickListener(this);
        LinearLayout addLayout = (LinearLayout) this.findViewById(R.id.add_layout);
        addLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // WifiConfigTipActivity is started with request code 0 and AddHostActivity with request
        // code 1; these codes select the branch in onActivityResult. from_index tells the child
        // screen which entry was tapped: 0 for the did Wi-Fi tip, 1 for the plain Wi-Fi tip and
        // for add_layout, and 2 for add_host_layout.
        switch (v.getId()) {
            case R.id.wifi_tip_did_layout:
                intent = new Intent(AddTypeActivity.this, WifiConfigTipActivity.class);
                intent.putExtra("from_index", 0);
                if (deviceId != null) {
                    intent.putExtra("_did", deviceId);
                }
                startActivityForResult(intent, 0x00);
                break;
            case R.id.wifi_tip_layout:
                intent = new Intent(AddTypeActivity.this, WifiConfigTipActivity.class);
                // This is the only entry that never forwards the did, even when one was supplied.
                intent.putExtra("from_index", 1);
                startActivityForResult(intent, 0x00);
                break;
            case R.id.add_layout:
                intent = new Intent(AddTypeActivity.this, AddHostActivity.class);
                intent.putExtra("from_index", 1);
                if (deviceId != null) {
                    intent.putExtra("_did", deviceId);
                }
                startActivityForResult(intent, 0x01);
                break;
            case R.id.add_host_layout:
                intent = new Intent(AddTypeActivity.this, AddHostActivity.class);
                intent.putExtra("from_index", 2);
                if (deviceId != null) {
                    intent.putExtra("_did", deviceId);
                }
                startActivityForResult(intent, 0x01);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the scanner with request code 4. It is called only from onRequestPermissionsResult
     * once the camera permission is granted.
     */
    private void startQrScan() {
        Intent intent = new Intent(AddTypeActivity.this, QRScannerActivity.class);
        startActivityForResult(intent, 4);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (requestCode == cameraPermissionRequestCode) {
            // Only the first grant result is checked. An empty array, which Android delivers when
            // the request is interrupted, is treated as a denial and shows the fixed refusal text.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startQrScan();
            } else {
                IoCtrl.connect(AddTypeActivity.this, "您拒绝了应用请求摄像头的权限");
            }
        } else {
            // Any other request code is passed to the superclass unchanged.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each branch reads dev_name, did, dev_pwd, type and db_id (a long narrowed to int) from the
     * returned extras. It then looks up the did in HostFragment.devices. An existing device is
     * only reconnected, and only when online is 3; a new one is built, added to the list, given a
     * P2P API and connected. Branches 0 and 1 then set isresetflag and pendingToastFlag, pass the
     * same data back with result code 0, and finish.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle ext;
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    ext = data.getExtras();
                    if (ext != null) {
                        String name = ext.getString("dev_name");
                        String did = ext.getString("did");
                        String pwd = ext.getString("dev_pwd");
                        String type = ext.getString("type");
                        int db_id = (int) ext.getLong("db_id");
                        // The switch default is written for the did whether or not the device
                        // already exists.
                        CommUtils.putPrefInt(AddTypeActivity.this, did + "_switch", 1);
                        HostDevBean device = HostFragment.findDevice(did);
                        if (device != null) {//已经存在
                            //判断是否已经加载
                            if (ipCamManager.getP2pApi(did) == null) {
                                ipCamManager.initP2PApi(did);
                            }
                            // Only online state 3 triggers a reconnect; in any other state the
                            // existing device is left as it is.
                            if (device.online == 3) {//在线状态
                                ipCamManager.connect(device.did, device.pw);
                            }
                        } else {//不存在
                            device = new HostDevBean(db_id, name, did, pwd, type);
                            //添加
                            HostFragment.devices.add(device);
                            //检查类型
                            int ppcsMOdeType = ipCamManager.getP2PTypeByID(did);
                            if (ppcsMOdeType == 1) {
                                device.setPlatForm("ppcs");
                            } else {
                                device.setPlatForm("other");
                            }
                            // For a new device the API is created, its model field is set to 126,
                            // and the connection is opened, all only when no API exists yet for
                            // the did; if one already exists, this branch issues no connect.
                            if (ipCamManager.getP2pApi(did) == null) {//模式加载
                                ipCamManager.initP2PApi(did);
                                ipCamManager.getP2pApi(did).model = 126;
                                ipCamManager.connect(did, pwd);
                            }
                        }
                        Log.i("aaaa", "HostFragment.mHostDatas3" + HostFragment.devices.toString());
                        device.isresetflag = true;
                        HostFragment.pendingToastFlag = 1;
                        setResult(0, data);
                    }
                }
                // Any RESULT_OK result finishes this screen, even when data or its extras are
                // null; any other result code leaves the screen open.
                finish();
            }
        } else if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    ext = data.getExtras();
                    if (ext != null) {
                        String name = ext.getString("dev_name");
                        String did = ext.getString("did");
                        String pwd = ext.getString("dev_pwd");
                        String type = ext.getString("type");
                        int db_id = (int) ext.getLong("db_id");
                        //获取到报警ID
                        String strId = ext.getString("remoteid", "-1");
                        int  shareDeviceId = ext.getInt("shareId", 0);
                        String cloudstatus = ext.getString("suitState", "-2");
                        String bucketName = ext.getString("bucketName", "");
                        String cloudswitch = ext.getString("cloudswitch", "");
                        HostDevBean device = HostFragment.findDevice(did);
                        if (device != null) {
                            //判断是否已经加载
                            if (ipCamManager.getP2pApi(did) == null) {
                                ipCamManager.initP2PApi(did);
                            }
                            if (device.online == 3) {
                                ipCamManager.connect(device.did, device.pw);
                            }
                        } else {
                            device = new HostDevBean(db_id, name, did, pwd, type);
                            //默认状态
                            CommUtils.putPrefInt(AddTypeActivity.this, did + "_switch", 1);
                            HostFragment.devices.add(device);
                            //检查类型
                            int ppcsMOdeType = ipCamManager.getP2PTypeByID(did);
                            if (ppcsMOdeType == 1) {
                                device.setPlatForm("ppcs");
                            } else {
                                device.setPlatForm("other");
                            }
                            // Unlike the request-code-1 branch, a new device here is connected
                            // whether or not an API already existed for its did.
                            if (ipCamManager.getP2pApi(did) == null) {
                                ipCamManager.initP2PApi(did);
                            }
                            ipCamManager.connect(did, pwd);
                        }
                        // The cloud fields are copied onto the device both when it already existed
                        // and when it was just created.
                        device.remoteId = strId;
                        device.cloudstatus = cloudstatus;
                        device.shareDeviceId = shareDeviceId;
                        device.bucketName = bucketName;
                        device.isresetflag = true;
                        // cloudswitch is parsed only when it is non-empty, so the default ""
                        // leaves the device's current value; "1" sets it to 1, and text that is
                        // not numeric makes parseInt throw.
                        if (!cloudswitch.isEmpty())
                        {
                            device.cloudswitch = Integer.parseInt(cloudswitch);
                        }
                        HostFragment.pendingToastFlag = 1;
                        setResult(0, data);
                    }
                    finish();
                }
                finish();
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                ext = data.getExtras();
                if (ext != null) {
                    String name = ext.getString("dev_name");
                    String did = ext.getString("did");
                    String pwd = ext.getString("dev_pwd");
                    String type = ext.getString("type");
                    int db_id = (int) ext.getLong("db_id");
                    HostDevBean device = HostFragment.findDevice(did);
                    if (device != null) {
                        if (device.online == 3) {
                            //判断是否在线
                            ipCamManager.connect(device.did, device.pw);
                        }
                        // An existing device is flagged for reset here whether or not it is
                        // online.
                        device.isresetflag = true;
                    } else {
                        device = new HostDevBean(db_id, name, did, pwd, type);
                        HostFragment.devices.add(device);
                        //设置重置标志位
                        device.isresetflag = true;
                        // A new device gets its API created and is connected with no check for an
                        // existing API, unlike branches 0 and 1.
                        ipCamManager.initP2PApi(did);
                        ipCamManager.connect(did, pwd);
                        CommUtils.putPrefInt(AddTypeActivity.this, did + "_switch", 1);
                    }
                    //设置为ppcs
                    device.setPlatForm("ppcs");
                    //全局变量-->HostFragment
                    HostFragment.pendingToastFlag = 1;
                    setResult(0, data);
                }
                finish();
            } else {
                // A non-OK result still passes data back with result code 0, but the screen is not
                // finished.
                setResult(0, data);
            }
        } else if (requestCode == 3) {//扫描添加-->AP模式
            if (resultCode == RESULT_OK) {
                ext = data.getExtras();
                if (ext != null) {
                    String name = ext.getString("dev_name");
                    String did = ext.getString("did");
                    String pwd = ext.getString("dev_pwd");
                    String type = ext.getString("type");
                    int db_id = (int) ext.getLong("db_id");
                    HostDevBean device = HostFragment.findDevice(did);
                    if (device != null) {
                        //判断是否在线
                        if (device.online == 3) {//在线状态
                            ipCamManager.connect(device.did, device.pw);
                        }
                    } else {//不存在
                        device = new HostDevBean(db_id, name, did, pwd, type);
                        //添加
                        HostFragment.devices.add(device);
                        ipCamManager.initP2PApi(did);
                        ipCamManager.connect(did, pwd);
                    }
                    //设置为ppcs
                    device.setPlatForm("ppcs");
                    //AP模式标志位
                    device.isapmode = true;
                }
                finish();
            }
        }
    }
}
