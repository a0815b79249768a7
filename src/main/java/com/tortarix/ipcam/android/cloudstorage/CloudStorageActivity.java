/*
 * Shows the cloud-storage mall in a WebView and carries out its purchases. onCreate reads the
 * device id and name, sets up the WebView with a JavaScript bridge named "webkit", and builds
 * mallUrl. onResume loads that URL behind a wait dialog each time the activity returns to the
 * front. MyWebViewClient records the current page in pageUrl, checks the result when a PayPal
 * return URL appears, and offers other URLs to the Alipay interceptor. WebJsBridge lets mall pages
 * start a WeChat payment, report an expired login or announce a finished purchase. After a
 * successful purchase the code sends commands to the camera, marks the local device record as
 * cloud-enabled and reloads the mall page, clearing its history.
 */
package com.tortarix.ipcam.android.cloudstorage;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.bean.GsonResultBean;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.device.liveviewandplayback.CloudPlaybackActivity;
import com.tortarix.ipcam.android.mains.CustomWebView;
import com.tortarix.ipcam.android.mains.fragment.CloudNotifyFragment;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;
import com.tortarix.ipcam.android.notifications.gcm.QuickstartPreferences;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import payment.PayResult;

import java.util.List;

import app.ui.ConfirmDialog;
import app.ui.CountdownProgressDialog;

import app.util.AppPrefs;
import app.util.CommUtils;

import app.crypto.config.AesUtils;
import app.crypto.config.HttpGetUtil;
import app.crypto.config.ServerUrls;

//说明：云存储界面
public class CloudStorageActivity extends AppCompatActivity {
    private CustomWebView webView;
    /**
     * clearHistoryPending is set after a payment outcome loads mallUrl; onPageFinished then clears
     * the web history once. payReturned is set when a PayPal result URL is seen, and then blocks
     * web back-navigation unless inServiceDesc is set.
     */
    private boolean clearHistoryPending = false, payReturned = false, inServiceDesc = false;
    private TextView titleView;
    /**
     * mallUrl holds the login token, so it is not logged.
     */
    private String deviceId = null, deviceName = null, mallUrl = null;
    private CountdownProgressDialog loadingDialog = null;
    private IWXAPI wxApi;
    /**
     * volatile because onPageStarted writes it on the UI thread, while WebView calls the
     * JavascriptInterface methods that read it on a background thread.
     */
    private volatile String pageUrl = null;

