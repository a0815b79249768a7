package com.tortarix.ipcam.android.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.tortarix.ipcam.android.TestHosts;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.mains.MainActivity;
import com.tortarix.ipcam.android.mains.SplashScreenActivity;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;
import com.tortarix.ipcam.android.notifications.gcm.MyFirebaseMessagingService;
import com.tortarix.ipcam.android.notifications.hms.HmsMessageService5;
import com.tortarix.ipcam.android.notifications.hornor.MyHonorMsgService;
import com.tortarix.ipcam.android.notifications.oppo.PushMessageService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import app.db.DatabaseHelper;
import app.util.AppPrefs;
import app.util.CommUtils;
import push.MeizuPushHelper;

@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    private static final String DID = "AIOT-000001-TESTA";
    private Application app;

    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String pref(String key) {
        return CommUtils.getPrefString(app, key, "");
    }

    @Before
    public void setUp() throws Exception {
        TestHosts.server();
        app = RuntimeEnvironment.getApplication(); org.robolectric.shadows.ShadowLog.stream = System.out;
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0a1b2c3d4e5f");
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        HostFragment.devices.clear();
        CommUtils.debugEnabled = false;
    }

    @Test
    public void splashRegistersTheBrandsPushProvider() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        String[][] brands = {{"meizu", "meizu", "5"}, {"HONOR", "HONOR", "9"}, {"HUAWEI", "huawei", "6"}, {"vivo", "vivo", "7"}, {"OPPO", "oppo", "8"}};
        for (String[] b : brands) {
            app.getSharedPreferences("comm", 0).edit().clear().commit();
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", b[0]);
            ReflectionHelpers.setStaticField(Build.class, "BRAND", b[1]);
            Robolectric.buildActivity(SplashScreenActivity.class).setup();
            waitFor(() -> b[2].equals(pref("os")));
            assertEquals(b[1], b[2], pref("os"));
        }
    }

    @Test
    public void eachProvidersTokenIsSavedAndSyncedWithTheDeviceList() throws Exception {
        HostFragment.devices.add(new HostDevBean(1, "cam", DID, "888888", "0"));
        Runnable fcm = () -> {
            Robolectric.buildActivity(MainActivity.class).setup();
            Intent event = shadowOf(app).getNextStartedService();
            Robolectric.buildService(MyFirebaseMessagingService.class, event).create().startCommand(0, 1);
        };
        Runnable vivo = () -> app.sendBroadcast(new Intent("com.vivo.pushclient.action.RECEIVE").setPackage(app.getPackageName()).putExtra("regId", "vivo-reg-1"));
        Object[][] providers = {{"1", fcm}, {"6", (Runnable) () -> HmsMessageService5.fetchToken(app)},
                {"9", (Runnable) () -> MyHonorMsgService.fetchToken(app)},
                {"5", (Runnable) () -> MeizuPushHelper.register(app, AppPrefs.meizuAppId, AppPrefs.meizuAppKey)},
                {"7", vivo}, {"8", (Runnable) () -> new PushMessageService().register(app)}};
        for (Object[] p : providers) {
            app.getSharedPreferences("comm", 0).edit().clear().putInt("agreePermission", 1).commit();
            ((Runnable) p[1]).run();
            waitFor(() -> !pref(DID + "_m").isEmpty());
            assertEquals(p[0], pref("os"));
            assertFalse(p[0].toString(), pref("gcm_token").isEmpty());
            assertFalse(p[0].toString(), pref(DID + "_m").isEmpty());
            assertEquals("ok", pref("mapping_ok"));
        }
    }
}
