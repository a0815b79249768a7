/*
 * Covers the cloud storage jobs against the local account server and object store: buying a plan
 * from the mall page, polling an order after payment, fetching and renewing storage credentials,
 * syncing plan state into HostFragment.devices, and keeping a month archive in a bucket. setUp
 * resets process state with TestHosts.newProcess and starts both servers. Each test uses its own
 * account and camera ids, so what one test leaves on the shared servers does not meet another.
 * Cameras are declared through the ipcam.devices file that cameras writes and tearDown clears.
 */
package com.tortarix.ipcam.android.cloudstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.TestHosts;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.mains.MainActivity;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;
import com.tortarix.ipcam.android.notifications.gcm.QuickstartPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import app.crypto.config.AesUtils;
import app.crypto.config.ServerUrls;
import app.util.AppPrefs;
import app.util.CommUtils;
import app.util.StorageProxy;
import ipcamstub.server.AccountServer;

/** Buying a plan, the order poll, credentials and device-state sync, the archive upkeep. */
@RunWith(RobolectricTestRunner.class)
public class CloudStorageJobsTest {
    Application app;
    AccountServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestHosts.newProcess();
        // QuickstartPreferences needs the application context before the tests call
        // ensureCloudAuth or syncServiceIds or read its handler.
        QuickstartPreferences.getInstance().setContext(app);
        TestHosts.objectStore();
        server = TestHosts.server();
    }

    @After
    public void tearDown() {
        System.clearProperty("ipcam.devices");
    }

    /** Cameras of the stand-in SDK, all cloud-recording capable. */
    static void cameras(String... dids) throws Exception {
        File file = File.createTempFile("cameras", ".properties");
        StringBuilder lines = new StringBuilder();
        for (String did : dids) {
            // Two lines per did. For did X this writes did.X=888888 and caps.X=FD,97,16,01, one
            // pair per argument.
            lines.append("did.").append(did).append("=888888\ncaps.").append(did).append("=FD,97,16,01\n");
        }
        Files.writeString(file.toPath(), lines);
        System.setProperty("ipcam.devices", file.getPath());
    }

    /** An unpaid order of the mall for did, as the mall page's script asks for one. */
    static JsonObject order(String token, String did) throws Exception {
        // Fetched the way the page script asks: did encrypted then URL-encoded, suit 7. The JSON
        // holds the payment fields and orderNo that the tests read.
        return JsonParser.parseString(TestHosts.fetch(ServerUrls.authHostPort + "/suit/order?token=" + token + "&did="
                + CommUtils.urlEncode(AesUtils.encryptSecondary(did)) + "&suit=7")).getAsJsonObject();
    }

    /**
     * Same lookup as in the other tests: uids come back encrypted, so each is decrypted and
     * compared. Returns null if did is not bound to token.
     */
    static String suitState(String token, String did) throws Exception {
        Map<String, String> p = new HashMap<>();
        p.put("token", token);
        for (JsonElement e : TestHosts.post(ServerUrls.queryDevicesUrl, p, null).getAsJsonArray("data")) {
            if (did.equals(AesUtils.decryptSecondary(e.getAsJsonObject().get("uid").getAsString()))) {
                return e.getAsJsonObject().get("suitState").getAsString();
            }
        }
        return null;
    }

    @Test
    public void mallTakesPaymentsThroughWeChatAndAlipayButGrantsNoPlan() throws Exception {
        String cam = "AIOT-150010-MALLA";
        cameras(cam);
        String token = TestHosts.loggedIn(app, "cloudmall@example.com", TestHosts.PASSWORD);
        TestHosts.boundDevice(token, cam, "888888", "Porch");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until MainActivity's device load lists the camera with iscloudrecordflag set; only
        // then is the row's more button clicked.
        assertTrue(TestHosts.waitFor(() -> HostFragment.findDevice(cam) != null && HostFragment.findDevice(cam).iscloudrecordflag));
        RecyclerView list = main.findViewById(R.id.host_recycler_view);
        // Child 0 is the only row, because this account has one bound camera.
        list.getChildAt(0).findViewById(R.id.more_btn).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(CloudStorageActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<CloudStorageActivity> mall = Robolectric.buildActivity(CloudStorageActivity.class, open).create();
        WebView web = mall.get().findViewById(R.id.wv_cloud);
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        mall.start().resume().visible();
        String url = shadowOf(web).getLastLoadedUrl();
        // The mall URL carries the account token and the did. The page served from it names the
        // device, which is Porch here.
        assertTrue(url, url.startsWith(ServerUrls.authHostPort + "/suit/new_index_en?token=" + token + "&did="));
        assertTrue(TestHosts.fetch(url).contains("<h3>Porch</h3>"));
        // The interface the activity registered under the name webkit. The test calls its methods
        // the way the page's script would.
        CloudStorageActivity.WebJsBridge bridge = (CloudStorageActivity.WebJsBridge) shadowOf(web).getJavascriptInterface("webkit");
        // WeChat Pay: the served SDK finds no WeChat app here, so nothing is paid
        JsonObject o = order(token, cam);
        Thread script = new Thread(() -> bridge.wxPayNative(o.get("appId").getAsString(), o.get("partnerId").getAsString(), o.get("prepayId").getAsString(),
                o.get("nonceStr").getAsString(), o.get("timeStamp").getAsString(), o.get("package").getAsString(), o.get("sign").getAsString(),
                o.get("orderNo").getAsString()));   // a page's script calls in on the WebView's own thread
        script.start();
        script.join();
        // The bridge call ran on another thread, so its dialog only appears once the main looper
        // runs what that call posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.payment_app_missing), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageText)).getText().toString());
        // Alipay: the cashier URL goes to the stand-in, which answers unpaid
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, "https://mapi.alipay.com/gateway.do?out_trade_no=" + o.get("orderNo").getAsString()));
        assertTrue(TestHosts.waitFor(() -> app.getString(R.string.payment_pending).equals(ShadowToast.getTextOfLatestToast())));
        // the page says a plan was taken: the app marks the device, then the server's list puts it back
        bridge.getSuitOk();
        // getSuitOk marks the device at once. The next device-list refresh replaces that with the
        // server's -2, since the server granted no plan.
        assertEquals("0", HostFragment.findDevice(cam).cloudstatus);
        assertTrue(TestHosts.waitFor(() -> "-2".equals(HostFragment.findDevice(cam).cloudstatus)));
        assertEquals("-2", suitState(token, cam));
        // a page of another origin cannot use the bridge
        web.loadUrl("https://elsewhere.example/");
        shadowOf(Looper.getMainLooper()).idle();
        bridge.getSuitOk();
        assertEquals("-2", HostFragment.findDevice(cam).cloudstatus);
    }

    @Test
    public void payResultPollsTheOrderState() throws Exception {
        String cam = "AIOT-150011-MALLB";
        cameras(cam);
        String token = TestHosts.loggedIn(app, "cloudorder@example.com", TestHosts.PASSWORD);
        TestHosts.boundDevice(token, cam, "888888", "Porch");
        String orderNo = order(token, cam).get("orderNo").getAsString();
        // The order number reaches the pay result screen only through this pref; the intent
        // carries only resultCode.
        CommUtils.putPrefString(app, "mall_order_no", orderNo);
        Intent paid = new Intent(app, CloudStoragePayResultActivity.class).putExtra("resultCode", "9000");
        CloudStoragePayResultActivity unpaid = Robolectric.buildActivity(CloudStoragePayResultActivity.class, paid).setup().get();
        TextView title = unpaid.findViewById(R.id.tv_title);
        // three unpaid answers, two seconds apart
        assertTrue(TestHosts.waitFor(() -> {
            // Each round also moves the looper clock by 100 ms. The two-second gap between polls
            // therefore passes in about 20 rounds, and three polls fit well inside waitFor's 1000
            // rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return "购买失败".equals(title.getText().toString());
        }));
        // Marks the order paid on the server. A fresh screen then reads success and shows the
        // order number.
        server.setOrderState(orderNo, 1);
        CloudStoragePayResultActivity done = Robolectric.buildActivity(CloudStoragePayResultActivity.class, paid).setup().get();
        assertTrue(TestHosts.waitFor(() -> "购买成功".equals(((TextView) done.findViewById(R.id.tv_title)).getText().toString())));
        assertEquals(orderNo, ((TextView) done.findViewById(R.id.tv_orderNo)).getText().toString());
        // no answer from the server: the screen keeps waiting
        ServerUrls.orderInfoUrl = "http://127.0.0.1:1/cloud/orderinfo.html";
        CloudStoragePayResultActivity offline = Robolectric.buildActivity(CloudStoragePayResultActivity.class, paid).setup().get();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", ((TextView) offline.findViewById(R.id.tv_title)).getText().toString());
        // server() sets the host properties again and reruns ServerUrls.useProductionHosts after
        // orderInfoUrl was pointed away.
        TestHosts.server();
        // a cancelled payment only says so
        Robolectric.buildActivity(CloudStoragePayResultActivity.class, new Intent(app, CloudStoragePayResultActivity.class).putExtra("resultCode", "6001")).setup();
        assertTrue(TestHosts.waitFor(() -> "您已取消支付".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void credentialsReachOwnPlannedDevicesAndFollowTheServer() throws Exception {
        // Three cameras: one of this account with a plan, one of this account without a plan, and
        // one owned by another account, given a plan and shared in. Only the first should end up
        // with a readable archive.
        String planned = "AIOT-150012-KEYSA", plain = "AIOT-150013-KEYSB", shared = "AIOT-150014-KEYSC";
        cameras(planned, plain, shared);
        String friend = TestHosts.loggedIn(app, "cloudfriend@example.com", TestHosts.PASSWORD);
        TestHosts.boundDevice(friend, shared, "888888", "Gate");
        server.setCloudPlan(shared, 7);
        Map<String, String> p = new HashMap<>();
        p.put("token", friend);
        // The friend account owns one device, so entry 0 of its list is the shared camera and id
        // is its server id.
        String sharedId = TestHosts.post(ServerUrls.queryDevicesUrl, p, null).getAsJsonArray("data").get(0).getAsJsonObject().get("id").getAsString();
        p.put("did", shared);
        p.put("pwd", "888888");
        p.put("toAccount", "cloudkeys@example.com");
        p.put("deviceId", sharedId);
        p.put("access", "1");
        // The receiving account is registered before the share call names it in toAccount.
        TestHosts.registeredAccount("cloudkeys@example.com", TestHosts.PASSWORD);
        assertEquals("0", TestHosts.post(ServerUrls.deviceShareUrl, p, null).get("status").getAsString());
        String token = TestHosts.loggedIn(app, "cloudkeys@example.com", TestHosts.PASSWORD);
        TestHosts.boundDevice(token, planned, "888888", "Yard");
        TestHosts.boundDevice(token, plain, "888888", "Hall");
        server.setCloudPlan(planned, 7);
        Robolectric.buildActivity(MainActivity.class).setup();
        int y = LocalDate.now().getYear(), m = LocalDate.now().getMonthValue();
        // Waits for all three devices and for this month's bytes to be readable through the
        // planned camera's obsManager.
        assertTrue(TestHosts.waitFor(() -> HostFragment.devices.size() == 3 && HostFragment.findDevice(planned).obsManager != null
                && HostFragment.findDevice(planned).obsManager.readBytes(y, m) != null));
        for (String other : new String[]{plain, shared}) {
            StorageProxy store = HostFragment.findDevice(other).obsManager;
            // The other two may have no obsManager, or one that reads nothing for this month.
            assertTrue(other, store == null || store.readBytes(y, m) == null);
        }
        // expired credentials are fetched again
        String key = AppPrefs.accessKey;
        // Zeroing expireTime makes the stored credentials look expired, so ensureCloudAuth fetches
        // new ones. The wait checks for a different access key and an expiry after now, with now
        // counted in seconds.
        AppPrefs.expireTime = 0;
        QuickstartPreferences.getInstance().ensureCloudAuth();
        assertTrue(TestHosts.waitFor(() -> !key.equals(AppPrefs.accessKey) && AppPrefs.expireTime > System.currentTimeMillis() / 1000));
        // the server's plan state reaches the list
        server.setCloudPlan(planned, 0);
        // With the plan set to 0 on the server, a sync must bring cloudstatus -2 into the list.
        QuickstartPreferences.getInstance().syncServiceIds();
        assertTrue(TestHosts.waitFor(() -> "-2".equals(HostFragment.findDevice(planned).cloudstatus)));
        // an entry without a record switch ends the update, and the app goes on
        Handler sync = ReflectionHelpers.getField(QuickstartPreferences.getInstance(), "handler");
        sync.obtainMessage(200, "{\"status\":\"0\",\"data\":[{\"id\":\"9\",\"uid\":\"" + AesUtils.encryptSecondary(planned)
                + "\",\"shareDeviceId\":\"0\",\"shareAccess\":\"0\",\"masterId\":\"0\",\"suitState\":\"0\"}]}").sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("-2", HostFragment.findDevice(planned).cloudstatus);
    }

    @Test
    public void chinaRegionKeepsTheArchiveInObs() throws Exception {
        String cam = "AIOT-150015-OBSAA";
        cameras(cam);
        // A cn SIM country makes loggedIn pick the CN entry of the country codes. That sets
        // isOversea to 0 and keeps the production hosts.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("cn");
        String token = TestHosts.loggedIn(app, "cloudobs@example.com", TestHosts.PASSWORD);
        assertEquals(0, CommUtils.getPrefInt(app, "isOversea"));
        TestHosts.boundDevice(token, cam, "888888", "Yard");
        server.setCloudPlan(cam, 30);
        // last is the final day of the month before today's, from the first of this month minus
        // one day.
        LocalDate today = LocalDate.now(), last = today.withDayOfMonth(1).minusDays(1);
        // Two segments go into today's hour-0 playlist and one into the last day's hour-12
        // playlist. The names follow cloudRecording's form of a type digit followed by hhmmss.
        TestHosts.cloudRecording("tortarix-china-month-bucket", cam, today, 0, "2010000", "1010010");
        TestHosts.cloudRecording("tortarix-china-month-bucket", cam, last, 12, "2130000");
        // Key of today's hour-0 folder inside the bucket: did, user id, yyyyMM, dd, then 00.
        String folder = String.format("%s/%s/%d%02d/%02d/00/", cam, AppPrefs.lastRequestTag, today.getYear(), today.getMonthValue(), today.getDayOfMonth());
        // the camera's playlist ends without a line break
        File source = new File(TestHosts.objectStore(), "tortarix-china-month-bucket/" + folder + "000000.m3u8");
        // Rewrites the playlist without its trailing newline, so the app must add the end tag on a
        // line of its own.
        Files.writeString(source.toPath(), Files.readString(source.toPath()).stripTrailing());
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(TestHosts.waitFor(() -> HostFragment.findDevice(cam) != null && HostFragment.findDevice(cam).obsManager != null
                && HostFragment.findDevice(cam).obsManager.readBytes(today.getYear(), today.getMonthValue()) != null));
        HostDevBean dev = HostFragment.findDevice(cam);
        // The month bytes hold one entry per day at index day minus 1, and 1 marks today as
        // recorded.
        assertEquals(1, dev.obsManager.readBytes(today.getYear(), today.getMonthValue())[today.getDayOfMonth() - 1]);
        File play = new File(TestHosts.objectStore(), "tortarix-china-month-bucket/" + folder + "PLAY000000.m3u8");
        // PLAY000000.m3u8 exists only once the app has put its own copy of the hour playlist back
        // into the bucket.
        assertTrue(TestHosts.waitFor(play::exists));
        // the day's playlist: downloaded, closed with the end tag and put back, then handed on
        String[] half = new String[1];
        dev.obsManager.setListener(new StorageProxy.StorageListener() {
            public void onBytesReady(byte[] data) {
            }

            public void onItemReady(String a, String b, String c, String d, String monthAm, String f, boolean flag, int day) {
                half[0] = monthAm;
            }
        });
        // queryList itself returns an empty list here; the playlist text arrives through the
        // listener's fifth argument instead.
        assertTrue(dev.obsManager.queryList(today.getYear(), today.getMonthValue(), today.getDayOfMonth()).isEmpty());
        // Even though the source had no trailing line break, the last segment line is followed by
        // the end tag.
        assertTrue(half[0].endsWith("1010010.ts\n#EXT-X-ENDLIST"));
        assertTrue(Files.readString(play.toPath()).endsWith("#EXT-X-ENDLIST"));
        assertTrue(TestHosts.fetch(dev.obsManager.getUrl(StorageProxy.monthBucket, folder + "PLAY000000.m3u8")).startsWith("#EXTM3U"));
        // the month bucket keeps the previous month's days from today's date on
        if (today.getDayOfMonth() <= last.getDayOfMonth()) {
            assertTrue(TestHosts.waitFor(() -> dev.obsManager.downloadBytes(cam, last.getYear(), last.getMonthValue())[last.getDayOfMonth() - 1] == 1));
        }
    }
}
