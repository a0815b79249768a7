/*
 * Hosts the app's main tabbed screen: fresh launches build the toolbar, the three-tab bar and the
 * alarm notification channel, and pick a push-messaging provider once storage permission is
 * granted. A recreation after process death, or a locale change, tears down camera sessions and
 * cached records and relaunches SplashScreenActivity. Static fields hold the current instance, tab
 * bar, title view, multi-view button and tab index, so other classes can reach them. The back key
 * asks for confirmation before releasing the SDK and finishing. The permission callback both
 * starts push setup and forwards request code 40 results to attached fragments.
 */
package com.tortarix.ipcam.android.mains;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.hihonor.push.sdk.HonorPushClient;
import com.hjm.bottomtabbar.BottomTabBar;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.commutil.MyBroadcastReceiver;
import com.tortarix.ipcam.android.device.liveviewandplayback.MultiViewActivity;
import com.tortarix.ipcam.android.mains.fragment.CloudNotifyFragment;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;
import com.tortarix.ipcam.android.mains.fragment.PersonFragment;
import com.tortarix.ipcam.android.notifications.hms.HmsMessageService5;
import com.tortarix.ipcam.android.notifications.hornor.MyHonorMsgService;
import com.tortarix.ipcam.android.notifications.oppo.PushMessageService;
import com.tortarix.ipcam.android.usercenter.OnlineCustomerServiceActivity;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.vivo.push.PushConfig;
import com.vivo.push.listener.IPushQueryActionListener;
import com.vivo.push.util.VivoPushException;
import com.xiaomi.mipush.sdk.MiPushClient;

import push.MeizuPushHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import app.util.AppPrefs;
import app.util.CommUtils;
import app.util.DateUtils;
import app.util.RomUtil;
import app.ui.TipDialog;

