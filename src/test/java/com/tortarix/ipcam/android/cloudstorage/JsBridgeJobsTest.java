/*
 * Drives the JavaScript interfaces that two web-page screens register on their WebViews, calling
 * them the way page script would, and checks what the app does in response. setUp gives the
 * account two cameras, resets process state and logs in, keeping the token. Each test builds its
 * screen with Robolectric, takes the bridge object registered under "webkit" from the WebView's
 * shadow, and calls it through fromPage.
 */
package com.tortarix.ipcam.android.cloudstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.TestHosts;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.mains.LoginActivity;
import com.tortarix.ipcam.android.mains.MainActivity;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;
import com.tortarix.ipcam.android.usercenter.WelfareCenterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


import app.util.AppPrefs;

/** The pages' JS bridges, called as the page's script calls them (on a thread of their own). */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeJobsTest {
    /**
     * CAM is used by the welfare test and CAM2 by the mall test, so the two tests never share a
     * camera id.
     */
    private static final String CAM = "AIOT-170004-PUSHD", CAM2 = "AIOT-170005-PUSHE";
    private Application app;
    private String token;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestHosts.ownCameras(CAM, CAM2);
        TestHosts.newProcess();
        // The token is kept because the welfare test needs it to bind a camera to this account on
        // the server.
        token = TestHosts.loggedIn(app, "bridge@example.com", TestHosts.PASSWORD);
    }

    @After
    public void tearDown() {
        // System properties outlive a test in the same JVM, so ipcam.devices is cleared after each
        // one.
        System.clearProperty("ipcam.devices");
    }

    /**
     * Runs call on a new thread and joins it, so the bridge method runs off the main looper, as a
     * WebView bridge call does, and the test resumes only after it returns; any work the bridge
     * posts back to the main thread still has to be idled or waited for.
     */
    private static void fromPage(Runnable call) throws InterruptedException {
        Thread t = new Thread(call);
        t.start();
        t.join();
    }

    /** The welfare page reports points exchanged for a plan: the camera is told and the list is read again from the server. */
    @Test
    public void welfarePageReportsAnExchange() throws Exception {
        TestHosts.boundDevice(token, CAM, "888888", "Porch");
        Robolectric.buildActivity(MainActivity.class).setup();
        // The list loads devices asynchronously, and findDevice returns null until this camera has
        // arrived.
        assertTrue(TestHosts.waitFor(() -> HostFragment.findDevice(CAM) != null));
        HostDevBean dev = HostFragment.findDevice(CAM);
        WelfareCenterActivity welfare = Robolectric.buildActivity(WelfareCenterActivity.class,
                new Intent(app, WelfareCenterActivity.class).putExtra("payload", "p")).setup().get();
        WebView web = welfare.findViewById(R.id.webview);
        WelfareCenterActivity.JsBridge bridge = (WelfareCenterActivity.JsBridge) shadowOf(web).getJavascriptInterface("webkit");
        // The reload count is taken before the call, so the later check counts only the reload
        // caused by the exchange.
        int reloads = shadowOf(web).getReloadInvocations();
        // The server now reports a cloud plan for CAM, so the list read again after the exchange
        // carries a bucket for it.
        TestHosts.server().setCloudPlan(CAM, true);
        fromPage(() -> bridge.exchangeSuccess(CAM));
        // bucketName starts as an empty string and is filled only when the refreshed list is
        // applied to this same bean.
        assertTrue(TestHosts.waitFor(() -> !dev.bucketName.isEmpty()));
        assertEquals("0", dev.cloudstatus);
        assertEquals(reloads + 1, shadowOf(web).getReloadInvocations());
    }

    /** The mall page reports an expired session: the confirm logs out and opens the login screen. */
    @Test
    public void mallPageErrorLogsOut() throws Exception {
        CloudStorageActivity mall = Robolectric.buildActivity(CloudStorageActivity.class,
                new Intent(app, CloudStorageActivity.class).putExtra("did", CAM2).putExtra("dev_name", "Garden")).setup().get();
        WebView web = mall.findViewById(R.id.wv_cloud);
        // Runs the page-load client callbacks and then loads the last URL again, so the page is
        // fully loaded before its script calls the bridge.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        web.loadUrl(shadowOf(web).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        CloudStorageActivity.WebJsBridge bridge = (CloudStorageActivity.WebJsBridge) shadowOf(web).getJavascriptInterface("webkit");
        // -3 is the code this test passes for the expired session named in the doc comment above.
        fromPage(() -> bridge.onError(-3));
        // The bridge posts its dialog to the main thread, so the looper is idled before the dialog
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonText).performClick();
        assertTrue(TestHosts.waitFor(() -> AppPrefs.getPref(app, "token").isEmpty()));
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
