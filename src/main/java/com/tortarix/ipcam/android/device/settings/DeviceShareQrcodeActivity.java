/*
 * Shows a share QR code for the device named in the launching intent. Each resume, and each tap on
 * the refresh button once it is enabled, posts the device fields, access level and a fresh
 * timestamp to the share-sign endpoint, and the reply comes back to the main-thread handler under
 * what 0. On success the handler builds a JSON payload around the returned sign, encrypts it with
 * AesUtils, renders the QR bitmap on a worker thread, shows it, and starts a once-a-second
 * countdown that keeps refresh disabled until it runs out. Other replies close the loading dialog
 * and either offer logout or pass the error to IoCtrl.connect.
 */
package com.tortarix.ipcam.android.device.settings;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.bingoogolapple.qrcode.core.BGAQRCodeUtil;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.bean.GsonResultBean;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;

import app.crypto.config.AesUtils;
import app.crypto.config.HttpPostTask;
import app.crypto.config.ServerUrls;
import qrcode.QrCodeUtils;
import app.ui.ConfirmDialog;
import app.ui.CountdownProgressDialog;
import app.util.AppPrefs;

import java.util.HashMap;
import java.util.Map;

public class DeviceShareQrcodeActivity extends AppCompatActivity implements View.OnClickListener{
    private ImageView qrImage;
    private TextView titleText;
    private String deviceDid;
    private String deviceId;
    /**
     * Taken from the intent extra "access", 0 when absent; sent in the request and copied into the
     * QR payload.
     */
    private int accessLevel;
    private String devicePwd;
    /**
     * Set just before each request, so the "time" in the QR payload equals the "time" the sign was
     * requested with.
     */
    private long timestamp =0;
    private TextView refreshButton;
    private CountdownProgressDialog loadingDialog = null;
    /**
     * Static, so the worker thread that renders the code and the UI runnable that shows it read
     * the same bitmap; releaseResources recycles it.
     */
    private static Bitmap qrBitmap;
    private String deviceName;