public class MainActivity extends AppCompatActivity  {
    /**
     * Set in onCreate and cleared by restartToSplash, so static readers can see null between those
     * points.
     */
    public static BottomTabBar bottomTabBar;
    /**
     * 1 after a normal onCreate, reset to 0 in onDestroy.
     */
    public static int launchState;
    public static boolean sessionActive = false;
    private boolean bigImageMode = false;
    private static TextView titleView;
    private Toolbar toolbar;
    /**
     * Registered for connectivity changes in onCreate and unregistered and nulled in onDestroy, so
     * it is released once.
     */
    private MyBroadcastReceiver connectivityReceiver = null;
    /**
     * Removed from the process lifecycle either in the exit confirmation or in onDestroy; the
     * exiting flag keeps onDestroy from doing it a second time.
     */
    private AppLifecycleHandler lifecycleHandler = new AppLifecycleHandler();
    private static TextView multiViewButton;
    private ImageView customerServiceIcon;
    /**
     * Set true only by the exit confirmation path in onKeyDown, and read by onDestroy.
     */
    public boolean exiting = false;
    /**
     * Position of the selected tab, reset to 0 by setupToolbar and updated by the tab-change
     * callback.
     */
    public static int currentTabIndex;
    public static MainActivity instance;
    private int dpToPx(int dp) {
        // Truncates rather than rounds; for example 20 dp at density 2.75 gives 55 px.
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }
    public static String getSystemProperty(String key) {
        // Stays empty when reflection fails, so callers see "" for both an unset property and an
        // error.
        String value = "";
        Class SystemProperties;
        Method get = null;
        try {
            // android.os.SystemProperties is a hidden platform class, so it is reached by
            // reflection; get is static, so the receiver argument passed to invoke is ignored.
            SystemProperties = Class.forName("android.os.SystemProperties");
            get = SystemProperties.getDeclaredMethod("get", String.class );
            value = (String) get.invoke(SystemProperties,key);
        } catch( ClassNotFoundException e ) {
            Log.e("HONOR", "getBuildVersion ClassNotFoundException"+e.getMessage());
        } catch( NoSuchMethodException e ) {
            Log.e("HONOR", "getBuildVersion NoSuchMethodException"+e.getMessage());
        } catch( IllegalAccessException e ) {
            Log.e("HONOR", "getBuildVersion IllegalAccessException"+e.getMessage());
        } catch( InvocationTargetException e ) {
            Log.e("HONOR", "getBuildVersion InvocationTargetException"+e.getMessage());
        } catch ( Exception e ) {
            Log.e("HONOR", "getBuildVersion Exception"+e.getMessage());
        }
        Log.i("HONOR","getBuildVersion: "+value);
        return value;
    }
    /**
     * 获取emui版本号
     *
     * @return emui版本号
     */
    public static String getEmuiVersion() {
        // Every failure path and an empty property both return "", which registerPushByBrand
        // treats as not EMUI.
        String emuiVersion = "";
        try {
            // Same reflective lookup as getSystemProperty, but with the property name fixed and
            // logging under a different tag.
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method method = systemPropertiesClass.getDeclaredMethod("get", new Class<?>[]{
                    String.class
            });
            emuiVersion = (String) method.invoke(systemPropertiesClass, new Object[]{
                    "ro.build.version.emui"
            });
            Log.i("aaaa","get EMUI version is:" + emuiVersion);
            if (!TextUtils.isEmpty(emuiVersion)) {
                return emuiVersion;
            }
        } catch (ClassNotFoundException e) {
            Log.i("aaaa"," getEmuiVersion wrong, ClassNotFoundException");
        } catch (LinkageError e) {
            Log.i("aaaa"," getEmuiVersion wrong, LinkageError");
        } catch (NoSuchMethodException e) {
            Log.i("aaaa"," getEmuiVersion wrong, NoSuchMethodException");
        } catch (NullPointerException e) {
            Log.i("aaaa"," getEmuiVersion wrong, NullPointerException");
        } catch (Exception e) {
            Log.i("aaaa"," getEmuiVersion wrong");
        }
        return "";
    }
    @SuppressLint("WrongViewCast")
    private void setupToolbar()
    {
        // Needs setContentView(R.layout.activity_main) to have run first, otherwise these lookups
        // return null.
        toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        titleView = findViewById(R.id.title);
        titleView.setText(R.string.my_devicelist);
        titleView.setTextSize(18);
        Toolbar.LayoutParams params = (Toolbar.LayoutParams) titleView.getLayoutParams();
        params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        // 设置左侧边距
        params.setMargins(dpToPx(20), 0, 0, 0);
        titleView.setLayoutParams(params);
        multiViewButton = findViewById(R.id.btn_multi_view);
        Toolbar.LayoutParams params2 = (Toolbar.LayoutParams) multiViewButton.getLayoutParams();
        // 设置右侧边距
        params2.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        params2.setMarginEnd(40);
        multiViewButton.setLayoutParams(params2);
        customerServiceIcon = findViewById(R.id.service_icon);
        customerServiceIcon.setImageResource(R.drawable.customer_service);
        // Tab 0 is the device list, so the multi-view button starts visible and currentTabIndex
        // starts at 0 to match.
        setActionButtonVisible(true);
        currentTabIndex = 0;
        multiViewButton.setBackground(getResources().getDrawable(R.drawable.btn_multi_view_selector));
        multiViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, MultiViewActivity.class);
                startActivity(intent);
            }
        });
        customerServiceIcon.setOnClickListener(v -> {
            Intent intent = new Intent(MainActivity.this, OnlineCustomerServiceActivity.class);
            startActivity(intent);
        });
    }
    private boolean isHonorDevice() {
        // Compares the manufacturer string case-insensitively, so "HONOR" and "Honor" both match.
        return Build.MANUFACTURER.equalsIgnoreCase("HONOR");
    }
    private boolean isHonorNonMagicUi() {
        // Honor devices whose EMUI property reports MagicUI or MagicOS are left out here and fall
        // back to HMS in registerPushByBrand.
        return isHonorDevice() && !isMagicUi();
    }
    public static boolean isMagicUi() {
        // The EMUI property is reused to detect MagicUI or MagicOS; an empty value means not
        // MagicUI.
        String emuiInfo = getSystemProperty("ro.build.version.emui");
        return !TextUtils.isEmpty(emuiInfo) && (emuiInfo.contains("MagicUI") || emuiInfo.contains("MagicOS"));
    }
    private void initPush() {
        // checkGoogleServices may call finish() when Play services are missing and not
        // user-resolvable; brand push registration still runs after that.
        if(checkGoogleServices()) {
            Log.i("aaaa", "splash--->use GCM");
            String defaultToken = CommUtils.getPrefString(MainActivity.this,"gcm_token","");
            String os = CommUtils.getPrefString(MainActivity.this,"os","");
            // FCM is kept only when a token is stored and the "os" preference is "1"; the null
            // check guards the token, but os is assumed non-null.
            if(defaultToken != null && !defaultToken.isEmpty() && os.equals("1")) {
                Log.i("aaaa", "default gcm token present");
                RomUtil.pushChannel = "gcm_push";
            }
            else {
                registerPushByBrand();
            }
        }
        else {
            registerPushByBrand();
        }
    }
    private void registerPushByBrand() {
        // Branches are tested in order, and only the first match registers. Meizu comes first,
        // then Xiaomi or Redmi, then Honor, then EMUI or Huawei, then vivo or iQOO, then OPPO or
        // OnePlus. Any other brand registers nothing.
        String brandName = Build.BRAND.toLowerCase();
        if("sys_flyme".equals(RomUtil.getRomName()) || brandName.contains("meizu")) {
            Log.i("aaaa", "splash --->use meizu push");
            MeizuPushHelper.register(this, AppPrefs.meizuAppId,AppPrefs.meizuAppKey);
        }
        else if(brandName.contains("xiaomi") || brandName.contains("redmi")) {
            Log.i("aaaa", "splash --->use Mi push");
            MiPushClient.registerPush(this,"YOUR_MI_APP_ID","YOUR_MI_APP_KEY");
        }
        else if(isHonorDevice()) {
            // Honor push is used only when the SDK reports support and the ROM is not MagicUI;
            // otherwise the HMS token is fetched instead.
            if(HonorPushClient.getInstance().checkSupportHonorPush(getApplicationContext()) && isHonorNonMagicUi()) {
                MyHonorMsgService.fetchToken(this);
                Log.i("aaaa", "splash --->use honor push");
            }
            else {
                Log.i("aaaa", "splash --->use hms push");
                HmsMessageService5.fetchToken(this);
            }
        }
        else if(!getEmuiVersion().isEmpty() || brandName.contains("huawei")) {
            Log.i("aaaa", "splash --->use hms push");
            HmsMessageService5.fetchToken(this);
        }
        else if(brandName.contains("vivo") || brandName.contains("iqoo")) {
            Log.i("aaaa", "splash --->use vivo push");
            try {
                // Privacy consent is passed as already agreed; if initialize throws, the error is
                // only printed and turnOnPush below still runs.
                PushConfig pushConfig = new PushConfig.Builder().agreePrivacyStatement(true).build();
                PushClient.getInstance(this).initialize(pushConfig);
            } catch (VivoPushException e) {
                e.printStackTrace();
            }
            PushClient.getInstance(getApplicationContext()).turnOnPush(new IPushActionListener() {
                @Override
                public void onStateChanged(int state) {
                    // The registration id is requested only when turnOnPush reports state 0; other
                    // states are ignored.
                    if (state == 0) {
                        PushClient.getInstance(MainActivity.this).getRegId(new IPushQueryActionListener() {
                            @Override
                            public void onSuccess(String regId) {
                            }
                            @Override
                            public void onFail(Integer errCode) {
                                Log.i("aaaa", "vivo getRegId err:" + errCode);
                            }
                        });
                    }
                }
            });
        }
        else if(brandName.contains("oppo") || brandName.contains("oneplus")) {
            Log.i("aaaa", "splash --->use oppo push");
            new PushMessageService().register(this);
        }
    }
    /**
     * Static and null-guarded, because multiViewButton is null before setupToolbar runs and after
     * restartToSplash clears it.
     */
    public static void setActionButtonVisible(boolean visible) {
        if (multiViewButton != null) {
            multiViewButton.setVisibility(visible ? View.VISIBLE: View.GONE);
        }
    }
    public boolean checkGoogleServices() {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        // Any result other than SUCCESS makes this return false; a non-resolvable error also
        // finishes the activity as a side effect.
        int code = api.isGooglePlayServicesAvailable(this);
        if (code != ConnectionResult.SUCCESS) {
            if (!api.isUserResolvableError(code)) {
                finish();
            }
            return false;
        }
        return true;
    }
    public void restartToSplash() {
        // Releases P2P sessions and the SDK, then empties the static device list and all cloud
        // record lists, so the next MainActivity starts with no cached data.
        HostFragment.releaseP2pSessions();
        IpCamManager.getInstance().unInitsdk();
        HostFragment.devices.clear();
        HostFragment.releaseP2pSessions();
        IpCamManager.getInstance().unInitsdk();
        HostFragment.devices.clear();
        CloudNotifyFragment.allRecords.clear();
        CloudNotifyFragment.typeOneRecords.clear();
        CloudNotifyFragment.typeTwoRecords.clear();
        CloudNotifyFragment.typeThreeRecords.clear();
        CloudNotifyFragment.typeFiveRecords.clear();
        // Static view and instance references are nulled so that nothing keeps pointing at this
        // finishing activity's views.
        instance = null;
        bottomTabBar = null;
        multiViewButton = null;
        titleView = null;
        Intent intent = new Intent(this, SplashScreenActivity.class);
        // NEW_TASK together with CLEAR_TASK removes the existing back stack, so the splash becomes
        // the only activity in the new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        MainActivity.this.finish();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Configuration currentConfig = getResources().getConfiguration();
        // Only a locale difference triggers a full restart; other configuration changes just pass
        // through to super.
        if (!Objects.equals(newConfig.locale, currentConfig.locale)) {
            Log.d("Language", "Language changed to: " + newConfig.locale);
            restartToSplash();
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means a fresh launch. A non-null bundle means the system is recreating the
        // activity, for example after the process was killed, and static state may be gone, so
        // that path restarts from the splash instead.
        if (savedInstanceState == null) {
            Log.i("aaaa","正常启动");
            launchState = 1;
            instance = this;
            setContentView(R.layout.activity_main);
            CommUtils.setTransparentStatusBar(this);
            FrameLayout mainRoot = findViewById(R.id.main_root);
            // On API 35 and above, edge-to-edge layout is applied. The root gets a bottom margin
            // equal to the navigation bar inset and top padding equal to the status bar inset; for
            // example, insets of 48 px and 24 px give a 48 px margin and 24 px padding.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                ViewCompat.setOnApplyWindowInsetsListener(mainRoot, new OnApplyWindowInsetsListener() {
                    @NonNull
                    @Override
                    public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
                        // 获取状态栏和导航栏的 insets
                        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                        Insets navigationBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
                        // 底部留出导航栏的外边距，顶部留出状态栏的内边距
                        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                        mlp.bottomMargin = navigationBars.bottom;
                        v.setLayoutParams(mlp);
                        v.setPadding(0, systemBars.top, 0, 0);
                        // 消费系统窗口 insets
                        return insets.consumeSystemWindowInsets();
                    }
                });
            }
            setupToolbar();
            exiting = false;
            // Keeps the screen on for as long as this window is visible.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            connectivityReceiver = new MyBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(connectivityReceiver, filter);
            // Tab labels use 12 sp, dropped to 10 when the language code contains "ru", "in" or
            // "es"; the check uses contains, so any code holding those letters matches.
            int textSize = 12;
            if(DateUtils.getLanguageCode(this).contains("ru") || DateUtils.getLanguageCode(this).contains("in") || DateUtils.getLanguageCode(this).contains("es"))
            textSize = 10;
            int appConfig = AppPrefs.getInt(this, "appisbigimage");
            // Any nonzero stored value enables big-image mode, including a default of 0 from an
            // unset key, which disables it.
            bigImageMode = appConfig != 0;
            bottomTabBar = (BottomTabBar) findViewById(R.id.bottom_tab_bar);
            bottomTabBar.g(getSupportFragmentManager())
                    .k(0,0)
                    .j(textSize)
                    .o(1)
                    .n(25,10,10)
                    .i(getResources().getColor(R.color.bg_color), getResources().getColor(R.color.bright_blue))
                    .c(getString(R.string.device_list), R.drawable.camera_icon_checked, R.drawable.camera_icon, HostFragment.class)
                    .c(getString(R.string.tab_cloud), R.drawable.cloud_icon_checked, R.drawable.cloud_icon, CloudNotifyFragment.class)
                    .c(getString(R.string.tab_me), R.drawable.user_center_icon_checked, R.drawable.user_center_icon, PersonFragment.class)
                    .m(R.color.white)
                    .h(false)
                    .l(new BottomTabBar.b_2() {
                        @Override
                        public void a(int positions, String tabText) {
                            Log.i("TGA", "位置：" + positions + "      选项卡：" + tabText);
                            // currentTabIndex is updated before the switch, so static readers see
                            // the new tab even for positions that match no case.
                            currentTabIndex = positions;
                            switch (positions) {
                                // Only the device-list tab shows the multi-view and
                                // customer-service buttons; the cloud and profile tabs hide both.
                                case 0:
                                    titleView.setText(R.string.device_list);
                                    multiViewButton.setVisibility(View.VISIBLE);
                                    customerServiceIcon.setVisibility(View.VISIBLE);
                                    break;
                                case 1:
                                    titleView.setText(R.string.tab_cloud);
                                    multiViewButton.setVisibility(View.GONE);
                                    customerServiceIcon.setVisibility(View.GONE);
                                    break;
                                case 2:
                                    titleView.setText(R.string.tab_me);
                                    multiViewButton.setVisibility(View.GONE);
                                    customerServiceIcon.setVisibility(View.GONE);
                                    break;
                                case 3:
                                    titleView.setText(R.string.tab_me);
                                    break;
                            }
                        }
                    });
            // Notification channels exist from API 26 on. Creating the "alarm" channel again on
            // each launch reuses the same id, with high importance, the bundled raw sound and
            // vibration.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // The android.resource URI is built from the package name and the raw resource id,
                // so the channel plays the app's own sound file.
                Uri ringUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.n_1);
                Log.i("aaaa","n_sound:"+ringUri);
                NotificationChannel channel = new NotificationChannel("alarm", "alarm", NotificationManager.IMPORTANCE_HIGH);
                channel.setSound(ringUri, null); // 设置自定义音频
                channel.enableVibration(true); // 启用震动
                // 创建（更新）
                manager.createNotificationChannel(channel);
            }
        } else {
            // Restarted after the process was killed: restartToSplash clears static state and
            // finishes, and the layout is never inflated.
            Log.i("aaaa","进程被杀死后重启");
            restartToSplash();
        }
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reset so that other code reading launchState sees the activity as gone.
        launchState = 0;
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
        // The exit confirmation has already removed the observer and set exiting, so this removal
        // runs only when the activity is destroyed some other way.
        if(!exiting)
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(lifecycleHandler);
        Log.i("aaaa", "main onDestroy");
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the activity only finishes if the user confirms
        // in the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            TipDialog dialog = new TipDialog();
            dialog.showMessage(
                this, getText(R.string.loss_video_tips).toString(), getText(R.string.whether_stop).toString(),
                getText(R.string.wrong_password_confirm).toString(), getText(R.string.wrong_password_cancel).toString(),
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The observer is removed and exiting is set before finish(), so onDestroy
                    // skips its own removal.
                    ProcessLifecycleOwner.get().getLifecycle().removeObserver(lifecycleHandler);
                    exiting = true;
                    dialog.dismiss();
                    // Same teardown as restartToSplash, but the activity ends without starting the
                    // splash screen.
                    HostFragment.releaseP2pSessions();
                    IpCamManager.getInstance().unInitsdk();
                    HostFragment.devices.clear();
                    CloudNotifyFragment.allRecords.clear();
                    CloudNotifyFragment.typeOneRecords.clear();
                    CloudNotifyFragment.typeTwoRecords.clear();
                    CloudNotifyFragment.typeThreeRecords.clear();
                    CloudNotifyFragment.typeFiveRecords.clear();
                    finish();
                }
            });
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onPause() {
        super.onPause();
        Log.i("aaaaa","onPause main_activity");
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("aaaa", "permissions:"+ Arrays.toString(permissions)+"grantResults:"+Arrays.toString(grantResults));
        String permission;
        // The storage permission to look for depends on the API level: READ_MEDIA_IMAGES from API
        // 33, WRITE_EXTERNAL_STORAGE below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permission = Manifest.permission.READ_MEDIA_IMAGES;
        } else {
            permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }
        int index = 0;
        // index keeps permissions and grantResults aligned, so each matching entry reads its own
        // grant result.
        for (String item : permissions) {
            if (item.equals(permission)) {
                if (grantResults.length > 0 && grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                    // initPush is posted to the main looper, so it runs after this callback
                    // returns, and the "checkPermission" flag is stored at that point.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            initPush();
                            AppPrefs.putInt(MainActivity.this,"checkPermission",1);
                        }
                    });
                } else {
                    Log.i("aaaa", "拒绝访问手机状态信息");
                    // Counts storage denials across launches; for example, a stored 2 becomes 3.
                    int rejectCount = AppPrefs.getInt(this,"deniedStoragePermission");
                    rejectCount += 1;
                    AppPrefs.putInt(this,"deniedStoragePermission",rejectCount);
                }
            }
            index++;
        }
        // For request code 40, only the first grant result is checked; when it is granted, the
        // result is forwarded to every attached fragment, otherwise a denial message is passed to
        // IoCtrl.connect.
        if (requestCode == 40) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                List<Fragment> fragments = getSupportFragmentManager().getFragments();
                if (fragments == null) return;
                for (Fragment fragment : fragments) {
                    if (fragment != null) {
                        fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    }
                }
            }
            else {
                IoCtrl.connect(this,"您拒绝了应用请求摄像头的权限");
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onStop() {
        super.onStop();
        Log.i("aaaaa","onStop main_activity");
    }
}
