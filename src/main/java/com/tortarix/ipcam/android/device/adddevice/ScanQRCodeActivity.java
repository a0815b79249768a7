/*
 * Shows a QR code built from the "SSID_PWD" extra, waits on a background thread for a UDP reply
 * from the camera carrying its id, then takes that camera through P2P connect, the command-16
 * login, server registration and a result sent back to the caller. The listener thread records
 * resp_did and, while ApConnectSetActivity is active and has no id yet, adds a HostDevBean to the
 * shared HostFragment.devices list and starts a P2P connect. onConnect sends the login on the UI
 * thread, and onCmdIn forwards replies to replyHandler; on success replyHandler either posts the
 * add-device request or returns the known device. requestHandler handles the HTTP replies (what 1
 * for add-device, 3 for push mapping). IsFinish is the flag shared between the UI thread and the
 * listener thread that ends the listening loop.
 */
package com.tortarix.ipcam.android.device.adddevice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.tortarix.ipcam.android.bean.GsonResultBean;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;
import com.king.view.circleprogressview.CircleProgressView;

import app.db.DatabaseHelper;
import app.crypto.config.AesUtils;
import app.crypto.config.HttpPostTask;
import app.crypto.config.ServerUrls;
import qrcode.QrCodeUtils;
import app.ui.ConfirmDialog;
import app.ui.CountdownProgressDialog;
import app.util.AppPrefs;
import app.util.CommUtils;
import app.util.DateUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class ScanQRCodeActivity extends AppCompatActivity implements CheckDidOnlineInterFace, View.OnClickListener,IpCamInterFace {

    private Toolbar tb;
    private TextView tv_top;
    private Button btn_ste_next;
    private TextView tv_help;
    private ImageView loadGifImg;
    private AnimationDrawable mAnimationDrawable;

    private LinearLayout ll_next;
    private ImageView iv_check;

    private ImageView iv_qrcode;
    private String deviceName;

    private CircleProgressView circle_qrcode;
    /**
     * Only passed to AppPrefs.requestLogout when the add-device reply has status "-7".
     */
    private Handler mLoginHandler = new Handler();
    private int loginTimes = 0;
    private int loginMaxTimes = 200;
    private boolean IsReturned = false;
    /**
     * Id of the camera being added: first taken from the "_did" extra in onCreate, then replaced
     * by the id in an accepted LAN reply. It is the key for device lookups, for the add-device and
     * push-mapping requests, and for the "_m" and "_switch" preference keys.
     */
    private String resp_did = null;
    /**
     * The bean for resp_did, either found in HostFragment.devices or created by the listener. It
     * is removed from that list and cleared to null when the login fails.
     */
    private HostDevBean currentDevice;
    /**
     * True when resp_did was already in HostFragment.devices. A successful login then returns that
     * device directly instead of registering it, and the push-token upload after registration is
     * skipped.
     */
    boolean bExist = false;
    /**
     * Assigned from IpCamManager.getInstance() only in the listener path and in the next-button
     * path. onConnect and replyHandler use whichever instance was stored last.
     */
    private IpCamManager ipCamManager = null;
    /**
     * Created by requestDeviceRegister. It is dismissed and nulled by the add-device reply or by a
     * failed login, whichever comes first.
     */
    private CountdownProgressDialog progressHandle = null;
    private int messageFlag = 0;
    private final int codeTwo = 2;


    /**
     * Every result, including the one from ApConnectSetActivity started with request 100, is
     * passed unchanged to this activity's own caller. finishScan then stops the UDP listener
     * before finishing, so the result of the AP flow becomes the result of this screen.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("aaaa", "onActivityResult ScanQRCodeActivity");

        setResult(resultCode, data);
        finishScan();
    }

    /**
     * Posts the add-device request for resp_did under the generated deviceName, with type "03" and
     * brand "1". The id and the fixed password are URL-decoded and then passed through
     * AesUtils.encryptSecondary. The reply arrives in requestHandler case 1, which also dismisses
     * the progress dialog shown here.
     */
    private void requestDeviceRegister() {
        progressHandle = new CountdownProgressDialog(this, getString(R.string.adding), false);
        progressHandle.show();

        String dec_did = CommUtils.urlDecode(resp_did);
        String dec_pwd = CommUtils.urlDecode("888888");
        Map<String, String> paramMap = new HashMap<String, String>();
        String token = AppPrefs.getPref(this, "token");
        paramMap.put("utoken", token);
        paramMap.put("did", AesUtils.encryptSecondary(dec_did));
        paramMap.put("name", deviceName);
        paramMap.put("pwd", AesUtils.encryptSecondary(dec_pwd));
        paramMap.put("type", "03");
        paramMap.put("brand", "1");

        Map<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("url", ServerUrls.addDeviceUrl);

        // The tag 1 matches case 1 of requestHandler, where the add-device reply is handled.
        HttpPostTask task = new HttpPostTask(requestHandler, 1);
        Map[] maps = new Map[]{headerMap, paramMap};
        task.execute(maps);
    }

    /**
     * Loop condition of listenForLanReplies. It is written on the UI thread (finishScan,
     * onDestroy, success paths) and read on the listener thread.
     */
    private boolean IsFinish = false;
    /**
     * Created lazily by the listener thread. Closing it from another thread makes a blocked
     * receive() throw, which is how the listener is woken up so it can see IsFinish.
     */
    private DatagramSocket mDatagramSocket = null;
    private final int codeOne = 1;
    private final int codeThree = 3;
    private Lock lock = new ReentrantLock();

    /**
     * Sets the stop flags and closes the socket so a blocked receive() throws and the loop exits,
     * then finishes. The back arrow, the back key and onActivityResult all come through here, so
     * the listener thread never outlives the screen through these exits.
     */
    private void finishScan() {
        if (!IsFinish) {
            IsReturned = true;
            IsFinish = true;
        }
        if (mDatagramSocket != null) {
            mDatagramSocket.close();
            mDatagramSocket = null;
        }
        finish();
    }

    /**
     * Packs the device into the result under fixed keys that the caller reads. remoteId is stored
     * as "remoteid" and the systemid argument as "cloudswitch". The extra is sent with RESULT_OK
     * and the activity finishes.
     */
    private void returnResult(long dbid, String did, String pwd, String name, String devtype, String remoteId, int shareId, String suitState, String bucketName, String systemid) {
        Log.i("aaaa", "ScanQRCodeActivity--->>>Result");
        Bundle mBundle = new Bundle();
        mBundle.putLong("db_id", dbid);
        mBundle.putString("did", did);
        mBundle.putString("dev_name", name);
        mBundle.putString("dev_pwd", pwd);
        mBundle.putString("type", devtype);
        mBundle.putString("remoteid", remoteId);
        mBundle.putInt("shareId", shareId);
        mBundle.putString("suitState", suitState);
        mBundle.putString("bucketName", bucketName);
        mBundle.putString("cloudswitch", systemid);

        Intent intent = new Intent();
        intent.putExtras(mBundle);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void initToolbar() {

        tb = findViewById(R.id.bar);
        // The built-in title stays empty because the visible title is the separate tv_top_title
        // view.
        tb.setTitle("");
        setSupportActionBar(tb);
        tb.setNavigationIcon(R.drawable.back);

        tv_top = findViewById(R.id.tv_top_title);
        tv_top.setText(R.string.camera_connect);


        // Navigation goes through finishScan instead of plain finish() so the UDP socket is closed
        // and the listener thread ends.
        tb.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishScan();
            }
        });
    }

    /**
     * Runs on the thread started at the end of onCreate and repeats until IsFinish is true. Each
     * pass creates the socket if needed, blocks for one datagram and checks it. Any exception,
     * including the one thrown when another thread closes the socket, is logged and the loop
     * checks IsFinish again.
     */
    private void listenForLanReplies() {
        while (!IsFinish) {
            try {

                if (mDatagramSocket == null) {
                    // Binds port 8899 on the address given by the system property
                    // "ipcam.lan.broadcast", falling back to the broadcast address
                    // 255.255.255.255. The socket is recreated on a later pass if it was closed
                    // and nulled.
                    mDatagramSocket = new DatagramSocket(8899, InetAddress.getByName(System.getProperty("ipcam.lan.broadcast", "255.255.255.255")));
                    mDatagramSocket.setReuseAddress(true);
                    mDatagramSocket.setBroadcast(true);
                }
                // 准备服务器发来的数据包
                DatagramPacket recvPacket = new DatagramPacket(new byte[50], 50);
                mDatagramSocket.receive(recvPacket);
                // getData() returns the whole 50-byte buffer, not just the received part, so the
                // bytes after a short reply are still zero.
                byte recvByte[] = recvPacket.getData();
                int length = recvByte.length;
                if (length > 0) {
                    String respstr = new String(recvByte);
                    respstr = respstr.trim();
                    Log.i("aaaa", "respstr:" + respstr);
                    // 设备回复格式: 起始标志:设备id:结束标志
                    String[] respArray = respstr.split(":");

                    if (respArray.length == 3) {
                        String startflag = respArray[0];
                        String didiotcare = respArray[1];
                        String endflag = respArray[2];

                        Log.i("aaaa", "startflag:" + startflag + "--did:" + didiotcare + "--endflag:" + endflag);
                        // The start marker must match exactly, but the end marker only has to
                        // contain "tortarix".
                        if (startflag.equals("tortarix_lan") && endflag.contains("tortarix")) {

                            // The id from the reply replaces any id received through the intent
                            // extras.
                            resp_did = didiotcare;
                            //在等待连接页面才检测
                            if (ApConnectSetActivity.isActivityActive) {
                                if (ApConnectSetActivity.currentDid == null || ApConnectSetActivity.currentDid.isEmpty()) {
                                    Log.i("aaaa", "已经进入等待连接页面后才获取到设备id");
                                    ApConnectSetActivity.initCurrentDid(didiotcare);

                                    ipCamManager = IpCamManager.getInstance();

                                    // Case-insensitive search of the shared device list. A match
                                    // is reused as is and sets bExist.
                                    for (HostDevBean mDevB : (ArrayList<HostDevBean>) HostFragment.devices) {

                                        if (resp_did.equalsIgnoreCase(mDevB.did)) {
                                            bExist = true;
                                            currentDevice = mDevB;
                                            break;
                                        }
                                    }

                                    if (!bExist) {
                                        // New bean with database id -1, the generated name, the
                                        // fixed password, type "03" and platform "ppcs". It is
                                        // added to the shared list because onConnect and
                                        // replyHandler look devices up with
                                        // HostFragment.findDevice and ignore ids that are not in
                                        // the list.
                                        currentDevice = new HostDevBean(-1, deviceName, resp_did, "888888", "03");
                                        currentDevice.setPlatForm("ppcs");
                                        HostFragment.devices.add(currentDevice);

                                        // A P2P API is created, given its model value and
                                        // connected only when none exists yet for this id, so an
                                        // existing session is not replaced.
                                        if (ipCamManager.getP2pApi(resp_did) == null) {
                                            ipCamManager.initP2PApi(resp_did);

                                            ipCamManager.getP2pApi(resp_did).model = 0x7e;

                                            ipCamManager.connect(resp_did, "888888");
                                        }
                                    }
                                }
                            }

                            // One accepted reply ends listening: the socket is closed and the loop
                            // exits on its next check.
                            if (mDatagramSocket != null) {
                                mDatagramSocket.close();
                                mDatagramSocket = null;
                            }
                            IsFinish = true;
                        } else {
                            // A three-part reply with the wrong markers only shows a hint on the
                            // UI thread, and listening goes on.
                            runOnUiThread(new ShowMessageRunnable(ScanQRCodeActivity.this));
                        }
                    }
                } else {
                    Log.i("aaaa", "resp data error");
                }

            } catch (Exception e) {
                Log.e("aaaa", "recv ble resp error:" + e);
            }
        }
        Log.i("aaaa", "qrcode resp udp recv thread exit");
    }

    private ImageView iv_animation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qrcode);
        circle_qrcode = findViewById(R.id.circle_qrcode);
        Bundle bundle = getIntent().getExtras();
        String ssid_pwd = "";
        if (bundle != null) {
            ssid_pwd = bundle.getString("SSID_PWD");
            // Reads the same extras as the bundle above. This id may later be overwritten by the
            // LAN listener.
            resp_did = getIntent().getStringExtra("_did");

            Log.i("aaaa", "qrcode devid:" + resp_did);
        }

        Log.i("aaaa", "ssid_pwd:" + ssid_pwd);

        initToolbar();

        deviceName = CommUtils.generateIpcamName();

        iv_qrcode = findViewById(R.id.iv_qrcode);

        // 实例化DisplayMetrics对象
        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        // 实例化并获取WindowManager
        WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // 获取默认显示对象
        Display defaultDisplay = mWindowManager.getDefaultDisplay();
        defaultDisplay.getMetrics(mDisplayMetrics);

        //二维码边长为屏幕宽度的70%
        int sWidth = (int) (mDisplayMetrics.widthPixels * 0.7);

         //获取屏幕分辨率高度
        int sHeight = mDisplayMetrics.heightPixels;

        // The screen height is only logged and plays no part in the QR size.
        Log.i("aaaa", "qrcode size:" + sHeight);

        // The QR code encodes exactly the "SSID_PWD" string, or "" when the intent had no extras.
        Bitmap mBitmap = QrCodeUtils.createQrCode(ssid_pwd, sWidth, Color.BLACK);
        iv_qrcode.setImageBitmap(mBitmap);

        btn_ste_next = findViewById(R.id.btn_ste_next);
        btn_ste_next.setOnClickListener(this);

        tv_help = findViewById(R.id.tv_help);
        tv_help.setOnClickListener(this);

        // Reset before the listener thread starts so its loop runs.
        IsFinish = false;

        iv_animation = findViewById(R.id.iv_process_bar);
        // Requires the image view's drawable to be an AnimationDrawable. onResume starts it and
        // onPause stops it.
        mAnimationDrawable = (AnimationDrawable) iv_animation.getDrawable();
        ll_next = findViewById(R.id.ll_next);
        ll_next.setOnClickListener(this);
        iv_check = findViewById(R.id.iv_check);

        // Started last so that resp_did, deviceName and the views are set before the thread can
        // use them.
        new Thread(ScanQRCodeActivity.this::listenForLanReplies).start();

    }

    /**
     * Runs on the main looper and handles messages posted by onCmdIn, with msg.what set to the
     * command type. Replies for ids that are not in HostFragment.devices are dropped. Only type
     * 16, logged as the login reply, is handled.
     */
    private final Handler replyHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            Bundle mbundle = msg.getData();
            final byte[] resp = mbundle.getByteArray("resp");
            String did = mbundle.getString("did");
            HostDevBean hostDevBean = HostFragment.findDevice(did);
            if (hostDevBean == null) return;
            switch (msg.what) {
                case 16:
                    Log.i("aaaa", "IOCTRL_DEV_LOGIN data:" + did);
                    // resp[0] == 0 means login success. online 2 is the state the next button
                    // checks before it skips the AP flow.
                    if (resp[0] == 0) {
                        hostDevBean.online = 2;
                        // 取出权限值
                        if (resp.length > 8) {
                            if ((resp[8] & (1 << 0)) == (1 << 0)) {
                                hostDevBean.issupportplanflag = true;
                            }
                            if ((resp[8] & (1 << 1)) == (1 << 1)) {
                                hostDevBean.isresetflag = true;
                            }
                            if ((resp[8] & (1 << 2)) == (1 << 2)) {
                                hostDevBean.isrulerviewflag = true;
                            }
                            if ((resp[8] & (1 << 3)) == (1 << 3)) {
                                hostDevBean.iscloudrecordflag = true;
                            }
                            if ((resp[8] & (1 << 4)) == (1 << 4)) {
                                hostDevBean.issupportprivacymodeflag = true;
                            }
                            if ((resp[8] & (1 << 5)) == (1 << 5)) {
                                hostDevBean.issupportptzflag = true;
                            }
                            if ((resp[8] & (1 << 6)) == (1 << 6)) {
                                hostDevBean.issupportledstatusmodeflag = true;
                            }
                            if ((resp[8] & (1 << 7)) == (1 << 7)) {
                                hostDevBean.issupportpeopletrackflag = true;
                            }
                            // Byte 9 is optional and holds the second group of eight flags.
                            if (resp.length > 9) {
                            if ((resp[9] & (1 << 0)) == (1 << 0)) {
                                hostDevBean.issupportvideoeffectflag = true;
                            }
                            if ((resp[9] & (1 << 1)) == (1 << 1)) {
                                hostDevBean.issupportmanualalarmflag = true;
                            }
                            if ((resp[9] & (1 << 2)) == (1 << 2)) {
                                hostDevBean.issupportpresetflag = true;
                            }
                            if ((resp[9] & (1 << 3)) == (1 << 3)) {
                                hostDevBean.issupport4G = true;
                            }
                            if ((resp[9] & (1 << 4)) == (1 << 4)) {
                                hostDevBean.issupportsounddetectflag = true;
                            }
                            if ((resp[9] & (1 << 5)) == (1 << 5)) {
                                hostDevBean.issupportflipmirrorflag = true;
                            }
                            if ((resp[9] & (1 << 6)) == (1 << 6)) {
                                hostDevBean.issupporth265cloudvideoflag = true;
                            }
                            if ((resp[9] & (1 << 7)) == (1 << 7)) {
                                hostDevBean.issupportrecordtimesetflag = true;
                            }
                            }

                            // Byte 10 is optional and only bits 0 to 4 are read.
                            if (resp.length > 10) {
                            if ((resp[10] & (1 << 0)) == (1 << 0)) {
                                hostDevBean.issupportPowerStatus = true;
                            }

                            if ((resp[10] & (1 << 1)) == (1 << 1)) {
                                hostDevBean.issupporthumandetectflag = true;
                            }
                            if ((resp[10] & (1 << 2)) == (1 << 2)) {
                                hostDevBean.issupportMicflag = true;
                            }
                            if ((resp[10] & (1 << 3)) == (1 << 3)) {
                                hostDevBean.issupportDoubleLight = true;
                            }
                            if ((resp[10] & (1 << 4)) == (1 << 4)) {
                                hostDevBean.issupportspeedplayback = true;
                            }
                            }
                        }
                        // The next steps run only for the camera being added. Logins of other
                        // listed devices only update their flags and online state.
                        if (hostDevBean.did.equals(resp_did)) {
                            // 关闭UDP监听
                            if (mDatagramSocket != null) {
                                mDatagramSocket.close();
                                mDatagramSocket = null;
                            }
                            // A new device is registered with the server using the password stored
                            // in currentDevice, and the reply goes to requestHandler case 1. A
                            // device that was already listed is returned straight away with
                            // database id -1.
                            if (!bExist) {
                                String decdid = CommUtils.urlDecode(resp_did);
                                String pwd = currentDevice.pw;
                                Map<String, String> paramMap = new HashMap<String, String>();
                                String token = AppPrefs.getPref(ScanQRCodeActivity.this, "token");
                                paramMap.put("utoken", token);
                                paramMap.put("did", AesUtils.encryptSecondary(decdid));
                                paramMap.put("name", deviceName);
                                paramMap.put("pwd", AesUtils.encryptSecondary(pwd));
                                paramMap.put("type", "03");
                                paramMap.put("brand", "1");

                                Map<String, String> headerMap = new HashMap<String, String>();
                                headerMap.put("url", ServerUrls.addDeviceUrl);
                                HttpPostTask task = new HttpPostTask(requestHandler, 1);
                                Map[] maps = new Map[]{headerMap, paramMap};
                                task.execute(maps);
                                Log.i("aaaa", "new did:" + did);
                            } else {
                                Log.i("aaaa", "new did:" + did);
                                IsReturned = true;
                                IsFinish = true;
                                returnResult(-1, currentDevice.did, currentDevice.pw, currentDevice.name,
                                        currentDevice.dev_type, currentDevice.remoteId, currentDevice.shareDeviceId,
                                        currentDevice.cloudstatus, currentDevice.bucketName, String.valueOf(currentDevice.cloudswitch));
                            }
                        }

                    } else {
                        // Login failure: the progress dialog is closed and online is set to 5 when
                        // resp[0] is 3, or to 3 otherwise.
                        if (progressHandle != null) {
                            progressHandle.dismiss();
                            progressHandle = null;
                        }
                        if (resp[0] == 3) {
                            hostDevBean.online = 5;
                        } else {
                            hostDevBean.online = 3;
                        }

                        // Tears down the P2P session and removes the temporary bean from the
                        // shared list, so a later attempt starts with a new bean and a new
                        // connection.
                        if (currentDevice != null) {
                            if (ipCamManager.getP2pApi(resp_did) != null) {
                                ipCamManager.disConnect(resp_did);
                                ipCamManager.removeApi(resp_did);
                            }

                            if (HostFragment.devices != null && !HostFragment.devices.isEmpty()) {
                                HostFragment.devices.remove(currentDevice);
                            }
                            currentDevice = null;
                        }
                        IoCtrl.connect(ScanQRCodeActivity.this, getString(R.string.connect_ipc));
                    }
                    break;
            }
        }
    };

    @Override
    public void onCmdIn(P2p_Action_Response respObj) {
        if (respObj != null) {
            Ret_Cmd mCmdRet = respObj.ret_CmdIn;

            byte[] resp = mCmdRet.data;
            int[] start_cmd = mCmdRet.ioCtrlType;
            String did = respObj.did;
            Bundle mbundle = new Bundle();  //自定义bundle，
            mbundle.putString("did", did);
            mbundle.putByteArray("resp", resp);
            Message msg = replyHandler.obtainMessage();
            msg.what = start_cmd[0];
            msg.setData(mbundle);
            replyHandler.sendMessage(msg);
        }
    }

    @Override
    public void onCmdOut(P2p_Action_Response respObj) {

    }

    @Override
    public void onLanSearch(ArrayList list) {

    }

    /**
     * Applies the connection state on the UI thread. ret_Connect 0, 1 and 3 become the same online
     * value; 2 sends the type-16 login whose reply reaches replyHandler. Devices that are not in
     * the shared list are ignored.
     */
    @Override
    public void onConnect(final P2p_Action_Response respObj) {
        if (respObj != null) {
            String did = respObj.did;
            Bundle mbundle = new Bundle();  //自定义bundle，
            mbundle.putString("did", did);
            mbundle.putByteArray("resp", null);
            final String finalDid = did;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HostDevBean hostDevBean = HostFragment.findDevice(finalDid);
                    if (hostDevBean == null)
                        return;
                    switch (respObj.ret_Connect) {
                        case 0:// 离线
                            hostDevBean.online = 0;
                            break;
                        case 1:// 在线
                            hostDevBean.online = 1;
                            break;
                        case 2:
                            // Read before the branches because every login variant encodes it.
                            int isOversea = CommUtils.getPrefInt(ScanQRCodeActivity.this, "isOversea");
                            // 发送登录命令
                            if (hostDevBean.isShareDevice) {
                                CMD_Head cmdObj = new CMD_Head(finalDid, 0, 16,
                                        IoCtrl.Buffer72.encode(hostDevBean.pw.getBytes(), (byte) 0, (byte) isOversea, 0));
                                ipCamManager.sendCmd(cmdObj);

                            } else if (!AppPrefs.lastRequestTag.isEmpty() && !hostDevBean.remoteId.equals("-1") && !hostDevBean.isapmode) {

                                CMD_Head cmdObj = new CMD_Head(finalDid, 0, 16,
                                        IoCtrl.Buffer72.encode(hostDevBean.pw.getBytes(), (byte) 0x3F, (byte) isOversea, hostDevBean.authid));
                                ipCamManager.sendCmd(cmdObj);

                            } else {

                                CMD_Head cmdObj = new CMD_Head(finalDid, 0, 16,
                                        IoCtrl.Buffer72.encode(hostDevBean.pw.getBytes(), (byte) 0, (byte) isOversea, 0));
                                ipCamManager.sendCmd(cmdObj);
                            }
                            break;
                        case 3:// 异常连接
                            hostDevBean.online = 3;
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    @Override
    public void onCheckDidOnlineState(int isAnyOneCamOnline) {
    }

    @Override
    public void onVideo(P2p_Action_Response respObj) {

    }


    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_ste_next:
                // With no id there is nothing to look up, so the AP flow below is used.
                HostDevBean hostDevBean = (resp_did == null || resp_did.isEmpty()) ? null : HostFragment.findDevice(resp_did);
                // If the camera is unknown or not logged in (online != 2), the AP setup page is
                // opened. The id and type "qrcode" are passed only when an id exists, and that
                // page's result comes back through onActivityResult.
                if (hostDevBean == null || hostDevBean.online != 2) {
                    Intent mIntent = new Intent(this, ApConnectSetActivity.class);
                    Bundle bundle = new Bundle();
                    if (resp_did != null) {
                        bundle.putString("_did", resp_did);
                        bundle.putString("type", "qrcode");
                        mIntent.putExtras(bundle);
                    }
                    startActivityForResult(mIntent, 100);
                } else {
                    // Stopping the listener first keeps a late LAN reply from changing resp_did
                    // while the device is handed back.
                    IsFinish = true;
                    IsReturned = true;
                    long utcTime = new Date().getTime();
                    final int zone = 8;
                    Log.i("aaaa", "set :--utctime:" + utcTime + "--zone:" + zone);
                    //设置时区
                    byte[] way = IoCtrl.PacketHeader276.encode(276, 0, 8, null, utcTime / 1000, 0);
                    CMD_Head cmdObj = new CMD_Head(hostDevBean.did, 0, 1139, way);
                    ipCamManager = IpCamManager.getInstance();
                    ipCamManager.sendCmd(cmdObj);
                    //设置设备名称
                    String name = hostDevBean.name;
                    if (name != null) {
                        try {
                            // The name is copied as UTF-8 into a fixed 24-byte field, zero-padded
                            // when shorter and cut at 24 bytes when longer. For example, a 30-byte
                            // name keeps only its first 24 bytes.
                            byte[] deviceNameBytes = new byte[24];
                            byte[] nameBytes = name.getBytes("utf-8");
                            System.arraycopy(nameBytes, 0, deviceNameBytes, 0, Math.min(nameBytes.length, deviceNameBytes.length));
                            byte[] send = IoCtrl.Truncate24.encode(deviceNameBytes);
                            CMD_Head cmdObj2 = new CMD_Head(hostDevBean.did, 0, 1107, send);
                            ipCamManager.sendCmd(cmdObj2);
                        } catch (UnsupportedEncodingException e) {
                            throw new RuntimeException(e);
                        }
                    }

                    // Shared devices are registered with the server first, and the result is
                    // returned from requestHandler. Other devices are returned at once with their
                    // stored database id.
                    if (hostDevBean.isShareDevice) {
                        //加入云平台
                        requestDeviceRegister();
                    } else {
                        deviceName = hostDevBean.name;
                        IoCtrl.connect(this, getString(R.string.session_ops_success));
                        returnResult(hostDevBean.id, hostDevBean.did, hostDevBean.pw,
                                hostDevBean.name, hostDevBean.dev_type,
                                hostDevBean.remoteId, hostDevBean.shareDeviceId,
                                hostDevBean.cloudstatus, hostDevBean.bucketName, Integer.toString(hostDevBean.cloudswitch));
                    }

                }
                break;

            case R.id.ll_next:
                // Toggles the agreement box between tags 0 and 1 and enables the next button only
                // at 1. getTag() must already hold a value before the first click, because
                // parseInt reads it.
                if (Integer.parseInt(iv_check.getTag().toString()) == 0) {
                    iv_check.setTag(1);
                    iv_check.setImageResource(R.drawable.checkbox_selectcolor);
                    btn_ste_next.setEnabled(true);
                } else {
                    iv_check.setTag(0);
                    iv_check.setImageResource(R.drawable.checkbox_unselected);
                    btn_ste_next.setEnabled(false);
                }
                break;

            case R.id.tv_help:
                final ConfirmDialog dialogBye = ConfirmDialog.getInstance();
                dialogBye.show(this, getString(R.string.camera_scan_tips), getString(R.string.camera_scan_tips_detail), getString(R.string.Confirm),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogBye.dismiss();
                            }
                        });

                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int pKeyCode, KeyEvent pEvent) {
        // Back goes through finishScan so the socket is closed and the listener thread ends before
        // the activity goes.
        if (pKeyCode == KeyEvent.KEYCODE_BACK) {
            finishScan();
        }
        return super.onKeyDown(pKeyCode, pEvent);
    }

    /**
     * 记录上次音量大小
     */
    private int originalVolume = -1;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        IsFinish = true;
        // A local copy is used because the listener thread can set the field to null at the same
        // time. Closing it makes a blocked receive() throw so the loop sees IsFinish and exits.
        DatagramSocket socket = mDatagramSocket;
        if (socket != null) {
            socket.close();
        }
        // The volume is restored only when a positive value has been stored in originalVolume.
        if (originalVolume > 0) {
            // 将系统音量调至ipcam原始音量
            AudioManager audioManager1 = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager1.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the progress animation while the screen is not visible. onResume starts it again.
        if (mAnimationDrawable != null && mAnimationDrawable.isRunning()) {
            mAnimationDrawable.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAnimationDrawable != null && !mAnimationDrawable.isRunning()) {
            mAnimationDrawable.start();
        }
    }

    /**
     * Posts the push-token mapping for resp_did only when both the "gcm_token" and "os"
     * preferences are non-empty, and does nothing otherwise. The reply goes to requestHandler case
     * 3.
     */
    private void uploadPushToken() {

        Map<String, String> mparmt = new HashMap<String, String>();
        mparmt.put("pkgname", getPackageName());

        String os = CommUtils.getPrefString(this, "os", "");
        String token = CommUtils.getPrefString(this, "gcm_token", "");
        mparmt.put("token", token);

        if (!token.isEmpty() && !os.isEmpty()) {
            Log.i("aaaa", "mapping os:" + os);

            mparmt.put("pkgname", getPackageName());
            mparmt.put("token", token);
            mparmt.put("os", os);
            mparmt.put("did", resp_did);
            mparmt.put("lang", DateUtils.getLanguageCode(this));
            mparmt.put("imei", AppPrefs.getImei(this));
            mparmt.put("devtype", "03");

            Log.i("aaaa", "os:" + os + "--did:" + resp_did);

            Map<String, String> headerMap = new HashMap<String, String>();
            headerMap.put("url", ServerUrls.mappingUrl);

            HttpPostTask task = new HttpPostTask(requestHandler, 3);
            Map[] maps = new Map[]{headerMap, mparmt};
            task.execute(maps);
        }

    }

    /**
     * Runs on the main looper and receives HttpPostTask replies, with the tag given to each task
     * as msg.what.
     */
    private Handler requestHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Object obj;

            switch (msg.what) {
                case 3:
                    obj = msg.obj;

                    if (obj != null) {

                        try {
                            JSONObject jsonObject = new JSONObject(obj.toString());
                            if (jsonObject.has("status")) {
                                String status = jsonObject.getString("status");
                                // Status "0" stores the returned "mid" under resp_did + "_m".
                                // Parse errors are caught and printed, and nothing is stored.
                                if (!status.isEmpty() && "0".equals(status)) {
                                    String mid = jsonObject.getString("mid");
                                    Log.i("aaaa", "mid:" + mid);
                                    CommUtils.putPrefString(ScanQRCodeActivity.this, resp_did + "_m", mid);
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                // Add-device reply. Status "0" inserts the local row and returns the device. Codes
                // "-1" to "-7" show a message each, and a null reply shows req_error.
                case 1:
                    obj = msg.obj;
                    if (progressHandle != null) {
                        progressHandle.dismiss();
                        progressHandle = null;
                    }
                    String res;
                    if (obj != null) {
                        res = obj.toString();
                        Log.i("aaaa", "req_add_host:" + res);
                        Gson gson = new Gson();
                        Type jsonType = new TypeToken<GsonResultBean<Map<String, String>>>() {
                        }.getType();
                        GsonResultBean<Map<String, String>> resultBean = gson.fromJson(res, jsonType);
                        Map<String, String> map = resultBean.getData();
                        String status = resultBean.getStatus();
                        long returnId;
                        String deviceId;
                        String remoteid;
                        String bucketName;
                        String recordSwitch;

                        if ("0".equals(status)) {

                            try {
                                // Saves the device locally with the fixed password and
                                // lastRequestTag as an int, or 0 when it is empty. The returned
                                // row id becomes "db_id". A tag that does not parse throws, the
                                // catch below prints it, and no result is returned.
                                returnId = DatabaseHelper.getInstance(ScanQRCodeActivity.this).insertDevice("03", deviceName, "888888", resp_did, AppPrefs.lastRequestTag.length() > 0 ? Integer.parseInt(AppPrefs.lastRequestTag) : 0);

                                IsReturned = true;
                                IsFinish = true;

                                //插入设备,上传pushToken
                                if (!bExist) {
                                    uploadPushToken();

                                    CommUtils.putPrefInt(ScanQRCodeActivity.this, resp_did + "_switch", 1);
                                }

                                if (map != null && map.size() > 0) {
                                    Log.i("aaaaa", "deviceId:" + map.get("deviceId") + "--shareid:" + map.get("shareId"));
                                    deviceId = map.get("deviceId");

                                    // "shareId" must be present and numeric, otherwise the catch
                                    // below prints the error and nothing is returned. remoteid is
                                    // then reused to carry "suitState" into returnResult.
                                    remoteid = map.get("shareId");
                                    Objects.requireNonNull(remoteid);
                                    int shareId = Integer.parseInt(remoteid);
                                    remoteid = map.get("suitState");
                                    bucketName = map.get("bucketName");
                                    recordSwitch = map.get("recordSwitch");

                                    HostDevBean hostDevBean = HostFragment.findDevice(resp_did);

                                    // The shared bean no longer counts as a shared or AP-mode
                                    // device once it is registered.
                                    if (hostDevBean != null) {
                                        hostDevBean.isShareDevice = false;
                                        hostDevBean.isapmode = false;
                                    }
                                    // When the id contains "YSKJA", the returned name is the
                                    // literal "ebell" instead of the generated deviceName.
                                    returnResult(returnId, resp_did, "888888", resp_did.contains("YSKJA") ? "ebell" : deviceName, "03",
                                            deviceId, shareId, remoteid, bucketName, recordSwitch);


                                } else {
                                    // With no data map, the device is returned with empty strings
                                    // and shareId 0.
                                    remoteid = "";
                                    deviceId = "";
                                    bucketName = "";
                                    recordSwitch = "";
                                    int shareId = 0;
                                    returnResult(returnId, resp_did, "888888", resp_did.contains("YSKJA") ? "ebell" : deviceName, "03",
                                            deviceId, shareId, remoteid, bucketName, recordSwitch);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else if ("-1".equals(status)) {
                            // 参数异常

                            IoCtrl.connect(ScanQRCodeActivity.this, getString(R.string.req_param_error_format));
                        } else if ("-2".equals(status)) {
                            IoCtrl.connect(ScanQRCodeActivity.this, getString(R.string.must_login));
                        } else if ("-3".equals(status)) {
                            IoCtrl.connect(ScanQRCodeActivity.this, getString(R.string.did_exists));
                        } else if ("-4".equals(status)) {
                            IoCtrl.connect(ScanQRCodeActivity.this, getString(R.string.device_add_limited));
                        } else if ("-5".equals(status)) {
                            final ConfirmDialog dialog = ConfirmDialog.getInstance();
                            dialog.show(ScanQRCodeActivity.this, getString(R.string.operate_failed), getString(R.string.auth_error),
                                    getString(R.string.Confirm), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });
                        } else if ("-6".equals(status)) {
                            IoCtrl.connect(ScanQRCodeActivity.this, getString(R.string.device_model_error));
                        } else if ("-7".equals(status)) {// "已经存在与这个设备相同的id"
                            // Releases all P2P sessions before the dialog. Confirming it then
                            // calls AppPrefs.requestLogout with mLoginHandler and 10000.
                            HostFragment.releaseP2pSessions();
                            final ConfirmDialog dialog = ConfirmDialog.getInstance();
                            dialog.show(ScanQRCodeActivity.this, getString(R.string.operate_failed), getString(R.string.did_is_exist),
                                    getString(R.string.Confirm), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                            AppPrefs.requestLogout(ScanQRCodeActivity.this, mLoginHandler, 10000);
                                        }
                                    });
                        }

                    } else {
                        IoCtrl.connect(ScanQRCodeActivity.this, getString(R.string.req_error));
                    }
                    break;
                default:
                    break;
            }
        }

    };
}
