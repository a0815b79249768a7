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
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import app.crypto.config.ServerUrls;
import app.db.DatabaseHelper;
import app.util.AppPrefs;
import app.util.CommUtils;

/**
 * Device settings (J38-J53) from the settings hub that the device row's settings button and live view's menu open
 * (extras _did, hostName, dev_type), with the replacement account server and the stand-in camera SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsJobsTest {
    /** Cameras of these tests only (the stand-in's devices setting): settings change what a camera keeps. */
    static final String CAM = "AIOT-000014-TESTS", BELL = "YSKJA-000014-TESTS";
    private Context app;
    private String token;

    @Before
    public void setUp() throws Exception {
        File devices = File.createTempFile("settings-cams", ".properties");
        Files.writeString(devices.toPath(), "did." + CAM + "=888888\ndid." + BELL + "=888888\n");
        System.setProperty("ipcam.devices", devices.getPath());
        app = RuntimeEnvironment.getApplication();
        HostFragment.devices.clear();
        token = TestHosts.loggedIn(app);
    }

    @After
    public void tearDown() {
        System.clearProperty("ipcam.devices");
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The settings hub as the device row and live view's menu open it. */
    private HostSetting00Activity hub(HostDevBean dev) {
        Bundle b = new Bundle();
        b.putString("_did", dev.did);
        b.putString("hostName", dev.name);
        b.putString("dev_type", dev.dev_type);
        return start(HostSetting00Activity.class, new Intent(app, HostSetting00Activity.class).putExtras(b));
    }

    /** Taps the view and opens the screen it starts. */
    static <T extends Activity> T open(Activity from, int view, Class<T> cls) {
        from.findViewById(view).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return start(cls, next);
    }

    static void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        assertTrue(TestHosts.waitFor(condition));
    }

    static void untilToast(Context c, int text) throws InterruptedException {
        until(() -> c.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static void type(Dialog d, int field, String text) {
        ((EditText) d.findViewById(field)).setText(text);
    }

    @Test
    public void hubShowsRowsByCapabilityAndAccessAndChangesTheDevicePassword() throws Exception {
        HostDevBean dev = TestHosts.onlineDevice(app, token, CAM, "888888", "Porch");
        HostSetting00Activity hub = hub(dev);
        assertEquals(View.VISIBLE, hub.findViewById(R.id.move_track_item).getVisibility()); // capability 0x80
        assertEquals(View.VISIBLE, hub.findViewById(R.id.share_item).getVisibility());      // own device
        assertEquals(View.GONE, hub.findViewById(R.id.cloud_record_item).getVisibility());  // no cloud plan

        hub.findViewById(R.id.host_password_item).performClick();
        Dialog d = dialog();
        type(d, R.id.first_edit, "000000");
        type(d, R.id.second_edit, "Cam2024x");
        type(d, R.id.third_edit, "Cam2024x");
        d.findViewById(R.id.rightText).performClick();
        untilToast(hub, R.string.old_password_wrong);
        assertTrue(d.isShowing());
        type(d, R.id.first_edit, "888888");
        d.findViewById(R.id.rightText).performClick();
        try {
            untilToast(hub, R.string.operation_success);
            assertEquals("Cam2024x", dev.pw);
            assertTrue(DatabaseHelper.getInstance(app).getDevices(0).stream().anyMatch(h -> CAM.equals(((HostDevBean) h).did) && "Cam2024x".equals(((HostDevBean) h).pw)));
        } finally {
            com.ixrelor.ipcam.lib.control.IpCamManager.getInstance().sendCmd(new com.ixrelor.ipcam.lib.control.CMD_Head(CAM, 0, 818,
                    com.tortarix.ipcam.android.cmd.IoCtrl.StringPair64.encode("Cam2024x", "888888")));
        }

        dev.isShareDevice = true;
        dev.access = 2;
        HostSetting00Activity shared = hub(dev);
        for (int row : new int[]{R.id.host_system_info_item, R.id.host_password_item, R.id.share_item, R.id.wifi_item, R.id.maintain_item}) {
            assertEquals(View.GONE, shared.findViewById(row).getVisibility());
        }
        assertEquals(View.VISIBLE, shared.findViewById(R.id.host_alarm_item).getVisibility());
    }
}
