package com.tortarix.ipcam.android.device.liveviewandplayback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.TestHosts;
import com.tortarix.ipcam.android.mains.MainActivity;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;
import com.tortarix.ipcam.android.notifications.gcm.QuickstartPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;

import app.db.DatabaseHelper;
import app.util.DateUtils;

@RunWith(RobolectricTestRunner.class)
public class CloudPlaybackActivityTest {
    static final String CAM = "AIOT-150001-PLAYA";
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestHosts.ownCameras(CAM);
        HostFragment.devices.clear();
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        IpCamManager.getInstance().unInitsdk();
        QuickstartPreferences.getInstance().setContext(app);
    }

    @After
    public void tearDown() {
        System.clearProperty("ipcam.devices");
    }

    @Test
    public void cloudIconPlaysTheDaysRecordingsOnTheTimeline() throws Exception {
        TestHosts.objectStore();
        String token = TestHosts.loggedIn(app, "cloudplay@example.com", TestHosts.PASSWORD);
        TestHosts.boundDevice(token, CAM, "888888", "Yard");
        TestHosts.server().setCloudPlan(CAM, 7);
        TestHosts.cloudRecording("democam-store-seven-bucket", CAM, LocalDate.now(), 0, "2010000", "1010010");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(TestHosts.waitFor(() -> HostFragment.findDevice(CAM) != null && HostFragment.findDevice(CAM).obsManager != null
                && HostFragment.findDevice(CAM).obsManager.readBytes(DateUtils.getYear(DateUtils.today()), DateUtils.getMonth(DateUtils.today())) != null));
        TestHosts.waitFor(() -> false);
        RecyclerView list = main.findViewById(R.id.host_recycler_view);
        list.getChildAt(0).findViewById(R.id.more_btn).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(CloudPlaybackActivity.class.getName(), open.getComponent().getClassName());
        CloudPlaybackActivity play = Robolectric.buildActivity(CloudPlaybackActivity.class, open).setup().get();
        RecyclerView events = play.findViewById(2131364232);
        assertTrue(TestHosts.waitFor(() -> events.getAdapter().getItemCount() == 2));
        ExoPlayer player = ReflectionHelpers.getField(play, "player");
        assertTrue(TestHosts.waitFor(() -> player.getPlaybackState() == Player.STATE_READY));
        System.out.println("URI " + player.getCurrentMediaItem().localConfiguration.uri + " pos " + player.getCurrentPosition());
    }
}
