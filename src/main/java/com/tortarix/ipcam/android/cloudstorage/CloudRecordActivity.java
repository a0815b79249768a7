/*
 * Lets the user turn cloud recording on or off for one device. onCreate reads the device id and
 * user id from the intent, looks the device up through HostFragment.findDevice, and sets the
 * switch from device.cloudswitch. Each toggle goes to updateCloudSwitch. It stores the new value
 * in the device object first, shows a saving dialog and posts the request. The reply comes back to
 * messageHandler as message 1. The handler closes the dialog, then either shows a success text or
 * calls revertCloudSwitch to undo the change made before the request.
 */
package com.tortarix.ipcam.android.cloudstorage;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.ui.CountdownProgressDialog;

import app.crypto.config.AesUtils;
import app.crypto.config.HttpPostTask;
import app.crypto.config.ServerUrls;

// 说明: 云录有关
public class CloudRecordActivity extends AppCompatActivity {
    private TextView titleView;
    /**
     * deviceId is sent encrypted as "did", while userId is sent as given.
     */
    private String deviceId, userId;
    /**
     * Set only while a switch request is in flight; the reply handler dismisses it and clears it.
     */
    private CountdownProgressDialog loadingDialog = null;
    private SwitchButton cloudSwitch;
    private HostDevBean device;
    private final int mode = 1;

    /**
     * Bound to the main looper so it can touch the dialog and the switch; HttpPostTask posts its
     * reply here with what 1 and the response text in obj.
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            int recvMsgId = msg.what;
            switch (recvMsgId) {
                case 1: {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    Object obj = msg.obj;
                    // When obj is null the dialog still closes, but the switch is neither
                    // confirmed nor reverted.
                    if (null != obj) {
                        try {
                            JSONObject resJson = new JSONObject(obj.toString());
                            Log.i("aaaa", "resJson:" + resJson.toString());
                            if (resJson.has("code")) {
                                String code = resJson.getString("code");
                                if (code != null) {
                                    // Only the string code "0" counts as success. For example,
                                    // {"code":"3","error":"x"} reverts the switch and shows "x",
                                    // and a reply with no "error" key shows the whole response
                                    // text.
                                    if ("0".equals(code)) {
                                        IoCtrl.connect(CloudRecordActivity.this, getString(R.string.operation_success));
                                    } else {
                                        // 请求失败，恢复开关状态
                                        revertCloudSwitch();
                                        String error = resJson.optString("error", obj.toString());
                                        IoCtrl.connect(CloudRecordActivity.this, error);
                                    }
                                } else {
                                    revertCloudSwitch();
                                    String error = resJson.optString("error", obj.toString());
                                    IoCtrl.connect(CloudRecordActivity.this, error);
                                }
                            } else {
                                revertCloudSwitch();
                                String error = resJson.optString("error", obj.toString());
                                IoCtrl.connect(CloudRecordActivity.this, error);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            revertCloudSwitch();
                            IoCtrl.connect(CloudRecordActivity.this, obj.toString());
                        }
                    }
                }
                break;

                default:
                    break;
            }
        }
    };

    /** The request failed: the switch goes back to its last state, without sending it again. */
    private void revertCloudSwitch() {
        // The listener is detached first so the setChecked calls below do not fire
        // updateCloudSwitch and send another request.
        cloudSwitch.setOnCheckedChangeListener(null);
        // device.cloudswitch still holds the value that failed, so 0 means the user had switched
        // off, and the switch goes back to on (1).
        if (0 == device.cloudswitch) {
            cloudSwitch.setChecked(true);
            device.cloudswitch = 1;
        } else {
            cloudSwitch.setChecked(false);
            device.cloudswitch = 0;
        }
        // The same listener is attached again so later toggles by the user send requests.
        cloudSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateCloudSwitch(isChecked);
            }
        });
    }

    private void updateCloudSwitch(boolean isChecked) {
        // Stored before the request so that revertCloudSwitch can tell which state to undo.
        device.cloudswitch = isChecked ? 1 : 0;
        loadingDialog = new CountdownProgressDialog(CloudRecordActivity.this, getString(R.string.saving_settings), false);
        loadingDialog.show();

        // 通过http接口发送远程命令
        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        // The device id is encrypted with AesUtils, and the state is sent as "1" or "0".
        params.put("did", AesUtils.encryptSecondary(deviceId));
        params.put("state", String.valueOf(device.cloudswitch));
        Map<String, String> urlParams = new HashMap<>();
        urlParams.put("url", ServerUrls.switchStateUrl);
        // The reply is posted to messageHandler with what 1.
        new HttpPostTask(messageHandler, 1).execute(urlParams, params);
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        titleView = findViewById(R.id.toolbar_host_title);
        titleView.setText(getString(R.string.cloud_record_title));
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_toolbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //返回上一个界面
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_record);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //接收传递的参数
        Intent intent = this.getIntent();
        if (null != intent) {
            this.deviceId = intent.getStringExtra("did");
            this.userId = intent.getStringExtra("userid");
            // The code below reads device.cloudswitch, so a device must be found for this id.
            device = HostFragment.findDevice(deviceId);


        }
        //初始化标题
        initViews();
        //获取各控件
        cloudSwitch = findViewById(R.id.cloud_record_s);
        // The switch is set before the listener is attached, so the starting state does not send a
        // request.
        if (device.cloudswitch == 1) {
            cloudSwitch.setChecked(true);
        } else {
            cloudSwitch.setChecked(false);
        }
        cloudSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateCloudSwitch(isChecked);
            }
        });

    }


    @Override
    protected void onResume() {
        super.onResume();

    }


}
