/*
 * Shows a camera's ID, model, firmware version and name, lets the user rename it, and drives a
 * firmware upgrade over the peer-to-peer command channel. onCreate finds the device by the "_did"
 * extra and, when the device is logged in, sends a model/version query and a name query.
 * IpCamManager calls onConnect and onCmdIn, which repackage each event into a Message keyed by its
 * code and post it to cmdHandler on the main thread. cmdHandler updates the shared HostDevBean,
 * the views, the local database and, through HttpPostTask and syncHandler, the server copy of the
 * name. The firmware reply also starts an OkHttp version check that shows or hides the upgrade
 * button, and an accepted upgrade request runs a one-second countdown that ends on timeout, on
 * back press, or on a fresh version reply.
 */
package com.tortarix.ipcam.android.device.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.ipcam.lib.control.Ret_Cmd;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;
import com.king.view.circleprogressview.CircleProgressView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import app.ui.InputDialog;
import app.ui.TipDialog;
import app.ui.CountdownProgressDialog;

import app.util.CommUtils;
import app.util.ByteUtils;
import app.util.AppPrefs;

import app.crypto.config.AesUtils;
import app.crypto.config.HttpPostTask;
import app.crypto.config.ServerUrls;

import app.db.DatabaseHelper;

// 设备输入参数，查询系统信息，以及更改设备昵称
/*
设备名称可以存放到数据库中，也可以存放在设备中，更名后，同步到服务器和数据库，
即在设备更名时，一方面修改设备，一方面修改服务器和本地数据库
 */
public class SystemInfoActivity extends AppCompatActivity implements IpCamInterFace, View.OnClickListener {

    /**
     * Device ID taken from the launching intent; replies whose "did" differs from it still update
     * their own HostDevBean but skip this screen's dialogs and toasts in most branches.
     */
    private String did;
    /**
     * Shared HostDevBean from HostFragment, so writes to online, name or pw here are seen by the
     * device list as well.
     */
    private HostDevBean device;
    private TextView didView;
    private TextView versionView;
    private TextView modelView;
    private EditText nameEdit;
    private ImageButton renameButton;
    private RelativeLayout debugLayout;//调试模式
    //升级模块
    private RelativeLayout progressLayout;
    private TextView latestView;//最新版本
    private TextView upgradeButton;//升级
    private CircleProgressView progressView;//圆形旋转进度条
    /**
     * Created on the main thread, so the countdown runnable posted here touches views directly;
     * onDestroy clears it.
     */
    private Handler timerHandler = new Handler();
    /**
     * Countdown tick counter, reset to 0 by startCountdown and advanced once per second up to 201.
     */
    private int i = 0;
    /**
     * The countdown label shows timeout - i, so it reads 200 on the first tick and 0 on the last
     * one.
     */
    private int timeout = 200;//轮询次数，超时进度布局消失
    /**
     * Set when a version reply arrives while the progress layout is visible, or on back press; the
     * countdown's end runnable then returns without showing the failure toast.
     */
    private boolean finished = false;
    /**
     * Stops the countdown at its next tick; only onBackPressed sets it to true.
     */
    private boolean cancelled = false;
    /**
     * Shared by every request that shows a spinner; each reply branch dismisses it and sets it to
     * null so that a later reply does not dismiss it twice.
     */
    private CountdownProgressDialog loadingDialog = null;

    private TextView titleView;
    private TextView statusText;//升级状态
    private TextView tipView;
    private IpCamManager camManager=null;
    /**
     * Version string built as "v1.v2.v3" from the firmware reply, sent to the version check and
     * compared with the server's version.
     */
    private String currentVersion;//当前版本
    /**
     * Version recorded when the device accepts an upgrade; the next firmware reply compares
     * against it to decide between the "updated" and "try again" messages.
     */
    private String baseVersion;

