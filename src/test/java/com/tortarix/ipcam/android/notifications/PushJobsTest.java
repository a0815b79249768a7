/*
 * Robolectric tests of push registration and delivery. Each test sets the phone's maker and brand
 * through ShadowBuild and system properties, then starts screens or calls the vendor services and
 * receivers directly. It then reads the app's preferences to see which provider code ("os") and
 * token ("gcm_token") were kept, and whether the device mapping reached the TestHosts server.
 * setUp gives every test a fresh server process, a device-password file and a phone id.
 * Registration replies arrive off the main thread, so the tests wait with TestHosts.waitFor, or
 * with settle when they expect something not to happen. freshPrefs runs between cases because the
 * preferences are shared by every screen.
 */
package com.tortarix.ipcam.android.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.messaging.FirebaseMessaging;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.tortarix.ipcam.android.R;
import com.hihonor.push.sdk.HonorPushDataMsg;
import com.heytap.msp.push.mode.DataMessage;
import com.tortarix.ipcam.android.TestHosts;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.device.liveviewandplayback.RealLive00Activity;
import com.tortarix.ipcam.android.device.settings.AlarmSettingActivity;
import com.tortarix.ipcam.android.mains.MainActivity;
import com.tortarix.ipcam.android.mains.SplashScreenActivity;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;
import com.tortarix.ipcam.android.notifications.gcm.MyFirebaseMessagingService;
import com.tortarix.ipcam.android.notifications.gcm.MyJobService;
import com.tortarix.ipcam.android.notifications.gcm.QuickstartPreferences;
import com.tortarix.ipcam.android.notifications.hms.HmsMessageService5;
import com.tortarix.ipcam.android.notifications.hornor.MyHonorMsgService;
import com.tortarix.ipcam.android.notifications.meizu.PushMsgReceiver;
import com.tortarix.ipcam.android.notifications.oppo.PushMessageService;
import com.tortarix.ipcam.android.notifications.vivo.PushMessageReceiverImpl;
import com.vivo.push.model.UPSNotificationMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import app.crypto.config.AesUtils;
import app.crypto.config.ServerUrls;

import app.db.DatabaseHelper;
import app.util.AppPrefs;
import app.util.CommUtils;
import push.MeizuPushHelper;

