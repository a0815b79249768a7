/*
 * A setup screen that waits up to about 200 seconds for a camera on the local network to announce
 * itself over UDP broadcast, and then registers that camera with the server. A background thread
 * listens on port 8899 and checks each packet's start and end markers. It then either posts an
 * add-device request or finishes at once with a device already in HostFragment.devices. Server
 * replies come back through resultHandler on the main thread, which writes the device to the
 * database and returns its details as the activity result. A main-thread timer shows the countdown
 * and closes the screen with a failure message if nothing completes first. The volatile flags
 * bFinish and isconnected, together with udpSocket, are shared by the timer, the UDP thread, the
 * reply handler and the lifecycle methods.
 */
package com.tortarix.ipcam.android.device.adddevice;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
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

import com.ixrelor.ipcam.lib.control.CheckDidOnlineInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.bean.GsonResultBean;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;
import com.king.view.circleprogressview.CircleProgressView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

import app.db.DatabaseHelper;
import app.crypto.config.AesUtils;
import app.crypto.config.HttpPostTask;
import app.crypto.config.ServerUrls;
import app.ui.ConfirmDialog;
import app.util.AppPrefs;
import app.util.CommUtils;
import app.util.DateUtils;

/**
 * The type Wifi config set activity.
 */
public class WifiConfigSetActivity extends AppCompatActivity implements CheckDidOnlineInterFace {
    private Toolbar toolbar;
    private TextView title_view;

    /**
     * Created during activity construction, so it runs the countdown on the main thread and also
     * serves as the delay handler for the logout request on status -7.
     */
    private Handler timerHandler = new Handler();
    /**
     * Seconds elapsed since the countdown started; it feeds both the progress ring and the
     * remaining-time label.
     */
    private int timeLapse = 0;
    /**
     * Upper bound in seconds; the timer gives up once timeLapse goes past this value.
     */
    private int timeout = 200;
    /**
     * Frame animations started in onCreate; they only decorate the waiting screen.
     */
    public AnimationDrawable frameAnimOne, frameAnimTwo;
    /**
     * 完成配4码配网
     */
    private volatile boolean bFinish = false;
    /**
     * Progress ring set to timeLapse on every tick; its label shows timeout minus timeLapse.
     */
    private CircleProgressView progressView;

    /**
     * Set once a device has been added or found, or when the user leaves; the timer stops on it
     * and onCheckDidOnlineState stops polling on it.
     */
    private boolean isconnected = false;

    /**
     * DID of the device being added, read from the broadcast; the add request, the database
     * insert, the push mapping and the pref keys built from it all use this value.
     */
    private String tempId = null;

    /**
     * Camera manager singleton; this activity registers itself with it as the online-check
     * listener.
     */
    private IpCamManager mCameraMannager = null;
    private int nCount = 0;

    private ImageView ivAnimOne, ivAnimTwo;

    // 接收设备局域网广播的UDP socket
    private volatile DatagramSocket udpSocket = null;


    /**
     * Ends setup without a result, for example from back or the toolbar arrow. Setting both flags
     * makes the next timer tick return quietly and the UDP loop exit.
     */
    private void exitSetup() {
            // The flags are set only when setup is not already done, so a completed setup keeps
            // its own state.
            if (!bFinish) {
                isconnected = true;
                bFinish = true;
            }
            // Closing the socket unblocks a pending receive on the listener thread; the thrown
            // exception is caught and the loop then sees bFinish and stops.
            if (udpSocket != null) {
                udpSocket.close();
                udpSocket = null;
            }
        finish();
    }

    /**
     * Sends the device's DID and password, each encrypted with AesUtils.encryptSecondary, together
     * with the user token, to the password-edit endpoint. The HOST_LIST reply is ignored by
     * resultHandler, so nothing here waits for it.
     */
    private void queryDeviceInfo(HostDevBean devBean) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("utoken", AppPrefs.getPref(this, "token"));
        params.put("did", AesUtils.encryptSecondary(devBean.did));
        params.put("pwd", AesUtils.encryptSecondary(devBean.pw));

        Map<String, String> dataUrl = new HashMap<String, String>();
        dataUrl.put("url", ServerUrls.editDevPwdUrl);

