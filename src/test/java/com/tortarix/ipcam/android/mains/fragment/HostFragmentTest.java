/*
 * Runs the main screen's device list under Robolectric against the stub account server and
 * simulated cameras. It covers loading and syncing bound devices, the prompts for a rejected or
 * empty device password, scanning QR codes and sending them to add screens, and binding a device
 * from another account's share code. setUp writes a properties file giving each of the five camera
 * ids the password it accepts and points the ipcam.devices property at it; tearDown clears the
 * property. Tests poll the visible rows through rowShows, which matches a device name with its
 * status text, and check the server side through serverPassword.
 */
package com.tortarix.ipcam.android.mains.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Size;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.TestHosts;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.device.adddevice.AddHostActivity;
import com.tortarix.ipcam.android.device.adddevice.AddTypeActivity;
import com.tortarix.ipcam.android.device.adddevice.QRScannerActivity;
import com.tortarix.ipcam.android.device.adddevice.WifiConfigTipActivity;
import com.tortarix.ipcam.android.mains.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.crypto.config.AesUtils;
import app.crypto.config.ServerUrls;
import app.db.DatabaseHelper;
import app.util.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class HostFragmentTest {
    static final String CAM = "AIOT-110001-HOSTA", CAM2 = "AIOT-110002-HOSTB", CAM3 = "AIOT-110003-HOSTC", CAM4 = "AIOT-110004-HOSTD", CAM5 = "AIOT-110005-HOSTE";
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File f = File.createTempFile("ipcam-devices", ".properties");
        // CAM2 and CAM3 accept cam12345, CAM and CAM5 accept 888888, and CAM4 has an empty entry;
        // each test binds its camera with a password chosen against these.
        Files.writeString(f.toPath(), "did." + CAM + "=888888\ndid." + CAM2 + "=cam12345\ndid." + CAM3 + "=cam12345\ndid." + CAM4 + "=\ndid." + CAM5 + "=888888\n");
        System.setProperty("ipcam.devices", f.getPath());
        TestHosts.newProcess();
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
        // Waits for the camera to reach online state 2, then checks the stored database row and
        // the visible row.
        assertTrue(TestHosts.waitFor(() -> HostFragment.findDevice(CAM) != null && HostFragment.findDevice(CAM).online == 2));
        // getDevices(0) gives the stored rows; the only bound device must be the first.
        List<HostDevBean> rows = DatabaseHelper.getInstance(app).getDevices(0);
        assertEquals(CAM, rows.get(0).did);
        assertTrue(TestHosts.waitFor(() -> rowShows(main, "Garden", app.getString(R.string.cam_status_online))));
        // pull to refresh: a device bound meanwhile on the server joins the list
        TestHosts.boundDevice(token, CAM2, "cam12345", "Porch");
        ((SmartRefreshLayout) main.findViewById(R.id.refresh_layout)).autoRefresh();
        // A second device is bound on the server after the list has loaded. autoRefresh starts a
        // pull to refresh, and idling the main looper for 2 s lets the refresh run, so the new
        // device must appear and be stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(TestHosts.waitFor(() -> rowShows(main, "Porch", app.getString(R.string.cam_status_online))));
        // The refresh stores the new device next to the first one, which gives two rows.
        assertEquals(2, DatabaseHelper.getInstance(app).getDevices(0).size());
    }

    @Test
    public void rejectedLoginAsksForThePasswordAgain() throws Exception {
        String token = TestHosts.loggedIn(app, "hostpwd@example.com", "Passw0rd1");
        // Bound with oldpass while the simulated camera accepts cam12345, so the row stays at
        // connecting and the detail tap raises the wrong-password prompt.
        TestHosts.boundDevice(token, CAM3, "oldpass", "Porch");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(TestHosts.waitFor(() -> rowShows(main, "Porch", app.getString(R.string.cam_status_connecting))));
        clickRow(main, "Porch", R.id.host_list_item_detail);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.wrong_password_reenter), ((TextView) prompt.findViewById(R.id.titleText)).getText().toString());
        ((EditText) prompt.findViewById(R.id.password_edit)).setText("cam12345");
        prompt.findViewById(R.id.rightText).performClick();
        // The new password must reach the row status, the local database and the server's copy;
        // the server is polled because it is updated asynchronously.
        assertTrue(TestHosts.waitFor(() -> rowShows(main, "Porch", app.getString(R.string.cam_status_online))));
        assertEquals("cam12345", ((HostDevBean) DatabaseHelper.getInstance(app).getDevices(0).get(0)).pw);
        assertTrue(TestHosts.waitFor(() -> "cam12345".equals(serverPassword(token, CAM3))));
    }

    @Test
    public void emptyDevicePasswordMustBeReplacedByAnAcceptableOne() throws Exception {
        String token = TestHosts.loggedIn(app, "hostnewpwd@example.com", "Passw0rd1");
        // The camera accepts the empty password, so the row comes online; tapping the status then
        // asks for a new password.
        TestHosts.boundDevice(token, CAM4, "", "Hall");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(TestHosts.waitFor(() -> rowShows(main, "Hall", app.getString(R.string.cam_status_online))));
        clickRow(main, "Hall", R.id.host_cam_status);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.enter_device_password), ((TextView) prompt.findViewById(R.id.titleText)).getText().toString());
        // Each pair is a refused input and the name of the string resource its toast must show,
        // for example 123 gives password_too_simple; the prompt must still be showing after each
        // one.
        String[][] refused = {{"", "password_empty"}, {"a&b", "password_invalid_chars"}, {"123", "password_too_simple"}};
        for (String[] r : refused) {
            ((EditText) prompt.findViewById(R.id.password_edit)).setText(r[0]);
            prompt.findViewById(R.id.rightText).performClick();
            // getIdentifier turns the resource name into its id, so the table can hold names
            // instead of ids.
            String text = app.getString(app.getResources().getIdentifier(r[1], "string", app.getPackageName()));
            assertTrue(r[1], TestHosts.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast())));
            assertTrue(prompt.isShowing());
        }
        ((EditText) prompt.findViewById(R.id.password_edit)).setText("Secret9");
        prompt.findViewById(R.id.rightText).performClick();
        // Secret9 passes all three checks and must reach the in-memory device, the database and
        // the server.
        assertTrue(TestHosts.waitFor(() -> "Secret9".equals(HostFragment.findDevice(CAM4).pw)));
        assertEquals("Secret9", ((HostDevBean) DatabaseHelper.getInstance(app).getDevices(0).get(0)).pw);
        assertTrue(TestHosts.waitFor(() -> "Secret9".equals(serverPassword(token, CAM4))));
    }

    /** Robolectric fakes MediaStore.Images.Media.getBitmap; this does what the framework does. */
    @Implements(MediaStore.Images.Media.class)
    public static class FrameworkGetBitmap {
        /**
         * Opens the uri through the resolver and decodes it, so the scanner sees the bytes the
         * test registered; try-with-resources closes the stream, and undecodable bytes give null
         * from BitmapFactory.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
            try (InputStream in = cr.openInputStream(url)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = FrameworkGetBitmap.class)
    public void addButtonScansAQrPictureAndRoutesItsCode() throws Exception {
        TestHosts.loggedIn(app, "hostscan@example.com", "Passw0rd1");
        // With the camera permission granted, the add button starts the scanner directly.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.add_device_view).performClick();
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals(QRScannerActivity.class.getName(), scan.getComponent().getClassName());
        // the phone's back camera, for CameraX's preview
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(back).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
        for (int format : new int[]{ImageFormat.YUV_420_888, 0x22, 0x21}) {
            sizes.addOutputSize(format, new Size(320, 240)).addOutputSize(format, new Size(1280, 720));
        }
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", back);
        QRScannerActivity scanner = Robolectric.buildActivity(QRScannerActivity.class, scan).setup().get();
        // The gallery button starts a picker. The test answers it with a content URI whose stream
        // is a PNG of a QR code holding CAM_A1.
        scanner.findViewById(R.id.btn_gallery).performClick();
        Intent pick = shadowOf(scanner).getNextStartedActivity();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        qrPicture(CAM + "_A1").compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picture = Uri.parse("content://media/external/images/media/1");
        shadowOf(app.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(scanner).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        // Decoding a code finishes the scanner; its result code and intent are handed back to the
        // main activity as the scan result.
        assertTrue(scanner.isFinishing());
        shadowOf(main).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(AddHostActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(CAM, add.getStringExtra("_did"));
        // An _A1 code gives from_index 1 with the camera id, while the _A3 row in the next test
        // gives 0.
        assertEquals(1, add.getIntExtra("from_index", -1));
    }

    @Test
    public void scannedCodesGoToTheirAddScreens() throws Exception {
        TestHosts.loggedIn(app, "hostroute@example.com", "Passw0rd1");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each row holds the scanned text, the screen it must open (null for none), the from_index
        // extra (-1 when absent) and the _did extra (null when absent). For example, a bare camera
        // id opens AddTypeActivity with that id, AIOT-no-qrcode opens it with an empty id, and
        // text with no device id only shows share_code_invalid.
        Object[][] routes = {
                {CAM + "_A2", WifiConfigTipActivity.class, 1, null},
                {CAM + "_A3", AddHostActivity.class, 0, CAM},
                {CAM + "_B7", WifiConfigTipActivity.class, 0, CAM},
                {CAM, AddTypeActivity.class, -1, CAM},
                {"AIOT-no-qrcode", AddTypeActivity.class, -1, ""},
                {"no device here", null, -1, null}};
        for (Object[] r : routes) {
            main.findViewById(R.id.add_device_view).performClick();
            Intent scan = shadowOf(main).getNextStartedActivity();
            // The scanner is not run; its result is injected with the scanned text in the RESULT
            // extra.
            shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("RESULT", (String) r[0]));
            Intent next = shadowOf(main).getNextStartedActivity();
            if (r[1] == null) {
                assertEquals(null, next);
                assertTrue(TestHosts.waitFor(() -> app.getString(R.string.share_code_invalid).equals(ShadowToast.getTextOfLatestToast())));
                continue;
            }
            // The scanned text is the assertion message, so a failure names its row.
            assertEquals((String) r[0], ((Class<?>) r[1]).getName(), next.getComponent().getClassName());
            assertEquals((String) r[0], r[2], next.getIntExtra("from_index", -1));
            assertEquals((String) r[0], r[3], next.getStringExtra("_did"));
            // The add screen is answered with a cancel before the next row.
            shadowOf(main).receiveResult(next, Activity.RESULT_CANCELED, null);
        }
    }

    @Test
    public void sharedDeviceCodeBindsTheDeviceToThisAccount() throws Exception {
        String owner = TestHosts.loggedIn(app, "hostowner@example.com", "Passw0rd1");
        // Read right after the owner's login and used as the masterId in the share code.
        String masterId = AppPrefs.lastRequestTag;
        TestHosts.boundDevice(owner, CAM5, "888888", "Kitchen");
        String code = shareCode(owner, masterId, CAM5, "888888", "Kitchen");
        // The code is built while the owner is logged in; logging in as friend afterwards makes
        // the main activity run for the friend's account.
        String friend = TestHosts.loggedIn(app, "hostfriend@example.com", "Passw0rd1");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.add_device_view).performClick();
        Intent scan = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("RESULT", code));
        // Scanning the code binds the device to friend. It must come online, be flagged as shared,
        // be the first stored row and be listed by the server for friend with the owner's
        // password.
        assertTrue(TestHosts.waitFor(() -> rowShows(main, "Kitchen", app.getString(R.string.cam_status_online))));
        assertTrue(HostFragment.findDevice(CAM5).isShareDevice);
        assertEquals(CAM5, ((HostDevBean) DatabaseHelper.getInstance(app).getDevices(0).get(0)).did);
        assertEquals("888888", serverPassword(friend, CAM5));
        // the same code again: the device is already in the list
        main.findViewById(R.id.add_device_view).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("RESULT", code));
        assertTrue(TestHosts.waitFor(() -> app.getString(R.string.device_already_added).equals(ShadowToast.getTextOfLatestToast())));
    }

    /** The share code DeviceShareQrcodeActivity puts in its QR code: the server's sign over the share, AES-encrypted JSON. */
    static String shareCode(String token, String masterId, String did, String pwd, String name) throws Exception {
        // Empty did and type filters are sent, and the first entry of data is taken as deviceId;
        // here the owner has only CAM5 bound.
        Map<String, String> q = new HashMap<>();
        q.put("token", token);
        q.put("did", "");
        q.put("type", "");
        String deviceId = TestHosts.post(ServerUrls.queryDevicesUrl, q, null).getAsJsonArray("data").get(0).getAsJsonObject().get("id").getAsString();
        // One time value goes into both the sign request and the JSON, so the two agree.
        long time = System.currentTimeMillis();
        Map<String, String> p = new HashMap<>();
        p.put("token", token);
        p.put("did", did);
        p.put("deviceId", deviceId);
        p.put("access", "2");
        p.put("time", String.valueOf(time));
        JsonObject json = new JsonObject();
        json.addProperty("type", 0);
        json.addProperty("did", did);
        json.addProperty("deviceId", deviceId);
        json.addProperty("access", 2);
        json.addProperty("time", time);
        json.addProperty("masterId", masterId);
        // The sign is the server's reply to shareSignUrl for the parameters in p.
        json.addProperty("sign", TestHosts.post(ServerUrls.shareSignUrl, p, null).get("data").getAsString());
        json.addProperty("pwd", pwd);
        json.addProperty("name", name);
        // AesUtils.encrypt turns the JSON into the string a scan returns in RESULT.
        return AesUtils.encrypt(json.toString());
    }

    /** A picture of a QR code holding text, as a phone photographs one. */
    public static Bitmap qrPicture(String text) throws Exception {
        // QRCodeWriter fits the code into a 300 x 300 matrix; each set cell becomes a black pixel
        // and every other cell white, giving a 300 x 300 ARGB_8888 bitmap.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap b = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return b;
    }

    /** The device password as the server lists it for the account of token, or null. */
    public static String serverPassword(String token, String did) {
        // The server returns uid and pwd encrypted. Each uid is decrypted to find did, and that
        // entry's pwd is decrypted and returned; null means no entry matched.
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
            // Checked exceptions are wrapped, so callers such as the waitFor lambdas need no
            // throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Searches only the rows currently laid out as children of the list and clicks viewId inside
     * the first row named name; it throws AssertionError when no such row is shown.
     */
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

    /**
     * True when a laid-out row shows name in tv_devicename and status in tv_offline; rows missing
     * either view are skipped. It is polled through waitFor because the status text changes as a
     * device connects.
     */
    public static boolean rowShows(Activity a, String name, String status) {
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
