/*
 * Runs the cloud recording switch end to end under the Chinese locale. A logged-in account gets
 * one camera bound, given a cloud plan and brought online. The settings hub for that camera shows
 * the cloud record row, and clicking it starts CloudRecordActivity. Turning the switch on must
 * show the success toast and set recordSwitch to 1 on the server. After the plan is removed,
 * turning it off must be refused: the switch flips back on and the server value stays at 1.
 */
package com.tortarix.ipcam.android.cloudstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.kyleduo.switchbutton.SwitchButton;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.TestHosts;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.device.settings.HostSetting00Activity;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import app.crypto.config.AesUtils;
import app.crypto.config.ServerUrls;

/** The cloud recording switch, from the settings hub (which offers it in Chinese for a device with a plan). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh")
public class CloudRecordActivityTest {
    /**
     * Also written to ipcam.devices by ownCameras, so the camera SDK knows only this device;
     * tearDown clears that property.
     */
    private static final String CAM = "AIOT-000054-TESTS";

    @After
    public void tearDown() {
        System.clearProperty("ipcam.devices");
        HostSetting00Activity.isForeground = 0; // the hub left open here is not closed
    }

    /**
     * Reads the device list for token and returns CAM's recordSwitch as a string. Each uid is
     * decrypted before comparing, because the server lists them encrypted. Returns null when CAM
     * is not listed.
     */
    private static String recordSwitch(String token) throws Exception {
        for (var e : TestHosts.post(ServerUrls.queryDevicesUrl, Map.of("token", token), null).getAsJsonArray("data")) {
            if (CAM.equals(AesUtils.decryptSecondary(e.getAsJsonObject().get("uid").getAsString()))) {
                return e.getAsJsonObject().get("recordSwitch").getAsString();
            }
        }
        return null;
    }

    @Test
    public void cloudRecordingSwitchIsSetOnTheServerAndPutBackWhenRefused() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TestHosts.ownCameras(CAM);
        HostFragment.devices.clear();
        String token = TestHosts.loggedIn(app, "cloud@example.com", TestHosts.PASSWORD);
        TestHosts.boundDevice(token, CAM, "888888", "Den");
        TestHosts.server().setCloudPlan(CAM, true);
        HostDevBean dev = TestHosts.onlineDevice(app, token, CAM, "888888", "Den");
        // hostName and dev_type come from the bean that onlineDevice built, so the hub opens with
        // the device's server-side name and type.
        Intent intent = new Intent(app, HostSetting00Activity.class).putExtra("_did", CAM).putExtra("hostName", dev.name).putExtra("dev_type", dev.dev_type);
        HostSetting00Activity hub = Robolectric.buildActivity(HostSetting00Activity.class, intent).setup().get();
        View row = hub.findViewById(R.id.cloud_record_item);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        // Builds the screen from the intent the row click started, as the system would.
        CloudRecordActivity cloud = Robolectric.buildActivity(CloudRecordActivity.class, shadowOf(hub).getNextStartedActivity()).setup().get();
        SwitchButton recording = cloud.findViewById(R.id.cloud_record_s);
        recording.setChecked(true);
        // waitFor keeps idling the main looper so the server's reply is handled and the toast
        // appears.
        assertTrue(TestHosts.waitFor(() -> cloud.getString(R.string.operation_success).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("1", recordSwitch(token));

        TestHosts.server().setCloudPlan(CAM, false);
        recording.setChecked(false);
        // The refused call puts the switch back on; waitFor polls until that happens.
        assertTrue(TestHosts.waitFor(() -> recording.isChecked()));
        // The toast carries the server's refusal message as given, not a localized string.
        assertEquals("no cloud plan for this device", ShadowToast.getTextOfLatestToast());
        assertEquals("1", recordSwitch(token));
    }
}