    /**
     * Seconds left before refresh is enabled again: 300 at start and after every new code.
     */
    private int countdown = 5 * 60;
    /**
     * Bound to the main looper, so replies from HttpPostTask and the countdown ticks all run on
     * the UI thread and may touch views directly.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10000: {
                    // response to the logout request sent after being kicked out
                    if (msg.obj != null) {
                        GsonResultBean<String> logoutResult = new Gson().fromJson(msg.obj.toString(), new TypeToken<GsonResultBean<String>>() {
                        }.getType());
                        // Only status "0" completes the local logout; any other reply leaves the
                        // user logged in.
                        if (null != logoutResult && "0".equals(logoutResult.getStatus())) {
                            AppPrefs.finishLogout(DeviceShareQrcodeActivity.this);
                        }
                    }
                    break;
                }
                case 0://请求、等待分享码
                    if (null != msg.obj) {
                        Gson gson = new Gson();
                        GsonResultBean<String> result = null;
                        // A malformed body leaves result null and falls through to the generic
                        // request error below.
                        try {
                            result = gson.fromJson(msg.obj.toString(), new TypeToken<GsonResultBean<String>>() {}.getType());
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                        if (result != null) {
                            if ("0".equals(result.getStatus())) {//请求分享码成功
                                String code = result.getData();
                                Log.i("aaaaaa","-----access" + accessLevel);
                                JsonObject json= new JsonObject();
                                json.addProperty("type",0);
                                json.addProperty("did",deviceDid);
                                json.addProperty("deviceId",deviceId);
                                json.addProperty("access",accessLevel);
                                json.addProperty("time",timestamp);
                                json.addProperty("masterId", AppPrefs.lastRequestTag);
                                json.addProperty("sign",code);
                                json.addProperty("pwd",devicePwd);
                                json.addProperty("name",deviceName);
                                String par = json.toString();
                                // Encrypted on the UI thread; only the bitmap rendering below is
                                // moved off it.
                                String encoded = AesUtils.encrypt(par);
                                Log.i("aaaa", "encodestar");
                                if (!TextUtils.isEmpty(par)) {
                                    // QR rendering runs on a new thread so the UI stays
                                    // responsive; the finished bitmap is handed back with
                                    // runOnUiThread.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.i("input_account",Thread.currentThread().getName() + "--aaaa name");
                                            qrBitmap = QrCodeUtils.createQrCode(encoded, BGAQRCodeUtil.g(DeviceShareQrcodeActivity.this, 200.0F), Color.BLACK);
                                            if (qrBitmap != null) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        qrImage.setImageBitmap(qrBitmap);
                                                        if (null != loadingDialog) {
                                                            loadingDialog.dismiss();
                                                            loadingDialog = null;
                                                        }
                                                        // Clears any pending tick before posting a new one,
                                                        // so one chain runs; a resume during a running
                                                        // countdown would otherwise leave two runnables each
                                                        // subtracting a second.
                                                        handler.removeCallbacks(countdownRunnable);
                                                        refreshButton.setEnabled(false);
                                                        refreshButton.setCompoundDrawablesRelative(null ,null ,null ,null);
                                                        refreshButton.setTextColor(getColor(R.color.text_share_color));
                                                        refreshButton.getPaint().setFakeBoldText(false);
                                                        // Restarts the wait at 300 seconds for the newly
                                                        // shown code.
                                                        countdown = 5 * 60;
                                                        handler.postDelayed(countdownRunnable,1000);
                                                    }
                                                });
                                            }
                                        }
                                    }).start();
                                }
                                // Returns so the generic error handling after the status checks is
                                // skipped.
                                return;
                            } else if ("-3".equals(result.getStatus())) {
                                if (null != loadingDialog) {
                                    loadingDialog.dismiss();
                                    loadingDialog = null;
                                }
                                // P2P sessions are released before the dialog appears, whichever
                                // button the user then picks.
                                HostFragment.releaseP2pSessions();
                                ConfirmDialog dialog = ConfirmDialog.getInstance();
                                dialog.show(DeviceShareQrcodeActivity.this, getString(R.string.app_tips_text),
                                        getString(R.string.request_multiple_login_text),
                                        getString(R.string.logout_text),
                                        view -> {
                                            dialog.dismiss();
                                            // The logout reply arrives on this same handler as
                                            // what 10000 and is handled in the first case.
                                            AppPrefs.requestLogout(DeviceShareQrcodeActivity.this, handler, 10000);
                                        });
                                return;
                            } else {
                                if (null != loadingDialog) {
                                    loadingDialog.dismiss();
                                    loadingDialog = null;
                                }
                                IoCtrl.connect(DeviceShareQrcodeActivity.this, result.getError());
                                return;
                            }
                        }
                    }

                    // Reached when the message carried no body or the body could not be parsed.
                    if (null != loadingDialog) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    IoCtrl.connect(DeviceShareQrcodeActivity.this, getString(R.string.request_error));
                    break;
            }
        }
    };

    /**
     * Each tick subtracts one and reposts itself a second later. From 300 the first tick shows
     * "(299s)", and the tick that takes 1 to 0 stops reposting and re-enables refresh, so the
     * button stays disabled for about 300 seconds.
     */
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            countdown = countdown - 1;
            if ((countdown) > 0) {
                handler.postDelayed(this, 1000);
                refreshButton.setText(getText(R.string.refresh_qrcode) + "(" + countdown + "s" + ")");
            } else {
                // Drops any other copy still queued so the finished countdown cannot tick again.
                handler.removeCallbacks(this);
                refreshButton.setEnabled(true);
                refreshButton.setText(getText(R.string.refresh_qrcode));
                refreshButton.setTextColor(getColor(R.color.text_green_text_color));
                refreshButton.getPaint().setFakeBoldText(true);
                AppPrefs.setTextViewDrawable(DeviceShareQrcodeActivity.this, refreshButton, R.mipmap.icon_qrcode_refresh);
            }
        }
    };


    /**
     * Shows a loading dialog and starts the POST; the dialog is closed later by whichever handler
     * branch processes the reply.
     */
    private void requestShareCode() {
        loadingDialog = new CountdownProgressDialog(this);
        loadingDialog.show();
        timestamp = System.currentTimeMillis();
        Map<String, String> params = new HashMap<>();
        // The session token is read from prefs on each call, so a new login is picked up without
        // restarting the activity.
        params.put("token", AppPrefs.getPref(this, "token"));
        params.put("did",deviceDid);
        params.put("deviceId",deviceId);
        params.put("access", String.valueOf(accessLevel));
        params.put("time", String.valueOf(timestamp));
        // HttpPostTask takes the target URL in its own map under "url", separate from the form
        // parameters.
        Map<String,String> url = new HashMap<>();
        url.put("url", ServerUrls.shareSignUrl);
        new HttpPostTask(handler,0).execute(url,params);
    }


    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.title_toolbar);
        titleText = findViewById(R.id.title_name_text);
        titleText.setText(getString(R.string.share_qrocde_label_text));
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resources are released before finish(); onDestroy calls releaseResources again,
                // which the isRecycled check tolerates.
                releaseResources();
                DeviceShareQrcodeActivity.this.finish();
            }
        });
    }

    private void initViews() {
        qrImage = findViewById(R.id.share_qrcode_image_view);

        refreshButton = findViewById(R.id.refresh_qrcode_button);
        // Stays disabled until the countdown started by a successful reply runs to zero.
        refreshButton.setEnabled(false);
        refreshButton.setOnClickListener(this);
    }

    private void releaseResources() {
        // The isRecycled check makes repeat calls harmless, since both the back button and
        // onDestroy come here.
        if (qrBitmap != null && !qrBitmap.isRecycled()) {
            qrBitmap.recycle();
        }
        // Stops the countdown so no tick touches the views after the activity is gone.
        handler.removeCallbacks(countdownRunnable);
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.refresh_qrcode_button) {
            requestShareCode();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_share_qrcode);
        // Keeps the screen on so the code stays visible while another device scans it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initToolbar();
        initViews();
        Intent intent = getIntent();
        if (intent != null) {
            deviceDid = intent.getStringExtra("_did");
            deviceId = intent.getStringExtra("deviceId");
            devicePwd = intent.getStringExtra("dev_pwd");
            accessLevel = intent.getIntExtra("access", 0);
            deviceName = intent.getStringExtra("name");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not just the first, so returning to the screen always fetches a
        // fresh sign and restarts the countdown.
        requestShareCode();
    }
}
