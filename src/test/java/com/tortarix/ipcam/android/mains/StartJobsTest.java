/*
 * Robolectric tests for app start and the main shell. They cover the splash terms gate and its
 * memory, the jump to MainActivity with a stored token, push setup for a phone brand, and the
 * terms links opening their web pages. They also cover the three main tabs and the back-key exit
 * dialog, camera connections across background and foreground, and the re-login prompt on network
 * return. Most tests start the splash through startSplash, which returns the intent the splash
 * started, or null if none. State lives in AppPrefs and the static HostFragment device list, and
 * tearDown clears the "ipcam.devices" system property after each test.
 */
package com.tortarix.ipcam.android.mains;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.TestHosts;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.mains.fragment.CloudNotifyFragment;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;
import com.tortarix.ipcam.android.mains.fragment.PersonFragment;
import com.tortarix.ipcam.android.usercenter.PrivacyPolicyActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.crypto.config.ServerUrls;
import app.util.AppPrefs;

/** Start, terms pages, main shell, background/foreground and network return. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup runs create, start and resume. Idling the main looper for a second then lets delayed
     * posts run before the next started intent, or null, is read.
     */
    private Intent startSplash(ActivityController<SplashScreenActivity> splash) {
        splash.setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return shadowOf(splash.get()).getNextStartedActivity();
    }

    /**
     * Reads the view with the given id from the most recent dialog; it throws if that view is
     * absent.
     */
    private static CharSequence dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText();
    }

    @Test
    public void termsShowUntilAcceptedAndDecliningClosesTheApp() throws Exception {
        TestHosts.server();
        ActivityController<SplashScreenActivity> declined = Robolectric.buildActivity(SplashScreenActivity.class);
        // On a first start the splash waits on the terms and starts nothing by itself.
        assertNull(startSplash(declined));
        assertTrue(declined.get().findViewById(R.id.agreementLayout).isShown());
        declined.get().findViewById(R.id.notAccept_text).performClick();
        // Declining finishes the splash without opening any other screen.
        assertTrue(declined.get().isFinishing());
        assertNull(shadowOf(declined.get()).getNextStartedActivity());

        ActivityController<SplashScreenActivity> accepted = Robolectric.buildActivity(SplashScreenActivity.class);
        assertNull(startSplash(accepted));
        accepted.get().findViewById(R.id.accept_text).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(accepted.get()).getNextStartedActivity().getComponent().getClassName());

        // A third splash in the same test sees the stored acceptance, moves to login on its own
        // and keeps the terms layout hidden.
        ActivityController<SplashScreenActivity> again = Robolectric.buildActivity(SplashScreenActivity.class);
        assertEquals(LoginActivity.class.getName(), startSplash(again).getComponent().getClassName());
        assertFalse(again.get().findViewById(R.id.agreementLayout).isShown());
    }

    @Test
    public void aStoredTokenOpensMainAndTheTokenCheckReloadsTheUser() throws Exception {
        TestHosts.loggedIn(app);
        // The splash must move on without any click here, so the acceptance flag is written
        // straight into prefs.
        AppPrefs.putInt(app, "agreePermission", 1);
        Intent next = startSplash(Robolectric.buildActivity(SplashScreenActivity.class));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The token check runs asynchronously, so the test polls until the token is marked valid
        // and the stored user name equals TestHosts.ACCOUNT.
        assertTrue(TestHosts.waitFor(() -> AppPrefs.tokenValid && TestHosts.ACCOUNT.equals(AppPrefs.userName)));
    }

    @Test
    public void pushIsSetUpForThePhoneBrand() throws Exception {
        TestHosts.server();
        // Brand and the image-read permission are set before the splash starts. The run must then
        // store "7" under "os", a non-empty "gcm_token" and 1 under "checkPermission".
        ShadowBuild.setBrand("vivo");
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        startSplash(Robolectric.buildActivity(SplashScreenActivity.class));
        assertTrue(TestHosts.waitFor(() -> "7".equals(AppPrefs.getPref(app, "os"))));
        assertFalse(AppPrefs.getPref(app, "gcm_token").isEmpty());
        assertEquals(1, AppPrefs.getInt(app, "checkPermission"));
    }

    @Test
    public void theTermsLinksOpenTheTermsAndPrivacyPages() throws Exception {
        TestHosts.server();
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class);
        startSplash(splash);
        TextView text = splash.get().findViewById(R.id.agreement_text);
        // The agreement text must hold exactly two links. The first opens UserAgreementActivity,
        // whose wb_service view loads the service page. The second opens PrivacyPolicyActivity,
        // whose webView loads the privacy page, both under ServerUrls.userHost.
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        String[] pages = {"/sevicepolicy_en.htm", "/privacypolicy_en.htm"};
        int[] webViews = {R.id.wb_service, R.id.webView};
        for (int i = 0; i < 2; i++) {
            links[i].onClick(text);
            Intent page = shadowOf(splash.get()).getNextStartedActivity();
            Class<? extends Activity> cls = i == 0 ? UserAgreementActivity.class : PrivacyPolicyActivity.class;
            assertEquals(cls.getName(), page.getComponent().getClassName());
            Activity shown = Robolectric.buildActivity(cls, page).setup().get();
            assertEquals(ServerUrls.userHost + pages[i], shadowOf((WebView) shown.findViewById(webViews[i])).getLastLoadedUrl());
        }
    }

    /**
     * Finds the tab by its label rather than by id: it returns the parent of the first TextView
     * whose text equals the string, or throws AssertionError.
     */
    private static View tab(MainActivity main, int name) {
        for (TextView t : textViews(main.findViewById(R.id.bottom_tab_bar))) {
            if (t.getText().toString().equals(main.getString(name))) {
                return (View) t.getParent();
            }
        }
        throw new AssertionError("no tab " + main.getString(name));
    }

    /**
     * Collects TextViews depth-first in child order, descending only into ViewGroups.
     */
    private static List<TextView> textViews(View v) {
        List<TextView> out = new ArrayList<>();
        if (v instanceof TextView) {
            out.add((TextView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(textViews(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    @Test
    public void mainSwitchesItsThreeTabsAndExitsOnlyThroughTheDialog() throws Exception {
        TestHosts.loggedIn(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView title = main.findViewById(R.id.title);
        assertEquals(main.getString(R.string.my_devicelist), title.getText().toString());
        // Setting up the main screen must create the "alarm" notification channel.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("alarm"));
        tab(main, R.string.tab_cloud).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.tab_cloud), title.getText().toString());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.tab_cloud)) instanceof CloudNotifyFragment);
        // The multi-view button must be hidden while the cloud tab is showing.
        assertFalse(main.findViewById(R.id.btn_multi_view).isShown());
        tab(main, R.string.tab_me).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.tab_me), title.getText().toString());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.tab_me)) instanceof PersonFragment);

        // Back is consumed and opens a dialog rather than closing. Its left button keeps the app
        // open, while a second back shows the loss_video_tips dialog whose right button finishes
        // the screen and leaves HostFragment.devices empty.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        ShadowDialog.getLatestDialog().findViewById(R.id.leftText).performClick();
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.loss_video_tips), dialogText(R.id.titleText).toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.rightText).performClick();
        assertTrue(main.isFinishing());
        assertTrue(HostFragment.devices.isEmpty());
    }

    @After
    public void tearDown() {
        System.clearProperty("ipcam.devices");
    }

    @Test
    public void backgroundDisconnectsTheCamerasAndForegroundReconnectsThem() throws Exception {
        // The process start creates the manifest's lifecycle-process provider; Robolectric leaves that to the test.
        ProviderInfo lifecycle = app.getPackageManager().resolveContentProvider(app.getPackageName() + ".lifecycle-process", 0);
        assertNotNull("the manifest declares the lifecycle-process provider", lifecycle);
        // Creating the provider by the name and authority the manifest resolves gives the test
        // process-wide start and stop events without naming the provider class.
        Robolectric.setupContentProvider(Class.forName(lifecycle.name).asSubclass(ContentProvider.class), lifecycle.authority);
        TestHosts.ownCameras("AIOT-100001-START");
        TestHosts.boundDevice(TestHosts.loggedIn(app, "start@example.com", "Passw0rd1"), "AIOT-100001-START", "888888", "Hall");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits until the bound camera is listed and its online field reads 2 before the activity
        // goes to the background.
        assertTrue(TestHosts.waitFor(() -> HostFragment.findDevice("AIOT-100001-START") != null && HostFragment.findDevice("AIOT-100001-START").online == 2));
        HostDevBean camera = HostFragment.findDevice("AIOT-100001-START");
        main.pause().stop();
        // After pause and stop, a second of idling must bring the same camera object's online
        // field to 0.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, camera.online);
        main.restart().resume();
        assertTrue(TestHosts.waitFor(() -> camera.online == 2));
        // a session lost while in the background restarts the app at the splash screen
        main.pause().stop();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The session is dropped by removing the camera's api from the IpCamManager singleton
        // while the screen is stopped, so the resume finds it gone.
        IpCamManager.getInstance().removeApi("AIOT-100001-START");
        main.restart().resume();
        assertTrue(main.get().isFinishing());
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void whenTheNetworkReturnsAStaleTokenAsksToLogInAgain() throws Exception {
        TestHosts.loggedIn(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The token is replaced only after the main screen is set up, so just the network-return
        // check meets the stale value.
        AppPrefs.putString(app, "token", "stale");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // A one-element array lets the polling lambda keep the dialog it finds. The loop scans
        // every shown dialog for one still showing the login_expired message.
        Dialog[] relogin = new Dialog[1];
        assertTrue(TestHosts.waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                TextView message = d.findViewById(R.id.messageText);
                if (d.isShowing() && message != null && main.getString(R.string.login_expired).equals(message.getText().toString())) {
                    relogin[0] = d;
                }
            }
            return relogin[0] != null;
        }));
        relogin[0].findViewById(R.id.buttonText).performClick();
        assertTrue(TestHosts.waitFor(() -> AppPrefs.getPref(app, "token").isEmpty()));
        // The login screen is started from the application context, so the next started intent is
        // read from the application's shadow and not from the activity.
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
