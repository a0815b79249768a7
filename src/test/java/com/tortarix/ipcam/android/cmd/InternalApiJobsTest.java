package com.tortarix.ipcam.android.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixrelor.ipcam.lib.control.LanSearchResponder;
import com.tortarix.ipcam.android.TestHosts;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.device.adddevice.DeviceInfo2;
import com.tortarix.ipcam.android.device.adddevice.LanScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.db.DatabaseHelper;
import app.util.AppPrefs;

/** The internal classes every screen uses, as their callers use them. */
@RunWith(RobolectricTestRunner.class)
public class InternalApiJobsTest {

    /** AddHostActivity's LAN search: the setting points the broadcast at loopback, where the stand-in cameras answer. */
    @Test
    public void lanSearchFindsTheCamerasOnLoopback() throws Exception {
        TestHosts.ownCameras("AIOT-170006-LANA", "YSKJA-170007-LANB");
        System.setProperty("ipcam.lan.broadcast", "127.0.0.1");
        DatagramSocket responder = LanSearchResponder.start();
        Map<String, DeviceInfo2> found = new ConcurrentHashMap<>();
        try {
            new LanScanner(item -> found.put(item.getDid(), item)).startSearch();
        } finally {
            responder.close();
            System.clearProperty("ipcam.lan.broadcast");
            System.clearProperty("ipcam.devices");
        }
        assertEquals(Set.of("AIOT-170006-LANA", "YSKJA-170007-LANB"), found.keySet());
        assertEquals("127.0.0.1", found.get("AIOT-170006-LANA").getIp());
        assertEquals(6, found.get("AIOT-170006-LANA").getIdBytes().length);
        assertFalse(found.get("AIOT-170006-LANA").isAdded());
    }

    /** The device table keeps one row per camera id (a repeated row is dropped when read) and the pending push mapping ids. */
    @Test
    public void databaseKeepsOneRowPerCameraAndThePendingMappingIds() {
        Application app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        assertTrue(db.created);
        long first = db.insertDevice("03", "Garden", "888888", "AIOT-170006-LANA", 7);
        db.insertDevice("03", "Garden again", "888888", "AIOT-170006-LANA", 7);
        db.updateDevicePassword("cam12345", first);
        List<HostDevBean> rows = db.getDevices(0);
        assertEquals(1, rows.size());
        assertEquals("cam12345", rows.get(0).pw);
        assertEquals("7", AppPrefs.lastRequestTag);
        assertEquals(1, db.getDevices(0).size());
        assertEquals(1, db.deleteDeviceById(first));

        db.insertMapping("41");
        db.insertMapping("42");
        assertEquals(1, db.deleteMappingById(41));
        assertEquals(Arrays.asList("42"), db.getMappingIds());
        db.createP2pNotifyTable();
    }

    /** Payload codecs: an event time as the event lists decode it, a padded and a full camera text field, a name with an emoji. */
    @Test
    public void payloadCodecs() {
        IoCtrl.DateTimeStruct t = new IoCtrl.DateTimeStruct(IoCtrl.DateTimeStruct.encode(2024, 3, 9, 6, 13, 5, 59));
        assertEquals(2024, t.year);
        assertEquals(1709989559000L / 1000, t.toMillis() / 1000);
        byte[] ssid = Arrays.copyOf("Home-Net".getBytes(StandardCharsets.UTF_8), 32);
        assertEquals("Home-Net", IoCtrl.decodeUtf8UntilNul(ssid));
        assertEquals("Home-Net", IoCtrl.decodeUtf8Trimmed(ssid));
        // a name that fills the whole field has no NUL
        assertEquals("Home-Net-5G-Upstairs-Bedroom-One", IoCtrl.decodeUtf8UntilNul("Home-Net-5G-Upstairs-Bedroom-One".getBytes(StandardCharsets.UTF_8)));
        assertTrue(IoCtrl.containsInvalidChar("Garden \uD83D\uDCF7"));
        assertFalse(IoCtrl.containsInvalidChar("花园 Garden"));
    }
}
