/*
 * Robolectric tests that drive a device's settings screens the way a user would, then check the
 * result where it is stored. Each test logs an account in, registers an online camera or doorbell
 * through TestHosts, and opens the settings hub or the doorbell settings with the extras a device
 * row passes. It then taps views, fills the latest dialog and polls with until for a toast or a
 * text. The outcome is read back from the account server (listed, sharedAccess), the device
 * database, HostFragment.devices or preferences, or by opening the screen again. Static state the
 * screens share, such as HostFragment.devices, its adapter and the foreground flags, is reset
 * around every test.
 */
package com.tortarix.ipcam.android.device.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.kyleduo.switchbutton.SwitchButton;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.TestHosts;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;
import com.tortarix.ipcam.android.adapter.HostRecyclerAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.crypto.config.AesUtils;
import app.crypto.config.ServerUrls;
import app.db.DatabaseHelper;
import app.util.CommUtils;

/**
 * Device settings from the settings hub that the device row's settings button and live view's menu open
 * (extras _did, hostName, dev_type), with the replacement account server and the stand-in camera SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsJobsTest {
    /** Cameras and account of these tests only: settings change what a camera keeps and the account's list. */
    static final String CAM = "AIOT-000014-TESTS", BELL = "YSKJA-000014-TESTS", OWNER = "settings@example.com";
    /**
     * The Robolectric application, used for preferences, the device database, intents and system
     * services.
     */
    private Context app;
    /**
     * Session token of the logged-in account, passed to the account server queries such as listed,
     * sharedAccess and the share request.
     */
    private String token;

    @Before
    public void setUp() throws Exception {
        // Both cameras are set up in TestHosts before the account logs in, so onlineDevice can
        // later add either one to this account.
        TestHosts.ownCameras(CAM, BELL);
        app = RuntimeEnvironment.getApplication();
        // HostFragment.devices is static, so without clearing it rows from an earlier test would
        // reach checks such as devices.contains.
        HostFragment.devices.clear();
        token = TestHosts.loggedIn(app, OWNER, TestHosts.PASSWORD);
    }

    @After
    public void tearDown() {
        // Removes the ipcam.devices system property so a value set during a test does not carry
        // into the next one.
        System.clearProperty("ipcam.devices");
        // The delete tests install an adapter on this static field; clearing it keeps the next
        // test from working on a list of a finished test.
        HostFragment.hostAdapter = null;
        HostSetting00Activity.isForeground = 0; // the screens left open here are not closed
        // The doorbell settings screens opened here are not closed either, so their flag is reset
        // the same way.
        DoorbellSettingActivity.activeFlag = 0;
    }

    /**
     * setup() runs create, start and resume, so the returned screen has already sent its first
     * requests to the camera or server.
     */
    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The settings hub as the device row and live view's menu open it. */
    private HostSetting00Activity hub(HostDevBean dev) {
        return settings(HostSetting00Activity.class, dev);
    }

    /** A device's settings screen with the extras the device row and live view's menu pass. */
    private <T extends Activity> T settings(Class<T> cls, HostDevBean dev) {
        // The screens read these three keys from the extras; dev_type is what lets the same helper
        // open the camera hub and the doorbell screen.
        Bundle b = new Bundle();
        b.putString("_did", dev.did);
        b.putString("hostName", dev.name);
        b.putString("dev_type", dev.dev_type);
        return start(cls, new Intent(app, cls).putExtras(b));
    }

    /** Taps the view and opens the screen it starts. */
    static <T extends Activity> T open(Activity from, int view, Class<T> cls) {
        // The tap only records the started intent under Robolectric; the screen is built from that
        // intent below so it gets the same extras.
        from.findViewById(view).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        // If the tap started nothing, next is null and the test stops with a NullPointerException
        // here; if it started another screen, the class name check fails.
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return start(cls, next);
    }

    /** Runs the main looper (its clock keeps pace) until the condition holds, at most 10 s. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of 10 ms: the real sleep lets background threads, such as server and
        // camera replies, progress, while idleFor runs main-thread messages and moves the looper
        // clock by the same 10 ms, for about 10 s in all.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // Checks once more after the loop, so a condition met in the last round passes and a
        // timeout fails as an assertion.
        assertTrue(condition.getAsBoolean());
    }

    static String text(Activity a, int view) {
        // Buttons are TextViews too, so this also reads a button's label, as the hotspot test
        // does.
        return ((TextView) a.findViewById(view)).getText().toString();
    }

    /** The account server's entry for did in the account's device list, or null. */
    static JsonObject listed(String token, String did) throws Exception {
        Map<String, String> p = new HashMap<>();
        p.put("token", token);
        // The server lists the account's devices under data, with each uid encrypted, so every
        // entry is decrypted before it is compared with did.
        for (JsonElement e : TestHosts.post(ServerUrls.queryDevicesUrl, p, null).getAsJsonArray("data")) {
            if (did.equals(AesUtils.decryptSecondary(e.getAsJsonObject().get("uid").getAsString()))) {
                return e.getAsJsonObject();
            }
        }
        // Null means the server no longer lists the device, which the delete tests assert; callers
        // that call get on the result must expect it to be missing.
        return null;
    }

    static boolean inDatabase(Context c, String did) {
        // Entries come back as plain objects and are cast to HostDevBean to compare their did.
        for (Object h : DatabaseHelper.getInstance(c).getDevices(0)) {
            if (did.equals(((HostDevBean) h).did)) {
                return true;
            }
        }
        return false;
    }

    /** Picks rows of the open wheel picker and submits them. */
    static void pick(Activity a, int... rows) {
        // Wheels are collected in the order views walks the dialog, so rows[i] goes to the i-th
        // picker: pick(plan, 8, 2) is read back below as 08:30.
        List<NumberPicker> wheels = new ArrayList<>();
        // A one-element array, because the lambda can only capture an effectively final local; it
        // stays null, and the click fails, when no button shows the R.string.sure text.
        Button[] submit = new Button[1];
        views(dialog().getWindow().getDecorView(), v -> {
            if (v instanceof NumberPicker) wheels.add((NumberPicker) v);
            if (v instanceof Button && a.getString(R.string.sure).contentEquals(((Button) v).getText())) submit[0] = (Button) v;
        });
        // Passing more rows than the dialog has wheels throws IndexOutOfBoundsException from
        // wheels.get.
        for (int i = 0; i < rows.length; i++) {
            wheels.get(i).setValue(rows[i]);
        }
        submit[0].performClick();
    }

    /**
     * Depth-first walk that hands the parent to each before its children.
     */
    static void views(View v, java.util.function.Consumer<View> each) {
        each.accept(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), each);
        }
    }

    static void untilToast(Context c, int text) throws InterruptedException {
        // Only the latest toast is compared, so a toast with the same text from an earlier step
        // would pass at once; the maintenance test resets the toasts for that reason.
        until(() -> c.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    static Dialog dialog() {
        // The most recently shown dialog of any screen, so the tests call it right after the tap
        // that opens the dialog.
        return ShadowDialog.getLatestDialog();
    }

    static void type(Dialog d, int field, String text) {
        ((EditText) d.findViewById(field)).setText(text);
    }

    @Test
    public void hubShowsRowsByCapabilityAndAccessAndChangesTheDevicePassword() throws Exception {
        // The camera is added online with device password 888888, which the later steps and the
        // other tests rely on.
        HostDevBean dev = TestHosts.onlineDevice(app, token, CAM, "888888", "Porch");
        HostSetting00Activity hub = hub(dev);
        assertEquals(View.VISIBLE, hub.findViewById(R.id.move_track_item).getVisibility()); // capability 0x80
        assertEquals(View.VISIBLE, hub.findViewById(R.id.share_item).getVisibility());      // own device
        assertEquals(View.GONE, hub.findViewById(R.id.cloud_record_item).getVisibility());  // no cloud plan

        // The password dialog has three fields: old password, new password and its repeat.
        hub.findViewById(R.id.host_password_item).performClick();
        Dialog d = dialog();
        type(d, R.id.first_edit, "000000");
        type(d, R.id.second_edit, "Cam2024x");
        type(d, R.id.third_edit, "Cam2024x");
        // rightText is the dialog's confirm button here and in the other dialogs of these tests.
        d.findViewById(R.id.rightText).performClick();
        untilToast(hub, R.string.old_password_wrong);
        // A wrong old password leaves the dialog open, so only the first field is retyped before
        // confirming again.
        assertTrue(d.isShowing());
        type(d, R.id.first_edit, "888888");
        d.findViewById(R.id.rightText).performClick();
        // The finally block puts the camera's password back even when an assertion fails, since
        // the other tests connect with 888888.
        try {
            untilToast(hub, R.string.operation_success);
            // The server keeps the device password encrypted, so it is decrypted before comparing
            // with the new one.
            assertEquals("Cam2024x", AesUtils.decryptSecondary(listed(token, CAM).get("pwd").getAsString()));
            // The local database row must carry the new password as well.
            assertTrue(DatabaseHelper.getInstance(app).getDevices(0).stream().anyMatch(h -> "Cam2024x".equals(((HostDevBean) h).pw)));
        } finally {
            // The registered interface is cleared before the command is sent straight through
            // IpCamManager.
            IpCamManager.getInstance().setIpCamInterFace(null);
            // Command 818 carrying the pair built from Cam2024x and 888888 goes directly to the
            // camera, without any screen.
            IpCamManager.getInstance().sendCmd(new CMD_Head(CAM, 0, 818, IoCtrl.StringPair64.encode("Cam2024x", "888888")));
        }

        // The same bean is reused, now marked as a share with access 2; a new hub is built because
        // the rows are chosen when the screen is created.
        dev.isShareDevice = true;
        dev.access = 2;
        HostSetting00Activity shared = hub(dev);
        for (int row : new int[]{R.id.host_system_info_item, R.id.host_password_item, R.id.share_item, R.id.wifi_item, R.id.maintain_item}) {
            assertEquals(View.GONE, shared.findViewById(row).getVisibility());
        }
        assertEquals(View.VISIBLE, shared.findViewById(R.id.host_alarm_item).getVisibility());

        // The hub holds this same bean, so setting it offline now is seen by the tap that follows
        // without reopening the screen.
        dev.online = 0;
        shared.findViewById(R.id.host_alarm_item).performClick();
        untilToast(shared, R.string.status_offline);
        // Offline, the alarm row only shows the toast and starts no screen.
        assertEquals(null, shadowOf(shared).getNextStartedActivity());
    }

    @Test
    public void deleteRemovesTheDeviceFromServerDatabaseListAndPushMapping() throws Exception {
        HostDevBean dev = TestHosts.onlineDevice(app, token, CAM, "888888", "Porch");
        // Registers a push mapping for the camera on the server, as the app would after getting a
        // push token, and keeps its mid.
        Map<String, String> m = new HashMap<>();
        m.put("pkgname", app.getPackageName());
        m.put("token", "push-token");
        m.put("os", "1");
        m.put("did", CAM);
        String mid = TestHosts.post(ServerUrls.mappingUrl, m, null).get("mid").getAsString();
        // The mapping id is stored under the did plus _m, the preference the delete must clear.
        CommUtils.putPrefString(app, CAM + "_m", mid);
        // Gives HostFragment an adapter over the static device list, as the main screen would have
        // set it.
        HostFragment.hostAdapter = new HostRecyclerAdapter(app, HostFragment.devices);
        // The active network is given internet and validated capabilities, so the phone reports a
        // working connection to the delete flow.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);

        HostSetting00Activity hub = hub(dev);
        hub.findViewById(R.id.delete_button).performClick();
        dialog().findViewById(R.id.rightText).performClick();
        // The hub finishes once the delete is done, so waiting for that comes before the checks
        // below.
        until(hub::isFinishing);
        assertEquals(null, listed(token, CAM));
        assertFalse(inDatabase(app, CAM));
        assertFalse(HostFragment.devices.contains(dev));
        assertEquals("", CommUtils.getPrefString(app, CAM + "_m", ""));
        // The mapping ids in the database are removed later than the screen finishes, so they are
        // polled.
        until(() -> !DatabaseHelper.getInstance(app).getMappingIds().contains(mid));
        // Updating the removed mapping now gets status -1 from the server.
        assertEquals("-1", TestHosts.post(ServerUrls.updatePushUrl, Map.of("mid", mid, "ispush", "1"), null).get("status").getAsString());
    }

    @Test
    public void alarmSettingsReadAndWriteTheCameraAndThePushSwitchGoesThroughTheServer() throws Exception {
        HostDevBean dev = TestHosts.onlineDevice(app, token, CAM, "888888", "Porch");
        // A push token, an os value and a switch value of 1 are stored first, so the push switch
        // opens checked.
        CommUtils.putPrefString(app, "gcm_token", "push-token");
        CommUtils.putPrefString(app, "os", "1");
        CommUtils.putPrefInt(app, CAM + "_switch", 1);
        AlarmSettingActivity alarm = open(hub(dev), R.id.host_alarm_item, AlarmSettingActivity.class);
        until(() -> alarm.getString(R.string.medium_level).equals(text(alarm, R.id.sensitivityTxt)));  // 807: 50
        until(() -> alarm.getString(R.string.low_level).equals(text(alarm, R.id.modeTxt)));           // 33281: 1
        alarm.findViewById(R.id.sensitivityLayout).performClick();
        Dialog d = dialog();
        ((ListView) d.findViewById(R.id.listView)).performItemClick(null, 3, 3);
        // Row 3 of the sensitivity list is confirmed; the screen then shows the high level.
        d.findViewById(R.id.rightText).performClick();
        untilToast(alarm, R.string.set_succeed);
        assertEquals(alarm.getString(R.string.high_level), text(alarm, R.id.sensitivityTxt));
        // the camera has reported no duration yet: 30 s is still a change
        alarm.findViewById(R.id.durationLayout).performClick();
        Dialog durations = dialog();
        ((ListView) durations.findViewById(R.id.listView)).performItemClick(null, 3, 3);
        durations.findViewById(R.id.rightText).performClick();
        // Row 3 of the duration list appears as 30s once the camera accepts it.
        until(() -> "30s".equals(text(alarm, R.id.durationTxt)));

        SwitchButton push = alarm.findViewById(R.id.pushSwitch);
        assertTrue(push.isChecked());
        // setChecked fires the switch's listener, which writes 0 to the did plus _switch
        // preference.
        push.setChecked(false);
        until(() -> CommUtils.getPrefInt(app, CAM + "_switch") == 0);
        // Turning push off keeps the stored mapping id.
        assertFalse(CommUtils.getPrefString(app, CAM + "_m", "").isEmpty());

        // A fresh screen shows what the camera kept (high sensitivity) and what the preference
        // kept (switch off).
        AlarmSettingActivity again = open(hub(dev), R.id.host_alarm_item, AlarmSettingActivity.class);
        until(() -> again.getString(R.string.high_level).equals(text(again, R.id.sensitivityTxt)));
        assertFalse(((SwitchButton) again.findViewById(R.id.pushSwitch)).isChecked());
    }

    @Test
    public void systemInfoShowsTheCameraRenamesItWithTheServerAndOffersNewerFirmware() throws Exception {
        // The server offers version 9.0.0 for the model the camera reports, so the screen can show
        // the upgrade row once both are read.
        TestHosts.server().setFirmware("STANDIN-IPC", "9.0.0");
        HostDevBean dev = TestHosts.onlineDevice(app, token, CAM, "888888", "Porch");
        SystemInfoActivity info = open(hub(dev), R.id.host_system_info_item, SystemInfoActivity.class);
        until(() -> "STANDIN-IPC".equals(text(info, R.id.system_info_model)));
        until(() -> info.findViewById(R.id.system_info_upgrade).getVisibility() == View.VISIBLE);

        // system_info_pwd is the field that holds the device name on this screen.
        EditText name = info.findViewById(R.id.system_info_pwd);
        // An empty name gives only the input tip toast; the name is not sent.
        name.setText("");
        info.findViewById(R.id.system_info_name_edit).performClick();
        untilToast(info, R.string.device_info_input_name_tip);
        name.setText("Garage");
        info.findViewById(R.id.system_info_name_edit).performClick();
        untilToast(info, R.string.device_info_modify_success);
        // The bean the hub was opened with is renamed in memory at once.
        assertEquals("Garage", dev.name);
        // The server's list is polled; an exception, such as the entry not being found yet, counts
        // as not yet renamed.
        until(() -> {
            try {
                return "Garage".equals(listed(token, CAM).get("name").getAsString());
            } catch (Exception e) {
                return false;
            }
        });

        // Confirming the upgrade shows the progress view.
        info.findViewById(R.id.system_info_upgrade).performClick();
        dialog().findViewById(R.id.rightText).performClick();
        until(() -> info.findViewById(R.id.system_info_progress).getVisibility() == View.VISIBLE);
    }

    @Test
    public void timeZoneIsReadFromTheCameraAndSet() throws Exception {
        HostDevBean dev = TestHosts.onlineDevice(app, token, CAM, "888888", "Porch");
        TimeZoomSettingActivity tz = open(hub(dev), R.id.time_zoom_item, TimeZoomSettingActivity.class);
        // Waits until the camera's time zone has been read and shown.
        until(() -> text(tz, R.id.timezone_text).startsWith("GMT"));
        // Row r shows GMT(r-11): the test picks row 8 (GMT-3), or row 10 (GMT-1) when GMT-3 is
        // already set, so the choice always differs from the current zone.
        int other = "GMT-3".equals(text(tz, R.id.timezone_text)) ? 10 : 8;  // list rows: GMT-11 .. GMT+12
        ((ListView) tz.findViewById(R.id.tz_listview)).performItemClick(null, other, other);
        untilToast(tz, R.string.set_succ);
        // A successful set closes the screen.
        assertTrue(tz.isFinishing());
        TimeZoomSettingActivity again = open(hub(dev), R.id.time_zoom_item, TimeZoomSettingActivity.class);
        // Reopened, the screen reads the zone back from the camera: row 8 gives "GMT" + (8 - 11),
        // that is GMT-3.
        until(() -> ("GMT" + (other - 11)).equals(text(again, R.id.timezone_text)));
    }

    @Test
    public void volumeIsReadFromTheCameraAndSaved() throws Exception {
        HostDevBean dev = TestHosts.onlineDevice(app, token, CAM, "888888", "Porch");
        VolumeSettingActivity vol = open(hub(dev), R.id.volume_item, VolumeSettingActivity.class);
        // The loading dialog closes once the camera's volumes have arrived.
        until(() -> !dialog().isShowing());
        // Chooses 30 or 80, whichever differs from the current speaker volume, so the readback
        // proves a change.
        int speaker = Integer.parseInt(text(vol, R.id.speaker_text)) == 80 ? 30 : 80;
        SeekBar bar = vol.findViewById(R.id.speaker_seekbar);
        bar.setProgress(speaker);
        // setProgress does not simulate lifting a finger, so the listener method that sends the
        // volume is called directly.
        vol.onStopTrackingTouch(bar);
        untilToast(vol, R.string.LOOK_HISTORY_SUCCEED);
        VolumeSettingActivity again = open(hub(dev), R.id.volume_item, VolumeSettingActivity.class);
        until(() -> String.valueOf(speaker).equals(text(again, R.id.speaker_text)));
    }

    @Test
    public void wifiListsTheCamerasNetworksAndJoinsOne() throws Exception {
        HostDevBean dev = TestHosts.onlineDevice(app, token, CAM, "888888", "Porch");
        WifiSettingActivity wifi = open(hub(dev), R.id.wifi_item, WifiSettingActivity.class);
        // Waits for the camera's current network name before reading it.
        until(() -> !text(wifi, R.id.ssid_text).isEmpty());
        String current = text(wifi, R.id.ssid_text);
        ListView list = wifi.findViewById(R.id.listview_wifi);
        // The first listed network; its data holds the name, ended by a NUL byte.
        IoCtrl.Header36Fields other = (IoCtrl.Header36Fields) list.getAdapter().getItem(0);
        list.performItemClick(null, 0, 0);
        Dialog d = dialog();
        type(d, R.id.password_edit, "secret-wifi");
        d.findViewById(R.id.rightText).performClick();
        untilToast(wifi, R.string.congin_success);
        // The joined name is decoded up to the first NUL and must be shown as the current network.
        String joined = IoCtrl.decodeUtf8UntilNul(other.data);
        assertEquals(joined, text(wifi, R.id.ssid_text));
        // The first listed network is not the one the camera was on, so the join is a real change.
        assertFalse(joined.equals(current));
        WifiSettingActivity again = open(hub(dev), R.id.wifi_item, WifiSettingActivity.class);
        until(() -> joined.equals(text(again, R.id.ssid_text)));
    }

    @Test
    public void storageShowsTheCardAndFormatsIt() throws Exception {
        HostDevBean dev = TestHosts.onlineDevice(app, token, CAM, "888888", "Porch");
        StorageSettingActivity st = open(hub(dev), R.id.storage_item, StorageSettingActivity.class);
        // Waits for the card's total size read from the camera.
        until(() -> "30.00 GB".equals(text(st, R.id.text_sdcard_totalsize)));
        st.findViewById(R.id.button_format).performClick();
        dialog().findViewById(R.id.rightText).performClick();
        untilToast(st, R.string.text_format_success);
        // After formatting, used space is 0.00 GB and all 30.00 GB are free.
        until(() -> "0.00 GB".equals(text(st, R.id.text_sdcard_usedsize)));
        assertEquals("30.00 GB", text(st, R.id.text_sdcard_freesize));
    }

    @Test
    public void maintenanceResetsTheCameraAfterConfirming() throws Exception {
        HostDevBean dev = TestHosts.onlineDevice(app, token, CAM, "888888", "Porch");
        MaintainDeviceActivity m = open(hub(dev), R.id.maintain_item, MaintainDeviceActivity.class);
        // leftText cancels the reset dialog, so nothing is sent before the format is confirmed.
        m.findViewById(R.id.item_reset).performClick();
        dialog().findViewById(R.id.leftText).performClick();
        m.findViewById(R.id.item_format).performClick();
        dialog().findViewById(R.id.rightText).performClick();
        untilToast(m, R.string.ipc_setting_success);
        // Clears the toasts so the wait below cannot pass on the success toast of the format.
        ShadowToast.reset();
        m.findViewById(R.id.item_reset).performClick();
        dialog().findViewById(R.id.rightText).performClick();
        untilToast(m, R.string.ipc_setting_success);
    }

    @Test
    public void hotspotButtonKeepsItsStateWhenThePhoneRefuses() {
        // Built without extras; this screen opens on its own, not from the hub.
        OpenWifiActivity w = Robolectric.buildActivity(OpenWifiActivity.class).setup().get();
        ((EditText) w.findViewById(R.id.et_ssid)).setText("Cam-AP");
        // Checking no password leaves the hotspot open, so only the name is filled.
        w.findViewById(R.id.cb_nopass).performClick();
        w.findViewById(R.id.bt_toggle).performClick();
        // this phone lets no app switch the hotspot: the button still offers to turn it on
        assertEquals("打开热点", text(w, R.id.bt_toggle));
    }

    @Test
    public void motionTrackingSwitchIsReadAndSet() throws Exception {
        HostDevBean dev = TestHosts.onlineDevice(app, token, CAM, "888888", "Porch");
        MoveTrackerActivity mt = open(hub(dev), R.id.move_track_item, MoveTrackerActivity.class);
        // The switch is read once the loading dialog closes.
        until(() -> !dialog().isShowing());
        SwitchButton sw = mt.findViewById(R.id.switch_tracker);
        // Flips the current state, so the readback proves the camera kept the change.
        boolean on = !sw.isChecked();
        sw.setChecked(on);
        untilToast(mt, R.string.ipc_setting_success);
        MoveTrackerActivity again = open(hub(dev), R.id.move_track_item, MoveTrackerActivity.class);
        until(() -> !dialog().isShowing());
        assertEquals(on, ((SwitchButton) again.findViewById(R.id.switch_tracker)).isChecked());
    }

    @Test
    public void nightModeIsReadAndSet() throws Exception {
        HostDevBean dev = TestHosts.onlineDevice(app, token, CAM, "888888", "Porch");
        NightModeActivity n = open(hub(dev), R.id.night_mode_item, NightModeActivity.class);
        until(() -> !dialog().isShowing());
        // rl_image2 selects the second night mode.
        n.findViewById(R.id.rl_image2).performClick();
        untilToast(n, R.string.setsuccess);
        NightModeActivity again = open(hub(dev), R.id.night_mode_item, NightModeActivity.class);
        until(() -> !dialog().isShowing());
        // mode 2 read back: the buttons of modes 1 and 3 are drawn unselected, mode 2's is left selected
        assertEquals(R.drawable.roundbutton_unselected, shadowOf(((ImageButton) again.findViewById(R.id.ib_image3)).getDrawable()).getCreatedFromResId());
        // Mode 2's button was not redrawn with the unselected drawable.
        assertFalse(R.drawable.roundbutton_unselected == shadowOf(((ImageButton) again.findViewById(R.id.ib_image2)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void recordModeAndAPlanAreSetOnTheCamera() throws Exception {
        HostDevBean dev = TestHosts.onlineDevice(app, token, CAM, "888888", "Porch");
        HostSetting00Activity hub = hub(dev);
        hub.findViewById(R.id.record_item).performClick();
        // The controller is kept so the screen can be paused and resumed later, as when returning
        // from the plan screen.
        ActivityController<RecordModeActivity> screen = Robolectric.buildActivity(RecordModeActivity.class, shadowOf(hub).getNextStartedActivity()).setup();
        RecordModeActivity rm = screen.get();
        until(() -> !dialog().isShowing());
        // Selecting the third mode is confirmed by the camera's reply.
        rm.findViewById(R.id.mode_three_layout).performClick();
        untilToast(rm, R.string.operation_success);

        Recorde_Plane_Activity plan = open(rm, R.id.plan_entry_layout, Recorde_Plane_Activity.class);
        plan.findViewById(R.id.plane_start_time).performClick();
        // Start time hour row 8 and minute row 2, shown as 08:30.
        pick(plan, 8, 2);
        plan.findViewById(R.id.plane_end_time).performClick();
        // An end time of 00:00 is refused with the recordplanehoure message dialog instead of
        // being set.
        pick(plan, 0, 0);
        assertEquals(plan.getString(R.string.recordplanehoure), ((TextView) dialog().findViewById(R.id.messageText)).getText().toString());
        plan.findViewById(R.id.plane_end_time).performClick();
        pick(plan, 18, 0);
        assertEquals("08:30", text(plan, R.id.plane_start_text));
        // Commits the plan from the action bar menu; the plan screen then finishes.
        shadowOf(plan).clickMenuItem(R.id.camera_recordplane_menu_commit);
        until(plan::isFinishing);
        // Robolectric does not deliver results by itself, so RESULT_OK is handed to the record
        // mode screen for the intent it started.
        shadowOf(rm).receiveResult(shadowOf(rm).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // Pausing and resuming makes the screen read the plans again, which fills the static
        // planList.
        screen.pause().resume();
        until(() -> RecordModeActivity.planList.size() == 1);
        IoCtrl.CmdHeaderFields p = RecordModeActivity.planList.get(0);
        // The plan's four fields are start hour, start minute, end hour and end minute: 8, 30, 18,
        // 0.
        assertEquals("8:30-18:0", p.subType + ":" + p.param1 + "-" + p.param2 + ":" + p.param3);
    }

    /** The share list of the device as DeviceShareActivity opens it from the hub. */
    private DeviceShareActivity shares(HostDevBean dev) {
        return open(hub(dev), R.id.share_item, DeviceShareActivity.class);
    }

    static String login(String name) throws Exception {
        // The account is created first, since login needs a registered account.
        TestHosts.registeredAccount(name, TestHosts.PASSWORD);
        Map<String, String> p = new HashMap<>();
        p.put("appkey", "com.tortarix.ipcam.android");
        p.put("secret", "YOUR_APP_SECRET");
        p.put("name", name);
        // The server expects the password encrypted with encryptSecondary, like the device ids it
        // returns.
        p.put("pwd", AesUtils.encryptSecondary(TestHosts.PASSWORD));
        return TestHosts.post(ServerUrls.loginUrl, p, null).getAsJsonObject("data").get("token").getAsString();
    }

    /** The row of the share list that shows account. */
    static View row(RecyclerView list, String account) throws InterruptedException {
        // Waits for the share list to load at least one row.
        until(() -> list.getAdapter().getItemCount() > 0);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            int at = i;
            // RecyclerView only binds rows near the visible area, so each position is scrolled to
            // and waited for before its view is read.
            list.scrollToPosition(at);
            until(() -> list.findViewHolderForAdapterPosition(at) != null);
            View row = list.findViewHolderForAdapterPosition(at).itemView;
            if (account.contentEquals(((TextView) row.findViewById(R.id.share_user_text)).getText())) {
                return row;
            }
        }
        // Fails with the account's name when no row shows it.
        throw new AssertionError(account + " is not listed");
    }

    /** The access the account server lists for account's share of CAM, 0 when not shared. */
    private int sharedAccess(String account) throws Exception {
        // The server's share list for CAM gives each account's email and access level.
        for (JsonElement u : TestHosts.post(ServerUrls.shareUserListUrl, Map.of("token", token, "did", CAM), null).getAsJsonArray("data")) {
            if (account.equals(u.getAsJsonObject().get("email").getAsString())) {
                return u.getAsJsonObject().get("access").getAsInt();
            }
        }
        return 0;
    }

    @Test
    public void shareListChangesAnAccountsAccessAndRevokesIt() throws Exception {
        HostDevBean dev = TestHosts.onlineDevice(app, token, CAM, "888888", "Porch");
        String friend = "friend49@example.com";
        // The friend's account must exist before the share; its token is not needed here.
        login(friend);
        // The share is made on the server directly with access 1, so the list has a row to change.
        TestHosts.post(ServerUrls.deviceShareUrl, Map.of("token", token, "did", CAM, "pwd", "888888", "toAccount", friend,
                "deviceId", dev.remoteId, "access", "1"), null);
        DeviceShareActivity share = shares(dev);
        RecyclerView list = share.findViewById(R.id.recycle_dev_shared_list);
        // Tapping the row opens the access dialog; row 1 of its list is confirmed and the server
        // then reports access 2.
        row(list, friend).performClick();
        Dialog d = dialog();
        ((ListView) d.findViewById(R.id.listView)).performItemClick(null, 1, 1);
        d.findViewById(R.id.rightText).performClick();
        untilToast(share, R.string.set_success);
        assertEquals(2, sharedAccess(friend));

        // Each row has its own delete button; after confirming, the server lists no share for the
        // account.
        row(list, friend).findViewById(R.id.bt_delete_account).performClick();
        dialog().findViewById(R.id.rightText).performClick();
        untilToast(share, R.string.share_delete_success);
        assertEquals(0, sharedAccess(friend));
    }

    @Test
    public void qrCodeCarriesTheServersShareCodeThatAnotherAccountCanBind() throws Exception {
        HostDevBean dev = TestHosts.onlineDevice(app, token, CAM, "888888", "Porch");
        DeviceShareQrcodeActivity qr = open(shares(dev), R.id.rl_device_share_add, DeviceShareQrcodeActivity.class);
        ImageView image = qr.findViewById(R.id.share_qrcode_image_view);
        // The QR bitmap is drawn after the server's share code arrives.
        until(() -> image.getDrawable() instanceof BitmapDrawable);
        Bitmap bmp = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Pixels are copied into one int per pixel so ZXing can read the image as luminance.
        int[] px = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), px)))).getText();
        // The decoded text is encrypted JSON; after decrypting it holds the did, the access level
        // 2 and the device password.
        JsonObject code = JsonParser.parseString(AesUtils.decrypt(text)).getAsJsonObject();
        assertEquals(CAM, code.get("did").getAsString());
        assertEquals(2, code.get("access").getAsInt());
        assertEquals("888888", code.get("pwd").getAsString());

        Map<String, String> scan = new HashMap<>();
        // These six fields from the code are what another account sends to bind the share.
        for (String k : new String[]{"masterId", "did", "deviceId", "access", "time", "sign"}) {
            scan.put(k, code.get(k).getAsString());
        }
        scan.put("token", login("friend51@example.com"));
        // Status 0 means the server accepted the binding for the second account.
        assertEquals("0", TestHosts.post(ServerUrls.shareQrcodeUrl, scan, null).get("status").getAsString());
        // The refresh button is disabled once a code is shown.
        assertFalse(qr.findViewById(R.id.refresh_qrcode_button).isEnabled());
        // a reply that is not JSON shows the request error
        ((Handler) ReflectionHelpers.getField(qr, "handler")).obtainMessage(0, "<html>Bad Gateway</html>").sendToTarget();
        // A reply the screen cannot parse as JSON ends in the request error toast.
        untilToast(qr, R.string.request_error);
    }

    /** The doorbell's settings as the device row's settings button opens them. */
    private DoorbellSettingActivity doorbell(HostDevBean bell) {
        return settings(DoorbellSettingActivity.class, bell);
    }

    @Test
    public void doorbellSettingsReadTheDoorbellOpenItsScreensAndDeleteIt() throws Exception {
        HostDevBean bell = TestHosts.onlineDevice(app, token, BELL, "888888", "Door");
        // The delete at the end of the test updates the main list through this adapter.
        HostFragment.hostAdapter = new HostRecyclerAdapter(app, HostFragment.devices);
        DoorbellSettingActivity ds = doorbell(bell);
        // Waits until the doorbell's IP has been written into the bean, which shows its settings
        // have been read.
        until(() -> "127.0.0.1".equals(bell.dev_ip));
        VolumeSettingActivity vol = open(ds, R.id.doorbell_volume_Layout, VolumeSettingActivity.class);
        // The volume screen shows the bean's speaker volume at once, and hides the microphone row
        // for the doorbell.
        assertEquals(String.valueOf(bell.speaker_volume), text(vol, R.id.speaker_text));
        assertEquals(View.GONE, vol.findViewById(R.id.rlmic).getVisibility());
        StorageSettingActivity st = open(ds, R.id.sd_Layout, StorageSettingActivity.class);
        // The storage screen also shows the size read with the doorbell's settings, with no wait.
        assertEquals("30.00 GB", text(st, R.id.text_sdcard_totalsize));
        // a camera's alarm screen has read motion detection on; the doorbell's shows it off and
        // sends it off with a new sensitivity
        AlarmSettingActivity camAlarm = open(hub(TestHosts.onlineDevice(app, token, CAM, "888888", "Porch")), R.id.host_alarm_item, AlarmSettingActivity.class);
        // The camera's alarm screen is opened first and its motion switch read as on.
        until(() -> ((SwitchButton) camAlarm.findViewById(R.id.motionSwitch)).isChecked());
        AlarmSettingActivity alarm = open(ds, R.id.doorbellsetting_alarmsetting_layout, AlarmSettingActivity.class);
        alarm.findViewById(R.id.sensitivityLayout).performClick();
        Dialog d = dialog();
        ((ListView) d.findViewById(R.id.listView)).performItemClick(null, 3, 3);
        d.findViewById(R.id.rightText).performClick();
        untilToast(alarm, R.string.set_succeed);
        // Opening the doorbell settings again reads the doorbell's values into the same bean, so
        // its pir_level is polled.
        doorbell(bell);
        until(() -> bell.pir_level == 0);
        // open only checks that the time zone screen is the one started.
        open(ds, R.id.doorbellsetting_timezone_Layout, TimeZoomSettingActivity.class);

        ds.findViewById(R.id.doorbell_remove_btn).performClick();
        dialog().findViewById(R.id.rightText).performClick();
        // The screen finishes after the delete, so the checks follow the wait.
        until(ds::isFinishing);
        assertEquals(null, listed(token, BELL));
        assertFalse(inDatabase(app, BELL));
        assertFalse(HostFragment.devices.contains(bell));
    }

    @Test
    public void doorbellSystemInfoShowsTheDoorbellAndResetsIt() throws Exception {
        HostDevBean bell = TestHosts.onlineDevice(app, token, BELL, "888888", "Door");
        DoorbellSettingActivity ds = doorbell(bell);
        // Waits until the doorbell's system version has been read into the bean, which the system
        // info screen shows.
        until(() -> bell.sys_ver != null);
        DoorbellSystemInfoActivity info = open(ds, R.id.systeminfo_Layout, DoorbellSystemInfoActivity.class);
        assertTrue(text(info, R.id.sys_version_txt).startsWith("1.0."));
        assertEquals("127.0.0.1", text(info, R.id.ip_txt));
        info.findViewById(R.id.system_info_reset_txt).performClick();
        dialog().findViewById(R.id.rightText).performClick();
        // Confirming the reset shows the progress layout.
        until(() -> info.findViewById(R.id.system_info_progress_layout).getVisibility() == View.VISIBLE);
        // a doorbell that is no longer in the list: the screen closes
        Intent gone = new Intent(app, DoorbellSystemInfoActivity.class).putExtra("_did", "AIOT-150099-GONEA");
        // create() is enough: a did that is not in the device list makes the screen finish
        // straight away.
        assertTrue(Robolectric.buildActivity(DoorbellSystemInfoActivity.class, gone).create().get().isFinishing());
    }
}
