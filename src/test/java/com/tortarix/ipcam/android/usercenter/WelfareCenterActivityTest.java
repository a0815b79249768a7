/*
 * Logs into the app under the zh-rCN locale, opens the Me tab and taps the rewards row, then
 * checks what that tap does. meTab signs an account in against the TestHosts server and binds one
 * camera named "Garage" when asked. It waits for HostFragment's device list, switches to the Me
 * tab and clicks the row. Each test then reads what the click started: either
 * WelfareCenterActivity with its WebView page, or a dialog. tearDown clears the ipcam.devices
 * system property after each test.
 */
package com.tortarix.ipcam.android.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.TestHosts;
import com.tortarix.ipcam.android.mains.MainActivity;
import com.tortarix.ipcam.android.mains.fragment.CloudNotifyFragmentTest;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.crypto.config.ServerUrls;
import app.util.AppPrefs;

/** The rewards row shows in the Chinese UI only (PersonFragment), so these run there. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class WelfareCenterActivityTest {
    static final String CAM = "AIOT-150020-GIFTA";
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestHosts.ownCameras(CAM);
        TestHosts.newProcess();
    }

    @After
    public void tearDown() {
        System.clearProperty("ipcam.devices");
    }

    /**
     * Returns the main activity with the rewards row already clicked, so callers only inspect the
     * result of that click.
     */
    private MainActivity meTab(String account, boolean withCamera) throws Exception {
        TestHosts.server();
        String token = TestHosts.loggedIn(app, account, TestHosts.PASSWORD);
        if (withCamera) {
            TestHosts.boundDevice(token, CAM, "888888", "Garage");
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls until HostFragment's static device list holds exactly the bound camera (1) or
        // nothing (0), so the tab and click below see the final device state.
        assertTrue(TestHosts.waitFor(() -> HostFragment.devices.size() == (withCamera ? 1 : 0)));
        // Switches tabs by the localized label text, which is why the class runs with the zh-rCN
        // qualifier.
        CloudNotifyFragmentTest.clickText(main.findViewById(R.id.bottom_tab_bar), app.getString(R.string.tab_me));
        // The row exists only once the Me fragment has been inflated, so it is polled for before
        // its visibility is asserted and it is clicked.
        assertTrue(TestHosts.waitFor(() -> main.findViewById(R.id.welfareLayout) != null));
        assertEquals(View.VISIBLE, main.findViewById(R.id.welfareLayout).getVisibility());
        main.findViewById(R.id.welfareLayout).performClick();
        return main;
    }

    @Test
    public void rewardsPageShowsPointsAndTheAdStandInGivesNone() throws Exception {
        MainActivity main = meTab("welfare@example.com", true);
        // The intent the click started; its extras carry over when the activity is built from it
        // below.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(WelfareCenterActivity.class.getName(), open.getComponent().getClassName());
        WelfareCenterActivity welfare = Robolectric.buildActivity(WelfareCenterActivity.class, open).setup().get();
        WebView web = welfare.findViewById(R.id.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        // The page is requested from the auth host's welfareCenter path with the account's data in
        // the payload query parameter.
        assertTrue(url, url.startsWith(ServerUrls.authHost + "/backstage/welfareCenter?payload="));
        // Fetching the same URL from the test server shows the page the WebView would render: zero
        // points and the camera name bound in meTab.
        String page = TestHosts.fetch(url);
        assertTrue(page, page.contains("points: 0") && page.contains("Garage"));
        // The page reaches the app through the JavaScript interface registered under the name
        // "webkit".
        WelfareCenterActivity.JsBridge bridge = (WelfareCenterActivity.JsBridge) shadowOf(web).getJavascriptInterface("webkit");
        String token = AppPrefs.getPref(app, "token");
        // One call with well-formed JSON and one with text that is not JSON; neither may grant
        // points or fail the test.
        bridge.showAd("{\"wcId\":\"1\"}");
        bridge.showAd("not json");
        // Runs main-looper work posted within the next second, such as the ad's error callback,
        // before the session and points are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // no ad, so no reward: no change request, the session stays
        assertEquals(token, AppPrefs.getPref(app, "token"));
        // A second fetch still shows zero points, so no reward reached the server.
        assertTrue(TestHosts.fetch(url).contains("points: 0"));
    }

    @Test
    public void rewardsNeedAnOwnCamera() throws Exception {
        MainActivity main = meTab("welfarenone@example.com", false);
        // Null means the click started no activity when the account has no camera.
        assertNull(shadowOf(main).getNextStartedActivity());
        // Instead, the latest dialog's message text must be the no-device tip.
        assertEquals(app.getString(R.string.no_device_tips), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageText)).getText().toString());
    }
}
