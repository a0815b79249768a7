/*
 * Walks the add-device screens end to end under Robolectric: scanning a code from the main list,
 * choosing a way to add, the LAN search, the Wi-Fi form, the Wi-Fi QR code screen, the waiting
 * screen and Bluetooth setup. The helpers chain screens by taking each started Intent from an
 * activity's shadow and building the next activity from it with start. At the end the results are
 * handed back up the chain, innermost screen first, with answer and backToList. mainController is
 * shared state: backToList needs mainScreen to have set it. The full flows end with added, which
 * checks that the server, the database and the list all show the camera.
 */
package com.tortarix.ipcam.android.device.adddevice;

import static com.tortarix.ipcam.android.mains.fragment.HostFragmentTest.rowShows;
import static com.tortarix.ipcam.android.mains.fragment.HostFragmentTest.serverPassword;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;

import app.crypto.config.ServerUrls;
import app.db.DatabaseHelper;
import app.util.AppPrefs;
import app.util.CommUtils;

/**
 * Each test takes its own entries of CAMS, except the LAN search test, which expects every id in
 * the array to answer.
 */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceJobsTest {
    /**
     * The LAN search test waits for exactly CAMS.length rows, so adding or removing an id here
     * changes that count too.
     */
    static final String[] CAMS = {"AIOT-120001-ADDA", "AIOT-120002-ADDB", "AIOT-120003-ADDC", "AIOT-120004-ADDD", "AIOT-120005-ADDE", "AIOT-120006-ADDF", "AIOT-120007-ADDG", "AIOT-120008-ADDH"};
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestHosts.ownCameras(CAMS);
        TestHosts.newProcess();
        // CAMERA is granted up front so the add button's scanner starts the same way in every
        // test.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        // System properties outlive a test in the same JVM, so ipcam.devices is cleared after each
        // one.
        System.clearProperty("ipcam.devices");
    }

    /** The add button's scanner reads text; returns the screen HostFragment opens for it. */
    static Intent scanned(MainActivity main, String text) {
        main.findViewById(R.id.add_device_view).performClick();
        // The first started activity is the scanner; its result is sent back with the text in the
        // "RESULT" extra, and the second started activity is the screen HostFragment chose for
        // that text.
        Intent scan = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("RESULT", text));
        return shadowOf(main).getNextStartedActivity();
    }

    /** Hands child's result to parent, which had started it with intent. */
    static void answer(Activity parent, Intent intent, Activity child) {
        // Only a child that has already called finish may hand back a result; its code and Intent
        // are read from its shadow.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // Checking the target class first makes a wrong next screen fail with both class names
        // rather than with a cast error later.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static Intent click(Activity a, int id) {
        // getNextStartedActivity removes the Intent it returns from the queue and gives null if
        // the click started nothing.
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Set only by mainScreen; backToList drives this controller's lifecycle.
     */
    ActivityController<MainActivity> mainController;

    MainActivity mainScreen() {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        return mainController.get();
    }

    /** The add screen that the list had opened with intent ends: the list comes back to the front. */
    void backToList(Intent intent, Activity child) {
        // The list is paused and stopped before the result arrives and resumed afterwards, so its
        // resume code runs after the result, as it would once the added screens close.
        mainController.pause().stop();
        answer(mainController.get(), intent, child);
        mainController.restart().start().resume();
    }

    /** The server, the database and the list all have the device. */
    void added(MainActivity main, String token, String did, String name) throws Exception {
        // The row must show the name with the online status before the server and database checks
        // run.
        assertTrue(TestHosts.waitFor(() -> rowShows(main, name, app.getString(R.string.cam_status_online))));
        assertEquals("888888", serverPassword(token, did));
        boolean inDb = false;
        for (Object row : DatabaseHelper.getInstance(app).getDevices(0)) {
            // Every row is scanned, and any match sets inDb.
            inDb |= did.equals(((HostDevBean) row).did);
        }
        assertTrue(inDb);
    }

    @Test
    public void addTypeOffersEachWayAndAddsByDid() throws Exception {
        String token = TestHosts.loggedIn(app, "addtype@example.com", "Passw0rd1");
        MainActivity main = mainScreen();
        // A bare camera id opens AddTypeActivity; start fails here if HostFragment opened
        // something else.
        Intent typeIntent = scanned(main, CAMS[0]);
        AddTypeActivity type = start(AddTypeActivity.class, typeIntent);
        // Each row holds the option's view id, the screen it must open and the from_index it must
        // pass.
        Object[][] ways = {{R.id.wifi_tip_did_layout, WifiConfigTipActivity.class, 0}, {R.id.wifi_tip_layout, WifiConfigTipActivity.class, 1},
                {R.id.add_layout, AddHostActivity.class, 1}, {R.id.add_host_layout, AddHostActivity.class, 2}};
        Intent way = null;
        // Every click consumes its started Intent; after the loop, way holds the last row's
        // Intent, the AddHostActivity one with from_index 2.
        for (Object[] w : ways) {
            way = click(type, (Integer) w[0]);
            assertEquals(((Class<?>) w[1]).getName(), way.getComponent().getClassName());
            assertEquals(w[2], way.getIntExtra("from_index", -1));
        }
        AddHostActivity add = start(AddHostActivity.class, way);
        // The id read from the scanned code is filled into the id field.
        assertEquals(CAMS[0], ((EditText) add.findViewById(R.id.tv_did)).getText().toString());
    }

    @Test
    public void lanSearchFindsTheCamerasOnTheNetwork() throws Exception {
        String token = TestHosts.loggedIn(app, "addlan@example.com", "Passw0rd1");
        MainActivity main = mainScreen();
        // This text still leads to AddTypeActivity, as start checks.
        Intent typeIntent = scanned(main, "AIOT-no-qrcode");
        AddTypeActivity type = start(AddTypeActivity.class, typeIntent);
        Intent addIntent = click(type, R.id.add_layout);
        // The responder is started before AddHostActivity so that the search it starts on creation
        // gets answers; try-with-resources closes the socket when the block ends.
        try (DatagramSocket responder = LanSearchResponder.start()) {
            AddHostActivity add = start(AddHostActivity.class, addIntent);
            ListView found = add.findViewById(R.id.lv_local);
            assertTrue(TestHosts.waitFor(() -> found.getAdapter().getCount() == CAMS.length));
            ListAdapter rows = found.getAdapter();
            for (int i = 0; i < rows.getCount(); i++) {
                // With no recycled view passed in, getView builds a fresh row; clicking the row
                // for CAMS[1] must copy that id into the form.
                TextView row = (TextView) rows.getView(i, null, found);
                if (CAMS[1].equals(row.getText().toString())) {
                    row.performClick();
                }
            }
            assertEquals(CAMS[1], ((EditText) add.findViewById(R.id.tv_did)).getText().toString());
        }
    }

    /** HostFragment reads a code with another suffix and opens the Wi-Fi tip; its "next" opens the Wi-Fi form. */
    static Activity[] wifiForm(MainActivity main, String did, Intent[] intents) {
        // The slots of intents are filled in order: 0 opens the tip, 1 opens the Wi-Fi form, 2
        // opens the screen the form sends on to.
        intents[0] = scanned(main, did + "_B7");
        WifiConfigTipActivity tip = start(WifiConfigTipActivity.class, intents[0]);
        // button3 is the tip's "next".
        intents[1] = click(tip, R.id.button3);
        return new Activity[]{tip, start(WifiConfigOne.class, intents[1])};
    }

    /** The Wi-Fi form filled in and sent on: returns the code screen it opens. */
    static ScanQRCodeActivity codeScreen(WifiConfigOne one, Intent[] intents) throws Exception {
        return codeScreen(one, intents, ScanQRCodeActivity.class);
    }

    static <T extends Activity> T codeScreen(WifiConfigOne one, Intent[] intents, Class<T> next) throws Exception {
        ((EditText) one.findViewById(R.id.et_wifi_name)).setText("Home");
        ((EditText) one.findViewById(R.id.et_wifi_password)).setText("abc12345");
        one.findViewById(R.id.btn_next_step).performClick();
        // The form opens its next screen asynchronously; peek leaves the Intent queued, and the
        // following get takes it.
        assertTrue(TestHosts.waitFor(() -> shadowOf(one).peekNextStartedActivity() != null));
        intents[2] = shadowOf(one).getNextStartedActivity();
        return start(next, intents[2]);
    }

    /** The camera, having read the code, announces itself on the LAN (UDP 8899); returns the waiting screen's intent. */
    static Intent announced(ScanQRCodeActivity code, String did) throws Exception {
        // Sent to loopback port 8899 in this form: the id between two fixed words, separated by
        // colons.
        byte[] hello = ("tortarix_lan:" + did + ":tortarix").getBytes();
        try (DatagramSocket camera = new DatagramSocket()) {
            assertTrue(TestHosts.waitFor(() -> {
                try {
                    // The packet is sent again on every poll, so one sent before the screen is
                    // listening does not stall the test.
                    camera.send(new DatagramPacket(hello, hello.length, InetAddress.getLoopbackAddress(), 8899));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                // resp_did is a private field of the screen, read by reflection; it holds the id
                // the screen heard.
                return did.equals(ReflectionHelpers.getField(code, "resp_did"));
            }));
        }
        // ll_next has to be clicked before btn_ste_next, whose click opens the waiting screen.
        code.findViewById(R.id.ll_next).performClick();
        return click(code, R.id.btn_ste_next);
    }

    @Test
    public void addByDidRefusesAnEmptyDid() throws Exception {
        String token = TestHosts.loggedIn(app, "addwrong@example.com", "Passw0rd1");
        MainActivity main = mainScreen();
        // A code ending in "_A3" opens AddHostActivity directly, with the id field filled in.
        AddHostActivity add = start(AddHostActivity.class, scanned(main, CAMS[7] + "_A3"));
        EditText did = add.findViewById(R.id.tv_did);
        did.setText("");
        add.findViewById(R.id.add_did_host_button).performClick();
        // The empty id is refused with a toast, and the screen stays open.
        assertEquals(app.getString(R.string.config_did_empty), waitToast());
        assertTrue(!add.isFinishing());
    }

    @Test
    public void wifiTipOpensTheWifiFormAndPassesItsResultOn() throws Exception {
        TestHosts.loggedIn(app, "addtip@example.com", "Passw0rd1");
        MainActivity main = mainScreen();
        Intent tipIntent = scanned(main, CAMS[2] + "_B7");
        WifiConfigTipActivity tip = start(WifiConfigTipActivity.class, tipIntent);
        // The tip's next opens the Wi-Fi form with from_index 0 and the id without its suffix.
        Intent one = click(tip, R.id.button3);
        assertEquals(WifiConfigOne.class.getName(), one.getComponent().getClassName());
        assertEquals(0, one.getIntExtra("from_index", -1));
        assertEquals(CAMS[2], one.getStringExtra("_did"));
        Intent added = new Intent().putExtra("did", CAMS[2]);
        // A RESULT_OK from the form finishes the tip, which passes the same did on as its own
        // result.
        shadowOf(tip).receiveResult(one, Activity.RESULT_OK, added);
        assertTrue(tip.isFinishing());
        assertEquals(CAMS[2], shadowOf(tip).getResultIntent().getStringExtra("did"));
    }

    @Test
    public void wifiFormRefusesTheCamerasOwnApAndSendsTheWifiOn() throws Exception {
        TestHosts.loggedIn(app, "addwifi@example.com", "Passw0rd1");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = mainScreen();
        Intent[] intents = new Intent[3];
        WifiConfigOne one = (WifiConfigOne) wifiForm(main, CAMS[2], intents)[1];
        ((EditText) one.findViewById(R.id.et_wifi_name)).setText("allcam-0001");
        one.findViewById(R.id.btn_next_step).performClick();
        assertEquals(app.getString(R.string.can_not_donot_select_this_an_wifi_ap), waitToast());
        // Cleared so that the null check after the next codeScreen call sees only toasts from that
        // step.
        ShadowToast.reset();
        ScanQRCodeActivity code = codeScreen(one, intents);
        // the probe (pointed at this machine's account server) finds the internet: no hint
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // The payload is "S", the network name, a newline and the password.
        assertEquals("SHome\nabc12345", intents[2].getStringExtra("SSID_PWD"));
        assertEquals(CAMS[2], intents[2].getStringExtra("_did"));
        // The password is saved under the network name.
        assertEquals("abc12345", AppPrefs.loadWifiPassword(app, "Home"));
        code.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back finishes the code screen, so codeScreen can be called on the same form again.
        assertTrue(code.isFinishing());
        // with the probed host down: a hint, and on all the same
        String probe = System.getProperty("ipcam.probe");
        // Port 1 on loopback refuses the probe's connection; the old value is put back in finally.
        System.setProperty("ipcam.probe", "http://127.0.0.1:1/");
        try {
            codeScreen(one, intents);
        } finally {
            System.setProperty("ipcam.probe", probe);
        }
        // The hint toast is shown, yet codeScreen still reached the code screen, since its start
        // call would otherwise have failed.
        assertEquals(app.getString(R.string.not_wifi_tip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void codeScreenShowsTheWifiAndHearsTheCamera() throws Exception {
        TestHosts.loggedIn(app, "addcode@example.com", "Passw0rd1");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = mainScreen();
        Intent[] intents = new Intent[3];
        ScanQRCodeActivity code = codeScreen((WifiConfigOne) wifiForm(main, CAMS[3], intents)[1], intents);
        Bitmap shown = ((BitmapDrawable) ((ImageView) code.findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap();
        int[] px = new int[shown.getWidth() * shown.getHeight()];
        shown.getPixels(px, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
        // The QR code must carry the same text as the SSID_PWD extra.
        assertEquals("SHome\nabc12345", new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(shown.getWidth(), shown.getHeight(), px)))).getText());
        // The camera announces CAMS[4], not CAMS[3], which the form was opened for; the waiting
        // screen gets the announced id.
        Intent wait = announced(code, CAMS[4]);
        assertEquals(ApConnectSetActivity.class.getName(), wait.getComponent().getClassName());
        assertEquals(CAMS[4], wait.getStringExtra("_did"));
        assertEquals("qrcode", wait.getStringExtra("type"));
    }

    @Test
    public void waitingScreenRegistersTheCameraForTheList() throws Exception {
        String token = TestHosts.loggedIn(app, "addwait@example.com", "Passw0rd1");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = mainScreen();
        Intent[] intents = new Intent[3];
        Activity[] form = wifiForm(main, CAMS[5], intents);
        ScanQRCodeActivity code = codeScreen((WifiConfigOne) form[1], intents);
        Intent waitIntent = announced(code, CAMS[5]);
        // Both values are set before the waiting screen is built.
        CommUtils.putPrefString(app, "gcm_token", "push-token");
        CommUtils.putPrefString(app, "os", "1");
        ActivityController<ApConnectSetActivity> waiting = Robolectric.buildActivity(ApConnectSetActivity.class, waitIntent).setup();
        ApConnectSetActivity wait = waiting.get();
        // The waiting screen finishes itself once the camera is registered.
        assertTrue(TestHosts.waitFor(wait::isFinishing));
        // It is destroyed before the push mapping reply arrives, to show that the reply is still
        // stored.
        waiting.pause().stop().destroy();
        // the push mapping's reply comes after the screen is gone; its id is kept for this camera
        assertTrue(TestHosts.waitFor(() -> !CommUtils.getPrefString(app, CAMS[5] + "_m", "").isEmpty()));
        // The server accepts the stored mapping id for this camera and answers with status "0".
        assertEquals("0", TestHosts.post(ServerUrls.updatePushUrl, Map.of("mid", CommUtils.getPrefString(app, CAMS[5] + "_m", ""),
                "did", CAMS[5], "ispush", "1"), null).get("status").getAsString());
        // The name is read from the waiting screen's result before that result is handed back.
        String name = shadowOf(wait).getResultIntent().getStringExtra("dev_name");
        // Results go back innermost first: waiting to code screen, code screen to form, form to
        // tip, and tip to the list.
        answer(code, waitIntent, wait);
        answer(form[1], intents[2], code);
        answer(form[0], intents[1], form[1]);
        backToList(intents[0], form[0]);
        added(main, token, CAMS[5], name);
    }

    @Test
    public void bluetoothHandsTheWifiToTheCameraAndAddsIt() throws Exception {
        String token = TestHosts.loggedIn(app, "addble@example.com", "Passw0rd1");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter radio = BluetoothAdapter.getDefaultAdapter();
        // The adapter is switched on and the camera is placed in the LE scan results with signal
        // strength -50.
        shadowOf(radio).setEnabled(true);
        // the camera advertises itself
        BluetoothDevice camera = radio.getRemoteDevice("02:11:22:33:44:55");
        shadowOf(camera).setName("tortarix_cam");
        shadowOf(radio.getBluetoothLeScanner()).addScanResult(new ScanResult(camera, null, -50, 0));
        MainActivity main = mainScreen();
        // A code ending in "_A2" opens the tip; from_index 1 makes its form lead to the Bluetooth
        // screen.
        Intent tipIntent = scanned(main, CAMS[6] + "_A2");
        WifiConfigTipActivity tip = start(WifiConfigTipActivity.class, tipIntent);
        Intent oneIntent = click(tip, R.id.button3);
        assertEquals(1, oneIntent.getIntExtra("from_index", -1));
        WifiConfigOne one = start(WifiConfigOne.class, oneIntent);
        Intent[] intents = new Intent[3];
        Activity ble = codeScreen(one, intents, adddevicewithbluetoochActivity.class);
        // Three seconds of main-looper time let the scan run and fill the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ListView found = ble.findViewById(R.id.resultProductListView);
        assertEquals(1, found.getAdapter().getCount());
        // Clicking the only row connects to the camera over GATT.
        found.getAdapter().getView(0, null, found).performClick();
        // the camera's GATT: the Wi-Fi goes to characteristic 2B11, the answer comes as a notification
        BluetoothGatt gatt = shadowOf(camera).getBluetoothGatts().get(0);
        // Characteristic 2B11 is written, 2B12 notifies, and 2902 is the standard client
        // configuration descriptor the app writes to turn notifications on.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("00002b11-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic wifi = new BluetoothGattCharacteristic(UUID.fromString("00002b11-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic answer = new BluetoothGattCharacteristic(UUID.fromString("00002b12-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE);
        answer.addDescriptor(cccd);
        service.addCharacteristic(wifi);
        service.addCharacteristic(answer);
        shadowOf(gatt).addDiscoverableService(service);
        // Reporting the connection starts the app's side of discovery on the services added above.
        shadowOf(gatt).notifyConnection(camera.getAddress());
        // Robolectric confirms the CCCD write inside writeDescriptor; a phone's stack confirms it after discovery returns
        shadowOf(gatt).getGattCallback().onDescriptorWrite(gatt, cccd, BluetoothGatt.GATT_SUCCESS);
        // In the written bytes, the network name starts at offset 8 and the password at offset 72.
        byte[] written = wifi.getValue();
        assertEquals("Home", new String(written, 8, 4));
        assertEquals("abc12345", new String(written, 72, 8));
        // The camera's 29-byte reply: byte 0 is 8 and the camera id is copied from offset 5.
        byte[] ok = new byte[29];
        ok[0] = 8;
        System.arraycopy(CAMS[6].getBytes(), 0, ok, 5, CAMS[6].length());
        answer.setValue(ok);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, answer);
        // The server has a password for the camera once the app has registered it.
        assertTrue(TestHosts.waitFor(() -> serverPassword(token, CAMS[6]) != null));
        // Another three seconds let the screen finish and set the result that holds the name.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        String name = shadowOf(ble).getResultIntent().getStringExtra("dev_name");
        answer(one, intents[2], ble);
        answer(tip, oneIntent, one);
        backToList(tipIntent, tip);
        added(main, token, CAMS[6], name);
    }

    static String waitToast() throws Exception {
        // Cleared first, so only a toast shown after this call counts; the callers' toasts arrive
        // after their clicks return.
        ShadowToast.reset();
        assertTrue(TestHosts.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        return ShadowToast.getTextOfLatestToast();
    }
}
