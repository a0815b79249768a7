package com.tortarix.ipcam.android.mains.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.TestHosts;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.mains.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.crypto.config.AesUtils;
import app.crypto.config.ServerUrls;

import app.db.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class HostFragmentTest {
    static final String CAM = "AIOT-110001-HOSTA", CAM2 = "AIOT-110002-HOSTB", CAM3 = "AIOT-110003-HOSTC";
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File f = File.createTempFile("ipcam-devices", ".properties");
        Files.writeString(f.toPath(), "did." + CAM + "=888888\ndid." + CAM2 + "=cam12345\ndid." + CAM3 + "=cam12345\n");
        System.setProperty("ipcam.devices", f.getPath());
        HostFragment.devices.clear();
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        IpCamManager.getInstance().unInitsdk();
    }

    @After
    public void tearDown() {
        System.clearProperty("ipcam.devices");
    }

    @Test
    public void listLoadsSyncsAndConnectsTheAccountsDevices() throws Exception {
        String token = TestHosts.loggedIn(app, "hostlist@example.com", "Passw0rd1");
        TestHosts.boundDevice(token, CAM, "888888", "Garden");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(TestHosts.waitFor(() -> HostFragment.findDevice(CAM) != null && HostFragment.findDevice(CAM).online == 2));
        List<HostDevBean> rows = DatabaseHelper.getInstance(app).getDevices(0);
        assertEquals(CAM, rows.get(0).did);
        assertTrue(TestHosts.waitFor(() -> rowShows(main, "Garden", app.getString(R.string.cam_status_online))));
        // pull to refresh: a device bound meanwhile on the server joins the list
        TestHosts.boundDevice(token, CAM2, "cam12345", "Porch");
        ((SmartRefreshLayout) main.findViewById(R.id.refresh_layout)).autoRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(TestHosts.waitFor(() -> rowShows(main, "Porch", app.getString(R.string.cam_status_online))));
        assertEquals(2, DatabaseHelper.getInstance(app).getDevices(0).size());
    }

    @Test
    public void rejectedLoginAsksForThePasswordAgain() throws Exception {
        String token = TestHosts.loggedIn(app, "hostpwd@example.com", "Passw0rd1");
        TestHosts.boundDevice(token, CAM3, "oldpass", "Porch");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(TestHosts.waitFor(() -> rowShows(main, "Porch", app.getString(R.string.cam_status_connecting))));
        clickRow(main, "Porch", R.id.host_list_item_detail);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.wrong_password_reenter), ((TextView) prompt.findViewById(R.id.titleText)).getText().toString());
        ((EditText) prompt.findViewById(R.id.password_edit)).setText("cam12345");
        prompt.findViewById(R.id.rightText).performClick();
        assertTrue(TestHosts.waitFor(() -> rowShows(main, "Porch", app.getString(R.string.cam_status_online))));
        assertEquals("cam12345", ((HostDevBean) DatabaseHelper.getInstance(app).getDevices(0).get(0)).pw);
        assertTrue(TestHosts.waitFor(() -> "cam12345".equals(serverPassword(token, CAM3))));
    }

    /** The device password as the server lists it for the account of token, or null. */
    static String serverPassword(String token, String did) {
        try {
            Map<String, String> p = new HashMap<>();
            p.put("token", token);
            p.put("did", "");
            p.put("type", "");
            for (JsonElement e : TestHosts.post(ServerUrls.queryDevicesUrl, p, null).getAsJsonArray("data")) {
                if (did.equals(AesUtils.decryptSecondary(e.getAsJsonObject().get("uid").getAsString()))) {
                    return AesUtils.decryptSecondary(e.getAsJsonObject().get("pwd").getAsString());
                }
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void clickRow(Activity a, String name, int viewId) {
        RecyclerView list = a.findViewById(R.id.host_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView n = list.getChildAt(i).findViewById(R.id.tv_devicename);
            if (n != null && name.equals(n.getText().toString())) {
                list.getChildAt(i).findViewById(viewId).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    static boolean rowShows(Activity a, String name, String status) {
        RecyclerView list = a.findViewById(R.id.host_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView n = row.findViewById(R.id.tv_devicename), s = row.findViewById(R.id.tv_offline);
            if (n != null && s != null && name.equals(n.getText().toString()) && status.equals(s.getText().toString())) {
                return true;
            }
        }
        return false;
    }
}
