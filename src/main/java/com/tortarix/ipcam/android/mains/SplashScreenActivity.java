/*
 * Launch screen that resets the cached login state, registers one push channel chosen from Google
 * Play availability and the device brand, and then either shows a consent panel or moves on to
 * login or the main screen. Once consent is stored, enterMain prepares IpCamManager and the notify
 * table and routes by the saved token. It fires a token check whose reply the main-looper handler
 * writes into AppPrefs. Accepting the consent panel runs the same steps. The resumed flag and
 * onAdDone hold the move to the main screen until both an ad completion and a resume have
 * happened. On API 35 and above entry is delayed by one second through delayedEnterTask, which
 * onPause cancels and onResume reposts.
 */
package com.tortarix.ipcam.android.mains;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;

import com.adp.sdk.ADPSplashAdLoader;
import com.adp.sdk.dto.AdpError;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hihonor.push.sdk.HonorPushClient;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.bean.GsonResultBean;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;
import com.tortarix.ipcam.android.notifications.gcm.QuickstartPreferences;
import com.tortarix.ipcam.android.notifications.hms.HmsMessageService5;
import com.tortarix.ipcam.android.notifications.hornor.MyHonorMsgService;
import com.tortarix.ipcam.android.notifications.oppo.PushMessageService;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.vivo.push.PushConfig;
import com.vivo.push.listener.IPushQueryActionListener;
import com.vivo.push.util.VivoPushException;
import com.xiaomi.mipush.sdk.MiPushClient;

import push.MeizuPushHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import app.util.AppPrefs;
import app.util.CommUtils;
import app.util.DateUtils;
import app.util.RomUtil;

import app.crypto.config.HttpPostTask;
import app.crypto.config.ServerUrls;

import app.db.DatabaseHelper;