        HttpPostTask querytask = new HttpPostTask(resultHandler, HOST_LIST);
        querytask.execute(dataUrl, params);
    }

    /**
     * Packs the device fields into the result bundle, sets RESULT_OK and closes the screen; the
     * caller reads these keys.
     */
    private void setResultAndFinish(long _id, String _did, String _pwd, String _dev_name, String _type, String _remoteId, int shareId, String suiteState, String bucketName, String cloudswitch) {
        Log.i("aaaa", "WifiConfigSetActivity--->>>Result");
        Bundle bundle = new Bundle();
        bundle.putLong("db_id", _id); // -1 表示直接获取的，>0表示重新添加获取的
        bundle.putString("did", _did);
        bundle.putString("dev_name", _dev_name);
        bundle.putString("dev_pwd", _pwd);
        bundle.putString("type", _type);
        bundle.putString("remoteid", _remoteId);
        bundle.putInt("shareId", shareId);
        bundle.putString("suitState", suiteState);
        bundle.putString("bucketName", bucketName);
        bundle.putString("cloudswitch", cloudswitch);
        Intent mIntent = new Intent();
        mIntent.putExtras(bundle);
        // The result must be set before finish so that the calling activity receives RESULT_OK
        // with these extras.
        setResult(RESULT_OK, mIntent);

        WifiConfigSetActivity.this.finish();
    }

    /**
     * Sets up the toolbar with an empty built-in title and a separate title view. The back arrow
     * goes through exitSetup, so the listener is stopped before the screen closes.
     */
    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.back);
        title_view = (TextView) findViewById(R.id.toolbar_title);
        title_view.setText(R.string.device_devadd);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                                                 @Override
                                                 public void onClick(View v) {
                                                     exitSetup();
                                                 }
                                             }
        );
    }

    /**
     * Starts the frame animations, the UDP listener thread and the countdown timer. If no camera
     * manager exists, it shows an error and returns before starting any of them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_device);

        progressView = (CircleProgressView) findViewById(R.id.wheelview);
        // SSID_PWD is read from the extras but not used anywhere else in this method.
        String ssid_pwd = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            ssid_pwd = extras.getString("SSID_PWD");
        }
        initToolbar();

        mCameraMannager = IpCamManager.getInstance();
        if (mCameraMannager == null) {
            IoCtrl.connect(WifiConfigSetActivity.this, getResources().getString(R.string.config_error));
            return;
        }
        // Registers this activity for onCheckDidOnlineState callbacks; onDestroy clears the
        // registration.
        mCameraMannager.setmCheckDidOnlineInterFace(this);

        ivAnimOne = (ImageView) findViewById(R.id.iv_anim_1);
        ivAnimTwo = (ImageView) findViewById(R.id.iv_anim_2);
        frameAnimOne = (AnimationDrawable) getResources().getDrawable(R.drawable.animation_list_config_device_one);
        frameAnimTwo = (AnimationDrawable) getResources().getDrawable(R.drawable.animation_list_config_device_two);
        ivAnimOne.setBackground(frameAnimOne);
        ivAnimTwo.setBackground(frameAnimTwo);
        frameAnimOne.start();
        frameAnimTwo.start();

        // Reset before the thread starts, because the loop below runs only while bFinish is false.
        bFinish = false;
        // Listener thread: it loops until bFinish is set, or it returns right after the first
        // packet whose markers match. A timeout, the back key or onDestroy stops it by setting
        // bFinish and closing the socket.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!bFinish) {
                    try {
                        if (udpSocket == null) {
                            // The socket is created lazily inside the loop, so after an exception,
                            // or after exitSetup nulls it, the next pass opens it again on port
                            // 8899.
                            udpSocket = new DatagramSocket(8899, InetAddress.getByName("255.255.255.255"));
                            udpSocket.setReuseAddress(true);
                        }
                        byte[] dataRecv = new byte[100];
                        // The packet length is capped at 41 bytes even though the buffer holds
                        // 100; the fixed layout below fits inside those 41 bytes.
                        DatagramPacket p = new DatagramPacket(dataRecv, 41);
                        udpSocket.receive(p);

                        byte[] recvBuf = p.getData();
                        if (recvBuf.length > 0) {
                            // Layout: bytes 0 to 10 hold the start marker, bytes 12 to 28 hold the
                            // 17-byte DID, and bytes 30 to 40 hold the end marker, with bytes 11
                            // and 29 skipped. trim() strips the NUL padding, so a shorter DID
                            // followed by zeros still compares correctly.
                            byte[] startbyte = Arrays.copyOfRange(recvBuf, 0, 11);
                            String startflag = new String(startbyte).trim();
                            byte[] _bytedid = Arrays.copyOfRange(recvBuf, 12, 29);
                            String _did = new String(_bytedid).trim();
                            byte[] endbyte = Arrays.copyOfRange(recvBuf, 30, 41);
                            String endflag = new String(endbyte).trim();
                            Log.i("aaaa", "startflag:" + startflag + "--did:" + _did + "--endflag:" + endflag);

                            // Both markers must equal tortarix_lan, ignoring case. Otherwise an
                            // error message is shown and the loop waits for the next packet
                            // instead of giving up.
                            if (!(startflag.equalsIgnoreCase("tortarix_lan") && endflag.equalsIgnoreCase("tortarix_lan"))) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        IoCtrl.connect(WifiConfigSetActivity.this, getResources().getString(R.string.data_exception));
                                    }
                                });
                                continue;
                            }
                            //检测是否重复添加，重复添加提取出的信息
                            boolean duplicated = false;
                            HostDevBean devbean = null;
                            // Looks up the broadcast DID in the shared device list. On a match,
                            // the stored password is reset to 123 both in memory and in the
                            // database before choosing the reinstall branch.
                            for (HostDevBean device : HostFragment.devices) {
                                if (_did.equalsIgnoreCase(device.did)) {
                                    devbean = device;
                                    duplicated = true;
                                    //更新密码
                                    devbean.pw = "123";
                                    DatabaseHelper.getInstance(WifiConfigSetActivity.this).updateDevicePassword(devbean.pw, devbean.id);
                                    break;
                                }
                            }
                            //新安装则直接完成添加
                            if (!duplicated) {
                                // tempId is set before the request, because the REQ_ADD_HOST reply
                                // handler builds the database row and the result from it.
                                tempId = _did;
                                String nickname = CommUtils.urlDecode("IPCAM");
                                String token = AppPrefs.getPref(WifiConfigSetActivity.this, "token");
                                String did = CommUtils.urlDecode(tempId);
                                String pwd = CommUtils.urlDecode("123");

                                Map<String, String> params = new HashMap<String, String>();
                                params.put("utoken", token);
                                params.put("did", AesUtils.encryptSecondary(did));
                                params.put("name", nickname);
                                params.put("pwd", AesUtils.encryptSecondary(pwd));
                                params.put("type", "03");
                                params.put("brand", "1");

                                Map<String, String> dataUrl = new HashMap<String, String>();
                                dataUrl.put("url", ServerUrls.addDeviceUrl);

                                // The reply arrives on resultHandler under REQ_ADD_HOST; this
                                // thread does not wait for it.
                                HttpPostTask addtask = new HttpPostTask(resultHandler, REQ_ADD_HOST);
                                addtask.execute(dataUrl, params);

                                // The socket is closed and the thread returns, so after this no
                                // more broadcasts are heard. If the add then fails, only the timer
                                // ends the screen.
                                if (udpSocket != null) {
                                    udpSocket.close();
                                    udpSocket = null;
                                }
                                return;
                            } else {  //重装,更新pwd和did list
                                if (udpSocket != null) {
                                    udpSocket.close();
                                    udpSocket = null;
                                }
                                Log.i("aaaa,", "duplicated device");
                                //如果是分享设备 或者 是AP模式设备，则需要进入add_host获取设备
                                if (devbean.isShareDevice || (devbean.isapmode && devbean.remoteId.equals("-1"))) {
                                    // Shared devices, and AP-mode devices still without a remote
                                    // id (-1), are registered again through the same add request
                                    // as a new device.
                                    tempId = _did;
                                    String nickname = CommUtils.urlDecode("IPCAM");
                                    String token = AppPrefs.getPref(WifiConfigSetActivity.this, "token");
                                    String did = CommUtils.urlDecode(tempId);
                                    String pwd = CommUtils.urlDecode("123");

                                    Map<String, String> params = new HashMap<String, String>();
                                    params.put("utoken", token);
                                    params.put("did", AesUtils.encryptSecondary(did));
                                    params.put("name", nickname);
                                    params.put("pwd", AesUtils.encryptSecondary(pwd));
                                    params.put("type", "03");
                                    params.put("brand", "1");

                                    Map<String, String> dataUrl = new HashMap<String, String>();
                                    dataUrl.put("url", ServerUrls.addDeviceUrl);

                                    HttpPostTask addtask = new HttpPostTask(resultHandler, REQ_ADD_HOST);
                                    addtask.execute(dataUrl, params);
                                } else {
                                //若找到，则同步信息，并直接完成配网返回
                                    queryDeviceInfo(devbean);
                                    // Flags are set before finishing so that the next timer tick
                                    // exits quietly instead of reporting a failure.
                                    isconnected = true;
                                    bFinish = true;
                                    // db_id -1 marks a device that was already known; the stored
                                    // name, type, remote id and cloud fields are passed back
                                    // unchanged.
                                    setResultAndFinish(-1, devbean.did, devbean.pw, devbean.name, devbean.dev_type, devbean.remoteId, devbean.shareDeviceId, devbean.cloudstatus, devbean.bucketName, String.valueOf(devbean.cloudswitch));
                                }
                                // Both reinstall branches end the thread here after closing the
                                // socket.
                                return;
                            }
                        } else {
                            Log.i("aaaa", "resp data error");
                        }
                    } catch (Exception e) {
                        System.out.println("线程出错 " + e);
                    }
                }
            }
        }).start();


        // Reset before the first tick, because the timer stops as soon as isconnected is true.
        isconnected = false;
        timeout = 200;

        // First tick runs at once, then once per second. With timeout 200 the label counts from
        // 200 down to 0, and the stop branch fires when timeLapse reaches 201.
        timerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressView.setProgress(timeLapse);
                // Stops on either a timeout or a success; it is not reposted, so removeCallbacks
                // only guards against a leftover post.
                if (timeLapse > timeout || isconnected) {
                    timerHandler.removeCallbacks(this);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A finished setup, successful or left by the user, exits silently;
                            // only a real timeout shows the failure message.
                            if (bFinish) {
                                return;
                            }
                            IoCtrl.connect(WifiConfigSetActivity.this, getResources().getString(R.string.config_connect_fail));
                            if (udpSocket != null) {
                                udpSocket.close();
                                udpSocket = null;
                            }
                            exitSetup();
                            Log.i("aaaa", "timer ended");
                        }
                    });
                } else {
                    // Remaining seconds, for example 200 minus 15 gives 185 on the sixteenth tick.
                    progressView.setLabelText(((timeout - timeLapse)) + "");
                    timerHandler.postDelayed(this, 1000);
                }
                // Incremented after the check, so the first tick shows progress 0.
                timeLapse++;
            }
        }, 0);
    }

    /**
     * Saved music volume, restored in onDestroy only when it is positive; at its initial value of
     * -1 nothing is restored.
     */
    private int TS = -1;

    /**
     * Stops every background part when the screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Setting the flag first means that when the socket close interrupts receive, the loop
        // exits instead of opening the socket again.
        bFinish = true;
        // Copied to a local variable because the listener thread can null the field at the same
        // time.
        DatagramSocket socket = udpSocket;
        if (socket != null) {
            socket.close();
            udpSocket = null;
        }
        // Unregisters the listener so the manager does not call back into a destroyed activity.
        if (mCameraMannager != null) {
            mCameraMannager.setmCheckDidOnlineInterFace(null);
        }
        if (TS > 0) {
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, TS, 0);
        }
    }


    /**
     * Back goes through exitSetup to stop the listener, and the key is still passed to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitSetup();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 查询device信息
     */
    private static final int HOST_LIST = 2;
    /**
     * 保存device信息
     */
    private static final int REQ_ADD_HOST = 1;
    /**
     * Each of these constants is the message what value that HttpPostTask passes back to
     * resultHandler, and it selects the branch that parses the reply.
     */
    private static final int REQ_MAPPING = 3;     //推送token映射
    private Lock lock = new ReentrantLock();


    /**
     * 更新push token
     */
    private void uploadPushToken() {
        // Maps the push token to the new device. It is sent only when both the stored token and
        // the stored os value are non-empty; otherwise nothing is posted.
        Map<String, String> param = new HashMap<String, String>();
        param.put("pkgname",this.getPackageName());
        String token = CommUtils.getPrefString(this, "gcm_token", "");
        param.put("token", token);
        String os = CommUtils.getPrefString(this,"os","");

        if (token.length() > 0 && os.length() >0) {
            Log.i("aaaa" ,"mapping os:"+os);
            param.put("pkgname",this.getPackageName());
            param.put("token", token);
            param.put("os", os);
            param.put("did", tempId);
            param.put("lang", DateUtils.getLanguageCode(this));
            param.put("imei", AppPrefs.getImei(this));
            param.put("devtype","03");
            Log.i("aaaa","os:"+os + "--did:"+tempId);
            Map<String, String> dataUrl = new HashMap<String, String>();
            dataUrl.put("url", ServerUrls.mappingUrl);

            // The reply is handled under REQ_MAPPING, which stores the returned mid.
            HttpPostTask mappingTask = new HttpPostTask(resultHandler, REQ_MAPPING);  //初始化绑定
            mappingTask.execute(dataUrl, param);
        }
    }

    /**
     * Bound to the main looper, so every server reply is handled on the UI thread whichever thread
     * started the request.
     */
    private Handler resultHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // A JSON reply with status 0 stores its mid under the key tempId_m. Other statuses
                // and parse errors are only logged.
                case REQ_MAPPING:
                    if (msg.obj != null) {
                        try {
                            JSONObject jsonData = new JSONObject(msg.obj.toString());
                            if (jsonData.has("status")) {
                                String strStatus = jsonData.getString("status");
                                if (strStatus.length() > 0) {
                                    if ("0".equals(strStatus)) {
                                        String mid = jsonData.getString("mid");
                                        Log.i("aaaa" ,"mid:"+mid);
                                        CommUtils.putPrefString(WifiConfigSetActivity.this, tempId + "_m", mid);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // Add-device reply. Status 0 completes setup; a negative status shows its message
                // and leaves the timer running; a null reply means a network error.
                case REQ_ADD_HOST:
                    if (msg.obj != null) {
                        Log.i("aaaa","req_add_host:"+msg.obj.toString());
                        Gson gson = new Gson();
                        // The reply body is parsed as a status plus a map of string fields.
                        GsonResultBean resBean = gson.fromJson(msg.obj.toString(), new TypeToken<GsonResultBean<Map<String, String>>>() {
                        }.getType());
                        Map<String, String> device = (Map<String, String>) resBean.getData();
                        String responseStatus = resBean.getStatus();
                        // On success the device is inserted with fixed type 03, name IPCAM and
                        // password 123. Its last field is lastRequestTag parsed as an int, or 0
                        // when that tag is empty.
                        if ("0".equals(responseStatus)) {
                            try {
                                long _id = -1;
                                //写入db
                                _id = DatabaseHelper.getInstance(WifiConfigSetActivity.this).insertDevice("03",
                                      "IPCAM", "123", tempId, AppPrefs.lastRequestTag.length() > 0?Integer.parseInt(AppPrefs.lastRequestTag):0);

                                // Set right after the insert, so the timer and the online polling
                                // stop even if reading the reply fields fails later.
                                isconnected = true;
                                bFinish = true;

                                // Only a device not yet in the shared list gets a push mapping,
                                // with its notification switch pref set to 1.
                                HostDevBean devBean = HostFragment.findDevice(tempId);
                                //push & mapping
                                if (devBean == null) {
                                    uploadPushToken();
                                //打开通知
                                    CommUtils.putPrefInt(WifiConfigSetActivity.this,tempId+"_switch",1);
                                }

                                // Default values for when the reply carries no data map.
                                String _remoteId = "";
                                String suitState = "";
                                String backetName = "";
                                String cloudswitch ="";
                                int shareDeviceId = 0;
                                if (device != null && device.size() > 0) {
                                    //log debug
                                    Log.i("aaaaa", "deviceId:" + device.get("deviceId") + "--shareid:" + device.get("shareId"));

                                    _remoteId = device.get("deviceId");
                                    // shareId must be numeric; a bad value throws, the catch below
                                    // logs it, and the screen is not finished with a result.
                                    shareDeviceId = Integer.parseInt((String) device.get("shareId"));
                                    suitState = (String) device.get("suitState");
                                    backetName = (String) device.get("bucketName");
                                    cloudswitch = (String) device.get("recordSwitch");

                                    // A device already in the list is marked as neither shared nor
                                    // AP mode, because it is now registered through this account.
                                    HostDevBean devbean = HostFragment.findDevice(tempId);
                                    if (devbean != null) {
                                        devbean.isShareDevice = false;
                                        devbean.isapmode = false;
                                    }
                                }

                                // Clears stored share and access prefs for this DID, whichever
                                // branch came before.
                                CommUtils.removePref(WifiConfigSetActivity.this, tempId + "_isShareDevice");
                                CommUtils.removePref(WifiConfigSetActivity.this, tempId + "_access");

                                // _id is the new database row id, which separates this path from
                                // the -1 used for known devices.
                                setResultAndFinish(_id, tempId, "123", "IPCAM", "03", _remoteId,shareDeviceId,suitState,backetName,cloudswitch);
                            } catch (Exception e) {
                                // Any failure after the insert is only logged; the timer then ends
                                // the screen when it runs out.
                                e.printStackTrace();
                            }
                        } else if ("-1".equals(responseStatus)) {
                            // Statuses -1 to -6 only show a message or dialog; setup stays open
                            // until the timer ends it.
                            IoCtrl.connect(WifiConfigSetActivity.this, getString(R.string.device_not_found_by_did));
                        } else if ("-2".equals(responseStatus)) {
                            IoCtrl.connect(WifiConfigSetActivity.this, getString(R.string.device_offline));
                        } else if ("-3".equals(responseStatus)) {
                            IoCtrl.connect(WifiConfigSetActivity.this, getString(R.string.device_add_tips));
                        } else if ("-4".equals(responseStatus)) {
                            IoCtrl.connect(WifiConfigSetActivity.this, getString(R.string.device_add_tips1));
                        } else if ("-5".equals(responseStatus)) {
                            final ConfirmDialog dialog = ConfirmDialog.getInstance();
                            dialog.show(WifiConfigSetActivity.this, getString(R.string.device_add), getString(R.string.device_add_tips2), getString(R.string.dialog_ok), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                        } else if ("-6".equals(responseStatus)) {
                            IoCtrl.connect(WifiConfigSetActivity.this, getString(R.string.device_add_tips3));
                        } else if ("-7".equals(responseStatus)) { //释放所有会话-->等10秒
                            // Status -7 releases all P2P sessions at once. After the dialog is
                            // confirmed, a logout is requested with a delay of 10000 ms on
                            // timerHandler.
                            HostFragment.releaseP2pSessions();
                            final ConfirmDialog dialog = ConfirmDialog.getInstance();
                            dialog.show(WifiConfigSetActivity.this, getString(R.string.device_add), getString(R.string.session_release), getString(R.string.dialog_ok), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    AppPrefs.requestLogout(WifiConfigSetActivity.this, timerHandler, 1000 * 10);
                                }
                            });
                        }
                    } else {
                        // A null reply means the request itself failed.
                        IoCtrl.connect(WifiConfigSetActivity.this, getString(R.string.net_error));
                    }
                    break;
                // Replies from queryDeviceInfo need no handling.
                case HOST_LIST:
                    break;
            }
        }
    };

    /**
     * Called by the camera manager with the device's online state, on any thread, so the work
     * moves to the UI thread.
     */
    @Override
    public void onCheckDidOnlineState(final int state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // State 2 posts the same add request used for a new broadcast device, with tempId
                // as the DID.
                if (state == 2) {
                    try {
                        String nickname = CommUtils.urlDecode("IPCAM");
                        String did = CommUtils.urlDecode(tempId);
                        String pwd = CommUtils.urlDecode("123");

                        Map<String, String> params = new HashMap<String, String>();
                        params.put("utoken", AppPrefs.getPref(WifiConfigSetActivity.this, "token"));
                        params.put("did", AesUtils.encryptSecondary(did));
                        params.put("name", nickname);
                        params.put("pwd", AesUtils.encryptSecondary(pwd));
                        params.put("type", "03");
                        params.put("brand", "1");

                        Map<String, String> dataUrl = new HashMap<String, String>();
                        dataUrl.put("url", ServerUrls.addDeviceUrl);

                        HttpPostTask addtask = new HttpPostTask(resultHandler, REQ_ADD_HOST);
                        addtask.execute(dataUrl, params);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Any other state checks again on a new thread while setup is not connected.
                    // Each callback can start another check, so polling goes on until state 2
                    // arrives or isconnected is set.
                    if (!isconnected) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Run off the UI thread, since checkdidonline is called from a
                                // plain background thread and may block.
                                mCameraMannager.checkdidonline(tempId);
                            }
                        }).start();
                    }
                }
            }
        });

    }
}
