package com.tortarix.ipcam.android.device.adddevice;

import static com.tortarix.ipcam.android.mains.fragment.HostFragmentTest.rowShows;
import static com.tortarix.ipcam.android.mains.fragment.HostFragmentTest.serverPassword;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.LanSearchResponder;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.TestHosts;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.mains.MainActivity;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;

import app.db.DatabaseHelper;
import app.util.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceJobsTest {
    static final String[] CAMS = {"AIOT-120001-ADDA", "AIOT-120002-ADDB", "AIOT-120003-ADDC", "AIOT-120004-ADDD", "AIOT-120005-ADDE", "AIOT-120006-ADDF"};
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File f = File.createTempFile("ipcam-devices", ".properties");
        StringBuilder devices = new StringBuilder();
        for (String did : CAMS) {
            devices.append("did.").append(did).append("=888888\n");
        }
        Files.writeString(f.toPath(), devices);
        System.setProperty("ipcam.devices", f.getPath());
        HostFragment.devices.clear();
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        IpCamManager.getInstance().unInitsdk();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        System.clearProperty("ipcam.devices");
    }

    /** The add button's scanner reads text; returns the screen HostFragment opens for it. */
    static Intent scanned(MainActivity main, String text) {
        main.findViewById(R.id.add_device_view).performClick();
        Intent scan = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("RESULT", text));
        return shadowOf(main).getNextStartedActivity();
    }

    /** Hands child's result to parent, which had started it with intent. */
    static void answer(Activity parent, Intent intent, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static Intent click(Activity a, int id) {
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    /** The server, the database and the list all have the device. */
    void added(MainActivity main, String token, String did, String name) throws Exception {
        assertTrue(TestHosts.waitFor(() -> rowShows(main, name, app.getString(R.string.cam_status_online))));
        assertEquals("888888", serverPassword(token, did));
        boolean inDb = false;
        for (Object row : DatabaseHelper.getInstance(app).getDevices(0)) {
            inDb |= did.equals(((HostDevBean) row).did);
        }
        assertTrue(inDb);
    }

    @Test
    public void addTypeOffersEachWayAndAddsByDid() throws Exception {
        String token = TestHosts.loggedIn(app, "addtype@example.com", "Passw0rd1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent typeIntent = scanned(main, CAMS[0]);
        AddTypeActivity type = start(AddTypeActivity.class, typeIntent);
        Object[][] ways = {{R.id.wifi_tip_did_layout, WifiConfigTipActivity.class, 0}, {R.id.wifi_tip_layout, WifiConfigTipActivity.class, 1},
                {R.id.add_layout, AddHostActivity.class, 1}, {R.id.add_host_layout, AddHostActivity.class, 2}};
        Intent way = null;
        for (Object[] w : ways) {
            way = click(type, (Integer) w[0]);
            assertEquals(((Class<?>) w[1]).getName(), way.getComponent().getClassName());
            assertEquals(w[2], way.getIntExtra("from_index", -1));
        }
        AddHostActivity add = start(AddHostActivity.class, way);
        assertEquals(CAMS[0], ((EditText) add.findViewById(R.id.tv_did)).getText().toString());
        String name = ((EditText) add.findViewById(R.id.tv_name)).getText().toString();
        add.findViewById(R.id.add_did_host_button).performClick();
        assertTrue(TestHosts.waitFor(add::isFinishing));
        answer(type, way, add);
        answer(main, typeIntent, type);
        added(main, token, CAMS[0], name);
    }

    @Test
    public void lanSearchFindsTheCamerasOnTheNetwork() throws Exception {
        String token = TestHosts.loggedIn(app, "addlan@example.com", "Passw0rd1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent typeIntent = scanned(main, "AIOT-no-qrcode");
        AddTypeActivity type = start(AddTypeActivity.class, typeIntent);
        Intent addIntent = click(type, R.id.add_layout);
        try (DatagramSocket responder = LanSearchResponder.start()) {
            AddHostActivity add = start(AddHostActivity.class, addIntent);
            ListView found = add.findViewById(R.id.lv_local);
            assertTrue(TestHosts.waitFor(() -> found.getAdapter().getCount() == CAMS.length));
            ListAdapter rows = found.getAdapter();
            for (int i = 0; i < rows.getCount(); i++) {
                TextView row = (TextView) rows.getView(i, null, found);
                if (CAMS[1].equals(row.getText().toString())) {
                    row.performClick();
                }
            }
            assertEquals(CAMS[1], ((EditText) add.findViewById(R.id.tv_did)).getText().toString());
            String name = ((EditText) add.findViewById(R.id.tv_name)).getText().toString();
            add.findViewById(R.id.add_host_button).performClick();
            assertTrue(TestHosts.waitFor(add::isFinishing));
            answer(type, addIntent, add);
            answer(main, typeIntent, type);
            added(main, token, CAMS[1], name);
        }
    }

    /** HostFragment reads a code with another suffix and opens the Wi-Fi tip; its "next" opens the Wi-Fi form. */
    static Activity[] wifiForm(MainActivity main, String did, Intent[] intents) {
        intents[0] = scanned(main, did + "_B7");
        WifiConfigTipActivity tip = start(WifiConfigTipActivity.class, intents[0]);
        intents[1] = click(tip, R.id.button3);
        return new Activity[]{tip, start(WifiConfigOne.class, intents[1])};
    }

    /** The Wi-Fi form filled in and sent on: returns the code screen it opens. */
    static ScanQRCodeActivity codeScreen(WifiConfigOne one, Intent[] intents) throws Exception {
        ((EditText) one.findViewById(R.id.et_wifi_name)).setText("Home");
        ((EditText) one.findViewById(R.id.et_wifi_password)).setText("abc12345");
        one.findViewById(R.id.btn_next_step).performClick();
        assertTrue(TestHosts.waitFor(() -> shadowOf(one).peekNextStartedActivity() != null));
        intents[2] = shadowOf(one).getNextStartedActivity();
        return start(ScanQRCodeActivity.class, intents[2]);
    }

    /** The camera, having read the code, announces itself on the LAN (UDP 8899); returns the waiting screen's intent. */
    static Intent announced(ScanQRCodeActivity code, String did) throws Exception {
        byte[] hello = ("tortarix_lan:" + did + ":tortarix").getBytes();
        try (DatagramSocket camera = new DatagramSocket()) {
            assertTrue(TestHosts.waitFor(() -> {
                try {
                    camera.send(new DatagramPacket(hello, hello.length, InetAddress.getLoopbackAddress(), 8899));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                return did.equals(ReflectionHelpers.getField(code, "resp_did"));
            }));
        }
        code.findViewById(R.id.ll_next).performClick();
        return click(code, R.id.btn_ste_next);
    }

    @Test
    public void wifiTipOpensTheWifiFormAndPassesItsResultOn() throws Exception {
        TestHosts.loggedIn(app, "addtip@example.com", "Passw0rd1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent tipIntent = scanned(main, CAMS[2] + "_B7");
        WifiConfigTipActivity tip = start(WifiConfigTipActivity.class, tipIntent);
        Intent one = click(tip, R.id.button3);
        assertEquals(WifiConfigOne.class.getName(), one.getComponent().getClassName());
        assertEquals(0, one.getIntExtra("from_index", -1));
        assertEquals(CAMS[2], one.getStringExtra("_did"));
        Intent added = new Intent().putExtra("did", CAMS[2]);
        shadowOf(tip).receiveResult(one, Activity.RESULT_OK, added);
        assertTrue(tip.isFinishing());
        assertEquals(CAMS[2], shadowOf(tip).getResultIntent().getStringExtra("did"));
    }

    @Test
    public void wifiFormRefusesTheCamerasOwnApAndSendsTheWifiOn() throws Exception {
        TestHosts.loggedIn(app, "addwifi@example.com", "Passw0rd1");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent[] intents = new Intent[3];
        WifiConfigOne one = (WifiConfigOne) wifiForm(main, CAMS[2], intents)[1];
        ((EditText) one.findViewById(R.id.et_wifi_name)).setText("allcam-0001");
        one.findViewById(R.id.btn_next_step).performClick();
        assertEquals(app.getString(R.string.can_not_donot_select_this_an_wifi_ap), waitToast());
        ScanQRCodeActivity code = codeScreen(one, intents);
        // the probe (pointed at this machine) finds no internet: a hint, and on all the same
        assertEquals(app.getString(R.string.not_wifi_tip), waitToast());
        assertEquals("SHome\nabc12345", intents[2].getStringExtra("SSID_PWD"));
        assertEquals(CAMS[2], intents[2].getStringExtra("_did"));
        assertEquals("abc12345", AppPrefs.loadWifiPassword(app, "Home"));
        code.finish();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void codeScreenShowsTheWifiAndHearsTheCamera() throws Exception {
        TestHosts.loggedIn(app, "addcode@example.com", "Passw0rd1");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent[] intents = new Intent[3];
        ScanQRCodeActivity code = codeScreen((WifiConfigOne) wifiForm(main, CAMS[3], intents)[1], intents);
        Bitmap shown = ((BitmapDrawable) ((ImageView) code.findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap();
        int[] px = new int[shown.getWidth() * shown.getHeight()];
        shown.getPixels(px, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
        assertEquals("SHome\nabc12345", new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(shown.getWidth(), shown.getHeight(), px)))).getText());
        Intent wait = announced(code, CAMS[4]);
        assertEquals(ApConnectSetActivity.class.getName(), wait.getComponent().getClassName());
        assertEquals(CAMS[4], wait.getStringExtra("_did"));
        assertEquals("qrcode", wait.getStringExtra("type"));
    }

    @Test
    public void waitingScreenRegistersTheCameraForTheList() throws Exception {
        String token = TestHosts.loggedIn(app, "addwait@example.com", "Passw0rd1");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent[] intents = new Intent[3];
        Activity[] form = wifiForm(main, CAMS[5], intents);
        ScanQRCodeActivity code = codeScreen((WifiConfigOne) form[1], intents);
        Intent waitIntent = announced(code, CAMS[5]);
        ApConnectSetActivity wait = start(ApConnectSetActivity.class, waitIntent);
        assertTrue(TestHosts.waitFor(wait::isFinishing));
        String name = shadowOf(wait).getResultIntent().getStringExtra("dev_name");
        answer(code, waitIntent, wait);
        answer(form[1], intents[2], code);
        answer(form[0], intents[1], form[1]);
        answer(main, intents[0], form[0]);
        added(main, token, CAMS[5], name);
    }

    static String waitToast() throws Exception {
        ShadowToast.reset();
        assertTrue(TestHosts.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        return ShadowToast.getTextOfLatestToast();
    }
}
