/*
 * Drives the main screen's cloud tab under Robolectric against the stub account server and object
 * store. It checks that a camera's events for today are listed with thumbnails and can be
 * filtered, and that tapping one opens a clip player that steps through the same list. Each test
 * first calls cloudTab, which writes a device properties file, logs in, binds the camera, gives it
 * a cloud plan and recordings, and waits for the device before switching tabs. The fragment and
 * the player share the static CloudNotifyFragment.allRecords list, and the tests read it directly.
 */
package com.tortarix.ipcam.android.mains.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;

import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.TestHosts;
import com.tortarix.ipcam.android.cloudstorage.CloudMessagePalyActivity;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.mains.MainActivity;
import com.tortarix.ipcam.android.notifications.gcm.QuickstartPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.stream.Collectors;

import app.util.AppPrefs;
import app.util.StorageProxy;
import ipcamstub.server.AccountServer;

/** The cloud events tab and the clip player it opens. */
@RunWith(RobolectricTestRunner.class)
public class CloudNotifyFragmentTest {
    Application app;
    /**
     * Kept so a test can take the main activity through pause, stop and destroy after setup.
     */
    ActivityController<MainActivity> mainScreen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestHosts.newProcess();
        QuickstartPreferences.getInstance().setContext(app);
        // allRecords is static, so without this the records of an earlier test would stay in the
        // list and break the counts and positions the tests assert.
        CloudNotifyFragment.allRecords.clear(); // a new process starts with empty lists
    }

    @After
    public void tearDown() {
        // cloudTab points the device list at a temp file through this property; clearing it stops
        // a later test from reading that file.
        System.clearProperty("ipcam.devices");
    }

    /** Logs in, binds cam (cloud and H.265 cloud video capable) with a 7-day plan and today's recordings, opens the cloud tab. */
    private MainActivity cloudTab(String account, String cam) throws Exception {
        // The did entry is the password the simulated camera accepts, and it matches the one bound
        // below; the caps entry belongs to the same camera.
        File devices = File.createTempFile("cameras", ".properties");
        Files.writeString(devices.toPath(), "did." + cam + "=888888\ncaps." + cam + "=FD,D7,16,01\n");
        System.setProperty("ipcam.devices", devices.getPath());
        TestHosts.objectStore();
        AccountServer server = TestHosts.server();
        String token = TestHosts.loggedIn(app, account, TestHosts.PASSWORD);
        TestHosts.boundDevice(token, cam, "888888", "Porch");
        // A plan length of 7; the recordings below go to the bucket named for a seven-day plan.
        server.setCloudPlan(cam, 7);
        // Four segments on today's date, which is the day the cloud tab shows; the assertions
        // expect only three of them to become events.
        TestHosts.cloudRecording("democam-store-seven-bucket", cam, LocalDate.now(), 0, "2010000", "1020000", "3030000", "0040000");
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainScreen.get();
        // The tab is opened only once the device is found with online 2 and its _265cloudvideoflag
        // preference is 1, so the cloud tab starts with a connected device whose flag is already
        // stored.
        assertTrue(TestHosts.waitFor(() -> HostFragment.findDevice(cam) != null && HostFragment.findDevice(cam).online == 2
                && AppPrefs.getInt(app, cam + "_265cloudvideoflag") == 1));
        // The tab bar item is found by its label text, through clickText below.
        clickText(main.findViewById(R.id.bottom_tab_bar), app.getString(R.string.tab_cloud));
        assertTrue(TestHosts.waitFor(() -> main.findViewById(R.id.rv_record_list) != null));
        return main;
    }

    @Test
    public void cloudTabListsTheDaysRecordsWithThumbnailsAndFiltersThem() throws Exception {
        MainActivity main = cloudTab("cloudtab@example.com", "AIOT-150002-TABSA");
        RecyclerView records = main.findViewById(R.id.rv_record_list);
        // The list fills asynchronously, so the test polls until three of the four segments are
        // rows.
        assertTrue(TestHosts.waitFor(() -> records.getAdapter().getItemCount() == 3));
        // latest first, all shown with their time (more than 20 s apart); the type-0 segment is not an event
        assertEquals("03:00:00 02:00:00 01:00:00", CloudNotifyFragment.allRecords.stream().map(r -> r.password).collect(Collectors.joining(" ")));
        assertTrue(CloudNotifyFragment.allRecords.stream().allMatch(r -> r.enabled));
        RecyclerView days = main.findViewById(R.id.rv_date_list);
        // The date strip has one entry per day of the current month, for example 31 in a 31-day
        // month.
        assertEquals(LocalDate.now().lengthOfMonth(), days.getAdapter().getItemCount());
        // the shown rows get a first-frame thumbnail through FFmpegKit
        IoCtrl.CommandState first = CloudNotifyFragment.allRecords.get(0);
        // A record's name field becomes its thumbnail file path once the file is written; the test
        // waits for a non-empty file and then checks its first byte is 0xFF.
        assertTrue(TestHosts.waitFor(() -> first.name != null && new File(first.name).length() > 0));
        assertEquals((byte) 0xFF, Files.readAllBytes(new File(first.name).toPath())[0]);
        // filter: motion events only
        main.findViewById(R.id.sensor_button).performClick();
        // The popup content is measured and laid out at 1080 x 1920 by hand so clickText can find
        // its items.
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        popup.measure(0, 0);
        popup.layout(0, 0, 1080, 1920);
        clickText(popup, app.getString(R.string.motion_));
        // Only one of the three events is a motion event, so one row stays.
        assertEquals(1, records.getAdapter().getItemCount());
        // the tab's storage listener goes with it
        StorageProxy store = HostFragment.findDevice("AIOT-150002-TABSA").obsManager;
        // Destroying the activity must clear the listener the tab set on the device's
        // StorageProxy.
        mainScreen.pause().stop().destroy();
        assertEquals(null, store.listener);
    }

    @Test
    public void recordTapPlaysTheClipAndStepsThroughTheList() throws Exception {
        MainActivity main = cloudTab("cloudclip@example.com", "AIOT-150003-TABSB");
        RecyclerView records = main.findViewById(R.id.rv_record_list);
        assertTrue(TestHosts.waitFor(() -> records.getAdapter().getItemCount() == 3));
        // Taps position 1, the middle row, so the player can move forward once and then reach the
        // end of the list.
        row(records, 1).findViewById(R.id.rl_item_layout).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(CloudMessagePalyActivity.class.getName(), open.getComponent().getClassName());
        // Robolectric only records the start, so the intent is replayed into a new player
        // activity.
        CloudMessagePalyActivity clip = Robolectric.buildActivity(CloudMessagePalyActivity.class, open).setup().get();
        // player is a private field, read by reflection.
        ExoPlayer player = ReflectionHelpers.getField(clip, "player");
        IoCtrl.CommandState second = CloudNotifyFragment.allRecords.get(1);
        // Each record's user field holds its clip URI; the player must load the URI of the tapped
        // record.
        assertEquals(second.user, player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(TestHosts.waitFor(player::isPlaying));
        // The first Next moves to position 2; a second Next from the last record must show the
        // last_video toast.
        clip.findViewById(R.id.btn_next).performClick();
        assertEquals(CloudNotifyFragment.allRecords.get(2).user, player.getCurrentMediaItem().localConfiguration.uri.toString());
        clip.findViewById(R.id.btn_next).performClick();
        assertTrue(TestHosts.waitFor(() -> app.getString(R.string.last_video).equals(ShadowToast.getTextOfLatestToast())));
    }

    /** The row view at position of a list, laid out on a 1080 x 1920 screen. */
    public static View row(RecyclerView list, int position) {
        // Scrolling and then an exact 1080 x 1920 measure and layout makes the RecyclerView bind a
        // holder for the position, so findViewHolderForAdapterPosition can return its view.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Depth-first search of root for every TextView whose text equals text. Each match clicks the
     * nearest view up its parent chain that has a click listener, or the topmost view when none
     * has one. The search does not stop at the first match.
     */
    public static void clickText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            View target = root;
            while (!target.hasOnClickListeners() && target.getParent() instanceof View) {
                target = (View) target.getParent();
            }
            target.performClick();
            return;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                clickText(((ViewGroup) root).getChildAt(i), text);
            }
        }
    }
}
