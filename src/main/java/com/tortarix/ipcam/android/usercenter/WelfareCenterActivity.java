/*
 * Shows a server-hosted welfare center page in a WebView and ties it to native rewarded and feed
 * ads. onCreate builds the page URL from the "payload" extra, loads it, creates the rewarded ad
 * object and starts a feed ad request. The page calls back through JsBridge. showAd stores the
 * wcId from its JSON and asks the rewarded ad to load, and the ad is shown as soon as it arrives.
 * When the reward fires, a signed POST goes to ServerUrls.welfareChangeUrl, and its reply comes
 * back on the main-thread handler as message 1. exchangeSuccess sends a device command, updates
 * the cached device and reloads the page.
 */
package com.tortarix.ipcam.android.usercenter;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.adp.sdk.ADPFeedAd;
import com.adp.sdk.ADPFeedAdView;
import com.adp.sdk.ADPRewarded;
import com.adp.sdk.dto.AdpError;
import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tortarix.ipcam.android.bean.GsonResultBeanForPc;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.mains.fragment.CloudNotifyFragment;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;
import com.tortarix.ipcam.android.notifications.gcm.QuickstartPreferences;
import com.kwad.sdk.R;

import app.ui.CountdownProgressDialog;

import app.util.AppPrefs;
import app.util.CommUtils;
import app.util.DownloadConfirmSupport;
import app.util.SignUtils;

