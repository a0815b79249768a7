/*
 * Robolectric tests of the camera live view, the doorbell live view and the multi-view grid, each
 * reached by logging in a fresh account, binding cameras through TestHosts and tapping the main
 * screen as a user would. Each test then drives the opened screen's buttons and checks views,
 * toasts, stored preferences, written files and the commands the screen sends. Those commands are
 * caught by keepSent, which puts a wrapper in front of the screen on IpCamManager and records
 * every outgoing P2p_Action_Response in a synchronized list that sentType and ptz search. Most
 * checks poll with TestHosts.waitFor because results come after the click returns.
 */
package com.tortarix.ipcam.android.device.liveviewandplayback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.TextureCameraView;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.TestHosts;
import com.tortarix.ipcam.android.device.settings.HostSetting00Activity;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.util.AppPrefs;

/** Live view of stand-in cameras opened from the device list: camera, doorbell, multi-view. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewJobsTest {
    Application app;
    /**
     * Device id opened by openLive, used for the preference keys and directories the tests check.
     */
    String cam;
    /**
     * Set only by openLive, so it stays null in the doorbell and multi-view tests; tearDown checks
     * for that.
     */
    ActivityController<RealLive00Activity> screen;
    RealLive00Activity live;
    /** Type and payload of every command the screen sent to the camera. */
    final List<P2p_Action_Response> sent = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // All nine ids are registered at once and each test uses its own: 01 to 06 for the live
        // tests, 07 for the doorbell, 08 and 09 for the multi-view grid.
        TestHosts.ownCameras("AIOT-120001-LIVEA", "AIOT-120002-LIVEB", "AIOT-120003-LIVEC", "AIOT-120004-LIVED", "AIOT-120005-LIVEE",
                "AIOT-120006-LIVEF", "YSKJA-120007-LIVEG", "AIOT-120008-LIVEH", "AIOT-120009-LIVEI");
        TestHosts.newProcess();
    }

    @After
    public void tearDown() {
        if (screen != null) {
            // Runs the lifecycle callbacks in order so the live screen is shut down before the
            // next test.
            screen.pause().stop().destroy();
        }
        System.clearProperty("ipcam.devices");
    }

    /** Logs account in, binds did to it, opens the device list and taps the device's row; returns the screen opened. */
    static Intent tapRow(Application app, String account, String did) throws Exception {
        // The device is bound before the main screen is built, so the list can load it on its
        // first setup.
        TestHosts.boundDevice(TestHosts.loggedIn(app, account, TestHosts.PASSWORD), did, "888888", "Hall");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tap waits for the device's online field to reach 2, the value every test here waits
        // for before using a camera.
        assertTrue(TestHosts.waitFor(() -> HostFragment.findDevice(did) != null && HostFragment.findDevice(did).online == 2));
        RecyclerView list = main.findViewById(R.id.host_recycler_view);
        assertTrue(TestHosts.waitFor(() -> list.getChildCount() > 0));
        // Each getNextStartedActivity call removes one recorded intent, so emptying the queue here
        // means the intent returned below can only come from the tap.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // screens the list opened before the tap
        }
        list.getChildAt(0).findViewById(R.id.host_list_item_detail).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /** Opens the live view from the device list and waits for the first video; keeps the commands sent from then on. */
    void openLive(String account, String did) throws Exception {
        cam = did;
        Intent intent = tapRow(app, account, did);
        assertEquals(RealLive00Activity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the screen through create, start, resume and visible in one call.
        screen = Robolectric.buildActivity(RealLive00Activity.class, intent).setup();
        live = screen.get();
        View loading = live.findViewById(R.id.loading_layout);
        assertTrue(TestHosts.waitFor(() -> loading.getVisibility() == View.GONE));
        // isShown also needs every ancestor to be visible, not only this view.
        assertTrue(live.findViewById(R.id.cameraview_rgb).isShown());
        // Recording begins only after opening, so a command sent while connecting cannot satisfy a
        // later sentType check.
        keepSent(live);
    }

    /** Puts a listener in front of screen that keeps every command sent from then on. */
    void keepSent(IpCamInterFace screen) {
        // The wrapper takes the screen's place on the manager; incoming commands and connection
        // events are still passed to the screen while its outgoing commands are recorded.
        IpCamManager.getInstance().setIpCamInterFace(new IpCamInterFace() {
            public void onCmdIn(P2p_Action_Response r) { screen.onCmdIn(r); }
            public void onCmdOut(P2p_Action_Response r) { sent.add(r); }
            public void onConnect(P2p_Action_Response r) { screen.onConnect(r); }
            // Video and LAN search callbacks that reach the wrapper are not passed on to the
            // screen.
            public void onVideo(P2p_Action_Response r) { }
            public void onLanSearch(ArrayList list) { }
        });
    }

    boolean sentType(int type) {
        // Streaming a Collections.synchronizedList must hold its lock, because the list locks only
        // single calls and onCmdOut may add to it at the same time.
        synchronized (sent) {
            return sent.stream().anyMatch(r -> r.ret_CmdIn.ioCtrlType[0] == type);
        }
    }

    /** Payloads of the PTZ commands (4097) sent so far. */
    List<byte[]> ptz() {
        List<byte[]> out = new ArrayList<>();
        synchronized (sent) {
            // Keeps send order, so get(0) is the oldest PTZ command since keepSent; the result is
            // a copy, so callers call ptz() again to see new ones.
            sent.stream().filter(r -> r.ret_CmdIn.ioCtrlType[0] == 4097).forEach(r -> out.add(r.ret_CmdIn.data));
        }
        return out;
    }

    /** A finger on view: down, held for holdMs, then up. */
    void press(View view, long holdMs) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Advances the paused main looper by holdMs, so callbacks the view posted with delays up
        // to that span run before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    void click(int id) {
        live.findViewById(id).performClick();
    }

    @Test
    public void rowOpensLiveVideoWithSignalAndQualitySwitch() throws Exception {
        openLive("live@example.com", "AIOT-120001-LIVEA");
        TextView signal = live.findViewById(R.id.wifi_text), rate = live.findViewById(R.id.bitrate_text);
        assertTrue(TestHosts.waitFor(() -> "WiFi:80%".equals(signal.getText().toString())));
        // Any whole numbers pass, e.g. "Lan 256KB/s,15fps"; only the format is fixed.
        assertTrue(TestHosts.waitFor(() -> rate.getText().toString().matches("Lan \\d+KB/s,\\d+fps")));
        click(R.id.bottom_panel2);
        assertEquals(View.VISIBLE, live.findViewById(R.id.calendar_panel).getVisibility());
        click(R.id.progress_text);
        // Advances the main looper 400 ms so work the click posted with a delay runs before
        // sentType is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(TestHosts.waitFor(() -> sentType(1)));
        // The choice is stored per camera under cam + "_quality", here
        // "AIOT-120001-LIVEA_quality", with value 1.
        assertEquals(1, AppPrefs.getInt(app, cam + "_quality"));
        // Checked without waiting, once type 1 has been seen.
        assertTrue(sentType(3));
    }

    @Test
    public void listenAndTalkNeedTheMicrophone() throws Exception {
        openLive("listen@example.com", "AIOT-120002-LIVEB");
        click(R.id.play_button);
        // Without RECORD_AUDIO the first play_button tap opens a dialog whose messageText holds
        // speaker_permission_request.
        assertEquals(app.getString(R.string.speaker_permission_request),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageText)).getText().toString());
        // No type 6 command goes out while the permission is missing; it is the same type awaited
        // once the permission is granted and play_button is tapped again.
        assertFalse(sentType(6));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT);
        click(R.id.listen_button);
        assertTrue(TestHosts.waitFor(() -> sentType(4)));
        // The second listen_button tap is confirmed only by the listen_off toast.
        assertTrue(live.findViewById(R.id.listen_button).isSelected());
        assertToast(R.string.listen_on);
        click(R.id.listen_button);
        assertToast(R.string.listen_off);
        click(R.id.play_button);
        assertTrue(TestHosts.waitFor(() -> sentType(6)));
        assertTrue(live.findViewById(R.id.speak_icon).isSelected());
        assertToast(R.string.talk_on);
        click(R.id.play_button);
        assertToast(R.string.talk_off);
    }

    void assertToast(int id) throws InterruptedException {
        assertTrue(TestHosts.waitFor(() -> {
            // Each poll idles the main looper so toasts posted by callbacks are shown before the
            // latest toast's text is read.
            shadowOf(Looper.getMainLooper()).idle();
            return app.getString(id).equals(ShadowToast.getTextOfLatestToast());
        }));
    }

    @Test
    public void recordsToAFileAndSavesASnapshot() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        openLive("record@example.com", "AIOT-120003-LIVEC");
        click(R.id.record_button_layout);
        View recording = live.findViewById(R.id.control_panel);
        assertTrue(TestHosts.waitFor(() -> recording.getVisibility() == View.VISIBLE));
        // Advancing the main looper by 3 s moves the recording timer to 00:00:03 without 3 s of
        // real time passing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("00:00:03", ((TextView) live.findViewById(R.id.name_text)).getText().toString());
        click(R.id.bottom_panel2);
        shadowOf(Looper.getMainLooper()).idle();
        // bottom_panel2, which in the first test showed calendar_panel, is refused with
        // stop_recording_first while recording runs.
        assertEquals(app.getString(R.string.stop_recording_first), ShadowToast.getTextOfLatestToast());
        File dir = new File(AppPrefs.getRecordDir(app, cam));
        // Exactly one non-empty file in the camera's record directory; the array is kept so the
        // file can be probed after stopping.
        assertTrue(TestHosts.waitFor(() -> dir.listFiles().length == 1 && dir.listFiles()[0].length() > 0));
        File[] videos = dir.listFiles();
        click(R.id.record_button_layout);
        assertTrue(TestHosts.waitFor(() -> app.getString(R.string.encode_progress_end_succ).equals(ShadowToast.getTextOfLatestToast())));
        // The probe's text is also the failure message; it must read "video", a count of at least
        // 1, then "mov,mp4," and more.
        assertTrue(TestHosts.probed(videos[0]), TestHosts.probed(videos[0]).matches("video [1-9]\\d* mov,mp4,.*"));

        TextureCameraView view = live.findViewById(R.id.cameraview_rgb);
        // A fresh SurfaceTexture is set on the video view and reported updated before the snapshot
        // button; the PTZ test does the same before saving a preset.
        view.setSurfaceTexture(new SurfaceTexture(false));
        view.onSurfaceTextureUpdated(view.getSurfaceTexture());
        click(R.id.control_layout);
        // The first snapshot must be the only entry in the camera's snapshot directory.
        assertTrue(TestHosts.waitFor(() -> new File(AppPrefs.getSnapshotDir(app, cam)).list().length == 1));
        click(R.id.action_button);
        assertTrue(TestHosts.waitFor(() -> new File(AppPrefs.getSnapshotDir(app, cam), "snapshot.png").exists()));
    }

    @Test
    public void panTiltFollowsTheMirrorSettingAndPresetsAreKept() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        openLive("ptz@example.com", "AIOT-120004-LIVED");
        View left = live.findViewById(R.id.snapshot_icon);
        // Three presses of the same view: 50 ms before and after "appismirror" is set to 1, then a
        // 700 ms hold.
        press(left, 50);
        AppPrefs.putInt(app, "appismirror", 1);
        press(left, 50);
        press(left, 700);
        // The three presses give four PTZ commands; the first two presses differ only in the
        // mirror setting and send 6 and 3 as their first byte.
        assertTrue(TestHosts.waitFor(() -> ptz().size() == 4));
        assertEquals(6, ptz().get(0)[0]);
        assertEquals(3, ptz().get(1)[0]);
        assertEquals(1, ptz().get(2)[3]);
        assertEquals(0, ptz().get(3)[0]);
        // a fling from right to left on the video pans, mirrored
        View video = live.findViewById(R.id.video_container);
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        // Down at x 300, move to 150 after 20 ms, up at 40 after 40 ms: 260 px leftward at y 60.
        video.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 60, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 60, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 40, 60, 0));
        assertTrue(TestHosts.waitFor(() -> ptz().size() == 5));
        // The fling's first byte is 6, the same as the first press, while "appismirror" is still
        // 1.
        assertEquals(6, ptz().get(4)[0]);

        TextureCameraView view = live.findViewById(R.id.cameraview_rgb);
        view.setSurfaceTexture(new SurfaceTexture(false));
        view.onSurfaceTextureUpdated(view.getSurfaceTexture());
        click(R.id.album_tab_button);
        // Opening the album tab sends a type 1090 command and shows album_panel.
        assertTrue(TestHosts.waitFor(() -> sentType(1090)));
        assertEquals(View.VISIBLE, live.findViewById(R.id.album_panel).getVisibility());
        click(R.id.low_quality_radio);
        // Tapping low_quality_radio must write preset_0.png under the camera's preset path.
        File preset = new File(AppPrefs.getPresetPath(app, cam), "preset_0.png");
        assertTrue(TestHosts.waitFor(preset::exists));
        click(R.id.album_thumb0);
        // Only the newest PTZ command is checked, since the earlier ones stay in the list; tapping
        // the thumb sends first byte 12.
        assertTrue(TestHosts.waitFor(() -> ptz().get(ptz().size() - 1)[0] == 12));
        click(R.id.album_hint);
        // album_hint reveals album_badge0, and tapping that badge deletes the preset file.
        assertEquals(View.VISIBLE, live.findViewById(R.id.album_badge0).getVisibility());
        click(R.id.album_badge0);
        assertTrue(TestHosts.waitFor(() -> !preset.exists()));
    }

    @Test
    public void imageAndLightingSettingsReachTheCamera() throws Exception {
        openLive("image@example.com", "AIOT-120005-LIVEE");
        // Polled until selected, with no tap before it.
        assertTrue(TestHosts.waitFor(() -> live.findViewById(R.id.low_level_text).isSelected()));
        click(R.id.image_tab_button);
        assertEquals(View.VISIBLE, live.findViewById(R.id.cloud_panel).getVisibility());
        click(R.id.apply_text);
        // apply_text sets hue_seek to 70 at once, checked before the success toast is awaited.
        assertEquals(70, ((SeekBar) live.findViewById(R.id.hue_seek)).getProgress());
        assertTrue(TestHosts.waitFor(() -> app.getString(R.string.operation_success).equals(ShadowToast.getTextOfLatestToast())));

        ImageView night = live.findViewById(R.id.preset_button);
        // getCreatedFromResId checks the drawable's resource: btn_live_environ_open before the
        // mode dialog, btn_live_environ_close after.
        assertEquals(R.drawable.btn_live_environ_open, shadowOf(night.getDrawable()).getCreatedFromResId());
        click(R.id.preset_button);
        Dialog modes = ShadowDialog.getLatestDialog();
        ((ListView) modes.findViewById(R.id.listView)).performItemClick(null, 1, 1);
        modes.findViewById(R.id.rightText).performClick();
        assertTrue(TestHosts.waitFor(() -> shadowOf(night.getDrawable()).getCreatedFromResId() == R.drawable.btn_live_environ_close));

        View mirror = live.findViewById(R.id.flip_horizontal_button);
        assertEquals(View.VISIBLE, mirror.getVisibility());
        assertFalse(mirror.isSelected());
        // mirrored from elsewhere: the screen reads it back from the camera when it comes back
        IpCamManager.getInstance().sendCmd(new CMD_Head(cam, 0, 880, new byte[] {0, 0, 0, 0, 1, 0, 0, 0}));
        screen.pause().resume();
        // Put in front again after the resume, so the 880 command checked below is recorded
        // whatever the screen registered while resuming.
        keepSent(live);
        assertTrue(TestHosts.waitFor(mirror::isSelected));
        click(R.id.flip_horizontal_button);
        // Done when type 880 has been sent and the button's tag is cleared; the selection is
        // checked after.
        assertTrue(TestHosts.waitFor(() -> sentType(880) && mirror.getTag() == null));
        assertFalse(mirror.isSelected());
        click(R.id.backlight_button);
        assertTrue(TestHosts.waitFor(() -> app.getString(R.string.setting_saved).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void buttonsOpenPlaybackCloudAndSettings() throws Exception {
        openLive("buttons@example.com", "AIOT-120006-LIVEF");
        click(R.id.bottom_bar2);
        assertEquals(TimeLinePlaybackActivity.class.getName(), shadowOf(live).getNextStartedActivity().getComponent().getClassName());
        click(R.id.preset_panel2);
        assertEquals(app.getString(R.string.cloud_not_supported),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageText)).getText().toString());
        // getNextStartedActivity removes what it returns, so null here means the refused tap
        // started nothing after the timeline screen.
        assertNull(shadowOf(live).getNextStartedActivity());
        // Setting cloudstatus to "0" on the shared device bean lets the same tap start cloud
        // playback.
        HostFragment.findDevice(cam).cloudstatus = "0";
        click(R.id.preset_panel2);
        Intent cloud = shadowOf(live).getNextStartedActivity();
        assertEquals(CloudPlaybackActivity.class.getName(), cloud.getComponent().getClassName());
        assertEquals(cam, cloud.getStringExtra("did"));
        shadowOf(live).clickMenuItem(R.id.action_live_param);
        assertEquals(HostSetting00Activity.class.getName(), shadowOf(live).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void doorbellRowOpensItsLiveViewWithBatteryAndTalk() throws Exception {
        // Only RECORD_AUDIO is granted, enough for the talk button used below.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Intent intent = tapRow(app, "bell@example.com", "YSKJA-120007-LIVEG");
        // This row starts ybellActivity, not RealLive00Activity.
        assertEquals(ybellActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ybellActivity> bell = Robolectric.buildActivity(ybellActivity.class, intent).setup();
        ybellActivity door = bell.get();
        assertTrue(TestHosts.waitFor(() -> door.findViewById(R.id.loading_layout).getVisibility() == View.GONE));
        assertTrue(door.findViewById(R.id.cameraview_rgb).isShown());
        TextView signal = door.findViewById(R.id.wifi_text);
        assertTrue(TestHosts.waitFor(() -> "WiFi:80%".equals(signal.getText().toString())));
        assertEquals(R.mipmap.ic_battery_full, shadowOf(((ImageView) door.findViewById(R.id.power_icon)).getDrawable()).getCreatedFromResId());
        // Listening is already on when the doorbell screen opens, with no tap.
        assertTrue(door.findViewById(R.id.listen_button).isSelected());
        door.findViewById(R.id.play_button).performClick();
        assertTrue(TestHosts.waitFor(() -> door.findViewById(R.id.play_button).getTag() == null));
        assertTrue(door.findViewById(R.id.speak_icon).isSelected());
        assertToast(R.string.talk_on);
        door.findViewById(R.id.event_list_button).performClick();
        assertEquals(DoorbellEventListActivity.class.getName(), shadowOf(door).getNextStartedActivity().getComponent().getClassName());
        // Closed here because tearDown only closes the screen field, which this test leaves null.
        bell.pause().stop().destroy();
    }

    @Test
    public void multiViewPlaysEachCameraAndRearrangesSlots() throws Exception {
        String token = TestHosts.loggedIn(app, "multi@example.com", TestHosts.PASSWORD);
        TestHosts.boundDevice(token, "AIOT-120008-LIVEH", "888888", "Gate");
        TestHosts.boundDevice(token, "AIOT-120009-LIVEI", "888888", "Yard");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(TestHosts.waitFor(() -> HostFragment.devices.size() == 2 && HostFragment.devices.stream().allMatch(d -> d.online == 2)));
        // The second camera is read from the list itself, not assumed from binding order.
        String second = HostFragment.devices.get(1).did;
        main.findViewById(R.id.btn_multi_view).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<MultiViewActivity> grid = Robolectric.buildActivity(MultiViewActivity.class, intent).setup();
        MultiViewActivity multi = grid.get();
        assertEquals(View.GONE, multi.findViewById(R.id.iv_00).getVisibility());
        assertEquals(View.GONE, multi.findViewById(R.id.iv_01).getVisibility());
        // MultiViewActivity is an IpCamInterFace, so the same recorder wraps it.
        keepSent(multi);
        multi.findViewById(R.id.btn_layout_1).performClick();
        assertEquals(View.GONE, multi.findViewById(R.id.layout_01).getVisibility());
        assertTrue(TestHosts.waitFor(() -> sentType(3)));
        // After the one-slot layout, the second camera is the first entry of pausedDevices.
        assertEquals(second, multi.pausedDevices.get(0).get("did"));
        multi.findViewById(R.id.btn_layout_4).performClick();
        // The four-slot layout empties pausedDevices and then sends type 1.
        assertTrue(multi.pausedDevices.isEmpty());
        assertEquals(View.GONE, multi.findViewById(R.id.iv_01).getVisibility());
        assertTrue(TestHosts.waitFor(() -> sentType(1)));
        multi.findViewById(R.id.iv_02).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only two cameras are bound, so tapping the third slot iv_02 shows
        // no_more_device_to_play.
        assertEquals(app.getString(R.string.no_more_device_to_play), ShadowToast.getTextOfLatestToast());
        // Closed here, as tearDown handles only the live screen field.
        grid.pause().stop().destroy();
    }
}
