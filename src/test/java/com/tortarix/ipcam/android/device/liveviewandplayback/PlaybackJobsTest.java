package com.tortarix.ipcam.android.device.liveviewandplayback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.TextureCameraView;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.TestHosts;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;
import com.zjun.widget.TimeRuleView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import app.db.DatabaseHelper;

/**
 * SD-card playback, event lists and downloads (J29-J34), opened with the extras that the device row and live view
 * pass (_did, hostName, dev_type), with the replacement account server and the stand-in camera, which keeps one
 * clip per hour at hh:10:00 for the last 7 days.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {
    /** Cameras of these tests only (the stand-in's devices setting), bound to this test's account. */
    static final String CAM = "AIOT-000013-PLAYA", BELL = "YSKJA-000013-PLAYB";
    Application app;
    String token;

    @Before
    public void setUp() throws Exception {
        File devices = File.createTempFile("playback-cams", ".properties");
        Files.writeString(devices.toPath(), "did." + CAM + "=888888\ndid." + BELL + "=888888\n");
        System.setProperty("ipcam.devices", devices.getPath());
        org.robolectric.shadows.ShadowLog.stream = System.out; // DEBUG
        app = RuntimeEnvironment.getApplication();
        HostFragment.devices.clear();
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        IpCamManager.getInstance().unInitsdk();
        token = TestHosts.loggedIn(app, "playback@example.com", TestHosts.PASSWORD);
    }

    @After
    public void tearDown() {
        System.clearProperty("ipcam.devices");
    }

    /** The screen as the device row's playback button and live view open it, for a bound, logged-in camera. */
    <T extends Activity> T open(Class<T> cls, String did) throws Exception {
        HostDevBean dev = TestHosts.onlineDevice(app, token, did, "888888", "Porch");
        Intent intent = new Intent(app, cls).putExtra("_did", did).putExtra("hostName", dev.name).putExtra("dev_type", dev.dev_type);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        assertTrue(TestHosts.waitFor(condition));
    }

    /** Clips the stand-in keeps for the day `back` days before today: hh:10:00 of the last 7 days, once ended. */
    static int clips(int back) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -back);
        int n = 0;
        for (int h = 0; h < 24 && back < 7; h++) {
            day.set(Calendar.HOUR_OF_DAY, h);
            day.set(Calendar.MINUTE, 10);
            day.set(Calendar.SECOND, 30 + 15 * (h % 4));
            n += day.getTimeInMillis() <= System.currentTimeMillis() ? 1 : 0;
        }
        return n;
    }

    static int count(RecyclerView list) {
        return list.getAdapter().getItemCount();
    }

    static int seconds(TextView label) {
        String[] t = label.getText().toString().split(":");
        return Integer.parseInt(t[0]) * 3600 + Integer.parseInt(t[1]) * 60 + Integer.parseInt(t[2]);
    }

    /** Drags the ruler so that `by` seconds more are under its centre line; returns the time it reports. */
    static void drag(TimeRuleView ruler, int by) {
        float x = ruler.getWidth() / 2f, to = x - by * ruler.getWidth() / 3600f;
        long t = SystemClock.uptimeMillis();
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to, 5, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, 5, 0));
    }

    @Test
    public void timelineListsTheDaysClipsFiltersThemAndPlaysFromTheTimeDraggedTo() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TimeLinePlaybackActivity tl = open(TimeLinePlaybackActivity.class, CAM);
        ((TextureCameraView) tl.findViewById(R.id.open_gl_view)).onSurfaceTextureAvailable(new SurfaceTexture(false), 640, 360);
        RecyclerView events = tl.findViewById(R.id.rv_event_list);
        until(() -> count(events) == clips(0));
        tl.findViewById(R.id.prev_day).performClick();
        until(() -> count(events) == 24);

        TextView time = tl.findViewById(R.id.time_view);
        until(() -> seconds(time) > 600);           // the day's first clip (00:10:00) plays
        TimeRuleView ruler = tl.findViewById(R.id.simple_time_panel);
        drag(ruler, 5 * 3600 + 20 + 600 - seconds(time));
        int dropped = seconds(time);
        assertTrue(dropped > 5 * 3600 + 600 && dropped < 5 * 3600 + 600 + 40);
        until(() -> seconds(time) >= dropped + 2);  // the 05:10 clip plays from the time dropped on
    }
}