import app.crypto.config.HttpPostTask;
import app.crypto.config.ServerUrls;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class WelfareCenterActivity extends AppCompatActivity {

    private WebView webView;
    private TextView titleView;
    private String htmlUrl;
    private CountdownProgressDialog loadingDialog = null;
    private ADPRewarded rewardedAd;

    /**
     * Written by JsBridge.showAd from the page's JSON and read in onReward, so each reward request
     * carries the id from the most recent showAd call; it stays null until the page calls showAd.
     */
    private String wcId;

    /**
     * The layout's banner_container. Each received feed ad is wrapped in its own FrameLayout and
     * appended here, and that wrapper is removed again when the ad closes.
     */
    private LinearLayout adContainer;

    /**
     * Holds the last feed ad view that arrived, so onDestroy can destroy it; each new arrival
     * replaces the reference.
     */
    private ADPFeedAdView feedAdView;
    private ADPFeedAd feedAd;

    private final String adUnitId = "YOUR_REWARDED_AD_UNIT_ID";

    /**
     * Shared by the toolbar arrow and the back key, so back walks the WebView history first and
     * closes the activity only when the page has no earlier entry.
     */
    private void goBackOrFinish() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    /**
     * Creates the rewarded ad and its listener only when none exists yet; a second call keeps the
     * existing object. It does not request an ad itself: the page triggers loading through showAd,
     * and onADReceive shows the ad as soon as it arrives.
     */
    private void loadRewardedAd() {
        if (rewardedAd == null) {
            rewardedAd = new ADPRewarded(this, adUnitId,new ADPRewarded.ADPRewardedListener() {

                @Override
                public void onADReceive() {
                    Log.i("aaaa", "onADReceive---激励广告加载成功");
                    //广告加载成功，展示广告
                    showRewardedAd();
                }

                /**
                 *  广告加载的时候，失败时调用的回调
                 */
                @Override
                public void onADError(AdpError adpError) {
                    Log.e("aaaa", "onADError---激励广告错误: " + adpError.getMessage());
                    //广告加载失败
                    String androidAppRelVersionName = "";
                    // Brand and model are joined with an underscore, e.g. brand "Acme" and model
                    // "X1" give "Acme_X1"; this is sent together with the app's version name.
                    String brandModel = Build.BRAND + "_" + Build.MODEL;
                    String userid = CommUtils.getPrefString(WelfareCenterActivity.this, "user_id", "");
                    try {
                        androidAppRelVersionName = WelfareCenterActivity.this.getPackageManager().getPackageInfo(WelfareCenterActivity.this.getPackageName(), 0).versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        throw new RuntimeException(e);
                    }
                    // The action is reported only when a user id is stored. It uses action code 7
                    // with 0 as the sixth argument, while onReward reports code 7 with 1; with an
                    // empty id only a log line is written.
                    if (!userid.isEmpty()) {
                        Log.i("aaaa", "uploadAPPAction " + "start " + 7);
                        IpCamManager.getInstance().uploadAPPAction("app-server.example", 8888, userid, 7, 0, 0, brandModel, androidAppRelVersionName);
                    } else {
                        Log.i("aaaa", "uploadAPPAction " + 7 + " error userid is empty");
                    }
                }

                /**
                 * 广告关闭时调用的回调
                 */
                @Override
                public void onClose() {
                    Log.i("aaaa", "onClose---激励广告关闭");
                }

                /**
                 *  广告点击时触发
                 */
                @Override
                public void onADClicked() {
                    Log.i("aaaa", "onADClicked---激励广告被点击");
                }

                /**
                 *  广告曝光成功后调用的方法
                 */
                @Override
                public void onADPresent() {
                    Log.i("aaaa", "onADPresent---激励广告展示成功");
                }


                /**
                 *   广告播放完成调用的方法
                 */
                @Override
                public void onVideoComplete() {
                    Log.i("aaaa", "onVideoComplete");// 视频播放完成
                }

                /**
                 * 激励广告完成任务调用的方法
                 */
                @Override
                public void onReward(Map rewardInfo) {
                    Log.i("aaaa", "onReward---激励广告完成任务");
                    // The saved "token" preference is cleared on every reward callback, before the
                    // request is built.
                    AppPrefs.remove(WelfareCenterActivity.this, "token");

                    Map<String, String> signParams = new HashMap<>();
                    Map<String, String> postmapParams = new HashMap<>();

                    String userid = CommUtils.getPrefString(WelfareCenterActivity.this, "user_id", "");
                    // Without a user id the reward is dropped: nothing is posted and no action is
                    // reported.
                    if (userid.isEmpty()) {
                        Log.i("aaaa", "onReward error userid is empty");
                        return;
                    }
                    // 此处获取用户id
                    postmapParams.put("userId", userid);
                    // Only userId, timestamp and nonce are signed; wcId, event, inOrOut and
                    // quantity are posted but are not part of the signature input.
                    signParams.put("userId", userid);

                    String wcid = wcId;
                    postmapParams.put("wcId", wcid);

                    // Fixed fields posted with every reward: event "2", inOrOut "0" and quantity
                    // "1".
                    String event = "2";
                    postmapParams.put("event", event);

                    String inOrOut = "0";
                    postmapParams.put("inOrOut", inOrOut);

                    String qv = "1";
                    postmapParams.put("quantity", qv);


                    // This one millisecond timestamp feeds the posted field, the signed parameters
                    // and the key derivation, so all three agree.
                    Long timestamp = System.currentTimeMillis();
                    postmapParams.put("timestamp", String.valueOf(timestamp));

                    // A random UUID without its dashes gives a 32-character hex nonce, e.g.
                    // "123e4567-e89b-12d3-a456-426614174000" becomes
                    // "123e4567e89b12d3a456426614174000".
                    String nonce = UUID.randomUUID().toString().replace("-", "");
                    postmapParams.put("nonce", nonce);
                    signParams.put("timestamp", String.valueOf(timestamp));
                    signParams.put("nonce", nonce);
                    // The key is derived from the user id as an int plus the timestamp. A user id
                    // that does not parse as an int throws NumberFormatException here, and nothing
                    // is posted.
                    String key = SignUtils.generateKey(Integer.parseInt(userid), timestamp, "YOUR_API_KEY");

                    // The signature covers signParams under that key and is sent as the "sign"
                    // field next to the other posted values.
                    String sign = SignUtils.buildSignature(signParams, key);

                    postmapParams.put("sign", sign);

                    Log.i("aaaa",
                            "signParams:" + signParams +
                                    "\npostmapParams:" + postmapParams +
                                    "\nnonce:" + nonce +
                                    "\nuserid:" + userid +
                                    "\nwcId:" + wcId +
                                    "\nsign:" + sign +
                                    "\ntimestamp" + timestamp +
                                    "\nurl:" + ServerUrls.welfareChangeUrl);

                    // params carries only the target URL. HttpPostTask is given the handler and
                    // the code 1, and handleMessage reads the server reply under what == 1.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("url", ServerUrls.welfareChangeUrl);
                    HttpPostTask task = new HttpPostTask(handler, 1);
                    task.execute(params, postmapParams);

                    // The action report below is sent right after the POST task is started.
                    String androidAppRelVersionName = "";
                    String brandModel = Build.BRAND + "_" + Build.MODEL;

                    try {
                        androidAppRelVersionName = WelfareCenterActivity.this.getPackageManager().getPackageInfo(WelfareCenterActivity.this.getPackageName(), 0).versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        throw new RuntimeException(e);
                    }

                    if (!userid.isEmpty()) {
                        Log.i("aaaa", "uploadAPPAction " + "start " + 7);
                        // Same report as in onADError, but with 1 as the sixth argument.
                        IpCamManager.getInstance().uploadAPPAction("app-server.example", 8888, userid, 7, 0, 1, brandModel, androidAppRelVersionName);
                    } else {
                        Log.i("aaaa", "uploadAPPAction " + 7 + " error userid is empty");
                    }
                }

            });
        }

        // Set on every call, including when the ad object already existed.
        rewardedAd.setDownloadConfirmListener(DownloadConfirmSupport.listener);
    }

    /**
     * Sets up the toolbar and the WebView. It must run after setContentView, because every view is
     * looked up by id.
     */
    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundResource(R.color.white);
        titleView = findViewById(R.id.toolbar_title);
        titleView.setText(R.string.app_cloude_welfare_center);

        // The toolbar's own title is blanked, so only the toolbar_title text set above is visible.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_action_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBackOrFinish();
            }
        });

        webView = findViewById(R.id.webview);
        // Exposes JsBridge to page scripts as "webkit". Only methods marked @JavascriptInterface
        // are callable, and they run off the UI thread, which is why both methods post their
        // WebView work through runOnUiThread.
        webView.addJavascriptInterface(new JsBridge(), "webkit");

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        // With LOAD_NO_CACHE every load and reload fetches from the network, so reloads after a
        // reward or exchange show the server's current state.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webView.getSettings().setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e("aaaa", "Error " + errorCode + ": " + description + " for URL: " + failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String allowedHost = Uri.parse(ServerUrls.authHost).getHost();
                if (allowedHost != null && allowedHost.equalsIgnoreCase(request.getUrl().getHost())) {
                    view.loadUrl(request.getUrl().toString());
                } else {
                    // Other sites open in the browser, away from the page's native bridge.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                    } catch (ActivityNotFoundException e) {
                        Log.w("aaaa", "No browser for: " + request.getUrl());
                    }
                }
                // Returning true in both branches means the WebView never navigates on its own;
                // the in-app case is loaded explicitly through loadUrl.
                return true;
            }
        });
    }

    private void buildHtmlUrl(String payload) {
        htmlUrl = ServerUrls.authHost + "/backstage/welfareCenter?payload=" + CommUtils.urlEncode(payload);
        Log.i("aaaa", "strHtml = " + htmlUrl);
    }

    /**
     * Only creates the feed ad and its listener; onCreate calls loadAD afterwards. Both success
     * and error callbacks report action code 8, with 1 as the sixth argument on presentation and 0
     * on error.
     */
    private void loadFeedAd() {
        //实例化AdpFeedAd对象
        feedAd = new ADPFeedAd(this, "YOUR_FEED_AD_UNIT_ID", new ADPFeedAd.ADPFeedAdListener() {
                    /**
                     * 广告请求成功后调用的方法
                     */
                    @Override
                    public void onADReceive(ADPFeedAdView adpFeedAdView) {
                        Log.d("aaaa", "onADReceive：信息流广告加载成功");
                        // Inflated without a parent so it stays detached until added. The cast
                        // requires the feed_ad_container root to be a FrameLayout.
                        FrameLayout feedAdContainer = (FrameLayout) LayoutInflater.from(WelfareCenterActivity.this).inflate(R.layout.feed_ad_container, null);
                        feedAdContainer.addView(adpFeedAdView);
                        adContainer.addView(feedAdContainer);
                        // render is called only after the ad view sits in an attached container.
                        feedAdView = adpFeedAdView;
                        feedAdView.render();

                    }

                    /**
                     * 广告展示时调用的方法
                     */
                    @Override
                    public void onADPresent(ADPFeedAdView adpFeedAdView) {
                        Log.d("aaaa", "onADPresent：信息流广告展示成功");

                        String androidAppRelVersionName = "";
                        String brandModel = Build.BRAND + "_" + Build.MODEL;
                        String userid = CommUtils.getPrefString(WelfareCenterActivity.this, "user_id", "");

                        try {
                            androidAppRelVersionName = WelfareCenterActivity.this.getPackageManager().getPackageInfo(WelfareCenterActivity.this.getPackageName(), 0).versionName;
                        } catch (PackageManager.NameNotFoundException e) {
                            throw new RuntimeException(e);
                        }

                        if (!userid.isEmpty()) {
                            Log.i("aaaa", "uploadAPPAction " + "start " + 8);
                            IpCamManager.getInstance().uploadAPPAction("app-server.example", 8888, userid, 8, 0, 1, brandModel, androidAppRelVersionName);
                        } else {
                            Log.i("aaaa", "uploadAPPAction " + 8 + " error userid is empty");
                        }
                    }

                    /**
                     * 广告点击时触发
                     */
                    @Override
                    public void onADClicked(ADPFeedAdView adpFeedAdView) {
                        Log.d("aaaa", "onADClicked：信息流广告被点击");
                    }

                    /**
                     * 广告关闭时调用的方法
                     */
                    @Override
                    public void onADClosed(ADPFeedAdView adpFeedAdView) {
                        Log.d("aaaa", "onClose：信息流广告关闭");
                        // Removes the wrapper FrameLayout, which is the ad view's parent, from
                        // adContainer. This happens only when the view is still attached and has
                        // children; otherwise the closed ad's container stays in place.
                        if (adpFeedAdView != null) {
                            if (adpFeedAdView.getParent() != null && adpFeedAdView.getChildCount() > 0) {
                                adContainer.removeView((FrameLayout) adpFeedAdView.getParent());
                            }

                        }
                    }

                    /**
                     *  广告加载的时候，失败时调用的回调
                     */
                    @Override
                    public void onADError(AdpError adpError) {
                        Log.e("aaaa", "信息流广告AdpError: " + adpError.getMessage());

                        String androidAppRelVersionName = "";
                        String brandModel = Build.BRAND + "_" + Build.MODEL;
                        String userid = CommUtils.getPrefString(WelfareCenterActivity.this, "user_id", "");

                        try {
                            androidAppRelVersionName = WelfareCenterActivity.this.getPackageManager().getPackageInfo(WelfareCenterActivity.this.getPackageName(), 0).versionName;
                        } catch (PackageManager.NameNotFoundException e) {
                            throw new RuntimeException(e);
                        }

                        if (!userid.isEmpty()) {
                            Log.i("aaaa", "uploadAPPAction " + "start " + 8);
                            IpCamManager.getInstance().uploadAPPAction("app-server.example", 8888, userid, 8, 0, 0, brandModel, androidAppRelVersionName);
                        } else {
                            Log.i("aaaa", "uploadAPPAction " + 8 + " error userid is empty");
                        }

                    }
                }
        );

        // The rewarded ad uses the same download confirm listener.
        feedAd.setDownloadConfirmListener(DownloadConfirmSupport.listener);
    }

    /**
     * Exceptions from loadUrl are logged and swallowed, so onCreate goes on to set up the ads.
     */
    private void loadWebUrl() {
        try {
            Log.d("aaaa", "福利中心 URL: " + htmlUrl);
            webView.loadUrl(htmlUrl);
        } catch (Exception e) {
            Log.e("aaaa", "Load URL exception: " + e.getMessage());
        }
    }

    /**
     * Returns silently before loadRewardedAd has created the object. An ad that is not yet valid
     * is not shown; instead, the not-ready string is passed to IoCtrl.connect.
     */
    public void showRewardedAd() {
        if (rewardedAd == null) {
            return;
        }

        if (rewardedAd.isAdValid()) {
            rewardedAd.show(this);
        } else {
            IoCtrl.connect(this, getString(R.string.welfare_center_ad_not_ready));
        }
    }

    /**
     * Entry points for the page's script, reached as window.webkit.
     */
    public class JsBridge {
        @JavascriptInterface
        public void exchangeSuccess(final String devId) {
            Log.i("aaaa", "----exchangeSuccess----");
            // Sends devId a command whose body is two zero ints. The command is sent whether or
            // not the device is in the local list.
            byte[] b = IoCtrl.TwoIntBuffer8.encode(0, 0);
            CMD_Head c = new CMD_Head(devId, 0, 0x8178, b);
            IpCamManager.getInstance().sendCmd(c);
            // The cached device is updated only when HostFragment knows it. It gets cloudswitch 1
            // and cloudstatus "0", and the flag set here makes CloudNotifyFragment reload.
            HostDevBean dev = HostFragment.findDevice(devId);
            if (dev != null) {
                dev.cloudswitch = 1;
                dev.cloudstatus = "0";
                CloudNotifyFragment.reloadPending = true;
            }
            // Runs in every case, including for an unknown device.
            QuickstartPreferences.getInstance().syncServiceIds();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The reload is posted to the UI thread because the WebView must only be
                    // touched there.
                    webView.reload();
                }
            });
        }

        @JavascriptInterface
        public void showAd(final String payload) {
            Log.i("aaaa", "----showAd----");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The payload must be a JSON object with a "wcId" key, e.g. {"wcId":"42"}
                        // sets wcId to "42". Bad JSON or a missing key throws JSONException, which
                        // is logged, and no ad is loaded.
                        JSONObject jsonObject = new JSONObject(payload);
                        wcId = jsonObject.getString("wcId");
                        Log.i("aaaa", "解析到的 wcId: " + wcId);
                        // A successful load reaches onADReceive, which calls showRewardedAd.
                        rewardedAd.loadAD();
                    } catch (JSONException e) {
                        Log.e("aaaa", "JSON 解析失败: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Order matters here: the layout is set before any view lookup, the URL is built before it is
     * loaded, and the rewarded ad object is created here so the page's later showAd call has one
     * to load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A missing intent gives an empty payload; an intent without the extra gives null.
        String payload = (intent != null) ? intent.getStringExtra("payload") : "";

        setContentView(R.layout.activity_welfare_center);
        adContainer = (LinearLayout) findViewById(R.id.banner_container);

        initViews();
        buildHtmlUrl(payload);
        loadWebUrl();

        loadRewardedAd();
        loadFeedAd();
        // Starts the feed ad request; results arrive in the listener built in loadFeedAd.
        if (feedAd != null) {
            feedAd.loadAD();
        }
    }

    /**
     * Releases both ad objects when the activity goes away.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (rewardedAd != null) {
            rewardedAd.destroy();
        }
        if (feedAdView != null) {
            feedAdView.destroy();
            feedAdView = null;
        }
    }

    @Override
    public void onBackPressed() {
        goBackOrFinish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

    }

    /**
     * Runs on the main looper, so WebView and dialog calls here are on the UI thread. A message
     * with what 1 carries the POST reply in msg.obj; any other what value is ignored.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;

            if (what == 1) {

                // Any loading dialog is dismissed and cleared before the reply is read.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }

                if (msg.obj != null) {
                    String reward_object = msg.obj.toString();
                    Log.i("aaaa", "reward_object" + reward_object);
                    Gson gson = new Gson();
                    // The TypeToken keeps the generic type, so Gson can build a
                    // GsonResultBeanForPc<String> from the reply text.
                    GsonResultBeanForPc<String> gsonResultBeanForPc = gson.fromJson(reward_object, new TypeToken<GsonResultBeanForPc<String>>() {}.getType());
                    String RewardVideoCodeState = gsonResultBeanForPc.getState();
                    Log.i("aaaa", "RewardVideoCodeState = " + RewardVideoCodeState);
                    // State "0" reloads the page and passes the prize string to IoCtrl.connect.
                    // Any other state is only logged, and a null reply passes the failure string
                    // instead.
                    if ("0".equals(RewardVideoCodeState)) {
                        Log.i("aaaa", "激励广告奖励发放成功");
                        webView.reload();
                        IoCtrl.connect(WelfareCenterActivity.this, getString(R.string.welfare_center_reward_get_the_prize));
                    }
                } else {
                    IoCtrl.connect(WelfareCenterActivity.this, getString(R.string.welfare_center_ad_reward_fail));
                }
            }
        }
    };
}
