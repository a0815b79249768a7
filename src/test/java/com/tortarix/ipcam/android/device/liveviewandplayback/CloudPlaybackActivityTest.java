/*
 * Robolectric test of cloud playback reached from the device list. It logs in an account, binds a
 * camera with a seven-day cloud plan and a recording for today, then opens the main screen and
 * taps the row's button. It then drives the playback screen's ExoPlayer step by step, all on one
 * screen: the newest record plays on its own, the older record is a seek, and speed, mute and the
 * next-day limit are checked.
 */
package com.tortarix.ipcam.android.device.liveviewandplayback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;

import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.TestHosts;
import com.tortarix.ipcam.android.mains.MainActivity;
import com.tortarix.ipcam.android.mains.fragment.CloudNotifyFragmentTest;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;
import com.tortarix.ipcam.android.notifications.gcm.QuickstartPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;

import ipcamstub.server.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class CloudPlaybackActivityTest {
    /**
     * Device id passed to TestHosts.ownCameras in setUp and bound to the test's account.
     */
    static final String CAM = "AIOT-150001-PLAYA";
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestHosts.ownCameras(CAM);
        TestHosts.newProcess();
        // Gives the QuickstartPreferences singleton this run's application before any screen is
        // built.
        QuickstartPreferences.getInstance().setContext(app);
    }

    @After
    public void tearDown() {
        // System properties live for the whole JVM, so clearing this keeps a value from this test
        // away from later tests.
        System.clearProperty("ipcam.devices");
    }

    @Test
    public void cloudIconPlaysTheDaysPlaylistOnTheTimeline() throws Exception {
        TestHosts.objectStore();
        AccountServer server = TestHosts.server();
        String token = TestHosts.loggedIn(app, "cloudplay@example.com", TestHosts.PASSWORD);
        TestHosts.boundDevice(token, CAM, "888888", "Yard");
        server.setCloudPlan(CAM, 7);
        TestHosts.cloudRecording("democam-store-seven-bucket", CAM, LocalDate.now(), 0, "2010000", "1010010");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls until the list holds the camera, its obsManager exists and readBytes returns data
        // for the current year and month, so the tap below comes only after that.
        assertTrue(TestHosts.waitFor(() -> HostFragment.findDevice(CAM) != null && HostFragment.findDevice(CAM).obsManager != null
                && HostFragment.findDevice(CAM).obsManager.readBytes(LocalDate.now().getYear(), LocalDate.now().getMonthValue()) != null));
        RecyclerView list = main.findViewById(R.id.host_recycler_view);
        // Row 0 is the only device this account has bound; its more_btn starts the screen checked
        // next.
        list.getChildAt(0).findViewById(R.id.more_btn).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(CloudPlaybackActivity.class.getName(), open.getComponent().getClassName());
        // Robolectric records an activity started by another but does not launch it, so the
        // recorded Intent is replayed into a new controller.
        CloudPlaybackActivity play = Robolectric.buildActivity(CloudPlaybackActivity.class, open).setup().get();
        RecyclerView events = play.findViewById(R.id.event_list);
        TextView ruler = play.findViewById(R.id.current_time_text);
        // player is a private field, read by reflection so playback state, position, speed and
        // volume can be checked directly.
        ExoPlayer player = ReflectionHelpers.getField(play, "player");
        // today: the latest record plays, from the seven-day bucket's morning playlist
        assertTrue(TestHosts.waitFor(() -> events.getAdapter().getItemCount() == 2 && player.isPlaying()));
        assertEquals("01:00:10", ruler.getText().toString());
        assertTrue(player.getCurrentMediaItem().localConfiguration.uri.getPath().endsWith("/00/PLAY000000.m3u8"));
        // Position in milliseconds, with 1000 ms tolerance: 10000 ms matches the ruler's 01:00:10
        // being ten seconds after the 01:00:00 record that the seek below lands on at 0 ms.
        assertEquals(10000, player.getCurrentPosition(), 1000);
        // the earlier record of the same playlist is a seek
        CloudNotifyFragmentTest.row(events, 1).performClick();
        assertEquals("01:00:00", ruler.getText().toString());
        assertEquals(0, player.getCurrentPosition(), 1000);
        play.findViewById(R.id.speed_button).performClick();
        assertEquals(2f, player.getPlaybackParameters().speed, 0);
        // status_icon toggles mute: the first tap sets volume 0 and the second restores 1.
        play.findViewById(R.id.status_icon).performClick();
        assertEquals(0f, player.getVolume(), 0);
        play.findViewById(R.id.status_icon).performClick();
        assertEquals(1f, player.getVolume(), 0);
        // there is no later day than today
        play.findViewById(R.id.next_day_button).performClick();
        // Polled with waitFor, like the other checks here, rather than read once.
        assertTrue(TestHosts.waitFor(() -> app.getString(R.string.latest_day_reached).equals(ShadowToast.getTextOfLatestToast())));
    }
}