    /**
     * Taps on the debug row; counts only while HostFragment.promptShown is false.
     */
    private int tapCount = 0;//点击次数，用于开启调试模式
    /**
     * Name sent with the rename command; the 1108 reply must echo exactly this string for the
     * rename to count as done.
     */
    private String pendingName;//暂存重命名的名称
    /**
     * Model string from the firmware reply, used with firmwareCode to refuse the upgrade on one
     * model.
     */
    private String model;
    /**
     * While true, showUpgradeState(true) only reveals the upgrade button; when false, it sends the
     * upgrade command straight away.
     */
    private boolean firstCheck = true;
    /**
     * Integer read from bytes 40-43 of the firmware reply; the upgrade is refused when it is 520
     * or less on the one model checked in onClick.
     */
    private int firmwareCode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_info);
        // Keeps the display awake, so a long upgrade countdown is not cut short by the screen
        // turning off.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent intent = getIntent();
        did =  intent.getStringExtra("_did");
        device = HostFragment.findDevice(did);
        // initData may call finish() when the manager or device is missing; onResume still runs
        // after that.
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity as the listener on the singleton manager each time it comes to
        // the front, so command replies and connection events reach cmdHandler.
        camManager.setIpCamInterFace(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops pending countdown ticks so that none of them runs against views of a destroyed
        // activity.
        timerHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    //初始化界面，查询设备信息
    private void initData(){
        camManager = IpCamManager.getInstance();
        // Both the manager and a device found by "_did" are needed for every later step; without
        // them the screen closes at once with an error toast.
        if(null == camManager || device == null){
            IoCtrl.connect(this,getString(R.string.connect_error));
            finish();
            return;
        }
        // inject() needs device, which is non-null past the check above.
        inject();
        progressView = findViewById(R.id.system_info_circle_progress);

        // checkOnline returns true only when online == 2; in the other states it shows a toast or
        // a password prompt, and no query is sent.
        if(device != null && checkOnline(this,device)) {
            loadingDialog = new CountdownProgressDialog(this,getString(R.string.il_loading),false);
            loadingDialog.show();
            //查询型号和固件版本号
            byte[] bs = IoCtrl.SharedBuffer4C.getBuffer();
            // Command 816 asks for model and firmware data; the 817 branch of cmdHandler parses a
            // 56-byte payload of that kind.
            CMD_Head head = new CMD_Head(did,0,816,bs);
            camManager.sendCmd(head);
            //查询名称
            byte[] data = IoCtrl.SharedBuffer4.getBuffer();
            // Command 1105 asks for the device name; the 1106 branch decodes a NUL-terminated
            // UTF-8 name.
            CMD_Head head2 = new CMD_Head(did,0,1105,data);
            camManager.sendCmd(head2);
        }

    }

    /**
     * Runs on the main looper so that view updates are allowed; msg.what holds a connection code
     * (0-3) from onConnect or a command code from onCmdIn, and both share one switch.
     */
    private Handler cmdHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(@NonNull Message msg) {
            Bundle bundle = msg.getData();//获取传递过来的数据
            byte[] result = bundle.getByteArray("resp");//获取具体的信息--字节
            String did = bundle.getString("did");
            HostDevBean host = HostFragment.findDevice(did);
            // Drops events whose did is missing or not in HostFragment's device list.
            if(host == null || did == null) return;
            int ioType;
            switch (msg.what){
                // Connection code 2 leads to a login: command 16 is sent with the stored password,
                // the "isOversea" preference as a byte and authid, and the reply is handled in
                // case 16.
                case 2: {
                    host.online = 1;
                    int isOversea = CommUtils.getPrefInt(SystemInfoActivity.this, "isOversea");
                    CMD_Head head = new CMD_Head(did,0,16,
                            IoCtrl.Buffer72.encodeAt65(host.pw.getBytes(),(byte)isOversea,host.authid));
                    camManager.sendCmd(head);
                }
                break;
                // Connection code 1 only marks the device as online == 1; login follows on a later
                // code 2.
                case 1: {
                    host.online = 1;
                }
                break;
                // Connection code 0 marks the device offline; if this screen was waiting on its
                // own device, the spinner is closed and an error is shown.
                case 0:
                    if(did.equals(SystemInfoActivity.this.did) && null != loadingDialog ){
                        loadingDialog.dismiss();
                        loadingDialog = null;
                        IoCtrl.connect(SystemInfoActivity.this,getString(R.string.active_tip_error));
                    }
                    host.online = 0;
                    break;
                // Connection code 3 sets online to 3, which makes checkOnline open the password
                // prompt on the next action.
                case 3:
                    host.online = 3;
                    if (did.equals(SystemInfoActivity.this.did)) {
                        IoCtrl.connect(SystemInfoActivity.this,getString(R.string.connect_password_error));
                    }
                    break;
                // Login reply: byte 0 is the result; 0 means success, 3 sets online to 5 and shows
                // a contact-seller message, any other value is a wrong password.
                case 16: {
                    if (null == result)return;
                    ioType = result[0];
                    if (ioType == 0) {
                        host.online = 2;
                        if(host.iswrongpwd) {//连接成功后修改密码
                            host.iswrongpwd = false;
                            // A password re-entered through checkOnline's prompt is only saved to
                            // the database after it logs in successfully.
                            DatabaseHelper.getInstance(SystemInfoActivity.this).updateDevicePassword(host.pw,host.id);
                        }
                        // 解析并设置flag 0 1 2 3
                        int supportFlag = result[8];
                        if (result[11] == 1){
                            host.issupportmonthflag = true;
                        }
                        if ((supportFlag&1) == 1){
                            host.issupportplanflag = true;
                        }
                        if ((supportFlag&2) == 2){
                            host.isresetflag = true;
                        }
                        if ((supportFlag&4) == 4){
                            host.isrulerviewflag = true;
                        }
                        if ((supportFlag&8) == 8){
                            host.iscloudrecordflag = true;
                        }

                        // The success toast shows only when this screen had a spinner open for its
                        // own device, that is after a password retry started from this screen.
                        if(did.equals(SystemInfoActivity.this.did) && null != loadingDialog ){
                            loadingDialog.dismiss();
                            loadingDialog = null;
                            IoCtrl.connect(SystemInfoActivity.this,getString(R.string.il_login_success));
                        }

                        //查询型号和固件版本号
                        byte[] bs = IoCtrl.SharedBuffer4C.getBuffer();
                        // After a login the model/version query is sent again so the screen fills
                        // in; the name query is not resent.
                        CMD_Head head = new CMD_Head(SystemInfoActivity.this.did,0,816,bs);
                        camManager.sendCmd(head);
                    } else {
                        if (ioType == 3) {
                            host.online = 5;
                        } else {
                            // iswrongpwd makes the next successful login in case 16 save the
                            // password; the session is also closed.
                            host.iswrongpwd = true;
                            host.online = 3;
                            camManager.disConnect(host.did);
                        }
                        if(did.equals(SystemInfoActivity.this.did) && null != loadingDialog ){
                            loadingDialog.dismiss();
                            loadingDialog = null;
                            if (ioType == 3) {
                                IoCtrl.connect(SystemInfoActivity.this,getString(R.string.contact_seller));
                            } else {
                                IoCtrl.connect(SystemInfoActivity.this,getString(R.string.connect_password_error));
                            }
                        }
                    }
                }
                break;

                // Model and firmware reply. Layout: model 0-15, manufacturer 16-31, sensor type
                // 32-35, backup type 36-39, build field 40-43, firmware field 44-47, three version
                // shorts in 48-55.
                case 817: {
                    if(loadingDialog != null){
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // All fields up to byte 56 are read, so a shorter payload is ignored after the
                    // spinner closes.
                    if(result.length < 56)return;
                    byte[] model = new byte[16];
                    byte[] manufacturer = new byte[16];
                    byte[] sensorType = new byte[4];
                    byte[] backupType = new byte[4];
                    byte[] buildTime = new byte[4];
                    byte[] firmwareVersion = new byte[4];
                    byte[] mfrInfo = new byte[8];

                    System.arraycopy(result, 0,model, 0, 16);
                    System.arraycopy(result, 16,manufacturer, 0, 16);
                    System.arraycopy(result, 32,sensorType, 0, 4);
                    System.arraycopy(result, 36,backupType, 0, 4);
                    System.arraycopy(result, 40,buildTime, 0, 4);
                    System.arraycopy(result, 44,firmwareVersion, 0, 4);

                    System.arraycopy(result, 48,mfrInfo,0, 8);
                    Integer.toString(ByteUtils.bytesToInt(sensorType));
                    // Each version part is a 2-byte short read by ByteUtils; shorts 1, 2 and 3
                    // become "1.2.3".
                    short v1 = ByteUtils.readShort(Arrays.copyOfRange(mfrInfo,0,2),0);
                    short v2 = ByteUtils.readShort(Arrays.copyOfRange(mfrInfo,2,4),0);
                    short v3 = ByteUtils.readShort(Arrays.copyOfRange(mfrInfo,4,6),0);
                    Log.i("aaaa","v1:" + v1 + "--v2:" + v2 + "--v3:"+ v3 + "--v4:" + ByteUtils.bytesToInt(sensorType));
                    currentVersion =String.format("%d.%d.%d",v1,v2,v3);

                    // The model field is cut at its first NUL byte, so a 16-byte field holding a
                    // shorter name gives just that name.
                    SystemInfoActivity.this.model = IoCtrl.bytesToStringUntilNul(model);
                    modelView.setText(SystemInfoActivity.this.model);
                    versionView.setText(currentVersion);

                    int modelCode = ByteUtils.bytesToInt(buildTime);
                    firmwareCode = modelCode;
                    // A value above 1 in bytes 40-43 selects the "can update" tip, and 0 or 1 the
                    // "latest" tip; the server check below decides separately whether the upgrade
                    // button shows.
                    if(modelCode > 1){
                        tipView.setText(R.string.system_info_tip_can_update);
                        DecimalFormat df=new DecimalFormat("0");
                    }else {
                        tipView.setText(R.string.system_info_tip_latest);
                    }

                    // A visible progress layout means an upgrade was accepted and this reply
                    // followed it, so the new version is compared with baseVersion and finished
                    // stops the countdown from reporting failure.
                    if(progressLayout.getVisibility() == View.VISIBLE){
                        finished = true;
                        progressLayout.setVisibility(View.GONE);
                        String[] newArr = currentVersion.split("\\.");
                        String[] oldArr = baseVersion.split("\\.");
                        // Versions are compared as major*10000 + minor*100 + patch, e.g. 1.2.3
                        // gives 10203 and 1.3.0 gives 10300, so 1.3.0 counts as newer; parts of
                        // 100 or more could overlap the next part.
                        if(Integer.parseInt(newArr[0])*10000+Integer.parseInt(newArr[1])*100+Integer.parseInt(newArr[2]) > Integer.parseInt(oldArr[0])*10000+Integer.parseInt(oldArr[1])*100+Integer.parseInt(oldArr[2])){
                            IoCtrl.connect(SystemInfoActivity.this,getString(R.string.system_info_tip_updated));
                        }else {
                            IoCtrl.connect(SystemInfoActivity.this, getString(R.string.system_info_tip_try_again));
                        }
                    }
                    // The version-check address can be overridden by the "ipcam.checkversion"
                    // system property, with a fixed default otherwise.
                    String url = System.getProperty("ipcam.checkversion", "http://notify.camvendor.example:8080/app/checkversion.html");
                    Log.i("aaaa","url:" + url);
                    // Form fields: type "3", the current version and the model as package name;
                    // the server answers with JSON holding "status" and possibly "version".
                    FormBody body = new FormBody.Builder()
                            .add("type","3")
                            .add("version",currentVersion)
                            .add("pkgname", IoCtrl.bytesToStringUntilNul(model))
                            .build();
                    OkHttpClient client = new OkHttpClient();
                    Request request = new Request.Builder().url(url)
                            .post(body)
                            .build();
                    Call call = client.newCall(request);
                    // OkHttp runs this callback on a background thread, which is why
                    // showUpgradeState switches to the UI thread for its view changes.
                    call.enqueue(new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.d("aaaa","onFailure: "+e.toString());

                        }
                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String str = response.body().string();
                            Log.d("aaaa","onResponse: "+str);
                            // Bodies without "status" are ignored and leave the upgrade button as
                            // it was.
                            if(str.contains("status")) {
                                try {
                                    Gson gson = new Gson();
                                    Map<String, String> map2 = gson.fromJson(str, new TypeToken<Map<String, String>>() {
                                    }.getType());
                                    String status = map2.get("status");
                                    // Only status "0" with a "version" key can show the button;
                                    // status "0" without "version" changes nothing, and any other
                                    // status hides it.
                                    if (status.equals("0")) {
                                        if (map2.containsKey("version")) {
                                            String[] newArr = map2.get("version").split("\\.");
                                            String[] oldArr = currentVersion.split("\\.");
                                            // Same major*10000 + minor*100 + patch comparison,
                                            // server version against the device's current version.
                                            if (Integer.parseInt(newArr[0]) * 10000 + Integer.parseInt(newArr[1]) * 100 + Integer.parseInt(newArr[2]) > Integer.parseInt(oldArr[0]) * 10000 + Integer.parseInt(oldArr[1]) * 100 + Integer.parseInt(oldArr[2])) {
                                                // Shared devices never show the upgrade button, even
                                                // when the server has a newer version.
                                                if(SystemInfoActivity.this.device.isShareDevice){//共享设备不显示升级
                                                    showUpgradeState(false);
                                                }else {
                                                    showUpgradeState(true);
                                                }
                                            }else{
                                                showUpgradeState(false);
                                            }
                                        }
                                    } else {
                                        showUpgradeState(false);
                                    }
                                } catch (JsonSyntaxException e) {
                                    e.printStackTrace();
                                    showUpgradeState(false);
                                }
                            }
                        }
                    });

                }
                break;
                // Name reply from the 1105 query; when it differs from the cached name, the device
                // copy wins and is written to the view, the database and the server.
                case 1106: {
                   if(loadingDialog != null){
                       loadingDialog.dismiss();
                       loadingDialog = null;
                   }
                    // Decodes UTF-8 up to the first NUL byte, so the zero padding of the
                    // fixed-size name field is dropped.
                    String dev_name = IoCtrl.decodeUtf8UntilNul(result);//转utf8，去除.0
                    Log.i("aaaa","dev name:" + dev_name);
                    if(!host.name.equals(dev_name)){//与缓存不同，对本地数据库和服务器数据库都更新
                        nameEdit.setText(dev_name);
                        DatabaseHelper.getInstance(SystemInfoActivity.this).updateDeviceName(dev_name,device.id);
                        device.name = dev_name;
                        // The name is URL-encoded before it goes into the form, since it may
                        // contain spaces.
                        String dname = CommUtils.urlEncode(dev_name);
                        final Map map = new HashMap<>();
                        String token = AppPrefs.getPref(SystemInfoActivity.this, "token");
                        map.put("utoken",token);
                        // The device ID is encrypted with AesUtils before it is posted, and the
                        // server call is identified by the stored "token" preference.
                        map.put("did", AesUtils.encryptSecondary(SystemInfoActivity.this.did));
                        map.put("name",dname);//名称中可能有空格
                        final Map params = new HashMap<>();
                        params.put("url", ServerUrls.editDevNameUrl);
                        // Posts to the edit-name endpoint in the background; the result comes back
                        // to syncHandler as what == 1.
                        new HttpPostTask(syncHandler,1).execute(params, map);
                    }

                }
                break;
                // Rename reply from command 1107; the device echoes the name it stored.
                case 1108: {
                    if(loadingDialog != null){
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    String retrun_name = IoCtrl.decodeUtf8UntilNul(result);
                    Log.i("aaaa","retrun_name:" + retrun_name);
                   // Equal strings confirm the rename; the database and the shared device are
                   // updated, and only then is the server told.
                   if(retrun_name.equals(pendingName)){
                       DatabaseHelper.getInstance(SystemInfoActivity.this).updateDeviceName(pendingName,device.id);
                       IoCtrl.connect(SystemInfoActivity.this,getString(R.string.device_info_modify_success));
                       device.name = pendingName;
                       // The server gets the current edit-field text, which equals pendingName
                       // unless the user edited the field while the reply was pending.
                       final String dname = CommUtils.urlEncode(nameEdit.getText().toString());
                       final Map map = new HashMap<>();
                       String token = AppPrefs.getPref(SystemInfoActivity.this, "token");
                       map.put("utoken",token);
                       map.put("did",AesUtils.encryptSecondary(SystemInfoActivity.this.did));
                       map.put("name",dname);//名称中可能有空格
                       final Map params = new HashMap<>();
                       params.put("url", ServerUrls.editDevNameUrl);
                       new HttpPostTask(syncHandler,1).execute(params, map);
                   }else{
                       IoCtrl.connect(SystemInfoActivity.this,getString(R.string.active_fail));
                   }
                }
                break;
                // Reply to the upgrade request 33046; the first int is the status code.
                case 33047:
                {
                   if(loadingDialog != null){
                       loadingDialog.dismiss();
                       loadingDialog = null;
                   }
                    int status = ByteUtils.readInt(result,0);
                    if (status == 0) {
                        // Status 0 starts the 200-second countdown and stores the version the
                        // upgrade starts from, for the comparison in the 817 branch.
                        startCountdown();
                        baseVersion = currentVersion;
                    }else if(status == 1) {
                        IoCtrl.connect(SystemInfoActivity.this,getText(R.string.f103).toString());
                    }else if(status == 2) {
                        IoCtrl.connect(SystemInfoActivity.this,getText(R.string.f105).toString());
                    }else if(status == 3) {
                        statusText.setText(R.string.f000);
                    }else if(status == 4) {
                        statusText.setText(R.string.f002);
                    }
                    // Statuses 0 and 3 keep the progress layout; 1, 2, 4 and any other code hide
                    // it.
                    if(status != 0 && status != 3){
                        progressLayout.setVisibility(View.GONE);
                    }
                }
                break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onCmdOut(P2p_Action_Response p2p_action_response) {

    }

    @Override
    public void onCmdIn(P2p_Action_Response p2p_action_response) {
        // Copies the payload and its device ID into a Bundle and queues it to cmdHandler, because
        // this callback may arrive off the main thread and views can only change there.
        if(p2p_action_response != null){
            Ret_Cmd ret_cmd = p2p_action_response.ret_CmdIn;
            byte[] data = ret_cmd.data;
            int[] ioCtrlType = ret_cmd.ioCtrlType;
            String cmd_did =  p2p_action_response.did;
            Bundle bundle = new Bundle();//创建一个Bundle对象来传递信息
            bundle.putString("did",cmd_did);
            bundle.putByteArray("resp",data);
            Message message = cmdHandler.obtainMessage();//创建一个Message对象
            // Only the first ioCtrlType entry becomes the switch key in cmdHandler.
            message.what = ioCtrlType[0];
            message.setData(bundle);//将包含了字符串数据的Bundle对象设置给Message
            cmdHandler.sendMessage(message);//向Handler发送该Message
        }
    }

    /**
     * Same hand-off as onCmdIn, with no payload; ret_Connect becomes msg.what, which lands in the
     * 0-3 connection branches.
     */
    @Override
    public void onConnect(P2p_Action_Response p2p_action_response) {
        if(p2p_action_response != null){
            String cmd_did =  p2p_action_response.did;
            Bundle bundle = new Bundle();//创建一个Bundle对象来传递信息
            bundle.putString("did",cmd_did);
            bundle.putByteArray("resp",null);
            Message message = cmdHandler.obtainMessage();//创建一个Message对象
            message.what = p2p_action_response.ret_Connect;
            message.setData(bundle);//将包含了字符串数据的Bundle对象设置给Message
            cmdHandler.sendMessage(message);//向Handler发送该Message
        }
    }

    @Override
    public void onLanSearch(ArrayList arrayList) {

    }

    @Override
    public void onVideo(P2p_Action_Response p2p_action_response) {

    }

    /**
     * Binds the views and listeners; needs device to be non-null, because the name, its length and
     * the ID are read from it.
     */
    private void inject(){
        // view inject
        didView = findViewById(R.id.system_info_did);
        versionView = findViewById(R.id.system_info_version);
        modelView = findViewById(R.id.system_info_model);
        tipView = findViewById(R.id.system_info_tip);
        Toolbar toolbar = findViewById(R.id.system_info_toolbar);
        titleView = findViewById(R.id.system_info_title);
        titleView.setText(R.string.device_system_information);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        nameEdit = findViewById(R.id.system_info_pwd);
        renameButton = findViewById(R.id.system_info_name_edit);
        renameButton.setOnClickListener(this);
        nameEdit.setText(device.name);
        // Puts the cursor after the last character of the name.
        nameEdit.setSelection(device.name.length());

        //共享设备禁止重命名
        if(device.isShareDevice){
            // Shared devices keep the name read-only and hide the rename button.
            nameEdit.setEnabled(false);
            renameButton.setVisibility(View.GONE);
        }

        //连续点击进入调试模式
        debugLayout = findViewById(R.id.adb);
        // The debug row counts taps in onClick.
        debugLayout.setOnClickListener(this);
        latestView = findViewById(R.id.system_info_latest);
        upgradeButton = findViewById(R.id.system_info_upgrade);
        upgradeButton.setOnClickListener(this);
        progressLayout = findViewById(R.id.system_info_progress);
        // The progress layout starts hidden; only a status 0 or status 3 reply to the upgrade
        // request leaves it shown.
        progressLayout.setVisibility(View.GONE);
        statusText = findViewById(R.id.system_info_status);
        didView.setText(device.did);
    }

    /**
     * Dispatches on view ID: rename button, upgrade button and debug row.
     */
    @Override
    public void onClick(View view) {
        int btnId = view.getId();
        switch (btnId){
            case R.id.system_info_name_edit:{
                renameDevice(nameEdit.getText().toString());
            }
            break;
            case R.id.system_info_upgrade:{
                final TipDialog dialog = new TipDialog();
                String text = getString(R.string.device_upgrade_tip);
                String tip = getString(R.string.dialog_tip);
                String cancel = getText(R.string.dialog_cancel).toString();
                String ok = getText(R.string.dialog_confirm).toString();
                dialog.showMessage(this,text,tip,cancel,ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The upgrade is sent only for a logged-in device; the dialog closes in
                        // every case apart from the refused-model path, which returns before
                        // dismiss.
                        if(checkOnline(SystemInfoActivity.this,device)){//升级
                            // One model with a value of 520 or less in bytes 40-43 of the firmware
                            // reply cannot upgrade, and the request is not sent.
                            if("IPC-TX82X-100".equals(model) &&  firmwareCode <=520){
                                IoCtrl.connect(SystemInfoActivity.this,getString(R.string.device_upgrade_nosupport));
                                return;
                            }else{
                                loadingDialog = new CountdownProgressDialog(SystemInfoActivity.this,getString(R.string.il_loading),false);
                                loadingDialog.show();
                                // Command 33046 carries a zero int padded to a fixed size; the
                                // reply is handled in the 33047 branch.
                                byte[] bs = IoCtrl.IntPadded36.encode(0);
                                CMD_Head head = new CMD_Head(did,0,33046, bs);
                                camManager.sendCmd(head);
                            }
                        }
                        dialog.dismiss();
                    }
                });
            }
            break;
            case R.id.adb:{
                //进入调试模式的触发方式，点击次数达到10次视为开启，提示已开启，点击达5次时给出提示
                if(!HostFragment.promptShown){
                    // The 5th tap shows a hint; the 10th sets promptShown, resets the count and
                    // confirms, after which taps are ignored.
                    tapCount++;
                    if(tapCount == 10) {
                        HostFragment.promptShown = true;
                        tapCount = 0;
                        //开启开发者模式
                        IoCtrl.connect(this,getString(R.string.setting_adb_developer_start));
                    }else if(tapCount == 5){
                        IoCtrl.connect(this,getString(R.string.setting_adb_developer_end));
                    }
                }
            }
            break;
        }
    }

    /**
     * Handles HttpPostTask results for the name sync; what == 1 is the only code handled, and JSON
     * errors are caught and printed.
     */
    private Handler syncHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(@NonNull Message msg) {
            try {
                switch (msg.what) {
                    case 1:{
                        // A null result is treated as the server being unreachable, and only this
                        // case shows a toast; other outcomes are only logged.
                        if(msg.obj != null){
                            JSONObject jb = new JSONObject(msg.obj.toString());
                            if(jb.has("status")){
                                String stat = jb.getString("status");
                                // Status "0" is success; any other value, or a missing "status",
                                // leaves the local name already saved.
                                if(stat != null && "0".equals(stat)){//同步成功
                                    Log.i("aaaa","同步名称成功");
                                }else {
                                    Log.i("aaaa","同步名称失败:" + stat);
                                }
                            }
                        }else{
                            Log.i("aaaa","同步名称失败");
                            IoCtrl.connect(SystemInfoActivity.this,getString((R.string.system_upgrade_error_no_server)));
                        }
                    }
                    break;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Validates a new name and sends it to the device; the database and server are updated later,
     * only when the 1108 reply echoes the same name.
     */
    private void renameDevice(String name){
        if(checkOnline(this,device)) {
            // The name must be 1 to 21 bytes, measured in the platform charset; the 24-byte field
            // below then always has zero bytes after the name.
            if (TextUtils.isEmpty(name) || name.getBytes().length > 21) {
                IoCtrl.connect(this, getString(R.string.device_info_input_name_tip));
                return;
            } else if (name.equals(device.name)) {
                IoCtrl.connect(this, getString(R.string.no_modify));
                return;
            }
            // The character check runs on the trimmed name, but the space check below still
            // refuses a name with any space.
            if (IoCtrl.containsInvalidChar(name.trim())) {
                IoCtrl.connect(this, getString(R.string.invalid_username));
                return;
            }
            if (name.contains(" ")) {
                IoCtrl.connect(this, getString(R.string.wifi_ssid_contain_blank));
                return;
            }
            loadingDialog = new CountdownProgressDialog(SystemInfoActivity.this, getString(R.string.il_loading), false);
            loadingDialog.show();
            try {
                // Stored before sending so the 1108 branch can compare the echo with it.
                pendingName = name;
                // Zero-filled 24-byte field; the UTF-8 bytes go at its start, so a 5-byte name
                // leaves 19 zero bytes.
                byte[] nameArr = new byte[24];
                byte[] encode = pendingName.getBytes("utf-8");
                System.arraycopy(encode, 0, nameArr, 0, encode.length);

                // Command 1107 carries the 24-byte name field.
                byte[] bs = IoCtrl.Truncate24.encode(nameArr);//修改设备名称，传24字节
                CMD_Head head = new CMD_Head(did, 0, 1107, bs);
                camManager.sendCmd(head);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    //启动升级倒计时，每秒更新一次进度，超时或取消后结束
    private void startCountdown() {
        // Resets the countdown state so that a second upgrade starts from 0 again.
        progressLayout.setVisibility(View.VISIBLE);
        cancelled = false;
        finished = false;
        timeout = 200;
        i = 0;
        statusText.setText(R.string.device_upgrading);

        // First tick runs at once, then every 1000 ms; ticks 0 to 200 update the label, so the
        // countdown lasts about 200 seconds.
        timerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Progress follows i directly, from 0 up to 201 on the final tick.
                progressView.setProgress(i);
                // Cancelling stops the ticks at the next second; otherwise the run ends on the
                // tick where i reaches 201.
                if(i <= 200 && !cancelled){
                    progressView.setLabelText("" + (timeout - i));
                    timerHandler.postDelayed(this, 1000);
                }else{
                    // remove handler
                    timerHandler.removeCallbacks(this);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A version reply or back press already set finished, so no failure
                            // message is shown.
                            if(finished)return;//已收到结果则退出
                            IoCtrl.connect(SystemInfoActivity.this,getString(R.string.device_upgrade_failure));
                            progressLayout.setVisibility(View.GONE);
                            Log.i("aaaa","timer ended");
                        }
                    });
                }
                // Runs after every tick, including the last one, so i ends at 202.
                i++;
            }
        }, 0);
    }

    /**
     * Called from the OkHttp callback thread; view changes go through runOnUiThread.
     */
    private void showUpgradeState(boolean show){
        if(show){
            // While firstCheck is true, a newer server version only reveals the upgrade button and
            // leaves the choice to the user.
            if(firstCheck) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        upgradeButton.setVisibility(View.VISIBLE);
                        latestView.setVisibility(View.GONE);
                    }
                });
            }else{
                // When firstCheck is false, the upgrade request 33046 is sent without the confirm
                // dialog, if the device is logged in.
                if(checkOnline(this,device)){
                    byte[] bs = IoCtrl.IntPadded36.encode(0);
                    CMD_Head head = new CMD_Head(did,0,33046, bs);
                    camManager.sendCmd(head);
                }
            }
        }else{
            // No newer version, a shared device, an error status or unparseable JSON all show the
            // "latest" label instead of the button.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    upgradeButton.setVisibility(View.GONE);
                    latestView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * If no result has come in, back sets cancelled so the countdown stops, and finished so its
     * end runnable shows no failure toast.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if( finished == false ){
            //upgrade cancelled
            cancelled = true;
            finished = true;
        }
    }

    /**
     * Returns true only for online == 2. State 1 shows a wait toast, state 3 opens a password
     * prompt, state 0 shows an error, and any other state such as 5 returns false silently.
     */
    public boolean checkOnline(Context ctx,HostDevBean host){
        if(host.online == 2){
            return true;
        }else if(host.online == 1){
            IoCtrl.connect(ctx,ctx.getString(R.string.active_tip));
            return false;
        }else if(host.online == 3){
            final InputDialog dialog = new InputDialog();
            String tip = getString(R.string.a45);
            dialog.showConfirm(ctx,tip,getString(R.string.dialog_cancel),getString(R.string.dialog_confirm), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // The typed password goes into the shared device and a new connection starts;
                    // online 1 marks it as pending until the login reply in case 16.
                    host.online = 1;
                    host.pw = dialog.getInputText();
                    camManager.connect(host.did,host.pw);
                }
            });
        }else if(host.online == 0){
            // State 0 shows the connection error toast.
            IoCtrl.connect(ctx,ctx.getString(R.string.active_tip_error));
        }
        // For state 3 the prompt stays open after this returns; the action the user asked for is
        // not retried after reconnecting.
        return false;
    }
}