public class SplashScreenActivity extends Activity implements View.OnClickListener,
        ADPSplashAdLoader.ADPSplashADListener {

    private ViewGroup adContainer;
    private final String adUnitId = "YOUR_ADP_UNIT_ID";

    /**
     * Reads an Android system property through reflection on the hidden
     * android.os.SystemProperties.get(String). That is a static method, so the receiver passed to
     * invoke is not used. Any failure is logged under "HONOR" and leaves the result as the empty
     * string. isMagicUi uses it to read the EMUI version property.
     */
    public static String getSystemProperty(String propName) {
        String line = "";
        try {
            final Class SystemProperties = Class.forName("android.os.SystemProperties");
            final Method get = SystemProperties.getDeclaredMethod("get", String.class);
            line = (String) get.invoke(SystemProperties, propName);
        } catch (ClassNotFoundException e) {
            Log.e("HONOR", "getBuildVersion ClassNotFoundException" + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e("HONOR", "getBuildVersion NoSuchMethodException" + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e("HONOR", "getBuildVersion IllegalAccessException" + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e("HONOR", "getBuildVersion InvocationTargetException" + e.getMessage());
        } catch (Exception e) {
            Log.e("HONOR", "getBuildVersion Exception" + e.getMessage());
        }
        Log.i("HONOR", "getBuildVersion: " + line);
        return line;
    }

    // 检测设备
    private boolean isHonorDevice() {
        // Only Build.MANUFACTURER is compared, ignoring case, so "Honor" and "HONOR" both match;
        // Build.BRAND is not consulted here.
        if (Build.MANUFACTURER.equalsIgnoreCase("HONOR")) {
            return true;
        }
        return false;
    }

    /**
     * Honor push needs Honor hardware whose EMUI property names neither MagicUI nor MagicOS.
     * initPushForBrand additionally requires the Honor SDK to report support before using it.
     */
    private boolean isHonorPushUsable() {
        if (isHonorDevice() && !isMagicUi()) {
            return true;
        }
        return false;
    }

    //魔术UI不能使用
    public static boolean isMagicUi() {
        // An empty or unreadable property counts as not MagicUI, because getSystemProperty returns
        // "" on any failure, so such Honor devices stay eligible for Honor push.
        String versionMagic = getSystemProperty("ro.build.version.emui");
        if (!TextUtils.isEmpty(versionMagic)) {
            if (versionMagic.contains("MagicUI") || versionMagic.contains("MagicOS")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same reflective read of ro.build.version.emui as getSystemProperty, but it also catches
     * LinkageError and logs under "aaaa". An empty or failed read returns "", and initPushForBrand
     * treats any non-empty result as a device that should use HMS push.
     */
    public static String getEmuiVersion() {
        Class[] paramTypes1 = new Class[]{String.class};
        Object[] params1 = new Object[]{"ro.build.version.emui"};
        String emui = "";
        try {
            Class clz = Class.forName("android.os.SystemProperties");
            Method mtd = clz.getDeclaredMethod("get", paramTypes1);
            emui = (String) mtd.invoke(clz, params1);
            Log.i("aaaa", "get EMUI version is:" + emui);
            if (!TextUtils.isEmpty(emui)) {
                return emui;
            }
        } catch (ClassNotFoundException e) {
            Log.i("aaaa", " getEmuiVersion wrong, ClassNotFoundException");
        } catch (LinkageError localLinkageError) {
            Log.i("aaaa", " getEmuiVersion wrong, LinkageError");
        } catch (NoSuchMethodException localNoSuchMethodException) {
            Log.i("aaaa", " getEmuiVersion wrong, NoSuchMethodException");
        } catch (NullPointerException localNullPointerException) {
            Log.i("aaaa", " getEmuiVersion wrong, NullPointerException");
        } catch (Exception localException) {
            Log.i("aaaa", " getEmuiVersion wrong");
        }
        return "";
    }

    /**
     * Copied into CommUtils.debugEnabled during onCreate.
     */
    final boolean debugMode = false;
    private static final String TAG = "aaaa";
    /**
     * Set by onResume and cleared by onPause. onAdDone also sets it, so it doubles as the marker
     * for the first of the two events needed before leaving the splash.
     */
    public boolean resumed = false;
    /**
     * Message code handed to HttpPostTask for the token check; the handler's matching branch
     * parses the reply.
     */
    private final int CHECK_TOKEN_RET = 1;

    /**
     * Bound to the main looper, so every branch runs on the UI thread and may finish the activity.
     * Code -1 finishes the splash, CHECK_TOKEN_RET handles the token check reply, and 9 only logs.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            if (msg.what == (-1)) {
                SplashScreenActivity.this.finish();
            } else if (msg.what == CHECK_TOKEN_RET) {
                if (msg.obj != null) {
                    try {
                        // The reply text is parsed as a GsonResultBean carrying a String map as
                        // data. Any exception here, such as malformed JSON or absent data, drops
                        // to the catch block, which restores the user fields from preferences
                        // instead.
                        GsonResultBean<Map<String, String>> resultBean = new Gson().fromJson(msg.obj.toString(), new TypeToken<GsonResultBean<Map<String, String>>>() {
                        }.getType());
                        Log.i(TAG, "splash refresh token ret:" + resultBean.getStatus());
                        // Only status "0" refreshes the user; any other status changes nothing, so
                        // tokenValid keeps the false set in onCreate.
                        if ("0".equals(resultBean.getStatus())) {
                            Map<String, String> resultData = (Map<String, String>) resultBean.getData();
                            // The name arrives URL-encoded and is decoded before caching; of these
                            // fields only phone and email are written back to preferences.
                            AppPrefs.userName = CommUtils.urlDecode(resultData.get("name"));
                            AppPrefs.userIp = resultData.get("ip");
                            AppPrefs.lastRequestTag = resultData.get("id");
                            AppPrefs.userPhone = resultData.get("phone");
                            AppPrefs.userEmail = resultData.get("email");
                            AppPrefs.userPwd = resultData.get("pwd");
                            AppPrefs.tokenValid = true;
                            CommUtils.putPrefString(SplashScreenActivity.this, "user_phone", AppPrefs.userPhone);
                            CommUtils.putPrefString(SplashScreenActivity.this, "user_email", AppPrefs.userEmail);
                        }
                    } catch (Exception ex) {
                        // Fallback reloads the user fields last stored in preferences; tokenValid
                        // is not touched, so it stays false.
                        AppPrefs.userName = CommUtils.getPrefString(SplashScreenActivity.this, "user_name", "");
                        AppPrefs.lastRequestTag = CommUtils.getPrefString(SplashScreenActivity.this, "user_id", "");
                        AppPrefs.userPhone = CommUtils.getPrefString(SplashScreenActivity.this, "user_phone", "");
                        AppPrefs.userEmail = CommUtils.getPrefString(SplashScreenActivity.this, "user_email", "");
                        AppPrefs.userPwd = CommUtils.getPrefString(SplashScreenActivity.this, "user_pwd", "");
                    }
                }
            } else if (msg.what == 9) {
                Log.i(TAG, "999----object.toString() = " + msg.obj.toString());
            }
        }
    };

    /**
     * 跳转到登录界面
     */
    private void goToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back from the login screen does not
        // return here.
        finish();
    }

    /**
     * 跳转到主界面
     */
    private void goToMain(String nickName) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("nickname", nickName);
        startActivity(intent);
        // The fade pair replaces the default animation for the startActivity just above, and it
        // has to follow that call to apply to it.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    /**
     * Pending one-second entry posted in onCreate on API 35 and above. onPause cancels it and
     * onResume reposts it. enterMain and onADPresent set it to null so it cannot fire afterwards.
     */
    private Runnable delayedEnterTask;

    /**
     * Removes any posted entry first so the runnable cannot fire after this call. It then gives
     * IpCamManager the application context and stored frame size and calls createP2pNotifyTable
     * before routing. With no stored token the user goes to login. Otherwise a token check is
     * started when the network is up, but goToMain is called at once without waiting. It passes
     * AppPrefs.userName, which is still "" after onCreate's reset unless a reply has already
     * arrived.
     */
    private void enterMain() {
        if (delayedEnterTask != null) {
            handler.removeCallbacks(delayedEnterTask);
            delayedEnterTask = null;
        }
        IpCamManager.getInstance().setContext(getApplicationContext());
        IpCamManager.getInstance().setFrameSize(getApplicationContext(), AppPrefs.getFrameSize(this));
        DatabaseHelper.getInstance(this).createP2pNotifyTable();

        String token = AppPrefs.getPref(this, "token");
        Log.i("aaaa", "user token present:" + !TextUtils.isEmpty(token));
        if (token == null || "".equals(token)) {
            goToLogin();
            Log.i("aaaa", "goLogin();");
        } else {
            if (CommUtils.isNetworkConnected(SplashScreenActivity.this)) {
                Map<String, String> bodyMap = new HashMap<>();
                bodyMap.put("tk", token);
                Map<String, String> urlMap = new HashMap<>();
                urlMap.put("url", ServerUrls.checkTokenUrl);
                // Posts the token as "tk" to checkTokenUrl; the handler's CHECK_TOKEN_RET branch
                // reads the reply.
                new HttpPostTask(handler, CHECK_TOKEN_RET).execute(urlMap, bodyMap);
            }
            // When offline no check is sent, yet the stored token is still accepted and the main
            // screen opens.
            AppPrefs.loginRequired = false;
            goToMain(AppPrefs.userName);
        }
    }

    /**
     * Consent panel, shown while the agreePermission preference is 0 and hidden on accept.
     */
    private RelativeLayout agreementLayout;

    /**
     * Accept stores agreePermission = 1 so later launches skip the panel. It then runs the same
     * setup and routing as enterMain without touching delayedEnterTask; the literal 1 passed to
     * HttpPostTask equals CHECK_TOKEN_RET. Declining only finishes, leaving the preference at 0 so
     * the panel returns on the next launch.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.accept_text: {
                agreementLayout.setVisibility(View.GONE);
                AppPrefs.putInt(this, "agreePermission", 1);

                IpCamManager.getInstance().setContext(getApplicationContext());
                IpCamManager.getInstance().setFrameSize(getApplicationContext(), AppPrefs.getFrameSize(this));
                DatabaseHelper.getInstance(this).createP2pNotifyTable();

                String token = AppPrefs.getPref(this, "token");
                Log.i("aaaa", "user token present:" + !TextUtils.isEmpty(token));
                if (token == null || "".equals(token)) {
                    goToLogin();
                } else {
                    if (CommUtils.isNetworkConnected(this)) {
                        Map<String, String> bodyMap = new HashMap<>();
                        bodyMap.put("tk", token);
                        Map<String, String> urlMap = new HashMap<>();
                        urlMap.put("url", ServerUrls.checkTokenUrl);
                        new HttpPostTask(handler, 1).execute(urlMap, bodyMap);
                    }
                    AppPrefs.loginRequired = false;
                    goToMain(AppPrefs.userName);
                }
                break;
            }
            case R.id.notAccept_text: {
                finish();
                break;
            }
        }
    }

    /**
     * Returns true only when Play Services report SUCCESS; any other result returns false. If the
     * error is not one the user can resolve, finish() is also requested, while initPushService
     * still goes on to brand push in that call.
     */
    public boolean checkGooglePlayServices() {
        final int googlePlayServicesCheck = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        switch (googlePlayServicesCheck) {
            case ConnectionResult.SUCCESS:
                return true;
            default:
                if (!GoogleApiAvailability.getInstance().isUserResolvableError(googlePlayServicesCheck)) {
                    finish();
                }
                return false;
        }
    }

    /**
     * Brand checks run in order and the first match wins: Meizu/Flyme, Xiaomi/Redmi, Honor, EMUI
     * or Huawei, vivo/iQOO, then OPPO/OnePlus; any other brand registers no push here. Honor is
     * tested before the EMUI property, so an Honor device that reports an EMUI version still takes
     * the Honor branch. It falls back to HMS when the Honor SDK reports no support or the system
     * is MagicUI/MagicOS.
     */
    private void initPushForBrand() {
        // Lowercased once so the equals and contains tests below match any casing; for example
        // "Redmi" becomes "redmi".
        String deviceBrand = Build.BRAND.toLowerCase();
        if ("sys_flyme".equals(RomUtil.getRomName()) || (deviceBrand != null && deviceBrand.toLowerCase().contains("meizu"))) {
            Log.i(TAG, "splash --->use meizu push");
            MeizuPushHelper.register(this, AppPrefs.meizuAppId, AppPrefs.meizuAppKey);
        } else if (deviceBrand.equals("xiaomi") || deviceBrand.contains("redmi")) {
            Log.i(TAG, "splash --->use Mi push");
            MiPushClient.registerPush(this, "YOUR_MI_APP_ID", "YOUR_MI_APP_KEY");
        } else if (isHonorDevice()) {
            if (HonorPushClient.getInstance().checkSupportHonorPush(getApplicationContext()) && isHonorPushUsable()) {
                MyHonorMsgService.fetchToken(this);
                Log.i(TAG, "splash --->use honor push");
            } else {
                Log.i(TAG, "splash --->use hms push");
                HmsMessageService5.fetchToken(this);
            }
        } else if (!getEmuiVersion().isEmpty() || deviceBrand.contains("huawei")) {
            Log.i(TAG, "splash --->use hms push");
            HmsMessageService5.fetchToken(this);
        } else if (deviceBrand.contains("vivo") || deviceBrand.contains("iqoo")) {
            Log.i(TAG, "splash --->use vivo push");
            // An initialization failure is only printed; turnOnPush still runs afterwards.
            try {
                PushConfig pushConfig = new PushConfig.Builder()
                        .agreePrivacyStatement(true)// 已经取得用户同意
                        .build();
                PushClient.getInstance(SplashScreenActivity.this).initialize(pushConfig);
            } catch (VivoPushException e) {
                e.printStackTrace();
            }
            PushClient.getInstance(getApplicationContext()).turnOnPush(new IPushActionListener() {
                @Override
                public void onStateChanged(int state) {
                    // Only state 0 goes on to fetch the registration id; other states are ignored.
                    if (state == 0) {
                        PushClient.getInstance(SplashScreenActivity.this).getRegId(new IPushQueryActionListener() {
                            @Override
                            public void onFail(Integer integer) {
                                Log.i(TAG, "vivo getRegId err:" + integer);
                            }

                            @Override
                            public void onSuccess(String regId) {
                                Log.i(TAG, "vivo regid:" + regId);
                                // The vivo id is stored under the same gcm_token key other
                                // channels use, tagged with os "7". initPushService keeps GCM only
                                // for os "1", so the next launch runs brand push again.
                                CommUtils.putPrefString(SplashScreenActivity.this, "gcm_token", regId);
                                CommUtils.putPrefString(SplashScreenActivity.this, "os", "7");//vivo
                                String ms = CommUtils.getPrefString(SplashScreenActivity.this, "mapping_ok", "");
                                if (!ms.equals("ok") && !HostFragment.devices.isEmpty()) {
                                    Log.i(TAG, "获取token在同步之后，需要重新同步");
                                    QuickstartPreferences.getInstance().startSync(SplashScreenActivity.this);
                                }
                            }
                        });

                    }
                }
            });
        } else if (deviceBrand.contains("oppo") || deviceBrand.contains("oneplus")) {
            Log.i(TAG, "splash --->use oppo push");
            new PushMessageService().register(this.getApplicationContext());
        }
    }


    /**
     * Keeps the GCM channel only when Play Services are available and a non-empty token is stored
     * with os "1". In that case it just sets RomUtil.pushChannel to "gcm_push" without registering
     * again. A missing token, an os such as vivo's "7", or unavailable Play Services all go to
     * initPushForBrand.
     */
    private void initPushService() {
        if (checkGooglePlayServices()) {
            Log.i("aaaa", "splash--->use GCM");
            String gcmToken = CommUtils.getPrefString(this, "gcm_token", "");
            String os = CommUtils.getPrefString(this, "os", "");
            if (gcmToken == null || gcmToken.isEmpty() || !os.equals("1")) {
                initPushForBrand();
            } else {
                Log.i(TAG, "default gcm token: " + gcmToken);
                RomUtil.pushChannel = "gcm_push";
            }
        } else {
            initPushForBrand();
        }
    }

    private ADPSplashAdLoader splashAdLoader;

    public void onCreate(Bundle bundle) {
        // The isOversea flag switches ServerUrls to its other host set before this activity builds
        // any request URL.
        if (CommUtils.getPrefInt(this, "isOversea") == 1)
            ServerUrls.useTestHosts();

        // installSplashScreen runs before super.onCreate, as the androidx splash library expects,
        // and only on API 31 (S) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            SplashScreen.installSplashScreen(this);
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // requestWindowFeature has to come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏
        super.onCreate(bundle);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        Log.i(TAG, "setContentView");
        // Clears the cached login state so only a later token check reply, or its preference
        // fallback, fills it again.
        AppPrefs.tokenValid = false;
        AppPrefs.userName = "";
        AppPrefs.userIp = "";
        AppPrefs.lastRequestTag = "";
        CommUtils.debugEnabled = debugMode;
        ActivityManager mActivityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        QuickstartPreferences.getInstance().setContext(this);
        CommUtils.setTransparentStatusBar(this);

        setContentView(R.layout.activity_splash);
        versionText = findViewById(R.id.version);
        // Shows "V" plus versionName; a NameNotFoundException is swallowed and leaves the label as
        // laid out.
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = pi.versionName;
            versionText.setText("V" + versionName);
        } catch (PackageManager.NameNotFoundException ex) {
        }

        adContainer = findViewById(R.id.splash_container);
        agreementLayout = findViewById(R.id.agreementLayout);
        TextView mAcceptText = findViewById(R.id.accept_text);
        TextView mNotAcceptText = findViewById(R.id.notAccept_text);
        mNotAcceptText.setOnClickListener(this);
        mAcceptText.setOnClickListener(this);

        // Push registration is tied to a media permission. Once checkPermission is stored as 1,
        // API 33+ registers directly and older levels still need WRITE_EXTERNAL_STORAGE granted.
        // Before that, the check uses READ_MEDIA_IMAGES on API 33+ or WRITE_EXTERNAL_STORAGE
        // below, and a grant is remembered as checkPermission = 1. Without a grant, no push is set
        // up in this launch.
        final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
        if (AppPrefs.getInt(this, "checkPermission") == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                initPushService();
            } else {
                if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    initPushService();
                }
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? android.Manifest.permission.READ_MEDIA_IMAGES : WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                AppPrefs.putInt(this, "checkPermission", 1);
                initPushService();
            }
        }

        if (AppPrefs.getInt(this, "agreePermission") == 0) {//没接受
            agreementLayout.setVisibility(View.VISIBLE);
            TextView accept_text = findViewById(R.id.agreement_text);
            // Both agreement titles must occur inside splash_agreement, since indexOf gives -1
            // otherwise and setSpan throws on the negative start. For a title found at index 12
            // with length 6, the span covers 12 to 18.
            String textStr = getString(R.string.splash_agreement);
            SpannableString spannableString = new SpannableString(textStr);
            String agree1 = getString(R.string.agreement_01);
            int start1 = textStr.indexOf(agree1);
            int end1 = start1 + agree1.length();
            String agree2 = getString(R.string.agreement_02);
            int start2 = textStr.indexOf(agree2);
            int end2 = start2 + agree2.length();
            spannableString.setSpan(new AgreementLinkSpan(getString(R.string.agreement_01)), start1, end1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            spannableString.setSpan(new AgreementLinkSpan(getString(R.string.agreement_02)), start2, end2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            accept_text.setText(spannableString);
            // LinkMovementMethod routes taps to the spans' onClick; without it the links would
            // only be coloured.
            accept_text.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            // Whatever iscloseAD holds, the same path follows. On API 35 and above entry waits one
            // second through delayedEnterTask, so onPause and onResume can hold it back; below
            // that level enterMain runs during onCreate.
            if (CommUtils.getPrefInt(this, "iscloseAD") == 0) {
                if (Build.VERSION.SDK_INT >= 35) {
                    handler.postDelayed(delayedEnterTask = new Runnable() {
                        @Override
                        public void run() {
                            enterMain();
                        }
                    }, 1000);
                } else {
                    enterMain();
                }
            } else {
                if (Build.VERSION.SDK_INT >= 35) {
                    handler.postDelayed(delayedEnterTask = new Runnable() {
                        @Override
                        public void run() {
                            enterMain();
                        }
                    }, 1000);
                } else {
                    enterMain();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the splash ad loader if one is held.
        if (splashAdLoader != null) {
            splashAdLoader.destroy();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Key code 4 is KEYCODE_BACK; returning false without calling super keeps Activity's own
        // back handling from starting on key down.
        if (keyCode == 4) {
            return false;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    /**
     * Leaves resumed false so a later ad completion only arms onAdDone instead of entering. It
     * also stops the pending entry while hidden and keeps the runnable for onResume to repost.
     */
    protected void onPause() {
        super.onPause();
        resumed = false;
        if (delayedEnterTask != null) {
            handler.removeCallbacks(delayedEnterTask);
        }
    }

    /**
     * Two-step latch: the first of an ad completion or a resume sets resumed, and the second calls
     * enterMain. For example, an ad dismissed while paused sets resumed to true, and the next
     * onResume sees it and enters. Dismissed while in the foreground, it enters at once.
     */
    private void onAdDone() {
        if (resumed) {
            enterMain();
        } else {
            resumed = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the full one-second delay on each return to the foreground.
        if (delayedEnterTask != null) {
            handler.removeCallbacks(delayedEnterTask);
            handler.postDelayed(delayedEnterTask, 1000);
        }
        // resumed being true here means an ad completion arrived while the activity was not
        // resumed, so that deferred entry happens now.
        if (resumed) {
            onAdDone();
        }
        resumed = true;
    }

    @Override
    public void onADReceive(long l) {
        // adShown keeps showAD to a single call even if the loader reports more than one ad.
        if(!adShown){
            adShown = true;
            splashAdLoader.showAD();
        }
        Log.i(TAG, "onADLoaded---开屏广告加载成功");
    }

    @Override
    public void onADPresent() {
        Log.i(TAG, "onADPresent---开屏广告展示成功");
        // Cancels the timed entry so the displayed ad is not cut off; leaving now waits for
        // onADDismissed or onADError.
        if(delayedEnterTask!=null){
            handler.removeCallbacks(delayedEnterTask);
            delayedEnterTask = null;
        }
        // Reports the app action to IpCamManager only when a user_id is stored. The sixth argument
        // is 1 here and 0 in onADError, and the rest match. A NameNotFoundException is rethrown as
        // a RuntimeException.
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = pi.versionName;
            String deviceName = Build.BRAND + "_" + Build.MODEL;
            String userId = CommUtils.getPrefString(SplashScreenActivity.this, "user_id", "");
            if (!userId.isEmpty()) {
                Log.i(TAG, "uploadAPPAction start");
                IpCamManager.getInstance().uploadAPPAction("stats.example", 8888, userId, 0, 0, 1, deviceName, versionName);
            }else{
                Log.i(TAG, "uploadAPPAction error userid is empty");
            }
        } catch (PackageManager.NameNotFoundException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void onADClicked() {
        Log.i(TAG, "onADClicked---开屏广告被点击");
    }

    @Override
    public void onADTick(long l) {
        Log.i(TAG, "onADTick");
    }

    @Override
    public void onADDismissed() {
        Log.i(TAG, "onADDismissed---开屏广告关闭");
        // Dismissal is one of the two events onAdDone waits for.
        onAdDone();
    }

    @Override
    public void onADError(AdpError adpError) {
        Log.e(TAG, "AdpError---开屏广告错误： " + adpError.getCode()  +"\n"+ adpError.getMessage());
        // An ad failure reports with 0 in place of onADPresent's 1, then counts as an ad
        // completion, so the splash still leaves through onAdDone.
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = pi.versionName;
            String deviceName = Build.BRAND+"_"+Build.MODEL;
            String userId = CommUtils.getPrefString(SplashScreenActivity.this,"user_id", "");
            if(!userId.isEmpty()) {
                Log.i(TAG, "uploadAPPAction start");
                IpCamManager.getInstance().uploadAPPAction("stats.example",8888,userId, 0,0, 0, deviceName, versionName);
            }else {
                Log.i(TAG, "uploadAPPAction error userid is empty");
            }
        } catch (PackageManager.NameNotFoundException ex) {
            throw new RuntimeException(ex);
        }
        onAdDone();
    }

    private TextView versionText;
    boolean adShown = false;

    /**
     * Clickable span for one agreement title. The click target is chosen by comparing the stored
     * text with the two string resources, so text matching neither does nothing.
     */
    class AgreementLinkSpan extends ClickableSpan {
        private String linkText;

        //构造方法
        public AgreementLinkSpan(String linkText) {
            this.linkText = linkText;
        }

        //链接被点击时会触发这个方法
        @Override
        public void onClick(@NonNull View widget) {
            if (linkText.equals(getString(R.string.agreement_01))) {
                Intent intent = new Intent(SplashScreenActivity.this, com.tortarix.ipcam.android.mains.UserAgreementActivity.class);
                startActivity(intent);
            } else if (linkText.equals(getString(R.string.agreement_02))) {
                Intent intent = new Intent(SplashScreenActivity.this, com.tortarix.ipcam.android.usercenter.PrivacyPolicyActivity.class);
                startActivity(intent);
            }
        }

        /**
         * Every link is drawn in the fixed colour. Underlines are dropped only when DateUtils
         * reports the language code "ch"; all other languages get underlined links.
         */
        public void updateDrawState(TextPaint textPaint) {
            super.updateDrawState(textPaint);
            textPaint.setColor(Color.parseColor("#2fc8f2"));
            if (DateUtils.getLanguageCode(SplashScreenActivity.this).equals("ch")) {
                textPaint.setUnderlineText(false);
            } else {
                textPaint.setUnderlineText(true);
            }
        }
    }
}