    // 当前页面是否属于商城服务器
    private boolean isMallPage() {
        String url = pageUrl;
        String base = ServerUrls.authHostPort;
        return url != null && base != null && (url.equals(base) || url.startsWith(base + "/") || url.startsWith(base + "?"));
    }
    /**
     * Receives the logout reply requested in onError. Only status "0" completes the logout; other
     * statuses are ignored, and parse failures are only logged.
     */
    private Handler delHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            int recvMsgId = msg.what;
            switch (recvMsgId) {
                case 10000: {
                    try {
                        Object obj = msg.obj;
                        if (null != obj) {
                            Gson gson = new Gson();
                            GsonResultBean<String> result = gson.fromJson(obj.toString(), new TypeToken<GsonResultBean<String>>() {
                            }.getType());
                            if (null != result) {
                                String status = result.getStatus();
                                if ("0".equals(status)) {
                                    AppPrefs.finishLogout(CloudStorageActivity.this);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.i("aaaa", "DEL_ALL_MAPPING_CODE error:" + e);
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    // 网页JS回调
    public class WebJsBridge {
        /**
         * Called by the mall page after a purchase; it does nothing unless the page now loading is
         * on the mall server.
         */
        @JavascriptInterface
        public void getSuitOk() {
            if (!isMallPage()) {
                return;
            }
            Log.i("aaaa", "getSuitOk");
            byte[] buffer;
            CMD_Head cmd;
            // Two commands go to the camera through IpCamManager, each carrying two encoded ints;
            // every payment-success path below sends the same 33144 command.
            buffer = IoCtrl.TwoIntBuffer8.encode(0, 0);
            cmd = new CMD_Head(deviceId, 0, 33144, buffer);
            IpCamManager.getInstance().sendCmd(cmd);


            buffer = IoCtrl.TwoIntBytes8C.encode(0, 50);
            cmd = new CMD_Head(deviceId, 0, 804, buffer);
            IpCamManager.getInstance().sendCmd(cmd);

            // Marks the local device record as cloud-on with status "0", and sets
            // CloudNotifyFragment to reload.
            HostDevBean dev = HostFragment.findDevice(deviceId);
            if (null != dev) {
                dev.cloudswitch = 1;
                dev.cloudstatus = "0";
                CloudNotifyFragment.reloadPending = true;
            }
            QuickstartPreferences.getInstance().syncServiceIds();
            // Bridge methods do not run on the UI thread, so the reload goes through
            // runOnUiThread.
            CloudStorageActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.reload();
                }
            });
        }

        /**
         * Any error code is treated as an expired login. P2P sessions are released and a dialog is
         * shown; confirming it asks for a logout, and the reply reaches delHandler as message
         * 10000.
         */
        @JavascriptInterface
        public void onError(final int error) {
            if (!isMallPage()) {
                return;
            }
            Log.i("aaaa", "onError:" + error);
            CloudStorageActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HostFragment.releaseP2pSessions();
                    ConfirmDialog dialog = ConfirmDialog.getInstance();
                    String errMsg = CloudStorageActivity.this.getText(R.string.dialog_title_tip).toString();
                    dialog.show(CloudStorageActivity.this, errMsg, CloudStorageActivity.this.getString(R.string.login_expired), CloudStorageActivity.this.getString(R.string.dialog_got_it), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            AppPrefs.requestLogout(CloudStorageActivity.this, delHandler, 10000);
                            CloudPlaybackActivity.finishInstance();
                        }
                    });
                }
            });
        }

        @JavascriptInterface
        public void switchSuit(String suitInfo) {
            Log.i("aaaa", "switchSuit:" + suitInfo);
        }

        /**
         * The page supplies every field of the WeChat PayReq. The order number is saved under
         * "mall_order_no" after the request is sent. If WeChat is not found, only a notice dialog
         * is shown.
         */
        @JavascriptInterface
        public void wxPayNative(String appId, String partnerId, String prepayId, String nonceStr, String timeStamp, String package_, String sign, String orderNo) {
            if (!isMallPage()) {
                return;
            }
            if (isWeChatInstalled(CloudStorageActivity.this)) {
                PayReq req = new PayReq();
                req.appId = appId;
                req.partnerId = partnerId;
                req.prepayId = prepayId;
                req.nonceStr = nonceStr;
                req.timeStamp = timeStamp;
                req.packageValue = package_;
                req.sign = sign;
                wxApi.sendReq(req);
                CommUtils.putPrefString(CloudStorageActivity.this, "mall_order_no", orderNo);
            } else {
                CloudStorageActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ConfirmDialog dialog = ConfirmDialog.getInstance();
                        dialog.show(CloudStorageActivity.this, CloudStorageActivity.this.getString(R.string.dialog_title_tip), CloudStorageActivity.this.getString(R.string.payment_app_missing), CloudStorageActivity.this.getString(R.string.dialog_got_it), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                    }
                });
            }
        }
    }

    // 判断微信是否安装
    private boolean isWeChatInstalled(Context context) {
        // The WeChat SDK is asked first; if it says no, the list of installed packages is searched
        // for the WeChat package. The result is true if either check finds it.
        if (!wxApi.isWXAppInstalled()) {
            final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
            final List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
            if (packageInfos != null) {
                for (int i = 0; i < packageInfos.size(); i++) {
                    final String packageName = packageInfos.get(i).packageName;
                    if (packageName.equals("com.tencent.mm"))
                        return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }


    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Recorded when loading starts, so isMallPage judges the page now loading rather than
            // the last one that finished.
            pageUrl = url;
            super.onPageStarted(view, url, favicon);
        }

        private static void clearWebHistory(WebView webView) {
            webView.clearHistory();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            // The clearing is posted to the view's queue, and the flag is reset so that later page
            // loads keep their history.
            if (clearHistoryPending && null != url) {
                view.post(() -> {
                    clearWebHistory(view);
                });
                clearHistoryPending = false;
            }
        }

        //重写此方法，此方法已过时
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            // URLs that do not start with "http" are consumed and not loaded.
            if (!url.startsWith("http") && !url.startsWith("https")) {
                return true;
            }
            Log.i("aaaa", "js url:" + url);
            // Opening the service description page allows one web back step even after a PayPal
            // return.
            if (url.contains("suit/cloudServiceDesc")) {
                inServiceDesc = true;
            } else if (url.contains("paypalpaidsuccess")) {
                //如果是paypal支付跳转回来的，则检测支付结果，成功或失败
                payReturned = true;
                // The text after "o=" is the order id. For example, "...paypalpaidsuccess?o=123"
                // gives "123", which is prefixed with "order_crc-", encrypted, and has +, / and =
                // percent-encoded so it survives as a query value.
                int index = url.indexOf("o=");
                if (index != -1) {
                    final String orderNo = AesUtils.encryptSecondary("order_crc-" + url.substring(index + 2)).replace("+", "%2B").replace("/", "%2F").replace("=", "%3D");
                    // The WebView shows the pay/check page while the order state is polled on a
                    // background thread.
                    view.loadUrl(String.format("%s/pay/check", ServerUrls.authHostPort));
                    loadingDialog = new CountdownProgressDialog(CloudStorageActivity.this, CloudStorageActivity.this.getString(R.string.please_wait), true);
                    loadingDialog.show();
                    //轮询支付结果
                    Thread th = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            boolean found = false;
                            final String checkstatusUrl = String.format("%s/drp/order/getInfo?orderNo=%s&auth=%d", ServerUrls.authHostPort, orderNo, 8);
                            Log.i("aaaa", "checkstatusUrl:" + checkstatusUrl);
                            long ts1 = System.currentTimeMillis() / 1000;
                            //尝试20秒循环
                            while (true) {
                                long ts2 = System.currentTimeMillis() / 1000;
                                // Times are whole seconds. For example, starting at 100.9 s rounds
                                // down to 100, so the loop stops once the clock reaches 120, which
                                // can be after about 19.1 real seconds.
                                if (ts2 - ts1 >= 20) {
                                    break;
                                }
                                String result = HttpGetUtil.get(checkstatusUrl);
                                Log.i("aaaa", "result:" + result);
                                if (null != result) {
                                    Gson gson = new Gson();
                                    JsonObject resultJson = gson.fromJson(result, new TypeToken<JsonObject>() {
                                    }.getType());
                                    // A null reply, a reply without "state", or a state of 0 or
                                    // less keeps the loop polling.
                                    if (null != resultJson && resultJson.has("state")) {
                                        int state = resultJson.get("state").getAsInt();
                                        if (state > 0) {
                                            found = true;
                                            if (state == 1) {
                                                //更新设备云端信息
                                                byte[] buffer;
                                                CMD_Head cmd;
                                                buffer = IoCtrl.TwoIntBuffer8.encode(0, 0);
                                                cmd = new CMD_Head(deviceId, 0, 33144, buffer);
                                                IpCamManager.getInstance().sendCmd(cmd);
                                                HostDevBean dev = HostFragment.findDevice(deviceId);
                                                if (null != dev) {
                                                    dev.cloudswitch = 1;
                                                    dev.cloudstatus = "0";
                                                    CloudNotifyFragment.reloadPending = true;
                                                }
                                                QuickstartPreferences.getInstance().syncServiceIds();
                                                CloudStorageActivity.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        IoCtrl.connect(CloudStorageActivity.this, CloudStorageActivity.this.getString(R.string.payment_success));
                                                        webView.loadUrl(mallUrl);
                                                        clearHistoryPending = true;
                                                    }
                                                });
                                            } else {
                                                CloudStorageActivity.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        IoCtrl.connect(CloudStorageActivity.this, CloudStorageActivity.this.getString(R.string.payment_pending));
                                                        webView.loadUrl(mallUrl);
                                                        clearHistoryPending = true;
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                                if (found)
                                    break;

                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                            if (!found) {
                                CloudStorageActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        IoCtrl.connect(CloudStorageActivity.this, CloudStorageActivity.this.getString(R.string.payment_pending));
                                        webView.loadUrl(mallUrl);
                                        clearHistoryPending = true;
                                    }
                                });
                            }
                        }
                    });
                    th.start();
                    return true;
                } else {
                    //更新设备云端信息
                    byte[] buffer;
                    CMD_Head cmd;
                    buffer = IoCtrl.TwoIntBuffer8.encode(0, 0);
                    cmd = new CMD_Head(deviceId, 0, 33144, buffer);
                    IpCamManager.getInstance().sendCmd(cmd);
                    Log.i("aaaa", "sendCmd_NOTIFY_CLOUD_STATUS");
                    HostDevBean dev = HostFragment.findDevice(deviceId);
                    if (null != dev) {
                        dev.cloudswitch = 1;
                        dev.cloudstatus = "0";
                        CloudNotifyFragment.reloadPending = true;
                    }
                    QuickstartPreferences.getInstance().syncServiceIds();
                    CloudStorageActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            IoCtrl.connect(CloudStorageActivity.this, CloudStorageActivity.this.getString(R.string.payment_success));
                            webView.loadUrl(mallUrl);
                            clearHistoryPending = true;
                        }
                    });
                    return true;
                }
            } else if (url.contains("paypalpaidfail")) {
                // A PayPal failure return reloads the mall and shows the pending message.
                payReturned = true;
                view.loadUrl(mallUrl);
                CloudStorageActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("aaaa", "cancel pay");
                        IoCtrl.connect(CloudStorageActivity.this, CloudStorageActivity.this.getString(R.string.payment_pending));
                        clearHistoryPending = true;
                    }
                });
                return true;

            } else {
                // Any other URL is offered to the Alipay interceptor. If the interceptor takes it,
                // the payment runs in the SDK and the outcome arrives in onPayResult; otherwise
                // the URL is loaded below.
                PayTask alipayTask = new PayTask(CloudStorageActivity.this);
                if (alipayTask.payInterceptorWithUrl(url, true, new H5PayCallback() {
                    @Override
                    public void onPayResult(PayResult payResult) {
                        String resultStatus = payResult.getResultStatus();
                        String res = payResult.getResult();
                        Log.i("aaaa", "resultCode = " + resultStatus);
                        Log.i("aaaa", "url = " + res);
                        // 判断resultStatus 为9000则代表支付成功
                        if (resultStatus.equals("9000")) {
                            if (!res.isEmpty()) {
                                String searchStr = "out_trade_no=";
                                int index = res.indexOf(searchStr);
                                // Exactly the 20 characters after "out_trade_no=" are taken as the
                                // order number and saved under "mall_order_no".
                                String orderNo = res.substring(index + searchStr.length(), index + searchStr.length() + 20);
                                CommUtils.putPrefString(CloudStorageActivity.this, "mall_order_no", orderNo);

                            }

                            //更新设备云端信息
                            byte[] buffer;
                            CMD_Head cmd;
                            buffer = IoCtrl.TwoIntBuffer8.encode(0, 0);
                            cmd = new CMD_Head(deviceId, 0, 33144, buffer);
                            IpCamManager.getInstance().sendCmd(cmd);
                            HostDevBean dev = HostFragment.findDevice(deviceId);
                            if (null != dev) {
                                dev.cloudswitch = 1;
                                dev.cloudstatus = "0";
                                CloudNotifyFragment.reloadPending = true;
                            }
                            QuickstartPreferences.getInstance().syncServiceIds();
                            // Unlike the PayPal paths, this success path does not reload the mall
                            // page.
                            CloudStorageActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i("aaaa", "pay success");
                                    IoCtrl.connect(CloudStorageActivity.this, CloudStorageActivity.this.getString(R.string.payment_success));
                                }
                            });
                        } else {
                            //支付宝支付失败
                            CloudStorageActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i("aaaa", "pay failed");
                                    IoCtrl.connect(CloudStorageActivity.this, CloudStorageActivity.this.getString(R.string.payment_pending));
                                }
                            });
                        }
                    }
                })) {
                    return true;
                }
            }

            // Every remaining http URL is loaded inside this WebView, and true is returned so the
            // app handles the navigation itself.
            view.loadUrl(url);
            return true;
        }
    }

    // 返回网页上一页，否则关闭界面
    private boolean handleBackPress() {
        // Goes back in web history only when there is history, and either no PayPal result has
        // been seen or the service description page is open. That flag is then cleared; in every
        // other case the activity closes.
        if (webView.canGoBack() && (!payReturned || inServiceDesc)) {
            webView.goBack();
            inServiceDesc = false;
        } else {
            finish();
        }
        // It returns false in every case, so onBackPressed never calls the superclass, and back is
        // handled entirely here.
        return false;
    }

    @Override
    public void onBackPressed() {
        //返回上一个界面
        if (handleBackPress())
            super.onBackPressed();
    }

    private void buildMallUrl() {
        // The token and the encrypted device id are URL-encoded. The isOversea preference 0
        // selects new_index; any other value selects new_index_en.
        String encodedToken = CommUtils.urlEncode(AppPrefs.getPref(this, "token"));
        String encodedDeviceId = CommUtils.urlEncode(AesUtils.encryptSecondary(deviceId));
        if (CommUtils.getPrefInt(this, "isOversea") == 0) {
            mallUrl = ServerUrls.authHostPort + "/suit/new_index?token=" + encodedToken + "&did=" + encodedDeviceId + "&deviceName=" + CommUtils.urlEncode(deviceName);
        } else {
            mallUrl = ServerUrls.authHostPort + "/suit/new_index_en?token=" + encodedToken + "&did=" + encodedDeviceId + "&deviceName=" + CommUtils.urlEncode(deviceName);
        }
        // 地址含有token，不写入日志
        Log.i("aaaa", "MALL_URL built");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_cloud_storage);
        // 微信api
        wxApi = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID_PLACEHOLDER", true);
        wxApi.registerApp("WECHAT_APP_ID_PLACEHOLDER");

        //接收传递的参数
        Intent intent = this.getIntent();
        if (null != intent) {
            this.deviceId = intent.getStringExtra("did");
            this.deviceName = intent.getStringExtra("dev_name");
        }
        inServiceDesc = false;
        payReturned = false;
        // Publishes the device id through AppPrefs.currentDeviceId for use outside this activity.
        AppPrefs.currentDeviceId = deviceId;
        //初始化标题
        Toolbar toolbar = findViewById(R.id.toolbar);
        titleView = findViewById(R.id.toolbar_host_title);
        titleView.setText(getString(R.string.cloud_storage_title));
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_toolbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //返回上一个界面
                CloudStorageActivity.this.handleBackPress();
            }
        });
        //初始化WebView
        webView = findViewById(R.id.wv_cloud);
        //开启JavaScript交互支持
        webView.addJavascriptInterface(new WebJsBridge(), "webkit");
        WebSettings webSettings = webView.getSettings();
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        //支持JavaScript交互
        webSettings.setJavaScriptEnabled(true);
        //禁用保存密码
        webSettings.setSavePassword(false);
        //禁用缓存
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        //支持使用JavaScript打开窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //禁止访问file类型文件
        webSettings.setAllowFileAccess(false);
        webView.setVerticalScrollbarOverlay(true);
        // The client is installed in onCreate, which finishes before onResume first loads mallUrl.
        webView.setWebViewClient(new MyWebViewClient());
        // Built after the intent extras are read, because the URL uses deviceId and deviceName.
        buildMallUrl();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Loading stops, JavaScript is disabled and both clients are detached before destroy. A
        // failure in destroy is caught so teardown still finishes, and the field is set to null.
        if (webView != null) {
            webView.stopLoading();
            webView.getSettings().setJavaScriptEnabled(false);
            webView.removeAllViews();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            try {
                webView.destroy();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            webView = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
        // A new dialog is made only when none is showing; onPageFinished dismisses it.
        if (loadingDialog == null) {
            loadingDialog = new CountdownProgressDialog(CloudStorageActivity.this, CloudStorageActivity.this.getString(R.string.please_wait), true);
            loadingDialog.show();
        }
        // The mall is reloaded on every resume, including a return from a payment app.
        webView.loadUrl(mallUrl);
    }

}