@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    /**
     * CAM and CAM2 use password 888888 and CAM3 uses cam12345, matching the device file written in
     * setUp.
     */
    private static final String CAM = "AIOT-170001-PUSHA", CAM2 = "AIOT-170002-PUSHB", CAM3 = "AIOT-170003-PUSHC";
    private Application app;

    /**
     * Missing keys read as the empty string, so isEmpty checks mean "not written yet".
     */
    private String pref(String key) {
        return CommUtils.getPrefString(app, key, "");
    }

    private void freshPrefs() {
        // Clearing every key stops an os or token left by the previous case from satisfying the
        // next wait, and agreePermission is set to 1 again. commit writes synchronously, so the
        // screen built next sees the new values.
        app.getSharedPreferences("comm", 0).edit().clear().putInt("agreePermission", 1).commit();
    }

    /**
     * The app picks its push provider from these Build fields.
     */
    private void brand(String manufacturer, String brand) {
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setBrand(brand);
    }

    /** Lets replies that may still come arrive (half a second). */
    private static void settle() throws InterruptedException {
        // Each pass idles the main looper so callbacks posted by background replies run. Tests
        // call this before asserting that a value stayed empty, because waitFor cannot wait for an
        // absence.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Before
    public void setUp() throws Exception {
        TestHosts.server();
        app = RuntimeEnvironment.getApplication();
        // Each line maps "did." plus a camera id to its password, and the file's path is published
        // as the ipcam.devices property until tearDown clears it.
        File devices = File.createTempFile("ipcam-devices", ".properties");
        Files.writeString(devices.toPath(), "did." + CAM + "=888888\ndid." + CAM2 + "=888888\ndid." + CAM3 + "=cam12345\n");
        System.setProperty("ipcam.devices", devices.getPath());
        // A fixed phone id is set here. tokenRules removes it later to check that sync survives
        // without one.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0a1b2c3d4e5f");
        TestHosts.newProcess();
        // Clearing FirebaseMessaging's static instance makes each test build a fresh one instead
        // of reusing the previous test's.
        ReflectionHelpers.setStaticField(FirebaseMessaging.class, "instance", null);
        CommUtils.debugEnabled = false;
    }

    @After
    public void tearDown() {
        System.clearProperty("ipcam.devices");
    }

    /** Splash, the main screen's permission grant and the alarm settings register the push provider of the phone's brand. */
    @Test
    public void screensRegisterTheBrandsPushProvider() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        // Each row holds the maker, the brand and the expected os code. For example, maker "vivo"
        // with brand "iQOO" must give "7", the same as the vivo brand below.
        String[][] brands = {{"Meizu", "meizu", "5"}, {"HONOR", "HONOR", "9"}, {"HUAWEI", "huawei", "6"}, {"vivo", "iQOO", "7"}, {"OnePlus", "OnePlus", "8"}};
        for (String[] b : brands) {
            freshPrefs();
            brand(b[0], b[1]);
            Robolectric.buildActivity(SplashScreenActivity.class).setup();
            // The brand is the failure message, so a failing row names itself.
            assertTrue(b[1], TestHosts.waitFor(() -> b[2].equals(pref("os"))));
            assertFalse(pref("gcm_token").isEmpty());
        }
        freshPrefs();
        brand("OPPO", "OPPO");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Request code 1 with a granted result drives the same path the system takes after the
        // permission dialog, and it also records checkPermission as 1.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(TestHosts.waitFor(() -> "8".equals(pref("os"))));
        assertEquals(1, AppPrefs.getInt(app, "checkPermission"));

        freshPrefs();
        brand("vivo", "vivo");
        // The alarm settings screen is opened for CAM, so that device has to be in the static list
        // first.
        HostFragment.devices.add(new HostDevBean(1, "cam", CAM, "888888", "03"));
        Robolectric.buildActivity(AlarmSettingActivity.class, new Intent(app, AlarmSettingActivity.class).putExtra("did", CAM)).setup();
        assertTrue(TestHosts.waitFor(() -> "7".equals(pref("os"))));
    }

    /** Push registration rules: no storage permission, no push; MagicUI Honor and any EMUI phone use HMS; Xiaomi's id is not kept; other brands register nothing. */
    @Test
    public void brandRules() throws Exception {
        freshPrefs();
        brand("HONOR", "HONOR");
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Storage permission has not been granted in this test yet, so half a second passes and os
        // must still be empty.
        settle();
        assertEquals("", pref("os"));

        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // A MagicUI version property moves an HONOR phone to HMS (os "6") instead of the "9" it
        // registers in screensRegisterTheBrandsPushProvider.
        ShadowSystemProperties.override("ro.build.version.emui", "MagicUI_6.1.0");
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        assertTrue(TestHosts.waitFor(() -> "6".equals(pref("os"))));
        freshPrefs();
        // The brand here is google, but the EmotionUI property alone is enough to pick HMS.
        brand("Google", "google");
        ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_12.0.0");
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        assertTrue(TestHosts.waitFor(() -> "6".equals(pref("os"))));

        // The property is emptied so the two remaining brands are no longer treated as EMUI.
        ShadowSystemProperties.override("ro.build.version.emui", "");
        for (String b : new String[]{"Redmi", "google"}) {
            freshPrefs();
            brand(b, b);
            Robolectric.buildActivity(SplashScreenActivity.class).setup();
            settle();
            assertEquals("", pref("os"));
        }
        // Redmi did broadcast the mipush receive action even though os stayed empty.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.xiaomi.mipush.RECEIVE_MESSAGE".equals(i.getAction())));
    }

    /** Each provider's service or receiver keeps its token and syncs it with the device list. */
    @Test
    public void eachProvidersTokenIsSavedAndSyncedWithTheDeviceList() throws Exception {
        HostFragment.devices.add(new HostDevBean(1, "cam", CAM, "888888", "03"));
        // Starting MainActivity makes the app start a service, and that intent is fed to the
        // messaging service so FCM's token path runs.
        Runnable fcm = () -> {
            Robolectric.buildActivity(MainActivity.class).setup();
            Intent event = shadowOf(app).getNextStartedService();
            Robolectric.buildService(MyFirebaseMessagingService.class, event).create().startCommand(0, 1);
        };
        // vivo's registration id arrives as a broadcast carrying a regId extra, addressed to this
        // app's package.
        Runnable vivo = () -> app.sendBroadcast(new Intent("com.vivo.pushclient.action.RECEIVE").setPackage(app.getPackageName()).putExtra("regId", "vivo-reg-1"));
        // Each pair is the os code expected and the action that triggers that provider's
        // registration.
        Object[][] providers = {{"1", fcm}, {"6", (Runnable) () -> HmsMessageService5.fetchToken(app)},
                {"9", (Runnable) () -> MyHonorMsgService.fetchToken(app)},
                {"5", (Runnable) () -> MeizuPushHelper.register(app, AppPrefs.meizuAppId, AppPrefs.meizuAppKey)},
                {"7", vivo}, {"8", (Runnable) () -> new PushMessageService().register(app)}};
        for (Object[] p : providers) {
            freshPrefs();
            ((Runnable) p[1]).run();
            // CAM's mapping id pref appears only after the token was stored and synced, so it is
            // waited for before the other three values are checked.
            assertTrue(p[0].toString(), TestHosts.waitFor(() -> !pref(CAM + "_m").isEmpty()));
            assertEquals(p[0], pref("os"));
            assertFalse(pref("gcm_token").isEmpty());
            assertEquals("ok", pref("mapping_ok"));
        }
    }

    /** Token rules: an FCM token (os 1) stays against HMS, Honor and Meizu but not a new FCM one or OPPO/vivo; an empty token stores nothing, and no token or no phone id fails no sync. */
    @Test
    public void tokenRules() throws Exception {
        HostFragment.devices.add(new HostDevBean(1, "cam", CAM, "888888", "03"));
        freshPrefs();
        // A stored FCM token with os "1" is the starting point for the precedence checks below.
        CommUtils.putPrefString(app, "gcm_token", "fcm-token");
        CommUtils.putPrefString(app, "os", "1");
        Robolectric.buildService(MyHonorMsgService.class).create().get().onNewToken("honor-token");
        Robolectric.buildService(HmsMessageService5.class).create().get().onNewToken("hms-token", null);
        new PushMsgReceiver().e(app, new q7.c_2("200", "meizu-id"));
        // The HMS, Honor and Meizu tokens above all lost to the stored FCM token.
        assertEquals("fcm-token", pref("gcm_token"));
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("fcm-token-2");
        assertEquals("fcm-token-2", pref("gcm_token"));
        assertEquals("1", pref("os"));
        // A vivo id replaces the FCM token and sets os to "7".
        new PushMessageReceiverImpl().onReceiveRegId(app, "vivo-id");
        assertEquals("7", pref("os"));
        assertEquals("vivo-id", pref("gcm_token"));
        // The syncs started above are given time to finish before the next section clears the
        // preferences.
        settle();

        freshPrefs();
        // Neither the empty Honor token nor this Meizu result stores anything.
        Robolectric.buildService(MyHonorMsgService.class).create().get().onNewToken("");
        new PushMsgReceiver().e(app, new q7.c_2("110000", "meizu-id"));
        assertEquals("", pref("gcm_token"));
        // A sync with no token must complete without throwing; the test ends without an assertion
        // for it.
        QuickstartPreferences.getInstance().startSync(app);
        // With the phone id removed, the vivo registration must still go through.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        new PushMessageReceiverImpl().onReceiveRegId(app, "vivo-id");
        settle();
    }

    /** An FCM alarm message shows a notification on the 'alarm' channel; its tap opens live view of that device. */
    @Test
    public void alarmMessageShowsANotificationThatOpensLiveView() throws Exception {
        String token = TestHosts.loggedIn(app, "push-alarm@example.com", TestHosts.PASSWORD);
        // The server binds CAM under the name "Garden", which the notification text reuses.
        TestHosts.boundDevice(token, CAM, "888888", "Garden");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(TestHosts.waitFor(() -> HostFragment.findDevice(CAM) != null));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // MainActivity's setup creates the "alarm" channel.
        assertNotNull(nm.getNotificationChannel("alarm"));

        // This message has only a notification part and no did, so it must not add a notification;
        // the count of 1 below shows that.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "sender")
                .putExtra("gcm.notification.title", "only a notification part");
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        // sensorName is URL-encoded; the content text checked below shows it decoded as "Motion
        // detected", with a space between device name and sensor.
        message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "sender").putExtra("did", CAM)
                .putExtra("devName", "Garden").putExtra("sensorName", "Motion%20detected").putExtra("mesg_type", "0")
                .putExtra("devType", "03").putExtra("sound", "default");
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 2);
        assertTrue(TestHosts.waitFor(() -> shadowOf(nm).size() > 0));
        settle();
        assertEquals(1, shadowOf(nm).size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("alarm", n.getChannelId());
        assertEquals("Garden Motion detected" + app.getString(R.string.push_type_alarm), shadowOf(n).getContentText().toString());

        // The intent is taken out of the notification's PendingIntent.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(RealLive00Activity.class.getName(), tap.getComponent().getClassName());
        assertEquals(CAM, tap.getStringExtra("did"));
        Activity live = Robolectric.buildActivity(RealLive00Activity.class, tap).setup().get();
        // Live view stays open, so the tap intent carries enough for it to start.
        assertFalse(live.isFinishing());
    }

    /** A device that leaves the account's list loses its push mapping here and on the server. */
    @Test
    public void deviceLeavingTheListDropsItsPushMapping() throws Exception {
        String token = TestHosts.loggedIn(app, "push-map@example.com", TestHosts.PASSWORD);
        // Two devices are bound so that removing one can be shown to leave the other's mapping in
        // place.
        TestHosts.boundDevice(token, CAM3, "cam12345", "Garden");
        TestHosts.boundDevice(token, CAM2, "888888", "Porch");
        CommUtils.putPrefString(app, "gcm_token", "fcm-token");
        CommUtils.putPrefString(app, "os", "1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(TestHosts.waitFor(() -> !pref(CAM2 + "_m").isEmpty()));
        // The mapping id is kept before removal because it keys a preference and the server's push
        // switch.
        String mid = pref(CAM2 + "_m");

        Map<String, String> p = new HashMap<>();
        p.put("utoken", token);
        // The server takes the device id encrypted with encryptSecondary.
        p.put("did", AesUtils.encryptSecondary(CAM2));
        assertEquals("0", TestHosts.post(ServerUrls.deleteDeviceUrl, p, null).get("status").getAsString());
        ((SmartRefreshLayout) main.findViewById(R.id.refresh_layout)).autoRefresh();
        // The refresh animation has to run for about two seconds before the refresh callback
        // fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(TestHosts.waitFor(() -> HostFragment.findDevice(CAM2) == null));
        // Both the database's mapping ids and the preference keyed by the old mid have to be
        // cleared.
        assertTrue(TestHosts.waitFor(() -> DatabaseHelper.getInstance(app).getMappingIds().isEmpty() && pref(mid).isEmpty()));
        assertEquals("", pref(CAM2 + "_m"));
        assertFalse(pref(CAM3 + "_m").isEmpty());
        // "-1" from the update call shows the server no longer knows that mapping.
        assertEquals("-1", TestHosts.post(ServerUrls.updatePushUrl, Map.of("mid", mid, "ispush", "1"), null).get("status").getAsString());
    }

    /** The vendors' message callbacks only log what arrives. */
    @Test
    public void vendorMessageCallbacksLogTheMessage() throws Exception {
        freshPrefs();
        Robolectric.buildService(HmsMessageService5.class).create().get().onMessageReceived(new com.huawei.hms.push.RemoteMessage("hms-data"));
        Robolectric.buildService(MyHonorMsgService.class).create().get().onMessageReceived(new HonorPushDataMsg("honor-data"));
        new PushMsgReceiver().h(app, new m7.a_2("title", "meizu-arrived", "", 1));
        new PushMsgReceiver().d(app, new m7.a_2("title", "meizu-clicked", "", 1));
        new PushMessageReceiverImpl().onNotificationMessageClicked(app, new UPSNotificationMessage(42, "vivo-skip"));
        // No text is checked for the OPPO data message; only its lack of side effects below covers
        // it.
        Robolectric.buildService(PushMessageService.class).create().get().processMessage(app, new DataMessage());
        // Every message logged under tag "aaaa" is joined so that each payload can be searched
        // for.
        String logs = ShadowLog.getLogsForTag("aaaa").stream().map(l -> l.msg).collect(Collectors.joining("\n"));
        for (String s : new String[]{"hms-data", "honor-data", "meizu-arrived", "meizu-clicked", "vivo-skip"}) {
            assertTrue(s, logs.contains(s));
        }
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("", pref("gcm_token"));
    }

    /** MainActivity's connectivity receiver has the device list check the session again; the job service does nothing. */
    @Test
    public void connectivityChangeRechecksTheSession() throws Exception {
        TestHosts.loggedIn(app, "push-net@example.com", TestHosts.PASSWORD);
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        // userIp is emptied so that its coming back shows the session check ran again.
        AppPrefs.userIp = "";
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(TestHosts.waitFor(() -> !AppPrefs.userIp.isEmpty()));
        // false from onStartJob means the job holds no pending work.
        assertFalse(Robolectric.buildService(MyJobService.class).create().get().onStartJob(null));
    }
}
